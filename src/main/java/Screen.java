/**
 * Contract for a game screen: a timed step, selection input, an entry hook, and separate base and
 * overlay drawing.
 */
abstract class Screen  {
    public abstract boolean step(int millis);
    public abstract void    onSelect(int value);
    public abstract void    enter();

    public abstract void    render(Renderer surface);
    public abstract void    renderOverlay(Renderer surface);
}
