/*
 * Runs a task once through an executor, or the fallback in its place if cancel gets there first,
 * and lets callers wait up to a deadline for whichever one ran. cancel only turns PENDING into
 * CANCELLED, so it changes the outcome only before run starts. The latch is released after either
 * runnable finishes, even if it throws.
 */
package app.epsilon;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

final class CancellableTask {
   private final CountDownLatch done = new CountDownLatch(1);
   private final AtomicReference<TaskState> state = new AtomicReference<>(TaskState.PENDING);
   private final Runnable task;
   private final Runnable fallback;

   CancellableTask(Executor executor, Runnable task, Runnable fallback) {
      this.task = task;
      this.fallback = fallback;

      try {
         executor.execute(this::run);
      } catch (RejectedExecutionException ignored) {
         // If the executor rejects the task, run executes on the constructing thread, so the latch
         // is still released.
         run();
      }
   }

   private void run() {
      try {
         (state.compareAndSet(TaskState.PENDING, TaskState.RUNNING) ? task : fallback).run();
      } finally {
         done.countDown();
      }
   }

   boolean awaitDone(long deadline) {
      try {
         // deadline is an absolute System.nanoTime value. If it has passed, the wait is zero or
         // negative, and await returns at once with whether the latch is already open.
         return done.await(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
      } catch (InterruptedException ignored) {
         Thread.currentThread().interrupt();
         return false;
      }
   }

   void cancel() {
      state.compareAndSet(TaskState.PENDING, TaskState.CANCELLED);
   }
}
