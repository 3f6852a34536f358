/*
 * Builds a composite lookup key from a player's held item, held slot, attribute map, block state,
 * abilities and fire ticks, plus an item mask, a bit set and a flag. of copies these from
 * PlayerData and leaves the last component at zero. computeHash then folds every other component
 * into one int and returns a copy that carries it, and hashCode reports that int. A key therefore
 * gets a spread-out hash only after it has been through computeHash. Decoded int constants come
 * lazily from ConstantDecoder through a bootstrap handle, and each result, value or error, is
 * cached in a fixed array of cells.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.item.type.ItemType;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Components match the arguments of of one to one: item is the held item, itemType the held slot,
 * slot the attribute map, position the block state, hitbox the abilities, modifier the fire ticks,
 * and sneaking the computed hash. Record equality compares all ten, sneaking included, so a key
 * from of is not equal to its computed copy.
 */
record ItemKey(
        ItemType item,
        int itemType,
        IntRangeSet slot,
        BlockState position,
        InventoryState hitbox,
        int modifier,
        ItemMask amount,
        int mask,
        boolean state,
        int sneaking
) {
   /**
    * Takes the player's current values by reference and sets the hash slot to 0, so the result
    * hashes to 0 until it is passed through computeHash.
    */
   static ItemKey of(PlayerData data, ItemMask mask, int bits, boolean state) {
      return new ItemKey(
              data.heldItem,
              data.heldSlot,
              data.attributeMap,
              data.blockState,
              data.abilities,
              data.fireTicks,
              mask,
              bits,
              state,
              0
      );
   }

   /**
    * Seeds the hash with itemType and modifier, then mixes in item, slot, position, hitbox, amount
    * and mask in that order. Changing the order changes every hash. position and hitbox are hashed
    * through hashWith with the given counters, not through hashCode. The receiver is left as it is
    * and a new key carries the result.
    */
   ItemKey computeHash(StepCounter counters) {
      int n = Hashing.mixHash(this.itemType, this.modifier);
      n = Hashing.mixHash(n, this.item.hashCode());
      n = Hashing.mixHash(n, this.slot.hashCode());
      int n2 = this.position.hashWith(counters);
      n = Hashing.mixHash(n, n2);
      int n3 = this.hitbox.hashWith(counters);
      n = Hashing.mixHash(n, n3);
      n = Hashing.mixHash(n, this.amount.hashCode());
      n = Hashing.mixHash(n, this.mask);
      // Only a true state adds the extra mix with 1, and a false state adds nothing. The flag
      // checks around it never touch n.
      if (this.state) {
         if (guardFlag() == 0) {
            while (spinFlag() != 0) {
            }
         }

         n = Hashing.mixHash(n, 1);

         if (branchFlag() == 0) {
            while (loopFlag() != 0) {
            }
         }
      } else {
         while (loopFlag() != 0) {
         }
      }

      // Copies every component across unchanged except the last, which takes the folded hash.
      return new ItemKey(
              this.item,
              this.itemType,
              this.slot,
              this.position,
              this.hitbox,
              this.modifier,
              this.amount,
              this.mask,
              this.state,
              n
      );
   }

   /**
    * Returns only the stored last component and leaves every other field out. Equal keys still
    * agree on it, because record equality compares that component too.
    */
   @Override
   public int hashCode() {
      return this.sneaking;
   }

   // Decoded constants that only steer control flow.
   private static int guardFlag() {
      // Each getter owns one cell index. Reading the cell first means ConstantDecoder runs only
      // until some thread has stored a result there.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.store(0, Linkage.resolve(bootstrap(), MethodHandles.lookup(), "a", int.class, 8424313469350314711L, 1973512437), null);
         } catch (LinkageError error) {
            // A decode failure is cached as well, so later calls rethrow the same error instead of
            // retrying.
            linked = Linkage.store(0, null, error);
         }
      }

      return (int)linked.get();
   }

   /**
    * Looks up the static ConstantDecoder.a, whose type bootstrapType builds, and caches it in cell
    * 1 as the decoder that every other cell uses. A reflective failure is stored as the matching
    * LinkageError produced by toError.
    */
   private static MethodHandle bootstrap() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.store(
                    1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null
            );
         } catch (ReflectiveOperationException exception) {
            linked = Linkage.store(1, null, Linkage.toError(exception));
         } catch (LinkageError error) {
            linked = Linkage.store(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Describes (Lookup, String, Class, long, int) returning Object, which is the exact argument
    * list that resolve passes on.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class[]{
              MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class
      };
      return MethodType.methodType(Object.class, parameters);
   }

   private static int spinFlag() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.store(2, Linkage.resolve(bootstrap(), MethodHandles.lookup(), "c", int.class, -7277343807926523361L, 1978191481), null);
         } catch (LinkageError error) {
            linked = Linkage.store(2, null, error);
         }
      }

      return (int)linked.get();
   }

   private static int branchFlag() {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.store(3, Linkage.resolve(bootstrap(), MethodHandles.lookup(), "d", int.class, 6223978987315787584L, -340248724), null);
         } catch (LinkageError error) {
            linked = Linkage.store(3, null, error);
         }
      }

      return (int)linked.get();
   }

   private static int loopFlag() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.store(4, Linkage.resolve(bootstrap(), MethodHandles.lookup(), "b", int.class, 5988442827782511984L, -2058673127), null);
         } catch (LinkageError error) {
            linked = Linkage.store(4, null, error);
         }
      }

      return (int)linked.get();
   }

   // Caches each lazily decoded constant, or the error raised while decoding it.
   private static final class Linkage {
      /**
       * Five slots, one per getter in this class. An index above 4 would throw
       * IndexOutOfBoundsException.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet installs only the first result. When two threads race, the loser's Linkage
       * is discarded and both return whichever one landed in the cell.
       */
      static Linkage store(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows the cached error on every call, so one failed decode makes its getter fail from
       * then on.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap and accepts only a CallSite whose target type equals arguments[2].
       * Errors propagate unchanged and any other Throwable becomes a BootstrapMethodError.
       */
      static Object callSite(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Needs a bootstrap with at least two parameters whose first is Lookup. It invokes the
       * bootstrap with the arguments and passes the result through an identity handle of the class
       * in arguments[2]. With int.class, for example, an Integer result is unboxed and a
       * mismatched one fails as a BootstrapMethodError.
       */
      static Object resolve(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Turns a reflective failure into the LinkageError of the same kind, and returns an existing
       * LinkageError cause unchanged. The later instanceof checks overwrite the default. For
       * example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
       * that exception.
       */
      static LinkageError toError(ReflectiveOperationException cause) {
         if (cause.getCause() instanceof LinkageError) {
            return (LinkageError)cause.getCause();
         } else {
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
      }

      /**
       * The generic cast lets any Throwable be thrown where T is inferred as unchecked, without a
       * throws clause at the caller.
       */
      static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
         throw (T)ex;
      }
   }
}
