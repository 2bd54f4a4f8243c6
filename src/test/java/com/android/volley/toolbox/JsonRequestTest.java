/*
 * Runs a POST with a JSON string body through a Volley request queue against a local feedback
 * server, under Robolectric. The response is parsed with fastjson and handed to a listener; the
 * test pumps the main looper until that happens, then checks the parsed reply and the body the
 * server saved to its report file.
 */
package com.android.volley.toolbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.server.UpdateFeedbackServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonRequestTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UpdateFeedbackServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void jsonBodyIsPostedAndTheParsedResponseDelivered() throws Exception {
        server = new UpdateFeedbackServer(folder.getRoot(), 0);
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals but must hand its result back to the test.
        final JSONObject[] delivered = new JSONObject[1];
        Volley.newRequestQueue(RuntimeEnvironment.getApplication()).add(new JsonRequest<JSONObject>(Request.Method.POST, server.url("/app/feedback"), "{\"text\":\"hi\"}",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        delivered[0] = response;
                    }
                }, null) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // The raw bytes are decoded as UTF-8 and parsed as a JSON object; the cache entry
                // comes from the response headers.
                return Response.success(JSON.parseObject(new String(response.data, StandardCharsets.UTF_8)), HttpHeaderParser.parseCacheHeaders(response));
            }
        });
        // Volley delivers results on the main looper, which Robolectric only runs when idled, so
        // each pass sleeps 10 ms and then idles it: at most 1000 passes, about 10 seconds.
        for (int i = 0; i < 1000 && delivered[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, delivered[0].getIntValue("id"));
        // The first report file must hold exactly the body that was posted.
        assertEquals("{\"text\":\"hi\"}", new String(Files.readAllBytes(server.reports()[0].toPath()), StandardCharsets.UTF_8));
    }
}
