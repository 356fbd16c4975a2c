/* Stand-in for OkGo 3 (not served by any registry here): POST request, multipart or url-encoded form body. */
package com.lzy.okgo.request;

import com.lzy.okgo.callback.AbsCallback;

import java.io.File;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PostRequest<T> extends BaseRequest<T, PostRequest<T>> {

    private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");

    public PostRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request buildRequest(AbsCallback<T> callback) {
        RequestBody body;
        if (multipart || !files.isEmpty()) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (String[] p : params) {
                builder.addFormDataPart(p[0], p[1]);
            }
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                if (!file.isFile()) {
                    throw new IllegalArgumentException("no such file: " + file);
                }
                // Each file part is sent as application/octet-stream, whereas OkGo guesses the
                // part's media type from the file name.
                builder.addFormDataPart(fileKeys.get(i), file.getName(), RequestBody.create(OCTET_STREAM, file));
            }
            body = builder.build();
        } else {
            FormBody.Builder builder = new FormBody.Builder();
            for (String[] p : params) {
                builder.add(p[0], p[1]);
            }
            body = builder.build();
        }
        return new okhttp3.Request.Builder()
                .url(urlBuilder().build())
                .tag(tag)
                .post(new ProgressRequestBody(body, callback))
                .build();
    }
}
