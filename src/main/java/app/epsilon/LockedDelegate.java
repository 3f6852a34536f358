/*
 * Wraps a World so that each call first records one step on an optional StepCounter. It then runs
 * the delegate with the owner's scope installed through ScopeSwitch and puts the previous scope
 * back afterwards. The scope is read from owner.scope on every call, so the wrapper follows that
 * field as it changes between calls. Results pass back unchanged, except from getState, which
 * wraps non-default states in a ScopedSource that shares the same owner and counter. Besides the
 * three references set at construction, no state is kept between calls.
 */
package app.epsilon;

import java.util.List;
import java.util.Objects;

// Forwards every call to the delegate, counting a step and running it inside the owner's context.
final class LockedDelegate implements World {
	/**
	 * Package-visible and never null, because the constructor enforces it; its scope field is read
	 * afresh on each forwarded call rather than captured here.
	 */
	final ScopedDelegate owner;

	/**
	 * Not null-checked: a null delegate fails inside the try block of the first call, and the
	 * finally block still restores the scope.
	 */
	private final World delegate;
	/**
	 * May be null, in which case calls are forwarded without counting any steps; the same counter
	 * is handed to every ScopedSource that getState creates.
	 */
	private final StepCounter lock;

	/**
	 * Only lockOwner is checked, and requireNonNull throws NullPointerException before any field
	 * is set.
	 */
	LockedDelegate(ScopedDelegate lockOwner, World delegate, StepCounter lock) {
		this.owner = Objects.requireNonNull(lockOwner);
		this.delegate = delegate;
		this.lock = lock;
	}

	@Override
	public void tick() {
		// The step is taken before the swap and outside the try, so a failing step() leaves the
		// scope untouched and there is nothing to restore.
		if (lock != null) {
			lock.step();
		}

		// swap runs outside the try so that restore only ever receives a snapshot that was
		// actually taken; the finally block puts the old scope back even when the delegate throws.
		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			delegate.tick();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public boolean isLoaded() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			// Returning from inside the try still passes through finally, so the answer is
			// computed under the owner's scope but reaches the caller only after the old scope is
			// back.
			return delegate.isLoaded();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public void unload() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			delegate.unload();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public PredictionPlayer getEntities() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			// The returned object is the delegate's own and is not wrapped, so later calls on it
			// are not routed through this wrapper.
			return delegate.getEntities();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public void flush() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			delegate.flush();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public void saveAll() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			delegate.saveAll();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public Shape3 getChunkProvider() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			return delegate.getChunkProvider();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public BoundingBox getBlockAt() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			return delegate.getBlockAt();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public boolean intersectsBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			// All six bounds pass through unchanged; this layer does not check that each min is
			// below its max.
			return delegate.intersectsBox(minX, minY, minZ, maxX, maxY, maxZ);
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public MovementState3 getState(int x, int y, int z) {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			// The state is fetched under the owner's scope, like every other result.
			var state = delegate.getState(x, y, z);
			// DEFAULT is compared by identity and returned as is, while any other state is wrapped
			// in a new ScopedSource with this owner and counter, so repeated calls for the same
			// position each yield a fresh wrapper.
			return state == MovementState3.DEFAULT ? state : new ScopedSource(owner, state, lock);
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public boolean isRemote() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			return delegate.isRemote();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public boolean isPaused() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			return delegate.isPaused();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public void scheduleUpdate() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			delegate.scheduleUpdate();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public void markDirty() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			delegate.markDirty();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public List getPlayers() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			// The list comes straight from the delegate and is neither copied nor wrapped here.
			return delegate.getPlayers();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public boolean canPlace(BoundingBox box) {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			return delegate.canPlace(box);
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public PredictionPlayer getSpawnPoint() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			return delegate.getSpawnPoint();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public boolean setBlock(BoundingBox box, boolean render) {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			// Both arguments are forwarded; this wrapper does not interpret the render flag.
			return delegate.setBlock(box, render);
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public List findBlocks(BoundingBox box) {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			return delegate.findBlocks(box);
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public CountHolder getRules() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			return delegate.getRules();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public boolean isDay() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			return delegate.isDay();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public void setTime(int value) {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			// The value is forwarded unchanged, with no range check at this layer.
			delegate.setTime(value);
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public AimSample getWeather() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			return delegate.getWeather();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public void refresh() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			delegate.refresh();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public void reset() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			delegate.reset();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public BoundedShape getBounds() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			return delegate.getBounds();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public void addAll(List list) {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			// The list is handed over as received, not copied, so the delegate sees the caller's
			// own list.
			delegate.addAll(list);
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public void prepare() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			delegate.prepare();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public boolean isActive() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			return delegate.isActive();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public void suspend() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			delegate.suspend();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public void beginUpdate() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			// beginUpdate and endUpdate are forwarded independently; this wrapper neither pairs
			// them nor tracks nesting, and each one costs its own step.
			delegate.beginUpdate();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public void endUpdate() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			delegate.endUpdate();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public Vec3 currentMotion() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			return delegate.currentMotion();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public PredictionPlayer pairedSession() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			return delegate.pairedSession();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public PredictionPlayer pendingBranch() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			return delegate.pendingBranch();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public void tickContainer() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			delegate.tickContainer();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public void finishTransition(NodeState state) {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			// The state argument goes through as given, under the owner's scope.
			delegate.finishTransition(state);
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public WorldResult result() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			return delegate.result();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public void updateRiding() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			delegate.updateRiding();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public boolean checkPendingBox(BoundingBox box) {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			// The box is forwarded unchanged, and the delegate's answer is returned only after the
			// scope is restored.
			return delegate.checkPendingBox(box);
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public void onPositionClamped() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			delegate.onPositionClamped();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public void onReplayContact() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			delegate.onReplayContact();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public boolean isSpaceFree(BoundingBox box, Object filter) {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			// filter is typed Object here and is passed through untouched.
			return delegate.isSpaceFree(box, filter);
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public void onRidingJump(int power) {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			// power is forwarded as given, with no bounds applied.
			delegate.onRidingJump(power);
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}

	@Override
	public boolean isClimbing() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ScopeSwitch.swap(owner.scope);
		try {
			// Queries are counted too, so each call into this wrapper adds exactly one step
			// whatever it does.
			return delegate.isClimbing();
		} finally {
			ScopeSwitch.restore(snapshot);
		}
	}
}
