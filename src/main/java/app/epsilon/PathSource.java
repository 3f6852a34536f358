/*
 * Supplies a path as an untyped list through its only method, getPath.
 */
package app.epsilon;

import java.util.List;

interface PathSource {
    List getPath();
}
