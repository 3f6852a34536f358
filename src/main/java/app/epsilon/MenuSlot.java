/*
 * Binds one slot index of an AnvilMenu to a container and player, and sends every read, write and
 * permission check to the handler. fillFrom merges part of a given stack into the slot, while
 * takeStack removes items under pickup and swap rules; takeStackWithPlayer also passes a non-empty
 * result to the handler's onTake.
 */
package app.epsilon;

record MenuSlot(PlayerContext container, AnvilMenu handler, int index, PlayerState player) {

    Actor getStack() {
        return this.handler.getItem(this.container, this.index);
    }

    boolean canPlace(Actor stack) {
        return this.handler.canPlaceItem(this.container, this.index, stack, this.player);
    }

    boolean mayPickUp() {
        return this.handler.canTakeItem(this.container, this.index, this.player);
    }

    int getMaxStackSize(Actor stack) {
        return this.handler.getMaxStackSize(this.index, stack);
    }

    // The current stack may be taken out and put back in again.
    boolean canSwapStack() {
        return this.mayPickUp() && this.canPlace(this.getStack());
    }

    void setStack(Actor stack) {
        this.handler.setItem(this.container, this.index, stack);
        this.setChanged();
    }

    void setChanged() {
        this.handler.setChanged(this.container, this.index);
    }

    void setStackWithPlayer(Actor stack, PlayerState player) {
        this.handler.onTake(this.container, this.index, stack, player);
    }

    void fillFrom(Actor stack, int maxRemaining) {
        if (stack.isEmpty() || !this.canPlace(stack)) return;

        Actor inSlot = this.getStack();
        // Caps the transfer by the caller's limit, the source count and the free room; for example
        // a limit of 10, a source of 5, a max of 64 and 60 already held gives 4.
        int remaining = Math.min(Math.min(maxRemaining, stack.getCount()), this.getMaxStackSize(stack) - inSlot.getCount());
        if (remaining <= 0) return;

        if (inSlot.isEmpty()) {
            this.setStack(stack.split(remaining));
        } else if (inSlot.isSameItem(stack)) {
            stack.shrink(remaining);
            inSlot.grow(remaining);
            this.setStack(inSlot);
        }
    }

    Actor takeStack(int min, int maxToRemove) {
        if (!this.mayPickUp()) return Actor.EMPTY;

        // When the stack cannot be put back, only removals allowing at least the whole count
        // proceed.
        if (!this.canSwapStack() && maxToRemove < this.getStack().getCount()) {
            return Actor.EMPTY;
        }

        Actor taken = this.handler.removeItem(this.container, this.index, Math.min(min, maxToRemove));
        // Emptying the slot writes EMPTY through setStack, so setChanged also runs.
        if (!taken.isEmpty() && this.getStack().isEmpty()) {
            this.setStack(Actor.EMPTY);
        }
        return taken;
    }

    Actor takeStackWithPlayer(int min, int maxToRemove, PlayerState player) {
        Actor taken = this.takeStack(min, maxToRemove);
        if (!taken.isEmpty()) {
            this.setStackWithPlayer(taken, player);
        }
        return taken;
    }
}
