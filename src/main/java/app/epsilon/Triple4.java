package app.epsilon;

/**
 * TRIPLE - 3 секции
 */
record Triple4(
    DoubleIdentityOperator left,
    DoubleIdentityOperator center,
    DoubleIdentityOperator right
) {}
