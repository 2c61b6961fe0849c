/**
 * Queued mouse event: x/y is the pointer, buttons the buttons after the event, oldButtons the
 * buttons before it. AWT's thread enqueues, the game thread dequeues in arrival order; spent nodes
 * go back on a free list.
 */
class QueuedMouseEvent
{
	int x, y, buttons, oldButtons;
	QueuedMouseEvent next = null;

	private static QueuedMouseEvent head = null;
	private static QueuedMouseEvent tail = null;
	private static QueuedMouseEvent freeList = null;
	// Handed out by the last dequeue; it is recycled on the next call, once the game thread has
	// read it, so AWT cannot overwrite it while it is being read.
	private static QueuedMouseEvent lastOut = null;

	/**
	 * Both methods lock the class, so AWT's enqueue and the game's dequeue never interleave.
	 */
	static synchronized void enqueue(int x, int y, int buttons, int old)
	{
		QueuedMouseEvent node;
		if (freeList != null)
		{
			node = freeList;
			freeList = freeList.next;
		}
		else
		{
			node = new QueuedMouseEvent();
		}
		node.x = x;
		node.y = y;
		node.buttons = buttons;
		node.oldButtons = old;
		// A recycled node still carries its old link.
		node.next = null;
		if (tail == null)
		{
			head = node;
		}
		else
		{
			tail.next = node;
		}
		tail = node;
	}

	/**
	 * Returns the oldest queued event, or null when none is queued.
	 */
	static synchronized QueuedMouseEvent dequeue()
	{
		if (lastOut != null)
		{
			lastOut.next = freeList;
			freeList = lastOut;
			lastOut = null;
		}
		QueuedMouseEvent node = head;
		if (node != null)
		{
			head = node.next;
			if (head == null)
			{
				// An empty queue must clear tail too, or the next enqueue would link onto a node
				// that is no longer in it.
				tail = null;
			}
			node.next = null;
			lastOut = node;
		}
		return node;
	}
}
