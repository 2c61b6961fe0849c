/**
 * One step of a block: read from the archive, applied through the dispatcher.
 */
abstract class Action {

    /**
     * Returns false when the action's data cannot be read, which fails the whole block being
     * loaded.
     */
    abstract boolean read(DataReader reader, ArchiveLoader data);

    abstract void apply(EventDispatcher taker);

    /**
     * Makes the action of the given type number; an unknown type gives null.
     */
    static Action create(int type) {
        // Type numbers 1 to 7 each map to one action class; every other number, including 0 and
        // negatives, gives null.
        switch (type) {
            case 1:
                return new RunBlockAction();
            case 2:
                return new SelectAction();
            case 3:
                return new TimelineAction();
            case 4:
                return new ReleaseAction();
            case 5:
                return new TintAction();
            case 6:
                return new ImageAction();
            case 7:
                return new FrameAction();
            default:
                return null;
        }
    }

    /**
     * Takes the widget down from the layer it is up on; a widget that is not up stays.
     */
    static void resetChain(Widget w) {
        if (w.layer != null)
            w.release();
    }
}
