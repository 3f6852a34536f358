// Stand-in for the PacketEvents library: the client types a name into the anvil's text field.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientNameItem extends PacketWrapper<WrapperPlayClientNameItem> {
    private String itemName;

    public WrapperPlayClientNameItem(String itemName) {
        super(PacketType.Play.Client.NAME_ITEM);
        this.itemName = itemName;
    }

    @Override
    public void read() {
        itemName = readString();
    }

    @Override
    public void write() {
        writeString(itemName);
    }

    public String getItemName() {
        return itemName;
    }
}
