package app.epsilon;

import java.util.List;

/**
 * Builds and reads nodes, either from a string and a byte payload or from bytes alone.
 */
public interface NodeLoader {

    Scope2 getRoot();

    NbtPair findEntry(Decision limit);

    List parseList(String content, byte[] data);

    NbtData createNode(String content, int depth, byte[] content2);

    NbtData readNode(byte[] data);

    void register(Decision limit);

}
