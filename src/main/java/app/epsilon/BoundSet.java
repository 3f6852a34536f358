package app.epsilon;

/**
 * The move buffer of a branch: the turn speed and angle recorded over the last ticks, and the
 * follow-up key that the buffer's plan was made for. Immutable; every update returns a new buffer.
 * While active, the speed a branch turns at is held to the recorded one.
 */
final class BoundSet {
    static final BoundSet EMPTY = new BoundSet(false, false, Float.NaN, Float.NaN, CacheKey.EMPTY);

    private final boolean active;
    private final boolean frozen;
    private final float speed;
    private final float angle;
    private final CacheKey followUp;

    private BoundSet(boolean active, boolean frozen, float speed, float angle, CacheKey followUp) {
        this.active = active;
        this.frozen = frozen;
        this.speed = speed;
        this.angle = angle;
        this.followUp = followUp;
    }

    boolean isActive() {
        return active;
    }

    /** Frozen once a follow-up was applied: the angle may no longer move. */
    boolean isFrozen() {
        return frozen;
    }

    /**
     * The speed for a turn at the given angle: a frozen buffer keeps the recorded speed; while
     * the angle has not moved since it was recorded, or the follow-up was planned for another
     * frame, the speed is held to the recorded one.
     */
    float scale(float angle, float speed, Shape3 frame) {
        if (!active || Float.isNaN(this.speed)) {
            return speed;
        }
        if (frozen) {
            return this.speed;
        }
        boolean sameFrame = followUp == CacheKey.EMPTY || followUp.region().matches(frame);
        return Float.compare(angle, this.angle) == 0 || !sameFrame ? Math.min(speed, this.speed) : speed;
    }

    /** Records this tick's speed and angle. */
    BoundSet update(float speed, float angle) {
        return new BoundSet(true, frozen, speed, angle, followUp);
    }

    /** Records a turn the client reported: the angle it turned from. */
    BoundSet update(PredictionPlayer player, float previousAngle) {
        return new BoundSet(true, frozen, speed, previousAngle, followUp);
    }

    BoundSet clear() {
        return EMPTY;
    }

    /** Takes a new speed and the follow-up key that was applied; a real key freezes the buffer. */
    BoundSet updateWith(float speed, CacheKey followUp) {
        return new BoundSet(active, followUp != CacheKey.EMPTY, speed, angle, followUp);
    }

    /**
     * The follow-up for these inputs: the buffer's own key while it still matches them, else a new
     * key for this buffer, whose interval and anchor are the inbound boost.
     */
    CacheKey findFollowUp(Shape3 openSpace, float approachTick, YawRanges inboundBoost, StepCounter counter) {
        if (followUp.matches(this, openSpace, approachTick, inboundBoost)) {
            return followUp;
        }
        if (counter != null) {
            counter.step();
        }
        return new CacheKey(this, openSpace, approachTick, inboundBoost, inboundBoost, inboundBoost);
    }

    /**
     * A new follow-up key for a plan: its interval is the inbound boost, its anchor (secondary) the
     * safe range at the approach angle, or the inbound boost when there is no safe range.
     */
    CacheKey planFollowUp(Shape3 openSpace, YawRanges safeRange, float approachTick, YawRanges inboundBoost,
                          StepCounter counter) {
        if (counter != null) {
            counter.step();
        }
        return new CacheKey(this, openSpace, approachTick, inboundBoost, inboundBoost,
                safeRange != null ? safeRange : inboundBoost);
    }
}
