import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Vector;

import org.junit.Test;

import ranking.RankingServer;

/**
 * Job 8: Records → Online ranking against the ranking stand-in, started on the port /adc names.
 * The game's own Session sends every request.
 */
public class OnlineRankingTest {

    @Test
    public void registersListsRegistersAgainOn401AndShowsTheErrorPage() throws Exception {
        GameDriver.start();
        GameDriver.waitState(24, 30000);
        int port = new URL((String) GameDriver.get("Session", "serverUrl")).getPort();
        RankingServer server = RankingServer.start(port);
        server.add("BOB", 75000);
        server.add("ANN", 61000);
        GameDriver.settle();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitState(17, 20000);
        GameDriver.settle();
        GameDriver.press('2');
        Thread.sleep(1200);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitState(5, 20000);
        GameDriver.settle();
        GameDriver.keys(new int[] {GameDriver.DOWN, GameDriver.DOWN, GameDriver.SELECT, GameDriver.DOWN});
        GameDriver.waitState(19, 2000);
        Object player = GameDriver.get(GameDriver.canvas(), "currentPlayer");
        String name = (String) GameDriver.get(player, "name");

        // First visit: registers the profile and lists the stored totals in rank order.
        Object[] rows = visit();
        Vector entries = server.entries();
        assertEquals(3, entries.size());
        RankingServer.Entry own = (RankingServer.Entry) entries.elementAt(2);
        assertEquals(name, own.name);
        assertEquals(own.id, GameDriver.get(player, "sessionToken"));
        assertEquals("1. ANN01:01:00", GameDriver.rowText(rows[0]));
        assertEquals("2. BOB01:15:00", GameDriver.rowText(rows[1]));
        assertEquals(" ", GameDriver.rowText(rows[2]));

        // A server that does not know the id answers 401: the game registers again and saves.
        server.stop();
        server = RankingServer.start(port);
        visit();
        entries = server.entries();
        assertEquals(1, entries.size());
        own = (RankingServer.Entry) entries.elementAt(0);
        assertEquals(own.id, GameDriver.get(player, "sessionToken"));
        assertTrue(new String(GameDriver.savedRecord(), "ISO-8859-1").indexOf(own.id) >= 0);

        // With the server stopped the error page appears.
        server.stop();
        rows = visit();
        assertEquals(4, rows.length);
        assertEquals(GameDriver.string(93), GameDriver.rowText(rows[0]));
    }

    /** Records → Online ranking, then back to the records menu; returns the page's rows. */
    private static Object[] visit() throws Exception {
        GameDriver.settle();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitState(21, 20000);
        Object[] rows = GameDriver.rows(((Object[]) GameDriver.get(GameDriver.canvas(), "rankingMenus"))[0]);
        GameDriver.back(19, 2000);
        return rows;
    }
}
