/**
 * One queue entry: the timeline, the time it started at, and the next entry of its list.
 */
class ChainNode
{
	int start;
	Timeline timeline;
	/**
	 * Entries are chained through this field into a singly linked list.
	 */
	ChainNode next;
}
