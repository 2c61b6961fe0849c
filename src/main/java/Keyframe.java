// one keyframe of a track: where the widget stands and how it is drawn from its step on
class Keyframe {
	int step=-1;
	int alpha=255;	
	float scale=1.0f;
	short offsetX=0;
	short offsetY=0;
	short originX=0;
	byte layer=0;
	byte blendMode=1;
	
	/**
	 * Keyframes of one track are chained through next; null ends the chain.
	 */
	Keyframe next=null;
}
