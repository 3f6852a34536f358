package app.epsilon;

/**
 * What PacketStateTracker.submit made of a packet's verdict. The last five close a round.
 */
enum ResultKind {
    ACCEPTED,
    SKIPPED,
    OTHER,
    SPECIAL,
    MOVEMENT,
    RECORDED,
    UNRESOLVED,
    CONCLUSIVE,
    CONCLUSIVE_MARKED,
    INCONCLUSIVE,
    INCONCLUSIVE_MARKED
}
