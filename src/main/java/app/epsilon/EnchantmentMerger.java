/*
 * Works out an anvil result for two item stacks (Actor) on behalf of a player. It checks stack
 * sizes and types, combines durability and enchantments, and keeps only the enchantments that
 * PlayerContext.isAllowed accepts. It also turns an enchanted book left with none into a plain
 * book and sets the repair cost from the number of enchantments kept. The numbers and strings it
 * compares against are not written inline: each is fetched once through Bootstraps.a and then
 * cached in a shared static array inside ConstantLinkage, so every later call reuses the stored
 * value or the stored failure.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.component.ComponentType;
import com.github.retrooper.packetevents.protocol.component.ComponentTypes;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemEnchantments;
import com.github.retrooper.packetevents.protocol.item.enchantment.type.EnchantmentType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiFunction;

final class EnchantmentMerger {
    private EnchantmentMerger() {
    }

    // Computes the anvil output for two input items; the empty item means they cannot be combined.
    static Actor combine(PlayerContext playerContext, Actor first, Actor second) {
        // Leaving this block sends control to the final EMPTY return; only the case where both
        // inputs are empty leaves it directly.
        rejected: {
            if (first.isEmpty()) {
                if (constant0() == 0) {
                    while (true) {
                        if (constant1() == 0) {
                            break;
                        }
                    }
                }
                // Both slots empty: nothing to combine.
                if (second.isEmpty()) {
                    break rejected;
                }
            }
            // Output is only built when each input holds at most one item; a larger first stack
            // skips to the return at the end, and a larger second stack reaches the returns after
            // this branch, all of which yield Actor.EMPTY.
            if (first.getAmount() <= 1) {
                if (second.getAmount() <= 1) {
                    singleItem: {
                        // The two-item path needs both inputs present; if either is empty, control
                        // exits singleItem through the break or the loop below and reaches the
                        // one-input handling, whichever value constant9 returns.
                        if (!first.isEmpty()) {
                            if (!second.isEmpty()) {
                                // Types are compared by identity, so two different item types
                                // never combine.
                                if (first.getType() != second.getType()) {
                                    return Actor.EMPTY;
                                }
                                // The larger capacity of the two becomes the result's capacity, so
                                // a repair never shrinks it.
                                int maxD = Math.max(first.getMaxDamage(), second.getMaxDamage());
                                // Remaining durability of both inputs plus a bonus of maxD *
                                // constant2 / constant3, multiplied before the integer division.
                                // For example, with maxD 100, first damage 60 (40 left) and second
                                // damage 70 (30 left), totalAcc is 70 plus that bonus.
                                int totalAcc =
                                        first.getMaxDamage() - first.getDamage() + second.getMaxDamage() - second.getDamage()
                                                + maxD * constant2() / constant3();
                                int amount = 1;
                                // Items without durability are only merged as a stack: the first
                                // must allow a stack size of at least constant4 and match the
                                // second by isSimilar, and the output amount becomes constant5
                                // instead of 1.
                                if (!first.isDamageable()) {
                                    if (first.getMaxStackSize() < constant4() || !first.isSimilar(second)) {
                                        return Actor.EMPTY;
                                    }
                                    amount = constant5();
                                }
                                // The result starts from the first input's components; the second
                                // input contributes only durability and enchantments.
                                Actor result = first.copyWithAmount(amount);
                                if (result.isDamageable()) {
                                    result.setComponent(ComponentTypes.MAX_DAMAGE, maxD);
                                    // Damage is the capacity minus the pooled durability, clamped
                                    // at 0; in the example above it is 30 minus the bonus, or 0
                                    // once the bonus reaches 30.
                                    result.setDamage(Math.max(maxD - totalAcc, 0));
                                }
                                // The component is chosen from the result's type, while the second
                                // input's enchantments are read through the component for its own
                                // type, so a book's stored enchantments can be merged onto a tool.
                                if (result.hasComponent(enchantmentComponent(result))) {
                                    // Merging happens on a new HashMap that is written back as a
                                    // fresh ItemEnchantments afterwards.
                                    Map<EnchantmentType, Integer> merged = new HashMap<>(
                                            getEnchantments2(result));
                                    getEnchantments2(second).forEach((type, level) -> {
                                        listed: {
                                            // For a type that passes this check and already has a
                                            // nonzero level on the result, the return skips it and
                                            // the result's level is kept; other types fall through
                                            // to the max-merge below.
                                            if (playerContext.isAllowed(constant6(), constant7(), type.getName().toString())) {
                                                if (constant1() == 0) {
                                                    while (true) {
                                                        if (constant8() == 0) {
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (merged.getOrDefault(type, 0) != 0) {
                                                    return;
                                                }
                                                if (constant9() != 0) {
                                                    break listed;
                                                }
                                            }
                                            while (true) {
                                                if (constant0() == 0) {
                                                    break;
                                                }
                                            }
                                        }
                                        // An absent type is added at the second input's level, and
                                        // a present one keeps the higher level; for example, 3 on
                                        // the result and 5 on the second gives 5.
                                        merged.merge(type, level, (BiFunction<Integer, Integer, Integer>) Math::max);
                                    });
                                    result.setComponent(
                                            enchantmentComponent(result),
                                            new ItemEnchantments(merged));
                                }
                                // Keep only the listed enchantments on the result
                                Map<EnchantmentType, Integer> kept = new HashMap<>();
                                filtered: {
                                    // Without an enchantment component nothing is filtered and
                                    // kept stays empty, which makes the repair cost 0 below.
                                    if (result.hasComponent(enchantmentComponent(result))) {
                                        getEnchantments2(result).forEach((type, level) -> {
                                            // This check uses constant10 and constant11, a
                                            // different pair from the merge step; a type it
                                            // rejects is left out of kept and so removed from the
                                            // result.
                                            if (playerContext.isAllowed(constant10(), constant11(), type.getName().toString())) {
                                                if (constant8() == 0) {
                                                    while (true) {
                                                        if (constant1() == 0) {
                                                            break;
                                                        }
                                                    }
                                                }
                                                // The entry is recorded before the constant0 check,
                                                // so either branch keeps it.
                                                kept.put(type, level);
                                                if (constant0() != 0) {
                                                    return;
                                                }
                                            }
                                            while (true) {
                                                if (constant9() == 0) {
                                                    break;
                                                }
                                            }
                                        });
                                        // Written back even when kept is empty, so an item whose
                                        // enchantments were all rejected ends with an empty
                                        // component rather than its old one.
                                        result.setComponent(enchantmentComponent(result), new ItemEnchantments(kept));
                                        if (constant1() != 0) {
                                            break filtered;
                                        }
                                    }
                                    while (true) {
                                        if (constant9() == 0) {
                                            break;
                                        }
                                    }
                                }
                                // The test is on kept, so a book whose stored enchantments were
                                // all filtered out becomes a plain BOOK.
                                if (result.getType() == ItemTypes.ENCHANTED_BOOK && kept.isEmpty()) {
                                    result = result.withType(ItemTypes.BOOK);
                                }
                                // The cost is rebuilt from 0 with one RepairCosts.next step per
                                // kept enchantment; two kept give next(next(0)), and none gives 0.
                                // Any earlier repair cost on the inputs is ignored.
                                int repairCost = 0;
                                for (int index = 0; index < kept.size(); index++) {
                                    repairCost = RepairCosts.next(repairCost);
                                }
                                result.setComponent(ComponentTypes.REPAIR_COST, repairCost);
                                return result;
                            }
                            if (constant9() != 0) {
                                break singleItem;
                            }
                        }
                        while (true) {
                            if (constant9() == 0) {
                                break;
                            }
                        }
                    }
                    // Only one input present: strip it down to the listed enchantments
                    Actor source = first.isEmpty() ? second : first;
                    Actor output;
                    // Whether a lone item produces output at all is left to AnvilMenu.canProcess;
                    // otherwise the result is EMPTY.
                    if (AnvilMenu.canProcess(source)) {
                        // All changes below are made on the value returned by copy(), not on
                        // source.
                        Actor copy = source.copy();
                        Map<EnchantmentType, Integer> kept = new HashMap<>();
                        // Only items carrying the component for their type are filtered; an item
                        // without one keeps its other components and gets a repair cost of 0.
                        if (copy.hasComponent(enchantmentComponent(copy))) {
                            if (constant8() == 0) {
                                while (true) {
                                    if (constant8() == 0) {
                                        break;
                                    }
                                }
                            }
                            getEnchantments2(copy).forEach((type, level) -> {
                                // Same filter as the two-item path: the constant10 and constant11
                                // check decides which levels survive.
                                if (playerContext.isAllowed(constant10(), constant11(), type.getName().toString())) {
                                    if (constant8() == 0) {
                                        while (true) {
                                            if (constant1() == 0) {
                                                break;
                                            }
                                        }
                                    }
                                    kept.put(type, level);
                                    if (constant0() != 0) {
                                        return;
                                    }
                                }
                                while (true) {
                                    if (constant9() == 0) {
                                        break;
                                    }
                                }
                            });
                            // The filtered map replaces the whole component, so rejected
                            // enchantments disappear from the copy.
                            copy.setComponent(enchantmentComponent(copy), new ItemEnchantments(kept));
                        }
                        downgraded: {
                            // An enchanted book left with nothing kept is downgraded to a plain
                            // BOOK through withType.
                            if (copy.getType() == ItemTypes.ENCHANTED_BOOK && kept.isEmpty()) {
                                copy = copy.withType(ItemTypes.BOOK);
                                if (constant8() != 0) {
                                    break downgraded;
                                }
                            }
                            while (true) {
                                if (constant9() == 0) {
                                    break;
                                }
                            }
                        }
                        // Repair cost again counts kept enchantments from 0, so a lone item with
                        // three allowed enchantments gets next(next(next(0))).
                        int repairCost = 0;
                        for (int index = 0; index < kept.size(); index++) {
                            repairCost = RepairCosts.next(repairCost);
                        }
                        copy.setComponent(ComponentTypes.REPAIR_COST, repairCost);
                        output = copy;
                    } else {
                        output = Actor.EMPTY;
                    }
                    return output;
                }
                // Reached when the first input is a single item but the second stack is larger;
                // both exits here return EMPTY.
                if (constant0() != 0) {
                    return Actor.EMPTY;
                }
            }
        }
        while (true) {
            if (constant1() == 0) {
                break;
            }
        }
        // Reached when both inputs are empty or the first stack holds more than one item.
        return Actor.EMPTY;
    }

    /**
     * Picks the enchantment component for an item: enchanted books hold theirs in
     * STORED_ENCHANTMENTS and every other type in ENCHANTMENTS; both branches return that choice.
     */
    static ComponentType enchantmentComponent(Actor item) {
        ComponentType type;
        if (item.getType() == ItemTypes.ENCHANTED_BOOK) {
            if (constant0() == 0) {
                while (true) {
                    if (constant9() == 0) {
                        break;
                    }
                }
            }
            type = ComponentTypes.STORED_ENCHANTMENTS;
        } else {
            type = ComponentTypes.ENCHANTMENTS;
            if (constant1() != 0) {
                return type;
            }
        }
        while (true) {
            if (constant8() == 0) {
                break;
            }
        }
        return type;
    }

    /**
     * Reads an item's enchantment levels from the component for its type, falling back to
     * ItemEnchantments.EMPTY when the item has none, so callers get a map even for unenchanted
     * items.
     */
    static Map<EnchantmentType, Integer> getEnchantments2(Actor item) {
        return ((ItemEnchantments) item
                .getComponent(enchantmentComponent(item))
                .orElse(ItemEnchantments.EMPTY))
                .getEnchantments();
    }

    /**
     * Pairs a resolved constant or bootstrap handle with the LinkageError raised while resolving
     * it; exactly one of the two is set.
     */
    private static final class ConstantLinkage {
        /**
         * One slot per cached value, indexed 0 to 13 by the accessor methods below; a null slot
         * means not yet resolved.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first thread to resolve a slot store its result; any thread
         * that loses the race reads and returns that stored entry, so all callers see the same
         * value or error.
         */
        static ConstantLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new ConstantLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored failure is rethrown on every call, so a constant that failed once keeps failing
         * instead of being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap handle that must produce a CallSite whose target type equals the third
         * argument; otherwise it throws ClassCastException or WrongMethodTypeException. Errors
         * pass through unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        @SuppressWarnings("unused")
        static Object site(MethodHandle target, Object... args) {
            try {
                Object result = target.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) result;
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Runs a constant bootstrap after checking that its handle takes at least two parameters,
         * the first being a Lookup. Errors are rethrown as they are, and checked or runtime
         * exceptions become BootstrapMethodError.
         */
        static Object constant(MethodHandle target, Object... args) {
            try {
                if (target.type().parameterCount() < 2
                        || target.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the requested class (args[2]) casts the bootstrap's
                // result to that type through invoke, so a wrong result type fails here as a
                // wrapped ClassCastException.
                MethodHandle unary = MethodHandles.identity((Class<?>) args[2]);
                return unary.invoke(target.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rethrows any throwable without declaring it, because the cast to the type variable is
         * erased; the RuntimeException return type lets a caller write throw sneakyThrow(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
                throws T {
            throw (T) thrown;
        }

        /**
         * Turns a reflective lookup failure into a LinkageError: a LinkageError cause is returned
         * as it is, otherwise the exception type picks IllegalAccessError, NoSuchMethodError,
         * NoSuchFieldError or, by default, IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                result = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                result = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                result = new NoSuchFieldError(e.getMessage());
            // The cause is kept when present, otherwise the reflective exception itself, so the
            // trace still shows the lookup that failed.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }
    }

    /**
     * Integer constant in slot 0, resolved on first use through the long/int bootstrap and cached
     * for all later calls.
     */
    private static int constant0() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(
                        0,
                        ConstantLinkage.constant(
                                constantBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                -6496354409536865271L,
                                291430561),
                        null);
            } catch (LinkageError error) {
                // A failure of the bootstrap lookup itself also lands here, because
                // constantBootstrap rethrows its stored LinkageError while the arguments are
                // evaluated; slot 0 then caches that error too.
                linkage = ConstantLinkage.keep(0, null, error);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Looks up the static Bootstraps.a overload matching constantBootstrapType and caches the
     * handle in slot 1, so the lookup runs once for all integer constants.
     */
    private static MethodHandle constantBootstrap() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(
                        1,
                        MethodHandles.lookup()
                                .findStatic(
                                        Bootstraps.class, "a",
                                        constantBootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to the matching LinkageError before caching,
                // so get() can rethrow them without a checked exception.
                linkage = ConstantLinkage.keep(
                        1,
                        null,
                        ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Signature (Lookup, String, Class, long, int) returning Object; it tells this overload of
     * Bootstraps.a apart from the String one.
     */
    private static MethodType constantBootstrapType() {
        return MethodType.methodType(
                Object.class,
                new Class<?>[] {
                        MethodHandles.Lookup.class,
                        String.class,
                        Class.class,
                        long.class,
                        int.class
                });
    }

    /**
     * Integer constant in slot 2; it only controls the loops and labelled breaks in this class,
     * not any result value.
     */
    private static int constant1() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(
                        2,
                        ConstantLinkage.constant(
                                constantBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                -8170545235362652739L,
                                -1636723192),
                        null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Integer constant in slot 3: the multiplier in the durability bonus maxD * constant2 /
     * constant3.
     */
    private static int constant2() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(
                        3,
                        ConstantLinkage.constant(
                                constantBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                -3358184269165892168L,
                                1797198633),
                        null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(3, null, error);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Integer constant in slot 4: the divisor of that bonus. It is applied after the
     * multiplication, so the bonus is rounded down.
     */
    private static int constant3() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(
                        4,
                        ConstantLinkage.constant(
                                constantBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                -8979491893386226175L,
                                -1403925129),
                        null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(4, null, error);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Integer constant in slot 5: the lowest max stack size a non-damageable item needs before two
     * copies may combine.
     */
    private static int constant4() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(
                        5,
                        ConstantLinkage.constant(
                                constantBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                -7351730314105231106L,
                                1144806567),
                        null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(5, null, error);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Integer constant in slot 6: the output amount when two non-damageable items are combined.
     */
    private static int constant5() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(
                        6,
                        ConstantLinkage.constant(
                                constantBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                7879264788982581441L,
                                670078815),
                        null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(6, null, error);
            }
        }
        return (int) linkage.get();
    }

    /**
     * String constant in slot 7, resolved through the String bootstrap; it is the first argument
     * of the isAllowed check in the enchantment merge.
     */
    private static String constant6() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(
                        7,
                        ConstantLinkage.constant(
                                stringConstantBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                String.class,
                                "",
                                -749468939),
                        null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(7, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Same lookup scheme as constantBootstrap but for the String-returning overload of
     * Bootstraps.a, cached in slot 8.
     */
    private static MethodHandle stringConstantBootstrap() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(
                        8,
                        MethodHandles.lookup()
                                .findStatic(
                                        Bootstraps.class, "a",
                                        stringConstantBootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linkage = ConstantLinkage.keep(
                        8,
                        null,
                        ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Signature (Lookup, String, Class, String, int) returning String, used for the four text
     * constants.
     */
    private static MethodType stringConstantBootstrapType() {
        return MethodType.methodType(
                String.class,
                new Class<?>[] {
                        MethodHandles.Lookup.class,
                        String.class,
                        Class.class,
                        String.class,
                        int.class
                });
    }

    /**
     * String constant in slot 9: the second argument of the isAllowed check during the merge.
     */
    private static String constant7() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(
                        9,
                        ConstantLinkage.constant(
                                stringConstantBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                String.class,
                                "",
                                -1503850847),
                        null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(9, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Integer constant in slot 10; like constant1 it only steers control flow.
     */
    private static int constant8() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(
                        10,
                        ConstantLinkage.constant(
                                constantBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                -5250325566856357592L,
                                664226709),
                        null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(10, null, error);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Integer constant in slot 11; it decides between the labelled breaks and the loops at the
     * ends of the blocks in combine and enchantmentComponent.
     */
    private static int constant9() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(
                        11,
                        ConstantLinkage.constant(
                                constantBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                929579856225602467L,
                                -1106805284),
                        null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(11, null, error);
            }
        }
        return (int) linkage.get();
    }

    /**
     * String constant in slot 12: the first argument of the isAllowed check that decides which
     * enchantments are kept.
     */
    private static String constant10() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(
                        12,
                        ConstantLinkage.constant(
                                stringConstantBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                String.class,
                                "",
                                -933700677),
                        null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(12, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * String constant in slot 13: the second argument of that same filtering check, used on both
     * the two-item and the one-item paths.
     */
    private static String constant11() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(
                        13,
                        ConstantLinkage.constant(
                                stringConstantBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                String.class,
                                "",
                                -1035619819),
                        null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(13, null, error);
            }
        }
        return (String) linkage.get();
    }
}
