/*
 * Reads a target widget and an image from an archive. When applied, it makes that image the
 * surface of the target if the target is a TiledPainter.
 */
import java.io.IOException;

class ImageAction extends TargetedAction
{
    Sprite bitmap;

    ImageAction()
    {
    }

    /**
     * Reads a widget id, then an image id. It returns false on I/O errors.
     */
    boolean read(DataReader src, ArchiveLoader aLoader)
    {
        short id, image;

        try
        {
            id = src.readShort();
            image = src.readShort();

            this.target = aLoader.getWidget(id);
            this.bitmap = aLoader.getImage(image);

            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    void apply(EventDispatcher input)
    {
        TiledPainter painter;

        // Other widget types ignore the action.
        if (this.target instanceof TiledPainter)
        {
            painter         = (TiledPainter)this.target;
            painter.surface = this.bitmap;
        }
    }
}
