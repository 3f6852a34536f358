/*
 * Package-private mutable holder for one InventoryIndex reference, null until assigned.
 */
package app.epsilon;

final class Holder2 {
    InventoryIndex index;
}
