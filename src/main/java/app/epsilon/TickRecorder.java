/*
 * Holds one tick's movement results: the pose from the first NodeState copied in, an aim candidate
 * built from the first attached PredictionPlayer, a label, an attack mark, and the per-tick flags
 * and outcome. A recorder from createInert is detached and ignores every recording call, so its
 * snapshot and getSession both stay null. The reads depend on call order: snapshot returns a pose
 * only after a copyFrom whose state was not valid, and getSession returns the candidate only after
 * finish. As in EntryKey, branch constants are made lazily through ConstantDecoder and kept in a
 * private cell cache.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Records the first NodeState copy and the first PredictionPlayer attach. An inert (detached) tracker
 * ignores copyFrom, attach, finish and setLabel.
 */
final class TickRecorder {
   /**
    * Null unless the recorder was built with buffered true; createInert never has one.
    */
   final DedupSet buffer;
   /**
    * When true, the recorder keeps nothing: each recording method checks this flag first.
    */
   final boolean detached;
   long startTime;
   long endTime;
   long lastTime;
   long elapsed;
   String label;
   boolean active;
   /**
    * Always created, for inert recorders too.
    */
   final PathResolver events;
   boolean ready;
   boolean closed;
   boolean paused;
   /**
    * Latch that lets only the first copyFrom store a pose.
    */
   private boolean copied;
   /**
    * Set from the first copied state as the inverse of its valid flag.
    */
   private boolean hasSnapshot;
   /**
    * These pose fields come from that first state, and snapshot returns them together.
    */
   private double offsetX;
   private double offsetY;
   private double offsetZ;
   private double rotation;
   private double scale;
   private double weight;
   private boolean flipped;
   /**
    * Latch for attach, set on its first call whether or not a candidate is stored.
    */
   private boolean attached;
   /**
    * Set only by finish and never cleared; getSession depends on it.
    */
   private boolean done;
   /**
    * Stays null unless the first attach found reset() returning false.
    */
   private AimCandidate session;

   // What the tick's moves found, set by MoveResolver and read by MovementPredictor.
   long moveCount;
   long penalty;
   boolean finalized;
   boolean simpleMove;
   boolean bounced;
   boolean tickMatched;
   boolean bufferReady;
   boolean saturated;
   boolean gravityModified;
   boolean rotationLocked;
   boolean timedOut;
   /**
    * Set only by markAttack and read through hasAttack.
    */
   private boolean attacked;
   // The best branch of a flagged tick, which MovementPredictor keeps and sets the client back to.
   final TickOutcome outcome = new TickOutcome();

   /**
    * Recorders built here always record; buffered only decides whether a DedupSet is made.
    */
   TickRecorder(boolean buffered) {
      this(buffered, false);
   }

   private TickRecorder(boolean buffered, boolean detached) {
      this.events = new PathResolver();
      // The other fields keep their defaults of false, zero and null until the recording calls set
      // them.
      this.buffer = buffered ? new DedupSet() : null;
      this.detached = detached;
   }

   /**
    * Not buffered and detached, so nothing is ever recorded.
    */
   static TickRecorder createInert() {
      return new TickRecorder(false, true);
   }

   /**
    * Copies the pose of the first state only; later calls, and every call on an inert recorder,
    * leave the fields as they are. state is read only on that first call, so a null state throws
    * NullPointerException there.
    */
   void copyFrom(NodeState state) {
      if (!this.detached) {
         if (linkedInt0() == 0) {
            while (true) {
               if (linkedInt0() == 0) {
                  break;
               }
            }
         }
         // The latch is set before state is read, so if reading state throws, no later call copies
         // either.
         if (!this.copied) {
            this.copied = true;
            boolean snapshotValid;
            check: {
               // A valid state gives hasSnapshot false, and an invalid one gives true.
               if (!state.valid) {
                  if (linkedInt1() == 0) {
                     while (true) {
                        if (linkedInt2() == 0) {
                           break;
                        }
                     }
                  }
                  snapshotValid = true;
               } else {
                  snapshotValid = false;
                  if (linkedInt2() != 0) {
                     break check;
                  }
               }
               while (true) {
                  if (linkedInt1() == 0) {
                     break;
                  }
               }
            }
            // Example: a first state with valid false and posX 2.5 leaves hasSnapshot true and
            // offsetX 2.5, so snapshot then returns an Extra with 2.5 as its first value.
            this.hasSnapshot = snapshotValid;
            this.offsetX = state.posX;
            this.offsetY = state.posY;
            this.offsetZ = state.posZ;
            this.rotation = state.rotation;
            this.scale = state.scale;
            this.weight = state.weight;
            this.flipped = state.flipped;
            return;
         }
         if (linkedInt3() != 0) {
            return;
         }
      }
      while (true) {
         if (linkedInt3() == 0) {
            break;
         }
      }
   }

   /**
    * Builds a new Extra from the stored pose on each call when hasSnapshot is set. Otherwise it
    * returns null, as it does before any copy or on an inert recorder.
    */
   Extra snapshot() {
      Extra extra;
      if (this.hasSnapshot) {
         if (linkedInt0() == 0) {
            while (true) {
               if (linkedInt1() == 0) {
                  break;
               }
            }
         }
         extra = new Extra(this.offsetX, this.offsetY, this.offsetZ, this.rotation, this.scale, this.weight, this.flipped);
      } else {
         extra = null;
         if (linkedInt3() != 0) {
            return extra;
         }
      }
      while (true) {
         if (linkedInt2() == 0) {
            break;
         }
      }

      return extra;
   }

   /**
    * Only the first call on a recording recorder does any work. Because the latch is set even when
    * no candidate is stored, a later call cannot fill in a missing candidate.
    */
   void attach(PredictionPlayer aimSession) {
      if (!this.detached) {
         if (linkedInt0() == 0) {
            while (true) {
               if (linkedInt3() == 0) {
                  break;
               }
            }
         }
         if (!this.attached) {
            this.attached = true;
            // reset() runs on that first attach every time, and a candidate is built only when it
            // returns false; a null aimSession throws NullPointerException here.
            if (!aimSession.worldState.reset()) {
               if (linkedInt3() == 0) {
                  while (true) {
                     if (linkedInt2() == 0) {
                        break;
                     }
                  }
               }
               // fromTree gets the same PredictionPlayer whose world state was just reset.
               this.session = AimCandidate.fromTree(aimSession);
               if (linkedInt0() != 0) {
                  return;
               }
            }
            while (true) {
               if (linkedInt2() == 0) {
                  break;
               }
            }
            return;
         }
         if (linkedInt1() != 0) {
            return;
         }
      }
      while (true) {
         if (linkedInt1() == 0) {
            break;
         }
      }
   }

   /**
    * Marks the tick done, which is what lets getSession hand out the stored candidate; inert
    * recorders never become done.
    */
   void finish() {
      if (!this.detached) {
         this.done = true;
      }
   }

   boolean isDone() {
      return this.done;
   }

   /**
    * Null until finish has run, and still null after finish when the first attach stored no
    * candidate.
    */
   AimCandidate getSession() {
      AimCandidate session;
      if (this.done) {
         session = this.session;
      } else {
         session = null;
         if (linkedInt3() != 0) {
            return session;
         }
      }
      while (true) {
         if (linkedInt0() == 0) {
            break;
         }
      }

      return session;
   }

   /** Records the reason a move was flagged for, as the label; an inert tracker keeps nothing. */
   void flag(String reason) {
      // Goes through setLabel so the detached check applies; a later reason overwrites an earlier
      // one.
      setLabel(reason);
   }

   /** Marks that the tick held an attack. */
   void markAttack() {
      // Nothing in this class clears the mark once it is set.
      if (!this.detached) {
         this.attacked = true;
      }
   }

   boolean hasAttack() {
      return this.attacked;
   }

   /** Where the tick's best branch started, once the outcome has one; else null. */
   LocationRecord safeState() {
      // outcome is final and created with the recorder, so it is never null here.
      return this.outcome.safeState();
   }

   // copyFrom and attach under the names that MoveResolver uses.
   void recordState(NodeState state) {
      // Follows the same first-call-only rule as copyFrom.
      copyFrom(state);
   }

   void startTick(PredictionPlayer session) {
      // Follows the same first-call-only rule as attach.
      attach(session);
   }

   void setLabel(String label) {
      // Overwrites any earlier label, and a null label is stored as given.
      if (!this.detached) {
         this.label = label;
      }
   }

   // Each constant is computed once by ConstantDecoder's bootstrap method and cached in its own cell.
   private static int linkedInt0() {
      // Once the cell holds a result, later reads skip the bootstrap.
      Callback cache = Callback.cells.get(0);
      if (cache == null) {
         try {
            // Hands the lookup, the member name, int.class and two numbers to the bootstrap
            // unchanged.
            cache = Callback.keep(
               0, Callback.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -8380031766749025084L, 1050020549), null
            );
         } catch (LinkageError error) {
            // BootstrapMethodError is a LinkageError, so failures wrapped by constant are stored
            // here too and thrown again on later reads.
            cache = Callback.keep(0, null, error);
         }
      }

      // Unboxes the stored Integer, or throws the stored error.
      return (Integer)cache.get();
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 holds the shared bootstrap handle, and every linkedInt helper resolves it first.
      Callback cache = Callback.cells.get(1);
      if (cache == null) {
         try {
            cache = Callback.keep(
               1,
               MethodHandles.lookup()
                  .findStatic(ConstantDecoder.class, "a", bootstrapType()),
               null
            );
         } catch (ReflectiveOperationException exception) {
            // Lookup failures become the matching LinkageError so that they can be stored like any
            // other link failure.
            cache = Callback.keep(1, null, Callback.failure(exception));
         } catch (LinkageError error) {
            cache = Callback.keep(1, null, error);
         }
      }

      return (MethodHandle)cache.get();
   }

   private static MethodType bootstrapType() {
      // This shape must match ConstantDecoder.a exactly for findStatic to succeed.
      Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
      return MethodType.methodType(Object.class, args);
   }

   private static int linkedInt1() {
      Callback cache = Callback.cells.get(2);
      if (cache == null) {
         try {
            // Same steps as linkedInt0, but with cell 2 and its own name and number pair.
            cache = Callback.keep(
               2, Callback.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -8178300747768139448L, 1487613410), null
            );
         } catch (LinkageError error) {
            cache = Callback.keep(2, null, error);
         }
      }

      return (Integer)cache.get();
   }

   private static int linkedInt2() {
      Callback cache = Callback.cells.get(3);
      if (cache == null) {
         try {
            cache = Callback.keep(
               3, Callback.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -4739820551445036490L, 1983262635), null
            );
         } catch (LinkageError error) {
            cache = Callback.keep(3, null, error);
         }
      }

      return (Integer)cache.get();
   }

   private static int linkedInt3() {
      Callback cache = Callback.cells.get(4);
      if (cache == null) {
         try {
            cache = Callback.keep(
               4, Callback.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 5538299659089986070L, -1731353761), null
            );
         } catch (LinkageError error) {
            cache = Callback.keep(4, null, error);
         }
      }

      return (Integer)cache.get();
   }

   private static final class Callback {
      /**
       * Cell 1 holds the handle; cells 0 and 2 to 4 hold the int constants.
       */
      static final AtomicReferenceArray<Callback> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      Callback(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Callback keep(int cell, Object value, LinkageError error) {
         // When threads race, compareAndSet keeps the first stored result, and every caller
         // returns the cell's content.
         cells.compareAndSet(cell, null, new Callback(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // The same stored error instance is thrown on every read.
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Needs a CallSite back whose target type equals arguments[2]. Errors pass through
       * unchanged, and any other throwable becomes BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }

            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Invokes only bootstraps that take a Lookup first and at least two parameters.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object value = bootstrap.invokeWithArguments(arguments);
               // Passing the value through identity of the requested class makes a value of the
               // wrong type fail here, and the catch wraps that failure as BootstrapMethodError.
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(value);
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException exception) {
         // Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause
         // is that exception.
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError)exception.getCause();
         } else {
            LinkageError linkage = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               linkage = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               linkage = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               linkage = new NoSuchFieldError(exception.getMessage());
            }

            // Chains the original cause, or the exception itself when it has none.
            linkage.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkage;
         }
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
