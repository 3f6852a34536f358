package app.epsilon;

/**
 * One step of the frontier search: the frontier it leads to, and the path it leaves when it leads
 * outside the search's scope (null when it stays inside).
 */
record FrontierEdge(Frontier target, SlotKind outside) {
}
