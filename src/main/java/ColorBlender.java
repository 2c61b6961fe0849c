/**
 * Sprite blitter that only writes pixels whose alpha value does not
 * exceed the stored one.
 */
class ColorBlender extends PixelCanvas
{
  /**
   * Blit a chunk of memory in sprite to the local chunk of fb.
   */
  /* package */ void drawImage(Sprite sprite, int x, int y)
  {
    int width = sprite.width;
    int height = sprite.height;

    int i = y * PixelCanvas.width + x;
    int max = i + PixelCanvas.width * height;
    int dp = 0;
    int[] pix = sprite.pixels;
		
    // mode 2 also writes the alpha values
    if (PixelCanvas.spareCount == 2) {
      while (i < max) {
        int mx = i + width;
        for (int k = i; k < mx; k++, dp++) {
          int and = pix[dp];
          int alphaMask = shadowAlpha + ((and >> 24) & 0x3F);
          // Example: stored alpha 10 against key 10 gives -1, an all-ones mask, and the pixel is
          // written; key 11 gives 0 and leaves it.
          int valMask = (alphaMask - PixelCanvas.alphas[k] - 1) >> 31;
          PixelCanvas.pixels[k] += (and - PixelCanvas.pixels[k]) & valMask;
          PixelCanvas.alphas[k] += (alphaMask - PixelCanvas.alphas[k]) & valMask;
        }
        i += PixelCanvas.width;
      }
    }
    // otherwise only test against them
    else {
      while (i < max) {
        int mx = i + width;
        for (int k = i; k < mx; k++, dp++) {
          int and = pix[dp];
          int alphaMask = shadowAlpha + ((and >> 24) & 0x3F);
          int valMask = (alphaMask - PixelCanvas.alphas[k] - 1) >> 31;
          PixelCanvas.pixels[k] += (and - PixelCanvas.pixels[k]) & valMask;
        }
        i += PixelCanvas.width;
      }
    }
  }

  /**
   * Blit a region of sprite to the local chunk of fb.
   */
  /* package */ void drawRegion(Sprite sprite, int x, int y, int sx, int sy,
                                int width, int height)
  {
    int i = y * PixelCanvas.width + x;
    int max = i + PixelCanvas.width * height;
    int dp = sy*sprite.width + sx;
    int[] pix = sprite.pixels;
    // Skips the unused part of each sprite row so dp starts the next row at column sx.
    int incr = sprite.width - width;
		
    // mode 2 also writes the alpha values
    if (PixelCanvas.spareCount == 2) {
      while (i < max) {
        int mx = i + width;
        for (int k = i; k < mx; k++, dp++) {
          int and = pix[dp];
          int alphaMask = shadowAlpha + ((and >> 24) & 0x3F);
          int valMask = (alphaMask - PixelCanvas.alphas[k] - 1) >> 31;
          PixelCanvas.pixels[k] += (and - PixelCanvas.pixels[k]) & valMask;
          PixelCanvas.alphas[k] += (alphaMask - PixelCanvas.alphas[k]) & valMask;
        }
        i += PixelCanvas.width;
        dp += incr;
      }
    }
    // otherwise only test against them
    else {
      while (i < max) {
        int mx = i + width;
        for (int k = i; k < mx; k++, dp++) {
          int and = pix[dp];
          int alphaMask = shadowAlpha + ((and >> 24) & 0x3F);
          int valMask = (alphaMask - PixelCanvas.alphas[k] - 1) >> 31;
          PixelCanvas.pixels[k] += (and - PixelCanvas.pixels[k]) & valMask;
        }
        i += PixelCanvas.width;
        dp += incr;
      }
    }
  }
	
  /**
   * Blit a scaled region of sprite (8.8 fixed point steps) to the local chunk of fb.
   */
  /* package */ void drawScaledRegion(Sprite sprite, int dx, int dy,
                                      int width, int height,
                                      int hf, int yf, int vf)
  {
    int i = dx + dy * PixelCanvas.width;
    int max = i + height * PixelCanvas.width;
    int incr = PixelCanvas.width - width;

    int sx, sy = 0;

    if (PixelCanvas.spareCount == 2) {
      while (i < max) {
        // The fraction of sy is dropped so each row starts on a whole source row; yf is the
        // horizontal start in the same 8.8 units.
        sx = yf + (sy & 0xFFFFFF00) * sprite.width;
        int mx = i + width;
        for (int k = i; k < mx; k++) {
          int and = sprite.pixels[sx >> 8];
          int alphaMask = shadowAlpha + ((and >> 24) & 0x3F);
          int valMask = (alphaMask - PixelCanvas.alphas[k] - 1) >> 31;
          PixelCanvas.pixels[k] += (and - PixelCanvas.pixels[k]) & valMask;
          // This branch stores shadowAlpha itself rather than the per-pixel key.
          PixelCanvas.alphas[k] += (shadowAlpha - PixelCanvas.alphas[k]) & valMask;

          sx += hf;
        }
        i += width + incr;
        sy += vf;
      }
    }
    else {
      while (i < max) {
        sx = yf + (sy & 0xFFFFFF00) * sprite.width;
        int mx = i + width;
        for (int k = i; k < mx; k++) {
          int and = sprite.pixels[sx >> 8];
          int alphaMask = shadowAlpha + ((and >> 24) & 0x3F);
          int valMask = (alphaMask - PixelCanvas.alphas[k] - 1) >> 31;
          PixelCanvas.pixels[k] += (and - PixelCanvas.pixels[k]) & valMask;

          sx += hf;
        }
        i += width + incr;
        sy += vf;
      }
    }
  }
}
