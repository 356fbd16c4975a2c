/* Stand-in for PictureSelector 2 (not served by any registry here): chained options; forResult() opens the system image picker. */
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;

/** Selection mode, crop, scale and sync options are accepted and ignored (the system picker has none). */
public class PictureSelectionModel {

    private final Activity activity;
    private String outputCameraPath;

    PictureSelectionModel(Activity activity) {
        this.activity = activity;
    }

    public PictureSelectionModel openGallery(int mimeType) {
        return this;
    }

    public PictureSelectionModel selectionMode(int mode) {
        return this;
    }

    public PictureSelectionModel enableCrop(boolean enable) {
        return this;
    }

    public PictureSelectionModel scaleEnabled(boolean enable) {
        return this;
    }

    public PictureSelectionModel synOrAsy(boolean synOrAsy) {
        return this;
    }

    /** Folder under external storage where picked images are copied, e.g. "/app/images". */
    public PictureSelectionModel setOutputCameraPath(String path) {
        this.outputCameraPath = path;
        return this;
    }

    public void forResult(int requestCode) {
        PictureSelector.outputPath = outputCameraPath;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, requestCode);
    }
}
