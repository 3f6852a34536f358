/*
 * Carries clip bounds, a shear value and a source identity together.
 */
package app.epsilon;

record RenderArgs(ClipBounds bounds, double shear, SourceIdentity source) {

}
