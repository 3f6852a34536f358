package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.github.retrooper.packetevents.protocol.player.User;

import java.util.List;
import java.util.Map;

/**
 * The tracker's listener that keeps the entities a player's branches see: each batch of entity
 * events that EntityPacketHandler sends for a session goes into the Attackers that the session's
 * branches share (MovementHandler.entities). The tab list takes the player info events, the tracked
 * players their spawns, the other entities theirs (each with its equipment state), and the
 * passengers, teams, removals and equipment change them.
 */
final class SessionEntities implements PlayerListener {
    @Override
    public void onOpen(PlayerContext session, User user) {
    }

    @Override
    public void onAction(PlayerContext session, User user, Payload2 payload) {
    }

    @Override
    public void onClose(PlayerContext session, User user) {
    }

    @Override
    public void onBatch(PlayerContext session, List diffs) {
        Attackers entities = session.movementHandler().entities;
        for (Object element : diffs) {
            if (element instanceof Payload payload) {
                apply(session, entities, payload.packet());
            } else if (element instanceof Group group) {
                // An entity's equipment: the map holder among the group's handlers.
                for (Object handler : group.handlers()) {
                    if (handler instanceof Container container && container.element() instanceof MapHolder holder) {
                        for (Map.Entry<?, ?> slot : ((Map<?, ?>) holder.map()).entrySet()) {
                            entities.setEquipment(group.entityId(), (EquipmentSlot) slot.getKey(), (Actor) slot.getValue());
                        }
                    }
                }
            }
        }
    }

    private static void apply(PlayerContext session, Attackers entities, PacketData packet) {
        switch (packet) {
            case PlayerInfo2 info -> entities.addPlayer(info);
            case PlayerFlag flag -> entities.setPlayerSelected(flag.uuid(), flag.listed());
            case UuidHolder removed -> entities.removePlayer(removed.uuid());
            case EntityTeleport spawn -> entities.addEntity(spawn, session.input().playerState());
            case EntitySpawn spawn -> {
                EntityState entity = new EntityState(spawn.entityId(), spawn.uuid(), spawn.name(), spawn.name(),
                        spawn.pos());
                entity.state = new EquipmentSnapshot();
                entities.addItem(entity);
            }
            case IntId removed -> entities.removeEntry(removed.id());
            // Nothing the session holds follows a passenger when it is linked.
            case EntityListPacket passengers -> entities.applyUpdate(passengers, linked -> {
            });
            case NamedGroup team -> entities.applyTeamUpdate(team);
            default -> {
            }
        }
    }
}
