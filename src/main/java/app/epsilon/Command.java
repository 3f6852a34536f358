package app.epsilon;

/** One recorded step of a simulated move, read back by the solvers (see EvalContext.commands). */
public interface Command {
}
