package app.epsilon;

/**
 * Neither timestamp is checked; updatedAt may be earlier than createdAt.
 */
public record ServerEntry(LinkState owner, String name, int port, long createdAt, long updatedAt) {}
