/*
 * Shows one web page in a WebView under a toolbar, with a side drawer that holds BKBaseWebFragment
 * filter pages. onCreate reads path and title from the Intent, exposes BKJSInterface as
 * NativeBridge and injects the asset bridge.js while the page loads. Native results such as a
 * picked image, a QR scan, data returned from a child screen or drawer fragment, and a filter
 * submission reach the page as javascript: URLs run through executeJS. isDrawerModel decides
 * whether back acts on the drawer or on the activity. onResume refreshes the page when the shared
 * need_update_page flag is set for this page.
 */
package cn.fenrizo.taxc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenrizo.taxc.backFlow.BaseBackFlowActivity;
import cn.fenrizo.taxc.component.BKNavRightButton;
import cn.fenrizo.taxc.utils.TADatabaseManage;

import com.alibaba.fastjson.JSONObject;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

public class BKWebViewActivity extends BaseBackFlowActivity implements BKBaseWebFragment.OnFragmentInteractionListener{

    WebView mWebView;
    String title;
    /**
     * Full text of bridge.js, injected at several load stages; it stays null if reading the asset
     * fails.
     */
    String bridgeJS;
    String path;
    TextView titleTV;
    public BKNavRightButton navRightBtn;

    private DrawerLayout mDrawerLayout;
    private FrameLayout mDrawerContent;
    /**
     * While true, onBackPressed acts on the drawer instead of the activity; closing the drawer and
     * filterSubmit reset it.
     */
    public Boolean isDrawerModel = false;
    /**
     * Created on the first openFilterPage call and reused by later ones.
     */
    public BKBaseWebFragment filterFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bkweb_view);

        //设置导航
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Registers this screen with TActivityManager; onDestroy hands it back.
        TActivityManager.getInstance().addActivity(this);

        mDrawerLayout = findViewById(R.id.drawer_layout_bkweb);
        mDrawerContent = findViewById(R.id.drawer_content_bkweb);

        navRightBtn = findViewById(R.id.navRightItem);
        titleTV = findViewById(R.id.navTitle);

        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View view, float v) {

            }

            @Override
            public void onDrawerOpened(@NonNull View view) {

            }

            @Override
            public void onDrawerClosed(@NonNull View view) {
                // Once the drawer is closed, back returns to acting on the activity.
                isDrawerModel = false;
            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });


        //获取路径
        Intent intent = this.getIntent();
        this.path = intent.getStringExtra("path");
        this.title = intent.getStringExtra("title");
        titleTV.setText(this.title);

        // A null title or any ordinary title shows the up arrow, the title 登录 hides the action
        // bar, and the title 我 hides the toolbar entirely.
        if (this.title != null) {
            if (!this.title.equals("登录")) {
                if (getSupportActionBar() != null){
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            } else {
                getSupportActionBar().hide();
            }

            if (this.title.equals("我")){
                toolbar.setVisibility(View.GONE);
            }
        } else {
            if (getSupportActionBar() != null){
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        // The bar's own title is blanked because the centred navTitle view shows the title.
        getSupportActionBar().setTitle("");

        Log.d("xs", "========BKWebViewActivity:" + this.path);

        mWebView = findViewById(R.id.webview);
        //滚动条
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setInitialScale(100);
        //设置横向滚动条不可用
        mWebView.setHorizontalScrollBarEnabled(false);
        //添加 js 和 java 交互
        mWebView.addJavascriptInterface(new BKJSInterface(this, this.path), "NativeBridge");

        //设置焦点
        mWebView.requestFocus();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);


        //bridge js
        try (InputStream is = getAssets().open("bridge.js")) {//getting .js file
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            while (true) {
                int read = is.read(buffer);
                // read returns -1 at end of stream, so any non-positive count ends the loop.
                if (read <= 0)
                    break;
                stream.write(buffer, 0, read);
            }
            bridgeJS = stream.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        WebSettings ws = mWebView.getSettings();
        //启用 JavaScript
        ws.setJavaScriptEnabled(true);
        // 允许 JS 自动打开窗口
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);
        ws.setLoadsImagesAutomatically(true);
        //设置编码格式为 utf-8
        ws.setDefaultTextEncodingName("utf-8");
        ws.setDomStorageEnabled(true);
        ws.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        ws.setAllowFileAccess(true);
        ws.setAppCacheEnabled(true);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);


        // alert
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BKWebViewActivity.this);
                builder.setTitle("提示");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                builder.setCancelable(false);
                builder.create().show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // bridge.js is also run when loading reaches 100 percent, besides at page start
                // and page finish, so it can run more than once for a single page.
                if (newProgress == 100) {
                    // 加载完毕
                    mWebView.loadUrl("javascript:" + bridgeJS);
                }
            }
        });


        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mWebView.loadUrl("javascript:" + bridgeJS);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // 加载完毕
                super.onPageFinished(view, url);
                mWebView.loadUrl("javascript:" + bridgeJS);

            }
        });


        // Without a path the WebView stays empty.
        if (this.path != null) {
            mWebView.loadUrl(this.path);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();


        // A page sets need_update_page to 1 and stores a path fragment. When this page's path
        // contains that fragment, both flags are cleared before bk_update_page is called, so the
        // refresh runs once, e.g. stored list.html matches a path ending in list.html?id=3.
        SharedPreferences preferences = BKApplication.getInstance().getApplicationContext().getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE);
        String npUpdate = preferences.getString("need_update_page", "0");
        String npPath = preferences.getString("need_update_page_path", "");

        //更新页面
        Log.d("xs", "=========path:" + this.path);
        Log.d("xs", "=========ndpPath:" + npPath);
        Log.d("xs", "=========need_update_page:" + npUpdate);
        if (this.path != null && this.path.contains(npPath) && npUpdate != null && npUpdate.equals("1")) {
            preferences.edit().putString("need_update_page", "0").apply();
            preferences.edit().putString("need_update_page_path", "").apply();
            this.executeJS("javascript:bk_update_page()");
        }

        //页面刷新 删除废弃发布的本地数据
        if (this.path != null && this.path.contains("housing_resource/add_list_step1.html")){
            TADatabaseManage.deleteLocalAllInvalid();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        // The toolbar's up arrow closes this screen.
        if (id == android.R.id.home){
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Counts drawer fragments and casts every fragment to BKBaseWebFragment. In drawer mode, with
     * no drawer fragment the drawer is closed, and otherwise only the top fragment is removed,
     * e.g. two stacked filter pages need two presses to clear. Outside drawer mode the 登录 page
     * ignores back.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        List<Fragment> fragments = fragmentManager.getFragments();

        int dNum = 0;
        for (int i = 0; i < fragments.size(); i++) {
            BKBaseWebFragment fragment = (BKBaseWebFragment) fragments.get(i);
            if (fragment.isDrawer) {
                dNum ++;
            }
        }

        if (this.isDrawerModel) {

            if (dNum < 1) {
                mDrawerLayout.closeDrawer(mDrawerContent);
            } else {
                fragmentTransaction
                        .remove(fragments.get(fragments.size() - 1))
                        .commit();
            }

        } else {
            if ("登录".equals(this.title)) return;
            super.onBackPressed();
        }
    }

    /**
     * Path and title only take effect on the first call; later calls put the same fragment back
     * into the drawer and open it.
     */
    public void openFilterPage(String path, String title) {
        if (filterFragment == null) {
            BKBaseWebFragment fragment = new BKBaseWebFragment();
            Bundle bundle = new Bundle();
            bundle.putString("path", path);
            bundle.putString("title", title);
            fragment.setArguments(bundle);
            filterFragment = fragment;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.drawer_content_bkweb, filterFragment).commit();
        mDrawerLayout.openDrawer(mDrawerContent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("xs", "===resultCode:" + resultCode);

        if (resultCode == RESULT_OK){
            // The first picked image's local path is wrapped as {"image_path":...}. Backslashes
            // and single quotes are escaped so the JSON fits inside the quoted argument, e.g. an
            // apostrophe becomes backslash-apostrophe.
            if (requestCode == BKTools.RES_TAKE_PICTURE_NATIVE) {
                List<LocalMedia> images = PictureSelector.obtainMultipleResult(data);
                LocalMedia media = images.get(0);
                String fileName = media.getPath();
                JSONObject json = new JSONObject();
                json.put("image_path", fileName);
                String javaScript = "javascript:BKBridge.ResultCallBack('" + BKTools.upload_callback_id + "','" + json.toJSONString().replace("\\", "\\\\").replace("'", "\\'") + "')";
                executeJS(javaScript);
            } else if (requestCode == BKTools.RES_SCAN_QR_BACK) {
                String result = data.getStringExtra("SCAN_RESULT");//获取二维码扫描结果
                if (result != null) {
                    // 转义后再拼入 JS 字符串，避免扫描内容被当作脚本执行；loadUrl 会先解码 %xx，所以 % 写成 %25
                    result = result.replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
                }
                // A null scan result is concatenated as the text null.
                String javaScript = "javascript:BKBridge.ResultCallBack('" + BKTools.scan_qr_callback_id + "','" + result + "')";
                executeJS(javaScript);
            } else if (requestCode == 188) {
                List<LocalMedia> images = PictureSelector.obtainMultipleResult(data);
                LocalMedia media = images.get(0);
                String fileName = media.getPath();
                Log.d("xs1", "=========VgetPath:" + fileName);
                BKTools.uploadImage(this, fileName);
            }
        } else {
            // A child that returns RES_GO_BACK sends URL-encoded params. They are decoded and
            // inserted unquoted, so the page receives them as a JavaScript expression such as an
            // object literal.
            if (resultCode == BKTools.RES_GO_BACK) {
                if (data != null) {
                    final String decode = Uri.decode(data.getStringExtra("params"));
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl("javascript:dataFromBack(" + decode + ")");
                        }
                    });
                }
            }
        }
    }

    /**
     * Posting to the WebView runs loadUrl on the UI thread, so this can be called from any thread.
     * js must be a complete javascript: URL.
     */
    public void executeJS(String js) {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(js);
            }
        });
    }


    @Override
    public void onFragmentInteraction(Uri uri) {

    }


    /**
     * The decoded params go, as a single-quoted string, to the page of the fragment just below the
     * top, and then the top fragment is removed. getLastTwoWeb is called again when the posted
     * runnable runs.
     */
    public void drawerPopFragment(Intent data) {
        if (data != null) {
            final String decode = Uri.decode(data.getStringExtra("params"));
            getLastTwoWeb().mWebView.post(new Runnable() {
                @Override
                public void run() {
                    getLastTwoWeb().mWebView.loadUrl("javascript:dataFromBack('" + decode + "')");
                }
            });
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        List<Fragment> fragments = fragmentManager.getFragments();

        fragmentTransaction
                .remove(fragments.get(fragments.size() - 1))
                .commit();
    }

    /**
     * Returns the fragment just below the top of the fragment list, or null when fewer than two
     * are attached.
     */
    public BKBaseWebFragment getLastTwoWeb() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments.size() >= 2) {
            return (BKBaseWebFragment) fragments.get(fragments.size() - 2);
        }
        return null;
    }

    /**
     * Closes the drawer, leaves drawer mode and passes the filter JSON as a single-quoted string
     * to the page's dataFromFilter.
     */
    public void filterSubmit(JSONObject json){
        mDrawerLayout.closeDrawers();
        this.isDrawerModel = false;
        String javaScript = "javascript:dataFromFilter('" + json.toJSONString() + "')";
        executeJS(javaScript);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addActivity in onCreate.
        TActivityManager.getInstance().finishActivity(this);
    }
}
