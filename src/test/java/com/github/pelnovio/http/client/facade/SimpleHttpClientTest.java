/*
 * Tests the client end to end against a JDK HttpServer on a local ephemeral port. The server
 * records each request's method, URI and key headers into seen, and each callback result lands in
 * responses. Both queues are filled on other threads, so tests read them with poll and a timeout
 * instead of expecting values at once. The server is started before every test and stopped after
 * it. Two tests cast the client to SimpleHttpClient to reach its port lookup and its write step
 * directly.
 */
package com.github.pelnovio.http.client.facade;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.pelnovio.http.client.domain.HttpRequest;
import com.github.pelnovio.http.client.domain.HttpResponse;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.util.ReferenceCountUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SimpleHttpClientTest {

    private final HttpClient client = HttpClient.newBuilder().build();
    /**
     * Each entry is "METHOD URI Host Connection Accept-Encoding" joined by spaces, and String.join
     * writes a missing header as "null".
     */
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    private final BlockingQueue<HttpResponse> responses = new LinkedBlockingQueue<>();
    private HttpServer server;

    // Answers "/STATUS" with that status and "answer to METHOD", gzip-encoded for the query "gzip".
    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which request reads back through getAddress;
        // backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Headers headers = exchange.getRequestHeaders();
            URI uri = exchange.getRequestURI();
            seen.add(String.join(" ", exchange.getRequestMethod(), uri.toString(), headers.getFirst("Host"),
                    headers.getFirst("Connection"), headers.getFirst("Accept-Encoding")));
            byte[] body = ("answer to " + exchange.getRequestMethod()).getBytes(UTF_8);
            // getQuery returns the whole query, so only the exact query "gzip" compresses;
            // "/200?x=1" is sent plain.
            if ("gzip".equals(uri.getQuery())) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                    gzip.write(body);
                }
                // The bytes are read only after try-with-resources has closed the gzip stream,
                // which is when it writes its trailer.
                body = out.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            // The path after the slash is the status, so "/404?x=1" answers 404; the length must
            // be the final size, since body may have been replaced by its compressed form.
            exchange.sendResponseHeaders(Integer.parseInt(uri.getPath().substring(1)), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private HttpRequest request(String target) {
        return new HttpRequest("http://127.0.0.1:" + server.getAddress().getPort() + target);
    }

    @ParameterizedTest
    @CsvSource({"GET, 200", "POST, 201", "PUT, 404"})
    void sendsTheMethodAndHandsTheResponseToTheCallback(String method, int status) throws Exception {
        HttpRequest request = request("/" + status + "?x=1");
        switch (method) {
            case "GET" -> client.get(request, responses::add);
            case "POST" -> client.post(request, responses::add);
            default -> client.put(request, responses::add);
        }
        String host = "127.0.0.1:" + server.getAddress().getPort();
        assertEquals(method + " /" + status + "?x=1 " + host + " close gzip", seen.poll(5, SECONDS));
        HttpResponse response = responses.poll(5, SECONDS);
        assertEquals(status, response.getStatusCode());
        // The server names the method in every body, so this ties the response to this request.
        assertEquals("answer to " + method, response.getBody());
    }

    @Test
    void decodesAGzipBody() throws Exception {
        // The query "gzip" makes the server compress, so a plain body here shows the client
        // decompressed it.
        client.get(request("/200?gzip"), responses::add);
        assertEquals("answer to GET", responses.poll(5, SECONDS).getBody());
    }

    @Test
    void placesTheUrlOrRefusesIt() {
        // A space in the host makes the URL unparsable and ftp is not accepted; both are expected
        // to throw IllegalArgumentException from get itself.
        assertThrows(IllegalArgumentException.class, () -> client.get(new HttpRequest("http://bad host/"), responses::add));
        assertThrows(IllegalArgumentException.class, () -> client.get(new HttpRequest("ftp://127.0.0.1/"), responses::add));
        SimpleHttpClient simpleClient = (SimpleHttpClient) client;
        // Defaults are 80 for http and 443 for https, an explicit port wins, and the scheme
        // matches regardless of case.
        assertEquals(80, simpleClient.getPort(URI.create("http://host/")));
        assertEquals(443, simpleClient.getPort(URI.create("https://host/")));
        assertEquals(8080, simpleClient.getPort(URI.create("https://host:8080/")));
        assertEquals(80, simpleClient.getPort(URI.create("HTTP://host/")));
        // A scheme-relative URL has no scheme and is rejected as well.
        assertThrows(IllegalArgumentException.class, () -> client.get(new HttpRequest("//127.0.0.1/x"), responses::add));
    }

    @Test
    void aRefusedConnectThrowsAndCallsNoCallback() throws Exception {
        HttpRequest request = request("/200");
        // With the server stopped nothing listens on the port, and the test expects get to throw
        // the refusal to its caller rather than report it through the callback.
        server.stop(0);
        assertThrows(ConnectException.class, () -> client.get(request, responses::add));
        assertNull(responses.poll(200, MILLISECONDS));
    }

    @Test
    void anInterruptedCallSendsNothingAndKeepsTheFlag() throws Exception {
        // Interrupting first makes the client's blocking step see the flag; get is expected to
        // return quietly without sending anything.
        Thread.currentThread().interrupt();
        client.get(request("/200"), responses::add);
        // Thread.interrupted both tests and clears the flag, so the thread is not left interrupted
        // for later tests.
        assertTrue(Thread.interrupted());
        assertNull(responses.poll(500, MILLISECONDS));
        // Checked after the 500 ms wait, which gives any request that did go out time to reach the
        // server.
        assertTrue(seen.isEmpty());
    }

    @Test
    void aFailedWriteIsThrownAndClosesTheConnection() {
        // An EmbeddedChannel whose every outbound write fails; releasing the message keeps the
        // request's buffer from leaking.
        EmbeddedChannel connection = new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
            @Override
            public void write(ChannelHandlerContext context, Object message, ChannelPromise promise) {
                ReferenceCountUtil.release(message);
                promise.setFailure(new IOException("write failed"));
            }
        });
        SimpleHttpClient simpleClient = (SimpleHttpClient) client;
        assertThrows(IOException.class, () -> simpleClient.writeAndFlush(connection,
                simpleClient.createNettyHttpRequest(HttpMethod.GET, URI.create("http://host/"))));
        // On a failed write, writeAndFlush is expected to close the channel as well as throw the
        // IOException.
        assertFalse(connection.isOpen());
    }
}
