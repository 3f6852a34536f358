/*
 * Searches the positions a predicted player may occupy, given as segments of its placement, and
 * works out what `context.triggerHandler.targetOf` reports from each position, grouping equal
 * outcomes into candidates. `sweepAll` splits each segment's box recursively in `expand`. A
 * sub-box becomes a leaf when one evaluation provably holds for all of it, which is shown by
 * ray-against-box sweeps in `checkBoxes`, `checkGate` and `checkStop`; otherwise the sub-box is
 * enumerated point by point in `searchPoints`. Every evaluation goes through `evaluatePosition`,
 * which moves the shared `context` player and memoizes by state index, position and facing.
 * `solve`, `isAllOpen` and `canReach` each restore the saved player fields in a finally block
 * before reading results, and `solve` forks the player into one copy per distinct outcome.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.component.ComponentTypes;
import com.github.retrooper.packetevents.protocol.player.GameMode;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;

/**
 * Holds the state of one search over one placement. `pendingResults`, `resultCache` and
 * `searchStates` only grow and are cleared nowhere in the class, so a second run on the same
 * instance adds to the first run's entries.
 */
final class AttackRangeSolver {
   private final PredictionPlayer context;
   /**
    * The placement read at construction. Every evaluated physics state gets it reattached, and
    * `solve` derives each branch's placement from it through `withSegments`.
    */
   private final Placement sourceState;
   /**
    * Step counter passed to every `RangeFinder` and `ReachRegion` call and charged by `applyStep`
    * and `addSteps`. A fresh counter is used when the player has no tracker.
    */
   private final StepCounter world;
   private final boolean overrideFlag;
   private final boolean debugFlag;
   private final PlayerSnapshot options;
   /**
    * Physics captured before any search. Each restore installs `baseState.copy()` rather than this
    * field itself, so the search never writes to it directly.
    */
   private final NodeState baseState;
   /**
    * This field and the four after it capture `inputState`, `lastInputState`, `isSynced`,
    * `velocity` and `idleTicks`. Every restore block writes them back in that order.
    */
   private final DirectionInput tickState;
   private final DirectionInput savedPrimary;
   private final boolean savedSprinting;
   private final Vec3 savedSecondary;
   private final int savedSlot;
   /**
    * True when the physics state is flagged or the world state reports removal. Together with
    * `useRangeSearch` it decides whether `expand` picks the widest axis and whether `resolveLeaf`
    * may try a sweep proof.
    */
   private final boolean hasRangeAttribute;
   /**
    * With the override flag set, the wider inventory scan in `hasRangeItem` decides this;
    * otherwise only the held item counts, through `isRangeEnabled`.
    */
   private final boolean useRangeSearch;
   /**
    * Look vector fixed at construction. `rayHits`, `computeTime`, `checkSide` callers and
    * `computeBox` all sweep along this one direction, even while the search changes the physics
    * facing.
    */
   private final Vec3 reachVector;
   /**
    * Distinct owner states met by `enterState`. An entry's position in this list is the
    * `stateIndex` that keys `resultCache` and, with the override flag, `pendingResults`.
    */
   private final List<NodePath> searchStates = new ArrayList<>(constant$0());
   /**
    * Memo of evaluations keyed by state index, position and facing. A hit skips moving the player,
    * so callers must not rely on `evaluatePosition` having moved `context`.
    */
   private final Map<RouteTarget, SearchContext> resultCache = new HashMap<>();
   /**
    * Insertion-ordered, so candidate order follows discovery order. In `solve` the first candidate
    * is applied to `context` itself and the rest go to copies.
    */
   private final Map<CountedState, SearchState> pendingResults = new LinkedHashMap<>();
   /**
    * Owner of the segment being searched. It is stored in each `SearchContext` so that
    * `applyResult` can copy that owner's state.
    */
   private PredictionPlayer currentPlayer;
   private int stateIndex;
   /**
    * Y component sampled from `triggerHandler` after the physics is set to a fixed transform.
    * `computeBounds` adds it to the vertical bounds, and `computeBox` subtracts it again when
    * placing the player.
    */
   private double eyeOffset;
   /**
    * Reusable region built lazily on first use. It is rebuilt only when `searching` is false,
    * which `sweepAll` resets once per segment.
    */
   private ReachRegion reachBox;
   /**
    * Separate reusable region filled by `collectBox` in `classifyTarget` to look up target
    * readiness.
    */
   private ReachRegion cachedBox;
   /**
    * False until `computeBox` has filled `reachBox` for the current segment. While true, later
    * leaves of the same segment reuse that region.
    */
   private boolean searching;

   /**
    * Captures everything the search later overwrites, so it must run before any search method
    * touches `context`.
    */
   AttackRangeSolver(PredictionPlayer player, boolean override, boolean debug, PlayerSnapshot snapshot) {
      this.context = player;
      NodeState physics = player.physics;
      this.sourceState = physics.placement;
      // The tracker is reused when present, so step charges made here are added to the player's
      // own counter.
      this.world = player.tracker != null ? player.tracker : new StepCounter();
      this.overrideFlag = override;
      this.debugFlag = debug;
      this.options = snapshot;
      // Takes its own copy so that later assignments to `player.physics` cannot alter the saved
      // base.
      this.baseState = physics.copy();
      this.tickState = player.inputState;
      this.savedPrimary = player.lastInputState;
      this.savedSprinting = player.isSynced;
      this.savedSecondary = player.velocity;
      this.savedSlot = player.idleTicks;
      // Evaluated once here; later changes to the flag or the world state during the search are
      // not seen.
      this.hasRangeAttribute = physics.state().isFlagged() || player.worldState.isRemoved();
      // The override flag selects between the two inventory checks; in both, spectator mode yields
      // false.
      this.useRangeSearch = override ? hasRangeItem(player) : isRangeEnabled(player);
      // Read from the physics before any search moves it.
      this.reachVector = physics.getLookVector();
   }

   /**
    * True only outside spectator mode and only when the currently held item has the `ATTACK_RANGE`
    * component.
    */
   static boolean isRangeEnabled(PredictionPlayer player) {
      return player.worldState.getGameMode(player.entityData.uuid) != GameMode.SPECTATOR && player.container.heldItem().hasComponent(ComponentTypes.ATTACK_RANGE);
   }

   /**
    * Checks in order: spectator mode returns false, then the held item, then the slot at
    * `constant$5()`, then slots 0 up to `constant$6()`. The first item found with `ATTACK_RANGE`
    * returns true.
    */
   static boolean hasRangeItem(PredictionPlayer player) {
      if (player.worldState.getGameMode(player.entityData.uuid) == GameMode.SPECTATOR) {
         return false;
      } else if (player.container.heldItem().hasComponent(ComponentTypes.ATTACK_RANGE)) {
         return true;
      } else if (player.container.itemAt(constant$5()).hasComponent(ComponentTypes.ATTACK_RANGE)) {
         return true;
      } else {
         // Scans slots from 0 below the linked bound and stops at the first match.
         for (int i = 0; i < constant$6(); ++i) {
            if (player.container.itemAt(i).hasComponent(ComponentTypes.ATTACK_RANGE)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Runs the sweep and writes results back to the player. With a complete sweep and at least one
    * candidate it returns one player per candidate; otherwise it evaluates the base position alone
    * and returns `context`. `applyFlag` allows setting bit 1 of `entityData.flags`, and
    * `applyReady` allows writing `stateFlags.ready`.
    */
   List<PredictionPlayer> solve(boolean applyFlag, boolean applyReady) {
      boolean complete;
      try {
         // `sweepAll` returns false when a point budget or group limit was hit. In that case the
         // candidates gathered so far are ignored below.
         complete = this.sweepAll();
      } finally {
         // Restores in finally so that an exception thrown mid-search still leaves the player at
         // its base state.
         this.context.physics = this.baseState.copy();
         this.context.inputState = this.tickState;
         this.context.lastInputState = this.savedPrimary;
         this.context.isSynced = this.savedSprinting;
         this.context.velocity = this.savedSecondary;
         this.context.idleTicks = this.savedSlot;
         this.context.worldState.moveActive(this.baseState.posX, this.baseState.posY, this.baseState.posZ);
      }

      // Candidates are used only when the sweep finished. An incomplete sweep falls through to the
      // single base-position evaluation.
      if (complete && !this.pendingResults.isEmpty()) {
         // With one outcome no fork is needed: `context` takes the result and keeps the original
         // placement.
         if (this.pendingResults.size() == 1) {
            SearchState single = this.pendingResults.values().iterator().next();
            this.applyResult(this.context, this.sourceState, single.context, applyFlag, applyReady);
            return List.of(this.context);
         }

         List<SearchState> candidates = new ArrayList<>(this.pendingResults.values());
         List<PredictionPlayer> result = new ArrayList<>(candidates.size());

         // The copies are made after the restore, so each branch starts from the base state. Index
         // 0 reuses `context` itself, which the caller therefore gets back as the first element.
         for (int i = 0; i < candidates.size(); ++i) {
            result.add(i == 0 ? this.context : this.context.copy());
         }

         for (int j = 0; j < candidates.size(); ++j) {
            SearchState candidate = candidates.get(j);
            PredictionPlayer branchPlayer = result.get(j);
            // Reduces the segments recorded for this outcome, so the branch player's placement
            // covers only the positions that lead to it.
            List segments = ChangeMerger.simplify(candidate.pending, this.world);
            Placement branchPlacement = this.sourceState.withSegments(segments);
            // Each branch receives its own placement and the stored evaluation, including the
            // state of the owner that produced it.
            this.applyResult(branchPlayer, branchPlacement, candidate.context, applyFlag, applyReady);
         }

         return result;
      }

      SearchContext fallback;
      try {
         // `resetToBase` also sets `stateIndex` and `currentPlayer` for the base player, so this
         // evaluation is cached apart from segment evaluations.
         this.resetToBase();
         // Evaluates only the base position and facing, not the whole region.
         fallback = this.evaluatePosition(new Transform2(this.baseState.posX, this.baseState.posY, this.baseState.posZ, this.baseState.motionX, this.baseState.motionY, this.baseState.motionZ, this.baseState.scale), this.baseState.facing);
      } finally {
         this.context.physics = this.baseState.copy();
         this.context.inputState = this.tickState;
         this.context.lastInputState = this.savedPrimary;
         this.context.isSynced = this.savedSprinting;
         this.context.velocity = this.savedSecondary;
         this.context.idleTicks = this.savedSlot;
         this.context.worldState.moveActive(this.baseState.posX, this.baseState.posY, this.baseState.posZ);
      }

      // Only this fallback path calls `advance` on the restored physics; the candidate paths
      // replace `physics` through `applyResult` instead.
      this.context.physics.advance();
      this.context.entityData.lastPacket = fallback.trace();
      // The flag is set only when the sweep was complete and the base evaluation is open. An
      // incomplete sweep never sets it here.
      if (applyFlag && complete && fallback.state().isOpen()) {
         this.context.entityData.flags |= 1;
      }

      if (applyReady) {
         // Example: an incomplete sweep makes `ready` true whatever the base gives; a complete
         // sweep with no candidates uses the base result's `isOpen`.
         this.context.entityData.stateFlags.ready = !complete || fallback.state().isOpen();
      }

      return List.of(this.context);
   }

   /**
    * True only when a direct point evaluates as open, the sweep is complete, at least one
    * candidate exists, and every candidate's state is open. Every other case gives false.
    */
   boolean isAllOpen() {
      boolean complete;
      try {
         // A false result returns early, and the finally block still restores the player.
         if (!this.searchDirect()) {
            return false;
         }

         complete = this.sweepAll();
      } finally {
         this.context.physics = this.baseState.copy();
         this.context.inputState = this.tickState;
         this.context.lastInputState = this.savedPrimary;
         this.context.isSynced = this.savedSprinting;
         this.context.velocity = this.savedSecondary;
         this.context.idleTicks = this.savedSlot;
         this.context.worldState.moveActive(this.baseState.posX, this.baseState.posY, this.baseState.posZ);
      }

      // An empty candidate map returns false rather than vacuously true.
      if (complete && !this.pendingResults.isEmpty()) {
         for (SearchState candidate : this.pendingResults.values()) {
            if (!candidate.state.isOpen()) {
               return false;
            }
         }

         return true;
      }

      return false;
   }

   /**
    * Tests the first segment that yields a usable point, checking both that interaction is allowed
    * there and that the evaluation is open. Later segments are not tried once one point is found;
    * false comes back only when no segment yields a point.
    */
   private boolean searchDirect() {
      for (SpriteState segment : this.sourceState.segments()) {
         // The segment's own pivot is used when present and reachable, which skips a cached range
         // search.
         Vec3 delta = segment.pivot() != null && segment.canMoveTo(segment.pivot()) ? segment.pivot()
               : RangeFinder.searchCached(this.sourceState.bind(segment), segment, segment.shape(), segment.sensors(), this.world);
         if (delta == null) {
            continue;
         }

         // `enterState` sets `stateIndex`, `currentPlayer` and `eyeOffset` for this segment's
         // owner; `evaluatePosition` needs those before it is called below.
         this.enterState(segment);
         Transform2 pos = segment.bodyRef().evaluate(delta);
         Vec3 facing = segment.owner().physics.facing;
         NodeState physics = this.context.physics;
         PathPlanner.applyState(physics, pos);
         physics.facing = facing;
         physics.placement = this.sourceState;
         this.context.worldState.moveActive(pos.positionX(), pos.positionY(), pos.positionZ());
         // `canInteract` runs first, after the player has been moved to the point, so the
         // evaluation is skipped when interaction is refused.
         return this.context.triggerHandler.canInteract(this.context, ChunkContext.DEFAULT) && this.evaluatePosition(pos, facing).state().isOpen();
      }

      return false;
   }

   /**
    * Answers whether any outcome is open. An incomplete sweep counts as reachable, so a hit budget
    * errs toward true.
    */
   boolean canReach() {
      boolean complete;
      try {
         complete = this.sweepAll();
      } finally {
         this.context.physics = this.baseState.copy();
         this.context.inputState = this.tickState;
         this.context.lastInputState = this.savedPrimary;
         this.context.isSynced = this.savedSprinting;
         this.context.velocity = this.savedSecondary;
         this.context.idleTicks = this.savedSlot;
         this.context.worldState.moveActive(this.baseState.posX, this.baseState.posY, this.baseState.posZ);
      }

      if (!complete) {
         return true;
      } else if (this.pendingResults.isEmpty()) {
         try {
            this.resetToBase();
            return this.evaluatePosition(new Transform2(this.baseState.posX, this.baseState.posY, this.baseState.posZ, this.baseState.motionX, this.baseState.motionY, this.baseState.motionZ, this.baseState.scale), this.baseState.facing).state().isOpen();
         } finally {
            this.context.physics = this.baseState.copy();
            this.context.inputState = this.tickState;
            this.context.lastInputState = this.savedPrimary;
            this.context.isSynced = this.savedSprinting;
            this.context.velocity = this.savedSecondary;
            this.context.idleTicks = this.savedSlot;
            this.context.worldState.moveActive(this.baseState.posX, this.baseState.posY, this.baseState.posZ);
         }
      } else {
         // The first open candidate decides; the order follows `pendingResults` insertion.
         for (SearchState candidate : this.pendingResults.values()) {
            if (candidate.state.isOpen()) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Prepares the search for one segment. It installs a clone of the owner's physics overlaid with
    * the base state, assigns a state index shared by equivalent owners, and samples the eye offset
    * at a fixed transform. Cache keys that include the index then reuse results across owners in
    * the same state.
    */
   private void enterState(SpriteState segment) {
      PredictionPlayer player = segment.owner();
      NodeState stateClone = player.physics.copy();
      stateClone.copyFrom(this.baseState);
      stateClone.placement = this.sourceState;
      this.currentPlayer = player;
      // reuse the index of an equivalent tracked state, or register a new one
      int index;
      int i = 0;

      // Linear scan over `searchStates`. Reaching the end registers a new entry whose index is the
      // old size.
      while (true) {
         if (i >= this.searchStates.size()) {
            index = this.searchStates.size();
            this.searchStates.add(new NodePath(player, stateClone.copy()));
            break;
         }

         // Each comparison is charged one step to the segment.
         segment.applyStep(1);
         NodePath nodePath = this.searchStates.get(i);
         // A match is either the same owner object, or an owner with equal tick, equal path state
         // and equal player state.
         if (nodePath.node() == player || nodePath.path().tick == stateClone.tick && nodePath.path().sameStateAs(stateClone) && nodePath.node().isSameState(player)) {
            index = i;
            break;
         }

         ++i;
      }

      this.stateIndex = index;
      // `copyStateFrom` brings the owner's non-physics state into `context`, so the following
      // evaluations act as that owner.
      this.context.physics = stateClone;
      this.context.copyStateFrom(player);
      // A fixed transform with zero facing gives an eye offset that does not depend on the
      // searched position. The placement is set again because `applyState` was given a fresh
      // transform.
      PathPlanner.applyState(stateClone, new Transform2(constant$7(), constant$8(), constant$9(), constant$10(), constant$7(), constant$8(), constant$9()));
      stateClone.facing = Vec3.ORIGIN;
      stateClone.placement = this.sourceState;
      this.eyeOffset = this.context.triggerHandler.sample(this.context, constant$11()).y();
   }

   /**
    * Restores the saved fields, samples the eye offset the same way `enterState` does, then puts
    * the player back at the base position. The sampling must precede the final `applyState`,
    * because it temporarily moves the physics.
    */
   private void resetToBase() {
      this.context.physics = this.baseState.copy();
      this.context.inputState = this.tickState;
      this.context.lastInputState = this.savedPrimary;
      this.context.isSynced = this.savedSprinting;
      this.context.velocity = this.savedSecondary;
      this.context.idleTicks = this.savedSlot;
      this.context.worldState.moveActive(this.baseState.posX, this.baseState.posY, this.baseState.posZ);
      NodeState playerInner = this.context.physics;
      PathPlanner.applyState(playerInner, new Transform2(constant$7(), constant$8(), constant$9(), constant$10(), constant$7(), constant$8(), constant$9()));
      playerInner.facing = Vec3.ORIGIN;
      playerInner.placement = this.sourceState;
      this.eyeOffset = this.context.triggerHandler.sample(this.context, constant$11()).y();
      this.currentPlayer = this.context;
      // The base player uses a linked constant as its index instead of a position in
      // `searchStates`.
      this.stateIndex = constant$12();
      PathPlanner.applyState(playerInner, new Transform2(this.baseState.posX, this.baseState.posY, this.baseState.posZ, this.baseState.motionX, this.baseState.motionY, this.baseState.motionZ, this.baseState.scale));
      playerInner.facing = this.baseState.facing;
      playerInner.placement = this.sourceState;
      this.context.worldState.moveActive(this.baseState.posX, this.baseState.posY, this.baseState.posZ);
   }

   /**
    * Builds the target's physics from the producing owner's physics overlaid with the base state,
    * then places it at the result's start position and facing. Last, it records the trace and
    * optionally sets the flag bit and `ready` from whether the result is open.
    */
   private void applyResult(PredictionPlayer target, Placement branchPlacement, SearchContext result, boolean applyFlag, boolean applyReady) {
      NodeState playerInner = result.node().physics.copy();
      // The overlay keeps base fields while the copy supplies the owner's structure; `applyState`
      // then sets the position.
      playerInner.copyFrom(this.baseState);
      PathPlanner.applyState(playerInner, result.startColumn());
      playerInner.facing = result.routeConfig();
      playerInner.placement = branchPlacement;
      target.physics = playerInner;
      target.copyStateFrom(result.node());
      // The world state is moved to the same position so it agrees with the new physics.
      target.worldState.moveActive(result.startColumn().positionX(), result.startColumn().positionY(), result.startColumn().positionZ());
      target.entityData.lastPacket = result.trace();
      if (applyFlag && result.state().isOpen()) {
         target.entityData.flags |= 1;
      }

      if (applyReady) {
         target.entityData.stateFlags.ready = result.state().isOpen();
      }
   }

   /**
    * Sweeps every segment of the placement. It returns false as soon as one segment's expansion
    * gives up, leaving later segments unsearched, and true otherwise, including when no segment
    * has a feasible point.
    */
   private boolean sweepAll() {
      for (SpriteState segment : this.sourceState.segments()) {
         // Charges one step for each segment visited, including segments skipped for having no
         // point.
         segment.applyStep(1);
         Searcher searcher = this.sourceState.bind(segment);
         // A null start means the segment has no feasible point, so it contributes no candidates.
         Vec3 start = RangeFinder.searchCached(searcher, segment, segment.shape(), segment.sensors(), this.world);
         if (start == null) {
            continue;
         }

         this.enterState(segment);
         Mapper evaluator = segment.bodyRef().makeEvaluator(start);
         // Forces `computeBox` to rebuild `reachBox` for this segment's shape and owner.
         this.searching = false;
         if (!this.expand(segment, searcher, evaluator, segment.shape(), segment.sensors(), start, 0)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Tries to settle a whole box with one evaluation. Failing that, it splits the box along one
    * axis down to a depth limit, then enumerates points. It returns false only when a deeper call
    * or `searchPoints` reports hitting a limit.
    */
   private boolean expand(SpriteState segment, Searcher searcher, Mapper evaluator, BoundingBox2 shape, List sensors, Vec3 pos, int depth) {
      segment.applyStep(1);
      Keyframe[] cells = evaluator.keyframes(shape);
      // A non-null leaf means one evaluation stands for every point in `shape`, so the box becomes
      // a single candidate placed at `pos`.
      SearchContext leaf = this.resolveLeaf(segment, evaluator, shape, pos, cells);
      if (leaf != null) {
         this.addCandidate(new SpriteState(shape, sensors, segment.bodyRef(), segment.owner(), pos), leaf);
         return true;
      }

      // The widest keyframe axis is used only when the range attribute holds and range search is
      // off; otherwise a fixed linked axis is used.
      int axis;
      if (this.hasRangeAttribute) {
         if (!this.useRangeSearch) {
            axis = widestAxis(shape, cells);
         } else {
            axis = constant$13();
         }
      } else {
         axis = constant$13();
      }

      // A negative axis (from `widestAxis` when no axis can be split) or reaching the depth limit
      // goes straight to point enumeration.
      if (depth < constant$14() && axis >= 0) {
         // split the region in half along the chosen axis and search both halves
         double split = constant$15() * (shape.min(axis) + shape.max(axis));
         BoundingBox2 lower = shape.withAxis(axis, shape.min(axis), split);
         // The upper half starts at `nextUp(split)`, so no coordinate belongs to both halves.
         BoundingBox2 upper = shape.withAxis(axis, Math.nextUp(split), shape.max(axis));
         // The known point is reused when it lies inside a half, which saves one cached search. A
         // null means that half has no feasible point and is skipped.
         Vec3 lowerPos = lower.containsPoint(pos) ? pos : RangeFinder.searchCached(searcher, segment, lower, sensors, this.world);
         Vec3 upperPos = upper.containsPoint(pos) ? pos : RangeFinder.searchCached(searcher, segment, upper, sensors, this.world);
         // The lower half is searched fully before the upper, and any failure stops the whole
         // sweep.
         if (lowerPos != null && !this.expand(segment, searcher, evaluator, lower, sensors, lowerPos, depth + 1)) {
            return false;
         }

         if (upperPos != null && !this.expand(segment, searcher, evaluator, upper, sensors, upperPos, depth + 1)) {
            return false;
         }

         return true;
      }

      // Enumeration at the limit can still return false when its budget runs out.
      return this.searchPoints(segment, searcher, shape, sensors);
   }

   /**
    * Picks, among axes that can be split into two non-empty halves, the one whose keyframe output
    * range is widest. When no axis qualifies it returns the starting value `constant$12()`.
    */
   private static int widestAxis(BoundingBox2 shape, Keyframe[] cells) {
      int bestAxis = constant$12();
      double bestWidth = constant$16();

      for (int axis = 0; axis < constant$17(); ++axis) {
         double lo = shape.min(axis);
         double hi = shape.max(axis);
         if (Double.compare(lo, hi) < 0) {
            double mid = constant$18() * (lo + hi);
            // Requires the midpoint to lie strictly inside the range and `nextUp(mid)` to not pass
            // `hi`. Both halves in `expand` then keep at least one representable value.
            if (Double.compare(mid, lo) > 0 && Double.compare(mid, hi) < 0 && Double.compare(Math.nextUp(mid), hi) <= 0) {
               double width = cells[axis].position().upperBound() - cells[axis].position().lowerBound();
               // A strict comparison, so on equal widths the lower axis index wins.
               if (width > bestWidth) {
                  bestWidth = width;
                  bestAxis = axis;
               }
            }
         }
      }

      return bestAxis;
   }

   /**
    * Returns one evaluation valid for the whole box, or null when the box must be split further. A
    * single-point shape, or (with range search off) keyframes whose compared bounds coincide,
    * settles at once. Otherwise, when a sweep proof is allowed, it evaluates the pivot and tries
    * to prove that no other target can be hit anywhere in the box.
    */
   private SearchContext resolveLeaf(SpriteState segment, Mapper evaluator, BoundingBox2 shape, Vec3 pivot, Keyframe[] cells) {
      Vec3 facing = segment.owner().physics.facing;
      // A shape that reduces to one point has only one outcome, so the pivot's evaluation stands
      // for the box.
      if (segment.bodyRef().extractPoint(shape) != null) {
         return this.evaluatePosition(segment.bodyRef().evaluate(pivot), facing);
      }

      // Compares lower and upper keyframe bounds; when all three pairs are equal, the evaluator's
      // output does not vary over the box.
      boolean planar = cells[0].position().lowerBound() == cells[0].position().upperBound() && cells[1].position().lowerBound() == cells[1].position().upperBound() && cells[constant$19()].position().lowerBound() == cells[constant$0()].position().upperBound();
      if (planar && !this.useRangeSearch) {
         return this.evaluatePosition(segment.bodyRef().evaluate(pivot), facing);
      }

      // Sweep proofs run only with the range attribute set and range search off; any other case
      // forces a split.
      if (!this.hasRangeAttribute || this.useRangeSearch) {
         return null;
      }

      SearchContext endpoint = this.evaluatePosition(segment.bodyRef().evaluate(pivot), facing);
      ReachRegion targetBox = this.computeBox(segment, evaluator);
      // An empty reach region gives no obstacles to reason about, and the box is left to further
      // splitting.
      if (targetBox.isEmpty()) {
         return null;
      }

      // The swept bounds of the eye position over the box; the values below are the center and
      // half-extents used to grow obstacles for the ray tests.
      double[] c = this.computeBounds(facing, cells);
      double minX = c[0];
      double minY = c[1];
      double minZ = c[constant$20()];
      double maxX = c[constant$21()];
      double maxY = c[constant$22()];
      double maxZ = c[constant$23()];
      // Center and half-extent per axis, with a small linked margin added to each half-extent;
      // `piercingDepth` is the length of that half-extent vector.
      double startX = constant$24() * (minX + maxX);
      double startY = constant$18() * (minY + maxY);
      double startZ = constant$15() * (minZ + maxZ);
      double dirX = constant$25() * (maxX - minX) + constant$26();
      double dirY = constant$18() * (maxY - minY) + constant$27();
      double dirZ = constant$25() * (maxZ - minZ) + constant$26();
      double piercingDepth = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
      // For no target, the proof is that the ray from the center misses every grown obstacle
      // within reach.
      if (endpoint.state() instanceof RouteNone) {
         return this.checkBoxes(targetBox, startX, startY, startZ, dirX, dirY, dirZ, piercingDepth) ? endpoint : null;
      }

      RouteGate gate = endpoint.state();
      // Block outcomes that allow neither climbing nor swimming are checked against that block's
      // face with `checkGate`.
      if (gate instanceof RouteOption) {
         RouteOption option = (RouteOption) gate;
         if (!option.allowClimb() && !option.allowSwim()) {
            return this.checkGate(targetBox, option, cells, minX, minY, minZ, maxX, maxY, maxZ, startX, startY, startZ, dirX, dirY, dirZ, piercingDepth) ? endpoint : null;
         }
      }

      RouteGate stopGate = endpoint.state();
      // Entity outcomes are checked only when the snapshot has no shape; with a shape set, the box
      // falls to splitting.
      if (stopGate instanceof RouteStop) {
         RouteStop stopState = (RouteStop) stopGate;
         if (this.options.shape() == null) {
            return this.checkStop(targetBox, stopState, minX, minY, minZ, maxX, maxY, maxZ, startX, startY, startZ, dirX, dirY, dirZ, piercingDepth) ? endpoint : null;
         }
      }

      // Any other outcome type or flag combination cannot be proven here.
      return null;
   }

   /**
    * Returns six values: minima at indices 0, 1 and `constant$19()`, maxima at `constant$34()` to
    * `constant$36()`. These cover both the raw keyframe range and points interpolated toward the
    * facing, with `eyeOffset` added to the vertical pair.
    */
   private double[] computeBounds(Vec3 facing, Keyframe[] cells) {
      double minX = cells[0].position().lowerBound();
      double maxX = cells[0].position().upperBound();
      double minY = cells[1].position().lowerBound();
      double maxY = cells[1].position().upperBound();
      double minZ = cells[constant$28()].position().lowerBound();
      double maxZ = cells[constant$19()].position().upperBound();
      // Interpolates between the facing component and each bound; the min and max below keep
      // whichever end lies outermost.
      double lerpMinX = MathHelper.lerp(constant$29(), facing.x(), minX);
      double lerpMaxX = MathHelper.lerp(constant$30(), facing.x(), maxX);
      double lerpMinY = MathHelper.lerp(constant$31(), facing.y(), minY) + this.eyeOffset;
      double lerpMaxY = MathHelper.lerp(constant$32(), facing.y(), maxY) + this.eyeOffset;
      double lerpMinZ = MathHelper.lerp(constant$29(), facing.z(), minZ);
      double lerpMaxZ = MathHelper.lerp(constant$30(), facing.z(), maxZ);
      // Including the raw bounds keeps the result at least as large as the keyframe range itself.
      double boundMinX = Math.min(Math.min(lerpMinX, lerpMaxX), minX);
      double boundMaxX = Math.max(Math.max(lerpMinX, lerpMaxX), maxX);
      double boundMinY = Math.min(Math.min(lerpMinY, lerpMaxY), minY + this.eyeOffset);
      double boundMaxY = Math.max(Math.max(lerpMinY, lerpMaxY), maxY + this.eyeOffset);
      double boundMinZ = Math.min(Math.min(lerpMinZ, lerpMaxZ), minZ);
      double boundMaxZ = Math.max(Math.max(lerpMinZ, lerpMaxZ), maxZ);
      double[] bounds = new double[constant$33()];
      bounds[0] = boundMinX;
      bounds[1] = boundMinY;
      bounds[constant$19()] = boundMinZ;
      bounds[constant$34()] = boundMaxX;
      bounds[constant$35()] = boundMaxY;
      bounds[constant$36()] = boundMaxZ;
      return bounds;
   }

   /**
    * Builds the obstacle region once per segment over the segment's whole shape, so leaf proofs
    * for sub-boxes reuse the same region. The `searching` flag marks it as built.
    */
   private ReachRegion computeBox(SpriteState segment, Mapper evaluator) {
      if (this.searching) {
         return this.reachBox;
      }

      this.searching = true;
      if (this.reachBox == null) {
         this.reachBox = new ReachRegion(this.world);
      }

      NodeState playerInner = this.context.physics;
      // Uses the full segment shape rather than the current sub-box, so the region covers every
      // leaf in the segment.
      double[] c = this.computeBounds(segment.owner().physics.facing, evaluator.keyframes(segment.shape()));
      double faceMinX = c[0];
      double faceMinY = c[1];
      double faceMinZ = c[constant$20()];
      double faceMaxX = c[constant$21()];
      double faceMaxY = c[constant$22()];
      double faceMaxZ = c[constant$23()];
      // Places the player at the max corner, moved down by `eyeOffset`, and stores the min corner
      // in `facing`. `fillBox` then reads the swept span from these two points.
      PathPlanner.applyState(playerInner, new Transform2(faceMaxX, faceMaxY - this.eyeOffset, faceMaxZ, constant$9(), constant$10(), constant$7(), constant$8()));
      playerInner.facing = new Vec3(faceMinX, faceMinY - this.eyeOffset, faceMinZ);
      playerInner.placement = this.sourceState;
      this.context.worldState.moveActive(faceMaxX, faceMaxY - this.eyeOffset, faceMaxZ);
      // `fillBox` fills the reusable region from the player placed at that corner.
      this.context.triggerHandler.fillBox(this.context, this.reachBox);
      double centerX = constant$24() * (faceMinX + faceMaxX);
      double centerY = constant$18() * (faceMinY + faceMaxY);
      double centerZ = constant$15() * (faceMinZ + faceMaxZ);
      // Grows the region around the center of the swept bounds; the spans read next depend on it.
      this.reachBox.expand(centerX, centerY, centerZ);
      // Reach distance used to stretch the bounds along `reachVector`, taken from the larger
      // horizontal span plus a linked margin.
      double extend = Math.max(this.reachBox.spanX(), this.reachBox.spanZ()) + constant$29();
      // Each bound takes the lesser (or greater) of the face value and that value pushed along
      // `reachVector` by `extend`, so the box covers the whole reachable sweep in either
      // direction, widened by linked margins.
      double minX = Math.min(faceMinX, faceMinX + this.reachVector.x() * extend) - constant$30();
      double minY = Math.min(faceMinY, faceMinY + this.reachVector.y() * extend) - constant$31();
      double minZ = Math.min(faceMinZ, faceMinZ + this.reachVector.z() * extend) - constant$32();
      double maxXx = Math.max(faceMaxX, faceMaxX + this.reachVector.x() * extend) + constant$29();
      double maxYx = Math.max(faceMaxY, faceMaxY + this.reachVector.y() * extend) + constant$30();
      double maxZx = Math.max(faceMaxZ, faceMaxZ + this.reachVector.z() * extend) + constant$31();
      // Adds obstacles within the stretched bounds to the region before it is returned and cached.
      this.context.triggerHandler.expandBox(this.context, this.reachBox, minX, minY, minZ, maxXx, maxYx, maxZx);
      return this.reachBox;
   }

   /**
    * True when the ray from the center misses every inactive cell and every edge entry, each grown
    * by the half-extents. Growing the boxes by the region's half-size makes a miss from the center
    * stand for a miss from every point of the region.
    */
   private boolean checkBoxes(ReachRegion box, double centerX, double centerY, double centerZ, double halfX, double halfY, double halfZ, double radius) {
      if (this.world != null) {
         // Charges one step per cell and per edge entry before testing.
         this.world.addSteps(box.cellCount() + box.edgeCount());
      }

      // Cells use the region's Z span plus the radius as the ray length; edge entries use the X
      // span instead.
      double sweep = box.spanZ() + radius;

      for (int i = 0; i < box.cellCount(); ++i) {
         // Active cells are skipped, and the first hit by the ray rejects the proof.
         if (!box.isActive(i) && rayHits(centerX, centerY, centerZ, this.reachVector, sweep, box.value(i, 0) - halfX, box.value(i, 1) - halfY, box.value(i, constant$28()) - halfZ, box.value(i, constant$37()) + halfX, box.value(i, constant$38()) + halfY, box.value(i, constant$39()) + halfZ)) {
            return false;
         }
      }

      double edgeSweep = box.spanX() + radius;

      for (int i = 0; i < box.edgeCount(); ++i) {
         // An edge entry blocks when any of its faces or edges, grown the same way, is hit.
         if (blocksRay(box, i, centerX, centerY, centerZ, this.reachVector, edgeSweep, halfX, halfY, halfZ)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Proves that a block outcome holds over the whole region. The block must map to one region
    * entry with exactly one face and no edges, and the ray must reach that face across the whole
    * swept box. With a surface and `allowFall`, no obstacle may overlap the space beside the face.
    * Finally, no other obstacle may be hit before the ray gets there.
    */
   private boolean checkGate(ReachRegion box, RouteOption option, Keyframe[] cells, double minX, double minY, double minZ, double maxX, double maxY, double maxZ, double centerX, double centerY, double centerZ, double halfX, double halfY, double halfZ, double radius) {
      int startIdx = box.indexOf(option.startX(), option.startY(), option.startZ());
      // A missing entry, a multi-face entry or one with edges cannot be handled by this
      // single-face test.
      if (startIdx >= 0 && box.faceCount(startIdx) == 1 && box.edgeCountOf(startIdx) == 0) {
         // The sentinel compare below also rejects NaN, since `!(start >= c)` is true for NaN.
         double start = this.computeTime(box.coord(startIdx, 0, 0), box.coord(startIdx, 0, 1), box.coord(startIdx, 0, constant$28()), box.coord(startIdx, 0, constant$37()), box.coord(startIdx, 0, constant$38()), box.coord(startIdx, 0, constant$39()), option.maxDepth(), option.startX(), option.startY(), option.startZ(), minX, minY, minZ, maxX, maxY, maxZ, box.spanX(), this.options.surface() != null);
         if (!(start >= constant$7())) {
            return false;
         }

         // Collects obstacles within the keyframe ranges and rejects when any overlaps the block
         // extended toward its hit face.
         if (this.options.surface() != null && option.allowFall()) {
            double[][] ranges = new double[constant$34()][];
            double[] rangeX = new double[constant$20()];
            rangeX[0] = cells[0].position().lowerBound();
            rangeX[1] = cells[0].position().upperBound();
            ranges[0] = rangeX;
            double[] rangeY = new double[constant$28()];
            rangeY[0] = cells[1].position().lowerBound();
            rangeY[1] = cells[1].position().upperBound();
            ranges[1] = rangeY;
            int zIndex = constant$19();
            double[] rangeZ = new double[constant$0()];
            rangeZ[0] = cells[constant$20()].position().lowerBound();
            rangeZ[1] = cells[constant$28()].position().upperBound();
            ranges[zIndex] = rangeZ;
            // `expandedBox` extends the unit block by the side index, so this catches obstacles
            // standing in front of that face.
            if (this.context.physics.obstaclesIn(ranges).intersectsBox(expandedBox(option.startX(), option.startY(), option.startZ(), option.maxDepth()))) {
               return false;
            }
         }

         if (this.world != null) {
            this.world.addSteps(box.cellCount() + box.edgeCount());
         }

         // Obstacles are tested out to the face entry time plus the radius, since anything nearer
         // would be hit first.
         double sweep = start + radius;

         for (int i = 0; i < box.cellCount(); ++i) {
            if (!box.isActive(i) && rayHits(centerX, centerY, centerZ, this.reachVector, sweep, box.value(i, 0) - halfX, box.value(i, 1) - halfY, box.value(i, constant$20()) - halfZ, box.value(i, constant$21()) + halfX, box.value(i, constant$22()) + halfY, box.value(i, constant$23()) + halfZ)) {
               return false;
            }
         }

         for (int i = 0; i < box.edgeCount(); ++i) {
            // The start entry is skipped among edge entries because it is the target itself; cells
            // are not skipped here.
            if (i != startIdx && blocksRay(box, i, centerX, centerY, centerZ, this.reachVector, sweep, halfX, halfY, halfZ)) {
               return false;
            }
         }

         return true;
      }

      return false;
   }

   /**
    * Proves that an entity outcome holds over the region. It finds the entity's cell, takes the
    * first of `constant$33()` sides that the swept ray reaches, checks the region with
    * `checkSide`, then requires the ray to miss every other obstacle before that time.
    */
   private boolean checkStop(ReachRegion box, RouteStop stop, double minX, double minY, double minZ, double maxX, double maxY, double maxZ, double centerX, double centerY, double centerZ, double halfX, double halfY, double halfZ, double radius) {
      int stopIdx = box.indexOfSlot(stop.depth());
      // An entity not found or marked active cannot be proven.
      if (stopIdx >= 0 && !box.isActive(stopIdx)) {
         double faceMinX = box.value(stopIdx, 0);
         double faceMinY = box.value(stopIdx, 1);
         double faceMinZ = box.value(stopIdx, constant$28());
         double faceMaxX = box.value(stopIdx, constant$37());
         double faceMaxY = box.value(stopIdx, constant$38());
         double faceMaxZ = box.value(stopIdx, constant$39());
         double endpoint = constant$40();

         // Tries sides in index order and keeps the first non-negative time; anchors are zero and
         // pixel snapping is off.
         for (int i = 0; i < constant$33(); ++i) {
            double start = this.computeTime(faceMinX, faceMinY, faceMinZ, faceMaxX, faceMaxY, faceMaxZ, i, 0, 0, 0, minX, minY, minZ, maxX, maxY, maxZ, box.spanZ(), false);
            if (start >= constant$7()) {
               endpoint = start;
               break;
            }
         }

         // No side reached means the endpoint still holds the failure value, and the proof fails.
         if (!(endpoint >= constant$7())) {
            return false;
         }

         // `allowJump` selects between requiring the whole region within reach and requiring it
         // wholly beyond reach of this cell.
         if (!checkSide(box, stopIdx, stop.allowJump(), minX, minY, minZ, maxX, maxY, maxZ)) {
            return false;
         }

         if (this.world != null) {
            this.world.addSteps(box.cellCount() + box.edgeCount());
         }

         double sweep = endpoint + radius;

         for (int i = 0; i < box.cellCount(); ++i) {
            // The target cell itself is skipped among cells, but every edge entry is still tested.
            if (i != stopIdx && !box.isActive(i) && rayHits(centerX, centerY, centerZ, this.reachVector, sweep, box.value(i, 0) - halfX, box.value(i, 1) - halfY, box.value(i, constant$0()) - halfZ, box.value(i, constant$17()) + halfX, box.value(i, constant$41()) + halfY, box.value(i, constant$42()) + halfZ)) {
               return false;
            }
         }

         for (int i = 0; i < box.edgeCount(); ++i) {
            if (blocksRay(box, i, centerX, centerY, centerZ, this.reachVector, sweep, halfX, halfY, halfZ)) {
               return false;
            }
         }

         return true;
      }

      return false;
   }

   /**
    * Compares squared distance with the squared Z span of the region. With `inside` it requires
    * even the farthest per-axis gap between the region and the box to be inside reach. Without it,
    * it requires even the nearest gap to lie beyond reach. Example: region x from 1 to 5 and box x
    * from 3 to 4 give a far gap of max(2, 1) = 2 before the margin.
    */
   private static boolean checkSide(ReachRegion box, int index, boolean inside, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
      double boxMinX = box.value(index, 0);
      double boxMinY = box.value(index, 1);
      double boxMinZ = box.value(index, constant$20());
      double boxMaxX = box.value(index, constant$21());
      double boxMaxY = box.value(index, constant$22());
      double boxMaxZ = box.value(index, constant$23());
      double reachSq = box.spanZ() * box.spanZ();
      // The floor and margin on each axis keep an axis that lies fully inside the box from
      // contributing a negative gap.
      if (inside) {
         double dxMin = Math.max(Math.max(boxMinX - minX, maxX - boxMaxX), constant$10()) + constant$27();
         double dyMin = Math.max(Math.max(boxMinY - minY, maxY - boxMaxY), constant$8()) + constant$26();
         double dzMin = Math.max(Math.max(boxMinZ - minZ, maxZ - boxMaxZ), constant$10()) + constant$27();
         return dxMin * dxMin + dyMin * dyMin + dzMin * dzMin < reachSq;
      } else {
         // Example: region x 0 to 1, box x 3 to 4 gives max(3−1, 0−4) = 2 before the margin is
         // taken off, then it is floored.
         double dxMin = Math.max(Math.max(boxMinX - maxX, minX - boxMaxX) - constant$26(), constant$10());
         double dyMin = Math.max(Math.max(boxMinY - maxY, minY - boxMaxY) - constant$27(), constant$8());
         double dzMin = Math.max(Math.max(boxMinZ - maxZ, minZ - boxMaxZ) - constant$26(), constant$10());
         return dxMin * dxMin + dyMin * dyMin + dzMin * dzMin > reachSq;
      }
   }

   /**
    * Returns the ray parameter at which every point of the region reaches the face on side `side`,
    * or a failure sentinel. It checks the approach direction, that the exit fits within `radius`,
    * and that the swept region stays strictly inside the face on the other two axes. With
    * snapping, both ends must also fall on the same scaled grid cell relative to the anchor.
    */
   private double computeTime(double faceMinX, double faceMinY, double faceMinZ, double faceMaxX, double faceMaxY, double faceMaxZ, int side, int anchorX, int anchorY, int anchorZ, double minX, double minY, double minZ, double maxX, double maxY, double maxZ, double radius, boolean snapToPixels) {
      // sides 0 and 1 lie on the vertical axis
      int axis;
      if (side == 0 || side == 1) {
         axis = 1;
      } else {
         // Sides equal to `constant$20()` or `constant$37()` use axis `constant$20()`; every other
         // side maps to axis 0.
         axis = side != constant$20() && side != constant$37() ? 0 : constant$20();
      }

      // Even sides use the face's min plane and need positive travel toward it; odd sides use the
      // max plane and need negative travel.
      boolean locked = (side & 1) == 0;
      double coef = this.reachVector.component(axis);
      double low = axis == 0 ? minX : (axis == 1 ? minY : minZ);
      double high = axis == 0 ? maxX : (axis == 1 ? maxY : maxZ);
      double plane = locked ? (axis == 0 ? faceMinX : (axis == 1 ? faceMinY : faceMinZ)) : (axis == 0 ? faceMaxX : (axis == 1 ? faceMaxY : faceMaxZ));
      double tEnter;
      double tExit;
      if (locked) {
         // The region must lie fully below the plane by a margin; otherwise no sweep along this
         // axis can reach the face.
         if (!(high < plane - constant$43()) || !(coef > constant$26())) {
            return constant$40();
         }

         // Example: plane 10, region 2 to 4 and coef 2 give about (10−4)/2 = 3 for entry and
         // (10−2)/2 = 4 for exit, before margins; entry is floored by a linked constant.
         tEnter = Math.max(constant$10(), (plane - high - constant$27()) / coef);
         tExit = (plane - low + constant$44()) / coef;
      } else {
         // The mirrored case: the region must lie above the max plane and travel must be negative.
         if (!(low > plane + constant$27()) || !(coef < constant$45())) {
            return constant$16();
         }

         tEnter = Math.max(constant$7(), (plane - low + constant$44()) / coef);
         tExit = (plane - high - constant$26()) / coef;
      }

      // Squared length of `reachVector`, so that `tExit` times it can be compared to `maxLen`
      // without a square root.
      double reachLen = this.reachVector.x() * this.reachVector.x() + this.reachVector.y() * this.reachVector.y() + this.reachVector.z() * this.reachVector.z();
      double maxLen = radius - constant$27();
      // Fails when the margin-reduced radius is not positive or when the latest arrival lies
      // beyond it.
      if (maxLen > constant$8() && tExit * tExit * reachLen < maxLen * maxLen) {
         for (int i = 0; i < constant$21(); ++i) {
            if (i != axis) {
               double sp = i == 0 ? minX : (i == 1 ? minY : minZ);
               double ep = i == 0 ? maxX : (i == 1 ? maxY : maxZ);
               double sf = i == 0 ? faceMinX : (i == 1 ? faceMinY : faceMinZ);
               double ef = i == 0 ? faceMaxX : (i == 1 ? faceMaxY : faceMaxZ);
               double cm = this.reachVector.component(i);
               // The swept extent on another axis spans from the region's low edge, moved by the
               // ray over whichever time is earlier in that direction, to its high edge moved over
               // the later time, with margins.
               double rs = sp + (cm >= constant$10() ? tEnter : tExit) * cm - constant$27();
               double re = ep + (cm >= constant$8() ? tExit : tEnter) * cm + constant$27();
               // The swept extent must stay strictly inside the face's range; touching an edge
               // fails.
               if (!(rs > sf) || !(re < ef)) {
                  return constant$16();
               }

               // With snapping, both ends must give equal floats and equal floored scaled offsets
               // from the anchor, or a distinct sentinel is returned.
               if (snapToPixels) {
                  int o = i == 0 ? anchorX : (i == 1 ? anchorY : anchorZ);
                  if (Float.compare((float) (rs - o), (float) (re - o)) != 0) {
                     return constant$46();
                  }

                  if ((int) Math.floor((rs - o) * constant$47()) != (int) Math.floor((re - o) * constant$48())) {
                     return constant$40();
                  }
               }
            }
         }

         // Success returns the exit time, the moment by which every point of the region has
         // arrived.
         return tExit;
      }

      return constant$16();
   }

   /**
    * Unit box at the given block coordinates, extended along one axis by a linked offset chosen by
    * `side`. `Math.min` and `Math.max` keep the box valid whether the offset is positive or
    * negative.
    */
   private static BoundingBox expandedBox(int ix, int iy, int iz, int side) {
      int ex;
      if (side == constant$22()) {
         ex = constant$49();
      } else if (side == constant$42()) {
         ex = 1;
      } else {
         ex = 0;
      }

      int ey;
      if (side == 0) {
         ey = constant$49();
      } else if (side == 1) {
         ey = 1;
      } else {
         ey = 0;
      }

      int ez;
      if (side == constant$19()) {
         ez = constant$50();
      } else if (side == constant$21()) {
         ez = 1;
      } else {
         ez = 0;
      }

      // The Y top uses two linked double offsets instead of the integer +1 used on X and Z.
      return new BoundingBox(Math.min(ix, ix + ex), Math.min(iy, iy + ey), Math.min(iz, iz + ez), Math.max(ix + 1, ix + ex + 1), Math.max(iy + constant$51(), iy + ey + constant$52()), Math.max(iz + 1, iz + ez + 1));
   }

   /**
    * True when the ray hits any face box or any edge box of the entry, each grown by the padding.
    * The first hit returns at once.
    */
   private static boolean blocksRay(ReachRegion box, int edgeIdx, double originX, double originY, double originZ, Vec3 direction, double reach, double padX, double padY, double padZ) {
      int faces = box.faceCount(edgeIdx);

      for (int i = 0; i < faces; ++i) {
         if (rayHits(originX, originY, originZ, direction, reach, box.coord(edgeIdx, i, 0) - padX, box.coord(edgeIdx, i, 1) - padY, box.coord(edgeIdx, i, constant$0()) - padZ, box.coord(edgeIdx, i, constant$17()) + padX, box.coord(edgeIdx, i, constant$41()) + padY, box.coord(edgeIdx, i, constant$42()) + padZ)) {
            return true;
         }
      }

      int edges = box.edgeCountOf(edgeIdx);

      for (int i = 0; i < edges; ++i) {
         if (rayHits(originX, originY, originZ, direction, reach, box.edgeValue(edgeIdx, i, 0) - padX, box.edgeValue(edgeIdx, i, 1) - padY, box.edgeValue(edgeIdx, i, constant$0()) - padZ, box.edgeValue(edgeIdx, i, constant$17()) + padX, box.edgeValue(edgeIdx, i, constant$41()) + padY, box.edgeValue(edgeIdx, i, constant$42()) + padZ)) {
            return true;
         }
      }

      return false;
   }

   // slab test of a ray segment against an axis-aligned box
   private static boolean rayHits(double originX, double originY, double originZ, Vec3 direction, double reach, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
      // Each axis narrows the interval from the start value up to `reach`. Example: slab intervals
      // of 2 to 4 on one axis and 5 to 6 on another leave tMin 5 above tMax 4, so the ray misses.
      double tMin = constant$8();
      double tMax = reach;

      for (int axis = 0; axis < constant$17(); ++axis) {
         double originV = axis == 0 ? originX : (axis == 1 ? originY : originZ);
         double dirV = direction.component(axis);
         double minV = axis == 0 ? minX : (axis == 1 ? minY : minZ);
         double maxV = axis == 0 ? maxX : (axis == 1 ? maxY : maxZ);
         // A direction component near zero has no slab crossing; the ray stays inside that slab
         // only if the origin already lies within it.
         if (Math.abs(dirV) < constant$53()) {
            if (originV < minV || originV > maxV) {
               return false;
            }
         } else {
            double inv = constant$31() / dirV;
            double t0 = (minV - originV) * inv;
            double t1 = (maxV - originV) * inv;
            // The swap orders entry and exit when the direction component is negative.
            if (t0 > t1) {
               double swap = t0;
               t0 = t1;
               t1 = swap;
            }

            if (t0 > tMin) {
               tMin = t0;
            }

            if (t1 < tMax) {
               tMax = t1;
            }

            // Leaves early once the interval is empty.
            if (tMin > tMax) {
               return false;
            }
         }
      }

      // Reaching here means every axis overlapped within `reach`.
      return tMin <= tMax;
   }

   /**
    * Enumerates feasible points of the box under a budget, groups the distinct transforms by their
    * evaluated outcome, and adds one candidate per outcome. It returns false when the budget runs
    * out or the distinct count exceeds a limit; in that case the caller treats the sweep as
    * incomplete.
    */
   private boolean searchPoints(SpriteState segment, Searcher searcher, BoundingBox2 shape, List sensors) {
      TransformChain body = segment.bodyRef();
      Vec3 facing = segment.owner().physics.facing;
      Map<Transform2, Vec3> states = new LinkedHashMap<>();
      // Budget shrinks with body length; `Math.max(1, …)` avoids division by zero for a
      // zero-length body. Example: length 4 gives min(`constant$54()`, `constant$55()`/4).
      int[] remaining = new int[]{Math.min(constant$54(), constant$55() / Math.max(1, body.getLength()))};
      boolean[] truncated = new boolean[]{false};
      // The predicate returns false to stop the search. It stops when the budget is spent, which
      // also sets `truncated`, or when the distinct count passes `constant$56()`.
      RangeFinder.searchWhere(searcher, shape, sensors, (Predicate<Vec3>) point -> {
         if (remaining[0] == 0) {
            truncated[0] = true;
            return false;
         }

         --remaining[0];
         // Keeps the first raw point seen for each distinct transform as its sample.
         states.putIfAbsent(body.evaluate(point), point);
         return states.size() <= constant$56();
      }, this.world);
      // A truncated search never adds candidates, because its groups would be incomplete.
      if (truncated[0]) {
         return false;
      } else if (states.size() > constant$57()) {
         return false;
      } else if (states.isEmpty()) {
         return true;
      }

      Map<RouteGate, Set<Transform2>> groups = new LinkedHashMap<>();
      Map<RouteGate, SearchContext> results = new HashMap<>();
      Map<RouteGate, Vec3> samples = new HashMap<>();

      // One step per distinct transform; evaluations go through the cache, so repeated transforms
      // from other boxes cost nothing more.
      for (Map.Entry<Transform2, Vec3> entry : states.entrySet()) {
         segment.applyStep(1);
         SearchContext result = this.evaluatePosition(entry.getKey(), facing);
         // Groups follow first-seen order; the first result and sample per outcome are kept for
         // the candidate.
         groups.computeIfAbsent(result.state(), gate -> new LinkedHashSet<>()).add(entry.getKey());
         results.putIfAbsent(result.state(), result);
         samples.putIfAbsent(result.state(), entry.getValue());
      }

      // A single outcome keeps the original sensors, since no filter is needed to separate it.
      if (groups.size() == 1) {
         Map.Entry<RouteGate, Set<Transform2>> single = groups.entrySet().iterator().next();
         Vec3 sample = samples.get(single.getKey());
         this.addCandidate(new SpriteState(shape, sensors, body, segment.owner(), sample), results.get(single.getKey()));
         return true;
      }

      int total = states.size();

      for (Map.Entry<RouteGate, Set<Transform2>> entry : groups.entrySet()) {
         RouteGate key = entry.getKey();
         // Each outcome gets an extra sensor that restricts the body to that outcome's transforms
         // out of `total`, so the branch segments do not overlap.
         Constraint filter = ConstraintFactory.makeCountingFilter(body, entry.getValue(), total);
         // Charges as many steps as the sensors copied into the branch list.
         segment.applyStep(sensors.size());
         List branchSensors = new ArrayList<>(sensors.size() + 1);
         branchSensors.addAll(sensors);
         branchSensors.add(filter);
         this.addCandidate(new SpriteState(shape, branchSensors, body, segment.owner(), samples.get(key)), results.get(key));
      }

      return true;
   }

   /**
    * Merges segments with the same outcome into one pending entry; the first result stored for a
    * key is kept.
    */
   private void addCandidate(SpriteState segment, SearchContext result) {
      // Without the override flag every owner shares index 0, so equal outcomes from different
      // owners merge.
      CountedState statesKey = new CountedState(this.overrideFlag ? this.stateIndex : 0, result.state());
      SearchState candidate = this.pendingResults.get(statesKey);
      if (candidate == null) {
         candidate = new SearchState(result);
         this.pendingResults.put(statesKey, candidate);
      }

      candidate.enqueue(segment);
   }

   /**
    * Moves `context` to the position and facing and classifies what it targets there. Results are
    * memoized per state index, so a cache hit returns without moving the player.
    */
   private SearchContext evaluatePosition(Transform2 position, Vec3 facing) {
      RouteTarget key = new RouteTarget(this.stateIndex, position, facing);
      SearchContext cached = this.resultCache.get(key);
      if (cached != null) {
         return cached;
      }

      NodeState playerInner = this.context.physics;
      PathPlanner.applyState(playerInner, position);
      playerInner.facing = facing;
      playerInner.placement = this.sourceState;
      this.context.worldState.moveActive(position.positionX(), position.positionY(), position.positionZ());
      InteractAction target = this.context.triggerHandler.targetOf(this.context);
      RouteGate state = this.classifyTarget(target, position);
      // Records `currentPlayer`, so `applyResult` later copies the state of the owner that
      // produced the result.
      SearchContext result = new SearchContext(state, target, this.currentPlayer, position, facing);
      this.resultCache.put(key, result);
      return result;
   }

   /**
    * Turns the raw target into an outcome key. No target becomes the shared `RouteNone`, a block
    * becomes a `RouteOption`, and anything else is cast to `EntityTarget` and becomes a
    * `RouteStop`; a target of another type would throw `ClassCastException`.
    */
   private RouteGate classifyTarget(InteractAction target, Transform2 position) {
      if (target == null) {
         return RouteNone.INSTANCE;
      }

      if (target instanceof ShapeSnapshot) {
         ShapeSnapshot block = (ShapeSnapshot) target;
         // Extra hit detail is computed only when the snapshot has a surface and the block matches
         // it.
         boolean shieldTarget = this.options.surface() != null && block.matchesPosition(this.options.surface());
         int stepX = 0;
         int stepY = 0;
         int stepZ = 0;
         Vec3 right = null;
         if (this.options.surface() != null && shieldTarget) {
            // The hit point inside the block is quantized per axis by linked scale factors, so
            // outcomes differing only below that step compare equal.
            stepX = (int) Math.floor((block.hitX() - block.blockX()) * constant$58());
            stepY = (int) Math.floor((block.hitY() - block.blockY()) * constant$47());
            stepZ = (int) Math.floor((block.hitZ() - block.blockZ()) * constant$48());
            // `right` keeps the position only when the player's box overlaps the space in front of
            // the hit face.
            if (this.context.physics.boundingBox().intersectsBox(expandedBox(block.blockX(), block.blockY(), block.blockZ(), block.face()))) {
               right = new Vec3(position.positionX(), position.positionY(), position.positionZ());
            }
         }

         // `canPlace` is consulted only with the debug flag set; otherwise `checkBlocks` is false.
         boolean checkBlocks = this.debugFlag && this.context.triggerHandler.canPlace(this.context, block.blockX(), block.blockY(), block.blockZ(), ChunkContext.DEFAULT);
         return new RouteOption(block.blockX(), block.blockY(), block.blockZ(), block.face(), block.detail(), block.kind(), shieldTarget, stepX, stepY, stepZ, right, checkBlocks);
      }

      EntityTarget entityTarget = (EntityTarget) target;
      int rangeMask = this.attackRangeMask(entityTarget);
      boolean ready = true;
      // Readiness is looked up only when the snapshot has a velocity, surface or shape; otherwise
      // it stays true.
      if (this.options.velocity() != null || this.options.surface() != null || this.options.shape() != null) {
         if (this.cachedBox == null) {
            this.cachedBox = new ReachRegion(this.world);
         }

         this.context.triggerHandler.collectBox(this.context, this.cachedBox, constant$59());
         int slotIndex = this.cachedBox.indexOfSlot(entityTarget.slot());
         // A slot not found in the collected region counts as not ready.
         ready = slotIndex >= 0 && this.cachedBox.isReady(slotIndex);
      }

      // Requires a snapshot shape whose entity matches the target slot; when the shape has bounds,
      // the handler must also report them compatible.
      boolean onRope = this.options.shape() != null && this.options.shape().entity() == entityTarget.slot() && (this.options.shape().bounds() == null || this.context.triggerHandler.isCompatible(this.context, entityTarget, this.options.shape().bounds()));
      // The target's source is recorded only when the shape has bounds and the rope check passed;
      // otherwise it is null.
      Vec3 entityPos = this.options.shape() != null && this.options.shape().bounds() != null && onRope ? entityTarget.source() : null;
      return new RouteStop(entityTarget.slot(), rangeMask, ready, onRope, entityPos);
   }

   // packs, per hotbar slot holding an attack-range item, the resolved attack kind into a bit mask
   private int attackRangeMask(EntityTarget target) {
      // Without range search no slots are probed, and the mask is 0.
      if (!this.useRangeSearch) {
         return 0;
      }

      // The target and selected slot are saved because probing changes both; the finally block
      // restores them.
      InteractAction savedTarget = this.context.entityData.lastPacket;
      int slot = this.context.container.selectedSlot();
      // Set so that `getEquipment` resolves against this target.
      this.context.entityData.lastPacket = target;
      int mask = 0;

      try {
         for (int i = 0; i < constant$60(); ++i) {
            if (this.context.container.itemAt(i).hasComponent(ComponentTypes.ATTACK_RANGE)) {
               this.context.container.selectSlot(i);
               // Each matching slot stores (ordinal + 1) at bit offset `constant$0()` × i. The + 1
               // lets a zero field mean no matching item. Example: ordinal 2 in slot 3 adds 3
               // shifted left by `constant$0()` × 3.
               mask |= this.context.triggerHandler.getEquipment(this.context).type().ordinal() + 1 << constant$0() * i;
            }
         }

         // The item at a linked index is probed by temporarily placing it in the selected slot.
         Actor offHand = this.context.container.itemAt(constant$61());
         if (offHand.hasComponent(ComponentTypes.ATTACK_RANGE)) {
            Actor oldMain = this.context.container.itemAt(slot);
            this.context.container.selectSlot(slot);
            // Putting the item in the selected slot lets `getEquipment` read it as held; the inner
            // finally puts the original back.
            this.context.container.setItem(slot, offHand);

            try {
               mask |= this.context.triggerHandler.getEquipment(this.context).type().ordinal() + 1 << constant$62();
            } finally {
               this.context.container.setItem(slot, oldMain);
            }
         }
      } finally {
         // Runs even if a probe throws, so the selected slot and `lastPacket` are left as they
         // were found.
         this.context.container.selectSlot(slot);
         this.context.entityData.lastPacket = savedTarget;
      }

      return mask;
   }

   /**
    * Lazily links an int through the bootstrap handle and caches it in cell 0. It is used as a
    * capacity, an index, a ray-box coordinate index and the bit-field width in `attackRangeMask`.
    */
   private static int constant$0() {
      Linkage$ linked = Linkage$.cells.get(0);
      if (linked == null) {
         try {
            // Passes the lookup, a name, the requested type and two numeric arguments to the
            // bootstrap. A `LinkageError` raised while resolving `handle$0` is also caught here.
            linked = Linkage$.keep(0,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", int.class, 1477131495059965050L,
                  1982141099), null);
         } catch (LinkageError error) {
            // A failure is cached too, so every later call rethrows the same error instead of
            // retrying.
            linked = Linkage$.keep(0, null, error);
         }
      }
      // `get` rethrows any cached error; otherwise the value is unboxed to the requested type.
      return (int) linked.get();
   }

   /**
    * Resolves the static bootstrap method `a` on `ConstantBootstrap` with the type from `type$0`
    * and caches the handle in cell 1.
    */
   private static MethodHandle handle$0() {
      Linkage$ linked = Linkage$.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", type$0()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into a matching `LinkageError` subtype by `failure`
            // before being cached.
            linked = Linkage$.keep(1, null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linked = Linkage$.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Type of the bootstrap: lookup, name, class, long and int in, `Object` out.
    */
   private static MethodType type$0() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Cell 6; the int is the extra inventory slot checked in `hasRangeItem`.
    */
   private static int constant$5() {
      Linkage$ linked = Linkage$.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage$.keep(6,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", int.class, -8080608816986260959L,
                  -574889027), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(6, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 7; the int is the upper bound of the slot scan in `hasRangeItem`.
    */
   private static int constant$6() {
      Linkage$ linked = Linkage$.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage$.keep(7,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", int.class, -9195418595732829444L,
                  -1951755493), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(7, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 8; a double used as a transform component and as the success threshold for `computeTime`
    * results.
    */
   private static double constant$7() {
      Linkage$ linked = Linkage$.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage$.keep(8,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", double.class, 4030485568656315598L,
                  -1999636417), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(8, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 9; a double used as a transform component, the start of `rayHits` intervals, and a floor
    * in `checkSide`.
    */
   private static double constant$8() {
      Linkage$ linked = Linkage$.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage$.keep(9,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", double.class, -8401853639379732991L,
                  1186143190), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(9, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 10; a double used as a transform component in `enterState`, `resetToBase` and
    * `computeBox`.
    */
   private static double constant$9() {
      Linkage$ linked = Linkage$.cells.get(10);
      if (linked == null) {
         try {
            linked = Linkage$.keep(10,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", double.class, 4362486698589787669L,
                  106403630), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(10, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 11; a double used as a transform component and as a per-axis floor in `checkSide` and
    * `computeTime`.
    */
   private static double constant$10() {
      Linkage$ linked = Linkage$.cells.get(11);
      if (linked == null) {
         try {
            linked = Linkage$.keep(11,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", double.class, 1075152817193152283L,
                  -1181342661), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(11, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 12; the float passed to `triggerHandler.sample` when measuring `eyeOffset`.
    */
   private static float constant$11() {
      Linkage$ linked = Linkage$.cells.get(12);
      if (linked == null) {
         try {
            linked = Linkage$.keep(12,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", float.class, 4537748642335880276L,
                  -1171178317), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(12, null, error);
         }
      }
      return (float) linked.get();
   }

   /**
    * Cell 13; the state index for the base player and the axis returned by `widestAxis` when none
    * qualifies.
    */
   private static int constant$12() {
      Linkage$ linked = Linkage$.cells.get(13);
      if (linked == null) {
         try {
            linked = Linkage$.keep(13,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", int.class, 1709046727952699136L,
                  -918512473), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(13, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 14; the axis `expand` uses when not choosing the widest one.
    */
   private static int constant$13() {
      Linkage$ linked = Linkage$.cells.get(14);
      if (linked == null) {
         try {
            linked = Linkage$.keep(14,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", int.class, -5427715553118158894L,
                  -1442231261), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(14, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 15; the depth limit for recursive splitting in `expand`.
    */
   private static int constant$14() {
      Linkage$ linked = Linkage$.cells.get(15);
      if (linked == null) {
         try {
            linked = Linkage$.keep(15,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", int.class, 8254660774146222632L,
                  1596353431), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(15, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 16; the factor applied to a min+max sum for the split point and the Z center.
    */
   private static double constant$15() {
      Linkage$ linked = Linkage$.cells.get(16);
      if (linked == null) {
         try {
            linked = Linkage$.keep(16,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", double.class, 740345020314095417L,
                  -63315445), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(16, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 17; the starting best width in `widestAxis` and a failure return of `computeTime`.
    */
   private static double constant$16() {
      Linkage$ linked = Linkage$.cells.get(17);
      if (linked == null) {
         try {
            linked = Linkage$.keep(17,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", double.class, -5723088815315958764L,
                  -1897674894), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(17, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 18; the axis-loop bound in `widestAxis` and `rayHits`, also used as a coordinate index.
    */
   private static int constant$17() {
      Linkage$ linked = Linkage$.cells.get(18);
      if (linked == null) {
         try {
            linked = Linkage$.keep(18,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", int.class, -1017848009561567715L,
                  816567201), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(18, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 19; the factor for the midpoint in `widestAxis` and the Y center and half-extent.
    */
   private static double constant$18() {
      Linkage$ linked = Linkage$.cells.get(19);
      if (linked == null) {
         try {
            linked = Linkage$.keep(19,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", double.class, -9097857706707512186L,
                  -1605751284), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(19, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 20; used as an array index and as a side value in `expandedBox`.
    */
   private static int constant$19() {
      Linkage$ linked = Linkage$.cells.get(20);
      if (linked == null) {
         try {
            linked = Linkage$.keep(20,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", int.class, -6742384187687740224L,
                  1531156141), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(20, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 21; used as an array index, a side value in `computeTime`, and an axis number.
    */
   private static int constant$20() {
      Linkage$ linked = Linkage$.cells.get(21);
      if (linked == null) {
         try {
            linked = Linkage$.keep(21,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", int.class, 2962050585339993042L,
                  -789560829), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(21, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 22; used as an array index, the axis-loop bound in `computeTime`, and a side in
    * `expandedBox`.
    */
   private static int constant$21() {
      Linkage$ linked = Linkage$.cells.get(22);
      if (linked == null) {
         try {
            linked = Linkage$.keep(22,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", int.class, -88366897413604587L,
                  -391918381), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(22, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 23; used as an array index and as a side value in `expandedBox`.
    */
   private static int constant$22() {
      Linkage$ linked = Linkage$.cells.get(23);
      if (linked == null) {
         try {
            linked = Linkage$.keep(23,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", int.class, -2422790657643260250L,
                  89583275), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(23, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 24; used as an array index into the bounds arrays.
    */
   private static int constant$23() {
      Linkage$ linked = Linkage$.cells.get(24);
      if (linked == null) {
         try {
            linked = Linkage$.keep(24,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", int.class, -3479365977579570017L,
                  -1300109452), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(24, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 25; the factor for the X center in `resolveLeaf` and `computeBox`.
    */
   private static double constant$24() {
      Linkage$ linked = Linkage$.cells.get(25);
      if (linked == null) {
         try {
            linked = Linkage$.keep(25,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", double.class, 6042471889495614470L,
                  -659922440), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(25, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 26; the scale for the X and Z half-extents in `resolveLeaf`.
    */
   private static double constant$25() {
      Linkage$ linked = Linkage$.cells.get(26);
      if (linked == null) {
         try {
            linked = Linkage$.keep(26,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", double.class, 1444604793028041093L,
                  1134533597), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(26, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 27; one of the small margins added to half-extents and used in `checkSide` and
    * `computeTime`.
    */
   private static double constant$26() {
      Linkage$ linked = Linkage$.cells.get(27);
      if (linked == null) {
         try {
            linked = Linkage$.keep(27,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", double.class, 1147084171364732411L,
                  -1896392345), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(27, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 28; the other small margin used alongside cell 27.
    */
   private static double constant$27() {
      Linkage$ linked = Linkage$.cells.get(28);
      if (linked == null) {
         try {
            linked = Linkage$.keep(28,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", double.class, 1415163968346147893L,
                  660859271), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(28, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 29; used as an array and coordinate index.
    */
   private static int constant$28() {
      Linkage$ linked = Linkage$.cells.get(29);
      if (linked == null) {
         try {
            linked = Linkage$.keep(29,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", int.class, 6139941256981127234L,
                  -1939592398), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(29, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 30; an interpolation factor in `computeBounds` and a margin in `computeBox`.
    */
   private static double constant$29() {
      Linkage$ linked = Linkage$.cells.get(30);
      if (linked == null) {
         try {
            linked = Linkage$.keep(30,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", double.class, 2025349317131240804L,
                  1862901871), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(30, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 31; the paired interpolation factor and another `computeBox` margin.
    */
   private static double constant$30() {
      Linkage$ linked = Linkage$.cells.get(31);
      if (linked == null) {
         try {
            linked = Linkage$.keep(31,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", double.class, 6046456998422398199L,
                  1091683595), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(31, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 32; a vertical interpolation factor and the numerator of the inverse direction in
    * `rayHits`.
    */
   private static double constant$31() {
      Linkage$ linked = Linkage$.cells.get(32);
      if (linked == null) {
         try {
            linked = Linkage$.keep(32,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", double.class, -2560338267000654086L,
                  2042930791), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(32, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 33; the other vertical interpolation factor and a `computeBox` margin.
    */
   private static double constant$32() {
      Linkage$ linked = Linkage$.cells.get(33);
      if (linked == null) {
         try {
            linked = Linkage$.keep(33,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", double.class, -2104563650231292095L,
                  818453489), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(33, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 34; the length of the bounds array and the number of sides tried in `checkStop`.
    */
   private static int constant$33() {
      Linkage$ linked = Linkage$.cells.get(34);
      if (linked == null) {
         try {
            linked = Linkage$.keep(34,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", int.class, -7989579551032355980L,
                  411776733), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(34, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 35; an index into the bounds array and the length of the ranges array in `checkGate`.
    */
   private static int constant$34() {
      Linkage$ linked = Linkage$.cells.get(35);
      if (linked == null) {
         try {
            linked = Linkage$.keep(35,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", int.class, -8077886362358295792L,
                  -2118948240), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(35, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 36; an index into the bounds array.
    */
   private static int constant$35() {
      Linkage$ linked = Linkage$.cells.get(36);
      if (linked == null) {
         try {
            linked = Linkage$.keep(36,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", int.class, -3560327649236697338L,
                  1741930297), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(36, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 37; an index into the bounds array.
    */
   private static int constant$36() {
      Linkage$ linked = Linkage$.cells.get(37);
      if (linked == null) {
         try {
            linked = Linkage$.keep(37,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", int.class, -6209317908907755373L,
                  -122440777), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(37, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 38; a coordinate index and a side value in `computeTime`.
    */
   private static int constant$37() {
      Linkage$ linked = Linkage$.cells.get(38);
      if (linked == null) {
         try {
            linked = Linkage$.keep(38,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", int.class, -9100371377921397352L,
                  -1315440711), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(38, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 39; a coordinate index into region values.
    */
   private static int constant$38() {
      Linkage$ linked = Linkage$.cells.get(39);
      if (linked == null) {
         try {
            linked = Linkage$.keep(39,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", int.class, -293250126263134364L,
                  -1206900472), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(39, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 40; a coordinate index into region values.
    */
   private static int constant$39() {
      Linkage$ linked = Linkage$.cells.get(40);
      if (linked == null) {
         try {
            linked = Linkage$.keep(40,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", int.class, 7130710078203126562L,
                  -992231436), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(40, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 41; the failure sentinel from `computeTime` and the initial endpoint in `checkStop`.
    */
   private static double constant$40() {
      Linkage$ linked = Linkage$.cells.get(41);
      if (linked == null) {
         try {
            linked = Linkage$.keep(41,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", double.class, 359416562178401846L,
                  2029826584), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(41, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 42; a coordinate index in `checkStop` and `blocksRay`.
    */
   private static int constant$41() {
      Linkage$ linked = Linkage$.cells.get(42);
      if (linked == null) {
         try {
            linked = Linkage$.keep(42,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", int.class, -8507522926790823254L,
                  2021945603), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(42, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 43; a coordinate index and a side value in `expandedBox`.
    */
   private static int constant$42() {
      Linkage$ linked = Linkage$.cells.get(43);
      if (linked == null) {
         try {
            linked = Linkage$.keep(43,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", int.class, -5407084812740390018L,
                  -1147700972), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(43, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 44; the clearance between the region and the plane required in `computeTime`.
    */
   private static double constant$43() {
      Linkage$ linked = Linkage$.cells.get(44);
      if (linked == null) {
         try {
            linked = Linkage$.keep(44,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", double.class, -7564041936934523408L,
                  -73317847), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(44, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 45; the margin added to the entry and exit times in `computeTime`.
    */
   private static double constant$44() {
      Linkage$ linked = Linkage$.cells.get(45);
      if (linked == null) {
         try {
            linked = Linkage$.keep(45,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", double.class, 7357276460807661242L,
                  -1877445135), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(45, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 46; the bound that the travel component must fall below on odd sides in `computeTime`.
    */
   private static double constant$45() {
      Linkage$ linked = Linkage$.cells.get(46);
      if (linked == null) {
         try {
            linked = Linkage$.keep(46,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", double.class, -7881784069581522409L,
                  1595329942), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(46, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 47; the sentinel `computeTime` returns when snapped float ends differ.
    */
   private static double constant$46() {
      Linkage$ linked = Linkage$.cells.get(47);
      if (linked == null) {
         try {
            linked = Linkage$.keep(47,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", double.class, -3213224031769666206L,
                  -91532463), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(47, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 48; a grid scale for snapping and for the quantized Y hit offset.
    */
   private static double constant$47() {
      Linkage$ linked = Linkage$.cells.get(48);
      if (linked == null) {
         try {
            linked = Linkage$.keep(48,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", double.class, -1818120353181308744L,
                  -1120676167), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(48, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 49; a grid scale for snapping and for the quantized Z hit offset.
    */
   private static double constant$48() {
      Linkage$ linked = Linkage$.cells.get(49);
      if (linked == null) {
         try {
            linked = Linkage$.keep(49,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", double.class, 8761933396536254098L,
                  -1131050732), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(49, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 50; an offset used by `expandedBox` for two side values.
    */
   private static int constant$49() {
      Linkage$ linked = Linkage$.cells.get(50);
      if (linked == null) {
         try {
            linked = Linkage$.keep(50,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", int.class, -8043982055298169279L,
                  -1983441845), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(50, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 51; the Z offset used by `expandedBox` for one side value.
    */
   private static int constant$50() {
      Linkage$ linked = Linkage$.cells.get(51);
      if (linked == null) {
         try {
            linked = Linkage$.keep(51,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", int.class, -65994251154279889L,
                  -113170422), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(51, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 52; the first Y top offset in `expandedBox`.
    */
   private static double constant$51() {
      Linkage$ linked = Linkage$.cells.get(52);
      if (linked == null) {
         try {
            linked = Linkage$.keep(52,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", double.class, -1913776043011599677L,
                  366904511), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(52, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 53; the second Y top offset in `expandedBox`.
    */
   private static double constant$52() {
      Linkage$ linked = Linkage$.cells.get(53);
      if (linked == null) {
         try {
            linked = Linkage$.keep(53,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", double.class, -5464518336520946555L,
                  781556821), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(53, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 54; the magnitude below which `rayHits` treats a direction component as parallel.
    */
   private static double constant$53() {
      Linkage$ linked = Linkage$.cells.get(54);
      if (linked == null) {
         try {
            linked = Linkage$.keep(54,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", double.class, 1620865067507151487L,
                  727034882), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(54, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 55; the upper cap on the point budget in `searchPoints`.
    */
   private static int constant$54() {
      Linkage$ linked = Linkage$.cells.get(55);
      if (linked == null) {
         try {
            linked = Linkage$.keep(55,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", int.class, 6898786345652224118L,
                  -273840377), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(55, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 56; the numerator divided by body length to size the point budget.
    */
   private static int constant$55() {
      Linkage$ linked = Linkage$.cells.get(56);
      if (linked == null) {
         try {
            linked = Linkage$.keep(56,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", int.class, 2953006349858027291L,
                  -735550717), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(56, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 57; the distinct-transform count past which enumeration in `searchPoints` stops.
    */
   private static int constant$56() {
      Linkage$ linked = Linkage$.cells.get(57);
      if (linked == null) {
         try {
            linked = Linkage$.keep(57,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", int.class, 7897761681611469377L,
                  1272330539), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(57, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 58; the distinct-transform count above which `searchPoints` gives up.
    */
   private static int constant$57() {
      Linkage$ linked = Linkage$.cells.get(58);
      if (linked == null) {
         try {
            linked = Linkage$.keep(58,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", int.class, 3060311809334956243L,
                  -806616953), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(58, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 59; the scale for the quantized X hit offset in `classifyTarget`.
    */
   private static double constant$58() {
      Linkage$ linked = Linkage$.cells.get(59);
      if (linked == null) {
         try {
            linked = Linkage$.keep(59,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", double.class, 6406389776938756783L,
                  1434393663), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(59, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Cell 60; the float passed to `collectBox` in `classifyTarget`.
    */
   private static float constant$59() {
      Linkage$ linked = Linkage$.cells.get(60);
      if (linked == null) {
         try {
            linked = Linkage$.keep(60,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", float.class, -5707116260323200924L,
                  193668366), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(60, null, error);
         }
      }
      return (float) linked.get();
   }

   /**
    * Cell 61; the number of slots probed in `attackRangeMask`.
    */
   private static int constant$60() {
      Linkage$ linked = Linkage$.cells.get(61);
      if (linked == null) {
         try {
            linked = Linkage$.keep(61,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", int.class, -4139056281768270065L,
                  -2105329319), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(61, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 62; the inventory index probed as the second hand in `attackRangeMask`.
    */
   private static int constant$61() {
      Linkage$ linked = Linkage$.cells.get(62);
      if (linked == null) {
         try {
            linked = Linkage$.keep(62,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", int.class, 1766051122774709227L,
                  -595200979), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(62, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Cell 63; the bit shift for the second-hand field in `attackRangeMask`.
    */
   private static int constant$62() {
      Linkage$ linked = Linkage$.cells.get(63);
      if (linked == null) {
         try {
            linked = Linkage$.keep(63,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", int.class, -6105110982883135209L,
                  446046415), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(63, null, error);
         }
      }
      return (int) linked.get();
   }

   // lazily resolved constants and handles, cached once per cell
   private static final class Linkage$ {
      /**
       * Sixty-four slots: cell 1 holds the bootstrap handle, and the other indices each hold one
       * linked constant.
       */
      static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(64);
      /**
       * Returned by `get` only when `error` is null.
       */
      final Object value;
      /**
       * A cached failure; when set, every `get` on this entry throws it.
       */
      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Stores an entry only if the cell is still empty, then returns whatever the cell holds.
       * Racing threads therefore all end up sharing the first stored entry.
       */
      static Linkage$ keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage$(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows the same error instance on each call for a failed cell.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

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
       * Invokes a bootstrap that takes a lookup first and at least two parameters, returning the
       * produced value converted to the requested class.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Rejects a bootstrap handle of the wrong shape before invoking it.
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // Passing the result through an identity handle of the requested type makes an
            // unconvertible value fail here, and that failure is wrapped as
            // `BootstrapMethodError`.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective failure onto the matching `LinkageError` type. A cause that is already a
       * `LinkageError` is returned as it is.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
         // Starts from `IncompatibleClassChangeError`; the checks below replace it for access,
         // missing-method and missing-field failures.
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
         // The cause is the exception's own cause when it has one, otherwise the exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
