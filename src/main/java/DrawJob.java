// Queued blitting job, kept in one list per screen row
class DrawJob {
	Sprite target;
	int x,y,width,height,srcX,srcY,srcW,srcH;
	short colorKey;
	
	DrawJob next=null;
	
	/**
	 * Recycled jobs are chained through next; obtain pops from here before allocating a new one.
	 */
	static DrawJob freeList=null;

	// attempts to reuse an existing DrawJob object, or create a new one
	// if no DrawJobs have been recycled
	static DrawJob obtain() {
		DrawJob job;
		if(freeList!=null) {
			job=freeList;
			freeList=freeList.next;
		} else {
			job=new DrawJob();
		}
		return job;
	}
}
