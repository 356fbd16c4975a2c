/*
 * Bridges a WebView page to native Android features. JavaScript calls JsBridge with an action
 * name, a callback id and a URI-encoded JSON parameter string. The answer goes back by running
 * BKBridge.ResultCallBack(id, value) as a javascript: URL in the hosting BKWebViewActivity, in
 * MainActivity or in the top BKBaseWebFragment. JsBridge stores each callback id in callbackMap
 * under the action name plus the page path, handles a few actions at once, and posts the rest as
 * Messages to BKJSHandler, which reads the id back from the map when it runs. The handler holds
 * the interface only weakly and copies each message's parsed parameters into the shared jsParse
 * field before acting, and replies that embed strings go through escapeJs.
 */
package cn.fenrizo.taxc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.Toast;

import cn.fenrizo.taxc.backFlow.BackFlow;
import cn.fenrizo.taxc.component.BKNavRightButton;
import cn.fenrizo.taxc.entity.TAXunJianDanEntity;
import cn.fenrizo.taxc.utils.ITADatabaseManageCallBack;
import cn.fenrizo.taxc.utils.PackManagerutils;
import cn.fenrizo.taxc.utils.TADatabaseManage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bigkoo.svprogresshud.SVProgressHUD;
import com.bigkoo.svprogresshud.listener.OnDismissListener;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance serves one page, identified by path, inside one host context; pages sharing a host
 * are kept apart because every callback key ends with that path.
 */
public class BKJSInterface {

    /**
     * Parameters of the message BKJSHandler is currently handling; overwritten at the start of
     * every handleMessage, so it is only meaningful inside that call.
     */
    public JSONObject jsParse;
    /**
     * The loading spinner shown by show_loading; kept so that a second show or a remove_loading
     * can dismiss it, and null while nothing is showing.
     */
    public KProgressHUD hud = null;
    /**
     * Host of the page. Replies are delivered only when it is a BKWebViewActivity or a
     * MainActivity, and several actions cast it to Activity, so it must be an Activity.
     */
    public Context context;
    /**
     * Page path given at construction; it is appended to every callbackMap key and passed to
     * MainActivity.executeJS to pick the page that receives a reply.
     */
    public String path = null;
    /**
     * Maps action name plus path to the latest callback id sent by JavaScript; a later call of the
     * same action from the same page replaces the id, and handlers read the map when they run, not
     * when the call arrived.
     */
    public Map<String, String> callbackMap;
    public SVProgressHUD mSVProgressHUD;

    /**
     * Message.what codes linking each posted action in JsBridge to its case in
     * BKJSHandler.handleMessage; the values only need to be distinct.
     */
    private static final int HANDLER_SVP_SHOW = 0;
    private static final int HANDLER_SVP_HIDE = 1;
    private static final int HANDLER_FILTER_SHOW = 2;
    private static final int HANDLER_TAKE_PICTURE = 3;
    private static final int HANDLER_SHOW_ALERT = 4;
    private static final int HANDLER_ADD_RIGHT_BUTTON = 5;
    private static final int HANDLER_GET_SHARED_DATA = 6;
    private static final int HANDLER_SET_SHARED_DATA = 7;
    private static final int HANDLER_BK_GO_TABBAR = 8;
    private static final int HANDLER_BK_GO_LOGIN = 9;
    private static final int HANDLER_FILTER_SUBMIT = 10;
    private static final int HANDLER_DATE_TIME = 11;
    private static final int HANDLER_SCAN_QR = 12;
    private static final int HANDLER_TAKE_PICTURE_NATIVE = 13;
    private static final int HANDLER_INSERT_XUNJIANDAN_S1 = 14;
    private static final int HANDLER_INSERT_XUNJIANDAN_S2 = 15;
    private static final int HANDLER_XUNCHA_SUBMIT = 16;
    private static final int HANDLER_INSERT_XUNJIANDAN_S3 = 17;
    private static final int HANDLER_XUNJIANDAN_COUNT = 18;
    private static final int HANDLER_XUNJIANDAN_LIST = 19;
    private static final int HANDLER_XUNJIANDAN_DELETE = 20;

    /**
     * Set from the system service each time getlocationGps runs with permission; stays null until
     * then.
     */
    private LocationManager locationManager = null;

    /**
     * Moves work from the JavaScript bridge thread onto the Looper of the thread that built this
     * object.
     */
    private BKJSHandler handler;

    /**
     * Must run on a thread with a Looper, because BKJSHandler uses the no-argument Handler
     * constructor and binds to the current thread's Looper; when built on the UI thread, every
     * handled action then runs there.
     */
    public BKJSInterface(Context context, String path) {
        this.handler = new BKJSHandler(this);
        this.context = context;
        this.path = path;
        this.callbackMap = new HashMap<>();
        this.mSVProgressHUD = new SVProgressHUD(context);
        this.mSVProgressHUD.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(SVProgressHUD svProgressHUD) {

            }
        });
    }

    /**
     * Escapes a value for use inside a single- or double-quoted JavaScript string literal:
     * backslash, both quote marks, CR, LF and the separators U+2028 and U+2029 become escape
     * sequences, and every other character passes unchanged. For example it's becomes it\'s. A
     * null value yields the four letters null, which inside quotes reaches JavaScript as the text
     * null, not as a null value.
     */
    static String escapeJs(String value) {
        if (value == null) {
            return "null";
        }
        // The capacity starts at the input length; escaped characters grow the builder past it.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Backslash must be escaped as well, otherwise an input ending in a backslash would
            // escape the closing quote that the caller appends.
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                // U+2028 and U+2029 end a line inside older JavaScript string literals, so they
                // are escaped in the same way as \n.
                case '\u2028':
                    sb.append("\\u2028");
                    break;
                case '\u2029':
                    sb.append("\\u2029");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Answers bk_get_location with the last known position as longitude,latitude, or with 0,0 when
     * no fix exists or permission is missing. It never waits for a new fix; it only reads cached
     * locations, so the reply is sent before this method returns.
     */
    @SuppressLint("MissingPermission")
    private void getlocationGps() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are queried; with none enabled the loop is skipped and the
            // reply is 0,0.
            List<String> providers = locationManager.getProviders(true);
            Location location = null;
            for (String provider : providers) {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l != null) {
                    // Keeps the fix with the smallest accuracy radius, i.e. the most precise one:
                    // a 20 m network fix is replaced by a 5 m GPS fix, but not by a 50 m one.
                    if (location == null || l.getAccuracy() < location.getAccuracy()) {
                        location = l;
                    }
                }
            }
            if (location != null) {
                // Longitude comes first, so the JavaScript side receives lon,lat and not lat,lon.
                String locationStr = location.getLongitude() + "," + location.getLatitude();//将经纬度组合
                String jsStr = "javascript:BKBridge.ResultCallBack('" + escapeJs(callbackMap.get("bk_get_location" + path)) + "','" + escapeJs(locationStr) + "')";
                //执行
                if (context instanceof BKWebViewActivity) {
                    ((BKWebViewActivity) context).executeJS(jsStr);
                } else if (context instanceof MainActivity) {
                    ((MainActivity) context).executeJS(jsStr, path);
                }
            } else {
                // No provider has a cached fix: the page still gets an answer, the fixed string
                // 0,0, so its callback always fires.
                String jsStr = "javascript:BKBridge.ResultCallBack('" + escapeJs(callbackMap.get("bk_get_location" + path)) + "','" + "0,0" + "')";
                //执行
                if (context instanceof BKWebViewActivity) {
                    ((BKWebViewActivity) context).executeJS(jsStr);
                } else if (context instanceof MainActivity) {
                    ((MainActivity) context).executeJS(jsStr, path);
                }
            }
        } else {
            //没有定位权限：申请权限，这次先回调 "0,0"
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 102);
            // The reply does not wait for the permission dialog, and nothing in this class repeats
            // the lookup once permission is granted, so the page has to call again to get a real
            // position.
            String jsStr = "javascript:BKBridge.ResultCallBack('" + escapeJs(callbackMap.get("bk_get_location" + path)) + "','" + "0,0" + "')";
            if (context instanceof BKWebViewActivity) {
                ((BKWebViewActivity) context).executeJS(jsStr);
            } else if (context instanceof MainActivity) {
                ((MainActivity) context).executeJS(jsStr, path);
            }
        }
    }

    /**
     * Only logs updates; getlocationGps reads last known locations and does not register this
     * listener.
     */
    public LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            Log.d("xx", "location:" + location + ",==" + location.getLongitude());
        }
    };


    /**
     * On API 23 and later, checks three storage-related permissions and, if any one is missing,
     * asks for those plus both location permissions in one dialog with request code 102. Below API
     * 23 it does nothing, since permissions there are granted at install.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isGranted = true;
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
            }
            if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
            }
            if (context.checkSelfPermission(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS) != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
            }
            Log.i("cbs", "isGranted == " + isGranted);

            // One missing permission is enough to trigger the request, and the requested list is
            // wider than the checked one, adding coarse and fine location.
            if (!isGranted) {
                ((Activity) context).requestPermissions(new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        },
                        102);
            }
        }
    }

    /**
     * Called directly from JavaScript with the text to show; it is not posted through the handler.
     */
    @JavascriptInterface
    public void showToast(String name) {
        Toast.makeText(context,
                name, Toast.LENGTH_SHORT).show();
    }

    //js 调用原生的统一入口，结果通过 BKBridge.ResultCallBack 回调给 js
    @JavascriptInterface
    public void JsBridge(String name, final String callbackid, String jparam) throws JSONException {

        // Entry point for every JavaScript call: name selects the action, callbackid is where the
        // answer goes, and jparam is URI-encoded JSON. The id is stored under name plus path
        // before anything else, so both the immediate cases and the handler cases can find it;
        // actions that send no reply still store one.
        Log.d("xs", "==name:" + name + "，params：" + jparam + "，callbaclid：" + callbackid + "，path:" + path);

        //把当前js需要回调的id保存起来
        callbackMap.put(name + path, callbackid);//回调
        // For the two supported hosts exactly one of these becomes non-null; the cases below test
        // each one separately.
        BKWebViewActivity bkWebViewActivity = null;
        MainActivity mainActivity = null;
        if (context instanceof BKWebViewActivity) {
            bkWebViewActivity = (BKWebViewActivity) context;
        } else if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }

        JSONObject jsParse = null;
        try {
            // Decodes, then parses; malformed JSON, a missing jparam or a top-level array all
            // leave jsParse null instead of throwing, and each case decides for itself whether
            // null is allowed.
            jsParse = (JSONObject) JSONObject.parse(Uri.decode(jparam));
        } catch (Exception e) {
        }

        // Most cases only build a Message that carries the parsed parameters and post it to
        // handler; the work then happens in handleMessage on the handler's thread.
        Message message = null;

        switch (name) {
            // Opens url and title as a new page. A host outside drawer mode starts a new
            // BKWebViewActivity for result RES_GO_BACK; a host in drawer mode instead adds a
            // BKBaseWebFragment to its drawer container.
            case "new_page":
                if (jsParse == null) {
                    return;
                }
                String pagePath = jsParse.getString("url");
                String title = jsParse.getString("title");
                Intent intentWeb = new Intent(context, BKWebViewActivity.class);
                intentWeb.putExtra("path", "file://" + pagePath);
                intentWeb.putExtra("title", title);
                if (bkWebViewActivity != null) {
                    if (!bkWebViewActivity.isDrawerModel) {
                        bkWebViewActivity.startActivityForResult(intentWeb, BKTools.RES_GO_BACK);
                    } else {
                        // Drawer branch: the fragment is added on top of earlier pages rather than
                        // replacing them, with enter, exit, pop-enter and pop-exit animations.
                        BKBaseWebFragment bkBaseWebFragment = new BKBaseWebFragment();
                        bkBaseWebFragment.isDrawer = true;
                        Bundle bd = new Bundle();
                        bd.putString("path", pagePath);
                        bd.putString("title", title);
                        bkBaseWebFragment.setArguments(bd);
                        FragmentTransaction ft = bkWebViewActivity.getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in, R.anim.right_out);
                        ft.add(R.id.drawer_content_bkweb, bkBaseWebFragment);
                        ft.commit();
                    }
                }
                // Same as above for MainActivity, except that the fragment goes into
                // drawer_content instead of drawer_content_bkweb.
                if (mainActivity != null) {
                    if (!mainActivity.isDrawerModel) {
                        mainActivity.startActivityForResult(intentWeb, BKTools.RES_GO_BACK);
                    } else {
                        BKBaseWebFragment bkBaseWebFragment = new BKBaseWebFragment();
                        bkBaseWebFragment.isDrawer = true;
                        Bundle bd = new Bundle();
                        bd.putString("path", pagePath);
                        bd.putString("title", title);
                        bkBaseWebFragment.setArguments(bd);
                        FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in, R.anim.right_out);
                        ft.add(R.id.drawer_content, bkBaseWebFragment).commit();
                    }
                }
                break;
            // Showing and hiding the spinner touch views, so they are posted to the handler
            // instead of being run on this thread.
            case "show_loading":
                message = new Message();
                message.what = HANDLER_SVP_SHOW;
                message.obj = jsParse;
                handler.sendMessage(message);
                break;
            case "remove_loading":
                message = new Message();
                message.what = HANDLER_SVP_HIDE;
                message.obj = jsParse;
                handler.sendMessage(message);
                break;
            // Switches the host to drawer mode before posting, so from here on replies for this
            // host are routed to its top fragment and new_page opens fragments.
            case "filter_page":
                if (jsParse == null) {
                    return;
                }
                if (bkWebViewActivity != null) {
                    bkWebViewActivity.isDrawerModel = true;
                }
                if (mainActivity != null) {
                    mainActivity.isDrawerModel = true;
                }
                message = new Message();
                message.what = HANDLER_FILTER_SHOW;
                message.obj = jsParse;
                handler.sendMessage(message);
                break;
            // Results of the filter page, handed on to the host's filterSubmit.
            case "filter_submit":
                message = new Message();
                message.what = HANDLER_FILTER_SUBMIT;
                message.obj = jsParse;
                handler.sendMessage(message);
                break;
            case "take_picture":
                message = new Message();
                message.what = HANDLER_TAKE_PICTURE;
                message.obj = jsParse;
                handler.sendMessage(message);
                break;
            case "show_alert":
                message = new Message();
                message.what = HANDLER_SHOW_ALERT;
                message.obj = jsParse;
                handler.sendMessage(message);
                break;
            // Adds or updates the right-hand navigation button; its taps report back through the
            // id stored now.
            case "navgation_add_btn_right":
                message = new Message();
                message.what = HANDLER_ADD_RIGHT_BUTTON;
                message.obj = jsParse;
                handler.sendMessage(message);
                break;
            // Storing null for a key removes it from SharedPreferences, so the token is cleared
            // without leaving the page.
            case "clear_token":
                SharedPreferences shared1 = BKApplication.getInstance().getApplicationContext().getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE);
                shared1.edit().putString("TA_Token", null).apply();
                break;
            // Clears the token like clear_token and then, unless this page is the login page
            // itself, opens login.html in a new BKWebViewActivity; a BKWebViewActivity host is
            // finished first, while a MainActivity host stays open.
            case "logout":
                SharedPreferences shared = BKApplication.getInstance().getApplicationContext().getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE);
                shared.edit().putString("TA_Token", null).apply();
                if (!path.contains("login.html")) {
                    if (bkWebViewActivity != null) {
                        bkWebViewActivity.finish();
                    }
                    Intent intent = new Intent(context, BKWebViewActivity.class);
                    intent.putExtra("path", "file:///android_asset/xuncha/viewsv2/login.html");
                    intent.putExtra("title", "登录");
                    context.startActivity(intent);
                }
                break;
            // Shared-preference reads and writes are posted to the handler; only the read sends a
            // reply.
            case "get_shared_data":
                message = new Message();
                message.what = HANDLER_GET_SHARED_DATA;
                message.obj = jsParse;
                handler.sendMessage(message);
                break;
            case "set_shared_data":
                message = new Message();
                message.what = HANDLER_SET_SHARED_DATA;
                message.obj = jsParse;
                handler.sendMessage(message);
                break;
            // Removes the stored value for key at once, on this thread; no reply is sent.
            case "clear_shared_data":
                if (jsParse == null) {
                    return;
                }
                String keyCSD = jsParse.getString("key");
                BKApplication.getInstance().getApplicationContext().getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE).edit().putString(keyCSD, null).apply();
                break;
            // Stores the token and mobile number from data, finishes the login page and switches
            // the app database to the one for this mobile. It then tells MainActivity about the
            // login and calls getTokenHandler with the token on the page in tab 0. Expects the
            // host to be the BKWebViewActivity showing the login page.
            case "login_success":
                if (jsParse == null) {
                    return;
                }
                JSONObject loginObj = jsParse.getJSONObject("data");
                String token = loginObj.getString("token");
                BKTools.setToken(token, context);
                // finish only schedules the activity to close, so the statements after it still
                // run.
                bkWebViewActivity.finish();

                String mobile = loginObj.getString("mobile");
                // The same mobile value is saved under xuncha_mobile and passed to setDatabase,
                // and both happen before loginSuccess is called.
                BKApplication.getInstance().getApplicationContext().getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE).edit().putString("xuncha_mobile", mobile).apply();
                BKApplication.getInstance().setDatabase(mobile); //设置当前数据库
                BKApplication.getInstance().mainActivity.loginSuccess();
                String jsStrLogin = "javascript:getTokenHandler('" + escapeJs(token) + "')";
                // The page in tab 0 may not exist yet; in that case the token is not pushed and
                // that page has to ask for it with get_token.
                BKBaseWebFragment webPage = BKApplication.getInstance().mainActivity.getWebFromIndex(0);
                if (webPage != null) {
                    webPage.executeJS(jsStrLogin);
                }
                break;
            // Closes the hosting BKWebViewActivity without setting a result; it relies on that
            // host type.
            case "mine_back":
                bkWebViewActivity.finish();
                break;
            // Closes the current page and can return data. Drawer hosts pop their top fragment and
            // pass it the intent; a BKWebViewActivity outside drawer mode sets RES_GO_BACK and
            // finishes one or more activities depending on backLevel.
            case "go_back":

                if (jsParse == null) {
                    return;
                }
                // A missing backLevel reads as 0 and behaves like 1: only this activity finishes.
                int backLevel = jsParse.getIntValue("backLevel");
                String data = jsParse.getString("data");
                Intent backIntent = new Intent();
                // When data is non-empty, the params extra holds the whole parameter object and
                // not just data; {backLevel:2,data:"x"} arrives as that full JSON string.
                if (data != null && data.length() > 0) {
                    backIntent.putExtra("params", jsParse.toJSONString());
                }

                // In MainActivity only drawer mode does anything; outside it, go_back has no
                // effect there.
                if (mainActivity != null) {
                    if (mainActivity.isDrawerModel) {
                        mainActivity.drawerPopFragment(backIntent);
                    }
                }

                if (bkWebViewActivity != null) {
                    if (bkWebViewActivity.isDrawerModel) {
                        bkWebViewActivity.drawerPopFragment(backIntent);
                    } else {
                        bkWebViewActivity.setResult(BKTools.RES_GO_BACK, backIntent);
                        // 1000 unwinds to MainActivity, 1 finishes this activity only, and any
                        // other positive count is passed to BackFlow.request.
                        if (backLevel > 0) {
                            if (backLevel == 1000) {
                                //finish到首页
                                BackFlow.request(bkWebViewActivity, MainActivity.class);
                            } else if (backLevel == 1) {
                                bkWebViewActivity.finish();
                            } else {
                                //按级别返回
                                BackFlow.request(bkWebViewActivity, backLevel);
                            }
                        } else {
                            bkWebViewActivity.finish();
                        }
                    }
                }

                break;
            // Changes the selected tab in MainActivity and forwards data to that tab's page; it is
            // posted because it changes the UI.
            case "bk_go_tabbar":
                message = new Message();
                message.what = HANDLER_BK_GO_TABBAR;
                message.obj = jsParse;
                handler.sendMessage(message);
                break;
            // Replies at once with the saved token, or with an empty string when none is stored,
            // so the page never receives the text null.
            case "get_token":
                String itoken = BKTools.getToken(context);
                if (itoken == null) {
                    itoken = "";
                }
                String jsStrToken = "javascript:BKBridge.ResultCallBack('" + escapeJs(callbackMap.get("get_token" + path)) + "','" + escapeJs(itoken) + "')";
                // In drawer mode the reply goes to the last fragment in the fragment manager,
                // taken to be the visible web page; this needs a non-empty list whose last entry
                // is a BKBaseWebFragment. Outside drawer mode the activity's own executeJS runs
                // it.
                if (context instanceof BKWebViewActivity) {
                    if (((BKWebViewActivity) context).isDrawerModel) {
                        int cp = 0;
                        //获取最后一个时间碎片
                        cp = ((BKWebViewActivity) context).getSupportFragmentManager().getFragments().size();
                        ((BKBaseWebFragment) ((BKWebViewActivity) context).getSupportFragmentManager().getFragments().get(cp - 1)).executeJS(jsStrToken);
                    } else {
                        ((BKWebViewActivity) context).executeJS(jsStrToken);
                    }
                } else if (context instanceof MainActivity) {
                    ((MainActivity) context).executeJS(jsStrToken, this.path);
                }
                break;
            // Runs on the bridge thread and replies before returning; see getlocationGps.
            case "bk_get_location":
                getlocationGps();
                break;
            // Logs the decoded raw parameter string, whether or not it parsed as JSON.
            case "bk_print":
                Log.d("xsb", Uri.decode(jparam));
                break;
            // Opens the login page unless it is already on top; posted to the handler.
            case "go_login":
                message = new Message();
                message.what = HANDLER_BK_GO_LOGIN;
                message.obj = jsParse;
                handler.sendMessage(message);
                break;
            case "bk_date_time":
                message = new Message();
                message.what = HANDLER_DATE_TIME;
                message.obj = jsParse;
                handler.sendMessage(message);
                break;
            // QR scanning and native picture taking start other activities, and their results
            // arrive later through the host's onActivityResult.
            case "bk_scan_qr":
                message = new Message();
                message.what = HANDLER_SCAN_QR;
                message.obj = jsParse;
                handler.sendMessage(message);
                break;
            case "bk_takePicture_native":
                message = new Message();
                message.what = HANDLER_TAKE_PICTURE_NATIVE;
                message.obj = jsParse;
                handler.sendMessage(message);
                break;
            // The s1, s2 and s3 inserts, submit, count, list and delete all use TADatabaseManage
            // from the handler's thread.
            case "bk_inert_xunjiandan_s1":
                message = new Message();
                message.what = HANDLER_INSERT_XUNJIANDAN_S1;
                message.obj = jsParse;
                handler.sendMessage(message);
                break;
            case "bk_inert_xunjiandan_s2":
                message = new Message();
                message.what = HANDLER_INSERT_XUNJIANDAN_S2;
                message.obj = jsParse;
                handler.sendMessage(message);
                break;
            case "bk_xunjian_submit":
                message = new Message();
                message.what = HANDLER_XUNCHA_SUBMIT;
                message.obj = jsParse;
                handler.sendMessage(message);
                break;
            case "bk_inert_xunjiandan_s3":
                message = new Message();
                message.what = HANDLER_INSERT_XUNJIANDAN_S3;
                message.obj = jsParse;
                handler.sendMessage(message);
                break;
            case "bk_xunjian_count":
                message = new Message();
                message.what = HANDLER_XUNJIANDAN_COUNT;
                message.obj = jsParse;
                handler.sendMessage(message);
                break;
            case "bk_xunjian_list":
                message = new Message();
                message.what = HANDLER_XUNJIANDAN_LIST;
                message.obj = jsParse;
                handler.sendMessage(message);
                break;
            case "bk_xunjian_delete":
                message = new Message();
                message.what = HANDLER_XUNJIANDAN_DELETE;
                message.obj = jsParse;
                handler.sendMessage(message);
                break;
            // Replies at once with the app's version name, read through PackManagerutils.
            case "bk_get_appversion":
                String appVersion = PackManagerutils.getVersionName(((Activity) context).getApplication());
                String jsStrApp = "javascript:BKBridge.ResultCallBack('" + escapeJs(callbackMap.get("bk_get_appversion" + path)) + "','" + escapeJs(appVersion) + "')";
                if (context instanceof BKWebViewActivity) {
                    if (((BKWebViewActivity) context).isDrawerModel) {
                        int cp = 0;
                        //获取最后一个时间碎片
                        cp = ((BKWebViewActivity) context).getSupportFragmentManager().getFragments().size();
                        ((BKBaseWebFragment) ((BKWebViewActivity) context).getSupportFragmentManager().getFragments().get(cp - 1)).executeJS(jsStrApp);
                    } else {
                        ((BKWebViewActivity) context).executeJS(jsStrApp);
                    }
                } else if (context instanceof MainActivity) {
                    ((MainActivity) context).executeJS(jsStrApp, this.path);
                }
                break;
            // Replies with a fixed sample object, total 2 plus an array of two strings, built with
            // org.json rather than fastjson.
            case "bk_test":

                org.json.JSONObject jsonData = new org.json.JSONObject();
                ArrayList<String> array = new ArrayList<>();
                array.add("cscscscs");
                array.add("bgbgbgbg");
                try {
                    jsonData.put("total", 2);
                    jsonData.put("error_msg_ary", new org.json.JSONArray(array));
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
                String jsStrApptest = "javascript:BKBridge.ResultCallBack('" + escapeJs(callbackMap.get("bk_test" + path)) + "','" + escapeJs(jsonData.toString()) + "')";
                if (context instanceof BKWebViewActivity) {
                    if (((BKWebViewActivity) context).isDrawerModel) {
                        int cp = 0;
                        //获取最后一个时间碎片
                        cp = ((BKWebViewActivity) context).getSupportFragmentManager().getFragments().size();
                        ((BKBaseWebFragment) ((BKWebViewActivity) context).getSupportFragmentManager().getFragments().get(cp - 1)).executeJS(jsStrApptest);
                    } else {
                        ((BKWebViewActivity) context).executeJS(jsStrApptest);
                    }
                } else if (context instanceof MainActivity) {
                    ((MainActivity) context).executeJS(jsStrApptest, this.path);
                }
                break;

        }

    }

    /**
     * Runs the posted actions on its Looper. It holds the interface through a WeakReference, so a
     * pending message does not keep the interface, and through it the host context, reachable.
     */
    static class BKJSHandler extends Handler {
        WeakReference<BKJSInterface> mInterface;

        BKJSHandler(BKJSInterface jsInterface) {
            mInterface = new WeakReference<BKJSInterface>(jsInterface);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every case below reads the interface, its context, its path and its callbackMap
            // through this reference.
            final BKJSInterface theInterface = mInterface.get();
            theInterface.jsParse = (JSONObject) msg.obj; //每条消息带着自己那次调用的参数
            // Filled only by the add-right-button case.
            BKNavRightButton rightBtn = null;
            switch (msg.what) {
                // Any spinner already showing is dismissed first, so repeated show_loading calls
                // leave exactly one on screen.
                case HANDLER_SVP_SHOW:
                    //显示loading动画
                    if (theInterface.hud != null) {
                        theInterface.hud.dismiss();
                        theInterface.hud = null;
                    }
                    theInterface.hud = KProgressHUD.create(theInterface.context)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
                    theInterface.hud.show();
                    break;
                // Does nothing when no spinner is showing.
                case HANDLER_SVP_HIDE:
                    //关闭loading动画
                    if (theInterface.hud != null) {
                        theInterface.hud.dismiss();
                        theInterface.hud = null;
                    }
                    break;
                // Requires url and title; the host's openFilterPage decides how the filter page is
                // displayed.
                case HANDLER_FILTER_SHOW: //打开筛选页面
                    if (theInterface.jsParse == null) {
                        return;
                    }
                    String filterPath = theInterface.jsParse.getString("url");
                    String filterTitle = theInterface.jsParse.getString("title");
                    if (theInterface.context instanceof BKWebViewActivity) {
                        ((BKWebViewActivity) theInterface.context).openFilterPage(filterPath, filterTitle);
                    } else if (theInterface.context instanceof MainActivity) {
                        ((MainActivity) theInterface.context).openFilterPage(filterPath, filterTitle);
                    }

                    break;
                case HANDLER_TAKE_PICTURE: //图片选择

                    // Opens the image picker with single selection and cropping once camera and
                    // storage permissions are all granted. The picked image returns to the host
                    // with request code 188, while the callback id waits in
                    // BKTools.upload_callback_id.
                    final Activity act = ((Activity) theInterface.context);
                    RxPermissions permissions = new RxPermissions(act);
                    // RxPermissions emits one Boolean that is true only when every listed
                    // permission is granted; a single refusal shows the toast instead.
                    permissions.request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) throws Exception {
                            Log.d("xs", "aBoolean:" + aBoolean);
                            if (aBoolean) {
                                // The id is copied only after permission is granted, so a denied
                                // request leaves any earlier upload_callback_id in place.
                                BKTools.upload_callback_id = theInterface.callbackMap.get("take_picture" + theInterface.path);
                                PictureSelector.create(act)
                                        .openGallery(PictureMimeType.ofImage())// 全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                                        .selectionMode(1)// 单选
                                        .enableCrop(true)// 是否裁剪
                                        .scaleEnabled(true)// 裁剪是否可放大缩小图片
                                        .synOrAsy(false)
                                        .forResult(188);
                            } else {
                                Toast.makeText(act, "缺少相机/写入/读取权限，请同开启相关权限后再试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    break;
                // Shows a dialog with one button and the text msg, and answers with an empty
                // string when that button is pressed.
                case HANDLER_SHOW_ALERT: //提示对话框
                    if (theInterface.jsParse == null) {
                        return;
                    }
                    // Captured now, so a later show_alert from the same page does not change which
                    // callback this dialog answers.
                    final String callbackId = theInterface.callbackMap.get("show_alert" + theInterface.path);
                    String alertMsg = theInterface.jsParse.getString("msg");
                    AlertDialog alertDialog = new AlertDialog.Builder(theInterface.context)
                            .setTitle("提示")
                            .setMessage(alertMsg)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String strjs = "javascript:BKBridge.ResultCallBack('" + escapeJs(callbackId) + "','" + "" + "')";
                                    if (theInterface.context instanceof BKWebViewActivity) {
                                        if (((BKWebViewActivity) theInterface.context).isDrawerModel) {
                                            int cp = 0;
                                            cp = ((BKWebViewActivity) theInterface.context).getSupportFragmentManager().getFragments().size();
                                            ((BKBaseWebFragment) ((BKWebViewActivity) theInterface.context).getSupportFragmentManager().getFragments().get(cp - 1)).executeJS(strjs);
                                        } else {
                                            ((BKWebViewActivity) theInterface.context).executeJS(strjs);
                                        }
                                    } else if (theInterface.context instanceof MainActivity) {
                                        ((MainActivity) theInterface.context).executeJS(strjs, theInterface.path);
                                    }
                                }
                            })
                            .create();
                    alertDialog.show();

                    // The button is read after show(), because an AlertDialog creates its buttons
                    // only when it is shown.
                    Button btns = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    btns.setTextColor(Color.BLACK);
                    break;
                // Shows the host's right button as an icon or as text, and reports taps back with
                // the button name.
                case HANDLER_ADD_RIGHT_BUTTON: //增加导航右边按钮
                    if (theInterface.jsParse == null) {
                        return;
                    }
                    final String iconName = theInterface.jsParse.getString("btn_name");
                    // type 1 means btn_name is a drawable resource name looked up through
                    // BKTools.getResId; any other value, including a missing type that reads as 0,
                    // shows btn_name as text.
                    int type = theInterface.jsParse.getIntValue("type");
                    if (theInterface.context instanceof BKWebViewActivity) {
                        if (((BKWebViewActivity) theInterface.context).isDrawerModel) {
                            int cp = 0;
                            //获取最后一个时间碎片
                            cp = ((BKWebViewActivity) theInterface.context).getSupportFragmentManager().getFragments().size();
                            // Drawer mode uses the top fragment's button, so each drawer page has
                            // its own; outside drawer mode the activity's button is used.
                            rightBtn = ((BKBaseWebFragment) ((BKWebViewActivity) theInterface.context).getSupportFragmentManager().getFragments().get(cp - 1)).navRightBtn;
                        } else {
                            rightBtn = ((BKWebViewActivity) theInterface.context).navRightBtn;
                            ((BKWebViewActivity) theInterface.context).navRightBtn.setVisibility(View.VISIBLE);
                        }
                    } else if (theInterface.context instanceof MainActivity) {
                        // MainActivity finds the fragment for this page's path; that fragment has
                        // to exist.
                        BKBaseWebFragment webFragment = ((MainActivity) theInterface.context).getWebForPath(theInterface.path);
                        rightBtn = webFragment.navRightBtn;
                    }
                    // When no button is found, nothing is shown and no click listener is set.
                    if (rightBtn == null) {
                        return;
                    }
                    rightBtn.setVisibility(View.VISIBLE);
                    if (type == 1) { //icon
                        rightBtn.setIcon(ContextCompat.getDrawable(theInterface.context, BKTools.getResId(iconName, R.drawable.class)));
                    } else {
                        rightBtn.setText(iconName);
                    }

                    // The callback id is fixed when the button is set up; every later tap reports
                    // to it, and a new navgation_add_btn_right call replaces the listener.
                    final String cid = theInterface.callbackMap.get("navgation_add_btn_right" + theInterface.path);
                    rightBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each tap sends btn_name back as the result, so the page learns which
                            // button was pressed.
                            String strjs = "javascript:BKBridge.ResultCallBack('" + escapeJs(cid) + "','" + escapeJs(iconName) + "')";
                            if (theInterface.context instanceof BKWebViewActivity) {
                                if (((BKWebViewActivity) theInterface.context).isDrawerModel) {
                                    int cp = 0;
                                    //获取最后一个时间碎片
                                    cp = ((BKWebViewActivity) theInterface.context).getSupportFragmentManager().getFragments().size();
                                    ((BKBaseWebFragment) ((BKWebViewActivity) theInterface.context).getSupportFragmentManager().getFragments().get(cp - 1)).executeJS(strjs);
                                } else {
                                    ((BKWebViewActivity) theInterface.context).executeJS(strjs);
                                }
                            } else if (theInterface.context instanceof MainActivity) {
                                BKBaseWebFragment webFragment = ((MainActivity) theInterface.context).getWebForPath(theInterface.path);
                                webFragment.executeJS(strjs);
                            }
                        }
                    });
                    break;
                // Reads key from the app's shared preferences and replies with its value; a
                // missing key gives an empty string.
                case HANDLER_GET_SHARED_DATA: //获取shared 数据
                    if (theInterface.jsParse == null) {
                        return;
                    }
                    final String getSharedCallbackId = theInterface.callbackMap.get("get_shared_data" + theInterface.path);
                    String keyGet = theInterface.jsParse.getString("key");
                    SharedPreferences shaGet = BKApplication.getInstance().getApplicationContext().getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE);
                    String valueGet = shaGet.getString(keyGet, "");
                    String strGet = "javascript:BKBridge.ResultCallBack('" + escapeJs(getSharedCallbackId) + "','" + escapeJs(valueGet) + "')";
                    if (theInterface.context instanceof BKWebViewActivity) {
                        if (((BKWebViewActivity) theInterface.context).isDrawerModel) {
                            int cp = 0;
                            //获取最后一个时间碎片
                            cp = ((BKWebViewActivity) theInterface.context).getSupportFragmentManager().getFragments().size();
                            ((BKBaseWebFragment) ((BKWebViewActivity) theInterface.context).getSupportFragmentManager().getFragments().get(cp - 1)).executeJS(strGet);
                        } else {
                            ((BKWebViewActivity) theInterface.context).executeJS(strGet);
                        }
                    } else if (theInterface.context instanceof MainActivity) {
                        ((MainActivity) theInterface.context).executeJS(strGet, theInterface.path);
                    }
                    break;
                // Writes value under key without replying; a null or missing value removes the
                // key.
                case HANDLER_SET_SHARED_DATA: //设置shared 数据
                    if (theInterface.jsParse == null) {
                        return;
                    }
                    String key = theInterface.jsParse.getString("key");
                    String value = theInterface.jsParse.getString("value");
                    SharedPreferences sha = BKApplication.getInstance().getApplicationContext().getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE);
                    sha.edit().putString(key, value).apply();
                    Log.d("xs", "====sha.getString:" + sha.getString(key, "") + "," + key);
                    break;
                // Always switches to tab 3 first, even when the parameters failed to parse; only
                // then is data forwarded.
                case HANDLER_BK_GO_TABBAR:
                    BKApplication.getInstance().mainActivity.setCurrentTab(3);
                    if (theInterface.jsParse == null) {
                        return;
                    }
                    final String ev = theInterface.jsParse.getString("data");
                    // Calls tabbarDidSelected(data) on tab 3's page now and again 300 ms later.
                    // The second lookup is made inside the Runnable, so a page that exists only by
                    // then still receives the call, and a page that already existed receives it
                    // twice.
                    final String strContact = "javascript:tabbarDidSelected('" + escapeJs(ev) + "')";
                    BKBaseWebFragment webUserlogin = BKApplication.getInstance().mainActivity.getWebFromIndex(3);
                    if (webUserlogin != null) {
                        webUserlogin.executeJS(strContact);
                    }
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BKBaseWebFragment webUserlogin = BKApplication.getInstance().mainActivity.getWebFromIndex(3);
                            if (webUserlogin != null) {
                                webUserlogin.executeJS(strContact);
                            }
                        }
                    }, 300);
                    break;
                // Opens login.html when there is no current activity, or when the current one is a
                // BKWebViewActivity not showing the login page; a current activity of any other
                // type opens nothing.
                case HANDLER_BK_GO_LOGIN://去登录页
                    Activity act1 = TActivityManager.getInstance().currentActivity();
                    if (act1 == null) {
                        Intent intent1 = new Intent(theInterface.context, BKWebViewActivity.class);
                        intent1.putExtra("path", "file:///android_asset/xuncha/viewsv2/login.html");
                        intent1.putExtra("title", "登录");
                        theInterface.context.startActivity(intent1);
                    } else {
                        if (act1 instanceof BKWebViewActivity) {
                            if (!((BKWebViewActivity) act1).path.contains("xuncha/viewsv2/login.html")) {
                                Intent intent1 = new Intent(theInterface.context, BKWebViewActivity.class);
                                intent1.putExtra("path", "file:///android_asset/xuncha/viewsv2/login.html");
                                intent1.putExtra("title", "登录");
                                theInterface.context.startActivity(intent1);
                            }
                        }
                    }

                    break;
                // Passes the whole filter result object to the host's filterSubmit.
                case HANDLER_FILTER_SUBMIT: //筛选页面回调
                    if (theInterface.jsParse == null) {
                        return;
                    }
                    if (theInterface.context instanceof BKWebViewActivity) {
                        ((BKWebViewActivity) theInterface.context).filterSubmit(theInterface.jsParse);
                    } else if (theInterface.context instanceof MainActivity) {
                        ((MainActivity) theInterface.context).filterSubmit(theInterface.jsParse);
                    }
                    break;
                // Shows a spinner date picker and replies with the picked date as year-month-day.
                case HANDLER_DATE_TIME: //弹出时间框
                    final String dateCallbackId = theInterface.callbackMap.get("bk_date_time" + theInterface.path);
                    String normal_date = null, min_date = null, max_date = null;
                    int date_type = 0;
                    // All four parameters are optional; input that failed to parse gives a picker
                    // with no preset dates and with a day spinner.
                    if (theInterface.jsParse != null) {
                        normal_date = theInterface.jsParse.getString("normal_date");
                        min_date = theInterface.jsParse.getString("min_date");
                        max_date = theInterface.jsParse.getString("max_date");
                        date_type = theInterface.jsParse.getIntValue("date_type");
                    }
                    boolean dated = date_type != 3; //date_type 为 3 时不显示日

                    SpinnerDatePickerDialogBuilder builder = new SpinnerDatePickerDialogBuilder()
                            .context(theInterface.context)
                            .callback(new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    // monthOfYear counts from zero, so 1 is added, and no part is
                                    // zero-padded: month index 0 and day 7 end in -1-7. The date
                                    // is built from numbers only and needs no escaping.
                                    String date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                                    String strdate = "javascript:BKBridge.ResultCallBack('" + escapeJs(dateCallbackId) + "','" + date + "')";

                                    if (theInterface.context instanceof BKWebViewActivity) {
                                        if (((BKWebViewActivity) theInterface.context).isDrawerModel) {
                                            int cp = 0;
                                            //获取最后一个时间碎片
                                            cp = ((BKWebViewActivity) theInterface.context).getSupportFragmentManager().getFragments().size();
                                            ((BKBaseWebFragment) ((BKWebViewActivity) theInterface.context).getSupportFragmentManager().getFragments().get(cp - 1)).executeJS(strdate);
                                        } else {
                                            ((BKWebViewActivity) theInterface.context).executeJS(strdate);
                                        }
                                    } else if (theInterface.context instanceof MainActivity) {
                                        ((MainActivity) theInterface.context).executeJS(strdate, theInterface.path);
                                    }
                                }
                            })
                            .spinnerTheme(R.style.NumberPickerStyle)
                            .showTitle(true)
                            .showDaySpinner(dated);
                    // Preset dates must be year-month-day with numeric parts; the month is reduced
                    // by one for the picker, so a month part of 3 becomes index 2.
                    if (normal_date != null && normal_date.length() > 0) {
                        String[] arr = normal_date.split("-");
                        builder.defaultDate(Integer.parseInt(arr[0]), Integer.parseInt(arr[1]) - 1, Integer.parseInt(arr[2]));
                    }
                    if (min_date != null && min_date.length() > 0) {
                        String[] arrMin = min_date.split("-");
                        builder.minDate(Integer.parseInt(arrMin[0]), Integer.parseInt(arrMin[1]) - 1, Integer.parseInt(arrMin[2]));
                    }
                    if (max_date != null && max_date.length() > 0) {
                        String[] arrMax = max_date.split("-");
                        builder.maxDate(Integer.parseInt(arrMax[0]), Integer.parseInt(arrMax[1]) - 1, Integer.parseInt(arrMax[2]));
                    }
                    // Built only after all optional limits have been applied to the builder.
                    DatePickerDialog dialog = builder.build();
                    dialog.show();
                    break;
                case HANDLER_SCAN_QR:
                    // The callback id is parked in BKTools.scan_qr_callback_id because the answer
                    // arrives later, with the scan activity's result under RES_SCAN_QR_BACK.
                    BKTools.scan_qr_callback_id = theInterface.callbackMap.get("bk_scan_qr" + theInterface.path);
                    if (theInterface.context instanceof BKWebViewActivity) {
                        ((BKWebViewActivity) theInterface.context).startActivityForResult(new Intent(theInterface.context, ScanCustomActivity.class), BKTools.RES_SCAN_QR_BACK);
                    } else if (theInterface.context instanceof MainActivity) {
                        ((MainActivity) theInterface.context).startActivityForResult(new Intent(theInterface.context, ScanCustomActivity.class), BKTools.RES_SCAN_QR_BACK);
                    }
                    break;
                // Like take_picture, but with its own callback key, the request code
                // RES_TAKE_PICTURE_NATIVE and a custom camera output path.
                case HANDLER_TAKE_PICTURE_NATIVE:
                    final Activity act_native = ((Activity) theInterface.context);
                    RxPermissions permissions_native = new RxPermissions(act_native);
                    permissions_native.request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) throws Exception {
                            Log.d("xs", "aBoolean:" + aBoolean);
                            if (aBoolean) {
                                BKTools.upload_callback_id = theInterface.callbackMap.get("bk_takePicture_native" + theInterface.path);
                                PictureSelector.create(act_native)
                                        .openGallery(PictureMimeType.ofImage())
                                        .selectionMode(1)
                                        .enableCrop(true)// 是否裁剪
                                        .scaleEnabled(true)// 裁剪是否可放大缩小图片
                                        .setOutputCameraPath("/tonganxuncha/images")// 自定义拍照保存路径
                                        .forResult(BKTools.RES_TAKE_PICTURE_NATIVE);
                            } else {
                                Toast.makeText(act_native, "缺少相机/写入/读取权限，请同开启相关权限后再试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    break;
                // Stores data as a new record and replies with the id returned by
                // insertXunjiandanS1; the s2 and s3 steps take such an id as sid.
                case HANDLER_INSERT_XUNJIANDAN_S1: //巡检单 步骤一
                    if (theInterface.jsParse == null) {
                        return;
                    }
                    long sid1 = TADatabaseManage.insertXunjiandanS1(theInterface.jsParse.getString("data"));
                    String callback_s_1 = "javascript:BKBridge.ResultCallBack('" + escapeJs(theInterface.callbackMap.get("bk_inert_xunjiandan_s1" + theInterface.path)) + "','" + sid1 + "')";
                    // Database replies use MainActivity's one-argument executeJS, unlike other
                    // replies that pass the path, and are never routed to a drawer fragment.
                    if (theInterface.context instanceof BKWebViewActivity) {
                        ((BKWebViewActivity) theInterface.context).executeJS(callback_s_1);
                    } else if (theInterface.context instanceof MainActivity) {
                        ((MainActivity) theInterface.context).executeJS(callback_s_1);
                    }
                    break;
                case HANDLER_INSERT_XUNJIANDAN_S2: //巡检单 步骤二
                    if (theInterface.jsParse == null) {
                        return;
                    }
                    // sid has to be the record id, and a missing sid reads as 0. The reply is the
                    // long returned by insertXunjiandanS2.
                    int item_id_s2 = theInterface.jsParse.getIntValue("sid");
                    String post_data = theInterface.jsParse.getString("data");
                    long isSuccess_2 = TADatabaseManage.insertXunjiandanS2(post_data, item_id_s2);
                    String callback_s_2 = "javascript:BKBridge.ResultCallBack('" + escapeJs(theInterface.callbackMap.get("bk_inert_xunjiandan_s2" + theInterface.path)) + "','" + isSuccess_2 + "')";
                    if (theInterface.context instanceof BKWebViewActivity) {
                        ((BKWebViewActivity) theInterface.context).executeJS(callback_s_2);
                    } else if (theInterface.context instanceof MainActivity) {
                        ((MainActivity) theInterface.context).executeJS(callback_s_2);
                    }
                    break;
                // Uploads stored data only when network_conf allows the current network type: 1
                // allows mobile, 2 allows Wi-Fi, 3 allows both, and any other value allows
                // neither.
                case HANDLER_XUNCHA_SUBMIT:
                    if (theInterface.jsParse == null) {
                        return;
                    }
                    final String callback_xc = theInterface.callbackMap.get("bk_xunjian_submit" + theInterface.path);
                    int network_conf = theInterface.jsParse.getIntValue("network_conf");
                    // Error replies are JSON holding errMsg and status "-1" as a string, escaped
                    // into the callback.
                    org.json.JSONObject upload_callback_data = new org.json.JSONObject();

                    // For example, network_conf 2 on a mobile connection gets the mismatch error,
                    // while on Wi-Fi it starts uploadAlldata.
                    int networkType = BKApplication.getInstance().getNetworkType();
                    switch (networkType) {
                        case BKApplication.NETWORK_NONE:
                            try {
                                upload_callback_data.put("errMsg", "没有网络");
                                upload_callback_data.put("status", "-1");
                            } catch (org.json.JSONException e) {
                                e.printStackTrace();
                            }
                            String data_callback1 = "javascript:BKBridge.ResultCallBack('" + escapeJs(callback_xc) + "','" + escapeJs(upload_callback_data.toString()) + "')";
                            if (theInterface.context instanceof BKWebViewActivity) {
                                ((BKWebViewActivity) theInterface.context).executeJS(data_callback1);
                            } else if (theInterface.context instanceof MainActivity) {
                                ((MainActivity) theInterface.context).executeJS(data_callback1);
                            }
                            break;
                        case BKApplication.NETWORK_WIFI:
                            if (network_conf == 2 || network_conf == 3) {
                                // The upload runs in TADatabaseManage and reports later, so the
                                // callback id and the host activity are handed over through its
                                // static fields before uploadAlldata is called.
                                TADatabaseManage.callback_id = callback_xc;
                                if (theInterface.context instanceof BKWebViewActivity) {
                                    TADatabaseManage.webActivity = (BKWebViewActivity) theInterface.context;
                                } else if (theInterface.context instanceof MainActivity) {
                                    TADatabaseManage.mainActivity = (MainActivity) theInterface.context;
                                }
                                TADatabaseManage.uploadAlldata();
                            } else {
                                try {
                                    upload_callback_data.put("errMsg", "网络不匹配");
                                    upload_callback_data.put("status", "-1");
                                } catch (org.json.JSONException e) {
                                    e.printStackTrace();
                                }
                                String data_callback3 = "javascript:BKBridge.ResultCallBack('" + escapeJs(callback_xc) + "','" + escapeJs(upload_callback_data.toString()) + "')";
                                if (theInterface.context instanceof BKWebViewActivity) {
                                    ((BKWebViewActivity) theInterface.context).executeJS(data_callback3);
                                } else if (theInterface.context instanceof MainActivity) {
                                    ((MainActivity) theInterface.context).executeJS(data_callback3);
                                }
                            }
                            break;
                        case BKApplication.NETWORK_MOBILE:
                            if (network_conf == 1 || network_conf == 3) {
                                TADatabaseManage.callback_id = callback_xc;
                                if (theInterface.context instanceof BKWebViewActivity) {
                                    TADatabaseManage.webActivity = (BKWebViewActivity) theInterface.context;
                                } else if (theInterface.context instanceof MainActivity) {
                                    TADatabaseManage.mainActivity = (MainActivity) theInterface.context;
                                }
                                TADatabaseManage.uploadAlldata();
                            } else {
                                try {
                                    upload_callback_data.put("errMsg", "网络不匹配，当前网络是");
                                    upload_callback_data.put("status", "-1");
                                } catch (org.json.JSONException e) {
                                    e.printStackTrace();
                                }
                                String data_callback4 = "javascript:BKBridge.ResultCallBack('" + escapeJs(callback_xc) + "','" + escapeJs(upload_callback_data.toString()) + "')";
                                if (theInterface.context instanceof BKWebViewActivity) {
                                    ((BKWebViewActivity) theInterface.context).executeJS(data_callback4);
                                } else if (theInterface.context instanceof MainActivity) {
                                    ((MainActivity) theInterface.context).executeJS(data_callback4);
                                }
                            }
                            break;
                        // Any other network type is rejected, with its numeric value in errMsg.
                        default:
                            try {
                                upload_callback_data.put("errMsg", "网络不匹配,当前网络是：" + networkType);
                                upload_callback_data.put("status", "-1");
                            } catch (org.json.JSONException e) {
                                e.printStackTrace();
                            }
                            String data_callback5 = "javascript:BKBridge.ResultCallBack('" + escapeJs(callback_xc) + "','" + escapeJs(upload_callback_data.toString()) + "')";
                            if (theInterface.context instanceof BKWebViewActivity) {
                                ((BKWebViewActivity) theInterface.context).executeJS(data_callback5);
                            } else if (theInterface.context instanceof MainActivity) {
                                ((MainActivity) theInterface.context).executeJS(data_callback5);
                            }
                            break;
                    }

                    break;
                // Same as step two, but through insertXunjiandanS3.
                case HANDLER_INSERT_XUNJIANDAN_S3:
                    if (theInterface.jsParse == null) {
                        return;
                    }
                    int item_id_s3 = theInterface.jsParse.getIntValue("sid");
                    String post_data_s3 = theInterface.jsParse.getString("data");
                    long isSuccess_s3 = TADatabaseManage.insertXunjiandanS3(post_data_s3, item_id_s3);
                    String callback_s_3 = "javascript:BKBridge.ResultCallBack('" + escapeJs(theInterface.callbackMap.get("bk_inert_xunjiandan_s3" + theInterface.path)) + "','" + isSuccess_s3 + "')";
                    if (theInterface.context instanceof BKWebViewActivity) {
                        ((BKWebViewActivity) theInterface.context).executeJS(callback_s_3);
                    } else if (theInterface.context instanceof MainActivity) {
                        ((MainActivity) theInterface.context).executeJS(callback_s_3);
                    }
                    break;
                // Replies with the number returned by getAllFullDataCount.
                case HANDLER_XUNJIANDAN_COUNT:
                    int count = TADatabaseManage.getAllFullDataCount();
                    String data_callback6 = "javascript:BKBridge.ResultCallBack('" + escapeJs(theInterface.callbackMap.get("bk_xunjian_count" + theInterface.path)) + "','" + count + "')";
                    if (theInterface.context instanceof BKWebViewActivity) {
                        ((BKWebViewActivity) theInterface.context).executeJS(data_callback6);
                    } else if (theInterface.context instanceof MainActivity) {
                        ((MainActivity) theInterface.context).executeJS(data_callback6);
                    }
                    break;
                case HANDLER_XUNJIANDAN_LIST:
                    // Builds {list:[...]} with one object per record; each step is parsed from its
                    // stored JSON text.
                    List<TAXunJianDanEntity> lists = TADatabaseManage.getAllFullData();
                    JSONArray list = new JSONArray();
                    for (int index = 0; index < lists.size(); index++) {
                        TAXunJianDanEntity model = lists.get(index);
                        JSONObject objItem = new JSONObject();

                        // If a record's step text is not valid JSON, filling stops at that field,
                        // but the partial object is still added, so the list length always equals
                        // the number of records.
                        try {
                            objItem.put("is_full", model.is_full);
                            objItem.put("step_1", JSON.parseObject(model.step_1));
                            objItem.put("step_2", JSON.parseObject(model.step_2));
                            objItem.put("step_3", JSON.parseObject(model.step_3));
                            objItem.put("id", model.getId());
                            objItem.put("upload_error", model.upload_error);
                            objItem.put("upload_error_msg", model.upload_error_msg);
                        } catch (Exception e) {
                        }
                        Log.d("xs", "---数据：" + objItem.toString());
                        list.add(objItem);
                    }
                    JSONObject objAll = new JSONObject();
                    objAll.put("list", list);

                    String strAll = null;
                    // If serialising fails, strAll stays null and escapeJs turns it into the text
                    // null.
                    try {
                        strAll = JSONObject.toJSONString(objAll);
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                    }
                    String data_callback7 = "javascript:BKBridge.ResultCallBack('" + escapeJs(theInterface.callbackMap.get("bk_xunjian_list" + theInterface.path)) + "','" + escapeJs(strAll) + "')";
                    if (theInterface.context instanceof BKWebViewActivity) {
                        ((BKWebViewActivity) theInterface.context).executeJS(data_callback7);
                    } else if (theInterface.context instanceof MainActivity) {
                        ((MainActivity) theInterface.context).executeJS(data_callback7);
                    }
                    break;
                case HANDLER_XUNJIANDAN_DELETE:
                    if (theInterface.jsParse == null) {
                        return;
                    }
                    // The record id comes from cid, and a missing value reads as 0; the reply is
                    // sent only through operationSuccess and echoes that id.
                    final int sid_xjd_delete = theInterface.jsParse.getIntValue("cid");
                    TADatabaseManage.deleteItemWithId(sid_xjd_delete, new ITADatabaseManageCallBack() {
                        @Override
                        public void operationSuccess() {
                            // The callback id is looked up when the deletion succeeds, not when
                            // the deletion was requested.
                            String data_callback = "javascript:BKBridge.ResultCallBack('" + escapeJs(theInterface.callbackMap.get("bk_xunjian_delete" + theInterface.path)) + "','" + sid_xjd_delete + "')";
                            if (theInterface.context instanceof BKWebViewActivity) {
                                ((BKWebViewActivity) theInterface.context).executeJS(data_callback);
                            } else if (theInterface.context instanceof MainActivity) {
                                ((MainActivity) theInterface.context).executeJS(data_callback);
                            }
                        }
                    });
                    break;
            }
        }
    }
}
