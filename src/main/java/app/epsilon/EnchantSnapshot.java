package app.epsilon;

import java.util.Collection;
import java.util.Objects;

/**
 * Everything an anvil's enchantment plan depends on: both inputs, their enchantments, creative
 * mode and the two tags read. Used as the key of the anvil's plan cache.
 */
final class EnchantSnapshot {
    final Actor base;
    final Actor secondary;
    final Object baseEnchantments;
    final Object secondaryEnchantments;
    final boolean creative;
    final Collection extraA;
    final Collection extraB;

    EnchantSnapshot(Actor base, Actor secondary, Object baseEnchantments, Object secondaryEnchantments,
            boolean creative, Collection extraA, Collection extraB) {
        this.base = base;
        this.secondary = secondary;
        this.baseEnchantments = baseEnchantments;
        this.secondaryEnchantments = secondaryEnchantments;
        this.creative = creative;
        this.extraA = extraA;
        this.extraB = extraB;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof EnchantSnapshot other
                && creative == other.creative
                && base.equals(other.base)
                && secondary.equals(other.secondary)
                && Objects.equals(baseEnchantments, other.baseEnchantments)
                && Objects.equals(secondaryEnchantments, other.secondaryEnchantments)
                && Objects.equals(extraA, other.extraA)
                && Objects.equals(extraB, other.extraB);
    }

    @Override
    public int hashCode() {
        return Objects.hash(base, secondary, baseEnchantments, secondaryEnchantments, creative, extraA, extraB);
    }
}
