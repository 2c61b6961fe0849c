import java.io.IOException;

/**
 * The blocks of actions. A block may name a widget, whose click then runs it.
 */
class BlockList {

    short count = 0;

    ActionBlock[] blocks = null;

    /**
     * Each block is a widget id (-1 for none) and the block's actions. A block naming a widget
     * that does not exist fails the read.
     */
    boolean read(DataReader reader, ArchiveLoader data) {
        try {
            this.count = reader.readShort();
            if (this.count > 0) {
                this.blocks = new ActionBlock[this.count];
                for (int i = 0; i < this.count; i++) {
                    short widgetId = reader.readShort();
                    // Any negative id means no widget; only ids of zero or more are looked up.
                    if (widgetId >= 0) {
                        Widget w = data.getWidget(widgetId);
                        if (w == null)
                            return false;
                        // The widget keeps this block's index; a later block naming the same
                        // widget replaces it.
                        w.action = i;
                    }
                    this.blocks[i] = new ActionBlock();
                    if (!this.blocks[i].load(reader, data))
                        return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    ActionBlock getBlock(int index) {
        // Out-of-range indexes, and every index when count is zero or negative, give null.
        if (index >= 0 && index < this.count)
            return this.blocks[index];
        return null;
    }
}
