package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.User;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The tracker's listener that records each session into an event log in the plug-in's data
 * folder: a DeltaCheckpoint when the session opens, a ScoredCheckpoint for each of its packets
 * (and a Checkpoint of its Tracker's counters whenever they are ready), a CloseAction when it
 * closes. The tasks are written as they come; one writer serves every session, so the calls take
 * turns.
 */
final class SessionRecorder implements PlayerListener {
    private static final Logger LOGGER = Logger.getLogger(SessionRecorder.class.getName());
    /** How long open waits for another server to let go of the data folder. */
    private static final Duration LOCK_WAIT = Duration.ofSeconds(1);

    private final FileLockGuard lock;
    private final EventWriter writer;
    private final EventTracker events = new EventTracker(LOGGER);
    private final Map<PlayerContext, Tracker> trackers = new HashMap<>();

    private SessionRecorder(FileLockGuard lock, EventWriter writer) {
        this.lock = lock;
        this.writer = writer;
    }

    /** Locks the data folder and starts a new log in it; or logs why it cannot, and returns null. */
    static SessionRecorder open(Path folder) {
        FileLockGuard lock = null;
        try {
            Files.createDirectories(folder);
            lock = FileLockGuard.open(folder, LOCK_WAIT);
            if (lock == null) {
                LOGGER.info(() -> "no session log: another server holds " + folder);
                return null;
            }
            long now = System.currentTimeMillis();
            OutputStream file = Files.newOutputStream(folder.resolve("sessions-" + now + ".log"));
            try {
                // The log's interval starts now; its end is not known when the header is written.
                return new SessionRecorder(lock, new EventWriter(file, new LogInterval(now, now, 0)));
            } catch (IOException | RuntimeException e) {
                file.close();
                throw e;
            }
        } catch (IOException | RuntimeException e) {
            if (lock != null) {
                lock.close();
            }
            LOGGER.info(() -> "the session log could not be opened: " + e.getMessage());
            return null;
        }
    }

    @Override
    public synchronized void onOpen(PlayerContext session, User user) {
        // Nothing is held back for a tracker, so it has no limit.
        Tracker tracker = new Tracker(session.session().id(), session.identity(), Long.MAX_VALUE);
        if (write(new DeltaCheckpoint(tracker, System.currentTimeMillis()))) {
            trackers.put(session, tracker);
        }
    }

    @Override
    public synchronized void onAction(PlayerContext session, User user, PacketPayload payload) {
        Tracker tracker = trackers.get(session);
        // The session's OPEN and CLOSE carry no packet: onOpen and onClose write them.
        if (tracker == null || !payload.source().isPacket()) {
            return;
        }
        tracker.accumulate(payload);
        write(new ScoredCheckpoint(tracker, payload, session.registry()));
        if (tracker.isReady()) {
            write(tracker.snapshot());
        }
    }

    @Override
    public synchronized void onClose(PlayerContext session, User user) {
        Tracker tracker = trackers.remove(session);
        if (tracker != null) {
            tracker.finished = true;
            CloseAction close = new CloseAction(tracker);
            write(close);
            events.removeEvent(close);
        }
    }

    /** Writes out what is buffered and lets go of the data folder. */
    @Override
    public synchronized void close() {
        try {
            writer.close();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "the session log could not be closed", e);
        } finally {
            lock.close();
        }
    }

    private boolean write(OutboxTask task) {
        try {
            events.dispatchEvent(writer, task);
            return true;
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "the session log could not take " + task.getClass().getSimpleName(), e);
            return false;
        }
    }
}
