/*
 * Wraps a WorldAccess so that almost all of its calls run under a scope taken from an NbtHolder.
 * The constructor reads the scope once, from the holder's tag parent. Each forwarding method hands
 * that scope to ScopeSwitch.swap, calls the delegate, then passes the returned token to
 * ScopeSwitch.restore in a finally block. Objects returned by getCollider, openScope and
 * getAttributes are wrapped in companion types that keep this object as owner and enter its scope
 * again on later calls. get and unpack turn the delegate and context into an Object array and
 * back. The array size and the equality and hash constants come from lazily linked bootstrap
 * calls, cached statically.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Equality and hashing go by the identity of the delegate and the context. Two wrappers built
 * separately over the same pair, for example by two withContext calls with the same holder, are
 * therefore equal.
 */
public final class ScopedDelegate implements WorldAccess, Lazy {

    private final WorldAccess delegate;
    /**
     * getBinding reads this holder's tag directly and get packs it in slot 1. withContext does not
     * replace it here; it puts the new holder into a new wrapper.
     */
    private final NbtHolder context;
    /**
     * Package-private so that ScopedResult, ScopedSink and ScopedSource can read it as
     * owner.scope. It is read once, at construction, so every scoped call reuses the same object
     * instead of asking the tag again.
     */
    final Scope2 scope;

    public ScopedDelegate(WorldAccess delegate, NbtHolder context) {
        this.delegate = delegate;
        this.context = context;
        // A null context, or a null result from getTag, fails here with NullPointerException
        // before the wrapper exists.
        this.scope = context.getTag().getParent();
    }

    @Override
    public Object get() {
        // The length is the linked constant in slot 0 of LinkCell.cells and must be at least 2 for
        // the two stores below. Slots past index 1 stay null, and unpack ignores them. If linking
        // failed, its LinkageError is thrown here on every call.
        Object[] parts = new Object[packSize()];
        parts[0] = delegate;
        parts[1] = context;
        return parts;
    }

    /**
     * Reverses get: slot 0 is the delegate and slot 1 the context. The scope is not stored; it is
     * derived again from the context in the constructor.
     */
    public static ScopedDelegate unpack(Object s) {
        // A value that is not an Object[] throws ClassCastException here. An array shorter than 2
        // throws ArrayIndexOutOfBoundsException on the next line. Any array made by get passes
        // both checks.
        Object[] parts = (Object[]) s;
        return new ScopedDelegate((WorldAccess) parts[0], (NbtHolder) parts[1]);
    }

    // The guard loops only re-read the linked constants until they yield zero.
    @Override
    public boolean equals(Object o) {
        // Worked cases. For null or any other type, result becomes false. For a ScopedDelegate
        // with the same delegate but a distinct, equal-looking holder, the reference test on the
        // context fails, so the result is again false. Only when both references match does the
        // labeled break skip the false assignment and carry true to the final return.
        boolean result;
        compare: {
            if (o instanceof ScopedDelegate) {
                if (typeGuard() == 0) {
                    while (true) {
                        if (typeGuard() == 0) {
                            break;
                        }
                    }
                }
                ScopedDelegate other = (ScopedDelegate) o;
                // The test is reference comparison, not equals, which matches the identity hashes
                // used by hashCode.
                if (other.delegate == delegate) {
                    if (delegateGuard() == 0) {
                        while (true) {
                            if (delegateGuard() == 0) {
                                break;
                            }
                        }
                    }
                    if (other.context == context) {
                        if (contextGuard() == 0) {
                            while (true) {
                                if (contextGuard() == 0) {
                                    break;
                                }
                            }
                        }
                        result = true;
                        // Jumps past the false assignment and the early return, to the loop after
                        // the block.
                        break compare;
                    }
                }
            }
            result = false;
            // On the false path, a non-zero resultGuard returns at once. A zero one falls through
            // to the loop below, which exits on its first check. Because resultGuard is read on
            // this path too, a failed link makes equals throw that LinkageError, even for null,
            // instead of returning false.
            if (resultGuard() != 0) {
                return result;
            }
        }
        while (true) {
            if (resultGuard() == 0) {
                break;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Identity hashes keep this consistent with equals, which compares the same two
        // references. The product can overflow; int arithmetic wraps it, and the result is still a
        // usable hash. hashFactor rethrows its cached LinkageError if linking failed.
        return hashFactor() * System.identityHashCode(delegate)
                + System.identityHashCode(context);
    }

    @Override
    public WorldAccess getView() {
        // The delegate's getView runs without a scope swap. Its result is wrapped with the same
        // holder, so the new wrapper derives its scope from that same holder.
        return new ScopedDelegate(delegate.getView(), context);
    }

    @Override
    public BlockStateLookup getBinding(PredictionPlayer aimSession) {
        // aimSession is ignored. The binding comes from the context's tag, not from the delegate,
        // and is read without a scope swap.
        return context.getTag().getBinding();
    }

    @Override
    public WorldAccess withContext(NbtHolder nbtHolder) {
        // Builds a sibling over the same delegate instead of wrapping this wrapper, so repeated
        // calls never stack wrappers. The new wrapper's scope comes from nbtHolder's tag parent.
        return new ScopedDelegate(delegate, nbtHolder);
    }

    @Override
    public NbtHolder getContext() {
        return context;
    }

    @Override
    public List decodeList(byte[] data, int direction) {
        // Forwarded without a scope swap, unlike the methods below.
        return delegate.decodeList(data, direction);
    }

    @Override
    public void update(PredictionPlayer aimSession, ReachRegion box) {
        // Every scoped method in this class has this shape. swap is given this wrapper's scope and
        // returns a token, and that token goes back to restore in finally, so the switch is undone
        // whether the delegate returns or throws. The swap stays outside the try because, if swap
        // itself throws, there is no token to hand to restore.
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            delegate.update(aimSession, box);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public void fillBox(PredictionPlayer aimSession, ReachRegion box) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            delegate.fillBox(aimSession, box);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public void expandBox(PredictionPlayer aimSession, ReachRegion box, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            delegate.expandBox(aimSession, box, minX, minY, minZ, maxX, maxY, maxZ);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public void collectBox(PredictionPlayer aimSession, ReachRegion box, float value) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            delegate.collectBox(aimSession, box, value);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public InteractAction targetOf(PredictionPlayer aimSession) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.targetOf(aimSession);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public Shape3 frameFor(PredictionPlayer aimSession) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.frameFor(aimSession);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public boolean isBlocked(PredictionPlayer aimSession, BlockChange extent) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.isBlocked(aimSession, extent);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public void clearPending(PredictionPlayer aimSession) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            delegate.clearPending(aimSession);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public void setMode(PredictionPlayer aimSession, byte mode) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            delegate.setMode(aimSession, mode);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public void reset(PredictionPlayer aimSession) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            delegate.reset(aimSession);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public InteractAction spawnAt(PredictionPlayer aimSession, float radius) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.spawnAt(aimSession, radius);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public Vec3 sample(PredictionPlayer aimSession, float angle) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.sample(aimSession, angle);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public void fill(PredictionPlayer aimSession, float pitch, float[] buf) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            // buf is the caller's own array, so anything the delegate writes into it is visible to
            // the caller after the scope is restored.
            delegate.fill(aimSession, pitch, buf);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public InteractAction scaleBy(PredictionPlayer aimSession, float strafe) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.scaleBy(aimSession, strafe);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public ScopedHandle getCollider(PredictionPlayer aimSession) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            // The handle is obtained under the scope, then wrapped in ScopedResult with this as
            // owner, so its later handle and close calls swap the same scope again. Only the owner
            // is null-checked, so a null handle from the delegate is wrapped as well.
            return new ScopedResult(this, delegate.getCollider(aimSession));
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public void applyEffect(PredictionPlayer aimSession, Move aimRequest) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            delegate.applyEffect(aimSession, aimRequest);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public boolean isActive(PredictionPlayer aimSession) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.isActive(aimSession);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public void applyVelocity(PredictionPlayer aimSession, Bounds obj, float x) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            delegate.applyVelocity(aimSession, obj, x);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public void removeVelocity(PredictionPlayer aimSession, Bounds obj) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            delegate.removeVelocity(aimSession, obj);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public void checkMovement(PredictionPlayer aimSession, double rem, double subsampled, double time, double blockX, double zc, double range, MovementValidator callback) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            // callback is passed on unwrapped. Calls the delegate makes to it during this method
            // run under this scope; any made after restore do not.
            delegate.checkMovement(aimSession, rem, subsampled, time, blockX, zc, range, callback);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public void moveTo(PredictionPlayer aimSession, Bounds obj, double x, double magnitude, double opacity, double need_count, double velLen, double i) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            delegate.moveTo(aimSession, obj, x, magnitude, opacity, need_count, velLen, i);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public void updateBounds(PredictionPlayer aimSession, Bounds obj, boolean force, double[] out, int offset) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            delegate.updateBounds(aimSession, obj, force, out, offset);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public int countBlocks(PredictionPlayer aimSession, int force, int jumpTicks, int subsampled) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.countBlocks(aimSession, force, jumpTicks, subsampled);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public boolean canPlace(PredictionPlayer aimSession, int i, int x, int size, ChunkContext event) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.canPlace(aimSession, i, x, size, event);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public boolean canInteract(PredictionPlayer aimSession, ChunkContext event) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.canInteract(aimSession, event);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public void addListener(PredictionPlayer aimSession, int intensity, Visitor player) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            // player is passed on unwrapped, so calls the delegate makes to it after this method
            // returns happen outside this wrapper's scope.
            delegate.addListener(aimSession, intensity, player);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public boolean isCompatible(PredictionPlayer aimSession, EntityTarget readFloat, Vec3 readVarLong) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.isCompatible(aimSession, readFloat, readVarLong);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public void handlePacket(PredictionPlayer aimSession, Verdict packet) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            delegate.handlePacket(aimSession, packet);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public ScopedContext openScope(PredictionPlayer aimSession) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            // Same pattern as getCollider: the delegate's context is wrapped in ScopedSink, so its
            // apply, enter and close calls run under this wrapper's scope.
            return new ScopedSink(this, delegate.openScope(aimSession));
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public void setInput(PredictionPlayer aimSession, AimSample flag) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            delegate.setInput(aimSession, flag);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public float getHealth(PredictionPlayer aimSession) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.getHealth(aimSession);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public Frame getInventory(PredictionPlayer aimSession) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.getInventory(aimSession);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public World getAttributes(PredictionPlayer aimSession) {
        // The tracker is read and recordBk is called before the swap and outside the try. A null
        // aimSession or a throwing recordBk therefore fails with no swap to undo. The same
        // counter, possibly null, goes to LockedDelegate along with the delegate's result.
        StepCounter pos = aimSession.tracker;
        if (pos != null) pos.recordBk();
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return new LockedDelegate(this, delegate.getAttributes(aimSession), pos);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public HandInteraction2 resolve(PredictionPlayer aimSession, ReplayedAction oldBb) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.resolve(aimSession, oldBb);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public Stage getTile(PredictionPlayer aimSession, int eligibleForCools, int gs, int cmts) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.getTile(aimSession, eligibleForCools, gs, cmts);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public CheckContext getEquipment(PredictionPlayer aimSession) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.getEquipment(aimSession);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public int getTickCount(PredictionPlayer aimSession) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.getTickCount(aimSession);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public int[] getSlots(PredictionPlayer aimSession, boolean flag) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.getSlots(aimSession, flag);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public Settings getSettings(PredictionPlayer aimSession) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.getSettings(aimSession);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public boolean isReady(PredictionPlayer aimSession) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.isReady(aimSession);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public boolean isDead(PredictionPlayer aimSession) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.isDead(aimSession);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public String describe(PredictionPlayer aimSession, Tick ourEntity) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.describe(aimSession, ourEntity);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public boolean hasPermission(PredictionPlayer aimSession, BlockChange filter) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.hasPermission(aimSession, filter);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public boolean isInside(PredictionPlayer aimSession, int a, int force, int jumpTicks) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.isInside(aimSession, a, force, jumpTicks);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public List getNearby(PredictionPlayer aimSession) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.getNearby(aimSession);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public boolean matchesFilter(PredictionPlayer aimSession, Optional data) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            return delegate.matchesFilter(aimSession, data);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public void sendUpdate(PredictionPlayer aimSession, BlockChange extent) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            delegate.sendUpdate(aimSession, extent);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public void sendAll(PredictionPlayer aimSession, List packet) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            delegate.sendAll(aimSession, packet);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public void applyConfig(PredictionPlayer aimSession, BlockEntityUpdate probe) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            delegate.applyConfig(aimSession, probe);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public void applyOptions(PredictionPlayer aimSession, BlockActionEvent snapshot) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            delegate.applyOptions(aimSession, snapshot);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public void applyState(PredictionPlayer aimSession, ByteBlob data) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(scope);
        try {
            delegate.applyState(aimSession, data);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    // Lazily linked bootstrap results, one cell per constant; a failed link is kept and rethrown.
    private static final class LinkCell {

        /**
         * One slot per linked value, shared by every instance: 0 packSize, 1 bootstrapHandle, 2
         * typeGuard, 3 delegateGuard, 4 contextGuard, 5 resultGuard, 6 hashFactor. Writes go only
         * through keep, so a slot changes from null to a cell once and is never cleared.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(7);

        /**
         * The callers set exactly one of these: success passes a null error, failure a null value.
         */
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) { this.value = value; this.error = error; }

        /**
         * compareAndSet from null lets the first thread to finish win. For example, if threads A
         * and B both find slot 2 empty and both run the bootstrap, and A stores first, then B's
         * cell is discarded and B returns A's cell. Every caller then sees one outcome.
         */
        static LinkCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkCell(value, error));
            return cells.get(slot);
        }

        /**
         * Failure is sticky: the same LinkageError instance is thrown on every later read, and
         * linking is never retried.
         */
        Object get() { if (error != null) throw error; return value; }

        /**
         * The cast to T is unchecked and erased, so any Throwable, checked or not, is rethrown
         * unchanged without a throws clause. The RuntimeException return type only lets a caller
         * write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }

        /**
         * params follow the bootstrap order of lookup, name, type, then extra arguments, so
         * params[2] is the expected MethodType. Errors pass through unchanged. Any other Throwable
         * is wrapped in BootstrapMethodError, including the exception thrown for a non-CallSite
         * result or for a target of another type.
         */
        static Object site(MethodHandle bsm, Object... params) {
            try {
                Object made = bsm.invokeWithArguments(params);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(params[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * Requires a bootstrap that takes at least two parameters with Lookup first; bootstrapType
         * has five. The result then goes through an identity handle on params[2]. With int.class,
         * invoke adapts that handle to Object in and Object out, so the result must unbox as an
         * Integer. A null or other type fails and comes back as BootstrapMethodError.
         */
        static Object constant(MethodHandle bsm, Object... params) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) params[2]).invoke(bsm.invokeWithArguments(params));
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * Turns a reflective failure into a LinkageError. A LinkageError cause is returned as is.
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to the
         * matching error, and anything else becomes IncompatibleClassChangeError. For example, a
         * missing bootstrap method gives NoSuchMethodError with the same message.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself. The new errors start without a cause, so initCause does not throw here.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
    }

    /**
     * Linked on first use and cached in slot 0. Any LinkageError is stored so that later calls
     * rethrow it. That includes constant's BootstrapMethodError and a failure cached for the
     * bootstrap handle. Other Errors are not caught; they leave the slot empty, and the next call
     * tries again. The methods for slots 2 to 6 repeat this shape.
     */
    private static int packSize() {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                // The name and the two numbers go to the bootstrap as they stand. int.class is
                // both the requested type and the class that constant checks the result against.
                cell = LinkCell.keep(0, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -844708928219408954L, -252978577), null);
            } catch (LinkageError le) {
                cell = LinkCell.keep(0, null, le);
            }
        }
        // Unboxes the Integer stored by constant; this is also where a stored failure is thrown.
        return (int) cell.get();
    }

    /**
     * Slot 1 caches the handle itself, so all constant slots share one lookup. If findStatic
     * fails, failure converts the exception, and the resulting LinkageError is cached here. Each
     * constant slot then gets that error while evaluating its arguments and caches it in its own
     * slot too.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException re) {
                cell = LinkCell.keep(1, null, LinkCell.failure(re));
            } catch (LinkageError le) {
                cell = LinkCell.keep(1, null, le);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The type (Lookup, String, Class, long, int)Object matches the five arguments each constant
     * call supplies. It is rebuilt on each call, but only needed while slot 1 is empty.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = Class.class;
        parameters[3] = long.class;
        parameters[4] = int.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 2; equals reads it once o is known to be a ScopedDelegate.
     */
    private static int typeGuard() {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkCell.keep(2, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 671801642556115919L, 557022899), null);
            } catch (LinkageError le) {
                cell = LinkCell.keep(2, null, le);
            }
        }
        return (int) cell.get();
    }

    /**
     * Slot 3; equals reads it after the delegates match by reference.
     */
    private static int delegateGuard() {
        LinkCell cell = LinkCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkCell.keep(3, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 4344967501905084893L, 1119824773), null);
            } catch (LinkageError le) {
                cell = LinkCell.keep(3, null, le);
            }
        }
        return (int) cell.get();
    }

    /**
     * Slot 4; equals reads it after the contexts match as well.
     */
    private static int contextGuard() {
        LinkCell cell = LinkCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkCell.keep(4, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 180906639711307425L, 397879021), null);
            } catch (LinkageError le) {
                cell = LinkCell.keep(4, null, le);
            }
        }
        return (int) cell.get();
    }

    /**
     * Slot 5. It shares the name "a" with packSize, but it has its own slot and arguments, so the
     * two are linked and cached separately. equals reads it on both the true and the false path.
     */
    private static int resultGuard() {
        LinkCell cell = LinkCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkCell.keep(5, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -3546717460062322359L, 136739250), null);
            } catch (LinkageError le) {
                cell = LinkCell.keep(5, null, le);
            }
        }
        return (int) cell.get();
    }

    /**
     * Slot 6; the multiplier that hashCode applies to the delegate's identity hash.
     */
    private static int hashFactor() {
        LinkCell cell = LinkCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkCell.keep(6, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 992718449509416405L, 1047683210), null);
            } catch (LinkageError le) {
                cell = LinkCell.keep(6, null, le);
            }
        }
        return (int) cell.get();
    }
}
