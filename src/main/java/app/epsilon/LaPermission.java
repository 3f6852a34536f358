package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.InteractionHand;

import java.util.ArrayList;
import java.util.List;

/**
 * The simulated inventory and hands of a branch: the items by slot, the selected hotbar slot and
 * the off hand, whether an item is in use (blocking) or aimed at a target, the changes the branch
 * made that the server has not confirmed yet, and the input bits it recorded or must match while
 * its input is tracked.
 */
final class LaPermission {
    /** Slot index of the off hand, after the 36 inventory slots. */
    static final int OFF_HAND = 40;
    /** Slot index of the chest armour piece. */
    static final int CHEST = 38;

    private final Actor[] items;
    private int selected;
    // The item in use (blocking), its use effects and the item cooldowns.
    private ItemUseTracker itemUse = new ItemUseTracker();
    private boolean target;
    private boolean changed;
    private boolean dismounting;
    private boolean sneakAllowed = true;
    private final List<Runnable> pending = new ArrayList<>();
    // The mount the branch rides, as ShapeCheck keys a cached collision result on its data.
    private Mount mount = Mount.NONE;

    // Input tracking: while recording, the first tick's bits are kept; while tracked, later ticks
    // must match them.
    private boolean recording;
    private boolean tracked;
    private int inputBits;
    private int usingBits;

    LaPermission(Actor[] items, int selected) {
        this.items = items;
        this.selected = selected;
    }

    LaPermission copy() {
        LaPermission copy = new LaPermission(items.clone(), selected);
        copy.itemUse = itemUse.copy(new IdentityCache());
        copy.target = target;
        copy.changed = changed;
        copy.dismounting = dismounting;
        copy.sneakAllowed = sneakAllowed;
        copy.pending.addAll(pending);
        copy.recording = recording;
        copy.tracked = tracked;
        copy.inputBits = inputBits;
        copy.usingBits = usingBits;
        copy.mount = mount;
        return copy;
    }

    /** A mount and the data it carries; NONE carries none. */
    record Mount(NbtTag tag) {
        static final Mount NONE = new Mount(null);

        NbtTag getTag() {
            return tag;
        }
    }

    Mount getMount() {
        return mount;
    }

    // --- items

    Actor itemAt(int slot) {
        Actor item = slot >= 0 && slot < items.length ? items[slot] : null;
        return item == null ? Actor.EMPTY : item;
    }

    Actor heldItem() {
        return itemAt(selected);
    }

    Actor itemIn(InteractionHand hand) {
        return hand == InteractionHand.OFF_HAND ? itemAt(OFF_HAND) : heldItem();
    }

    /**
     * The factor the move input is scaled by (ConstantLinker.resolveMovement): the item-use
     * tracker's speed multiplier (the used item's use effects).
     */
    float heldState() {
        return itemUse.getSpeedMultiplier();
    }

    Actor slot() {
        return heldItem();
    }

    boolean hasHeldItem() {
        return !heldItem().isEmpty();
    }

    int selectedSlot() {
        return selected;
    }

    void selectSlot(int slot) {
        if (slot != selected) {
            selected = slot;
            changed = true;
        }
    }

    void setItem(int slot, Actor item) {
        items[slot] = item;
        changed = true;
    }

    // --- use state

    /** Whether the held item is aimed at a target (a block or entity being used). */
    boolean hasTarget() {
        return target;
    }

    void setTarget(boolean target) {
        this.target = target;
    }

    boolean isBlocking() {
        return itemUse.isUsing();
    }

    /**
     * What the hands are doing, which branches must share to merge: 0 nothing, 1 blocking, 2 aimed
     * at a target, 3 both.
     */
    int kind() {
        return (itemUse.isUsing() ? 1 : 0) | (target ? 2 : 0);
    }

    /** Starts using the held item, or stops using any. */
    void setBlocking(boolean blocking) {
        if (blocking) {
            itemUse.startUsing(heldItem(), InteractionHand.MAIN_HAND, 0);
        } else {
            itemUse.stopUsing();
        }
    }

    /** Whether the branch may sneak; a menu or a vehicle can forbid it. */
    boolean canSneak() {
        return sneakAllowed;
    }

    void setSneakAllowed(boolean allowed) {
        this.sneakAllowed = allowed;
    }

    boolean isDismounting() {
        return dismounting;
    }

    void setDismounting(boolean dismounting) {
        this.dismounting = dismounting;
    }

    /** Drops the use state and the unconfirmed changes. */
    void clearState() {
        target = false;
        itemUse.stopUsing();
        changed = false;
        pending.clear();
    }

    /**
     * Re-reads the use state from the held item (an empty hand uses nothing) and returns whether
     * the equipment lets the branch start gliding: an elytra in the chest slot that is not worn
     * out (ConstantLinker.simulateTick reads it as its glide check).
     */
    boolean refresh() {
        if (heldItem().isEmpty()) {
            itemUse.stopUsing();
            target = false;
        }
        Actor chest = itemAt(CHEST);
        return !chest.isEmpty() && chest.type().getName().getKey().equals("elytra")
                && (!chest.isDamageable() || chest.getDamage() < chest.getMaxDamage() - 1);
    }

    boolean hasChanges() {
        return changed;
    }

    boolean hasPending() {
        return !pending.isEmpty();
    }

    /** Queues work that runs when the container next ticks. */
    void schedule(Runnable task) {
        pending.add(task);
    }

    void runPending() {
        List<Runnable> tasks = new ArrayList<>(pending);
        pending.clear();
        tasks.forEach(Runnable::run);
    }

    // --- input tracking

    void startRecording() {
        recording = true;
        tracked = false;
    }

    boolean isRecording() {
        return recording;
    }

    boolean isTracked() {
        return tracked;
    }

    /** Keeps the input of the recorded tick; from then on the input is tracked. */
    void record(int bits, int using, boolean strict) {
        inputBits = bits;
        usingBits = using;
        recording = false;
        tracked = true;
    }

    /**
     * Whether a tick's input matches the recorded one. Strict matching compares every bit; else
     * only the bits that were set when recording must still be set.
     */
    boolean matches(int bits, int using, boolean strict) {
        if (using != usingBits) {
            return false;
        }
        return strict ? bits == inputBits : (bits & inputBits) == inputBits;
    }
}
