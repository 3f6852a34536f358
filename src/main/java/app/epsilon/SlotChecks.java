package app.epsilon;

import com.github.retrooper.packetevents.protocol.component.ComponentType;
import com.github.retrooper.packetevents.protocol.component.ComponentTypes;

import java.util.Map;

/**
 * The checks on the stacks in a player's inventory slots (PlayerContext.checks): whether the
 * stack in a slot, by its data components, may be used up and leave the slot empty. Outside
 * creative mode a damageable stack (one with a maximum damage) may break; in creative mode
 * nothing wears out. A slot outside the inventory allows nothing.
 */
record SlotChecks(PlayerContext player) {

    boolean allows(int slot, Map<ComponentType<?>, Object> components) {
        return slot >= 0 && slot < PlayerContext.INVENTORY_SIZE && !player.isCreative()
                && components.containsKey(ComponentTypes.MAX_DAMAGE);
    }
}
