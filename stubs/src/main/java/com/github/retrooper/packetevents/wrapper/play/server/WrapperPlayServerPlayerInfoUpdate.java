// Stand-in for the PacketEvents library: adds or updates entries of the client's player list.
// Layout: one byte of action bits (bit i is the action of ordinal i, so 0x01 is ADD_PLAYER), a
// VarInt entry count, then each entry: its UUID and, for each action carried, in order, its
// field (the name, the game mode id, the listed flag).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class WrapperPlayServerPlayerInfoUpdate extends PacketWrapper<WrapperPlayServerPlayerInfoUpdate> {
    private Set<Action> actions;
    private List<PlayerInfo> entries;

    public WrapperPlayServerPlayerInfoUpdate(EnumSet<Action> actions, List<PlayerInfo> entries) {
        super(PacketType.Play.Server.PLAYER_INFO_UPDATE);
        this.actions = actions;
        this.entries = entries;
    }

    @Override
    public void read() {
        int bits = readUnsignedByte();
        actions = EnumSet.noneOf(Action.class);
        for (Action action : Action.values())
            if ((bits & 1 << action.ordinal()) != 0) actions.add(action);
        entries = readList(w -> {
            UUID id = w.readUUID();
            String name = actions.contains(Action.ADD_PLAYER) ? w.readString() : null;
            GameMode gameMode = actions.contains(Action.UPDATE_GAME_MODE) ? GameMode.getById(w.readVarInt()) : null;
            boolean listed = actions.contains(Action.UPDATE_LISTED) && w.readBoolean();
            return new PlayerInfo(new GameProfile(id, name), listed, gameMode);
        });
    }

    @Override
    public void write() {
        int bits = 0;
        for (Action action : actions) bits |= 1 << action.ordinal();
        writeByte(bits);
        writeList(entries, (w, entry) -> {
            w.writeUUID(entry.getProfileId());
            if (actions.contains(Action.ADD_PLAYER)) w.writeString(entry.getGameProfile().getName());
            if (actions.contains(Action.UPDATE_GAME_MODE)) w.writeVarInt(entry.getGameMode().getId());
            if (actions.contains(Action.UPDATE_LISTED)) w.writeBoolean(entry.isListed());
        });
    }

    public Set<Action> getActions() {
        return actions;
    }

    public List<PlayerInfo> getEntries() {
        return entries;
    }

    public enum Action {
        ADD_PLAYER, UPDATE_GAME_MODE, UPDATE_LISTED
    }

    /** A player's id and name; the name is null unless the packet adds the player. */
    public static final class GameProfile {
        private final UUID id;
        private final String name;

        public GameProfile(UUID id, String name) {
            this.id = id;
            this.name = name;
        }

        public UUID getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /** One player's entry: only the fields of the packet's actions are read back. */
    public static final class PlayerInfo {
        private final GameProfile gameProfile;
        private final boolean listed;
        private final GameMode gameMode;

        public PlayerInfo(GameProfile gameProfile, boolean listed, GameMode gameMode) {
            this.gameProfile = gameProfile;
            this.listed = listed;
            this.gameMode = gameMode;
        }

        public UUID getProfileId() {
            return gameProfile.getId();
        }

        public GameProfile getGameProfile() {
            return gameProfile;
        }

        public boolean isListed() {
            return listed;
        }

        public GameMode getGameMode() {
            return gameMode;
        }
    }
}
