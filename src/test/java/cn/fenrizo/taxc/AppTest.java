/*
 * Robolectric base for app tests. Before each test it starts a BackendStub, sets the version the
 * backend reports as newest, points BKTools.ROOT_URL at it and installs an OkGo client that sends
 * one outside host to the same local server. After each test the backend stops. The static helpers
 * open screens, sign a user in, drive the main looper and make the native bridge calls that pages
 * make.
 */
package cn.fenrizo.taxc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import cn.fenrizo.taxc.backend.BackendStub;

import com.lzy.okgo.OkGo;

import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app in its host: BKApplication from the manifest, the backend stand-in on 127.0.0.1 with
 * BKTools.ROOT_URL pointed at it, and the update check's host routed to it by the OkHttp client.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BackendStub backend;
    protected BKApplication app;

    @Before
    public void startBackend() throws Exception {
        app = BKApplication.getInstance();
        backend = BackendStub.start();
        // The version the backend reports as latest to the update check.
        backend.latest.put("versionShort", "1.0.0");
        BKTools.ROOT_URL = backend.url();
        HttpUrl local = HttpUrl.get(backend.url());
        // Requests to that one host get the backend's host and port, with path and query kept; all
        // other requests pass unchanged.
        OkGo.getInstance().setOkHttpClient(new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            if (!request.url().host().equals("api.fir.im")) {
                return chain.proceed(request);
            }
            HttpUrl url = request.url().newBuilder().host(local.host()).port(local.port()).build();
            return chain.proceed(request.newBuilder().url(url).build());
        }).build());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper, where network answers arrive, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives the condition 10 seconds, checking about every 20 ms after running the looper's
        // pending tasks; past the deadline the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A signed-in user: token and mobile saved, that user's database open. */
    void signIn(String mobile) {
        app.getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE).edit()
                .putString("TA_Token", "tok-" + mobile).putString("xuncha_mobile", mobile).commit();
        // Opens the database for this user's mobile.
        app.setDatabase(mobile);
    }

    static BKWebViewActivity openPage(String path, String title) {
        Intent intent = new Intent(BKApplication.getInstance(), BKWebViewActivity.class)
                .putExtra("path", path).putExtra("title", title);
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(BKWebViewActivity.class, intent).setup().get();
    }

    static MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks that onCreate posted to the main looper.
        idle();
        return main;
    }

    /** A page's call of NativeBridge.JsBridge on the interface its screen registered. */
    static void call(WebView page, String name, String callbackId, String params) {
        ((BKJSInterface) shadowOf(page).getJavascriptInterface("NativeBridge"))
                .JsBridge(name, callbackId, Uri.encode(params));
        // Runs what the bridge call posted to the main looper before the test checks the result.
        idle();
    }

    static String lastJs(WebView page) {
        // The last URL the shadow WebView recorded as loaded.
        return shadowOf(page).getLastLoadedUrl();
    }

    static String answer(String callbackId, String data) {
        // Builds the same callback script that MainActivity runs; for example, answer("7","ok")
        // gives javascript:BKBridge.ResultCallBack('7','ok').
        return "javascript:BKBridge.ResultCallBack('" + callbackId + "','" + data + "')";
    }
}
