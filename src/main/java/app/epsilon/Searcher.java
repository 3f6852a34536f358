/*
 * Search over a PointSet into a Plotter; bind returns this unless overridden.
 */
package app.epsilon;

interface Searcher {
    void find(PointSet points, Context context, Plotter plotter);

    default Searcher bind(SpriteState pool) {
        return this;
    }
}
