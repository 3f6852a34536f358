/*
 * Block record holding an immutable copy of the tags; Set.copyOf rejects null elements.
 */
package app.epsilon;

import java.util.Set;

public record TagSet(Set<String> tags) implements Block {
   public TagSet(Set<String> tags) {
      this.tags = Set.copyOf(tags);
   }
}
