/**
 * Plain holder for three integers.
 */
class Triplet
{
	int x, y, z;
}
