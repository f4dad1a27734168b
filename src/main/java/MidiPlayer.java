/*
 * Plays MIDI tracks on a low-priority background thread. load or loadSequence fills the player
 * array, setPlayback records which track to start, and run() polls every 50 ms, starting that
 * track through playCurrent. The shared field currentTrack carries the requests: -1 means nothing
 * pending, a value of 0 or more is a track to start, and -2 asks run() to release every player and
 * end the thread. Its methods are synchronized on the instance, so requests from other threads are
 * applied between polls.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer extends Thread
{
	public Player[] players;
	public Player currentPlayer;

	public int currentTrack = -1;
	public int trackCount = 0;
	public int loopCount;

	public MidiPlayer()
	{
		setPriority(Thread.MIN_PRIORITY);
		currentPlayer = null;

		trackCount = 0;
		currentTrack = -1;
	}

	public final synchronized void requestStop()
	{
		// -2 makes the run loop release all players and exit
		currentTrack = -2;
	}
	
	public final synchronized void releaseAll()
	{
		stopCurrent();
		if (players != null && players.length > 0)
			for (int i = 0; i < players.length; i++)
			{
				try
				{
					players[i].stop();
					players[i].close();
				}
				catch (Throwable e) {}	

				players[i] = null;
			}

		players = null;
		trackCount = 0;
		currentTrack = -1;
		System.gc();
	}

	public final synchronized void stopCurrent()
	{
		if (currentPlayer != null)
		{
			try
			{
				currentPlayer.stop();
			}
			catch (Throwable e){}

			currentPlayer = null;
			System.gc();
		}
	}

	public final synchronized void load(String resourcePath)
	{
		// Any earlier players are stopped and closed before the new one replaces them.
		releaseAll();
		
		trackCount = 1;
		players = new Player[trackCount];
		try
		{
			players[0] = Manager.createPlayer(this.getClass().getResourceAsStream(resourcePath), "audio/midi");
			players[0].realize();
		} 
		catch (Exception e) {}
		
		System.gc();
	}

	public final synchronized void loadSequence(String prefix, String postfix, int trackCount)
	{
		releaseAll();
		
		this.trackCount = trackCount;
		players = new Player[this.trackCount];
		for (int i = 0; i < this.trackCount; i++)
		{
			try
			{
				// With prefix "music", postfix "mid" and i = 2, the path is "/music2.mid"; an
				// empty postfix gives "/music2".
				players[i] = Manager.createPlayer(this.getClass().getResourceAsStream("/" + prefix + i + (postfix.length() > 0 ? "." + postfix : "")), "audio/midi" );
				players[i].realize();    
			} 
			catch (Exception e) 
			{
				// A slot that failed to load stays null; playCurrent then hits an exception on it,
				// which is caught, and it clears currentPlayer.
				players[i] = null;
			}  			
		}		
	}

	private synchronized void playCurrent()
	{
		if (currentTrack > -1 && players != null && currentTrack < players.length)
			if (currentPlayer != null && currentPlayer == players[currentTrack])
			{
				try
				{
					currentPlayer.stop();

					if (currentPlayer.getState() == Player.UNREALIZED)
						currentPlayer.realize();

					currentPlayer.setLoopCount(loopCount);
					try { currentPlayer.setMediaTime(-1); } catch (Throwable t) {}
					if (currentPlayer.getState() == Player.REALIZED)
						currentPlayer.prefetch();

					currentPlayer.start();
			    }
				catch (Exception e) {}
			}
			else
			{
				stopCurrent();
				
				currentPlayer = players[currentTrack];
				try
				{
					if (currentPlayer.getState() == Player.UNREALIZED)
						currentPlayer.realize();

					currentPlayer.setLoopCount(loopCount);
					try { currentPlayer.setMediaTime(-1); } catch (Throwable t) {}
					if (currentPlayer.getState() != Player.PREFETCHED)
						currentPlayer.prefetch();
						
					currentPlayer.start();
			    }
				catch (Exception e) { currentPlayer = null; }
			}
		else 
			stopCurrent();

		// Clearing the request makes each setPlayback call play once; run() does not restart it on
		// the next pass. A stop request (-2) stays for run() to see.
		if (currentTrack != -2)
			currentTrack = -1;
		System.gc();
	}

	public final synchronized void setPlayback(int track, int loopCount, int activate)
	{
		// Any activate value other than 1 cancels the request and stops playback right away.
		currentTrack = activate == 1 ? track : -1;
		// In the Mobile Media API, a loop count of -1 means loop without end, so 0 or a negative
		// value requests endless looping.
		this.loopCount = loopCount > 0 ? loopCount : -1;

		if (currentTrack == -1)
			stopCurrent();
	}

	public final void run()
	{
		while (true)
		{
			if (currentTrack > -1)
				playCurrent();

			try { Thread.sleep(50); } catch (Exception e) {}

			// The stop request is checked after the sleep, so a -2 set during a pass ends the
			// thread within about 50 ms.
			if (currentTrack == -2)
			{
				releaseAll();
				break;
			}
		}
	}
}
