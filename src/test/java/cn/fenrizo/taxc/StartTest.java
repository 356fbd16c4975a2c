/*
 * Starts MainActivity with no saved token and checks that each of the four tabs loads its own path
 * and that tab 0's left nav button shows. It also checks that the login screen is started and that
 * an update dialog appears. A second test checks which database file a saved mobile number
 * selects.
 */
package cn.fenrizo.taxc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start: the app in Robolectric, MainActivity launched with no token,
 * the backend stand-in running on 127.0.0.1. Prints what came up.
 */
public class StartTest extends AppTest {

    @Test
    public void startShowsFourTabsTheLoginScreenAndChecksForUpdates() throws Exception {
        // Set before MainActivity opens, so any update check made at start reads this version.
        backend.latest.put("versionShort", "1.1.0");
        MainActivity main = openMain();

        System.out.println("backend stand-in: " + BKTools.ROOT_URL);
        for (int i = 0; i < 4; i++) {
            BKBaseWebFragment tab = main.getWebFromIndex(i);
            System.out.println("tab " + i + " \"" + tab.title + "\": " + lastJs(tab.mWebView) + (tab.isHidden() ? "" : "  (shown)"));
            assertEquals(tab.path, lastJs(tab.mWebView));
        }
        assertTrue(main.getWebFromIndex(0).navLeftBtn.isShown());

        Intent login = shadowOf(main).getNextStartedActivity();
        System.out.println("no token, so: " + login.getComponent().getShortClassName() + " \""
                + login.getStringExtra("title") + "\" " + login.getStringExtra("path"));
        assertEquals("file:///android_asset/xuncha/viewsv2/login.html", login.getStringExtra("path"));

        // The dialog comes only after an HTTP round trip to the local backend, so the test polls
        // for it instead of checking at once.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        System.out.println("update check: " + shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void aSavedMobileOpensThatUsersDatabase() {
        app.getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE).edit()
                .putString("xuncha_mobile", "13800000001").commit();
        // onCreate runs again so the app picks up the mobile just saved. The file name becomes
        // "notes" + "13800000001" + ".db", and the new database holds no inspection entries.
        app.onCreate();
        assertTrue(app.getDb().getPath().endsWith("notes13800000001.db"));
        assertEquals(0, app.getDaoSession().getTAXunJianDanEntityDao().count());
    }
}
