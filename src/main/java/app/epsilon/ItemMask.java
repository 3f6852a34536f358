/*
 * Records which inventory slots hold which item types, as a list of distinct types each paired
 * with a bitmask of slots. fromMask walks the requested slot bits in ascending order, reads each
 * stack from the PlayerContext and feeds its type to addType. When the checker allows a slot, the
 * default actor's type is recorded for that slot too. types and flags are parallel arrays filled
 * up to size, and both equals and hashCode look only at that filled part, in insertion order.
 * Array lengths, the bit limit and the hash multipliers are decoded ints, cached per cell in
 * Linkage.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.item.type.ItemType;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class ItemMask {
   /**
    * Holds the type of entry i. The array is sized once from a decoded length, so the number of
    * distinct types in one mask must stay within it, or addType throws
    * ArrayIndexOutOfBoundsException.
    */
   final ItemType[] types = new ItemType[typesLength()];
   /**
    * Holds the slot bits for types[i]: bit b is set when slot b's stack, or the default type
    * allowed for slot b, has that type. Its length must be at least that of types.
    */
   final int[] flags = new int[flagsLength()];
   /**
    * Number of filled entries. It starts at 0 and only addType raises it.
    */
   int size;

   private ItemMask() {
   }

   /**
    * Example, assuming bitLimit is above 2 and X differs from the default type D. bits 0b101
    * visits slots 0 and 2. If both stacks hold X and only slot 2 is allowed, the result is types
    * [X, D] with flags [0b101, 0b100]. Bits at or above bitLimit are never read.
    */
   static ItemMask fromMask(PlayerContext checker, int bits) {
      ItemMask mask = new ItemMask();

      for (int bit = 0; bit < bitLimit(); bit++) {
         if ((bits & 1 << bit) != 0) {
            Actor state = checker.getInventoryStack(bit);
            mask.addType(state.itemType(), bit);
            // The default type is added under the same bit, so one slot can set bits in two
            // entries.
            if (checker.checks().allows(bit, state.properties())) {
               mask.addType(Actor.DEFAULT.itemType(), bit);
            }
         }
      }

      return mask;
   }

   /**
    * Searches the filled entries one by one for an equal type. When none matches, i ends at size,
    * which is exactly the next free index, so the same index serves both the append and the flag
    * update.
    */
   private void addType(ItemType type, int bit) {
      int i = 0;

      while (i < this.size && !this.types[i].equals(type)) {
         i++;
      }

      if (i == this.size) {
         if (guardFlag() == 0) {
            while (spinFlag() != 0) {
            }
         }

         // Appends before the flag update so that the new entry at i is live. Both exits below
         // then OR the bit into flags[i].
         this.types[this.size++] = type;
         if (branchFlag() != 0) {
            this.flags[i] |= 1 << bit;
            return;
         }
      }

      while (loopFlag() != 0) {
      }

      this.flags[i] |= 1 << bit;
   }

   @Override
   public boolean equals(Object o) {
      // Entry order counts: masks listing the same types in a different order are unequal. Because
      // fromMask visits bits in ascending order, the same stacks and checks yield the same order.
      if (o instanceof ItemMask other && this.size == other.size) {
         if (loopFlag() == 0) {
            while (branchFlag() != 0) {
            }
         }

         // Compares only the first size entries, whatever the arrays hold past that point.
         if (Arrays.equals(this.types, 0, this.size, other.types, 0, this.size)) {
            if (guardFlag() == 0) {
               while (spinFlag() != 0) {
               }
            }

            return Arrays.equals(this.flags, 0, this.size, other.flags, 0, this.size);
         }
      }

      return false;
   }

   @Override
   public int hashCode() {
      // Seeds with size, then folds each entry's type hash and flag word in order, using two
      // decoded multipliers, and int overflow wraps. It covers exactly the part that equals
      // compares, so equal masks hash alike. An empty mask hashes to 0.
      int n = this.size;

      for (int idx = 0; idx < this.size; idx++) {
         n = (n * typeHashMultiplier() + this.types[idx].hashCode()) * flagHashMultiplier() + this.flags[idx];
      }

      return n;
   }

   /**
    * Decoded once into cell 0 and reused by every new ItemMask to size types.
    */
   private static int typesLength() {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.store(0, Linkage.resolve(bootstrap(), MethodHandles.lookup(), "a", int.class, -3583065225251803345L, -1535365666), null);
         } catch (LinkageError error) {
            linked = Linkage.store(0, null, error);
         }
      }

      return (int)linked.get();
   }

   /**
    * Resolves ConstantDecoder.a once into cell 1. Every constant getter below goes through this
    * handle, so a failure here makes all of them fail.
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
    * Same (Lookup, String, Class, long, int) to Object shape that resolve invokes the bootstrap
    * with.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class[]{
              MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class
      };
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Cell 2 sizes flags for every instance and must not come out smaller than typesLength.
    */
   private static int flagsLength() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.store(2, Linkage.resolve(bootstrap(), MethodHandles.lookup(), "b", int.class, 4023105864497423466L, 181036108), null);
         } catch (LinkageError error) {
            linked = Linkage.store(2, null, error);
         }
      }

      return (int)linked.get();
   }

   /**
    * Read on every loop test in fromMask. After the first decode it costs only a cell read.
    */
   private static int bitLimit() {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.store(3, Linkage.resolve(bootstrap(), MethodHandles.lookup(), "c", int.class, -3258116625514953150L, -1576371925), null);
         } catch (LinkageError error) {
            linked = Linkage.store(3, null, error);
         }
      }

      return (int)linked.get();
   }

   // Decoded constants that only steer control flow.
   private static int guardFlag() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.store(4, Linkage.resolve(bootstrap(), MethodHandles.lookup(), "c", int.class, 6554503834258175368L, -10365191), null);
         } catch (LinkageError error) {
            linked = Linkage.store(4, null, error);
         }
      }

      return (int)linked.get();
   }

   private static int spinFlag() {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.store(5, Linkage.resolve(bootstrap(), MethodHandles.lookup(), "a", int.class, -6692225779192897957L, 773166317), null);
         } catch (LinkageError error) {
            linked = Linkage.store(5, null, error);
         }
      }

      return (int)linked.get();
   }

   private static int branchFlag() {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.store(6, Linkage.resolve(bootstrap(), MethodHandles.lookup(), "b", int.class, 6276633267027059681L, -630882913), null);
         } catch (LinkageError error) {
            linked = Linkage.store(6, null, error);
         }
      }

      return (int)linked.get();
   }

   private static int loopFlag() {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.store(7, Linkage.resolve(bootstrap(), MethodHandles.lookup(), "d", int.class, 8413527338952502285L, 1657116141), null);
         } catch (LinkageError error) {
            linked = Linkage.store(7, null, error);
         }
      }

      return (int)linked.get();
   }

   /**
    * First multiplier in hashCode, applied to the running value before the type hash is added.
    */
   private static int typeHashMultiplier() {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.store(8, Linkage.resolve(bootstrap(), MethodHandles.lookup(), "d", int.class, 5300907409408600841L, 278108381), null);
         } catch (LinkageError error) {
            linked = Linkage.store(8, null, error);
         }
      }

      return (int)linked.get();
   }

   /**
    * Second multiplier in hashCode, applied before the flag word is added.
    */
   private static int flagHashMultiplier() {
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.store(9, Linkage.resolve(bootstrap(), MethodHandles.lookup(), "a", int.class, 7022910805799510744L, 183136102), null);
         } catch (LinkageError error) {
            linked = Linkage.store(9, null, error);
         }
      }

      return (int)linked.get();
   }

   // Caches each lazily decoded constant, or the error raised while decoding it.
   private static final class Linkage {
      /**
       * Ten cells, indices 0 to 9, one per getter. Reusing an index would make two getters share
       * one value.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * The first stored result wins. A thread that loses the race gets the winner's Linkage back
       * rather than its own.
       */
      static Linkage store(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A cached error is thrown again on each call, so a failed decode is never retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Accepts only a CallSite whose target type equals arguments[2]. Other Throwables are
       * wrapped, and Errors pass straight through.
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
       * The bootstrap must take Lookup first and at least two parameters. Its result is converted
       * to the class in arguments[2] through an identity handle, and a failed conversion surfaces
       * as BootstrapMethodError.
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
       * Keeps an existing LinkageError cause. Otherwise it picks IllegalAccessError,
       * NoSuchMethodError or NoSuchFieldError to match the exception, with
       * IncompatibleClassChangeError for any other kind.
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
       * Throws any Throwable through an unchecked cast, so callers need no throws clause.
       */
      static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
         throw (T)ex;
      }
   }
}
