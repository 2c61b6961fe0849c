import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The widget tree, clicks, timelines and fonts, read from sections written here in the archive's
 * layout.
 */
class WidgetTimelineTest
{
	/** Little-endian, as DataReader reads. */
	static class Bytes
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		Bytes b(int v) { out.write(v); return this; }
		Bytes s(int v) { out.write(v); out.write(v >> 8); return this; }
		DataReader reader() { return DataReader.wrap(out.toByteArray()); }
	}

	ArchiveLoader loader;
	EventDispatcher engine;
	List<Integer> selected = new ArrayList<>();

	/**
	 * Widgets: 0 a group (id 10) with a clickable child (id 11); timeline 0 puts the group up at
	 * (5, 6), moving to x 25 by step 2, runs block 2 at step 1 and ends after step 3. Block 1
	 * belongs to widget 11 and selects 7; block 2 selects 42.
	 */
	@BeforeEach
	void load()
	{
		GameApplet.initGame(null);

		Bytes d = new Bytes();
		d.s(0).s(0).s(0).s(0);                                   // strings, images, frames, fonts
		d.s(1);                                                  // one top-level widget
		d.s(10).s(0).s(0).s(100).s(100).b(0xC0).s(1);            // group, shown and enabled
		d.s(11).s(10).s(10).s(20).s(20).b(0xC0).s(0);            // its child
		d.s(1);                                                  // one timeline
		d.s(3).s(1);                                             // steps, tracks
		d.s(0).s(2);                                             // widget 0, two keyframes
		d.s(5).s(0).s(6).s(0).b(0).b(1);                         // x, frame, y, origin, layer, blend
		d.s(25).s(2).s(6).s(0).b(0).b(0);
		d.s(1).s(1).s(2).s(-1);                                  // one event: step 1, block 2
		d.s(3);                                                  // blocks
		// Block 0 has no widget and no actions.
		d.s(-1).s(0);
		d.s(11).s(1).s(2).s(7);                                  // widget 11: SelectAction 7
		d.s(-1).s(1).s(2).s(42);

		loader = new ArchiveLoader();
		assertTrue(loader.loadAll(d.reader(), null));
		engine = new EventDispatcher(loader);
		engine.setListener(selected::add);
		SquidokuGame.scheduler = new TimedEventQueue(engine);
		engine.setHandler(SquidokuGame.scheduler);
	}

	@Test
	void hiddenWidgetNeitherPaintsNorTakesClicks()
	{
		Widget group = loader.getWidget(0);
		Widget button = loader.getWidget(11);
		GameApplet.mainLayer.addChild(group);
		TintLayer tint = new TintLayer(new Bounds(2, 2, 4, 4), Color.RED);
		group.addChild(tint);

		Renderer r = new Renderer(16, 16);
		r.initTables();
		GameApplet.mainLayer.tick(0);
		GameApplet.mainLayer.paint(r);
		// (3, 3) lies inside the tint's bounds within the shown group.
		assertEquals(Color.RED.getRGB(), PixelCanvas.pixels[3 * 16 + 3]);
		assertSame(button, GameApplet.mainLayer.hitTest(new Point(15, 15)));
		// A click on the button runs its block 1, which selects 7. (5, 5) hits only the group,
		// which has no block, so it gives -1.
		assertEquals(1, GameApplet.mainLayer.find(new Point(15, 15), engine));
		assertEquals(List.of(7), selected);
		assertEquals(-1, GameApplet.mainLayer.find(new Point(5, 5), engine));

		// Clearing bit 0 hides the button, so clicks at its place fall through to the group.
		button.flags &= ~1;
		GameApplet.mainLayer.tick(0);
		assertSame(group, GameApplet.mainLayer.hitTest(new Point(15, 15)));
		assertNull(GameApplet.mainLayer.lookup(new Point(15, 15)));
		assertEquals(-1, GameApplet.mainLayer.find(new Point(15, 15), engine));

		group.flags &= ~1;
		// The pixel is cleared first, so red here could only come from this paint.
		PixelCanvas.pixels[3 * 16 + 3] = 0;
		GameApplet.mainLayer.tick(0);
		GameApplet.mainLayer.paint(r);
		assertEquals(0, PixelCanvas.pixels[3 * 16 + 3]);
		assertNull(GameApplet.mainLayer.hitTest(new Point(3, 3)));
		assertEquals(List.of(7), selected);
	}

	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)   // clearEvents loops until release works
	void timelinePutsUpRunsOnceHoldsEndsAndIsCleared()
	{
		TimedEventQueue q = SquidokuGame.scheduler;
		Timeline t = loader.getTimeline(0);
		Widget group = loader.getWidget(0);
		Widget layer = GameApplet.mainLayer;

		// scheduled twice, as the menu's timeline is at start
		q.schedule(t);
		q.schedule(t);
		// Scheduled twice, the group is still added once: no sibling follows it.
		q.advance(0);
		assertSame(layer, group.parent);
		assertSame(group, layer.pending);
		assertSame(group, layer.firstChild);
		assertNull(group.nextSibling);
		assertEquals(5, group.bounds.x);

		t.paused = true;
		// While paused, 300 of elapsed time moves neither the step nor x.
		q.advance(300);
		assertEquals(List.of(), selected);
		assertEquals(5, group.bounds.x);

		t.paused = false;
		q.advance(100);
		assertEquals(List.of(42), selected);
		// At step 1 of the move from x 5 at step 0 to x 25 at step 2, x is 15. Block 2 runs once,
		// although the timeline was scheduled twice.
		assertEquals(15, group.bounds.x);
		assertNull(group.nextSibling);

		q.advance(100);
		assertNotNull(q.dueQueue);
		// Step 3 is the last one, so at 300 of unpaused time the timeline leaves the queue.
		q.advance(100);
		assertNull(q.dueQueue);
		assertEquals(List.of(42), selected);
		assertFalse(t.update(3, 0f, engine));

		q.schedule(t);
		q.advance(0);
		// The queue empties and the timeline's widget comes back off the layer.
		SquidokuGame.clearEvents();
		assertNull(q.dueQueue);
		assertNull(layer.pending);
		assertNull(group.parent);
		assertNull(layer.firstChild);
	}

	@Test
	void fontSectionReadBackDrawsAndMeasures()
	{
		// one font: line height 2, one page, one block of glyphs 'A' (3x2, advance 5) and 0xE9 (1x1
		// at x offset 1, advance 4)
		Bytes d = new Bytes();
		d.s(1);
		d.s(2).b(1).b(1);
		d.b(0).b(2);
		d.b('A').b(0).b(5).b(0).b(0).b(0).b(0).b(3).b(2);           // id, page, advance, offsets, source x y w h
		d.b(0xE9).b(0).b(4).b(1).b(0).b(0).b(0).b(1).b(1);
		d.s(0);                                                  // page 0 is image 0

		int[] green = new int[6];
		Arrays.fill(green, 0xFF00FF00);
		Image img = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(3, 2, green, 0, 3));
		loader.images = new BitmapSet();
		loader.images.count = 1;
		loader.images.bitmaps = new Sprite[] { new Sprite(img) };

		FontTable fonts = new FontTable();
		assertTrue(fonts.read(d.reader(), loader));
		BitmapFont f = fonts.getFont(0);
		// Two 'A' glyphs with an advance of 5 each: 10.
		assertEquals(10, f.measure(BitmapFont.toCString("AA")));

		Renderer r = new Renderer(16, 16);
		r.initTables();
		f.drawText(r, BitmapFont.toCString("Aa"), 1, 1);
		// 'a' has no glyph of its own and draws with the 'A' glyph at x 6 to 8; x 4 lies in the
		// gap after the first glyph.
		assertEquals(0xFF00FF00, PixelCanvas.pixels[1 * 16 + 1]);
		assertEquals(0xFF00FF00, PixelCanvas.pixels[2 * 16 + 8]);
		assertEquals(0, PixelCanvas.pixels[1 * 16 + 4]);

		// bytes of 128 and above are glyphs too, in measuring and wrapping
		byte[] accented = BitmapFont.toCString("A \u00e9A");
		// The space has no glyph and adds nothing: 5 + 4 + 5 = 14, and doubled, 28.
		assertEquals(14, f.measure(accented));
		assertEquals(28, f.measureScaled(accented, 2f));
		f.drawWrapped(r, accented, 0x40, 0, 8, 8, 8, 1f);
		assertEquals(2, BitmapFont.quadCount);
		// scaled by 2, the glyph's offset is scaled with it: x 2 and 3, not 1
		f.drawTextScaled(r, BitmapFont.toCString("\u00e9"), 0, 12, 2f);
		assertEquals(0, PixelCanvas.pixels[12 * 16 + 1]);
		assertEquals(0xFF00FF00, PixelCanvas.pixels[13 * 16 + 3]);
	}
}
