/*
 * Tracks a periodic schedule as a single cursor time that moves in steps of period. Offset is
 * subtracted when the cursor is placed and added when ticks are counted. configure must run before
 * the arithmetic methods: it sets period and offset, derives limit and extendedLimit, and resets
 * the cursor. The two sync methods only move the cursor forward, so it never trails a start time
 * by more than limit or extendedLimit. advance sets the cursor directly from an index, and tick
 * moves it one period unless it holds the reset value. Every fixed number is resolved through
 * ConstantDecoder's bootstrap method and cached per slot in ConstantLinkage.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class TickClock {
   private static final long baseTime = loadBaseTime();
   private static final int stepCount = loadStepCount();
   /**
    * All four fields are zero until configure runs. ticksSince divides by period, so calling it
    * with period 0 throws ArithmeticException.
    */
   private long period, offset, limit, extendedLimit;
   /**
    * The starting value comes from its own slot, separate from the value reset writes.
    */
   private long cursor = loadInitialCursor();

   void configure(long period, long offset) {
      this.period = period;
      this.offset = offset;
      // limit is one period past offset; for example, period 50 and offset 10 give a limit of 60.
      this.limit = this.period + this.offset;
      // extendedLimit multiplies period by a resolved multiplier m before adding offset, so period
      // 50 and offset 10 give 50m + 10.
      this.extendedLimit = loadExtendMultiplier() * this.period + this.offset;
      // Resetting means a reconfigured clock never keeps a cursor placed with the old period.
      reset();
   }

   void reset() {
      cursor = loadResetCursor();
   }

   void syncFirst(long startedAt) {
      // Raises the cursor to at least startedAt - limit and never lowers it. For example, cursor
      // 100, startedAt 200 and limit 60 give max(100, 140) = 140.
      cursor = Math.max(cursor, startedAt - limit);
   }

   void syncSecond(long startedAt) {
      // Works like syncFirst but allows the wider lag. With extendedLimit 160 and startedAt 200
      // the floor is 40, so a cursor of 100 is kept.
      cursor = Math.max(cursor, startedAt - extendedLimit);
   }

   void advance(long startedAt, int index) {
      // Unlike the sync methods, this overwrites the cursor. With startedAt 1000, period 50,
      // offset 10 and an index three above the base, the cursor becomes 1000 + 150 - 10 = 1140.
      cursor = startedAt + (index - loadIndexBase()) * period - offset;
   }

   long ticksSince(long time) {
      // Long division truncates toward zero, so a negative numerator rounds up. For example, time
      // 95, offset 10, period 50 and tick offset k give (155 - k) / 50.
      return (time + offset + period - loadTickOffset()) / period;
   }

   long timeUntilNext(long time) {
      // A cursor equal to the unset marker skips the arithmetic and returns a fixed wait.
      if (cursor == loadUnsetMarker()) {
         if (loadFlagC() == 0) {
            while (true) {
               if (loadFlagA() == 0) {
                  return loadUnsetWait();
               }
            }
         }
         return loadUnsetWait();
      }

      // Returns the time left until cursor + period, but never less than the minimum wait. With
      // cursor 1000 and period 50, time 1030 gives 20 unless the minimum is larger, and any time
      // past 1050 gives the minimum.
      return Math.max(loadMinimumWait(), cursor + period - time);
   }

   void tick() {
      // A cursor holding the reset value stays put, so a tick right after reset or configure does
      // not move it.
      if (cursor != loadResetCursor()) {
         if (loadFlagD() == 0) {
            while (true) {
               if (loadFlagB() == 0) {
                  break;
               }
            }
         }

         // Moves the schedule one period ahead, so each tick adds exactly period.
         cursor += period;
         if (loadFlagC() != 0) return;
      }

      while (true) {
         if (loadFlagA() == 0) {
            break;
         }
      }
   }

   /**
    * Slot 0 is evaluated in the static initializer, so a failure there makes TickClock's
    * initialization fail with that LinkageError.
    */
   private static long loadBaseTime() {
      ConstantLinkage e = ConstantLinkage.cells.get(0);
      if (e == null) try {
         e = ConstantLinkage.keep(0, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, 8514152265358984613L, -1042675849), null);
      } catch (LinkageError error) {
         e = ConstantLinkage.keep(0, null, error);
      }
      return (long) e.get();
   }

   /**
    * Slot 1 caches the handle to ConstantDecoder's static method a, which every other loader
    * passes to constant.
    */
   private static MethodHandle bootstrapHandle() {
      ConstantLinkage e = ConstantLinkage.cells.get(1);
      if (e == null) try {
         e = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
         e = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
      } catch (LinkageError error) {
         e = ConstantLinkage.keep(1, null, error);
      }
      return (MethodHandle) e.get();
   }

   /**
    * The parameter order matches the arguments each loader passes after the handle: Lookup, name,
    * class, long, int.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
      return MethodType.methodType(Object.class, parameterTypes);
   }

   /**
    * Slot 2 follows the same lazy, cached pattern and is also read during static initialization.
    */
   private static int loadStepCount() {
      ConstantLinkage e = ConstantLinkage.cells.get(2);
      if (e == null) try {
         e = ConstantLinkage.keep(2, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -6538550800442165685L, 1264233958), null);
      } catch (LinkageError error) {
         e = ConstantLinkage.keep(2, null, error);
      }
      return (int) e.get();
   }

   /**
    * Slot 3 is read once per instance, when the field initializer runs.
    */
   private static long loadInitialCursor() {
      ConstantLinkage e = ConstantLinkage.cells.get(3);
      if (e == null) try {
         e = ConstantLinkage.keep(3, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, 8905638133131237241L, -2021107440), null);
      } catch (LinkageError error) {
         e = ConstantLinkage.keep(3, null, error);
      }
      return (long) e.get();
   }

   /**
    * Slot 4 is the multiplier that configure applies to period for extendedLimit.
    */
   private static long loadExtendMultiplier() {
      ConstantLinkage e = ConstantLinkage.cells.get(4);
      if (e == null) try {
         e = ConstantLinkage.keep(4, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, 2420650775236381185L, -2016717004), null);
      } catch (LinkageError error) {
         e = ConstantLinkage.keep(4, null, error);
      }
      return (long) e.get();
   }

   /**
    * Slot 5 is written by reset and compared against in tick.
    */
   private static long loadResetCursor() {
      ConstantLinkage e = ConstantLinkage.cells.get(5);
      if (e == null) try {
         e = ConstantLinkage.keep(5, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, 8430926128287816502L, 1184108267), null);
      } catch (LinkageError error) {
         e = ConstantLinkage.keep(5, null, error);
      }
      return (long) e.get();
   }

   /**
    * Slot 6 is subtracted from the index in advance, so an index equal to it places the cursor at
    * startedAt - offset.
    */
   private static long loadIndexBase() {
      ConstantLinkage e = ConstantLinkage.cells.get(6);
      if (e == null) try {
         e = ConstantLinkage.keep(6, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, 3867730789992014695L, -258325732), null);
      } catch (LinkageError error) {
         e = ConstantLinkage.keep(6, null, error);
      }
      return (long) e.get();
   }

   /**
    * Slot 7 is subtracted inside ticksSince before the division.
    */
   private static long loadTickOffset() {
      ConstantLinkage e = ConstantLinkage.cells.get(7);
      if (e == null) try {
         e = ConstantLinkage.keep(7, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, -6832272920958465487L, 1397715082), null);
      } catch (LinkageError error) {
         e = ConstantLinkage.keep(7, null, error);
      }
      return (long) e.get();
   }

   /**
    * Slot 8 is the cursor value that timeUntilNext treats as not yet set.
    */
   private static long loadUnsetMarker() {
      ConstantLinkage e = ConstantLinkage.cells.get(8);
      if (e == null) try {
         e = ConstantLinkage.keep(8, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, 4217532856385658897L, -40853441), null);
      } catch (LinkageError error) {
         e = ConstantLinkage.keep(8, null, error);
      }
      return (long) e.get();
   }

   /**
    * Slot 9 is resolved like the others and consulted in timeUntilNext and tick.
    */
   private static int loadFlagC() {
      ConstantLinkage e = ConstantLinkage.cells.get(9);
      if (e == null) try {
         e = ConstantLinkage.keep(9, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 2646130745111177335L, -1427492065), null);
      } catch (LinkageError error) {
         e = ConstantLinkage.keep(9, null, error);
      }
      return (int) e.get();
   }

   /**
    * Slot 10 is consulted in timeUntilNext and tick.
    */
   private static int loadFlagA() {
      ConstantLinkage e = ConstantLinkage.cells.get(10);
      if (e == null) try {
         e = ConstantLinkage.keep(10, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 6927849743883137820L, -822837780), null);
      } catch (LinkageError error) {
         e = ConstantLinkage.keep(10, null, error);
      }
      return (int) e.get();
   }

   /**
    * Slot 11 is the wait returned while the cursor holds the unset marker.
    */
   private static long loadUnsetWait() {
      ConstantLinkage e = ConstantLinkage.cells.get(11);
      if (e == null) try {
         e = ConstantLinkage.keep(11, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, -5401868588900532427L, -1427492065), null);
      } catch (LinkageError error) {
         e = ConstantLinkage.keep(11, null, error);
      }
      return (long) e.get();
   }

   /**
    * Slot 12 is the lower bound applied to every computed wait.
    */
   private static long loadMinimumWait() {
      ConstantLinkage e = ConstantLinkage.cells.get(12);
      if (e == null) try {
         e = ConstantLinkage.keep(12, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, 7375911497733979981L, 65004152), null);
      } catch (LinkageError error) {
         e = ConstantLinkage.keep(12, null, error);
      }
      return (long) e.get();
   }

   /**
    * Slot 13 is consulted only in tick.
    */
   private static int loadFlagD() {
      ConstantLinkage e = ConstantLinkage.cells.get(13);
      if (e == null) try {
         e = ConstantLinkage.keep(13, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 725415447878675710L, -1571528564), null);
      } catch (LinkageError error) {
         e = ConstantLinkage.keep(13, null, error);
      }
      return (int) e.get();
   }

   /**
    * Slot 14 is consulted only in tick.
    */
   private static int loadFlagB() {
      ConstantLinkage e = ConstantLinkage.cells.get(14);
      if (e == null) try {
         e = ConstantLinkage.keep(14, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 3276854804416035905L, -1399407422), null);
      } catch (LinkageError error) {
         e = ConstantLinkage.keep(14, null, error);
      }
      return (int) e.get();
   }

   // Caches, per slot, a constant resolved through ConstantDecoder's bootstrap method or the error raised while resolving it.
   private static final class ConstantLinkage {
      /**
       * Holds fifteen slots, one per loader method, with slot 1 holding the bootstrap handle.
       */
      static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(15);
      final Object value;
      final LinkageError error;

      ConstantLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static ConstantLinkage keep(int slot, Object value, LinkageError error) {
         // Whichever thread stores first decides the slot for good. Later callers get that entry
         // back, even if their own result differed.
         cells.compareAndSet(slot, null, new ConstantLinkage(value, error));
         return cells.get(slot);
      }

      Object get() {
         // A stored error is rethrown on every lookup, so a slot that failed once keeps failing.
         if (error != null) throw error;
         return value;
      }

      /**
       * Requires the bootstrap to return a CallSite whose target type equals args[2]. Checked
       * throwables become a BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return result;
         } catch (Error error) {
            throw error;
         } catch (Throwable e) {
            throw new BootstrapMethodError(e);
         }
      }

      /**
       * Checks that the bootstrap takes a Lookup first, then passes its result through identity on
       * args[2]. A value that cannot convert to that class is reported as a BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error error) {
            throw error;
         } catch (Throwable e) {
            throw new BootstrapMethodError(e);
         }
      }

      /**
       * Converts a reflective lookup failure into the LinkageError that get rethrows. An existing
       * LinkageError cause is reused rather than wrapped.
       */
      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
         LinkageError error = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
         if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
         if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
         error.initCause(e.getCause() == null ? e : e.getCause());
         return error;
      }

      /**
       * The unchecked cast to T is erased, so any throwable escapes without being declared. The
       * method always throws.
       */
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T) throwable;
      }
   }
}
