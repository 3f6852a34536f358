package app.epsilon;

/**
 * Returns a hit in start..end, or NaN meaning none was found.
 */
interface RangePicker {
  float pick(long start, long end);
}
