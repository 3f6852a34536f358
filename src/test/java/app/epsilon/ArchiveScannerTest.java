package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveScannerTest {
    @Test
    void anArchiveIsNamedByItsFileAsALocalArtifact(@TempDir Path dir) throws Exception {
        Path jar = dir.resolve("lib.jar");
        new ZipOutputStream(Files.newOutputStream(jar)).close();
        assertEquals(Set.of("local:lib.jar"), ArchiveScanner.collectNames(List.of(jar)));
    }
}
