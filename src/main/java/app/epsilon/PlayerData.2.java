package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/// Root mutable per-player state.
public final class PlayerData implements Cloneable {
	public UUID uuid;
	public GameMode gameMode = GameMode.SURVIVAL;
	public boolean mayBuild = true;
	public boolean mayFly;
	public boolean flying;
	public int ticksExisted;
	private boolean spawned;
	private boolean spawnConfirmed;
	private int lifeTicks = inactiveValue();
	private static final int IDLE_TIMER = timerIdle();
	private static final int DEATH_ANIMATION_TICKS = deathAnimationTicks();
	private int respawnTicks = timerIdle();
	private static final int RESPAWN_TICKS_CAP = respawnTicksCap();
	private int dimensionTimer = pendingValue();
	private LoadPhase loadPhase = LoadPhase.NONE;
	private boolean deathHandled;
	private DeathState deathState = DeathState.ALIVE;
	private int respawnDelay;
	private static final int RESPAWN_DELAY_TICKS = respawnDelayTicks();
	public int viewDistance = settledValue();
	public float health = maxHealth();
	private int deathTime;
	private boolean deathAnimationDone;
	public boolean respawnScreen = true;
	public boolean respawnPending;
	public int lastTeleportId = pendingValue();
	public int lastConfirmedId = unsetValue();
	public float exhaustion;
	public float saturation = defaultSaturation();
	int pingTicks;
	public WindowState window;
	public boolean useMatched;
	public int expectedUses;
	public int openTicks;
	public int selectedSlot = unsetValue();
	public int cursorSlot;
	private List confirmedUses = List.of();
	private BitSet matchedUses;
	public Map attributes = Map.of();
	public Camera camera;
	public int statusTicks;
	public Pose pose = Pose.STANDING;
	public FluidContact fluidContact = FluidContact.NONE;
	public EffectSet effects = EffectSet.EMPTY;
	public TargetBlock targetBlock;

	/// Returns the reason a window click is rejected, or null when it is accepted.
	public String validateClick(ClickRequest click) {
		// window must be set. The checks run in this order, so a locked window is reported before
		// slot or click errors.
		if (window.locked) {
			if (flowGate() == 0) {
				while (true) {
					if (flowCheck() == 0) {
						return lockedWindowReason();
					}
				}
			}
			return lockedWindowReason();
		}
		if (cursorSlot == blockedSlot()) {
			return blockedSlotReason();
		}
		if (!click.isValid()) {
			if (flowGate() == 0) {
				while (true) {
					if (flowCheck() == 0) {
						return invalidClickReason();
					}
				}
			}
			return invalidClickReason();
		}
		if (click.type() == ClickType.INVALID) {
			if (flowGuard() == 0) {
				while (true) {
					if (flowGuard() == 0) {
						return invalidClickTypeReason();
					}
				}
			}
			return invalidClickTypeReason();
		}
		if (click.type() == ClickType.CLONE) {
			if (flowGuard() == 0) {
				while (true) {
					if (flowCheck() == 0) {
						break;
					}
				}
			}
			// Clone is restricted only in windows whose id is above 1, where it needs creative
			// mode and an item on the cursor.
			if (window.windowId > 1) {
				if (flowLatch() == 0) {
					while (true) {
						if (flowGuard() == 0) {
							break;
						}
					}
				}
				if (gameMode != GameMode.CREATIVE) {
					if (flowGate() == 0) {
						while (true) {
							if (flowCheck() == 0) {
								return cloneOutsideCreativeReason();
							}
						}
					}
					return cloneOutsideCreativeReason();
				}
				if (!click.hasCursorItem()) {
					return cloneWithoutItemReason();
				}
			}
		}
		return null;
	}

	/// Returns the reason a game mode change is rejected, or null when it is accepted.
	public String validateGameModeChange(GameMode mode, Supplier supplier) {
		if (ticksExisted < graceTicks()) {
			return gameModeTooEarlyReason();
		}
		if (mode == gameMode) {
			if (flowGuard() == 0) {
				while (true) {
					if (flowCheck() == 0) {
						break;
					}
				}
			}
			// Re-selecting the current mode is rejected unless the requested mode or the
			// supplier's mode is spectator. The supplier is called only when the mode is unchanged
			// and not spectator.
			if (mode != GameMode.SPECTATOR && supplier.get() != GameMode.SPECTATOR) {
				return sameGameModeReason();
			}
		}
		return null;
	}

	public String checkReady() {
		String reason;
		// Ready once ticksExisted reaches readyTicks(). Before that, notReadyReason() is returned.
		if (ticksExisted >= readyTicks()) {
			if (flowCheck() == 0) {
				while (true) {
					if (flowCheck() == 0) {
						break;
					}
				}
			}
			reason = null;
		} else {
			reason = notReadyReason();
			if (flowGate() != 0) {
				return reason;
			}
		}
		while (true) {
			if (flowLatch() == 0) {
				break;
			}
		}
		return reason;
	}

	public String confirmSpawn() {
		// Confirmation is accepted only after spawned is set. checkSpawnConfirmed reports the
		// result.
		if (!spawned) {
			if (flowLatch() == 0) {
				while (true) {
					if (flowGuard() == 0) {
						return notSpawnedReason();
					}
				}
			}
			return notSpawnedReason();
		}
		spawnConfirmed = true;
		return null;
	}

	public String checkSpawnConfirmed() {
		return spawnConfirmed ? null : spawnUnconfirmedReason();
	}

	/// Returns the reason a respawn is rejected, or null when it is accepted.
	public String handleRespawn(RespawnSource source) {
		boolean immediateRespawn;
		// Immediate respawn applies only to a player at or below deathHealthLimit() with the
		// respawn screen off.
		if (health <= deathHealthLimit()) {
			if (flowGuard() == 0) {
				while (true) {
					if (flowCheck() == 0) {
						break;
					}
				}
			}
			immediateRespawn = !respawnScreen;
		} else {
			immediateRespawn = false;
		}
		boolean timerRunning = dimensionTimer != unsetValue();
		if (immediateRespawn) {
			PlayerData data = this;
			// While a dimension is loading or loaded, an immediate respawn is accepted and the
			// respawn state is reset outright.
			if (data.loadPhase == LoadPhase.LOADING || data.loadPhase == LoadPhase.LOADED) {
				resetRespawn();
				return null;
			}
		}
		l2: {
			if (immediateRespawn && lifeTicks == inactiveValue()) {
				if (flowGate() == 0) {
					while (true) {
						if (flowCheck() == 0) {
							break;
						}
					}
				}
				if (!isMarkedDead() && !timerRunning) {
					if (source == RespawnSource.SERVER) {
						return null;
					}
					// A client request on a first unhandled death grants deathRespawnDelay()
					// accepted requests. deathHandled limits this to once per tick, because tick
					// clears it.
					if (source == RespawnSource.CLIENT && !deathHandled) {
						deathHandled = true;
						respawnDelay = deathRespawnDelay();
						if (flowLatch() != 0) {
							break l2;
						}
					}
				}
			}
			while (true) {
				if (flowGuard() == 0) {
					break;
				}
			}
		}
		boolean lifeSettled;
		// A settled life counter still counts as unsettled while a dimension timer runs and
		// loading has not reached LOADED.
		if (lifeTicks >= finalDeathTick()) {
			PlayerData data = this;
			lifeSettled = !(data.dimensionTimer != inactiveValue() && data.loadPhase != LoadPhase.LOADED);
		} else {
			lifeSettled = false;
		}
		boolean respawnSettled;
		if (respawnTicks >= settledValue()) {
			PlayerData data = this;
			boolean waiting;
			if (data.dimensionTimer != timerIdle() && data.loadPhase != LoadPhase.LOADED) {
				if (flowGate() == 0) {
					while (true) {
						if (flowGuard() == 0) {
							break;
						}
					}
				}
				waiting = true;
			} else {
				waiting = false;
			}
			respawnSettled = !waiting;
		} else {
			respawnSettled = false;
		}
		l6: {
			if (!lifeSettled) {
				if (!respawnSettled) {
					// With neither counter settled, a marked death with no timer running is
					// cleared and accepted.
					if (isMarkedDead() && !timerRunning) {
						deathState = DeathState.ALIVE;
						return null;
					}
					// Each pending delay step accepts one request and returns both counters to
					// pending and unset.
					if (respawnDelay > 0) {
						respawnDelay--;
						lifeTicks = pendingValue();
						respawnTicks = unsetValue();
						return null;
					}
					if (timerRunning) {
						if (isMarkedDead()) {
							return respawnConflictReason();
						}
						PlayerData data = this;
						if ((data.dimensionTimer != unsetValue() && data.loadPhase != LoadPhase.LOADED)
								&& (lifeTicks != pendingValue() || health <= zeroHealth())) {
							return respawnConflictReason();
						}
					}
					if (lifeTicks == pendingValue() && (!(health <= zeroHealth()) || !respawnScreen)) {
						if (immediateRespawn) {
							return deadRespawnReason();
						}
						return aliveRespawnReason();
					}
					return unexpectedRespawnReason();
				}
				if (flowGate() != 0) {
					break l6;
				}
			}
			while (true) {
				if (flowLatch() == 0) {
					break;
				}
			}
		}
		// A settled life restarts both counters, except that a respawn counter at inactiveValue()
		// is kept. If the respawn was immediate and the respawn counter was settled, respawnDelay
		// is armed again.
		if (lifeSettled) {
			lifeTicks = 0;
			if (respawnTicks != inactiveValue()) {
				respawnTicks = 0;
			}
			if (immediateRespawn && respawnSettled) {
				if (flowGuard() == 0) {
					while (true) {
						if (flowCheck() == 0) {
							break;
						}
					}
				}
				respawnDelay = respawnDelayTicks();
			}
		} else {
			// Otherwise the life counter restarts only for a player at or below lowHealthLimit()
			// with the respawn screen on, and the respawn counter returns to pending.
			lifeTicks = health <= lowHealthLimit() && respawnScreen ? 0 : inactiveValue();
			respawnTicks = pendingValue();
		}
		return null;
	}

	void tick(boolean skipRevive, boolean keepRespawnTicks) {
		// Respawn delay and the once-per-tick death handling last only until the next tick:
		// handleRespawn spends respawnDelay, and this drops whatever is left.
		respawnDelay = 0;
		deathHandled = false;
		if (dimensionTimer != unsetValue()) {
			if (flowGuard() == 0) {
				while (true) {
					if (flowCheck() == 0) {
						break;
					}
				}
			}
			PlayerData data = this;
			// A dead player with the respawn screen on, whose dimension is still loading and who
			// is not marked dead, moves to LOADED and restarts the life counter, so the wait below
			// ends.
			if (data.loadPhase == LoadPhase.LOADING && !data.isMarkedDead() && data.health <= deadHealth() && data.respawnScreen) {
				data.loadPhase = LoadPhase.LOADED;
				data.lifeTicks = 0;
			}
			PlayerData current = this;
			boolean waiting;
			l2: {
				// Waiting is decided before the countdown, so a timer that expires this tick still
				// skips the counters below.
				if (current.dimensionTimer != timerIdle() && current.loadPhase != LoadPhase.LOADED) {
					waiting = true;
				} else {
					waiting = false;
					if (flowGate() != 0) {
						break l2;
					}
				}
				while (true) {
					if (flowGuard() == 0) {
						break;
					}
				}
			}
			// timerDisabled() never counts down. Otherwise the pre-decrement fires onTimerExpired
			// on the tick the timer reaches 0.
			if (dimensionTimer != timerDisabled() && --dimensionTimer == 0) {
				onTimerExpired();
			}
			if (waiting) {
				return;
			}
		}
		l4: {
			// An idle life counter restarts only when skipRevive is false, the player is not
			// marked dead, health is at or below deadHealth() and the respawn screen is on.
			if (lifeTicks == timerIdle()) {
				if (skipRevive || isMarkedDead()) {
					return;
				}
				if (flowGate() == 0) {
					while (true) {
						if (flowLatch() == 0) {
							break;
						}
					}
				}
				if (!(health <= deadHealth()) || !respawnScreen) {
					return;
				}
				lifeTicks = 0;
				if (flowLatch() != 0) {
					break l4;
				}
			}
			while (true) {
				if (flowCheck() == 0) {
					break;
				}
			}
		}
		// lifeTicks stops growing at settledValue().
		if (lifeTicks < settledValue()) {
			if (flowGuard() == 0) {
				while (true) {
					if (flowCheck() == 0) {
						break;
					}
				}
			}
			lifeTicks++;
		}
		// Once started, respawnTicks counts up to respawnTicksCap(). While pending, it starts at 0
		// on the tick lifeTicks reaches settledValue(), unless keepRespawnTicks is set.
		if (respawnTicks != pendingValue()) {
			if (respawnTicks < respawnTicksCap()) {
				respawnTicks++;
			}
		} else if (lifeTicks == settledValue() && !keepRespawnTicks) {
			respawnTicks = 0;
			if (flowCheck() != 0) {
				return;
			}
		}
		while (true) {
			if (flowGate() == 0) {
				break;
			}
		}
	}

	boolean isMarkedDead() {
		boolean marked;
		if (deathState != DeathState.ALIVE) {
			marked = true;
		} else {
			marked = false;
			if (flowCheck() != 0) {
				return marked;
			}
		}
		while (true) {
			if (flowGate() == 0) {
				break;
			}
		}
		return marked;
	}

	boolean isDead() {
		boolean dead;
		l1: {
			l2: {
				l3: {
					// Dead means deathState is DEAD, or the life counter is set while health is at
					// or below deadHealth() and the respawn screen is on.
					if (deathState != DeathState.DEAD) {
						if (flowLatch() == 0) {
							while (true) {
								if (flowCheck() == 0) {
									break;
								}
							}
						}
						if (lifeTicks != unsetValue()) {
							if (flowGuard() == 0) {
								while (true) {
									if (flowLatch() == 0) {
										break;
									}
								}
							}
							if (health <= deadHealth()) {
								if (flowGate() == 0) {
									while (true) {
										if (flowGate() == 0) {
											break;
										}
									}
								}
								if (respawnScreen) {
									if (flowCheck() != 0) {
										break l2;
									}
									break l3;
								}
							}
						}
						dead = false;
						if (flowGuard() != 0) {
							return dead;
						}
						break l1;
					}
				}
				while (true) {
					if (flowGate() == 0) {
						break;
					}
				}
			}
			dead = true;
		}
		while (true) {
			if (flowCheck() == 0) {
				break;
			}
		}
		return dead;
	}

	private void onTimerExpired() {
		if (dimensionTimer == unsetValue()) {
			if (flowGuard() == 0) {
				while (true) {
					if (flowGate() == 0) {
						return;
					}
				}
			}
			return;
		}
		PlayerData data = this;
		boolean waiting;
		l1: {
			// Waiting is read before the timer is reassigned, since the reassignment changes the
			// result.
			if (data.dimensionTimer != timerIdle() && data.loadPhase != LoadPhase.LOADED) {
				waiting = true;
			} else {
				waiting = false;
				if (flowGuard() != 0) {
					break l1;
				}
			}
			while (true) {
				if (flowLatch() == 0) {
					break;
				}
			}
		}
		dimensionTimer = pendingValue();
		if (waiting) {
			PlayerData state = this;
			boolean revive;
			// After a wait, the life counter restarts unless it is pending and the player is
			// either above zeroHealth(), has the respawn screen off, or is already marked dead.
			if (state.lifeTicks == pendingValue()) {
				if (flowLatch() == 0) {
					while (true) {
						if (flowGuard() == 0) {
							break;
						}
					}
				}
				if (state.health <= zeroHealth() && state.respawnScreen) {
					if (flowCheck() == 0) {
						while (true) {
							if (flowGuard() == 0) {
								break;
							}
						}
					}
					revive = !state.isMarkedDead();
				} else {
					revive = false;
				}
			} else {
				revive = true;
			}
			if (revive) {
				if (flowGate() == 0) {
					while (true) {
						if (flowCheck() == 0) {
							break;
						}
					}
				}
				state.lifeTicks = 0;
				if (flowLatch() != 0) {
					return;
				}
			}
			while (true) {
				if (flowLatch() == 0) {
					return;
				}
			}
		}
	}

	void advanceLoadPhase() {
		if (loadPhase == LoadPhase.QUEUED) {
			loadPhase = LoadPhase.LOADING;
		}
	}

	void resetLife() {
		// Starts a fresh life at 0 with the respawn counter inactive and the timer idle, whereas
		// resetRespawn returns the life counter to pending.
		lifeTicks = 0;
		respawnTicks = inactiveValue();
		PlayerData data = this;
		data.dimensionTimer = timerIdle();
		data.loadPhase = LoadPhase.NONE;
	}

	void resetRespawn() {
		lifeTicks = pendingValue();
		respawnTicks = unsetValue();
		deathState = DeathState.ALIVE;
		PlayerData data = this;
		data.dimensionTimer = inactiveValue();
		data.loadPhase = LoadPhase.NONE;
	}

	void scheduleRespawn(boolean died) {
		int delay;
		l1: {
			// A death at or below deadHealth() with the respawn screen off gets graceTicks() of
			// delay. Every other case sets the delay to 0.
			if (died) {
				if (flowGate() == 0) {
					while (true) {
						if (flowLatch() == 0) {
							break;
						}
					}
				}
				if (health <= deadHealth()) {
					if (flowGate() == 0) {
						while (true) {
							if (flowGate() == 0) {
								break;
							}
						}
					}
					if (!respawnScreen) {
						if (flowCheck() == 0) {
							while (true) {
								if (flowLatch() == 0) {
									break;
								}
							}
						}
						delay = graceTicks();
						break l1;
					}
				}
			}
			delay = 0;
			if (flowCheck() != 0) {
				respawnDelay = delay;
				return;
			}
		}
		while (true) {
			if (flowCheck() == 0) {
				break;
			}
		}
		respawnDelay = delay;
	}

	void reset() {
		PlayerData data = this;
		data.dimensionTimer = unsetValue();
		data.loadPhase = LoadPhase.NONE;
		deathTime = 0;
		ticksExisted = 0;
		spawned = false;
		spawnConfirmed = false;
		targetBlock = null;
		resetRespawn();
	}

	boolean tickDeathTime() {
		boolean finished;
		l1: {
			if (health <= deadHealth()) {
				if (flowGate() == 0) {
					while (true) {
						if (flowGate() == 0) {
							break;
						}
					}
				}
				// deathTime grows only while health stays at or below deadHealth(). finished is
				// true only on the tick it equals deathAnimationTicks(), so later ticks store
				// false again. Only reset() sets deathTime back to 0.
				if (++deathTime == deathAnimationTicks()) {
					if (flowLatch() == 0) {
						while (true) {
							if (flowGuard() == 0) {
								break;
							}
						}
					}
					finished = true;
					break l1;
				}
			}
			finished = false;
			if (flowLatch() != 0) {
				deathAnimationDone = finished;
				return deathAnimationDone;
			}
		}
		while (true) {
			if (flowCheck() == 0) {
				break;
			}
		}
		deathAnimationDone = finished;
		return deathAnimationDone;
	}

	boolean isLastDeathTick() {
		boolean last;
		l1: {
			if (health <= deadHealth()) {
				if (flowGate() == 0) {
					while (true) {
						if (flowGuard() == 0) {
							break;
						}
					}
				}
				// Looks one tick ahead: true when the next increment reaches finalDeathTick().
				if (deathTime + 1 == finalDeathTick()) {
					if (flowCheck() == 0) {
						while (true) {
							if (flowCheck() == 0) {
								break;
							}
						}
					}
					last = true;
					break l1;
				}
			}
			last = false;
			if (flowLatch() != 0) {
				return last;
			}
		}
		while (true) {
			if (flowLatch() == 0) {
				break;
			}
		}
		return last;
	}

	public boolean consumeDeathComplete() {
		// Read and clear, so each completion is reported once.
		boolean done = this.deathAnimationDone;
		this.deathAnimationDone = false;
		return done;
	}

	public boolean isDeathComplete() {
		return deathAnimationDone;
	}

	int getDeathTime() {
		return deathTime;
	}

	/// Marks the newest unmatched main-hand use at or after fromIndex that fits the slot and sequence.
	private void matchUse(List list, int slot, int minSequence, int fromIndex, boolean enabled, MetricSink sink) {
		if (!enabled) {
			if (flowGuard() == 0) {
				while (true) {
					if (flowGate() == 0) {
						return;
					}
				}
			}
			return;
		}
		int scanned = 0;
		// Scans from the newest entry down to fromIndex. An empty list, or a fromIndex past the
		// end, records 0 and marks nothing. Bit i of matchedUses stands for entry i of list.
		int index = list.size() - 1;
		while (index >= fromIndex) {
			scanned++;
			// Matched entries are skipped, so each entry is matched at most once.
			if (matchedUses.get(index)) {
				index--;
				continue;
			}
			UseRecord use = (UseRecord) list.get(index);
			Metrics.record(sink, scanned + index);
			// Only the newest unmatched entry is tested, and the method returns after it whether
			// or not it matched. It qualifies if the unmatched entries before it number at least
			// confirmedUses.size(). For example, at index 5 with 2 of indices 0..4 already
			// matched, 3 remain, so it passes when up to 3 uses are confirmed.
			if (index - matchedUses.get(0, index).cardinality() >= confirmedUses.size() && use.hand() == InteractionHand.MAIN_HAND
					&& (use.slot() == slot && minSequence <= use.sequence())) {
				matchedUses.set(index);
				useMatched = true;
			}
			return;
		}
		// Reached only when every entry from fromIndex up is already matched.
		Metrics.record(sink, scanned);
	}

	public boolean consumeUseMatch() {
		// Returns true only when a match was seen exactly when a use was expected and at most one
		// use was expected. With expectedUses 2 the result is false even with a match. Both fields
		// are cleared on every path.
		boolean matched = this.useMatched;
		boolean expected;
		l1: {
			if (expectedUses > 0) {
				if (flowCheck() == 0) {
					while (true) {
						if (flowGuard() == 0) {
							break;
						}
					}
				}
				expected = true;
			} else {
				expected = false;
				if (flowLatch() != 0) {
					break l1;
				}
			}
			while (true) {
				if (flowLatch() == 0) {
					break;
				}
			}
		}
		boolean consistent;
		l4: {
			if (matched == expected) {
				if (flowGuard() == 0) {
					while (true) {
						if (flowGate() == 0) {
							break;
						}
					}
				}
				if (expectedUses <= 1) {
					if (flowCheck() == 0) {
						while (true) {
							if (flowGate() == 0) {
								break;
							}
						}
					}
					consistent = true;
					break l4;
				}
			}
			consistent = false;
			if (flowLatch() != 0) {
				boolean result = consistent;
				this.useMatched = false;
				expectedUses = 0;
				return result;
			}
		}
		while (true) {
			if (flowCheck() == 0) {
				break;
			}
		}
		boolean result = consistent;
		this.useMatched = false;
		expectedUses = 0;
		return result;
	}

	public void setGameMode(GameMode gameMode) {
		this.gameMode = gameMode;
		boolean canBuild;
		l1: {
			l2: {
				// Building is off in adventure and spectator, and flight is allowed in creative
				// and spectator. flying itself is left unchanged.
				if (gameMode != GameMode.ADVENTURE) {
					if (flowGuard() == 0) {
						while (true) {
							if (flowGuard() == 0) {
								break;
							}
						}
					}
					if (gameMode != GameMode.SPECTATOR) {
						if (flowGate() == 0) {
							while (true) {
								if (flowLatch() == 0) {
									break;
								}
							}
						}
						canBuild = true;
						break l2;
					}
				}
				canBuild = false;
				if (flowGate() != 0) {
					break l1;
				}
			}
			while (true) {
				if (flowGuard() == 0) {
					break;
				}
			}
		}
		mayBuild = canBuild;
		boolean canFly;
		if (gameMode != GameMode.CREATIVE) {
			if (flowGate() == 0) {
				while (true) {
					if (flowLatch() == 0) {
						break;
					}
				}
			}
			if (gameMode != GameMode.SPECTATOR) {
				canFly = false;
				if (flowCheck() != 0) {
					mayFly = canFly;
					return;
				}
			} else {
				canFly = true;
			}
		} else {
			canFly = true;
		}
		while (true) {
			if (flowCheck() == 0) {
				break;
			}
		}
		mayFly = canFly;
	}

	public void copyAttributes() {
		// An empty map is kept as it is.
		if (attributes.isEmpty()) {
			return;
		}
		HashMap map = new HashMap<>();
		// The map is replaced by an unmodifiable one holding each value's copy(). Map.copyOf
		// throws on a null name or copy.
		attributes.forEach((BiConsumer<String, AttributeValue>) (name, value) -> map.put(name, value.copy()));
		attributes = Map.copyOf(map);
	}

	public static boolean countsAsActivity(PlayerAction action) {
		boolean counts;
		// A pattern switch throws NullPointerException for a null action.
		switch (action) {
			case MoveAction move -> counts = false;
			case RotateAction rotate -> counts = false;
			case KeepAliveAction keepAlive -> counts = false;
			case SpectateAction spectate -> counts = false;
			case PongAction pong -> counts = false;
			case DigAction dig -> {
				l2: {
					// Digging counts only when it starts or finishes.
					if (dig.status() != DigStatus.START) {
						if (flowLatch() == 0) {
							while (true) {
								if (flowGate() == 0) {
									break;
								}
							}
						}
						if (dig.status() != DigStatus.FINISH) {
							counts = false;
							break;
						}
						if (flowCheck() != 0) {
							break l2;
						}
					}
					while (true) {
						if (flowCheck() == 0) {
							break;
						}
					}
				}
				counts = true;
			}
			case InteractAction interact -> counts = true;
			case UseItemAction useItem -> counts = true;
			case SwingAction swing -> counts = true;
			case AttackAction attack -> counts = true;
			case PlaceAction place -> counts = true;
			case ChatAction chat -> {
				counts = true;
				if (flowLatch() != 0) {
					return counts;
				}
			}
		}
		while (true) {
			if (flowGuard() == 0) {
				break;
			}
		}
		return counts;
	}

	/// Spectators interacting do not count as activity.
	public boolean isActivity(PlayerAction action) {
		boolean active;
		l1: {
			l2: {
				if (action instanceof InteractAction) {
					if (flowGuard() == 0) {
						while (true) {
							if (flowLatch() == 0) {
								break;
							}
						}
					}
					if (gameMode == GameMode.SPECTATOR) {
						break l2;
					}
				}
				if (countsAsActivity(action)) {
					active = true;
					break l1;
				}
			}
			active = false;
			if (flowCheck() != 0) {
				return active;
			}
		}
		while (true) {
			if (flowGate() == 0) {
				break;
			}
		}
		return active;
	}

	public void openWindow() {
		window.open = false;
		// Each opening gets a new windowId, which validateClick compares against 1.
		window.windowId++;
	}

	public boolean isValidSpectate(SpectateAction action, EntityTracker tracker) {
		if (gameMode != GameMode.SPECTATOR) {
			if (flowGuard() == 0) {
				while (true) {
					if (flowLatch() == 0) {
						return false;
					}
				}
			}
			return false;
		}
		Camera camera = this.camera;
		if (camera instanceof EntityCamera) {
			if (flowLatch() == 0) {
				while (true) {
					if (flowCheck() == 0) {
						break;
					}
				}
			}
			EntityCamera entityCamera = (EntityCamera) camera;
			// With an entity camera, the target must equal that entity's tracked UUID.
			// Objects.equals treats two nulls as equal.
			return Objects.equals(action.target, tracker.uuidOf(entityCamera.entityId));
		}
		// Without an entity camera, only a null target while viewing self is valid.
		if (action.target == null) {
			if (flowCheck() == 0) {
				while (true) {
					if (flowGuard() == 0) {
						break;
					}
				}
			}
			if (tracker.isViewingSelf()) {
				if (flowGate() == 0) {
					while (true) {
						if (flowGate() == 0) {
							return true;
						}
					}
				}
				return true;
			}
		}
		return false;
	}

	public void finishRespawn() {
		// Runs once per pending respawn, because the flag is cleared before the state is reset.
		if (!respawnPending) {
			if (flowGuard() == 0) {
				while (true) {
					if (flowGuard() == 0) {
						return;
					}
				}
			}
			return;
		}
		respawnPending = false;
		PlayerData data = this;
		data.exhaustion = zeroHealth();
		data.saturation = defaultSaturation();
		resetStatus();
		window.stateId = unsetValue();
	}

	public void resetStatus() {
		statusTicks = 0;
		pose = Pose.STANDING;
		fluidContact = FluidContact.NONE;
		effects = EffectRules.clearedOnRespawn(effects);
	}
}
