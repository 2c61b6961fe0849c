/*
 * Loads puzzles by day start and level through SudokuBoard and checks them with the test's own
 * backtracking solver, which counts solutions up to two. The score tests set the static level,
 * elapsed time and counters, then read Counters.total and the display text after refresh. board()
 * replaces the shared static board state and resets Counters before each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * The day's puzzle and the score, through SudokuBoard and ScoreDisplay as the game uses them.
 */
class PuzzleTest
{
	/**
	 * Seconds in a day, so FIRST + day * DAY steps through whole day starts.
	 */
	static final long DAY = 86400L;
	/** A day start in seconds, as the game keys its puzzles. */
	static final long FIRST = 1262304000L;

	@BeforeEach
	void board()
	{
		// All of this state is static, so each test starts from a fresh board instead of the last
		// test's.
		SudokuBoard.current = new SudokuBoard();
		SudokuBoard.columnX = new int[9];
		SudokuBoard.rowY = new int[9];
		Counters.reset();
	}

	static int solution(int cell)
	{
		// A given cell's value is read with null; any other cell is read against
		// SudokuBoard.givens, and the generation test compares that grid with the solver's answer.
		return SudokuBoard.isGiven(cell, null) ? SudokuBoard.getValue(cell, null) : SudokuBoard.getValue(cell, SudokuBoard.givens);
	}

	static int givenCount()
	{
		int n = 0;
		for (int i = 0; i < 81; i++)
			if (SudokuBoard.isGiven(i, null))
				n++;
		return n;
	}

	static boolean fits(int[] g, int cell, int d)
	{
		// block is the box's top-left cell: for cell 40 (row 4, col 4) it is 1*27 + 1*3 = 30, and
		// k/3*9 + k%3 then walks 30, 31, 32, 39, 40, 41, 48, 49, 50.
		int row = cell / 9, col = cell % 9, block = row / 3 * 27 + col / 3 * 3;
		for (int k = 0; k < 9; k++)
			if (g[row * 9 + k] == d || g[k * 9 + col] == d || g[block + k / 3 * 9 + k % 3] == d)
				return false;
		return true;
	}

	/** Solutions of g up to two, trying the cell with the fewest digits first; the last is left in found. */
	static int solve(int[] g, int[] found)
	{
		// bestCount starts above any possible count of 0 to 9, so the first empty cell always
		// becomes best; a cell with no candidates gives no recursion and a count of 0.
		int best = -1, bestCount = 10;
		for (int i = 0; i < 81; i++)
		{
			if (g[i] != 0)
				continue;
			int n = 0;
			for (int d = 1; d <= 9; d++)
				if (fits(g, i, d))
					n++;
			if (n < bestCount)
			{
				best = i;
				bestCount = n;
			}
		}
		// No empty cell left means the grid is full and is itself one solution.
		if (best < 0)
		{
			System.arraycopy(g, 0, found, 0, 81);
			return 1;
		}
		int count = 0;
		// Stopping at two is enough to tell a unique solution from several, and keeps the search
		// short.
		for (int d = 1; d <= 9 && count < 2; d++)
		{
			if (fits(g, best, d))
			{
				g[best] = d;
				count += solve(g, found);
			}
		}
		// Clearing the cell leaves the caller's grid as it was passed in.
		g[best] = 0;
		return count;
	}

	@Nested
	class Generation
	{
		@Test
		void everyLevelHasOneSolutionThatAgreesWithItsGivens()
		{
			// Days 0, 97, 194, 291 and 388, each at all three levels.
			for (long day = 0; day < 400; day += 97)
			{
				for (int level = 0; level < 3; level++)
				{
					SudokuBoard.loadPuzzle(FIRST + day * DAY, level, null);
					int[] grid = new int[81];
					int[] expected = new int[81];
					for (int i = 0; i < 81; i++)
					{
						grid[i] = SudokuBoard.isGiven(i, null) ? SudokuBoard.getValue(i, null) : 0;
						expected[i] = solution(i);
					}
					int[] found = new int[81];
					assertEquals(1, solve(grid, found), "day " + day + " level " + level);
					assertArrayEquals(expected, found, "day " + day + " level " + level);
				}
			}
		}

		/** Givens summed over the same seven days, so the sums compare as the averages do. */
		@Test
		void aHarderLevelHandsFewerCellsOverAWeek()
		{
			int[] given = new int[3];
			for (int level = 0; level < 3; level++)
			{
				for (long day = 0; day < 7; day++)
				{
					SudokuBoard.loadPuzzle(FIRST + day * DAY, level, null);
					given[level] += givenCount();
				}
			}
			assertTrue(given[0] > given[1] && given[1] > given[2], Arrays.toString(given));
		}
	}

	@Nested
	class Score
	{
		ScoreDisplay screen = new ScoreDisplay(new Widget(new Bounds(0, 0, 100, 40)));

		/**
		 * Sets the statics the display reads; refresh computes Counters.total from them.
		 */
		int score(int level, long millis, int misses, int errors)
		{
			GameScreen.level = level;
			SudokuBoard.elapsedTime = millis;
			Counters.misses = misses;
			Counters.errors = errors;
			screen.refresh();
			return Counters.total;
		}

		@Test
		void risesWithTheLevelAndFallsWithTimeMissesAndErrors()
		{
			int medium = score(1, 600000L, 0, 0);
			assertEquals(2000, medium);
			assertArrayEquals(BitmapFont.toCString("2000"), screen.text);
			assertTrue(score(0, 600000L, 0, 0) < medium);
			assertTrue(score(2, 600000L, 0, 0) > medium);
			assertTrue(score(1, 900000L, 0, 0) < medium);
			assertTrue(score(1, 600000L, 1, 0) < medium);
			assertTrue(score(1, 600000L, 0, 5) < medium);
			// A thousand days with a thousand misses and errors must give 0, not a negative score.
			assertEquals(0, score(0, 1000L * 86400000L, 1000, 1000));
		}
	}
}
