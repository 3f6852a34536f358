// Stand-in for the PacketEvents library: several block changes inside one chunk section. Each
// block goes out as a long: its block state id above 12 bits of section-local x, z and y.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerMultiBlockChange extends PacketWrapper<WrapperPlayServerMultiBlockChange> {
    private Vector3i chunkPosition;
    private Boolean trustEdges;
    private EncodedBlock[] blocks;

    /** chunkPosition is the section's position in sections; trustEdges may be null (not sent). */
    public WrapperPlayServerMultiBlockChange(Vector3i chunkPosition, Boolean trustEdges, EncodedBlock[] blocks) {
        super(PacketType.Play.Server.MULTI_BLOCK_CHANGE);
        this.chunkPosition = chunkPosition;
        this.trustEdges = trustEdges;
        this.blocks = blocks;
    }

    @Override
    public void read() {
        chunkPosition = readBlockPosition();
        int trust = readByte();
        trustEdges = trust == 2 ? null : trust == 1;
        blocks = new EncodedBlock[readVarInt()];
        for (int i = 0; i < blocks.length; i++) {
            long packed = readLong();
            blocks[i] = new EncodedBlock((int) (packed >>> 12),
                    (chunkPosition.x << 4) + (int) (packed >> 8 & 15),
                    (chunkPosition.y << 4) + (int) (packed & 15),
                    (chunkPosition.z << 4) + (int) (packed >> 4 & 15));
        }
    }

    @Override
    public void write() {
        writeBlockPosition(chunkPosition);
        writeByte(trustEdges == null ? 2 : trustEdges ? 1 : 0);
        writeVarInt(blocks.length);
        for (EncodedBlock block : blocks)
            writeLong((long) block.getBlockId() << 12 | (block.getX() & 15) << 8 | (block.getZ() & 15) << 4
                    | (block.getY() & 15));
    }

    public Vector3i getChunkPosition() {
        return chunkPosition;
    }

    public Boolean getTrustEdges() {
        return trustEdges;
    }

    public EncodedBlock[] getBlocks() {
        return blocks;
    }

    /** A block state id at absolute block coordinates. */
    public static final class EncodedBlock {
        private final int blockId;
        private final int x;
        private final int y;
        private final int z;

        public EncodedBlock(int blockId, int x, int y, int z) {
            this.blockId = blockId;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public int getBlockId() {
            return blockId;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getZ() {
            return z;
        }
    }
}
