/* Stand-in for the app-update library (not served by any registry here): checks the update URL and downloads the apk (no install). */
package com.vector.update_app;

import android.app.Activity;

import com.vector.update_app.service.DownloadService;

import java.io.File;

public class UpdateAppManager {

    private final HttpManager httpManager;
    private final String updateUrl;
    private final boolean post;
    private final String targetPath;
    private UpdateAppBean bean;

    private UpdateAppManager(Builder builder) {
        httpManager = builder.httpManager;
        updateUrl = builder.updateUrl;
        post = builder.post;
        targetPath = builder.targetPath;
    }

    /** Fetches the update URL, then asks the callback to parse it and reports new app / no new app. */
    public void checkNewApp(final UpdateCallback callback) {
        callback.onBefore();
        HttpManager.Callback result = new HttpManager.Callback() {
            @Override
            public void onResponse(String text) {
                callback.onAfter();
                bean = callback.parseJson(text);
                if (bean != null && bean.isUpdate()) {
                    callback.hasNewApp(bean, UpdateAppManager.this);
                } else {
                    callback.noNewApp("没有新版本");
                }
            }

            @Override
            public void onError(String error) {
                callback.onAfter();
                callback.noNewApp(error);
            }
        };
        if (post) {
            httpManager.asyncPost(updateUrl, result);
        } else {
            httpManager.asyncGet(updateUrl, result);
        }
    }

    /** Downloads the apk of the bean found by checkNewApp into the target path. */
    public void download(final DownloadService.DownloadCallback callback) {
        callback.onStart();
        String url = bean.getApkFileUrl();
        httpManager.download(url, targetPath, fileName(url), new HttpManager.FileCallback() {
            @Override
            public void onProgress(float progress, long total) {
                callback.onProgress(progress, total);
            }

            @Override
            public void onBefore() {
            }

            @Override
            public void onResponse(File file) {
                callback.onFinish(file);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    /** Last path segment of the URL, or "update.apk" if there is none. */
    private static String fileName(String url) {
        if (url != null) {
            String path = url.split("[?#]", 2)[0];
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (!name.isEmpty() && !path.endsWith("//" + name)) {
                return name;
            }
        }
        return "update.apk";
    }

    public static class Builder {
        private HttpManager httpManager;
        private String updateUrl;
        private boolean post;
        private String targetPath;

        /** Kept for the callers; the manager needs no activity. */
        public Builder setActivity(Activity activity) {
            return this;
        }

        public Builder setHttpManager(HttpManager httpManager) {
            this.httpManager = httpManager;
            return this;
        }

        public Builder setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
            return this;
        }

        public Builder setPost(boolean post) {
            this.post = post;
            return this;
        }

        public Builder setTargetPath(String targetPath) {
            this.targetPath = targetPath;
            return this;
        }

        public UpdateAppManager build() {
            return new UpdateAppManager(this);
        }
    }
}
