package app.epsilon;

/**
 * Start and end are stored as given; nothing enforces that start is at most end.
 */
public record Span5(
	long start,
	long end
) {}
