/* Depth-tested copy blitter.
 * Copies every source pixel whose destination depth is not below the shadow alpha */
class PixelBlitter extends PixelCanvas
{
    /**
     * Paste image at <code>x</code> and <code>y</code>,
     * copying pixels that pass the depth test.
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
        // No clipping is done: the whole image rectangle must lie inside the canvas.
        i = (dy * this.width) + dx;
        p = i;
        // ey is the start of the row below the image; with canvas width 320, dx 5, dy 10 and rh 4,
        // i is 3205 and ey is 4485.
        ey = i + (this.width * rh);
        incp = this.width;
        // sy is never skipped: whole source rows are copied, so it runs straight through
        // image.pixels.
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
                    // Negative, and so an all-ones mask after the shift, only when
                    // alphas[p] >= shadowAlpha; unlike the masked blitter the source's top bit
                    // plays no part.
                    ded = (this.shadowAlpha - this.alphas[p] - 1) >> 31;
                    // Adding (source - dest) & ded gives the source pixel when ded is all ones and
                    // keeps the pixel when it is zero, with no branch. With shadowAlpha 5, a depth
                    // of 5 or 6 gives ded -1 and copies; a depth of 4 gives 0 and keeps.
                    this.pixels[p] += (data[sy] - this.pixels[p]) & ded;
                    // A passing pixel's depth drops to shadowAlpha, so later draws at the same
                    // shadowAlpha still pass over it.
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
                    ded = (this.shadowAlpha - this.alphas[p] - 1) >> 31;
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
        // After each row the source skips image.width - rw pixels to the next row of the
        // sub-rectangle.
        sp = sx + (sy * image.width);
        incp = this.width;
        // With image width 64 and rw 16, 48 source pixels are skipped per row.
        insp = image.width - rw;
        int[] data = image.pixels;

        int req, ded;
        // The depth test and write rule match drawImage, and neither rectangle is clipped here
        // either.
        if(this.spareCount == 2)
        {
            while(p < ey)
            {
                req = p + rw;
                while(p < req)
                {
                    ded = (this.shadowAlpha - this.alphas[p] - 1) >> 31;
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
                    ded = (this.shadowAlpha - this.alphas[p] - 1) >> 31;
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
        // ty is the first index of the row below the rectangle, the same stop rule as ey in
        // drawImage.
        int ty = p + (rh * this.width);
        int incp = this.width - rw;
        int i = 0;
        int sx;

        /* Source coordinates are 8.8 fixed point */
        int req, ded;
        if(this.spareCount == 2)
        {
            // With image width 32 and yi 128, the third row has i 256, so sx starts at sy + 8192,
            // one source row below sy. An xi of 256 steps one source pixel and 128 steps half a
            // pixel.
            while(p < ty)
            {
                // The row comes from i with its fraction cleared; sx >> 8 is the source index.
                sx = sy + ((i & 0xffffff00) * image.width);
                req = p + rw;
                while(p < req)
                {
                    ded = (this.shadowAlpha - this.alphas[p] - 1) >> 31;
                    this.pixels[p] += (image.pixels[sx >> 8] - this.pixels[p]) & ded;
                    this.alphas[p] += (this.shadowAlpha - this.alphas[p]) & ded;
                    p += 1;
                    sx += xi;
                }
                // p runs on from the row's end, so incp (width - rw) reaches the next row.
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
                    ded = (this.shadowAlpha - this.alphas[p] - 1) >> 31;
                    this.pixels[p] += (image.pixels[sx >> 8] - this.pixels[p]) & ded;
                    p += 1;
                    sx += xi;
                }
                p += incp; i += yi;
            }
        }
    }
}
