/*
 * Hosts a web page in a WebView under a native title bar. onCreate reads path and title from the
 * arguments, and onCreateView inflates the view once and reuses it. initView sets up the WebView,
 * reads assets/bridge.js and injects it as a javascript: URL when a page starts, when it finishes
 * and when progress reaches 100. Native code runs script in the page through executeJS, and
 * onResume calls bk_update_page when shared preferences flag this path for a refresh. The left
 * button scans a QR code, posts its id to the server and opens one of two asset pages depending on
 * the reply.
 */
package cn.fenrizo.taxc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenrizo.taxc.backFlow.BaseBackFlowFragment;
import cn.fenrizo.taxc.component.BKNavRightButton;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jakewharton.rxbinding3.view.RxView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BKBaseWebFragment extends BaseBackFlowFragment implements View.OnClickListener{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Set this before the view is created, since initView reads it once to show or hide both nav
     * buttons.
     */
    public Boolean showMenuBtn=false;

    private TextView titleTV=null;

    private String mParam1;
    private String mParam2;
    public String path;
    public String title;
    public boolean isDrawer=false;
    /**
     * Text of assets/bridge.js; it stays null if reading fails, and the injection then evaluates
     * "javascript:null".
     */
    protected String bridgeJS;
    public boolean loadComplete=false;
    /**
     * 0 before any progress report, 1 while progress is below 100, 2 once it reaches 100; loadURL
     * skips loading while this is 1.
     */
    public int loadStatus=0;
    /**
     * Scripts waiting for the page; onPageFinished runs them in order and then empties the list.
     */
    private List<String> jsQueue = new ArrayList<String>();

    private OnFragmentInteractionListener mListener;

    public BKNavRightButton navLeftBtn;
    public BKNavRightButton navRightBtn;

    protected WebView mWebView;
    private DrawerLayout mDrawerLayout;
    private FrameLayout mDrawerContent;
    private View view = null;

    public BKBaseWebFragment() {
        // Required empty public constructor
    }

    public static BKBaseWebFragment newInstance(String param1, String param2) {
        BKBaseWebFragment fragment = new BKBaseWebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String tPath = getArguments().getString("path");
            // Null or empty arguments are ignored, so a path or title set directly on the public
            // fields before onCreate is kept.
            if(tPath!=null && tPath.length()>0) {
                path = tPath;
            }
            String tTitle = getArguments().getString("title");
            if(tTitle!=null && tTitle.length()>0) {
                title = tTitle;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences shared = BKApplication.getInstance().getApplicationContext().getSharedPreferences( BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE);
        String needUpdatePage = shared.getString("need_update_page", "0");
        String needUpdatePagePath = shared.getString("need_update_page_path","");
        Log.d("xs","=========path:"+path);
        Log.d("xs","=========ndpPath:"+needUpdatePagePath);
        Log.d("xs","=========need_update_page:"+needUpdatePage);
        // With the default empty path any non-null path matches, so only a "1" flag decides; a
        // flag path of "user/index.html" matches ".../viewsv2/user/index.html". Both keys are
        // reset before the script runs, so the refresh happens once.
        if(path!=null && path.contains(needUpdatePagePath) && needUpdatePage!=null && needUpdatePage.equals("1")) {
            shared.edit().putString("need_update_page", "0").apply();
            shared.edit().putString("need_update_page_path", "").apply();
            executeJS("javascript:bk_update_page()");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null) { //等于null说明从未初始化过
            view = inflater.inflate(R.layout.fragment_bkbase_web, container, false);
            initView(view);
        }
        // A reused view may still be attached to its previous container; detaching it avoids the
        // "child already has a parent" exception when the returned view is added again.
        ViewGroup parent = view.getParent() != null ? (ViewGroup) view.getParent() : null;
        if(parent!=null) {
            parent.removeView(view);
        }
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching throws.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void initView(View v) {
        titleTV=v.findViewById(R.id.navTitle);
        titleTV.setText(title);
        navRightBtn=v.findViewById(R.id.navRightItem);
        navRightBtn.setVisibility(View.GONE);
        navLeftBtn=v.findViewById(R.id.navLeftItem);
        if(showMenuBtn){
            navLeftBtn.setVisibility(View.VISIBLE);
            navRightBtn.setVisibility(View.VISIBLE);

            navLeftBtn.setIcon(R.mipmap.nav_qr);
            navLeftBtn.setOnClickListener(this);
            navRightBtn.setIcon(R.mipmap.usericon);
            navRightBtn.setOnClickListener(this);
        }else{
            navLeftBtn.setVisibility(View.GONE);
            navRightBtn.setVisibility(View.GONE);
        }

        mWebView=v.findViewById(R.id.webview);
        mWebView.setVerticalScrollBarEnabled(true); //Set true to enable vertical scrollbars,
        mWebView.setInitialScale(100); //Set the initial scale for this WebView. 100 means default size
        mWebView.setHorizontalScrollBarEnabled(false); // Set false to disable horizontal scrollbars.
         // The bridge object receives the path value current at this point; later changes to path
         // do not reach it.
         mWebView.addJavascriptInterface(new BKJSInterface(getActivity(), path), "NativeBridge");
        mWebView.requestFocus();

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Reads bridge.js in 1024-byte chunks until read returns 0 or -1, then decodes the bytes
        // with the platform default charset.
        try (InputStream open = getActivity().getAssets().open("bridge.js"))
        {
            byte[] buffer = new byte[1024]; // 初始化buff
            int length = 0;
            ByteArrayOutputStream bo = new ByteArrayOutputStream(); // 读取 bridge.js 的内容
            while ((length = open.read(buffer)) > 0)
            {
                bo.write(buffer, 0, length);
            }
            bridgeJS = bo.toString(); // 把字节数组转换成字符串
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportZoom(false); //Sets whether the WebView should support zooming using its on-screen zoom controls and gestures.
        settings.setBuiltInZoomControls(false);
        settings.setLoadsImagesAutomatically(true); //Load image
        settings.setDefaultTextEncodingName("utf-8"); // Sets the default text encoding name to use when decoding html pages.
        settings.setDomStorageEnabled(true);
        settings.setAppCachePath(getActivity().getApplicationContext().getCacheDir().getAbsolutePath());
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        mWebView.setWebChromeClient(new WebChromeClient() {
            // Shows the page's alert as a native dialog that cannot be cancelled; the script stays
            // blocked until OK calls result.confirm.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b.setTitle("提示");
                b.setMessage(message);
                b.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        result.confirm();
                    }
                });
                b.setCancelable(false);
                b.create().show();

                return true;
            }

            //LOAD
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Reaching 100 injects the bridge and sets loadStatus to 2; anything below 100
                // marks loading as in progress.
                if(newProgress==100) {
                    mWebView.loadUrl("javascript:"+bridgeJS);
                    loadStatus =2;
                }
                if(newProgress<100){
                    loadStatus=1;
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("xs", "=="+"console:" + consoleMessage.message() + ",messageLevel:" + consoleMessage.messageLevel() + ",sourceID:" + consoleMessage.sourceId());
                return super.onConsoleMessage(consoleMessage);
            }

        });

        mWebView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bridge is injected here, on finish and at 100 progress, so it can be
                // evaluated several times for one page.
                super.onPageStarted(view, url, favicon);
                mWebView.loadUrl("javascript:"+bridgeJS);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mWebView.loadUrl("javascript:"+bridgeJS);
                // loadComplete is set before the queue is drained, and each queued script goes
                // through executeJS in insertion order.
                loadComplete=true;
                // 需要运行的js语句队列， 2从原生到js
                if(jsQueue.size() > 0)
                {
                    for (int i = 0; i < jsQueue.size(); i++) {
                        String js = jsQueue.get(i);
                        executeJS(js);
                    }
                    jsQueue.clear();
                    Log.d("xs", "=======jsQueue:"+jsQueue.size());
                }
            }
        });

        // Loading starts only after both clients are installed, so the first page's callbacks
        // reach them.
        loadURL();

        mDrawerLayout = getActivity().findViewById(R.id.drawer_layout);
        mDrawerContent = getActivity().findViewById(R.id.drawer_content);

        // Each tap on the left item first makes sure the CAMERA permission is granted, asking for
        // it when needed; only a granted result opens the scanner for RES_SCAN_QR_BACK.
        RxPermissions rxPermissions = new RxPermissions(this.getActivity());
        RxView.clicks(v.findViewById(R.id.navLeftItem))
                .compose(rxPermissions.ensure(Manifest.permission.CAMERA))
                .subscribe((Boolean b) -> {
                    Log.d("xs", "==granted:" + b);
                    if (b) {
                        Intent intent = new Intent(getContext(), ScanCustomActivity.class);
                        startActivityForResult(intent, BKTools.RES_SCAN_QR_BACK);
                    } else {
                        // Oups permission denied
                        Toast.makeText(this.getActivity(), "请到权限管理允许相机权限", Toast.LENGTH_SHORT).show();
                    }
                });

    }

    public void loadURL(){
        // Loads only while no page has finished and no executeJS call has run, and not while a
        // load is in progress; otherwise the call does nothing.
        if(loadComplete==false && loadStatus!=1) {
            Log.d("xs", "====loadURL:" + path+", loadStatus:"+loadStatus);
            if(mWebView!=null && path!=null) {
                mWebView.stopLoading();
                if (path.contains("file://")) {
                    mWebView.loadUrl(path);
                } else if (path.contains("https://") || path.contains("http://")) {
                    mWebView.loadUrl(path);
                } else {
                    mWebView.loadUrl("file://" + path);
                }
            }
        }
    }

    /**
     * Unlike loadURL, this reload ignores loadComplete and loadStatus.
     */
    public void reloadURL(){
        if(mWebView!=null) {
            mWebView.reload();
        }
    }

    /**
     * Posts the script to the WebView's message queue so it runs on the UI thread whichever thread
     * calls this; it also sets loadComplete, which makes later loadURL calls do nothing. mWebView
     * must already exist, so call this only after the view is created.
     */
    public void executeJS(String js){
        loadComplete=true;
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(js);
            }
        });
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.navLeftItem:
                RxPermissions rxPermissions = new RxPermissions(this.getActivity());
                rxPermissions
                        .request(Manifest.permission.CAMERA)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) throws Exception {
                                Log.d("xs", "aBoolean:" + aBoolean);
                                if (aBoolean) {
                                    Intent intent = new Intent(getContext(), ScanCustomActivity.class);
                                    startActivityForResult(intent, BKTools.RES_SCAN_QR_BACK);
                                } else {
                                    // Oups permission denied
                                    Toast.makeText(getActivity(), "缺少相机权限，请同开启相关权限后再试", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                break;

            case R.id.navRightItem:
                Intent i = new Intent(getContext(), BKWebViewActivity.class);
                i.putExtra("path", "file:///android_asset/xuncha/viewsv2/user/index.html");
                i.putExtra("title", "我");
                startActivity(i);
                break;
            default:
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==Activity.RESULT_OK && requestCode==BKTools.RES_SCAN_QR_BACK){
            String scanResult = data.getStringExtra("SCAN_RESULT");
            if(scanResult.contains("http")) {
                Uri uri = Uri.parse(scanResult);
                String id = uri.getQueryParameter("id");
                requestSearchHouse(id);
            }
        }
    }

    /**
     * Sends a multipart POST with the stored token and the scanned id; the loading indicator shown
     * first is removed in both the success and the error callback.
     */
    private void requestSearchHouse(String systemid) {
        BKTools.showLoading(getActivity());
        PostRequest<String> postRequest = OkGo.<String>post(BKTools.ROOT_URL + BKTools.URL_PUBLIC_SEC_HOUSES).tag(BKApplication.getInstance().mainActivity).isMultipart(true).params("token", BKTools.getToken(BKApplication.getInstance().mainActivity)).params("systemid", systemid);
        postRequest.execute(new StringCallback() {
                       @Override
                       public void onSuccess(Response<String> response) {
                           BKTools.removeLoading(getActivity());
                           JSONObject oJSON = JSONObject.parseObject(response.body());
                           Log.d("xs1", "okokokokokok=====:" + oJSON.toJSONString());
                           // On "success" a non-empty data array opens the house list and an empty
                           // one opens the selection page, while a missing array opens nothing;
                           // any other status shows the error field in a toast.
                           if(oJSON.getString("status").equals("success")){
                               JSONArray jArr = oJSON.getJSONArray("data");
                               if(jArr!=null){
                                   if(jArr.size() > 0){
                                       // 进入户型列表页
                                       goToHouseList(systemid);
                                   }else{
                                       // 进入选择页面
                                       goToSelectPage(systemid);
                                   }
                               }
                           }else{
                               Toast.makeText(BKApplication.getInstance().mainActivity, oJSON.getString("error"), Toast.LENGTH_SHORT).show();
                           }
                       }

                       @Override
                       public void onError(Response<String> response) {
                           // A network or parse failure removes the loading indicator and shows
                           // the response message on the main activity.
                           super.onError(response);
                           Log.d("xs1", "error=====:" + response.message());
                           BKTools.removeLoading(getActivity());
                           Toast.makeText(BKApplication.getInstance().mainActivity, response.message(), Toast.LENGTH_SHORT).show();
                       }


                   }

        );
    }

    private void goToHouseList(String systemid) {
        Intent i = new Intent(getActivity(), BKWebViewActivity.class);
        // The id is appended to the asset URL as it is, without URL encoding; goToSelectPage
        // builds its URL the same way and uses the same title.
        i.putExtra("path", "file:///android_asset/xuncha/viewsv2/housing_resource/rooms.html?systemid="+systemid);
        i.putExtra("title", "房源列表");
        startActivity(i);
    }

    private void goToSelectPage(String systemid) {
        Intent i = new Intent(getActivity(), BKWebViewActivity.class);
        i.putExtra("path", "file:///android_asset/xuncha/viewsv2/qr_code/index.html?systemid="+systemid);
        i.putExtra("title", "房源列表");
        startActivity(i);
    }
}
