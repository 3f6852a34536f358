package app.epsilon;

import java.util.List;
import java.util.Objects;

// Forwards every call to the delegate, counting a step and running it inside the owner's context.
final class LockedDelegate implements World {
	final ContextOwner owner;

	private final World delegate;
	private final StepCounter lock;

	LockedDelegate(ContextOwner lockOwner, World delegate, StepCounter lock) {
		this.owner = Objects.requireNonNull(lockOwner);
		this.delegate = delegate;
		this.lock = lock;
	}

	@Override
	public void tick() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			delegate.tick();
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public boolean isLoaded() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			return delegate.isLoaded();
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public void unload() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			delegate.unload();
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public AimSession getEntities() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			return delegate.getEntities();
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public void flush() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			delegate.flush();
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public void saveAll() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			delegate.saveAll();
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public Frame getChunkProvider() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			return delegate.getChunkProvider();
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public AxisBox getBlockAt() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			return delegate.getBlockAt();
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public boolean intersectsBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			return delegate.intersectsBox(minX, minY, minZ, maxX, maxY, maxZ);
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public MovementState3 getState(int x, int y, int z) {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			var state = delegate.getState(x, y, z);
			return state == MovementState3.DEFAULT ? state : new LockedStateDelegate(owner, state, lock);
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public boolean isRemote() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			return delegate.isRemote();
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public boolean isPaused() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			return delegate.isPaused();
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public void scheduleUpdate() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			delegate.scheduleUpdate();
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public void markDirty() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			delegate.markDirty();
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public List getPlayers() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			return delegate.getPlayers();
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public boolean canPlace(AxisBox box) {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			return delegate.canPlace(box);
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public AimSession getSpawnPoint() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			return delegate.getSpawnPoint();
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public boolean setBlock(AxisBox box, boolean render) {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			return delegate.setBlock(box, render);
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public List findBlocks(AxisBox box) {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			return delegate.findBlocks(box);
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public CountHolder getRules() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			return delegate.getRules();
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public boolean isDay() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			return delegate.isDay();
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public void setTime(int value) {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			delegate.setTime(value);
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public AimSample getWeather() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			return delegate.getWeather();
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public void refresh() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			delegate.refresh();
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public void reset() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			delegate.reset();
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public BoundedShape getBounds() {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			return delegate.getBounds();
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}

	@Override
	public void addAll(List list) {
		if (lock != null) {
			lock.step();
		}

		var snapshot = ContextSwitch.enter(owner.context);
		try {
			delegate.addAll(list);
		} finally {
			ContextSwitch.restore(snapshot);
		}
	}
}
