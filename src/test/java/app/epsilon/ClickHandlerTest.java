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
        AnvilMenu menu = new AnvilMenu(PlayerContext.INVENTORY_SIZE);
        menu.setItem(player, 5, stack(ItemTypes.BOOK, 5));

        assertTrue(ClickHandler.isClickAllowed(player, menu, 5, 0, ClickType.QUICK_MOVE, state));
        assertTrue(ClickHandler.handleClick(player, menu, 5, 0, ClickType.QUICK_MOVE, state));
        assertTrue(menu.slots[5].isEmpty());
        assertEquals(ItemTypes.BOOK, menu.slots[AnvilMenu.FIRST_INPUT].getType());
        assertEquals(5, menu.slots[AnvilMenu.FIRST_INPUT].getCount());
    }
}
