/*
 * Plays MIDI tracks through a single MMAPI Player at a time, built from bytes returned by
 * ResourceCache. play tears down the previous player before building the next one, so at most one
 * Player and VolumeControl are held. pause, resume and stop act on that player. Every public entry
 * point returns at once while bit 4 of App.flags is set, and play and resume also do nothing while
 * enabled is false.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Music implements Drawable {
    /**
     * Track id of the player last started, or -1 once stopped or after a failed play; stop and
     * pause use -1 to mean there is nothing to act on.
     */
    private int playingTrack = -1;
    private Player player;
    private VolumeControl vc;
    public boolean enabled = true;
    public int trackIndex = -1;

    public Music() {}

    /**
     * Builds, realizes and closes a throwaway player for ResourceCache.loadBytes(131072) so the
     * MIDI system is set up before the first play; MediaException is swallowed, other exceptions
     * reach the caller.
     */
    public final void preload() throws Exception {
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(ResourceCache.loadBytes(131072)),
                    "audio/midi");
            player.realize();
            player.close();
            player = null;
        } catch (MediaException ex) {}
    }

    public final void play(int track, boolean loop, int volume) {
        if ((App.flags & 4) != 0) return;
        if (!enabled) return;
        // Requesting track 0 while it is already current leaves it running instead of restarting
        // it.
        if (track == 0 && playingTrack == findSlot(0)) return;
        int slot = findSlot(track);
        // The old player is released first, and stop sets playingTrack to -1, so an unknown slot
        // or a failed build leaves nothing marked as playing.
        stop();
        if (slot == -1) {
            playingTrack = -1;
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(
                    ResourceCache.loadBytes(track)), "audio/midi");
            player.realize();
            vc = (VolumeControl)player.getControl("VolumeControl");
            vc.setLevel(volume);
            // A loop count of -1 repeats without end in MMAPI; otherwise the track plays once.
            player.setLoopCount(loop ? -1 : 1);
            player.prefetch();
            player.start();
            playingTrack = track;
        } catch (Exception e) {
            // Closes a half-built player so a failure in realize, getControl or prefetch does not
            // leave it open.
            if (player != null) player.close();
            player = null;
        }
    }

    public final void playCurrent() {
        if ((App.flags & 4) != 0) return;
        // Only track 0 loops; every track is played at volume level 50.
        play(trackIndex, trackIndex == 0, 50);
    }

    /**
     * Scans slots from the last one down and returns the offset i with indexOf(131072)+i == name,
     * or -1; e.g. base 10 with three slots maps name 11 to 1 and name 13 to -1.
     */
    private static int findSlot(int name) {
        for (int i = ResourceCache.sizeOf(131072); i-- > 0; )
            if (name == ResourceCache.indexOf(131072)+i)
                return i;
        return -1;
    }

    public final void stop() {
        if ((App.flags & 4) != 0) return;
        if (playingTrack == -1) return;
        // Cleared before the Player calls, so a MediaException thrown part way still marks nothing
        // as playing.
        playingTrack = -1;
        try {
            player.stop();
            player.setMediaTime(0);
            player.deallocate();
            player.close();
            vc = null;
            player = null;
        } catch (MediaException ex) {}
    }

    public final void pause() {
        if ((App.flags & 4) != 0) return;
        if (playingTrack == -1) return;
        try {
            // Keeps the player and playingTrack, so resume can start it again from the same
            // position.
            player.stop();
        } catch (MediaException ex) {}
    }

    public final void resume() {
        if ((App.flags & 4) != 0) return;
        if (!enabled) return;
        if (player != null) {
            try {
                // Restarts only when track 0 is current and the player is not already in state
                // 400.
                if (player.getState() != 400 && playingTrack == 0) player.start();
            } catch (MediaException ex) {}
        }
    }
}
