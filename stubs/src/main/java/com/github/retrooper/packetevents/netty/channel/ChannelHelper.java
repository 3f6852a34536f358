// Stand-in for the PacketEvents library: runs work on a connection's netty channel.
package com.github.retrooper.packetevents.netty.channel;

import io.netty.channel.Channel;
import io.netty.channel.EventLoop;

public final class ChannelHelper {
    private ChannelHelper() {
    }

    /** Runs the task on the channel's event loop: at once when called from it, else queued. */
    public static void runInEventLoop(Object channel, Runnable task) {
        EventLoop loop = ((Channel) channel).eventLoop();
        if (loop.inEventLoop()) task.run();
        else loop.execute(task);
    }
}
