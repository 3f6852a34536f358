package app.epsilon;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerJoinGame;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.StandInServer;

/** Set-up that several tests share. */
final class TestSupport {
    /** Passes elements through unchanged. */
    static final Codec SAME = new Codec() {
        public List transformAll(List items) {
            return items;
        }

        public Object transform(Object item) {
            return item;
        }

        public void applyAt(Object item, int count) {
        }

        public boolean isSkippable(Object item) {
            return false;
        }

        public List expandBy(Object item, long position) {
            return List.of(item);
        }
    };

    private TestSupport() {
    }

    /** The wrapper's bytes as a packet from the given side, as Host hands it to a session. */
    static PacketPayload payload(PacketWrapper<?> wrapper, EventType side) {
        ByteBuf bytes = wrapper.encode();
        byte[] data = ByteBufUtil.getBytes(bytes);
        bytes.release();
        return PacketPayload.of(1, side, 0, data);
    }

    /** Starts a StandInServer, hands it the typed lines, stops it; returns what it printed. */
    static String serve(String... lines) throws IOException {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        StandInServer server = new StandInServer(new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.start();
        for (String line : lines) {
            server.handle(line);
        }
        server.stop();
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** The session that the started server's plug-in holds for the named player, or null. */
    static PlayerContext session(StandInServer server, String name) throws ReflectiveOperationException {
        Field plugin = StandInServer.class.getDeclaredField("plugin");
        Field sessions = Host.class.getDeclaredField("sessions");
        plugin.setAccessible(true);
        sessions.setAccessible(true);
        return ((PlayerTracker) sessions.get(plugin.get(server)))
                .getSession(PacketEvents.getAPI().getPlayerManager().getUser(server.player(name)));
    }

    /** A JOIN_GAME into the overworld that names the player's entity. */
    static WrapperPlayServerJoinGame join(int entityId) {
        return new WrapperPlayServerJoinGame(entityId, false, null, null, List.of(), null, null, null,
                "minecraft:overworld", 5, 0, 10, 0, false, false, false, true, false, null, null, 63, false);
    }

    /** Runs run while the named logger's records go into logged instead of its parents; returns its result. */
    static <T> T logging(String name, List<LogRecord> logged, Callable<T> run) throws Exception {
        Logger logger = Logger.getLogger(name);
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.addHandler(handler);
        logger.setUseParentHandlers(false);
        try {
            return run.call();
        } finally {
            logger.removeHandler(handler);
            logger.setUseParentHandlers(true);
        }
    }
}
