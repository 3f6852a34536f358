package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.manager.server.ServerVersion;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PalettedSectionsTest {
    @Test
    void singleValueAndPalettedSectionsReadTheirBlocks() {
        ByteBuffer out = ByteBuffer.allocate(2 + 3 + 2 + 4 + 256 * 8 + 2 + 2 + 2);
        // A section of one block state, 5, and one biome.
        out.putShort((short) 4096).put((byte) 0).put((byte) 5).put((byte) 0).put((byte) 1);
        // A section of 4 bits over the palette [0, 9]: only local (3, 1, 2) holds 9.
        out.putShort((short) 1).put((byte) 4).put((byte) 2).put((byte) 0).put((byte) 9);
        int index = (1 << 8) | (2 << 4) | 3;
        for (int l = 0; l < 256; l++) out.putLong(l == index / 16 ? 1L << (index % 16 * 4) : 0L);
        out.put((byte) 0).put((byte) 1);

        List<Scorer> sections = new PalettedSections(ServerVersion.LATEST).readSections(out.array(), 2);
        assertEquals(5, sections.get(0).scoreLeft(15, 15, 15));
        assertEquals(9, sections.get(1).scoreLeft(3, 1, 2));
        assertEquals(0, sections.get(1).scoreLeft(2, 1, 3));
    }

    @Test
    void aSectionMeetsAFlaggedBlockOnlyInsideTheAskedBox() {
        // WorldChunk.overlaps asks each section for a block with the flag in a local box; a
        // table where only state 9 has flag 4.
        BlockStateLookup table = (BlockStateLookup) Proxy.newProxyInstance(BlockStateLookup.class.getClassLoader(),
                new Class<?>[] {BlockStateLookup.class}, (proxy, method, args) -> (int) args[0] == 9 && (int) args[1] == 4);
        ByteBuffer out = ByteBuffer.allocate(7);
        out.putShort((short) 4096).put((byte) 0).put((byte) 9).put((byte) 0).put((byte) 1);
        Scorer stone = new PalettedSections(ServerVersion.LATEST).readSections(out.array(), 1).get(0);
        assertTrue(stone.allowsMove(table, 4, 0, 0, 0, 0, 0, 0, null));
        assertFalse(stone.allowsMove(table, 1, 0, 15, 0, 15, 0, 15, null));
        // The plain table flags no block: a loaded section of blocks is not met as a whole.
        assertFalse(stone.allowsMove(BlockStateTable.PLAIN, 1, 0, 15, 0, 15, 0, 15, null));

        // A block changed to air is not met, the cells beside it still are.
        Scorer changed = new ChunkColumn(0, 0, List.of(stone), Map.of(), Map.of())
                .withBlock(2, 3, 4, 0, 0, null).sections().get(0);
        assertFalse(changed.allowsMove(table, 4, 2, 2, 3, 3, 4, 4, null));
        assertTrue(changed.allowsMove(table, 4, 2, 3, 3, 3, 4, 4, null));
    }
}
