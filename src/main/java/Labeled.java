/**
 * Anything that can describe itself in one line of text.
 */
public interface Labeled
{
    /**
     * Returns the text shown for this object, such as the applet info.
     */
    public abstract String describe();
}
