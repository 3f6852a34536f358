package app.epsilon;

record PlayerSnapshot(UseItemAction velocity, boolean onGround, Shape2 moveType, BlockDigAction surface, PlaceBlockAction shape, boolean sneaking) {
}
