/*
 * Queues events into one batch per executor and, on flush, hands each batch to its executor as a
 * single task. Nothing runs until flush, which also remembers the largest batch to presize the
 * next round's lists.
 */
package app.epsilon;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

final class BatchDispatcher {
   private final Consumer consumer;
   /**
    * Keyed by identity, so equal but distinct executors get separate batches.
    */
   private final Map batches = new IdentityHashMap();
   private int batchSize = 1;

   BatchDispatcher(Consumer consumer) {
      this.consumer = consumer;
   }

   void submit(Executor executor, Object event) {
      DispatchTask task = (DispatchTask)this.batches.get(executor);
      if (task == null) {
         task = new DispatchTask(executor, this.consumer, this.batchSize);
         this.batches.put(executor, task);
      }

      task.items.add(event);
   }

   void flush() {
      int maxSize = 1;

      for (DispatchTask task : (Collection<DispatchTask>)this.batches.values()) {
         maxSize = Math.max(maxSize, task.items.size());

         try {
            task.executor.execute(task);
         } catch (RejectedExecutionException ignored) {
            // a rejecting executor drops its batch
         }
      }

      this.batches.clear();
      // For example, batches of 3 and 7 items give the next round a capacity of 7, and no batches
      // at all give 1.
      this.batchSize = maxSize;
   }
}
