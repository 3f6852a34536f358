package app.epsilon;

import java.util.ArrayList;
import java.util.List;

// Параметры запроса
record Request(
    BoundingBox2 position,
    List entries,
    List laneFlags
) {
    // Перегрузка без флагов полос
    Request(BoundingBox2 position, List entries) {
        // List.of() is immutable, so this request's flags cannot be added to in place.
        this(position, entries, List.of());
    }
    
    Request withPosition(BoundingBox2 pos) {
        return new Request(pos, entries, laneFlags);
    }
    
    // Копия с новой позицией и добавленным флагом полосы
    Request withEntry(BoundingBox2 pos, Signature section, boolean existing) {
        // The copy leaves this request's flags untouched, including an immutable list.
        List newFlags = new ArrayList<>(laneFlags);
        newFlags.add(new LaneFlag(section, existing));
        return new Request(pos, entries, newFlags);
    }
}
