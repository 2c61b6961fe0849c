/*
 * Gathers a smoothed summary of float samples plus start and end times, then reports them once as
 * query parameters of an HTTP GET to a script under the applet's code base. record feeds the
 * running statistics, and markStart and markEnd stamp whole seconds. send packs everything into
 * integers and sets sent only after the request opens, so a failed send can be tried again.
 */
import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

public class HitTracker 
{
	long startTime = -1;
	long endTime = -1;
	float minValue = Float.MAX_VALUE;
	float maxValue = Float.MIN_VALUE;
	float average = 0.0f;
	float variance = 0.0f;
	int gameId = -1;
	String extra = null;
	boolean sent = false;
	public HitTracker(int gd)
	{
		gameId = gd;
	}
	
	/**
	 * Exponential averaging with weight 0.25, the variance taken from the deviation against the
	 * old average: starting from zero, a sample of 8 gives variance 16 and average 2.
	 */
	public void record(float frac)
	{
		float devi = frac - average;
		float var = devi * devi;
		variance *= 0.75f;
		variance += var*0.25f;
		average *= 0.75f;
		average += frac*0.25f;
		if (frac < minValue)
		{
			minValue = frac;
		}
		if (frac > maxValue)
		{
			maxValue = frac;
		}
	}
	
	public void markStart()
	{
		startTime = System.currentTimeMillis()/1000;
	}
	
	public void markEnd()
	{
		endTime = System.currentTimeMillis()/1000;
	}
	
	public void setExtra(String info)
	{
		extra = info;
	}
	
	public void send()
	{
		if (sent)
		{
			return;
		}
		try
		{
			int deltaStart = 0;
			int deltaEnd = 0;
			int stats = 0;
			long now = System.currentTimeMillis()/1000;
			
			// Without a start mark both durations stay 0; without an end mark the elapsed time
			// runs to now and deltaEnd stays 0.
			if (startTime >= 0)
			{
				if (endTime >= 0)
				{
					deltaStart = (int)(endTime-startTime);
					if (deltaStart < 0)
					{
						deltaStart += Integer.MAX_VALUE;
					}
					deltaEnd = (int)(now-endTime);
					if (deltaEnd < 0)
					{
						deltaEnd += Integer.MAX_VALUE;
					}
				}
				else
				{
					deltaStart = (int)(now-startTime);
					if (deltaStart < 0)
					{
						deltaStart += Integer.MAX_VALUE;
					}
				}
			}
			
			int minInt = 0;
			int maxInt = 0;
			int averageInt = 0;
			int vari = 0;
			
			if (minValue != Float.MAX_VALUE)
			{
				// Casts truncate, and every statistic is then clamped to 0..127 so that it fits in
				// seven bits.
				minInt = (int)minValue;
			}
			if (maxValue != Float.MIN_VALUE)
			{
				maxInt = (int)maxValue;
			}
			averageInt = (int)average;
	
			if (variance > 0)
			{
				vari = (int) Math.sqrt(variance);
			}
			if (minInt < 0)
			{
				minInt = 0;
			}
			else if (minInt > 127)
			{
				minInt = 127;
			}
			if (maxInt < 0)
			{
				maxInt = 0;
			}
			else if (maxInt > 127)
			{
				maxInt = 127;
			}
			if (averageInt < 0)
			{
				averageInt = 0;
			}
			else if (averageInt > 127)
			{
				averageInt = 127;
			}
			// Once clamped, vari 3, average 10, max 20 and min 5 pack to
			// (3<<21)|(10<<14)|(20<<7)|5 = 6457861.
			if (vari < 0)
			{
				vari = 0;
			}
			else if (vari > 127)
			{
				vari = 127;
			}
			// four 7-bit values packed into one int
			stats = (vari<<21)|(averageInt<<14)|(maxInt<<7)|minInt;
			String url = GameApplet.codeBase.toString()+"tk/track.php"+"?CSID="+GameApplet.appId+"&g="+Integer.toString(gameId)+"&s="+Integer.toString(stats)+"&t="+Integer.toString(deltaStart)+"&p="+Integer.toString(deltaEnd);
			if (extra != null)
			{
				url = url+"&e='"+URLEncoder.encode(extra, "UTF-8")+"'";
			}
			URL furl = new URL(url);
			// The response is only opened and closed, never read; opening the stream is what
			// issues the request.
			new BufferedInputStream(furl.openStream(),8192).close();
			sent = true;
		}
		catch (IOException exc)
		{
			// ignore
		}
	}
}
