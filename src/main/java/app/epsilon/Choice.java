/*
 * Record pairing a source sprite state with an input list and a team flag.
 */
package app.epsilon;

import java.util.List;

record Choice(SpriteState source, List input, boolean inputTeam) {}
