/* Stand-in for KProgressHUD (not served by any registry here): a dark progress dialog with a spinner or a progress bar, a label and a details label. */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Progress dialog. Setters may run before show() (on any thread); the Dialog itself is built on
 * the first show(), which must run on the main thread. show() again after dismiss() works.
 */
public class KProgressHUD {

    /**
     * This Style has two values, while the library's also has PIE_DETERMINATE and BAR_DETERMINATE.
     * The library draws ANNULAR_DETERMINATE as a ring, whereas this stub shows a horizontal
     * progress bar for it.
     */
    public enum Style { SPIN_INDETERMINATE, ANNULAR_DETERMINATE }

    private final Context context;
    private Style style = Style.SPIN_INDETERMINATE;
    private String label;
    private String details;
    private int maxProgress = 100;
    private int progress;
    private float dimAmount = -1f;
    private Boolean cancellable;

    private Dialog dialog;
    private ProgressBar spinner;
    private ProgressBar bar;
    private TextView labelView;
    private TextView detailsView;

    private KProgressHUD(Context context) {
        this.context = context;
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        this.style = style;
        apply();
        return this;
    }

    public KProgressHUD setLabel(String label) {
        this.label = label;
        apply();
        return this;
    }

    public KProgressHUD setDetailsLabel(String details) {
        this.details = details;
        apply();
        return this;
    }

    public KProgressHUD setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        apply();
        return this;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        apply();
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        apply();
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
        apply();
        return this;
    }

    public KProgressHUD show() {
        if (dialog == null) {
            build();
        }
        apply();
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void build() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        int pad = dp(20);
        panel.setPadding(pad, pad, pad, pad);
        panel.setMinimumWidth(dp(100));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(dp(10));
        panel.setBackgroundDrawable(bg);

        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        panel.addView(spinner, new LinearLayout.LayoutParams(dp(48), dp(48)));

        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(false);
        panel.addView(bar, new LinearLayout.LayoutParams(dp(140), LinearLayout.LayoutParams.WRAP_CONTENT));

        labelView = text(16);
        panel.addView(labelView);
        detailsView = text(13);
        panel.addView(detailsView);

        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private TextView text(int sp) {
        TextView tv = new TextView(context);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, dp(8), 0, 0);
        return tv;
    }

    /** Pushes the current values into the dialog once it exists. */
    private void apply() {
        if (dialog == null) {
            return;
        }
        boolean determinate = style == Style.ANNULAR_DETERMINATE;
        spinner.setVisibility(determinate ? View.GONE : View.VISIBLE);
        bar.setVisibility(determinate ? View.VISIBLE : View.GONE);
        bar.setMax(maxProgress);
        bar.setProgress(progress);
        setText(labelView, label);
        setText(detailsView, details);
        if (cancellable != null) {
            dialog.setCancelable(cancellable);
        }
        Window window = dialog.getWindow();
        if (window != null && dimAmount >= 0f) {
            window.setDimAmount(dimAmount);
        }
    }

    private static void setText(TextView tv, String s) {
        tv.setText(s);
        tv.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
    }

    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, context.getResources().getDisplayMetrics());
    }
}
