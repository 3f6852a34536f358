package app.epsilon;

import com.github.retrooper.packetevents.protocol.component.ComponentTypes;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.lang3.math.Fraction;

final class ClickDispatcher {
    private static final Fraction unitWeight;
    static final int slotLimit = constantValue0();
    private final List<Actor> entries;
    private int selected;
    private Fraction usedWeight;
    private final StepCounter owner;

    static {
        unitWeight = Fraction.getFraction(1, constantValue1());
    }

    private ClickDispatcher(ItemGroup itemGroup, StepCounter owner) {
        this.owner = owner;
        this.notifyCount(itemGroup.items().size());
        List<Actor> copies = new ArrayList<>();
        if (itemGroup.hint().isPresent()) {
            this.usedWeight = itemGroup.hint().get();
            for (Actor item : itemGroup.items()) {
                copies.add(item.copy());
            }
            this.selected = itemGroup.level();
        } else {
            this.usedWeight = Fraction.ZERO;
            this.selected = constantValue2();
        }
        this.entries = copies;
    }

    static boolean tryInsert(PlayerContext player, AnvilMenu menu, MenuSlot slot, int button, PlayerState state) {
        if (!insertOrMerge(player, menu, slot, button, state)) {
            if (constantValue3() == 0) {
                while (true) {
                    if (constantValue4() == 0) {
                        return false;
                    }
                }
            }
            return false;
        }
        menu.updateOutput(player, PackedChunkEntry.CHANGED);
        return true;
    }

    // Handles a click where either the carried stack or the slot stack is a bundle.
    private static boolean insertOrMerge(PlayerContext player, AnvilMenu menu, MenuSlot slot, int button, PlayerState state) {
        Actor carried = menu.cursor.orElseThrow();
        Actor slotStack = slot.getStack();
        if (EquipmentRules.isBundle(carried)) {
            if (constantValue5() == 0) {
                while (true) {
                    if (constantValue5() == 0) {
                        break;
                    }
                }
            }
            if (carried.itemGroup != null) {
                ClickDispatcher bundle = new ClickDispatcher(carried.itemGroup, player.getStats());
                if (button == 0 && !slotStack.isEmpty()) {
                    if (EquipmentRules.isNotShulkerBox(slotStack)) {
                        if (constantValue3() == 0) {
                            while (true) {
                                if (constantValue6() == 0) {
                                    break;
                                }
                            }
                        }
                        Optional<Fraction> weight = getWeight(slotStack);
                        if (weight.isPresent()) {
                            bundle.absorb(slot.takeStackWithPlayer(slotStack.getCount(), bundle.maxCountFor(weight.get()), state));
                        }
                    }
                    bundle.writeBack(carried);
                    return true;
                }
                if (button == 1 && slotStack.isEmpty()) {
                    Actor removed = bundle.extract();
                    if (!removed.isEmpty()) {
                        if (constantValue6() == 0) {
                            while (true) {
                                if (constantValue4() == 0) {
                                    break;
                                }
                            }
                        }
                        slot.fillFrom(removed, removed.getCount());
                        if (!removed.isEmpty()) {
                            if (constantValue5() == 0) {
                                while (true) {
                                    if (constantValue4() == 0) {
                                        break;
                                    }
                                }
                            }
                            bundle.absorb(removed);
                        }
                    }
                    bundle.writeBack(carried);
                    return true;
                }
            }
        }
        if (!EquipmentRules.isBundle(slotStack)) {
            return false;
        }
        if (button == 0) {
            if (constantValue3() == 0) {
                while (true) {
                    if (constantValue3() == 0) {
                        break;
                    }
                }
            }
            if (carried.isEmpty()) {
                updateSelection(slotStack, constantValue7(), player.getStats());
                return false;
            }
        }
        if (slotStack.itemGroup == null) {
            return false;
        }
        ClickDispatcher slotBundle = new ClickDispatcher(slotStack.itemGroup, player.getStats());
        if (button == 0 && !carried.isEmpty()) {
            if (constantValue6() == 0) {
                while (true) {
                    if (constantValue5() == 0) {
                        break;
                    }
                }
            }
            if (slot.canSwapStack()) {
                slotBundle.absorb(carried);
            }
            slotBundle.writeBack(slotStack);
            return true;
        }
        if (button == 1 && carried.isEmpty()) {
            if (slot.canSwapStack()) {
                Actor removed = slotBundle.extract();
                if (!removed.isEmpty()) {
                    menu.cursor = Optional.of(removed);
                }
            }
            slotBundle.writeBack(slotStack);
            return true;
        }
        updateSelection(slotStack, constantValue2(), player.getStats());
        return false;
    }

    static void updateSelection(Actor stack, int index, StepCounter stats) {
        if (stack.itemGroup == null) {
            return;
        }
        ClickDispatcher bundle = new ClickDispatcher(stack.itemGroup, stats);
        int newSelected;
        choose: {
            if (bundle.selected != index) {
                if (constantValue4() == 0) {
                    while (true) {
                        if (constantValue5() == 0) {
                            break;
                        }
                    }
                }
                if (index >= 0) {
                    if (constantValue6() == 0) {
                        while (true) {
                            if (constantValue3() == 0) {
                                break;
                            }
                        }
                    }
                    if (index < bundle.entries.size()) {
                        if (constantValue4() == 0) {
                            while (true) {
                                if (constantValue3() == 0) {
                                    break;
                                }
                            }
                        }
                        newSelected = index;
                        break choose;
                    }
                }
            }
            newSelected = constantValue2();
            if (constantValue3() != 0) {
                bundle.selected = newSelected;
                bundle.writeBack(stack);
                return;
            }
        }
        while (true) {
            if (constantValue5() == 0) {
                break;
            }
        }
        bundle.selected = newSelected;
        bundle.writeBack(stack);
    }

    static boolean isIndexAllowed(PlayerContext player, Actor stack, int index) {
        if (!stack.isEmpty()) {
            if (constantValue4() == 0) {
                while (true) {
                    if (constantValue4() == 0) {
                        break;
                    }
                }
            }
            if (player.isAllowed(stringValue8(), stringValue9(), stack.getType().getName().toString()) && index >= constantValue10()) {
                if (index >= 0 && (stack.itemGroup != null && index == stack.itemGroup.level())) {
                    return false;
                }
                int count;
                counted: {
                    if (stack.itemGroup == null) {
                        if (constantValue3() == 0) {
                            while (true) {
                                if (constantValue5() == 0) {
                                    break;
                                }
                            }
                        }
                        count = 0;
                    } else {
                        count = stack.itemGroup.items().size();
                        if (constantValue4() != 0) {
                            break counted;
                        }
                    }
                    while (true) {
                        if (constantValue3() == 0) {
                            break;
                        }
                    }
                }
                int capacity = count > constantValue11() ? constantValue12() : constantValue13();
                int remainder = count % constantValue14();
                int padding;
                if (remainder == 0) {
                    if (constantValue6() == 0) {
                        while (true) {
                            if (constantValue4() == 0) {
                                break;
                            }
                        }
                    }
                    padding = 0;
                } else {
                    padding = constantValue15() - remainder;
                }
                boolean allowed;
                if (index < Math.min(count, capacity - padding)) {
                    if (constantValue6() == 0) {
                        while (true) {
                            if (constantValue5() == 0) {
                                break;
                            }
                        }
                    }
                    allowed = true;
                } else {
                    allowed = false;
                    if (constantValue5() != 0) {
                        return allowed;
                    }
                }
                while (true) {
                    if (constantValue3() == 0) {
                        break;
                    }
                }
                return allowed;
            }
        }
        return false;
    }

    private void writeBack(Actor stack) {
        if (this.owner != null) {
            this.owner.addAh(this.entries.size());
        }

        stack.setItems(this.entries);
        stack.itemGroup = new ItemGroup(this.entries, this.selected, Optional.of(this.usedWeight));
    }

    private static Optional<Fraction> getWeight(Actor stack) {
        try {
            return Optional.of(stack.itemGroup != null
                    ? stack.itemGroup.hint().orElseThrow(ArithmeticException::new).add(unitWeight)
                    : (stack.getComponent(ComponentTypes.BEES).map(bees -> {
                boolean hasBees;
                if (!bees.getBees().isEmpty()) {
                    if (constantValue3() == 0) {
                        while (true) {
                            if (constantValue6() == 0) {
                                break;
                            }
                        }
                    }
                    hasBees = true;
                } else {
                    hasBees = false;
                    if (constantValue5() != 0) {
                        return hasBees;
                    }
                }
                while (true) {
                    if (constantValue4() == 0) {
                        break;
                    }
                }
                return hasBees;
            }).orElse(Boolean.valueOf(false))).booleanValue() ? Fraction.ONE : Fraction.getFraction(1, stack.getMaxStackSize()));
        } catch (ArithmeticException e) {
            return Optional.empty();
        }
    }

    private int maxCountFor(Fraction weight) {
        return Math.max(Fraction.ONE.subtract(this.usedWeight).divideBy(weight).intValue(), 0);
    }

    private int absorb(Actor stack) {
        if (!stack.isEmpty()) {
            if (constantValue4() == 0) {
                while (true) {
                    if (constantValue4() == 0) {
                        break;
                    }
                }
            }
            if (EquipmentRules.isNotShulkerBox(stack)) {
                Optional<Fraction> weight = getWeight(stack);
                if (weight.isEmpty()) {
                    if (constantValue3() == 0) {
                        while (true) {
                            if (constantValue3() == 0) {
                                return 0;
                            }
                        }
                    }
                    return 0;
                }
                int count = stack.getCount();
                Fraction itemWeight = weight.get();
                int accepted = Math.min(count, Math.max(Fraction.ONE.subtract(this.usedWeight).divideBy(itemWeight).intValue(), 0));
                if (accepted == 0) {
                    if (constantValue6() == 0) {
                        while (true) {
                            if (constantValue6() == 0) {
                                return 0;
                            }
                        }
                    }
                    return 0;
                }
                this.usedWeight = this.usedWeight.add(weight.get().multiplyBy(Fraction.getFraction(accepted, 1)));
                if (stack.isStackable()) {
                    if (constantValue4() == 0) {
                        while (true) {
                            if (constantValue5() == 0) {
                                break;
                            }
                        }
                    }
                    for (int i = 0; i < this.entries.size(); i++) {
                        this.notifyCount(1);
                        if (this.entries.get(i).isSameItem(stack)) {
                            Actor existing = this.entries.remove(i);
                            this.entries.add(0, existing.withCount(existing.getCount() + accepted));
                            stack.shrink(accepted);
                            return accepted;
                        }
                    }
                }
                this.entries.add(0, stack.split(accepted));
                return accepted;
            }
            if (constantValue5() != 0) {
                return 0;
            }
        }
        while (true) {
            if (constantValue5() == 0) {
                break;
            }
        }
        return 0;
    }

    private void notifyCount(int count) {
        if (this.owner != null) {
            this.owner.addAh(count);
        }
    }

    private Actor extract() {
        if (this.entries.isEmpty()) {
            if (constantValue6() == 0) {
                while (true) {
                    if (constantValue6() == 0) {
                        break;
                    }
                }
            }
            return Actor.EMPTY;
        }
        int index;
        picked: {
            if (this.selected >= 0) {
                if (constantValue5() == 0) {
                    while (true) {
                        if (constantValue6() == 0) {
                            break;
                        }
                    }
                }
                if (this.selected < this.entries.size()) {
                    index = this.selected;
                    if (constantValue5() != 0) {
                        break picked;
                    }
                } else {
                    index = 0;
                }
            } else {
                index = 0;
            }
            while (true) {
                if (constantValue3() == 0) {
                    break;
                }
            }
        }
        Actor removed = this.entries.remove(index).copy();
        Fraction previousWeight = this.usedWeight;
        Fraction weight;
        if (removed.itemGroup != null) {
            if (constantValue4() == 0) {
                while (true) {
                    if (constantValue4() == 0) {
                        break;
                    }
                }
            }
            weight = removed.itemGroup.hint().orElseThrow(ArithmeticException::new).add(unitWeight);
        } else {
            weight = (removed.getComponent(ComponentTypes.BEES).map(bees -> {
                boolean hasBees;
                if (!bees.getBees().isEmpty()) {
                    if (constantValue3() == 0) {
                        while (true) {
                            if (constantValue6() == 0) {
                                break;
                            }
                        }
                    }
                    hasBees = true;
                } else {
                    hasBees = false;
                    if (constantValue5() != 0) {
                        return hasBees;
                    }
                }
                while (true) {
                    if (constantValue4() == 0) {
                        break;
                    }
                }
                return hasBees;
            }).orElse(Boolean.valueOf(false))).booleanValue() ? Fraction.ONE : Fraction.getFraction(1, removed.getMaxStackSize());
        }
        this.usedWeight = previousWeight.subtract(weight.multiplyBy(Fraction.getFraction(removed.getCount(), 1)));
        this.selected = constantValue10();
        return removed;
    }

    private static int constantValue0() {
        LinkageCache linked = LinkageCache.cells.get(0);
        if(linked == null) {
            try {
                linked = LinkageCache.keep(0, LinkageCache.constant(ClickDispatcher.intBootstrap(), MethodHandles.lookup(), "b", Integer.TYPE, 8267502366705265513L, 2001107101), null);
            }
            catch(LinkageError error) {
                linked = LinkageCache.keep(0, null, error);
            }
        }

        return (int) linked.get();
    }

    private static MethodHandle intBootstrap() {
        LinkageCache linked = LinkageCache.cells.get(1);
        if(linked == null) {
            try {
                linked = LinkageCache.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", ClickDispatcher.intBootstrapType()), null);
            }
            catch(ReflectiveOperationException error) {
                linked = LinkageCache.keep(1, null, LinkageCache.failure(error));
            }
            catch(LinkageError error) {
                linked = LinkageCache.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType intBootstrapType() {
        Class<?>[] parameters = new Class<?>[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = Class.class;
        parameters[3] = Long.TYPE;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType(Object.class, parameters);
    }

    private static int constantValue1() {
        LinkageCache linked = LinkageCache.cells.get(2);
        if(linked == null) {
            try {
                linked = LinkageCache.keep(2, LinkageCache.constant(ClickDispatcher.intBootstrap(), MethodHandles.lookup(), "c", Integer.TYPE, -2332407436928734031L, 938978940), null);
            }
            catch(LinkageError error) {
                linked = LinkageCache.keep(2, null, error);
            }
        }

        return (int) linked.get();
    }

    private static int constantValue2() {
        LinkageCache linked = LinkageCache.cells.get(3);
        if(linked == null) {
            try {
                linked = LinkageCache.keep(3, LinkageCache.constant(ClickDispatcher.intBootstrap(), MethodHandles.lookup(), "a", Integer.TYPE, 7925038323011465899L, -1755532801), null);
            }
            catch(LinkageError error) {
                linked = LinkageCache.keep(3, null, error);
            }
        }

        return (int) linked.get();
    }

    private static int constantValue3() {
        LinkageCache linked = LinkageCache.cells.get(4);
        if(linked == null) {
            try {
                linked = LinkageCache.keep(4, LinkageCache.constant(ClickDispatcher.intBootstrap(), MethodHandles.lookup(), "b", Integer.TYPE, -5760153163147347810L, 1777167566), null);
            }
            catch(LinkageError error) {
                linked = LinkageCache.keep(4, null, error);
            }
        }

        return (int) linked.get();
    }

    private static int constantValue4() {
        LinkageCache linked = LinkageCache.cells.get(5);
        if(linked == null) {
            try {
                linked = LinkageCache.keep(5, LinkageCache.constant(ClickDispatcher.intBootstrap(), MethodHandles.lookup(), "c", Integer.TYPE, -6297428991389134404L, 1809673351), null);
            }
            catch(LinkageError error) {
                linked = LinkageCache.keep(5, null, error);
            }
        }

        return (int) linked.get();
    }

    private static int constantValue5() {
        LinkageCache linked = LinkageCache.cells.get(6);
        if(linked == null) {
            try {
                linked = LinkageCache.keep(6, LinkageCache.constant(ClickDispatcher.intBootstrap(), MethodHandles.lookup(), "d", Integer.TYPE, -648465706290989711L, -61172087), null);
            }
            catch(LinkageError error) {
                linked = LinkageCache.keep(6, null, error);
            }
        }

        return (int) linked.get();
    }

    private static int constantValue6() {
        LinkageCache linked = LinkageCache.cells.get(7);
        if(linked == null) {
            try {
                linked = LinkageCache.keep(7, LinkageCache.constant(ClickDispatcher.intBootstrap(), MethodHandles.lookup(), "a", Integer.TYPE, 1868238261037090037L, 1474729387), null);
            }
            catch(LinkageError error) {
                linked = LinkageCache.keep(7, null, error);
            }
        }

        return (int) linked.get();
    }

    private static int constantValue7() {
        LinkageCache linked = LinkageCache.cells.get(8);
        if(linked == null) {
            try {
                linked = LinkageCache.keep(8, LinkageCache.constant(ClickDispatcher.intBootstrap(), MethodHandles.lookup(), "c", Integer.TYPE, 5853185681084220437L, -1276613080), null);
            }
            catch(LinkageError error) {
                linked = LinkageCache.keep(8, null, error);
            }
        }

        return (int) linked.get();
    }

    private static String stringValue8() {
        LinkageCache linked = LinkageCache.cells.get(9);
        if(linked == null) {
            try {
                linked = LinkageCache.keep(9, LinkageCache.constant(ClickDispatcher.stringBootstrap(), MethodHandles.lookup(), "d", String.class, "\u001A+=e", -2021286666), null);
            }
            catch(LinkageError error) {
                linked = LinkageCache.keep(9, null, error);
            }
        }

        return (String) linked.get();
    }

    private static MethodHandle stringBootstrap() {
        LinkageCache linked = LinkageCache.cells.get(10);
        if(linked == null) {
            try {
                linked = LinkageCache.keep(10, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", ClickDispatcher.stringBootstrapType()), null);
            }
            catch(ReflectiveOperationException error) {
                linked = LinkageCache.keep(10, null, LinkageCache.failure(error));
            }
            catch(LinkageError error) {
                linked = LinkageCache.keep(10, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = new Class<?>[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = Class.class;
        parameters[3] = String.class;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    private static String stringValue9() {
        LinkageCache linked = LinkageCache.cells.get(11);
        if(linked == null) {
            try {
                linked = LinkageCache.keep(11, LinkageCache.constant(ClickDispatcher.stringBootstrap(), MethodHandles.lookup(), "a", String.class, "G\u0002\u001Cx}\u007Fi", -1956608188), null);
            }
            catch(LinkageError error) {
                linked = LinkageCache.keep(11, null, error);
            }
        }

        return (String) linked.get();
    }

    private static int constantValue10() {
        LinkageCache linked = LinkageCache.cells.get(12);
        if(linked == null) {
            try {
                linked = LinkageCache.keep(12, LinkageCache.constant(ClickDispatcher.intBootstrap(), MethodHandles.lookup(), "b", Integer.TYPE, 3609888995450466876L, -2023829804), null);
            }
            catch(LinkageError error) {
                linked = LinkageCache.keep(12, null, error);
            }
        }

        return (int) linked.get();
    }

    private static int constantValue11() {
        LinkageCache linked = LinkageCache.cells.get(13);
        if(linked == null) {
            try {
                linked = LinkageCache.keep(13, LinkageCache.constant(ClickDispatcher.intBootstrap(), MethodHandles.lookup(), "c", Integer.TYPE, -1069288657235251788L, 2098020629), null);
            }
            catch(LinkageError error) {
                linked = LinkageCache.keep(13, null, error);
            }
        }

        return (int) linked.get();
    }

    private static int constantValue12() {
        LinkageCache linked = LinkageCache.cells.get(14);
        if(linked == null) {
            try {
                linked = LinkageCache.keep(14, LinkageCache.constant(ClickDispatcher.intBootstrap(), MethodHandles.lookup(), "a", Integer.TYPE, 4437948206474089170L, -238532289), null);
            }
            catch(LinkageError error) {
                linked = LinkageCache.keep(14, null, error);
            }
        }

        return (int) linked.get();
    }

    private static int constantValue13() {
        LinkageCache linked = LinkageCache.cells.get(15);
        if(linked == null) {
            try {
                linked = LinkageCache.keep(15, LinkageCache.constant(ClickDispatcher.intBootstrap(), MethodHandles.lookup(), "a", Integer.TYPE, -7516082363631684607L, 646252233), null);
            }
            catch(LinkageError error) {
                linked = LinkageCache.keep(15, null, error);
            }
        }

        return (int) linked.get();
    }

    private static int constantValue14() {
        LinkageCache linked = LinkageCache.cells.get(16);
        if(linked == null) {
            try {
                linked = LinkageCache.keep(16, LinkageCache.constant(ClickDispatcher.intBootstrap(), MethodHandles.lookup(), "d", Integer.TYPE, -2752579359610036230L, -118592086), null);
            }
            catch(LinkageError error) {
                linked = LinkageCache.keep(16, null, error);
            }
        }

        return (int) linked.get();
    }

    private static int constantValue15() {
        LinkageCache linked = LinkageCache.cells.get(17);
        if(linked == null) {
            try {
                linked = LinkageCache.keep(17, LinkageCache.constant(ClickDispatcher.intBootstrap(), MethodHandles.lookup(), "b", Integer.TYPE, 5584738017402176818L, 2146299109), null);
            }
            catch(LinkageError error) {
                linked = LinkageCache.keep(17, null, error);
            }
        }

        return (int) linked.get();
    }

    // Caches each resolved constant or the linkage error raised while resolving it.
    private static final class LinkageCache {
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(18);
        final Object value;
        final LinkageError error;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
