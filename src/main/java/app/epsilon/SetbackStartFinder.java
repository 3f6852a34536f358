/*
 * Searches for start positions from which one simulated movement tick ends exactly on the target
 * point point2. findPath builds candidate starts from the shape's local max and min corners, from
 * starts placed just outside each face in facesA and facesB, and from combinations of hitsB
 * offsets. It also tries the target itself. Each candidate goes through simulate, which records
 * the start in visited, runs one tick on a copy of the session and adds the resulting NodeState to
 * results when its position equals point2 exactly. Numeric constants are resolved once through a
 * bootstrap method handle and cached per slot in LinkageCell.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class SetbackStartFinder {
    /**
     * Player whose copy is repositioned and stepped for every candidate start.
     */
    private final PredictionPlayer session;
    /**
     * Target position that a simulated tick must reach exactly for its result to be kept.
     */
    private final Vec3 point2;
    private final DirectionInput input;
    /**
     * Never stepped directly; simulate binds a fresh collider to it with withCollider for each
     * run.
     */
    private final ConstantLinker stepper;
    /**
     * Provides the corners, the face lists, the hit lists and the acceptance test that the
     * candidate starts are built from and filtered by.
     */
    private final BoundedShape shape;
    /**
     * Used by simulate to count each run and to build the collision box for the session copy.
     */
    private final MoveResolver resolver;
    /**
     * Starts already simulated. Every call to simulate is guarded by a contains check and simulate
     * adds the start before running, so each distinct start (by Vec3 equality) is simulated at
     * most once.
     */
    private final List visited = new ArrayList<>(intConstant0());
    /**
     * Every NodeState whose tick ended exactly on point2, in the order found; this list is what
     * findPath returns, and it is empty when no start reached the target.
     */
    private final List results = new ArrayList<>(intConstant1());
    /**
     * End position of the most recent simulate call, overwritten on every run.
     */
    private double resultX;
    private double resultY;
    private double resultZ;
    
    SetbackStartFinder(final PredictionPlayer player, final Vec3 iVector3d, final DirectionInput iFlyingEntity, final ConstantLinker iMovementEntity, final BoundedShape collisionStepper, final MoveResolver side) {
        this.session = player;
        this.point2 = iVector3d;
        this.input = iFlyingEntity;
        this.stepper = iMovementEntity;
        this.shape = collisionStepper;
        this.resolver = side;
    }
    
    /**
     * Runs the candidate stages in a fixed order: max corner, face starts from facesA, face starts
     * from facesB, min-corner expansion, target expansion and then the bare target. Because of the
     * visited guard, a start reached by an earlier stage is skipped later. Calling it twice on one
     * instance appends to the same results list.
     */
    final List findPath() {
        // Last index of hitsB. It is -1 when there are no hits, and expand then simulates the
        // start directly.
        final int intSize = this.shape.hitsB().size() - 1;
        // On a fresh instance visited is empty, so this corner is always the first start
        // simulated.
        final Vec3 localizeMax = this.shape.toLocalMax(this.point2);
        if (!this.visited.contains(localizeMax)) {
            if (intConstant2() == 0) {
                while (true) {
                    if (intConstant3() == 0) {
                        break;
                    }
                }
            }
            this.simulate(localizeMax);
        }
        // Base point for every face start built by track; track replaces only the coordinate on
        // the face's axis.
        final Vec3 localizeMin = this.shape.toLocalMin(this.point2);
        for (final Vec3 v3 : (List<Vec3>) this.shape.facesA()) {
            final int localize = ConstantTable.classify(v3);
            // A facesA face is skipped when, along its axis, the max corner sits exactly at the
            // min corner plus the face sign times a fixed offset.
            if (this.shape.getMaxCorner().component(localize) != this.shape.getMinCorner().component(localize) + Math.signum(v3.component(localize)) * doubleConstant4()) {
                this.track(localizeMin, v3, doubleConstant5());
            }
        }
        for (final Vec3 v4 : (List<Vec3>) this.shape.facesB()) {
            final int localize2 = ConstantTable.classify(v4);
            // A face pointing the same way as the shape's size beyond the limit is skipped unless
            // it is also in facesA, so shared faces are always tracked.
            if (Math.signum(v4.component(localize2)) * this.shape.getSize().component(localize2) > doubleConstant6() && !this.shape.facesA().contains(v4)) {
                continue;
            }
            this.track(localizeMin, v4, doubleConstant7());
        }
        // The lower corner is only expanded when it fits standing and sleeping
        expandMin:
        {
            checked:
            {
                // When the shape is not empty the acceptance check is not made, and the min corner
                // is expanded without it.
                if (this.shape.isEmpty()) {
                    if (intConstant8() == 0) {
                        while (true) {
                            if (intConstant8() == 0) {
                                break;
                            }
                        }
                    }
                    // The standing eye height, scaled by the player's size factor, is used for
                    // both the standing and the sleeping box, so the union covers both poses at
                    // one height.
                    final float eyeHeight = NodeState.eyeHeight(EntityPose.STANDING) * this.session.physics.sizeFactor();
                    if (!this.shape.accepts(NodeState.create(localizeMin.x(), localizeMin.y(), localizeMin.z(), EntityPose.STANDING, eyeHeight)
                            .union(NodeState.create(localizeMin.x(), localizeMin.y(), localizeMin.z(), EntityPose.SLEEPING, eyeHeight)))) {
                        break expandMin;
                    }
                    if (intConstant2() != 0) {
                        break checked;
                    }
                }
                while (true) {
                    if (intConstant2() == 0) {
                        break;
                    }
                }
            }
            this.expand(intSize, localizeMin);
        }
        expandTarget:
        {
            // The target itself is only expanded through hitsB when the shape is empty.
            if (this.shape.isEmpty()) {
                if (intConstant2() == 0) {
                    while (true) {
                        if (intConstant9() == 0) {
                            break;
                        }
                    }
                }
                this.expand(intSize, this.point2);
                if (intConstant8() != 0) {
                    break expandTarget;
                }
            }
            while (true) {
                if (intConstant8() == 0) {
                    break;
                }
            }
        }
        // The target is tried bare last; with no hits, an empty shape has already simulated it
        // through expand(-1, point2), and then visited skips it here.
        if (!this.visited.contains(this.point2)) {
            this.simulate(this.point2);
            if (intConstant3() != 0) {
                return this.results;
            }
        }
        while (true) {
            if (intConstant9() == 0) {
                break;
            }
        }
        return this.results;
    }
    
    /**
     * Walks hitsB from index n down to 0. Each hit branches twice, once keeping the point and
     * once shifted by the hit offset. With 3 hits that gives up to 8 simulated starts. The shifted
     * branch is pruned when its block misses the body box.
     */
    private void expand(final int n, final Vec3 vec3d) {
        // Base case once every hit has been decided; the accumulated point is simulated unless it
        // was seen before.
        if (n < 0) {
            if (intConstant2() == 0) {
                while (true) {
                    if (intConstant8() == 0) {
                        break;
                    }
                }
            }
            if (!this.visited.contains(vec3d)) {
                this.simulate(vec3d);
                if (intConstant3() != 0) {
                    return;
                }
            }
            while (true) {
                if (intConstant9() == 0) {
                    break;
                }
            }
            return;
        }
        // Hits are taken from the last index down, so the offsets are applied in reverse list
        // order.
        final HitResult collisionEdge = (HitResult) this.shape.hitsB().get(n);
        // Called twice, first with the hit's own inside value and then with its negation, so
        // both the skip branch and the shift branch run whatever the flag is.
        this.expandThrough(n, vec3d, collisionEdge, collisionEdge.inside());
        boolean b;
        // b is the negation of the hit's inside flag, the opposite choice from the first
        // expandThrough call.
        if (!collisionEdge.inside()) {
            if (intConstant2() == 0) {
                while (true) {
                    if (intConstant3() == 0) {
                        break;
                    }
                }
            }
            b = true;
        }
        else {
            b = false;
            if (intConstant8() != 0) {
                this.expandThrough(n, vec3d, collisionEdge, b);
                return;
            }
        }
        while (true) {
            if (intConstant9() == 0) {
                break;
            }
        }
        this.expandThrough(n, vec3d, collisionEdge, b);
    }
    
    /**
     * Handles one branch for hit n. With b false the hit is ignored and recursion moves to n-1
     * with the same point. With b true the point is shifted by the hit position and recursion goes
     * on only if the hit's block intersects the standing and sleeping box at the shifted point.
     */
    private void expandThrough(final int n, final Vec3 vec3d, final HitResult raytraceResult, final boolean b) {
        if (!b) {
            if (intConstant2() == 0) {
                while (true) {
                    if (intConstant9() == 0) {
                        break;
                    }
                }
            }
            this.expand(n - 1, vec3d);
            return;
        }
        // The offset is the hit position added component-wise, for example (10, 64, 10) with
        // position (0, 0.5, 0) gives (10, 64.5, 10).
        final Vec3 moved = vec3d.offset(raytraceResult.position().x(), raytraceResult.position().y(), raytraceResult.position().z());
        final BoundingBox block = raytraceResult.block();
        final float eyeHeight = NodeState.eyeHeight(EntityPose.STANDING) * this.session.physics.sizeFactor();
        // If the block misses the body box at the shifted point, this branch and all deeper
        // combinations under it are dropped.
        if (block.intersectsBox(NodeState.create(moved.x(), moved.y(), moved.z(), EntityPose.STANDING, eyeHeight)
                .union(NodeState.create(moved.x(), moved.y(), moved.z(), EntityPose.SLEEPING, eyeHeight)))) {
            if (intConstant9() == 0) {
                while (true) {
                    if (intConstant3() == 0) {
                        break;
                    }
                }
            }
            this.expand(n - 1, moved);
            if (intConstant2() != 0) {
                return;
            }
        }
        while (true) {
            if (intConstant8() == 0) {
                break;
            }
        }
    }
    
    /**
     * Builds one start just outside a face. It begins from vec3d and sets only the face axis to
     * point2's coordinate minus the face sign times n. For example, with a face pointing +y,
     * point2.y = 64 and n = 0.5, the start gets y = 63.5 and keeps vec3d's x and z. It then walks
     * every hitsB combination from that start.
     */
    private void track(final Vec3 vec3d, final Vec3 vec3d2, final double n) {
        // classify picks the axis index of the face vector, and that index is used for component
        // and for the array slot.
        final int localize = ConstantTable.classify(vec3d2);
        final double signum = Math.signum(vec3d2.component(localize));
        final double[] array = new double[intConstant10()];
        array[0] = vec3d.x();
        array[1] = vec3d.y();
        array[intConstant11()] = vec3d.z();
        // Move the start just outside the face along its axis
        array[localize] = this.point2.component(localize) - signum * n;
        final Vec3 start = new Vec3(array[0], array[1], array[intConstant12()]);
        final float eyeHeight = NodeState.eyeHeight(EntityPose.STANDING) * this.session.physics.sizeFactor();
        // Starts whose standing and sleeping box the shape does not accept produce no simulations.
        if (!this.shape.accepts(NodeState.create(start.x(), start.y(), start.z(), EntityPose.STANDING, eyeHeight)
                .union(NodeState.create(start.x(), start.y(), start.z(), EntityPose.SLEEPING, eyeHeight)))) {
            if (intConstant8() == 0) {
                while (true) {
                    if (intConstant9() == 0) {
                        return;
                    }
                }
            }
            return;
        }
        // The flag starts true and stays true only while every hit is taken in its own inside
        // state.
        this.trackHits(this.shape.hitsB().size() - 1, start, localize, signum, true);
    }
    
    /**
     * Same two-way walk over hitsB as expand. It also carries the face axis n2, the face
     * direction n3 and the all-matched flag b down to checkOvershoot.
     */
    private void trackHits(final int n, final Vec3 vec3d, final int n2, final double n3, final boolean b) {
        if (n < 0) {
            if (intConstant3() == 0) {
                while (true) {
                    if (intConstant8() == 0) {
                        break;
                    }
                }
            }
            // Leaf of the walk: the fully offset start is simulated and checked, carrying the face
            // axis, the direction and the all-matched flag.
            this.checkOvershoot(vec3d, n2, n3, b);
            return;
        }
        // Same reverse order as expand, so each index is visited with both choices.
        final HitResult collisionEdge = (HitResult) this.shape.hitsB().get(n);
        this.trackThrough(n, vec3d, n2, n3, b, collisionEdge, collisionEdge.inside());
        boolean b2;
        if (!collisionEdge.inside()) {
            if (intConstant9() == 0) {
                while (true) {
                    if (intConstant3() == 0) {
                        break;
                    }
                }
            }
            b2 = true;
        }
        else {
            b2 = false;
            if (intConstant2() != 0) {
                this.trackThrough(n, vec3d, n2, n3, b, collisionEdge, b2);
                return;
            }
        }
        while (true) {
            if (intConstant2() == 0) {
                break;
            }
        }
        this.trackThrough(n, vec3d, n2, n3, b, collisionEdge, b2);
    }
    
    /**
     * Like expandThrough, but it first updates the all-matched flag for this level and passes it
     * down so checkOvershoot knows whether the whole path kept each hit's own state.
     */
    private void trackThrough(final int n, final Vec3 vec3d, final int n2, final double n3, final boolean b, final HitResult raytraceResult, final boolean b2) {
        boolean b3;
        decided:
        {
            matched:
            {
                // b3 is true only when b was already true and this branch matches the hit's own
                // inside value. A single mismatching choice clears it for all deeper levels.
                if (b) {
                    if (intConstant9() == 0) {
                        while (true) {
                            if (intConstant3() == 0) {
                                break;
                            }
                        }
                    }
                    if (raytraceResult.inside() == b2) {
                        if (intConstant2() == 0) {
                            while (true) {
                                if (intConstant2() == 0) {
                                    break;
                                }
                            }
                        }
                        b3 = true;
                        break matched;
                    }
                }
                b3 = false;
                if (intConstant9() != 0) {
                    break decided;
                }
            }
            while (true) {
                if (intConstant9() == 0) {
                    break;
                }
            }
        }
        final boolean unchanged = b3;
        // The skip branch keeps the point unchanged and still passes the updated flag down.
        if (!b2) {
            this.trackHits(n - 1, vec3d, n2, n3, unchanged);
            return;
        }
        final Vec3 moved = vec3d.offset(raytraceResult.position().x(), raytraceResult.position().y(), raytraceResult.position().z());
        final BoundingBox block = raytraceResult.block();
        final float eyeHeight = NodeState.eyeHeight(EntityPose.STANDING) * this.session.physics.sizeFactor();
        // Same body-box test as expandThrough; on a miss this shifted branch stops here.
        if (block.intersectsBox(NodeState.create(moved.x(), moved.y(), moved.z(), EntityPose.STANDING, eyeHeight)
                .union(NodeState.create(moved.x(), moved.y(), moved.z(), EntityPose.SLEEPING, eyeHeight)))) {
            if (intConstant8() == 0) {
                while (true) {
                    if (intConstant8() == 0) {
                        break;
                    }
                }
            }
            this.trackHits(n - 1, moved, n2, n3, unchanged);
            if (intConstant3() != 0) {
                return;
            }
        }
        while (true) {
            if (intConstant8() == 0) {
                break;
            }
        }
    }
    
    /**
     * Simulates a face start and, when it misses the target, may try one corrected start. n is the
     * face axis, n2 the face sign and b the all-matched flag. A start already in visited is
     * skipped without simulating.
     */
    private void checkOvershoot(final Vec3 vec3d, final int n, final double n2, final boolean b) {
        if (this.visited.contains(vec3d)) {
            if (intConstant3() == 0) {
                while (true) {
                    if (intConstant3() == 0) {
                        return;
                    }
                }
            }
            return;
        }
        // simulate has already stored the result in results when it lands on point2; the exact
        // comparison below only decides whether a correction is still needed.
        final NodeState result = this.simulate(vec3d);
        int atTarget;
        // All three coordinates must match exactly with ==; a difference in any of them counts as
        // a miss.
        if (result.posX == this.point2.x()) {
            if (intConstant9() == 0) {
                while (true) {
                    if (intConstant2() == 0) {
                        break;
                    }
                }
            }
            if (result.posY == this.point2.y() && result.posZ == this.point2.z()) {
                atTarget = 1;
            }
            else {
                atTarget = 0;
            }
        }
        else {
            atTarget = 0;
        }
        if (atTarget != 0) {
            if (intConstant9() == 0) {
                while (true) {
                    if (intConstant8() == 0) {
                        return;
                    }
                }
            }
            return;
        }
        // last is read after this method's own simulate call, so it holds the end point of that
        // same run.
        final Vec3 end = new Vec3(result.posX, result.posY, result.posZ);
        final Vec3 last = new Vec3(this.resultX, this.resultY, this.resultZ);
        // The movement along the face axis, multiplied by the face sign, is compared with a limit.
        // When every hit kept its own state, the limit is the larger of a fixed value and the
        // sign-scaled shape size on that axis. Otherwise a separate fixed value is used.
        if (n2 * (end.component(n) - last.component(n)) > (b ? Math.max(doubleConstant13(), n2 * this.shape.getSize().component(n)) : doubleConstant6())) {
            if (intConstant8() == 0) {
                while (true) {
                    if (intConstant3() == 0) {
                        break;
                    }
                }
            }
            // Shifts the target back by the displacement of the tick. For example, start (0, 0,
            // 0), end (0, 0.2, 0) and point2 (0, 0, 0) give the new start (0, -0.2, 0), which
            // would land on point2 if the move were a plain translation.
            final Vec3 add = this.point2.subtract(end.subtract(vec3d));
            if (!this.visited.contains(add)) {
                if (intConstant2() == 0) {
                    while (true) {
                        if (intConstant3() == 0) {
                            break;
                        }
                    }
                }
                this.simulate(add);
                if (intConstant2() != 0) {
                    return;
                }
            }
            while (true) {
                if (intConstant2() == 0) {
                    return;
                }
            }
        }
    }
    
    // Simulates a move from the given start and keeps the result when it ends on the target
    private NodeState simulate(final Vec3 vec3d) {
        // Marking the start before running means a later branch that reaches the same point skips
        // it, even when this run does not reach the target.
        this.visited.add(vec3d);
        this.resolver.getWorld().countSimulation();
        // All position and state changes below act on this copy, which is dropped after the run,
        // so session keeps its own position for the next candidate.
        final PredictionPlayer entityPlayerSP = this.session.copy();
        entityPlayerSP.setPosition(vec3d.x(), vec3d.y(), vec3d.z());
        final World world = entityPlayerSP.triggerHandler.getAttributes(entityPlayerSP);
        final NodeState physics = entityPlayerSP.physics;
        // A collider-bound stepper is built per run from the box that the resolver computes for
        // the copy at its new position.
        final ConstantLinker copyFor = this.stepper.withCollider(this.resolver.buildBox(entityPlayerSP, this.input, world));
        // The collision flag is recomputed only for starts other than the target itself; a run
        // from point2 keeps whatever flag the copy carried.
        if (!vec3d.equals(this.point2)) {
            if (intConstant9() == 0) {
                while (true) {
                    if (intConstant2() == 0) {
                        break;
                    }
                }
            }
            physics.collisionFlag = copyFor.collidesAt(physics, vec3d.x(), vec3d.y(), vec3d.z());
        }
        copyFor.simulateTick(physics, entityPlayerSP.inputState, this.input, physics.attributes, entityPlayerSP.container.heldState(),
                entityPlayerSP.entityData.inputFlags, entityPlayerSP.entityData.attributes, entityPlayerSP.container.isBlocking(),
                entityPlayerSP.container::refresh, world);
        // hitsA is attached to the result state, and the hitsB entries are added to the world
        // between saveAll and reset, so each run ends with reset.
        physics.hitList = this.shape.hitsA();
        world.saveAll();
        world.addAll(this.shape.hitsB());
        // The end point is saved before reset, and checkOvershoot reads it right after this call
        // returns.
        this.resultX = physics.posX;
        this.resultY = physics.posY;
        this.resultZ = physics.posZ;
        world.reset();
        int atTarget;
        decided:
        {
            matched:
            {
                // Exact double equality on all three axes decides whether this run reached the
                // target.
                if (physics.posX == this.point2.x()) {
                    if (intConstant9() == 0) {
                        while (true) {
                            if (intConstant3() == 0) {
                                break;
                            }
                        }
                    }
                    if (physics.posY == this.point2.y()) {
                        if (intConstant2() == 0) {
                            while (true) {
                                if (intConstant9() == 0) {
                                    break;
                                }
                            }
                        }
                        if (physics.posZ == this.point2.z()) {
                            if (intConstant8() == 0) {
                                while (true) {
                                    if (intConstant3() == 0) {
                                        break;
                                    }
                                }
                            }
                            atTarget = 1;
                            break matched;
                        }
                    }
                }
                atTarget = 0;
                if (intConstant8() != 0) {
                    break decided;
                }
            }
            while (true) {
                if (intConstant3() == 0) {
                    break;
                }
            }
        }
        if (atTarget != 0) {
            this.results.add(physics);
            if (intConstant8() != 0) {
                return physics;
            }
        }
        while (true) {
            if (intConstant2() == 0) {
                break;
            }
        }
        return physics;
    }
    
    /**
     * Each of these static accessors reads one numeric constant from its own LinkageCell slot. On
     * first use it calls the bootstrap handle with this class's lookup, a name, the result type
     * and two numbers, then caches the value, or the LinkageError, through keep. Later calls
     * return the cached value or rethrow the cached error.
     */
    private static int intConstant0() {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -8996194701820252802L, -1047973514), null);
            }
            catch (final LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        return (int)linked.get();
    }
    
    /**
     * Resolves the static method a of Bootstraps with the five-argument bootstrap signature and
     * caches the handle in slot 1. Reflective failures are turned into a LinkageError by failure,
     * so a missing or inaccessible method fails on every later call the same way.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            }
            catch (final ReflectiveOperationException exceptionOrNull) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(exceptionOrNull));
            }
            catch (final LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    /**
     * Bootstrap signature: (Lookup, String, Class, long, int) returning Object, matching the
     * argument order that the accessors pass to constant.
     */
    private static MethodType bootstrapType() {
        Class[] array = null;
        array = new Class[5];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = Class.class;
        array[3] = Long.TYPE;
        array[4] = Integer.TYPE;
        return MethodType.methodType(Object.class, array);
    }
    
    /**
     * Slot 2; resolved and cached the same way as slot 0.
     */
    private static int intConstant1() {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -8069116105351341823L, 744669377), null);
            }
            catch (final LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        return (int)linked.get();
    }
    
    /**
     * Slot 3; this value is read in many branch guards of the search methods.
     */
    private static int intConstant2() {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -1446683910824231603L, -1696301390), null);
            }
            catch (final LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        return (int)linked.get();
    }
    
    private static int intConstant3() {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 4372016050233522936L, -667518289), null);
            }
            catch (final LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        return (int)linked.get();
    }
    
    /**
     * Slot 5, typed double, used in findPath's facesA skip test as the per-axis offset between the
     * corners.
     */
    private static double doubleConstant4() {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -2410599859779707916L, -446140572), null);
            }
            catch (final LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        return (double)linked.get();
    }
    
    /**
     * Slot 6, the distance that facesA starts are placed outside their face.
     */
    private static double doubleConstant5() {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -8247461241600511331L, 1465543279), null);
            }
            catch (final LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        return (double)linked.get();
    }
    
    /**
     * Slot 7, the limit in the facesB skip test and the overshoot limit when the all-matched flag
     * is false.
     */
    private static double doubleConstant6() {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 8242028153234608521L, -1055512300), null);
            }
            catch (final LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        return (double)linked.get();
    }
    
    /**
     * Slot 8, the distance that facesB starts are placed outside their face.
     */
    private static double doubleConstant7() {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -918362620132076160L, 763492178), null);
            }
            catch (final LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }
        return (double)linked.get();
    }
    
    private static int intConstant8() {
        LinkageCell linked = LinkageCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(9, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -1641180070172275517L, 1354374218), null);
            }
            catch (final LinkageError error) {
                linked = LinkageCell.keep(9, null, error);
            }
        }
        return (int)linked.get();
    }
    
    private static int intConstant9() {
        LinkageCell linked = LinkageCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(10, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -8643248713182987663L, 2122071544), null);
            }
            catch (final LinkageError error) {
                linked = LinkageCell.keep(10, null, error);
            }
        }
        return (int)linked.get();
    }
    
    /**
     * Slot 11 sizes the coordinate array in track, and slots 12 and 13 give the array indices used
     * for the z coordinate.
     */
    private static int intConstant10() {
        LinkageCell linked = LinkageCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(11, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -3746330431339602277L, 1765708651), null);
            }
            catch (final LinkageError error) {
                linked = LinkageCell.keep(11, null, error);
            }
        }
        return (int)linked.get();
    }
    
    private static int intConstant11() {
        LinkageCell linked = LinkageCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(12, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -3639012027603575225L, -172972142), null);
            }
            catch (final LinkageError error) {
                linked = LinkageCell.keep(12, null, error);
            }
        }
        return (int)linked.get();
    }
    
    private static int intConstant12() {
        LinkageCell linked = LinkageCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(13, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 2584802280016874876L, 1333877202), null);
            }
            catch (final LinkageError error) {
                linked = LinkageCell.keep(13, null, error);
            }
        }
        return (int)linked.get();
    }
    
    /**
     * Slot 14, the lower bound of the overshoot limit when every hit kept its own state.
     */
    private static double doubleConstant13() {
        LinkageCell linked = LinkageCell.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(14, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 6730509394755397225L, -1933030329), null);
            }
            catch (final LinkageError error) {
                linked = LinkageCell.keep(14, null, error);
            }
        }
        return (double)linked.get();
    }
    
    /**
     * Caches the outcome of one resolution per slot, either a value or the LinkageError it raised.
     */
    private static final class LinkageCell
    {
        /**
         * Fifteen slots, one for each static accessor and the bootstrap handle; a null slot means
         * it has not been resolved yet.
         */
        static final AtomicReferenceArray<LinkageCell> cells;
        final Object value;
        final LinkageError error;
        
        static {
            cells = new AtomicReferenceArray<LinkageCell>(15);
        }
        
        LinkageCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet stores only into an empty slot. When two threads resolve the same slot at
         * once, the first stored cell wins, and both callers get that cell back from the get.
         */
        static LinkageCell keep(final int n, final Object value, final LinkageError linkageError) {
            LinkageCell.cells.compareAndSet(n, null, new LinkageCell(value, linkageError));
            return LinkageCell.cells.get(n);
        }
        
        /**
         * A cached failure is rethrown on every call rather than retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Invokes a bootstrap handle and requires a CallSite whose target type equals the type in
         * array[2]. Error subclasses pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        
        /**
         * Requires a handle with at least two parameters whose first is Lookup, then invokes it
         * with the given arguments. The result is passed through an identity handle for the class
         * in array[2], so the value is checked against that type. Errors propagate as they are,
         * and other throwables become BootstrapMethodError.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Maps a reflective exception to the matching LinkageError. A LinkageError cause is
         * returned as it is. Otherwise IllegalAccessException gives IllegalAccessError,
         * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
         * NoSuchFieldError, and anything else gives IncompatibleClassChangeError. The new error's
         * cause is the original cause, or the exception itself when it has none.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause(((ex.getCause() == null) ? ex : ex.getCause()));
            return linkageError;
        }
        
        /**
         * Throws any throwable, checked ones included, without declaring it; the unchecked cast to
         * T lets it compile, and the method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
