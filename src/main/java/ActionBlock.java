/*
 * Loads a count-prefixed list of actions, each made by Action.create from a short type code and
 * then reading its own operands, and run applies them in stored order to a dispatcher.
 */
import java.io.IOException;

public class ActionBlock {
    int count = 0;

    Action[] items = null;

    ActionBlock() {
    }

    void run(EventDispatcher taker) {
        for (int i = 0; i < this.count; i++)
            this.items[i].apply(taker);
    }

    boolean load(DataReader reader, ArchiveLoader data) {
        try {
            this.count = reader.readShort();
            // A count of zero or less leaves items null, and run then does nothing.
            if (this.count > 0) {
                this.items = new Action[this.count];
                for (int i = 0; i < this.count; i++) {
                    int nodetype = reader.readShort();
                    Action node = Action.create(nodetype);
                    if (!node.read(reader, data))
                        return false;
                    this.items[i] = node;
                }
                return true;
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
