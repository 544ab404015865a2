/*
 * Checks the topbar target: page messages show, hide and title the action bar, fill it with tabs,
 * a drop-down or menu items, and colour it. User taps on those views come back to the page as
 * native-topbar scripts carrying an index or an id. One test opens the page with the top bar
 * hidden by options and checks that colour messages then change nothing.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.syvarel.hybridx.text.TextDrawable;
import org.syvarel.hybridx.views.DropDownView;
import org.syvarel.hybridx.views.TabsView;

/** The topbar target: the page drives the native top bar and hears its clicks. */
@RunWith(RobolectricTestRunner.class)
public class TopBarTest extends PageHarness {

    @Test
    public void showHideAndTitles() {
        open("a.html", null, null);
        ActionBar bar = activity.getSupportActionBar();
        // animated false makes visibility change at once rather than after an animation.
        post("topbar", "hide", "{\"animated\":false}");
        assertFalse(bar.isShowing());
        post("topbar", "show", "{\"animated\":false}");
        assertTrue(bar.isShowing());

        post("topbar", "setTitles", "{\"title\":\"Orders\",\"subTitle\":\"today\"}");
        assertEquals("Orders", bar.getTitle().toString());
        assertEquals("today", bar.getSubtitle().toString());
        post("topbar", "setTitle", "{\"title\":\"Home\"}");
        assertEquals("Home", bar.getTitle().toString());
    }

    @Test
    public void tabsAndOptionsAnswerThePage() {
        open("a.html", null, null);
        ActionBar bar = activity.getSupportActionBar();
        post("topbar", "setTitleTabs", "{\"tabs\":[\"One\",\"Two\"],\"index\":1}");
        // setTitleTabs makes a TabsView the custom view, with one child per tab.
        TabsView tabs = (TabsView) bar.getCustomView();
        assertEquals(2, tabs.getChildCount());
        // Tapping the first tab reports index 0, even though index 1 was selected when the tabs
        // were set.
        tabs.getChildAt(0).performClick();
        assertTrue(js().contains("native-topbar-titletabchange") && js().contains("e.index=0;"));

        post("topbar", "setTitleOptions", "{\"options\":[\"All\",\"Mine\"],\"index\":0}");
        DropDownView options = (DropDownView) bar.getCustomView();
        // The test does not rely on setSelection to fire the listener; it calls the listener
        // directly with position 1.
        options.setSelection(1);
        options.getOnItemSelectedListener().onItemSelected(options, new TextView(activity), 1, 1);
        assertTrue(js().contains("native-topbar-titleoptionchange") && js().contains("e.index=1;"));
    }

    @Test
    public void menuItemsWithTextAndIconFont() {
        open("a.html", null, null);
        // items is a string holding a JSON array rather than an array, hence the double escaping.
        post("topbar", "setMenuItems", "{\"items\":\"[{\\\"id\\\":3,\\\"content\\\":\\\"Save\\\"},"
                + "{\\\"id\\\":4,\\\"content\\\":\\\"Share\\\",\\\"icon\\\":\\\"e600\\\"},"
                + "{\\\"id\\\":5,\\\"content\\\":\\\"Star\\\",\\\"icon\\\":\\\"star\\\"}]\"}");
        Toolbar toolbar = activity.findViewById(R.id.hybrid_toolbar);
        MenuItem save = toolbar.getMenu().findItem(3);
        assertEquals("Save", save.getTitle().toString());
        // A hex code point icon is drawn as a TextDrawable.
        assertTrue(toolbar.getMenu().findItem(4).getIcon() instanceof TextDrawable);
        // an icon that is no code point: the item keeps its text
        assertEquals("Star", toolbar.getMenu().findItem(5).getTitle().toString());
        assertFalse(toolbar.getMenu().findItem(5).getIcon() instanceof TextDrawable);

        // Selecting the item sends its page-given id back to the page, 3 here.
        activity.onOptionsItemSelected(save);
        assertTrue(js().contains("native-topbar-menuitemclick") && js().contains("e.id=3;"));
    }

    @Test
    public void colours() {
        open("a.html", null, null);
        Toolbar toolbar = activity.findViewById(R.id.hybrid_toolbar);
        post("topbar", "setBackgroundColor", "{\"color\":\"#336699\"}");
        // The colour string #336699 becomes the opaque ARGB int 0xff336699.
        assertEquals(0xff336699, ((ColorDrawable) toolbar.getBackground()).getColor());

        post("topbar", "setTitle", "{\"title\":\"Home\"}");
        // The title is set first so the toolbar has a title TextView; the dark style gives it the
        // dark primary colour.
        post("topbar", "setForegroundStyle", "{\"style\":\"dark\"}");
        // find returns the first TextView in the toolbar's tree.
        TextView title = find(toolbar, TextView.class);
        assertEquals(activity.getResources().getColor(R.color.action_bar_fg_color_dark_primary),
                title.getCurrentTextColor());
    }

    @Test
    public void aHiddenTopBarIgnoresColours() {
        open("a.html", null, "{\"topBarVisibility\":\"hidden\"}");
        Toolbar toolbar = activity.findViewById(R.id.hybrid_toolbar);
        // The background is compared with equals on the drawable, so a newly made background would
        // fail the check.
        android.graphics.drawable.Drawable before = toolbar.getBackground();
        post("topbar", "setBackgroundColor", "{\"color\":\"#336699\"}");
        assertEquals(before, toolbar.getBackground());
        assertFalse(activity.getSupportActionBar().isShowing());
    }
}
