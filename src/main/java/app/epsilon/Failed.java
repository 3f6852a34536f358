/*
 * Records a failed rewrite with its fallback summary, packet type and exception.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

public record Failed(Passthrough result, PacketTypeCommon type, RuntimeException failure) implements ChatResult {
}
