/*
 * Draws one shape in a single colour within the widget's bounds. Every stroke goes through
 * fillRectMask with colorIndex. Shape 0 passes the whole box, shape 2 its four edges, and shape 1
 * an ellipse built as a ring of straight segments. Any other shape value draws nothing after
 * setting the colour.
 */
import java.awt.Color;

public class ShapeWidget extends Widget
{
    byte    shape;
    byte    flags;
    byte    colorIndex;
    Color   color;

    ShapeWidget(Bounds static_bounds, byte aShape, byte aColorIndex, byte aFlags, Color aColor)
    {
        super(static_bounds);

        this.shape      = aShape;
        this.flags      = aFlags;
        this.colorIndex = aColorIndex;
        this.color      = aColor;
    }

    void draw(Renderer r)
    {
        r.setColor(color);

        if (shape == 0x0)
        {
            int x1,x2,y1,y2;

            y1 = position.y;
            y2 = position.y + size.height;

            // With flag bit 0x2 set, the left side is passed as x1; when it is clear, the two x
            // ends are swapped.
            if ((flags & 0x2) != 0)
            {
                x1 = position.x;
                x2 = position.x + size.width;
            }
            else
            {
                x1 = position.x + size.width;
                x2 = position.x;
            }

            r.fillRectMask(x1, y1, x2, y2, colorIndex);
        }
        else if (shape == 0x2)
        {
            int x1,x2,y1,y2;

            x1 = position.x;
            y1 = position.y;
            x2 = x1 + size.width;
            y2 = y1 + size.height;

            // Each call has two equal coordinates, so each names one edge of the box.
            r.fillRectMask(x1, y1, x2, y1, colorIndex);
            r.fillRectMask(x2, y1, x2, y2, colorIndex);
            r.fillRectMask(x2, y2, x1, y2, colorIndex);
            r.fillRectMask(x1, y2, x1, y1, colorIndex);
        }
        else if (shape == 0x1)
        {
            int cx, cy;
            float radius, ox, oy, ax, ay, bx, by;
            float seg_step, cosQ, sinQ;
            float xx, xy, yx, yy;
            int i, segCount;

            // determine circle radius and (if necessary)
            // oval stretching
            if (size.width > size.height)
            {
                radius = size.height * 0.5f;

                // Example: a 100 by 50 box gives radius 25, bx 2 and by 1.
                bx = (float)size.width / size.height;
                by = 1.0f;
            }
            else
            {
                radius = size.width * 0.5f;

                bx = 1.0f;
                by = (float)size.height / size.width;
            }

            cx          = position.x + (size.width >> 1);
            cy          = position.y + (size.height >> 1);
            ax          = radius;
            ay          = 0.0f;
            segCount    = 32;

            // Larger shapes get finer steps; the 100 by 50 example uses 48 segments of 7.5
            // degrees.
            if (radius >= 25.0f)
                segCount = 48;

            seg_step    = 360.0f / segCount;
            seg_step    = 3.1415927f * seg_step / 180.0f;

            // precompute sine/cosine
            cosQ        = (float)Math.cos(seg_step);
            sinQ        = (float)Math.sin(seg_step);

            // prepare rotation matrix
            xx          = cosQ;
            xy          = -sinQ;
            yx          = sinQ;
            yy          = cosQ;

            // Each pass rotates (ax, ay) by one step and draws from the old point to the new one,
            // both stretched and moved to the centre. After segCount steps the point is back near
            // its start.
            for (i = 0; i < segCount; i++)
            {
                ox = (ax * xx) + (ay * xy);
                oy = (ax * yx) + (ay * yy);

                r.fillRectMask((int)(ax * bx) + cx, (int)(ay * by) + cy,
                               (int)(ox * bx) + cx, (int)(oy * by) + cy,
                               colorIndex);

                ax = ox;
                ay = oy;
            }
        }
    }
}
