/*
 * Lobby is a Bukkit inventory holder that records a grid's rows and columns, the viewer UUID in
 * each slot, and the inventory it backs. The viewer array's length and the slot bound in getViewer
 * are int constants resolved at run time. Each linkedIntN passes the handle from bootstrapHandle
 * through LobbyLinkCell.constant and stores the value, or the LinkageError, in a shared atomic
 * array. Later calls read that array, so every Lobby sees the same constants, and a failed
 * resolution rethrows the same error instead of retrying.
 */
package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.inventory.Inventory;

final class Lobby implements MenuHolder {
	private final int rows;
	private final int columns;
	/**
	 * Sized by linkedInt0() for each new Lobby. Because the constant is cached, all instances get
	 * the same length, and a cached resolution error makes the constructor itself throw.
	 */
	private final UUID[] viewers = new UUID[linkedInt0()];
	private Inventory inventory2;

	Lobby(int rows,  int columns)
	{
		this.rows = rows;
		this.columns = columns;
	}

	int getRows()
	{
		return this.rows;
	}

	int getColumns()
	{
		return this.columns;
	}

	void setViewer(int slot,  UUID viewer)
	{
		// No range check is made here, so a slot outside the array throws
		// ArrayIndexOutOfBoundsException; storing null empties the slot.
		this.viewers[slot] = viewer;
	}

	UUID getViewer(int slot)
	{
		UUID viewer;
		// Slots are checked against linkedInt1(). One outside 0 to linkedInt1()-1, negatives
		// included, gives null without reading the array.
		if(slot >= 0 && slot < linkedInt1())
			viewer = this.viewers[slot];
		else
		{
			viewer = null;
			if(linkedInt2() != 0)
				return viewer;
		}
		while(linkedInt3() != 0)
		{
		}
		return viewer;
	}

	void setInventory(Inventory inventory)
	{
		this.inventory2 = inventory;
	}

	@Override
	public Inventory getInventory()
	{
		return this.inventory2;
	}

	/**
	 * Uses cell 0. On a miss the constant is resolved and kept, or the LinkageError it failed with
	 * is kept, so get() rethrows that error on every later call.
	 */
	private static int linkedInt0() {
		Lobby.LobbyLinkCell resolved = Lobby.LobbyLinkCell.cells.get(0);
		if (resolved == null) {
			try {
				resolved = Lobby.LobbyLinkCell.keep(0, Lobby.LobbyLinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -8047014429773993654L, 1017941239), null);
			} catch (LinkageError error) {
				resolved = Lobby.LobbyLinkCell.keep(0, null, error);
			}
		}
		return (int) resolved.get();
	}

	/**
	 * Cell 1 holds the handle shared by all constants, which shifts linkedInt1 to linkedInt3 onto
	 * cells 2 to 4. A failed findStatic is turned into a LinkageError by failure before it is
	 * kept.
	 */
	private static MethodHandle bootstrapHandle() {
		Lobby.LobbyLinkCell resolved = Lobby.LobbyLinkCell.cells.get(1);
		if (resolved == null) {
			try {
				resolved = Lobby.LobbyLinkCell.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				resolved = Lobby.LobbyLinkCell.keep(1, null, Lobby.LobbyLinkCell.failure(error));
			} catch (LinkageError error) {
				resolved = Lobby.LobbyLinkCell.keep(1, null, error);
			}
		}
		return (MethodHandle) resolved.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static int linkedInt1() {
		Lobby.LobbyLinkCell resolved = Lobby.LobbyLinkCell.cells.get(2);
		if (resolved == null) {
			try {
				resolved = Lobby.LobbyLinkCell.keep(2, Lobby.LobbyLinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 4151325746170495348L, 1896992156), null);
			} catch (LinkageError error) {
				resolved = Lobby.LobbyLinkCell.keep(2, null, error);
			}
		}
		return (int) resolved.get();
	}

	private static int linkedInt2() {
		Lobby.LobbyLinkCell resolved = Lobby.LobbyLinkCell.cells.get(3);
		if (resolved == null) {
			try {
				resolved = Lobby.LobbyLinkCell.keep(3, Lobby.LobbyLinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -5411557809987119903L, -1008459880), null);
			} catch (LinkageError error) {
				resolved = Lobby.LobbyLinkCell.keep(3, null, error);
			}
		}
		return (int) resolved.get();
	}

	private static int linkedInt3() {
		Lobby.LobbyLinkCell resolved = Lobby.LobbyLinkCell.cells.get(4);
		if (resolved == null) {
			try {
				resolved = Lobby.LobbyLinkCell.keep(4, Lobby.LobbyLinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -4432404237405321920L, -1585310808), null);
			} catch (LinkageError error) {
				resolved = Lobby.LobbyLinkCell.keep(4, null, error);
			}
		}
		return (int) resolved.get();
	}

	/** Caches each lazily resolved constant, or the linkage error it failed with. */
	private static final class LobbyLinkCell {
		final Object value;
		final LinkageError error;
		/**
		 * Five slots: four constants and the handle. A slot only ever goes from null to a cell;
		 * nothing here clears or replaces it.
		 */
		static final AtomicReferenceArray<Lobby.LobbyLinkCell> cells = new AtomicReferenceArray<>(5);

		LobbyLinkCell(Object value,  LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		 static Lobby.LobbyLinkCell keep(int index,  Object value,  LinkageError error)
		{
			// compareAndSet from null lets only the first cell in. A caller that lost a race drops
			// its own cell and returns the winner's, so all threads agree on one value or one
			// error.
			Lobby.LobbyLinkCell.cells.compareAndSet(index, null, new Lobby.LobbyLinkCell(value, error));
			return Lobby.LobbyLinkCell.cells.get(index);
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
				// The result must be a CallSite whose target type equals arguments[2]. A mismatch,
				// like any other non-Error throwable, ends up wrapped in BootstrapMethodError,
				// while Errors are rethrown as they are.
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
				if(handle.type().parameterCount() < 2 || handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
					throw (java.lang.Throwable)new BootstrapMethodError();
				// Running the bootstrap result through identity(arguments[2]) with invoke converts
				// it to that class, int here. A null or non-Integer result therefore fails, and
				// the catch below wraps that failure in BootstrapMethodError.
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
			// A LinkageError cause is returned unchanged. Otherwise the exception type picks the
			// error, IncompatibleClassChangeError by default, and the cause, or the exception
			// itself, is attached.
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
			// The cast to T is erased, so this throws any Throwable, checked ones included,
			// without callers declaring it.
			throw (T)throwable;
		}
	}

}
