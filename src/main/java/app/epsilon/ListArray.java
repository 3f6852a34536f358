/*
 * Record that stores its array as given, so equals compares array identity.
 */
package app.epsilon;

import java.util.List;

record ListArray(List items, long[] keys) {
}
