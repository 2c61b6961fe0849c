import java.awt.Color;
import java.awt.Rectangle;

public class Renderer {

	// when set, drawQuad queues jobs per row instead of drawing them
	boolean deferred=false;

	/**
	 * One list per screen row, indexed by the job's target y, so y must lie within the height.
	 */
	static DrawJob[] deferredQueue=null;

	// blitter lookup tables, indexed by a sprite's draw mode
	PixelCanvas[] baseTable,altTable,textureTable,shadeTable,blendTable,lightTable;

	// individual blitters, swapped into the tables by setAlpha
	PixelCanvas solidRenderer,flatRenderer,rasterRenderer,maskRenderer,tileRenderer,alphaRenderer,scaleRenderer,blendRenderer;

	// table slots
	static final byte COPY=0,FLAT=1,TEXTURED=2,TINTED=3,ADD=4,SUBTRACTED=5,MULTIPLIED=6,SUBTRACT=7;
 
	// blending mode lookup table, indexed by sprite's draw mode
	PixelCanvas[] activeTable;

	void setSize(int width,int height) {
		PixelCanvas.width=width;
		PixelCanvas.height=height;
		PixelCanvas.clipX=0;
		PixelCanvas.clipY=0;
		PixelCanvas.clipWidth=width;
		PixelCanvas.clipHeight=height;
		PixelCanvas.offsetX=0;
		PixelCanvas.offsetY=0;		
	}
	
	Renderer(int width,int height) {
		setSize(width,height);
		// deferred rendering
		deferredQueue=new DrawJob[height];
		// pixels and alphas are static and shared by every PixelCanvas blitter.
		PixelCanvas.pixels=new int[width*height];
		PixelCanvas.alphas=new short[width*height];
	}

	// sets up rendering pipeline system stuff
	void initTables() {
		baseTable=new PixelCanvas[8];
		baseTable[COPY]=new CopyRenderer();
		baseTable[FLAT]=new SpriteBlitter();
		baseTable[TEXTURED]=baseTable[COPY];
		baseTable[TINTED]=baseTable[FLAT];
		baseTable[ADD]=new AddBlitter();
		baseTable[SUBTRACTED]=baseTable[ADD];
		baseTable[MULTIPLIED]=new SubtractBlender();
		baseTable[SUBTRACT]=baseTable[MULTIPLIED];
		
		altTable=new PixelCanvas[8];
		altTable[COPY]=new PixelBlitter();
		altTable[FLAT]=new MaskedSpanBlitter();
		altTable[TEXTURED]=new ColorBlender();
		altTable[TINTED]=new ShadedSpanBlitter();
		altTable[ADD]=baseTable[ADD];
		altTable[SUBTRACTED]=baseTable[ADD];
		altTable[MULTIPLIED]=baseTable[MULTIPLIED];
		altTable[SUBTRACT]=baseTable[MULTIPLIED];
		
		textureTable=new PixelCanvas[8];
		textureTable[COPY]=new TintRenderer();
		textureTable[FLAT]=textureTable[COPY];
		textureTable[TEXTURED]=textureTable[COPY];
		textureTable[TINTED]=textureTable[COPY];
		textureTable[ADD]=textureTable[COPY];
		textureTable[SUBTRACTED]=textureTable[COPY];
		textureTable[MULTIPLIED]=textureTable[COPY];
		textureTable[SUBTRACT]=textureTable[COPY];

		shadeTable=new PixelCanvas[8];
		shadeTable[COPY]=new AlphaBlitter();
		shadeTable[FLAT]=shadeTable[COPY];
		shadeTable[TEXTURED]=shadeTable[COPY];
		shadeTable[TINTED]=shadeTable[COPY];
		shadeTable[ADD]=shadeTable[COPY];
		shadeTable[SUBTRACTED]=shadeTable[COPY];
		shadeTable[MULTIPLIED]=shadeTable[COPY];
		shadeTable[SUBTRACT]=shadeTable[COPY];

		blendTable=new PixelCanvas[8];
		blendTable[COPY]=new AddBlitter();
		blendTable[FLAT]=blendTable[COPY];
		blendTable[TEXTURED]=blendTable[COPY];
		blendTable[TINTED]=blendTable[COPY];
		blendTable[ADD]=blendTable[COPY];
		blendTable[SUBTRACTED]=blendTable[COPY];
		blendTable[MULTIPLIED]=blendTable[COPY];
		blendTable[SUBTRACT]=blendTable[COPY];

		// depending on alpha level
		solidRenderer=baseTable[COPY];
		flatRenderer=baseTable[FLAT];
		rasterRenderer=new BlendBase();
		maskRenderer=new AverageBlitter();
		tileRenderer=baseTable[ADD];
		alphaRenderer=new AdditiveSpanBlitter();
		scaleRenderer=baseTable[MULTIPLIED];
		blendRenderer=new BlendRenderer();
		
		lightTable=new PixelCanvas[8];
		lightTable[COPY]=rasterRenderer;
		lightTable[FLAT]=lightTable[COPY];
		lightTable[TEXTURED]=lightTable[COPY];
		lightTable[TINTED]=lightTable[COPY];
		lightTable[ADD]=lightTable[COPY];
		lightTable[SUBTRACTED]=lightTable[COPY];
		lightTable[MULTIPLIED]=lightTable[COPY];
		lightTable[SUBTRACT]=lightTable[COPY];
		activeTable=baseTable;
	}	

	// alpha blending mode
	void setAlpha(int alpha) {
		BlendBase.alpha=alpha;
		if(alpha<255) {
			if(alpha==128 || alpha==127) {
				// optimised for 50% alpha
				baseTable[COPY]=maskRenderer;
				baseTable[FLAT]=baseTable[COPY];
				baseTable[TEXTURED]=baseTable[COPY];
				baseTable[TINTED]=baseTable[COPY];
			} else {
				// general alpha mode
				baseTable[COPY]=rasterRenderer;
				baseTable[FLAT]=baseTable[COPY];
				baseTable[TEXTURED]=baseTable[COPY];
				baseTable[TINTED]=baseTable[COPY];
			}
			baseTable[ADD]=alphaRenderer;
			baseTable[SUBTRACTED]=alphaRenderer;
			baseTable[MULTIPLIED]=blendRenderer;
			baseTable[SUBTRACT]=blendRenderer;
			
			blendTable[COPY]=alphaRenderer;
			blendTable[FLAT]=alphaRenderer;
			blendTable[TEXTURED]=alphaRenderer;
			blendTable[TINTED]=alphaRenderer;
			blendTable[ADD]=alphaRenderer;
			blendTable[SUBTRACTED]=alphaRenderer;
			blendTable[MULTIPLIED]=alphaRenderer;
			blendTable[SUBTRACT]=alphaRenderer;
		} else {
			// fully opaque - no alpha blending needed!
			baseTable[COPY]=solidRenderer;
			baseTable[FLAT]=flatRenderer;
			baseTable[TEXTURED]=solidRenderer;
			baseTable[TINTED]=flatRenderer;
			baseTable[ADD]=tileRenderer;
			baseTable[SUBTRACTED]=tileRenderer;
			baseTable[MULTIPLIED]=scaleRenderer;
			baseTable[SUBTRACT]=scaleRenderer;
			
			blendTable[COPY]=tileRenderer;
			blendTable[FLAT]=tileRenderer;
			blendTable[TEXTURED]=tileRenderer;
			blendTable[TINTED]=tileRenderer;
			blendTable[ADD]=tileRenderer;
			blendTable[SUBTRACTED]=tileRenderer;
			blendTable[MULTIPLIED]=tileRenderer;
			blendTable[SUBTRACT]=tileRenderer;
		}
	}
	
	int[] getPixels() {
		return PixelCanvas.pixels;
	}

	// clips sprite to the clip region - coordinates already include the scroll offset
	void drawClipped(Sprite a,int x,int y) {
		int clipped=0;
		int x1=0,y1=0;
		int w=a.width;
		int h=a.height;
		if(x<PixelCanvas.clipX) {
			// if source x is less than clip region x, offset dest
			clipped=1;
			x1=PixelCanvas.clipX-x;
			// if offset is greater or = to the sprite's width - sprite is totally clipped out
			if(x1>=w) return;
			else {
				x=PixelCanvas.clipX;
				w-=x1;
			}
		}
		if(y<PixelCanvas.clipY) {
			clipped=1;
			y1=PixelCanvas.clipY-y;
			if(y1>=h) return;
			else {
				y=PixelCanvas.clipY;
				h-=y1;
			}
		}
		int over=x+w-PixelCanvas.clipWidth;			
		if(over>0) {
			clipped=1;
			if(over>=w) return;
			w-=over;
		}
		over=y+h-PixelCanvas.clipHeight;	
		if(over>0) {
			clipped=1;
			if(over>=h) return;
			h-=over;
		}
		if(clipped==0) {
			// The sprite's draw mode picks the blitter, so it must be below 8.
			activeTable[a.drawMode].drawImage(a,x,y);
		} else {
			activeTable[a.drawMode].drawRegion(a,x,y,x1,y1,w,h);
		}
	}

	// same as above, but for a region of the sprite
	void drawClippedRect(Sprite a,int x,int y,int x1,int y1,int w,int h) {
		if(x1+w>a.width) {
			w=a.width-x1;
		}
		if(y1+h>a.height) {
			h=a.height-y1;
		}
		if(x<PixelCanvas.clipX) {
			int off=PixelCanvas.clipX-x;
			if(off>=w) {
				return;
			} else {
				x=PixelCanvas.clipX;
				x1+=off;
				w-=off;
			}
		}
		if(y<PixelCanvas.clipY) {
			int off=PixelCanvas.clipY-y;
			if(off>=h) {
				return;
			} else {
				y=PixelCanvas.clipY;
				y1+=off;
				h-=off;
			}
		}
		int off=x+w-PixelCanvas.clipWidth;
		if(off>0) {
			if(off>=w) {
				return;
			}
			w-=off;
		}
		off=y+h-PixelCanvas.clipHeight;
		if(off>0) {
			if(off>=h) {
				return;
			}
			h-=off;
		}
		activeTable[a.drawMode].drawRegion(a,x,y,x1,y1,w,h);
	}

	void drawScaled(Sprite a,int x,int y,int w,int h) {
		int clipped=0;
		int x1=0,y1=0;
		int wp=a.width;
		int hp=a.height;
		// Scale steps are 24.8 fixed point: a 64-pixel sprite drawn 128 wide gives
		// xs=(64<<8)/128=128, half a source pixel per target pixel.
		int xs=(wp<<8)/w;
		int ys=(hp<<8)/h;
		if(x<PixelCanvas.clipX) {
			// if target x is less than clip region x, skip the clipped source columns
			clipped=1;
			int off=PixelCanvas.clipX-x;
			// if offset is greater or = to the target width - sprite is totally clipped out
			if(off>=w) return;
			else {
				x=PixelCanvas.clipX;
				// Skipped target pixels are turned into skipped source pixels at the scale ratio.
				x1=(off*xs)>>8;
				wp-=(off*xs)>>8;
				w-=off;
			}
		}
		if(y<PixelCanvas.clipY) {
			clipped=1;
			int off=PixelCanvas.clipY-y;
			if(off>=h) return;
			else {
				y=PixelCanvas.clipY;
				y1=(off*ys)>>8;
				hp-=(off*ys)>>8;
				h-=off;
			}
		}
		int over=x+w-PixelCanvas.clipWidth;			
		if(over>0) {
			clipped=1;
			if(over>=w) return;
			wp-=(over*xs)>>8;
			w-=over;
		}
		over=y+h-PixelCanvas.clipHeight;	
		if(over>0) {
			clipped=1;
			if(over>=h) return;
			hp-=(over*ys)>>8;
			h-=over;
		}
		if(w!=0 && h!=0) {
			if(clipped==0) {
				activeTable[a.drawMode].drawScaledRegion(a,x,y,w,h,xs,0,ys);
			} else {
				// The source offset is shifted to 24.8 form to match xs.
				int src=(x1+y1*a.width)<<8;
				activeTable[a.drawMode].drawScaledRegion(a,x,y,w,h,xs,src,ys);
			}
		}
	}

	void drawScaledClippedRect(Sprite a,int x,int y,int w,int h,int x1,int y1,int wp,int hp) {
		// Checked first, since a zero target size would divide by zero below.
		if(w==0 || h==0) return;
		if(x1+wp>a.width) wp=a.width-x1;
		if(y1+hp>a.height) hp=a.height-y1;
		int xs=(wp<<8)/w;
		int ys=(hp<<8)/h;
		if(x<PixelCanvas.clipX) {
			// if target x is less than clip region x, skip the clipped source columns
			int offX=PixelCanvas.clipX-x;
			// if offset is greater or = to the target width - sprite is totally clipped out
			if(offX>=w) return;
			else {
				x=PixelCanvas.clipX;
				x1+=(offX*xs)>>8;
				wp-=(offX*xs)>>8;
				w-=offX;
			}
		}
		if(y<PixelCanvas.clipY) {
			int offY=PixelCanvas.clipY-y;
			if(offY>=h) return;
			else {
				y=PixelCanvas.clipY;
				y1+=(offY*ys)>>8;
				hp-=(offY*ys)>>8;
				h-=offY;
			}
		}
		int offX=x+w-PixelCanvas.clipWidth;			
		if(offX>0) {
			if(offX>=w) return;
			wp-=(offX*xs)>>8;
			w-=offX;
		}
		int offY=y+h-PixelCanvas.clipHeight;	
		if(offY>0) {
			if(offY>=h) return;
			hp-=(offY*ys)>>8;
			h-=offY;
		}
		if(w!=0 && h!=0) {
			int src=(x1+y1*a.width)<<8;
			activeTable[a.drawMode].drawScaledRegion(a,x,y,w,h,xs,src,ys);
		}
	}

	// non-scaled blit, shifted by the scroll offset
	boolean drawImage(Sprite png,int x,int y) {
		drawClipped(png,x+PixelCanvas.offsetX,y+PixelCanvas.offsetY);
		return true;
	}

	boolean drawScaledClipped(Sprite a,int x,int y,int w,int h) {
		x+=PixelCanvas.offsetX;
		y+=PixelCanvas.offsetY;
		// nothing to draw for a zero-sized target
		if(w==0 || h==0) return true;
		if(w==a.width && h==a.height) {
			drawClipped(a,x,y);
		} else {
			drawScaled(a,x,y,w,h);
		}
		return true;
	}
	
	// draws a source rectangle into a target rectangle, scaling when their sizes differ
	boolean drawQuad(Sprite png,int x,int y,int x2,int y2,int srcX,int srcY,int srcX2,int srcY2) {
		if(deferred) {
			DrawJob job=DrawJob.obtain();
			job.target=png;
			job.x=x;
			job.y=y;
			// Deferred jobs store the corner coordinates as given, before the scroll offset is
			// added.
			job.width=x2;
			job.height=y2;
			job.srcX=srcX;
			job.srcY=srcY;
			job.srcW=srcX2;
			job.srcH=srcY2;
			// The newest job goes to the head of its row list, so jobs in one row come out in
			// reverse order.
			job.next=deferredQueue[y];
			job.colorKey=PixelCanvas.shadowAlpha;
			deferredQueue[y]=job;
			return true;
		} else {
			x+=PixelCanvas.offsetX;
			x2+=PixelCanvas.offsetX;
			y+=PixelCanvas.offsetY;
			y2+=PixelCanvas.offsetY;

			int w=srcX2-srcX;
			int h=srcY2-srcY;
			// do nothing - source frame is empty
			if(w==0 || h==0) return true;
			// Equal source and target sizes skip scaling and use the cheaper clipped blit.
			if(x2-x==w && y2-y==h) {
				// frame is identity - no scaling needed
				drawClippedRect(png,x,y,srcX,srcY,w,h);
			} else {			
				// scaled clipblitter needed!
				drawScaledClippedRect(png,x,y,x2-x,y2-y,srcX,srcY,w,h);
			}
			return true;
		}
	}

	Rectangle getClipBounds() {
		return new Rectangle(
			PixelCanvas.clipX,
			PixelCanvas.clipY,
			PixelCanvas.clipWidth-PixelCanvas.clipX,
			PixelCanvas.clipHeight-PixelCanvas.clipY);
	}
	
	void setClipBounds(int x,int y,int w,int h) {
		PixelCanvas.clipX=x+PixelCanvas.offsetX;
		// The stored value is the right edge x+w, not a width, and it is clamped to the canvas
		// below.
		PixelCanvas.clipWidth=x+PixelCanvas.offsetX+w;
		PixelCanvas.clipY=y+PixelCanvas.offsetY;
		PixelCanvas.clipHeight=y+PixelCanvas.offsetY+h;
		if(PixelCanvas.clipX<0) {
			PixelCanvas.clipX=0;
		}
		if(PixelCanvas.clipY<0) {
			PixelCanvas.clipY=0;
		}
		if(PixelCanvas.clipWidth>PixelCanvas.width) {
			PixelCanvas.clipWidth=PixelCanvas.width;
		}
		if(PixelCanvas.clipHeight>PixelCanvas.height) {
			PixelCanvas.clipHeight=PixelCanvas.height;
		}
	}
	
	void setColorWithAlpha(Color a,int b) {
		PixelCanvas.color=(b<<24)+(a.getRed()<<16)+(a.getGreen()<<8)+a.getBlue();
	}

	void setColor(Color a) {
		// -16777216 is 0xff000000, a fully opaque alpha byte.
		PixelCanvas.color=-16777216+(a.getRed()<<16)+(a.getGreen()<<8)+a.getBlue();
	}
	
	void fillRect(int x,int y,int w,int h) {
		activeTable[COPY].fillRect(x,y,w,h);
	}
	
	void fillRectMask(int x,int y,int g,int h,byte mask) {
		activeTable[COPY].drawThickLine(x,y,g,h,mask);
	}

	void setColorKey(int key) {
		PixelCanvas.shadowAlpha=(short)(key&0xffff);
	}
	
	void setRenderMode(int b) {
		// the alternate table is only used when alpha is enabled
		if(PixelCanvas.useAlpha==false) {
			b=0;
		}
		// spareCount records the mode; zero picks the base table.
		if((PixelCanvas.spareCount=b)==0) {
			activeTable=baseTable;
		} else {
			activeTable=altTable;
		}
	}
	
	void resetRenderer() {
		PixelCanvas.saveBuffer();
	}
	
	void setDithering(boolean dither) {
		PixelCanvas.restoreBuffer(dither);
	}
	

}
