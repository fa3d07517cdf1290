/*
 * Builds every screen layout and loads the strings, images, sprite and sounds that the running
 * MIDlet looks up, with every class reached by reflection through the class loader of the MIDlet
 * that Phone.start launches once for the class. The first test opens each screen named in
 * FrontEndScreen.screenNames from /Rocky.rsg. It checks that each screen has children, that its
 * items point at a screen or a known command, and that the children listed in LOOKED_UP exist. The
 * second test asks the MIDlet's own loaders for each resource and fails on the first one that
 * comes back null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The layouts, strings, images and sounds the code loads */
public class ResourcesTest
{
    /** screen, then the children its code looks up */
    private static final int[][] LOOKED_UP = {
        { 4, 2008, 2009, 2011, 2012, 2013, 2014 }, { 6, 105, 106, 110, 111, 112 }, { 7, 104, 101 },
        { 10, 106, 110, 111, 112, 113, 585 }, { 15, 530 }, { 18, 535, 536, 537 }, { 19, 104, 101 },
        { 20, 104 }, { 21, 109 }, { 22, 108 }, { 24, 107 }, { 25, 108 }, { 26, 525 }
    };

    /**
     * Must stay sorted in ascending order, because the item check uses Arrays.binarySearch on it
     * and could miss an id that is out of order.
     */
    private static final int[] COMMANDS = { 101, 104, 107, 108, 109, 2008, 2009, 2011, 2012, 2013, 2014 };

    @BeforeClass
    public static void start () throws Exception
    {
        Phone.start();
    }

    @Test
    public void everyScreenOpensFromItsLayoutWithTheChildrenItsCodeSets () throws Exception
    {
        String[] names = (String[])Phone.get("FrontEndScreen", "screenNames");
        Class panel = Phone.type("Panel");
        Constructor layout = panel.getConstructor(panel, String.class, String.class, boolean.class);
        Object[] screens = new Object[names.length];

        for (int i = 0; i < names.length; ++i)
        {
            // The first argument fills the Panel-typed parameter with null, so each screen is
            // built on its own, without a parent panel.
            screens[i] = layout.newInstance(null, "/Rocky.rsg", names[i], false);
            Vector children = (Vector)Phone.field(screens[i], "children");
            assertTrue(names[i], 0 < children.size());

            // every item carries a command that FrontEndScreen handles, or a screen number
            for (Object child : children)
            {
                int id = (Integer)Phone.field(child, "id");
                // Only children with the lowest flag bit set are checked, which the comment above
                // treats as items.
                if (0 != (1 & (Integer)Phone.field(child, "flags")))
                {
                    // An id below names.length passes as a screen number. For example, 2008 is far
                    // above that count but passes because it is found in COMMANDS.
                    assertTrue(names[i] + " item " + id, (id < names.length) || (0 <= java.util.Arrays.binarySearch(COMMANDS, id)));
                }
            }
        }

        // Each row's first value indexes both names and screens, so it must be a valid screen
        // index. The rest of the row are child ids that findChild must find on that screen.
        for (int[] row : LOOKED_UP)
        {
            for (int n = 1; n < row.length; ++n)
            {
                assertNotNull(names[row[0]] + " child " + row[n],
                              Phone.call(screens[row[0]], "Panel", "findChild", new Class[] { int.class }, new Object[] { row[n] }));
            }
        }
    }

    @Test
    public void theStringsImagesAndSoundsTheCodeLoadsAreThere () throws Exception
    {
        // Both ends of each range are included, so { 560, 560 } checks the single string 560.
        int[][] ranges = { { 500, 507 }, { 520, 521 }, { 540, 546 }, { 550, 554 }, { 560, 560 }, { 570, 574 }, { 580, 584 }, { 599, 599 } };
        for (int[] range : ranges)
        {
            for (int id = range[0]; id <= range[1]; ++id)
            {
                assertNotNull("string " + id, Phone.string(id));
            }
        }
        for (short[][] level : (short[][][])Phone.get("WordGame", "levelData"))
        {
            // Step 0 of each level is skipped. In every later step, the first two shorts are
            // string ids.
            for (int step = 1; step < level.length; ++step)
            {
                assertNotNull(Phone.string(level[step][0]));
                assertNotNull(Phone.string(level[step][1]));
            }
        }

        for (String image : new String[] { "menuHeader.png", "menusel.png", "icons.png" })
        {
            assertNotNull(image, Phone.call(null, "Rocky", "loadImage", new Class[] { String.class }, new Object[] { image }));
        }
        // The image is loaded a second time so its size can be read; icons.png must be 60 by 38
        // pixels.
        Object icons = Phone.call(null, "Rocky", "loadImage", new Class[] { String.class }, new Object[] { "icons.png" });
        assertEquals(60, icons.getClass().getMethod("getWidth").invoke(icons));
        assertEquals(38, icons.getClass().getMethod("getHeight").invoke(icons));
        assertNotNull(Phone.call(null, "Rocky", "loadSprite", new Class[] { String.class, String.class }, new Object[] { "boxer.png", "pal10" }));

        for (String sound : (String[])Phone.get("Rocky", "soundFiles"))
        {
            // Every file named in Rocky.soundFiles must be readable through Panel.readResource.
            assertNotNull(sound, Phone.call(null, "Panel", "readResource", new Class[] { String.class }, new Object[] { sound }));
        }
    }
}
