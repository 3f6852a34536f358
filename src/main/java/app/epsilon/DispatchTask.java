/*
 * Runnable that feeds each queued item to a consumer in list order; a failing item does not stop
 * the rest, and the first RuntimeException is rethrown after the last item.
 */
package app.epsilon;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

final class DispatchTask implements Runnable {
   final Executor executor;
   private final Consumer consumer;
   final List items;

   DispatchTask(Executor executor, Consumer consumer, int initialCapacity) {
      this.executor = executor;
      this.consumer = consumer;
      this.items = new ArrayList(initialCapacity);
   }

   @Override
   public void run() {
      RuntimeException failure = null;

      // The size is re-read on each pass, so items appended during the run are also consumed.
      for(int i = 0; i < this.items.size(); ++i) {
         try {
            this.consumer.accept(this.items.get(i));
         } catch (RuntimeException e) {
            if (failure == null) {
               failure = e;
            }
         }
      }

      if (failure != null) {
         throw failure;
      }
   }
}
