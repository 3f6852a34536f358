package app.epsilon;

import java.util.List;

/**
 * The codec of a pipeline of predicted branches (PredictionPlayer): a branch is transformed into
 * a copy that shares nothing mutable, a large list has its block-change buffers merged (Checks),
 * work is charged to a branch's budget, and a branch whose world keeps a set of unsplit block
 * positions may stop at one of them and is split there.
 */
final class BranchCodec implements Codec {

    @Override
    public List transformAll(List items) {
        return Checks.prune(items);
    }

    @Override
    public Object transform(Object item) {
        return ((PredictionPlayer) item).copy();
    }

    @Override
    public void applyAt(Object item, int count) {
        Budgets.charge(((PredictionPlayer) item).tracker, count);
    }

    @Override
    public boolean isSkippable(Object item) {
        WorldChunk modifiers = ((PredictionPlayer) item).modifiers;
        return modifiers != null && modifiers.getWorldAccess() != null;
    }

    @Override
    public List expandBy(Object item, long position) {
        return Checks.split((PredictionPlayer) item, position);
    }
}
