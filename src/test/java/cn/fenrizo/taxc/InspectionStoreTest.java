/*
 * Tests the local inspection-form store as web pages reach it through the bridge, and the file
 * deletion helpers in BKTools. A form is built in steps: s1 inserts a draft row and answers its
 * id, then s2 and s3 update that row by sid. Only after s3 does bk_xunjian_count include the form,
 * and bk_xunjian_list report it with is_full 1.
 */
package cn.fenrizo.taxc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import cn.fenrizo.taxc.entity.TAXunJianDanEntityDao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.junit.Test;

public class InspectionStoreTest extends AppTest {

    @Test // s1 creates a draft, s2/s3 update it (s3 completes it), count and list show complete forms only; page and tab
    public void draftsAreStoredAndCompleteFormsCountedAndListed() {
        signIn("13800000015");
        MainActivity main = openMain();
        BKWebViewActivity page = openPage("file:///android_asset/xuncha/viewsv2/inspection/add.html", "巡检");
        TAXunJianDanEntityDao dao = app.getDaoSession().getTAXunJianDanEntityDao();
        WebView[] webs = {page.mWebView, main.getWebFromIndex(0).mWebView};
        for (int i = 0; i < 2; i++) {
            WebView w = webs[i];
            // data is itself a JSON string inside the params, hence the doubled escaping.
            call(w, "bk_inert_xunjiandan_s1", "a", "{\"data\":\"{\\\"isTotal\\\":\\\"" + i + "\\\"}\"}");
            // The newest row by id is the one s1 just created.
            long id = dao.queryBuilder().orderDesc(TAXunJianDanEntityDao.Properties.Id).list().get(0).getId();
            assertEquals(answer("a", "" + id), lastJs(w));
            call(w, "bk_inert_xunjiandan_s2", "b", "{\"sid\":" + id + ",\"data\":\"{\\\"sn\\\":\\\"S" + i + "\\\"}\"}");
            assertEquals(answer("b", "" + id), lastJs(w));
            call(w, "bk_xunjian_count", "c", "{}");
            // Before s3 the count is i, the forms finished on earlier screens; after s3 it is i +
            // 1.
            assertEquals(answer("c", "" + i), lastJs(w));
            call(w, "bk_inert_xunjiandan_s3", "d", "{\"sid\":" + id + ",\"data\":\"{\\\"items\\\":[]}\"}");
            assertEquals(answer("d", "" + id), lastJs(w));
            call(w, "bk_xunjian_count", "c", "{}");
            assertEquals(answer("c", "" + (i + 1)), lastJs(w));
            // An unknown sid, 999 here, answers -1 for both s2 and s3.
            call(w, "bk_inert_xunjiandan_s2", "b", "{\"sid\":999,\"data\":\"{}\"}");
            assertEquals(answer("b", "-1"), lastJs(w));
            call(w, "bk_inert_xunjiandan_s3", "d", "{\"sid\":999,\"data\":\"{}\"}");
            assertEquals(answer("d", "-1"), lastJs(w));

            call(w, "bk_xunjian_list", "e", "{}");
            String js = lastJs(w);
            assertTrue(js.startsWith("javascript:BKBridge.ResultCallBack('e','{\\\"list\\\":"));
            // 40 is the length of javascript:BKBridge.ResultCallBack('e',' so the substring starts
            // at the data.
            JSONArray list = JSON.parseObject(js.substring(40, js.length() - 2).replace("\\\"", "\"")).getJSONArray("list");
            assertEquals(i + 1, list.size());
            // The list is in creation order, so this screen's form is entry i, with steps 1 and 2
            // parsed back into objects.
            JSONObject last = list.getJSONObject(i);
            assertEquals(id, last.getLongValue("id"));
            assertEquals("1", last.getString("is_full"));
            assertEquals("" + i, last.getJSONObject("step_1").getString("isTotal"));
            assertEquals("S" + i, last.getJSONObject("step_2").getString("sn"));
        }
        String before = lastJs(page.mWebView);
        // Params that are not JSON get no answer and add no row.
        call(page.mWebView, "bk_inert_xunjiandan_s1", "x", "not json");
        assertEquals(before, lastJs(page.mWebView));
        assertEquals(2, dao.count());
    }

    @Test // deleteFile removes a file or a folder tree and says so; a missing path or a folder for deleteSingleFile is false
    public void fileHelpersRemoveFilesAndFolderTrees() throws Exception {
        File dir = app.getFilesDir();
        File file = new File(dir, "a.txt");
        File tree = new File(dir, "t");
        new File(tree, "u/v").mkdirs();
        for (File f : new File[]{file, new File(tree, "w.txt"), new File(tree, "u/v/x.txt")}) {
            assertTrue(f.createNewFile());
        }
        // deleteSingleFile refuses a folder; deleteFile removes a file and a nested tree, and
        // returns false for a missing path.
        assertFalse(BKTools.deleteSingleFile(tree.getPath()));
        assertTrue(BKTools.deleteFile(file.getPath()));
        assertTrue(BKTools.deleteFile(tree.getPath()));
        assertFalse(file.exists() || tree.exists());
        assertFalse(BKTools.deleteFile(file.getPath()));
    }
}
