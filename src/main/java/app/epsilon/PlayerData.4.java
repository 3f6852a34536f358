package app.epsilon;

import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public final class PlayerData implements Cloneable {
    public UUID uuid;
    public String name;
    public int ticksSinceTeleport;
    public GameMode gameMode = GameMode.SURVIVAL;
    public boolean allowFlight = true;
    public boolean invulnerable;
    public boolean invulnerable2;
    public int foodLevel;
    private static final int MAX_AIR_TICKS = airTicksLimit();
    private boolean onGround;
    private boolean sprinting;
    private int attackPhase = initialCount();
    private static final int DEFAULT_LIMIT = defaultCounter();
    private static final int SPRINT_LIMIT = sprintLimit();
    private int hitPhase = defaultCounter();
    private static final int JUMP_LIMIT = jumpLimit();
    private int sprintTicks = resetTicks();
    private AbilityOption combatState = AbilityOption.DEFAULT;
    private boolean hitQueued;
    private ActionState actionState = ActionState.DEFAULT;
    boolean gliding;
    private int hitCount;
    public int experienceLevel = initialExperience();
    public float speed = defaultSpeed();
    public float fallDistance = initialFallDistance();
    private int blockTicks;
    private boolean hidden;
    public boolean canFly = true;
    public boolean active;
    public int airTicks = resetTicks();
    public int health = fullCount();
    public int absorption = initialCount();
    public int fallDistance2 = defaultCounter();
    public BlockState effects = BlockState.EMPTY;
    public float elapsed;
    public float deadline = defaultDeadline();
    int cooldown;
    public boolean hasFlagged;
    public boolean fireImmune;
    public boolean flying;
    public boolean alertSent;
    public PlayerInfo tracker;
    public boolean glide;
    public int airSupply;
    public ChatSettings chatSettings = ChatSettings.DEFAULT;
    public int breakCount;
    public int jumpCooldown = fullCount();
    public int fireTicks;
    public HandSide lastDamage = HandSide.DEFAULT;
    public boolean dead;
    private List activeEffects = List.of();
    private BitSet bitsA;
    private BitSet bitsB;
    public Map attributes = Map.of();
    public DeathLocation lastPacket;
    public int foodTickTimer;
    public int heldSlot;
    public IntRangeSet attributeMap = IntRangeSet.EMPTY;
    public Chain blockState = Chain.EMPTY;
    public HeldItem abilities = HeldItem.EMPTY;
    public ItemType heldItem = ItemTypes.AIR;
    public BlockState vehicle;
    public boolean shieldBlocking;
    public int containerId = initialCount();
    public boolean flagB;
    // A freshly created tracker, used to tell whether the current one was ever touched
    private static final PlayerInfo DEFAULT_STATE = new PlayerInfo();

    private String buildMessage(ActionPacket action, boolean flag2) {
        return switch(action) {
            // Delegating here also sets tracker.flying as a side effect.
            case ResetPacket resetPacket -> getDefaultMessage();
            case BlockAction blockAction -> {
                yield null;
            }
            case InfoPacket infoPacket -> {
                yield null;
            }
            case WrapperPacket wrapperPacket -> {
                if (flag2 &&
                    tracker.sneaking) {
                    yield sneakPacketMessage();
                } else yield null;
            }
            default -> {
                if (tracker.sneaking) {
                    yield sneakDefaultMessage();
                } else yield null;
            }
        };
    }

    private String buildAlert(ActionPacket action, boolean flag2) {
        if (fireTicks != fireTicksMarker()) return null;
        // && binds tighter than ||, so the origin and flag2 condition applies only to BlockAction.
        // The other three packet types always produce the alert.
        return (action instanceof ClientPacket
        || action instanceof ServerPacket
        || action instanceof HandshakePacket
        || action instanceof BlockAction blockAction
        && (blockAction.origin != ActionOrigin.DIRECT || flag2)) ? alertMessage() : null;
    }

    public void setHeight(final int height) {
        tracker.ticksSinceJump = height;
        tracker.ticksSinceFall = resetTicks();
    }

    private String buildWarning(ActionPacket action, boolean flag2,
            final int positions, BooleanSupplier bypass
    ) {
        // A BlockAction counts as item use when its origin is INDIRECT or flag2 is set. Either
        // this or a blocked action stores positions as ticksSinceFall and suppresses the warning.
        boolean marksUse = action instanceof BlockAction blockAction
                && (blockAction.origin == ActionOrigin.INDIRECT || flag2);
        if (isBlocked(action) || marksUse) {
            tracker.ticksSinceFall = positions;
            if (marksUse) tracker.usingItem = true;
            return null;
        }
        // bypass is consulted only once the game mode reaches THRESHOLD.
        if (tracker.gameMode.compareTo(GameModeLevel.THRESHOLD) >= 0 &&
            bypass.getAsBoolean()) {
            tracker.ticksSinceFall = tracker.ticksSinceJump;
            return null;
        }
        return warningMessage();
    }

    public String updateStage(boolean flag2,
            final Stage mode,
            final Resolver resolver
    ) {
        String msg = null;
        // Walk forward from the tracked stage until the resolver settles on one
        Stage current = tracker.mode;
        Stage resolved;
        // The walk stops only at NONE or at a stage the resolver answers with ordinal 0 (keep that
        // stage) or 2 (treat as NONE). Any other answer moves on through next(), so next() must
        // reach NONE or an answering stage.
        while (true) {
            if (current == Stage.NONE) {
                resolved = Stage.NONE;
                break;
            }
            switch (resolver.at(current).ordinal()) {
                case 0:
                    resolved = current;
                    break;
                case 2:
                    resolved = Stage.NONE;
                    break;
                default:
                    current = current.next();
                    continue;
            }
            break;
        }

        if (resolved != mode) {
            if (resolved != Stage.NONE) {
                msg = stageMismatchMessage();
            } else if (tracker.onGround && tracker.swimming) {
                msg = groundSwimMessage();
            } else {
                if (tracker.onGround) {
                    if (breakCount > 0) {
                        msg = breakCountMessage();
                    } else if (flag2) {
                        msg = stageFlagMessage();
                    }
                    tracker.swimming = true;
                }
                // Reached whenever the resolved stage is NONE and the ground-swim case did not
                // apply, so breakCount resets even when a message was just built from it.
                breakCount = breakCountReset();

                // The second walk only runs when nothing above produced a message, and compares
                // the mode against the stage resolved from FIRST.
                if (msg == null) {
                    // Same walk, starting from the first stage
                    Stage first = Stage.FIRST;
                    Stage firstResolved;
                    while (true) {
                        if (first == Stage.NONE) {
                            firstResolved = Stage.NONE;
                            break;
                        }
                        switch (resolver.at(first).ordinal()) {
                            case 0:
                                firstResolved = first;
                                break;
                            case 2:
                                firstResolved = Stage.NONE;
                                break;
                            default:
                                first = first.next();
                                continue;
                        }
                        break;
                    }
                    if (firstResolved != mode) {
                        msg = firstStageMessage();
                    }
                }
            }
        }

        // The tracked stage is overwritten with the requested mode on every call, whether or not a
        // message was produced.
        tracker.mode = mode;
        return msg;
    }

    public void setGrounded(boolean grounded) {
        PlayerInfo st = this.tracker;
        // Grounding clears the stage. Otherwise the stage advances one step.
        st.mode = grounded ? Stage.NONE
                : tracker.mode.next();
    }

    public void markDead() {
        tracker.onGround = true;
        tracker.mode = Stage.NONE;
    }

    /**
     * flying is always set to true on the way out. A sneaking player only gets a message if an
     * earlier call already set it.
     */
    public String getDefaultMessage() {
        String message = null;
        if (tracker.sneaking) {
            if (tracker.flying) {
                message = sneakFlyingMessage();
            }
        } else {
            message = notSneakingMessage();
        }
        tracker.flying = true;
        return message;
    }

    public void resetTracker() {
        tracker = new PlayerInfo();
        // Decrements only while positive, so a non-negative count never goes below zero.
        if (breakCount > 0) breakCount--;
    }

    public String buildPunishment(
            final boolean onGround,
            final boolean pendingTeleportState,
            final BooleanSupplier impulseReposition,
            final StepCounter positionBuffer
    ) {
        final String primary = onGround
                ? buildPunishmentDetail(pendingTeleportState, impulseReposition, positionBuffer)
                : null;


        // Off the ground the detail is skipped and fireTicks is set to the marker value.
        // buildAlert returns null unless fireTicks still holds that marker.
        if (!onGround) fireTicks = fireTicksMarker();
        return primary;
    }

    private String buildPunishmentDetail(
            final boolean pendingTeleportState,
            final BooleanSupplier impulseReposition,
            final StepCounter positionBuffer
    ) {
        final boolean creative = gameMode == GameMode.CREATIVE;
        String msg = tracker.ticksSinceTeleport == 0
                        ? null
                        : applyGameMode(tracker.lastPosition);

        if (tracker.ticksSinceTeleport > 0) {
            if (tracker.lastPosition.type() == CheckType.PRIMARY) {
                final int diff = tracker.lastPosition
                        .delta();
                tracker.ticksSinceSpawn = heldSlot;
                tracker.vehicleType = blockState;
                tracker.worldType = abilities;

                // Order matters: heldSlot and blockState are copied to the tracker and used for
                // the shift before being cleared below.
                attributeMap = attributeMap
                        .shiftWithin(heldSlot, blockState,
                                diff, positionBuffer);
                heldSlot = 0;
                blockState = Chain.EMPTY;
                abilities = HeldItemFactory
                        .advanceAll(abilities, diff, positionBuffer);
            }
        }

        final boolean slotChanged = tracker.lastSlot > 0 && !pendingTeleportState;
        final boolean moving = tracker.ticksSinceVelocity > 0 || tracker.gliding || hasFlagged;
        final boolean flaggedIdle = hasFlagged && tracker.ticksSinceVelocity == 0 && !tracker.gliding;
        // True only on the tick where ticksSinceVelocity is exactly 1, with no glide, flag,
        // pending teleport or water.
        final boolean firstTick = tracker.ticksSinceVelocity == 1 && !tracker.gliding && !hasFlagged && !pendingTeleportState && !tracker.inWater;

        final boolean jumpReady = jumpCooldown >= 0;
        // With the jump cooldown non-negative this needs groundTicks of 1 and active. Otherwise
        // flying or levitating is enough.
        final boolean landedActive = firstTick
                && (jumpReady ? tracker.groundTicks == 1 && active : flying || tracker.levitating);
        final boolean landedIdle = firstTick && jumpReady && tracker.groundTicks == 1 && !active;
        // Airborne is what remains of moving once the flagged-idle and both landed cases are
        // excluded.
        final boolean airborne = moving && !flaggedIdle && !landedActive && !landedIdle;

        final boolean suspended = landedActive
                || !moving && (tracker.inWater || flying || tracker.climbing);
        final boolean fireMarked = fireTicks == fireTicksPending();

        // impulseReposition is only called when fireTicks is positive or the player is airborne.
        final boolean repositioned = (fireTicks > 0 || airborne) && impulseReposition.getAsBoolean();

        final boolean sneakSuspended = suspended && tracker.sneaking;

        // A fireTicks value equal to the pending marker is kept. Otherwise a reposition or a
        // sneaking suspension clears it.
        if ((repositioned || sneakSuspended) && !fireMarked) fireTicks = 0;

        // Evaluated before the message chain, so buildSecondary may set alertSent even when
        // another message wins.
        final String secondary = jumpReady && !tracker.climbing && tracker.lastRotation != null
                ? buildSecondary(landedActive, landedIdle, airborne)
                : null;

        // Priority: reposition, then velocity, then fire ticks. Only when none of them applies
        // does the secondary message fill a gap left by applyGameMode.
        if (airborne && repositioned) {
            msg = repositionMessage();
        } else if (!creative && slotChanged
                && (tracker.ticksSinceVelocity > 1 || flying || jumpReady || tracker.gliding || tracker.inWater)) {
            msg = velocityMessage();
        } else if (fireTicks > 0 && suspended) {
            msg = fireTicksMessage();
        } else if (msg == null) {
            msg = secondary;
        }

        // fireTicks is refreshed only when no message was produced. When not moving it is
        // refreshed only while suspended.
        if (msg == null) {
            if (!moving) {
                if (suspended) {
                    fireTicks = !creative && slotChanged && !hasFlagged ? fireCooldown() : 0;
                }
            } else {
                fireTicks = !creative && slotChanged && !hasFlagged ? fireCooldown() : 0;
            }
        }

        // Runs after any refresh, so a fresh cooldown is already one lower on return: a cooldown
        // of 5 is stored as 4.
        if (fireTicks > 0) fireTicks--;

        return msg;
    }

    /**
     * Callers pass landedActive, landedIdle and airborne in that order. config1 reads fireTicks
     * after buildPunishmentDetail may already have cleared it.
     */
    private String buildSecondary(
            final boolean walking,
            final boolean running,
            final boolean sprinting
    ) {
        final RotationSample rot = tracker.lastRotation;
        final boolean config1 = rot.count() == 0
                && rot.isSteady() && tracker.riding && fireTicks <= 0;
        final boolean config2 = rot.isSnapping()
                && !tracker.sneaking && !tracker.usingItem;

        // Side effect independent of the returned message.
        if (!walking && config2 && rot.isLocked()) {
            alertSent = true;
        }

        if (walking && !config1) return walkingMessage();
        if (running && !config1 && !config2) return runningMessage();
        if (sprinting && !config2) return sprintingMessage();
        return null;
    }

    /**
     * DEFAULT_STATE is a shared static instance and must never be modified, or this comparison
     * drifts.
     */
    boolean isDefaultState() {
        return tracker.equals(DEFAULT_STATE);
    }

    PlayerData applySnapshot(final ActionRecord snapshot) {
        // Object.clone is shallow: the copy shares tracker, bitsA, bitsB and every referenced
        // object with this instance.
        final PlayerData O = this.cloneState();
        O.heldSlot = snapshot.heldSlot();
        O.attributeMap = snapshot.attributeMap();
        O.blockState = snapshot.blockState();
        O.abilities = snapshot.abilities();
        O.heldItem = snapshot.heldItem();
        // A null lastDamage in the snapshot keeps the current value.
        if (snapshot.lastDamage() != null) O.lastDamage = snapshot.lastDamage();
        O.fireTicks = snapshot.fireTicks();

        return O;
    }

    PlayerData copyBase() {
        final PlayerData o = this.cloneState();
        o.heldSlot = 0;
        o.attributeMap = IntRangeSet.EMPTY;
        o.blockState = Chain.EMPTY;
        o.abilities = HeldItem.EMPTY;
        // Cleared to null rather than ItemTypes.AIR, unlike a fresh instance.
        o.heldItem = null;
        o.fireTicks = 0;
        return o;
    }

    PlayerData copyForSimulation() {
        final PlayerData o = copyBase();
        o.active = false;
        final int h = defaultCounter();
        o.absorption = o.health = o.airTicks = h;
        o.fallDistance2 = resetTicks();
        o.effects = BlockState.EMPTY;
        o.elapsed = resetElapsed();
        o.deadline = resetDeadline();
        o.cooldown = 0;

        return o;
    }

    /**
     * Same resets as copyForSimulation, but the held slot, item and fire state are kept.
     */
    PlayerData copyForTrial() {
        final PlayerData O = this.cloneState();
        O.active = false;
        final int h = defaultCounter();
        O.absorption = O.health = O.airTicks = h;
        O.fallDistance2 = resetTicks();
        O.effects = BlockState.EMPTY;
        O.elapsed = resetElapsed();
        O.deadline = resetDeadline();
        O.cooldown = 0;

        return O;
    }

    private PlayerData cloneState() {
        try {
            return (PlayerData) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen because this class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    /**
     * Unlike cloneState, this copy duplicates tracker, both bitsets, effects and vehicle. Every
     * other field is assigned by hand, so a new field must be added here or the copy silently
     * keeps its default.
     */
    public PlayerData copyWith(StateCopier copier) {
        PlayerData result = new PlayerData(this.tracker.copy(), (BitSet) this.bitsA.clone(), (BitSet) this.bitsB.clone());
        result.uuid = this.uuid;
        result.name = this.name;
        result.ticksSinceTeleport = this.ticksSinceTeleport;
        result.gameMode = this.gameMode;
        result.allowFlight = this.allowFlight;
        result.invulnerable = this.invulnerable;
        result.invulnerable2 = this.invulnerable2;
        result.foodLevel = this.foodLevel;
        result.onGround = this.onGround;
        result.sprinting = this.sprinting;
        result.attackPhase = this.attackPhase;
        result.hitPhase = this.hitPhase;
        result.sprintTicks = this.sprintTicks;
        result.combatState = this.combatState;
        result.hitQueued = this.hitQueued;
        result.actionState = this.actionState;
        result.gliding = this.gliding;
        result.hitCount = this.hitCount;
        result.experienceLevel = this.experienceLevel;
        result.speed = this.speed;
        result.fallDistance = this.fallDistance;
        result.blockTicks = this.blockTicks;
        result.hidden = this.hidden;
        result.canFly = this.canFly;
        result.active = this.active;
        result.airTicks = this.airTicks;
        result.health = this.health;
        result.absorption = this.absorption;
        result.fallDistance2 = this.fallDistance2;
        result.effects = copier.copy(this.effects);
        result.elapsed = this.elapsed;
        result.deadline = this.deadline;
        result.cooldown = this.cooldown;
        result.hasFlagged = this.hasFlagged;
        result.fireImmune = this.fireImmune;
        result.flying = this.flying;
        result.alertSent = this.alertSent;
        result.glide = this.glide;
        result.airSupply = this.airSupply;
        result.chatSettings = this.chatSettings;
        result.breakCount = this.breakCount;
        result.jumpCooldown = this.jumpCooldown;
        result.fireTicks = this.fireTicks;
        result.lastDamage = this.lastDamage;
        result.dead = this.dead;
        result.activeEffects = this.activeEffects;
        result.attributes = this.attributes;
        result.lastPacket = this.lastPacket;
        result.foodTickTimer = this.foodTickTimer;
        result.heldSlot = this.heldSlot;
        result.attributeMap = this.attributeMap;
        result.blockState = this.blockState;
        result.abilities = this.abilities;
        result.heldItem = this.heldItem;
        result.vehicle = this.vehicle == null ? null : copier.copy(this.vehicle);
        result.shieldBlocking = this.shieldBlocking;
        result.containerId = this.containerId;
        result.flagB = this.flagB;
        return result;
    }

}
