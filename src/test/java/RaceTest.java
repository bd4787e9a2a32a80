import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 5 on the first track: a one-lap race against the two CPU karts to the results, then, in a
 * second race, the rules it rests on. The player drives by keys: UP/DOWN throttle steps and
 * LEFT/RIGHT held towards a point of the lap path.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    private static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT,
            FIRE = GameDriver.SELECT;
    /** Half the road's width in the resource pack. */
    private static final float HALF_ROAD = 500;

    /** From the single-race menu (cursor on its first entry): sets the laps, starts, waits out the countdown. */
    private static void startRace(int laps) throws Exception {
        GameDriver.keys(new int[] {DOWN, DOWN, DOWN});
        while (RaceDriver.i(GameDriver.get("GameCanvas", "currentPlayer"), "count") != laps) {
            GameDriver.keys(new int[] {FIRE});
        }
        GameDriver.keys(new int[] {UP, UP, UP});
        GameDriver.press(FIRE);
        RaceDriver.begin();
    }

    @Test
    public void a_oneLapRaceEndsWithEveryKartsTime() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.keys(new int[] {FIRE, FIRE});
        GameDriver.waitState(12, 5000);
        startRace(1);
        Object player = RaceDriver.player;
        Object[] cpu = RaceDriver.cpu;
        int n = RaceDriver.path.length;
        RaceDriver.finish(4, 1, true);
        GameDriver.waitState(7, 0);

        // each CPU kart passed every point and the start line again by itself
        assertTrue(RaceDriver.i(cpu[0], "lapCount") > n && RaceDriver.i(cpu[1], "lapCount") > n);
        Vector ranked = (Vector) GameDriver.get("BattleManager", "rankedKarts");
        assertEquals(3, ranked.size());
        assertSame(player, ranked.elementAt(2));
        Object[] rows = GameDriver.rows(GameDriver.get(GameDriver.canvas(), "raceResultsMenu"));
        int last = 0;
        for (int r = 0; r < 3; r++) {
            Object kart = ranked.elementAt(r);
            int time = RaceDriver.i(kart, "finishTime");
            assertTrue(time > last);
            last = time;
            String[] row = (String[]) ((Object[]) rows[2 * r])[2];
            assertEquals(GameDriver.get(kart, "name") + ":", row[0]);
            assertEquals(RaceDriver.time(time), row[1]);
        }
        assertEquals("PLAYER:", ((String[]) ((Object[]) rows[4])[2])[0]);
    }

    @Test
    public void b_wallWrongWayLapsAndPause() throws Exception {
        GameDriver.press(FIRE);
        GameDriver.waitState(12, 30000);
        startRace(2);
        Object player = RaceDriver.player;
        Object[] path = RaceDriver.path;
        int n = path.length;

        // full throttle, steering left into the outer wall of the start straight: the wall holds the
        // kart's middle inside the road's edge
        RaceDriver.throttle(5);
        RaceDriver.key(LEFT);
        float px = RaceDriver.f(path[0], "x"), py = RaceDriver.f(path[0], "y"), dx = RaceDriver.f(path[0], "dirX"), dy = RaceDriver.f(path[0], "dirY");
        float most = -HALF_ROAD;
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            most = Math.max(most, (RaceDriver.x(player) - px) * dy - (RaceDriver.y(player) - py) * dx);
        }
        assertTrue("against the wall, on the road: " + most, most > HALF_ROAD - 200 && most < HALF_ROAD);

        // back along the path: after a while the wrong-way banner blinks (red text across the middle)
        boolean banner = false;
        for (long end = System.currentTimeMillis() + 20000; !banner && System.currentTimeMillis() < end;) {
            RaceDriver.drive(3, -2, 0);
            if (RaceDriver.i(player, "stuckCount") > 20) {
                int[] screen = GameDriver.shown();
                for (int p = 73 * 176; p < 95 * 176; p++) {
                    banner |= (screen[p] >> 16 & 255) > 200 && (screen[p] >> 8 & 255) < 60 && (screen[p] & 255) < 60;
                }
            }
        }
        assertTrue("wrong-way banner", banner);

        // round again: lap 2 shows once the start line is passed, and the race is not over after one lap
        int[] lap = (int[]) GameDriver.get("RaceHud", "lapDigits");
        assertEquals(1, lap[0]);
        for (long end = System.currentTimeMillis() + 60000; lap[0] == 1 && System.currentTimeMillis() < end;) {
            RaceDriver.drive(4, 1, 0);
        }
        RaceDriver.key(0);
        assertEquals(2, lap[0]);
        assertEquals(n + 1, RaceDriver.i(player, "lapCount"));
        assertEquals(-1, RaceDriver.i(player, "finishTime"));

        // grip ('1') on the charge of one 6.6 transfer: the grip drains it to nothing and lets go
        GameDriver.gameClass("PlayerKart").getField("boostCharge").setFloat(player, 6.6f);
        GameDriver.press('1');
        Thread.sleep(300);
        assertTrue(RaceDriver.f(player, "boostCharge") <= 0);
        assertFalse(((Boolean) GameDriver.get(player, "gripped")).booleanValue());

        // pause, then quit: back to the single-race menu, the track released
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(((Boolean) GameDriver.get("GameCanvas", "paused")).booleanValue());
        GameDriver.settle();
        GameDriver.keys(new int[] {DOWN, FIRE});
        GameDriver.waitState(12, 30000);
        assertEquals(null, GameDriver.get("Track", "current"));
    }
}
