package app.epsilon;

/** What a block cell reads as when scanned: STATE is the block state index at the cell. */
enum BlockCell {
    STATE;

    long at(Collider mover, int x, int y, int z) {
        return mover.getBlockIndex(x, y, z);
    }
}
