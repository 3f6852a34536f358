package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import java.util.List;
import org.junit.jupiter.api.Test;

class EntityFlagsTest {
    @Test
    void fullHealthIsNotLowHealth() {
        EntityFlags flags = EntityFlags.fromEntityData(List.of(new EntityData<>(9, EntityDataTypes.FLOAT, 20f)));
        assertEquals(false, flags.lowHealth());
    }
}
