/*
 * Plays the game end to end through the headless emulator, one scenario per test. Each test starts
 * its own emulator with an empty in-memory record store, then moves through the screens by key
 * presses, soft-key commands and list choices. It checks both what is on screen and the game's
 * static fields. Waits poll a game state or a screen title against a deadline, since the game
 * moves on by itself. The records helper reads the saved record straight from the HighScore store,
 * and restart reruns the MIDlet on the same store to check that saved values come back.
 */
package Elvetec.Car2003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * One test a job, played as a player through MicroEmulator.
 */
public class JobsTest {
    @Test
    public void startShowsTitlesThenMenuAndWritesDefaultRecords() throws Exception {
        // The clock is read before the emulator starts, so the bound below covers both title
        // screens.
        long started = System.currentTimeMillis();
        Host.start();
        Host.waitForState(0, 20000);
        Host.waitForState(1, 20000);
        Host.waitForScreen(RallyConstants.driverName);
        // 35 title frames of 105 ms each
        assertTrue(System.currentTimeMillis() - started >= 3000);
        List menu = (List) Host.current();
        // Five entries in the order of mainMenuItems; MainMenu takes the index of the chosen entry
        // as the screen to switch to.
        assertEquals(5, menu.size());
        for (int i = 0; i < 5; ++i) {
            assertEquals(RallyConstants.mainMenuItems[i], menu.getString(i));
        }
        // Record 1 holds three record rows (name, seconds, tenths), then the two player names and
        // two flags. A first start writes ### at 312, 320 and 340 s, then Pl1, Pl2 and both flags
        // true.
        DataInputStream record = records();
        String[] names = {"###", "###", "###"};
        int[] times = {312, 320, 340};
        for (int i = 0; i < 3; ++i) {
            assertEquals(names[i], record.readUTF());
            assertEquals(times[i], record.readShort());
            assertEquals(0, record.readByte());
        }
        assertEquals("Pl1", record.readUTF());
        assertEquals("Pl2", record.readUTF());
        assertTrue(record.readBoolean());
        assertTrue(record.readBoolean());
    }

    @Test
    public void exitCommandEndsTheMidlet() throws Exception {
        Host.startToMenu();
        final Class main = Host.type("MainClass");
        Class game = Host.type("GameData");
        // Salir is the label of the menu's exit command. The wait then checks that
        // MainClass.instance was cleared, and the assert checks that the car reference was
        // dropped.
        Host.command("Salir");
        Host.waitFor("the MIDlet to end", 20000, new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.get(main, "instance") == null;
            }
        });
        assertNull(Host.get(game, "car"));
    }

    @Test
    public void onePlayerChampionshipSetsANewRecord() throws Exception {
        Host.startToMenu();
        // Entry 0 sets one player and entry 1 sets two.
        Host.select(0);
        enterNames("Nombre", new String[] {"Ana"});
        Class game = Host.type("GameData");
        // Each of the five stages goes through the race (state 7), the stage table (state 3) and
        // the standings (state 6).
        for (int stage = 1; stage <= 5; ++stage) {
            Host.waitForState(7, 30000);
            // With sound on at a first start, the start sound's state is 0; the options test finds
            // 1 with sound off.
            if (stage == 1) {
                // sound is on at a first start
                assertEquals(0, Host.call(Host.get(game, "raceStartSound"), "getState"));
            }
            Host.waitForState(3, Host.RACE);
            assertStageTable(new String[] {"Ana"});
            Host.waitForState(6, 20000);
            // In playerOrder the value 5 stands for the player. The standings must run from
            // fastest to slowest by seconds times ten plus tenths, and the player's row must show
            // the total so far.
            byte[] order = (byte[]) Host.get(Host.current(), "playerOrder");
            short[] times = (short[]) Host.get(game, "raceTimes");
            for (int row = 0; row < 6; ++row) {
                if (row > 0) {
                    assertTrue(times[row * 2] * 10 + times[row * 2 + 1] >= times[row * 2 - 2] * 10 + times[row * 2 - 1]);
                }
                if (order[row] == 5) {
                    assertEquals(((short[]) Host.get(game, "totalSeconds"))[0], times[row * 2]);
                    assertEquals(((byte[]) Host.get(game, "tenths"))[0], times[row * 2 + 1]);
                }
            }
        }
        Host.waitForScreen("Nuevo Record");
        int total = ((short[]) Host.get(game, "totalSeconds"))[0];
        // The expected row formats the total as minutes, seconds and tenths, so 312 s and 4 tenths
        // would read 5'12''4.
        String row = "\n1 Ana --- " + total / 60 + "'" + total % 60 + "''" + ((byte[]) Host.get(game, "tenths"))[0];
        Form form = (Form) Host.current();
        assertEquals(row, ((StringItem) form.get(0)).getText());
        int[] pixel = new int[1];
        ((ImageItem) form.get(1)).getImage().getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(RallyConstants.rallyColors[0] | 0xFF000000, pixel[0]);
        // Restarting keeps the in-memory store, so the records screen, read back from it, must
        // show the same row.
        Host.restart();
        Host.toMenu();
        Host.select(3);
        Host.waitForScreen("Records");
        assertEquals(row, ((StringItem) ((Form) Host.current()).get(0)).getText());
    }

    @Test
    public void twoPlayersRaceEachStageInTurn() throws Exception {
        Host.startToMenu();
        Host.select(1);
        enterNames("Nombres", new String[] {"Uno", "Dos"});
        final Class game = Host.type("GameData");
        Host.waitForState(7, 30000);
        assertEquals(0, Host.getInt(game, "currentPlayer"));
        // Player 0 races first. The wait sees player 1 in state 7 before the stage table appears,
        // so the two players run the stage in turn.
        Host.waitFor("player 1 racing", Host.RACE, new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.getInt(game, "currentPlayer") == 1 && Host.gameState() == 7;
            }
        });
        Host.waitForState(3, Host.RACE);
        assertStageTable(new String[] {"Uno", "Dos"});
    }

    @Test
    public void timeLimitEliminatesThePlayer() throws Exception {
        Host.startToMenu();
        // an empty name is taken as it is
        raceAlone("");
        final Class game = Host.type("GameData");
        // Key 53 is pressed and held with no release for the whole race; the wait ends once the
        // penalty timer starts.
        Host.display().keyPressed(53);
        Host.waitFor("the time limit", Host.RACE, new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.getInt(game, "penaltyTimer") != 0;
            }
        });
        // The time-limit message is shown while the penalty timer runs.
        assertEquals(RallyConstants.raceMessages[2], Host.get(game, "statusText"));
        Host.waitForState(3, Host.RACE);
        Host.display().keyReleased(53);
        // The run is cut at 70 s and the player is marked eliminated; the stage row still shows
        // those 70 s.
        assertEquals(70, ((byte[]) Host.get(game, "secondsRun"))[0]);
        assertTrue(((boolean[]) Host.get(game, "playerEliminated"))[0]);
        assertStageTable(new String[] {""});
        Host.waitForState(6, 20000);
        byte[] order = (byte[]) Host.get(Host.current(), "playerOrder");
        // The eliminated player is last in the standings at 670 s, which is 70 run plus 600, as in
        // the eliminated case of GameRulesTest.
        assertEquals(5, order[5]);
        assertEquals(670, ((short[]) Host.get(game, "raceTimes"))[10]);
        Host.waitForScreen(RallyConstants.driverName);
        // The championship ends at the menu without a record, since the first record name is still
        // ###.
        assertEquals("###", ((String[]) Host.get(Host.type("MainClass"), "recordNames"))[0]);
    }

    @Test
    public void softKeyPausesTheRace() throws Exception {
        Host.startToMenu();
        raceAlone("Pau");
        final Class game = Host.type("GameData");
        // One second on the clock shows the race is under way before the pause.
        Host.waitFor("the clock", 20000, new Host.Condition() {
            public boolean holds() throws Exception {
                return ((byte[]) Host.get(game, "secondsRun"))[0] >= 1;
            }
        });
        final Displayable race = Host.current();
        // Key -6 pauses the race, and pauseFlag on the race screen becomes 1.
        Host.key(-6);
        Host.waitFor("the pause", 20000, new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.getInt(race, "pauseFlag") == 1;
            }
        });
        final short clock = ((short[]) Host.get(game, "subSeconds"))[0];
        final long frame = ((Long) Host.get(race, "frameStart")).longValue();
        // Counts changes of frameStart, so at least five frames are drawn during the pause, and
        // the clock read before must be unchanged after them.
        Host.waitFor("five frames while paused", 20000, new Host.Condition() {
            long last = frame;
            int frames = 0;

            public boolean holds() throws Exception {
                long now = ((Long) Host.get(race, "frameStart")).longValue();
                if (now != last) {
                    last = now;
                    ++frames;
                }
                return frames >= 5;
            }
        });
        assertEquals(clock, ((short[]) Host.get(game, "subSeconds"))[0]);
        // the first entry resumes
        Host.key(-6);
        // The clock moving again confirms the race has resumed.
        Host.waitFor("the clock to go on", 20000, new Host.Condition() {
            public boolean holds() throws Exception {
                return ((short[]) Host.get(game, "subSeconds"))[0] != clock;
            }
        });
        // the second leaves for the menu
        Host.key(-7);
        Host.key(-2);
        Host.key(-6);
        // Leaving the race ends at the main menu.
        Host.waitForScreen(RallyConstants.driverName);
    }

    @Test
    public void instructionsShowTheControls() throws Exception {
        Host.startToMenu();
        // Entry 2 opens the instructions, a form whose only item is the controls text.
        Host.select(2);
        Host.waitForScreen("Instrucciones");
        assertEquals(RallyConstants.controlsHelp, ((StringItem) ((Form) Host.current()).get(0)).getText());
        // Its Ok command leads back to the menu.
        Host.command("Ok");
        Host.waitForScreen(RallyConstants.driverName);
    }

    @Test
    public void recordsAreShownAndCleared() throws Exception {
        Host.startToMenu();
        // Record row 0 is changed in memory only; the records screen formats 100 s and 5 tenths as
        // 1'40''5.
        Class main = Host.type("MainClass");
        ((String[]) Host.get(main, "recordNames"))[0] = "Zed";
        ((short[]) Host.get(main, "recordTimes"))[0] = 100;
        ((byte[]) Host.get(main, "recordTenths"))[0] = 5;
        Host.select(3);
        Host.waitForScreen("Records");
        final Displayable shown = Host.current();
        assertEquals("\n1 Zed --- 1'40''5", ((StringItem) ((Form) shown).get(0)).getText());
        // Borrar resets the scores, saves them and builds a fresh records screen, so the wait
        // looks for a new screen with the same title.
        Host.command("Borrar");
        Host.waitFor("the records again", 20000, new Host.Condition() {
            public boolean holds() {
                return Host.current() != shown && "Records".equals(Host.current().getTitle());
            }
        });
        String[] rows = {"\n1 ### --- 5'12''0", "\n2 ### --- 5'20''0", "\n3 ### --- 5'40''0"};
        for (int i = 0; i < 3; ++i) {
            assertEquals(rows[i], ((StringItem) ((Form) Host.current()).get(i)).getText());
        }
        // The cleared table was also written to the store.
        DataInputStream record = records();
        assertEquals("###", record.readUTF());
        assertEquals(312, record.readShort());
        Host.command("Volver");
        Host.waitForScreen(RallyConstants.driverName);
    }

    @Test
    public void optionsAreSavedAndSoundOffPlaysNothing() throws Exception {
        Host.startToMenu();
        // Entry 4 opens the options, two check boxes with sound at index 0 and vibration at index
        // 1, both on at a first start.
        Host.select(4);
        Host.waitForScreen("Opciones");
        ChoiceGroup choices = (ChoiceGroup) ((Form) Host.current()).get(0);
        assertTrue(choices.isSelected(0));
        choices.setSelectedIndex(0, false);
        // Ok saves both choices into the record store.
        Host.command("Ok");
        Host.waitForScreen(RallyConstants.driverName);
        // After the restart the choices are read back from the store, so sound stays off and
        // vibration stays on.
        Host.restart();
        Host.toMenu();
        Host.select(4);
        Host.waitForScreen("Opciones");
        choices = (ChoiceGroup) ((Form) Host.current()).get(0);
        assertFalse(choices.isSelected(0));
        assertTrue(choices.isSelected(1));
        Host.command("Ok");
        Host.waitForScreen(RallyConstants.driverName);
        raceAlone("Sin");
        // With sound off the start sound's state is 1, against 0 in the championship test with
        // sound on.
        assertEquals(1, Host.call(Host.get(Host.type("GameData"), "raceStartSound"), "getState"));
    }

    /** Starts a one-player championship from the menu and waits for its first race to run. */
    private static void raceAlone(String name) throws Exception {
        Host.select(0);
        enterNames("Nombre", new String[] {name});
        // State 7 is where the race runs.
        Host.waitForState(7, 30000);
    }

    /** Types the names on the name screen, one text field then its colour bar for each player. */
    private static void enterNames(String title, String[] names) throws Exception {
        Host.waitForScreen(title);
        Form form = (Form) Host.current();
        for (int i = 0; i < names.length; ++i) {
            // Each player's text field is followed by a colour bar image, so the fields sit at
            // even indices; each field takes at most three characters.
            TextField field = (TextField) form.get(i * 2);
            assertEquals(3, field.getMaxSize());
            field.setString(names[i]);
        }
        // Ok stores the names and leaves the form; state 2 follows and a different screen is
        // shown.
        Host.command("Ok");
        Host.waitForState(2, 20000);
        assertNotSame(form, Host.current());
    }

    /**
     * The stage table holds the players under their names and times and the five opponents, fastest
     * first.
     */
    private static void assertStageTable(String[] players) throws Exception {
        Class game = Host.type("GameData");
        String[] names = (String[]) Host.get(game, "resultNames");
        byte[] times = (byte[]) Host.get(game, "resultTimes");
        byte[] rows = (byte[]) Host.get(game, "stagePositions");
        int opponents = 0;
        // Rows must run from fastest to slowest by seconds times ten plus tenths, and five of them
        // must match opponent names.
        for (int row = 0; row < 5 + players.length; ++row) {
            if (row > 0) {
                assertTrue(times[row * 2] * 10 + times[row * 2 + 1] >= times[row * 2 - 2] * 10 + times[row * 2 - 1]);
            }
            for (int i = 0; i < 5; ++i) {
                if (names[row].equals(((String[]) Host.get(game, "opponentNames"))[i])) {
                    ++opponents;
                }
            }
        }
        assertEquals(5, opponents);
        for (int player = 0; player < players.length; ++player) {
            // stagePositions gives each player's row in the stage table. That row holds the name,
            // the seconds run and the thousandths cut to tenths.
            int row = rows[player];
            assertEquals(players[player], names[row]);
            assertEquals(((byte[]) Host.get(game, "secondsRun"))[player], times[row * 2]);
            assertEquals(((short[]) Host.get(game, "subSeconds"))[player] / 100, times[row * 2 + 1]);
        }
    }

    private static DataInputStream records() throws Exception {
        // The store is opened without creating it, so a missing store fails the test. Record 1 is
        // read and the store is closed again before the bytes are parsed.
        RecordStore store = RecordStore.openRecordStore("HighScore", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }
}
