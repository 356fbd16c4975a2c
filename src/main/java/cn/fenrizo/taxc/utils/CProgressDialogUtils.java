/*
 * Keeps at most one non-cancellable loading dialog in a static field; showing one first dismisses
 * any previous dialog.
 */
package cn.fenrizo.taxc.utils;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * One static spinner dialog that the user can't cancel. Main thread only.
 */
public class CProgressDialogUtils {

    private static ProgressDialog dialog;

    public static void showProgressDialog(Activity activity) {
        cancelProgressDialog(activity);
        dialog = new ProgressDialog(activity);
        dialog.setMessage("加载中...");
        // Back does not dismiss it, so only cancelProgressDialog closes it.
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void cancelProgressDialog(Activity activity) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
