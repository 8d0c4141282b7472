package Elvetec.Car2003;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet as the host does: MicroEmulator headless in this JVM, with its own MIDlet class
 * loader. A test plays it through the host (screens, keys, commands) and reads what no screen shows
 * from the fields of the classes that loader loaded.
 */
public class Host {
    public static final long RACE = 120000;

    public abstract static class Condition {
        public abstract boolean holds() throws Exception;
    }

    /** A new emulator with an empty record store. */
    public static void start() {
        Headless.main(new String[] {"--rms", "memory", "--quiet", "Elvetec.Car2003.MainClass"});
    }

    /** Starts the MIDlet again in the same emulator, so with the same record store. */
    public static void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    public static void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    /** Gives the current screen's command with this label, as its soft key does. */
    public static void command(String label) throws Exception {
        Displayable screen = current();
        Method method = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
        method.setAccessible(true);
        Vector commands = (Vector) method.invoke(screen, new Object[0]);
        for (int i = 0; i < commands.size(); ++i) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                display().commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen.getTitle());
    }

    /** Picks an entry of the current list. */
    public static void select(int index) {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, list);
    }

    public static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    public static void waitForScreen(final String title) throws Exception {
        waitFor("screen " + title, 20000, new Condition() {
            public boolean holds() {
                Displayable screen = current();
                return screen != null && title.equals(screen.getTitle());
            }
        });
    }

    public static void waitForState(final int state, long millis) throws Exception {
        waitFor("game state " + state, millis, new Condition() {
            public boolean holds() throws Exception {
                return gameState() == state && isRace();
            }
        });
    }

    /** Starts the emulator and passes the two title screens with a key each. */
    public static void startToMenu() throws Exception {
        start();
        toMenu();
    }

    public static void toMenu() throws Exception {
        waitForState(0, 20000);
        key(53);
        waitForState(1, 20000);
        key(53);
        waitForScreen(RallyConstants.driverName);
    }

    public static boolean isRace() throws Exception {
        return type("GameData").isInstance(current());
    }

    public static int gameState() throws Exception {
        return ((Number) get(type("GameData"), "gameState")).intValue();
    }

    /** The MIDlet's own copy of a class of this package. */
    public static Class type(String name) throws Exception {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("Elvetec.Car2003." + name);
    }

    /** The owner is a class for a static field, else the object. */
    public static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    public static int getInt(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    /** Sets a field, converting a number to the field's own type. */
    public static void set(Object owner, String name, Object value) throws Exception {
        Field field = field(owner, name);
        if (field.getType() == byte.class) {
            value = new Byte(((Number) value).byteValue());
        } else if (field.getType() == short.class) {
            value = new Short(((Number) value).shortValue());
        }
        field.set(owner, value);
    }

    /** Calls the method of this name, converting numbers to its parameter types. */
    public static Object call(Object owner, String name, Object[] args) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Method[] methods = type.getDeclaredMethods();
        for (int i = 0; i < methods.length; ++i) {
            if (methods[i].getName().equals(name)) {
                Class[] parameters = methods[i].getParameterTypes();
                for (int j = 0; j < args.length; ++j) {
                    if (parameters[j] == byte.class) {
                        args[j] = new Byte(((Number) args[j]).byteValue());
                    } else if (parameters[j] == short.class) {
                        args[j] = new Short(((Number) args[j]).shortValue());
                    }
                }
                methods[i].setAccessible(true);
                return methods[i].invoke(owner, args);
            }
        }
        throw new AssertionError("no method " + name);
    }

    public static Object call(Object owner, String name) throws Exception {
        return call(owner, name, new Object[0]);
    }

    private static Field field(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
