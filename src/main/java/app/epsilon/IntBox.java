/*
 * Record holding one int id, usable as both Verdict and PacketData.
 */
package app.epsilon;

public record IntBox(int id) implements Verdict, PacketData {
}
