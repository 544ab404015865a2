/*
 * Checks the device, broadcast, storage, location and network targets through PageHarness. post
 * sends a message whose effects appear as script, query returns a synchronous answer as text, and
 * js() gives the evaluated script text that the assertions search. Location tests grant
 * permissions before open() and feed fixes built by at() into the LocationManager shadow. Network
 * tests set the ConnectivityManager shadow's active network and send the connectivity broadcast by
 * hand.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The device, broadcast, storage, location and network targets. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest extends PageHarness {

    @Test
    public void copyPasteAndDeviceId() {
        open("a.html", null, null);
        post("device", "copy", "{\"text\":\"order 42\"}");
        assertEquals("order 42", query("device", "paste", null));
        String id = query("device", "getDeviceId", null);
        // The device id is 32 uppercase hex digits and stays the same on a second call.
        assertTrue(id.matches("[0-9A-F]{32}"));
        assertEquals(id, query("device", "getDeviceId", null));
    }

    @Test
    public void broadcastReachesListeningPages() {
        open("a.html", null, null);
        post("broadcast", "listen", "{\"actions\":[\"cart.changed\"]}");
        // data is itself JSON text. Because this page listens for cart.changed, it receives the
        // data quoted in var d.
        post("broadcast", "send", "{\"action\":\"cart.changed\",\"data\":\"{\\\"n\\\":2}\"}");
        assertTrue(js().contains("native-receive-broadcast") && js().contains("e.action=\"cart.changed\""));
        assertTrue(js().contains("var d=\"{\\\"n\\\":2}\""));
    }

    @Test
    public void filesAndItems() {
        open("a.html", null, null);
        // Writes answer the text true or false, and reads answer the content. append goes after
        // the saved newline, so the read gives ab\ncd.
        assertEquals("true", query("storage", "save", "{\"fileName\":\"notes.txt\",\"content\":\"ab\\n\"}"));
        assertEquals("true", query("storage", "append", "{\"fileName\":\"notes.txt\",\"content\":\"cd\"}"));
        assertEquals("ab\ncd", query("storage", "read", "{\"fileName\":\"notes.txt\"}"));
        assertTrue(query("storage", "files", null).contains("\"notes.txt\""));
        assertEquals("true", query("storage", "remove", "{\"fileName\":\"notes.txt\"}"));
        // A second remove answers false, and reading the removed file answers an empty string.
        assertEquals("false", query("storage", "remove", "{\"fileName\":\"notes.txt\"}"));
        assertEquals("", query("storage", "read", "{\"fileName\":\"notes.txt\"}"));

        assertEquals("true", query("storage", "setItem", "{\"key\":\"k\",\"value\":\"v\"}"));
        assertEquals("v", query("storage", "getItem", "{\"key\":\"k\"}"));
        assertEquals("true", query("storage", "removeItem", "{\"key\":\"k\"}"));
        assertEquals("", query("storage", "getItem", "{\"key\":\"k\"}"));
        // A key that is only a space is refused.
        assertEquals("false", query("storage", "setItem", "{\"key\":\" \",\"value\":\"v\"}"));
    }

    @Test
    public void locationOnceAndWatching() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        open("a.html", null, null);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider is on, which matches the provider that at() stamps on its
        // fixes.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        post("location", "locate", "{\"callback\":\"onPlace\"}");
        shadowOf(manager).simulateLocation(at(31.5, 121.25));
        idle();
        // locate answers once and then sets its callback to undefined, while startLocate keeps its
        // callback for later fixes.
        assertTrue(js().contains("onPlace(true,31.5,121.25);onPlace=undefined;"));

        post("location", "startLocate", "{\"accuracy\":5,\"callback\":\"onMove\"}");
        shadowOf(manager).simulateLocation(at(31.5, 121.5));
        idle();
        assertTrue(js().contains("onMove(true,31.5,121.5);}"));
        post("location", "stopLocate", null);
        shadowOf(manager).simulateLocation(at(32.0, 122.0));
        idle();
        // After stopLocate, a new fix reaches no callback, so 32.0 appears nowhere in the script.
        assertFalse(js().contains("32.0"));
        // no accuracy given: the smallest distance
        post("location", "startLocate", "{\"callback\":\"onWalk\"}");
        shadowOf(manager).simulateLocation(at(31.75, 121.75));
        idle();
        assertTrue(js().contains("onWalk(true,31.75,121.75);}"));
        post("location", "stopLocate", null);

        // a page closed while watching leaves no listener to take the next fix
        post("location", "startLocate", "{\"accuracy\":25,\"callback\":\"onTrack\"}");
        controller.pause().stop().destroy();
        shadowOf(manager).simulateLocation(at(32.5, 122.5));
        idle();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationWithoutProvidersFails() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        open("a.html", null, null);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With every provider disabled, locate answers onPlace(false) without waiting for a fix.
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).setProviderEnabled(provider, false);
        }
        post("location", "locate", "{\"callback\":\"onPlace\"}");
        assertTrue(js().contains("onPlace(false);"));
    }

    @Test
    public void networkStatusAndChange() {
        open("a.html", null, null);
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // A connected mobile network answers 1, a wifi change event carries status 2, and no
        // active network answers 0.
        assertEquals("1", query("network", "getStatus", null));

        // listen must come first; the broadcast sent after the wifi switch is what pushes the
        // change event to the page.
        post("network", "listen", null);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(js().contains("native-network-statuschange") && js().contains("e.status=2;"));

        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("0", query("network", "getStatus", null));
    }

    /**
     * Builds a network-provider fix at the given coordinates, stamped with the current time.
     */
    private static Location at(double lat, double lon) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
