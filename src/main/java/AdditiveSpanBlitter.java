class AdditiveSpanBlitter extends PixelCanvas
{
    /**
     * Paste image at <code>x</code> and <code>y</code>,
     * performing additive blend.
     *
     * @param image image to paste
     * @param dx destination x
     * @param dy destination y
     */
    void drawImage(Sprite image, int dx, int dy)
    {
        /* Get dimensions */
        int rw = image.width;
        int rh = image.height;

        /* Set initial source and destination index */
        int i = (dy * this.width) + dx;
        int p = i;
        int sy = 0;
        int ey = i + (this.width * rh);
        int sum;
        int ss;
        int incp = this.width;
        int req;
        int[] data = image.pixels;

        /* Skip when blend strength is too low */
        if(BlendBase.alpha < 8)
        {
            return;
        }

        /* Add scaled source to destination with per-channel saturation */
        while(p < ey)
        {
            req = p + rw;
            while(p < req)
            {
                ss = data[sy];
                // Red and blue are scaled together in one multiply by alpha/256, e.g. alpha 128
                // turns channel 0xff into 0x7f.
                sum = BlendBase.alpha * (ss & 0xff00ff) >> 8;
                // Each channel's low bit is cleared so that a carry lands in the spare bit above
                // it (bits 8, 16, 24) rather than in the next channel. Source pixels without the
                // top bit add nothing.
                sum = ((sum & 0xfe00fe) + 
                    ((BlendBase.alpha * (ss & 0xff00) >> 8) & 0xfe00)) &
                    (ss >> 31);
                sum = (this.pixels[p] & 0xfefefe) + sum;
                // A carry bit shifted right by 7 and subtracted from 0x100 gives 0xfe, so an
                // overflowed channel saturates near full instead of wrapping.
                this.pixels[p] = (sum) | 0x1010100 - ((sum & 0x1010100) >> 7);
                p += 1; sy += 1;
            }
            i += incp; p = i;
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
        /* Set initial source and destination index */
        int i = (dy * this.width) + dx;
        int sp = sx + (sy * image.width);
        int incp = this.width;
        int incsp = image.width - rw;
        int p = i;
        int sum;
        int ss;
        int ed = i + (this.width * rh);
        int req;
        int[] data = image.pixels;

        /* Skip when blend strength is too low */
        if(BlendBase.alpha < 8)
        {
            return;
        }

        /* Add scaled source to destination with per-channel saturation */
        while(p < ed)
        {
            req = p + rw;
            while(p < req)
            {
                ss = data[sp];
                sum = BlendBase.alpha * (ss & 0xff00ff) >> 8;
                sum = ((sum & 0xfe00fe) + 
                    ((BlendBase.alpha * (ss & 0xff00) >> 8) & 0xfe00)) &
                    (ss >> 31);
                sum = (this.pixels[p] & 0xfefefe) + sum;
                this.pixels[p] = (sum) | 0x1010100 - ((sum & 0x1010100) >> 7);
                p += 1; sp += 1;
            }
            // As in drawImage, there is no clipping, so the rectangle must fit inside both images.
            sp += incsp; i += incp; p = i;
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
        int i = dx + (dy * this.width);
        int p = i;
        int sx = 0;
        int ty = i + (rh * this.width);
        int sum;
        int ss;
        int ed;
        int req;
        int incsp = this.width - rw;
        int[] data = image.pixels;

        /* Skip when blend strength is too low */
        if(BlendBase.alpha < 8)
        {
            return;
        }

        /* Source coordinates are 8.8 fixed point */
        while(p < ty)
        {
            // sx here is the 8.8 row position. Its integer row times the width, plus sy, gives the
            // 8.8 source offset of the row, and ed >> 8 is the source index.
            ed = sy + ((sx & 0xffffff00) * image.width);
            req = p + rw;
            while(p < req)
            {
                ss = data[ed >> 8];
                sum = BlendBase.alpha * (ss & 0xff00ff) >> 8;
                sum = ((sum & 0xfe00fe) + 
                    ((BlendBase.alpha * (ss & 0xff00) >> 8) & 0xfe00)) &
                    (ss >> 31);
                sum = (this.pixels[p] & 0xfefefe) + sum;
                this.pixels[p] = (sum) | 0x1010100 - ((sum & 0x1010100) >> 7);
                p += 1; ed += xi;
            }
            p += incsp; sx += yi;
        }
    }
}
