/*
 * Shows an attacking player the feedback of a melee hit: a hurt-animation packet for the target,
 * crit or enchantment particles, an attack sound and the target's own hurt sound.
 * playAttackEffects handles one known entity. playAttackEffectsForIds first decides from the
 * player's state whether the attack is a crit or a sprint hit, then matches each id against nearby
 * entities and either calls playAttackEffects or sends a packet and sound by id alone. Every
 * numeric setting and every guard value comes from a private accessor that resolves its constant
 * once through a bootstrap method handle and caches it in the slot table held by Linkage. Nothing
 * is sent unless the player's PacketEvents user exists and its encoder is in the PLAY state.
 */
package app.epsilon;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerHurtAnimation;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Utilities for playing attack effects (particles, sounds, and attack animations)
 */
public final class AttackEffects {
    /**
     * Static helpers only; the private constructor blocks instances.
     */
    private AttackEffects() {}

    /**
     * Plays attack particle and sound effects for a specific target using PacketEvents.
     * 
     * @param player The attacking player
     * @param target The target entity (can be any Entity)
     * @param isCrit Whether this is a critical hit
     * @param isSweep Whether this is a sprinting (knockback) attack
     */
    public static void playAttackEffects(Player player, Entity target,
                                        boolean isCrit, boolean isSweep) {
        // getUser can yield null, and then nothing inside the null check is sent.
        User user = PacketEvents.getAPI().getPlayerManager().getUser(player);

        if (user != null) {
            // Control-flow guards: each loop ends as soon as its guard reads zero.
            if (flowGuard() == 0) {
                // Guard values are resolved once and cached in Linkage.cells, so each later read
                // returns the same number; a loop ends only when the guard it reads is zero, and
                // the first read settles that.
                while (true) {
                    if (flowGuard() == 0) {
                        break;
                    }
                }
            }
            // The hurt animation is a raw packet, so effects are sent only while the encoder is in
            // PLAY; in any other state every effect is skipped and control goes to the exitGuard
            // check below.
            if (user.getEncoderState() == ConnectionState.PLAY) {
                // The packet is addressed by entity id and carries the yaw from hurtYaw; no damage
                // is dealt here.
                user.sendPacket(new WrapperPlayServerHurtAnimation(
                    target.getEntityId(), hurtYaw()));

                // getLocation returns a fresh Location, so add moves only this copy and never the
                // target; the Y offset scales with the target's height, so a 1.8-high target with
                // a factor f is marked 1.8 × f above its feet, while the X and Z offsets stay
                // fixed.
                Location hitLocation = target.getLocation().add(hitOffsetX(), target.getHeight() * hitHeightFactor(), hitOffsetZ());

                // A crit wins over a sweep when both flags are true, so exactly one of the three
                // attack sounds plays per call.
                if (isCrit) {
                    if (loopGuard() == 0) {
                        while (true) {
                            if (flowGuard() == 0) {
                                break;
                            }
                        }
                    }
                    // Player.spawnParticle shows the CRIT burst only to the attacker, with the
                    // three spread values as X, Y and Z offsets and critSpeed as the particle
                    // speed.
                    player.spawnParticle(
                        Particle.CRIT,
                        hitLocation,
                        critParticleCount(),
                        critSpreadX(),
                        spreadPrimary(),
                        spreadSecondary(),
                        critSpeed()
                    );
                    // The crit sound plays at the attacker's position, not the target's, in the
                    // PLAYERS category.
                    player.playSound(
                        player.getLocation(),
                        Sound.ENTITY_PLAYER_ATTACK_CRIT,
                        SoundCategory.PLAYERS,
                        critVolume(),
                        critPitch()
                    );
                } else if (isSweep) {
                    // A sprint hit without a crit gets the knockback attack sound and no crit
                    // particles.
                    player.playSound(
                        player.getLocation(),
                        Sound.ENTITY_PLAYER_ATTACK_KNOCKBACK,
                        SoundCategory.PLAYERS,
                        knockbackVolume(),
                        critVolume()
                    );
                } else {
                    // Any other hit gets the strong attack sound, again heard only by the
                    // attacker.
                    player.playSound(
                        player.getLocation(),
                        Sound.ENTITY_PLAYER_ATTACK_STRONG,
                        SoundCategory.PLAYERS,
                        strongVolume(),
                        knockbackVolume()
                    );
                }

                // Enchantment particles depend only on the main-hand item, whatever the crit or
                // sweep flags are.
                ItemStack item = player.getInventory().getItemInMainHand();
                boolean hasMagicEnchantment = false;

                // A null item or an item without meta skips the enchantment lookups, so it never
                // gets ENCHANTED_HIT particles.
                if (item != null && item.hasItemMeta()) {
                    // Sharpness or Smite settles the result at once; only otherwise are Bane of
                    // Arthropods and Impaling checked, so any one of the four is enough.
                    if (item.containsEnchantment(Enchantment.SHARPNESS) ||
                        item.containsEnchantment(Enchantment.SMITE)) {
                        hasMagicEnchantment = true;
                    } else {
                        if (exitGuard() == 0) {
                            while (true) {
                                if (loopGuard() == 0) {
                                    break;
                                }
                            }
                        }
                        if (item.containsEnchantment(Enchantment.BANE_OF_ARTHROPODS) ||
                              item.containsEnchantment(Enchantment.IMPALING)) {
                            hasMagicEnchantment = true;
                        }
                    }
                }

                // The ENCHANTED_HIT burst reuses the same hitLocation and, like the crit burst, is
                // shown only to the attacker.
                if (hasMagicEnchantment) {
                    player.spawnParticle(
                        Particle.ENCHANTED_HIT,
                        hitLocation,
                        enchantParticleCount(),
                        spreadPrimary(),
                        spreadSecondary(),
                        enchantSpreadZ(),
                        enchantSpeed()
                    );
                }

                // Only living targets have a hurt sound; other entities, such as dropped items,
                // skip this step.
                if (target instanceof LivingEntity) {
                    if (stateGuard() == 0) {
                        while (true) {
                            if (stateGuard() == 0) {
                                break;
                            }
                        }
                    }
                    LivingEntity livingTarget = (LivingEntity) target;
                    // When getHurtSound returns null no sound is played; otherwise it plays at the
                    // target's location, unlike the attack sounds, which play at the attacker.
                    if (livingTarget.getHurtSound() != null) {
                        if (loopGuard() == 0) {
                            while (true) {
                                if (loopGuard() == 0) {
                                    break;
                                }
                            }
                        }
                        player.playSound(
                            livingTarget.getLocation(),
                            livingTarget.getHurtSound(),
                            SoundCategory.PLAYERS,
                            strongVolume(),
                            knockbackVolume()
                        );
                    }
                }
                // Returning here keeps a completed call out of the trailing guard loop.
                return;
            }
            // Reached only when the encoder is not in PLAY: a non-zero exitGuard returns at once,
            // otherwise control goes on to the trailing loop.
            if (exitGuard() != 0) {
                return;
            }
        }
        // Reached when no User exists or when exitGuard read zero; the call returns once flowGuard
        // reads zero.
        while (true) {
            if (flowGuard() == 0) {
                break;
            }
        }
    }

    /**
     * Plays attack particle and sound effects for multiple targets using PacketEvents.
     * Automatically determines effect type based on player state.
     * 
     * @param player The attacking player
     * @param targetIds List of entity IDs to apply effects to
     */
    public static void playAttackEffectsForIds(Player player, List<Integer> targetIds) {
        // An empty list returns before the PacketEvents lookup, so no user or nearby-entity query
        // is made.
        if (targetIds.isEmpty()) return;

        User user = PacketEvents.getAPI().getPlayerManager().getUser(player);

        if (user != null) {
            if (stateGuard() == 0) {
                while (true) {
                    if (flowGuard() == 0) {
                        break;
                    }
                }
            }
            // Crit and sweep are worked out once per call from the attacker's state and applied to
            // every id in the list.
            if (user.getEncoderState() == ConnectionState.PLAY) {
                boolean isCrit;
                // A crit needs all of: airborne, fall distance strictly above critFallDistance,
                // not sprinting, not in water, not climbing and not in a vehicle; failing any one
                // leaves isCrit false, so a player falling while sprinting gets no crit.
                if (!((Entity) player).isOnGround() && player.getFallDistance() > critFallDistance()) {
                    if (exitGuard() == 0) {
                        while (true) {
                            if (flowGuard() == 0) {
                                break;
                            }
                        }
                    }
                    if (!player.isSprinting()) {
                        if (exitGuard() == 0) {
                            while (true) {
                                if (stateGuard() == 0) {
                                    break;
                                }
                            }
                        }
                        if (!player.isInWater() && !player.isClimbing()) {
                            if (loopGuard() == 0) {
                                while (true) {
                                    if (stateGuard() == 0) {
                                        break;
                                    }
                                }
                            }
                            if (!player.isInsideVehicle()) {
                                if (loopGuard() == 0) {
                                    while (true) {
                                        if (loopGuard() == 0) {
                                            break;
                                        }
                                    }
                                }
                                isCrit = true;
                            } else {
                                isCrit = false;
                            }
                        } else {
                            isCrit = false;
                        }
                    } else {
                        isCrit = false;
                    }
                } else {
                    isCrit = false;
                }
                // A crit already rules out sprinting, so isSweep always equals isSprinting: a
                // sprinting player gets the knockback sound, and a falling player who is not
                // sprinting can get the crit sound.
                boolean isSweep = !isCrit && player.isSprinting();

                // Nearby entities are fetched once for the whole list, in a box with these
                // half-sizes around the attacker; Bukkit leaves the attacker out of the result.
                List<Entity> nearbyEntities = player.getNearbyEntities(searchRadiusX(), searchRadiusY(), searchRadiusZ());

                // Each id is matched by a linear scan, so the cost grows with ids times nearby
                // entities; a repeated id plays its effects again.
                for (int entityId : targetIds) {
                    Entity targetEntity = null;
                    for (Entity entity : nearbyEntities) {
                        if (entity.getEntityId() == entityId) {
                            targetEntity = entity;
                            break;
                        }
                    }

                    // A matched entity takes the full single-target path, with particles, the
                    // enchantment check and the hurt sound.
                    if (targetEntity != null) {
                        playAttackEffects(player, targetEntity, isCrit, isSweep);
                    } else {
                        // An id outside the search box still gets the hurt animation by id and an
                        // attack sound, but no particles or hurt sound, because there is no Entity
                        // to place them on.
                        user.sendPacket(new WrapperPlayServerHurtAnimation(
                            entityId, hurtYaw()));

                        // The same order as in playAttackEffects, crit, then knockback, then
                        // strong, picks the sound.
                        Sound soundToPlay = isCrit ? Sound.ENTITY_PLAYER_ATTACK_CRIT :
                                           (isSweep ? Sound.ENTITY_PLAYER_ATTACK_KNOCKBACK :
                                            Sound.ENTITY_PLAYER_ATTACK_STRONG);
                        player.playSound(
                            player.getLocation(),
                            soundToPlay,
                            SoundCategory.PLAYERS,
                            critPitch(),
                            strongVolume()
                        );
                    }
                }
                // Returning here keeps a finished call out of the trailing stateGuard loop.
                return;
            }
            // As in playAttackEffects, a non-PLAY encoder returns here only when exitGuard is
            // non-zero.
            if (exitGuard() != 0) {
                return;
            }
        }
        // Reached when no User is found or when exitGuard read zero; returns once stateGuard reads
        // zero.
        while (true) {
            if (stateGuard() == 0) {
                break;
            }
        }
    }

    /**
     * Lazy holder for one resolved constant or its failure. cells has one slot per accessor: slot
     * 1 holds the bootstrap MethodHandle and slots 0 and 2 to 24 hold the int, float and double
     * settings, 25 in all.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(25);
        /**
         * Only one of value and error is used: get throws error when it is set and otherwise
         * returns value.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty slot, so when two threads resolve the same cell at
         * once the first stored Linkage wins, both callers get it back, and the other result is
         * dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is thrown again on every read, so a constant that failed to resolve
            // fails the same way each time and is never retried.
            if (error != null) throw error;
            return value;
        }

        static Object callSite(MethodHandle bootstrap, Object... args) {
            try { // Bootstrap metafactory
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Resolves one constant: the handle must take at least two parameters with a Lookup first,
         * and args are passed in order as lookup, name, requested class, long and int.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try { // Bootstrap constant
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the requested class in args[2] converts
                // it to that type and boxes it again, so a value that can't convert, such as a
                // null for int.class, fails here.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a failed reflective lookup into a matching LinkageError, so bootstrapHandle can
         * cache it like any other failure.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {

            // A cause that is already a LinkageError is returned as is.
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();

            // The default is IncompatibleClassChangeError, replaced by the error that matches the
            // exception type; a NoSuchMethodException, for example, becomes a NoSuchMethodError
            // with the same message.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            // The cause is the underlying cause when there is one, else the reflective exception
            // itself, so the original stack trace is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T { throw (T) thrown; }

    }

    /**
     * Looks up the shared bootstrap handle once and caches it in cell 1; each accessor below calls
     * this first, so a failed lookup surfaces as the same LinkageError in all of them.
     */
    private static MethodHandle bootstrapHandle() {
            Linkage linked = Linkage.cells.get(1);
            if (linked == null) {
                try {
                    // findStatic needs a static method whose type matches bootstrapType exactly;
                    // otherwise it throws NoSuchMethodException, which failure maps to
                    // NoSuchMethodError.
                    linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(1, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    // A LinkageError raised during the lookup itself is cached directly.
                    linked = Linkage.keep(1, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

    private static MethodType bootstrapType() {
        // The parameter order Lookup, String, Class, long, int matches the arguments each accessor
        // passes to constant.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class});
    }

    /**
     * Each accessor below follows one pattern: read its cell, resolve through constant on first
     * use, cache either the value or the LinkageError, then unbox to its return type. This one
     * uses cell 0.
     */
    private static int flowGuard() {
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    // Any LinkageError from bootstrapHandle or constant, including
                    // BootstrapMethodError, is cached so later calls rethrow it.
                    linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -5493977131138595509L, 407958754), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(0, null, error);
                }
            }
            return (int) linked.get();
        }

    /**
     * Cell 2; read for every hurt-animation packet.
     */
    private static float hurtYaw() {
            Linkage linked = Linkage.cells.get(2);
            if (linked == null) {
                try {
                    linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", float.class, 2342688784934788615L, 407958754), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(2, null, error);
                }
            }
            return (float) linked.get();
        }

    /**
     * Cell 3; X offset of the hit location.
     */
    private static double hitOffsetX() {
            Linkage linked = Linkage.cells.get(3);
            if (linked == null) {
                try {
                    linked = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 8458880924054983028L, -214430236), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(3, null, error);
                }
            }
            return (double) linked.get();
        }

    /**
     * Cell 4; multiplied by the target's height for the Y offset.
     */
    private static double hitHeightFactor() {
            Linkage linked = Linkage.cells.get(4);
            if (linked == null) {
                try {
                    linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -1212423964871196117L, -810029402), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(4, null, error);
                }
            }
            return (double) linked.get();
        }

    /**
     * Cell 5; Z offset of the hit location.
     */
    private static double hitOffsetZ() {
            Linkage linked = Linkage.cells.get(5);
            if (linked == null) {
                try {
                    linked = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 3379631255678573250L, 1632098361), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(5, null, error);
                }
            }
            return (double) linked.get();
        }

    /**
     * Cell 6; one of the guard values read by the loops above.
     */
    private static int loopGuard() {
            Linkage linked = Linkage.cells.get(6);
            if (linked == null) {
                try {
                    linked = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -2245128412136484209L, -874423876), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(6, null, error);
                }
            }
            return (int) linked.get();
        }

    /**
     * Cell 7; number of CRIT particles.
     */
    private static int critParticleCount() {
            Linkage linked = Linkage.cells.get(7);
            if (linked == null) {
                try {
                    linked = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 3268736831455318511L, 864810326), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(7, null, error);
                }
            }
            return (int) linked.get();
        }

    /**
     * Cell 8; X spread of the CRIT burst.
     */
    private static double critSpreadX() {
            Linkage linked = Linkage.cells.get(8);
            if (linked == null) {
                try {
                    linked = Linkage.keep(8, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -4928757925937550473L, 795897219), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(8, null, error);
                }
            }
            return (double) linked.get();
        }

    /**
     * Cell 9; shared by the CRIT and ENCHANTED_HIT bursts.
     */
    private static double spreadPrimary() {
            Linkage linked = Linkage.cells.get(9);
            if (linked == null) {
                try {
                    linked = Linkage.keep(9, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -6910962488473473712L, 1412016075), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(9, null, error);
                }
            }
            return (double) linked.get();
        }

    /**
     * Cell 10; also shared by both particle bursts.
     */
    private static double spreadSecondary() {
            Linkage linked = Linkage.cells.get(10);
            if (linked == null) {
                try {
                    linked = Linkage.keep(10, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -7573018327830051068L, -488312414), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(10, null, error);
                }
            }
            return (double) linked.get();
        }

    /**
     * Cell 11; speed of the CRIT particles.
     */
    private static double critSpeed() {
            Linkage linked = Linkage.cells.get(11);
            if (linked == null) {
                try {
                    linked = Linkage.keep(11, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 6243746030495409679L, -1784196628), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(11, null, error);
                }
            }
            return (double) linked.get();
        }

    /**
     * Cell 12; read by the sound calls above.
     */
    private static float critVolume() {
            Linkage linked = Linkage.cells.get(12);
            if (linked == null) {
                try {
                    linked = Linkage.keep(12, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", float.class, 7937001694233646951L, -1746480173), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(12, null, error);
                }
            }
            return (float) linked.get();
        }

    /**
     * Cell 13; read by the crit sound and by the sound sent by id.
     */
    private static float critPitch() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", float.class, -1524268407244527196L, -1394045959), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Cell 14; read by the sound calls above.
     */
    private static float knockbackVolume() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class, -4240398353963922493L, 839252822), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Cell 15; read by the strong, hurt and by-id sound calls.
     */
    private static float strongVolume() {
            Linkage linked = Linkage.cells.get(15);
            if (linked == null) {
                try {
                    linked = Linkage.keep(15, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class, 6128550748352381161L, -1008430300), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(15, null, error);
                }
            }
            return (float) linked.get();
        }

    /**
     * Cell 16; decides whether a non-PLAY encoder returns early.
     */
    private static int exitGuard() {
            Linkage linked = Linkage.cells.get(16);
            if (linked == null) {
                try {
                    linked = Linkage.keep(16, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -3850470228464753029L, 2070964667), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(16, null, error);
                }
            }
            return (int) linked.get();
        }

    /**
     * Cell 17; number of ENCHANTED_HIT particles.
     */
    private static int enchantParticleCount() {
            Linkage linked = Linkage.cells.get(17);
            if (linked == null) {
                try {
                    linked = Linkage.keep(17, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 7028414685973157874L, -1403982067), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(17, null, error);
                }
            }
            return (int) linked.get();
        }

    /**
     * Cell 18; Z spread of the ENCHANTED_HIT burst.
     */
    private static double enchantSpreadZ() {
            Linkage linked = Linkage.cells.get(18);
            if (linked == null) {
                try {
                    linked = Linkage.keep(18, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -5961177174016422423L, -620730542), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(18, null, error);
                }
            }
            return (double) linked.get();
        }

    /**
     * Cell 19; speed of the ENCHANTED_HIT particles.
     */
    private static double enchantSpeed() {
            Linkage linked = Linkage.cells.get(19);
            if (linked == null) {
                try {
                    linked = Linkage.keep(19, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -2919432340094796119L, 1761154409), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(19, null, error);
                }
            }
            return (double) linked.get();
        }

    /**
     * Cell 20; guard value, also ending the trailing loop of playAttackEffectsForIds.
     */
    private static int stateGuard() {
            Linkage linked = Linkage.cells.get(20);
            if (linked == null) {
                try {
                    linked = Linkage.keep(20, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -4570910255275357086L, 1449330751), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(20, null, error);
                }
            }
            return (int) linked.get();
        }

    /**
     * Cell 21; the fall distance must be strictly greater than this for a crit.
     */
    private static float critFallDistance() {
            Linkage linked = Linkage.cells.get(21);
            if (linked == null) {
                try {
                    linked = Linkage.keep(21, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class, -5223989807602604730L, 1632098361), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(21, null, error);
                }
            }
            return (float) linked.get();
        }

    /**
     * Cell 22; X half-size of the nearby-entity search box.
     */
    private static double searchRadiusX() {
            Linkage linked = Linkage.cells.get(22);
            if (linked == null) {
                try {
                    linked = Linkage.keep(22, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 1145794088034083174L, -1011808570), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(22, null, error);
                }
            }
            return (double) linked.get();
        }

    /**
     * Cell 23; Y half-size of the search box.
     */
    private static double searchRadiusY() {
            Linkage linked = Linkage.cells.get(23);
            if (linked == null) {
                try {
                    linked = Linkage.keep(23, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -1912500622441603751L, -2126148611), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(23, null, error);
                }
            }
            return (double) linked.get();
        }

    /**
     * Cell 24, the last slot of the 25-slot table; Z half-size of the search box.
     */
    private static double searchRadiusZ() {
            Linkage linked = Linkage.cells.get(24);
            if (linked == null) {
                try {
                    linked = Linkage.keep(24, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -246921036325707423L, 707400161), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(24, null, error);
                }
            }
            return (double) linked.get();
        }

}
