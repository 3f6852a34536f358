/*
 * Single-method callback handed a PlayerContext and a Reading.
 */
package app.epsilon;

public interface PacketListener {

    void handle(PlayerContext context, Reading reading);
}
