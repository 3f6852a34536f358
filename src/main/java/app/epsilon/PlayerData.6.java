package app.epsilon;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public final class PlayerData implements Cloneable {

    // Each constant is resolved once through its bootstrap handle and cached in its cell;
    // a linkage failure is cached in the same cell instead.
    private static float fetchFloat15() {
        LinkCell linked = LinkCell.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkCell.keep(15,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, 4596188733666270437L,
                        -61530870), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(15, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float fetchFloat16() {
        LinkCell linked = LinkCell.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkCell.keep(16,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, -603862277376321188L,
                        906204395), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(16, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float fetchFloat17() {
        LinkCell linked = LinkCell.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkCell.keep(17,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, 8363850718176737839L,
                        550468607), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(17, null, error);
            }
        }
        return (float) linked.get();
    }

    private static int fetchInt18() {
        LinkCell linked = LinkCell.cells.get(18);
        if (linked == null) {
            try {
                linked = LinkCell.keep(18,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", int.class, -693444916570044925L,
                        -1139485127), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(18, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int fetchInt19() {
        LinkCell linked = LinkCell.cells.get(19);
        if (linked == null) {
            try {
                linked = LinkCell.keep(19,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", int.class, -7902784325334079951L,
                        -344921276), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(19, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int fetchInt20() {
        LinkCell linked = LinkCell.cells.get(20);
        if (linked == null) {
            try {
                linked = LinkCell.keep(20,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", int.class, 8317628133613754683L,
                        -363311676), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(20, null, error);
            }
        }
        return (int) linked.get();
    }

    private static float fetchFloat21() {
        LinkCell linked = LinkCell.cells.get(21);
        if (linked == null) {
            try {
                linked = LinkCell.keep(21,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, -225073630559162459L,
                        -183666038), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(21, null, error);
            }
        }
        return (float) linked.get();
    }

    private static int fetchInt22() {
        LinkCell linked = LinkCell.cells.get(22);
        if (linked == null) {
            try {
                linked = LinkCell.keep(22,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", int.class, -7334070816133494272L,
                        1694240609), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(22, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int fetchInt23() {
        LinkCell linked = LinkCell.cells.get(23);
        if (linked == null) {
            try {
                linked = LinkCell.keep(23,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", int.class, -2363532620796903224L,
                        -1330614783), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(23, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String fetchString24() {
        LinkCell linked = LinkCell.cells.get(24);
        if (linked == null) {
            try {
                linked = LinkCell.keep(24,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "", 57128407), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(24, null, error);
            }
        }
        return (String) linked.get();
    }

    // Looks up the string bootstrap method once and caches it, or the failure, in cell 25.
    private static MethodHandle decoderHandle() {
        LinkCell linked = LinkCell.cells.get(25);
        if (linked == null) {
            try {
                linked = LinkCell.keep(25, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", decoderType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(25, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(25, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType decoderType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static int fetchInt26() {
        LinkCell linked = LinkCell.cells.get(26);
        if (linked == null) {
            try {
                linked = LinkCell.keep(26,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", int.class, -2952866424711651558L,
                        -1688668138), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(26, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String fetchString27() {
        LinkCell linked = LinkCell.cells.get(27);
        if (linked == null) {
            try {
                linked = LinkCell.keep(27,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "", -650303273),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(27, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fetchString28() {
        LinkCell linked = LinkCell.cells.get(28);
        if (linked == null) {
            try {
                linked = LinkCell.keep(28,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        -244558997), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(28, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fetchString29() {
        LinkCell linked = LinkCell.cells.get(29);
        if (linked == null) {
            try {
                linked = LinkCell.keep(29,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        -1486916889), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(29, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fetchString30() {
        LinkCell linked = LinkCell.cells.get(30);
        if (linked == null) {
            try {
                linked = LinkCell.keep(30,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        685785901), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(30, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fetchString31() {
        LinkCell linked = LinkCell.cells.get(31);
        if (linked == null) {
            try {
                linked = LinkCell.keep(31,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        -679441592), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(31, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fetchString32() {
        LinkCell linked = LinkCell.cells.get(32);
        if (linked == null) {
            try {
                linked = LinkCell.keep(32,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        -685280104), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(32, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fetchString33() {
        LinkCell linked = LinkCell.cells.get(33);
        if (linked == null) {
            try {
                linked = LinkCell.keep(33,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "", -1624721626), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(33, null, error);
            }
        }
        return (String) linked.get();
    }

    private static int fetchInt34() {
        LinkCell linked = LinkCell.cells.get(34);
        if (linked == null) {
            try {
                linked = LinkCell.keep(34,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", int.class, 7947662908642786767L,
                        134601820), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(34, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String fetchString35() {
        LinkCell linked = LinkCell.cells.get(35);
        if (linked == null) {
            try {
                linked = LinkCell.keep(35,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        -3040841), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(35, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fetchString36() {
        LinkCell linked = LinkCell.cells.get(36);
        if (linked == null) {
            try {
                linked = LinkCell.keep(36,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        322194503), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(36, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fetchString37() {
        LinkCell linked = LinkCell.cells.get(37);
        if (linked == null) {
            try {
                linked = LinkCell.keep(37,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "", 874416599),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(37, null, error);
            }
        }
        return (String) linked.get();
    }

    private static float fetchFloat38() {
        LinkCell linked = LinkCell.cells.get(38);
        if (linked == null) {
            try {
                linked = LinkCell.keep(38,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, -3225963424988303779L,
                        -1124921293), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(38, null, error);
            }
        }
        return (float) linked.get();
    }

    private static int fetchInt39() {
        LinkCell linked = LinkCell.cells.get(39);
        if (linked == null) {
            try {
                linked = LinkCell.keep(39,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", int.class, 2758033409786545925L,
                        -1854396251), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(39, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int fetchInt40() {
        LinkCell linked = LinkCell.cells.get(40);
        if (linked == null) {
            try {
                linked = LinkCell.keep(40,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", int.class, -5848983951246779384L,
                        -716594195), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(40, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String fetchString41() {
        LinkCell linked = LinkCell.cells.get(41);
        if (linked == null) {
            try {
                linked = LinkCell.keep(41,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        -1350788895), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(41, null, error);
            }
        }
        return (String) linked.get();
    }

    private static float fetchFloat42() {
        LinkCell linked = LinkCell.cells.get(42);
        if (linked == null) {
            try {
                linked = LinkCell.keep(42,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, 7026527378502462464L,
                        578843028), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(42, null, error);
            }
        }
        return (float) linked.get();
    }

    private static String fetchString43() {
        LinkCell linked = LinkCell.cells.get(43);
        if (linked == null) {
            try {
                linked = LinkCell.keep(43,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        1075892920), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(43, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fetchString44() {
        LinkCell linked = LinkCell.cells.get(44);
        if (linked == null) {
            try {
                linked = LinkCell.keep(44,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        971219033), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(44, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fetchString45() {
        LinkCell linked = LinkCell.cells.get(45);
        if (linked == null) {
            try {
                linked = LinkCell.keep(45,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        138518134), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(45, null, error);
            }
        }
        return (String) linked.get();
    }

    private static float fetchFloat46() {
        LinkCell linked = LinkCell.cells.get(46);
        if (linked == null) {
            try {
                linked = LinkCell.keep(46,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, -8827825944982713163L,
                        -207654900), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(46, null, error);
            }
        }
        return (float) linked.get();
    }

    private static int fetchInt47() {
        LinkCell linked = LinkCell.cells.get(47);
        if (linked == null) {
            try {
                linked = LinkCell.keep(47,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", int.class, 6044806339660675731L,
                        -1939098817), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(47, null, error);
            }
        }
        return (int) linked.get();
    }

    private static float fetchFloat48() {
        LinkCell linked = LinkCell.cells.get(48);
        if (linked == null) {
            try {
                linked = LinkCell.keep(48,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, -2418882522710189752L,
                        -10625376), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(48, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float fetchFloat49() {
        LinkCell linked = LinkCell.cells.get(49);
        if (linked == null) {
            try {
                linked = LinkCell.keep(49,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, 1689019571178179906L,
                        477368259), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(49, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float fetchFloat50() {
        LinkCell linked = LinkCell.cells.get(50);
        if (linked == null) {
            try {
                linked = LinkCell.keep(50,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, -6806534063388495867L,
                        -281953519), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(50, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float fetchFloat51() {
        LinkCell linked = LinkCell.cells.get(51);
        if (linked == null) {
            try {
                linked = LinkCell.keep(51,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, 5476579887849537601L,
                        863492504), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(51, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float fetchFloat52() {
        LinkCell linked = LinkCell.cells.get(52);
        if (linked == null) {
            try {
                linked = LinkCell.keep(52,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, 8264661189259481544L,
                        131139076), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(52, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float fetchFloat53() {
        LinkCell linked = LinkCell.cells.get(53);
        if (linked == null) {
            try {
                linked = LinkCell.keep(53,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, -4809146920151599710L,
                        990195162), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(53, null, error);
            }
        }
        return (float) linked.get();
    }

    private static int fetchInt54() {
        LinkCell linked = LinkCell.cells.get(54);
        if (linked == null) {
            try {
                linked = LinkCell.keep(54,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", int.class, -4912900594946404803L,
                        -297110473), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(54, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int fetchInt55() {
        LinkCell linked = LinkCell.cells.get(55);
        if (linked == null) {
            try {
                linked = LinkCell.keep(55,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", int.class, -4848333879833165221L,
                        114667430), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(55, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String fetchString56() {
        LinkCell linked = LinkCell.cells.get(56);
        if (linked == null) {
            try {
                linked = LinkCell.keep(56,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        562309035), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(56, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fetchString57() {
        LinkCell linked = LinkCell.cells.get(57);
        if (linked == null) {
            try {
                linked = LinkCell.keep(57,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        1627877732), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(57, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fetchString58() {
        LinkCell linked = LinkCell.cells.get(58);
        if (linked == null) {
            try {
                linked = LinkCell.keep(58,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "", -992883715),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(58, null, error);
            }
        }
        return (String) linked.get();
    }
}
