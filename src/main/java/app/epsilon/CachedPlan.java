package app.epsilon;

import java.util.Map;

/**
 * An anvil plan kept in the plan cache: its enchantments, cost and two flags.
 */
record CachedPlan(Map enchantments, int cost, boolean applied, boolean skipped) {
    static CachedPlan toData(AnvilPlan plan) {
        return new CachedPlan(plan.entries(), plan.revision(), plan.frozen(), plan.visible());
    }

    /**
     * The kept plan for the given base item, or null when the base is empty and there is nothing
     * to plan for.
     */
    AnvilPlan fromData(Actor base) {
        return base.isEmpty() ? null : new AnvilPlan(enchantments, cost, applied, skipped);
    }
}
