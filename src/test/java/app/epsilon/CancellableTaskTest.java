package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import org.junit.jupiter.api.Test;

class CancellableTaskTest {
    @Test
    void aTaskCancelledBeforeItStartsRunsItsFallbackOnce() {
        List<Runnable> queued = new ArrayList<>();
        List<String> ran = new ArrayList<>();
        CancellableTask task = new CancellableTask(queued::add, () -> ran.add("task"), () -> ran.add("fallback"));
        assertFalse(task.awaitDone(System.nanoTime()));
        task.cancel();
        queued.get(0).run();
        assertTrue(task.awaitDone(System.nanoTime()));
        assertEquals(List.of("fallback"), ran);
    }

    @Test
    void aRejectingExecutorRunsTheTaskOnTheCallingThread() {
        List<String> ran = new ArrayList<>();
        CancellableTask task = new CancellableTask(command -> {
            throw new RejectedExecutionException();
        }, () -> ran.add("task"), () -> ran.add("fallback"));
        task.cancel();
        assertTrue(task.awaitDone(System.nanoTime()));
        assertEquals(List.of("task"), ran);
    }
}
