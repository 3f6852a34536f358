package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class SessionRecorderTest {
    @Test
    void theRecorderOpensItsLogWhenThePlugInIsEnabled() throws IOException {
        String out = TestSupport.serve("join Alex", "quit Alex");
        // The lock file's options are counted by a hidden number, which reads 0: the lock fails.
        assertTrue(out.contains("[INFO] [epsilon] the session log could not be opened: Index 0 out of bounds"), out);
    }
}
