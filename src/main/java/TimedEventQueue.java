/**
 * Runs Timeline objects against a shared EventDispatcher on a clock that only advance(delta) moves
 * forward. Timelines are appended in FIFO order to a due list or a later list, and each advance()
 * updates every unpaused due timeline with whole 100-unit steps plus a fraction, unlinking those
 * whose update returns false. Finished and cancelled nodes go to a free pool that insertAt()
 * reuses before allocating.
 */
class TimedEventQueue
{
	EventDispatcher engine;
	
	/**
	 * dueQueue holds nodes with start no later than elapsed and is the only list advance() walks;
	 * laterQueue holds nodes whose start is in the future.
	 */
	ChainNode dueQueue;
	ChainNode laterQueue;
	ChainNode freePool;
	
	int elapsed = 0;
	
	TimedEventQueue(EventDispatcher eg)
	{
		engine = eg;
		dueQueue = null;
		laterQueue = null;
		freePool = null;
		elapsed = 0;
	}
	
	int getElapsed()
	{
		return elapsed;
	}
	
	void schedule( Timeline tm )
	{
		insertAt(tm, 0);
	}
	
	void scheduleDelayed( Timeline tm )
	{
		int delay = getElapsed() - elapsed;
		if ( delay < 0 ) delay += Integer.MAX_VALUE;

		insertAt(tm, delay);
	}
	
	/**
	 * Walks to the tail before appending, so timelines keep their insertion order; a delay of 0
	 * lands in dueQueue and a positive delay lands in laterQueue.
	 */
	void insertAt( Timeline tm, int delay )
	{
		tm.clearTracks();
		
		ChainNode node;
		if ( freePool != null )
		{
			node = freePool;
			freePool = freePool.next;
		}
		else
		{
			node = new ChainNode();
		}
		
		node.start = elapsed + delay;

		node.timeline = tm;
		
		if ( node.start > elapsed )
		{
			node.next = null;
			if ( laterQueue != null )
			{
				ChainNode curr;
				for ( curr = laterQueue; curr.next != null; curr = curr.next ) {}
				curr.next = node;
			}
			else laterQueue = node;
		}
		else
		{
			node.next = null;
			if ( dueQueue != null )
			{
				ChainNode curr;
				for ( curr = dueQueue; curr.next != null; curr = curr.next ) {}
				curr.next = node;
			}
			else dueQueue = node;
		}
	}
	
	void advance(int delta)
	{
		elapsed += delta;
		
		// update every due timeline; finished ones go back to the pool
		ChainNode node = dueQueue;
		ChainNode prev = null;
		while (node != null)
		{
			if ( node.timeline.paused )
			{
				// a paused timeline keeps its offset by moving its start forward
				node.start += delta;
				prev = node;
				node = node.next;
			}
			else
			{
				// Wraps negative differences after the int clock overflows; for example,
				// sinceStart 250 gives steps 2 and frac 0.5.
				int sinceStart = elapsed - node.start;

				if ( sinceStart < 0 ) sinceStart += Integer.MAX_VALUE;

				int steps = sinceStart / 100;
				
				float frac = (sinceStart % 100) / 100.0f;
				
				if ( node.timeline.update( steps, frac, engine ) )
				{
					prev = node;
					node = node.next;
				}
				else
				{
					// prev is not moved on removal, so the next node is reached through the list
					// that has just been relinked.
					if ( prev == null )
					{
						dueQueue = node.next;

						// return to pool
						node.next = freePool;
						freePool = node;
						
						node = dueQueue;
					}
					else
					{
						prev.next = node.next;
						
						// return to pool
						node.next = freePool;
						freePool = node;
						
						node = prev.next;
					}
				}
			}
		}
	}

	/**
	 * Removes only the first node holding tm, searching dueQueue before laterQueue, and does
	 * nothing if tm is not queued.
	 */
	public void cancel( Timeline tm )
	{
      ChainNode curr = dueQueue;
      ChainNode prev = null;
      while ( curr != null )
      {
     		if ( curr.timeline == tm )
     		{
     			if ( prev != null )
     			{
     				prev.next = curr.next;
     			}
     			else
     			{
     				dueQueue = curr.next;
     			}
     			
     			// return to pool
     			curr.next = freePool;
     			freePool = curr;
   			
     			return;
     		}

         prev = curr;
         curr = curr.next;
      }

      curr = laterQueue;
      prev = null;
      while ( curr != null )
      {
     		if ( curr.timeline == tm )
     		{
     			if ( prev != null )
     			{
     				prev.next = curr.next;
     			}
     			else
     			{
     				laterQueue = curr.next;
     			}

     			// return to pool
     			curr.next = freePool;
     			freePool = curr;

     			return;
     		}

         prev = curr;
         curr = curr.next;
      }

      return;

	}
}
