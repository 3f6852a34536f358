// Stand-in for the PacketEvents library: the client clicks a slot of its open window. The slots
// the client says changed and the item it says it carries are not carried.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Optional;

public final class WrapperPlayClientClickWindow extends PacketWrapper<WrapperPlayClientClickWindow> {
    private int windowId;
    private Optional<Integer> stateId;
    private int slot;
    private int button;
    private WindowClickType windowClickType;

    public WrapperPlayClientClickWindow(int windowId, Optional<Integer> stateId, int slot, int button,
            WindowClickType windowClickType) {
        super(PacketType.Play.Client.CLICK_WINDOW);
        this.windowId = windowId;
        this.stateId = stateId;
        this.slot = slot;
        this.button = button;
        this.windowClickType = windowClickType;
    }

    @Override
    public void read() {
        windowId = readVarInt();
        stateId = Optional.of(readVarInt());
        slot = readShort();
        button = readByte();
        windowClickType = WindowClickType.values()[readVarInt()];
    }

    @Override
    public void write() {
        writeVarInt(windowId);
        writeVarInt(stateId.orElse(0));
        writeShort(slot);
        writeByte(button);
        writeVarInt(windowClickType.ordinal());
    }

    public int getWindowId() {
        return windowId;
    }

    public Optional<Integer> getStateId() {
        return stateId;
    }

    public int getSlot() {
        return slot;
    }

    public int getButton() {
        return button;
    }

    public WindowClickType getWindowClickType() {
        return windowClickType;
    }

    /** The click's mode, in the order of its id on the wire. */
    public enum WindowClickType {
        PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL, UNKNOWN
    }
}
