/*
 * Runs fourteen end-to-end tests of the applet through the Game helpers. Each test opens an applet
 * or reuses the default one on its menu, drives it with clicks, hovers and keys, then reads back
 * the game's static fields, label texts, the cookie file and stderr. Methods run in name order, so
 * the tests run j01 to j14 in turn and a later test may find the applet an earlier one left; j09
 * checks for this and replays a solve when the state is not there. j14 serves the package from a
 * small local HTTP server to see which requests the applet makes. The @AfterAll hook closes
 * whatever applet is still open.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.AudioClip;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import netscape.javascript.JSObject;

/**
 * The fourteen jobs of JOBS.md, end to end: the real applet in the stand-in, the built package,
 * input as AWT events (see Game). Tests in job order share the open applet where they can.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class JobsTest
{
	/**
	 * Seconds in a day; Game.today() and the day fields in the cookie are seconds at the start of
	 * a UTC day.
	 */
	static final long DAY = 86400;

	/**
	 * Closing ends the game loop thread; Game.close asserts that it stops within 20 s.
	 */
	@AfterAll
	static void end() throws Exception
	{
		Game.close();
	}

	/** "Sat 12th Dec" for a day's start (seconds, UTC), from java.time. */
	static String date(long t)
	{
		LocalDate d = LocalDate.ofEpochDay(t / DAY);
		int n = d.getDayOfMonth();
		// Teens, and units of 0 or 4 to 9, take th; otherwise units 1 to 3 index st, nd, rd. For
		// example 11 gives th because 11/10 is 1, 22 gives nd, and 30 gives th.
		String th = n / 10 == 1 || n % 10 == 0 || n % 10 > 3 ? "th" : new String[] { "", "st", "nd", "rd" }[n % 10];
		return d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH) + " " + n + th + " "
			+ d.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
	}

	@Test
	void j01Start() throws Exception
	{
		// no sud.csd at the code base: the load ends in the copyright warning
		Game.open(null, Files.createTempDirectory("empty").toUri().toString());
		// The empty directory has no sud.csd, so Game.reopen returns without waiting for the menu,
		// and the test waits on stderr instead.
		Game.waitFor("the warning", () -> Game.err().contains("WARNING: This program is protected"));
		assertEquals(-2, AppLauncher.getState());

		// gid is given in hexadecimal: 0x2A is read as 42, as checked below.
		Game.open(null, null, "n=Daily Squares", "gid=0x2A", "buyURL=http://shop.example/", "ThirdPartyLogo=p.gif");
		String err = Game.err();
		assertTrue(err.contains("(c) 2006-2008 Example Studio Ltd"), err);
		// the loader's messages, in order; it shows the states it sees when it polls (every 50 ms),
		// so a short one may pass unseen, never the last
		List<String> lines = Arrays.asList(err.split("\\R")), all = List.of("Loading Sounds...", "Squidoku",
			"Decompressing...", "Unpacking...");
		// The messages between the line two after the Java version line and the welcome line must
		// keep the order of all; any one may be missing, but never Unpacking... at the end.
		List<String> shown = lines.subList(lines.indexOf("Detected JAVA version: " + System.getProperty("java.version")) + 2,
			lines.indexOf("Welcome, guest player!"));
		assertEquals("Unpacking...", shown.get(shown.size() - 1), err);
		// Each message must stand later in all than the one before it, so none repeats and none
		// goes back.
		for (int i = 1; i < shown.size(); i++)
			assertTrue(all.indexOf(shown.get(i - 1)) >= 0 && all.indexOf(shown.get(i - 1)) < all.indexOf(shown.get(i)), err);
		assertEquals(0, AppLauncher.getState());
		assertEquals("Daily Squares", GameApplet.gameName);
		assertEquals(42, GameApplet.gameId);
		assertEquals("http://shop.example/", SquidokuGame.buyURL);
		assertTrue(GameApplet.thirdPartyLogo);
		// No id parameter and no partner parameter were passed, so both flags must stay false.
		assertFalse(SquidokuGame.idGiven || SquidokuGame.partnerSite);
		// the menu's timeline (5) has put up the menu, the plaques, the sound icon and the blinker
		for (int id : new int[] { 300, 288, 374, 149 })
			assertTrue(Game.up(id), "widget " + id);
		// Widget 338 must be on the main layer itself, not only through an ancestor as Game.up
		// allows.
		assertSame(GameApplet.mainLayer, Game.w(338).layer);
		assertNotNull(TitleLetters.particles, "title letters");
	}

	@Test
	void j02MenuChoices() throws Exception
	{
		Game.menu();
		long today = Game.today();
		// The day rows are every second id from 316: 316 reads Today with its date, and 318 to 328
		// go back one day each.
		assertEquals("Today (" + date(today) + ")", Game.text(316));
		for (int i = 1; i < 7; i++)
			assertEquals(date(today - i * DAY), Game.text(316 + 2 * i));
		Game.click(316 + 2 * 3);   // day rows send 19..25
		Game.click(333);           // levels 26..28: Hard
		Game.click(336);           // modes 31..33: the second
		// Two more ticks let the game apply the three choices before the fonts are read.
		Game.ticks(2);
		// Font 2 marks the chosen row and font 0 the rest: the fourth day row, the third level
		// (333) and the second mode (336) were clicked.
		BitmapFont selected = AppLauncher.game.getFont(2), plain = AppLauncher.game.getFont(0);
		for (int i = 0; i < 7; i++)
			assertSame(i == 3 ? selected : plain, ((TextLabel) Game.w(316 + 2 * i)).font, "day " + i);
		for (int i = 0; i < 3; i++) {
			assertSame(i == 2 ? selected : plain, ((TextLabel) Game.w(331 + i)).font, "level " + i);
			assertSame(i == 1 ? selected : plain, ((TextLabel) Game.w(335 + i)).font, "mode " + i);
		}
	}

	@Test
	void j03InfoText() throws Exception
	{
		Game.menu();
		// Each pair is a panel and the text entry its title strip puts in the info label 302.
		int[][] hovers = { { 315, 0 }, { 330, 1 }, { 334, 2 } };   // panel, text
		for (int[] h : hovers) {
			Widget p = Game.w(h[0]);
			Game.move(p.position.x + 10, p.position.y + 5);   // the panel's title strip
			assertEquals(Game.entry(h[1]), Game.text(302), "panel " + h[0]);
		}
		Game.hover(301);
		// Hovering the Start widget shows entry 3.
		assertEquals(Game.entry(3), Game.text(302), "Start");
		Game.move(300, 300);   // nothing there
		assertEquals("", Game.text(302));
		// Continue's text (a saved game) is read in j10, a played day's in j04
	}

	@Test
	void j04WeekHistory() throws Exception
	{
		long t = Game.today();
		// Each day entry is day:level:time in ms:score, for today, yesterday and two days back;
		// 61000 ms is shown as 00:01:01 below.
		Game.open("d0=" + t + ":0:75000:321;d1=" + (t - DAY) + ":1:61000:654;d2=" + (t - 2 * DAY) + ":2:9000:987;", null);
		// The medal frames expected for days 0, 1 and 2, in the order of the cookie's entries.
		int[] frames = { 27, 26, 25 };
		for (int i = 0; i < 7; i++) {
			TiledPainter medal = (TiledPainter) Game.w(317 + 2 * i);
			// Bit 1 of flags shows the medal, so only the three days with an entry have one.
			assertEquals(i < 3, (medal.flags & 1) != 0, "medal " + i);
			if (i < 3)
				assertSame(AppLauncher.game.getFrame(frames[i]), medal.fallback, "frame of day " + i);
		}
		// 319 is 317 + 2, the medal of day 1, whose entry holds 61000 ms and 654 points.
		Game.hover(319);
		assertEquals(Game.entry(5) + "00:01:01 (654 points)", Game.text(302));
	}

	@Test
	void j05DailyPuzzle() throws Exception
	{
		Game.menu();
		// 316 + 2 * 2 is the row for two days back.
		Game.click(316 + 2 * 2);
		Game.click(333);
		Game.start();
		long day = Game.today() - 2 * DAY;
		assertEquals(day, GameScreen.puzzleDay);
		assertEquals(2, GameScreen.level);
		// Copies taken now, so the board made by the second start can be compared with this one.
		short[] board = SudokuBoard.current.cells.clone(), solution = SudokuBoard.givens.cells.clone();
		LocalDate d = LocalDate.ofEpochDay(day / DAY);
		assertEquals(d.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH), Game.text(132));
		assertEquals(d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH), Game.text(136));
		assertEquals("" + d.getDayOfMonth(), Game.text(135));
		assertEquals(Game.entry(22), Game.text(133));
		String clock = Game.text(134);
		assertTrue(clock.matches("\\d\\d:\\d\\d:\\d\\d"), clock);
		// The clock label is zero-padded hh:mm:ss, so comparing it as text orders it by time.
		Game.waitFor("the clock", () -> Game.text(134).compareTo(clock) > 0);
		assertTrue(Game.text(134).matches("00:00:0[1-9]"), Game.text(134));

		// Back to the menu and Start again without new choices: the same day and level must give
		// the same givens and solution.
		Game.click(40);
		Game.start();
		assertArrayEquals(board, SudokuBoard.current.cells, "same day and level, same givens");
		assertArrayEquals(solution, SudokuBoard.givens.cells, "and the same solution");
		Game.click(40);
	}

	@Test
	void j06Play() throws Exception
	{
		Game.menu();
		Game.start();
		// wrong is the digit after v, wrapping 9 to 1: v = 4 gives 5, v = 9 gives 1.
		int c = Game.openCell(-1), v = Game.solution(c), wrong = v % 9 + 1;
		Game.hover(60);
		assertEquals(Game.entry(8), Game.text(9), "hint over a digit button");
		// Digit buttons are every third id from 60, so digit d is 60 + 3 * (d - 1); the selected
		// index is d - 1.
		Game.click(60 + 3 * (wrong - 1));   // digit buttons send 0..8
		assertEquals(wrong - 1, GameScreen.selected);
		Game.cell(c, Game.LEFT);
		assertEquals(wrong, SudokuBoard.getValue(c, null));
		assertEquals(1, Counters.misses, "a wrong digit is a miss");
		Game.ticks(3);
		// A wrong digit stays unlocked, which is why the next click on the cell can clear it.
		assertFalse(SudokuBoard.isLocked(c, null));
		Game.cell(c, Game.LEFT);
		assertEquals(0, SudokuBoard.getValue(c, null), "the same digit again clears it");
		assertEquals(Game.entry(12), Game.text(9), "hint over the board");

		// A right click adds a note for the selected digit, bit wrong - 1; that wrong note raises
		// errors to 1.
		Game.cell(c, Game.RIGHT);
		assertEquals(1 << (wrong - 1), SudokuBoard.getCandidates(c, null));
		assertEquals(1, Counters.errors);
		Game.cell(c, Game.RIGHT);
		assertEquals(0, SudokuBoard.getCandidates(c, null), "a second right click takes the note away");
		Game.cell(c, Game.RIGHT);
		Game.cell(c, Game.MIDDLE);
		assertEquals(0, SudokuBoard.getCandidates(c, null), "middle click clears the notes");

		Game.digit(v, false);
		assertEquals(v - 1, GameScreen.selected);
		// The right digit is placed with misses unchanged, and the cell locks after a while.
		Game.cell(c, Game.LEFT);
		assertEquals(v, SudokuBoard.getValue(c, null));
		assertEquals(1, Counters.misses);
		Game.waitFor("the lock", () -> SudokuBoard.isLocked(c, null));

		// The first given cell; a different digit is selected, and neither a left nor a right
		// click may change its value.
		int g = 0;
		while (!SudokuBoard.isGiven(g, null))
			g++;
		int given = SudokuBoard.getValue(g, null);
		Game.digit(given % 9 + 1, false);
		Game.cell(g, Game.LEFT);
		Game.cell(g, Game.RIGHT);
		assertEquals(given, SudokuBoard.getValue(g, null), "a given never changes");
		Game.click(40);
	}

	@Test
	void j07NoteMask() throws Exception
	{
		Game.menu();
		Game.start();
		// All nine note bits, 511, are on when a puzzle starts.
		assertEquals(511, SudokuBoard.noteMask);
		Game.digit(5, false);
		Game.click(87 + 2 * 2);   // pencil buttons send 9..17: digit 3
		assertEquals(511 & ~(1 << 2), SudokuBoard.noteMask);
		Game.ticks(2);
		// Two ticks let the pencil widget 91, which is 87 + 2 * 2, take its dimmed image.
		assertSame(AppLauncher.game.getImage(17), ((ButtonWidget) Game.w(91)).focusAltImage, "dimmed pencil");
		// Shift with a digit toggles that digit's note bit as its pencil button does: 3 comes back
		// on and 8 goes off, so only bit 7 stays cleared. Typing 5 earlier left the selected index
		// at 4.
		Game.digit(3, true);
		Game.digit(8, true);
		assertEquals(511 & ~(1 << 7), SudokuBoard.noteMask);
		assertEquals(4, GameScreen.selected, "the selected digit is kept");
		Game.click(40);
	}

	@Test
	void j08Solve() throws Exception
	{
		Game.menu();
		Game.click(316);   // today
		Game.click(332);   // Medium
		Game.start();
		Game.solve();
		long solvedAt = System.currentTimeMillis();
		assertEquals("Congratulations!", Game.text(9));
		assertTrue(Counters.total > 0);
		// A solve on today at Medium fills slot 0 with the total and level 1.
		assertEquals(Counters.total, GameScreen.slotScore[0]);
		assertEquals(1, GameScreen.slotValue[0]);
		// The cookie keeps the time in ms, so slotTime (seconds) is multiplied by 1000.
		assertTrue(Game.cookie().contains("d0=" + Game.today() + ":1:" + GameScreen.slotTime[0] * 1000 + ":" + Counters.total + ";"),
			Game.cookie());
		// The result panel 391 is not up when the solve ends; it comes up more than 2.5 s later.
		assertFalse(Game.up(391));
		Game.waitFor("the result panel", () -> Game.up(391) && Game.w(2).layer == GameApplet.mainLayer);
		assertTrue(System.currentTimeMillis() - solvedAt > 2500);
	}

	@Test
	void j09Submit() throws Exception
	{
		// Keeps the result panel j08 left up when it is still there, else plays a Medium puzzle to
		// that point.
		if (Game.applet == null || SquidokuGame.currentScene != SquidokuGame.gameScene || !Game.up(391)) {   // j08's end
			Game.menu();
			Game.click(332);
			Game.start();
			Game.solve();
			Game.waitFor("the result panel", () -> Game.up(391));
		}
		// The guest path here expects at least 2000 points, with the prompt showing text 18 and
		// buttons 405 and 426, not 447.
		assertTrue(Counters.total >= 2000);
		Game.click(391);   // 43
		assertTrue(Game.up(394), "the prompt");
		assertEquals(Game.entry(18), Game.text(404));
		assertTrue(Game.up(405) && Game.up(426) && !Game.up(447));
		Game.click(405);   // 45
		// The submit click sets the page's location through the JSObject window; its href must be
		// the score URL with the total appended, and stderr logs the navigation.
		Object location = ((JSObject) JSObject.getWindow(Game.applet).getMember("document")).getMember("location");
		String url = "http://portal-two.example/games/submitscore/index.php?game_name=puzzle_game&score=" + Counters.total;
		assertEquals(url, ((JSObject) location).getMember("href"));
		assertTrue(Game.err().contains("navigate: " + url));
		assertSame(SquidokuGame.menuScene, SquidokuGame.currentScene);

		// a partner site under the threshold: text 17 and Back (44)
		Game.open(null, null, "Playaholics=1", "SubmitScore=99999", "IgnoreScore=0");
		assertTrue(Game.err().contains("Welcome, partner player!"));
		Game.start();
		Game.solve();
		Game.waitFor("the result panel", () -> Game.up(391));
		Game.click(391);
		assertEquals(Game.entry(17), Game.text(404));
		// Here the prompt shows text 17, and only Back (447) is up.
		assertTrue(Game.up(447) && !Game.up(405) && !Game.up(426));
		Game.click(447);
		assertSame(SquidokuGame.menuScene, SquidokuGame.currentScene);

		// with an id: straight back to the menu
		Game.open(null, null, "id=5");
		Game.start();
		Game.solve();
		Game.waitFor("the result panel", () -> Game.up(391));
		Game.click(391);
		assertSame(SquidokuGame.menuScene, SquidokuGame.currentScene);
		assertFalse(Game.up(394));
	}

	@Test
	void j10SaveContinue() throws Exception
	{
		Game.menu();
		Game.click(318);   // yesterday
		Game.click(331);   // Easy
		Game.click(336);   // the second mode
		Game.start();
		// Three open cells in board order: a gets its solution, b a wrong digit, and c a note for
		// b's digit through a right click.
		int a = Game.openCell(-1), b = Game.openCell(a), c = Game.openCell(b);
		Game.digit(Game.solution(a), false);
		Game.cell(a, Game.LEFT);
		Game.digit(Game.solution(b) % 9 + 1, false);
		Game.cell(b, Game.LEFT);
		Game.cell(c, Game.RIGHT);
		Game.waitFor("the lock", () -> SudokuBoard.isLocked(a, null));
		short[] board = SudokuBoard.current.cells.clone();
		// Widget 41 leaves for the menu and writes the save; the clock is read once the menu is
		// back.
		Game.click(41);
		long clock = SudokuBoard.elapsedTime, day = Game.today() - DAY;
		assertSame(SquidokuGame.menuScene, SquidokuGame.currentScene);
		// The save entry begins with yesterday's day, level 0 (Easy), the clock in ms and mode 1.
		assertTrue(Game.cookie().contains("save=" + day + ":0:" + clock + ":1:"), Game.cookie());
		assertTrue((Game.w(303).flags & 2) != 0, "Continue enabled");
		Game.hover(303);
		assertEquals(Game.entry(7) + "\n(" + date(day) + " - " + Game.entry(20) + ", " + Game.entry(24) + ")", Game.text(302));

		// the browser restarted, with a malformed day entry (yesterday, level 2) in the cookie
		String cookie = Game.cookie().replaceFirst("(^|;)d1=[^;]*;", "$1d1=" + day + ":2:5000:9x9;");
		Files.writeString(Game.cookies, "Squidoku=" + Game.encode(cookie) + "\n");
		Game.reopen(null);
		assertEquals(-1, GameScreen.slotValue[1], "malformed entry skipped");
		assertEquals(0, Game.w(319).flags & 1);
		Game.click(303);   // 34
		assertSame(SquidokuGame.gameScene, SquidokuGame.currentScene);
		for (int i = 0; i < 81; i++) {
			// Saved cells hold the value in the low 4 bits and the note bits above them: a cell of
			// 0x35 has value 5 and notes 3, which are the bits of digits 1 and 2.
			assertEquals(board[i] & 15, SudokuBoard.getValue(i, null), "value " + i);
			assertEquals(board[i] >> 4 & 511, SudokuBoard.getCandidates(i, null), "notes " + i);
		}
		assertTrue(SudokuBoard.isLocked(a, null) && !SudokuBoard.isLocked(b, null));
		// The clock resumes from the saved value and has run less than 10 s since.
		assertTrue(SudokuBoard.elapsedTime >= clock && SudokuBoard.elapsedTime < clock + 10000);
		assertEquals(1, Counters.misses);
		assertEquals(1, Counters.errors);
		assertEquals(0, GameScreen.level);
		assertEquals(1, SudokuBoard.displayMode);
		// Continue works once: saved is cleared, the cookie's save becomes 0:, and after leaving
		// the puzzle, Continue is disabled.
		assertNull(GameScreen.saved);
		assertTrue(Game.cookie().contains("save=0:;") || Game.cookie().endsWith("save=0:"), Game.cookie());
		Game.click(40);
		assertEquals(0, Game.w(303).flags & 2, "used once");
	}

	@Test
	void j11QuitGiveUpResume() throws Exception
	{
		Game.menu();
		Game.start();
		Game.click(40);
		assertSame(SquidokuGame.menuScene, SquidokuGame.currentScene);
		Game.start();
		int c = Game.openCell(-1);
		Game.click(35);   // pause
		assertTrue(GameScreen.gameOver);
		long clock = SudokuBoard.elapsedTime;
		Game.cell(c, Game.LEFT);
		// Pause sets gameOver, so a click on the board changes nothing and the clock stands still.
		assertEquals(0, SudokuBoard.getValue(c, null), "no input while paused");
		assertEquals(clock, SudokuBoard.elapsedTime, "nor clock");
		Game.click(37);
		assertFalse(GameScreen.gameOver);
		Object letters = TitleLetters.particles;
		Game.click(36);   // give up
		assertTrue(GameScreen.gameOver);
		assertNotNull(TitleLetters.particles);
		assertNotSame(letters, TitleLetters.particles, "title letters restarted");
		Game.cell(c, Game.LEFT);
		assertEquals(0, SudokuBoard.getValue(c, null));
		// 37 resumes after a give up as well as after a pause, and a click places the selected
		// digit again.
		Game.click(37);
		Game.cell(c, Game.LEFT);
		assertEquals(GameScreen.selected + 1, SudokuBoard.getValue(c, null), "input again");
		Game.click(40);
	}

	@Test
	void j12Sound() throws Exception
	{
		Game.menu();
		assertTrue(SoundBank.isSoundEnabled(), "sound is on once loaded");
		for (int screen = 0; screen < 2; screen++) {
			if (screen == 1)
				Game.start();
			for (int n = 0; n < 2; n++) {
				boolean before = SoundBank.isSoundEnabled();
				Game.click(149);   // 47
				assertEquals(!before, SoundBank.isSoundEnabled());
				// Turning sound off shows frame 72 on widget 149, turning it on shows 73; both
				// screens are checked twice.
				assertSame(AppLauncher.game.getFrame(before ? 72 : 73), ((TiledPainter) Game.w(149)).fallback);
			}
		}
		// a click's sound is queued after its action: played when sound is turned on, not off
		int[] plays = new int[1];
		// A counting clip replaces the first clip of the click sound, so plays are seen without
		// audio.
		SoundBank.clickSound.clips[0] = new AudioClip() {
			public void play() { plays[0]++; }
			public void loop() { }
			public void stop() { }
		};
		Game.click(149);
		// 200 ms gives the queue time to play, so a play count of 0 shows the sound really was
		// dropped while sound was off.
		Thread.sleep(200);
		assertEquals(0, plays[0]);
		Game.click(149);
		Game.waitFor("the click's sound", () -> plays[0] == 1);
		// past the queue's 20 slots the oldest is dropped, and what follows still plays
		for (int i = 0; i < 21; i++)
			SoundBank.playSound(SoundBank.clickSound);
		Thread.sleep(100);
		SoundBank.playSound(SoundBank.clickSound);
		Game.waitFor("the queued sounds", () -> plays[0] >= 22);
		Game.click(40);
	}

	@Test
	void j13DisplayModes() throws Exception
	{
		Game.menu();
		List<int[]> shots = new ArrayList<>();
		for (int m = 0; m < 3; m++) {
			Game.click(335 + m);
			Game.start();
			assertEquals(m, SudokuBoard.displayMode);
			Game.hover(40);   // the pointer off the board
			Game.ticks(3);
			// Game.board copies the grid only while the game thread sleeps between frames.
			int[] board = Game.board();
			Set<Integer> colours = new HashSet<>();
			for (int p : board)
				colours.add(p);
			assertTrue(colours.size() > 3, "mode " + m + " draws the board: ground, cells, plates, digits");
			shots.add(board);
			Game.click(40);
		}
		// Each mode is compared with the next, wrapping 2 to 0; with three modes this covers every
		// pair.
		for (int m = 0; m < 3; m++)
			assertFalse(Arrays.equals(shots.get(m), shots.get((m + 1) % 3)), "modes " + m + " and " + (m + 1) % 3);
	}

	@Test
	void j14Statistics() throws Exception
	{
		List<String> requests = Collections.synchronizedList(new ArrayList<>());
		// Port 0 takes any free port, bound to loopback only.
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			Thread t = new Thread(() -> serve(server, requests));
			// A daemon thread, so its accept loop cannot keep the JVM alive.
			t.setDaemon(true);
			t.start();
			String base = "http://127.0.0.1:" + server.getLocalPort() + "/";
			// With id and gid set, the package must come from this server, and exactly one track
			// request must carry CSID from id and g from gid.
			Game.open(null, base, "id=77", "gid=12");
			assertTrue(requests.stream().anyMatch(r -> r.startsWith("GET /sud.csd ")), requests.toString());
			// The requests are counted after close, when the session has ended.
			Game.close();
			List<String> track = requests.stream().filter(r -> r.contains("tk/track.php")).toList();
			assertEquals(1, track.size(), requests.toString());
			assertTrue(track.get(0).matches("GET /tk/track\\.php\\?CSID=77&g=12&s=\\d+&t=\\d+&p=\\d+ HTTP.*"), track.get(0));

			requests.clear();
			// With no id, no track request may be made.
			Game.open(null, base);
			Game.close();
			assertTrue(requests.stream().noneMatch(r -> r.contains("track.php")), requests.toString());
		}
	}

	/** A small HTTP server: files from target/www, 404 for the rest; records request lines. */
	static void serve(ServerSocket server, List<String> requests)
	{
		// Each connection is served on its own thread; accept fails once the socket is closed,
		// which ends the loop.
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				new Thread(() -> {
					try (s) {
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
						String line = in.readLine();
						// Reads past the headers up to the blank line; only the request line is
						// recorded.
						for (String h = line; h != null && !h.isEmpty(); h = in.readLine())
							;
						requests.add(line);
						// The path without its query string is resolved under target/www;
						// track.php gets 200 with an empty body although no such file exists.
						Path f = Paths.get("target/www", line.split(" ")[1].split("\\?")[0]);
						byte[] body = Files.isRegularFile(f) ? Files.readAllBytes(f) : new byte[0];
						String status = Files.isRegularFile(f) || line.contains("track.php") ? "200 OK" : "404 Not Found";
						OutputStream out = s.getOutputStream();
						out.write(("HTTP/1.0 " + status + "\r\nContent-Length: " + body.length
							+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
						out.write(body);
					} catch (Exception e) {
					}
				}).start();
			} catch (Exception e) {
				return;
			}
		}
	}
}
