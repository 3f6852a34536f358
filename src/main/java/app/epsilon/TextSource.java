/*
 * Sealed set of value holders; only the four permitted types implement it.
 */
package app.epsilon;

public sealed interface TextSource
        permits ByteBox, StringValue, FloatBox, LongBox {
}
