import static org.junit.Assert.assertEquals;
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

    private static Object player;
    private static Object[] cpu;
    private static Object[] path;
    private static int held;

    private static int i(Object o, String field) throws Exception {
        return ((Number) GameDriver.get(o, field)).intValue();
    }

    private static float f(Object o, String field) throws Exception {
        return ((Number) GameDriver.get(o, field)).floatValue();
    }

    private static int raceTime() throws Exception {
        return ((int[]) GameDriver.get("GameCanvas", "elapsedTimes"))[0] - i(GameDriver.gameClass("GameCanvas"), "stageTimer");
    }

    /** From the single-race menu (cursor on its first entry): sets the laps, starts, waits out the countdown. */
    private static void startRace(int laps) throws Exception {
        GameDriver.keys(new int[] {DOWN, DOWN, DOWN});
        while (i(GameDriver.get("GameCanvas", "currentPlayer"), "count") != laps) {
            GameDriver.keys(new int[] {FIRE});
        }
        GameDriver.keys(new int[] {UP, UP, UP});
        GameDriver.press(FIRE);
        GameDriver.waitState(4, 30000);
        player = GameDriver.get("BattleManager", "player");
        cpu = (Object[]) GameDriver.get("BattleManager", "aiRacers");
        path = (Object[]) GameDriver.get(GameDriver.get("Track", "current"), "outerSegments");
        while (raceTime() < 0) {
            Thread.sleep(50);
        }
    }

    /** Steps the player's throttle to the value, one key press per step. */
    private static void throttle(int value) throws Exception {
        key(0);
        for (int tries = 10; f(player, "throttle") != value && tries > 0; tries--) {
            GameDriver.press(f(player, "throttle") < value ? UP : DOWN);
        }
    }

    /** Holds one direction key (0: none). */
    private static void key(int k) throws Exception {
        if (k != held) {
            if (held != 0) {
                GameDriver.display().keyReleased(held);
            }
            if (k != 0) {
                GameDriver.display().keyPressed(k);
            }
            held = k;
        }
    }

    private static float x(Object k) throws Exception {
        return i(GameDriver.get(k, "gridPos"), "x");
    }

    private static float y(Object k) throws Exception {
        return i(GameDriver.get(k, "gridPos"), "y");
    }

    /** Index of the path point nearest the player. */
    private static int nearest() throws Exception {
        int best = 0;
        float bestD = Float.MAX_VALUE;
        for (int j = 0; j < path.length; j++) {
            float dx = f(path[j], "x") - x(player), dy = f(path[j], "y") - y(player);
            if (dx * dx + dy * dy < bestD) {
                bestD = dx * dx + dy * dy;
                best = j;
            }
        }
        return best;
    }

    /**
     * One step of driving, 50 ms: keeps the throttle at the value (a reset of the kart zeroes it)
     * and steers towards the path point `ahead` points on from the nearest one (negative: back),
     * or `side` units left of it.
     */
    private static void drive(int value, int ahead, float side) throws Exception {
        if (i(player, "targetIndex") < 0 && f(player, "throttle") != value) {
            throttle(value);
        }
        // a path point's direction points back along the lap, so (dirY, -dirX) is to the left
        Object p = path[(nearest() + ahead + path.length) % path.length];
        float wx = f(p, "x") + side * f(p, "dirY") - x(player), wy = f(p, "y") - side * f(p, "dirX") - y(player);
        // the kart faces (sin h, -cos h); a larger heading turns it to the left
        double h = i(player, "heading") * Math.PI / 2048;
        double cross = Math.sin(h) * wy + Math.cos(h) * wx, len = Math.sqrt(wx * wx + wy * wy);
        key(cross > 0.1 * len ? LEFT : cross < -0.1 * len ? RIGHT : 0);
        Thread.sleep(50);
    }

    @Test
    public void a_oneLapRaceEndsWithEveryKartsTime() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.keys(new int[] {FIRE, FIRE});
        GameDriver.waitState(12, 5000);
        startRace(1);
        int n = path.length;
        long end = System.currentTimeMillis() + 120000;
        while (GameDriver.state() == 4 && System.currentTimeMillis() < end) {
            // four points before the line the player rolls to a stop at the road's left edge, out of
            // the CPU karts' way, and waits for both to finish
            boolean wait = i(player, "lapCount") >= n - 4 && (i(cpu[0], "targetIndex") < 0 || i(cpu[1], "targetIndex") < 0);
            drive(wait ? 0 : 4, 1, wait ? 350 : 0);
        }
        key(0);
        GameDriver.waitState(7, 0);

        // each CPU kart passed every point and the start line again by itself
        assertTrue(i(cpu[0], "lapCount") > n && i(cpu[1], "lapCount") > n);
        Vector ranked = (Vector) GameDriver.get("BattleManager", "rankedKarts");
        assertEquals(3, ranked.size());
        assertSame(player, ranked.elementAt(2));
        Vector items = (Vector) GameDriver.get(GameDriver.get(GameDriver.canvas(), "nameEntryMenu"), "items");
        Object[] rows = (Object[]) ((Object[]) items.elementAt(0))[2];
        int last = 0;
        for (int r = 0; r < 3; r++) {
            Object kart = ranked.elementAt(r);
            int time = i(kart, "targetIndex");
            assertTrue(time > last);
            last = time;
            String[] row = (String[]) ((Object[]) rows[2 * r])[2];
            assertEquals(GameDriver.get(kart, "name") + ":", row[0]);
            int cs = time / 10;
            assertEquals(cs / 6000 / 10 + "" + cs / 6000 % 10 + ":" + cs / 100 % 60 / 10 + cs / 100 % 10 + ":" + cs % 100 / 10 + cs % 10, row[1]);
        }
        assertEquals("PLAYER:", ((String[]) ((Object[]) rows[4])[2])[0]);
    }

    @Test
    public void b_wallWrongWayLapsAndPause() throws Exception {
        GameDriver.press(FIRE);
        GameDriver.waitState(12, 30000);
        startRace(2);
        int n = path.length;

        // full throttle, steering left into the outer wall of the start straight: the wall holds the
        // kart's middle inside the road's edge
        throttle(5);
        key(LEFT);
        float px = f(path[0], "x"), py = f(path[0], "y"), dx = f(path[0], "dirX"), dy = f(path[0], "dirY");
        float most = -HALF_ROAD;
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            most = Math.max(most, (x(player) - px) * dy - (y(player) - py) * dx);
        }
        assertTrue("against the wall, on the road: " + most, most > HALF_ROAD - 200 && most < HALF_ROAD);

        // back along the path: after a while the wrong-way banner blinks (red text across the middle)
        boolean banner = false;
        for (long end = System.currentTimeMillis() + 20000; !banner && System.currentTimeMillis() < end;) {
            drive(3, -2, 0);
            if (i(player, "stuckCount") > 20) {
                int[] screen = GameDriver.shown();
                for (int p = 73 * 176; p < 95 * 176; p++) {
                    banner |= (screen[p] >> 16 & 255) > 200 && (screen[p] >> 8 & 255) < 60 && (screen[p] & 255) < 60;
                }
            }
        }
        assertTrue("wrong-way banner", banner);

        // round again: lap 2 shows once the start line is passed, and the race is not over after one lap
        int[] lap = (int[]) GameDriver.get("RaceHud", "gaugeDigits");
        assertEquals(1, lap[0]);
        for (long end = System.currentTimeMillis() + 60000; lap[0] == 1 && System.currentTimeMillis() < end;) {
            drive(4, 1, 0);
        }
        key(0);
        assertEquals(2, lap[0]);
        assertEquals(n + 1, i(player, "lapCount"));
        assertEquals(-1, i(player, "targetIndex"));

        // pause, then quit: back to the single-race menu, the track released
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(((Boolean) GameDriver.get("GameCanvas", "paused")).booleanValue());
        GameDriver.settle();
        GameDriver.keys(new int[] {DOWN, FIRE});
        GameDriver.waitState(12, 30000);
        assertEquals(null, GameDriver.get("Track", "current"));
    }
}
