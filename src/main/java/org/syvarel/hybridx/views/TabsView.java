/*
 * A horizontal RadioGroup used as action-bar tabs. Its TabItem children are radio buttons with no
 * check mark, themed from attributes. Each change of the checked item is turned from a view id
 * into a child index and passed to an optional listener. selectTab checks a child by position,
 * which makes RadioGroup call onCheckedChanged, so the listener receives that same index.
 */
package org.syvarel.hybridx.views;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import org.syvarel.hybridx.R;

public class TabsView extends RadioGroup implements RadioGroup.OnCheckedChangeListener {

    private OnTabSelectListener listener = null;

    public interface OnTabSelectListener {
        void onTabSelectChanged(int index);
    }

    public static class TabItem extends AppCompatRadioButton {
        public TabItem(Context context) {
            super(context);
            this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // A transparent button drawable hides the radio circle, leaving only the text and the
            // themed background.
            this.setButtonDrawable(android.R.color.transparent);

            TypedValue tv1 = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.ActionBarCustomViewForegroundColor, tv1, true);
            // If the theme lacks the attribute, resourceId is 0 and getColor throws
            // Resources.NotFoundException.
            this.setTextColor(context.getResources().getColor(tv1.resourceId));

            TypedValue tv2 = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.ActionBarTabItemBackgroundDrawable, tv2, true);
            this.setBackgroundResource(tv2.resourceId);

            this.setGravity(Gravity.CENTER);
            // Padding values are raw pixels, not dp.
            this.setPadding(15, 0, 15, 0);
        }
    }

    public TabsView(Context context) {
        super(context);
        setPadding(10, 0, 10, 0);
        setOrientation(RadioGroup.HORIZONTAL);
        setOnCheckedChangeListener(this);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void addTab(TabItem tabItem) {
        // RadioGroup gives a generated id to each RadioButton child added without one, and
        // onCheckedChanged relies on that id to find the tab.
        super.addView(tabItem, new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Log.d(TabsView.class.getSimpleName(), "onCheckedChanged id=" + checkedId);

        if (listener != null) {
            // When the check is cleared, checkedId is -1, findViewById finds nothing, and
            // indexOfChild(null) gives -1, so the listener receives -1.
            TabItem child = group.findViewById(checkedId);
            int index = group.indexOfChild(child);
            listener.onTabSelectChanged(index);
        }
    }

    public void setListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    public void selectTab(int pos) {
        // getChildAt returns null for an index out of range, so selectTab(5) with three tabs does
        // nothing.
        TabItem child = (TabItem)this.getChildAt(pos);
        if (child != null) {
            child.setChecked(true);
        }
    }
}
