/*
 * Keeps at most one horizontal progress dialog in a static field; it is shown, updated, then
 * dismissed.
 */
package cn.fenrizo.taxc.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One static horizontal progress dialog (0..100). Main thread only.
 */
public class HProgressDialogUtils {

    private static ProgressDialog dialog;

    public static void showHorizontalProgressDialog(Context context, String title, boolean cancelable) {
        cancel();
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // With a maximum of 100, setProgress takes a percentage: a fraction of 0.25 is passed as
        // 25.
        dialog.setMax(100);
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    public static void setProgress(int progress) {
        // Does nothing before a dialog is shown or after cancel.
        if (dialog != null) {
            dialog.setProgress(progress);
        }
    }

    public static void cancel() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
