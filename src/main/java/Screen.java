/**
 * One game state: input polling, per-step update, and two render passes.
 */
abstract class Screen  {
    public abstract boolean isPressed(int dir);
    public abstract void    onKey(int code);
    public abstract void    update();

    public abstract void    render(Renderer surface);
    public abstract void    renderOverlay(Renderer surface);
}
