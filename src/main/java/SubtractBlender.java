/**
 * Subtracts sprite colours from the shared PixelCanvas buffer channel by channel, with the same
 * three forms and addressing as BlendBase but no opacity check and no clipping. Each pixel is one
 * packed-integer expression: guard bits 0x1010100 sit just above blue, green and red to stop
 * borrows crossing channels, and the result keeps only channels that did not borrow.
 */
class SubtractBlender extends PixelCanvas {

    // Per-channel saturating subtract of the source from the canvas.
    void drawImage(Sprite source, int x, int y) {
        int width = source.width;
        int height = source.height;
        int dot = y * PixelCanvas.width + x;
        int line = dot + PixelCanvas.width * height;
        int src = 0;
        int[] sp = source.pixels;
        while (dot < line) {
            int end = dot + width;
            // A borrowing channel comes out 0, the others keep their difference with bit 0
            // cleared, the alpha byte becomes 0 and the source's lowest red and green bits are
            // ignored; e.g. blue 0x30 minus 0x50 gives 0 and 0x51 minus 0x30 gives 0x20.
            for (int p = dot; p < end; p++, src++)
                pixels[p] = (pixels[p] | 0x1010100) - (sp[src] & 0xFEFEFF) & 0x1010100 - ((
                        (pixels[p] | 0x1010100) - (sp[src] & 0xFEFEFF) & 0x1010100) >> 7);
            dot += PixelCanvas.width;
        }
    }

    void drawRegion(Sprite source, int x, int y, int sx, int sy, int w, int h) {
        int width = source.width;
        int dot = y * PixelCanvas.width + x;
        int line = dot + PixelCanvas.width * h;
        int src = sx + sy * width;
        int ssx = width - w;
        int[] sp = source.pixels;
        while (dot < line) {
            int end = dot + w;
            for (int p = dot; p < end; p++, src++)
                pixels[p] = (pixels[p] | 0x1010100) - (sp[src] & 0xFEFEFF) & 0x1010100 - ((
                        (pixels[p] | 0x1010100) - (sp[src] & 0xFEFEFF) & 0x1010100) >> 7);
            src += ssx;
            dot += PixelCanvas.width;
        }
    }

    // Source coordinates are 8.8 fixed point.
    void drawScaledRegion(Sprite source, int x, int y, int w, int h, int xinc, int xtile, int yinc) {
        int dot = x + y * PixelCanvas.width;
        int line = dot + h * PixelCanvas.width;
        int delta = PixelCanvas.width - w;
        int yt = 0;
        int[] sp = source.pixels;
        while (dot < line) {
            int end = dot + w;
            int s = xtile + (yt & 0xFFFFFF00) * source.width;
            for (int p = dot; p < end; p++, s += xinc)
                pixels[p] = (pixels[p] | 0x1010100) - (sp[s >> 8] & 0xFEFEFF) & 0x1010100 - ((
                        (pixels[p] | 0x1010100) - (sp[s >> 8] & 0xFEFEFF) & 0x1010100) >> 7);
            dot = end + delta;
            yt += yinc;
        }
    }
}
