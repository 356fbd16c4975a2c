/* Stand-in for PictureSelector 2 (not served by any registry here): the picture cache folder and its cleanup. */
package com.luck.picture.lib.tools;

import android.content.Context;

import com.luck.picture.lib.PictureSelector;

import java.io.File;

public final class PictureFileUtils {

    private PictureFileUtils() {
    }

    /** {@code <cache dir>/picture_cache}, where picked images without an output path are copied. */
    public static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), "picture_cache");
    }

    /** Deletes the files in the picture cache folder only. A null context falls back to the picker's. */
    public static void deleteCacheDirFile(Context context) {
        if (context == null) {
            context = PictureSelector.getAppContext();
        }
        if (context == null) {
            return;
        }
        File[] files = getCacheDir(context).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isFile()) {
                f.delete();
            }
        }
    }
}
