package app.epsilon;

/**
 * What one slot of a paged selection menu shows: a value, a nested list, a page of plain values,
 * or a navigation entry. Sealed, so PageCursor can switch over every kind without a default.
 */
public sealed interface Reply permits ValueReply, ListReply, ItemsReply, PayloadReply {
}
