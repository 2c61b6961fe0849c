/**
 * One entry of the resource table: its id, and where its data lies.
 */
class ResourceEntry
{
	int id, offset, length;
}
