/*
 * Builds two int lookup tables, indexed by enum ordinal, that give EntityPose and OwnLookField
 * constants a case number; any entry that is never assigned stays 0. The static block fills the
 * tables in order. It writes the literal 1 for the first constant of each enum and takes every
 * other number from a loader method. Each loader reads one slot of the shared LinkageCell array
 * and, on first use, resolves its value by calling the static method Bootstraps.a through a
 * MethodHandle, which is cached in slot 1. Whatever a slot first receives, a value or a
 * LinkageError, is what every later call gets.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Switch lookup tables for entity poses and own-look fields.
 */
class EnumSwitchMaps {
    /**
     * One case number per OwnLookField ordinal; it has no initializer, so the static block assigns
     * it, after the pose table is filled.
     */
    static final int[] $SwitchMap$ac$epsilon$player$OwnLook$Field;
    /**
     * Sized from the EntityPose constants present at run time, so any ordinal of the loaded enum
     * is a valid index.
     */
    static final int[] $SwitchMap$com$github$retrooper$packetevents$protocol$entity$pose$EntityPose = new int[EntityPose.values().length];

    // Constants missing from the running enum version are skipped.
    static {
        try {
            // CROUCHING takes the literal 1, so it needs no bootstrap call and cannot fail through
            // a loader.
            $SwitchMap$com$github$retrooper$packetevents$protocol$entity$pose$EntityPose[EntityPose.CROUCHING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // If the loader rethrows any LinkageError other than NoSuchFieldError, this catch does
            // not take it, and it escapes the static initializer, so class initialization fails.
            $SwitchMap$com$github$retrooper$packetevents$protocol$entity$pose$EntityPose[EntityPose.DYING.ordinal()] = loadDyingCase();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$github$retrooper$packetevents$protocol$entity$pose$EntityPose[EntityPose.SLEEPING.ordinal()] = loadSleepingCase();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$github$retrooper$packetevents$protocol$entity$pose$EntityPose[EntityPose.FALL_FLYING.ordinal()] = loadFallFlyingCase();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$github$retrooper$packetevents$protocol$entity$pose$EntityPose[EntityPose.SWIMMING.ordinal()] = loadSwimmingCase();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$github$retrooper$packetevents$protocol$entity$pose$EntityPose[EntityPose.SPIN_ATTACK.ordinal()] = loadSpinAttackCase();
        } catch (NoSuchFieldError e) {}
        // The second table is sized from the OwnLookField constants at run time, like the pose
        // table.
        $SwitchMap$ac$epsilon$player$OwnLook$Field = new int[OwnLookField.values().length];
        try {
            // ON_GROUND is set to 1 directly, the same literal that CROUCHING gets in the other
            // table.
            $SwitchMap$ac$epsilon$player$OwnLook$Field[OwnLookField.ON_GROUND.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$player$OwnLook$Field[OwnLookField.PITCH.ordinal()] = loadPitchCase();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$player$OwnLook$Field[OwnLookField.YAW.ordinal()] = loadYawCase();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$player$OwnLook$Field[OwnLookField.Z.ordinal()] = loadZCase();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$player$OwnLook$Field[OwnLookField.X.ordinal()] = loadXCase();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$player$OwnLook$Field[OwnLookField.Y.ordinal()] = loadYCase();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$player$OwnLook$Field[OwnLookField.BODY_YAW.ordinal()] = loadBodyYawCase();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$player$OwnLook$Field[OwnLookField.HEAD_YAW.ordinal()] = loadHeadYawCase();
        } catch (NoSuchFieldError e) {}
    }

    /**
     * Resolves on first call and caches the result in slot 0. It passes the lookup, the name "a",
     * int.class and two numeric arguments to constant, which invokes the bootstrap handle. A
     * LinkageError raised while resolving is stored instead of a value, so cell.get() rethrows
     * that same error on this and every later call rather than retrying.
     */
    private static int loadDyingCase() {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                // bootstrapHandle() runs inside this try, so a bootstrap lookup failure cached in
                // slot 1 is also stored in slot 0.
                cell = LinkageCell.keep(0, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 1991528539593661852L, 477956544), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        // The cell holds the boxed Integer returned by constant, and the cast unboxes it.
        return (int)cell.get();
    }

    /**
     * Looks up the static method a on Bootstraps with the type from bootstrapMethodType and caches
     * the handle in slot 1. Every loader in this class reads that slot, so the reflective lookup
     * is skipped once the slot is filled.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
    	if (cell == null) {
    		try {
		        cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapMethodType()), null);
    		}
    		catch (ReflectiveOperationException reflectionFailure) {
    			// findStatic reports failures as checked reflective exceptions. failure turns them
    			// into the matching LinkageError so they fit in a cell and reach loaders through
    			// their LinkageError catch.
    			cell = LinkageCell.keep(1, null, LinkageCell.failure(reflectionFailure));
    		}
    		catch (LinkageError error) {
    			cell = LinkageCell.keep(1, null, error);
    		}
    	}
    	return (MethodHandle)cell.get();
    }

    /**
     * The five parameter types must match, in order, the arguments each loader passes to constant:
     * a Lookup, a String name, a Class, a long and an int. findStatic fails if Bootstraps.a has
     * any other signature.
     */
    private static MethodType bootstrapMethodType() {
        Class<?>[] args = new Class<?>[5];
        args[0] = MethodHandles.Lookup.class;
        args[1] = String.class;
        args[2] = Class.class;
        args[3] = long.class;
        args[4] = int.class;
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Same scheme as loadDyingCase, on slot 2 with the name "b". Each loader needs its own slot,
     * because keep never replaces a filled one.
     */
    private static int loadSleepingCase() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 4666636132476471164L, -1955683678), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        return (int)cell.get();
    }

    /**
     * Slot 3, name "c".
     */
    private static int loadFallFlyingCase() {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 1684851191522344345L, 293597833), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        return (int)cell.get();
    }

    /**
     * Slot 4, name "d".
     */
    private static int loadSwimmingCase() {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 7951065006033423021L, 1205268550), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }
        return (int)cell.get();
    }

    /**
     * Slot 5; the name "a" repeats from slot 0, but with different numeric arguments.
     */
    private static int loadSpinAttackCase() {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -958610288948099865L, -1530096953), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(5, null, error);
            }
        }
        return (int)cell.get();
    }

    /**
     * Slot 6, the first loader for the OwnLookField table.
     */
    private static int loadPitchCase() {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(6, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 8678508584785799505L, -872071380), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(6, null, error);
            }
        }
        return (int)cell.get();
    }

    /**
     * Slot 7, name "c".
     */
    private static int loadYawCase() {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(7, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 4215176201263076149L, 344114184), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(7, null, error);
            }
        }
        return (int)cell.get();
    }

    /**
     * Slot 8, name "d".
     */
    private static int loadZCase() {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(8, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 4052150981045559586L, 1556135634), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(8, null, error);
            }
        }
        return (int)cell.get();
    }

    /**
     * Slot 9, name "a".
     */
    private static int loadXCase() {
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(9, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -526671220770819612L, -1438596409), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(9, null, error);
            }
        }
        return (int)cell.get();
    }

    /**
     * Slot 10, name "b".
     */
    private static int loadYCase() {
        LinkageCell cell = LinkageCell.cells.get(10);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(10, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 5198828929942521511L, -1485041324), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(10, null, error);
            }
        }
        return (int)cell.get();
    }

    /**
     * Slot 11, name "c".
     */
    private static int loadBodyYawCase() {
        LinkageCell cell = LinkageCell.cells.get(11);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(11, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 702984107065642951L, -725554303), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(11, null, error);
            }
        }
        return (int)cell.get();
    }

    /**
     * Slot 12, the last index of the thirteen-slot array.
     */
    private static int loadHeadYawCase() {
        LinkageCell cell = LinkageCell.cells.get(12);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(12, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -2025649301040170673L, -1147458474), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(12, null, error);
            }
        }
        return (int)cell.get();
    }

    // Caches one lazily resolved value, or the linkage error raised while resolving it.
    private static final class LinkageCell {
    	/**
    	 * Thirteen slots, indices 0 to 12: one per loader plus slot 1 for the bootstrap handle.
    	 * This array belongs to this private nested class, so its indices cannot clash with
    	 * another class's cells.
    	 */
    	static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(13);

    	/**
    	 * Null whenever error is set.
    	 */
    	final Object value;
    	final LinkageError error;

    	LinkageCell(Object value, LinkageError error) {
    		this.value = value;
    		this.error = error;
    	}

    	// The first stored result wins; later callers get that one.
    	static LinkageCell keep(int index, Object value, LinkageError error) {
    		// compareAndSet installs the new cell only while the slot is still null. If two
    		// threads resolve the same slot at once, the later cell is discarded and both receive
    		// the one read back on the next line.
    		cells.compareAndSet(index, null, new LinkageCell(value, error));
    		return cells.get(index);
    	}

    	/**
    	 * A stored error is thrown as the same instance each time, so its stack trace points at
    	 * the first failed resolution.
    	 */
    	Object get() {
    		if (error != null) {
    			throw error;
    		}
    		return value;
    	}

    	/**
    	 * Calls the bootstrap and accepts its result only if it is a CallSite whose target type
    	 * equals args[2], which must then be a MethodType. A wrong result raises
    	 * ClassCastException or WrongMethodTypeException, and the catch below wraps both in
    	 * BootstrapMethodError.
    	 */
    	static Object site(MethodHandle bootstrap, Object... args) {
    		try {
    			Object value = bootstrap.invokeWithArguments(args);
    			if (!(value instanceof CallSite)) {
    				throw new ClassCastException();
    			}
    			if (!((CallSite)value).getTarget().type().equals(args[2])) {
    				throw new WrongMethodTypeException();
    			}
    			return value;
    		}
    		catch (Error inner) {
    			// Errors, including every LinkageError, are rethrown unchanged so callers see
    			// their real type; only non-Error throwables are wrapped.
    			throw inner;
    		}
    		catch (Throwable inner) {
    			throw new BootstrapMethodError(inner);
    		}
    	}

    	/**
    	 * Rejects a bootstrap handle that has fewer than two parameters or does not take a Lookup
    	 * first. It then invokes the handle with args and passes the result through an identity
    	 * handle for args[2]. For int.class, an Integer result is unboxed and reboxed. Null or any
    	 * other type makes the conversion throw, and that exception becomes a
    	 * BootstrapMethodError.
    	 */
    	static Object constant(MethodHandle bootstrap, Object... args) {
    		try {
    			if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
    				throw new BootstrapMethodError();
    			}
    			Object value = bootstrap.invokeWithArguments(args);
    			return MethodHandles.identity((Class<?>)args[2]).invoke(value);
    		}
    		catch (Error inner) {
    			throw inner;
    		}
    		catch (Throwable inner) {
    			throw new BootstrapMethodError(inner);
    		}
    	}

    	/**
    	 * Returns the cause directly when it is already a LinkageError. Otherwise it builds the
    	 * Error that matches the exception kind, falling back to IncompatibleClassChangeError. For
    	 * example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
    	 * message and that exception as its cause.
    	 */
    	static LinkageError failure(ReflectiveOperationException cause) {
    		if (cause.getCause() instanceof LinkageError) {
    			return (LinkageError)cause.getCause();
    		}

    		LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
    		if (cause instanceof IllegalAccessException) {
    			error = new IllegalAccessError(cause.getMessage());
    		}
    		if (cause instanceof NoSuchMethodException) {
    			error = new NoSuchMethodError(cause.getMessage());
    		}
    		if (cause instanceof NoSuchFieldException) {
    			error = new NoSuchFieldError(cause.getMessage());
    		}

    		error.initCause(cause.getCause() == null ? cause : cause.getCause());
    		return error;
    	}

    	/**
    	 * The unchecked cast to T lets any Throwable, checked ones included, be thrown without
    	 * declaring it. The method never returns; the RuntimeException return type only lets
    	 * callers write throw pass(t).
    	 */
    	static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
    		throw (T)throwable;
    	}
    }
}
