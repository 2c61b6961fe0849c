import java.awt.Color;
import java.io.IOException;

class TintAction extends TargetedAction {
    Color color;
    boolean read(DataReader in, ArchiveLoader loader) {
        try {
            short id = in.readShort();
            // & 255 gives 0 to 255, the range Color accepts; a negative component would make the
            // constructor throw.
            int r = in.readByte() & 255;
            int g = in.readByte() & 255;
            int b = in.readByte() & 255;

            // The target is looked up by id while reading, so the widget must already be loaded.
            target = loader.getWidget(id);
            // A new Color is made on every read, even when the target is not a TintLayer.
            color = new Color(r, g, b);
        } catch (IOException e) {
            return false;
        }
        return true;
    }
    void apply(EventDispatcher dispatcher) {
        // Targets other than TintLayer ignore the colour.
        if (target instanceof TintLayer) {
            ((TintLayer)target).tint = color;
        }
    }
}
