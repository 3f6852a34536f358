package app.epsilon;

import static app.epsilon.TestSupport.payload;
import static app.epsilon.TestSupport.serve;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow.WindowClickType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindowButton;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientCloseWindow;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerOpenWindow;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetCursorItem;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetPlayerInventory;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetSlot;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowItems;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateAttributes;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateAttributes.Property;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateAttributes.PropertyModifier;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateAttributes.PropertyModifier.Operation;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MenuPacketsTest {
    private final User user = new User(null, UUID.randomUUID(), "Alex", ClientVersion.LATEST);
    private final PlayerTracker tracker = new PlayerTracker(new StateRegistry());

    /** Hands the packet to Alex's session (entity id 7) as Host does; returns the session. */
    private PlayerContext send(PacketWrapper<?> wrapper, boolean serverbound) {
        return tracker.openSession(user, 7, payload(wrapper,
                serverbound ? EventType.PLAY_SERVERBOUND : EventType.PLAY_CLIENTBOUND));
    }

    private static WrapperPlayClientClickWindow click(int window, int slot, WindowClickType type) {
        return new WrapperPlayClientClickWindow(window, Optional.of(0), slot, 0, type);
    }

    @Test
    void clicksInTheOpenAnvilGoThroughClickHandlerToTheChecks() {
        send(new WrapperPlayServerOpenWindow(3, MenuTracker.ANVIL), false);
        PlayerContext session = send(click(3, 5, WindowClickType.QUICK_MOVE), true);
        assertEquals(List.of(new ClickRequest(ClickType.QUICK_MOVE, true, false)), session.takeActions());
        // A click in another window than the open one is not valid.
        send(click(4, 5, WindowClickType.QUICK_MOVE), true);
        assertEquals(List.of(new ClickRequest(ClickType.QUICK_MOVE, false, false)), session.takeActions());
        // Once the client closed the anvil, its clicks no longer match.
        send(new WrapperPlayClientCloseWindow(3), true);
        assertNull(session.menus().anvil());
        send(click(3, 5, WindowClickType.PICKUP), true);
        assertEquals(List.of(new ClickRequest(ClickType.PICKUP, false, false)), session.takeActions());
    }

    @Test
    void throwsAndClicksOfNoKnownModeInTheAnvilReachTheChecks() {
        PlayerContext session = send(new WrapperPlayServerOpenWindow(3, MenuTracker.ANVIL), false);
        session.menus().anvil().setItem(session, 5, ClickHandlerTest.stack(ItemTypes.BOOK, 2));
        // A throw never starts an action; isClickAllowed judges it: a valid slot that holds items.
        send(click(3, 5, WindowClickType.THROW), true);
        send(click(3, 5, WindowClickType.UNKNOWN), true);
        assertEquals(List.of(new ClickRequest(ClickType.THROW, true, false), new ClickRequest(ClickType.UNKNOWN, true, false)),
                session.takeActions());
    }

    @Test
    void aNewFirstItemPutsItsNameIntoTheTextField() {
        PlayerContext player = new PlayerContext(new Identity(1, 0, UUID.randomUUID(), "p"));
        AnvilMenu menu = new AnvilMenu(MenuTracker.MENU_INVENTORY_SIZE);
        menu.setItem(player, 5, ClickHandlerTest.stack(ItemTypes.BOOK, 1));
        ClickHandler.handleClick(player, menu, 5, 0, ClickType.QUICK_MOVE, new PlayerState(null, false, false, false));
        // The field already holds the book's name, which is none (""), so typing "" changes nothing.
        assertFalse(menu.rename(player, ""));
    }

    @Test
    void theServersSlotsReachTheInventoryAndTheAnvil() {
        // The server sends no item registry: the items are the game's own.
        ResourceLocation book = ItemTypes.BOOK.getName();
        PlayerContext session = send(new WrapperPlayServerOpenWindow(3, MenuTracker.ANVIL), false);
        send(new WrapperPlayServerSetSlot(0, 0, 5, book, 2), false);
        send(new WrapperPlayServerSetPlayerInventory(40, book, 3), false);
        assertEquals(List.of(2, 3), List.of(session.getInventoryStack(39).getCount(), session.getInventoryStack(40).getCount()));
        // The anvil's slot 3 is the inventory's first main slot; the last stack is the cursor's.
        send(new WrapperPlayServerWindowItems(3, 0, List.of(book, book, book, book), List.of(1, 1, 1, 4), book, 5), false);
        assertEquals(List.of(4, 5), List.of(session.getInventoryStack(9).getCount(),
                session.menus().anvil().cursor.orElseThrow().getCount()));
        send(new WrapperPlayServerSetCursorItem(book, 6), false);
        assertSame(ItemTypes.BOOK, session.menus().anvil().cursor.orElseThrow().getType());
        assertEquals(6, session.menus().anvil().cursor.orElseThrow().getCount());
    }

    @Test
    void lecternButtonsAreJudgedByTheBook() {
        send(new WrapperPlayServerOpenWindow(2, MenuTracker.LECTERN), false);
        PlayerContext session = send(new WrapperPlayClientClickWindowButton(2, 1), true);
        send(new WrapperPlayClientClickWindowButton(2, 9), true);
        assertEquals(List.of(new MenuTracker.PageTurn(1, true), new MenuTracker.PageTurn(9, false)),
                session.takeActions());
    }

    @Test
    void ownAttributesResolveWithTheirModifiers() {
        ResourceLocation range = ResourceLocation.minecraft("block_interaction_range");
        // Another entity's attributes are not the player's.
        PlayerContext session = send(new WrapperPlayServerUpdateAttributes(8, List.of(new Property(range, 9, List.of()))), false);
        assertEquals(4.5, session.menus().attributes().values().getValue(AttributeType.RANGE));
        send(new WrapperPlayServerUpdateAttributes(7, List.of(new Property(range, 4.5, List.of(
                new PropertyModifier(ResourceLocation.minecraft("a"), 1, Operation.MULTIPLY_TOTAL),
                new PropertyModifier(ResourceLocation.minecraft("b"), 0.5, Operation.ADDITION),
                new PropertyModifier(ResourceLocation.minecraft("c"), 0.5, Operation.MULTIPLY_BASE))))), false);
        // (4.5 + 0.5) plus half of that, then doubled.
        assertEquals(15.0, session.menus().attributes().values().getValue(AttributeType.RANGE));
    }

    @Test
    void typedMenuLinesReachTheSessionWithoutAnError() throws IOException {
        String out = serve("join Alex", "server Alex OPEN_WINDOW containerId=1 type=8",
                "client Alex CLICK_WINDOW windowId=1 slot=4 windowClickType=QUICK_MOVE",
                "client Alex CLICK_WINDOW windowId=1 slot=4 windowClickType=SWAP",
                "client Alex CLICK_WINDOW windowId=1 slot=4 windowClickType=QUICK_CRAFT",
                "client Alex NAME_ITEM itemName=Sword", "server Alex CLOSE_WINDOW windowId=1",
                "server Alex OPEN_WINDOW containerId=2 type=17", "server Alex WINDOW_PROPERTY windowId=2 id=0 value=1",
                "client Alex CLICK_WINDOW_BUTTON windowId=2 buttonId=1",
                "server Alex WINDOW_ITEMS windowId=2 items=minecraft:written_book counts=1",
                "server Alex SET_SLOT windowId=0 slot=36 item=minecraft:book count=2",
                "server Alex SET_CURSOR_ITEM item=minecraft:book count=1", "server Alex SET_PLAYER_INVENTORY slot=40");
        assertTrue(out.contains("to Alex: packet OPEN_WINDOW containerId=2 type=17"), out);
        assertFalse(out.contains("[SEVERE]") || out.contains("[WARNING]") || out.contains("Exception"), out);
    }
}
