// Stand-in for the PacketEvents library: the player's health, food and saturation.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerUpdateHealth extends PacketWrapper<WrapperPlayServerUpdateHealth> {
    private float health;
    private int food;
    private float foodSaturation;

    public WrapperPlayServerUpdateHealth(float health, int food, float foodSaturation) {
        super(PacketType.Play.Server.UPDATE_HEALTH);
        this.health = health;
        this.food = food;
        this.foodSaturation = foodSaturation;
    }

    @Override
    public void read() {
        health = readFloat();
        food = readVarInt();
        foodSaturation = readFloat();
    }

    @Override
    public void write() {
        writeFloat(health);
        writeVarInt(food);
        writeFloat(foodSaturation);
    }

    public float getHealth() {
        return health;
    }

    public int getFood() {
        return food;
    }

    public float getFoodSaturation() {
        return foodSaturation;
    }
}
