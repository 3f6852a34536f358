/*
 * Immutable style settings whose groups map is copied into an unmodifiable map of unmodifiable
 * lists when built.
 */
package app.epsilon;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public record Style(float margin, float padding, float radius, boolean wrapped, Map groups) {

    /**
     * Each group value must be a Collection, else ClassCastException; a null key, value or element
     * throws NullPointerException.
     */
    public Style(float margin, float padding, float radius, boolean wrapped, Map groups) {
        Map safe = (Map) ((Map<?, ?>) groups).entrySet().stream()
                              .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, e -> (List<?>) List.copyOf((Collection<?>) e.getValue())));
        this.margin = margin;
        this.padding = padding;
        this.radius = radius;
        this.wrapped = wrapped;
        this.groups = safe;
    }
}
