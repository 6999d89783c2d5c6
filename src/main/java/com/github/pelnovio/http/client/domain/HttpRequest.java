package com.github.pelnovio.http.client.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An HTTP request to send with {@code HttpClient}: the URL to send it to.
 *
 */
@Getter
@AllArgsConstructor
public class HttpRequest {

    private final String url;
}
