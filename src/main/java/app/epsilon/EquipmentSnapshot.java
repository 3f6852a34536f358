package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiConsumer;

import lombok.Generated;

public final class EquipmentSnapshot {
    public Marker4 meta;
    public SceneSettings settings;
    public Tracker tracker;
    public Map attributes = Map.of();
    public final Map slots = new EnumMap(EquipmentSlot.class);
    public Actor mainHand = Actor.DEFAULT;
    public Actor offHand;
    public int count;
    public boolean active;
    EquipmentSnapshot copyMapped(IdentityCache arg) {
        EquipmentSnapshot item = new EquipmentSnapshot();
        item.meta = this.meta;
        item.settings = this.settings;
        item.tracker = this.tracker;
        item.attributes = this.attributes;
        this.slots.forEach((BiConsumer<EquipmentSlot, Actor>)(slot, ctx) -> item.slots.put(slot, arg.lookup(ctx)));
        item.mainHand = arg.lookup(this.mainHand);
        Actor e = this.offHand;
        item.offHand = e == null ? null : arg.lookup(e);
        item.count = this.count;
        item.active = this.active;
        return item;
    }
    @Override
    @Generated
    public boolean equals(Object o) {
        if (o == this) {
            if (flowConstant() == 0) {
                while (true) {
                    if (loopConstant() == 0) {
                        return true;
                    }
                }
            }
            return true;
        }
        if (!(o instanceof EquipmentSnapshot item)) {
            return false;
        }
        if (this.count != item.count) {
            return false;
        }
        if (this.active != item.active) {
            return false;
        }
        // bit masks of the slots holding the main-hand and off-hand entries
        Actor main = this.mainHand;
        int presentMainMask = 0;
        for (Map.Entry entry : (Set<Map.Entry>) this.slots.entrySet()) {
            if (entry.getValue() == main) {
                presentMainMask |= 1 << ((EquipmentSlot)entry.getKey()).ordinal();
            }
        }
        Actor main2 = item.mainHand;
        int otherMainMask = 0;
        for (Map.Entry entry : (Set<Map.Entry>) item.slots.entrySet()) {
            if (entry.getValue() == main2) {
                otherMainMask |= 1 << ((EquipmentSlot)entry.getKey()).ordinal();
            }
        }
        if (presentMainMask != otherMainMask) {
            return false;
        }
        Actor off = this.offHand;
        int presentOffMask = 0;
        for (Map.Entry entry : (Set<Map.Entry>) this.slots.entrySet()) {
            if (entry.getValue() == off) {
                presentOffMask |= 1 << ((EquipmentSlot)entry.getKey()).ordinal();
            }
        }
        Actor off2 = item.offHand;
        int otherOffMask = 0;
        for (Map.Entry entry : (Set<Map.Entry>) item.slots.entrySet()) {
            if (entry.getValue() == off2) {
                otherOffMask |= 1 << ((EquipmentSlot)entry.getKey()).ordinal();
            }
        }
        if (presentOffMask != otherOffMask) {
            return false;
        }
        boolean offHandByHandMask = this.mainHand == this.offHand;
        boolean presentOffHandByHandMask = item.mainHand == item.offHand;
        if (offHandByHandMask != presentOffHandByHandMask) {
            return false;
        }
        Marker4 presentMeta = this.meta;
        Marker4 otherMeta = item.meta;
        if (presentMeta == null) {
            if (gateConstant() == 0) {
                while (true) {
                    if (gateConstant() == 0) {
                        break;
                    }
                }
            }
            if (otherMeta != null) {
                return false;
            }
        } else if (!presentMeta.equals(otherMeta)) {
            return false;
        }
        SceneSettings presentSettings = this.settings;
        SceneSettings otherSettings = item.settings;
        if (presentSettings == null) {
            if (otherSettings != null) {
                if (flowConstant() == 0) {
                    while (true) {
                        if (flowConstant() == 0) {
                            return false;
                        }
                    }
                }
                return false;
            }
        } else if (!presentSettings.equals(otherSettings)) {
            return false;
        }
        Tracker presentTracker = this.tracker;
        Tracker otherTracker = item.tracker;
        if (presentTracker == null) {
            if (otherTracker != null) {
                if (loopConstant() == 0) {
                    while (true) {
                        if (pivotConstant() == 0) {
                            return false;
                        }
                    }
                }
                return false;
            }
        } else if (!presentTracker.equals(otherTracker)) {
            return false;
        }
        Map presentAttributes = this.attributes;
        Map otherAttributes = item.attributes;
        if (presentAttributes == null ? otherAttributes != null : !presentAttributes.equals(otherAttributes)) {
            return false;
        }
        Map presentSlots = this.slots;
        Map otherSlots = item.slots;
        slotsEqual: {
            if (presentSlots == null) {
                if (otherSlots == null) {
                    break slotsEqual;
                }
            } else {
                if (presentSlots.equals(otherSlots)) {
                    break slotsEqual;
                }
                if (pivotConstant() != 0) {
                    return false;
                }
            }
            while (true) {
                if (loopConstant() == 0) {
                    break;
                }
            }
            return false;
        }
        Actor presentMainHand = this.mainHand;
        Actor otherMainHand = item.mainHand;
        mainHandEqual: {
            if (presentMainHand == null) {
                if (otherMainHand == null) {
                    break mainHandEqual;
                }
            } else {
                if (presentMainHand.equals(otherMainHand)) {
                    break mainHandEqual;
                }
                if (gateConstant() != 0) {
                    return false;
                }
            }
            while (true) {
                if (pivotConstant() == 0) {
                    break;
                }
            }
            return false;
        }
        Actor presentOffHand = this.offHand;
        Actor otherOffHand = item.offHand;
        if (presentOffHand == null ? otherOffHand != null : !presentOffHand.equals(otherOffHand)) {
            return false;
        }
        return true;
    }
    @Override
    @Generated
    public int hashCode() {
        objectPrime();
        int result = (1 * countPrime() + this.count) * flagPrime();
        int activeValue;
        if (this.active) {
            if (loopConstant() == 0) {
                while (true) {
                    if (pivotConstant() == 0) {
                        break;
                    }
                }
            }
            activeValue = activeHash();
        } else {
            activeValue = inactiveHash();
        }
        result = (result + activeValue) * flagPrime();
        Actor main = this.mainHand;
        int isMain = 0;
        for (Map.Entry entry : (Set<Map.Entry>) this.slots.entrySet()) {
            if (entry.getValue() == main) {
                isMain |= 1 << ((EquipmentSlot)entry.getKey()).ordinal();
            }
        }
        result = (result + isMain) * countPrime();
        Actor off = this.offHand;
        int isOff = 0;
        for (Map.Entry entry : (Set<Map.Entry>) this.slots.entrySet()) {
            if (entry.getValue() == off) {
                isOff |= 1 << ((EquipmentSlot)entry.getKey()).ordinal();
            }
        }
        result = (result + isOff) * maskPrime();
        int sameRef;
        sameHand: {
            if (this.mainHand == this.offHand) {
                sameRef = sameHandHash();
            } else {
                sameRef = splitHandHash();
                if (flowConstant() != 0) {
                    break sameHand;
                }
            }
            while (true) {
                if (loopConstant() == 0) {
                    break;
                }
            }
        }
        result = result + sameRef;
        Marker4 presentMeta = this.meta;
        result = result * objectPrime();
        int metaValue;
        metaHash: {
            if (presentMeta == null) {
                metaValue = nullMetaHash();
            } else {
                metaValue = presentMeta.hashCode();
                if (gateConstant() != 0) {
                    break metaHash;
                }
            }
            while (true) {
                if (loopConstant() == 0) {
                    break;
                }
            }
        }
        result = result + metaValue;
        SceneSettings presentSettings = this.settings;
        result = result * objectPrime() + (presentSettings == null ? nullSettingsHash() : presentSettings.hashCode());
        Tracker presentTracker = this.tracker;
        result = result * objectPrime() + (presentTracker == null ? nullTrackerHash() : presentTracker.hashCode());
        Map presentAttributes = this.attributes;
        result = result * maskPrime();
        int attributesValue;
        attributesHash: {
            if (presentAttributes == null) {
                if (flowConstant() == 0) {
                    while (true) {
                        if (flowConstant() == 0) {
                            break;
                        }
                    }
                }
                attributesValue = nullMetaHash();
            } else {
                attributesValue = presentAttributes.hashCode();
                if (gateConstant() != 0) {
                    break attributesHash;
                }
            }
            while (true) {
                if (flowConstant() == 0) {
                    break;
                }
            }
        }
        result = result + attributesValue;
        Map presentSlots = this.slots;
        result = result * countPrime();
        int slotsValue;
        if (presentSlots == null) {
            if (pivotConstant() == 0) {
                while (true) {
                    if (pivotConstant() == 0) {
                        break;
                    }
                }
            }
            slotsValue = nullSettingsHash();
        } else {
            slotsValue = presentSlots.hashCode();
        }
        result = result + slotsValue;
        Actor presentMainHand = this.mainHand;
        result = result * objectPrime() + (presentMainHand == null ? nullTrackerHash() : presentMainHand.hashCode());
        Actor presentOffHand = this.offHand;
        return result * countPrime() + (presentOffHand == null ? nullTrackerHash() : presentOffHand.hashCode());
    }
    // Integer constants resolved once through the bootstrap method and cached per cell.
    private static int flowConstant() {
        LinkageCell linked = (LinkageCell)LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                Object value = LinkageCell.constant(EquipmentSnapshot.bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, -7967035256672705255L, 81000701);
                linked = LinkageCell.keep(0, value, null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(0, null, linkageError);
            }
        }
        return (Integer)linked.get();
    }
    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = (LinkageCell)LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                MethodType methodType = EquipmentSnapshot.bootstrapType();
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(Bootstraps.class, "a", methodType);
                linked = LinkageCell.keep(1, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                LinkageError linkageError = LinkageCell.failure(reflectiveOperationException);
                linked = LinkageCell.keep(1, null, linkageError);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE};
        return MethodType.methodType(Object.class, parameters);
    }
    private static int loopConstant() {
        LinkageCell linked = (LinkageCell)LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                Object value = LinkageCell.constant(EquipmentSnapshot.bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE, 1920901337596521989L, 1312052710);
                linked = LinkageCell.keep(2, value, null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(2, null, linkageError);
            }
        }
        return (Integer)linked.get();
    }
    private static int gateConstant() {
        LinkageCell linked = (LinkageCell)LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                Object value = LinkageCell.constant(EquipmentSnapshot.bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE, -8573165954985624439L, -1989875349);
                linked = LinkageCell.keep(3, value, null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(3, null, linkageError);
            }
        }
        return (Integer)linked.get();
    }
    private static int pivotConstant() {
        LinkageCell linked = (LinkageCell)LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                Object value = LinkageCell.constant(EquipmentSnapshot.bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE, -1531413596837742879L, -1486182301);
                linked = LinkageCell.keep(4, value, null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(4, null, linkageError);
            }
        }
        return (Integer)linked.get();
    }
    private static int objectPrime() {
        LinkageCell linked = (LinkageCell)LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                Object value = LinkageCell.constant(EquipmentSnapshot.bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, 8799097845328173797L, 1082078741);
                linked = LinkageCell.keep(5, value, null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(5, null, linkageError);
            }
        }
        return (Integer)linked.get();
    }
    private static int countPrime() {
        LinkageCell linked = (LinkageCell)LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                Object value = LinkageCell.constant(EquipmentSnapshot.bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE, -1295388116877693002L, 505417105);
                linked = LinkageCell.keep(6, value, null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(6, null, linkageError);
            }
        }
        return (Integer)linked.get();
    }
    private static int flagPrime() {
        LinkageCell linked = (LinkageCell)LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                Object value = LinkageCell.constant(EquipmentSnapshot.bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE, -7682076850694745340L, -1496385896);
                linked = LinkageCell.keep(7, value, null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(7, null, linkageError);
            }
        }
        return (Integer)linked.get();
    }
    private static int activeHash() {
        LinkageCell linked = (LinkageCell)LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                Object value = LinkageCell.constant(EquipmentSnapshot.bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE, -1617962817685550224L, -2084789673);
                linked = LinkageCell.keep(8, value, null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(8, null, linkageError);
            }
        }
        return (Integer)linked.get();
    }
    private static int inactiveHash() {
        LinkageCell linked = (LinkageCell)LinkageCell.cells.get(9);
        if (linked == null) {
            try {
                Object value = LinkageCell.constant(EquipmentSnapshot.bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE, 2520871431013856379L, -1355645640);
                linked = LinkageCell.keep(9, value, null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(9, null, linkageError);
            }
        }
        return (Integer)linked.get();
    }
    private static int maskPrime() {
        LinkageCell linked = (LinkageCell)LinkageCell.cells.get(10);
        if (linked == null) {
            try {
                Object value = LinkageCell.constant(EquipmentSnapshot.bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE, -6757762224563723554L, 1652981253);
                linked = LinkageCell.keep(10, value, null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(10, null, linkageError);
            }
        }
        return (Integer)linked.get();
    }
    private static int sameHandHash() {
        LinkageCell linked = (LinkageCell)LinkageCell.cells.get(11);
        if (linked == null) {
            try {
                Object value = LinkageCell.constant(EquipmentSnapshot.bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE, -4556648254504891544L, 2086207244);
                linked = LinkageCell.keep(11, value, null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(11, null, linkageError);
            }
        }
        return (Integer)linked.get();
    }
    private static int splitHandHash() {
        LinkageCell linked = (LinkageCell)LinkageCell.cells.get(12);
        if (linked == null) {
            try {
                Object value = LinkageCell.constant(EquipmentSnapshot.bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE, 4636254482126112932L, 1377863119);
                linked = LinkageCell.keep(12, value, null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(12, null, linkageError);
            }
        }
        return (Integer)linked.get();
    }
    private static int nullMetaHash() {
        LinkageCell linked = (LinkageCell)LinkageCell.cells.get(13);
        if (linked == null) {
            try {
                Object value = LinkageCell.constant(EquipmentSnapshot.bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE, -3657393595253360687L, -2018228830);
                linked = LinkageCell.keep(13, value, null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(13, null, linkageError);
            }
        }
        return (Integer)linked.get();
    }
    private static int nullSettingsHash() {
        LinkageCell linked = (LinkageCell)LinkageCell.cells.get(14);
        if (linked == null) {
            try {
                Object value = LinkageCell.constant(EquipmentSnapshot.bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE, -6887997652565255615L, -2058810445);
                linked = LinkageCell.keep(14, value, null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(14, null, linkageError);
            }
        }
        return (Integer)linked.get();
    }
    private static int nullTrackerHash() {
        LinkageCell linked = (LinkageCell)LinkageCell.cells.get(15);
        if (linked == null) {
            try {
                Object value = LinkageCell.constant(EquipmentSnapshot.bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE, 6769948080854183768L, -231198583);
                linked = LinkageCell.keep(15, value, null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(15, null, linkageError);
            }
        }
        return (Integer)linked.get();
    }
    private static final class LinkageCell {
        static final AtomicReferenceArray cells = new AtomicReferenceArray(16);
        final Object value;
        final LinkageError error;
        LinkageCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }
        static LinkageCell keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new LinkageCell(object, linkageError));
            return (LinkageCell)cells.get(n);
        }
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError2 = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                IllegalAccessError illegalAccessError = new IllegalAccessError(reflectiveOperationException.getMessage());
                linkageError2 = illegalAccessError;
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                NoSuchMethodError noSuchMethodError = new NoSuchMethodError(reflectiveOperationException.getMessage());
                linkageError2 = noSuchMethodError;
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                NoSuchFieldError noSuchFieldError = new NoSuchFieldError(reflectiveOperationException.getMessage());
                linkageError2 = noSuchFieldError;
            }
            linkageError2.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            linkageError = linkageError2;
            return linkageError;
        }
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
