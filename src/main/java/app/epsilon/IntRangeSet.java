package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import lombok.Generated;

public final class IntRangeSet {
   private static final int MARKER;
   public static final IntRangeSet EMPTY;
   static final ItemUseEntry[] EMPTY_CHUNKS;
   private final int[] values;
   private final int start;
   private final int end;
   private final int limit;

   private IntRangeSet(int[] values, int start, int end, int limit) {
      this.values = values;
      this.start = start;
      this.end = end;
      this.limit = limit;
   }

   boolean isEmpty() {
      return this.values.length == 0 && this.start == constant5();
   }

   private boolean startsAtZero() {
      return this.start == 0;
   }

   private static int clampToInt(long value) {
      return (int)Math.min(constant7(), value);
   }

   IntRangeSet shiftWithin(int base, BlockState reference, int limit, StepCounter counters) {
      if (limit <= 0) {
         return EMPTY;
      } else {
         boolean hasStart = this.start != MARKER;
         long startAbs = hasStart ? (long)base + (long)this.start : constant8();
         long endAbs = hasStart ? (long)base + (long)this.end : constant9();
         int[] clipped = reference.boundsIn(base, limit);
         if (clipped != null) {
            startAbs = startAbs <= endAbs ? Math.min(startAbs, (long)clipped[0]) : (long)clipped[0];
            endAbs = Math.max(endAbs, (long)clipped[1]);
         }

         int[] bpIn = reference.pointsIn(base, limit);
         int bpFrom = bpIn.length > 0 && bpIn[0] == 0 ? 1 : 0;
         boolean nestAtBase = base > 0 && !this.startsAtZero();
         int overlapStart = startAbs <= endAbs && startAbs < (long)limit ? (int)(Math.min(endAbs, limit - constant11()) - startAbs + constant8()) : 0;
         int[] out = new int[bpIn.length - bpFrom + (nestAtBase ? 1 : 0) + this.values.length + overlapStart];
         Budgets.charge(counters, bpIn.length + out.length);
         int idx = 0;

         for(int i = bpFrom; i < bpIn.length; ++i) {
            out[idx++] = bpIn[i];
         }

         if (nestAtBase) {
            out[idx++] = base;
         }

         int[] vals = this.values;
         int count = vals.length;

         int v;
         int i;
         for(i = 0; i < count; ++i) {
            v = vals[i];
            out[idx++] = (int)Math.min(constant12(), (long)base + (long)v);
         }

         for(i = 0; i < overlapStart; ++i) {
            out[idx++] = (int)startAbs + i;
         }

         long childStart = Math.max(startAbs, (long)limit);
         boolean childHasRange = childStart <= endAbs;
         v = 0;

         int off;
         // index of the first value that reaches the limit
         while(v < out.length && out[v] < limit) {
            ++v;
         }

         if (v == out.length) {
            if (childHasRange) {
               return new IntRangeSet(out, clampToInt(childStart), clampToInt(endAbs), limit);
            } else {
               return out.length == 0 ? EMPTY : new IntRangeSet(out, constant5(), constant0(), 0);
            }
         } else {
            if (childHasRange) {
               long cs = Math.min((long)out[v], childStart);
               off = (int)Math.min(constant13(), cs);
            } else {
               off = out[v];
            }

            long ce = Math.max(endAbs, (long)out[out.length - 1]);
            int newEnd = (int)Math.min(constant7(), ce);
            return new IntRangeSet(Arrays.copyOf(out, v), off, newEnd, limit);
         }
      }
   }

   ItemUseGroup splitAt(int base, StepCounter counters) {
      if (!this.isEmpty() && !this.startsAtZero()) {
         int n = this.values.length;
         int rangeSlot = this.start != constant1() ? 1 : 0;
         ItemUseEntry[] routes = new ItemUseEntry[n + rangeSlot];
         Budgets.charge(counters, routes.length);
         int idx = 0;
         int[] vals = this.values;
         int count = vals.length;

         for(int k = 0; k < count; ++k) {
            int v = vals[k];
            routes[idx++] = new ItemUseEntry(clampToInt((long)base + (long)v), EMPTY);
         }

         if (this.start != constant0()) {
            routes[idx] = new ItemUseEntry(clampToInt((long)base + (long)this.start), ofRange(this.end - this.start, this.limit));
         }

         return new ItemUseGroup(EMPTY, routes);
      } else {
         return new ItemUseGroup(this, EMPTY_CHUNKS);
      }
   }

   ItemUseGroup splitRange(int from, int to, StepCounter counters) {
      if (this.start == 0 && to > this.limit) {
         if (from >= to) {
            return new ItemUseGroup(ofRange(this.end, to), EMPTY_CHUNKS);
         } else {
            long dist = (long)to - (long)from;
            int full = (int)Math.min((long)this.end, dist - constant14());
            int rem = dist <= (long)this.end ? 1 : 0;
            int count = full + (rem != 0 ? 1 : 0);
            ItemUseEntry[] routes = new ItemUseEntry[count];
            Budgets.charge(counters, routes.length);

            for(int j = 1; j <= full; ++j) {
               routes[j - 1] = new ItemUseEntry(from + j, EMPTY);
            }

            if (rem != 0) {
               routes[full] = new ItemUseEntry(to, ofRange((int)((long)this.end - dist), to));
            }

            return new ItemUseGroup(EMPTY, routes);
         }
      } else {
         return new ItemUseGroup(this, EMPTY_CHUNKS);
      }
   }

   private static IntRangeSet ofRange(int end, int limit) {
      return new IntRangeSet(new int[0], 0, end, limit);
   }

   static IntRangeSet intersect(int ba, IntRangeSet a, int bb, IntRangeSet b) {
      if (a.isCovering() && b.isCovering()) {
         int minEnd = a.startsAtZero() ? a.limit : b.limit;
         if (a.startsAtZero() && b.startsAtZero()) {
            minEnd = Math.min(a.limit, b.limit);
         }

         if (!a.startsAtZero() && !b.startsAtZero()) {
            return null;
         } else if (minEnd <= 0 || Math.min(ba, bb) < minEnd) {
            return null;
         } else {
            long ce = Math.max((long)ba + (long)a.getEnd(), (long)bb + (long)b.getEnd());
            int newEnd = (int)Math.min(constant13(), ce - (long)Math.min(ba, bb));
            return new IntRangeSet(new int[0], 0, newEnd, minEnd);
         }
      } else {
         return null;
      }
   }

   static IntRangeSet union(IntRangeSet a, IntRangeSet b, StepCounter counters) {
      if (!a.equals(b) && !b.isEmpty()) {
         if (a.isEmpty()) {
            return b;
         } else if (a.startsAtZero() != b.startsAtZero()) {
            return null;
         } else {
            int s;
            int e;
            int l;
            if (a.startsAtZero()) {
               e = Math.max(a.end, b.end);
               l = Math.min(a.limit, b.limit);
               return new IntRangeSet(new int[0], 0, e, l);
            } else {
               s = a.start;
               e = a.end;
               l = a.limit;
               if (b.start != constant2()) {
                  if (s == constant2()) {
                     s = b.start;
                     e = b.end;
                     l = b.limit;
                  } else {
                     if (Math.max(s, b.start) > Math.min(e, b.end) + constant15()) {
                        return null;
                     }

                     s = Math.min(s, b.start);
                     e = Math.max(e, b.end);
                     l = Math.min(l, b.limit);
                  }
               }

               Budgets.charge(counters, a.values.length + b.values.length);
               int[] merged = new int[a.values.length + b.values.length];
               int count = 0;
               int i = 0;
               int j = 0;

               // merge both sorted value arrays, dropping duplicates
               while(i < a.values.length || j < b.values.length) {
                  int next;
                  if (j == b.values.length || i < a.values.length && a.values[i] <= b.values[j]) {
                     next = a.values[i++];
                  } else {
                     next = b.values[j++];
                  }

                  if (count == 0 || merged[count - 1] != next) {
                     merged[count++] = next;
                  }
               }

               if (s != constant0() && count > 0 && merged[count - 1] >= s) {
                  return null;
               } else {
                  return new IntRangeSet(Arrays.copyOf(merged, count), s, e, l);
               }
            }
         }
      } else {
         return a;
      }
   }

   // no explicit values, and the range is either unset or starts at zero
   private boolean isCovering() {
      return this.values.length == 0 && (this.start == constant2() || this.start == 0);
   }

   int getEnd() {
      return this.start == 0 ? this.end : 0;
   }

   boolean exceedsLimit(int x) {
      return this.start == 0 && x > this.limit;
   }

   public static boolean needsSplit(PredictionPlayer player) {
      if (player.actionHandler != null) {
         return false;
      } else {
         PlayerData pd = player.entityData;
         boolean fork = pd.attributeMap.startsAtZero();
         for (HeldItemFactory entry : (Iterable<HeldItemFactory>) pd.abilities) {
            fork |= entry.flags().startsAtZero();
         }

         if (!fork) {
            return false;
         } else {
            int x = player.triggerHandler.getTickCount(player);
            fork = pd.attributeMap.exceedsLimit(x);

            for (HeldItemFactory entry : (Iterable<HeldItemFactory>) pd.abilities) {
               fork |= entry.hasFlag(x);
            }

            return fork;
         }
      }
   }

   public static List splitNodes(PredictionPlayer player) {
      PlayerData pd = player.entityData;
      if (!needsSplit(player)) {
         return List.of(player);
      } else {
         int x = player.triggerHandler.getTickCount(player);
         pd.abilities = HeldItemFactory.resolveFlagged(pd.abilities, x, player.tracker);
         ItemUseGroup fork = pd.attributeMap.splitRange(pd.heldSlot, x, player.tracker);
         pd.attributeMap = fork.owner();
         if (fork.entries().length == 0) {
            return List.of(player);
         } else {
            List out = new ArrayList<PredictionPlayer>(1 + fork.entries().length);
            out.add(player);
            ItemUseEntry[] entries = fork.entries();
            int count = entries.length;

            for(int k = 0; k < count; ++k) {
               ItemUseEntry chunk = entries[k];
               PredictionPlayer child = player.copy();
               child.entityData.heldSlot = chunk.index();
               child.entityData.attributeMap = chunk.source();
               child.entityData.blockState = chunk.mode();
               out.add(child);
            }

            return out;
         }
      }
   }

   @Override
   @Generated
   public boolean equals(Object o) {
      if (o == this) {
         return true;
      } else if (!(o instanceof IntRangeSet)) {
         return false;
      } else {
         IntRangeSet other = (IntRangeSet)o;
         if (this.start != other.start) {
            return false;
         } else if (this.end != other.end) {
            return false;
         } else if (this.limit != other.limit) {
            return false;
         } else {
            return Arrays.equals(this.values, other.values);
         }
      }
   }

   @Override
   @Generated
   public int hashCode() {
      constant16();
      int result = 1;
      result = result * constant17() + this.start;
      result = result * constant18() + this.end;
      result = result * constant19() + this.limit;
      result = result * constant16() + Arrays.hashCode(this.values);
      return result;
   }

   static {
      MARKER = constant0();
      EMPTY = new IntRangeSet(new int[0], constant1(), constant2(), 0);
      EMPTY_CHUNKS = new ItemUseEntry[0];
   }

   private static int constant0() {
      LinkCell cell = (LinkCell)LinkCell.cells.get(0);
      if (cell == null) {
         try {
            cell = LinkCell.keep(0, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", (Class)int.class, 7279059600157565459L, 1519363911), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(0, (Object)null, error);
         }
      }

      return (Integer)cell.get();
   }

   private static MethodHandle bootstrapHandle() {
      LinkCell cell = (LinkCell)LinkCell.cells.get(1);
      if (cell != null) {
         return (MethodHandle)cell.get();
      } else {
         try {
            return (MethodHandle)LinkCell.keep(1, (Object)MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), (LinkageError)null).get();
         } catch (ReflectiveOperationException error) {
            return (MethodHandle)LinkCell.keep(1, (Object)null, LinkCell.failure(error)).get();
         } catch (LinkageError error) {
            return (MethodHandle)LinkCell.keep(1, (Object)null, error).get();
         }
      }
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE);
   }

   private static int constant1() {
      LinkCell cell = (LinkCell)LinkCell.cells.get(2);
      if (cell == null) {
         try {
            cell = LinkCell.keep(2, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", (Class)int.class, -3782590617399037650L, -2001912029), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(2, (Object)null, error);
         }
      }

      return (Integer)cell.get();
   }

   private static int constant2() {
      LinkCell cell = (LinkCell)LinkCell.cells.get(3);
      if (cell == null) {
         try {
            cell = LinkCell.keep(3, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", (Class)int.class, -1639076863119968614L, -960696542), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(3, (Object)null, error);
         }
      }

      return (Integer)cell.get();
   }

   private static int constant3() {
      LinkCell cell = (LinkCell)LinkCell.cells.get(4);
      if (cell == null) {
         try {
            cell = LinkCell.keep(4, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", (Class)int.class, 2211614765667065728L, -1836993765), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(4, (Object)null, error);
         }
      }

      return (Integer)cell.get();
   }

   private static int constant4() {
      LinkCell cell = (LinkCell)LinkCell.cells.get(5);
      if (cell == null) {
         try {
            cell = LinkCell.keep(5, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", (Class)int.class, -3030602705006285489L, 897532907), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(5, (Object)null, error);
         }
      }

      return (Integer)cell.get();
   }

   private static int constant5() {
      LinkCell cell = (LinkCell)LinkCell.cells.get(6);
      if (cell == null) {
         try {
            cell = LinkCell.keep(6, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", (Class)int.class, 5499019908794896192L, 1805821521), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(6, (Object)null, error);
         }
      }

      return (Integer)cell.get();
   }

   private static int constant6() {
      LinkCell cell = (LinkCell)LinkCell.cells.get(7);
      if (cell == null) {
         try {
            cell = LinkCell.keep(7, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", (Class)int.class, 1534921636227476084L, -1584682764), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(7, (Object)null, error);
         }
      }

      return (Integer)cell.get();
   }

   private static long constant7() {
      LinkCell cell = (LinkCell)LinkCell.cells.get(8);
      if (cell == null) {
         try {
            cell = LinkCell.keep(8, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", (Class)Long.TYPE, -8145446743855137491L, 953449755), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(8, (Object)null, error);
         }
      }

      return (Long)cell.get();
   }

   private static long constant8() {
      LinkCell cell = (LinkCell)LinkCell.cells.get(9);
      if (cell == null) {
         try {
            cell = LinkCell.keep(9, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", (Class)Long.TYPE, -3236164554968308023L, 122038580), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(9, (Object)null, error);
         }
      }

      return (Long)cell.get();
   }

   private static long constant9() {
      LinkCell cell = (LinkCell)LinkCell.cells.get(10);
      if (cell == null) {
         try {
            cell = LinkCell.keep(10, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", (Class)Long.TYPE, 9197282393203218243L, 987737175), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(10, (Object)null, error);
         }
      }

      return (Long)cell.get();
   }

   private static int constant10() {
      LinkCell cell = (LinkCell)LinkCell.cells.get(11);
      if (cell == null) {
         try {
            cell = LinkCell.keep(11, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", (Class)int.class, 144854348670153368L, 987737175), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(11, (Object)null, error);
         }
      }

      return (Integer)cell.get();
   }

   private static long constant11() {
      LinkCell cell = (LinkCell)LinkCell.cells.get(12);
      if (cell == null) {
         try {
            cell = LinkCell.keep(12, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", (Class)Long.TYPE, -6100790944297121172L, 1215409126), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(12, (Object)null, error);
         }
      }

      return (Long)cell.get();
   }

   private static long constant12() {
      LinkCell cell = (LinkCell)LinkCell.cells.get(13);
      if (cell == null) {
         try {
            cell = LinkCell.keep(13, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", (Class)Long.TYPE, -1117693566591307815L, -1936275553), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(13, (Object)null, error);
         }
      }

      return (Long)cell.get();
   }

   private static long constant13() {
      LinkCell cell = (LinkCell)LinkCell.cells.get(14);
      if (cell == null) {
         try {
            cell = LinkCell.keep(14, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", (Class)Long.TYPE, -7067731159771942484L, -1089412579), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(14, (Object)null, error);
         }
      }

      return (Long)cell.get();
   }

   private static long constant14() {
      LinkCell cell = (LinkCell)LinkCell.cells.get(15);
      if (cell == null) {
         try {
            cell = LinkCell.keep(15, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", (Class)Long.TYPE, 5583044736230971405L, 1628766514), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(15, (Object)null, error);
         }
      }

      return (Long)cell.get();
   }

   private static long constant15() {
      LinkCell cell = (LinkCell)LinkCell.cells.get(16);
      if (cell == null) {
         try {
            cell = LinkCell.keep(16, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", (Class)Long.TYPE, 7601390200692087555L, 1793944024), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(16, (Object)null, error);
         }
      }

      return (Long)cell.get();
   }

   private static int constant16() {
      LinkCell cell = (LinkCell)LinkCell.cells.get(17);
      if (cell == null) {
         try {
            cell = LinkCell.keep(17, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", (Class)int.class, 5099043339507863562L, -1379663914), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(17, (Object)null, error);
         }
      }

      return (Integer)cell.get();
   }

   private static int constant17() {
      LinkCell cell = (LinkCell)LinkCell.cells.get(18);
      if (cell == null) {
         try {
            cell = LinkCell.keep(18, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", (Class)int.class, 477768642820354771L, 498725930), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(18, (Object)null, error);
         }
      }

      return (Integer)cell.get();
   }

   private static int constant18() {
      LinkCell cell = (LinkCell)LinkCell.cells.get(19);
      if (cell == null) {
         try {
            cell = LinkCell.keep(19, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", (Class)int.class, -4959879195499943452L, 149721366), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(19, (Object)null, error);
         }
      }

      return (Integer)cell.get();
   }

   private static int constant19() {
      LinkCell cell = (LinkCell)LinkCell.cells.get(20);
      if (cell == null) {
         try {
            cell = LinkCell.keep(20, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", (Class)int.class, -7683861037883891947L, -1135193533), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(20, (Object)null, error);
         }
      }

      return (Integer)cell.get();
   }

   private static final class LinkCell {
      static final AtomicReferenceArray cells = new AtomicReferenceArray(21);
      final Object value;
      final LinkageError error;

      LinkCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (Object)null, new LinkCell(value, error));
         return (LinkCell)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... data) {
         try {
            Object made = bootstrap.invokeWithArguments(data);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(data[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... data) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)data[2]).invoke(bootstrap.invokeWithArguments(data));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException reason) {
         if (reason.getCause() instanceof LinkageError) {
            return (LinkageError)reason.getCause();
         } else {
            LinkageError out = new IncompatibleClassChangeError(reason.getMessage());
            if (reason instanceof IllegalAccessException) {
               out = new IllegalAccessError(reason.getMessage());
            }

            if (reason instanceof NoSuchMethodException) {
               out = new NoSuchMethodError(reason.getMessage());
            }

            if (reason instanceof NoSuchFieldException) {
               out = new NoSuchFieldError(reason.getMessage());
            }

            out.initCause(reason.getCause() == null ? reason : reason.getCause());
            return out;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable reason) throws T {
         throw (T)reason;
      }
   }
}
