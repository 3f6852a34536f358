// Stand-in for the PacketEvents library: the bees component, the bees inside a hive item.
package com.github.retrooper.packetevents.protocol.component.builtin.item;

import java.util.List;

/** Each bee is kept as the server gave it; the project only asks whether there are any. */
public final class ItemBees {
    private final List<?> bees;

    public ItemBees(List<?> bees) {
        this.bees = List.copyOf(bees);
    }

    public List<?> getBees() {
        return bees;
    }
}
