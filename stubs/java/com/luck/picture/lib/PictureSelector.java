/* Stand-in for PictureSelector 2 (not served by any registry here): picks images with the system picker and turns the result into local files. */
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.PictureFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Static state: the application context (set by create()) and the output folder chosen by the
 * last forResult() (null = picture cache). obtainMultipleResult() copies content:// images on the
 * calling thread.
 */
public final class PictureSelector {

    static Context appContext;
    /** Folder under external storage set by the last forResult(), or null for the picture cache. */
    static String outputPath;

    private PictureSelector() {
    }

    public static PictureSelectionModel create(Activity activity) {
        appContext = activity.getApplicationContext();
        return new PictureSelectionModel(activity);
    }

    /** Application context seen by the last create(), or null. */
    public static Context getAppContext() {
        return appContext;
    }

    /** The picked images as local files; an image that cannot be copied is left out. */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        if (data == null) {
            return result;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null && (clip.getItemCount() > 1 || data.getData() == null)) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        for (Uri uri : uris) {
            String path = toLocalPath(uri);
            if (path != null) {
                result.add(new LocalMedia(path));
            }
        }
        return result;
    }

    private static String toLocalPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (appContext == null) {
            return null;
        }
        File dir = outputPath != null
                ? new File(Environment.getExternalStorageDirectory(), outputPath)
                : PictureFileUtils.getCacheDir(appContext);
        ContentResolver resolver = appContext.getContentResolver();
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
        try {
            dir.mkdirs();
            File out = File.createTempFile("IMG_", "." + (ext == null ? "jpg" : ext), dir);
            try (InputStream in = resolver.openInputStream(uri);
                 OutputStream os = new FileOutputStream(out)) {
                if (in == null) {
                    out.delete();
                    return null;
                }
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    os.write(buf, 0, n);
                }
            }
            return out.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Log.w("PictureSelector", "copy failed: " + uri, e);
            return null;
        }
    }
}
