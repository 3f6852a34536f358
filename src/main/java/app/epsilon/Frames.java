/*
 * Record implementation of Frameset holding a raw list and an index.
 */
package app.epsilon;

import java.util.List;

record Frames(List items, int index) implements Frameset {}
