package app.epsilon;

import com.github.retrooper.packetevents.util.mappings.IRegistryHolder;

public record ItemStackFactory(PlayerState playerState, IRegistryHolder registry) {

    public Actor create(NbtData node) {
        // Each non-empty call builds a new Actor, with no caching, unlike IdentityCache.
        return node.isEmpty() ? Actor.EMPTY : new Actor(node, this.playerState, this.registry);
    }

}
