/**
 * Dispatches UI selections, blocks and timeline events.
 */
class EventDispatcher
{
    /** Container loader */
    ArchiveLoader owner;

    /** Selection listener */
    SelectionListener listener = null;

    /** Queue handler */
    TimedEventQueue handler = null;

    /**
     * Constructor.
     */
    EventDispatcher(ArchiveLoader owner)
    {
        // The loader supplies the blocks that dispatchTo looks up by id.
        this.owner = owner;
    }

    /**
     * Set currently executing queue handler
     */
    void setHandler(TimedEventQueue handler)
    {
        // Null makes dispatchEvent drop every later timeline event until a handler is set again.
        this.handler = handler;
    }

    /**
     * Set listener to be notified as for selection events.
     */
    void setListener(SelectionListener listener)
    {
        // Null is allowed and silences selection notices.
        this.listener = listener;
    }

    /**
     * Notify ui that we have performed selection
     */
    void notifySelect(int selection)
    {
        if (this.listener != null)
        {
            // Without a listener the selection is dropped.
            listener.onSelect(selection);
        }
    }

    /**
     * Dispatch to block at specified ID.
     */
    void dispatchTo(int blockId)
    {
        /* Execute sub-block if it exists */
        ActionBlock b = owner.getBlock(blockId);
        // An unknown block id is ignored.
        if (b != null)
        {
            // The block runs with this same dispatcher, so its actions reach the same listener and
            // handler.
            b.run(this);
        }
    }

    /**
     * Queue timeline <code>timeline</code>.
     */
    void dispatchEvent(Timeline timeline, boolean immediate)
    {
        // Without a handler the event is dropped. A true immediate flag calls schedule; false
        // calls scheduleDelayed.
        if (this.handler != null)
        {
            if (immediate)
            {
                handler.schedule(timeline);
            }
            else
            {
                handler.scheduleDelayed(timeline);
            }
        }
    }
}
