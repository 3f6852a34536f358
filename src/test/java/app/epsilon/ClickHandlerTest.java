package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.util.mappings.SimpleRegistry;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ClickHandlerTest {
    /** A stack of count items of that type, read the way the packet readers read one. */
    static Actor stack(ItemType type, int count) {
        NbtData node = (NbtData) Proxy.newProxyInstance(NbtData.class.getClassLoader(), new Class<?>[] {NbtData.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getType" -> type.getName().toString();
                    case "getCount" -> count;
                    case "getCapacity" -> 64;
                    default -> null;
                });
        return new Actor(node, null, (key, version) -> new SimpleRegistry<>(key, List.of(type)));
    }

    @Test
    void shiftClickMovesAnInventoryStackIntoTheAnvil() {
        PlayerContext player = new PlayerContext(new Identity(1, 0, UUID.randomUUID(), "p"));
        PlayerState state = new PlayerState(null, false, false, false);
        AnvilMenu menu = new AnvilMenu(MenuTracker.MENU_INVENTORY_SIZE);
        menu.setItem(player, 5, stack(ItemTypes.BOOK, 5));

        assertTrue(ClickHandler.isClickAllowed(player, menu, 5, 0, ClickType.QUICK_MOVE, state));
        assertTrue(ClickHandler.handleClick(player, menu, 5, 0, ClickType.QUICK_MOVE, state));
        assertTrue(menu.getItem(player, 5).isEmpty());
        assertEquals(ItemTypes.BOOK, menu.slots[AnvilMenu.FIRST_INPUT].getType());
        assertEquals(5, menu.slots[AnvilMenu.FIRST_INPUT].getCount());
    }

    @Test
    void theAnvilsLowerSlotsAreThePlayersInventory() {
        PlayerContext player = new PlayerContext(new Identity(1, 0, UUID.randomUUID(), "p"));
        PlayerState state = new PlayerState(null, false, false, false);
        AnvilMenu menu = new AnvilMenu(MenuTracker.MENU_INVENTORY_SIZE);
        menu.setItem(player, AnvilMenu.SECOND_INPUT, stack(ItemTypes.BOOK, 5));
        // A shift-click on an input moves it into the first free slot below: the inventory's first main
        // slot. (Slot 0 would read as the hidden drop slot, 0 under the stand-in.)
        ClickHandler.handleClick(player, menu, AnvilMenu.SECOND_INPUT, 0, ClickType.QUICK_MOVE, state);
        assertEquals(5, player.getInventoryStack(9).getCount());
        // The anvil shows the inventory's hotbar after its main rows: hotbar slot 0 is its slot 30.
        player.setInventoryStack(0, stack(ItemTypes.ENCHANTED_BOOK, 2));
        assertEquals(2, menu.getItem(player, 30).getCount());
    }
}
