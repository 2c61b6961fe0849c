/*
 * Paints a button's children after choosing one of the button's image sets from its state bits and
 * the mouse. The choice is published in Widget's static currentImage, currentAltImage and
 * currentFrame while the children paint, and the previous values are restored afterwards. Nothing
 * is painted when state bit 0x1 is clear. An optional clip, relative to the button's position,
 * limits the children's drawing and is undone afterwards.
 */
import java.awt.Rectangle;

public class ButtonWidget extends Widget
{
    Sprite  normalImage;
    Sprite  pressedImage;
    Bounds  pressedFrame;
    Sprite  focusImage;
    Sprite  focusAltImage;
    Bounds  focusFrame;
    Sprite  hiddenImage;
    Sprite  hiddenAltImage;
    Bounds  hiddenFrame;
    Sprite  disabledImage;
    Sprite  activeImage;
    Bounds  activeFrame;

    ButtonWidget(Bounds aFrame)
    {
        super(aFrame);
        this.normalImage        = null;
        this.pressedImage       = null;
        this.pressedFrame       = null;
        this.focusImage         = null;
        this.focusAltImage      = null;
        this.focusFrame         = null;
        this.hiddenImage        = null;
        this.hiddenAltImage     = null;
        this.hiddenFrame        = null;
        this.disabledImage      = null;
        this.activeImage        = null;
        this.activeFrame        = null;
    }

    void paint(Renderer r)
    {
        Widget witem;
        Sprite tmpCurrentImage, tmpCurrentAltImage;
        Bounds tmpCurrentFrame;
        boolean hwButtonDown;

        // Saved here and restored at the end, so the values chosen below apply only while this
        // button's children paint.
        tmpCurrentImage     = Widget.currentImage;
        tmpCurrentAltImage  = Widget.currentAltImage;
        tmpCurrentFrame     = Widget.currentFrame;

        if ((this.state & 0x1) != 0)
        {
            hwButtonDown    = false;

            // The mouse button held over this button selects the active images instead of the
            // pressed, hidden or focus ones.
            if (((GameApplet.canvas.buttons & 1) != 0)
                && (GameApplet.canvas.position.x >= this.position.x)
                && (GameApplet.canvas.position.x < this.position.x + this.size.width)
                && (GameApplet.canvas.position.y >= this.position.y)
                && (GameApplet.canvas.position.y < this.position.y + this.size.height))
                hwButtonDown = true;

            // With the button held over the widget, the active set wins, whatever state bit 2
            // says.
            if (hwButtonDown)
            {
                Widget.currentImage     = this.normalImage;
                Widget.currentAltImage  = this.activeImage;
                Widget.currentFrame     = this.activeFrame;
            }
            else
            {
                // Not held: the pressed set is the default.
                Widget.currentImage     = this.normalImage;
                Widget.currentAltImage  = this.pressedImage;
                Widget.currentFrame     = this.pressedFrame;

                // Clear state bit 2 selects the hidden set over the pressed one.
                if ((this.state & 2) == 0)
                {
                    Widget.currentImage     = this.hiddenImage;
                    Widget.currentAltImage  = this.hiddenAltImage;
                    Widget.currentFrame     = this.hiddenFrame;
                }
                else
                {
                    // The cursor bounds are half-open, so x equal to position.x + size.width is
                    // outside. Focus images apply only if the widget that the main layer finds
                    // under the cursor accepts presses for this button. A widget lying on top
                    // therefore blocks the hover.
                    if ((GameApplet.canvas.position.x >= this.position.x)
                        && (GameApplet.canvas.position.x < this.position.x + this.size.width)
                        && (GameApplet.canvas.position.y >= this.position.y)
                        && (GameApplet.canvas.position.y < this.position.y + this.size.height))
                    {
                        witem = GameApplet.mainLayer.hitTest(GameApplet.canvas.position);

                        if ((witem != null) && witem.acceptsPress(this))
                        {
                            // Set to true here and never cleared in this method.
                            Widget.hovered          = true;
                            Widget.currentImage     = this.focusImage;
                            Widget.currentAltImage  = this.focusAltImage;
                            Widget.currentFrame     = this.focusFrame;
                        }
                    }
                }
            }

            // oldClip stays null when there is no clip, so nothing is restored then.
            Rectangle oldClip = null;

            if (this.clip != null)
            {
                oldClip = r.getClipBounds();
                // The clip is stored relative to the button, so its origin is shifted by position.
                r.setClipBounds(this.clip.x + this.position.x,
                                this.clip.y + this.position.y,
                                this.clip.width,
                                this.clip.height);
            }

            for (Widget child = this.firstChild; child != null; child = child.nextSibling)
                child.paint(r);

            if (oldClip != null)
                r.setClipBounds(oldClip.x, oldClip.y,
                                oldClip.width, oldClip.height);
        }

        Widget.currentImage     = tmpCurrentImage;
        Widget.currentAltImage  = tmpCurrentAltImage;
        Widget.currentFrame     = tmpCurrentFrame;
    }
}
