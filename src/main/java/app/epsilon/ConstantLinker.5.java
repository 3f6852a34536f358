package app.epsilon;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public final class ConstantLinker {
    private static final String FIRST_TEXT = linkedString0();
    private static final String SECOND_TEXT = linkedString1();
    private static final String THIRD_TEXT = linkedString2();
    private static final float LOCAL_FLAG_SWIMMING = linkedFloat6();
    private final EntityMover blockView;
    private final Binding4 metadataShape;

    private boolean tryMoveAxis(Entity2 bz, int i, double d, int i2, float f) {
        this.blockView.collisionCache.record(1);
        try (Scope linkedResource = EvalContext.enter(bz)) {
            boolean flag = i == 0 ? this.blockView.canStandIn(offsetBox(bz.getBounds(), f, d, linkedDouble12())) : this.blockView.canStandIn(offsetBox(bz.getBounds(), f, linkedDouble10(), d));
            if (bz.evalContext != null) {
                bz.evalContext.recordAxisMove(i, i2, f, flag);
            }
            return flag;
        }
    }

    private boolean tryMoveBox(Entity2 bz, double d, int i, double d2, int i2, float f) {
        this.blockView.collisionCache.record(1);
        try (Scope linkedResource = EvalContext.enter(bz)) {
            boolean flag = this.blockView.canStandIn(offsetBox(bz.getBounds(), f, d, d2));
            if (bz.evalContext != null) {
                bz.evalContext.recordBoxMove(i, i2, f, flag);
            }
            return flag;
        }
    }

    static BoundingBox offsetBox(BoundingBox bb, double d, double d2, double d3) {
        return new BoundingBox(bb.getMinX() + linkedDouble156() + d2, bb.getMinY() - d - linkedDouble111(), bb.getMinZ() + linkedDouble163() + d3, bb.getMaxX() - linkedDouble127() + d2, bb.getMinY(), bb.getMaxZ() - linkedDouble156() + d3);
    }

    private void resolveStep(Entity2 bz, double[] dArr) {
        if (bz.stepEligible) {
            if (linkedInt28() == 0) {
                while (true) {
                    if (linkedInt29() == 0) {
                        break;
                    }
                }
            }
            BoundingBox bb = bz.getBounds();
            BoundingBox boundingBox = new BoundingBox(bb.getMinX(), bb.getMinY() - linkedDouble40(), bb.getMinZ(), bb.getMaxX(), bb.getMinY(), bb.getMaxZ());
            boolean flag = testBox(bz, boundingBox, false);
            afterStore: {
                beforeLoop: {
                    beforeStore: {
                        if (!flag) {
                            if (!bz.stepping) {
                                flag = testBox(bz, boundingBox.translate(-dArr[0], linkedDouble12(), -dArr[linkedInt38()]), true);
                                bz.stepped = flag;
                                if (linkedInt26() != 0) {
                                    break afterStore;
                                }
                                break beforeLoop;
                            }
                            if (linkedInt26() != 0) {
                                break beforeStore;
                            }
                        }
                        while (true) {
                            if (linkedInt27() == 0) {
                                break;
                            }
                        }
                    }
                    bz.stepped = flag;
                }
                while (true) {
                    if (linkedInt29() == 0) {
                        break;
                    }
                }
            }
            boolean z;
            decided: {
                if (!flag) {
                    if (linkedInt27() == 0) {
                        while (true) {
                            if (linkedInt26() == 0) {
                                break;
                            }
                        }
                    }
                    z = true;
                } else {
                    z = false;
                    if (linkedInt28() != 0) {
                        break decided;
                    }
                }
                while (true) {
                    if (linkedInt28() == 0) {
                        break;
                    }
                }
            }
            bz.stepping = z;
        } else {
            bz.stepping = false;
            bz.stepped = false;
            if (linkedInt29() != 0) {
                return;
            }
        }
        while (true) {
            if (linkedInt28() == 0) {
                break;
            }
        }
    }

    private boolean testBox(Entity2 bz, BoundingBox boundingBox, boolean in) {
        try (Scope linkedResource = EvalContext.enter(bz)) {
            if (bz.evalContext != null) {
                bz.evalContext.recordCollision(boundingBox, in);
            }
            ShapeSink shapeSink = new ShapeSink(bz);
            this.blockView.collectShapes(boundingBox, shapeSink);
            if (shapeSink.found) {
                bz.savedX = shapeSink.hitX;
                bz.savedY = shapeSink.hitY;
                bz.savedZ = shapeSink.hitZ;
            }
            return shapeSink.found;
        }
    }

    private static int compareDelta(int i, int i2, int i3, int i4, int i5, int i6) {
        if (i != i4) {
            if (linkedInt26() == 0) {
                while (true) {
                    if (linkedInt28() == 0) {
                        break;
                    }
                }
            }
            return i - i4;
        }
        int i7;
        if (i2 != i5) {
            if (linkedInt26() == 0) {
                while (true) {
                    if (linkedInt27() == 0) {
                        break;
                    }
                }
            }
            i7 = i2 - i5;
        } else {
            i7 = i3 - i6;
            if (linkedInt29() != 0) {
                return i7;
            }
        }
        while (true) {
            if (linkedInt28() == 0) {
                break;
            }
        }
        return i7;
    }

    private PackedState computeMoveState(Entity2 bz, float f) {
        boolean z = bz.stepped;
        boolean z2 = false;
        if (z) {
            if (linkedInt29() == 0) {
                while (true) {
                    if (linkedInt26() == 0) {
                        break;
                    }
                }
            }
            if (canStepUp(bz, f)) {
                if (linkedInt28() == 0) {
                    while (true) {
                        if (linkedInt27() == 0) {
                            break;
                        }
                    }
                }
                z2 = true;
            }
        }
        boolean z3 = z2;
        return new PackedState(z ? bz.savedX : MathHelper.floorToInt(bz.posX), z3 ? bz.savedY : MathHelper.floorToInt(bz.posY - f), z ? bz.savedZ : MathHelper.floorToInt(bz.posZ), z, z3);
    }

    private int applyMovement(Entity2 bz, float f, CollisionFlag collisionFlag, BlockCollisionUtil dd) {
        PackedState computeMoveState = computeMoveState(bz, f);
        EvalContext linkedSymbols = bz.evalContext;
        if (linkedSymbols != null) {
            if (linkedInt29() == 0) {
                while (true) {
                    if (linkedInt28() == 0) {
                        break;
                    }
                }
            }
            Vector v1operand;
            firstDone: {
                if (computeMoveState.usesSavedHorizontal()) {
                    if (linkedInt29() == 0) {
                        while (true) {
                            if (linkedInt26() == 0) {
                                break;
                            }
                        }
                    }
                    v1operand = Vector.of((double) computeMoveState.getX());
                } else {
                    v1operand = linkedSymbols.sample(collisionFlag, 0);
                    if (linkedInt27() != 0) {
                        break firstDone;
                    }
                }
                while (true) {
                    if (linkedInt29() == 0) {
                        break;
                    }
                }
            }
            Vector v2operand;
            secondDone: {
                if (computeMoveState.usesSavedVertical()) {
                    v2operand = Vector.of((double) computeMoveState.getY());
                } else {
                    v2operand = Vector.multiply(linkedSymbols.sample(collisionFlag, 1), Vector.of(f));
                    if (linkedInt28() != 0) {
                        break secondDone;
                    }
                }
                while (true) {
                    if (linkedInt26() == 0) {
                        break;
                    }
                }
            }
            Vector v3operand;
            thirdDone: {
                if (computeMoveState.usesSavedHorizontal()) {
                    v3operand = Vector.of((double) computeMoveState.getZ());
                } else {
                    v3operand = linkedSymbols.sample(collisionFlag, linkedInt38());
                    if (linkedInt26() != 0) {
                        break thirdDone;
                    }
                }
                while (true) {
                    if (linkedInt29() == 0) {
                        break;
                    }
                }
            }
            linkedSymbols.clip(v1operand, v2operand, v3operand, dd);
            if (linkedInt27() != 0) {
                return this.blockView.getBlockIndex(computeMoveState.getX(), computeMoveState.getY(), computeMoveState.getZ());
            }
        }
        while (true) {
            if (linkedInt28() == 0) {
                break;
            }
        }
        return this.blockView.getBlockIndex(computeMoveState.getX(), computeMoveState.getY(), computeMoveState.getZ());
    }

    private boolean canStepUp(Entity2 bz, float f) {
        if (!(f > linkedFloat164())) {
            if (linkedInt26() == 0) {
                while (true) {
                    if (linkedInt27() == 0) {
                        return true;
                    }
                }
            }
            return true;
        }
        clipped: {
            if (bz.evalContext != null) {
                if (linkedInt28() == 0) {
                    while (true) {
                        if (linkedInt28() == 0) {
                            break;
                        }
                    }
                }
                bz.evalContext.clip(Vector.of((double) bz.savedX), Vector.of((double) bz.savedY), Vector.of((double) bz.savedZ), BlockCollisionUtil.FULL);
                if (linkedInt29() != 0) {
                    break clipped;
                }
            }
            while (true) {
                if (linkedInt29() == 0) {
                    break;
                }
            }
        }
        int blockIndex = this.blockView.getBlockIndex(bz.savedX, bz.savedY, bz.savedZ);
        matched: {
            lowCheckDone: {
                if (f <= linkedDouble90()) {
                    if (linkedInt26() == 0) {
                        while (true) {
                            if (linkedInt29() == 0) {
                                break;
                            }
                        }
                    }
                    if (this.metadataShape.matches(blockIndex, linkedInt165())) {
                        break matched;
                    }
                    if (linkedInt26() != 0) {
                        break lowCheckDone;
                    }
                }
                while (true) {
                    if (linkedInt28() == 0) {
                        break;
                    }
                }
            }
            if (!this.metadataShape.matches(blockIndex, linkedInt166())) {
                if (!this.metadataShape.matches(blockIndex, linkedInt167())) {
                    return false;
                }
                if (linkedInt26() != 0) {
                    return true;
                }
            }
        }
        while (true) {
            if (linkedInt28() == 0) {
                break;
            }
        }
        return true;
    }

    private static String linkedString0() {
        LinkGuard linked = LinkGuard.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(0,
                        LinkGuard.constant(stringConstantHandle(), MethodHandles.lookup(), "", String.class,
                        "", -2107852674), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle stringConstantHandle() {
        LinkGuard linked = LinkGuard.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", stringDecoderType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkGuard.keep(1, null, LinkGuard.failure(error));
            } catch (LinkageError error) {
                linked = LinkGuard.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringDecoderType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedString1() {
        LinkGuard linked = LinkGuard.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(2,
                        LinkGuard.constant(stringConstantHandle(), MethodHandles.lookup(), "", String.class,
                        "", -1528300491), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String linkedString2() {
        LinkGuard linked = LinkGuard.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(3,
                        LinkGuard.constant(stringConstantHandle(), MethodHandles.lookup(), "", String.class,
                        "", 1413796403), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String linkedString3() {
        LinkGuard linked = LinkGuard.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(4,
                        LinkGuard.constant(stringConstantHandle(), MethodHandles.lookup(), "", String.class,
                        "", 1062748384), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    private static double linkedDouble4() {
        LinkGuard linked = LinkGuard.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(5,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, 1048452722853967460L,
                        -1201708734), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(5, null, error);
            }
        }
        return (double) linked.get();
    }

    private static MethodHandle valueConstantHandle() {
        LinkGuard linked = LinkGuard.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(6, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", valueDecoderType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkGuard.keep(6, null, LinkGuard.failure(error));
            } catch (LinkageError error) {
                linked = LinkGuard.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType valueDecoderType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String linkedString5() {
        LinkGuard linked = LinkGuard.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(7,
                        LinkGuard.constant(stringConstantHandle(), MethodHandles.lookup(), "", String.class,
                        "", -2028608160), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    private static float linkedFloat6() {
        LinkGuard linked = LinkGuard.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(8,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", float.class, -2727843479829678021L,
                        1406637744), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(8, null, error);
            }
        }
        return (float) linked.get();
    }

    private static double linkedDouble7() {
        LinkGuard linked = LinkGuard.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(9,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, -5586246123781018445L,
                        -409085566), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(9, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double linkedDouble8() {
        LinkGuard linked = LinkGuard.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(10,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, 288047950972815490L,
                        2080112905), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(10, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double linkedDouble9() {
        LinkGuard linked = LinkGuard.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(11,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, 7707725857158120946L,
                        -1454573197), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(11, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double linkedDouble10() {
        LinkGuard linked = LinkGuard.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(12,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, -5449262901121180280L,
                        795476337), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(12, null, error);
            }
        }
        return (double) linked.get();
    }

    private static float linkedFloat11() {
        LinkGuard linked = LinkGuard.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(13,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", float.class, -265297508762632998L,
                        -791175578), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(13, null, error);
            }
        }
        return (float) linked.get();
    }

    private static double linkedDouble12() {
        LinkGuard linked = LinkGuard.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(14,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, 7014588195540678796L,
                        -154508353), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(14, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double linkedDouble13() {
        LinkGuard linked = LinkGuard.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(15,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, -8650801200304389413L,
                        -1114020480), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(15, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double linkedDouble14() {
        LinkGuard linked = LinkGuard.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(16,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, 7429364551401214543L,
                        2022845979), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(16, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double linkedDouble15() {
        LinkGuard linked = LinkGuard.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(17,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, -1555250567756891437L,
                        -185916169), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(17, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double linkedDouble16() {
        LinkGuard linked = LinkGuard.cells.get(18);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(18,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, 613761617210146461L,
                        -565617001), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(18, null, error);
            }
        }
        return (double) linked.get();
    }

    private static String linkedString17() {
        LinkGuard linked = LinkGuard.cells.get(19);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(19,
                        LinkGuard.constant(stringConstantHandle(), MethodHandles.lookup(), "", String.class,
                        "", -1828523122), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(19, null, error);
            }
        }
        return (String) linked.get();
    }

    private static double linkedDouble18() {
        LinkGuard linked = LinkGuard.cells.get(20);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(20,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, -7231877487152392699L,
                        -1531598866), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(20, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double linkedDouble19() {
        LinkGuard linked = LinkGuard.cells.get(21);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(21,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, -8728749816971747996L,
                        794895596), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(21, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double linkedDouble20() {
        LinkGuard linked = LinkGuard.cells.get(22);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(22,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, -3453716713837850960L,
                        -380041643), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(22, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double linkedDouble21() {
        LinkGuard linked = LinkGuard.cells.get(23);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(23,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, 3022089149325931340L,
                        -182679099), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(23, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double linkedDouble22() {
        LinkGuard linked = LinkGuard.cells.get(24);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(24,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, 8568557786131009436L,
                        -971246220), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(24, null, error);
            }
        }
        return (double) linked.get();
    }

    private static int linkedInt23() {
        LinkGuard linked = LinkGuard.cells.get(25);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(25,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", int.class, -5215675591722529997L,
                        -868069626), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(25, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedInt24() {
        LinkGuard linked = LinkGuard.cells.get(26);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(26,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", int.class, 8775730892167515059L,
                        -1596256873), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(26, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String linkedString25() {
        LinkGuard linked = LinkGuard.cells.get(27);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(27,
                        LinkGuard.constant(stringConstantHandle(), MethodHandles.lookup(), "", String.class,
                        "", -2079919070), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(27, null, error);
            }
        }
        return (String) linked.get();
    }

    private static int linkedInt26() {
        LinkGuard linked = LinkGuard.cells.get(28);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(28,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", int.class, 7636015951547947334L,
                        2036220858), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(28, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedInt27() {
        LinkGuard linked = LinkGuard.cells.get(29);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(29,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", int.class, -617360507244527330L,
                        389144076), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(29, null, error);
            }
        }
        return (int) linked.get();
    }
}
