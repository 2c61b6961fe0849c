/**
 * Adds sprite pixels into this canvas's pixel array per colour channel with saturation, for a
 * whole sprite, a sub-rectangle, or a region scaled with 8-bit fixed-point steps. Each method
 * walks destination rows one canvas width apart from a start offset to an end offset. None of them
 * clip, so callers must keep the rectangle inside both pixel arrays.
 */
class AddBlitter extends PixelCanvas {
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
                // Clearing each channel's low bit and the alpha byte leaves room for a 9-bit sum
                // per channel, with carries landing in 0x01010100. For blue 0xC0 + 0x80 = 0x140,
                // the carry 0x100 shifts to 0x2, and 0x01010100 - 0x2 = 0x010100FE. OR-ing that in
                // turns the blue byte 0x40 into 0xFE, so an overflowing channel saturates instead
                // of wrapping.
                int a = ((pixels[i] & 0x00fefefe) + (pxSrc[srcOffset] & 0x00fefefe));
                int h1 = a & 0x01010100;
                pixels[i] = a | (0x01010100 - (h1 >> 7));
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
                int a = ((pixels[i] & 0x00fefefe) + (pxSrc[srcOffset] & 0x00fefefe));
                int h1 = a & 0x01010100;
                pixels[i] = a | (0x01010100 - (h1 >> 7));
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
        int[] srcPixels = sprite.pixels;

        while (dst < lastDst) {
            // sx and sy carry 8 fraction bits, and the row start uses only the integer part of sy.
            // A dx of 128 reads each source pixel twice.
            int sx = srcLeft + (sy & 0xffffff00) * sprite.width;
            int lx = dst + dstW;
            while (dst < lx) {
                int srcPixel = srcPixels[sx >> 8];
                int a = (pixels[dst] & 0x00fefefe) + (srcPixel & 0x00fefefe);
                int h = (int)(a & 0x01010100);
                pixels[dst] = a | (0x01010100 - (h >> 7));
                dst++;
                sx += dx;
            }
            dst += clipX;
            sy += dy;
        }
    }
}
