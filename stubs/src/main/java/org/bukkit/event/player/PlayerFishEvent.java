// Stand-in for the Bukkit server API: a player fishes (casts, catches, reels in).
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Player;

public class PlayerFishEvent extends PlayerEvent {
    private final Entity caught;
    private final FishHook hook;
    private final State state;

    public PlayerFishEvent(Player player, Entity caught, FishHook hook, State state) {
        super(player);
        this.caught = caught;
        this.hook = hook;
        this.state = state;
    }

    /** The entity caught, or null. */
    public Entity getCaught() {
        return caught;
    }

    public FishHook getHook() {
        return hook;
    }

    public State getState() {
        return state;
    }

    public enum State {
        FISHING,
        CAUGHT_FISH,
        CAUGHT_ENTITY,
        IN_GROUND,
        FAILED_ATTEMPT,
        REEL_IN,
        BITE
    }
}
