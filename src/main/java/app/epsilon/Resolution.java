/*
 * Groups a step's source history, event, target and linker.
 */
package app.epsilon;

record Resolution(StateHistory source, PredictionPlayer event, World target, ConstantLinker path) {
   /**
    * Placeholder with an empty history and every other component null.
    */
   static final Resolution NONE = new Resolution(StateHistory.EMPTY, null, null, null);
}
