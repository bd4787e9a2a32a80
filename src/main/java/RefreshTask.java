/*
 * Timer job that asks the canvas to repaint the fixed 176x220 area on each tick, or only sets
 * pendingRepaint while busy is set; on the flagged devices it also re-flashes the backlight every
 * 500 ticks.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Display;

public final class RefreshTask
        extends TimerTask {

    public static boolean busy = false;
    public static boolean pendingRepaint = false;

    private int backlightTimer = 0;

    public final void run() {
        // cycle backlight
        if(App.sonyEricssonDevice) {
            if(--backlightTimer < 0) {
                Display.getDisplay(App.app).flashBacklight(5000);
                Display.getDisplay(App.app).flashBacklight(0);
                backlightTimer = 500;
            }
        }

        // dispatch actual refresh only if not currently busy
        if(busy) {
            pendingRepaint = true;
        } else {
            App.canvas.repaint(0, 0, 176, 220);
        }
    }

}
