package app.epsilon;

import com.github.retrooper.packetevents.protocol.component.ComponentTypes;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemUseCooldown;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemUseEffects;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import lombok.Generated;

final class ItemUseTracker {

    private Actor usingItem = Actor.EMPTY;
    private boolean active;
    private InteractionHand hand = InteractionHand.MAIN_HAND;
    private int useTicks;
    private boolean stopPending;

    private int tickCounter;
    private final Map cooldowns = new HashMap();

    private int checksum;

    void startUsing(Actor item, InteractionHand newHand, int ticks) {
        this.usingItem = item;
        this.hand = newHand;
        this.useTicks = ticks;
        this.active = true;
    }

    void stopUsing() {
        this.active = false;
        this.usingItem = Actor.EMPTY;
        this.useTicks = 0;
    }

    void tick(SlotOps state, Runnable applyItemUseSlowdown) {
        stopPending = false;

        if (active) {
            if (!matchesHeldItem(state)) {
                stopUsing();
                stopPending = true;
            } else {
                usingItem = state.getItemInHand(hand);

                applyItemUseSlowdown.run();
            }
        }

        tickCounter++;
        if (cooldowns.isEmpty()) return;

        state.reserve(cooldowns.size());

        Iterator it = cooldowns.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            if (((CooldownWindow) e.getValue()).second() <= tickCounter) {
                checksum -= mix((String) e.getKey(), (CooldownWindow) e.getValue());
                it.remove();
            }
        }
    }

    boolean matchesHeldItem(SlotOps state) {
        if (!active) return false;
        return state.getItemInHand(hand).getType() == usingItem.getType();
    }

    float getSpeedMultiplier() {
        if (!active) return idleSpeedMultiplier();
        return usingItem.getComponent(ComponentTypes.USE_EFFECTS)
                .map(ItemUseEffects::getSpeedMultiplier)
                .orElse(defaultSpeedMultiplier());
    }

    // True while the used item does not allow sprinting.
    boolean canSprint() {
        if (!active) return false;
        return !usingItem.getComponent(ComponentTypes.USE_EFFECTS)
                .map(ItemUseEffects::isCanSprint)
                .orElse(false);
    }

    void setCooldown(String group, int ticks) {
        CooldownWindow prev = ticks == 0 ? (CooldownWindow) cooldowns.remove(group)
                : (CooldownWindow) cooldowns.put(group, new CooldownWindow(tickCounter, tickCounter + ticks));
        if (ticks != 0) checksum += mix(group, (CooldownWindow) cooldowns.get(group));
        if (prev != null) checksum -= mix(group, prev);
    }

    boolean isOnCooldown(Actor it) {
        String group = it.getComponent(ComponentTypes.USE_COOLDOWN)
                .flatMap(ItemUseCooldown::getCooldownGroup)
                .map(Object::toString)
                .orElse(it.getType().getName().toString());
        CooldownWindow interval = (CooldownWindow) cooldowns.get(group);
        if (interval == null) return false;
        float remaining = interval.second() - interval.first();
        return Math.clamp((interval.second() - (tickCounter + partialTick())) / remaining,
                progressMin(), progressMax()) > cooldownThreshold();
    }

    boolean isUsing() {
        return active;
    }

    int computeStateHash() {
        return checksumPrime() * (keyPrime() * ((mixPrime() * ((itemPrime() * usingItem.computeStateHash()) + useTicks)) + hand.ordinal()) + (active ? 1 : 0)) + checksum;
    }

    boolean isUsingBrush() {
        return active && usingItem.getType() == ItemTypes.BRUSH;
    }

    Actor getItem() {
        return usingItem;
    }

    InteractionHand getHand() {
        return hand;
    }

    int getUseTicks() {
        return useTicks;
    }

    boolean isStopPending() {
        return stopPending;
    }

    boolean consumeStopPending() {
        boolean value = stopPending;
        stopPending = false;
        return value;
    }

    ItemUseTracker copy(IdentityCache copier) {
        ItemUseTracker tracker = new ItemUseTracker();
        tracker.usingItem = copier.lookup(usingItem);
        tracker.active = active;
        tracker.hand = hand;
        tracker.useTicks = useTicks;
        tracker.stopPending = stopPending;
        tracker.tickCounter = tickCounter;
        copier.notifyChange(cooldowns.size());
        tracker.cooldowns.putAll(cooldowns);
        tracker.checksum = checksum;
        return tracker;
    }

    // Contribution of a cooldown entry to the running checksum.
    private int mix(String key, CooldownWindow interval) {
        int h = mixPrime() * (keyPrime() * key.hashCode() + interval.first()) + interval.second();
        h = (h ^ h >>> spreadShift()) * spreadMultiplier();
        h = (h ^ h >>> secondSpreadShift()) * secondSpreadMultiplier();
        return h ^ h >>> spreadShift();
    }

    // A second mix of a cooldown entry, with constants of its own; the checksum adds and takes
    // out entries with mix.
    private int mixPrevious(String key, CooldownWindow interval) {
        int h = keyPrime() * (checksumPrime() * key.hashCode() + interval.first()) + interval.second();
        h = (h ^ h >>> previousSpreadShift()) * previousSpreadMultiplier();
        h = (h ^ h >>> previousSecondSpreadShift()) * previousSecondSpreadMultiplier();
        return h ^ h >>> previousSpreadShift();
    }

    @Override
    @Generated
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ItemUseTracker)) return false;
        final ItemUseTracker other = (ItemUseTracker) o;
        if (this.active != other.active) return false;
        if (this.useTicks != other.useTicks) return false;
        if (this.stopPending != other.stopPending) return false;
        if (this.tickCounter != other.tickCounter) return false;
        final Object this$usingItem = this.usingItem;
        final Object other$usingItem = other.usingItem;
        if ((this$usingItem == null ? other$usingItem != null : !this$usingItem.equals(other$usingItem))) return false;
        final Object this$hand = this.hand;
        final Object other$hand = other.hand;
        if ((this$hand == null ? other$hand != null : !this$hand.equals(other$hand))) return false;
        final Object this$cooldowns = this.cooldowns;
        final Object other$cooldowns = other.cooldowns;
        if ((this$cooldowns == null ? other$cooldowns == null : this$cooldowns.equals(other$cooldowns)))
            return true;
        return false;
    }

    @Override
    @Generated
    public int hashCode() {
        final int PRIME = hashPrime();
        int result = 1;
        result = result * hashSeedPrime() + (this.active ? trueHash() : falseHash());
        result = result * hashStepPrime() + this.useTicks;
        result = result * hashFlagPrime() + (this.stopPending ? pendingTrueHash() : falseHash());
        result = result * PRIME + this.tickCounter;
        final Object $usingItem = this.usingItem;
        result = result * hashSeedPrime() + (($usingItem == null) ? nullHash() : ($usingItem).hashCode());
        final Object $hand = this.hand;
        result = result * hashStepPrime() + (($hand == null) ? nullHash() : ($hand).hashCode());
        final Object $cooldowns = this.cooldowns;
        result = result * PRIME + (($cooldowns == null) ? nullMapHash() : $cooldowns.hashCode());
        return result;
    }

    private static MethodHandle bootstrapHandle() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(1);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                resolved = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) resolved.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, Class.class, long.class,
                int.class });
    }

    private static int mixPrime() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(5);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(5, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 9215067091336166878L, 853011048), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(5, null, error);
            }
        }
        return (int) resolved.get();
    }

    private static int keyPrime() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(6);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(6, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 6727988738494194877L, -1824763667), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(6, null, error);
            }
        }
        return (int) resolved.get();
    }

    private static int spreadShift() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(7);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(7, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 5798520455410533364L, 1540832123), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(7, null, error);
            }
        }
        return (int) resolved.get();
    }

    private static int spreadMultiplier() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(8);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(8, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 7690602271074372607L, -2051572163), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(8, null, error);
            }
        }
        return (int) resolved.get();
    }

    private static int secondSpreadShift() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(9);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(9, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 6853282628022885899L, -1570799373), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(9, null, error);
            }
        }
        return (int) resolved.get();
    }

    private static int secondSpreadMultiplier() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(10);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(10, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -1628265574741031200L, 677819968), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(10, null, error);
            }
        }
        return (int) resolved.get();
    }

    private static float idleSpeedMultiplier() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(11);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(11, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", float.class, -9206169036082198525L, -2053698649), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(11, null, error);
            }
        }
        return (float) resolved.get();
    }

    private static float defaultSpeedMultiplier() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(12);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(12, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", float.class, -1502258466580441105L, 1234371427), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(12, null, error);
            }
        }
        return (float) resolved.get();
    }

    private static int checksumPrime() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(13);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(13, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -6200734402635779205L, -173848919), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(13, null, error);
            }
        }
        return (int) resolved.get();
    }

    private static int previousSpreadShift() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(14);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(14, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 74953470141806485L, -941159084), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(14, null, error);
            }
        }
        return (int) resolved.get();
    }

    private static int previousSpreadMultiplier() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(15);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(15, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 8636521435991203775L, 1214554980), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(15, null, error);
            }
        }
        return (int) resolved.get();
    }

    private static int previousSecondSpreadShift() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(16);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(16, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -6428258625499213325L, -943199931), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(16, null, error);
            }
        }
        return (int) resolved.get();
    }

    private static int previousSecondSpreadMultiplier() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(17);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(17, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 3369814949773491436L, -1160699850), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(17, null, error);
            }
        }
        return (int) resolved.get();
    }

    private static float partialTick() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(18);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(18, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", float.class, 3049066540967877838L, -279855481), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(18, null, error);
            }
        }
        return (float) resolved.get();
    }

    private static float progressMin() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(19);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(19, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class, -6596930796774221118L, -886501577), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(19, null, error);
            }
        }
        return (float) resolved.get();
    }

    private static float progressMax() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(20);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(20, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class, -5238548483918876763L, 1787078848), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(20, null, error);
            }
        }
        return (float) resolved.get();
    }

    private static float cooldownThreshold() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(21);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(21, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", float.class, -2621753856815537585L, -1305122457), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(21, null, error);
            }
        }
        return (float) resolved.get();
    }

    private static int itemPrime() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(22);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(22, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 5334815515761947639L, 496085131), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(22, null, error);
            }
        }
        return (int) resolved.get();
    }

    private static int hashPrime() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(23);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(23, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 6038311822207468818L, -138475849), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(23, null, error);
            }
        }
        return (int) resolved.get();
    }

    private static int hashSeedPrime() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(24);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(24, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -6198056955986272856L, 420290047), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(24, null, error);
            }
        }
        return (int) resolved.get();
    }

    private static int trueHash() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(25);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(25, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -3190998790542960061L, 1972838578), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(25, null, error);
            }
        }
        return (int) resolved.get();
    }

    private static int falseHash() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(26);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(26, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 4868943049373154097L, -358968023), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(26, null, error);
            }
        }
        return (int) resolved.get();
    }

    private static int hashStepPrime() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(27);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(27, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -3733923614514064725L, -252520598), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(27, null, error);
            }
        }
        return (int) resolved.get();
    }

    private static int hashFlagPrime() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(28);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(28, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -8449428698662411474L, -134483008), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(28, null, error);
            }
        }
        return (int) resolved.get();
    }

    private static int pendingTrueHash() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(29);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(29, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 3930624947390330835L, -1455565539), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(29, null, error);
            }
        }
        return (int) resolved.get();
    }

    private static int nullHash() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(30);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(30, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -4168650432709170033L, -803043277), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(30, null, error);
            }
        }
        return (int) resolved.get();
    }

    private static int nullMapHash() {
        ConstantLinkage resolved = ConstantLinkage.cells.get(31);
        if (resolved == null) {
            try {
                resolved = ConstantLinkage.keep(31, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 285135957552732453L, -867129735), null);
            } catch (LinkageError error) {
                resolved = ConstantLinkage.keep(31, null, error);
            }
        }
        return (int) resolved.get();
    }

    private static final class ConstantLinkage {
        private static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(32);
        private final Object value;
        private final LinkageError error;

        private ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
            return cells.get(cell);
        }

        private Object get() {
            if (error != null) throw error;
            return value;
        }

        private static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        private static LinkageError failure(ReflectiveOperationException thrown) {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
