package app.epsilon;

/**
 * The last path a state was steered along (NodeState.lastPath). A SegmentPath never changes, so
 * the snapshot holds it as it is.
 */
record PathSnapshot(SegmentPath path) {

    static PathSnapshot of(SegmentPath path) {
        return new PathSnapshot(path);
    }
}
