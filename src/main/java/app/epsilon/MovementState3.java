/*
 * Read-only view of an entity's flags, swim state, size and position, with DEFAULT as a shared
 * instance.
 */
package app.epsilon;

public interface MovementState3 {
   MovementState3 DEFAULT = new ConstantSource();

   FlagPair getFlags();

   boolean isSwimming();

   float getWidth();

   float getHeight();

   double getX();

   double getY();

   double getZ();
}
