/*
 * Memoizes the first non-null ListPair from its wrapped supplier; a null result is not kept, so
 * the next get asks again.
 */
package app.epsilon;

import java.util.function.Supplier;

final class LazySupplier implements Supplier {
    private final Supplier supplier;
    ListPair cached;

    LazySupplier(Supplier supplier) {
        this.supplier = supplier;
    }

    @Override
    public ListPair get() {
        if (this.cached == null) {
            this.cached = (ListPair) this.supplier.get();
        }

        return this.cached;
    }
}
