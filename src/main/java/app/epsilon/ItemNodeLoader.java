package app.epsilon;

import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.netty.buffer.UnpooledByteBufAllocationHelper;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEquipment;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetCursorItem;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetPlayerInventory;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetSlot;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The node loader of a session: reads the item stacks that a packet carries into nodes, one per
 * stack in packet order, on the player's connection. Of the packets read through PacketMapper the
 * entity equipment packet and the window packets (a window's items, one slot, the cursor, one
 * inventory slot) carry items. Nothing in the program builds scopes, pages or nodes through it, so
 * those members refuse.
 */
final class ItemNodeLoader implements NodeLoader {
    /** The packet names no stack size; an item that sets none stacks to 64. */
    private static final int STACK_SIZE = 64;
    private static final String AIR = ItemTypes.AIR.getName().toString();

    private final ByteInput input;
    private final PacketRegistryHolder registry;

    ItemNodeLoader(ByteInput input, PacketRegistryHolder registry) {
        this.input = input;
        this.registry = registry;
    }

    /**
     * The stacks of the named packet, whose data starts with its packet id; one node per slot
     * entry, and for a window's items the cursor's stack after those of the slots.
     */
    @Override
    public List<NbtData> parseList(String packetName, byte[] data) {
        PacketWrapper<?> wrapper = switch (packetName) {
            case "ENTITY_EQUIPMENT" -> new WrapperPlayServerEntityEquipment(0, List.of());
            case "WINDOW_ITEMS" -> new WrapperPlayServerWindowItems(0, 0, List.of(), List.of(), null, 0);
            case "SET_SLOT" -> new WrapperPlayServerSetSlot(0, 0, 0, null, 0);
            case "SET_CURSOR_ITEM" -> new WrapperPlayServerSetCursorItem(null, 0);
            case "SET_PLAYER_INVENTORY" -> new WrapperPlayServerSetPlayerInventory(0, null, 0);
            default -> throw new IllegalArgumentException("no items to read in " + packetName);
        };
        Object buffer = UnpooledByteBufAllocationHelper.copiedBuffer(data);
        try {
            ByteBufHelper.readVarInt(buffer);
            wrapper.setBuffer(buffer);
            wrapper.setClientVersion(input.user().getClientVersion());
            wrapper.setServerVersion(input.version());
            wrapper.setRegistryHolder(registry);
            wrapper.read();
        } finally {
            ByteBufHelper.release(buffer);
        }
        return switch (wrapper) {
            case WrapperPlayServerEntityEquipment equipment -> equipment.getEquipment().stream()
                    .<NbtData>map(entry -> new ItemNode(entry.getItem().toString(), entry.getCount()))
                    .toList();
            case WrapperPlayServerWindowItems window -> {
                List<NbtData> nodes = new ArrayList<>();
                for (int i = 0; i < window.getItems().size(); i++) {
                    nodes.add(new ItemNode(window.getItems().get(i).toString(), window.getCounts().get(i)));
                }
                nodes.add(new ItemNode(window.getCarriedItem().toString(), window.getCarriedCount()));
                yield nodes;
            }
            case WrapperPlayServerSetSlot slot -> List.of(new ItemNode(slot.getItem().toString(), slot.getCount()));
            case WrapperPlayServerSetCursorItem cursor ->
                    List.of(new ItemNode(cursor.getItem().toString(), cursor.getCount()));
            case WrapperPlayServerSetPlayerInventory slot ->
                    List.of(new ItemNode(slot.getItem().toString(), slot.getCount()));
            default -> throw new IllegalStateException();
        };
    }

    @Override
    public Scope2 getRoot() {
        throw unsupported("scopes");
    }

    @Override
    public NbtPair findEntry(Decision limit) {
        throw unsupported("pages");
    }

    @Override
    public void register(Decision limit) {
        throw unsupported("pages");
    }

    @Override
    public NbtData createNode(String content, int depth, byte[] content2) {
        throw unsupported("nodes");
    }

    @Override
    public NbtData readNode(byte[] data) {
        throw unsupported("nodes");
    }

    private static UnsupportedOperationException unsupported(String what) {
        return new UnsupportedOperationException("the item node loader keeps no " + what);
    }

    /**
     * One item stack as a node: the item's registry name and its count. Air, or no items, is
     * empty. Actor reads the type, the count and the capacity; the rest of the node contract has
     * no caller.
     */
    private record ItemNode(String type, int count) implements NbtData {
        @Override
        public String getType() {
            return type;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public int getCapacity() {
            return STACK_SIZE;
        }

        @Override
        public boolean isEmpty() {
            return AIR.equals(type) || count <= 0;
        }

        @Override
        public String getName() {
            throw unsupported();
        }

        @Override
        public int getSize() {
            throw unsupported();
        }

        @Override
        public void setDepth(int depth) {
            throw unsupported();
        }

        @Override
        public NbtData copy() {
            throw unsupported();
        }

        @Override
        public NbtData getChild(String key) {
            throw unsupported();
        }

        @Override
        public NbtData getParent() {
            throw unsupported();
        }

        @Override
        public boolean hasChild(String key) {
            throw unsupported();
        }

        @Override
        public NbtTag getTagByName(String name) {
            throw unsupported();
        }

        @Override
        public byte[] getBytes(String path) {
            throw unsupported();
        }

        @Override
        public void putBytes(String path, byte[] data) {
            throw unsupported();
        }

        @Override
        public void setSize(int size) {
            throw unsupported();
        }

        @Override
        public String getKey() {
            throw unsupported();
        }

        @Override
        public void remove(String key) {
            throw unsupported();
        }

        @Override
        public byte[] toBytes() {
            throw unsupported();
        }

        @Override
        public boolean merge(NbtData other) {
            throw unsupported();
        }

        @Override
        public boolean mergeExcept(NbtData other, Set exclude) {
            throw unsupported();
        }

        @Override
        public int getDepth() {
            throw unsupported();
        }

        @Override
        public Map getEntries() {
            throw unsupported();
        }

        @Override
        public Set getKeys() {
            throw unsupported();
        }

        @Override
        public List getList() {
            throw unsupported();
        }

        @Override
        public void setList(List keys) {
            throw unsupported();
        }

        @Override
        public boolean isValid() {
            throw unsupported();
        }

        @Override
        public Optional getOptional() {
            throw unsupported();
        }

        @Override
        public Optional getOptionalValue() {
            throw unsupported();
        }

        @Override
        public String getValue() {
            throw unsupported();
        }

        private static UnsupportedOperationException unsupported() {
            return new UnsupportedOperationException("an item node is a type and a count");
        }
    }
}
