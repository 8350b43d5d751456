/*
 * Points MatomoUtil at a MockWebServer through OTATools.SERVER_PROPERTY and sends two events, the
 * first while collection is refused and the second while it is allowed. The test checks that only
 * the second one arrives, carrying its category, action, name and user ID.
 */
package com.brarovex.speaker.trevolo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.brarovex.speaker.trevolo.ota.OTATools;
import com.brarovex.speaker.trevolo.view.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MatomoUtilTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        // Restores the property and the consent flag so later tests in the same process start from
        // the usual state.
        server.shutdown();
        System.clearProperty(OTATools.SERVER_PROPERTY);
        MainActivity.isAgreeCollection = true;
    }

    @Test
    public void sendsAnEventOnlyWhileAgreed() throws Exception {
        // One 204 answer is queued, which is enough for the single request expected.
        server.enqueue(new MockResponse().setResponseCode(204));
        server.start();
        String base = server.url("/").toString();
        // The property receives the server's base URL without its trailing slash.
        System.setProperty(OTATools.SERVER_PROPERTY, base.substring(0, base.length() - 1));
        MatomoUtil.PHONE_ID = "202401011200000001234";
        MatomoUtil.createMaStationInstance(RuntimeEnvironment.getApplication(), 0, 0, true);

        MainActivity.isAgreeCollection = false;
        MatomoUtil.sendData("about", "setting");
        MainActivity.isAgreeCollection = true;
        MatomoUtil.sendData("beepsound", "setting", "on");

        // Waits up to 5 s; a null on timeout fails the next assertion.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request);
        HttpUrl sent = request.getRequestUrl();
        assertEquals("/matomo.php", sent.encodedPath());
        assertEquals("1", sent.queryParameter("rec"));
        assertEquals("setting", sent.queryParameter("e_c"));
        assertEquals("beepsound", sent.queryParameter("e_a"));
        assertEquals("on", sent.queryParameter("e_n"));
        assertEquals(MatomoUtil.PHONE_ID, sent.queryParameter("uid"));
        // Exactly one request: the refused event was dropped rather than queued for later.
        assertEquals(1, server.getRequestCount());
    }
}
