/*
 * Handler bound to the main looper, so anything posted through it runs on the UI thread, whichever
 * thread posts it.
 */
package com.beldavia.common.handle;

import android.os.Handler;
import android.os.Looper;

/**
 * 向主线程投递任务的Handler
 */
public class RunnableHandle extends Handler {
    public RunnableHandle() {
        super(Looper.getMainLooper());
    }
}
