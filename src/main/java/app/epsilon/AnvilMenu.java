package app.epsilon;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The client's copy of an open anvil: slots 0 and 1 are the inputs, slot 2 the result, and the
 * slots after them show the player's inventory (the session's: its main rows, then its hotbar),
 * as MenuSlot reads them through the context. It keeps what the player carries on the cursor, the
 * state of a drag in progress and the menu's data values (value 0 is the level cost), and hands
 * the anvil's own rules to its AnvilSession.
 */
final class AnvilMenu {
    static final int FIRST_INPUT = 0;
    static final int SECOND_INPUT = 1;
    static final int RESULT_SLOT = 2;

    /** The anvil's own slots: the inputs and the result. */
    final Actor[] slots = new Actor[RESULT_SLOT + 1];
    private final int inventorySize;
    final Map<Integer, Integer> values = new HashMap<>();
    Optional<Actor> cursor = Optional.of(Actor.EMPTY);
    int dragMode;
    int dragButton;
    final Set<Integer> pendingSlots = new LinkedHashSet<>();
    /** What the client was told each slot holds, for clicks whose result is sent at once. */
    final Map<Integer, Actor> sentSlots = new HashMap<>();
    /** How many items were placed into each slot by hotbar swaps. */
    final Map<Integer, Integer> placedCounts = new HashMap<>();
    private final AnvilSession session = new AnvilSession();

    /**
     * A menu of the three anvil slots, all empty, followed by inventorySize inventory slots.
     */
    AnvilMenu(int inventorySize) {
        this.inventorySize = inventorySize;
        java.util.Arrays.fill(this.slots, Actor.EMPTY);
    }

    int size() {
        return slots.length + inventorySize;
    }

    /** The index in the player's inventory that a slot after the result shows. */
    static int inventoryIndex(int slot) {
        int index = slot - RESULT_SLOT - 1;
        return index < 27 ? index + 9 : index - 27;
    }

    private static boolean isInput(int slot) {
        return slot == FIRST_INPUT || slot == SECOND_INPUT;
    }

    /**
     * Any item but an empty one may go through the anvil on its own when it has enchantments to
     * strip or damage to show.
     */
    static boolean canProcess(Actor item) {
        return !item.isEmpty() && (item.isDamageable() || item.hasComponent(EnchantmentMerger.enchantmentComponent(item)));
    }

    /**
     * A click at a slot of this menu, or at one of the negative special slots, may go ahead. The
     * anvil holds back no click that cannot start an action: isClickAllowed judges those (SWAP,
     * THROW, QUICK_CRAFT, PICKUP under armour lock) after this check.
     */
    boolean allowsClick(PlayerContext context, int slot, boolean canStart) {
        return slot < size();
    }

    /**
     * Slots the player may collect from or distribute into: every slot but the result.
     */
    boolean isSlotAllowed(int slot) {
        return slot >= 0 && slot < size() && slot != RESULT_SLOT;
    }

    Actor peekStack(PlayerContext context, int slot) {
        return getItem(context, slot);
    }

    Actor getItem(PlayerContext context, int slot) {
        return slot <= RESULT_SLOT ? slots[slot] : context.getInventoryStack(inventoryIndex(slot));
    }

    void setItem(PlayerContext context, int slot, Actor stack) {
        if (slot <= RESULT_SLOT) {
            slots[slot] = stack;
        } else {
            context.setInventoryStack(inventoryIndex(slot), stack);
        }
    }

    /**
     * Sets a slot; a changed input recomputes the result.
     */
    void setSlot(PlayerContext context, int slot, Actor stack) {
        setItem(context, slot, stack);
        setChanged(context, slot);
    }

    void setResult(Actor stack) {
        slots[RESULT_SLOT] = stack;
    }

    void setChanged(PlayerContext context, int slot) {
        // A new first item puts its name into the text field, as the client does.
        if (slot == FIRST_INPUT) {
            session.updateResult(context, this);
        }
        if (isInput(slot)) {
            session.combineItems(context, this);
        }
    }

    /**
     * After a slot's contents changed in place, the result is computed again.
     */
    void updateOutput(PlayerContext context, PackedChunkEntry change) {
        if (change == PackedChunkEntry.CHANGED) {
            session.combineItems(context, this);
        }
    }

    Actor removeItem(PlayerContext context, int slot, int amount) {
        Actor stack = getItem(context, slot);
        return stack.isEmpty() || amount <= 0 ? Actor.EMPTY : stack.split(amount);
    }

    boolean canPlaceItem(PlayerContext context, int slot, Actor stack, PlayerState player) {
        return slot != RESULT_SLOT;
    }

    boolean canTakeItem(PlayerContext context, int slot, PlayerState player) {
        return slot != RESULT_SLOT || session.canTakeResult(context, this);
    }

    int getMaxStackSize(int slot, Actor stack) {
        return stack.getMaxStackSize();
    }

    /**
     * Taking the result pays the cost and uses up the inputs.
     */
    void onTake(PlayerContext context, int slot, Actor stack, PlayerState player) {
        if (slot == RESULT_SLOT) {
            session.takeOutput(context, this);
        }
    }

    /**
     * The player typed a new name for the item.
     */
    boolean rename(PlayerContext context, String text) {
        return session.applyRename(context, this, text);
    }

    void recordSlot(int slot, Actor stack) {
        sentSlots.put(slot, stack.copy());
    }

    void recordPlacement(int slot, int count) {
        placedCounts.merge(slot, count, Integer::sum);
    }

    /**
     * Moves the stack of a slot to the other part of the menu, anvil slots to the inventory and
     * inventory slots to the inputs, merging into like stacks first. Returns a copy of the stack as
     * it was, or the empty stack when nothing moved.
     */
    Actor pollStack(PlayerContext context, int slot, PlayerState player) {
        MenuSlot source = new MenuSlot(context, this, slot, player);
        Actor stack = source.getStack();
        if (stack.isEmpty() || !source.mayPickUp()) {
            return Actor.EMPTY;
        }
        Actor before = stack.copy();
        Actor moving = stack.copy();
        boolean fromAnvil = slot <= RESULT_SLOT;
        int first = fromAnvil ? RESULT_SLOT + 1 : FIRST_INPUT;
        int end = fromAnvil ? size() : RESULT_SLOT;
        for (int pass = 0; pass < 2 && !moving.isEmpty(); pass++) {
            for (int i = first; i < end && !moving.isEmpty(); i++) {
                MenuSlot target = new MenuSlot(context, this, i, player);
                Actor there = target.getStack();
                if (pass == 0 ? !there.isEmpty() && there.canMerge(moving) : there.isEmpty()) {
                    target.fillFrom(moving, moving.getCount());
                }
            }
        }
        int moved = before.getCount() - moving.getCount();
        if (moved <= 0) {
            return Actor.EMPTY;
        }
        source.takeStackWithPlayer(moved, moved, player);
        return before;
    }
}
