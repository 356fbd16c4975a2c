/*
 * Hosts four web tab pages under a bottom tab bar, plus a side drawer that holds a filter page and
 * any pages stacked on it. onCreate builds one fragment per tab from PAGE_ROOT and TAB_PATHS and
 * adds all of them at once. setCurrentTab then shows one and hides the rest, and currentTab
 * records which one is shown. Scripts without an explicit path run in that shown tab, and so does
 * the data from the filter, from closed drawer pages and from other screens' results. The
 * isDrawerModel flag decides whether back acts on the drawer or on the screen.
 */
package cn.fenrizo.taxc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenrizo.taxc.backFlow.BaseBackFlowActivity;

import com.alibaba.fastjson.JSONObject;
import com.luck.picture.lib.PictureSelector;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: four tab pages (BKBaseWebFragment) over a bottom tab bar, and a side drawer for
 * filter pages and the pages stacked on them.
 */
public class MainActivity extends BaseBackFlowActivity implements BKBaseWebFragment.OnFragmentInteractionListener {

    /**
     * Asset folder of the bundled pages; every tab path and the login page are appended to it.
     */
    private static final String PAGE_ROOT = "file:///android_asset/xuncha/viewsv2/";
    /**
     * TAB_PATHS and TAB_TITLES are read with the same index, so entry i of each belongs to tab i
     * and both arrays must have the same length.
     */
    private static final String[] TAB_PATHS = {"index.html", "housing_resource/index.html", "inspection/index.html", "contact/index.html"};
    private static final String[] TAB_TITLES = {"首页", "房源", "巡检", "通讯录"};

    /**
     * While true, back presses pop drawer pages or close the drawer; the drawer listener and
     * filterSubmit set it back to false.
     */
    public Boolean isDrawerModel = false;
    /**
     * Kept between openFilterPage calls so that reopening the same path shows the existing page
     * instead of loading a new one.
     */
    public BKBaseWebFragment filterFragment = null;

    /**
     * Tab order: tabs[i] is shown by a click on child i of tabBar.
     */
    private final BKBaseWebFragment[] tabs = new BKBaseWebFragment[TAB_PATHS.length];
    /**
     * Index into tabs of the shown page; executeJS(js), filterSubmit, drawerPopFragment and
     * onActivityResult all act on tabs[currentTab].
     */
    private int currentTab = 0;
    private LinearLayout tabBar;
    private DrawerLayout mDrawerLayout;
    private FrameLayout mDrawerContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registers this screen on the application object so that other code can reach it.
        BKApplication.getInstance().mainActivity = this;

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerContent = findViewById(R.id.drawer_content);
        // Clears the drawer flag however the drawer was closed, whether by swipe, back or code.
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                isDrawerModel = false;
            }
        });

        tabBar = findViewById(R.id.tab_bar);
        // One transaction adds all four pages; setCurrentTab afterwards decides which one is
        // visible.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            tabs[i] = new BKBaseWebFragment();
            Bundle bundle = new Bundle();
            bundle.putString("path", PAGE_ROOT + TAB_PATHS[i]);
            bundle.putString("title", TAB_TITLES[i]);
            tabs[i].setArguments(bundle);
            // Only the first tab's page gets the menu button.
            tabs[i].showMenuBtn = i == 0;
            transaction.add(R.id.tab_content, tabs[i]);

            TextView tab = new TextView(this);
            tab.setText(TAB_TITLES[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(ContextCompat.getColorStateList(this, R.color.tab_text));
            final int index = i;
            tab.setOnClickListener(v -> setCurrentTab(index));
            // Width 0 with weight 1 makes the four labels share the bar's width equally.
            tabBar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // commitNow attaches the fragments before setCurrentTab's transaction shows or hides them.
        transaction.commitNow();
        setCurrentTab(0);

        // Without a saved token, the login page opens over this screen; the tabs have already
        // started loading, and loginSuccess reloads them later.
        if (TextUtils.isEmpty(BKTools.getToken(this))) {
            Intent intent = new Intent(this, BKWebViewActivity.class);
            intent.putExtra("path", PAGE_ROOT + "login.html");
            intent.putExtra("title", "登录");
            startActivity(intent);
        }

        BKTools.checkUpdate(this);
    }

    /**
     * Shows tabs[index] and hides every other tab in one transaction, and sets the selected state
     * that the tab_text color list reacts to; index is expected to be in 0..3.
     */
    public void setCurrentTab(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            if (i == index) {
                transaction.show(tabs[i]);
            } else {
                transaction.hide(tabs[i]);
            }
            tabBar.getChildAt(i).setSelected(i == index);
        }
        // a page of another screen may switch the tab while this one is stopped
        transaction.commitAllowingStateLoss();
        currentTab = index;
    }

    /**
     * Returns null outside 0..3; for example, -1 or 4 give null.
     */
    public BKBaseWebFragment getWebFromIndex(int index) {
        return index >= 0 && index < tabs.length ? tabs[index] : null;
    }

    /** The page with that path: a tab, or a page in the drawer (the newest one). */
    public BKBaseWebFragment getWebForPath(String path) {
        // Searching from the end finds the most recently added fragment first, so a drawer page
        // wins over a tab with the same path.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            // TextUtils.equals lets a null path match a page whose path is also null.
            if (fragment instanceof BKBaseWebFragment && TextUtils.equals(((BKBaseWebFragment) fragment).path, path)) {
                return (BKBaseWebFragment) fragment;
            }
        }
        return null;
    }

    /** Runs the script in the shown tab's page. */
    public void executeJS(String js) {
        tabs[currentTab].executeJS(js);
    }

    /**
     * Does nothing when no page has that path.
     */
    public void executeJS(String js, String path) {
        BKBaseWebFragment page = getWebForPath(path);
        if (page != null) {
            page.executeJS(js);
        }
    }

    /** The tab pages loaded before there was a token: load them again. */
    public void loginSuccess() {
        // The WebViews are touched on the main thread, so this may be called from any thread.
        runOnUiThread(() -> {
            for (BKBaseWebFragment tab : tabs) {
                tab.reloadURL();
            }
        });
    }

    public void openFilterPage(String path, String title) {
        // A new page is built only when none exists yet or the path differs; the arguments are
        // always set here, so getArguments is not null.
        if (filterFragment == null || !TextUtils.equals(path, filterFragment.getArguments().getString("path"))) {
            filterFragment = new BKBaseWebFragment();
            Bundle bundle = new Bundle();
            bundle.putString("path", path);
            bundle.putString("title", title);
            filterFragment.setArguments(bundle);
        }
        // replace removes every fragment in drawer_content, including stacked pages, before the
        // filter page goes in.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.drawer_content, filterFragment).commit();
        mDrawerLayout.openDrawer(mDrawerContent);
    }

    public void filterSubmit(JSONObject json) {
        // The flag is cleared at once rather than waiting for onDrawerClosed when the closing
        // animation ends.
        mDrawerLayout.closeDrawers();
        this.isDrawerModel = false;
        executeJS("javascript:dataFromFilter('" + json.toJSONString() + "')");
    }

    /** Closes the drawer's top page, handing the data to the page below it. */
    public void drawerPopFragment(Intent data) {
        List<BKBaseWebFragment> pages = drawerPages();
        if (data != null) {
            // params arrives URL-encoded and is decoded before it is put into the script.
            String decode = Uri.decode(data.getStringExtra("params"));
            // With pages [filter, detail], filter receives the data and detail is removed; with
            // one page or none, the shown tab receives it.
            BKBaseWebFragment below = pages.size() >= 2 ? pages.get(pages.size() - 2) : tabs[currentTab];
            below.executeJS("javascript:dataFromBack('" + decode + "')");
        }
        // On an empty drawer nothing is removed, although the data may still have been delivered.
        if (!pages.isEmpty()) {
            getSupportFragmentManager().beginTransaction().remove(pages.get(pages.size() - 1)).commit();
        }
    }

    /**
     * Drawer pages in fragment manager order, so the last one is on top; every fragment placed in
     * drawer_content must be a BKBaseWebFragment or the cast throws.
     */
    private List<BKBaseWebFragment> drawerPages() {
        List<BKBaseWebFragment> pages = new ArrayList<>();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.drawer_content) {
                pages.add((BKBaseWebFragment) fragment);
            }
        }
        return pages;
    }

    @Override
    public void onBackPressed() {
        if (!this.isDrawerModel) {
            super.onBackPressed();
            return;
        }
        List<BKBaseWebFragment> pages = drawerPages();
        // Only a top page flagged isDrawer is popped; otherwise, including on an empty drawer, the
        // drawer closes and its listener clears the flag.
        if (!pages.isEmpty() && pages.get(pages.size() - 1).isDrawer) {
            getSupportFragmentManager().beginTransaction().remove(pages.get(pages.size() - 1)).commit();
        } else {
            mDrawerLayout.closeDrawer(mDrawerContent);
        }
    }

    /** The answers to what the shown tab's page started from this screen. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The photo path is wrapped in JSON, then backslashes and single quotes are escaped
            // for the single-quoted JavaScript string. Backslashes go first; in the other order,
            // the backslash added before each quote would be doubled.
            if (requestCode == BKTools.RES_TAKE_PICTURE_NATIVE) {
                JSONObject json = new JSONObject();
                json.put("image_path", PictureSelector.obtainMultipleResult(data).get(0).getPath());
                executeJS("javascript:BKBridge.ResultCallBack('" + BKTools.upload_callback_id + "','" + json.toJSONString().replace("\\", "\\\\").replace("'", "\\'") + "')");
            } else if (requestCode == BKTools.RES_SCAN_QR_BACK) {
                // After escapeJs, each % becomes %25, the percent-escape of % itself.
                String result = BKJSInterface.escapeJs(data.getStringExtra("SCAN_RESULT")).replace("%", "%25");
                executeJS("javascript:BKBridge.ResultCallBack('" + BKTools.scan_qr_callback_id + "','" + result + "')");
            } else if (requestCode == 188) {
                // This picture result is uploaded directly instead of being handed to a page.
                BKTools.uploadImage(this, PictureSelector.obtainMultipleResult(data).get(0).getPath());
            }
        } else if (resultCode == BKTools.RES_GO_BACK && data != null) {
            // The decoded params are inserted without quotes, so they must themselves be a
            // JavaScript expression, such as a JSON object.
            executeJS("javascript:dataFromBack(" + Uri.decode(data.getStringExtra("params")) + ")");
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
