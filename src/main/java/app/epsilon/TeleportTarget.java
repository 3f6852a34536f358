package app.epsilon;

import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;

/**
 * Describes one teleport destination: an id, an absolute position and rotation, a delta,
 * packetevents' RelativeFlag and whether it has been applied. The shorter constructor starts each
 * target with applied set to false.
 */
public record TeleportTarget(int id, double x, double y, double z, float yaw, float pitch, double deltaX, double deltaY,
                             double deltaZ, RelativeFlag relativeFlag, boolean applied) {
    public TeleportTarget(int id, double x, double y, double z, float yaw, float pitch,
                          double deltaX, double deltaY, double deltaZ, RelativeFlag relativeFlag) {
        this(id, x, y, z, yaw, pitch, deltaX, deltaY, deltaZ, relativeFlag, false);
    }
}
