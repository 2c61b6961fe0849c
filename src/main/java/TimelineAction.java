import java.io.IOException;

/**
 * Hands a timeline to the dispatcher, either to start at once or not.
 */
class TimelineAction extends Action
{
    Timeline    timeline;
    boolean     immediate;

    TimelineAction()
    {
    }

    /**
     * Reads a timeline id and a byte; any nonzero byte starts the timeline at once. Returns false
     * on I/O errors.
     */
    boolean read(DataReader src, ArchiveLoader aLoader)
    {
        short id;

        try
        {
            id = src.readShort();

            if (src.readByte() == 0)
                this.immediate = false;
            else
                this.immediate = true;

            // Looked up while reading, so the timeline must already be loaded.
            this.timeline = aLoader.getTimeline(id);

            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    void apply(EventDispatcher input)
    {
        input.dispatchEvent(this.timeline, this.immediate);
    }
}
