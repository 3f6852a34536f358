package app.epsilon;
import java.lang.invoke.MethodHandles;

public final class ConstantLinker {

	private static int intConstant28() {
		int key = 30;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", int.class,
					-3050420858502541449L, -648942536), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (int) cell.get();
	}

	private static int intConstant29() {
		int key = 31;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", int.class,
					-5597374336958191766L, -772082742), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (int) cell.get();
	}

	private static float floatConstant30() {
		int key = 32;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", float.class,
					-5741758453380580379L, 2080112905), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (float) cell.get();
	}

	private static double doubleConstant31() {
		int key = 33;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", double.class,
					-5020510657915106430L, -1274997857), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (double) cell.get();
	}

	private static double doubleConstant32() {
		int key = 34;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", double.class,
					-1866624807780165900L, -1916418728), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (double) cell.get();
	}

	private static double doubleConstant33() {
		int key = 35;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", double.class,
					5658452359021135666L, -370700520), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (double) cell.get();
	}

	private static double doubleConstant34() {
		int key = 36;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", double.class,
					-5792795507567508252L, -1103746343), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (double) cell.get();
	}

	private static int intConstant35() {
		int key = 37;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", int.class,
					1379217863309463625L, 828679895), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (int) cell.get();
	}

	private static int intConstant36() {
		int key = 38;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", int.class,
					5748485877140199150L, -162507027), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (int) cell.get();
	}

	private static int intConstant37() {
		int key = 39;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", int.class,
					-6974275253390032015L, 791485155), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (int) cell.get();
	}

	private static int intConstant38() {
		int key = 40;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", int.class,
					7134459772250138474L, -1360617849), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (int) cell.get();
	}

	private static double doubleConstant39() {
		int key = 41;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", double.class,
					-6863364974377635649L, 1206724233), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (double) cell.get();
	}

	private static double doubleConstant40() {
		int key = 42;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", double.class,
					8517963418415289057L, -1686634177), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (double) cell.get();
	}

	private static double doubleConstant41() {
		int key = 43;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", double.class,
					-4498169880088670426L, -2075001219), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (double) cell.get();
	}

	private static double doubleConstant42() {
		int key = 44;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", double.class,
					-6323555477583297407L, 1035116946), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (double) cell.get();
	}

	private static double doubleConstant43() {
		int key = 45;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", double.class,
					4466366381723722651L, 2016883238), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (double) cell.get();
	}

	private static double doubleConstant44() {
		int key = 46;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", double.class,
					-7661931959956650460L, -2129295817), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (double) cell.get();
	}

	private static float floatConstant45() {
		int key = 47;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", float.class,
					8319373528172658902L, -154508353), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (float) cell.get();
	}

	private static int intConstant46() {
		int key = 48;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", int.class,
					7517483690045813539L, -1256904295), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (int) cell.get();
	}

	private static float floatConstant47() {
		int key = 49;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", float.class,
					3708485911627256495L, -551346764), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (float) cell.get();
	}

	private static float floatConstant48() {
		int key = 50;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", float.class,
					-1532883327330995399L, 389144076), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (float) cell.get();
	}

	private static int intConstant49() {
		int key = 51;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", int.class,
					-7941812894150370421L, 1153885645), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (int) cell.get();
	}

	private static float floatConstant50() {
		int key = 52;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", float.class,
					-454705949636573180L, -1393110112), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (float) cell.get();
	}

	private static float floatConstant51() {
		int key = 53;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", float.class,
					6946538193631470127L, 1667582369), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (float) cell.get();
	}

	private static float floatConstant52() {
		int key = 54;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", float.class,
					6929931456717937908L, -480064319), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (float) cell.get();
	}

	private static int intConstant53() {
		int key = 55;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", int.class,
					-8649070431286019320L, 768744774), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (int) cell.get();
	}

	private static double doubleConstant54() {
		int key = 56;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", double.class,
					-6997356018251573657L, 567110900), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (double) cell.get();
	}

	private static double doubleConstant55() {
		int key = 57;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", double.class,
					2915384530221298269L, 688176039), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (double) cell.get();
	}

	private static float floatConstant56() {
		int key = 58;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", float.class,
					-5605066831699648001L, 1916965668), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (float) cell.get();
	}

	private static float floatConstant57() {
		int key = 59;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", float.class,
					-4245703930207484386L, 1703193646), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (float) cell.get();
	}

	private static float floatConstant58() {
		int key = 60;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", float.class,
					-7149345069430217341L, 1229174275), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (float) cell.get();
	}

	private static float floatConstant59() {
		int key = 61;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", float.class,
					-32890924879295095L, -256726248), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (float) cell.get();
	}

	private static float floatConstant60() {
		int key = 62;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", float.class,
					5855088061135093007L, -236759076), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (float) cell.get();
	}

	private static float floatConstant61() {
		int key = 63;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", float.class,
					-8140577160873437909L, -195817156), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (float) cell.get();
	}

	private static float floatConstant62() {
		int key = 64;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", float.class,
					1257487338306525129L, 1170021878), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (float) cell.get();
	}

	private static double doubleConstant63() {
		int key = 65;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", double.class,
					5307088254205872202L, -1402402331), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (double) cell.get();
	}

	private static float floatConstant64() {
		int key = 66;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", float.class,
					-3720348118439990937L, 685448602), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (float) cell.get();
	}

	private static float floatConstant65() {
		int key = 67;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", float.class,
					-7693327290907946292L, -100749322), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (float) cell.get();
	}

	private static int intConstant66() {
		int key = 68;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", int.class,
					-4189807677577980755L, 614383106), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (int) cell.get();
	}

	private static double doubleConstant67() {
		int key = 69;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", double.class,
					-6358171654478852142L, 549622770), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (double) cell.get();
	}

	private static double doubleConstant68() {
		int key = 70;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", double.class,
					3693729371812140691L, 1276106357), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (double) cell.get();
	}

	private static double doubleConstant69() {
		int key = 71;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", double.class,
					3058870627163070539L, -555751636), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (double) cell.get();
	}

	private static int intConstant70() {
		int key = 72;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", int.class,
					-698387631888755254L, -1294543218), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (int) cell.get();
	}

	private static String stringConstant71() {
		int key = 73;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					stringHandle(), MethodHandles.lookup(), "", String.class,
					"", -1655870603), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (String) cell.get();
	}

	private static double doubleConstant72() {
		int key = 74;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", double.class,
					966261590001335207L, -575333706), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (double) cell.get();
	}

	private static double doubleConstant73() {
		int key = 75;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", double.class,
					3512027297770257776L, -513317341), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (double) cell.get();
	}

	private static double doubleConstant74() {
		int key = 76;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", double.class,
					-5066547965729730781L, 2122045034), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (double) cell.get();
	}

	private static double doubleConstant75() {
		int key = 77;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", double.class,
					3506508209868601860L, 1070660816), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (double) cell.get();
	}

	private static float floatConstant76() {
		int key = 78;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", float.class,
					-5963485831416027609L, -495217087), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (float) cell.get();
	}

	private static float floatConstant77() {
		int key = 79;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", float.class,
					-3640749806135951908L, -2105380725), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (float) cell.get();
	}

	private static float floatConstant78() {
		int key = 80;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", float.class,
					8928446965608423925L, 273151627), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (float) cell.get();
	}

	private static float floatConstant79() {
		int key = 81;
		LinkageCell cell = LinkageCell.cells.get(key);
		try {
			if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
					primitiveHandle(), MethodHandles.lookup(), "", float.class,
					854956077127347013L, -775552927), null);
		} catch (LinkageError error) {
			cell = LinkageCell.keep(key, null, error);
		}
		return (float) cell.get();
	}

}
