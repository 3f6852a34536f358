/*
 * Resolves the packet type of a raw payload and decodes payloads into packetevents wrappers, using
 * the user's client version and a server version that depends on direction. Each read copies the
 * payload into a fresh unpooled buffer, skips the leading varint packet id and releases the buffer
 * afterwards. The string, int, long and method-handle constants used here come from lazily invoked
 * bootstrap handles, cached one per slot in ConstantCell together with any linkage error they
 * raised.
 */
package app.epsilon;

import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.netty.buffer.UnpooledByteBufAllocationHelper;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.world.dimension.DimensionTypeRef;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistryHolder;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerJoinGame;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerRespawn;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class PacketUtil {
   /**
    * Built during class initialization from slot 0; a LinkageError from that bootstrap propagates
    * out of initialization, so later uses of the class fail.
    */
   static final ResourceLocation channel = new ResourceLocation(channelName());

   private PacketUtil() {
   }

   /**
    * Returns null when the payload has no packet id; otherwise the id is looked up in the
    * configuration or play table for the payload's direction.
    */
   static PacketTypeCommon getPacketType(ByteInput input, PacketPayload payload) {
      if (!payload.hasPacketId()) {
         // Both outcomes of this check return null: with 0 the loop returns at once, otherwise the
         // branch is skipped and the return after it runs.
         if (flagA() == 0) {
            while (true) {
               if (flagA() == 0) {
                  return null;
               }
            }
         }
         return null;
      }
      int id = payload.getPacketId();
      if (payload.source().isConfiguration()) {
         PacketTypeCommon type;
         // Serverbound packets use the client-side table with the user's client version;
         // clientbound packets use the server-side table with input.version() converted to a
         // client version.
         if (payload.source().isServerbound()) {
            // With flagB() at 0 the loop breaks at once, otherwise it is skipped, so either way
            // the lookup below runs.
            if (flagB() == 0) {
               while (true) {
                  if (flagB() == 0) {
                     break;
                  }
               }
            }
            type = PacketType.Configuration.Client.getById(input.user().getClientVersion(), id);
         } else {
            type = PacketType.Configuration.Server.getById(input.version().toClientVersion(), id);
            // A nonzero flagC() returns the clientbound type here; otherwise both directions reach
            // the loop below, which exits as soon as flagD() reads 0.
            if (flagC() != 0) {
               return type;
            }
         }
         while (true) {
            if (flagD() == 0) {
               break;
            }
         }
         return type;
      }
      // In play state only PLAY_SERVERBOUND uses the client table; any other source uses the
      // server table.
      return payload.source() == EventType.PLAY_SERVERBOUND ? PacketType.Play.Client.getById(input.user().getClientVersion(), id) : PacketType.Play.Server.getById(input.version().toClientVersion(), id);
   }

   static <T extends PacketWrapper<?>> T readPacket(T wrapper, ByteInput input, PacketPayload payload) {
      // Without a registry holder the wrapper keeps whatever registry it already has.
      return readPacket(wrapper, input, payload, (IRegistryHolder)null);
   }

   static WrapperPlayServerJoinGame createJoinGame(ByteInput input, PacketPayload payload, IRegistryHolder registry) {
      // The constructor arguments are placeholders whose fields readPacket then reads from the
      // payload; the seed argument comes from constant slot 7.
      return readPacket(new WrapperPlayServerJoinGame(0, false, null, null, List.of(), null, (DimensionTypeRef)null, null, "", joinGameSeed(), 0, 0, 0, false, false, false, false, false, null, null, 0, false), input, payload, registry);
   }

   static WrapperPlayServerRespawn createRespawn(ByteInput input, PacketPayload payload, IRegistryHolder registry) {
      return readPacket(new WrapperPlayServerRespawn((DimensionTypeRef)null, null, null, respawnSeed(), null, null, false, false, (byte)0, null, null, 0), input, payload, registry);
   }

   static <T extends PacketWrapper<?>> T readPacket(T wrapper, ByteInput input, PacketPayload payload, IRegistryHolder registry) {
      // Works on a copy of the payload data, so releasing the buffer below leaves payload.data()
      // untouched.
      Object buffer = UnpooledByteBufAllocationHelper.copiedBuffer(payload.data());

      T result;
      try {
         // Consumes the packet id varint so wrapper.read() starts at the packet's fields.
         ByteBufHelper.readVarInt(buffer);
         wrapper.setBuffer(buffer);
         wrapper.setClientVersion(input.user().getClientVersion());
         // Serverbound packets use the user's server version; clientbound packets use
         // input.version().
         wrapper.setServerVersion(payload.source().isServerbound() ? input.user().getServerVersion() : input.version());
         if (registry != null) {
            wrapper.setRegistryHolder(registry);
         }

         wrapper.read();
         result = wrapper;
      } finally {
         // Released even when read() throws, so a malformed payload does not keep the copy alive;
         // the exception still propagates.
         ByteBufHelper.release(buffer);
      }

      return result;
   }

   /**
    * Returns the payload bytes that follow the packet id, e.g. a one-byte id followed by three
    * bytes yields those three bytes.
    */
   static byte[] copyPayload(PacketPayload payload) {
      Object buffer = UnpooledByteBufAllocationHelper.copiedBuffer(payload.data());

      byte[] bytes;
      try {
         ByteBufHelper.readVarInt(buffer);
         bytes = ByteBufHelper.copyBytes(buffer);
      } finally {
         ByteBufHelper.release(buffer);
      }

      return bytes;
   }

   /**
    * Slot 0 holds the string from stringBootstrap, called with an empty name, String.class and two
    * literal arguments; a failure is cached, so every later call rethrows the same LinkageError.
    */
   private static String channelName() {
      ConstantCell cell = ConstantCell.cells.get(0);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(0, ConstantCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1131770849), (LinkageError)null);
         } catch (LinkageError error) {
            cell = ConstantCell.keep(0, null, error);
         }
      }
      return (String)cell.get();
   }

   /**
    * Slot 1 holds a handle to the static ConstantBootstrap.a of the stringBootstrapType signature;
    * lookup failures become a LinkageError through failure and are cached.
    */
   private static MethodHandle stringBootstrap() {
      ConstantCell cell = ConstantCell.cells.get(1);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", stringBootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            cell = ConstantCell.keep(1, null, ConstantCell.failure(error));
         } catch (LinkageError error) {
            cell = ConstantCell.keep(1, null, error);
         }
      }
      return (MethodHandle)cell.get();
   }

   private static MethodType stringBootstrapType() {
      // The signature (Lookup, String, Class, String, int) returning String starts with Lookup,
      // which constant requires.
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, String.class, Integer.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static int flagA() {
      ConstantCell cell = ConstantCell.cells.get(2);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(2, ConstantCell.constant(constantBootstrap(), MethodHandles.lookup(), "", Integer.TYPE, -1545025148632390244L, -459142516), (LinkageError)null);
         } catch (LinkageError error) {
            cell = ConstantCell.keep(2, null, error);
         }
      }
      return (Integer)cell.get();
   }

   /**
    * Slot 3 repeats that lookup for the overload typed by constantBootstrapType, which takes a
    * long and returns Object.
    */
   private static MethodHandle constantBootstrap() {
      ConstantCell cell = ConstantCell.cells.get(3);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(3, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", constantBootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            cell = ConstantCell.keep(3, null, ConstantCell.failure(error));
         } catch (LinkageError error) {
            cell = ConstantCell.keep(3, null, error);
         }
      }
      return (MethodHandle)cell.get();
   }

   private static MethodType constantBootstrapType() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Slots 4, 5 and 6 follow flagA exactly, each with its own literal arguments.
    */
   private static int flagB() {
      ConstantCell cell = ConstantCell.cells.get(4);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(4, ConstantCell.constant(constantBootstrap(), MethodHandles.lookup(), "", Integer.TYPE, -5038478660227247843L, 2000802729), (LinkageError)null);
         } catch (LinkageError error) {
            cell = ConstantCell.keep(4, null, error);
         }
      }
      return (Integer)cell.get();
   }

   private static int flagC() {
      ConstantCell cell = ConstantCell.cells.get(5);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(5, ConstantCell.constant(constantBootstrap(), MethodHandles.lookup(), "", Integer.TYPE, 8962032184511693492L, -2130470552), (LinkageError)null);
         } catch (LinkageError error) {
            cell = ConstantCell.keep(5, null, error);
         }
      }
      return (Integer)cell.get();
   }

   private static int flagD() {
      ConstantCell cell = ConstantCell.cells.get(6);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(6, ConstantCell.constant(constantBootstrap(), MethodHandles.lookup(), "", Integer.TYPE, 5162687011270733711L, 1477943081), (LinkageError)null);
         } catch (LinkageError error) {
            cell = ConstantCell.keep(6, null, error);
         }
      }
      return (Integer)cell.get();
   }

   /**
    * Slots 7 and 8 hold longs produced the same way, requested as Long.TYPE so that constant
    * converts the result to long before it is boxed and cached.
    */
   private static long joinGameSeed() {
      ConstantCell cell = ConstantCell.cells.get(7);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(7, ConstantCell.constant(constantBootstrap(), MethodHandles.lookup(), "", Long.TYPE, 3872731515851884615L, 1477943081), (LinkageError)null);
         } catch (LinkageError error) {
            cell = ConstantCell.keep(7, null, error);
         }
      }
      return (Long)cell.get();
   }

   private static long respawnSeed() {
      ConstantCell cell = ConstantCell.cells.get(8);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(8, ConstantCell.constant(constantBootstrap(), MethodHandles.lookup(), "", Long.TYPE, 426891983417609053L, -2146561733), (LinkageError)null);
         } catch (LinkageError error) {
            cell = ConstantCell.keep(8, null, error);
         }
      }
      return (Long)cell.get();
   }

   // Caches each lazily bootstrapped constant, or the linkage error it failed with, per slot.
   private static final class ConstantCell {
      /**
       * One slot per constant, indices 0 to 8 as used above; null means not yet computed.
       */
      static final AtomicReferenceArray<ConstantCell> cells = new AtomicReferenceArray<>(9);
      final Object value;
      final LinkageError error;

      ConstantCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet lets only the first cell stored in a slot win; a thread that loses a race
       * drops its own cell and returns the winner, so all callers see one value or one error.
       */
      static ConstantCell keep(int index, Object value, LinkageError error) {
         ConstantCell cell = new ConstantCell(value, error);
         cells.compareAndSet(index, null, cell);
         return cells.get(index);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap and accepts only a CallSite whose target type equals args[2]; other
       * Errors pass through and any other throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object site = bootstrap.invokeWithArguments(args);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)site).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            // The bootstrap must take at least two parameters with a Lookup first, otherwise
            // BootstrapMethodError is thrown.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               // Passing the result through an identity handle of type args[2] forces the
               // requested type: for Integer.TYPE an Integer is unboxed and boxed again, while a
               // result of another type fails with ClassCastException, which the catch below
               // wraps.
               return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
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
       * Maps a reflective lookup failure to a LinkageError: the cause itself if it already is one,
       * else IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, and
       * IncompatibleClassChangeError for anything else.
       */
      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            LinkageError mapped = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
               mapped = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
               mapped = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
               mapped = new NoSuchFieldError(error.getMessage());
            }

            // The original cause is kept, or the reflective exception itself when it has none.
            mapped.initCause(error.getCause() == null ? error : error.getCause());
            return mapped;
         }
      }

      /**
       * Throws any throwable without declaring it, since the cast to T is erased and checked
       * exceptions pass the compiler; it never returns normally.
       */
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T)error;
      }
   }
}
