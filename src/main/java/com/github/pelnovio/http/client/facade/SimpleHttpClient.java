/*
 * Sends GET, POST and PUT requests over Netty, opening a new connection for each request. The URL
 * is parsed, and the port comes from the URL or from its scheme. The call then blocks until the
 * connection is made, adds a handler that closes the channel and passes the response to the
 * caller's callback, builds the request and blocks again until it is written. The response arrives
 * later on the channel, so the callback runs asynchronously. A bad URL or an unknown scheme throws
 * IllegalArgumentException before any connection is made.
 */
package com.github.pelnovio.http.client.facade;

import com.github.pelnovio.http.client.domain.HttpRequest;
import com.github.pelnovio.http.client.domain.HttpResponse;
import com.github.pelnovio.http.client.handler.HttpClientHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.beans.ConstructorProperties;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An asynchronous, event-driven HTTP client using Netty.
 *
 */
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"nettyBootstrap"})))
public class SimpleHttpClient implements HttpClient {

    private final static Logger log = LoggerFactory.getLogger(SimpleHttpClient.class);

    // Shared by every request: each call connects through it to get a fresh channel, and the
    // channel is never reused.
    private final Bootstrap nettyBootstrap;

    public void get(HttpRequest httpRequest, Consumer<HttpResponse> callback) {
        sendHttpRequest(HttpMethod.GET, httpRequest, callback);
    }

    public void post(HttpRequest httpRequest, Consumer<HttpResponse> callback) {
        sendHttpRequest(HttpMethod.POST, httpRequest, callback);
    }

    public void put(HttpRequest httpRequest, Consumer<HttpResponse> callback) {
        sendHttpRequest(HttpMethod.PUT, httpRequest, callback);
    }

    void sendHttpRequest(HttpMethod method,
                         HttpRequest httpRequest,
                         Consumer<HttpResponse> callback) {
        // Only the wait inside createConnection can raise InterruptedException. The interrupt flag
        // is restored so callers can still see it, nothing is sent and the callback is never
        // called.
        try {
            sendHttpRequestInterruptibly(method, httpRequest, callback);
        } catch (InterruptedException e) {
            log.warn("Thread interrupted, aborting HTTP request");
            Thread.currentThread().interrupt();
        }
    }

    void sendHttpRequestInterruptibly(HttpMethod method,
                                      HttpRequest httpRequest,
                                      Consumer<HttpResponse> callback) throws InterruptedException {
        URI uri = parseUri(httpRequest.getUrl());
        Channel connection = createConnection(uri.getHost(), getPort(uri));
        // The handler goes in before the write so it is already in the pipeline when the response
        // comes back.
        addCallbackInvocationToPipeline(connection, callback);
        FullHttpRequest nettyHttpRequest = createNettyHttpRequest(method, uri);
        writeAndFlush(connection, nettyHttpRequest);
    }

    Channel createConnection(String host, int port) throws InterruptedException {
        return nettyBootstrap.connect(host, port).sync().channel();
    }

    void addCallbackInvocationToPipeline(Channel connection, Consumer<HttpResponse> callback) {
        // The channel is closed before the callback runs. A callback that throws therefore still
        // leaves no connection open.
        connection.pipeline().addLast("http-client", new HttpClientHandler(httpResponse -> {
            closeConnectionSafely(connection);
            callback.accept(httpResponse);
        }));
    }

    FullHttpRequest createNettyHttpRequest(HttpMethod method, URI uri) {
        String target = uri.getRawQuery() == null ? uri.getRawPath() : uri.getRawPath() + "?" + uri.getRawQuery();
        DefaultFullHttpRequest httpRequest = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, method, target);
        // A port given in the URL belongs in the Host header too (RFC 9110, 7.2).
        httpRequest.headers().set("Host", uri.getPort() > 0 ? uri.getHost() + ":" + uri.getPort() : uri.getHost());
        httpRequest.headers().set("Connection", "close");
        httpRequest.headers().set("Accept-Encoding", "gzip");
        return httpRequest;
    }

    void writeAndFlush(Channel connection, FullHttpRequest httpRequest) {
        // Waits for the write. A failed write closes the connection and is rethrown here, like a
        // failed connect, and the callback is not called for it.
        connection.writeAndFlush(httpRequest).addListener(future -> {
            if (!future.isSuccess()) {
                log.error("Error while sending HTTP request", future.cause());
                closeConnectionSafely(connection);
            }
        }).syncUninterruptibly();
    }

    void closeConnectionSafely(Channel connection) {
        try {
            // Closing is asynchronous, so a failed close is reported through this listener. The
            // catch below only sees exceptions thrown while starting the close.
            connection.close().addListener(future -> {
                if (!future.isSuccess()) {
                    log.error("Error while closing connection", future.cause());
                }
            });
        } catch (Exception e) {
            log.error("Error while closing HTTP connection", e);
        }
    }

    URI parseUri(String url) {
        try {
            return new URI(url);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid URL", e);
        }
    }

    int getPort(URI uri) {
        int port = uri.getPort();
        if (port > 0) {
            return port;
        }
        // Schemes are case-insensitive (RFC 3986, 3.1); a URL without a scheme is an unknown protocol.
        switch (Objects.toString(uri.getScheme(), "").toLowerCase(Locale.ROOT)) {
            case "http":
                return 80;
            case "https":
                return 443;
            default:
                throw new IllegalArgumentException("Unknown protocol: " + uri.getScheme());
        }
    }
}
