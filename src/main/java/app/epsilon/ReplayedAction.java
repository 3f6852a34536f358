/*
 * Sealed Operation subtype that permits exactly the twelve listed implementing types.
 */
package app.epsilon;

public sealed interface ReplayedAction extends Operation
        permits UseItemAction, BlockDigAction, Frame, NoopAction, Jump, EntityIdAction, UuidAction,
        PlaceBlockAction, PositionDelta, SlotIndex, BlockPosition, EmptyAction2 {
}
