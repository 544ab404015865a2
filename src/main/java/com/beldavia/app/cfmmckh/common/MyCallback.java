/*
 * Turns status and error reports into a call to a page JavaScript function through MyHandle. One
 * shared instance holds the function name, which the page must set with setCallbackName before any
 * report; until then the name is empty.
 */
package com.beldavia.app.cfmmckh.common;

import android.content.Context;

import com.beldavia.common.handle.MyHandle;

/**
 * 把视频服务的事件和错误回调给页面指定的JS函数：callbackName('状态','信息')
 */
public class MyCallback {
    private static MyCallback instance;
    private String callbackName = "";

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static MyCallback getInstance(Context context) {
        if (instance == null) {
            instance = new MyCallback();
        }
        return instance;
    }

    public void setCallbackName(String callbackName) {
        this.callbackName = callbackName;
    }

    /**
     * @param status 0:已连接服务器 1:已排队 2:已取消排队 3:排队位置 -1:错误
     */
    public void notifyStatus(String status, String info) {
        // Builds the script text callbackName('status','info'); for example, name f after
        // errorInfo("timeout") gives f('-1','timeout').
        MyHandle.getMyHandle().callJSFunc(callbackName + "('" + status + "','" + info + "')");
    }

    public void errorInfo(String info) {
        notifyStatus("-1", info);
    }
}
