// Stand-in for the PacketEvents library: the interpolation steps of a minecart's movement.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;

public final class WrapperPlayServerMoveMinecart extends PacketWrapper<WrapperPlayServerMoveMinecart> {
    private int entityId;
    private List<MinecartStep> lerpSteps;

    public WrapperPlayServerMoveMinecart(int entityId, List<MinecartStep> lerpSteps) {
        super(PacketType.Play.Server.MOVE_MINECART);
        this.entityId = entityId;
        this.lerpSteps = lerpSteps;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        lerpSteps = readList(w -> new MinecartStep(w.readVector3d(), w.readVector3d(), w.readFloat(), w.readFloat(),
                w.readFloat()));
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeList(lerpSteps, (w, step) -> {
            w.writeVector3d(step.getPosition());
            w.writeVector3d(step.getMovement());
            w.writeFloat(step.getYaw());
            w.writeFloat(step.getPitch());
            w.writeFloat(step.getWeight());
        });
    }

    public int getEntityId() {
        return entityId;
    }

    public List<MinecartStep> getLerpSteps() {
        return lerpSteps;
    }

    /** One step: position, movement, yaw, pitch and the step's weight. */
    public static final class MinecartStep {
        private final Vector3d position;
        private final Vector3d movement;
        private final float yaw;
        private final float pitch;
        private final float weight;

        public MinecartStep(Vector3d position, Vector3d movement, float yaw, float pitch, float weight) {
            this.position = position;
            this.movement = movement;
            this.yaw = yaw;
            this.pitch = pitch;
            this.weight = weight;
        }

        public Vector3d getPosition() {
            return position;
        }

        public Vector3d getMovement() {
            return movement;
        }

        public float getYaw() {
            return yaw;
        }

        public float getPitch() {
            return pitch;
        }

        public float getWeight() {
            return weight;
        }
    }
}
