// per-sprite drawing attributes, kept in a linked list
class SpriteState {
	int frameIndex=-1;
	int alpha=255;	
	float scale=1.0f;
	short offsetX=0;
	short offsetY=0;
	short originX=0;
	byte layer=0;
	byte blendMode=1;
	
	SpriteState next=null;
}
