/*
 * Retrofit download endpoint: a streamed GET to an absolute URL, with the RANGE header choosing
 * the starting byte.
 */
package com.brarovex.http.retrofit;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

interface DownloadService {

    @Streaming
    @GET
    Observable<ResponseBody> download(@Header("RANGE") String start,
                                      @Url String url);

}
