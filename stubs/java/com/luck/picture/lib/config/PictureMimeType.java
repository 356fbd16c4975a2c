/* Stand-in for PictureSelector 2 (not served by any registry here): media type constants. */
package com.luck.picture.lib.config;

public final class PictureMimeType {

    private PictureMimeType() {
    }

    public static int ofImage() {
        return 1;
    }
}
