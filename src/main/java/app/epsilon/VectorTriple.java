/*
 * Record grouping three Vec3 values as first, second and third.
 */
package app.epsilon;

public record VectorTriple(Vec3 first, Vec3 second, Vec3 third) {

}
