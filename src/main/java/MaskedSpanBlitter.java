/* Masked blitter.
 * Copies only source pixels that have the most significant bit set
 * and whose destination depth is not below the shadow alpha */
class MaskedSpanBlitter extends PixelCanvas
{
    /**
     * Paste image at <code>x</code> and <code>y</code>,
     * copying masked pixels.
     *
     * @param image image to paste
     * @param dx destination x
     * @param dy destination y
     */
    void drawImage(Sprite image, int dx, int dy)
    {
        int i;
        int sy;
        int ey;
        int p;
        int incp;

        /* Get dimensions */
        int rw = image.width;
        int rh = image.height;

        /* Set initial source and destination index */
        sy = 0;
        // No clipping is done: the whole image rectangle must lie inside the canvas, or the arrays
        // are indexed out of range.
        i = (dy * this.width) + dx;
        p = i;
        ey = i + (this.width * rh);
        incp = this.width;
        int[] data = image.pixels;

        int req, ded;
        // With spareCount 2 the depth buffer is also written. Otherwise it is only tested.
        if(this.spareCount == 2)
        {
            while(p < ey)
            {
                req = p + rw;
                while(p < req)
                {
                    // The AND is negative only if the source's top bit is set and shadowAlpha -
                    // alphas[p] - 1 < 0, that is alphas[p] >= shadowAlpha. For example, with
                    // shadowAlpha 5, depth 5 gives -1 and the pixel can be copied, while depth 4
                    // gives 0 and it is skipped.
                    ded = (this.shadowAlpha - this.alphas[p] - 1) & data[sy];
                    // The arithmetic shift turns the sign into a mask of all ones (-1) or all
                    // zeros (0).
                    ded = ded >> 31;
                    // This is a branchless select: adding (src - dst) under an all-ones mask
                    // stores src, and under a zero mask leaves dst unchanged.
                    this.pixels[p] += (data[sy] - this.pixels[p]) & ded;
                    this.alphas[p] += (this.shadowAlpha - this.alphas[p]) & ded;
                    p += 1;
                    sy += 1;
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
                    ded = (this.shadowAlpha - this.alphas[p] - 1) & data[sy];
                    ded = ded >> 31;
                    this.pixels[p] += (data[sy] - this.pixels[p]) & ded;
                    p += 1;
                    sy += 1;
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
        int ey;
        int p, sp;
        int incp, insp;

        /* Set initial source and destination index */
        i = (dy * this.width) + dx;
        ey = i + (this.width * rh);
        p = i;
        // The source walks a sub-rectangle, so after each row it skips image.width - rw pixels to
        // reach the next row.
        sp = sx + (sy * image.width);
        incp = this.width;
        insp = image.width - rw;
        int[] data = image.pixels;

        int req, ded;
        if(this.spareCount == 2)
        {
            while(p < ey)
            {
                req = p + rw;
                while(p < req)
                {
                    ded = (this.shadowAlpha - this.alphas[p] - 1) & data[sp];
                    ded = ded >> 31;
                    this.pixels[p] += (data[sp] - this.pixels[p]) & ded;
                    this.alphas[p] += (this.shadowAlpha - this.alphas[p]) & ded;
                    p += 1;
                    sp += 1;
                }
                i += incp; sp += insp; p = i;
            }
        }
        else
        {
            while(p < ey)
            {
                req = p + rw;
                while(p < req)
                {
                    ded = (this.shadowAlpha - this.alphas[p] - 1) & data[sp];
                    ded = ded >> 31;
                    this.pixels[p] += (data[sp] - this.pixels[p]) & ded;
                    p += 1;
                    sp += 1;
                }
                i += incp; sp += insp; p = i;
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
        int sx;

        /* Source coordinates are 8.8 fixed point */
        int req, ded;
        if(this.spareCount == 2)
        {
            while(p < ty)
            {
                // i is the 8.8 row position. Clearing its fraction and multiplying by the width
                // gives the row start in 8.8 form, e.g. i = 0x280 (2.5) becomes row 2. sy adds the
                // starting offset, and sx >> 8 is the source index.
                sx = sy + ((i & 0xffffff00) * image.width);
                req = p + rw;
                while(p < req)
                {
                    ded = (this.shadowAlpha - this.alphas[p] - 1) & image.pixels[sx >> 8]; 
                    ded = ded >> 31;
                    this.pixels[p] += (image.pixels[sx >> 8] - this.pixels[p]) & ded;
                    this.alphas[p] += (this.shadowAlpha - this.alphas[p]) & ded;
                    p += 1;
                    sx += xi;
                }
                // p is not reset per row here, so incp is width - rw, which moves p to the start
                // of the next destination row.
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
                    ded = (this.shadowAlpha - this.alphas[p] - 1) & image.pixels[sx >> 8]; 
                    ded = ded >> 31;
                    this.pixels[p] += (image.pixels[sx >> 8] - this.pixels[p]) & ded;
                    p += 1;
                    sx += xi;
                }
                p += incp; i += yi;
            }
        }

    }
}
