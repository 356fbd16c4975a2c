/*
 * Checks, under Robolectric, how BKWebViewActivity screens and MainActivity tabs answer bridge
 * calls made from their pages. The calls cover opening and closing screens, passing data back to
 * the opener, filter pages in a side drawer, switching tabs, and reloading a flagged page on
 * resume. Each test opens hosts with helpers inherited from AppTest and sends a method name and a
 * JSON params string through call. It then checks activity state, the fragment manager, the
 * drawer, and the last URL or script loaded into a WebView. The private helpers at the end hide
 * that the two host types keep the same features under different fields and view ids.
 */
package cn.fenrizo.taxc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

public class PageScreenTest extends AppTest {

    static final String P = "/android_asset/xuncha/viewsv2/", F = "file://" + P;

    @Test // the intent's page under its title, NativeBridge registered, bridge.js injected on start and finish, home closes
    public void screenOpensItsPageWithTheBridgeAndHomeCloses() throws Exception {
        BKWebViewActivity screen = openPage(F + "list.html", "列表");
        WebView page = screen.mWebView;
        assertEquals("列表", screen.titleTV.getText().toString());
        // The first URL loaded is the intent's path itself, unchanged.
        assertEquals(F + "list.html", lastJs(page));
        // The NativeBridge object registered on the page keeps the path of the page it serves.
        assertEquals(F + "list.html", ((BKJSInterface) shadowOf(page).getJavascriptInterface("NativeBridge")).path);
        // bridge.js is read from the source assets, so the check follows edits to that file; the
        // client must load it as a javascript: URL.
        String js = "javascript:" + new String(Files.readAllBytes(Paths.get("src/main/assets/bridge.js")), StandardCharsets.UTF_8);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The client is driven by hand with the page's current URL; the script must be loaded on
        // page start.
        client.onPageStarted(page, lastJs(page), null);
        assertEquals(js, lastJs(page));
        // Loading about:blank first means the next check proves onPageFinished loaded the script
        // again, rather than the start injection still being the latest.
        page.loadUrl("about:blank");
        client.onPageFinished(page, "about:blank");
        assertEquals(js, lastJs(page));
        // The home item counts as handled and closes the screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(screen.isFinishing());
    }

    @Test // "登录" hides the bar and ignores back, "我" hides the toolbar
    public void loginAndMeScreensHideTheirBars() {
        // With the title 登录 the action bar is hidden, and back leaves the screen open.
        BKWebViewActivity login = openPage(F + "login.html", "登录");
        assertFalse(login.getSupportActionBar().isShowing());
        login.onBackPressed();
        assertFalse(login.isFinishing());
        // The title 我 hides the whole toolbar view, yet back still closes that screen.
        BKWebViewActivity me = openPage(F + "user/index.html", "我");
        assertEquals(View.GONE, me.findViewById(R.id.toolbar).getVisibility());
        me.onBackPressed();
        assertTrue(me.isFinishing());
        // A null title takes neither special case, so back closes the screen as usual.
        BKWebViewActivity untitled = openPage(F + "list.html", null);
        untitled.onBackPressed();
        assertTrue(untitled.isFinishing());
    }

    @Test // on resume only the flagged page gets bk_update_page() and the flag is cleared, screen and tab alike
    public void aFlaggedPageIsUpdatedOnResume() {
        signIn("13800000000");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<BKWebViewActivity> screen = Robolectric.buildActivity(BKWebViewActivity.class,
                new Intent(app, BKWebViewActivity.class).putExtra("path", F + "list.html")).setup();
        // Both flags live in the shared preferences file named by BKTools.APP_SHARED_NAME:
        // need_update_page is "1" while set, and need_update_page_path names the page to update.
        SharedPreferences prefs = app.getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE);
        // The same steps run for a standalone screen and for MainActivity's tab 3, pairing each
        // host with its page and with that page's path under the asset folder.
        ActivityController<?>[] hosts = {screen, main};
        WebView[] pages = {screen.get().mWebView, main.get().getWebFromIndex(3).mWebView};
        String[] flags = {"list.html", "contact/index.html"};
        for (int i = 0; i < 2; i++) {
            ActivityController<?> host = hosts[i];
            String loaded = lastJs(pages[i]);
            // First the flag names another page: resume must load nothing into this page and must
            // leave need_update_page at "1".
            prefs.edit().putString("need_update_page", "1").putString("need_update_page_path", "other.html").commit();
            // Pausing and then resuming makes onResume run again on the already started host.
            host.pause().resume();
            // Queued main-thread work is run before checking, so an update posted from onResume
            // would be seen too.
            idle();
            assertEquals(loaded, lastJs(pages[i]));
            assertEquals("1", prefs.getString("need_update_page", null));
            // Now the path matches this page: resume calls bk_update_page(), sets need_update_page
            // to "0" and clears the path to an empty string, so a later resume does nothing.
            prefs.edit().putString("need_update_page_path", flags[i]).commit();
            host.pause().resume();
            idle();
            assertEquals("javascript:bk_update_page()", lastJs(pages[i]));
            assertEquals("0", prefs.getString("need_update_page", null));
            assertEquals("", prefs.getString("need_update_page_path", null));
        }
    }

    @Test // new_page opens a screen for result; go_back (backLevel 1) closes it with 2001 and the data the opener hands to its page
    public void newPageOpensAScreenAndGoBackHandsTheDataToTheOpener() {
        signIn("13800000000");
        MainActivity main = openMain();
        // Slot 0 is MainActivity with tab 0's page; slots 1 and 2 get the screens each page opens,
        // so hosts[i] opens hosts[i + 1].
        Activity[] hosts = {main, null, null};
        WebView[] pages = {main.getWebFromIndex(0).mWebView, null, null};
        Intent[] started = new Intent[2];
        for (int i = 0; i < 2; i++) {
            // Page i asks for url P + i + ".html", e.g. "/android_asset/xuncha/viewsv2/0.html"
            // from the main tab.
            call(pages[i], "new_page", "n", "{\"url\":\"" + P + i + ".html\",\"title\":\"t\"}");
            ShadowActivity.IntentForResult s = shadowOf(hosts[i]).getNextStartedActivityForResult();
            // The screen is started for result with BKTools.RES_GO_BACK as request code, the same
            // constant that go_back later sends as result code.
            assertEquals(BKTools.RES_GO_BACK, s.requestCode);
            assertEquals(F + i + ".html", s.intent.getStringExtra("path"));
            // Robolectric only records the started intent, so the new screen is built from it by
            // hand.
            hosts[i + 1] = Robolectric.buildActivity(BKWebViewActivity.class, s.intent).setup().get();
            pages[i + 1] = ((BKWebViewActivity) hosts[i + 1]).mWebView;
            started[i] = s.intent;
        }
        String back = "{\"backLevel\":1,\"data\":\"d\"}";
        // Unwinds from the top: screen 2 closes back to screen 1, then screen 1 closes back to the
        // main tab.
        for (int i = 2; i > 0; i--) {
            call(pages[i], "go_back", "g", back);
            assertTrue(hosts[i].isFinishing());
            assertEquals(BKTools.RES_GO_BACK, shadowOf(hosts[i]).getResultCode());
            Intent result = shadowOf(hosts[i]).getResultIntent();
            String params = result.getStringExtra("params");
            // The result's params string is the whole go_back params, backLevel included;
            // comparing it as parsed JSON makes key order and spacing irrelevant.
            assertEquals(JSON.parseObject(back), JSON.parseObject(params));
            // The result is handed to the opener by hand, matched to its request through the
            // intent that started the screen.
            shadowOf(hosts[i - 1]).receiveResult(started[i - 1], BKTools.RES_GO_BACK, result);
            idle();
            // The params reach the opener's page as a bare JSON argument, not as a quoted string
            // as in drawer mode.
            assertEquals("javascript:dataFromBack(" + params + ")", lastJs(pages[i - 1]));
        }
        assertFalse(main.isFinishing());
    }

    @Test // go_back backLevel 1000 closes every screen above MainActivity, backLevel 2 two screens; mine_back closes the screen
    public void goBackLevelsAndMineBackCloseScreens() {
        signIn("13800000000");
        MainActivity main = openMain();
        BKWebViewActivity[] s = new BKWebViewActivity[6];
        for (int i = 0; i < 6; i++) {
            // s[0] to s[2] open first. Once s[2] is open it asks for backLevel 1000, far more than
            // the three screens above MainActivity, so all three close while MainActivity stays.
            // s[3] to s[5] open afterwards.
            s[i] = openPage(F + i + ".html", "t");
            if (i == 2) {
                call(s[2].mWebView, "go_back", "g", "{\"backLevel\":1000}");
            }
        }
        // backLevel 2 from s[5] closes s[5] and s[4] only, leaving s[3] open.
        call(s[5].mWebView, "go_back", "g", "{\"backLevel\":2}");
        assertFalse(main.isFinishing());
        assertTrue(s[0].isFinishing() && s[1].isFinishing() && s[2].isFinishing() && s[4].isFinishing() && s[5].isFinishing());
        assertFalse(s[3].isFinishing());
        // mine_back with empty params closes the calling screen.
        call(s[3].mWebView, "mine_back", "m", "{}");
        assertTrue(s[3].isFinishing());
    }

    @Test // filter_page opens the page in the side drawer of both screens; filter_submit closes it and hands the filter to the page
    public void filterPageOpensTheDrawerAndFilterSubmitAnswersThePage() {
        // Each check runs on a standalone screen and on MainActivity, where tab 0's page opens the
        // filter.
        for (FragmentActivity host : hosts()) {
            WebView page = page(host);
            BKBaseWebFragment filter = openFilter(host);
            // The filter fragment loads the file URL of the url it was given.
            assertEquals(F + "filter.html", lastJs(filter.mWebView));
            call(filter.mWebView, "filter_submit", "s", "{\"a\":\"1\"}");
            // The drawer closes with an animation, so time is advanced until it settles before
            // checking.
            settle(host);
            assertFalse(drawer(host).isDrawerOpen(Gravity.END));
            assertFalse(drawerMode(host));
            // The submitted params reach the page as a quoted string argument of dataFromFilter,
            // and the host leaves drawer mode.
            assertEquals("javascript:dataFromFilter('{\"a\":\"1\"}')", lastJs(page));
        }
        // A fresh MainActivity: a filter is already open in the drawer when tab 2's page asks for
        // another one, and the same filterFragment must load the new URL.
        MainActivity main = openMain();
        openFilter(main);
        main.setCurrentTab(2);
        call(main.getWebFromIndex(2).mWebView, "filter_page", "f", "{\"url\":\"" + P + "inspection/filter.html\"}");
        assertEquals(F + "inspection/filter.html", lastJs(main.filterFragment.mWebView));
    }

    @Test // in drawer mode new_page stacks a page in the drawer, go_back pops it with data for the page below, back closes the top page, then the drawer
    public void drawerModeStacksPagesAndBackUnstacksThem() {
        for (FragmentActivity host : hosts()) {
            BKBaseWebFragment filter = openFilter(host);
            BKBaseWebFragment top = stack(host, filter);
            // go_back without backLevel removes only the top drawer page and hands its params,
            // quoted, to the filter page below; the host itself stays.
            call(top.mWebView, "go_back", "g", "{\"data\":\"d\"}");
            assertFalse(frags(host).contains(top));
            assertEquals("javascript:dataFromBack('{\"data\":\"d\"}')", lastJs(filter.mWebView));
            assertFalse(host.isFinishing());
            top = stack(host, filter);
            // The first back removes the stacked page but keeps the drawer open on the filter.
            host.onBackPressed();
            idle();
            assertFalse(frags(host).contains(top));
            assertTrue(drawer(host).isDrawerOpen(Gravity.END));
            // The second back closes the drawer and ends drawer mode without finishing the host.
            host.onBackPressed();
            settle(host);
            assertFalse(drawer(host).isDrawerOpen(Gravity.END));
            assertFalse(drawerMode(host));
            assertFalse(host.isFinishing());
        }
    }

    @Test // bk_go_tabbar switches MainActivity to tab 3 and calls tabbarDidSelected there, again 300 ms later
    public void goTabbarSwitchesToTab3AndTellsItsPage() {
        signIn("13800000000");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        BKWebViewActivity screen = openPage(F + "list.html", "t");
        // MainActivity is paused and stopped, as behind a screen, before the screen asks for the
        // tab switch.
        main.pause().stop();
        call(screen.mWebView, "bk_go_tabbar", "t", "{\"data\":\"x\"}");
        // Afterwards exactly tab 3 is shown, and tabs 0 to 2 are hidden.
        for (int i = 0; i < 4; i++) {
            assertEquals(i != 3, main.get().getWebFromIndex(i).isHidden());
        }
        WebView tab = main.get().getWebFromIndex(3).mWebView;
        // The data value from params is passed quoted to tabbarDidSelected.
        assertEquals("javascript:tabbarDidSelected('x')", lastJs(tab));
        // Replacing the last load with about:blank makes the next check prove a second call after
        // 300 ms of main looper time.
        tab.loadUrl("about:blank");
        idleFor(Duration.ofMillis(300));
        assertEquals("javascript:tabbarDidSelected('x')", lastJs(tab));
    }

    @Test // missing or unparsable params change nothing
    public void badParamsDoNothing() {
        BKWebViewActivity screen = openPage(F + "list.html", "t");
        // Bad params come in several forms: "{" does not parse, "" is empty, and "[1]" is an array
        // rather than an object.
        call(screen.mWebView, "new_page", "n", "{");
        call(screen.mWebView, "go_back", "g", "");
        call(screen.mWebView, "filter_submit", "s", "[1]");
        call(screen.mWebView, "filter_page", "f", "");
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertFalse(screen.isFinishing());
        assertEquals(F + "list.html", lastJs(screen.mWebView));
        // Back still closes the screen, as with no drawer open, so the bad filter_page did not
        // enter drawer mode.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    /**
     * Signs in first, then returns a standalone screen and MainActivity, in that order.
     */
    private FragmentActivity[] hosts() {
        signIn("13800000000");
        return new FragmentActivity[] {openPage(F + "list.html", "t"), openMain()};
    }

    /**
     * For MainActivity, the page that calls the bridge is tab 0's.
     */
    private static WebView page(Activity host) {
        return host instanceof MainActivity ? ((MainActivity) host).getWebFromIndex(0).mWebView : ((BKWebViewActivity) host).mWebView;
    }

    private static boolean drawerMode(Activity host) {
        return host instanceof MainActivity ? ((MainActivity) host).isDrawerModel : ((BKWebViewActivity) host).isDrawerModel;
    }

    private static DrawerLayout drawer(Activity host) {
        return host.findViewById(host instanceof MainActivity ? R.id.drawer_layout : R.id.drawer_layout_bkweb);
    }

    /**
     * Moves the main looper's clock forward by d, running the tasks that fall due.
     */
    private static void idleFor(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /**
     * DrawerLayout advances its drawer motion in computeScroll. Calling it after each of 20 steps
     * of 50 ms gives the animation one second in all.
     */
    private static void settle(Activity host) {
        for (int i = 0; i < 20; i++) {
            idleFor(Duration.ofMillis(50));
            drawer(host).computeScroll();
        }
    }

    /**
     * Returns all fragments the support manager holds, in its own order; stack treats the last one
     * as the newest.
     */
    private static List<Fragment> frags(FragmentActivity host) {
        return host.getSupportFragmentManager().getFragments();
    }

    /**
     * Returns the container id that drawer pages are placed in for each host type.
     */
    private static int content(Activity host) {
        return host instanceof MainActivity ? R.id.drawer_content : R.id.drawer_content_bkweb;
    }

    /**
     * Opens filter.html with the title 筛选 from the host's main page and waits for the drawer. It
     * then checks that the host is in drawer mode, the drawer is open at the end edge, and the
     * filter sits in the drawer container.
     */
    private static BKBaseWebFragment openFilter(FragmentActivity host) {
        call(page(host), "filter_page", "f", "{\"url\":\"" + P + "filter.html\",\"title\":\"筛选\"}");
        settle(host);
        BKBaseWebFragment filter = host instanceof MainActivity ? ((MainActivity) host).filterFragment : ((BKWebViewActivity) host).filterFragment;
        assertTrue(drawerMode(host));
        assertTrue(drawer(host).isDrawerOpen(Gravity.END));
        assertEquals(content(host), filter.getId());
        return filter;
    }

    /**
     * In drawer mode, new_page must start no activity. The new page is instead the last fragment,
     * flagged isDrawer, placed in the drawer container and loaded with sub.html.
     */
    private static BKBaseWebFragment stack(FragmentActivity host, BKBaseWebFragment filter) {
        call(filter.mWebView, "new_page", "n", "{\"url\":\"" + P + "sub.html\",\"title\":\"t\"}");
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        List<Fragment> fragments = frags(host);
        BKBaseWebFragment top = (BKBaseWebFragment) fragments.get(fragments.size() - 1);
        assertTrue(top.isDrawer);
        assertEquals(content(host), top.getId());
        assertEquals(F + "sub.html", lastJs(top.mWebView));
        return top;
    }
}
