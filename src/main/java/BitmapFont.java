/*
 * Loads a bitmap font from a stream and draws zero-terminated byte strings with it, one glyph at a
 * time, from page sprites. read fills a 256-slot glyph table indexed by unsigned byte, and every
 * draw, measure and wrap method looks glyphs up the same way. In each glyph, x1 picks the page, y1
 * and x2 offset the pen, y3 by x4 is the drawn size, y2 and x3 locate it on the page, and y4 is
 * the advance. wrapLines writes its lines into static fields shared by every font, and drawWrapped
 * and drawWrappedWobble read them right after calling it.
 */
import java.io.IOException;

public class BitmapFont
{
    public int pageCount;
    public Sprite[] pages;
    public int glyphCount;
    public Quad[] glyphs;
    public int lineHeight;

    /**
     * Created as 256 zeroed bytes by the first read that meets a glyph block.
     */
    static byte[] caseMap;
    /**
     * Number of lines the last wrapLines call stored in quads.
     */
    static int quadCount;
    /**
     * Four ints per line: scaled width, start index, exclusive end index at the break byte, and
     * the first glyph's y1. 1024 ints hold 256 lines. Every font shares this table, so each
     * wrapLines call overwrites the previous result.
     */
    static int[] quads = new int[1024];

    public BitmapFont()
    {
        this.pageCount = 0;
        this.pages = null;
        this.glyphCount = 0;
        this.glyphs = null;
        this.lineHeight = 0;
    }

    /**
     * The arrays are new, but the Sprite and Quad objects in them are shared with the original.
     * All 256 glyph slots are copied, whatever glyphCount is.
     */
    public Object clone()
    {
        BitmapFont res;

        res             = new BitmapFont();
        res.pageCount   = this.pageCount;
        res.pages       = new Sprite[this.pageCount];

        for (int i = 0; i < this.pageCount; i++)
            res.pages[i] = this.pages[i];

        res.glyphCount  = this.glyphCount;
        res.glyphs      = new Quad[256];

        for (int i = 0; i < 256; i++)
            res.glyphs[i] = this.glyphs[i];

        res.lineHeight  = this.lineHeight;

        return res;
    }

    /**
     * Reads the line height, the page count and a block count, then each block. Type 0 holds
     * glyphs and any other type is skipped. The pages array is only created here, with empty
     * slots.
     */
    void read(DataReader src) throws IOException
    {
        Quad g;
        int id;

        this.lineHeight = src.readShort();
        this.pageCount  = src.readByte();
        this.pages      = new Sprite[this.pageCount];

        // Number of blocks that follow, read unsigned.
        int maxChar = src.readByte() & 255;

        for (int i = 0; i < maxChar; i++)
        {
            int type = src.readByte() & 255;

            if (type == 0)
            {
                // Each record is one id byte and eight field bytes. A later type 0 block replaces
                // the whole table.
                this.glyphCount = (short)(src.readByte() & 255);
                this.glyphs     = new Quad[256];

                if (BitmapFont.caseMap == null)
                    BitmapFont.caseMap = new byte[256];

                for (int j = 0; j < this.glyphCount; j++)
                {
                    id  = 0xFF & src.readByte();
                    g   = this.glyphs[id] = new Quad();

                    // x1, y1 and x2 are read signed, so x1 can be negative and the offsets can be
                    // below zero. The other fields are unsigned, 0 to 255.
                    g.x1 = (short)src.readByte();
                    g.y4 = (short)(src.readByte() & 255);
                    g.y1 = (short)src.readByte();
                    g.x2 = (short)src.readByte();
                    g.y2 = (short)(src.readByte() & 255);
                    g.x3 = (short)(src.readByte() & 255);
                    g.y3 = (short)(src.readByte() & 255);
                    g.x4 = (short)(src.readByte() & 255);
                }
            }
            else
            {
                short mapEntries = (short)(src.readByte() & 255);

                // skip the entries of this block, nine bytes each
                for (int j = 0; j < mapEntries; j++)
                {
                    src.readByte();
                    src.readByte();
                    src.readByte();

                    src.readByte();
                    src.readByte();
                    src.readByte();

                    src.readByte();
                    src.readByte();
                    src.readByte();
                }
            }
        }

        // When only one case of a letter was loaded, both codes share it. If 'a' (97) is absent
        // and 'A' (65) is present, slot 97 gets the same Quad object, and the other way round.
        for (int i = 0; i < 26; i++)
        {
            if (this.glyphs[i + 97] == null && this.glyphs[i + 65] != null)
                this.glyphs[i + 97] = this.glyphs[i + 65];
            else if (this.glyphs[i + 65] == null && this.glyphs[i + 97] != null)
                this.glyphs[i + 65] = this.glyphs[i + 97];
        }

        // The same sharing for codes 192 to 220 and 224 to 252, which are also 32 apart.
        for (int i = 0; i < 29; i++)
        {
            if (this.glyphs[i + 224] == null && this.glyphs[i + 192] != null)
                this.glyphs[i + 224] = this.glyphs[i + 192];
            else if (this.glyphs[i + 192] == null && this.glyphs[i + 224] != null)
                this.glyphs[i + 192] = this.glyphs[i + 224];
        }
    }

    /**
     * Keeps the low 8 bits of each char and appends the zero byte that the draw and measure
     * methods stop at, so "Hi" becomes 3 bytes. Null gives null.
     */
    static byte[] toCString(String str)
    {
        byte[] res;

        if (str == null)
            return null;

        res = new byte[str.length() + 1];

        for (int i = 0; i < str.length(); i++)
            res[i] = (byte)str.charAt(i);

        res[str.length()] = (byte)0;

        return res;
    }

    /**
     * Draws one line per newline. The line step is field x4 of glyph 'A', not lineHeight, so it
     * needs an 'A' glyph.
     */
    void drawText(Renderer dst, byte[] str, int x, int y)
    {
        int startX;
        Quad g;

        startX = x;

        for (byte c : str)
        {
            if (c == '\0')
                break;

            if (c == '\n')
            {
                x = startX;
                y += this.glyphs[65].x4;
                continue;
            }

            // The mask maps signed bytes to 0..255, so codes above 127 reach slots 128 to 255.
            g = this.glyphs[0xFF & c];

            // Codes with no glyph are skipped and the pen does not move.
            if (g == null)
                continue;

            // The screen box is the pen plus (y1, x2), with size y3 by x4. The page box starts at
            // (y2, x3) and has the same size. A negative x1 draws nothing but still advances.
            if (g.x1 >= 0)
                dst.drawQuad(this.pages[g.x1],
                             x + g.y1,          y + g.x2,
                             x + g.y1 + g.y3,   y + g.x2 + g.x4,
                             g.y2,              g.x3,
                             g.y2 + g.y3,       g.x3 + g.x4);

            x += g.y4;
        }
    }

    /**
     * The glyph offsets, size and advance are all scaled.
     */
    void drawTextScaled(Renderer dst, byte[] str, int x, int y, float scale)
    {
        int startX;
        Quad g;

        startX = x;

        for (byte c : str)
        {
            if (c == '\0')
                break;

            if (c == '\n')
            {
                x = startX;
                y += (int)(this.glyphs[65].x4 * scale);
                continue;
            }

            g = this.glyphs[0xFF & c];

            if (g == null)
                continue;

            // Only the screen box is scaled; the page box stays in page pixels.
            if (g.x1 >= 0)
                dst.drawQuad(this.pages[g.x1],
                             x + (int)(g.y1 * scale),   y + (int)(g.x2 * scale),
                             x + (int)((g.y3 + g.y1) * scale),
                             y + (int)((g.x4 + g.x2) * scale),
                             g.y2,                      g.x3,
                             g.y2 + g.y3,               g.x3 + g.x4);

            // Each advance is truncated on its own, as in measureScaled, so the two agree. An
            // advance of 7 at scale 1.5 adds 10, not 10.5.
            x += (int)(g.y4 * scale);
        }
    }

    void drawTextWobble(Renderer dst, byte[] str, int x, int y, int wobble, float scale)
    {
        int     i, len;
        byte    c;
        Quad    g;
        int     startX;

        startX  = x;
        len     = str.length;

        for (i = 0; i < len; i++)
        {
            c = str[i];

            if (c == '\0')
                break;

            if (c == '\n')
            {
                x = (int)(startX);
                y += (int)(this.glyphs[65].x4 * scale);
                continue;
            }

            g = this.glyphs[0xFF & c];

            if (g == null)
                continue;

            int off;

            // Parity counts every byte from the start of the array, newlines and skipped codes
            // included, so the pattern continues across lines.
            if ((i & 1) == 0)
                off = wobble;
            else
                off = -wobble;

            if (g.x1 >= 0)
                dst.drawQuad(this.pages[g.x1],
                             x + (int)(g.y1 * scale),   (y + off) + (int)(g.x2 * scale),
                             x + (int)((g.y3 + g.y1) * scale),
                             (y + off) + (int)((g.x4 + g.x2) * scale),
                             g.y2,                      g.x3,
                             g.y2 + g.y3,               g.x3 + g.x4);

            x += (int)(g.y4 * scale);
        }
    }

    /**
     * Mode bit 0x40 wraps at width. Bits 0xC pick vertical placement: 4 centres, 8 aligns to the
     * bottom, anything else to the top. Bits 0x3 pick horizontal placement: 1 centres, 2 aligns
     * right, anything else left.
     */
    void drawWrapped(Renderer dst, byte[] str, int mode, int x, int y, int width, int height, float scale)
    {
        int a, b;
        int gx, gy, i;
        Quad g;

        if (str == null)
            return;

        if ((mode & 0x40) != 0)
            wrapLines(str, scale, width);
        else
            wrapLines(str, scale, 0);

        gy = y;

        switch (mode & 0xC)
        {
        case 0x4:
            // Example: height 100, lineHeight 20, three lines and scale 1 give gy = y + (100 - 60)
            // * 0.5 = y + 20.
            gy = (int)(gy + (height - this.lineHeight * quadCount * scale) * 0.5f);
            break;

        case 0x8:
            gy = (int)(gy + (height - this.lineHeight * quadCount * scale));
            break;
        }

        for (i = 0; i < quadCount; i++)
        {
            // Subtracting the first glyph's scaled y1 lines its first drawn pixel up with x.
            gx = (int)(x - quads[i * 4 + 3] * scale);

            switch (mode & 0x3)
            {
            case 0x1:
                // Widths in quads are already scaled, so width 200 and a line of 120 shift the
                // line by 40.
                gx = (int)(gx + (width - quads[i * 4 + 0]) * 0.5f);
                break;

            case 0x2:
                gx += width - quads[i * 4 + 0];
                break;

            case 0x0:
                break;
            }

            a = quads[i * 4 + 1];
            b = quads[i * 4 + 2];

            for (int j = a; j < b; j++)
            {
                g = this.glyphs[0xFF & str[j]];

                if (g == null)
                    continue;

                if (g.x1 >= 0)
                    dst.drawQuad(this.pages[g.x1],
                                 (int)(gx + g.y1 * scale),  (int)(gy + g.x2 * scale),
                                 (int)(gx + (g.y1 + g.y3) * scale), (int)(gy + (g.x2 + g.x4) * scale),
                                 g.y2, g.x3,
                                 g.y2 + g.y3, g.x3 + g.x4);

                gx = (int)(gx + g.y4 * scale);
            }

            // The zero byte ends the text. Otherwise the next line starts one scaled lineHeight
            // lower.
            if (str[b] == '\0')
                break;

            gy += (int)(this.lineHeight * scale);
        }
    }

    void drawWrappedWobble(Renderer dst, byte[] str, int mode, int x, int y, int width, int height, float scale, int wobble)
    {
        int a, b;
        int gx, gy;
        int i, j;
        byte c;
        Quad g;

        if (str == null)
            return;

        if ((mode & 0x40) != 0)
            wrapLines(str, scale, width);
        else
            wrapLines(str, scale, 0);

        gy = y;

        switch (mode & 0xC)
        {
        case 0x4:
            gy = (int)(gy + (float)(height - this.lineHeight * quadCount) * scale * 0.5f);
            break;

        case 0x8:
            gy = (int)(gy + (height - this.lineHeight * quadCount) * scale);
            break;
        }

        for (i = 0; i < quadCount; i++)
        {
            gx = (int)(x - quads[i * 4 + 3] * scale);

            switch (mode & 0x3)
            {
            case 0x1:
                gx = (int)(gx + (float)(width - quads[i * 4 + 0]) * 0.5f * scale);
                break;

            case 0x2:
                gx = (int)(gx + (width - quads[i * 4 + 0]) * scale);
                break;

            case 0x0:
                break;
            }

            a = quads[i * 4 + 1];
            b = quads[i * 4 + 2];

            for (j = a; j < b; j++)
            {
                c = str[j];
                g = this.glyphs[0xFF & c];

                if (g != null)
                {
                    if (g.x1 >= 0)
                        dst.drawQuad(this.pages[g.x1],
                                     (int)(gx + g.y1 * scale),      (int)(gy + wobble + g.x2 * scale),
                                     (int)(gx + (g.y1 + g.y3) * scale), (int)(gy + wobble + (g.x2 + g.x4) * scale),
                                     g.y2,                          g.x3,
                                     g.y2 + g.y3,                   g.x3 + g.x4);

                    gx = (int)(gx + g.y4 * scale);
                }

                // Spaces keep the current sign, so the alternation follows visible letters. Bytes
                // without a glyph still flip it, and the sign carries on into the next line.
                if (c != (byte)' ')
                    wobble = -wobble;
            }

            if (str[b] == '\0')
                break;

            gy = (int)(gy + this.lineHeight * scale);
        }
    }

    /**
     * Sums the unscaled advances y4 up to the first zero byte. Unknown codes add nothing, and an
     * empty string gives 0. It leaves out the last glyph's overhang, which wrapLines adds.
     */
    int measure(byte[] str)
    {
        int w;
        Quad g;

        w = 0;

        for (byte c : str)
        {
            if (c == '\0')
                break;

            g = this.glyphs[0xFF & c];

            if (g != null)
                w += g.y4;
        }

        return w;
    }

    int measureScaled(byte[] str, float scale)
    {
        int w;
        Quad g;

        w = 0;

        for (byte c : str)
        {
            if (c == '\0')
                break;

            g = this.glyphs[0xFF & c];

            if (g != null)
                w += (int)(g.y4 * scale);
        }

        return w;
    }

    /**
     * Splits str at newlines and, when maxWidth is nonzero, at the last space before the width
     * passes maxWidth; 0 turns wrapping off. str must hold a zero byte, because the scan runs
     * until it finds one.
     */
    void wrapLines(byte[] str, float scale, float maxWidth)
    {
        byte c;
        int a, b;
        int w;
        Quad g;

        quadCount = 0;

        b = 0;

        do
        {
            w = 0;

            byte prev = 0;

            if (maxWidth != 0.0f)
            {
                int j = -1;
                int _w = 0;

                for (a = b; (c = str[a]) != '\n'; a++)
                {
                    if ((c == '\0') || (c == (byte)'\n'))
                        break;

                    // Records the last space and the width before it, so a break there drops both
                    // the space and its advance.
                    if (c == (byte)' ')
                    {
                        j = a;
                        _w = w;
                    }

                    g = this.glyphs[0xFF & c];

                    if (g == null)
                        continue;

                    prev = c;

                    // advance
                    w = (int)(w + g.y4 * scale);

                    // A break happens when the pen, or the current glyph's right edge (advance
                    // plus y3 - y4), passes maxWidth. _w must be nonzero, so a line with no
                    // earlier space is never split. Example: maxWidth 100, advances of 40, "ab
                    // cd". Once w reaches 120, the line ends at index 2 with w 80 and 'b' as its
                    // last glyph.
                    if (((w > maxWidth) || (w + (g.y3 - g.y4) * scale > maxWidth)) && (_w != 0))
                    {
                        a = j;
                        w = _w;

                        if (a > 0)
                        {
                            prev = str[a - 1];
                            break;
                        }

                        prev = 0;
                        break;
                    }
                }
            }
            else
            {
                for (a = b; (c = str[a]) != '\n'; a++)
                {
                    if ((c == '\0') || (c == (byte)'\n'))
                        break;

                    g = this.glyphs[0xFF & c];

                    if (g == null)
                        continue;

                    prev    = c;
                    w       = (int)(w + g.y4 * scale);
                }
            }

            // add the overhang of the line's last glyph
            if (prev != '\0')
                w = (int)(w + (this.glyphs[0xFF & prev].y3 - this.glyphs[0xFF & prev].y4) * scale);

            // create autowrapped line
            quads[quadCount * 4 + 0] = w;
            quads[quadCount * 4 + 1] = b;
            quads[quadCount * 4 + 2] = a;

            // Stores the unscaled y1 of the line's first byte; the draw methods scale it.
            g = this.glyphs[0xFF & str[b]];

            if (g != null)
                quads[quadCount * 4 + 3] = g.y1;
            else
                quads[quadCount * 4 + 3] = 0;

            quadCount++;
            // Skips the break byte, so the space or newline that ended a line is never drawn.
            b = a + 1;

            // terminator? get out!
            if (str[a] == '\0')
                break;
        }
        while (true);
    }

    /**
     * Sets drawMode on every page sprite. Clones share these sprites, so they see the change too.
     */
    void setPageDrawMode(int mode)
    {
        for (int i = 0; i < this.pageCount; i++)
            this.pages[i].drawMode = mode;
    }
}
