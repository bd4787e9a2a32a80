import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 4: kart, colour, track and laps chosen by keys in the single-race menu are the ones the
 * race loads; a back key restores the earlier choice.
 */
public class SetupTest {

    private static final int DOWN = GameDriver.DOWN, UP = GameDriver.UP, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT,
            FIRE = GameDriver.SELECT, BACK = GameDriver.SOFT_RIGHT;

    private static int field(String className, String name) throws Exception {
        return ((Integer) GameDriver.get(className, name)).intValue();
    }

    private static Object profile() throws Exception {
        return GameDriver.get("GameCanvas", "currentPlayer");
    }

    /** Fires entry i of the single-race menu (its cursor starts on entry 0) and waits for the screen it opens. */
    private static void open(int i, int state) throws Exception {
        GameDriver.settle();
        for (; i > 0; i--) {
            GameDriver.keys(new int[] {DOWN});
        }
        GameDriver.press(FIRE);
        GameDriver.waitState(state, 20000);
        GameDriver.settle();
    }

    @Test
    public void chosenKartColourTrackAndLapsAreRaced() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.keys(new int[] {FIRE, FIRE});
        GameDriver.waitState(12, 5000);
        assertEquals("Kart: Rocket", GameDriver.text("slotInfoMenu", 1));

        // kart carousel: turning it and going back keeps the kart
        open(1, 8);
        GameDriver.keys(new int[] {RIGHT, BACK});
        GameDriver.waitState(12, 5000);
        assertEquals(0, field("GameCanvas", "selectedFigure"));
        // the third kart, then one colour on: colour select starts on the kart's own colour
        open(1, 8);
        GameDriver.keys(new int[] {RIGHT, RIGHT});
        open(0, 9);
        assertEquals(3, field("GameCanvas", "textureIndex"));
        GameDriver.keys(new int[] {RIGHT, FIRE});
        GameDriver.waitState(12, 5000);
        assertEquals(2, ((Integer) GameDriver.get(profile(), "figure")).intValue());
        assertEquals(4, ((int[]) GameDriver.get(profile(), "textures"))[2]);
        assertEquals("Kart: Comet", GameDriver.text("slotInfoMenu", 1));

        // track wheel: back restores the first track, then LEFT wraps round to the sixth
        open(2, 10);
        GameDriver.keys(new int[] {RIGHT, BACK});
        GameDriver.waitState(12, 5000);
        assertEquals(0, ((Integer) GameDriver.get(profile(), "trackIndex")).intValue());
        open(2, 10);
        GameDriver.keys(new int[] {LEFT, FIRE});
        GameDriver.waitState(12, 5000);
        assertEquals("Track: Storm Valley", GameDriver.text("slotInfoMenu", 2));

        // laps go 3, 4, 5, 1, 2
        GameDriver.settle();
        GameDriver.keys(new int[] {DOWN, DOWN, DOWN, FIRE, FIRE, FIRE});
        assertEquals("Laps: 1", GameDriver.text("slotInfoMenu", 3));
        GameDriver.keys(new int[] {FIRE, UP, UP, UP});
        assertEquals("Laps: 2", GameDriver.text("slotInfoMenu", 3));

        GameDriver.press(FIRE);
        GameDriver.waitState(4, 30000);
        assertEquals(5, field("Track", "trackIndex"));
        assertEquals(2, ((int[]) GameDriver.get("RaceHud", "lapDigits"))[2]);
        Object player = GameDriver.get("BattleManager", "player");
        assertEquals(2, ((Integer) GameDriver.get(player, "variant")).intValue());
        assertEquals(4, field("GameCanvas", "textureIndex"));
        assertTrue("rain on the sixth track", ((Boolean) GameDriver.get("StarField", "enabled")).booleanValue());
        // the race runs: the countdown ends and the clock starts
        Thread.sleep(5000);
        GameDriver.waitState(4, 0);
        assertTrue(((int[]) GameDriver.get("GameCanvas", "elapsedTimes"))[0] > field("GameCanvas", "stageTimer"));
    }
}
