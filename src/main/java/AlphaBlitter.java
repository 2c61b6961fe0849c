/**
 * Blends a tint colour into the canvas, weighted by a sprite's alpha.
 * A pixel is only written where its stored alpha exceeds shadowAlpha.
 */
class AlphaBlitter extends PixelCanvas
{
	/**
	 * Shared by every draw method and every instance. Only bits 16–23 and 0–7 of tintRedBlue and
	 * bits 8–15 of tintGreen survive the masks in the blend, so other bits have no effect.
	 */
	static int tintRedBlue;
	static int tintGreen;
	
	/**
	 * Copies the whole sprite with its top-left corner at (dx, dy), with no clipping, so the
	 * caller must keep the sprite's rectangle inside the canvas arrays. Every source row is read
	 * in full, so srcOff simply keeps counting across rows.
	 */
	void drawImage( Sprite sprite, int dx, int dy )
	{
		int width = sprite.width;
		int height = sprite.height;
		int dest = dx + dy * PixelCanvas.width;
		// One row past the last destination row, so the outer loop runs exactly height times.
		int dend = dest + PixelCanvas.width * height;
		int srcOff = 0;
		
		int src[] = sprite.pixels;
		
		// in this mode the alpha buffer is written as well
		if ( PixelCanvas.spareCount == 2 )
		{
			for (; dest < dend; dest += PixelCanvas.width)
			{
				for (int pos = dest, dend2 = dest + width; pos < dend2; ++pos, ++srcOff)
				{
					// All ones when alphas[pos] is above shadowAlpha, otherwise zero; for example,
					// with shadowAlpha 100, a stored alpha of 120 gives -20 >> 31 = -1 and the
					// pixel is written, while 100 or 80 gives 0 and it is skipped.
					int mask = ( shadowAlpha - alphas[pos] ) >> 31;
					
	            // Takes bits 1–7 of the source pixel, so a is 0–127 and na is 128–255: the tint
	            // adds at most 127/256, and the existing pixel always keeps at least 128/256 of
	            // itself.
	            int a = ((src[srcOff] >> 1) & 0x7f);
	            int na = (255 - a);

               // Red and blue are scaled in one multiply because the 8-bit gap between them holds
               // each product apart; the masks after the shift drop the fractional bits that spill
               // into the neighbouring channel.
               int dem = (
	            	( (( pixels[pos] & 0xff00ff ) * na) >> 8) & 0xFF00FF ) +
	                ( (( ( pixels[pos] & 0xff00 ) * na) >> 8) & 0xFF00 ) +
	                ( (( tintRedBlue * a ) >> 8) & 0xFF00FF
	            ) + ( (( tintGreen * a ) >> 8) & 0xFF00
	            );
	            
	            // Branchless select: adding the masked difference gives dem when mask is -1 and
	            // leaves the pixel unchanged when mask is 0.
	            pixels[pos] += ( dem - pixels[pos] ) & mask;
	            // Written pixels get alpha equal to shadowAlpha, so a later overlapping draw with
	            // the same shadowAlpha gets mask 0 there and does not darken the same pixel twice.
	            alphas[pos] += ( shadowAlpha - alphas[pos] ) & mask;
				}
			}
		}
		else
		{
			// Same blend, but alphas is left unchanged, so overlapping draws each blend again
			// where they overlap.
			for (; dest < dend; dest += PixelCanvas.width)
			{
				for (int pos = dest, dend2 = dest + width; pos < dend2; ++pos, ++srcOff)
				{
					int mask = ( shadowAlpha - alphas[pos] ) >> 31;
					
	            int a = ((src[srcOff] >> 1) & 0x7f);
	            int na = (255 - a);

               int dem = (
	            	( (( pixels[pos] & 0xff00ff ) * na) >> 8) & 0xFF00FF ) +
	                ( (( ( pixels[pos] & 0xff00 ) * na) >> 8) & 0xFF00 ) +
	                ( (( tintRedBlue * a ) >> 8) & 0xFF00FF
	            ) + ( (( tintGreen * a ) >> 8) & 0xFF00
	            );

	            pixels[pos] += ( dem - pixels[pos] ) & mask;
				}
			}
		}
	}
	
	/**
	 * Copies the width by height block that starts at (srcX, srcY) in the sprite, again without
	 * clipping.
	 */
	void drawRegion( Sprite sprite, int dx, int dy, int srcX, int srcY, int width, int height )
	{
		int dest = dx + dy * PixelCanvas.width;
		int dend = dest + PixelCanvas.width * height;
		int srcOff = srcX + srcY * sprite.width;
		
		int src[] = sprite.pixels;
		
		// The rest of each source row past the block; for a 64-wide sprite and a 16-wide block, 48
		// is added after each row so the next row starts again at column srcX.
		int srcEndDif = sprite.width - width;
		
		if ( PixelCanvas.spareCount == 2 )
		{
			for (; dest < dend; dest += PixelCanvas.width)
			{
				for (int pos = dest, dend2 = dest + width; pos < dend2; ++pos, ++srcOff)
				{
					int mask = ( shadowAlpha - alphas[pos] ) >> 31;
					
	            int a = ((src[srcOff] >> 1) & 0x7f);
	            int na = (255 - a);

               int dem = (
	            	( (( pixels[pos] & 0xff00ff ) * na) >> 8) & 0xFF00FF ) +
	                ( (( ( pixels[pos] & 0xff00 ) * na) >> 8) & 0xFF00 ) +
	                ( (( tintRedBlue * a ) >> 8) & 0xFF00FF
	            ) + ( (( tintGreen * a ) >> 8) & 0xFF00
	            );
	            
	            pixels[pos] += ( dem - pixels[pos] ) & mask;
	            alphas[pos] += ( shadowAlpha - alphas[pos] ) & mask;
				}
				
				srcOff += srcEndDif;
			}
		}
		else
		{
			for (; dest < dend; dest += PixelCanvas.width)
			{
				for (int pos = dest, dend2 = dest + width; pos < dend2; ++pos, ++srcOff)
				{
					int mask = ( shadowAlpha - alphas[pos] ) >> 31;
					
	            int a = ((src[srcOff] >> 1) & 0x7f);
	            int na = (255 - a);

               int dem = (
	            	( (( pixels[pos] & 0xff00ff ) * na) >> 8) & 0xFF00FF ) +
	                ( (( ( pixels[pos] & 0xff00 ) * na) >> 8) & 0xFF00 ) +
	                ( (( tintRedBlue * a ) >> 8) & 0xFF00FF
	            ) + ( (( tintGreen * a ) >> 8) & 0xFF00
	            );

	            pixels[pos] += ( dem - pixels[pos] ) & mask;
				}
				
				srcOff += srcEndDif;
			}
		}
	}
	
	// source offsets are fixed point with 8 fractional bits
	void drawScaledRegion( Sprite sprite, int dx, int dy, int width, int height, int textureColumns, int startTexRowIdx, int textureRows )
	{
		int dest = dx + dy * PixelCanvas.width;
		int dend = dest + height * PixelCanvas.width;
		// The inner loop moves dest forward by width itself, so adding this gap lands on the start
		// of the next destination row.
		int disd = PixelCanvas.width - width;
		
		int srcX = 0;
		
		if ( PixelCanvas.spareCount == 2 )
		{
			for (; dest < dend; dest += disd, srcX += textureRows)
			{
				// srcX grows by textureRows for each destination row; masking off the low 8 bits
				// keeps the whole source row times 256. For example, with textureRows 512,
				// destination row k reads source row 2k, skipping every other row.
				int srcOff = startTexRowIdx + ((srcX & ~0xff) * sprite.width);
				int dend2 = dest + width;
				// textureColumns is the fixed-point step per destination pixel; 128 reads each
				// source pixel for two destination pixels, 256 reads them one to one.
				for (; dest < dend2; ++dest, srcOff += textureColumns)
				{
					int mask = ( shadowAlpha - alphas[dest] ) >> 31;
					
	            // Shifting by 8 drops the fraction to give the actual pixel index.
	            int a = ((sprite.pixels[srcOff >> 8] >> 1) & 0x7f);
	            int na = (255 - a);

               int dem = (
	            	( (( pixels[dest] & 0xff00ff ) * na) >> 8) & 0xFF00FF ) +
	                ( (( ( pixels[dest] & 0xff00 ) * na) >> 8) & 0xFF00 ) +
	                ( (( tintRedBlue * a ) >> 8) & 0xFF00FF
	            ) + ( (( tintGreen * a ) >> 8) & 0xFF00
	            );
	            
	            pixels[dest] += ( dem - pixels[dest] ) & mask;
	            alphas[dest] += ( shadowAlpha - alphas[dest] ) & mask;
				}
			}
		}
		else
		{		
			for (; dest < dend; dest += disd, srcX += textureRows)
			{
				int srcOff = startTexRowIdx + ((srcX & ~0xff) * sprite.width);
				int dend2 = dest + width;
				for (; dest < dend2; ++dest, srcOff += textureColumns)
				{
					int mask = ( shadowAlpha - alphas[dest] ) >> 31;
					
	            int a = ((sprite.pixels[srcOff >> 8] >> 1) & 0x7f);
	            int na = (255 - a);

               int dem = (
	            	( (( pixels[dest] & 0xff00ff ) * na) >> 8) & 0xFF00FF ) +
	                ( (( ( pixels[dest] & 0xff00 ) * na) >> 8) & 0xFF00 ) +
	                ( (( tintRedBlue * a ) >> 8) & 0xFF00FF
	            ) + ( (( tintGreen * a ) >> 8) & 0xFF00
	            );

	            pixels[dest] += ( dem - pixels[dest] ) & mask;
				}
			}
		}
	}
}
