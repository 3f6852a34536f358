package app.epsilon;

import static app.epsilon.TestSupport.join;
import static app.epsilon.TestSupport.logging;
import static app.epsilon.TestSupport.payload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientTickEnd;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerPositionAndRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateAttributes;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateAttributes.Property;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** What a branch takes from the server's join game and attributes. */
class BranchPlayerDataTest {
    private final User user = new User(null, UUID.randomUUID(), "Alex", ClientVersion.LATEST);
    private final PlayerTracker tracker = new PlayerTracker(new StateRegistry());

    private PlayerContext send(PacketWrapper<?> wrapper, EventType side) {
        return tracker.openSession(user, 7, payload(wrapper, side));
    }

    /** The first branch of one simulated tick after the server's packet, as the tick caught it up. */
    private PredictionPlayer branchAfter(PacketWrapper<?> server) throws Exception {
        PlayerContext session = send(server, EventType.PLAY_CLIENTBOUND);
        // The tick stops at the collider's hidden constants (logged); its first branch is kept.
        logging(MovementHandler.class.getName(), new ArrayList<>(), () -> {
            send(new WrapperPlayClientPlayerPositionAndRotation(new Location(0.5, 64, 0.5, 0, 0), true),
                    EventType.PLAY_SERVERBOUND);
            return send(new WrapperPlayClientClientTickEnd(), EventType.PLAY_SERVERBOUND);
        });
        return session.movement().caughtUp;
    }

    @Test
    void theJoinGameMakesThePlayersEntityTheActiveOneOfTheBranches() {
        PlayerContext session = send(join(9), EventType.PLAY_CLIENTBOUND);
        assertTrue(session.movementHandler().entities.isActive());
        assertEquals(9, session.movementHandler().entities.getEntry(9).entityId());
    }

    @Test
    void aBranchMovesWithTheSentAttributesAndTheGameDefaultsOfTheOthers() throws Exception {
        PredictionPlayer branch = branchAfter(new WrapperPlayServerUpdateAttributes(7, List.of(
                new Property(ResourceLocation.minecraft("movement_speed"), 0.13, List.of()))));
        AttributeMap attributes = branch.physics.attributes;
        assertEquals(List.of(0.13, 0.08, 0.6, 4.5), List.of(attributes.getValue(AttributeKeys.MOVEMENT_SPEED),
                attributes.getValue(AttributeKeys.GRAVITY), attributes.getValue(AttributeKeys.STEP_HEIGHT),
                attributes.getValue(AttributeType.RANGE)));
    }

    @Test
    void theJoinGameGivesTheBranchsWorldItsDimension() throws Exception {
        WorldChunk world = branchAfter(join(7)).modifiers;
        assertEquals(new ItemStats("minecraft:overworld", null, -64, 10, 384, 5, 63, false, true),
                world.getChunkInfo());
        assertEquals(List.of(-64, 384), List.of(world.getOriginX(), world.getHeight()));
    }
}
