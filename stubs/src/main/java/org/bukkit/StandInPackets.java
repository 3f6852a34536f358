// Stand-in for the Bukkit server API: the stand-in server's side of the PacketEvents stand-in. It
// gives each joining player a User, turns a typed packet line into the wrapper of that packet type
// (fields set by name), writes it into a ByteBuf and hands it to the packet listeners; and it prints
// what is sent to a User.
package org.bukkit;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataType;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

final class StandInPackets {
    private static final String WRAPPERS = "com.github.retrooper.packetevents.wrapper.";

    private final StandInServer server;

    StandInPackets(StandInServer server) {
        this.server = server;
        User.setOutput((user, wrapper, bytes) -> {
            bytes.release();
            server.toPlayer(user.getName(), "packet " + describe(wrapper));
        });
    }

    /** The player's connection: a User over a channel whose event loop is the server thread. */
    void connect(StandInPlayer player) {
        User user = new User(new EmbeddedChannel(), player.getUniqueId(), player.getName(), ClientVersion.LATEST);
        user.setEntityId(player.getEntityId());
        PacketEvents.getAPI().getPlayerManager().addUser(player, user);
    }

    void disconnect(StandInPlayer player) {
        User user = PacketEvents.getAPI().getPlayerManager().getUser(player);
        PacketEvents.getAPI().getPlayerManager().removeUser(player);
        if (user != null) {
            ((EmbeddedChannel) user.getChannel()).close();
        }
    }

    /** The player's connection enters the phase (a ConnectionState by name), in both directions. */
    void phase(StandInPlayer player, String phase) {
        PacketEvents.getAPI().getPlayerManager().getUser(player)
                .setConnectionState(ConnectionState.valueOf(phase.toUpperCase()));
    }

    /**
     * The player's client sends a packet of type Play.Client.TYPE (Configuration.Client.TYPE while
     * configured).
     */
    void fromClient(StandInPlayer player, String type, Map<String, String> fields) {
        User user = PacketEvents.getAPI().getPlayerManager().getUser(player);
        boolean configuration = user.getDecoderState() == ConnectionState.CONFIGURATION;
        PacketTypeCommon packetType = packetType(configuration ? PacketType.Configuration.Client.values()
                : PacketType.Play.Client.values(), type);
        ByteBuf bytes = build(packetType, configuration ? "configuration.client.WrapperConfigClient"
                : "play.client.WrapperPlayClient", fields).encode();
        try {
            PacketEvents.getAPI().getEventManager().callEvent(new PacketReceiveEvent(user, player, bytes));
        } catch (RuntimeException | Error error) {
            server.pluginError("Error passing packet " + type + " from " + player.getName(), error);
        } finally {
            bytes.release();
        }
    }

    /**
     * The server sends the player a packet of type Play.Server.TYPE (Configuration.Server.TYPE while
     * configured), through the player's User.
     */
    void toClient(StandInPlayer player, String type, Map<String, String> fields) {
        boolean configuration = PacketEvents.getAPI().getPlayerManager().getUser(player).getEncoderState()
                == ConnectionState.CONFIGURATION;
        PacketTypeCommon packetType = packetType(configuration ? PacketType.Configuration.Server.values()
                : PacketType.Play.Server.values(), type);
        PacketWrapper<?> wrapper = build(packetType, configuration ? "configuration.server.WrapperConfigServer"
                : "play.server.WrapperPlayServer", fields);
        try {
            PacketEvents.getAPI().getPlayerManager().getUser(player).sendPacket(wrapper);
        } catch (RuntimeException | Error error) {
            server.pluginError("Error passing packet " + type + " to " + player.getName(), error);
        }
    }

    private static PacketTypeCommon packetType(PacketTypeCommon[] types, String name) {
        for (PacketTypeCommon type : types) {
            if (type.getName().equalsIgnoreCase(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("the stand-in knows no packet type " + name);
    }

    /**
     * The wrapper of the packet type (WrapperPlayClientPlayerPosition for PLAYER_POSITION), made
     * from its constructor with zero values, with the typed fields set by name. A packet type that
     * has no wrapper is sent with an empty body, and then takes no fields.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static PacketWrapper<?> build(PacketTypeCommon type, String prefix, Map<String, String> fields) {
        Class<?> wrapperClass = wrapperClass(type, prefix);
        if (wrapperClass == null) {
            if (!fields.isEmpty()) {
                throw new IllegalArgumentException("the stand-in has no wrapper for " + type + ", so it takes no fields");
            }
            return new PacketWrapper(type);
        }
        PacketWrapper<?> wrapper = (PacketWrapper<?>) zero(wrapperClass);
        if (wrapper == null) {
            throw new IllegalArgumentException("cannot make a " + wrapperClass.getSimpleName());
        }
        Map<String, Field> known = fields(wrapperClass);
        for (Map.Entry<String, String> typed : fields.entrySet()) {
            Field field = known.get(typed.getKey());
            if (field == null) {
                throw new IllegalArgumentException(type + " has no field " + typed.getKey() + "; its fields: "
                        + String.join(" ", known.keySet()));
            }
            try {
                set(field, wrapper, parse(field.getGenericType(), typed.getValue()));
            } catch (IllegalArgumentException error) {
                throw new IllegalArgumentException("field " + field.getName() + " of " + type + " ("
                        + field.getType().getSimpleName() + "): " + error.getMessage(), error);
            }
        }
        // A reference field that is still empty gets a zero value, so that write() can run.
        for (Field field : known.values()) {
            if (!field.getType().isPrimitive() && get(field, wrapper) == null) {
                set(field, wrapper, zeroOf(field.getGenericType()));
            }
        }
        return wrapper;
    }

    private static Class<?> wrapperClass(PacketTypeCommon type, String prefix) {
        StringBuilder name = new StringBuilder();
        for (String word : type.getName().toLowerCase().split("_")) {
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        // Some wrappers drop the direction (WrapperPlayWorldBorderLerpSize) or the word Update
        // (WrapperPlayServerTags) from their name.
        for (String candidate : List.of(WRAPPERS + prefix + name, WRAPPERS + prefix.substring(0, prefix.lastIndexOf('.'))
                + ".WrapperPlay" + name, WRAPPERS + prefix + name.toString().replaceFirst("^Update", ""))) {
            try {
                Class<?> found = Class.forName(candidate);
                if (PacketWrapper.class.isAssignableFrom(found)) {
                    return found;
                }
            } catch (ClassNotFoundException ignored) {
                // try the next name
            }
        }
        return null;
    }

    /** The instance fields of the wrapper and of its superclasses below PacketWrapper. */
    private static Map<String, Field> fields(Class<?> type) {
        Map<String, Field> fields = new LinkedHashMap<>();
        for (Class<?> at = type; at != null && at != PacketWrapper.class; at = at.getSuperclass()) {
            for (Field field : at.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.putIfAbsent(field.getName(), field);
                }
            }
        }
        return fields;
    }

    private static Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }

    private static void set(Field field, Object owner, Object value) {
        try {
            field.set(owner, value);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }

    /** "TYPE name=value ..." for a wrapper; arrays and lists print their elements. */
    static String describe(PacketWrapper<?> wrapper) {
        StringBuilder text = new StringBuilder(String.valueOf(wrapper.getPacketTypeData().getPacketType()));
        for (Field field : fields(wrapper.getClass()).values()) {
            Object value = get(field, wrapper);
            text.append(' ').append(field.getName()).append('=').append(show(value));
        }
        return text.toString();
    }

    /** A value as text; an object without its own toString shows its fields. */
    private static String show(Object value) {
        if (value == null || value instanceof Enum<?>) return String.valueOf(value);
        if (value.getClass().isArray()) {
            return Arrays.deepToString(new Object[] {value}).replaceAll("^\\[|\\]$", "");
        }
        try {
            if (value.getClass().getMethod("toString").getDeclaringClass() != Object.class) {
                return value.toString();
            }
        } catch (NoSuchMethodException impossible) {
            throw new IllegalStateException(impossible);
        }
        StringBuilder text = new StringBuilder(value.getClass().getSimpleName()).append('(');
        String separator = "";
        for (Field field : value.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && field.trySetAccessible()) {
                text.append(separator).append(field.getName()).append('=').append(show(get(field, value)));
                separator = ", ";
            }
        }
        return text.append(')').toString();
    }

    /**
     * A typed value: a number, true/false, text, a UUID, an enum constant by name, a constant by
     * name (an EntityType from EntityTypes), a comma list for an array, a List or a Set, or a
     * comma list of a constructor's arguments for any other class (a Vector3d is x,y,z), an entity
     * metadata entry INDEX:TYPE:VALUE.
     */
    private static Object parse(Type type, String text) {
        Class<?> raw = rawClass(type);
        if (raw == int.class || raw == Integer.class) return Integer.decode(text);
        if (raw == long.class || raw == Long.class) return Long.decode(text);
        if (raw == short.class || raw == Short.class) return Short.decode(text);
        if (raw == byte.class || raw == Byte.class) return Byte.decode(text);
        if (raw == double.class || raw == Double.class) return Double.parseDouble(text);
        if (raw == float.class || raw == Float.class) return Float.parseFloat(text);
        if (raw == boolean.class || raw == Boolean.class) {
            if (!text.equals("true") && !text.equals("false")) {
                throw new IllegalArgumentException("not true or false: " + text);
            }
            return Boolean.parseBoolean(text);
        }
        if (raw == String.class) return text;
        if (raw == UUID.class) return UUID.fromString(text);
        if (raw.isEnum()) {
            for (Object constant : raw.getEnumConstants()) {
                if (((Enum<?>) constant).name().equalsIgnoreCase(text)) return constant;
            }
            throw new IllegalArgumentException(text + " is none of " + Arrays.toString(raw.getEnumConstants()));
        }
        if (raw == EntityData.class) return metadataEntry(text);
        Object constant = constant(raw, text);
        if (constant != null) return constant;
        // Metadata entries part where the next INDEX: starts, as a value may hold commas (x,y,z).
        String[] parts = text.isEmpty() ? new String[0]
                : text.split(rawClass(typeArgument(type)) == EntityData.class ? ",(?=\\d+:)" : ",");
        if (raw.isArray()) {
            Object array = Array.newInstance(raw.getComponentType(), parts.length);
            for (int i = 0; i < parts.length; i++) Array.set(array, i, parse(raw.getComponentType(), parts[i]));
            return array;
        }
        if (raw == Optional.class) return Optional.of(parse(typeArgument(type), text));
        if (raw == List.class || raw == Set.class) {
            List<Object> list = new ArrayList<>();
            for (String part : parts) list.add(parse(typeArgument(type), part));
            return raw == List.class ? list : new HashSet<>(list);
        }
        for (Constructor<?> constructor : raw.getConstructors()) {
            if (constructor.getParameterCount() == parts.length) {
                try {
                    Object[] arguments = new Object[parts.length];
                    for (int i = 0; i < parts.length; i++) {
                        arguments[i] = parse(constructor.getGenericParameterTypes()[i], parts[i]);
                    }
                    return constructor.newInstance(arguments);
                } catch (IllegalArgumentException | ReflectiveOperationException ignored) {
                    // try the next constructor
                }
            }
        }
        throw new IllegalArgumentException("cannot read a " + raw.getSimpleName() + " from " + text);
    }

    /**
     * An entity metadata entry, INDEX:TYPE:VALUE: TYPE an EntityDataTypes constant by name (byte, float,
     * entity_pose, optional_block_position...), VALUE read as that type's values are.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static EntityData<?> metadataEntry(String text) {
        String[] entry = text.split(":", 3);
        if (entry.length < 3) {
            throw new IllegalArgumentException("a metadata entry is INDEX:TYPE:VALUE: " + text);
        }
        for (Field type : EntityDataTypes.class.getFields()) {
            if (type.getName().equalsIgnoreCase(entry[1])) {
                return new EntityData(Integer.decode(entry[0]), (EntityDataType) get(type, null),
                        parse(typeArgument(type.getGenericType()), entry[2]));
            }
        }
        throw new IllegalArgumentException("the stand-in knows no metadata type " + entry[1]);
    }

    /** The public constant of that name in the class or in its plural (EntityType in EntityTypes). */
    private static Object constant(Class<?> type, String name) {
        for (String holder : List.of(type.getName(), type.getName() + "s")) {
            try {
                for (Field field : Class.forName(holder).getFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && type.isAssignableFrom(field.getType())
                            && field.getName().equalsIgnoreCase(name)) {
                        return field.get(null);
                    }
                }
            } catch (ClassNotFoundException | IllegalAccessException ignored) {
                // no such holder
            }
        }
        return null;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class<?> plain) return plain;
        if (type instanceof ParameterizedType generic) return (Class<?>) generic.getRawType();
        return Object.class;
    }

    private static Type typeArgument(Type type) {
        return type instanceof ParameterizedType generic ? generic.getActualTypeArguments()[0] : String.class;
    }

    /** The zero value of a type: 0, false, "", an empty container, the first enum constant. */
    private static Object zeroOf(Type type) {
        Class<?> raw = rawClass(type);
        if (raw == boolean.class || raw == Boolean.class) return false;
        if (raw == char.class) return '\0';
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            return parse(raw == Number.class ? int.class : raw, "0");
        }
        if (raw == String.class) return "";
        if (raw == UUID.class) return new UUID(0, 0);
        if (raw.isEnum()) return raw.getEnumConstants().length == 0 ? null : raw.getEnumConstants()[0];
        if (raw.isArray()) return Array.newInstance(raw.getComponentType(), 0);
        if (raw == Optional.class) return Optional.empty();
        if (raw == List.class || raw == Collection.class) return new ArrayList<>();
        if (raw == Set.class) return new HashSet<>();
        if (raw == Map.class) return new HashMap<>();
        return zero(raw);
    }

    /** An object made by its public constructor with the fewest parameters, from zero values. */
    private static Object zero(Class<?> type) {
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) return null;
        Constructor<?>[] constructors = type.getConstructors();
        Arrays.sort(constructors, Comparator.comparingInt(Constructor::getParameterCount));
        for (Constructor<?> constructor : constructors) {
            // Not the constructors that read an event, nor those that take the packet type.
            if (Arrays.stream(constructor.getParameterTypes()).anyMatch(parameter -> parameter == type
                    || PacketTypeCommon.class.isAssignableFrom(parameter)
                    || parameter.getName().startsWith("com.github.retrooper.packetevents.event."))) continue;
            try {
                Object[] arguments = new Object[constructor.getParameterCount()];
                for (int i = 0; i < arguments.length; i++) {
                    arguments[i] = zeroOf(constructor.getGenericParameterTypes()[i]);
                }
                return constructor.newInstance(arguments);
            } catch (RuntimeException | ReflectiveOperationException ignored) {
                // try the next constructor
            }
        }
        return null;
    }
}
