/*
 * Builds Retrofit instances for the request and download services. Each call builds a new
 * Retrofit, and for downloads also a new OkHttpClient.
 */
package com.brarovex.http.retrofit;

import android.os.Handler;

import com.brarovex.http.task.DownloadTask;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

class RetrofitHelper {

    private static final int DEFAULT_DOWNLOAD_TIMEOUT = 30;

    /**
     * The interceptor binds progress reporting to this handler and task. Connection failures are
     * retried, and connecting times out after 30 seconds. No converter is added, so the service
     * must return a raw ResponseBody.
     */
    public static Retrofit createDownloadRetrofit(Handler handler, String url, DownloadTask task) {
        DownloadInterceptor interceptor = new DownloadInterceptor(handler, task);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .retryOnConnectionFailure(true)
                .connectTimeout(DEFAULT_DOWNLOAD_TIMEOUT, TimeUnit.SECONDS)
                .build();
        return new Retrofit.Builder()
                .baseUrl(url)
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    public static Retrofit createRetrofit(String url) {
        return new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

}
