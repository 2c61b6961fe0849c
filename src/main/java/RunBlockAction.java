/*
 * An action that reads one short and, when applied, passes it unchanged to the dispatcher's
 * dispatchTo.
 */
import java.io.IOException;

class RunBlockAction extends Action {

    short value;

    boolean read(DataReader reader, ArchiveLoader data) {
        try {
            this.value = reader.readShort();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void apply(EventDispatcher taker) {
        taker.dispatchTo(this.value);
    }
}
