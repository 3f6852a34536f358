package app.epsilon;

import java.util.List;

/** What a scan of the cells under a sweep found: the collected cells, how many matched, and two flags. */
record ScanResult(List<Triple> items, int count, boolean isActive, boolean isEnabled) {
}
