import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntFunction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The built package (target/www/sud.csd, written by data/PackageWriter.java before the tests)
 * read the way AppLauncher reads it, and every number the code looks up found with the type the
 * code casts it to.
 */
class DataPackageTest
{
	static ArchiveLoader game;

	@BeforeAll
	@Timeout(60)
	static void load() throws Exception
	{
		GameApplet2.initGame(null);
		ResourceLoader rss = new ResourceLoader();
		assertTrue(rss.startLoad(new File("target/www/sud.csd").toURI().toURL(), 100000));
		while (rss.getState() != 0)
		{
			assertNotEquals(-1, rss.getState(), "ResourceLoader failed");
			Thread.sleep(10);
		}
		int offset = rss.getEntryOffset(290), length = rss.getEntryLength(290);
		assertTrue(offset >= 0 && length >= 0, "entry 290");
		game = new ArchiveLoader();
		assertTrue(game.loadAll(DataReader.wrapRange(rss.getData(), offset, length), new Canvas()));
	}

	/** Numbers from first to last (step apart) that must look up as an instance of type. */
	static void expect(IntFunction<Object> lookup, Class<?> type, int first, int last, int step)
	{
		for (int n = first; n <= last; n += step)
			assertTrue(type.isInstance(lookup.apply(n)), type.getSimpleName() + " " + n);
	}

	@Test
	void widgets()
	{
		Object[][] table = {
			// type, first, last, step
			{ TextLabel.class, 9, 9, 1 },
			{ Widget.class, 59, 59, 1 }, { ButtonWidget.class, 60, 84, 3 },
			{ ButtonWidget.class, 87, 103, 2 }, { Widget.class, 105, 105, 1 },
			{ Widget.class, 130, 130, 1 }, { TextLabel.class, 132, 136, 1 },
			{ TiledPainter.class, 137, 137, 1 }, { TiledPainter.class, 149, 149, 1 },
			{ Widget.class, 288, 288, 1 }, { TextLabel.class, 302, 302, 1 },
			{ Widget.class, 303, 303, 1 }, { Widget.class, 315, 315, 1 },
			{ TextLabel.class, 316, 328, 2 }, { TiledPainter.class, 317, 329, 2 },
			{ Widget.class, 330, 330, 1 }, { TextLabel.class, 331, 333, 1 },
			{ Widget.class, 334, 334, 1 }, { TextLabel.class, 335, 337, 1 },
			{ TiledPainter.class, 338, 338, 1 }, { Widget.class, 374, 374, 1 },
			{ Widget.class, 394, 394, 1 }, { TextLabel.class, 404, 404, 1 },
			{ Widget.class, 405, 405, 1 }, { Widget.class, 426, 426, 1 }, { Widget.class, 447, 447, 1 },
		};
		for (Object[] row : table)
			expect(game::getSprite, (Class<?>)row[0], (Integer)row[1], (Integer)row[2], (Integer)row[3]);

		for (int k = 0; k < 9; k++)
		{
			// SaveGame gives the digit sheet to the first child; a child showing the marker
			// (the normal image) draws the button's skin
			ButtonWidget digit = (ButtonWidget)game.getSprite(60 + 3 * k);
			assertTrue(digit.firstChild instanceof TiledPainter, "digit painter " + k);
			assertTrue(hasSkinChild(digit), "digit skin " + k);
			assertTrue(hasSkinChild((ButtonWidget)game.getSprite(87 + 2 * k)), "pencil skin " + k);
		}

		// the board: 36-px cells inside the 512x384 screen, at screen coordinates
		Bounds board = game.getSprite(130).bounds;
		assertEquals(12, (board.width - 2 * 7 - 2 * 6) / 27);
		assertTrue(board.x >= 0 && board.y >= 0 && board.x + board.width <= 512 && board.y + board.height <= 384);
	}

	static boolean hasSkinChild(ButtonWidget b)
	{
		for (Widget c = b.firstChild; c != null; c = c.nextSibling)
			if (c instanceof TiledPainter && ((TiledPainter)c).surface == b.normalImage && b.normalImage != null)
				return true;
		return false;
	}

	@Test
	void imagesFramesTextsFontsTimelines()
	{
		expect(game::getImage, Sprite.class, 0, 11, 1);
		expect(game::getImage, Sprite.class, 16, 18, 1);
		expect(game::getImage, Sprite.class, 20, 21, 1);
		expect(game::getFrame, Bounds.class, 3, 11, 1);
		expect(game::getFrame, Bounds.class, 21, 21, 1);
		expect(game::getFrame, Bounds.class, 23, 27, 1);
		expect(game::getFrame, Bounds.class, 72, 73, 1);
		expect(game::getTableEntry, byte[].class, 0, 25, 1);
		expect(game::getAnimation, BitmapFont.class, 0, 3, 1);
		expect(game::getLevel, Timeline.class, 0, 0, 1);
		expect(game::getLevel, Timeline.class, 5, 5, 1);
		expect(game::getLevel, Timeline.class, 7, 7, 1);

		// SaveGame cuts 3x3 digit tiles a quarter of the sheet's width wide
		for (int mode = 0; mode < 3; mode++)
		{
			Sprite sheet = game.getImage(mode * 3);
			assertTrue(sheet.width % 4 == 0 && sheet.height >= 3 * (sheet.width / 4), "sheet " + mode);
		}
		for (int f = 0; f < 4; f++)
		{
			BitmapFont font = game.getAnimation(f);
			assertNotNull(font.glyphs['A'], "font " + f + " glyph A");
			for (Sprite page : font.pages)
				assertNotNull(page, "font " + f + " page");
		}
	}

	@Test
	void clicksAndHoverIds()
	{
		// every widget's click runs its block: collect what the blocks send, and every id
		Set<Integer> sent = new HashSet<>(), ids = new HashSet<>(), actions = new HashSet<>();
		List<Integer> selected = new ArrayList<>();
		InputDispatcher engine = new InputDispatcher(game);
		engine.setListener(selected::add);
		for (int i = 0; i < 10; i++)
			collect(game.getSprite(i), engine, selected, sent, ids, actions);

		int[] values = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 19, 20, 21, 22,
			23, 24, 25, 26, 27, 28, 29, 31, 32, 33, 34, 35, 36, 37, 40, 41, 43, 44, 45, 47 };
		for (int v : values)
			assertTrue(sent.contains(v), "a button sends " + v);
		int[] hover = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 35, 36, 39, 40, 41, 47 };
		for (int id : hover)
			assertTrue(ids.contains(id), "a widget with id " + id);

		// WeekHistoryScreen tells Start and Continue by their action
		assertTrue(actions.contains(29), "Start");
		assertEquals(34, game.getSprite(303).action, "Continue");
		assertEquals(45, actionSent(405, engine, selected));
		assertEquals(44, actionSent(426, engine, selected));
		assertEquals(44, actionSent(447, engine, selected));
	}

	static void collect(Widget w, InputDispatcher engine, List<Integer> selected, Set<Integer> sent,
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

	static int actionSent(int id, InputDispatcher engine, List<Integer> selected)
	{
		selected.clear();
		engine.dispatchTo(game.getSprite(id).action);
		assertEquals(1, selected.size(), "widget " + id + " sends one value");
		return selected.get(0);
	}
}
