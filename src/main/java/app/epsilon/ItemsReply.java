package app.epsilon;

import java.util.List;

/**
 * A slot that opens a page of plain values, filtered and sorted when it is opened.
 */
public record ItemsReply(List<String> values) implements Reply {
}
