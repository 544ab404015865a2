package com.talsaza.htqh.util;

import org.syvarel.hybridx.utils.HashUtils;

import java.security.NoSuchAlgorithmException;

public class Md5Util {

    /**
     * @return the lower-case hex MD5 digest of the UTF-8 text
     */
    public static String md5(String text) throws NoSuchAlgorithmException {
        return HashUtils.hash(text);
    }
}
