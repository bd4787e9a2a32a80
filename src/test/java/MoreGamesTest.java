import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Job 11: with the shipped /pku, Extras shows "More Games"; choosing it saves, quits and hands
 * the URL to the platform (headless MicroEmulator reports it as an info message).
 */
public class MoreGamesTest {

    private static String request;

    @Test
    public void moreGamesQuitsAndRequestsTheUrl() throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                request = text;
            }
        });
        GameDriver.startToMainMenu();
        GameDriver.choose("mainMenu", 4);
        assertEquals("More Games", GameDriver.text("optionMenu", 1));
        GameDriver.choose("optionMenu", 1);
        for (int i = 0; i < 50 && request == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("MIDlet requests that the device handle the following URL: http://localhost/", request);
        assertFalse("quit", GameDriver.canvas().getClass().getName().equals("GameCanvas"));
        assertNotNull("saved", GameDriver.savedRecord());
    }
}
