/*
 * Turns incoming packet data into Actor objects for one player. It takes the packet type's enum
 * name, has the NodeLoader parse the payload into NbtData nodes, and wraps each node with the
 * current player state and a registry snapshot; empty nodes become the shared Actor.EMPTY. It also
 * forwards decisions and publishing to the loader. The number of parsed nodes accumulates in
 * processedCount, which takeCount returns and then resets to a constant. Long and int constants
 * come from a bootstrap handle on ConstantDecoder and are cached once per slot in the nested
 * LinkCell array.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.util.mappings.IRegistryHolder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class PacketMapper {
   private final ByteInput context;
   private final PacketRegistryHolder settings;
   private final NodeLoader handler;
   /**
    * Running total of nodes parsed by wrapPackets since the last takeCount.
    */
   private long processedCount;

   PacketMapper(ByteInput context, PacketRegistryHolder settings, NodeLoader handler) {
      this.context = context;
      this.settings = settings;
      this.handler = handler;
   }

   void dispatch(Decision decision) {
      this.handler.register(decision);
   }

   /**
    * Returns the parent of the loader's root node.
    */
   Scope2 getState() {
      return this.handler.getRoot().getParent();
   }

   /**
    * Publishing goes through the accumulator, which receives this mapper's loader together with
    * the payload.
    */
   NbtPair process(HashAccumulator accumulator, PacketPayload payload) {
      return accumulator.publish(this.handler, payload);
   }

   Point getConfig() {
      return this.handler.getRoot().getOffset();
   }

   /**
    * Builds a new factory on each call from the current player state and a fresh registry
    * snapshot, so it reflects the state at call time.
    */
   ItemStackFactory createContext() {
      return new ItemStackFactory(this.context.playerState(), this.settings.snapshot());
   }

   /**
    * Returns the total so far and resets it to the constant from longValue (cell 0) rather than to
    * a literal zero.
    */
   long takeCount() {
      long count = this.processedCount;
      this.processedCount = longValue();
      return count;
   }

   /**
    * Any type that is not a Play.Client is cast to Play.Server, so a type of another kind throws
    * ClassCastException here.
    */
   List<Actor> wrapPackets(PacketTypeCommon type, PacketPayload payload) {
      String name;
      if (type instanceof PacketType.Play.Client) {
         if (intOne() == 0) {
            while (intTwo() != 0) {
            }
         }
         name = ((PacketType.Play.Client) type).name();
         while (intFour() != 0) {
         }
      } else {
         name = ((PacketType.Play.Server) type).name();
         if (intThree() == 0) {
            while (intFour() != 0) {
            }
         }
      }

      String packetName = name;
      // The snapshot is taken once, before streaming, so every Actor built in this call shares the
      // same registry holder.
      IRegistryHolder holder = this.settings.snapshot();
      List<NbtData> nodes = this.handler.parseList(packetName, payload.data());
      // Empty nodes are counted as well, because the increment uses the full size of the parsed
      // list before any mapping.
      this.processedCount += (long) nodes.size();
      // toList returns an unmodifiable list in the same order as the parsed nodes.
      return nodes.stream().map((node) -> {
         Actor actor;
         // An empty node maps to the shared Actor.EMPTY instance instead of allocating a new
         // Actor.
         if (node.isEmpty()) {
            if (intOne() == 0) {
               while (intTwo() != 0) {
               }
            }
            actor = Actor.EMPTY;
         } else {
            actor = new Actor(node, this.context.playerState(), holder);
            if (intThree() != 0) {
               return actor;
            }
         }
         while (intFour() != 0) {
         }
         return actor;
      }).toList();
   }

   /**
    * Cell 0 caches the long that takeCount resets to. It is built once via the bootstrap in cell
    * 1, and a stored LinkageError is rethrown on every later call.
    */
   private static long longValue() {
      LinkCell linked = LinkCell.cells.get(0);
      if (linked == null) {
         try {
            linked = LinkCell.keep(0, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class,
                  -4623750807931178275L, 1367237103), null);
         } catch (LinkageError error) {
            linked = LinkCell.keep(0, null, error);
         }
      }
      return (long) linked.get();
   }

   /**
    * Cell 1 caches the ConstantDecoder bootstrap handle that all constants in this class share, so
    * it is looked up only once.
    */
   private static MethodHandle bootstrapHandle() {
      LinkCell linked = LinkCell.cells.get(1);
      if (linked == null) {
         try {
            linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a",
                  bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkCell.keep(1, null, LinkCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkCell.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * The parameter list (Lookup, String, Class, long, int) matches the five arguments each
    * constant method passes to constant().
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{ MethodHandles.Lookup.class, String.class, Class.class,
            long.class, int.class };
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Cell 2 caches an int constant built through the shared bootstrap; its first failure is stored
    * and rethrown.
    */
   private static int intOne() {
      LinkCell linked = LinkCell.cells.get(2);
      if (linked == null) {
         try {
            linked = LinkCell.keep(2, LinkCell.constant(bootstrapHandle(),
                  MethodHandles.lookup(), "", int.class, 4882973950019074953L, 1367237103), null);
         } catch (LinkageError error) {
            linked = LinkCell.keep(2, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 3 caches another int constant, in the same way as cell 2.
    */
   private static int intTwo() {
      LinkCell linked = LinkCell.cells.get(3);
      if (linked == null) {
         try {
            linked = LinkCell.keep(3, LinkCell.constant(bootstrapHandle(),
                  MethodHandles.lookup(), "", int.class, -8232674069869965939L, -866953067), null);
         } catch (LinkageError error) {
            linked = LinkCell.keep(3, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 4 caches an int constant whose first result or error is kept for good.
    */
   private static int intThree() {
      LinkCell linked = LinkCell.cells.get(4);
      if (linked == null) {
         try {
            linked = LinkCell.keep(4, LinkCell.constant(bootstrapHandle(),
                  MethodHandles.lookup(), "", int.class, 504918253876538853L, 1767638674), null);
         } catch (LinkageError error) {
            linked = LinkCell.keep(4, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 5 caches the last int constant. Like the others, only the first successful keep for this
    * cell counts.
    */
   private static int intFour() {
      LinkCell linked = LinkCell.cells.get(5);
      if (linked == null) {
         try {
            linked = LinkCell.keep(5, LinkCell.constant(bootstrapHandle(),
                  MethodHandles.lookup(), "", int.class, 7015003094347481387L, -583806796), null);
         } catch (LinkageError error) {
            linked = LinkCell.keep(5, null, error);
         }
      }
      return (int) linked.get();
   }

	// Lazily links constants through the bootstrap and keeps each value or linkage error in its cell.
	private static final class LinkCell {
		/**
		 * Six cells: 0 holds the long, 1 the bootstrap handle, and 2 to 5 the int constants.
		 */
		static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(6);
		final Object value;
		final LinkageError error;

		LinkCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * If two threads race to fill the cell, the loser's new LinkCell is dropped and both
		 * return the stored winner.
		 */
		static LinkCell keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new LinkCell(value, error));
			return cells.get(cell);
		}

		/**
		 * A cell holds either a value or an error. When an error is stored it is thrown on every
		 * read, so a failed link never silently returns null.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Requires the bootstrap result to be a CallSite typed as arguments[2]; non-Error failures
		 * are wrapped in BootstrapMethodError.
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
		 * The identity handle converts the bootstrap result to the class in arguments[2], unboxing
		 * for int.class or long.class. A bootstrap without a leading Lookup parameter is rejected
		 * with BootstrapMethodError.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2])
						.invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Translates a reflective lookup failure into the LinkageError subtype that the JVM's own
		 * linkage would raise, and keeps the root cause.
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

		/**
		 * Sneaky rethrow: the generic cast avoids declaring checked exceptions.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
