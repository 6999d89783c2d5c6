package com.github.pelnovio.http.client.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An HTTP response handed to the callback: its status code and its body as text.
 *
 */
@Getter
@AllArgsConstructor
public class HttpResponse {

    private final int statusCode;

    private final String body;
}
