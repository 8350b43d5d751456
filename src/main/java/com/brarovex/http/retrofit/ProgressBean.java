/*
 * Immutable byte-count pair for one progress report: both values are fixed at construction, and
 * being Serializable lets an instance ride in a message Bundle to the handler.
 */
package com.brarovex.http.retrofit;

import java.io.Serializable;

/**
 * Download progress in bytes, sent from DownloadBody to the handler under the "Progress" key.
 */
public class ProgressBean implements Serializable {
    private final long currentSize;
    private final long totalSize;

    public ProgressBean(long currentSize, long totalSize) {
        this.currentSize = currentSize;
        this.totalSize = totalSize;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public long getTotalSize() {
        return totalSize;
    }
}
