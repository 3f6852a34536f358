package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

/**
 * Each numbered constant slot is resolved once and then cached in Linkage$.cells. PRELOADED_OFFSET
 * reads slot 0 while the class initializes, so a failure in that slot stops the class from
 * initializing at all.
 */
public final class CollisionResolver {
	// Resolved when the class is initialized.
	private static final int PRELOADED_OFFSET = constant$0();

	private CollisionResolver() {
	}

	/**
	 * Runs step once with the full mask, then once for each narrower mask, and merges the
	 * branches. Narrowed branches come first, and only those that keep the last mask bit are kept;
	 * the base branches follow them. Every returned branch has its mask reset to BitMask.DEFAULT. If
	 * no base branch carries a mask entry, the list returned by step is itself mutated and
	 * returned.
	 */
	public static List<BranchStep> resolveSteps(PredictionPlayer result, Function<PredictionPlayer, List<BranchStep>> step) {
		// This copy is taken before the mask is set, so every narrowed run starts from the
		// untouched session.
		PredictionPlayer initial = result.copy();
		StepState init = result.physics.stepState;
		result.physics.stepMask = BitMask.ofRange(init);
		List<BranchStep> baseSteps = step.apply(result);

		// The widest base mask sets how many narrowed runs follow. For mask sizes 0, 2 and 3 the
		// widest is 3, which gives runs with limits 0, 1 and 2.
		int maxCollisionIndex = 0;
		for (final BranchStep collision : baseSteps) {
			maxCollisionIndex = Math.max(maxCollisionIndex, ((PredictionPlayer) collision.value()).physics.stepMask.size());
		}

		List<BranchStep> collisions = maxCollisionIndex == 0 ? baseSteps : new ArrayList<>();

		for (int i = 0; i < maxCollisionIndex; i++) {
			// The final run can use initial itself instead of a copy, because nothing reads
			// initial after this run.
			PredictionPlayer clone = i == maxCollisionIndex - 1 ? initial : initial.copy();
			clone.physics.stepMask = BitMask.ofRangeLimit(init, i);
			for (final BranchStep collision : step.apply(clone)) {
				// A narrowed run adds only the branches that still have the last mask bit set.
				if (((PredictionPlayer) collision.value()).physics.stepMask.hasLastBit()) {
					collisions.add(collision);
				}
			}
		}

		// The base branches go after all narrowed results, and the narrowed results stay in loop
		// order.
		if (maxCollisionIndex > 0) {
			collisions.addAll(baseSteps);
		}

		// This loop runs on every branch, including the base ones shared with the step result.
		for (BranchStep entry : collisions) {
			((PredictionPlayer) entry.value()).physics.stepMask = BitMask.DEFAULT;
		}

		return collisions;
	}

	/**
	 * When groundY differs from the slot 5 constant, a ride, pull or inside-block target counts as
	 * a collision outright. Without such a target, the box around the floored position is first
	 * tested against modifiers. Every other case is decided by hasBlockCollision.
	 */
	static boolean hasCollision(PredictionPlayer session, BlockStateLookup aabb) {
		boolean specialCollision = session.physics.rideTarget != null;
		specialCollision |= session.physics.pullTarget != null;
		specialCollision |= session.physics.blockInside != null;

		if (session.physics.groundY != constant$5()) {
			if (!specialCollision) {
				int x = MathHelper.floorToInt(session.physics.posX);
				int y = MathHelper.floorToInt(session.physics.posY);
				int z = MathHelper.floorToInt(session.physics.posZ);
				// Each axis uses its own pair of slot offsets. The y axis uses slot 0, which is
				// the same value as PRELOADED_OFFSET.
				boolean result = session.modifiers.overlaps(aabb, 1, x - constant$6(), x + constant$7(),
						y - constant$0(), y + constant$8(), z - constant$6(), z + constant$7(), session.tracker);
				if (!result) {
					return hasBlockCollision(session, aabb);
				}
			}
			return true;
		}

		return hasBlockCollision(session, aabb);
	}

	/**
	 * Walks the linked geometry chain that follows entityData.linkStart and stops at the first
	 * hit. An empty chain returns false.
	 */
	private static boolean hasBlockCollision(PredictionPlayer session, BlockStateLookup aabb) {
		Attackers world = session.worldState;
		Integer collisionRef = world.linkGraph.parentOf(session.entityData.linkStart);
		while (collisionRef != null) {
			// When a tracker is present, it counts every visited link, including null and skipped
			// items.
			if (session.tracker != null)
				session.tracker.count(1);
			PathElement geometry = world.getItem(collisionRef);
			// The walk advances before the null check, so a missing item cannot stall the loop.
			collisionRef = world.linkGraph.parentOf(collisionRef.intValue());
			if (geometry == null)
				continue;

			// A leaf whose material kind matches slot 10 is skipped completely, including its
			// range test. A solid collider counts as a hit without any range test.
			if (geometry instanceof LeafElement colliderGeometry) {
				if (colliderGeometry.material != null && colliderGeometry.material.kind() == constant$9()) {
					continue;
				}

				if (colliderGeometry.collider != null && colliderGeometry.collider.isSolid()) {
					return true;
				}
			}

			int x = MathHelper.floorToInt(geometry.getPosition().x());
			int y = MathHelper.floorToInt(geometry.getPosition().y());
			int z = MathHelper.floorToInt(geometry.getPosition().z());

			// These offsets come from different slots than the ones in hasCollision, so this box
			// need not match that one.
			if (session.modifiers.overlaps(aabb, 1, x - constant$8(), x + constant$6(), y - constant$7(),
					y + constant$0(), z - constant$8(), z + constant$6(), session.tracker))
				return true;

		}
		return false;
	}

	/**
	 * If slot 0 has a cached failure, every call rethrows it instead of retrying.
	 */
	private static int constant$0() {
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage$.keep(0,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", int.class, 7639305595343592980L,
								-215236212),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(0, null, error);
			}
		}
		return (int) linked.get();
	}

	/**
	 * Caches the bootstrap handle in slot 1. A failed lookup is turned into the matching
	 * LinkageError by failure.
	 */
	private static MethodHandle handle$0() {
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", type$0()),
						null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(1, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType type$0() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static double constant$5() {
		Linkage$ linked = Linkage$.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage$.keep(6,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", double.class, 6260070412211747546L,
								2039731647),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(6, null, error);
			}
		}
		return (double) linked.get();
	}

	private static int constant$6() {
		Linkage$ linked = Linkage$.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage$.keep(7,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", int.class, -3705800979299783725L,
								1853707559),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(7, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int constant$7() {
		Linkage$ linked = Linkage$.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage$.keep(8,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", int.class, 3282868153839861692L,
								144199803),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(8, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int constant$8() {
		Linkage$ linked = Linkage$.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage$.keep(9,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", int.class, 4359677526563975253L,
								1153416977),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(9, null, error);
			}
		}
		return (int) linked.get();
	}

	private static double constant$9() {
		Linkage$ linked = Linkage$.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage$.keep(10,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", double.class, 441293664686590435L,
								1849139693),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(10, null, error);
			}
		}
		return (double) linked.get();
	}

	/// Lazily resolved constants, cached per slot.
	private static final class Linkage$ {
		/**
		 * Slots 2 to 5 stay empty in this class.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(11);
		final Object value;
		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first store into a slot wins, and racing threads all receive that winner. Once
		 * set, a slot never changes.
		 */
		static Linkage$ keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			return cells.get(cell);
		}

		/**
		 * A failed slot keeps throwing the same error object.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Errors pass through unchanged, and any other throwable becomes a BootstrapMethodError.
		 * The call site's target must have exactly the type given in arguments[2].
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * The bootstrap must take a Lookup first and at least two parameters. The result goes
		 * through an identity handle of the requested type. A wrong-typed result, or null for a
		 * primitive, therefore fails here as a BootstrapMethodError.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A LinkageError cause is returned as it is. Otherwise the exception maps to its linkage
		 * counterpart, falling back to IncompatibleClassChangeError, with the underlying cause
		 * attached.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
