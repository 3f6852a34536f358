package app.epsilon;

import com.github.retrooper.packetevents.protocol.packettype.PacketType.Play.Client;
import com.github.retrooper.packetevents.protocol.packettype.PacketType.Play.Server;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindowButton;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientCloseWindow;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientNameItem;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerCloseWindow;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerOpenWindow;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetPlayerInventory;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetSlot;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateAttributes;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowItems;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowProperty;

import java.util.List;
import java.util.Optional;

/**
 * The window the player has open, as the client sees it, and the player's own attributes. An
 * anvil gets its AnvilMenu, which takes the clicks (ClickHandler) and the typed names; a lectern
 * gets its BookPageState, which takes the page buttons. Each click goes to the checks as a
 * ClickRequest, each page button as a PageTurn. The items the server puts in the slots go to the
 * session's inventory (window 0, or the player's slots of an anvil), the anvil's own slots and
 * cursor, and the lectern's book; their items are read through the session's PacketMapper.
 */
final class MenuTracker {
    /** Menu types by their id in the menu registry of the stand-in's version (26.1). */
    static final int ANVIL = 8;
    static final int LECTERN = 17;
    /** The player's main inventory and hotbar, shown below a menu's own slots. */
    static final int MENU_INVENTORY_SIZE = 36;
    /** The lectern's data value that holds the page shown. */
    static final int PAGE_PROPERTY = 0;

    /** The id of the open window; 0 is the player's own inventory, open when no other is. */
    private int windowId;
    private AnvilMenu anvil;
    private BookPageState book;
    /** The page the lectern shows, as the server last said. */
    private int page;
    private final AttributeTracker attributes = new AttributeTracker();

    /** Hands the packet to the open menu or to the attribute tracker, when it is theirs. */
    void handle(PlayerContext context, PacketTypeCommon type, PacketPayload payload) {
        ByteInput input = context.connection();
        if (type == Server.OPEN_WINDOW) {
            var open = PacketUtil.readPacket(new WrapperPlayServerOpenWindow(0, 0), input, payload, context.registry());
            windowId = open.getContainerId();
            anvil = open.getType() == ANVIL ? new AnvilMenu(MENU_INVENTORY_SIZE) : null;
            book = open.getType() == LECTERN ? new BookPageState() : null;
            page = 0;
        } else if (type == Server.CLOSE_WINDOW) {
            close(PacketUtil.readPacket(new WrapperPlayServerCloseWindow(0), input, payload, context.registry()).getWindowId());
        } else if (type == Client.CLOSE_WINDOW) {
            close(PacketUtil.readPacket(new WrapperPlayClientCloseWindow(0), input, payload, context.registry()).getWindowId());
        } else if (type == Server.WINDOW_PROPERTY) {
            var property = PacketUtil.readPacket(new WrapperPlayServerWindowProperty(0, 0, 0), input, payload, context.registry());
            if (book != null && property.getWindowId() == windowId && property.getId() == PAGE_PROPERTY) {
                // The page shown before stays in the history: a link clicked on it late still counts.
                book.recordSnapshot(context.getStats());
                book.setPageIndex(property.getValue());
                page = property.getValue();
            }
        } else if (type == Client.CLICK_WINDOW) {
            click(context, PacketUtil.readPacket(new WrapperPlayClientClickWindow(0, Optional.empty(), 0, 0,
                    WrapperPlayClientClickWindow.WindowClickType.PICKUP), input, payload, context.registry()));
        } else if (type == Client.NAME_ITEM) {
            var name = PacketUtil.readPacket(new WrapperPlayClientNameItem(""), input, payload, context.registry());
            if (anvil != null) {
                anvil.rename(context, name.getItemName());
            }
        } else if (type == Client.CLICK_WINDOW_BUTTON) {
            var button = PacketUtil.readPacket(new WrapperPlayClientClickWindowButton(0, 0), input, payload, context.registry());
            if (book != null && button.getWindowId() == windowId) {
                context.handle(new PageTurn(button.getButtonId(),
                        book.canTurnTo(button.getButtonId(), page, context.getStats())));
            }
        } else if (type == Server.WINDOW_ITEMS) {
            var items = PacketUtil.readPacket(new WrapperPlayServerWindowItems(0, 0, List.of(), List.of(), null, 0),
                    input, payload, context.registry());
            // The slots' stacks, then the cursor's.
            List<Actor> stacks = context.mapper().wrapPackets(type, payload);
            for (int slot = 0; slot < stacks.size() - 1; slot++) {
                setSlot(context, items.getWindowId(), slot, stacks.get(slot));
            }
            if (anvil != null && items.getWindowId() == windowId) {
                anvil.cursor = Optional.of(stacks.getLast());
            }
        } else if (type == Server.SET_SLOT) {
            var slot = PacketUtil.readPacket(new WrapperPlayServerSetSlot(0, 0, 0, null, 0), input, payload, context.registry());
            setSlot(context, slot.getWindowId(), slot.getSlot(), context.mapper().wrapPackets(type, payload).getFirst());
        } else if (type == Server.SET_CURSOR_ITEM) {
            Actor cursor = context.mapper().wrapPackets(type, payload).getFirst();
            if (anvil != null) {
                anvil.cursor = Optional.of(cursor);
            }
        } else if (type == Server.SET_PLAYER_INVENTORY) {
            var slot = PacketUtil.readPacket(new WrapperPlayServerSetPlayerInventory(0, null, 0), input, payload, context.registry());
            context.setInventoryStack(slot.getSlot(), context.mapper().wrapPackets(type, payload).getFirst());
        } else if (type == Server.UPDATE_ATTRIBUTES) {
            var update = PacketUtil.readPacket(new WrapperPlayServerUpdateAttributes(0, List.of()),
                    input, payload, context.registry());
            // Only the player's own attributes are tracked.
            if (update.getEntityId() == context.entityId()) {
                attributes.update(update.getProperties());
            }
        }
    }

    /**
     * A click in the open window: an anvil's clicks are judged and applied by ClickHandler,
     * others are only matched against the open window's id. The cursor is read before the click.
     * A click of no known mode (UNKNOWN) has no logic in ClickHandler; the checks judge its type.
     */
    private void click(PlayerContext context, WrapperPlayClientClickWindow click) {
        ClickType clickType = ClickType.valueOf(click.getWindowClickType().name());
        boolean valid = click.getWindowId() == windowId;
        boolean hasCursorItem = false;
        if (valid && anvil != null && clickType != ClickType.UNKNOWN) {
            PlayerState profile = context.input().playerState();
            hasCursorItem = !anvil.cursor.orElseThrow().isEmpty();
            valid = ClickHandler.isClickAllowed(context, anvil, click.getSlot(), click.getButton(), clickType, profile);
            if (valid) {
                ClickHandler.handleClick(context, anvil, click.getSlot(), click.getButton(), clickType, profile);
            }
        }
        context.handle(new ClickRequest(clickType, valid, hasCursorItem));
    }

    /**
     * A slot as the server sets it: of the player's own window (0), the inventory's slots; of the
     * open window, the anvil's slots (its lower ones are the inventory's) or the lectern's book.
     */
    private void setSlot(PlayerContext context, int window, int slot, Actor stack) {
        if (window == 0) {
            int index = inventoryIndex(slot);
            if (index >= 0) {
                context.setInventoryStack(index, stack);
            }
        } else if (window == windowId && anvil != null && slot >= 0 && slot < anvil.size()) {
            anvil.setSlot(context, slot, stack);
        } else if (window == windowId && book != null && slot == 0) {
            book.loadBook(stack, context.getStats());
        }
    }

    /**
     * The inventory index that a slot of the player's own window shows: armour 5-8 (head first),
     * main rows 9-35, hotbar 36-44, off hand 45; -1 for the crafting slots 0-4.
     */
    static int inventoryIndex(int slot) {
        if (slot >= 5 && slot <= 8) {
            return 44 - slot;
        }
        if (slot == 45) {
            return 40;
        }
        return slot >= 9 && slot <= 44 ? slot % 36 : -1;
    }

    /** Closing a window other than the open one changes nothing; the player's inventory stays open. */
    private void close(int id) {
        if (id == windowId) {
            windowId = 0;
            anvil = null;
            book = null;
        }
    }

    int windowId() {
        return windowId;
    }

    AnvilMenu anvil() {
        return anvil;
    }

    BookPageState book() {
        return book;
    }

    AttributeTracker attributes() {
        return attributes;
    }

    /** A page button of the lectern, and whether the book's state allows it. */
    record PageTurn(int button, boolean allowed) implements Event {
    }
}
