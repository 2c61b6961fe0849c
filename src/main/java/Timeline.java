import java.io.IOException;

/**
 * A scripted sequence: tracks put their widgets up on a layer and move, fade and scale them by
 * keyframes, and events run blocks at given steps. A step is 100 time units of its queue.
 */
class Timeline
{
	boolean paused = false;

	int stepCount = 0;

	Track[] tracks = null;

	// events: the step each one runs at, the block it runs (or -1), its jump (or null)
	short[] eventSteps = null;
	short[] eventBlocks = null;
	StateSetter[] eventJumps = null;
	boolean[] done = null;

	PredicateTransition transition = new PredicateTransition();

	// added to the queue's steps; a jump moves it so the timeline loops
	int shift = 0;

	/**
	 * Starts again from step 0: no keyframe applied, no event run.
	 */
	void clearTracks()
	{
		for (int i = 0; i < tracks.length; i++)
		{
			tracks[i].reset();
		}
		for (int i = 0; i < done.length; i++)
		{
			done[i] = false;
		}
		// Drops any jump still pending.
		transition.mode = 0;
		shift = 0;
	}

	/**
	 * Brings the timeline to step steps plus frac; false once its last step is done. Each event
	 * runs once however often the same step is updated.
	 */
	boolean update(int steps, float frac, EventDispatcher engine)
	{
		// The queue's step plus shift, so after a jump later queue steps map back into the loop.
		int step = steps + shift;

		for (int i = 0; i < done.length; i++)
		{
			// An event fires once its step is reached or passed, so a step skipped by a large
			// update still runs it.
			if (!done[i] && step >= eventSteps[i])
			{
				done[i] = true;
				if (eventBlocks[i] >= 0)
				{
					engine.dispatchTo(eventBlocks[i]);
				}
				if (eventJumps[i] != null)
				{
					eventJumps[i].applyState(engine);
				}
			}
		}

		// a jump goes back to its step; the events from there on run again
		if (transition.mode == 1)
		{
			transition.mode = 0;
			// Example: a jump to step 10 taken at step 25 with shift 0 makes shift -15, so queue
			// step 26 becomes step 11.
			shift += transition.operand - step;
			step = transition.operand;
			for (int i = 0; i < done.length; i++)
			{
				// Events before the jump target stay done and do not run again.
				if (eventSteps[i] >= step)
				{
					done[i] = false;
				}
			}
		}

		for (int i = 0; i < tracks.length; i++)
		{
			apply(tracks[i], step, frac);
		}

		// A jump back keeps this true, so a looping timeline never ends on its own.
		return step < stepCount;
	}

	/**
	 * Applies the track's last keyframe reached. On reaching a keyframe its layer puts the widget
	 * up (0 main, 1 overlay) or takes it down (below 0).
	 */
	private void apply(Track e, int step, float frac)
	{
		Keyframe k = null;
		int index = -1;
		// Keyframes are kept in file order and scanned as rising steps; index is 0 for the first
		// one passed.
		for (Keyframe s = e.head; s != null && s.step <= step; s = s.next)
		{
			k = s;
			index++;
		}
		if (k == null)
		{
			return;
		}

		Widget w = e.owner;

		// Layers change only when a new keyframe is reached, not on every update.
		if (e.state != index)
		{
			e.state = (short)index;

			if (k.layer < 0)
			{
				w.release();
			}
			else
			{
				Widget layer = k.layer == 0 ? GameApplet.mainLayer : GameApplet.overlayLayer;
				if (w.layer != layer)
				{
					w.release();
					// a widget inside another one is moved in place, not put up
					if (w.parent == null)
					{
						layer.addChild(w);
						w.pending = layer.pending;
						layer.pending = w;
						w.layer = layer;
					}
				}
			}
		}

		float x = k.offsetX;
		float y = k.offsetY;
		float alpha = k.alpha;
		float scale = k.scale;

		Keyframe n = k.next;
		// Bit 1 blends toward the next keyframe. Example: keyframes at steps 4 and 8, step 5 with
		// frac 0.5, gives t = 1.5 / 4 = 0.375. Equal steps are skipped, which also avoids dividing
		// by zero.
		if ((k.blendMode & 1) != 0 && n != null && n.step > k.step)
		{
			float t = (step + frac - k.step) / (n.step - k.step);
			x += (n.offsetX - x) * t;
			y += (n.offsetY - y) * t;
			alpha += (n.alpha - alpha) * t;
			scale += (n.scale - scale) * t;
		}

		// The casts truncate toward zero.
		w.bounds.x = (int)x;
		w.bounds.y = (int)y;
		w.opacity = (int)alpha;
		if (w instanceof LayoutGroup)
		{
			((LayoutGroup)w).scale = scale;
		}
	}

	/**
	 * Reads the step count, the tracks (a widget, then its keyframes) and the events (step,
	 * block, jump). A track naming no widget fails the read.
	 */
	boolean load(DataReader r, ArchiveLoader l)
	{
		try
		{
			stepCount = r.readShort();

			int count = r.readShort();
			// A negative count gives no tracks.
			tracks = new Track[Math.max(count, 0)];
			for (int i = 0; i < count; i++)
			{
				short widgetId = r.readShort();
				Widget w = l.getWidget(widgetId);
				if (w == null)
				{
					return false;
				}
				tracks[i] = new Track(w, widgetId);
				for (int j = r.readShort(); j > 0; j--)
				{
					if (!tracks[i].load(r, l))
					{
						return false;
					}
				}
			}

			count = Math.max(r.readShort(), 0);
			eventSteps = new short[count];
			eventBlocks = new short[count];
			eventJumps = new StateSetter[count];
			done = new boolean[count];
			for (int i = 0; i < count; i++)
			{
				eventSteps[i] = r.readShort();
				eventBlocks[i] = r.readShort();
				short jump = r.readShort();
				// A negative jump means none; every jump writes to this timeline's one transition.
				if (jump >= 0)
				{
					eventJumps[i] = new StateSetter();
					eventJumps[i].transition = transition;
					eventJumps[i].operand = jump;
				}
			}
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
