/*
 * Immutable linked list node holding an Indexed head; a null tail ends it.
 */
package app.epsilon;

public record Chain(Indexed head, Chain tail) {}
