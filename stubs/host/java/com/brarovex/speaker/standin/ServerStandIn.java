/*
 * Stand-in for the vendor's server, which we cannot have (test class path only). It runs on
 * 127.0.0.1 with an ephemeral port and answers from what it holds:
 * - POST /api/app/updateApps: the app-update check (OTATools.requestNewVersion), answered with the
 *   latest app it holds;
 * - GET /download/app-<vc>.apk: that app's archive (DownloadForegroundService through
 *   RetrofitService.downloadFile / restartDownload), with Range "bytes=N-" answered by 206, at full
 *   speed or at a set rate (setArchiveRate);
 * - GET /api/fw/checkVersion?packageName=..&versionCode=..: the firmware check
 *   (Speaker.forceFWUpdate / adviceFWUpdate through OkHttpUtils), ResultCode 9906 when its firmware
 *   is newer;
 * - GET /matomo.php?..: the analytics tracking requests (MatomoUtil), recorded for tests.
 */
package com.brarovex.speaker.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

public class ServerStandIn {

    /** The JVM system property the app reads its one server base from (OTATools.SERVER_PROPERTY). */
    public static final String SERVER_PROPERTY = "trevolo.server";

    public static final String UPDATE_PATH = "/api/app/updateApps";
    public static final String DOWNLOAD_PATH = "/download/";
    public static final String FW_CHECK_PATH = "/api/fw/checkVersion";
    public static final String ANALYTICS_PATH = "/matomo.php";

    /** Firmware check: the held firmware is newer than the one asked about. */
    public static final int RESULT_NEWER = 9906;
    /** Firmware check: nothing newer held for that package. */
    public static final int RESULT_NONE = 0;
    /** The firmware check asks about the forced channel of a firmware package with this suffix. */
    private static final String FORCED_SUFFIX = ".forced";

    private final MockWebServer server = new MockWebServer();

    // latest app: version code 0 means none held
    private int appVersionCode;
    private boolean appForced;
    private byte[] appArchive = new byte[0];
    // archive bytes sent per second, 0 for as fast as the link goes
    private int archiveRate;

    // firmware package name (e.g. "com.brarovex.learningspeaker.FW") -> latest firmware
    private final Map<String, Firmware> firmwares = new HashMap<>();

    private final List<Map<String, String>> analytics = new ArrayList<>();

    // the firmware check's replies on the ".forced" channel break off in their body
    private boolean forcedCheckCut;

    private String previousProperty;

    private static class Firmware {
        final long versionCode;
        final boolean forced;

        Firmware(long versionCode, boolean forced) {
            this.versionCode = versionCode;
            this.forced = forced;
        }
    }

    public ServerStandIn() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
    }

    /** Starts on 127.0.0.1 with an ephemeral port. */
    public ServerStandIn start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return this;
    }

    /** Scheme, host and port, without a trailing slash, e.g. "http://127.0.0.1:40123". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** Points the app at this server: sets the system property to {@link #getBaseUrl()}. */
    public void useAsAppServer() {
        previousProperty = System.getProperty(SERVER_PROPERTY);
        System.setProperty(SERVER_PROPERTY, getBaseUrl());
    }

    /** Stops the server and gives the system property back its value from before useAsAppServer. */
    public void shutdown() throws IOException {
        if (getBaseUrl().equals(System.getProperty(SERVER_PROPERTY))) {
            if (previousProperty == null) {
                System.clearProperty(SERVER_PROPERTY);
            } else {
                System.setProperty(SERVER_PROPERTY, previousProperty);
            }
        }
        server.shutdown();
    }

    /** The latest app version the update check names, and its archive served for download. */
    public synchronized void setLatestApp(int versionCode, boolean forced, byte[] archive) {
        appVersionCode = versionCode;
        appForced = forced;
        appArchive = archive.clone();
    }

    /** A slow link: the archive is sent at bytesPerSecond (in tenths of a second), 0 for full speed. */
    public synchronized void setArchiveRate(int bytesPerSecond) {
        archiveRate = bytesPerSecond;
    }

    /** The path the update check names as the latest app's archive. */
    public synchronized String getArchivePath() {
        return DOWNLOAD_PATH + "app-" + appVersionCode + ".apk";
    }

    /**
     * The latest firmware of a package, e.g. ("com.brarovex.learningspeaker.FW", 100102500, false).
     * versionCode is in the check's own form (1.0.10.25 is 100102500). A forced firmware is also
     * reported on the package's ".forced" channel.
     */
    public synchronized void setFirmware(String packageName, long versionCode, boolean forced) {
        firmwares.put(packageName, new Firmware(versionCode, forced));
    }

    /** A broken link: each reply of the firmware check on the ".forced" channel breaks off in its body. */
    public synchronized void cutForcedCheck() {
        forcedCheckCut = true;
    }

    /** Each recorded analytics tracking request as its parameters, in arrival order. */
    public synchronized List<Map<String, String>> getAnalytics() {
        return new ArrayList<>(analytics);
    }

    /** Waits until at least count analytics requests are recorded, then returns them all. */
    public synchronized List<Map<String, String>> awaitAnalytics(int count, long timeoutMillis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        long left = timeoutMillis;
        while (analytics.size() < count && left > 0) {
            wait(left);
            left = end - System.currentTimeMillis();
        }
        return getAnalytics();
    }

    private MockResponse answer(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        String method = request.getMethod();
        if ("POST".equals(method) && UPDATE_PATH.equals(path)) {
            return updateCheck(request);
        }
        if ("GET".equals(method) && path.startsWith(DOWNLOAD_PATH)) {
            return archive(path, request.getHeader("Range"));
        }
        if ("GET".equals(method) && FW_CHECK_PATH.equals(path)) {
            return firmwareCheck(url.queryParameter("packageName"), url.queryParameter("versionCode"));
        }
        if ("GET".equals(method) && ANALYTICS_PATH.equals(path)) {
            return track(url);
        }
        return new MockResponse().setResponseCode(404);
    }

    /**
     * Request: Content-Type application/json, body
     * {"uuid":"..","model":"..","apps":[{"pkg":"..","vcn":".."}]} (uuid is encrypted by the app and
     * not read here). Reply: {"data":{"apps":[{"pkg":<asked pkg>,"vc":..,"aurl":..,"statue":..}]}}
     * with statue "default" (optional) or "forced"; {"data":{"apps":[]}} when no app is held.
     */
    private synchronized MockResponse updateCheck(RecordedRequest request) {
        String contentType = request.getHeader("Content-Type");
        if (contentType == null || !contentType.startsWith("application/json")) {
            return new MockResponse().setResponseCode(415);
        }
        String pkg;
        try {
            JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
            JsonObject asked = body.getAsJsonArray("apps").get(0).getAsJsonObject();
            if (!body.has("uuid") || !body.has("model") || !asked.has("vcn")) {
                return new MockResponse().setResponseCode(400);
            }
            pkg = asked.get("pkg").getAsString();
        } catch (RuntimeException e) {
            return new MockResponse().setResponseCode(400);
        }
        JsonArray apps = new JsonArray();
        if (appVersionCode > 0) {
            JsonObject app = new JsonObject();
            app.addProperty("pkg", pkg);
            app.addProperty("vc", appVersionCode);
            app.addProperty("aurl", getBaseUrl() + getArchivePath());
            app.addProperty("statue", appForced ? "forced" : "default");
            apps.add(app);
        }
        JsonObject data = new JsonObject();
        data.add("apps", apps);
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return json(reply.toString());
    }

    /**
     * Without Range: 200 with the whole archive. With "bytes=N-": 206 with bytes N to the end and
     * Content-Range "bytes N-last/total"; 416 when N is at or past the end. Content-Length is the
     * length of the body sent.
     */
    private synchronized MockResponse archive(String path, String range) {
        if (appVersionCode == 0 || !path.equals(getArchivePath())) {
            return new MockResponse().setResponseCode(404);
        }
        int total = appArchive.length;
        int start = 0;
        if (range != null && range.matches("bytes=\\d+-")) {
            start = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
            if (start >= total) {
                return new MockResponse().setResponseCode(416)
                        .setHeader("Content-Range", "bytes */" + total);
            }
        } else {
            range = null;
        }
        MockResponse response = new MockResponse()
                .setHeader("Content-Type", "application/vnd.android.package-archive")
                .setHeader("Accept-Ranges", "bytes")
                .setBody(new Buffer().write(appArchive, start, total - start));
        if (archiveRate > 0) {
            response.throttleBody(Math.max(1, archiveRate / 10), 100, TimeUnit.MILLISECONDS);
        }
        if (range == null) {
            return response.setResponseCode(200);
        }
        return response.setResponseCode(206)
                .setHeader("Content-Range", "bytes " + start + "-" + (total - 1) + "/" + total);
    }

    /**
     * Request: GET ?packageName=<firmware package>[.forced]&versionCode=<digits>. Reply:
     * {"ResultCode":9906} when the held firmware of that package is newer (on the ".forced" channel
     * only if it is forced), else {"ResultCode":0}.
     */
    private synchronized MockResponse firmwareCheck(String packageName, String versionCode) {
        long asked;
        try {
            asked = Long.parseLong(versionCode);
        } catch (NumberFormatException e) {
            return new MockResponse().setResponseCode(400);
        }
        if (packageName == null) {
            return new MockResponse().setResponseCode(400);
        }
        boolean forcedChannel = packageName.endsWith(FORCED_SUFFIX);
        Firmware firmware = firmwares.get(forcedChannel
                ? packageName.substring(0, packageName.length() - FORCED_SUFFIX.length())
                : packageName);
        boolean newer = firmware != null && firmware.versionCode > asked
                && (firmware.forced || !forcedChannel);
        MockResponse reply = json("{\"ResultCode\":" + (newer ? RESULT_NEWER : RESULT_NONE) + "}");
        return forcedChannel && forcedCheckCut
                ? reply.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) : reply;
    }

    /**
     * Matomo tracking request: the parameters (idsite, rec, e_c, e_a, e_n, e_v, dimension1, ..) in
     * the query, decoded as a form ("+" is a space); one record each. Reply 204.
     */
    private synchronized MockResponse track(HttpUrl url) {
        analytics.add(formParams(url.encodedQuery() == null ? "" : url.encodedQuery()));
        notifyAll();
        return new MockResponse().setResponseCode(204);
    }

    private static Map<String, String> formParams(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return params;
    }

    private static MockResponse json(String body) {
        return new MockResponse()
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body);
    }
}
