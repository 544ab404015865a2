package org.syvarel.hybridx.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class SignatureVerifier {

    /**
     * Checks a package's "Signature" header: the server sends the HMAC-SHA256 (keyed with the app
     * secret) of the package's hex MD5, so only a holder of the secret can sign a package.
     */
    public static boolean verify(String md5Hex, String signatureHeader, String secret) {
        if (md5Hex == null || signatureHeader == null || secret == null) {
            return false;
        }
        String expected = SignUtil.hmacHex(secret, md5Hex);
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                signatureHeader.trim().toLowerCase().getBytes(StandardCharsets.UTF_8));
    }
}
