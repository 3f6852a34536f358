package app.epsilon;

/**
 * A constraint set cut down to the kept vertices, and the map from each old vertex to its new
 * index (dropped vertices map to the unset index).
 */
record RestrictedHolder(ConstraintSet constraints, int[] remap) {
}
