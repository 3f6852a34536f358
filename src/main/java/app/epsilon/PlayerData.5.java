package app.epsilon;

import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Generated;

public final class PlayerData implements Cloneable {
    public UUID uuid;
    public String name;
    public int ticksSinceTeleport;
    public GameMode gameMode      = GameMode.SURVIVAL;
    public boolean allowFlight    = true;
    public boolean invulnerable;
    public boolean invulnerable2;
    public int foodLevel;
    private boolean onGround;
    private boolean sprinting;
    private int attackPhase = constantInt11();
    private int hitPhase = constantInt1();
    private int sprintTicks = constantInt12();
    private CombatState combatState = CombatState.DEFAULT;
    private boolean hitQueued;
    private ActionState actionState = ActionState.DEFAULT;
    boolean gliding;
    private int hitCount;
    public int experienceLevel = constantInt13();
    public float speed = constantFloat14();
    public float fallDistance  = constantFloat15();
    private int blockTicks;
    private boolean hidden;
    public boolean canFly = true;
    public boolean active;
    public int airTicks = constantInt12();
    public int health = constantInt3();
    public int absorption = constantInt11();
    public int fallDistance2 = constantInt1();
    public Actor effects = Actor.NONE;
    public float elapsed;
    public float deadline = constantFloat16();
    int cooldown;
    public boolean hasFlagged;
    public boolean fireImmune;
    public boolean flying;
    public boolean alertSent;
    public Tracker tracker;
    public boolean glide;
    public int airSupply;
    public ChatSettings chatSettings = ChatSettings.DEFAULT;
    public int breakCount;
    public int jumpCooldown = constantInt3();
    public int fireTicks;
    public DamageRecord lastDamage = DamageRecord.DEFAULT;
    public boolean dead;
    private List activeEffects = List.of();
    private BitSet bitsA;
    private BitSet bitsB;
    public Map attributes = Map.of();
    public PacketSnapshot lastPacket;
    public int foodTickTimer;
    public int heldSlot;
    public AttributeMap attributeMap = AttributeMap.DEFAULT;
    public BlockState blockState = BlockState.DEFAULT;
    public Abilities abilities = Abilities.DEFAULT;
    public ItemType heldItem = ItemTypes.AIR;
    public Actor vehicle;
    public boolean shieldBlocking;
    public int containerId = constantInt11();
    public boolean flagB;

    @Override
    @Generated
    public boolean equals(Object obj) {

        if (obj == this) {
            if (constantInt18() == 0) {
                while (true) {
                    if (constantInt10() == 0) return true;
                }
            }
            return true;
        }
        if (!(obj instanceof PlayerData other)) return false;
        if (this.ticksSinceTeleport != other.ticksSinceTeleport) return false;
        if (this.allowFlight != other.allowFlight) return false;
        if (this.invulnerable != other.invulnerable) return false;
        if (this.invulnerable2 != other.invulnerable2) return false;
        if (this.foodLevel != other.foodLevel) return false;
        if (this.onGround != other.onGround) return false;
        if (this.sprinting != other.sprinting) {
            if (constantInt10() == 0) {
                while (true) {
                    if (constantInt17() == 0) return false;
                }
            }
            return false;
        }
        if (this.attackPhase != other.attackPhase) return false;
        if (this.hitPhase != other.hitPhase) return false;
        if (this.sprintTicks != other.sprintTicks) return false;
        if (this.hitQueued != other.hitQueued) return false;
        if (this.gliding != other.gliding) return false;
        if (this.hitCount != other.hitCount) return false;
        if (this.experienceLevel != other.experienceLevel) return false;
        if (Float.compare(this.speed, other.speed) != 0) return false;
        if (Float.compare(this.fallDistance, other.fallDistance) != 0) return false;
        if (this.blockTicks != other.blockTicks) return false;
        if (this.hidden != other.hidden) return false;
        if (this.canFly != other.canFly) return false;
        if (this.active != other.active) return false;
        if (this.airTicks != other.airTicks) return false;
        if (this.health != other.health) return false;
        if (this.absorption != other.absorption) return false;
        if (this.fallDistance2 != other.fallDistance2) return false;
        if (Float.compare(this.elapsed, other.elapsed) != 0) return false;
        if (Float.compare(this.deadline, other.deadline) != 0) return false;
        if (this.cooldown != other.cooldown) return false;
        if (this.hasFlagged != other.hasFlagged) return false;
        if (this.fireImmune != other.fireImmune) return false;
        if (this.flying != other.flying) return false;
        if (this.alertSent != other.alertSent) return false;
        if (this.glide != other.glide) {
            if (constantInt17() == 0) {
                while (true) {
                    if (constantInt19() == 0) return false;
                }
            }
            return false;
        }
        if (this.airSupply != other.airSupply) return false;
        if (this.breakCount != other.breakCount) return false;
        if (this.jumpCooldown != other.jumpCooldown) return false;
        if (this.fireTicks != other.fireTicks) return false;
        if (this.dead != other.dead) return false;
        if (this.foodTickTimer != other.foodTickTimer) return false;
        if (this.heldSlot != other.heldSlot) return false;
        if (this.shieldBlocking != other.shieldBlocking) return false;
        if (this.containerId != other.containerId) return false;
        if (this.flagB != other.flagB) return false;
        if (this.uuid == null) {
            if (other.uuid != null) {
                while (true) {
                    if (constantInt19() == 0) break;
                }
                return false;
            }
        } else if (!this.uuid.equals(other.uuid)) {
            if (constantInt19() != 0) return false;
            while (true) {
                if (constantInt19() == 0) break;
            }
            return false;
        }
        if (!(this.name == null ? other.name == null : this.name.equals(other.name))) return false;
        if (!(this.gameMode == null ? other.gameMode == null : this.gameMode.equals(other.gameMode))) return false;
        if (!(this.combatState == null ? other.combatState == null : this.combatState.equals(other.combatState))) return false;
        if (!(this.actionState == null ? other.actionState == null : this.actionState.equals(other.actionState))) return false;
        if (!(this.effects == null ? other.effects == null : this.effects.equals(other.effects))) return false;
        if (!(this.tracker == null ? other.tracker == null : this.tracker.equals(other.tracker))) return false;
        if (!(this.chatSettings == null ? other.chatSettings == null : this.chatSettings.equals(other.chatSettings))) return false;
        if (!(this.lastDamage == null ? other.lastDamage == null : this.lastDamage.equals(other.lastDamage))) return false;
        if (!(this.activeEffects == null ? other.activeEffects == null : this.activeEffects.equals(other.activeEffects))) return false;
        if (this.bitsA == null) {
            if (other.bitsA != null) {
                while (true) {
                    if (constantInt18() == 0) break;
                }
                return false;
            }
        } else if (!this.bitsA.equals(other.bitsA)) {
            if (constantInt10() != 0) return false;
            while (true) {
                if (constantInt18() == 0) break;
            }
            return false;
        }
        if (this.bitsB == null) {
            if (constantInt18() == 0) {
                while (true) {
                    if (constantInt17() == 0) break;
                }
            }
            if (other.bitsB != null) return false;
        } else if (!this.bitsB.equals(other.bitsB)) return false;
        if (!(this.attributes == null ? other.attributes == null : this.attributes.equals(other.attributes))) return false;
        if (!(this.lastPacket == null ? other.lastPacket == null : this.lastPacket.equals(other.lastPacket))) return false;
        if (!(this.attributeMap == null ? other.attributeMap == null : this.attributeMap.equals(other.attributeMap))) return false;
        if (!(this.blockState == null ? other.blockState == null : this.blockState.equals(other.blockState))) return false;
        if (!(this.abilities == null ? other.abilities == null : this.abilities.equals(other.abilities))) return false;
        if (!(this.heldItem == null ? other.heldItem == null : this.heldItem.equals(other.heldItem))) return false;
        return this.vehicle == null ? other.vehicle == null : this.vehicle.equals(other.vehicle);
    }

    @Override
    @Generated
    public int hashCode() {
        constantInt80();
        int result = constantInt81() + this.ticksSinceTeleport;
        result = result * constantInt82();
        if (this.allowFlight) {
            if (constantInt19() == 0) {
                while (true) {
                    if (constantInt10() == 0) break;
                }
            }
            result += constantInt83();
        } else {
            result += constantInt84();
        }
        result = result * constantInt80() + (this.invulnerable ? constantInt85() : constantInt86());
        result = result * constantInt87() + (this.invulnerable2 ? constantInt88() : constantInt86());
        result = result * constantInt82() + this.foodLevel;
        result = result * constantInt87() + (this.onGround ? constantInt83() : constantInt89());
        result = result * constantInt87() + (this.sprinting ? constantInt90() : constantInt84());
        result = result * constantInt87() + this.attackPhase;
        result = result * constantInt80() + this.hitPhase;
        result = result * constantInt81() + this.sprintTicks;
        result = result * constantInt82() + (this.hitQueued ? constantInt83() : constantInt86());
        result = result * constantInt80() + (this.gliding ? constantInt90() : constantInt86());
        result = result * constantInt87() + this.hitCount;
        result = result * constantInt80() + this.experienceLevel;
        result = result * constantInt81() + Float.floatToIntBits(this.speed);
        result = result * constantInt82() + Float.floatToIntBits(this.fallDistance);
        result = result * constantInt87() + this.blockTicks;
        result = result * constantInt80();
        if (this.hidden) {
            if (constantInt10() == 0) {
                while (true) {
                    if (constantInt19() == 0) break;
                }
            }
            result += constantInt85();
        } else {
            result += constantInt84();
        }
        result = result * constantInt81() + (this.canFly ? constantInt90() : constantInt84());
        result = result * constantInt82() + (this.active ? constantInt88() : constantInt89());
        result = result * constantInt81() + this.airTicks;
        result = result * constantInt82() + this.health;
        result = result * constantInt87() + this.absorption;
        result = result * constantInt80() + this.fallDistance2;
        result = result * constantInt81() + Float.floatToIntBits(this.elapsed);
        result = result * constantInt82() + Float.floatToIntBits(this.deadline);
        result = result * constantInt87() + this.cooldown;
        result = result * constantInt80() + (this.hasFlagged ? constantInt85() : constantInt91());
        result = result * constantInt80() + (this.fireImmune ? constantInt90() : constantInt89());
        result = result * constantInt87() + (this.flying ? constantInt88() : constantInt86());
        result = result * constantInt80() + (this.alertSent ? constantInt85() : constantInt84());
        result = result * constantInt87() + (this.glide ? constantInt88() : constantInt91());
        result = result * constantInt81() + this.airSupply;
        result = result * constantInt82() + this.breakCount;
        result = result * constantInt87() + this.jumpCooldown;
        result = result * constantInt80() + this.fireTicks;
        result = result * constantInt81() + (this.dead ? constantInt88() : constantInt84());
        result = result * constantInt87() + this.foodTickTimer;
        result = result * constantInt80() + this.heldSlot;
        result = result * constantInt81() + (this.shieldBlocking ? constantInt85() : constantInt91());
        result = result * constantInt82() + this.containerId;
        result = result * constantInt87();
        if (this.flagB) {
            if (constantInt18() == 0) {
                while (true) {
                    if (constantInt10() == 0) break;
                }
            }
            result += constantInt83();
        } else {
            result += constantInt89();
        }
        result = result * constantInt82();
        int uuidHash;
        if (this.uuid == null) {
            uuidHash = constantInt92();
            while (true) {
                if (constantInt17() == 0) break;
            }
        } else {
            uuidHash = this.uuid.hashCode();
            if (constantInt10() == 0) {
                while (true) {
                    if (constantInt17() == 0) break;
                }
            }
        }
        result += uuidHash;
        result = result * constantInt87() + (this.name == null ? constantInt92() : this.name.hashCode());
        result = result * constantInt80() + (this.gameMode == null ? constantInt93() : this.gameMode.hashCode());
        result = result * constantInt81() + (this.combatState == null ? constantInt92() : this.combatState.hashCode());
        result = result * constantInt81() + (this.actionState == null ? constantInt92() : this.actionState.hashCode());
        result = result * constantInt80() + (this.effects == null ? constantInt93() : this.effects.hashCode());
        result = result * constantInt87() + (this.tracker == null ? constantInt92() : this.tracker.hashCode());
        result = result * constantInt87() + (this.chatSettings == null ? constantInt94() : this.chatSettings.hashCode());
        result = result * constantInt81() + (this.lastDamage == null ? constantInt95() : this.lastDamage.hashCode());
        result = result * constantInt82() + (this.activeEffects == null ? constantInt94() : this.activeEffects.hashCode());
        result = result * constantInt80() + (this.bitsA == null ? constantInt94() : this.bitsA.hashCode());
        result = result * constantInt81() + (this.bitsB == null ? constantInt94() : this.bitsB.hashCode());
        result = result * constantInt87() + (this.attributes == null ? constantInt92() : this.attributes.hashCode());
        result = result * constantInt80() + (this.lastPacket == null ? constantInt92() : this.lastPacket.hashCode());
        result = result * constantInt80() + (this.attributeMap == null ? constantInt94() : this.attributeMap.hashCode());
        result = result * constantInt87() + (this.blockState == null ? constantInt95() : this.blockState.hashCode());
        result = result * constantInt87();
        if (this.abilities == null) {
            if (constantInt18() == 0) {
                while (true) {
                    if (constantInt18() == 0) break;
                }
            }
            result += constantInt95();
        } else {
            result += this.abilities.hashCode();
        }
        result = result * constantInt81();
        if (this.heldItem == null) {
            result += constantInt92();
            while (true) {
                if (constantInt10() == 0) break;
            }
        } else {
            result += this.heldItem.hashCode();
            if (constantInt17() == 0) {
                while (true) {
                    if (constantInt10() == 0) break;
                }
            }
        }

        return result * constantInt82() + (this.vehicle == null ? constantInt93() : this.vehicle.hashCode());
    }

    // Each accessor resolves its constant through the bootstrap once and caches it in its link cell.
    private static int constantInt0() {
        LinkCell linked = LinkCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkCell.keep(0,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -5209950149047724704L,
                        2056584972), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    // Handle to the static bootstrap method that produces the constants.
    private static MethodHandle bootstrapHandle() {
        LinkCell linked = LinkCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(1, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int constantInt1() {
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCell.keep(2,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -4025459366500427933L,
                        -423979124), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt2() {
        LinkCell linked = LinkCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkCell.keep(3,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -7877961190411069273L,
                        955628369), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt3() {
        LinkCell linked = LinkCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkCell.keep(4,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 8161475215725980163L,
                        716588809), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt4() {
        LinkCell linked = LinkCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkCell.keep(5,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -2669363619121201816L,
                        -1066455069), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt5() {
        LinkCell linked = LinkCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkCell.keep(6,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -4438301787911562934L,
                        309390027), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt6() {
        LinkCell linked = LinkCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkCell.keep(7,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 6187699111898978692L,
                        -1644235234), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt7() {
        LinkCell linked = LinkCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkCell.keep(8,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -118605957908781022L,
                        -1907237398), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt8() {
        LinkCell linked = LinkCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkCell.keep(9,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 3394799793734801216L,
                        -1466173401), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt9() {
        LinkCell linked = LinkCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkCell.keep(10,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 37102786693439592L,
                        -1670376007), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt10() {
        LinkCell linked = LinkCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkCell.keep(11,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 3764609222890759593L,
                        -1124921293), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt11() {
        LinkCell linked = LinkCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkCell.keep(12,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -5071692986718206428L,
                        -36429622), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt12() {
        LinkCell linked = LinkCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkCell.keep(13,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -256437479854207138L,
                        349540605), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt13() {
        LinkCell linked = LinkCell.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkCell.keep(14,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 5395920610892318260L,
                        -1073764338), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }
}
