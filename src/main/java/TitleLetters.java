/**
 * Animates letters and '*' items that drift and bounce inside the widget, held in a static linked
 * list that init rebuilds. tick moves each item by its velocity times a ramping speed, reflects it
 * off a 16-pixel margin and eases a smoothed copy toward it. paint draws from the smoothed copy:
 * letters as a glyph centred on a scaled background tile, and '*' items as one frame of an image.
 */
class TitleLetters extends Widget
{
    static Glyph    particles = null;
    float           time = 0.0f;
    /**
     * Holds the glyph plus a zero terminator, so measure and drawText can take a single character.
     */
    static byte[]   glyphBuffer = new byte[2];

    TitleLetters(Widget parentWindow)
    {
        super(new Bounds(0, 0, parentWindow.size.width, parentWindow.size.height));

        init();
    }

    void addLabel(String text, int x, int y)
    {
        Glyph p;
        int a, len;

        len = text.length();
        // x is the full width here, so a is the left edge that centres len cells of 32 pixels.
        // Width 320 and 7 letters give a = 48 and a first centre at 64.
        a = (x - len * 32) >> 1;

        for (int i = 0; i < len; i++)
        {
            p           = new Glyph();
            p.glyph     = (byte)text.charAt(i);
            p.y         = y + 16;
            p.x         = (float)a + i * 32 + 16.0f;
            p.smoothX   = p.x;
            p.smoothY   = p.y;
            p.velX      = GameApplet.nextRandomFloat(2.0f) - 1.0f;
            p.velY      = GameApplet.nextRandomFloat(2.0f) - 1.0f;

            p.next      = particles;
            particles   = p;
        }
    }

    void tick(int elapsed)
    {
        Glyph p;

        super.tick(elapsed);

        // Speed grows by 0.001 per tick up to 0.05, so items reach full speed after 50 ticks.
        this.time += 0.001f;

        if (time > 0.05f)
            time = 0.05f;

        float timer = elapsed * this.time;

        p = particles;

        while (p != null)
        {
            p.x += p.velX * timer;

            // The margin of 16 is half the 32-pixel cell, which keeps each cell inside the widget.
            if (p.x < 16.0f)
            {
                p.x     = 16.0f;
                p.velX  = -p.velX;
            }
            else if (p.x > this.size.width - 16.0f)
            {
                p.x     = this.size.width - 16.0f;
                p.velX  = -p.velX;
            }

            p.y += p.velY * timer;

            if (p.y < 16.0f)
            {
                p.y     = 16.0f;
                p.velY  = -p.velY;
            }
            else if (p.y > this.size.height - 16.0f)
            {
                p.y     = this.size.height - 16.0f;
                p.velY  = -p.velY;
            }

            // update smoothed position
            p.smoothX = 0.95f * p.smoothX + 0.05f * p.x;
            p.smoothY = 0.95f * p.smoothY + 0.05f * p.y;

            p = p.next;
        }
    }

    void paint(Renderer r)
    {
        Glyph p;
        Sprite eyeImage, bkgImage;
        BitmapFont f;
        int a, x, y;

        super.paint(r);

        bkgImage = AppLauncher.game.getImage(8);
        eyeImage = AppLauncher.game.getImage(18);
        f = AppLauncher.game.getFont(0);
        glyphBuffer[1] = 0;

        p = particles;

        while (p != null)
        {
            if (p.glyph == '*')
            {
                x = (int)p.smoothX;
                y = (int)p.smoothY;

                x += position.x;
                x -= 16;

                y += position.y;
                y -= 16;

                // The frame offset cycles through 0, 32, 64 and 96 as the screen x moves through
                // each 8 pixels.
                a = ((x % 8) >> 1) * 32;

                r.drawQuad(eyeImage,
                           x,       y,
                           x + 32,  y + 32,
                           a,       0,
                           a + 32,  32);

                p = p.next;
                continue;
            }

            x = (int)(p.smoothX - 16);
            x += position.x;

            y = (int)(p.smoothY - 16);
            y += position.y;

            r.drawScaledClipped(bkgImage, x, y, 32, 32);

            glyphBuffer[0] = p.glyph;

            // Centres the glyph in a 28-pixel box, both across and down, on the 32-pixel tile.
            a   = (28 - f.measure(glyphBuffer)) >> 1;
            x   = x + a;

            a   = (28 - f.lineHeight) >> 1;
            y   = y + a;

            f.drawText(r, glyphBuffer, x, y);

            p = p.next;
        }
    }

    void init()
    {
        Glyph p;

        this.time       = 0.0f;
        particles       = null;

        // The list was cleared just above, so calling init again does not add duplicates.
        addLabel("Crystal", this.size.width, 32);
        addLabel("Squidoku", this.size.width, 96);

        for (int i = 0; i < 16; i++)
        {
            p           = new Glyph();
            p.glyph     = '*';
            p.y         = GameApplet.nextRandomFloat((float)this.size.height);
            p.x         = GameApplet.nextRandomFloat((float)this.size.width);
            p.smoothX   = p.x;
            p.smoothY   = p.y;
            p.velX      = GameApplet.nextRandomFloat(2.0f) - 1.0f;
            p.velY      = GameApplet.nextRandomFloat(2.0f) - 1.0f;

            p.next      = particles;
            particles   = p;
        }
    }

    /**
     * List node. x and y are the bouncing position; smoothX and smoothY are the lagging position
     * that is drawn.
     */
    class Glyph
    {
        Glyph   next;
        byte    glyph;
        float   x, y;
        float   smoothX, smoothY;
        float   velX, velY;
    }
}
