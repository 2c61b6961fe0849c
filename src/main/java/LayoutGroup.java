/**
 * Scales a widget subtree from a snapshot of its original geometry. On first layout it records its
 * own bounds and every descendant's in depth-first order; each layout then sizes itself and all
 * descendants from that snapshot times scale, shifts itself for the alignment bits during the
 * inherited layout, and restores its position afterwards. The subtree must keep its shape after
 * the snapshot, since slots are matched purely by visit order.
 */
public class LayoutGroup extends Widget
{
    public float scale = 1.0f;
    public int align = 0;
    public int initialized = 0;

    public Bounds[] positions = null;
    public Coord origin = new Coord();
	public LayoutGroup(Bounds nd)
	{
		super(nd);
		positions = null;
	}

	public void layout(int alpha)
	{
		if (initialized<=0)
		{
			initPositions();
		}
		
		Coord oldpos = new Coord(bounds.x, bounds.y);

		positions[0].x += (bounds.x-origin.x);
		positions[0].y += (bounds.y-origin.y);
		bounds.width = (int)(positions[0].width*scale);
		bounds.height = (int)(positions[0].height*scale);

		// Bits 0-1 set horizontal alignment: 0 centres the growth, so width 100 at scale 1.5 moves
		// x left by 25; 2 keeps the right edge; 1 and 3 keep the left edge. Bits 2-3 work the same
		// vertically with 0 and 8.
		int aligns = align&3;
		if (aligns == 0)
		{
			// The compound subtraction truncates the float result back to int.
			bounds.x -= (float)(bounds.width-positions[0].width)*0.5f;
		}
		else if (aligns == 2)
		{
			bounds.x -= bounds.width-positions[0].width;
		}
		aligns = align&12;
		if (aligns == 0)
		{
			bounds.y -= (float)(bounds.height-positions[0].height)*0.5f;
		}
		else if (aligns == 8)
		{
			bounds.y -= bounds.height-positions[0].height;
		}

		// Slot 0 is this group, so descendants start at 1, in the same order captureState used.
		int index = 1;

		Widget loop = firstChild;
		while (loop != null)
		{
			index = restoreState(loop, index);
			loop = loop.nextSibling;
		}
		super.layout(alpha);
		// Only the position is put back; width and height keep their scaled values.
		bounds.x = oldpos.x;
		bounds.y = oldpos.y;
	}
	
	private int captureState(Widget loop, int index)
	{
		positions[index].x = loop.bounds.x;
		positions[index].y = loop.bounds.y;
		positions[index].width = loop.bounds.width;
		positions[index++].height = loop.bounds.height;
		loop = loop.firstChild;
		while (loop != null)
		{
			index = captureState(loop, index);
			loop = loop.nextSibling;
		}
		return index;
	}

	private int restoreState(Widget loop, int index)
	{
		loop.bounds.x = (int)(positions[index].x*scale);
		loop.bounds.y = (int)(positions[index].y*scale);
		loop.bounds.width = (int)(positions[index].width*scale);
		loop.bounds.height = (int)(positions[index++].height*scale);
		loop = loop.firstChild;
		while (loop != null)
		{
			index = restoreState(loop, index);
			loop = loop.nextSibling;
		}
		return index;
	}

	private void initPositions()
	{
		int count = countDescendants();
		// A negative initialized re-captures into the existing array without resizing it; zero, or
		// a null array, allocates count plus one slots.
		if ((initialized == 0) || (positions == null))
		{
			positions = new Bounds[count+1];
			for (int c = 0; c < count+1; c++)
			{
				positions[c] = new Bounds();
			}
		}
		captureState(this, 0);
		origin.x = positions[0].x;
		origin.y = positions[0].y;
		initialized = 1;
	}
}
