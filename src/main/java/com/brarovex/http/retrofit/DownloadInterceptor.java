/*
 * OkHttp interceptor for download clients. After the call proceeds, it swaps the response body for
 * a DownloadBody bound to the given Handler and task, so progress is reported while the caller
 * reads the body. Without a handler or a task, the response passes through unchanged.
 */
package com.brarovex.http.retrofit;

import android.os.Handler;

import com.brarovex.http.task.DownloadTask;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class DownloadInterceptor implements Interceptor {
    private final Handler handler;
    private final DownloadTask task;

    DownloadInterceptor(Handler handler, DownloadTask task) {
        this.handler = handler;
        this.task = task;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        if (handler != null && task != null) {
            return response.newBuilder()
                    .body(new DownloadBody(handler, task, response.body()))
                    .build();
        } else {
            return response;
        }
    }
}
