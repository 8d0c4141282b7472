package Elvetec.Car2003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The car (GameCanvas) on the MIDlet's own course 0 map or on open road, driven frame by frame
 * while the game waits on its menu.
 */
public class CarRulesTest {
    private static Class game;
    private static Class canvas;
    private Object car;

    @BeforeClass
    public static void startToMenu() throws Exception {
        Host.startToMenu();
        game = Host.type("GameData");
        canvas = Host.type("GameCanvas");
    }

    @Before
    public void loadCourse() throws Exception {
        Host.set(game, "loadedCourse", new Integer(15));
        Host.call(Host.get(Host.type("MainClass"), "instance"), "setCourse", new Object[] {new Integer(0)});
        Host.set(game, "pendingKey", new Integer(0));
        car = canvas.newInstance();
    }

    @Test
    public void wallBumpsAGlancingCarAndSpinsASquareOneIntoARespawn() throws Exception {
        script(new int[] {0x9FFF, 0x2210, 0x0800, 80, 5000, 0x8100, 0x0700});
        drive(80, 5000, 16, 9000);
        update(1);
        // the left wall (code 3) faces sector 15: heading 18 meets it 3 steps off, a bump
        drive(66, 4900, 18, 9000);
        update(1);
        assertTrue(isTrue("inSpin"));
        assertEquals(2, Host.getInt(car, "spinMode"));
        assertEquals(150, Host.getInt(car, "heading10"));
        // a third of the speed is lost
        assertEquals(6000, Host.getInt(car, "speed"), 2);
        update(3);
        assertFalse(isTrue("inSpin"));
        // heading 15 took it back right, onto the road
        assertTrue(Host.getInt(car, "posX") >> 16 > 66);
        // heading 24 meets it 9 steps off: a spin, then the respawn point and heading of the script
        drive(62, 4900, 24, 9000);
        update(1);
        assertEquals(1, Host.getInt(car, "spinMode"));
        for (int i = 0; i < 300 && isTrue("inSpin"); ++i) {
            update(1);
        }
        assertFalse(isTrue("inSpin"));
        assertEquals(80, Host.getInt(car, "posX") >> 16);
        // and it drove off again in the same frame
        assertEquals(5000, Host.getInt(car, "posY") >> 16, 2);
        assertEquals(160, Host.getInt(car, "heading10"));
        assertEquals(5, Host.getInt(canvas, "trackPos"));
    }

    @Test
    public void hitsNearHeadingZeroUseTheirOwnSectorsAndTheWrappingSpinRow() throws Exception {
        openRoad();
        script(new int[] {0});
        short[] cells = (short[]) Host.get(game, "mapCells");
        // code 9 faces sector 27 for headings 21..3: heading 0 meets it 5 steps off, a spin
        Arrays.fill(cells, 0, 16, (short) 9);
        drive(400, 5000, 0, 9000);
        update(1);
        assertEquals(1, Host.getInt(car, "spinMode"));
        assertEquals(270, Host.getInt(car, "heading10"));
        // code 4 faces sector 1, which lies in the window of row 0: image 7 turned 180
        Host.set(car, "inSpin", Boolean.FALSE);
        Host.set(car, "spinMode", new Integer(0));
        Arrays.fill(cells, 0, 16, (short) 4);
        drive(400, 5000, 5, 9000);
        update(1);
        assertEquals(10, Host.getInt(car, "heading10"));
        assertEquals(7, Host.getInt(car, "frame"));
        assertEquals(180, Host.getInt(car, "frameAlpha"));
    }

    @Test
    public void scriptSteersToATargetHeadingAndTowardAWaypoint() throws Exception {
        openRoad();
        script(new int[] {0x9FFF, 0x0214});
        drive(400, 5000, 16, 9000);
        update(8);
        assertEquals(20, Host.getInt(car, "frame"));
        int heading = Host.getInt(car, "heading10");
        update(1);
        assertEquals(heading, Host.getInt(car, "heading10"));
        // a waypoint up and to the left, at map x 100, y 5000 (given as y + x, y - x)
        script(new int[] {0x9FFF, 0x0300, 5100, 4900});
        drive(400, 5000, 16, 9000);
        update(2);
        // not aimed at it and no key: a skid takes 270 a frame
        int speed = Host.getInt(car, "speed");
        update(1);
        assertEquals(speed - 270, Host.getInt(car, "speed"));
        // '4' turns toward it at 14 tenths a frame
        Host.set(game, "pendingKey", new Integer(52));
        update(1);
        heading = Host.getInt(car, "heading10");
        update(1);
        assertEquals(heading + 14, Host.getInt(car, "heading10"));
    }

    @Test
    public void scriptChainsSkipsRestartsAndShowsTheBanner() throws Exception {
        openRoad();
        script(new int[] {0x9FFF, 0x4700, 0x9FFF, 0x2005, 0x0900, 0x9FFF, 0x0100, 0x9FFF, 0x6000});
        drive(400, 5000, 16, 9000);
        // a skipped finish
        update(1);
        assertEquals(2, Host.getInt(canvas, "trackPos"));
        assertFalse(isTrue("finished"));
        // banner 5, chained to the next command
        update(1);
        assertEquals(5, Host.getInt(canvas, "trackPos"));
        assertEquals(5, Host.getInt(game, "bannerIndex"));
        Host.call(car, "renderEffects");
        assertTrue(((Boolean) Host.get(game, "showBanner")).booleanValue());
        update(1);
        assertFalse(((Boolean) Host.get(game, "showBanner")).booleanValue());
        assertEquals(7, Host.getInt(canvas, "trackPos"));
        update(1);
        assertEquals(0, Host.getInt(canvas, "trackPos"));
    }

    @Test
    public void brakingFloorsAt5120AndAJumpRocksTheCar() throws Exception {
        openRoad();
        script(new int[] {0});
        drive(400, 5000, 16, 9000);
        Host.set(game, "pendingKey", new Integer(53));
        update(2);
        assertEquals(9000 - 128 - 192, Host.getInt(car, "speed"));
        update(30);
        assertEquals(5120, Host.getInt(car, "speed"));
        // command 1280 with a brake force of 64
        Host.set(game, "pendingKey", new Integer(0));
        script(new int[] {0x9FFF, 0x0540});
        drive(400, 5000, 16, 6000);
        update(1);
        assertTrue(isTrue("animating"));
        int speed = Host.getInt(car, "speed");
        update(1);
        assertEquals(speed - 64, Host.getInt(car, "speed"));
        for (int i = 0; i < 20 && isTrue("animating"); ++i) {
            update(1);
        }
        assertFalse(isTrue("animating"));
        assertFalse(isTrue("flipping"));
    }

    @Test
    public void afterTheFinishTheCarStopsAndTheStageEnds() throws Exception {
        openRoad();
        script(new int[] {0x9FFF, 0x0700});
        drive(400, 5000, 16, 9000);
        update(1);
        assertTrue(isTrue("finished"));
        // 2200 a frame
        update(4);
        assertTrue(Host.getInt(car, "speed") > 0);
        update(1);
        assertEquals(0, Host.getInt(car, "speed"));
        assertEquals(5, Host.getInt(game, "gameState"));
        assertEquals(RallyConstants.stageTimes[5], Host.getInt(game, "timerTicks"));
        assertEquals(RallyConstants.raceMessages[1], Host.get(game, "statusText"));
    }

    private void openRoad() throws Exception {
        Arrays.fill((byte[]) Host.get(game, "mapTiles"), (byte) 0);
    }

    private void script(int[] words) throws Exception {
        short[] cache = (short[]) Host.get(game, "trackScript");
        Arrays.fill(cache, (short) 0);
        for (int i = 0; i < words.length; ++i) {
            cache[i] = (short) words[i];
        }
        Host.set(canvas, "trackPos", new Integer(0));
    }

    /** Puts the car at rest at (x, y), then points it along heading at this speed. */
    private void drive(int x, int y, int heading, int speed) throws Exception {
        Host.call(car, "placeAt", new Object[] {new Integer(x), new Integer(y)});
        Host.set(car, "heading", new Integer(heading));
        Host.set(car, "heading10", new Integer(heading * 10));
        Host.set(car, "prevHeading10", new Integer(heading * 10));
        Host.set(car, "frame", new Integer(heading));
        Host.set(car, "speed", new Integer(speed));
        Host.call(car, "updateVelocity");
    }

    private void update(int frames) throws Exception {
        for (int i = 0; i < frames; ++i) {
            Host.call(car, "update");
        }
    }

    private boolean isTrue(String field) throws Exception {
        return ((Boolean) Host.get(car, field)).booleanValue();
    }
}
