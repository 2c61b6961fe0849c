/*
 * Each nested class checks one subsystem through its static state. Saves writes day slots and a
 * suspended game to a cookie file in a temporary directory and reads them back relative to
 * WeekHistoryScreen.startOfToday. Dates formats times under a default zone other than UTC. Queue
 * drives TimedEventQueue's due, later and free lists with empty timelines built from bytes. Input
 * feeds AWT events to InputHandler and reads edges after update. Engine checks Semaphore wakeups
 * and the depth a scaled draw leaves in PixelCanvas.
 */
import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the jobs rest on: saves in the cookie, dates, the timeline queue, input edges, the
 * sound queues' semaphore and the depth buffer.
 */
class RulesTest
{
	@Nested
	class Saves
	{
		static final long T = 19783L * 86400;   // the start of a day, in seconds
		@TempDir Path dir;
		String old;

		@BeforeEach
		void store()
		{
			// The previous property value is kept so drop can restore it for whatever runs next.
			old = System.getProperty("cookies");
			System.setProperty("cookies", dir.resolve("cookies.txt").toString());
			// The CookieManager is created only after the property points at a file in the
			// temporary directory.
			SquidokuGame.cookies = new CookieManager(null, "Squidoku");
			// Slots are placed by days before startOfToday: an entry dated T - n days lands in
			// slot n.
			WeekHistoryScreen.startOfToday = T;
		}

		@AfterEach
		void drop()
		{
			SquidokuGame.cookies = null;
			if (old == null) System.clearProperty("cookies"); else System.setProperty("cookies", old);
		}

		/** Loads over stale values and times (loadSave resets them; scores it keeps, so they start at 0). */
		void load()
		{
			Arrays.fill(GameScreen.slotValue, 7);
			Arrays.fill(GameScreen.slotTime, 7);
			Arrays.fill(GameScreen.slotScore, 0);
			GameScreen.saved = null;
			assertTrue(GameScreen.loadSave());
		}

		@Test
		void daysAndSuspendedGameRoundTripAndThePlaceholderLeavesNone()
		{
			GameScreen.slotValue[0] = 2; GameScreen.slotTime[0] = 754; GameScreen.slotScore[0] = 3100;
			GameScreen.slotValue[6] = 0; GameScreen.slotTime[6] = 61; GameScreen.slotScore[6] = 1200;
			GridState g = new GridState();
			g.startTime = T - 6 * 86400; g.level = 2; g.elapsedTime = 754321; g.displayMode = 1;
			g.noteMask = 0x1ff; g.hits = 40; g.misses = 3; g.errors = 5;
			// 80 * 811 = 64880, so the later cells wrap negative as shorts; the round trip must
			// bring these back unchanged.
			for (int n = 0; n < 81; n++) g.cells[n] = (short)(n * 811);   // some above 0x7fff
			GameScreen.saved = g;
			assertTrue(GameScreen.storeSave());

			load();
			// Only slots 0 and 6 were written; each empty slot reads back as value -1, time 0 and
			// score 0.
			assertArrayEquals(new int[] {2, -1, -1, -1, -1, -1, 0}, GameScreen.slotValue);
			assertArrayEquals(new long[] {754, 0, 0, 0, 0, 0, 61}, GameScreen.slotTime);
			assertArrayEquals(new int[] {3100, 0, 0, 0, 0, 0, 1200}, GameScreen.slotScore);
			GridState s = GameScreen.saved;
			// The eight fields are compared as one array, so a failure shows them all at once.
			assertArrayEquals(new long[] {g.startTime, 2, 754321, 1, 0x1ff, 40, 3, 5}, new long[] {
				s.startTime, s.level, s.elapsedTime, s.displayMode, s.noteMask, s.hits, s.misses, s.errors});
			assertArrayEquals(g.cells, s.cells);

			GameScreen.saved = null;                // as Continue does
			assertTrue(GameScreen.storeSave());
			// A fresh CookieManager reads the file, so this checks what was written to disk rather
			// than memory.
			assertEquals("0:", new CookieManager(null, "Squidoku").getValue("save"));
			load();
			assertNull(GameScreen.saved);
		}

		@Test
		void malformedEntriesAreSkipped()
		{
			CookieManager c = SquidokuGame.cookies;
			c.setValue("d0", T + ":1x:5000:10");               // bad digit
			c.setValue("d1", (T - 86400) + ":2");              // missing fields
			c.setValue("d2", (T - 2 * 86400) + ":1:9000:700");
			// Forty cells, one bad, then forty more make 81, so only the bad digit spoils the
			// save.
			c.setValue("save", T + ":1:2:3:4:5:6:7:" + "1,".repeat(40) + "9x," + "1,".repeat(40));
			assertTrue(c.saveCookies());

			load();
			// Only d2 is well formed; d0 and d1 are skipped without making loadSave fail.
			assertArrayEquals(new int[] {-1, -1, 1, -1, -1, -1, -1}, GameScreen.slotValue);
			// The stored field 9000 reads back as a slot time of 9, a thousandth of it.
			assertEquals(9, GameScreen.slotTime[2]);
			assertEquals(700, GameScreen.slotScore[2]);
			assertNull(GameScreen.saved);
		}

		@Test
		void entriesOutsideTheWeekAreDropped()
		{
			for (int n = 0; n < 7; n++) GameScreen.slotValue[n] = n % 3;
			GameScreen.saved = new GridState();
			GameScreen.saved.startTime = T - 2 * 86400;
			assertTrue(GameScreen.storeSave());

			WeekHistoryScreen.startOfToday = T - 86400;       // today's entry lies in the future
			load();
			// With today one day earlier, each old slot n moves to slot n - 1: {0,1,2,0,1,2,0}
			// becomes {1,2,0,1,2,0,-1}, and the save is one day old, so it stays.
			assertArrayEquals(new int[] {1, 2, 0, 1, 2, 0, -1}, GameScreen.slotValue);
			assertNotNull(GameScreen.saved);

			WeekHistoryScreen.startOfToday = T + 5 * 86400;   // the save is seven days old
			PrintStream err = System.err;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			System.setErr(new PrintStream(buf, true));
			try { load(); } finally { System.setErr(err); }
			// From T + 5 days, old slots 0 and 1 are five and six days back; the save from T - 2
			// days is seven days old and is dropped with a message on standard error.
			assertArrayEquals(new int[] {-1, -1, -1, -1, -1, 0, 1}, GameScreen.slotValue);
			assertNull(GameScreen.saved);
			assertTrue(buf.toString().contains("Discarding out of date save game."));
		}
	}

	@Nested
	class Dates
	{
		@Test
		void datesAreUtcWithOrdinals()
		{
			TimeZone zone = TimeZone.getDefault();
			TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
			try {
				// Half an hour after midnight UTC on 1 March, which is still 29 February in the
				// Los Angeles zone; the expected "Fri 1st" shows the dates are taken in UTC, not
				// the default zone.
				long mar1 = LocalDate.of(2024, 3, 1).toEpochDay() * 86400000L + 1800000L;  // Feb 29 in LA
				// Covers the 11th to 13th taking "th" while the 21st, 22nd and 23rd take "st",
				// "nd" and "rd".
				int[] days = {1, 2, 3, 4, 11, 12, 13, 21, 22, 23, 30};
				String[] want = {"Fri 1st", "Sat 2nd", "Sun 3rd", "Mon 4th", "Mon 11th", "Tue 12th",
					"Wed 13th", "Thu 21st", "Fri 22nd", "Sat 23rd", "Sat 30th"};
				for (int i = 0; i < days.length; i++) {
					assertEquals(want[i] + " Mar", DateUtil.formatDate(mar1 + (days[i] - 1) * 86400000L));
				}
				assertEquals("Fri Mar 1", DateUtil.dayName(mar1) + " " + DateUtil.monthName(mar1) + " "
					+ DateUtil.dayOfMonth(mar1));
			} finally {
				TimeZone.setDefault(zone);
			}
		}

		@Test
		void durations()
		{
			// 3725999 ms is 1 h 2 min 5.999 s; "05" shows the seconds are truncated, not rounded.
			assertEquals("01:02:05", DateUtil.formatTime(3725999));
			assertEquals("100:00:00", DateUtil.formatTime(360000000L));   // not wrapped at 24
		}
	}

	@Nested
	class Queue
	{
		TimedEventQueue q = new TimedEventQueue(null);

		/** A timeline of the given steps with no tracks and no events. */
		Timeline timeline(int steps)
		{
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			// Three shorts: the step count, then zero tracks and zero events.
			for (int v : new int[] {steps, 0, 0}) { o.write(v); o.write(v >> 8); }   // little-endian
			Timeline t = new Timeline();
			assertTrue(t.load(DataReader.wrap(o.toByteArray()), null));
			return t;
		}

		List<Timeline> list(ChainNode n)
		{
			List<Timeline> l = new ArrayList<>();
			for (; n != null; n = n.next) l.add(n.timeline);
			return l;
		}

		@Test
		void finishedTimelinesLeaveAndTheirNodesAreReused()
		{
			Timeline a = timeline(1), b = timeline(5), c = timeline(1), d = timeline(5), e = timeline(4);
			for (Timeline t : List.of(a, b, c, d)) q.schedule(t);
			// advance takes elapsed time, at a hundred per step: 150 reaches step 1, the last step
			// of a and c.
			q.advance(150);                                   // step 1: a and c are done
			assertEquals(List.of(b, d), list(q.dueQueue));
			// Freed nodes go on the front of the pool, so c, freed after a, comes first; schedule
			// then takes the head node.
			assertEquals(List.of(c, a), list(q.freePool));
			ChainNode free = q.freePool;
			q.schedule(e);
			assertSame(e, free.timeline);
			// b and d now have 500 in all, step 5, their last; e, scheduled after 150, has 350,
			// step 3 of 4, so only e remains.
			q.advance(350);                                   // b, d at step 5, e (from 150) at 3
			assertEquals(List.of(e), list(q.dueQueue));
		}

		@Test
		void cancelRemovesTheFirstNodeHoldingTheTimeline()
		{
			Timeline a = timeline(5), b = timeline(5);
			for (Timeline t : List.of(a, b, a, b)) q.schedule(t);
			for (Timeline t : List.of(b, a, b)) q.insertAt(t, 300);
			// a is due twice and later once; each cancel removes only the first node found,
			// looking in the due list first.
			q.cancel(a);
			assertEquals(List.of(b, a, b), list(q.dueQueue));
			q.cancel(a);
			assertEquals(List.of(b, b), list(q.dueQueue));
			ChainNode n = q.laterQueue.next;
			// With no a left due, the cancel reaches the later list, and the removed node goes on
			// the front of the free pool.
			q.cancel(a);                                      // none left due: the later list
			assertEquals(List.of(b, b), list(q.laterQueue));
			assertSame(n, q.freePool);
			for (int i = 0; i < 3; i++) q.cancel(b);
			// Cancelling a timeline held by neither list leaves both unchanged.
			q.cancel(a);
			assertEquals(List.of(), list(q.dueQueue));
			assertEquals(List.of(b), list(q.laterQueue));
		}
	}

	@Nested
	class Input
	{
		Canvas src = new Canvas();
		InputHandler in = new InputHandler(3);

		KeyEvent key(int id, int code) { return new KeyEvent(src, id, 0, 0, code, CHAR_UNDEFINED); }

		void mouse(int id, int button) { dispatch(new MouseEvent(src, id, 0, 0, 50, 60, 1, false, button)); }

		void dispatch(MouseEvent e) { if (e.getID() == MouseEvent.MOUSE_PRESSED) in.mousePressed(e); else in.mouseReleased(e); }

		void moveTo(int x, int y) { in.mouseMoved(new MouseEvent(src, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false)); }

		void edges(int buttons, int pressed, int released)
		{
			in.update();
			assertArrayEquals(new int[] {buttons, pressed, released}, new int[] {in.buttons, in.pressed, in.released});
		}

		@BeforeEach
		void drain()
		{
			// The mouse event queue is static, so events left by an earlier test are drained
			// first.
			while (QueuedMouseEvent.dequeue() != null) {}
		}

		@Test
		void keysQueueInOrderAndTheOldestIsOverwritten()
		{
			for (int k : "12".toCharArray()) in.keyPressed(key(KEY_PRESSED, k));
			assertArrayEquals(new int[] {'1', '2', -1}, new int[] {in.pollKey(), in.pollKey(), in.pollKey()});
			// Four keys into three slots: 'A' is overwritten, and -1 marks the empty queue.
			for (int k : "ABCD".toCharArray()) in.keyPressed(key(KEY_PRESSED, k));
			assertArrayEquals(new int[] {'B', 'C', 'D', -1},
				new int[] {in.pollKey(), in.pollKey(), in.pollKey(), in.pollKey()});
		}

		@Test
		void pressAndReleaseEdgesAtTheUpdatedPosition()
		{
			moveTo(30, 40);
			in.update();
			moveTo(50, 60);
			mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1);
			// The update that reports the press leaves position at (30, 40), where the last update
			// set it, though the move and the press were at (50, 60).
			edges(1, 1, 0);
			assertEquals(new Point(30, 40), in.position);
			// pressed is an edge for one update only, while buttons stays 1 as long as the button
			// is down.
			edges(1, 0, 0);                                   // no event: follows the pointer
			assertEquals(new Point(50, 60), in.position);
			mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1);
			edges(0, 0, 1);
		}
	}

	@Nested
	class Engine
	{
		@Test
		void twoReleasesWakeBothWaiters() throws Exception
		{
			Semaphore s = new Semaphore();
			List<Thread> waiters = new ArrayList<>();
			for (int i = 0; i < 2; i++)
			{
				Thread t = new Thread(() -> { try { s.acquire(); } catch (InterruptedException e) { } });
				t.setDaemon(true);
				t.start();
				waiters.add(t);
			}
			// Both threads must be blocked in acquire before the releases, or a release could land
			// before a waiter arrives.
			for (Thread t : waiters)
				while (t.getState() != Thread.State.WAITING)
					Thread.sleep(1);
			synchronized (s)   // both releases land before either waiter runs again
			{
				s.release();
				s.release();
			}
			for (Thread t : waiters)
			{
				t.join(5000);
				// Each waiter gets five seconds; one still alive means a released permit did not
				// wake it.
				assertFalse(t.isAlive(), "a waiter sleeps with a permit free");
			}
		}

		@Test
		void scaledTintedPixelsStoreTheirOwnDepth()
		{
			Sprite.resetCache();
			new Renderer(1, 1);
			// The existing depth at pixel 0 is 9, behind the sprite's 5.
			PixelCanvas.alphas[0] = 9;
			PixelCanvas.spareCount = 2;
			PixelCanvas.shadowAlpha = 0;
			int[] pixel = { 0x85FFFFFF };   // depth 5, in front of 9
			Sprite s = new Sprite(Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(1, 1, pixel, 0, 1)));
			new ShadedSpanBlitter().drawScaledRegion(s, 0, 0, 1, 1, 256, 0, 256);
			assertEquals(0x85FFFFFF, PixelCanvas.pixels[0]);
			// The pixel takes the sprite's own depth 5 in place of the 9 already there.
			assertEquals(5, PixelCanvas.alphas[0]);
		}
	}
}
