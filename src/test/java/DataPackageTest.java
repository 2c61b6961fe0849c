/*
 * Loads the built package once, through ResourceLoader and then ArchiveLoader, into the static
 * game. It then checks the package through an EventDispatcher whose listener records what each
 * click block sends. It collects every widget id and every click value reachable from widgets 0 to
 * 9, and checks the lists the menu and prompts depend on. A separate test feeds the loader a zip
 * whose only entry is deflated and expects the load to end in failure. The click test needs the
 * @BeforeAll load to have succeeded.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The built package (target/www/sud.csd, written by data/PackageWriter.java before the tests)
 * read the way AppLauncher reads it: what its buttons send and the ids the hover hints switch on.
 */
class DataPackageTest
{
	static ArchiveLoader game;

	/**
	 * Runs once for the class; the 60 s timeout bounds the polling loop below, which otherwise
	 * keeps spinning while the loader is busy.
	 */
	@BeforeAll
	@Timeout(60)
	static void load() throws Exception
	{
		GameApplet.initGame(null);
		ResourceLoader rss = new ResourceLoader();
		assertTrue(rss.startLoad(new File("target/www/sud.csd").toURI().toURL(), 100000));
		// Polls every 10 ms until state 0; state -1 is a failed load and ends the test at once
		// instead of waiting out the timeout.
		while (rss.getState() != 0)
		{
			assertNotEquals(-1, rss.getState(), "ResourceLoader failed");
			Thread.sleep(10);
		}
		// The assertion treats a negative offset or length as a missing entry; only that slice of
		// the loaded data is handed to ArchiveLoader.
		int offset = rss.getEntryOffset(290), length = rss.getEntryLength(290);
		assertTrue(offset >= 0 && length >= 0, "entry 290");
		game = new ArchiveLoader();
		assertTrue(game.loadAll(DataReader.wrapRange(rss.getData(), offset, length), new Canvas()));
	}

	@Test
	void clicksAndHoverIds()
	{
		// every widget's click runs its block: collect what the blocks send, and every id
		Set<Integer> sent = new HashSet<>(), ids = new HashSet<>(), actions = new HashSet<>();
		List<Integer> selected = new ArrayList<>();
		// Every value a dispatched block sends lands in selected, so clearing it before each
		// dispatch ties the values to one widget.
		EventDispatcher engine = new EventDispatcher(game);
		engine.setListener(selected::add);
		for (int i = 0; i < 10; i++)
			collect(game.getWidget(i), engine, selected, sent, ids, actions);

		// Each listed value must be sent by at least one block; values missing from the list, such
		// as 18 or 30, are not checked here.
		int[] values = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 19, 20, 21, 22,
			23, 24, 25, 26, 27, 28, 29, 31, 32, 33, 34, 35, 36, 37, 40, 41, 43, 44, 45, 47 };
		for (int v : values)
			assertTrue(sent.contains(v), "a button sends " + v);
		int[] hover = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 35, 36, 39, 40, 41, 47 };
		for (int id : hover)
			assertTrue(ids.contains(id), "a widget with id " + id);

		// WeekHistoryScreen tells Start and Continue by their action
		assertTrue(actions.contains(29), "Start");
		// Continue is checked on widget 303's action field alone, while 405, 426 and 447 are
		// dispatched and must each send exactly one value.
		assertEquals(34, game.getWidget(303).action, "Continue");
		assertEquals(45, actionSent(405, engine, selected));
		assertEquals(44, actionSent(426, engine, selected));
		assertEquals(44, actionSent(447, engine, selected));
	}

	/**
	 * Depth first over a widget and all below it: records each id, and for each widget with a
	 * click value clears selected, dispatches the value, then adds what the block sent.
	 */
	static void collect(Widget w, EventDispatcher engine, List<Integer> selected, Set<Integer> sent,
		Set<Integer> ids, Set<Integer> actions)
	{
		ids.add(w.id);
		if (w.action >= 0)
		{
			actions.add(w.action);
			selected.clear();
			engine.dispatchTo(w.action);
			sent.addAll(selected);
		}
		for (Widget c = w.firstChild; c != null; c = c.nextSibling)
			collect(c, engine, selected, sent, ids, actions);
	}

	@Test
	@Timeout(10)
	void anEntryWithoutItsSizeFailsTheLoad() throws Exception
	{
		Path deflated = Files.createTempFile("deflated", ".csd");   // a deflated entry's size follows its data
		try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(deflated)))
		{
			z.putNextEntry(new ZipEntry("sud"));
			z.write(new byte[64]);
		}
		ResourceLoader rss = new ResourceLoader();
		assertTrue(rss.startLoad(deflated.toUri().toURL(), 100));
		// Waits only while the state is positive, so both 0 and -1 end the loop; only -1 passes
		// the assertion.
		while (rss.getState() > 0)
			Thread.sleep(10);
		assertEquals(-1, rss.getState());
	}

	/**
	 * Dispatches the widget's click value and returns the one value its block sends; no value or
	 * more than one fails the test.
	 */
	static int actionSent(int id, EventDispatcher engine, List<Integer> selected)
	{
		selected.clear();
		engine.dispatchTo(game.getWidget(id).action);
		assertEquals(1, selected.size(), "widget " + id + " sends one value");
		return selected.get(0);
	}
}
