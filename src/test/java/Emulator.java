import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless emulator and reaches its classes, which the
 * emulator loads with its own class loader, by name.
 */
abstract class Emulator {

    /**
     * Key codes as the canvas receives them. In the game UP sets bit 4, DOWN 8, FIRE 16 and
     * SOFT_RIGHT 64.
     */
    static final int UP = -1, DOWN = -6, FIRE = -20, SOFT_RIGHT = -22;
    /** JAD properties the tests set (a null value removes one) and the URLs handed to the phone. */
    static final Map<String, String> properties = new HashMap<String, String>();
    static final List<String> requests = new Vector<String>();
    static Common common;
    private static MIDlet midlet;

    static void start() throws Exception {
        Headless.main(new String[]{"--propertiesjad", "game.jad", "ProjectMain"});
        common = (Common) MIDletBridge.getMicroEmulator();
        attach();
    }

    /** Waits for a new MIDlet and puts the test's view of the phone in front of the emulator. */
    static void attach() throws Exception {
        final MIDlet old = midlet;
        // A restart makes a new MIDlet, so wait for one other than the last. Only ProjectMain
        // counts.
        await(() -> MIDletBridge.getCurrentMIDlet() != old && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("ProjectMain"));
        midlet = MIDletBridge.getCurrentMIDlet();
        // JAD lookups the test has set are answered from properties. Phone requests are recorded
        // and reported as not needing an exit. Everything else goes to the real emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class[]{MicroEmulator.class}, (proxy, method, args) -> {
            if (method.getName().equals("getAppProperty") && properties.containsKey(args[0])) {
                return properties.get(args[0]);
            }
            if (method.getName().equals("platformRequest")) {
                requests.add((String) args[0]);
                return false;
            }
            return method.invoke(common, args);
        }));
        // The game's state field reaches 2 before a test may touch it.
        awaitEquals(2, "GameCanvas", "state");
    }

    static Object get(String cls, String field) throws Exception {
        // Loaded through the MIDlet's class loader, because the test loader's copy of the class
        // would have its own statics.
        Field f = Class.forName(cls, true, midlet.getClass().getClassLoader()).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String cls, String field, Object value) throws Exception {
        Field f = Class.forName(cls, true, midlet.getClass().getClassLoader()).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a static method, or with cls "canvas" a method of the game's canvas. */
    static Object call(String cls, String name, Object... args) throws Exception {
        Object target = cls.equals("canvas") ? Display.getDisplay(midlet).getCurrent() : null;
        Class<?> c = target != null ? target.getClass() : Class.forName(cls, true, midlet.getClass().getClassLoader());
        for (Method m : c.getDeclaredMethods()) {
            // Matches by name and argument count only, so the first overload found wins.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A press held for a few frames, as a player's thumb does. */
    static void press(int keyCode) throws Exception {
        // Held for 250 ms so the frame loop sees the key down. The 150 ms release lets the next
        // press count as new.
        call("canvas", "keyPressed", keyCode);
        Thread.sleep(250);
        call("canvas", "keyReleased", keyCode);
        Thread.sleep(150);
    }

    /** Shows a screen the way a pause and resume lets the game pick up anew. */
    static void goTo(int screen) throws Exception {
        // Pausing first stops the loop, and clearing a pending pause-page request keeps it from
        // replacing the screen set here.
        call("canvas", "hideNotify");
        Thread.sleep(250);
        set("MenuScreen", "pageRequested", false);
        call("GameCanvas", "setScreen", screen);
        call("canvas", "showNotify");
    }

    /** Plays from the main menu's Play to the first frame of play (page 1). */
    static void startPlay() throws Exception {
        goTo(5);
        await(() -> (Boolean) call("GameCanvas", "isPhaseDone"));
        press(FIRE);
        awaitEquals(6, "GameCanvas", "screen");
        awaitEquals(1, "MenuScreen", "pageId");
    }

    static void awaitEquals(Object expected, String cls, String field) throws Exception {
        await(() -> expected.equals(get(cls, field)));
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and fails after 10 s.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }
}
