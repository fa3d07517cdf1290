import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Letterboxed text sequence panel.
 *
 * <p>Dark bars slide in from the top and bottom of the screen, then a
 * sequence of lines from the string table is revealed one at a time.
 * Each line is prefixed with a second string from the table. The player
 * advances to the next line with a key press.</p>
 *
 * <h3>State sequence</h3>
 * <pre>
 *   START (0) → SLIDE_IN (1) → PAUSE (2) → REVEAL (3)
 *     → WAIT (4) → END/EXIT (5)
 * </pre>
 *
 * <ul>
 *   <li>{@code START}: waits 1000 ms</li>
 *   <li>{@code SLIDE_IN}: bars grow to a height of 89</li>
 *   <li>{@code PAUSE}: waits 500 ms, then loads the line</li>
 *   <li>{@code REVEAL}: shows the line six characters per frame</li>
 *   <li>{@code WAIT}: waits for player input / blinking prompt</li>
 *   <li>{@code END}: bars slide out, then the panel closes</li>
 * </ul>
 *
 * <p>Extends {@link Panel} so it can replace the current screen content.</p>
 *
 * @see Panel Base panel
 * @see Rocky#playSound(int,int) Sound playback
 */
public final class WordGame extends Panel
{
	// --- Level data ---
	// Each level is an array of { nStepCount } + { (textStringId, prefixStringId), ... }

	private final static short[][][] levelData = {
		// Level 0
		{
			{ 7 },
			{ 701, 793 },
			{ 702, 793 },
			{ 703, 793 },
			{ 704, 793 },
			{ 719, 793 },
			{ 755, 793 },
			{ 720, 794 }
		},
		// Level 1
		{
			{ 2 },
			{ 705, 793 },
			{ 721, 794 }
		},
		// Level 2
		{
			{ 2 },
			{ 709, 793 },
			{ 726, 794 }
		},
		// Level 3
		{
			{ 2 },
			{ 710, 793 },
			{ 700, 794 }
		},
		// Level 4
		{
			{ 3 },
			{ 738, 794 },
			{ 767, 796 },
			{ 700, 794 }
		},
		// Level 5
		{
			{ 2 },
			{ 739, 794 },
			{ 768, 796 }
		},
		// Level 6
		{
			{ 2 },
			{ 785, 799 },
			{ 700, 794 }
		},
		// Level 7
		{
			{ 2 },
			{ 786, 799 },
			{ 741, 794 }
		},
		// Level 8
		{
			{ 2 },
			{ 780, 799 },
			{ 781, 799 }
		},
		// Level 9
		{
			{ 1 },
			{ 781, 799 }
		},
		// Level 10
		{
			{ 2 },
			{ 785, 799 },
			{ 700, 794 }
		},
		// Level 11
		{
			{ 2 },
			{ 786, 799 },
			{ 741, 794 }
		},
		// Level 12
		{
			{ 3 },
			{ 760, 796 },
			{ 706, 793 },
			{ 722, 794 }
		},
		// Level 13
		{
			{ 5 },
			{ 762, 796 },
			{ 727, 794 },
			{ 711, 793 },
			{ 728, 794 },
			{ 756, 793 }
		},
		// Level 14
		{
			{ 3 },
			{ 760, 796 },
			{ 700, 798 },
			{ 700, 794 }
		},
		// Level 15
		{
			{ 2 },
			{ 700, 794 },
			{ 790, 798 }
		},
		// Level 16
		{
			{ 5 },
			{ 734, 794 },
			{ 700, 797 },
			{ 735, 794 },
			{ 782, 797 },
			{ 736, 794 }
		},
		// Level 17
		{
			{ 2 },
			{ 700, 794 },
			{ 790, 798 }
		},
		// Level 18
		{
			{ 4 },
			{ 761, 796 },
			{ 723, 794 },
			{ 708, 793 },
			{ 724, 794 }
		},
		// Level 19
		{
			{ 3 },
			{ 763, 796 },
			{ 729, 794 },
			{ 712, 793 }
		},
		// Level 20
		{
			{ 4 },
			{ 769, 796 },
			{ 740, 794 },
			{ 700, 796 },
			{ 733, 794 }
		},
		// Level 21
		{
			{ 2 },
			{ 742, 794 },
			{ 743, 794 }
		},
		// Level 22
		{
			{ 1 },
			{ 737, 700 }
		},
		// Level 23
		{
			{ 2 },
			{ 742, 794 },
			{ 743, 794 }
		}
	};

	// --- State ---
	public int levelIndex;           // current level (0..23)
	/**
	 * Starts at 1 because row 0 of each level holds the step count. Line rows are 1..stepCount.
	 */
	public int step;                  // current step index within level
	public int stepCount;             // total steps in this level
	public int timer;                 // elapsed ms for current phase
	public int state;                 // game state

	public int panelHeight;           // height of the top and bottom bars
	public int targetLength;          // total char count of the current line
	public int revealedLength;        // how many chars currently shown

	public String word;               // current line string
	public String currentText;        // full text shown in the panel
	public boolean hasClosing;        // level 22: show a closing screen after the last line
	public boolean finished;          // true while the closing screen is shown

	/** Text sub-panel, used while lines are shown. */
	public Panel dialog;

	/**
	 * Construct a text sequence for the given level.
	 *
	 * @param levelIdx  0..23 level index into the story
	 * @param parent     parent panel
	 */
	public WordGame(int levelIdx, Panel parent)
	{
		// Initialise as a full-screen panel.
		this.initPanel( parent, 0, 0, 0, 132, 176, 0 );

		this.levelIndex = levelIdx;
		// Row 0's count must equal the number of line rows after it, or step would index past the
		// level's table.
		this.stepCount  = levelData[ levelIdx ][ 0 ][ 0 ];
		this.step       = 1;
		this.state      = 0;
		this.timer      = 0;
		this.panelHeight = 0;
		this.hasClosing = false;

		if( levelIdx == 22 )
		{
			this.hasClosing = true;
		}

		GameCanvas.addEvent( this, 125 );
		Panel.stack.addElement( this );
		this.show();
	}

	// ---------------------------------------------------------------
	// Input handling
	// ---------------------------------------------------------------

	public final int handleEvent( int keyEvent, int keyCode, int modifier )
	{
		switch( keyEvent )
		{
			case 265: // skip / exit
			{
				switch( keyCode )
				{
					case 101:
					{
						// On the level with a closing screen, exit leads to that screen instead.
						// State 1 lets the bars finish growing, then state 2 shows the closing
						// text because finished is set.
						if( this.hasClosing )
						{
							// Switch to the closing screen instead of closing.
							this.hasClosing  = false;
							this.finished  = true;
							this.state     = 1;
							this.timer     = 0;
							if( this.dialog != null )
							{
								this.dialog.setText( "" );
							}

							if( Rocky.soundOn )
							{
								startMusic();
							}
							return 1;
						}

						// Normal exit.
						if( this.dialog != null )
						{
							this.dialog.setText( "" );
						}
						this.state  = 5;
						return 1;
					}
					default:
					{
						return 1;
					}
				}
			}

			case 273:
			{
				// Same as skip / exit.
				return this.handleEvent( 265, 101, 0 );
			}

			case 275:
			{
				// Rocky.musicPlaying is the flag that startMusic sets after playing. Clearing it
				// lets the next call start the music again, which happens at once if the closing
				// screen is up.
				Rocky.musicPlaying  = false;
				if( this.finished && Rocky.soundOn )
				{
					startMusic();
				}
				break;
			}

			case 513:
			{
				switch( keyCode )
				{
					// These keys and FIRE continue to the reveal and advance logic below. Any other
					// key is consumed without effect.
					case Canvas.UP:
					case Canvas.LEFT:
					case Canvas.RIGHT:
					case Canvas.DOWN:
					case Canvas.KEY_POUND:
					case Canvas.KEY_STAR:
					case Canvas.KEY_NUM0:
					case Canvas.KEY_NUM1:
					case Canvas.KEY_NUM2:
					case Canvas.KEY_NUM3:
					case Canvas.KEY_NUM4:
					case Canvas.KEY_NUM5:
					case Canvas.KEY_NUM6:
					case Canvas.KEY_NUM7:
					case Canvas.KEY_NUM8:
					case Canvas.KEY_NUM9:
					{
						// Ignored while the closing screen is shown.
						if( this.finished )
						{
							return 1;
						}
						break;
					}
					case Canvas.FIRE:
					{
						break;
					}
					default:
					{
						return 1; // consume unknown keys
					}
				}

				// The first press completes a partly shown line instead of advancing, so a single
				// press never skips text that has not been shown.
				if( this.state == 3 && !this.finished )
				{
					// Reveal the rest of the line at once.
					this.revealedLength = this.targetLength;
					this.state          = 4;
					this.timer          = 0;

					// Trigger repaint via GameCanvas.
					Panel.requestRepaint();
					break;
				}

				if( this.state == 4 )
				{
					// Advance to the next line.
					this.step++;
					// step is 1-based, so step equal to stepCount is still a valid row.
					if( this.step <= this.stepCount )
					{
						this.currentText = "";
						this.state      = 3;
						loadWord();
						this.timer = 0;
						break;
					}
					if( this.hasClosing )
					{
						this.hasClosing  = false;
						this.finished  = true;
						this.state     = 1;
						this.timer     = 0;
						// State 4 without finished is reached only through loadWord, which creates
						// dialog, so it is set here.
						this.dialog.setText( "" );

						if( Rocky.soundOn )
						{
							startMusic();
						}
						break;
					}
					if( this.dialog != null )
					{
						this.dialog.setText( "" );
					}
					this.state  = 5;
				}
				break;
			}

			default:
			{
				break;
			}
		}

		return 1;
	}

	// ---------------------------------------------------------------
	// Rendering
	// ---------------------------------------------------------------

	public final void paint( Graphics g )
	{
		g.setClip( 0, 0, 132, 176 );

		// Closing screen: fill the whole screen dark.
		if( this.finished && this.state == 4 )
		{
			g.setColor( 0x1F1F1F );
			g.fillRect( 0, 0, 132, 176 );
			return;
		}

		// Background (only if no parent scene state).
		if( null == Rocky.game )
		{
			g.setColor( 0x0000FF );
			g.fillRect( 0, 0, 132, 176 );
		}

		// Panel background (dark borders).
		g.setColor( 0x1F1F1F );
		// The top bar grows down from y=0 and the bottom bar grows up from 176. At the full 89
		// they overlap by 2 rows and together cover all 176 rows.
		g.fillRect( 0, 0, 132, this.panelHeight );
		g.fillRect( 0, 176 - this.panelHeight, 132, this.panelHeight );

		// Update dialog text.
		if( this.dialog != null && !this.finished && this.step <= this.stepCount )
		{
			// The prefix comes from the second column of the current step and is rebuilt on every
			// paint while step names a line row; the slide-out keeps the text handleEvent cleared.
			String prefix = Rocky.stringTable.lookup(
					WordGame.levelData[ this.levelIndex ][ this.step ][ 1 ] );
			// revealedLength must stay within word's length. update clamps it there.
			this.currentText = prefix + this.word.substring( 0,
					this.revealedLength );
			this.dialog.setText( this.currentText );
		}

		// Blinking prompt arrow (while waiting, 500ms on).
		if( this.state == 4 && this.timer <= 500 )
		{
			g.setColor( 0xFFFFFF );
			int centerX = 63;

			// Rows 5, 3 and 1 pixels wide form a downward triangle near the bottom edge.
			g.fillRect( centerX,     168, 5, 1 );
			g.fillRect( centerX + 1, 169, 3, 1 );
			g.fillRect( centerX + 2, 170, 1, 1 );
		}
	}

	// ---------------------------------------------------------------
	// Frame update
	// ---------------------------------------------------------------

	public final void handleTimer( int dt, int time )
	{
		switch( this.state )
		{
			case 0: // START — wait 1000 ms
			{
				this.timer += dt;
				if( this.timer > 1000 )
				{
					this.state++;
					this.timer = 0;
				}
				Panel.requestRepaint();
				break;
			}

			case 1: // SLIDE_IN — bars grow.
			{
				if( this.panelHeight < 89 )
				{
					// Grows 24 per frame: 24, 48, 72, 96, which is clamped to 89, so growth takes
					// four frames.
					this.panelHeight += 24;
				}

				if( this.panelHeight >= 89 )
				{
					this.panelHeight = 89;
					this.state++;
				}
				Panel.requestRepaint();
				break;
			}

			case 2: // PAUSE — before the first line or the closing screen
			{
				this.timer += dt;
				if( this.timer > 500 )
				{
					// Once finished is set, the pause leads to the closing text instead of a line.
					// That text enters state 4 directly, skipping the reveal.
					if( !this.finished )
					{
						loadWord();
						this.state++;
					}
					else
					{
						showResult();
						this.state = 4;
					}
					this.timer = 0;
				}
				break;
			}

			case 3: // REVEAL — show the line six characters per frame
			{
				// At six characters per frame, a 20-character line shows 6, 12, 18 and then 20,
				// reaching state 4 on the fourth frame.
				this.revealedLength += 6;
				if( this.revealedLength >= this.targetLength )
				{
					this.revealedLength = this.targetLength;
				}

				if( this.revealedLength == this.targetLength )
				{
					this.state++;
					this.timer = 0;
				}

				Panel.requestRepaint();
				break;
			}

			case 4: // WAIT — wait for input; blinking prompt
			{
				// On the closing screen the timer stops and no repaints are requested from here.
				if( this.finished )
				{
					return;
				}

				this.timer += dt;
				if( this.timer >= 1000 )
				{
					this.timer = 0;
				}

				Panel.requestRepaint();
				break;
			}

			case 5: // END — slide out, then remove
			{
				if( this.panelHeight > 0 && !this.finished )
				{
					// Shrinks 24 per frame: 89, 65, 41, 17, -7, so the panel closes on the fifth
					// frame. When finished is set, it closes at once without sliding.
					this.panelHeight -= 24;
				}

				if( this.panelHeight <= 0 || this.finished )
				{
					// Fully closed — remove this panel.
					this.close();
					Rocky.renderer = null;

					System.gc();
					// Hand control back to the parent scene.
					if( Rocky.game != null )
					{
						// flowState 0, 1 or 2 becomes 4 and the scene is activated. Any other
						// value only calls setActive(false).
						if( Rocky.flowState == 1 || Rocky.flowState == 0
								|| Rocky.flowState == 2 )
						{
							Rocky.flowState = 4;
							Rocky.game.activate( true );
						}
						else
						{
							Rocky.game.setActive( false );
						}
					}
				}
				else
				{
					Panel.requestRepaint();
				}
				break;
			}
		}
	}

	// ---------------------------------------------------------------
	// Word loading
	// ---------------------------------------------------------------

	/** Load the next line from the level data and reset rendering state. */
	private void loadWord()
	{
		// Column 0 of the current step holds the line's string id.
		int stringId = WordGame.levelData[ this.levelIndex ][ this.step ][ 0 ];
		this.word           = Rocky.stringTable.lookup( stringId );
		this.targetLength   = this.word.length();
		this.revealedLength = 0;

		// The sub-panel is created once and reused for every later line.
		if( null == this.dialog )
		{
			// Create the text sub-panel on first use.
			this.dialog = new Panel( this,
					100,
					0,
					58,
					128, 89,
					18,
					0xFFFFFF,
					0xFF00FF,
					"" );
		}
		else
		{
			this.dialog.setText( "" );
		}
	}

	/** Show the closing text (string 599) in a full-screen panel. */
	private void showResult()
	{
		new Panel( this,
				100,
				2,
				2,
				128, 172,
				4,
				0xFFFFFF,
				0xFF00FF,
				Rocky.stringTable.lookup( 599 ) );
	}

	// ---------------------------------------------------------------
	// Sound start
	// ---------------------------------------------------------------

	/**
	 * Start background music if not already playing.
	 *
	 * <p>Returns {@code true} always.</p>
	 */
	private static boolean startMusic()
	{
		// Rocky.musicPlaying is the started flag. Once it is set, later calls do nothing
		// until handleEvent's event 275 clears it.
		if( Rocky.musicPlaying )
		{
			return true;
		}
		Rocky.playSound( 0, -1 );
		Rocky.musicPlaying = true;
        return true;
    }
}
