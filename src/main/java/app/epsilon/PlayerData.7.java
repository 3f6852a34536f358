package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class PlayerData implements Cloneable {

	private static String stringConstant59() {
		LinkCell linked = LinkCell.cells.get(59);
		if (linked == null) {
			try {
				linked = LinkCell.keep(59, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", -635449199), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(59, null, error);
			}
		}
		return (String) linked.get();
	}

	private static int intConstant60() {
		LinkCell linked = LinkCell.cells.get(60);
		if (linked == null) {
			try {
				linked = LinkCell.keep(60, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 5604578783444712521L, 989748194), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(60, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int intConstant61() {
		LinkCell linked = LinkCell.cells.get(61);
		if (linked == null) {
			try {
				linked = LinkCell.keep(61, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, -8391200730732647141L, -124209613), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(61, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int intConstant62() {
		LinkCell linked = LinkCell.cells.get(62);
		if (linked == null) {
			try {
				linked = LinkCell.keep(62, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, -2750553263594874682L, -1206029993), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(62, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int intConstant63() {
		LinkCell linked = LinkCell.cells.get(63);
		if (linked == null) {
			try {
				linked = LinkCell.keep(63, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 4688969909768915640L, 890241355), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(63, null, error);
			}
		}
		return (int) linked.get();
	}

	private static String stringConstant64() {
		LinkCell linked = LinkCell.cells.get(64);
		if (linked == null) {
			try {
				linked = LinkCell.keep(64, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", -793564715), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(64, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant65() {
		LinkCell linked = LinkCell.cells.get(65);
		if (linked == null) {
			try {
				linked = LinkCell.keep(65, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", 1249792412), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(65, null, error);
			}
		}
		return (String) linked.get();
	}

	private static int intConstant66() {
		LinkCell linked = LinkCell.cells.get(66);
		if (linked == null) {
			try {
				linked = LinkCell.keep(66, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 4157804631953458937L, -1252244233), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(66, null, error);
			}
		}
		return (int) linked.get();
	}

	private static String stringConstant67() {
		LinkCell linked = LinkCell.cells.get(67);
		if (linked == null) {
			try {
				linked = LinkCell.keep(67, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", -164663410), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(67, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant68() {
		LinkCell linked = LinkCell.cells.get(68);
		if (linked == null) {
			try {
				linked = LinkCell.keep(68, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", -482776957), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(68, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant69() {
		LinkCell linked = LinkCell.cells.get(69);
		if (linked == null) {
			try {
				linked = LinkCell.keep(69, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", -1472536232), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(69, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant70() {
		LinkCell linked = LinkCell.cells.get(70);
		if (linked == null) {
			try {
				linked = LinkCell.keep(70, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", -1468713775), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(70, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant71() {
		LinkCell linked = LinkCell.cells.get(71);
		if (linked == null) {
			try {
				linked = LinkCell.keep(71, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", 1548817367), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(71, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant72() {
		LinkCell linked = LinkCell.cells.get(72);
		if (linked == null) {
			try {
				linked = LinkCell.keep(72, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", 219345394), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(72, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant73() {
		LinkCell linked = LinkCell.cells.get(73);
		if (linked == null) {
			try {
				linked = LinkCell.keep(73, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", 1016694208), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(73, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant74() {
		LinkCell linked = LinkCell.cells.get(74);
		if (linked == null) {
			try {
				linked = LinkCell.keep(74, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", -1324260036), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(74, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant75() {
		LinkCell linked = LinkCell.cells.get(75);
		if (linked == null) {
			try {
				linked = LinkCell.keep(75, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", 1298398051), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(75, null, error);
			}
		}
		return (String) linked.get();
	}

	private static int intConstant76() {
		LinkCell linked = LinkCell.cells.get(76);
		if (linked == null) {
			try {
				linked = LinkCell.keep(76, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, -5102766106961279523L, -2025922366), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(76, null, error);
			}
		}
		return (int) linked.get();
	}

	private static String stringConstant77() {
		LinkCell linked = LinkCell.cells.get(77);
		if (linked == null) {
			try {
				linked = LinkCell.keep(77, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", -268012104), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(77, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant78() {
		LinkCell linked = LinkCell.cells.get(78);
		if (linked == null) {
			try {
				linked = LinkCell.keep(78, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", 770978721), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(78, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant79() {
		LinkCell linked = LinkCell.cells.get(79);
		if (linked == null) {
			try {
				linked = LinkCell.keep(79, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", 952530764), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(79, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant80() {
		LinkCell linked = LinkCell.cells.get(80);
		if (linked == null) {
			try {
				linked = LinkCell.keep(80, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", -990205584), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(80, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant81() {
		LinkCell linked = LinkCell.cells.get(81);
		if (linked == null) {
			try {
				linked = LinkCell.keep(81, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", 1040470349), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(81, null, error);
			}
		}
		return (String) linked.get();
	}

	private static int intConstant82() {
		LinkCell linked = LinkCell.cells.get(82);
		if (linked == null) {
			try {
				linked = LinkCell.keep(82, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 6447563102910914461L, -104417167), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(82, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int intConstant83() {
		LinkCell linked = LinkCell.cells.get(83);
		if (linked == null) {
			try {
				linked = LinkCell.keep(83, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 1333773442240252615L, 618623771), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(83, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int intConstant84() {
		LinkCell linked = LinkCell.cells.get(84);
		if (linked == null) {
			try {
				linked = LinkCell.keep(84, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, -9027041495885475406L, 1166614873), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(84, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int intConstant85() {
		LinkCell linked = LinkCell.cells.get(85);
		if (linked == null) {
			try {
				linked = LinkCell.keep(85, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, -2182848898306921756L, 1868109954), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(85, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int intConstant86() {
		LinkCell linked = LinkCell.cells.get(86);
		if (linked == null) {
			try {
				linked = LinkCell.keep(86, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 8428484906599693431L, 403687952), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(86, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int intConstant87() {
		LinkCell linked = LinkCell.cells.get(87);
		if (linked == null) {
			try {
				linked = LinkCell.keep(87, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 7555139913280237332L, 1430778118), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(87, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int intConstant88() {
		LinkCell linked = LinkCell.cells.get(88);
		if (linked == null) {
			try {
				linked = LinkCell.keep(88, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, -4661031396187986077L, -930919491), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(88, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int intConstant89() {
		LinkCell linked = LinkCell.cells.get(89);
		if (linked == null) {
			try {
				linked = LinkCell.keep(89, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 1135666842815001374L, 681746707), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(89, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int intConstant90() {
		LinkCell linked = LinkCell.cells.get(90);
		if (linked == null) {
			try {
				linked = LinkCell.keep(90, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 7108923993147585613L, 2066910186), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(90, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int intConstant91() {
		LinkCell linked = LinkCell.cells.get(91);
		if (linked == null) {
			try {
				linked = LinkCell.keep(91, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, -1014097915542136530L, 1566710978), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(91, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int intConstant92() {
		LinkCell linked = LinkCell.cells.get(92);
		if (linked == null) {
			try {
				linked = LinkCell.keep(92, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 2698650062813077269L, 1165661412), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(92, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int intConstant93() {
		LinkCell linked = LinkCell.cells.get(93);
		if (linked == null) {
			try {
				linked = LinkCell.keep(93, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 611503544870493301L, -296641064), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(93, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int intConstant94() {
		LinkCell linked = LinkCell.cells.get(94);
		if (linked == null) {
			try {
				linked = LinkCell.keep(94, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 5981077132883452569L, -1544352323), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(94, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int intConstant95() {
		LinkCell linked = LinkCell.cells.get(95);
		if (linked == null) {
			try {
				linked = LinkCell.keep(95, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, -3091714824714148598L, 1565992350), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(95, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int intConstant96() {
		LinkCell linked = LinkCell.cells.get(96);
		if (linked == null) {
			try {
				linked = LinkCell.keep(96, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 2757095398736725638L, 1451101553), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(96, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int intConstant97() {
		LinkCell linked = LinkCell.cells.get(97);
		if (linked == null) {
			try {
				linked = LinkCell.keep(97, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 6480872586662059288L, -1624766856), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(97, null, error);
			}
		}
		return (int) linked.get();
	}

    // Caches each lazily resolved constant (or its linkage failure) once per cell.
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(98);

        final Object value;
        final LinkageError error;

        LinkCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... parameters) {
            try {
                final Object site = bootstrap.invokeWithArguments(parameters);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error failure) {
                throw failure;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) parameters[2])
                        .invoke(bootstrap.invokeWithArguments(parameters));
            }
            catch (Error failure) {
                throw failure;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(final ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                result = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(failure.getMessage());
            }
            result.initCause(failure.getCause() == null ? failure : failure.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
