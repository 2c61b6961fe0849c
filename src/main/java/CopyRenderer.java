/**
 * Copies sprite pixels into the shared canvas without blending, row by row: whole, as a source
 * rectangle, or scaled with fixed-point stepping. The destination offset is y times the canvas
 * width plus x, and nothing is clipped, so callers keep the area inside both buffers.
 */
class CopyRenderer extends PixelCanvas
{
	void drawImage(Sprite sprite, int vx, int vy)
	{
		int dstY = (vy * width) + vx;
		int maxY = dstY + (width * sprite.height);
		int srcY = 0;
		int wide = sprite.width;
		int[] src_pix = sprite.pixels;
		while (dstY < maxY)
		{
			// Each row is one opaque arraycopy; source rows lie the sprite width apart,
			// destination rows the canvas width apart.
			System.arraycopy(src_pix, srcY, pixels, dstY, wide);
			dstY += width;
			srcY += wide;
		}
	}

	void drawRegion(Sprite sprite, int vx, int vy, int srcx, int srcy, int w, int h)
	{
		int dstY = (vy * width) + vx;
		int maxY = dstY + (width * h);
		int srcY = (sprite.width * srcy) + srcx;
		int[] src_pix = sprite.pixels;
	
		while (dstY < maxY)
		{
			System.arraycopy(src_pix, srcY, pixels, dstY, w);
			dstY += width;
			srcY += sprite.width;
		}
	}

	void drawScaledRegion(Sprite sprite, int vx, int vy, int width, int height, int srcw, int srcx, int srch)
	{
		int dstY = vx + (vy * PixelCanvas.width);
		int maxY = dstY + (height * PixelCanvas.width);
		// The width parameter hides the canvas width, hence PixelCanvas.width; skip moves from the
		// end of a written row to the start of the next.
		int skip = PixelCanvas.width - width;
		int srcY = 0x00;
	
		while (dstY < maxY)
		{
			// source positions are 8.8 fixed point
			int srcX = srcx + ((srcY & ~0xff) * sprite.width);
			int maxX = dstY + width;
			while (dstY < maxX)
			{
				pixels[dstY] = sprite.pixels[srcX>>8];
				dstY += 1;
				srcX += srcw;
			}
			dstY += skip;
			srcY += srch;
		}
	}
}
