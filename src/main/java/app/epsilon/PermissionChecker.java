package app.epsilon;

/**
 * Answers whether a registry entry belongs to a tag, from the tags the server sent the client:
 * check(registry, tag, entry) with the three as resource names.
 */
@FunctionalInterface
interface PermissionChecker {
    boolean check(String registry, String tag, String entry);
}
