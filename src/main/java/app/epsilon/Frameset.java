/*
 * Exposes a raw list of items and an int index.
 */
package app.epsilon;

import java.util.List;

public interface Frameset {

  List items();

  int index();

}
