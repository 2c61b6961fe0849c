import java.io.IOException;

class TimelineList
{
	short	count = 0;

	Timeline[] timelines = null;

	/**
	 * A count, then each timeline as Timeline.load reads it. Returns false if any one fails.
	 */
	boolean read(DataReader df, ArchiveLoader loader)
	{
		try
		{
			count = df.readShort();

			// With a count of zero or less, timelines stays null, and getTimeline returns null for
			// every index because count bounds it.
			if (count > 0)
			{
				timelines = new Timeline[count];
			}
			for (short t = 0; t < count; t++)
			{
				timelines[t] = new Timeline();
				if (!timelines[t].load(df, loader))
				{
					return false;
				}
			}
			return true;
		}
		catch (IOException exc)
		{
		}
		return false;
	}

	Timeline getTimeline(int index)
	{
		if (index >= 0 && index < count)
		{
			return timelines[index];
		}
		else
		{
			return null;
		}
	}
}
