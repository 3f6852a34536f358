package app.epsilon;

import java.util.List;

/**
 * What a paged menu loads: the single values, and the pages of further values.
 */
public record ListPair(List<String> values, List<List<String>> pages) {
}
