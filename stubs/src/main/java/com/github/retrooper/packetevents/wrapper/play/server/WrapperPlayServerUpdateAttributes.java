// Stand-in for the PacketEvents library: an entity's attributes, each with its base value and
// modifiers.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;

public final class WrapperPlayServerUpdateAttributes extends PacketWrapper<WrapperPlayServerUpdateAttributes> {
    private int entityId;
    private List<Property> properties;

    public WrapperPlayServerUpdateAttributes(int entityId, List<Property> properties) {
        super(PacketType.Play.Server.UPDATE_ATTRIBUTES);
        this.entityId = entityId;
        this.properties = properties;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        properties = readList(w -> new Property(w.readIdentifier(), w.readDouble(),
                w.readList(m -> new PropertyModifier(m.readIdentifier(), m.readDouble(),
                        m.readEnum(PropertyModifier.Operation.values())))));
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeList(properties, (w, property) -> {
            w.writeIdentifier(property.getAttribute());
            w.writeDouble(property.getValue());
            w.writeList(property.getModifiers(), (m, modifier) -> {
                m.writeIdentifier(modifier.getId());
                m.writeDouble(modifier.getAmount());
                m.writeEnum(modifier.getOperation());
            });
        });
    }

    public int getEntityId() {
        return entityId;
    }

    public List<Property> getProperties() {
        return properties;
    }

    /** One attribute: its key, base value and modifiers. */
    public static final class Property {
        private final ResourceLocation attribute;
        private final double value;
        private final List<PropertyModifier> modifiers;

        public Property(ResourceLocation attribute, double value, List<PropertyModifier> modifiers) {
            this.attribute = attribute;
            this.value = value;
            this.modifiers = modifiers;
        }

        public ResourceLocation getAttribute() {
            return attribute;
        }

        public double getValue() {
            return value;
        }

        public List<PropertyModifier> getModifiers() {
            return modifiers;
        }
    }

    /** A modifier of an attribute: its key, amount and how the amount applies. */
    public static final class PropertyModifier {
        private final ResourceLocation id;
        private final double amount;
        private final Operation operation;

        public PropertyModifier(ResourceLocation id, double amount, Operation operation) {
            this.id = id;
            this.amount = amount;
            this.operation = operation;
        }

        public ResourceLocation getId() {
            return id;
        }

        public double getAmount() {
            return amount;
        }

        public Operation getOperation() {
            return operation;
        }

        /** Adds the amount; adds base times amount; multiplies the total by one plus amount. */
        public enum Operation {
            ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL
        }
    }
}
