package app.epsilon;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs the packets of one entry that could not be rewritten for the event log.
 */
final class FailureLog {
    void log(Logger logger, String name, PacketPayload packet, Failed failed) {
        logger.log(Level.WARNING, "Could not record packet " + failed.type() + " (" + packet.data().length
                + " bytes) of " + name, failed.failure());
    }
}
