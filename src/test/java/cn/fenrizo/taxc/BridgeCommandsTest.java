/*
 * Checks the NativeBridge commands a web page can send, mostly running each one on both a
 * standalone BKWebViewActivity page and a MainActivity tab, since both screens host the bridge. A
 * command is sent with call(), and its reply is read as the WebView's last loaded JavaScript and
 * compared with answer(id, data). Dialogs, toasts, shared preferences, started activities and logs
 * are checked through Robolectric shadows. Commands whose effect is posted need idle() before the
 * reply appears, and ok() clicks a dialog's positive button and then idles for the same reason.
 */
package cn.fenrizo.taxc;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.location.LocationManager.PASSIVE_PROVIDER;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenrizo.taxc.component.BKNavRightButton;

import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class BridgeCommandsTest extends AppTest {

    /**
     * Asset root for the page paths used below.
     */
    static final String V = "file:///android_asset/xuncha/viewsv2/";
    /**
     * Set by both() or by the test itself, for checks that need the hosting screen rather than its
     * WebView.
     */
    BKWebViewActivity page;
    MainActivity main;

    /** A signed-in user's page screen and MainActivity; their page and tab's WebViews. */
    WebView[] both(int tab) {
        // After this sign-in, get_token reads back tok-13800000000 on both screens.
        signIn("13800000000");
        page = openPage(V + "inspection/list.html", "巡检");
        main = openMain();
        return new WebView[] {page.mWebView, main.getWebFromIndex(tab).mWebView};
    }

    SharedPreferences prefs() {
        // The preferences file that the shared-data commands and login_success write to, read back
        // to check them.
        return app.getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Presses OK and runs the looper so that the reply posted by the click reaches the page.
     */
    static void ok(AlertDialog dialog) {
        dialog.getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test // showToast, show_alert (OK answers), the page's alert(), show_loading / remove_loading
    public void feedback() {
        for (WebView w : both(1)) {
            ((BKJSInterface) shadowOf(w).getJavascriptInterface("NativeBridge")).showToast("已保存");
            assertEquals("已保存", ShadowToast.getTextOfLatestToast());

            call(w, "show_alert", "a", "{\"msg\":\"确认?\"}");
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("确认?", shadowOf(alert).getMessage().toString());
            ok(alert);
            // OK on show_alert answers with empty data.
            assertEquals(answer("a", ""), lastJs(w));

            boolean[] confirmed = {false};
            // A page alert() goes through the chrome client; the JsResult listener records whether
            // the alert was confirmed, and OK must confirm it.
            shadowOf(w).getWebChromeClient().onJsAlert(w, "", "hi", new JsResult(r -> confirmed[0] = r.getResult()));
            alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("hi", shadowOf(alert).getMessage().toString());
            ok(alert);
            assertTrue(confirmed[0]);

            call(w, "show_loading", "l", "{}");
            Dialog hud = ShadowDialog.getLatestDialog();
            // The loading HUD is a plain Dialog, not an AlertDialog, and remove_loading hides it
            // with no idle needed.
            assertTrue(hud.isShowing() && !(hud instanceof AlertDialog));
            call(w, "remove_loading", "r", "{}");
            assertFalse(hud.isShowing());
        }
    }

    @Test // the bar's right button with a text or an icon; a click answers its name
    public void barButton() {
        WebView[] ws = both(1);
        // The page's bar button and tab 1's, paired with ws by index.
        BKNavRightButton[] buttons = {page.navRightBtn, main.getWebFromIndex(1).navRightBtn};
        for (int i = 0; i < 2; i++) {
            BKNavRightButton b = buttons[i];
            // The button holds the icon as child 0 and the text as child 1; only the one that
            // matches type is shown.
            ImageView icon = (ImageView) b.getChildAt(0);
            TextView text = (TextView) b.getChildAt(1);
            assertEquals(GONE, b.getVisibility());
            // type 0 shows btn_name as text, and a click answers that name under this command's
            // callback id.
            call(ws[i], "navgation_add_btn_right", "b", "{\"btn_name\":\"保存\",\"type\":0}");
            assertEquals(VISIBLE, b.getVisibility());
            assertEquals(VISIBLE, text.getVisibility());
            assertEquals("保存", text.getText().toString());
            b.performClick();
            idle();
            assertEquals(answer("b", "保存"), lastJs(ws[i]));

            // type 1 takes btn_name as a drawable resource name and shows that image; the click
            // now answers under the newer id c.
            call(ws[i], "navgation_add_btn_right", "c", "{\"btn_name\":\"abc_ic_ab_back_material\",\"type\":1}");
            assertEquals(GONE, text.getVisibility());
            assertEquals(VISIBLE, icon.getVisibility());
            assertEquals(R.drawable.abc_ic_ab_back_material, shadowOf(icon.getDrawable()).getCreatedFromResId());
            b.performClick();
            idle();
            assertEquals(answer("c", "abc_ic_ab_back_material"), lastJs(ws[i]));
        }
    }

    @Test // set_shared_data, get_shared_data (escaped for JS), clear_shared_data
    public void sharedData() {
        for (WebView w : both(1)) {
            call(w, "set_shared_data", "s", "{\"key\":\"k\",\"value\":\"it's\"}");
            assertEquals("it's", prefs().getString("k", null));
            call(w, "get_shared_data", "g", "{\"key\":\"k\"}");
            // The apostrophe comes back as \' because the reply sits inside a single-quoted
            // JavaScript string.
            assertEquals(answer("g", "it\\'s"), lastJs(w));
            call(w, "clear_shared_data", "c", "{\"key\":\"k\"}");
            assertFalse(prefs().contains("k"));
            BKJSInterface bridge = (BKJSInterface) shadowOf(w).getJavascriptInterface("NativeBridge");
            // Direct JsBridge calls take URI-encoded params and need idle() before their effect
            // shows.
            bridge.JsBridge("set_shared_data", "s", Uri.encode("{\"key\":\"k2\",\"value\":\"v\"}"));
            bridge.JsBridge("get_shared_data", "g", Uri.encode("{\"key\":\"k\"}"));
            idle();
            assertEquals("v", prefs().getString("k2", null));
        }
    }

    @Test // login_success saves the session, opens that user's database, reloads the tabs
    public void loginSuccess() {
        // MainActivity is opened with no one signed in; the login page reports the new session.
        main = openMain();
        BKWebViewActivity login = openPage(V + "login.html", "登录");
        call(login.mWebView, "login_success", "l", "{\"data\":{\"token\":\"T\",\"mobile\":\"13900000001\"}}");
        assertEquals("T", prefs().getString("TA_Token", null));
        assertEquals("13900000001", prefs().getString("xuncha_mobile", null));
        assertTrue(login.isFinishing());
        // The database opened is the one whose file name ends with the mobile number.
        assertTrue(app.getDb().getPath().endsWith("notes13900000001.db"));
        // Each of the four tabs reloads exactly once, and tab 0 is then handed the new token.
        for (int i = 0; i < 4; i++) {
            assertEquals(1, shadowOf(main.getWebFromIndex(i).mWebView).getReloadInvocations());
        }
        assertEquals("javascript:getTokenHandler('T')", lastJs(main.getWebFromIndex(0).mWebView));
    }

    @Test // get_token, clear_token, logout (not from login), go_login (unless on the login page)
    public void tokenLogoutAndGoLogin() {
        WebView[] ws = both(1);
        for (WebView w : ws) {
            call(w, "get_token", "t", "{}");
            assertEquals(answer("t", "tok-13800000000"), lastJs(w));
        }
        // Clearing from the tab also empties what the page reads, so the token is shared between
        // screens.
        call(ws[1], "clear_token", "c", "{}");
        call(ws[0], "get_token", "t", "{}");
        assertEquals(answer("t", ""), lastJs(ws[0]));

        signIn("13800000000");
        // logout from a page clears the token, finishes that page and opens the login page with
        // its title.
        call(page.mWebView, "logout", "o", "{}");
        assertEquals("", BKTools.getToken(app));
        assertTrue(page.isFinishing());
        Intent login = shadowOf(page).getNextStartedActivity();
        assertEquals(V + "login.html", login.getStringExtra("path"));
        assertEquals("登录", login.getStringExtra("title"));
        call(ws[1], "go_login", "g", "{}");
        assertEquals(V + "login.html", shadowOf(main).getNextStartedActivity().getStringExtra("path"));
        signIn("13800000000");
        // logout from the tab clears the token and opens login but keeps MainActivity running.
        call(ws[1], "logout", "o", "{}");
        assertEquals("", BKTools.getToken(app));
        assertFalse(main.isFinishing());
        assertEquals(V + "login.html", shadowOf(main).getNextStartedActivity().getStringExtra("path"));
        BKWebViewActivity loginPage = openPage(V + "login.html", "登录");
        // On the login page itself, logout neither finishes it nor starts another login page.
        call(loginPage.mWebView, "logout", "o", "{}");
        assertFalse(loginPage.isFinishing());
        assertNull(shadowOf(loginPage).getNextStartedActivity());
        // While that login page is open, go_login from the tab starts nothing.
        call(ws[1], "go_login", "g", "{}");
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test // bk_get_location (best fix or 0,0), bk_get_appversion, bk_test, bk_print
    public void deviceFacts() {
        WebView[] ws = both(1);
        Activity[] screens = {page, main};
        call(ws[0], "bk_get_location", "p", "{}");
        // Without the location permission the reply is 0,0 and the permission is requested.
        assertEquals(answer("p", "0,0"), lastJs(ws[0]));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        for (int i = 0; i < 2; i++) {
            WebView w = ws[i];
            ShadowLocationManager lm = shadowOf((LocationManager) screens[i].getSystemService(Context.LOCATION_SERVICE));
            String[] providers = {GPS_PROVIDER, PASSIVE_PROVIDER, NETWORK_PROVIDER};
            for (String p : providers) {
                // With no last known fix from any provider the reply is also 0,0.
                lm.setLastKnownLocation(p, null);
            }
            call(w, "bk_get_location", "p", "{}");
            assertEquals(answer("p", "0,0"), lastJs(w));
            lm.setProviderEnabled(NETWORK_PROVIDER, true);
            // Fixes set: gps 116,39 with accuracy 30, passive 117,40 with accuracy 5, network
            // 118,41 with accuracy 32. The reply 117.0,40.0 is the passive fix, the one with the
            // smallest accuracy value, given as longitude then latitude.
            for (int k = 0; k < 3; k++) {
                Location fix = new Location(providers[k]);
                fix.setLongitude(116 + k);
                fix.setLatitude(39 + k);
                fix.setAccuracy(k == 1 ? 5 : 30 + k);
                lm.setLastKnownLocation(providers[k], fix);
            }
            call(w, "bk_get_location", "p", "{}");
            assertEquals(answer("p", "117.0,40.0"), lastJs(w));

            call(w, "bk_get_appversion", "v", "{}");
            assertEquals(answer("v", "1.0.0"), lastJs(w));
            call(w, "bk_test", "x", "{}");
            // Only the start of the bk_test reply is checked: escaped JSON whose total is 2.
            assertTrue(lastJs(w).startsWith("javascript:BKBridge.ResultCallBack('x','{\\\"total\\\":2,"));
            call(w, "bk_print", "y", "{\"a\":\"b c\"}");
            // bk_print logs its params under tag xsb; entries pile up across both screens, so
            // screen i's entry is at index i.
            assertEquals("{\"a\":\"b c\"}", ShadowLog.getLogsForTag("xsb").get(i).msg);
        }
    }

    @Test // bk_date_time shows the picker in [min,max]; OK answers y-m-d; date_type 3 has no day
    public void datePicker() {
        for (WebView w : both(1)) {
            // Inside the range the date is kept, 2021-3-4 is clamped to the max 2020-12-31 and
            // 2019-9-9 to the min 2020-2-3; months and days are not zero-padded.
            assertEquals(answer("d", "2020-5-6"), pickDate(w, "2020-5-6", 0));
            assertEquals(answer("d", "2020-12-31"), pickDate(w, "2021-3-4", 0));
            assertEquals(answer("d", "2020-2-3"), pickDate(w, "2019-9-9", 0));
        }
        // date_type 3 hides the picker's third column, which pickDate checks.
        pickDate(page.mWebView, "2020-5-6", 3);
    }

    /**
     * Sends bk_date_time with a fixed range, checks that the picker's third column is hidden only
     * for type 3, confirms, and returns the reply.
     */
    String pickDate(WebView w, String date, int type) {
        call(w, "bk_date_time", "d", "{\"normal_date\":\"" + date + "\",\"min_date\":\"2020-2-3\",\"max_date\":\"2020-12-31\",\"date_type\":" + type + "}");
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(type == 3 ? GONE : VISIBLE, find(dialog.getWindow().getDecorView()).getChildAt(2).getVisibility());
        ok(dialog);
        return lastJs(w);
    }

    /**
     * Depth-first search of the view tree for the first DatePicker, returning null if there is
     * none.
     */
    static DatePicker find(View v) {
        if (v instanceof DatePicker) {
            return (DatePicker) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            DatePicker p = find(((ViewGroup) v).getChildAt(i));
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    @Test // bk_scan_qr starts ScanCustomActivity; its SCAN_RESULT reaches the page escaped
    public void scanQr() {
        WebView[] ws = both(0);
        Activity[] screens = {page, main};
        for (int i = 0; i < 2; i++) {
            call(ws[i], "bk_scan_qr", "q" + i, "{}");
            ShadowActivity.IntentForResult started = shadowOf(screens[i]).getNextStartedActivityForResult();
            assertEquals(ScanCustomActivity.class.getName(), started.intent.getComponent().getClassName());
            // Request code 2002 comes with the scanner started by bk_scan_qr.
            assertEquals(2002, started.requestCode);
            // The scan result holds an apostrophe, a newline and a %20, so each kind of escaping
            // is exercised.
            shadowOf(screens[i]).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "a'b\nc?q=a%20b"));
            idle();
            // the WebView decodes %xx in a javascript: URL before it runs it
            assertEquals(answer("q" + i, "a\\'b\\nc?q=a%20b"), Uri.decode(lastJs(ws[i])));
        }
    }

    @Test // Mistakes: no / unparsable params do nothing; an answer without a callback id goes to 'null'
    public void mistakes() {
        // Opened without signing in and without MainActivity; none of the bad calls may show a
        // dialog, show the bar button, finish the page or answer.
        page = openPage(V + "inspection/list.html", "巡检");
        WebView w = page.mWebView;
        String before = lastJs(w);
        // Broken JSON, empty params, and an array where an object is expected.
        call(w, "show_alert", "a", "{oops");
        call(w, "navgation_add_btn_right", "b", "");
        call(w, "login_success", "l", "[1]");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(GONE, page.navRightBtn.getVisibility());
        assertFalse(page.isFinishing());
        assertEquals(before, lastJs(w));
        // A null callback id is answered with the text null in the id's place.
        call(w, "bk_get_appversion", null, "{}");
        assertEquals(answer("null", "1.0.0"), lastJs(w));
    }
}
