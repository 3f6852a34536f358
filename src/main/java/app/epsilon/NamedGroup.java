/*
 * Packet of a named group, its update kind, a flag and copied entries.
 */
package app.epsilon;

import java.util.List;

public record NamedGroup(String name, TeamUpdateType kind, NamedFlag flag, List entries) implements PacketData {
    public NamedGroup {
        entries = List.copyOf(entries);
    }
}
