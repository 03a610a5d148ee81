/*
 * Tests HttpServiceBuilder against a local MockWebServer that is started and shut down around each
 * test. The build helper fixes the user agent "MelravoAgent" and the other arguments. It varies
 * only redirect following, timeout, deflate and gzip support, and the builder headers. The tests
 * check that builder headers override caller headers, that compressed bodies are decoded, and that
 * the redirect flag is honoured. They also check that a timeout and a bad header value both reach
 * the caller as IOException.
 */
package com.melravo.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

public class HttpServiceBuilderTest {

    private static final String TEXT = "melravo melravo melravo melravo";
    private static final String[] NONE = new String[0];

    private MockWebServer server;

    @Before
    public void setUp() throws IOException {
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /**
     * names and values are paired by index as the headers the builder adds to every request.
     */
    private static HttpService build(boolean followRedirects, int timeout, boolean deflate,
                                     boolean gzip, String[] names, String[] values) throws Exception {
        return HttpServiceBuilder.build(true, false, followRedirects, "MelravoAgent", timeout, null, 0,
                deflate, gzip, names, values);
    }

    /**
     * Always a GET to a path on the mock server, with no body, content type or charset.
     */
    private HttpResponse get(HttpService service, String path, String[] names, String[] values)
            throws IOException {
        return service.getResponse(server.url(path).toString(), "GET", names, values, 0,
                null, null, null);
    }

    @Test
    public void builderHeadersGoOnEveryRequestAndOverrideCallerHeaders() throws Exception {
        // Duplicate names are sent as two headers, not merged, so each request carries X-Sdk "a"
        // then "b".
        HttpService service = build(true, 0, false, false,
                new String[] {"X-Sdk", "X-Sdk"}, new String[] {"a", "b"});
        server.enqueue(new MockResponse());
        // Two responses are queued for the two calls, and takeRequest then yields the requests in
        // the order they were sent.
        server.enqueue(new MockResponse());

        get(service, "/1", new String[] {"User-Agent", "Cache-Control", "Accept-Encoding"},
                new String[] {"CallerAgent", "max-age=60", "br"}).close();
        get(service, "/2", NONE, NONE).close();

        // Both requests carry the same builder-set values, with or without caller headers. The
        // caller's User-Agent, Cache-Control and Accept-Encoding are replaced. With both
        // compressions off, Accept-Encoding is identity.
        for (int i = 0; i < 2; ++i) {
            RecordedRequest request = server.takeRequest();
            assertEquals(Arrays.asList("a", "b"), request.getHeaders().values("X-Sdk"));
            assertEquals(Arrays.asList("MelravoAgent"), request.getHeaders().values("User-Agent"));
            assertEquals(Arrays.asList("no-cache", "no-store"),
                    request.getHeaders().values("Cache-Control"));
            assertEquals(Arrays.asList("identity"), request.getHeaders().values("Accept-Encoding"));
        }
    }

    @Test
    public void compressedBodiesAreDecodedWhenAllowed() throws Exception {
        // zlib-wrapped deflate, then raw deflate, then gzip.
        for (boolean raw : new boolean[] {false, true}) {
            // With nowrap false the output has the zlib header and checksum; with true it is a
            // bare deflate stream. The decoder must accept both.
            Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, raw);
            deflater.setInput(TEXT.getBytes("UTF-8"));
            deflater.finish();
            byte[] out = new byte[256];
            // 256 bytes is enough for this short text, so one deflate call after finish emits the
            // whole stream. Its return value is the compressed length written to the body.
            Buffer body = new Buffer().write(out, 0, deflater.deflate(out));
            server.enqueue(new MockResponse().setHeader("Content-Encoding", "deflate").setBody(body));
            HttpResponse response = get(build(true, 0, true, false, NONE, NONE), "/", NONE, NONE);
            assertEquals(TEXT, response.readContentAsString());
            // The decoded response no longer reports a Content-Encoding.
            assertFalse(Arrays.stream(response.getHeaderKeys())
                    .anyMatch("Content-Encoding"::equalsIgnoreCase));
            // With only deflate enabled, the request advertises deflate alone.
            assertEquals("deflate", server.takeRequest().getHeader("Accept-Encoding"));
        }

        Buffer gzipped = new Buffer();
        // Closing the sink writes the gzip trailer, so the body is complete before it is queued.
        try (BufferedSink sink = Okio.buffer(new GzipSink(gzipped))) {
            sink.writeUtf8(TEXT);
        }
        server.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip").setBody(gzipped));
        HttpResponse response = get(build(true, 0, false, true, NONE, NONE), "/", NONE, NONE);
        assertEquals(TEXT, response.readContentAsString());
        assertEquals("gzip", server.takeRequest().getHeader("Accept-Encoding"));
    }

    @Test
    public void redirectsFollowTheFlag() throws Exception {
        // The same redirect is queued again below. That second use needs no follow-up response,
        // because the redirect is not followed.
        MockResponse redirect = new MockResponse().setResponseCode(302).setHeader("Location", "/to");
        server.enqueue(redirect);
        server.enqueue(new MockResponse().setBody("landed"));
        HttpResponse followed = get(build(true, 0, false, false, NONE, NONE), "/from", NONE, NONE);
        assertEquals(200, followed.getStatusCode());
        assertEquals("landed", followed.readContentAsString());

        server.enqueue(redirect);
        HttpResponse stopped = get(build(false, 0, false, false, NONE, NONE), "/from", NONE, NONE);
        // With following off, the 302 itself comes back as the response, not as an exception.
        assertEquals(302, stopped.getStatusCode());
        stopped.close();
    }

    @Test
    public void failuresReachTheCallerAsIOException() throws Exception {
        // The headers arrive after 1 s, while the service is built with a timeout of 200, so the
        // call fails.
        server.enqueue(new MockResponse().setHeadersDelay(1, TimeUnit.SECONDS));
        HttpService slow = build(true, 200, false, false, NONE, NONE);
        assertThrows(IOException.class, () -> get(slow, "/", NONE, NONE));

        // A caller's bad value fails in Request.Builder before the call; a builder header is only
        // added by the network interceptor, inside the call.
        HttpService bad = build(true, 0, false, false,
                new String[] {"X-Sdk"}, new String[] {"caf\u00e9"});
        IOException ex = assertThrows(IOException.class, () -> get(bad, "/", NONE, NONE));
        // The cause shows that the non-ASCII value was rejected as an illegal argument and wrapped
        // in an IOException.
        assertTrue(ex.getCause() instanceof IllegalArgumentException);
    }
}
