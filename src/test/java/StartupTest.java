import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Job 1: a first start, with no save, shows the splash, loads behind the intro and asks for the language. */
public class StartupTest {

    @Test
    public void firstStartReachesTheLanguageMenu() throws Exception {
        long started = System.currentTimeMillis();
        GameDriver.start();
        Thread.sleep(2000);
        assertEquals("splash and intro", 2, GameDriver.state());

        GameDriver.waitState(24, 30000);
        assertTrue("the intro lasts 7 s", System.currentTimeMillis() - started >= 7000);
        assertNull("no save yet", GameDriver.savedRecord());

        Object menu = GameDriver.get(GameDriver.canvas(), "languageMenu");
        assertEquals("six languages", 6, ((Vector) GameDriver.get(menu, "items")).size());
        // the menu slides in: wait until the frame shows it in place
        int rowsWithText = 0;
        for (long end = System.currentTimeMillis() + 3000; rowsWithText < 6 && System.currentTimeMillis() < end; Thread.sleep(100)) {
            int[] screen = GameDriver.shown();
            rowsWithText = 0;
            for (int row = 0; row < 6; row++) {
                int y0 = ((Integer) GameDriver.get("Canvas2", "contentHeight")).intValue() - 18 + row * 24;
                boolean text = false;
                for (int y = y0 + 4; y < y0 + 18 && !text; y++) {
                    for (int x = 7; x < 120 && !text; x++) {
                        int p = screen[y * 176 + x];
                        int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
                        // Unselected rows draw their text at half alpha: still a light grey.
                        text = r > 120 && Math.abs(r - g) < 16 && Math.abs(g - b) < 16;
                    }
                }
                rowsWithText += text ? 1 : 0;
            }
        }
        assertEquals("six names drawn", 6, rowsWithText);
    }
}
