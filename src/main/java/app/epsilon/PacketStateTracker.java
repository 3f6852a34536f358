/*
 * Tracks one round of client packets at a time: it sorts each packet into movement, interaction,
 * special or other, collects the verdict expressions submitted for it, and turns the round into a
 * ResultKind. The mark and set methods and begin() prepare per-packet flags. currentVerdict()
 * supplies a default expression. submit() either routes to submitPassive() or accumulates a
 * pending verdict, and on a finishing packet it calls finish(). finish() picks the round's
 * verdict, builds the count, sample and carried-value outputs, and clears the round accumulators.
 * Integer and long constants are decoded lazily through a bootstrap handle and cached per cell in
 * a static atomic array shared by all instances.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class PacketStateTracker {
    /**
     * Packets that begin() classifies as INTERACTION, unless an other or special mark set since
     * the last reset takes precedence.
     */
    private static final Set<PacketTypeCommon> INTERACTION_PACKETS = Set.of(PacketType.Play.Client.ATTACK, PacketType.Play.Client.INTERACT_ENTITY, PacketType.Play.Client.USE_ITEM, PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT, PacketType.Play.Client.PLAYER_DIGGING, PacketType.Play.Client.ANIMATION, PacketType.Play.Client.PUNCH, PacketType.Play.Client.PICK_ITEM_FROM_BLOCK, PacketType.Play.Client.PICK_ITEM_FROM_ENTITY, PacketType.Play.Client.SPECTATE, PacketType.Play.Client.SPECTATE_ENTITY, PacketType.Play.Client.CREATIVE_INVENTORY_ACTION, PacketType.Play.Client.CLICK_WINDOW, PacketType.Play.Client.CLICK_WINDOW_BUTTON, PacketType.Play.Client.CRAFT_RECIPE_REQUEST, PacketType.Play.Client.SLOT_STATE_CHANGE, PacketType.Play.Client.SELECT_BUNDLE_ITEM, PacketType.Play.Client.EDIT_BOOK, PacketType.Play.Client.SET_BEACON_EFFECT);
    /**
     * Packets classified as MOVEMENT; begin() checks this set before INTERACTION_PACKETS.
     */
    private static final Set<PacketTypeCommon> MOVEMENT_PACKETS = Set.of(PacketType.Play.Client.PLAYER_POSITION, PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION, PacketType.Play.Client.PLAYER_ROTATION, PacketType.Play.Client.PLAYER_FLYING, PacketType.Play.Client.VEHICLE_MOVE, PacketType.Play.Client.CLIENT_TICK_END);
    /**
     * Strongest verdict submitted while resolving; finish() prefers it over deferredVerdict unless
     * it fails to outrank it, then clears it.
     */
    private Expression pendingVerdict;
    /**
     * Fallback verdict from defer(); submitPassive() consumes it and clears it on every call, and
     * clearBits(), finish() and an EmptyExpression submit discard it.
     */
    private Expression deferredVerdict;
    /**
     * OR-accumulated across resolving submits; once true, finish() treats the round as resolved
     * and conclusive even with no verdict.
     */
    private boolean sawResult;
    /**
     * Set by mark() or by a resolving submit of a non-null expression in SPECIAL part; it selects
     * the _MARKED result kinds in finish().
     */
    private boolean marked;
    /**
     * Running maximum of count over the round's RECORDED submits; finish() reads it for lastCount
     * and then resets it.
     */
    private int highestCount = intConstant(0, "a", 4715344969196254553L, -126819344);
    private boolean highestCountFlag;
    /**
     * Bits from addBits() that survive reset(); they are moved to droppedBits by unresolved
     * passive submits or by an unresolved finish.
     */
    private int pendingBits;
    /**
     * Gathers partBits whenever a passive submit carries an expression; it masks which pending
     * bits may be dropped.
     */
    private int resolvedBits;
    /**
     * Gathers flagBits on idle resolving submits (no expression, no result flag, no deferred
     * verdict, istrue false) and feeds finish()'s drop mask.
     */
    private int idleBits;
    /**
     * Never mutated in place: each append builds a new list and finish() assigns a fresh empty
     * one, so the list handed to carriedValues or a SampleBatch is not altered here afterwards.
     */
    private List<Integer> recordedValues = List.of();
    private boolean valueSet;
    private int sampleValue = intConstant(20, "b", -6641910854262306850L, 1132115479);
    private boolean sampleFlag;
    /**
     * Grows by the list size before each append, e.g. appends onto lists of size 0, 1 and 2 add
     * 0+1+2=3; drained by takeRecordedTotal().
     */
    private long recordedTotal;
    /**
     * Only raised through Math.max in raiseCount(); reset() reinitialises it per packet.
     */
    private int count = intConstant(21, "c", -9066173442214030882L, 1026399180);
    private boolean countFlag;
    private boolean otherPart;
    private boolean specialPart;
    private int currentValue = intConstant(22, "d", -1518856300522013681L, -524901765);
    /**
     * Set by markPrimary() and markSecondary(); masks which pending bits count as idle or
     * droppable.
     */
    private int flagBits;
    /**
     * Bits added since the last reset(); copied into resolvedBits when a passive submit carries an
     * expression.
     */
    private int partBits;
    private Part part;
    /**
     * When true, currentVerdict() returns Expression.NONE regardless of part.
     */
    private boolean passive;
    private boolean resolving;
    private boolean finishing;
    private Expression lastVerdict;
    private CountRecord lastCount;
    private SampleBatch lastBatch;
    private List<Integer> carriedValues = List.of();
    /**
     * Bits taken out of pendingBits; held until takeDroppedBits() reads and clears them.
     */
    private int droppedBits;
    private static final int INITIAL_HIGHEST_COUNT = intConstant(0, "a", 4715344969196254553L, -126819344);

    /**
     * Prepares per-packet state: count, flags, part and the last* outputs. Verdicts, highestCount,
     * recordedValues and the pending, resolved and idle masks are left to clearBits() and
     * finish().
     */
    void reset() {
        this.count = intConstant(0, "a", 4715344969196254553L, -126819344);
        this.countFlag = false;
        this.otherPart = false;
        this.specialPart = false;
        this.currentValue = intConstant(20, "b", -6641910854262306850L, 1132115479);
        this.flagBits = 0;
        this.partBits = 0;
        this.lastBatch = null;
        this.carriedValues = List.of();
        this.part = Part.OTHER;
        this.passive = true;
        this.resolving = false;
        this.finishing = false;
        this.lastVerdict = null;
        this.lastCount = null;
    }

    /**
     * count never decreases within a packet: with count 3, raiseCount(2) keeps 3 but still sets
     * countFlag.
     */
    void raiseCount(int n) {
        this.count = Math.max(this.count, n);
        this.countFlag = true;
    }

    /**
     * Setting countFlag here lets currentVerdict() yield a CountRecord for an interaction even if
     * count never rose.
     */
    void markPrimary() {
        this.countFlag = true;
        this.flagBits |= intConstant(23, "c", 6966874119839031191L, -91282955);
    }

    void markSecondary() {
        this.flagBits |= intConstant(24, "d", -7072755261083521233L, -1023560869);
    }

    /**
     * pendingBits outlives reset(), whereas partBits is cleared by it; the same bits go to both.
     */
    void addBits(int n) {
        this.pendingBits |= n;
        this.partBits |= n;
    }

    /**
     * Also forgets any deferred verdict and the valueSet flag, so it starts a fresh round of bit
     * tracking.
     */
    void clearBits() {
        this.pendingBits = 0;
        this.resolvedBits = 0;
        this.idleBits = 0;
        this.droppedBits = 0;
        this.valueSet = false;
        this.deferredVerdict = null;
    }

    /**
     * Takes precedence over every other classification in the next begin().
     */
    void markOther() {
        this.otherPart = true;
    }

    void markSpecial() {
        this.specialPart = true;
    }

    /**
     * The value stored here is what the next RECORDED submit appends to recordedValues.
     */
    void setValue(int n) {
        this.currentValue = n;
        this.valueSet = true;
    }

    boolean hasValue() {
        return this.valueSet;
    }

    /**
     * The result is true when highestCountFlag is already set for the round, or when the current
     * part is INTERACTION with countFlag set; every other case returns false.
     */
    boolean isCounted() {
        boolean counted;
        result: {
            positive: {
                checked: {
                    if (!this.highestCountFlag) {
                        if (intConstant(25, "a", 5720861710915537673L, 234117723) == 0) {
                            while (intConstant(25, "a", 5720861710915537673L, 234117723) != 0) {
                            }
                        }
                        if (this.part == Part.INTERACTION) {
                            if (intConstant(26, "b", 2937023423771706951L, -2138803970) == 0) {
                                while (intConstant(27, "c", -5380308861586140231L, 984577151) != 0) {
                                }
                            }
                            if (this.countFlag) {
                                if (intConstant(28, "d", 1907426298599407252L, 861573327) != 0) {
                                    break positive;
                                }
                                break checked;
                            }
                        }
                        counted = false;
                        if (intConstant(26, "b", 2937023423771706951L, -2138803970) != 0) {
                            return counted;
                        }
                        break result;
                    }
                }
                while (intConstant(27, "c", -5380308861586140231L, 984577151) != 0) {
                }
            }
            counted = true;
        }
        while (intConstant(28, "d", 1907426298599407252L, 861573327) != 0) {
        }
        return counted;
    }

    /**
     * sampleFlag is sticky: once true it stays true until finish() builds a SampleBatch and clears
     * it.
     */
    void setSample(int n, boolean istrue) {
        this.sampleValue = n;
        this.sampleFlag |= istrue;
    }

    void mark() {
        this.marked = true;
    }

    /**
     * The wrapped record becomes the fallback verdict for the next passive submit or for finish().
     */
    void defer(LocationRecord record) {
        this.deferredVerdict = new ShapeWrapper(record);
    }

    /**
     * Precedence is otherPart, then specialPart, then the movement set, then the interaction set,
     * else OTHER. For example, ATTACK with specialPart set becomes SPECIAL.
     */
    void begin(PacketTypeCommon packettypecommon, boolean istrue, boolean resolve, boolean finishing) {
        chosen: {
            if (this.otherPart) {
                if (intConstant(25, "a", 5720861710915537673L, 234117723) == 0) {
                    while (intConstant(27, "c", -5380308861586140231L, 984577151) != 0) {
                    }
                }
                this.part = Part.OTHER;
            } else if (this.specialPart) {
                if (intConstant(26, "b", 2937023423771706951L, -2138803970) == 0) {
                    while (intConstant(28, "d", 1907426298599407252L, 861573327) != 0) {
                    }
                }
                this.part = Part.SPECIAL;
            } else if (MOVEMENT_PACKETS.contains(packettypecommon)) {
                this.part = Part.MOVEMENT;
            } else if (INTERACTION_PACKETS.contains(packettypecommon)) {
                if (intConstant(28, "d", 1907426298599407252L, 861573327) == 0) {
                    while (intConstant(27, "c", -5380308861586140231L, 984577151) != 0) {
                    }
                }
                this.part = Part.INTERACTION;
            } else {
                this.part = Part.OTHER;
                if (intConstant(26, "b", 2937023423771706951L, -2138803970) != 0) {
                    break chosen;
                }
            }
            while (intConstant(26, "b", 2937023423771706951L, -2138803970) != 0) {
            }
        }
        boolean isPassive;
        computed: {
            // passive ends as istrue || type == null; for example, begin(null, false, ...) makes
            // the packet passive.
            if (!istrue && packettypecommon != null) {
                isPassive = false;
                if (intConstant(25, "a", 5720861710915537673L, 234117723) != 0) {
                    break computed;
                }
            } else {
                isPassive = true;
            }
            while (intConstant(28, "d", 1907426298599407252L, 861573327) != 0) {
            }
        }
        this.passive = isPassive;
        this.finishing = finishing;
        // resolving ends as resolve || finishing, because both paths through the finishing branch
        // set it true.
        if (!resolve) {
            if (!finishing) {
                this.resolving = false;
                return;
            }
            if (intConstant(25, "a", 5720861710915537673L, 234117723) != 0) {
                this.resolving = true;
                return;
            }
        }
        while (intConstant(27, "c", -5380308861586140231L, 984577151) != 0) {
        }
        this.resolving = true;
    }

    boolean hasPendingVerdict() {
        return this.pendingVerdict != null;
    }

    /**
     * Chooses a default verdict. Passive gives NONE, OTHER and SPECIAL give NEUTRAL, MOVEMENT
     * gives MOVEMENT. INTERACTION gives a CountRecord when not resolving and count differs from
     * the decoded constant or countFlag is set, and NEUTRAL otherwise.
     */
    Expression currentVerdict() {
        if (this.passive) {
            if (intConstant(25, "a", 5720861710915537673L, 234117723) == 0) {
                while (intConstant(27, "c", -5380308861586140231L, 984577151) != 0) {
                }
            }
            return Expression.NONE;
        }
        Expression verdict;
        switch (this.part) {
            case OTHER:
                verdict = Expression.NEUTRAL;
                break;
            case SPECIAL:
                verdict = Expression.NEUTRAL;
                break;
            case MOVEMENT:
                verdict = Expression.MOVEMENT;
                break;
            case INTERACTION:
                check: {
                    if (!this.resolving) {
                        if (intConstant(26, "b", 2937023423771706951L, -2138803970) == 0) {
                            while (intConstant(25, "a", 5720861710915537673L, 234117723) != 0) {
                            }
                        }
                        boolean hasCount;
                        counting: {
                            if (this.count == intConstant(20, "b", -6641910854262306850L, 1132115479)) {
                                if (intConstant(27, "c", -5380308861586140231L, 984577151) == 0) {
                                    while (intConstant(28, "d", 1907426298599407252L, 861573327) != 0) {
                                    }
                                }
                                if (!this.countFlag) {
                                    hasCount = false;
                                    if (intConstant(25, "a", 5720861710915537673L, 234117723) != 0) {
                                        break counting;
                                    }
                                } else {
                                    hasCount = true;
                                }
                            } else {
                                hasCount = true;
                            }
                            while (intConstant(28, "d", 1907426298599407252L, 861573327) != 0) {
                            }
                        }
                        if (hasCount) {
                            verdict = new CountRecord(this.count, this.countFlag);
                            if (intConstant(26, "b", 2937023423771706951L, -2138803970) != 0) {
                                return verdict;
                            }
                            break;
                        }
                        if (intConstant(27, "c", -5380308861586140231L, 984577151) != 0) {
                            break check;
                        }
                    }
                    while (intConstant(25, "a", 5720861710915537673L, 234117723) != 0) {
                    }
                }
                verdict = Expression.NEUTRAL;
                break;
            default:
                // Thrown for a Part value that none of the cases name.
                throw new MatchException(null, null);
        }
        while (intConstant(28, "d", 1907426298599407252L, 861573327) != 0) {
        }
        return verdict;
    }

    /**
     * An EmptyExpression is stored as lastVerdict and clears the deferred verdict without touching
     * round state. If not resolving, the call goes to submitPassive() with resolved = expressionb
     * || expressionb0. If resolving, the result is accumulated and returned by part, or by
     * finish() for a finishing packet.
     */
    ResultKind submit(Expression expression, boolean istrue, boolean expressionb, boolean expressionb0) {
        if (expression instanceof EmptyExpression) {
            if (intConstant(26, "b", 2937023423771706951L, -2138803970) == 0) {
                while (intConstant(28, "d", 1907426298599407252L, 861573327) != 0) {
                }
            }
            this.lastVerdict = expression;
            this.deferredVerdict = null;
            return ResultKind.ACCEPTED;
        }
        if (!this.resolving) {
            boolean resolved;
            if (!expressionb && !expressionb0) {
                resolved = false;
                if (intConstant(25, "a", 5720861710915537673L, 234117723) != 0) {
                    return this.submitPassive(expression, istrue, resolved);
                }
            } else {
                resolved = true;
            }
            while (intConstant(27, "c", -5380308861586140231L, 984577151) != 0) {
            }
            return this.submitPassive(expression, istrue, resolved);
        }
        if (expression != null) {
            if (intConstant(27, "c", -5380308861586140231L, 984577151) == 0) {
                while (intConstant(25, "a", 5720861710915537673L, 234117723) != 0) {
                }
            }
            // Replaced whenever the held verdict does not outrank the new one, so ties go to the
            // newer expression.
            if (this.pendingVerdict == null || !this.pendingVerdict.outranks(expression)) {
                this.pendingVerdict = expression;
            }
        }
        boolean seen = this.sawResult;
        boolean result;
        if (!expressionb) {
            if (intConstant(27, "c", -5380308861586140231L, 984577151) == 0) {
                while (intConstant(26, "b", 2937023423771706951L, -2138803970) != 0) {
                }
            }
            result = this.deferredVerdict != null;
        } else {
            result = true;
        }
        this.sawResult = seen | result;
        this.marked |= this.part == Part.SPECIAL && expression != null;
        // A submit that brought nothing (no expression, no result flag, no deferred verdict,
        // istrue false) marks the flags seen so far as idle for finish().
        if (expression == null && !expressionb && this.deferredVerdict == null && !istrue) {
            this.idleBits |= this.flagBits;
        }
        // finishing is checked first, so the round's closing submit goes to finish() and skips the
        // interaction recording below.
        if (this.finishing) {
            return this.finish();
        } else if (this.part == Part.OTHER) {
            return ResultKind.OTHER;
        } else if (this.part == Part.SPECIAL) {
            return ResultKind.SPECIAL;
        } else if (istrue) {
            return ResultKind.ACCEPTED;
        } else if (this.part == Part.MOVEMENT) {
            if (intConstant(28, "d", 1907426298599407252L, 861573327) == 0) {
                while (intConstant(26, "b", 2937023423771706951L, -2138803970) != 0) {
                }
            }
            return ResultKind.MOVEMENT;
        } else {
            // Reached only for INTERACTION with istrue false; folds the packet's count into the
            // round maximum.
            this.highestCount = Math.max(this.highestCount, this.count);
            this.highestCountFlag |= this.countFlag;
            if (this.currentValue != intConstant(22, "d", -1518856300522013681L, -524901765)) {
                // Example: recordedValues [7, 9] and currentValue 4 adds 2 to recordedTotal and
                // makes the list [7, 9, 4].
                this.recordedTotal = this.recordedTotal + (long)this.recordedValues.size();
                ArrayList<Integer> arraylist = new ArrayList<>(this.recordedValues);
                arraylist.add(this.currentValue);
                this.recordedValues = arraylist;
                if (intConstant(26, "b", 2937023423771706951L, -2138803970) != 0) {
                    return ResultKind.RECORDED;
                }
            }
            while (intConstant(25, "a", 5720861710915537673L, 234117723) != 0) {
            }
            return ResultKind.RECORDED;
        }
    }

    /**
     * The deferred verdict is taken and cleared on every call, used only when expression is null.
     * expressionb here is the resolved flag computed by submit().
     */
    private ResultKind submitPassive(Expression expression, boolean istrue, boolean expressionb) {
        Expression expression0 = this.deferredVerdict;
        this.deferredVerdict = null;
        Expression chosen;
        choice: {
            if (expression != null) {
                if (intConstant(27, "c", -5380308861586140231L, 984577151) == 0) {
                    while (intConstant(28, "d", 1907426298599407252L, 861573327) != 0) {
                    }
                }
                chosen = expression;
            } else {
                chosen = expression0;
                if (intConstant(25, "a", 5720861710915537673L, 234117723) != 0) {
                    break choice;
                }
            }
            while (intConstant(25, "a", 5720861710915537673L, 234117723) != 0) {
            }
        }
        this.lastVerdict = chosen;
        if (expression != null) {
            // A real expression marks this packet's bits as resolved, so later drops skip them.
            this.resolvedBits |= this.partBits;
        } else if (!expressionb && expression0 == null && !istrue && this.pendingBits != 0) {
            // With no verdict from any source, bits that are both pending and flagged, filtered
            // against resolvedBits through a decoded constant, are masked out of pendingBits and
            // added to droppedBits.
            int n = this.pendingBits & this.flagBits & (this.resolvedBits ^ intConstant(22, "d", -1518856300522013681L, -524901765));
            this.pendingBits &= n ^ intConstant(0, "a", 4715344969196254553L, -126819344);
            this.droppedBits |= n;
        }
        if (this.part == Part.OTHER) {
            return ResultKind.SKIPPED;
        } else if (this.part == Part.SPECIAL) {
            ResultKind result;
            if (expression != null) {
                result = ResultKind.ACCEPTED;
            } else {
                result = ResultKind.SKIPPED;
                if (intConstant(28, "d", 1907426298599407252L, 861573327) != 0) {
                    return result;
                }
            }
            while (intConstant(27, "c", -5380308861586140231L, 984577151) != 0) {
            }
            return result;
        } else {
            // A resolved interaction with no expression still reports its count as lastVerdict,
            // unless count equals the decoded constant with countFlag unset.
            boolean interaction = expressionb && this.part == Part.INTERACTION;
            if (interaction && expression == null) {
                if (!(this.count == intConstant(21, "c", -9066173442214030882L, 1026399180) && !this.countFlag)) {
                    if (intConstant(27, "c", -5380308861586140231L, 984577151) == 0) {
                        while (intConstant(25, "a", 5720861710915537673L, 234117723) != 0) {
                        }
                    }
                    this.lastVerdict = new CountRecord(this.count, this.countFlag);
                }
            }
            // With no expression, only istrue or a resolved interaction yields ACCEPTED; e.g.
            // MOVEMENT with null expression and istrue false returns SKIPPED.
            if (expression == null) {
                if (intConstant(26, "b", 2937023423771706951L, -2138803970) == 0) {
                    while (intConstant(26, "b", 2937023423771706951L, -2138803970) != 0) {
                    }
                }
                if (!istrue) {
                    if (!interaction) {
                        return ResultKind.SKIPPED;
                    }
                    if (intConstant(28, "d", 1907426298599407252L, 861573327) != 0) {
                        return ResultKind.ACCEPTED;
                    }
                }
            }
            while (intConstant(26, "b", 2937023423771706951L, -2138803970) != 0) {
            }
            return ResultKind.ACCEPTED;
        }
    }

    /**
     * Closes the round. It picks a verdict, classifies the round as unresolved, conclusive or
     * inconclusive, emits lastCount, lastBatch or carriedValues, clears the round accumulators,
     * and returns the matching ResultKind.
     */
    private ResultKind finish() {
        Expression chosen;
        picked: {
            pending: {
                if (this.pendingVerdict != null) {
                    if (intConstant(26, "b", 2937023423771706951L, -2138803970) == 0) {
                        while (intConstant(26, "b", 2937023423771706951L, -2138803970) != 0) {
                        }
                    }
                    // The pending verdict wins only if no deferred one exists or it outranks it;
                    // otherwise the deferred verdict, possibly null, is chosen.
                    if (this.deferredVerdict == null || this.pendingVerdict.outranks(this.deferredVerdict)) {
                        chosen = this.pendingVerdict;
                        break pending;
                    }
                }
                chosen = this.deferredVerdict;
                if (intConstant(27, "c", -5380308861586140231L, 984577151) != 0) {
                    break picked;
                }
            }
            while (intConstant(26, "b", 2937023423771706951L, -2138803970) != 0) {
            }
        }
        Expression expression0 = chosen;
        boolean unresolved;
        // Unresolved means no verdict and no result seen; e.g. pending and deferred both null with
        // sawResult false.
        if (expression0 == null && !this.sawResult) {
            if (intConstant(26, "b", 2937023423771706951L, -2138803970) == 0) {
                while (intConstant(25, "a", 5720861710915537673L, 234117723) != 0) {
                }
            }
            unresolved = true;
        } else {
            unresolved = false;
        }
        boolean conclusive;
        decided: {
            // A seen result makes the round conclusive even without a verdict; otherwise the
            // verdict decides: only a visible one is conclusive.
            if (!this.sawResult && (expression0 == null || !expression0.isVisible())) {
                conclusive = false;
                if (intConstant(25, "a", 5720861710915537673L, 234117723) != 0) {
                    break decided;
                }
            } else {
                conclusive = true;
            }
            while (intConstant(27, "c", -5380308861586140231L, 984577151) != 0) {
            }
        }
        // Captured here because marked is cleared below, before the result kind is chosen.
        boolean unmarked = !this.marked;
        if (unresolved && this.pendingBits != 0) {
            // In an unresolved round, pending bits selected by idleBits and a decoded constant,
            // filtered against resolvedBits, are masked out of pendingBits and added to
            // droppedBits.
            int n0 = (intConstant(29, "b", 6283687452732248054L, -1170701227) | this.idleBits) & (this.resolvedBits ^ intConstant(21, "c", -9066173442214030882L, 1026399180));
            int n1 = this.pendingBits & n0;
            this.pendingBits &= n1 ^ intConstant(22, "d", -1518856300522013681L, -524901765);
            this.droppedBits |= n1;
        }
        this.lastVerdict = expression0;
        counted: {
            // lastCount is replaced only for a resolved round with a meaningful maximum; otherwise
            // it keeps its earlier value until reset() clears it.
            if (!unresolved && (this.highestCount != intConstant(22, "d", -1518856300522013681L, -524901765) || this.highestCountFlag)) {
                this.lastCount = new CountRecord(this.highestCount, this.highestCountFlag);
                if (intConstant(28, "d", 1907426298599407252L, 861573327) != 0) {
                    break counted;
                }
            }
            while (intConstant(25, "a", 5720861710915537673L, 234117723) != 0) {
            }
        }
        // Unresolved rounds emit their samples as a SampleBatch; resolved rounds hand the values
        // to carriedValues instead. For example, an unresolved round with values [5] builds a
        // batch and returns UNRESOLVED.
        if (unresolved && (this.sampleFlag || !this.recordedValues.isEmpty())) {
            this.lastBatch = new SampleBatch(this.sampleFlag, this.recordedValues, this.sampleValue);
            this.sampleFlag = false;
        } else if (!unresolved && !this.recordedValues.isEmpty()) {
            if (intConstant(27, "c", -5380308861586140231L, 984577151) == 0) {
                while (intConstant(27, "c", -5380308861586140231L, 984577151) != 0) {
                }
            }
            this.carriedValues = this.recordedValues;
        }
        // Clears the round accumulators so the next round starts fresh; pendingBits and
        // droppedBits are kept across rounds.
        this.pendingVerdict = null;
        this.deferredVerdict = null;
        this.sawResult = false;
        this.marked = false;
        this.highestCount = intConstant(22, "d", -1518856300522013681L, -524901765);
        this.highestCountFlag = false;
        this.resolvedBits = 0;
        this.idleBits = 0;
        this.valueSet = false;
        this.recordedValues = List.of();
        this.sampleValue = intConstant(0, "a", 4715344969196254553L, -126819344);
        if (unresolved) {
            return ResultKind.UNRESOLVED;
        }
        if (conclusive) {
            return unmarked ? ResultKind.CONCLUSIVE : ResultKind.CONCLUSIVE_MARKED;
        }
        return unmarked ? ResultKind.INCONCLUSIVE : ResultKind.INCONCLUSIVE_MARKED;
    }

    /**
     * Read-and-clear, so each dropped bit is reported once until it is dropped again.
     */
    int takeDroppedBits() {
        int n = this.droppedBits;
        this.droppedBits = 0;
        return n;
    }

    Expression lastVerdict() {
        return this.lastVerdict;
    }

    CountRecord lastCount() {
        return this.lastCount;
    }

    SampleBatch lastBatch() {
        return this.lastBatch;
    }

    /**
     * Holds the values of the last resolved round that recorded any; reset() replaces it with an
     * empty list.
     */
    List<Integer> carriedValues() {
        return this.carriedValues;
    }

    /**
     * Read-and-reset to a decoded constant, so the total covers only appends since the previous
     * call.
     */
    long takeRecordedTotal() {
        long n = this.recordedTotal;
        this.recordedTotal = longConstant(30, "d", 7783913047197967850L, -2054057664);
        return n;
    }

    /**
     * The first decoding for a cell is cached, so later calls with the same cell return it
     * whatever name, key or salt they pass.
     */
    private static int intConstant(int cell, String name, long key, int salt) {
        return (int) constant(cell, name, int.class, key, salt);
    }

    private static long longConstant(int cell, String name, long key, int salt) {
        return (long) constant(cell, name, long.class, key, salt);
    }

    // Decodes an encoded constant once through the bootstrap method and caches the value or failure per cell.
    private static Object constant(int cell, String name, Class<?> type, long key, int salt) {
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                // If two threads decode the same cell at once, keep() stores only the first
                // Linkage and both return that one.
                linked = Linkage.keep(cell,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), name, type, key, salt), null);
            } catch (LinkageError error) {
                // Failures are cached too, so every later call for this cell rethrows the same
                // LinkageError without retrying.
                linked = Linkage.keep(cell, null, error);
            }
        }
        return linked.get();
    }

    /**
     * Cell 1 caches the handle to ConstantBootstrap.a; none of the constant calls here use cell 1,
     * so the two never collide.
     */
    private static MethodHandle bootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into a matching LinkageError so they can be
                // cached and rethrown as unchecked errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The parameter order (Lookup, String, Class, long, int) matches the arguments constant()
     * passes after the lookup.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * One immutable cell entry holding either a decoded value or the error its decoding raised;
     * the 31 slots cover cells 0 through 30.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(31);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first store land, and reading the slot back
         * returns that winner even to a thread whose store lost.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error takes precedence and is rethrown on every read.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks that the handle takes at least two parameters with a leading Lookup, then invokes
         * it. It passes the result through an identity handle for the requested type in
         * arguments[2], so a result of the wrong type fails. Errors propagate unchanged; any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Reuses a LinkageError cause if present. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error counterparts, with
         * IncompatibleClassChangeError for the rest, and attaches the underlying cause or the
         * exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
    }
}
