package app.epsilon;

/**
 * What a team packet does. Attackers.applyTeamUpdate switches on the ordinal: CREATE and
 * ADD_ENTITIES add members, REMOVE drops the team and REMOVE_ENTITIES drops members.
 */
public enum TeamUpdateType {
    CREATE,
    UPDATE,
    REMOVE,
    ADD_ENTITIES,
    REMOVE_ENTITIES
}
