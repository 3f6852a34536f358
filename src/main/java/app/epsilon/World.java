package app.epsilon;

import java.util.List;

/**
 * Block lookups use int coordinates, while box tests use double corners.
 */
public interface World {

    void tick();

    boolean isLoaded();

    void unload();

    PredictionPlayer getEntities();

    void flush();

    void saveAll();

    Shape3 getChunkProvider();

    BoundingBox getBlockAt();

    /**
     * Takes two corners: x1, y1, z1 first, then x2, y2, z2.
     */
    boolean intersectsBox(double x1, double y1, double z1, double x2, double y2, double z2);

    MovementState3 getState(int x, int y, int z);

    boolean isRemote();

    boolean isPaused();

    void scheduleUpdate();

    void markDirty();

    /**
     * Raw List, so the element type is not checked.
     */
    List getPlayers();

    boolean canPlace(BoundingBox box);

    PredictionPlayer getSpawnPoint();

    boolean setBlock(BoundingBox box, boolean flag);

    List findBlocks(BoundingBox box);

    CountHolder getRules();

    boolean isDay();

    void setTime(int time);

    AimSample getWeather();

    void refresh();

    void reset();

    BoundedShape getBounds();

    void addAll(List entities);
}
