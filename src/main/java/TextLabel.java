/**
 * Widget that draws a byte string with a BitmapFont, choosing a routine from flags: 0x40 wraps
 * within the bounds, 0x10 scales and aligns, other non-zero values align at natural size, and 0
 * draws plainly at the position. Bits 0x100 and 0x200 add the coloured wobble style and an offset
 * shadow pass. Labels whose state lacks bit 0x2 are drawn at alpha 128, reset to 255 afterwards.
 */
public class TextLabel extends Widget
{
	byte[] data = null;
	BitmapFont font = null;
	int flags = 0;
	float scale = 1.0f;
	int colour = 0;

	TextLabel(Bounds newd, BitmapFont newf, byte[] newdat)
	{
		super(newd);
		font = newf;
		data = newdat;
		flags = 0;
	}
	
	/**
	 * A null text leaves data null; otherwise data holds what BitmapFont.toCString returns.
	 */
	TextLabel(Bounds newd, BitmapFont newf, String text)
	{
		super(newd);
		font = newf;
		flags = 0;
		if (text != null)
		{
			setText(text);
		}
	}

	void draw(Renderer fb)
	{
		if (font != null)
		{
			byte[] thisdata = data;
			int index = 0;
			if ((state & 0x2) == 0)
			{
				fb.setAlpha(128);
			}
			int adjust_x = position.x;
			int adjust_y = position.y;
			if ((flags & 0x40) != 0)
			{
				if ((flags & 0x100) != 0)
				{
					font.drawWrappedWobble(fb, thisdata, flags, adjust_x, adjust_y, bounds.width, bounds.height, scale, colour);
				}
				else
				{
					font.drawWrapped(fb, thisdata, flags, adjust_x, adjust_y, bounds.width, bounds.height, scale);
				}
			}
			else if (flags == 0)
			{
				font.drawText(fb, thisdata, adjust_x, adjust_y);
			}
			else if ((flags & 0x10) != 0)
			{
				int alignment = flags & 3;
				if (alignment == 1)
				{
					// Bits 0-1 pick horizontal alignment, 1 centring and 2 right-aligning by the
					// measured scaled width: width 100 with text 60 centres at an offset of 20.
					// Bits 2-3 do the same vertically with 4 and 8, using the scaled line height.
					adjust_x += (bounds.width - font.measureScaled(thisdata, scale)) / 2;
				}
				else if (alignment == 2)
				{
					adjust_x += bounds.width - font.measureScaled(thisdata, scale);
				}
				alignment = flags & 12;
				if (alignment == 4)
				{
					// The float sum is truncated back to int by the compound assignment.
					adjust_y += (bounds.height - (font.lineHeight*scale))*0.5f;
				}
				else if (alignment == 8)
				{
					adjust_y += bounds.height - (font.lineHeight*scale);
				}

				// With 0x100 the wobble routine draws in colour; with 0x200 a pass one pixel down
				// and right comes before the main one.
				if ((flags & 0x100) != 0)
				{
					if ((flags & 0x200) != 0)
					{
						// darker page for the drop shadow, then back to normal
						font.setPageDrawMode(6);

						font.drawTextWobble(fb, thisdata, adjust_x+1, adjust_y+1, colour, scale);

						font.setPageDrawMode(4);
					}
					font.drawTextWobble(fb, thisdata, adjust_x, adjust_y, colour, scale);
				}
				else
				{
					if ((flags & 0x200) != 0)
					{
						// This path sets the first page's mode directly, while the scaled wobble
						// path goes through setPageDrawMode.
						font.pages[0].drawMode = 6;
						
						font.drawTextScaled(fb, thisdata, adjust_x+1, adjust_y+1, scale);
						
						font.pages[0].drawMode = 4;
					}
					font.drawTextScaled(fb, thisdata, adjust_x, adjust_y, scale);
				}
			}
			else
			{
				// Unscaled alignment uses measure and the plain line height, and the wobble calls
				// below pass a scale of 1.
				int alignment = flags & 3;
				if (alignment == 1)
				{
					adjust_x = (int)(adjust_x + ((bounds.width - font.measure(thisdata)) * 0.5f));
				}
				else if (alignment == 2)
				{
					adjust_x += bounds.width - font.measure(thisdata);
				}
				alignment = flags & 12;
				if (alignment == 4)
				{
					adjust_y += (int)((bounds.height - font.lineHeight)*0.5f);
				}
				else if (alignment == 8)
				{
					adjust_y += bounds.height - font.lineHeight;
				}
				if ((flags & 0x100) != 0)
				{
					if ((flags & 0x200) != 0)
					{
						font.pages[0].drawMode = 6;

						font.drawTextWobble(fb, thisdata, adjust_x+1, adjust_y+1, colour, 1f);
						font.pages[0].drawMode = 4;
					}
					font.drawTextWobble(fb, thisdata, adjust_x, adjust_y, colour, 1f);
				}
				else
				{
					if ((flags & 0x200) != 0)
					{
						font.pages[0].drawMode = 6;
						
						font.drawText(fb, thisdata, adjust_x+1, adjust_y+1);
						
						font.pages[0].drawMode = 4;
					}
					font.drawText(fb, thisdata, adjust_x, adjust_y);
				}
			}
			if ((state & 0x2) == 0)
			{
				fb.setAlpha(255);
			}
		}
	}

	void setData(byte[] dt)
	{
		data = dt;
	}

	void setText(String text)
	{
		data = BitmapFont.toCString(text);
	}
}
