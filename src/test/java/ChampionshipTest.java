/*
 * Drives the real game through the GameDriver and RaceDriver helpers, which read and set its
 * fields and press keys, while each test waits for the game state number it expects. The tests run
 * in name order and share one running game, so each starts in the state the previous one left. The
 * static total carries the summed finish times from the won races into the later checks. race and
 * confirm are always used as a pair: race ends on the finish list and confirm leaves it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ranking.RankingServer;

/**
 * Jobs 6 and 7, and job 8's submission: a championship raced through all six tiers from the
 * status menu, a lost race on the way, then the finished-championship menu, the online list it
 * submits to, and the local ranking.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChampionshipTest {

    private static final int RIGHT = GameDriver.RIGHT, LEFT = GameDriver.LEFT, FIRE = GameDriver.SELECT;
    /** Per tier: track, laps and CPU level. */
    private static final int[] TRACK = {0, 1, 2, 3, 4, 5}, LAPS = {3, 3, 2, 2, 3, 2}, LEVEL = {0, 1, 2, 1, 2, 2};

    /**
     * Set by the first won race in b and increased by each win in c, so d, e and f only hold if
     * they run after b and c.
     */
    private static int total;

    private static Object profile() throws Exception {
        // Read afresh on each call, so it follows whichever profile GameCanvas currently holds.
        return GameDriver.get("GameCanvas", "currentPlayer");
    }

    private static int field(String name) throws Exception {
        return RaceDriver.i(profile(), name);
    }

    /**
     * From the status menu, races the profile's tier, first or last, to the finish list (state
     * 28); returns the player's time.
     */
    private static int race(boolean win) throws Exception {
        // Read before racing: it picks the row of TRACK, LAPS and LEVEL, and a win moves the
        // profile to the next tier for the next call.
        int tier = field("tier");
        GameDriver.settle();
        GameDriver.press(FIRE);
        RaceDriver.begin();
        assertEquals(TRACK[tier], RaceDriver.i(GameDriver.gameClass("Track"), "trackIndex"));
        assertEquals(LAPS[tier], ((int[]) GameDriver.get("RaceHud", "lapDigits"))[2]);
        assertEquals(LEVEL[tier], RaceDriver.i(GameDriver.gameClass("RacerAi"), "difficulty"));
        RaceDriver.finish(5, LAPS[tier], !win);
        GameDriver.waitState(28, 10000);
        Vector ranked = (Vector) GameDriver.get("BattleManager", "rankedKarts");
        // A win must leave the player first in rankedKarts and a loss third.
        assertSame(RaceDriver.player, ranked.elementAt(win ? 0 : 2));
        return RaceDriver.i(RaceDriver.player, "finishTime");
    }

    /**
     * Takes the finish list's two confirmations to the next state; returns whether the picture
     * shown between them is the win picture (its gold cup) rather than the lose picture (its grey
     * flag).
     */
    private static boolean confirm(int next) throws Exception {
        GameDriver.settle();
        GameDriver.press(FIRE);
        int gold = 0, grey = 0;
        // Polls a new frame every 100 ms for up to 3 seconds, stopping early once the two counts
        // reach 100 together; the counts restart at zero for each frame.
        for (long end = System.currentTimeMillis() + 3000; gold + grey < 100 && System.currentTimeMillis() < end; Thread.sleep(100)) {
            int[] screen = GameDriver.shown();
            gold = grey = 0;
            // Covers rows 143 to 215 of a 176-pixel-wide screen, indices 25168 up to 38016, about
            // where the cup or flag is drawn.
            for (int p = 143 * 176; p < 216 * 176; p++) {
                gold += screen[p] == 0xffe8c040 ? 1 : 0;
                grey += screen[p] == 0xff708090 ? 1 : 0;
            }
        }
        // Exactly one colour must pass 100 pixels: gold 150 with grey 0 passes, while both or
        // neither fails.
        assertTrue(gold > 100 != grey > 100);
        GameDriver.settle();
        GameDriver.press(FIRE);
        GameDriver.waitState(next, 60000);
        return gold > 100;
    }

    @Test
    public void a_lockedKartsAndALostRaceKeepTheTier() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.choose("mainMenu", 0);
        GameDriver.choose("playMenu", 1);
        GameDriver.waitState(16, 5000);
        assertEquals(GameDriver.string(80) + ": 3", GameDriver.text("statusMenu", 3));

        // the first tier leaves only the first kart open: FIRE refuses the second
        GameDriver.choose("statusMenu", 1);
        GameDriver.waitState(8, 30000);
        GameDriver.settle();
        // The second kart is locked in the first tier, so RIGHT then FIRE leaves state 8, and only
        // LEFT then FIRE on the first kart moves to state 9.
        GameDriver.keys(new int[] {RIGHT, FIRE});
        assertEquals(8, GameDriver.state());
        GameDriver.keys(new int[] {LEFT, FIRE});
        GameDriver.waitState(9, 5000);
        GameDriver.keys(new int[] {FIRE});
        GameDriver.waitState(16, 30000);

        // A lost race keeps tier and score at 0, and its confirm must show the lose picture.
        race(false);
        assertEquals(0, field("tier"));
        assertEquals(0, field("score"));
        assertFalse(confirm(16));
    }

    @Test
    public void b_aWonRaceAdvancesTheTierAndAddsItsTime() throws Exception {
        // Assigned rather than added, since this is the first race counted.
        total = race(true);
        assertEquals(1, field("tier"));
        assertEquals(total, field("score"));
        assertTrue(confirm(16));
    }

    @Test
    public void c_theSixthWinFinishesTheChampionshipAndRanksItsTotal() throws Exception {
        // Races tiers 1 to 5; only the first four are followed by confirm(16), since the sixth
        // win's confirmations lead to state 29 instead.
        for (int tier = 1; tier < 6; tier++) {
            total += race(true);
            if (tier < 5) {
                confirm(16);
            }
        }
        assertTrue(confirm(29));
        assertEquals(total, field("score"));
        // limit now holds the championship total; f checks that it survives a new championship.
        assertEquals(total, field("limit"));
        Object[] lines = GameDriver.rows(GameDriver.get(GameDriver.canvas(), "resultMenu"));
        assertEquals(GameDriver.string(152) + ": " + RaceDriver.time(total), GameDriver.rowText(lines[3]));
        assertEquals(GameDriver.string(151) + ": " + RaceDriver.time(total), GameDriver.rowText(lines[4]));
        Vector ranking = (Vector) GameDriver.get(GameDriver.canvas(), "rankEntries");
        // After one championship the list has 14 entries, and only the first holds a total, with
        // -1 in the next.
        assertEquals(14, ranking.size());
        assertEquals(new Integer(total), ((Object[]) ranking.elementAt(0))[1]);
        assertEquals(new Integer(-1), ((Object[]) ranking.elementAt(1))[1]);
    }

    @Test
    public void d_submitScoreSendsTheBestTotalAndListsIt() throws Exception {
        // The server listens on the port of the game's own serverUrl, so the submission reaches
        // it, and finally stops it even when an assertion fails.
        int port = new URL((String) GameDriver.get("Session", "serverUrl")).getPort();
        RankingServer server = RankingServer.start(port);
        try {
            // These times show as 01:00:00 and 50:00:00, so a total between them must land in
            // second place.
            server.add("ANN", 60000);
            server.add("BOB", 3000000);
            assertEquals(GameDriver.string(153), GameDriver.text("resultMenu", 1));
            GameDriver.choose("resultMenu", 1);
            GameDriver.waitState(21, 30000);
            String name = (String) GameDriver.get(profile(), "name");
            Object[] list = GameDriver.rows(((Object[]) GameDriver.get(GameDriver.canvas(), "rankingMenus"))[0]);
            assertEquals("1. ANN01:00:00", GameDriver.rowText(list[0]));
            assertEquals("2. " + name + RaceDriver.time(total), GameDriver.rowText(list[1]));
            assertEquals("3. BOB50:00:00", GameDriver.rowText(list[2]));
            // the profile's own row is the highlighted kind
            assertEquals(new Integer(4), ((Object[]) list[1])[0]);
            // sent: back returns to the result menu, which no longer offers it
            GameDriver.back(29, 5000);
            // After sending, row 1 of the result menu shows string 154 in place of the submit
            // option, string 153.
            assertEquals(GameDriver.string(154), GameDriver.text("resultMenu", 1));
            // the next case starts in the records menu: back to the main menu, then Records
            GameDriver.back(5, 5000);
            GameDriver.choose("mainMenu", 2);
            GameDriver.waitState(19, 5000);
        } finally {
            server.stop();
        }
    }

    @Test
    public void e_theLocalRankingListsTheTotalAndClearingEmptiesIt() throws Exception {
        GameDriver.choose("recordsMenu", 0);
        GameDriver.waitState(20, 5000);
        Object[] list = GameDriver.rows(((Object[]) GameDriver.get(GameDriver.canvas(), "rankMenus"))[0]);
        assertEquals("1. " + GameDriver.get(profile(), "name") + " " + RaceDriver.time(total), GameDriver.rowText(list[0]));
        assertEquals(" ", GameDriver.rowText(list[1]));

        // the rule behind the order: a total goes after every lower one, and 14 rows stay
        Object profile = profile();
        // Each extra total is added by setting score and calling addRankEntry, then score is
        // restored so f and the later checks still see the real total.
        int[] added = {total + 1, total - 1};
        for (int k = 0; k < added.length; k++) {
            profile.getClass().getField("score").setInt(profile, added[k]);
            GameDriver.call(GameDriver.canvas(), "addRankEntry");
        }
        profile.getClass().getField("score").setInt(profile, total);
        Vector ranking = (Vector) GameDriver.get(GameDriver.canvas(), "rankEntries");
        assertEquals(14, ranking.size());
        int[] order = {total - 1, total, total + 1, -1};
        for (int r = 0; r < order.length; r++) {
            assertEquals(new Integer(order[r]), ((Object[]) ranking.elementAt(r))[1]);
        }

        GameDriver.back(19, 5000);
        GameDriver.choose("recordsMenu", 2);
        GameDriver.waitState(30, 5000);
        // Option 0 of the yes/no menu confirms clearing, after which the list shows a single row
        // of string 90.
        GameDriver.choose("yesNoMenu", 0);
        GameDriver.waitState(20, 5000);
        list = GameDriver.rows(((Object[]) GameDriver.get(GameDriver.canvas(), "rankMenus"))[0]);
        assertEquals(1, list.length);
        assertEquals(GameDriver.string(90), GameDriver.rowText(list[0]));
    }

    @Test
    public void f_aNewChampionshipStartsAgainAtTheFirstTier() throws Exception {
        // Returns from the cleared list to the records menu, whose option 3 leads to the main
        // menu, state 5.
        GameDriver.back(19, 5000);
        GameDriver.choose("recordsMenu", 3);
        GameDriver.waitState(5, 5000);
        GameDriver.choose("mainMenu", 0);
        GameDriver.choose("playMenu", 1);
        // With a finished championship, the play menu's option 1 opens the result menu, state 29,
        // and its option 1 now starts a new championship at the status menu.
        GameDriver.waitState(29, 5000);
        GameDriver.choose("resultMenu", 1);
        GameDriver.waitState(16, 30000);
        assertEquals(0, field("tier"));
        assertEquals(0, field("score"));
        assertEquals(total, field("limit"));
    }
}
