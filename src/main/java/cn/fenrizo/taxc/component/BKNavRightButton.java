/*
 * A navigation bar button with an icon child and a text child. Both start hidden, so the button
 * shows nothing until setIcon or setText is called. Each setter shows its own child and hides the
 * other, so only the last one called is visible.
 */
package cn.fenrizo.taxc.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenrizo.taxc.BKTools;

/** A navigation bar button that shows either an icon or a text. */
public class BKNavRightButton extends LinearLayout {

    private final ImageView iconView;
    private final TextView textView;

    public BKNavRightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        // 12dp of horizontal padding, converted to pixels for this screen's density.
        int padding = BKTools.dip2px(context, 12);
        setPadding(padding, 0, padding, 0);
        // The icon is a 24dp square.
        int size = BKTools.dip2px(context, 24);
        iconView = new ImageView(context);
        iconView.setVisibility(GONE);
        addView(iconView, new LayoutParams(size, size));
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        // setTextSize with one argument takes scaled pixels (sp).
        textView.setTextSize(16);
        textView.setVisibility(GONE);
        addView(textView);
    }

    public void setIcon(int res) {
        // Resolves the resource through this view's context, then hides the text like the Drawable
        // overload does.
        setIcon(ContextCompat.getDrawable(getContext(), res));
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
        iconView.setVisibility(VISIBLE);
        textView.setVisibility(GONE);
    }

    public void setText(String text) {
        textView.setText(text);
        textView.setVisibility(VISIBLE);
        iconView.setVisibility(GONE);
    }
}
