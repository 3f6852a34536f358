/*
 * A closable scope that can be entered and given verdicts; close declares no checked exception, so
 * try-with-resources needs no catch.
 */
package app.epsilon;

public interface ScopedContext extends AutoCloseable {
   void apply(Verdict verdict);

   void enter();

   @Override
   void close();
}
