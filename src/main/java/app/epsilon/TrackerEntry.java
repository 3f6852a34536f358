/*
 * Holds one tracked entity: its optional UUID and entity id, both fixed at construction, its
 * metadata in a TreeMap that iterates in ascending index order, and a mutable tick count.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.entity.data.EntityData;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

final class TrackerEntry {
    final Optional<UUID> uuid;
    final int entityId;
    final Map<Integer, EntityData<?>> metadata = new TreeMap<>();
    int ticks;

    TrackerEntry(Optional<UUID> uuid, int entityId) {
        this.uuid = uuid;
        this.entityId = entityId;
    }
}
