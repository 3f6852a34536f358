// Stand-in for the PacketEvents library: moves an entity by an offset, given at once or as timed
// steps. Layout: the VarInt entity id, the delta (a flag, then one offset or the steps), the
// ground flag.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.vector.vecdelta.SingleVecDelta;
import com.github.retrooper.packetevents.protocol.vector.vecdelta.SteppedVecDelta;
import com.github.retrooper.packetevents.protocol.vector.vecdelta.VecDelta;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerEntityRelativeMove extends PacketWrapper<WrapperPlayServerEntityRelativeMove> {
    private int entityId;
    private VecDelta delta;
    private boolean onGround;

    public WrapperPlayServerEntityRelativeMove(int entityId, double deltaX, double deltaY, double deltaZ,
                                               boolean onGround) {
        this(entityId, new SingleVecDelta(deltaX, deltaY, deltaZ), onGround);
    }

    public WrapperPlayServerEntityRelativeMove(int entityId, VecDelta delta, boolean onGround) {
        super(PacketType.Play.Server.ENTITY_RELATIVE_MOVE);
        this.entityId = entityId;
        this.delta = delta;
        this.onGround = onGround;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        delta = readVecDelta(this);
        onGround = readBoolean();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeVecDelta(this, delta);
        writeBoolean(onGround);
    }

    public int getEntityId() {
        return entityId;
    }

    public VecDelta getDelta() {
        return delta;
    }

    /** The whole offset: the single one, or the sum of the steps. */
    public double getDeltaX() {
        return delta instanceof SteppedVecDelta s ? s.steps().stream().mapToDouble(SteppedVecDelta.Step::dx).sum()
                : ((SingleVecDelta) delta).dx();
    }

    public double getDeltaY() {
        return delta instanceof SteppedVecDelta s ? s.steps().stream().mapToDouble(SteppedVecDelta.Step::dy).sum()
                : ((SingleVecDelta) delta).dy();
    }

    public double getDeltaZ() {
        return delta instanceof SteppedVecDelta s ? s.steps().stream().mapToDouble(SteppedVecDelta.Step::dz).sum()
                : ((SingleVecDelta) delta).dz();
    }

    public boolean isOnGround() {
        return onGround;
    }

    /** A flag (true: steps), then the offset as three doubles, or the steps with their ticks. */
    static VecDelta readVecDelta(PacketWrapper<?> in) {
        if (!in.readBoolean()) return new SingleVecDelta(in.readDouble(), in.readDouble(), in.readDouble());
        return new SteppedVecDelta(in.readList(w -> new SteppedVecDelta.Step(w.readDouble(), w.readDouble(),
                w.readDouble(), w.readVarInt())));
    }

    static void writeVecDelta(PacketWrapper<?> out, VecDelta delta) {
        if (delta instanceof SteppedVecDelta stepped) {
            out.writeBoolean(true);
            out.writeList(stepped.steps(), (w, step) -> {
                w.writeDouble(step.dx());
                w.writeDouble(step.dy());
                w.writeDouble(step.dz());
                w.writeVarInt(step.ticks());
            });
        } else {
            SingleVecDelta single = (SingleVecDelta) delta;
            out.writeBoolean(false);
            out.writeDouble(single.dx());
            out.writeDouble(single.dy());
            out.writeDouble(single.dz());
        }
    }
}
