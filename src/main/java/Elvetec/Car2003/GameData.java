/*
 * Runs a rally race on a 128x128 full-screen canvas through a tick-driven state machine: countdown
 * screens, a stage name card, a start countdown, racing, finishing, then stage and overall
 * results. Each paint queues run() again through callSerially, and run() ends with repaint(), so
 * the two alternate as the frame loop. During a race the map is drawn by scrolling: the previous
 * frame, kept in screenBuffer, is redrawn shifted by the camera delta, and only the strips it no
 * longer covers are filled with 8-pixel cells from the tile map. Most state is static and shared
 * with the car (GameCanvas) and with MainClass (screens, player names, record tables). After each
 * stage simulateRace gives the five computer opponents random times near a per-track table and
 * rebuilds the stage and overall standings; at the end computeRank writes the record table.
 */
package Elvetec.Car2003;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameData extends FullCanvas
  implements RallyConstants, Runnable {
  /**
   * Player car: position in 16.16 fixed point, heading, speed, frame and its own drawing.
   */
  public static GameCanvas car;
  /**
   * Makes paintTrack repaint the whole track instead of reusing the scrolled cache of the last
   * frame.
   */
  public static boolean needsFullRedraw;
  public static byte playerCount;
  public static byte currentPlayer;
  public static byte gameState;
  /**
   * Per-player clock of the current stage: whole seconds, stopping at 70, with thousandths kept in
   * subSeconds.
   */
  public static byte[] secondsRun;
  public static short[] subSeconds;
  /**
   * Championship total per player in whole seconds, with the tenth digit kept separately in
   * tenths.
   */
  public static short[] totalSeconds;
  public static byte[] tenths;
  /**
   * Record table place won by each player at the end, 1 to 3, or 0 for none.
   */
  public static byte[] rankResults;
  public static Image[] sparkImages = new Image[4];
  public static String statusText;
  public static byte[] rawPixelBytes = new byte[3744];
  public static short[] trackScript = new short[469];
  public static Image[] wheelImages = new Image[5];
  public static Image bannerImage;
  public static Image[] digitImages = new Image[10];
  public static Image bonusImage;
  public static Image[] timerDigitImages = new Image[11];
  /**
   * Row of statusBoxes giving the status box colour and position.
   */
  public static byte statusBox;
  public static Random rng = new Random();
  public static byte selectedIndex;
  public static int cameraX;
  public static int cameraY;
  /**
   * Race key handed to the car: 52, 53 or 54, or 0 for none.
   */
  public static byte pendingKey;
  public static byte loadedCourse;
  public static byte courseVariant;
  /**
   * Frame counter for the time-limit box; stays 0 until the limit is reached.
   */
  public static byte penaltyTimer;
  public static boolean showBanner;
  public static byte bannerIndex;
  /**
   * Indexed by bannerIndex; drawBanner reads only the second column.
   */
  public static final short[][] bannerTable = {
    { 0, 0 }, { 1, 0 }, { 2, 0 }, { 0, 90 }, { 3, 0 }, { 4, 0 },
    { 1, 90 }, { 3, 16474 }, { 5, 0 }, { 6, 0 }, { 7, 0 }, { 8, 0 },
    { 6, 8192 }, { 9, 0 }, { 10, 0 }, { 3, 270 }, { 11, 0 }, { 12, 0 },
    { 5, 8192 }, { 0, 8192 }, { 13, 0 }, { 0, 8282 }, { 14, 0 },
    { 15, 0 }, { 16, 0 }, { 1, 8282 }, { 15, 8192 }, { 17, 0 },
    { 18, 0 }, { 11, 16474 }, { 11, 270 }, { 19, 0 }, { 9, 90 },
    { 2, 16474 }, { 20, 0 }, { 10, 90 }, { 21, 0 }, { 8, 270 },
    { 21, 8282 }, { 19, 16384 }, { 22, 0 }, { 23, 0 }, { 9, 8282 },
    { 21, 90 }, { 2, 8192 }, { 24, 0 }, { 7, 8192 }, { 25, 0 },
    { 26, 0 }, { 11, 8192 }, { 27, 0 }, { 3, 8192 }, { 28, 0 },
    { 29, 0 }, { 30, 0 }, { 31, 0 }, { 32, 0 }, { 28, 8192 },
    { 33, 0 }, { 34, 0 }, { 35, 0 }, { 36, 0 }, { 37, 0 }, { 38, 0 } };
  /**
   * 31 palette rows of 16 colours in the 4444 pixel format, addressed as row * 16 + index by the
   * decoders.
   */
  public static short[] paletteLut = new short[496];
  /**
   * 128 by 96 cache of the track area from the last frame; loadBackground also uses its first row
   * as a line buffer.
   */
  public static short[] screenBuffer = new short[12288];
  /**
   * 192 raw 8 by 8 pixel blocks, one for each cell index from 64 to 255.
   */
  public static short[] spritePixels = new short[12288];
  public static int[] sinCosTable = new int[64];
  public static Image[] tileImages = new Image[64];
  public static byte[] lineBuffer = new byte[64];
  public static final byte[] defaultValues = { 80, 0, 0, 0, 0, 80, 80, 80 };
  /**
   * 16 cell shorts for each of the 256 map tile kinds.
   */
  public static short[] mapCells = new short[4096];
  /**
   * Map of 24 by 168 tile indices, each tile 32 pixels square.
   */
  public static byte[] mapTiles = new byte[4032];
  public static Image[] dashImage = new Image[1];
  public static Sound introSound;
  public static Sound outroSound;
  public static Sound raceStartSound;
  public static Sound alarmSound;
  // DirectGraphics manipulations selected by a cell's rotation index
  public static final short[] cellManipulations = { 0, 8192, 16384, 24576, 90,
    8282, 16474, 24666 };
  /**
   * Start (x, y) in map pixels for each of the five tracks.
   */
  public static final short[] trackPositions = { 80, 5312, 280, 5336, 88,
    5272, 72, 5320, 168, 5320 };
  /**
   * Opponent stage times per track as five (seconds, tenths) pairs, lowest time first.
   */
  public static final byte[][] rankTable = {
    { 55, 5, 56, 4, 57, 3, 58, 2, 59, 1 },
    { 58, 9, 59, 8, 60, 7, 61, 6, 62, 5 },
    { 63, 9, 64, 8, 65, 7, 66, 6, 67, 5 },
    { 65, 4, 66, 2, 67, 0, 67, 8, 68, 6 },
    { 66, 5, 67, 1, 67, 7, 68, 3, 68, 9 } };
  public static final String[] opponentNames = { "C Sainz", "R Burds",
    "M Grunl", "S Loube", "C McRea" };
  /**
   * Overall (seconds, tenths) per standings row; playerOrder holds who owns each row.
   */
  public static short[] raceTimes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  /**
   * Opponent id dealt into each of the five stage-time slots.
   */
  public static byte[] shuffledOrder = new byte[5];
  /**
   * Chance out of 101 that a slot takes the opponent being dealt; the last slot always accepts.
   */
  public static final byte[] rankThresholds = { 65, 75, 85, 95, 100 };
  /**
   * Stage (seconds, tenths) of each opponent slot for this stage.
   */
  public static byte[] rankTimes = new byte[10];
  /**
   * Row of each human in the stage table, 15 for none.
   */
  public static byte[] stagePositions = new byte[2];
  /**
   * Set for a player whose stage clock reached 70 s; such a player races no further stages, gets a
   * 600 s overall penalty and no record place.
   */
  public static boolean[] playerEliminated = new boolean[2];
  /**
   * Stage table rows built by simulateRace for drawPlayerResults, with times as (seconds, tenths).
   */
  public static String[] resultNames = new String[7];
  public static byte[] resultTimes = new byte[14];
  public static DirectGraphics directGraphics;

  /**
   * Countdown shared by all timed states; run() lowers it once per frame.
   */
  public static int timerTicks = 0;
  /**
   * Camera movement since the last frame, in pixels.
   */
  private int scrollDx;
  private int scrollDy;
  private int prevCameraX;
  private int prevCameraY;
  private int spareCounter;
  private int spareValue;
  private byte trackIndex;
  private Font headerFont;
  private Font bodyFont;
  private Font titleFont;
  private byte imageSet;
  /**
   * Non-zero while the pause menu is open.
   */
  private byte pauseFlag = 0;
  /**
   * Destination shift, source start and size of the reused cache region for this frame, set by the
   * prepare methods.
   */
  private int clipOffsetX;
  private int clipOffsetY;
  private int viewHeight;
  private int viewWidth;
  private int srcX;
  private int srcY;
  /**
   * Screen offset, count and map start of the cells filling the vertical strip the cache no longer
   * covers; the Y fields do the same for the horizontal strip.
   */
  private int tileOffsetX;
  private int tileCountX;
  private int tileStartX;
  private int tileOffsetY;
  private int tileCountY;
  private int tileStartY;
  /**
   * Manipulation index of the cell last read by readCell or readCellAlt, used by the next draw.
   */
  private byte rotationIndex;
  /**
   * Thousandths added to the race clock per frame on each track.
   */
  private final short[] lapTimeIncrements = { 105, 114, 129, 135, 122 };
  /**
   * When the last frame started, in milliseconds; run() holds each frame to the track's
   * lapTimeIncrements, so the race clock runs with the wall clock.
   */
  private long frameStart;
  /**
   * Camera offset from computeShifts, 0 to 80 in x and 0 to 48 in y.
   */
  private short shiftX;
  private short shiftY;
  /**
   * Set by keyPressed and consumed by run() under the same lock.
   */
  private boolean startRequested;
  /**
   * Opponent ids in the order they are dealt at the next stage.
   */
  private byte[] dealOrder;
  /**
   * Owner id of each overall standings row: 0 to 4 are opponents, 5 and 6 are humans 0 and 1.
   */
  private byte[] playerOrder;
  /**
   * Digits last drawn by drawTimer and drawSpeedometer; -1 forces a redraw.
   */
  private byte lastHundreds;
  private byte lastTensDigit;
  private byte lastOnesDigit;
  private byte lastSpeedHundreds;
  private byte lastSpeedTens;
  private byte lastSpeedOnes;
  /**
   * Requests one repaint of the header panel behind the timer and speedometer.
   */
  private boolean redrawHeader;


  /**
   * Both arrays start in id order. initGame must come after them because it may reset them, and it
   * ends by calling run() once.
   */
  public GameData() {
    dealOrder = new byte[] { 0, 1, 2, 3, 4 };
    playerOrder = new byte[] { 0, 1, 2, 3, 4, 5, 6 };
    initGame();
  }

  /**
   * Returns 0 to bound inclusive: the remainder of nextInt() by bound + 1 lies between -bound and
   * bound, and its sign is dropped. For bound 3 the result is 0 to 3, with 0 reached from both
   * signs.
   */
  public static int randomInt(int bound) {
    int value =  rng.nextInt() % (bound + 1);
    return value < 0 ? -1 * value : value;
  }

  /**
   * Vibrates at frequency 100 for duration ms, only when MainClass.vibrationEnabled is set; if
   * starting throws IllegalStateException, the vibra is stopped instead.
   */
  public static void vibrate(int duration) {
    if (MainClass.vibrationEnabled) {
      try {
        DeviceControl.startVibra(100, duration);
      } catch (IllegalStateException ex) {
        DeviceControl.stopVibra();
      }
    }
  }

  // Two 4-bit palette indices per byte
  public static void decodeNibbles(byte[] packedBytes, short[] pixelBuffer, int paletteRow, int totalPixels, int packedOffset, int pixelOffset) {
    // Each byte gives two pixels from palette row paletteRow, high nibble first: 0x3A writes
    // lut[row*16+3] and then lut[row*16+10]. totalPixels should be even, because every pass writes
    // a pair.
    int pixelIndex = 0;
    int byteIndex = 0;
    while (pixelIndex < totalPixels) {
      int packedValue = packedBytes[packedOffset + byteIndex] & 255;
      pixelBuffer[pixelOffset + pixelIndex + 1] = paletteLut[paletteRow * 16
        + (packedValue & 15)];
      pixelBuffer[pixelOffset + pixelIndex] = paletteLut[paletteRow * 16
        + (packedValue >> 4 & 15)];
      pixelIndex += 2;
      byteIndex++;
    }
  }

  // Eight 3-bit palette indices per three bytes
  public static void decodeTriplets(byte[] tripleBytes, short[] pixelBuffer, int paletteRow, int totalPixels, int packedOffset, int pixelOffset) {
    // Three bytes hold eight 3-bit indices, most significant first, so only the first eight
    // colours of a palette row are reachable. totalPixels should be a multiple of 8; a 48-byte
    // line gives 128 pixels.
    int pixelIndex = 0;
    int byteIndex = 0;
    while (pixelIndex < totalPixels) {
      int firstByte = tripleBytes[packedOffset + byteIndex] & 255;
      int secondByte = tripleBytes[packedOffset + byteIndex + 1] & 255;
      int thirdByte = tripleBytes[packedOffset + byteIndex + 2] & 255;
      pixelBuffer[pixelOffset + pixelIndex + 7] = paletteLut[paletteRow * 16
        + (thirdByte & 7)];
      int bits = thirdByte >> 3;
      pixelBuffer[pixelOffset + pixelIndex + 6] = paletteLut[paletteRow * 16
        + (bits & 7)];
      // Pixel 5: bit 0 of the second byte becomes bit 2, and the top two bits of the third byte
      // become bits 1 and 0.
      pixelBuffer[pixelOffset + pixelIndex + 5] = paletteLut[paletteRow * 16
        + (bits >> 3 & 3 | secondByte << 2 & 4)];
      bits = secondByte >> 1;
      pixelBuffer[pixelOffset + pixelIndex + 4] = paletteLut[paletteRow * 16
        + (bits & 7)];
      bits = bits >> 3;
      pixelBuffer[pixelOffset + pixelIndex + 3] = paletteLut[paletteRow * 16
        + (bits & 7)];
      // Pixel 2: the low two bits of the first byte become bits 2 and 1, and the top bit of the
      // second byte becomes bit 0.
      pixelBuffer[pixelOffset + pixelIndex + 2] = paletteLut[paletteRow * 16
        + (bits >> 3 & 1 | firstByte << 1 & 6)];
      bits = firstByte >> 2;
      pixelBuffer[pixelOffset + pixelIndex + 1] = paletteLut[paletteRow * 16
        + (bits & 7)];
      pixelBuffer[pixelOffset + pixelIndex] = paletteLut[paletteRow * 16
        + (bits >> 3 & 7)];
      pixelIndex += 8;
      byteIndex += 3;
    }
  }

  /**
   * Plays once, and only while MainClass.soundEnabled is set.
   */
  public static void playSound(Sound sound) {
    if (MainClass.soundEnabled) {
      sound.play(1);
    }
  }

  /**
   * Adds on the horizontal map circle of 768 pixels, which is 24 map columns of 32. Only one wrap
   * is applied, so a must be 0 to 767 and b below 768: wrapAdd(764, 8) gives 4.
   */
  public static int wrapAdd(int a, int b) {
    int value = a + b;
    if (value >= 24 * 32)
      value -= 24 * 32;
    return value;
  }

  /**
   * Inverse of wrapAdd on the same 768-pixel circle: wrapSub(4, 8) gives 764.
   */
  public static int wrapSub(int a, int b) {
    int value = a - b;
    if (value < 0)
      value += 24 * 32;
    return value;
  }

  /**
   * Fonts are rebuilt, and directGraphics is cleared so that the next paint takes a new handle.
   */
  private void initGame() {
    headerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
    titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    directGraphics = null;
    // State 0 needs only the first background set. Any other state starts a new championship:
    // totals, ranks, standings and both player flags are cleared, course 0 is loaded, and
    // resetRound enters the stage intro.
    if (gameState == 0) {
      imageSet = 0;
    } else {
      GameCanvas.baseSurface = 15;
      loadedCourse = 15;
      courseVariant = 15;
      totalSeconds[1] = 0;
      totalSeconds[0] = 0;
      tenths[1] = 0;
      tenths[0] = 0;
      trackIndex = 0;
      currentPlayer = 0;
      showBanner = false;
      // 15 matches no row, so with one player the second highlight in drawPlayerResults never
      // applies.
      stagePositions[1] = 15;
      playerEliminated[0] = false;
      playerEliminated[1] = false;
      car.animating = false;
      car.flipping = false;
      car.blinking = false;
      for (int i = 0; i < 7; i++) {
        if (i < 5)
          dealOrder[i] = (byte) i;
        playerOrder[i] = (byte) i;
        raceTimes[i * 2] = 0;
        raceTimes[i * 2 + 1] = 0;
      }
      MainClass.instance.setCourse(trackIndex);
      resetRound();
    }
    // One direct step of the state machine; the repaint it requests keeps the loop going through
    // callSerially.
    run();
  }

  private void switchScreen(byte screenIndex) {
    MainClass.instance.switchScreen(screenIndex);
  }

  /**
   * Puts the car at the (x, y) start pair of the current track and centres the camera logic on it.
   * Setting prevCamera equal to the camera makes the first scroll delta zero.
   */
  private void resetRound() {
    car.placeAt(trackPositions[trackIndex * 2], trackPositions[trackIndex * 2 + 1]);
    computeCameraPosition();
    prevCameraX = cameraX;
    prevCameraY = cameraY;
    scrollDx = 0;
    scrollDy = 0;
    GameCanvas.trackPos = 0;
    secondsRun[currentPlayer] = 0;
    subSeconds[currentPlayer] = 0;
    stagePositions[currentPlayer] = 15;
    // -1 is never a digit, so the next drawSpeedometer and drawTimer calls redraw every digit
    // instead of skipping unchanged ones.
    lastHundreds = -1;
    lastTensDigit = -1;
    lastOnesDigit = -1;
    lastSpeedHundreds = -1;
    lastSpeedTens = -1;
    lastSpeedOnes = -1;
    car.spinMode = 0;
    car.steerMode = 0;
    car.inSpin = false;
    penaltyTimer = 0;
    imageSet = 1;
    // Enters state 2, the name card run by showIntroText, for stageTimes[1] ticks.
    timerTicks = stageTimes[1];
    gameState = 2;
  }
		
  /**
   * Streams a 128x128 picture one row at a time through lineBuffer and the first row of
   * screenBuffer, so the whole image is never in memory. imageSet 0 reads 48-byte rows of 3-bit
   * pixels, other sets read 64-byte rows of 4-bit pixels, and both use palette row imageSet + 1.
   * Because it overwrites screenBuffer, the track needs a full redraw afterwards. Any exception,
   * including a missing resource, ends the drawing silently with only the rows already done.
   */
  private void loadBackground() {
    int row=0;
    int paletteRow = imageSet+1;
    try {
      System.gc();
      InputStream stream;
      if (imageSet == 0) {
        stream = new Object().getClass().getResourceAsStream("/Elvetec/Car2003/Images/topgam.bin");
      } else {
        stream = new Object().getClass().getResourceAsStream("/Elvetec/Car2003/Images/screen-csainz.bin");
      }
      do {
        if (imageSet == 0) {
          MainClass.readBytes(lineBuffer, stream, 1, 48);
          decodeTriplets(lineBuffer, screenBuffer, paletteRow, 128, 0, 0);
        } else {
          MainClass.readBytes(lineBuffer, stream, 1, 64);
          decodeNibbles(lineBuffer, screenBuffer, paletteRow, 128, 0, 0);
        }
        directGraphics.drawPixels(screenBuffer, false,
          0, 128, 0, row++, 128, 1, 0, 4444);
      } while (row < 128);
      stream.close();
      System.gc();
    } catch (Exception e) {
    }
  }

  // Main loop
  public void run() {
    long wait = frameStart + lapTimeIncrements[trackIndex] - System.currentTimeMillis();
    if (wait > 0) {
      try {
        Thread.sleep(wait);
      } catch (InterruptedException e) {
      }
    }
    frameStart = System.currentTimeMillis();
    // Nothing advances while paused, but repaint is still requested, so paint can show the menu
    // and the callSerially loop keeps running.
    if (pauseFlag == 0) {
      synchronized (this) {
        // A key pressed in a timed state sets the countdown to 1, so the handler below reaches
        // zero this tick and the screen is skipped. tickRace ignores timerTicks.
        if (startRequested) {
          startRequested = false;
          timerTicks = 1;
        }
      }
      
      // State 0 goes to 1, 1 goes to screen 6 via MainClass, 2 to 4, 4 to 7, 5 to 2 for the
      // second player or else to 3, 3 to 6, and 6 to 2 for the next track or else to screen 5
      // or 6.
      if (gameState == 6) {
        nextTrack();
      } else if (gameState == 4) {
        playRaceIntro();
      } else if (gameState == 5) {
        finishRace();
      } else if (gameState == 2) {
        showIntroText();
      } else if (gameState == 3) {
        waitNextRound();
      } else if (gameState == 0) {
        endOutro();
      } else if (gameState == 1) {
        endIntro();
      } else if (gameState == 7) {
        tickRace();
      }
    }
    repaint();
  }

  private void tickRace() {
    updateTimers();
    car.update();
    updateCamera();
  }
		
  /**
   * Counts down the stageTimes[4] ticks set by endOutro. The intro sound starts three ticks in; at
   * zero it is stopped and released before leaving through MainClass.switchScreen.
   */
  private void endIntro() {
    timerTicks--;
    if (timerTicks == 0) {
      introSound.stop();
      introSound = null;
      switchScreen((byte) 6);
    } else if (timerTicks == stageTimes[4] - 3) {
      playSound(introSound);
    }
  }

  /**
   * The outro sound starts once the count is three below stageTimes[0]. At zero the sound is
   * released and state 1 begins with a fresh stageTimes[4] count.
   */
  private void endOutro() {
    timerTicks--;
    if (timerTicks == 0) {
      imageSet = 1;
      outroSound.stop();
      outroSound = null;
      gameState = 1;
      timerTicks = stageTimes[4];
    } else if (timerTicks == stageTimes[0] - 3) {
      playSound(outroSound);
    }
  }

  /**
   * State 3, the stage table. At zero, state 6 starts with stageTimes[3] ticks, the same length
   * drawResultsTable uses to reveal its rows.
   */
  private void waitNextRound() {
    timerTicks--;
    if (timerTicks == 0) {
      timerTicks = stageTimes[3];
      imageSet = 1;
      gameState = 6;
    }
  }

  /**
   * Leaving the name card: loadBackground has overwritten screenBuffer, so needsFullRedraw makes
   * paintTrack rebuild the whole track. redrawHeader repaints the header panel once, and
   * statusBox 0 picks the status box style for raceMessages[0] during state 4.
   */
  private void showIntroText() {
    timerTicks--;
    if (timerTicks == 0) {
      timerTicks = stageTimes[2];
      statusText = raceMessages[0];
      statusBox = 0;
      needsFullRedraw = true;
      redrawHeader = true;
      gameState = 4;
    }
  }

  /**
   * Runs when the finish countdown ends. It banks the stage time into the player's total, then
   * either lets the second player race the same stage or closes the stage.
   */
  private void finishRace() {
    timerTicks--;
    if (timerTicks == 0) {
      if (secondsRun[currentPlayer] == 70) {
        // Flag DNF
        playerEliminated[currentPlayer] = true;
      }
      // subSeconds / 100 is the tenth digit. Example: a total of 65 s 7 tenths plus a 58 s run
      // with subSeconds 450 gives tenths 11, which carries to 124 s 1 tenth.
      totalSeconds[currentPlayer] += secondsRun[currentPlayer];
      tenths[currentPlayer] += subSeconds[currentPlayer] / 100;
      if (tenths[currentPlayer] >= 10) {
        tenths[currentPlayer] -= 10;
        totalSeconds[currentPlayer]++;
      }
      // Player 1 is skipped when already flagged, so the stage then ends after player 0.
      if (playerCount == 2 && currentPlayer == 0 && !playerEliminated[1]) {
        // continue second player
        currentPlayer = 1;
        resetRound();
      } else {
        simulateRace();
        // These stageTimes[3] ticks also drive the one-row-per-tick reveal in drawPlayerResults.
        timerTicks = stageTimes[3];
        imageSet = 1;
        gameState = 3;
      }
    }
  }

  /**
   * State 4 countdown from the stageTimes[2] set in showIntroText; the start sound plays three
   * ticks in, and racing begins at zero. keyPressed never sets startRequested in this state, so it
   * cannot be skipped.
   */
  private void playRaceIntro() {
    timerTicks--;
    if (timerTicks == 0) {
      gameState = 7;
    } else if (timerTicks == stageTimes[2] - 3) {
      playSound(raceStartSound);
    }
  }

  /**
   * State 6, the overall standings. At zero the next track is chosen. The championship ends after
   * track 5, or once every human is flagged by the time limit.
   */
  private void nextTrack() {
    timerTicks--;
    if (timerTicks == 0) {
      trackIndex++;
      if (trackIndex==5 || ((playerCount==2) && playerEliminated[0] && playerEliminated[1])
       || ((playerCount==1) && playerEliminated[0])) {
        // computeRank may insert player 0 into the record table; any non-zero place saves the
        // records and leaves through screen 5.
        rankResults[0] = computeRank((byte) 0);
        if (playerCount == 1) {
          if(rankResults[0]!=0) {
            MainClass.instance.saveRecords(0);
            switchScreen((byte) 5);
            return;
          }
        } else {
          rankResults[1] = computeRank((byte) 1);
          // Player 1 is inserted after player 0. If player 1 took player 0's place or a better
          // one, player 0 has moved down a row: places 2 and 1 become 3 and 1. A player pushed
          // past place 3 has left the table and gets 0.
          if (rankResults[1] <= rankResults[0] && rankResults[1] != 0) {
            rankResults[0]++;
            if(rankResults[0]>3)
              rankResults[0] = 0;
          }
          if(rankResults[0]!=0 || rankResults[1]!=0) {
            MainClass.instance.saveRecords(0);
            switchScreen((byte) 5);
            return;
          }
        }
        // No record was set, so leave through screen 6.
        switchScreen((byte) 6);
      } else {
        MainClass.instance.setCourse(trackIndex);
        // Player 0 starts the track unless two are playing and player 0 is flagged.
        if (((playerCount == 1) ) || (!( playerEliminated[0]))) {
          currentPlayer = 0;
        } else {
          currentPlayer = 1;
        }
        resetRound();
      }
    }
  }

  /**
   * The deltas are taken before wrapping, so crossing the map edge gives a small delta rather than
   * a 768-pixel jump. Once the car has finished the camera is frozen and nothing scrolls.
   */
  private void updateCamera() {
    computeCameraPosition();
    if (car.finished) {
      scrollDx = 0;
      scrollDy = 0;
    } else {
      scrollDx = cameraX - prevCameraX;
      scrollDy = cameraY - prevCameraY;
    }
    // Wrap the camera around the map and move the car with it (16.16 fixed point)
    if (cameraX >= 768) {
      cameraX -= 768;
      car.posX -= 768 << 16;
    } else if (cameraX < 0) {
      cameraX += 768;
      car.posX += 768 << 16;
    }
    // The map is 168 rows of 32 pixels (4032 / 24), which is 5376 pixels high. Only moving above
    // the top wraps vertically.
    if (cameraY < 0) {
      cameraY += 5376;
      car.posY += 5376 << 16;
    }
    prevCameraX = cameraX;
    prevCameraY = cameraY;
  }

  /**
   * prevHeading10 trails car.heading10 on a 320-step circle. It turns at most 6 steps per frame
   * the shorter way round and snaps once closer than 6. Example: heading 10 and previous 300 give
   * diff 290, which is over 160, so the short way is 30 steps upward; previous becomes 306, then
   * 312, 318, 4 and so on.
   */
  private void computeCameraPosition() {
    byte isLeft = 0;
    int diff = car.heading10 - car.prevHeading10;
    if (diff < 0) {
      diff = -diff;
      isLeft = 1;
    }
    if (diff > 160)
      diff = 320 - diff;
    else
      isLeft ^= 1;
    if (diff < 6) {
      car.prevHeading10 = car.heading10;
    } else if (isLeft != 0) {
      car.prevHeading10 += 6;
      if (car.prevHeading10 >= 320)
        car.prevHeading10 -= 320;
    } else {
      car.prevHeading10 -= 6;
      if (car.prevHeading10 < 0)
        car.prevHeading10 += 320;
    }
    // The lagging heading sets where on screen the car sits. offY adds 32 because the track area
    // starts 32 pixels down, below the header.
    computeShifts(car.prevHeading10);
    int offX = 16 + shiftX;
    int offY = 16 + shiftY + 32;
    // Once finished the camera stays put, and only the car's screen position changes.
    if (!car.finished) {
      cameraX = (car.posX >> 16) - 8
        - GameCanvas.spriteOffsets[car.frame * 2]
        - offX;
      cameraY = (car.posY >> 16) - 8
        - GameCanvas.spriteOffsets[(car.frame * 2) + 1]
        - offY;
    }
    car.screenX = (short) ((car.posX >> 16) - cameraX);
    car.screenY = (short) ((car.posY >> 16) - cameraY);
  }

  /**
   * Splits the 320-step circle into four 80-step quarters. In each quarter one shift is held and
   * the other changes linearly, so (shiftX, shiftY) runs round the edges of an 80 by 48 rectangle
   * with no jump between quarters. Example: angle 100 is quarter 1 with remainder 20, giving
   * shiftX 0 and shiftY 20 * 60 / 100 = 12; angle 0 gives shiftX 80 and shiftY 0.
   */
  private void computeShifts(short angle) {
    int axisStep = 80;
    short incrementX = (short) (8000 / axisStep);
    short incrementY = (short) (4800 / axisStep);
    int i = 0;
    while (i < 4 && (angle >= (i + 1) * axisStep)) {
      i++;
    }
    short  remainder = (short) (angle % axisStep);
    if (i == 0) {
      shiftX = (short) ((axisStep - remainder) * incrementX / 100);
      shiftY = 0;
    } else if (i == 1) {
      shiftX = 0;
      shiftY = (short) (remainder * incrementY / 100);
    } else if (i == 2) {
      shiftX = (short) (remainder * incrementX / 100);
      shiftY = (short) ((axisStep - 1) * incrementY / 100);
    } else {
      shiftX = (short) ((axisStep - 1) * incrementX / 100);
      shiftY = (short) ((axisStep - remainder) * incrementY / 100);
    }
  }

  /**
   * subSeconds counts thousandths, and each frame adds the track's lapTimeIncrements value: on
   * track 0 one race second passes every 1000 / 105, about 9.5 frames. The clock stops when the
   * car finishes and at 70 whole seconds.
   */
  private void updateTimers() {
    if (secondsRun[currentPlayer] < 70) {
      if (!car.finished) {
        subSeconds[currentPlayer] += lapTimeIncrements[trackIndex];
        if (subSeconds[currentPlayer] >= 1000) {
          subSeconds[currentPlayer] -= 1000;
          secondsRun[currentPlayer]++;
        }
      }
    } else {
      // Past the limit, penaltyTimer cycles from 13 down to 2 and back, a 12-frame period. paint
      // shows the raceMessages[2] box while it is above 9 and plays the alarm when it is 13.
      if (penaltyTimer == 0) {
        // 70 seconds is the time limit
        penaltyTimer = 13;
        statusBox = 2;
        statusText = raceMessages[2];
      } else {
        penaltyTimer--;
        if (penaltyTimer == 1) {
          penaltyTimer = 13;
        }
      }
    }
  }

  /**
   * x is a map pixel column and y a tile row. The signed byte is returned as 0 to 255.
   */
  private int lookupTile(int x, int y) {
    int cellIndex = mapTiles[y * 24 + x / 32];
    if (cellIndex < 0)
      cellIndex += 256;
    return cellIndex;
  }

  /**
   * Here x is already a tile column and y a map pixel row.
   */
  private int lookupTileRow(int x, int y) {
    int cellIndex = mapTiles[y / 32 * 24 + x];
    if (cellIndex < 0)
      cellIndex += 256;
    return cellIndex;
  }

  /**
   * Each 32-pixel tile is 4 by 4 cells of 8 pixels, stored as 16 shorts per tile index. y must
   * already be the cell row times 4, and x is a pixel column. Bits 5 to 7 of the short give
   * rotationIndex and bits 8 to 15 the cell: 0x1A60 gives rotationIndex 3 and cell 26.
   */
  private int readCell(int x, int y, int index) {
    int column = x % 32 / 8;
    short value = (short) (mapCells[index * 4 * 4 + y + column] >> 5);
    rotationIndex = (byte) (value & 7);
    return (short) (value >> 3) & 255;
  }

  /**
   * Same decoding with the roles swapped: x is the cell column 0 to 3 and y a map pixel row.
   */
  private int readCellAlt(int x, int y, int index) {
    int row = y % 32 / 8 * 4;
    short value = (short) (mapCells[index * 4 * 4 + row + x] >> 5);
    rotationIndex = (byte) (value & 7);
    return (short) (value >> 3) & 255;
  }

  /**
   * A full redraw paints 17 by 13 cells, which covers 128 by 96 pixels at any 8-pixel
   * misalignment. -cameraX % 8 is 0 to -7, the part of the first cell left of the screen. The
   * result is read back into screenBuffer as the cache for the next frame.
   */
  private void paintTrack(Graphics graphics) {
    if (needsFullRedraw) {
      drawTileRows(cameraX - cameraX % 8,
        cameraY - cameraY % 8 + 32, 17, 13, -cameraX % 8,
        -cameraY % 8 + 32, directGraphics, graphics);
      directGraphics.getPixels(screenBuffer, 0, 128, 0, 32, 128, 96,
        4444);
      needsFullRedraw = false;
    } else if (gameState != 4) {
      viewHeight = 96 - Math.abs(scrollDy);
      viewWidth = 128 - Math.abs(scrollDx);
      if (scrollDx <= 0) { // map to left
        prepareHorizontalLeft();
        if (scrollDy <= 0) { // map to up
          prepareVerticalUp();
          drawScreenBuffer();
          drawTileColumns(tileStartX, tileStartY, tileCountX, 13,
            tileOffsetX, tileOffsetY + 32, directGraphics, graphics);
          drawTileRows(tileStartX + tileCountX * 8, tileStartY,
            17 - tileCountX, tileCountY,
            tileOffsetX + tileCountX * 8, tileOffsetY + 32,
            directGraphics, graphics);
          // renderEffects draws before the read-back, so its output stays in screenBuffer and
          // scrolls with the map. The car, sparks and HUD drawn later in paint are not kept.
          car.renderEffects();
          directGraphics.getPixels(screenBuffer, 0, 128, 0, 32, 128,
            96, 4444);
        } else if (scrollDy > 0) { // map to down
          prepareVerticalDown();
          drawScreenBuffer();
          drawTileColumns(tileStartX,
            cameraY - cameraY % 8 + 32, tileCountX, 13,
            tileOffsetX, -cameraY % 8 + 32, directGraphics, graphics);
          drawTileRows(tileStartX + tileCountX * 8, tileStartY,
            17 - tileCountX, tileCountY,
            tileOffsetX + tileCountX * 8, tileOffsetY + 32,
            directGraphics, graphics);
          car.renderEffects();
          directGraphics.getPixels(screenBuffer, 0, 128, 0, 32, 128,
            96, 4444);
        } else {
          // No vertical movement: the cache is copied without a vertical shift, and only the side
          // strip is filled.
          srcY = 0;
          clipOffsetY = 0;
          drawScreenBuffer();
          drawTileColumns(tileStartX,
            cameraY - cameraY % 8 + 32, tileCountX, 13,
            tileOffsetX, -cameraY % 8 + 32, directGraphics, graphics);
          car.renderEffects();
          directGraphics.getPixels(screenBuffer, 0, 128, 0, 32, 128,
            96, 4444);
        }
      } else if (scrollDx > 0) { // map to right
        prepareHorizontalRight();
        if (scrollDy < 0) { // map to up
          prepareVerticalUp();
          drawScreenBuffer();
          drawTileColumns(tileStartX, tileStartY, tileCountX, 13,
            tileOffsetX, tileOffsetY + 32, directGraphics, graphics);
          drawTileRows(cameraX - cameraX % 8, tileStartY,
            17 - tileCountX, tileCountY, -cameraX % 8,
            tileOffsetY + 32, directGraphics, graphics);
          car.renderEffects();
          directGraphics.getPixels(screenBuffer, 0, 128, 0, 32, 128,
            96, 4444);
        } else if (scrollDy > 0) { // map to down
          prepareVerticalDown();
          drawScreenBuffer();
          drawTileColumns(tileStartX,
            cameraY - cameraY % 8 + 32, tileCountX, 13,
            tileOffsetX, -cameraY % 8 + 32, directGraphics, graphics);
          drawTileRows(cameraX - cameraX % 8, tileStartY,
            17 - tileCountX, tileCountY,
            -cameraX % 8,
            tileOffsetY + 32, directGraphics, graphics);
          car.renderEffects();
          directGraphics.getPixels(screenBuffer, 0, 128, 0, 32, 128,
            96, 4444);
        } else {
          srcY = 0;
          clipOffsetY = 0;
          drawScreenBuffer();
          drawTileColumns(tileStartX,
            cameraY - cameraY % 8 + 32, tileCountX, 13,
            tileOffsetX, -cameraY % 8 + 32, directGraphics, graphics);
          car.renderEffects();
          directGraphics.getPixels(screenBuffer, 0, 128, 0, 32, 128,
            96, 4444);
        }
      } else if (scrollDy < 0) {
        prepareVerticalUp();
        srcX = 0;
        clipOffsetX = 0;
        drawScreenBuffer();
        drawTileRows(cameraX - cameraX % 8, tileStartY, 17,
          tileCountY, -cameraX % 8, tileOffsetY + 32,
          directGraphics, graphics);
        car.renderEffects();
        directGraphics.getPixels(screenBuffer, 0, 128, 0, 32, 128, 96,
          4444);
      } else if (scrollDy > 0) {
        prepareVerticalDown();
        srcX = 0;
        clipOffsetX = 0;
        drawScreenBuffer();
        drawTileRows(cameraX - cameraX % 8, tileStartY, 17, tileCountY,
          -cameraX % 8, tileOffsetY + 32, directGraphics, graphics);
        car.renderEffects();
        directGraphics.getPixels(screenBuffer, 0, 128, 0, 32, 128, 96,
          4444);
      }
    }
  }

  /**
   * Camera moved left: the old pixels shift right by -scrollDx, and the filling cells start at the
   * cell holding cameraX. Example: cameraX 100 and scrollDx -3 give tileOffsetX -4 and tileCountX
   * (4 + 3 + 7) / 8 = 1, covering screen x -4 to 3 from map x 96.
   */
  private void prepareHorizontalLeft() {
    srcX = 0;
    clipOffsetX = -scrollDx;
    tileOffsetX = -cameraX % 8;
    tileCountX = (-tileOffsetX - scrollDx + 7) / 8;
    tileStartX = wrapSub(cameraX, -tileOffsetX);
  }

  /**
   * Camera moved right: the cache is read from scrollDx onward, and the strip from viewWidth up to
   * 127 is filled from the last cell boundary at or before viewWidth. viewWidth must already be
   * set. Example: cameraX 101 and scrollDx 3 give viewWidth 125, edge 3, tileOffsetX 3 + 15 * 8 =
   * 123, and one cell from map x 224.
   */
  private void prepareHorizontalRight() {
    srcX = scrollDx;
    clipOffsetX = 0;
    int edge = 8 - (cameraX % 8);
    tileOffsetX = edge + (viewWidth - edge) / 8 * 8;
    tileCountX = (128 - tileOffsetX + 7) / 8;
    tileStartX = wrapAdd(cameraX, tileOffsetX);
  }

  /**
   * Vertical counterpart of prepareHorizontalLeft. tileStartY adds 32 because the track area
   * begins 32 pixels below the camera's map row.
   */
  private void prepareVerticalUp() {
    srcY = 0;
    clipOffsetY = -scrollDy;
    tileOffsetY = -cameraY % 8;
    tileCountY = (-tileOffsetY - scrollDy + 7) / 8;
    tileStartY = cameraY + tileOffsetY + 32;
  }

  /**
   * Vertical counterpart of prepareHorizontalRight over the 96-pixel-high area; viewHeight must
   * already be set by paintTrack.
   */
  private void prepareVerticalDown() {
    srcY = scrollDy;
    clipOffsetY = 0;
    int edge = 8 - (cameraY % 8);
    tileOffsetY = edge + (viewHeight - edge) / 8 * 8;
    tileCountY = (96 - tileOffsetY + 7) / 8;
    tileStartY = cameraY + tileOffsetY + 32;
  }

  // Redraws the still visible part of the previous frame at its scrolled position
  private void drawScreenBuffer() {
    // Copies viewWidth by viewHeight pixels from (srcX, srcY) of the 128-wide cache to
    // (clipOffsetX, 32 + clipOffsetY). On a moved axis either the source or the destination offset
    // is non-zero, never both.
    directGraphics.drawPixels(screenBuffer,false,srcX+(srcY*128),128, clipOffsetX, clipOffsetY + 32, viewWidth, viewHeight, 0, 4444);
  }

  /**
   * Paints rowCount rows of tileCount 8-pixel cells from map point (tileX, tileY) at screen point
   * (pixelX, pixelY). Map x wraps at 768 for each cell; map y does not wrap, so it must stay
   * inside the 168 map rows.
   */
  private void drawTileRows(int tileX,
                        int tileY, int tileCount, int rowCount, int pixelX,
                        int pixelY, DirectGraphics directGraphics,
                        Graphics graphics) {
    int mapX = tileX;
    int mapY = tileY;
    int spriteX = pixelX;
    int spriteY = pixelY;
    for (int y = 0; y < rowCount; y++) {
      int rowStartX = mapX;
      int rowStartSpriteX = spriteX;
      int screenY = mapY / 32;
      int cellOffset = (mapY % 32 / 8) * 4;
      for (int col = 0; col < tileCount; col++) {
        int cellIndex = readCell(mapX, cellOffset, lookupTile(mapX, screenY));
        try {
          // Cells below 64 are images: a zero manipulation uses plain Graphics.drawImage, and any
          // other goes through DirectGraphics.
          if (cellIndex < 64) {
            if (cellManipulations[rotationIndex] == 0) {
              graphics.drawImage(tileImages[cellIndex],
                spriteX, spriteY, 0);
            } else {
              directGraphics.drawImage(tileImages[cellIndex], spriteX, spriteY, 0,
                cellManipulations[rotationIndex]);
            }
          } else {
            // Cells from 64 on are raw 8x8 pixel blocks
            directGraphics.drawPixels(spritePixels, false,
              (cellIndex - 64) * 8 * 8, 8, spriteX, spriteY,
              8, 8, cellManipulations[rotationIndex], 4444);
          }
        } catch (RuntimeException e) {
        }
        // Also reached when a cell failed to draw: a RuntimeException in the try skips only that
        // cell, while the map lookups stay outside it.
        spriteX += 8;
        mapX = wrapAdd(mapX, 8);
      }
      spriteY += 8;
      mapY += 8;
      spriteX = rowStartSpriteX;
      mapX = rowStartX;
    }
  }

  /**
   * Column-major twin of drawTileRows: tileCount columns, each colCount cells high, used for the
   * side strip. cellRow is the cell column inside the tile and is passed as readCellAlt's x.
   */
  private void drawTileColumns(int tileStartX, int tileStartY,
                        int tileCount, int colCount, int startPixelX,
                        int startPixelY, DirectGraphics directGraphics,
                        Graphics graphics) {
    int tileX = tileStartX;
    int tileY = tileStartY;
    int spriteX = startPixelX;
    int spritePixelY = startPixelY;
    for (int col = 0; col < tileCount; col++) {
      int mapY = tileY;
      int spriteMapY = spritePixelY;
      int mapX = tileX / 32;
      int cellRow = tileX % 32 / 8;
      for (int row = 0; row < colCount; row++) {
        int mapTileIndex = lookupTileRow(mapX, tileY);
        mapTileIndex = readCellAlt(cellRow, tileY, mapTileIndex);
        try {
          if (mapTileIndex < 64) {
            if (cellManipulations[rotationIndex] == 0) {
              graphics.drawImage(tileImages[mapTileIndex],
                      spriteX, spritePixelY, 0);
            } else {
              directGraphics.drawImage(tileImages[mapTileIndex], spriteX, spritePixelY, 0,
      cellManipulations[rotationIndex]);
            }
          } else {
            // Cells from 64 on are raw 8x8 pixel blocks
            directGraphics.drawPixels(spritePixels, false,
              (mapTileIndex - 64) * 8 * 8, 8, spriteX, spritePixelY,
              8, 8, cellManipulations[rotationIndex], 4444);
          }
        } catch (RuntimeException e) {
        }
        spritePixelY += 8;
        tileY += 8;
      }
      spriteX += 8;
      tileX = wrapAdd(tileX, 8);
			spritePixelY = spriteMapY;
      tileY = mapY;
    }
  }
  
  /**
   * bannerImage is drawn with the manipulation from the second column of its bannerTable row.
   */
  private void drawBanner() {
    if (showBanner) {
      directGraphics.drawImage(bannerImage, 56, 56, 0,
        bannerTable[bannerIndex][1]);
    }
  }

  /**
   * Scales car.speed so that 17408 maps to 200: speed 8704 shows 100. A digit is drawn only when
   * it changed, so each image must fully cover the one before it. The value must stay below 1000
   * to index digitImages.
   */
  private void drawSpeedometer(Graphics graphics) {
    short speedKmh = (short) (car.speed * 200 / 17408);
    int baseX = 106;
    byte hundreds = (byte) (speedKmh / 100);
    if (hundreds != lastSpeedHundreds) {
      directGraphics.drawImage(digitImages[hundreds],
        baseX, 8, 0, 0);
      lastSpeedHundreds = hundreds;
    }
    short tensX = (short)(baseX + 5);
    short lowerPart= (short)(speedKmh % 100);
    byte tens = (byte) (lowerPart / 10);
    if (tens != lastSpeedTens) {
      graphics.drawImage(digitImages[tens], tensX, 8, 0);
      lastSpeedTens = tens;
    }
    short ones = (short)(lowerPart % 10);
    short onesX = (short)(tensX + 5);
    if (ones != lastSpeedOnes) {
      graphics.drawImage(digitImages[ones], onesX, 8, 0);
      lastSpeedOnes = (byte) ones;
    }
  }

  /**
   * Seconds show as two digits at x 67 and 74 and the tenth digit at x 90, with the same
   * redraw-on-change caching. secondsRun stops at 70, so the tens digit stays in range.
   */
  private void drawTimer(Graphics graphics) {
    int baseX = 90;
    byte hundredsDigit = (byte) (subSeconds[currentPlayer] / 100);
    if (hundredsDigit != lastHundreds) {
      graphics.drawImage(timerDigitImages[hundredsDigit],
        baseX, 8, 0);
      lastHundreds = hundredsDigit;
    }
    short tensX = (short)(baseX - 23);
    byte tensDigit = (byte) (secondsRun[currentPlayer] / 10);
    if (tensDigit != lastTensDigit) {
      graphics.drawImage(timerDigitImages[tensDigit],
        tensX, 8, 0);
      lastTensDigit = tensDigit;
    }
    byte onesDigit = (byte) (secondsRun[currentPlayer] % 10);
    short onesX = (short)(tensX+7);
    if (onesDigit != lastOnesDigit) {
      graphics.drawImage(timerDigitImages[onesDigit], onesX, 8, 0);
      lastOnesDigit = onesDigit;
    }
  }

  // Returns the record table place (1 to 3) reached by the player, or 0
  private byte computeRank(byte player) {
    // Tries the three record slots from the best. A total beats slot k with fewer seconds, or with
    // equal seconds and no more tenths, so a tie goes above the existing entry. Example: records
    // 120.5, 130.0 and 140.2 with a total of 130 s 0 tenths give place 2.
    if (playerEliminated[player]) {
      return 0;
    } else if (totalSeconds[player] >= MainClass.recordTimes[0]
      && (totalSeconds[player] != MainClass.recordTimes[0]
      || tenths[player] > MainClass.recordTenths[0])) {
      if (totalSeconds[player] >= MainClass.recordTimes[1]
        && (totalSeconds[player] != MainClass.recordTimes[1]
        || tenths[player] > MainClass.recordTenths[1])) {
        if (totalSeconds[player] >= MainClass.recordTimes[2]
          && (totalSeconds[player] != MainClass.recordTimes[2]
          || tenths[player] > MainClass.recordTenths[2])) {
          return 0;
        } else {
          recordResult((byte) 2, player);
          return 3;
        }
      } else {
        recordResult((byte) 1, player);
        return 2;
      }
    } else {
      recordResult((byte) 0, player);
      return 1;
    }
  }

  /**
   * Names under three characters are padded with spaces to three; longer names are kept whole.
   * Entries from place downward move one slot lower, and the last one is dropped.
   */
  private void recordResult(byte place, byte player) {
    String nameA = MainClass.playerNames[player];
    String nameB = "   ";
    if (MainClass.playerNames[player].length() < 3) {
      nameB = new String(nameB.toCharArray(), 0, 3 - nameA.length());
      nameA = MainClass.playerNames[player].concat(nameB);
    }
    for (int i = 2; i > place; i--) {
      MainClass.recordTimes[i] = MainClass.recordTimes[i - 1];
      MainClass.recordTenths[i] = MainClass.recordTenths[i - 1];
      MainClass.recordNames[i] = MainClass.recordNames[i - 1];
    }
    MainClass.recordTimes[place] = totalSeconds[player];
    MainClass.recordTenths[place] = tenths[player];
    MainClass.recordNames[place] = nameA;
  }

  private void simulateRace() {
    // stage times of the 5 opponents, randomly varied
    for (int i = 0; i < 5; i++) {
      rankTimes[i * 2] = rankTable[trackIndex][i * 2];
      // randomInt(1) picks the sign and randomInt(3) the size, so each tenth moves by up to 3
      // either way, and the seconds change when it leaves 0 to 9.
      rankTimes[(i * 2) + 1] = randomInt(1) == 0
        ? (byte) (rankTable[trackIndex][(i * 2) + 1] - randomInt(3))
        : (byte) (rankTable[trackIndex][(i * 2) + 1] + randomInt(3));
      if (rankTimes[(i * 2) + 1] < 0) {
        rankTimes[(i * 2) + 1] += 10;
        rankTimes[i * 2]--;
      }
      if (rankTimes[(i * 2) + 1] > 9) {
        rankTimes[(i * 2) + 1] -= 10;
        rankTimes[i * 2]++;
      }
    }
    // 15 marks a slot not yet dealt.
    for (int i = 0; i < 5; i++) {
      shuffledOrder[i] = 15;
    }
    // deal the opponents randomly onto the stage times
    for (byte i = 0; i < 5; i++) {
			// Slots are tried in order, and slot j accepts with chance rankThresholds[j] in 101.
			// Slot 0, the lowest time, takes the current opponent 65 times in 101, and retries go
			// on until some empty slot accepts. The new order replaces dealOrder, so the
			// opponent in slot 0 is dealt first at the next stage and is likely to get it again.
			boolean randomAssigned = false;
			while (!randomAssigned) {
				for (byte j = 0; j < 5; j++) {
					if (shuffledOrder[j] == 15 && randomInt(100) < rankThresholds[j]) {
						shuffledOrder[j] = dealOrder[i];
						randomAssigned = true;
						break;
					}
				}
			}
		}
		
		for (byte i = 0; i < 5; i++) {
			dealOrder[i] = shuffledOrder[i];
		}
    // Adds this stage to each overall row in playerOrder order. A flagged human gets an extra 600
    // seconds, which pushes them down the overall table.
    for (int i = 0; i < playerCount+5; i++) {
      if (playerOrder[i] > 4) { // human player
        raceTimes[i * 2] += secondsRun[playerOrder[i] - 5];
        if (playerEliminated[playerOrder[i] - 5])
          raceTimes[i * 2] += 600;
        raceTimes[(i * 2) + 1] += subSeconds[playerOrder[i] - 5] / 100;
      } else {
        // Finds the slot this opponent was dealt into; that slot index also selects its stage time
        // in rankTimes.
        int opponentIndex = 0;
        while (opponentIndex < 5 && shuffledOrder[opponentIndex]
          != playerOrder[i]) {
          opponentIndex++;
        }
        raceTimes[i * 2] += rankTimes[opponentIndex * 2];
        raceTimes[(i * 2) + 1] += rankTimes[(opponentIndex * 2) + 1];
      }
      if (raceTimes[(i * 2) + 1] > 9) {
        raceTimes[(i * 2) + 1] -= 10;
        raceTimes[i * 2]++;
      }
    }
    // Orders the overall rows before the stage table is built.
    sortStandings();
    rankPlayer((byte) 0);
    // Each human is placed among the five opponent times alone, so two humans can share an index.
    // The slower one, or the one with the later index, moves down one because the other occupies a
    // row above. With exactly equal times player 0 stays ahead.
    if (playerCount == 2) {
      rankPlayer((byte) 1);
      if (stagePositions[0] == stagePositions[1]) {
        if (secondsRun[0] >= secondsRun[1]
          && (secondsRun[0] != secondsRun[1]
          || subSeconds[0] / 100 > subSeconds[1] / 100)) {
          stagePositions[0]++;
        } else {
          stagePositions[1]++;
        }
      } else if (stagePositions[0] < stagePositions[1]) {
        stagePositions[1]++;
      } else {
        stagePositions[0]++;
      }
    }
    // Builds the stage table row by row: a row held by a human takes that human's time, and every
    // other row takes the next opponent slot, shifted by placedPlayers. Example: one human at
    // position 2 gives slots 0 and 1, then the human, then slots 2, 3 and 4.
    byte placedPlayers = 0;
    for (int i = 0; i < 5 + playerCount; i++) {
      int player = 0;
      while (player < playerCount && i != stagePositions[player]) {
        player++;
      }
      if (player < playerCount) {
        resultNames[i] = MainClass.playerNames[player];
        resultTimes[i * 2] = secondsRun[player];
        resultTimes[(i * 2) + 1] = (byte) (subSeconds[player] / 100);
        placedPlayers++;
      } else {
        resultNames[i] = opponentNames[shuffledOrder[i - placedPlayers]];
        resultTimes[i * 2] = rankTimes[(i - placedPlayers) * 2];
        resultTimes[(i * 2) + 1] = rankTimes[((i - placedPlayers) * 2) + 1];
      }
    }
  }

  /**
   * Counts the opponent times the player does not beat; beating needs fewer seconds, or equal
   * seconds and no more tenths. Example: 57 s 2 tenths against 55.5, 56.4 and 57.3 gives position
   * 2.
   */
  private void rankPlayer(byte player) {
    int i = 0;
    while (i < 5 && secondsRun[player] >= rankTimes[i * 2]
      && (secondsRun[player] != rankTimes[i * 2]
      || subSeconds[player] / 100 > rankTimes[(i * 2) + 1])) {
      i++;
    }
    stagePositions[player] = (byte) i;
  }

  /**
   * Bubble sort of 5 + playerCount rows by seconds and then tenths, with playerOrder moved along
   * so owners stay with their times. With one player, human id 6 stays in the unsorted last row.
   */
  private void sortStandings() {
    short tempTime;
    for (int i = 0; i < 4 + playerCount; i++) {
      for (int j = 0; j < 4 + playerCount; j++) {
        if (raceTimes[j * 2] > raceTimes[(j + 1) * 2]
          || (raceTimes[j * 2] == raceTimes[(j + 1) * 2]
          && raceTimes[(j * 2) + 1] >= raceTimes[((j + 1) * 2) + 1])) {
          tempTime = raceTimes[(j + 1) * 2];
          raceTimes[(j + 1) * 2] = raceTimes[j * 2];
          raceTimes[j * 2] = tempTime;
          tempTime = raceTimes[((j + 1) * 2) + 1];
          raceTimes[((j + 1) * 2) + 1] = raceTimes[(j * 2) + 1];
          raceTimes[(j * 2) + 1] = tempTime;
          byte playerID = playerOrder[j + 1];
          playerOrder[j + 1] = playerOrder[j];
          playerOrder[j] = playerID;
        }
      }
    }
  }

  /**
   * Pause menu with two 12-pixel entries; selectedIndex picks the highlighted one, and keyPressed
   * acts on the same index.
   */
  private void drawMenu(Graphics graphics) {
    int top = 40;
    graphics.setColor(0);
    graphics.fillRect(9, top, 112, 26);					// black border
    graphics.setColor(-1);
    graphics.fillRect(10, top + 1, 110, 24); 	// white inside
    graphics.setColor(-16711681);
    graphics.fillRect(10, top + 1 + selectedIndex * 12, 110, 12); // selected entry
    graphics.setFont(bodyFont);
    graphics.setColor(0);
    graphics.drawString(raceMessages[3], 64, top + 3, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString(raceMessages[4], 64, top + 15, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Losing the screen during a race opens the pause menu on its first entry, so run() stops
   * advancing the race.
   */
  protected void hideNotify() {
    if (gameState == 7) {
      selectedIndex = 0;
      pauseFlag = 1;
    }
  }

  protected void paint(Graphics graphics) {
    // The wrapper is taken from the first Graphics seen after initGame and reused on later paints.
    if (directGraphics == null) {
      directGraphics = DirectUtils.getDirectGraphics(graphics);
    }
    graphics.setClip(0, 0, 128, 128);
    // These screens redraw their whole background every frame before their text.
    if (gameState == 1 || gameState == 2 || gameState == 3
      || gameState == 0 || gameState == 6) {
      loadBackground();
      if (gameState == 2) {
        drawNameCard(graphics);
      } else if (gameState == 3) {
        drawPlayerResults(graphics);
      } else if (gameState == 6) {
        drawResultsTable(graphics);
      }
    } else if (gameState == 7 || gameState == 4 || gameState == 5) {
      // Order matters: the track and its cache read-back come first, then the HUD and the car on
      // top, so the car and HUD never enter screenBuffer.
      if (pauseFlag == 0) {
        paintTrack(graphics);
        if (redrawHeader) {
          graphics.setColor(-15654281);
          graphics.fillRect(61, 0, 67, 32);
          graphics.drawImage(timerDigitImages[10], 82, 8, 0);
          graphics.drawImage(bonusImage, 106, 16, 0);
          redrawHeader = false;
        }
        graphics.drawImage(dashImage[0], 0, 24, 0);
        car.drawSparks();
        car.draw();
        drawBanner();
        drawSpeedometer(graphics);
        drawTimer(graphics);
      } else {
        drawMenu(graphics);
      }
      // && binds tighter than ||. The status box shows throughout states 4 and 5 even when paused;
      // otherwise it shows only in the first four frames of each time-limit cycle while not
      // paused.
      if (gameState == 4 || gameState == 5 || penaltyTimer > 9
        && pauseFlag == 0) {
        graphics.setColor(-16777216);
        graphics.fillRoundRect(statusBoxes[statusBox][2], statusBoxes[statusBox][3], statusBoxes[statusBox][1], 16, 8, 8);
        graphics.setColor(statusBoxes[statusBox][0]);
        graphics.fillRoundRect(statusBoxes[statusBox][2] + 1, statusBoxes[statusBox][3] + 1, statusBoxes[statusBox][1] - 2, 14, 8, 8);
        graphics.setColor(-16777216);
        graphics.setFont(titleFont);
        graphics.drawString(statusText, 64, statusBoxes[statusBox][3] + 3, Graphics.TOP | Graphics.HCENTER);
        // The alarm starts only when getState() reports 1, at the top of a cycle, and before the
        // car finishes.
        if (alarmSound.getState() == 1
          && penaltyTimer == 13 && !car.finished)
          playSound(alarmSound);
      }
    }
    // Queues run() after this paint; run() ends with repaint(), so the two alternate as the game
    // loop.
    Display.getDisplay(MainClass.instance).callSerially(this);
  }

  private void drawResultsTable(Graphics graphics) {
    graphics.setColor(-16777216);
    graphics.fillRect(0, 32, 128, 97);
    graphics.setFont(bodyFont);
    graphics.setColor(0xFFFFFF);
    graphics.drawString(raceMessages[5], 64, 34, Graphics.TOP | Graphics.HCENTER);
    // one more line appears each tick
    short timeToShow = (short) (stageTimes[3] - timerTicks);
    if (timeToShow > playerCount + 5) {
      timeToShow = (short) (playerCount + 5);
    }
    for (int i = 0; i < timeToShow; i++) {
      byte playerIndex;
      String playerName;
      // Ids above 4 are humans (5 + player). 15 marks an opponent row, so the flag check below is
      // skipped.
      if (playerOrder[i] > 4) { // human player
        playerIndex = (byte) (playerOrder[i] - 5);
        graphics.setColor(rallyColors[playerIndex]);
        graphics.fillRect(0, 49 + (i * 11) - 1, 128, 11);
        graphics.setColor(-1);
        playerName = MainClass.playerNames[playerIndex];
      } else {
        playerIndex = (byte) 0x0F;
        playerName = opponentNames[playerOrder[i]];
      }
      // Times print as minutes'seconds''tenths with the seconds padded to two digits: 125 s and 4
      // tenths prints 2'05''4. Flagged humans show raceMessages[6] instead.
      String padding = raceTimes[i * 2] % 60 < 10 ? "0" : "";
      graphics.drawString(Integer.toString(i + 1) + " " + playerName,
        6, 49 + i * 11, Graphics.TOP | Graphics.LEFT);
      if (playerIndex != 15 && playerEliminated[playerIndex]) {
        graphics.drawString(raceMessages[6], 74, 49 + (i * 11), Graphics.TOP | Graphics.LEFT);
      } else {
        graphics.drawString(Integer.toString(raceTimes[(i * 2)] / 60)
          + "'" + padding + Integer.toString(raceTimes[(i * 2)] % 60)
          + "''" + Integer.toString(raceTimes[(i * 2) + 1]),
          74, 49 + (i * 11), Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * State 3 stage table from resultNames and resultTimes, revealed one row per tick. Rows matching
   * stagePositions are the humans. trackIndex + 1 is still the finished track because
   * nextTrack increments it later.
   */
  private void drawPlayerResults(Graphics graphics) {
    graphics.setColor(-16777216);
    graphics.fillRect(0, 32, 128, 97);
    graphics.setFont(bodyFont);
    graphics.setColor(0xFFFFFF);
    graphics.drawString(raceMessages[7]
      .concat(Integer.toString(trackIndex + 1)),
      64, 34, Graphics.TOP | Graphics.HCENTER);
    short timeToShow = (short) (stageTimes[3] - timerTicks);
    if (timeToShow > playerCount + 5) {
      timeToShow = (short) (playerCount + 5);
    }
    for (int i = 0; i < timeToShow; i++) {
      int topPosition=49 + (i * 11);
      int playerPosition;
      if (i == stagePositions[0]) {
        playerPosition=0;
        graphics.setColor(rallyColors[playerPosition]);
        graphics.fillRect(0, topPosition - 1, 128, 11);
        graphics.setColor(-1);
      } else if (i == stagePositions[1]) {
        playerPosition=1;
        graphics.setColor(rallyColors[playerPosition]);
        graphics.fillRect(0, topPosition - 1, 128, 11);
        graphics.setColor(-1);
      } else {
        playerPosition=0x0F;
      }
      String padding = resultTimes[(i * 2)] % 60 < 10 ? "0" : "";
      graphics.drawString(Integer.toString(i + 1) + " " + resultNames[i], 6,
      49 + i * 11, Graphics.TOP | Graphics.LEFT);
      if (playerPosition != 15 && playerEliminated[playerPosition]) {
        graphics.drawString(raceMessages[6], 74, 49 + (i * 11),
          20);
      } else {
        graphics.drawString(Integer.toString(resultTimes[(i * 2)] / 60)
          + "'" + padding + Integer.toString(resultTimes[(i * 2)] % 60)
          + "''" + Integer.toString(resultTimes[(i * 2) + 1]), 74,
        49 + (i * 11), Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * State 2 card on the right half of the background: track number, the current player's name on
   * their colour, and raceMessages[9].
   */
  private void drawNameCard(Graphics graphics) {
    graphics.setColor(-1);
    graphics.fillRect(64, 32, 64, 33);
    graphics.setFont(headerFont);
    graphics.setColor(-16777216);
    graphics.drawString(raceMessages[8]
      .concat(Integer.toString(trackIndex + 1)),
      96, 32, Graphics.TOP | Graphics.HCENTER);
    graphics.setColor(rallyColors[currentPlayer]);
    graphics.fillRect(80, 51, 32, 14);
    graphics.setFont(bodyFont);
    graphics.setColor(-1);
    graphics.drawString(MainClass.playerNames[currentPlayer], 96, 54, Graphics.TOP | Graphics.HCENTER);
    graphics.setColor(-16777216);
    graphics.drawString(raceMessages[9], 96, 68, Graphics.TOP | Graphics.HCENTER);
  }

  protected synchronized void keyPressed(int keyCode) {
    // && binds tighter than ||, so while paused only the down key stops being a race key. Any
    // other key, and any key during a spin, clears pendingKey.
    if (gameState == 7) {
      // while racing the cursor keys act as the keys 4, 5 and 6
      if ((keyCode == KEY_NUM4 || keyCode == KEY_NUM5 || keyCode == KEY_NUM6
        || keyCode == -2 && pauseFlag == 0 || keyCode == -3 || keyCode == -4)
				&& !car.inSpin) {
        if (keyCode == -2) {
          keyCode = KEY_NUM5;
        } else if (keyCode == -3) {
          keyCode = KEY_NUM4;
        } else if (keyCode == -4) {
          keyCode = KEY_NUM6;
        }
        pendingKey = (byte) keyCode;
      }
      else
        pendingKey = 0;
      // Up and down choose the menu entry. While paused, every other key apart from -6 and -7 does
      // nothing further.
      if (keyCode != -6 && keyCode != -7) {
        if ((keyCode==-1) && (selectedIndex != 0)) {
          selectedIndex = 0;
        } else if ((keyCode==-2) && (selectedIndex != 1)) {
          selectedIndex = 1;
        } else if (pauseFlag != 0) {
          return;
        }
      } else {
        // -6 or -7 pauses a running race. When paused, entry 0 resumes and entry 1 leaves the race
        // through screen 6.
        if (pauseFlag == 0) {
          pauseFlag = 1;
          selectedIndex = 0;
          return;
        }
        if (selectedIndex == 0) {
          pauseFlag = 0;
          return;
        }
        switchScreen((byte) 6);
      }
    } else if (gameState != 4) {
      // Outside the race and its start countdown, a key asks run() to end the current timed screen
      // on its next tick.
      startRequested = true;
    }
  }

  /**
   * Releasing any key clears the input, even if another key is still held.
   */
  protected synchronized void keyReleased(int keyCode) {
    pendingKey = 0;
  }
}
