/*
 * Sealed, so a switch over Index and Box covers every case.
 */
package app.epsilon;

sealed interface Selection permits Index, Box {}
