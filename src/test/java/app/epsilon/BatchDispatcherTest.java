package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import org.junit.jupiter.api.Test;

class BatchDispatcherTest {
    @Test
    void eachExecutorRunsItsEventsAsOneBatchAndARejectingOneDropsItsBatch() {
        List<Object> seen = new ArrayList<>();
        List<Runnable> queued = new ArrayList<>();
        Executor later = queued::add;
        Executor refusing = task -> {
            throw new RejectedExecutionException();
        };
        BatchDispatcher dispatcher = new BatchDispatcher(seen::add);
        dispatcher.submit(later, "a");
        dispatcher.submit(refusing, "x");
        dispatcher.submit(later, "b");
        dispatcher.flush();
        assertEquals(1, queued.size());
        queued.get(0).run();
        assertEquals(List.of("a", "b"), seen);
        // A flush starts over: nothing submitted before it is sent again.
        dispatcher.flush();
        assertEquals(1, queued.size());
    }
}
