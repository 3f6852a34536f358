// Stand-in for the PacketEvents library: the written book component, its pages of text components.
package com.github.retrooper.packetevents.protocol.component.builtin.item;

import com.github.retrooper.packetevents.util.Filterable;

import net.kyori.adventure.text.Component;

import java.util.List;

public final class WrittenBookContent {
    private final List<Filterable<Component>> pages;

    public WrittenBookContent(List<Filterable<Component>> pages) {
        this.pages = List.copyOf(pages);
    }

    public List<Filterable<Component>> getPages() {
        return pages;
    }
}
