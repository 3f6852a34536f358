package app.epsilon;

import java.util.ArrayList;
import java.util.List;

/**
 * Records how one collision move went: each axis clip, the step height used, the step search and
 * its attempts, and the final motion. The move's trace reads it afterwards.
 */
final class MoveListener {
    /** One axis clip: the motion so far, the wanted and allowed distance, and the hit bound. */
    record AxisClip(int axis, Vec3 movedSoFar, double wanted, double allowed, double hitBound) {
    }

    final List<AxisClip> clips = new ArrayList<>();
    float stepHeight;
    double[] result;
    float[] stepCandidates;
    double[] stepBounds;
    double stepBaseY;
    boolean landed;
    int lastAttempt = -1;
    int acceptedStep = -1;

    void onAxis(int axis, Vec3 movedSoFar, double wanted, double allowed, double hitBound) {
        clips.add(new AxisClip(axis, movedSoFar, wanted, allowed, hitBound));
    }

    void onStepHeight(float stepHeight) {
        this.stepHeight = stepHeight;
    }

    void onResult(double[] moved) {
        this.result = moved.clone();
    }

    void onStepSearch(float stepHeight, boolean landed, float[] candidates, double[] bounds, double baseY) {
        this.stepHeight = stepHeight;
        this.landed = landed;
        this.stepCandidates = candidates;
        this.stepBounds = bounds;
        this.stepBaseY = baseY;
    }

    void onStepAttempt(int index) {
        this.lastAttempt = index;
    }

    void onStepAccepted(int index) {
        this.acceptedStep = index;
    }
}
