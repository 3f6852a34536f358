/*
 * Pairs a type with the bound it is merged under.
 */
package app.epsilon;

record TypedBound(Bundle3 type, NodeState bound) {}
