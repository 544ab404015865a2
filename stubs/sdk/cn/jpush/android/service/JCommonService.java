package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * STAND-IN for the JPush SDK's JCommonService (the SDK is not served by any registry). The real
 * one is the service the push SDK talks through; this one only lets the app's subclass exist and
 * be started: it binds nothing.
 */
public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
