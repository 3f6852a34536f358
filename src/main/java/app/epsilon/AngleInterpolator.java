package app.epsilon;

/**
 * Interpolation over a single angle, given a progress, determine current view angle.
 */
public
interface AngleInterpolator {
    /**
     * Returns the view angle for progress t.
     */
    double at(float t);
}
