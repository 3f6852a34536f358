package app.epsilon;

import java.io.Serializable;
import java.util.function.DoubleUnaryOperator;

/// A `DoubleUnaryOperator` that is also [[Serializable]].
interface DoubleIdentityOperator extends DoubleUnaryOperator, Serializable {
    /// Returns its argument unchanged.
    DoubleIdentityOperator IDENTITY = x -> x;
}
