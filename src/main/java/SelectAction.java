/*
 * Reads one short from the stream, returning false on an I/O error, and later passes that value to
 * the dispatcher's select notification.
 */
import java.io.IOException;

class SelectAction extends Action {
    short value;

    boolean read(DataReader in, ArchiveLoader loader) {
        try {
            value = in.readShort();
        } catch (IOException e) {
            return false;
        }
        return true;
    }
    void apply(EventDispatcher dispatcher) {
        dispatcher.notifySelect(value);
    }
}
