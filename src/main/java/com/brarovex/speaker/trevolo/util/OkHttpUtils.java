/*
 * Lazily created singleton around one OkHttpClient, so every firmware check shares its connection
 * pool and threads; doGet builds the query from a map and enqueues the request.
 */
package com.brarovex.speaker.trevolo.util;

import com.brarovex.speaker.trevolo.ota.OTATools;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * One OkHttp client for the firmware-update check.
 */
public class OkHttpUtils {

    /**
     * Appended to OTATools.getServerBase().
     */
    private static final String FW_CHECK_PATH = "/api/fw/checkVersion";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object.
     */
    private static volatile OkHttpUtils instance;
    private final OkHttpClient client = new OkHttpClient();

    private OkHttpUtils() {
    }

    public static OkHttpUtils getInstance() {
        // The first test skips the lock once the instance exists; the second, under the lock,
        // keeps two threads from both creating one.
        if (instance == null) {
            synchronized (OkHttpUtils.class) {
                if (instance == null) {
                    instance = new OkHttpUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Asynchronous GET of the firmware-check URL with params as the query. The callback runs on an
     * OkHttp thread.
     */
    public void doGet(Map<String, String> params, Callback callback) {
        HttpUrl.Builder url = HttpUrl.get(OTATools.getServerBase() + FW_CHECK_PATH).newBuilder();
        // Keys and values are percent-encoded; the map's iteration order sets the parameter order.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            url.addQueryParameter(entry.getKey(), entry.getValue());
        }
        client.newCall(new Request.Builder().url(url.build()).build()).enqueue(callback);
    }
}
