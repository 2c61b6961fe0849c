import java.awt.Point;
import java.awt.Rectangle;

/**
 * Base of every element: a tree of widgets laid out relative to their parents, painted parent
 * first, so the last child is on top.
 */
public class Widget
{
	/**
	 * Tree links.
	 */
	Widget parent = null;
	Widget firstChild = null;
	Widget nextSibling = null;

	/**
	 * Bounds relative to the parent; position and size on screen, set by layout.
	 */
	Bounds bounds;
	Coord position;
	Bounds size;

	/**
	 * Bit 1 shown, bit 2 enabled; state is flags masked by the parent's state.
	 */
	int flags = 3;
	int state = 0;

	int id = -1;
	/**
	 * The select value a click sends, or -1 when the widget takes no click.
	 */
	int action = -1;

	/**
	 * Own opacity, and the opacity combined with the parents' that paint uses.
	 */
	int opacity = 255;
	int shade = 255;

	/**
	 * Child clip, offset from position.
	 */
	Bounds clip = null;

	/**
	 * On a layer: the first widget put up on it. On a widget put up: the next one. layer is the
	 * layer the widget is up on.
	 */
	Widget pending = null;
	Widget layer = null;

	/**
	 * Set by every change to the tree; resetWidgets clears it.
	 */
	static boolean dirty = false;
	static Bounds rootBounds = null;
	/**
	 * Skin that a button hands its children while they paint.
	 */
	static Sprite currentImage = null;
	static Sprite currentAltImage = null;
	static Bounds currentFrame = null;
	static boolean hovered = false;

	Widget(Bounds b)
	{
		bounds = b;
		position = new Coord(b.x, b.y);
		size = new Bounds(0, 0, b.width, b.height);
	}

	/**
	 * Clears the static state that all widgets share.
	 */
	static void resetWidgets()
	{
		dirty = false;
		rootBounds = null;
		currentImage = null;
		currentAltImage = null;
		currentFrame = null;
		hovered = false;
	}

	void addChild(Widget c)
	{
		c.parent = this;
		// This only links the widget in; a caller moves a widget by calling release first, as
		// Timeline.apply does.
		c.nextSibling = null;
		if (firstChild == null)
		{
			firstChild = c;
		}
		else
		{
			Widget last = firstChild;
			while (last.nextSibling != null)
			{
				last = last.nextSibling;
			}
			last.nextSibling = c;
		}
		dirty = true;
	}

	int countDescendants()
	{
		int n = 0;
		for (Widget c = firstChild; c != null; c = c.nextSibling)
		{
			n += 1 + c.countDescendants();
		}
		return n;
	}

	/**
	 * Depth first, this widget before its children; the first match is returned.
	 */
	Widget findById(short id)
	{
		if (this.id == id)
		{
			return this;
		}
		for (Widget c = firstChild; c != null; c = c.nextSibling)
		{
			Widget w = c.findById(id);
			if (w != null)
			{
				return w;
			}
		}
		return null;
	}

	/**
	 * True when w is this widget or one of its ancestors.
	 */
	boolean isInside(Widget w)
	{
		for (Widget p = this; p != null; p = p.parent)
		{
			if (p == w)
			{
				return true;
			}
		}
		return false;
	}

	boolean acceptsPress(Widget b)
	{
		return isInside(b);
	}

	void setEnabled(boolean e)
	{
		if (e)
		{
			flags |= 2;
		}
		else
		{
			flags &= ~2;
		}
	}

	/**
	 * The handler becomes a child, so it is laid out, ticked and painted with this widget.
	 */
	void setHandler(Widget h)
	{
		addChild(h);
	}

	/**
	 * alpha is the parent's shade; a root is laid out with 255.
	 */
	void layout(int alpha)
	{
		if (parent != null)
		{
			position.x = parent.position.x + bounds.x;
			position.y = parent.position.y + bounds.y;
			// A widget is shown or enabled only if every ancestor is. Example: flags 3 under
			// parent state 1 gives state 1.
			state = flags & parent.state;
		}
		else
		{
			position.x = bounds.x;
			position.y = bounds.y;
			state = flags;
		}
		size.width = bounds.width;
		size.height = bounds.height;
		// Example: opacity 128 under 255 gives 128, and a child with opacity 128 under that gives
		// 64.
		shade = opacity * alpha / 255;

		for (Widget c = firstChild; c != null; c = c.nextSibling)
		{
			c.layout(shade);
		}
	}

	void tick(int delta)
	{
		// Only a root lays out, once per tick and before any child ticks, so children tick with
		// fresh positions.
		if (parent == null)
		{
			layout(255);
		}
		for (Widget c = firstChild; c != null; c = c.nextSibling)
		{
			c.tick(delta);
		}
	}

	/**
	 * A hidden widget draws nothing, and nothing below it.
	 */
	void paint(Renderer r)
	{
		if ((state & 1) == 0)
		{
			return;
		}
		// The renderer's alpha changes only for a partly transparent widget.
		if (shade < 255)
		{
			r.setAlpha(shade);
		}
		draw(r);

		Rectangle oldClip = null;
		if (clip != null)
		{
			oldClip = r.getClipBounds();
			// The clip is relative to position, so it moves with the widget.
			r.setClipBounds(clip.x + position.x, clip.y + position.y, clip.width, clip.height);
		}
		for (Widget c = firstChild; c != null; c = c.nextSibling)
		{
			if ((c.state & 1) != 0)
			{
				c.paint(r);
			}
		}
		if (oldClip != null)
		{
			r.setClipBounds(oldClip.x, oldClip.y, oldClip.width, oldClip.height);
		}
		if (shade < 255)
		{
			r.setAlpha(255);
		}
	}

	/**
	 * Draws the widget itself; a plain widget has nothing of its own.
	 */
	void draw(Renderer r)
	{
	}

	private boolean contains(Point p)
	{
		// The right and bottom edges count as outside.
		return p.x >= position.x && p.x < position.x + size.width
			&& p.y >= position.y && p.y < position.y + size.height;
	}

	/**
	 * Searches c, its later siblings and their children, topmost first, through shown widgets
	 * only; with button set, only an enabled widget that sends a value counts.
	 */
	private static Widget topmost(Widget c, Point p, boolean button)
	{
		if (c == null)
		{
			return null;
		}
		// a later sibling is painted over this one
		Widget w = topmost(c.nextSibling, p, button);
		// A hidden widget also hides its children from the search.
		if (w != null || (c.state & 1) == 0)
		{
			return w;
		}
		// Children come before c itself because they are painted over it.
		w = topmost(c.firstChild, p, button);
		if (w != null)
		{
			return w;
		}
		if (c.contains(p) && (!button || (c.action >= 0 && (c.state & 2) != 0)))
		{
			return c;
		}
		return null;
	}

	/**
	 * The deepest shown widget under p; never this widget itself.
	 */
	Widget hitTest(Point p)
	{
		return topmost(firstChild, p, false);
	}

	/**
	 * The topmost shown and enabled widget under p that sends a value when clicked.
	 */
	Widget lookup(Point p)
	{
		return topmost(firstChild, p, true);
	}

	/**
	 * Runs the block of the widget clicked at p and returns its value, or -1.
	 */
	int find(Point p, EventDispatcher engine)
	{
		Widget w = lookup(p);
		if (w == null)
		{
			return -1;
		}
		// The block runs before the value is returned.
		engine.dispatchTo(w.action);
		return w.action;
	}

	/**
	 * Takes the widget down from the layer a timeline put it up on.
	 */
	void release()
	{
		if (layer == null)
		{
			return;
		}
		// Unlinks from the layer's pending chain first, then from the parent's child list.
		if (layer.pending == this)
		{
			layer.pending = pending;
		}
		else
		{
			Widget w = layer.pending;
			while (w != null && w.pending != this)
			{
				w = w.pending;
			}
			// If the widget is not in the chain, the chain is left unchanged.
			if (w != null)
			{
				w.pending = pending;
			}
		}
		pending = null;
		layer = null;

		if (parent != null)
		{
			if (parent.firstChild == this)
			{
				parent.firstChild = nextSibling;
			}
			else
			{
				Widget w = parent.firstChild;
				while (w != null && w.nextSibling != this)
				{
					w = w.nextSibling;
				}
				if (w != null)
				{
					w.nextSibling = nextSibling;
				}
			}
		}
		parent = null;
		nextSibling = null;
		dirty = true;
	}
}
