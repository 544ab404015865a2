/*
 * A spinner styled for the action bar that restyles the chosen item's view on every selection and
 * then reports the position to an optional listener. The constructor registers the view as its own
 * item-selected listener, so calling setOnItemSelectedListener from outside replaces it and stops
 * both the restyling and the forwarding.
 */
package org.syvarel.hybridx.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import org.syvarel.hybridx.R;

public class DropDownView extends AppCompatSpinner implements AdapterView.OnItemSelectedListener {

    private Context context;
    private OnDropDownSelectListener listener = null;

    public DropDownView(Context context) {
        super(context);
        this.context = context;
        setBackgroundResource(R.drawable.action_bar_dropdown_background);
        setPopupBackgroundResource(R.drawable.action_bar_dropdown_popup_background);
        this.setOnItemSelectedListener(this);
        setTextAlignment(TEXT_ALIGNMENT_CENTER);
        setGravity(Gravity.CENTER);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.d(DropDownView.class.getSimpleName(), "onItemSelected() position = " + position);
        // The adapter must supply TextView item views, or this cast throws ClassCastException.
        TextView tv = (TextView)view;

        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // For example, "Home" becomes "Home ▼" with length 6, so the span covers index 5 to 6, the
        // arrow alone, and draws it at 60% size.
        String strWithArrow = tv.getText() + " ▼";
        int len = strWithArrow.length();
        SpannableString span = new SpannableString(strWithArrow);
        span.setSpan(new RelativeSizeSpan(0.6F), len-1, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(span);

        TypedValue tv1 = new TypedValue();
        // With resolveRefs set, the attribute must lead to a color resource id; if the theme lacks
        // it, resourceId is 0 and getColor throws Resources.NotFoundException.
        this.context.getTheme().resolveAttribute(R.attr.ActionBarCustomViewForegroundColor, tv1, true);
        tv.setTextColor(this.getResources().getColor(tv1.resourceId));

        tv.setLines(1);
        tv.setMaxEms(9);
        tv.setGravity(Gravity.CENTER);
        // With one line and a nine-em width cap, long labels lose their middle, so the start of
        // the label and the arrow at its end stay visible.
        tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(lp);
        // This later call replaces the CENTER gravity set above, so the text ends up vertically
        // centered only.
        tv.setGravity(Gravity.CENTER_VERTICAL);

        // The listener is optional and is called only after the view has been restyled.
        if (listener != null) {
            listener.onDropDownSelectChanged(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public void setListener(OnDropDownSelectListener listener) {
        this.listener = listener;
    }

    public interface OnDropDownSelectListener {
        void onDropDownSelectChanged(int index);
    }
}
