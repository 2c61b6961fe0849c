/**
 * Calls a rendered object provides: loading, per-step update, main and overlay painting, and
 * reset.
 */
public interface Renderable
{
    public void load() throws InterruptedException;
    public void tick(int delta, boolean firstStep);
    public void paint(Renderer dst);
    public void paintOverlay(Renderer dst);
    public void reset();
}
