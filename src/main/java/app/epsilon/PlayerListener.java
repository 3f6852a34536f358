package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.User;

import java.util.List;

public interface PlayerListener {

    void onOpen(PlayerContext session, User user);

    void onAction(PlayerContext session, User user, PacketPayload payload);

    void onClose(PlayerContext session, User user);

    default void onBatch(PlayerContext session, List diffs) {
    }

    default void close() {
    }
}
