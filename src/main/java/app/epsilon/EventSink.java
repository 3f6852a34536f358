/*
 * Output contract for session data, where each method writes one kind of record: an interval, a
 * plain or timed identity record, a packet event, a detailed event, a pair of counters or a bare
 * marker. Any of them may throw IOException.
 */
package app.epsilon;

import java.io.IOException;

public interface EventSink {
    void writeInterval(LogInterval interval) throws IOException;

    void writeRecord(long sessionId, long timestamp, Identity identity) throws IOException;

    void writeTimedRecord(long sessionId, long timestamp, long elapsed, Identity identity) throws IOException;

    void writeEvent(long sessionId, PacketPayload payload) throws IOException;

    void writeDetailedEvent(long sessionId, long timestamp, EventType type, int source, int action, String payload) throws IOException;

    void writeCounters(long sessionId, long timestamp, long completed, long waiting) throws IOException;

    void writeMarker(long sessionId) throws IOException;
}
