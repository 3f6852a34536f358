/*
 * Counter with a whole part, a fractional carry and a rate per time unit; advance adds rate times
 * delta to the carry and moves the part MathHelper.floorToInt returns into whole.
 */
package app.epsilon;

public record RateCounter(long whole, float fraction, float rate) {

  RateCounter advance(long delta) {
    double accumulated = (double) fraction() + rate() * (double) delta;
    long wholeDelta = MathHelper.floorToInt(accumulated);
    return new RateCounter(whole() + wholeDelta, (float) (accumulated - wholeDelta), rate());
  }
}
