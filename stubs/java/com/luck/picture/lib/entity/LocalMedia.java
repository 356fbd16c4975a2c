/* Stand-in for PictureSelector 2 (not served by any registry here): one picked image as a local file path. */
package com.luck.picture.lib.entity;

public class LocalMedia {

    private final String path;

    public LocalMedia(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
