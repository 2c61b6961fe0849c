/**
 * A suspended game as the save cookie keeps it: the puzzle's day and level, the clock, the display
 * mode, the note mask, the counters and the cells.
 */
public class GridState {
    long startTime = 0L;

    int level = 0;

    long elapsedTime = 0L;

    int displayMode = 0;

    int noteMask = 0;

    int hits = 0;

    int misses = 0;

    int errors = 0;

    /**
     * 81 cells, one per square of a 9 by 9 grid.
     */
    short[] cells = new short[81];
}
