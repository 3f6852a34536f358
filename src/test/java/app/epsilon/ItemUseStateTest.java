package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.component.ComponentTypes;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemUseEffects;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;

import org.junit.jupiter.api.Test;

class ItemUseStateTest {
    @Test
    void aBranchUsingItsHeldItemSlowsByTheItemsUseEffectsAndItsCopyKeepsUsingIt() {
        Actor held = ClickHandlerTest.stack(ItemTypes.BOOK, 1);
        held.setComponent(ComponentTypes.USE_EFFECTS, new ItemUseEffects(false, 0.35f));
        Actor[] items = new Actor[PlayerContext.INVENTORY_SIZE];
        items[0] = held;
        LaPermission hands = new LaPermission(items, 0);

        hands.setBlocking(true);
        assertTrue(hands.isBlocking());
        assertEquals(1, hands.kind());
        assertEquals(0.35f, hands.heldState());
        LaPermission copy = hands.copy();
        assertEquals(0.35f, copy.heldState());

        // Emptying the hand stops the use, on the branch only.
        hands.setItem(0, Actor.EMPTY);
        hands.refresh();
        assertFalse(hands.isBlocking());
        assertTrue(copy.isBlocking());
    }
}
