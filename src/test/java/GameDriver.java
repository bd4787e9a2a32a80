import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet App in MicroEmulator's headless launcher and drives it as a user does: device
 * keys in, screen pixels, game state and saved records out. The game's classes live in the
 * emulator's MIDlet class loader, so their state is read by reflection.
 */
public final class GameDriver {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, CLEAR = -8, STAR = 42, POUND = 35;

    private static File home;

    private GameDriver() {
    }

    /**
     * Starts App. Its record stores are files in a fresh folder per JVM (MicroEmulator's memory
     * store is new at every start), so a second call starts it again on what the first one saved.
     */
    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (home == null) {
            home = File.createTempFile("home", "", new File("target"));
            home.delete();
            home.mkdir();
            System.setProperty("user.home", home.getPath());
        }
        Object before = MIDletBridge.getMIDletAccess() == null ? null : canvas();
        Headless.main(new String[] {"--rms", "file", "App"});
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getMIDletAccess() == null || canvas() == null || canvas() == before) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Object canvas() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    /** A class of the running game, from the MIDlet's own class loader. */
    public static Class gameClass(String name) throws Exception {
        return Class.forName(name, true, canvas().getClass().getClassLoader());
    }

    public static Object get(Object target, String field) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        Field f = null;
        for (; f == null; c = c.getSuperclass()) {
            try {
                f = c.getDeclaredField(field);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
        f.setAccessible(true);
        return f.get(target instanceof Class ? null : target);
    }

    public static Object get(String className, String field) throws Exception {
        return get(gameClass(className), field);
    }

    public static Object call(Object target, String method) throws Exception {
        Method m = target.getClass().getDeclaredMethod(method, new Class[0]);
        m.setAccessible(true);
        return m.invoke(target, new Object[0]);
    }

    public static int state() throws Exception {
        return ((Integer) get("GameCanvas", "screenState")).intValue();
    }

    /** Waits for the state; fails at once on the exception screen (state 3). */
    public static void waitState(int wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int s;
        while ((s = state()) != wanted) {
            if (s == 3) {
                throw new AssertionError("exception screen: " + get("GameCanvas", "message"));
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + s + ", not " + wanted);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the current menu has finished sliding in and takes keys. */
    public static void settle() throws Exception {
        Thread.sleep(400);
    }

    public static void press(int key) throws Exception {
        hold(key, 80);
    }

    public static void hold(int key, long millis) throws Exception {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        Thread.sleep(120);
    }

    /** Presses the keys in turn, each one after the screen has settled. */
    public static void keys(int[] keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            settle();
        }
    }

    /** First start: takes the first language and the default name, then waits for the main menu. */
    public static void startToMainMenu() throws Exception {
        start();
        waitState(24, 30000);
        settle();
        press(SELECT);
        waitState(17, 30000);
        settle();
        press(SELECT);
        waitState(5, 30000);
        settle();
    }

    /** The text of an entry of a GameCanvas menu field. */
    public static String text(String menu, int entry) throws Exception {
        return (String) ((Object[]) ((Vector) get(get(canvas(), menu), "items")).elementAt(entry))[2];
    }

    /** The rows of a menu whose first item is a list (results, rankings, pages). */
    public static Object[] rows(Object menu) throws Exception {
        return (Object[]) ((Object[]) ((Vector) get(menu, "items")).elementAt(0))[2];
    }

    /** A row's text: the parts of a list row (rank, name, time) joined, or the text of a plain row. */
    public static String rowText(Object row) {
        Object data = ((Object[]) row)[2];
        if (data instanceof String) {
            return (String) data;
        }
        String[] parts = (String[]) data;
        return parts[0] + parts[1] + parts[2];
    }

    /** String id of the running game's pack, in its current language. */
    public static String string(int id) throws Exception {
        return (String) gameClass("ResourceStore").getMethod("getString", new Class[] {int.class})
                .invoke(null, new Object[] {new Integer(id)});
    }

    /** Presses back once the screen has settled and waits for the state it leads to. */
    public static void back(int state, long millis) throws Exception {
        settle();
        press(SOFT_RIGHT);
        waitState(state, millis);
    }

    /** Moves the cursor of the GameCanvas menu field to the entry and chooses it. */
    public static void choose(String menu, int entry) throws Exception {
        int cursor;
        for (int i = 0; i < 10 && (cursor = ((Integer) get(get(canvas(), menu), "cursor")).intValue()) != entry; i++) {
            press(cursor > entry ? UP : DOWN);
        }
        keys(new int[] {SELECT});
    }


    /**
     * The frame the emulator shows, as 176x220 ARGB pixels: read from its display, not painted
     * again (that would run the game's paint on the test thread, alongside the emulator's own).
     */
    public static int[] shown() throws Exception {
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice()
                .getDeviceDisplay()).getDisplayImage()).getImage();
        int[] pixels = new int[176 * 220];
        image.getRGB(0, 0, 176, 220, pixels, 0, 176);
        return pixels;
    }

    /** Record 1 of the game's store "parameters", or null when nothing is saved. */
    public static byte[] savedRecord() throws Exception {
        String[] names = MIDletBridge.getRecordStoreManager().listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if ("parameters".equals(names[i])) {
                RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore("parameters", false);
                try {
                    return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
                } finally {
                    rs.closeRecordStore();
                }
            }
        }
        return null;
    }
}
