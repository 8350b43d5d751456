/*
 * Sends analytics events as GET requests to the Matomo tracking endpoint on the update server.
 * createMaStationInstance must run first: it stores the app url prefix and location in static
 * fields and creates the OkHttpClient. Every sendData overload funnels into send, which returns
 * early while no client exists or collection is not agreed. Each call builds a query from fixed
 * Matomo parameters, the event fields, visitor ids from PHONE_ID, the location and numbered
 * dimensions, then enqueues it without waiting. Failures are only logged, and successful responses
 * are closed unread.
 */
package com.brarovex.speaker.trevolo.util;

import android.content.Context;
import android.util.Log;

import com.brarovex.speaker.trevolo.ota.EncryptUtils;
import com.brarovex.speaker.trevolo.ota.OTATools;
import com.brarovex.speaker.trevolo.view.main.MainActivity;

import java.io.IOException;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Analytics. Each event goes out as one asynchronous request to the Matomo HTTP tracking API at
 * OTATools.getServerBase() + "/matomo.php": e_c is the category, e_a the action, e_n the name and
 * e_v the value; further strings go out as dimension1, dimension2, ... Nothing is sent before
 * createMaStationInstance has made the tracker, or while MainActivity.isAgreeCollection is false.
 */
public class MatomoUtil {

    private static final String TAG = MatomoUtil.class.getSimpleName();
    private static final String TRACKER_PATH = "/matomo.php";
    /**
     * Sent as idsite on every request.
     */
    private static final String SITE_ID = "1";

    /**
     * This phone's visitor id, set by WelcomeFragment. It goes out as uid, and its MD5-16 as _id.
     */
    public static String PHONE_ID;

    /**
     * volatile so a client created on one thread is seen by send on another; send reads it once
     * into a local.
     */
    private static volatile OkHttpClient tracker;
    private static String appUrl;
    /**
     * Both null when there was no fix; send adds lat and long only when both are set.
     */
    private static String fixLatitude;
    private static String fixLongitude;
    /**
     * One shared generator for the rand parameter, which makes each request URL differ.
     */
    private static final Random random = new Random();

    /**
     * Creates the tracker once. The location is sent with each event unless noFix says there was
     * no fix.
     */
    public static void createMaStationInstance(Context context, double longitude, double latitude, boolean noFix) {
        // Runs on every call, so a later call replaces the url prefix and the location while an
        // existing client is kept.
        appUrl = "app://" + context.getPackageName() + "/";
        fixLatitude = noFix ? null : String.valueOf(latitude);
        fixLongitude = noFix ? null : String.valueOf(longitude);
        if (tracker == null) {
            tracker = new OkHttpClient();
        }
    }

    public static void sendData(String action, String category) {
        send(action, category, null, null);
    }

    public static void sendData(String action, String category, String name) {
        send(action, category, name, null);
    }

    /**
     * The int is boxed to Integer so send can tell an absent value, null, from 0.
     */
    public static void sendData(String action, String category, int value) {
        send(action, category, null, value);
    }

    public static void sendData(String action, String category, String name, int value) {
        send(action, category, name, value);
    }

    /**
     * Any of the strings may be null; a null one is left out.
     */
    public static void sendData(String action, String category, String name, String dimension1, String dimension2, String dimension3) {
        // These three go out as dimension1 to dimension3 in that order.
        send(action, category, name, null, dimension1, dimension2, dimension3);
    }

    public static void sendLearnMode(String action, String category, String modeName, String source, String trigger) {
        // modeName is the event name; source becomes dimension1 and trigger dimension2.
        send(action, category, modeName, null, source, trigger);
    }

    public static void sendDataDetectingResult(String action, String category, String volumeLevel, String noise, String location) {
        // volumeLevel goes out as the event name, not as the numeric value; noise and location
        // become dimension1 and dimension2.
        send(action, category, volumeLevel, null, noise, location);
    }

    private static void send(String action, String category, String name, Integer value, String... dimensions) {
        // Read once so the null test and the call below use the same client.
        OkHttpClient client = tracker;
        if (client == null || !MainActivity.isAgreeCollection) {
            return;
        }
        // HttpUrl.get throws on a malformed base; addQueryParameter percent-encodes each value.
        // Example: category "Speaker" and action "Play" give a url of the prefix followed by
        // "Speaker/Play".
        HttpUrl.Builder url = HttpUrl.get(OTATools.getServerBase() + TRACKER_PATH).newBuilder()
                .addQueryParameter("idsite", SITE_ID)
                .addQueryParameter("rec", "1")
                .addQueryParameter("apiv", "1")
                .addQueryParameter("send_image", "0")
                .addQueryParameter("rand", String.valueOf(random.nextInt(Integer.MAX_VALUE)))
                .addQueryParameter("url", appUrl + category + "/" + action)
                .addQueryParameter("e_c", category)
                .addQueryParameter("e_a", action);
        if (name != null) {
            url.addQueryParameter("e_n", name);
        }
        if (value != null) {
            url.addQueryParameter("e_v", String.valueOf(value));
        }
        // Copied to a local because PHONE_ID is a public static that may change between the test
        // and its use.
        String phoneId = PHONE_ID;
        if (phoneId != null) {
            // _id carries the 16 hex characters from toMD5_16; uid carries the id unchanged.
            url.addQueryParameter("_id", EncryptUtils.toMD5_16(phoneId));
            url.addQueryParameter("uid", phoneId);
        }
        if (fixLatitude != null && fixLongitude != null) {
            url.addQueryParameter("lat", fixLatitude);
            url.addQueryParameter("long", fixLongitude);
        }
        // Numbering follows the array position, so a null leaves a gap: (null, "b") sends only
        // dimension2.
        for (int i = 0; i < dimensions.length; i++) {
            if (dimensions[i] != null) {
                url.addQueryParameter("dimension" + (i + 1), dimensions[i]);
            }
        }
        client.newCall(new Request.Builder().url(url.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "send failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing releases the connection; the body is never read.
                response.close();
            }
        });
    }
}
