/*
 * Runs the screen flow of a small game on a background thread. Each pass of run() handles the
 * latest key action and the timers for the current screenId and subState, and sets nextScreen when
 * a screen should change; changeScreen then sets up the new screen from its row in midlet.screens.
 * Drawing is incremental: the loop sets entries of dirtyFlags, forces a synchronous repaint, and
 * waits until paint has drawn only the flagged regions and set dirtyFlags[0]. Key callbacks write
 * the static keyCode and action fields that the loop consumes, and keyReleased clears them.
 * Progress, settings and five high-score slots live in the saveData byte array, stored as a single
 * record.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class RallyCanvas extends Canvas implements Runnable {

	/**
	 * Layout is built for a 128 by 128 screen. centerX and centerY are computed once, at class
	 * initialisation, from these starting values, so both are 64 and do not follow later changes
	 * to the size fields.
	 */
	public static short screenWidth = 128;
	public static short screenHeight = 128;
	public static short centerX = (short) ( RallyCanvas.screenWidth / 2 );
	public static short centerY = (short) ( RallyCanvas.screenHeight / 2 );	

	// Images
	public static Image logoImage;
	/**
	 * Off-screen 128 by 29 image, created the first time a main-menu screen is set up and used by
	 * paint to redraw the label strip at the bottom of that menu; the exit sequence sets it back
	 * to null.
	 */
	public static Image bufferImage;
	public static Image btnDownImage;
	public static Image btnUpImage;
	public static Image okImage;
	/**
	 * Icons passed to TextFont.wrapText and drawLines for text screens. changeScreen clears them
	 * on most screen changes and fills them only for the first of the rotating text variants.
	 */
	public static Image iconImages[];
	
	/**
	 * Graphics of bufferImage, valid only once changeScreen has created that image.
	 */
	public Graphics bufferGraphics;
	
	/**
	 * Owner of the screen table read by changeScreen and run. Within a screen's row, entry 0 is
	 * the type, 1 the title text, 2 the body text, 3 and 4 the saved cursor and scroll, 5 the left
	 * soft key (100 draws the OK icon), 6 the right soft key, 7 the target on fire for text
	 * screens, 8 the parent, and 9 plus the cursor the target of each menu item. -1 means none.
	 */
	public static Main midlet;
	public static GameBoard manager;
	/**
	 * screenId picks the branch of run(): 0 loading, 1 horizontal menu, 2 list or text, 3 game, 4
	 * name entry, 5 high scores, 20 exit. subState is the step within that branch.
	 */
	public static short screenId;
	public static short subState;
	/**
	 * One timer shared by every screen, with a different meaning in each: the loading delay, the
	 * 150 ms animation step, how long a message stays up, the cursor blink, the highlight window
	 * and the shortest exit time.
	 */
	public static long deadline;
	/**
	 * run() keeps looping only while this field holds its own thread, so setting it to null or to
	 * a new thread makes the old loop end after its current pass.
	 */
	public Thread gameThread;

	/**
	 * Set when the game is left for menu 25. While it is set the game does not tick, and leaving
	 * the score table returns to menu 25 rather than menu 3.
	 */
	public boolean paused;	
	// High score rank of the last game, -1 if there is none
	public int rank = -1;
	/**
	 * Name being entered: 8 bytes padded with zeros, of which nameLength are in use. lastDigit and
	 * charIndex track the multi-tap character still pending (-1 when none), and keyTimeout is when
	 * it becomes final, 0 when no character is pending.
	 */
	public byte[] nameBuffer;
	public byte nameLength;	
	public byte lastDigit = -1;
	public byte charIndex = -1;
	public long keyTimeout;

	/**
	 * lastTick is the time of the previous pass during the game, with 0 meaning not yet set.
	 * lastFrameTime is when the previous frame's sleep ended and is used to pace the loop.
	 */
	public long lastTick;
	public long lastFrameTime;

	/**
	 * Twelve flags. Entry 0 is the handshake that paint sets once it has finished. The others
	 * request parts of the screen: 1 background, 2 logo, 3 horizontal menu, 4 list, 6 game, 7 logo
	 * and progress bar, 8 message box, 9 name entry and 10 high-score table.
	 */
	public static boolean dirtyFlags[];

	/**
	 * Bob of the button image on the horizontal menu. Starting at 0 with a direction of 1, the
	 * phase runs 1, 2, 1, 0, 1, and so on, because the direction flips whenever the new phase is
	 * not 1.
	 */
	public byte animPhase;
	public byte animDirection = 1;
	/**
	 * Extra pixel offsets, 0 to 2, of the two arrow images. They cycle while the matching
	 * direction is held and drop back to 0 otherwise.
	 */
	public byte prevArrowOffset;
	public byte nextArrowOffset;
	// Blink states of the name cursor and the highlighted score row
	public byte cursorBlink;
	public byte highlightFlag;
	
	// Key input and key repeat
	public static int keyCode;
	public static int action;
	/**
	 * The key being held, replayed into keyCode and action once actionDeadline passes. An
	 * actionDeadline of 0 means no repeat is pending.
	 */
	public static int prevKeyCode;
	public static int prevAction;
	public static long  actionDeadline;

	/**
	 * nextScreen is -1 when no change is pending. currentScreen is the row of midlet.screens being
	 * shown, or -1 before the first screen.
	 */
	public int nextScreen;
	public int currentScreen;
	
	/**
	 * The screen shown before the last change that reset the text buffers. Menu 3 reads it to
	 * place its cursor.
	 */
	public int prevScreen;
	
	/**
	 * listTop is the y position of the first row. On list screens rowHeight holds the height of
	 * the whole visible block, but on the score table it is the height of one row. drawnCursor and
	 * drawnScroll are the values paint last drew, and -1 forces a redraw.
	 */
	public int listTop;
	public int rowHeight;
	public byte cursor;
	public byte drawnCursor;
	public byte visibleRows;
	public byte scrollIndex;
	public byte drawnScroll;

	// Menu
	public byte softKeyType;
	/**
	 * Texts are byte arrays drawn by TextFont. In the rows returned by wrapText, and in those
	 * built here, the first byte is the x position of the row. items holds menu or text rows,
	 * message lines during the game, or names in 0 to 4 and formatted scores in 5 to 9 on the
	 * score table.
	 */
	public byte titleText[];
	public byte leftText[];
	public byte rightText[];
	public byte items[][];
	
	/**
	 * Layout as used here: [0] is nonzero once screen 2 has been reached, [1] and [2] are the two
	 * sound settings, [3] is the level, [4] is the rotating text variant from 0 to 2, [5] is
	 * nonzero once a name has been stored, [6..7] is the current score, and [8..15] is the last
	 * name. From 16 come five slots of 10 bytes each, 8 name bytes then 2 score bytes, which ends
	 * at 66.
	 */
	public static byte[] saveData;
	/**
	 * Score slot chosen on the slot-selection table, read by buildCodeRows.
	 */
	public int currentSlot;	
	
	/**
	 * The three fixed digits that buildCodeRows writes into its 15-digit code.
	 */
	public byte[] checkWeights = new byte[] {0, 0, 2};	

	public RallyCanvas(Main parent) {
		midlet = parent;
		manager = new GameBoard();	
		// The loads share one try block, so a failure leaves that image and every later one null,
		// and the exception is dropped.
		try {
			logoImage = Image.createImage("/logo.png");
			
			btnUpImage = Image.createImage( "/btn_up.png" );
			btnDownImage = Image.createImage( "/btn_down.png" );
			
			okImage = Image.createImage( "/btn_ok.png" );			
			
		} catch (Exception e) { 
			
		}
		
		// Flags 1 and 2 make the first frame clear the screen and draw the logo.
		dirtyFlags = new boolean[12];
		dirtyFlags[2] = dirtyFlags[1] = true;

		// Both screen fields start at -1 so the first changeScreen never matches currentScreen.
		// screenId 0 with subState 0 starts loading on the first pass of run().
		currentScreen = nextScreen = -1;
		screenId = 0;
		subState = 0;
	}

	public final void showNotify() {
		// Marks the current screen's parts dirty so that all of it is drawn again after being
		// hidden. A new thread is started only if hideNotify has cleared the old one, which then
		// stops at its next loop check.
		refresh();		
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public final void hideNotify() {
		gameThread = null;
	}
	
	public final void refresh() {
		// Drops any held key, so a repeat does not carry over once the canvas is shown again.
		keyReleased(0);

		switch (screenId) {
		case 0:
		
			dirtyFlags[1] = true;
			if (logoImage != null) {
				dirtyFlags[2] = true;
			}
			
			// subState 2 means the progress bar is showing, and screen 12 means a level message
			// box is on screen.
			if (subState == 2) {
				dirtyFlags[7] = true;
			}

			if (currentScreen == 12) {
				dirtyFlags[8] = true;
			}
			break;

		case 1:
			// drawnScroll -1 makes paint draw the headers and list body again rather than only the
			// changed rows.
			drawnScroll = -1;
			dirtyFlags[3] = true;
			break;
			
		case 2:
			drawnScroll = -1;
			dirtyFlags[4] = dirtyFlags[1] = true;
			break;
			
		case 3:
			// During the game, a refresh pauses the game and opens menu 25 with its cursor reset,
			// instead of redrawing the game.
			paused = true;
			midlet.screens[25][3] = 0;
			nextScreen = 25;
			action = 0;
			break;		
			
		case 4:
			drawnScroll = -1;
			dirtyFlags[9] = dirtyFlags[4] = dirtyFlags[1] = true;
			break;
		case 5:
			drawnScroll = -1;
			dirtyFlags[10] = dirtyFlags[1] = true;
			break;
			
		case 20:
			dirtyFlags[7] = dirtyFlags[1] = dirtyFlags[2] = true;
			break;

		default:
			break;
		}
	}

	// Main loop
	public final void run() {

		long currentTime;
		
		while( gameThread == Thread.currentThread() ) {
			
			try {			

				currentTime = System.currentTimeMillis();

				// If more than 4000 ms pass between two passes during the game, refresh pauses it.
				// A lastTick of 0, set whenever the game is entered or left, skips this check
				// once.
				if (screenId == 3) {
					if (lastTick != 0 && currentTime - lastTick > 4000) {
						refresh();
					}
					lastTick = currentTime;
				}

				// Key repeat: replay the held key once its deadline has passed
				if (actionDeadline != 0 && actionDeadline < currentTime && action == 0) {					
					// Fires only when no new key is waiting. The screen handler then sets a fresh
					// deadline, so a held arrow repeats every 200 or 500 ms until keyReleased sets
					// actionDeadline to 0.
					actionDeadline = 0;
									
					// Copy the values for the next loop
					action = prevAction;
					keyCode = prevKeyCode;
				}				

				// Transition between screens
				if( nextScreen != -1 ) {
					// A pass that changes screen does nothing else. The new screen's logic runs on
					// the next pass, with the key state that changeScreen cleared.
					changeScreen( nextScreen );
				
				// Startup: load the saved data and the sounds, then show the first screen
				} else if( screenId == 0 ) {
					switch( subState ) {
					case 0:
						// The logo stays up for at least 1500 ms while the saved data and the
						// sounds are loaded.
						deadline = currentTime + 1500;
						loadRecord();
						SoundPlayer.loadSounds();
						subState++;
						break;				

					case 1:
						if( deadline < currentTime ) {
							subState = 0;
							
							// saveData[0] becomes 1 only when screen 2 is first entered, so 0 here
							// means loading has never been reached before.
							if (saveData[0] == 0) {
							// First run
								nextScreen = 0;
							} else {
								nextScreen = 2;
							}
							System.gc();
						}
						break;

					case 2:
						// Waits for the image loader started by screen 2 or screen 12, then frees
						// the logo.
						if (ImageLoader.loading) {
							break;
						}
						logoImage = null;
							
						if( currentScreen == 12 ) {
							paused = false;
							screenId = 3;
							subState = 0;
							
							// The game starts at the level stored in saveData[3]. lastTick is set
							// to 0 so the first game pass skips the 4000 ms gap check.
							manager.startLevel( saveData[3] );
							lastTick = 0;
						} else {
							// A new high score still needs a name
							if( rank != -1 ) {
								// Resets menu 3's saved cursor before going to name entry.
								// Otherwise sound 5 plays and menu 3 opens.
								midlet.screens[3][ 3 ] = 0;
								nextScreen = 21;

							} else {
								SoundPlayer.play( (byte) 5 );
								nextScreen = 3;
							}
						}
						System.gc();
						break;
					}						

				// Main menu
				} else if( screenId == 1 ) {
					
					
					// Take keyboard input
					if( action != 0 ) {
						
						// Remember the key for repeating
						if( action == Canvas.LEFT || action == Canvas.RIGHT ) {
							// Left and right repeat every 500 ms. prevAction also chooses which
							// arrow animates.
							actionDeadline = currentTime + 500;	
							prevAction = action;
						}
						
						switch( action ) {
						case Canvas.LEFT:
							// The cursor wraps in both directions. With 4 visible rows, LEFT from
							// 0 gives -1 and then 3, and RIGHT from 3 gives 4 and then 0.
							cursor--;							
							if( cursor < 0 ) {
								cursor = (byte) ( visibleRows - 1 );
							}
							break;							

						case Canvas.RIGHT:
							cursor++;
							if( cursor == visibleRows ) {
								cursor = 0;
							}
							break;

						// Got to next screen
						case Canvas.FIRE:
						// keyPressed maps the star key to -6 as well, so both select. The target
						// is entry 9 plus the cursor of the screen row, and -1 there leaves the
						// screen unchanged.
						case -6:						
							byte next;
							next = midlet.screens[ currentScreen ][ 9 + cursor ];
							if( next != -1 ) {
								nextScreen = next;
							}
							break;

							
						// Come back to the parent screen
						case -8:
						// keyPressed maps the pound key to -7. Entry 8 of the row is the parent
						// screen.
						case -7:
							if( midlet.screens[ currentScreen ][ 8 ] != -1 ) {
								nextScreen = midlet.screens[ currentScreen ][ 8 ];
							} 
							break;
						default:
							break;
						}
						
						if( drawnCursor != cursor ) {
							dirtyFlags[3] = true;
						}	
						
						action = 0;
					}		

					// Animate the arrow
					if( currentTime - deadline > 150) { 
						deadline = currentTime;
					
						animPhase += animDirection;
						
						// Change the direction of the icon in which it moves
						if (animPhase != 1) {
							animDirection = (byte)( -animDirection );
						}					
						
						byte oldPrevOffset = prevArrowOffset;
						byte oldNextOffset = nextArrowOffset;
						
						// Move the arrow of the held direction
						if( prevAction == Canvas.LEFT ) {
								// While LEFT or RIGHT is held, that offset runs 0, 1, 2, 0. An
								// offset that did not change on this tick is reset to 0, so the
								// arrow of a released direction returns to rest.
								prevArrowOffset = ( byte )( ( prevArrowOffset + 1 )  % 3 );
						} else if( prevAction == Canvas.RIGHT ) {
								nextArrowOffset = ( byte )( ( nextArrowOffset + 1 ) % 3 );
						}

						if( oldPrevOffset == prevArrowOffset ) {
							prevArrowOffset = 0;
						}
								
						if( oldNextOffset == nextArrowOffset ) {
							nextArrowOffset = 0;
						}		

						dirtyFlags[3] = true;									
					}			

				// Text and list screens
				} else if( screenId == 2 ) {
					
					// Take keyboard input
					if( action != 0 ) {
						
						// Remember the key for repeating
						if( action == Canvas.UP || action == Canvas.DOWN ) {
							// Up and down repeat every 200 ms on lists and text.
							actionDeadline = currentTime + 200;
							prevAction = action;
						}
				
						switch( currentScreen ) {
						// Screen 25 is a selectable list whose cursor stops at both ends without
						// wrapping. Every other type-1 screen scrolls text.
						case 25:
							switch( action ) {
							case Canvas.UP:
								if( cursor - 1 >= 0 ) {
									cursor--;
								}
								break;							

							case Canvas.DOWN:
								if( cursor + 1 < items.length ) {
									cursor++;
								}
								break;

							// Got to next screen
							case Canvas.FIRE:
							case -6:						
								byte next;
								next = midlet.screens[ currentScreen ][ 9 + cursor ];
								if( next != -1 ) {
									nextScreen = next;
								}
								break;
								
							// Come back to the parent screen
							case -8:
							case -7:
								if( midlet.screens[ currentScreen ][ 8 ] != -1  ) {
									nextScreen = midlet.screens[ currentScreen ][ 8 ];
								} 
								break;
								
							default:
								break;
							}
								
							if( cursor != drawnCursor ) {
								dirtyFlags[4] = true;
							}	
							break;
										
						// Scrolling text screens
						default:
							switch( action ) {
							case Canvas.UP:
								if( scrollIndex - 1 >= 0 ) {
									scrollIndex--;
								}
								break;							

							case Canvas.DOWN:
								// The last visible line may not pass the end: with 10 lines and 7
								// visible, scrollIndex stays in 0 to 3.
								if( scrollIndex + 1 <= items.length - visibleRows ) {
									 scrollIndex++;
								}
								break;

							// Got to next screen
							case Canvas.FIRE:
							case -6:
								// Text screens have no per-item targets, so fire goes to entry 7
								// of the row.
								if( midlet.screens[ currentScreen ][ 7 ] != -1 ) {
									nextScreen = midlet.screens[ currentScreen ][ 7 ];
								}
								break;

							// Come back to the parent screen
							case -8:
							case -7:
								if( midlet.screens[ currentScreen ][ 8 ] != -1 ) {
									nextScreen = midlet.screens[ currentScreen ][ 8 ];
								} 
								break;
								
							default:
								break;
							}
							
							if( scrollIndex != drawnScroll ) {
								dirtyFlags[4] = true;
							}	
							break;
					}		
						
						action = 0;
					}		
					
					// Animate the scroll arrows
					if( currentTime - deadline > 150 ) { 
						deadline = currentTime;
						
						byte oldPrevOffset = prevArrowOffset;
						byte oldNextOffset = nextArrowOffset;
						
						// Move the arrow of the held direction
						if( prevAction == Canvas.UP ) {
							prevArrowOffset = ( byte )( ( prevArrowOffset + 1 ) % 3 );
						} else if( prevAction == Canvas.DOWN) {
							nextArrowOffset = ( byte )( ( nextArrowOffset + 1 ) % 3 );
						}

						if( oldPrevOffset == prevArrowOffset ) {
							prevArrowOffset = 0;
						}
								
						if( oldNextOffset == nextArrowOffset ) {
							nextArrowOffset = 0;
						}

						dirtyFlags[4] = true;						
					}			
					
				// Game and end of level screens 
				} else if( screenId == 3 ) {					
					
					switch( subState ) {
					case 0:

						// The intro steps until advanceIntro returns true, and the level scrolls
						// and is drawn on every pass meanwhile.
						if( manager.advanceIntro() ) {
							subState++;
						}
						dirtyFlags[6] = true;
						
						// Scroll the level if required
						manager.advanceScroll();
						
						break;
												
					case 1:
						// The three start messages, texts 26, 25 and 27, follow each other 2000 ms
						// apart: subState 1 shows the first, 2 and 3 each show the next once the
						// deadline passes, and 4 clears the box, plays sound 9 and starts play at
						// subState 5.
						items = TextFont.wrapText( midlet.texts[ 26 ], 24, 80, 1, null );						
						deadline = currentTime + 2000;						
						dirtyFlags[8] = dirtyFlags[6] = true;
						subState++;
						break;

					default:
						switch( subState ) {						
						case 2:
						case 3:							
							if( deadline < currentTime ) {
								
								int actionId = 25;
								if( subState == 3 ) {
									actionId = 27;
								}
								
								items = TextFont.wrapText( midlet.texts[ actionId ], 24, 80, 1, null );
								deadline = currentTime + 2000;
								dirtyFlags[8] = dirtyFlags[6] = true;
								subState++;
							}
							break;
							
						case 4:						
							if( deadline < currentTime ) {
								items = null;
								SoundPlayer.play( (byte) 9 );
								dirtyFlags[6] = true;
								subState++;
							}
							break;
							
						case 5:						
							if( deadline < currentTime ) {

								// Once a message times out it is cleared, except while
								// manager.state is 2, 3, 4 or 5.
								if( manager.state != 2 && manager.state != 5 &&
										manager.state != 3 && manager.state != 4 ) {
									items = null;
								}								
							}
							
							// Get the input
							if( action != 0 ) {
								// Music change
								if( keyCode == Canvas.KEY_STAR && items == null ) {
									// The star key reaches here with action -6 and keyCode
									// KEY_STAR. It toggles setting [1] only when no message is
									// showing, shows the new label for 1000 ms, and passes both
									// settings to SoundPlayer.
									saveData[1] ^= 1;
									
									items = new byte[ 1 ][];
									items[ 0 ] = midlet.texts[ 20 + saveData[ 1 ] ];									
									deadline = currentTime + 1000;									
									action = 0;
									SoundPlayer.setEnabled( saveData[ 1 ] == 1, saveData[ 2 ] == 1 );
									
								} else if( keyCode == Canvas.KEY_NUM0 && items == null ) {
									// The 0 key does the same for setting [2], with texts 22 and
									// 23.
									saveData[2] ^= 1;
									
									items = new byte[ 1 ][];
									items[ 0 ] = midlet.texts[ 22 + saveData[ 2 ] ];									
									deadline = currentTime + 1000;									
									action = 0;
									SoundPlayer.setEnabled( saveData[ 1 ] == 1, saveData[ 2 ] == 1 );
								
								} else if( action == -7 ) {
									// The right soft key or pound pauses the game and opens menu
									// 25 with its cursor reset. Ticks stop because paused is now
									// set.
									lastTick = 0;
									paused = true;
									midlet.screens[25][ 3 ] = 0;
									nextScreen = 25;
									action = 0;

								} else {
									manager.setInput( action, keyCode );
								}
							}							
							
							if( !paused ) {
								// In state 7 the game is over and no longer ticks. States 2, 3 and
								// 4 each keep their own message, texts 30, 31 and 32, in the box.
								if( manager.state != 7 ) {
									manager.tick();
								}
								
								if( manager.state == 3 ) {
									items = TextFont.wrapText( midlet.texts[ 31 ], 24, 80, 1, null );	
									
								} else if( manager.state == 4 ) {
									items = TextFont.wrapText( midlet.texts[ 32 ], 24, 80, 1, null );
										
								} else if( manager.state == 2 ) {
									items = TextFont.wrapText( midlet.texts[ 30 ], 24, 80, 1, null );
										
								} else if( manager.state == 8 ) {
									// State 8 finishes a level. The new level is saved at once,
									// and the seventh completed level leads to screen 24 instead
									// of screen 16.
									saveData[3] += 1;
									saveRecord();

									if( saveData[3] >= 7 ) {
										nextScreen = 24; // Congratulations
										SoundPlayer.play( (byte) 10 );
									} else {
										nextScreen = 16;
									}									
									
									action = 0;
									lastTick = 0;
								}
								
								if( manager.state == 7 || nextScreen == 24 ) {
									// GameOver
									int score = readSlotValue( -1 );
									rank = 5;
									
									// Find the high score rank
									int count = 5;
									// Compares the score with slots 4, 3, 2, and so on, moving up
									// while it is at least as high. With slots 900, 700, 500, 300
									// and 100 and a score of 600, rank falls from 5 to 2 and ends
									// at 3. A score that beats every slot gives 1, and one below
									// slot 4 gives 6, which becomes -1.
									while( --count >= 0 && score >= readSlotValue( rank - 1 ) ) {
										rank--;
									}
									rank += 1;
									
									if( rank > 5) {
										rank = -1;
									}
									
									// Rank for the result text
									midlet.texts[11][20] = (byte) ( 48 + rank );
									
									// Copy score to label
									byte temp[] = new byte[5];

									// Writes five ASCII digits from the right, then turns up to
									// four leading zeros into spaces: 1234 becomes " 1234" and 0
									// becomes "    0".
									for( int i = temp.length; --i>= 0; ) {
										temp[i] = (byte) ( ( score % 10 ) + 48);

										score = score / 10;
									}

									for( int i = 0; i < 4; i++ ) {
										if( temp[i] == 48 ) {
											temp[i] = 32;
										} else {
											break;
										}
									}									
									System.arraycopy( temp, 0, midlet.texts[ 11 ], 6, temp.length );							
									
									// Last used name, or the default one
									nameBuffer = new byte[ 8 ];
									// Starts from the last name entered, counted up to its first
									// zero byte, or from text 34 if no name has been stored yet.
									if( saveData[5] != 0 ) {
										nameBuffer = readSlotName( -1 );
										for( nameLength = 0; nameLength < nameBuffer.length && nameBuffer[ nameLength ] != 0; nameLength++) {
										}
									} else {
										nameLength = (byte) midlet.texts[34].length;
										System.arraycopy( midlet.texts[34], 0, nameBuffer, 0, nameLength );
									}

									// Unless screen 24 was already chosen, screen 20 comes next.
									// rank stays set so that loading later leads to name entry.
									if( nextScreen != 24 ) {
										nextScreen = 20;
									}
									action = 0;									
									lastTick = 0;
									// Leaves the switch early, so the game is not drawn on this
									// pass.
									break;
								}
								
								// While a message is set, the box is drawn again over each new
								// game frame.
								if( items != null ) {
									dirtyFlags[8] = true;
								}
								dirtyFlags[6] = true;
							}							
							break;
							
						case 6:						
							// Last step of the countdown: play resumes at subState 5 once the 1000
							// ms shown for "1" have passed.
							if( deadline < currentTime ) {
								paused = false;
								--subState;
								items = null;
								SoundPlayer.play( (byte) 9 );
							}
							break;							
						
						// Countdown before the game continues
						case 7:
						case 8:
						case 9:
							if( deadline < currentTime ) {
								// Starting from subState 9, the digits 3, 2 and 1 appear, each
								// 1000 ms apart (48 plus 9 minus 6 gives the ASCII '3'). Byte 0 of
								// the row is its x position, (128 - 6) / 2 = 61.
								items = new byte[1][2];
								items[0][0] = (byte) ( (screenWidth - 6 ) / 2);
								items[0][1] = (byte) ( 48 + subState - 6 );
								deadline = currentTime + 1000;
								--subState;
								dirtyFlags[8] = dirtyFlags[6] = true;
							}
							break;

						default:
							break;
						}
					}
				
				// Name input
				} else if( screenId == 4 ) {

					// Keyboard input
					if( action != 0 ) {
					
						// Remember the key for repeating, except for the soft keys
						if( action != -7 && action != -8 && action != -6 ) {					

							// Only the soft keys are left out of key repeat. Digits are saved in
							// prevKeyCode as well, because the multi-tap logic reads keyCode.
							actionDeadline = currentTime + 200;							
							prevKeyCode = keyCode;
							prevAction = action;
						}
						
						choice: {
							// Deleting
							if( ( action == -7 || action == -8 ) && nameLength > 0 ) {
								--nameLength;
								nameBuffer[ nameLength ] = 0;
								
								keyTimeout = 0;
								charIndex = lastDigit = -1;	
								break choice;							
							}

							// Got to next screen - Done
							if( action == -6 || ( action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 ) ) {
								
								// Move the lower entries down
								for( int i = 4; --i >= rank - 1; ) {
									writeSlotName( i + 1, readSlotName( i ) );
									writeSlotValue( i + 1, readSlotValue( i ) );									
								}
								
								writeSlotName( rank - 1, nameBuffer );

								// Set record
								writeSlotName( -1, nameBuffer );
								saveData[5] = 1;
								
								// Moves the current score into the new slot, clears it, resets the
								// level to 0, and saves everything in one record.
								writeSlotValue( rank - 1, readSlotValue( -1 ) );
								writeSlotValue( -1, 0 );


								saveData[3] = 0;
								saveRecord();

								nextScreen = 22;
								break choice;							
							}

							// Works because KEY_NUM0 to KEY_NUM9 are consecutive codes. Any other
							// key is ignored here.
							int digit = keyCode - Canvas.KEY_NUM0;						
							if (digit < 0 || digit > 9) {
								break choice;
							}

							// Same key again: cycle through its characters
							if( digit == lastDigit && nameLength <= 8 ) {						
								// Pressing the same digit again replaces the last character with
								// the next one in that key's list, wrapping at its end, and
								// restarts the 1000 ms window.
								charIndex = (byte) ( (charIndex + 1 ) % TextFont.keyChars[ lastDigit ].length );
								nameBuffer[ nameLength - 1 ] = TextFont.keyChars[ lastDigit ][ charIndex ];

								// KeyTimeout in ms
								keyTimeout = currentTime + 1000;
								dirtyFlags[9] = true;
								
							// First time the user has pressed a key
							} else if( lastDigit == -1 && nameLength < 8 ) {
								// With nothing pending, the digit appends its first character, if
								// there is room for it.
								lastDigit = (byte) digit;						
								charIndex = 0;

								nameBuffer[ nameLength ++ ] = TextFont.keyChars[ lastDigit ][ charIndex ];
								keyTimeout = currentTime + 1000;
								dirtyFlags[9] = true;

							
							} else if( nameLength < 8 ) {							
								// The timeout hasn't been activated so let's do it now
								nameBuffer[ nameLength - 1 ] = TextFont.keyChars[ lastDigit ][ charIndex ];
							
								// Check if we can add a character
								if( nameLength < 8 ) {  
									lastDigit = (byte) digit;
									charIndex = 0;
									nameBuffer[ nameLength ++ ] = TextFont.keyChars[ lastDigit ][ charIndex ];
									keyTimeout = currentTime + 1000;								
								} else {
									charIndex = lastDigit = -1;
									keyTimeout = 0;
								}
								dirtyFlags[9] = true;
							}
						}
						
						action = 0;
					} 
					
					// Check if timeout has occurred and if so set the next char
					if( keyTimeout != 0 && keyTimeout < currentTime 
							&& nameLength < 8 ) {
						// Save char offset
						nameBuffer[ nameLength - 1 ] = TextFont.keyChars[ lastDigit ][ charIndex ];
						
						charIndex = lastDigit = -1;
						keyTimeout = 0;
						dirtyFlags[9] = true;
					}
					
					// Blink the cursor
					if( deadline < currentTime ) {
						// The cursor blinks every 500 ms.
						cursorBlink ^= 1;
						deadline = currentTime + 500;
						
						dirtyFlags[9] = true;
					}				
					
					// Highscores
				} else if( screenId == 5 ) {

					// Blink the new entry if there is one
					if( subState == 0 ) {
						// Only a new entry (rank >= 0) gets the 2000 ms highlight window.
						// Otherwise deadline is left as it was.
						if( rank >= 0 ) {
							deadline = currentTime + 2000;							
						}
						
						++subState;
						
					// Display highscores
					} else if( subState == 1 ) {

						if( action != 0 ) {
							
							if( action == -6 || action == Canvas.FIRE ) {
								// Leave the table
								if( paused ) {
									nextScreen = 25;
								} else {
									nextScreen = 3;
								}
								rank = -1;
								
							// Switch to slot selection
							} else if( ( action == -7 || action == -8 ) && rightText != null ) {									
								titleText = midlet.texts[ 39 ];
								leftText = midlet.texts[ 37 ];
								rightText = midlet.texts[ 38 ];
								drawnScroll = -1;
								
								cursor = 0;
								subState++;
								dirtyFlags[10] = dirtyFlags[1] = true;								
							}							
							action = 0;
						}						
						
						if( deadline != 0 && deadline > currentTime ) {
							byte oldHighlight = highlightFlag;

							// Blink the text
							if( ( ( currentTime -  deadline ) % 400 ) < 200 ) {
								highlightFlag ^= 1;
							}
							
							if( oldHighlight != highlightFlag ) {
								dirtyFlags[10] = true;
							}
							
						} else if( deadline != 0 ) {
							highlightFlag = 0;
							deadline = 0;
							dirtyFlags[10] = true;
						}
						
					// Slot selection
					} else if( subState == 2 ) {
					
						// Remember the key for repeating
						if( action == Canvas.UP || action == Canvas.DOWN ) {
							actionDeadline = currentTime + 200;
							prevAction = action;
						}
						
						if( action != 0 ) {			
							
							if( action == -6 || action == Canvas.FIRE ) {							
								// Opens screen 23, which shows the code of the chosen slot.
								currentSlot = cursor;							
								nextScreen = 23;
								rank = -1;
								
							// Back to the plain table
							} else if( action == -7 || action == -8 ) {		
								rank = -1;
								
								// Back to the plain table: a cursor of -1 turns off the row
								// highlight, and drawnScroll -1 makes the headers draw again.
								leftText = null;
								titleText = null;		
								
								rightText = midlet.texts[ 36 ];
								drawnScroll = -1;
								cursor = -1;
								drawnCursor = -1;
								
								subState--;
								dirtyFlags[10] = dirtyFlags[1] = true;								

							// Select an item
							} else {
								
								if( action == Canvas.DOWN ) {
									// Moving down stops at the first slot whose score is 0, so
									// only filled slots can be chosen.
									if( cursor + 1 < visibleRows && readSlotValue( cursor + 1 ) != 0 ) {
										cursor++;										
										dirtyFlags[10] = true;
									}
									
								} else if( action == Canvas.UP ) {									
									if( cursor - 1 >= 0 ) {
										cursor--;
										dirtyFlags[10] = true;
									}
								}
							}
							
							action = 0;
						}						
					} 
				// Release everything step by step and exit
				} else if( screenId == 20 ) {
					// One release step runs per pass, and each step moves the progress bar on.
					// Step 9 has no case and only advances. Exit from screen 1 starts directly at
					// step 10.
					switch( subState ) {	
					case 0:
						deadline = currentTime + 1500;
						
						try {
							// The logo is loaded again so it can be shown behind the progress bar
							// while exiting.
							logoImage = Image.createImage( "/logo.png" );
						} catch( Exception e ) { }

						bufferImage = null;						
						dirtyFlags[1] = true;						
						break;
					
					case 1:
						saveRecord();
						break;
					
					case 2:
						TextFont.release();
						break;
	
					case 3:
						ImageLoader.release();
						break;
						
					case 4:
						leftText = titleText = rightText = null;
						saveData = null;
						items = null;						
						break;
						
					case 5:
						iconImages = null;
						break;
						
					case 6:
						manager.releaseImages();
						break;	
						
					case 7:
						manager = null;
						System.gc();
						break;						

					case 8:
						SoundPlayer.releaseSounds();
						break;

					case 10:
						dirtyFlags = null;
						okImage = btnUpImage = btnDownImage = logoImage = null;
						gameThread = null;						
						
						// Waits out whatever remains of the deadline from step 0, then ends the
						// application and leaves the loop.
						if( deadline > currentTime ) {
							Thread.sleep( deadline - currentTime );
						}	
						
						midlet.destroyApp( true );
						return;
					}					
					
					// progress is fixed point with 8 fraction bits, and paint uses progress >> 8
					// as the bar width in pixels, so each step adds 10 pixels.
					ImageLoader.progress += 10 << 8;
					subState++;
					
					dirtyFlags[7] = true;					
				}				
					
				// Checks flags 11 down to 1. If any is set, one synchronous repaint draws every
				// flagged part, and the loop waits for paint to set flag 0, so the drawing never
				// sees a half-updated pass.
				for( int i = 12; --i > 0; ) {
					if( dirtyFlags[i] ) {
						dirtyFlags[0] = false;
						repaint();
						serviceRepaints();
						
						// Wait until paint has finished
						while( !dirtyFlags[0] ) {
							// Polls every 10 ms until paint signals that it has finished.
							Thread.sleep( 10);
						}

						break;
					}
				}
			
				// Sleep the thread
				long delay = 0;
				
				// Aims for 71 ms per frame but always sleeps at least 25 ms: if 30 ms have passed
				// since lastFrameTime the delay is 41, and if 60 have passed it is 11, which is
				// raised to 25.
				if( (currentTime = System.currentTimeMillis() ) - lastFrameTime < 71 ) {					
					delay = 71 - ( currentTime -  lastFrameTime );				
				}
				
				if( delay < 25 ) {
					delay = 25;
				}
				
				// lastFrameTime is set to the moment the sleep ends, so the next frame is measured
				// from there.
				lastFrameTime = currentTime + delay;
				Thread.sleep(delay);				
			
			} catch( Exception e ) {
			}
		}
	}

	// Paint
	public final void paint(Graphics g) {
		
		// Flag 0 is false only while run() is waiting, so repaints that run() did not ask for draw
		// nothing. refresh marks the screen dirty instead.
		if( dirtyFlags[0] ) {
			return;
		}
		
		int index = 0;		
		int count = 0;
		int i = 0;
		int dim = 0;
		
		// Background Color
		if( dirtyFlags[1] ) {
			g.setColor( 0x000000 );
			g.fillRect( 0, 0, RallyCanvas.screenWidth, RallyCanvas.screenHeight );
			dirtyFlags[1] = false;			
		}

		// Logo
		if( dirtyFlags[2] && logoImage != null ) {
			g.drawImage( logoImage, RallyCanvas.centerX, RallyCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER );		
			dirtyFlags[2] = false;
		}
		
		// High score table
		if( dirtyFlags[ 10 ] ) {

			// Only when drawnScroll differs, as after changeScreen, is the whole table drawn:
			// title, soft keys and every row.
			if( scrollIndex != drawnScroll ) {
				
				// Draw header stuff
				g.setColor( 0xffff00 );

				// Draw title
				if( titleText == null ) {
					g.drawImage( ImageLoader.images[ 4 ],RallyCanvas.centerX, 0, Graphics.HCENTER | Graphics.TOP );
				} else {
					// A title text replaces the header image on the slot-selection table.
					TextFont.drawText( g, ( RallyCanvas.screenWidth - TextFont.measure( titleText ) ) / 2 , 3, titleText );
				}

				// Ok	
				if( leftText == null ) {
					g.drawImage( okImage, 2, 114, 0 );	
				} else {
					TextFont.drawText( g, 2, 116, leftText );
				}

				// Right soft key
				TextFont.drawText( g, RallyCanvas.screenWidth - TextFont.measure( rightText ) - 2, 116, rightText );			

				int currTop = listTop;
				for ( index = 0; index < visibleRows; index++ ) {

					int color = 0xcc9900;	
					// Rows alternate between two yellows. The name is drawn at the left and the
					// score at the right, both centred vertically for 9-pixel-high text.
					if( (index &1 ) == 1) {
						color = 0xeebb00;
					}	
					g.setColor( color );
					g.fillRect( 0, currTop, RallyCanvas.screenWidth, rowHeight );

					g.setColor( 0x000000 );
					TextFont.drawText( g, 1, currTop + ( rowHeight - 9 ) / 2, items[index] );
					TextFont.drawText( g,  RallyCanvas.screenWidth - 1 - TextFont.measure( items[index + 5 ] ), 
							currTop + ( rowHeight - 9 ) / 2, items[index + 5 ] );

					currTop += rowHeight;
				}

				// Update scroll
				drawnScroll = scrollIndex;
			}

			// Restore the previously highlighted row
			if( cursor != drawnCursor && drawnCursor >= 0 && drawnCursor < 5 ) {
				
				int currTop = listTop + drawnCursor * rowHeight;

				int color = 0xcc9900;	
				if( (drawnCursor & 1 ) == 1) {
					color = 0xeebb00;
				}	
				g.setColor( color );
				g.fillRect( 0, currTop, RallyCanvas.screenWidth, rowHeight );

				g.setColor( 0x000000 );
				TextFont.drawText( g, 1, currTop + ( rowHeight - 9 ) / 2, items[ drawnCursor ] );
				TextFont.drawText( g,  RallyCanvas.screenWidth - 1 - TextFont.measure( items[ drawnCursor + 5 ] ), 
						currTop + ( rowHeight - 9 ) / 2, items[drawnCursor + 5 ] );			
			} 

			// Blinking
			if( cursor >= 0 && cursor < 5 ) { 

				int currTop = listTop + cursor * rowHeight;
				int color = 0xcc9900;	
				if( (cursor &1 ) == 1) {
					color = 0xeebb00;
				}	
				if( highlightFlag == 0 ) {
					color = 0xffffff;
				}
				
				g.setColor( color );
				g.fillRect( 0, currTop, RallyCanvas.screenWidth, rowHeight );

				g.setColor( 0x0000ff );
				TextFont.drawText( g, 1, currTop + ( rowHeight - 9 ) / 2, items[cursor] );
				TextFont.drawText( g,  RallyCanvas.screenWidth - 1 - TextFont.measure( items[cursor + 5 ] ), 
						currTop + ( rowHeight - 9 ) / 2, items[cursor + 5 ] );
			}

			drawnCursor = cursor;
			dirtyFlags[10] = false;
		}		
		
		// Logo and progress bar
		if( dirtyFlags[7] ) {			
			if( logoImage != null ) {
				g.drawImage( logoImage, RallyCanvas.centerX, RallyCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER );
			}
			g.setColor( 0xffffff);
			
			// The bar frame is 103 pixels wide, and the fill starts 2 pixels inside it, with a
			// width of progress >> 8 pixels.
			g.drawRect( 12, 113, 103, 8 );
			g.setColor( 0x008888 );
			g.fillRect( 14, 115, ImageLoader.progress >> 8, 5 );
			dirtyFlags[7] = false;
		}		
		
		// List rows
		if( dirtyFlags[4] ) {
			
			int currTop = listTop;
			// Draw header stuff
			if( drawnScroll < 0 ) {
				g.setColor( 0xffff00 );

				// Draw title
				TextFont.drawText( g, ( RallyCanvas.screenWidth - TextFont.measure( titleText ) ) / 2 , 3, titleText );
				
				// Draw header lines
				g.fillRect( 0 , 15, RallyCanvas.screenWidth, 1 );

				// Ok	
				if( leftText != null ) {
					TextFont.drawText( g, 2, 116, leftText );
				} else if( softKeyType == 100 ) {
					g.drawImage( okImage, 2, 114, 0 );	
				}
				
				if( rightText != null ) {
					TextFont.drawText( g, RallyCanvas.screenWidth - TextFont.measure( rightText ) - 2, 116, rightText );
				}
				
				g.fillRect( 0 , RallyCanvas.screenHeight - 16, RallyCanvas.screenWidth, 1 );
			}		
			
			// Draw scroll header and footer
			if( items.length > 7 ) {
			
				g.setColor( 0x000000 );
				g.fillRect( RallyCanvas.centerX - 10, RallyCanvas.screenHeight - 16 + 1, 20, 16);
				
				if( scrollIndex != 0 ) {
					g.drawImage( RallyCanvas.btnUpImage, RallyCanvas.centerX - 5, 116 - prevArrowOffset, Graphics.HCENTER | Graphics.TOP );	
				}
				
				if( scrollIndex + visibleRows != items.length ) {						
					g.drawImage( RallyCanvas.btnDownImage, RallyCanvas.centerX + 5, 115 + nextArrowOffset, Graphics.HCENTER | Graphics.TOP );
				}
			}
			
			// Main list draw
			if( scrollIndex != drawnScroll ) {
				g.setColor( 0x000000 );
				g.fillRect( 8, currTop, 112, rowHeight );
				// The clip keeps drawLines inside the list block while the chosen lines are drawn,
				// and the full clip is then put back.
				g.setClip( 0, currTop, RallyCanvas.screenWidth, rowHeight );
			
				g.setColor( 0xffff00 );			
				TextFont.drawLines( g, items, currTop, RallyCanvas.centerX, scrollIndex, visibleRows, iconImages );
				g.setClip( 0, 0, RallyCanvas.screenWidth, RallyCanvas.screenHeight );
			}
						
			// Just move the cursor
			if( currentScreen == 25 && cursor != drawnCursor ) {
				if( drawnCursor != -1 ) {
					g.setColor( 0x000000 );
					g.fillRect( 8, currTop + drawnCursor * 12 - 1, RallyCanvas.screenWidth - 16, 11 );

					g.setColor( 0xffff00 );
					TextFont.drawText( g, -1, currTop + drawnCursor * 12, items[drawnCursor] );
				}

				if( cursor != -1 ) {
					g.setColor( 0xffffff );
					g.fillRect( 8, currTop + cursor * 12 - 1, RallyCanvas.screenWidth - 16, 11 );

					g.setColor( 0x0000ff );
					TextFont.drawText( g, -1, currTop + cursor * 12, items[cursor] );
				}
				drawnCursor = cursor;
			}

			drawnScroll = scrollIndex;			
			
			dirtyFlags[4] = false;
		}

		// Main Menu
		if( dirtyFlags[3] ) {						

			// The full menu background is drawn only after drawnScroll has been reset, as when the
			// screen is entered.
			if( drawnScroll < 0 ) {
				g.drawImage( ImageLoader.images[5], RallyCanvas.centerX, RallyCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER );
			}

			if( drawnCursor != cursor || drawnScroll != scrollIndex ) {
				// Text
				bufferGraphics.drawImage( ImageLoader.images[5],  64, 29, Graphics.HCENTER | Graphics.BOTTOM );	
			
				// Draw the text
				bufferGraphics.setColor( 0x000000 );
				// The dark box starts 3 pixels left of the label's x position in byte 0 and is
				// symmetric about the centre: for x 40, i is 37 and dim is 54, so the box spans
				// from 37 with a width of 53.
				i = ( items[ cursor ][0] & 0xff ) - 3;
				dim = screenWidth - i * 2;

				bufferGraphics.fillRect( i, 1, dim - 1, 11 );
				
				bufferGraphics.setColor( 0xffff00 );			
				TextFont.drawText( bufferGraphics, -1, 2, items[ cursor ] );

				bufferGraphics.drawImage( ImageLoader.images[3], 1, 21, 0 );
			}
			
			g.drawImage( bufferImage, RallyCanvas.centerX, screenHeight, Graphics.HCENTER | Graphics.BOTTOM );
			// The side arrows sit 7 pixels in from each edge and move outward by their offsets.
			g.drawImage( ImageLoader.images[0], 7 - prevArrowOffset, 100, 0 );
			g.drawImage( ImageLoader.images[1], 128 - 7 + nextArrowOffset, 100, Graphics.TOP | Graphics.RIGHT );											

			g.drawImage( btnDownImage, 1, 108 + animPhase, 0 );
			
			drawnScroll = scrollIndex;
			drawnCursor = cursor;			
			dirtyFlags[3] = false;
		}

		// Game
		if( dirtyFlags[6] ) {
			manager.draw( g );
			dirtyFlags[6] = false;			
		}

		// Message box
		if( dirtyFlags[8] ) {					
			// Yellow box
			dim = ( screenHeight - 10 - items.length * 12 ) / 2 + 1;
			count = items.length * 12 + 2;

			g.setColor( 0x202020 );
			g.fillRect( 22, dim - 2, 83, count + 3 );

			g.setColor( 0xffff00 );
			g.drawRect( 23, dim -1, 80, count );

			g.setColor( 0xffff00 );
			TextFont.drawLines( g, items, dim + 2, RallyCanvas.centerX, 0, items.length, null );

			dirtyFlags[8] = false;
		}
		
		// Name input
		if( dirtyFlags[9] ) {
			
			// Measures only the characters in use, so the name stays centred. The cursor bar is
			// drawn 2 pixels after its end.
			byte temp[] = new byte[ nameLength ];
			System.arraycopy( nameBuffer, 0, temp, 0, nameLength );
			i = TextFont.measure( temp );			
			index = listTop + rowHeight - 12;
			count = (screenWidth - i ) / 2;			
			
			// repaint the area 
			g.setColor( 0x000000 );
			g.fillRect( 0, index, RallyCanvas.screenWidth, 12 );
			// Draw the text
			g.setColor( 0xffffff );
			TextFont.drawText( g, count , index, temp );				
			
			// Draw the cursor
			if( cursorBlink == 1) {
				g.fillRect( count + i + 2, index, 2, 10 );
			}

			dirtyFlags[9] = false;			
		}
		// Tells run() that this paint has finished.
		dirtyFlags[0] = true;
	}	

	// Register event keyPress
	public final void keyPressed(int i) {
		keyCode = i;
		action = 0;
		
		// The soft keys are not passed to getGameAction
		if( i != -6 && i != -7 ) {
			// Get the game action
			try {
				action = getGameAction( i );				
			} catch( Exception e ) {
			}
		}
		
		// These mappings replace getGameAction's result: star acts as -6 and pound as -7, the
		// digit keys 2, 4, 6 and 8 give directions and 5 gives fire, 1, 3, 7 and 9 give GAME_A to
		// GAME_D, and 0 keeps its own code so that action is not 0.
		switch (i) {	
		
		case -8:
			action = -8;
			break;

		case -7:
		case Canvas.KEY_POUND:			
			action = -7;
			break;

		case -6:
		case Canvas.KEY_STAR:
			action = -6;
			break;

		case Canvas.KEY_NUM0:
			action = Canvas.KEY_NUM0;
			break;
			
		case Canvas.KEY_NUM1:
			action = Canvas.GAME_A;
			break;
			
		case Canvas.KEY_NUM2:
			action = Canvas.UP;
			break;
			
		case Canvas.KEY_NUM3:
			action = Canvas.GAME_B;
			break;

		case Canvas.KEY_NUM4:
			action = Canvas.LEFT;
			break;

		case Canvas.KEY_NUM5:		
			action = Canvas.FIRE;
			break;			
			
		case Canvas.KEY_NUM6:
			action = Canvas.RIGHT;				
			break;			

		case Canvas.KEY_NUM7:
			action = Canvas.GAME_C;
			break;
			
		case Canvas.KEY_NUM8:
			action = Canvas.DOWN;
			break;

		case Canvas.KEY_NUM9:
			action = Canvas.GAME_D;
			break;
			
		default:
			break;
		}	
	}
	
	/**
	 * Called when a key is released.
	 */
	public final void keyReleased(int key) {
		// Releasing any key ends key repeat and the arrow animation. refresh calls this too, with
		// key 0.
		prevAction = 0;
		prevKeyCode = 0;
		action = 0;
		keyCode = 0;
		
		actionDeadline = 0;
		
		if( screenId == 3 ) {
			manager.resetControls();
		}
	}
	
	// Entry point for basic menu screen
	public final void changeScreen( int screen ) {
		// Clears the request first, so that moving to the screen already shown is a no-op.
		nextScreen = -1;
		
		if( screen == currentScreen ) {
			return;
		}
		
		int type = midlet.screens[ screen ][0];

		// Reset the text buffers
		if( screen != 7 && screen != 8 ) {
			rightText = null;
			leftText = null;
			titleText = null;
			items = null;
			iconImages = null;
		
			prevScreen = currentScreen;
		}

		// Save the cursor and scrollIndex for the previous screen
		if( currentScreen >= 0 && midlet.screens[ currentScreen ][0] == 0 ) {
			midlet.screens[ currentScreen ][3] = cursor;				
			midlet.screens[ currentScreen ][4] = scrollIndex;
		}
		
		// Type 2 rows are action screens handled by the switch below. Every other type builds a
		// visible screen from its row.
		if( type != 2 ) {
			//get the cursor and scroll position
			cursor = midlet.screens[ screen ][3];
			scrollIndex = midlet.screens[ screen ][4];
			listTop = 0;		
			
			softKeyType = -1;
			drawnScroll = -1;

			byte temp;

			// Title
			if( ( temp = midlet.screens[ screen ][1] ) != -1 ) {
				titleText = midlet.texts[ temp & 0xff ];
				
			}

			// If the softkey is of type Ok, the value is 100
			if( ( softKeyType = midlet.screens[ screen ][5] ) != -1 && softKeyType != 100 ) {
				leftText = midlet.texts[ softKeyType & 0xff ];				
			}

			if( ( temp = midlet.screens[ screen ][6] ) != -1 ) {
				rightText = midlet.texts[ temp & 0xff ];				
			}

			if( ( temp = midlet.screens[ screen ][2] ) != -1 ) {					
				// List
				if( type == 0 && screen != 25 ) { // Main menu
					items = TextFont.wrapText( midlet.texts[ temp & 0xff ], 0, RallyCanvas.screenWidth, 1, null );
					visibleRows = (byte) items.length;
					
					if( bufferImage == null ) {
						try {
							bufferImage = Image.createImage( 128, 29 );
							bufferGraphics = bufferImage.getGraphics();
						} catch( Exception e ) { }
					}

					// On menu 3 the last item is hidden when no level is saved. Coming back from
					// screen 2 puts the cursor on that last item.
					if( screen == 3) {
						if( saveData[ 3 ] == 0 ) {
							--visibleRows;
							
						} else if( prevScreen == 2 ) {
							cursor = (byte) ( visibleRows - 1 );
						}						
					}					
					
 					// Sound option labels
					if( screen == 6) {
						items[0] = midlet.texts[ 20 + saveData[1] ];
						items[1] = midlet.texts[ 22 + saveData[2] ];						
					}					
					
					dirtyFlags[3] = true;
					screenId = 1;
				
				} else {
					if( screen == 10 || screen == 16 || screen == 20 || screen == 26 ) {
						// These screens rotate through three consecutive texts. With saveData[4]
						// at 2, the text is temp + 2 and the counter goes back to 0. Only variant
						// 0 gets the icon.
						temp += saveData[4];
						
						// Adjust the text icons
						if( saveData[4]  == 0) {
							iconImages = new Image[1];
							iconImages[0] = ImageLoader.images[6];
						}
						
						saveData[4] = ( byte )( ( saveData[4] + 1 ) % 3 );  
					}
					
					// Other screens
					drawnCursor = -1;
					
					items = TextFont.wrapText( midlet.texts[ temp & 0xff],  8, 112, 1, iconImages);
					// At most 7 rows of 12 pixels, centred in the 96 pixels below the header: 5
					// rows give a block 60 high starting at 16 + 18 = 34.
					visibleRows = (byte) Math.min( 7,  items.length);					

					rowHeight = visibleRows * 12;
					listTop = 16 + ( ( 96 - rowHeight ) / 2 );

					if( screen == 23 ) {
						// Screen 23 replaces rows 3, 4 and 5 of its text with the code and the
						// name.
						buildCodeRows();
					}					
					
					dirtyFlags[4] = dirtyFlags[1] = true;
					screenId = 2;
					
					if( screen == 21 ) {
						// Screen 21 uses the list layout but runs the name-entry logic.
						screenId = 4;
					}
				}				
			}

			dirtyFlags[5] = true;
						
		} else {
			
			// Action screens
			switch( screen ) {
				case 1:
					// Exit
					screenId = 20;
					subState = 10;			
					break;				
					
				case 2:
					if( !paused && rank == -1) {
						dirtyFlags[1] = true;
					}
					dirtyFlags[7] = true;
					subState = 2;
					screenId = 0;
					// Loads image set 0. The loading branch waits at subState 2 for it to finish
					// and then decides which screen follows.
					ImageLoader.startLoad( 0 );
					
					saveData[0] = 1;
					saveRecord();
					
					break;

				case 7:
					saveData[1] ^= 1;
									
					items[0] = midlet.texts[ 20 + saveData[1] ];
					items[1] = midlet.texts[ 22 + saveData[2] ];

					// Changing drawnCursor makes paint see a change and draw the menu label again.
					// Returning early keeps currentScreen on the menu.
					++drawnCursor;									
					dirtyFlags[3] = true;					
					
					SoundPlayer.setEnabled( saveData[1] == 1, saveData[2] == 1 );		
					SoundPlayer.play( (byte) 9 );
					return;

				case 8:
					saveData[2] ^= 1;
				
					items[0] = midlet.texts[ 20 + saveData[1] ];
					items[1] = midlet.texts[ 22 + saveData[2] ];

					--drawnCursor;
					dirtyFlags[3] = true;
					SoundPlayer.setEnabled( saveData[1] == 1, saveData[2] == 1 );		
					
					SoundPlayer.vibrate();
					return;
				
				case 9 :
					screenId = 20;
					subState = 0;
					break;
				
				case 12:
					saveRecord();
					
					//  Update level value
					items = TextFont.wrapText( midlet.texts[24],24, 80, 1, null );
					// Writes the ASCII digit for the level, counted from 1, into the second line:
					// saveData[3] of 0 gives '1'.
					items[1][items[0].length - 1] = (byte) (49 + saveData[ 3 ] );
	
					dirtyFlags[ 7 ] = dirtyFlags[ 8 ] = dirtyFlags[ 1] = true;
					screenId = 0;
					
					// Loading now
					int track = ( saveData[ 3 ] / 2 ) + 1;  
					
					if( track > 3 ) {
						track = 1;
					}
					
					ImageLoader.startLoad( track );
					screenId = 0;
					subState = 2;

					break;

				// Reset all stuff
				case 14:
					saveData[7] = saveData[6] = saveData[3] = 0;
					saveRecord();					

					nextScreen = 11;
					break;
										
				// New, Resume, Continue
				case 15:
					// Entry 3 of menu 3's row is its saved cursor. When that is 0, a saved level
					// leads to screen 13 and no saved level to screen 14. Any other cursor leads
					// to screen 11.
					if( midlet.screens[ 3 ][ 3 ] == 0 ) {											
						if( saveData[ 3 ] != 0 ) {							
							nextScreen = 13;

						} else {
							nextScreen = 14;
						}

					} else {						
						nextScreen = 11;
					}

					break;
												

				case 30:
					screenId = 3;
					lastTick = 0;
					subState = 5;
					
					paused = false;
					// Setting state 7 sends the next game pass at subState 5 straight into the
					// game-over path, with the score already stored in bytes 6 and 7.
					manager.state = 7;
					writeSlotValue( -1, manager.score );

					break;
					
				// Countdown before the game continues
				case 18:
					screenId = 3;					
					lastTick = 0;
					subState = 9;
					break;
					
				case 19:
					items = TextFont.wrapText( midlet.texts[29], 24, 80, 1, null );
					dirtyFlags[ 8 ] = dirtyFlags[ 1 ] = true;
					nextScreen = 2;
				
					break;
					
				case 22:
				case 29:
					if( screen == 29 ) {
						titleText = midlet.texts[ 41 ];
					}
					
					// Redraw the screen
					softKeyType = 100;
					
					items = new byte[10][];
					int filledSlots = 0;
					
					int mod;				
					byte temp[];
					// Fills rows 0 to 4 with the slot names and rows 5 to 9 with their scores,
					// formatted as in the game-over path, and counts how many slots are filled.
					for( int i = 0; i < 5; ++i ) {
						items[ i ] = readSlotName( i );
						
						mod = readSlotValue( i );
						
						if( mod != 0 ) {
							filledSlots++;
						}
						
						// Copy score to label
						temp = new byte[5];

						for( int j = temp.length; --j >= 0; ) {
							temp[j] = (byte) ( ( mod % 10 ) + 48);
							mod = mod / 10;
						}

						for( int j = 0; j < 4; j++ ) {
							if( temp[j] == 48 ) {
								temp[j] = 32;
							} else {
								break;
							}
						}									
						items[ i + 5 ] = temp;					
					}					
					
					if( filledSlots != 0 && screen != 29 ) {
						rightText = midlet.texts[ 36 ];
					}
					
					// Highlight the record position
					cursor = (byte) ( rank - 1);
					drawnCursor = -1;					
					scrollIndex = 0;
					drawnScroll = -1;
					visibleRows = 5;
					
					listTop = 16;
					// Five rows share the 96 pixels between header and footer: 96 / 5 = 19 each,
					// and the 1 pixel left over gives an offset of 0.
					rowHeight = (( screenHeight - 16 - 16 ) / visibleRows);
					listTop += ( ( screenHeight - 16 - 16 ) - rowHeight * 5) / 2;
					
					screenId = 5;
					subState = 0;
					dirtyFlags[10] = dirtyFlags[1] = true;
					
					if( rank > 0 ) {
						SoundPlayer.play( (byte) 6 );
					}
					
					break;

			}
		}
		
		currentScreen = screen;
		// Clears every key field so that a key pressed on the old screen does not act on the new
		// one.
		prevKeyCode = 0;
		prevAction = 0;
		action = 0;
		keyCode = 0;
		actionDeadline = 0;
	}	
	
	/**
	 * Slot -1 is the current score in bytes 6 and 7, and slot n is at 16 + 10n + 8. The two bytes
	 * are read big-endian and unsigned: 0x01 and 0x2C give 300, in a range of 0 to 65535.
	 */
	public static final int readSlotValue( int slot ) {
		int offset;
		
		if( slot == -1 ) {
			offset = 6;
		} else {
			offset = 16 + slot * 10 + 8;
		}
		return ( ( saveData[ offset ] & 0xff ) << 8 ) + ( saveData[ offset + 1 ] & 0xff );
	}
	
	public static final void writeSlotValue( int slot, int value ) {
		int offset;
		
		if( slot == -1 ) {
			offset = 6;
		} else {
			offset = 16 + slot * 10 + 8;
		}
		
		// Only the low 16 bits are kept, so a value of 70000 is stored as 4464.
		saveData[ offset ] = (byte) (value >> 8);
		saveData[ offset + 1 ] = (byte) value;		
	}
	
	public static final byte[] readSlotName( int slot ) {

		int offset;
		
		// Slot -1 is the last name entered, in bytes 8 to 15. A copy is returned, so the caller
		// may change it without affecting saveData.
		if( slot == -1 ) {
			offset = 8;
		} else {
			offset = 16 + slot * 10 ;
		}
		
		byte temp[] = new byte[8];
		System.arraycopy( saveData, offset, temp, 0, 8 );		
		return temp;
	}
	
	public final void writeSlotName( int slot, byte name[] ) {

		int offset;
		
		if( slot == -1 ) {
			offset = 8;
		} else {
			offset = 16 + slot * 10;
		}
		
		// Always copies 8 bytes, so name must be at least 8 long, or System.arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy( name, 0, saveData, offset, 8 );
	}
	
	// Load the previous records
	public final void loadRecord() {
		// Game Save info
		saveData = new byte[ 66 ];
		saveData[ 1 ] = 1; 

		try {	
			RecordStore store = RecordStore.openRecordStore( "Rally2005", false);			
			saveData = store.getRecord( 1 );
			store.closeRecordStore();
			
		} catch (Exception e) {
		}

		SoundPlayer.setEnabled( saveData[1] == 1, saveData[2] == 1 );		
		// The current score is cleared at every start, so a game is never resumed with an old
		// score.
		writeSlotValue( -1, 0 );
	}

	// Saves the record
	public final void saveRecord() {		
		try {
			// Deleting and creating the store again leaves exactly one record, the first added to
			// a new store, which loadRecord reads as record 1. Any failure while saving is
			// dropped.
			RecordStore.deleteRecordStore( "Rally2005" );
		} catch( Exception ex ) {
			
		}

		try {
			RecordStore store = RecordStore.openRecordStore( "Rally2005", true );			
			store.addRecord( saveData, 0, saveData.length );
			
			// Close the thing
			store.closeRecordStore();				
				
		} catch( Exception e ) {
			// Unable to save
		}
	}	
		
	// Convert a score to a compressed code
	public final void buildCodeRows() {		
		int score = readSlotValue( currentSlot );
		
		// Fixed order of the digit positions
		byte[] relative = {7, 12, 3, 10, 6, 13, 9, 0, 4, 1, 11, 5, 14, 8, 2};		
		byte[] numbers;
		
		numbers =  new byte [ 15 ];
		// relative lists each position from 0 to 14 once. Position relative[0] gets a random digit
		// from 1 to 9, which is also the starting index into relative.
		numbers[ relative[0] ] = (byte) ( 1 + Math.abs( manager.random.nextInt() ) % 9 );
			
		int index = numbers[ relative[ 0 ] ];
		
		// How many digits
		int digits = 0;
		for( int mod = score; mod > 0 ; mod /= 10 ) {
			++digits;
		}
		// The number of score digits, plus that random digit, modulo 10, is stored at
		// relative[index].
		numbers[ relative[ index ] ] = (byte) ( ( digits + numbers[ relative[ 0 ] ] ) % 10 );		
		
		// Score
		int base = 0;
		
		int mod;
		int digitSum = 0;
		// Score digits are stored from the lowest up, each at the next index, and indexes wrap
		// from 14 back to 1. For a start of 3 and a score of 250, positions 4, 5 and 6 get 0, 5
		// and 2, and digitSum becomes 7.
		for( mod = score; mod > 0;  digitSum += ( numbers[ relative[ index ] ] = ( byte )( mod % 10 ) ), mod /= 10 ) {
			++index;
			base++;		
			
			if( index >= relative.length ) {
				index = 1;
			}
		}	
		
		// Skip the unused digit positions
		for( mod = 8 - base; --mod >= 0; ) {
			++index;
			if( index >= relative.length ) {
				index = 1;
			}
		}
		
		for( int i=0; i < 3; i++ ) {
			++index;
			if( index >= relative.length ) {
				index = 1;
			}			
			
			numbers[ relative[ index ] ] = checkWeights[ i ];
		}
		
		// Digit sum
		for( int i = 0; i < 2; i++ ) {
			++index;
			if( index >= relative.length ) {
				index = 1;
			}
			
			numbers[ relative[ index ] ] = (byte) ( digitSum % 10 );
			digitSum /= 10;
		}
		
		// Create the checksum
		index = 0;
		// Each digit becomes the sum of itself and the original next digit, modulo 10, as an ASCII
		// character. The running forward order means numbers[index + 1] is still unchanged when it
		// is read, and the last digit is only converted.
		for( ; index < numbers.length - 1; index++ ) {
			numbers[ index ] = (byte) ( ( numbers[ index ] +  numbers[index + 1] ) % 10 + 48 );
		}

		numbers[ index ] = (byte) ( numbers[ index ] + 48 );

		// Make it more readable
		byte temp[] = new byte[11];
		
		// Row 3 gets a fixed three-character prefix followed by digits 0 to 5, and row 4 gets
		// digits 6 to 14. Positions 3 and 7 of temp stay as zero bytes between the groups of
		// three, and byte 0 of each row is its centred x position.
		temp[2] = temp[1] = temp[0] = '7';
		
		System.arraycopy( numbers, 0, temp, 4, 3 );
		System.arraycopy( numbers, 3, temp, 8, 3);		
		System.arraycopy( temp, 0, items[3], 1, temp.length );		
		items[3][0] = (byte) ( ( screenWidth - TextFont.measure( temp ) ) / 2);		

		
		System.arraycopy( numbers, 6, temp, 0, 3 );
		System.arraycopy( numbers, 9, temp, 4, 3);		
		System.arraycopy( numbers, 12, temp, 8, 3 );			
		System.arraycopy( temp, 0, items[4], 1, temp.length );
		items[4][0] = (byte) ( ( screenWidth - TextFont.measure( temp ) ) / 2);		
		
		// Name of the selected slot
		temp = readSlotName( currentSlot );
		
		// The name is cut at its first zero byte, up to 8 bytes, and stored as row 5 with its
		// centred x position in front.
		for(index = 0; index < temp.length; index++ ) {
			if( temp[index] == 0 ) {
				break;
			}
		}
		
		byte temp2[] = new byte[ index ];
		System.arraycopy( temp, 0, temp2, 0, index);
		
		temp = temp2;
		
		items[5] = new byte[ temp.length + 1 ];
		System.arraycopy( temp, 0, items[5], 1, temp.length );
		items[5][0] = (byte) ( ( screenWidth - TextFont.measure( temp ) ) / 2);		
	}	
}
