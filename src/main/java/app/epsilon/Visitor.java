/*
 * Callback tested once per block coordinate with an id. By default it accepts any box, is
 * non-blocking and ignores visits.
 */
package app.epsilon;

public interface Visitor {
   boolean test(int x, int y, int z, int id);

   default boolean accepts(double x1, double y1, double z1, double x2, double y2, double z2) {
      return true;
   }

   default boolean isBlocking() {
      return false;
   }

   default void onVisit(double x1, double y1, double z1, double x2, double y2, double z2) {
   }
}
