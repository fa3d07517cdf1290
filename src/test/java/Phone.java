import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletTimerTask;

/**
 * Runs the real MIDlet in MicroEmulator's headless host inside the test JVM. The MIDlet's classes
 * come from MicroEmulator's own class loader, so their statics are read and written by reflection.
 */
final class Phone
{
    static final int UP = -1, DOWN = -2, RIGHT = -4, SELECT = -5;

    static Object midlet;

    /** Starts Rocky and waits for the main menu */
    static void start () throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread()
        {
            public void run ()
            {
                Headless.main(new String[] { "--rms", "memory", "Rocky" });
            }
        };
        host.setDaemon(true);
        host.start();
        for (int i = 0; (i < 300) && (null == MIDletBridge.getCurrentMIDlet()); ++i)
        {
            Thread.sleep(100);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        // MicroEmulator's timer thread can miss the canvas's schedule, made just as it starts, and
        // wait for good; one more task wakes it
        waitUntil("the canvas", () -> null != get("Rocky", "canvas"));
        ((Timer)field(get("Rocky", "canvas"), "timer")).schedule(new MIDletTimerTask() { public void run () {} }, 0);
        waitForScreen(4);
    }

    static Class type (String name) throws Exception
    {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    static Object get (String cls, String field) throws Exception
    {
        Field f = type(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set (String cls, String field, Object value) throws Exception
    {
        type(cls).getField(field).set(null, value);
    }

    static Object field (Object object, String field) throws Exception
    {
        Class cls = object.getClass();
        Field f = null;
        for (; null == f; cls = cls.getSuperclass())
        {
            try
            {
                f = cls.getDeclaredField(field);
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        f.setAccessible(true);
        return f.get(object);
    }

    static Object call (Object target, String cls, String method, Class[] types, Object[] args) throws Exception
    {
        Method m = type(cls).getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    /** The panel on top of the stack, which takes the keys; Rocky.frontEnd can lag behind it */
    static Object top () throws Exception
    {
        return call(null, "Panel", "getTop", new Class[0], new Object[0]);
    }

    /** The screen on top, or -1 */
    static int screen () throws Exception
    {
        Object top = top();
        return type("FrontEndScreen").isInstance(top) ? ((Integer)field(top, "screenId")).intValue() : -1;
    }

    /** Waits for screen id to be on top and painted */
    static void waitForScreen (int id) throws Exception
    {
        waitUntil("screen " + id, () -> (screen() == id) && !(Boolean)get("Rocky", "paintPending"));
    }

    /** Waits up to 60 s for the condition, pressing key (if not 0) every 200 ms meanwhile */
    static void waitUntil (String what, int key, Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 300; ++i)
        {
            if (condition.call())
            {
                return;
            }
            if (0 != key)
            {
                press(key);
            }
            Thread.sleep(200);
        }
        throw new AssertionError("waited for " + what + "; on screen " + screen());
    }

    static void waitUntil (String what, Callable<Boolean> condition) throws Exception
    {
        waitUntil(what, 0, condition);
    }

    static int intValue (String cls, String field) throws Exception
    {
        return ((Number)get(cls, field)).intValue();
    }

    /** The text of a child of the screen on top */
    static String text (int child) throws Exception
    {
        Object panel = call(top(), "Panel", "findChild", new Class[] { int.class }, new Object[] { child });
        return (String)field(panel, "text");
    }

    static String string (int id) throws Exception
    {
        return (String)call(get("Rocky", "stringTable"), "Panel", "lookup", new Class[] { int.class }, new Object[] { id });
    }

    static void press (int code) throws Exception
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        Thread.sleep(100);
    }
}
