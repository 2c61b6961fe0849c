/**
 * Queued mouse event: left/top is the pointer, right the buttons after the event, bottom the
 * buttons before it. AWT's thread enqueues, the game thread dequeues in arrival order; spent nodes
 * go back on a free list.
 */
class ObjectPool
{
	int left, top, right, bottom;
	ObjectPool next = null;

	private static ObjectPool head = null;
	private static ObjectPool tail = null;
	private static ObjectPool freeList = null;
	// Handed out by the last dequeue; it is recycled on the next call, once the game thread has
	// read it, so AWT cannot overwrite it while it is being read.
	private static ObjectPool lastOut = null;

	static synchronized void enqueue(int x, int y, int buttons, int old)
	{
		ObjectPool node;
		if (freeList != null)
		{
			node = freeList;
			freeList = freeList.next;
		}
		else
		{
			node = new ObjectPool();
		}
		node.left = x;
		node.top = y;
		node.right = buttons;
		node.bottom = old;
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
	static synchronized ObjectPool dequeue()
	{
		if (lastOut != null)
		{
			lastOut.next = freeList;
			freeList = lastOut;
			lastOut = null;
		}
		ObjectPool node = head;
		if (node != null)
		{
			head = node.next;
			if (head == null)
			{
				tail = null;
			}
			node.next = null;
			lastOut = node;
		}
		return node;
	}
}
