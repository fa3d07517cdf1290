/*
 * Drives the game with key presses on a started phone and checks Rocky's static fields afterwards.
 * It covers the workout's stat caps and stage step, a won and a lost career bout, the challenge's
 * run of bouts and its save, and the pause screen. The tests run in name order on one session, so
 * each starts where the last one left off. a starts where Phone.start leaves the phone, b, c and d
 * start on screen 6, and e starts on screen 18.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The workout, the career bout, the challenge and the pause screen, keys in, Rocky's state out */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
    @BeforeClass
    public static void start () throws Exception
    {
        Phone.start();
    }

    /**
     * The values are passed as bytes because Game writes these fields back as bytes.
     */
    private static void setStats (int stage, int stat) throws Exception
    {
        Phone.set("Rocky", "trainingStage", (byte)stage);
        Phone.set("Rocky", "health", (byte)stat);
        Phone.set("Rocky", "power", (byte)stat);
        Phone.set("Rocky", "speed", (byte)stat);
    }

    private static Object game () throws Exception
    {
        return Phone.get("Rocky", "game");
    }

    private static Object story () throws Exception
    {
        return Phone.get("Rocky", "renderer");
    }

    /** From screen 6: chooses the sparring bout, reads its story and paints the screen as the story slides out, until the bout starts */
    private static void startBout () throws Exception
    {
        Phone.press('6');
        Phone.press(Phone.SELECT);
        // Waits until the story is in state 4 with its step at stepCount, its last line. The waits
        // that take '5' are the ones that need select presses to move on, through story lines or
        // punches.
        Phone.waitUntil("the story's last line", '5', () -> (null != story()) && (4 == (Integer)Phone.field(story(), "state"))
            && Phone.field(story(), "step").equals(Phone.field(story(), "stepCount")));
        Object story = story();
        Phone.press('5');
        // One paint during the slide-out must leave the same renderer in place. The bout only
        // starts once flowState reaches 4.
        Phone.call(null, "Panel", "paintRoot", new Class[] { Graphics.class }, new Object[] { Image.createImage(132, 176).getGraphics() });
        assertEquals("painted during the slide-out", story, story());
        Phone.waitUntil("the bout", '5', () -> 4 == Phone.intValue("Rocky", "flowState"));
    }

    /** From screen 6: a workout with these key presses, back on screen 6 */
    private static void workout (String keys) throws Exception
    {
        Phone.press(Phone.SELECT);
        // running turns true in activate, which show calls at once for a workout. Key presses sent
        // before that would be dropped by handleEvent.
        Phone.waitUntil("the workout", () -> (null != game()) && (Boolean)Phone.field(game(), "running"));
        for (char key : keys.toCharArray())
        {
            Phone.press(key);
        }
        // After WORKOUT_TIME, 15000 ms of timer ticks, finishWorkout ends the game and end opens
        // screen 6.
        Phone.waitForScreen(6);
    }

    /** From screen 6: back to the main menu and into the career again, which reads the stage */
    private static void reenterCareer () throws Exception
    {
        Phone.press(Phone.RIGHT);
        Phone.waitForScreen(4);
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(6);
    }

    /** From screen 6: the character slots screen 10 opens beyond the first, back on screen 6 */
    private static Object openSlots () throws Exception
    {
        Phone.press(Phone.RIGHT);
        Phone.waitForScreen(4);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(10);
        // unlockedLevels is read from the top panel while screen 10 shows.
        Object slots = Phone.field(Phone.top(), "unlockedLevels");
        reenterCareer();
        return slots;
    }

    @Test
    public void a_workoutRaisesTheStatsUpToTheMaximumAndOpensTheBout () throws Exception
    {
        // Stage 2 is even and below 14, so a finished workout moves it to 3.
        Phone.set("Rocky", "trainingStage", (byte)2);
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(6);
        Phone.set("Rocky", "health", (byte)33);
        // Three presses of 4 take health from 33 to 34 and then 35, where min(health + 1,
        // maxHealth) holds it. Two presses of 5 and one of 6 then give power 2 and speed 1, with
        // both starting at 0.
        workout("444556");
        assertEquals("capped at stage 2's maximum", 35, Phone.intValue("Rocky", "health"));
        assertEquals(2, Phone.intValue("Rocky", "power"));
        assertEquals(1, Phone.intValue("Rocky", "speed"));
        assertEquals(3, Phone.intValue("Rocky", "trainingStage"));

        // saved
        Phone.set("Rocky", "trainingStage", (byte)0);
        // loadGame reads the profile back, which shows that finishWorkout's save kept stage 3.
        Phone.call(null, "Rocky", "loadGame", new Class[0], new Object[0]);
        assertEquals(3, Phone.intValue("Rocky", "trainingStage"));

        // stats above stage 10's maximum of 85 are not lowered
        setStats(10, 100);
        reenterCareer();
        // Each press computes max(100, min(101, 85)) = 100, so every stat stays at 100.
        workout("456");
        assertEquals(100, Phone.intValue("Rocky", "health"));
        assertEquals(100, Phone.intValue("Rocky", "power"));
        assertEquals(100, Phone.intValue("Rocky", "speed"));

        // stage 8 opens two slots
        Phone.set("Rocky", "trainingStage", (byte)8);
        assertEquals(2, openSlots());

        // after the career's last stage the stage stays, and all five characters stay open
        Phone.set("Rocky", "trainingStage", (byte)14);
        reenterCareer();
        // Stage 14 fails finishWorkout's check 14 > stage, so the stage stays at 14.
        workout("4");
        assertEquals(14, Phone.intValue("Rocky", "trainingStage"));
        assertEquals(4, openSlots());
    }

    @Test
    public void b_aWonBoutMovesTheStageAndOpensACharacterSlot () throws Exception
    {
        setStats(3, 100);
        // At stage 3 with stats of 100, each punch takes 2 + 100/10 = 12 from an opponent at 40 +
        // 7*3 = 61, so the sixth punch wins. Meanwhile the boxer's 120 health loses only 4 a hit.
        startBout();
        Phone.waitUntil("the story after the bout", '5', () -> null == game());
        // The win raises the stage to 4, and end opens screen 26 for a won sparring bout at stage
        // 4.
        Phone.waitForScreen(26);
        assertEquals(4, Phone.intValue("Rocky", "trainingStage"));
        assertEquals(Phone.string(550), Phone.text(525));

        Phone.press(Phone.SELECT);
        Phone.waitForScreen(6);
        assertEquals(1, openSlots());
    }

    @Test
    public void c_aLostBoutLeavesTheStage () throws Exception
    {
        // With stats of 0, each punch takes only 2 from an opponent at 40 + 7*13 = 131. His hits
        // of 2 + 91/10 = 11 end the boxer's 20 health on the second one.
        setStats(13, 0);
        startBout();
        // finishBout sets flowState 5 for the story after the bout. A loss leaves the stage as it
        // is, and end then opens screen 6.
        Phone.waitUntil("the loss", () -> 5 == Phone.intValue("Rocky", "flowState"));
        Phone.waitUntil("the story after the bout", '5', () -> null == game());
        Phone.waitForScreen(6);
        assertEquals(13, Phone.intValue("Rocky", "trainingStage"));
    }

    @Test
    public void d_theChallengeRunsBoutsUntilALoss () throws Exception
    {
        Phone.press(Phone.RIGHT);
        Phone.waitForScreen(4);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(10);
        Phone.press(Phone.SELECT);
        // Each win raises knockouts and stageIndex and starts the next, stronger bout at once. The
        // run ends on the first loss, at screen 18.
        Phone.waitUntil("a knockout", '5', () -> 1 <= Phone.intValue("Rocky", "knockouts"));
        Phone.waitForScreen(18);

        int knockouts = Phone.intValue("Rocky", "knockouts");
        // elapsed is reset in activate only for the workout, so in a challenge the time spans
        // every bout of the run and exceeds a second here.
        assertTrue(0 < Phone.intValue("Rocky", "elapsedTime"));
        assertEquals(Phone.string(560), Phone.text(535));
        assertEquals("KNOCKOUTS: " + knockouts, Phone.text(536));
        assertTrue(Phone.text(537).startsWith("TIME: "));

        // saved
        Phone.set("Rocky", "knockouts", 0);
        Phone.call(null, "Rocky", "loadGame", new Class[0], new Object[0]);
        assertEquals(knockouts, Phone.intValue("Rocky", "knockouts"));
    }

    @Test
    public void e_pauseResumesTogglesSoundAndQuits () throws Exception
    {
        Phone.press(Phone.RIGHT);
        Phone.waitForScreen(10);
        Phone.press(Phone.SELECT);
        Phone.waitUntil("the challenge", () -> (null != game()) && (Boolean)Phone.field(game(), "running"));

        // Back during a running game pauses it and opens screen 19 over it.
        Phone.press(Phone.RIGHT);
        Phone.waitForScreen(19);
        assertTrue((Boolean)Phone.field(game(), "paused"));
        // Resuming puts the game back on top of the stack, and frontEnd becomes null.
        Phone.press(Phone.SELECT);
        Phone.waitUntil("the game on top", () -> null == Phone.get("Rocky", "frontEnd"));
        assertFalse((Boolean)Phone.field(game(), "paused"));

        Phone.press(Phone.RIGHT);
        Phone.waitForScreen(19);
        boolean sound = (Boolean)Phone.get("Rocky", "soundOn");
        // The item below resume toggles sound. One more DOWN reaches the quit item, whose
        // confirmation on screen 24 leads to screen 10 with no game left.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitUntil("the sound toggled", () -> sound != (Boolean)Phone.get("Rocky", "soundOn"));
        Phone.waitForScreen(19);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(24);
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(10);
        assertNull(game());
    }
}
