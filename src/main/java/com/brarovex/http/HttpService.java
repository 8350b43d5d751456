/*
 * Declares the network service used by the rest of the module. It offers GET, form POST, JSON POST
 * and multipart file POST calls that return a String and report the status code, headers and body
 * through OnResponseListener. It also starts file downloads, each represented by a DownloadTask
 * whose progress is reported through OnFileDownloadListener. Download tasks can be listed,
 * restarted, paused and removed. A base URL can be set and read back, and requests can be
 * cancelled by URL.
 */
package com.brarovex.http;

import com.brarovex.http.task.DownloadTask;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * @desc: 网络模块提供的对外的服务
 */
public interface HttpService {

    /**
     * 从url地址获得返回的字符串进行字符串处理。
     *
     * @param url url地址
     */
    String get(String url, OnResponseListener callback);

    /**
     * 增加了params参数的GET方式，GET方式的params参数仅添加到url地址中即可。
     *
     * @param url    url地址
     * @param params 参数Map<String,String>.
     */
    String get(String url, Map<String, String> params, OnResponseListener callback);


    /**
     * @param url     url地址
     * @param headers headers请求头 Map<String,String>.
     * @param params  参数Map<String,String>.
     */
    String get(String url, Map<String, String> headers, Map<String, String> params, OnResponseListener callback);

    /**
     * 通过POST使用表单方式提交数据
     *
     * @param url      url地址
     * @param parasMap 提交的参数列表
     * @return 返回消息串
     */
    String postForm(String url, Map<String, String> parasMap, OnResponseListener callback);


    /**
     * 通过POST使用表单方式提交数据，附带请求头
     *
     * @param url      url地址
     * @param parasMap 提交的参数列表
     * @return 返回消息串
     */
    String postForm(String url, Map<String, String> headers, Map<String, String> parasMap, final OnResponseListener callback);


    /**
     * Unlike the other postJson overload, this one sends no extra request headers.
     */
    String postJson(String url, String json, OnResponseListener listener);


    String postJson(String url, Map<String, String> headers, String json, OnResponseListener callback);


    /**
     * Sends the params alongside the file, which goes under the part name dataKey; it takes no
     * extra headers.
     */
    String postFile(String url, Map<String, String> param, String dataKey, File file, OnResponseListener callback);


    String postFile(String url, Map<String, String> headers, Map<String, String> param, String dataKey, File file, OnResponseListener callback);


    /**
     * Sends only the file, under dataKey, with no extra form params or headers.
     */
    String postFile(String url, String dataKey, File file, OnResponseListener callback);

    DownloadTask downloadFile(String url, String filePath, OnFileDownloadListener callback);

    List<DownloadTask> getDownloadTasks();

    /**
     * Takes a task such as one returned by getDownloadTasks, and attaches a fresh listener for the
     * resumed transfer.
     */
    void restartDownload(DownloadTask task, OnFileDownloadListener callback);

    void pauseDownload(DownloadTask task);

    void removeDownload(DownloadTask task);

    void setBaseUrl(String baseUrl);

    /**
     * Varargs, so a caller can cancel several URLs in one call.
     */
    void cancelRequest(String... url);

    String getBaseUrl();
    /**
     * 针对响应结果 回调
     */
    interface OnResponseListener {

        /**
         * The status code, the response headers flattened to a String map and the body text arrive
         * together in one callback.
         */
        void onResponse(int code, Map<String, String> headers, String body);

        void onError(Throwable error);
    }

    /**
     * 针对下载文件 回调
     */
    interface OnFileDownloadListener {

        void onPrepare();

        /**
         * readLength and length are longs, so byte counts above the int limit of about 2.1 GB
         * still fit.
         */
        void onProgress(int progress, long readLength, long length);

        void onFinish(String filePath);

        void onFail(Throwable error);
    }


}
