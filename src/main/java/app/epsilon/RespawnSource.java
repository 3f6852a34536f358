package app.epsilon;

/**
 * Which side asked for a respawn that PlayerData.handleRespawn checks: the server's respawn
 * packet or the client's respawn request.
 */
public enum RespawnSource {
    SERVER,
    CLIENT
}
