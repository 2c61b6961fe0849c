/**
 * Draws sprites onto the shared PixelCanvas buffer by alpha blending each source pixel, its own
 * alpha scaled by the static alpha, in three forms: whole sprite, sub-rectangle and scaled region.
 * The methods do no clipping, so callers must keep the drawn rectangle inside both the canvas and
 * the sprite.
 */
class BlendBase extends PixelCanvas {

    /**
     * Global opacity multiplier, static so all instances share it; below 8 every draw returns at
     * once.
     */
    static int alpha;

    // Alpha-blends the source over the canvas, scaled by the global alpha; skipped when nearly transparent.
    void drawImage(Sprite source, int x, int y) {
        if (this.alpha < 8)
            return;
        int width = source.width;
        int height = source.height;
        // dot is the canvas index of the top-left pixel and line the index just past the last row.
        int dot = y * PixelCanvas.width + x;
        int line = dot + PixelCanvas.width * height;
        int src = 0;
        int[] sp = source.pixels;
        while (dot < line) {
            int end = dot + width;
            for (int p = dot; p < end; src++, p++) {
                int sv = sp[src];
                int s = (sv & 0xff000000) >> 24 & 0xFF;
                int weight = s * this.alpha >> 8;
                // weight is source alpha times global alpha over 256, plus 1, so 255 × 255 gives
                // 254 + 1 = 255 and a fully transparent source pixel still weighs 1/256.
                weight++;
                int s1 = sv & 0xFF0000;
                int s2 = sv & 0xFF00;
                int s3 = sv & 0xFF;
                int dv = pixels[p];
                int d1 = dv & 0xFF0000;
                int d2 = dv & 0xFF00;
                int d3 = dv & 0xFF;
                // Each channel moves toward the source by weight/256 and is masked to its own
                // byte, so no carry spills into its neighbour; the canvas alpha byte is written as
                // 0.
                int t1 = d1 + ((s1 - d1) * weight >> 8) & 0xFF0000;
                int t2 = d2 + ((s2 - d2) * weight >> 8) & 0xFF00;
                int t3 = d3 + ((s3 - d3) * weight >> 8) & 0xFF;
                pixels[p] = t1 + t2 + t3;
            }
            dot += PixelCanvas.width;
        }
    }

    void drawRegion(Sprite source, int x, int y, int sx, int sy, int w, int h) {
        if (this.alpha < 8)
            return;
        int width = source.width;
        int dot = y * PixelCanvas.width + x;
        int line = dot + PixelCanvas.width * h;
        int src = sx + sy * width;
        int ssx = width - w;
        int[] sp = source.pixels;
        while (dot < line) {
            int end = dot + w;
            for (int p = dot; p < end; src++, p++) {
                int sv = sp[src];
                int s = (sv & 0xff000000) >> 24 & 0xFF;
                int weight = s * this.alpha >> 8;
                weight++;
                int s1 = sv & 0xFF0000;
                int s2 = sv & 0xFF00;
                int s3 = sv & 0xFF;
                int dv = pixels[p];
                int d1 = dv & 0xFF0000;
                int d2 = dv & 0xFF00;
                int d3 = dv & 0xFF;
                int t1 = d1 + ((s1 - d1) * weight >> 8) & 0xFF0000;
                int t2 = d2 + ((s2 - d2) * weight >> 8) & 0xFF00;
                int t3 = d3 + ((s3 - d3) * weight >> 8) & 0xFF;
                pixels[p] = t1 + t2 + t3;
            }
            src += ssx;
            dot += PixelCanvas.width;
        }
    }

    // Source coordinates are 8.8 fixed point.
    void drawScaledRegion(Sprite source, int x, int y, int w, int h, int xinc, int xtile, int yinc) {
        if (this.alpha < 8)
            return;
        int dot = x + y * PixelCanvas.width;
        int line = dot + h * PixelCanvas.width;
        int delta = PixelCanvas.width - w;
        int yt = 0;
        int[] sp = source.pixels;
        while (dot < line) {
            int end = dot + w;
            // yt accumulates yinc in 8.8; its whole part times the sprite width, still scaled by
            // 256, picks the row, and xtile then xinc step across it, so s >> 8 is the pixel
            // index. Example: xinc 128 draws each source column twice. Rows always start at source
            // row 0.
            int s = xtile + (yt & 0xFFFFFF00) * source.width;
            for (int p = dot; p < end; s += xinc, p++) {
                int sv = sp[s >> 8];
                int s0 = (sv & 0xff000000) >> 24 & 0xFF;
                int weight = s0 * this.alpha >> 8;
                weight++;
                int s1 = sv & 0xFF0000;
                int s2 = sv & 0xFF00;
                int s3 = sv & 0xFF;
                int dv = pixels[p];
                int d1 = dv & 0xFF0000;
                int d2 = dv & 0xFF00;
                int d3 = dv & 0xFF;
                int t1 = d1 + ((s1 - d1) * weight >> 8) & 0xFF0000;
                int t2 = d2 + ((s2 - d2) * weight >> 8) & 0xFF00;
                int t3 = d3 + ((s3 - d3) * weight >> 8) & 0xFF;
                pixels[p] = t1 + t2 + t3;
            }
            dot = end + delta;
            yt += yinc;
        }
    }
}
