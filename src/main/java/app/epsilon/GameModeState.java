/*
 * Pairs a packetevents GameMode with an active flag, typed as Element and Shape6.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.GameMode;

public record GameModeState(GameMode mode, boolean active) implements Element, Shape6 {}
