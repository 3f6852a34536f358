package app.epsilon;

/**
 * Plain carrier; equality and hashing cover all twenty-five components, unchecked.
 */
public record SceneSettings(float spawnX, float spawnY, float spawnZ, boolean flagM, int levelIndex, float fallSpeed, boolean flagF, int groupIndex, int rowCount, float friction, boolean flagD, int colorJ, int colorI, int colorE, int colorK, int colorC, float gravity, boolean flagW, String label, int versionV, float drag, float bounce, ResourceKey styleT, long seedN, Vec3f extraY) {
}
