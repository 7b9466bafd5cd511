import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the packaged MIDlet under MicroEmulator's Headless host (one per test JVM) and reaches into
 * its classes, which the MIDlet class loader holds, by reflection.
 */
final class HeadlessGame {

    static void start() {
        Headless.main(new String[] {"--rms", "memory", System.getProperty("game.jar")});
    }

    /** Starts the MIDlet and a new game, and reads the village's welcome talk to its end. */
    static void newGame() throws Exception {
        start();
        leaveTitle();
        if (!waitFor("MapManager", "currentMapId", "t01")) {
            throw new AssertionError("no new game");
        }
        Object talk = get("GameCanvas2", "talkBox");
        for (int k = 0; k < 300 && !(Boolean) field(talk, "visible"); k++) {
            Thread.sleep(100);
        }
        for (int k = 0; k < 20 && get("GameCanvas2", "scriptRunner") != null; k++) {
            press('5');
        }
    }

    /** Confirms the title's first item, a new game, pressing again while the title loop drops it. */
    static void leaveTitle() throws Exception {
        if (!waitFor("GameCanvas2", "loopRunning", true)) {
            throw new AssertionError("no title");
        }
        for (int k = 0; k < 20 && (Boolean) get("GameCanvas2", "titleShowing"); k++) {
            press('5');
        }
    }

    static Class<?> type(String name) throws Exception {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    static Object get(String className, String field) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String className, String field, int value) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        f.setInt(null, value);
    }

    /** An instance field of o, declared in its class or a superclass. */
    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Calls the method of that name and argument count, static when target is null. */
    static Object call(Object target, String className, String name, Object... args) throws Exception {
        for (Method m : type(className).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static boolean waitFor(String className, String field, Object value) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!value.equals(get(className, field)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return value.equals(get(className, field));
    }

    static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(300);
    }
}
