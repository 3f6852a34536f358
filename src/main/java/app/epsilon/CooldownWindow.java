package app.epsilon;

/**
 * A package-private record of two ints, usable only inside app.epsilon.
 */
record CooldownWindow(
    int first, int second
) {

}
