/**
 * Mixes sprite pixels 50/50 into this canvas, but only where the source pixel's top alpha bit is
 * set; other pixels leave the destination unchanged. It has the same whole, sub-rectangle and
 * 8-bit fixed-point scaled forms and the same unclipped row walk as the additive blitter.
 */
class AverageBlitter extends PixelCanvas {
    void drawImage(Sprite src, int x, int y) {
        int w = src.width;
        int h = src.height;
        int dstOffset = y * width + x;
        int dstEnd = dstOffset + width * h;
        int srcOffset = 0;
        int[] pxSrc = src.pixels;

        while (dstOffset < dstEnd) {
            int inls = dstOffset + w;
            for (int i = dstOffset; i < inls; i++) {
                // The arithmetic shift spreads the top alpha bit into -1 for alpha 0x80 or more,
                // and into 0 otherwise. The += below therefore either replaces the pixel with avg
                // or adds nothing, with no branch.
                int cMask = pxSrc[srcOffset] >> 31;
                // Dropping each low bit keeps a channel's carry out of its neighbour before the
                // shift. Blue 0xC0 and 0x40 give (0xC0 + 0x40) >> 1 = 0x80, and the alpha byte of
                // avg comes out as zero.
                int avg = ((pxSrc[srcOffset] & 0x00fefefe) + (pixels[i] & 0x00fefefe)) >> 1;
                pixels[i] += (avg - pixels[i]) & cMask;
                srcOffset++;
            }
            dstOffset += width;
        }
    }
    void drawRegion(Sprite src, int x, int y, 
        int ox, int oy, 
        int w, int h) 
    {
        int w2 = src.width;
        int dstOffset = y * width + x;
        int dstEnd = dstOffset + width * h;
        int srcOffset = oy * src.width + ox;
        int[] pxSrc = src.pixels;
        int dw = w2 - w;

        while (dstOffset < dstEnd) {
            int inls = dstOffset + w;
            for (int i = dstOffset; i < inls; i++) {
                int cMask = pxSrc[srcOffset] >> 31;
                int avg = ((pxSrc[srcOffset] & 0x00fefefe) + (pixels[i] & 0x00fefefe)) >> 1;
                pixels[i] += (avg - pixels[i]) & cMask;
                srcOffset++;
            }
            srcOffset += dw;
            dstOffset += width;
        }
    }
    void drawScaledRegion(Sprite sprite, 
        int dstLeft, 
        int dstTop, 
        int dstW, 
        int dstH, 
        int dx, 
        int srcLeft, 
        int dy) 
    {
        int dst = dstLeft + dstTop * width;
        int lastDst = dst + dstH * width;
        int clipX = width - dstW;
        int sy = 0;

        while (dst < lastDst) {
            // The row base comes from the integer part of sy only. A dy of 512 skips every other
            // source row.
            int sx = srcLeft + (sy & 0xffffff00) * sprite.width;
            int lx = dst + dstW;
            while (dst < lx) {
                int srcPixel = sprite.pixels[sx >> 8];
                int cMask = srcPixel >> 31;
                int avg = ((srcPixel & 0x00fefefe) + (pixels[dst] & 0x00fefefe)) >> 1;
                pixels[dst] += (avg - pixels[dst]) & cMask;
                dst++;
                sx += dx;
            }
            dst += clipX;
            sy += dy;
        }
    }
}
