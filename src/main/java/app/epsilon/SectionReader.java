package app.epsilon;

import java.util.List;

/**
 * Decodes the block sections of a chunk packet's data, bottom section first; WorldChunk.parseRegion
 * hands it the section bytes and the number of sections the world's height holds.
 */
public interface SectionReader {
    List<Scorer> readSections(byte[] data, int sectionCount);
}
