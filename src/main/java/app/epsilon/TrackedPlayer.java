/*
 * Holds a mutable snapshot of one player entity: its ids and name, three position fields,
 * rotation, movement flags, health figures, team, effects and equipment. copy and transformItems
 * pass every item reference through an IdentityCache, so heldItem and the equipment values are
 * rewritten together. equals and hashCode compare every field by value, plus a bitmask of the
 * equipment slots that hold the very object in heldItem, so the two methods agree on which
 * instances match. Default field values and every hash multiplier come from static methods that
 * resolve a value once through a ConstantDecoder bootstrap method. The nested ConstantLinker
 * caches each result, or the LinkageError from resolving it, in its own numbered cell.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Equality is by value, so two distinct instances with equal fields are equal; because every field
 * is public and mutable, changing one while it sits in a hash-based collection changes its hash
 * and strands the entry.
 */
public final class TrackedPlayer {
    public final int entityId;
    public final UUID uuid;
    public final String name;
    public TabEntry mount;
    /**
     * Resolved from three cached constants; the first construction triggers their linkage, and if
     * it fails, that construction and every later one rethrow the same cached LinkageError.
     */
    public Vec3 position = new Vec3(constantDouble0(), constantDouble1(), constantDouble2());
    /**
     * Initializers run in textual order, so position is already assigned here; all three position
     * fields start out as one shared Vec3 instance, and reassigning one later does not move the
     * others.
     */
    public Vec3 lastPosition = position;
    public Vec3 prevPosition = position;
    public float yaw;
    public float pitch;
    public float headYaw;
    public float headPitch;
    public float speed;
    public float fallSpeed;
    public float scale;
    public int hurtTime;
    /**
     * Unlike position or world, which copy shares by reference, copy gives the new instance its
     * own inventory through inventory.copy().
     */
    public Motion inventory = new Motion();
    public byte flags;
    public RawPacketBytes world;
    /**
     * Default display name is a resolved constant rather than the name argument, so both are
     * compared separately in equals.
     */
    public String displayName = constantString3();
    public float health = constantFloat4();
    public Long targetId;
    public boolean onGround;
    public boolean sneaking;
    public Long ownerId;
    public boolean visible = true;
    public boolean collidable = true;
    /**
     * Default comes from a cached constant, like health above and lastSeen below.
     */
    public float eyeHeight = constantFloat5();
    public boolean sprinting;
    public boolean flying;
    /**
     * Lombok generates a public getAttributeMap(); the field is final, so the private constructor
     * is the only way for copy to install the copied map.
     */
    @Getter(AccessLevel.PUBLIC)
    private final AttributeMap attributeMap;
    /**
     * Starts as an empty EnumMap; copy fills the new instance's own map rather than assigning this
     * reference, and transformItems rewrites the values in place.
     */
    public Map<EquipmentSlot, Actor> equipment = new EnumMap<>(EquipmentSlot.class);
    public boolean invisible;
    /**
     * Actor.EMPTY is the sentinel that equals and hashCode test by identity: an empty hand adds no
     * slot bits even if some slots also hold Actor.EMPTY.
     */
    public Actor heldItem = Actor.EMPTY;
    public int slot;
    /**
     * Defaults to an immutable empty map; copy shares whatever map is stored here, so a mutable
     * replacement is seen by both the source and the copy.
     */
    public Map metadata = Map.of();
    public boolean glowing;
    public String team;
    public int airTicks;
    public float absorption;
    public float maxHealth;
    public ResourceKey effects;
    public long lastSeen = constantLong6();

    /**
     * Rewrites the held item and each equipment value through the copier, keeping the same slots
     * as keys.
     */
    void transformItems(IdentityCache copier) {
        // replaceAll keeps every key and the EnumMap's slot order and only swaps values, so no
        // slot is added or lost.
        equipment.replaceAll((slot, state) -> copier.lookup(state));
        // Because heldItem goes through the same copier as the equipment, a slot that held the
        // same object as heldItem still does afterwards, provided lookup returns one result per
        // input object; the slot mask in equals then stays the same.
        heldItem = copier.lookup(heldItem);
    }

    /**
     * Builds a new AttributeMap from the owner; only the private constructor below accepts an
     * existing map.
     */
    public TrackedPlayer(int entityId, UUID uuid, String name, PlayerState owner) {
        this(entityId, uuid, name, new AttributeMap(owner));
    }

    /**
     * Used by copy so that the copy keeps its own AttributeMap instead of building a fresh one
     * from an owner; field initializers still run before this body.
     */
    private TrackedPlayer(int entityId, UUID uuid, String name, AttributeMap attributeMap) {
        this.entityId = entityId;
        this.uuid = uuid;
        this.name = name;
        this.attributeMap = attributeMap;
    }

    /**
     * Makes a new instance that owns its attributeMap, inventory and equipment map, shares every
     * other reference field, and maps items through the copier. The initializer defaults of the
     * new object are overwritten field by field below.
     */
    public TrackedPlayer copy(IdentityCache copier) {
        // The copy must not share the final attributeMap, so it gets its own copy here; changes to
        // one map do not reach the other through this field.
        var result = new TrackedPlayer(entityId, uuid, name, attributeMap.copy());
        result.mount = mount;
        // The Vec3 references are shared, not duplicated, so the source and the copy point at the
        // same position objects until either field is reassigned.
        result.position = position;
        result.lastPosition = lastPosition;
        result.prevPosition = prevPosition;
        result.yaw = yaw;
        result.pitch = pitch;
        result.headYaw = headYaw;
        result.headPitch = headPitch;
        result.speed = speed;
        result.fallSpeed = fallSpeed;
        result.scale = scale;
        result.hurtTime = hurtTime;
        result.inventory = inventory.copy();
        result.flags = flags;
        result.world = world;
        result.displayName = displayName;
        result.health = health;
        result.targetId = targetId;
        result.onGround = onGround;
        result.sneaking = sneaking;
        result.ownerId = ownerId;
        result.visible = visible;
        result.collidable = collidable;
        result.eyeHeight = eyeHeight;
        result.sprinting = sprinting;
        result.flying = flying;
        result.invisible = invisible;
        // heldItem and the equipment values below both pass through the copier; this keeps the
        // identity link between them that the slot mask in equals checks.
        result.heldItem = copier.lookup(heldItem);
        result.slot = slot;
        result.metadata = metadata;
        result.glowing = glowing;
        result.team = team;
        result.airTicks = airTicks;
        result.absorption = absorption;
        result.maxHealth = maxHealth;
        result.effects = effects;
        result.lastSeen = lastSeen;
        // Puts into result.equipment, the fresh EnumMap from the field initializer, so the copy
        // never shares the source's map.
        equipment.forEach((slot, state) -> result.equipment.put(slot, copier.lookup(state)));
        return result;
    }

    /**
     * Compares primitives first, then the slot mask, then reference fields through their own
     * equals, so mismatches on cheap fields return before any map or object comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TrackedPlayer other)) return false;
        if (this.entityId != other.entityId) return false;
        // Float.compare treats NaN as equal to NaN and tells 0.0f from -0.0f, which matches the
        // floatToIntBits values used in hashCode.
        if (Float.compare(this.yaw, other.yaw) != 0) return false;
        if (Float.compare(this.pitch, other.pitch) != 0) return false;
        if (Float.compare(this.headYaw, other.headYaw) != 0) return false;
        if (Float.compare(this.headPitch, other.headPitch) != 0) return false;
        if (Float.compare(this.speed, other.speed) != 0) return false;
        if (Float.compare(this.fallSpeed, other.fallSpeed) != 0) return false;
        if (Float.compare(this.scale, other.scale) != 0) return false;
        if (this.hurtTime != other.hurtTime) return false;
        if (this.flags != other.flags) return false;
        if (Float.compare(this.health, other.health) != 0) return false;
        if (this.onGround != other.onGround) return false;
        if (this.sneaking != other.sneaking) return false;
        if (this.visible != other.visible) return false;
        if (this.collidable != other.collidable) return false;
        if (Float.compare(this.eyeHeight, other.eyeHeight) != 0) return false;
        if (this.sprinting != other.sprinting) return false;
        if (this.flying != other.flying) return false;
        if (this.invisible != other.invisible) return false;
        if (this.slot != other.slot) return false;
        if (this.glowing != other.glowing) return false;
        if (this.airTicks != other.airTicks) return false;
        if (Float.compare(this.absorption, other.absorption) != 0) return false;
        if (Float.compare(this.maxHealth, other.maxHealth) != 0) return false;
        if (this.lastSeen != other.lastSeen) return false;
        // bitmask of the equipment slots holding the very same instance as heldItem
        int thisSlots = 0;
        // An empty hand leaves the mask at 0, so Actor.EMPTY sitting in slots never creates bits.
        if (this.heldItem != Actor.EMPTY) {
            for (Map.Entry<EquipmentSlot, Actor> entry : this.equipment.entrySet()) {
                // Bits are set by slot ordinal: if the held object sits only in the slot with
                // ordinal 0, the mask is 1; if it sits in ordinals 0 and 2, the mask is 1 | 4 = 5.
                if (entry.getValue() == this.heldItem) thisSlots |= 1 << entry.getKey().ordinal();
            }
        }
        int otherSlots = 0;
        if (other.heldItem != Actor.EMPTY) {
            for (Map.Entry<EquipmentSlot, Actor> entry : other.equipment.entrySet()) {
                if (entry.getValue() == other.heldItem) otherSlots |= 1 << entry.getKey().ordinal();
            }
        }
        // Two players whose items are equal by value but aliased differently (one holds the very
        // slot object, the other only an equal copy) are not equal here.
        if (thisSlots != otherSlots) return false;
        Long targetId = this.targetId, targetIdOther = other.targetId;
        // Equal when both are null or when equals holds, so a null and a non-null value never
        // match.
        if (targetId == null ? targetIdOther != null : !targetId.equals(targetIdOther)) return false;
        Long ownerId = this.ownerId, ownerIdOther = other.ownerId;
        if (ownerId == null ? ownerIdOther != null : !ownerId.equals(ownerIdOther)) return false;
        UUID uuid = this.uuid, uuidOther = other.uuid;
        if (uuid == null ? uuidOther != null : !uuid.equals(uuidOther)) return false;
        String name = this.name, nameOther = other.name;
        if (name == null ? nameOther != null : !name.equals(nameOther)) return false;
        TabEntry mount = this.mount, mountOther = other.mount;
        if (mount == null ? mountOther != null : !mount.equals(mountOther)) return false;
        Vec3 position = this.position, positionOther = other.position;
        if (position == null ? positionOther != null : !position.equals(positionOther)) return false;
        Vec3 lastPosition = this.lastPosition, lastPositionOther = other.lastPosition;
        if (lastPosition == null ? lastPositionOther != null : !lastPosition.equals(lastPositionOther)) return false;
        Vec3 prevPosition = this.prevPosition, prevPositionOther = other.prevPosition;
        if (prevPosition == null ? prevPositionOther != null : !prevPosition.equals(prevPositionOther)) return false;
        Motion inventory = this.inventory, inventoryOther = other.inventory;
        if (inventory == null ? inventoryOther != null : !inventory.equals(inventoryOther)) return false;
        RawPacketBytes world = this.world, worldOther = other.world;
        if (world == null ? worldOther != null : !world.equals(worldOther)) return false;
        String displayName = this.displayName, displayNameOther = other.displayName;
        if (displayName == null ? displayNameOther != null : !displayName.equals(displayNameOther)) return false;
        AttributeMap attributeMap = this.attributeMap, attributeMapOther = other.attributeMap;
        // Compares through AttributeMap.equals, so a copy whose map was duplicated by copy can
        // still equal its source.
        if (attributeMap == null ? attributeMapOther != null : !attributeMap.equals(attributeMapOther)) return false;
        Map<?, ?> equipment = this.equipment, equipmentOther = other.equipment;
        // EnumMap equality compares slot keys and item values with equals; the identity-based slot
        // mask above has already been checked.
        if (equipment == null ? equipmentOther != null : !equipment.equals(equipmentOther)) return false;
        Actor heldItem = this.heldItem, heldItemOther = other.heldItem;
        if (heldItem == null ? heldItemOther != null : !heldItem.equals(heldItemOther)) return false;
        Map<?, ?> metadata = this.metadata, metadataOther = other.metadata;
        if (metadata == null ? metadataOther != null : !metadata.equals(metadataOther)) return false;
        String team = this.team, teamOther = other.team;
        if (team == null ? teamOther != null : !team.equals(teamOther)) return false;
        ResourceKey effects = this.effects, effectsOther = other.effects;
        if (effects == null ? effectsOther != null : !effects.equals(effectsOther)) return false;
        return true;
    }

    /**
     * Folds the same fields as equals into one int, with multipliers and boolean codes taken from
     * resolved constants, so equal instances always hash equally once those constants resolve.
     */
    @Override
    public int hashCode() {
        int result = 1;
        // Each step multiplies the running result by one of four resolved multipliers in turn and
        // adds the field's value, with int overflow wrapping silently.
        result = result * constantInt12() + this.entityId;
        result = result * constantInt13() + Float.floatToIntBits(this.yaw);
        result = result * constantInt14() + Float.floatToIntBits(this.pitch);
        result = result * constantInt11() + Float.floatToIntBits(this.headYaw);
        result = result * constantInt12() + Float.floatToIntBits(this.headPitch);
        result = result * constantInt13() + Float.floatToIntBits(this.speed);
        result = result * constantInt14() + Float.floatToIntBits(this.fallSpeed);
        result = result * constantInt11() + Float.floatToIntBits(this.scale);
        result = result * constantInt12() + this.hurtTime;
        result = result * constantInt13() + this.flags;
        result = result * constantInt14() + Float.floatToIntBits(this.health);
        // Booleans add one resolved constant when true and another when false, so flipping any
        // flag changes the hash.
        result = result * constantInt11() + (this.onGround ? constantInt15() : constantInt16());
        result = result * constantInt13() + (this.sneaking ? constantInt17() : constantInt16());
        result = result * constantInt11() + (this.visible ? constantInt18() : constantInt19());
        result = result * constantInt11() + (this.collidable ? constantInt17() : constantInt19());
        result = result * constantInt12() + Float.floatToIntBits(this.eyeHeight);
        result = result * constantInt13() + (this.sprinting ? constantInt17() : constantInt19());
        result = result * constantInt13() + (this.flying ? constantInt20() : constantInt19());
        result = result * constantInt12() + (this.invisible ? constantInt15() : constantInt21());
        result = result * constantInt14() + this.slot;
        result = result * constantInt11() + (this.glowing ? constantInt17() : constantInt16());
        result = result * constantInt14() + this.airTicks;
        result = result * constantInt11() + Float.floatToIntBits(this.absorption);
        result = result * constantInt12() + Float.floatToIntBits(this.maxHealth);
        long lastSeen = this.lastSeen;
        // Folds the long into an int by XOR-ing it with itself shifted right (unsigned) by a
        // resolved amount, then truncating to the low 32 bits.
        result = result * constantInt13() + (int) (lastSeen >>> constantInt22() ^ lastSeen);
        int thisSlots = 0;
        if (this.heldItem != Actor.EMPTY) {
            for (Map.Entry<EquipmentSlot, Actor> entry : this.equipment.entrySet()) {
                if (entry.getValue() == this.heldItem) thisSlots |= 1 << entry.getKey().ordinal();
            }
        }
        // Adds the same slot mask that equals compares, computed the same way, so aliasing
        // differences change the hash as well.
        result = result * constantInt11() + thisSlots;
        Long targetId = this.targetId;
        // A null field adds a fixed resolved constant instead of calling hashCode, matching
        // equals, which treats two nulls as equal.
        result = result * constantInt14() + (targetId == null ? constantInt23() : targetId.hashCode());
        Long ownerId = this.ownerId;
        result = result * constantInt13() + (ownerId == null ? constantInt24() : ownerId.hashCode());
        UUID uuid = this.uuid;
        result = result * constantInt12() + (uuid == null ? constantInt23() : uuid.hashCode());
        String name = this.name;
        result = result * constantInt11() + (name == null ? constantInt25() : name.hashCode());
        TabEntry mount = this.mount;
        result = result * constantInt12() + (mount == null ? constantInt24() : mount.hashCode());
        Vec3 position = this.position;
        result = result * constantInt11() + (position == null ? constantInt25() : position.hashCode());
        Vec3 lastPosition = this.lastPosition;
        result = result * constantInt11() + (lastPosition == null ? constantInt24() : lastPosition.hashCode());
        Vec3 prevPosition = this.prevPosition;
        result = result * constantInt13() + (prevPosition == null ? constantInt24() : prevPosition.hashCode());
        Motion inventory = this.inventory;
        result = result * constantInt14() + (inventory == null ? constantInt25() : inventory.hashCode());
        RawPacketBytes world = this.world;
        result = result * constantInt13() + (world == null ? constantInt25() : world.hashCode());
        String displayName = this.displayName;
        result = result * constantInt12() + (displayName == null ? constantInt25() : displayName.hashCode());
        AttributeMap attributeMap = this.attributeMap;
        result = result * constantInt11() + (attributeMap == null ? constantInt26() : attributeMap.hashCode());
        Map<?, ?> equipment = this.equipment;
        result = result * constantInt14() + (equipment == null ? constantInt23() : equipment.hashCode());
        Actor heldItem = this.heldItem;
        result = result * constantInt12() + (heldItem == null ? constantInt26() : heldItem.hashCode());
        Map<?, ?> metadata = this.metadata;
        result = result * constantInt11() + (metadata == null ? constantInt26() : metadata.hashCode());
        String team = this.team;
        result = result * constantInt14() + (team == null ? constantInt24() : team.hashCode());
        ResourceKey effects = this.effects;
        result = result * constantInt14() + (effects == null ? constantInt24() : effects.hashCode());
        return result;
    }

    /**
     * Reads cell 0; on first use it resolves the value through bootstrapHandle0 and stores it, and
     * later calls return the stored value or rethrow the stored error.
     */
    private static double constantDouble0() {
        ConstantLinker linked = ConstantLinker.cells.get(0);
        if (linked == null) {
            try {
                // Passes the lookup, an empty name, the wanted type and two numeric arguments,
                // matching the five parameters of bootstrapType0.
                linked = ConstantLinker.keep(0, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", double.class, -5982435963492708201L, -309718686), null);
            } catch (LinkageError error) {
                // Caching the error means a failed constant fails again the same way on every
                // later call instead of being retried.
                linked = ConstantLinker.keep(0, null, error);
            }
        }
        // get returns a boxed Double, which the cast unboxes; a failure cached in the cell is
        // thrown here.
        return (double) linked.get();
    }

    /**
     * Resolves and caches in cell 1 the static method a on ConstantDecoder that has
     * bootstrapType0's signature, which every numeric constant uses.
     */
    private static MethodHandle bootstrapHandle0() {
        ConstantLinker linked = ConstantLinker.cells.get(1);
        if (linked == null) {
            try {
                // findStatic requires the exact method type; a missing or inaccessible method
                // surfaces as a ReflectiveOperationException.
                linked = ConstantLinker.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType0()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns the checked reflection exception into the matching LinkageError so
                // that get can throw it without a checked signature.
                linked = ConstantLinker.keep(1, null, ConstantLinker.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Builds (Lookup, String, Class, long, int) returning Object, the signature findStatic looks
     * up for numeric constants.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] parameters = {
            MethodHandles.Lookup.class,
            String.class,
            Class.class,
            long.class,
            int.class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same pattern as constantDouble0, with its own cell (2) and its own arguments.
     */
    private static double constantDouble1() {
        ConstantLinker linked = ConstantLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(2, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", double.class, -2795259207325912732L, 1414588389), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(2, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble2() {
        ConstantLinker linked = ConstantLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(3, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", double.class, 1525499159187781549L, -1079986639), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(3, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Uses a second bootstrap handle whose extra argument is a String rather than a long.
     */
    private static String constantString3() {
        ConstantLinker linked = ConstantLinker.cells.get(4);
        if (linked == null) {
            try {
                // The arguments match bootstrapType1, with a String in the fourth place where
                // numeric constants pass a long.
                linked = ConstantLinker.keep(4, ConstantLinker.constant(bootstrapHandle1(), MethodHandles.lookup(), "", String.class, "", 694367927), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Resolves and caches in cell 5 the String-returning variant of ConstantDecoder.a.
     */
    private static MethodHandle bootstrapHandle1() {
        ConstantLinker linked = ConstantLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(5, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType1()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantLinker.keep(5, null, ConstantLinker.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(5, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Builds (Lookup, String, Class, String, int) returning String, so only a method with exactly
     * this signature is linked.
     */
    private static MethodType bootstrapType1() {
        Class<?>[] parameters = {
            MethodHandles.Lookup.class,
            String.class,
            Class.class,
            String.class,
            int.class
        };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Default for health; the result is cast from the cached boxed value to float.
     */
    private static float constantFloat4() {
        ConstantLinker linked = ConstantLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(6, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", float.class, -8094466404093378489L, 1698014208), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(6, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float constantFloat5() {
        ConstantLinker linked = ConstantLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(7, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", float.class, 341069758124906910L, 1333649348), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(7, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Default for lastSeen, resolved as a long through the numeric bootstrap handle.
     */
    private static long constantLong6() {
        ConstantLinker linked = ConstantLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(8, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", long.class, 7870606785365997351L, -1304578990), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(8, null, error);
            }
        }
        return (long) linked.get();
    }

    private static int constantInt7() {
        ConstantLinker linked = ConstantLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(9, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -8167444500259604339L, -226850677), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt8() {
        ConstantLinker linked = ConstantLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(10, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 9008503518858961545L, -745041890), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt9() {
        ConstantLinker linked = ConstantLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(11, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -4966353245494480006L, 1567564523), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt10() {
        ConstantLinker linked = ConstantLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(12, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -4084143982762692027L, 446075854), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * One of the four multipliers that hashCode rotates through; like the others it is resolved on
     * first use and then read from its cell.
     */
    private static int constantInt11() {
        ConstantLinker linked = ConstantLinker.cells.get(13);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(13, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 5272044153950799298L, 1787568675), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt12() {
        ConstantLinker linked = ConstantLinker.cells.get(14);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(14, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -8144023130743569623L, 1330961932), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt13() {
        ConstantLinker linked = ConstantLinker.cells.get(15);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(15, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 5072658993995012458L, -2070153623), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt14() {
        ConstantLinker linked = ConstantLinker.cells.get(16);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(16, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -3893829277101842523L, 480178519), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(16, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * One of the true or false codes that hashCode adds for boolean fields.
     */
    private static int constantInt15() {
        ConstantLinker linked = ConstantLinker.cells.get(17);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(17, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 213094288089977448L, 458147977), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(17, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt16() {
        ConstantLinker linked = ConstantLinker.cells.get(18);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(18, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -8471018031854196677L, -1805906576), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(18, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt17() {
        ConstantLinker linked = ConstantLinker.cells.get(19);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(19, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -2803711569369547505L, -2046942712), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(19, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt18() {
        ConstantLinker linked = ConstantLinker.cells.get(20);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(20, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -3926524117185570781L, 1413082830), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(20, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt19() {
        ConstantLinker linked = ConstantLinker.cells.get(21);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(21, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 667397209222943643L, 494876573), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(21, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt20() {
        ConstantLinker linked = ConstantLinker.cells.get(22);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(22, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 7681578893118484696L, 1857700676), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(22, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt21() {
        ConstantLinker linked = ConstantLinker.cells.get(23);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(23, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -6082287941382434923L, -1606666135), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(23, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * The unsigned shift amount used to fold lastSeen into an int in hashCode.
     */
    private static int constantInt22() {
        ConstantLinker linked = ConstantLinker.cells.get(24);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(24, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -766749243512133556L, -892406852), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(24, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * One of the substitutes that hashCode adds for a null reference field.
     */
    private static int constantInt23() {
        ConstantLinker linked = ConstantLinker.cells.get(25);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(25, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 4966164071130165734L, -1179679197), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(25, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt24() {
        ConstantLinker linked = ConstantLinker.cells.get(26);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(26, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -7026678673424697596L, -677141990), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(26, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt25() {
        ConstantLinker linked = ConstantLinker.cells.get(27);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(27, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 1332497384805440635L, 2058025727), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(27, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * The last cell, 28, used for null substitutes of attributeMap, heldItem and metadata; a new
     * constant needs a new index and a larger array.
     */
    private static int constantInt26() {
        ConstantLinker linked = ConstantLinker.cells.get(28);
        if (linked == null) {
            try {
                linked = ConstantLinker.keep(28, ConstantLinker.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -6337005743980788464L, -1569220085), null);
            } catch (LinkageError error) {
                linked = ConstantLinker.keep(28, null, error);
            }
        }
        return (int) linked.get();
    }

    // Resolves each constant once through its bootstrap handle and caches the value or the linkage failure per cell.
    private static final class ConstantLinker {
        /**
         * One slot per constant or bootstrap handle, indices 0 to 28; a slot stays null until its
         * first resolution and is then fixed.
         */
        static final AtomicReferenceArray<ConstantLinker> cells = new AtomicReferenceArray<>(29);

        /**
         * Holds the resolved constant or handle, or null when error is set.
         */
        final Object value;
        /**
         * Non-null when resolution failed; get then throws it instead of returning value.
         */
        final LinkageError error;

        ConstantLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores the result only if the cell is still empty, then returns whatever the cell holds,
         * so when two threads race, both return the first stored result and the loser's result is
         * discarded.
         */
        static ConstantLinker keep(int cell, Object value, LinkageError error) {
            ConstantLinker linker = new ConstantLinker(value, error);
            // compareAndSet against null never overwrites an existing entry, so a cached value or
            // error cannot be replaced.
            cells.compareAndSet(cell, null, linker);
            return cells.get(cell);
        }

        Object get() {
            // Rethrows the same error instance each time, keeping a failed constant failing
            // consistently.
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes a bootstrap method and accepts its result only if it is a CallSite whose target
         * type equals arguments[2]; any checked or runtime failure becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite site)) throw new ClassCastException();
                // arguments[2] is the requested type, so a call site of any other type is rejected
                // with WrongMethodTypeException.
                if (!site.getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Invokes the bootstrap handle with the given arguments and converts the result to the
         * class in arguments[2], wrapping non-Error failures in BootstrapMethodError so callers
         * only need to catch LinkageError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // A bootstrap method must take at least a Lookup and a name, with the Lookup
                // first; any other shape is rejected before it is invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle of the requested type applies that
                // type's conversion, so a value that cannot become, say, double fails here as a
                // ClassCastException, which is then wrapped.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflection exception to the LinkageError of the same kind. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is, with no new wrapper.
            if (thrown.getCause() instanceof LinkageError linked) return linked;
            // Default for other kinds of exception; the checks below override it for access,
            // method and field failures.
            LinkageError result = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) result = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) result = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) result = new NoSuchFieldError(thrown.getMessage());
            // Links the real underlying cause when there is one, otherwise the reflection
            // exception itself, so the stack trace stays available.
            result.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return result;
        }

        /**
         * The cast to T is erased at runtime, so any Throwable, checked or not, is rethrown
         * without being declared.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
