package app.epsilon;

import static app.epsilon.TestSupport.logging;
import static app.epsilon.TestSupport.payload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientTickEnd;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerAbilities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The player's abilities, which the server sends and the branches move with. */
class PlayerAbilitiesTest {
    private final User user = new User(null, UUID.randomUUID(), "Alex", ClientVersion.LATEST);
    private final PlayerTracker tracker = new PlayerTracker(new StateRegistry());
    private final Abilities flying = new Abilities(true, true, 0.1f);

    private PlayerContext sendAbilities() {
        return tracker.openSession(user, 7, payload(new WrapperPlayServerPlayerAbilities(false, true, true, false,
                0.1f, 0.1f), EventType.PLAY_CLIENTBOUND));
    }

    @Test
    void theServersAbilitiesGoOnTheTimeline() {
        assertTrue(sendAbilities().movement().timeline.open().getEntries().contains(flying));
    }

    @Test
    void aReplayedAbilitiesEntryMakesTheBranchFly() {
        PredictionPlayer branch = new PredictionPlayer(new NodeState(), new PlayerData(), new Attackers(), null,
                new StepCounter(), null);
        BlockEntry tick = new BlockEntry(0);
        tick.add(flying, 0);
        branch.replay(tick, 1);
        assertEquals(List.of(flying, true, true), List.of(branch.physics.abilities, branch.physics.flying,
                branch.physics.mayFly));
    }

    @Test
    void aNewFirstBranchPastTheEntryStartsFromTheLastSentAbilities() throws Exception {
        PlayerContext session = sendAbilities();
        // Each tick stops at the collider's hidden constants; the second's first branch starts where
        // the first's stood, past the entry.
        logging(MovementHandler.class.getName(), new ArrayList<>(), () -> {
            for (int i = 0; i < 2; i++) {
                tracker.openSession(user, 7, payload(new WrapperPlayClientClientTickEnd(), EventType.PLAY_SERVERBOUND));
            }
            return null;
        });
        assertEquals(flying, session.movement().caughtUp.physics.abilities);
    }
}
