/*
 * Process-wide singleton that sets up the OkGo HTTP client on start and, when a phone number was
 * saved in shared preferences, opens a greenDAO database kept just for that number. setDatabase
 * can be called later to open another number's file, after which getDaoSession and getDb return
 * the new connection. getNetworkType reads the connectivity service and reports wifi, mobile or
 * none.
 */
package cn.fenrizo.taxc;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import cn.fenrizo.taxc.entity.DaoMaster;
import cn.fenrizo.taxc.entity.DaoSession;

import com.lzy.okgo.OkGo;

import okhttp3.OkHttpClient;

public class BKApplication extends Application {
    private static BKApplication instance;
    private SQLiteDatabase db;
    private DaoMaster.DevOpenHelper mHelper = null;
    private DaoMaster mDaoMaster;
    private DaoSession mDaoSession;
    public MainActivity mainActivity=null;


    public BKApplication() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static instance is set first so that getInstance works for code run later in the
        // process; before onCreate it is still null.
        instance = this;

        OkGo.getInstance().init(instance);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        OkGo.getInstance().setOkHttpClient(builder.build());

        SharedPreferences shared = getApplicationContext().getSharedPreferences(BKTools.APP_SHARED_NAME, MODE_PRIVATE);
        String mobile = shared.getString("xuncha_mobile", null);
        // With no saved number no database is opened, so getDaoSession and getDb return null until
        // setDatabase is called.
        if(mobile!=null) {
            setDatabase(mobile);
        }
    }


    public static BKApplication getInstance(){
        return instance;
    }

    public void setDatabase(String mobile) {
        // The number becomes part of the file name, so "123" opens notes123.db and each number
        // gets a separate database.
        mHelper = new DaoMaster.DevOpenHelper(this, "notes"+mobile+".db", null);
        db = mHelper.getWritableDatabase();
// 注意：该数据库连接属于 DaoMaster，所以多个 Session 指的是相同的数据库连接。
        mDaoMaster = new DaoMaster(db);
        mDaoSession = mDaoMaster.newSession();

        Log.d("XS-",db.getPath());
    }


    public DaoSession getDaoSession() {
        return mDaoSession;
    }

    public SQLiteDatabase getDb() {
        return db;
    }


    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_MOBILE = 5;

    /**
     * Gets the current network type.
     *
     * @return NETWORK_NONE/NETWORK_WIFI/NETWORK_MOBILE.
     */
    public int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == cm) {
            return NETWORK_NONE;
        }

        NetworkInfo info = cm.getActiveNetworkInfo();

        // Any available active network counts as mobile unless the wifi NetworkInfo is CONNECTED
        // or CONNECTING, so other connection types also return NETWORK_MOBILE.
        if ((null != info) && info.isAvailable()) {
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi != null) {
                NetworkInfo.State state = wifi.getState();
                if (state != null) {
                    if (state == NetworkInfo.State.CONNECTED
                            || state == NetworkInfo.State.CONNECTING) {
                        return NETWORK_WIFI;
                    }
                }
            }

            return NETWORK_MOBILE;
        }

        return NETWORK_NONE;
    }


}
