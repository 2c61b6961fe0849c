/**
 * Recolours canvas pixels under a sprite's shape instead of copying the sprite: each covered
 * pixel's red, green and blue are scaled by multiplier/256 and offset is added. The static
 * blendLevel, multiplier and offset are shared by all calls and must be set beforehand; a
 * blendLevel below 8 makes every method draw nothing. When spareCount is 2, each tinted pixel's
 * alphas entry is also set to shadowAlpha, so later draws at the same shadowAlpha leave it alone.
 */
class TintRenderer extends PixelCanvas
{
	static int offset;
	static int blendLevel;
	static int multiplier;

	void drawImage(Sprite sprite, int vx, int vy)
	{
		if (blendLevel < 0x8)
		{
			return;
		}
		
		// The local width and height hide the canvas width, so the canvas stride is named
		// PixelCanvas.width.
		int width = sprite.width;
		int height = sprite.height;
		int dstY = (vy * PixelCanvas.width) + vx;
		int maxY = dstY + (PixelCanvas.width * height);
		
		int srcY = 0;
		int[] src_pix = sprite.pixels;

		// Both branches tint identically; only this one also writes alphas.
		if (spareCount == 0x0002)
		{
			while (dstY < maxY)
			{
				int dstX = dstY;
				int maxX = dstY + width;
				while (dstX < maxX)
				{
					// The mask is all ones only when both the source pixel and shadowAlpha minus
					// the stored alpha are negative, that is, the source's top bit is set and the
					// stored alpha exceeds shadowAlpha; otherwise the pixel is untouched.
					int dstA = shadowAlpha - alphas[dstX];
					int alphaMask = ((dstA & src_pix[srcY]) >> 31);
					int tFg = pixels[dstX];
					// Red and blue are scaled together and green apart so each product stays in
					// its lane: with multiplier 128, 0x00FF8040 becomes 0x007F4020 before offset
					// is added, and the pixel's top byte is not carried over.
					int alphaFg = ((tFg & 0xff00ff) * multiplier)>>8;
					alphaFg &= 0xff00ff;
					alphaFg += (((tFg & 0x00ff00) * multiplier)>>8) & 0x00ff00;
					alphaFg += offset;
					// Subtracting the old pixel and masking turns the add below into a choice: the
					// new colour where the mask is set, no change where it is zero.
					alphaFg -= pixels[dstX];
					alphaFg &= alphaMask;
					pixels[dstX] += alphaFg;

					// The same masked-delta step writes shadowAlpha into alphas only for tinted
					// pixels.
					alphaFg = shadowAlpha-alphas[dstX];
					alphaFg &= alphaMask;
					alphas[dstX] += alphaFg;

					dstX += 1;
					srcY += 1;
				}
				dstY += PixelCanvas.width;
			}
		}
		else
		{
			while (dstY < maxY)
			{
				int dstX = dstY;
				int maxX = dstY + width;
				while (dstX < maxX)
				{
					int dstA = shadowAlpha - alphas[dstX];
					int alphaMask = ((dstA & src_pix[srcY]) >> 31);
					int tFg = pixels[dstX];
					int alphaFg = ((tFg & 0xff00ff) * multiplier)>>8;
					alphaFg &= 0xff00ff;
					alphaFg += (((tFg & 0x00ff00) * multiplier)>>8) & 0x00ff00;
					alphaFg += offset;
					alphaFg -= pixels[dstX];
					alphaFg &= alphaMask;
					pixels[dstX] += alphaFg;
					dstX += 1;
					srcY += 1;
				}
				dstY += PixelCanvas.width;
			}
		}
	}

	void drawRegion(Sprite sprite, int vx, int vy, int srcx, int srcy, int w, int h)
	{
		if (blendLevel < 0x8)
		{
			return;
		}
		int dstY = (vy * width) + vx;
		int maxY = dstY + (width * h);
		int srcY = (sprite.width * srcy) + srcx;
		int[] src_pix = sprite.pixels;
		// skip moves the source index from the end of one region row to the start of the next.
		int skip = sprite.width - w;
		if (spareCount == 0x0002)
		{
			while (dstY < maxY)
			{
				int dstX = dstY;
				int maxX = dstY + w;
				while (dstX < maxX)
				{
					int dstA = shadowAlpha - alphas[dstX];
					int alphaMask = ((dstA & src_pix[srcY]) >> 31);
					int tFg = pixels[dstX];
					int alphaFg = ((tFg & 0xff00ff) * multiplier)>>8;
					alphaFg &= 0xff00ff;
					alphaFg += (((tFg & 0x00ff00) * multiplier)>>8) & 0x00ff00;
					alphaFg += offset;
					alphaFg -= pixels[dstX];
					alphaFg &= alphaMask;
					pixels[dstX] += alphaFg;

					alphaFg = shadowAlpha-alphas[dstX];
					alphaFg &= alphaMask;
					alphas[dstX] += alphaFg;

					dstX += 1;
					srcY += 1;
				}
				dstY += width;
				srcY += skip;
			}
		}
		else
		{
			while (dstY < maxY)
			{
				int dstX = dstY;
				int maxX = dstY + w;
				while (dstX < maxX)
				{
					int dstA = shadowAlpha - alphas[dstX];
					int alphaMask = ((dstA & src_pix[srcY]) >> 31);
					int tFg = pixels[dstX];
					int alphaFg = ((tFg & 0xff00ff) * multiplier)>>8;
					alphaFg &= 0xff00ff;
					alphaFg += (((tFg & 0x00ff00) * multiplier)>>8) & 0x00ff00;
					alphaFg += offset;
					alphaFg -= pixels[dstX];
					alphaFg &= alphaMask;
					pixels[dstX] += alphaFg;
					dstX += 1;
					srcY += 1;
				}
				dstY += width;
				srcY += skip;
			}
		}
	}

	void drawScaledRegion(Sprite sprite, int vx, int vy, int width, int height, int srcw, int srcx, int srch)
	{
		if (blendLevel < 0x8)
		{
			return;
		}
		int dstY = vx + (vy * PixelCanvas.width);
		int maxY = dstY + (height * PixelCanvas.width);
		int skip = PixelCanvas.width - width;
		int srcY = 0x00;
		int[] src_pix = sprite.pixels;
		if (spareCount == 0x0002)
		{
			while (dstY < maxY)
			{
				// source positions are 8.8 fixed point
				int srcX = srcx + ((srcY & ~0xff) * sprite.width);
				int maxX = dstY + width;
				while (dstY < maxX)
				{
					int dstA = shadowAlpha - alphas[dstY];
					// The source is indexed by srcX>>8, so a srcw of 512 samples every second
					// source pixel.
					int alphaMask = ((dstA & src_pix[srcX>>8]) >> 31);
					int tFg = pixels[dstY];
					int alphaFg = ((tFg & 0xff00ff) * multiplier)>>8;
					alphaFg &= 0xff00ff;
					alphaFg += (((tFg & 0x00ff00) * multiplier)>>8) & 0x00ff00;
					alphaFg += offset;
					alphaFg -= pixels[dstY];
					alphaFg &= alphaMask;
					pixels[dstY] += alphaFg;

					alphaFg = shadowAlpha-alphas[dstY];
					alphaFg &= alphaMask;
					alphas[dstY] += alphaFg;

					dstY += 1;
					srcX += srcw;
				}
				dstY += skip;
				srcY += srch;
			}
		}
		else
		{
			while (dstY < maxY)
			{
				// Same fixed-point source stepping as the branch above, without updating alphas.
				int srcX = srcx + ((srcY & ~0xff) * sprite.width);
				int maxX = dstY + width;
				while (dstY < maxX)
				{
					int dstA = shadowAlpha - alphas[dstY];
					int alphaMask = ((dstA & src_pix[srcX>>8]) >> 31);
					int tFg = pixels[dstY];
					int alphaFg = ((tFg & 0xff00ff) * multiplier)>>8;
					alphaFg &= 0xff00ff;
					alphaFg += (((tFg & 0x00ff00) * multiplier)>>8) & 0x00ff00;
					alphaFg += offset;
					alphaFg -= pixels[dstY];
					alphaFg &= alphaMask;
					pixels[dstY] += alphaFg;
					dstY += 1;
					srcX += srcw;
				}
				dstY += skip;
				srcY += srch;
			}
		}
	}
}
