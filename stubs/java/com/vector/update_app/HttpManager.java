/* Stand-in for the app-update library (not served by any registry here): network access the UpdateAppManager goes through. */
package com.vector.update_app;

import java.io.File;

public interface HttpManager {

    void asyncGet(String url, Callback callBack);

    void asyncPost(String url, Callback callBack);

    /** Downloads url into path/fileName. */
    void download(String url, String path, String fileName, FileCallback callback);

    interface Callback {
        void onResponse(String result);

        void onError(String error);
    }

    interface FileCallback {
        /** progress is 0..1. */
        void onProgress(float progress, long total);

        void onBefore();

        void onResponse(File file);

        void onError(String error);
    }
}
