package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.IRegistryHolder;

/**
 * A connection's current synchronized registries. Each configuration phase replaces the set;
 * readers take a snapshot that stays as it is.
 */
final class PacketRegistryHolder implements IRegistryHolder {
    private volatile RegistrySet current = RegistrySet.EMPTY;

    RegistrySet snapshot() {
        return current;
    }

    /**
     * Builds the set from a configuration phase's registry packets, falling back to the current
     * set for what the phase does not send.
     */
    RegistrySet update(ByteInput input, Decision decision) {
        RegistrySet next = RegistrySet.fromSnapshot(input, decision, current);
        current = next;
        return next;
    }

    @Override
    public IRegistry<?> getRegistry(ResourceLocation registryKey, ClientVersion version) {
        return current.getRegistry(registryKey, version);
    }
}
