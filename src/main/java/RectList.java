/*
 * Reads a counted list of rectangles, four shorts each, passed to Bounds in the order read, and
 * looks them up by index, giving null for any index out of range.
 */
import java.io.IOException;

class RectList
{
	short	count = 0;

	Bounds[] rects = null;

	/**
	 * Returns false on a read error; a count of zero or less leaves rects null.
	 */
	boolean read(DataReader df)
	{
		try
		{
			count = df.readShort();

			if (count > 0)
			{
				rects = new Bounds[count];
			}
			for (short t = 0; t<count; t++)
			{
				short rd = df.readShort();
				short ru = df.readShort();
				short rr = df.readShort();
				short rl = df.readShort();
				rects[t] = new Bounds(rd,ru,rr,rl);
			}
			return true;
		}
		catch (IOException exc)
		{
		}
		return false;
	}

	Bounds getRect(int index)
	{
		if (index >= 0 && index < count)
		{
			return rects[index];
		}
		else
		{
			return null;
		}
	}
}
