/*
 * Sends ApiRequests over real HTTP and records what reaches the listener. One test starts the
 * app's local server with MainScreen's data and checks a decoded template page. The other starts a
 * JDK HttpServer on a loopback port and points the videomaker.server property at it before
 * building the URLs. Each path on that server answers with a different bad reply. After each test,
 * stopServers stops whichever servers were started and clears the property.
 */
package com.uc.videomaker.common.network;

import static com.uc.videomaker.testing.Background.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.uc.videomaker.business.main.MainScreen;
import com.uc.videomaker.utils.crypto.AesEncryptor;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import localserver.LocalServer;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    private LocalServer server;
    private HttpServer answers;

    @After
    public void stopServers() {
        // Each field stays null in any test that did not start that server.
        if (server != null) {
            server.stop();
        }
        if (answers != null) {
            answers.stop(0);
        }
        System.clearProperty("videomaker.server");
    }

    @Test
    public void templatePageReachesListenerDecoded() throws Exception {
        server = MainScreen.startServer(MainScreen.serverData());
        RequestParams params = new RequestParams();
        params.put("cat_order", "0");
        params.put("page", "1");

        Result result = request(ApiUrls.buildApiUrl("/v1/video/tpllistbycatorder"), params);

        assertNull(result.error);
        JSONArray templates = new JSONArray(result.data);
        // The local server's first template page holds three templates, and next comes back as 2
        // for this page-1 request.
        assertEquals(3, templates.length());
        assertEquals("love-heart", templates.getJSONObject(0).getString("tpl_name"));
        assertEquals(2, result.next);
    }

    @Test
    public void badStatusOrDataReachesOnFailure() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress() for the
        // property.
        answers = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        answers.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in status or log get status "0". base64 gets status 1 with data that is
            // not base64. json gets status 1 with AES-encrypted text that is not JSON. Any other
            // path, such as /error, gets plain text. trim strips whitespace around the ciphertext
            // before it goes into the JSON string.
            byte[] body = (path.endsWith("status") || path.endsWith("log") ? "{\"status\":\"0\"}"
                    : path.endsWith("base64") ? "{\"status\":\"1\",\"data\":\"not base64!\"}"
                    : path.endsWith("json") ? "{\"status\":\"1\",\"data\":\"" + AesEncryptor.encrypt("no json").trim() + "\"}"
                    : "server error").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.endsWith("error") ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        answers.start();
        System.setProperty("videomaker.server", "http://localhost:" + answers.getAddress().getPort());

        // All three bodies arrive with HTTP 200, yet each must fail with status -1 and an
        // exception.
        for (String endPoint : new String[]{"/status", "/base64", "/json"}) {
            Result result = request(ApiUrls.buildApiUrl(endPoint), new RequestParams());
            assertEquals(endPoint, -1, result.status);
            assertTrue(endPoint, result.error != null);
        }
        // For a non-200 reply, onFailure reports the HTTP status itself.
        assertEquals(500, request(ApiUrls.buildApiUrl("/error"), new RequestParams()).status);
        // The log URL gets a StatusApiRequest, which fails on a status other than 1 too.
        assertEquals(-1, request(ApiUrls.getLogUrl(), new RequestParams()).status);
    }

    /**
     * Starts one request and blocks until either callback has run. waitFor keeps the main looper
     * running and throws after 10 s, so a listener that is never called fails the test.
     */
    private static Result request(String url, RequestParams params) throws InterruptedException {
        final Result result = new Result();
        new ApiRequest.ApiRequestBuilder().setMethod(1).setUrl(url).setParams(params).setListener(new ApiListener() {
            @Override
            public void onSuccess(String data, int next, Map<String, Object> extras) {
                result.data = data;
                result.next = next;
                result.done = true;
            }

            @Override
            public void onFailure(int status, Exception e, Map<String, Object> extras) {
                result.status = status;
                result.error = e;
                result.done = true;
            }
        }).build().start();
        waitFor(() -> result.done);
        assertTrue(url, result.done);
        return result;
    }

    /**
     * Filled by the listener: data and next on success, status and error on failure, and done by
     * either.
     */
    private static class Result {
        boolean done;
        String data;
        int next;
        int status;
        Exception error;
    }
}
