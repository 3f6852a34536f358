// Stand-in for the PacketEvents library: the packet types, by phase and direction.
package com.github.retrooper.packetevents.protocol.packettype;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;

/**
 * The packets that the project names, with their ids in the one protocol version this stand-in
 * speaks (26.1, protocol 775). PUNCH and Play.Server.SWING_ANIMATION are not in that version's
 * tables: they take the first ids after its last packet.
 */
public final class PacketType {
    private PacketType() {
    }

    static <E extends PacketTypeCommon> E byId(E[] values, int id) {
        for (E value : values)
            if (value.getId(null) == id) return value;
        return null;
    }

    public static final class Play {
        private Play() {
        }

        /** Serverbound play packets. */
        public enum Client implements PacketTypeCommon {
            TELEPORT_CONFIRM(0x00),
            ATTACK(0x01),
            SELECT_BUNDLE_ITEM(0x03),
            CHAT_COMMAND_UNSIGNED(0x07),
            CHAT_COMMAND(0x08),
            CHAT_MESSAGE(0x09),
            CLIENT_TICK_END(0x0D),
            CLIENT_SETTINGS(0x0E),
            TAB_COMPLETE(0x0F),
            CLICK_WINDOW_BUTTON(0x11),
            CLICK_WINDOW(0x12),
            CLOSE_WINDOW(0x13),
            SLOT_STATE_CHANGE(0x14),
            DEBUG_SUBSCRIPTION_REQUEST(0x17),
            EDIT_BOOK(0x18),
            INTERACT_ENTITY(0x1A),
            GENERATE_STRUCTURE(0x1B),
            PLAYER_POSITION(0x1E),
            PLAYER_POSITION_AND_ROTATION(0x1F),
            PLAYER_ROTATION(0x20),
            PLAYER_FLYING(0x21),
            VEHICLE_MOVE(0x22),
            PICK_ITEM_FROM_BLOCK(0x24),
            PICK_ITEM_FROM_ENTITY(0x25),
            CRAFT_RECIPE_REQUEST(0x27),
            PLAYER_ABILITIES(0x28),
            PLAYER_DIGGING(0x29),
            ENTITY_ACTION(0x2A),
            PLAYER_INPUT(0x2B),
            PONG(0x2D),
            NAME_ITEM(0x30),
            SET_BEACON_EFFECT(0x34),
            HELD_ITEM_CHANGE(0x35),
            UPDATE_COMMAND_BLOCK(0x36),
            UPDATE_COMMAND_BLOCK_MINECART(0x37),
            CREATIVE_INVENTORY_ACTION(0x38),
            UPDATE_JIGSAW_BLOCK(0x3A),
            UPDATE_STRUCTURE_BLOCK(0x3B),
            SET_TEST_BLOCK(0x3C),
            UPDATE_SIGN(0x3D),
            SPECTATE_ENTITY(0x3E),
            ANIMATION(0x3F),
            SPECTATE(0x40),
            TEST_INSTANCE_BLOCK_ACTION(0x41),
            PLAYER_BLOCK_PLACEMENT(0x42),
            USE_ITEM(0x43),
            PUNCH(0x45);

            private final int id;

            Client(int id) {
                this.id = id;
            }

            public static Client getById(ClientVersion version, int id) {
                return byId(values(), id);
            }

            @Override
            public String getName() {
                return name();
            }

            @Override
            public int getId(ClientVersion version) {
                return id;
            }
        }

        /** Clientbound play packets. */
        public enum Server implements PacketTypeCommon {
            BUNDLE(0x00),
            SPAWN_ENTITY(0x01),
            ENTITY_ANIMATION(0x02),
            ACKNOWLEDGE_BLOCK_CHANGES(0x04),
            BLOCK_ENTITY_DATA(0x06),
            BLOCK_ACTION(0x07),
            BLOCK_CHANGE(0x08),
            SERVER_DIFFICULTY(0x0A),
            CHUNK_BIOMES(0x0D),
            CLOSE_WINDOW(0x11),
            WINDOW_ITEMS(0x12),
            WINDOW_PROPERTY(0x13),
            SET_SLOT(0x14),
            DISCONNECT(0x20),
            DISGUISED_CHAT(0x21),
            ENTITY_STATUS(0x22),
            ENTITY_POSITION_SYNC(0x23),
            UNLOAD_CHUNK(0x25),
            CHANGE_GAME_STATE(0x26),
            HURT_ANIMATION(0x2A),
            INITIALIZE_WORLD_BORDER(0x2B),
            KEEP_ALIVE(0x2C),
            CHUNK_DATA(0x2D),
            JOIN_GAME(0x31),
            ENTITY_RELATIVE_MOVE(0x35),
            ENTITY_RELATIVE_MOVE_AND_ROTATION(0x36),
            MOVE_MINECART(0x37),
            ENTITY_ROTATION(0x38),
            VEHICLE_MOVE(0x39),
            OPEN_WINDOW(0x3B),
            PING(0x3D),
            PLAYER_ABILITIES(0x40),
            CHAT_MESSAGE(0x41),
            PLAYER_INFO_REMOVE(0x45),
            PLAYER_INFO_UPDATE(0x46),
            PLAYER_POSITION_AND_LOOK(0x48),
            DESTROY_ENTITIES(0x4D),
            REMOVE_ENTITY_EFFECT(0x4E),
            RESPAWN(0x52),
            ENTITY_HEAD_LOOK(0x53),
            MULTI_BLOCK_CHANGE(0x54),
            WORLD_BORDER_CENTER(0x58),
            WORLD_BORDER_LERP_SIZE(0x59),
            WORLD_BORDER_SIZE(0x5A),
            CAMERA(0x5D),
            UPDATE_VIEW_POSITION(0x5E),
            UPDATE_VIEW_DISTANCE(0x5F),
            SET_CURSOR_ITEM(0x60),
            ENTITY_METADATA(0x63),
            ATTACH_ENTITY(0x64),
            ENTITY_VELOCITY(0x65),
            ENTITY_EQUIPMENT(0x66),
            SET_EXPERIENCE(0x67),
            UPDATE_HEALTH(0x68),
            SET_PASSENGERS(0x6B),
            SET_PLAYER_INVENTORY(0x6C),
            TEAMS(0x6D),
            UPDATE_SIMULATION_DISTANCE(0x6F),
            TIME_UPDATE(0x71),
            SYSTEM_CHAT_MESSAGE(0x79),
            ENTITY_TELEPORT(0x7D),
            TICKING_STATE(0x7F),
            TICKING_STEP(0x80),
            UPDATE_ATTRIBUTES(0x83),
            ENTITY_EFFECT(0x84),
            UPDATE_TAGS(0x86),
            PROJECTILE_POWER(0x87),
            SWING_ANIMATION(0x8D);

            private final int id;

            Server(int id) {
                this.id = id;
            }

            public static Server getById(ClientVersion version, int id) {
                return byId(values(), id);
            }

            @Override
            public String getName() {
                return name();
            }

            @Override
            public int getId(ClientVersion version) {
                return id;
            }
        }
    }

    public static final class Configuration {
        private Configuration() {
        }

        /** Serverbound configuration packets. */
        public enum Client implements PacketTypeCommon {
            PLUGIN_MESSAGE(0x02);

            private final int id;

            Client(int id) {
                this.id = id;
            }

            public static Client getById(ClientVersion version, int id) {
                return byId(values(), id);
            }

            @Override
            public String getName() {
                return name();
            }

            @Override
            public int getId(ClientVersion version) {
                return id;
            }
        }

        /** Clientbound configuration packets. */
        public enum Server implements PacketTypeCommon {
            REGISTRY_DATA(0x07);

            private final int id;

            Server(int id) {
                this.id = id;
            }

            public static Server getById(ClientVersion version, int id) {
                return byId(values(), id);
            }

            @Override
            public String getName() {
                return name();
            }

            @Override
            public int getId(ClientVersion version) {
                return id;
            }
        }
    }
}
