// Stand-in for the PacketEvents library: holds the packet listeners and calls them.
package com.github.retrooper.packetevents.event;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class EventManager {
    private static final Logger LOGGER = Logger.getLogger("PacketEvents");
    private final List<PacketListener> listeners = new CopyOnWriteArrayList<>();

    public PacketListener registerListener(PacketListener listener) {
        listeners.add(listener);
        return listener;
    }

    public void unregisterListener(PacketListener listener) {
        listeners.remove(listener);
    }

    public void unregisterAllListeners() {
        listeners.clear();
    }

    /**
     * Calls every listener in the order they were registered, cancelled or not. A listener that
     * throws is logged, and the next listeners still get the event.
     */
    public void callEvent(ProtocolPacketEvent event) {
        ByteBuf buffer = (ByteBuf) event.getByteBuf();
        int start = buffer.readerIndex();
        for (PacketListener listener : listeners) {
            // Each listener reads the packet's body from its start.
            buffer.readerIndex(start);
            try {
                if (event instanceof PacketReceiveEvent receive) listener.onPacketReceive(receive);
                else if (event instanceof PacketSendEvent send) listener.onPacketSend(send);
            } catch (RuntimeException error) {
                LOGGER.log(Level.WARNING, "A packet listener could not handle " + event.getPacketType()
                        + " of " + event.getUser().getName(), error);
            }
        }
        buffer.readerIndex(start);
    }
}
