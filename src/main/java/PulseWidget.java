/**
 * Label whose colour value swings in a triangle wave while it is animating or under the cursor.
 * Flag 0x0100 is set while the pulse runs. A clear state bit 0x2 resets colour and phase and
 * clears the flag.
 */
public class PulseWidget extends TextLabel
{
    int period;
    int amplitude;
    int phase;
    boolean animating;

    PulseWidget(Bounds r, BitmapFont f, byte[] text)
    {
        super(r, f, text);

        period      = 100;
        amplitude   = 2;
        phase       = 0;
        animating   = false;
    }

    public void tick(int delta)
    {
        float val;
        boolean on;
        Widget w;

        super.tick(delta);

        if ((this.state & 0x2) == 0)
        {
            this.colour = 0;
            this.phase  = 0;

            this.flags &= ~0x0100;
        }
        else
        {
            on = this.animating;

            if (!on)
            {
                // Hover is tested from the topmost ancestor, so a widget covering this one blocks
                // it. This walk needs the widget to have a parent.
                w = this.parent;

                while (w.parent != null)
                    w = w.parent;

                if (w.hitTest(GameApplet.canvas.position) == this)
                    on = true;
            }

            if (on)
            {
                this.phase += delta;

                if (this.phase >= 4 * this.period)
                    this.phase -= 4 * this.period;

                // val runs from 0 to 4. With period 100, phase 150 gives 0.5 and phase 350 gives
                // -0.5. Times amplitude 2 and truncated, colour stays within -2..2.
                val = (float)this.phase / this.period;

                if (val < 2.0f)
                    val = val >= 1.0f ? 2.0f - val : val;
                else
                {
                    val -= 2.0f;
                    val = val >= 1.0f ? 2.0f - val : val;
                    val = -val;
                }

                this.colour = (int)(val * this.amplitude);
                this.flags |= 0x0100;
            }
            else
            {
                this.colour = 0;
                this.phase  = 0;
                this.flags &= ~0x0100;
            }
        }
    }
}
