/*
 * A widget that fills its own rectangle with one colour at alpha 255; TintAction can replace the
 * colour while running.
 */
import java.awt.Color;

public class TintLayer  extends Widget {
    Color tint;
    int alpha;
	public TintLayer(Bounds extent, Color color)
	{
        super(extent);     
        alpha = 255;   
        this.tint = color;
	}
    void draw(Renderer surface) {
        surface.setColorWithAlpha(tint, alpha);
        surface.fillRect(position.x, position.y, size.width, size.height);
    }
}
