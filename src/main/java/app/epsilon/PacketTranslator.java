/*
 * Turns one Minecraft play packet, chosen by its packet type, into queued items for the session's
 * tracker or into actions for the player context. Most server packets are decoded through
 * PacketUtil.readPacket into packetevents wrappers and become Wrapper, Item or Group entries in
 * one list. Some server packets also update shared session state: view distance, tick speed,
 * health and the tracker's update count. Client packets go straight to context.handle or to the
 * tracker's swing. Unless decoding throws, the list is handed to the tracker's handlers with the
 * current tick. Numeric defaults and guard values come from a bootstrap method that is linked
 * lazily, and each result is cached in its own cell of an atomic array.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemSwingAnimation;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemSwingAnimation.Type;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;
import com.github.retrooper.packetevents.protocol.packettype.PacketType.Play.Client;
import com.github.retrooper.packetevents.protocol.packettype.PacketType.Play.Server;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.protocol.potion.PotionTypes;
import com.github.retrooper.packetevents.protocol.world.BlockFace;
import com.github.retrooper.packetevents.protocol.world.Difficulty;
import com.github.retrooper.packetevents.protocol.world.dimension.DimensionTypeRef;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientAnimation;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPickItemFromBlock;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUseItem;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerAcknowledgeBlockChanges;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockAction;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDifficulty;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityAnimation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityAnimation.EntityAnimationType;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEffect;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityStatus;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerInitializeWorldBorder;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerRemoveEntityEffect;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSwingAnimation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTickingState;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTickingStep;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTimeUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUnloadChunk;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateHealth;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateSimulationDistance;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateViewDistance;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateViewPosition;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWorldBorderCenter;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWorldBorderSize;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayWorldBorderLerpSize;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class PacketTranslator {
    // Resolved once when the class loads; the value itself is never read.
    private static final int SEED = (int) constant(0, "b", int.class, 4783484731632680174L, 1138777498);
    /**
     * Handler list for entity status 9, holding one Empty item. List.of is immutable, so this one
     * instance is shared by every call.
     */
    private static final List defaultHandlers = List.of(new Empty());
    /** The overworld's lowest block y; its height is WorldTracker.DEFAULT_HEIGHT. */
    private static final int OVERWORLD_BOTTOM = -64;

    /**
     * No instances: every member is static and reached through translate.
     */
    private PacketTranslator() {
    }

    /**
     * Routes on the packet type by comparing it with == against each constant. At most one branch
     * runs, and an unmatched type adds nothing. Server branches append to items, while client
     * branches call context.handle or tracker.swing and leave items empty. The dispatch at the end
     * runs for every type, including unmatched ones. By then any state a branch changed (view
     * distance, tick speed, health, cleared handlers) has already been applied.
     */
    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    static void translate(PlayerContext context, PacketTypeCommon type, PacketPayload payload) {
        // The connection supplies the client version and settings that several branches pass to
        // decoding.
        var stream = context.connection();
        // Filled by at most one branch. A packet can give zero entries, one, or many:
        // MULTI_BLOCK_CHANGE, for example, adds one per changed block.
        List items = new ArrayList<>();

        if (type == Server.CHUNK_DATA) {
            // decoded guard: spins until the second value clears
            if (guardAlpha() == 0) {
                while (guardBeta() != 0) {
                }
            }

            // Column parsing is given the tracked world height and the world. The result's owner
            // supplies the section and block entity lists counted next.
            var column = WorldChunk.parseRegion(payload.data(), stream, context.tracker().worldHeight(), context.world());
            // Counts sections plus block entities, so a column with 24 sections and 3 block
            // entities adds 27 updates.
            context.tracker().countUpdates(column.owner().sections().size() + column.owner().blockEntities().size());

            items.add(new Wrapper(column));
        } else if (type == Server.CHUNK_BIOMES) {
            if (guardBeta() == 0) {
                while (guardGamma() != 0) {
                }
            }

            // Biome data can cover several columns. Each column becomes its own Wrapper, and the
            // update count grows by the number of columns.
            var columns = WorldChunk.parseEntities(payload.data(), stream.version());
            context.tracker().countUpdates(columns.size());
            for (var column : columns) items.add(new Wrapper(column));
        } else if (type == Server.JOIN_GAME || type == Server.RESPAWN) {
            // The world the player enters: its name, dimension type, bottom y, view distance, height,
            // hashed seed, sea level, debug and flat flags. A respawn keeps the view distance last
            // told. Bottom and height are the overworld's: the session's registries hold no
            // dimension's height.
            ItemStats world;
            if (type == Server.JOIN_GAME) {
                var join = PacketUtil.createJoinGame(stream, payload, context.registry());
                context.setViewDistance(join.getViewDistance());
                // dimensionName can return null, and the record then carries a null dimension
                // name.
                world = new ItemStats(join.getWorldName(), dimensionName(context, join.getDimensionType()),
                        OVERWORLD_BOTTOM, join.getViewDistance(), context.tracker().worldHeight(),
                        join.getHashedSeed(), join.getSeaLevel(), join.isDebug(), join.isFlat());
            } else {
                var respawn = PacketUtil.createRespawn(stream, payload, context.registry());
                world = new ItemStats(respawn.getWorldName(), dimensionName(context, respawn.getDimensionType()),
                        OVERWORLD_BOTTOM, context.viewDistance(), context.tracker().worldHeight(),
                        respawn.getHashedSeed(), respawn.getSeaLevel(), respawn.isDebug(), respawn.isFlat());
            }
            items.add(new Wrapper(world));
        } else if (type == Server.SERVER_DIFFICULTY) {
            WrapperPlayServerDifficulty packet = PacketUtil.readPacket(
                    new WrapperPlayServerDifficulty(Difficulty.NORMAL, false),
                    stream, payload, context.registry()
            );

            // Lower-cases the enum constant's name with Locale.ROOT so the text does not depend on
            // the JVM's default locale; NORMAL becomes "normal".
            items.add(new Wrapper(new NameTag(packet.getDifficulty().name().toLowerCase(Locale.ROOT))));
        } else if (type == Server.UNLOAD_CHUNK) {
            WrapperPlayServerUnloadChunk packet = PacketUtil.readPacket(
                    new WrapperPlayServerUnloadChunk(0, 0),
                    stream, payload, context.registry()
            );

            // Carries chunk coordinates, not block coordinates.
            items.add(new Wrapper(new ChunkUnload(packet.getChunkX(), packet.getChunkZ())));
        } else if (type == Server.BLOCK_CHANGE) {
            WrapperPlayServerBlockChange packet = PacketUtil.readPacket(
                    new WrapperPlayServerBlockChange(new Vector3i(0, 0, 0), 0),
                    stream, payload, context.registry()
            );

            var position = packet.getBlockPosition();
            // One change becomes one BlockChange with its coordinates and raw block id. Unlike the
            // multi-block branch, it adds nothing to the tracker's update count.
            items.add(new Wrapper(new BlockChange(position.x, position.y, position.z, packet.getBlockId())));
        } else if (type == Server.MULTI_BLOCK_CHANGE) {
            if (guardAlpha() == 0) {
                while (guardDelta() != 0) {
                }
            }

            var changePacket = PacketUtil.readPacket(new WrapperPlayServerMultiBlockChange(
                            new Vector3i(0, 0, 0), null, new WrapperPlayServerMultiBlockChange.EncodedBlock[0]),
                    stream, payload, context.registry()
            );

            // Counted from the same array that the loop walks, so an empty array counts 0 and adds
            // no items.
            context.tracker().countUpdates(changePacket.getBlocks().length);
            for (var encodedBlock : changePacket.getBlocks()) {
                // Each encoded entry gives its own coordinates and block id, producing one
                // BlockChange per element in array order.
                items.add(new Wrapper(new BlockChange(encodedBlock.getX(), encodedBlock.getY(), encodedBlock.getZ(), encodedBlock.getBlockId())));
            }
        } else if (type == Server.UPDATE_VIEW_POSITION) {
            var viewPacket = PacketUtil.readPacket(
                    new WrapperPlayServerUpdateViewPosition(0, 0),
                    stream, payload, context.registry()
            );

            items.add(new Wrapper(new ViewCenter(viewPacket.getChunkX(), viewPacket.getChunkZ())));
        } else if (type == Server.UPDATE_VIEW_DISTANCE) {
            var viewPacket = PacketUtil.readPacket(
                    new WrapperPlayServerUpdateViewDistance(0),
                    stream, payload, context.registry()
            );

            // RESPAWN reads this value back through context.viewDistance(), so whichever of
            // JOIN_GAME or this packet came last decides it.
            context.setViewDistance(viewPacket.getViewDistance());
            items.add(new Wrapper(new Count(viewPacket.getViewDistance())));
        } else if (type == Server.UPDATE_SIMULATION_DISTANCE) {
            if (guardGamma() == 0) {
                while (guardAlpha() != 0) {
                }
            }

            var viewPacket = PacketUtil.readPacket(
                    new WrapperPlayServerUpdateSimulationDistance(0),
                    stream, payload, context.registry()
            );

            // Unlike the view distance, the simulation distance is not stored on the context.
            items.add(new Wrapper(new IntValue(viewPacket.getSimulationDistance())));
        } else if (type == Server.ACKNOWLEDGE_BLOCK_CHANGES) {
            var ackPacket = PacketUtil.readPacket(
                    new WrapperPlayServerAcknowledgeBlockChanges(0),
                    stream, payload, context.registry()
            );

            // The acknowledged sequence number is passed on unchanged.
            items.add(new Wrapper(new BlockChangeAck(ackPacket.getSequence())));
        } else if (type == Server.BLOCK_ENTITY_DATA) {
            // WorldChunk decodes this from the raw bytes and the client version, without a
            // packetevents wrapper or the registry.
            items.add(new Wrapper(WorldChunk.parseBlockEntity(payload.data(), stream.version())));
        } else if (type == Server.BLOCK_ACTION) {
            WrapperPlayServerBlockAction actionPacket = PacketUtil.readPacket(
                    new WrapperPlayServerBlockAction(new Vector3i(0, 0, 0), 0, 0, 0),
                    stream, payload, context.registry()
            );

            var position = actionPacket.getBlockPosition();
            // The action id and action data stay raw ints, next to the block position they were
            // sent for.
            items.add(new Wrapper(new BlockActionEvent(
                    position.x, position.y, position.z,
                    actionPacket.getActionId(), actionPacket.getActionData()
            )));
        } else if (type == Server.TIME_UPDATE) {
            var updatePacket = PacketUtil.readPacket(
                    new WrapperPlayServerTimeUpdate(defaultWorldAge(), Map.of()),
                    stream, payload, context.registry()
            );

            // Keyed by each clock's resource name as a string. If two clocks had the same name,
            // only the last one put would remain.
            HashMap counters = new HashMap<>();

            // Counts clock entries, so a packet with no clocks adds 0 yet still produces one
            // MapEntry.
            context.tracker().countUpdates(updatePacket.getClockUpdates().size());

            updatePacket.getClockUpdates().forEach((key, value) -> counters.put(key.getName().toString(),
                    new RateCounter(
                            value.getTotalTicks(),
                            value.getPartialTick(),
                            value.getRate()
                    )));

            items.add(new Wrapper(new MapEntry(updatePacket.getWorldAge(), counters)));
        } else if (type == Server.INITIALIZE_WORLD_BORDER) {
            var borderPacket = PacketUtil.readPacket(
                    new WrapperPlayServerInitializeWorldBorder(defaultCenterX(), defaultCenterZ(),
                            defaultOldDiameter(), defaultNewDiameter(), defaultBorderSpeed(), 0, 0, 0),
                    stream, payload, context.registry()
            );

            // All four border packets are wrapped in BorderUpdate, and the inner record tells them
            // apart: WorldBorderInit for the full setup, Pair for the centre, Scalar for a plain
            // diameter and BorderSizeLerp for an animated resize.
            items.add(new Wrapper(new BorderUpdate(new WorldBorderInit(
                    borderPacket.getX(), borderPacket.getZ(),
                    borderPacket.getOldDiameter(),
                    borderPacket.getNewDiameter(),
                    borderPacket.getSpeed(),
                    borderPacket.getPortalTeleportBoundary()
            ))));
        } else if (type == Server.WORLD_BORDER_CENTER) {
            var borderPacket = PacketUtil.readPacket(
                    new WrapperPlayServerWorldBorderCenter(defaultCenterX(), defaultCenterZ()),
                    stream, payload, context.registry()
            );

            items.add(new Wrapper(new BorderUpdate(new Pair(borderPacket.getX(), borderPacket.getZ()))));
        } else if (type == Server.WORLD_BORDER_SIZE) {
            var borderPacket = PacketUtil.readPacket(
                    new WrapperPlayServerWorldBorderSize(defaultCenterZ()),
                    stream, payload, context.registry()
            );

            // A plain size change is a single diameter with no speed.
            items.add(new Wrapper(new BorderUpdate(new Scalar(borderPacket.getDiameter()))));
        } else if (type == Server.WORLD_BORDER_LERP_SIZE) {
            var borderPacket = PacketUtil.readPacket(
                    new WrapperPlayWorldBorderLerpSize(defaultOldDiameter(), defaultNewDiameter(), defaultBorderSpeed()),
                    stream, payload, context.registry()
            );

            items.add(new Wrapper(new BorderUpdate(new BorderSizeLerp(
                    borderPacket.getOldDiameter(),
                    borderPacket.getNewDiameter(),
                    borderPacket.getSpeed()
            ))));
        } else if (type == Server.TICKING_STATE) {
            if (guardBeta() == 0) {
                // guardBeta reads cell 3, which is cached after its first read. If the first call
                // returned zero, the loop test is 0 != 0, which is false, so the loop body never
                // runs.
                while (guardBeta() != 0) {
                }
            }

            var tickingStatePacket = PacketUtil.readPacket(
                    new WrapperPlayServerTickingState(defaultTickRate(), false),
                    stream, payload, context.registry()
            );

            // The context's tick clock takes the new rate and frozen flag, stamped with the
            // current time, before the matching item is queued.
            context.ticks().setSpeed(tickingStatePacket.getTickRate(), tickingStatePacket.isFrozen(), context.clock().now());
            items.add(new Wrapper(new FlaggedFloat(tickingStatePacket.getTickRate(), tickingStatePacket.isFrozen())));
        } else if (type == Server.TICKING_STEP) {
            var stepPacket = PacketUtil.readPacket(
                    new WrapperPlayServerTickingStep(0),
                    stream, payload, context.registry()
            );

            // The stepped tick count is added to the context's tick clock at the current time.
            context.ticks().addTicks(stepPacket.getTickSteps(), context.clock().now());
            items.add(new Wrapper(new CountValue(stepPacket.getTickSteps())));
        } else if (type == Server.UPDATE_HEALTH) {
            var updatePacket = PacketUtil.readPacket(
                    new WrapperPlayServerUpdateHealth(defaultHealth(), 0, defaultSaturation()),
                    stream, payload, context.registry()
            );

            // The Spacing item is queued before the tracked health changes. Handlers dispatched
            // below therefore run after update() has already applied the new value.
            items.add(new Item(new Spacing(
                    updatePacket.getHealth(),
                    updatePacket.getFood(),
                    updatePacket.getFoodSaturation()
            )));

            context.health().update(updatePacket.getHealth());
        } else if (type == Server.ENTITY_STATUS) {
            WrapperPlayServerEntityStatus statusPacket = PacketUtil.readPacket(
                    new WrapperPlayServerEntityStatus(0, 0),
                    stream, payload, context.registry()
            );

            // Status 9 maps to the shared Empty list. Statuses 24 to 28 give a TickCount of the
            // status minus statusOffset(), so 26 gives 26 - statusOffset(). Any other status gets
            // no handlers.
            var handlers = switch (statusPacket.getStatus()) {
                case 9 -> defaultHandlers;
                case 24, 25, 26, 27, 28 ->
                        List.of(new Item(new TickCount(statusPacket.getStatus() - statusOffset())));
                default -> List.of();
            };

            // Three statuses produce no Group at all, not even the ByteSlot payload. For any other
            // status the value is narrowed to a byte, so a status of 200 would be stored as -56.
            if (statusPacket.getStatus() != skippedStatus() && statusPacket.getStatus() != skippedStatusAlt() && statusPacket.getStatus() != skippedStatusExtra())
                items.add(new Group(
                        statusPacket.getEntityId(),
                        handlers,
                        List.of(new Payload(new ByteSlot(statusPacket.getEntityId(), (byte) statusPacket.getStatus())))
                ));
        } else if (type == Server.ENTITY_EFFECT) {
            var effectPacket = PacketUtil.readPacket(
                    new WrapperPlayServerEntityEffect(0, PotionTypes.SPEED, 0, 0, (byte) 0),
                    stream, payload, context.registry()
            );

            // One Countdown serves twice: as the Group's handler item and as the source of the
            // payload's fields.
            var info = new Countdown(
                    effectPacket.getPotionType().getName().toString(),
                    effectPacket.getEffectDurationTicks(),
                    effectPacket.getEffectAmplifier(),
                    effectPacket.isAmbient(),
                    effectPacket.isVisible(),
                    effectPacket.isShowIcon()
            );
            var pData = payload.data();
            items.add(new Group(
                    effectPacket.getEntityId(),
                    List.of(new Item(info)),
                    List.of(new Payload(new EntityEffectUpdate(
                            effectPacket.getEntityId(), info.label(), info.limit(),
                            info.count(), info.active(), info.visible(), info.enabled(),
                            (pData[pData.length - 1] & effectFlagMask()) != 0
                    )))
            ));
        } else if (type == Server.REMOVE_ENTITY_EFFECT) {
            var removePacket = PacketUtil.readPacket(
                    new WrapperPlayServerRemoveEntityEffect(0, PotionTypes.SPEED),
                    stream, payload, context.registry()
            );

            // The effect's resource name as a string, used for both the handler item and the
            // payload.
            String effect = removePacket.getPotionType().getName().toString();
            items.add(new Group(
                    removePacket.getEntityId(),
                    List.of(new Item(new NamedTarget(effect))),
                    List.of(new Payload(new StringUpdate(removePacket.getEntityId(), effect)))
            ));
        } else if (type == Server.ENTITY_ANIMATION) {
            WrapperPlayServerEntityAnimation animation = PacketUtil.readPacket(
                    new WrapperPlayServerEntityAnimation(0, EntityAnimationType.SWING_MAIN_ARM),
                    stream, payload, context.registry()
            );

            // Only the two swing types have a hand; every other animation type gives null here.
            InteractionHand hand = switch (animation.getType()) {
                case SWING_MAIN_ARM -> InteractionHand.MAIN_HAND;
                case SWING_OFF_HAND -> InteractionHand.OFF_HAND;
                default -> null;
            };

            // Each animation type gets an id for the IntSlot payload: main-arm swing 0, wake-up 1,
            // and the rest from decoded values. HURT takes eatFoodAnimationId(), the id the branch
            // below tests for.
            int kindOrdinal = switch (animation.getType()) {
                case SWING_MAIN_ARM -> 0;
                case SWING_OFF_HAND -> offHandAnimationId();
                case WAKE_UP -> 1;
                case HURT -> eatFoodAnimationId();
                case CRITICAL_HIT -> criticalHitAnimationId();
                case MAGIC_CRITICAL_HIT -> magicCriticalHitAnimationId();
            };

            List handlers = List.of();

            // A swing queues a HandSequence stamped with the current tick, unless the connection's
            // settings ignore swings. With swings ignored, the packet moves on to the next test.
            if (hand != null && !stream.settings().ignoreSwings()) {
                handlers = List.of(new Item(new HandSequence(hand, context.clock().tick())));
            } else if (kindOrdinal == eatFoodAnimationId()) {
                context.tracker().handlers.clear();
                handlers = List.of(new Interact(null), new Sentinel());
                if (animation.getEntityId() == context.tracker().entityId) context.health().reset();
            }

            // Every animation yields a Group with the IntSlot payload, even when handlers stay
            // empty.
            items.add(new Group(
                    animation.getEntityId(),
                    handlers,
                    List.of(new Payload(new IntSlot(animation.getEntityId(), kindOrdinal)))
            ));
        } else if (type == Server.SWING_ANIMATION) {
            var swingPacket = PacketUtil.readPacket(
                    new WrapperPlayServerSwingAnimation(
                            0, InteractionHand.MAIN_HAND, new ItemSwingAnimation(Type.WHACK, defaultSwingDuration())
                    ),
                    stream, payload, context.registry()
            );

            var useItem = swingPacket.getAnimation();

            // A swing animation carries no handlers, only a ScoreboardUpdate payload with the hand
            // and animation type as enum names plus the duration.
            items.add(new Group(
                    swingPacket.getEntityId(),
                    List.of(),
                    List.of(new Payload(new ScoreboardUpdate(
                            swingPacket.getEntityId(),
                            swingPacket.getHand().name(),
                            useItem.getType().name(),
                            useItem.getDuration()
                    )))
            ));
        } else if (type == Client.ANIMATION) {
            var animation = PacketUtil.readPacket(
                    new WrapperPlayClientAnimation(InteractionHand.MAIN_HAND),
                    stream, payload, context.registry()
            );

            // Client swings go to the tracker with the frame counter (not the tick) and the
            // player's current position. Nothing is added to items, so the final dispatch gets an
            // empty list.
            context.tracker().swing(animation.getHand(), context.clock().frame(), context.position().current());
        } else if (type == Client.PUNCH) {
            // A punch has no payload to decode and always counts as a main-hand swing.
            context.tracker().swing(InteractionHand.MAIN_HAND, context.clock().frame(), context.position().current());
        } else if (type == Client.USE_ITEM) {
            var useItem = PacketUtil.readPacket(
                    new WrapperPlayClientUseItem(InteractionHand.MAIN_HAND),
                    stream, payload, context.registry()
            );

            // Client actions skip the item list and go to the context at once, with hand, sequence
            // number and view angles.
            context.handle(new UseItemAction(
                    useItem.getHand(),
                    useItem.getSequence(),
                    useItem.getYaw(),
                    useItem.getPitch()
            ));
        } else if (type == Client.PLAYER_BLOCK_PLACEMENT) {
            var placement = PacketUtil.readPacket(
                    new WrapperPlayClientPlayerBlockPlacement(InteractionHand.MAIN_HAND,
                            new Vector3i(0, 0, 0),
                            BlockFace.DOWN,
                            new Vector3f(defaultCursorX(), defaultHealth(), defaultSaturation()),
                            null,
                            false,
                            false,
                            0),
                    stream, payload, context.registry()
            );

            var position = placement.getBlockPosition();
            var cursor = placement.getCursorPosition();

            // Both optional fields are unwrapped with orElseThrow. A placement decoded without an
            // inside-block or world-border-hit value throws NoSuchElementException, ending the
            // method before the dispatch.
            context.handle(new BlockDigAction(
                    placement.getHand(),
                    placement.getSequence(),
                    position.x, position.y, position.z,
                    placement.getFaceId(),
                    cursor.x, cursor.y, cursor.z,
                    placement.getInsideBlock().orElseThrow(),
                    placement.getWorldBorderHit().orElseThrow()
            ));
        } else if (type == Client.PICK_ITEM_FROM_BLOCK) {
            if (guardDelta() == 0) {
                while (guardAlpha() != 0) {
                }
            }

            var pick = PacketUtil.readPacket(new WrapperPlayClientPickItemFromBlock(
                    Vector3i.zero(), false
            ), stream, payload, context.registry());

            var position = pick.getBlockPos();

            // Only the block position is passed on; the wrapper's flag is not read.
            context.handle(new BlockPosition(position.x, position.y, position.z));
        } else if (type == Client.PLAYER_DIGGING) {
            var dig = PacketUtil.readPacket(new WrapperPlayClientPlayerDigging(
                            DiggingAction.START_DIGGING,
                            new Vector3i(0, 0, 0),
                            BlockFace.DOWN,
                            0),
                    stream, payload, context.registry()
            );

            switch (dig.getAction()) {
                // The four block stages share one path. The inner switch maps each stage to a
                // BlockKind, and its default cannot be reached from this case label.
                case START_DIGGING, CANCELLED_DIGGING, FINISHED_DIGGING, SWAP_ITEM -> {
                    var kind = switch (dig.getAction()) {
                        case START_DIGGING -> BlockKind.START;
                        case CANCELLED_DIGGING -> BlockKind.CANCEL;
                        case FINISHED_DIGGING -> BlockKind.FINISH;
                        case SWAP_ITEM -> BlockKind.SWAP;
                        default -> throw new AssertionError(dig.getAction());
                    };
                    // Stages other than swap are converted by name: FINISHED_DIGGING becomes
                    // BlockKind.FINISH and then AttackKind.valueOf("FINISH"). valueOf throws
                    // IllegalArgumentException if AttackKind has no constant of that name.
                    var position = dig.getBlockPosition();
                    // BlockAction is the Frame that the branches replay, under another name: a
                    // stage of the same name is the same stage; a swap has none among its stages.
                    context.handle(kind == BlockKind.SWAP ? new BlockAction(kind, dig.getSequence(),
                            position.x, position.y, position.z,
                            dig.getBlockFaceId()
                    ) : new Frame(AttackKind.valueOf(kind.name()), position.x, position.y, position.z,
                            dig.getBlockFaceId(), dig.getSequence()));
                }
                // Finishing a bow draw or eating is passed on as a NoopAction with no fields.
                case SHOOT_ARROW_FINISH_EATING -> context.handle(new NoopAction());
                case DROP_ITEM -> {
                    var position = dig.getBlockPosition();
                    // A single-item drop passes the position, face id and sequence on unchanged.
                    context.handle(new PositionDelta(
                            position.x, position.y, position.z,
                            dig.getBlockFaceId(),
                            dig.getSequence()
                    ));
                }
                case DROP_ITEM_STACK, RELEASE_USE_ITEM -> {
                    // True for dropping a whole stack, false for releasing a used item.
                    context.handle(new BoolResult(
                            dig.getAction() == DiggingAction.DROP_ITEM_STACK
                    ));
                }
                case INTERACT_ITEM -> context.handle(new Empty3());
            }
        }

        // Runs for every packet type, even when items is empty. Queued handlers receive the
        // current tick, not the frame counter that swing uses.
        context.tracker().handlers.dispatch(items, context.clock().tick());
    }

    /** The name of the dimension type as the session's registries know it, or null. */
    private static String dimensionName(PlayerContext context, DimensionTypeRef type) {
        // The same client version goes to both the registry lookup and getById, which resolve ids
        // per version.
        ClientVersion version = context.connection().user().getClientVersion();
        IRegistry<?> types = context.registry().getRegistry(ResourceLocation.minecraft("dimension_type"), version);
        // Null when the type is null, the registry is missing, or the id resolves to something
        // that is not a MappedEntity. instanceof is false for a null lookup result, so no separate
        // null check is needed.
        return type != null && types != null && types.getById(version, type.getId()) instanceof MappedEntity entry
                ? entry.getName().toString() : null;
    }

    // Decoded guard values; a zero first value makes the branch wait for the second to clear.
    private static int guardAlpha() {
        // Cells 2 to 25 each belong to one accessor. The cell number alone decides which cached
        // value comes back, so two accessors must never share a cell.
        return (int) constant(2, "a", int.class, -5478159435366285878L, -1296799513);
    }

    private static int guardBeta() {
        return (int) constant(3, "c", int.class, -3630716448461308990L, -103613854);
    }

    private static int guardGamma() {
        return (int) constant(4, "d", int.class, 1283836529278517560L, 188377212);
    }

    private static int guardDelta() {
        return (int) constant(5, "b", int.class, -7128280169315313635L, 351639485);
    }

    private static long defaultWorldAge() {
        return (long) constant(6, "b", long.class, 6955648054774150704L, -103613854);
    }

    private static double defaultCenterX() {
        return (double) constant(7, "d", double.class, -6502347299154113205L, -328634608);
    }

    private static double defaultCenterZ() {
        return (double) constant(8, "a", double.class, -168890379352999739L, 934673605);
    }

    private static double defaultOldDiameter() {
        return (double) constant(9, "b", double.class, -6651064365083041268L, 1277054180);
    }

    private static double defaultNewDiameter() {
        return (double) constant(10, "c", double.class, 8527950283918226385L, 538512973);
    }

    private static long defaultBorderSpeed() {
        return (long) constant(11, "d", long.class, -1203726472249631347L, 1962840502);
    }

    private static float defaultTickRate() {
        return (float) constant(12, "d", float.class, -8704435737922363392L, -101633703);
    }

    private static float defaultHealth() {
        return (float) constant(13, "c", float.class, 2931116159407257118L, -1019215852);
    }

    private static float defaultSaturation() {
        return (float) constant(14, "d", float.class, -879011831636156386L, -1296799513);
    }

    private static int statusOffset() {
        return (int) constant(15, "b", int.class, 3008597294465543988L, -2010072936);
    }

    private static int skippedStatus() {
        return (int) constant(16, "d", int.class, 4405362894850912671L, 1324837315);
    }

    private static int skippedStatusAlt() {
        return (int) constant(17, "c", int.class, -3801922436264339985L, -480668115);
    }

    private static int skippedStatusExtra() {
        return (int) constant(18, "b", int.class, -6763877914872940970L, 1999302022);
    }

    private static int effectFlagMask() {
        return (int) constant(19, "c", int.class, 4348996577991442613L, 1268389571);
    }

    private static int offHandAnimationId() {
        return (int) constant(20, "b", int.class, -6891956382565261986L, 151232157);
    }

    private static int eatFoodAnimationId() {
        return (int) constant(21, "a", int.class, 62660850521134494L, -2060347170);
    }

    private static int criticalHitAnimationId() {
        return (int) constant(22, "b", int.class, 6174839084163130220L, 1529365634);
    }

    private static int magicCriticalHitAnimationId() {
        return (int) constant(23, "a", int.class, -2007405039732186911L, 2133165324);
    }

    private static int defaultSwingDuration() {
        return (int) constant(24, "a", int.class, -3160134014322124699L, -696165218);
    }

    private static float defaultCursorX() {
        return (float) constant(25, "b", float.class, -796901118279727052L, -328634608);
    }

    // Decodes a value through ConstantBootstrap.a once and caches it, or the linkage failure, in its cell.
    private static Object constant(int cell, String name, Class<?> type, long key, int salt) {
        // A cell holds either the decoded value or the LinkageError from linking it. A stored
        // error is rethrown by get() on every later call, with no retry.
        var linked = Linkage.CELLS.get(cell);
        if (linked == null) {
            try {
                // resolve receives a fresh Lookup on this class followed by name, type, key and
                // salt, matching the bootstrap's five parameters in order.
                linked = Linkage.keep(cell, resolve(bootstrap(), MethodHandles.lookup(), name, type, key, salt), null);
            } catch (LinkageError e) {
                // BootstrapMethodError from resolve is a LinkageError, so the failures it wraps
                // are cached here as well.
                linked = Linkage.keep(cell, null, e);
            }
        }
        // Returns the boxed result; each accessor unboxes it with a cast to its primitive type.
        return linked.get();
    }

    private static MethodHandle bootstrap() {
        // Cell 1 is reserved for the bootstrap handle itself, which every constant shares.
        var linked = Linkage.CELLS.get(1);
        if (linked == null) {
            try {
                // The target must be a static method named a that returns Object and takes
                // (Lookup, String, Class, long, int). Any other signature makes findStatic fail.
                var bootstrapType = MethodType.methodType(Object.class,
                        MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class);
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into LinkageErrors so the cell can store them
                // like any other link failure.
                linked = Linkage.keep(1, null, asLinkageError(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static Object resolve(MethodHandle bootstrap, Object... arguments) {
        try {
            // A bootstrap handle whose first parameter is not a Lookup is rejected with
            // BootstrapMethodError before anything is invoked.
            if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            // arguments[2] is the requested Class. Passing the result through identity of that
            // type converts it, for example unboxing an Integer for int.class. A result that
            // cannot be converted throws ClassCastException, which is wrapped below.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } catch (Error e) {
            // Errors, including the BootstrapMethodError thrown above, pass through unchanged. Any
            // other throwable, checked ones from invoke included, is wrapped.
            throw e;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    private static LinkageError asLinkageError(ReflectiveOperationException thrown) {
        // A LinkageError already carried as the cause is returned as is.
        if (thrown.getCause() instanceof LinkageError cause) {
            return cause;
        }
        // IncompatibleClassChangeError is the fallback, and the instanceof checks below replace it
        // with the matching error type. A NoSuchMethodException, for example, becomes a
        // NoSuchMethodError with the same message.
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
        // The new error's cause is the original's cause if it has one, otherwise the original
        // exception itself.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
    }

    private static final class Linkage {
        /**
         * Exactly 26 cells: 0 for SEED, 1 for the bootstrap handle, and 2 to 25 for the accessors.
         * Any index past 25 throws IndexOutOfBoundsException, so a new constant also needs a
         * larger array.
         */
        static final AtomicReferenceArray<Linkage> CELLS = new AtomicReferenceArray<>(26);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty cell. When two threads link the same cell, the
         * first stored Linkage wins and both get it back; the later value or error is dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            CELLS.compareAndSet(cell, null, new Linkage(value, error));
            return CELLS.get(cell);
        }

        /**
         * The error takes precedence: if one is stored, it is thrown on every call and the value
         * is never returned.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
    }
}
