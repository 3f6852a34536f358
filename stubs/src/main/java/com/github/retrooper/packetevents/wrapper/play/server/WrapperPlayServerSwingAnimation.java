// Stand-in for the PacketEvents library: an entity swings the item in a hand with the item's
// swing animation.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemSwingAnimation;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerSwingAnimation extends PacketWrapper<WrapperPlayServerSwingAnimation> {
    private int entityId;
    private InteractionHand hand;
    private ItemSwingAnimation animation;

    public WrapperPlayServerSwingAnimation(int entityId, InteractionHand hand, ItemSwingAnimation animation) {
        super(PacketType.Play.Server.SWING_ANIMATION);
        this.entityId = entityId;
        this.hand = hand;
        this.animation = animation;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        hand = readEnum(InteractionHand.values());
        animation = new ItemSwingAnimation(readEnum(ItemSwingAnimation.Type.values()), readVarInt());
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeEnum(hand);
        writeEnum(animation.getType());
        writeVarInt(animation.getDuration());
    }

    public int getEntityId() {
        return entityId;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public ItemSwingAnimation getAnimation() {
        return animation;
    }
}
