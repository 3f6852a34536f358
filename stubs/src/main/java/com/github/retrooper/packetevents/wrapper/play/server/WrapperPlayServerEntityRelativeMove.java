// Stand-in for the PacketEvents library: moves an entity by an offset, given at once or as timed
// steps. Layout: the VarInt entity id, the delta (a VarInt step count; with no steps, the offset
// as three doubles; else each step's offset and ticks), the ground flag.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.vector.vecdelta.SingleVecDelta;
import com.github.retrooper.packetevents.protocol.vector.vecdelta.SteppedVecDelta;
import com.github.retrooper.packetevents.protocol.vector.vecdelta.VecDelta;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;

public final class WrapperPlayServerEntityRelativeMove extends PacketWrapper<WrapperPlayServerEntityRelativeMove> {
    private int entityId;
    private double deltaX;
    private double deltaY;
    private double deltaZ;
    /** Empty (or null) for a single offset. */
    private List<SteppedVecDelta.Step> steps;
    private boolean onGround;

    public WrapperPlayServerEntityRelativeMove(int entityId, double deltaX, double deltaY, double deltaZ,
                                               boolean onGround) {
        super(PacketType.Play.Server.ENTITY_RELATIVE_MOVE);
        this.entityId = entityId;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.deltaZ = deltaZ;
        this.steps = List.of();
        this.onGround = onGround;
    }

    public WrapperPlayServerEntityRelativeMove(int entityId, VecDelta delta, boolean onGround) {
        this(entityId, 0, 0, 0, onGround);
        if (delta instanceof SingleVecDelta single) {
            deltaX = single.dx();
            deltaY = single.dy();
            deltaZ = single.dz();
        } else {
            steps = ((SteppedVecDelta) delta).steps();
        }
    }

    @Override
    public void read() {
        entityId = readVarInt();
        steps = readSteps(this);
        deltaX = steps.isEmpty() ? readDouble() : 0;
        deltaY = steps.isEmpty() ? readDouble() : 0;
        deltaZ = steps.isEmpty() ? readDouble() : 0;
        onGround = readBoolean();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeSteps(this, steps);
        if (steps == null || steps.isEmpty()) {
            writeDouble(deltaX);
            writeDouble(deltaY);
            writeDouble(deltaZ);
        }
        writeBoolean(onGround);
    }

    public int getEntityId() {
        return entityId;
    }

    public VecDelta getDelta() {
        return delta(deltaX, deltaY, deltaZ, steps);
    }

    /** The whole offset: the single one, or the sum of the steps. */
    public double getDeltaX() {
        return steps == null || steps.isEmpty() ? deltaX : steps.stream().mapToDouble(SteppedVecDelta.Step::dx).sum();
    }

    public double getDeltaY() {
        return steps == null || steps.isEmpty() ? deltaY : steps.stream().mapToDouble(SteppedVecDelta.Step::dy).sum();
    }

    public double getDeltaZ() {
        return steps == null || steps.isEmpty() ? deltaZ : steps.stream().mapToDouble(SteppedVecDelta.Step::dz).sum();
    }

    public boolean isOnGround() {
        return onGround;
    }

    static VecDelta delta(double deltaX, double deltaY, double deltaZ, List<SteppedVecDelta.Step> steps) {
        return steps == null || steps.isEmpty() ? new SingleVecDelta(deltaX, deltaY, deltaZ) : new SteppedVecDelta(steps);
    }

    static List<SteppedVecDelta.Step> readSteps(PacketWrapper<?> in) {
        return in.readList(w -> new SteppedVecDelta.Step(w.readDouble(), w.readDouble(), w.readDouble(), w.readVarInt()));
    }

    static void writeSteps(PacketWrapper<?> out, List<SteppedVecDelta.Step> steps) {
        out.writeList(steps == null ? List.of() : steps, (w, step) -> {
            w.writeDouble(step.dx());
            w.writeDouble(step.dy());
            w.writeDouble(step.dz());
            w.writeVarInt(step.ticks());
        });
    }
}
