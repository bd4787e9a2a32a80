/*
 * Plays a first start through the fourth language and the name PW. It checks that Exit → No keeps
 * the main menu and that Exit → Yes quits with the language in byte 0 of the saved record. It then
 * restarts on that record and checks that '#' quits and saves it unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * Job 12: Exit → No returns, Exit → Yes quits and saves record 1 of "parameters"; the next start
 * restores it and goes straight to the main menu, and '#' quits there, saving the same record.
 */
public class ExitSaveTest {

    @Test
    public void quittingSavesAndTheNextStartRestores() throws Exception {
        GameDriver.start();
        GameDriver.waitState(24, 30000);
        GameDriver.settle();
        GameDriver.choose("languageMenu", 3);
        GameDriver.waitState(17, 30000);
        GameDriver.settle();
        // Keys 7 and 9 type P and W, the name the restart expects in "Perfil: PW".
        GameDriver.keys(new int[] {55, 57, GameDriver.SELECT});
        GameDriver.waitState(5, 30000);
        GameDriver.settle();
        // Key 0 on the main menu; after the restart the sound is expected to be off.
        GameDriver.keys(new int[] {48});
        GameDriver.choose("mainMenu", 5);
        GameDriver.choose("yesNoMenu", 1);
        assertEquals("No returns", 5, GameDriver.state());
        GameDriver.choose("mainMenu", 5);
        GameDriver.choose("yesNoMenu", 0);
        // The quit is checked after half a second: by then the current displayable is no longer
        // the GameCanvas.
        Thread.sleep(500);
        assertEquals("quit", false, GameDriver.canvas().getClass().getName().equals("GameCanvas"));
        byte[] first = GameDriver.savedRecord();
        assertNotNull(first);
        assertEquals("language", 3, first[0]);

        GameDriver.start();
        GameDriver.waitState(2, 1000);
        GameDriver.waitState(5, 30000);
        assertEquals("Spanish, the profile", "Perfil: PW", GameDriver.text("mainMenu", 1));
        assertEquals("sound", false, ((Boolean) GameDriver.get(GameDriver.get("GameCanvas", "midiPlayer"), "soundOn")).booleanValue());
        GameDriver.settle();
        GameDriver.press(GameDriver.POUND);
        Thread.sleep(500);
        assertEquals("'#' quits", false, GameDriver.canvas().getClass().getName().equals("GameCanvas"));
        assertArrayEquals("all of it came back", first, GameDriver.savedRecord());
    }
}
