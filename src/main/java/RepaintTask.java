/*
 * Timer task that, on each run, asks the app's canvas to repaint the whole 240x320 screen, or sets
 * pending instead while busy is set. On devices flagged as Sony Ericsson it also calls
 * flashBacklight once every 500 runs.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Display;

public final class RepaintTask extends TimerTask
{
    public static boolean busy;
    public static boolean pending;
    private int flashCountdown;
    
    public RepaintTask() {
        super();
        this.flashCountdown = 0;
    }
    
    static {
        RepaintTask.busy = false;
        RepaintTask.pending = false;
    }
    
    public final void run() {
        // The countdown starts at 0, so the first run on such a device flashes right away.
        if (App.sonyEricssonDevice && --this.flashCountdown < 0) {
            Display.getDisplay(App.app).flashBacklight(5000);
            Display.getDisplay(App.app).flashBacklight(0);
            this.flashCountdown = 500;
        }
        if (!RepaintTask.busy) {
            App.canvas.repaint(0, 0, 240, 320);
        }
        else {
            RepaintTask.pending = true;
        }
    }
}
