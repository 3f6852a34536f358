package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.User;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The tracker's listener that gives each session its CheckGroup: made and started when the session
 * opens, stopped when it closes. A group that cannot be made is logged, and the session opens
 * without it. After each packet the reports its stages made go to the host's alerts, each keyed by
 * its stage's name, so that MessageQueue groups them by stage; a closing session releases its
 * stages there.
 */
final class SessionChecks implements PlayerListener {
    private static final Logger LOGGER = Logger.getLogger(SessionChecks.class.getName());

    private final Map<PlayerContext, CheckGroup> groups = new ConcurrentHashMap<>();
    private final MessageQueue alerts;

    SessionChecks(MessageQueue alerts) {
        this.alerts = alerts;
    }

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
    public void onAction(PlayerContext session, User user, PacketPayload payload) {
        CheckGroup group = groups.get(session);
        if (group == null) {
            return;
        }
        for (ProtocolStage stage : group.stages()) {
            List<Setting> settings = new ArrayList<>();
            for (ProtocolStage.Report report : stage.takeReports()) {
                settings.add(new Setting(stage.name(), Tag.ALERT));
            }
            alerts.enqueueAll(session, settings, false);
        }
    }

    @Override
    public void onClose(PlayerContext session, User user) {
        CheckGroup group = groups.remove(session);
        if (group != null) {
            group.stop();
            int stages = 0;
            for (ProtocolStage stage : group.stages()) {
                stages |= ProtocolStage.fromName(stage.name());
            }
            alerts.enqueueRelease(session, stages);
        }
    }
}
