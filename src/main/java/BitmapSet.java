/*
 * Loads a table of sprites from a DataReader, where each entry is either decoded from embedded
 * image bytes or derived by colour-filtering an earlier entry of the same table. read must succeed
 * before getBitmap returns anything but null.
 */
import java.awt.Component;
import java.io.IOException;

class BitmapSet
{
	short	count = 0;

	Sprite[] bitmaps = null;

	/**
	 * Returns false on a read error or a bad entry, leaving count set and the array partly filled;
	 * a count of zero or less leaves bitmaps null and returns true.
	 */
	boolean read(DataReader df, Component parent)
	{
		try
		{
			count = df.readShort();
			if (count > 0)
			{
				bitmaps = new Sprite[count];
			}
			Sprite s = null;
			for (short t = 0; t < count; t++)
			{
				s = null;
				// A non-negative value names the source entry, which must already be loaded and so
				// must be lower than t; otherwise getBitmap yields null and reading stops.
				short bm = df.readShort();
				if (bm >= 0)
				{
					// derived from an earlier bitmap through a colour matrix
					s = getBitmap(bm);
					if (s == null)
					{
						return false;
					}
					ColorMatrixFilter cmf = new ColorMatrixFilter();
					// The nine floats fill the 3x3 matrix row by row.
					cmf.m00 = df.readFloat();
					cmf.m01 = df.readFloat();
					cmf.m02 = df.readFloat();
					cmf.m10 = df.readFloat();
					cmf.m11 = df.readFloat();
					cmf.m12 = df.readFloat();
					cmf.m20 = df.readFloat();
					cmf.m21 = df.readFloat();
					cmf.m22 = df.readFloat();
					
					bitmaps[t] = s.filter(cmf, parent);
				}
				else
				{
					int size = df.readInt();
					bitmaps[t] = Sprite.decodeSprite(df.data, df.position, size, 1, parent);
					if (null == bitmaps[t])
					{
						return false;
					}
					// Decoding reads the bytes in place, so the reader is moved past the image by
					// hand.
					df.seek(df.position+size);
				}
				s = null;
			}
			return true;
		}
		catch (IOException exc)
		{
		}
		return false;
	}

	Sprite getBitmap(int index)
	{
		if (index >= 0 && index < count)
		{
			return bitmaps[index];
		}
		else
		{
			return null;
		}
	}
}
