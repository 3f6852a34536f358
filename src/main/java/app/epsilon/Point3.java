package app.epsilon;

/**
 * A record of two ints, so equals and hashCode compare both components.
 */
public record Point3(
    int first, int second
) {

}
