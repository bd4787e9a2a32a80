/*
 * Drives the game by keys and reads its fields by reflection to check the menu music: the MIDI
 * player's current track reads 0 while it plays and -1 once stopped, whether by hiding the canvas
 * or by turning sound off. Key 0 toggles the sound flag in Settings and the main menu but not in
 * name entry, and the flag ends up as the saved record's last byte.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Job 9: menu music (MIDI 0 through MicroEmulator's player, which plays nothing where there is
 * no sound device) stops when the game is hidden and resumes when it is shown; music on/off in
 * Settings and with key 0 anywhere but name entry; the flag is saved.
 */
public class SettingsTest {

    /**
     * Fetches the player from the canvas on each call, so it reads whatever player the canvas
     * currently holds.
     */
    private static boolean soundOn() throws Exception {
        return ((Boolean) GameDriver.get(GameDriver.get("GameCanvas", "midiPlayer"), "soundOn")).booleanValue();
    }

    private static int track(Object midiPlayer) throws Exception {
        return ((Integer) GameDriver.get(midiPlayer, "currentTrack")).intValue();
    }

    @Test
    public void musicTurnsOffAndOnAndIsSaved() throws Exception {
        GameDriver.startToMainMenu();
        Object canvas = GameDriver.canvas();
        Object midiPlayer = GameDriver.get(canvas, "midiPlayer");
        assertEquals("menu music", 0, track(midiPlayer));
        // Showing another displayable hides the canvas; the sleeps give the game time to react
        // before the track is read.
        GameDriver.display().setCurrent(new Form("hidden"));
        Thread.sleep(300);
        assertEquals("hiding stops it", -1, track(midiPlayer));
        GameDriver.display().setCurrent((Displayable) canvas);
        Thread.sleep(300);
        assertEquals("showing resumes it", 0, track(midiPlayer));
        GameDriver.choose("mainMenu", 3);
        assertEquals("Sound: On", GameDriver.text("soundMenu", 0));
        GameDriver.choose("soundMenu", 0);
        assertEquals(false, soundOn());
        assertEquals("Sound: Off", GameDriver.text("soundMenu", 0));
        assertEquals("music stopped", -1, track(midiPlayer));
        // 48 is the key code of '0'.
        GameDriver.keys(new int[] {48});
        assertEquals("key 0 in Settings", true, soundOn());
        assertEquals("Sound: On", GameDriver.text("soundMenu", 0));
        assertEquals("music again", 0, track(midiPlayer));
        GameDriver.keys(new int[] {GameDriver.SOFT_RIGHT, 48});
        assertEquals("key 0 in the main menu", false, soundOn());
        // Toggling by key 0 leaves the game in its main-menu state 5.
        assertEquals("the game goes on", 5, GameDriver.state());

        GameDriver.choose("mainMenu", 1);
        GameDriver.choose("slotMenu", 1);
        // In name entry key 0 is not a toggle, so the sound stays off.
        GameDriver.keys(new int[] {48});
        assertEquals("not in name entry", false, soundOn());
        GameDriver.keys(new int[] {GameDriver.SOFT_RIGHT, GameDriver.SOFT_RIGHT, GameDriver.POUND});
        byte[] saved = GameDriver.savedRecord();
        assertEquals("sound flag is the last byte", 0, saved[saved.length - 1]);
    }
}
