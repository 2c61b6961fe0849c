import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * Writes the game's data package from the description in this file:
 *
 *   java -Djava.awt.headless=true data/PackageWriter.java <classesDir> <wwwDir>
 *
 * <classesDir>/res/{cslogo,jp}.gif  blank loader images (AppLauncher)
 * <wwwDir>/au/*.au                  silent sounds (SoundBank)
 * <wwwDir>/sud.csd                  the package (ResourceLoader, then ArchiveLoader.loadAll)
 *
 * The archive mirrors the game's readers, in loadAll's order: texts (StringTable), images
 * (BitmapSet), frames (RectList), fonts (FontTable / BitmapFont), widgets (ElementList),
 * timelines (TimelineList / Track) and blocks (BlockList / ActionBlock). All numbers are
 * little-endian, as DataReader reads them. Art is flat rectangles and characters drawn with the
 * standard AWT fonts.
 */
public class PackageWriter
{
	// ---- images (BitmapSet order); the numbers the game looks up are fixed --------------------

	static final int SHEET = 0;          // 0..5: digit sheets, modes 0 and 1 (locked, open, given)
	static final int SHEET_OUTLINE = 6;  // mode 2 digits, drawn over the plates
	static final int GAME_OVERLAY = 7;   // drawn over the game screen: the board's background
	static final int PLATE = 8;          // a filled cell; mode 2 locked; TitleLetters's letter tile
	static final int PLATE_GIVEN = 9, PLATE_OPEN = 10;  // mode 2
	static final int RING = 11;          // digit button overlays (frames 21..24)
	static final int FONT_PAGE = 12;     // 12..15: one page per font
	static final int NOTE_ON = 16, NOTE_OFF = 17;       // pencil buttons (frames 12.., 30..)
	static final int SPARKLE = 18;       // four 32-px frames, 34 rows (particles read row 0 or 1)
	static final int MARKER = 19;        // a button child showing this draws the button's skin
	static final int MENU_OVERLAY = 20;
	static final int RING_DONE = 21;     // overlays of a digit placed nine times
	static final int MEDALS = 22, SOUND = 23;
	static final int IMAGES = 24;

	// ---- frames (RectList) ---------------------------------------------------------------------

	static final int F_DIGIT = 3;        // 3..11: digit tiles of a sheet
	static final int F_NOTE = 12;        // 12..20: pencil digit k+1
	static final int F_RING = 21;        // 21 normal, 22 hover, 23 selected, 24 complete
	static final int F_MEDAL = 25;       // 25 hard, 26 medium, 27 easy
	static final int F_SPARKLE = 28, F_MARKER = 29;
	static final int F_NOTE_HOVER = 30;  // 30..38
	// SoundBank shows 73 after setSoundEnabled(true), sound on: the speaker of the start; 72 muted
	static final int F_SOUND_ON = 73, F_SOUND_OFF = 72;
	static final int FRAMES = 74;

	// ---- fonts: AppLauncher gives pages 0, 2, 3 the subtracting blitter and page 1 the adding
	// one, so the pages are light glyphs on black: dark text on light ground, font 1 white
	static final int F_TEXT = 0, F_WHITE = 1, F_SELECTED = 2, F_SMALL = 3;

	// ---- text flags (TextLabel) and widget flags (ElementList) ---------------------------------

	static final int CENTRE = 1, RIGHT = 2, MIDDLE = 4, WRAP = 0x40;
	static final int SHOWN = 0x80, ENABLED = 0x40;

	// ---- colours -------------------------------------------------------------------------------

	static final int BACK = 0xE4E8F0, PANEL = 0xF6F7FA, EDGE = 0x7888A8, DARK = 0x34446C;
	static final int BUTTON = 0xD6DEEE, DIGIT_PANEL = 0xB8BECC, CREAM = 0xF6F0DA;
	static final int BOARD = 0x1C243A, CELL = 0x3A4662, TITLE = 0x506894, RESULT = 0xFFF6DC;

	// ---- the board (SudokuBoard.initLayout: 36-px cells, 2 px apart, blocks 7 px apart) --------

	static final int BOARD_X = 156, BOARD_Y = 28, BOARD_SIZE = 350;

	static final String[] TEXTS = {
		/* 0 */ "Pick the day to play: today or one of the six days before. A medal marks a day you solved.",
		/* 1 */ "Pick the level. Harder puzzles give fewer clues and more points.",
		/* 2 */ "Pick how the board is drawn: three display modes, each in its own colours.",
		/* 3 */ "Start the puzzle of the chosen day and level.",
		/* 4 */ "Solved on Easy in ",
		/* 5 */ "Solved on Medium in ",
		/* 6 */ "Solved on Hard in ",
		/* 7 */ "Continue your saved game",
		/* 8 */ "Digit buttons: choose the digit to place (or press 1-9).",
		/* 9 */ "Note buttons: dim or show the notes of a digit (or Shift+1-9).",
		/* 10 */ "Give up: stop the clock and input. Quit goes back to the menu.",
		/* 11 */ "Pause: stop the clock and input until you resume.",
		/* 12 */ "Left click: place the digit, or clear it. Right click: toggle a note. Middle click: clear the notes.",
		/* 13 */ "Quit: back to the menu without saving.",
		/* 14 */ "Save & exit: keep this game for later and go back to the menu.",
		/* 15 */ "Keys: 1-9 choose a digit, Shift+1-9 dims or shows its notes.",
		/* 16 */ "Well played! Send your score to the partner site's high-score table?",
		/* 17 */ "Well played! This score is below the partner site's high-score table.",
		/* 18 */ "Well played! Send your score to the online high-score table?",
		/* 19 */ "Well played! This score is below the online high-score table.",
		/* 20 */ "Easy", "Medium", "Hard",
		/* 23 */ "Classic", "Garden", "Outline",
	};

	public static void main(String[] args) throws IOException
	{
		File classes = new File(args[0]), www = new File(args[1]);
		writeGif(new File(classes, "res/cslogo.gif"), 128, 48);
		writeGif(new File(classes, "res/jp.gif"), 32, 24);
		for (String name : new String[] { "click", "drop", "clap", "cheer", "ting", "pickup" })
			writeSilence(new File(www, "au/" + name + ".au"));
		byte[] archive = new PackageWriter().archive();
		write(new File(www, "sud.csd"), pack(archive));
	}

	// =============================================================================================
	// The archive
	// =============================================================================================

	final BufferedImage[] images = new BufferedImage[IMAGES];
	final int[][] frames = new int[FRAMES][4];
	final List<Out> fonts = new ArrayList<>();
	final Node[] elements = new Node[10];
	final List<int[]> blocks = new ArrayList<>();   // per block: {widget id or -1, value sent}

	byte[] archive() throws IOException
	{
		drawImages();
		defineFrames();
		// subtracted from the light grounds 0xD8D4C0 gives dark navy text, 0x30C8D0 red
		fonts.add(F_TEXT, font(new Font("SansSerif", Font.PLAIN, 12), 0xD8D4C0, FONT_PAGE));
		fonts.add(F_WHITE, font(new Font("SansSerif", Font.BOLD, 12), 0xFFFFFF, FONT_PAGE + 1));
		fonts.add(F_SELECTED, font(new Font("SansSerif", Font.BOLD, 12), 0x30C8D0, FONT_PAGE + 2));
		fonts.add(F_SMALL, font(new Font("SansSerif", Font.PLAIN, 10), 0xD8D4C0, FONT_PAGE + 3));
		// These placeholders make block n the one that sends value n, for every value below 48.
		// click fills them and appends only for a second widget with the same value. A value of 48
		// or more fails in click's get.
		for (int i = 0; i < 48; i++)
			blocks.add(new int[] { -1, -1 });
		// Must follow the placeholders, because click looks blocks up by value.
		buildWidgets();

		// The sections below follow the order loadAll reads, and every count comes before its
		// records.
		Out o = new Out();
		o.s(TEXTS.length);
		for (String t : TEXTS)
			o.s(t.length()).bytes(t.getBytes(StandardCharsets.US_ASCII));
		o.s(IMAGES);
		for (BufferedImage im : images)
		{
			byte[] png = png(im);
			o.s(-1).i(png.length).bytes(png);   // -1: encoded image, not a filtered copy
		}
		o.s(FRAMES);
		for (int[] f : frames)
			o.s(f[0]).s(f[1]).s(f[2]).s(f[3]);
		o.s(fonts.size());
		for (Out f : fonts)
			o.bytes(f.toByteArray());
		// buildWidgets must fill all ten slots, or writing fails here.
		o.s(elements.length);
		for (Node n : elements)
			n.write(o);
		timelines(o);
		o.s(blocks.size());
		for (int[] b : blocks)
		{
			o.s(b[0]);
			// A placeholder no widget claimed is written with its -1 widget id and no actions.
			if (b[1] < 0)
				o.s(0);
			else
				o.s(1).s(2).s(b[1]);   // one action: type 2 SelectAction, the value sent
		}
		return o.toByteArray();
	}

	/** A click on widget id runs block value, which sends value; a second widget gets a new block. */
	void click(int value, int id)
	{
		// A placeholder keeps widget id -1 until a first widget claims the value.
		if (blocks.get(value)[0] < 0)
			blocks.set(value, new int[] { id, value });
		else
			blocks.add(new int[] { id, value });
	}

	// ---- frames ----------------------------------------------------------------------------------

	void frame(int n, int x, int y, int w, int h)
	{
		frames[n] = new int[] { x, y, w, h };
	}

	void defineFrames()
	{
		for (int k = 0; k < 9; k++)
		{
			// The same three-per-row layout as digitSheet's tiles, so digit frame k picks tile k.
			frame(F_DIGIT + k, k % 3 * 36, k / 3 * 36, 36, 36);
			frame(F_NOTE + k, k * 14, 0, 14, 18);
			frame(F_NOTE_HOVER + k, k * 14, 18, 14, 18);
		}
		for (int i = 0; i < 4; i++)
			frame(F_RING + i, i * 40, 0, 40, 40);
		for (int i = 0; i < 3; i++)
			frame(F_MEDAL + i, i * 16, 0, 16, 16);
		frame(F_SPARKLE, 0, 0, 32, 32);
		frame(F_MARKER, 0, 0, 2, 2);
		frame(F_SOUND_ON, 0, 0, 24, 24);
		frame(F_SOUND_OFF, 24, 0, 24, 24);
	}

	// =============================================================================================
	// Widgets (ElementList). Top-level list: getElement(n) takes n below 10 as an index, so the
	// hint label is element 9 and every other id the code looks up is 10 or more.
	// =============================================================================================

	static final int MENU = 0, GAME = 1, RESULT_ROOT = 2, TITLE_PLAQUE = 3, SCORE_PLAQUE = 4;
	static final int SOUND_ICON = 5, MENU_BLINK = 6, GAME_BLINK = 7, BACKDROP = 8, HINT = 9;

	void buildWidgets()
	{
		elements[MENU] = menu();
		elements[GAME] = game();
		elements[RESULT_ROOT] = result();
		elements[TITLE_PLAQUE] = group(288, 0, 0, 320, 128, box(0, 0, 320, 128, TITLE));
		elements[SCORE_PLAQUE] = group(374, 0, 0, 128, 36, box(0, 0, 128, 36, PANEL));
		elements[SOUND_ICON] = painter(149, 0, 0, 24, 24, SOUND, F_SOUND_ON)
			.add(group(47, 0, 0, 24, 24));   // only for the game's hover hint
		click(47, 149);
		elements[MENU_BLINK] = painter(338, 0, 0, 32, 32, SPARKLE, F_SPARKLE).hidden();
		elements[GAME_BLINK] = painter(137, 0, 0, 32, 32, SPARKLE, F_SPARKLE).hidden();
		elements[BACKDROP] = rect(-1, 0, 0, 512, 384, BACK);
		elements[HINT] = label(9, 0, 0, 136, 76, F_SMALL, WRAP, "");
	}

	/** The menu: day, level and mode panels, Start, Continue and the info label. */
	Node menu()
	{
		Node days = panel(315, 8, 144, 240, 168, "Daily puzzle");
		for (int i = 0; i < 7; i++)
		{
			days.add(label(316 + 2 * i, 8, 26 + 20 * i, 196, 18, F_TEXT, MIDDLE, ""));
			days.add(painter(317 + 2 * i, 212, 27 + 20 * i, 16, 16, MEDALS, F_MEDAL + 2).hidden());
			click(19 + i, 316 + 2 * i);
		}
		Node levels = panel(330, 256, 144, 120, 88, "Level");
		Node modes = panel(334, 384, 144, 120, 88, "Display");
		for (int i = 0; i < 3; i++)
		{
			levels.add(label(331 + i, 8, 26 + 20 * i, 104, 18, F_TEXT, MIDDLE, TEXTS[20 + i]));
			click(26 + i, 331 + i);
			modes.add(label(335 + i, 8, 26 + 20 * i, 104, 18, F_TEXT, MIDDLE, TEXTS[23 + i]));
			click(31 + i, 335 + i);
		}
		return group(300, 0, 0, 512, 384,
			label(-1, 344, 48, 160, 14, F_SMALL, CENTRE, "Score of the last game"),
			box(344, 66, 160, 70, PANEL, label(302, 5, 3, 150, 64, F_SMALL, WRAP, "")),
			days, levels, modes,
			// left of the board's columns: the click that opens the game is still held when the
			// game screen first reads the mouse, and over the board it would place a digit
			button(301, 29, 8, 320, 70, 26, F_TEXT, "Start"),
			button(303, 34, 82, 320, 70, 26, F_TEXT, "Continue"),
			label(-1, 258, 240, 244, 40, F_SMALL, WRAP,
				"Choose a day, a level and a display mode, then press Start. Point at anything for help."));
	}

	/** The game screen: date and clock above the board, buttons and hints on the left. */
	Node game()
	{
		Node digits = rect(59, 4, 110, 144, 158, DIGIT_PANEL);
		for (int k = 0; k < 9; k++)
		{
			// firstChild: the digit in the display mode's sheet; second: draws the button's skin
			digits.add(skinned(60 + 3 * k, 4 + k % 3 * 48, 4 + k / 3 * 42, 40, 40,
				RING, F_RING, RING, F_RING + 1, RING, F_RING, RING, F_RING + 2,
				painter(k, -1, -1, 36, 36, SHEET, F_DIGIT + k),
				painter(k, 0, 0, 40, 40, MARKER, F_RING)));
			click(k, 60 + 3 * k);
		}
		for (int k = 0; k < 9; k++)
		{
			digits.add(skinned(87 + 2 * k, 5 + k * 15, 134, 14, 18,
				NOTE_ON, F_NOTE + k, NOTE_ON, F_NOTE_HOVER + k, NOTE_ON, F_NOTE + k,
				NOTE_ON, F_NOTE_HOVER + k,
				painter(9 + k, 0, 0, 14, 18, MARKER, F_NOTE + k)));
			click(9 + k, 87 + 2 * k);
		}
		Node controls = rect(105, 4, 272, 144, 76, PANEL,
			button(35, 35, 4, 4, 66, 20, F_SMALL, "Pause"),
			button(37, 37, 74, 4, 66, 20, F_SMALL, "Resume"),
			button(36, 36, 4, 28, 66, 20, F_SMALL, "Give up"),
			label(39, 74, 28, 66, 20, F_SMALL, CENTRE | MIDDLE, "Keys?"),
			button(40, 40, 4, 52, 66, 20, F_SMALL, "Quit"),
			button(41, 41, 74, 52, 66, 20, F_SMALL, "Save & exit"));
		return group(50, 0, 0, 512, 384,
			rect(-1, 4, 2, 144, 22, DARK, label(-1, 0, 0, 144, 22, F_WHITE, CENTRE | MIDDLE, "Squidoku")),
			box(4, 28, 144, 80, PANEL),   // under the hint label (element 9)
			box(152, 2, 358, 20, PANEL,
				label(136, 4, 1, 34, 18, F_TEXT, MIDDLE, "Mon"),
				label(135, 38, 1, 22, 18, F_TEXT, MIDDLE, "1"),
				label(132, 60, 1, 40, 18, F_TEXT, MIDDLE, "Jan"),
				label(133, 130, 1, 100, 18, F_TEXT, CENTRE | MIDDLE, "Medium"),
				label(134, 260, 1, 92, 18, F_TEXT, RIGHT | MIDDLE, "00:00:00")),
			digits, controls,
			group(130, BOARD_X, BOARD_Y, BOARD_SIZE, BOARD_SIZE));   // the board area, screen coordinates
	}

	/** The result panel, left of the board (the board is drawn over everything). */
	Node result()
	{
		Node prompt = box(0, 116, 144, 122, RESULT,
			label(404, 6, 4, 132, 80, F_SMALL, WRAP, ""),
			button(405, 45, 6, 92, 64, 22, F_SMALL, "Submit"),
			button(426, 44, 74, 92, 64, 22, F_SMALL, "No thanks"),
			button(447, 44, 40, 92, 64, 22, F_SMALL, "Back"));
		// Set after box, which gives the outer rectangle id -1.
		prompt.id = 394;   // shown by 43
		return rect(-1, 0, 0, 144, 240, EDGE,
			rect(-1, 1, 1, 142, 238, RESULT),
			rect(-1, 1, 1, 142, 22, DARK, label(-1, 0, 0, 142, 22, F_WHITE, CENTRE | MIDDLE, "Solved!")),
			label(-1, 0, 26, 144, 14, F_SMALL, CENTRE, "Your score"),
			button(391, 43, 22, 88, 100, 22, F_TEXT, "Next"),
			prompt.hidden());
	}

	// ---- widget helpers --------------------------------------------------------------------------

	/** One element: common fields, then its type's data, then its children (depth first). */
	static class Node
	{
		int id, x, y, w, h, type, flags = SHOWN | ENABLED;
		Out data = new Out();
		List<Node> children = new ArrayList<>();

		Node(int id, int x, int y, int w, int h, int type)
		{
			this.id = id; this.x = x; this.y = y; this.w = w; this.h = h; this.type = type;
		}

		Node add(Node... kids)
		{
			children.addAll(Arrays.asList(kids));
			return this;
		}

		Node hidden()
		{
			flags &= ~SHOWN;
			return this;
		}

		void write(Out o)
		{
			// Type and flags share one byte. SHOWN and ENABLED take the top two bits, so a type
			// must stay below 0x40.
			o.s(id).s(x).s(y).s(w).s(h).b(flags | type).bytes(data.toByteArray()).s(children.size());
			for (Node c : children)
				c.write(o);
		}
	}

	/** Type 0: a plain widget. */
	static Node group(int id, int x, int y, int w, int h, Node... kids)
	{
		return new Node(id, x, y, w, h, 0).add(kids);
	}

	/** Type 1: a painter drawing one frame of an image stretched over its bounds. */
	static Node painter(int id, int x, int y, int w, int h, int image, int frame)
	{
		Node n = new Node(id, x, y, w, h, 1);
		n.data.s(image).s(frame);
		return n;
	}

	/** Type 2: a flat opaque rectangle (TintLayer). */
	static Node rect(int id, int x, int y, int w, int h, int rgb, Node... kids)
	{
		Node n = new Node(id, x, y, w, h, 2).add(kids);
		n.data.b(255).b(rgb >> 16).b(rgb >> 8).b(rgb);
		return n;
	}

	/** A rectangle with a one-pixel edge; the children sit on it. */
	static Node box(int x, int y, int w, int h, int rgb, Node... kids)
	{
		return rect(-1, x, y, w, h, EDGE, rect(-1, 1, 1, w - 2, h - 2, rgb)).add(kids);
	}

	/** A box with a dark title strip; the panel's id is what the menu's hover text tests. */
	static Node panel(int id, int x, int y, int w, int h, String title)
	{
		Node n = box(x, y, w, h, PANEL,
			rect(-1, 1, 1, w - 2, 20, DARK, label(-1, 7, 0, w - 16, 20, F_WHITE, MIDDLE, title)));
		n.id = id;
		return n;
	}

	/** Type 9: plain text (no scale, colour or pulse). */
	static Node label(int id, int x, int y, int w, int h, int font, int textFlags, String text)
	{
		Node n = new Node(id, x, y, w, h, 9);
		byte[] t = text.getBytes(StandardCharsets.US_ASCII);
		// After the text come the font, the flags, a scale of 1.0 and a zero byte. Characters
		// outside ASCII become '?' in getBytes.
		n.data.s(t.length).bytes(t).s(font).s(textFlags).f(1.0f).b(0);
		return n;
	}

	/**
	 * A box with a centred label on top. The box holds the id (the code shows, hides and enables
	 * it) and takes the click; the label repeats the id for the hover hint, which looks at the
	 * deepest widget under the mouse.
	 */
	Node button(int id, int value, int x, int y, int w, int h, int font, String text)
	{
		Node n = box(x, y, w, h, BUTTON, label(id, 0, 0, w, h, font, CENTRE | MIDDLE, text));
		n.id = id;
		click(value, id);
		return n;
	}

	/**
	 * Type 7: a button whose normal, focus, hidden and disabled images are the marker, so its
	 * marker child draws the pressed / focus / hidden / active alternative image and frame.
	 */
	static Node skinned(int id, int x, int y, int w, int h, int pressed, int pressedFrame,
		int focus, int focusFrame, int hidden, int hiddenFrame, int active, int activeFrame,
		Node... kids)
	{
		// Each of the four states is written as MARKER, then the alternative image and frame.
		Node n = new Node(id, x, y, w, h, 7).add(kids);
		n.data.s(MARKER).s(pressed).s(pressedFrame).s(MARKER).s(focus).s(focusFrame)
			.s(MARKER).s(hidden).s(hiddenFrame).s(MARKER).s(active).s(activeFrame);
		return n;
	}

	// =============================================================================================
	// Timelines (TimelineList): 5 the menu, 0 the game screen, 7 the result panel; the rest empty.
	// A track names a widget (a top-level index or an id) and its keyframes, all on layer 0.
	// TitleLetters picks its sparkle frame from x % 8, so the title plaque stays at x >= 16.
	// =============================================================================================

	void timelines(Out o)
	{
		o.s(8);
		for (int t = 0; t < 8; t++)
		{
			// Timeline 7 moves the result panel from x -150 to 4 and the score plaque from -142 to
			// 12, each over three steps of a four-step timeline.
			if (t == 5)
				timeline(o, 2, new int[][] {
					{ BACKDROP, 0, 0 }, { MENU, 0, 0 }, { 288, 16, 8 }, { 374, 360, 10 },
					{ 149, 482, 354 }, { 338, 306, 6 } });
			else if (t == 0)
				timeline(o, 2, new int[][] {
					{ BACKDROP, 0, 0 }, { GAME, 0, 0 }, { 149, 8, 354 }, { 137, 116, 0 },
					{ HINT, 8, 30 } });
			else if (t == 7)
				timeline(o, 4, new int[][] {   // slides in from the left over three steps
					{ RESULT_ROOT, -150, 112, 4, 112, 3 }, { 374, -142, 156, 12, 156, 3 } });
			else
				timeline(o, 0, new int[0][]);
		}
	}

	/** Tracks {widget, x, y} stay put; {widget, x0, y0, x1, y1, steps} move. No events. */
	static void timeline(Out o, int steps, int[][] tracks)
	{
		o.s(steps).s(tracks.length);
		for (int[] t : tracks)
		{
			// A moving track carries six numbers and two keyframes. The first sets blend 1 so the
			// widget moves towards the second, at step t[5].
			boolean moves = t.length > 3;
			// The keyframe count: 2 for a move, 1 for a fixed track.
			o.s(t[0]).s(moves ? 2 : 1);
			keyframe(o, 0, t[1], t[2], moves ? 1 : 0);
			if (moves)
				keyframe(o, t[5], t[3], t[4], 0);
		}
		o.s(0);
	}

	/** Track.load: x, step, y, origin, layer, blend mode (bit 1: move towards the next). */
	static void keyframe(Out o, int step, int x, int y, int blend)
	{
		o.s(x).s(step).s(y).s(0).b(0).b(blend);
	}

	// =============================================================================================
	// Fonts (FontTable, BitmapFont.read): one page of the printable ASCII glyphs each.
	// Glyph record: id, page, advance, x offset, y offset, source x, y, width, height. Every glyph
	// is a full line high, so 'A' (whose height is drawText's line step) steps one line.
	// =============================================================================================

	Out font(Font f, int rgb, int pageImage)
	{
		FontMetrics fm = metrics(f);
		int lineHeight = fm.getAscent() + fm.getDescent();
		BufferedImage page = image(256, 128);
		fill(page, 0, 0, 256, 128, 0xFF000000);
		Out glyphs = new Out();
		int px = 0, py = 0;
		for (char c = 32; c < 127; c++)
		{
			// The character is drawn 4 px in from the left of a box 8 px wider than its advance,
			// so ink overhanging either side is still caught. The glyph's x offset is therefore
			// left - 4.
			int advance = fm.charWidth(c), w = advance + 8;
			int[] ink = ink(String.valueOf(c), f, w, lineHeight, 4, fm.getAscent());
			int left = w, right = -1;
			for (int i = 0; i < ink.length; i++)
				if (ink[i] > 0)
				{
					left = Math.min(left, i % w);
					right = Math.max(right, i % w);
				}
			// Blank characters such as the space keep a record with page -1 and only an advance,
			// so all 95 codes stay in the block.
			if (right < 0)
			{
				glyphs.b(c).b(-1).b(advance).b(0).b(0).b(0).b(0).b(0).b(0);   // advance only
				continue;
			}
			int gw = right - left + 1;
			// Wrap to a new row when the glyph would cross the page's 256-px width. All rows must
			// fit in the page's 128 rows, or setRGB fails.
			if (px + gw > 256)
			{
				px = 0;
				py += lineHeight;
			}
			for (int y = 0; y < lineHeight; y++)
				for (int x = 0; x < gw; x++)
					page.setRGB(px + x, py + y, 0xFF000000 | shade(rgb, ink[y * w + left + x]));
			glyphs.b(c).b(0).b(advance).b(left - 4).b(0).b(px).b(py).b(gw).b(lineHeight);
			// One black column separates neighbouring glyphs.
			px += gw + 1;
		}
		// The page is cropped to the last used row: with py = 32 and a 15-px line, 47 rows.
		images[pageImage] = page.getSubimage(0, 0, 256, py + lineHeight);
		Out o = new Out();
		o.s(lineHeight).b(1).b(1);          // line height, one page, one block
		// 95 is the number of glyph records written, codes 32 to 126.
		o.b(0).b(95).bytes(glyphs.toByteArray());   // block type 0: the glyphs
		o.s(pageImage);
		return o;
	}

	// =============================================================================================
	// Images
	// =============================================================================================

	void drawImages()
	{
		Font sans = new Font("SansSerif", Font.BOLD, 26), serif = new Font("Serif", Font.BOLD, 30);
		// modes 0 and 1: locked by the player, open, given. Sheets 0 and 3 are also added (notes,
		// cursor) and subtracted (digit buttons), so their colours stay away from black and white.
		images[0] = digitSheet(sans, 0x3078D0, 0);
		images[1] = digitSheet(sans, 0x5A5048, 0);
		images[2] = digitSheet(sans, 0x141420, 0);
		images[3] = digitSheet(serif, 0x20A050, 0);
		images[4] = digitSheet(serif, 0xC84030, 0);
		images[5] = digitSheet(serif, 0x202870, 0);
		images[SHEET_OUTLINE] = digitSheet(sans, 0xFFF6C8, 0x101828);

		// the board's ground: a dark frame with the 81 cells where clicks find them
		BufferedImage board = overlay();
		// The frame is 4 px wider than the board on every side: 358 px square from (152, 24).
		fill(board, BOARD_X - 4, BOARD_Y - 4, BOARD_SIZE + 8, BOARD_SIZE + 8, 0xFF000000 | BOARD);
		for (int r = 0; r < 9; r++)
			for (int c = 0; c < 9; c++)
				fill(board, BOARD_X + cell(c), BOARD_Y + cell(r), 36, 36, 0xFF000000 | CELL);
		images[GAME_OVERLAY] = board;
		images[MENU_OVERLAY] = overlay();

		// plates, drawn 3 px above and left of their cell: a 3-px clear margin centres them
		images[PLATE] = plate(CREAM);
		images[PLATE_GIVEN] = plate(0x7084B0);
		images[PLATE_OPEN] = plate(0xB86868);

		images[RING] = rings(false);
		images[RING_DONE] = rings(true);
		images[NOTE_ON] = notes(0xFAF0B0, 0x303030);
		images[NOTE_OFF] = notes(0xA8ACB4, 0xDCDCDC);

		// sparkle: a cross of two bars that grows over the four frames
		BufferedImage sparkle = image(128, 34);
		for (int f = 0; f < 4; f++)
		{
			// The arms grow from 6 to 15 px. The tallest bar runs from row 2 to row 32, inside the
			// 34 rows.
			int arm = 6 + 3 * f, cx = f * 32 + 16;
			fill(sparkle, cx - arm, 16, 2 * arm, 2, 0xFFFFF4B0);
			fill(sparkle, cx - 1, 17 - arm, 2, 2 * arm, 0xFFFFF4B0);
			fill(sparkle, cx - 2, 15, 4, 4, 0xFFFFFFFF);
		}
		images[SPARKLE] = sparkle;
		images[MARKER] = image(2, 2);

		// medals: hard, medium, easy
		BufferedImage medals = image(48, 16);
		int[] metal = { 0xF0C030, 0xC0C8D4, 0xC88040 };
		for (int i = 0; i < 3; i++)
		{
			fill(medals, i * 16 + 1, 1, 14, 14, 0xFF000000 | DARK);
			fill(medals, i * 16 + 2, 2, 12, 12, 0xFF000000 | metal[i]);
		}
		images[MEDALS] = medals;

		// sound: a speaker with waves (sound on), and with a cross (sound off)
		BufferedImage sound = image(48, 24);
		for (int i = 0; i < 2; i++)
		{
			int x = i * 24, ink = 0xFF000000 | DARK;
			fill(sound, x + 3, 8, 5, 8, ink);
			for (int s = 0; s < 6; s++)
				fill(sound, x + 8 + s, 7 - s, 1, 10 + 2 * s, ink);
			if (i == 0)
			{
				fill(sound, x + 16, 9, 2, 6, ink);
				fill(sound, x + 19, 6, 2, 12, ink);
			}
			else
				for (int d = 0; d < 7; d++)
				{
					fill(sound, x + 15 + d, 8 + d, 2, 2, 0xFFC02020);
					fill(sound, x + 21 - d, 8 + d, 2, 2, 0xFFC02020);
				}
		}
		images[SOUND] = sound;
	}

	/** A cell's offset in the board: 38 px a cell and 5 more a block (SudokuBoard.initLayout). */
	static int cell(int i)
	{
		// For example, cell(3) = 114 + 5 = 119 and cell(8) = 304 + 10 = 314. The last cell ends at
		// 314 + 36 = 350, which is BOARD_SIZE.
		return i * 38 + i / 3 * 5;
	}

	/** A clear full-screen image with a two-pixel edge. */
	static BufferedImage overlay()
	{
		BufferedImage im = image(512, 384);
		border(im, 0, 0, 512, 384, 2, 0xFF000000 | DARK);
		return im;
	}

	/**
	 * Four 36-px tiles a row (GameScreen takes a quarter of the width as the tile size), three rows:
	 * digit k+1 at tile k, centred 3 px right and down of the tile's centre, since the board draws
	 * the tiles 3 px up and left of the cell. Ink pixels are opaque, the rest clear; the colour is
	 * scaled by the coverage, so the adding and subtracting blitters get soft edges. An outline
	 * colour draws the digit light with a dark outline instead.
	 */
	static BufferedImage digitSheet(Font f, int rgb, int outline)
	{
		BufferedImage im = image(144, 108);
		for (int k = 0; k < 9; k++)
		{
			// 21 is the tile centre 18 plus the 3-px shift.
			int[] ink = inkCentred(String.valueOf(k + 1), f, 36, 36, 21, 21);
			for (int i = 0; i < ink.length; i++)
			{
				// Without an outline, coverage of 128 or more is opaque and lower coverage clear,
				// with the colour shaded by coverage either way. With one, outline pixels are
				// clear pixels within 2 px of coverage 96 or more.
				int x = i % 36, y = i / 36, argb;
				if (outline == 0)
					argb = (ink[i] >= 128 ? 0xFF000000 : 0) | shade(rgb, ink[i]);
				else if (ink[i] >= 128)
					argb = 0xFF000000 | rgb;
				else
					argb = near(ink, 36, x, y, 2) ? 0xFF000000 | outline : 0;
				im.setRGB(k % 3 * 36 + x, k / 3 * 36 + y, argb);
			}
		}
		return im;
	}

	/** Whether any pixel within r of (x, y) is mostly ink. */
	static boolean near(int[] ink, int w, int x, int y, int r)
	{
		for (int dy = -r; dy <= r; dy++)
			for (int dx = -r; dx <= r; dx++)
			{
				int u = x + dx, v = y + dy;
				if (u >= 0 && u < w && v >= 0 && v < ink.length / w && ink[v * w + u] >= 96)
					return true;
			}
		return false;
	}

	static BufferedImage plate(int rgb)
	{
		BufferedImage im = image(42, 42);
		// A 3-px margin on each side makes the image 42 px for a 36-px plate.
		fill(im, 3, 3, 36, 36, 0xFF000000 | rgb);
		// The edge is the plate's colour at 200/255 of its brightness.
		border(im, 3, 3, 36, 36, 1, 0xFF000000 | shade(rgb, 200));
		return im;
	}

	/**
	 * The digit buttons' overlays, drawn over the digit: 21 normal (thin edge), 22 hover (white
	 * edge), 23 selected (thick orange edge), 24 complete (green bar). A digit placed nine times
	 * (image 21) has the green bar on every frame.
	 */
	static BufferedImage rings(boolean complete)
	{
		BufferedImage im = image(160, 40);
		int[][] edge = { { 1, 0x505C78 }, { 2, 0xFFFFFF }, { 3, 0xF09020 }, { 1, 0x30A040 } };
		for (int i = 0; i < 4; i++)
		{
			border(im, i * 40, 0, 40, 40, edge[i][0], 0xFF000000 | edge[i][1]);
			if (complete || i == 3)
				fill(im, i * 40 + 6, 33, 28, 3, 0xFF30A040);
		}
		return im;
	}

	/** Pencil digits 1..9, 14x18 each; the second row is the hover look (orange edge). */
	static BufferedImage notes(int ground, int digit)
	{
		BufferedImage im = image(126, 36);
		Font f = new Font("SansSerif", Font.BOLD, 12);
		for (int row = 0; row < 2; row++)
			for (int k = 0; k < 9; k++)
			{
				int x0 = k * 14, y0 = row * 18;
				fill(im, x0, y0, 14, 18, 0xFF000000 | ground);
				border(im, x0, y0, 14, 18, 1, row == 0 ? 0xFF000000 | EDGE : 0xFFF09020);
				int[] ink = inkCentred(String.valueOf(k + 1), f, 14, 18, 7, 9);
				for (int i = 0; i < ink.length; i++)
					if (ink[i] >= 100)
						im.setRGB(x0 + i % 14, y0 + i / 14, 0xFF000000 | digit);
			}
		return im;
	}

	// ---- drawing helpers -------------------------------------------------------------------------

	static BufferedImage image(int w, int h)
	{
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}

	static void fill(BufferedImage im, int x, int y, int w, int h, int argb)
	{
		// Pixels outside the image are skipped, so a rectangle may cross the image's edges.
		for (int v = y; v < y + h; v++)
			for (int u = x; u < x + w; u++)
				if (u >= 0 && v >= 0 && u < im.getWidth() && v < im.getHeight())
					im.setRGB(u, v, argb);
	}

	static void border(BufferedImage im, int x, int y, int w, int h, int t, int argb)
	{
		// The corners are painted twice, which does not matter with one colour.
		fill(im, x, y, w, t, argb);
		fill(im, x, y + h - t, w, t, argb);
		fill(im, x, y, t, h, argb);
		fill(im, x + w - t, y, t, h, argb);
	}

	/** Each channel of rgb scaled by a coverage of 0..255. */
	static int shade(int rgb, int cover)
	{
		// A cover of 255 returns rgb unchanged and 0 returns black. For example, red 0xF6 at cover
		// 200 gives 246 * 200 / 255 = 192.
		int r = (rgb >> 16 & 255) * cover / 255, g = (rgb >> 8 & 255) * cover / 255;
		return r << 16 | g << 8 | (rgb & 255) * cover / 255;
	}

	static FontMetrics metrics(Font f)
	{
		// A throwaway image's graphics gives font metrics without a screen, as headless mode
		// needs.
		Graphics2D g = image(1, 1).createGraphics();
		FontMetrics fm = g.getFontMetrics(f);
		g.dispose();
		return fm;
	}

	/** Coverage (0..255) of text drawn in a w x h box with its baseline starting at (x, y). */
	static int[] ink(String text, Font f, int w, int h, double x, double y)
	{
		// An RGB image with white text on black, so every channel holds the coverage and the blue
		// one is read back.
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.setFont(f);
		g.drawString(text, (float)x, (float)y);
		g.dispose();
		int[] c = new int[w * h];
		for (int i = 0; i < c.length; i++)
			c[i] = im.getRGB(i % w, i / w) & 255;
		return c;
	}

	/** The same with the ink's bounding box centred on (cx, cy). */
	static int[] inkCentred(String text, Font f, int w, int h, double cx, double cy)
	{
		Graphics2D g = image(1, 1).createGraphics();
		// Visual bounds are relative to the baseline origin, so subtracting their centre puts the
		// ink's centre on (cx, cy).
		Rectangle2D r = f.createGlyphVector(g.getFontRenderContext(), text).getVisualBounds();
		g.dispose();
		return ink(text, f, w, h, cx - r.getCenterX(), cy - r.getCenterY());
	}

	static byte[] png(BufferedImage im) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(im, "png", b);
		return b.toByteArray();
	}

	// =============================================================================================
	// The package: ResourceLoader unzips the first entry (stored, so its size is in the local
	// header), decodes it in place two bytes at a time, then reads: int (unused), short entry
	// count, int length (rounded up to 16 it must be the entry's size), and per entry a short id
	// and an int offset. Entry 290 is the archive; the last entry runs to the end.
	// =============================================================================================

	static byte[] pack(byte[] archive) throws IOException
	{
		// The header is 16 bytes: an int, the short entry count, the int length, then one short id
		// and one int offset. The size rounds header plus archive up to 16, so a 1000-byte archive
		// gives 1016, stored as 1024.
		int header = 4 + 2 + 4 + 6, size = (header + archive.length + 15) & ~15;
		Out o = new Out();
		o.i(0).s(1).i(size).s(290).i(header).bytes(archive);
		// copyOf pads the tail with zero bytes up to size. Since size is a multiple of 16 it is
		// even, so encode and decode never read past the last pair.
		byte[] plain = Arrays.copyOf(o.toByteArray(), size);
		byte[] data = plain.clone();
		// Round trip on a copy first: if encode stops being the exact inverse of decode, the build
		// fails here instead of writing a package the loader cannot read.
		encode(data);
		decode(data);
		if (!Arrays.equals(data, plain))
			throw new IllegalStateException("encoding does not invert the loader's decoding");
		// data holds the plain bytes again after the check, so this second encode gives the bytes
		// that are stored.
		encode(data);

		CRC32 crc = new CRC32();
		crc.update(data);
		ZipEntry e = new ZipEntry("sud.pkl");
		// A stored entry needs its size, compressed size and CRC set before putNextEntry, or
		// ZipOutputStream rejects it.
		e.setMethod(ZipEntry.STORED);
		e.setSize(size);
		e.setCompressedSize(size);
		e.setCrc(crc.getValue());
		e.setTime(0);   // the same bytes on every build
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b))
		{
			z.putNextEntry(e);
			z.write(data);
			z.closeEntry();
		}
		return b.toByteArray();
	}

	/** The rotation that step of the loader takes from the other byte of the pair. */
	static int turn(int v)
	{
		// Masked to 0..7, a rotation within one byte. A rotation of 0 leaves the value unchanged
		// because both helpers mask to 8 bits.
		return (v + v * v + 3 * (v >> 4)) & 7;
	}

	static int rotr(int v, int s)
	{
		// Expects v in 0..255 and s in 0..7.
		return ((v >> s) | (v << (8 - s))) & 255;
	}

	static int rotl(int v, int s)
	{
		return ((v << s) | (v >> (8 - s))) & 255;
	}

	/** The loader's four steps (xor with a function of the other byte, rotate right), undone last first. */
	static void encode(byte[] d)
	{
		// Bytes are handled in pairs (k, k + 1), so the length must be even.
		for (int k = 0; k < d.length; k += 2)
		{
			int a = d[k] & 255, b = d[k + 1] & 255;
			// Each step changes one byte from the current value of the other, so decode's steps
			// run in reverse order: decode's first line undoes this method's last. Reordering a
			// step on either side breaks the pair.
			b = rotl(b, turn(a)) ^ ((217 - a) & 255);
			a = rotl(a, turn(b)) ^ ((159 - b) & 255);
			b = rotl(b, turn(a)) ^ ((a + 132) & 255);
			a = rotl(a, turn(b)) ^ ((b + 241) & 255);
			d[k] = (byte)a;
			d[k + 1] = (byte)b;
		}
	}

	/** ResourceLoader's loop, kept here to check encode against it. */
	static void decode(byte[] d)
	{
		for (int k = 0; k < d.length; k += 2)
		{
			int a = d[k] & 255, b = d[k + 1] & 255;
			a = rotr(a ^ ((b + 241) & 255), turn(b));
			b = rotr(b ^ ((a + 132) & 255), turn(a));
			a = rotr(a ^ ((159 - b) & 255), turn(b));
			b = rotr(b ^ ((217 - a) & 255), turn(a));
			d[k] = (byte)a;
			d[k + 1] = (byte)b;
		}
	}

	// ---- the other files -------------------------------------------------------------------------

	static void writeGif(File f, int w, int h) throws IOException
	{
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED);
		f.getParentFile().mkdirs();
		// ImageIO.write returns false when no writer takes the format.
		if (!ImageIO.write(im, "gif", f))
			throw new IOException("no GIF writer");
	}

	/** Sun audio: ".snd", header size, data size, encoding 1 (8-bit mu-law), 8000 Hz, one channel. */
	static void writeSilence(File f) throws IOException
	{
		// 800 samples at 8000 Hz last a tenth of a second.
		int samples = 800;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Big-endian, as the format stores it, unlike Out: six ints make the 24-byte header.
		for (int v : new int[] { 0x2E736E64, 24, samples, 1, 8000, 1 })
			for (int s = 24; s >= 0; s -= 8)
				b.write(v >> s);
		for (int i = 0; i < samples; i++)
			b.write(0xFF);   // mu-law silence
		write(f, b.toByteArray());
	}

	static void write(File f, byte[] data) throws IOException
	{
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	/** Little-endian, as DataReader reads. */
	static class Out extends ByteArrayOutputStream
	{
		/**
		 * Only the low 8 bits are kept, so a negative value such as a glyph's left - 4 goes out as
		 * two's complement.
		 */
		Out b(int v) { write(v); return this; }
		/**
		 * Low byte first. write keeps only the low 8 bits, so values outside 16 bits are truncated
		 * and -1 goes out as FF FF.
		 */
		Out s(int v) { write(v); write(v >> 8); return this; }
		/**
		 * Low short, then high short: four bytes, little-endian.
		 */
		Out i(int v) { return s(v).s(v >> 16); }
		Out f(float v) { return i(Float.floatToIntBits(v)); }
		Out bytes(byte[] d) { write(d, 0, d.length); return this; }
	}
}
