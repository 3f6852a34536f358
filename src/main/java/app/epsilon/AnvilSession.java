package app.epsilon;

import com.github.retrooper.packetevents.protocol.component.ComponentTypes;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemEnchantments;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemRepairable;
import com.github.retrooper.packetevents.protocol.item.enchantment.type.EnchantmentType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import lombok.Generated;

import net.kyori.adventure.text.Component;

/**
 * Anvil state and the recursive enchantment planner.
 *
 * @see AnvilPlan
 * @see AnvilMenu
 */
final class AnvilSession {
    static final int CLASS_CONSTANT = classConstant();
    private String dataA;
    private int usedCount;
    private boolean costCapped;
    private Actor previousLeftStack = Actor.EMPTY;
    private final Map<EnchantSnapshot, CachedPlan> slotValues = new HashMap<>();

    boolean canTakeResult(PlayerContext context, AnvilMenu menu) {
        int required = menu.values.getOrDefault(0, 0);
        return (context.isCreative() || context.levels >= required) && required > 0;
    }

    void takeOutput(PlayerContext context, AnvilMenu menu) {
        if (!context.isCreative()) {
            context.levels -= menu.values.getOrDefault(0, 0);
        }
        if (usedCount > 0) {
            Actor right = menu.slots[1];
            if (!right.isEmpty() && right.getCount() > usedCount) {
                right.shrink(usedCount);
                menu.setSlot(context, 1, right);
            } else {
                menu.setSlot(context, 1, Actor.EMPTY);
            }
        } else if (!costCapped) {
            menu.setSlot(context, 1, Actor.EMPTY);
        }
        menu.values.put(0, 0);
        menu.setSlot(context, 0, Actor.EMPTY);
    }

    boolean applyRename(PlayerContext context, AnvilMenu menu, String text) {
        StringBuilder clean = new StringBuilder();
        for (int index = 0; index < text.length(); index++) {
            char current = text.charAt(index);
            if (current >= (char) lowestNameChar() && current != (char) firstExcludedChar()
                    && current != (char) secondExcludedChar()) {
                clean.append(current);
            }
        }
        if (clean.length() > maxNameLength() || clean.toString().equals(dataA)) {
            return false;
        }
        dataA = clean.toString();
        Actor right = menu.slots[resultSlot()];
        if (!right.isEmpty()) {
            if (dataA.isBlank()) {
                right.removeComponent(ComponentTypes.CUSTOM_NAME);
            } else {
                right.setComponent(ComponentTypes.CUSTOM_NAME, Component.text(dataA));
            }
        }
        combineItems(context, menu);
        return true;
    }

    void updateResult(PlayerContext context, AnvilMenu menu) {
        Actor left = menu.slots[0];
        if (previousLeftStack.sameAs(left)) {
            return;
        }
        previousLeftStack = left.copy();
        if (left.isEmpty()) {
            return;
        }
        String name = "";
        if (left.hasComponent(ComponentTypes.CUSTOM_NAME)) {
            Optional optional = left.customName();
            name = optional.isPresent() ? context.resolveName((String) optional.get()) : context.defaultName(left);
            if (name == null) {
                return;
            }
        }
        if (applyRename(context, menu, name)) {
            context.sendRename(name);
        }
    }

    void combineItems(PlayerContext context, AnvilMenu menu) {
        Actor base = menu.slots[0];
        costCapped = false;
        menu.values.put(0, 1);
        if (base.isEmpty() || !base.hasComponent(EnchantmentMerger.enchantmentComponent(base))) {
            menu.setResult(Actor.EMPTY);
            menu.values.put(0, 0);
            return;
        }

        Actor secondary = menu.slots[1];
        Actor result = base.copy();
        Map<EnchantmentType, Integer> enchantments = new HashMap<>(EnchantmentMerger.getEnchantments2(result));
        long cost = (long) base.getComponent(ComponentTypes.REPAIR_COST).orElse(0).intValue()
                + secondary.getComponent(ComponentTypes.REPAIR_COST).orElse(0).intValue();
        int levels = 0;
        usedCount = 0;

        if (!secondary.isEmpty()) {
            boolean book = secondary.hasComponent(ComponentTypes.STORED_ENCHANTMENTS);
            boolean repairable = base.getComponent(ComponentTypes.REPAIRABLE)
                    .map((ItemRepairable value) -> context.matchesItems(repairMaterialKey(), value.getItems(),
                            secondary.getType()))
                    .orElse(false);
            if (result.isDamageable() && repairable) {
                int unit = Math.min(result.getDamage(), result.getMaxDamage() / repairUnitDivisor());
                if (unit <= 0) {
                    menu.setResult(Actor.EMPTY);
                    menu.values.put(0, 0);
                    return;
                }
                while (unit > 0 && usedCount < secondary.getCount()) {
                    result.setDamage(result.getDamage() - unit);
                    levels++;
                    unit = Math.min(result.getDamage(), result.getMaxDamage() / nextRepairUnitDivisor());
                    usedCount++;
                }
            } else {
                if (!book && (result.getType() != secondary.getType() || !result.isDamageable())) {
                    menu.setResult(Actor.EMPTY);
                    menu.values.put(0, 0);
                    return;
                }
                if (result.isDamageable() && !book) {
                    int used = base.getMaxDamage() - base.getDamage() + secondary.getMaxDamage() - secondary.getDamage()
                            + result.getMaxDamage() * bonusDurabilityNumerator() / bonusDurabilityDenominator();
                    int remaining = Math.max(0, result.getMaxDamage() - used);
                    if (remaining < result.getDamage()) {
                        result.setDamage(remaining);
                        levels += 2;
                    }
                }

                EnchantSnapshot request = new EnchantSnapshot(
                        base.copy(), secondary.copy(),
                        base.componentValue(EnchantmentMerger.enchantmentComponent(base)),
                        secondary.componentValue(EnchantmentMerger.enchantmentComponent(secondary)),
                        context.isCreative(),
                        context.lookupTag(enchantableKey()),
                        context.lookupTag(extraTagKey())
                );
                context.trackWork(request.extraA.size() + request.extraB.size());
                CachedPlan saved = slotValues.get(request);
                AnvilPlan snapshot = saved == null ? null : saved.fromData(base);
                if (snapshot == null) {
                    List<AnvilPlan> allowed = collectEnchantmentPlans(context, base, secondary, enchantments, levels, book);
                    snapshot = (AnvilPlan) context.selectPlan(request, allowed);
                    if (allowed.size() > 1) {
                        slotValues.put(request, CachedPlan.toData(snapshot));
                    }
                }
                if (snapshot.visible() && !snapshot.frozen()) {
                    menu.setResult(Actor.EMPTY);
                    menu.values.put(0, 0);
                    return;
                }
                enchantments = snapshot.entries();
                levels = snapshot.revision();
            }
        }

        int flip = 0;
        if (dataA != null && !dataA.isBlank()) {
            if (!context.hasName(base, dataA)) {
                levels++;
                flip = 1;
                result.setComponent(ComponentTypes.CUSTOM_NAME, Component.text(dataA));
            }
        } else if (base.hasComponent(ComponentTypes.CUSTOM_NAME)) {
            levels++;
            flip = 1;
            result.removeComponent(ComponentTypes.CUSTOM_NAME);
        }

        int total = levels <= 0 ? 0 : (int) Math.clamp(cost + levels, minCost(), maxCost());
        if (levels <= 0) {
            result = Actor.EMPTY;
        }
        if (flip == levels && flip > 0) {
            total = Math.min(total, renameOnlyCostCap());
            costCapped = true;
        }
        if (total >= tooExpensiveCost() && !context.isCreative()) {
            result = Actor.EMPTY;
        }
        menu.values.put(0, total);
        if (!result.isEmpty()) {
            int current = Math.max(result.getComponent(ComponentTypes.REPAIR_COST).orElse(0),
                    secondary.getComponent(ComponentTypes.REPAIR_COST).orElse(0));
            if (flip != levels || flip == 0) {
                current = scaleCost(current);
            }
            result.setComponent(ComponentTypes.REPAIR_COST, current);
            result.setComponent(EnchantmentMerger.enchantmentComponent(result), new ItemEnchantments(enchantments));
        }
        menu.setResult(result);
        updateResult(context, menu);
    }

    private static List<AnvilPlan> collectEnchantmentPlans(PlayerContext context, Actor base, Actor secondary,
                                                           Map<EnchantmentType, Integer> enchantments,
                                                           int levels,
                                                           boolean book) {
        List<Map.Entry<EnchantmentType, Integer>> sorted = EnchantmentMerger.getEnchantments2(secondary).entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing((EnchantmentType type) -> type.getName().toString())))
                .toList();
        Set<EnchantPair> work = Set.of(new EnchantPair(new AnvilPlan(enchantments, levels, false, false), sorted));
        Set<AnvilPlan> output = new LinkedHashSet<>();
        while (!work.isEmpty()) {
            context.trackWork(work.size());
            Set<EnchantPair> next = new LinkedHashSet<>();
            for (EnchantPair state : work) {
                if (canMergeAll(context, base, state)) {
                    AnvilPlan completed = state.plan();
                    for (Map.Entry<EnchantmentType, Integer> pending
                            : (List<Map.Entry<EnchantmentType, Integer>>) state.pending()) {
                        completed = applyEnchantment(context, base, completed, pending, book);
                    }
                    output.add(completed);
                    continue;
                }
                for (Map.Entry<EnchantmentType, Integer> pending
                        : (List<Map.Entry<EnchantmentType, Integer>>) state.pending()) {
                    List<Map.Entry<EnchantmentType, Integer>> advanced = new ArrayList<>(state.pending());
                    advanced.remove(pending);
                    next.add(new EnchantPair(applyEnchantment(context, base, state.plan(), pending, book), advanced));
                }
            }
            work = next;
        }
        return List.copyOf(output);
    }

    private static boolean canMergeAll(PlayerContext context, Actor base, EnchantPair state) {
        boolean conflict = false;
        boolean duplicate = false;
        for (Map.Entry<EnchantmentType, Integer> pending
                : (List<Map.Entry<EnchantmentType, Integer>>) state.pending()) {
            Map snapshot = state.plan().entries();
            EnchantmentType type = pending.getKey();
            Map map = snapshot;
            Actor stack = base;
            PlayerContext player = context;
            boolean hasConflict = !(!player.isCreative() && stack.getType() != ItemTypes.ENCHANTED_BOOK
                    && !player.matchesItems(enchantableKey(), type.getDefinition().getSupportedItems(), stack.getType()))
                    && map.keySet().stream().noneMatch(existing -> {
                        EnchantmentType existingType = (EnchantmentType) existing;
                        EnchantmentType checkedType = type;
                        Actor target = stack;
                        PlayerContext activeContext = player;
                        return !checkedType.equals(existingType)
                                && (activeContext.isExclusive(checkedType, existingType, target)
                                || activeContext.isExclusive(existingType, checkedType, target));
                    });
            if (hasConflict) {
                conflict = true;
            } else {
                duplicate = true;
            }
        }
        if (!conflict) {
            return true;
        }
        if (base.getCount() > 1 && duplicate) {
            return false;
        }
        for (Map.Entry<EnchantmentType, Integer> left
                : (List<Map.Entry<EnchantmentType, Integer>>) state.pending()) {
            for (Map.Entry<EnchantmentType, Integer> right
                    : (List<Map.Entry<EnchantmentType, Integer>>) state.pending()) {
                EnchantmentType leftType = left.getKey();
                EnchantmentType rightType = right.getKey();
                Actor target = base;
                PlayerContext activeContext = context;
                boolean conflicting = !leftType.equals(rightType)
                        && (activeContext.isExclusive(leftType, rightType, target)
                        || activeContext.isExclusive(rightType, leftType, target));
                if (conflicting) {
                    return false;
                }
            }
        }
        return true;
    }

    private static AnvilPlan applyEnchantment(PlayerContext context, Actor base, AnvilPlan snapshot,
                                              Map.Entry<EnchantmentType, Integer> pending, boolean book) {
        EnchantmentType type = pending.getKey();
        int levels = snapshot.revision();
        for (EnchantmentType existing : (Set<EnchantmentType>) snapshot.entries().keySet()) {
            EnchantmentType pendingType = type;
            Actor stack = base;
            PlayerContext player = context;
            if (!pendingType.equals(existing)
                    && (player.isExclusive(pendingType, existing, stack) || player.isExclusive(existing, pendingType, stack))) {
                levels++;
            }
        }
        Map map = snapshot.entries();
        EnchantmentType checkedType = type;
        Map checkedMap = map;
        Actor checkedTarget = base;
        PlayerContext checkedContext = context;
        boolean compatible = (checkedContext.isCreative()
                || checkedTarget.getType() == ItemTypes.ENCHANTED_BOOK
                || checkedContext.matchesItems(applicableItemsKey(), checkedType.getDefinition().getSupportedItems(),
                        checkedTarget.getType()))
                && checkedMap.keySet().stream().noneMatch(existing -> {
            EnchantmentType existingType = (EnchantmentType) existing;
            EnchantmentType activeType = checkedType;
            Actor target = checkedTarget;
            PlayerContext activeContext = checkedContext;
            return !activeType.equals(existingType)
                    && (activeContext.isExclusive(activeType, existingType, target)
                    || activeContext.isExclusive(existingType, activeType, target));
        });
        if (!compatible) {
            return new AnvilPlan(snapshot.entries(), levels, snapshot.frozen(), true);
        }

        Map copy = new HashMap<>(snapshot.entries());
        int current = (Integer) copy.getOrDefault(type, 0);
        int value = Math.min((current == pending.getValue() ? pending.getValue() + 1 : Math.max(current, pending.getValue())),
                type.getDefinition().getMaxLevel());
        if (value == 0) {
            copy.remove(type);
        } else {
            copy.put(type, Math.clamp(value, 0, maxStoredLevel()));
        }
        int cost = type.getDefinition().getAnvilCost();
        if (book) {
            cost = Math.max(1, cost / bookCostDivisor());
        }
        levels += cost * value;
        if (base.getCount() > 1) {
            levels = stackedCost();
        }
        return new AnvilPlan(copy, levels, true, snapshot.visible());
    }

    static int scaleCost(int value) {
        return (int) Math.min(value * costMultiplier() + costIncrement(), costLimit());
    }

    int writeHash(StepCounter counters) {
        if (counters != null) {
            counters.addSize(slotValues.size());
        }
        return slotValues.hashCode();
    }

    AnvilSession copy(IdentityCache cache) {
        AnvilSession copy = new AnvilSession();
        copy.dataA = dataA;
        copy.usedCount = usedCount;
        copy.costCapped = costCapped;
        copy.previousLeftStack = previousLeftStack.copy();
        cache.notifyChange(slotValues.size());
        copy.slotValues.putAll(slotValues);
        return copy;
    }

    @Override
    @Generated
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AnvilSession other)) {
            return false;
        }
        if (usedCount != other.usedCount) {
            return false;
        }
        if (costCapped != other.costCapped) {
            return false;
        }
        String thisName = this.dataA;
        String otherName = other.dataA;
        if (thisName == null ? otherName != null : !thisName.equals(otherName)) {
            return false;
        }
        Actor thisStack = this.previousLeftStack;
        Actor otherStack = other.previousLeftStack;
        if (thisStack == null ? otherStack != null : !thisStack.equals(otherStack)) {
            return false;
        }
        Map thisCache = this.slotValues;
        Map otherCache = other.slotValues;
        return thisCache == null ? otherCache == null : thisCache.equals(otherCache);
    }

    @Override
    @Generated
    public int hashCode() {
        namePrime();
        int result = (1 * basePrime() + usedCount) * flagPrime();
        result += costCapped ? trueHash() : falseHash();
        result = result * namePrime() + (dataA == null ? nullNameHash() : dataA.hashCode());
        result = result * stackPrime() + (previousLeftStack == null ? nullStackHash() : previousLeftStack.hashCode());
        result = result * basePrime() + (slotValues == null ? nullCacheHash() : slotValues.hashCode());
        return result;
    }

    // Constants are resolved once through the bootstraps of ConstantBootstrap and cached per cell.
    private static Object linkConstant(int cell, boolean text, Class<?> type, Object key, int salt) {
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell,
                        Linkage.constant(text ? stringBootstrap() : numberBootstrap(), MethodHandles.lookup(), "",
                                type, key, salt), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        return linked.get();
    }

    private static MethodHandle numberBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", numberBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType numberBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodHandle stringBootstrap() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(12, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static int classConstant() {
        return (int) linkConstant(0, false, int.class, -243371048033885791L, 1752944176);
    }

    private static int lowestNameChar() {
        return (int) linkConstant(6, false, int.class, -2159745822582756312L, -941595824);
    }

    private static int firstExcludedChar() {
        return (int) linkConstant(7, false, int.class, 7669062629479974518L, -1210680743);
    }

    private static int secondExcludedChar() {
        return (int) linkConstant(8, false, int.class, -8030199313551761965L, 1095448280);
    }

    private static int maxNameLength() {
        return (int) linkConstant(9, false, int.class, -130306773708573143L, 716632600);
    }

    private static int resultSlot() {
        return (int) linkConstant(10, false, int.class, 5660662294791358100L, -839671205);
    }

    private static String repairMaterialKey() {
        return (String) linkConstant(11, true, String.class, "", 1760996827);
    }

    private static int repairUnitDivisor() {
        return (int) linkConstant(13, false, int.class, -185730764909685950L, -1668426157);
    }

    private static int nextRepairUnitDivisor() {
        return (int) linkConstant(14, false, int.class, -5349243812031468281L, -302276216);
    }

    private static int bonusDurabilityNumerator() {
        return (int) linkConstant(15, false, int.class, -6374457897891185984L, 1951413532);
    }

    private static int bonusDurabilityDenominator() {
        return (int) linkConstant(16, false, int.class, 7780829687032070112L, 1573437700);
    }

    private static String enchantableKey() {
        return (String) linkConstant(17, true, String.class, "", 585355922);
    }

    private static String extraTagKey() {
        return (String) linkConstant(18, true, String.class, "", -230015569);
    }

    private static long minCost() {
        return (long) linkConstant(19, false, long.class, -5824090316355373107L, -1328970532);
    }

    private static long maxCost() {
        return (long) linkConstant(20, false, long.class, -7014633901596617474L, -227099570);
    }

    private static int renameOnlyCostCap() {
        return (int) linkConstant(21, false, int.class, -7866978333361706548L, 1945210935);
    }

    private static int tooExpensiveCost() {
        return (int) linkConstant(22, false, int.class, 7883077536011023735L, 1474117713);
    }

    private static String applicableItemsKey() {
        return (String) linkConstant(23, true, String.class, "", -1209216137);
    }

    private static int maxStoredLevel() {
        return (int) linkConstant(24, false, int.class, -7009194549647225300L, 1161896446);
    }

    private static int bookCostDivisor() {
        return (int) linkConstant(25, false, int.class, 4807127531580776846L, -154421728);
    }

    private static int stackedCost() {
        return (int) linkConstant(26, false, int.class, -628676178451293442L, 376484614);
    }

    private static long costMultiplier() {
        return (long) linkConstant(27, false, long.class, -6885637618598089877L, -839671205);
    }

    private static long costIncrement() {
        return (long) linkConstant(28, false, long.class, -2499456207449515628L, -1351961751);
    }

    private static long costLimit() {
        return (long) linkConstant(29, false, long.class, 7171375271221146824L, -441044330);
    }

    private static int namePrime() {
        return (int) linkConstant(30, false, int.class, 6569932942676299608L, 976817922);
    }

    private static int basePrime() {
        return (int) linkConstant(31, false, int.class, 5091104110292879065L, -1694483763);
    }

    private static int flagPrime() {
        return (int) linkConstant(32, false, int.class, 5834406883314029677L, -1843932023);
    }

    private static int trueHash() {
        return (int) linkConstant(33, false, int.class, -3269554883220362821L, -372786387);
    }

    private static int falseHash() {
        return (int) linkConstant(34, false, int.class, -1957312720533324900L, 1112703146);
    }

    private static int nullNameHash() {
        return (int) linkConstant(35, false, int.class, -2435111170971137694L, 473337609);
    }

    private static int stackPrime() {
        return (int) linkConstant(36, false, int.class, -6177211831431498501L, -1237111118);
    }

    private static int nullStackHash() {
        return (int) linkConstant(37, false, int.class, -3742938362570459695L, 781485692);
    }

    private static int nullCacheHash() {
        return (int) linkConstant(38, false, int.class, -4878555572274683747L, -1357552633);
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(39);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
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
    }
}
