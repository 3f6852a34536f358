package app.epsilon;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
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
    static Payload2 payload(PacketWrapper<?> wrapper, EventType side) {
        ByteBuf bytes = wrapper.encode();
        byte[] data = ByteBufUtil.getBytes(bytes);
        bytes.release();
        return Payload2.of(1, side, 0, data);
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
