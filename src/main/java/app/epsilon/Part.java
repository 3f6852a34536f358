package app.epsilon;

/**
 * What kind of client packet PacketStateTracker is handling; SessionPartOrdinals holds the case
 * indices of its switch over this type.
 */
enum Part {
    INTERACTION,
    SPECIAL,
    MOVEMENT,
    OTHER
}
