import static org.junit.jupiter.api.Assertions.*;

import java.applet.Applet;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the real applet in the stand-in (stubs/AppletHost) the way a user does: AWT mouse and key
 * events dispatched to it, read back from the program's own state. One applet at a time.
 */
final class Game
{
	static final int LEFT = InputEvent.BUTTON1_MASK, MIDDLE = InputEvent.BUTTON2_MASK,
		RIGHT = InputEvent.BUTTON3_MASK;

	static Applet applet;
	static Thread loop;
	static Path cookies;
	static String opened;   // the codebase and parameters of the applet that is open
	static int errMark;
	private static final ByteArrayOutputStream err = new ByteArrayOutputStream();

	/**
	 * Tees stderr into a buffer as well, so err() can read the output. Both the game's threads and
	 * the test thread write, so the buffer is locked.
	 */
	static
	{
		// everything written to stderr is kept as well (banner, loader messages, warnings)
		PrintStream old = System.err;
		System.setErr(new PrintStream(new OutputStream()
		{
			public void write(int b) { synchronized (err) { err.write(b); } old.write(b); }
			public void write(byte[] b, int o, int n) { synchronized (err) { err.write(b, o, n); } old.write(b, o, n); }
		}, true));
	}

	/** stderr since the last open. */
	static String err()
	{
		// The substring starts at errMark, the buffer size taken in reopen, so the output of
		// earlier applets in this JVM is left out.
		synchronized (err) { return err.toString().substring(errMark); }
	}

	/**
	 * Opens the applet with a new cookie file (holding the cookie text, when given) and the code
	 * base (null: the default target/www/), and waits for the menu unless the load is to fail.
	 */
	static void open(String cookie, String codebase, String... params) throws Exception
	{
		close();
		// a new process's scores: loadSave keeps the score of a day it finds no entry for, and
		// other tests in this JVM leave theirs
		Arrays.fill(GameScreen.slotScore, 0);
		// Creating the file gives a fresh path. With no cookie the file is deleted again, so the
		// applet opens as on a first visit.
		cookies = Files.createTempFile("cookies", ".txt");
		if (cookie == null)
			Files.delete(cookies);
		else
			Files.writeString(cookies, "Squidoku=" + encode(cookie) + "\n");
		reopen(codebase, params);
	}

	/** Opens the applet again on the same cookie file, as a browser restarted. */
	static void reopen(String codebase, String... params) throws Exception
	{
		close();
		System.setProperty("cookies", cookies.toString());
		if (codebase == null)
			System.clearProperty("codebase");
		else
			System.setProperty("codebase", codebase);
		synchronized (err) { errMark = err.size(); }
		// Taken before the open, so the wait below needs a menu scene other than the one the
		// previous applet left.
		Object oldMenu = SquidokuGame.menuScene;
		applet = AppletHost.open(params);
		Field f = GameApplet.class.getDeclaredField("kThread");
		f.setAccessible(true);
		loop = (Thread) f.get(applet);
		// "null[]" for the default applet, as menu() checks.
		opened = codebase + Arrays.toString(params);
		// Without sud.csd at a file: code base the menu never comes, so waiting would only time
		// out.
		if (codebase != null && codebase.startsWith("file:") && !Files.exists(Path.of(URI.create(codebase)).resolve("sud.csd")))
			return;   // no package there: the load is to fail
		waitFor("the menu", () -> SquidokuGame.menuScene != oldMenu
			&& SquidokuGame.currentScene == SquidokuGame.menuScene && up(300) && laidOut(301));
		ticks(3);
	}

	/** The stand-in's window closed: stop() and destroy(), then the game loop ends. */
	static void close() throws InterruptedException
	{
		if (applet == null)
			return;
		AppletHost.close(applet);
		// Waits up to 20 s for the loop thread to end; a loop still alive fails the test.
		loop.join(20000);
		assertFalse(loop.isAlive(), "game loop still running");
		applet = null;
		opened = null;
	}

	/** Default applet (guest, built package, new cookie) on its menu: reused when it is already so. */
	static void menu() throws Exception
	{
		if (applet != null && (null + "[]").equals(opened)) {
			// Widget 40 leads from the game back to the menu, as the tests use it.
			if (SquidokuGame.currentScene == SquidokuGame.gameScene && up(40))
				click(40);
			if (SquidokuGame.currentScene == SquidokuGame.menuScene)
				return;
		}
		open(null, null);
	}

	static void waitFor(String what, BooleanSupplier c) throws InterruptedException
	{
		// Polls every 5 ms for up to 30 s, then fails with the awaited thing's name.
		long end = System.currentTimeMillis() + 30000;
		while (!c.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(5);
		}
	}

	/** Waits n passes of the game loop. */
	static void ticks(int n) throws InterruptedException
	{
		int start = GameApplet.frameCount;
		waitFor(n + " ticks", () -> GameApplet.frameCount - start >= n);
	}

	static Widget w(int id)
	{
		return AppLauncher.game.getWidget(id);
	}

	static boolean up(int id)
	{
		Widget w = w(id);
		// A widget is shown when its nearest ancestor with a layer is on the main layer and bit 1
		// of its own state is set.
		while (w.parent != null && w.layer == null)
			w = w.parent;
		return w.layer == GameApplet.mainLayer && (w(id).state & 1) != 0;
	}

	static boolean laidOut(int id)
	{
		// Not laid out yet while it has no width or still sits at the origin.
		return w(id).size.width > 0 && (w(id).position.x | w(id).position.y) != 0;
	}

	static void mouse(int id, int x, int y, int mods, int button)
	{
		applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), mods, x, y, 1,
			false, button));
	}

	/** Moves the pointer and waits until the game thread has taken it. */
	static void move(int x, int y) throws InterruptedException
	{
		mouse(MouseEvent.MOUSE_MOVED, x, y, 0, 0);
		// Waits until the game thread has copied the pointer, then two ticks for the game to act
		// on it.
		waitFor("the pointer", () -> GameApplet.canvas.position.x == x && GameApplet.canvas.position.y == y);
		ticks(2);
	}

	static void click(int x, int y, int mods) throws InterruptedException
	{
		move(x, y);
		// Any mask other than LEFT or MIDDLE is sent as button 3.
		int button = mods == LEFT ? 1 : mods == MIDDLE ? 2 : 3;
		mouse(MouseEvent.MOUSE_PRESSED, x, y, mods, button);
		// Press and release fall in different ticks, so the game sees both.
		ticks(2);
		mouse(MouseEvent.MOUSE_RELEASED, x, y, mods, button);
		ticks(3);
	}

	/** Left click in the middle of the widget with this id, where the widget tree has put it. */
	static void click(int id) throws InterruptedException
	{
		assertTrue(up(id), "widget " + id + " shown");
		// Re-reads the centre every two ticks until two reads agree, so a widget still sliding in
		// is not missed. The -1 start forces at least one wait.
		for (int x = -1, y = -1; x != centreX(id) || y != centreY(id); ticks(2)) {   // till it stands still
			x = centreX(id);
			y = centreY(id);
		}
		click(centreX(id), centreY(id), LEFT);
	}

	static void hover(int id) throws InterruptedException
	{
		move(centreX(id), centreY(id));
	}

	static int centreX(int id)
	{
		return w(id).position.x + w(id).size.width / 2;
	}

	static int centreY(int id)
	{
		return w(id).position.y + w(id).size.height / 2;
	}

	/** Clicks a board cell (0..80) where SudokuBoard lays it out. */
	static void cell(int i, int mods) throws InterruptedException
	{
		// For example, a block 30 wide puts the click 15 pixels into the cell's column.
		click(SudokuBoard.boardX + SudokuBoard.getColumnX(i) + SudokuBoard.blockWidth / 2,
			SudokuBoard.boardY + SudokuBoard.getRowY(i) + SudokuBoard.blockHeight / 2, mods);
	}

	static void key(int code, char c, int mods, boolean press) throws InterruptedException
	{
		applet.dispatchEvent(new KeyEvent(applet, press ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED,
			System.currentTimeMillis(), mods, code, c));
	}

	/** Types digit 1..9, with Shift held when shift is set. */
	static void digit(int d, boolean shift) throws InterruptedException
	{
		char c = (char) ('0' + d);
		if (shift)
			key(KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED, InputEvent.SHIFT_DOWN_MASK, true);
		key(c, c, shift ? InputEvent.SHIFT_DOWN_MASK : 0, true);
		key(c, c, shift ? InputEvent.SHIFT_DOWN_MASK : 0, false);
		ticks(4);   // the game takes one key a tick
		if (shift)
			key(KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED, 0, false);
		ticks(1);
	}

	/** Text of a label (without its terminating zero). */
	static String text(int id)
	{
		return cString(((TextLabel) w(id)).data);
	}

	static String entry(int n)
	{
		return cString(AppLauncher.game.getText(n));
	}

	static String cString(byte[] b)
	{
		int n = 0;
		// Stops at the first zero byte. A null array gives "", and ISO-8859-1 maps each byte to
		// one char.
		while (b != null && n < b.length && b[n] != 0)
			n++;
		return b == null ? "" : new String(b, 0, n, StandardCharsets.ISO_8859_1);
	}

	/** The applet's cookie as the stand-in keeps it, decoded ("d0=...;save=...;"). */
	static String cookie() throws Exception
	{
		if (!Files.exists(cookies))
			return "";
		// No Squidoku line decodes as an empty cookie.
		String line = Files.readAllLines(cookies).stream().filter(l -> l.startsWith("Squidoku="))
			.findFirst().orElse("Squidoku=");
		// 9 is the length of "Squidoku=".
		return URLDecoder.decode(line.substring(9), StandardCharsets.ISO_8859_1);
	}

	/** CookieManager's escaping: letters and digits stay, the rest is %xx. */
	static String encode(String s)
	{
		StringBuilder o = new StringBuilder();
		for (char c : s.toCharArray())
			o.append(Character.isLetterOrDigit(c) ? String.valueOf(c) : String.format("%%%02x", (int) c));
		return o.toString();
	}

	static long today()
	{
		// The start of the current UTC day, in seconds: 100000 gives 86400.
		return System.currentTimeMillis() / 1000 / 86400 * 86400;
	}

	/** From the menu: Start (29) with the current choices; waits for the game screen. */
	static void start() throws InterruptedException
	{
		click(301);
		waitFor("the game screen", () -> SquidokuGame.currentScene == SquidokuGame.gameScene
			&& up(50) && laidOut(41));
		ticks(2);
	}

	/** An open cell (not given) after the index from. */
	static int openCell(int from)
	{
		// A from of -1 starts at cell 0. The result is -1 when no open cell follows.
		for (int i = from + 1; i < 81; i++)
			if (!SudokuBoard.isGiven(i, null))
				return i;
		return -1;
	}

	static int solution(int i)
	{
		return SudokuBoard.getValue(i, SudokuBoard.givens);
	}

	/**
	 * Solves the puzzle in play: the open cells get their solution digits, all but the last three
	 * straight on the board (to keep the test short), those by key and click.
	 */
	static void solve() throws InterruptedException
	{
		List<Integer> open = new ArrayList<>();
		// Cells already holding their solution are skipped. At least three must remain, or the
		// subList bounds throw.
		for (int i = openCell(-1); i >= 0; i = openCell(i))
			if (SudokuBoard.getValue(i, null) != solution(i))
				open.add(i);
		for (int i : open.subList(0, open.size() - 3))
			SudokuBoard.setValue(i, solution(i), null);
		// The finishing moves go through digit key and left click, so the game takes the win from
		// its own input.
		for (int i : open.subList(open.size() - 3, open.size())) {
			digit(solution(i), false);
			cell(i, LEFT);
		}
		waitFor("the solve", () -> GameScreen.gameOver && "Congratulations!".equals(text(9)));
	}

	/** The board's pixels of a whole frame: copied while the game thread sleeps between frames. */
	static int[] board() throws InterruptedException
	{
		int x0 = SudokuBoard.boardX, y0 = SudokuBoard.boardY, w = SudokuBoard.gridWidth, h = SudokuBoard.gridHeight;
		int[] out = new int[w * h];
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			// The frame counter and the sleeping state are checked both before and after the copy.
			// If either changed, a frame was drawn meanwhile and the copy may mix two frames.
			int f = GameApplet.frameCount;
			if (loop.getState() == Thread.State.TIMED_WAITING) {
				int[] px = ((GameApplet) applet).renderer.surface.getPixels();
				for (int y = 0; y < h; y++)
					System.arraycopy(px, (y0 + y) * GameApplet.screenWidth + x0, out, y * w, w);
				if (f == GameApplet.frameCount && loop.getState() == Thread.State.TIMED_WAITING)
					return out;
			}
			Thread.sleep(1);
		}
		return fail("no whole frame");
	}
}
