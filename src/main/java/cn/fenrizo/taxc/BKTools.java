/*
 * Static helpers shared by the web-view activities. They keep the login token in the private
 * SharedPreferences file named by APP_SHARED_NAME. They upload a picked image to ROOT_URL plus
 * URL_UPLOAD_IMAGE and pass the server's file name back to the page through
 * BKBridge.ResultCallBack. They show and hide a single spinner HUD from any thread, check for a
 * newer APK and drive its download dialog, and delete files or whole directory trees. All state is
 * held in static fields, so at most one loading HUD and one upload HUD exist at a time, and the
 * two callback ids must hold the page's id before the matching result arrives.
 */
package cn.fenrizo.taxc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import cn.fenrizo.taxc.utils.CProgressDialogUtils;
import cn.fenrizo.taxc.utils.HProgressDialogUtils;
import cn.fenrizo.taxc.utils.PackManagerutils;
import cn.fenrizo.taxc.utils.Utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.luck.picture.lib.tools.PictureFileUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.vector.update_app.UpdateAppBean;
import com.vector.update_app.UpdateAppManager;
import com.vector.update_app.UpdateCallback;
import com.vector.update_app.service.DownloadService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class BKTools {

    /**
     * Private preferences file that holds the token and the need_update_page flags that
     * BKWebViewActivity.onResume reads.
     */
    public static String APP_SHARED_NAME = "bktonganxuncha";
    /**
     * BKWebViewActivity compares this against resultCode, not requestCode, while the next two are
     * used as request codes.
     */
    public static final int RES_GO_BACK = 2001;
    public static final int RES_SCAN_QR_BACK = 2002;
    public static final int RES_TAKE_PICTURE_NATIVE = 2003;

    //项目设置
    public static String ROOT_URL = "http://server.example";

    //小区接口
    public static final String URL_PUBLIC_SEC_HOUSES = "/PublicSecHouses/index";


    //保存小区巡检单
    public static final String URL_SAVE_XUN_JIAN_DAN = "/inspection/saveTotalQuestions";

    //删除小区巡检单
    public static final String URL_DELETE_XUN_JIAN_DAN = "/Inspection/totalRemove";

    public static final String URL_UPLOAD_IMAGE = "/Upload/images";

    public static final String URL_TODAY = "/site/today";

    /**
     * Ids that the page supplies so a later scan or upload result can be routed to its JavaScript
     * callback; they are read only when that result comes back.
     */
    public static String scan_qr_callback_id = "";
    public static String upload_callback_id = "";

    /**
     * The spinner is rebuilt whenever showLoading gets a different context than hudContext,
     * because a KProgressHUD is created against one context.
     */
    private static KProgressHUD hud;
    private static Context hudContext;
    /**
     * Separate from hud, so an upload's progress ring never interferes with the loading spinner.
     */
    private static KProgressHUD uploadHud;


    /**
     * Reads a static int field named variableName from class c by reflection and returns -1 if the
     * field is missing or unreadable. The object passed to getInt is ignored for static fields.
     */
    public static int getResId(String variableName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(variableName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The token is written under TA_Token through the application context rather than the
     * argument, and apply() commits it asynchronously.
     */
    public static void setToken(String token, Context context) {
        Log.d("xs", "token saved");
        BKApplication.getInstance().getApplicationContext()
                .getSharedPreferences(APP_SHARED_NAME, Context.MODE_PRIVATE)
                .edit().putString("TA_Token", token).apply();
    }

    /**
     * Returns an empty string when no token has been saved.
     */
    public static String getToken(Context context) {
        return BKApplication.getInstance().getApplicationContext()
                .getSharedPreferences(APP_SHARED_NAME, Context.MODE_PRIVATE).getString("TA_Token", "");
    }

    /**
     * Converts dp to pixels with the display density and truncates toward zero, e.g. 10dp at
     * density 2.75 gives 27.5 and then 27. A null context yields 0.
     */
    public static int dip2px(Context context, float dpValue) {
        if (context == null) {
            return 0;
        }
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }

    /**
     * Sends filePath as the multipart field imagesArray[] together with the saved token, tagged
     * with the context so OkGo can cancel it by tag. A determinate HUD follows the upload, and the
     * server's reply is turned into a ResultCallBack call on the page.
     */
    public static void uploadImage(final Context context, String filePath) {

        // Drops the HUD of an earlier upload so two progress rings never stack.
        if (uploadHud != null) {
            uploadHud.dismiss();
            uploadHud = null;
        }

        uploadHud = KProgressHUD
                .create(context)
                .setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE)
                .setLabel("上传中")
                .setMaxProgress(100)
                .setDimAmount(0.5f)
                .show();
        // Starts at zero because the ring is shown before the first progress event arrives.
        uploadHud.setProgress(0);

        String token = BKTools.getToken(context);

        String uploadUrl = ROOT_URL + URL_UPLOAD_IMAGE;
        File file = new File(filePath);
        PostRequest<String> postRequest =
                OkGo
                .<String>post(uploadUrl)
                .tag(context)
                .isMultipart(true)
                .params("token", token)
                .params("imagesArray[]", file);
        postRequest.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // Expects a JSON body with a boolean status. If status is true, the name of the
                // first entry in data is passed to the page of whichever activity type the context
                // is; for any other context type nothing is sent. If status is false, the server's
                // error text is shown.
                uploadHud.dismiss();
                //图片上传成功
                String ok = response.body();
                JSONObject json = JSONObject.parseObject(ok);
                Log.d("xs1", "okokokokokok=====:" + json.toJSONString());
                boolean status = json.getBoolean("status");
                if (status) {
                    JSONArray dataArray = json.getJSONArray("data");
                    JSONObject data0 = dataArray.getJSONObject(0);
                    String fileName = data0.getString("name");
                    // Builds a javascript: URL that calls ResultCallBack with the stored upload id
                    // and the file name as two single-quoted arguments.
                    String javaScript = "javascript:BKBridge.ResultCallBack('" + BKTools.upload_callback_id + "','" + fileName + "')";
                    if (context instanceof BKWebViewActivity) {
                        BKWebViewActivity webViewActivity = (BKWebViewActivity) context;
                        webViewActivity.executeJS(javaScript);
                    } else if (context instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) context;
                        mainActivity.executeJS(javaScript);
                    }
                } else {
                    Toast.makeText(context, json.getString("error"), Toast.LENGTH_SHORT).show();
                }

                // Runs after every successful HTTP response, whatever its status, so the picture
                // selector's cached copies are removed.
                PictureFileUtils.deleteCacheDirFile(context);
            }

            @Override
            public void uploadProgress(Progress progress) {
                super.uploadProgress(progress);
                // Casting to float before dividing avoids integer division rounding to zero, e.g.
                // 256000 of 1024000 bytes gives 0.25 and then 25.
                int pro = (int) ((float)progress.currentSize / progress.totalSize * 100);
                Log.d("xs1", "progress.currentSize:" + pro);
                uploadHud.setProgress(pro);

            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // A failed request also clears the picture cache and closes the ring before
                // showing the transport's message.
                PictureFileUtils.deleteCacheDirFile(context);
                uploadHud.dismiss();
                Toast.makeText(context, response.message(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reuses the existing spinner while the context is unchanged. The show call is posted to the
     * main looper when this runs off the UI thread, because views may only be touched on that
     * thread.
     */
    public static void showLoading(Context context) {
        if (hud == null || hudContext != context) {
            hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
            // Back presses cannot dismiss it, so removeLoading is the only way to hide it.
            hud.setCancellable(false);
            hudContext = context;
        }
        if (BKTools.isOnMainThread()) {
            hud.show();
        } else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    hud.show();
                }
            });
        }
    }

    /**
     * Dismisses whichever spinner was last created, whatever context is passed in. It does nothing
     * if showLoading never ran.
     */
    public static void removeLoading(Context context) {
        if (hud != null) {
            if (BKTools.isOnMainThread()) {
                hud.dismiss();
            } else {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hud.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Compares the calling thread with the main looper's thread.
     */
    public static boolean isOnMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Queries the update endpoint with a GET through OkGoUpdateHttpUtil and targets the external
     * storage root for the APK. parseJson turns the reply into an UpdateAppBean, hasNewApp opens
     * the upgrade dialog, and onBefore and onAfter wrap the request in a progress dialog.
     */
    public static void checkUpdate(final Activity context) {

        String apkPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        Map<String, String> params = new HashMap<>();
        new UpdateAppManager.Builder()
                .setActivity(context)
                .setHttpManager(new OkGoUpdateHttpUtil())
                .setUpdateUrl("http://api.fir.im/apps/latest/YOUR_APP_ID?api_token=YOUR_API_TOKEN")
                .setPost(false)
                .setTargetPath(apkPath)
                .build()
                .checkNewApp(new UpdateCallback() {
                    @Override
                    protected UpdateAppBean parseJson(String json) {
                        UpdateAppBean updateAppBean = new UpdateAppBean();
                        try {
                            JSONObject jsonObject = JSONObject.parseObject(json);
                            String version = jsonObject.getString("versionShort");
                            // Becomes Yes only when Utils.compareVersions returns true for the
                            // server's versionShort and the installed version name.
                            String hasNewVersion = "No";
                            boolean result = Utils.compareVersions(version, PackManagerutils.getVersionName(context.getApplication()));
                            if (result) {
                                hasNewVersion = "Yes";
                            }
                            updateAppBean
                                    //是否更新Yes or No
                                    .setUpdate(hasNewVersion)
                                    //新版本号
                                    .setNewVersion(version)
                                    //下载地址
                                    .setApkFileUrl(jsonObject.getString("direct_install_url"))
                                    //更新日志
                                    .setUpdateLog(jsonObject.getString("changelog"))
                                    .setConstraint(true);
                        } catch (JSONException e) {
                            // On a parse failure the bean is returned with whatever fields were
                            // set before the exception.
                            e.printStackTrace();
                        }
                        return updateAppBean;
                    }

                    @Override
                    public void hasNewApp(UpdateAppBean updateApp, final UpdateAppManager updateAppManager) {
                        // Runs once the library has decided from the parsed bean that an update
                        // exists.
                        showDiyDialog(updateApp, updateAppManager, context);
                    }

                    // No message is shown when there is no newer version.
                    @Override
                    public void noNewApp(String error) {

                    }

                    @Override
                    public void onBefore() {
                        CProgressDialogUtils.showProgressDialog(context);
                    }

                    @Override
                    public void onAfter() {
                        CProgressDialogUtils.cancelProgressDialog(context);
                    }
                });
    }

    /**
     * The message joins the size and the log, each only if non-empty, e.g. size 12M and log fixes
     * give 新版本大小：12M, a blank line, then fixes. The dialog cannot be cancelled by back. The
     * positive button starts the download with a horizontal progress dialog, and the negative
     * button only closes the dialog.
     */
    private static void showDiyDialog(UpdateAppBean updateApp, final UpdateAppManager updateAppManager, final Activity context) {
        String targetSize = updateApp.getTargetSize();
        String updateLog = updateApp.getUpdateLog();

        String msg = "";

        if (!TextUtils.isEmpty(targetSize)) {
            msg = "新版本大小：" + targetSize + "\n\n";
        }

        if (!TextUtils.isEmpty(updateLog)) {
            msg += updateLog;
        }

        AlertDialog m_Dialog = new AlertDialog.Builder(context)
                .setTitle("有新的版本!")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateAppManager.download(new DownloadService.DownloadCallback() {
                            @Override
                            public void onStart() {
                                HProgressDialogUtils.showHorizontalProgressDialog(context, "下载进度", false);
                            }

                            @Override
                            public void onProgress(float progress, long total) {
                                // progress arrives as a fraction and is scaled to a whole percent,
                                // e.g. 0.437 becomes 44.
                                HProgressDialogUtils.setProgress(Math.round(progress * 100));
                            }

                            @Override
                            public void setMax(long total) {

                            }

                            @Override
                            public boolean onFinish(File file) {
                                HProgressDialogUtils.cancel();
                                return true;
                            }

                            @Override
                            public void onError(String msg) {
                                // A download error shows its message and closes the progress
                                // dialog so the screen is not left blocked.
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                HProgressDialogUtils.cancel();
                            }

                            @Override
                            public boolean onInstallAppAndAppOnForeground(File file) {
                                return false;
                            }
                        });
                        // Closing the dialog does not stop the download that was just started.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("暂不升级", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
        //对话框显示
        m_Dialog.show();
    }

    /**
     * 删除单个文件
     *
     * @param filePathName 要删除的文件的文件名
     * @return 单个文件删除成功返回true，否则返回false
     */
    public static boolean deleteSingleFile(String filePathName) {
        // A directory or a missing path returns false without deleting anything.
        File file = new File(filePathName);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                Log.e("--Method--", "Copy_Delete.deleteSingleFile: 删除单个文件" + filePathName + "成功！");
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 删除文件，可以是单个文件或文件夹
     *
     * @param filePath 要删除的文件夹的文件路径
     * @return 删除成功返回true，否则返回false
     */
    public static boolean deleteFile(String filePath) {
        // Sends files to deleteSingleFile and directories to deleteDirectory; a missing path
        // returns false.
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        } else {
            if (file.isFile()) {
                // 为文件时调用删除文件方法
                return deleteSingleFile(filePath);
            } else {
                // 为目录时调用删除目录方法
                return deleteDirectory(filePath);
            }
        }
    }

    /**
     * 删除目录（文件夹）以及目录下的文件
     *
     * @param filePath 被删除目录的文件路径
     * @return 目录删除成功返回true，否则返回false
     */
    public static boolean deleteDirectory(String filePath) {
        // 如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!filePath.endsWith(File.separator)) {
            // Adds the trailing separator so the path names the directory itself.
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        boolean flag = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        // Deletes depth first, recursing into subdirectories, and stops at the first child that
        // fails, leaving the remaining entries in place.
        for (File file : files) {
            // 删除子文件
            if (file.isFile()) {
                flag = deleteSingleFile(file.getAbsolutePath());
                if (!flag) break;
            } // 删除子目录
            else if (file.isDirectory()) {
                flag = deleteDirectory(file.getAbsolutePath());
                if (!flag) break;
            }
        }
        // Deleting the directory is only attempted after all its children are gone, since a
        // non-empty directory cannot be removed.
        if (!flag) return false;
        // 删除当前目录
        if (dirFile.delete()) {
            Log.e("--Method--", "Copy_Delete.deleteDirectory: 删除目录" + filePath + "成功！");
            return true;
        } else {
            return false;
        }
    }
}
