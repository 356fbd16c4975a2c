/* Stand-in for OkGo 3 (not served by any registry here): request builder shared by GET and POST, run through okhttp3. */
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;

public abstract class BaseRequest<T, R extends BaseRequest<T, R>> {

    protected final String url;
    protected Object tag;
    protected boolean multipart;
    /** Text params as key/value pairs; every value is sent, also for repeated keys. */
    protected final List<String[]> params = new ArrayList<>();
    protected final List<String> fileKeys = new ArrayList<>();
    protected final List<File> files = new ArrayList<>();
    protected final List<String[]> urlParams = new ArrayList<>();

    protected BaseRequest(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    private R self() {
        return (R) this;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return self();
    }

    public R isMultipart(boolean multipart) {
        this.multipart = multipart;
        return self();
    }

    /** isReplace is ignored. */
    public R params(String key, String value, boolean... isReplace) {
        // In OkGo isReplace defaults to true, so a repeated key replaces its earlier value; here
        // each call adds another pair.
        params.add(new String[]{key, value});
        return self();
    }

    public R params(String key, File file) {
        fileKeys.add(key);
        files.add(file);
        return self();
    }

    /** Appends key=v1&key=v2... to the URL query. */
    public R addUrlParams(String key, List<String> values) {
        for (String value : values) {
            urlParams.add(new String[]{key, value});
        }
        return self();
    }

    /** Builds the okhttp request; the callback is there for upload progress. */
    protected abstract okhttp3.Request buildRequest(AbsCallback<T> callback);

    protected HttpUrl.Builder urlBuilder() {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (String[] p : urlParams) {
            builder.addQueryParameter(p[0], p[1]);
        }
        return builder;
    }

    /** Runs the request off the main thread; the callback hears back on the main thread. */
    public void execute(final AbsCallback<T> callback) {
        okhttp3.Request request;
        try {
            request = buildRequest(callback);
        } catch (RuntimeException e) {
            deliverError(callback, e);
            return;
        }
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(callback, e);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    if (!response.isSuccessful()) {
                        deliver(callback, false, new Response<T>(null, response.code() + " " + response.message()));
                        return;
                    }
                    T body = callback.convertResponse(response);
                    deliver(callback, true, new Response<>(body, response.message()));
                } catch (Exception e) {
                    deliverError(callback, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private void deliverError(AbsCallback<T> callback, Exception e) {
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        deliver(callback, false, new Response<T>(null, message));
    }

    private void deliver(final AbsCallback<T> callback, final boolean success, final Response<T> response) {
        OkGo.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(response);
                }
            }
        });
    }
}
