/*
 * Pairs an index with a Transform2 target and a Vec3 config.
 */
package app.epsilon;

record RouteTarget(
        int index,
        Transform2 target,
        Vec3 config
) {
}
