import java.io.IOException;

class ReleaseAction extends TargetedAction {

    /**
     * Reads a short element index and stores that widget as the target, which may be null.
     */
    boolean read(DataReader reader, ArchiveLoader data) {
        try {
            // If readShort throws, getWidget is never called and target keeps its previous value.
            this.target = data.getWidget(reader.readShort());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void apply(EventDispatcher taker) {
        // A null target makes apply do nothing.
        if (this.target != null)
            Action.resetChain(this.target);
    }
}
