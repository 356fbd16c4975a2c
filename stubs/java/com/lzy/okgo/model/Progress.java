/* Stand-in for OkGo 3 (not served by any registry here): bytes sent or received so far. */
package com.lzy.okgo.model;

public class Progress {

    public long currentSize;
    /** Content length in bytes, -1 when unknown. */
    public long totalSize;

    public Progress(long currentSize, long totalSize) {
        this.currentSize = currentSize;
        this.totalSize = totalSize;
    }
}
