import java.io.IOException;

/**
 * Action that assigns a frame to a tiled painter
 */
class FrameAction extends TargetedAction
{
    /**
     * Read element from given data reader.
     */
    boolean read(DataReader r, ArchiveLoader c)
    {
        /* Read parameters */
        try
        {
            /* Read target and frame ids */
            short z = r.readShort();
            // Reads two shorts in order: target widget id, then frame id.
            short v = r.readShort();

            /* Get target element and frame */
            this.target = c.getWidget(z);
            // Both lookups happen once at load time; every apply reuses the stored widget and
            // frame.
            this.frame = c.getFrame(v);
            return true;
        }
        catch(IOException o)
        {
            // A read error fails the whole block this action belongs to.
            return false;
        }
    }

    /**
     * Apply element
     */
    void apply(EventDispatcher e)
    {
        /* Set fallback frame of painter */
        if (this.target instanceof TiledPainter)
        {
            ((TiledPainter)this.target).fallback = this.frame;
        }
    }

    /** Frame to assign */
    Bounds frame;
}
