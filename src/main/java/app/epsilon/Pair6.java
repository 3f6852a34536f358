/*
 * Holds two DialogExit values and a flag; isChanged checks target only.
 */
package app.epsilon;

public record Pair6(DialogExit attacker,DialogExit target,boolean success) {
    public boolean isChanged() { return target != DialogExit.UNCHANGED; }
}
