/*
 * Mutable record of one download: its file path, source address, byte counts, an id and a pause
 * flag. It has no behavior beyond getters, setters and a toString for logs.
 */
package com.brarovex.http.task;

/**
 * One resumable download, stored by DownloadDbHelper. It is a map key in RetrofitService, so
 * equals and hashCode stay Object's identity: the lengths change while it is in the map.
 */
public class DownloadTask extends Task {
    /**
     * The no-argument constructor leaves this 0 until setId is called.
     */
    private long id;
    private String filePath;
    private String url;
    // Written on the download thread, read on the main thread.
    private volatile long length;
    /**
     * Count of bytes read so far, compared against length. It is volatile for the same
     * cross-thread reason as length.
     */
    private volatile long readLength;
    private boolean isPause;

    public DownloadTask() {
    }

    /**
     * Rebuilds a record from all six values, stored as given with no range checks.
     */
    public DownloadTask(long id, String filePath, String url, long length, long readLength, boolean isPause) {
        this.id = id;
        this.filePath = filePath;
        this.url = url;
        this.length = length;
        this.readLength = readLength;
        this.isPause = isPause;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getLength() {
        return length;
    }

    /**
     * The download thread may call the length setters while the main thread reads. Volatile makes
     * each new value visible, but length and readLength are not updated together atomically.
     */
    public void setLength(long length) {
        this.length = length;
    }

    public long getReadLength() {
        return readLength;
    }

    public void setReadLength(long readLength) {
        this.readLength = readLength;
    }

    public boolean isPause() {
        return isPause;
    }

    public void setPause(boolean pause) {
        isPause = pause;
    }

    /**
     * Prints every field, with path and url in quotes. A null path prints as filePath='null'.
     */
    @Override
    public String toString() {
        return "DownloadTask{" +
                "id=" + id +
                ", filePath='" + filePath + '\'' +
                ", url='" + url + '\'' +
                ", length=" + length +
                ", readLength=" + readLength +
                ", isPause=" + isPause +
                '}';
    }
}
