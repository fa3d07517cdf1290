/*
 * Drives the game's front-end menus: each instance is one numbered screen whose layout is loaded
 * by name from /Rocky.rsg, and moving to another screen means closing the current instance and
 * storing a new one in Rocky.frontEnd. The constructor sets per-screen state, starts timers and
 * music, and pushes itself on the panel stack. handleEvent turns commands and key presses into
 * screen changes or game starts, handleTimer animates the splash, loading and character screens,
 * and paintBackground draws each screen before paint draws its child panels. Painting clears
 * Rocky.paintPending, which the input handlers check so they ignore input until the last change
 * has been drawn. The score screens exchange data with a server on a background thread and pass
 * the name claim and the fetched table between instances through static fields.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Implements Runnable only for the score-server request of screen 11, and CommandListener only for
 * the name TextBox of screen 17.
 */
public final class FrontEndScreen extends Panel implements Runnable, CommandListener{
    
    /**
     * Index into screenNames and screenTable; every per-screen branch below switches on it.
     */
    public int screenId;
    /**
     * Highest selectable level index on screen 10, derived from Rocky.trainingStage in the
     * constructor; the level selection wraps over unlockedLevels + 1 entries.
     */
    private int unlockedLevels;
    /**
     * Current choice: 0 or 1 on screens 6 and 18, and 0 to unlockedLevels on screen 10.
     */
    private int selectedIndex;
    /**
     * Static so that a handler can set it after the new screen's constructor, which resets it to
     * 0, has run; screen 20 uses it instead of its table target when it is nonzero.
     */
    public static int nextScreen;
    /**
     * Reused per screen: the splash slide-in offset in pixels on screens 0-3, a progress value
     * capped at 100 on screen 4, and a 0/1 text page flag on screens 6 and 10.
     */
    private int scrollOffset;
    /**
     * Counts splash timer ticks that find the slide already finished, so the move to the next
     * splash waits two more ticks.
     */
    private int tapCount;
    /**
     * Milliseconds summed from handleTimer deltas on screens 6 and 10; it wraps back to 0 at 4000.
     */
    private int animTimer;
    
    /**
     * clockNow and lastInputTime limit splash input in handleEvent; lastInputTime starts at 0, so
     * the first input always passes.
     */
    public long clockNow = 0;
    public long lastInputTime = 0;
    
    private Image headerImage;
    private Image selectorImage;
    private Image iconImage;
                
    
    /**
     * Static so the table that screen 11's thread downloads is still there when the new screen 15
     * parses it.
     */
    private static StringBuffer scoreText = new StringBuffer();
    // set while the name typed on screen 17 is not yet taken by the score server
    private static boolean claimName;
    /**
     * Label strings built while painting and handed to child panels.
     */
    private String statText1, statText2, statText3;
    
	// source rectangles (x, y, width, height) of the icons in icons.png
	private static final int[][] iconRects = {

	        {40, 19, 20, 19},
	        {40, 0, 20, 19},
	        {40, 19, 20, 19},
	        {40, 0, 20, 19},
	        {40, 19, 20, 19},
	        {40, 0, 20, 19},
	        {0, 19, 20, 19},
	        {0, 0, 20, 19},
	        {20, 19, 20, 19},
		 	{20, 0, 20, 19},
			
			{40, 19, 20, 19},
			{40, 19, 20, 19},
			{40, 0, 20, 19},
			{40, 19, 20, 19},
			{40, 0, 20, 19},
			{40, 19, 20, 19},
			{40, 0, 20, 19},
			{40, 19, 20, 19},
			{40, 0, 20, 19},
			{40, 19, 20, 19},
			{40, 0, 20, 19},
			{40, 19, 20, 19},
			{40, 0, 20, 19},
			{40, 19, 20, 19},
			{40, 0, 20, 19},
			{40, 19, 20, 19},
			{40, 0, 20, 19},
			{40, 19, 20, 19},
			{40, 0, 20, 19},
			{40, 19, 20, 19},
			{40, 0, 20, 19},

			{40, 19, 20, 19},
			{40, 0, 20, 19},
			{40, 19, 20, 19},
			{40, 0, 20, 19},
			{40, 19, 20, 19},
			{40, 0, 20, 19}
    };

	/**
	 * Indexed by screen number: the constructor uses the name to load the layout from /Rocky.rsg,
	 * and the same index picks the screenTable row.
	 */
	private static final String[] screenNames = {
		"FESplashSK", "FESplashBH", "FESplashLE", "FESplashPT",
		"FERockyMain", "FERockyError", 
		"FEGameMenu", "FERockyOptions", "FERockyHelp", "FERockyAbout",
		"FECharSelect", "FEHTTPWait", "FENetError", "FELeader", "FESubmitOK",
		"FEHighScore", "FENameTaken", "FECreatePrf", "FEViewPrf",
		"FERockyPause", "FERockyReset", "FEExitConfirm",
		"FEStoryConfirm", "FEProfConfirm", "FEQuitConfirm", "FELoadConfirm",
		"FEChalUnlock"
	};
		
	// the third value of each row is the screen that command 101 leads to (-1: exit, -2: back to the game)
	private static final int[][] screenTable = {
		{605, 605, -1}, {605, 605, -1}, {605, 605, -1}, {605, 605, -1},

		{602, 600, 21},

		{605, 600, -1}, {605, 605, 4}, {605, 605, 4}, {605, 605, 4},
		{605, 605, 4}, {605, 605, 4}, {605, 605, 4},
		{605, 605, 4}, {605, 605, 4}, {605, 605, 18},
		{605, 605, 4}, {605, 605, 4}, {605, 605, 10}, {605, 605, 10},
		{605, 605, -2}, {605, 605, 7}, {605, 605, 4}, {605, 605, 7}, {605, 605, 18},
		{605, 605, 19}, {605, 605, -2}, {605, 605, 6}
	};

	// health, power and speed of the selectable characters
	private static final int[][] statBars = {
		{40, 80, 70}, {60, 80, 50}, {20, 100, 90}, {100, 80, 70}, {100, 100, 100}
	};

	public FrontEndScreen(int _page) { 
		super (null, "/Rocky.rsg", screenNames[_page], false);	
		Rocky.paintPending = true;
        // The running game, if any, is taken off the stack before clearAll and added back after
        // it, so it is back on the stack below this screen.
        if (( null != Rocky.game)){ stack.removeElement( Rocky.game );}
		
		clearAll();
		if (( null != Rocky.game)){ stack.addElement(Rocky.game); }
								                  
		focusIndex = 0;
		screenId = _page;
		selectedIndex = 0;
		nextScreen = 0;
		
		startTimer();
		
		// Maps training progress to level unlocks on screen 10: stages 4-7 give 1, 8 gives 2, 9-13
		// give 3, 14 gives 4, and any other stage gives 0. With 3, the player can pick levels 0 to
		// 3.
		switch(Rocky.trainingStage) {
			case 4:
			case 5:
			case 6:
			case 7:
				unlockedLevels = 1;
				break;
			case 8:
				unlockedLevels = 2;
				break;
			case 9:
				unlockedLevels = 3;
				break;
			case 10:
			case 11:
			case 12:
			case 13:
				unlockedLevels = 3;
				break;
			case 14:
				unlockedLevels = 4;
				break;
			default:
				unlockedLevels = 0;
				break;
		}
		
		
		switch (screenId) {
			case 0:
			case 1:
			case 2:
			case 3:
				break;
				
			case 4:
				if (Rocky.soundOn) { enableSound(); }
				loadMenuImages();
				selectedIndex = 0;
				break;

			case 6:
				int rockyH = 10;
				
				// The training stage caps all three stats at the same value; for example, stage 5
				// gives 60. Stages outside 2-13 fall back to 10.
				switch (Rocky.trainingStage) {
					case 2: case 3: rockyH = 35; break;
					case 4: case 5: rockyH = 60; break;
					case 6: case 7: rockyH = 80; break;
					case 8: case 9: rockyH = 100; break;
					case 10: case 11: rockyH = 85; break;
					case 12: case 13: rockyH = 100; break;
					default:
						rockyH = 10;
						
				}
				Rocky.maxHealth = (byte)rockyH;
				Rocky.maxPower = (byte)rockyH;
				Rocky.maxSpeed = (byte)rockyH;
			
				loadBaseImages();
				selectedIndex = 0;
				break;				
				
			case 10:
				loadIntroImages();
				selectedIndex = 0;
				break;
			
			case 15:
				parseScores();
				break;
				
			case 17:
				// The TextBox replaces the canvas on the display, holds at most 12 characters and
				// starts from the current player name; its OK comes back through commandAction.
				TextBox box = new TextBox(Rocky.stringTable.lookup(65), Rocky.playerName, 12, TextField.ANY);
				box.addCommand(new Command("OK", Command.OK, 1));
				box.setCommandListener(this);
				Rocky.display.setCurrent(box);
				break;
				
			case 18:
				loadRewardImages();
				updateStatsLabels();
				break;
		}
		
		// Music starts on screens 3 and up, except 19, 24 and 25; enableSound does nothing if
		// music already plays.
		if (_page != 19 && _page != 25 && Rocky.soundOn && _page >= 3 && _page != 24)
			enableSound();
		
		// The screen is pushed only after all setup, so it is on top once show runs; handleEvent
		// ignores events while it is not on top.
		stack.addElement(this);
		show();
		// Screen 11 talks to the score server once it is on top, so its answer finds it there.
		if (_page == 11)
			new Thread(this).start();
	}		
		
	public final int handleEvent(int _type, int _key, int _game)   {
        
        // Only the top panel reacts; events for a covered screen are reported as handled and
        // dropped.
        if ( this != Panel.getTop() ) {
            return 1;
        }
        
        // splash screens accept at most one input per second
        if (screenId == 0 || screenId == 1 || screenId == 2 || screenId == 3) {
        	// For example, input 500 ms after the last accepted one is dropped and does not move
        	// lastInputTime.
        	clockNow = System.currentTimeMillis();
        	if ( (clockNow - lastInputTime) < 1000 )
		        return 1;	
        	lastInputTime = clockNow;
        }

		// Types 517 and 273 are both treated as command 101, the forward step of the current
		// screen.
		switch (_type) {
		case 517:
			return handleEvent(265, 101, 0);
			
		// commands
		case 265:
			// For type 265, _key is a command id; ids not listed below are taken as the number of
			// a screen to open.
			switch (_key) {	
				case 101:
					switch (screenId) {
						// Screen 20 normally goes to its table target, 7, but a nonzero nextScreen
						// left by screen 26 overrides it.
						case 20: {
							int screenToLoad = screenTable[screenId][2];
							if (nextScreen != 0)
								screenToLoad = nextScreen;
							
							close();
							Rocky.frontEnd = new FrontEndScreen(screenToLoad);
									
							return 1;
						}

						// Screen 26 detours to screen 20 when trainingStage is 14. nextScreen is
						// set to 4 only after the new screen exists, because its constructor
						// clears it; screen 20's forward step then opens the main menu, screen 4.
						case 26: {
							int screenToLoad = screenTable[screenId][2];
							if (Rocky.trainingStage == 14)
								screenToLoad = 20;
							
							close();
							Rocky.frontEnd = new FrontEndScreen(screenToLoad);
							
							if (screenToLoad == 20)
								nextScreen = 4;
								
							return 1;
						}

						default:
							switch (screenTable[screenId][2]) {							
								// -2 returns to a paused game: the front end is dropped and
								// Rocky.game resumes, so this row needs Rocky.game to exist.
								case -2:
									close();
									Rocky.frontEnd = null;
									System.gc();
									Rocky.game.setPaused(false);
									return 1;
									
								case -1:
									Rocky.canvas.exit();
				    				return 1;		
				    				
				    			default:
									int screenToLoad = screenTable[screenId][2];
									
									close();
									Rocky.frontEnd = new FrontEndScreen(screenToLoad);
									
									return 1;
									
							}
					}		

				case 104:
					// A second toggle before the first has been painted is ignored;
					// paintBackground clears the flag.
					if (Rocky.paintPending)
						return 1;
					Rocky.paintPending = true;
					
					// The choice is saved at once. Music is stopped only when sound is now off and
					// no game exists; otherwise it is started on any screen but 19.
					Rocky.soundOn = !Rocky.soundOn;
					Rocky.soundSaved = Rocky.soundOn;
					Rocky.setSoundEnabled(Rocky.soundOn);
					Rocky.saveSettings();
					Rocky.canvas.repaint();
					
					if (!Rocky.soundOn && Rocky.game == null) {
						disableSound();	
					}
					else {
						if (screenId != 19)
							 enableSound();
					}
					// break leads to the return of 1 after the switch, so the screen stays as it
					// is.
					break;
					
				case 107:
					// Needs a running game. Its type is read before the game is closed and decides
					// the screen to return to: 6 after training, 10 otherwise.
					boolean training = Rocky.game.isTraining();
					Rocky.game.stop();
					Rocky.game.close();
					Rocky.game = null;
					close();
        			System.gc();
        			
        			if (training)
        				Rocky.frontEnd = new FrontEndScreen(6);
					else
						Rocky.frontEnd = new FrontEndScreen(10);
					
				    return 1;	
				    
				case 108:
					// On screen 22 this command wipes all training progress and stats and shows
					// screen 20. Elsewhere it clears the last fight result and forwards as command
					// 10, which opens the character select screen.
					if (screenId == 22) {
						Rocky.trainingStage = 0;
						Rocky.health = 0;
						Rocky.power = 0;
						Rocky.speed = 0;
						Rocky.saveSettings();
						Rocky.saveProgress();
						close();
						Rocky.frontEnd = new FrontEndScreen(20);
						break;
					}
					Rocky.resultText = null;
					Rocky.knockouts = 0;
					Rocky.elapsedTime = 0;
					Rocky.saveSettings();
					Rocky.saveProgress();
					return handleEvent(265, 10, 0);
				    
				case 109:
					Rocky.canvas.exit();
					return 1;
					
				// 13 asks for the table and 18 sends its result, through 17 while there is no name. A
				// failure leads back to that screen through 12.
				case 11:
					// Screen 17 is passed through on the way to 11, so it does not overwrite
					// returnScreen; run and the retry from screen 12 rely on it still naming the
					// screen that asked.
					if (screenId != 17)
						Rocky.returnScreen = screenId;
					close();
					// Sending a result with no player name first asks for one on screen 17;
					// commandAction then repeats this command.
					Rocky.frontEnd = new FrontEndScreen((screenId == 18 && null == Rocky.playerName) ? 17 : 11);
					return 1;
					
				// Ids 2008 to 2014 are aliases for screen numbers or for command 101.
				case 2008:
					return handleEvent(265, 6, 0);
					
				case 2009:
					return handleEvent(265, 10, 0);
					
				case 2011:
					return handleEvent(265, 7, 0);
					
				case 2012:
					return handleEvent(265, 8, 0);
					
				case 2013:
					return handleEvent(265, 9, 0);
					
				case 2014:
					return handleEvent(265, 101, 0);
					
				// Any other id opens that screen, for example 12, 14, 15 or 16 posted by run.
				default:
					
						close();
						Rocky.frontEnd = new FrontEndScreen(_key);
						break;
			}
			return 1;
			
		case 273:
			return handleEvent(265, 101, 0);
			
		// key presses
		case 513:
			// Key presses wait until the last change has been painted.
			if (Rocky.paintPending)
				return 1;
				
			if (screenId == 0 || screenId == 1 || screenId == 2 || screenId == 3) {
				Rocky.paintPending = true;
				// A _time of 1000 never matches the 80 ms scroll branch of handleTimer, so a key press
				// jumps straight to the next screen. Screens 2 and 3 have no next-screen step, so
				// nothing happens there.
				handleTimer(0, 1000);
				return 1;
			}	
			else {
				// Only screens 6, 10 and 18 react to left and right.
				switch (_key) {						
					case Canvas.LEFT:
					case Canvas.KEY_NUM4:
						switch (screenId) {
							case 6:
								animTimer = 0; scrollOffset = 0;
								selectedIndex = (selectedIndex + 1) % 2;
								Rocky.canvas.repaint();
								break;
							
							case 10:
								animTimer = 0; scrollOffset = 0;
								// Steps back with wraparound: with unlockedLevels 3, index 0 goes
								// to (0 + 3) % 4 = 3.
								selectedIndex = (selectedIndex + unlockedLevels) % (unlockedLevels + 1);
								Rocky.canvas.repaint();
								break;		

							case 18:
								animTimer = 0; scrollOffset = 0;
								selectedIndex = (selectedIndex + 1) % 2;
								Rocky.canvas.repaint();
								break;
					    }		
						break;

					case Canvas.RIGHT:
					case Canvas.KEY_NUM6:
						switch (screenId) {
							case 6:
								animTimer = 0; scrollOffset = 0;
								selectedIndex = (selectedIndex + 1) % 2;
								Rocky.canvas.repaint();
								break;
							
							case 10:
								animTimer = 0; scrollOffset = 0;
								// Steps forward with wraparound: index 3 of 0-3 goes to 0.
								selectedIndex = (selectedIndex + 1) % (unlockedLevels + 1);
								Rocky.canvas.repaint();
								break;		

							case 18:
								animTimer = 0; scrollOffset = 0;
								selectedIndex = (selectedIndex + 1) % 2;
								Rocky.canvas.repaint();
								break;
					    }		
						break;
						
					case Canvas.FIRE:
					case Canvas.KEY_NUM5:
							
						if (_key == 22 && screenId != 10)
							return 1;
							
						switch (screenId) {
							case 6:
								// Choice 0 always starts Game(1) in Rocky.gameMode. Choice 1
								// starts Game(0) only at odd training stages and is ignored
								// otherwise.
								switch (selectedIndex) {
									case 0:
										// Music stops and the front end and its images are
										// released before the game is built, so their memory can
										// be reclaimed for it.
										disableSound();
										close();
										Rocky.frontEnd = null;
										headerImage = selectorImage = iconImage = null;
										System.gc();
									
										Rocky.canvas.setState(20);
										Rocky.game = new Game(1);
				   			        	Rocky.game.setMode(Rocky.gameMode);
	    								Rocky.game.init(); Rocky.game.show();
										return 1;
										
									case 1:
										switch (Rocky.trainingStage) {
											case 1: case 3: case 5: case 7: case 9: case 11: case 13:
												disableSound();
												close();
												Rocky.frontEnd = null;
												headerImage = selectorImage = iconImage = null;
												System.gc();
											
												Rocky.canvas.setState(20);
												Rocky.game = new Game(0);
						   			        	Rocky.game.setMode(Rocky.gameMode);
			    								Rocky.game.init(); Rocky.game.show();
												return 1;
											
											default:
												break;
										}
										break;
								}
								break;
								
							case 10:
								if (_key == 22)
									return handleEvent(265, 18, 0);	
									
								// Maps level index to character: indices 0-4 give 6, 7, 9, 8 and
								// 10, because 8 and 9 are swapped.
								Rocky.character = selectedIndex + 6;
										
								if (Rocky.character == 8) Rocky.character = 9;
								else if (Rocky.character == 9) Rocky.character = 8;
								
								Rocky.stageIndex = 0; Rocky.stageStep = 0;
								// Rocky.charPower was written by drawCharacterPanel when this
								// selection was painted, which the paintPending check above
								// ensures; for example, power 80 gives cutscene 180.
								Rocky.cutscene = 100 + Rocky.charPower;
								
								disableSound();
								close();
								Rocky.frontEnd = null;
								headerImage = selectorImage = iconImage = null;
								System.gc();
									
								Rocky.canvas.setState(20);
								Rocky.game = new Game(2);
			        			Rocky.game.setMode(3);
								
    							Rocky.game.init();
	    						Rocky.game.show();
								break;
								
							case 12:
								// The error screen retries by sending returnScreen as a command,
								// which reopens the screen recorded there.
								return handleEvent(265, Rocky.returnScreen, 0);
								
							case 20:
							case 26:
								return handleEvent(265, 101, 0);
						}
						break;
				}
				break;
			}
		}
			
		// Types and keys not consumed above go to Panel's default handling.
		return super.handleEvent(_type, _key, _game);
	}
	
	public final void handleTimer(int _delta, int _time)  {
		// Splash 0 slides in by 40 px per 80 ms tick: 132, 92, 52, 12, then clamped at 0. The tick
		// that reaches 0 and the one after it only count in tapCount; the third schedules a 2500
		// ms event, whose tick opens screen 1 through the switch below.
		if (_time == 80 && screenId == 0) {
			scrollOffset -= 40;
			
			if (scrollOffset <= 0) {
				scrollOffset = 0;	
				
				if (tapCount < 2)
					tapCount++;
				else
					GameCanvas.addEvent(this, 2500);
			}	
					
			Rocky.canvas.repaint();
			return;
		}

		// Any other period, including 1000 from a splash key press, advances the splash: 0 goes to
		// 1, and 1 goes to 4.
		switch (screenId) {	
			case 0:
				close();
				Rocky.frontEnd = new FrontEndScreen(1); return;
			
			case 1:
				close();
				Rocky.frontEnd = new FrontEndScreen(4); return;
			
			case 4:
				// Screen 4 moves its progress value by 30 per 125 ms tick: 30, 60, 90, then 100.
				advanceProgress(); return;
			
			case 6:
				// Two text pages alternate: page 0 from 0 to 2000 ms and page 1 until 4000 ms,
				// then back to page 0. The screen repaints only when the page switches.
				animTimer += _delta;
				
				if (animTimer >= 4000) {
					animTimer = 0; scrollOffset = 0;
					Rocky.canvas.repaint();
					return;
				}
				
				if (animTimer >= 2000 && scrollOffset == 0) {
					scrollOffset = 1;
					Rocky.canvas.repaint();
					return;
				}				
				return;
				
			case 10:
				animTimer += _delta;
				
				if (animTimer >= 4000) {
					animTimer = 0; scrollOffset = 0;
					Rocky.canvas.repaint();
					return;
				}
				
				if (animTimer >= 2000 && scrollOffset == 0) {
					scrollOffset = 1;
					Rocky.canvas.repaint();
					return;
				}				
				return;
			
			default:
				return;
		}
		
	}
	
	/**
	 * Every branch fills the 132x176 screen first; paint then draws the children on top.
	 */
	public final void paintBackground(Graphics g) {
		switch (screenId) {	
			case 0:
			case 1:
			case 2:
				g.setClip(0,0,132,176);
				g.setColor(0xFFFFFF);
				g.fillRect(0,0,132,176);
				break;			
			
			case 3:
				g.setClip(0,0,132,176);
				g.setColor(0);
				g.fillRect(0,0,132,176);
				break;
			
			case 4:
				g.setClip(0,0,132,176);
				g.setColor(0);
				g.fillRect(0,0,132,176);
				
				drawHeader(g);
				break;
				
			case 6:
				System.out.println("PAINT!!!  FE_GAMERESET");
				g.setClip(0,0,132,176);
				g.setColor(0);
				g.fillRect(0,0,132,176);
				
				drawCharacterPanel(g, true);		
				break;
				
			case 7:
			case 19:
			case 20:
				g.setClip(0,0,132,176);
				g.setColor(0);
				g.fillRect(0,0,132,176);


				// Screens 7, 19 and 20 share a brown dialog box with a white outline, and label
				// 104 shows string 520 or 521, depending on whether sound is on.
				g.setColor(0x845800);
				g.fillRect(16, 59, 100, 58);
				drawFrame(g, 16, 59, 100, 58, 0xFFFFFF);

				
				Panel dest;
				dest = findChild(104);
				
				if (dest != null) {
					dest.setText(Rocky.stringTable.lookup((Rocky.soundOn) ? 520 : 521));
				}
				break;

			case 8:
			case 9:
				g.setClip(0,0,132,176);
				g.setColor(0);
				g.fillRect(0,0,132,176);
				break;
				
			case 10:
				System.out.println("PAINT!!!  FE_CHARSELECT");
				g.setClip(0,0,132,176);
				g.setColor(0);
				g.fillRect(0,0,132,176);
				
				drawCharacterPanel(g, false);
				break;
				
			case 26:
				drawInfoScreen(g);
				break;
		
			default:
				g.setClip(0,0,132,176);
				g.setColor(0);
				g.fillRect(0,0,132,176);
				break;	
		}
		// Clearing the flag here re-enables key presses and the sound toggle once a frame has been
		// drawn.
		Rocky.paintPending = false;
	}
	
	public final void paint(Graphics graphics) {
		// A set 0x1000 flag skips all painting of this screen.
		if (0 != (flags & 0x1000)) {
			return;
		}
			
		if (graphics == null) return;
		
		// The background is clipped to this panel's bounds, and the children to the whole screen.
		graphics.setClip( x, y, width, height );
		
		paintBackground(graphics);
		 
		graphics.setClip( 0, 0, 132, 176 );
		
        Panel tmpWidget = null;
        for (Enumeration enumIt = children.elements(); enumIt.hasMoreElements(); ) {
			// An exception from one child is swallowed, so the others still paint.
			try {
            	tmpWidget = (Panel)enumIt.nextElement();			
            	tmpWidget.paint(graphics);
            }
            catch (Exception ex) {}
        }					
	}
	
	
	private void drawHeader(Graphics g) {
		g.setClip(0,0,132,176);
		
		try {
			g.setClip(0,0,132,176);
                            
			// The header is centred horizontally, 5 px from the top; any exception, such as when
			// no header image is loaded, is swallowed and nothing is drawn.
			int centerX = (132 - headerImage.getWidth()) / 2;
            g.drawImage(headerImage, centerX, 5, 0);
		}
		catch (Exception ex) {}
	}
		
	/**
	 * Draws a bar of fixed 40x6 size; the other arguments go unchanged to Panel.drawBar.
	 */
	private static void drawTitleBar(Graphics g, int _x, int _y) {
		int titleWidth = 40;
			
		Panel.drawBar(g, _x, _y, titleWidth, 6, 255, 0xFFFFFF);
	}

	/**
	 * Paints screen 6 when inGame is true and screen 10 otherwise. It also fills the labels, so
	 * their texts follow selectedIndex and the page in scrollOffset on each repaint.
	 */
	private void drawCharacterPanel(Graphics g, boolean inGame) {
		Panel dest = findChild(105);
	
		if (inGame) {	
			if (dest != null) {
				// Label 105 carries page 0 and label 106 carries page 1, and the other one is
				// blanked. At even training stages, choice 1 shows strings 505 and 507 instead of
				// its stage text.
				if (scrollOffset == 1)
					dest.setText("");
				else {
					if (Rocky.trainingStage % 2 == 0 && selectedIndex == 1)
						dest.setText(Rocky.stringTable.lookup(505));
					else
						dest.setText(Rocky.stringTable.lookup(500 + selectedIndex));
				}		
			}
			
			if ((dest = findChild(106)) != null) {
				if (scrollOffset == 0)
					dest.setText("");
				else {			
					if (selectedIndex == 1) {
						// At odd stages, the page-1 text of choice 1 depends on the stage pair;
						// for example, stage 7 gives 540 + 3 = 543.
						if (Rocky.trainingStage % 2 == 0) 
							dest.setText(Rocky.stringTable.lookup(507));
						else
							dest.setText(Rocky.stringTable.lookup(540 + (Rocky.trainingStage / 2)));
					}
					else
						dest.setText(Rocky.stringTable.lookup(506 + selectedIndex));						
				}		
			}
		}
		else {
			// Screen 10 has no pages: labels 106 and 113 take strings 580 and 570 plus the level
			// index.
			if ((dest = findChild(106)) != null)
				dest.setText(Rocky.stringTable.lookup(580 + selectedIndex));	
			
			if ((dest = findChild(585)) != null)
				dest.setText("");
				
			if ((dest = findChild(113)) != null)
				dest.setText(Rocky.stringTable.lookup(570 + selectedIndex));	
		}
			
		g.setClip(0,0,132,176);
		int centerX = (132 - headerImage.getWidth()) / 2;
        g.drawImage(headerImage, centerX, 0, 0);
		
		drawFrame(g, 2, 63, 128, 50, 0x7B7D7B);
				
		// Icons go 8 px below the header image.
		int curY = headerImage.getHeight() + 8;
		
		
		if (inGame) {
			int bgWidth = iconRects[9][2];
			// Three 20 px slots are centred from x 36; only the outer two are drawn, at x 36 and x
			// 76.
			int centerX2 = (132 - (bgWidth * 3)) / 2;
			
			drawIcon(g, centerX2 + bgWidth * 0, curY, ((selectedIndex == 0) ? 7 : 6), "");
			drawIcon(g, centerX2 + bgWidth * 2, curY, ((selectedIndex == 1) ? 9 : 8), "");
		}
		else {
			int bgWidth = iconRects[12][2];
			// Five 20 px slots start at x 16, one per level. A level beyond unlockedLevels shows
			// icon 10 with a question mark label.
			int centerX2 = (132 - (bgWidth * 5)) / 2;
			drawIcon(g, centerX2 + bgWidth * 0, curY, ((selectedIndex == 0) ? 12 : 11), " I ");
			
			if (unlockedLevels >= 1)
				drawIcon(g, centerX2 + bgWidth * 1, curY, ((selectedIndex == 1) ? 14 : 13), "II");
			else
				drawIcon(g, centerX2 + bgWidth * 1, curY, 10, " ? ");
			
			if (unlockedLevels >= 2)
				drawIcon(g, centerX2 + bgWidth * 2, curY, ((selectedIndex == 2) ? 16 : 15), "III");
			else
				drawIcon(g, centerX2 + bgWidth * 2, curY, 10, " ? ");
			
			if (unlockedLevels >= 3)
				drawIcon(g, centerX2 + bgWidth * 3, curY, ((selectedIndex == 3) ? 18 : 17), "IV");
			else
				drawIcon(g, centerX2 + bgWidth * 3, curY, 10, " ? ");
			
			if (unlockedLevels >= 4)
				drawIcon(g, centerX2 + bgWidth * 4, curY, ((selectedIndex == 4) ? 22 : 21), "S");	
			else
				drawIcon(g, centerX2 + bgWidth * 4, curY, 10, " ? ");	
		}
			
		g.setClip(0,0,132,176);
	
		
		drawTitleBar(g, 87, 78);
		drawTitleBar(g, 87, 78 + 12);
		drawTitleBar(g, 87, 78 + 24);

		int healthBar, powerBar, speedBar;
		byte max_health, max_power, max_speed;
		
		if (inGame) {
			healthBar = Rocky.health; powerBar = Rocky.power; speedBar = Rocky.speed;
			max_health = Rocky.maxHealth; max_power = Rocky.maxPower; max_speed = Rocky.maxSpeed;
		}
		else {
			healthBar = statBars[selectedIndex][0];
			powerBar = statBars[selectedIndex][1];
			speedBar = statBars[selectedIndex][2];
			// The chosen character's stats are written into Rocky here, and the FIRE handler on
			// screen 10 reads them later.
			Rocky.charHealth = (byte)healthBar;
			Rocky.charPower = (byte)powerBar;
			Rocky.charSpeed = (byte)speedBar;
			
			max_health = max_power = max_speed = 100;
		}	
			
		int barX = 89;
		int barWidth = 36;
		g.setClip(0,0,132,176);
		g.setColor(0xFFFF33);
		
		// A bar is 36 px wide at 100. The value is drawn first in yellow, then the part past the
		// maximum is painted black. For value 50 and max 60, yellow covers 0-17 px and black
		// covers 21-35 px; pixels 18 to 20 keep what drawTitleBar drew.
		g.fillRect(barX, 78 + 2, barWidth * healthBar / 100, 3);
		g.fillRect(barX, 78 + 14, barWidth * powerBar / 100, 3);
		g.fillRect(barX, 78 + 26, barWidth * speedBar / 100, 3);
		
		int maxWidth;
		g.setColor(0);
		g.fillRect(barX + (maxWidth = (barWidth * max_health / 100)), 78 + 2, barWidth - maxWidth, 3);
		g.fillRect(barX + (maxWidth = (barWidth * max_power / 100)), 78 + 14, barWidth - maxWidth, 3);
		g.fillRect(barX + (maxWidth = (barWidth * max_speed / 100)), 78 + 26, barWidth - maxWidth, 3);
		
		// Produces texts such as "50/60" for the three value labels.
		statText1 = "" + healthBar + "/" + max_health;
		statText2 = "" + powerBar + "/" + max_power;
		statText3 = "" + speedBar + "/" + max_speed;
		
		if ((dest = findChild(110)) != null) {
			dest.setText(statText1);
		}	
		
		if ((dest = findChild(111)) != null) {
			dest.setText(statText2);
		}
		
		if ((dest = findChild(112)) != null) {
			dest.setText(statText3);
		}
	}
	
	private void drawInfoScreen(Graphics g) {
		Panel dest = findChild(525);
		int iIndex;
		
		// Stages 8 to 10 show string 552, stage 13 shows 553, stage 14 shows 554, and any other
		// stage shows 550. The label is set before the black fill, and paint draws the children
		// over the fill afterwards.
		switch (Rocky.trainingStage) {
			case 8:
			case 9:
				iIndex = 2;
				break;
				
			case 10:
				iIndex = 2;
				break;
				
			case 13:
				iIndex = 3;
				break;
				
			case 14:
				iIndex = 4;
				break;
				
			default:
				iIndex = 0;
				break;
		}
	
		if (dest != null)
			dest.setText(Rocky.stringTable.lookup(550 + iIndex));
			
		
		g.setClip(0,0,132,176);
		g.setColor(0);
		g.fillRect(0,0,132,176);
	}
		
	public static void drawFrame(Graphics graphics, int _x, int _y, int _width, int _height, int _color) {
		graphics.setColor(_color);
			
		// Draws a one-pixel outline inside the given rectangle: the top, left, bottom and right
		// edges.
		graphics.fillRect(_x, _y, _width, 1);
		graphics.fillRect(_x, _y, 1, _height);
		graphics.fillRect(_x, _y + _height - 1, _width, 1);
		graphics.fillRect(_x + _width - 1, _y, 1, _height);
	}
	
	private void drawIcon(Graphics g, int _x, int _y,
					int _charIndex, String _labelParam) {
		final int BG_WIDTH = iconRects[_charIndex][2], BG_HEIGHT = iconRects[_charIndex][3]; 
		final int BG_SRCX = iconRects[_charIndex][0], BG_SRCY = iconRects[_charIndex][1]; 
		
		BitmapFont fontUsed = Panel.getFont(0xFFFFFF, false);
		g.setClip(0, 0, 132, 176);

		// The whole icons.png sheet is drawn shifted, so the icon's source rectangle lands at (_x,
		// _y) and the clip cuts away the rest. For icon 9, sourced at (20, 0), the sheet is drawn
		// at _x - 20.
		g.clipRect(_x, _y, BG_WIDTH, BG_HEIGHT);
			 
        g.drawImage(iconImage, (_x - BG_SRCX), (_y - BG_SRCY), 0);
			
		g.setClip(0, 0, 132, 176);
		g.setColor(0xFFFFFF);
		// The white label is placed from the icon's horizontal centre, 5 px below its top.
		fontUsed.drawString(g, _x + (BG_WIDTH / 2), _y + 5, _labelParam, -1, 2);
	}
	

	private void advanceProgress() {
		scrollOffset += 30;
		
		if (scrollOffset >= 100)	 
			scrollOffset = 100;
		
		Rocky.canvas.repaint();
	}
	
	private void startTimer() {
		// Registers the timer event that drives handleTimer: 80 ms for splash 0, 2500 ms for
		// splashes 1 and 2, and 125 ms for screens 3, 4, 6 and 10. Other screens get none.
		switch (screenId) {
			case 0:
			case 1:
			case 2:
			case 3:
				// The splash starts 132 px off, the screen width, and is scrolled in by handleTimer.
				scrollOffset = 132; tapCount = 0;
			
				if (screenId == 3)
					GameCanvas.addEvent(this, 125);
				else
					GameCanvas.addEvent(this, (screenId == 0) ? 80 : 2500);
				
				return;
			
			case 4:
				animTimer = 0; scrollOffset = 0;
				GameCanvas.addEvent(this, 125);
				return;
				
			case 6:
				animTimer = 0; scrollOffset = 0;
				GameCanvas.addEvent(this, 125);
				break;
			
			case 10:
				animTimer = 0; scrollOffset = 0;
				GameCanvas.addEvent(this, 125);
				return;
			
			default:
				return;
		}
	}
	
	private void updateStatsLabels() {
		Panel dest = null;	
			
		if ((dest = findChild(535)) != null)
			dest.setText(Rocky.resultText);
			
		if ((dest = findChild(536)) != null) {
			statText1 = "KNOCKOUTS: " + Rocky.knockouts;
			dest.setText(statText1);
		}
		
		if ((dest = findChild(537)) != null) {
			int tmpTime = Rocky.elapsedTime;
			// Converts seconds to m:ss; for example, 125 gives 2, 0 and 5, shown as TIME: 2:05.
			int minutes = tmpTime / 60;
			int seconds = tmpTime % 60;
			int tens = seconds / 10;
			seconds %= 10;
		
			statText2 = "TIME: " + minutes + ":" + tens + "" + seconds;
			dest.setText(statText2);
		}
	}
	

	// each line is "name|score|...": the score holds the knockouts in its top byte and the time in seconds below
	private void parseScores() {
		String data = scoreText.toString();
		int entries = 0;
		int endIndex = scoreText.length();
		int lineStart = 0;

		Rocky.leaderText = "";
		
		int lineEnd;
		// Each pass handles one line. A line without '|' ends the table, and at most 10 entries
		// are read.
		for (; lineStart < endIndex; lineStart = lineEnd + 1) {
			lineEnd = data.indexOf('\n', lineStart);
			
			if (-1 == lineEnd)
				lineEnd = endIndex;
				
			int nameEnd = data.indexOf('|', lineStart);
			
			if (-1 == nameEnd || nameEnd > lineEnd)
				break;
				
			// Rocky.leaderText gets two lines per entry: the name, then "knockouts / m:ss".
			Rocky.leaderText = Rocky.leaderText.concat(data.substring(lineStart, nameEnd) + "\n");
				
			int scoreStart = nameEnd + 1;
			int scoreEnd = data.indexOf('|', scoreStart);
			
			if (-1 == scoreEnd)
				break;
			
			// The field must be a decimal int; otherwise Integer.parseInt throws out of the
			// constructor.
			int score = Integer.parseInt(data.substring(scoreStart, scoreEnd));

			int minutes, seconds, knockouts, rest, tens, units;
			
			// Example: score 50331773 is (3 << 24) | 125, giving 3 knockouts and 125 s, shown as 3
			// / 2:05. The mask drops the sign bit, so knockouts can reach 127 before the cap at
			// 99.
			seconds = score & 0xFFFFFF;
			knockouts = (score & 0x7F000000) >> 24;
			
			if (knockouts > 99)
				knockouts = 99;
				
			
			minutes = seconds / 60;
			rest = seconds % 60;
			tens = rest / 10;
			units = rest % 10;
			
			Rocky.leaderText = Rocky.leaderText.concat("" + knockouts + " / " + minutes + ":" +
								tens + "" + units + "\n");
			
			if (++entries >= 10)
				break;
		}
		
		Panel dest = findChild(530);
		
		if (dest != null)
			dest.setText(Rocky.leaderText);
	}
	
	// Screen 11, on its own thread: sends the result (from 18) or fetches the table (from 13), then
	// goes to 14, 16 (the name is another player's), 15 or, on any failure, 12.
	public final void run() {
		int next = 12;
		try {
			// The URL comes from the score.server system property.
			HttpConnection http = (HttpConnection)Connector.open(System.getProperty("score.server"));
			// Only a result send writes a POST body; otherwise the connection keeps
			// HttpConnection's default GET and fetches the table.
			if (Rocky.returnScreen == 18) {
				http.setRequestMethod(HttpConnection.POST);
				OutputStream out = http.openOutputStream();
				// The body is name|score|flag. The score is packed as knockouts << 24 | elapsed
				// seconds, the layout parseScores decodes, and the flag is "new" for a name not
				// yet claimed.
				out.write((Rocky.playerName + "|" + ((Rocky.knockouts << 24) | Rocky.elapsedTime) + "|" + (claimName ? "new" : "")).getBytes());
				out.close();
			}
			int code = http.getResponseCode();
			// 409 means the name belongs to another player, whether the request was a send or a
			// fetch.
			if (code == HttpConnection.HTTP_CONFLICT) {
				next = 16;
			}
			else if (code == HttpConnection.HTTP_OK && Rocky.returnScreen == 18) {
				// The claim ends once the server accepts the result, so later sends of the same
				// name go without "new".
				claimName = false;
				Rocky.saveSettings();
				next = 14;
			}
			else if (code == HttpConnection.HTTP_OK) {
				InputStream in = http.openInputStream();
				scoreText.setLength(0);
				// Each byte becomes one char, so the text is read as single-byte characters.
				for (int c; (c = in.read()) != -1; )
					scoreText.append((char)c);
				in.close();
				next = 15;
			}
			http.close();
		}
		catch (Exception e) {}
		// The outcome is posted as a command rather than opening the next screen here;
		// handleEvent's default case then opens screen next.
		Panel.postEvent(this, 265, next, 0);
	}
	
	// OK on screen 17's TextBox. The name goes into the profile once the server has taken it.
	public final void commandAction(Command c, Displayable d) {
		// Whatever the box holds, even an empty string, becomes the name and is marked as a claim;
		// the canvas returns to the display before the send.
		Rocky.playerName = ((TextBox)d).getString();
		claimName = true;
		Rocky.display.setCurrent(Rocky.canvas);
		// Screen 17 is still on top, so command 11 passes the top check, keeps returnScreen at 18
		// and, with the name now set, opens screen 11 to send.
		handleEvent(265, 11, 0);
	}
	
	private void loadMenuImages() {
		// Only screen 4 loads the selector image that paintFocus draws.
		headerImage = Rocky.loadImage("menuHeader.png");
		selectorImage = Rocky.loadImage("menusel.png");
		iconImage = Rocky.loadImage("icons.png");
	}
	
	private void loadBaseImages() {
		headerImage = Rocky.loadImage("menuHeader.png");
		iconImage = Rocky.loadImage("icons.png");
	}
	
	private void loadRewardImages() {
		headerImage = Rocky.loadImage("menuHeader.png");
		iconImage = Rocky.loadImage("icons.png");
	}
	
	private void loadIntroImages() {
		headerImage = Rocky.loadImage("menuHeader.png");
		iconImage = Rocky.loadImage("icons.png");
	}
	
	private static boolean enableSound() {						
		// Track 0 starts only when no music is playing, so repeated calls from screen changes
		// don't restart it; the result is always true.
		if (Rocky.musicPlaying)
			return true;

		Rocky.playSound(0, -1);
		Rocky.musicPlaying = true;
		return true;
	}
	
	private static void disableSound() {
		Rocky.stopSound();
		Rocky.musicPlaying = false;
	}

	// draws the selector image behind a child that has flag 0x2000 set
	public final boolean paintFocus(Graphics g, Panel widget) {
		if (0x2000 != (widget.flags & 0x2000)) {
			return false;
		}
		
		// The selector is centred horizontally at the child's top edge; false is returned in both
		// cases.
		int centerX = (132 - selectorImage.getWidth()) / 2;
                    
        g.drawImage(selectorImage, centerX, widget.y, 0);
		return false;
	}
	
}
