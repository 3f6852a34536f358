package app.epsilon;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.format.NamedTextColor;

/**
 * The plug-in's chat styles: plain text, an accent for names and keys, a muted tone for filler.
 */
final class Messages {
    private Messages() {}

    static Component text(String text) {
        return Component.text(text, NamedTextColor.WHITE);
    }

    static Component accent(String text) {
        return Component.text(text, NamedTextColor.RED);
    }

    static Component muted(String text) {
        return Component.text(text, NamedTextColor.GRAY);
    }

    static Component join(ComponentLike[] parts) {
        return Component.textOfChildren(parts);
    }

    // A reply to a player's command.
    static Component format(String text) {
        return Component.text(text, NamedTextColor.GRAY);
    }
}
