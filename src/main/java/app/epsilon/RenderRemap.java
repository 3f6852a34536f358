/*
 * Decorates a Plotter by rewriting every shape or strip before forwarding it. The projector's
 * project runs first and the translator wraps that result, while index ranges and the flat y value
 * pass through unchanged.
 */
package app.epsilon;

record RenderRemap(YawTransform projector, Translator translator, Plotter sink) implements Plotter {
	@Override
	public void pushSegment(ShapeFunction shape, Axis xAxis, long xFrom, long xTo, Axis yAxis, long yFrom, long yTo) {
		ShapeFunction mapped = projector.project(shape);
		ShapeFunction wrapped = translator.wrapSampler(mapped);
		sink.pushSegment(wrapped, xAxis, xFrom, xTo, yAxis, yFrom, yTo);
	}

	@Override
	public void pushFlat(ShapeFunction shape, Axis xAxis, long xFrom, long xTo, float y) {
		ShapeFunction mapped = projector.project(shape);
		ShapeFunction wrapped = translator.wrapSampler(mapped);
		sink.pushFlat(wrapped, xAxis, xFrom, xTo, y);
	}

	@Override
	public void accumulate(Sampler sampler, long offset, long limit) {
		Sampler mapped = projector.project(sampler);
		// Strips are wrapped with wrapFilter, whereas shapes go through wrapSampler.
		Sampler wrapped = translator.wrapFilter(mapped);
		sink.accumulate(wrapped, offset, limit);
	}

	@Override
	public boolean isActive() {
		return sink.isActive();
	}

	@Override
	public void close() {
		sink.close();
	}

	@Override
	public StepCounter world() {
		return sink.world();
	}
}
