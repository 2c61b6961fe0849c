/**
 * Mutable pair of integer x and y, zero unless the two-argument constructor sets them.
 */
public class Coord 
{
	public int x, y;
	public Coord()
	{
	}
	public Coord(int sx, int sy)
	{
		x = sx;
		y = sy;
	}
}
