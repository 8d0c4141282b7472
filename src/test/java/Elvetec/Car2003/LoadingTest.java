/*
 * Checks how MainClass loads and saves data, working on the running MIDlet. The first test loads
 * tile set 0 into GameData. It then runs the block transforms on tileBuf, which they change in
 * place. The second test saves records, player names and settings with saveRecords(0). After a
 * restart it reads them back from a freshly loaded MainClass. startToMenu runs once before both
 * tests and sets the shared class and instance they use.
 */
package Elvetec.Car2003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What MainClass loads and saves, on the MIDlet's own files and record store.
 */
public class LoadingTest {
    private static Class main;
    private static Object midlet;

    @BeforeClass
    public static void startToMenu() throws Exception {
        Host.startToMenu();
        main = Host.type("MainClass");
        midlet = Host.get(main, "instance");
    }

    @Test
    public void tileSetTakesBlocksFromTheTableAndTransformsThemByFlag() throws Exception {
        Host.set(Host.type("GameData"), "courseVariant", new Integer(0));
        Host.call(midlet, "loadTileSet", new Object[] {new Integer(0)});
        // After loading tile set 0 with courseVariant 0, the first three 16-cell rows of mapCells
        // hold codes 0, 3 and 4 in every cell.
        short[] cells = (short[]) Host.get(Host.type("GameData"), "mapCells");
        for (int i = 0; i < 16; ++i) {
            assertEquals(0, cells[i]);
            assertEquals(3, cells[16 + i]);
            assertEquals(4, cells[32 + i]);
        }
        // block 1 with code 3 in every cell, each cell told apart by its high byte (1 to 16)
        short[] blocks = (short[]) Host.get(Host.type("GameData"), "screenBuffer");
        // tileBuf is reused by every transform, so block 1 is copied into it again before each
        // independent check.
        short[] tile = (short[]) Host.get(midlet, "tileBuf");
        for (int i = 0; i < 16; ++i) {
            blocks[16 + i] = (short) ((i + 1) << 8 | 3);
        }
        // 64 turns the rows over, remaps code 3 to 7 and toggles bit 6
        System.arraycopy(blocks, 16, tile, 0, 16);
        Host.call(midlet, "transformTileA");
        for (int row = 0; row < 4; ++row) {
            for (int column = 0; column < 4; ++column) {
                // Example: row 0, column 0 expects high byte 13 (3*4+0+1), which is the source
                // cell 12. The low byte is 0x47, code 7 with bit 6 set.
                assertEquals(((3 - row) * 4 + column + 1) << 8 | 0x47, tile[row * 4 + column]);
            }
        }
        // 32 mirrors the columns, remaps 3 to 8 and toggles bit 5
        System.arraycopy(blocks, 16, tile, 0, 16);
        Host.call(midlet, "transformTileB");
        for (int row = 0; row < 4; ++row) {
            for (int column = 0; column < 4; ++column) {
                // Example: row 0, column 0 expects high byte 4 (0*4+3-0+1), which is the source
                // cell 3. The low byte is 0x28, code 8 with bit 5 set.
                assertEquals((row * 4 + 3 - column + 1) << 8 | 0x28, tile[row * 4 + column]);
            }
        }
        // 128 turns the block a quarter, remaps 3 to 7 and brightness 0 to 4; 64 and 32 then work
        // on its output
        Host.call(midlet, "mapTilePalette", new Object[] {new Integer(1)});
        // Example: row 0, column 0 expects high byte 4 (0*4+3-0+1) and low byte 0x87.
        for (int row = 0; row < 4; ++row) {
            for (int column = 0; column < 4; ++column) {
                assertEquals((column * 4 + 3 - row + 1) << 8 | 0x87, tile[row * 4 + column]);
            }
        }
        Host.call(midlet, "transformTileA");
        Host.call(midlet, "transformTileB");
        for (int row = 0; row < 4; ++row) {
            for (int column = 0; column < 4; ++column) {
                // Example: row 0, column 0 expects high byte 13. The low byte is 0xE8, code 8 with
                // bits 7, 6 and 5 all set.
                assertEquals(((3 - column) * 4 + row + 1) << 8 | 0xE8, tile[row * 4 + column]);
            }
        }
    }

    @Test
    public void recordsSavedAreReadBackAtTheNextStart() throws Exception {
        String[] names = {"Abe", "Bo ", "Cid"};
        short[] times = {100, 200, 300};
        byte[] tenths = {1, 2, 3};
        System.arraycopy(names, 0, (String[]) Host.get(main, "recordNames"), 0, 3);
        System.arraycopy(times, 0, (short[]) Host.get(main, "recordTimes"), 0, 3);
        System.arraycopy(tenths, 0, (byte[]) Host.get(main, "recordTenths"), 0, 3);
        String[] players = (String[]) Host.get(main, "playerNames");
        players[0] = "P";
        players[1] = "Q";
        Host.set(main, "soundEnabled", Boolean.FALSE);
        Host.set(main, "vibrationEnabled", Boolean.TRUE);
        Host.call(midlet, "saveRecords", new Object[] {new Integer(0)});
        Host.restart();
        Class next = Host.type("MainClass");
        // The class must be new, so the values checked below cannot come from the old class's
        // static fields.
        assertTrue(next != main);
        for (int i = 0; i < 3; ++i) {
            assertEquals(names[i], ((String[]) Host.get(next, "recordNames"))[i]);
            assertEquals(times[i], ((short[]) Host.get(next, "recordTimes"))[i]);
            assertEquals(tenths[i], ((byte[]) Host.get(next, "recordTenths"))[i]);
        }
        assertEquals("P", ((String[]) Host.get(next, "playerNames"))[0]);
        assertEquals("Q", ((String[]) Host.get(next, "playerNames"))[1]);
        assertFalse(((Boolean) Host.get(next, "soundEnabled")).booleanValue());
        assertTrue(((Boolean) Host.get(next, "vibrationEnabled")).booleanValue());
    }
}
