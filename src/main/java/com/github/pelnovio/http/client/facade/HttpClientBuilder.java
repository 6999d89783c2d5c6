package com.github.pelnovio.http.client.facade;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.util.concurrent.DefaultThreadFactory;

/**
 * Builds an {@link HttpClient}: a {@link SimpleHttpClient} over a Netty {@link Bootstrap}.
 *
 */
public class HttpClientBuilder {

    public HttpClient build() {
        // HttpClient has no shutdown, so daemon threads keep the event loop from holding the JVM open.
        NioEventLoopGroup eventLoopGroup = new NioEventLoopGroup(0, new DefaultThreadFactory("http-client", true));
        Bootstrap nettyBootstrap = new Bootstrap()
                .group(eventLoopGroup)
                .channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        // Decodes gzip bodies and aggregates them, so the handler sees one full response.
                        channel.pipeline().addLast(new HttpClientCodec(),
                                new HttpContentDecompressor(),
                                new HttpObjectAggregator(Integer.MAX_VALUE));
                    }
                });
        return new SimpleHttpClient(nettyBootstrap);
    }
}
