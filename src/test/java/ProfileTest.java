/*
 * Types a first name by multi-tap and checks the editing rules: clear, caret, key cycling, a long
 * press for a digit and the nine-character cap. It then opens the profile list, backs out of a new
 * slot and renames slot 0 to a wide name, which the main menu trims with an ellipsis. Finally it
 * uses that profile to return to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 3: name entry by multi-tap, the profile list, use and rename; the main menu shows the
 * profile's name, trimmed to 142 pixels.
 */
public class ProfileTest {

    private static String typed() throws Exception {
        return GameDriver.text("nameMenu", 0);
    }

    private static String name(int slot) throws Exception {
        return (String) GameDriver.get(((Object[]) GameDriver.get(GameDriver.canvas(), "playerStates"))[slot], "name");
    }

    @Test
    public void namesAreTypedStoredAndShown() throws Exception {
        GameDriver.start();
        GameDriver.waitState(24, 30000);
        GameDriver.settle();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitState(17, 30000);
        GameDriver.settle();
        GameDriver.keys(new int[] {GameDriver.POUND, GameDriver.CLEAR});
        assertEquals("'#' does not quit here; the first key clears the default", "", typed());
        GameDriver.keys(new int[] {GameDriver.SELECT});
        assertEquals("FIRE on an empty name does nothing", 17, GameDriver.state());
        assertEquals(-1, ((Integer) GameDriver.get(GameDriver.get(GameDriver.canvas(), "nameMenu"), "selection")).intValue());

        // Keys 2, 3 and 4 type A, D and G, each new key committing the last; LEFT puts the caret
        // before G and CLEAR deletes the D.
        GameDriver.keys(new int[] {50, 51, 52, GameDriver.LEFT, GameDriver.CLEAR});
        assertEquals("caret left, clear deletes before it", "AG", typed());
        // Two quick presses of 2, about 200 ms apart, cycle A to B, inserted at the caret before
        // G.
        GameDriver.press(50);
        GameDriver.press(50);
        assertEquals("same key within 1 s cycles", "ABG", typed());
        // The pause past 1 s ends the cycle, so RIGHT can move the caret to the end.
        Thread.sleep(1100);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.hold(53, 1500);
        assertEquals("long press puts the digit", "ABG5", typed());
        // Keys 6 to 9, 2 and 3 would add M, P, T, W, A and D; the A is the ninth character and
        // fills the name, so 3 adds nothing.
        GameDriver.keys(new int[] {54, 55, 56, 57, 50, 51});
        assertEquals("at most 9 characters", "ABG5MPTWA", typed());
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitState(5, 30000);
        GameDriver.settle();
        assertEquals("ABG5MPTWA", name(0));
        assertEquals("Profile: ABG5MPTWA", GameDriver.text("mainMenu", 1));

        GameDriver.choose("mainMenu", 1);
        assertEquals("New Profile", GameDriver.text("slotMenu", 1));
        GameDriver.choose("slotMenu", 1);
        assertEquals("an empty slot opens name entry", 17, GameDriver.state());
        GameDriver.keys(new int[] {GameDriver.SOFT_RIGHT});
        assertEquals("back works now", 13, GameDriver.state());
        GameDriver.choose("slotMenu", 0);
        GameDriver.choose("slotActionMenu", 1);
        // Alternating 9 and 6 types W and M nine times without cycling, a name wide enough to pass
        // 142 pixels.
        GameDriver.keys(new int[] {GameDriver.CLEAR, 57, 54, 57, 54, 57, 54, 57, 54, 57, GameDriver.SELECT});
        GameDriver.waitState(5, 30000);
        GameDriver.settle();
        assertEquals("renamed", "WMWMWMWMW", name(0));
        String label = GameDriver.text("mainMenu", 1);
        assertTrue("trimmed past 142 pixels: " + label, label.startsWith("Profile: WMW") && label.endsWith("..."));
        GameDriver.choose("mainMenu", 1);
        GameDriver.choose("slotMenu", 0);
        GameDriver.choose("slotActionMenu", 0);
        assertEquals("use leads to the main menu", 5, GameDriver.state());
    }
}
