/*
 * Immutable snapshot of a player's movement flags, fall distance and speed, copied from a
 * NodeState.
 */
package app.epsilon;

record MovementState(
   boolean onGround,
   boolean sneaking,
   boolean sprinting,
   boolean flying,
   float fallDistance,
   float speed
) {
   static MovementState fromPlayer(final NodeState player) {
      // The cast narrows fallDistance to float.
      return new MovementState(player.onGround, player.sneaking, player.sprinting, player.flying, (float) player.fallDistance, player.speed);
   }
}
