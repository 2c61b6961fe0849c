import java.io.IOException;

class ToggleWidget extends Action
{
    Timeline    setting;
    boolean     enabled;

    ToggleWidget()
    {
    }

    /**
     * Reads an id and an on/off byte; any nonzero byte means on. Returns false on I/O errors.
     */
    boolean read(DataReader src, ArchiveLoader aLoader)
    {
        short id;

        try
        {
            id = src.readShort();

            if (src.readByte() == 0)
                this.enabled = false;
            else
                this.enabled = true;

            this.setting = aLoader.getLevel(id);

            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    void apply(InputDispatcher input)
    {
        input.dispatchEvent(this.setting, this.enabled);
    }
}
