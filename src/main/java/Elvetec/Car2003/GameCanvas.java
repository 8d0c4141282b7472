/*
 * Simulates, steers and draws one rally car on a track map that wraps horizontally every 768
 * pixels. Each update() samples the surface under the car, turns collisions into spins or short
 * bumps, applies keys and automatic steering, changes speed, moves the 16.16 fixed-point position
 * and finally runs any track-script commands the car has just crossed. draw(), renderEffects() and
 * drawSparks() then render from the same fields. Heading is one of 32 directions, refined by
 * heading10 in tenths, and updateVelocity() derives the per-frame velocity from speed and heading.
 * State is shared with GameData statics and with the static trackPos cursor into
 * GameData.trackScript, and placeAt() resets the car to rest facing heading 16.
 */
package Elvetec.Car2003;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas implements RallyConstants {
    /**
     * World position in 16.16 fixed point; the pixel coordinate is the value shifted right by 16,
     * and x is folded into 0..767 wherever it is tested against the map or the track script.
     */
    public int posX;
    public int posY;
    /**
     * Screen point the draw methods place the 16x16 sprites on, after subtracting 8 and the
     * heading's spriteOffsets pair.
     */
    public short screenX;
    public short screenY;
    /**
     * Heading in tenths of a step, kept in 0..319 by incHeading and decHeading so fractional
     * steering accumulates; heading is this value rounded to the nearest whole step.
     */
    public short heading10;
    public short prevHeading10;
    public boolean finished;
    /**
     * Current speed, capped at 17408 by acceleration; ordinary braking and skidding floor it at
     * 5120, while the finish, spins and the top map edge can take it to 0.
     */
    public short speed;
    public boolean inSpin;
    /**
     * 0 when no collision is active, 1 for a long spin driven step by step in updateSpin, 2 for a
     * three-frame bump.
     */
    public byte spinMode;
    /**
     * 0 when idle, 1 while steering steps the heading with the sprite frame running ahead of it, 2
     * while the frame settles back onto the heading one step per frame.
     */
    public byte steerMode;
    /**
     * Set by track command 1280; while true draw() rocks the sprite through stepTable,
     * updateSpeed() subtracts brakeForce and tryTurn checks no collisions.
     */
    public boolean animating;
    /**
     * One (x, y) pair per heading; subtracted both from the draw point and from the position in
     * sampleSurface, so drawing and surface sampling use the same shifted corner.
     */
    public static final byte[] spriteOffsets = {-3, 3, -3, 3, -2, 3, -1, 4, 0, 4, 1, 4, 2, 3, 3, 3, 3, 3, 3, 3, 3, 2, 4, 1, 4, 0, 4, -1, 3, -2, 3, -3, 3, -3, 3, -3, 2, -3, 1, -4, 0, -4, -1, -4, -2, -3, -3, -3, -3, -3, -3, -3, -3, -2, -4, -1, -4, 0, -4, 1, -3, 2, -3, 3
    };
    /**
     * Normally a heading index 0..31 into frameMap; during a spin tryTurn and selectFrame store a
     * raw carFrames index (5 to 8) here instead, drawn with frameAlpha.
     */
    public byte frame;
    /**
     * Fourteen 16x16 sprites built by loadImages; entries 0..8 are rows 0..8 in palette row 0 and
     * 9..13 rows 0..4 in palette row 27, and draw() uses 9..13 as an offset second layer.
     */
    public static Image[] carFrames = new Image[14];
    /**
     * 0 for free driving, where steerAssist drifts the heading back to lastHeading; 1 for waypoint
     * steering set by command 768; 2 for steering toward targetHeading set by command 512.
     */
    private byte carMode;
    /**
     * Per-frame increments added to posX and posY, on the same 16.16 scale; velY is the negated
     * table y factor, so a positive factor moves toward smaller y.
     */
    private int velX;
    private int velY;
    /**
     * Whole-pixel velocity taken at the start of update(), before this frame's changes, and used
     * to launch sparks.
     */
    private short dispVelX;
    private short dispVelY;
    private byte heading;
    /**
     * Heading the car is steered to in carMode 2; reaching or passing it snaps heading onto it.
     */
    private byte targetHeading;
    /**
     * Heading steerAssist returns to in carMode 0; set to targetHeading when carMode 2 ends.
     */
    private byte lastHeading;
    /**
     * Tenths of a step each steering call turns by: 5 in carMode 0, otherwise the steerResult
     * chooseSteer computed on the previous frame.
     */
    private byte steerStep;
    private byte steerResult;
    /**
     * 0 or 1 from bit 0x80 of command 768; picks which column of each directionTable pair
     * chooseSteer aims at and whether it measures distance upward or downward.
     */
    private byte rightTurn;
    /**
     * Low two bits of command 768; selects the row of three squared radii in distanceThresholds.
     */
    private byte segmentIndex;
    /**
     * Waypoint in the rotated y+x, y−x coordinates, read from the two operands after command 768.
     */
    private short waypointX;
    private short waypointY;
    /**
     * Hold counters for keys 52 and 54 in accumulateSteer; starting one clears the other.
     */
    private byte steerCounter;
    private byte turnCounter;
    /**
     * 1 when steering began with key 54 (heading decreasing), 2 with key 52 (heading increasing);
     * settle() uses it to move the frame back the right way.
     */
    private byte turnDirection;
    private byte leftCount;
    private byte rightCount;
    /**
     * Step credit accumulated by stepLeft (B) and stepRight (A); once four credits build up, the
     * frame's lead over the heading may grow by one.
     */
    private byte driftCountB;
    private byte driftCountA;
    /**
     * How many steps the sprite frame runs ahead of the heading during steerMode 1.
     */
    private byte stepCount;
    /**
     * Heading captured at the start of update(), used by renderEffects to place and orient the
     * wheel images.
     */
    private byte animHeading;
    /**
     * Incremented when the finish slowdown below 8192 switches frame 16 to 15 while still moving;
     * renderEffects draws the wheel images when it is exactly 1 and then clears it.
     */
    private byte crashCount;
    /**
     * Frame countdown for the blink in updateAnimation; seeded from pickStage by command 1280.
     */
    private byte flashTimer;
    /**
     * Per-frame speed loss while animating, taken from the low byte of command 1280.
     */
    private short brakeForce;
    /**
     * Per-frame speed gain, indexed by accelStep / 3, so gains rise from 8 to 650 the longer the
     * throttle runs without interruption.
     */
    public static final short[] accelTable = {8, 12, 18, 27, 42, 73, 128, 225, 393, 650
    };
    /**
     * Per-frame speed loss while braking, indexed by accelIndex, which climbs one entry per
     * braking frame up to 9.
     */
    public static final short[] brakeTable = {128, 192, 224, 280, 400, 640, 1200, 1800, 2636, 3400
    };
    /**
     * Per-heading (x, y) offsets of two points on the car, used for the two wheel images in
     * renderEffects and as spark origins.
     */
    public static final byte[] wheelPosA = {0, -6, -1, -7, -2, -6, -3, -6, -4, -5, -5, -4, -6, -3, -6, -3, -6, 0, -7, 1, -6, 2, -6, 3, -5, 4, -4, 5, -3, 6, -3, 6, 0, 6, 1, 7, 2, 6, 3, 6, 4, 5, 5, 4, 6, 3, 6, 3, 6, 0, 7, -1, 6, -2, 6, -3, 5, -4, 4, -5, 3, -6, 3, -6
    };
    public static final byte[] wheelPosB = {6, 0, 6, -3, 6, -3, 5, -4, 4, -5, 3, -6, 3, -6, 2, -6, 1, -7, 0, -6, -3, -6, -4, -5, -5, -4, -6, -3, -6, -2, -7, -1, -6, 0, -6, 3, -6, 3, -5, 4, -4, 5, -3, 6, -2, 6, -1, 7, 0, 6, 3, 6, 3, 6, 4, 5, 5, 4, 6, 3, 6, 2, 7, 1
    };
    /**
     * Per-heading extra offset added to both wheel images, indexed by animHeading.
     */
    public static final byte[] drawOffset = {5, -5, 4, -6, 3, -6, 1, -7, 0, -8, -1, -7, -3, -6, -4, -6, -5, -5, -6, -4, -6, -3, -7, -1, -8, 0, -7, 1, -6, 3, -6, 4, -5, 5, -4, 6, -3, 6, -1, 7, 0, 8, 1, 7, 3, 6, 4, 6, 5, 5, 6, 4, 6, 3, 7, 1, 8, 0, 7, -1, 6, -3, 6, -4
    };
    // Each spark: flags (0x8000 = active, low bits image/age), x, y, dx, dy
    private short[][] sparks = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
    /**
     * Rank per surface code 0..20; sampleSurface keeps the highest-ranked corner, so any code
     * 3..18 (rank 10) wins over codes 0, 1, 2, 19 and 20, and ties keep the first corner found.
     */
    public static final byte[] surfaceGrip = {0, 2, 1, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 3, 1
    };
    /**
     * accelIndex indexes brakeTable during braking and resets to 0 on acceleration; accelStep is
     * three times the accelTable index, with 0 meaning it is recomputed from speed.
     */
    private byte accelIndex;
    private byte accelStep;
    /**
     * Set by chooseSteer when the waypoint aim is more than two steps away and the turning-away
     * key is not held; on the next update it blocks acceleration and lets slowOnSkid cut speed.
     */
    private boolean skidFlag;
    /**
     * Surface code chosen by sampleSurface: 3..18 start collisions in tryTurn, 2 and 20 throw
     * sparks, and only 0 allows the wheel images.
     */
    private byte closestCode;
    /**
     * Code of the last collision, so a spin already in progress is not restarted by the same code.
     */
    private byte lastCode;
    /**
     * Next corner findNextCode will examine; reset to 0 on each tryTurn.
     */
    private byte scanIndex;
    /**
     * Surface codes of the four sampled cells at (x, y), (x+8, y), (x, y+8) and (x+8, y+8) from
     * the rounded grid point.
     */
    public static byte[] cornerCodes = new byte[4];
    /**
     * Heading the collision sends the car to; copied into heading at the end of tryTurn.
     */
    private byte sector;
    /**
     * Per curveIndex: {image, manipulation} for side 1 then for side 2, used for the bump of spin
     * mode 2.
     */
    public static final short[][] turnFrameTable = {{7, 90, 7, 16384}, {5, 90, 5, 8282}, {7, 180, 7, 8282}, {5, 180, 5, 8192}, {7, 270, 7, 8192}, {5, 270, 5, 8462}, {7, 0, 7, 16474}, {5, 0, 5, 16384}
    };
    /**
     * Per curveIndex: heading index for side 1 then side 2, used during spin mode 1 to pick sprite
     * offsets and the second-layer frame.
     */
    public static final byte[] turnOffsetTable = {8, 24, 12, 28, 16, 0, 20, 4, 24, 8, 28, 12, 0, 16, 4, 20};
    /**
     * Two rows per curveIndex, side 1 then side 2, each holding four {image, manipulation} pairs
     * for spinStep 0..3.
     */
    public static final short[][] steerFrameTable = {{7, 180, 8, 180, 8, 8282, 7, 8282}, {7, 16474, 8, 16474, 8, 0, 7, 0}, {5, 16384, 6, 16384, 6, 0, 5, 0}, {5, 180, 6, 180, 6, 8192, 5, 8192}, {7, 270, 8, 270, 8, 8192, 7, 8192}, {7, 16384, 8, 16384, 8, 90, 7, 90}, {5, 270, 6, 270, 6, 8462, 5, 8462}, {5, 8282, 6, 8282, 6, 90, 5, 90}, {7, 0, 8, 0, 8, 16474, 7, 16474}, {7, 8282, 8, 8282, 8, 180, 7, 180}, {5, 0, 6, 0, 6, 16384, 5, 16384}, {5, 8192, 6, 8192, 6, 180, 5, 180}, {7, 90, 8, 90, 8, 16384, 7, 16384}, {7, 8192, 8, 8192, 8, 270, 7, 270}, {5, 90, 6, 90, 6, 8282, 5, 8282}, {5, 8462, 6, 8462, 6, 270, 5, 270}
    };
    /**
     * Triples {frames per spin tick, ticks before stopping, speed divisor} for each stage 0..3
     * returned by pickStage.
     */
    public static final byte[] stageTable = {2, 8, 12, 2, 12, 19, 1, 16, 25, 1, 20, 30};
    /**
     * Rocking offsets indexed by phase: four 8-entry slices peaking at 12, 8, 4 and 4, entered at
     * 0, 8, 16 or 24 by pickStage so faster impacts rock harder.
     */
    public static final byte[] stepTable = {0, 3, 6, 9, 12, 9, 6, 3, 0, 2, 4, 6, 8, 6, 4, 2, 0, 1, 2, 3, 4, 3, 2, 1, 0, 1, 2, 3, 4, 3, 2, 1
    };
    /**
     * Rocking offsets for the four phases of a flip.
     */
    public static final byte[] stepTableAlt = {0, 2, 3, 2};
    /**
     * Collision sector per surface code 3..18, indexed by code minus 3.
     */
    public static final byte[] headingTableA = {15, 1, 19, 5, 23, 9, 27, 13, 13, 31, 17, 3, 21, 7, 25, 11};
    public static final byte[] headingTableB = {15, 1, 19, 5, 23, 9, 29, 11, 13, 31, 17, 3, 21, 7, 25, 11};
    /**
     * Per heading: {base sprite 0..4, manipulation passed to drawImage}, so five base sprites
     * cover all 32 headings by rotation and flipping.
     */
    public static final short[][] frameMap = {{4, 90}, {3, 90}, {2, 90}, {1, 90}, {0, 90}, {1, 8282}, {2, 8282}, {3, 8282}, {4, 180}, {3, 180}, {2, 180}, {1, 180}, {0, 180}, {1, 16564}, {2, 16564}, {3, 16564}, {4, 270}, {3, 270}, {2, 270}, {1, 270}, {0, 270}, {1, 8462}, {2, 8462}, {3, 8462}, {4, 0}, {3, 0}, {2, 0}, {1, 0}, {0, 0}, {1, 16384}, {2, 16384}, {3, 16384}
    };
    /**
     * Becomes true when a collision arrives during a mode 1 spin and stays so until respawn; the
     * spin then keeps its side and current spinStep instead of restarting its stage.
     */
    private boolean hardTurn;
    private byte spinStep;
    /**
     * 1 or 2, from whether the new sector lies 16 or more steps above the old heading; picks the
     * column or row of the frame tables.
     */
    private byte side;
    /**
     * Which four-sector window holds the collision sector; indexes the turn and steer frame
     * tables.
     */
    private byte curveIndex;
    /**
     * Drawing manipulation for the raw frame shown during a spin.
     */
    private short frameAlpha;
    /**
     * Spin stage parameters: frames between spin ticks (grows by one every 8 ticks), tick count
     * that ends the spin, and per-frame speed loss.
     */
    private byte stepLimit;
    private byte countLimit;
    private short spinSpeedLoss;
    /**
     * 0 while a mode 1 spin is running; set to 7 when it stops, then counted down to the respawn.
     */
    private byte spinTimer;
    private byte stepTimer;
    private byte ticks;
    /**
     * Heading restored after a spin; set by command 512.
     */
    private byte restHeading;
    /**
     * Respawn point and the track cursor restored with it, set by command 2048.
     */
    private short startX;
    private short startY;
    private short checkpoint;
    /**
     * Shared animation counter: indexes stepTable for rocking and stepTableAlt for flipping, and
     * paces vibration and sparks every 8.
     */
    private byte phase;
    private byte spinCountdown;
    /**
     * flipping marks the four-phase flip after a fast rock; blinking pauses phase while flashTimer
     * runs down.
     */
    public boolean flipping;
    public boolean blinking;
    /**
     * Squared radii, three per segmentIndex: 32², 48², 64²; then 96², 112², 128²; then 160², 176²,
     * 192².
     */
    public static final int[] distanceThresholds = {1024, 2304, 4096, 9216, 12544, 16384, 25600, 30976, 36864};
    /**
     * Ascending limits for the slope |dy|*256/|dx| in chooseSteer; each one passed moves two
     * entries further into directionTable.
     */
    public static final short[] angleThresholds = {25, 78, 137, 210, 312, 479, 844, 2599, 32767};
    /**
     * Four quadrant blocks of 18 entries, each nine (rightTurn 0, rightTurn 1) heading pairs; the
     * two headings of every pair are 16 steps, half a turn, apart.
     */
    public static final byte[] directionTable = {16, 0, 15, 31, 14, 30, 13, 29, 12, 28, 11, 27, 10, 26, 9, 25, 8, 24, 16, 0, 17, 1, 18, 2, 19, 3, 20, 4, 21, 5, 22, 6, 23, 7, 24, 8, 0, 16, 31, 15, 30, 14, 29, 13, 28, 12, 27, 11, 26, 10, 25, 9, 24, 8, 0, 16, 1, 17, 2, 18, 3, 19, 4, 20, 5, 21, 6, 22, 7, 23, 8, 24};
    /**
     * Starting surface code in sampleSurface; its rank is the bar a corner must beat to be chosen.
     */
    public static byte baseSurface;
    /**
     * Index of the current bound word in GameData.trackScript; its command word sits at trackPos +
     * 1 with any operands after that.
     */
    public static short trackPos;
    /**
     * Set to 1 by command 0 so renderEffects decodes the banner once.
     */
    private byte pendingRedraw;

    /**
     * Builds the static carFrames on every construction, replacing any earlier images.
     */
    public GameCanvas() {
        this.loadImages();
    }

    /**
     * Converts pixel coordinates to 16.16, faces heading 16 and stops the car; with speed 0
     * updateVelocity zeroes both velocity components.
     */
    public void placeAt(final short x, final short y) {
        this.posX = x << 16;
        this.posY = y << 16;
        this.frame = 16;
        this.heading = 16;
        this.targetHeading = 16;
        this.lastHeading = 16;
        this.pendingRedraw = 0;
        this.heading10 = (short)(this.heading * 10);
        this.prevHeading10 = this.heading10;
        this.speed = 0;
        this.updateVelocity();
        this.finished = false;
    }

    /**
     * The order matters: speed is resynced from velocity before steering and throttle,
     * updateSparks moves old sparks before spawnSpark adds new ones, position moves before
     * chooseSteer measures the waypoint, and advanceTrack runs last against the moved position.
     * steerResult from chooseSteer only becomes steerStep on the next call, so automatic steering
     * lags one frame.
     */
    public void update() {
        this.sampleSurface();
        this.updateSpin();
        this.tryTurn();
        // carMode 0 turns half a step per frame; other modes use the rate chosen on the previous
        // frame.
        if (this.carMode == 0) {
            this.steerStep = 5;
        }
        else {
            this.steerStep = this.steerResult;
        }
        this.animHeading = this.heading;
        // Taken before this frame's speed changes, so sparks use last frame's motion.
        this.dispVelX = (short)(this.velX >> 16);
        this.dispVelY = (short)(this.velY >> 16);
        // Rebuilds speed from the current velocity so the two agree before this frame's changes.
        this.recomputeSpeed();
        this.updateSteerState();
        this.steerAssist();
        this.updateSpeed();
        this.updateSparks();
        this.slowOnSkid();
        this.updateAnimation();
        this.spawnSpark();
        this.posX += this.velX;
        this.posY += this.velY;
        this.chooseSteer();
        this.advanceTrack();
    }

    /**
     * Three cases: during a spin the raw frame is drawn with frameAlpha over a second layer placed
     * by turnOffsetTable or curveIndex; while animating the second layer is shifted diagonally by
     * the rocking offset; otherwise one sprite from frameMap.
     */
    public void draw() {
        if (this.inSpin) {
            byte pos = 0;
            byte rockX = 0;
            if (this.spinMode == 1) {
                // Mode 1 takes its offset heading from turnOffsetTable by side; mode 2 uses
                // curveIndex * 4.
                if (this.side == 1) {
                    pos = GameCanvas.turnOffsetTable[this.curveIndex * 2];
                }
                else {
                    pos = GameCanvas.turnOffsetTable[this.curveIndex * 2 + 1];
                }
                rockX = GameCanvas.stepTable[this.phase];
                // A stopped car does not rock.
                if (this.speed == 0) {
                    rockX = 0;
                }
                // Vibrates once every 8 phases, at the start of each rocking slice.
                if (this.phase % 8 == 0) {
                    GameData.vibrate(200);
                }
            }
            else {
                pos = (byte)(this.curveIndex * 4);
            }
            // The second layer uses frames 9..13, a 6-pixel anchor instead of 8, and is shifted by
            // rockX on both axes.
            GameData.directGraphics.drawImage(GameCanvas.carFrames[GameCanvas.frameMap[pos][0] + 9], this.screenX - 6 - GameCanvas.spriteOffsets[pos * 2] + rockX, this.screenY - 6 - GameCanvas.spriteOffsets[pos * 2 + 1] + rockX, 0, GameCanvas.frameMap[pos][1]);
            GameData.directGraphics.drawImage(GameCanvas.carFrames[this.frame], this.screenX - 8 - GameCanvas.spriteOffsets[pos * 2], this.screenY - 8 - GameCanvas.spriteOffsets[pos * 2 + 1], 0, this.frameAlpha);
        }
        else if (this.animating) {
            byte rockX2 = 0;
            // A flip uses the short stepTableAlt offsets instead of the current stepTable slice.
            if (this.flipping) {
                rockX2 = GameCanvas.stepTableAlt[this.phase];
            }
            else {
                rockX2 = GameCanvas.stepTable[this.phase];
            }
            if (this.phase % 8 == 0) {
                GameData.vibrate(200);
            }
            GameData.directGraphics.drawImage(GameCanvas.carFrames[GameCanvas.frameMap[this.frame][0] + 9], this.screenX - 6 - GameCanvas.spriteOffsets[this.frame * 2] + rockX2, this.screenY - 6 - GameCanvas.spriteOffsets[this.frame * 2 + 1] + rockX2, 0, GameCanvas.frameMap[this.frame][1]);
            GameData.directGraphics.drawImage(GameCanvas.carFrames[GameCanvas.frameMap[this.frame][0]], this.screenX - 8 - GameCanvas.spriteOffsets[this.frame * 2], this.screenY - 8 - GameCanvas.spriteOffsets[this.frame * 2 + 1], 0, GameCanvas.frameMap[this.frame][1]);
        }
        else {
            GameData.directGraphics.drawImage(GameCanvas.carFrames[GameCanvas.frameMap[this.frame][0]], this.screenX - 8 - GameCanvas.spriteOffsets[this.frame * 2], this.screenY - 8 - GameCanvas.spriteOffsets[this.frame * 2 + 1], 0, GameCanvas.frameMap[this.frame][1]);
        }
    }

    public void renderEffects() {
        // Decodes the 16x16 banner row chosen by bannerIndex from GameData.rawPixelBytes and
        // paints it into bannerImage; clearing pendingRedraw keeps this to once per command 0.
        if (this.pendingRedraw == 1) {
            GameData.showBanner = true;
            GameData.decodeTriplets(GameData.rawPixelBytes, GameData.screenBuffer, 3, 256, GameData.bannerTable[GameData.bannerIndex][0] * 32 * 3, 768);
            DirectUtils.getDirectGraphics(GameData.bannerImage.getGraphics()).drawPixels(GameData.screenBuffer, false, 768, 16, 0, 0, 16, 16, 0, 4444);
            this.pendingRedraw = 0;
        }
        // Wheel images appear only on surface code 0, and only while steering in mode 1, when
        // crashCount is 1, or when moving below 5120 outside a spin.
        if ((this.steerMode == 1 || this.crashCount == 1 || (this.speed < 5120 && this.speed > 0 && !this.inSpin)) && this.closestCode == 0) {
            // Cleared here, so a crashCount of 1 shows the wheels for one drawn frame.
            this.crashCount = 0;
            for (int i = 0; i < 2; ++i) {
                if (i == 0) {
                    GameData.directGraphics.drawImage(GameData.wheelImages[GameCanvas.frameMap[this.animHeading][0]], this.screenX - 8 + GameCanvas.wheelPosA[this.frame * 2] + GameCanvas.drawOffset[this.animHeading * 2], this.screenY - 8 + GameCanvas.wheelPosA[this.frame * 2 + 1] + GameCanvas.drawOffset[this.animHeading * 2 + 1], 0, GameCanvas.frameMap[this.animHeading][1]);
                }
                else {
                    GameData.directGraphics.drawImage(GameData.wheelImages[GameCanvas.frameMap[this.animHeading][0]], this.screenX - 8 + GameCanvas.wheelPosB[this.frame * 2] + GameCanvas.drawOffset[this.animHeading * 2], this.screenY - 8 + GameCanvas.wheelPosB[this.frame * 2 + 1] + GameCanvas.drawOffset[this.animHeading * 2 + 1], 0, GameCanvas.frameMap[this.animHeading][1]);
                }
            }
        }
    }

    /**
     * Draws each active spark with the image in its low 14 flag bits, at its world position minus
     * the camera.
     */
    public void drawSparks() {
        for (int i = 0; i < 4; ++i) {
            if ((this.sparks[i][0] & 0x8000) != 0x0) {
                GameData.directGraphics.drawImage(GameData.sparkImages[this.sparks[i][0] & 0x3FFF], this.sparks[i][1] - GameData.cameraX, this.sparks[i][2] - GameData.cameraY, 0, 0);
            }
        }
    }

    /**
     * Does nothing after the finish; otherwise waits until the car crosses the current entry's
     * bound, then runs commands.
     */
    public void advanceTrack() {
        if (!this.finished) {
            // x is folded once into the 768-pixel map width.
            short x = (short)(this.posX >> 16);
            if (x >= 768) {
                x -= 768;
            }
            final short y = (short)(this.posY >> 16);
            // Diagonal coordinates y+x and y−x, for bounds on diagonal track lines.
            final short yPlusX = (short)(y + x);
            final short yMinusX = (short)(y - x);
            final short startBounds = GameData.trackScript[GameCanvas.trackPos];
            final short endBounds = GameData.trackScript[GameCanvas.trackPos + 1];
            // The top two bits of the bound word choose the tested coordinate: 0 → x, 0x4000 →
            // y+x, 0x8000 → y, 0xC000 → y−x; withinBounds false means the bound is not yet
            // crossed.
            if ((startBounds & 0xC000) == 0x0) {
                if (!this.withinBounds(x, startBounds, endBounds)) {
                    return;
                }
            }
            else if ((startBounds & 0xC000) == 16384) {
                if (!this.withinBounds(yPlusX, startBounds, endBounds)) {
                    return;
                }
            }
            else if ((startBounds & 0xC000) == 32768) {
                if (!this.withinBounds(y, startBounds, endBounds)) {
                    return;
                }
            }
            else if (!this.withinBounds(yMinusX, startBounds, endBounds)) {
                return;
            }
            // Run track commands until one ends this step
            boolean stayLoop = false;
            while (!stayLoop) {
                // Command word layout: bits 0x6000 control flow, bits 0x1F00 the opcode, the low
                // byte or bit 0x80 the argument, and bit 0x8000 the direction withinBounds reads.
                final short command = GameData.trackScript[GameCanvas.trackPos + 1];
                final short opcode = (short)(command & 0x1F00);
                // 0x6000 restarts the script at its first entry; 0x4000 skips this entry; both end
                // the step.
                if ((command & 0x6000) == 24576) {
                    GameCanvas.trackPos = 0;
                    stayLoop = true;
                }
                else if ((command & 0x6000) == 16384) {
                    GameCanvas.trackPos += 2;
                    stayLoop = true;
                }
                else if (opcode == 512) {
                    // Opcode 512: steer toward the heading in the low byte, which also becomes the
                    // post-spin heading.
                    this.targetHeading = (byte)(command & 0xFF);
                    this.restHeading = this.targetHeading;
                    this.carMode = 2;
                    stayLoop = this.advanceIfClear(command, (byte)2);
                }
                else if (opcode == 768) {
                    // Opcode 768: waypoint steering; the low two bits choose distance bands, bit
                    // 0x80 the turn direction, and the next two shorts the waypoint.
                    this.carMode = 1;
                    this.segmentIndex = (byte)(command & 0x3);
                    if ((command & 0x80) == 0x0) {
                        this.rightTurn = 0;
                    }
                    else {
                        this.rightTurn = 1;
                    }
                    this.waypointX = GameData.trackScript[GameCanvas.trackPos + 2];
                    this.waypointY = GameData.trackScript[GameCanvas.trackPos + 3];
                    stayLoop = this.advanceIfClear(command, (byte)4);
                }
                else if (opcode == 1792) {
                    // Opcode 1792 marks the finish; later updates brake the car to a stop.
                    this.finished = true;
                    stayLoop = this.advanceIfClear(command, (byte)2);
                }
                else if (opcode == 2304) {
                    // Opcode 2304 only advances the cursor.
                    stayLoop = this.advanceIfClear(command, (byte)2);
                }
                else if (opcode == 0) {
                    // Opcode 0 queues the banner named by the low byte for renderEffects.
                    this.pendingRedraw = 1;
                    GameData.bannerIndex = (byte)(command & 0xFF);
                    stayLoop = this.advanceIfClear(command, (byte)2);
                }
                else if (opcode == 256) {
                    // Opcode 256 hides the banner.
                    GameData.showBanner = false;
                    stayLoop = this.advanceIfClear(command, (byte)2);
                }
                else if (opcode == 2048) {
                    // Opcode 2048 records the respawn point; checkpoint is taken after advancing,
                    // so a respawn resumes past this command instead of replaying it.
                    this.startX = GameData.trackScript[GameCanvas.trackPos + 2];
                    this.startY = GameData.trackScript[GameCanvas.trackPos + 3];
                    stayLoop = this.advanceIfClear(command, (byte)4);
                    this.checkpoint = GameCanvas.trackPos;
                }
                else if (opcode == 1280) {
                    // Opcode 1280 starts the rocking animation with the low byte as brake force,
                    // unless a mode 1 spin is running; the command is consumed either way.
                    if (this.spinMode != 1) {
                        this.brakeForce = (short)(command & 0xFF);
                        this.steerMode = 0;
                        this.inSpin = false;
                        this.heading = this.targetHeading;
                        this.heading10 = (short)(this.heading * 10);
                        this.frame = this.heading;
                        this.flipping = false;
                        // pickStage sets phase to the slice start for the current speed and
                        // returns the stage; the blink lasts stage − 1 frames and phase is bumped
                        // past the slice start.
                        this.flashTimer = (byte)(this.pickStage() - 1);
                        ++this.phase;
                        this.blinking = false;
                        this.animating = true;
                        this.updateVelocity();
                    }
                    stayLoop = this.advanceIfClear(command, (byte)2);
                }
            }
        }
    }

    /**
     * Loads the sprite sheet into GameData.mapTiles, then decodes fourteen 16x16 frames from it
     * into images drawn with the 4444 pixel format.
     */
    private void loadImages() {
        MainClass.loadBlock(GameData.mapTiles, "/Elvetec/Car2003/Images/tiraNew.bin", 9, 5, 16, 16, (byte)1);
        for (int i = 0; i < 14; ++i) {
            // The first nine frames are rows 0..8 in palette row 0; the remaining five are rows
            // 0..4 again, in palette row 27.
            final int paletteRow = (i < 9) ? 0 : 27;
            final int row = (i < 9) ? i : (i - 9);
            GameData.decodeTriplets(GameData.mapTiles, GameData.screenBuffer, paletteRow, 256, row * 32 * 3, 0);
            GameCanvas.carFrames[i] = DirectUtils.createImage(16, 16, 0);
            DirectUtils.getDirectGraphics(GameCanvas.carFrames[i].getGraphics()).drawPixels(GameData.screenBuffer, true, 0, 16, 0, 0, 16, 16, 0, 4444);
        }
    }

    /**
     * Finds the strongest surface under the car: the sprite corner is rounded to the nearest point
     * of the 8-pixel grid and the four cells from that point are sampled. For example at x pixel
     * 100 with frame 16, 100 − 8 − 3 = 89 has remainder 1 and rounds down to 88, so cells at 88
     * and 96 are read.
     */
    private void sampleSurface() {
        short x = (short)((this.posX >> 16) - 8 - GameCanvas.spriteOffsets[this.frame * 2]);
        if (x >= 768) {
            x -= 768;
        }
        else if (x < 0) {
            x += 768;
        }
        final short y = (short)((this.posY >> 16) - 8 - GameCanvas.spriteOffsets[this.frame * 2 + 1]);
        // Above the top of the map the car is stopped and the previous samples stay.
        if (y < 0) {
            this.speed = 0;
            this.updateVelocity();
            return;
        }
        final byte xIn = (byte)(x % 8);
        final byte yIn = (byte)(y % 8);
        short xPos = (short)(x / 8 * 8);
        short yPos = (short)(y / 8 * 8);
        // A remainder of 4 or more rounds up to the next grid line; x goes through wrapAdd so it
        // stays on the map.
        if (yIn >= 4) {
            yPos += 8;
        }
        if (xIn >= 4) {
            xPos = (short)GameData.wrapAdd(xPos, 8);
        }
        GameCanvas.cornerCodes[0] = this.surfaceAt(xPos, yPos);
        GameCanvas.cornerCodes[1] = this.surfaceAt((short)GameData.wrapAdd(xPos, 8), yPos);
        GameCanvas.cornerCodes[2] = this.surfaceAt(xPos, (short)(yPos + 8));
        GameCanvas.cornerCodes[3] = this.surfaceAt((short)GameData.wrapAdd(xPos, 8), (short)(yPos + 8));
        // Keeps the corner with the highest surfaceGrip rank, starting from baseSurface.
        this.closestCode = GameCanvas.baseSurface;
        for (int i = 0; i < 4; ++i) {
            if (GameCanvas.surfaceGrip[GameCanvas.cornerCodes[i]] > GameCanvas.surfaceGrip[this.closestCode]) {
                this.closestCode = GameCanvas.cornerCodes[i];
            }
        }
    }

    /**
     * Rocking sequence after command 1280: phase counts up while not blinking, blinks at every odd
     * multiple of 4, and at each multiple of 8 either ends or, above speed 8704, starts a
     * four-phase flip that blinks at phase 2 and ends at 4. Starting from phase 25 (slow stage),
     * the blink comes at 28 and the check at 32.
     */
    private void updateAnimation() {
        if (this.animating) {
            if (this.blinking) {
                --this.flashTimer;
                if (this.flashTimer <= 0) {
                    this.blinking = false;
                }
            }
            else {
                ++this.phase;
                if (this.flipping) {
                    if (this.phase == 2) {
                        this.blinking = true;
                        this.flashTimer = 1;
                    }
                    else if (this.phase == 4) {
                        this.flipping = false;
                        this.animating = false;
                    }
                }
                else {
                    if (this.phase % 4 == 0 && (this.phase / 4 & 0x1) != 0x0) {
                        this.blinking = true;
                    }
                    if (this.phase % 8 == 0) {
                        if (this.speed > 8704) {
                            this.flipping = true;
                            this.phase = 0;
                        }
                        else {
                            this.animating = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Advances an active collision by one frame.
     */
    private void updateSpin() {
        if (this.inSpin) {
            // A bump lasts three updates, then the frame returns to the heading index.
            if (this.spinMode == 2) {
                --this.spinCountdown;
                if (this.spinCountdown == 0) {
                    this.inSpin = false;
                    this.spinMode = 0;
                    this.frame = this.heading;
                }
            }
            else if (this.spinTimer == 0) {
                this.speed -= this.spinSpeedLoss;
                if (this.speed < 0) {
                    this.speed = 0;
                }
                this.updateVelocity();
                ++this.stepTimer;
                if (this.stepTimer == this.stepLimit) {
                    this.stepTimer = 0;
                    ++this.ticks;
                    ++this.phase;
                    // Every 8 ticks each spin step takes one more frame.
                    if (this.ticks % 8 == 0) {
                        ++this.stepLimit;
                    }
                    ++this.spinStep;
                    if (this.spinStep == 4) {
                        this.spinStep = 0;
                    }
                    this.selectFrame(this.spinStep);
                    // Ends on the tick limit or a stop; the 7-frame pause then begins.
                    if (this.ticks == this.countLimit || this.speed == 0) {
                        this.spinTimer = 7;
                        this.speed = 0;
                        this.updateVelocity();
                    }
                }
            }
            else {
                // After the pause the car respawns at the checkpoint unless finished: heading from
                // restHeading, free mode, track cursor and position restored, and the surface
                // resampled so the next tryTurn sees the new spot.
                --this.spinTimer;
                if (this.spinTimer == 0) {
                    this.inSpin = false;
                    if (!this.finished) {
                        this.frame = this.restHeading;
                        this.lastHeading = this.frame;
                        this.heading = this.frame;
                        this.heading10 = (short)(this.heading * 10);
                        this.prevHeading10 = this.heading10;
                        this.spinMode = 0;
                        this.hardTurn = false;
                        this.carMode = 0;
                        GameData.showBanner = false;
                        GameCanvas.trackPos = this.checkpoint;
                        this.posX = this.startX << 16;
                        this.posY = this.startY << 16;
                        this.sampleSurface();
                        GameData.needsFullRedraw = true;
                    }
                }
            }
        }
    }

    /**
     * Turns a hit on a code 3..18 into a collision. It finds a corner code whose sector the
     * heading is within 16 steps above, folds the angle between heading and sector into 0..16, and
     * picks mode 2 for glancing hits and mode 1 for square ones; hits of 8 or more steps reverse
     * the sector by 16. It then sets side, curveIndex and the starting frame, and points the
     * heading at the sector.
     */
    private void tryTurn() {
        if (!this.animating) {
            this.scanIndex = 0;
            if (this.closestCode >= 3 && this.closestCode < 19) {
                // While spinning, the code already handled only counts if another corner offers a
                // different one.
                if (this.inSpin && this.closestCode == this.lastCode && !this.findNextCode(this.scanIndex)) {
                    return;
                }
                // Each findNextCode call moves scanIndex forward, so the loop ends after at most
                // four corners.
                while (!this.isHeadingAllowed()) {
                    if (!this.findNextCode(this.scanIndex)) {
                        return;
                    }
                }
                this.lastCode = this.closestCode;
                if (this.spinMode == 1) {
                    this.hardTurn = true;
                }
                else {
                    this.spinStep = 0;
                }
                // Example: heading 2 and sector 29 give |−27| = 27, folded to 32 − 27 = 5, a mode
                // 1 hit.
                byte headingDiff = (byte)Math.abs(this.heading - this.sector);
                if (headingDiff >= 16) {
                    headingDiff = (byte)((headingDiff - 32) * -1);
                }
                if (headingDiff >= 8) {
                    if (headingDiff < 12) {
                        this.spinMode = 1;
                    }
                    else {
                        if (headingDiff >= 16) {
                            return;
                        }
                        if (this.hardTurn) {
                            this.spinMode = 1;
                        }
                        else {
                            this.spinMode = 2;
                        }
                    }
                    // Example: heading 10 against sector 20 differs by 10, so mode 1 and the
                    // sector becomes 4.
                    this.sector += 16;
                    if (this.sector >= 32) {
                        this.sector -= 32;
                    }
                }
                else if (headingDiff >= 4) {
                    this.spinMode = 1;
                }
                else {
                    if (headingDiff <= 0) {
                        return;
                    }
                    if (this.hardTurn) {
                        this.spinMode = 1;
                    }
                    else {
                        this.spinMode = 2;
                    }
                }
                this.inSpin = true;
                // side 1 when the sector lies 16 or more steps above the heading modulo 32, else
                // 2; a hard turn keeps the previous side.
                byte diffHeading = (byte)(this.sector - this.heading);
                if (diffHeading < 0) {
                    diffHeading += 32;
                }
                if (!this.hardTurn) {
                    if (diffHeading >= 16) {
                        this.side = 1;
                    }
                    else {
                        this.side = 2;
                    }
                }
                // Window j covers [valL, valR), both advancing by 4; sector 7 falls in [6, 10) at
                // j = 2. Window 0 wraps: [30, 2) holds 30, 31, 0 and 1.
                byte valL = 30;
                byte valR = 2;
                for (byte j = 0; j < 8; ++j) {
                    if (this.sector >= valL && this.sector < valR || valL > valR && (this.sector >= valL || this.sector < valR)) {
                        this.curveIndex = j;
                        break;
                    }
                    valL += 4;
                    if (valL > 31) {
                        valL -= 32;
                    }
                    valR += 4;
                }
                if (this.spinMode == 2) {
                    GameData.vibrate(200);
                    if (this.side == 2) {
                        this.frame = (byte)GameCanvas.turnFrameTable[this.curveIndex][2];
                        this.frameAlpha = GameCanvas.turnFrameTable[this.curveIndex][3];
                    }
                    else {
                        this.frame = (byte)GameCanvas.turnFrameTable[this.curveIndex][0];
                        this.frameAlpha = GameCanvas.turnFrameTable[this.curveIndex][1];
                    }
                    this.spinCountdown = 3;
                    // A bump removes a third of the speed, e.g. 9000 becomes 6000.
                    this.speed -= (short)(this.speed / 3);
                }
                else {
                    GameData.vibrate(500);
                    if (!this.hardTurn) {
                        this.selectFrame((byte)0);
                        final byte index = this.pickStage();
                        this.stepLimit = GameCanvas.stageTable[index * 3];
                        this.countLimit = GameCanvas.stageTable[index * 3 + 1];
                        // Example: speed 9500 picks stage 1 {2, 12, 19}, so a tick every 2 frames,
                        // 12 ticks at most, and spinSpeedLoss = 9500 / 19 = 500.
                        this.spinSpeedLoss = (short)(this.speed / GameCanvas.stageTable[index * 3 + 2]);
                        this.stepTimer = 0;
                        this.ticks = 0;
                    }
                    else {
                        this.selectFrame(this.spinStep);
                    }
                }
                // Velocity is rebuilt from the new heading at the reduced speed, so the car leaves
                // along the sector.
                this.heading = this.sector;
                this.heading10 = (short)(this.heading * 10);
                this.resetSteer();
                this.updateVelocity();
            }
        }
    }

    /**
     * Chooses the stage from speed: above 14506, 11605 and 8704, which are 5/6, 2/3 and 1/2 of the
     * 17408 cap, give stages 3, 2 and 1, else 0; phase is set to the matching stepTable slice 0,
     * 8, 16 or 24.
     */
    private byte pickStage() {
        byte index = 0;
        this.phase = 24;
        if (this.speed > 14506) {
            index = 3;
            this.phase = 0;
        }
        else if (this.speed > 11605) {
            index = 2;
            this.phase = 8;
        }
        else if (this.speed > 8704) {
            index = 1;
            this.phase = 16;
        }
        return index;
    }

    /**
     * Side 1 reads row curveIndex*2 and side 2 the row after; e.g. curveIndex 2, side 2, step 2
     * reads row 5 and gives image 8 with manipulation 90.
     */
    private void selectFrame(final byte index) {
        if (this.side == 1) {
            this.frame = (byte)GameCanvas.steerFrameTable[this.curveIndex * 2][index * 2];
            this.frameAlpha = GameCanvas.steerFrameTable[this.curveIndex * 2][index * 2 + 1];
        }
        else {
            this.frame = (byte)GameCanvas.steerFrameTable[this.curveIndex * 2 + 1][index * 2];
            this.frameAlpha = GameCanvas.steerFrameTable[this.curveIndex * 2 + 1][index * 2 + 1];
        }
    }

    /**
     * Sets sector for closestCode, from headingTableA for headings 21..31 and 0..3, and accepts it
     * when the heading is 0..15 steps above the sector modulo 32. Heading 3 and sector 25: 3 + 32 −
     * 25 = 10, accepted; heading 9 and sector 20: 41 − 20 = 21, rejected.
     */
    private boolean isHeadingAllowed() {
        boolean allowed = false;
        byte raisedHeading = this.heading;
        if (this.heading < 4 || this.heading >= 21) {
            this.sector = GameCanvas.headingTableA[this.closestCode - 3];
        }
        else {
            this.sector = GameCanvas.headingTableB[this.closestCode - 3];
        }
        if (raisedHeading < this.sector) {
            raisedHeading += 32;
        }
        if ((byte)(raisedHeading - this.sector) < 16) {
            allowed = true;
        }
        return allowed;
    }

    /**
     * Scans the corners from start for a code 3..18 different from the current one; on success it
     * becomes closestCode and scanning resumes after it, otherwise scanIndex ends at 4.
     */
    private boolean findNextCode(final byte start) {
        int i;
        for (i = start; i < 4; ++i) {
            final byte blockVal = GameCanvas.cornerCodes[i];
            if (blockVal != this.closestCode && blockVal >= 3 && blockVal < 19) {
                this.closestCode = blockVal;
                this.scanIndex = (byte)(i + 1);
                return true;
            }
        }
        this.scanIndex = (byte)i;
        return false;
    }

    /**
     * The map is 24 tiles of 32 pixels per row, each tile 4×4 cells of 8 pixels; tile bytes are
     * read unsigned and the cell's low 5 bits are the code. For x 40, y 70: tile 2 × 24 + 1 = 49,
     * cell column 1, row 0.
     */
    private byte surfaceAt(final short xPos, final short yPos) {
        final int cellColumn = xPos % 32 / 8;
        final int cellRow = yPos % 32 / 8 * 4;
        int tile = GameData.mapTiles[yPos / 32 * 24 + xPos / 32];
        if (tile < 0) {
            tile += 256;
        }
        return (byte)(GameData.mapCells[tile * 4 * 4 + cellRow + cellColumn] & 0x1F);
    }

    /**
     * Without a chain bit the cursor moves to the next entry's bound word and the loop stops; with
     * bit 0x2000 it moves one less, so the next command word directly follows this command's
     * operands and runs in the same step. At trackPos p with increment 4: unchained gives p + 4,
     * chained gives p + 3 with the next command read at p + 4.
     */
    private boolean advanceIfClear(final short command, final byte increment) {
        if ((command & 0x6000) == 0x0) {
            GameCanvas.trackPos += increment;
            return true;
        }
        GameCanvas.trackPos += (short)(increment - 1);
        return false;
    }

    /**
     * Scales the heading's x and y table factors by speed / 1024.
     */
    private void updateVelocity() {
        this.velX = this.speed * GameData.sinCosTable[this.heading * 2] / 1024;
        this.velY = -(this.speed * GameData.sinCosTable[this.heading * 2 + 1]) / 1024;
    }

    /**
     * Inverts updateVelocity through the larger velocity component; e.g. velX 5120 with factor 512
     * gives back speed 10240.
     */
    private void recomputeSpeed() {
        final int absVelX = Math.abs(this.velX);
        final int absVelY = Math.abs(this.velY);
        if (absVelX > absVelY) {
            final int absTable = Math.abs(GameData.sinCosTable[this.heading * 2]);
            if (absTable != 0) {
                this.speed = (short)(absVelX * 1024 / absTable);
            }
            else {
                // A zero factor cannot be divided by, so the component is rescaled by 1024 / 65536
                // instead.
                this.speed = (short)(absVelX * 1024 >> 16);
            }
        }
        else {
            final int absTable = Math.abs(GameData.sinCosTable[this.heading * 2 + 1]);
            if (absTable != 0) {
                this.speed = (short)(absVelY * 1024 / absTable);
            }
            else {
                this.speed = (short)(absVelY * 1024 >> 16);
            }
        }
    }

    /**
     * While skidding in waypoint mode, speed drops by 270 a frame down to 5120 and the
     * acceleration ramp restarts.
     */
    private void slowOnSkid() {
        if (this.carMode == 1 && !this.inSpin && this.skidFlag) {
            this.accelStep = 0;
            this.speed -= 270;
            if (this.speed < 5120) {
                this.speed = 5120;
            }
            this.updateVelocity();
        }
    }

    /**
     * Either slows the car (key 53, the finish or animating) or accelerates it; nothing changes
     * during a spin, and while skidding there is no acceleration. Key 53 below speed 5120 falls
     * through to acceleration.
     */
    private void updateSpeed() {
        if (!this.inSpin && ((GameData.pendingKey == Canvas.KEY_NUM5 && this.speed >= 5120) || this.finished || this.animating)) {
            this.accelStep = 0;
            if (this.finished) {
                // At the finish speed falls by 2200 a frame; once it reaches 0 the race-end state
                // is written to GameData on every frame.
                this.speed -= 2200;
                if (this.speed <= 0) {
                    this.speed = 0;
                    GameData.timerTicks = RallyConstants.stageTimes[5];
                    if (GameData.penaltyTimer == 0) {
                        GameData.statusBox = 1;
                    }
                    else {
                        GameData.statusBox = 3;
                    }
                    GameData.statusText = RallyConstants.raceMessages[1];
                    GameData.gameState = 5;
                }
                // Below 8192 the sprite switches from heading frame 16 to 15.
                if (this.speed < 8192 && this.frame == 16) {
                    if (this.speed != 0) {
                        ++this.crashCount;
                    }
                    this.frame = 15;
                }
            }
            else if (this.animating) {
                this.speed -= this.brakeForce;
            }
            else {
                // Braking grows harder each frame: from 12000, speed goes 11872, 11680, 11456 and
                // so on, never under 5120.
                this.speed -= GameCanvas.brakeTable[this.accelIndex];
                ++this.accelIndex;
                if (this.accelIndex > 9) {
                    this.accelIndex = 9;
                }
                if (this.speed < 5120) {
                    this.speed = 5120;
                }
            }
            this.updateVelocity();
        }
        else if (!this.skidFlag && !this.inSpin && !this.animating) {
            this.accelIndex = 0;
            if (this.accelStep == 0) {
                // A fresh ramp starts from the current speed: speed 0 gives accelStep 15 (gain
                // 73), speed 6000 gives 12 (gain 42), and each frame moves on by 3 up to 27 (gain
                // 650).
                this.accelStep = (byte)((5 - this.speed * 5 / 17408) * 3);
            }
            short tempSpeed = GameCanvas.accelTable[this.accelStep / 3];
            // Steering in mode 1 gives 80% of the gain and a slower ramp (+2); settling in mode 2
            // gives 90%.
            if (this.steerMode == 1) {
                tempSpeed = (short)(tempSpeed * 8 / 10);
                this.accelStep += 2;
            }
            else if (this.steerMode == 2) {
                tempSpeed = (short)(tempSpeed * 9 / 10);
                this.accelStep += 3;
            }
            else {
                this.accelStep += 3;
            }
            this.speed += tempSpeed;
            if (this.speed > 17408) {
                this.speed = 17408;
            }
            if (this.accelStep > 27) {
                this.accelStep = 27;
            }
            this.updateVelocity();
        }
    }

    /**
     * With no steering state active, keys 54 and 52 turn down and up by steerStep; in free mode
     * with no key the heading drifts back toward lastHeading at 0.7 steps a frame the short way
     * round, e.g. from 30 to 2 it goes up through 31 and 0.
     */
    private void steerAssist() {
        if (this.steerMode == 0 && this.speed != 0 && !this.inSpin && !this.animating) {
            if (GameData.pendingKey == Canvas.KEY_NUM6 && !this.finished) {
                this.turnLeft(this.steerStep);
            }
            else if (GameData.pendingKey == Canvas.KEY_NUM4 && !this.finished) {
                this.turnRight(this.steerStep);
            }
            else if (this.carMode == 0 && this.heading != this.lastHeading) {
                final byte headingDiff = (byte)Math.abs(this.heading - this.lastHeading);
                if (this.heading > this.lastHeading) {
                    if (headingDiff < 16) {
                        this.turnLeft((short)7);
                    }
                    else {
                        this.turnRight((short)7);
                    }
                }
                else if (headingDiff < 16) {
                    this.turnRight((short)7);
                }
                else {
                    this.turnLeft((short)7);
                }
            }
        }
    }

    /**
     * Lowers heading10 by steerUnit tenths and resyncs heading, frame and velocity.
     */
    private void turnLeft(final short steerUnit) {
        this.decHeading(steerUnit);
        this.syncHeading();
    }

    private void decHeading(final short val) {
        // heading10 wraps to stay in 0..319.
        this.heading10 -= val;
        if (this.heading10 < 0) {
            this.heading10 += 320;
        }
    }

    private void turnRight(final short steerUnit) {
        this.incHeading(steerUnit);
        this.syncHeading();
    }

    private void incHeading(final short val) {
        this.heading10 += val;
        if (this.heading10 >= 320) {
            this.heading10 -= 320;
        }
    }

    private void syncHeading() {
        // Rounds to the nearest step; 317 gives 322 / 10 = 32, wrapped to 0.
        this.heading = (byte)((this.heading10 + 5) / 10);
        if (this.heading >= 32) {
            this.heading = 0;
        }
        this.frame = this.heading;
        this.updateVelocity();
    }

    private void resetSteer() {
        this.steerMode = 0;
        this.driftCountB = (this.driftCountA = 0);
        this.stepCount = 0;
    }

    /**
     * Steering state machine: mode 1 keeps stepping while the same key is held, and the other key
     * or no key switches to mode 2, which settles the frame one step per frame. Holding the
     * original key again in mode 2 goes straight back into mode 1 through accumulateSteer. In mode
     * 0 with a nonzero carMode, accumulateSteer watches for a new key.
     */
    private void updateSteerState() {
        if (this.steerMode == 1) {
            if (GameData.pendingKey == Canvas.KEY_NUM6) {
                if (this.turnDirection == 1) {
                    this.stepLeft();
                }
                else if (this.heading == this.frame) {
                    this.resetSteer();
                }
                else {
                    this.steerMode = 2;
                    this.settleLeft();
                }
            }
            else if (GameData.pendingKey == Canvas.KEY_NUM4) {
                if (this.turnDirection == 2) {
                    this.stepRight();
                }
                else if (this.heading == this.frame) {
                    this.resetSteer();
                }
                else {
                    this.steerMode = 2;
                    this.settleRight();
                }
            }
            else if (this.heading == this.frame) {
                this.resetSteer();
            }
            else {
                this.steerMode = 2;
                this.settle();
            }
        }
        else if (this.steerMode == 2) {
            if (GameData.pendingKey == Canvas.KEY_NUM6) {
                if (this.turnDirection == 1) {
                    this.turnCounter = 19;
                    this.steerMode = 0;
                    this.accumulateSteer();
                }
                else {
                    this.settleLeft();
                }
            }
            else if (GameData.pendingKey == Canvas.KEY_NUM4) {
                if (this.turnDirection == 2) {
                    this.steerCounter = 19;
                    this.steerMode = 0;
                    this.accumulateSteer();
                }
                else {
                    this.settleRight();
                }
            }
            else {
                this.settle();
            }
        }
        else if (this.carMode == 0) {
            this.steerCounter = 0;
            this.turnCounter = 0;
        }
        else {
            this.accumulateSteer();
        }
    }

    /**
     * Adding 10 against a threshold of 8 means a single held frame enters mode 1 and takes the
     * first step.
     */
    private void accumulateSteer() {
        if (GameData.pendingKey == Canvas.KEY_NUM6 && !this.inSpin && !this.animating) {
            this.steerCounter = 0;
            this.turnCounter += 10;
            if (this.turnCounter >= 8) {
                this.turnCounter = 0;
                this.turnDirection = 1;
                this.steerMode = 1;
                this.rightCount = (this.leftCount = 0);
                this.stepCount = 0;
                this.stepLeft();
            }
        }
        else if (GameData.pendingKey == Canvas.KEY_NUM4 && !this.inSpin && !this.animating) {
            this.turnCounter = 0;
            this.steerCounter += 10;
            if (this.steerCounter >= 8) {
                this.steerCounter = 0;
                this.turnDirection = 2;
                this.steerMode = 1;
                this.rightCount = (this.leftCount = 0);
                this.stepCount = 0;
                this.stepRight();
            }
        }
        else {
            this.steerCounter = 0;
            this.turnCounter = 0;
        }
    }

    /**
     * Turns down by steerStep tenths and keeps the frame ahead of the heading. In carMode 2 the
     * heading cannot pass targetHeading: once the target is not 1..15 steps below the rounded
     * value, heading snaps to it. With steerStep 5, heading10 160 → 155 still rounds to 16 (credit
     * 5), then 150 rounds to 15 (credit 4).
     */
    private void stepLeft() {
        this.decHeading(this.steerStep);
        byte stepCheck = (byte)((this.heading10 + 5) / 10);
        if (stepCheck == 32) {
            stepCheck = 0;
        }
        byte distQty = 0;
        if (this.carMode == 2) {
            final byte dist = this.distanceDown(stepCheck, this.targetHeading);
            if (dist < 16 && dist != 0) {
                if (stepCheck != this.heading) {
                    this.heading = stepCheck;
                    this.updateVelocity();
                    distQty = 1;
                }
                else {
                    distQty = this.steerStep;
                    if (distQty == 0) {
                        distQty = 1;
                    }
                }
            }
            else {
                this.heading = this.targetHeading;
                this.heading10 = (short)(this.heading * 10);
                this.updateVelocity();
                distQty = 1;
            }
        }
        else if (stepCheck != this.heading) {
            this.heading = stepCheck;
            this.updateVelocity();
            distQty = (byte)((this.carMode == 2) ? 1 : 4);
        }
        else {
            distQty = this.steerStep;
            if (distQty == 0) {
                distQty = (byte)((this.carMode == 2) ? 1 : 4);
            }
        }
        this.driftCountB += distQty;
        byte diff = (byte)(stepCheck - this.frame);
        if (diff < 0) {
            diff += 32;
        }
        // The lead grows only while the previous frame is fewer than 4 steps below the new rounded
        // heading, which holds it near four steps.
        if (diff < 4 && this.driftCountB >= 4) {
            this.driftCountB = 0;
            ++this.stepCount;
        }
        // The frame is the heading moved down by stepCount, so the sprite turns further than the
        // motion.
        this.frame = this.wrapDec(this.heading, this.stepCount);
    }

    /**
     * Mirror of stepLeft turning up; in carMode 2 it stops at targetHeading from below.
     */
    private void stepRight() {
        this.incHeading(this.steerStep);
        byte stepCheck = (byte)((this.heading10 + 5) / 10);
        if (stepCheck == 32) {
            stepCheck = 0;
        }
        byte distQty = 0;
        if (this.carMode == 2) {
            final byte dist = this.distanceUp(stepCheck, this.targetHeading);
            if (dist < 16 && dist != 0) {
                if (stepCheck != this.heading) {
                    this.heading = stepCheck;
                    this.updateVelocity();
                    distQty = 1;
                }
                else {
                    distQty = this.steerStep;
                    if (distQty == 0) {
                        distQty = 1;
                    }
                }
            }
            else {
                this.heading = this.targetHeading;
                this.heading10 = (short)(this.heading * 10);
                this.updateVelocity();
                distQty = 1;
            }
        }
        else if (stepCheck != this.heading) {
            this.heading = stepCheck;
            this.updateVelocity();
            distQty = (byte)((this.carMode == 2) ? 1 : 4);
        }
        else {
            distQty = this.steerStep;
            if (distQty == 0) {
                distQty = (byte)((this.carMode == 2) ? 1 : 4);
            }
        }
        this.driftCountA += distQty;
        byte diff = (byte)(this.frame - stepCheck);
        if (diff < 0) {
            diff += 32;
        }
        if (diff < 4 && this.driftCountA >= 4) {
            this.driftCountA = 0;
            ++this.stepCount;
        }
        this.frame = this.wrapInc(this.heading, this.stepCount);
    }

    /**
     * Moves the frame one step down on every call, as the counter threshold is 1, and ends
     * steering when the frame reaches the heading.
     */
    private void settleLeft() {
        this.leftCount = 0;
        ++this.rightCount;
        if (this.rightCount >= 1) {
            this.rightCount = 0;
            this.frame = this.wrapDec(this.frame, (byte)1);
            if (this.frame == this.heading) {
                this.steerMode = 0;
                this.driftCountA = 0;
                this.driftCountB = 0;
            }
        }
    }

    /**
     * Mirror of settleLeft moving the frame one step up.
     */
    private void settleRight() {
        this.rightCount = 0;
        ++this.leftCount;
        if (this.leftCount >= 1) {
            this.leftCount = 0;
            this.frame = this.wrapInc(this.frame, (byte)1);
            if (this.frame == this.heading) {
                this.steerMode = 0;
                this.driftCountA = 0;
                this.driftCountB = 0;
            }
        }
    }

    /**
     * Moves the frame back opposite to the direction the turn started in.
     */
    private void settle() {
        if (this.turnDirection == 1) {
            this.settleRight();
        }
        else {
            this.settleLeft();
        }
    }

    /**
     * Counts upward steps with wrap, e.g. from 30 to 2 is 4; the result is 0..31 when both inputs
     * are 0..31.
     */
    private byte distanceUp(byte from, final byte to) {
        byte qty;
        for (qty = 0; from != to; from = this.wrapInc(from, (byte)1), ++qty) {}
        return qty;
    }

    /**
     * Downward mirror of distanceUp: from 2 to 30 is 4.
     */
    private byte distanceDown(byte from, final byte to) {
        byte qty;
        for (qty = 0; from != to; from = this.wrapDec(from, (byte)1), ++qty) {}
        return qty;
    }

    /**
     * Sets the next frame's steering rate in steerResult and the skid flag: carMode 2 steers
     * toward targetHeading, carMode 1 aims at the waypoint.
     */
    private void chooseSteer() {
        this.skidFlag = false;
        if (this.carMode != 0) {
            if (this.carMode == 2) {
                // While a steer toward targetHeading is in progress: rate 1 if the key turning
                // away (54 when rightTurn is 0, 52 when 1) is held, 10 otherwise; once the target
                // is not 1..15 steps ahead, rate 3 with that key, or else heading snaps onto the
                // target.
                if (this.steerMode != 0) {
                    if (this.rightTurn == 0) {
                        final byte dist = this.distanceUp(this.heading, this.targetHeading);
                        if (dist < 16 && dist != 0) {
                            if (GameData.pendingKey == Canvas.KEY_NUM6) {
                                this.steerResult = 1;
                            }
                            else {
                                this.steerResult = 10;
                            }
                        }
                        else if (GameData.pendingKey == Canvas.KEY_NUM6) {
                            this.steerResult = 3;
                        }
                        else {
                            this.steerResult = 0;
                            this.heading = this.targetHeading;
                            this.heading10 = (short)(this.heading * 10);
                            this.updateVelocity();
                        }
                    }
                    else {
                        final byte dist = this.distanceDown(this.heading, this.targetHeading);
                        if (dist < 16 && dist != 0) {
                            if (GameData.pendingKey == Canvas.KEY_NUM4) {
                                this.steerResult = 1;
                            }
                            else {
                                this.steerResult = 10;
                            }
                        }
                        else if (GameData.pendingKey == Canvas.KEY_NUM4) {
                            this.steerResult = 3;
                        }
                        else {
                            this.steerResult = 0;
                            this.heading = this.targetHeading;
                            this.heading10 = (short)(this.heading * 10);
                            this.updateVelocity();
                        }
                    }
                }
                else {
                    // Once steering has settled, carMode 2 hands over to free mode with
                    // targetHeading as the heading to return to.
                    this.carMode = 0;
                    this.lastHeading = this.targetHeading;
                }
            }
            else {
                // Waypoint offset in rotated coordinates y+x and y−x, matching how the waypoint is
                // stored.
                short x = (short)(this.posX >> 16);
                if (x >= 768) {
                    x -= 768;
                }
                final short y = (short)(this.posY >> 16);
                final short yPlusX = (short)(y + x);
                final short yMinusX = (short)(y - x);
                int diffX = yPlusX - this.waypointX;
                int diffY = yMinusX - this.waypointY;
                final int distancePow2 = diffX * diffX + diffY * diffY;
                byte band = 0;
                // Squared distance picks a band: e.g. segmentIndex 0 with offset (30, 20) gives
                // 1300, between 1024 and 2304, so band 1.
                if (distancePow2 < GameCanvas.distanceThresholds[this.segmentIndex * 3]) {
                    band = 0;
                }
                else if (distancePow2 < GameCanvas.distanceThresholds[this.segmentIndex * 3 + 1]) {
                    band = 1;
                }
                else if (distancePow2 < GameCanvas.distanceThresholds[this.segmentIndex * 3 + 2]) {
                    band = 2;
                }
                else {
                    band = 3;
                }
                // A zero x offset would divide by zero, so steering is left unchanged this frame.
                if (diffX == 0) {
                    return;
                }
                // Quadrant offset into directionTable
                short dirIndex = 0;
                // Quadrant bases: x > 0 with y ≥ 0 → 0; x > 0 with y < 0 → 18; x < 0 with y < 0 →
                // 36; x < 0 with y ≥ 0 → 54; both offsets are then made positive.
                if (diffX > 0) {
                    if (diffY < 0) {
                        diffY = -diffY;
                        dirIndex += 18;
                    }
                }
                else {
                    diffX = -diffX;
                    dirIndex += 36;
                    if (diffY < 0) {
                        diffY = -diffY;
                    }
                    else {
                        dirIndex += 18;
                    }
                }
                // Example: offset (100, −50) gives base 18 and slope 50*256/100 = 128, which
                // passes 25 and 78 but not 137, so dirIndex 22; directionTable gives 18 for
                // rightTurn 0 and 2 for rightTurn 1.
                final short slope = (short)(diffY * 256 / diffX);
                for (int i = 0; i < 9; ++i) {
                    if (slope < GameCanvas.angleThresholds[i]) {
                        break;
                    }
                    dirIndex += 2;
                }
                // The band nudges the aim: for rightTurn 0, bands 0..3 shift baseHeading by −2,
                // −1, +1, +2 (rightTurn 1 mirrors this); e.g. 18 in band 0 becomes 16.
                if (this.rightTurn == 0) {
                    final byte baseHeading = GameCanvas.directionTable[dirIndex];
                    byte aim = 0;
                    if (band == 0) {
                        aim = this.wrapDec(baseHeading, (byte)2);
                    }
                    else if (band == 1) {
                        aim = this.wrapDec(baseHeading, (byte)1);
                    }
                    else if (band == 3) {
                        aim = this.wrapInc(baseHeading, (byte)2);
                    }
                    else {
                        aim = this.wrapInc(baseHeading, (byte)1);
                    }
                    // If the aim lies 1..15 steps above the heading, the rate is 14 unless key 54
                    // (turning away) is held, which gives 3; more than 2 steps off without that
                    // key also marks a skid.
                    final byte dist = this.distanceUp(this.heading, aim);
                    if (dist < 16 && dist != 0) {
                        if (GameData.pendingKey == Canvas.KEY_NUM6) {
                            this.steerResult = 3;
                        }
                        else {
                            if (dist > 2) {
                                this.skidFlag = true;
                            }
                            this.steerResult = 14;
                        }
                    }
                    else if (GameData.pendingKey == Canvas.KEY_NUM6) {
                        this.steerResult = 3;
                    }
                    else {
                        this.steerResult = 0;
                    }
                }
                else {
                    // Mirror for rightTurn 1: second column of the pair, downward distance, and
                    // key 52 as the turning-away key.
                    final byte baseHeading = GameCanvas.directionTable[dirIndex + 1];
                    byte aim = 0;
                    if (band == 0) {
                        aim = this.wrapInc(baseHeading, (byte)2);
                    }
                    else if (band == 1) {
                        aim = this.wrapInc(baseHeading, (byte)1);
                    }
                    else if (band == 3) {
                        aim = this.wrapDec(baseHeading, (byte)2);
                    }
                    else {
                        aim = this.wrapDec(baseHeading, (byte)1);
                    }
                    final byte dist = this.distanceDown(this.heading, aim);
                    if (dist < 16 && dist != 0) {
                        if (GameData.pendingKey == Canvas.KEY_NUM4) {
                            this.steerResult = 3;
                        }
                        else {
                            if (dist > 2) {
                                this.skidFlag = true;
                            }
                            this.steerResult = 14;
                        }
                    }
                    else if (GameData.pendingKey == Canvas.KEY_NUM4) {
                        this.steerResult = 3;
                    }
                    else {
                        this.steerResult = 0;
                    }
                }
            }
        }
    }

    /**
     * Steps value down by amount one step at a time, wrapping below 0 to 31.
     */
    private byte wrapDec(byte value, final byte amount) {
        for (int i = 0; i < amount; ++i) {
            --value;
            if (value < 0) {
                value += 32;
            }
        }
        return value;
    }

    /**
     * Steps value up by amount one step at a time, wrapping 32 to 0.
     */
    private byte wrapInc(byte value, final byte amount) {
        for (int i = 0; i < amount; ++i) {
            ++value;
            if (value >= 32) {
                value = 0;
            }
        }
        return value;
    }

    /**
     * Reads a 14-bit signed bound from the start word, bit 0x2000 being the sign (0x2010 gives
     * −8176). With bit 0x8000 of the end word clear the test passes when the coordinate is below
     * the bound, with it set when above.
     */
    private boolean withinBounds(final short testIn, final short startIn, final short endIn) {
        short start = 0;
        if ((startIn & 0x2000) != 0x0) {
            start = (short)(startIn | 0xC000);
        }
        else {
            start = (short)(startIn & 0x3FFF);
        }
        if ((endIn & 0x8000) == 0x0) {
            if (testIn >= start) {
                return false;
            }
        }
        else if (testIn <= start) {
            return false;
        }
        return true;
    }

    /**
     * Throws up to two sparks per frame from the wheel points when the moving car is on code 2 or
     * 20; during animation or a mode 1 spin only on phases that are multiples of 8.
     */
    private void spawnSpark() {
        if (this.speed > 0 && (this.closestCode == 2 || this.closestCode == 20)) {
            if (!this.animating || this.phase % 8 == 0) {
                if (this.spinMode != 1 || this.phase % 8 == 0) {
                    byte index = this.frame;
                    if (this.spinMode == 1) {
                        if (this.side == 1) {
                            index = GameCanvas.turnOffsetTable[this.curveIndex * 2];
                        }
                        else {
                            index = GameCanvas.turnOffsetTable[this.curveIndex * 2 + 1];
                        }
                    }
                    // Each wheel takes the first free of the four slots; if none is free that
                    // wheel throws nothing.
                    for (int i = 0; i < 2; ++i) {
                        for (int j = 0; j < 4; ++j) {
                            if ((this.sparks[j][0] & 0x8000) == 0x0) {
                                // Random starting flag: active with image 0, or active with image
                                // 2.
                                this.sparks[j][0] = (GameData.randomInt(1) == 0) ? (short)-32768 : (short)-32766;
                                if (i == 0) {
                                    this.sparks[j][1] = (short)((this.posX >> 16) + GameCanvas.wheelPosA[index * 2] - 4);
                                    this.sparks[j][2] = (short)((this.posY >> 16) + GameCanvas.wheelPosA[index * 2 + 1] - 4);
                                }
                                else {
                                    this.sparks[j][1] = (short)((this.posX >> 16) + GameCanvas.wheelPosB[index * 2] - 4);
                                    this.sparks[j][2] = (short)((this.posY >> 16) + GameCanvas.wheelPosB[index * 2 + 1] - 4);
                                }
                                // A spark travels at two thirds of the car's pixel velocity and
                                // starts a third of a frame's motion ahead.
                                this.sparks[j][3] = (short)(this.dispVelX * 2 / 3);
                                this.sparks[j][4] = (short)(this.dispVelY * 2 / 3);
                                this.sparks[j][1] += (short)(this.dispVelX * 1 / 3);
                                this.sparks[j][2] += (short)(this.dispVelY * 1 / 3);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each update ages a spark by one in its flag, moves it by its velocity, and frees it when the
     * low 3 bits reach 2 or 4, or at the finish. A spark born with image 0 has image 1 after one
     * update and is freed on the next; one born with 2 shows 3, then is freed.
     */
    private void updateSparks() {
        for (int i = 0; i < 4; ++i) {
            if ((this.sparks[i][0] & 0x8000) != 0x0) {
                ++this.sparks[i][0];
                this.sparks[i][1] += this.sparks[i][3];
                this.sparks[i][2] += this.sparks[i][4];
                if ((this.sparks[i][0] & 0x7) == 0x2 || (this.sparks[i][0] & 0x7) == 0x4 || this.finished) {
                    this.sparks[i][0] = 0;
                }
            }
        }
    }
}
