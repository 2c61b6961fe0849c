/**
 * Contract for an object that is painted in two passes and driven through states.
 */
public interface Renderable
{
    public void await() throws InterruptedException;
    public void setState(int newState, boolean waitForState);
    public void paint(Renderer dst);
    public void paintOverlay(Renderer dst);
    public void reset();
}
