/*
 * Gets device locations for web page script, either once or continuously, and passes latitude and
 * longitude to a named global callback. Commands are posted to the UI thread. There the module
 * checks location permissions, clears any earlier request, stores the mode, distance and callback
 * in fields, and registers itself with the first enabled provider, in the order GPS, network,
 * passive. When GPS is chosen, a GNSS status callback inspects the first satellite report and
 * switches to another provider if too few satellites have a signal. Each fix is posted back to the
 * UI thread and sent to the script; a one-shot request unregisters itself after the first fix. The
 * fields are shared by the current request, so a new locate or startLocate replaces whatever was
 * running.
 */
package org.syvarel.hybridx.handlers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import java.util.Locale;

import org.json.JSONObject;
import org.syvarel.hybridx.R;
import org.syvarel.hybridx.BridgeCallback;

import pub.devrel.easypermissions.EasyPermissions;

public class LocationModule extends BridgeModule implements LocationListener {

    /**
     * The GPS satellite status, for the check in onGpsStatusChanged.
     */
    private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            onGpsStatusChanged(status);
        }
    };

    /**
     * True for startLocate and false for a one-shot locate. It decides whether updates stop and
     * whether the callback is cleared after a fix.
     */
    private boolean keepUpdating;
    private float minDistance;
    private String callbackName;
    /**
     * Makes sure only the first satellite status report after a GPS request is evaluated; it is
     * reset each time GPS is chosen.
     */
    private boolean satelliteCheckDone;

    public LocationModule(Activity activity, WebView webView, BridgeCallback listener) {
        super(activity, webView, listener);
    }

    @Override
    public void release() {
        // Location updates are removed before the base release, so no listener stays registered
        // after the module is gone.
        stopListening();
        super.release();
    }

    @Override
    public void handleAction(String command, @Nullable JSONObject msg) {
        if ("locate".equals(command)) {
            if (null == msg)
                return;
            String callback = msg.optString("callback");
            postLocate(callback);
        } else if ("startLocate".equals(command)) {
            if (null == msg)
                return;
            // Missing accuracy defaults to 0, which watchLocation raises to 1 metre.
            float accuracy = (float) msg.optDouble("accuracy", 0);
            String callback = msg.optString("callback");
            postStartLocate(accuracy, callback);
        } else if ("stopLocate".equals(command)) {
            stopLocate();
        }
    }

    @Override
    public String handleQuery(String command, @Nullable JSONObject msg) {
        return null;
    }

    private void onGpsStatusChanged(GnssStatus gpsStatus) {
        if (satelliteCheckDone)
            return;

        satelliteCheckDone = true;

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (null == locationManager)
            return;

        // 检测有效GPS卫星数量
        locationManager.unregisterGnssStatusCallback(gnssCallback);

        // 获取当前卫星状态
        int maxSatellites = gpsStatus.getSatelliteCount();

        int satelliteCount = 0;
        for (int i = 0; i < maxSatellites; i++) {
            // A carrier-to-noise value of exactly 0 is treated as a satellite with no usable
            // signal.
            if (0f == gpsStatus.getCn0DbHz(i))
                continue;
            satelliteCount++;
        }

        Log.d("XLocationManager", "Found valid satellites: " + satelliteCount);
        // Four or more satellites with a signal keep GPS. With three, for example, the code falls
        // through to the fallback providers.
        if (satelliteCount >= 4)
            return;

        // The GPS request is removed before the fallback is registered, so only one provider feeds
        // this listener.
        locationManager.removeUpdates(this);
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, minDistance, this);
        } else if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, minDistance, this);
        } else {
            if (null == callbackName || callbackName.isEmpty())
                return;

            // No provider is left, so the script receives false. Without a callback name, nothing
            // is reported.
            webView.post(this::notifyLocateFailed);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes are handed to the UI thread, where all script evaluation in this module takes
        // place.
        webView.post(() -> notifyLocation(location));
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    private void postLocate(String callback) {
        webView.post(() -> locateOnce(callback));
    }

    private void postStartLocate(float accuracy, String callback) {
        webView.post(() -> watchLocation(accuracy, callback));
    }

    private void stopLocate() {
        webView.post(this::stopListening);
    }

    private void locateOnce(String callback) {
        String[] perms = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        // Without permission, the system request is shown with request code 1 and this command
        // ends; the callback is not called, so the script must ask again.
        if (!EasyPermissions.hasPermissions(activity, perms)) {
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.perm_location_needed), 1, perms);
            return;
        }

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (null == locationManager)
            return;

        // Removing earlier registrations first means a new request replaces a running watch
        // instead of adding a second listener.
        locationManager.unregisterGnssStatusCallback(gnssCallback);
        locationManager.removeUpdates(this);

        keepUpdating = false;
        // A one-shot request asks for updates every 1000 ms and 1000 m. Only the first fix
        // matters, because notifyLocation then unregisters.
        minDistance = 1000;
        callbackName = callback;

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            satelliteCheckDone = false;
            locationManager.registerGnssStatusCallback(gnssCallback);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, minDistance, this);
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, minDistance, this);
        } else if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, minDistance, this);
        } else {
            if (null == callbackName || callbackName.isEmpty())
                return;

            String jsEvaluate = String.format(Locale.US, "javascript:(function(){if(typeof %s ==='function'){%s(false);%s=undefined;}})();",
                    callbackName, callbackName, callbackName);

            webView.evaluateJavascript(jsEvaluate, null);
        }
    }

    private void notifyLocateFailed() {
        String jsEvaluate = String.format(Locale.US, "javascript:(function(){if(typeof %s ==='function'){%s(false);%s=undefined;}})();",
                callbackName, callbackName, callbackName);
        webView.evaluateJavascript(jsEvaluate, null);
    }

    private void watchLocation(float accuracy, String callback) {
        String[] perms;
        // From Android Q onward, continuous watching also requires background location permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            perms = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            };
        } else {
            perms = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        }

        if (!EasyPermissions.hasPermissions(activity, perms)) {
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.perm_location_needed), 1, perms);
            return;
        }

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (null == locationManager)
            return;

        locationManager.unregisterGnssStatusCallback(gnssCallback);
        locationManager.removeUpdates(this);

        keepUpdating = true;
        minDistance = accuracy;
        // Distances below 1 m are raised to 1, so an accuracy of 0 or 0.5 both request 1 m, while
        // 25 stays 25.
        if (minDistance < 1)
            minDistance = 1;
        callbackName = callback;

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            satelliteCheckDone = false;
            locationManager.registerGnssStatusCallback(gnssCallback);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, minDistance, this);
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, minDistance, this);
        } else if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, minDistance, this);
        } else {
            if (null == callbackName || callbackName.isEmpty())
                return;

            String jsEvaluate = String.format(Locale.US, "javascript:(function(){if(typeof %s ==='function'){%s(false);%s=undefined;}})();",
                    callbackName, callbackName, callbackName);

            webView.evaluateJavascript(jsEvaluate, null);
        }
    }

    private void notifyLocation(Location location) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (null == locationManager)
            return;

        // A one-shot request stops updates and the GNSS callback on its first fix, even when no
        // callback name is set.
        if (!keepUpdating) {
            locationManager.unregisterGnssStatusCallback(gnssCallback);
            locationManager.removeUpdates(this);
        }

        if (null == callbackName || callbackName.isEmpty())
            return;

        double lat = location.getLatitude();
        double lon = location.getLongitude();

        Log.d("XLocationManager", "Location Changed: latitude=" + lat + " " + "longitude=" + lon);

        String jsEvaluate;
        if (keepUpdating) {
            // The coordinates are joined by string concatenation, which always writes a dot
            // decimal point. For example, 31.23 and 121.47 produce %s(true,31.23,121.47). The
            // watch form keeps the callback defined, so it can receive later fixes.
            jsEvaluate = "javascript:(function(){if(typeof %s ==='function'){%s(true," + lat + "," + lon + ");}})();";
        } else {
            jsEvaluate = "javascript:(function(){if(typeof %s ==='function'){%s(true," + lat + "," + lon + ");%s=undefined;}})();";
        }
        jsEvaluate = String.format(Locale.US, jsEvaluate,
                callbackName, callbackName, callbackName);

        webView.evaluateJavascript(jsEvaluate, null);
    }

    /**
     * Used by stopLocate and release. It leaves callbackName and keepUpdating unchanged, but with
     * no listener registered they are never used.
     */
    private void stopListening() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (null != locationManager) {
            locationManager.unregisterGnssStatusCallback(gnssCallback);
            locationManager.removeUpdates(this);
        }
    }
}
