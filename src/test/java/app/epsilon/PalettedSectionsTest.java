package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.retrooper.packetevents.manager.server.ServerVersion;

import java.nio.ByteBuffer;
import java.util.List;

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
}
