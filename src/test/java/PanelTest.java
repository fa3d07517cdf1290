/*
 * Checks the panel engine through the running phone: the splash timers leaving with their screens,
 * and focus moving and wrapping over the main menu. It also covers a Back command leaving a
 * screen, the font cache, and text wrapping. The tests run in name order on one session, so b
 * expects the main menu that a leaves on screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The panel engine: focus, select, back, timers, text wrapping, fonts */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PanelTest
{
    @BeforeClass
    public static void start () throws Exception
    {
        Phone.start();
    }

    private static int focused () throws Exception
    {
        // Returns the id of the front-end child that carries the focus flag 0x2000, or -1 when
        // none has it.
        Vector children = (Vector)Phone.field(Phone.get("Rocky", "frontEnd"), "children");
        for (Object child : children)
        {
            if (0 != (0x2000 & (Integer)Phone.field(child, "flags")))
            {
                return (Integer)Phone.field(child, "id");
            }
        }
        return -1;
    }

    @Test
    public void a_splashTimersLeaveWithTheirScreens () throws Exception
    {
        // Three seconds outlast the splash screens. close removes each screen's timer, so the main
        // menu's timer is the only listener left.
        Thread.sleep(3000);
        assertEquals(4, Phone.screen());
        assertEquals(1, Phone.intValue("GameCanvas", "listCount"));
        assertSame(Phone.get("Rocky", "frontEnd"), ((Object[])Phone.get("GameCanvas", "eventListeners"))[0]);
    }

    @Test
    public void b_focusMovesWithUpDownAndSelectOpensTheItem () throws Exception
    {
        assertEquals(2008, focused());
        Phone.press(Phone.DOWN);
        assertEquals(2009, focused());
        Phone.press(Phone.UP);
        assertEquals(2008, focused());
        Phone.press(Phone.UP);
        // moveFocus steps back from the first item with ((index - 1) % count + count) % count.
        // That lands on the nearest focusable item before it, 2014.
        assertEquals("wraps round", 2014, focused());
        // '8' moves down like DOWN: 2014 wraps to 2008, then moves to 2009.
        Phone.press('8');
        Phone.press('8');
        assertEquals(2009, focused());

        // Select becomes command 265 with id 2009, which opens screen 10.
        Phone.press('5');
        Phone.waitForScreen(10);
        Phone.press(Phone.RIGHT);
        Phone.waitForScreen(4);
    }

    @Test
    public void c_backCommandLeavesTheScreen () throws Exception
    {
        Object canvas = Phone.get("Rocky", "canvas");
        Phone.call(canvas, "GameCanvas", "commandAction", new Class[] { Command.class, Displayable.class },
                   new Object[] { new Command("Back", Command.BACK, 1), canvas });
        Phone.waitForScreen(21);
    }

    @Test
    public void d_textWrapsAtTheWidthAndAtNewLines () throws Exception
    {
        // getFont keeps one font per colour and size, so the second call returns the same object.
        Object font = Phone.call(null, "Panel", "getFont", new Class[] { int.class, boolean.class }, new Object[] { 0xFFFFFF, false });
        assertSame(font, Phone.call(null, "Panel", "getFont", new Class[] { int.class, boolean.class }, new Object[] { 0xFFFFFF, false }));

        // "AAAA BBBB" is 57 pixels wide in the small font, "AAAA BBBB CCCC" 86
        Vector lines = (Vector)Phone.call(null, "Panel", "wrap", new Class[] { Phone.type("BitmapFont"), String.class, int.class },
                                          new Object[] { font, "AAAA BBBB CCCC\nDD", 60 });
        // The width passes 60 while reading CCCC, so the line breaks at the last space, after
        // BBBB. The newline then ends CCCC, and the end of the text ends DD.
        assertEquals("[AAAA BBBB, CCCC, DD]", lines.toString());
    }
}
