/* Stand-in for OkGo 3 (not served by any registry here): request callback; all methods but convertResponse run on the main thread. */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;

public abstract class AbsCallback<T> {

    public abstract void onSuccess(Response<T> response);

    public void onError(Response<T> response) {
    }

    public void uploadProgress(Progress progress) {
    }

    public void downloadProgress(Progress progress) {
    }

    /** Turns the okhttp response (2xx) into the body; called off the main thread. */
    public abstract T convertResponse(okhttp3.Response response) throws Exception;
}
