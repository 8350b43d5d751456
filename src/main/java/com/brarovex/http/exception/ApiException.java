/*
 * Checked exception that wraps a cause with a numeric error code and a message.
 */
package com.brarovex.http.exception;

public class ApiException extends Exception{
    public int code;
    public String message;

    public ApiException(Throwable throwable, int code) {
        super(throwable);
        this.code = code;
    }

}
