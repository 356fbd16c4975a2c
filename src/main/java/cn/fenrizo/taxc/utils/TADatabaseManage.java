/*
 * Keeps inspection forms in a greenDAO table, filled in three steps, and uploads every complete
 * form to the server one at a time through OkGo, reporting progress to a page's JavaScript bridge.
 * The upload is a chain of asynchronous calls sharing static cursor fields: uploadAlldata starts
 * it, start_step walks the forms, uploadItemsImages walks each form's items, uploadItemImage and
 * uploadXunjianImg walk each item's image paths, and xunjiandanCreate submits the form before
 * start_step moves on. A failed image upload abandons its form and goes to the next one. Callers
 * set mainActivity or webActivity and callback_id before uploadAlldata, and clearAllData wipes
 * them when the run ends. Separate paths delete forms on the server by their sn and then drop the
 * local rows.
 */
package cn.fenrizo.taxc.utils;

import android.database.Cursor;
import android.util.Log;

import cn.fenrizo.taxc.BKApplication;
import cn.fenrizo.taxc.BKTools;
import cn.fenrizo.taxc.BKWebViewActivity;
import cn.fenrizo.taxc.MainActivity;
import cn.fenrizo.taxc.entity.DaoSession;
import cn.fenrizo.taxc.entity.TAXunJianDanEntity;
import cn.fenrizo.taxc.entity.TAXunJianDanEntityDao;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.luck.picture.lib.tools.PictureFileUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TADatabaseManage {

    /**
     * Host screens for the progress HUD and the JavaScript callback; webActivity wins whenever it
     * is non-null, and both are set to null by clearAllData at the end of each upload run.
     */
    public static MainActivity mainActivity;
    public static BKWebViewActivity webActivity;
    /**
     * Passed as the first argument of BKBridge.ResultCallBack so the page can match each status
     * report to its request.
     */
    public static String callback_id;

    /**
     * 1 while a bulk delete of incomplete forms is running, so repeat calls return at once; every
     * exit path, including both server callbacks, sets it back to 0.
     */
    private static int deleteLocalAllInvalid_ing = 0;

    /**
     * Cursor state of one upload run: the snapshot of forms and the form index, the current form's
     * items (changed in place once its images are uploaded), the current item's local paths and
     * path index, and the comma-joined server names gathered so far.
     */
    private static List<TAXunJianDanEntity> xjd_list;
    private static int xjd_list_index;
    private static JSONArray xjd_list_items;
    private static int xjd_list_items_index;
    public static String[] xjd_list_items_images;
    private static int xjd_list_items_images_index;
    private static String xjd_list_items_images_new = "";
    /**
     * Reset when a run starts and sent with every status report, along with one errorMsgAry entry
     * per failed form.
     */
    private static int success_count;
    private static int error_count;
    private static ArrayList<String> errorMsgAry;

    private static KProgressHUD uploadHud;

    /**
     * Holds the listener for one delete at a time; it is set to null right after operationSuccess,
     * so a second deleteItemWithId made before the first request answers replaces it.
     */
    private static ITADatabaseManageCallBack callBack;

    /**
     * Step one of a new form: inserts a row holding only step_1 and returns its generated id,
     * which insertXunjiandanS2 and insertXunjiandanS3 take as _id.
     */
    public static long insertXunjiandanS1(String object) {
        DaoSession daoSession = BKApplication.getInstance().getDaoSession();
        TAXunJianDanEntity xjd_entity = new TAXunJianDanEntity();
        xjd_entity.step_1 = object;
        long entityId = daoSession.getTAXunJianDanEntityDao().insert(xjd_entity);
        return entityId;
    }
    /**
     * Loads the row by id and writes step_2, which is where the delete paths later look for the
     * server sn; returns -1 and writes nothing when no row has that id.
     */
    public static long insertXunjiandanS2(String object,long _id) {
        DaoSession daoSession = BKApplication.getInstance().getDaoSession();
        TAXunJianDanEntity xjd_entity = daoSession.getTAXunJianDanEntityDao().load(_id);
        if (xjd_entity != null){
            // 更新
            xjd_entity.step_2 = object;
            daoSession.getTAXunJianDanEntityDao().update(xjd_entity);
            return _id;
        }
        return -1;
    }
    /**
     * Writing step_3 also sets is_full to "1", which makes the row visible to uploadAlldata and
     * getAllFullData.
     */
    public static long insertXunjiandanS3(String object,long _id) {
        DaoSession daoSession = BKApplication.getInstance().getDaoSession();
        TAXunJianDanEntity xjd_entity = daoSession.getTAXunJianDanEntityDao().load(_id);
        if (xjd_entity != null){
            // 更新
            xjd_entity.step_3 = object;
            xjd_entity.is_full = "1";
            daoSession.getTAXunJianDanEntityDao().update(xjd_entity);
            return _id;
        }
        return -1;
    }

    /**
     * Entry point of an upload run: takes a snapshot of the complete forms, resets the counters,
     * shows a HUD and starts the chain, which reports status 0 after each submitted form and 1
     * when done.
     */
    public static void uploadAlldata() {
        DaoSession daoSession = BKApplication.getInstance().getDaoSession();
        // 条件1:
        xjd_list = daoSession.getTAXunJianDanEntityDao().queryBuilder().where(TAXunJianDanEntityDao.Properties.Is_full.eq("1")).list();
        // 初始化数据
        error_count = 0;
        success_count = 0;
        errorMsgAry = new ArrayList<>();

        if (xjd_list.size() > 0){
            // 存在通过
            if (uploadHud != null) {
                uploadHud.dismiss();
                uploadHud = null;
            }
            // Not cancellable, so it stays until clearAllData dismisses it at the end of the run.
            uploadHud = KProgressHUD.create(webActivity==null? mainActivity : webActivity)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("上传进度")
                    .setDetailsLabel("")
                    .setMaxProgress(100)
                    .setDimAmount(0.5f)
                    .setCancellable(false)
                    .show();

            xjd_list_index = 0;
            start_step();
        } else {
            // 不存在直接返回
            updateStatus(xjd_list.size(), xjd_list_index, -2);
            clearAllData();
        }
    }

    /**
     * Counts rows whose is_full matches '1'; returns 0 when no DAO session exists yet.
     */
    public static int getAllFullDataCount() {
        DaoSession daoSession = BKApplication.getInstance().getDaoSession();
        if (daoSession == null)return 0;
        List<TAXunJianDanEntity> allData = daoSession.getTAXunJianDanEntityDao().queryBuilder().where(TAXunJianDanEntityDao.Properties.Is_full.eq('1')).list();
        return allData.size();
    }

    /**
     * Same query as getAllFullDataCount, returning the rows; an empty list when there is no DAO
     * session.
     */
    public static List<TAXunJianDanEntity> getAllFullData() {
        DaoSession daoSession = BKApplication.getInstance().getDaoSession();
        if (daoSession == null)return new ArrayList<TAXunJianDanEntity>();
        List<TAXunJianDanEntity> allData = daoSession.getTAXunJianDanEntityDao().queryBuilder().where(TAXunJianDanEntityDao.Properties.Is_full.eq('1')).list();
        return allData;
    }

    /**
     * If step_2 parses and holds a non-empty sn, the server is asked to delete it and the local
     * row goes only after that succeeds; otherwise the listener hears operationSuccess at once and
     * the local row stays. E.g. step_2 {"sn":"A1"} calls deleteWithSn("A1", _id), while an empty
     * step_2, or one with no sn key (getString throws and the catch runs), ends without deleting
     * anything.
     */
    public static void deleteItemWithId(long _id,ITADatabaseManageCallBack _callBack) {
        callBack = _callBack;
        DaoSession daoSession = BKApplication.getInstance().getDaoSession();
        TAXunJianDanEntity xjd_entity = daoSession.getTAXunJianDanEntityDao().load(_id);
        try {
            // 有 sn 时请求服务器删除，否则直接回调
            JSONObject step_2 = null;
            if (xjd_entity.step_2.length() > 0) {
                step_2 = new JSONObject(xjd_entity.step_2);
            }
            if (step_2 != null) {
                String sn = step_2.getString("sn");
                if (sn != null && sn.length() > 0) {
                    deleteWithSn(sn, _id);
                    return;
                }
            }
            callBack.operationSuccess();
            callBack = null;
        } catch (JSONException e) {
            e.printStackTrace();
            callBack.operationSuccess();
            callBack = null;
        }
    }

    /**
     * Sends the token and one sn[] as multipart form data. Only a response whose status is
     * "success" deletes the row by t_cid, but the listener is told operationSuccess in every case,
     * network error included, so it cannot tell whether anything was removed.
     */
    private static void deleteWithSn(String sn,long t_cid){
        OkGo.<String>post(BKTools.ROOT_URL + BKTools.URL_DELETE_XUN_JIAN_DAN)
                .tag(BKApplication.getInstance().mainActivity)
                .isMultipart(true) //强制使用 multipart/form-data 表单上传
                .params("token",BKTools.getToken(BKApplication.getInstance().mainActivity))
                .params("sn[]",sn)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        BKTools.removeLoading(BKApplication.getInstance().mainActivity);
                        com.alibaba.fastjson.JSONObject obj = null;
                        try {
                            obj = com.alibaba.fastjson.JSONObject.parseObject(response.body());
                        } catch (Exception e) {
                        }
                        if (obj != null) {
                            Log.d("xs1", "okokokokokok=====:" + obj.toJSONString());
                            String status = obj.getString("status");
                            if (status.equals("success")) {
                                // 删除本地备份数据
                                DaoSession daoSession = BKApplication.getInstance().getDaoSession();
                                daoSession.getTAXunJianDanEntityDao().deleteByKey(t_cid);
                            }
                        }
                        callBack.operationSuccess();
                        callBack = null;
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        callBack.operationSuccess();
                        callBack = null;
                    }
                });
    }

    /**
     * Gathers the sn of every incomplete form (is_full '0') and asks the server to delete them all
     * in one request; if none of those rows has an sn, the flag is reset and no local row is
     * removed.
     */
    public static void deleteLocalAllInvalid(){

        if (deleteLocalAllInvalid_ing == 1){
            return;
        }
        deleteLocalAllInvalid_ing = 1;

        DaoSession daoSession = BKApplication.getInstance().getDaoSession();
        List<TAXunJianDanEntity> allUnfullData = daoSession.getTAXunJianDanEntityDao().queryBuilder().where(TAXunJianDanEntityDao.Properties.Is_full.eq('0')).list();
        if (allUnfullData == null || allUnfullData.size() == 0){
            deleteLocalAllInvalid_ing = 0;
            return;
        }
        ArrayList<String> sns = new ArrayList<>();
        for (int i = 0; i < allUnfullData.size(); i++) {
            TAXunJianDanEntity xjd_entity = allUnfullData.get(i);
            JSONObject step_2 = null;
            // A row whose step_2 fails to parse or has no sn key is skipped; the loop carries on
            // with the others.
            try {
                if (xjd_entity.step_2.length() > 0) {
                    step_2 = new JSONObject(xjd_entity.step_2);
                }
                if (step_2 != null) {
                    String sn = step_2.getString("sn");
                    if (sn != null && sn.length() > 0) {
                        sns.add(sn);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (sns.size() > 0){
            deleteServerData(sns);
        } else {
            deleteLocalAllInvalid_ing = 0;
        }

    }

    /**
     * Sends every sn as a repeated sn[] URL parameter next to the multipart token, with the shared
     * loading view shown until the server answers.
     */
    private static void deleteServerData(ArrayList<String> sns){

        BKTools.showLoading(BKApplication.getInstance().mainActivity);
        PostRequest<String> postRequest = OkGo.<String>post(BKTools.ROOT_URL + BKTools.URL_DELETE_XUN_JIAN_DAN)
                .tag(BKApplication.getInstance().mainActivity)
                .isMultipart(true) //强制使用 multipart/form-data 表单上传
                .params("token",BKTools.getToken(BKApplication.getInstance().mainActivity))
                .addUrlParams("sn[]",sns);

        postRequest.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // The flag is reset before the body is read, so a later call can run whatever the
                // response holds.
                deleteLocalAllInvalid_ing = 0;
                BKTools.removeLoading(BKApplication.getInstance().mainActivity);
                com.alibaba.fastjson.JSONObject obj = null;
                try {
                    obj = com.alibaba.fastjson.JSONObject.parseObject(response.body());
                } catch (Exception e) {
                }
                if (obj != null) {
                    Log.d("xs1", "okokokokokok=====:" + obj.toJSONString());
                    String status = obj.getString("status");
                    if (status.equals("success")) {
                        obj.getJSONArray("data");
                        // 删除本地数据库
                        DaoSession daoSession = BKApplication.getInstance().getDaoSession();
                        // On success every row with is_full "0" is removed in one bulk delete,
                        // including rows that had no sn and were never sent to the server.
                        daoSession
                                .queryBuilder(TAXunJianDanEntity.class)
                                .where(TAXunJianDanEntityDao.Properties.Is_full.eq("0"))
                                .buildDelete()
                                .executeDeleteWithoutDetachingEntities();
                        // The bulk delete leaves already loaded entities in the session cache, so
                        // the session is cleared so that later loads do not return rows that are
                        // gone.
                        daoSession.clear();
                    }

                }


            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // On a network error no local row is touched and the flag is reset, so the next
                // call sends the same sn list again.
                deleteLocalAllInvalid_ing = 0;
                BKTools.removeLoading(BKApplication.getInstance().mainActivity);
                // 请求服务器失败
            }
        });
    }

    /**
     * Ends an upload run: resets all cursor state and counters, drops both host screens and
     * callback_id, and dismisses the HUD. updateStatus has nowhere to send once this runs, so each
     * caller reports first and clears after.
     */
    private static void clearAllData(){
        xjd_list = null;
        xjd_list_index = 0;
        xjd_list_items = null;
        xjd_list_items_index = 0;
        xjd_list_items_images = null;
        xjd_list_items_images_index = 0;
        xjd_list_items_images_new = null;
        success_count = 0;
        error_count = 0;
        webActivity = null;
        mainActivity = null;
        callback_id = null;
        errorMsgAry = null;
        if (uploadHud != null) {
            uploadHud.dismiss();
            uploadHud = null;
        }
    }

    /**
     * Outer loop over the snapshot: every branch below ends by raising xjd_list_index and calling
     * start_step again. E.g. with 3 forms, once the third is done the index is 3, so the page gets
     * status 1 with total 3 and index 3 and the run is cleared.
     */
    private static void start_step(){
        if (xjd_list_index >= xjd_list.size()) {
            Log.d("xs","---所有数据完成上传---");
            updateStatus(xjd_list.size(), xjd_list_index, 1);
            clearAllData();
            return;
        }
        Log.d("xs","\n\n----开始上传第 " + xjd_list_index + " 条巡检单");
        String detail = "巡检单："+(xjd_list_index+1)+"/" + xjd_list.size();
        uploadHud.setDetailsLabel(detail);
        TAXunJianDanEntity xunJianDanEntity = xjd_list.get(xjd_list_index);

        String step_3 = xunJianDanEntity.step_3;
        // An entry whose step_3 can't be parsed or lacks items still goes straight to the submit
        // request, with no items.
        try {
            JSONObject xjdItem_define = new JSONObject(step_3);
            // getJSONArray throws when step_3 has no items array, which sends the form to the
            // catch below.
            xjd_list_items = xjdItem_define.getJSONArray("items");
            xjd_list_items_index = 0;
            // Items are processed before the submit because each item's images field has to hold
            // server names rather than local paths when the form is sent.
            if (xjd_list_items.length() > 0){
                uploadItemsImages();
            } else {
                // 没有巡检项
                xunjiandanCreate();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            xjd_list_items = new JSONArray();
            xunjiandanCreate();
        }
    }

    // 上传一条巡检单的所有巡检项的图片
    private static void uploadItemsImages(){
        // Middle loop over the current form's items; once the index passes the last item the form
        // is submitted with the updated items.
        if (xjd_list_items_index >= xjd_list_items.length()){
            // 所有巡检项图片都上传完毕，然后创建巡检单
            xunjiandanCreate();
            return;
        }
        Log.d("xs","----开始上传第 " + xjd_list_index + " 条巡检单的第 " + xjd_list_items_index + " 个检查项");
        String detail = "巡检单："+(xjd_list_index+1)+"/" + xjd_list.size();
        detail += "\n检查项："+(xjd_list_items_index+1)+"/" + xjd_list_items.length();
        uploadHud.setDetailsLabel(detail);
        try {
            JSONObject curItem = xjd_list_items.getJSONObject(xjd_list_items_index);
            // 巡检项jsonstring
            String strimages = curItem.getString("images");
            // Splitting on commas turns "a.jpg,b.jpg" into two paths, but an empty string gives
            // one empty path rather than none, so that item goes to uploadItemImage, which skips
            // the empty path and writes "" back.
            String[] cur_item_images = strimages.split(",");
            // 当前巡检项的图片list，为空直接下一条巡检项
            xjd_list_items_images = cur_item_images;
            xjd_list_items_images_index = 0;
            if (xjd_list_items_images == null || xjd_list_items_images.length <= 0){
                // 当前巡检项不需要上传
                xjd_list_items_index ++;
                uploadItemsImages();
            } else {
                // 上传服务器，生成网络地址
                xjd_list_items_images_new = "";
                uploadItemImage();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            xjd_list_items_index ++;
            uploadItemsImages();
        }
    }

    /**
     * Inner loop over one item's paths. When it runs past the last path, the joined server names
     * replace the item's images value; e.g. paths "a,b" uploaded as n1 and n2 become "n1,n2", and
     * if every path was empty the value becomes "".
     */
    private static void uploadItemImage(){
        int i = xjd_list_items_images_index;
        String[] cur_item_images = xjd_list_items_images;
        if (i >= cur_item_images.length) {
            // 更新巡检项 images 字段
            try {
                JSONObject curItem = xjd_list_items.getJSONObject(xjd_list_items_index);
                curItem.put("images",xjd_list_items_images_new);
                xjd_list_items.put(xjd_list_items_index, curItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // 下一条
            xjd_list_items_index ++;
            uploadItemsImages();
            return;
        }

        String imgLocalPath = cur_item_images[i];

        // Empty entries, such as the one left between two commas, are passed over without a
        // request and add no name.
        if (imgLocalPath == null || imgLocalPath.length() <= 0){
            // 图片路径错误，无意义上传 跳过这张
            xjd_list_items_images_index ++;
            uploadItemImage();
            return;
        }
        // The upload is asynchronous; the loop resumes from its success callback, which raises the
        // path index and calls uploadItemImage again.
        uploadXunjianImg(imgLocalPath);
    }

    /**
     * Sends one local file as imagesArray[]. Only a JSON body whose boolean status is true moves
     * on to the next path; a false status, a body that is not JSON or a network error each abandon
     * the whole form.
     */
    private static void uploadXunjianImg(String imgLocalPath){
        String detail = "巡检单："+(xjd_list_index+1)+"/" + xjd_list.size();
        detail += "\n检查项："+(xjd_list_items_index+1)+"/" + xjd_list_items.length();
        detail += "\n当前检查项图片："+(xjd_list_items_images_index+1)+"/" + xjd_list_items_images.length;
        uploadHud.setDetailsLabel(detail);
        PostRequest<String> postRequest = OkGo.<String>post(BKTools.ROOT_URL + BKTools.URL_UPLOAD_IMAGE)
                .tag(BKApplication.getInstance().mainActivity)
                .isMultipart(true) //强制使用 multipart/form-data 表单上传
                .params("token",BKTools.getToken(BKApplication.getInstance().mainActivity))
                .params("imagesArray[]",new File(imgLocalPath));
        postRequest.execute(new StringCallback() {
            @Override
            public void onSuccess(final Response<String> response) {
                com.alibaba.fastjson.JSONObject obj = null;
                try {
                    obj = com.alibaba.fastjson.JSONObject.parseObject(response.body());
                }catch (Exception e){
                }
                if (obj != null){
                    // 服务器正确解析了
                    boolean status = obj.getBoolean("status");
                    if (status){
                        Log.d("xs1","okokokokokok=====:" + obj.toJSONString());
                        // 上传图片返回成功
                        com.alibaba.fastjson.JSONArray jsonArray = obj.getJSONArray("data");
                        // One file goes out per request, so only the first element of data is
                        // read, and its name is appended with a comma after any earlier names.
                        com.alibaba.fastjson.JSONObject imgInfo = jsonArray.getJSONObject(0);
                        String name = imgInfo.getString("name");
                        if (xjd_list_items_images_new != null && xjd_list_items_images_new.length() > 0){
                            xjd_list_items_images_new = xjd_list_items_images_new + "," +name;
                        } else {
                            xjd_list_items_images_new = name;
                        }
                        xjd_list_items_images_index ++;
                        uploadItemImage();
                        PictureFileUtils.deleteCacheDirFile(BKApplication.getInstance().mainActivity);
                    } else {
                        // 上传图片服务器返回数据错误
                        String errormsg = obj.getString("error");
                        // The row is loaded again by the id from the snapshot, so the error mark
                        // is written to the stored row; if that row was deleted meanwhile nothing
                        // is marked.
                        long entityId = xjd_list.get(xjd_list_index).getId();

                        error_count++;
                        errorMsgAry.add(errormsg);
                        Log.d("xs","--第 " + xjd_list_index + " 条巡检单上传失败\n\n");
                        // 标记当前巡检单的状态，上传失败
                        DaoSession daoSession = BKApplication.getInstance().getDaoSession();
                        TAXunJianDanEntity xjd_entity = daoSession.getTAXunJianDanEntityDao().load(entityId);
                        if (xjd_entity != null) {
                            xjd_entity.upload_error = 1;
                            xjd_entity.upload_error_msg = "上传图片出错";
                            daoSession.getTAXunJianDanEntityDao().update(xjd_entity);
                        }
                        // Going straight to the next form means the remaining items and images are
                        // not sent and the form is never submitted; its row stays stored with
                        // upload_error set to 1.
                        xjd_list_index ++;
                        start_step();
                    }

                } else {
                    // 服务器异常
                    long entityId = xjd_list.get(xjd_list_index).getId();
                    String errormsg = "解析服务器数据失败";

                    error_count++;
                    errorMsgAry.add(errormsg);
                    Log.d("xs","--第 " + xjd_list_index + " 条巡检单上传失败\n\n");

                    // 标记当前巡检单的状态，上传失败
                    DaoSession daoSession = BKApplication.getInstance().getDaoSession();
                    TAXunJianDanEntity xjd_entity = daoSession.getTAXunJianDanEntityDao().load(entityId);
                    if (xjd_entity != null) {
                        xjd_entity.upload_error = 1;
                        xjd_entity.upload_error_msg = "上传图片出错";
                        daoSession.getTAXunJianDanEntityDao().update(xjd_entity);
                    }
                    xjd_list_index ++;
                    start_step();
                }

            }

            @Override
            public void uploadProgress(Progress progress) {
                super.uploadProgress(progress);
                Log.d("xs1","progress.currentSize:"+progress.currentSize);
                float currentSize = progress.currentSize;
                float totalSize = progress.totalSize;
                // Progress is truncated to a whole percent, e.g. 300 of 1200 bytes gives 25. When
                // totalSize is 0 the float division yields NaN or Infinity, which the int cast
                // turns into 0 or Integer.MAX_VALUE.
                int percent = (int) (currentSize / totalSize * 100.0f);
                String detail = "巡检单："+(xjd_list_index+1)+"/" + xjd_list.size();
                detail += "\n检查项："+(xjd_list_items_index+1)+"/" + xjd_list_items.length();
                detail += "\n当前检查项图片："+(xjd_list_items_images_index+1)+"/" + xjd_list_items_images.length;
                detail += "\n当前图片进度："+percent+"%";
                uploadHud.setDetailsLabel(detail);
                PictureFileUtils.deleteCacheDirFile(BKApplication.getInstance().mainActivity);
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // 请求服务器失败
                long entityId = xjd_list.get(xjd_list_index).getId();
                String errormsg = "网络异常，请求服务器失败";

                error_count++;
                errorMsgAry.add(errormsg);
                Log.d("xs","--第 " + xjd_list_index + " 条巡检单上传失败\n\n");

                // 标记当前巡检单的状态，上传失败
                DaoSession daoSession = BKApplication.getInstance().getDaoSession();
                TAXunJianDanEntity xjd_entity = daoSession.getTAXunJianDanEntityDao().load(entityId);
                if (xjd_entity != null) {
                    xjd_entity.upload_error = 1;
                    xjd_entity.upload_error_msg = "上传图片出错";
                    daoSession.getTAXunJianDanEntityDao().update(xjd_entity);
                }
                xjd_list_index ++;
                start_step();
            }
        });

    }

    /**
     * Submits the current form's items as the content parameter, with isTotal taken from step_1.
     * isTotal stays "0" when step_1 is empty, fails to parse or has no isTotal key, since
     * getString throws before the assignment.
     */
    private static void xunjiandanCreate(){
        TAXunJianDanEntity xunJianDanEntity = xjd_list.get(xjd_list_index);

        JSONObject declare_step1 = null;
        String isTotal = "0";
        try {
            if (xunJianDanEntity.step_1.length() > 0) {
                declare_step1 = new JSONObject(xunJianDanEntity.step_1);
            }
            if (declare_step1 != null) {
                isTotal = declare_step1.getString("isTotal");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The row id is captured here because the callbacks below run later, after xjd_list_index
        // has already moved on.
        final long d_id = xunJianDanEntity.getId();

        String token = BKTools.getToken(BKApplication.getInstance().mainActivity);
        OkGo.<String>post(BKTools.ROOT_URL + BKTools.URL_SAVE_XUN_JIAN_DAN)
                .tag(BKApplication.getInstance().mainActivity)
                .params("token",token)
                .params("content",xjd_list_items.toString())
                .params("isTotal",isTotal)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // The index goes up before the body is read, so every log line and status
                        // report in this callback shows the next form's index; e.g. after the
                        // first form succeeds the page gets status 0 with index 1.
                        xjd_list_index ++;
                        try {
                            boolean isSuccess = false;
                            // A body that is not JSON or has no status field throws here, and the
                            // outer catch counts the form as failed with the exception's message.
                            com.alibaba.fastjson.JSONObject obj = com.alibaba.fastjson.JSONObject.parseObject(response.body());
                            String status = obj.getString("status");
                            if (!status.equals("success")) {
                                String errormsg = obj.getString("error");
                                // 当前巡检单数据提交错误，标记
                                error_count++;
                                errorMsgAry.add(errormsg);
                                Log.d("xs","--第 " + xjd_list_index + " 条巡检单上传失败\n\n");
                                DaoSession daoSession = BKApplication.getInstance().getDaoSession();
                                TAXunJianDanEntity xjd_entity = daoSession.getTAXunJianDanEntityDao().load(d_id);
                                if (xjd_entity != null) {
                                    xjd_entity.upload_error = 1;
                                    // The page's error list gets the error field, while the stored
                                    // row keeps the msg field.
                                    xjd_entity.upload_error_msg = obj.getString("msg");
                                    daoSession.getTAXunJianDanEntityDao().update(xjd_entity);
                                }
                            } else {
                                isSuccess = true;
                                success_count++;
                                Log.d("xs","--第 " + xjd_list_index + " 条巡检单上传成功\n\n");
                            }


                            if (isSuccess == true) {
                                // 上传成功
                                updateStatus(xjd_list.size(),xjd_list_index,0);

                                // 删除数据库
                                try {
                                    DaoSession daoSession = BKApplication.getInstance().getDaoSession();
                                    // Once the form is accepted its row is deleted by id through
                                    // rawQuery, with the cursor stepped and closed; any exception
                                    // here is swallowed so the chain still moves on.
                                    String sql = "delete from TAXUN_JIAN_DAN_ENTITY where _id = '" + d_id + "' ";
                                    Cursor c = daoSession.getDatabase().rawQuery(sql, null);
                                    if (c.moveToFirst()) {
                                        c.getLong(c.getColumnIndex("ID"));
                                    }
                                    c.close();
                                } catch (Exception e) {
                                }
                            }

                            // 下一条巡检单
                            start_step();
                        } catch (Exception e) {
                            // 当前巡检单数据提交错误，标记
                            String errormsg = "解析服务器数据失败";
                            // xjd_list_index was already raised at the start of onSuccess, so it
                            // is not raised again on this path.
                            error_count++;
                            errorMsgAry.add(errormsg);
                            Log.d("xs","--第 " + xjd_list_index + " 条巡检单上传失败\n\n");
                            DaoSession daoSession = BKApplication.getInstance().getDaoSession();
                            TAXunJianDanEntity xjd_entity = daoSession.getTAXunJianDanEntityDao().load(d_id);
                            if (xjd_entity != null) {
                                xjd_entity.upload_error = 1;
                                xjd_entity.upload_error_msg = e.getMessage();
                                daoSession.getTAXunJianDanEntityDao().update(xjd_entity);
                            }

                            // 下一条巡检单
                            start_step();
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        // 当前巡检单数据提交错误，标记
                        error_count++;
                        errorMsgAry.add("网络异常，请求服务器失败");
                        Log.d("xs", "error body：" + response.body());
                        Log.d("xs", "error message：" + response.message());
                        Log.d("xs","--第 " + xjd_list_index + " 条巡检单上传失败\n\n");

                        DaoSession daoSession = BKApplication.getInstance().getDaoSession();

                        TAXunJianDanEntity xjd_entity = daoSession.getTAXunJianDanEntityDao().load(d_id);
                        if (xjd_entity != null) {
                            xjd_entity.upload_error = 1;
                            // The stored row keeps the network layer's message, while the page
                            // gets a fixed network error string.
                            xjd_entity.upload_error_msg = response.message();
                            daoSession.getTAXunJianDanEntityDao().update(xjd_entity);
                        }


                        xjd_list_index ++;

                        // 下一条巡检单
                        start_step();
                    }
                });
    }

    /**
     * Sends the run's state to the page: total forms, current index, status (0 after each accepted
     * form, 1 when the run is finished, -2 when there was nothing to upload), both counters and
     * the error list. Nothing is sent when neither host screen is set.
     */
    private static void updateStatus(int all_count, int current_index, int updateFinish){
        JSONObject json = new JSONObject();
        try {
            json.put("total",all_count);        // 巡检单总数量
            json.put("index",current_index);       // 巡检单当前位置
            json.put("status",updateFinish);    // 0上传一条成功，1所有数据上传成功，-2没有可上传的数据
            json.put("success_count",success_count);    // 成功上传的数量
            json.put("error_count",error_count);        // 失败上传的数量
            json.put("error_msg_ary",new JSONArray(errorMsgAry));      // 每条数据上传的情况
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 转义后再拼入 JS 单引号字符串
        String jsonStr = json.toString().replace("\\", "\\\\").replace("'", "\\'");
        // The JSON goes inside a single-quoted JavaScript string, so an error text such as can't
        // reaches the script as can\'t, and a backslash from the JSON escaping is doubled so the
        // page gets back the original JSON text.
        String js = "javascript:BKBridge.ResultCallBack('" + callback_id + "','" + jsonStr + "')";
        if (webActivity != null){
            webActivity.executeJS(js);
        } else {
            if (mainActivity != null) {
                mainActivity.executeJS(js);
            }
        }
    }

    private void queryAll() {
        DaoSession daoSession = BKApplication.getInstance().getDaoSession();
        List<TAXunJianDanEntity> allData = daoSession.getTAXunJianDanEntityDao().loadAll();

        StringBuilder sb = new StringBuilder();
        for (TAXunJianDanEntity bean : allData) {
        }
        Log.d("XS-",sb.toString());
    }
}
