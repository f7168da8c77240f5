import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable
{
    private static boolean initialized = false;
    private static int frameCounter;
    protected static int screenWidth;
    private static int gameStage;
    private static int frameIndex;
    private static int[] bufferInts = new int[72];
    private static int stackTop;
    private static int eventCount;
    protected static final Object[] stringTable = new Object[27];
    private static Event2[] eventQueue = new Event2[1];
    private static boolean boardCreated;
    private static int[] channelLevel = new int[] {0, 3, 0};
    private static int[] colOffsets = new int[] {0, 3, 0};
    private static final int[] lookupTable = new int[513];
    private static byte[] dataBuffer2;
    private static int cursorX;
    private static int tick;
    private static long lastInputTime;
    private static boolean forceReload;
    private static byte[][] animationExtras;
    private static int comboCount;
    private static boolean needsRedraw;
    private static long startTime;
    private static String currentLocale;
    private static int languageIndex;
    private static String statusText;
    static int frameCounter3;
    private static int[] menuItems;
    private static final GameTimer timer;
    private static int currentScreen2;
    private static int nextScreen;
    private static int[] colorTable3;
    private static int[] rowOffsets;
    private static Control activeHandler;
    private static boolean paused2;
    private static boolean loaded;
    private static boolean debugMode;
    private static boolean debugMode2;
    private static byte[] flagValues;
    private static int[] hpTable;
    static int[] cellX;
    static int[] cellY;
    static int[] cellType;
    private static int[] cooldowns;
    private static boolean[] dirtyFlags;
    private static boolean[] dirtyCells;
    private static int[] itemIds;
    private static int[] buffer;
    private static boolean needsRedraw2;
    private static Image backBuffer;
    private static Graphics backBuffer2;
    static StringBuffer textBuffer;
    private static byte[][] mapData;
    private static boolean flagA;
    private static boolean hasWon;
    private static boolean hasLost;
    private static boolean gameOverFlag;
    private static int selectedIndex;
    private static int listOffset;
    private static int lastIndex;
    private static int nextAction;
    private static int challengeCount;
    private static int hiddenMask;
    private static int itemCursorB;
    private static byte[] challengeB;
    private static byte[] challengeC;
    private static byte[] challengeD;
    private static byte[] challengeE;
    private static byte[] bonusTypes;
    private static int horizontalAccel;
    private static int verticalAccel;
    private static int bonusRate;
    private static int gameSpeedB;
    private static int colorInactive;
    private static int gameSpeedD;
    private static int lastMenuId;
    private static int textIndex;
    private static boolean messageLocked;
    private static boolean altText;
    private static boolean selectMode;
    private static boolean hideOverlay;
    private static boolean gameOver;
    private static boolean pendingState;
    private static int startTick;
    private static int lastTick;
    private static int lastTickB;
    private static int slideProgress;
    private static int fadeProgress;
    private static int fadeProgress2;
    private static int lastActionTime;
    private static int checksumHigh;
    private static int checksumLow;
    private static int maxX;
    private static int leftMax;
    private static int leftIcon;
    private static int bonusDivisor;
    private static int speedLevel;
    private static int bestScore;
    private static int targetScore;
    private static int totalScore;
    private static int baseScore;
    private static int scoreBase;
    private static int hintCount;
    private static int primaryItem;
    private static int secondaryItem;
    private static int levelB;
    private static int levelC;
    private static int levelD;
    private static int levelE;
    private static int transitionEnd;
    private static int coordX;
    private static int coordY;
    private static int placedCount;
    private static int cursorCol;
    private static int cursorRow;
    private static int focusIndex4;
    private static int itemCount;
    private static boolean[] cellDirty;
    private static byte[] cellFlags;
    private static byte[] levelData;
    private static byte[] kinds;
    private static byte[] groups;
    private static boolean isGameActive;
    private static boolean showHint;
    private static boolean reversed;
    static boolean gameEnded;
    static boolean[] visibleFlags;
    private static byte columnCountA;
    static int cameraY3;
    static int cameraX4;
    private static int hoverIndex;
    static int focusIndex6;
    private static int cameraTileX;
    static int sfxMode;
    static int phaseTimer;
    static int currentIndex;
    static int hp;
    static boolean comboActive;
    private static int moveCount;
    private static byte[] moveRows;
    private static byte[] moveCols;
    private static int itemTotal;
    private static int blockedMask;
    private static int knownMask;
    private static boolean hasCheat;
    private static int idleTicks;
    private static int dpState;
    static int activeCount;
    private static GameTimer timer2;
    private static boolean flagH;
    private static boolean connected;
    private static boolean flagJ;
    private static boolean flagK;
    private static int colSeedA;
    private static int bonusTotal;
    private static boolean canMove;
    private static boolean flagM;
    private static boolean canJump;
    private static boolean canUseItem;
    private static int dragDistance;
    private static int mixB;
    private static int currentPage2;
    private static int bestValue;
    private static boolean flagP;
    private static Image cursorImage;
    private static Image bannerImage;
    private static Image cursorImage3;
    private static Image decodedImage22;
    private static int bonusStep;
    private static int nextBonusTime;
    private static int labelOffset;
    private static int labelTime;
    private static int focusX;
    private static int focusY;
    private static boolean changed;

    static final void setText( String s )
    {
        // A null argument leaves the buffer empty.
        textBuffer.setLength( 0 );

        if( s != null )
        {
            textBuffer.append( s );
        }
    }
    
    private static int getInputFlags( boolean flag )
    {
        // Bits: up 1, right 2, down 4, left 8.
        int value = 0;
        
        if( isUpHeld( false ) ) value = 1;
        if( isDownHeld( false ) ) value |= 4;
        if( isLeftHeld( false ) ) value |= 8;
        if( isRightHeld( false ) ) value |= 2;
        
        return value;
    }
    
    private static boolean isDownHeld( boolean flag )
    {
        // Any one of the three key codes counts as held.
        if( isKeyBitSet( 56 ) || isKeyBitSet( 98 ) || isKeyBitSet( -2 ) ) return true;
        
        return false;
    }
    
    private static boolean isUpHeld( boolean flag )
    {
        if( isKeyBitSet( -1 ) || isKeyBitSet( 116 ) || isKeyBitSet( 50 ) ) return true;
        
        return false;
    }

    private static boolean isLeftHeld( boolean flag )
    {
        if( isKeyBitSet( 52 ) || isKeyBitSet( 102 ) || isKeyBitSet( -3 ) ) return true;
        
        return false;
    }
    
    private static boolean isRightHeld( boolean flag )
    {
        if( isKeyBitSet( 54 ) || isKeyBitSet( 104 ) || isKeyBitSet( -4 ) ) return true;
        
        return false;
    }

    private static boolean isFireHeld()
    {
        if( isKeyBitSet( 53 ) || isKeyBitSet( 103 ) || isKeyBitSet( -5 ) ) return true;
        
        return false;
    }

    private static boolean isFireKey( int key )
    {
        // Tests a single given key code rather than the held key bits.
        if( key == 53 || key == 103 || key == -5 ) return true;
        
        return false;
    }

	private static void showStartScreen()
    {
        activateSprite( 0, 100, 1000 );
    }

	private static void showScreen2()
    {
		deactivateSprite( 0 );

		// Checks run in priority order, and the first match picks the sprite. In state 5 with
		// idleTicks 2, no sprite is activated.
		if( dpState == 3 || dpState == 4 )
        {
			activateSprite( 7, 100, 1000 );
			
			return;
		}

        if( dpState == 5 )
        {
			if( idleTicks != 2 )
            {
				if( cameraTileX == 0 && activeCount == 0 )
                {
                    activateSprite( 6, 100, 1000 );
					return;
				}
                
				activateSprite( 1, 100, 1000 );
			}

			return;
		}
        else if( dpState == 0 )
        {
            activateSprite( 0, 100, 1000 );
			
			return;
		}
        
		boolean qualifies = false;
        
		switch( leftIcon )
        {
            case 3:
            case 8:
            case 17:
            case 23:
            case 30:
            case 40:
                qualifies = true;
        }
        
		if( qualifies )
        {
            activateSprite( 4, 100, 1000 );
			
			return;
		}
        
		if( isGameActive )
        {
			activateSprite( 5, 100, 1000 );
			return;
		}
        
		activateSprite( 3, 100, 1000 );
	}

	private static void handleMenuSelect()
    {
		int dir = keyDeltaX( getKeyState() );
        
		if( dir != 0 )
        {
			switch( getItemValue( menuItems[currentScreen2] ) )
            {
                case 40:
                    // cycle the level through 0..4
                    int level = channelLevel[1] + dir;

                    if( level >= 5 ) level = 0;
                    if( level < 0 ) level = 4;

                    setChannelVolume( level );
                    nextScreen = 66;
                    startTime = 0L;
                    requestRedraw( false );
            }
		}
	}

	private static void resetGameState()
    {
		flagK = false;
		flagJ = false;
		canMove = false;
		canJump = false;
		canUseItem = false;
		flagM = false;
		bonusTotal = 0;
		dragDistance = 0;
		mixB = 0;
		currentPage2 = 1;
		blockedMask = 0;
		knownMask = 0;
		hiddenMask = 0;
		itemCursorB = 0;

		for( int i = 0; i < itemTotal; ++i )
        {
			blockedMask = setBit( blockedMask, i, true );
			knownMask = setBit( knownMask, i, false);
		}
        
		for( int i = 0; i < challengeCount; ++i )
        {
			hiddenMask = setBit( hiddenMask, i, true );
			itemCursorB = setBit( itemCursorB, i, false );
		}
        
		for( int i = 0; i < challengeCount; ++i )
        {
			// -1 marks an entry as not set, which isItemReady treats as not ready.
			challengeC[i] = (byte) -1;
		}
        
		activeCount = 0;
		bestValue = 0;
		cameraTileX = 0;
		colSeedA = 0;
		flagP = false;
        
		// visibleFlags must hold at least 64 entries.
		for( int i = 0; i < 64; ++i )
        {
			visibleFlags[i] = false;
		}
        
		flagH = false;
		hasCheat = false;
	}

	private static void startGame()
    {
		prepareGame();
		forceReload = true;
	}

	private void refresh()
    {
		writeRegister( languageIndex );
	}

	private static boolean isCellOpen( int value )
    {
		// A cell counts as open when its bit in hiddenMask is clear. resetGameState sets the bit
		// for every challenge.
		return !testBit( hiddenMask, value );
	}

	private static void setCellMark( int index, boolean mark )
    {
        // The hidden bit is always cleared; the itemCursorB bit is only ever set here, never
        // cleared.
        hiddenMask = setBit( hiddenMask, index, false );
        
		if( mark )
        {
			itemCursorB = setBit( itemCursorB, index, true );
		}
	}

	private static boolean isItemReady( int value )
    {
		byte val = challengeB[value];
		byte val2 = challengeC[value];
        
		// Ready only when the value has been set (not -1) and does not exceed challengeB.
		return val2 <= val && val2 != -1;
	}

	private static void drawLevel( int level )
    {
		setLevel( (byte) 127, (byte) 8, false, true );

		for( int j = 0; j < 7; ++j )
        {
			for( int k = 0; k < 7; ++k )
            {
				byte prototypeId;

				// mapData[level] is a 7x7 grid stored row by row, so index 10 is row 1, column 3.
				// Entries of zero or below leave the existing tile in place.
				if( ( prototypeId = mapData[level][j * 7 + k] ) > 0 )
                {
					clearTile( k, j );
					placeTile( prototypeId, k, j, true );
				}
			}
		}
	}

	private static int getItemPrice( int index )
    {
		// For example, a challengeD value of 3 costs 150.
		return challengeD[index] * 50;
	}

	private static void startTimer( int a )
    {
		listOffset = timer2.getElapsed();
		selectedIndex = a;
	}

	private static void resetTimer()
    {
		listOffset = timer2.getElapsed();
	}

	private static boolean isTimedOut()
    {
		// Times out after more than 15000 timer units since the last reset, and never while
		// changed is true.
		return timer2.getElapsed() > listOffset + 15000 && !changed;
	}

	private static void setPhase( int phase )
    {
		// Resetting nextAction makes each sequence start at its first step.
		lastIndex = phase;
		nextAction = 0;
	}

	/**
	 * Each call advances the active sequence by one step, and lastIndex -1 ends it. Sequence 2
	 * needs a third call, which sets flagM.
	 */
	private static void updatePhase()
    {
        switch( lastIndex )
        {
            case 1:
                switch( nextAction )
                {
                    case 0:
                        setPendingState( -1, 319 );
                        nextAction = 1;
                        break;

                    case 1:
                        setPendingState( -1, 320 );

                        lastIndex = -1;
                        break;
                }

                break;

            case 2:
                switch( nextAction )
                {
                    case 0:
                        showTextScreen( -1, 321 );

                        nextAction = 1;
                        break;

                    case 1:
                        showTextScreen( -1, 322 );

                        nextAction = 2;

                        break;

                    case 2:
                        lastIndex = -1;
                        flagM = true;
                        break;
                }

                break;
        }
	}
    
	private static void setHoldState( boolean state )
    {
		// Restarts slideProgress and fadeProgress2 from zero; fadeProgress keeps running.
		hideOverlay = state;
		startTick = timer.getElapsed();
        lastTickB = startTick;
        
        if( debugMode ) needsRedraw2 = true;
	}

	private static boolean isWinState()
    {
		return dpState == 4;
	}

	private static boolean isLoseState()
    {
		return dpState == 3;
	}

	private static String getLocalizedText()
    {
		return getName( 377 + hoverIndex );
	}

	private static void showTextScreen( int title, int id )
    {
        lastMenuId = -1;
        textIndex = id;
        messageLocked = true;
        nextScreen = 70;
	}

	private static void startPendingState()
    {
		// Sets gameOver directly, so the next setState does not call refreshSlots again.
		if( pendingState )
        {
			nextScreen = 69;
			pendingState = false;
			gameOver = true;
			refreshSlots();
		}
	}

	private static void updateTimers()
    {
        // Shift binds looser than minus, so this is (elapsed - startTick) * 1024 / 250: progress
        // reaches 1024 after 250 timer units, e.g. 125 units gives 512. A negative result snaps
        // the start 250 units back so the value reads as complete.
        slideProgress = (timer.getElapsed() - startTick << 10) / 250;

        if( slideProgress < 0 )
        {
            startTick = timer.getElapsed() - 250;
            slideProgress = 1024;
        }

        slideProgress = clamp( slideProgress, 0, 1024);

        fadeProgress = (timer.getElapsed() - lastTick << 10) / 250;

        if( fadeProgress < 0 )
        {
            lastTick = timer.getElapsed() - 250;
            fadeProgress = 1024;
        }

        fadeProgress = clamp( fadeProgress, 0, 1024 );
        fadeProgress2 = (timer.getElapsed() - lastTickB << 10) / 250;

        if( fadeProgress2 < 0 )
        {
            lastTickB = timer.getElapsed() - 250;
            fadeProgress2 = 1024;
        }

        fadeProgress2 = clamp( fadeProgress2, 0, 1024 );
        // Moves bestScore an eighth of the way towards targetScore on each call, e.g. a gap of 80
        // adds 10. A positive gap below 8 adds nothing, so an upward approach can stop up to 7
        // short.
        bestScore += targetScore - bestScore >> 3;
    }
    
    private static void handleInput( boolean flag )
    {
        int flags = getInputFlags( false );
        int dx = keyDeltaX( flags );
        int dy = keyDeltaY( flags );

        if( selectMode )
        {
            // Entering select mode pins the tile under the cursor and sets its flag to 0. Leaving
            // select mode restores the flag to 1 and releases the pin.
            if( focusIndex4 == -1 )
            {
                focusIndex4 = getTileFlag( cursorCol, cursorRow );
                flagValues[focusIndex4] = 0;

                if( debugMode ) dirtyCells[focusIndex4] = true;
            }
        }
        else if( focusIndex4 != -1 )
        {
            flagValues[focusIndex4] = 1;

            if( debugMode ) dirtyCells[focusIndex4] = true;

            focusIndex4 = -1;
        }

        if( !flag )
        {
            // Exactly one axis must be pressed, so diagonal input is ignored.
            if( dx != 0 && dy == 0 || dy != 0 && dx == 0 )
            {
                if( !selectMode )
                {
                    // The cursor stays on the 7x7 board, columns and rows 0..6.
                    if( dx != 0 ) cursorCol = clamp( cursorCol + dx, 0, 6 );
                    if( dy != 0 )cursorRow = clamp( cursorRow + dy, 0, 6 );
                }
                else
                {
                    // In select mode, a direction starts a move from the pinned tile, and select
                    // mode ends.
                    backupBoard();
                    coordX = dx;
                    coordY = dy;

                    if( isWinState() ) resetTimer();

                    if( isLoseState() ) setState( 1, 0 );
                    else setState( 3, 0 );

                    selectMode = false;
                }

                startTime = 0L;
                clearKeyBits();
            }

            if( isFireHeld() )
            {
                selectMode = !selectMode;
                startTime = 0L;
                clearKeyBits();
            }
        }
        else
        {
            if( dx != 0 && dy == 0 || dy != 0 && dx == 0 )
            {
                if( dx != 0 ) cursorCol = clamp( cursorCol + dx, 0, 6 );
                if( dy != 0 ) cursorRow = clamp( cursorRow + dy, 0, 6 );

                startTime = 0L;
                clearKeyBits();
            }

            if( isFireHeld() ) setState( 21, 0 );
        }

        int mc;

        // after a while without action, mark a random possible move as a hint
        if( lastActionTime + 10000 < timer2.getElapsed() && !flag && !isLoseState() && focusIndex4 == -1 && ( mc = AppTHQsusi.moveCount ) > 0 )
        {
            // Every 30th frame, one random move gets a cooldown of 10 unless it already has one.
            // randomBelow must return an index in 0..mc-1.
            if( !selectMode && frameCounter3 % 30 == 0 )
            {
                int rand = randomBelow( mc );
                int c;

                if( ( c = getTileFlag( moveRows[rand], moveCols[rand] ) ) != -1 )
                {
                    if( cooldowns[c] == 0 )
                    {
                        cooldowns[c] = 10;

                        if( debugMode ) dirtyCells[c] = true;
                    }
                }
            }
        }
    }

	private static void setState( int state, int duration )
    {
		// The previous state is kept in levelE.
		levelE = levelD;
		levelD = state;
		transitionEnd = timer.getElapsed() + duration;

		// Only the first state change since gameOver was cleared calls refreshSlots. Later calls
		// just replace the state.
		if( !gameOver && !pendingState )
        {
			gameOver = true;
			refreshSlots();
		}
	}

	private static String formatNumber( int n )
    {
		// Marker 0 in text 272 is replaced with the number. The shared textBuffer is overwritten
		// on every call, so the returned String must be taken before the next setText.
		setText( getName( 272 ) );
		replaceMarker( textBuffer, 0, String.valueOf( n ) );
        
		return textBuffer.toString();
	}

	private static void handleCursorMove( boolean flag )
    {
		checkAutoMove();
        
		if( flag )
        {
			altText = !altText;
		}
        else if( !isWinState() && !isLoseState() )
        {
			// The two checks run in this order. If both counters are negative, both are zeroed and
			// altText ends up true.
			if( altText && levelB < 0 )
            {
				levelB = 0;
				altText = false;
			}
            
			if( !altText && levelC < 0 )
            {
				levelC = 0;
				altText = true;
			}
		}
        else
        {
			// In the win and lose states the altText side always moves.
			altText = true;
		}
        
		lastActionTime = timer2.getElapsed();
        
		if( altText )
        {
			levelB += 1;
			setState( 8, 100 );
            
			return;
		}

		levelC += 1;
		// bonusDivisor must not be zero. For example, 4 adds 128, while 1 adds 0 because 512 % 512
		// is 0.
		targetScore += 512 / bonusDivisor % 512;
		setState( 7, 100 );
	}

	private static void checkAutoMove()
    {
		// Fires when either value is at or below zero outside the win and lose states. The scoring
		// block runs only once because reversed is set afterwards. The message and screen change
		// below repeat on every call while the condition holds.
		if( !isWinState() && !isLoseState() && ( checksumLow <= 0 || checksumHigh <= 0 ) )
        {
			if( !reversed )
            {
				if( checksumLow <= 0 )
                {
					connected = false;
				}
                else
                {
					connected = true;
					// Both values scale by 10% per level, e.g. totalScore 200 at colorInactive 3
					// gives 200 * 130 / 100 = 260. The levels are clamped to 0..10, so the factor
					// never exceeds 200%.
					scoreBase = ( totalScore * ( 100 + ( 10 * colorInactive ) ) ) / 100;
					hintCount = ( baseScore * ( 100 + ( 10 * bonusRate ) ) ) / 100;
                    
					if( dpState == 2 )
                    {
                        int l;
                        
						// After the loop, l is the first matching index, or itemTotal when none
						// matched. That becomes -1 below.
						for( l = 0; l < itemTotal; l++ )
                        {
							if( getLevel( l ) - 1 == leftIcon && !isFree( l ) )
                            {
								break;
							}
						}
                        
						primaryItem = l >= itemTotal ? -1 : l;

                        for( l = 0; l < challengeCount; l++ )
                        {
							if( challengeE[l] - 1 == leftIcon && !isCellOpen( l ) )
                            {
								break;
							}
						}
                        
						secondaryItem = l >= challengeCount ? -1 : l;
                        
						if( primaryItem >= 0 )
                        {
							updateMask( primaryItem, false );
						}
                        
						if( secondaryItem >= 0 )
                        {
							setCellMark( secondaryItem, false );
						}
					}
                    
					if( canUseItem )
                    {
						dragDistance += scoreBase;
					}
                    
					mixB += hintCount;
					showHint = advanceLevel();
					bonusStep = 0;
					nextBonusTime = timer.getElapsed() + 300;
                    
					if( !isGameActive )
                    {
						setAnimation( 3, 0 );
					}
				}
			}
            
			showMessage( getName( connected ? 242 : 243 ), 0, 3000, true );
			reversed = true;
			resetRepaint();
		}
	}

	private static boolean isHintReady()
    {
        buildPaths( true );
        
        // True when buildPaths finds no possible move.
        return !( moveCount > 0 );
    }
    
    // collects runs in the rows and columns from the start cell towards the move direction
    private static int countRuns( int startX, int startY, int dx, int dy )
    {
        itemCount = 0;

        if( dx != 0 )
        {
            scanRow( startY );
            
            // A horizontal move scans the start row and every column from startX to the edge in
            // the move direction, e.g. startX 2 with dx -1 scans columns 2, 1 and 0. A vertical
            // move does the same with the start column and the rows.
            for( int x = startX; dx > 0 ? x < 7 : x >= 0; x += dx > 0 ? 1 : -1 )
            {
                scanColumn( x );
            }
        }

        if( dy != 0 )
        {
            scanColumn( startX );

            for( int y = startY; dy > 0 ? y < 7 : y >= 0; y += dy > 0 ? 1 : -1 )
            {
                scanRow( y );
            }
        }

        return itemCount;
    }
    
    private static int countAllRuns()
    {
        itemCount = 0;

        for( int i = 0; i < 7; i++ )
        {
            scanRow( i );
        }
        
        for( int i = 0; i < 7; i++ )
        {
            scanColumn( i );
        }
        
        return itemCount;
    }
    
    private static void applyMatches()
    {
        if( itemCount > 0 )
        {
            boolean b = false;

            for( int i = 0; i < itemCount; i++ )
            {
                byte x = cellFlags[i];
                byte y = levelData[i];
                byte range = kinds[i];
                // range and type both hold the run length, so the point value is based on the
                // length.
                byte type = kinds[i];
                byte group = groups[i];

                int points = 0;
                
                if( group > 0 && group < 8 )
                {
                    addProgress( group, type );
                }
                
                if( group == 5 )
                {
                    byte j = x;
                    byte k = y;
                    byte l = range;
                    boolean dx = cellDirty[i];
                    
                    int extra = 0;

                    // Walks the run cell by cell and adds 4 for every tile of type 9. For example,
                    // length 4 with one such tile and a delay of 2 gives (4 + 4) * 2 = 16.
                    for( int m = 0; m < l; m++ )
                    {
                        if( getTileType( j, k ) == 9 )
                        {
                            extra += 4;
                        }
                        
                        if( dx ) j++;
                        else k++;
                    }

                    points = ( type + extra ) * getDelay( altText );
                    
                    if( altText )
                    {
                        checksumHigh -= points;
                        setAnimation( 2, 18 );
                    }
                    else
                    {
                        checksumLow -= points;
                        setAnimation( 1, 18 );
                    }

                    // Both values stay within 0..maxX and 0..leftMax, so damage never drives them
                    // negative.
                    checksumLow = clamp( checksumLow, 0, maxX );
                    checksumHigh = clamp( checksumHigh, 0, leftMax );
                }
                
                updateCounters( group, type, true );
                
                int cx = x;
                int cy = y;
                
                if( points > 0 )
                {
                    int px = cx;
                    int py = cy;

                    if( cellDirty[i] )
                    {
                        // Offsets the popup to the middle cell of the run, e.g. length 5 moves it
                        // by (5 - 1) >> 1 = 2.
                        px += kinds[i] - 1 >> 1;
                    }
                    else
                    {
                        py += kinds[i] - 1 >> 1;
                    }
                    
                    int h1 = 0;
                    int h2 = 0;
                    
                    projectCell( px, py );
                    
                    int fx = focusX;
                    int fy = focusY;
                    int nx = fx;
                    int ny = fy;
                    
                    // Screen coordinates are passed scaled by 4096.
                    queueSimpleEvent( fx << 12, fy << 12, points );
                }
                
                for( int j = 0; j < kinds[i]; j++ )
                {
                    int idx;
                    
                    if( ( idx = getTileFlag( cx, cy ) ) != -1 )
                    {
                        queueTimedEvent( group, cellX[idx], cellY[idx] );
                        
                        // The position advances only when a tile is found. After a -1 the
                        // remaining iterations test the same cell again.
                        if( cellDirty[i] ) cx++;
                        else cy++;
                    }
                }
                
                // At most one long-run bonus per call: length 4 uses mode 0 and length 5 or more
                // uses mode 1. Mode 2 is used only when several runs matched and none was long.
                if( range > 3 && !b )
                {
                    showBonus( range == 4 ? 0 : 1 );
                    b = true;
                }
                
                int start = i;

                if( cellDirty[start] )
                {
                    for( int offset = 0; offset < range; offset++ )
                    {
                        clearTile( x + offset, y );
                    }
                }
                else
                {
                    for( int offset = 0; offset < range; offset++ )
                    {
                        clearTile( x, y + offset );
                    }
                }
                
                // Counts every cleared tile of the run.
                placedCount += range;
            }
            
            if( itemCount > 1 && !b )
            {
                showBonus( 2 );
            }
            
            // Empties the match list so the same runs are not applied twice.
            itemCount = 0;
        }
    }
    
	private static void showBonus( int mode )
    {
        // Mode 1 adds 2 to the counter of the current side, and the other modes add 1. These are
        // the same counters handleCursorMove increments.
        int amount = 1;
        
		switch( mode )
        {
            case 0:
                showMessage( getName( 223 ), 0, 3000, false );
                showMessage( getName( 219 ), 1, 3000, false );
                
                break;

            case 1:
                showMessage( getName( 224 ), 0, 3000, false );
                showMessage( getName( 220 ), 1, 3000, false );
                
                amount = 2;
                
                break;

            case 2:
                showMessage( getName( 225 ), 0, 3000, false );
                showMessage( getName( 219 ), 1, 3000, false );
                
                break;
		}
        
		if( altText )
        {
			levelB += amount;
		}
        else
        {
			levelC += amount;
		}
	}

	private static void setAnimation( int id, int duration )
    {
		if( isGameActive )
        {
			switch( id )
            {
                // While isGameActive, ids 1 and 2 are swapped; other ids pass through unchanged.
                case 1:
                    id = 2;
                    break;

                case 2:
                    id = 1;
                    break;
            }
		}
        
		labelOffset = id;
		labelTime = duration;
        
        if( debugMode ) needsRedraw2 = true;
	}
    
    private static void updateCounters( int labelId, int amount, boolean allowLevelUp )
    {
        // Only the side selected by altText advances these counters.
        if( !altText ) return;

        if( labelId == 7 ) gameSpeedB -= amount;
        if( labelId == 6 ) gameSpeedD -= amount;

        if( allowLevelUp )
        {
            // The counter refills from bonusTypes and keeps the overshoot, e.g. -2 with
            // bonusTypes[3] = 10 gives 8. At rate 10 the counter stays at 0. bonusTypes needs
            // entries 0..9.
            if( gameSpeedB < 1 )
            {
                bonusRate = clamp( bonusRate + 1, 0, 10 );

                if( bonusRate < 10 )
                {
                    gameSpeedB = bonusTypes[bonusRate] + gameSpeedB;
                }
                else
                {
                    gameSpeedB = 0;
                }
            }

            if( gameSpeedD < 1 )
            {
                colorInactive = clamp( colorInactive + 1, 0, 10 );

                if( colorInactive < 10 )
                {
                    gameSpeedD = bonusTypes[colorInactive] + gameSpeedD;
                }
                else
                {
                    gameSpeedD = 0;
                }
            }
        }
    }
    
    private static int getDelay( boolean buySpeed )
    {
        // These states force both multipliers to 1, and the value persists after leaving them.
        if( dpState == 5 || dpState == 0 )
        {
            horizontalAccel = 1;
            verticalAccel = 1;
        }

        // The result is the row height for the page or level, times the matching multiplier.
        int speed = buySpeed ? rowHeight( currentPage2 ) : rowHeight( speedLevel );
        int acceleration = buySpeed ? horizontalAccel : verticalAccel;

        return speed * acceleration;
    }
    
	private static void resetRepaint()
    {
		if( dpState == 4 )
        {
			bonusTotal = 0;
		}
        
		nextScreen = 67;
	}
    
    private static void scanRow( int row )
    {
        int type;
        int length = 1;
        int startX = 0;
        int prevType = -1;

        // x runs one past the last column, and column 7 is read as type 0. This lets a run that
        // ends at the right edge be compared and flushed. A run covering columns 4..6 is flushed
        // at x = 7 with length 3, so it starts at 7 - 3 = 4.
        for( int x = 0; x < 8; x++ )
        {
            if( x < 7 ) type = getTileType( x, row );
            else type = 0;

            if( prevType != -1 )
            {
                if( tilesMatch( type, prevType ) )
                {
                    length++;
                }
                else
                {
                    if( length >= 3 ) addMatch( toTileCode( prevType ), (byte) ( x - length ), (byte) row, (byte) length, true );
                    
                    length = 1;
                }
            }
            
            prevType = type;
        }
    }
    
    private static void scanColumn( int col )
    {
        int type;
        int length = 1;
        int startY = 0;
        int prevType = -1;

        // Same edge handling as scanRow: y = 7 reads as type 0 so that a run reaching the bottom
        // row is flushed.
        for( int y = 0; y < 8; y++ )
        {
            if( y < 7 ) type = getTileType( col, y );
            else type = 0;

            if( prevType != -1 )
            {
                if( tilesMatch( type, prevType ) )
                {
                    length++;
                }
                else
                {
                    if( length >= 3 ) addMatch( toTileCode( prevType ), (byte) col, (byte) ( y - length ), (byte) length, false );
                    
                    length = 1;
                }
            }
            
            prevType = type;
        }
    }
    
    private static void addMatch( byte symbol, byte x, byte y, byte length, boolean dx )
    {
        // The match list holds at most 28 runs, and further runs are dropped. groups, cellFlags,
        // levelData, kinds and cellDirty must each have room for 28 entries.
        if( itemCount < 28 )
        {
            groups[itemCount] = symbol;
            cellFlags[itemCount] = x;
            levelData[itemCount] = y;
            kinds[itemCount] = length;
            cellDirty[itemCount] = dx;
            
            itemCount++;
        }
    }
}
