/**
 * Integer rectangle: a widget's bounds, a frame from the archive or a clip.
 */
class Bounds
{
	/**
	 * x and y are the top-left corner; width and height reach right and down from it.
	 */
	int x, y, width, height;

	Bounds()
	{
	}

	Bounds(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
