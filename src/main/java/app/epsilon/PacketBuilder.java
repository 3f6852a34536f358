package app.epsilon;

import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientTickEnd;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerPositionAndRotation;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerRotation;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientVehicleMove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityVelocity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerVehicleMove;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Static helpers that turn movement and teleport records into packetevents wrappers, plus lazy
 * per-slot resolution of the int values they use.
 */
final class PacketBuilder {
 
    /**
     * These initializers run at class load. If a slot fails to link, its LinkageError leaves the
     * static initializer unchanged, and the class is unusable afterwards.
     */
    private static final int bitD = bitDValue();
 
    private static final int bitA = bitAValue();
 
    private static final int bitE = bitEValue();
 
    private static final int bitB = bitBValue();
 
    private static final int bitC = bitCValue();
 
    private PacketBuilder() {
    }
 
    /**
     * Every wrapper field comes straight from the target built by record.toPacket(). The relative
     * flags pass through untouched, so the receiver decides which coordinates are offsets.
     */
    static PacketWrapper teleportPacket(LocationRecord record) {
        TeleportTarget target = record.toPacket();
        return new WrapperPlayServerPlayerPositionAndLook(
            target.id(),
            new Vector3d(
                target.x(),
                target.y(),
                target.z()
            ),
            new Vector3d(target.deltaX(), target.deltaY(), target.deltaZ()),
            target.yaw(),
            target.pitch(),
            target.relativeFlag()
        );
    }
 
    /**
     * Returns an immutable two-element list. The vehicle move built from the start point comes
     * first, then a velocity for lastId built from the end values; callers that send in list order
     * keep this order.
     */
    static List vehiclePackets(AimCandidate vehicle) {
        return List.of(
            new WrapperPlayServerVehicleMove(
                new Vector3d(vehicle.startX(), vehicle.startY(), vehicle.startZ()),
                vehicle.yaw(),
                vehicle.pitch()
            ),
            new WrapperPlayServerEntityVelocity(
                vehicle.lastId(),
                new Vector3d(vehicle.endX(), vehicle.endY(), vehicle.endZ())
            )
        );
    }
 
    /**
     * Packs the three booleans into a single byte-typed entity data entry at the index given by
     * slotValue10.
     */
    static PacketWrapper entityMetadata(
        int entityId,
        boolean active,
        boolean alternate,
        boolean extra
    ) {
        // activeBits ends up 1 when active and 0 otherwise; the slot checks around it only decide
        // how the block is left.
        int activeBits;
        activeDone: {
            if (active) {
                activeBits = 1;
            } else {
                activeBits = 0;
                if (slotValue5() != 0) {
                    break activeDone;
                }
            }
            while (true) {
                if (slotValue6() == 0) {
                    break;
                }
            }
        }
        // alternate contributes slotValue9 only when active is also true. alternate on its own
        // adds nothing.
        int alternateBits;
        alternateDone: {
            alternateSet: {
                if (active) {
                    if (slotValue7() == 0) {
                        while (true) {
                            if (slotValue7() == 0) {
                                break;
                            }
                        }
                    }
                    if (alternate) {
                        if (slotValue8() == 0) {
                            while (true) {
                                if (slotValue8() == 0) {
                                    break;
                                }
                            }
                        }
                        alternateBits = slotValue9();
                        break alternateSet;
                    }
                }
                alternateBits = 0;
                if (slotValue6() != 0) {
                    break alternateDone;
                }
            }
            while (true) {
                if (slotValue7() == 0) {
                    break;
                }
            }
        }
        // Bits are combined with OR, so overlapping values do not add up. For example, active true
        // with alternate and extra false gives flags 1 and a byte of 1.
        int flags = activeBits | alternateBits;
        int extraBits;
        extraDone: {
            if (extra) {
                extraBits = bitCValue();
            } else {
                extraBits = 0;
                if (slotValue5() != 0) {
                    break extraDone;
                }
            }
            while (true) {
                if (slotValue5() == 0) {
                    break;
                }
            }
        }
        // The cast keeps only the low eight bits of flags | extraBits. Higher bits in a resolved
        // value are dropped.
        return new WrapperPlayServerEntityMetadata(
            entityId,
            List.of(
                new EntityData(
                    slotValue10(),
                    EntityDataTypes.BYTE,
                    (byte) (flags | extraBits)
                )
            )
        );
    }
 
    static boolean isOnGround(PlayerMovement movement) {
        return movement.onGround();
    }
 
    static boolean isActive(StateFlag flag) {
        return flag.isActive();
    }
 
    /**
     * Returns null when record is null or the target's entity id differs from slotValue11. A null
     * target with a non-null record throws.
     */
    static LocationRecord mergeTeleport(
        TeleportTarget target,
        LocationRecord record
    ) {
        if (record != null) {
            if (slotValue6() == 0) {
                while (true) {
                    if (slotValue8() == 0) {
                        break;
                    }
                }
            }
            if (target.id() == slotValue11()) {
                if (record.matches(
                    target.x(),
                    target.y(),
                    target.z(),
                    target.deltaX(),
                    target.deltaY(),
                    target.deltaZ()
                )) {
                    // The same instance comes back when position and delta are unchanged, so
                    // callers can detect no change by identity.
                    return record;
                }
                // A changed target replaces position and delta but keeps the ground state of the
                // previous record.
                return new LocationRecord(
                    target.x(),
                    target.y(),
                    target.z(),
                    target.deltaX(),
                    target.deltaY(),
                    target.deltaZ(),
                    record.onGround()
                );
            }
            if (slotValue6() != 0) {
                return null;
            }
        }
        while (true) {
            if (slotValue7() == 0) {
                break;
            }
        }
        return null;
    }
 
    /**
     * True only when the movement carries a teleport target whose entity id equals slotValue12. A
     * missing target gives false.
     */
    static boolean matchesTeleport(PlayerMovement movement) {
        TeleportTarget target = movement.teleportTarget();
        boolean matches;
        decided: {
            if (target != null) {
                if (slotValue7() == 0) {
                    while (true) {
                        if (slotValue5() == 0) {
                            break;
                        }
                    }
                }
                if (target.id() == slotValue12()) {
                    if (slotValue7() == 0) {
                        while (true) {
                            if (slotValue5() == 0) {
                                break;
                            }
                        }
                    }
                    matches = true;
                    break decided;
                }
            }
            matches = false;
            if (slotValue8() != 0) {
                return matches;
            }
        }
        while (true) {
            if (slotValue8() == 0) {
                break;
            }
        }
        return matches;
    }
 
    static List clientPackets(
        PlacedSnapshot snapshot,
        ByteInput input
    ) {
        // This is only the initial capacity; the list grows if more packets are added.
        List packets = new ArrayList<>(slotValue13());
        movementAdded: {
            // On foot, one combined position and rotation packet carries the whole movement.
            if (snapshot.vehicle() == null) {
                Location location = new Location(
                    snapshot.x(),
                    snapshot.y(),
                    snapshot.z(),
                    snapshot.yaw(),
                    snapshot.pitch()
                );
                packets.add(
                    new WrapperPlayClientPlayerPositionAndRotation(
                        location,
                        snapshot.onGround()
                    )
                );
            } else {
                // In a vehicle the player packet carries rotation only; position is sent only
                // through the vehicle move that follows, whose last argument is always false here.
                AimCandidate vehicle = snapshot.vehicle();
                packets.add(
                    new WrapperPlayClientPlayerRotation(
                        snapshot.yaw(),
                        snapshot.pitch(),
                        snapshot.onGround()
                    )
                );
                packets.add(
                    new WrapperPlayClientVehicleMove(
                        new Vector3d(vehicle.startX(), vehicle.startY(), vehicle.startZ()),
                        vehicle.yaw(),
                        vehicle.pitch(),
                        false
                    )
                );
                if (slotValue5() != 0) {
                    break movementAdded;
                }
            }
            while (true) {
                if (slotValue7() == 0) {
                    break;
                }
            }
        }
        // The tick end packet is appended after the movement packets, so when present it is always
        // last in the list.
        if (input.tickEnd()) {
            if (slotValue8() == 0) {
                while (true) {
                    if (slotValue7() == 0) {
                        break;
                    }
                }
            }
            packets.add(new WrapperPlayClientClientTickEnd());
            if (slotValue8() != 0) {
                return packets;
            }
        }
        while (true) {
            if (slotValue6() == 0) {
                break;
            }
        }
        return packets;
    }
 
    /**
     * Returns null when the movement has no position or its entity id differs from slotValue11.
     */
    static PositionUpdate buildMovement(
        PlayerMovement movement,
        ByteInput input
    ) {
        if (movement.hasPosition()) {
            if (movement.entityId() == slotValue11()) {
                Location location = new Location(
                    movement.x(),
                    movement.y(),
                    movement.z(),
                    movement.yaw(),
                    movement.pitch()
                );
                // Ground state is read from movement.location(), not from the movement itself, and
                // the second field receives input.tickEnd().
                return new PositionUpdate(
                    new WrapperPlayClientPlayerPositionAndRotation(
                        location,
                        movement.location().onGround()
                    ),
                    input.tickEnd()
                );
            }
            if (slotValue6() != 0) {
                return null;
            }
        }
        while (true) {
            if (slotValue7() == 0) {
                break;
            }
        }
        return null;
    }
 
    /**
     * Slot 0. The first call resolves through the bootstrap handle and caches either the value or
     * the LinkageError. Later calls reuse the value or rethrow the same error.
     */
    private static int bitDValue() {
        ConstantLink cached = ConstantLink.cells.get(0);
        if (cached == null) {
            try {
                // keep may return a result another thread stored first. The returned cell is used,
                // not the local attempt.
                cached = ConstantLink.keep(
                    0,
                    ConstantLink.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "d",
                        int.class,
                        2122703908665386988L,
                        -1765208853
                    ),
                    null
                );
            } catch (LinkageError error) {
                cached = ConstantLink.keep(0, null, error);
            }
        }
        return (int) cached.get();
    }
 
    /**
     * Slot 1 caches the handle for ConstantDecoder.a, and every value slot resolves through this
     * one handle.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantLink cached = ConstantLink.cells.get(1);
        if (cached == null) {
            try {
                cached = ConstantLink.keep(
                    1,
                    MethodHandles.lookup()
                        .findStatic(
                            ConstantDecoder.class,
                            "a",
                            bootstrapType()
                        ),
                    null
                );
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError, so that here too
                // only LinkageError is cached and rethrown.
                cached = ConstantLink.keep(1, null, ConstantLink.failure(error));
            } catch (LinkageError error) {
                cached = ConstantLink.keep(1, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }
 
    /**
     * Must match the arguments passed to constant(): a lookup, a name, the requested class, a long
     * and an int.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
            Object.class,
            new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                Class.class,
                long.class,
                int.class,
            }
        );
    }
 
    /**
     * Slot 2; same caching rules as slot 0.
     */
    private static int bitAValue() {
        ConstantLink cached = ConstantLink.cells.get(2);
        if (cached == null) {
            try {
                cached = ConstantLink.keep(
                    2,
                    ConstantLink.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "a",
                        int.class,
                        813881852087627365L,
                        -1534165919
                    ),
                    null
                );
            } catch (LinkageError error) {
                cached = ConstantLink.keep(2, null, error);
            }
        }
        return (int) cached.get();
    }
 
    /**
     * Slot 3; same caching rules as slot 0.
     */
    private static int bitEValue() {
        ConstantLink cached = ConstantLink.cells.get(3);
        if (cached == null) {
            try {
                cached = ConstantLink.keep(
                    3,
                    ConstantLink.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "b",
                        int.class,
                        3084475368058728207L,
                        1292567289
                    ),
                    null
                );
            } catch (LinkageError error) {
                cached = ConstantLink.keep(3, null, error);
            }
        }
        return (int) cached.get();
    }
 
    /**
     * Slot 4; same caching rules as slot 0.
     */
    private static int bitBValue() {
        ConstantLink cached = ConstantLink.cells.get(4);
        if (cached == null) {
            try {
                cached = ConstantLink.keep(
                    4,
                    ConstantLink.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "c",
                        int.class,
                        4817752703898971732L,
                        -2007870917
                    ),
                    null
                );
            } catch (LinkageError error) {
                cached = ConstantLink.keep(4, null, error);
            }
        }
        return (int) cached.get();
    }
 
    /**
     * Slot 5; also called directly by entityMetadata, which then reads the cached value.
     */
    private static int bitCValue() {
        ConstantLink cached = ConstantLink.cells.get(5);
        if (cached == null) {
            try {
                cached = ConstantLink.keep(
                    5,
                    ConstantLink.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "d",
                        int.class,
                        -2410168509959519101L,
                        -147022988
                    ),
                    null
                );
            } catch (LinkageError error) {
                cached = ConstantLink.keep(5, null, error);
            }
        }
        return (int) cached.get();
    }
 
    private static int slotValue5() {
        ConstantLink cached = ConstantLink.cells.get(6);
        if (cached == null) {
            try {
                cached = ConstantLink.keep(
                    6,
                    ConstantLink.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "a",
                        int.class,
                        -2455314415326308121L,
                        -858125951
                    ),
                    null
                );
            } catch (LinkageError error) {
                cached = ConstantLink.keep(6, null, error);
            }
        }
        return (int) cached.get();
    }
 
    private static int slotValue6() {
        ConstantLink cached = ConstantLink.cells.get(7);
        if (cached == null) {
            try {
                cached = ConstantLink.keep(
                    7,
                    ConstantLink.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "b",
                        int.class,
                        4842010349070617771L,
                        487686870
                    ),
                    null
                );
            } catch (LinkageError error) {
                cached = ConstantLink.keep(7, null, error);
            }
        }
        return (int) cached.get();
    }
 
    private static int slotValue7() {
        ConstantLink cached = ConstantLink.cells.get(8);
        if (cached == null) {
            try {
                cached = ConstantLink.keep(
                    8,
                    ConstantLink.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "c",
                        int.class,
                        175603180925291613L,
                        -1349078480
                    ),
                    null
                );
            } catch (LinkageError error) {
                cached = ConstantLink.keep(8, null, error);
            }
        }
        return (int) cached.get();
    }
 
    private static int slotValue8() {
        ConstantLink cached = ConstantLink.cells.get(9);
        if (cached == null) {
            try {
                cached = ConstantLink.keep(
                    9,
                    ConstantLink.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "d",
                        int.class,
                        5922602996886316721L,
                        1201577433
                    ),
                    null
                );
            } catch (LinkageError error) {
                cached = ConstantLink.keep(9, null, error);
            }
        }
        return (int) cached.get();
    }
 
    private static int slotValue9() {
        ConstantLink cached = ConstantLink.cells.get(10);
        if (cached == null) {
            try {
                cached = ConstantLink.keep(
                    10,
                    ConstantLink.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "a",
                        int.class,
                        -8341040271915060337L,
                        -1584737553
                    ),
                    null
                );
            } catch (LinkageError error) {
                cached = ConstantLink.keep(10, null, error);
            }
        }
        return (int) cached.get();
    }
 
    private static int slotValue10() {
        ConstantLink cached = ConstantLink.cells.get(11);
        if (cached == null) {
            try {
                cached = ConstantLink.keep(
                    11,
                    ConstantLink.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "b",
                        int.class,
                        -1463554614669297007L,
                        -1896242203
                    ),
                    null
                );
            } catch (LinkageError error) {
                cached = ConstantLink.keep(11, null, error);
            }
        }
        return (int) cached.get();
    }
 
    private static int slotValue11() {
        ConstantLink cached = ConstantLink.cells.get(12);
        if (cached == null) {
            try {
                cached = ConstantLink.keep(
                    12,
                    ConstantLink.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "a",
                        int.class,
                        289830871157669206L,
                        18454073
                    ),
                    null
                );
            } catch (LinkageError error) {
                cached = ConstantLink.keep(12, null, error);
            }
        }
        return (int) cached.get();
    }
 
    private static int slotValue12() {
        ConstantLink cached = ConstantLink.cells.get(13);
        if (cached == null) {
            try {
                cached = ConstantLink.keep(
                    13,
                    ConstantLink.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "b",
                        int.class,
                        7494559890291290199L,
                        -887233441
                    ),
                    null
                );
            } catch (LinkageError error) {
                cached = ConstantLink.keep(13, null, error);
            }
        }
        return (int) cached.get();
    }
 
    private static int slotValue13() {
        ConstantLink cached = ConstantLink.cells.get(14);
        if (cached == null) {
            try {
                cached = ConstantLink.keep(
                    14,
                    ConstantLink.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "b",
                        int.class,
                        6445583208582001889L,
                        -331073788
                    ),
                    null
                );
            } catch (LinkageError error) {
                cached = ConstantLink.keep(14, null, error);
            }
        }
        return (int) cached.get();
    }
 
    // Holds the first linkage result (value or error) for each slot.
    private static final class ConstantLink {
 
        /**
         * Fifteen cells, one for each slot index 0 through 14 used above. Any other index throws
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<ConstantLink> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;
 
        ConstantLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
 
        /**
         * Only the first result stored for a cell survives. The caller gets whatever the cell
         * holds afterwards, which may be another thread's result.
         */
        static ConstantLink keep(
            int cell,
            Object value,
            LinkageError error
        ) {
            cells.compareAndSet(cell, null, new ConstantLink(value, error));
            return cells.get(cell);
        }
 
        /**
         * A cached failure is rethrown on every call and never retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
 
        /**
         * Accepts a bootstrap result only if it is a CallSite whose target type equals
         * arguments[2]. Errors pass through unchanged, and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object linked = bootstrap.invokeWithArguments(
                    arguments
                );
                if (!(linked instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) linked).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return linked;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
 
        /**
         * Rejects a bootstrap with fewer than two parameters or without a Lookup first, then
         * converts its result to the class in arguments[2]. A result that does not fit, such as
         * null or a non-Integer for int.class, fails the identity call and comes out as a
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                return bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) !=
                    MethodHandles.Lookup.class
                    ? pass(new BootstrapMethodError())
                    : MethodHandles.identity((Class) arguments[2]).invoke(
                          bootstrap.invokeWithArguments(
                              arguments
                          )
                      );
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
 
        /**
         * A LinkageError cause is reused as is. Otherwise the exception type picks the error,
         * defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error records the original cause, or the exception itself when it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
 
        /**
         * Rethrows any Throwable without a throws clause at the call site. The return type only
         * lets a call stand as an expression and is never produced.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown)
            throws T {
            throw (T) thrown;
        }
    }
}
