/**
 * Drives the running race by keys as a user does: UP/DOWN throttle steps and LEFT/RIGHT held
 * towards a point of the lap path. Kart state is read by reflection.
 */
public final class RaceDriver {

    private static final int LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT;

    static Object player;
    static Object[] cpu;
    static Object[] path;
    private static int held;

    private RaceDriver() {
    }

    static int i(Object o, String field) throws Exception {
        return ((Number) GameDriver.get(o, field)).intValue();
    }

    static float f(Object o, String field) throws Exception {
        return ((Number) GameDriver.get(o, field)).floatValue();
    }

    static int raceTime() throws Exception {
        return ((int[]) GameDriver.get("GameCanvas", "elapsedTimes"))[0] - i(GameDriver.gameClass("GameCanvas"), "stageTimer");
    }

    /** Waits for the race screen and for its countdown to end. */
    static void begin() throws Exception {
        GameDriver.waitState(4, 30000);
        player = GameDriver.get("BattleManager", "player");
        cpu = (Object[]) GameDriver.get("BattleManager", "aiRacers");
        path = (Object[]) GameDriver.get(GameDriver.get("Track", "current"), "outerSegments");
        while (raceTime() < 0) {
            Thread.sleep(50);
        }
    }

    /** Steps the player's throttle to the value, one key press per step. */
    static void throttle(int value) throws Exception {
        key(0);
        for (int tries = 10; f(player, "throttle") != value && tries > 0; tries--) {
            GameDriver.press(f(player, "throttle") < value ? GameDriver.UP : GameDriver.DOWN);
        }
    }

    /** Holds one direction key (0: none). */
    static void key(int k) throws Exception {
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

    static float x(Object k) throws Exception {
        return i(GameDriver.get(k, "gridPos"), "x");
    }

    static float y(Object k) throws Exception {
        return i(GameDriver.get(k, "gridPos"), "y");
    }

    /** Index of the path point nearest the player. */
    static int nearest() throws Exception {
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
    static void drive(int value, int ahead, float side) throws Exception {
        if (i(player, "finishTime") < 0 && f(player, "throttle") != value) {
            throttle(value);
        }
        double[] b = bearing(ahead, side);
        key(b[0] > 0.1 ? LEFT : b[0] < -0.1 ? RIGHT : 0);
        Thread.sleep(50);
    }

    /**
     * Sine (positive: to the left) and cosine of the angle from the kart's heading to the point
     * `side` units left of the path point `ahead` points on from the nearest one.
     */
    static double[] bearing(int ahead, float side) throws Exception {
        // a path point's direction points back along the lap, so (dirY, -dirX) is to the left
        Object p = path[(nearest() + ahead + path.length) % path.length];
        float wx = f(p, "x") + side * f(p, "dirY") - x(player), wy = f(p, "y") - side * f(p, "dirX") - y(player);
        // the kart faces (sin h, -cos h); a larger heading turns it to the left
        double h = i(player, "heading") * Math.PI / 2048, len = Math.sqrt(wx * wx + wy * wy);
        return new double[] {(Math.sin(h) * wy + Math.cos(h) * wx) / len, (Math.sin(h) * wx - Math.cos(h) * wy) / len};
    }

    /**
     * Drives the race of that many laps at the throttle value until the race screen leaves. To
     * come last, the player rolls to a stop at the road's left edge four points before the line,
     * out of the CPU karts' way, and waits there for both to finish.
     */
    static void finish(int value, int laps, boolean last) throws Exception {
        long end = System.currentTimeMillis() + 60000L * (laps + 1), check = 0;
        float lastX = 0, lastY = 0;
        while (GameDriver.state() == 4 && System.currentTimeMillis() < end) {
            boolean wait = last && i(player, "lapCount") >= laps * path.length - 4
                    && (i(cpu[0], "finishTime") < 0 || i(cpu[1], "finishTime") < 0);
            drive(wait ? 0 : value, 1, wait ? 350 : 0);
            if (wait) {
                // the next window starts when the kart sets off again
                check = 0;
            } else if (System.currentTimeMillis() > check) {
                float dx = x(player) - lastX, dy = y(player) - lastY;
                long window = 1500;
                if (check > 0 && dx * dx + dy * dy < 150 * 150 && i(player, "finishTime") < 0) {
                    // nose against a wall or a kart: back away, as a user would, steering so that
                    // the nose swings round to the next path point
                    throttle(-2);
                    long back = System.currentTimeMillis() + 4000, least = System.currentTimeMillis() + 600;
                    for (double[] b = bearing(1, 0); System.currentTimeMillis() < back
                            && (System.currentTimeMillis() < least || b[1] < 0.9); b = bearing(1, 0)) {
                        key(b[0] > 0 ? RIGHT : LEFT);
                        Thread.sleep(50);
                    }
                    // and a longer window to get going again
                    window = 3000;
                }
                lastX = x(player);
                lastY = y(player);
                check = System.currentTimeMillis() + window;
            }
        }
        key(0);
    }

    /** A time as the game shows it: mm:ss:cc. */
    static String time(int ms) {
        int cs = ms / 10;
        return cs / 6000 / 10 + "" + cs / 6000 % 10 + ":" + cs / 100 % 60 / 10 + cs / 100 % 10 + ":" + cs % 100 / 10 + cs % 10;
    }
}
