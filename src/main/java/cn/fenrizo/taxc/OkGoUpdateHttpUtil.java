/*
 * Adapts the update library's HttpManager to OkGo. asyncGet and asyncPost send only the URL and
 * share one StringCallback adapter that passes the body or the error message through. download
 * writes the file to path/fileName and reports progress as a fraction of the total size.
 */
package cn.fenrizo.taxc;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.vector.update_app.HttpManager;

import java.io.File;

/**
 * HttpManager of the update check, over OkGo. Callbacks arrive on the main thread.
 */
public class OkGoUpdateHttpUtil implements HttpManager {

    @Override
    public void asyncGet(String url, Callback callBack) {
        OkGo.<String>get(url).execute(stringCallback(callBack));
    }

    @Override
    public void asyncPost(String url, Callback callBack) {
        OkGo.<String>post(url).execute(stringCallback(callBack));
    }

    @Override
    public void download(String url, String path, String fileName, final FileCallback callback) {
        // onBefore is called synchronously, before the request is queued.
        callback.onBefore();
        OkGo.<File>get(url).execute(new com.lzy.okgo.callback.FileCallback(path, fileName) {
            @Override
            public void onSuccess(Response<File> response) {
                callback.onResponse(response.body());
            }

            @Override
            public void onError(Response<File> response) {
                // OkGo's default error handling runs first, then the update library gets the
                // response message.
                super.onError(response);
                callback.onError(response.message());
            }

            @Override
            public void downloadProgress(Progress progress) {
                super.downloadProgress(progress);
                // Example: 512 of 2048 bytes gives 0.25; a total size of 0 or less, meaning
                // unknown, reports 0 to avoid dividing by zero.
                float fraction = progress.totalSize > 0 ? (float) progress.currentSize / progress.totalSize : 0;
                callback.onProgress(fraction, progress.totalSize);
            }
        });
    }

    /**
     * Shared by GET and POST: a body on success, a message on failure.
     */
    private static StringCallback stringCallback(final Callback callBack) {
        return new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                callBack.onResponse(response.body());
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                callBack.onError(response.message());
            }
        };
    }
}
