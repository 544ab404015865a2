/*
 * Keeps EC key pairs, certificates and security passwords in the private preferences file
 * beldavia_cert, and signs text with them. Calls must come in order: setPassword creates a key
 * pair and stores it with the password under the fixed names password and key. saveCert then
 * copies those two values under the certificate's sn. Without a preceding setPassword, those sn
 * entries end up absent, because putString with null removes a key. checkSn, readPassword and sign
 * read only the per-sn entries, and one shared instance bound to the application context serves
 * all callers.
 */
package com.beldavia.common.handle;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

/**
 * 数字证书：设置安全密码时生成密钥对，证书按序列号sn与密钥、密码一起存放在应用私有存储中，
 * 并用sn的私钥签名
 */
public class CertHandle {
    private static final String KEY_ALGORITHM = "EC";
    private static final String SIGN_ALGORITHM = "SHA256withECDSA";
    private static CertHandle certHandle;
    /**
     * Opened from the application context, so the shared instance does not hold on to an activity.
     */
    private final SharedPreferences prefs;

    private CertHandle(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("beldavia_cert", Context.MODE_PRIVATE);
    }

    /**
     * The first caller's context decides the preferences file; contexts passed on later calls are
     * ignored.
     */
    public static CertHandle getCertInstance(Context context) {
        if (certHandle == null) {
            certHandle = new CertHandle(context);
        }
        return certHandle;
    }

    /**
     * 设置安全密码并生成新的密钥对，返回公钥(X.509, Base64)供申请证书，失败时返回"-1"
     */
    public String setPassword(String password) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
            // A key size of 256 selects a 256-bit elliptic curve from the provider.
            generator.initialize(256);
            KeyPair keyPair = generator.generateKeyPair();
            // Each call overwrites the pending password and key, so only the pair from the latest
            // setPassword reaches the next saveCert. commit writes before returning.
            prefs.edit()
                    .putString("password", password)
                    .putString("key", encode(keyPair.getPrivate().getEncoded()))
                    .commit();
            // The public key in X.509 SubjectPublicKeyInfo form, Base64 without line breaks.
            return encode(keyPair.getPublic().getEncoded());
        } catch (GeneralSecurityException e) {
            return "-1";
        }
    }

    /**
     * 把证书(X.509, Base64)存到sn下，同时存入当前的安全密码和私钥
     */
    public void saveCert(String sn, String cert) {
        // Calling this again for the same sn after a new setPassword replaces all three entries
        // together.
        prefs.edit()
                .putString("cert_" + sn, cert)
                .putString("password_" + sn, prefs.getString("password", null))
                .putString("key_" + sn, prefs.getString("key", null))
                .commit();
    }

    /**
     * sn的证书存在、现在有效且days天后仍有效时返回"1"，否则返回"0"
     */
    public String checkSn(String sn, int days) {
        String cert = prefs.getString("cert_" + sn, null);
        if (cert == null) {
            return "0";
        }
        try {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.decode(cert, Base64.DEFAULT)));
            certificate.checkValidity();
            // Example: days = 30 checks validity now and at now + 30 × 86,400,000 ms, so a
            // certificate that expires in 10 days gives "0". The 24L makes the product a long, so
            // large day counts do not overflow int.
            certificate.checkValidity(new Date(System.currentTimeMillis() + days * 24L * 3600 * 1000));
            return "1";
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "0";
        }
    }

    public String readPassword(String sn) {
        // Null when no certificate was saved for sn, or when no password was pending when saveCert
        // ran.
        return prefs.getString("password_" + sn, null);
    }

    /**
     * 用sn的私钥签名text(UTF-8)，返回Base64签名值，失败时返回"-1"
     */
    public String sign(String sn, String text) {
        try {
            // The stored key is PKCS#8, as written by setPassword; an unreadable key makes
            // generatePrivate throw, giving "-1".
            PrivateKey key = KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(prefs.getString("key_" + sn, ""), Base64.DEFAULT)));
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initSign(key);
            // text must not be null; the NullPointerException that would follow is not caught
            // here.
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            return encode(signature.sign());
        } catch (GeneralSecurityException e) {
            return "-1";
        }
    }

    private static String encode(byte[] data) {
        // NO_WRAP leaves out the line breaks that DEFAULT inserts every 76 characters, so the
        // result stays on one line.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
