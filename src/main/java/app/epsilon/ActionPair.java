/*
 * Pairs an ActionSet.Holder with one ActionRecord as an immutable value.
 */
package app.epsilon;

record ActionPair(ActionSet.Holder holder, ActionRecord action) {}
