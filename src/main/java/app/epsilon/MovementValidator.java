/*
 * Callback that returns true or false for a move between two coordinate points, given an id and a
 * game mode.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.GameMode;

public interface MovementValidator {
   boolean validate(int id, GameMode gameMode, double x1, double y1, double z1, double x2, double y2, double z2);
}
