/*
 * Contract for tests on points and 2D boxes. The defaults accept every phase id, reject entities,
 * include no sub-matcher and report not always false.
 */
package app.epsilon;

interface Matcher {
   boolean matches(final Vec3 point);

   Boolean matchesBox(final BoundingBox2 cell);

   default boolean matchesId(final int phaseId) {
      return true;
   }

   default boolean matchesEntity(final BoundingBox2 worldBounds) {
      return false;
   }

   default boolean includes(final Matcher sub) {
      return false;
   }

   default Matcher and(final Matcher other) {
      // The default returns null instead of a combined matcher.
      return null;
   }

   default boolean isAlwaysFalse() {
      return false;
   }

   /** Defaults to {@link #hashCode}. */
   default int hash() {
      return hashCode();
   }
}
