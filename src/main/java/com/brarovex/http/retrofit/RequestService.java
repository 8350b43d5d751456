package com.brarovex.http.retrofit;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface RequestService {
    /**
     * GET请求
     * url: 请求地址
     * header: 请求头
     * param: 参数
     */
    @GET
    Observable<Response<String>> get(@Url String url,
                                     @HeaderMap Map<String, String> header,
                                     @QueryMap Map<String, String> param);

    /**
     * Post表单请求
     *
     * @param url       请求地址
     * @param header    请求头
     * @param param     表单参数
     */
    @FormUrlEncoded
    @POST
    Observable<Response<String>> postForm(@Url String url,
                                          @HeaderMap Map<String, String> header,
                                          @FieldMap Map<String, String> param);

    /**
     * Post JSON请求
     *
     * @param url       请求地址
     * @param header    请求头
     * @param json      JSON数据
     */
    @POST
    Observable<Response<String>> postJson(@Url String url,
                                          @HeaderMap Map<String, String> header,
                                          @Body String json);

    /**
     * Post上传文件
     *
     * @param url       请求地址
     * @param header    请求头
     * @param file      附件文件
     */
    @POST
    Observable<Response<String>> postFile(@Url String url,
                                          @HeaderMap Map<String, String> header,
                                          @Body RequestBody file);
}
