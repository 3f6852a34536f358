/*
 * Runs a tick-based pacing state machine around a Clock scheduler and a PairedWindow smoother.
 * setSpeed, addTicks and resetSpeed record a new target or slack window; each accepted call stamps
 * a non-decreasing timestamp through checkMonotonic and marks the change pending. advance feeds
 * acknowledgements to the scheduler and settles a pending change once a later base timestamp
 * arrives, while tick counts samples and switches phase (unpaced, slack, boost, then the last
 * phase) when the count hits the deadline. applyRate is the only method that calls the scheduler's
 * onLoss and decides whether the smoother is used. reset must run before advance or tick do
 * anything, and stop makes both return 0 again; every constant is resolved once through a
 * bootstrap handle and cached with any failure.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Instance methods take no locks and read and write the fields below directly, so calls on one
 * instance must not overlap across threads.
 */
public final class ClockSync {
	/**
	 * Both static constants resolve while the class initializes; a failed resolution rethrows its
	 * cached LinkageError, which as an Error leaves the initializer unwrapped and makes the class
	 * unusable afterwards.
	 */
	static final int MAX_DEPTH = maxDepth();
	static final long SHARED_VALUE = sharedValue();
	/**
	 * Built once in the constructor from the two Bounds; the scheduler receives them again on
	 * every reset, and applyRate reads their lowB and highB directly whenever the requested level
	 * equals idleSpeed.
	 */
	private final Extent primary;
	private final Extent secondary;
	private final Clock scheduler;
	private final PairedWindow smoother;
	/**
	 * Rescaled by applyRate for each level other than idleSpeed; scale runs before baseline and
	 * fineLoss are read, so those reads follow the latest level.
	 */
	private final ScaledExtent primarySampler;
	private final ScaledExtent secondarySampler;

	/**
	 * Field initializers and reset assign these four from the cached constants; reset rewrites
	 * every mutable field except rateChanges, so rateChanges survives both reset and stop.
	 */
	private float currentSpeed = defaultSpeed();
	private float currentLevel = boostSpeed();
	private float targetSpeed = idleSpeed();
	private float peakLevel = idleLevel();
	/**
	 * When false, settling a change in advance or reaching the deadline in tick goes straight to
	 * unpacedDeadline and skips the slack and boost phases.
	 */
	private boolean paced;
	/**
	 * Set by every call that passes checkMonotonic and cleared only in advance, once a base
	 * timestamp strictly above lastTimestamp arrives.
	 */
	private boolean pending;
	/**
	 * Tells advance to copy tickCount + extraTicks into boostEnd when it settles the pending
	 * change; cleared right after.
	 */
	private boolean ticksQueued;
	/**
	 * Constructors leave this false, so advance and tick return 0 until reset is called.
	 */
	private boolean running;
	/**
	 * Mirrors whether the last applied cursor speed exceeded idleSpeed; every smoother call in
	 * advance, tick and applyRate is gated on it.
	 */
	private boolean smoothing;
	private int extraTicks;
	/**
	 * Advanced by tickStep in tick only when neither the smoother mix nor onSample returned early.
	 */
	private long tickCount;
	private long slackEnd;
	private long boostEnd;
	/**
	 * checkMonotonic rejects any later timestamp below this value; equal values pass.
	 */
	private long lastTimestamp = noValue();
	/**
	 * tick changes phase only when tickCount equals this exactly; checkMonotonic replaces it with
	 * noDeadline whenever a change is made.
	 */
	private long deadline = idleDeadline();
	/**
	 * Incremented by rateChangeStep on each applyRate call that changes speed or level;
	 * getAccumulated exposes it.
	 */
	private long rateChanges;
	private long outputTime;
	/**
	 * Last value returned by advance or tick, zeroed by reset and stop; describe reads it and
	 * returns null while it is 0.
	 */
	private int state;

	/**
	 * Uses Settings.DEFAULT for the usage bounds, boost profile and initial delay.
	 */
	ClockSync() {
		this(Settings.DEFAULT);
	}

	/**
	 * Converts an argument to a tick count with the default baseline: (argument + lowA) / lowB
	 * plus ticksOffset and ticksBias, e.g. with lowA 2 and lowB 4, argument 10 gives 12 / 4 = 3
	 * before the offsets. The division truncates toward zero; addExact throws ArithmeticException
	 * on long overflow, a zero lowB throws ArithmeticException, and toIntExact throws when the
	 * final sum does not fit in an int, while the two offsets themselves are added with plain long
	 * arithmetic.
	 */
	public static int ticksFor(long argument) {
		Extent usage = Extent.of(Settings.DEFAULT.baseline(), idleLevel(), defaultSpeed());
		return Math.toIntExact(Math.addExact(argument, usage.lowA()) / usage.lowB() + ticksOffset() + ticksBias());
	}

	/**
	 * The baseline bounds feed primary, the boost profile feeds secondary and initialDelay becomes
	 * the scheduler's third constructor argument; the instance still needs reset before it runs.
	 */
	public ClockSync(Settings settings) {
		this(settings.baseline(), settings.boost().profile(), settings.initialDelay());
	}

	/**
	 * Keeps the default boost profile and passes initialTick as the scheduler's third argument.
	 */
	ClockSync(Bounds usage) {
		this(usage, Settings.DEFAULT.boost().profile(), initialTick());
	}

	/**
	 * Order matters: both Extents must exist before the Clock and PairedWindow, which take them or
	 * their lowA values; the samplers wrap the raw Bounds instead of the Extents.
	 */
	ClockSync(Bounds usage, Bounds ordinate, long object) {
		this.primary = Extent.of(usage, idleSpeed(), idleLevel());
		this.secondary = Extent.of(ordinate, defaultSpeed(), boostSpeed());
		this.scheduler = new Clock(this.primary, this.secondary, object);
		this.smoother = new PairedWindow(this.primary.lowA(), this.secondary.lowA());
		this.primarySampler = new ScaledExtent(usage);
		this.secondarySampler = new ScaledExtent(ordinate);
	}

	/**
	 * Returns the instance to its starting phase with no deadline, no queued ticks and nothing
	 * pending, marks it running, hands the extents to the scheduler before restarting it with
	 * level, and seeds the smoother with both lowB values. lastTimestamp becomes initialTimestamp,
	 * so later change calls are checked against that floor.
	 */
	public void reset(long level) {
		this.state = 0;
		this.outputTime = baseOutputTime();
		this.running = true;
		this.smoothing = false;
		this.tickCount = initialTick();
		this.paced = false;
		this.pending = false;
		this.ticksQueued = false;
		this.extraTicks = 0;
		this.slackEnd = clearedTime();
		this.boostEnd = initialBoostEnd();
		this.lastTimestamp = initialTimestamp();
		this.deadline = noDeadline();
		this.targetSpeed = defaultSpeed();
		this.peakLevel = boostSpeed();
		this.currentSpeed = idleSpeed();
		this.currentLevel = idleLevel();
		this.scheduler.update(this.primary, this.secondary);
		this.scheduler.restart(level);
		this.smoother.update(this.primary.lowB(), this.secondary.lowB());
	}

	/**
	 * Halts without clearing counters or phase fields: tickCount, deadlines and rateChanges keep
	 * their values, advance and tick return 0, and describe returns null until reset runs again.
	 */
	public void stop() {
		this.state = 0;
		this.outputTime = clearedTime();
		this.running = false;
		this.scheduler.reset();
		this.smoother.reset();
	}

	/**
	 * Turns speed into a period-like target, then records the change. E.g. a numerator of 1000
	 * over speed 4 gives select 250, and over speed 3 gives 333 after the cast truncates; speeds
	 * below minSpeed use minSpeed instead. formula is select / periodDivisor, never below
	 * idleLevel.
	 */
	public void setSpeed(float speed, boolean now, long expected) {
		// A NaN speed passes through Math.max as NaN and the cast turns the quotient into 0; a
		// quotient beyond the long range saturates at Long.MAX_VALUE or Long.MIN_VALUE.
		long select = (long) (periodNumerator() / Math.max(speed, minSpeed()));
		float formula = Math.max(idleLevel(), select / periodDivisor());

		// An unchanged target and pacing mode return before checkMonotonic, so expected is neither
		// validated nor recorded and nothing becomes pending.
		if (formula == this.targetSpeed && now == this.paced) {
			return;
		}

		// Runs before any field changes, so a timestamp below lastTimestamp throws with this
		// object untouched; it also captures peakLevel from the old level and target before the
		// new target lands.
		this.checkMonotonic(expected);

		this.targetSpeed = formula;
		this.paced = now;
		// peakLevel only grows here; it drops back only when checkMonotonic finds no change
		// pending, or on reset.
		this.peakLevel = Math.max(this.peakLevel, this.targetSpeed);

		this.applyRate(boostSpeed(), this.peakLevel);
	}

	/**
	 * Grants value extra ticks of slack from the current tickCount; a negative value counts as
	 * zero. E.g. tickCount 20 with value 5 gives slackEnd 25, and when advance settles at tick 20
	 * it sets boostEnd to 25 too. A backwards order throws IllegalArgumentException before
	 * anything changes.
	 */
	public void addTicks(int value, long order) {
		this.checkMonotonic(order);

		this.extraTicks = Math.max(0, value);
		this.slackEnd = this.tickCount + this.extraTicks;
		this.ticksQueued = true;

		// idleSpeed as the cursor turns smoothing off until a later applyRate raises the speed.
		this.applyRate(idleSpeed(), this.peakLevel);
	}

	/**
	 * Drops the target to idleLevel, turns pacing off and clears slack so slackEnd equals
	 * tickCount; with zero queued ticks, advance later sets boostEnd to the tickCount at settle
	 * time.
	 */
	public void resetSpeed(long order) {
		this.checkMonotonic(order);

		this.targetSpeed = idleLevel();
		this.paced = false;
		this.extraTicks = 0;
		this.slackEnd = this.tickCount + this.extraTicks;
		this.ticksQueued = true;

		this.applyRate(defaultSpeed(), this.peakLevel);
	}

	/**
	 * Feeds an acknowledgement to the scheduler, refreshes outputTime from its pacing rate,
	 * settles any pending change and returns the onAck result, also kept as state. A change
	 * settles only when base is strictly greater than lastTimestamp: after setSpeed with expected
	 * 100, base 100 leaves it pending and base 101 settles it.
	 */
	public int advance(long ticks, long predicate, long base) {
		// Stopped or never reset: every path returns 0 and leaves state and outputTime as they
		// were.
		if (!this.running) {
			if (recalcFlag() == 0) {
				while (true) {
					if (forceFlag() == 0) {
						return 0;
					}
				}
			}
			return 0;
		}

		// onAck runs on every running call, whether or not a change is pending.
		int equal = this.scheduler.onAck(ticks, predicate);

		this.outputTime = this.scheduler.getPacingRate();

		// The flag constants and the loops around them set no fields, here or elsewhere in the
		// class; only the assignments between them change state.
		check: {
			if (this.pending && base > this.lastTimestamp) {
				if (gearFlag() == 0) {
					while (true) {
						if (recalcFlag() == 0) {
							break;
						}
					}
				}
				this.pending = false;

				// Queued ticks become the boost window only now, measured from tickCount at settle
				// time rather than at the addTicks call.
				if (this.ticksQueued) {
					this.boostEnd = this.tickCount + this.extraTicks;
					this.ticksQueued = false;
				}

				// Phases are tried in a fixed order: unpaced, then slack while slackEnd is ahead,
				// then boost while boostEnd is ahead, otherwise no deadline with defaultSpeed as
				// cursor and boostSpeed as level.
				if (!this.paced) {
					if (gearFlag() == 0) {
						while (true) {
							if (levelChangedFlag() == 0) {
								break;
							}
						}
					}
					this.deadline = unpacedDeadline();
					// Cursor and level both take targetSpeed, so smoothing follows whether
					// targetSpeed exceeds idleSpeed.
					this.applyRate(this.targetSpeed, this.targetSpeed);
				} else if (this.slackEnd > this.tickCount) {
					if (recalcFlag() == 0) {
						while (true) {
							if (gearFlag() == 0) {
								break;
							}
						}
					}
					this.deadline = this.slackEnd;
					this.applyRate(this.targetSpeed, this.targetSpeed);
				} else if (this.boostEnd > this.tickCount) {
					if (levelChangedFlag() == 0) {
						while (true) {
							if (forceFlag() == 0) {
								break;
							}
						}
					}
					this.deadline = this.boostEnd;
					this.applyRate(boostSpeed(), this.targetSpeed);
				} else {
					this.deadline = noDeadline();
					this.applyRate(defaultSpeed(), boostSpeed());
					if (gearFlag() != 0) {
						break check;
					}
				}
				while (true) {
					if (levelChangedFlag() == 0) {
						break;
					}
				}
			}
		}

		// smoothing reflects any applyRate above, so a change settled in this call already decides
		// whether the smoother sees this acknowledgement.
		if (!this.smoothing) {
			this.state = equal;
			return this.state;
		}

		this.smoother.advance(ticks, predicate, this.scheduler);

		this.state = equal;
		return this.state;
	}

	/**
	 * Processes one sample at rate: returns 1 without counting a tick when the smoother mix or
	 * onSample asks to wait, otherwise counts a tick and, on reaching the deadline, moves to the
	 * next phase. outputTime is refreshed on each running call.
	 */
	public int tick(long rate) {
		if (!this.running) {
			if (gearFlag() == 0) {
				while (true) {
					if (recalcFlag() == 0) {
						return 0;
					}
				}
			}
			return 0;
		}

		// Without smoothing the mix is baseOutputTime, which never passes the greater-than test
		// below, so control always reaches onSample.
		long mix;
		if (this.smoothing) {
			if (forceFlag() == 0) {
				while (true) {
					if (recalcFlag() == 0) {
						break;
					}
				}
			}
			mix = this.smoother.valueAt(rate, this.scheduler);
		} else {
			mix = baseOutputTime();
		}

		// A mix above baseOutputTime wins: outputTime becomes the larger of the scheduler's
		// estimate and the mix, and onSample, finish and the tick count are all skipped.
		if (mix > baseOutputTime()) {
			this.outputTime = Math.max(this.scheduler.estimateAt(rate), mix);
			this.state = 1;
			return this.state;
		}

		this.state = this.scheduler.onSample(rate);
		this.outputTime = this.scheduler.getPacingRate();

		// State 1 returns before the tick count moves, so the same deadline is checked again on
		// the next counted sample.
		if (this.state == 1) {
			if (levelChangedFlag() == 0) {
				while (true) {
					if (recalcFlag() == 0) {
						break;
					}
				}
			}
			return this.state;
		}

		if (this.smoothing) {
			if (levelChangedFlag() == 0) {
				while (true) {
					if (levelChangedFlag() == 0) {
						break;
					}
				}
			}
			// finish runs only for samples that passed both checks, after the scheduler has taken
			// the sample.
			this.smoother.finish(this.scheduler);
		}

		this.tickCount += tickStep();

		// Exact equality: if tickStep carries tickCount past deadline, no phase change happens at
		// that deadline.
		if (this.tickCount == this.deadline) {
			if (recalcFlag() == 0) {
				while (true) {
					if (recalcFlag() == 0) {
						break;
					}
				}
			}
			// Same phase order as advance, but the boost phase uses defaultSpeed as cursor and the
			// last phase sets finalDeadline with idleLevel as cursor and defaultSpeed as level.
			// After addTicks(5) at tick 20 with pacing on, slackEnd and boostEnd are both 25, so
			// reaching 25 skips slack and boost and lands in the last branch.
			if (!this.paced) {
				this.deadline = unpacedDeadline();
				this.applyRate(this.targetSpeed, this.targetSpeed);
			} else if (this.slackEnd > this.tickCount) {
				this.deadline = this.slackEnd;
				this.applyRate(this.targetSpeed, this.targetSpeed);
			} else if (this.boostEnd > this.tickCount) {
				if (gearFlag() == 0) {
					while (true) {
						if (levelChangedFlag() == 0) {
							break;
						}
					}
				}
				this.deadline = this.boostEnd;
				this.applyRate(defaultSpeed(), this.targetSpeed);
			} else {
				this.deadline = finalDeadline();
				this.applyRate(idleLevel(), defaultSpeed());
			}
		}

		return this.state;
	}

	/**
	 * Last time set by advance or tick: the scheduler's pacing rate, or the estimate-and-mix
	 * maximum when tick returns early; reset sets baseOutputTime and stop sets clearedTime.
	 */
	public long getOutputTime() {
		return this.outputTime;
	}

	/**
	 * Reads primary.lowB, the same value reset passes to the smoother.
	 */
	long getBaseValue() {
		return this.primary.lowB();
	}

	/**
	 * Formats outputTime and a label chosen by bit 0 of state with Locale.ROOT, so output does not
	 * vary with the default locale. Returns null while state is 0 and throws ArithmeticException
	 * when state shares any bit with invalidStateMask.
	 */
	public String describe() {
		if (this.state == 0) {
			if (gearFlag() == 0) {
				while (true) {
					if (forceFlag() == 0) {
						return null;
					}
				}
			}
			return null;
		}

		if ((this.state & invalidStateMask()) != 0) {
			throw new ArithmeticException(invalidStateMessage());
		}

		Locale locale = Locale.ROOT;
		String format = describeFormat();
		// The length comes from a constant and must be at least two for the assignments below; any
		// further entries stay null.
		Object[] arguments = new Object[describeArgCount()];
		// Dividing a long by a double yields a double, boxed to Double for the format.
		arguments[0] = this.outputTime / outputTimeScale();
		String label;
		// Both branches store the chosen label in arguments[1]; the flag checks only pick which
		// return statement does the formatting.
		if ((this.state & 1) != 0) {
			if (forceFlag() == 0) {
				while (true) {
					if (gearFlag() == 0) {
						break;
					}
				}
			}
			label = flagSetLabel();
		} else {
			label = flagClearLabel();
			if (gearFlag() != 0) {
				arguments[1] = label;
				return String.format(locale, format, arguments);
			}
		}
		while (true) {
			if (levelChangedFlag() == 0) {
				break;
			}
		}
		arguments[1] = label;
		return String.format(locale, format, arguments);
	}

	/**
	 * Counts applied rate changes since construction; reset does not clear it.
	 */
	public long getAccumulated() {
		return this.rateChanges;
	}

	public long getTicks() {
		return this.tickCount;
	}

	public float getSpeed() {
		return this.currentSpeed;
	}

	public float getLevel() {
		return this.currentLevel;
	}

	public boolean isPending() {
		return this.pending;
	}

	/**
	 * Ticks left until boostEnd, floored at initialTick so a passed boost window never yields less
	 * than that.
	 */
	public long getTimeToDeadline() {
		return Math.max(initialTick(), this.boostEnd - this.tickCount);
	}

	/**
	 * Slack ticks left until slackEnd, floored at clearedTime in the same way.
	 */
	public long getSlack() {
		return Math.max(clearedTime(), this.slackEnd - this.tickCount);
	}

	/**
	 * Gate for every change method: throws IllegalArgumentException when value is below the last
	 * accepted timestamp, otherwise records it, marks a change pending and replaces the deadline
	 * with noDeadline. Equal timestamps are accepted, so several changes may share one.
	 */
	private void checkMonotonic(long value) {
		if (value < this.lastTimestamp) {
			if (recalcFlag() == 0) {
				while (true) {
					if (gearFlag() == 0) {
						break;
					}
				}
			}
			throw new IllegalArgumentException(nonMonotonicMessage());
		}

		this.lastTimestamp = value;

		if (!this.pending) {
			if (forceFlag() == 0) {
				while (true) {
					if (forceFlag() == 0) {
						break;
					}
				}
			}
			// On the first change since the last settle, peakLevel restarts from the larger of the
			// applied level and the old target; later changes before settling keep the existing
			// peak, and setSpeed may raise it.
			this.peakLevel = Math.max(this.currentLevel, this.targetSpeed);
			if (recalcFlag() != 0) {
				this.pending = true;
				this.deadline = noDeadline();
				return;
			}
		}
		while (true) {
			if (gearFlag() == 0) {
				break;
			}
		}
		this.pending = true;
		this.deadline = noDeadline();
	}

	/**
	 * Applies a cursor speed and a level: returns at once when both equal the current values,
	 * otherwise picks a loss pair, stores the pair, counts the change, passes the loss pair to the
	 * scheduler and sets smoothing. Float equality is exact, so a NaN argument never matches and
	 * always applies.
	 */
	private void applyRate(float cursor, float report) {
		if (cursor == this.currentSpeed) {
			if (recalcFlag() == 0) {
				while (true) {
					if (forceFlag() == 0) {
						break;
					}
				}
			}
			if (report == this.currentLevel) {
				return;
			}
		}

		long option;
		long condition;
		long clearnessLoss;
		long effect;

		select: {
			// A level equal to idleSpeed uses the unscaled extents; any other level scales both
			// samplers to it first, then reads baseline and fineLoss.
			if (report == idleSpeed()) {
				option = this.primary.lowB();
				clearnessLoss = this.primary.highB();
				condition = this.secondary.lowB();
				effect = this.secondary.highB();
			} else {
				this.primarySampler.scale(report);
				this.secondarySampler.scale(report);

				option = this.primarySampler.baseline();
				clearnessLoss = this.primarySampler.fineLoss();
				condition = this.secondarySampler.baseline();
				effect = this.secondarySampler.fineLoss();
				if (forceFlag() != 0) {
					break select;
				}
			}
			while (true) {
				if (forceFlag() == 0) {
					break;
				}
			}
		}

		// Fields change only after the loss pair is computed, so the pair always matches the new
		// level.
		this.currentSpeed = cursor;
		this.currentLevel = report;
		this.rateChanges += rateChangeStep();
		this.scheduler.onLoss(clearnessLoss, effect);

		boolean smooth;
		flag: {
			// Smoothing is on only for a cursor strictly above idleSpeed; option and condition are
			// used only then, to reseed the smoother.
			if (cursor > idleSpeed()) {
				if (levelChangedFlag() == 0) {
					while (true) {
						if (recalcFlag() == 0) {
							break;
						}
					}
				}
				smooth = true;
			} else {
				smooth = false;
				if (levelChangedFlag() != 0) {
					break flag;
				}
			}
			while (true) {
				if (recalcFlag() == 0) {
					break;
				}
			}
		}
		this.smoothing = smooth;

		if (this.smoothing) {
			if (gearFlag() == 0) {
				while (true) {
					if (gearFlag() == 0) {
						break;
					}
				}
			}
			this.smoother.update(option, condition);
			if (levelChangedFlag() != 0) {
				return;
			}
		}
		while (true) {
			if (levelChangedFlag() == 0) {
				break;
			}
		}
	}

	/**
	 * Each accessor below follows one pattern: read its own slot of LinkageCell.cells, resolve on
	 * the first call through the bootstrap handle with the requested class and two arguments,
	 * store the value or the LinkageError with keep, then return or rethrow it. Slots 0 to 36 each
	 * belong to exactly one accessor, and a failure is cached, so later calls rethrow the same
	 * error without retrying.
	 */
	private static int maxDepth() {
		LinkageCell linked = LinkageCell.cells.get(0);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(0,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", int.class, 7400429081095736707L,
						1620128074), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(0, null, error);
			}
		}
		return (int) linked.get();
	}

	/**
	 * Looks up the static method a on ConstantBootstrap with the numeric bootstrap type once;
	 * lookup failures are mapped to LinkageErrors by failure and cached in slot 1 like a value.
	 */
	private static MethodHandle numericBootstrap() {
		LinkageCell linked = LinkageCell.cells.get(1);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", numericBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				linked = LinkageCell.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Parameters are the lookup, a name, the requested class, a long and an int; the Object result
	 * is converted to the requested class in LinkageCell.constant.
	 */
	private static MethodType numericBootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Resolved during class initialization along with MAX_DEPTH; both go through the numeric
	 * bootstrap, itself cached in slot 1.
	 */
	private static long sharedValue() {
		LinkageCell linked = LinkageCell.cells.get(2);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(2,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", long.class, 7242188969930048870L,
						1160370115), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(2, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * Used as a cursor speed in several phases and passed to Extent.of for the secondary extent;
	 * field initializers call it on every construction, but only the first call resolves.
	 */
	private static float defaultSpeed() {
		LinkageCell linked = LinkageCell.cells.get(3);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(3,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", float.class, 6143997649933439219L,
						-1619821568), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(3, null, error);
			}
		}
		return (float) linked.get();
	}

	private static float boostSpeed() {
		LinkageCell linked = LinkageCell.cells.get(4);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(4,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", float.class, -1374525267563498148L,
						-521990142), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(4, null, error);
			}
		}
		return (float) linked.get();
	}

	private static float idleSpeed() {
		LinkageCell linked = LinkageCell.cells.get(5);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(5,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", float.class, 8003441142522634775L,
						1802341481), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(5, null, error);
			}
		}
		return (float) linked.get();
	}

	private static float idleLevel() {
		LinkageCell linked = LinkageCell.cells.get(6);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(6,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", float.class, -3423689528038202205L,
						775075705), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(6, null, error);
			}
		}
		return (float) linked.get();
	}

	private static long noValue() {
		LinkageCell linked = LinkageCell.cells.get(7);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(7,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", long.class, -3067330365288015177L,
						-1681692774), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(7, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long idleDeadline() {
		LinkageCell linked = LinkageCell.cells.get(8);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(8,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", long.class, -4323742771864349954L,
						1753566136), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(8, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long ticksOffset() {
		LinkageCell linked = LinkageCell.cells.get(9);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(9,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", long.class, 9145778331611977076L,
						-230012824), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(9, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long ticksBias() {
		LinkageCell linked = LinkageCell.cells.get(10);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(10,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", long.class, 1251194058889216879L,
						59145854), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(10, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * Package-visible, unlike the other accessors; used as the reset tick count, the floor in
	 * getTimeToDeadline and the scheduler argument of the Bounds-only constructor.
	 */
	static long initialTick() {
		LinkageCell linked = LinkageCell.cells.get(11);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(11,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", long.class, 4580619417194810449L,
						-1499241543), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(11, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long baseOutputTime() {
		LinkageCell linked = LinkageCell.cells.get(12);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(12,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", long.class, 4451888983249370402L,
						1098607039), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(12, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long clearedTime() {
		LinkageCell linked = LinkageCell.cells.get(13);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(13,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", long.class, 7256046474344750097L,
						1970566241), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(13, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long initialBoostEnd() {
		LinkageCell linked = LinkageCell.cells.get(14);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(14,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", long.class, -6808538677142558397L,
						931845651), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(14, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long initialTimestamp() {
		LinkageCell linked = LinkageCell.cells.get(15);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(15,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", long.class, 7700110608390491687L,
						-388871095), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(15, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long noDeadline() {
		LinkageCell linked = LinkageCell.cells.get(16);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(16,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", long.class, -6375555822196211484L,
						-2080747422), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(16, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * Returned as a double, so setSpeed divides in double precision before truncating to long.
	 */
	private static double periodNumerator() {
		LinkageCell linked = LinkageCell.cells.get(17);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(17,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", double.class, -676914408033960219L,
						-855867523), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(17, null, error);
			}
		}
		return (double) linked.get();
	}

	private static float minSpeed() {
		LinkageCell linked = LinkageCell.cells.get(18);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(18,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", float.class, 7247597745168180183L,
						-1848630472), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(18, null, error);
			}
		}
		return (float) linked.get();
	}

	private static float periodDivisor() {
		LinkageCell linked = LinkageCell.cells.get(19);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(19,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", float.class, -1194143710602645616L,
						899862108), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(19, null, error);
			}
		}
		return (float) linked.get();
	}

	/**
	 * The four int flag accessors return constants that steer which path reaches each state
	 * change; none of them alters the values assigned.
	 */
	private static int recalcFlag() {
		LinkageCell linked = LinkageCell.cells.get(20);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(20,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", int.class, 421228950411652450L,
						1970566241), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(20, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int forceFlag() {
		LinkageCell linked = LinkageCell.cells.get(21);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(21,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", int.class, 8185778126184802861L,
						-1499241543), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(21, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int gearFlag() {
		LinkageCell linked = LinkageCell.cells.get(22);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(22,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", int.class, -3710878296488794509L,
						931845651), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(22, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int levelChangedFlag() {
		LinkageCell linked = LinkageCell.cells.get(23);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(23,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", int.class, 6113342018931011496L,
						-283328286), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(23, null, error);
			}
		}
		return (int) linked.get();
	}

	private static long unpacedDeadline() {
		LinkageCell linked = LinkageCell.cells.get(24);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(24,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", long.class, -8261530138059062522L,
						-867754073), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(24, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * Added to tickCount once per counted tick in tick.
	 */
	private static long tickStep() {
		LinkageCell linked = LinkageCell.cells.get(25);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(25,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", long.class, 2107345126622653789L,
						-850138380), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(25, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long finalDeadline() {
		LinkageCell linked = LinkageCell.cells.get(26);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(26,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", long.class, -7201052724223536953L,
						1014771934), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(26, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * Bits of state that make describe throw; bit 0 chooses the label instead.
	 */
	private static int invalidStateMask() {
		LinkageCell linked = LinkageCell.cells.get(27);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(27,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", int.class, -6037981154261951379L,
						-1473625401), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(27, null, error);
			}
		}
		return (int) linked.get();
	}

	/**
	 * Resolved through the string bootstrap, cached in slot 28 and used as the ArithmeticException
	 * message in describe.
	 */
	private static String invalidStateMessage() {
		LinkageCell linked = LinkageCell.cells.get(28);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(28,
						LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
						"",
						-28627733), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(28, null, error);
			}
		}
		return (String) linked.get();
	}

	/**
	 * Same lookup as numericBootstrap but with the string signature, cached in slot 29; mapped
	 * failures are cached the same way.
	 */
	private static MethodHandle stringBootstrap() {
		LinkageCell linked = LinkageCell.cells.get(29);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(29, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", stringBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = LinkageCell.keep(29, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				linked = LinkageCell.keep(29, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Mirrors the numeric signature with a String in place of the long, and the handle returns
	 * String directly.
	 */
	private static MethodType stringBootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static String describeFormat() {
		LinkageCell linked = LinkageCell.cells.get(30);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(30,
						LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
						"",
						-1508746186), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(30, null, error);
			}
		}
		return (String) linked.get();
	}

	private static int describeArgCount() {
		LinkageCell linked = LinkageCell.cells.get(31);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(31,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", int.class, -2119904150902162330L,
						479384982), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(31, null, error);
			}
		}
		return (int) linked.get();
	}

	/**
	 * Divisor applied to outputTime before formatting in describe.
	 */
	private static double outputTimeScale() {
		LinkageCell linked = LinkageCell.cells.get(32);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(32,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", double.class, -1021861820115148708L,
						64281011), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(32, null, error);
			}
		}
		return (double) linked.get();
	}

	/**
	 * Label used when bit 0 of state is set; flagClearLabel covers the other case.
	 */
	private static String flagSetLabel() {
		LinkageCell linked = LinkageCell.cells.get(33);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(33,
						LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
						-235884247), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(33, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String flagClearLabel() {
		LinkageCell linked = LinkageCell.cells.get(34);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(34,
						LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
						-1559410907), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(34, null, error);
			}
		}
		return (String) linked.get();
	}

	/**
	 * Message for the IllegalArgumentException thrown by checkMonotonic.
	 */
	private static String nonMonotonicMessage() {
		LinkageCell linked = LinkageCell.cells.get(35);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(35,
						LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
						"", 599980600), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(35, null, error);
			}
		}
		return (String) linked.get();
	}

	/**
	 * Step added to rateChanges on each applyRate that does not return early.
	 */
	private static long rateChangeStep() {
		LinkageCell linked = LinkageCell.cells.get(36);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(36,
						LinkageCell.constant(numericBootstrap(), MethodHandles.lookup(), "", long.class, 2601058867482358391L,
						-222716925), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(36, null, error);
			}
		}
		return (long) linked.get();
	}

	// Lazily resolved constants; each cell keeps either the value or the linkage error.
	private static final class LinkageCell {
		/**
		 * One slot per accessor, 37 in all; a slot stays null until its first resolution and is
		 * never overwritten after that.
		 */
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(37);
		/**
		 * get returns value only when error is null.
		 */
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Publishes a cell only if the slot is still empty, then returns whatever the slot holds,
		 * so racing threads all end up with the first cell stored and a losing thread's value is
		 * dropped.
		 */
		static LinkageCell keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new LinkageCell(value, error));
			return cells.get(cell);
		}

		/**
		 * Rethrows the stored LinkageError itself, so every caller of a failed constant sees the
		 * same instance.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Invokes a bootstrap with the given arguments and accepts only a CallSite whose target
		 * type equals arguments[2]; Errors pass through unchanged and any other throwable is
		 * wrapped in BootstrapMethodError.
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
		 * The handle must take at least two parameters with Lookup first, or BootstrapMethodError
		 * is thrown. The result passes through an identity handle for the class in arguments[2],
		 * so it is adapted to that class and a value that cannot be converted throws; Errors pass
		 * through and other throwables become BootstrapMethodError.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps a reflective lookup failure to a LinkageError: a LinkageError cause is returned as
		 * is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException get
		 * their Error counterparts and anything else becomes IncompatibleClassChangeError.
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
			// The new error has no cause yet, so initCause succeeds; it links the original cause
			// when present, else the exception itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * Throws any throwable, checked or not, without declaring it: the cast to T is erased, and
		 * the RuntimeException return type lets callers write throw pass(...).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
