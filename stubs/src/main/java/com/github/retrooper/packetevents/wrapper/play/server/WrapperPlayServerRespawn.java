// Stand-in for the PacketEvents library: the player respawns or changes world. Fields that may be
// absent (null) go out as optionals; an absent game mode or difficulty as -1.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.world.Difficulty;
import com.github.retrooper.packetevents.protocol.world.dimension.DimensionTypeRef;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerJoinGame.WorldBlockPosition;

import java.util.Optional;

public final class WrapperPlayServerRespawn extends PacketWrapper<WrapperPlayServerRespawn> {
    private DimensionTypeRef dimensionType;
    private String worldName;
    private Difficulty difficulty;
    private long hashedSeed;
    private GameMode gameMode;
    private GameMode previousGameMode;
    private boolean debug;
    private boolean flat;
    private byte keptData;
    private WorldBlockPosition lastDeathPosition;
    private Integer portalCooldown;
    private int seaLevel;

    public WrapperPlayServerRespawn(DimensionTypeRef dimensionType, String worldName, Difficulty difficulty,
                                    long hashedSeed, GameMode gameMode, GameMode previousGameMode, boolean debug,
                                    boolean flat, byte keptData, WorldBlockPosition lastDeathPosition,
                                    Integer portalCooldown, int seaLevel) {
        super(PacketType.Play.Server.RESPAWN);
        this.dimensionType = dimensionType;
        this.worldName = worldName;
        this.difficulty = difficulty;
        this.hashedSeed = hashedSeed;
        this.gameMode = gameMode;
        this.previousGameMode = previousGameMode;
        this.debug = debug;
        this.flat = flat;
        this.keptData = keptData;
        this.lastDeathPosition = lastDeathPosition;
        this.portalCooldown = portalCooldown;
        this.seaLevel = seaLevel;
    }

    @Override
    public void read() {
        dimensionType = readOptional(w -> new DimensionTypeRef(w.readVarInt())).orElse(null);
        worldName = readOptional(PacketWrapper::readString).orElse(null);
        difficulty = Difficulty.getById(readVarInt());
        hashedSeed = readLong();
        gameMode = GameMode.getById(readVarInt());
        previousGameMode = GameMode.getById(readVarInt());
        debug = readBoolean();
        flat = readBoolean();
        keptData = readByte();
        lastDeathPosition = readOptional(WorldBlockPosition::read).orElse(null);
        portalCooldown = readOptional(PacketWrapper::readVarInt).orElse(null);
        seaLevel = readVarInt();
    }

    @Override
    public void write() {
        writeOptional(Optional.ofNullable(dimensionType), (w, type) -> w.writeVarInt(type.getId()));
        writeOptional(Optional.ofNullable(worldName), PacketWrapper::writeString);
        writeVarInt(difficulty == null ? -1 : difficulty.getId());
        writeLong(hashedSeed);
        writeVarInt(gameMode == null ? -1 : gameMode.getId());
        writeVarInt(previousGameMode == null ? -1 : previousGameMode.getId());
        writeBoolean(debug);
        writeBoolean(flat);
        writeByte(keptData);
        writeOptional(Optional.ofNullable(lastDeathPosition), (w, position) -> position.write(w));
        writeOptional(Optional.ofNullable(portalCooldown), PacketWrapper::writeVarInt);
        writeVarInt(seaLevel);
    }

    public DimensionTypeRef getDimensionType() {
        return dimensionType;
    }

    public String getWorldName() {
        return worldName;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public long getHashedSeed() {
        return hashedSeed;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public GameMode getPreviousGameMode() {
        return previousGameMode;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isFlat() {
        return flat;
    }

    public byte getKeptData() {
        return keptData;
    }

    public WorldBlockPosition getLastDeathPosition() {
        return lastDeathPosition;
    }

    public Integer getPortalCooldown() {
        return portalCooldown;
    }

    public int getSeaLevel() {
        return seaLevel;
    }
}
