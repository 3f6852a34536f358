package app.epsilon;

import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import lombok.Generated;

public final class HorseEquipmentState {

   final EntityType entityType;
   Actor saddleState;
   Actor armorState;
   private boolean saddleAllowed;
   private boolean locked;
   private boolean pinned;
   private boolean wearing;

   HorseEquipmentState(EntityType type) {
      this.saddleState = Actor.EMPTY;
      this.armorState = Actor.EMPTY;
      this.saddleAllowed = true;
      this.entityType = type;
   }

   public static boolean isSaddleable(EntityType type) {
      boolean saddleable;
      if(!type.isInstanceOf(EntityTypes.ABSTRACT_HORSE)) {
         if(intConstant0() == 0) {
            while(true) {
               if(intConstant1() == 0) {
                  break;
               }
            }
         }

         if(!type.isInstanceOf(EntityTypes.ABSTRACT_NAUTILUS)) {
            saddleable = false;
            if(intConstant2() != 0) {
               return saddleable;
            }
         } else {
            saddleable = true;
         }
      } else {
         saddleable = true;
      }

      while(true) {
         if(intConstant3() == 0) {
            break;
         }
      }

      return saddleable;
   }

   boolean isNautilus() {
      return this.entityType.isInstanceOf(EntityTypes.ABSTRACT_NAUTILUS);
   }

   boolean isLlama() {
      boolean llama;
      if(this.entityType != EntityTypes.LLAMA) {
         if(intConstant0() == 0) {
            while(true) {
               if(intConstant2() == 0) {
                  break;
               }
            }
         }

         if(this.entityType != EntityTypes.TRADER_LLAMA) {
            llama = false;
            if(intConstant1() != 0) {
               return llama;
            }
         } else {
            llama = true;
         }
      } else {
         llama = true;
      }

      while(true) {
         if(intConstant3() == 0) {
            break;
         }
      }

      return llama;
   }

   void lock() {
      this.locked = true;
   }

   void applyUpdate(StateUpdate update) {
      label1: {
         if(update.saddleAllowed() != null) {
            if(intConstant0() == 0) {
               while(true) {
                  if(intConstant2() == 0) {
                     break;
                  }
               }
            }

            this.saddleAllowed = update.saddleAllowed();
            if(intConstant1() != 0) {
               break label1;
            }
         }

         while(true) {
            if(intConstant3() == 0) {
               break;
            }
         }
      }

      if(update.pinned() != null) {
         this.pinned = update.pinned();
      }

      if(update.flags() != null) {
         if(intConstant1() == 0) {
            while(true) {
               if(intConstant3() == 0) {
                  break;
               }
            }
         }

         byte flags = update.flags();
         // nautilus and other mounts keep the flag in different bits
         int mask;
         if(this.isNautilus()) {
            if(intConstant2() == 0) {
               while(true) {
                  if(intConstant1() == 0) {
                     break;
                  }
               }
            }

            mask = intConstant4();
         } else {
            mask = intConstant5();
         }

         boolean flagSet;
         if((flags & mask) != 0) {
            if(intConstant3() == 0) {
               while(true) {
                  if(intConstant0() == 0) {
                     break;
                  }
               }
            }

            flagSet = true;
         } else {
            flagSet = false;
         }

         this.wearing = flagSet;
         if(intConstant0() != 0) {
            return;
         }
      }

      while(true) {
         if(intConstant3() == 0) {
            break;
         }
      }
   }

   void applyEquipment(Map equipment) {
      label1: {
         if(equipment.containsKey(EquipmentSlot.SADDLE)) {
            this.saddleState = ((Actor)equipment.get(EquipmentSlot.SADDLE)).copy();
            if(intConstant2() != 0) {
               break label1;
            }
         }

         while(true) {
            if(intConstant2() == 0) {
               break;
            }
         }
      }

      if(equipment.containsKey(EquipmentSlot.BODY)) {
         if(intConstant1() == 0) {
            while(true) {
               if(intConstant0() == 0) {
                  break;
               }
            }
         }

         this.armorState = ((Actor)equipment.get(EquipmentSlot.BODY)).copy();
         if(intConstant3() != 0) {
            return;
         }
      }

      while(true) {
         if(intConstant1() == 0) {
            break;
         }
      }
   }

   boolean canEquipAt(PermissionChecker pc, Actor item, int slot) {
      EquipmentSlot equipmentSlot;
      label1: {
         if(slot == 0) {
            if(intConstant0() == 0) {
               while(true) {
                  if(intConstant3() == 0) {
                     break;
                  }
               }
            }

            equipmentSlot = EquipmentSlot.SADDLE;
         } else {
            equipmentSlot = EquipmentSlot.BODY;
            if(intConstant3() != 0) {
               break label1;
            }
         }

         while(true) {
            if(intConstant0() == 0) {
               break;
            }
         }
      }

      boolean slotAllowed;
      if(this.entityType != EntityTypes.HORSE) {
         if(intConstant3() == 0) {
            while(true) {
               if(intConstant0() == 0) {
                  break;
               }
            }
         }

         if(!this.isLlama() && this.entityType != EntityTypes.SKELETON_HORSE) {
            if(intConstant2() == 0) {
               while(true) {
                  if(intConstant1() == 0) {
                     break;
                  }
               }
            }

            if(this.entityType != EntityTypes.ZOMBIE_HORSE) {
               if(this.isNautilus() || equipmentSlot == EquipmentSlot.SADDLE) {
                  if(this.saddleAllowed) {
                     if(intConstant1() == 0) {
                        while(true) {
                           if(intConstant1() == 0) {
                              break;
                           }
                        }
                     }

                     if(!this.locked && !this.pinned) {
                        if(intConstant2() == 0) {
                           while(true) {
                              if(intConstant2() == 0) {
                                 break;
                              }
                           }
                        }

                        slotAllowed = this.wearing;
                     } else {
                        slotAllowed = false;
                     }
                  } else {
                     slotAllowed = false;
                  }
               } else {
                  slotAllowed = true;
               }
            } else {
               slotAllowed = true;
            }
         } else {
            slotAllowed = true;
         }
      } else {
         slotAllowed = true;
      }

      return slotAllowed && EquipmentRules.canEquipOnEntity(pc, item, equipmentSlot, this.entityType);
   }

   boolean canUse(PermissionChecker pc, int slot) {
      EquipmentSlot equipmentSlot;
      if(slot == 0) {
         if(intConstant0() == 0) {
            while(true) {
               if(intConstant1() == 0) {
                  break;
               }
            }
         }

         equipmentSlot = EquipmentSlot.SADDLE;
      } else {
         equipmentSlot = EquipmentSlot.BODY;
      }

      boolean slotAllowed;
      label2: {
         if(this.entityType != EntityTypes.HORSE) {
            if(intConstant3() == 0) {
               while(true) {
                  if(intConstant3() == 0) {
                     break;
                  }
               }
            }

            if(!this.isLlama()) {
               if(intConstant2() == 0) {
                  while(true) {
                     if(intConstant3() == 0) {
                        break;
                     }
                  }
               }

               if(this.entityType != EntityTypes.SKELETON_HORSE && this.entityType != EntityTypes.ZOMBIE_HORSE) {
                  label5: {
                     label6: {
                        if(!this.isNautilus()) {
                           if(equipmentSlot != EquipmentSlot.SADDLE) {
                              break label5;
                           }

                           if(intConstant0() != 0) {
                              break label6;
                           }
                        }

                        while(true) {
                           if(intConstant0() == 0) {
                              break;
                           }
                        }
                     }

                     if(this.saddleAllowed && !this.locked && !this.pinned) {
                        if(intConstant0() == 0) {
                           while(true) {
                              if(intConstant3() == 0) {
                                 break;
                              }
                           }
                        }

                        if(this.wearing) {
                           if(intConstant2() != 0) {
                              slotAllowed = true;
                              break label2;
                           }

                           break label5;
                        }
                     }

                     slotAllowed = false;
                     break label2;
                  }

                  while(true) {
                     if(intConstant1() == 0) {
                        break;
                     }
                  }

                  slotAllowed = true;
               } else {
                  slotAllowed = true;
               }
            } else {
               slotAllowed = true;
            }
         } else {
            slotAllowed = true;
         }
      }

      if(!slotAllowed) {
         return false;
      }

      if(this.isNautilus()) {
         return true;
      }

      String typeName = this.entityType.getName().toString();
      if(slot == 0) {
         return pc.check(stringConstant6(), stringConstant7(), typeName);
      }

      return pc.check(stringConstant6(), stringConstant8(), typeName) || this.isLlama();
   }

   HorseEquipmentState copyWith(IdentityCache copier) {
      HorseEquipmentState copy = new HorseEquipmentState(this.entityType);
      copy.saddleState = copier.lookup(this.saddleState);
      copy.armorState = copier.lookup(this.armorState);
      copy.saddleAllowed = this.saddleAllowed;
      copy.locked = this.locked;
      copy.pinned = this.pinned;
      copy.wearing = this.wearing;
      return copy;
   }

   @Override
   @Generated
   public boolean equals(Object o) {
      if(o == this) {
         if(intConstant0() == 0) {
            while(true) {
               if(intConstant0() == 0) {
                  return true;
               }
            }
         }

         return true;
      }

      if(!(o instanceof HorseEquipmentState other)) {
         if(intConstant2() == 0) {
            while(true) {
               if(intConstant0() == 0) {
                  return false;
               }
            }
         }

         return false;
      }

      if(this.saddleAllowed != other.saddleAllowed) {
         if(intConstant1() == 0) {
            while(true) {
               if(intConstant1() == 0) {
                  return false;
               }
            }
         }

         return false;
      }

      if(this.locked != other.locked) {
         if(intConstant3() == 0) {
            while(true) {
               if(intConstant1() == 0) {
                  return false;
               }
            }
         }

         return false;
      }

      if(this.pinned != other.pinned) {
         return false;
      }

      if(this.wearing != other.wearing) {
         return false;
      }

      Object this$entityType = this.entityType;
      Object other$entityType = other.entityType;
      if(this$entityType == null ? other$entityType != null : !this$entityType.equals(other$entityType)) {
         return false;
      }

      Object this$saddleState = this.saddleState;
      Object other$saddleState = other.saddleState;
      label1: {
         if(this$saddleState == null) {
            if(other$saddleState == null) {
               break label1;
            }

            if(intConstant2() == 0) {
               while(true) {
                  if(intConstant3() == 0) {
                     break;
                  }
               }
            }
         } else {
            if(this$saddleState.equals(other$saddleState)) {
               break label1;
            }

            if(intConstant3() != 0) {
               return false;
            }
         }

         while(true) {
            if(intConstant2() == 0) {
               break;
            }
         }

         return false;
      }

      Object this$armorState = this.armorState;
      Object other$armorState = other.armorState;
      if(this$armorState == null ? other$armorState != null : !this$armorState.equals(other$armorState)) {
         return false;
      }

      return true;
   }

   @Override
   @Generated
   public int hashCode() {
      intConstant9();
      int result = 1 * intConstant10();
      int saddleAllowedHash;
      label1: {
         if(this.saddleAllowed) {
            if(intConstant2() == 0) {
               while(true) {
                  if(intConstant1() == 0) {
                     break;
                  }
               }
            }

            saddleAllowedHash = intConstant11();
         } else {
            saddleAllowedHash = intConstant12();
            if(intConstant0() != 0) {
               break label1;
            }
         }

         while(true) {
            if(intConstant2() == 0) {
               break;
            }
         }
      }

      result = (result + saddleAllowedHash) * intConstant13();
      int lockedHash;
      label2: {
         if(this.locked) {
            lockedHash = intConstant11();
         } else {
            lockedHash = intConstant12();
            if(intConstant0() != 0) {
               break label2;
            }
         }

         while(true) {
            if(intConstant1() == 0) {
               break;
            }
         }
      }

      result = ((result + lockedHash) * intConstant9() + (this.pinned ? intConstant14() : intConstant15())) * intConstant9();
      int wearingHash;
      label3: {
         if(this.wearing) {
            wearingHash = intConstant16();
         } else {
            wearingHash = intConstant17();
            if(intConstant1() != 0) {
               break label3;
            }
         }

         while(true) {
            if(intConstant3() == 0) {
               break;
            }
         }
      }

      result = result + wearingHash;
      Object $entityType = this.entityType;
      result = result * intConstant18() + ($entityType == null ? intConstant19() : $entityType.hashCode());
      Object $saddleState = this.saddleState;
      result = result * intConstant10();
      int saddleStateHash;
      if($saddleState == null) {
         if(intConstant2() == 0) {
            while(true) {
               if(intConstant2() == 0) {
                  break;
               }
            }
         }

         saddleStateHash = intConstant20();
      } else {
         saddleStateHash = $saddleState.hashCode();
      }

      result = result + saddleStateHash;
      Object $armorState = this.armorState;
      result = result * intConstant10();
      int armorStateHash;
      if($armorState == null) {
         armorStateHash = intConstant21();
      } else {
         armorStateHash = $armorState.hashCode();
         if(intConstant3() != 0) {
            return result + armorStateHash;
         }
      }

      while(true) {
         if(intConstant3() == 0) {
            break;
         }
      }

      return result + armorStateHash;
   }

   private static int intConstant0() {
      LinkageSite linked = LinkageSite.sites.get(0);
      if(linked == null) {
         try {
            linked = LinkageSite.store(0, LinkageSite.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -5667312793189331274L, 1742276360), null);
         } catch (LinkageError error) {
            linked = LinkageSite.store(0, null, error);
         }
      }

      return (int)linked.result();
   }

   private static MethodHandle bootstrapHandle0() {
      LinkageSite linked = LinkageSite.sites.get(1);
      if(linked == null) {
         try {
            linked = LinkageSite.store(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType0()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageSite.store(1, null, LinkageSite.failure(error));
         } catch (LinkageError error) {
            linked = LinkageSite.store(1, null, error);
         }
      }

      return (MethodHandle)linked.result();
   }

   private static MethodType bootstrapType0() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static int intConstant1() {
      LinkageSite linked = LinkageSite.sites.get(2);
      if(linked == null) {
         try {
            linked = LinkageSite.store(2, LinkageSite.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 4802812356785749166L, 278896319), null);
         } catch (LinkageError error) {
            linked = LinkageSite.store(2, null, error);
         }
      }

      return (int)linked.result();
   }

   private static int intConstant2() {
      LinkageSite linked = LinkageSite.sites.get(3);
      if(linked == null) {
         try {
            linked = LinkageSite.store(3, LinkageSite.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -1925400944971153216L, 1805002612), null);
         } catch (LinkageError error) {
            linked = LinkageSite.store(3, null, error);
         }
      }

      return (int)linked.result();
   }

   private static int intConstant3() {
      LinkageSite linked = LinkageSite.sites.get(4);
      if(linked == null) {
         try {
            linked = LinkageSite.store(4, LinkageSite.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 6411168413254280528L, 765203467), null);
         } catch (LinkageError error) {
            linked = LinkageSite.store(4, null, error);
         }
      }

      return (int)linked.result();
   }

   private static int intConstant4() {
      LinkageSite linked = LinkageSite.sites.get(5);
      if(linked == null) {
         try {
            linked = LinkageSite.store(5, LinkageSite.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 733631115201440226L, -1841221671), null);
         } catch (LinkageError error) {
            linked = LinkageSite.store(5, null, error);
         }
      }

      return (int)linked.result();
   }

   private static int intConstant5() {
      LinkageSite linked = LinkageSite.sites.get(6);
      if(linked == null) {
         try {
            linked = LinkageSite.store(6, LinkageSite.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 877267123060048251L, 378161687), null);
         } catch (LinkageError error) {
            linked = LinkageSite.store(6, null, error);
         }
      }

      return (int)linked.result();
   }

   private static String stringConstant6() {
      LinkageSite linked = LinkageSite.sites.get(7);
      if(linked == null) {
         try {
            linked = LinkageSite.store(7, LinkageSite.constant(bootstrapHandle1(), MethodHandles.lookup(), "", String.class, "", 324941207), null);
         } catch (LinkageError error) {
            linked = LinkageSite.store(7, null, error);
         }
      }

      return (String)linked.result();
   }

   private static MethodHandle bootstrapHandle1() {
      LinkageSite linked = LinkageSite.sites.get(8);
      if(linked == null) {
         try {
            linked = LinkageSite.store(8, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType1()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageSite.store(8, null, LinkageSite.failure(error));
         } catch (LinkageError error) {
            linked = LinkageSite.store(8, null, error);
         }
      }

      return (MethodHandle)linked.result();
   }

   private static MethodType bootstrapType1() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String stringConstant7() {
      LinkageSite linked = LinkageSite.sites.get(9);
      if(linked == null) {
         try {
            linked = LinkageSite.store(9, LinkageSite.constant(bootstrapHandle1(), MethodHandles.lookup(), "", String.class, "", 285315180), null);
         } catch (LinkageError error) {
            linked = LinkageSite.store(9, null, error);
         }
      }

      return (String)linked.result();
   }

   private static String stringConstant8() {
      LinkageSite linked = LinkageSite.sites.get(10);
      if(linked == null) {
         try {
            linked = LinkageSite.store(10, LinkageSite.constant(bootstrapHandle1(), MethodHandles.lookup(), "", String.class, "", -700393279), null);
         } catch (LinkageError error) {
            linked = LinkageSite.store(10, null, error);
         }
      }

      return (String)linked.result();
   }

   private static int intConstant9() {
      LinkageSite linked = LinkageSite.sites.get(11);
      if(linked == null) {
         try {
            linked = LinkageSite.store(11, LinkageSite.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -8661205788886770325L, -990210212), null);
         } catch (LinkageError error) {
            linked = LinkageSite.store(11, null, error);
         }
      }

      return (int)linked.result();
   }

   private static int intConstant10() {
      LinkageSite linked = LinkageSite.sites.get(12);
      if(linked == null) {
         try {
            linked = LinkageSite.store(12, LinkageSite.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -737897320345576862L, 716494831), null);
         } catch (LinkageError error) {
            linked = LinkageSite.store(12, null, error);
         }
      }

      return (int)linked.result();
   }

   private static int intConstant11() {
      LinkageSite linked = LinkageSite.sites.get(13);
      if(linked == null) {
         try {
            linked = LinkageSite.store(13, LinkageSite.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 2242461262689570537L, -1584481711), null);
         } catch (LinkageError error) {
            linked = LinkageSite.store(13, null, error);
         }
      }

      return (int)linked.result();
   }

   private static int intConstant12() {
      LinkageSite linked = LinkageSite.sites.get(14);
      if(linked == null) {
         try {
            linked = LinkageSite.store(14, LinkageSite.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -4991162038511387939L, 1885015489), null);
         } catch (LinkageError error) {
            linked = LinkageSite.store(14, null, error);
         }
      }

      return (int)linked.result();
   }

   private static int intConstant13() {
      LinkageSite linked = LinkageSite.sites.get(15);
      if(linked == null) {
         try {
            linked = LinkageSite.store(15, LinkageSite.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -3077965670931636054L, -483291679), null);
         } catch (LinkageError error) {
            linked = LinkageSite.store(15, null, error);
         }
      }

      return (int)linked.result();
   }

   private static int intConstant14() {
      LinkageSite linked = LinkageSite.sites.get(16);
      if(linked == null) {
         try {
            linked = LinkageSite.store(16, LinkageSite.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 5590555502482467248L, -1554629795), null);
         } catch (LinkageError error) {
            linked = LinkageSite.store(16, null, error);
         }
      }

      return (int)linked.result();
   }

   private static int intConstant15() {
      LinkageSite linked = LinkageSite.sites.get(17);
      if(linked == null) {
         try {
            linked = LinkageSite.store(17, LinkageSite.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 5980289614218181644L, 1369667679), null);
         } catch (LinkageError error) {
            linked = LinkageSite.store(17, null, error);
         }
      }

      return (int)linked.result();
   }

   private static int intConstant16() {
      LinkageSite linked = LinkageSite.sites.get(18);
      if(linked == null) {
         try {
            linked = LinkageSite.store(18, LinkageSite.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -3971245712623827017L, -1011233585), null);
         } catch (LinkageError error) {
            linked = LinkageSite.store(18, null, error);
         }
      }

      return (int)linked.result();
   }

   private static int intConstant17() {
      LinkageSite linked = LinkageSite.sites.get(19);
      if(linked == null) {
         try {
            linked = LinkageSite.store(19, LinkageSite.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 5541021001487447228L, 1373347647), null);
         } catch (LinkageError error) {
            linked = LinkageSite.store(19, null, error);
         }
      }

      return (int)linked.result();
   }

   private static int intConstant18() {
      LinkageSite linked = LinkageSite.sites.get(20);
      if(linked == null) {
         try {
            linked = LinkageSite.store(20, LinkageSite.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 3221727276608042205L, 1599209309), null);
         } catch (LinkageError error) {
            linked = LinkageSite.store(20, null, error);
         }
      }

      return (int)linked.result();
   }

   private static int intConstant19() {
      LinkageSite linked = LinkageSite.sites.get(21);
      if(linked == null) {
         try {
            linked = LinkageSite.store(21, LinkageSite.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 7019835649019388929L, -118933556), null);
         } catch (LinkageError error) {
            linked = LinkageSite.store(21, null, error);
         }
      }

      return (int)linked.result();
   }

   private static int intConstant20() {
      LinkageSite linked = LinkageSite.sites.get(22);
      if(linked == null) {
         try {
            linked = LinkageSite.store(22, LinkageSite.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 1301567640835182994L, 245556789), null);
         } catch (LinkageError error) {
            linked = LinkageSite.store(22, null, error);
         }
      }

      return (int)linked.result();
   }

   private static int intConstant21() {
      LinkageSite linked = LinkageSite.sites.get(23);
      if(linked == null) {
         try {
            linked = LinkageSite.store(23, LinkageSite.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -3326953466132285551L, -652162110), null);
         } catch (LinkageError error) {
            linked = LinkageSite.store(23, null, error);
         }
      }

      return (int)linked.result();
   }

   // Caches each lazily linked bootstrap value, or the error raised while linking it.
   private static final class LinkageSite {

      static final AtomicReferenceArray<LinkageSite> sites = new AtomicReferenceArray<>(24);
      final Object result;
      final LinkageError error;

      LinkageSite(Object result, LinkageError error) {
         this.result = result;
         this.error = error;
      }

      static LinkageSite store(int index, Object result, LinkageError error) {
         sites.compareAndSet(index, null, new LinkageSite(result, error));
         return sites.get(index);
      }

      Object result() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.result;
         }
      }

      static Object bootstrap(MethodHandle handle, Object... arguments) {
         try {
            Object made = handle.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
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

      static Object constant(MethodHandle handle, Object... arguments) {
         try {
            if(handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            return MethodHandles.identity((Class<?>)arguments[2]).invoke(handle.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException wrap(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
