/*
 * Embeds HybridFragment in a plain AppCompatActivity and checks that it loads its page, answers
 * the page's bridge calls, and passes page events and title changes to the listener the host set.
 * Instead of calling open, it fills PageHarness's webView and bridge fields from the fragment's
 * view, so post, query and js act on the fragment's page. Pausing and resuming the host, and
 * calling the fragment's own pausePage, all reach the page as scripts.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** HybridFragment hosting a page in another app's activity. */
@RunWith(RobolectricTestRunner.class)
public class HybridFragmentTest extends PageHarness {

    @Test
    public void hostsAPageAndPassesItsEvents() {
        // setup() drives the host to resumed, so commitNow below creates and resumes the fragment
        // at once.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        HybridFragment fragment = new HybridFragment();
        Bundle args = new Bundle();
        args.putString("uri", "list.html");
        args.putString("params", "{\"id\":1}");
        args.putString("options", "{}");
        // Arguments must be set before the transaction, because the fragment builds its page from
        // the uri, params and options in them.
        fragment.setArguments(args);
        List<String> events = new ArrayList<>();
        fragment.setListener(new HybridFragment.HybridFragmentListener() {
            @Override
            public void onPageEvent(String name, String data) {
                events.add(name + "=" + data);
            }

            @Override
            public void onTopBarSetTitle(String title, String subTitle) {
                events.add("title=" + title);
            }
        });
        // commitNow adds the fragment synchronously, so its view and WebView exist by the next
        // line.
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();

        webView = find(fragment.getView(), WebView.class);
        // Assigning the inherited fields is what lets post and query below reach this fragment's
        // bridge.
        bridge = (HybridViewBridge) shadowOf(webView).getJavascriptInterface("HybridX");
        assertEquals("file:///android_asset/www/list.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("{\"id\":1}", query("page", "getParams", null));

        // The listener records both calls in the order they were posted, one as name=data and one
        // as title=....
        post("page", "fireEvent", "{\"name\":\"saved\",\"data\":\"1\"}");
        post("topbar", "setTitle", "{\"title\":\"List\"}");
        assertEquals("[saved=1, title=List]", events.toString());

        // This goes from the host to the page: name and data are written into the script as quoted
        // string values.
        fragment.dispatchPageEvent("tab", "2");
        assertTrue(js().contains("native-page-userevent") && js().contains("e.name='tab';e.data='2';"));

        host.pause();
        assertTrue(js().contains("native-page-inactive"));
        host.resume();
        assertTrue(js().contains("native-page-active"));
        // the host stops the page itself
        fragment.pausePage();
        assertTrue(js().contains("native-page-inactive"));

        // a page given no options keeps their defaults
        HybridFragment plain = new HybridFragment();
        Bundle only = new Bundle();
        only.putString("uri", "plain.html");
        plain.setArguments(only);
        // The second fragment is added to the same container, and only its loaded URL is checked,
        // so a missing params or options argument must not stop it loading.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, plain).commitNow();
        assertEquals("file:///android_asset/www/plain.html",
                shadowOf(find(plain.getView(), WebView.class)).getLastLoadedUrl());
    }
}
