package app.epsilon;

/**
 * Where a block action comes from: DIRECT when the client sent it, INDIRECT when it follows
 * from another action. PlayerData alerts on an INDIRECT one and counts it as item use.
 */
public enum ActionOrigin {
    DIRECT,
    INDIRECT
}
