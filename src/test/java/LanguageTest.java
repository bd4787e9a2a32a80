/*
 * Picks the second language on a fresh start and checks three empty profiles and name entry
 * without back, then types a name. It then switches to the third language through the settings
 * menu, compares the shown texts with the French pack sources and checks that the font object was
 * replaced.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * Job 2: the first pick of a language creates three empty profiles and opens name entry without
 * back; Settings → Language later reloads the texts and fonts of another language in place.
 */
public class LanguageTest {

    /** String id of the pack in the language's source file (pack/strings, ids from 65). */
    private static String string(String language, int id) throws Exception {
        // Line n of the source file holds id 65 + n, so id 66 skips one line and returns the
        // second; past the file's end, readLine gives null.
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("pack/strings/" + language + ".txt"), "UTF-8"));
        try {
            for (int i = 65; i < id; i++) {
                in.readLine();
            }
            return in.readLine();
        } finally {
            in.close();
        }
    }

    @Test
    public void firstPickCreatesProfilesAndLaterPickReloadsTheTexts() throws Exception {
        GameDriver.start();
        GameDriver.waitState(24, 30000);
        GameDriver.settle();
        GameDriver.choose("languageMenu", 1);
        GameDriver.waitState(17, 30000);
        Object[] profiles = (Object[]) GameDriver.get(GameDriver.canvas(), "playerStates");
        assertEquals(3, profiles.length);
        for (int i = 0; i < 3; i++) {
            assertEquals("empty profile " + i, "", GameDriver.get(profiles[i], "name"));
        }
        assertFalse("no back on the first name", ((Boolean) GameDriver.get(GameDriver.get(GameDriver.canvas(), "nameMenu"), "backEnabled")).booleanValue());
        GameDriver.settle();
        // Back is off, so SOFT_RIGHT leaves name entry open; key 3 then types the name and SELECT
        // accepts it.
        GameDriver.keys(new int[] {GameDriver.SOFT_RIGHT, 51, GameDriver.SELECT});
        GameDriver.waitState(5, 30000);
        GameDriver.settle();
        assertEquals(string("de", 66), GameDriver.text("mainMenu", 0));

        // Canvas2's static font, kept to prove that the language switch loads a new one.
        Object font = GameDriver.get("Canvas2", "font");
        GameDriver.choose("mainMenu", 3);
        GameDriver.choose("soundMenu", 1);
        GameDriver.choose("languageMenu", 2);
        GameDriver.waitState(5, 30000);
        assertEquals("title", string("fr", 65), GameDriver.string(65));
        assertEquals(string("fr", 66), GameDriver.text("mainMenu", 0));
        // Entry 1 of the settings menu reads id 101, a colon and a space, then id 105.
        assertEquals(string("fr", 101) + ": " + string("fr", 105), GameDriver.text("soundMenu", 1));
        assertNotSame("fonts reloaded", font, GameDriver.get("Canvas2", "font"));
    }
}
