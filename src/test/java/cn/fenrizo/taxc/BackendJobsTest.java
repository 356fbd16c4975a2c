/*
 * Drives the app's server-facing jobs under Robolectric: house lookup from a scanned QR code,
 * photo picking and upload, deleting and submitting stored inspection forms, cleaning up drafts,
 * and the update check. Most tests sign in as their own mobile number, open MainActivity and often
 * a BKWebViewActivity page, and send bridge commands with call(). They read the page's reply as
 * the WebView's last loaded JavaScript through lastJs(), while the backend's maps and lists record
 * what reached the server. Stored forms are built directly with form(), and data() unpacks the
 * JSON a reply carries, so most checks follow the pattern call, then wait or idle, then compare.
 */
package cn.fenrizo.taxc;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import cn.fenrizo.taxc.entity.TAXunJianDanEntity;
import cn.fenrizo.taxc.entity.TAXunJianDanEntityDao;
import cn.fenrizo.taxc.utils.TADatabaseManage;
import cn.fenrizo.taxc.utils.Utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BackendJobsTest extends AppTest {

    /**
     * Asset root of the web views; the page paths asserted below are built on it.
     */
    static final String ROOT = "file:///android_asset/xuncha/viewsv2/";

    @Test // tab 0's QR button scans with the camera permission, looks the house up and opens its page; the user button opens 我
    public void houseLookupScansAndOpensTheHousePage() throws Exception {
        signIn("13800000013");
        MainActivity main = openMain();
        ShadowActivity s = shadowOf(main);
        BKBaseWebFragment tab = main.getWebFromIndex(0);
        tab.navLeftBtn.performClick();
        // Without the camera permission the click only asks for it: the queue of started
        // activities is drained, no scanner may follow, and a toast tells the user to allow the
        // camera in permission settings.
        assertEquals(CAMERA, s.getLastRequestedPermission().requestedPermissions[0]);
        s.getNextStartedActivity();
        assertNull(s.getNextStartedActivity());
        assertEquals("请到权限管理允许相机权限", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(CAMERA);
        // Each pair is a house id put into the scanned URL and the page the lookup must open for
        // it; the id reaches that page as systemid, e.g. 1001 gives ROOT +
        // housing_resource/rooms.html?systemid=1001.
        String[][] cases = {{"1001", "housing_resource/rooms.html"}, {"2002", "qr_code/index.html"}};
        for (String[] c : cases) {
            tab.navLeftBtn.performClick();
            Intent scan = s.getNextStartedActivity();
            assertEquals(ScanCustomActivity.class.getName(), scan.getComponent().getClassName());
            s.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://x.cn/h?id=" + c[0]));
            // The lookup answers asynchronously, so the page start is awaited rather than read
            // straight after the scan result.
            waitFor(() -> s.peekNextStartedActivity() != null);
            assertEquals(ROOT + c[1] + "?systemid=" + c[0], s.getNextStartedActivity().getStringExtra("path"));
        }
        tab.navRightBtn.performClick();
        Intent user = s.getNextStartedActivity();
        assertEquals(ROOT + "user/index.html", user.getStringExtra("path"));
        assertEquals("我", user.getStringExtra("title"));
    }

    @Test // take_picture uploads the picked photo with a HUD, bk_takePicture_native hands back its path; page and tab
    public void photosArePickedUploadedAndHandedBack() throws Exception {
        signIn("13800000014");
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        MainActivity main = openMain();
        BKWebViewActivity page = openPage(ROOT + "inspection/add.html", "巡检");
        // Both screens are handed the same file, so each upload is checked against its bytes.
        File photo = jpg("p.jpg");
        Intent picked = new Intent().setData(Uri.fromFile(photo));
        // Index 0 is the standalone page and index 1 is tab 0 of MainActivity; the same commands
        // must behave alike on both.
        Activity[] screens = {page, main};
        WebView[] webs = {page.mWebView, main.getWebFromIndex(0).mWebView};
        for (int i = 0; i < 2; i++) {
            WebView w = webs[i];
            ShadowActivity s = shadowOf(screens[i]);
            String id = "t" + i;
            call(w, "take_picture", id, "{}");
            ShadowActivity.IntentForResult pick = s.getNextStartedActivityForResult();
            // Request code 188 marks the pick started by take_picture and 2003 below marks the one
            // from bk_takePicture_native, so each result is routed back to its own command.
            assertEquals(188, pick.requestCode);
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
            s.receiveResult(pick.intent, Activity.RESULT_OK, picked);
            // The loading dialog shown once the pick returns stays up while the upload runs and
            // must be gone once the page is answered.
            Dialog hud = ShadowDialog.getLatestDialog();
            assertTrue(hud.isShowing());
            // answer(id, "img_") with its closing quote and bracket cut off is the prefix of any
            // reply whose data begins with img_, so this waits for the stored name whatever its
            // suffix; that name is the key under which the backend kept the bytes.
            waitFor(() -> lastJs(w).startsWith(answer(id, "img_").replace("')", "")));
            assertArrayEquals(Files.readAllBytes(photo.toPath()), backend.uploads.get(data(lastJs(w))));
            assertFalse(hud.isShowing());

            call(w, "bk_takePicture_native", "n" + i, "{}");
            pick = s.getNextStartedActivityForResult();
            assertEquals(2003, pick.requestCode);
            s.receiveResult(pick.intent, Activity.RESULT_OK, picked);
            idle();
            // This reply carries the picked file's local path as image_path and is there once the
            // looper is idle, with no wait.
            assertEquals(answer("n" + i, "{\"image_path\":\"" + photo.getPath() + "\"}"), lastJs(w));
        }
    }

    @Test // bk_xunjian_delete drops the sn on the backend, then the row; a row without sn is answered at once and stays
    public void deleteRemovesTheFormOnTheBackendThenLocally() throws Exception {
        signIn("13800000016");
        MainActivity main = openMain();
        BKWebViewActivity page = openPage(ROOT + "inspection/list.html", "巡检单");
        WebView[] webs = {page.mWebView, main.getWebFromIndex(0).mWebView};
        for (int i = 0; i < 2; i++) {
            WebView w = webs[i];
            String sn = "SN" + i;
            // A complete form holding an sn, with a matching held entry on the backend that the
            // delete must clear.
            long id = form("{}", "{\"sn\":\"" + sn + "\"}", "{\"items\":[]}");
            backend.held.put(sn, new JSONArray());
            call(w, "bk_xunjian_delete", "d", "{\"cid\":" + id + "}");
            // The reply's data is the deleted row's id and comes only after the backend call,
            // hence the wait.
            waitFor(() -> answer("d", "" + id).equals(lastJs(w)));
            // removed collects sns in call order, so screen i's delete sits at index i.
            assertEquals(sn, backend.removed.get(i));
            assertFalse(backend.held.containsKey(sn));
            assertEquals(0, dao().count());
        }
        // Without an sn no backend call is made: the reply is there at once, removed keeps its two
        // entries and the row stays in the table.
        long id = form("{}", "{}", "{\"items\":[]}");
        call(page.mWebView, "bk_xunjian_delete", "d", "{\"cid\":" + id + "}");
        assertEquals(answer("d", "" + id), lastJs(page.mWebView));
        assertEquals(2, backend.removed.size());
        assertEquals(1, dao().count());
    }

    @Test // each complete form's photos are stored, the form saved with the stored names and removed; a form that fails is marked and kept
    public void submitUploadsPhotosThenSavesEachForm() throws Exception {
        signIn("13800000017");
        MainActivity main = openMain();
        BKWebViewActivity page = openPage(ROOT + "inspection/index.html", "巡检");
        File a = jpg("a.jpg"), b = jpg("b.jpg"), c = jpg("c.jpg");
        // Three complete forms: the first has two items, with two photos and then one, the second
        // has one item reusing c, and the third has an s3 with no items at all.
        form("{\"isTotal\":\"1\"}", "{}", "{\"items\":[{\"images\":\"" + a + "," + b + "\"},{\"images\":\"" + c + "\"}]}");
        form("{\"isTotal\":\"0\"}", "{}", "{\"items\":[{\"images\":\"" + c + "\"}]}");
        form("{}", "{}", "{}");
        JSONObject done = submit(page.mWebView);
        assertEquals(3, done.getIntValue("success_count"));
        // The itemless form is still saved, with empty content, and counts as a success.
        assertTrue(backend.saved.get(2).content.isEmpty());
        assertEquals(0, done.getIntValue("error_count"));
        assertEquals("1", backend.saved.get(0).isTotal);
        assertEquals("0", backend.saved.get(1).isTotal);
        // Expected photos per item in the order the saved forms list them; items of all saved
        // forms are flattened, so item j pairs with sent[j].
        List<List<File>> sent = Arrays.asList(Arrays.asList(a, b), Arrays.asList(c), Arrays.asList(c));
        JSONArray items = new JSONArray();
        backend.saved.forEach(x -> items.addAll(x.content));
        for (int j = 0; j < sent.size(); j++) {
            // Each item's images field now holds comma-joined stored names, one per local path and
            // in the same order; every name must map to the bytes of its own file in the backend's
            // uploads.
            String[] names = items.getJSONObject(j).getString("images").split(",");
            assertEquals(sent.get(j).size(), names.length);
            for (int k = 0; k < names.length; k++) {
                assertArrayEquals(Files.readAllBytes(sent.get(j).get(k).toPath()), backend.uploads.get(names[k]));
            }
        }
        // All submitted forms were removed from the table.
        assertEquals(0, dao().count());

        // This photo path does not exist, so this form fails while the next one still goes
        // through.
        long bad = form("{}", "{}", "{\"items\":[{\"images\":\"" + new File(a.getParent(), "gone.jpg") + "\"}]}");
        form("{}", "{}", "{\"items\":[{\"images\":\"" + a + "\"}]}");
        done = submit(main.getWebFromIndex(0).mWebView);
        assertEquals(1, done.getIntValue("success_count"));
        assertEquals(1, done.getIntValue("error_count"));
        // The failure is reported with the network-error message, not with anything about the
        // missing file.
        assertEquals(Arrays.asList("网络异常，请求服务器失败"), done.getJSONArray("error_msg_ary"));
        // Three saved in the first round plus the one good form now.
        assertEquals(4, backend.saved.size());
        List<TAXunJianDanEntity> left = dao().queryBuilder().list();
        assertEquals(1, left.size());
        // The failed form is the only row left, flagged with upload_error set to 1.
        assertEquals(bad, (long) left.get(0).getId());
        assertEquals(1, left.get(0).upload_error);
    }

    @Test // Upload refusals: nothing complete (-2), a network_conf that doesn't match, no network ("-1")
    public void submitRefusesWithoutFormsOrAMatchingNetwork() throws Exception {
        signIn("13800000018");
        MainActivity main = openMain();
        BKWebViewActivity page = openPage(ROOT + "inspection/index.html", "巡检");
        WebView tab = main.getWebFromIndex(0).mWebView;
        // No complete form exists yet, so the reply is status -2 as a number.
        call(page.mWebView, "bk_xunjian_submit", "s", "{\"network_conf\":3}");
        assertEquals(-2, data(page.mWebView).getIntValue("status"));
        form("{}", "{}", "{\"items\":[]}");
        // The network counts as mobile here; network_conf 2 does not match it, so the status is
        // the string "-1" and errMsg starts with the network-mismatch text.
        assertEquals(BKApplication.NETWORK_MOBILE, app.getNetworkType());
        call(tab, "bk_xunjian_submit", "s", "{\"network_conf\":2}");
        assertEquals("-1", data(tab).getString("status"));
        assertTrue(data(tab).getString("errMsg").startsWith("网络不匹配"));
        // With no active network the refusal is "-1" with the no-network message; none of the
        // three calls saved anything, and the complete form is kept.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        call(page.mWebView, "bk_xunjian_submit", "s", "{\"network_conf\":3}");
        assertEquals("-1", data(page.mWebView).getString("status"));
        assertEquals("没有网络", data(page.mWebView).getString("errMsg"));
        assertEquals(0, backend.saved.size());
        assertEquals(1, dao().count());
    }

    @Test // opening add_list_step1.html removes incomplete drafts from the backend and the table, only when some has an sn
    public void openingTheFirstStepCleansUpDrafts() throws Exception {
        signIn("13800000019");
        openMain();
        String step1 = ROOT + "housing_resource/add_list_step1.html";
        // A draft without s2 has no sn, so opening the first step makes no backend call and keeps
        // the row.
        form("{}", null, null);
        openPage(step1, "新增");
        assertTrue(backend.removed.isEmpty());
        assertEquals(1, dao().count());
        form("{}", "{\"sn\":\"D1\"}", null);
        form("{}", "{\"sn\":\"D2\"}", null);
        // Two drafts with sns and one complete form: cleanup deletes D1 and then D2 on the backend
        // and empties every is_full 0 row, the sn-less draft included, leaving only F1.
        form("{}", "{\"sn\":\"F1\"}", "{\"items\":[]}");
        openPage(step1, "新增");
        waitFor(() -> dao().queryBuilder().where(TAXunJianDanEntityDao.Properties.Is_full.eq("0")).count() == 0);
        assertEquals(Arrays.asList("D1", "D2"), backend.removed);
        assertEquals(1, dao().count());
        // With a second MainActivity open, the dialog of the next cleanup belongs to it: the
        // dialog's context wraps that newest activity.
        MainActivity second = openMain();
        form("{}", "{\"sn\":\"D3\"}", null);
        openPage(step1, "新增");
        assertSame(second, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test // a newer version shows the dialog; 升级 downloads the apk with progress; the same version shows nothing
    public void updateCheckOffersANewerVersionAndDownloadsIt() throws Exception {
        signIn("13800000020");
        openMain();
        // With the backend reporting the app's own version, the one dialog shown during the check
        // closes and no offer follows it.
        waitFor(() -> !ShadowDialog.getShownDialogs().get(0).isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // 1.1.0 is newer than the app's 1.0.0, so this open brings up the offer.
        backend.latest.put("versionShort", "1.1.0");
        openMain();
        // ProgressDialog is itself an AlertDialog, hence the exclusion, so that the offer and not
        // the download progress is caught.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("有新的版本!", shadowOf(offer).getTitle());
        assertEquals(backend.latest.get("changelog"), shadowOf(offer).getMessage());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download shows a progress dialog titled 下载进度 and closes it when done; the file is
        // saved to external storage under a name built from the version and must equal the bundled
        // test apk.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("下载进度", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        File apk = new File(Environment.getExternalStorageDirectory(), "taxc-1.1.0.apk");
        assertArrayEquals(getClass().getResourceAsStream("/taxc-1.1.0.apk").readAllBytes(), Files.readAllBytes(apk.toPath()));
    }

    @Test // The version rule: dotted parts compare as numbers; an equal version is not newer
    public void versionsCompareByNumber() {
        // Parts compare as numbers: 10 > 9 makes 1.10 newer, though as text "1.10" sorts before
        // "1.9".
        assertTrue(Utils.compareVersions("1.10", "1.9"));
        assertFalse(Utils.compareVersions("1.9", "1.10"));
        // 1.0 against 1.0.0 is false: the extra zero part does not make 1.0 newer.
        assertFalse(Utils.compareVersions("1.0", "1.0.0"));
    }

    /**
     * Looked up on each call rather than kept, so it follows whichever session the app holds after
     * signIn.
     */
    TAXunJianDanEntityDao dao() {
        return app.getDaoSession().getTAXunJianDanEntityDao();
    }

    /**
     * Stores a form straight through TADatabaseManage and returns its row id. A null s2 or s3
     * leaves that step unwritten; writing s3 completes the form, while forms without it stay
     * drafts with is_full 0.
     */
    static long form(String s1, String s2, String s3) {
        long id = TADatabaseManage.insertXunjiandanS1(s1);
        if (s2 != null) {
            TADatabaseManage.insertXunjiandanS2(s2, id);
        }
        if (s3 != null) {
            TADatabaseManage.insertXunjiandanS3(s3, id);
        }
        return id;
    }

    /**
     * Writes a small file in the app's files folder; ISO-8859-1 turns each char into one byte, so
     * the content is two fixed bytes, a space and the name, which differs per name, so an upload
     * can be matched to its file.
     */
    File jpg(String name) throws Exception {
        File f = new File(app.getFilesDir(), name);
        Files.write(f.toPath(), ("\u00ff\u00d8 " + name).getBytes("ISO-8859-1"));
        return f;
    }

    /**
     * Submits every complete form with network_conf 3 and waits for the reply carrying status 1,
     * which holds the success and error counts.
     */
    static JSONObject submit(WebView w) throws Exception {
        call(w, "bk_xunjian_submit", "s", "{\"network_conf\":3}");
        waitFor(() -> lastJs(w).contains("\"status\":1"));
        return data(w);
    }

    /** The data of the page's last answer, unescaped. */
    static String data(String js) {
        // Takes the text after the first "','", drops the closing "')" and undoes the escaping,
        // e.g. javascript:BKBridge.ResultCallBack('s','{\"status\":1}') gives {"status":1}.
        return js.substring(js.indexOf("','") + 3, js.length() - 2).replace("\\\"", "\"").replace("\\'", "'").replace("\\\\", "\\");
    }

    /**
     * Parses the last reply's data as a JSON object, as the submit and refusal checks read it.
     */
    static JSONObject data(WebView w) {
        return JSON.parseObject(data(lastJs(w)));
    }
}
