/*
 * Reads the installed app's versionName through PackageManager.
 */
package cn.fenrizo.taxc.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackManagerutils {

    /** The app's versionName, "" if it can't be read. */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 request only the basic package info, which includes versionName.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
