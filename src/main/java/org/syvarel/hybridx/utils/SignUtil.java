package org.syvarel.hybridx.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signatures of the update protocol: lower-case hex HMAC-SHA256 keyed with the app secret.
 */
public class SignUtil {

    /**
     * Signs a request: the HMAC of "app_key=...&timestamp=...&nonce=...". The server recomputes it
     * from the query with its copy of the secret.
     */
    public static String sign(String appKey, String secret, String timestamp, String nonce) {
        return hmacHex(secret, "app_key=" + appKey + "&timestamp=" + timestamp + "&nonce=" + nonce);
    }

    static String hmacHex(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return RandomUtil.bytesToHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
