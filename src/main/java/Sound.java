import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds (ids 0 to 10, 0 is the menu music) while sound is on.
 */
final class Sound
{
	Player player;

	void play(int id, int loops)
	{
		if (!Settings.soundEnabled)
			return;
		try
		{
			// Files are /snd/<id>.wav; a loop count of -1 repeats until stop.
			player = Manager.createPlayer(ResourceLoader.open("/snd/" + id + ".wav"), "audio/x-wav");
			player.setLoopCount(loops);
			player.start();
		}
		catch (Exception e)
		{
			// On failure there is no player, so stop does nothing.
			player = null;
		}
	}

	void stop()
	{
		if (player == null)
			return;
		try
		{
			player.close();
		}
		catch (Exception e) {}
		player = null;
	}
}
