/*
 * Single-method listener that is given a PredictionPlayer event and the World it arrives at.
 */
package app.epsilon;

@FunctionalInterface
interface ArrivalListener {
   void arrive(PredictionPlayer event, World target);
}
