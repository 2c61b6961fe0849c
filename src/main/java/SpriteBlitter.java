/**
 * Copies sprite pixels into this canvas's pixel array, writing only source pixels whose top bit is
 * set and leaving the rest of the canvas as it was. drawImage copies a whole sprite, drawRegion a
 * rectangle of one, and drawScaledRegion a resampled area using 8-bit fixed-point fractions. None
 * of them clips, so the area drawn must lie inside both the canvas and the sprite.
 */
class SpriteBlitter extends PixelCanvas
{
    SpriteBlitter()
    {
    }

    void drawImage(Sprite src, int x, int y)
    {
        int i, j;
        int maxX, maxY;
        int srcCount;
        int dstIndex;
        int srcIndex;
        int mask;
        int[] srcPixels;

        maxX        = src.width;
        maxY        = src.height;
        i           = (y * this.width) + x;
        dstIndex    = i + (this.width * maxY);
        srcIndex    = 0;
        srcPixels   = src.pixels;

        for (; i < dstIndex; i += this.width)
        {
            srcCount = i + maxX;

            for (j = i; j < srcCount; j++, srcIndex++)
            {
                // mask is all ones when the sign bit is set and zero otherwise. The sum therefore
                // becomes the source pixel or stays unchanged, without a branch.
                mask        = srcPixels[srcIndex] >> 31;
                pixels[j]  += (srcPixels[srcIndex] - pixels[j]) & mask;
            }
        }
    }

    void drawRegion(Sprite src, int x, int y, int cx, int cy, int width, int height)
    {
        int i, j;
        int srcWidth;
        int dstCount, srcCount;
        int srcIndex;
        int skipCount;
        int mask;
        int[] srcPixels;

        srcWidth    = src.width;
        i           = x + (y * this.width);
        dstCount    = i + (height * this.width);
        srcIndex    = cx + (cy * srcWidth);
        skipCount   = srcWidth - width;
        srcPixels   = src.pixels;

        for (; i < dstCount; i += this.width)
        {
            srcCount = i + width;

            for (j = i; j < srcCount; j++, srcIndex++)
            {
                mask        = srcPixels[srcIndex] >> 31;
                pixels[j]   += (srcPixels[srcIndex] - pixels[j]) & mask;
            }

            // Skips the rest of the source row to reach the region's next row.
            srcIndex += skipCount;
        }
    }

    void drawScaledRegion(Sprite src, int x, int y, int dstWidth, int dstHeight,
                          int scaleX, int cx, int scaleY)
    {
        int i;
        int dstCount, srcCount;
        int srcIndex;
        int skipCount;
        int cy, basecy;
        int mask;
        int[] srcPixels;

        i           = x + (y * this.width);
        dstCount    = i + (dstHeight * this.width);
        skipCount   = this.width - dstWidth;
        cy          = 0;
        srcPixels   = src.pixels;

        while (i < dstCount)
        {
            // cx and cy count in 1/256 of a pixel. Masking off the fraction of cy keeps the row
            // start at 256 times row times width, and srcIndex >> 8 gives the pixel index. Source
            // rows start at row 0. scaleX 128 shows each source pixel twice, and scaleY 256 moves
            // one source row per line.
            basecy  = cy & 0xFFFFFF00;
            srcCount= i + dstWidth;
            srcIndex= cx + (basecy * src.width);

            while (i < srcCount)
            {
                // add this pixel
                mask        = srcPixels[srcIndex >> 8] >> 31;
                pixels[i]   += (srcPixels[srcIndex >> 8] - pixels[i]) & mask;

                i++;
                srcIndex += scaleX;
            }

            i += skipCount;
            cy += scaleY;
        }
    }
}
