/*
 * Pairs a packetevents User with an int value named sid.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.User;

record PlayerTicket(User player, int sid) {
}
