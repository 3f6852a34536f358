/*
 * Pairs a book's per-page click targets with one page index.
 */
package app.epsilon;

import java.util.List;

record PageSnapshot(List targets, int page) {
}
