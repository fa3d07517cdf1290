/*
 * Tests the online score table end to end against a score server process started on a free local
 * port. The server's address is put in the score.server system property before the MIDlet starts.
 * The tests move through screens by sending command events and keys, type names into the TextBox,
 * and read what Rocky.leaderText shows. The server and the MIDlet are shared by all tests, so
 * submitsAndReadsBackBestFirst relies on the table holding only the scores it sends. Its first
 * read expects ANN alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The online score table through the real client, against the stand-in score server in stubs/ */
public class ScoreTableTest
{
    static Process server;
    static String address;

    static int freePort () throws Exception
    {
        // Port 0 lets the system pick a free port. That port number can still be read after the
        // socket is closed.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    @BeforeClass
    public static void start () throws Exception
    {
        int port = freePort();
        // Launches the server source file directly with the java launcher, and its output goes to
        // the test's console.
        server = new ProcessBuilder("java", "stubs/ScoreServer.java", "" + port).inheritIO().start();
        // Tries to connect up to 150 times, 200 ms apart, which is about 30 s. It stops at the
        // first success, and if none comes, the tests go on and fail later.
        for (int i = 0; i < 150; ++i)
        {
            try
            {
                new Socket("127.0.0.1", port).close();
                break;
            }
            catch (Exception e)
            {
                Thread.sleep(200);
            }
        }
        address = "http://127.0.0.1:" + port + "/";
        System.setProperty("score.server", address);
        Phone.start();
    }

    @AfterClass
    public static void stop ()
    {
        server.destroy();
    }

    /** Sends command 265 with that key to the screen on top */
    static void command (int key) throws Exception
    {
        Phone.call(Phone.top(), "FrontEndScreen", "handleEvent",
                   new Class[] { int.class, int.class, int.class }, new Object[] { 265, key, 0 });
        // The command's key is also the id of the screen it should open, so the wait checks that
        // the screen was reached.
        Phone.waitForScreen(key);
    }

    /** Types a name into screen 17's TextBox and presses its OK (the canvas, covered, paints nothing) */
    static void type (String name) throws Exception
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Waits up to 5 s for the TextBox. If it never appears, the cast or setString below
        // throws.
        for (int i = 0; (i < 50) && !(display.getCurrent() instanceof TextBox); ++i)
        {
            Thread.sleep(100);
        }
        TextBox box = (TextBox)display.getCurrent();
        box.setString(name);
        // Calls the TextBox's command handler directly with a new OK command instead of pressing a
        // key.
        display.commandAction(new Command("OK", Command.OK, 1), box);
    }

    /** Submits a result from screen 18 by a player with no name yet, who picks that name */
    static void submit (String name, int knockouts, int seconds) throws Exception
    {
        // A null playerName makes the send go through name entry. Knockouts and seconds make the
        // score: 5 and 134 give 5 << 24 | 134, which is shown as "5 / 2:14".
        Phone.set("Rocky", "playerName", null);
        Phone.set("Rocky", "knockouts", knockouts);
        Phone.set("Rocky", "elapsedTime", seconds);
        command(18);
        Phone.press(Phone.SELECT);
        type(name);
    }

    /** Asks for the table from screen 13 and returns what screen 15 shows */
    static String table () throws Exception
    {
        command(13);
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(15);
        // Holds two lines per player, the name and then "knockouts / m:ss".
        return (String)Phone.get("Rocky", "leaderText");
    }

    static String parse (String text) throws Exception
    {
        // scoreText is read with getDeclaredField because it may not be public. The StringBuffer
        // is cleared and refilled in place, so parseScores reads the new text.
        Field scoreText = Phone.type("FrontEndScreen").getDeclaredField("scoreText");
        scoreText.setAccessible(true);
        ((StringBuffer)scoreText.get(null)).setLength(0);
        ((StringBuffer)scoreText.get(null)).append(text);
        Phone.call(Phone.get("Rocky", "frontEnd"), "FrontEndScreen", "parseScores", new Class[0], new Object[0]);
        return (String)Phone.get("Rocky", "leaderText");
    }

    @Test
    public void submitsAndReadsBackBestFirst () throws Exception
    {
        submit("ANN", 5, 134);
        Phone.waitForScreen(14);
        // A name that the server accepts becomes the player's name.
        assertEquals("ANN", Phone.get("Rocky", "playerName"));
        assertEquals("ANN\n5 / 2:14\n", table());

        submit("BOB", 7, 200);
        Phone.waitForScreen(14);
        // a third player asks for a name that is held, then picks another
        submit("ANN", 6, 10);
        // The server answers 409 to a new claim on a name someone holds, and the client shows
        // screen 16. SELECT then leads back to name entry.
        Phone.waitForScreen(16);
        Phone.press(Phone.SELECT);
        type("CAT");
        Phone.waitForScreen(14);
        // More knockouts rank first, so the order is 7, 6, 5, whatever the times.
        assertEquals("BOB\n7 / 3:20\nCAT\n6 / 0:10\nANN\n5 / 2:14\n", table());

        // the holder of a name sends again under it, without screen 17
        Phone.set("Rocky", "knockouts", 8);
        // playerName is still CAT, so the send skips screen 17. The server keeps the better of 8
        // and 6, which lifts CAT to the top.
        command(18);
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(14);
        assertEquals("CAT\n8 / 0:10\nBOB\n7 / 3:20\nANN\n5 / 2:14\n", table());
    }

    @Test
    public void failureShowsScreen12AndGoesBack () throws Exception
    {
        // A fresh free port has nothing listening, so the request fails. The finally block
        // restores the address so other tests reach the server again.
        System.setProperty("score.server", "http://127.0.0.1:" + freePort() + "/");
        try
        {
            command(13);
            Phone.press(Phone.SELECT);
            Phone.waitForScreen(12);
            Phone.press(Phone.SELECT);
            Phone.waitForScreen(13);
        }
        finally
        {
            System.setProperty("score.server", address);
        }
    }

    @Test
    public void parsesTenEntriesAtMostAndStopsAtALineWithoutBar () throws Exception
    {
        StringBuffer lines = new StringBuffer();
        for (int i = 0; i < 12; ++i)
        {
            // Builds twelve lines, P0 to P11. Each score is i << 24 | 61, which is i knockouts in
            // 61 s, shown as "1:01".
            lines.append("P" + i + "|" + ((i << 24) | 61) + "|\n");
        }
        String shown = parse(lines.toString());
        // Ten entries of two lines each give 20 lines, so P10 and P11 are dropped.
        assertEquals(20, shown.split("\n").length);
        assertTrue(shown.startsWith("P0\n0 / 1:01\n") && shown.endsWith("P9\n9 / 1:01\n"));

        // Parsing stops at the line without a bar, so B never shows. 5 << 24 | 134 reads as 5
        // knockouts in 2:14.
        assertEquals("A\n5 / 2:14\n", parse("A|" + ((5 << 24) | 134) + "|\nno bar here\nB|1|\n"));
    }
}
