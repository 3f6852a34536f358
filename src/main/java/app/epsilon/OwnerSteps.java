/*
 * Groups a raw List of items under one Binding key.
 */
package app.epsilon;

import java.util.List;

record OwnerSteps(Binding key, List items) {
}
