package app.epsilon;

import java.util.Arrays;

/**
 * A copy of a packet's raw bytes. Two blobs are equal when their bytes are.
 */
public final class RawPacketBytes {
    private final byte[] data;

    public RawPacketBytes(byte[] data) {
        this.data = data.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RawPacketBytes other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
