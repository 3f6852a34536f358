package app.epsilon;

import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Snapshot of a position and rotation plus the ground flag, which can be turned into a teleport
 * TeleportTarget.
 */
public record LocationRecord(double posX, double posY, double posZ, double yaw, double pitch, double roll, boolean onGround) {
  /**
   * Read once at class initialisation. toPacket() calls teleportId() again, which returns the same
   * cached cell value.
   */
  public static final int ID = teleportId();

  /**
   * Only yaw and pitch are flagged as relative; x, y and z carry no flag.
   */
  public static final RelativeFlag RELATIVE_FLAGS = RelativeFlag.YAW.or(RelativeFlag.PITCH);

  /**
   * Copies the position of a node state.
   *
   * @param state the node state
   * @return the position
   */
  static LocationRecord fromLocation(final NodeState state) {
    return new LocationRecord(
            state.posX,
            state.posY,
            state.posZ,
            state.yaw,
            state.pitch,
            state.roll,
            state.onGround);
  }

  /**
   * Builds a new TeleportTarget on every call. The two float values come from cells 2 and 3, so they are the
   * same on every call.
   */
  public TeleportTarget toPacket() {
    return new TeleportTarget(
            teleportId(),
            this.posX,
            this.posY,
            this.posZ,
            relativeYaw(),
            relativePitch(),
            this.yaw,
            this.pitch,
            this.roll,
            RELATIVE_FLAGS,
            this.onGround
    );
  }

  /**
   * Check if the point is the same as the packet data.
   *
   * @param x     the x coordinate
   * @param y     the y coordinate
   * @param z     the z coordinate
   * @param yaw   the yaw value
   * @param pitch the pitch value
   * @param roll  the roll value
   * @return whether it is the same point
   */
  public boolean matches(
          double x,
          double y,
          double z,
          double yaw,
          double pitch,
          double roll
  ) {
    // Exact == on doubles, with no tolerance. Unlike the record's equals, this treats 0.0 and -0.0
    // as equal and NaN as never matching. onGround is not compared.
    if (this.posX == x) {
      if (outerGuard() == 0) {
        while (true) {
          if (outerGuard() == 0) {
            break;
          }
        }
      }
      if (this.posY == y) {
        if (loopGuard() == 0) {
          while (true) {
            if (innerGuard() == 0) {
              break;
            }
          }
        }
        if (this.posZ == z) {
          if (middleGuard() == 0) {
            while (true) {
              if (middleGuard() == 0) {
                break;
              }
            }
          }
          if (this.yaw == yaw) {
            if (outerGuard() == 0) {
              while (true) {
                if (loopGuard() == 0) {
                  break;
                }
              }
            }
            if (this.pitch == pitch && this.roll == roll) {
              if (innerGuard() == 0) {
                while (true) {
                  if (loopGuard() == 0) {
                    return true;
                  }
                }
              }
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Lazily resolved constants, each cached once in its own cell.
   */
  private static final class ConstantCell {
    /**
     * One cell per accessor: 0 teleportId, 1 bootstrapHandle, 2 relativeYaw, 3 relativePitch, 4
     * outerGuard, 5 loopGuard, 6 innerGuard, 7 middleGuard.
     */
    static final AtomicReferenceArray<ConstantCell> cells = new AtomicReferenceArray<>(8);

    final Object value;

    final LinkageError error;

    ConstantCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The first stored value wins, so every caller sees one value or one error per cell.
     */
    static ConstantCell keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new ConstantCell(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error == null) return value;
      throw error;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      Object made;
      try {
        made = bootstrap.invokeWithArguments(args);
        if (!(made instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite) made).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return made;
      } catch (Error e) {
        throw e;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires a Lookup-first bootstrap with at least two parameters. The result is converted to
     * args[2] before it is cached.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is kept as is; other reflective failures map to the matching
     * LinkageError subtype.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError)
        return (LinkageError) thrown.getCause();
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
      return (LinkageError) error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {

      throw (T) thrown;

    }
  }
  private static int teleportId() {
    ConstantCell linked = ConstantCell.cells.get(0);
    if (linked == null) {
      try {
        linked = ConstantCell.keep(0,
                ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -4164258542992092497L,
                463915829), null);
      } catch (LinkageError error) {
        linked = ConstantCell.keep(0, null, error);
      }
    }
    return (int) linked.get();
  }

  private static MethodHandle bootstrapHandle() {
    ConstantCell linked = ConstantCell.cells.get(1);
    if (linked == null) {
      try {
        linked = ConstantCell.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = ConstantCell.keep(1, null, ConstantCell.failure(error));
      } catch (LinkageError error) {
        linked = ConstantCell.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * float.class is passed, so the bootstrap result is converted to float before caching. The cast
   * here unboxes that Float.
   */
  private static float relativeYaw() {
    ConstantCell linked = ConstantCell.cells.get(2);
    if (linked == null) {
      try {
        linked = ConstantCell.keep(2,
                ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class, -369341693678771728L,
                1522172203), null);
      } catch (LinkageError error) {
        linked = ConstantCell.keep(2, null, error);
      }
    }
    return (float) linked.get();
  }

  private static float relativePitch() {
    ConstantCell linked = ConstantCell.cells.get(3);
    if (linked == null) {
      try {
        linked = ConstantCell.keep(3,
                ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", float.class, 3802930994867914397L,
                -658459897), null);
      } catch (LinkageError error) {
        linked = ConstantCell.keep(3, null, error);
      }
    }
    return (float) linked.get();
  }

  private static int outerGuard() {
    ConstantCell linked = ConstantCell.cells.get(4);
    if (linked == null) {
      try {
        linked = ConstantCell.keep(4,
                ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -6295794386312144612L,
                -1464916392), null);
      } catch (LinkageError error) {
        linked = ConstantCell.keep(4, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int loopGuard() {
    ConstantCell linked = ConstantCell.cells.get(5);
    if (linked == null) {
      try {
        linked = ConstantCell.keep(5,
                ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -1549007999888594515L,
                1689033113), null);
      } catch (LinkageError error) {
        linked = ConstantCell.keep(5, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int innerGuard() {
    ConstantCell linked = ConstantCell.cells.get(6);
    if (linked == null) {
      try {
        linked = ConstantCell.keep(6,
                ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 3296137783588071776L,
                -1024399504), null);
      } catch (LinkageError error) {
        linked = ConstantCell.keep(6, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int middleGuard() {
    ConstantCell linked = ConstantCell.cells.get(7);
    if (linked == null) {
      try {
        linked = ConstantCell.keep(7,
                ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -8051329887177607389L,
                -1743054449), null);
      } catch (LinkageError error) {
        linked = ConstantCell.keep(7, null, error);
      }
    }
    return (int) linked.get();
  }

}
