package app.epsilon;
import java.lang.invoke.MethodHandles;

/**
 * Lazily resolved constants. Each accessor resolves its slot on first use and keeps the
 * value, or the {@link LinkageError} raised while resolving it, in that slot.
 */
public final class ConstantLinker {

    private static float floatConstant80() {
        var cell = LinkageCell.cells.get(82);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(82, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, 6530280391333049149L, -506138075), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(82, null, error);
            }
        }
        return (float) cell.get();
    }

    private static float floatConstant81() {
        var cell = LinkageCell.cells.get(83);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(83, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, -2483816040013511022L, 714929568), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(83, null, error);
            }
        }
        return (float) cell.get();
    }

    private static double doubleConstant82() {
        var cell = LinkageCell.cells.get(84);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(84, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 4606050312977293655L, -1679173872), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(84, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant83() {
        var cell = LinkageCell.cells.get(85);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(85, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -7490208409954683614L, 1121442683), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(85, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant84() {
        var cell = LinkageCell.cells.get(86);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(86, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -4270485148490047946L, -1073497506), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(86, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant85() {
        var cell = LinkageCell.cells.get(87);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(87, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 3407662973451541835L, -1008860425), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(87, null, error);
            }
        }
        return (double) cell.get();
    }

    private static float floatConstant86() {
        var cell = LinkageCell.cells.get(88);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(88, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, -3887498099317333227L, -961106063), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(88, null, error);
            }
        }
        return (float) cell.get();
    }

    private static double doubleConstant87() {
        var cell = LinkageCell.cells.get(89);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(89, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 3759327150124119487L, 2084285976), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(89, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant88() {
        var cell = LinkageCell.cells.get(90);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(90, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -5232950604283642269L, 2132571169), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(90, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant89() {
        var cell = LinkageCell.cells.get(91);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(91, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 8177604760996737600L, 1676868241), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(91, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant90() {
        var cell = LinkageCell.cells.get(92);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(92, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 7573962132341753200L, -1821999517), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(92, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant91() {
        var cell = LinkageCell.cells.get(93);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(93, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 1657552779229505744L, -270195303), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(93, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant92() {
        var cell = LinkageCell.cells.get(94);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(94, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -5619856994598844901L, 1200153391), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(94, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant93() {
        var cell = LinkageCell.cells.get(95);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(95, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -6782110628186641787L, -148914059), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(95, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant94() {
        var cell = LinkageCell.cells.get(96);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(96, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 7491168887985999710L, -2005977939), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(96, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant95() {
        var cell = LinkageCell.cells.get(97);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(97, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -785312314473669853L, 1128219461), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(97, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant96() {
        var cell = LinkageCell.cells.get(98);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(98, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -3203065608026624089L, 1805104225), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(98, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant97() {
        var cell = LinkageCell.cells.get(99);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(99, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -359101307450278572L, 223156298), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(99, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant98() {
        var cell = LinkageCell.cells.get(100);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(100, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -6429120698193192867L, 1382742309), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(100, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant99() {
        var cell = LinkageCell.cells.get(101);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(101, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 6742729780939214776L, 520993836), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(101, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant100() {
        var cell = LinkageCell.cells.get(102);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(102, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -6080900930688623513L, -65390085), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(102, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant101() {
        var cell = LinkageCell.cells.get(103);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(103, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -5487400796359539852L, 553373227), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(103, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant102() {
        var cell = LinkageCell.cells.get(104);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(104, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 3426209988456582124L, 162624210), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(104, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant103() {
        var cell = LinkageCell.cells.get(105);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(105, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -3062232319321391820L, -1273205702), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(105, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant104() {
        var cell = LinkageCell.cells.get(106);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(106, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 4220479406002132516L, 1176536202), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(106, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant105() {
        var cell = LinkageCell.cells.get(107);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(107, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -7207182978018402971L, -2000207378), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(107, null, error);
            }
        }
        return (double) cell.get();
    }

    private static float floatConstant106() {
        var cell = LinkageCell.cells.get(108);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(108, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, 45546987528371857L, -493876385), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(108, null, error);
            }
        }
        return (float) cell.get();
    }

    private static float floatConstant107() {
        var cell = LinkageCell.cells.get(109);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(109, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, -2637328430713119876L, 1505564980), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(109, null, error);
            }
        }
        return (float) cell.get();
    }

    private static float floatConstant108() {
        var cell = LinkageCell.cells.get(110);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(110, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, 1262468828967643442L, -286824973), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(110, null, error);
            }
        }
        return (float) cell.get();
    }

    private static double doubleConstant109() {
        var cell = LinkageCell.cells.get(111);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(111, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -6920758847659583486L, 184360550), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(111, null, error);
            }
        }
        return (double) cell.get();
    }

    private static float floatConstant110() {
        var cell = LinkageCell.cells.get(112);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(112, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, -6088513230794865545L, 910377065), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(112, null, error);
            }
        }
        return (float) cell.get();
    }

    private static double doubleConstant111() {
        var cell = LinkageCell.cells.get(113);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(113, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -3813416251133954002L, 125806828), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(113, null, error);
            }
        }
        return (double) cell.get();
    }

    private static float floatConstant112() {
        var cell = LinkageCell.cells.get(114);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(114, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, -4439209356885855821L, 999664161), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(114, null, error);
            }
        }
        return (float) cell.get();
    }

    private static float floatConstant113() {
        var cell = LinkageCell.cells.get(115);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(115, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, 2879816607311458598L, -488441426), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(115, null, error);
            }
        }
        return (float) cell.get();
    }

    private static double doubleConstant114() {
        var cell = LinkageCell.cells.get(116);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(116, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 8621271787017167426L, -1154842717), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(116, null, error);
            }
        }
        return (double) cell.get();
    }

    private static String stringConstant115() {
        var cell = LinkageCell.cells.get(117);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(117, LinkageCell.constant(
                    stringConstantHandle(), MethodHandles.lookup(), "", String.class, "", 185296082), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(117, null, error);
            }
        }
        return (String) cell.get();
    }

    private static double doubleConstant116() {
        var cell = LinkageCell.cells.get(118);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(118, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 4143717835552876293L, -2056138038), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(118, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant117() {
        var cell = LinkageCell.cells.get(119);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(119, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 5169253196886653859L, 34419720), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(119, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant118() {
        var cell = LinkageCell.cells.get(120);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(120, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -1502702085921676078L, -2009441582), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(120, null, error);
            }
        }
        return (double) cell.get();
    }

    private static String stringConstant119() {
        var cell = LinkageCell.cells.get(121);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(121, LinkageCell.constant(
                    stringConstantHandle(), MethodHandles.lookup(), "", String.class, "", 515913171), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(121, null, error);
            }
        }
        return (String) cell.get();
    }

    private static float floatConstant120() {
        var cell = LinkageCell.cells.get(122);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(122, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, -4106406997023016641L, 683324689), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(122, null, error);
            }
        }
        return (float) cell.get();
    }

    private static float floatConstant121() {
        var cell = LinkageCell.cells.get(123);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(123, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, -8910499565784893342L, 1184044845), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(123, null, error);
            }
        }
        return (float) cell.get();
    }

    private static float floatConstant122() {
        var cell = LinkageCell.cells.get(124);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(124, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, 9124034006329041664L, -1573140681), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(124, null, error);
            }
        }
        return (float) cell.get();
    }

    private static float floatConstant123() {
        var cell = LinkageCell.cells.get(125);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(125, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, -5033855014620805891L, 1823099710), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(125, null, error);
            }
        }
        return (float) cell.get();
    }

    private static String stringConstant124() {
        var cell = LinkageCell.cells.get(126);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(126, LinkageCell.constant(
                    stringConstantHandle(), MethodHandles.lookup(), "", String.class, "", -13881131), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(126, null, error);
            }
        }
        return (String) cell.get();
    }

    private static float floatConstant125() {
        var cell = LinkageCell.cells.get(127);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(127, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, -7841911645942450136L, 428734376), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(127, null, error);
            }
        }
        return (float) cell.get();
    }

    private static float floatConstant126() {
        var cell = LinkageCell.cells.get(128);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(128, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, -5323646488930253996L, 1029228206), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(128, null, error);
            }
        }
        return (float) cell.get();
    }

    private static double doubleConstant127() {
        var cell = LinkageCell.cells.get(129);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(129, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -4298282649241692721L, -1006365052), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(129, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant128() {
        var cell = LinkageCell.cells.get(130);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(130, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 2047086952932896373L, 1932011252), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(130, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant129() {
        var cell = LinkageCell.cells.get(131);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(131, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 2736117500594143462L, 776977138), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(131, null, error);
            }
        }
        return (double) cell.get();
    }

    private static long longConstant130() {
        var cell = LinkageCell.cells.get(132);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(132, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", long.class, 7809767397082659983L, 229904662), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(132, null, error);
            }
        }
        return (long) cell.get();
    }
}
