/*
 * Walks Play's three entries: single race and championship, each left by SOFT_RIGHT, then the
 * entry back to the main menu. It then opens Extras → Help and checks the three pages: each has a
 * page label and the first two carry a picture row. Key 0 leaves the page as it is, UP and 5 turn
 * it, and SELECT on the last page returns to Extras.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Vector;

import org.junit.Test;

/**
 * Job 10, with the Play menu on the way: Play leads to the single race and championship menus;
 * Extras → Help shows three pages marked n/3, any key but 0 turns the page, and after the third
 * Extras returns.
 */
public class HelpTest {

    /**
     * The help page on show, read from the canvas's static menuIndex.
     */
    private static int page() throws Exception {
        return ((Integer) GameDriver.get("GameCanvas", "menuIndex")).intValue();
    }

    /** The picture row of a help page, or null. */
    private static Object picture(Object page) throws Exception {
        // Rows sit in the third slot of the page's first item, with a type code first in each row.
        // The picture comes from the first slot's array at the same index, so a row of type 2
        // marks the picture.
        Object[] item = (Object[]) ((Vector) GameDriver.get(page, "items")).elementAt(0);
        Object[] rows = (Object[]) item[2];
        for (int i = 0; i < rows.length; i++) {
            if (((Integer) ((Object[]) rows[i])[0]).intValue() == 2) {
                return ((Object[]) item[0])[i];
            }
        }
        return null;
    }

    @Test
    public void playMenuAndHelpPages() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.choose("mainMenu", 0);
        GameDriver.choose("playMenu", 0);
        assertEquals("single race menu", 12, GameDriver.state());
        GameDriver.keys(new int[] {GameDriver.SOFT_RIGHT});
        GameDriver.choose("playMenu", 1);
        assertEquals("championship menu", 16, GameDriver.state());
        GameDriver.keys(new int[] {GameDriver.SOFT_RIGHT});
        GameDriver.choose("playMenu", 2);
        assertEquals(5, GameDriver.state());

        GameDriver.choose("mainMenu", 4);
        GameDriver.choose("optionMenu", 0);
        assertEquals(11, GameDriver.state());
        Object[] pages = (Object[]) GameDriver.get(GameDriver.canvas(), "menus");
        for (int i = 0; i < 3; i++) {
            assertNotNull("page label " + (i + 1) + "/3", GameDriver.get(pages[i], "pageLabel"));
        }
        assertNotNull("picture 29", picture(pages[0]));
        assertNotNull("picture 34", picture(pages[1]));
        assertEquals(0, page());
        // 48 is key 0, and 53 further down is key 5.
        GameDriver.keys(new int[] {48});
        assertEquals("0 does not turn the page", 0, page());
        GameDriver.keys(new int[] {GameDriver.UP});
        assertEquals(1, page());
        GameDriver.keys(new int[] {53});
        assertEquals(2, page());
        assertEquals(11, GameDriver.state());
        GameDriver.keys(new int[] {GameDriver.SELECT});
        assertEquals("back to Extras", 32, GameDriver.state());
    }
}
