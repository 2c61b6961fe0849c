class ShadedSpanBlitter extends PixelCanvas
{

    /**
     * Paste image at <code>x</code> and <code>y</code>,
     * using per-pixel depth from the source alpha bits.
     *
     * @param image image to paste
     * @param dx destination x
     * @param dy destination y
     */
    void drawImage(Sprite image, int dx, int dy)
    {
        int i;
        int sa;
        int sy, ey;
        int p, incp;

        /* Get dimensions */
        int rw = image.width;
        int rh = image.height;

        /* Set initial source and destination index */
        i = (dy * this.width) + dx;
        p = i;
        sy = 0;
        ey = i + (this.width * rh);
        incp = this.width;
        int[] data = image.pixels;

        /* Compare pixels */
        int req, ded;
        if(this.spareCount == 2)
        {
            while(p < ey)
            {
                req = p + rw;
                while(p < req)
                {
                    // The source depth is bits 24..29 of the pixel, 0..63, added to shadowAlpha. A
                    // pixel is drawn only if its top bit is set and the destination depth is at
                    // least sa.
                    sa = data[sy] >> 24 & 0x3f;
                    sa += this.shadowAlpha;
                    ded = (sa - this.alphas[p] - 1) & data[sy];
                    ded = ded >> 31;
                    this.pixels[p] += (data[sy] - this.pixels[p]) & ded;
                    // With spareCount 2 the drawn pixel's depth sa is stored. Otherwise the depth
                    // buffer is only tested.
                    this.alphas[p] += (sa - this.alphas[p]) & ded;
                    p += 1;
                    sy++;
                }
                i += incp; p = i;
            }
        }
        else
        {
            while(p < ey)
            {
                req = p + rw;
                while(p < req)
                {
                    sa = data[sy] >> 24 & 0x3f;
                    sa += this.shadowAlpha;
                    ded = (sa - this.alphas[p] - 1) & data[sy];
                    ded = ded >> 31;
                    this.pixels[p] += (data[sy] - this.pixels[p]) & ded;
                    p += 1;
                    sy++;
                }
                i += incp; p = i;
            }
        }

    }

    /**
     * Paste area from source image to destination.
     *
     * @param image image to paste
     * @param dx destination x
     * @param dy destination y
     * @param sx source x
     * @param sy source y
     * @param rw width
     * @param rh height
     */
    void drawRegion(Sprite image, int dx, int dy, int sx, int sy, int rw, int rh)
    {
        int i;
        int sp, incsp;
        int sa;
        int ey, req, ded;
        int p, incp;

        /* Set initial source and destination index */
        i = (dy * this.width) + dx;
        ey = i + (this.width * rh);
        incp = this.width;
        incsp = image.width - rw;
        p = i;
        // The source advances by image.width - rw at the end of each row to stay inside the
        // sub-rectangle.
        sp = sx + (sy * image.width);
        int[] data = image.pixels;

        if(this.spareCount == 2)
        {
            while(p < ey)
            {
                req = p + rw;
                while(p < req)
                {
                    sa = data[sp] >> 24 & 0x3f;
                    sa += this.shadowAlpha;
                    ded = (sa - this.alphas[p] - 1) & data[sp];
                    ded = ded >> 31;
                    this.pixels[p] += (data[sp] - this.pixels[p]) & ded;
                    this.alphas[p] += (sa - this.alphas[p]) & ded;
                    p += 1; sp += 1;
                }
                sp += incsp; i += incp; p = i;
            }
        }
        else
        {
            while(p < ey)
            {
                req = p + rw;
                while(p < req)
                {
                    sa = data[sp] >> 24 & 0x3f;
                    sa += this.shadowAlpha;
                    ded = (sa - this.alphas[p] - 1) & data[sp];
                    ded = ded >> 31;
                    this.pixels[p] += (data[sp] - this.pixels[p]) & ded;
                    p += 1; sp += 1;
                }
                sp += incsp; i += incp; p = i;
            }
        }
    }

    /**
     * Paste image with given x and y increment.
     * This is used by scaled rotation, which uses exact same control logic.
     *
     * @param image image to paste
     * @param dx destination x
     * @param dy destination y
     * @param rw rectangle width
     * @param rh rectangle height
     * @param xi x increment
     * @param sy source start offset, 8.8 fixed point
     * @param yi y increment
     */
    void drawScaledRegion(
        Sprite image, int dx, int dy, int rw, int rh,
        int xi, int sy, int yi)
    {
        /* Set initial source and destination index */
        int p = dx + (dy * this.width);
        int ty = p + (rh * this.width);
        int incp = this.width - rw;
        int i = 0;
        int sa;
        int sx;

        /* Source coordinates are 8.8 fixed point */
        int req, ded;
        if(this.spareCount == 2)
        {
            while(p < ty)
            {
                // i is the 8.8 row position with its fraction cleared before scaling by the width.
                // sx >> 8 is the sampled source index.
                sx = sy + ((i & 0xffffff00) * image.width);
                req = p + rw;
                while(p < req)
                {
                    sa = image.pixels[sx >> 8] >> 24 & 0x3f;
                    sa += this.shadowAlpha;
                    ded = (sa - this.alphas[p] - 1) & image.pixels[sx >> 8]; 
                    ded = ded >> 31;
                    this.pixels[p] += (image.pixels[sx >> 8] - this.pixels[p]) & ded;
                    this.alphas[p] += (sa - this.alphas[p]) & ded;
                    p += 1; sx += xi;
                }
                p += incp; i += yi;
            }
        }
        else
        {
            while(p < ty)
            {
                sx = sy + ((i & 0xffffff00) * image.width);
                req = p + rw;
                while(p < req)
                {
                    sa = image.pixels[sx >> 8] >> 24 & 0x3f;
                    sa += this.shadowAlpha;
                    ded = (sa - this.alphas[p] - 1) & image.pixels[sx >> 8]; 
                    ded = ded >> 31;
                    this.pixels[p] += (image.pixels[sx >> 8] - this.pixels[p]) & ded;
                    p += 1; sx += xi;
                }
                p += incp; i += yi;
            }
        }

    }
}
