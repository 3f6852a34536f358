package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.User;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The tracker's listener that gives each session its CheckGroup: made and started when the session
 * opens, stopped when it closes. A group that cannot be made is logged, and the session opens
 * without it.
 */
final class SessionChecks implements PlayerListener {
    private static final Logger LOGGER = Logger.getLogger(SessionChecks.class.getName());

    private final Map<PlayerContext, CheckGroup> groups = new ConcurrentHashMap<>();

    @Override
    public void onOpen(PlayerContext session, User user) {
        try {
            CheckGroup group = new CheckGroup(session);
            group.start();
            groups.put(session, group);
        } catch (RuntimeException e) {
            LOGGER.info(() -> "the checks of " + user.getName() + " could not be started: " + e.getMessage());
        }
    }

    @Override
    public void onAction(PlayerContext session, User user, Payload2 payload) {
    }

    @Override
    public void onClose(PlayerContext session, User user) {
        CheckGroup group = groups.remove(session);
        if (group != null) {
            group.stop();
        }
    }
}
