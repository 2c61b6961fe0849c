/**
 * Software rasterizer state kept in static fields: one int pixel buffer of width by height, an
 * optional alpha plane, a draw offset, a clip rectangle and a current color. Subclasses supply the
 * sprite drawing, while fillRect and drawThickLine write straight into pixels after applying the
 * offset and clipping. saveBuffer and restoreBuffer copy the whole buffer out and back, and
 * restoreBuffer copies nothing until saveBuffer has run once.
 */
abstract class PixelCanvas {

    abstract void drawImage(Sprite sprite, int x, int y);

    abstract void drawRegion(Sprite sprite, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight);

    abstract void drawScaledRegion(Sprite sprite, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight, int transform);

    static boolean useAlpha;

    static int spareCount;
    /**
     * Row-major buffer: pixel (x, y) sits at y * width + x, and every copy and fill here assumes
     * at least width * height entries.
     */
    static int[] pixels;
    static short[] alphas;
    static int width;
    static int height;
    static int offsetX;
    static int offsetY;
    /**
     * fillRect uses clipX + clipWidth as its right edge, while drawThickLine uses clipWidth alone;
     * the y fields follow the same pattern.
     */
    static int clipX;
    static int clipWidth;
    static int clipY;
    static int clipHeight;

    static int color;

    static short shadowAlpha;

    static int[] savedPixels;
    static short[] savedAlphas;

    static {
        useAlpha = false;
    }

    static void saveBuffer() {
        if (savedPixels == null) {
            savedPixels = new int[width * height];
        }
        if (savedAlphas == null && useAlpha) {
            savedAlphas = new short[width * height];
        }
        System.arraycopy(pixels, 0, savedPixels, 0, width * height);
        if (useAlpha) {
            System.arraycopy(alphas, 0, savedAlphas, 0, width * height);
        }
    }

    /**
     * Copies back only what was saved: pixels whenever a snapshot exists, and alphas only when
     * useAlpha and restoreAlpha are both true and an alpha snapshot exists.
     */
    static void restoreBuffer(boolean restoreAlpha) {
        if (savedPixels != null) {
            System.arraycopy(savedPixels, 0, pixels, 0, width * height);
        }
        if (!(!useAlpha || !restoreAlpha || savedAlphas == null)) {
            System.arraycopy(savedAlphas, 0, alphas, 0, width * height);
        }
    }

    /**
     * The rectangle is clipped at 0 on the left and top, at the clip rectangle on the right and
     * bottom, then at the buffer edge. A size clipped to zero or below draws nothing, because the
     * loops never run.
     */
    void fillRect(int rx, int ry, int rw, int rh) {
        int x2 = rx + offsetX;
        int y2 = ry + offsetY;
        if (x2 < 0) {
            rw += x2;
            x2 = 0;
        } else if (x2 > clipX + clipWidth) {
            return;
        } else {
            int overX = (clipX + clipWidth) - (x2 + rw);
            if (overX < 0) {
                rw += overX;
            }
        }
        if (y2 < 0) {
            rh += y2;
            y2 = 0;
        } else if (y2 > clipY + clipHeight) {
            return;
        } else {
            int overY = (clipY + clipHeight) - (y2 + rh);
            if (overY < 0) {
                rh += overY;
            }
        }
        int overRight = width - (x2 + rw);
        if (overRight < 0) {
            rw += overRight;
        }
        int overBottom = height - (y2 + rh);
        if (overBottom < 0) {
            rh += overBottom;
        }
        int pos = (y2 * width) + x2;
        int end = pos + (width * rh);
        // Alpha picks the mode: 220 to 255 overwrites, 17 to 219 averages with the existing pixel,
        // and 16 or less draws nothing.
        int alpha = (color >> 24) & 255;
        int rowEnd;
        if (alpha >= 220) {
            while (pos < end) {
                rowEnd = pos + rw;
                int p = pos;
                while (p < rowEnd) {
                    pixels[p] = color;
                    p++;
                }
                pos += width;
            }
        } else if (alpha > 16) {
            // 50% blend: masking the low bit of each channel keeps the halving from bleeding between channels
            int prc = (color & 16711422) >> 1;
            // Example: color 0x80FF0000 over pixel 0x000000FF gives 0x007F0000 + 0x0000007F =
            // 0x007F007F; the mask also clears the pixel's top byte.
            while (pos < end) {
                rowEnd = pos + rw;
                int p = pos;
                while (p < rowEnd) {
                    pixels[p] = ((pixels[p] & 16711422) >> 1) + prc;
                    p++;
                }
                pos += width;
            }
        }
    }

    /**
     * Works in 8.8 fixed point. After clipping, it walks the longer axis one pixel at a time and
     * writes a strip of thickness pixels across the other axis, starting half a thickness before
     * the line.
     */
    void drawThickLine(int x0, int y0, int x1, int y1, int thickness) {
        x0 += offsetX;
        x1 += offsetX;
        y0 += offsetY;
        y1 += offsetY;
        if (x1 < x0) {
            int t0 = x0;
            x0 = x1;
            x1 = t0;
            t0 = y0;
            y0 = y1;
            y1 = t0;
        }
        // The clip box shrinks by half the thickness on each side so the strips around the line
        // stay inside it.
        int t = thickness >> 1;
        int minx = clipX + t;
        int maxx = clipWidth - t;
        int miny = clipY + t;
        int maxy = clipHeight - t;
        if (x0 < maxx && x1 >= minx) {
            if (x0 < minx) {
                // Moves the start to minx and moves y by the same fraction. Example: x0 = 0, x1 =
                // 100, minx = 10 gives (10 << 8) / 100 = 25, so a y span of 50 moves y0 by (50 *
                // 25) >> 8 = 4.
                y0 += ((y1 - y0) * (((minx - x0) << 8) / (x1 - x0))) >> 8;
                x0 = minx;
            }
            if (x1 >= maxx) {
                y1 += ((y0 - y1) * ((((x1 - maxx) - 1) << 8) / (x1 - x0))) >> 8;
                x1 = maxx - 1;
            }
            int step;
            // Falling case: y0 is the larger y, so clipping trims y1 up to miny and y0 down to
            // maxy - 1.
            if (y1 < y0) {
                if (y0 >= miny && y1 < maxy) {
                    if (y1 < miny) {
                        step = ((miny - y1) << 8) / (y0 - y1);
                        y1 = miny;
                        x1 += (((x0 - x1) * step) >> 8);
                    }
                    if (y0 >= maxy) {
                        step = (((y0 - maxy) - 1) << 8) / (y0 - y1);
                        y0 = maxy - 1;
                        x0 += (((x1 - x0) * step) >> 8);
                    }
                    int ny = y0 - y1;
                    int nx = x1 - x0;
                    // The larger span sets the walked axis, so the other coordinate moves at most
                    // one pixel per step.
                    if (nx >= ny) {
                        if (nx == 0) {
                            return;
                        }
                        // mostly horizontal: step along x, draw a vertical strip per column
                        int pos = y0 - t;
                        // The step is negative because y shrinks as x grows: ny = 5, nx = 10 gives
                        // -128, one row up every two columns.
                        step = -(ny << 8) / nx;
                        int st = pos << 8;
                        for (int x = x0; x < x1; x++) {
                            for (int t0 = 0; t0 < thickness; t0++) {
                                pixels[((st >> 8) + t0) * width + x] = color;
                            }
                            st += step;
                        }
                        return;
                    }
                    if (ny == 0) {
                        return;
                    }
                    // mostly vertical: step along y, draw a horizontal strip per row
                    int pos = x0 - t;
                    step = (nx << 8) / ny;
                    int st = pos << 8;
                    for (int y = y0; y > y1; y--) {
                        for (int t0 = 0; t0 < thickness; t0++) {
                            pixels[y * width + (st >> 8) + t0] = color;
                        }
                        st += step;
                    }
                    return;
                }
                return;
            }
            if (y1 >= miny && y0 < maxy) {
                if (y0 < miny) {
                    step = ((miny - y0) << 8) / (y1 - y0);
                    y0 = miny;
                    x0 += (((x1 - x0) * step) >> 8);
                }
                if (y1 >= maxy) {
                    step = (((y1 - maxy) - 1) << 8) / (y1 - y0);
                    y1 = maxy - 1;
                    x1 += (((x0 - x1) * step) >> 8);
                }
                int ny = y1 - y0;
                int nx = x1 - x0;
                if (nx >= ny) {
                    if (nx == 0) {
                        return;
                    }
                    int pos = y0 - t;
                    step = (ny << 8) / nx;
                    int st = pos << 8;
                    for (int x = x0; x < x1; x++) {
                        for (int t0 = 0; t0 < thickness; t0++) {
                            pixels[((st >> 8) + t0) * width + x] = color;
                        }
                        st += step;
                    }
                    return;
                }
                if (ny == 0) {
                    return;
                }
                int pos = x0 - t;
                step = (nx << 8) / ny;
                int st = pos << 8;
                for (int y = y0; y < y1; y++) {
                    for (int t0 = 0; t0 < thickness; t0++) {
                        pixels[y * width + (st >> 8) + t0] = color;
                    }
                    st += step;
                }
                return;
            }
            return;
        }
    }

}
