/*
 * Collects AWT keyboard and mouse input for a game loop to poll. Key presses set bits in keyMask
 * for held direction, page and shift keys and append every key code to a fixed-size ring buffer
 * that pollKey drains; releases clear those bits. Mouse moves update pointer in scaled canvas
 * space, while presses and releases queue QueuedMouseEvent records that update applies one per
 * call, deriving pressed and released edges. The enabled flag gates mouse handling only.
 */
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class InputHandler implements KeyListener, MouseListener, MouseMotionListener
{
	public int keyMask = 0;
	public Point position = new Point(0,0);
	public int buttons = 0;
	public int buttonFlags = 0;
	public int pressed = 0;
	public int released = 0;
	public Point pointer = new Point(0,0);
	public Point offset = new Point(0,0);
	public float scaleX = 1.0f;
	public float scaleY = 1.0f;
	/**
	 * Ring buffer of key codes: queueHead is the next slot to read, queueTail the next slot to
	 * write, and queueCount the number held, capped at queueSize.
	 */
	private int[] keyQueue = null;
	private int queueSize = 0;
	private int queueCount = 0;
	private int queueHead = 0;
	private int queueTail = 0;
	public volatile boolean enabled = true;
	
	public InputHandler(int qs)
	{
		queueSize = qs;
		keyQueue = new int[queueSize];
	}
	
	/**
	 * Returns -1 when empty, otherwise the oldest queued key code, wrapping queueHead at the end
	 * of the buffer.
	 */
	public int pollKey()
	{
		if (queueCount == 0)
		{
			return -1;
		}

		int retval = keyQueue[queueHead++];
		if (queueHead == queueSize)
		{
			queueHead = 0;
		}
		queueCount--;

		return retval;
	}
	
	public void keyPressed(KeyEvent e)
	{
		switch (e.getKeyCode())
		{
			case KeyEvent.VK_UP:
				keyMask |= 0x00000001;
				break;
			case KeyEvent.VK_DOWN:
				keyMask |= 0x00000002;
				break;
			case KeyEvent.VK_LEFT:
				keyMask |= 0x00000004;
				break;
			case KeyEvent.VK_RIGHT:
				keyMask |= 0x00000008;
				break;
			case KeyEvent.VK_PAGE_UP:
				keyMask |= 0x00000040;
				break;
			case KeyEvent.VK_PAGE_DOWN:
				keyMask |= 0x00000080;
				break;
			case KeyEvent.VK_SHIFT:
				keyMask |= 0x00000400;
				break;
		}
		// Every key code is queued, including keys that have no bit in keyMask.
		keyQueue[queueTail++] = e.getKeyCode();
		if (queueTail == queueSize)
		{
			queueTail = 0;
		}
		// When the buffer is full, tail and head coincide, so the write above replaced the oldest
		// entry: with size 4 and both at 1, slot 1 is overwritten and both move to 2.
		if (queueCount < queueSize)
		{
			queueCount++;
		}
		else
		{
			// the oldest key is gone, so the next oldest is read first
			queueHead = queueTail;
		}
	}
	
	public void keyReleased(KeyEvent e)
	{
		switch (e.getKeyCode())
		{
			case KeyEvent.VK_UP:
				keyMask &= ~0x00000001;
				break;
			case KeyEvent.VK_DOWN:
				keyMask &= ~0x00000002;
				break;
			case KeyEvent.VK_LEFT:
				keyMask &= ~0x00000004;
				break;
			case KeyEvent.VK_RIGHT:
				keyMask &= ~0x00000008;
				break;
			case '=':
				keyMask &= ~0x000000200;
				break;
			case KeyEvent.VK_PAGE_UP:
				keyMask &= ~0x00000040;
				break;
			case KeyEvent.VK_PAGE_DOWN:
				keyMask &= ~0x00000080;
				break;
			case KeyEvent.VK_SHIFT:
				keyMask &= ~0x00000400;
				break;
		}
	}
	
	public void keyTyped(KeyEvent e)
	{
	}
	
	public void update()
	{
		// Only one queued mouse event is applied per call, so a burst of clicks spreads over
		// several updates instead of merging into one.
		QueuedMouseEvent event = QueuedMouseEvent.dequeue();
		if (event != null)
		{
			setButtons(event.buttons);
			position.x = event.x;
			position.y = event.y;
		}
		else
		{
			// With nothing queued the buttons are set to their own value, which clears pressed and
			// released, so each edge lasts a single update.
			position.x = pointer.x;
			position.y = pointer.y;
			setButtons(buttons);
		}
	}

	void setButtons(int newButtons)
	{
		int old_buttons = buttons;
		buttons = newButtons;
		// XOR marks the changed buttons; those now down are presses and those now up are releases,
		// e.g. going from 1 to 5 gives pressed 4 and released 0.
		int change = old_buttons ^ buttons;
		pressed = change & buttons;
		released = change & ~buttons;
	}
	
	public void mouseClicked(MouseEvent e)
	{
	}
	
	public void mouseEntered(MouseEvent e)
	{
	}
	
	public void mouseExited(MouseEvent e)
	{
	}
	
	public void mousePressed(MouseEvent e)
	{
		if (enabled)
		{
			// Left, middle and right buttons map to bits 1, 2 and 4 of buttonFlags, accumulated
			// across presses; the queued event carries the position from the last update, not the
			// event's own point.
			int modifs = buttonFlags;
			int emods = e.getModifiers();
			if ((emods & InputEvent.BUTTON1_MASK) != 0)
			{
				if ((modifs & 1) == 0)
				{
					modifs |= 1;
				}
			}
			if ((emods & InputEvent.BUTTON3_MASK) != 0)
			{
				if ((modifs & 4) == 0)
				{
					modifs |= 4;
				}
			}
			if ((emods & InputEvent.BUTTON2_MASK) != 0)
			{
				if ((modifs & 2) == 0)
				{
					modifs |= 2;
				}
			}
			buttonFlags = modifs;
			QueuedMouseEvent.enqueue(position.x, position.y, modifs, buttons);
		}
	}
	
	public void mouseReleased(MouseEvent e)
	{
		if (enabled)
		{
			int modifs = buttonFlags;
			int emods = e.getModifiers();
			if ((emods & InputEvent.BUTTON1_MASK) != 0)
			{
				modifs &= ~1;
			}
			if ((emods & InputEvent.BUTTON3_MASK) != 0)
			{
				modifs &= ~4;
			}
			if ((emods & InputEvent.BUTTON2_MASK) != 0)
			{
				modifs &= ~2;
			}
			buttonFlags = modifs;
			QueuedMouseEvent.enqueue(position.x, position.y, modifs, buttons);
		}
	}
	
	public void mouseDragged(MouseEvent e)
	{
		if (enabled)
		{
			// The offset is added before scaling: a point (100, 50) with offset (10, 0) and scale
			// 0.5 becomes (55, 25), the cast truncating.
			pointer = e.getPoint();
			pointer.x += offset.x;
			pointer.y += offset.y;
			pointer.x = (int)(pointer.x*scaleX);
			pointer.y = (int)(pointer.y*scaleY);
		}
	}
	
	public void mouseMoved(MouseEvent e)
	{
		if (enabled)
		{
			pointer = e.getPoint();
			pointer.x += offset.x;
			pointer.y += offset.y;
			pointer.x = (int)(pointer.x*scaleX);
			pointer.y = (int)(pointer.y*scaleY);
		}
	}
}
