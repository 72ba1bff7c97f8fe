/*
 * Pass-through outbound operations for DefaultChannelOutboundHandler. Each static method hands its
 * call to ctx, which sends it to the next outbound handler in the Netty pipeline, toward the head.
 * The operation is therefore neither changed nor stopped here.
 */
package app.netty.outbound;

import com.hivemq.client.internal.netty.DefaultChannelOutboundHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.net.SocketAddress;

/**
 * Default outbound operations of {@link DefaultChannelOutboundHandler} that pass each call on to the channel handler context.
 */
public final class ChannelOutboundDelegates {

    public static void bind(
            final DefaultChannelOutboundHandler channelOutboundHandler, final ChannelHandlerContext ctx,
            final SocketAddress localAddress, final ChannelPromise promise) {

        // The caller's promise is passed on unchanged, so whichever handler finally performs the
        // bind completes it and the original caller sees the result.
        ctx.bind(localAddress, promise);
    }

    public static void close(
            final DefaultChannelOutboundHandler channelOutboundHandler, final ChannelHandlerContext ctx, final ChannelPromise promise) {

        ctx.close(promise);
    }

    public static void connect(
            final DefaultChannelOutboundHandler channelOutboundHandler, final ChannelHandlerContext ctx, final SocketAddress remoteAddress,
            final SocketAddress localAddress, final ChannelPromise promise) {

        ctx.connect(remoteAddress, localAddress, promise);
    }

    public static void deregister(
            final DefaultChannelOutboundHandler channelOutboundHandler, final ChannelHandlerContext ctx, final ChannelPromise promise) {

        ctx.deregister(promise);
    }

    public static void disconnect(
            final DefaultChannelOutboundHandler channelOutboundHandler, final ChannelHandlerContext ctx, final ChannelPromise promise) {

        ctx.disconnect(promise);
    }

    public static void flush(final DefaultChannelOutboundHandler channelOutboundHandler, final ChannelHandlerContext ctx) {

        // flush and read take no promise: flush asks the pipeline to write out queued data, and
        // read requests more inbound data.
        ctx.flush();
    }

    public static void read(final DefaultChannelOutboundHandler channelOutboundHandler, final ChannelHandlerContext ctx) {

        ctx.read();
    }

    public static void write(
            final DefaultChannelOutboundHandler channelOutboundHandler, final ChannelHandlerContext ctx, final Object msg,
            final ChannelPromise promise) {

        // In Netty, write only queues msg for sending; it reaches the socket only when a flush
        // passes through the pipeline.
        ctx.write(msg, promise);
    }

}
