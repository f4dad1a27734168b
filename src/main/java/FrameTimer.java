/**
 * Paces a loop to a fixed frame rate: tick() adds one frame's budget in milliseconds and stamps
 * the time, and waitForFrame() then sleeps off whatever budget is left. waitForFrame() does
 * nothing unless tick() came first.
 */
public final class FrameTimer
{
	public int fps;
	public int frameDelay;
	public int remaining;
	public long lastTime;
	public boolean ticked	= false;
	
	public FrameTimer(int fps)
	{
		setFps(fps);
	}
	
	public final void reset()
	{
		lastTime = System.currentTimeMillis();
		remaining = 0;
		ticked = false;
	}
	
	private void setFps(int fps)
	{
		this.fps = fps;
		// Integer division, so 30 fps gives 33 ms per frame; an fps of 0 throws
		// ArithmeticException.
		frameDelay = 1000 / this.fps;
		
		remaining = 0;
		ticked = false;
	}
	
	private void advance(long now)
	{
		lastTime = now;
		remaining += frameDelay;
		
		ticked = true;
	}
	
	public final void tick()
	{
		advance(System.currentTimeMillis());
	}
	
	public final boolean hasDelay()
	{
		return remaining > 0;
	}
	
	public final void waitForFrame()
	{
		if (ticked)
		{
			ticked = false;
			
			// Work done since tick() uses up the budget before any sleep.
			remaining -= System.currentTimeMillis() - lastTime;
			
			try
			{
				if (remaining > 0)
				{
					long diff = System.currentTimeMillis();
					Thread.sleep(remaining);
					remaining -= System.currentTimeMillis() - diff;
				}
			    else
				{
					Thread.yield();
					remaining = 0;
				}
		    }
			catch (Exception e) {}
		}
	}
}
