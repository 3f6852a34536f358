/*
 * The sealed result of classifying one packet: forwarded, passed through or failed.
 */
package app.epsilon;

public sealed interface ChatResult extends Verdict permits Forwarded, Passthrough, Failed {
}
