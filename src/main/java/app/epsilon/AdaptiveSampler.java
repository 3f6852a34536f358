package app.epsilon;

/**
 * Walks a series and keeps, for each of its samples, the index range of the quantity's values that
 * admit it: the first and the last admitting index (CurveSolver.firstHit and lastHit), or, for a
 * delayed run, the index of the series' own value at that sample. A sample that no value admits
 * ends the run as finished: the move cannot follow the series there.
 */
final class AdaptiveSampler {
    final Intersector intersector;
    final SampleBuffer accumulator = new SampleBuffer();
    boolean finished;
    Vec3 lastVertex;
    float lastTime;

    private final Series series;
    private final FloatSet quantity;
    private final boolean delayed;
    private final Point32 baseline;
    private final MotionParams motion;
    private final Point32 reference;
    private final StepCounter counters;

    AdaptiveSampler(Series series, FloatSet quantity, boolean delayed, Point32 baseline, MotionParams motion,
            Point32 reference, StepCounter counters) {
        this.series = series;
        this.quantity = quantity;
        this.delayed = delayed;
        this.baseline = baseline;
        this.motion = motion;
        this.reference = reference;
        this.counters = counters;
        this.intersector = new Intersector(motion);
    }

    /** Samples the series in index order, at most PathSolution.LIMIT samples. */
    void run() {
        double[] point = new double[3];
        for (long index = 0; index < series.end() && accumulator.count < PathSolution.LIMIT; index++) {
            if (counters != null) {
                counters.addSteps(series.depth());
            }
            Vec3 sample = series.sampleAt(index, counters);
            long key;
            long tag;
            if (delayed) {
                key = tag = quantity.indexOfFloat(series.valueAt(index, counters), counters);
            } else {
                key = CurveSolver.firstHit(quantity, baseline, sample, motion, reference, counters);
                tag = CurveSolver.lastHit(quantity, baseline, sample, motion, reference, counters);
            }
            if (key < 0 || tag < key) {
                finished = true;
                return;
            }
            point[0] = sample.x();
            point[1] = sample.y();
            point[2] = sample.z();
            accumulator.add(point, key, tag);
            lastVertex = sample;
            lastTime = quantity.floatAt(tag, counters);
        }
    }
}
