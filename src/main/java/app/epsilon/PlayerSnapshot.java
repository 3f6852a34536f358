package app.epsilon;

record PlayerSnapshot(UseItemAction velocity, boolean onGround, Frame moveType, BlockDigAction surface, PlaceBlockAction shape, boolean sneaking) {
}
