/*
 * Block record that keeps an immutable copy of the map; Map.copyOf rejects null keys and values.
 */
package app.epsilon;

import java.util.Map;

public record MapEntry(long version, Map<String, Object> map) implements Block {
   public MapEntry(long version, Map<String, Object> map) {
      this.version = version;
      this.map = Map.copyOf(map);
   }
}
