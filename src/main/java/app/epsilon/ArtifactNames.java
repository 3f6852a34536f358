package app.epsilon;

import java.nio.file.Path;
import java.util.Locale;

/**
 * Names artifacts by where their hash came from and the hash itself, so listed and local ones
 * never collide.
 */
final class ArtifactNames {
    private ArtifactNames() {}

    static String name(DigestAlgorithm algorithm, String hash) {
        return algorithm.name().toLowerCase(Locale.ROOT) + ':' + hash;
    }

    // The file name, without its directories.
    static String pathKey(Path path) {
        return path.getFileName().toString();
    }
}
