/**
 * Subtractive blitter: the source, scaled by the current alpha,
 * is subtracted from the target with each channel clamped at zero.
 */
class BlendRenderer extends PixelCanvas {
	
	void drawImage(Sprite a,int x,int y) {
		// Alphas below 8 leave the target untouched.
		if(BlendBase.alpha<8) {
			return;
		}
		int source,dest,rem;
		int width=a.width;
		int height=a.height;
		dest=y*PixelCanvas.width+x;
		// rem is the canvas gap between the end of one drawn span and the next row.
		rem=PixelCanvas.width-width;
		source=0;
		int[] buffer=a.pixels;
		int end,s,s1,d;
		end=dest+PixelCanvas.width*height;
		while(dest<end) {
			s=dest+width;
			for(;dest<s;dest++,source++) {
				s1=buffer[source];
				// Scales by alpha/256, with red and blue sharing one multiply; the masks also
				// clear each channel's lowest bit.
				s1=(((s1&0xff00ff)*BlendBase.alpha>>8)&0xfe00fe)+(((s1&0xff00)*BlendBase.alpha>>8)&0xfe00);
				// OR-ing guard bits 8, 16 and 24 lets one subtraction handle all channels, each
				// borrowing only from its own guard bit.
				d=(PixelCanvas.pixels[dest]|0x1010100)-s1;
				// A surviving guard bit yields mask 0xfe for its channel and a used one yields 0,
				// so underflow clamps: blue 0x10 minus 0x20 becomes 0.
				PixelCanvas.pixels[dest]=d&(0x1010100-((d&0x1010100)>>7));
			}
			dest+=rem;
		}
	}
	
	void drawRegion(Sprite a,int x,int y,int x1,int y1,int w,int h) {
		if(BlendBase.alpha<8) {
			return;
		}
		int source,dest,destRem,rem;
		int width=a.width;
		int height=h;
		dest=y*PixelCanvas.width+x;
		destRem=PixelCanvas.width-w;
		source=x1+y1*a.width;
		rem=width-w;
		int[] buffer=a.pixels;
		int end,s,s1,d;

		end=dest+PixelCanvas.width*height;
		while(dest<end) {
			s=dest+w;
			for(;dest<s;dest++,source++) {
				s1=buffer[source];
				s1=(((s1&0xff00ff)*BlendBase.alpha>>8)&0xfe00fe)+(((s1&0xff00)*BlendBase.alpha>>8)&0xfe00);
				d=(PixelCanvas.pixels[dest]|0x1010100)-s1;
				PixelCanvas.pixels[dest]=d&(0x1010100-((d&0x1010100)>>7));
			}
			dest+=destRem;
			source+=rem;
		}
	}

	void drawScaledRegion(Sprite a,int r,int s,int w,int h,int xs,int x0,int ys) {
		if(BlendBase.alpha<8) {
			return;
		}
		int y,x,dest,source;
		int end0,end,rem;
		dest=s*PixelCanvas.width+r;
		end=dest+h*PixelCanvas.width;
		rem=PixelCanvas.width-w;
		int[] buffer=a.pixels;
		int ysrc;
		// source positions are 24.8 fixed point
		for(ysrc=0;dest<end;ysrc+=ys) {
			// ysrc&0xffffff00 drops the fraction, so this adds whole source rows times width,
			// still shifted by 8 like x0.
			source=x0+(ysrc&0xffffff00)*a.width;
			end0=dest+w;
			while(dest<end0) {
				x=buffer[source>>8];
				x=(((x&0xff00ff)*BlendBase.alpha>>8)&0xfe00fe)+(((x&0xff00)*BlendBase.alpha>>8)&0xfe00);
				y=(PixelCanvas.pixels[dest]|0x1010100)-x;
				PixelCanvas.pixels[dest]=y&(0x1010100-((y&0x1010100)>>7));
				dest+=1;
				source+=xs;
			}
			dest+=rem;
		}
	}

}
