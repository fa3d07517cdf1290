import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The running game: kind 0 is the career's sparring bout, kind 1 the workout, kind 2 the
 * challenge. A bout is won by punching the opponent's health to zero (select) before his punches,
 * on a timer, do the same.
 */
public final class Game extends Panel
{
    /** Length of a workout */
    public static final int WORKOUT_TIME = 15000;

    public int kind;
    public int mode;
    public boolean paused;
    public boolean running;
    public boolean won;

    public int health;
    public int power;
    public int speed;
    public int opponentStrength;
    public int playerHealth;
    public int opponentHealth;

    /** ms fought, or spent working out */
    public int elapsed;
    /** ms until the boxer may punch again */
    public int punchDelay;
    /** ms until the opponent punches */
    public int opponentDelay;

    private Image playerImage;
    private Image opponentImage;

    public Game (int kind)
    {
        this.kind = kind;
        initPanel(null, 0, 0, 0, 132, 176, 0);

        GameCanvas.addEvent(this, 100);
        stack.addElement(this);
    }

    public final void setMode (int mode)
    {
        this.mode = mode;
    }

    public final boolean isTraining ()
    {
        return 2 != kind;
    }

    /** Loads the boxers, a step of the loading bar each, then hands painting back to the panels */
    public final void init ()
    {
        playerImage = Rocky.loadSprite("boxer.png", "pal" + ((2 == kind) ? Rocky.character : 0));
        Rocky.canvas.repaintFrame();

        opponentImage = Rocky.loadSprite("boxer.png", "pal" + (1 + ((2 == kind) ? Rocky.stageIndex % 5 : Rocky.trainingStage / 2)));
        Rocky.canvas.repaintFrame();

        Rocky.canvas.pauseGame();
    }

    /** The sparring bout starts after the story text of its stage; the others start at once */
    public final void show ()
    {
        super.show();

        if (0 == kind)
        {
            Rocky.flowState = 0;
            Rocky.renderer = new WordGame(Rocky.trainingStage / 2, null);
        }
        else
        {
            activate(true);
        }
    }

    /** Starts a bout, or the workout */
    public final void activate (boolean start)
    {
        if (2 == kind)
        {
            health = Rocky.charHealth;
            power = Rocky.charPower;
            speed = Rocky.charSpeed;
            opponentStrength = 10 + (15 * Rocky.stageIndex);
        }
        else
        {
            health = Rocky.health;
            power = Rocky.power;
            speed = Rocky.speed;
            opponentStrength = 7 * Rocky.trainingStage;
        }

        playerHealth = 20 + health;
        opponentHealth = 40 + opponentStrength;
        punchDelay = 0;
        opponentDelay = opponentInterval();
        if (1 == kind)
        {
            elapsed = 0;
        }

        running = start;
        ringBell();
        requestRepaint();
    }

    /** ms between the opponent's punches: shorter for a stronger opponent and a higher mode */
    public final int opponentInterval ()
    {
        return Math.max(200, 1600 - (10 * opponentStrength) - (100 * mode));
    }

    /** Called by WordGame when the story text after the bout closes: the game ends */
    public final void setActive (boolean active)
    {
        running = active;
        if (!active)
        {
            end();
        }
    }

    public final void setPaused (boolean pause)
    {
        paused = pause;
        if (!pause && (this != getTop()))
        {
            stack.addElement(this);
        }
        requestRepaint();
    }

    public final void stop ()
    {
        running = false;
    }

    public final int handleEvent (int type, int key, int game)
    {
        switch (type)
        {
            // back, or the canvas being hidden, pauses the game under screen 19
            case 517:
            case 274:
                if (!paused && (this == getTop()))
                {
                    paused = true;
                    Rocky.frontEnd = new FrontEndScreen(19);
                }
                break;

            case 513:
                if (!running || paused)
                {
                    break;
                }

                if (1 == kind)
                {
                    // 4 trains health, 5 power, 6 speed, each up to the stage's maximum; none is lowered
                    switch (key)
                    {
                        case Canvas.LEFT:
                        case Canvas.KEY_NUM4:
                            Rocky.health = (byte)Math.max(Rocky.health, Math.min(Rocky.health + 1, Rocky.maxHealth));
                            break;

                        case Canvas.FIRE:
                        case Canvas.KEY_NUM5:
                            Rocky.power = (byte)Math.max(Rocky.power, Math.min(Rocky.power + 1, Rocky.maxPower));
                            break;

                        case Canvas.RIGHT:
                        case Canvas.KEY_NUM6:
                            Rocky.speed = (byte)Math.max(Rocky.speed, Math.min(Rocky.speed + 1, Rocky.maxSpeed));
                            break;
                    }
                }
                else if (((Canvas.FIRE == key) || (Canvas.KEY_NUM5 == key)) && (0 >= punchDelay))
                {
                    opponentHealth -= 2 + (power / 10);
                    punchDelay = 600 - (4 * speed);
                    if (Rocky.soundOn)
                    {
                        Rocky.playSound(2, 1);
                    }
                    if (0 >= opponentHealth)
                    {
                        finishBout(true);
                    }
                }
                requestRepaint();
                break;
        }

        return 1;
    }

    public final void handleTimer (int delta, int interval)
    {
        if (!running || paused)
        {
            return;
        }

        elapsed += delta;

        if (1 == kind)
        {
            if (elapsed >= WORKOUT_TIME)
            {
                finishWorkout();
            }
        }
        else
        {
            punchDelay -= delta;
            opponentDelay -= delta;

            if (0 >= opponentDelay)
            {
                playerHealth -= 2 + (opponentStrength / 10);
                opponentDelay = opponentInterval();
                if (0 >= playerHealth)
                {
                    finishBout(false);
                }
            }
        }

        requestRepaint();
    }

    /** An even stage below 14, the career's last, moves to the next, odd one, where the sparring bout opens */
    private void finishWorkout ()
    {
        running = false;
        ringBell();

        if ((0 == (Rocky.trainingStage % 2)) && (14 > Rocky.trainingStage))
        {
            ++Rocky.trainingStage;
        }
        save();
        end();
    }

    private void finishBout (boolean win)
    {
        running = false;
        won = win;
        ringBell();

        if (2 == kind)
        {
            if (win)
            {
                // the next opponent is stronger
                ++Rocky.knockouts;
                ++Rocky.stageIndex;
                activate(true);
                return;
            }

            // the challenge ends on a loss; the seconds fought go to elapsedTime
            Rocky.resultText = Rocky.stringTable.lookup(560);
            Rocky.elapsedTime = elapsed / 1000;
            save();
            end();
            return;
        }

        // Story text of stage (2 * b + 1): b before the bout, 7 + b after a win, 14 + b after a
        // loss, and level 22, with its closing screen, after the last win
        int b = Rocky.trainingStage / 2;
        if (win)
        {
            ++Rocky.trainingStage;
            save();
        }
        Rocky.flowState = 5;
        Rocky.renderer = new WordGame(win ? ((14 == Rocky.trainingStage) ? 22 : 7 + b) : 14 + b, null);
    }

    private static void save ()
    {
        // saveProgress sets the saved-game flag that saveSettings writes to the profile
        Rocky.saveProgress();
        Rocky.saveSettings();
    }

    private static void ringBell ()
    {
        if (Rocky.soundOn)
        {
            Rocky.playSound(1, 1);
        }
    }

    /** Leaves the game for screen 6, 26 (a win that opens a character slot), or 18 (challenge) */
    private void end ()
    {
        int next = 6;
        if (2 == kind)
        {
            next = 18;
        }
        else if ((0 == kind) && won && ((4 == Rocky.trainingStage) || (8 == Rocky.trainingStage) || (14 == Rocky.trainingStage)))
        {
            next = 26;
        }

        close();
        Rocky.game = null;
        Rocky.frontEnd = new FrontEndScreen(next);
    }

    public final void paint (Graphics g)
    {
        g.setClip(0, 0, 132, 176);
        g.setColor(0x202020);
        g.fillRect(0, 0, 132, 176);

        // the ring: floor and ropes
        g.setColor(0x2060A0);
        g.fillRect(0, 110, 132, 66);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 70, 132, 1);
        g.fillRect(0, 85, 132, 1);
        g.fillRect(0, 100, 132, 1);

        BitmapFont font = getFont(0xFFFFFF, false);

        if (1 == kind)
        {
            if (null != playerImage)
            {
                g.drawImage(playerImage, 54, 80, Graphics.LEFT | Graphics.TOP);
            }

            drawBar(g, 4, 20, 4 + Rocky.health, 6, 0xFFFF33, 0xFFFFFF);
            drawBar(g, 4, 30, 4 + Rocky.power, 6, 0xFFFF33, 0xFFFFFF);
            drawBar(g, 4, 40, 4 + Rocky.speed, 6, 0xFFFF33, 0xFFFFFF);
            font.drawString(g, 66, 4, "" + ((WORKOUT_TIME - elapsed) / 1000), -1, 2);
            return;
        }

        if (null != playerImage)
        {
            g.drawImage(playerImage, 30, 80, Graphics.LEFT | Graphics.TOP);
        }
        if (null != opponentImage)
        {
            g.drawImage(opponentImage, 78, 80, Graphics.LEFT | Graphics.TOP);
        }

        drawBar(g, 4, 4, Math.max(2, playerHealth / 2), 6, 0x00C000, 0xFFFFFF);
        drawBar(g, 128 - Math.max(2, opponentHealth / 2), 4, Math.max(2, opponentHealth / 2), 6, 0xC00000, 0xFFFFFF);
        font.drawString(g, 66, 14, "" + (elapsed / 1000), -1, 2);
    }
}
