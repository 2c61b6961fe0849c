import java.io.IOException;

/**
 * The blocks of actions. A block may name a widget, whose click then runs it.
 */
class SpriteList {

    short count = 0;

    SubBlockList[] blocks = null;

    /**
     * Each block is a widget id (-1 for none) and the block's actions. A block naming a widget
     * that does not exist fails the read.
     */
    boolean read(DataReader reader, ArchiveLoader data) {
        try {
            this.count = reader.readShort();
            if (this.count > 0) {
                this.blocks = new SubBlockList[this.count];
                for (int i = 0; i < this.count; i++) {
                    short widgetId = reader.readShort();
                    if (widgetId >= 0) {
                        Widget w = data.getSprite(widgetId);
                        if (w == null)
                            return false;
                        w.action = i;
                    }
                    this.blocks[i] = new SubBlockList();
                    if (!this.blocks[i].load(reader, data))
                        return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    SubBlockList getSprite(int index) {
        if (index >= 0 && index < this.count)
            return this.blocks[index];
        return null;
    }
}
