import static org.junit.jupiter.api.Assertions.*;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * The day's puzzle, the score and the board's rules, through SudokuBoard as the game uses them.
 */
class PuzzleTest
{
	static final long DAY = 86400L;
	/** A day start in seconds, as the game keys its puzzles. */
	static final long FIRST = 1262304000L;

	@BeforeEach
	void board()
	{
		SudokuBoard.current = new SudokuBoard();
		SudokuBoard.columnX = new int[9];
		SudokuBoard.rowY = new int[9];
		Counters.reset();
	}

	/** The board in play, then the solution of its open cells. */
	static short[] snapshot()
	{
		short[] s = Arrays.copyOf(SudokuBoard.current.cells, 162);
		System.arraycopy(SudokuBoard.givens.cells, 0, s, 81, 81);
		return s;
	}

	static int solution(int cell)
	{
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
		int row = cell / 9, col = cell % 9, block = row / 3 * 27 + col / 3 * 3;
		for (int k = 0; k < 9; k++)
			if (g[row * 9 + k] == d || g[k * 9 + col] == d || g[block + k / 3 * 9 + k % 3] == d)
				return false;
		return true;
	}

	/** Solutions of g up to two, trying the cell with the fewest digits first; the last is left in found. */
	static int solve(int[] g, int[] found)
	{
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
		if (best < 0)
		{
			System.arraycopy(g, 0, found, 0, 81);
			return 1;
		}
		int count = 0;
		for (int d = 1; d <= 9 && count < 2; d++)
		{
			if (fits(g, best, d))
			{
				g[best] = d;
				count += solve(g, found);
			}
		}
		g[best] = 0;
		return count;
	}

	@Nested
	class Generation
	{
		@Test
		void theSameDayAndLevelGiveTheSamePuzzle()
		{
			for (int level = 0; level < 3; level++)
			{
				SudokuBoard.loadPuzzle(FIRST + 5 * DAY, level, null);
				short[] first = snapshot();
				SudokuBoard.loadPuzzle(FIRST + 6 * DAY, level, null);
				assertFalse(Arrays.equals(first, snapshot()));
				SudokuBoard.loadPuzzle(FIRST + 5 * DAY, level, null);
				assertArrayEquals(first, snapshot());
			}
		}

		@Test
		void everyLevelHasOneSolutionThatAgreesWithItsGivens()
		{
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
		ScoreScreen screen = new ScoreScreen(new Widget(new Bounds(0, 0, 100, 40)));

		int score(int level, long millis, int misses, int errors)
		{
			SaveGame.level = level;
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
			assertEquals(0, score(0, 1000L * 86400000L, 1000, 1000));
		}
	}

	@Nested
	class Board
	{
		/** paint draws tiles from images 0..8 (blank ones of the cell sheet's size will do) and sparkles. */
		@BeforeEach
		void images()
		{
			GameApplet2.initGame(null);
			ParticleSystem.initPool();
			ArchiveLoader loader = new ArchiveLoader();
			Image blank = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(192, 192, new int[192 * 192], 0, 192));
			loader.images = new BitmapSet();
			loader.images.count = 9;
			loader.images.bitmaps = new Sprite[9];
			Arrays.fill(loader.images.bitmaps, new Sprite(blank));
			AppLauncher.game = loader;
			SudokuBoard.displayMode = 0;
			SudokuBoard.noteMask = 511;
		}

		/** A digit that is neither the cell's solution nor other's, so it cannot unlock other. */
		int wrongDigit(int cell, int other)
		{
			int d = solution(cell) % 9 + 1;
			return d == solution(other) ? d % 9 + 1 : d;
		}

		int openCell(int from)
		{
			int i = from;
			while (SudokuBoard.isGiven(i, null))
				i++;
			return i;
		}

		@Test
		void aCorrectUniqueEntryLocksAndAGivenNeverChanges()
		{
			SudokuBoard.loadPuzzle(FIRST, 1, null);
			int right = openCell(0);
			int wrong = openCell(60);
			assertTrue(SudokuBoard.setValue(right, solution(right), null));
			assertTrue(SudokuBoard.setValue(wrong, wrongDigit(wrong, right), null));
			assertFalse(SudokuBoard.isLocked(right, null));

			int given = 0;
			while (!SudokuBoard.isGiven(given, null))
				given++;
			short before = SudokuBoard.current.cells[given];
			assertFalse(SudokuBoard.setValue(given, SudokuBoard.getValue(given, null) % 9 + 1, null));
			assertFalse(SudokuBoard.setValue(given, 0, null));

			Renderer r = new Renderer(512, 384);
			r.initTables();
			SudokuBoard.paint(r);

			assertTrue(SudokuBoard.isLocked(right, null));
			assertFalse(SudokuBoard.isGiven(right, null));
			assertFalse(SudokuBoard.setValue(right, 0, null));
			assertEquals(solution(right), SudokuBoard.getValue(right, null));
			assertFalse(SudokuBoard.isLocked(wrong, null));
			assertEquals(before, SudokuBoard.current.cells[given]);
		}

		@Test
		void saveAndRestoreBringBackBoardCandidatesClockAndCounters()
		{
			long day = FIRST + 3 * DAY;
			SudokuBoard.loadPuzzle(day, 2, null);
			int right = openCell(0);
			int wrong = openCell(40);
			int noted = openCell(70);
			SudokuBoard.setValue(right, solution(right), null);
			SudokuBoard.setValue(wrong, wrongDigit(wrong, right), null);
			SudokuBoard.setCandidates(noted, 0x155, null);
			SudokuBoard.elapsedTime = 123456L;
			SudokuBoard.noteMask = 0x0F0;
			SudokuBoard.displayMode = 1;
			Counters.hits = 1;
			Counters.misses = 2;
			Counters.errors = 3;
			short[] before = snapshot();
			GridState saved = SudokuBoard.saveState();

			SudokuBoard.loadPuzzle(FIRST, 0, null);
			SudokuBoard.elapsedTime = 0L;
			SudokuBoard.noteMask = 511;
			SudokuBoard.displayMode = 0;
			Counters.reset();

			SudokuBoard.restoreState(saved);
			short[] after = snapshot();
			// a correct unique entry comes back locked, as painting would have left it
			assertTrue(SudokuBoard.isLocked(right, null));
			assertFalse(SudokuBoard.isLocked(wrong, null));
			after[right] &= ~16384;
			assertArrayEquals(before, after);
			assertEquals(0x155, SudokuBoard.getCandidates(noted, null));
			assertEquals(123456L, SudokuBoard.elapsedTime);
			assertEquals(0x0F0, SudokuBoard.noteMask);
			assertEquals(1, SudokuBoard.displayMode);
			assertEquals(day, SaveGame.slotTime0);
			assertEquals(2, SaveGame.level);
			assertEquals(1, Counters.hits);
			assertEquals(2, Counters.misses);
			assertEquals(3, Counters.errors);
		}
	}
}
