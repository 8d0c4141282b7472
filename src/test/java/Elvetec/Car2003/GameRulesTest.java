/*
 * Checks the championship arithmetic of GameData by calling its methods directly on a fresh
 * instance built before each test, while the started MIDlet idles on its menu. The stage helper
 * writes the players' race times into the shared static arrays and runs simulateRace. The tests
 * then read the stage table from resultNames and resultTimes, and the overall standings from
 * playerOrder and raceTimes. Other tests cover record ranking, the time carry at a race's end, map
 * wrapping and the end of a two-player championship.
 */
package Elvetec.Car2003;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game's rules (GameData) on a championship that is not on screen, while the MIDlet waits on
 * its menu. Its random numbers are all 0, so the opponents take the times of the table in their
 * first order.
 */
public class GameRulesTest {
    /**
     * GameData and MainClass come from the MIDlet's class loader through Host.type, so their
     * static fields are the ones the running game uses.
     */
    private static Class game;
    private static Class main;
    private static String[] opponents;
    private Object championship;

    @BeforeClass
    public static void startToMenu() throws Exception {
        Host.startToMenu();
        game = Host.type("GameData");
        main = Host.type("MainClass");
        opponents = (String[]) Host.get(game, "opponentNames");
        // The replacement generator is installed once for the whole class and stays in the static
        // field, so every test and every stage draws 0.
        Host.set(game, "rng", new Random() {
            public int nextInt() {
                return 0;
            }
        });
    }

    @Before
    public void newChampionship() throws Exception {
        // Set before each new instance, so every test starts with one player; tests that need two
        // set it again afterwards.
        Host.set(game, "playerCount", new Integer(1));
        championship = game.newInstance();
        // The names are written into MainClass's own array in place; the expected tables below
        // look for Uno and Dos.
        String[] names = (String[]) Host.get(main, "playerNames");
        names[0] = "Uno";
        names[1] = "Dos";
    }

    @Test
    public void stagePlacesTheTwoPlayersAmongTheOpponentsTiesIncluded() throws Exception {
        Host.set(game, "playerCount", new Integer(2));
        // both tie with opponent 1 (56.4): the players go first, player 0 ahead
        stage(new int[] {56, 56}, new int[] {400, 450});
        // In the first order, opponent 0 is faster than 56.4 and opponent 1 takes exactly 56.4.
        // Both 450 and 400 thousandths give 4 tenths, so the players also tie with each other and
        // keep player order.
        assertArrayEquals(new String[] {opponents[0], "Uno", "Dos", opponents[1], opponents[2], opponents[3], opponents[4]}, (String[]) Host.get(game, "resultNames"));
        // the same place, player 0 slower
        stage(new int[] {57, 57}, new int[] {200, 0});
        // At 57.2 for Uno and 57.0 for Dos, both fall between opponent 1 (56.4) and opponent 2
        // (57.3), and Dos now goes first.
        assertArrayEquals(new String[] {opponents[0], opponents[1], "Dos", "Uno", opponents[2], opponents[3], opponents[4]}, (String[]) Host.get(game, "resultNames"));
        // resultTimes holds a seconds byte and a tenths byte per row, so row 3 (Uno) sits at
        // indexes 6 and 7, where 200 thousandths show as 2 tenths.
        byte[] times = (byte[]) Host.get(game, "resultTimes");
        assertEquals(57, times[6]);
        assertEquals(2, times[7]);
    }

    @Test
    public void standingsAreOrderedByTotalAndAnEliminatedPlayerGoesLast() throws Exception {
        // One player at 57.0 against opponents at 55.5, 56.4, 57.3, 58.2 and 59.1. In playerOrder
        // the value 5 stands for the player, so it lands at row 2, and raceTimes pairs seconds and
        // tenths per row in the same order.
        stage(new int[] {57, 0}, new int[] {0, 0});
        assertArrayEquals(new byte[] {0, 1, 5, 2, 3, 4}, Arrays.copyOf((byte[]) Host.get(championship, "playerOrder"), 6));
        assertArrayEquals(new short[] {55, 5, 56, 4, 57, 0, 57, 3, 58, 2, 59, 1}, Arrays.copyOf((short[]) Host.get(game, "raceTimes"), 12));
        ((boolean[]) Host.get(game, "playerEliminated"))[0] = true;
        // With the player marked eliminated, a second stage at 60 s sends it behind every
        // opponent.
        stage(new int[] {60, 0}, new int[] {0, 0});
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5}, Arrays.copyOf((byte[]) Host.get(championship, "playerOrder"), 6));
        // 55.5 twice carries into 111.0; 57 + 60 + 600
        assertArrayEquals(new short[] {111, 0, 112, 8, 114, 6, 116, 4, 118, 2, 717, 0}, Arrays.copyOf((short[]) Host.get(game, "raceTimes"), 12));
    }

    @Test
    public void aRecordGoesAboveATieAndShiftsTheRowsBelow() throws Exception {
        Host.call(main, "resetScores");
        String[] names = (String[]) Host.get(main, "playerNames");
        names[0] = "Al";
        // 320.0 ties the second record (320.0)
        assertEquals(2, rank(320, 0));
        // The tie is placed above the old 320.0 row, which moves to third, and 340.0 falls off the
        // table. The name is padded with a space to three characters.
        assertArrayEquals(new String[] {"###", "Al ", "###"}, (String[]) Host.get(main, "recordNames"));
        assertArrayEquals(new short[] {312, 320, 320}, (short[]) Host.get(main, "recordTimes"));
        names[0] = "Bea";
        // 300.5 beats every row and takes first place, pushing the others down by one.
        assertEquals(1, rank(300, 5));
        assertArrayEquals(new String[] {"Bea", "###", "Al "}, (String[]) Host.get(main, "recordNames"));
        assertArrayEquals(new short[] {300, 312, 320}, (short[]) Host.get(main, "recordTimes"));
        assertArrayEquals(new byte[] {5, 0, 0}, (byte[]) Host.get(main, "recordTenths"));
        // 320.1 is slower than all three remaining rows, so computeRank returns 0, its value for
        // no place.
        assertEquals(0, rank(320, 1));
    }

    @Test
    public void finishingARaceCarriesTenthsIntoSeconds() throws Exception {
        ((short[]) Host.get(game, "totalSeconds"))[0] = 65;
        ((byte[]) Host.get(game, "tenths"))[0] = 7;
        ((byte[]) Host.get(game, "secondsRun"))[0] = 58;
        ((short[]) Host.get(game, "subSeconds"))[0] = 450;
        Host.set(game, "timerTicks", new Integer(1));
        // 65.7 already run plus a race of 58 s and 450 thousandths gives 123 s and 11 tenths. Ten
        // of those tenths carry into one more second, giving 124.1, and the state then moves to 3.
        Host.call(championship, "finishRace");
        assertEquals(124, ((short[]) Host.get(game, "totalSeconds"))[0]);
        assertEquals(1, ((byte[]) Host.get(game, "tenths"))[0]);
        assertEquals(3, Host.gameState());
    }

    @Test
    public void theMapWrapsAt768Pixels() throws Exception {
        // wrapAdd and wrapSub work modulo 768: 764 + 8 = 772 wraps to 4, and 4 - 8 = -4 wraps back
        // to 764.
        assertEquals(4, Host.call(game, "wrapAdd", new Object[] {new Integer(764), new Integer(8)}));
        assertEquals(764, Host.call(game, "wrapSub", new Object[] {new Integer(4), new Integer(8)}));
        Object car = Host.get(game, "car");
        // Positions are 16.16 fixed point, so the pixel value is shifted in and out by 16 bits.
        // updateCamera folds 900 back to 132 and keeps the camera inside the map.
        Host.set(car, "posX", new Integer(900 << 16));
        Host.call(championship, "updateCamera");
        assertEquals(900 - 768, Host.getInt(car, "posX") >> 16);
        int camera = Host.getInt(game, "cameraX");
        assertTrue(camera >= 0 && camera < 768);
    }

    @Test
    public void aTwoPlayerChampionshipEndsWhenBothAreEliminated() throws Exception {
        Host.set(game, "playerCount", new Integer(2));
        Host.set(championship, "trackIndex", new Integer(1));
        boolean[] eliminated = (boolean[]) Host.get(game, "playerEliminated");
        // player 1 alone races the next stage
        eliminated[0] = true;
        Host.set(game, "timerTicks", new Integer(1));
        Host.call(championship, "nextTrack");
        // Player 0 is skipped, so player 1 becomes current and the state is 2.
        assertEquals(1, Host.getInt(game, "currentPlayer"));
        assertEquals(2, Host.gameState());
        eliminated[1] = true;
        // The menu shown now is kept, so the wait below can tell a newly built menu from it by
        // identity as well as by title.
        final Displayable menu = Host.current();
        Host.set(game, "timerTicks", new Integer(1));
        Host.call(championship, "nextTrack");
        Host.waitFor("a new menu", 20000, new Host.Condition() {
            public boolean holds() {
                return Host.current() != menu && RallyConstants.driverName.equals(Host.current().getTitle());
            }
        });
        // rankResults keeps each player's record place plus one, so 0 for both means neither
        // entered the records.
        assertArrayEquals(new byte[] {0, 0}, (byte[]) Host.get(game, "rankResults"));
    }

    /** Runs a stage with these times for the players, then builds the stage and overall tables. */
    private void stage(int[] seconds, int[] thousandths) throws Exception {
        // Both player slots are written even in one-player tests.
        for (int i = 0; i < 2; ++i) {
            ((byte[]) Host.get(game, "secondsRun"))[i] = (byte) seconds[i];
            ((short[]) Host.get(game, "subSeconds"))[i] = (short) thousandths[i];
        }
        // simulateRace builds the stage table and the overall standings from these times and the
        // opponent table.
        Host.call(championship, "simulateRace");
    }

    private int rank(int seconds, int tenths) throws Exception {
        ((short[]) Host.get(game, "totalSeconds"))[0] = (short) seconds;
        ((byte[]) Host.get(game, "tenths"))[0] = (byte) tenths;
        // computeRank for player 0 reads the total just written and returns a record place from 1
        // to 3, or 0 for none, updating the record table on a place.
        return ((Number) Host.call(championship, "computeRank", new Object[] {new Integer(0)})).intValue();
    }
}
