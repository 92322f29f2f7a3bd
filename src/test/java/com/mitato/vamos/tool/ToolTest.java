/*
 * Tests transfer and result tools apart from any page: the multipart body MitatoAPI sends, a media
 * download whose connection drops, and ResultInterceptor's state for an intent launched for a
 * result. The network cases run against a MockWebServer, the last against a bare Robolectric
 * Activity.
 */
package com.mitato.vamos.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.mitato.vamos.AppTest;
import com.mitato.vamos.Constant;
import com.mitato.vamos.MitatoAPI;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/**
 * The tools' transfers and result codes that no page of the app uses yet, each against a peer
 * that records or cuts what it is sent.
 */
public class ToolTest extends AppTest {

    @Test
    public void aMultipartBodyHasOneDelimiterBetweenItsParts() throws Exception {
        try (MockWebServer peer = new MockWebServer()) {
            peer.enqueue(new MockResponse().setBody("{}"));
            final MitatoAPI.Request request = new MitatoAPI.Request("POST", peer.url("/upload").toString(), true);
            final MitatoAPI.Multipart multipart = new MitatoAPI.Multipart(app.getContentResolver());
            multipart.appendData("name", "Anna");
            multipart.appendData("city", "Lima");
            request.setBody(multipart, true);
            assertTrue(MitatoAPI.onRequest(request) instanceof MitatoAPI.Response);
            final RecordedRequest recorded = peer.takeRequest();
            // The boundary is read from the request's Content-Type and replaced by B, so the
            // expected body can be written as fixed text.
            final String boundary = MediaType.parse(recorded.getHeader("Content-Type")).parameter("boundary");
            // Each part opens with --B, holds its header, a blank line and its value followed by
            // CRLF, and the body ends with --B-- and nothing after it.
            assertEquals("--B\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nAnna\r\n"
                    + "--B\r\nContent-Disposition: form-data; name=\"city\"\r\n\r\nLima\r\n--B--",
                    recorded.getBody().readUtf8().replace(boundary, "B"));
        }
    }

    @Test
    public void aDownloadCutShortFailsAndLeavesNoCachedFile() throws Exception {
        try (MockWebServer peer = new MockWebServer()) {
            // A 64 KiB body of zero bytes, with the connection dropped part way through it.
            peer.enqueue(new MockResponse().setBody(new Buffer().write(new byte[64 * 1024]))
                    .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
            // Constant.BASE points API.Media at the mock peer.
            Constant.BASE = "http://" + peer.getHostName() + ":" + peer.getPort();
            final AtomicReference<Object> outcome = new AtomicReference<>();
            // Both callbacks write to one reference, so the type of what arrives tells failure
            // from success.
            API.Media.get(app, "userPhoto", true, "p.jpg", outcome::set, outcome::set);
            await(() -> outcome.get() != null);
            assertTrue(outcome.get() instanceof API.Error);
            // No p.jpg may remain in the userPhoto folder of the cache after the failure.
            assertFalse(new File(new File(app.getCacheDir(), "userPhoto"), "p.jpg").exists());
        }
    }

    @Test
    public void theFirstActivityLaunchedForAResultSetsIt() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Intent intent = new Intent(activity, Activity.class);
        // The test expects a State named pick to accept the intent passed to forResult and then to
        // succeed in setting RESULT_OK on the activity.
        ResultInterceptor.forResult(activity, intent, (requestCode, resultCode, data) -> { });
        final ResultInterceptor.State state = new ResultInterceptor.State("pick");
        assertTrue(state.forDoIt(intent));
        assertTrue(state.trySetResult(activity, Activity.RESULT_OK));
    }
}
