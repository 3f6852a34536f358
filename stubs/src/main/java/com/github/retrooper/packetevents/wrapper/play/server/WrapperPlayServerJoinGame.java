// Stand-in for the PacketEvents library: the player joins the game, with its world and settings.
// Fields that may be absent (null) go out as optionals; an absent game mode or difficulty as -1;
// the dimension codec as a byte array.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.world.Difficulty;
import com.github.retrooper.packetevents.protocol.world.dimension.DimensionTypeRef;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;
import java.util.Optional;

public final class WrapperPlayServerJoinGame extends PacketWrapper<WrapperPlayServerJoinGame> {
    private int entityId;
    private boolean hardcore;
    private GameMode gameMode;
    private GameMode previousGameMode;
    private List<String> worldNames;
    private byte[] dimensionCodec;
    private DimensionTypeRef dimensionType;
    private Difficulty difficulty;
    private String worldName;
    private long hashedSeed;
    private int maxPlayers;
    private int viewDistance;
    private int simulationDistance;
    private boolean reducedDebugInfo;
    private boolean enableRespawnScreen;
    private boolean debug;
    private boolean flat;
    private boolean limitedCrafting;
    private WorldBlockPosition lastDeathPosition;
    private Integer portalCooldown;
    private int seaLevel;
    private boolean enforcesSecureChat;

    /** dimensionCodec is the bytes of one NBT tag, or null. */
    public WrapperPlayServerJoinGame(int entityId, boolean hardcore, GameMode gameMode, GameMode previousGameMode,
                                     List<String> worldNames, byte[] dimensionCodec, DimensionTypeRef dimensionType,
                                     Difficulty difficulty, String worldName, long hashedSeed, int maxPlayers,
                                     int viewDistance, int simulationDistance, boolean reducedDebugInfo,
                                     boolean enableRespawnScreen, boolean debug, boolean flat, boolean limitedCrafting,
                                     WorldBlockPosition lastDeathPosition, Integer portalCooldown, int seaLevel,
                                     boolean enforcesSecureChat) {
        super(PacketType.Play.Server.JOIN_GAME);
        this.entityId = entityId;
        this.hardcore = hardcore;
        this.gameMode = gameMode;
        this.previousGameMode = previousGameMode;
        this.worldNames = worldNames;
        this.dimensionCodec = dimensionCodec;
        this.dimensionType = dimensionType;
        this.difficulty = difficulty;
        this.worldName = worldName;
        this.hashedSeed = hashedSeed;
        this.maxPlayers = maxPlayers;
        this.viewDistance = viewDistance;
        this.simulationDistance = simulationDistance;
        this.reducedDebugInfo = reducedDebugInfo;
        this.enableRespawnScreen = enableRespawnScreen;
        this.debug = debug;
        this.flat = flat;
        this.limitedCrafting = limitedCrafting;
        this.lastDeathPosition = lastDeathPosition;
        this.portalCooldown = portalCooldown;
        this.seaLevel = seaLevel;
        this.enforcesSecureChat = enforcesSecureChat;
    }

    @Override
    public void read() {
        entityId = readInt();
        hardcore = readBoolean();
        gameMode = GameMode.getById(readVarInt());
        previousGameMode = GameMode.getById(readVarInt());
        worldNames = readList(PacketWrapper::readString);
        dimensionCodec = readOptional(w -> w.readBytes(w.readVarInt())).orElse(null);
        dimensionType = readOptional(w -> new DimensionTypeRef(w.readVarInt())).orElse(null);
        difficulty = Difficulty.getById(readVarInt());
        worldName = readOptional(PacketWrapper::readString).orElse(null);
        hashedSeed = readLong();
        maxPlayers = readVarInt();
        viewDistance = readVarInt();
        simulationDistance = readVarInt();
        reducedDebugInfo = readBoolean();
        enableRespawnScreen = readBoolean();
        debug = readBoolean();
        flat = readBoolean();
        limitedCrafting = readBoolean();
        lastDeathPosition = readOptional(WorldBlockPosition::read).orElse(null);
        portalCooldown = readOptional(PacketWrapper::readVarInt).orElse(null);
        seaLevel = readVarInt();
        enforcesSecureChat = readBoolean();
    }

    @Override
    public void write() {
        writeInt(entityId);
        writeBoolean(hardcore);
        writeVarInt(gameMode == null ? -1 : gameMode.getId());
        writeVarInt(previousGameMode == null ? -1 : previousGameMode.getId());
        writeList(worldNames, PacketWrapper::writeString);
        writeOptional(Optional.ofNullable(dimensionCodec), (w, codec) -> {
            w.writeVarInt(codec.length);
            w.writeBytes(codec);
        });
        writeOptional(Optional.ofNullable(dimensionType), (w, type) -> w.writeVarInt(type.getId()));
        writeVarInt(difficulty == null ? -1 : difficulty.getId());
        writeOptional(Optional.ofNullable(worldName), PacketWrapper::writeString);
        writeLong(hashedSeed);
        writeVarInt(maxPlayers);
        writeVarInt(viewDistance);
        writeVarInt(simulationDistance);
        writeBoolean(reducedDebugInfo);
        writeBoolean(enableRespawnScreen);
        writeBoolean(debug);
        writeBoolean(flat);
        writeBoolean(limitedCrafting);
        writeOptional(Optional.ofNullable(lastDeathPosition), (w, position) -> position.write(w));
        writeOptional(Optional.ofNullable(portalCooldown), PacketWrapper::writeVarInt);
        writeVarInt(seaLevel);
        writeBoolean(enforcesSecureChat);
    }

    public int getEntityId() {
        return entityId;
    }

    public boolean isHardcore() {
        return hardcore;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public GameMode getPreviousGameMode() {
        return previousGameMode;
    }

    public List<String> getWorldNames() {
        return worldNames;
    }

    public byte[] getDimensionCodec() {
        return dimensionCodec;
    }

    public DimensionTypeRef getDimensionType() {
        return dimensionType;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public String getWorldName() {
        return worldName;
    }

    public long getHashedSeed() {
        return hashedSeed;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public int getSimulationDistance() {
        return simulationDistance;
    }

    public boolean isReducedDebugInfo() {
        return reducedDebugInfo;
    }

    public boolean isEnableRespawnScreen() {
        return enableRespawnScreen;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isFlat() {
        return flat;
    }

    public boolean isLimitedCrafting() {
        return limitedCrafting;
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

    public boolean isEnforcesSecureChat() {
        return enforcesSecureChat;
    }

    /** A block position in a named world: where the player last died. */
    public record WorldBlockPosition(ResourceLocation world, Vector3i blockPosition) {
        static WorldBlockPosition read(PacketWrapper<?> in) {
            return new WorldBlockPosition(in.readIdentifier(), in.readBlockPosition());
        }

        void write(PacketWrapper<?> out) {
            out.writeIdentifier(world);
            out.writeBlockPosition(blockPosition);
        }
    }
}
