// Stand-in for the Bukkit server API: the enchantments that the plug-in asks an item about.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment SHARPNESS = new Enchantment("sharpness");
    public static final Enchantment SMITE = new Enchantment("smite");
    public static final Enchantment BANE_OF_ARTHROPODS = new Enchantment("bane_of_arthropods");
    public static final Enchantment IMPALING = new Enchantment("impaling");

    private final String key;

    private Enchantment(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
