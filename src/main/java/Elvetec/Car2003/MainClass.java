/*
 * Boots the game as a MIDlet and holds the state that screens share. startApp loads palettes, the
 * sine-cosine table, sprite strips, sounds and the HighScore record into GameData and the static
 * fields, then hands control to screen 7. switchScreen builds each screen by class name, and the
 * forms and menu call back through the static instance into saveRecords, resetScores and
 * switchScreen. setCourse reloads tiles, palette bytes and line data for a course only when the
 * index changes, and loadTileSet must run before loadLineTable because both write trackScript.
 */
package Elvetec.Car2003;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * instance is set in the constructor and cleared by quit. The static loaders here resolve
 * resources through Object's class, so every path is absolute.
 */
public class MainClass extends MIDlet implements RallyConstants {
    public static MainClass instance;
    /**
     * Index into screenClasses of the screen last requested; ScreenForm and MainMenu read it to
     * pick their layout and how commands are handled.
     */
    public static byte screen;
    public static String[] playerNames;
    /**
     * The three record arrays are parallel: recordNames[i], recordTimes[i] in whole seconds and
     * recordTenths[i] form one entry, and ScreenForm splits the seconds into minutes and seconds.
     */
    public static String[] recordNames;
    public static short[] recordTimes;
    public static byte[] recordTenths;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public RecordStore recordStore;
    /**
     * Each permutation table gives, for output cell i of a 16-cell tile, the source cell to read.
     */
    private final byte[] permuteForward = {3, 7, 11, 15, 2, 6, 10, 14, 1, 5, 9, 13, 0, 4, 8, 12};
    private final byte[] permuteRotate = {12, 13, 14, 15, 8, 9, 10, 11, 4, 5, 6, 7, 0, 1, 2, 3};
    private final byte[] permuteMirror = {3, 2, 1, 0, 7, 6, 5, 4, 11, 10, 9, 8, 15, 14, 13, 12};
    /**
     * tileBuf holds the tile being built; tileTemp is scratch, so a reordering pass never reads a
     * cell it has already overwritten.
     */
    private short[] tileBuf = new short[16];
    private short[] tileTemp = new short[16];
    /**
     * The color maps are indexed by the low five bits of a cell and hold 21 entries each, so those
     * bits must stay within 0 to 20.
     */
    private final byte[] colorMapA = {0, 1, 2, 7, 8, 9, 10, 4, 3, 6, 5, 15, 16, 17, 18, 12, 11, 14, 13, 19, 20};
    private final byte[] colorMapB = {0, 1, 2, 7, 8, 5, 6, 3, 4, 10, 9, 17, 18, 15, 16, 13, 14, 11, 12, 19, 20};
    private final byte[] colorMapC = {0, 1, 2, 8, 7, 6, 5, 4, 3, 9, 10, 18, 17, 16, 15, 14, 13, 12, 11, 19, 20};
    /**
     * Indexed by bits 5 to 7 of a cell; the entry becomes the new value of those three bits.
     */
    private final byte[] brightnessMap = {4, 6, 5, 7, 3, 1, 2, 0};
    /**
     * One file per course index; loadPaletteTable reads the selected file into mapTiles.
     */
    private final String[] stagePaths = {"/Elvetec/Car2003/Images/STAGE-A.BIN", "/Elvetec/Car2003/Images/STAGE-B.BIN", "/Elvetec/Car2003/Images/STAGE-E.BIN", "/Elvetec/Car2003/Images/STAGE-D.BIN", "/Elvetec/Car2003/Images/STAGE-C.BIN"};
    private final byte[] stageParams = {0, 0, 0, 0, 20, 1, 0, 1, 0, 0};
    /**
     * Two values per course: the count of shorts to read at 2*i and the bytes to skip at 2*i+1.
     * Each skip is twice the previous course's count in the same file, so course 1 skips 834 =
     * 2*417 and course 4 skips 1618 = 838 + 2*390.
     */
    private final short[] lineTableParams = {417, 0, 465, 834, 419, 0, 390, 838, 469, 1618};
    private String[] screenClasses = {"Elvetec.Car2003.ScreenForm", "Elvetec.Car2003.ScreenForm", "Elvetec.Car2003.ScreenForm", "Elvetec.Car2003.ScreenForm", "Elvetec.Car2003.ScreenForm", "Elvetec.Car2003.ScreenForm", "Elvetec.Car2003.MainMenu", "Elvetec.Car2003.GameData"};
    private Displayable currentScreen;

    public void startApp() {
        // The backlight is switched on here and off again in destroyApp.
        DeviceControl.setLights(0, 100);
        this.loadPaletteData();
        GameData.car = new GameCanvas();
        this.loadSinCosTable();
        this.loadCarImages();
        // startOffset counts frames, not bytes: an 8x16 frame in mode 1 is (128>>3)*3 = 48 bytes,
        // so frame 114 starts 5472 bytes in.
        this.loadFrames("/Elvetec/Car2003/Images/tiraNew.bin", (byte) 11, (short) 114, (short) 8, (short) 16, GameData.timerDigitImages, (short) 4, (byte) 1, false, false);
        this.loadFrames("/Elvetec/Car2003/Images/tiraNew.bin", (byte) 10, (short) 216, (short) 8, (short) 8, GameData.digitImages, (short) 5, (byte) 1, false, false);
        GameData.bonusImage = DirectUtils.createImage(16, 8, 0);
        // mapTiles serves here as scratch for one 48-byte block; decodeTriplets expands its 128
        // pixels with palette 5 into screenBuffer, and drawPixels with manipulation 90 rotates the
        // 8-wide, 16-high pixels into the 16x8 bonusImage.
        this.loadBlock(GameData.mapTiles, "/Elvetec/Car2003/Images/tiraNew.bin", 1, 113, 8, 16, (byte) 1);
        GameData.decodeTriplets(GameData.mapTiles, GameData.screenBuffer, 5, 128, 0, 0);
        DirectUtils.getDirectGraphics(GameData.bonusImage.getGraphics()).drawPixels(GameData.screenBuffer, false, 0, 8, 0, 0, 8, 16, 90, 4444);
        this.loadFrames("/Elvetec/Car2003/Images/tiraNew.bin", (byte) 5, (short) 0, (short) 16, (short) 16, GameData.wheelImages, (short) 6, (byte) 1, false, true);
        // Mode 2 stores 4-bit pixels, so one 128x8 frame is 512 bytes and offset 3 skips 1536
        // bytes; crop paints the two triangles over the strip.
        this.loadFrames("/Elvetec/Car2003/Images/screen-csainz.bin", (byte) 1, (short) 3, (short) 128, (short) 8, GameData.dashImage, (short) 2, (byte) 2, true, false);
        // tunes.bin holds four sounds back to back, so the reads must stay in this order with
        // these lengths: 107, 81, 18 and 20 bytes.
        byte[] sfxBuf = new byte[107];
        InputStream sfxRom = this.getClass().getResourceAsStream("/Elvetec/Car2003/Images/tunes.bin");
        try {
            sfxRom.read(sfxBuf);
            GameData.outroSound = new Sound(sfxBuf, 1);
            sfxBuf = new byte[81];
            sfxRom.read(sfxBuf);
            GameData.introSound = new Sound(sfxBuf, 1);
            sfxBuf = new byte[18];
            sfxRom.read(sfxBuf);
            GameData.raceStartSound = new Sound(sfxBuf, 1);
            sfxBuf = new byte[20];
            sfxRom.read(sfxBuf);
            GameData.alarmSound = new Sound(sfxBuf, 1);
            sfxRom.close();
        }
        catch (IOException exception) {}
        // An empty store means a first run: defaults are set and saveRecords(1) appends the first
        // record, which gets id 1. Otherwise record 1 is parsed in exactly the field order
        // saveRecords writes. Any exception leaves the defaults or partially read values in place.
        byte[] scoreBuf = null;
        try {
            this.recordStore = RecordStore.openRecordStore("HighScore", true);
            if (this.recordStore.getNumRecords() == 0) {
                MainClass.resetScores();
                MainClass.soundEnabled = true;
                MainClass.vibrationEnabled = true;
                this.saveRecords(1);
            } else {
                scoreBuf = this.recordStore.getRecord(1);
                DataInputStream s = new DataInputStream(new ByteArrayInputStream(scoreBuf));
                for (int i = 0; i < 3; ++i) {
                    MainClass.recordNames[i] = s.readUTF();
                    MainClass.recordTimes[i] = s.readShort();
                    MainClass.recordTenths[i] = s.readByte();
                }
                MainClass.playerNames[0] = s.readUTF();
                MainClass.playerNames[1] = s.readUTF();
                MainClass.soundEnabled = s.readBoolean();
                MainClass.vibrationEnabled = s.readBoolean();
                s.close();
                this.recordStore.closeRecordStore();
                scoreBuf = null;
            }
        }
        catch (Exception error) {
        }
        // Each array holds one slot per player, indexed by currentPlayer.
        GameData.totalSeconds = new short[2];
        GameData.secondsRun = new byte[2];
        GameData.tenths = new byte[2];
        GameData.subSeconds = new short[2];
        GameData.rankResults = new byte[2];
        GameData.currentPlayer = 0;
        GameData.timerTicks = stageTimes[0];
        System.gc();
        // Screen 7 is GameData in screenClasses.
        this.switchScreen((byte) 7);
    }

    /**
     * Decodes frameCount consecutive frames of a packed resource into strip. Mode 1 stores 3 bytes
     * per 8 pixels and any other bpp stores two 4-bit pixels per byte; for example an 8x8 frame in
     * mode 1 is (64>>3)*3 = 24 bytes, so startOffset 212 skips 5088 bytes. The last flag is passed
     * to drawPixels as its transparency argument with manipulation 0, so no flip is applied. Any
     * exception ends decoding silently, leaving the remaining strip entries untouched.
     */
    public static void loadFrames(String filePath, byte frameCount, short startOffset, short width, short height, Image[] strip, short paletteIndex, byte bpp, boolean crop, boolean horizontalFlip) {
        int bytesPerFrame = bpp == 1 ? (width * height >> 3) * 3 : width * height >> 1;
        byte[] frameROM = new byte[bytesPerFrame];
        short[] frameRGB = new short[width * height];
        try {
            InputStream frameStream = new Object().getClass().getResourceAsStream(filePath);
            frameStream.skip(bytesPerFrame * startOffset);
            for (int i = 0; i < frameCount; ++i) {
                MainClass.readBytes(frameROM, frameStream, 1, bytesPerFrame);
                if (bpp == 1) {
                    GameData.decodeTriplets(frameROM, frameRGB, paletteIndex, width * height, 0, 0);
                } else {
                    GameData.decodeNibbles(frameROM, frameRGB, paletteIndex, width * height, 0, 0);
                }
                // A mutable image filled with ARGB 0 gives a fully transparent background under
                // the 4444 pixels.
                strip[i] = DirectUtils.createImage(width, height, 0);
                DirectGraphics g = DirectUtils.getDirectGraphics(strip[i].getGraphics());
                g.drawPixels(frameRGB, horizontalFlip, 0, width, 0, 0, width, height, 0, 4444);
                // With crop set, two triangles in one fixed color cover x 61 to 127 and y 0 to 6
                // over the drawn frame.
                if (!crop) continue;
                g.fillTriangle(61, 0, 127, 0, 61, 6, -15654281);
                g.fillTriangle(61, 6, 127, 0, 127, 6, -15654281);
            }
            frameStream.close();
        }
        catch (Exception exception) {
        }
        frameROM = null;
        frameRGB = null;
    }

    /**
     * Restores the default names and the times 312, 320 and 340 seconds (5'12, 5'20 and 5'40) with
     * 0 tenths. Nothing is saved here; callers follow with saveRecords.
     */
    public static void resetScores() {
        MainClass.playerNames[0] = playerLabels[5];
        MainClass.playerNames[1] = playerLabels[6];
        MainClass.recordNames[0] = playerLabels[4];
        MainClass.recordTimes[0] = 312;
        MainClass.recordTenths[0] = 0;
        MainClass.recordNames[1] = playerLabels[4];
        MainClass.recordTimes[1] = 320;
        MainClass.recordTenths[1] = 0;
        MainClass.recordNames[2] = playerLabels[4];
        MainClass.recordTimes[2] = 340;
        MainClass.recordTenths[2] = 0;
    }

    /**
     * startOffset counts blocks. Mode 0 packs four pixels per byte (w*h>>2), mode 1 uses 3 bytes
     * per 8 pixels and any other mode two pixels per byte. Example: loadCarImages reads 39 16x16
     * blocks in mode 1 at 96 bytes each, skipping 14*96 = 1344 bytes and reading 3744. Errors are
     * swallowed, so buf keeps whatever was filled.
     */
    public static void loadBlock(byte[] buf, String filePath, int rowCount, int startOffset, int width, int height, byte pixelMode) {
        try {
            InputStream blockStream = new Object().getClass().getResourceAsStream(filePath);
            int bytesPerRow = pixelMode == 0 ? width * height >> 2 : (pixelMode == 1 ? (width * height >> 3) * 3 : width * height >> 1);
            blockStream.skip(bytesPerRow * startOffset);
            MainClass.readBytes(buf, blockStream, rowCount, bytesPerRow);
            blockStream.close();
            blockStream = null;
        }
        catch (Exception exception) {
        }
    }

    /**
     * dst must hold rows*bytesPerRow bytes. Past the end of the stream read returns -1, which is
     * stored as byte -1 instead of ending the loop; an exception stops filling silently.
     */
    public static void readBytes(byte[] dst, InputStream src, int rows, int bytesPerRow) {
        try {
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < bytesPerRow; ++j) {
                    dst[i * bytesPerRow + j] = (byte)src.read();
                }
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * The record layout must match the reader in startApp exactly: three entries of name, time and
     * tenths, then both player names, then the sound and vibration flags. Mode 0 reopens the store
     * and overwrites record 1; any other mode appends to the store that is already open, which is
     * how the first record is created.
     */
    public void saveRecords(int mode) {
        ByteArrayOutputStream scoreStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(scoreStream);
        try {
            for (int i = 0; i < 3; ++i) {
                out.writeUTF(MainClass.recordNames[i]);
                out.writeShort(MainClass.recordTimes[i]);
                out.writeByte(MainClass.recordTenths[i]);
            }
            out.writeUTF(MainClass.playerNames[0]);
            out.writeUTF(MainClass.playerNames[1]);
            out.writeBoolean(MainClass.soundEnabled);
            out.writeBoolean(MainClass.vibrationEnabled);
            // Closing flushes the data stream so toByteArray sees every field.
            out.close();
            byte[] scoreData = scoreStream.toByteArray();
            if (mode == 0) {
                this.recordStore = RecordStore.openRecordStore("HighScore", true);
                this.recordStore.setRecord(1, scoreData, 0, scoreData.length);
            } else {
                this.recordStore.addRecord(scoreData, 0, scoreData.length);
            }
            // The store is closed after each save; any exception before this discards the save
            // silently.
            this.recordStore.closeRecordStore();
            scoreStream = null;
            scoreData = null;
        }
        catch (Exception exception) {
        }
    }

    public void setCourse(byte courseIndex) {
        // Repeated calls for the course already loaded do nothing, so reloading the same course
        // needs loadedCourse to hold another value first.
        if (GameData.loadedCourse == courseIndex) {
            return;
        }
        // gc runs before the large reloads so the memory of the previous course's data can be
        // reclaimed first.
        System.gc();
        GameData.loadedCourse = courseIndex;
        // stageParams holds a pair per course: the base surface at 2*i and the variant at
        // 2*i+1. Strips and font tiles are reloaded only when either value changes; tiles,
        // palette and line table are reloaded for every new course.
        if (GameCanvas.baseSurface != this.stageParams[courseIndex * 2] || GameData.courseVariant != this.stageParams[courseIndex * 2 + 1]) {
            GameData.courseVariant = this.stageParams[courseIndex * 2 + 1];
            GameCanvas.baseSurface = this.stageParams[courseIndex * 2];
            // Surface 20 uses strip palette 29, variant 1 uses 30, and everything else uses 28.
            int stripIndex = GameCanvas.baseSurface == 20 ? 29 : (GameData.courseVariant == 1 ? 30 : 28);
            // Per stageParams, course 2 has surface 20 and gets 29, courses 1 and 3 have variant 1
            // and get 30, and courses 0 and 4 get 28. Each 8x8 frame is 24 bytes, so frame 212
            // starts at byte 5088.
            this.loadFrames("/Elvetec/Car2003/Images/tiraNew.bin", (byte) 4, (short) 212, (short) 8, (short) 8, GameData.sparkImages, (short) stripIndex, (byte) 1, false, true);
            this.loadFontTiles(courseIndex);
        } else {
            GameData.courseVariant = this.stageParams[courseIndex * 2 + 1];
            GameCanvas.baseSurface = this.stageParams[courseIndex * 2];
        }
        // loadTileSet fills GameData.trackScript with block codes, so loadLineTable has to run
        // after it and replace those values with the course's own line data.
        this.loadTileSet(courseIndex);
        // loadFontTiles has already used the mapTiles bytes from PALTABLES.bin, so they can now be
        // replaced by the course's own file.
        this.loadPaletteTable(this.stagePaths[courseIndex]);
        this.loadLineTable(courseIndex);
        System.gc();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean forced) {
        this.currentScreen = null;
        GameData.car = null;
        System.gc();
        DeviceControl.setLights(0, 0);
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * Drops the old screen and runs gc before creating the next one, so both are never alive at
     * the same time. The index selects a class name from screenClasses: 0 to 5 map to ScreenForm,
     * 6 to MainMenu, and 7 to GameData.
     */
    public void switchScreen(byte screenIndex) {
        MainClass.screen = screenIndex;
        try {
            this.currentScreen = null;
            System.gc();
            this.currentScreen = (Displayable)Class.forName(this.screenClasses[MainClass.screen]).newInstance();
            Display.getDisplay(instance).setCurrent(this.currentScreen);
        }
        catch (Exception exception) {
        }
    }

    /**
     * Reads 64 big-endian ints, so the file must supply at least 256 bytes; a read failure leaves
     * the rest of the table as it was.
     */
    private void loadSinCosTable() {
        try {
            InputStream stream = new Object().getClass().getResourceAsStream("/Elvetec/Car2003/Images/tabCosSen.bin");
            DataInputStream data = new DataInputStream(stream);
            for (int i = 0; i < 64; ++i) {
                GameData.sinCosTable[i] = data.readInt();
            }
            stream.close();
            stream = null;
            data.close();
            data = null;
        }
        catch (IOException iOException) {
        }
    }

    /**
     * Courses 0 and 1 read lineas_pa.bin and higher courses lineas_pb.bin. Example: course 4 skips
     * 1618 bytes of lineas_pb.bin and reads 469 shorts into trackScript.
     */
    private void loadLineTable(byte courseIndex) {
        try {
            String path = "/Elvetec/Car2003/Images/lineas_pa.bin";
            if (courseIndex > 1) {
                path = "/Elvetec/Car2003/Images/lineas_pb.bin";
            }
            InputStream stream = new Object().getClass().getResourceAsStream(path);
            stream.skip(this.lineTableParams[courseIndex * 2 + 1]);
            DataInputStream data = new DataInputStream(stream);
            for (int i = 0; i < this.lineTableParams[courseIndex * 2]; ++i) {
                GameData.trackScript[i] = data.readShort();
            }
            stream.close();
            stream = null;
            data.close();
            data = null;
        }
        catch (IOException iOException) {
        }
    }

    /**
     * Variant 1 skips 128 bytes of the palette table (0 on surface 20) and starts font data at 0.
     * Other variants use offsets 256 and 4096. The first 64 tiles become 8x8 images; tiles 64 to
     * 255 are decoded into spritePixels at 64 pixels each.
     */
    private void loadFontTiles(byte courseIndex) {
        int fontOffset = 4096;
        int toSkip = 256;
        if (GameData.courseVariant == 1) {
            toSkip = 128;
            fontOffset = 0;
            if (GameCanvas.baseSurface == 20) {
                toSkip = 0;
            }
        }
        byte[] fontROM = new byte[32];
        try {
            InputStream fontStream = new Object().getClass().getResourceAsStream("/Elvetec/Car2003/Images/PALTABLES.bin");
            fontStream.skip(toSkip);
            // One byte per tile is read; each value plus 7 selects the palette used to decode that
            // tile.
            fontStream.read(GameData.mapTiles);
            fontStream.close();
            fontStream = new Object().getClass().getResourceAsStream("/Elvetec/Car2003/Images/CARACTERES.bin");
            fontStream.skip(fontOffset);
            for (int i = 0; i < 64; ++i) {
                MainClass.readBytes(fontROM, fontStream, 1, 32);
                // Each tile is 32 bytes of 4-bit pixels, so 64 pixels decode into screenBuffer
                // before being drawn into its own 8x8 image.
                GameData.decodeNibbles(fontROM, GameData.screenBuffer, GameData.mapTiles[i] + 7, 64, 0, 0);
                GameData.tileImages[i] = DirectUtils.createImage(8, 8, 0);
                DirectUtils.getDirectGraphics(GameData.tileImages[i].getGraphics()).drawPixels(GameData.screenBuffer, false, 0, 8, 0, 0, 8, 8, 0, 4444);
            }
            for (int i = 64; i < 256; ++i) {
                MainClass.readBytes(fontROM, fontStream, 1, 32);
                // Offset (i-64)*64 puts tile 64 at 0 and tile 65 at 64, up to tile 255 at 12224.
                GameData.decodeNibbles(fontROM, GameData.spritePixels, GameData.mapTiles[i] + 7, 64, 0, (i - 64) * 8 * 8);
            }
            fontStream.close();
            fontStream = null;
            fontROM = null;
        }
        catch (IOException iOException) {
        }
        fontROM = null;
    }

    /**
     * Replaces the per-tile palette bytes in mapTiles with the contents of the given course file;
     * an IOException leaves mapTiles partly or wholly unchanged.
     */
    private void loadPaletteTable(String path) {
        try {
            InputStream stream = new Object().getClass().getResourceAsStream(path);
            stream.read(GameData.mapTiles);
            stream.close();
            stream = null;
        }
        catch (IOException iOException) {
        }
    }

    /**
     * Builds the 256 course tiles in mapCells at 16 cells each. Variant 1 reads 92 source blocks
     * from BLOQUESN.BIN and any other variant 166 from BLOQUES.BIN, into screenBuffer at 16 shorts
     * per block. TAB_BLOQUES.bin holds 256 shorts (512 bytes) per course, so course 3 skips 1536
     * bytes.
     */
    private void loadTileSet(byte courseIndex) {
        String path = "/Elvetec/Car2003/Images/BLOQUES.BIN";
        int blockCount = 166;
        if (GameData.courseVariant == 1) {
            path = "/Elvetec/Car2003/Images/BLOQUESN.BIN";
            blockCount = 92;
        }
        try {
            InputStream stream = new Object().getClass().getResourceAsStream(path);
            DataInputStream data = new DataInputStream(stream);
            for (int i = 0; i < blockCount * 4 * 4; ++i) {
                GameData.screenBuffer[i] = data.readShort();
            }
            data.close();
            stream = new Object().getClass().getResourceAsStream("/Elvetec/Car2003/Images/TAB_BLOQUES.bin");
            stream.skip(courseIndex * 512);
            data = new DataInputStream(stream);
            for (int i = 0; i < 256; ++i) {
                GameData.trackScript[i] = data.readShort();
            }
            stream.close();
            stream = null;
            data.close();
            data = null;
        }
        catch (IOException iOException) {
        }
        for (int tile = 0; tile < 256; ++tile) {
            // high byte: source block index, low byte: transform flags
            short index = (short)(GameData.trackScript[tile] >> 8 & 255);
            short flags = (short)(GameData.trackScript[tile] & 255);
            for (int pixel = 0; pixel < 16; ++pixel) {
                this.tileBuf[pixel] = GameData.screenBuffer[pixel + index * 4 * 4];
            }
            // Example: code 0x05C0 gives block 5 with flags 0xC0, so the palette remap runs and
            // then transformTileA works on its result. Bit 128 rebuilds tileBuf from the source
            // block, so it must come before the other two steps, which each read the output of the
            // step before.
            if ((flags & 128) != 0) {
                this.mapTilePalette(index);
            }
            if ((flags & 64) != 0) {
                this.transformTileA();
            }
            if ((flags & 32) != 0) {
                this.transformTileB();
            }
            for (int pixel = 0; pixel < 16; ++pixel) {
                // Tile t occupies mapCells[t*16] to mapCells[t*16+15].
                GameData.mapCells[tile * 4 * 4 + pixel] = this.tileBuf[pixel];
            }
        }
    }

    /**
     * Rebuilds tileBuf from the source block reordered through permuteForward. Each cell keeps its
     * high byte, takes new low five bits from colorMapA and new bits 5 to 7 from brightnessMap;
     * for a low byte of 0x23, bits 0 to 4 are 3 and map to 7, bits 5 to 7 are 1 and map to 6,
     * giving 0xC7.
     */
    private void mapTilePalette(short index) {
        for (int i = 0; i < 16; ++i) {
            short src = GameData.screenBuffer[this.permuteForward[i] + index * 4 * 4];
            short colorIdx = (short)this.colorMapA[(byte)(src & 31)];
            short brightnessIdx = (short)(this.brightnessMap[(byte)((src & 224) >> 5)] << 5);
            this.tileBuf[i] = (short)(src & 65280 | colorIdx | brightnessIdx);
        }
    }

    /**
     * Reorders tileBuf through permuteRotate, remaps the low five bits with colorMapB and flips
     * bit 6 with XOR 64, keeping the high byte. The result goes to tileTemp first and is copied
     * back, since writing tileBuf in place would feed moved cells into later reads.
     */
    private void transformTileA() {
        for (int i = 0; i < 16; ++i) {
            short src = this.tileBuf[this.permuteRotate[i]];
            short colorIdx = (short)this.colorMapB[(byte)(src & 31)];
            this.tileTemp[i] = (short)(src & 65280 | colorIdx | (short)(src & 224 ^ 64));
        }
        for (int i = 0; i < 16; ++i) {
            this.tileBuf[i] = this.tileTemp[i];
        }
    }

    /**
     * Same steps as transformTileA, but reordering through permuteMirror, remapping with colorMapC
     * and flipping bit 5 with XOR 32.
     */
    private void transformTileB() {
        for (int i = 0; i < 16; ++i) {
            short src = this.tileBuf[this.permuteMirror[i]];
            short colorIdx = (short)this.colorMapC[(byte)(src & 31)];
            this.tileTemp[i] = (short)(src & 65280 | colorIdx | (short)(src & 224 ^ 32));
        }
        for (int i = 0; i < 16; ++i) {
            this.tileBuf[i] = this.tileTemp[i];
        }
    }

    /**
     * The 39 blocks are kept undecoded in rawPixelBytes; bannerImage starts as an empty,
     * transparent 16x16 image.
     */
    private void loadCarImages() {
        this.loadBlock(GameData.rawPixelBytes, "/Elvetec/Car2003/Images/tiraNew.bin", 39, 14, 16, 16, (byte)1);
        GameData.bannerImage = DirectUtils.createImage(16, 16, 0);
    }

    /**
     * Reads 31 palettes of 16 big-endian shorts, placing palette p at paletteLut[p*16]. Each read
     * failure is caught per entry, so the loop runs to the end and missing entries stay as they
     * were.
     */
    private void loadPaletteData() {
        InputStream stream = new Object().getClass().getResourceAsStream("/Elvetec/Car2003/Images/paletas.bin");
        DataInputStream data = new DataInputStream(stream);
        for (int palette = 0; palette < 31; ++palette) {
            for (int i = 0; i < 16; ++i) {
                try {
                    GameData.paletteLut[palette * 16 + i] = data.readShort();
                }
                catch (IOException iOException) {
                }
            }
        }
        try {
            data.close();
        }
        catch (IOException iOException) {
        }
    }

    static {
        // The shared arrays exist before any instance does, because startApp and resetScores write
        // into them.
        System.gc();
        playerNames = new String[2];
        recordNames = new String[3];
        recordTimes = new short[3];
        recordTenths = new byte[3];
    }

    public MainClass() {
        // Screen 15 matches no menu entry, so the first menu selection always counts as a change
        // in MainMenu.
        MainClass.screen = 15;
        // Gives the static methods and the other screens a way to reach this MIDlet.
        MainClass.instance = this;
    }
}
