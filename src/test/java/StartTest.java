/*
 * Starts the MIDlet, checks the main menu and intro music, and queues a sound behind the music. It
 * then turns sound off and checks that the setting survives a profile reload, and finally exits.
 * The methods run in name order, and each one starts on the screen the previous one left. c_ must
 * stay last because it ends the MIDlet the others use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start, the sound queue, the sound setting kept in the profile, and the exit */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
    @BeforeClass
    public static void start () throws Exception
    {
        Phone.start();
    }

    @Test
    public void a_splashScreensLeadToTheMainMenuWithMusic () throws Exception
    {
        assertEquals(4, Phone.screen());
        assertNotNull(Phone.text(2008));
        assertNotNull(Phone.text(2014));
        assertTrue("intro.mid asked to play", (Boolean)Phone.get("Rocky", "musicPlaying"));
    }

    @Test
    public void a_queuedSoundPlaysWhenTheMusicsPlayerCloses () throws Exception
    {
        // a sound asked for while the music plays waits for the music's closed event, which the
        // test sends as a phone's player would (MicroEmulator's send none)
        assertTrue("the music plays", (Boolean)Phone.get("Rocky", "soundPlaying"));
        // The music's player is kept so that its closed event can be sent below.
        Object music = Phone.get("Rocky", "player");
        Phone.waitUntil("3 s after the music", () -> 3000 < System.currentTimeMillis() - (Long)Phone.get("Rocky", "lastPlayTime"));
        // Sound 2 is requested while music is playing, so it waits in the queue.
        Phone.call(null, "Rocky", "playSound", new Class[] { int.class, int.class }, new Object[] { 2, 1 });
        Phone.call(Phone.midlet, "Rocky", "playerUpdate", new Class[] { Phone.type("javax.microedition.media.Player"), String.class, Object.class },
                   new Object[] { music, "closed", null });
        // Slot 2 of soundCache being filled shows that the queued sound was loaded once the
        // music's player reported closed.
        Phone.waitUntil("jab.amr loaded to play", () -> null != ((Object[])Phone.get("Rocky", "soundCache"))[2]);
    }

    @Test
    public void b_soundToggleIsKeptInTheProfile () throws Exception
    {
        // From the main menu, three DOWN presses and SELECT open screen 7. There, child 104 shows
        // string 520 while sound is on.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(7);
        assertEquals(Phone.string(520), Phone.text(104));

        Phone.press(Phone.SELECT);
        Phone.waitUntil("label 521", () -> Phone.string(521).equals(Phone.text(104)));
        assertFalse((Boolean)Phone.get("Rocky", "soundOn"));

        // the profile as a new start reads it
        Phone.call(null, "Rocky", "initProfile", new Class[0], new Object[0]);
        // Rebuilding the profile and loading it again reads back the saved setting, so soundOn
        // staying false shows it was stored.
        Phone.call(Phone.midlet, "Rocky", "loadProfile", new Class[0], new Object[0]);
        assertFalse((Boolean)Phone.get("Rocky", "soundOn"));
    }

    @Test
    public void c_exitFromTheMainMenuEndsTheMIDlet () throws Exception
    {
        // The first RIGHT leaves screen 7 for the main menu. The second opens screen 21, where
        // SELECT confirms the exit.
        Phone.press(Phone.RIGHT);
        Phone.waitForScreen(4);
        Phone.press(Phone.RIGHT);
        Phone.waitForScreen(21);
        Phone.press(Phone.SELECT);
        Phone.waitUntil("the MIDlet to end", () -> Phone.midlet != MIDletBridge.getCurrentMIDlet());
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
