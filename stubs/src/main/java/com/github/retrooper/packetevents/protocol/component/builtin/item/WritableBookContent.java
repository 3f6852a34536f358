// Stand-in for the PacketEvents library: the writable book component, its pages of plain text.
package com.github.retrooper.packetevents.protocol.component.builtin.item;

import com.github.retrooper.packetevents.util.Filterable;

import java.util.List;

public final class WritableBookContent {
    private final List<Filterable<String>> pages;

    public WritableBookContent(List<Filterable<String>> pages) {
        this.pages = List.copyOf(pages);
    }

    public List<Filterable<String>> getPages() {
        return pages;
    }
}
