public class GridState {
    long startTime = 0L;

    int frameIndex = 0;

    long lastTime = 0L;

    int speed = 0;

    int lives = 0;

    int score = 0;

    int level = 0;

    int count = 0;

    /**
     * 81 cells, one per square of a 9 by 9 grid.
     */
    short[] cells = new short[81];
}
