/* Stand-in for SVProgressHUD (not served by any registry here): dismiss callback of an SVProgressHUD. */
package com.bigkoo.svprogresshud.listener;

import com.bigkoo.svprogresshud.SVProgressHUD;

public interface OnDismissListener {
    void onDismiss(SVProgressHUD hud);
}
