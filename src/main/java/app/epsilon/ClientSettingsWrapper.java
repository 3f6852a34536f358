/*
 * Decodes a client settings packet from the buffer into plain fields and folds three flag bytes
 * into the chatColors result. read() consumes fields strictly in wire order, and tests each flag
 * byte against an int mask that is resolved at run time. It also consults several int guards
 * resolved the same way. Each guard or mask is produced through a bootstrap method handle on
 * Bootstraps and cached in its own slot of the shared Linkage cell array. After the first call,
 * every later call returns the cached value or rethrows the cached error.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class ClientSettingsWrapper extends PacketWrapper {
    int viewDistance;
    int chatMode;
    /**
     * read() reassigns this on every call that completes, so the initial true is only visible
     * before the first read.
     */
    boolean chatColors = true;
    int displayedSkinParts;
    int mainHand;
    int particleStatus;

    ClientSettingsWrapper() {
        super(PacketType.Play.Client.CLIENT_SETTINGS);
    }

    @Override
    public void read() {
        // The leading string is read and discarded; skipping this read would shift every later
        // field by its length.
        this.readString();
        // readByte is signed, so a view distance byte above 127 is stored here as a negative int.
        this.viewDistance = this.readByte();
        this.chatMode = this.readVarInt();
        // The guard loops only end once the linked guard constant is zero.
        boolean chatColors;
        // A masked byte of zero gives true and any nonzero result gives false. When the byte is
        // nonzero and skipGuard is nonzero, the labeled break jumps past the loop. The local value
        // assigned to chatColors is the same on both paths.
        chatColorsFlag: {
            if ((this.readByte() & chatColorsMask()) == 0) {
                chatColors = true;
            } else {
                chatColors = false;
                if (skipGuard() != 0) {
                    break chatColorsFlag;
                }
            }
            while (true) {
                if (loopGuard() == 0) {
                    break;
                }
            }
        }
        this.chatColors = chatColors;
        // Read unsigned, so the stored value stays in 0 to 255 rather than going negative like the
        // signed reads.
        this.displayedSkinParts = this.readUnsignedByte();
        this.mainHand = this.readVarInt();
        boolean mainHandBit;
        // Uses the same zero-means-true rule as the chat colors flag, but tests against flagMask
        // rather than chatColorsMask. The guard loops only decide whether control waits, not which
        // value mainHandBit gets.
        mainHandFlag: {
            if ((this.readByte() & flagMask()) == 0) {
                if (branchGuard() == 0) {
                    while (true) {
                        if (skipGuard() == 0) {
                            break;
                        }
                    }
                }
                mainHandBit = true;
            } else {
                mainHandBit = false;
                if (skipGuard() != 0) {
                    break mainHandFlag;
                }
            }
            while (true) {
                if (loopGuard() == 0) {
                    break;
                }
            }
        }
        // The result is ANDed into chatColors rather than stored on its own. For example, masked
        // bytes of zero then nonzero leave chatColors false, even though the first flag alone gave
        // true.
        this.chatColors = this.chatColors & mainHandBit;
        boolean particle;
        // This third flag byte also uses flagMask, and its result is the last term ANDed into
        // chatColors before particleStatus is read.
        if ((this.readByte() & flagMask()) == 0) {
            if (branchGuard() == 0) {
                while (true) {
                    if (innerLoopGuard() == 0) {
                        break;
                    }
                }
            }
            particle = true;
        } else {
            particle = false;
            // This early return repeats the two tail steps exactly, so chatColors and
            // particleStatus end the same whichever path is taken.
            if (branchGuard() != 0) {
                this.chatColors = this.chatColors & particle;
                this.particleStatus = this.readVarInt();
                return;
            }
        }
        while (true) {
            if (loopGuard() == 0) {
                break;
            }
        }
        this.chatColors = this.chatColors & particle;
        this.particleStatus = this.readVarInt();
    }

    /**
     * Resolves the mask from cell 0. The first caller invokes the bootstrap handle with the name
     * "a", the type int.class and two numeric arguments, then stores the outcome with keep. A
     * LinkageError is stored as well, so a failed link is rethrown on every call instead of being
     * retried.
     */
    private static int chatColorsMask() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 6826694537826854503L,
                        854930594), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 1 holds the bootstrap handle itself: the static method "a" on Bootstraps with the type
     * from bootstrapType. A reflective lookup failure is converted by failure into a LinkageError
     * before it is cached, so callers only ever see errors.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                linked = Linkage.keep(1, null, Linkage.failure(err));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Describes the bootstrap signature: (Lookup, String, Class, long, int) returning Object,
     * which matches the five arguments each constant call passes.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
            Object.class,
            new Class[] {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class}
        );
    }

    /**
     * Cell 2; it is linked like chatColorsMask but with the name "b". Both flag blocks use it to
     * decide whether the labeled break skips the trailing guard loop.
     */
    private static int skipGuard() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -549849635956323865L,
                        1822653326), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 3 guard, read by the trailing loop of each flag block.
     */
    private static int loopGuard() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 2837654714049682360L,
                        -169540426), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 4 mask, shared by the main hand and particle flag tests.
     */
    private static int flagMask() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 5591930291727835628L,
                        -366252423), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 5 guard; when it is zero, the zero-byte branches of the last two flags enter an extra
     * loop before assigning true.
     */
    private static int branchGuard() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 7155941693864838552L,
                        -244879113), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 6 guard, polled only by the particle flag's inner loop.
     */
    private static int innerLoopGuard() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -2840846923080993269L,
                        -748625355), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    // Caches each lazily linked value, or the linkage error raised while linking it.
    private static final class Linkage {
        /**
         * One slot per linked value, indices 0 to 6. Each slot is written once and then only read.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only installs into an empty slot, so when threads race, the first stored
         * outcome wins. Every caller gets that stored instance back, even if its own result was
         * different.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Replays a cached linkage failure by throwing the same error object again; otherwise it
         * returns the linked value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Requires the bootstrap result to be a CallSite whose target type equals the third
         * argument. Errors propagate unchanged and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Rejects a bootstrap handle with fewer than two parameters or a first parameter other
         * than Lookup. Its result is passed through an identity handle of the requested type,
         * args[2], which converts it to that type, so an int.class request unboxes to an int
         * before it is boxed again as Object.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the matching error type is chosen,
         * with IncompatibleClassChangeError as the fallback. For example, a NoSuchMethodException
         * with no cause becomes a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException err) {
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError)err.getCause();
            }
            LinkageError replacement = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) {
                replacement = new IllegalAccessError(err.getMessage());
            }
            if (err instanceof NoSuchMethodException) {
                replacement = new NoSuchMethodError(err.getMessage());
            }
            if (err instanceof NoSuchFieldException) {
                replacement = new NoSuchFieldError(err.getMessage());
            }
            replacement.initCause(err.getCause() == null ? err : err.getCause());
            return replacement;
        }

        /**
         * The unchecked cast to T lets any Throwable leave without a throws clause. The
         * RuntimeException return type lets a caller write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
