package app.epsilon;

import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import lombok.Generated;

final class ItemStackState {
  ItemType itemType = ItemTypes.AIR;
  int amount;

  ItemStackState() {}

  private ItemStackState(ItemStackState other) {
    this.itemType = other.itemType;
    this.amount = other.amount;
  }

  ItemStackState copy() {
    return new ItemStackState(this);
  }

  @Override
  @Generated
  public boolean equals(final Object o) {
    if (o == this) {
      if (linkedConstant0() == 0) {
        while (true) {
          if (linkedConstant0() == 0) {
            return true;
          }
        }
      }
      return true;
    }
    if (!(o instanceof ItemStackState other)) {
      if (linkedConstant1() == 0) {
        while (true) {
          if (linkedConstant2() == 0) {
            return false;
          }
        }
      }
      return false;
    }
    if (this.amount != other.amount) {
      if (linkedConstant2() == 0) {
        while (true) {
          if (linkedConstant2() == 0) {
            return false;
          }
        }
      }
      return false;
    }
    ItemType this$itemType = this.itemType;
    ItemType other$itemType = other.itemType;
    if (this$itemType == null) {
      if (linkedConstant3() == 0) {
        while (true) {
          if (linkedConstant3() == 0) {
            break;
          }
        }
      }
      if (other$itemType == null) return true;
      if (linkedConstant1() == 0) {
        while (true) {
          if (linkedConstant1() == 0) {
            break;
          }
        }
      }
    } else {
      if (this$itemType.equals(other$itemType)) return true;
      if (linkedConstant0() != 0) return false;
    }
    while (true) {
      if (linkedConstant3() == 0) {
        break;
      }
    }
    return false;
  }

  @Override
  @Generated
  public int hashCode() {
    linkedConstant4();
    int result = 1 * linkedConstant5() + this.amount;
    final Object $itemType = this.itemType;
    result = result * linkedConstant6();
    if ($itemType == null) {
      if (linkedConstant2() == 0) {
        while (true) {
          if (linkedConstant0() == 0) {
            break;
          }
        }
      }
      result += linkedConstant7();
    } else result += $itemType.hashCode();
    return result;
  }

  private static int linkedConstant0() {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                0,
                Linkage.constant(
                    handle(), MethodHandles.lookup(), "a", int.class, -970901473996871301L, -1062725946),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    return (int) linked.get();
  }

  // Bootstrap method that decodes the constants, resolved once and cached.
  private static MethodHandle handle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "\u0061", type()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type() {
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static int linkedConstant1() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                Linkage.constant(
                    handle(), MethodHandles.lookup(), "c", int.class, -2592958237927543889L, 553707726),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int linkedConstant2() {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                3,
                Linkage.constant(
                    handle(), MethodHandles.lookup(), "d", int.class, 5642364776193575352L, -1236859597),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int linkedConstant3() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                Linkage.constant(
                    handle(), MethodHandles.lookup(), "b", int.class, 3775443520198310734L, 295196830),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int linkedConstant4() {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                5,
                Linkage.constant(
                    handle(), MethodHandles.lookup(), "a", int.class, -2923789866348661030L, -766131164),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int linkedConstant5() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                6,
                Linkage.constant(
                    handle(), MethodHandles.lookup(), "b", int.class, 1784301287935140226L, 1665383800),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int linkedConstant6() {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                7,
                Linkage.constant(
                    handle(), MethodHandles.lookup(), "c", int.class, -3485822875344031422L, 416574391),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int linkedConstant7() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                8,
                Linkage.constant(
                    handle(), MethodHandles.lookup(), "b", int.class, -3408585189472882081L, -1584683963),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (int) linked.get();
  }

  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;
    final LinkageError error;

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(final int cell, final Object value, final LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(final MethodHandle bootstrap, final Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (final Error e) {
        throw e;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(final MethodHandle bootstrap, final Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (final Error e) {
        throw e;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(final ReflectiveOperationException thrown) {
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
    static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
      throw (T) t;
    }
  }
}
