import java.io.IOException;

/**
 * The fonts; each font's pages are images of the archive.
 */
class FontTable
{
    short count = 0;

    BitmapFont[] fonts = null;

    /**
     * A count, then per font its BitmapFont data and one image index per page.
     */
    boolean read(DataReader src, ArchiveLoader aLoader)
    {
        try
        {
            this.count = src.readShort();

            // With a count of zero or less the array stays null and the loop is skipped.
            if (this.count > 0)
                this.fonts = new BitmapFont[this.count];

            for (int i = 0; i < this.count; i++)
            {
                BitmapFont f = new BitmapFont();

                f.read(src);

                // Page image indexes follow each font's data in the stream, so they must be read
                // right after BitmapFont.read.
                for (int p = 0; p < f.pageCount; p++)
                    f.pages[p] = aLoader.getImage(src.readShort());

                this.fonts[i] = f;
            }

            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    BitmapFont getFont(int index)
    {
        if (index >= 0 && index < this.count)
            return this.fonts[index];

        return null;
    }
}
