/*
 * Closes the calling activity and then ends the whole process with exit status 0, ignoring the
 * action and data.
 */
package com.talsaza.htqh.plugin;

import org.syvarel.hybridx.webcall.JsHandler;
import org.syvarel.hybridx.webcall.JsCallback;

public class ExitPlugin implements JsHandler {
    private static final String TAG = "ExitPlugin";

    @Override
    public void execute(JsCallback jsCallback, String action, String data) {
        jsCallback.getActivity().finish();
        System.exit(0);
    }

    @Override
    public void destroy() {

    }
}
