/*
 * Immutable six-field settings record; withFirst and withSecond return copies that replace only
 * amount or only flags and keep every other field.
 */
package app.epsilon;

public record Settings2(
    int amount, int flags, double maxV, double minAny, double maxF, boolean hasElementAt3) {

  Settings2 withFirst(int newAmount) {
    return new Settings2(newAmount, flags(), maxV(), minAny(), maxF(), hasElementAt3());
  }

  public Settings2 withSecond(int newFlags) {
    return new Settings2(amount(), newFlags, maxV(), minAny(), maxF(), hasElementAt3());
  }
}
