/*
 * Turns device callbacks into Panel events and runs a fixed-rate timer. Key presses, releases and
 * repeats, commands and visibility changes are each posted through Panel.postEvent with their own
 * event codes. The constructor starts a Timer that calls tick every 40 ms and then repaints when
 * repaintEnabled is set. tick hands elapsed time to the Panels registered in a static table, which
 * addEvent and removeEvent change. While progress is above zero, paint draws a loading bar instead
 * of the Panel tree.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements CommandListener {
    public Rocky owner;
    /**
     * Checked by the timer thread on each tick, so no repaint happens from the timer until this is
     * set.
     */
    public static boolean repaintEnabled = false;

    private Timer timer;
    /**
     * Set when the canvas is hidden and cleared by resumeSound; music restarts only on that change
     * from true to false.
     */
    private static boolean hidden = false;
    /**
     * Any positive value makes paint draw the bar; suspendGame and pauseGame set it to 0, and
     * setState restarts it at 1.
     */
    public int progress = 0;
    private int maxProgress = 1;
    private boolean suspended = false;
    private boolean paused = false;

    /**
     * Parallel arrays with room for 8 registrations; only the first listCount entries are valid.
     */
    private static int listCount = 0;
    private static int[] eventIntervals = new int[8];
    private static long[] eventTimes = new long[8];
    private static Panel[] eventListeners = new Panel[8];

    private static void suspendTimer () {
        if (false == hidden) {
            hidden = true;
        }
    }

    public static void resumeSound () {
        if (true == hidden) {
            hidden = false;

            // Restarts sound 0 with loop count -1, which startPlayer treats as looping without
            // end.
            if (Rocky.musicPlaying) {
                Rocky.playSound(0, -1);
                Rocky.musicPlaying = true;
            }
        }
    }

    public final void hideNotify () {
        Panel.postEvent(null, 274, 0, 0);
        suspendTimer();
    }

    public final void showNotify () {
        Panel.postEvent(null, 275, 0, 0);
        resumeSound();
    }

    public GameCanvas (Rocky owner) {
        // Request full screen - but probably the result won't be really really full
        setFullScreenMode(true);

        // A BACK command, which commandAction posts as the back event
        addCommand(new Command("Back", Command.BACK, 1));
        setCommandListener(this);

        // Ensure that size information will be available to everyone from now on
        System.out.println ("****** SCREEN WIDTH: " + getWidth() + "  SCREEN HEIGHT: " + getHeight());
        
        // Create an action timer
        this.owner = owner;
        timer = new Timer();
        // The first run comes 40 ms after construction, then one every 40 ms. RuntimeExceptions
        // from tick or repaint are dropped so the timer thread keeps running.
        timer.schedule(new TimerTask() {
            public final void run () {
                try {  // Prevent possible crash at application exit
                    GameCanvas.tick();
                    if (repaintEnabled) {
                        repaint();
                    }
                }
                catch (RuntimeException re) {
                }
            }
        }, 40, 40);
    }

    public final void suspendGame () {
        suspended = true;
        progress = 0;
    }

    public final void pauseGame () {
        paused = true;
        progress = 0;
    }

    public final void setState (int value) {
        paused = false;
        suspended = false;
        progress = 1;
        maxProgress = value;
    }

    public final void repaintFrame () {
        if (!paused && !suspended) {
            // Each call advances the bar one step; serviceRepaints makes the paint finish before
            // the call returns.
            ++progress;
            repaint(0, 0, getWidth(), getHeight());
            serviceRepaints();
        }
    }

    private void drawProgressBar (Graphics g) {
        // only if no loading or loading suspended
        if (!paused && !suspended) {
            int y = getHeight() - 4;

            // frame and background
            g.setColor(0);
            // The clip keeps every fill below inside the 10-pixel bar strip near the bottom edge.
            g.setClip(5, y - 10, getWidth() - 10, 10);
            g.fillRect(5, y - 10, getWidth() - 10, 10);

            g.setColor(0xFFFFFF);
            g.fillRect(7, y - 8, getWidth() - 7 - 7, 6);

            // bar color
            int size = progress * (getWidth() - 7 - 7) / maxProgress;

            // The fill is progress/maxProgress of the inner width. With width 240 the inner width
            // is 226, so progress 3 of 10 gives 678/10 = 67 pixels. Once progress passes
            // maxProgress the fill is capped at the full width.
            if (size > getWidth() - 7 - 7) {
                size = getWidth() - 7 - 7;
            }

            g.setColor(0xFF0000);
            g.fillRect(7, y - 8, size, 6);
        }
    }

    public final void paint (Graphics g) {
        if (progress > 0) {
            drawProgressBar(g);
        } else {
            Panel.paintRoot(g);
        }
    }

    public final void commandAction (Command c, Displayable d) {
        int cmdType = c.getCommandType();
        if (Command.BACK == cmdType) {
            Panel.postEvent(null, 517, cmdType, 0);
        }
        else if (Command.OK == cmdType) {

            Panel.postEvent(null, 518, cmdType, 0);
        }
    }

    public final void keyPressed (int keyCode) {
        // Key codes 4 and -4 post the same 517 event as the Back command and skip the game-action
        // mapping.
        if ((4 == keyCode) || (-4 == keyCode)) {
            Panel.postEvent(null, 517, Command.BACK, 0);
            return;
        }
 

        // relay the keystroke
        int name = getGameAction (keyCode);

        // getGameAction returns 0 for keys with no game action. The raw code is then sent in its
        // place, so the first value is a game action or a key code, and the second is always the
        // key code.
        if (0 == name) {
            name = keyCode;
        }
        Panel.postEvent(null, 513, name, keyCode);
    }

    public final void keyReleased (int keyCode) {
        // relay the keystroke
        int name = getGameAction (keyCode);

        if (0 == name) {
            name = keyCode;
        }
        Panel.postEvent(null, 514, name, keyCode);
    }

    public final void keyRepeated (int keyCode) {
        // relay the keystroke
        int name = getGameAction (keyCode);
        if (0 == name) {
            name = keyCode;
        }
        Panel.postEvent(null, 515, name, keyCode);
    }

    public final void exit () {
        owner.exitApp();
    }
    

    public static void addEvent (Panel listener, int interval) {
        // A ninth or later registration is dropped without any notice.
        if (listCount >= 8)
            return;

        eventTimes[listCount] = System.currentTimeMillis();
        eventIntervals[listCount] = interval;
        eventListeners[listCount] = listener;

        listCount++;
    }

    private static void dispatchEvents () {
        long delay;
        int index;

        if (0 == listCount)
            return;

        long currentTime = System.currentTimeMillis();
        for (index=0; index<listCount; index++) {
            // A listener fires only when strictly more than its interval has passed. With interval
            // 100 and a last fire at 1000, a tick at 1100 does nothing and one at 1140 passes 140.
            // Its start time is then reset to now, so the extra 40 ms is not carried over.
            if ((delay= (currentTime-eventTimes[index])) > eventIntervals[index]) {
                // Throws this event to the corresponding listener, which must handle it
                eventListeners[index].handleTimer((int)delay, eventIntervals[index]);
                eventTimes[index] = currentTime;
            }
        }
    }

    /**
     * Safe removal of event handlers based on their Object reference
     */
    public static void removeEvent (Panel listener) {
        int i, newSize;

        for (i = 0; i < listCount; ++i) {
            if (eventListeners[i] == listener) {
                // Remove this timer handler and process again
                if ((newSize = (listCount - (i + 1))) > 0) {
                    System.arraycopy(eventIntervals, i + 1, eventIntervals, i, newSize);
                    System.arraycopy(eventTimes, i + 1, eventTimes, i, newSize);
                    System.arraycopy(eventListeners, i + 1, eventListeners, i, newSize);
                }
                --i;
                --listCount;
            }
        }
    }

    public static void tick () {
        // Signal timer events...
        dispatchEvents();
    }
}
