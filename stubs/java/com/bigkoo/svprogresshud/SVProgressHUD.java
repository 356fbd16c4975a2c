/* Stand-in for SVProgressHUD (not served by any registry here): only keeps the dismiss listener the bridge sets; it never shows anything. */
package com.bigkoo.svprogresshud;

import android.content.Context;

import com.bigkoo.svprogresshud.listener.OnDismissListener;

public class SVProgressHUD {

    private OnDismissListener onDismissListener;

    public SVProgressHUD(Context context) {
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.onDismissListener = listener;
    }
}
