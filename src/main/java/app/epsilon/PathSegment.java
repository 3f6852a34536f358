package app.epsilon;

/**
 * One straight part of the path a state moved along this tick (NodeState.pathSegments), from
 * its first point to its second.
 */
record PathSegment(Vec3 first, Vec3 second) {

    Vec3 getFirst() {
        return first;
    }

    Vec3 getSecond() {
        return second;
    }
}
