/**
 * Interface for notifying a selection event
 */
public interface SelectionListener
{
    /**
     * Receives the selection value passed to EventDispatcher.notifySelect.
     */
    public abstract void onSelect(int value);
};
