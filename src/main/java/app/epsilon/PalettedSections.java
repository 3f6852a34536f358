package app.epsilon;

import com.github.retrooper.packetevents.manager.server.ServerVersion;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the block sections of a chunk packet: per section a block count, a paletted container of
 * 4096 block states and one of 64 biomes. The data arrays lost their length prefix in 1.21.5.
 */
final class PalettedSections implements SectionReader {
    private static final int UNPREFIXED_ARRAYS = 770; // 1.21.5
    private static final int BLOCKS = 4096;
    private static final int BIOMES = 64;
    /** Widths at or above these hold global ids, with no palette. */
    private static final int DIRECT_BLOCK_BITS = 9;
    private static final int DIRECT_BIOME_BITS = 4;

    private final boolean prefixed;

    PalettedSections(ServerVersion version) {
        this.prefixed = version.getProtocolVersion() < UNPREFIXED_ARRAYS;
    }

    @Override
    public List<Scorer> readSections(byte[] data, int sectionCount) {
        var in = ByteBuffer.wrap(data);
        List<Scorer> sections = new ArrayList<>(sectionCount);
        for (int i = 0; i < sectionCount; i++) {
            in.getShort(); // non-air block count
            int[] blocks = readContainer(in, BLOCKS, DIRECT_BLOCK_BITS);
            readContainer(in, BIOMES, DIRECT_BIOME_BITS);
            sections.add(new Section(blocks));
        }
        return sections;
    }

    private int[] readContainer(ByteBuffer in, int size, int directBits) {
        int bits = in.get() & 0xFF;
        int[] values = new int[size];
        if (bits == 0) {
            java.util.Arrays.fill(values, readVarInt(in));
            if (prefixed) readVarInt(in);
            return values;
        }
        int[] palette = null;
        if (bits < directBits) {
            palette = new int[readVarInt(in)];
            for (int i = 0; i < palette.length; i++) palette[i] = readVarInt(in);
        }
        int perLong = 64 / bits;
        int longs = (size + perLong - 1) / perLong;
        if (prefixed) longs = readVarInt(in);
        long mask = (1L << bits) - 1;
        for (int l = 0, index = 0; l < longs; l++) {
            long word = in.getLong();
            for (int j = 0; j < perLong && index < size; j++, index++) {
                int value = (int) (word >>> (j * bits) & mask);
                values[index] = palette == null ? value : palette[value];
            }
        }
        return values;
    }

    private static int readVarInt(ByteBuffer in) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = in.get();
            value |= (b & 0x7F) << shift;
            if (b >= 0) return value;
            if (shift >= 28) throw new IllegalArgumentException("VarInt too long");
        }
    }

    /** One section's block states by local y, z, x; the packet carries no light, so light reads 0. */
    private record Section(int[] blocks) implements Scorer {
        @Override
        public int scoreLeft(int x, int y, int z) {
            return blocks[(y << 8) | (z << 4) | x];
        }

        @Override
        public int scoreRight(int x, int y, int z) {
            return 0;
        }

        /** Whether a block in the local box has the flag (see ChunkColumn.anyFlagged). */
        @Override
        public boolean allowsMove(BlockStateLookup place, int flag, int x0, int x1, int y0, int y1, int z0, int z1,
                                  StepCounter counters) {
            return ChunkColumn.anyFlagged(this, place, flag, x0, x1, y0, y1, z0, z1);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Section other && java.util.Arrays.equals(blocks, other.blocks);
        }

        @Override
        public int hashCode() {
            return java.util.Arrays.hashCode(blocks);
        }
    }
}
