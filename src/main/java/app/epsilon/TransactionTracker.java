/*
 * Tracks outgoing transaction ids whose replies must come back in the same order, and holds work
 * until those replies arrive. recordSent appends each id and its value to a FIFO ring. For ids
 * inside the measured range it also stores a time in a second ring keyed by the running sent
 * counter. onReply must match the oldest id and pops it; for measured ids it advances the
 * confirmed counter and runs delayed tasks whose target count has been reached. Numeric limits and
 * messages come from constants resolved lazily and cached per index in ConstantLinkage.
 */
package app.epsilon;

import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * No method locks or uses atomic fields for instance state, so all calls on one instance must come
 * from a single thread or be ordered by the caller.
 */
public final class TransactionTracker {
  static final int INITIAL_ID    = initialIdConstant();
  static final int WINDOW_SIZE   = windowSizeConstant();
  public static final long LAST_SEED = lastSeedConstant();
  /**
   * Counts downward from its start value; nextId moves it back to the reset value once it drops
   * below the window floor.
   */
  private int nextIdCounter      = idCounterStartConstant();
  /**
   * sentCount and confirmedCount count measured ids only, and their difference is the number of
   * live entries in times. They are compared only through subtraction or !=, so wrapping past
   * Integer.MAX_VALUE keeps that difference correct.
   */
  private int sentCount;
  private int confirmedCount;
  /**
   * Time read from the times ring for the most recently confirmed measured id.
   */
  private long lastValue         = resetValueConstant();
  /**
   * Reset at the start of every onReply, so after a rejected reply it holds the reset value rather
   * than an earlier reply's value.
   */
  private long lastReplyValue    = noValueConstant();
  /**
   * Unlike the counters, sentTotal and confirmedTotal step for every id, measured or not.
   */
  private long sentTotal;
  private long confirmedTotal;
  /**
   * Slot for counter n is n & (times.length - 1), so an entry keeps its slot until the array
   * grows.
   */
  private long[] times           = new long[timesCapacityConstant()];
  /**
   * ids and values are parallel, and values is indexed with the ids mask, so values must be at
   * least as long as ids.
   */
  private int[] ids              = new int[idsCapacityConstant()];
  private long[] values          = new long[valuesCapacityConstant()];
  /**
   * head is the slot of the oldest unanswered id and size is how many ids are waiting; the tail is
   * derived from the two.
   */
  private int head;
  private int size;
  /**
   * Counts the newest entries, in each ring, that were recorded as pending; fillPending rewrites
   * exactly these and zeroes both counts.
   */
  private int pendingSentMarks;
  private int pendingConfirmMarks;
  /**
   * Holds DelayedTask entries whose delay is a confirmedCount target; onReply runs them once that
   * target is reached.
   */
  private final List delayedTasks = new ArrayList();
  private final List deferredActions = new ArrayList();
  /**
   * Set by onReply when it rejects a reply, and replaced on every checkTimeout call, which may set
   * it back to null.
   */
  private String lastError;

  /**
   * Decodes the next packet from the input into a fresh pong wrapper through PacketUtil and
   * returns only its id.
   */
  static int readPongId(ByteInput in, PacketPayload target) {
    return PacketUtil.readPacket(new WrapperPlayClientPong(0), in, target).getId();
  }

  /**
   * Runs the task at once if no measured id is outstanding. Otherwise it queues the task with
   * target sentCount, so it runs as soon as every id sent so far is confirmed.
   */
  public void runWhenSynced(Runnable task) {
    if (confirmedCount == sentCount) {
      task.run();
      return;
    }
    delayedTasks.add(new DelayedTask(sentCount, task));
  }

  /**
   * Never runs immediately, even when synced: the target is one past the current sentCount, so
   * another measured id must be sent and confirmed first.
   */
  public void scheduleAfterNext(Runnable task) {
    delayedTasks.add(new DelayedTask(sentCount + 1, task));
  }

  /**
   * Same target as scheduleAfterNext. The callback is not run here but pushed to deferredActions,
   * so it runs on the next runDeferred call, outside onReply's loop over delayedTasks.
   */
  public void scheduleWithCallback(Runnable task, Runnable callback) {
    delayedTasks.add(new DelayedTask(sentCount + 1, () -> {
      task.run();
      deferredActions.add(callback);
    }));
  }

  /**
   * Hands out ids in descending order. For example, when the counter equals the floor it returns
   * the floor and drops below it. The next call sees the counter under the floor, resets it to R,
   * returns R and leaves R - 1.
   */
  public int nextId() {
    if (nextIdCounter >= windowSizeConstant()) {
      return nextIdCounter--;
    }
    nextIdCounter = idCounterResetConstant();
    return nextIdCounter--;
  }

  public int getSentCount() { return sentCount; }

  public int getConfirmedCount() { return confirmedCount; }

  public long getLastValue() { return lastValue; }

  public long getLastReplyValue() { return lastReplyValue; }

  public long getSentTotal() { return sentTotal; }

  public long getConfirmedTotal() { return confirmedTotal; }

  public String getLastError() { return lastError; }

  // ids/values and times are power-of-two ring buffers indexed with a bit mask
  void recordSent(int actionId, long duration, boolean pending) {
    // The ring is full only when size equals its length. Growth multiplies the length, and the
    // array stays a power of two as long as the growth factor is one.
    if (size == ids.length) {
      int[] grownIds = new int[ids.length * idsGrowthConstant()];
      long[] grownValues = new long[grownIds.length];
      int mask = ids.length - 1;
      // Unrolls the ring from head into index 0 onward, which is why head becomes 0 afterwards.
      // The old mask must be used here because the slots wrap around the old length.
      for (int i = 0; i < size; i++) {
        int sourceIndex = head + i & mask;
        grownIds[i] = ids[sourceIndex];
        grownValues[i] = values[sourceIndex];
      }
      ids = grownIds;
      values = grownValues;
      head = 0;
    }
    // size++ is evaluated inside the expression, so the new id lands at (head + old size) masked
    // to the ring, which is the slot just after the last waiting id.
    int tail = head + size++ & ids.length - 1;
    ids[tail] = actionId;
    sentTotal += sentIncrementConstant();
    // A pending entry gets a placeholder value and is counted, so fillPending can later write the
    // real duration into it.
    values[tail] = pending ? noValueConstant() : duration;
    if (pending) {
      pendingSentMarks++;
    }
    // Ids outside the inclusive valid range go only into the FIFO ring. They never touch times or
    // sentCount, so they do not affect delayed tasks.
    if (!isValidId(actionId)) {
      return;
    }
    // Full when the outstanding measured count equals the length. Entries are copied by absolute
    // counter, each re-masked with the new length, so existing counters map to their new slots
    // without resetting any index.
    if (sentCount - confirmedCount == times.length) {
      long[] grownTimes = new long[times.length * timesGrowthConstant()];
      for (int i = confirmedCount; i != sentCount; i++) {
        grownTimes[i & grownTimes.length - 1] = times[i & times.length - 1];
      }
      times = grownTimes;
    }
    // Written at the slot of the current sentCount before the increment, so the confirmed side
    // reads it back at the same counter value.
    times[sentCount & times.length - 1] = pending ? pendingTimeConstant() : duration;
    if (pending) {
      pendingConfirmMarks++;
    }
    sentCount++;
  }

  /**
   * Assumes the pending entries are still the newest in both rings and none has been answered yet.
   * For example, with size 5 and two pending marks it rewrites positions 3 and 4 counted from
   * head.
   */
  void fillPending(long duration) {
    int sentMask = ids.length - 1;
    for (int i = size - pendingSentMarks; i < size; i++) {
      values[head + i & sentMask] = duration;
    }
    int confirmMask = times.length - 1;
    // Walks from sentCount minus the pending count up to sentCount using !=, which keeps working
    // if the counter has wrapped.
    for (int i = sentCount - pendingConfirmMarks; i != sentCount; i++) {
      times[i & confirmMask] = duration;
    }
    pendingSentMarks = 0;
    pendingConfirmMarks = 0;
  }

  /**
   * Replies must arrive in the same order the ids were sent. A reply that fails any check sets
   * lastError and leaves every ring and counter unchanged.
   */
  void onReply(int replyId, long sentTime) {
    lastReplyValue = resetValueConstant();
    // An empty ring or an id other than the oldest is treated as a mismatch. Nothing is popped, so
    // the same head waits for its own reply.
    if (size == 0 || ids[head] != replyId) {
      lastError = mismatchMessage();
      return;
    }
    // Rejects the head when its stored value is under the minimum; a pending placeholder that was
    // never filled may fall here, depending on the constant values.
    if (values[head] < minReplyValueConstant()) {
      lastError = belowMinimumMessage();
      return;
    }
    boolean measuredAction = isValidId(replyId);
    // A measured reply with no measured id outstanding would push confirmedCount past sentCount,
    // so it is rejected before anything is popped.
    if (measuredAction && confirmedCount == sentCount) {
      lastError = unexpectedReplyMessage();
      return;
    }
    lastReplyValue = values[head];
    confirmedTotal += confirmedIncrementConstant();
    // Pops the head. The mask wraps it back to 0 after the last slot; the old slot is not cleared.
    head = head + 1 & ids.length - 1;
    size--;
    // Unmeasured ids stop here, after being popped, so they never advance confirmedCount or
    // release delayed tasks.
    if (!measuredAction) {
      return;
    }
    // Read before the increment, so this is the time stored when this same counter value was sent.
    lastValue = times[confirmedCount & times.length - 1];
    confirmedCount++;
    if (delayedTasks.isEmpty()) {
      return;
    }
    Iterator it = delayedTasks.iterator();
    while (it.hasNext()) {
      DelayedTask task = (DelayedTask)it.next();
      // Uses subtraction rather than a direct comparison so the test stays right after the
      // counters wrap. Every task whose target is at or below the new count is released in one
      // pass.
      if (confirmedCount - task.delay >= 0) {
        // Each task is removed from the list before it runs, so it fires once even if it throws.
        it.remove();
        task.task.run();
      }
    }
  }

  /**
   * Runs callbacks queued by scheduleWithCallback tasks, in the order they were added.
   */
  void runDeferred() {
    if (deferredActions.isEmpty()) {
      return;
    }
    // Works on a copy and clears the list first, so callbacks added while this loop runs wait for
    // the next call. List.copyOf throws NullPointerException if any element is null.
    List snapshot = List.copyOf(deferredActions);
    deferredActions.clear();
    Iterator it = snapshot.iterator();
    while (it.hasNext()) {
      Runnable action = (Runnable)it.next();
      action.run();
    }
  }

  void checkTimeout(long now) {
    // The oldest unconfirmed measured entry lives at confirmedCount's slot. When nothing is
    // outstanding the no-value constant is used, and it is then tested against the floor like any
    // other time.
    long oldestConfirmTime = confirmedCount == sentCount ? noValueConstant() : times[confirmedCount & times.length - 1];
    // A timeout is reported only when the oldest time is at least the floor and strictly more than
    // the limit before now. Otherwise lastError is cleared, which also erases any error onReply
    // set earlier.
    String timeoutError = oldestConfirmTime >= timeoutFloorConstant() && now - oldestConfirmTime > timeoutLimitConstant() ? timeoutMessage() : null;
    lastError = timeoutError;
  }

  /**
   * Both bounds are inclusive. recordSent and onReply both use this test, so an id is measured
   * either on both sides or on neither.
   */
  static boolean isValidId(int id) {
    return id <= maxValidIdConstant() && id >= minValidIdConstant();
  }

  // Lazily resolves bootstrap-produced constants and caches the result or the linkage failure
  private static final class ConstantLinkage {
    /**
     * One cell per constant index, holding either a resolved value or the LinkageError that
     * resolution raised.
     */
    static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(30);
    final Object value;
    final LinkageError error;

    ConstantLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps whichever result was stored first when threads race, and every caller
     * gets that stored cell back, so all threads see one outcome.
     */
    static ConstantLinkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new ConstantLinkage(value, error));
      return cells.get(index);
    }

    /**
     * A cached failure is thrown again on every access instead of retrying resolution.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    /**
     * Accepts the result only if it is a CallSite whose target type equals parameters[2]. Errors
     * pass through unchanged and any other throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... parameters) {
      try {
        Object result = bootstrap.invokeWithArguments(parameters);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)result).getTarget().type().equals(parameters[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error err) {
        throw err;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... parameters) {
      try {
        // Requires at least two parameters with a Lookup first, the shape a bootstrap method for a
        // dynamic constant takes.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // Passing the result through identity for the requested class (parameters[2]) casts or
        // unboxes it, so a wrongly typed result fails here rather than at the caller.
        return MethodHandles.identity((Class<?>)parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
      } catch (Error err) {
        throw err;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /**
     * Maps a reflective exception to the matching linkage error, falling back to
     * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as it is.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError)exception.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      // Chains the original cause when one exists, and otherwise the exception itself, so the root
      // of the failure stays visible.
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    /**
     * The unchecked cast to the type variable lets a checked throwable escape without being
     * declared, and the RuntimeException return type lets callers write throw pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T)throwable;
    }
  }

  /**
   * Each constant accessor follows this pattern: it checks its fixed cell and, if the cell is
   * empty, calls the bootstrap handle with a lookup, an empty name, the result type and two fixed
   * arguments, caching either the value or the failure. Later calls only read the cell.
   */
  private static int initialIdConstant() {
    ConstantLinkage linked = ConstantLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(0, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, -6589103027423664547L, 1798823672), null);
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(0, null, ex);
      }
    }
    return (int)linked.get();
  }

  /**
   * Looks up static method a on Bootstraps with the long-argument signature; a failed lookup is
   * turned into a LinkageError by failure and cached in cell 1.
   */
  private static MethodHandle bootstrapHandle() {
    ConstantLinkage linked = ConstantLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
      } catch (ReflectiveOperationException ex) {
        linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(ex));
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(1, null, ex);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Matches (Lookup, String, Class, long, int) returning Object, which is the argument order the
   * numeric accessors pass to constant.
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
   * Read on every nextId call as the floor below which the counter resets.
   */
  private static int windowSizeConstant() {
    ConstantLinkage linked = ConstantLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(2, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 5506224354517271514L, -262757183), null);
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(2, null, ex);
      }
    }
    return (int)linked.get();
  }

  private static long lastSeedConstant() {
    ConstantLinkage linked = ConstantLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(3, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, -5667610108470617075L, -1864945353), null);
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(3, null, ex);
      }
    }
    return (long)linked.get();
  }

  private static int idCounterStartConstant() {
    ConstantLinkage linked = ConstantLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(4, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 7386310894262242385L, 802730758), null);
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(4, null, ex);
      }
    }
    return (int)linked.get();
  }

  private static long resetValueConstant() {
    ConstantLinkage linked = ConstantLinkage.cells.get(5);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(5, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, 2196352229656615849L, -214853883), null);
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(5, null, ex);
      }
    }
    return (long)linked.get();
  }

  private static long noValueConstant() {
    ConstantLinkage linked = ConstantLinkage.cells.get(6);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(6, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, 7389890836841271693L, 1413755626), null);
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(6, null, ex);
      }
    }
    return (long)linked.get();
  }

  private static int timesCapacityConstant() {
    ConstantLinkage linked = ConstantLinkage.cells.get(7);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(7, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, -1466272346672046935L, 1940716489), null);
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(7, null, ex);
      }
    }
    return (int)linked.get();
  }

  private static int idsCapacityConstant() {
    ConstantLinkage linked = ConstantLinkage.cells.get(8);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(8, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 6504825094429640773L, -2019130325), null);
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(8, null, ex);
      }
    }
    return (int)linked.get();
  }

  private static int valuesCapacityConstant() {
    ConstantLinkage linked = ConstantLinkage.cells.get(9);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(9, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 7669819178178865018L, -2107210821), null);
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(9, null, ex);
      }
    }
    return (int)linked.get();
  }

  /**
   * The value nextId moves the counter back to when it falls below the floor.
   */
  private static int idCounterResetConstant() {
    ConstantLinkage linked = ConstantLinkage.cells.get(12);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(12, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, -6993678276062234516L, 1831615492), null);
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(12, null, ex);
      }
    }
    return (int)linked.get();
  }

  private static int idsGrowthConstant() {
    ConstantLinkage linked = ConstantLinkage.cells.get(14);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(14, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 3400420304406145588L, -1096033758), null);
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(14, null, ex);
      }
    }
    return (int)linked.get();
  }

  private static long sentIncrementConstant() {
    ConstantLinkage linked = ConstantLinkage.cells.get(15);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(15, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, 1104382458693743421L, -333408756), null);
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(15, null, ex);
      }
    }
    return (long)linked.get();
  }

  private static int timesGrowthConstant() {
    ConstantLinkage linked = ConstantLinkage.cells.get(17);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(17, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 6067690684372972672L, 1322882205), null);
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(17, null, ex);
      }
    }
    return (int)linked.get();
  }

  private static long pendingTimeConstant() {
    ConstantLinkage linked = ConstantLinkage.cells.get(18);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(18, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, -5834085903231999493L, 181928900), null);
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(18, null, ex);
      }
    }
    return (long)linked.get();
  }

  private static long minReplyValueConstant() {
    ConstantLinkage linked = ConstantLinkage.cells.get(19);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(19, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, -758331990490596183L, 736170740), null);
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(19, null, ex);
      }
    }
    return (long)linked.get();
  }

  private static String belowMinimumMessage() {
    ConstantLinkage linked = ConstantLinkage.cells.get(20);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(20, ConstantLinkage.constant(bootstrapHandleString(), MethodHandles.lookup(), "", String.class, "", -309751943), null);
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(20, null, ex);
      }
    }
    return (String)linked.get();
  }

  /**
   * Same as bootstrapHandle, but with the string-argument signature and cached in its own cell, so
   * the two overloads never share a cache entry.
   */
  private static MethodHandle bootstrapHandleString() {
    ConstantLinkage linked = ConstantLinkage.cells.get(21);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(21, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapTypeString()), null);
      } catch (ReflectiveOperationException ex) {
        linked = ConstantLinkage.keep(21, null, ConstantLinkage.failure(ex));
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(21, null, ex);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Differs from bootstrapType only in taking a String fourth argument and returning String; the
   * message accessors below use it.
   */
  private static MethodType bootstrapTypeString() {
    Class<?>[] parameters = new Class<?>[5];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = Class.class;
    parameters[3] = String.class;
    parameters[4] = int.class;
    return MethodType.methodType(String.class, parameters);
  }

  private static String unexpectedReplyMessage() {
    ConstantLinkage linked = ConstantLinkage.cells.get(22);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(22, ConstantLinkage.constant(bootstrapHandleString(), MethodHandles.lookup(), "", String.class, "", 886003170), null);
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(22, null, ex);
      }
    }
    return (String)linked.get();
  }

  private static long confirmedIncrementConstant() {
    ConstantLinkage linked = ConstantLinkage.cells.get(23);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(23, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, 8757252838523854839L, 198266701), null);
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(23, null, ex);
      }
    }
    return (long)linked.get();
  }

  private static String mismatchMessage() {
    ConstantLinkage linked = ConstantLinkage.cells.get(24);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(24, ConstantLinkage.constant(bootstrapHandleString(), MethodHandles.lookup(), "", String.class, "", -1849383162), null);
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(24, null, ex);
      }
    }
    return (String)linked.get();
  }

  /**
   * Times below this floor are never reported as timed out by checkTimeout.
   */
  private static long timeoutFloorConstant() {
    ConstantLinkage linked = ConstantLinkage.cells.get(25);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(25, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, -688073214943177092L, 1496397936), null);
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(25, null, ex);
      }
    }
    return (long)linked.get();
  }

  private static long timeoutLimitConstant() {
    ConstantLinkage linked = ConstantLinkage.cells.get(26);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(26, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, -7443657094893866300L, -1897209446), null);
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(26, null, ex);
      }
    }
    return (long)linked.get();
  }

  private static String timeoutMessage() {
    ConstantLinkage linked = ConstantLinkage.cells.get(27);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(27, ConstantLinkage.constant(bootstrapHandleString(), MethodHandles.lookup(), "", String.class, "", -2087455836), null);
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(27, null, ex);
      }
    }
    return (String)linked.get();
  }

  /**
   * Upper bound for isValidId; together with the lower bound below it decides which ids are
   * measured in the times ring.
   */
  private static int maxValidIdConstant() {
    ConstantLinkage linked = ConstantLinkage.cells.get(28);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(28, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, -7279139200946658605L, -1263749259), null);
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(28, null, ex);
      }
    }
    return (int)linked.get();
  }

  /**
   * Lower bound for isValidId, inclusive like the upper bound.
   */
  private static int minValidIdConstant() {
    ConstantLinkage linked = ConstantLinkage.cells.get(29);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(29, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, -4876121819650432570L, 656360248), null);
      } catch (LinkageError ex) {
        linked = ConstantLinkage.keep(29, null, ex);
      }
    }
    return (int)linked.get();
  }
}
