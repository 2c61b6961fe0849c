/**
 * Paints a widget's bounds from a sprite region through Renderer.drawQuad. If its sprite is the
 * shared currentImage marker, it draws currentAltImage with Widget.currentFrame, or with its own
 * frame when that is null. With the TILED flag it repeats a sprite-sized tile from the frame's
 * corner across the bounds; otherwise it maps the whole frame onto them, scaling when sizes
 * differ.
 */
public class TiledPainter extends Widget {

	Sprite surface=null;

	Bounds fallback=null;
	
	public int paintFlags=0;

	static final int TILED=1;

	TiledPainter(Bounds d,Sprite s,Bounds frame) {
		super(d);
		surface=s;
		fallback=frame;
	}
	
	void paint(Renderer g) {
		Sprite image=null;
		Bounds b=null;
	    
		// the marker sprite stands for the shared skin sprite and its bounds
		if(surface==currentImage) {
			image=currentAltImage;
			if(Widget.currentFrame!=null) {
				b=Widget.currentFrame;
			} else {
				b=fallback;
			}
		} else {
			image=surface;
			b=fallback;
		}
		if((paintFlags & TILED)!=0) {
			int x,y;
			// Ceiling division: width 100 with a 32-wide image gives 4 columns, the last cut to
			// 100%32=4 pixels.
			int xTiles=(this.bounds.width+image.width-1)/image.width;
			int yTiles=(this.bounds.height+image.height-1)/image.height;
			int extraW=this.bounds.width%image.width;
			int extraH=this.bounds.height%image.height;
			for(y=0;y<yTiles;y++) {
				int tileY=y*image.height;
				int tileH=image.height;
				if(y==yTiles-1 && extraH>0) {
					tileH=extraH;
				}
				for(x=0;x<xTiles;x++) {
					int tileX=x*image.width;
					int tileW=image.width;
					if(x==xTiles-1 && extraW>0) {
						tileW=extraW;
					}
					g.drawQuad(image,
						position.x+tileX,position.y+tileY,
						position.x+tileX+tileW,position.y+tileY+tileH,
						b.x,b.y,
						b.x+tileW,b.y+tileH);
				}
			}
		} else {
			g.drawQuad(image,
				position.x,position.y,
				position.x+this.bounds.width,position.y+this.bounds.height,
				b.x,b.y,
				b.x+b.width,b.y+b.height);
		}
	}
		
}
