/*
 * Pairs a raw list with a PositionTree owner that is marked transient.
 */
package app.epsilon;

import java.util.List;

final class ListHolder {
    List items;
    transient PositionTree owner;
}
