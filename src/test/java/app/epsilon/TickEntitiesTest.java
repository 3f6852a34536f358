package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.bukkit.StandInServer;
import org.junit.jupiter.api.Test;

/** The entities the server showed the player outlive the client ticks its branches simulate. */
class TickEntitiesTest {

    @Test
    void anEntityShownBeforeATickIsStillTrackedAndSeenInTheNext() throws Exception {
        StandInServer server = new StandInServer(new PrintStream(OutputStream.nullOutputStream()));
        server.start();
        try {
            for (String line : List.of("join Alex", "server Alex JOIN_GAME entityId=1",
                    "server Alex SPAWN_ENTITY entityId=3 uuid=00000000-0000-0000-0000-000000000003 entityType=zombie"
                            + " position=0.5,64,3.2",
                    "client Alex PLAYER_POSITION_AND_ROTATION location=0.5,64,0.5,0,0 onGround=true",
                    "client Alex CLIENT_TICK_END",
                    "server Alex ENTITY_RELATIVE_MOVE entityId=3 deltaZ=-1",
                    "client Alex CLIENT_TICK_END")) {
                server.handle(line);
            }
            PlayerContext session = TestSupport.session(server, "Alex");
            assertEquals(new Vec3(0.5, 64, 2.2), ((EntityState) session.movementHandler().entities.getItem(3)).position);
            // The second tick's first branch, as it caught up, holds the zombie where it moved.
            PredictionPlayer branch = session.movement().caughtUp;
            assertEquals(new Vec3(0.5, 64, 2.2), ((EntityState) branch.worldState.getItem(3)).position);
        } finally {
            server.stop();
        }
    }
}
