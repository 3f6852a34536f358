package app.epsilon;

import static app.epsilon.TestSupport.payload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.component.ComponentTypes;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerJoinGame;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerRespawn;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateHealth;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.junit.jupiter.api.Test;

/** What the session holds of the player from the server's packets, and how its clicks move stacks. */
class SessionStateTest {
    private final User user = new User(null, UUID.randomUUID(), "Alex", ClientVersion.LATEST);
    private final PlayerTracker tracker = new PlayerTracker(new StateRegistry());

    private PlayerContext send(PacketWrapper<?> wrapper) {
        return tracker.openSession(user, 7, payload(wrapper, EventType.PLAY_CLIENTBOUND));
    }

    @Test
    void joinGameAndRespawnGiveTheGameModeAndEntityId() {
        PlayerContext session = send(new WrapperPlayServerJoinGame(7, false, GameMode.CREATIVE, null, List.of(), null,
                null, null, null, 0, 0, 0, 0, false, false, false, false, false, null, null, 0, false));
        assertTrue(session.isCreative());
        assertEquals(7, session.tracker().entityId);
        send(new WrapperPlayServerRespawn(null, null, null, 0, GameMode.SURVIVAL, null, false, false, (byte) 0, null,
                null, 0));
        assertFalse(session.isCreative());
    }

    @Test
    void aPlayerWithoutHealthIsDead() {
        PlayerContext session = send(new WrapperPlayServerUpdateHealth(20, 20, 5));
        assertTrue(session.canContinue());
        send(new WrapperPlayServerUpdateHealth(0, 20, 5));
        assertFalse(session.canContinue());
    }

    @Test
    void whatAClickTakesOffASlotJoinsTheCursor() {
        // ClickHandler's merge onto the cursor (PICKUP, PICKUP_ALL) hands setCount the count it took,
        // bounded by the room left (getMaxCount() - getCount()); the cursor keeps what it held.
        Actor cursor = ClickHandlerTest.stack(ItemTypes.BOOK, 5);
        cursor.setCount(3);
        assertEquals(8, cursor.getCount());
    }

    @Test
    void aSlotTakesOnlyItemsThatStackWithItsOwn() {
        PlayerContext player = new PlayerContext(new Identity(1, 0, UUID.randomUUID(), "p"));
        AnvilMenu menu = new AnvilMenu(MenuTracker.MENU_INVENTORY_SIZE);
        Actor named = ClickHandlerTest.stack(ItemTypes.BOOK, 2);
        named.setComponent(ComponentTypes.CUSTOM_NAME, Component.text("a"));
        menu.setItem(player, 5, named);
        Actor plain = ClickHandlerTest.stack(ItemTypes.BOOK, 3);
        new MenuSlot(player, menu, 5, null).fillFrom(plain, 3);
        // A named book and a plain one do not stack: both keep their counts.
        assertEquals(2, menu.getItem(player, 5).getCount());
        assertEquals(3, plain.getCount());
    }
}
