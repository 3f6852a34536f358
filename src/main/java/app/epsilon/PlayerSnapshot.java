package app.epsilon;

record PlayerSnapshot(UseItemAction velocity, boolean onGround, Frame moveType, BlockDigAction surface, PlaceBlockAction shape, boolean sneaking) {

    /**
     * The actions a client tick recorded, the last of each kind (null for a kind it holds none of):
     * its item use, dig frame, block placement and entity interaction; with the tick's ground flag
     * and whether its input held the sneak key (false when it sent no input).
     */
    static PlayerSnapshot of(BlockEntry tick, boolean onGround, DirectionInput input) {
        UseItemAction use = null;
        Frame dig = null;
        BlockDigAction place = null;
        PlaceBlockAction interact = null;
        for (Object entry : tick.getEntries()) {
            if (entry instanceof RecordedAction recorded) {
                switch (recorded.action()) {
                    case UseItemAction action -> use = action;
                    case Frame action -> dig = action;
                    case BlockDigAction action -> place = action;
                    case PlaceBlockAction action -> interact = action;
                    default -> {
                    }
                }
            }
        }
        return new PlayerSnapshot(use, onGround, dig, place, interact, input != null && input.sneak());
    }
}
