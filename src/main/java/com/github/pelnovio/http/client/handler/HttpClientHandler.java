/*
 * Converts each aggregated Netty response into a domain HttpResponse of status code and decoded
 * text, and passes it to the callback supplied at construction.
 */
package com.github.pelnovio.http.client.handler;

import com.github.pelnovio.http.client.domain.HttpResponse;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.util.CharsetUtil;

import java.util.function.Consumer;

import lombok.AllArgsConstructor;

/**
 * Turns the aggregated Netty response into an {@link HttpResponse} and hands it to the callback.
 *
 */
@AllArgsConstructor
public class HttpClientHandler extends SimpleChannelInboundHandler<FullHttpResponse> {

    private final Consumer<HttpResponse> callback;

    @Override
    protected void channelRead0(ChannelHandlerContext context, FullHttpResponse response) {
        // The charset is taken from the Content-Type charset parameter, UTF-8 if absent; the text
        // is built here because SimpleChannelInboundHandler releases the message after this method
        // returns.
        String body = response.content().toString(HttpUtil.getCharset(response, CharsetUtil.UTF_8));
        callback.accept(new HttpResponse(response.status().code(), body));
    }
}
