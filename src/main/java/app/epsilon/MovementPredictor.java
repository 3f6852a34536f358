/*
 * Keeps a set of branching movement predictions, the PredictionPlayer branches in
 * stateTracker.players, and reconciles them against each incoming movement batch, teleport
 * confirmation, rotation, placement and attack sample. The update methods reset a shared group of
 * result fields (flagReason, groundFlag, sprintingFlag, tickDelay, flagged, lastSafeState,
 * needsReset, resultPosition, hasPending) and then recompute them, and callers read them back
 * through the getters. A separate look-ahead, predictionQueue together with stateBuffer, simulates
 * one branch forward to give a setback state or a position; resolveState, resolvePosition and
 * queryAt step it lazily through simulateNext and cache the result. queuePlacement stores an
 * EntryKey that the next updateTick merges in through simulateStep. The static helpers at the end
 * resolve numeric and string constants through method handles and keep each result, or its linkage
 * error, in a fixed slot of a shared atomic array.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.function.UnaryOperator;

public final class MovementPredictor {

	/**
	 * Player state taken from the ByteInput at construction; passed to
	 * MovementContext.applyCommands and to every MoveResolver built here.
	 */
	private final PlayerState worldView;
	/**
	 * One MovementSolver is created per predictor and handed to every MoveResolver this class
	 * builds, so they all share it.
	 */
	private final MovementSolver collisionCache;
	/**
	 * Counter supplied by the caller; the replay loops, branch collection and simulateFor add
	 * their steps, branch counts and simulations to it.
	 */
	private final StepCounter tickBudget;
	/**
	 * Shared context whose players pipeline holds the live branches; update methods publish their
	 * result by reassigning stateTracker.players, so a pipeline read before such a call is stale
	 * afterwards.
	 */
	private final MovementContext stateTracker;

	/**
	 * Advanced by longConst27 on every updateTick and passed to each MoveResolver; markStarted
	 * only accepts it while it still equals longConst9.
	 */
	private long lastUpdateTime;
	/**
	 * Branch count taken at the start of the last updateTick, before buildFlagMessage changes the
	 * pipeline; reported by buildState.
	 */
	private int tickCount;
	/**
	 * Set to longConst28 at the start of updateTick and overwritten from the TickRecorder once
	 * buildFlagMessage gets past its empty check; endTime follows the same pattern with
	 * longConst29.
	 */
	private long startTime;
	private long endTime;
	/**
	 * Both copied from the TickRecorder in buildFlagMessage and returned together by getTimeRange;
	 * they keep their earlier values on a tick whose pipeline was empty.
	 */
	private long lastMoveTime;
	private long timestamp;
	/**
	 * Set once by markStarted; buildState throws until then, and buildFlagMessage passes it into
	 * each new TickRecorder.
	 */
	private boolean initialized;

	/**
	 * Reason produced by the last update, null when there is none; simulateStep only merges a
	 * queued placement into the live branches while it is null.
	 */
	private String flagReason;
	private LocationRecord lastSafeState;
	private boolean needsReset;
	private AimCandidate resultPosition;
	/**
	 * Set only by propagate, to whether its collected result was flagged.
	 */
	private boolean hasPending;
	private boolean groundFlag;
	private boolean sprintingFlag;
	/**
	 * ReachState of the latest branch resolution; buildFlagMessage replaces it, simulateStep
	 * merges or replaces it, and its depth becomes tickDelay on ticks that leave predictions open.
	 */
	private ReachState idSource = new ReachState();
	/**
	 * Initialised from intConst4; the update paths reset it to intConst4, intConst16, intConst18
	 * or intConst19, and updateTick may then take it from idSource.
	 */
	private int tickDelay = intConst4();
	private boolean flagged;
	/**
	 * Whether the last branch collection reported open branches; while true, buildFlagMessage
	 * skips the setback and reason work and applyMoveBatch only adjusts hold and release.
	 */
	private boolean hasPredictions;
	/**
	 * Look-ahead navigation over a single branch, used to produce setback states and positions
	 * ahead of confirmed input.
	 */
	private final NavigationHistory predictionQueue = new NavigationHistory();
	/**
	 * Time-based sampling of the look-ahead branch; most queue operations are skipped or deferred
	 * while it is started.
	 */
	private final SampleTracker stateBuffer = new SampleTracker();

	/**
	 * Set by predictState when the look-ahead branch is detached, in which case predictState
	 * itself returns null.
	 */
	private AimCandidate pendingPosition;
	/**
	 * Recorder built by the latest buildFlagMessage. previousContext is filled from it only while
	 * null and cleared only by clearAll; pendingContext chooses which of the two the resolvers and
	 * refreshPredictions read.
	 */
	private TickRecorder currentContext;
	private TickRecorder previousContext;
	private TickRecorder pendingContext;
	/**
	 * Results of resolveState and resolvePosition, kept until clearCache or any method that
	 * rewinds, advances or resets the look-ahead clears them.
	 */
	private LocationRecord cachedState;
	private AimCandidate cachedPosition;
	/**
	 * simulateSegment sets this to true on a collision and never clears it, so each caller resets
	 * it just before a replay and reads it right after.
	 */
	private boolean collided;
	/**
	 * Request flag raised by collisions, teleports and placements; startSampling consumes it with
	 * one extra buffer advance, and updateTick folds it into prevGround and prevSprint.
	 */
	private boolean needsRecompute;

	/**
	 * Copies of needsRecompute taken in updateTick; resetToCurrent restores it from prevGround and
	 * rollbackToPrevious from prevSprint, which keeps accumulating while previousContext is set.
	 */
	private boolean prevGround;
	private boolean prevSprint;

	// Prepared by queuePlacement, consumed on the next updateTick
	private EntryKey pendingSnapshot;

	public TimeSpan getTimeRange() {
		return new TimeSpan(lastMoveTime, timestamp);
	}

	/**
	 * Fails with an IllegalStateException until markStarted has run; the last value is the live
	 * branch count, not tickCount.
	 */
	public Offsets buildState() {
		if (!initialized) {
			throw new IllegalStateException(stringConst7());
		}
		return new Offsets(lastUpdateTime, tickCount, startTime, endTime, stateTracker.players.size());
	}

	public void markStarted() {
		if (initialized) {
			return;
		}
		// Once it has succeeded markStarted does nothing more, but before that it throws if
		// lastUpdateTime has already moved away from longConst9.
		if (lastUpdateTime != longConst9()) {
			throw new IllegalStateException(stringConst10());
		}
		initialized = true;
	}

	/**
	 * Only wires dependencies; no branch or look-ahead state exists until the first update or
	 * startSampling.
	 */
	public MovementPredictor(ByteInput input, MovementContext context, StepCounter statsParam) {
		this.stateTracker = context;
		this.tickBudget = statsParam;
		this.worldView = input.playerState();
		this.collisionCache = new MovementSolver();
	}

	public String getFlagReason() {
		return flagReason;
	}

	public LocationRecord getSafeState() {
		return lastSafeState;
	}

	/**
	 * Resolves the setback state lazily and caches it. A pending context is preferred over
	 * currentContext, and an active sampling run is first brought up to date with simulateNext. An
	 * attached look-ahead branch supplies the state through peekEntry; otherwise the context's own
	 * safeState is used, which may itself be null.
	 */
	public LocationRecord resolveState() {
		if (cachedState != null)
			return cachedState;
		TickRecorder context = pendingContext != null ? pendingContext : currentContext;
		if (context == null && !stateBuffer.isStarted())
			return null;
		// Sampling may have left the look-ahead behind; stepping once here keeps the result in
		// line with what queryAt and approximate would return.
		if (stateBuffer.isStarted() && predictionQueue.isActive()) {
			simulateNext();
		}
		if (predictionQueue.isActive() && !predictionQueue.getCurrent().physics.detached) {
			cachedState = predictionQueue.peekEntry();
			return cachedState;
		}
		LocationRecord base = context != null ? context.safeState() : null;
		cachedState = base;
		return cachedState;
	}

	/**
	 * Mirror of resolveState for positions: it needs a context with an attack, takes peekPath from
	 * a detached look-ahead branch, and falls back to the context's session when the queue yields
	 * no path.
	 */
	public AimCandidate resolvePosition() {
		if (cachedPosition != null)
			return cachedPosition;
		TickRecorder context = pendingContext != null ? pendingContext : currentContext;
		if (context == null)
			return null;
		if (!context.hasAttack())
			return null;
		if (stateBuffer.isStarted() && predictionQueue.isActive()) {
			simulateNext();
		}
		if (predictionQueue.isActive() && predictionQueue.getCurrent().physics.detached) {
			cachedPosition = predictionQueue.peekPath();
			if (cachedPosition != null)
				return cachedPosition;
		}
		cachedPosition = context.getSession();
		return cachedPosition;
	}

	/**
	 * Makes currentContext the one the resolvers read and drops cached results. When that context
	 * held an attack, every branch forgets its lastAttack. While sampling, the queue is left
	 * alone; otherwise needsRecompute is restored from prevGround, the queue returns to its start
	 * and applyContext may seed it again.
	 */
	public void resetToCurrent() {
		pendingContext = currentContext;
		cachedState = null;
		cachedPosition = null;
		if (currentContext != null && currentContext.hasAttack()) {
			stateTracker.players = stateTracker.players
					.peek((Consumer<PredictionPlayer>) player -> {
						player.lastAttack = null;
					});
		}
		if (stateBuffer.isStarted())
			return;
		needsRecompute = prevGround;
		predictionQueue.goBackToStart();
		applyContext(currentContext);
	}

	/**
	 * Clears caches and, outside sampling, rewinds the queue. If the rewind leaves it inactive and
	 * the chosen context (pending, else previous) has an attack, the queue is reseeded from the
	 * first branch's path when that branch is detached; applyContext is then not used even if no
	 * path was found.
	 */
	public void refreshPredictions() {
		cachedState = null;
		cachedPosition = null;
		if (stateBuffer.isStarted())
			return;
		predictionQueue.rewind();
		TickRecorder context = pendingContext != null ? pendingContext : previousContext;
		if (!predictionQueue.isActive() && context != null && context.hasAttack()) {
			PredictionPlayer first = stateTracker.players.isEmpty()
					? null
					: (PredictionPlayer) stateTracker.players.first();
			AimCandidate resultPath = first == null ? null : AimCandidate.fromTree(first);
			if (resultPath != null && first.physics.detached) {
				predictionQueue.navigateWithPath(first, resultPath);
			}
			return;
		}
		applyContext(context);
	}

	/**
	 * Same shape as resetToCurrent but for previousContext, using prevSprint and a single stepBack
	 * instead of a full rewind.
	 */
	public void rollbackToPrevious() {
		pendingContext = previousContext;
		cachedState = null;
		cachedPosition = null;
		if (stateBuffer.isStarted())
			return;
		needsRecompute = prevSprint;
		predictionQueue.stepBack();
		applyContext(previousContext);
	}

	/**
	 * Drops both contexts and the carried flags; cached results and the sampling buffer are not
	 * touched here.
	 */
	public void clearAll() {
		currentContext = null;
		previousContext = null;
		pendingContext = null;
		prevGround = false;
		prevSprint = false;
		predictionQueue.settle();
	}

	void clearCache() {
		cachedState = null;
		cachedPosition = null;
	}

	/**
	 * Seeds the look-ahead only when it is idle. A context with a safe state seeds from that state
	 * when the first branch is attached; a context without one seeds from its session path when
	 * the first branch is detached. A safe state with a detached first branch seeds nothing,
	 * because the path case is not tried.
	 */
	private void applyContext(TickRecorder context) {
		if (predictionQueue.isActive())
			return;
		if (context == null)
			return;
		LocationRecord state = context.safeState();
		if (state != null) {
			Boolean attached = (Boolean) stateTracker.players.mapFirst(
					(Function<PredictionPlayer, Boolean>) p -> !p.physics.detached);
			if (attached != null && attached) {
				predictionQueue.navigateWithState((PredictionPlayer) stateTracker.players.first(), state);
			}
			return;
		}
		AimCandidate path = context.getSession();
		if (path != null) {
			Boolean detached = (Boolean) stateTracker.players.mapFirst(
					(Function<PredictionPlayer, Boolean>) p -> p.physics.detached);
			if (detached != null && detached) {
				predictionQueue.navigateWithPath((PredictionPlayer) stateTracker.players.first(), path);
			}
		}
	}

	/**
	 * Begins a time-based sampling run. head is a copy of the current look-ahead branch taken
	 * before anything changes, or null when the queue is idle, in which case the queue is started
	 * from the first live branch. Nothing starts when there is no branch to start from or no
	 * Frame2 can be built.
	 */
	public void startSampling(long currentTime, long interval, TeleportBatch batch) {
		PredictionPlayer head = predictionQueue.isActive() ? predictionQueue.getCurrent().copy() : null;
		boolean paused = predictionQueue.isPaused();
		PredictionPlayer origin = predictionQueue.isActive()
				? predictionQueue.getCurrent()
				: (PredictionPlayer) stateTracker.players.first();
		Frame2 frame = (Frame2) stateTracker.players.mapFirst(
				(Function<PredictionPlayer, Frame2>) player -> Frame2.of(player, batch));
		if (origin == null || frame == null) {
			return;
		}
		if (head == null) {
			predictionQueue.start(origin);
		}
		stateBuffer.start(frame, predictionQueue.getCurrent(), currentTime, head, paused, interval);
		// A pending recompute request gets one buffer advance right away; the run survives it only
		// while the motion afterwards stays within the doubleConst12 and doubleConst13 checks
		// below.
		if (needsRecompute) {
			needsRecompute = false;
			stateBuffer.advance(predictionQueue.getCurrent());
			NodeState physics = predictionQueue.getCurrent().physics;
			if (physics.motionX != doubleConst12() || physics.motionY > doubleConst13()
					|| physics.motionZ != doubleConst12()) {
				stateBuffer.cancel();
			}
		}
		predictionQueue.settle();
	}

	/**
	 * True when the buffer is stable and either the queue is not paused or the buffer has reached
	 * its end; a started run is advanced once first.
	 */
	public boolean hasUnresolvedCollision() {
		if (stateBuffer.isStarted() && predictionQueue.isActive()) {
			simulateNext();
		}
		return (!predictionQueue.isPaused() || stateBuffer.isFinished()) && stateBuffer.isStable();
	}

	public boolean hasPendingPredictions() {
		return predictionQueue.isPaused();
	}

	/**
	 * Catches the look-ahead up to currentTime. The buffer reports how many samples are due, and
	 * each one derives a frame and moves the queue through simulateEntity. The loop ends early
	 * once the queue goes inactive, which also resets the buffer, so a simulation that returns
	 * null ends the run.
	 */
	public void advanceTicks(long currentTime) {
		if (!stateBuffer.isStarted()) {
			return;
		}
		cachedState = null;
		cachedPosition = null;
		int simsNeeded = 0;

		if (predictionQueue.isActive()) {
			simsNeeded = stateBuffer.sampleCountAt(currentTime);
		}

		for (int i = 0; i < simsNeeded && predictionQueue.isActive(); i++) {
			Frame2 frame = stateBuffer.deriveFrame();
			// moveTo replaces the current branch with the simulated one; simulateEntity may itself
			// call replaceWith on a collision before this returns.
			predictionQueue.moveTo((UnaryOperator<PredictionPlayer>) player -> simulateEntity(player, frame));

			if (!predictionQueue.isActive()) {
				stateBuffer.reset();
			} else {
				stateBuffer.addSample(predictionQueue.getCurrent());
			}
		}
	}

	/**
	 * Replays the look-ahead branch through the recorded timeline up to tick intConst14 at entry
	 * zero. A collision marks the queue, advances the buffer once and keeps the run only for the
	 * motion values tested below; without a collision, any change in motion against the values
	 * saved beforehand cancels the run.
	 */
	private void simulateNext() {
		PredictionPlayer old = predictionQueue.getCurrent();
		double oldX = old.physics.motionX;
		double oldY = old.physics.motionY;
		double oldZ = old.physics.motionZ;

		// simulateSegment only ever sets collided, and an older needsRecompute must not leak into
		// this replay, so both are cleared first.
		collided = false;
		needsRecompute = false;
		predictionQueue.replaceCurrent((UnaryOperator<PredictionPlayer>) player -> simulateSegment(player, intConst14(), 0));

		// A blocked replay yields null, which leaves the queue inactive; the buffer is reset so no
		// stale run continues.
		if (!predictionQueue.isActive()) {
			stateBuffer.reset();
			return;
		}

		NodeState np2 = predictionQueue.getCurrent().physics;
		if (collided) {
			predictionQueue.markCollided();
			stateBuffer.advance(predictionQueue.getCurrent());
			if (np2.motionX == doubleConst15() && !(np2.motionY > doubleConst15())
					&& np2.motionZ == doubleConst12()) {
				return;
			}
			stateBuffer.cancel();
		} else if (np2.motionX != oldX || np2.motionY != oldY || np2.motionZ != oldZ) {
			stateBuffer.cancel();
		}
	}

	/**
	 * Returns the buffer's sample for currentTime after bringing the look-ahead up to date.
	 */
	public PlacedSnapshot queryAt(long currentTime) {
		if (stateBuffer.isStarted() && predictionQueue.isActive()) {
			simulateNext();
		}
		return stateBuffer.pollSample(currentTime);
	}

	/**
	 * Advances sampling to currentTime with a frame refreshed from the first branch, then steps
	 * once more. An attached look-ahead branch that is not a copy of a live branch returns its
	 * predicted state; a detached one stores its path in pendingPosition and returns null. Any
	 * inactive state along the way also returns null.
	 */
	public LocationRecord predictState(long currentTime, TeleportBatch treatment) {
		// Cleared first so a position from an earlier call is never read after a call that did not
		// produce one.
		pendingPosition = null;

		if (!stateBuffer.isStarted()) {
			return null;
		}

		if (!predictionQueue.isActive()) {
			return null;
		}

		Frame2 frame = (Frame2) stateTracker.players.mapFirst(
				(Function<PredictionPlayer, Frame2>) player -> Frame2.of(player, treatment));
		if (frame != null) {
			stateBuffer.setFrame(frame);
		}

		advanceTicks(currentTime);

		if (predictionQueue.isActive()) {
			simulateNext();
		}

		if (!predictionQueue.isActive()) {
			return null;
		}

		if (predictionQueue.getCurrent().physics.detached) {
			pendingPosition = predictionQueue.peekPath();
			return null;
		}

		// A branch identical to the current prediction adds nothing new
		if (hasPredictions && stateTracker.players.anyMatch(
				(Predicate<PredictionPlayer>) p -> {
					NodeState r = p.physics;
					NodeState c = predictionQueue.getCurrent().physics;
					return r.posX == c.posX
							&& r.posY == c.posY
							&& r.posZ == c.posZ
							&& r.motionX == c.motionX
							&& r.motionY == c.motionY
							&& r.motionZ == c.motionZ
							&& r.onGround == c.onGround;
				})) {
			return null;
		}
		return predictionQueue.peekEntry();
	}

	public AimCandidate getPendingPosition() {
		return pendingPosition;
	}

	/**
	 * The buffer's pending flag is moved into needsRecompute before the reset would discard it.
	 */
	public void flushBuffer() {
		if (stateBuffer.isStarted() && predictionQueue.isActive()) {
			simulateNext();
		}
		needsRecompute |= stateBuffer.consumePending();
		stateBuffer.reset();
	}

	/**
	 * Ends a sampling run and decides what the queue keeps. The last requested branch and the
	 * finished and stable flags are read before reset. A stable run that was not paused, or that
	 * reached its end, reopens the queue at the last request, paused only when it reached the end
	 * on a controlled branch, or clears it when there is no last request. Otherwise a missing last
	 * request clears the queue only if it was not paused.
	 */
	public void trimStaleEntries() {
		if (!stateBuffer.isStarted())
			return;

		if (predictionQueue.isActive()) {
			simulateNext();
		}
		needsRecompute |= stateBuffer.consumePending();

		PredictionPlayer last = stateBuffer.getLastRequest();
		boolean reachedEnd = stateBuffer.isFinished();
		boolean wasStable = stateBuffer.isStable();
		stateBuffer.reset();

		if (wasStable && (!predictionQueue.isPaused() || reachedEnd)) {
			if (last == null) {
				predictionQueue.clear();
			} else {
				boolean paused = reachedEnd && last.worldState.isControlled();
				predictionQueue.openWithFlag(last, paused);
			}
		} else if (last == null && !predictionQueue.isPaused()) {
			predictionQueue.clear();
		}
		predictionQueue.settle();
	}

	/**
	 * Like queryAt without a time: steps the look-ahead once and returns the newest sample, or
	 * null when sampling is off or the queue is or becomes inactive.
	 */
	public PlacedSnapshot approximate() {
		if (!stateBuffer.isStarted()) {
			return null;
		}
		if (!predictionQueue.isActive()) {
			return null;
		}
		simulateNext();
		if (!predictionQueue.isActive()) {
			return null;
		}
		return stateBuffer.latestSample();
	}

	/**
	 * Smallest depth across the queue, capped by the tick of the last sampled request when there
	 * is one; for example minDepth 5 with a last request at tick 3 gives 3.
	 */
	int countRemaining() {
		PredictionPlayer last = stateBuffer.getLastRequest();
		if (last == null) {
			return predictionQueue.minDepth();
		}
		return Math.min(predictionQueue.minDepth(), last.tick);
	}

	public boolean isNeedsReset() {
		return needsReset;
	}

	public AimCandidate getResultPosition() {
		return resultPosition;
	}

	public boolean hasPendingFlag() {
		return hasPending;
	}

	public boolean isGroundFlag() {
		return groundFlag;
	}

	public boolean isSprintingFlag() {
		return sprintingFlag;
	}

	public int getTickDelay() {
		return tickDelay;
	}

	public boolean isFlagged() {
		return flagged;
	}

	/**
	 * Clears every per-update result and the look-ahead state; unlike the update paths, tickDelay
	 * goes to intConst16 and both the queue and the buffer are emptied.
	 */
	void resetState() {
		this.flagReason = null;
		this.groundFlag = false;
		this.sprintingFlag = false;
		this.tickDelay = intConst16();
		this.flagged = false;
		this.lastSafeState = null;
		this.needsReset = false;
		this.resultPosition = null;
		this.hasPending = false;
		cachedState = null;
		cachedPosition = null;
		needsRecompute = false;
		prevGround = false;
		prevSprint = false;
		predictionQueue.clear();
		stateBuffer.reset();
	}

	/**
	 * Reconciles the branches with a teleport confirmation. Each branch is replayed from its own
	 * tick and cursor through the recorded timeline until the ActionBinding for this teleport, and
	 * every resulting branch is marked safe or not against the batch pose. Afterwards all branches
	 * are moved to that pose, the setback is chosen, and the look-ahead and buffer are adjusted.
	 */
	public void updateFromInput(TeleportBatch batch, int expectedValue) {
		// Synced first so the timeline snapshot and pending command list taken next include the
		// latest input.
		stateTracker.sync();
		TeleportTarget teleportId = batch.target();
		BlockPathIndex index = stateTracker.timeline.snapshot();
		List sets = stateTracker.pendingCommands();

		// Single-element array so the per-branch lambda can report that some branch matched the
		// position after crossing the batch.
		boolean[] rebaseFlag = { false };

		// With more than one branch, each branch opens a PositionTracker from one shared session.
		// When a tracker reports an entry, the replay stops early and the tracker's stored
		// positions are used instead of collapsing the branch's seeds.
		SolveSession sync = stateTracker.players.size() > 1 ? new SolveSession() : null;

		BranchResult result = stateTracker.players.branch(
				(Function<PredictionPlayer, List>) t -> {
					// The branch's pending teleport is consumed here; having had one makes every
					// branch produced from it busy and so unsafe.
					boolean hadTeleport = t.pendingTeleport != null;
					t.pendingTeleport = null;
					PositionTracker pto = sync != null ? sync.open() : null;
					List seeds = MovementContext.applyCommands(List.of(t), sets, worldView);
					boolean predCrossedBatch = false;
					int steps = 0;
					// Blocks are walked from the one holding the first seed's tick; within a block
					// the search starts at the first seed's cursor, and the target is matched by
					// reference identity.
					for (int s = index.indexOf(((PredictionPlayer) seeds.getFirst()).tick); s < index.count(); s++) {
						BlockEntry queue = index.get(s);
						steps++;
						List events = queue.getEntries();
						int matched = -1;
						for (int idx = ((PredictionPlayer) seeds.getFirst()).cursor; idx < events.size(); idx++) {
							Object evt = events.get(idx);
							if (evt instanceof ActionBinding && ((ActionBinding) evt).target() == teleportId) {
								matched = idx;
								break;
							}
						}
						if (matched >= 0) {
							seeds = collectSegments(seeds, queue, matched + 1, pto);
							// Crossing the batch needs a sealed block whose value at the matched
							// entry equals expectedValue; a match in an unsealed block leaves it
							// false.
							predCrossedBatch = queue.isSealed() && expectedValue == queue.valueAt(matched);
							break;
						}
						// No match in this block: replay all of it and, if it is sealed, apply the
						// pending commands again before the next block, as was done once before
						// the loop.
						seeds = collectSegments(seeds, queue, events.size(), pto);
						if (pto != null && pto.hasEntry()) {
							break;
						}
						if (queue.isSealed()) {
							seeds = MovementContext.applyCommands(seeds, sets, worldView);
						}
					}
					// Steps are recorded once per branch, whether the walk ended by a match, a
					// tracker entry or the end of the timeline.
					BlockPath.recordSteps(tickBudget, steps);
					List snapshot;
					if (pto != null && pto.hasEntry()) {
						snapshot = pto.getPositions();
						predCrossedBatch = pto.isEntryFinished();
					} else {
						tickBudget.addBranches(seeds.size());
						snapshot = MovementContext.collapse(seeds);
						if (pto != null) {
							pto.store(snapshot, predCrossedBatch);
						}
					}
					List results = new ArrayList<>(snapshot.size());
					RelativeFlag relFlags = teleportId.relativeFlag();
					for (PredictionPlayer sp : (List<PredictionPlayer>) snapshot) {
						NodeState sPhys = sp.physics;
						boolean hasFixed = sPhys.fixedPosition != null;
						boolean isRelative = sPhys.isRelative(teleportId);
						// Only controlled branches are checked, and an axis the teleport marks
						// relative is exempt; for example a controlled branch with yaw 90 against
						// a batch yaw of 91 and no YAW flag fails.
						boolean rotMatches = !(sp.worldState.isControlled()
								&& (!relFlags.has(RelativeFlag.YAW) && sPhys.yaw != batch.yaw()
										|| !relFlags.has(RelativeFlag.PITCH) && sPhys.pitch != batch.pitch()));
						// Any leftover teleport, container change, interaction, position, target
						// or dirty entity data makes the branch busy.
						boolean busy = hadTeleport
								|| sp.container.hasChanges()
								|| sp.pendingInteraction != null
								|| sp.pendingPosition != null
								|| sp.teleportTarget != null
								|| sp.entityData.dirty
								|| sp.container.hasPending();
						boolean canReconcile = hasFixed || isRelative;
						// Each axis passes on an exact match, or when the branch can reconcile (it
						// has a fixed position or is relative to this teleport) and the teleport
						// marks that axis relative. Example: with X relative and a fixed position,
						// posX 10 against batch 12 passes, while a non-relative Y needs posY to
						// equal batch.y exactly.
						boolean tickMatches = (canReconcile && relFlags.has(RelativeFlag.X) || sPhys.posX == batch.x())
								&& (canReconcile && relFlags.has(RelativeFlag.Y) || sPhys.posY == batch.y())
								&& (canReconcile && relFlags.has(RelativeFlag.Z) || sPhys.posZ == batch.z());
						// The rebase signal needs only a position match after crossing the batch;
						// the other safety checks do not affect it.
						if (tickMatches && predCrossedBatch) {
							rebaseFlag[0] = true;
						}
						// A branch is safe only when its position, pending entries, rotation and
						// the teleport's own position and rotation checks all agree, it crossed
						// the batch, and nothing is busy.
						boolean safe = tickMatches
								&& sp.entityData.matchesPendingEntries(sets, sp.stepCounter)
								&& rotMatches
								&& predCrossedBatch
								&& !busy
								&& sPhys.matchesRotation(teleportId, batch.yaw(), batch.pitch())
								&& sPhys.matchesPosition(teleportId, batch.x(), batch.y(), batch.z());
						results.add(new Binding(sp, safe));
					}
					return results;
				})
				.collect();
		// The result's flag alone decides whether a reason is set; every other result field is
		// reset here and recomputed below.
		String reason = result.isFlagged() ? stringConst17() : null;
		this.flagReason = reason;
		this.groundFlag = false;
		this.sprintingFlag = false;
		this.tickDelay = intConst4();
		this.flagged = false;
		this.lastSafeState = null;
		this.needsReset = false;
		this.resultPosition = null;
		this.hasPending = false;
		// A reset is requested only for a flagged result, a teleport id other than intConst18, and
		// at least one branch that matched the position after crossing.
		if (result.isFlagged() && teleportId.id() != intConst18() && rebaseFlag[0]) {
			needsReset = true;
		}
		RelativeFlag rf = teleportId.relativeFlag();
		boolean relativePosition = rf.has(RelativeFlag.X)
				|| rf.has(RelativeFlag.Y) || rf.has(RelativeFlag.Z);
		boolean relativeDelta = rf.has(RelativeFlag.DELTA_X)
				|| rf.has(RelativeFlag.DELTA_Y)
				|| rf.has(RelativeFlag.DELTA_Z);
		// An absolute target in the batch or a pending timeline entry counts as a teleport still
		// outstanding, which blocks the busy-clearing and paused-queue setback below.
		boolean hadTeleportPending = batch.hasAbsoluteTarget(tickBudget)
				|| stateTracker.timeline.isPending();

		// Arrays so the peek lambda can record that a setback was taken from a branch and keep a
		// copy of the first branch seen from then on.
		final boolean[] stateJumped = { false };
		final PredictionPlayer[] snapshot = { null };

		stateTracker.players = result.players()
				.peek((Consumer<PredictionPlayer>) player -> {
					NodeState phys = player.physics;

					if (result.isFlagged()) {
						player.pendingTeleport = null;
						// On a flagged result the first controlled branch without a fixed position
						// supplies lastSafeState from its current physics, once, and only when no
						// reset was requested and the id differs from intConst16.
						if (teleportId.id() != intConst16()
								&& !needsReset
								&& lastSafeState == null) {
							if (player.worldState.isControlled() && phys.fixedPosition == null) {
								stateJumped[0] = true;
								lastSafeState = new LocationRecord(
										phys.posX, phys.posY, phys.posZ,
										phys.motionX, phys.motionY, phys.motionZ,
										phys.onGround);
							}
						}
					}

					// A relative-position teleport on a flagged result drops the branch's
					// placement branches before the pose is applied.
					if (relativePosition && result.isFlagged()) {
						phys.clearBranches();
					}
					// Every branch, safe or not, is moved to the batch position and rotation.
					player.setPosition(batch.x(), batch.y(), batch.z());
					phys.setYaw(batch.yaw());
					phys.setPitch(batch.pitch());

					Placement p = phys.placement;
					// A placement whose layers accept this teleport is rebased node by node; a
					// node that cannot be rebased to exactly one branch removes all of the
					// placement's branches.
					if (p != null && p.hasSegments() && p.allowsLayer(teleportId)) {
						Placement mapped = p.mapNodes(
								(Function<PredictionPlayer, PredictionPlayer>) st -> rebaseOnSegment(st, index, teleportId, batch));
						if (mapped == null) {
							phys.clearBranches();
						} else {
							phys.placement = mapped;
						}
					}

					// The copy is taken after the pose change, so navigateWithState later starts
					// from the teleported pose.
					if (stateJumped[0] && snapshot[0] == null) {
						snapshot[0] = player.copy();
					}
				});

		// Every teleport id other than intConst19 asks for a recompute.
		if (teleportId.id() != intConst19()) {
			needsRecompute = true;
		}
		// An active look-ahead is brought forward: through simulateNext while sampling, otherwise
		// by replaying it to the first branch's tick and cursor, or to the timeline's current tick
		// at cursor zero when there are no branches.
		if (predictionQueue.isActive()) {
			if (stateBuffer.isStarted()) {
				simulateNext();
			} else {
				final int tick = stateTracker.players.mapFirstInt(
						(ToIntFunction<PredictionPlayer>) player -> player.tick)
						.orElse(stateTracker.timeline.currentTick());
				final int cursor = stateTracker.players.mapFirstInt(
						(ToIntFunction<PredictionPlayer>) player -> player.tick == tick ? player.cursor : intConst20())
						.orElse(0);
				collided = false;
				predictionQueue.replaceCurrent((UnaryOperator<PredictionPlayer>) player -> simulateSegment(player, tick, cursor));
				if (collided) {
					predictionQueue.markCollided();
					needsRecompute = true;
				}
			}
		}

		// Only an unflagged result with no teleport outstanding may clear the queue's busy state.
		// Id intConst18 clears it and invalidates the buffer outright; otherwise an absolute
		// teleport invalidates the buffer when the last request is missing or controlled.
		if (!result.isFlagged() && !hadTeleportPending) {
			if (teleportId.id() == intConst18()) {
				predictionQueue.clearBusy();
				stateBuffer.invalidate();
			} else if (!relativePosition && !relativeDelta) {
				PredictionPlayer last = stateBuffer.getLastRequest();
				if (last == null || last.worldState.isControlled()) {
					stateBuffer.invalidate();
				}
				if (predictionQueue.isActive()) {
					// Busy is cleared when the queue is idle, or when its branch is controlled and
					// either no sampling run is started or some live branch equals it exactly.
					if (predictionQueue.getCurrent().worldState.isControlled()
							&& (!stateBuffer.isStarted() || stateTracker.players.anyMatch(
									(Predicate<PredictionPlayer>) p -> {
										NodeState r = p.physics;
										NodeState c = predictionQueue.getCurrent().physics;
										return r.posX == c.posX
												&& r.posY == c.posY
												&& r.posZ == c.posZ
												&& r.motionX == c.motionX
												&& r.motionY == c.motionY
												&& r.motionZ == c.motionZ
												&& r.onGround == c.onGround;
									}))) {
						predictionQueue.clearBusy();
					}
				} else {
					predictionQueue.clearBusy();
				}
			}
		}

		// When a setback was taken from a branch, an attached look-ahead overrides it with its own
		// predicted state and finishes the buffer there; with queue and buffer both idle, the
		// queue is seeded from the copied branch at that setback.
		if (stateJumped[0]) {
			if (predictionQueue.isActive() && !predictionQueue.getCurrent().physics.detached) {
				lastSafeState = predictionQueue.peekEntry();
				stateBuffer.finish(predictionQueue.getCurrent());
			} else if (!predictionQueue.isActive() && !stateBuffer.isStarted()
					&& snapshot[0] != null) {
				predictionQueue.navigateWithState(snapshot[0], lastSafeState);
				predictionQueue.settle();
			}
		} else if (teleportId.id() != intConst19() && !hadTeleportPending && predictionQueue.isPaused()) {
			// Otherwise a paused queue supplies the setback, provided the id is not intConst19 and
			// no teleport is outstanding, and no reset is requested for it.
			lastSafeState = predictionQueue.peekEntry();
			needsReset = false;
		}
	}

	/**
	 * Replays a copy of one placement node from its tick and cursor up to and including this
	 * teleport's ActionBinding, then requires exactly one resulting branch. That branch loses its
	 * pending teleport, placement and attachment and is moved to the batch pose; zero or several
	 * branches give null. Unlike the main replay, no pending commands are applied between blocks,
	 * and steps are recorded on the node's own stepCounter.
	 */
	private static PredictionPlayer rebaseOnSegment(PredictionPlayer posAimPlayer, BlockPathIndex index,
			TeleportTarget tickId, TeleportBatch batch) {
		List active = List.of(posAimPlayer.copy());
		int steps = 0;
		for (int si = index.indexOf(((PredictionPlayer) active.getFirst()).tick); si < index.count(); si++) {
			BlockEntry blockEntry = index.get(si);
			steps++;
			List events = blockEntry.getEntries();
			int matched = -1;
			for (int idx = ((PredictionPlayer) active.getFirst()).cursor; idx < events.size(); idx++) {
				Object event = events.get(idx);
				if (event instanceof ActionBinding && ((ActionBinding) event).target() == tickId) {
					matched = idx;
					break;
				}
			}
			int limit = matched >= 0 ? matched + 1 : events.size();
			List next;
			if (active.size() == 1) {
				next = ((PredictionPlayer) active.getFirst()).advance(blockEntry, limit);
			} else {
				next = new ArrayList<>();
				for (PredictionPlayer e : (List<PredictionPlayer>) active) {
					next.addAll(e.advance(blockEntry, limit));
				}
			}
			active = next;
			if (matched >= 0)
				break;
		}
		BlockPath.recordSteps(posAimPlayer.stepCounter, steps);
		if (active.size() != 1)
			return null;
		PredictionPlayer np = (PredictionPlayer) active.getFirst();
		np.pendingTeleport = null;
		np.physics.placement = null;
		np.physics.attachment = null;
		NodeState phys = np.physics;
		np.setPosition(batch.x(), batch.y(), batch.z());
		phys.setYaw(batch.yaw());
		phys.setPitch(batch.pitch());
		return np;
	}

	/**
	 * Moves every node of a branch's placement forward to the branch's own tick and cursor, so
	 * segments recorded at an earlier point line up with it. carryOver, created fresh by each
	 * buildFlagMessage, caches mappings by placement identity, tick and cursor, so branches
	 * sharing a placement at the same point map it once. A failed mapping clears the branch's
	 * placement branches.
	 */
	static void propagateSegment(
			PredictionPlayer endEntity,
			List carryOver,
			MovementContext ctx, PlayerState worldView) {

		// Nothing to map when no segment was recorded at a different tick or cursor.
		if (!hasOtherSegments(endEntity))
			return;

		BlockPathIndex pathIndex = ctx.timeline.snapshot();
		List packets = ctx.pendingCommands();

		Placement endPlacement = endEntity.physics.placement;

		// Reuse a mapping already computed for the same placement and position
		PlacementCache cached = null;
		int lookups = 0;
		for (PlacementCache e : (List<PlacementCache>) carryOver) {
			lookups++;
			// The placement is compared by reference, so an equal but distinct placement gets its
			// own mapping.
			if (e.placement() == endPlacement
					&& e.tick() == endEntity.tick
					&& e.cursor() == endEntity.cursor) {
				cached = e;
				break;
			}
		}

		if (endEntity.stepCounter != null) {
			// Each comparison made while scanning the cache is added to the branch's counter.
			endEntity.stepCounter.addLookups(lookups);
		}
		if (cached == null) {
			cached = new PlacementCache(endPlacement,
					endEntity.tick,
					endEntity.cursor,
					endPlacement.mapNodes((Function<PredictionPlayer, PredictionPlayer>) given -> findMatchingEntity(
							given, endEntity, pathIndex, packets, worldView)));
			carryOver.add(cached);
		}

		if (cached.mapped() == null) {
			endEntity.physics.clearBranches();
		} else {
			endEntity.physics.placement = cached.mapped();
		}
	}

	/**
	 * True when any segment's owner differs from the branch in tick or cursor; a null placement or
	 * one with no segments gives false.
	 */
	private static boolean hasOtherSegments(PredictionPlayer active) {
		Placement p = active.physics.placement;
		if (p == null)
			return false;
		for (SpriteState s : p.segments()) {
			if (s.owner().tick != active.tick
					|| s.owner().cursor != active.cursor)
				return true;
		}
		return false;
	}

	/**
	 * Replays a copy of a placement node forward until it reaches end's tick and cursor, returning
	 * that single branch or null. A node already there is returned as is. Blocks up to end.tick
	 * replay fully, with pending commands applied after each sealed one; the first later block
	 * replays only up to end.cursor and ends the walk, and an end.cursor of zero ends it before
	 * that block.
	 */
	private static PredictionPlayer findMatchingEntity(
			PredictionPlayer active,
			PredictionPlayer end,
			BlockPathIndex pathIndex,
			List packets,
			PlayerState worldView) {

		if (active.tick == end.tick
				&& active.cursor == end.cursor)
			return active;

		List entities = List.of(active.copy());

		int tickIdx = 0;
		for (int tickId = pathIndex.indexOf(((PredictionPlayer) entities.getFirst()).tick); tickId < pathIndex
				.count(); tickId++) {
			BlockEntry pBlockEntry = pathIndex.get(tickId);
			tickIdx++;
			// A block more than one tick past the node's current tick is a gap the replay cannot
			// cross, so the mapping fails here.
			if (pBlockEntry.tick() > ((PredictionPlayer) entities.getFirst()).tick + 1) {
				BlockPath.recordSteps(active.stepCounter, tickIdx);
				return null;
			}

			boolean isEarlier = pBlockEntry.tick() <= end.tick;
			if (!isEarlier && end.cursor == 0)
				break;

			// Example: with end at tick 11 and cursor 3, blocks at ticks up to 11 replay every
			// entry and the next block replays only its entries before index 3.
			int limit = isEarlier
					? pBlockEntry.getEntries().size()
					: end.cursor;
			List next;
			if (entities.size() == 1) {
				next = ((PredictionPlayer) entities.getFirst()).advance(pBlockEntry, limit);
			} else {
				next = new ArrayList<>();
				for (PredictionPlayer e : (List<PredictionPlayer>) entities) {
					next.addAll(e.advance(pBlockEntry, limit));
				}
			}
			entities = next;
			// Any step that splits the node into several branches, or leaves none, makes the
			// mapping fail.
			if (entities.size() != 1) {
				BlockPath.recordSteps(active.stepCounter, tickIdx);
				return null;
			}

			if (!isEarlier) {
				break;
			}

			if (pBlockEntry.isSealed()) {
				entities = MovementContext.applyCommands(entities, packets, worldView);
			}
			if (entities.size() != 1) {
				BlockPath.recordSteps(active.stepCounter, tickIdx);
				return null;
			}
		}

		BlockPath.recordSteps(active.stepCounter, tickIdx);

		PredictionPlayer result = (PredictionPlayer) entities.getFirst();
		// The walk can end short of end, for example when the timeline runs out, so the position
		// is checked exactly before returning.
		if (result.tick == end.tick
				&& result.cursor == end.cursor)
			return result;
		return null;
	}

	/**
	 * Matches an attack sample against branches carrying a pending attack. The filter passes
	 * branches whose attack key equals the sample, detaching it, and hands every other keyed
	 * attack to a NearestSearch. The mapping gives the sample to the trigger handler of branches
	 * whose attack still has a key. A flagged result takes resultPosition from the nearest
	 * candidate, preferring a look-ahead path; otherwise open predictions with keepKnock false and
	 * an idle buffer let the sample hold or release the queue.
	 */
	public void applyFilter(AimSample sample, boolean keepKnock) {
		NearestSearch bestAttack = new NearestSearch(sample);
		propagate(
				stringConst21(),
				(Predicate<PredictionPlayer>) player -> {
					Toggle la = player.lastAttack;
					if (la == null)
						return false;
					if (la.key() != null) {
						if (sample.equals(la.key())) {
							player.lastAttack = la.detach();
							return true;
						}
						bestAttack.consider(player, la.key());
						return false;
					}
					return false;
				},
				(Function<PredictionPlayer, List>) player -> {
					Toggle la = player.lastAttack;
					if (la != null && la.key() != null) {
						player.lastAttack = la.detach();
						player.triggerHandler.setInput(player, sample);
					}
					return List.of(player);
				});

		// takeResult is read after propagate because the search is filled while the filter runs.
		AimCandidate bp = bestAttack.takeResult();
		if (flagReason != null) {
			if (bp != null) {
				AimCandidate useResult = bp;
				if (stateBuffer.isStarted() && predictionQueue.isActive()) {
					simulateNext();
				}
				if (predictionQueue.isActive()) {
					AimCandidate resolvedPos = predictionQueue.peekPath();
					if (resolvedPos != null)
						useResult = resolvedPos;
				} else if (!stateBuffer.isStarted()) {
					// With queue and buffer idle, the queue is started from the nearest
					// candidate's branch so later resolvers have a look-ahead to read.
					PredictionPlayer sl = bestAttack.getBestTarget();
					if (useResult != null && sl != null) {
						predictionQueue.start(sl);
					}
				}
				resultPosition = useResult;
			}
		} else if (hasPredictions && !keepKnock && !stateBuffer.isStarted()
				&& predictionQueue.isActive()) {
			if (sample.onTarget()) {
				predictionQueue.hold();
			} else {
				predictionQueue.release();
			}
		}
	}

	/**
	 * Passes branches whose pending attack has no key and a flag equal to inSolid, and retargets
	 * them with StateTransitions; every branch with an attack has it cleared while it is tested.
	 */
	public void applyLiquidState(boolean inSolid) {
		propagate(
				stringConst22(),
				(Predicate<PredictionPlayer>) player -> {
					Toggle la = player.lastAttack;
					if (la == null)
						return false;
					player.lastAttack = null;
					return la.key() == null
							&& la.flag() != null
							&& la.flag().booleanValue() == inSolid;
				},
				(Function<PredictionPlayer, List>) player -> StateTransitions.retarget(player, inSolid));
	}

	/**
	 * Applies an action through the context; a flagged result sets flagReason, and a reset is
	 * requested only when the result is flagged and the pair is not resolved.
	 */
	public void updateWithPose(AimSample action, TeleportBatch treatment, int pi) {
		ResultPair result = stateTracker.applyAction(action, treatment, pi);
		String existingReason = result.result().isFlagged() ? stringConst23() : null;
		this.flagReason = existingReason;
		this.groundFlag = false;
		this.sprintingFlag = false;
		this.tickDelay = intConst19();
		this.flagged = false;
		this.lastSafeState = null;
		this.needsReset = false;
		this.resultPosition = null;
		this.hasPending = false;
		needsReset = result.result().isFlagged()
				&& !result.isResolved();
	}

	public boolean hasPendingState() {
		return stateTracker.hasPendingState();
	}

	public boolean canPlace(BlockPlacement leadPlacement, TeleportBatch batch, int pi) {
		return stateTracker.canPlace(leadPlacement, batch, pi);
	}

	/**
	 * Applies a placement and always requests a recompute; a flagged result also requests a reset.
	 * An active look-ahead is then brought forward as in updateFromInput, with a collision during
	 * the replay marking the queue.
	 */
	public void updateBoundsState(BlockPlacement svc, TeleportBatch batch, int pi) {
		BranchResult result = stateTracker.applyPlacement(svc, batch, pi);
		this.flagReason = result.isFlagged() ? stringConst24() : null;
		this.groundFlag = false;
		this.sprintingFlag = false;
		this.tickDelay = intConst4();
		this.flagged = false;
		this.lastSafeState = null;
		this.needsReset = false;
		this.resultPosition = null;
		this.hasPending = false;
		needsReset = result.isFlagged();
		needsRecompute = true;

		if (predictionQueue.isActive() && !stateBuffer.isStarted()) {
			final int tick = stateTracker.players.mapFirstInt(
					(ToIntFunction<PredictionPlayer>) player -> player.tick)
					.orElse(stateTracker.timeline.currentTick());
			final int cursor = stateTracker.players.mapFirstInt(
					(ToIntFunction<PredictionPlayer>) player -> player.tick == tick ? player.cursor : intConst20())
					.orElse(0);
			collided = false;
			predictionQueue.replaceCurrent((UnaryOperator<PredictionPlayer>) player -> simulateSegment(player, tick, cursor));
			if (collided) {
				predictionQueue.markCollided();
				needsRecompute = true;
			}
		} else if (predictionQueue.isActive()) {
			simulateNext();
		}
	}

	/**
	 * Applies a rotation through the context; a flagged result sets flagReason and requests a
	 * reset, and nothing else is recomputed.
	 */
	public void updateRotation(float yaw, float pitch, TeleportBatch batch, int pi) {
		BranchResult result = stateTracker.applyRotation(yaw, pitch, batch, pi);
		String vidx = result.isFlagged() ? stringConst25() : null;
		this.flagReason = vidx;
		this.groundFlag = false;
		this.sprintingFlag = false;
		this.tickDelay = intConst19();
		this.flagged = false;
		this.lastSafeState = null;
		this.needsReset = false;
		this.resultPosition = null;
		this.hasPending = false;
		needsReset = result.isFlagged();
	}

	/**
	 * Clears the reason and resolves attacks only when some branch still carries one, so with no
	 * attacks left nothing else changes.
	 */
	public void clearFlagReason() {
		this.flagReason = null;

		if (!stateTracker.players.anyMatch(
				(Predicate<PredictionPlayer>) p -> p.lastAttack != null)) {
			return;
		}
		resolveCollisionsState();
	}

	/**
	 * Settles branches left with a pending attack. The filter passes branches without one and
	 * records every other branch's attack key as a candidate; the mapping clears the attack and,
	 * when it carried a flag, retargets the branch to the opposite flag. An unflagged result stops
	 * after publishing the branches. A flagged one resets the results with the stringConst26
	 * reason and picks resultPosition from the look-ahead path, else the nearest candidate;
	 * finding none requests a reset.
	 */
	private void resolveCollisionsState() {
		String priorVidx = stringConst26();

		NearestSearch bestAttack = new NearestSearch(null);
		BranchResult cleared = stateTracker.players
				.select((Predicate<PredictionPlayer>) p -> {
					Toggle la = p.lastAttack;
					if (la == null)
						return true;
					bestAttack.consider(p, la.key());
					return false;
				})
				.map((Function<PredictionPlayer, List>) player -> {
					Toggle la = player.lastAttack;
					player.lastAttack = null;
					if (la != null && la.flag() != null) {
						return StateTransitions.retarget(player, !la.flag());
					}
					return List.of(player);
				})
				.collect();
		stateTracker.players = cleared.players();
		AimCandidate fallback = bestAttack.takeResult();

		if (!cleared.isFlagged())
			return;

		this.flagReason = priorVidx;
		this.groundFlag = false;
		this.sprintingFlag = false;
		this.tickDelay = intConst18();
		this.flagged = false;
		this.lastSafeState = null;
		this.needsReset = false;
		this.resultPosition = null;
		this.hasPending = false;

		if (stateBuffer.isStarted()
				&& predictionQueue.isActive()) {
			simulateNext();
		}
		AimCandidate best;
		if (predictionQueue.isActive()) {
			AimCandidate resolvedPos = predictionQueue.peekPath();
			best = (resolvedPos != null) ? resolvedPos : fallback;
		} else if (stateBuffer.isStarted()) {
			best = fallback;
		} else {
			// With queue and buffer idle, a found candidate also starts the queue from its branch.
			PredictionPlayer sl = bestAttack.getBestTarget();
			if (fallback != null && sl != null) {
				predictionQueue.start(sl);
			}
			best = fallback;
		}
		resultPosition = best;
		needsReset = resultPosition == null;
	}

	/**
	 * Shared select, map and collect step. Results are reset and then hasPending is set from the
	 * flag, so that later assignment overrides the reset; hasPredictions follows the collected
	 * branch state.
	 */
	private void propagate(
			String reason,
			Predicate filter,
			Function action) {
		BranchResult result = stateTracker.players
				.select(filter)
				.map(action)
				.collect();

		this.flagReason = result.isFlagged() ? reason : null;
		this.groundFlag = false;
		this.sprintingFlag = false;
		this.tickDelay = intConst18();
		this.flagged = false;
		this.lastSafeState = null;
		this.needsReset = false;
		this.resultPosition = null;
		this.hasPending = false;
		this.hasPredictions = result.hasBranches();
		this.hasPending = result.isFlagged();
		stateTracker.players = result.players();
	}

	/**
	 * Replays branches through one block up to endIdx. When an unresolved tracker finds an entry
	 * in the range, replay stops after that entry so a single resulting branch can be resolved by
	 * the tracker; if the tracker then holds an entry the block is left there, otherwise the rest
	 * up to endIdx is replayed. Example: cursor 0, endIdx 5, match at 2: entries 0 to 2 replay,
	 * the tracker resolves, then entries 3 and 4 replay.
	 */
	private static List collectSegments(
			List active,
			BlockEntry entry, int endIdx,
			PositionTracker pto) {
		int matchIdx;
		if (pto != null && !pto.isResolved()) {
			matchIdx = entry.lookup(((PredictionPlayer) active.getFirst()).cursor, endIdx);
		} else {
			// Without an unresolved tracker the lookup is skipped and intConst18 is used as the
			// index.
			matchIdx = intConst18();
		}

		if (matchIdx < 0) {
			if (active.size() == 1)
				return ((PredictionPlayer) active.getFirst()).replay(entry, endIdx);
			List result = new ArrayList<>();
			for (PredictionPlayer e : (List<PredictionPlayer>) active)
				result.addAll(e.replay(entry, endIdx));
			return result;
		}

		// Replay up to the matched entry first, then let the tracker settle the branch
		List expanded;
		if (active.size() == 1) {
			expanded = ((PredictionPlayer) active.getFirst()).replay(entry, matchIdx + 1);
		} else {
			expanded = new ArrayList<>();
			for (PredictionPlayer e : (List<PredictionPlayer>) active)
				expanded.addAll(e.replay(entry, matchIdx + 1));
		}
		// Several branches skip tracker resolution and are simply replayed on.
		if (expanded.size() == 1) {
			expanded = List.of(pto.resolve((PredictionPlayer) expanded.getFirst()));
			if (pto.hasEntry()) {
				return expanded;
			}
		}
		if (matchIdx + 1 == endIdx)
			return expanded;
		if (expanded.size() == 1)
			return ((PredictionPlayer) expanded.getFirst()).replay(entry, endIdx);
		List rest = new ArrayList<>();
		for (PredictionPlayer e : (List<PredictionPlayer>) expanded)
			rest.addAll(e.replay(entry, endIdx));
		return rest;
	}

	/**
	 * Per-tick entry point. Results and contexts are reset, buildFlagMessage builds this tick's
	 * context and branches, and a placement queued by queuePlacement is merged in after it, since
	 * the merge depends on the reason and queued state that call leaves. The look-ahead is then
	 * replayed and advanced one step, the move batch adjusts the setback or hold state, pending
	 * attacks are settled for non-flying batches, and stateTracker.finishTick runs last.
	 */
	public void updateTick(TeleportBatch batch,
			int tickIdGap, Tick gapFrameTick,
			boolean guardRelaxed) {
		this.lastUpdateTime += longConst27();
		// Counted before buildFlagMessage changes the pipeline.
		this.tickCount = stateTracker.players.size();
		this.startTime = longConst28();
		this.endTime = longConst29();
		this.flagReason = null;
		this.groundFlag = false;
		this.sprintingFlag = false;
		this.tickDelay = intConst16();
		this.flagged = false;
		this.lastSafeState = null;
		this.needsReset = false;
		this.resultPosition = null;
		this.hasPending = false;
		currentContext = null;
		pendingContext = null;
		cachedState = null;
		cachedPosition = null;
		hasPredictions = false;
		// prevGround keeps only the latest request, while prevSprint accumulates across ticks once
		// a previous context exists.
		prevGround = needsRecompute;
		if (previousContext == null) {
			prevSprint = needsRecompute;
		} else {
			prevSprint |= needsRecompute;
		}
		needsRecompute = false;

		flagReason = buildFlagMessage(batch, tickIdGap, gapFrameTick);

		// previousContext is taken from the context just built only while it is empty; otherwise
		// the queue is rewound instead.
		if (previousContext == null) {
			previousContext = currentContext;
		} else {
			predictionQueue.rewind();
		}

		if (pendingSnapshot != null) {
			simulateStep();
		}

		// With predictions open, tickDelay takes the ReachState depth. When every branch is
		// awaiting, the tick is flagged and the awaiting marks are cleared so the next tick starts
		// fresh.
		if (hasPredictions) {
			this.tickDelay = idSource.depth();
			if (!stateTracker.players.isEmpty()
					&& !stateTracker.players.anyMatch(
							(Predicate<PredictionPlayer>) player -> !player.entityData.awaiting)) {
				this.flagged = true;
				stateTracker.players = stateTracker.players
						.peek((Consumer<PredictionPlayer>) t -> {
							t.entityData.awaiting = false;
						});
			}
		}

		// Outside sampling, the look-ahead is first replayed to the live branches' tick and
		// cursor; a collision there is carried into both prev flags before one further step is
		// simulated.
		if (predictionQueue.isActive() && !stateBuffer.isStarted()) {
			final int tick = stateTracker.players.mapFirstInt(
					(ToIntFunction<PredictionPlayer>) player -> player.tick)
					.orElse(stateTracker.timeline.currentTick());
			final int cursor = stateTracker.players.mapFirstInt(
					(ToIntFunction<PredictionPlayer>) player -> player.tick == tick ? player.cursor : intConst20())
					.orElse(0);
			collided = false;
			predictionQueue.replaceCurrent((UnaryOperator<PredictionPlayer>) player -> simulateSegment(player, tick, cursor));
			if (collided) {
				predictionQueue.markCollided();
				needsRecompute = true;
			}
			prevGround |= needsRecompute;
			prevSprint |= needsRecompute;
			needsRecompute = false;

			if (predictionQueue.isActive()) {
				// The step uses unmodifiable copies of the context's lists and an inert recorder,
				// so the look-ahead leaves no trace in currentContext.
				predictionQueue.advance((UnaryOperator<PredictionPlayer>) player -> simulateTeleportStep(player, batch,
						new MoveResolver(lastUpdateTime, worldView, tickBudget,
								collisionCache, batch, stateTracker.inputs,
								List.copyOf(stateTracker.effects),
								List.copyOf(stateTracker.modifiers),
								stateTracker.mode,
								List.copyOf(stateTracker.collidables),
								List.copyOf(stateTracker.blockChanges),
								TickRecorder.createInert(), true),
						predictionQueue.hasEffects(stateTracker.effects)));
			}
		}

		// Runs after the look-ahead step so it reads the state that step produced.
		applyMoveBatch(batch, guardRelaxed);

		if (!batch.isFlying()
				&& currentContext != null
				&& currentContext.hasAttack()) {
			// Only non-flying batches settle attacks here, and only when this tick's context
			// recorded one.
			resolveCollisionsState();
		}

		stateTracker.finishTick();
	}

	/**
	 * With predictions open, and only for an active queue that is neither remote-owned nor
	 * sampling, it holds the queue when every branch is settled and releases it when no attack was
	 * recorded and some branch has input enabled. A paused queue is left alone when the batch has
	 * a relative target or a branch sits on a locked tick. Without predictions it refreshes the
	 * setback from an attached look-ahead, or seeds an idle queue from the context's best player
	 * at the existing setback.
	 */
	private void applyMoveBatch(TeleportBatch batch, boolean remoteOwned) {
		if (hasPredictions) {
			if (!predictionQueue.isActive() || remoteOwned || stateBuffer.isStarted()) {
				return;
			}
			if (predictionQueue.isPaused()
					&& (batch.hasRelativeTarget(tickBudget)
							|| stateTracker.players.anyMatch(
									(Predicate<PredictionPlayer>) player -> stateTracker.timeline.isLocked(player.tick)))) {
				return;
			}
			// Every branch is grounded or sneaking with live input
			boolean settled = !stateTracker.players.isEmpty()
					&& !stateTracker.players.anyMatch(
							(Predicate<PredictionPlayer>) p -> !(p.inputEnabled
									&& !p.physics.detached
									&& (p.physics.onGround || p.physics.sneaking)));
			if (settled) {
				predictionQueue.hold();
			} else if ((currentContext == null || !currentContext.hasAttack())
					&& stateTracker.players.anyMatch((Predicate<PredictionPlayer>) p -> p.inputEnabled)) {
				predictionQueue.release();
			}
			return;
		}
		// Without a setback, the look-ahead is only consulted for a local, non-sampling, paused
		// queue.
		if (lastSafeState == null
				&& (remoteOwned || stateBuffer.isStarted() || !predictionQueue.isPaused()))
			return;

		if (stateBuffer.isStarted() && predictionQueue.isActive()) {
			simulateNext();
		}
		if (predictionQueue.isActive() && !predictionQueue.getCurrent().physics.detached) {
			lastSafeState = predictionQueue.peekEntry();
			needsReset = false;
			return;
		}
		if (!predictionQueue.isActive() && lastSafeState != null && !stateBuffer.isStarted()) {
			PredictionPlayer realPlayer = currentContext.outcome.bestPlayer();
			if (realPlayer != null) {
				predictionQueue.navigateWithState(realPlayer.copy(), lastSafeState);
			}
		}
	}

	void flushQueue() {
		predictionQueue.flush();
	}

	/**
	 * One sampling step for the look-ahead branch. Recorded entries are replayed first, and a null
	 * there ends the run. Collisions and motion changes adjust the buffer as in simulateNext.
	 * Unless the grounded shortcut below applies, a full step runs with the frame's input group,
	 * no effects or modifiers, mode zero and an inert recorder, picking the candidate that matches
	 * frame.enabled().
	 */
	private PredictionPlayer simulateEntity(PredictionPlayer player, Frame2 frame) {
		double preX = player.physics.motionX;
		double preY = player.physics.motionY;
		double preZ = player.physics.motionZ;
		boolean isCollidedStart = player.physics.onGround
				&& !player.physics.detached;

		collided = false;
		needsRecompute = false;
		player = simulateSegment(player, intConst14(), 0);
		if (player == null)
			return null;

		NodeState np2 = player.physics;
		if (collided) {
			// The queue entry is replaced with a copy before the buffer is advanced, so the buffer
			// sees the collided branch.
			predictionQueue.replaceWith(player.copy());
			stateBuffer.advance(predictionQueue.getCurrent());
			if (np2.motionX != doubleConst13() || np2.motionY > doubleConst30() || np2.motionZ != doubleConst30()) {
				stateBuffer.cancel();
			}
		} else if (np2.motionX != preX || np2.motionY != preY
				|| np2.motionZ != preZ) {
			stateBuffer.cancel();
		}

		// A pending buffer flag or a collision counts as a change, which forces the full physics
		// step.
		boolean changed = stateBuffer.consumePending() || collided;

		// A grounded branch that stays grounded only keeps its vertical motion
		if (isCollidedStart && !changed
				&& np2.onGround && !np2.detached
				&& !stateBuffer.isFinished()) {
			// X motion becomes doubleConst15 and Z motion doubleConst13, and the physics step is
			// skipped.
			np2.setMotion(doubleConst15(), np2.motionY, doubleConst13());
			return player;
		}

		TeleportBatch batch = frame.toPose(player);
		return simulateTeleportStep(player, batch,
				new MoveResolver(lastUpdateTime,
						worldView, tickBudget,
						collisionCache, batch, frame.group(),
						List.of(), List.of(), 0, List.of(), List.of(),
						TickRecorder.createInert(), true),
				frame.enabled());
	}

	/**
	 * Replays a branch along the recorded timeline. Blocks at or before targetTick replay fully;
	 * only the block one tick after it replays further, up to targetEntry, and a targetEntry of
	 * zero stops before it, as does any unsealed block. Returns null when an Abilities entry or an
	 * ItemStats wrapper is met in range. Entries scanned and blocks visited are added to the step
	 * counter.
	 */
	private PredictionPlayer simulateSegment(PredictionPlayer player,
			int targetTick, int targetEntry) {
		BlockPath index = stateTracker.timeline;
		int steps = 0;
		for (int idx = index.indexOf(player.tick); idx < index.count(); idx++) {
			BlockEntry triggerSec = index.get(idx);
			steps++;
			boolean isPast = triggerSec.tick() <= targetTick;
			if (!isPast && (triggerSec.tick() > targetTick + 1 || targetEntry == 0)
					|| !triggerSec.isSealed())
				break;
			List events = triggerSec.getEntries();
			int endIdx = isPast
					? events.size()
					: targetEntry;

			// A cursor already at or past the end: in a past block the branch moves to that
			// block's tick at cursor zero; in the target block there is nothing left to do.
			if (player.cursor >= endIdx) {
				if (!isPast)
					break;
				player.tick = triggerSec.tick();
				player.cursor = 0;
				continue;
			}

			// Abilities and item-stat changes cannot be simulated ahead
			int start = player.cursor;
			boolean blocked = false;
			for (int e = start; e < endIdx; e++) {
				Event event = (Event) events.get(e);
				if (event instanceof Abilities
						|| event instanceof Wrapper && ((Wrapper) event).value() instanceof ItemStats) {
					// A blocked run counts the scan up to and including the blocking entry; for
					// example cursor 2, endIdx 6 and an Abilities entry at 4 add 3 steps.
					tickBudget.addSteps((long) (e - start + 1));
					blocked = true;
					break;
				}
			}
			if (!blocked) {
				tickBudget.addSteps((long) (endIdx - start));
			}
			if (blocked) {
				tickBudget.addSteps((long) steps);
				return null;
			}

			boolean[] hitCollision = { false };
			// Only the first branch produced by simulateUpTo is kept.
			player = player.simulateUpTo(triggerSec,
					endIdx, hitCollision).getFirst();
			if (hitCollision[0]) {
				collided = true;
			}
			// While the world state is active, detached is recomputed after each replayed block as
			// the inverse of controlled.
			if (player.worldState.isActive()) {
				player.physics.detached = !player.worldState.isControlled();
			}
			if (!isPast)
				break;
		}
		tickBudget.addSteps((long) steps);
		return player;
	}

	/**
	 * Runs one physics step from a clean start: placement, attachment, fixed position and flags
	 * are cleared, input is applied, and the resolver's candidates are scanned for one whose
	 * predicted flag equals earlyCollision. The first candidate is the fallback, and an empty list
	 * gives null.
	 */
	private PredictionPlayer simulateTeleportStep(
			PredictionPlayer player,
			TeleportBatch batch,
			MoveResolver sc, boolean earlyCollision) {

		player.physics.placement = null;
		player.physics.attachment = null;
		player.physics.fixedPosition = null;
		player.physics.flags = player.physics.flags.cleared();

		applyInputState(player, batch);
		player.inputTracker.reset();
		List resolved = sc.resolveCandidates(player);
		for (Binding cr : (List<Binding>) resolved) {
			if (((PredictionPlayer) cr.player()).physics.predicted == earlyCollision) {
				return (PredictionPlayer) cr.player();
			}
		}
		return resolved.isEmpty() ? null : (PredictionPlayer) ((Binding) resolved.getFirst()).player();
	}

	/**
	 * Prepares a placement for the next updateTick. buildFlagMessage runs against the previewed
	 * pipeline inside runWith, and its branches, message, queued state and action and idSource are
	 * kept in pendingSnapshot. That call also rewrites currentContext, the time fields, idSource
	 * and the result fields as it would during a tick.
	 */
	public void queuePlacement(BlockPlacement leadPlacement,
			TeleportBatch treatment,
			TeleportBatch burstNet,
			int pi, Tick gapFrameTick) {

		Pipeline rebaseState = stateTracker.previewPlacement(leadPlacement, treatment, pi);
		stateTracker.runWith(rebaseState, () -> {
			String flagMsg = buildFlagMessage(burstNet, pi, gapFrameTick);
			pendingSnapshot = new EntryKey(
					stateTracker.players,
					flagMsg, stateTracker.queuedState(),
					stateTracker.queuedAction(), idSource);
		});
	}

	/**
	 * Consumes pendingSnapshot once. A snapshot with branches replaces the live ones, or is
	 * appended to them when mergeable, with its ReachState merged or taking over; results are
	 * reset with predictions marked open and the context's queued values cleared. A snapshot
	 * without branches is appended only when not mergeable.
	 */
	private void simulateStep() {
		EntryKey contribBranch = pendingSnapshot;
		pendingSnapshot = null;

		// Nothing else is pending, so the queued branch can be merged into the current one
		boolean mergeable = flagReason == null
				&& stateTracker.queuedState() == null
				&& stateTracker.queuedAction() == null;

		if (contribBranch.hasPlayers()) {
			MovementContext s = stateTracker;
			Pipeline branch = mergeable
					? stateTracker.players.concat(contribBranch.holder())
					: contribBranch.holder();
			s.players = branch;
			idSource = mergeable ? idSource.merge(contribBranch.extra()) : contribBranch.extra();
			flagReason = null;
			groundFlag = false;
			sprintingFlag = false;
			tickDelay = intConst19();
			flagged = false;
			lastSafeState = null;
			needsReset = false;
			resultPosition = null;
			hasPending = false;
			hasPredictions = true;
			stateTracker.setQueued((String) null, (String) null);
		} else if (!mergeable) {
			stateTracker.players = stateTracker.players.concat(contribBranch.holder());
		}
	}

	/**
	 * Runs a full tick for the live branches and returns the reason, or null. An empty pipeline
	 * returns stringConst31 at once, leaving currentContext as the caller set it. Otherwise the
	 * tick is processed, segments are propagated, placements and vehicles or brushes expand
	 * branches, each branch is resolved by a MoveResolver tied to a new TickRecorder, and the
	 * merged branches are published. With branches still open it returns null; else it sets the
	 * setback, the flags and the reason.
	 */
	private String buildFlagMessage(TeleportBatch treatment, int pi, Tick gapFrameTick) {
		if (stateTracker.players.isEmpty()) {
			return stringConst31();
		}

		StateResult ac = stateTracker.processTick(treatment, pi, gapFrameTick);
		TickRecorder carryOverContext = new TickRecorder(initialized);
		currentContext = carryOverContext;

		// Lists are copied so the resolver works from the values this tick started with.
		MoveResolver sc = new MoveResolver(
				lastUpdateTime,
				worldView, tickBudget,
				collisionCache, treatment,
				stateTracker.inputs,
				List.copyOf(stateTracker.effects),
				List.copyOf(stateTracker.modifiers),
				stateTracker.mode,
				List.copyOf(stateTracker.collidables),
				List.copyOf(stateTracker.blockChanges),
				carryOverContext, false);
		Pipeline afterBonusPlayers = ac.players();
		Pipeline mapped;
		// Segment mapping and its carryOver list are skipped when no branch has segments from
		// another point.
		if (!afterBonusPlayers.anyMatch((Predicate<PredictionPlayer>) MovementPredictor::hasOtherSegments)) {
			mapped = afterBonusPlayers;
		} else {
			List carryOver = new ArrayList<>();
			mapped = afterBonusPlayers.peek((Consumer<PredictionPlayer>) player -> propagateSegment(player,
					carryOver, stateTracker, worldView));
		}

		// Before anything moves, each branch that carries a placement takes what its look hits
		// across it, with the actions the tick recorded (AttackRangeSolver).
		PlayerSnapshot actions = PlayerSnapshot.of(stateTracker.timeline.open(), treatment.isOnGround(),
				stateTracker.inputs);
		if (mapped.anyMatch((Predicate<PredictionPlayer>) player -> player.physics.placement != null)) {
			mapped = mapped.flatMap((Function<PredictionPlayer, List>) player -> player.physics.placement == null
					? List.of(player)
					: new AttackRangeSolver(player, false, false, actions).solve(true, true));
		}

		// Only branches for which VehicleUtils.applies or BrushInteraction.canUseBrush holds are
		// expanded; a vehicle branch takes the handler path even if it could also use a brush.
		Pipeline mapped2 = !mapped.anyMatch((Predicate<PredictionPlayer>) player -> VehicleUtils.applies(player)
				|| BrushInteraction.canUseBrush(player))
				? mapped
				: mapped.flatMap((Function<PredictionPlayer, List>) player -> {
					if (VehicleUtils.applies(player)) {
						return stateTracker.vehicleHandler().handle(player, simulateFor(player).event());
					}
					if (BrushInteraction.canUseBrush(player)) {
						return BrushInteraction.collectBrushTargets(player, sc, stateTracker.vehicleHandler(), tickBudget);
					}
					return List.of(player);
				});

		// A fresh ReachState becomes idSource before branching, so the depth updateTick reads
		// later belongs to this tick.
		ReachState idSrcAction = new ReachState();
		idSource = idSrcAction;
		BranchSet state = mapped2.branch(
				(Function<PredictionPlayer, List>) p -> idSrcAction.propagate(p, sc.resolveCandidates(p)));

		// An accepted tick uses collect, otherwise collectAll.
		BranchResult actionResult = ac.accepted()
				? state.collect()
				: state.collectAll();
		// The recorder is filled while branches are resolved, so its times are read only after
		// collection.
		startTime = carryOverContext.startTime;
		lastMoveTime = carryOverContext.lastTime;
		timestamp = carryOverContext.elapsed;
		Pipeline newStable = actionResult.players();

		// A flagged result lets the recorder's outcome filter the branch groups before they are
		// merged.
		if (actionResult.isFlagged()) {
			newStable = newStable.transform(
					(Function<List, List>) groups -> carryOverContext.outcome.filter(groups, tickBudget));
		}

		endTime = carryOverContext.endTime;
		stateTracker.players = newStable.pipe((Function<List, List>) BranchMerger::merge);

		hasPredictions = actionResult.hasBranches();
		// Open branches leave setback, flags and reason at the values updateTick reset them to.
		if (hasPredictions) {
			return null;
		}

		lastSafeState = carryOverContext.outcome.safeState();
		needsReset = carryOverContext.outcome.needsReset();
		// On a flagged tick, a start found to reproduce the reported position gives the setback.
		if (needsReset && treatment.hasPosition()) {
			LocationRecord reproduced = carryOverContext.outcome.reproducedState(sc,
					new Vec3(treatment.targetX(), treatment.targetY(), treatment.targetZ()), stateTracker.inputs);
			if (reproduced != null) {
				lastSafeState = reproduced;
			}
		}
		// A rejected tick while resetting or riding cancels the setback and clears every branch's
		// attack and interaction.
		if (!ac.accepted()
				&& (stateTracker.isResetting()
						|| stateTracker.players.anyMatch((Predicate<PredictionPlayer>) PredictionPlayer::isRiding))) {
			lastSafeState = null;
			needsReset = false;
			stateTracker.players = stateTracker.players
					.peek((Consumer<PredictionPlayer>) player -> {
						player.lastAttack = null;
						player.pendingInteraction = null;
					});
		}

		// Saturation counts only when the mode is not 1 or some branch is sprinting.
		boolean saturated = carryOverContext.saturated
				&& (stateTracker.mode != 1
						|| stateTracker.players.anyMatch(
								(Predicate<PredictionPlayer>) player -> player.physics.sprinting));
		// With no effects, or with gravity modified, groundFlag needs a nonzero mode and no
		// saturation; any effect without modified gravity sets it.
		if (stateTracker.effects.isEmpty() || carryOverContext.gravityModified) {
			groundFlag = stateTracker.mode != 0 && !saturated;
		} else {
			groundFlag = true;
		}

		// Set for a rotation the recorder did not lock, when either no position came in or no
		// branch is attached.
		sprintingFlag = treatment.hasRotation()
				&& !carryOverContext.rotationLocked
				&& (!treatment.hasPosition()
						|| !stateTracker.players.anyMatch(
								(Predicate<PredictionPlayer>) player -> !player.physics.detached));

		// Reasons are tried in order: rejected tick, invalid outcome with a label, timeout,
		// missing mismatch, then the formatted mismatch.
		if (!ac.accepted()) {
			return stringConst32();
		}
		if (!carryOverContext.outcome.isValid() && carryOverContext.label != null) {
			return carryOverContext.label;
		}
		if (carryOverContext.timedOut) {
			return stringConst33();
		}
		Vec3 sentinel = carryOverContext.outcome.mismatch();
		if (sentinel == null) {
			return stringConst34();
		}
		// The array size and the z index come from intConst36 and intConst37; x and y sit at 0 and
		// 1.
		Object[] args = new Object[intConst36()];
		args[0] = sentinel.x();
		args[1] = sentinel.y();
		args[intConst37()] = sentinel.z();
		// Locale.ROOT keeps number formatting independent of the default locale.
		return String.format(Locale.ROOT, stringConst35(), args);
	}

	Arrival simulateFor(PredictionPlayer player) {
		return simulateFor(player, tickBudget);
	}

	/**
	 * Ticks the world adapter once on a copy of the branch and restores the copy's tick marker,
	 * leaving the original branch untouched; each call counts one simulation.
	 */
	static Arrival simulateFor(PredictionPlayer player, StepCounter c) {
		c.countSimulation();
		PredictionPlayer simPlayer = player.copy();
		World gameAdapter = simPlayer.triggerHandler.getAttributes(simPlayer);
		int savedTick = simPlayer.markTick();
		gameAdapter.tick();
		simPlayer.resetTick(savedTick);
		return new Arrival(simPlayer, gameAdapter);
	}

	/**
	 * Prefers the frame the trigger handler already has, and simulates a tick only when it has
	 * none.
	 */
	Shape3 frameFor(PredictionPlayer player) {
		Shape3 entry = player.triggerHandler.frameFor(player);
		if (entry != null)
			return entry;
		return simulateFor(player).target().getChunkProvider();
	}

	/**
	 * beginTick always runs, even when the rest is skipped for a branch with input disabled, an
	 * inactive world state, or a controlled state that is not frozen. A rotation is applied
	 * directly, and an uncontrolled branch updates its move buffer with the angle from before the
	 * change. Without a rotation, a controlled branch restores its stored yaw and pitch.
	 */
	static void applyInputState(PredictionPlayer player, TeleportBatch batch) {
		NodeState ns = player.physics;

		ns.beginTick();

		if (!player.inputEnabled) {
			return;
		}
		if (!player.worldState.isActive()) {
			return;
		}
		if (!player.worldState.isFrozen() && player.worldState.isControlled()) {
			return;
		}

		if (batch.hasRotation()) {
			float previousAngle = ns.getAngle(RotationSource.LAST);
			ns.setRotation(batch.yaw(), batch.pitch(), player.worldState.isControlled());
			if (!player.worldState.isControlled()) {
				player.moveBuffer = player.moveBuffer.update(player, previousAngle);
			}
			return;
		}
		if (!player.worldState.isControlled()) {
			return;
		}
		float storedYaw = ns.rotationHistory.lastYaw();
		float storedPitch = ns.rotationHistory.lastPitch();
		// A stored value equal to floatConst38 is replaced by floatConst39 for yaw and
		// floatConst40 for pitch.
		ns.setYaw(storedYaw == floatConst38() ? floatConst39() : storedYaw);
		ns.setPitch(storedPitch == floatConst38() ? floatConst40() : storedPitch);
	}

	static boolean isOnLadder(PredictionPlayer player) {
		NodeState ns = player.physics;
		// Idle ticks plus one for an attached branch with a pending step, compared with
		// intConst41; for example 4 idle ticks and a pending step count as 5.
		return player.idleTicks + (!ns.detached && ns.pendingStep ? 1 : 0) >= intConst41();
	}

	static boolean shouldSkip(PredictionPlayer player, TeleportBatch batch) {
		// A position in the batch always skips; otherwise a branch idle fewer than intConst0 ticks
		// skips.
		return batch.hasPosition() || player.idleTicks < intConst0();
	}

	/**
	 * Checks that the batch is the kind of packet the branch would have sent. An attached,
	 * unfrozen branch accepts any non-flying batch. A flying batch must agree on onGround and
	 * horizontal collision, and a detached branch accepts only a flying rotation without position.
	 * Otherwise a due position must match exactly, and the classified kind must equal the batch's.
	 */
	static boolean matchesInput(PredictionPlayer player, TeleportBatch batch) {
		NodeState ns = player.physics;
		if (!ns.detached && !player.worldState.isFrozen()) {
			return !batch.isFlying();
		}
		if (batch.isFlying()) {
			if (ns.onGround != batch.onGround()
					|| ns.horizontalCollision != batch.horizontalCollision()) {
				return false;
			}
		}
		if (ns.detached) {
			return batch.isFlying() && batch.hasRotation() && !batch.hasPosition();
		}
		// A distance from velocity to position above doubleConst42, or enough idle ticks, means a
		// position is due.
		boolean reaches = Math.sqrt(MathHelper.lengthSquared(
				ns.posX - player.velocity.x(),
				ns.posY - player.velocity.y(),
				ns.posZ - player.velocity.z())) > doubleConst42()
				|| player.idleTicks >= intConst41();
		if (reaches != batch.hasPosition()) {
			return false;
		}
		if (reaches) {
			if (ns.posX != batch.x() || ns.posY != batch.y()) {
				return false;
			}
			if (ns.posZ != batch.z()) {
				return false;
			}
		}
		InputKind need = InputClassifier.classify(
				reaches,
				ns.rotationHistory.rotationDiffers(ns.yaw, ns.pitch),
				ns.rotationHistory.statusDiffers(ns.onGround, ns.horizontalCollision));
		// Example: a batch with position and rotation wants POSITION_ROTATION, and a flying batch
		// with neither wants FLYING.
		InputKind want = batch.hasPosition()
				? (batch.hasRotation() ? InputKind.POSITION_ROTATION : InputKind.POSITION)
				: (batch.hasRotation()
						? InputKind.ROTATION
						: (batch.isFlying() ? InputKind.FLYING : InputKind.NONE));
		return need == want;
	}

	// Lazy bootstrap helper
	private static int intConst0() {
		// Slot 0 is read first; only a miss resolves the value, and keep stores whichever result
		// reaches the slot first.
		LinkageCell _c = LinkageCell.cells.get(0);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(0,
						LinkageCell.constant(
								numericHandle(),
								MethodHandles
										.lookup(),
								"",
								int.class, -8192432405989555683L, 1867133143),
						null);
			} catch (LinkageError _e) {
				// The error is stored in the slot, so later calls rethrow it rather than resolving
				// again.
				_c = LinkageCell.keep(0, null, _e);
			}
		}
		return (int) _c.get();
	}

	/**
	 * Looks up the static bootstrap a on Bootstraps with numericType once and keeps it in slot 1;
	 * every numeric constant resolves through it.
	 */
	private static MethodHandle numericHandle() {
		LinkageCell _c = LinkageCell.cells.get(1);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(1,
						MethodHandles
								.lookup()
								.findStatic(Bootstraps.class,
										"a", numericType()),
						null);
			} catch (ReflectiveOperationException _e) {
				// Reflective failures become the matching LinkageError so the slot can store them.
				_c = LinkageCell.keep(1, null, LinkageCell.failure(_e));
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(1, null, _e);
			}
		}
		return (MethodHandle) _c.get();
	}

	/**
	 * Lookup, name, target class, a long and an int, returning Object; the numeric helpers pass
	 * their class and two numbers in that order.
	 */
	private static MethodType numericType() {
		return MethodType.methodType(
				Object.class,
				new Class<?>[] {
						MethodHandles.Lookup.class,
						String.class,
						Class.class,
						long.class,
						int.class });
	}

	/**
	 * String counterpart of numericHandle, kept in slot 3 and typed by stringType.
	 */
	private static MethodHandle stringHandle() {
		LinkageCell _c = LinkageCell.cells.get(3);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(3,
						MethodHandles
								.lookup()
								.findStatic(Bootstraps.class,
										"a", stringType()),
						null);
			} catch (ReflectiveOperationException _e) {
				_c = LinkageCell.keep(3, null, LinkageCell.failure(_e));
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(3, null, _e);
			}
		}
		return (MethodHandle) _c.get();
	}

	/**
	 * Same layout as numericType, with a String in place of the long and a String result.
	 */
	private static MethodType stringType() {
		return MethodType.methodType(
				String.class,
				new Class<?>[] {
						MethodHandles.Lookup.class,
						String.class,
						Class.class,
						String.class,
						int.class });
	}

	// Lazy bootstrap helper
	private static int intConst4() {
		// Slot 6; read by the tickDelay initializer and the resets in updateFromInput and
		// updateBoundsState.
		LinkageCell _c = LinkageCell.cells.get(6);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(6,
						LinkageCell.constant(
								numericHandle(),
								MethodHandles
										.lookup(),
								"",
								int.class, -6807297031749301929L, -668665713),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(6, null, _e);
			}
		}
		return (int) _c.get();
	}

	// Lazy bootstrap helper
	private static String stringConst7() {
		// Message of the exception buildState throws before markStarted.
		LinkageCell _c = LinkageCell.cells.get(9);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(9,
						LinkageCell.constant(
								stringHandle(),
								MethodHandles
										.lookup(),
								"", String.class, "",
								2118363006),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(9, null, _e);
			}
		}
		return (String) _c.get();
	}

	// Lazy bootstrap helper
	private static long longConst9() {
		// Value markStarted requires lastUpdateTime to still hold.
		LinkageCell _c = LinkageCell.cells.get(11);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(11,
						LinkageCell.constant(
								numericHandle(),
								MethodHandles
										.lookup(),
								"",
								long.class, -4217968770946140089L, 1635930611),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(11, null, _e);
			}
		}
		return (long) _c.get();
	}

	// Lazy bootstrap helper
	private static String stringConst10() {
		// Message of the exception markStarted throws when that check fails.
		LinkageCell _c = LinkageCell.cells.get(12);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(12,
						LinkageCell.constant(
								stringHandle(),
								MethodHandles
										.lookup(),
								"", String.class, "",
								-727782507),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(12, null, _e);
			}
		}
		return (String) _c.get();
	}

	// Lazy bootstrap helper
	private static double doubleConst12() {
		// Compared with motionX and motionZ in startSampling and with motionZ in simulateNext.
		LinkageCell _c = LinkageCell.cells.get(14);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(14,
						LinkageCell.constant(
								numericHandle(),
								MethodHandles
										.lookup(),
								"",
								double.class, -8898924345319243727L, 1890741046),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(14, null, _e);
			}
		}
		return (double) _c.get();
	}

	// Lazy bootstrap helper
	private static double doubleConst13() {
		// Upper bound for motionY in startSampling; simulateEntity compares motionX with it and
		// sets it as Z motion for grounded branches.
		LinkageCell _c = LinkageCell.cells.get(15);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(15,
						LinkageCell.constant(
								numericHandle(),
								MethodHandles
										.lookup(),
								"",
								double.class, -1801440231592723661L, 841831846),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(15, null, _e);
			}
		}
		return (double) _c.get();
	}

	// Lazy bootstrap helper
	private static int intConst14() {
		// Target tick for the replay in simulateNext and simulateEntity.
		LinkageCell _c = LinkageCell.cells.get(16);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(16,
						LinkageCell.constant(
								numericHandle(),
								MethodHandles
										.lookup(),
								"",
								int.class, -2083379005333201342L, 2029046458),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(16, null, _e);
			}
		}
		return (int) _c.get();
	}

	// Lazy bootstrap helper
	private static double doubleConst15() {
		// Compared with motionX and motionY in simulateNext and set as X motion for grounded
		// branches.
		LinkageCell _c = LinkageCell.cells.get(17);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(17,
						LinkageCell.constant(
								numericHandle(),
								MethodHandles
										.lookup(),
								"",
								double.class, 3661075253281349580L, 1594027471),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(17, null, _e);
			}
		}
		return (double) _c.get();
	}

	// Lazy bootstrap helper
	private static int intConst16() {
		// tickDelay used by resetState and updateTick, and the teleport id excluded when a flagged
		// teleport takes a setback.
		LinkageCell _c = LinkageCell.cells.get(18);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(18,
						LinkageCell.constant(
								numericHandle(),
								MethodHandles
										.lookup(),
								"",
								int.class, 6420281833988803753L, 1265807996),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(18, null, _e);
			}
		}
		return (int) _c.get();
	}

	// Lazy bootstrap helper
	private static String stringConst17() {
		// Reason updateFromInput sets for a flagged result.
		LinkageCell _c = LinkageCell.cells.get(19);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(19,
						LinkageCell.constant(
								stringHandle(),
								MethodHandles
										.lookup(),
								"", String.class, "",
								-2112483725),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(19, null, _e);
			}
		}
		return (String) _c.get();
	}

	// Lazy bootstrap helper
	private static int intConst18() {
		// Teleport id with its own handling in updateFromInput, tickDelay for propagate and
		// resolveCollisionsState, and the index collectSegments uses without a tracker.
		LinkageCell _c = LinkageCell.cells.get(20);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(20,
						LinkageCell.constant(
								numericHandle(),
								MethodHandles
										.lookup(),
								"",
								int.class, -6805014247640789581L, 1768726719),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(20, null, _e);
			}
		}
		return (int) _c.get();
	}

	// Lazy bootstrap helper
	private static int intConst19() {
		// tickDelay for pose and rotation updates and simulateStep, and the teleport id that skips
		// the recompute request and the paused-queue setback.
		LinkageCell _c = LinkageCell.cells.get(21);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(21,
						LinkageCell.constant(
								numericHandle(),
								MethodHandles
										.lookup(),
								"",
								int.class, -2020019272798604378L, 1243127527),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(21, null, _e);
			}
		}
		return (int) _c.get();
	}

	// Lazy bootstrap helper
	private static int intConst20() {
		// Cursor reported for a branch whose tick differs from the chosen tick.
		LinkageCell _c = LinkageCell.cells.get(22);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(22,
						LinkageCell.constant(
								numericHandle(),
								MethodHandles
										.lookup(),
								"",
								int.class, -3744466524459548262L, 62174180),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(22, null, _e);
			}
		}
		return (int) _c.get();
	}

	// Lazy bootstrap helper
	private static String stringConst21() {
		// Reason propagate records for applyFilter.
		LinkageCell _c = LinkageCell.cells.get(23);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(23,
						LinkageCell.constant(
								stringHandle(),
								MethodHandles
										.lookup(),
								"", String.class, "",
								-99642553),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(23, null, _e);
			}
		}
		return (String) _c.get();
	}

	// Lazy bootstrap helper
	private static String stringConst22() {
		// Reason propagate records for applyLiquidState.
		LinkageCell _c = LinkageCell.cells.get(24);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(24,
						LinkageCell.constant(
								stringHandle(),
								MethodHandles
										.lookup(),
								"", String.class, "",
								-536446439),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(24, null, _e);
			}
		}
		return (String) _c.get();
	}

	// Lazy bootstrap helper
	private static String stringConst23() {
		// Reason updateWithPose sets for a flagged result.
		LinkageCell _c = LinkageCell.cells.get(25);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(25,
						LinkageCell.constant(
								stringHandle(),
								MethodHandles
										.lookup(),
								"", String.class, "",
								-1617235188),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(25, null, _e);
			}
		}
		return (String) _c.get();
	}

	// Lazy bootstrap helper
	private static String stringConst24() {
		// Reason updateBoundsState sets for a flagged result.
		LinkageCell _c = LinkageCell.cells.get(26);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(26,
						LinkageCell.constant(
								stringHandle(),
								MethodHandles
										.lookup(),
								"", String.class, "",
								191217139),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(26, null, _e);
			}
		}
		return (String) _c.get();
	}

	// Lazy bootstrap helper
	private static String stringConst25() {
		// Reason updateRotation sets for a flagged result.
		LinkageCell _c = LinkageCell.cells.get(27);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(27,
						LinkageCell.constant(
								stringHandle(),
								MethodHandles
										.lookup(),
								"", String.class, "",
								-1537979271),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(27, null, _e);
			}
		}
		return (String) _c.get();
	}

	// Lazy bootstrap helper
	private static String stringConst26() {
		// Reason resolveCollisionsState sets for a flagged result.
		LinkageCell _c = LinkageCell.cells.get(28);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(28,
						LinkageCell.constant(
								stringHandle(),
								MethodHandles
										.lookup(),
								"", String.class, "",
								-167213474),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(28, null, _e);
			}
		}
		return (String) _c.get();
	}

	// Lazy bootstrap helper
	private static long longConst27() {
		// Amount added to lastUpdateTime on each updateTick.
		LinkageCell _c = LinkageCell.cells.get(29);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(29,
						LinkageCell.constant(
								numericHandle(),
								MethodHandles
										.lookup(),
								"",
								long.class, -7051310680032170142L, 1017263256),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(29, null, _e);
			}
		}
		return (long) _c.get();
	}

	// Lazy bootstrap helper
	private static long longConst28() {
		// Value startTime is reset to at the start of updateTick.
		LinkageCell _c = LinkageCell.cells.get(30);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(30,
						LinkageCell.constant(
								numericHandle(),
								MethodHandles
										.lookup(),
								"",
								long.class, -8287011865439897656L, -356563818),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(30, null, _e);
			}
		}
		return (long) _c.get();
	}

	// Lazy bootstrap helper
	private static long longConst29() {
		// Value endTime is reset to at the start of updateTick.
		LinkageCell _c = LinkageCell.cells.get(31);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(31,
						LinkageCell.constant(
								numericHandle(),
								MethodHandles
										.lookup(),
								"",
								long.class, -8990482757896116692L, 237576439),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(31, null, _e);
			}
		}
		return (long) _c.get();
	}

	// Lazy bootstrap helper
	private static double doubleConst30() {
		// Compared with motionY and motionZ in simulateEntity's collision check.
		LinkageCell _c = LinkageCell.cells.get(32);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(32,
						LinkageCell.constant(
								numericHandle(),
								MethodHandles
										.lookup(),
								"",
								double.class, -7703324788796888033L, 1222265453),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(32, null, _e);
			}
		}
		return (double) _c.get();
	}

	// Lazy bootstrap helper
	private static String stringConst31() {
		// Reason buildFlagMessage returns for an empty pipeline.
		LinkageCell _c = LinkageCell.cells.get(33);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(33,
						LinkageCell.constant(
								stringHandle(),
								MethodHandles
										.lookup(),
								"", String.class, "",
								546313986),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(33, null, _e);
			}
		}
		return (String) _c.get();
	}

	// Lazy bootstrap helper
	private static String stringConst32() {
		// Reason for a tick the context did not accept.
		LinkageCell _c = LinkageCell.cells.get(34);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(34,
						LinkageCell.constant(
								stringHandle(),
								MethodHandles
										.lookup(),
								"", String.class, "",
								-2143994445),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(34, null, _e);
			}
		}
		return (String) _c.get();
	}

	// Lazy bootstrap helper
	private static String stringConst33() {
		// Reason for a recorder that timed out.
		LinkageCell _c = LinkageCell.cells.get(35);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(35,
						LinkageCell.constant(
								stringHandle(),
								MethodHandles
										.lookup(),
								"", String.class, "",
								-224097143),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(35, null, _e);
			}
		}
		return (String) _c.get();
	}

	// Lazy bootstrap helper
	private static String stringConst34() {
		// Reason when the outcome reports no mismatch.
		LinkageCell _c = LinkageCell.cells.get(36);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(36,
						LinkageCell.constant(
								stringHandle(),
								MethodHandles
										.lookup(),
								"", String.class, "",
								-893725789),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(36, null, _e);
			}
		}
		return (String) _c.get();
	}

	// Lazy bootstrap helper
	private static String stringConst35() {
		// Format pattern filled with the mismatch coordinates.
		LinkageCell _c = LinkageCell.cells.get(37);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(37,
						LinkageCell.constant(
								stringHandle(),
								MethodHandles
										.lookup(),
								"", String.class, "",
								1607828953),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(37, null, _e);
			}
		}
		return (String) _c.get();
	}

	// Lazy bootstrap helper
	private static int intConst36() {
		// Length of the format argument array.
		LinkageCell _c = LinkageCell.cells.get(38);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(38,
						LinkageCell.constant(
								numericHandle(),
								MethodHandles
										.lookup(),
								"",
								int.class, -8342049136260265194L, 1870864202),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(38, null, _e);
			}
		}
		return (int) _c.get();
	}

	// Lazy bootstrap helper
	private static int intConst37() {
		// Index of the z coordinate in that array.
		LinkageCell _c = LinkageCell.cells.get(39);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(39,
						LinkageCell.constant(
								numericHandle(),
								MethodHandles
										.lookup(),
								"",
								int.class, 6556573098871005605L, 478541421),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(39, null, _e);
			}
		}
		return (int) _c.get();
	}

	// Lazy bootstrap helper
	private static float floatConst38() {
		// Stored angle value that applyInputState replaces.
		LinkageCell _c = LinkageCell.cells.get(40);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(40,
						LinkageCell.constant(
								numericHandle(),
								MethodHandles
										.lookup(),
								"",
								float.class, 4834064013716260813L, 841831846),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(40, null, _e);
			}
		}
		return (float) _c.get();
	}

	// Lazy bootstrap helper
	private static float floatConst39() {
		// Yaw used in place of the replaced stored value.
		LinkageCell _c = LinkageCell.cells.get(41);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(41,
						LinkageCell.constant(
								numericHandle(),
								MethodHandles
										.lookup(),
								"",
								float.class, 5856058138330990308L, 1890741046),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(41, null, _e);
			}
		}
		return (float) _c.get();
	}

	// Lazy bootstrap helper
	private static float floatConst40() {
		// Pitch used in place of the replaced stored value.
		LinkageCell _c = LinkageCell.cells.get(42);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(42,
						LinkageCell.constant(
								numericHandle(),
								MethodHandles
										.lookup(),
								"",
								float.class, -3673620110539831951L, -470905275),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(42, null, _e);
			}
		}
		return (float) _c.get();
	}

	// Lazy bootstrap helper
	private static int intConst41() {
		// Idle-tick threshold shared by isOnLadder and matchesInput.
		LinkageCell _c = LinkageCell.cells.get(43);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(43,
						LinkageCell.constant(
								numericHandle(),
								MethodHandles
										.lookup(),
								"",
								int.class, -2513821016914220481L, 942191107),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(43, null, _e);
			}
		}
		return (int) _c.get();
	}

	// Lazy bootstrap helper
	private static double doubleConst42() {
		// Distance threshold in matchesInput.
		LinkageCell _c = LinkageCell.cells.get(44);
		if (_c == null) {
			try {
				_c = LinkageCell.keep(44,
						LinkageCell.constant(
								numericHandle(),
								MethodHandles
										.lookup(),
								"",
								double.class, -6197080425405552995L, -1822676566),
						null);
			} catch (LinkageError _e) {
				_c = LinkageCell.keep(44, null, _e);
			}
		}
		return (double) _c.get();
	}

	// One lazily linked cell per constant
	private static final class LinkageCell {
		/**
		 * Forty-five slots, indexed by the numbers the helpers pass to keep; a filled slot is
		 * never replaced.
		 */
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(
				45);
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet only fills an empty slot, so concurrent first calls may both resolve, but
		 * every caller gets the one cell that was stored.
		 */
		static LinkageCell keep(int slot, Object value, LinkageError error) {
			cells.compareAndSet(slot, null, new LinkageCell(value, error));
			return cells.get(slot);
		}

		/**
		 * A cell holding an error rethrows it on every read.
		 */
		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Invokes a bootstrap and accepts only a CallSite whose target type equals args[2]; Errors
		 * pass through unchanged and any other throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) site).getTarget().type()
						.equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error cause) {
				throw cause;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		/**
		 * Checks that the bootstrap takes at least two parameters with a Lookup first, invokes it,
		 * and passes the result through an identity handle for the class in args[2], which casts
		 * it and unboxes it for a primitive class; a mismatch surfaces as BootstrapMethodError.
		 */
		static Object constant(MethodHandle bootstrap,
				Object... args) {
			try {
				if (bootstrap.type()
						.parameterCount() < 2
						|| bootstrap.type()
								.parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles
						.identity((Class<?>) args[2])
						.invoke(bootstrap.invokeWithArguments(
								args));
			} catch (Error cause) {
				throw cause;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		/**
		 * Turns a reflective exception into a LinkageError: a LinkageError cause is returned as
		 * is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map
		 * to their Error counterparts and anything else to IncompatibleClassChangeError, with the
		 * original cause attached.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause
					.getCause() instanceof LinkageError) {
				return (LinkageError) cause
						.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(
					cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				error = new IllegalAccessError(
						cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(
						cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(
						cause.getMessage());
			}
			error.initCause(cause
					.getCause() == null ? cause
							: cause
									.getCause());
			return error;
		}

		/**
		 * Rethrows any throwable without declaring it; the unchecked cast is erased, and the
		 * RuntimeException return type lets callers write throw pass(e).
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable cause)
				throws T {
			throw (T) cause;
		}
	}

}
