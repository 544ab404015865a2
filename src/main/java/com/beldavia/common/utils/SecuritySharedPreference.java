/*
 * Wraps a SharedPreferences file so that string keys and values are stored AES-encrypted and
 * Base64-encoded, and are read back decrypted. The AES-128 key and the IV both come from the
 * SHA-256 digest of the passphrase given to the constructor. Because they never change, encrypting
 * a name always gives the same text. That is what lets getString and Editor.remove find an entry
 * by encrypting the plain key. Only strings can be written through Editor.
 */
package com.beldavia.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密的SharedPreferences：存入的键和值都用key派生的AES密钥加密(Base64)，同一键总得到同一密文
 */
public class SecuritySharedPreference {
    private final SharedPreferences prefs;
    private final SecretKeySpec secretKey;
    private final IvParameterSpec iv;

    public SecuritySharedPreference(Context context, String name, String key, int mode) {
        prefs = context.getSharedPreferences(name, mode);
        try {
            // Example: any passphrase gives a 32-byte digest; bytes 0–15 become the key and bytes
            // 16–31 the IV. The same passphrase therefore always rebuilds the same cipher and can
            // read data written earlier.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            secretKey = new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES");
            iv = new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32));
        } catch (GeneralSecurityException e) {
            // Java platforms are required to provide SHA-256.
            throw new IllegalStateException(e);
        }
    }

    public String getString(String key, String defValue) {
        // Lookup uses the encrypted name, so entries written with another passphrase are not found
        // and defValue is returned.
        String value = prefs.getString(encrypt(key), null);
        // A stored value that does not decrypt under this key throws IllegalStateException from
        // crypt rather than returning defValue.
        return value == null ? defValue : decrypt(value);
    }

    public SharedPreferences.Editor edit() {
        // Each call wraps a fresh underlying editor; its changes take effect only after commit or
        // apply.
        return new Editor(prefs.edit());
    }

    private String encrypt(String text) {
        return Base64.encodeToString(crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    private String decrypt(String text) {
        return new String(crypt(Cipher.DECRYPT_MODE, Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    /**
     * Uses a new Cipher on every call because a Cipher keeps state between init and doFinal. PKCS5
     * padding rounds the plaintext up to the next multiple of 16 bytes: a 5-byte name becomes 16
     * bytes, which is 24 Base64 characters.
     */
    private byte[] crypt(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, secretKey, iv);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 加密写入字符串；其他类型不支持
     */
    private class Editor implements SharedPreferences.Editor {
        /**
         * The wrapped editor of the plain file; as an inner class, Editor uses the outer encrypt
         * on both names and values.
         */
        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            // A null value makes encrypt throw NullPointerException, whereas a plain editor would
            // treat null as removing the entry.
            editor.putString(encrypt(key), encrypt(value));
            return this;
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            // Finds the entry because the encrypted name matches what putString stored.
            editor.remove(encrypt(key));
            return this;
        }

        @Override
        public SharedPreferences.Editor clear() {
            // Clears the whole underlying file, including entries that were not written through
            // this class.
            editor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return editor.commit();
        }

        @Override
        public void apply() {
            editor.apply();
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
            // Every typed put other than putString throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            throw new UnsupportedOperationException();
        }
    }
}
