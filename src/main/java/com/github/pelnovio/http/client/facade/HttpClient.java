package com.github.pelnovio.http.client.facade;

import com.github.pelnovio.http.client.domain.HttpRequest;
import com.github.pelnovio.http.client.domain.HttpResponse;

import java.util.function.Consumer;

/**
 * An asynchronous {@code HttpClient} in which HTTP {@code POST}, {@code GET}, etc.
 * requests can be sent using the associated {@code post()}, {@code get()}, etc.
 * methods.
 *
 * The HTTP response is communicated back to the caller using the {@link java.util.function.Consumer}
 * given as the callback to methods like  {@code post()}, {@code get()}, etc.
 *
 */
public interface HttpClient {

    /**
     * Sends the specified non-blocking HTTP {@code GET} request and calls the
     * callback with the HTTP response.
     *
     * @param httpRequest non-blocking HTTP {@code GET} request to send.
     * @param callback
     *            consumer that will receive the HTTP response.
     */
    public void get(HttpRequest httpRequest, Consumer<HttpResponse> callback);

    /**
     * Sends the specified non-blocking HTTP {@code POST} request and calls the
     * callback with the HTTP response.
     *
     * @param httpRequest non-blocking HTTP {@code POST} request to send.
     * @param callback
     *            consumer that will receive the HTTP response.
     */
    public void post(HttpRequest httpRequest, Consumer<HttpResponse> callback);

    /**
     * Sends the specified non-blocking HTTP {@code PUT} request and calls the
     * callback with the HTTP response.
     *
     * @param httpRequest non-blocking HTTP {@code PUT} request to send.
     * @param callback
     *            consumer that will receive the HTTP response.
     */
    public void put(HttpRequest httpRequest, Consumer<HttpResponse> callback);

    /**
     * Creates a new builder on every call, so builders are never shared between clients.
     */
    public static HttpClientBuilder newBuilder() {
        return new HttpClientBuilder();
    }
}
