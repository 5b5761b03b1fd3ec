/*
 * Plays one sound at a time from a resource, freeing the last player before each new one.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays sound n from the resource "/sound<n>.wav" through MMAPI, one sound at a time.
 */
public class SoundPlayer {
    Player player;

    public void play(int sound)
    {
        // Closing the previous player first keeps only one sound playing.
        stop();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/sound" + sound + ".wav"), "audio/x-wav");
            player.start();
        } catch (Exception exception) {
            // With no player left, a later stop returns at once.
            player = null;
        }
    }

    public void stop()
    {
        if (player == null)
            return;
        try {
            player.stop();
        } catch (Exception exception) {
        }
        try {
            player.close();
        } catch (Exception exception) {
        }
        player = null;
    }
}
