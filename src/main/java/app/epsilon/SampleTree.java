/*
 * Builds a bounding-box tree over parallel x, y and z arrays and answers box queries over
 * inclusive index ranges. buildNode splits each range at its midpoint and stores the node's range
 * and box at that midpoint index, which is distinct for every internal node. query returns a
 * stored box when the requested range matches the one stored at its midpoint. Otherwise it scans
 * the samples and charges the scan to a StepCounter. transform maps the samples through a list of
 * transforms into fresh arrays and builds a new tree. Several branches consult int flags resolved
 * through a bootstrap method and cached in a shared array of eight atomic cells.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Static range tree over x, y, and z samples. Each internal node covers a
 * contiguous index range split at its midpoint and keeps the bounds of that
 * range.
 */
final class SampleTree
{
	/** X coordinates. */
	final double[] xs;
	
	/** Y coordinates aligned with xs. */
	final double[] ys;
	
	/** Z coordinates aligned with xs. */
	final double[] zs;
	
	/**
	 * For the node stored at index mid, rangeStart and rangeEnd hold its inclusive bounds and
	 * boxes holds its box; each array has n-1 slots for n samples.
	 */
	final int[] rangeStart;
	final int[] rangeEnd;
	private final BoundingBox2[] boxes;
	
	/** Bounds of all samples. */
	final BoundingBox2 root;
	
	/**
	 * ys and zs must be at least as long as xs, because only xs.length sizes the tree. With no
	 * samples the root is query's box over the empty range 0..-1, which holds the two scan seeds.
	 * With one sample the root is that point and the arrays stay empty.
	 */
	SampleTree(double[] xs, double[] ys, double[] zs)
	{
		this.xs = xs;
		this.ys = ys;
		this.zs = zs;
		
		// n samples give n-1 internal nodes; max keeps an empty input at zero.
		int internalCount = Math.max(0, xs.length - 1);
		rangeStart = new int[internalCount];
		rangeEnd = new int[internalCount];
		boxes = new BoundingBox2[internalCount];
		root = xs.length == 0
			? query(0, -1, null)
			: xs.length == 1
			? new BoundingBox2(xs[0], xs[0], ys[0], ys[0], zs[0], zs[0])
			: buildNode(0, xs.length - 1);
	}
	
	/** @return Whether this uses the same samples as {@code other}. */
	boolean sameAs(SampleTree other)
	{
		boolean same;
		decided:
		{
			// The result is true only when xs, ys and zs all equal the other tree's arrays element
			// by element. Each spin loop lets control continue only once its flag returns zero.
			if(Arrays.equals(xs, other.xs) && Arrays.equals(ys, other.ys))
			{
				if(flagB() == 0)
				{
					while(true)
					{
						if(flagD() == 0)
							break;
					}
				}
				if(Arrays.equals(zs, other.zs))
				{
					if(flagA() == 0)
					{
						while(true)
						{
							if(flagC() == 0)
								break;
						}
					}
					same = true;
					break decided;
				}
			}
			// When flagB() is nonzero, false is returned directly; otherwise control reaches the
			// same final loop as the true case.
			same = false;
			if(flagB() != 0)
				return same;
		}
		while(true)
		{
			if(flagC() == 0)
				break;
		}
		return same;
	}
	
	/**
	 * Applies the transforms to copied samples, then rebuilds. The original
	 * coordinate arrays stay unchanged.
	 */
	SampleTree transform(List<Transform> ops)
	{
		// Each sample passes through the ops in list order, each op taking the previous result, so
		// an empty list yields a plain copy in new arrays.
		double[] nx = new double[xs.length];
		double[] ny = new double[xs.length];
		double[] nz = new double[xs.length];
		for(int i = 0; i < xs.length; i++)
		{
			Vec3 sample = new Vec3(xs[i], ys[i], zs[i]);
			for(var op : ops)
				sample = op.apply(sample);
			nx[i] = sample.x(); ny[i] = sample.y(); nz[i] = sample.z();
		}
		return new SampleTree(nx, ny, nz);
	}
	
	/** Recursive midpoint split; records each node's range and bounds at its midpoint index. */
	private BoundingBox2 buildNode(int start, int end)
	{
		// The unsigned shift keeps the midpoint right even when start + end overflows int. With
		// four samples, (0,3) stores at 1, (0,1) stores at 0 and (2,3) stores at 2, which fills
		// indices 0 to 2 once each.
		int mid = (start + end) >>> 1;
		// A one-sample left half is read directly and a larger one recurses, so only ranges of two
		// or more samples ever reach this method.
		boolean singletonLeft = start == mid;
		double minX, maxX, minY, maxY, minZ, maxZ;
		leftDone:
		{
			if(singletonLeft)
			{
				if(flagA() == 0)
				{
					while(true)
					{
						if(flagA() == 0)
							break;
					}
				}
				minX = maxX = xs[start];
				minY = maxY = ys[start];
				minZ = maxZ = zs[start];
			}
			else
			{
				BoundingBox2 leftBox = buildNode(start, mid);
				minX = leftBox.minX(); maxX = leftBox.maxX();
				minY = leftBox.minY(); maxY = leftBox.maxY();
				minZ = leftBox.minZ(); maxZ = leftBox.maxZ();
				if(flagD() != 0)
					break leftDone;
			}
			while(true)
			{
				if(flagB() == 0)
					break;
			}
		}
		
		// A one-sample right half folds xs[end] and its y and z in directly; otherwise the method
		// recurses on mid+1..end.
		if(mid + 1 == end)
		{
			if(flagC() == 0)
			{
				while(true)
				{
					if(flagB() == 0)
						break;
				}
			}
			double x = xs[end];
			double y = ys[end];
			double z = zs[end];
			minX = Math.min(minX, x); maxX = Math.max(maxX, x);
			minY = Math.min(minY, y); maxY = Math.max(maxY, y);
			minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
		}
		else
		{
			BoundingBox2 rightBox = buildNode(mid + 1, end);
			minX = Math.min(minX, rightBox.minX()); maxX = Math.max(maxX, rightBox.maxX());
			minY = Math.min(minY, rightBox.minY()); maxY = Math.max(maxY, rightBox.maxY());
			minZ = Math.min(minZ, rightBox.minZ()); maxZ = Math.max(maxZ, rightBox.maxZ());
		}
		
		BoundingBox2 result = new BoundingBox2(minX, maxX, minY, maxY, minZ, maxZ);
		// Storing at mid lets query find this node again by taking the midpoint of the same range.
		rangeStart[mid] = start;
		rangeEnd[mid] = end;
		boxes[mid] = result;
		return result;
	}
	
	/**
	 * Bounds of the inclusive index range; reuses a stored node when the range
	 * matches one, otherwise scans the samples and reports the scan to the counter.
	 */
	BoundingBox2 query(long start, long endInclusive, StepCounter counter)
	{
		// A single index returns that sample's point box without consulting stored nodes; start
		// must be a valid index.
		if(start == endInclusive)
		{
			if(flagC() == 0)
			{
				while(true)
				{
					if(flagB() == 0)
						break;
				}
			}
			int i = (int)start;
			return new BoundingBox2(xs[i], xs[i], ys[i], ys[i], zs[i], zs[i]);
		}
		if(start < endInclusive)
		{
			if(flagA() == 0)
			{
				while(true)
				{
					if(flagD() == 0)
						break;
				}
			}
			// Uses the same midpoint formula as buildNode, so a range that was built as a node
			// maps back to its slot. The range check rejects other ranges that share that
			// midpoint.
			int id = ((int)start + (int)endInclusive) >>> 1;
			if(id < boxes.length)
			{
				if(flagA() == 0)
				{
					while(true)
					{
						if(flagD() == 0)
							break;
					}
				}
				if(rangeStart[id] == start && rangeEnd[id] == endInclusive)
				{
					if(flagA() == 0)
					{
						while(true)
						{
							if(flagA() == 0)
								break;
						}
					}
					return boxes[id];
				}
			}
		}
		
		counted:
		{
			// Only a nonempty range that matched no stored node is charged, and the amount is
			// endInclusive - start + longC().
			if(counter != null && endInclusive >= start)
			{
				if(flagC() == 0)
				{
					while(true)
					{
						if(flagB() == 0)
							break;
					}
				}
				counter.addAs((int)(endInclusive - start + longC()));
				if(flagD() != 0)
					break counted;
			}
			while(true)
			{
				if(flagB() == 0)
					break;
			}
		}
		// The box starts from two seed constants and folds in each sample from start to
		// endInclusive. An empty range, where start > endInclusive, returns the seeds unchanged.
		double minX = doubleC();
		double maxX = doubleD();
		double minY = minX, maxY = maxX, minZ = minX, maxZ = maxX;
		// The indices are cast to int, so both ends must fit in int and lie within the arrays.
		for(int i = (int)start; i <= endInclusive; i++)
		{
			minX = Math.min(minX, xs[i]); maxX = Math.max(maxX, xs[i]);
			minY = Math.min(minY, ys[i]); maxY = Math.max(maxY, ys[i]);
			minZ = Math.min(minZ, zs[i]); maxZ = Math.max(maxZ, zs[i]);
		}
		return new BoundingBox2(minX, maxX, minY, maxY, minZ, maxZ);
	}
	
	/**
	 * On first use, resolves the int constant a through the bootstrap handle into cell 0; a
	 * LinkageError is cached and rethrown on every later call.
	 */
	private static int flagA()
	{
		ConstantCache cache = ConstantCache.cells.get(0);
		if(cache == null)
			try
			{
				cache = ConstantCache.keep(0, ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 5158220737963257031L, -2018062922), null);
			}
			catch(LinkageError error)
			{
				cache = ConstantCache.keep(0, null, error);
			}
		return (int)cache.get();
	}

	/**
	 * Cell 1 holds the Bootstraps.a handle that every constant accessor in this class uses.
	 */
	private static MethodHandle bootstrapHandle()
	{
		ConstantCache cache = ConstantCache.cells.get(1);
		if(cache == null)
			try
			{
				cache = ConstantCache.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
			}
			catch(ReflectiveOperationException error)
			{
				cache = ConstantCache.keep(1, null, ConstantCache.failure(error));
			}
			catch(LinkageError error)
			{
				cache = ConstantCache.keep(1, null, error);
			}
		return (MethodHandle)cache.get();
	}

	private static MethodType bootstrapType()
	{
		return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class});
	}

	/**
	 * Resolves constant d as an int into cell 2.
	 */
	private static int flagD()
	{
		ConstantCache cache = ConstantCache.cells.get(2);
		if(cache == null)
			try
			{
				cache = ConstantCache.keep(2, ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -3381861732952355801L, 140677127), null);
			}
			catch(LinkageError error)
			{
				cache = ConstantCache.keep(2, null, error);
			}
		return (int)cache.get();
	}

	/**
	 * Resolves constant b as an int into cell 3.
	 */
	private static int flagB()
	{
		ConstantCache cache = ConstantCache.cells.get(3);
		if(cache == null)
			try
			{
				cache = ConstantCache.keep(3, ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -8133664043704916091L, -1262768533), null);
			}
			catch(LinkageError error)
			{
				cache = ConstantCache.keep(3, null, error);
			}
		return (int)cache.get();
	}

	/**
	 * Resolves constant c as an int into cell 4.
	 */
	private static int flagC()
	{
		ConstantCache cache = ConstantCache.cells.get(4);
		if(cache == null)
			try
			{
				cache = ConstantCache.keep(4, ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 2569968837623535086L, 358496839), null);
			}
			catch(LinkageError error)
			{
				cache = ConstantCache.keep(4, null, error);
			}
		return (int)cache.get();
	}

	/**
	 * Resolves constant c as a long into cell 5; query adds it to a range width.
	 */
	private static long longC()
	{
		ConstantCache cache = ConstantCache.cells.get(5);
		if(cache == null)
			try
			{
				cache = ConstantCache.keep(5, ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, -1756040116664745379L, -673084739), null);
			}
			catch(LinkageError error)
			{
				cache = ConstantCache.keep(5, null, error);
			}
		return (long)cache.get();
	}

	/**
	 * Resolves constant c as a double into cell 6; query uses it as the starting minimum.
	 */
	private static double doubleC()
	{
		ConstantCache cache = ConstantCache.cells.get(6);
		if(cache == null)
			try
			{
				cache = ConstantCache.keep(6, ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -2774826937048329505L, -1552508542), null);
			}
			catch(LinkageError error)
			{
				cache = ConstantCache.keep(6, null, error);
			}
		return (double)cache.get();
	}

	/**
	 * Resolves constant d as a double into cell 7; query uses it as the starting maximum.
	 */
	private static double doubleD()
	{
		ConstantCache cache = ConstantCache.cells.get(7);
		if(cache == null)
			try
			{
				cache = ConstantCache.keep(7, ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -427979534852969621L, -1660741266), null);
			}
			catch(LinkageError error)
			{
				cache = ConstantCache.keep(7, null, error);
			}
		return (double)cache.get();
	}

	/** Keeps each resolved constant, or its linkage error, in its own cell. */
	private static final class ConstantCache
	{
		/**
		 * Each of the eight cells belongs to one accessor. Resolving any constant calls
		 * bootstrapHandle(), so cell 1 is filled first.
		 */
		static final AtomicReferenceArray<ConstantCache> cells = new AtomicReferenceArray<>(8);

		final Object value;

		final LinkageError error;

		ConstantCache(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static ConstantCache keep(int cell, Object value, LinkageError error)
		{
			// The first stored entry wins, even when threads resolve the same cell at the same
			// time.
			cells.compareAndSet(cell, null, new ConstantCache(value, error));
			return cells.get(cell);
		}

		Object get()
		{
			if(error != null)
				throw error;
			return value;
		}

		/**
		 * Fails unless the bootstrap returns a CallSite whose target type equals arguments[2].
		 */
		static Object site(MethodHandle bootstrap, Object ... arguments)
		{
			try
			{
				Object result = bootstrap.invokeWithArguments(arguments);
				if(!(result instanceof CallSite))
					throw new ClassCastException();
				if(!((CallSite)result).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return result;
			}
			catch(Error error)
			{
				throw error;
			}
			catch(Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object ... arguments)
		{
			try
			{
				if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				// Unboxes or checks the result against the requested type, so a mismatch becomes a
				// BootstrapMethodError.
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}
			catch(Error error)
			{
				throw error;
			}
			catch(Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps a reflective failure to the matching LinkageError subclass, or passes on a
		 * LinkageError cause unchanged.
		 */
		static LinkageError failure(ReflectiveOperationException thrown)
		{
			if(thrown.getCause() instanceof LinkageError)
				return (LinkageError)thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if(thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(thrown.getMessage());
			if(thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());
			if(thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * Rethrows any throwable without a checked declaration.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
		{
			throw (T)thrown;
		}
	}
}
