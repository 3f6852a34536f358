/*
 * Pages orders menu entries and cuts a list into pages. sortedCopy sorts a copy with ORDER.
 * pageCount and clampPage map a possibly stale page index onto the existing pages, and pageOf
 * slices whatever list it gets, so any ordering must happen first, for instance through
 * sortedCopy. The page size and the terms in pageCount are int constants resolved at run time by
 * the linkedIntN methods, which share one bootstrap handle and cache each result or LinkageError
 * in PagesLinkCell.cells. singleValue, separate from paging, reduces an array of tokens to one
 * value.
 */
package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/** Ordering and paging for the menu. Pinned entries sort first, then names
 *  A→Z case-insensitive, with the UUID breaking ties. */
public final class Pages {

	/**
	 * Computed while Pages initializes. A LinkageError from it escapes class initialization, after
	 * which any use of Pages fails with NoClassDefFoundError.
	 */
	static final int PAGE_SIZE = linkedInt0();

	/**
	 * Boolean order puts false first, so reversed() moves pinned entries ahead. Example: unpinned
	 * bob, Zed and amy with pinned Cal sort as Cal, amy, bob, Zed, whereas plain String order
	 * would put Zed before amy. A null name or UUID throws when compared.
	 */
	private static final java.util.Comparator ORDER =
			Comparator.comparing(PlayerEntry::pinned).reversed()
					.thenComparing(PlayerEntry::name, String.CASE_INSENSITIVE_ORDER)
					.thenComparing(PlayerEntry::uuid);

	private Pages() {}

	/** Copy sorted: pinned first, then A→Z, UUID as the tie-break. */
	public static java.util.List sortedCopy(Collection entries) {
		// A new ArrayList, so the caller's collection keeps its order; a null collection throws
		// NullPointerException.
		List copy = new ArrayList<>(entries);
		copy.sort(ORDER);
		return copy;
	}

	public static int pageCount(int entries) {
		// Never below 1, so zero entries still give one page and clampPage's upper bound,
		// pageCount minus 1, is at least 0. The numerator adds linkedInt1() minus 1 before
		// dividing by linkedInt2(), which rounds up when the two constants are equal.
		return Math.max(1, (entries + linkedInt1() - 1) / linkedInt2());
	}

	/** Clamps a page index into the range of existing pages. */
	public static int clampPage(int page, int entries) {
		// Math.clamp pulls the index into 0 to pageCount-1. For example, -3 becomes 0, and 5 with
		// only 3 pages becomes 2.
		return Math.clamp(page, 0, pageCount(entries) - 1);
	}

	/** One page's worth of entries, tolerant of a stale page index. */
	public static java.util.List pageOf(List entries, int page) {
		if (entries.isEmpty()) return List.of();
		// A stale index is clamped before it is multiplied by linkedInt0(), the same constant
		// PAGE_SIZE holds.
		int from = clampPage(page, entries.size()) * linkedInt0();
		// The end is capped at the list size, so the last page may be short. subList returns a
		// view backed by entries, so later changes to entries show through it.
		return entries.subList(from, Math.min(entries.size(), from + linkedInt3()));
	}

	/** No tokens gives an empty string; exactly one non-blank token gives that
	 *  token; anything else gives null. */
	public static String singleValue(String[] tokens) {
		if (tokens.length == 0) {
			// Each linked-constant check before a return can only stall or throw; none of them
			// changes which value singleValue returns.
			if (linkedInt4() == 0) {
				while (linkedInt5() != 0) {
				}
			}
			return "";
		}
		if (tokens.length == 1) {
			if (linkedInt6() == 0) {
				while (linkedInt7() != 0) {
				}
			}
			// A null first token throws here. A blank one, such as only spaces, falls through to
			// null, as do two or more tokens.
			if (!tokens[0].isBlank()) {
				if (linkedInt4() == 0) {
					while (linkedInt6() != 0) {
					}
				}
				return tokens[0];
			}
		}
		return null;
	}

	/**
	 * Uses cell 0 and is also the source of PAGE_SIZE. The resolved value or its error is cached
	 * once and reused.
	 */
	private static int linkedInt0() {
		Pages.PagesLinkCell resolved = Pages.PagesLinkCell.cells.get(0);
		if (resolved == null) {
			try {
				resolved = Pages.PagesLinkCell.keep(0, Pages.PagesLinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -5847573922673640264L, 429926964), null);
			} catch (LinkageError error) {
				resolved = Pages.PagesLinkCell.keep(0, null, error);
			}
		}
		return (int) resolved.get();
	}

	/**
	 * Cell 1 keeps the handle for ConstantBootstrap.a that every linkedIntN passes to constant, so
	 * linkedInt1 to linkedInt7 sit in cells 2 to 8.
	 */
	private static MethodHandle bootstrapHandle() {
		Pages.PagesLinkCell resolved = Pages.PagesLinkCell.cells.get(1);
		if (resolved == null) {
			try {
				resolved = Pages.PagesLinkCell.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				resolved = Pages.PagesLinkCell.keep(1, null, Pages.PagesLinkCell.failure(error));
			} catch (LinkageError error) {
				resolved = Pages.PagesLinkCell.keep(1, null, error);
			}
		}
		return (MethodHandle) resolved.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static int linkedInt1() {
		Pages.PagesLinkCell resolved = Pages.PagesLinkCell.cells.get(2);
		if (resolved == null) {
			try {
				resolved = Pages.PagesLinkCell.keep(2, Pages.PagesLinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 687849709029245712L, -574420156), null);
			} catch (LinkageError error) {
				resolved = Pages.PagesLinkCell.keep(2, null, error);
			}
		}
		return (int) resolved.get();
	}

	private static int linkedInt2() {
		Pages.PagesLinkCell resolved = Pages.PagesLinkCell.cells.get(3);
		if (resolved == null) {
			try {
				resolved = Pages.PagesLinkCell.keep(3, Pages.PagesLinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -6880790095174993647L, 401152277), null);
			} catch (LinkageError error) {
				resolved = Pages.PagesLinkCell.keep(3, null, error);
			}
		}
		return (int) resolved.get();
	}

	private static int linkedInt3() {
		Pages.PagesLinkCell resolved = Pages.PagesLinkCell.cells.get(4);
		if (resolved == null) {
			try {
				resolved = Pages.PagesLinkCell.keep(4, Pages.PagesLinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -9082689973389985740L, 2138208969), null);
			} catch (LinkageError error) {
				resolved = Pages.PagesLinkCell.keep(4, null, error);
			}
		}
		return (int) resolved.get();
	}

	/**
	 * Called from two places in singleValue. Only the first call resolves; later ones read cell 5.
	 */
	private static int linkedInt4() {
		Pages.PagesLinkCell resolved = Pages.PagesLinkCell.cells.get(5);
		if (resolved == null) {
			try {
				resolved = Pages.PagesLinkCell.keep(5, Pages.PagesLinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -3685284062192900159L, -1627918432), null);
			} catch (LinkageError error) {
				resolved = Pages.PagesLinkCell.keep(5, null, error);
			}
		}
		return (int) resolved.get();
	}

	private static int linkedInt5() {
		Pages.PagesLinkCell resolved = Pages.PagesLinkCell.cells.get(6);
		if (resolved == null) {
			try {
				resolved = Pages.PagesLinkCell.keep(6, Pages.PagesLinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -3597732916813872960L, 1489274786), null);
			} catch (LinkageError error) {
				resolved = Pages.PagesLinkCell.keep(6, null, error);
			}
		}
		return (int) resolved.get();
	}

	private static int linkedInt6() {
		Pages.PagesLinkCell resolved = Pages.PagesLinkCell.cells.get(7);
		if (resolved == null) {
			try {
				resolved = Pages.PagesLinkCell.keep(7, Pages.PagesLinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -497302700434494595L, 841231555), null);
			} catch (LinkageError error) {
				resolved = Pages.PagesLinkCell.keep(7, null, error);
			}
		}
		return (int) resolved.get();
	}

	private static int linkedInt7() {
		Pages.PagesLinkCell resolved = Pages.PagesLinkCell.cells.get(8);
		if (resolved == null) {
			try {
				resolved = Pages.PagesLinkCell.keep(8, Pages.PagesLinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 7041531911477080241L, 709781831), null);
			} catch (LinkageError error) {
				resolved = Pages.PagesLinkCell.keep(8, null, error);
			}
		}
		return (int) resolved.get();
	}

	/** Caches each lazily resolved constant, or the linkage error it failed with. */
	private static final class PagesLinkCell {
		final Object value;
		final LinkageError error;
		/**
		 * Nine slots: eight constants plus the handle.
		 */
		static final AtomicReferenceArray<Pages.PagesLinkCell> cells = new AtomicReferenceArray<>(9);

		PagesLinkCell(Object value,  LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		 static Pages.PagesLinkCell keep(int index,  Object value,  LinkageError error)
		{
			// Only the first cell stored in a slot stays; a thread that loses the race returns the
			// winner's cell.
			Pages.PagesLinkCell.cells.compareAndSet(index, null, new Pages.PagesLinkCell(value, error));
			return Pages.PagesLinkCell.cells.get(index);
		}

		Object get()
		{
			if(this.error != null)throw this.error;
			return this.value;
		}

		 static Object site(MethodHandle handle, Object... arguments)
		{
			java.lang.Object result = null;
			try
			{
				result = handle.invokeWithArguments(arguments);
				if(!(result instanceof java.lang.invoke.CallSite))
					throw (java.lang.Throwable)new java.lang.ClassCastException();
				if(!java.lang.invoke.CallSite.class.cast(result).getTarget().type().equals(arguments[2]))
					throw (java.lang.Throwable)new WrongMethodTypeException();
			}
			catch(java.lang.Error error) { throw error; }
			catch(final java.lang.Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
			return result;
		}

		 static Object constant(MethodHandle handle, Object... arguments)
		{
			java.lang.Object result = null;
			try
			{
				// The handle must take at least two parameters with a Lookup first; otherwise
				// resolution fails before the handle is invoked.
				if(handle.type().parameterCount() < 2 || handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
					throw (java.lang.Throwable)new BootstrapMethodError();
				// invoke through identity(int.class) unboxes the bootstrap's Object result, so
				// null or a non-Integer fails. That exception is not an Error, so it is wrapped in
				// BootstrapMethodError.
				result = MethodHandles.identity((Class<?>)arguments[2]).invoke(handle.invokeWithArguments(arguments));
			}
			catch(java.lang.Error error) { throw error; }
			catch(final java.lang.Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
			return result;
		}

		 static LinkageError failure(ReflectiveOperationException failure)
		{
			// The exception subtype selects the error: IllegalAccess, NoSuchMethod and NoSuchField
			// map to their Error forms, and anything else maps to IncompatibleClassChangeError,
			// keeping the original cause.
			if(failure.getCause() instanceof java.lang.LinkageError)
				return (LinkageError)failure.getCause();
			java.lang.LinkageError linkageError;
			linkageError = new IncompatibleClassChangeError(failure.getMessage());
			if(failure instanceof java.lang.IllegalAccessException)
				linkageError = new IllegalAccessError(failure.getMessage());
			if(failure instanceof java.lang.NoSuchMethodException)
				linkageError = new NoSuchMethodError(failure.getMessage());
			if(failure instanceof java.lang.NoSuchFieldException)
				linkageError = new NoSuchFieldError(failure.getMessage());
			linkageError.initCause(failure.getCause() != null ? failure.getCause() : failure);
			return linkageError;
		}

		 static <T extends java.lang.Throwable> RuntimeException pass(Throwable throwable)throws T
		{
			throw (T)throwable;
		}
	}

}
