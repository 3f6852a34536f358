package app.epsilon;

import java.util.Objects;

class DelegatingSeries implements Sampler {
    final Sampler source;
    final Translator transformer;

    DelegatingSeries(Translator transformer, Sampler source) {
        this.source = source;
        // Only transformer is checked for null. A null source fails on first use.
        this.transformer = Objects.requireNonNull(transformer);
    }

    @Override
    public Vec3 sampleAt(long i, StepCounter counter) {
        return transformer.transformPoint(source.sampleAt(i, counter));
    }

    @Override
    public BoundingBox2 rangeAt(long start, long end, StepCounter counter) {
        return transformer.boundingBox(source.rangeAt(start, end, counter));
    }

    @Override
    public int count() {
        // The total includes the source's count plus the transform's own.
        return source.count() + transformer.transform.count();
    }
}
