/**
 * A name and value string pair, chained through next into a singly linked list.
 */
class KeyValueNode 
{
	String name = "";
	String value = "";
	KeyValueNode next = null;
}
