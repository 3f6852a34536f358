/*
 * Turns decoded play packets into events for a per-player sink, and player actions into posted
 * objects. handlePacket picks a branch by packet type, fills a packetevents wrapper through
 * PacketUtil.readPacket, adds list sizes to player.stats(), and builds records from the wrapper's
 * fields. Server-bound packets reach the sink through sendEvent or direct sink calls, and client
 * packets go through player.post. Placeholder arguments, metadata indices and the bit-packing
 * masks come from private accessors that link each constant once through a bootstrap handle. Each
 * accessor caches its value, or its linkage error, in its own Linkage cell.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.entity.EntityPositionData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.protocol.world.BlockFace;
import com.github.retrooper.packetevents.protocol.vector.positionpath.PositionPath;
import com.github.retrooper.packetevents.protocol.vector.positionpath.SteppedPositionPath;
import com.github.retrooper.packetevents.protocol.vector.vecdelta.SteppedVecDelta;
import com.github.retrooper.packetevents.protocol.vector.vecdelta.VecDelta;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientAttack;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPickItemFromEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSpectate;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSpectateEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerAttachEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerCamera;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEquipment;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityHeadLook;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityPositionSync;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMoveAndRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMoveMinecart;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerProjectilePower;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetPassengers;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTeams;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerVehicleMove;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
final class EntityPacketHandler {

    private EntityPacketHandler() {
    }

    /**
     * Each branch reads the packet with the same input and registry, then sends or posts what it
     * built; a packet type that matches no branch is ignored without reading the payload.
     * PacketType.Play.Server branches emit to the stats sink keyed by player.session().id(), while
     * PacketType.Play.Client branches hand their result to player.post instead.
     */
    static void handlePacket(PlayerContext player, PacketTypeCommon packetType, PacketPayload packet) {
        // Both values are shared by every branch's readPacket call, and the input is also asked
        // below whether position paths are supported.
        ByteInput in = player.input();
        PacketRegistryHolder registry = player.registry();
        if (packetType == PacketType.Play.Server.PLAYER_INFO_UPDATE) {
            if (entryGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) {
                        break;
                    }
                }
            }
            // The constructor arguments only give readPacket an instance to fill; everything after
            // this reads the returned wrapper's getters, not these empty placeholders.
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayServerPlayerInfoUpdate(EnumSet.noneOf(WrapperPlayServerPlayerInfoUpdate.Action.class), List.of()), in, packet, registry);
            // The action set belongs to the whole packet, so these three flags are computed once
            // and apply to every entry in the loop.
            boolean updateProfile = packetWrapper.getActions().contains(WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER);
            boolean updateGameMode = packetWrapper.getActions().contains(WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_GAME_MODE);
            boolean updateListed = packetWrapper.getActions().contains(WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LISTED);
            // Entry count is recorded before any event is sent; for example, three entries with
            // ADD_PLAYER and UPDATE_LISTED add 3 here and then send six events, two per entry.
            player.stats().add(packetWrapper.getEntries().size());
            for (WrapperPlayServerPlayerInfoUpdate.PlayerInfo entry : packetWrapper.getEntries()) {
                // The name is null unless the packet carries ADD_PLAYER, and the game mode is null
                // unless it carries UPDATE_GAME_MODE. A packet with only UPDATE_LISTED sends no
                // PlayerInfoUpdate.
                if (updateProfile || updateGameMode) {
                    // getGameProfile is only read when ADD_PLAYER is present, so an entry without
                    // a profile is never touched here.
                    String profileName = updateProfile ? entry.getGameProfile().getName() : null;
                    GameMode gameMode = updateGameMode ? entry.getGameMode() : null;
                    sendEvent(player, new PlayerInfoUpdate(entry.getProfileId(), profileName, gameMode));
                }
                if (updateListed) {
                    // A PlayerFlag pairs the profile id with the entry's listed state, sent after
                    // that entry's PlayerInfoUpdate when both apply.
                    sendEvent(player, new PlayerFlag(entry.getProfileId(), entry.isListed()));
                }
            }
        } else if (packetType == PacketType.Play.Server.PLAYER_INFO_REMOVE) {
            // An empty id list adds zero to the stats and sends no events.
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayServerPlayerInfoRemove(List.of()), in, packet, registry);
            player.stats().add(packetWrapper.getProfileIds().size());
            // One UuidHolder event per removed profile id, in packet order.
            packetWrapper.getProfileIds().forEach(profileId -> sendEvent(player, new UuidHolder(profileId)));
        } else if (packetType == PacketType.Play.Server.SPAWN_ENTITY) {
            // Three outcomes: players become an EntityTeleport that keeps head yaw, wind charges
            // become a WindChargeSpawn that drops head yaw but keeps the spawn data, and every
            // other type becomes an EntitySpawn carrying its type name. A missing UUID makes
            // orElseThrow throw NoSuchElementException, while a missing velocity becomes the zero
            // vector.
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayServerSpawnEntity(0, Optional.empty(), EntityTypes.PLAYER, Vector3d.zero(), defaultYaw(), defaultPitch(), defaultHeadYaw(), 0, Optional.empty()), in, packet, registry);
            if (packetWrapper.getEntityType() == EntityTypes.PLAYER) {
                sendEvent(player, new EntityTeleport(packetWrapper.getEntityId(), packetWrapper.getUUID().orElseThrow(), toVector(packetWrapper.getPosition()), packetWrapper.getYaw(), packetWrapper.getPitch(), packetWrapper.getHeadYaw(), toVector(packetWrapper.getVelocity().orElse(Vector3d.zero()))));
            } else if (packetWrapper.getEntityType() == EntityTypes.WIND_CHARGE) {
                sendEvent(player, new WindChargeSpawn(packetWrapper.getEntityId(), packetWrapper.getUUID().orElseThrow(), toVector(packetWrapper.getPosition()), packetWrapper.getYaw(), packetWrapper.getPitch(), toVector(packetWrapper.getVelocity().orElse(Vector3d.zero())), packetWrapper.getData()));
            } else {
                // The type's name object is turned into text so the event carries a plain string
                // rather than a packetevents type.
                String entityType = packetWrapper.getEntityType().getName().toString();
                sendEvent(player, new EntitySpawn(packetWrapper.getEntityId(), packetWrapper.getUUID().orElseThrow(), entityType, toVector(packetWrapper.getPosition()), packetWrapper.getYaw(), packetWrapper.getPitch(), packetWrapper.getHeadYaw(), toVector(packetWrapper.getVelocity().orElse(Vector3d.zero())), packetWrapper.getData()));
            }
        } else if (packetType == PacketType.Play.Server.CAMERA) {
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayServerCamera(0), in, packet, registry);
            // Only the camera entity id is forwarded.
            sendEvent(player, new IntBox(packetWrapper.getCameraId()));
        } else if (packetType == PacketType.Play.Server.SET_PASSENGERS) {
            if (passengerGuard() == 0) {
                while (true) {
                    if (exitGuard() == 0) {
                        break;
                    }
                }
            }
            // The passenger array is counted into the stats and then boxed into an immutable
            // List<Integer>; an empty array yields an empty list, not null.
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayServerSetPassengers(0, new int[0]), in, packet, registry);
            player.stats().add(packetWrapper.getPassengers().length);
            sendEvent(player, new EntityListPacket(packetWrapper.getEntityId(), Arrays.stream(packetWrapper.getPassengers()).boxed().toList()));
        } else if (packetType == PacketType.Play.Server.ATTACH_ENTITY) {
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayServerAttachEntity(0, 0, true), in, packet, registry);
            // The attached id goes first and the holding id second, matching EntityAttach's
            // argument order.
            sendEvent(player, new EntityAttach(packetWrapper.getAttachedId(), packetWrapper.getHoldingId()));
        } else if (packetType == PacketType.Play.Server.DESTROY_ENTITIES) {
            // Two outputs per packet: one DestroyedEntities container with the whole id list, sent
            // first, then one IntId event per id. For ids [5, 9] the stats grow by 2, the
            // container holds [5, 9], and IntId(5) and IntId(9) follow.
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayServerDestroyEntities(new int[0]), in, packet, registry);
            player.stats().add(packetWrapper.getEntityIds().length);
            player.stats().sink.send(List.of(new Container(new DestroyedEntities(Arrays.stream(packetWrapper.getEntityIds()).boxed().toList()))), player.session().id());
            for (int entityId : packetWrapper.getEntityIds()) {
                sendEvent(player, new IntId(entityId));
            }
        } else if (packetType == PacketType.Play.Server.ENTITY_EQUIPMENT) {
            // Slots come from the wrapper, and the items for them come from the player's mapper
            // over the same packet.
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayServerEntityEquipment(0, List.of()), in, packet, registry);
            Map<EquipmentSlot, Actor> equipment = new HashMap<>();
            // The mapper's Actors are assumed to line up with the wrapper's equipment entries one
            // for one and in order; if it yields fewer, next() throws NoSuchElementException.
            var equipmentObjectIterator = player.mapper().wrapPackets(packetType, packet).iterator();
            // A slot that appears twice keeps only its later Actor, because HashMap.put replaces
            // the earlier value.
            packetWrapper.getEquipment().forEach(slot -> {
                equipment.put(slot.getSlot(), equipmentObjectIterator.next());
            });
            // One Group keyed by the entity id carries the equipment map in its first list, and a
            // CountMap container plus an IntMap payload over the same map in its second.
            player.stats().sink.send(List.of(
                    new Group(packetWrapper.getEntityId(), List.of(
                            new Container(new MapHolder(equipment))
                    ), List.of(
                            new Container(new CountMap(packetWrapper.getEntityId(), equipment)),
                            new Payload(new IntMap(packetWrapper.getEntityId(), equipment))
                    ))
            ), player.session().id());
        } else if (packetType == PacketType.Play.Server.ENTITY_METADATA) {
            // The wrapper is filled first; convertMetadata then keeps selected entries and also
            // copies the raw payload.
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayServerEntityMetadata(0, List.of()), in, packet, registry);
            sendEvent(player, convertMetadata(packetWrapper, in, packet));
        } else if (packetType == PacketType.Play.Server.ENTITY_RELATIVE_MOVE) {
            // A stepped delta becomes a list of per-step deltas with their tick counts and a null
            // single delta; otherwise one Vec3 delta is sent. Yaw and pitch are null in both cases
            // because this packet carries no rotation.
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayServerEntityRelativeMove(0, defaultDeltaX(), defaultDeltaY(), defaultDeltaZ(), false), in, packet, registry);
            VecDelta delta = packetWrapper.getDelta();
            if (delta instanceof SteppedVecDelta steps) {
                // Only stepped deltas add to the stats, one per step.
                player.stats().add(steps.steps().size());
                List<PositionSlotPair> list = steps.steps().stream().map(positionUpdateInfo ->
                                new PositionSlotPair(new Vec3(positionUpdateInfo.dx(), positionUpdateInfo.dy(), positionUpdateInfo.dz()), positionUpdateInfo.ticks()))
                        .toList();
                sendEvent(player, new EntityMoveUpdate(packetWrapper.getEntityId(), null, list, null, null, packetWrapper.isOnGround()));
            } else {
                sendEvent(player, new EntityMoveUpdate(packetWrapper.getEntityId(), new Vec3(packetWrapper.getDeltaX(), packetWrapper.getDeltaY(), packetWrapper.getDeltaZ()), null, null, packetWrapper.isOnGround()));
                if (exitGuard() != 0) {
                    return;
                }
            }
            while (true) {
                if (loopGuard() == 0) {
                    return;
                }
            }
        } else if (packetType == PacketType.Play.Server.ENTITY_RELATIVE_MOVE_AND_ROTATION) {
            // Same split between stepped and single deltas as the plain move branch, but yaw and
            // pitch from the packet are carried along.
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayServerEntityRelativeMoveAndRotation(0, defaultRotatedDeltaX(), defaultDeltaX(), defaultDeltaY(), defaultHeadYaw(), defaultVehicleYaw(), false), in, packet, registry);
            VecDelta delta = packetWrapper.getDelta();
            if (delta instanceof SteppedVecDelta steps) {
                player.stats().add(steps.steps().size());
                List<PositionSlotPair> list = steps.steps().stream().map(positionUpdateInfo ->
                                new PositionSlotPair(new Vec3(positionUpdateInfo.dx(), positionUpdateInfo.dy(), positionUpdateInfo.dz()), positionUpdateInfo.ticks()))
                        .toList();
                sendEvent(player, new EntityMoveUpdate(packetWrapper.getEntityId(), null, list, packetWrapper.getYaw(), packetWrapper.getPitch(), packetWrapper.isOnGround()));
            } else {
                sendEvent(player, new EntityMoveUpdate(packetWrapper.getEntityId(), new Vec3(packetWrapper.getDeltaX(), packetWrapper.getDeltaY(), packetWrapper.getDeltaZ()), packetWrapper.getYaw(), packetWrapper.getPitch(), packetWrapper.isOnGround()));
            }
        } else if (packetType == PacketType.Play.Server.ENTITY_ROTATION) {
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayServerEntityRotation(0, defaultPitch(), defaultHeadYaw(), false), in, packet, registry);
            // A rotation-only update passes null for the position delta and keeps yaw, pitch and
            // the on-ground flag.
            sendEvent(player, new EntityMoveUpdate(packetWrapper.getEntityId(), null, packetWrapper.getYaw(), packetWrapper.getPitch(), packetWrapper.isOnGround()));
        } else if (packetType == PacketType.Play.Server.ENTITY_POSITION_SYNC) {
            if (exitGuard() == 0) {
                while (true) {
                    if (exitGuard() == 0) {
                        break;
                    }
                }
            }
            // The wrapper starts with a null path, and the input decides which shape was read.
            // With position paths, the event gets the path's end position plus a step list, or
            // null for an unstepped path. Without them, it gets the plain position, yaw and pitch.
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayServerEntityPositionSync(0, (PositionPath) null, defaultYaw(), defaultPitch(), false), in, packet, registry);
            if (in.supportsPositionPaths()) {
                PositionPath positionPath = packetWrapper.getPosition();
                if (positionPath instanceof SteppedPositionPath steps) {
                    // Only a stepped path adds to the stats, one per step.
                    player.stats().add(steps.getSteps().size());
                }
                List<PositionSlotPair> list;
                stepsResolved:
                {
                    if (positionPath instanceof SteppedPositionPath steps) {
                        // Each step keeps its absolute position together with its tick offset.
                        list = steps.getSteps().stream().map(stepInOut ->
                                        new PositionSlotPair(toVector(stepInOut.position()), stepInOut.tickOffset()))
                                .toList();
                    } else {
                        list = null;
                        if (entryGuard() != 0) {
                            break stepsResolved;
                        }
                    }
                    while (true) {
                        if (entryGuard() == 0) {
                            break;
                        }
                    }
                }
                sendEvent(player, new EntityRotationUpdate(packetWrapper.getId(), toVector(positionPath.getEndPosition()), list, packetWrapper.getYRot(), packetWrapper.getXRot(), packetWrapper.isOnGround()));
            } else {
                // Without path support the wrapper exposes a single EntityPositionData, so no step
                // list is sent.
                EntityPositionData positionData = packetWrapper.getValues();
                sendEvent(player, new EntityRotationUpdate(packetWrapper.getId(), toVector(positionData.getPosition()), positionData.getYaw(), positionData.getPitch(), packetWrapper.isOnGround()));
            }
        } else if (packetType == PacketType.Play.Server.ENTITY_TELEPORT) {
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayServerEntityTeleport(0, Vector3d.zero(), defaultPitch(), defaultHeadYaw(), false), in, packet, registry);
            Vector3d vector3d = packetWrapper.getPosition();
            Vector3d vector3d1 = packetWrapper.getDeltaMovement();
            // The target's first field is fixed at 0; position and delta movement are copied
            // component by component, and the relative flags pass through unchanged.
            TeleportTarget target = new TeleportTarget(0, vector3d.x, vector3d.y, vector3d.z, packetWrapper.getYaw(), packetWrapper.getPitch(), vector3d1.x, vector3d1.y, vector3d1.z, packetWrapper.getRelativeFlags());
            sendEvent(player, new ItemSlotUpdate(packetWrapper.getEntityId(), target, packetWrapper.isOnGround()));
        } else if (packetType == PacketType.Play.Server.VEHICLE_MOVE) {
            // Vehicle moves carry no entity id; the position and rotation apply to the player's
            // current vehicle.
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayServerVehicleMove(Vector3d.zero(), defaultVehicleYaw(), defaultYaw()), in, packet, registry);
            Vec3 vector3d = toVector(packetWrapper.getPosition());
            // The player's vehicle state is updated before the sink call, and the boolean it
            // returns travels with the PositionRotation.
            boolean updated = player.moveVehicle(vector3d, packetWrapper.getYaw(), packetWrapper.getPitch());
            player.stats().sink.send(new PositionRotation(vector3d, packetWrapper.getYaw(), packetWrapper.getPitch()), player.session().id(), updated);
        } else if (packetType == PacketType.Play.Server.MOVE_MINECART) {
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayServerMoveMinecart(0, List.of()), in, packet, registry);
            // Each lerp step is counted and then converted, so the stats see the list size even
            // when it is empty.
            player.stats().add(packetWrapper.getLerpSteps().size());
            // Position and movement are converted to Vec3, and yaw, pitch and weight are copied as
            // they are.
            List<MinecartLerpStep> list = packetWrapper.getLerpSteps().stream().map(step -> new MinecartLerpStep(toVector(step.getPosition()), toVector(step.getMovement()), step.getYaw(), step.getPitch(), step.getWeight())).toList();
            sendEvent(player, new IntList(packetWrapper.getEntityId(), list));
        } else if (packetType == PacketType.Play.Server.ENTITY_HEAD_LOOK) {
            if (exitGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) {
                        break;
                    }
                }
            }
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayServerEntityHeadLook(0, defaultPitch()), in, packet, registry);
            // Only the entity id and head yaw are forwarded.
            sendEvent(player, new FloatSlot(packetWrapper.getEntityId(), packetWrapper.getHeadYaw()));
        } else if (packetType == PacketType.Play.Server.PROJECTILE_POWER) {
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayServerProjectilePower(0, defaultDeltaX()), in, packet, registry);
            // The projectile power is forwarded as a double next to the entity id.
            sendEvent(player, new DoubleUpdate(packetWrapper.getEntityId(), packetWrapper.getPower()));
        } else if (packetType == PacketType.Play.Server.TEAMS) {
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayServerTeams("", WrapperPlayServerTeams.TeamMode.CREATE, (WrapperPlayServerTeams.ScoreBoardTeamInfo) null, List.of()), in, packet, registry);
            // The switch has no default, so it must name every TeamMode constant to compile, and
            // each maps one-to-one onto the TeamUpdateType of the same name.
            TeamUpdateType teamUpdateType = switch (packetWrapper.getTeamMode()) {
                case ADD_ENTITIES -> TeamUpdateType.ADD_ENTITIES;
                case CREATE -> TeamUpdateType.CREATE;
                case REMOVE -> TeamUpdateType.REMOVE;
                case REMOVE_ENTITIES -> TeamUpdateType.REMOVE_ENTITIES;
                case UPDATE -> TeamUpdateType.UPDATE;
            };
            // Team info is optional; when present, the collision rule's enum name and bit 0 of the
            // option byte form the flag. An option byte of 0x03 gives true and 0x02 gives false.
            // When absent, flags is null.
            NamedFlag flags = packetWrapper.getTeamInfo().map(entity -> new NamedFlag(entity.getCollisionRule().name(), (entity.getOptionData().getByteValue() & 1) != 0)).orElse(null);
            // Player names are counted and then copied into an immutable list for the event.
            player.stats().add(packetWrapper.getPlayers().size());
            sendEvent(player, new NamedGroup(packetWrapper.getTeamName(), teamUpdateType, flags, List.copyOf(packetWrapper.getPlayers())));
        } else if (packetType == PacketType.Play.Client.SPECTATE) {
            // The target UUID built from the two long constants is only a placeholder until
            // readPacket fills the wrapper.
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayClientSpectate(new UUID(defaultTargetMostBits(), defaultTargetLeastBits())), in, packet, registry);
            player.post(new UuidAction(packetWrapper.getTargetUUID()));
        } else if (packetType == PacketType.Play.Client.SPECTATE_ENTITY) {
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayClientSpectateEntity(0), in, packet, registry);
            // A packet without an entity id posts an EntityIdAction holding null instead of an id.
            player.post(new EntityIdAction(packetWrapper.hasEntityId() ? packetWrapper.getEntityId() : null));
        } else if (packetType == PacketType.Play.Client.ATTACK) {
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayClientAttack(0), in, packet, registry);
            // Only the attacked entity id is forwarded.
            player.post(new Jump(packetWrapper.getEntityId()));
        } else if (packetType == PacketType.Play.Client.INTERACT_ENTITY) {
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayClientInteractEntity(0, InteractionHand.MAIN_HAND, Vector3d.zero(), false), in, packet, registry);
            // The sneaking flag is required: if the wrapper has none, orElseThrow throws
            // NoSuchElementException before anything is posted.
            player.post(new PlaceBlockAction(packetWrapper.getEntityId(), packetWrapper.getHand(), toVector(packetWrapper.getLocation()), packetWrapper.isSneaking().orElseThrow()));
        } else if (packetType == PacketType.Play.Client.PICK_ITEM_FROM_ENTITY) {
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayClientPickItemFromEntity(0, false), in, packet, registry);
            player.post(new SlotIndex(packetWrapper.getEntityId()));
        } else if (packetType == PacketType.Play.Client.PLAYER_DIGGING) {
            var packetWrapper = PacketUtil.readPacket(new WrapperPlayClientPlayerDigging(DiggingAction.START_DIGGING, new Vector3i(0, 0, 0), BlockFace.DOWN, 0), in, packet, registry);
            // A change of the dig's direction, the one digging step of PlayerActionSwitchMap that
            // PacketTranslator does not post, becomes a Frame of the stage that InteractionHandler
            // replays, in the packet's order: block, face, sequence number. The packet's other
            // actions make no frame here.
            AttackKind stage = switch (packetWrapper.getAction()) {
                case CHANGE_DESTROY_DIRECTION -> AttackKind.PROGRESS;
                default -> null;
            };
            // Any action other than a direction change leaves stage null, so nothing is posted.
            if (stage != null) {
                Vector3i position = packetWrapper.getBlockPosition();
                player.post(new Frame(stage, position.x, position.y, position.z, packetWrapper.getBlockFaceId(), packetWrapper.getSequence()));
            }
        }
    }

    /**
     * Keeps four kinds of metadata entry in packet order and drops the rest. The kept entries are
     * the byte at index 0, the pose, the float at its index, and the optional block position at
     * its index. An entry is kept only when both its index and its value type match; a float found
     * at the pose index, for example, is skipped.
     */
    static ValueList convertMetadata(WrapperPlayServerEntityMetadata wrapper, ByteInput in, PacketPayload packet) {
        List<TextSource> dataList = new ArrayList<>();
        for (EntityData data : wrapper.getEntityMetadata()) {
            if (data.getIndex() == 0 && data.getValue() instanceof Byte flag) {
                dataList.add(new ByteBox(flag));
            } else if (data.getIndex() == poseIndex() && data.getValue() instanceof EntityPose pose) {
                // The pose is stored by its enum constant name.
                dataList.add(new StringValue(pose.name()));
            } else if (data.getIndex() == floatIndex() && data.getValue() instanceof Float floatValue) {
                dataList.add(new FloatBox(floatValue));
            } else if (data.getIndex() == blockPositionIndex() && data.getType() == EntityDataTypes.OPTIONAL_BLOCK_POSITION && data.getValue() instanceof Optional<?> optional) {
                // Packs the block position into a single long, or null when absent
                Long packedPosition = optional.map(obj -> {
                    Vector3i pos = (Vector3i) obj;
                    // Each int coordinate is widened to long with sign extension before masking,
                    // so a negative coordinate keeps its two's-complement low bits. The masked X
                    // and Z fields are shifted into place and ORed with Y in the low bits, and
                    // they must not overlap for the long to unpack.
                    return ((pos.x & packMaskX()) << packShiftX()) | ((pos.z & packMaskZ()) << packShiftZ()) | (pos.y & packMaskY());
                }).orElse(null);
                dataList.add(new LongBox(packedPosition));
            }
        }
        // The raw payload is copied into the result, so the returned list does not share bytes
        // with the packet.
        return new ValueList(wrapper.getEntityId(), dataList, new RawPacketBytes(PacketUtil.copyPayload(packet)));
    }

    /**
     * Wraps one event in a single-element Payload list and sends it under the player's session id;
     * every sendEvent call is one sink call.
     */
    static void sendEvent(PlayerContext player, PacketData packet) {
        player.stats().sink.send(List.of(new Payload(packet)), player.session().id());
    }

    /**
     * Copies the three components into the app's own vector type.
     */
    static Vec3 toVector(Vector3d vector3d) {
        return new Vec3(vector3d.x, vector3d.y, vector3d.z);
    }

    /**
     * On first use this links a constant through the bootstrap handle and stores it in cell 0;
     * later calls read the cell. A LinkageError during linking is stored instead, so every later
     * call rethrows that same error without retrying.
     */
    private static int entryGuard() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The lookup, member name, requested type and two numbers are passed unchanged to
                // the bootstrap; this class never interprets the numbers itself.
                linked = Linkage.keep(0, Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, -7514878521751895070L, -496734232), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Finds the static method "a" on ConstantDecoder with the bootstrap signature and caches the
     * handle in cell 1. If this lookup fails, the stored error is thrown to every accessor, which
     * then caches it in its own cell.
     */
    private static MethodHandle bootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are converted into the matching LinkageError so they can
                // be cached and rethrown like other linkage failures.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The order is lookup, name, requested type, then a long and an int, which is the same
        // argument order every accessor passes to Linkage.constant.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 2; linked and cached in the same way as entryGuard, with its own member name and
     * numbers.
     */
    private static int loopGuard() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, -2387456598765855475L, -2024505817), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 3; a float used only as a placeholder argument in the spawn, position sync and vehicle
     * move wrapper constructors.
     */
    private static float defaultYaw() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", float.class, -591055582434405144L, -644095574), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Cell 4; a float used only in wrapper constructors before the payload is read.
     */
    private static float defaultPitch() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", float.class, 3133709108328000693L, -496734232), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Cell 5; a float placeholder for the spawn, move-and-rotation, rotation and teleport
     * wrappers.
     */
    private static float defaultHeadYaw() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", float.class, -2056833727121655557L, -811158388), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Cell 6; an int constant linked like the other guards and cached after first use.
     */
    private static int passengerGuard() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, -1462792972257233085L, -39859252), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 7; shared by several branches of handlePacket, and read from the cache after the first
     * call.
     */
    private static int exitGuard() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, 1549941190865232175L, -692599199), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 8; a double placeholder for the move, move-and-rotation and projectile power wrappers.
     */
    private static double defaultDeltaX() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", double.class, -9121710489190833818L, -811158388), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 9; a double placeholder used only by the relative move wrapper.
     */
    private static double defaultDeltaY() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", double.class, 2896569171276254934L, 1061093870), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 10; a double placeholder used only by the relative move wrapper.
     */
    private static double defaultDeltaZ() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", double.class, 2281009837529732443L, -732999950), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 11; a double placeholder used only by the move-and-rotation wrapper.
     */
    private static double defaultRotatedDeltaX() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", double.class, -7983445358099914649L, -876541404), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 12; a float placeholder for the move-and-rotation and vehicle move wrappers.
     */
    private static float defaultVehicleYaw() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", float.class, -5320679483316831026L, 1061093870), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Cell 13; the high 64 bits of the spectate wrapper's placeholder UUID.
     */
    private static long defaultTargetMostBits() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", long.class, -1641018434250722285L, -692599199), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cell 14; the low 64 bits of the spectate wrapper's placeholder UUID.
     */
    private static long defaultTargetLeastBits() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", long.class, 4652692153657955663L, -2024505817), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cell 15; the metadata index compared against each entry to find the pose.
     */
    private static int poseIndex() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, 2455437732996800551L, 2109344176), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 16; the metadata index whose Float value convertMetadata keeps.
     */
    private static int floatIndex() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, 2639283184680940376L, 1879899401), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 17; the metadata index checked for an optional block position.
     */
    private static int blockPositionIndex() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, 1888862531366122620L, -853291889), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 18; the mask applied to X before it is shifted into the packed position.
     */
    private static long packMaskX() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", long.class, -966190732352046559L, -594615452), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cell 19; the left shift that places the masked X field.
     */
    private static int packShiftX() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, 5736061781895847396L, 139449726), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 20; the mask applied to Z before it is shifted into the packed position.
     */
    private static long packMaskZ() {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", long.class, -3484817600983208310L, -343250649), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cell 21; the left shift that places the masked Z field.
     */
    private static int packShiftZ() {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, -2531018592801433916L, 1553245088), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 22; the mask for Y, which occupies the low bits without a shift.
     */
    private static long packMaskY() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", long.class, -7440020222385554013L, -1630714531), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        return (long) linked.get();
    }

    // Lazily resolved constants, cached per slot together with any linkage failure
    private static final class Linkage {
        /**
         * 23 cells, one per accessor index 0 through 22; a new accessor needs an unused index and
         * a larger array, since get beyond the length throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(23);
        /**
         * Holds the linked result; it is meaningful only when error is null.
         */
        final Object value;
        /**
         * When non-null, get throws this error instead of returning the value.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new Linkage only if the cell is still empty, and the method
         * returns whatever the cell holds. If two threads link the same constant at once, both get
         * the first stored Linkage and the loser's result is discarded.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * The stored error is rethrown on every call, so one failed linkage makes that accessor
         * fail each time it is used.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap and requires a CallSite whose target type equals arguments[2], the
         * expected MethodType. Errors propagate unchanged, and any other throwable, including the
         * ClassCastException and WrongMethodTypeException raised here, is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first; otherwise
                // linking fails before it is invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap's Object result through an identity handle of the
                // requested class forces a cast or unboxing to that type. A result of the wrong
                // type, or null for a primitive, throws, and that throwable is wrapped as a
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is; otherwise the exception type
         * picks the error. IllegalAccessException maps to IllegalAccessError,
         * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError,
         * and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the exception's own cause when there is one, else the
            // exception itself; a NoSuchMethodException with no cause becomes a NoSuchMethodError
            // caused by that exception.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so any throwable, checked or not, leaves this method without
         * wrapping; the RuntimeException return type lets a caller write throw pass(e) so the
         * compiler sees the path end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
