/*
 * Starts the game once per process. startApp reads an encoded link and a checksum from a bundled
 * resource, flags the listed device models, makes a GameCanvas current and starts a timer that
 * runs the shared RefreshTask. The static app and canvas fields are how other classes reach the
 * running instance. exit calls destroyApp to stop the timer and music and save the canvas state,
 * optionally hands the decoded link to the platform, then reports the MIDlet destroyed.
 */
import java.io.DataInputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class App extends MIDlet {

    public static App app;
    public static GameCanvas canvas;
    public static boolean sonyEricssonDevice;

    private static RefreshTask refreshTask = new RefreshTask();
    private Timer timer = new Timer();

    // contents of encoded config file
    private String url;
    public static boolean configValid;

    // should the url be opened after the game exits?
    public static boolean exitToUrl = false;

    public void startApp() throws MIDletStateChangeException {
        // The null check makes repeated startApp calls, such as after a pause, keep the existing
        // canvas and timer.
        if(null == app) {
            String platform = System.getProperty("microedition.platform");
            sonyEricssonDevice = false;
            readConfig();
            if(null != platform) {
                sonyEricssonDevice |= platform.startsWith("SonyEricssonK550");
                sonyEricssonDevice |= platform.startsWith("SonyEricssonK610");
                sonyEricssonDevice |= platform.startsWith("SonyEricssonW610");
                sonyEricssonDevice |= platform.startsWith("SonyEricssonW700");
                sonyEricssonDevice |= platform.startsWith("SonyEricssonW710");
                sonyEricssonDevice |= platform.startsWith("SonyEricssonK750");
                sonyEricssonDevice |= platform.startsWith("SonyEricssonZ610");
            }
            app = this;
            canvas = new GameCanvas();
            Display.getDisplay(app).setCurrent(canvas);
            // Runs RefreshTask every 5 ms with no initial delay, and fixed-rate scheduling tries
            // to hold that rate even when a run is late.
            timer.scheduleAtFixedRate(refreshTask, 0, 5L);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional)
        throws MIDletStateChangeException {

        timer.cancel();
        if(GameCanvas.midiPlayer != null) {
            GameCanvas.midiPlayer.stop();
        }
        canvas.saveState();
    }

    private void readConfig() {
        DataInputStream din = null;
        try {
            din = new DataInputStream(getClass().getResourceAsStream("/pku"));

            // read bytes and decode them
            int xorMask = din.readInt();

            // Each step replaces the mask with the negative of its square, so the two seeds and
            // the loop below are unmasked with different values.
            xorMask *= -xorMask;
            int seed1 = din.readInt() ^ xorMask;
            xorMask *= -xorMask;
            int seed2 = din.readInt() ^ xorMask;
            int urlLen = din.readUnsignedShort();
            byte[] data = new byte[urlLen & 1023];
            din.readFully(data);

            // decode
            byte checkSum = 0;
            for(int i = urlLen; --i >= 0; ) {
                xorMask = (xorMask * seed1) % seed2;
                // The compound XOR keeps only the low 8 bits of the mask, and checkSum adds up the
                // decoded bytes with byte wraparound, walking from the last byte to the first.
                checkSum += data[i] ^= xorMask;
            }

            // make sure checksum is valid
            int encodedChecksum = din.readByte();
            // Both sides are signed bytes widened to int, so a match means equal 8-bit values; a
            // failed read jumps to the catch, which also leaves configValid false.
            configValid = (encodedChecksum == checkSum);

            // now create URL string
            if(configValid) {
                url = new String(data, "UTF-8");
            }
        } catch(Exception e) {
            configValid = false;
        } finally {
            if(null != din) {
                try {
                    din.close();
                } catch(Exception e) {
                }
            }
        }
    }

    public static void exit() {
        if(null != app) {
            try {
                app.destroyApp(true);
                if(exitToUrl) {
                    app.platformRequest(app.url);
                }
            } catch(Exception e) {
            } finally {
                // notifyDestroyed runs even if destroyApp or platformRequest throws, and clearing
                // app afterwards makes later exit calls do nothing.
                app.notifyDestroyed();
            }
            app = null;
        }
    }

}
