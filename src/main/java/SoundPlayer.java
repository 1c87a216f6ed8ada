/*
 * Plays the game's music and effects through MMAPI. Each track's Player is made from its MIDI
 * resource the first time the track is played and kept for later plays, so the constructor needs
 * no audio device. While enabled is false, play does nothing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
    public boolean enabled = true;
    private Player[] players = new Player[12];

    /** loopCount -1 loops the track for ever. */
    public final void play(int track, int loopCount) {
        if (!this.enabled) {
            return;
        }

        try {
            if (this.players[track] == null) {
                this.players[track] = Manager.createPlayer(
                        this.getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
            }

            this.players[track].setLoopCount(loopCount);
            this.players[track].start();
        } catch (Exception e) {
        }
    }

    public final void stop(int track) {
        try {
            if (this.players[track] != null) {
                this.players[track].stop();
            }
        } catch (Exception e) {
        }
    }
}
