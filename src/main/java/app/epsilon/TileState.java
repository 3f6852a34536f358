package app.epsilon;

/**
 * The state of the block at one position, as WorldAccess.getTile returns it.
 */
public interface TileState {
}
