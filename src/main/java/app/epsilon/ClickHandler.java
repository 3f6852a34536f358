/*
 * Decides whether an inventory click on an AnvilMenu may go ahead for a player, and then carries
 * it out. isClickAllowed vets a click using the slot range, the cursor contents, the ClickType and
 * PlayerState flags. handleClick then applies it: QUICK_CRAFT goes to the drag state machine in
 * handleDrag, and other types go to handlePickup, handlePlace, handleDistribute or inline drop,
 * clone and throw code. Mutable state lives on the menu (cursor, dragMode, dragButton,
 * pendingSlots), and successive drag calls build it up. Integer constants come from private
 * accessors that resolve each value once through ConstantBootstrap and cache it in Linkage cells.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds only static members. handleClick never calls isClickAllowed, so a caller that wants a
 * click vetted must run the check first.
 */
final class ClickHandler {
    /**
     * Private, so the class is never instantiated.
     */
    private ClickHandler() {
    }

    /**
     * Returns false as soon as menu.allowsClick rejects the click; otherwise the answer depends on
     * the click type. validSlot holds only for 0 <= slot < menu.size(). touchingSlot holds when
     * the cursor stack is non-empty. The menu cursor Optional must be present, because orElseThrow
     * throws NoSuchElementException instead of reporting a refusal.
     */
    static boolean isClickAllowed(PlayerContext context, AnvilMenu menu, int slot, int action, ClickType clickType, PlayerState profile) {
        boolean validSlot;
        // Negative slots are never menu indices; they can still pass later by matching one of the
        // special slot constants such as outsideSlot.
        if (slot >= 0) {
            // flowGuard, flowCheck, flowLatch and flowGate only read cached integers and touch no
            // menu, cursor or profile state. Wherever they branch in this class, both paths end
            // with the same result and state once they finish, so the click rules can be read with
            // them ignored.
            if (flowGuard() == 0) {
                while (flowCheck() != 0) {
                }
            }
            validSlot = slot < menu.size();
        } else {
            validSlot = false;
        }
        boolean touchingSlot;
        cursorCheck:
        {
            if (!menu.cursor.orElseThrow().isEmpty()) {
                touchingSlot = true;
            } else {
                touchingSlot = false;
                if (flowLatch() != 0) {
                    break cursorCheck;
                }
            }
            while (flowLatch() != 0) {
            }
        }
        // The per-action permission from the profile; it gates the branches where the cursor
        // already holds items.
        boolean buttonAllowed = profile.splitItemsEnabled(action);
        boolean mouseSplit = action == 0 || action == 1;
        // canStartClick is computed first, so allowsClick sees whether this click type could begin
        // an action on its own.
        boolean candidate = menu.allowsClick(context, slot, canStartClick(clickType, action, profile));
        if (!candidate) {
            return false;
        }
        boolean allowed;
        switch (clickType) {
            case PICKUP -> {
                // With items on the cursor, the click needs buttonAllowed and either a real slot
                // or one of the two special slots cursorSlot and pickupSlot.
                if (touchingSlot) {
                    allowed = buttonAllowed && (validSlot || slot == cursorSlot() || slot == pickupSlot());
                } else if (mouseSplit && validSlot) {
                    allowed = true;
                } else if (!profile.armorLockEnabled() || slot != outsideSlot()) {
                    allowed = false;
                } else {
                    if (flowGate() == 0) {
                        while (flowGate() != 0) {
                        }
                    }
                    allowed = action == 0;
                }
            }
            case QUICK_MOVE -> {
                if (touchingSlot) {
                    // Same shape as PICKUP, except that quickMoveSlot is the only extra slot
                    // accepted while the cursor holds items.
                    allowed = buttonAllowed && (validSlot || slot == quickMoveSlot());
                } else if (mouseSplit && validSlot) {
                    if (flowLatch() == 0) {
                        while (flowGate() != 0) {
                        }
                    }
                    allowed = true;
                } else {
                    allowed = false;
                }
            }
            case CLONE -> {
                if (touchingSlot) {
                    allowed = buttonAllowed && (validSlot || slot == cursorSlot() || slot == cloneSlot());
                } else {
                    // With an empty cursor in creative mode and buttonAllowed, any real slot
                    // passes, and so does outsideSlot.
                    boolean creativeSlot = false;
                    if (context.isCreative() && buttonAllowed) {
                        if (validSlot) {
                            creativeSlot = true;
                        } else {
                            if (flowCheck() == 0) {
                                while (flowLatch() != 0) {
                                }
                            }
                            creativeSlot = slot == outsideSlot();
                        }
                    }
                    // Outside that case, only action 0 on a real slot whose stack is non-empty
                    // passes. For example, a survival player pressing action 0 on an empty slot is
                    // refused.
                    allowed = creativeSlot || (action == 0 && validSlot && !menu.peekStack(context, slot).isEmpty());
                }
            }
            // The cursor must be empty and the slot real. The action must lie in [0, hotbarSize())
            // or equal offhandButton, so a negative action other than offhandButton is refused.
            case SWAP -> allowed = !touchingSlot && validSlot && ((action >= 0 && action < hotbarSize()) || action == offhandButton());
            // The action must be 0 or 1. A real slot must hold items; any other slot passes only
            // when it is outsideSlot and the cursor is empty.
            case THROW -> allowed = mouseSplit && (validSlot ? !menu.peekStack(context, slot).isEmpty() : slot == outsideSlot() && !touchingSlot);
            // Only action 0 on a real slot that menu.isSlotAllowed accepts.
            case PICKUP_ALL -> allowed = action == 0 && validSlot && menu.isSlotAllowed(slot);
            case QUICK_CRAFT -> {
                // Always accepted here; handleDrag applies its own checks on each drag step.
                allowed = true;
                if (flowGuard() != 0) {
                    return allowed;
                }
            }
            // Reached only for a ClickType constant not listed above.
            default -> throw new MatchException(null, null);
        }
        while (flowGuard() != 0) {
        }
        return allowed;
    }

    /**
     * Feeds menu.allowsClick. PICKUP may start only while armor lock is off, QUICK_MOVE and
     * PICKUP_ALL always may, CLONE may for any action except 0, and SWAP, THROW and QUICK_CRAFT
     * never may.
     */
    private static boolean canStartClick(ClickType clickType, int action, PlayerState profile) {
        boolean startable;
        switch (clickType) {
            case PICKUP -> {
                if (!profile.armorLockEnabled()) {
                    if (flowGuard() == 0) {
                        while (flowGate() != 0) {
                        }
                    }
                    startable = true;
                } else {
                    startable = false;
                }
            }
            case QUICK_MOVE, PICKUP_ALL -> startable = true;
            case CLONE -> startable = action != 0;
            case SWAP, THROW, QUICK_CRAFT -> {
                startable = false;
                if (flowCheck() != 0) {
                    return startable;
                }
            }
            default -> throw new MatchException(null, null);
        }
        while (flowLatch() != 0) {
        }
        return startable;
    }

    /**
     * Performs a click and reports true for nearly every outcome, including clicks it ignores. It
     * returns false only for a SWAP on a negative slot, or when handleDrag returns false. Changes
     * land on menu.cursor, the menu slots and the player's inventory through context.
     */
    static boolean handleClick(PlayerContext context, AnvilMenu menu, int slot, int action, ClickType clickType, PlayerState profile) {
        // Drag steps are routed before the dragMode check below, which would otherwise cancel the
        // drag in progress.
        if (clickType == ClickType.QUICK_CRAFT) {
            if (flowCheck() == 0) {
                while (flowLatch() != 0) {
                }
            }
            return handleDrag(context, menu, slot, action, profile);
        }
        // Any non-drag click during a drag cancels the drag and is not performed. If this reset
        // came later, the click would be applied on top of a half-built drag.
        if (menu.dragMode != 0) {
            menu.dragMode = 0;
            menu.pendingSlots.clear();
            return true;
        }
        if ((clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE) && (action == 0 || action == 1)) {
            // For dropSlot, action 0 hands the whole cursor to the player and empties the menu
            // cursor. Action 1 passes cursor.split(1) and leaves menu.cursor as it is.
            if (slot == dropSlot()) {
                if (flowCheck() == 0) {
                    while (flowGuard() != 0) {
                    }
                }
                Actor cursor = menu.cursor.orElseThrow();
                if (action == 0) {
                    context.setCursor(cursor);
                    menu.cursor = Optional.of(Actor.EMPTY);
                } else {
                    context.setCursor(cursor.split(1));
                }
                return true;
            }
            // Other negative slots are ignored but still reported as handled.
            if (slot < 0) {
                return true;
            }
            MenuSlot shopSlot = new MenuSlot(context, menu, slot, profile);
            if (clickType == ClickType.QUICK_MOVE) {
                if (flowGate() == 0) {
                    while (flowLatch() != 0) {
                    }
                }
                // A quick move from a slot that refuses pickup does nothing.
                if (!shopSlot.mayPickUp()) {
                    return true;
                }
                // Keeps polling while pollStack returns items and the slot still holds the same
                // item id. If the slot is refilled with the same item after a poll, the loop goes
                // on; an empty result or a different item ends it.
                for (Actor actor = menu.pollStack(context, slot, profile); !actor.isEmpty() && shopSlot.getStack().getItemId() == actor.getItemId(); actor = menu.pollStack(context, slot, profile)) {
                }
            } else {
                handlePickup(context, menu, shopSlot, action, profile);
                if (flowGuard() != 0) {
                    return true;
                }
            }
            while (flowCheck() != 0) {
            }
            return true;
        }
        // Accepts the same hotbar range as isClickAllowed; the extra action number is read from
        // swapOffhandButton.
        if (clickType == ClickType.SWAP && ((action >= 0 && action < hotbarSize()) || action == swapOffhandButton())) {
            if (slot < 0) {
                return false;
            }
            handlePlace(context, menu, new MenuSlot(context, menu, slot, profile), action, profile);
        } else if (clickType == ClickType.CLONE && context.isCreative() && menu.cursor.orElseThrow().isEmpty() && slot >= 0) {
            MenuSlot shopSlot = new MenuSlot(context, menu, slot, profile);
            if (shopSlot.getStack().isEmpty()) {
                return true;
            }
            Actor clone = shopSlot.getStack().withCount(shopSlot.getStack().getMaxCount());
            if (profile.isInstantSend()) {
                menu.recordSlot(slot, clone);
            }
            menu.cursor = Optional.of(clone);
        } else if (clickType == ClickType.THROW && menu.cursor.orElseThrow().isEmpty() && slot >= 0) {
            if (flowGuard() == 0) {
                while (flowGate() != 0) {
                }
            }
            MenuSlot shopSlot = new MenuSlot(context, menu, slot, profile);
            int amount;
            // Action 0 throws one item; any other action throws the slot's whole count.
            if (action == 0) {
                amount = 1;
                while (flowCheck() != 0) {
                }
            } else {
                amount = shopSlot.getStack().getCount();
                if (flowGate() == 0) {
                    while (flowCheck() != 0) {
                    }
                }
            }
            // canContinue is checked before every take, so a throw can stop partway while the
            // click is still reported as handled.
            if (!context.canContinue()) {
                return true;
            }
            // The first take is capped by throwTakeLimit; later takes in the loop use takeLimit.
            Actor actor = shopSlot.takeStackWithPlayer(amount, throwTakeLimit(), profile);
            context.setCursor(actor);
            // Only action 1 repeats, and only while the last take gave items and the slot still
            // holds the same item id.
            while (action == 1 && !actor.isEmpty() && shopSlot.getStack().getItemId() == actor.getItemId()) {
                if (!context.canContinue()) {
                    return true;
                }
                actor = shopSlot.takeStackWithPlayer(amount, takeLimit(), profile);
                context.setCursor(actor);
            }
        } else if (clickType == ClickType.PICKUP_ALL && slot >= 0) {
            handleDistribute(context, menu, new MenuSlot(context, menu, slot, profile), action, profile);
        }
        // Click types and action combinations not matched above fall through as accepted no-ops.
        return true;
    }

    /**
     * ClickDispatcher.tryInsert gets the first chance at the click; if it returns true, only
     * setChanged runs here. Otherwise: an empty slot receives cursor items; a pickable slot either
     * gives items to an empty cursor, merges, or swaps with the cursor; and a slot that refuses
     * placement tops up a matching cursor.
     */
    private static void handlePickup(PlayerContext context, AnvilMenu menu, MenuSlot shopSlot, int action, PlayerState profile) {
        // Both stacks are read before tryInsert runs, so the branches below test the slot and
        // cursor as they were before the insert attempt.
        Actor stack = shopSlot.getStack();
        Actor actor = menu.cursor.orElseThrow();
        if (!ClickDispatcher.tryInsert(context, menu, shopSlot, action, profile)) {
            if (flowGate() == 0) {
                while (flowGate() != 0) {
                }
            }
            if (stack.isEmpty()) {
                if (!actor.isEmpty()) {
                    // Action 0 places the whole cursor count, any other action one item.
                    shopSlot.fillFrom(actor, action == 0 ? actor.getCount() : 1);
                }
            } else if (shopSlot.mayPickUp()) {
                if (flowGate() == 0) {
                    while (flowGuard() != 0) {
                    }
                }
                if (actor.isEmpty()) {
                    int amount;
                    if (action == 0) {
                        amount = stack.getCount();
                        while (flowLatch() != 0) {
                        }
                    } else {
                        // Rounds up before dividing: a count of 5 gives 6 / splitDivisor().
                        amount = (stack.getCount() + 1) / splitDivisor();
                        if (flowCheck() == 0) {
                            while (flowLatch() != 0) {
                            }
                        }
                    }
                    // takeStack is capped by takeLimit. Nothing moves to the cursor when it
                    // returns an empty stack.
                    Actor taken = shopSlot.takeStack(amount, takeLimit());
                    if (!taken.isEmpty()) {
                        if (flowGate() == 0) {
                            while (flowCheck() != 0) {
                            }
                        }
                        menu.cursor = Optional.of(taken);
                        shopSlot.setStackWithPlayer(taken, profile);
                    }
                } else if (shopSlot.canPlace(actor)) {
                    // Matching stacks merge, all at once for action 0 or one item otherwise.
                    if (stack.canMerge(actor)) {
                        int amount;
                        if (action == 0) {
                            if (flowGuard() == 0) {
                                while (flowLatch() != 0) {
                                }
                            }
                            amount = actor.getCount();
                        } else {
                            amount = 1;
                        }
                        shopSlot.fillFrom(actor, amount);
                    } else if (actor.getCount() <= shopSlot.getMaxStackSize(actor)) {
                        menu.cursor = Optional.of(stack);
                        shopSlot.setStack(actor);
                    }
                } else if (stack.canMerge(actor)) {
                    // The slot refuses the cursor's items, so it feeds the cursor instead, taking
                    // at most the cursor's free room. A cursor at 60 of max 64 takes up to 4, and
                    // its count grows by what was taken.
                    Actor merged = shopSlot.takeStack(stack.getCount(), actor.getMaxCount() - actor.getCount());
                    if (!merged.isEmpty()) {
                        if (flowGuard() == 0) {
                            while (flowGuard() != 0) {
                            }
                        }
                        actor.setCount(actor.getCount() + merged.getCount());
                        shopSlot.setStackWithPlayer(merged, profile);
                    }
                }
            }
        }
        // Runs on every path, including when tryInsert handled the click or nothing moved.
        shopSlot.setChanged();
    }

    /**
     * Swaps the menu slot with the player inventory entry numbered by action. An empty inventory
     * entry takes the slot stack if it may be picked up. An empty slot takes the inventory stack
     * if it may be placed. Two full stacks exchange only when the slot allows both pickup and
     * placement.
     */
    private static void handlePlace(PlayerContext context, AnvilMenu menu, MenuSlot shopSlot, int action, PlayerState profile) {
        Actor actor = context.getInventoryStack(action);
        Actor slotStack = shopSlot.getStack();
        if (actor.isEmpty()) {
            if (flowLatch() == 0) {
                while (flowGate() != 0) {
                }
            }
            if (!slotStack.isEmpty()) {
                if (flowGuard() == 0) {
                    while (flowGate() != 0) {
                    }
                }
                if (shopSlot.mayPickUp()) {
                    context.setInventoryStack(action, slotStack);
                    // Records the placement with the slot index and the count before the slot is
                    // cleared.
                    menu.recordPlacement(shopSlot.index(), slotStack.getCount());
                    shopSlot.setStack(Actor.EMPTY);
                    shopSlot.setStackWithPlayer(slotStack, profile);
                }
            }
        } else if (slotStack.isEmpty()) {
            if (flowLatch() == 0) {
                while (flowLatch() != 0) {
                }
            }
            if (shopSlot.canPlace(actor)) {
                // Oversized inventory stacks put only a split of the slot limit into the slot;
                // with 100 items and a limit of 64, split(64) goes in. The inventory entry is not
                // reset in this case.
                if (actor.getCount() > shopSlot.getMaxStackSize(actor)) {
                    if (flowCheck() == 0) {
                        while (flowGuard() != 0) {
                        }
                    }
                    shopSlot.setStack(actor.split(shopSlot.getMaxStackSize(actor)));
                } else {
                    // Fits whole: the inventory entry is emptied first, then the slot takes the
                    // stack.
                    context.setInventoryStack(action, Actor.EMPTY);
                    shopSlot.setStack(actor);
                }
            }
        } else if (shopSlot.mayPickUp()) {
            if (flowCheck() == 0) {
                while (flowCheck() != 0) {
                }
            }
            if (shopSlot.canPlace(actor)) {
                if (flowGate() == 0) {
                    while (flowGuard() != 0) {
                    }
                }
                // Oversized exchange: the slot gets a limit-sized split, and the old slot stack
                // goes to addToInventory and to the cursor rather than into the numbered entry.
                if (actor.getCount() > shopSlot.getMaxStackSize(actor)) {
                    shopSlot.setStack(actor.split(shopSlot.getMaxStackSize(actor)));
                    shopSlot.setStackWithPlayer(slotStack, profile);
                    context.addToInventory(slotStack);
                    context.setCursor(slotStack);
                } else {
                    // Fits whole: a plain exchange between the inventory entry and the slot.
                    context.setInventoryStack(action, slotStack);
                    shopSlot.setStack(actor);
                    shopSlot.setStackWithPlayer(slotStack, profile);
                }
            }
        }
    }

    /**
     * Gathers matching items from menu slots into the cursor stack. Nothing is gathered when the
     * cursor is empty, or when the clicked slot is non-empty and pickable. Action 0 scans from
     * index 0 with step 1; any other action starts at the last index and steps by quickMoveSlot.
     * Each scan stops at either end of the menu or once the cursor is full.
     */
    private static void handleDistribute(PlayerContext context, AnvilMenu menu, MenuSlot shopSlot, int action, PlayerState profile) {
        Actor actor = menu.cursor.orElseThrow();
        distribute:
        {
            if (!actor.isEmpty()) {
                if (flowLatch() == 0) {
                    while (flowGuard() != 0) {
                    }
                }
                // A clicked slot that holds items and allows pickup ends the method without
                // gathering; an empty or locked clicked slot lets gathering proceed.
                if (!shopSlot.getStack().isEmpty()) {
                    if (flowLatch() == 0) {
                        while (flowLatch() != 0) {
                        }
                    }
                    if (shopSlot.mayPickUp()) {
                        if (flowCheck() != 0) {
                            return;
                        }
                        break distribute;
                    }
                }
                int start;
                if (action == 0) {
                    if (flowGuard() == 0) {
                        while (flowGate() != 0) {
                        }
                    }
                    start = 0;
                } else {
                    start = menu.size() - 1;
                }
                int step;
                if (action == 0) {
                    if (flowCheck() == 0) {
                        while (flowCheck() != 0) {
                        }
                    }
                    step = 1;
                    while (flowGate() != 0) {
                    }
                } else {
                    step = quickMoveSlot();
                    if (flowGuard() == 0) {
                        while (flowGate() != 0) {
                        }
                    }
                }
                // First pass skips full stacks, later passes take from them too.
                for (int pass = 0; pass < splitDivisor(); pass++) {
                    // Runs splitDivisor() passes; the cursor-full test ends a pass early, so later
                    // passes do nothing once the cursor reaches its max count.
                    for (int index = start; index >= 0 && index < menu.size() && actor.getCount() < actor.getMaxCount(); index += step) {
                        MenuSlot target = new MenuSlot(context, menu, index, profile);
                        Actor stack = target.getStack();
                        if (!stack.isEmpty()) {
                            // A source must merge with the cursor and hold no more than the
                            // cursor's max count.
                            boolean canStack = stack.isEmpty() || (stack.canMerge(actor) && stack.getCount() <= actor.getMaxCount());
                            // Sources also need pickup permission and menu.isSlotAllowed.
                            if (canStack && target.mayPickUp() && menu.isSlotAllowed(index) && (pass != 0 || stack.getCount() != stack.getMaxCount())) {
                                // Takes at most the cursor's remaining room: a cursor at 50 of 64
                                // next to a slot holding 20 takes up to 14, reaching 64 and ending
                                // the pass.
                                actor.setCount(actor.getCount() + target.takeStackWithPlayer(stack.getCount(), actor.getMaxCount() - actor.getCount(), profile).getCount());
                            }
                        }
                    }
                }
                return;
            }
        }
        while (flowCheck() != 0) {
        }
    }

    /**
     * Runs a drag as a series of calls sharing dragMode, dragButton and pendingSlots on the menu.
     * action & dragModeMask() is the requested step. Mode 0 starts a drag and picks the button,
     * mode 1 adds a slot, and mode splitDivisor() spreads the cursor over the collected slots.
     * Every cancel or finish resets dragMode to 0 and clears pendingSlots.
     */
    private static boolean handleDrag(PlayerContext context, AnvilMenu menu, int slot, int action, PlayerState profile) {
        int previousMode = menu.dragMode;
        menu.dragMode = action & dragModeMask();
        Actor actor = menu.cursor.orElseThrow();
        modeCheck:
        {
            modeKept:
            {
                // A change of mode is accepted only from 1 to dragShift(); any other change
                // cancels the drag.
                if (previousMode == 1) {
                    if (flowGuard() == 0) {
                        while (flowCheck() != 0) {
                        }
                    }
                    if (menu.dragMode == dragShift()) {
                        break modeKept;
                    }
                }
                if (previousMode != menu.dragMode) {
                    menu.dragMode = 0;
                    menu.pendingSlots.clear();
                    return true;
                }
                if (flowGuard() != 0) {
                    break modeCheck;
                }
            }
            while (flowGuard() != 0) {
            }
        }
        // A drag with nothing on the cursor is cancelled at any step.
        if (actor.isEmpty()) {
            menu.dragMode = 0;
            menu.pendingSlots.clear();
            return true;
        }
        if (menu.dragMode == 0) {
            // The button sits in the bits above the mode: it is shifted right by dragShift() and
            // masked by dragButtonMask().
            menu.dragButton = (action >> dragShift()) & dragButtonMask();
            // Buttons at or above splitDivisor() cancel the start, except exactly splitDivisor()
            // for a creative player.
            if (menu.dragButton >= splitDivisor()) {
                if (flowCheck() == 0) {
                    while (flowGuard() != 0) {
                    }
                }
                if (menu.dragButton != splitDivisor() || !context.isCreative()) {
                    menu.dragMode = 0;
                    menu.pendingSlots.clear();
                    return true;
                }
            }
            // A successful start moves to mode 1 with an empty slot set.
            menu.dragMode = 1;
            menu.pendingSlots.clear();
            return true;
        }
        if (menu.dragMode == 1) {
            // A negative slot during collection is the only case where handleDrag itself returns
            // false.
            if (slot < 0) {
                return false;
            }
            MenuSlot shopSlot = new MenuSlot(context, menu, slot, profile);
            Actor stack = shopSlot.getStack();
            boolean canStack;
            if (!stack.isEmpty() && (!stack.canMerge(actor) || stack.getCount() > actor.getMaxCount())) {
                canStack = false;
                if (flowLatch() == 0) {
                    while (flowCheck() != 0) {
                    }
                }
            } else {
                canStack = true;
                while (flowCheck() != 0) {
                }
            }
            // A slot joins only if it can take the cursor's items and either the button equals
            // dragShift() or the cursor still has more items than slots pending. With 3 items and
            // 2 pending, a third slot joins (3 > 2); a fourth does not (3 > 3 is false).
            if (canStack && shopSlot.canPlace(actor) && (menu.dragButton == dragShift() || actor.getCount() > menu.pendingSlots.size())) {
                menu.pendingSlots.add(slot);
            }
            return true;
        }
        if (menu.dragMode == splitDivisor()) {
            // A single-slot drag is replayed as a plain PICKUP using dragButton as the action.
            // Drag state is cleared first, so handleClick does not treat the replay as a click
            // that interrupts a drag.
            if (menu.pendingSlots.size() == 1) {
                int next = menu.pendingSlots.iterator().next();
                menu.dragMode = 0;
                menu.pendingSlots.clear();
                return handleClick(context, menu, next, menu.dragButton, ClickType.PICKUP, profile);
            }
            if (!menu.pendingSlots.isEmpty()) {
                Actor copy = actor.copy();
                int count = actor.getCount();
                int perSlot;
                spread:
                {
                    switch (menu.dragButton) {
                        // Button 0 splits evenly, rounding down: 10 items over 3 slots gives 3
                        // each. Button 1 gives one per slot, button 2 the item's max count, and
                        // any other button the whole cursor count.
                        case 0 -> perSlot = (int) Math.floor((float) copy.getCount() / menu.pendingSlots.size());
                        case 1 -> perSlot = 1;
                        case 2 -> perSlot = copy.getMaxCount();
                        default -> {
                            perSlot = copy.getCount();
                            if (flowCheck() != 0) {
                                break spread;
                            }
                        }
                    }
                    while (flowLatch() != 0) {
                    }
                }
                for (Integer pending : menu.pendingSlots) {
                    int slotIndex = pending;
                    MenuSlot target = new MenuSlot(context, menu, slotIndex, profile);
                    Actor targetStack = target.getStack();
                    boolean canStack = targetStack.isEmpty() || (targetStack.canMerge(actor) && targetStack.getCount() <= actor.getMaxCount());
                    // Rechecks each slot at finish time. The count test uses the original cursor
                    // count, which the loop does not change; only the local count drops.
                    if (canStack && target.canPlace(actor) && (menu.dragButton == dragShift() || actor.getCount() >= menu.pendingSlots.size())) {
                        // Each slot is filled up to the smaller of its current count plus perSlot,
                        // the item's max, and the slot's limit. With perSlot 3, a slot holding 62
                        // and limits of 64, the slot ends at 64 and count drops by 2.
                        int min = Math.min(perSlot + target.getStack().getCount(), Math.min(copy.getMaxCount(), target.getMaxStackSize(copy)));
                        count -= min - target.getStack().getCount();
                        target.setStack(copy.withCount(min));
                    }
                }
                // The cursor is replaced by a copy carrying the leftover count; the original actor
                // object is not reused.
                menu.cursor = Optional.of(copy.withCount(count));
                if (flowCheck() != 0) {
                    menu.dragMode = 0;
                    menu.pendingSlots.clear();
                    return true;
                }
            }
            while (flowGate() != 0) {
            }
        }
        // Finishing, or any mode other than 0, 1 and splitDivisor(), ends with the drag state
        // cleared.
        menu.dragMode = 0;
        menu.pendingSlots.clear();
        return true;
    }

    // Constants below are decoded once through the bootstrap method and cached per cell.

    private static int flowGuard() {
        // Cell 0. Each accessor below follows one pattern: read its own cell, decode on first use,
        // store the result with keep, and read it back through get.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // ConstantBootstrap.a receives this class's lookup, a name, int.class and two
                // numbers. If threads race, only the first result to reach keep is stored, and all
                // callers return that value.
                linked = Linkage.keep(0,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "a", int.class, 4644546526460233524L,
                        327815437), null);
            } catch (LinkageError error) {
                // A failed decode is cached too, so every later call rethrows the same
                // LinkageError instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        // The cast unboxes the cached Integer; get throws first if the cell holds an error.
        return (int) linked.get();
    }

    /**
     * Cell 1 holds the MethodHandle for the static method ConstantBootstrap.a that every constant
     * accessor passes to Linkage.constant.
     */
    private static MethodHandle decoderHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", decoderType()), null);
            } catch (ReflectiveOperationException error) {
                // Lookup failures are turned into a LinkageError by Linkage.failure so they can be
                // cached like any other link failure.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType decoderType() {
        // The parameter list Linkage.constant checks: a Lookup must come first and at least two
        // parameters must exist.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int flowCheck() {
        // Cell 2, read by the flowCheck guards throughout the click methods.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "c", int.class, 659326880960992077L,
                        -145283014), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int flowLatch() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "b", int.class, 3186867489001732751L,
                        2072715673), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int cursorSlot() {
        // Cell 4; an extra slot that PICKUP and CLONE accept in isClickAllowed while the cursor
        // holds items.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "a", int.class, -4074662381536703351L,
                        1616522968), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int pickupSlot() {
        // Cell 5; the second extra slot PICKUP accepts while the cursor holds items.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "a", int.class, 811964289999663725L,
                        908035203), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int outsideSlot() {
        // Cell 6; the off-menu slot checked by the PICKUP armor-lock case, the creative CLONE case
        // and THROW.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "c", int.class, -9216202517594500399L,
                        910576781), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int flowGate() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "d", int.class, -5881788970699395380L,
                        -1663065480), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int quickMoveSlot() {
        // Cell 8; the slot QUICK_MOVE accepts while the cursor holds items, and also the scan step
        // handleDistribute uses for actions other than 0.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "d", int.class, -1564739329257359786L,
                        -787205565), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int cloneSlot() {
        // Cell 9; the extra slot CLONE accepts while the cursor holds items.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "d", int.class, -203221638829150211L,
                        975547567), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int hotbarSize() {
        // Cell 10; the exclusive upper bound of the action range SWAP accepts in both
        // isClickAllowed and handleClick.
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "b", int.class, -3763023325487215759L,
                        1471845278), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int offhandButton() {
        // Cell 11; the single extra action isClickAllowed accepts for SWAP.
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "b", int.class, -6340840456383854330L,
                        -1453957261), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int dropSlot() {
        // Cell 12; the slot that makes a PICKUP or QUICK_MOVE hand cursor items to the player in
        // handleClick.
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "b", int.class, -5322659781342318468L,
                        1644308349), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int swapOffhandButton() {
        // Cell 13; the single extra action handleClick accepts for SWAP.
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "a", int.class, -8081683592689137146L,
                        -1836972300), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int throwTakeLimit() {
        // Cell 14; the cap on the first take of a THROW.
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "d", int.class, 6105364965869522684L,
                        1124478738), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int takeLimit() {
        // Cell 15; the cap on repeated THROW takes and on pickups into an empty cursor in
        // handlePickup.
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "c", int.class, -8950647508566713690L,
                        1276165502), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int splitDivisor() {
        // Cell 16; divides pickup counts, sets the pass count in handleDistribute, bounds the drag
        // button and marks the finishing drag mode.
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "b", int.class, -1359039244569727730L,
                        -316970524), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int dragModeMask() {
        // Cell 17; selects the drag-mode bits from the action in handleDrag.
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "d", int.class, 1278914714870095204L,
                        -1236451033), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int dragShift() {
        // Cell 18; the right shift that exposes the drag button, and also the one mode change from
        // 1 that handleDrag accepts.
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "d", int.class, -1313066669564924260L,
                        103719981), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int dragButtonMask() {
        // Cell 19; masks the shifted action down to the drag button.
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "a", int.class, 3883668066412533303L,
                        2068677754), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * One immutable cache entry per constant: either a value or the LinkageError raised while
     * resolving it.
     */
    private static final class Linkage {
        /**
         * Twenty cells, indexed 0 to 19 to match the accessors above. A cell stays null until its
         * first successful or failed resolution.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(20);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores a new entry only if the cell is still null, then returns whatever the cell holds,
         * so a losing thread discards its own result.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every call rather than returning null.
         */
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

        /**
         * Requires a bootstrap whose first parameter is Lookup. The result passes through an
         * identity handle for arguments[2], here int.class, so a non-Integer result fails the
         * conversion and surfaces as BootstrapMethodError. Errors pass through unchanged.
         */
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

        /**
         * Turns a reflective exception into a cacheable LinkageError. A LinkageError cause is
         * returned as is. Otherwise the matching IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError is built, with IncompatibleClassChangeError for anything else.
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
            // The new error's cause is the original's cause when present, otherwise the original
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
