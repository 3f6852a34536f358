// Stand-in for the PacketEvents library: new biomes for loaded chunk columns. Each column goes out
// as its chunk position (x in the low 32 bits of a long, z in the high ones) and its biome data as
// a byte array; the three lists run in parallel.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerChunkBiomes extends PacketWrapper<WrapperPlayServerChunkBiomes> {
    private int[] chunkX;
    private int[] chunkZ;
    private byte[][] biomes;

    public WrapperPlayServerChunkBiomes(int[] chunkX, int[] chunkZ, byte[][] biomes) {
        super(PacketType.Play.Server.CHUNK_BIOMES);
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.biomes = biomes;
    }

    @Override
    public void read() {
        int count = readVarInt();
        chunkX = new int[count];
        chunkZ = new int[count];
        biomes = new byte[count][];
        for (int i = 0; i < count; i++) {
            long position = readLong();
            chunkX[i] = (int) position;
            chunkZ[i] = (int) (position >> 32);
            biomes[i] = readByteArray();
        }
    }

    @Override
    public void write() {
        if (chunkZ.length != chunkX.length || biomes.length != chunkX.length) {
            throw new IllegalArgumentException("chunkX, chunkZ and biomes name the same columns");
        }
        writeVarInt(chunkX.length);
        for (int i = 0; i < chunkX.length; i++) {
            writeLong(chunkX[i] & 0xFFFFFFFFL | (long) chunkZ[i] << 32);
            writeVarInt(biomes[i].length);
            writeBytes(biomes[i]);
        }
    }
}
