/*
 * Sealed shape with exactly three permitted implementations, defaulting to the UnboundedTolerance
 * singleton, offering scaling, length and matching.
 */
package app.epsilon;

public sealed interface Shape3 
permits UnboundedTolerance, FrameRange, FrameExact {
    
    public static final Shape3 DEFAULT = UnboundedTolerance.INSTANCE;
    
    public abstract YawRanges scale(float s);
    
    public abstract float length();
    
    public abstract boolean matches(Shape3 other);
}
