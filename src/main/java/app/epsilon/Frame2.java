package app.epsilon;

import java.util.List;

record Frame2(DirectionInput group, float width, float height, boolean enabled) {

	static Frame2 of(PredictionPlayer player, TeleportBatch batch) {
		return new Frame2(player.lastInputState, batch.yaw(), batch.pitch(), player.isSynced);
	}

	/**
	 * Keeps the rotation but drops the input and disables the frame.
	 */
	Frame2 withoutFlag() {
		return new Frame2(DirectionInput.EMPTY, width, height, false);
	}

	TeleportBatch toPose(PredictionPlayer player) {
		// Position comes from current physics; only the rotation (width, height) comes from this frame.
		return new TeleportBatch(player.physics.posX, player.physics.posY, player.physics.posZ, width, height, player.physics.onGround, false, true, true, true, null, List.of());
	}
}
