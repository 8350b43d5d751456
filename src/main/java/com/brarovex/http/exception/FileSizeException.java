/*
 * IOException raised when an existing file's size disagrees with recorded download progress.
 */
package com.brarovex.http.exception;

import java.io.IOException;

/**
 * 文件不一致
 */
public class FileSizeException extends IOException {
    public FileSizeException(String s) {
        super(s);
    }
}
