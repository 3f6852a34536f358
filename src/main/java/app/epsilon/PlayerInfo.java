package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

import lombok.Generated;

public final class PlayerInfo implements Cloneable {
   public boolean sneaking;
   public boolean flying;
   public boolean onGround;
   public boolean swimming;
   public Stage mode = Stage.NONE;
   public int ticksSinceVelocity;
   public int lastSlot;
   public int ticksSinceHit;
   public boolean gliding;
   public boolean inWater;
   public int ticksSinceTeleport;
   public boolean inLava;
   public CheckContext lastPosition;
   public Settings3 lastRotation;
   public boolean riding;
   public boolean climbing;
   public int ticksSinceJump = decodedInt0();
   public int ticksSinceFall = decodedInt1();
   public boolean levitating;
   public boolean usingItem;
   public ActionPhase gameMode = ActionPhase.NONE;
   public int ticksSinceAttack = decodedInt2();
   public boolean invulnerable;
   public boolean collidingHorizontally;
   public boolean elytraFlying;
   public boolean dead;
   public boolean sleeping;
   public boolean chunkLoaded;
   public int ticksSinceSpawn = decodedInt3();
   public BlockState vehicleType = BlockState.DEFAULT;
   public InventoryState worldType = InventoryState.DEFAULT;
   // The counters and flags of PlayerData's slot, item-use and change tracking.
   public int afterLimitCount, beforeEndCount, changeStart, degradedCount, groundTicks, resetIndex, selectCap;
   public int selectLimit, selectedSlot, slotChangeCount, trackedIndex, unattachedCount, useCount;
   public boolean atCursor, endsAtLast, flagged, hasTrailing, held, inventoryDirty, singleChange, started;


   boolean isExempt() {
      // Each spin loop runs until its decoded constant reads zero.
      if (!this.dead) {
         if (decodedInt4() == 0) {
            while (true) {
               if (decodedInt5() == 0) {
                  break;
               }
            }
         }
         if (this.ticksSinceVelocity <= 0) {
            if (decodedInt6() == 0) {
               while (true) {
                  if (decodedInt5() == 0) {
                     break;
                  }
               }
            }
            if (this.ticksSinceTeleport <= 0) {
               if (decodedInt6() == 0) {
                  while (true) {
                     if (decodedInt5() == 0) {
                        break;
                     }
                  }
               }
               if (this.ticksSinceHit <= 0) {
                  if (decodedInt6() == 0) {
                     while (true) {
                        if (decodedInt7() == 0) {
                           break;
                        }
                     }
                  }
                  if (!this.inWater && !this.inLava) {
                     if (decodedInt7() == 0) {
                        while (true) {
                           if (decodedInt7() == 0) {
                              break;
                           }
                        }
                     }
                     if (!this.gliding) {
                        return false;
                     }
                     if (decodedInt4() != 0) {
                        return true;
                     }
                  }
               }
            }
         }
      }
      while (true) {
         if (decodedInt4() == 0) {
            break;
         }
      }
      return true;
   }

   PlayerInfo copy() {
      try {
         return (PlayerInfo)super.clone();
      } catch (CloneNotSupportedException e) {
         throw new AssertionError(e);
      }
   }

   @Override
   @Generated
   public boolean equals(final Object o) {
      if (o == this) {
         if (decodedInt4() == 0) {
            while (true) {
               if (decodedInt7() == 0) {
                  return true;
               }
            }
         }
         return true;
      } else if (!(o instanceof PlayerInfo)) {
         return false;
      } else {
         PlayerInfo other = (PlayerInfo)o;
         if (this.sneaking != other.sneaking) {
            return false;
         } else if (this.flying != other.flying) {
            if (decodedInt4() == 0) {
               while (true) {
                  if (decodedInt4() == 0) {
                     return false;
                  }
               }
            }
            return false;
         } else if (this.onGround != other.onGround) {
            return false;
         } else if (this.swimming != other.swimming) {
            return false;
         } else if (this.ticksSinceVelocity != other.ticksSinceVelocity) {
            return false;
         } else if (this.lastSlot != other.lastSlot) {
            return false;
         } else if (this.ticksSinceHit != other.ticksSinceHit) {
            return false;
         } else if (this.gliding != other.gliding) {
            return false;
         } else if (this.inWater != other.inWater) {
            return false;
         } else if (this.ticksSinceTeleport != other.ticksSinceTeleport) {
            return false;
         } else if (this.inLava != other.inLava) {
            return false;
         } else if (this.riding != other.riding) {
            return false;
         } else if (this.climbing != other.climbing) {
            return false;
         } else if (this.ticksSinceJump != other.ticksSinceJump) {
            return false;
         } else if (this.ticksSinceFall != other.ticksSinceFall) {
            return false;
         } else if (this.levitating != other.levitating) {
            return false;
         } else if (this.usingItem != other.usingItem) {
            return false;
         } else if (this.ticksSinceAttack != other.ticksSinceAttack) {
            return false;
         } else if (this.invulnerable != other.invulnerable) {
            return false;
         } else if (this.collidingHorizontally != other.collidingHorizontally) {
            return false;
         } else if (this.elytraFlying != other.elytraFlying) {
            return false;
         } else if (this.dead != other.dead) {
            return false;
         } else if (this.sleeping != other.sleeping) {
            return false;
         } else if (this.chunkLoaded != other.chunkLoaded) {
            if (decodedInt5() == 0) {
               while (true) {
                  if (decodedInt7() == 0) {
                     return false;
                  }
               }
            }
            return false;
         } else if (this.ticksSinceSpawn != other.ticksSinceSpawn) {
            return false;
         } else {
            if (this.mode == null) {
               if (other.mode != null) {
                  if (decodedInt6() == 0) {
                     while (true) {
                        if (decodedInt6() == 0) {
                           return false;
                        }
                     }
                  }
                  return false;
               }
            } else if (!this.mode.equals(other.mode)) {
               return false;
            }

            if (this.lastPosition == null ? other.lastPosition != null : !this.lastPosition.equals(other.lastPosition)) {
               return false;
            }

            if (this.lastRotation == null ? other.lastRotation != null : !this.lastRotation.equals(other.lastRotation)) {
               return false;
            }

            if (this.gameMode == null) {
               if (decodedInt5() == 0) {
                  while (true) {
                     if (decodedInt5() == 0) {
                        break;
                     }
                  }
               }
               if (other.gameMode != null) {
                  return false;
               }
            } else if (!this.gameMode.equals(other.gameMode)) {
               return false;
            }

            if (this.vehicleType == null ? other.vehicleType != null : !this.vehicleType.equals(other.vehicleType)) {
               return false;
            }

            if (!this.sameTracking(other)) {
               return false;
            }

            if (this.worldType == null) {
               if (decodedInt7() == 0) {
                  while (true) {
                     if (decodedInt6() == 0) {
                        break;
                     }
                  }
               }
               if (other.worldType == null) {
                  return true;
               }
            } else if (this.worldType.equals(other.worldType)) {
               return true;
            }

            return false;
         }
      }
   }

   @Override
   @Generated
   public int hashCode() {
      decodedInt8();
      int result = 1 * decodedInt9();
      int sneakingHash;
      if (this.sneaking) {
         if (decodedInt6() == 0) {
            while (true) {
               if (decodedInt5() == 0) {
                  break;
               }
            }
         }
         sneakingHash = decodedInt10();
      } else {
         sneakingHash = decodedInt11();
      }
      result = (result + sneakingHash) * decodedInt12() + (this.flying ? decodedInt10() : decodedInt11());
      result = result * decodedInt8() + (this.onGround ? decodedInt10() : decodedInt13());
      result = result * decodedInt9() + (this.swimming ? decodedInt14() : decodedInt15());
      result = result * decodedInt9() + this.ticksSinceVelocity;
      result = result * decodedInt12() + this.lastSlot;
      result = result * decodedInt16() + this.ticksSinceHit;
      result = result * decodedInt8();
      int glidingHash;
      if (this.gliding) {
         glidingHash = decodedInt14();
         while (true) {
            if (decodedInt5() == 0) {
               break;
            }
         }
      } else {
         glidingHash = decodedInt13();
         if (decodedInt4() == 0) {
            while (true) {
               if (decodedInt5() == 0) {
                  break;
               }
            }
         }
      }
      result = (result + glidingHash) * decodedInt12() + (this.inWater ? decodedInt10() : decodedInt15());
      result = result * decodedInt16() + this.ticksSinceTeleport;
      result = result * decodedInt8() + (this.inLava ? decodedInt17() : decodedInt11());
      result = result * decodedInt16() + (this.riding ? decodedInt14() : decodedInt13());
      result = result * decodedInt8() + (this.climbing ? decodedInt10() : decodedInt15());
      result = result * decodedInt12() + this.ticksSinceJump;
      result = result * decodedInt16() + this.ticksSinceFall;
      result = result * decodedInt8() + (this.levitating ? decodedInt17() : decodedInt13());
      result = result * decodedInt9() + (this.usingItem ? decodedInt17() : decodedInt15());
      result = result * decodedInt16() + this.ticksSinceAttack;
      result = result * decodedInt8() + (this.invulnerable ? decodedInt10() : decodedInt15());
      result = result * decodedInt12() + (this.collidingHorizontally ? decodedInt14() : decodedInt18());
      result = result * decodedInt12() + (this.elytraFlying ? decodedInt19() : decodedInt11());
      result = result * decodedInt8() + (this.dead ? decodedInt10() : decodedInt11());
      result = result * decodedInt9();
      int sleepingHash;
      if (this.sleeping) {
         sleepingHash = decodedInt10();
         while (true) {
            if (decodedInt5() == 0) {
               break;
            }
         }
      } else {
         sleepingHash = decodedInt15();
         if (decodedInt5() == 0) {
            while (true) {
               if (decodedInt5() == 0) {
                  break;
               }
            }
         }
      }
      result = (result + sleepingHash) * decodedInt12();
      int chunkLoadedHash;
      if (this.chunkLoaded) {
         if (decodedInt7() == 0) {
            while (true) {
               if (decodedInt6() == 0) {
                  break;
               }
            }
         }
         chunkLoadedHash = decodedInt14();
      } else {
         chunkLoadedHash = decodedInt18();
      }
      result = (result + chunkLoadedHash) * decodedInt12() + this.ticksSinceSpawn;
      result = result * decodedInt16() + (this.mode == null ? decodedInt20() : this.mode.hashCode());
      result = result * decodedInt16() + (this.lastPosition == null ? decodedInt21() : this.lastPosition.hashCode());
      result = result * decodedInt16();
      int lastRotationHash;
      if (this.lastRotation == null) {
         if (decodedInt4() == 0) {
            while (true) {
               if (decodedInt4() == 0) {
                  break;
               }
            }
         }
         lastRotationHash = decodedInt22();
      } else {
         lastRotationHash = this.lastRotation.hashCode();
      }
      result = result + lastRotationHash;
      result = result * decodedInt9() + (this.gameMode == null ? decodedInt22() : this.gameMode.hashCode());
      result = result * decodedInt8();
      int vehicleTypeHash;
      if (this.vehicleType == null) {
         vehicleTypeHash = decodedInt22();
         while (true) {
            if (decodedInt6() == 0) {
               break;
            }
         }
      } else {
         vehicleTypeHash = this.vehicleType.hashCode();
         if (decodedInt7() == 0) {
            while (true) {
               if (decodedInt6() == 0) {
                  break;
               }
            }
         }
      }
      result = result + vehicleTypeHash;
      return (result * decodedInt16() + (this.worldType == null ? decodedInt21() : this.worldType.hashCode())) * 31 + this.trackingHash();
   }

   /** Whether the tracking counters and flags are the same as other's. */
   private boolean sameTracking(PlayerInfo other) {
      return Arrays.equals(this.trackingInts(), other.trackingInts()) && Arrays.equals(this.trackingFlags(), other.trackingFlags());
   }

   private int trackingHash() {
      return Arrays.hashCode(this.trackingInts()) * 31 + Arrays.hashCode(this.trackingFlags());
   }

   private int[] trackingInts() {
      return new int[] {this.afterLimitCount, this.beforeEndCount, this.changeStart, this.degradedCount, this.groundTicks,
         this.resetIndex, this.selectCap, this.selectLimit, this.selectedSlot, this.slotChangeCount, this.trackedIndex,
         this.unattachedCount, this.useCount};
   }

   private boolean[] trackingFlags() {
      return new boolean[] {this.atCursor, this.endsAtLast, this.flagged, this.hasTrailing, this.held, this.inventoryDirty,
         this.singleChange, this.started};
   }

   private static int decodedInt0() {
      Object linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.constant(decoderHandle0(), MethodHandles.lookup(), "a", int.class, 5812371633940394939L, 189278958), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      return (Integer)((Linkage)linked).get();
   }

   private static MethodHandle decoderHandle0() {
      Object linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", decoderType0()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)((Linkage)linked).get();
   }

   private static MethodType decoderType0() {
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class});
   }

   private static int decodedInt1() {
      Object linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.constant(decoderHandle0(), MethodHandles.lookup(), "b", int.class, 7922832212897176491L, 1204531446), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (Integer)((Linkage)linked).get();
   }

   private static int decodedInt2() {
      Object linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.constant(decoderHandle0(), MethodHandles.lookup(), "c", int.class, 2207944581868974493L, -224829352), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      return (Integer)((Linkage)linked).get();
   }

   private static int decodedInt3() {
      Object linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.constant(decoderHandle0(), MethodHandles.lookup(), "d", int.class, -2840455398917651521L, 854412150), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      return (Integer)((Linkage)linked).get();
   }

   private static int decodedInt4() {
      Object linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.constant(decoderHandle0(), MethodHandles.lookup(), "a", int.class, -3009176513194231712L, -1997895289), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      return (Integer)((Linkage)linked).get();
   }

   private static int decodedInt5() {
      Object linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.constant(decoderHandle0(), MethodHandles.lookup(), "b", int.class, -9129413296243718673L, 2106998099), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      return (Integer)((Linkage)linked).get();
   }

   private static int decodedInt6() {
      Object linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.constant(decoderHandle0(), MethodHandles.lookup(), "c", int.class, -8423927050968066559L, 735015672), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }

      return (Integer)((Linkage)linked).get();
   }

   private static int decodedInt7() {
      Object linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.constant(decoderHandle0(), MethodHandles.lookup(), "d", int.class, 1679752050860163101L, 1932484668), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }

      return (Integer)((Linkage)linked).get();
   }

   private static int decodedInt8() {
      Object linked = Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.constant(decoderHandle0(), MethodHandles.lookup(), "a", int.class, 7852681452906242473L, -2019425614), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
         }
      }

      return (Integer)((Linkage)linked).get();
   }

   private static int decodedInt9() {
      Object linked = Linkage.cells.get(10);
      if (linked == null) {
         try {
            linked = Linkage.keep(10, Linkage.constant(decoderHandle0(), MethodHandles.lookup(), "b", int.class, -1066449613439862352L, 1746646330), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(10, null, error);
         }
      }

      return (Integer)((Linkage)linked).get();
   }

   private static int decodedInt10() {
      Object linked = Linkage.cells.get(11);
      if (linked == null) {
         try {
            linked = Linkage.keep(11, Linkage.constant(decoderHandle0(), MethodHandles.lookup(), "c", int.class, 2998018107342421173L, 2126831341), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(11, null, error);
         }
      }

      return (Integer)((Linkage)linked).get();
   }

   private static int decodedInt11() {
      Object linked = Linkage.cells.get(12);
      if (linked == null) {
         try {
            linked = Linkage.keep(12, Linkage.constant(decoderHandle0(), MethodHandles.lookup(), "b", int.class, 6117990558005394478L, -1682169839), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(12, null, error);
         }
      }

      return (Integer)((Linkage)linked).get();
   }

   private static int decodedInt12() {
      Object linked = Linkage.cells.get(13);
      if (linked == null) {
         try {
            linked = Linkage.keep(13, Linkage.constant(decoderHandle0(), MethodHandles.lookup(), "c", int.class, 5827878139137787862L, -2035360628), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(13, null, error);
         }
      }

      return (Integer)((Linkage)linked).get();
   }

   private static int decodedInt13() {
      Object linked = Linkage.cells.get(14);
      if (linked == null) {
         try {
            linked = Linkage.keep(14, Linkage.constant(decoderHandle0(), MethodHandles.lookup(), "d", int.class, 4715575848868569095L, -1664757588), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(14, null, error);
         }
      }

      return (Integer)((Linkage)linked).get();
   }

   private static int decodedInt14() {
      Object linked = Linkage.cells.get(15);
      if (linked == null) {
         try {
            linked = Linkage.keep(15, Linkage.constant(decoderHandle0(), MethodHandles.lookup(), "d", int.class, -6594913903704545242L, 196964559), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(15, null, error);
         }
      }

      return (Integer)((Linkage)linked).get();
   }

   private static int decodedInt15() {
      Object linked = Linkage.cells.get(16);
      if (linked == null) {
         try {
            linked = Linkage.keep(16, Linkage.constant(decoderHandle0(), MethodHandles.lookup(), "a", int.class, 6654965094522485191L, -983242466), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(16, null, error);
         }
      }

      return (Integer)((Linkage)linked).get();
   }

   private static int decodedInt16() {
      Object linked = Linkage.cells.get(17);
      if (linked == null) {
         try {
            linked = Linkage.keep(17, Linkage.constant(decoderHandle0(), MethodHandles.lookup(), "d", int.class, 2175589063560832969L, -934160752), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(17, null, error);
         }
      }

      return (Integer)((Linkage)linked).get();
   }

   private static int decodedInt17() {
      Object linked = Linkage.cells.get(18);
      if (linked == null) {
         try {
            linked = Linkage.keep(18, Linkage.constant(decoderHandle0(), MethodHandles.lookup(), "b", int.class, 8174819077925617703L, 817183988), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(18, null, error);
         }
      }

      return (Integer)((Linkage)linked).get();
   }

   private static int decodedInt18() {
      Object linked = Linkage.cells.get(19);
      if (linked == null) {
         try {
            linked = Linkage.keep(19, Linkage.constant(decoderHandle0(), MethodHandles.lookup(), "c", int.class, -4942142426827075398L, -1319288466), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(19, null, error);
         }
      }

      return (Integer)((Linkage)linked).get();
   }

   private static int decodedInt19() {
      Object linked = Linkage.cells.get(20);
      if (linked == null) {
         try {
            linked = Linkage.keep(20, Linkage.constant(decoderHandle0(), MethodHandles.lookup(), "a", int.class, 3763655215340022886L, -475021504), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(20, null, error);
         }
      }

      return (Integer)((Linkage)linked).get();
   }

   private static int decodedInt20() {
      Object linked = Linkage.cells.get(21);
      if (linked == null) {
         try {
            linked = Linkage.keep(21, Linkage.constant(decoderHandle0(), MethodHandles.lookup(), "d", int.class, 6651219621924538963L, -766068445), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(21, null, error);
         }
      }

      return (Integer)((Linkage)linked).get();
   }

   private static int decodedInt21() {
      Object linked = Linkage.cells.get(22);
      if (linked == null) {
         try {
            linked = Linkage.keep(22, Linkage.constant(decoderHandle0(), MethodHandles.lookup(), "a", int.class, 130302207006335473L, -1174161225), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(22, null, error);
         }
      }

      return (Integer)((Linkage)linked).get();
   }

   private static int decodedInt22() {
      Object linked = Linkage.cells.get(23);
      if (linked == null) {
         try {
            linked = Linkage.keep(23, Linkage.constant(decoderHandle0(), MethodHandles.lookup(), "b", int.class, -7819945303724283124L, 722212838), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(23, null, error);
         }
      }

      return (Integer)((Linkage)linked).get();
   }

   // Caches each lazily resolved value or linkage error by slot.
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells;
      final Object value;
      final LinkageError error;

      static {
         cells = new AtomicReferenceArray<>(24);
      }

      Linkage(final Object value, final LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(final int index, final Object value, final LinkageError error) {
         cells.compareAndSet(index, null, new Linkage(value, error));
         return cells.get(index);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(final MethodHandle method, final Object... args) {
         try {
            Object result = method.invokeWithArguments(args);
            if (result instanceof CallSite) {
               if (!((CallSite)result).getTarget().type().equals(args[2])) {
                  throw new WrongMethodTypeException();
               } else {
                  return result;
               }
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(final MethodHandle method, final Object... args) {
         try {
            if (method.type().parameterCount() >= 2 && method.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)args[2]).invoke(method.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(final ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         }

         LinkageError error = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof IllegalAccessException) {
            error = new IllegalAccessError(e.getMessage());
         }

         if (e instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(e.getMessage());
         }

         if (e instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(e.getMessage());
         }

         error.initCause(e.getCause() == null ? e : e.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
         throw (T)throwable;
      }
   }
}
