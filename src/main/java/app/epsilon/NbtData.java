package app.epsilon;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Node contract. Callers such as ItemStackFactory check isEmpty first and use the shared Actor.EMPTY
 * instead of wrapping an empty node.
 */
public interface NbtData {

    String getName();

    int getSize();

    void setDepth(int depth);

    int getCapacity();

    boolean isEmpty();

    NbtData copy();

    NbtData getChild(String key);

    NbtData getParent();

    boolean hasChild(String key);

    NbtTag getTagByName(String name);

    byte[] getBytes(String path);

    void putBytes(String path, byte[] data);

    void setSize(int size);

    String getKey();

    void remove(String key);

    byte[] toBytes();

    boolean merge(NbtData other);

    boolean mergeExcept(NbtData other, Set exclude);

    int getDepth();

    Map getEntries();

    Set getKeys();

    List getList();

    void setList(List keys);

    boolean isValid();

    int getCount();

    Optional getOptional();

    Optional getOptionalValue();

    String getValue();

    String getType();

}
