package app.epsilon;

import java.util.List;

/**
 * One step of the anvil's enchantment search: the plan so far and the enchantments still to add.
 */
record EnchantPair(AnvilPlan plan, List pending) {
}
