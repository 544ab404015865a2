/*
 * Answers a JavaScript request with the MD5 of the given parameter followed by a fixed salt
 * string, and always reports success.
 */
package com.talsaza.htqh.plugin;

import com.talsaza.htqh.util.Md5Util;
import com.talsaza.htqh.util.StringUtil;

import java.security.NoSuchAlgorithmException;

import org.syvarel.hybridx.webcall.JsHandler;
import org.syvarel.hybridx.webcall.JsCallback;

public class AuthenPlugin implements JsHandler {

    @Override
    public void execute(JsCallback jsCallback, String action, String param) {
        String KEY_AUTHEN = "AUTHEN_SALT_PLACEHOLDER";

        String authen = "";
        try {
            authen = Md5Util.md5(param + KEY_AUTHEN);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // If MD5 is unavailable, authen stays empty, so the page still gets success but with an
        // empty string.
        jsCallback.invokeCallback(true, StringUtil.isInvalid(authen) ? "" : authen);
    }

    @Override
    public void destroy() {

    }
}
