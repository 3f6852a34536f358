// Stand-in for the PacketEvents library: the client's settings (language, view distance, chat,
// skin parts, main hand, text filtering, server listing, particles).
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientSettings extends PacketWrapper<WrapperPlayClientSettings> {
    private String locale;
    private int viewDistance;
    private int chatVisibility;
    private boolean chatColors;
    private int visibleSkinSections;
    private int mainHand;
    private boolean textFilteringEnabled;
    private boolean allowServerListings;
    private int particleStatus;

    public WrapperPlayClientSettings(String locale, int viewDistance, int chatVisibility, boolean chatColors,
            int visibleSkinSections, int mainHand, boolean textFilteringEnabled, boolean allowServerListings,
            int particleStatus) {
        super(PacketType.Play.Client.CLIENT_SETTINGS);
        this.locale = locale;
        this.viewDistance = viewDistance;
        this.chatVisibility = chatVisibility;
        this.chatColors = chatColors;
        this.visibleSkinSections = visibleSkinSections;
        this.mainHand = mainHand;
        this.textFilteringEnabled = textFilteringEnabled;
        this.allowServerListings = allowServerListings;
        this.particleStatus = particleStatus;
    }

    @Override
    public void read() {
        locale = readString();
        viewDistance = readByte();
        chatVisibility = readVarInt();
        chatColors = readBoolean();
        visibleSkinSections = readUnsignedByte();
        mainHand = readVarInt();
        textFilteringEnabled = readBoolean();
        allowServerListings = readBoolean();
        particleStatus = readVarInt();
    }

    @Override
    public void write() {
        writeString(locale);
        writeByte(viewDistance);
        writeVarInt(chatVisibility);
        writeBoolean(chatColors);
        writeByte(visibleSkinSections);
        writeVarInt(mainHand);
        writeBoolean(textFilteringEnabled);
        writeBoolean(allowServerListings);
        writeVarInt(particleStatus);
    }
}
