import java.io.IOException;

class ImageAttribute extends TargetedAction
{
    Sprite bitmap;

    ImageAttribute()
    {
    }

    /**
     * Reads a sprite id, then skips one short. It returns false on I/O errors.
     */
    boolean read(DataReader src, ArchiveLoader aLoader)
    {
        short id;

        try
        {
            id = src.readShort();
            src.readShort();

            this.target = aLoader.getSprite(id);
            this.bitmap = aLoader.getImage(id);

            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Applies only to TiledPainter targets; any other target is ignored.
     */
    void apply(InputDispatcher input)
    {
        TiledPainter painter;

        if (this.target instanceof TiledPainter)
        {
            painter         = (TiledPainter)this.target;
            painter.surface = this.bitmap;
        }
    }
}
