// Stand-in for the PacketEvents library: the action of a player-action packet, in id order.
package com.github.retrooper.packetevents.protocol.player;

public enum DiggingAction {
    START_DIGGING,
    CANCELLED_DIGGING,
    FINISHED_DIGGING,
    DROP_ITEM_STACK,
    DROP_ITEM,
    RELEASE_USE_ITEM,
    SWAP_ITEM_WITH_OFFHAND,
    STAB,
    CHANGE_DESTROY_DIRECTION,
    // Named by the project's digging switch, after the packet's own actions.
    SWAP_ITEM,
    SHOOT_ARROW_FINISH_EATING,
    INTERACT_ITEM
}
