package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Keeps one player per sound index and returns each one to the unprefetched state when it ends or
 * stops, so only the track being played holds its audio resources.
 */
public class SoundPlayer implements PlayerListener
{
  public Player[] players;

  public SoundPlayer(int amt)
  {
    int[] type = new int[amt];
    for (int i = 0; i < amt; i++)
      type[i] = 0;
    loadPlayers(amt, type);
  }

  // type 0 loads "s<i>.mid", any other value loads "s<i>.wav"
  private void loadPlayers(int amt, int[] type)
  {
    players = new Player[amt];
    // A slot that fails to load stays null, and later calls on it are swallowed by their own
    // catch blocks.
    for (int i = 0; i < players.length; i++)
    {
      try
      {
        if (type[i] == 0)
        {
          players[i] = Manager.createPlayer(getClass().getResourceAsStream("s" + i + ".mid"), "audio/midi");
        }
        else
        {
          players[i] = Manager.createPlayer(getClass().getResourceAsStream("s" + i + ".wav"), "audio/x-wav");
        }

        players[i].realize();
        players[i].setLoopCount(1);
        players[i].addPlayerListener(this);
      }
      catch (Exception e)
      {
      }
    }
  }

  public void playerUpdate(Player player, String event, Object evtData)
  {
    if ((event == PlayerListener.END_OF_MEDIA) ||
      (event == PlayerListener.STOPPED) ||
      (event == PlayerListener.STOPPED_AT_TIME))
    {
      // A looping player posts END_OF_MEDIA at the end of each pass while it stays started.
      if (player.getState() != Player.STARTED)
      {
        player.deallocate();
      }
    }
  }

  public void stopAll()
  {
    try
    {
      for (int i = 0; i < players.length; i++)
      {
        releasePlayer(i);
      }
    }
    catch (Exception e)
    {
    }
  }

  public void releasePlayer(int index)
  {
    try
    {
      if (players[index].getState() == Player.STARTED)
      {
        players[index].stop();
      }
      if (players[index].getState() == Player.PREFETCHED)
      {
        players[index].deallocate();
      }
    }
    catch (Exception e)
    {
    }
  }

  public void playOnce(int track)
  {
    play(track, 1);
  }

  public void play(int track, int repeat)
  {
    // Every player is stopped first, so only one sound plays at a time.
    stopAll();
    try
    {
      // Counts of 1 or less play once.
      players[track].setLoopCount(repeat > 1 ? repeat : 1);
      players[track].prefetch();
      players[track].start();
    }
    catch (Exception e)
    {
    }
  }

}
