/*
 * Pairs a namespaced key with an amount and a packetevents modifier operation.
 */
package app.epsilon;

import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateAttributes;

public record AttributeModifier(
        NamespacedId key, double amount, WrapperPlayServerUpdateAttributes.PropertyModifier.Operation operation) {}
