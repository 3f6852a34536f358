package app.epsilon;

import java.util.List;

/**
 * A slot that opens a nested list of replies.
 */
public record ListReply(List<Reply> replies) implements Reply {
}
