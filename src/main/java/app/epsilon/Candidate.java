package app.epsilon;

sealed interface Candidate permits Leaf, Pruned {
}
