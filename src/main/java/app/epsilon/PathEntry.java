/*
 * Package-private record pairing a file path with its RemoteEntry.
 */
package app.epsilon;

import java.nio.file.Path;

record PathEntry(Path path, RemoteEntry source) {
}
