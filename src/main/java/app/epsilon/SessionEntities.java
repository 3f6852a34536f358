package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;

import java.util.List;
import java.util.Map;

/**
 * The tracker's listener that keeps the entities a player's branches see: each batch of entity
 * events that EntityPacketHandler sends for a session goes into the Attackers that the session's
 * branches copy (MovementHandler.entities). The tab list takes the player info events, the tracked
 * players their spawns, the other entities theirs (each with its equipment state), and the
 * passengers, teams, removals and equipment change them; moves, teleports, syncs and minecart
 * steps put them where the server puts them, and the camera may sit on one; a tracked player's
 * metadata goes into its record.
 */
final class SessionEntities implements PlayerListener {
    @Override
    public void onOpen(PlayerContext session, User user) {
    }

    @Override
    public void onAction(PlayerContext session, User user, PacketPayload payload) {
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
            case PlayerInfoUpdate info -> entities.addPlayer(info);
            case PlayerFlag flag -> entities.setPlayerSelected(flag.uuid(), flag.listed());
            case UuidHolder removed -> entities.removePlayer(removed.uuid());
            case EntityTeleport spawn -> entities.addEntity(spawn, session.input().playerState());
            case EntitySpawn spawn -> {
                EntityState entity = new EntityState(spawn.entityId(), spawn.uuid(), spawn.name(), spawn.name(),
                        spawn.pos());
                entity.state = new EquipmentSnapshot();
                entities.addItem(entity);
            }
            // A removed vehicle that the player rode stays pending until the player rides again.
            case IntId removed -> entities.trackSlot(removed.id());
            // The camera sits on the named entity; the player's own id gives the view back.
            case IntBox camera -> entities.setInteractionFor(camera.id());
            // An offset (or timed steps of offsets) from where the entity was told to be last.
            case EntityMoveUpdate move when move.pos() != null || move.items() != null -> {
                Vec3 to = positionOf(entities, move.entityId());
                if (to != null) {
                    for (Object step : move.pos() != null ? List.of(new PositionSlotPair(move.pos(), 0)) : move.items()) {
                        Vec3 offset = ((PositionSlotPair) step).pos();
                        to = to.offset(offset.x(), offset.y(), offset.z());
                    }
                    moveTo(entities, move.entityId(), to);
                }
            }
            case EntityRotationUpdate sync -> moveTo(entities, sync.entityId(), sync.pos2());
            case ItemSlotUpdate teleport -> {
                // Each axis that the flags make relative is an offset from where the entity was.
                TeleportTarget to = teleport.item();
                Vec3 from = positionOf(entities, teleport.entityId());
                if (from != null) {
                    RelativeFlag flags = to.relativeFlag();
                    moveTo(entities, teleport.entityId(), new Vec3(
                            flags.has(RelativeFlag.X) ? from.x() + to.x() : to.x(),
                            flags.has(RelativeFlag.Y) ? from.y() + to.y() : to.y(),
                            flags.has(RelativeFlag.Z) ? from.z() + to.z() : to.z()));
                }
            }
            // A minecart ends its steps at the last one's position.
            case IntList minecart when !minecart.values().isEmpty() ->
                    moveTo(entities, minecart.id(), ((MinecartLerpStep) minecart.values().getLast()).position());
            // Nothing the session holds follows a passenger when it is linked.
            case EntityListPacket passengers -> entities.applyUpdate(passengers, linked -> {
            });
            case NamedGroup team -> entities.applyTeamUpdate(team);
            // A tracked player's metadata, each entry into the field of its type, with the packet's bytes.
            case ValueList metadata -> {
                TrackedPlayer player = entities.trackedEntities.get(metadata.entityId());
                if (player != null) {
                    player.world = metadata.blob();
                    for (Object entry : metadata.values()) {
                        switch ((TextSource) entry) {
                            case ByteBox flags -> player.flags = flags.value();
                            case StringValue name -> player.displayName = name.value();
                            case FloatBox health -> player.health = health.value();
                            case LongBox target -> player.targetId = target.value();
                        }
                    }
                }
            }
            default -> {
            }
        }
    }

    /** Where the server last put the entity: a tracked player or another entity; null for any other. */
    private static Vec3 positionOf(Attackers entities, int entityId) {
        TrackedPlayer player = entities.trackedEntities.get(entityId);
        PathElement entity = entities.getItem(entityId);
        return player != null ? player.position : entity != null ? entity.getPosition() : null;
    }

    /** Puts a tracked player or another entity (none else) where the server moved it, and its cell with it. */
    private static void moveTo(Attackers entities, int entityId, Vec3 to) {
        TrackedPlayer player = entities.trackedEntities.get(entityId);
        if (player != null) {
            player.position = to;
        } else if (entities.takeItem(entityId) instanceof EntityState entity) {
            entity.position = to;
        } else {
            return;
        }
        entities.updatePosition(entityId, to.x(), to.y(), to.z());
    }
}
