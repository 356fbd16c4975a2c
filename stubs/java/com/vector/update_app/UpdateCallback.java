/* Stand-in for the app-update library (not served by any registry here): hooks of UpdateAppManager.checkNewApp. */
package com.vector.update_app;

public abstract class UpdateCallback {

    /** Turns the update URL's response text into a bean. */
    protected abstract UpdateAppBean parseJson(String json);

    public void hasNewApp(UpdateAppBean updateApp, UpdateAppManager updateAppManager) {
    }

    public void noNewApp(String error) {
    }

    public void onBefore() {
    }

    public void onAfter() {
    }
}
