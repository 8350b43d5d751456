/*
 * Error-resume function for RxJava chains that replaces any error with an ApiException built by
 * ExceptionEngine. Subscribers' error callbacks therefore receive that type, whatever failed
 * upstream.
 */
package com.brarovex.http.retrofit;

import com.brarovex.http.HTTP_ERROR;
import com.brarovex.http.exception.ApiException;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.net.ConnectException;

import retrofit2.HttpException;

class HttpResponseFunc<T> implements Function<Throwable, Observable<T>> {

    @Override
    public Observable<T> apply(Throwable throwable) throws Exception {
        return Observable.error(ExceptionEngine.handleException(throwable));
    }

    public static class ExceptionEngine {
        private static final int BAD_GATEWAY = 502;
        private static final int SERVICE_UNAVAILABLE = 503;
        private static final int FORBIDDEN = 403;
        private static final int GATEWAY_TIMEOUT = 504;
        private static final int UNAUTHORIZED = 401;
        private static final int REQUEST_TIMEOUT = 408;
        private static final int INTERNAL_SERVER_ERROR = 500;
        private static final int NOT_FOUND = 404;

        /**
         * Always returns a new ApiException that wraps the input. An HTTP error carries its HTTP
         * status code; a connection failure gets NET_ERROR and any other error gets UNKNOWN, and
         * both keep the original message.
         */
        static ApiException handleException(Throwable throwable) {
            ApiException apiException = null;
            if (throwable instanceof HttpException) {
                HttpException exception = (HttpException) throwable;
                apiException = new ApiException(throwable, HTTP_ERROR.UNKNOWN);
                // Replaces the UNKNOWN code set by the constructor with the response status, for
                // example 404.
                apiException.code = exception.code();
                apiException.message = exception.message();
            } else if (throwable instanceof ConnectException) {
                apiException = new ApiException(throwable, HTTP_ERROR.NET_ERROR);
                apiException.message = throwable.getMessage();
            } else {
                apiException = new ApiException(throwable, HTTP_ERROR.UNKNOWN);
                apiException.message = throwable.getMessage();
            }
            return apiException;
        }


    }
}
