/*
 * Groups a caller-supplied item list with a counter that starts at zero and an initially empty
 * HashMap cache.
 */
package app.epsilon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ItemGroup2 {
   final List items;
   final Map cache = new HashMap<Object, Object>();
   int count;

   ItemGroup2(List items) {
      this.items = items;
   }
}
