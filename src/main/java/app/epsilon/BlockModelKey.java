package app.epsilon;

/**
 * The token that ScopeSwitch.swap returns: the scope that was current before, which restore puts
 * back. A null scope means none was current.
 */
record BlockModelKey(Scope2 previous) {
}
