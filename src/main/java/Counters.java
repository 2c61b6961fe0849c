/**
 * Global tallies kept as static fields; reset sets all four to zero.
 */
public class Counters
{
	public static int hits = 0;
	public static int misses = 0;
	public static int errors = 0;
	public static int total = 0;
	
	public static void reset()
	{
		hits = 0;
		misses = 0;
		errors = 0;
		total = 0;
	}
}
