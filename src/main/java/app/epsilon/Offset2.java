package app.epsilon;

/**
 * A package-private record of two ints, usable only inside app.epsilon.
 */
record Offset2(
    int first, int second
) {

}
