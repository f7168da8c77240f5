import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQsusi extends MIDlet implements Runnable
{
	private static boolean initialized = false;
	protected static int screenWidth;
	protected static int screenHeight;
	private static TrackInfo[] tracks = new TrackInfo[0x1b];
	private static FadeController[] players = new FadeController[1];
	private static boolean active;
	private static byte[] resourceBytes;
	private static boolean loaded = false;
	private static boolean ready;
	private static short[][] shortTable;
	private static long actionsHeld;
	private static long lastTime;
	private static GameCanvas canvas;
	private static Display display;
	private static AppTHQsusi instance;
	protected static int commonValue;
	private static int tickCount;

	// Target time of one frame, in milliseconds.
	static int frameBudget = 60;
	private static Object lock = new Object();
	private static byte[] buffer0;
	protected static Graphics screenGraphics;
	private static byte[] testBuffer;
	private static int testToggleTime;
	private static boolean running;

	/**
	 * Effect positions are 12-bit fixed point, so >> 12 gives pixels.
	 */
	private static int randomSeed;
	private static int[] intTable;
	private static byte[] levelBytes;
	private static int liftOffset;
	private static int bounceMode;
	private static int liftedEffect;
	static boolean shadowEnabled;
	static int displayValue;
	static int selectedValue;
	static int selectedEffect;
	static int screenHeightB;
	static int animId;
	static int animTickB;
	static int animFrame;
	static int facing;
	static int playerX;
	static int offsetYB;
	static int shakeX;
	static int shakeY;
	static int liftY;
	private static int layoutLeft;
	private static int layoutTop;
	private static  int    originX;
	private static int originY;
	private static int[] clipStack = new int[0x48];
	private static boolean pendingFlag;
	private static int layoutRight;
	private static int layoutBottom;
	private static int stackTop;
	private static final int[] eventQueue = new int[0x10];
	private static int eventCount;
	protected static final Object[] trackData = new Object[0x1b];
	private static boolean suspended;
	private static boolean boardCreated;
	private static boolean[] channelEnabled = { false, true, false };
	private static boolean audioIndexLoaded;
	private static boolean paused;
	private static int[] channelLevel = { 0, 3, 0 };
	private static int[] savedLevels = { 0, 3, 0 };
	private static boolean dirty3;
	private static byte[] byteData;
	private static byte[][] byteTables;
	private static short[][] shortTables;
	private static byte[] byteBuffer;
	private static byte[][] dataTables;
	private static byte[][] extraTables;
	private static short[] shortData;
	private static boolean[] channelChanged = new boolean[3];
	private static int[] activeIndices = { -1, -1, -1 };
	private static String[] stringTable = new String[0x201];
	private static String[] labels;
	private static Image[] backgrounds;
	private static volatile int runState;
	private static volatile boolean threadRunning;
	private static int[] listIndices;
	private static GameTimer timer;
	private static int screenId;
	private static int pendingCommand;
	private static int[] softKeyActions;
	private static int screenStartTime;
	private static int screenEndTime;
	private static boolean isSceneDirty;
	private static boolean fullRedrawRequested;
	private static Item buttonBox;
	private static int listSize;
	private static int listCursor;
	private static boolean enterCommandRun;
	private static boolean threadStarted;
	private static boolean screenReady;
	private static boolean isOpeningScreen;
	private static int[] backRoute;
	private static boolean optionFlag;
	private static byte[] runY;
	private static byte[] itemData;
	private static byte[] readBuffer;
	private static boolean dataLoaded;
	private static byte[][] resourceData;
	private static byte[][] imageData;
	private static Image[] splashImages;
	private static boolean resourcesReady;
	private static byte[] paletteData;
	private static short[][] frameTable;
	private static byte[][] fontData;
	private static final int[] stringOffsets = new int[0x201];
	private static String checkReport;
	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static short[][] tables;
	private static String resourcePath;
	private static int[] sineTable = new int[0x81];
	static int frameCount;
	private static int[] palette;
	private static int inputState;
	private static int inputRepeat;
	private static int inputLatch;
	private static int[] counters;
	private static boolean soundOn;
	private static int touchX;
	private static int touchY;
	private static int keyState;
	private static int keyPressed;
	private static int keyReleased;
	private static int lastKey;
	private static long lastFrameTime;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static boolean vibrationOn;
	private static int menuIndex;
	private static int menuOffset;
	private static int menuCount;
	private static int menuTop;
	private static DataInputStream loadStream;
	private static int flagMask;
	private static int tick;
	private static int loadIndex;
	private static int streamOffset;
	private static boolean loopPlayback;
	private static boolean libraryLoaded5;
	private static boolean libraryLoaded3;
	private static boolean libraryLoaded4;
	private static int[] loadedSounds;
	private static boolean textsLoaded;
	private static boolean outfitsLoaded;
	private static byte[][] frameTables;
	private static byte[][] frameHeaders;
	private static byte[][] palettes;
	private static boolean soundsLoaded;
	private static boolean eventsDone;
	private static long loadStartTime;
	private static boolean loadStarted;
	private static boolean forceReload;
	private static byte[][] paletteAlphas;
	private static Image[] frames;
	private static byte[] frameTypes;
	private static int imageCount;
	private static boolean unreadBlock;
	private static byte[] pixelData;
	private static int imageWidth;
	private static int imageHeight;
	private static int languageChoice;
	private static boolean pixelsInBuffer;
	private static byte[][] glyphIndices;
	private static short[][] glyphRanges;
	private static byte[][] overlayIndices;
	private static short[][] overlayRanges;
	private static byte[][] animationData4;
	private static int[] animationData13;
	private static String currentLocale;
	private static boolean libraryLoaded6;
	private static int[] buffer1;
	private static int keyDownState;
	private static byte[][] glyphWidths;
	private static short[][] widthRanges;
	private static byte[] keyBits;
	private static Font[] fonts;
	private static char[] charBuffer;
	private static char[] charMap;
	private static String pendingText;
	private static String fontCharset;
	private static int viewedFont;
	private static int viewerPage;
	private static int keySequence;
	private static byte[][] tableData;
	private static byte[][] columnWidths;
	private static short[] rowCounts;
	private static int[] pixelBuffer;
	private static int translucentColor;
	private static int languageCount;
	private static byte[] bufferB;
	private static int[] levelDataB;
	private static int animTimer;
	private static int moveCount;
	private static int cloudColor;
	private static int boardTimer;
	private static int overlayState;
	private static boolean showPointer;
	private static boolean showGoldCounter;
	private static boolean showXpCounter;
	private static boolean showOpponent;
	private static boolean showPlayer;
	private static boolean showSelection;
	private static int selectionWidth;
	private static int selectionHeight;
	private static boolean cursorUnflipped;
	private static boolean showPrompt;
	private static int opponentEnergyCap;
	private static int playerEnergyCap;
	private static long actionPressLatch;
	private static long actionReleaseLatch;
	private static byte[] keyPressLatch;
	private static byte[] keyReleaseLatch;
	private static int lastPressTime;
	private static int lastReleaseTime;
	private static int targetCell;
	private static boolean snapCursor;
	private static int[] levelLengths;
	private static int maxLineWidth;
	private static int recipeCategory;
	private static int minX;
	private static int languageIndex;
	private static String languageCodes;
	private static int[] levelLengths2;
	private static Control[] layers;

	// The alignment tag of the current line ('l', 'c' or 'i'), or 0 for none.
	private static char lastChar;
	private static int challengeCategory;
	private static int textScroll;
	private static int pageIndex;
	private static int pageCount;
	private static int rowIndex;
	private static int rowCount;
	private static int columnIndexB;
	private static int optionIndex;
	private static int optionCount;
	private static int optionTop;

	/**
	 * volatile, so a write from one thread is visible to reads in another without locking.
	 */
	private static volatile int loadProgress;
	private static int[] scoreTable;
	static int[] values;
	private static int previousAction;
	private static int savedClipX;
	private static int lifeCount;
	private static int savedClipY;
	private static int savedClipWidth;
	private static int savedClipHeight;
	static boolean effectSpawned;
	private static Control[] controls = new Control[5];
	private static short[] lineLengths;
	private static char currentStyle;
	private static int activeControlRow;
	private static int[] tempValues;
	private static int challengeCount;
	private static byte[] challengeBests;
	private static int spareValue;
	static boolean[] stationsDone;
	private static Image bufferImage;
	private static  int           comboCount2;
	private static  int           lastComboCount;
	private static int opponentChoice;
	private static int worldChoice;
	private static int helpListTopic;
	private static int helpMenuTopic;
	private static int shopChoice;
	private static volatile int frameCounter2;
	private static  int           splashIndex;

	/**
	 * Progress value at which splashIndex last advanced. Screen 85 uses it to time the next image.
	 */
	private static  int           splashTime;
	private static Thread[] threads;
	static int frameTicks;
	private static volatile boolean loading;
	private static int[] menuActions;
	private static int[] rowValues;
	private static int menuSize;

	/**
	 * endTime - hudState is the span that several screens divide by to scale progress. It must be
	 * nonzero whenever those screens are drawn.
	 */
	private static boolean needsRepaint;

	/**
	 * Timer elapsed value from the previous paint. The endTime check at the top of paintScreen
	 * therefore lags by one frame.
	 */
	private static  int           frameTime;
	private static boolean fullRedraw;
	private static  Control       activeHandler;
	private static  int           focusIndex2;
	private static int lightPhase;
	static int cameraX;
	static int cameraY;
	private static  boolean       dirtyTracking;
	private static int[] frameDurations;
	private static boolean sortedQueue;
	private static int animTicks;
	private static byte[] effectTypes;
	private static  int           repeatCount;
	private static byte[] effectLayers;
	private static int[] effectStartTimes;
	private static int[] hpTable;
	static int[] effectX;
	static int[] effectY;
	private static int[] slotTimers;
	private static boolean[] slotVisible;
	private static int slotCount;
	static int[] effectArgX;
	static int[] effectArgY;
	static int[] effectArgs;
	private static int[] seedTable;
	private static int[] effectCounters;
	private static boolean[] effectDirty;
	private static boolean[] tileDirty;
	private static int drawAlpha;
	private static int[] drawQueue;
	private static int[] drawDepths;
	private static int charHeight;
	private static int pendingAction;
	private static int activeEffectCount;
	private static int[] actionQueue;
	private static Control control;

	/**
	 * positions and startPositions hold 12 fractional bits; >> 12 gives whole units.
	 */
	static int[] targetPositions;
	private static boolean musicOn;
	private static boolean introShown;
	private static boolean saveNeeded;
	private static boolean exitRequested;
	private static int pendingEffect;
	private static int pendingPopup;
	private static  boolean       effectsChanged;
	private static Image backBuffer;
	private static Graphics backBufferGraphics;
	private static boolean messagesShowing;
	static StringBuffer  textBuffer;
	private static String messageArg;
	private static byte[] conditionData;
	private static  byte          challengeTargets[];
	private static int messageId;
	private static int[] prices;
	private static byte[] saveData;
	private static int textId;
	static int selection;
	private static int stationRow;
	static int mode;
	private static String recordName;
	static boolean bonusRoundActive;
	private static boolean menuOpen;
	private static int tutorialBoardCount;
	private static  boolean       bonusActive;
	private static boolean hasPointer;
	private static byte[][] tutorialBoards;
	private static boolean flagA;
	private static boolean hasWon;
	private static boolean hasLost;
	private static boolean gameOverFlag;
	private static int animationFrame;
	private static int selectedIndex;
	private static int resultType;
	private static int idleStart;
	private static int textSequence;
	private static byte[] tileWeights;
	private static int pendingBonus;
	private static int bonusCount;
	private static int sequenceStep;
	private static byte[] challengeCategories;
	private static int lockedChallenges;
	private static int ownedChallenges;
	private static  int           playedChallenge;
	private static  int           challengeMoves;
	private static byte[] challengePrices;
	private static byte[] challengeOpponents;
	private static int levelIndex;
	private static int challengeIndex;
	private static byte[] levelThresholds;
	private static int playerAttackFactor;
	private static int opponentAttackFactor;
	private static int xpLevel;
	private static int xpLevelCounter;
	private static int goldLevel;
	private static int goldLevelCounter;
	private static boolean savedBattleLoaded;
	private static  int           battleMessageId;
	private static  int           xpEarned;
	private static boolean messageLocked;
	private static boolean playersTurn;
	private static boolean selectMode;
	private static boolean panelShown;
	private static boolean gameOver;
	private static boolean pendingState;
	private static int panelStart;
	private static int refillStart;
	private static int lastTickB;
	private static int panelProgress;
	private static int refillProgress;
	private static int castSlot;
	private static int fadeProgress2;
	private static int lastActionTime;
	private static int opponentHp;
	private static int playerHp;
	private static int playerMaxHp;
	private static int opponentMaxHp;
	private static int battleOpponent;
	private static int opponentElementCount;
	private static int opponentLevel;
	private static  int           board[];
	private static int elementAngle;
	private static int elementTargetAngle;
	private static int[] boardBackup;
	private static boolean[] unlockedLevels;
	static boolean roundOver;
	private static boolean allReady;
	private static boolean viewLocked;
	private static int goldReward;
	private static int xpReward;
	private static int goldEarned;
	private static int wonRecipe;
	private static int wonChallenge;
	private static int playerMoves;
	private static int opponentMoves;
	private static int battleState;
	private static int previousBattleState;
	private static int transitionEnd;
	private static int slideDx;
	private static int slideDy;
	private static int clearedTiles;
	private static int cursorCol;
	private static int cursorRow;
	private static int pinnedPiece;
	private static int runCount;
	private static byte[] itemLevels;
	private static boolean itemsLoaded;
	private static int leftWeight;
	private static int rightWeight;
	private static int hintLevel;
	private static int offsetY;
	private static int offsetX;
	private static int currentStep;
	private static int[] upgradeLevels;
	private static int[] upgradeCategories;
	private static byte[] upgradeTextIds;
	private static byte[] upgradePrices;
	private static boolean bonusUnlocked;
	private static boolean introActive;
	private static boolean rewardPending;
	private static boolean hintShown;
	private static boolean introMessageShown;
	private static int mapPhase;
	private static int mapPhaseStart;
	private static boolean phaseInit;
	private static  int           mapMessageId;
	private static int leftLimit;
	private static int rightLimit;
	private static int marginX;
	private static int marginY;
	private static int columnsLeft;
	private static int columnsWidth;
	private static int worldWidth;
	private static int worldSixth;
	private static int worldQuarter;
	private static int worldHalf;
	private static int edgeInset;
	private static int stepLong;
	private static int stepMedium;
	private static int stepShort;
	private static int levelBonus;
	private static boolean mapPhaseEntered;
	private static int finishPosition;
	private static int phaseMessageId;
	private static boolean[] runHorizontal;
	private static byte[] runX;
	static boolean[] flagsFilled;
	private static byte difficulty;
	private static byte[] runLengths;
	private static byte[] runTypes;
	private static int curIndex;
	private static boolean isGameActive;
	private static  boolean       showHint;
	private static boolean battleOver;
	private static int slideTargetX;
	private static int jumpTargetY;
	private static int metaObjectCount;
	private static int[] metaObjectIds;
	private static int[] metaObjectSprites;
	private static int levelSpriteCount;
	private static int[] levelSprites;
	private static int metaEndIndex;
	private static int columnWidth;
	private static int trackEnd;
	private static int lastCell;
	private static byte[] profileData;
	private static byte[] settingsData;
	private static byte[] progressData;
	private static byte[] statsData;
	static int eventCountB;
	private static int currentSpeed;
	static int baseSpeed;
	private static int scrollOffset;
	private static int finishMargin;
	private static int scrollDirection;
	private static int currentPosition;
	private static int currentCell;
	static int animationState;
	private static boolean animationHeld;
	static int moveDirection;
	private static int biteEndTime;
	private static int tickCounter;
	private static int screenState;
	private static int frontGroundSprite;
	private static int backGroundSprite;
	private static int extraSprite;
	private static int groundStyle;
	private static int extraStyle;
	private static int effectMode;
	private static int charSpacing;
	private static int worldColumnCount;
	private static byte[] backObjects;
	private static byte[] middleObjects;
	private static byte[] frontObjects;
	private static byte[] columnStations;
	private static byte columnCount;
	private static  byte          farObjectCount;
	private static  byte          columnIndex[];
	static int animTick;
	private static boolean playerLost;
	private static Image portraitImage;
	private static int characterFrame;
	private static int boardOffsetX;
	private static int boardOffsetY;
	private static int boardRestY;
	private static int cursorDrawX;
	private static int cursorDrawY;
	private static int cursorTargetX;
	private static int cursorTargetY;
	private static int opponentFlash;
	private static int playerFlash;
	private static int cellWidth;
	private static int cellHeight;
	private static int boardOriginX;
	private static int boardOriginY;
	private static int boardOriginZ;
	private static byte[] farObjects;
	private static byte nearObjectCount;
	private static byte[] nearObjects;
	private static int mapCameraX;
	private static int mapCameraY;
	static int mapCameraTargetY;
	private static int mapCameraTargetX;
	private static int panelTargetY;
	static int panelRestY;
	static int targetYB;
	static int panelY;
	private static int panelX;
	private static int panelTargetX;
	private static int groundAdjust;
	static int floorY;
	private static int startX;
	private static int hudBaseY;
	static int screenHeight2;
	private static int defaultRow;
	private static int stationOpponent;
	static int stationSlot;
	private static int shakeCount;

	/**
	 * Timer time from which screen 109 counts 5500 ms. -1 or 0 disables the check, so it fires at
	 * most once per arming.
	 */
	private static  int           idleTimer;
	private static int resumeX;
	private static byte[] trackA;
	private static byte[] trackB;
	private static byte[] trackC;
	private static byte[] trackD;
	private static byte[] trackE;
	private static byte[] trackF;
	private static byte[] trackG;
	private static byte[] trackH;
	private static byte[] trackI;
	private static byte[] trackJ;
	private static byte[] trackK;
	private static int stationColumn;
	private static int jumpVelocityY;
	private static int jumpStepX;
	private static int jumpPhase;
	private static int jumpStartTick;
	private static int savedMapX;
	private static int defaultRow2;
	static int currentTrack;
	private static byte[] trackL;
	static int trackPosition;
	private static int trackNoteLeft;
	private static boolean trackLoops;
	private static boolean holdFlag;
	static int           currentNote;
	static int groundY;
	static int playerSlot;
	static int playerState;
	static int velocityX;
	static int velocityY;
	static int idleTicks2;
	static int bonusScroll;
	private static boolean modified;
	private static boolean[] achievements;
	private static int countdown;
	static int restarts;
	private static int modeIndex;
	private static boolean bonusStateEntered;
	private static int recipeSlotCount;
	static int bonusState;
	private static int bonusStateEnd;
	static int linePeak;
	private static int lineRest;
	static int lineLength;
	private static int lineSpeed;
	static int brightness;
	private static int flashesLeft;
	private static int nextFlashTime;
	private static boolean biteComing;
	private static boolean biteOn;
	private static int catchIndex;
	static int catchResult;
	static int catchTextId;
	static int catchFrame;
	private static int[] catchGold;
	private static int[] catchChances;
	private static int shakeAmount;
	private static int skyTopColor;
	private static int skyBottomColor;
	private static int colorC;
	private static int colorD;
	static int hudY;
	static int bonusX;
	static int bonusY;
	private static int paletteColor;
	private static int opponentCount;
	private static byte[][] opponentElements;
	private static byte[] opponentLevels;
	private static byte[] opponentTimes;
	private static int[] elementX;
	private static int[] elementY;
	private static int[] elementOrder;
	private static int[] elementDepth;
	static boolean comboActive;
	private static int speed;
	private static boolean boardDirty;
	private static byte[] moveCols;
	private static byte[] moveRows;
	private static byte[] moveDirX;
	private static byte[] moveDirY;
	private static byte[] moveScores;
	private static int[] order;
	private static int[] sortKeys;
	private static int recipeCount;
	private static int[] recipeData;
	private static int[] slotRecipes;
	private static int[][] slotColours;
	private static boolean[] slotRefilled;
	private static  boolean       forSale;
	private static  int           menuState;
	static int remainingMoves;
	private static int displayedScore;
	private static int queuedHint;
	private static boolean purchaseMade;
	private static int lockedRecipes;
	private static int knownRecipes;
	private static boolean cheatEnabled;
	private static boolean hasCheat;
	private static boolean cheatCatches;
	private static int cheatCatchIndex;
	private static int idleTicks;
	private static int gameMode;
	static int currentWorld;
	private static int[] worldOpponentCounts;
	private static Image decodedImage5;
	static int elapsedTicks;
	private static GameTimer gameTimer;
	private static boolean flagH;
	private static boolean battleWon;
	private static boolean flagJ;
	private static boolean flagK;
	private static int colSeedA;
	private static int timedWins;
	private static boolean canMove;
	private static boolean challengeIntroShown;
	private static boolean canJump;
	private static boolean goldUnlocked;
	private static int gold;
	private static int experience;
	private static int playerLevel;
	private static int bestCatch;
	static int stepSize;
	private static boolean menuDrawn;
	private static int scrollTop;
	private static int visibleRows;
	private static int rowOffset;
	private static int scrollSmooth;
	private static int prevSelection;
	private static int itemSpacing;
	private static boolean introPlayed;
	private static boolean refillBackground;
	private static  int           lastHelpListTopic;
	private static  String        helpListLabel;
	private static  int           lastHelpMenuTopic;
	private static  String        helpMenuLabel;
	private static  int           lastOpponentChoice;
	private static Image backgroundImage;
	static int stripHeight;
	private static int fadeLevel;
	private static boolean redrawPending;
	private static int fadeOne;
	private static int fadeTwo;
	private static boolean effectsMoving;
	private static Image tilesImage;
	private static Image spritesImage;
	private static Image fontImage;
	private static Image iconsImage;
	private static Image logoImage;
	private static Image overlayImage;
	private static Image cursorImage;
	private static Image bannerImage;
	private static Image decodedImage8;
	private static Image decodedImage9;
	private static Image decodedImage10;
	private static Image iconImage;
	private static int panelWidth;
	private static int baselineY;
	private static  int           introProgress;
	private static Image frameImage;
	private static int listCount;
	private static byte[] listIds;
	private static int[] listTextIds;
	private static int[] listValues;
	private static boolean[] heldButtons;
	private static boolean hintsSuppressed;
	private static String[] messageTexts;
	private static int[] messageStartTimes;
	private static int[] messageDurations;
	private static int bgColorA;
	private static int bgColorB;
	private static int fxPhase;

	/**
	 * Step counter for the result animation on screen 25. It advances once per 300 ms, and steps
	 * 6..8 are skipped straight to 9.
	 */
	private static  int           resultStep;
	private static Image cursorImage2;
	private static int selIndex;
	private static int infoX;
	private static int flashLevel;
	private static int flashDecay;
	private static Image cursorImage3;
	private static Image decodedImage22;
	private static Image decodedImage12;
	private static Image backdrop;
	private static Image decodedImage14;
	private static boolean[] boolRows;
	private static int loadingProgress;
	private static Image decodedImage15;
	private static Image decodedImage16;
	private static Image decodedImage17;
	private static Image decodedImage18;
	private static Image decodedImage19;
	private static Image decodedImage23;
	private static Image decodedImage24;
	private static Image decodedImage25;
	private static Image decodedImage26;
	private static Image decodedImage27;
	private static Image decodedImage28;
	private static Image decodedImage29;
	private static Image decodedImage30;
	private static Image decodedImage31;
	private static int pendingEvents;
	private static int eventArg;
	private static  int           nextStepTime;
	private static int flashRequest;
	private static int flashTime;
	private static boolean changed;
	private static  int           rampStart;
	private static int highlightColor;
	private static  int           listSelection;
	private static int boardAngleZ;
	private static int boardAngleX;
	private static int boardTargetAngleZ;
	private static int boardTargetAngleX;
	private static int [] vertX;
	private static int [] vertY;
	private static int [] vertZ;
	private static int [] screenXs;
	private static int[] screenYs;
	private static int viewZ;
	private static int projX;
	private static int projY;
	private static int rotM00;
	private static int rotM01;
	private static int rotM02;
	private static int rotM10;
	private static int rotM11;
	private static int rotM12;
	private static int rotM20;
	private static int rotM21;
	private static int rotM22;
	private static int cellScreenX;
	private static int cellScreenY;
	private static boolean cursorMoving;
	private static  String        gameLinkName;
	private static String gameUrl;
	private static boolean gameLinkEnabled;
	private static  String        freeContentName;
	private static String freeContentUrl;
	private static boolean freeContentEnabled;
	private static int freeContentResult;
	private static byte[][] slotBits;
	private static short[] frameFlags;
	private static int loadedTableCount;
	private static int spareTableCount;


	// Applies to channel 1 only.
	private static void setChannelVolume(int volume)
	{
		if (channelLevel[1] == volume)
			return;

		int oldVolume = channelLevel[1];
		if (volume == 0 && oldVolume != 0)
		{
			setChannelState(false, 1);

			channelLevel[1] = volume;

			return;
		}
		else
		if (volume != 0 && oldVolume == 0)
		{
			// Seeding savedLevels makes setChannelState restore this volume instead of the old one.
			savedLevels[1] = volume;

			setChannelState(true, 1);

			return;
		}

		// Only a change between two non-zero levels lands here and flags the channel.
		channelChanged[1] = true;
		channelLevel[1] = volume;
	}


	private static void enableChannel(boolean on)
	{
		setChannelState(on, 1);
	}


	static final boolean isChannelEnabled()
	{
		return channelEnabled[1];
	}


	private static final void queueEvent(int type, int id, int param, int duration)
	{
		int eventId = packEvent(type, id, param, duration);
		// When the 16 slots are full, the event is dropped.
		if (eventCount < eventQueue.length)
			eventQueue[eventCount++] = eventId;
	}


	// Layout: type in bits 28-31, id in bits 22-27, param from bit 15, duration in the low bits.
	private static final int packEvent(int type, int id, int param, int duration)
	{
		// Fields are not masked, so each must fit its slot: id 0 to 63, param below 128, duration
		// below 32768. Readers take the duration with 0x7fff.
		return (type << 28) | (id << 22) | (param << 15) | duration;
	}


	private static final void clearEvents(int count, int type, int id)
	{
		// Only the first count entries are scanned, and -1 matches any type or id. Cleared entries
		// become 0 and eventCount is unchanged.
		for (int i = 0; i < count; ++i)
			if ((type == -1 || ((eventQueue[i] & 0xf0000000) >> 28) == type) && (id == -1 || ((eventQueue[i] & 0xfc00000) >> 22) == id))
				eventQueue[i] = 0;
	}


	private static final boolean isEnabled(int channel)
	{
		return channelEnabled[channel];
	}


	private static final void stopAllPlayers()
	{
		for (int i = 0; i < players.length; ++i)
			if (players[i] != null && players[i].isPlaying(true))
				players[i].fadeOut(0);

		// Only channel 1's active index is cleared.
		activeIndices[1] = -1;
	}


	private static final void releaseTracks(int event)
	{
		// Event type minus 4 gives the channel, matching playChannel's channel + 4. An id of 63
		// matches every track on that channel.
		int k = (event & 0xfc00000) >> 22;
		int fadeMs = event & 0x7fff;
		int channel = ((event & 0xf0000000) >> 28) - 4;

		for (int j = 0; j < players.length; ++j)
			if (players[j] != null && players[j].isPlaying(true) && players[j].getTrack().channel == channel && (k == 63 || players[j].getTrack().resourceIndex == k))
				players[j].fadeOut(fadeMs);

		if (channel != 0)
			activeIndices[channel] = -1;
	}


	static boolean isChannelChanged(int channel)
	{
		return channelChanged[channel];
	}


	private static void loadAudioIndex()
	{
		if (!audioIndexLoaded)
		{
			DataInputStream in = null;
			try
			{
				in = new DataInputStream(instance.getClass().getResourceAsStream("/audio"));

				in.skipBytes(3);
				int numTracks = in.readUnsignedByte();

				int position = 4;
				int size;

				int dataOffset;
				for (int i = 0; i < numTracks; ++i)
				{
					++position;
					if (in.readBoolean())
					{
						boolean loop = in.readBoolean();

						int channel = in.readUnsignedByte();
						int type = in.readUnsignedByte();
						int volume = in.readUnsignedByte();
						boolean skipPlay = in.readBoolean();
						int owner = in.readByte();

						position += 6;

						// An owner byte of -1 means the entry owns its data. Any other value
						// names an earlier entry whose data offset is shared, and that entry must
						// already be loaded.
						int dataOwner = owner;

						if (owner == -1)
							dataOwner = i;

						// Here dataOffset holds the byte offset of this entry's data-size field,
						// which readTrackData seeks to. For example, a 4-byte header plus a first
						// entry with its own 100-byte block gives offset 4+1+6 = 11, and the next
						// entry starts at 11+4+100 = 115.
						dataOffset = position;
						if (dataOwner != i)
							dataOffset = tracks[dataOwner].dataOffset;

						tracks[i] = new TrackInfo(i, channel, type, volume, loop, skipPlay, dataOwner, dataOffset);

						if (owner == -1)
						{
							size = in.readInt();
							in.skipBytes(size);
							position += 4 + size;
						}
					}
				}
				in.close();

				for (int i2 = 0; i2 < players.length; ++i2)
					players[i2] = new AudioTrack();
			}
			catch (Exception e) {}

			// This is set even when reading failed, so loading is never retried.
			audioIndexLoaded = true;
		}
	}


	private static final byte[] readTrackData(TrackInfo track)
	{
		try
		{
			// The stream only moves forward. streamOffset is the current position, so slots must be
			// read in increasing offset order.
			loadStream.skipBytes(track.dataOffset - streamOffset);
			int size = loadStream.readInt();
			byte[] data = new byte[size];

			readBytes(loadStream, data, 0, size);
			streamOffset = track.dataOffset + 4 + size;

			return data;
		}
		catch (Exception e) {}

		return null;
	}


	private static final boolean isTrackLinked(int baseIndex, int index)
	{
		return (trackData[index] == null && tracks[index] != null && tracks[index].dataOwner == baseIndex);
	}


	/**
	 * This handles one slot per call and returns true once all are done and the stream is closed.
	 */
	private static boolean loadNextTrack()
	{
		if (loadIndex < tracks.length)
		{
			boolean isBase = isTrackUsable(loadIndex);
			boolean needData = trackData[loadIndex] == null && isBase;

			boolean hasLinks = false;
			for (int i1 = loadIndex + 1; i1 < tracks.length; ++i1)
			{
				if (isTrackLinked(loadIndex, i1))
				{
					hasLinks = true;
					break;
				}
			}
			if (needData || hasLinks)
			{
				Object data;

				// Data is needed or links exist at this point. With no need for it, this reuses
				// the owner's loaded array, so linked slots share the same object.
				if (!needData && (!hasLinks || trackData[loadIndex] != null))
					data = trackData[loadIndex];
				else
					data = readTrackData(tracks[loadIndex]);

				if (needData)
					trackData[loadIndex] = data;

				if (hasLinks)
					for (int i1 = loadIndex + 1; i1 < tracks.length; ++i1)
						if (isTrackLinked(loadIndex, i1))
							trackData[i1] = data;
			}

			// counters[1] counts usable slots processed, whether or not data was read.
			if (isBase)
				++counters[1];

			++loadIndex;
		}

		if (loadIndex == tracks.length)
		{
			if (loadStream != null)
			{
				try
				{
					loadStream.close();
				}
				catch (Exception e) {}

				loadStream = null;
			}

			return true;
		}

		return false;
	}


	static final void playChannel(int channel)
	{
		if (channel != 1 && channel != 2)
			return;

		int currentIndex = activeIndices[channel];
		if (currentIndex == -1)
			return;

		TrackInfo trackInfo = tracks[currentIndex];
		if (trackInfo == null)
			return;

		FadeController fadeController = findPlayer(currentIndex);
		if (fadeController == null)
			return;

		int volume = fadeController.targetVolume;
		// The stop for every track on the channel (id 63, no fade) is queued ahead of the restart
		// of a looping track at its current target volume.
		queueEvent(channel + 4, 63, 0, 0);
		if (trackInfo.loop)
			queueEvent(channel + 1, currentIndex, volume, 0);
	}


	private static boolean isTrackUsable(int index)
	{
		return (tracks[index] != null && (readPackedValue(7, index, 0) & flagMask) != 0);
	}


	private static final FadeController findPlayer(int index)
	{
		for (int i = 0; i < players.length; ++i)
		{
			FadeController player = players[i];
			if (player != null && player.getTrack() != null && player.getTrack().resourceIndex == index && player.isPlaying(true))
				return player;
		}

		return null;
	}


	private static final void setChannelState(boolean on, int channel)
	{
		if (on == channelEnabled[channel])
			return;

		channelEnabled[channel] = on;

		if (on)
		{
			// This restores the remembered level, or 3 if none was kept.
			if (savedLevels[channel] != 0)
				channelLevel[channel] = savedLevels[channel];
			else
				channelLevel[channel] = 3;

			if (channel == 0)
				return;

			for (int i = 0; i < players.length; ++i)
			{
				if (players[i] != null && players[i].getTrack() != null && players[i].getTrack().channel == channel)
				{
					players[i].resume();
					channelChanged[channel] = true;
				}
			}

			return;
		}

		// The level is kept in savedLevels so enabling again restores it. Channel 0 has no tracks
		// here and is stopped through a queued event instead.
		savedLevels[channel] = channelLevel[channel];
		channelLevel[channel] = 0;

		if (channel == 0)
		{
			queueEvent(4, 63, 0, 0);
			return;
		}

		for (int k = 0; k < players.length; ++k)
		{
			if (players[k] != null && players[k].getTrack() != null && players[k].getTrack().channel == channel)
			{
				players[k].resetTrack(false);
				channelChanged[channel] = false;
			}
		}
	}


	static final int getChannelLevel(int channel)
	{
		return channelLevel[channel];
	}


	static final String getString(int index)
	{
		if (index < 0)
			return null;

		return stringTable[index];
	}


	private static String getLabel(int index)
	{
		// Indices from 61 go to the extra labels, shifted so 61 becomes 1.
		if (index >= 61)
			return getText(index + 1 - 61);

		return stringTable[index + 24];
	}


	// Reads the string file header and records where each string entry starts.
	private static void loadStringIndex()
	{
		try
		{
			DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream("/susi" + currentLocale));

			in.readUnsignedByte();
			in.readUnsignedByte();
			in.readUnsignedByte();
			int count = in.readUnsignedShort();
			// Three header bytes plus the count short make 5. Each entry is an id short, a size
			// short, then the payload. The recorded offset points at the size field. For example,
			// the first entry records 7, and with size 10 the next id starts at 19. An offset of 0
			// marks a string the file does not have.
			int offset = 5;

			for (int i = 0; i < count; i++)
			{
				int id = in.readUnsignedShort();
				offset += 2;
				stringOffsets[id] = offset;
				int size = in.readUnsignedShort();
				in.skipBytes(size);
				offset += size + 2;
			}

			in.close();
		}
		catch (Exception e) {}
	}


	private static int countMissingStrings()
	{
		int missing = 0;

		for (int i = 0; i < stringTable.length; i++)
		{
			// Strings outside the mask are dropped, so changing flagMask unloads them.
			if ((readPackedValue(5, i, 0) & flagMask) != 0)
			{
				if (stringTable[i] == null && stringOffsets[i] != 0)
					missing++;
			}
			else
				stringTable[i] = null;
		}

		return missing;
	}


	private static void openNameStream()
	{
		if (loadStream == null)
		{
			loadStream = new DataInputStream(instance.getClass().getResourceAsStream("/susi" + currentLocale));
			streamOffset = 0;
			loadIndex = -1;
			nextStringIndex();
		}
	}


	private static boolean readNextName()
	{
		boolean found = false;

		while (loadIndex < stringTable.length && !found)
		{
			try
			{
				loadStream.skipBytes(stringOffsets[loadIndex] - streamOffset);
				int size = loadStream.readUnsignedShort();

				if (stringTable[loadIndex] == null)
				{
					stringTable[loadIndex] = loadStream.readUTF();
					counters[1]++;
					found = true;
				}
				else
					loadStream.skipBytes(size);

				// This sets the position to the end of the entry, so the next skip is relative to
				// it.
				streamOffset = stringOffsets[loadIndex] + 2 + size;
				nextStringIndex();
			}
			catch (Exception e) { nextStringIndex(); }
		}

		if (loadIndex == stringTable.length)
		{
			try
			{
				loadStream.close();
			}
			catch (Exception e) {}

			loadStream = null;

			return true;
		}

		return false;
	}


	// Checks every text against the limits in "/$check" and builds a report of the failures.
	private static void checkTexts()
	{
		// A second call only clears the report and repaints.
		if (checkReport != null)
		{
			checkReport = null;
			requestRedraw(true);
			return;
		}

		int savedMask = flagMask;

		// A mask of -1 loads every string for the check. The saved mask is restored afterwards and
		// the normal set is reloaded.
		flagMask = -1;

		countMissingStrings();

		openNameStream();

		while (!readNextName())
			;

		StringBuffer error = new StringBuffer();
		StringBuffer sb2 = new StringBuffer();

		try
		{
			DataInputStream d = new DataInputStream(instance.getClass().getResourceAsStream("/$check"));

			for (short itemIndex = d.readShort(); itemIndex != -1; itemIndex = d.readShort())
			{
				byte numStates = d.readByte();

				sb2.setLength(0);

				for (int state = 0; state < numStates; state++)
				{
					byte valueType = d.readByte();
					int category = d.readUnsignedByte();

					byte fontIndex = d.readByte();
					byte altFontIndex = fontIndex;

					if (valueType != 0)
						altFontIndex = d.readByte();

					String text = getString(itemIndex);

					if (text != null)
					{
						boolean longText = valueType == 2;
						boolean wrapped = valueType != 0;

						// Upper 16 bits hold the width limit, lower 16 bits the height limit.
						long limits;
						switch (category)
						{
							case 2:
								limits = 85920317461L;
								break;
							case 3:
								limits = 20971760L;
								break;
							case 6:
								limits = 20971585L;
								break;
							case 11:
								limits = 5911236522147979L;
								break;
							case 12:
								limits = 7881561358204950L;
								break;
							case 15:
								limits = 3378644623032338L;
								break;
							case 19:
								limits = 3378490013909006L;
								break;
							default:
								limits = -1L;
								break;
						}

						// Default -1 gives 65535 for both limits. A limit of 0 disables that width
						// or height test below.
						int maxHeight = (int) limits & 0xffff;
						int maxWidth = (int) (limits >> 16) & 0xffff;

						// Codes: 2 missing glyph, 3 line broken at a non-break character, 4 too
						// wide, 5 too tall, 6 too many lines.
						int resultCode;
						if (fontData[altFontIndex][0] == 1 && hasMissingGlyph(text, altFontIndex))
							resultCode = 2;
						else
						if (fontData[fontIndex][0] == 1 && hasMissingGlyph(text, fontIndex))
							resultCode = 2;
						else
						if (wrapped)
						{
							if (!longText && layoutLines(maxWidth, maxHeight, text, altFontIndex, fontIndex) > maxHeight)
								resultCode = 5;
							else
							{
								int issue = measureTextIssue(text, maxWidth, altFontIndex, fontIndex, longText);
								if (issue != 0)
									resultCode = issue;
								else
								{
									boolean isNumericBaseline = text.indexOf("{h}") >= 0;
									int latinBaseline = getFontHeight(isNumericBaseline ? altFontIndex : fontIndex);
									resultCode = latinBaseline > maxHeight && maxHeight > 0 ? 5 : 0;
								}
							}
						}
						else
						if (getTextWidth(fontIndex, text) > maxWidth && maxWidth > 0)
							resultCode = 4;
						else
						if (getFontHeight(fontIndex) > maxHeight && maxHeight > 0)
							resultCode = 5;
						else
							resultCode = 0;

						if (resultCode != 0)
						{
							if (sb2.length() != 0)
								sb2.append(",");

							sb2.append(state);
							sb2.append(":");
							sb2.append(resultCode);
						}
					}
				}

				if (sb2.length() != 0)
				{
					if (error.length() != 0)
						error.append("; ");

					// The report reads like "12=0:4,1:5; 40=2:2", giving item, then state:code
					// pairs.
					error.append(itemIndex);
					error.append("=");
					error.append(sb2);
				}
			}

			d.close();

			System.gc();

			try
			{
				Thread.sleep(50L);
			}
			catch (Exception _e) {}
		}
		catch (Exception _e) {}

		flagMask = savedMask;

		countMissingStrings();

		openNameStream();

		while (!readNextName())
			;

		checkReport = error.toString();
	}


	private static void drawReport(Graphics graphics, int w, int h)
	{
		if (checkReport != null)
		{
			// An empty report means every check passed and shows a green band. A failed check
			// fills the screen red with wrapped text.
			if (checkReport.length() > 0)
			{
				graphics.setColor(0xff0000);
				fillRect(graphics, 0, 0, w, h);
				graphics.setColor(0x00ffffff);

				int length = checkReport.length();
				Font f = graphics.getFont();
				int p = 0;
				int yy = 0;
				int dY = f.getHeight();
				while (p < length)
				{
					String text = checkReport;
					int line_length = length - p;
					int wrappedLength;

					findBreak:
					{
						int space = text.indexOf(' ', p);
						if (space >= 0)
						{
							while (f.substringWidth(text, p, space - p) < w && space < length)
							{
								line_length = space - p + 1;
								if ((space = text.indexOf(' ', space + 1)) < 0)
								{
									space = length;
									if (f.substringWidth(text, p, space - p) < w)
									{
										wrappedLength = length - p;
										break findBreak;
									}
								}
							}
						}
						wrappedLength = line_length;
					}

					graphics.drawSubstring(checkReport, p, wrappedLength, 0, yy * dY, 0);
					p += wrappedLength;
					yy++;
				}
			}
			else
			{
				graphics.setColor(0x0000ff00);
				fillRect(graphics, 0, 0, w, h >> 1);
			}
		}
	}


	private static void nextStringIndex()
	{
		// This skips strings outside the mask or absent from the file.
		for (++loadIndex; loadIndex < stringTable.length && ((readPackedValue(5, loadIndex, 0) & flagMask) == 0 || stringOffsets[loadIndex] == 0); ++loadIndex)
		;
	}


	private static final int measureTextIssue(String s, int threshold, int wide, int narrow, boolean longText)
	{
		int length = s.length();
		int startChar = 0;
		int font = -1;
		int lines = 0;

		while (startChar < length)
		{
			font = pickFont(font, s, startChar, wide, narrow);
			int len = measureLine(font, threshold, s, startChar);

			// A zero-length line would loop forever, so measuring stops.
			if (len == 0)
				break;

			++lines;

			startChar += len;

			if (startChar >= length)
				break;

			char char_ = s.charAt(startChar - 1);

			if (char_ != ' ' && char_ != '-' && char_ != 0x00ad && char_ != 0x200b && char_ != '|')
				return 3;
		}

		// Long texts allow up to 170 lines and others up to 20.
		if (longText && lines > 170 || !longText && lines > 20)
			return 6;

		return 0;
	}


	private static String unescapeUnicode(String s)
	{
		StringBuffer sb = new StringBuffer();

		if (s != null)
		{
			int current = s.indexOf("\\u");
			int last = -2;

			for (int length = s.length(); current < length && current >= 0; current = s.indexOf("\\u", current + 1))
			{
				if (current > 0)
					sb.append(s.substring(last >= 0 ? last + 6 : 0, current));

				sb.append(String.valueOf((char) Integer.parseInt(s.substring(current + 2, current + 6).trim(), 16)));

				last = current;
			}

			if (last >= 0)
				sb.append(s.substring(last + 6));
			else
			if (last == -2)
				sb.append(s);
		}

		return sb.toString();
	}


	private static int signum(int x)
	{
		return (x == 0 ? 0 : (x < 0 ? -1 : 1));
	}


	private static int abs(int a)
	{
		return (a < 0 ? -a : a);
	}


	static final int max(int a, int b)
	{
		return ((a > b) ? a : b);
	}


	static final int min(int a, int b)
	{
		return ((a < b) ? a : b);
	}


	static final int clamp(int a, int min, int max)
	{
		if (a < min)
			return min;
		else
		if (a > max)
			return max;

		return a;
	}


	private static int isqrt(int i)
	{
		int result = 0;

		// Bitwise square root gives the floor, for example isqrt(10) = 3, for non-negative input.
		for (int j = (1 << 28); j != 0; j >>= 2)
		{
			int k = result + j;
			result >>= 1;
			if (k <= i)
			{
				i -= k;
				result += j;
			}
		}

		return result;
	}


	static final int cos(int angle, int radius)
	{
		// Adding 128, a quarter turn, turns sine into cosine.
		return sine(angle + 128, radius);
	}


	// Fixed-point sine over a 512-step circle, scaled by the given value.
	static final int sine(int angle, int scale)
	{
		// Angles wrap at 512. Each 128-step quarter mirrors the 129-entry table, and the result is
		// entry times scale divided by 65536.
		angle &= 0x1ff;
		long value = 0;
		switch (angle >> 7)
		{
			case 0:
				value = sineTable[angle];
				break;
			case 1:
				value = sineTable[256 - angle];
				break;
			case 2:
				value = -sineTable[angle - 256];
				break;
			case 3:
				value = -sineTable[512 - angle];
				break;
		}

		return (int) (value * scale >> 16);
	}


	static final int randomBelow(int range)
	{
		// range must be positive.
		return abs(GameTimer.nextRandom()) % range;
	}


	// Replaces a marker of the form {<number>} with the given text.
	static final void replaceMarker(StringBuffer buffer, int number, String source)
	{
		for (int x = 0; x < buffer.length(); x++)
		{
			if (buffer.charAt(x) == '{')
			{
				int value = 0;
				int i = x + 1;

				// Only two digits fit before the closing brace: "{12}" is replaced, but in "{123}"
				// the brace is never examined.
				while (i < x + 4 && i < buffer.length())
				{
					int digit = buffer.charAt(i) - '0';
					if (digit >= 0 && digit < 10)
					{
						value = value * 10 + digit;
						i++;
						continue;
					}

					if (digit == ('}' - '0') && value == number)
					{
						i++;

						buffer.delete(x, i);
						buffer.insert(x, source);
						// This moves past the inserted text so markers inside source are not
						// expanded.
						x += source.length() - 1;
					}

					break;
				}
			}
		}
	}


	private static String splitField(String input, int pos, char sep)
	{
		int length = input.length();
		int x2;

		for (int x = 0; x < length; x = x2 + 1)
		{
			if ((x2 = input.indexOf(sep, x)) == -1)
				x2 = length;

			// pos is zero-based. For example, pos 1 of "a,b,c" gives "b", and null comes back past
			// the last field.
			if (pos == 0)
				return input.substring(x, x2);

			pos--;
		}

		return null;
	}


	private static int keyDeltaX(int keys)
	{
		// Opposite bits cancel to 0.
		return ((keys & 2) == 0 ? 0 : 1) + ((keys & 8) == 0 ? 0 : -1);
	}


	private static int keyDeltaY(int keys)
	{
		return ((keys & 4) == 0 ? 0 : 1) + ((keys & 1) == 0 ? 0 : -1);
	}


	private static boolean isOnLeftSide(int x, int y, int x1, int y1, int x2, int y2)
	{
		// Long products avoid overflow. Collinear points count as on the left.
		return ((long) (x1 - x) * (y2 - y) - (long) (x2 - x) * (y1 - y)) <= 0L;
	}


	private static int getFlagMask()
	{
		return flagMask;
	}


	private static int readResourceSize(String path)
	{
		int filesize = 0;
		try
		{
			DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(path));
			// A single read returns at most readBuffer.length bytes, -1 for an empty resource, and 0
			// on failure.
			filesize = in.read(readBuffer);
			in.close();
		}
		catch (Exception _e) {}

		return filesize;
	}


    // Reads the entry with the given index from a resource made of length-prefixed blocks into readBuffer.
    private static int readResourceEntry(String path, int index, boolean flag) {
        int size = 0;
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(instance.getClass().getResourceAsStream(path));
            size = stream.readUnsignedShort();
            for (int i = 0; size > 0; ) {
                if (i != index) {
                    stream.skipBytes(size);
                    size = stream.readUnsignedShort();
                    i++;
                    continue;
                }
                stream.readFully(readBuffer, 0, size);
                break;
            }
            stream.close();
        } catch (Exception e) {
        }
        return size;
    }


    /**
     * readFully throws EOFException if the stream ends early, so the returned count is always the
     * full request.
     */
    private static int readBytes(DataInputStream stream, byte[] data, int offset, int count) throws IOException {
        stream.readFully(data, offset, count);
        return count;
    }


    static final void drawSprite(Graphics graphics, int index, int x, int y) {
        drawRegion(graphics, index, x, y, 0);
    }


    static final void drawRegion(Graphics graphics, int index, int x, int y, int tick) {
        // Table byte 2 is the anchor and byte 3 the timing. The words at 4 and 6 are the draw
        // offset, the words at 8 and 10 the cell width and height, and byte 12 the special mode.
        int x2 = x + readShort(frameTables[index], 4);
        int y2 = y + readShort(frameTables[index], 6);
        int spriteW = getSpriteWidth(index);
        int spriteH = getSpriteHeight(index);
        byte flags = frameTables[index][2];
        int frameCount = getFrameCount(index);
        int special = frameTables[index][12] & 0xFF;
        // A nonzero byte 12 bypasses animation. Cases 1-4 draw boxes, and the rest draw one
        // preloaded image centred on x2, hanging below y2 for 6-8 and standing on it otherwise.
        // Anchor 0 is treated as TOP|LEFT.
        if (special > 0) {
            switch (special) {
                case 1:
                    drawBox(15781321, graphics, x2, y2, spriteW, spriteH, tick);
                    return;
                case 2:
                    drawBox(15781321, graphics, x2, y2, spriteW, spriteH, tick);
                    return;
                case 3:
                    drawLevelBars(graphics, x2, y2, spriteW, spriteH, tick);
                    return;
                case 4:
                    drawLevelBars(graphics, x2, y2, spriteW, spriteH, tick);
                    return;
                case 5:
                    graphics.drawImage(decodedImage5, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 6:
                    graphics.drawImage(cursorImage, x2 - (spriteW >> 1), y2, 0);
                    return;
                case 7:
                    graphics.drawImage(bannerImage, x2 - (spriteW >> 1), y2, 0);
                    return;
                case 8:
                    graphics.drawImage(decodedImage8, x2 - (spriteW >> 1), y2, 0);
                    return;
                case 9:
                    graphics.drawImage(decodedImage9, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 10:
                    graphics.drawImage(decodedImage10, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 11:
                    graphics.drawImage(iconImage, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 12:
                    graphics.drawImage(decodedImage12, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 13:
                    graphics.drawImage(backdrop, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 14:
                    graphics.drawImage(decodedImage14, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 15:
                    graphics.drawImage(decodedImage15, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 16:
                    graphics.drawImage(decodedImage16, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 17:
                    graphics.drawImage(decodedImage17, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 18:
                    graphics.drawImage(decodedImage18, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 19:
                    graphics.drawImage(decodedImage19, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 20:
                    graphics.drawImage(cursorImage2, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 21:
                    graphics.drawImage(cursorImage3, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 22:
                    graphics.drawImage(decodedImage22, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 23:
                    graphics.drawImage(decodedImage23, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 24:
                    graphics.drawImage(decodedImage24, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 25:
                    graphics.drawImage(decodedImage25, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 26:
                    graphics.drawImage(decodedImage26, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 27:
                    graphics.drawImage(decodedImage27, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 28:
                    graphics.drawImage(decodedImage28, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 29:
                    graphics.drawImage(decodedImage29, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 30:
                    graphics.drawImage(decodedImage30, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 31:
                    graphics.drawImage(decodedImage31, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                default:
                    return;
            }
        }
        // Frame duration: high bit means the low 7 bits are in units of ten ticks.
        int divisor;
        // The low 7 bits must be nonzero whenever the table has parts, or the division below
        // throws.
        byte timing = frameTables[index][3];
        if ((timing & 0x80) != 0) {
            divisor = (timing & 0x7F) * 10;
        } else {
            divisor = timing & 0x7F;
        }
        // Without parts, the tick itself is used as the frame or cell number.
        int frame = tick;
        byte rotations = 0;
        if (frameCount > 0) {
            // Each part is 7 bytes from offset 15: the frame number at +0, rotation bits at +2,
            // and x and y offsets at +3 and +5. With timing 0x83 (30 ticks per frame), tick 95 and
            // 4 parts select part 3 at offset 36.
            int frameOffset = 15 + (tick / divisor) % frameCount * 7;
            rotations = frameTables[index][frameOffset + 2];
            x2 += readShort(frameTables[index], frameOffset + 3);
            y2 += readShort(frameTables[index], frameOffset + 5);
            frame = readShort(frameTables[index], frameOffset + 0);
        }
        boolean isSheet = false;
        Image image = null;
        int width = 0;
        int height = 0;
        // The test is true only with two or more image words, since the table length is 17 +
        // 7*parts + 2*words. With fewer words, image 0 is treated as a sheet of cells when it fits
        // the sprite box in neither orientation.
        if (frameTables[index].length > 15 + frameCount * 7 + 2 + 3) {
            isSheet = false;
        } else {
            image = getPartImage(index, 0);
            width = image.getWidth();
            height = image.getHeight();
            if (spriteW == 0 || spriteH == 0) {
                isSheet = false;
            } else if (width <= spriteW && height <= spriteH) {
                isSheet = false;
            } else if (height <= spriteW && width <= spriteH) {
                isSheet = false;
            } else {
                isSheet = true;
            }
        }
        if (isSheet) {
            // The image is a sheet of cells; clip to the cell and draw the whole sheet offset.
            if ((flags & 8) > 0) {
                x2 -= spriteW;
            } else if ((flags & 1) > 0) {
                x2 -= spriteW >> 1;
            }
            if ((flags & 32) > 0) {
                y2 -= spriteH;
            } else if ((flags & 2) > 0) {
                y2 -= spriteH >> 1;
            }
            int oldClipX = graphics.getClipX();
            int oldClipY = graphics.getClipY();
            int oldClipW = graphics.getClipWidth();
            int oldClipH = graphics.getClipHeight();
            int imgWidth = image.getWidth();
            int imgHeight = image.getHeight();
            // Cells run left to right, then wrap to the next row. For a 64x32 sheet with 16x16
            // cells there are 4 per row, so frame 6 starts at 32, 16. Rows past the sheet's height
            // wrap back to the top.
            int srcX = (frame % (imgWidth / spriteW)) * spriteW;
            int srcY = (frame / (imgWidth / spriteW)) * spriteH % imgHeight;
            // Clipping to the intersection of the cell and the current clip keeps neighbouring
            // cells hidden; the old clip is restored after drawing.
            int clipX2 = max(x2, oldClipX);
            int clipY2 = max(y2, oldClipY);
            setClip(graphics, clipX2, clipY2, min(x2 + spriteW, oldClipX + oldClipW) - clipX2, min(y2 + spriteH, oldClipY + oldClipH) - clipY2);
            boolean swapped = false;
            int swap = 0;
            // Maps the cell's source position into the coordinates of the rotated sheet. Quarter
            // and three-quarter turns swap the sheet's width and height, which flag2 records for
            // the mirror step.
            switch (rotations & 3) {
                case 0:
                    break;
                case 1:
                    swap = srcY;
                    srcY = imgWidth - srcX - spriteW;
                    srcX = swap;
                    swapped = true;
                    break;
                case 2:
                    srcX = imgWidth - srcX - spriteW;
                    srcY = imgHeight - srcY - spriteH;
                    break;
                case 3:
                    swap = srcX;
                    srcX = imgHeight - srcY - spriteH;
                    srcY = swap;
                    swapped = true;
                    break;
            }
            // Mirroring reflects the cell within the rotated sheet, using the swapped dimensions
            // when flag2 is set, so the chosen cell still lands at x2, y2 under the clip.
            switch (rotations & 12) {
                case 0:
                    x2 -= srcX;
                    y2 -= srcY;
                    break;
                case 4:
                    x2 -= swapped ? imgHeight - (srcX + spriteH) : imgWidth - (srcX + spriteW);
                    y2 -= srcY;
                    break;
                case 8:
                    x2 -= srcX;
                    y2 -= swapped ? (imgWidth - (srcY + spriteW)) : (imgHeight - (srcY + spriteH));
                    break;
                case 12:
                    x2 -= swapped ? imgHeight - (srcX + spriteH) : imgWidth - (srcX + spriteW);
                    y2 -= swapped ? (imgWidth - (srcY + spriteW)) : (imgHeight - (srcY + spriteH));
                    break;
            }
            // Quarter turns go into the low bits as degrees, and the two mirror bits move up to
            // 0x2000 and 0x4000. For example, rotations 6 gives 90 | 0x2000 = 8282.
            int transform = ((rotations & 3) * 90) | ((rotations & 0xC) << 11);
            if (transform == 0) {
                graphics.drawImage(image, x2, y2, Graphics.TOP | Graphics.LEFT);
            } else {
                drawImageDirect(graphics, image, x2, y2, 20, transform);
            }
            setClip(graphics, oldClipX, oldClipY, oldClipW, oldClipH);
        } else {
            image = getPartImage(index, frame);
            int transform = ((rotations & 3) * 90) | ((rotations & 0xC) << 11);
            if (transform == 0) {
                // Without a sheet, the table's anchor byte is passed straight to drawImage.
                graphics.drawImage(image, x2, y2, flags);
            } else {
                drawImageDirect(graphics, image, x2, y2, flags, transform);
            }
        }
    }


    static final int getFrameCount(int index) {
        return readUnsignedShort(frameTables[index], 13);
    }


    private static int getSpriteWidth(int index) {
        return readUnsignedShort(frameTables[index], 8);
    }


    private static int getSpriteHeight(int index) {
        return readUnsignedShort(frameTables[index], 10);
    }


    private static Image getPartImage(int frameIndex, int partIndex) {
        int num = getImageWord(frameIndex, partIndex);
        return frames[num];
    }


    /**
     * frameTables must already hold at least as many slots as the resource has tables; this method
     * fills it but does not create it. Any exception stops loading silently and leaves the arrays
     * partly filled.
     */
    private static void loadOutfits() {
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));
            stream.skipBytes(3);
            frameHeaders = new byte[imageCount = stream.readUnsignedShort()][];
            frameTypes = new byte[imageCount];
            frames = new Image[imageCount];
            for (int i = 0; i < imageCount; i++) {
                // Bytes 2-4 come from this record. Bytes 0, 1 and 5 are filled later from each
                // table that references the header, and when several do, the last one wins.
                byte[] header = new byte[6];
                readBytes(stream, header, 2, 3);
                frameHeaders[i] = header;
            }
            int tableCount = stream.readUnsignedShort();
            stream.readByte();
            for (int i = 0; i < tableCount; i++) {
                byte[] head = new byte[13];
                readBytes(stream, head, 0, 13);
                int partCount = stream.readUnsignedShort();
                byte[] parts = new byte[partCount * 7];
                readBytes(stream, parts, 0, partCount * 7);
                int wordCount = stream.readUnsignedShort();
                byte[] words = new byte[wordCount << 1];
                readBytes(stream, words, 0, wordCount << 1);
                // Layout: 13-byte head, part count, 7-byte parts, word count, 2-byte words.
                byte[] table = new byte[15 + partCount * 7 + 2 + (wordCount << 1)];
                frameTables[i] = table;
                System.arraycopy(head, 0, table, 0, 13);
                table[13] = (byte) (partCount >> 8);
                table[14] = (byte) partCount;
                System.arraycopy(parts, 0, table, 15, partCount * 7);
                table[15 + partCount * 7] = (byte) (wordCount >> 8);
                table[15 + partCount * 7 + 1] = (byte) wordCount;
                System.arraycopy(words, 0, table, 15 + partCount * 7 + 2, wordCount << 1);
                // The table is stored in frameTables before this loop because these helpers
                // receive only the index. Every index they yield must be below imageCount.
                int recordCount = getImageWordCount(i);
                for (int j = 0; j < recordCount; j++) {
                    int index = getImageWord(i, j);
                    frameHeaders[index][0] = head[0];
                    frameHeaders[index][1] = head[1];
                    frameHeaders[index][5] = head[12];
                }
            }
            int animCount = stream.readUnsignedShort();
            palettes = new byte[animCount][];
            paletteAlphas = new byte[animCount][];
            for (int i = 0; i < animCount; i++) {
                int length = stream.readUnsignedShort() * 3;
                byte[] data = new byte[length];
                readBytes(stream, data, 0, length);
                palettes[i] = data;
                int extraLength = stream.readUnsignedShort();
                // Entries with no extras stay null in paletteAlphas.
                if (extraLength > 0) {
                    byte[] extra = new byte[extraLength];
                    readBytes(stream, extra, 0, extraLength);
                    paletteAlphas[i] = extra;
                }
            }
            stream.close();
        } catch (Exception e) {
        }
    }


    /**
     * Stops as soon as loadNextFrame returns true, so one call may cover only part of the work.
     * Returns true, after closing and dropping loadStream, only once loadIndex reaches
     * imageCount.
     */
    private static boolean finishOutfitLoad() {
        boolean done = false;
        for (; loadIndex < imageCount && !done; ) {
            done = loadNextFrame();
        }
        if (loadIndex == imageCount) {
            try {
                loadStream.close();
            } catch (Exception e) {
            }
            loadStream = null;
            return true;
        }
        return false;
    }


    private static boolean loadNextFrame() {
        boolean success = false;
        try {
            if (loadStream == null) {
                loadStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
                loadStream.skipBytes(5);
            }
            int frameId = getFrameId(loadIndex);
            if (loadIndex != 0 && getFrameId(loadIndex - 1) != frameId) {
                pixelsInBuffer = false;
                if (unreadBlock) {
                    // skip the pixel data of the previous image block
                    imageWidth = loadStream.readUnsignedShort();
                    imageHeight = loadStream.readUnsignedShort();
                    int skipCount = imageWidth * imageHeight;
                    loadStream.skipBytes(skipCount);
                }
                unreadBlock = true;
            }
            boolean shared = isFrameShared(frameId, loadIndex);
            if (frameTypes[loadIndex] == 1 && frames[loadIndex] == null) {
                unreadBlock = false;
                int imageSlot;
                boolean imageLoaded = shared;
                int paletteIndex = (frameHeaders[loadIndex][0] & 0xff) << 8 | frameHeaders[loadIndex][1] & 0xff;
                int format = frameHeaders[loadIndex][2] & 0xff;
                if (!imageLoaded) {
                    imageWidth = loadStream.readUnsignedShort();
                    imageHeight = loadStream.readUnsignedShort();
                    pixelsInBuffer = true;
                    pixelData = readBuffer;
                    readBytes(loadStream, pixelData, 0, imageWidth * imageHeight);
                }
                byte[] palette = palettes[paletteIndex];
                byte[] extras = paletteAlphas[paletteIndex];
                Image drawnImage = null;
                if ((imageSlot = frameHeaders[loadIndex][5] & 0xff) > 0) {
                    // images with a slot number go into their own field instead of the frame table
                    switch (imageSlot) {
                        case 5:
                            decodedImage5 = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 6:
                            cursorImage = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 7:
                            bannerImage = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 8:
                            decodedImage8 = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 9:
                            decodedImage9 = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 10:
                            decodedImage10 = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 11:
                            iconImage = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 12:
                            decodedImage12 = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 13:
                            backdrop = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 14:
                            decodedImage14 = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 15:
                            decodedImage15 = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 16:
                            decodedImage16 = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 17:
                            decodedImage17 = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 18:
                            decodedImage18 = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 19:
                            decodedImage19 = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 20:
                            cursorImage2 = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 21:
                            cursorImage3 = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 22:
                            decodedImage22 = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 23:
                            decodedImage23 = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 24:
                            decodedImage24 = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 25:
                            decodedImage25 = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 26:
                            decodedImage26 = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 27:
                            decodedImage27 = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 28:
                            decodedImage28 = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 29:
                            decodedImage29 = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 30:
                            decodedImage30 = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        case 31:
                            decodedImage31 = renderImage(palette, extras, imageWidth, imageHeight, pixelData);
                            break;
                        default:
                            break;
                    }
                } else {
                    drawnImage = createIndexedImage(pixelData, imageWidth, imageHeight, palette, extras, format);
                }
                ++counters[1];
                frames[loadIndex] = drawnImage;
                success = true;
            }
        } catch (Exception e) {
        }
        ++loadIndex;

        return success;
    }


    private static boolean isFrameShared(int frame, int frameIndex) {
        if (pixelsInBuffer && frameIndex > 0 && frame == getFrameId(frameIndex - 1)) {
            if (frames[frameIndex - 1] != null) {
                return true;
            }
            return isFrameShared(frame, frameIndex - 1);
        }
        return false;
    }


    private static int getFrameId(int frameIndex) {
        return (frameHeaders[frameIndex][3] & 0xff) << 8 | frameHeaders[frameIndex][4] & 0xff;
    }


    private static int getImageWordCount(int frame) {
        byte[] table = frameTables[frame];
        int offset = 15 + getFrameCount(frame) * 7;
        return (table[offset] & 0xff) << 8 | table[offset + 1] & 0xff;
    }


    private static int getImageWord(int frame, int recordIndex) {
        byte[] table = frameTables[frame];
        int base = 15 + getFrameCount(frame) * 7;
        int recordCount = (table[base] & 0xff) << 8 | table[base + 1] & 0xff;
        int offset = base + 2 + (recordIndex % recordCount) * 2;
        return (table[offset] & 0xff) << 8 | table[offset + 1] & 0xff;
    }


    private static int drawText(int fontIndex, String text, int x, int y, int anchor) {
        return drawString(fontIndex, screenGraphics, text, x, y, anchor);
    }


    private static int drawStyledText(int fontIndex, Graphics graphics, Object text, int charIndex, int charCount, int x, int y, int flags) {
        switch (fontData[fontIndex][0]) {
            case 0:
                if (charCount == 0) {
                    return 0;
                }
                int color = (fontData[fontIndex][2] & 0xff) << 16 | (fontData[fontIndex][3] & 0xff) << 8 | fontData[fontIndex][4] & 0xff;
                graphics.setColor(color);
                Font font = fonts[fontIndex];
                graphics.setFont(font);
                if ((flags & 0x2) != 0) {
                    flags ^= 0x2;
                    flags |= 0x10;
                    y -= getFontHeight(fontIndex) / 2;
                }
                y += fontData[fontIndex][6];
                boolean isString = text instanceof String;
                byte spacing;
                if ((spacing = fontData[fontIndex][5]) != 0) {
                    int origX = x;
                    while (charCount > 0) {
                        char ch = isString ? ((String) text).charAt(charIndex) : ((char[]) text)[charIndex];
                        graphics.drawChar(ch, x, y, flags);
                        x += font.charWidth(ch) + spacing;
                        ++charIndex;
                        --charCount;
                    }
                    return x - origX - spacing;
                }
                if (isString) {
                    String str = (String) text;
                    if (charBuffer == null || charBuffer.length < str.length()) {
                        charBuffer = new char[max(1000, str.length())];
                    }
                    str.getChars(0, str.length(), charBuffer, 0);
                    graphics.drawChars(charBuffer, charIndex, charCount, x, y, flags);
                    return font.substringWidth(str, charIndex, charCount);
                }
                graphics.drawChars((char[]) text, charIndex, charCount, x, y, flags);
                return font.charsWidth((char[]) text, charIndex, charCount);

            case 1:
                if (charCount == 0) {
                    return 0;
                }
                byte[] data = fontData[fontIndex];
                boolean isString2 = text instanceof String;
                int drawY = y + data[3];
                int glyphSprite = readGlyphSprite(data);
                int overlaySprite = readOverlaySprite(data);
                boolean hasOverlay = data[9] != 0;
                int strHeight = getLineHeight(fontIndex);
                int cellWidth = getSpriteWidth(glyphSprite);
                byte overlayOffset = data[6];
                if ((flags & 0x8) > 0) {
                    x -= measureBitmapText(fontIndex, text, charIndex, charCount);
                } else if ((flags & 0x1) > 0) {
                    x -= measureBitmapText(fontIndex, text, charIndex, charCount) >> 1;
                }
                if ((flags & 0x20) > 0) {
                    drawY -= strHeight;
                } else if ((flags & 0x2) > 0) {
                    drawY -= strHeight >> 1;
                } else if ((flags & 0x40) > 0) {
                    drawY -= strHeight - data[4];
                }
                int startX = x;
                int extraSpacing = 0;
                for (int j = charIndex; j < charIndex + charCount; ++j) {
                    int charX = x + extraSpacing;
                    char ch = isString2 ? ((String) text).charAt(j) : ((char[]) text)[j];
                    int glyph = getGlyph(fontIndex, ch);
                    extraSpacing = getCharSpacing(fontIndex, ch);
                    if (glyph == -2) {
                        // missing glyph: draw a red box
                        graphics.setColor(16711680);
                        fillRect(graphics, charX, drawY, cellWidth, strHeight);
                    } else if (glyph != -1) {
                        drawRegion(graphics, glyphSprite, charX, drawY, glyph);
                        if (hasOverlay) {
                            byte rangeSet = fontData[fontIndex][13];
                            short[] ranges = overlayRanges[rangeSet];
                            int rangeIndex = findRangeIndex(ranges, ch);
                            byte overlay = rangeIndex >= 0
                                    ? overlayIndices[rangeSet][ranges[rangeIndex * 3 + 2] + ch - ranges[rangeIndex * 3]]
                                    : (byte) -1;
                            if (overlay != -1) {
                                drawRegion(graphics, overlaySprite, charX, drawY + overlayOffset, overlay);
                            }
                        }
                    }
                    x = charX + getBitmapCharWidth(fontIndex, ch);
                    if (glyph == -1 && j == charIndex + charCount - 1) {
                        x += extraSpacing;
                    }
                }
                if (charCount == 0) {
                    return 0;
                }
                return x - startX;
        }
        return 0;
    }


    private static int drawString(int fontIndex, Graphics graphics, String text, int x, int y, int anchor) {
        return drawStyledText(fontIndex, graphics, text, 0, text.length(), x, y, anchor);
    }


    private static int getCharAdvance(int fontIndex, char ch) {
        int val;
        switch (fontData[fontIndex][0]) {
            case 0:
                val = fonts[fontIndex].charWidth(ch);
                break;
            case 1:
                val = getBitmapCharWidth(fontIndex, ch);
                break;
            default:
                val = 0;
                break;
        }
        return val;
    }


    private static int getTextWidth(int fontIndex, Object text) {
        return text instanceof String ? measureText(fontIndex, text, '\u0000', ((String) text).length()) : measureText(fontIndex, text, '\u0000', ((char[]) text).length);
    }


    private static int measureText(int fontIndex, Object charArray, int charIndex, int charCount) {
        switch (fontData[fontIndex][0]) {
            case 0:
                if (charCount == 0) {
                    return 0;
                }
                boolean isString = charArray instanceof String;
                int endIndex = charIndex + charCount;
                boolean inBrace = (isString ? ((String) charArray).charAt(charIndex) : ((char[]) charArray)[charIndex]) == '{';
                // skip leading {...} markup blocks
                while (charIndex < endIndex && inBrace) {
                    charIndex++;
                    if ((inBrace = (isString ? ((String) charArray).charAt(charIndex) : ((char[]) charArray)[charIndex]) != '}') || ++charIndex >= endIndex) {
                        continue;
                    }
                    inBrace = (isString ? ((String) charArray).charAt(charIndex) : ((char[]) charArray)[charIndex]) == '{';
                }
                charCount = endIndex - charIndex;
                if ((isString ? ((String) charArray).charAt(charIndex + charCount - 1) : ((char[]) charArray)[charIndex + charCount - 1]) == '\u0020') {
                    --charCount;
                }
                byte spacing = fontData[fontIndex][5];
                int width = charArray instanceof String ? fonts[fontIndex].substringWidth((String) charArray, charIndex, charCount) : fonts[fontIndex].charsWidth((char[]) charArray, charIndex, charCount);
                return width + spacing * (charCount - 1);

            case 1:
                return measureBitmapText(fontIndex, charArray, charIndex, charCount);
            default:
                return 0;
        }
    }


    static final int getFontHeight(int fontIndex) {
        switch (fontData[fontIndex][0]) {
            case 0:
                return fonts[fontIndex].getHeight();

            case 1:
                return getLineHeight(fontIndex);
        }
        return 0;
    }


    private static boolean hasMissingGlyph(String text, int fontIndex) {
        int len = text.length();
        for (int i = 0; i < len; ++i) {
            char ch;
            switch (ch = text.charAt(i)) {
                case 123:
                case 124:
                case 125:
                case 173:
                case 8203:
                    continue;
            }
            int idx = getGlyph(fontIndex, ch);
            if (idx != -2) {
                continue;
            }
            return true;
        }
        return false;
    }


    private static final int loadGlyphTable(int group, byte[][] glyphIndexTables, short[][] alternateCharTables, int pos) {
        int glyphCount = readShort(readBuffer, (pos += 2) - 2);
        if (glyphCount > 0) {
            short[] charTable = alternateCharTables[group] = new short[27];
            glyphIndexTables[group] = new byte[glyphCount];
            int offset = 0;
            byte rangeCount = readBuffer[pos++];
            for (int i = 0; i < rangeCount; ++i) {
                int rangeStart = readShort(readBuffer, pos);
                pos += 2;
                int rangeEnd = readShort(readBuffer, pos);
                pos += 2;
                System.arraycopy(readBuffer, pos, glyphIndexTables[group], offset, rangeEnd - rangeStart + 1);
                pos += rangeEnd - rangeStart + 1;
                charTable[i * 3] = (short) rangeStart;
                charTable[i * 3 + 1] = (short) rangeEnd;
                charTable[i * 3 + 2] = (short) offset;
                offset += rangeEnd - rangeStart + 1;
            }
            // range count, first char and last char of the table
            charTable[+24] = (short) rangeCount;
            charTable[+25] = charTable[0];
            charTable[+26] = charTable[--rangeCount * 3 + 1];
        }
        return pos;
    }

    /**
     * Parses the "/fnt" resource from readBuffer after readResourceSize: 3 header bytes, a group
     * count, two glyph tables and per-language overrides per group, then a font count and one
     * block per font. pos must advance exactly as the bytes were laid out, or every later field
     * shifts.
     */
    private static void loadFonts() {
        String path = "/fnt";
        readResourceSize(path);
        int pos = 3;
        int groupCount = readBuffer[pos++];
        AppTHQsusi.glyphRanges = new short[groupCount][];
        glyphIndices = new byte[groupCount][];
        overlayRanges = new short[groupCount][];
        overlayIndices = new byte[groupCount][];
        for (int group = 0; group < groupCount; group++) {
            pos += 2;
            int next = loadGlyphTable(group, glyphIndices, AppTHQsusi.glyphRanges, pos);
            pos = next;
            next = loadGlyphTable(group, overlayIndices, overlayRanges, pos);
            pos = next;
            int groups = languageCount;
            int slot = 0;
            // One override block per language slot; only the block whose slot equals languageIndex
            // is written into the tables.
            while (slot < groups) {
                byte entries = readBuffer[pos++];

                int ent = 0;
                while (ent < entries) {
                    if (slot == languageIndex) {
                        // Each override entry is 4 bytes: a big-endian char, then one byte for
                        // each of the two tables.
                        char ch = (char) (readBuffer[pos] << 8 | readBuffer[pos + 1] & 255);
                        pos += 2;
                        byte valueA = readBuffer[pos++];
                        byte valueB = readBuffer[pos++];
                        int idxA = findRangeIndex(AppTHQsusi.glyphRanges[group], ch);
                        // Range tables are triples (first char, last char, base index), so a
                        // char's slot is base + ch - first; e.g. triple (65, 90, 10) puts 'C' (67)
                        // at 10 + 67 - 65 = 12.
                        glyphIndices[group][AppTHQsusi.glyphRanges[group][idxA * 3 + 2] + ch - AppTHQsusi.glyphRanges[group][idxA * 3]] = valueA;
                        int idxB = findRangeIndex(overlayRanges[group], ch);
                        overlayIndices[group][overlayRanges[group][idxB * 3 + 2] + ch - overlayRanges[group][idxB * 3]] = valueB;
                    } else {
                        pos += 4;
                    }
                    ent++;
                }
                slot++;
            }
        }
        int sprites = readBuffer[pos++];
        widthRanges = new short[sprites][];
        glyphWidths = new byte[sprites][];
        for (int group = 0; group < sprites; group++) {
            pos += 2;
            short size = readShort(readBuffer, pos);
            pos += 2;
            // Each font block is a 2-byte length, then that many bytes of font metrics.
            fontData[group] = new byte[size];
            System.arraycopy(readBuffer, pos, fontData[group], 0, size);
            pos += size;
            // Bytes 0 and 12 both set to 1 mark a bitmap font that carries its own alternate glyph
            // table.
            if (fontData[group][0] == 1 && fontData[group][12] == 1) {
                pos = loadGlyphTable(group, glyphWidths, widthRanges, pos);
            }
        }
        int fontIdx = 0;
        while (fontIdx < 6) {
            if (fontData[fontIdx][0] == 0) {
                byte style = fontData[fontIdx][1];
                // A byte 0 of 0 means a system font. Byte 1 packs the MIDP Font constants: face in
                // bits 5-6 (mask 96), style in bits 0-2 (mask 7) and size in bits 3-4 (mask 24).
                fonts[fontIdx] = Font.getFont(style & 96, style & 7, style & 24);
            }
            fontIdx++;
        }
    }

    /**
     * Unsigned 16-bit little-endian value from bytes 10-11; e.g. 0x34, 0x12 gives 0x1234. The
     * masks undo the sign extension of the bytes.
     */
    private static final int readOverlaySprite(byte[] bytes) {
        return 0 | 255 & bytes[10] | 65280 & bytes[11] << 8;
    }

    /**
     * Same little-endian form, read from bytes 7-8.
     */
    private static final int readGlyphSprite(byte[] bytes) {
        return 0 | 255 & bytes[7] | 65280 & bytes[8] << 8;
    }

    /**
     * ranges[24] holds the number of triples in use. Returns -1 when no triple covers ch, so
     * callers must check for a negative index before using it.
     */
    private static int findRangeIndex(short[] ranges, char ch) {
        int k = 0;
        while (k < ranges[24]) {
            int base = k * 3;
            if (ch >= ranges[base] && ch <= ranges[base + 1]) {
                return k;
            }
            k++;
        }
        return -1;
    }

    /**
     * Returns -1 when the char lies outside every range of the font's glyph set, which is chosen
     * by byte 13.
     */
    private static final int getGlyph(int font, char ch) {
        byte setIdx = fontData[font][13];
        int idx;
        short[] ranges;
        if ((idx = findRangeIndex(ranges = AppTHQsusi.glyphRanges[setIdx], ch)) >= 0) {
            return glyphIndices[setIdx][ranges[idx * 3 + 2] + ch - ranges[idx * 3]];
        }
        return -1;
    }

    /**
     * Only chars within ranges[25]..ranges[26] of the glyph set have a width; all others give 0. A
     * non-zero byte 12 adds a per-char offset on top of the sprite width.
     */
    private static final int getBitmapCharWidth(int font, char ch) {
        byte[] w = fontData[font];
        short[] ranges = AppTHQsusi.glyphRanges[w[13]];
        short[] ranges2 = widthRanges[font];
        if (ch >= ranges[25] && ch <= ranges[26]) {
            int idx;
            if (w[12] != 0 && (idx = findRangeIndex(ranges2, ch)) >= 0) {
                return glyphWidths[font][ranges2[idx * 3 + 2] + ch - ranges2[idx * 3]] - w[1] + getSpriteWidth(readGlyphSprite(w));
            }
            return getSpriteWidth(readGlyphSprite(w));
        }
        return 0;
    }

    /**
     * A negative byte 2 means the sprite width is used for chars outside the bitmap range.
     */
    private static final int getCharSpacing(int font, char ch) {
        byte[] w = fontData[font];
        short[] ranges = AppTHQsusi.glyphRanges[w[13]];
        if (ch >= ranges[25] && ch <= ranges[26]) {
            return w[1] - getSpriteWidth(readGlyphSprite(w));
        }
        byte spacing;
        if ((spacing = w[2]) < 0) {
            return getSpriteWidth(readGlyphSprite(w));
        }
        return w[2];
    }

    /**
     * Sums widths from the last char back to the first. text must be a String or a char[];
     * anything else throws ClassCastException. '|' adds no width.
     */
    private static final int measureBitmapText(int font, Object text, int start, int len) {
        if (len == 0) {
            return 0;
        }
        int width = 0;
        String str = null;
        char[] chars = null;
        if (text instanceof String) {
            str = (String) text;
        } else {
            chars = (char[]) text;
        }
        int lastIdx = -1;
        int k = len - 1;
        while (k >= 0) {
            char ch;
            if ((ch = str != null ? str.charAt(start + k) : chars[start + k]) != '|') {
                if (ch == '}') {
                    // Markup between '{' and '}' takes no width
                    char ch2;
                    do {
                        k--;
                    } while ((ch2 = str != null ? str.charAt(start + k) : chars[start + k]) != '{' && k >= 0);
                    k--;
                    continue;
                } else if (ch == '\u00ad' || ch == '\u200b') {
                    k--;
                    continue;
                } else if (lastIdx == -1) {
                    lastIdx = k;
                }
                width += getBitmapCharWidth(font, ch);
                if (k < lastIdx) {
                    width += getCharSpacing(font, ch);
                }
                k--;
            } else {
                k--;
            }
        }
        return width;
    }

    /**
     * Sprite height plus the padding bytes 3 and 4.
     */
    private static final int getLineHeight(int font) {
        byte[] bytes;
        return getSpriteHeight(readGlyphSprite(bytes = fontData[font])) + bytes[3] + bytes[4];
    }

    /**
     * Steps viewedFont through 0..5 to the next bitmap font whose two images are both present, and
     * collects its drawable chars into fontCharset. Past 5 it resets viewedFont to -1 and clears
     * the charset. The recursion is at most six levels deep.
     */
    private static void selectNextFont() {
        viewedFont++;
        viewerPage = 0;
        if (viewedFont >= 6) {
            viewedFont = -1;
            fontCharset = null;
            requestRedraw(true);
            return;
        }
        byte flag;
        if ((flag = fontData[viewedFont][0]) == 1 && getPartImage(readGlyphSprite(fontData[viewedFont]), 0) != null && getPartImage(readOverlaySprite(fontData[viewedFont]), 0) != null) {
            short[] ranges = AppTHQsusi.glyphRanges[fontData[viewedFont][13]];
            StringBuffer buffer = new StringBuffer();
            int k = 0;
            while (k < ranges[24]) {
                for (int code = ranges[k * 3]; code <= ranges[k * 3 + 1]; code++) {
                    int glyph;
                    // Chars whose advance is -1 (no range) or -2 are left out of the charset.
                    if ((glyph = getGlyph(viewedFont, (char) code)) != -1 && glyph != -2) {
                        buffer.append((char) code);
                    }
                }
                k++;
            }
            fontCharset = buffer.toString();
        } else {
            selectNextFont();
        }
    }

    /**
     * Reports one direction at a time, in the priority up, down, left, right. The results are the
     * bit values 1, 4, 8 and 2, or 0 when none is held.
     */
    static final int getKeyState() {
        if (isUpHeld(false)) {
            return 1;
        }
        if (isDownHeld(false)) {
            return 4;
        }
        if (isLeftHeld(false)) {
            return 8;
        }
        if (isRightHeld(false)) {
            return 2;
        }
        return 0;
    }

    /**
     * Key codes -127..127 map onto 256 bits in 32 bytes through key & 255, so negative codes use
     * the upper half. For example, -1 is byte 31 bit 7 and 53 is byte 6 bit 5. Codes outside that
     * range are never reported as set.
     */
    private static boolean isKeyBitSet(int key) {
        if (key >= -127 && key <= 127) {
            if ((keyBits[(key & 255) >> 3] & 1 << (key & 7)) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void clearKeyBits() {
        int idx = 32;
        while (--idx >= 0) {
            keyBits[idx] = 0;
        }
    }

    static final int getPressTime(int key, int index) {
        int now = timer.getElapsed();
        int lastX = lastPressTime;
        int lastY = lastReleaseTime;
        if (key == lastX && (lastX < lastY || now - lastX < 800)) {
            return -lastX;
        }
        return lastX;
    }

    /**
     * Records the press in the key bitsets and action masks. It then handles the soft keys, the
     * '*' digits '#' code entry, list cursor movement and slot dispatch, all under lock so the
     * bitsets change as a unit.
     */
    static final void onKeyPressed(int key) {
        boolean moved;
        synchronized (lock) {
            if (key == 0) {
                return;
            }
            lastPressTime = timer.getElapsed();
            int idx;
            int bit;
            if (key >= -127 && key <= 127) {
                idx = (key & 255) >> 3;
                bit = key & 7;
                // keyPressLatch latches the press, keyBits shows the key as down, and any pending
                // release in keyReleaseLatch is dropped.
                keyPressLatch[idx] |= 1 << bit;
                keyBits[idx] |= 1 << bit;
                keyReleaseLatch[idx] &= ~(1 << bit);
            }
            int code = key;
            boolean handled;
            // While playing, every key is consumed here; only -6 has an effect, calling pauseGame.
            if (isPaused()) {
                if (code == -6) {
                    resumeGame(false);
                    if (screenId == 53) {
                        refillBackground = true;
                    }
                }
                handled = true;
            } else {
                handled = code == -6 ? runSoftKey(0) ? true : runSoftKey(5) : (code == -7 ? runSoftKey(1) ? true : runSoftKey(3) : (code == 0 ? runSoftKey(3) : false));
            }
            if (handled) {
                return;
            }
            int action;
            // The 8 returned by mapKeyToAction is discarded and 8 is given only to the right key,
            // so action bit 8 always means right.
            if ((action = mapKeyToAction(code)) == 8) {
                action = 0;
            }
            if (isFireKey(code)) {
                action = 8;
            }
            if (action != 0) {
                // Uses the same latch scheme per action bit as the raw key bitsets.
                actionPressLatch |= 1L << action;
                actionsHeld |= 1L << action;
                actionReleaseLatch &= ~(1L << action);
            }
            // '*' starts a code, digits are collected one per nibble, '#' submits it
            int keyCopy = code;
            if (keyCopy == Canvas.KEY_STAR) {
                keySequence = 0;
            } else if (keyCopy == Canvas.KEY_POUND) {
                int seq = keySequence;
                if (cheatEnabled) {
                    boolean handledCheat = true;
                    switch (seq) {
                        case 4369:
                            processCells((byte) 127, (byte) 8, false, true, -1, false);
                            break;
                        case 9256:
                            for (int k = 0; k < recipeCount; k++) {
                                lockedRecipes = setBit(lockedRecipes, k, false);
                            }
                            for (int k = 0; k < challengeCount; k++) {
                                lockedChallenges = setBit(lockedChallenges, k, false);
                            }
                            break;
                        case 9828:
                            canMove = true;
                            break;
                        case 10386:
                            for (int k = 0; k < recipeCount; k++) {
                                knownRecipes = setBit(knownRecipes, k, true);
                            }
                            for (int k = 0; k < challengeCount; k++) {
                                ownedChallenges = setBit(ownedChallenges, k, true);
                            }
                            break;
                        case 13110:
                            for (int k = 0; k < stationsDone.length; k++) {
                                stationsDone[k] = true;
                            }
                            break;
                        case 13112:
                            if (gameMode == 5) {
                                currentWorld = 14;
                                pendingCommand = 74;
                            }
                            break;
                        case 13428:
                            gold += 9999;
                            break;
                        case 13939:
                            cheatCatches = true;
                            cheatCatchIndex = -1;
                            break;
                        case 17192:
                            playerHp = playerMaxHp;
                            break;
                        case 18035:
                            if (gameMode != 0 && gameMode != 5) {
                                playerHp = 0;
                                checkBattleEnd();
                            }
                            break;
                        case 18758:
                            if (gameMode != 0 && gameMode != 5) {
                                if (gameMode != 4) {
                                    opponentHp = 0;
                                    checkBattleEnd();
                                    break;
                                }
                                queueBattleEnd();
                            }
                            break;
                        case 25496:
                            if (gameMode == 5) {
                                currentWorld++;
                                pendingCommand = 74;
                            }
                            break;
                        case 29491:
                            for (int k = 1; k < 8; k++) {
                                addColour(k, 1);
                            }
                            break;
                        case 30822:
                            canPlaceAny();
                            break;
                        case 33826:
                            for (int k = 1; k < 8; k++) {
                                addColour(k, 999);
                            }
                            setState(12, 0);
                            break;
                        case 34356:
                            goldUnlocked = true;
                            break;
                        case 34420:
                            canJump = true;
                            break;
                        default:
                            if (gameMode != 0 && gameMode != 5) {
                                // A high byte of 0x87 selects "87xy", where xy is a two-digit
                                // number; xy - 1 is used as an index below recipeCount. For example,
                                // *8705# shows entry 4.
                                if ((seq & 65280) == 34560) {
                                    int n = ((seq >> 4 & 15) * 10 + (seq & 15)) - 1;
                                    if (n >= 0 && n < recipeCount) {
                                        showInfo(n);
                                    }
                                    break;
                                }
                                // "10xy" with xy from 1 to 9 replaces the tile under the cursor
                                // with that tile type.
                                if ((seq & 65280) == 4096) {
                                    int n;
                                    if ((n = (seq >> 4 & 15) * 10 + (seq & 15)) > 0 && n < 10) {
                                        int col = cursorCol;
                                        int row = cursorRow;
                                        clearTile(col, row);
                                        placeTile((byte) n, col, row, true);
                                    }
                                    break;
                                }
                            }
                            // "99xy" in state 5, with xy from 1 to 15, sets currentWorld to xy - 2
                            // and targets screen 78.
                            if (gameMode == 5 && (seq & 65280) == 39168) {
                                int n = ((seq >> 4 & 15) * 10 + (seq & 15)) - 1;
                                if (n >= 0 && n < 15) {
                                    currentWorld = n - 1;
                                    pendingCommand = 78;
                                }
                                break;
                            }
                            handledCheat = false;
                            break;
                    }
                    hasCheat |= handledCheat;
                }
                // These codes work without cheatEnabled and never set hasCheat.
                if (keySequence == 2168) {
                    if (testBuffer == null) {
                        testBuffer = new byte[2048];
                    } else {
                        testBuffer = null;
                    }
                    testToggleTime = timer.getElapsed();
                    requestRedraw(true);
                } else if (keySequence == 1927 && currentLocale != null) {
                    checkTexts();
                } else if (keySequence == 872) {
                    selectNextFont();
                } else if (keySequence == 13954) {
                    viewerPage++;
                } else if (keySequence == 13960) {
                    viewerPage--;
                }
                // Shifting -1 keeps the high bits set, so later digits cannot match a code until
                // '*' resets the sequence.
                keySequence = -1;
            } else if (keyCopy >= Canvas.KEY_NUM0 && keyCopy <= Canvas.KEY_NUM9) {
                // Each digit fills one nibble, so the code reads as the hex form of the typed
                // digits; e.g. *1111# gives 0x1111 = 4369.
                keySequence = (keySequence << 4) | keyCopy - Canvas.KEY_NUM0;
            }
            if (activatePending()) {
                return;
            }
            // When menuSize is non-zero, screens 4, 29-31, 39 and 93 move their index in
            // listIndices from directional input. A change there ends the handling of the key.
            if (menuSize != 0) {
                int before;
                int after = before = listIndices[screenId];
                switch (screenId) {
                    case 4:
                        after = nextCursorIndex(listIndices[screenId], menuSize, true);
                        break;
                    case 29:
                    case 30:
                    case 31:
                    case 39:
                    case 93:
                        after = prevCursorIndex(listIndices[screenId], menuSize, true);
                        break;
                }
                if (after != before) {
                    setListIndex(after);
                    moved = true;
                } else {
                    moved = false;
                }
            } else {
                moved = false;
            }
            if (moved) {
                return;
            }
            if (action != 0) {
                int act = action;
                if ((action == 8 && activateSoftKey(5) ? true : (act == -8 && activateSoftKey(4) ? true : handleAction(-act)))) {
                    return;
                }
            }
            handleAction(65);
        }
    }

    /**
     * If the press was latched in keyPressLatch, the release is only recorded in keyReleaseLatch and the key
     * stays set in keyBits, so a tap shorter than one poll is still seen. Otherwise the bit is
     * cleared at once.
     */
    static final void onKeyReleased(int key) {
        synchronized (lock) {
            if (key == 0) {
                return;
            }
            lastReleaseTime = timer.getElapsed();
            int idx;
            int bit;
            if (key >= -127 && key <= 127) {
                idx = (key & 255) >> 3;
                bit = key & 7;
                if ((keyPressLatch[idx] & 1 << bit) != 0) {
                    keyReleaseLatch[idx] |= 1 << bit;
                } else {
                    keyBits[idx] &= ~(1 << bit);
                }
            }
            int action;
            if ((action = mapKeyToAction(key)) == 8) {
                action = 0;
            }
            if (isFireKey(key)) {
                action = 8;
            }
            if (action != 0) {
                // The same rule applies to action bits: a latched action keeps its actionsHeld bit
                // and is marked as released in actionReleaseLatch.
                if ((actionPressLatch & 1L << action) != 0L) {
                    actionReleaseLatch |= 1L << action;
                } else {
                    actionsHeld &= ~(1L << action);
                }
            }
        }
    }

    /**
     * Keeps pos within 0..max-1 by wrapping or clamping. For example, max 5, pos 4 and delta +1
     * give 0 with wrap and 4 without. Any move clears actionsHeld and the key bits, so one press
     * moves one step.
     */
    private static int moveCursor(int pos, int max, boolean wrap, int delta) {
        if (delta != 0) {
            pos += delta;
            max--;
            if (pos < 0) {
                pos = wrap ? max : 0;
            }
            if (pos > max) {
                pos = wrap ? 0 : max;
            }
            actionsHeld = 0L;
            clearKeyBits();
        }
        return pos;
    }

    private static int nextCursorIndex(int pos, int max, boolean wrap) {
        return moveCursor(pos, max, true, keyDeltaY(getKeyState()));
    }

    private static int prevCursorIndex(int pos, int max, boolean wrap) {
        return moveCursor(pos, max, true, keyDeltaX(getKeyState()));
    }

    /**
     * Soft keys -6 and -7 give no action, while -5 and 0 give 8, which callers drop. Codes -1..-4
     * map to fixed game actions; all other codes go to the canvas.
     */
    private static int mapKeyToAction(int key) {
        if (key == 0) {
            return 8;
        }
        if (key == -6) {
            return 0;
        }
        if (key == -7) {
            return 0;
        }
        if (key == -5) {
            return 8;
        }
        if (key == -1) {
            return 1;
        }
        if (key == -2) {
            return 6;
        }
        if (key == -3) {
            return 2;
        }
        if (key == -4) {
            return 5;
        }
        return ((FullCanvas) canvas).getGameAction(key);
    }

    /**
     * Loads record 1 of the store "susi" + name into readBuffer and decodes it by name. A missing
     * or empty store, or any exception, passes name to runCommand instead. openRecordStore with
     * false throws rather than returning null when the store is absent, so that case ends in the
     * catch.
     */
    private static void loadSaveRecord(String name) {
        String recordName = new StringBuffer().append("susi").append(name).toString();
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore(recordName, false)) == null) {
                runCommand(name);
                return;
            }
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                runCommand(name);
                return;
            }
            // getRecord throws when the record is longer than readBuffer, and the catch covers
            // that case too.
            store.getRecord(1, readBuffer, 0);
            byte[] bytes = readBuffer;
            if (name.equals("la")) {
                languageIndex = bytes[0];
            } else if (name.equals("gd")) {
                // "gd" layout: 6 booleans, 7 ints, challengeCount bytes, 3 ints, a boolean, 2
                // ints, 64 visibility booleans, 2 booleans and a volume byte. Ints are 4 bytes
                // each, and the order must match the order in which the record was written.
                int offset = 0;
                flagK = readBoolean(bytes, offset);
                offset++;
                flagJ = readBoolean(bytes, offset);
                offset++;
                canMove = readBoolean(bytes, offset);
                offset++;
                canJump = readBoolean(bytes, offset);
                offset++;
                goldUnlocked = readBoolean(bytes, offset);
                offset++;
                challengeIntroShown = readBoolean(bytes, offset);
                offset++;
                gold = readInt(bytes, offset);
                offset += 4;
                experience = readInt(bytes, offset);
                offset += 4;
                playerLevel = readInt(bytes, offset);
                offset += 4;
                lockedRecipes = readInt(bytes, offset);
                offset += 4;
                knownRecipes = readInt(bytes, offset);
                offset += 4;
                lockedChallenges = readInt(bytes, offset);
                offset += 4;
                ownedChallenges = readInt(bytes, offset);
                offset += 4;
                int idx = 0;
                while (idx < challengeCount) {
                    challengeBests[idx] = bytes[offset];
                    idx++;
                    offset++;
                }
                currentWorld = readInt(bytes, offset);
                offset += 4;
                colSeedA = readInt(bytes, offset);
                offset += 4;
                timedWins = readInt(bytes, offset);
                offset += 4;
                introPlayed = readBoolean(bytes, offset);
                offset++;
                bestCatch = readInt(bytes, offset);
                offset += 4;
                savedMapX = readInt(bytes, offset);
                offset += 4;
                int flagIdx = 0;
                while (flagIdx < 64) {
                    stationsDone[flagIdx] = readBoolean(bytes, offset);
                    flagIdx++;
                    offset++;
                }
                flagH = readBoolean(bytes, offset);
                offset++;
                hasCheat = readBoolean(bytes, offset);
                offset++;
                setChannelVolume(bytes[offset]);
            } else if (name.equals("susigf")) {
                // "susigf" layout: 13 ints, a boolean, a 7x7 tile grid stored row by row, then 3
                // groups of one offset and 7 values.
                int offset = 0;
                stationOpponent = readInt(bytes, offset);
                offset += 4;
                stationColumn = readInt(bytes, offset);
                offset += 4;
                xpLevel = readInt(bytes, offset);
                offset += 4;
                goldLevel = readInt(bytes, offset);
                offset += 4;
                xpLevelCounter = readInt(bytes, offset);
                offset += 4;
                goldLevelCounter = readInt(bytes, offset);
                offset += 4;
                playerMoves = readInt(bytes, offset);
                offset += 4;
                opponentMoves = readInt(bytes, offset);
                offset += 4;
                playerHp = readInt(bytes, offset);
                offset += 4;
                opponentHp = readInt(bytes, offset);
                offset += 4;
                battleState = readInt(bytes, offset);
                offset += 4;
                previousBattleState = readInt(bytes, offset);
                offset += 4;
                recipeSlotCount = readInt(bytes, offset);
                offset += 4;
                playersTurn = readBoolean(bytes, offset);
                offset++;
                int row = 0;
                while (row < 7) {
                    for (int col = 0; col < 7; col++) {
                        setTileType(bytes[offset], col, row);
                        offset++;
                    }
                    row++;
                }
                int idx = 0;
                while (idx < 3) {
                    slotRecipes[idx] = readInt(bytes, offset);
                    offset += 4;
                    for (int col2 = 0; col2 < 7; col2++) {
                        slotColours[idx][col2] = readInt(bytes, offset);
                        offset += 4;
                    }
                    idx++;
                }
                // locked is set only after a complete "susigf" read.
                savedBattleLoaded = true;
            }
            store.closeRecordStore();
            return;
        } catch (Exception ex) {
            try { store.closeRecordStore(); } catch (Exception e) {}
            runCommand(name);
            return;
        }
    }

  
  // Serializes the named record into the record buffer and stores it as record 1 of its record store.
  private static void saveRecord(String name) {
    String storeName = new StringBuffer().append("susi").append(name).toString();
    RecordStore store = null;
    try {
      byte[] buffer = readBuffer;
      int length;
      if (name.equals("la")) {
        length = 0;
        buffer[length++] = (byte)languageIndex;
      } else if (name.equals("gd")) {
        int offset = 0;
        offset = writeBoolean(buffer, offset, flagK);
        offset = writeBoolean(buffer, offset, flagJ);
        offset = writeBoolean(buffer, offset, canMove);
        offset = writeBoolean(buffer, offset, canJump);
        offset = writeBoolean(buffer, offset, goldUnlocked);
        offset = writeBoolean(buffer, offset, challengeIntroShown);
        offset = writeInt(buffer, offset, gold);
        offset = writeInt(buffer, offset, experience);
        offset = writeInt(buffer, offset, playerLevel);
        offset = writeInt(buffer, offset, lockedRecipes);
        offset = writeInt(buffer, offset, knownRecipes);
        offset = writeInt(buffer, offset, lockedChallenges);
        offset = writeInt(buffer, offset, ownedChallenges);
        // The number of entry bytes depends on challengeCount, so every field after them shifts; a
        // reader must know the same count to find those fields.
        for (int index = 0; index < challengeCount; index++)
          offset = writeByte(buffer, offset, challengeBests[index]); 
        offset = writeInt(buffer, offset, currentWorld);
        offset = writeInt(buffer, offset, colSeedA);
        offset = writeInt(buffer, offset, timedWins);
        offset = writeBoolean(buffer, offset, introPlayed);
        offset = writeInt(buffer, offset, bestCatch);
        offset = writeInt(buffer, offset, savedMapX);
        for (int index = 0; index < 64; index++)
          offset = writeBoolean(buffer, offset, stationsDone[index]); 
        offset = writeBoolean(buffer, offset, flagH);
        offset = writeBoolean(buffer, offset, hasCheat);
        // writeByte returns the offset after the byte, so the trailing settings byte is counted in
        // the record length.
        length = writeByte(buffer, offset, (byte)channelLevel[1]);
      } else if (name.equals("susigf")) {
        int offset = 0;
        offset = writeInt(buffer, offset, stationOpponent);
        offset = writeInt(buffer, offset, stationColumn);
        offset = writeInt(buffer, offset, xpLevel);
        offset = writeInt(buffer, offset, goldLevel);
        offset = writeInt(buffer, offset, xpLevelCounter);
        offset = writeInt(buffer, offset, goldLevelCounter);
        offset = writeInt(buffer, offset, playerMoves);
        offset = writeInt(buffer, offset, opponentMoves);
        offset = writeInt(buffer, offset, playerHp);
        offset = writeInt(buffer, offset, opponentHp);
        offset = writeInt(buffer, offset, battleState);
        offset = writeInt(buffer, offset, previousBattleState);
        offset = writeInt(buffer, offset, recipeSlotCount);
        offset = writeBoolean(buffer, offset, playersTurn);
        // The 7x7 grid is written row by row, calling getTileType with column first.
        for (int row = 0; row < 7; row++) {
          for (int column = 0; column < 7; column++)
            offset = writeByte(buffer, offset, (byte)getTileType(column, row)); 
        } 
        // Each of the 3 groups is its total followed by its 7 values, 32 bytes per group.
        for (int group = 0; group < 3; group++) {
          offset = writeInt(buffer, offset, slotRecipes[group]);
          for (int index = 0; index < 7; index++)
            offset = writeInt(buffer, offset, slotColours[group][index]); 
        } 
        length = offset;
      } else {
        length = 0;
      } 
      // The record store is created on first use, so the first save adds the record (which RMS
      // numbers 1) and every later save overwrites record 1 in place.
      if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0) {
        store.addRecord(readBuffer, 0, length);
      } else {
        store.setRecord(1, readBuffer, 0, length);
      } 
      store.closeRecordStore();
    } catch (Exception exception) {
      try { store.closeRecordStore(); } catch (Exception e) {}
    }
  }

  
  private static boolean readBoolean(byte[] data, int offset) {
    if (data[offset] != 0)
      return true; 
    return false;
  }

  
  private static byte readByte(byte[] data, int offset) {
    return data[offset];
  }

  
  private static int readInt(byte[] data, int offset) {
    // Big-endian; the unmasked first byte only fills the top 8 bits, so bytes FF 00 00 01 give
    // -16777215.
    return data[offset] << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
  }

  
  private static short readShort(byte[] data, int offset) {
    // Signed, so FF FE gives -2, where readUnsignedShort gives 65534.
    return (short)(data[offset] << 8 | data[offset + 1] & 0xFF);
  }

  
  private static int readUnsignedShort(byte[] data, int offset) {
    return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
  }

  
  private static int writeBoolean(byte[] data, int offset, boolean value) {
    data[offset++] = (byte)(value ? 1 : 0);
    return offset;
  }

  
  private static int writeByte(byte[] data, int offset, int value) {
    data[offset++] = (byte)value;
    return offset;
  }

  
  private static int writeInt(byte[] data, int offset, int value) {
    data[offset++] = (byte)(value >> 24);
    data[offset++] = (byte)(value >> 16);
    data[offset++] = (byte)(value >> 8);
    data[offset++] = (byte)value;
    return offset;
  }

  
  // Tables are stored column by column; each column has its own byte width and the first byte is signed.
  private static int readPackedValue(int table, int row, int column) {
    byte[] data = tableData[table];
    int rowCount = rowCounts[table] & 0xFFFF;
    byte size = columnWidths[table][column];
    int offset = 0;
    // Columns are stored one after another, so a column starts after all rows of the earlier ones;
    // with 10 rows and earlier column widths 1 and 2, column 2 starts at byte 30.
    for (int previous = 0; previous < column; previous++)
      offset += rowCount * columnWidths[table][previous]; 
    int position = offset + row * size;
    int value = 0;
    for (int index = 0; index < size; index++) {
      int part = data[position + index];
      // Only the first byte keeps its sign, so a 2-byte cell 0xFF 0x10 reads as -240.
      if (index > 0)
        part &= 0xFF; 
      value = value << 8 | part;
    } 
    return value;
  }

  
  /**
   * Fixed point with 12 fraction bits: 1 becomes 4096.
   */
  static final int toFixed(int value) {
    return value << 12;
  }

  
  private static int fixedMul(int first, int second) {
    // The product is formed in a long so large operands don't overflow before the shift; 2.0 * 1.5
    // is 8192 * 6144 >> 12 = 12288.
    return (int)((long)first * second >> 12);
  }

  
  private static Image loadImage(String path) {
    try {
      return Image.createImage(path);
    } catch (Exception exception) {
      return null;
    } 
  }

  
  private static void drawImageDirect(Graphics graphics, Image image, int x, int y, int anchor, int manipulation) {
    DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, anchor, manipulation);
  }

  
  // Builds an RGB image from palette indices, applying rotation (bits 0-1) and vertical (bit 3) and horizontal (bit 2) mirroring.
  private static Image createIndexedImage(byte[] pixels, int width, int height, byte[] palette, byte[] alpha, int transform) {
    int[] rgb = pixelBuffer;
    int alphaCount = 0;
    // The alpha table starts with a 4-byte big-endian count; the per-index alpha bytes begin at
    // offset 8.
    if (alpha != null)
      alphaCount = (alpha[0] & 0xFF) << 24 | (alpha[1] & 0xFF) << 16 | (alpha[2] & 0xFF) << 8 | alpha[3] & 0xFF; 
    boolean rotated = (transform & 0x3) == 1 || (transform & 0x3) == 3;
    int outWidth = rotated ? height : width;
    int outHeight = rotated ? width : height;
    byte[] source;
    // An untransformed image reads the source pixels directly without a copy.
    if (transform == 0) {
      source = pixels;
    } else {
      byte[] transformed = new byte[width * height];
      switch (transform & 0x3) {
        // Source (x, y) goes to row outHeight-x-1, column y, so the top-right pixel lands at the
        // top-left; a 4x2 image becomes 2x4.
        case 1:
          for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++)
              transformed[(outHeight - x - 1) * outWidth + y] = pixels[y * width + x]; 
          } 
          break;
        case 2:
          for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++)
              transformed[(height - y - 1) * width + (width - x - 1)] = pixels[y * width + x]; 
          } 
          break;
        case 3:
          // Source (x, y) goes to row x, column outWidth-y-1, so the top-left pixel lands at the
          // top-right.
          for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++)
              transformed[x * outWidth + (outWidth - y - 1)] = pixels[y * width + x]; 
          } 
          break;
        default:
          System.arraycopy(pixels, 0, transformed, 0, width * height);
          break;
      } 
      // Both mirrors work in output coordinates, after the rotation.
      if ((transform & 0x8) != 0) {
        int half = outHeight >> 1;
        for (int x = 0; x < outWidth; x++) {
          for (int y = 0; y < half; y++) {
            int top = y * outWidth + x;
            int bottom = (outHeight - y - 1) * outWidth + x;
            byte swap = transformed[top];
            transformed[top] = transformed[bottom];
            transformed[bottom] = swap;
          } 
        } 
      } 
      if ((transform & 0x4) != 0) {
        int half = outWidth >> 1;
        for (int y = 0; y < outHeight; y++) {
          for (int x = 0; x < half; x++) {
            int left = y * outWidth + x;
            int right = y * outWidth + outWidth - x - 1;
            byte swap = transformed[left];
            transformed[left] = transformed[right];
            transformed[right] = swap;
          } 
        } 
      } 
      source = transformed;
    } 
    for (int y = 0; y < outHeight; y++) {
      for (int x = 0; x < outWidth; x++) {
        int rowStart = y * outWidth;
        int index = source[rowStart + x] & 0xFF;
        int alphaIndex = index + 8;
        int paletteIndex = index * 3;
        // Indices below the alpha count take their own alpha; otherwise index 0 is fully
        // transparent and all other indices are opaque (0xFF000000).
        rgb[rowStart + x] = ((index < alphaCount) ? ((alpha[alphaIndex] & 0xFF) << 24) : ((index == 0) ? 0 : -16777216)) | (palette[paletteIndex] & 0xFF) << 16 | (palette[paletteIndex + 1] & 0xFF) << 8 | palette[paletteIndex + 2] & 0xFF;
      } 
    } 
    // pixelBuffer is shared and must hold at least outWidth * outHeight entries.
    return Image.createRGBImage(pixelBuffer, outWidth, outHeight, true);
  }

  
  static final void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
    int color;
    // Drawing is opaque unless the color's RGB equals translucentColor's, in which case
    // translucentColor's alpha is used.
    if (((color = graphics.getColor() | 0xFF000000) & 0xFFFFFF) == (translucentColor & 0xFFFFFF))
      color = translucentColor; 
    DirectUtils.getDirectGraphics(graphics).fillTriangle(x1, y1, x2, y2, x3, y3, color);
  }

  
  private void changeLanguage(int index) {
    // Language data is reloaded and the text cache cleared only when a language was already set;
    // the first choice just sets and saves it.
    boolean firstSelection = (currentLocale == null);
    setLanguage(index);
    saveRecord("la");
    if (!firstSelection) {
      closeLanguageData();
      loadStringIndex();
      for (int i = 0; i < 513; i++)
        stringTable[i] = null; 
      System.gc();
    } 
  }

  
  private static String getText(int id) {
    int language;
    if (currentLocale == null) {
      language = 0;
    } else {
      language = indexOfItem("en,de,es,fr,it", currentLocale);
    } 
    // Each text holds one comma-separated entry per language in the order en,de,es,fr,it; with no
    // language set the first entry is used.
    return splitField(labels[id], language, ',');
  }

  
  private static String getLanguageName(int index) {
    return splitField("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", indexOfItem("en,de,es,fr,it", splitField(languageCodes, index, ',')), ',');
  }

  
  private static int indexOfItem(String list, String item) {
    int count = countItems(list);
    for (int i = 0; i < count; i++) {
      if (splitField(list, i, ',').equals(item))
        return i; 
    } 
    return -1;
  }

  
  private static int countItems(String list) {
    int count = 0;
    int position = -1;
    // Every comma found, except one at position 0, counts, plus one for the final search that
    // returns -1; "en,de,es,fr,it" counts 5.
    do {
      if ((position = list.indexOf(",", position + 1)) != 0)
        count++; 
    } while (position != -1);
    return count;
  }

  
  private static void detectLanguage() {
    String locale;
    if ((locale = getLocaleLanguage()) != null)
      for (int i = 0; i < languageCount; i++) {
        if (splitField(languageCodes, i, ',').equals(locale)) {
          setLanguage(i);
          return;
        } 
      }  
    // -1 marks that no device language matched the available ones.
    languageIndex = -1;
  }

  
  private static String getLocaleLanguage() {
    String locale = null;
    try {
      locale = System.getProperty("microedition.locale");
    } catch (Exception exception) {}
    if (locale != null && !locale.equals("")) {
      int separator;
      // The region part is dropped, so "de-DE" or "de_DE" becomes "de".
      if ((separator = locale.indexOf('-')) == -1)
        separator = locale.indexOf('_'); 
      if (separator != -1)
        locale = locale.substring(0, separator); 
      if (!locale.equals("") && "en,de,es,fr,it".indexOf(locale) != -1) {
        if (locale.equals("ml"))
          locale = "en"; 
        return locale;
      } 
    } 
    return null;
  }

  
  // Selects a language, wrapping around at both ends of the list.
  private static void setLanguage(int index) {
    // Wraps by one step only: -1 selects the last language and languageCount selects the first.
    if (index < 0)
      index = languageCount - 1; 
    if (index >= languageCount)
      index = 0; 
    languageIndex = index;
    currentLocale = splitField(languageCodes, languageIndex, ',');
  }

  
  static final void saveClip(Graphics graphics) {
    savedClipX = graphics.getClipX();
    savedClipY = graphics.getClipY();
    savedClipWidth = graphics.getClipWidth();
    savedClipHeight = graphics.getClipHeight();
  }

  
  static final void restoreClip(Graphics graphics) {
    setClip(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
  }

  
  static void setClip(Graphics graphics, int x, int y, int width, int height) {
    graphics.setClip(x, y, width, height);
  }

  
  static final void clipRect(Graphics graphics, int x, int y, int width, int height) {
    graphics.clipRect(x, y, width, height);
  }

  
  private static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
    graphics.drawLine(x1, y1, x2, y2);
  }

  
  static final void setColor(Graphics graphics, int color) {
    graphics.setColor(color);
  }

  
  private static void drawRect(Graphics graphics, int x, int y, int width, int height) {
    graphics.drawRect(x, y, width, height);
  }

  
  static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
    // Sizes of zero or less draw nothing.
    if (width > 0 && height > 0)
      graphics.fillRect(x, y, width, height); 
  }

  
  static final void drawOval(Graphics graphics, int x, int y, int width, int height) {
    graphics.drawArc(x, y, width, height, 0, 360);
  }

  
  private static void fillOval(Graphics graphics, int x, int y, int width, int height) {
    graphics.fillArc(x, y, width, height, 0, 360);
  }

  
  static final void drawArc(Graphics graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
    graphics.drawArc(x, y, width, height, startAngle, arcAngle);
  }

  
  private static void drawHorizontalLine(Graphics graphics, int x1, int y, int x2) {
    graphics.drawLine(x1, y, x2, y);
  }

  
  static final void drawVerticalLine(Graphics graphics, int x, int y1, int y2) {
    graphics.drawLine(x, y1, x, y2);
  }

  
  private static int rgb(int red, int green, int blue) {
    return red << 16 | green << 8 | blue;
  }

  
  // Linear blend of two colors, amount in 0..256.
  static final int blendColor(int from, int to, int amount) {
    // Red and blue are blended together in one int, since green's masked-out gap keeps them apart,
    // and green separately; blending 0x000000 to 0xFF00FF at 128 gives 0x7F007F.
    return (from & 0xFF00FF) + (((to & 0xFF00FF) - (from & 0xFF00FF)) * amount >> 8) & 0xFF00FF | (from & 0xFF00) + (((to & 0xFF00) - (from & 0xFF00)) * amount >> 8) & 0xFF00;
  }

  
  private static Control getActiveControl() {
    int entry;
    // Column 2 of table 0 holds a type in the low byte, where 1 marks a control, and the control
    // slot in the next byte.
    if (((entry = readPackedValue(0, screenId, 2)) & 0xFF) != 1)
      return null; 
    return controls[entry >> 8 & 0xFF];
  }

  
  private static void registerControl(Control control, int slot, long time, int value, int unused, int parameter) {
    // The third configure argument is always 0, and the unused argument is ignored.
    control.configure(time, value, 0, parameter);
    controls[slot] = control;
  }

  
  private static void drawWrappedText(Graphics graphics, int x, int y, int width, int height, String text, int font, int fontStyle, int anchor) {
    drawWrappedText(graphics, 0, y, width, height, text, font, fontStyle, anchor, true);
  }

  
  static final void drawWrappedText(Graphics graphics, int x, int y, int width, int height, String text, int font, int fontStyle, int anchor, boolean checkFormatting) {
    boolean formatted = false;
    if (checkFormatting)
      formatted = hasSoftHyphen(text); 
    int totalHeight = layoutLines(width, height, text, font, fontStyle);
    int start = 0;
    int currentFont = -1;
    short lineLength;
    for (int line = 0; line < 20 && (lineLength = lineLengths[line]) >= 0; line++) {
      // The font is resolved again at each line start because formatting codes may switch it.
      int lineHeight = getFontHeight(currentFont = pickFont(currentFont, text, start, font, fontStyle));
      // The vertical offset is applied once, before the first line: with height 100, total 40 and
      // line height 20, bit 0x2 moves y down by 50 - 20 + 10 = 40.
      if (line == 0)
        if ((anchor & 0x2) != 0) {
          y = y + (height >> 1) - (totalHeight >> 1) + (lineHeight >> 1);
        } else if ((anchor & 0x20) != 0) {
          y = y + height - totalHeight + lineHeight;
        }  
      drawWrappedText(graphics, currentFont, text, start, lineLength, -1, x, y, anchor, formatted, width);
      y += lineHeight;
      start += lineLength;
    } 
  }

  
  // Splits the text into at most 20 lines; returns the total height, or more than the available height if it overflows.
  static final int layoutLines(int width, int height, String text, int font, int fontStyle) {
    int totalHeight = 0;
    int position = 0;
    int line = 0;
    int currentFont = -1;
    int length = text.length();
    // Stops once the lines used reach the height, so the last line may overflow it; a result above
    // height signals the text did not fit.
    while (line < 20 && position < length && totalHeight < height) {
      int lineHeight = getFontHeight(currentFont = pickFont(currentFont, text, position, font, fontStyle));
      lineLengths[line] = (short)measureLine(currentFont, width, text, position);
      totalHeight += lineHeight;
      position += lineLengths[line];
      line++;
    } 
    // Hitting 20 lines counts as overflow even if the text ended there.
    if (line >= 20)
      return height + 1; 
    // -1 ends the drawing loop; a full 20-line layout needs no marker because that loop stops at
    // 20.
    for (; line < 20; line++)
      lineLengths[line] = -1; 
    return totalHeight;
  }

  
  // Returns how many characters from start fit on one line, breaking at spaces, hyphens, soft hyphens or a '|'.
  static final int measureLine(int font, int maxWidth, String text, int start) {
    int length;
    if ((length = text.length()) >= 1 && start < length) {
      int breakPosition = -1;
      boolean lineBreak = false;
      int position = start;
      int kerning = 0;
      readCharAt(text, start - 2);
      // Italic style starts the line with a 32-pixel indent.
      int width = ('i' == lastChar) ? 32 : 0;
      while (!lineBreak && width < maxWidth && position < length) {
        char ch;
        // Text in braces is a formatting code and takes no width; each 't' inside moves to the
        // next 32-pixel tab stop, for example from 40 to 64.
        if ((ch = text.charAt(position)) == '{') {
          position++;
          for (; ch != '}' && position < length; position++) {
            if ((ch = text.charAt(position)) == 't')
              width = width / 32 + 1 << 5; 
          } 
          continue;
        } 
        int widthBefore = width + kerning;
        byte kerningMode;
        // Kerning applies only to fonts whose first info byte is 1, and each character's kerning
        // is added before the next character's width.
        kerning = ((kerningMode = fontData[font][0]) != 0 && kerningMode == 1) ? getCharSpacing(font, ch) : 0;
        width = widthBefore + getCharAdvance(font, ch);
        if (ch != ' ' && ch != '\t') {
          // A hyphen allows a break after it unless it follows a space or a closing brace.
          if (position > 0 && ch == '-' && width < maxWidth) {
            char previous;
            if ((previous = text.charAt(position - 1)) != ' ' && previous != '}') {
              breakPosition = position;
              if (width > maxLineWidth)
                maxLineWidth = width; 
            } 
            position++;
            continue;
          } 
          // A soft hyphen or zero-width space that fits marks a break and takes no width; its
          // width and kerning are taken back off.
          if ((ch != '\u00ad' && ch != '\u200b') || width >= maxWidth) {
            // '|' forces a line break and is consumed with the line.
            if (ch == '|') {
              lineBreak = true;
              position++;
              continue;
            } 
            if (0 < width && width < maxWidth)
              position++; 
            continue;
          } 
          breakPosition = position;
          if (width > maxLineWidth)
            maxLineWidth = width; 
          position++;
          width -= getCharAdvance(font, ch) + kerning;
          continue;
        } 
        if (position < length - 1) {
          char next;
          // A space before a digit allows a break only when the previous character is not a digit,
          // which keeps digit groups on one line.
          if ((next = text.charAt(position + 1)) >= '0' && next <= '9') {
            char previous;
            if (position > 0 && ((previous = text.charAt(position - 1)) < '0' || previous > '9')) {
              breakPosition = position;
              if (width > maxLineWidth)
                maxLineWidth = width; 
            } 
          } else if (next != ':' && next != '?' && next != '!') {
            breakPosition = position;
            if (width > maxLineWidth)
              maxLineWidth = width; 
          } 
        } else {
          breakPosition = position;
          if (width > maxLineWidth)
            maxLineWidth = width; 
        } 
        position++;
      } 
      skipSpaces: {
        // Spaces at the cut are taken onto this line; otherwise the line goes back to just after
        // the last break, or is cut mid-word if no break was found.
        if (!lineBreak && position < length) {
          char ch;
          if ((ch = text.charAt(position)) == ' ' || ch == '\t')
            while (true) {
              if ((ch != ' ' && ch != '\t') || position >= length)
                break skipSpaces; 
              position++;
              if (position < length)
                ch = text.charAt(position); 
            }  
          if (breakPosition > -1)
            position = breakPosition + 1; 
        } 
      } 
      // maxLineWidth keeps the widest line measured so far and is never reset here.
      if (width < maxWidth && width > maxLineWidth)
        maxLineWidth = width; 
      return position - start;
    } 
    return 0;
  }


    /** Draws the wrapped text line by line. */
    static final void drawLines(Graphics graphics, int height, int yOffset, String strIn, int position, short[] breakPoints, int localX, int localXOffset, int numLines, int defLangIndex, int pageIndex, int align, boolean pageSkip) {
        int langIndex = -1;
        for (int current = 0; current < numLines; current++) {
            // breakPoints holds one character count per line, starting at localXOffset. position
            // moves forward by each count.
            short width = breakPoints[localXOffset + current];
            // Sets lastChar to the alignment tag in force for this line.
            readCharAt(strIn, position + width - 2);
            // The font chosen for one line carries over to the next, unless the next line starts a
            // new '|' segment.
            langIndex = pickFont(langIndex, strIn, position, defLangIndex, pageIndex);
            // With fewer than six ints on the stack, the clip is the full 320x240 area. Otherwise
            // the top entry's first two and last two ints are used.
            drawWrappedText(graphics, langIndex, strIn, position, width, localX, 0, yOffset, align, pageSkip,
                    unpackWidth((stackTop < 6) ? packRect(0, 0, 320, 240) : packRect(clipStack[stackTop - 6], clipStack[stackTop - 5], clipStack[stackTop - 2], clipStack[stackTop - 1])));
            yOffset += (getFontHeight(langIndex));
            position += width;
        }
    }


    /** Picks the font of a line. */
    static final int pickFont(int fontIndex, String str, int startIndex, int indexA, int indexB) {
        int strLen = str.length();
        // On the first line the segment start is unknown, so the scan goes back to the nearest
        // '|'. It picks indexA if "{h}" opens that segment (at index 0 or right after '|').
        if (fontIndex < 0) {
            if (strLen - startIndex > 2) {
                char B = str.charAt(startIndex + 1);
                char C = str.charAt(startIndex + 2);
                for (int current = startIndex; current >= 0; current--) {
                    char A = str.charAt(current);
                    if (A == '{' && B == 'h' && C == '}' && (current == 0 || str.charAt(current - 1) == '|')) {
                        return indexA;
                    }
                    if (A == '|') {
                        return indexB;
                    }
                    C = B;
                    B = A;
                }
            }
            return indexB;
        } else if (startIndex > 0 && str.charAt(startIndex - 1) != '|') {
            return fontIndex;
        } else {
            if (strLen - startIndex > 2 && str.charAt(startIndex) == '{' && str.charAt(startIndex + 1) == 'h' && str.charAt(startIndex + 2) == '}') {
                return indexA;
            } else {
                return indexB;
            }
        }
    }


    static final int indexOfTag(String s, char tag, int from, int to) {
        int pos;
        int next;
        // 123 is '{'. A match must be the whole "{tag}" and must lie below to, which is why pos
        // stops at to - 2.
        for (pos = s.indexOf(123, from); pos >= from && pos < to - 2; pos = s.indexOf(123, pos + 3)) {
            next = pos;
            if (s.charAt(++next) == tag) {
                ++next;
                if (s.charAt(next) == '}') {
                    return pos;
                }
            }
        }
        return -1;
    }


    /** Whether the text holds a soft hyphen or a zero-width space. */
    static final boolean hasSoftHyphen(String str) {
        // 173 is U+00AD (soft hyphen) and 8203 is U+200B (zero-width space).
        return str.indexOf(173) >= 0 || str.indexOf(8203) >= 0;
    }


    /** Draws one line of text. */
    private static final void drawWrappedText(Graphics g, int t, String s, int strOffset, int strLen, int textWidth, int x, int y, int align, boolean pageSkip, int textAreaWidth) {
        int len, spaceWidth, pos;
        spaceWidth = strLen;
        if (textWidth >= 0) {
            spaceWidth = textWidth;
        }
        // Trailing spaces, tabs and '|' are not drawn.
        while (spaceWidth > 0) {
            char currentChar = s.charAt(strOffset + spaceWidth - 1);
            if ((currentChar != ' ') && (currentChar != '\t') && (currentChar != '|')) {
                break;
            }
            spaceWidth--;
        }
        if (pageSkip) {
            int lineCount = 0;
            StringBuffer buffer = new StringBuffer();
            while (lineCount < spaceWidth) {
                char currentLineChar = s.charAt(strOffset + lineCount);
                // Both break marks are dropped, except as the last visible character: a soft
                // hyphen there shows as '-', a zero-width space as ' '.
                if ((currentLineChar == '\u00ad') || (currentLineChar == '\u200b')) {
                    if (lineCount == (spaceWidth - 1)) {
                        if (currentLineChar == '\u00ad') {
                            buffer.append('-');
                        } else {
                            buffer.append(' ');
                        }
                    }
                } else {
                    buffer.append(currentLineChar);
                }
                lineCount++;
            }
            s = buffer.toString();
            strLen = spaceWidth = s.length();
            strOffset = 0;
        }
        int end = strOffset + spaceWidth;
        // Text after an "{r}" tag is drawn separately, by the recursive call at the end.
        if ((len = indexOfTag(s, 'r', strOffset, end)) >= strOffset) {
            end = len + 3;
        }
        if (lastChar != 0) {
            // Align bits follow Graphics: 1 is HCENTER, 4 is LEFT, 8 is RIGHT. -13 clears LEFT and
            // RIGHT; -10 clears HCENTER and RIGHT.
            if (lastChar == 'c') {
                align |= 1;
                align &= -13;
            } else {
                align |= 4;
                align &= -10;
                if (lastChar == 'i') {
                    pos = s.indexOf("{i}", strOffset);
                    int hasInlineIcon;
                    if (pos > strOffset && pos < strOffset + spaceWidth) {
                        hasInlineIcon = s.charAt(pos - 1) != '}' ? 1 : 0;
                    } else {
                        hasInlineIcon = 0;
                    }
                    // An {i} line is indented 32 pixels unless "{i}" appears inside the line after
                    // a character other than '}'.
                    if (hasInlineIcon == 0) {
                        x += 32;
                    }
                }
            }
        }
        if ((align & 1) != 0) {
            // Centering is done by moving x by half the spare width and then anchoring LEFT.
            x += (textAreaWidth - measureText(t, s, strOffset, strLen)) >> 1;
            align &= -2;
            align |= 4;
        } else if ((align & 8) != 0) {
            x += textAreaWidth;
        }
        pos = strOffset;
        for (int brace = s.indexOf(123, pos); brace >= 0 && brace < end; brace = s.indexOf(123, pos)) {
            x += drawStyledText(t, g, s, pos, brace - pos, x, y, align);
            pos = s.indexOf(125, pos);
            if (pos >= 0 && pos < end) {
                if (s.charAt(pos - 1) == 't') {
                    // A {t} tag moves x to the next multiple of 32. Example: 40 gives 64, and 64
                    // gives 96.
                    x = x / 32 + 1 << 5;
                }
                pos++;
            } else {
                pos = end;
                break;
            }
        }
        drawStyledText(t, g, s, pos, end - pos, x, y, align);
        if (end < strOffset + spaceWidth) {
            // The part after "{r}" is drawn with no alignment tag, from x 0, anchored RIGHT|TOP
            // (24). lastChar is restored afterwards for the following lines.
            char savedChar = lastChar;
            lastChar = 0;
            drawWrappedText(g, t, s, end, spaceWidth + strOffset - end, textWidth, 0, y, 24, pageSkip, textAreaWidth);
            lastChar = savedChar;
        }
    }


    private static final void readCharAt(String text, int position) {
        // The nearest '|' ends any earlier tag, so an {l}, {c} or {i} tag lasts only until the
        // next '|'.
        for (int i = position; i >= 0; i--) {
            char ch = text.charAt(i);
            if (ch == '|') {
                lastChar = '\0';
                return;
            }
            if (ch == '}' && i > 1 && text.charAt(i - 2) == '{') {
                char ch2 = text.charAt(i - 1);
                if (ch2 == 'l' || ch2 == 'c' || ch2 == 'i') {
                    lastChar = ch2;
                    return;
                }
            }
        }
        lastChar = '\0';
    }


    /** Creates a text layer. */
    private static Control createTextLayer() {
        return new Control(2);
    }


    /** Reads the variable that the current screen's list edits. */
    private static int readRegister() {
        // screenId picks which variable is read. Any id without its own case indexes
        // listIndices.
        switch (screenId) {
            case 16:
                return challengeCategory;
            case 32:
                return worldChoice;
            case 33:
                return opponentChoice;
            case 42:
                return helpListTopic;
            case 44:
                return helpMenuTopic;
            case 86:
                return recipeCategory;
            case 92:
                return shopChoice;
            case 94:
                return languageChoice;
            default:
                return listIndices[screenId];
        }
    }


    /** Writes the variable that the current screen's list edits. */
    private static void writeRegister(int value) {
        int oldValue = readRegister();
        switch (screenId) {
            case 16:
                challengeCategory = value;
                break;
            case 32:
                worldChoice = value;
                break;
            case 33:
                opponentChoice = value;
                break;
            case 42:
                helpListTopic = value;
                break;
            case 44:
                helpMenuTopic = value;
                break;
            case 86:
                recipeCategory = value;
                break;
            case 92:
                shopChoice = value;
                break;
            case 94:
                languageChoice = value;
                break;
            default:
                setListIndex(value);
                break;
        }

        // refreshSoftKeys runs only when the value actually changes. Writing the same value again
        // does nothing more.
        if (value != oldValue) {
            refreshSoftKeys();
        }
    }


    /** The number of choices of the variable that the current screen's list edits. */
    private static int getRegisterSize() {
        // The number of choices for the selected variable. Case 33 depends on the world in worldChoice,
        // so worldChoice must be a valid index into worldOpponentCounts.
        switch (screenId) {
            case 16:
                return 3;
            case 32:
                return currentWorld + 1;
            case 33:
            {
                int pageID = worldChoice;
                return worldOpponentCounts[pageID];
            }
            case 42:
                return 8;

            case 44:
                return 8;

            case 86:
                return 3;

            case 92:
                return 2;

            case 94:
                return languageCount;
            default:
                return menuSize;
        }
    }


    /** The label of one choice of the variable that the current screen's list edits. */
    private static String getRegisterLabel(int pointer) {
        String label;
        switch (screenId) {
            case 16:
                label = getString(pointer + 113);
                break;
            case 32:
                label = getString(pointer + 471);
                break;
            case 33:
                // Opponents are numbered across all worlds, so the pointer is offset by the
                // opponent counts of the worlds before worldChoice.
                label = describeElements(pointer + opponentsBefore(worldChoice));
                break;
            case 42:
                label = getString(pointer + 103);
                break;

            case 44:
                label = getString(pointer + 103);
                break;

            case 86:
                label = getString(pointer + 116);
                break;

            case 92:
                label = getString(pointer + 345);
                break;

            case 94:
            {
                // pointer must be below languageCount.
                String[] temp = new String[languageCount];
                for (int i = 0; i < languageCount; i++) {
                    temp[i] = getLanguageName(i);
                }
                label = temp[pointer];
                break;
            }
            default:
                label = getLabel(menuActions[pointer]);
                break;
        }

        return label;
    }


    public final void run() {
        int index;

        // Each thread finds its role from its slot in threads. A thread found in no slot of 0-4
        // ends at once.
        synchronized (threads) {
            Thread t = Thread.currentThread();
            int found = -1;
            for (int k = 0; k < 5; k++) {
                if (threads[k] == t) {
                    found = k;
                    break;
                }
            }
            index = found;
            if (found == -1) {
                return;
            }
        }

        try {
            switch (index) {
                case 2: {
                    // The frame loop runs until slot 2 no longer holds this thread. destroyApp
                    // clears that slot, and the loop ends after the current frame.
                    while (!isNotCurrentThread(2)) {
                        long frameStart = GameTimer.currentTime();
                        synchronized (lock) {
                            // Counts the frames.
                            frameTicks++;

                            // Audio events.
                            if (eventCount != 0) {
                                // Pass 1, from the newest: drop what later events cancel.
                                for (int idx = eventCount - 1; idx >= 0; idx--) {
                                    // Bits 22-27 hold the resource id; the all-ones value 63
                                    // stands for "any id" and becomes -1. Example: 0x5FC00000 is
                                    // command 5 with id -1.
                                    int audioID = (eventQueue[idx] & 0xfc00000) >> 22;
                                    if (audioID == 63) {
                                        audioID = -1;
                                    }
                                    // Only commands 2, 5 and 7 act here. Walking newest to oldest,
                                    // a 5 passes both kind 2 and its own kind to clearEvents, and
                                    // a 7 passes -1 for both.
                                    switch ((eventQueue[idx] & 0xf0000000) >> 28) {
                                        case 2:
                                            clearEvents(idx, 2, audioID);
                                            break;
                                        case 5:
                                            clearEvents(idx, 2, -1);
                                            clearEvents(idx, 5, audioID);
                                            break;
                                        case 7:
                                            clearEvents(idx, -1, -1);
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // Pass 2: play.
                                int count = eventCount;
                                // The bound is fixed before the loop, so if queueEvent appends
                                // during this pass, the new entries wait for the next frame.
                                for (int idx = 0; idx < count; idx++) {
                                    switch ((eventQueue[idx] & 0xf0000000) >> 28) {
                                        case 2: {
                                            int event = eventQueue[idx];
                                            int audioID = (event & 0xfc00000) >> 22;
                                            int targetVolume = (event & 0x3f8000) >> 15;
                                            int fadeTime = event & 0x7fff;
                                            int eventCode = (event & 0xf0000000) >> 28;
                                            int channel = eventCode - 1;
                                            boolean done;
                                            // done means the entry is zeroed and dropped in pass
                                            // 3. When it stays false, the event stays queued and
                                            // is retried next frame.
                                            handled: {
                                                if (tracks[audioID] == null) {
                                                    done = true;
                                                    break handled;
                                                }
                                                if (eventCode != 1) {
                                                    // The id is not current on channel 1 or 2, but the
                                                    // one controller is already playing it, so it only
                                                    // refades and records the id as active.
                                                    if (audioID != activeIndices[1] && audioID != activeIndices[2]) {
                                                        for (int k = 0; k < 1; k++) {
                                                            if (players[0] != null && players[0].isPlaying(true)
                                                                    && players[0].getTrack().resourceIndex == audioID) {
                                                                findPlayer(audioID).fadeTo(fadeTime, targetVolume);
                                                                activeIndices[channel] = audioID;
                                                                done = true;
                                                                break handled;
                                                            }
                                                        }
                                                    } else {
                                                        // The id is already active. It refades if a player
                                                        // exists and audio is not paused, otherwise it waits
                                                        // in the queue.
                                                        if (!paused) {
                                                            FadeController player;
                                                            if ((player = findPlayer(audioID)) != null) {
                                                                player.fadeTo(fadeTime, targetVolume);
                                                                done = true;
                                                                break handled;
                                                            }
                                                        }
                                                        done = false;
                                                        break handled;
                                                    }
                                                } else if (paused) {
                                                    done = true;
                                                    break handled;
                                                }
                                                if (!paused && channelEnabled[channel] && channelLevel[channel] != 0) {
                                                    // A sound already active on this channel whose
                                                    // player is louder than the new track's volume keeps
                                                    // its place, and the new event is dropped.
                                                    FadeController active;
                                                    if (channel != 0 && activeIndices[channel] != -1 && (active = findPlayer(activeIndices[channel])) != null && active.getVolume() > tracks[audioID].volume) {
                                                        done = true;
                                                    } else {
                                                        FadeController fc = null;
                                                        for (int k = 0; k < 1; k++) {
                                                            FadeController candidate;
                                                            // An idle controller that already holds this track
                                                            // is restarted in place. An idle controller holding
                                                            // another track is kept in fc for reuse.
                                                            if ((candidate = players[0]) != null && !candidate.isPlaying(true)) {
                                                                if (candidate.getTrack() == tracks[audioID]) {
                                                                    if (candidate.startPlayback(fadeTime, targetVolume)) {
                                                                        if (channel != 0) {
                                                                            activeIndices[channel] = audioID;
                                                                        }
                                                                        done = true;
                                                                        break handled;
                                                                    }
                                                                    done = false;
                                                                    break handled;
                                                                }
                                                                fc = candidate;
                                                            }
                                                        }
                                                        if (fc == null) {
                                                            // No idle controller: try to take a playing one.
                                                            TrackInfo wanted = tracks[audioID];
                                                            int wantedVolume = wanted.volume;
                                                            int wantedChannel = wanted.channel;
                                                            int victim = -1;
                                                            int lowest = Integer.MAX_VALUE;
                                                            for (int k = 0; k < 1; k++) {
                                                                if (players[0] != null && players[0].isPlaying(true)) {
                                                                    int vol = players[0].getVolume();
                                                                    int otherChannel = players[0].getTrack().channel;
                                                                    // A playing controller is taken over when its volume
                                                                    // does not exceed the wanted volume. If it has a
                                                                    // nonzero channel and the wanted track has zero,
                                                                    // it must be strictly lower. Example: wanted 50/channel
                                                                    // 0 replaces a player at 50/channel 0, but not one at
                                                                    // 50/channel 1.
                                                                    if (otherChannel == 0 && vol <= wantedVolume && vol <= lowest
                                                                            || otherChannel != 0 && wantedChannel == 0 && vol < wantedVolume && vol < lowest
                                                                            || otherChannel != 0 && wantedChannel != 0 && vol <= wantedVolume && vol < lowest) {
                                                                        victim = 0;
                                                                    }
                                                                }
                                                            }
                                                            if (victim != -1) {
                                                                // Take that controller over; its looping track is queued again if needed.
                                                                boolean looped = players[0].getTrack().loop;
                                                                int curAudioID = players[0].getTrack().resourceIndex;
                                                                int curChannel = players[0].getTrack().channel;
                                                                int curTargetVolume = players[0].targetVolume;
                                                                // The taken controller is released first, with
                                                                // command channel + 4 for its own id.
                                                                releaseTracks(packEvent(curChannel + 4, curAudioID, 0, 0));
                                                                // A looping track is queued again at its target
                                                                // volume so it can resume later. This is skipped if
                                                                // a stop-all, a release for it, or a replay of it is
                                                                // already queued.
                                                                if (looped && curChannel != wantedChannel) {
                                                                    boolean canRequeue = true;
                                                                    for (int k = 0; k < eventCount; k++) {
                                                                        int otherCode = (eventQueue[k] & 0xf0000000) >> 28;
                                                                        int otherID = (eventQueue[k] & 0xfc00000) >> 22;
                                                                        if (otherCode == 7 || otherCode == curChannel + 4
                                                                                && (otherID == 63 || otherID == curAudioID)
                                                                                || otherCode == curChannel + 1 && otherID == curAudioID) {
                                                                            canRequeue = false;
                                                                            break;
                                                                        }
                                                                    }
                                                                    if (canRequeue) {
                                                                        queueEvent(curChannel + 1, curAudioID, curTargetVolume, 0);
                                                                    }
                                                                }
                                                                fc = players[0];
                                                            }
                                                        }
                                                        if (fc != null) {
                                                            fc.setTrack(tracks[audioID]);
                                                            if (fc.startPlayback(fadeTime, targetVolume)) {
                                                                if (channel != 0) {
                                                                    activeIndices[channel] = audioID;
                                                                }
                                                                done = true;
                                                            } else {
                                                                done = false;
                                                            }
                                                        } else {
                                                            done = false;
                                                        }
                                                    }
                                                } else {
                                                    // With audio paused, the channel disabled or its
                                                    // level at 0, a looping track stays queued and a
                                                    // one-shot track is dropped.
                                                    done = !tracks[audioID].loop;
                                                }
                                            }
                                            if (done) {
                                                eventQueue[idx] = 0;
                                            }
                                            break;
                                        }
                                        case 5:
                                            releaseTracks(eventQueue[idx]);
                                            eventQueue[idx] = 0;
                                            break;
                                        case 7:
                                            stopAllPlayers();
                                            eventQueue[idx] = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // Pass 3: remove the events acted on.
                                int i = 0;
                                // Zeroed entries are removed by shifting later ones left, so the
                                // order of the rest is kept and eventCount ends as the count of
                                // survivors. An event that packs to 0 is treated as already
                                // consumed.
                                count = eventCount;
                                eventCount = 0;
                                while (i < count) {
                                    if (eventQueue[i] == 0) {
                                        int j = i + 1;
                                        for (; j < count; j++) {
                                            eventQueue[j - 1] = eventQueue[j];
                                        }
                                        eventQueue[count - 1] = 0;
                                        count--;
                                        i--;
                                    } else {
                                        eventCount++;
                                    }
                                    i++;
                                }
                            }
                            // The controller advances its fade every frame, but only while it is
                            // playing.
                            for (int k = 0; k < 1; k++) {
                                FadeController player;
                                if ((player = players[0]) != null && player.isPlaying(true)) {
                                    player.update();
                                }
                            }

                            // The change flags last exactly one frame.
                            for (int k = 0; k < 3; k++) {
                                channelChanged[k] = false;
                            }
                        }

                        // Sleep for whatever is left of frameBudget, never below 10 ms. Example:
                        // 60 budget, 45 ms of work gives 15; 55 ms of work gives 10.
                        int elapsed = (int) (GameTimer.currentTime() - frameStart);
                        canvas.repaint();
                        int delay = max(10, frameBudget - elapsed);
                        try {
                            Thread.sleep(delay);
                        } catch (Exception e1) {
                        }
                    }
                    break;
                }
                case 4: {
                    try {
                        sleepFor(500);
                    } catch (Exception e1) {
                    }

                    loadFonts();
                    loadOutfits();
                    registerControl(new Control(0), 0, 5911236522147979L, 1, 0, 12);
                    registerControl(createTextLayer(), 1, 9289447343587359L, 1, 0, 12);
                    Control layer = new Control(1);
                    layer.setEnabled(true);
                    layer.persistent = true;
                    layer.preloaded = true;
                    registerControl(layer, 2, 5911236522147979L, 1, 0, -128);
                    registerControl(createTextLayer(), 3, 5348101885329479L, 1, 0, 12);
                    Control sharedLayer = new Control(0);
                    sharedLayer.shared = true;
                    registerControl(sharedLayer, 4, 5911236522147979L, 4, 0, 12);
                    loadAudioIndex();
                    loadStringIndex();
                    // Waits until getProgress comes within 100 of 9000. Example: a progress of
                    // 3000 sleeps 6000 ms, then checks again.
                    for (int awakeTime = 9000 - getProgress(); awakeTime >= 100; awakeTime = 9000 - getProgress()) {
                        try {
                            sleepFor(awakeTime);
                        } catch (Exception e1) {
                        }
                    }
                    // Held under lock so the frame loop never sees loading set before
                    // handleAction(73) has run.
                    synchronized (lock) {
                        handleAction(73);
                        loading = true;
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e1) {
        }

        synchronized (threads) {
            // The slot is cleared only if it still holds this thread, so a thread started into
            // that slot later is not wiped.
            if (!isNotCurrentThread(index)) {
                clearThreadSlot(index);
            }
        }
    }


    private static boolean isNotCurrentThread(int slot) {
        synchronized (threads) {
            return threads[slot] != Thread.currentThread();
        }
    }


    private static void clearThreadSlot(int slot) {
        synchronized (threads) {
            threads[slot] = null;
        }
    }


    private static void startThread(int slot) {
        Thread thread = new Thread(instance);
        thread.setPriority(Thread.MIN_PRIORITY);
        // The slot is filled before start(), so run() can already find its own thread there.
        synchronized (threads) {
            threads[slot] = thread;
        }

        thread.start();
    }


    private static void sleepFor(int millis) {
        // Sleeps again until the deadline has passed, since a sleep can return early or throw.
        // Times are truncated to int on both sides, so the difference stays consistent.
        int start = (int) GameTimer.currentTime();
        for (int remaining = start + millis - (int) GameTimer.currentTime(); remaining >= 0; remaining = start + millis - (int) GameTimer.currentTime()) {
            try {
                Thread.sleep(remaining);
            } catch (Exception e1) {
            }
        }
    }


    public void destroyApp(boolean unconditional) {
        // Taking lock keeps this from running in the middle of a frame. Players are stopped only
        // once loading has finished.
        synchronized (lock) {
            timer.reset();
            clearThreadSlot(2);
            if (loading) {
                stopAllPlayers();
                showScreen();
            }
        }
    }


    public void startApp() {
        synchronized (lock) {
            // Setting runState to a non-zero value first means the setup below runs only
            // once; later startApp calls, such as a resume after pauseApp, skip it.
            if (runState == 0) {
                runState = 2;
                instance = this;
                display = Display.getDisplay(instance);
                canvas = new GameCanvas();
                // Shared buffers, tables and timers, with the sizes their users index.
                readBuffer = new byte[0x8000];
                labels = new String[5];
                counters = new int[2];
                fontData = new byte[6][];
                fonts = new Font[6];
                frameTables = new byte[171][];
                pixelBuffer = new int[320 * 240];
                lineLengths = new short[20];
                keyBits = new byte[32];
                keyPressLatch = new byte[32];
                keyReleaseLatch = new byte[32];
                textBuffer = new StringBuffer();
                threads = new Thread[5];
                timer = new GameTimer(null);
                gameTimer = new GameTimer(timer);
                gameTimer.start();
                backRoute = new int[117];
                listIndices = new int[117];
                stationsDone = new boolean[64];
                flagsFilled = new boolean[64];
                slotRefilled = new boolean[64];
                tutorialBoards = new byte[8][49];
                levelSprites = new int[128];
                // Opponents per world (at most 15 worlds).
                worldOpponentCounts = new int[15];
                // Battle: the board (a saved one loads into it), its runs, the 50 moves buildPaths
                // keeps, three recipe slots, the board's 61 points
                // (12 corners, 49 cells), the two message rows, tile weights of types 1-9 (a
                // percentage each) and the tiles a bonus level needs.
                board = new int[49];
                boardBackup = new int[49];
                // At most 28 runs are recorded per scan.
                runX = new byte[28];
                runY = new byte[28];
                runLengths = new byte[28];
                runTypes = new byte[28];
                runHorizontal = new boolean[28];
                moveCols = new byte[50];
                moveRows = new byte[50];
                moveDirX = new byte[50];
                moveDirY = new byte[50];
                moveScores = new byte[50];
                order = new int[50];
                sortKeys = new int[50];
                slotRecipes = new int[3];
                slotColours = new int[3][7];
                vertX = new int[61];
                vertY = new int[61];
                vertZ = new int[61];
                screenXs = new int[61];
                screenYs = new int[61];
                messageTexts = new String[2];
                messageStartTimes = new int[2];
                messageDurations = new int[2];
                boolRows = new boolean[2];
                heldButtons = new boolean[2];
                tileWeights = new byte[] { 16, 16, 16, 16, 14, 8, 14, 0, 0 };
                // A world's columns (at most 127), from /metaleveldata.
                backObjects = new byte[127];
                middleObjects = new byte[127];
                frontObjects = new byte[127];
                columnStations = new byte[127];
                farObjects = new byte[127];
                nearObjects = new byte[127];
                columnIndex = new byte[127];
                // The note tables that startTrack plays through: one note each.
                trackA = new byte[1];
                trackB = new byte[1];
                trackC = new byte[1];
                trackD = new byte[1];
                trackE = new byte[1];
                trackF = new byte[1];
                trackG = new byte[1];
                trackH = new byte[1];
                trackI = new byte[1];
                trackJ = new byte[1];
                trackK = new byte[1];
                trackL = new byte[1];
                levelThresholds = new byte[] { 6, 6, 7, 7, 8, 8, 9, 9, 10, 10 };
                // The hook and line's catches: their chances in percent, and what each gives (gold,
                // or 0: a recipe or a challenge).
                catchChances = new int[] { 40, 30, 20, 10 };
                catchGold = new int[] { 10, 25, 0, 50 };
                languageCodes = "en,de,es,fr,it";
                languageCount = 5;
                // Band height of the sky gradients.
                stepSize = 16;
                // Gap between the entries of a horizontal menu.
                itemSpacing = 16;
                // No world-map text waiting (-1 = none).
                pendingPopup = pendingEffect = -1;
                // Recipe and challenge lists (the masks hold 32 items): rows shown at once, the
                // width of the recipe panel and of a recipe's tab.
                listIds = new byte[32];
                listTextIds = new int[32];
                listValues = new int[32];
                visibleRows = 6;
                panelWidth = 160;
                loadingProgress = 30;
                // Quarter wave of sin(i * pi / 256) in 16.16 fixed point.
                for (int i = 0; i <= 128; i++)
                    sineTable[i] = (int) Math.floor(Math.sin(i * Math.PI / 256) * 65536 + 0.5);
                // Each label holds one variant per language, separated by commas, so a variant
                // must never contain a comma itself.
                labels[3] = "Resume,Weiter,Seguir,Retour,Riprendi";
                labels[0] = "Paused,Pausiert,En pausa,Pause,In pausa";
                labels[2] = "Exit,Been.,Salir,Quit.,Esci";
                labels[1] = "Select,Wählen,Selec.,Sélect.,Selez.";
                labels[4] = "The game is not playable in this mode. Please rotate your display.,In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,No es posible jugar en este modo. Por favor cambia a vista normal.,Le jeu ne fonctionne pas dans ce mode. Basculer l'affichage S.V.P.,Non è possibile usare il gioco in questa modalità. Ruota lo schermo per continuare.";
                readResourceSize("/dbmeta");
            // header bytes 3 and 4 hold the two table sizes; the entries follow them
            int idx = 3;
            loadedTableCount = readBuffer[idx++] & 0xFF;
            spareTableCount = readBuffer[idx++] & 0xFF;
            columnWidths = new byte[spareTableCount + loadedTableCount][];
            rowCounts = new short[spareTableCount + loadedTableCount];
            // Each entry is a length byte, that many bytes, then a two-byte value stored high byte
            // first. For example, 0x01 0x2C gives 300. The short cast makes values of 0x8000 and
            // above negative.
            for (int i = 0; i < spareTableCount + loadedTableCount; i++) {
                int len = readBuffer[idx++] & 0xFF;
                byte[] buf = new byte[len];
                for (int j = 0; j < len; j++) {
                    buf[j] = readBuffer[idx++];
                }
                columnWidths[i] = buf;
                int idx2 = idx++;
                short sh = (short) (readBuffer[idx2] & 0xFF);
                sh = (short) (sh << 8 | readBuffer[idx++] & 0xFF);
                rowCounts[i] = sh;
            }
            // Only the first loadedTableCount rows are filled here. The remaining spareTableCount rows stay
            // null.
            tableData = new byte[loadedTableCount + spareTableCount][];
            boolean dbLoaded = false;
            String path = "/db";
            // The records in "/db" start after a 4-byte header. Each record is a two-byte length
            // followed by that many data bytes.
            idx = 4;
            for (int j = 0; j < loadedTableCount; j++) {
                // "/db" is loaded only when a row is still empty, so nothing is read if every row
                // is already set.
                if (tableData[j] == null) {
                    if (!dbLoaded) {
                        readResourceSize(path);
                        dbLoaded = true;

                        // skip the length-prefixed records before this one
                        for (int k = 0; k < j; k++) {
                            // For example, with earlier records of length 10 and 5, idx moves from
                            // 4 to 16 and then to 23.
                            idx += readUnsignedShort(readBuffer, idx) + 2;
                        }
                    }

                    byte[] data = new byte[readUnsignedShort(readBuffer, idx)];
                    System.arraycopy(readBuffer, idx + 2, data, 0, data.length);
                    tableData[j] = data;
                }

                // idx moves forward only once "/db" is in the buffer. Before that it stays on the
                // first record's length.
                if (dbLoaded) {
                    idx += readUnsignedShort(readBuffer, idx) + 2;
                }
            }

            // This runs before the canvas becomes current, so the first paint already sees the
            // paused state.
            resumeGame(true);
            display.setCurrent(canvas);
            splashImages = new Image[3];

            for (int m = 0; m < splashImages.length; m++) {
                // The files are named /splash1.png to /splash3.png, one per array slot.
                splashImages[m] = loadImage("/splash" + (m + 1) + ".png");
            }

            // This clears every slot first. Rows not set below therefore keep their cleared bytes.
            clearAllSlots();
            byte[] row = slotBits[2];
            row[0] = 24;
            row = slotBits[4];
            row[0] = 64;
            row[2] = 8;
            row[5] = 9;
            row[6] = 96;
            row[7] = 7;
            row = slotBits[12];
            row[1] = 8;
            row = slotBits[13];
            row[0] = 24;
            row = slotBits[14];
            row[0] = 24;
            row = slotBits[15];
            row[1] = 1;
            row = slotBits[16];
            row[1] = 1;
            row[2] = 16;
            row[3] = -128;
            row = slotBits[17];
            row[1] = 1;
            row[2] = 64;
            row = slotBits[19];
            row[0] = 24;
            row = slotBits[20];
            // Index 7 is written here, so each row used in this table must hold at least 8 bytes.
            row[7] = 96;
            row = slotBits[21];
            row[1] = -96;
            row[3] = 4;
            row = slotBits[22];
            row[0] = 1;
            row = slotBits[24];
            row[0] = 24;
            row = slotBits[25];
            row[0] = 1;
            row = slotBits[26];
            row[0] = 1;
            row = slotBits[27];
            row[0] = 1;
            row = slotBits[28];
            row[0] = 24;
            row = slotBits[29];
            row[0] = 64;
            row[1] = 4;
            row[4] = -28;
            row[5] = 24;
            row[6] = 7;
            row = slotBits[30];
            row[0] = 64;
            row[1] = 1;
            row[4] = 24;
            row = slotBits[31];
            row[0] = -64;
            row[6] = -8;
            row[7] = 1;
            row = slotBits[32];
            row[0] = 64;
            row[1] = 1;
            row = slotBits[33];
            row[0] = 64;
            row[1] = 1;
            row = slotBits[35];
            row[0] = 24;
            row = slotBits[36];
            row[0] = 24;
            row = slotBits[38];
            row[1] = 1;
            row = slotBits[39];
            row[0] = 64;
            row[1] = 1;
            row[5] = -31;
            row = slotBits[40];
            row[1] = 1;
            row[3] = 1;
            row[5] = 1;
            row = slotBits[42];
            row[0] = 64;
            row[1] = 1;
            row = slotBits[43];
            row[1] = 1;
            row = slotBits[44];
            row[0] = 64;
            row[1] = 1;
            row = slotBits[45];
            row[1] = 1;
            row = slotBits[46];
            row[1] = 1;
            row = slotBits[69];
            row[1] = 1;
            row[2] = 6;
            row = slotBits[70];
            row[1] = 1;
            row[2] = 6;
            row = slotBits[71];
            row[1] = 8;
            row[2] = 6;
            row = slotBits[72];
            row[1] = 8;
            row[2] = 6;
            row = slotBits[73];
            row[1] = 8;
            row[2] = 6;
            row = slotBits[74];
            row[0] = 24;
            row = slotBits[76];
            row[0] = 1;
            row = slotBits[77];
            row[0] = 24;
            row = slotBits[80];
            row[0] = -128;
            row[4] = 1;
            row = slotBits[81];
            row[0] = -128;
            row[4] = 2;
            row = slotBits[82];
            row[0] = 1;
            row = slotBits[83];
            row[0] = 24;
            row = slotBits[84];
            row[0] = 1;
            row = slotBits[86];
            row[1] = 1;
            row[2] = 16;
            row = slotBits[87];
            row[1] = 1;
            row[2] = 32;
            row[3] = -128;
            row = slotBits[88];
            row[0] = 1;
            row = slotBits[89];
            row[0] = 1;
            row = slotBits[90];
            row[0] = 24;
            row = slotBits[91];
            row[0] = 24;
            row = slotBits[92];
            row[0] = 64;
            row[1] = 1;
            row = slotBits[93];
            row[0] = 64;
            row[1] = 1;
            row[7] = 24;
            row = slotBits[94];
            row[0] = 64;
            row[1] = 1;
            row = slotBits[97];
            row[1] = 8;
            row = slotBits[98];
            row[0] = 1;
            row = slotBits[99];
            row[1] = 32;
            row[3] = 112;
            row = slotBits[100];
            row[0] = 1;
            row = slotBits[101];
            row[0] = 1;
            row = slotBits[102];
            row[0] = 24;
            row = slotBits[103];
            row[0] = 1;
            row = slotBits[105];
            row[0] = 1;
            row[1] = 8;
            row = slotBits[106];
            row[1] = 1;
            row[3] = 8;
            row = slotBits[108];
            row[0] = 1;
            row = slotBits[109];
            row[0] = 1;
            row = slotBits[112];
            row[0] = 1;
            row[1] = 8;
            row = slotBits[113];
            row[0] = 1;
            row[1] = 32;
            row[3] = 2;
            row = slotBits[114];
            row[0] = 24;
            row = slotBits[116];
            row[0] = 1;
            // This runs last, after the slot flags are in place, so the opened page sees the final
            // table.
            openPage(68, false);
            }
        }
    }


    /**
     * This takes the same lock as startApp, so it cannot interleave with the one-time setup.
     */
    protected void pauseApp() {
        synchronized (lock) {
            pauseGame();
        }
    }


    // waits until no other thread holds the lock
    /*package*/ static final void syncBarrier() {
        synchronized (lock) {
        }
    }


    /**
     * This is the same as pauseApp, but static so code without the MIDlet instance can call it.
     */
    static final void pauseFromSystem() {
        synchronized (lock) {
            pauseGame();
        }
    }


    /**
     * Paints one frame under lock. When not playing, the order is: advance the timer and run
     * screen commands, then clear this frame's input. After that it redraws the current screen if
     * needed, then adds the play-mode bar, the text box and the report on top.
     */
    static final void paintScreen(Graphics gfx, int width, int height)
    {
        // Every step below runs under the same monitor, so any other block that locks on lock
        // cannot change this state mid-frame.
        synchronized( lock )
        {
            if( !isPaused() )
            {
                // The timer must advance before frameTime is compared. frameTime still holds the
                // previous frame's elapsed value until it is set further down.
                timer.update();
                if( frameTime >= screenEndTime )
                    handleAction(64);
                // The low byte of word 0 is a command run every frame. The top byte is run once,
                // after the first full redraw.
                int packedFlags = readPackedValue(0, screenId, 0);
                applyCommand( packedFlags & 0xff );
                if( screenReady )
                {
                    if( !enterCommandRun )
                    {
                        enterCommandRun = true;
                        // The unsigned shift keeps the top byte in 0..255 even when bit 31 is set.
                        applyCommand(packedFlags >>> 24);
                    }
                    if( !threadStarted )
                    {
                        threadStarted = true;
                        // The shift applies before the mask, so this is bits 8..15 of word 1. 255
                        // means no thread to start.
                        int threadId = readPackedValue(0, screenId, 1) >> 8 & 0xff;
                        if( threadId != 255 )
                            startThread(threadId);
                    }
                }
                if( activeHandler != null )
                {
                    activeHandler.dispose();
                    refreshSoftKeys();
                }
                // Input clearing happens after the commands have seen this frame's input. Without
                // it, held and pressed state would carry into the next frame.
                actionsHeld &= ~actionReleaseLatch;
                actionReleaseLatch = 0L;
                actionPressLatch = 0L;
                int slot = 32;
                // Counts down from 31 to 0, so keyBits, keyReleaseLatch and keyPressLatch need at least
                // 32 entries.
                while( --slot >= 0 )
                {
                    // Only the bits recorded in keyReleaseLatch are dropped from keyBits. Other
                    // active bits survive.
                    keyBits[slot] &= ~keyReleaseLatch[slot];
                    keyReleaseLatch[slot] = 0;
                    keyPressLatch[slot] = 0;
                }
            }
            setClip(gfx, 0, 0, width, height);
            // Set after the endTime check above, which is why that check lags one frame.
            frameTime = timer.getElapsed();
            // A nonzero low byte in word 1 forces a redraw every frame, even when isSceneDirty is false.
            boolean flag = (readPackedValue(0, screenId, 1) & 0xff ) != 0;
            if( isSceneDirty || flag || isPaused() )
            {
                isSceneDirty = false;
                // fullRedraw holds the full-redraw request only for this frame. It is reset to
                // false after drawing.
                fullRedraw = fullRedrawRequested;
                fullRedrawRequested = false;
                AppTHQsusi.screenGraphics = gfx;
                // The layout always uses a logical 320x240 area, whatever width and height were
                // passed in.
                stackTop = originX = originY = 0;
                clipStack[stackTop++] = screenWidth = 320;
                clipStack[stackTop++] = screenHeight = 240;
                if( isPaused() )
                {
                    // In play mode the whole area is cleared to black first, because screens here
                    // may draw only part of it.
                    screenGraphics.setColor(0);
                    fillRect(AppTHQsusi.screenGraphics, 0, 0, 320, 240);
                }
                boolean flag2;
                switch( screenId )
                {
                case 1:
                    showOrSkip(getString(11), true);
                    break;

                case 2:
                    if( takePendingRedraw() )
                    {
                        fillRegion(0);
                        drawTextBox(null, false, false);
                        drawLabels(screenGraphics, -1);
                    }
                    break;

                case 3:
                    showOrSkip(getString(11), true);
                    break;

                case 4:
                    drawMenuScreen(getString(10));
                    break;

                case 6:
                    // Scales progress to 0..1024 (10 fractional bits). For example, 500 into a
                    // span of 1000 gives 512.
                    introProgress = (getProgress() << 10) / (screenEndTime - screenStartTime);
                    if( dirtyTracking )
                        effectsChanged = true;
                    drawBoard();
                    break;

                case 7:
                    drawFrame();
                    break;

                case 8:
                    drawFrame();
                    break;

                case 9:
                    drawFrame();
                    break;

                case 10:
                {
                    drawFrame();
                    // Same 0..1024 scale as introProgress. It is not clamped here, so progress past
                    // the span gives more than 1024.
                    int fade = (getScreenTime() << 10) / (screenEndTime - screenStartTime);
                    drawFade(screenGraphics, fade);
                    break;
                }

                case 11:
                {
                    drawBoard();
                    int fade = (getProgress() << 10) / (screenEndTime - screenStartTime);
                    drawFade(screenGraphics, fade);
                    break;
                }

                case 12:
                    showPopupNoTitle(getString(98));
                    drawLabels(screenGraphics, -1);
                    break;

                case 13:
                    showPopupNoTitle(null);
                    break;

                case 14:
                    showPopupNoTitle(null);
                    break;

                case 15:
                    showPopupNoTitle(getString(80));
                    break;

                case 16:
                {
                    flag2 = forSale;
                    drawList(!flag2 ? getString(77) : getString(278), false);
                    // With no items, a bordered message box is drawn instead of the list.
                    if( listCount > 0 )
                    {
                        drawScrollList(listSelection, listCount, listTextIds, listValues, true);
                        break;
                    }
                    Graphics gfx5 = screenGraphics;
                    long color = 2814960240165027L;
                    pushTransform(color, 0, 0);
                    gfx5.setColor(0);
                    drawBorder(gfx5, 1, 1, screenWidth - 2, screenHeight - 2);
                    // Each pushTransform call in these cases is matched by one popTransform before
                    // the case ends.
                    popTransform();
                    color = 5911236522147979L;
                    pushTransform(color, 0, 0);
                    drawWrappedText(gfx5, 0, 0, screenWidth, screenHeight, !flag2 ? getString(255) : getString(256), 1, 1, 3, true);
                    popTransform();
                    break;
                }

                case 17:
                    if( takePendingRedraw() )
                        drawCurrentScene();
                    flag2 = forSale;
                    drawChoice(!flag2 ? getString(77) : getString(278));
                    drawTextBox(null, true, false);
                    break;

                case 18:
                    drawCurrentScene();
                    break;

                case 19:
                    showPopupNoTitle(null);
                    drawChoice(getString(278));
                    break;

                case 20:
                {
                    setClip(screenGraphics, 0, 0, 320, 240);
                    screenGraphics.setColor(0xffffff);
                    fillRect(screenGraphics, 0, 0, 320, 240);

                    Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    // The row height is the font height plus 2, shrunk so every language fits
                    // above the footer row. For example, a 16 px font gives rows of 18; five
                    // languages fit in 222 px, so rows stay 18 and the first row starts at 111 -
                    // 45 = 66.
                    int x1 = f.getHeight() + 2;
                    int change_height = 240 - x1;
                    // The divisor is guarded so an empty language list does not divide by zero.
                    x1 = min(x1, change_height / (languageCount == 0 ? 1 : languageCount));
                    screenGraphics.setFont(f);
                    int firstPos = change_height >> 1;
                    firstPos -= languageCount * x1 >> 1;
                    for( int i2 = 0; i2 < languageCount; i2++ )
                    {
                        String languageName = getLanguageName(i2);

                        if( languageIndex == i2 )
                        {
                            screenGraphics.setColor(0x444444);
                            fillRect(screenGraphics, 0, firstPos, 320, x1);
                            screenGraphics.setColor(0xffffff);
                        } else
                            screenGraphics.setColor(0x444444);
                        // Each name is centred on x = 160.
                        screenGraphics.drawString(languageName, 160, firstPos + 1, Graphics.HCENTER | Graphics.TOP);
                        firstPos += x1;
                    }
                    // The soft-key labels are drawn only outside play mode. In play mode the
                    // bottom bar drawn after the switch covers that area.
                    if( !isPaused() )
                    {
                        screenGraphics.setColor(0x444444);
                        String leftLabel = getText(1);
                        String rightLabel = getText(2);
                        // The labels sit in the bottom corners.
                        screenGraphics.drawString(leftLabel, 2, 238, Graphics.BOTTOM | Graphics.LEFT);
                        screenGraphics.drawString(rightLabel, 318, 238, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    break;
                }

                case 21:
                    drawBoard();
                    break;

                case 22:
                    if( battleMessageId != -1 )
                    {
                        showPopupNoTitle(getString(battleMessageId));
                        break;
                    }
                    showPopupNoTitle(null);
                    break;

                case 23:
                    drawBoard();
                    break;

                case 24:
                    drawScoreBoard(false);
                    break;

                case 25:
                    if( isChallenge() )
                    {
                        Graphics gfx5 = screenGraphics;
                        if( takePendingRedraw() )
                        {
                            drawCurrentScene();
                            drawLabels(screenGraphics, -1);
                        }
                        // Advances the animation by one step at most every 300 ms, independent of
                        // frame rate.
                        if( timer.getElapsed() > nextStepTime )
                        {
                            nextStepTime = timer.getElapsed() + 300;
                            resultStep++;
                        }
                        drawDialog(gfx5, getString(247));
                        long bitfield = 5911236522147979L;
                        pushTransform(bitfield, 0, 0);

                        int lineHeight = getFontHeight(0) * 2;
                        drawText(1, getString(347 + playedChallenge), screenWidth >> 1, 0, 17);
                        setText(getString(260));
                        replaceMarker(textBuffer, 0, String.valueOf(challengeMoves));
                        replaceMarker(textBuffer, 1, String.valueOf(challengeTargets[playedChallenge]));
                        drawText(1, textBuffer.toString(), screenWidth >> 1, getFontHeight(0), 17);
                        int h = 0;
                        // Step 1 draws the score line with h = 0. Steps 2..4 ramp h from 0 to
                        // 1024. Step 5 and later draw it full. With no hints, the animation jumps
                        // straight to step 9.
                        if( resultStep > 0 )
                        {
                            if( xpEarned > 0 )
                            {
                                if( resultStep >= 2 )
                                {
                                    if( resultStep < 5 )
                                    {
                                        // rampStart is reset on every frame while the step is
                                        // still 2. The ramp is therefore timed from the last frame
                                        // at step 2.
                                        if( resultStep == 2 )
                                            rampStart = timer.getElapsed();
                                        // The minus binds tighter than the shift, so this is
                                        // (elapsed - rampStart) * 1024 / 600. For example, 300 ms
                                        // gives 512.
                                        h = (timer.getElapsed() - rampStart << 10) / 600;
                                        h = clamp(h, 0, 1024);
                                    } else
                                    {
                                        h = 1024;
                                    }
                                }
                                drawScoreLine(gfx5, h, lineHeight, true);
                            }
                            else
                                resultStep = 9;
                        }
                        if( resultStep > 5 && resultStep < 9 )
                            resultStep = 9;
                        // The hint text appears only after step 9, below the two text lines and
                        // the score line.
                        if( resultStep > 9 )
                        {
                            h = lineHeight + 24 + 17;
                            if( showHint )
                                drawWrappedText(gfx5, 0, h, screenWidth, screenHeight, getString(248), 3, 3, 17, true);
                        }
                        popTransform();
                        break;
                    }
                    drawScoreBoard(true);
                    break;

                case 26:
                    showPopupNoTitle(getString(505));
                    break;

                case 27:
                    showPopupNoTitle(getString(261));
                    break;

                case 28:
                    showPopupNoTitle(null);
                    break;

                case 29:
                    drawList(null, false);
                    break;

                case 30:
                    drawList(getString(19), false);
                    break;

                case 31:
                    drawList(getString(19), false);
                    break;

                case 32:
                    drawList(getString(76), false);
                    break;

                case 33:
                    // An opponent change forces one full redraw, and lastOpponentChoice then records the drawn
                    // opponent.
                    if( opponentChoice != lastOpponentChoice )
                    {
                        lastOpponentChoice = opponentChoice;
                        requestRedraw(true);
                    }
                    drawList(getString(76), false);
                    break;

                case 34:
                    refreshTitle();
                    break;

                case 35:
                    showPopupNoTitle(getString(60));
                    break;

                case 36:
                    showPopupNoTitle(getString(74));
                    break;

                case 37:
                    refreshTitle();
                    break;

                case 38:
                    showPopupNoTitle(getString(68));
                    break;

                case 39:
                    drawList(getString(63), false);
                    break;

                case 40:
                {
                    drawList(getString(64), true);
                    int progress = channelLevel[1];
                    Graphics gfx3c = screenGraphics;
                    // Maps level 0..4 to 0..48 px in 12 px steps. For example, level 3 gives 36.
                    int progLen = progress * 48 / 4;
                    long color2 = 85920317461L;
                    pushTransform(color2, 0, 0);
                    int progWidth = 48;
                    int progHeight = 8;
                    int px = (screenWidth >> 1) - (progWidth >> 1);
                    int py = (screenHeight >> 1) - (progHeight >> 1);
                    gfx3c.setColor(0x744198);
                    fillRect(gfx3c, px, py, progWidth, progHeight);
                    gfx3c.setColor(0xffffff);
                    fillRect(gfx3c, px, py, progLen, progHeight);
                    gfx3c.setColor(0);

                    for( int i = 0; i < 5; i++ )
                        drawVerticalLine(gfx3c, px + ((i + 1) * 12), py, py + progHeight);

                    gfx3c.setColor(0xffffff);
                    drawSpinner(gfx3c, px - 12, py + 4, true);
                    // One spinner is placed 12 px left of the bar and one 12 px right of its end.
                    drawSpinner(gfx3c, px + 48 + 12, py + 4, false);
                    popTransform();
                    drawRegion(gfx3c, 0x2d, screenWidth >> 1, screenHeight >> 1, progress);
                    break;
                }

                case 42:
                    drawList(getString(67), false);
                    break;

                case 43:
                    // The label is rebuilt from name helpListTopic + 103 only when helpListTopic differs
                    // from lastHelpListTopic.
                    if( helpListTopic != lastHelpListTopic )
                    {
                        setText("");
                        textBuffer.append(getString(helpListTopic + 103));
                        helpListLabel = textBuffer.toString();
                    }
                    showPopupWithNote(helpListLabel, getString(67));
                    break;

                case 44:
                    drawMenuScreen(getString(67));
                    break;

                case 45:
                    if( helpMenuTopic != lastHelpMenuTopic )
                    {
                        setText("");
                        textBuffer.append(getString(helpMenuTopic + 103));
                        helpMenuLabel = textBuffer.toString();
                    }
                    showPopupWithNote(helpMenuLabel, getString(67));
                    break;

                case 46:
                    showPopupWithNote(getString(103), getString(67));
                    break;

                case 47:
                    fillRegion(0);
                    drawLabels(screenGraphics, -1);
                    break;

                case 48:
                    showOrSkip(getString(11), true);
                    break;

                case 49:
                {
                    long color = 20971760L;
                    pushTransform(color, 0, 0);
                    fillRegion(0);
                    popTransform();
                    drawLabels(screenGraphics, -1);
                    break;
                }

                case 50:
                    showOrSkip(getString(11), true);
                    break;

                case 51:
                    showOrSkip(getString(11), false);
                    break;

                case 52:
                    showOrSkip(getString(11), true);
                    break;

                case 53:
                {
                    // The background is filled only in play mode or on a one-shot refillBackground request.
                    // refillBackground is cleared right after.
                    flag2 = (isPaused() || refillBackground);
                    if( flag2 )
                    {
                        Graphics gfx5 = screenGraphics;
                        // White is used only when introPlayed is false and menuState is 2.
                        if( introPlayed || menuState != 2 )
                        {
                            gfx5.setColor(0);
                            fillRect(gfx5, 0, 0, 320, 240);
                        } else
                        {
                            gfx5.setColor(0xffffff);
                            fillRect(gfx5, 0, 0, 320, 240);
                        }
                    }
                    refillBackground = false;
                    Graphics gfx5 = screenGraphics;
                    getString(11);
                    drawProgress(gfx5, 0, 100);
                    break;
                }

                case 54:
                    showOrSkip(getString(11), false);
                    break;

                case 55:
                    showOrSkip(getString(11), true);
                    break;

                case 56:
                    showOrSkip(getString(11), true);
                    break;

                case 57:
                    showOrSkip(getString(11), true);
                    break;

                case 58:
                    showOrSkip(getString(11), true);
                    break;

                case 59:
                    showOrSkip(getString(11), true);
                    break;

                case 60:
                    showOrSkip(getString(11), true);
                    break;

                case 61:
                    showOrSkip(getString(11), true);
                    break;

                case 62:
                    showOrSkip(getString(11), true);
                    break;

                case 63:
                {
                    if( takePendingRedraw() )
                        drawCurrentScene();
                    Graphics screen7 = screenGraphics;
                    getString(11);
                    drawProgress(screen7, 0, 100);
                    break;
                }

                case 64:
                {
                    if( takePendingRedraw() )
                        drawCurrentScene();
                    Graphics screen7 = screenGraphics;
                    getString(11);
                    drawProgress(screen7, 0, 100);
                    break;
                }

                case 65:
                {
                    if( takePendingRedraw() )
                        drawFrame();
                    Graphics gfx2a = screenGraphics;
                    getString(11);
                    drawProgress(gfx2a, 0, 100);
                    break;
                }

                case 66:
                    showIfNeeded(getString(11), false);
                    break;

                case 67:
                    showIfNeeded(getString(11), true);
                    break;

                case 69:
                    showHighScores(getString(83));
                    break;

                case 70:
                    showHighScores(getString(84));
                    break;

                case 71:
                    fillRegion(0);
                    showDialog(null, null);
                    drawLabels(screenGraphics, -1);
                    // If Control is not ready, the screen switches to 68 through pendingCommand.
                    if( !Control.isReady() )
                        pendingCommand = 68;
                    break;

                case 72:
                    resetView();
                    break;

                case 73:
                    resetView();
                    break;

                case 74:
                    showPopupNoTitle(null);
                    break;

                case 75:
                {
                    counters[0] = 128;
                    int iTime = min(getProgress(), screenEndTime - screenStartTime);
                    // Scales progress to 0..128 against counters[0]. The min caps it at 128. For
                    // example, 500 of 2000 gives 32.
                    counters[1] = (128 * iTime) / (screenEndTime - screenStartTime);
                    showOrSkip(getString(11), true);
                    break;
                }

                case 76:
                    showPopup(gameLinkName, null, false);
                    break;

                case 77:
                    showPopupNoTitle(getString(70));
                    break;

                case 78:
                    showOrSkip(getString(11), true);
                    break;

                case 79:
                    showOrSkip(getString(11), true);
                    break;

                case 80:
                    showPopupNoTitle(null);
                    break;

                case 81:
                    showPopupNoTitle(null);
                    break;

                case 82:
                    showPopupNoTitle(null);
                    break;

                case 83:
                    showPopupNoTitle(null);
                    break;

                case 84:
                    showPopup(getString(62), null, false);
                    break;

                case 85:
                {
                    int progress2 = getProgress();
                    int finalIndex = splashIndex;
                    // Steps to the next image every 3000 ms and stops at index 2, so splashImages needs
                    // at least 3 entries.
                    if( progress2 - splashTime > 3000 && finalIndex < 2 )
                        finalIndex++;
                    int centerOptionsx = 160;
                    int centerOptionsy = 120;
                    if( isRedrawPending() || finalIndex != splashIndex )
                    {
                        setClip(AppTHQsusi.screenGraphics, 0, 0, 320, 240);
                        AppTHQsusi.screenGraphics.setColor(0xffffff);
                        fillRect(AppTHQsusi.screenGraphics, 0, 0, 320, 240);
                        // The image is centred on the 320x240 area.
                        screenGraphics.drawImage(splashImages[finalIndex], centerOptionsx, centerOptionsy, Graphics.HCENTER | Graphics.VCENTER);
                        if( splashIndex != finalIndex )
                        {
                            splashIndex = finalIndex;
                            splashTime = progress2;
                            // The previous image's slot is nulled once passed, and the index never
                            // moves back to it.
                            if( splashIndex > 0 )
                                splashImages[splashIndex - 1] = null;
                        }
                    }
                    break;
                }

                case 86:
                {
                    flag2 = forSale;
                    drawList(!flag2 ? getString(78) : getString(277), false);
                    if( listCount > 0 )
                    {
                        drawScrollList(listSelection, listCount, listTextIds, listValues, true);
                        break;
                    }
                    Graphics gfx5 = screenGraphics;
                    long color2 = 2814960240165027L;
                    pushTransform(color2, 0, 0);
                    gfx5.setColor(0);
                    drawBorder(gfx5, 1, 1, screenWidth - 2, screenHeight - 2);
                    popTransform();
                    color2 = 5911236522147979L;
                    pushTransform(color2, 0, 0);
                    drawWrappedText(gfx5, 0, 0, screenWidth, screenHeight, !flag2 ? getString(253) : getString(254), 1, 1, 3, true);
                    popTransform();
                    break;
                }

                case 87:
                {
                    Graphics gfx5 = screenGraphics;
                    if( takePendingRedraw() )
                        drawCurrentScene();
                    flag2 = forSale;
                    drawSmallChoice(!flag2 ? getString(78) : getString(277));

                    long bitfield = 2814960240165027L;
                    pushTransform(bitfield, 0, 0);
                    gfx5.setColor(0);
                    drawBorder(gfx5, 1, 1, screenWidth - 2, screenHeight - 2);
                    bitfield = 5911236522147979L;
                    pushTransform(bitfield, 0, 0);
                    byte item = listIds[listSelection];
                    int iconID = 0;
                    int x = screenWidth >> 1;
                    int y = getFontHeight(1);
                    int countIcons = 0;
                    int i = 0;
                    // Counts the stats that are above zero, so the icon row can be centred.
                    for( ; i < 7; i++ )
                        if( getRecipeNeed(item, i) > 0 )
                            countIcons++;
                    // Each icon takes 21 px, which is 14 * 3 / 2. For example, 3 icons give 63 px,
                    // starting at x = 160 - 31 = 129.
                    int nWidth = ( countIcons * 14 * 3) >> 1;
                    x -= nWidth >> 1;
                    for( i = 0; i < 7; i++ )
                    {
                        if( (iconID = getRecipeNeed(item, i)) <= 0 )
                            continue;

                        drawRegion(gfx5, 22, x, y - 8, i);
                        drawText(1, String.valueOf(iconID), x + 7, y + 8, 17);
                        x += 21;
                    }
                    int textY = y * 3;
                    // The description box starts at 3 font heights and leaves 4 font heights off
                    // its height.
                    int textHeight = screenHeight - (y << 2);
                    drawWrappedText(gfx5, 0, textY, screenWidth, textHeight, getDescription(item), 1, 1, 17, true);
                    // The second icon goes 26 px below the wrapped text height, so it follows the
                    // description's length.
                    int iconY = textY + 26 + layoutLines(screenWidth, textHeight, getDescription(item), 1, 1);
                    drawRegion(gfx5, 13, screenWidth >> 1, iconY, 5);
                    // forSale chooses getRecipePrice over getRecipeWorth, matching the title choice
                    // above.
                    drawText(1, String.valueOf(!flag2 ? getRecipeWorth(item) : getRecipePrice(item)), screenWidth >> 1, iconY + y, 17);
                    // Two pops match the two pushTransform calls made in this case.
                    popTransform();
                    popTransform();
                    break;
                }

                case 88:
                    showPopupNoTitle(null);
                    if( shopChoice == 0 )
                    {
                        drawSmallChoice(getString(277));
                        break;
                    }
                    drawChoice(getString(278));
                    break;

                case 89:
                    showPopupNoTitle(null);
                    drawSmallChoice(getString(78));
                    break;

                case 90:
                    showPopupNoTitle(null);
                    drawSmallChoice(getString(78));
                    break;

                case 91:
                    showPopupNoTitle(null);
                    drawSmallChoice(getString(277));
                    break;

                case 92:
                {
                    drawList(getString(79), false);
                    Graphics gfx5 = screenGraphics;
                    long color = 2814960240165027L;
                    pushTransform(color, 0, 0);
                    gfx5.setColor(0);
                    drawBorder(gfx5, 1, 1, screenWidth - 2, screenHeight - 2);
                    popTransform();
                    color = 5911236522147979L;
                    pushTransform(color, 0, 0);
                    drawWrappedText(gfx5, 0, 0, screenWidth, screenHeight, shopChoice == 0 ? getString(257) : getString(258), 1, 1, 3, true);
                    popTransform();
                    break;
                }

                case 93:
                    drawList(getString(71), false);
                    break;

                case 94:
                    drawList(getString(69), false);
                    break;

                case 95:
                    // Screens 95 and 96 split the same 0..100 range at 50.
                    drawScreenPart(getString(11), true, 0, (100 >> 1) );
                    break;

                case 96:
                    drawScreenPart(getString(11), true, (100 >> 1), 100);
                    break;

                case 97:
                    showPopupNoTitle(getString(99));
                    drawLabels(screenGraphics, -1);
                    break;

                case 98:
                    if( isRedrawPending() )
                        drawFrame();
                    showOverlay();
                    break;

                case 99:
                    drawFrame();
                    break;

                case 100:
                    drawResultScreen(getStationOpponentName());
                    break;

                case 101:
                    drawResultScreen(getStationOpponentName());
                    break;

                case 102:
                    drawResultScreen(getStationOpponentName());
                    break;

                case 103:
                    if( mapMessageId != -1 )
                    {
                        showPopupNoTitle(getString(mapMessageId));
                        break;
                    }
                    showPopupNoTitle(null);
                    break;

                case 104:
                    drawFrame();
                    break;

                case 105:
                    drawResultScreen(getStationOpponentName());
                    break;

                case 106:
                    drawFrame();
                    break;

                case 107:
                    drawCurrentScene();
                    break;

                case 108:
                    if( isRedrawPending() )
                        drawFrame();
                    showOverlay();
                    break;

                case 109:
                    drawFrame();
                    // Fires once, 5500 ms after idleTimer was set, then disables itself with -1.
                    if( idleTimer > 0 && timer.getElapsed() - idleTimer > 5500 )
                    {
                        idleTimer = -1;
                        refreshSoftKeys();
                    }
                    break;

                case 110:
                    drawFrame();
                    break;

                case 111:
                    drawFrame();
                    break;

                case 112:
                    drawResultScreen(getString(275));
                    break;

                case 113:
                    drawFrame();
                    break;

                case 114:
                    showPopupNoTitle(null);
                    break;

                case 115:
                    counters[0] = 128;
                    counters[1] = (128 * min(getProgress(), screenEndTime - screenStartTime)) / (screenEndTime - screenStartTime);
                    showOrSkip(getString(11), true);
                    break;

                case 116:
                    showPopup(freeContentName, null, false);
                    break;

                default:
                    break;
                }

                // test overlay shown for 2.5 seconds after it was triggered
                if( testToggleTime > 0 )
                {
                    if( testToggleTime >= timer.getElapsed() - 2500 )
                    {
                        AppTHQsusi.screenGraphics.setColor(0xffffff);
                        AppTHQsusi.screenGraphics.fillRect(0, 0, 320, 240);
                        AppTHQsusi.screenGraphics.setColor(0);
                        AppTHQsusi.screenGraphics.drawString(new StringBuffer().append("TST ").append(testBuffer != null).toString(), 160, 120, Graphics.HCENTER | Graphics.TOP);

                        // Keeps requesting frames so the overlay is taken down once its time has
                        // passed.
                        requestRedraw(true);
                    } else
                    {
                        testToggleTime = 0;
                    }
                }
                // screenGraphics is valid only inside this redraw block.
                AppTHQsusi.screenGraphics = null;
                fullRedraw = false;
                // Set after the first full redraw. This enables the one-shot commands at the top
                // of paintScreen.
                screenReady = true;
            }
            // Runs on every paint, whether or not the screen was redrawn.
            activatePending();
            if( isPaused() )
            {
                Graphics g = gfx;
                // Always 80, so the bar spans y = 160..239. Its rule sits at 162 and its title at
                // 166.
                int rectHeight = max(44, 80);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                g.setColor(0);
                fillRect(g, 0, 240 - rectHeight, 320, rectHeight);
                g.setColor(0xcccccc);
                drawLine(g, 1, (240 - rectHeight) + 2, 318, (240 - rectHeight) + 2);
                g.drawString(getText(0), 160, (240 - rectHeight) + 6, Graphics.HCENTER | Graphics.TOP);
                g.drawString(getText(3), 2, 238, Graphics.BOTTOM | Graphics.LEFT);
            }
            if( fontCharset != null )
            {
                gfx.setColor(0x666666);
                fillRect(gfx, 0, 0, width, height);
                int shadowHeight = getFontHeight(viewedFont) * 20;
                // The box is 20 font lines tall and is shifted up by 120 px per unit of viewerPage.
                // For example, viewerPage 2 gives -240.
                drawWrappedText(gfx, 0, -((240 * viewerPage) / 2), width, shadowHeight, fontCharset, viewedFont, viewedFont, 6);
            }
            // Drawn last, so the report appears over everything else in the frame.
            drawReport(gfx, width, height); drawRotateHint(gfx, width, height);
        }
    }


    /**
     * Only runState 2 counts as paused. Any other state, including 1, reports false.
     */
    private static boolean isPaused() {
        if (runState == 2) {
            return true;
        }
        return false;
    }


    /**
     * Resets actionsHeld and the key bits even when the game is not paused. Everything after that
     * happens only on the move from state 2 to 1.
     */
    private static void resumeGame(boolean repaint) {
        actionsHeld = 0L;
        clearKeyBits();
        if (runState == 2) {
            runState = 1;
            timer.start();
            startThread(2);
            paused = false;
            // Runs once, over the single effect slot. An empty slot is skipped.
            for (int i = 0; i < 1; i++) {
                if (players[0] != null) {
                    players[0].resume();
                }
            }
            // Asks for a full recreate, because the paused scene may differ from the running one.
            requestRedraw(true);
            canvas.repaint();
        }
    }


    /**
     * Does nothing unless the game is running. This means a second call while paused cannot stop
     * the timer twice.
     */
    private static void pauseGame() {
        if (runState == 1) {
            runState = 2;
            actionsHeld = 0L;
            clearKeyBits();
            paused = true;
            for (int i = 0; i < 1; i++) {
                if (players[0] != null) {
                    players[0].resetTrack(true);
                }
            }
            // The redraw is requested before the timer and thread slot 2 are stopped. The paused
            // frame is then drawn by the final repaint.
            requestRedraw(true);
            timer.pause();
            clearThreadSlot(2);
            canvas.repaint();
        }
    }


    static final int getTicks() {
        return timer.getElapsed();
    }


    /**
     * Time since the screen opened, scaled against the screen's full timeout. With no timeout the
     * span is close to Integer.MAX_VALUE, so the result stays near its start.
     */
    static final int getProgress() {
        return scaleProgress(getScreenTime(), screenEndTime - screenStartTime);
    }


    /**
     * Clamped so an expired timeout reads 0 and never goes negative.
     */
    static final int getTimeLeft() {
        return max(screenEndTime - timer.getElapsed(), 0);
    }


    static final int getDuration() {
        return screenEndTime - screenStartTime;
    }


    /**
     * -128 in softKeyActions marks an action with no bound command. Nothing runs and the result is
     * false.
     */
    private static boolean runSoftKey(int slot) {
        int action;
        if ((action = softKeyActions[slot]) == -128) {
            return false;
        }
        handleAction(action);
        return true;
    }


    /**
     * Stores a panel index for the current screen only and asks for a light redraw.
     */
    private static void setListIndex(int panelIndex) {
        listIndices[screenId] = panelIndex;
        requestRedraw(false);
    }


    /**
     * An index at or past menuSize returns the -128 sentinel instead of reading menuActions.
     */
    private static int getMenuAction(int index) {
        if (menuSize <= index) {
            return -128;
        }
        return menuActions[index];
    }


    /**
     * The recreate flag is sticky. A later call with false never clears a recreate already asked
     * for.
     */
    static final void requestRedraw(boolean recreate) {
        isSceneDirty = true;
        fullRedrawRequested = fullRedrawRequested || recreate;
    }


    /**
     * Input is refused while a transition runs or while runState is 2.
     */
    static final boolean isInputBlocked() {
        if (!fullRedraw && !isPaused()) {
            return false;
        }
        return true;
    }


    /**
     * backRoute holds, for each screen, the screen to go back to, with 0 meaning none. With
     * addToRoute false, a target that has no back link records the current screen. A target that
     * already has one clears the chain from the current screen back to it, keeping the target's
     * own link.
     */
    private static final void openPage(int target, boolean addToRoute) {
        int lastScreen = screenId;
        if (!addToRoute) {
            if (backRoute[target] != 0) {
                // Unwind the route back to the requested screen
                int nextScreen;
                for (int routeScreen = lastScreen; routeScreen != target && routeScreen != 0; routeScreen = nextScreen) {
                    nextScreen = backRoute[routeScreen];
                    backRoute[routeScreen] = 0;
                }
            } else {
                backRoute[target] = lastScreen;
            }
        } else {
            // With addToRoute true, only the back link of the screen being left is cleared.
            backRoute[lastScreen] = 0;
        }
        isOpeningScreen = true;
        // Read while screenId is still the old screen. Bits 24-31 and 8-15 are the leave
        // commands of that screen, and bits 16-23 are read again below for the new one.
        int commands = readPackedValue(0, screenId, 0);
        // The top-byte command is skipped if enterCommandRun is already set. The flag is set before
        // the second leave command runs and is cleared once the new screen is current.
        if (!enterCommandRun) {
            applyCommand(commands >>> 24);
            enterCommandRun = true;
        }
        applyCommand(commands >> 8 & 0xff);
        if (buttonBox != null) {
            Item.release();
        }
        buttonBox = null;
        listSize = 0;
        listCursor = 0;
        clearSoftKeysAndMenu();
        lastPressTime = 0;
        lastReleaseTime = 0;
        // The screen only changes after the old button, list and layout are reset. The entry
        // command below therefore runs against a clean screen.
        screenId = target;
        enterCommandRun = false;
        screenReady = false;
        threadStarted = false;
        applyCommand(readPackedValue(0, screenId, 0) >> 16 & 0xff);
        int type;
        // The low byte of field 2 gives the screen type: 1 is a button with text, 2 is a list.
        if ((type = readPackedValue(0, screenId, 2) & 0xff) == 1) {
            Item button = createItem();
            buttonBox = button;
            int meta = readPackedValue(0, screenId, 2) >> 16 & 0xff;
            String startText;
            // A meta byte of 0 means each screen builds its own text. Any other value selects
            // string meta + 84, so meta 3 shows string 87.
            if (meta == 0) {
                switch (screenId) {
                    case 13:
                        startText = getString(273);
                        break;
                    case 14:
                        startText = getString(274);
                        break;
                    case 15:
                        startText = buildStats();
                        break;
                    case 17:
                        {
                            setText(getString(241));
                            byte item = listIds[listSelection];
                            replaceMarker(textBuffer, 1, String.valueOf(getChallengeReward(item)));
                            replaceMarker(textBuffer, 2, String.valueOf(challengeTargets[item]));
                            // A limit of -1 is shown as "--" instead of a number.
                            if (challengeBests[item] == -1) {
                                replaceMarker(textBuffer, 3, "--");
                            } else {
                                replaceMarker(textBuffer, 3, String.valueOf(challengeBests[item]));
                            }
                            startText = textBuffer.toString();
                            break;
                        }
                    case 19:
                        {
                            byte item = listIds[listSelection];
                            setText(getString(252));
                            // Value grows by 25 per item step. Item 0 shows 50 and item 2 shows
                            // 100.
                            replaceMarker(textBuffer, 0, String.valueOf(50 + item * 25));
                            startText = textBuffer.toString();
                            break;
                        }
                    case 22:
                        startText = getString(messageId);
                        break;
                    case 24:
                        startText = getString(249);
                        break;
                    case 25:
                        startText = "";
                        break;
                    case 26:
                        setText("");
                        if (wonRecipe != -1) {
                            textBuffer.append(getString(506));
                            replaceMarker(textBuffer, 0, getRecipeName(wonRecipe));
                        }
                        if (wonChallenge != -1) {
                            textBuffer.append(getString(507));
                            replaceMarker(textBuffer, 0, getString(347 + wonChallenge));
                        }
                        startText = textBuffer.toString();
                        break;
                    case 27:
                        startText = buildStats();
                        break;
                    case 28:
                        startText = getString(249);
                        break;
                    case 36:
                        startText = getString(20);
                        break;
                    case 38:
                        {
                            String version;
                            // getAppProperty returns null for a missing attribute, so a fixed
                            // placeholder is used.
                            if ((version = instance.getAppProperty("MIDlet-Version")) == null) {
                                version = "Not available";
                            }
                            String name;
                            if ((name = instance.getAppProperty("MIDlet-Name")) == null) {
                                name = "Not available";
                            }
                            setText(getString(102));
                            replaceMarker(textBuffer, 0, version);
                            replaceMarker(textBuffer, 1, name);
                            startText = textBuffer.toString();
                            break;
                        }
                    case 43:
                        // Choice 0 falls back to the default text. Choice 2 shows string 90.
                        startText = helpListTopic == 0 ? buildLabel() : getString(88 + helpListTopic);
                        break;
                    case 45:
                        startText = helpMenuTopic == 0 ? buildLabel() : getString(88 + helpMenuTopic);
                        break;
                    case 46:
                        startText = buildLabel();
                        break;
                    case 69:
                        startText = getString(96);
                        break;
                    case 70:
                        startText = getString(97);
                        break;
                    case 71:
                        startText = getString(100);
                        break;
                    case 72:
                        startText = getString(96);
                        break;
                    case 73:
                        startText = getString(97);
                        break;
                    case 74:
                        startText = getString(510);
                        break;
                    case 76:
                        setText(null);
                        if (resultType == 1) {
                            textBuffer.append(getString(112));
                        } else {
                            textBuffer.append(getString(111));
                        }
                        replaceMarker(textBuffer, 0, gameLinkName != null ? gameLinkName : getString(72));
                        startText = textBuffer.toString();
                        break;
                    case 77:
                        startText = getString(21);
                        break;
                    case 80:
                        startText = getString(508);
                        break;
                    case 81:
                        startText = getString(509);
                        break;
                    case 82:
                        startText = getString(511);
                        break;
                    case 83:
                        startText = getString(510);
                        break;
                    case 84:
                        {
                            setText(null);
                            textBuffer.append(getString(111));
                            replaceMarker(textBuffer, 0, messageArg);
                            startText = textBuffer.toString();
                            break;
                        }
                    case 87:
                        startText = "";
                        break;
                    case 88:
                        startText = getString(280);
                        break;
                    case 89:
                        startText = hasSaveData() ? getString(267) : getString(266);
                        break;
                    case 90:
                        {
                            byte item = listIds[listSelection];
                            setText(getString(250));
                            replaceMarker(textBuffer, 0, String.valueOf(getRecipeWorth(item)));
                            startText = textBuffer.toString();
                            break;
                        }
                    case 91:
                        {
                            byte item = listIds[listSelection];
                            setText(getString(251));
                            replaceMarker(textBuffer, 0, String.valueOf(getRecipePrice(item)));
                            startText = textBuffer.toString();
                            break;
                        }
                    case 98:
                        startText = getString(323);
                        break;
                    case 100:
                        startText = getString(getMapped(11, stationRow) + 486);
                        break;
                    case 101:
                        switch (stationRow) {
                            case 3:
                                startText = getString(497);
                                break;
                            case 8:
                                startText = getString(498);
                                break;
                            case 11:
                                startText = getString(499);
                                break;
                            case 17:
                                startText = getString(500);
                                break;
                            case 30:
                                startText = getString(501);
                                break;
                            // Only categories 3, 8, 11, 17 and 30 have a text; the rest get null.
                            default:
                                startText = null;
                                break;
                        }
                        break;
                    case 102:
                        startText = getString(getStationSetting(3) + 502);
                        break;
                    case 103:
                        startText = getString(textId);
                        break;
                    case 105:
                        startText = getString(424 + stationRow);
                        break;
                    case 108:
                        // Mode 0 shows string 324.
                        startText = getString(323 + mode + 1);
                        break;
                    case 112:
                        startText = getString(276);
                        break;
                    case 114:
                        startText = getString(510);
                        break;
                    case 116:
                        setText(null);
                        if (freeContentResult == 1) {
                            textBuffer.append(getString(112));
                        } else {
                            textBuffer.append(getString(111));
                        }
                        replaceMarker(textBuffer, 0, freeContentName != null ? freeContentName : getString(73));
                        startText = textBuffer.toString();
                        break;
                    default:
                        startText = null;
                        break;
                }
            } else {
                startText = getString(meta + 84);
            }
            button.setText(startText);
        } else if (type == 2) {
            listSize = getRegisterSize();
            listCursor = readRegister();
            // Keep the stored cursor inside the list
            if (listCursor >= listSize) {
                // The corrected cursor is written back so the stored value matches. An empty list
                // leaves -1 here.
                listCursor = listSize - 1;
                writeRegister(listCursor);
            }
        }
        loadSoftKeysAndMenu();
        // The timer is updated first so screenStartTime is the time at which this screen opened.
        timer.update();
        screenStartTime = timer.getElapsed();
        // The timeout is reset only when the condition in slot 64 holds; otherwise the previous
        // screenEndTime stays. The top 16 bits of field 1 are unsigned. For example, screenStartTime 1000
        // with duration 500 gives a timeout at 1500, and 0 means no timeout.
        if (checkCondition(findActionValue(64) & 0xff)) {
            int duration;
            if ((duration = readPackedValue(0, screenId, 1) >>> 16) > 0) {
                screenEndTime = screenStartTime + duration;
            } else {
                screenEndTime = Integer.MAX_VALUE;
            }
        }
        isOpeningScreen = false;
        // A full recreate is asked for only when the screen actually changed.
        requestRedraw(lastScreen != target);
    }


    /**
     * Like runSoftKey, but it also clears the key bits so the same press is not handled again.
     */
    private static final boolean activateSoftKey(int actionID) {
        if (softKeyActions[actionID] != -128) {
            runSoftKey(actionID);
            clearKeyBits();
            return true;
        }
        return false;
    }


    private static boolean activatePending() {
        if (pendingCommand != -1) {
            return handleAction(pendingCommand);
        }
        return false;
    }


    /**
     * pendingCommand is cleared first, so a pending command runs at most once.
     */
    private static boolean handleAction(int act) {
        pendingCommand = -1;
        if (listSize > 0) {
            int previousCursor = listCursor;
            // On these list screens every handled command steps the cursor before the command
            // itself is checked. Screen 44 steps forward and the others step back.
            switch (screenId) {
                case 16:
                case 32:
                case 33:
                case 42:
                case 86:
                case 92:
                case 94:
                    listCursor = prevCursorIndex(listCursor, listSize, true);
                    break;
                case 44:
                    listCursor = nextCursorIndex(listCursor, listSize, true);
                    break;
                default:
                    break;
            }
            // The register is written only when the cursor moved.
            if (listCursor != previousCursor) {
                requestRedraw(false);
                writeRegister(listCursor);
            }
        }
        // A command owned by the screen's button is consumed here and never reaches the slot
        // table.
        if (buttonBox != null && buttonBox.getCommand() == act) {
            buttonBox.activate();
            refreshSoftKeys();
            return true;
        }
        int screen = screenId;
        int slotValue;
        // Slot value layout: the low byte is a condition, bits 8-15 a command, and bits 16 and up
        // the handler argument. A failed condition stops here with false.
        if (!checkCondition((slotValue = findActionValue(act)) & 0xff)) {
            return false;
        }
        applyCommand(slotValue >> 8 & 0xff);
        // Only run the action when the command did not switch screens
        if (screen == screenId) {
            return handleCommand(slotValue >> 16);
        }
        return false;
    }


    private static void resetEffects()
    {
        drawAlpha = 0;
        effectsChanged = true;
        if(sortedQueue) clearDrawQueue();
        for(int i = 0; i < 75; i++) removeEffect(i);
    }


    static final void removeEffect(int item)
    {
        // Codes of 30 and up are counted in activeEffectCount, so each removal must drop the count
        // once. A slot already at -1 is not counted again.
        if(effectTypes[item] >= 30) activeEffectCount--;
        if(dirtyTracking && !(effectTypes[item] == 3 || effectTypes[item] == 31)) effectsChanged = true;
        effectTypes[item] = -1;
	    if(sortedQueue) {
            int addr = item;
	        for(int i = 0; i < 75; i++) {
	            // Only the first matching queue entry is cleared.
	            if (drawQueue[i] == addr) {
	                drawQueue[i] = -1;
                    drawDepths[i] = 999999;
	                break;
                }
	        }
	    }
    }

    private static void removeExpired(int t)
    {
        for(int i = 0; i < 75; i++) {
            // Code 2 marks a slot for removal on this pass.
            if (effectTypes[i] == 2) removeEffect(i);
        }
    }

    private static void clearDrawQueue()
    {
        for(int i = 0; i < 75; i++) {
            drawDepths[i] = 999999;
            drawQueue[i] = -1;
        }
    }

    private static void paintEffects(byte flags)
    {
        Graphics g = screenGraphics;
        int t = gameTimer.getElapsed();
        for(int j = 0; j < 75; j++) {
            int k;
            if(sortedQueue) {
                k = drawQueue[j];
                // In sortedQueue, drawQueue is read in order; a -1 is a freed entry.
                if (k == -1) continue;
            } else k = j;

            if (effectTypes[k] == -1) continue;
            if (effectLayers[k] != flags || dirtyTracking && !effectDirty[k]) continue;
            // Only code 31 takes its length from effectArgX; codes without a length always draw
            // frame 0.
            int len = effectTypes[k] >= 30 && effectTypes[k] == 31 ? effectArgX[k] : -1;
            if(effectTypes[k] >= 30) {
                switch (effectTypes[k]) {
                    case 31:
                        // duration already taken from effectArgX above
                        break;
                    case 65:
                        len = 1400;
                        break;
                    case 66:
                        len = 2000;
                        break;
                    case 67:
                        len = 1400;
                        break;
                    case 68:
                        len = 400;
                        break;
                    case 69:
                        len = 1500;
                        break;
                    case 70:
                        len = 500;
                        break;
                }
            }
            switch(effectTypes[k])
            {
                case 3:
                    len = 1600;
                    break;
            }


            if(len != -1)
            {
                int g2;
                // Progress is fixed point, 1024 meaning done: 700 ms into a 1400 ms slot gives
                // (700 << 10) / 1400 = 512. A slot past its length, or started after t, is removed
                // instead of drawn.
                if((g2 = ((t - effectStartTimes[k]) << 10) / len) < 1024 && g2 >= 0)
                    drawEffect(g, k, g2);
                else removeEffect(k);
            } else drawEffect(g, k, 0);
        }
    }


    // Draws one effect slot; progress runs from 0 to 1024 over the effect's life.
    private static void drawEffect(Graphics graphics, int index, int progress) {
        if (effectTypes[index] >= 30) {
            int x = effectX[index] >> 12;
            int y = effectY[index] >> 12;
            // The flag latches to true here and is never cleared in this method.
            if (isRedrawPending()) {
                redrawPending = true;
            }
            if (effectTypes[index] < 65) {
                switch (effectTypes[index]) {
                    case 31:
                        {
                            int kind = effectArgY[index];
                            // progress >> 3 maps 0..1024 to a 0..128 angle for the eased curve.
                            int eased = sine(progress >> 3, 1024);
                            switch (kind) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    {
                                        // Reseeding from the position before each loop makes
                                        // random() repeat the same draws every frame. Each
                                        // particle therefore keeps its direction and moves
                                        // smoothly instead of jumping about. The second loop
                                        // reseeds for the same reason.
                                        randomSeed = x + y;
                                        // Additive operators bind tighter than shifts, so this is
                                        // (eased + progress) >> 1, the mean of the sine curve and
                                        // the linear progress. If sine gives 1024 at full
                                        // progress, spread ends at (1024 + 1024) >> 1 = 1024.
                                        int spread = sine(progress >> 3, 1024) + progress >> 1;
                                        for (int n = 0; n < 7; n++) {
                                            // Angles fall in 304..463, the same narrow band for
                                            // every particle.
                                            int angle = random(160) + 256 + 48;
                                            int radius = (random(72) + 48) * spread >> 10;
                                            int dx = cos(angle, radius);
                                            int dy = sine(angle, (radius << 1) / 3) - sine(progress >> 2, random(48));
                                            // Bit 0x80 of the angle selects a fast or slow frame
                                            // rate, and bit 0x10 runs the frames backwards from
                                            // 1024.
                                            int frameBase = progress >> ((angle & 0x80) == 0 ? 7 : 8);
                                            if ((angle & 0x10) == 0) {
                                                frameBase = 1024 - frameBase;
                                            }
                                            int frame = abs(frameBase);
                                            // Late in life, particles become small boxes instead
                                            // of sprites.
                                            if (progress > 800) {
                                                fillRect(graphics, x + dx, y + dy, (angle >> 2 & 1) + 1,
                                                        (angle >> 4 & 1) + 1);
                                            } else {
                                                drawRegion(graphics, 14, x + dx, y + dy, n + frame);
                                                if ((angle & 0x40) == 0 && progress < 512) {
                                                    drawRegion(graphics, 14, x + dx, y + dy, n + frame + 3);
                                                }
                                            }
                                        }
                                        randomSeed = x + y;
                                        graphics.setColor(16777215);
                                        for (int n = 0; n < 15; n++) {
                                            int angle = random(160) + 256 + 48;
                                            int radius = (random(48) + 48) * eased >> 10;
                                            int dx = cos(angle, radius << 1);
                                            int dy = sine(angle, radius << 1) - sine(progress >> 2, random(48));
                                            // Particles switch to single pixels at staggered times
                                            // between 700 and 763, using the low six angle bits.
                                            if (progress < 700 + (angle & 0x3f)) {
                                                fillRect(graphics, x + dx, y + dy, (angle >> 2 & 1) + 1,
                                                        (angle >> 4 & 1) + 1);
                                            } else {
                                                fillRect(graphics, x + dx, y + dy, 1, 1);
                                            }
                                        }
                                        drawSparkles(graphics, kind, progress, eased, x, y, 1);
                                        return;
                                    }
                                case 5:
                                    {
                                        boolean secondTarget = effectArgs[index] == 1;
                                        // Sparks fly towards the packed target position when it is visible
                                        spark: {
                                            int targetX;
                                            int targetY;
                                            if (secondTarget) {
                                                // The fade counters rise by 3 up to 32 on every
                                                // drawn frame, even when the target is hidden and
                                                // the spark loop is skipped.
                                                if ((fadeTwo += 3) > 32) {
                                                    fadeTwo = 32;
                                                }
                                                if (!showOpponent) {
                                                    break spark;
                                                }
                                                int packed = opponentPosition();
                                                // The packed value holds X in the high 16 bits and Y
                                                // in the low 16 bits, each stored with 2000 added so
                                                // that negative coordinates stay positive. For
                                                // example, a target at (10, -5) arrives as (2010 <<
                                                // 16) | 1995.
                                                targetX = (packed >> 16) - 2000;
                                                targetY = (packed & 0xffff) - 2000;
                                            } else {
                                                if ((fadeOne += 3) > 32) {
                                                    fadeOne = 32;
                                                }
                                                if (!showPlayer) {
                                                    break spark;
                                                }
                                                int packed = playerPosition();
                                                targetX = (packed >> 16) - 2000;
                                                targetY = (packed & 0xffff) - 2000;
                                            }
                                            randomSeed = x * y + x;
                                            for (int n = 0; n < 3; n++) {
                                                int frame = 2 - min(2, sine(progress >> 2, 3));
                                                int count = min(6, sine(progress >> 2, 7));
                                                int angle = random(512) + ((random(20) - 10) * progress >> 4);
                                                int mirrored = progress > 512 ? progress : 1024 - progress;
                                                // Distance from mid-life is cubed and subtracted
                                                // from 1024, so the spark spread peaks halfway
                                                // through. At progress 512, mirrored is 512, 512³ >>
                                                // 20 is 128, and falloff is 896. At progress 0 or
                                                // 1024, falloff is 0.
                                                int falloff = 1024 - ((mirrored * mirrored >> 10) * mirrored >> 10);
                                                int radius = sine(falloff >> 2, random(48));
                                                // The cluster centre slides from the effect position
                                                // to the target in proportion to eased / 1024.
                                                int px = x + ((targetX - x) * eased >> 10) + cos(angle, radius);
                                                int py = y + ((targetY - y) * eased >> 10) + sine(angle, radius);
                                                for (int k = 0; k < count; k++) {
                                                    drawRegion(graphics, 19, px, py, frame);
                                                }
                                            }
                                        }
                                        if (progress < 300) {
                                            // The burst is squeezed into the first 300 units of
                                            // progress and rescaled to the full 0..1024 range. For
                                            // example, progress 150 gives 512.
                                            int scaled = (progress << 10) / 300;
                                            int scaledEased = sine(scaled >> 3, 1024);
                                            drawSparkles(graphics, kind, scaled, scaledEased, x, y, 0);
                                            return;
                                        }
                                        return;
                                    }
                                case 6:
                                    {
                                        randomSeed = x * y;
                                        // The four points sit at angles -224, -176, -128 and -80,
                                        // stepping by 48.
                                        int offset = -224;
                                        // Reach grows to a maximum of 120 * 512 >> 10 = 60 pixels
                                        // at progress 512 and then holds.
                                        int reach = 120 * min(progress, 512) >> 10;
                                        for (int n = 0; n < 4; n++) {
                                            int px = x + cos(offset, reach);
                                            int py = y + sine(offset, reach);
                                            if (progress < 512) {
                                                drawRegion(graphics, 20, px, py, n);
                                            } else {
                                                for (int k = 0; k < 16; k++) {
                                                    int late = progress - 512;
                                                    // After progress 512, the sparks spread from each
                                                    // point using the time past 512 over a 512-unit
                                                    // window.
                                                    int radius = (random(48) + 48) * late >> 9;
                                                    int angle = random(512);
                                                    int dx = cos(angle, radius << 1);
                                                    int dy = sine(angle, radius) - sine(late >> 1, random(48));
                                                    graphics.setColor(Palettes.sparkColors[random(Palettes.sparkColors.length)]);
                                                    if (progress > 800) {
                                                        fillRect(graphics, px + dx, py + dy, 1, 1);
                                                    } else {
                                                        fillRect(graphics, px + dx, py + dy, (angle >> 4 & 1) + 1,
                                                                (angle >> 3 & 1) + 1);
                                                    }
                                                }
                                            }
                                            offset += 48;
                                        }
                                        drawSparkles(graphics, kind, progress, eased, x, y, 0);
                                        return;
                                    }
                                case 7:
                                    {
                                        randomSeed = y * x;
                                        graphics.setColor(Palettes.tileColors[kind]);
                                        for (int n = 0; n < 10; n++) {
                                            int radius = (random(48) + 48) * progress >> 10;
                                            int angle = random(512);
                                            int dx = cos(angle, radius << 1);
                                            int dy = sine(angle, radius) - sine(progress >> 2, random(24));
                                            if (progress > 800) {
                                                fillRect(graphics, x + dx, y + dy, 1, 1);
                                            } else {
                                                fillRect(graphics, x + dx, y + dy, (angle >> 4 & 1) + 1,
                                                        (angle >> 3 & 1) + 1);
                                            }
                                        }
                                        if (effectArgs[index] < 6) {
                                            // The argument doubles as a frame counter that
                                            // advances on every draw. The sprite steps one frame
                                            // per two draws and stops after six draws, which shows
                                            // frames 0, 1 and 2.
                                            drawRegion(graphics, 21, x, y, effectArgs[index]++ >> 1);
                                        }
                                        return;
                                    }
                                case 8:
                                    {
                                        randomSeed = y * x;
                                        graphics.setColor(Palettes.tileColors[kind]);
                                        for (int n = 0; n < 10; n++) {
                                            int radius = (random(48) + 48) * progress >> 10;
                                            int angle = random(512);
                                            int dx = cos(angle, radius << 1);
                                            int dy = sine(angle, radius) - sine(progress >> 2, random(24));
                                            // The box size is 2 pixels while eased is at most 682
                                            // and 1 pixel after that. For example, eased 0 gives
                                            // (24 * 1024 >> 13) + 1 = 4, which min caps to 2.
                                            int size = min(2, (24 * (1024 - eased) >> 13) + 1);
                                            fillRect(graphics, x + dx - (size >> 1), y + dy - (size >> 1), size, size);
                                        }
                                        return;
                                    }
                                default:
                                    return;
                            }
                        }
                    default:
                        break;
                }
                return;
            }
            // Types 65 and above are drawn in screen space, relative to the scroll position
            int screenX = x - viewOffset(0);
            switch (effectTypes[index]) {
                case 65:
                    {
                        randomSeed = index;
                        int spread = sine(progress >> 3, 1024) + progress >> 1;
                        graphics.setColor(16777215);
                        // The ground line sits 26 pixels above the bottom. This matches the clip
                        // height used for the player sprite.
                        int baseY = screenHeightB - 26;
                        for (int n = 0; n < 48; n++) {
                            // Each particle gets its own random blend between the two colours,
                            // weight 0..255.
                            graphics.setColor(blendColor(11391185, 7256521, random(256)));
                            int angle = random(160) + 256 + 48;
                            int radius = (random(72) + 48) * spread >> 10;
                            int dx = cos(angle, radius << 1) + (random(48) - 24);
                            int dy = sine(angle, radius >> 1) - sine(progress >> 2, random(72) + 24)
                                    + (spread * 24 >> 10);
                            // Each particle shows full size until a random start in 400..999, then
                            // as one pixel for up to 399 more, and after that is not drawn.
                            int fadeStart = random(600) + 400;
                            int fadeEnd = fadeStart + random(400);
                            if (progress < fadeStart) {
                                fillRect(graphics, screenX + dx, baseY + dy, (angle >> 2 & 1) + 1, (angle >> 4 & 1) + 1);
                            } else if (progress < fadeEnd) {
                                fillRect(graphics, screenX + dx, baseY + dy, 1, 1);
                            }
                        }
                        return;
                    }
                case 66:
                    {
                        randomSeed = index;
                        int baseY = screenHeightB - 26;
                        int spread = sine(progress >> 3, 1024) + progress >> 1;
                        // Colour drifts between the two colours as progress runs, weight 0..256.
                        graphics.setColor(blendColor(7256521, 4090742, progress >> 2));
                        int size = 96;
                        for (int n = 0; n < 3; n++) {
                            int width = size * spread >> 10;
                            // Height is width * 100 / 256, about 0.39 of the width, which gives a
                            // flat ellipse. Ring sizes are 96, 144 and 192.
                            int height = width * 100 >> 8;
                            fillOval(graphics, screenX - (width >> 1), baseY - (height >> 1), width, height);
                            size += 48;
                        }
                        return;
                    }
                case 67:
                    {
                        randomSeed = index;
                        int baseY = screenHeightB - 26;
                        screenX += 40;
                        int spread = sine(progress >> 3, 1024) + progress >> 1;
                        graphics.setColor(blendColor(7256521, 4090742, progress >> 2));
                        int size = 96;
                        for (int n = 0; n < 3; n++) {
                            int width = size * spread >> 10;
                            int height = width * 100 >> 8;
                            // Half the sweep grows from 20 to 140 as progress goes from 0 to 1024,
                            // and the drawn span is twice that.
                            int sweep = (progress * 120 >> 10) + 20;
                            int centerX = screenX - ((width >> 1) * progress >> 10);
                            int arcWidth = width + (width * progress >> 10) * facing;
                            // Left-facing arcs start 180 further round, so the swing mirrors the
                            // right-facing one.
                            if (facing < 0) {
                                drawArc(graphics, centerX - (arcWidth >> 1), baseY - (height >> 1), arcWidth, height,
                                        -sweep - 180, sweep << 1);
                            } else {
                                drawArc(graphics, centerX - (arcWidth >> 1), baseY - (height >> 1), arcWidth, height,
                                        -sweep, sweep << 1);
                            }
                            size += 48;
                        }
                        return;
                    }
                case 68:
                    {
                        randomSeed = index;
                        int spread = sine(progress >> 3, 1024) + progress >> 1;
                        graphics.setColor(16777215);
                        int originX = AppTHQsusi.lineX;
                        int baseY = screenHeightB - 26;
                        for (int n = 0; n < 12; n++) {
                            graphics.setColor(blendColor(11391185, 7256521, random(256)));
                            int angle = random(160) + 256 + 48;
                            int radius = (random(72) + 48) * spread >> 10;
                            int dx = cos(angle, radius >> 1) + (random(12) - 6);
                            int dy = sine(angle, radius >> 1) - sine(progress >> 2, random(12) + 6)
                                    + (spread * 24 >> 10);
                            int size = min(2, (24 * (1024 - spread) >> 13) + 1);
                            fillRect(graphics, originX + dx - (size >> 1), baseY + dy - (size >> 1), size, size);
                        }
                        return;
                    }
                case 69:
                    {
                        randomSeed = index;
                        int baseY = screenHeightB - 26;
                        int spread = sine(progress >> 3, 1024) + progress >> 1;
                        graphics.setColor(blendColor(7256521, 4090742, progress >> 2));
                        int width = spread * 48 >> 10;
                        int height = width * 100 >> 8;
                        fillOval(graphics, screenX - (width >> 1), baseY - (height >> 1), width, height);
                        return;
                    }
                case 70:
                    {
                        // Seeding by slot index gives each drop its own jitter while keeping it
                        // the same from frame to frame.
                        randomSeed = index + 671362;
                        int jitter = random(64);
                        // Fall distance over the whole life is 240 to 287 pixels, depending on
                        // jitter 0..63.
                        int dropY = y + progress * (240 + jitter * 24 / 32) / 1024;
                        // Drops land up to 23 pixels above the line at screenHeight - 18. A drop
                        // with negative y or off the left edge is also treated as landed.
                        if (dropY <= screenHeightB - 18 - jitter * 24 / 64 && y >= 0 && screenX >= 0) {
                            int size = (random(32) + 96) * 24 / 512;
                            graphics.setColor(3158061);
                            fillRect(graphics, screenX - (size >> 1), dropY - (size >> 1), size, size);
                            break;
                        }
                        // The drop has landed: leave a splash and free the slot
                        spawnSplash((screenX + viewOffset(0)) << 12);
                        removeEffect(index);
                        return;
                    }
                default:
                    break;
            }
            return;
        }
        switch (gameMode) {
            case 5:
                {
                    int cameraX = -viewOffset(0);
                    switch (effectTypes[index]) {
                        case 4:
                            {
                                int drawX = (effectX[index] >> 12) + cameraX;
                                int drawY = (effectY[index] >> 12) + offsetYB;
                                int flipOffset = 0;
                                if (facing < 0) {
                                    // Left-facing frames of sprite 47 start 33 after the
                                    // right-facing ones.
                                    flipOffset = 33;
                                }
                                int frame = animFrame + flipOffset;
                                boolean special = animId == 7;
                                // The latch clears whenever the animation leaves frame 17.
                                // Animation 7 therefore spawns its arc effect once per cycle
                                // rather than on every frame at tick 0.
                                if (animFrame != 17) {
                                    effectSpawned = false;
                                }
                                if (special && animTickB == 0 && !effectSpawned) {
                                    addEffect((byte) 67, effectX[index], drawY, 0, 0, 0, 0, (byte) 2);
                                    effectSpawned = true;
                                }
                                // The clip is saved to fields so the sprite can be limited to the
                                // play area above the bottom strip. The saved values are then put
                                // back.
                                savedClipX = graphics.getClipX();
                                savedClipY = graphics.getClipY();
                                savedClipWidth = graphics.getClipWidth();
                                savedClipHeight = graphics.getClipHeight();
                                clipRect(graphics, 0, 0, 320, screenHeightB - 26);
                                if (AppTHQsusi.screenId == 9) {
                                    drawX += shakeX;
                                    drawY += shakeY;
                                } else if (AppTHQsusi.screenId == 8) {
                                    // In state 8 the sprite stays hidden for the first half of the
                                    // state and is raised until two thirds have passed. For
                                    // example, a 3000 ms state hides it until 1500 and raises it
                                    // until 2000.
                                    int riseEnd = screenEndTime - screenStartTime - (screenEndTime - screenStartTime) / 3;
                                    if (getScreenTime() < screenEndTime - screenStartTime >> 1) {
                                        return;
                                    }
                                    if (getScreenTime() < riseEnd) {
                                        int remaining = riseEnd - getScreenTime();
                                        int quarter = getScreenTime() >> 2;
                                        int part = min(remaining, quarter);
                                        int height = abs(240);
                                        drawY -= signum(240) * (sine(384 + (part << 7) / quarter, height) + height);
                                    }
                                }
                                if (shadowEnabled) {
                                    graphics.setColor(blendColor(7257539, 0, 96)); fillOval(graphics, drawX - 12, drawY - 3, 24, 6);
                                }
                                int lift = 0;
                                if (special) {
                                    // Animation 7 draws the sprite 26 pixels higher.
                                    lift = -26;
                                }
                                drawRegion(graphics, 47, drawX, drawY - 52 + lift, frame);
                                restoreClip(graphics);
                                return;
                            }
                        case 5:
                            {
                                int drawX = (effectX[index] >> 12) + cameraX;
                                int drawY = (effectY[index] >> 12) + offsetYB;
                                int valueId = effectArgX[index];
                                int variant = effectArgY[index];
                                int alt = 0;
                                if (variant == 1) {
                                    alt = 1;
                                }
                                boolean lit = AppTHQsusi.stationsDone[effectArgs[index]];
                                boolean finale = AppTHQsusi.screenId == 8;
                                // During the finale only the selected slot is drawn.
                                if (!finale || selectedEffect == index) {
                                    // The pose is 0 normally and 1 in the finale. A lit slot
                                    // always uses pose 2.
                                    int pose = 0;
                                    if (finale) {
                                        pose = 1;
                                    }
                                    if (lit) {
                                        pose = 2;
                                    }
                                    // The bob is a sine wave of amplitude 3 whose phase advances
                                    // 16 per frame and wraps at 512.
                                    int bob = sine((elapsedTicks << 4) % 512, 3);
                                    // Seeding from the value id fixes the three random frames for
                                    // each value, so they do not change between frames.
                                    randomSeed = valueId * 999;
                                    int topFrame = random(9);
                                    int backFrame = random(9);
                                    int frontFrame = random(9);
                                    if (drawItem(graphics, 51, drawX, drawY - 49, 3 + (alt << 2))) {
                                        int baseX = drawX;
                                        if (finale) {
                                            int flashColor;
                                            if (getScreenTime() < 2048) {
                                                // The flash fades from white to grey between state
                                                // times 1024 and 2048. The blend weight (t - 1024)
                                                // >> 2 runs from 0 to 256, and t = 1536 gives 128.
                                                flashColor = blendColor(16777215, 13421772, max(getScreenTime() - 1024 >> 2, 0));
                                            } else {
                                                flashColor = 13421772;
                                            }
                                            drawX += randomBelow(3) - 1;
                                            drawY += randomBelow(3) - 1;
                                            bob = 0;
                                            int top = drawY - 98 + 12;
                                            int stripY = top;
                                            int phase = getScreenTime() >> 3;
                                            if (getScreenTime() < 1024) {
                                                int burst = (getScreenTime() << 1) / 3 + 256;
                                                int spread = sine(burst >> 3, 1024) + burst >> 1;
                                                randomSeed = 1000;
                                                graphics.setColor(16777215);
                                                for (int n = 0; n < 20; n++) {
                                                    int angle = random(160) + 256 + 48;
                                                    int radius = (random(48) + 48) * spread >> 10;
                                                    int dx = cos(angle, radius << 1);
                                                    int dy = sine(angle, radius << 1) - sine(burst >> 2, random(48));
                                                    int size = (1024 - burst) * 24 >> 12;
                                                    fillRect(graphics, baseX + dx - (size >> 1), stripY + dy - (size >> 1), size,
                                                            size);
                                                }
                                            }
                                            // Beam drawn as horizontal strips from the top of the screen down
                                            int rows = stripY / stripHeight + 1;
                                            int widthPhase = 0;
                                            // widthPhase covers 0..32768 over all rows, so
                                            // widthPhase >> 8 sweeps 0..128 from the bottom of the
                                            // beam to the top.
                                            int phaseStep = 32768 / rows;
                                            int row = 0;
                                            while (stripY > 0) {
                                                // Only strips above y = 240 are filled. Their width
                                                // grows with distance above the beam's base.
                                                if ((stripY -= stripHeight) < 240) {
                                                    int width = (sine(widthPhase >> 8, 255) << 2) * (top - stripY) / 240;
                                                    // This evaluates as (phase - 2 * row) << 1. Noise
                                                    // therefore scrolls with time and differs per row,
                                                    // and the right side is offset by 2000 to
                                                    // decorrelate it.
                                                    int leftSeed = phase + (-row << 1) << 1;
                                                    int leftNoise = noiseValue(leftSeed, 1, 5) + noiseValue(leftSeed, 2, 4);
                                                    int rightSeed = phase + (-row << 1) + 2000 << 1;
                                                    int rightNoise = noiseValue(rightSeed, 1, 5) + noiseValue(rightSeed, 2, 4);
                                                    int leftWidth = leftNoise * width >> 8;
                                                    int rightWidth = rightNoise * width >> 8;
                                                    int left = drawX - (leftWidth * 28 >> 8) - 16;
                                                    int right = drawX + (rightWidth * 28 >> 8) + 16;
                                                    int outerLeft = left - (width * 24 >> 9);
                                                    int outerRight = right + (width * 24 >> 9);
                                                    graphics.setColor(16777215);
                                                    fillRect(graphics, outerLeft, stripY, outerRight - outerLeft, stripHeight);
                                                    graphics.setColor(16777215);
                                                    int innerWidth = width + 255 >> 1;
                                                    // Two white inner layers are drawn first, then two
                                                    // narrower layers in the flash colour. Each pass
                                                    // moves both seeds, so the layers do not line up.
                                                    for (int n = 0; n < 2; n++) {
                                                        leftSeed += 4500;
                                                        rightSeed += 3000;
                                                        int leftSum = noiseValue(leftSeed, 1, 5) + noiseValue(leftSeed, 2, 4);
                                                        int rightSum = noiseValue(rightSeed, 1, 5) + noiseValue(rightSeed, 2, 4);
                                                        int innerLeft = drawX - (leftSum * 24 * innerWidth >> 17);
                                                        int innerRight = drawX + (rightSum * 24 * innerWidth >> 17);
                                                        int swayLeft = innerLeft
                                                                + ((noiseValue(leftSeed + 1000, 0, 7) - 127) * innerWidth * 28 >> 14);
                                                        fillRect(graphics, swayLeft, stripY,
                                                                innerRight + ((noiseValue(leftSeed + 1000, 0, 7) - 127) * innerWidth * 28 >> 14)
                                                                - swayLeft, stripHeight);
                                                    }
                                                    graphics.setColor(flashColor);
                                                    for (int n = 0; n < 2; n++) {
                                                        leftSeed += 4500;
                                                        rightSeed += 3000;
                                                        int leftSum = noiseValue(leftSeed, 1, 5) + noiseValue(leftSeed, 2, 4);
                                                        int rightSum = noiseValue(rightSeed, 1, 5) + noiseValue(rightSeed, 2, 4);
                                                        int innerLeft = drawX - (leftSum * 24 * innerWidth >> 17);
                                                        int innerRight = drawX + (rightSum * 24 * innerWidth >> 17);
                                                        int swayLeft = innerLeft
                                                                + ((noiseValue(leftSeed + 1000, 0, 6) - 127) * innerWidth * 28 >> 15);
                                                        fillRect(graphics, swayLeft, stripY,
                                                                innerRight + ((noiseValue(leftSeed + 1000, 0, 6) - 127) * innerWidth * 28 >> 15)
                                                                - swayLeft, stripHeight);
                                                    }
                                                }
                                                widthPhase += phaseStep;
                                                row++;
                                            }
                                            graphics.setColor(16777215);
                                            randomSeed = 16702507;
                                            int sparkBase = drawY - 98 + 12;
                                            for (int n = 0; n < 20; n++) {
                                                int side;
                                                // random(48) - 24 gives -24..23. Negatives are
                                                // pushed to -48..-25 and the rest to 24..47, so no
                                                // spark starts within 24 pixels of the centre.
                                                if ((side = random(48) - 24) < 0) {
                                                    side -= 24;
                                                } else {
                                                    side += 24;
                                                }
                                                // Each spark climbs at its own rate, 1 to just under
                                                // 2 times the effect time over 512, from a random
                                                // start. It wraps every 1024 units.
                                                int rise = (getScreenTime() * (random(512) + 512) >> 9) - random(1024) & 0x3ff;
                                                int scale = sine(rise >> 3, 512) + 512;
                                                int size = (random(6) + 6) * scale >> 10;
                                                int wide = size * 200 >> 8;
                                                int narrowWidth = wide * 180 >> 8;
                                                int narrowHeight = size * 180 >> 8;
                                                int sparkX = drawX + (side * scale >> 10);
                                                // Height goes linearly from the beam base at rise 0
                                                // up to y = 0 at rise 1024.
                                                int sparkY = sparkBase - (sparkBase * rise >> 10);
                                                // A wide-short box and a narrow-tall box overlap to
                                                // make a small cross.
                                                fillRect(graphics, sparkX - (wide >> 1), sparkY - (narrowHeight >> 1), wide,
                                                        narrowHeight);
                                                fillRect(graphics, sparkX - (narrowWidth >> 1), sparkY - (size >> 1), narrowWidth,
                                                        size);
                                            }
                                        }
                                        drawItem(graphics, 51, drawX, drawY - 49 + bob, pose + (alt << 2));
                                        int frontSprite;
                                        int backSprite;
                                        if (lit) {
                                            frontSprite = 57;
                                            backSprite = 56;
                                        } else {
                                            frontSprite = 55;
                                            backSprite = 54;
                                        }
                                        int currentState = AppTHQsusi.screenId;
                                        drawRegion(graphics, backSprite, drawX, drawY - 49 + bob,
                                                backFrame + alt * (getFrameCount(backSprite) >> 1));
                                        drawRegion(graphics, frontSprite, drawX, drawY - 49 + bob,
                                                frontFrame + alt * (getFrameCount(frontSprite) >> 1));
                                        // The lift only applies during the finale state.
                                        if (currentState != 8) {
                                            liftY = 0;
                                        }
                                        if (currentState == 7 || currentState == 8) {
                                            int time = getScreenTime();
                                            int half = screenEndTime - screenStartTime >> 1;
                                            int overlayFrame = variant == 1 ? 2 : 0;
                                            drawRegion(graphics, 52, drawX, drawY - 49 + bob, overlayFrame);
                                            // The second overlay frame appears once half of the
                                            // state has passed, and always in state 8.
                                            if (time > half || currentState == 8) {
                                                drawRegion(graphics, 52, drawX, drawY - 49 + bob, overlayFrame + 1);
                                            }
                                        }
                                        drawRegion(graphics, 53, drawX, drawY - 49 + bob - liftY, topFrame + alt * 9);
                                        if (selectedEffect == index) {
                                            // The selected slot shows selectedValue, and the
                                            // others show displayValue. Both are stored in 12-bit
                                            // fixed point.
                                            drawBadge(graphics, valueId, baseX, AppTHQsusi.selectedValue >> 12, lit);
                                            return;
                                        }
                                        drawBadge(graphics, valueId, baseX, AppTHQsusi.displayValue >> 12, lit);
                                    }
                                }
                                return;
                            }
                        default:
                            return;
                    }
                }
            default:
                switch (effectTypes[index]) {
                    case 1:
                        {
                            // Glides towards its destination, with an optional hop while the counter runs
                            int frame = effectArgs[index] - 1;
                            int currentX = effectX[index];
                            int currentY = effectY[index];
                            int destX = effectArgX[index];
                            int destY = effectArgY[index];
                            int bounce = effectCounters[index];
                            int hop = 0;
                            if (bounce > 0) {
                                int duration = 10;
                                int height = 24;
                                if (bounceMode == 0 || bounceMode == 3) {
                                    // clamp(6, 2, 99) is always 6, so modes 0 and 3 hop 6 pixels
                                    // over 5 counts instead of 24 over 10.
                                    height = clamp(6, 2, 99);
                                    duration = 5;
                                }
                                // The counter runs down from duration, so the phase goes 0 → 1024.
                                // With duration 10, a count of 1 gives 1024 - 102 = 922.
                                int hopPhase = clamp(1024 - (bounce << 10) / duration, 0, 1024);
                                hop = sine(hopPhase >> 2, height);
                                bounce--;
                            }
                            if (index == liftedEffect) {
                                // The lifted slot aims liftOffset higher, in fixed-point units.
                                destY -= liftOffset;
                            }
                            int deltaX = currentX - destX;
                            int deltaY = currentY - destY;
                            int newX;
                            // Each frame closes half the gap, with the step held between 2 and 64
                            // pixels (8192 and 262144 in 12-bit fixed point). The slot snaps to
                            // the destination once within 2 pixels. For example, a 40-pixel gap
                            // moves 20.
                            if (abs(deltaX) > 8192) {
                                newX = currentX - signum(deltaX) * clamp(abs(deltaX) >> 1, 8192, 262144);
                            } else {
                                newX = destX;
                            }
                            int newY;
                            if (abs(deltaY) > 8192) {
                                newY = currentY - signum(deltaY) * clamp(abs(deltaY) >> 1, 8192, 262144);
                            } else {
                                newY = destY;
                            }
                            // Until the fade completes, Y snaps straight to the destination and
                            // only X glides.
                            if (fadeLevel < 1024) {
                                newY = destY;
                            }
                            drawRegion(graphics, 13, newX >> 12, (newY >> 12) - hop, frame);
                            effectX[index] = newX;
                            effectY[index] = newY;
                            effectCounters[index] = bounce;
                            // effectsMoving stays set while any slot is still travelling or
                            // hopping, which keeps redraws going.
                            if (newX != destX || newY != destY || bounce > 0) {
                                effectsMoving = true;
                                if (dirtyTracking) {
                                    effectDirty[index] = true;
                                }
                            }
                            return;
                        }
                    case 2:
                        {
                            // Falls under gravity until it leaves the view
                            int frame = effectArgs[index] - 1;
                            int oldX = effectX[index];
                            int oldY = effectY[index];
                            effectX[index] += effectArgX[index];
                            effectY[index] += effectArgY[index];
                            // effectCounter acts as gravity, added to the vertical velocity every
                            // frame.
                            effectArgY[index] += effectCounters[index];
                            // The old position is drawn before the velocity and gravity step, so
                            // the sprite appears one frame behind the stored position.
                            drawRegion(graphics, 13, oldX >> 12, oldY >> 12, frame);
                            // The slot is kept only while it is between 96 pixels above the view
                            // and 24 pixels below its bottom, and freed otherwise.
                            if (effectY[index] <= (screenHeight + 24) << 12) {
                                if (effectY[index] >= -(96 << 12)) {
                                    effectsMoving = true;
                                    if (dirtyTracking) {
                                        effectDirty[index] = true;
                                    }
                                    return;
                                }
                            }
                            removeEffect(index);
                            return;
                        }
                    case 3:
                        {
                            int textX = effectX[index] >> 12;
                            // The text rises up to 24 pixels as progress runs on.
                            int textY = (effectY[index] >> 12) - sine(progress >> 3, 24);
                            // The shown number is the negated argument.
                            String text = String.valueOf(-effectArgX[index]);
                            getTextWidth(3, text);
                            getFontHeight(3);
                            drawText(3, text, textX, textY, 3);
                            return;
                        }
                    default:
                        return;
                }
        }
    }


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
        if( isKeyBitSet( Canvas.KEY_NUM8 ) || isKeyBitSet( 98 ) || isKeyBitSet( -2 ) ) return true;
        
        return false;
    }

    
    private static boolean isUpHeld( boolean flag )
    {
        if( isKeyBitSet( -1 ) || isKeyBitSet( 116 ) || isKeyBitSet( Canvas.KEY_NUM2 ) ) return true;
        
        return false;
    }


    private static boolean isLeftHeld( boolean flag )
    {
        if( isKeyBitSet( Canvas.KEY_NUM4 ) || isKeyBitSet( 102 ) || isKeyBitSet( -3 ) ) return true;
        
        return false;
    }

    
    private static boolean isRightHeld( boolean flag )
    {
        if( isKeyBitSet( Canvas.KEY_NUM6 ) || isKeyBitSet( 104 ) || isKeyBitSet( -4 ) ) return true;
        
        return false;
    }


    private static boolean isFireHeld()
    {
        if( isKeyBitSet( Canvas.KEY_NUM5 ) || isKeyBitSet( 103 ) || isKeyBitSet( -5 ) ) return true;
        
        return false;
    }


    private static boolean isFireKey( int key )
    {
        // Tests a single given key code rather than the held key bits.
        if( key == Canvas.KEY_NUM5 || key == 103 || key == -5 ) return true;
        
        return false;
    }


	private static void playTitleMusic()
    {
        queueSound( 0, 100, 1000 );
    }


	private static void playModeMusic()
    {
		stopMusic( 0 );

		// Checks run in priority order, and the first match picks the sprite. In state 5 with
		// idleTicks 2, no sprite is activated.
		if( gameMode == 3 || gameMode == 4 )
        {
			queueSound( 7, 100, 1000 );
			
			return;
		}

        if( gameMode == 5 )
        {
			if( idleTicks != 2 )
            {
				if( savedMapX == 0 && currentWorld == 0 )
                {
                    queueSound( 6, 100, 1000 );
					return;
				}
                
				queueSound( 1, 100, 1000 );
			}

			return;
		}
        else if( gameMode == 0 )
        {
            queueSound( 0, 100, 1000 );
			
			return;
		}
        
		boolean qualifies = false;
        
		switch( battleOpponent )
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
            queueSound( 4, 100, 1000 );
			
			return;
		}
        
		if( isGameActive )
        {
			queueSound( 5, 100, 1000 );
			return;
		}
        
		queueSound( 3, 100, 1000 );
	}


	private static void handleMenuSelect()
    {
		int dir = keyDeltaX( getKeyState() );
        
		if( dir != 0 )
        {
			switch( getMenuAction( listIndices[screenId] ) )
            {
                case 40:
                    // cycle the level through 0..4
                    int level = channelLevel[1] + dir;

                    if( level >= 5 ) level = 0;
                    if( level < 0 ) level = 4;

                    setChannelVolume( level );
                    pendingCommand = 66;
                    actionsHeld = 0L;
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
		goldUnlocked = false;
		challengeIntroShown = false;
		timedWins = 0;
		gold = 0;
		experience = 0;
		playerLevel = 1;
		lockedRecipes = 0;
		knownRecipes = 0;
		lockedChallenges = 0;
		ownedChallenges = 0;

		for( int i = 0; i < recipeCount; ++i )
        {
			lockedRecipes = setBit( lockedRecipes, i, true );
			knownRecipes = setBit( knownRecipes, i, false);
		}
        
		for( int i = 0; i < challengeCount; ++i )
        {
			lockedChallenges = setBit( lockedChallenges, i, true );
			ownedChallenges = setBit( ownedChallenges, i, false );
		}
        
		for( int i = 0; i < challengeCount; ++i )
        {
			// -1 marks an entry as not set, which isChallengeBeaten treats as not ready.
			challengeBests[i] = (byte) -1;
		}
        
		currentWorld = 0;
		bestCatch = 0;
		savedMapX = 0;
		colSeedA = 0;
		introPlayed = false;
        
		// stationsDone must hold at least 64 entries.
		for( int i = 0; i < 64; ++i )
        {
			stationsDone[i] = false;
		}
        
		flagH = false;
		hasCheat = false;
	}


	private static void startGame()
    {
		prepareGame();
		forceReload = true;
	}


	private void selectCurrentLanguage()
    {
		writeRegister( languageIndex );
	}


	private static boolean isChallengeUnlocked( int value )
    {
		// A challenge counts as unlocked when its bit in lockedChallenges is clear. resetGameState sets the bit
		// for every challenge.
		return !testBit( lockedChallenges, value );
	}


	private static void unlockChallenge( int index, boolean mark )
    {
        // The hidden bit is always cleared; the ownedChallenges bit is only ever set here, never
        // cleared.
        lockedChallenges = setBit( lockedChallenges, index, false );
        
		if( mark )
        {
			ownedChallenges = setBit( ownedChallenges, index, true );
		}
	}


	private static boolean isChallengeBeaten( int value )
    {
		byte val = challengeTargets[value];
		byte val2 = challengeBests[value];
        
		// Ready only when the value has been set (not -1) and does not exceed challengeTargets.
		return val2 <= val && val2 != -1;
	}


	private static void layOutTutorialBoard( int level )
    {
		applyMove( (byte) 127, (byte) 8, false, true );

		for( int j = 0; j < 7; ++j )
        {
			for( int k = 0; k < 7; ++k )
            {
				byte prototypeId;

				// tutorialBoards[level] is a 7x7 grid stored row by row, so index 10 is row 1, column 3.
				// Entries of zero or below leave the existing tile in place.
				if( ( prototypeId = tutorialBoards[level][j * 7 + k] ) > 0 )
                {
					clearTile( k, j );
					placeTile( prototypeId, k, j, true );
				}
			}
		}
	}


	private static int getChallengeReward( int index )
    {
		// For example, a challengePrices value of 3 gives 150.
		return challengePrices[index] * 50;
	}


	private static void startIdleClock( int a )
    {
		idleStart = gameTimer.getElapsed();
		selectedIndex = a;
	}


	private static void restartIdleClock()
    {
		idleStart = gameTimer.getElapsed();
	}


	private static boolean isTimedOut()
    {
		// Times out after more than 15000 timer units since the last reset, and never while
		// changed is true.
		return gameTimer.getElapsed() > idleStart + 15000 && !changed;
	}


	private static void startTextSequence( int phase )
    {
		// Resetting sequenceStep makes each sequence start at its first step.
		textSequence = phase;
		sequenceStep = 0;
	}


	/**
	 * Each call advances the active sequence by one step, and textSequence -1 ends it. Sequence 2
	 * needs a third call, which sets challengeIntroShown.
	 */
	private static void advanceTextSequence()
    {
        switch( textSequence )
        {
            case 1:
                switch( sequenceStep )
                {
                    case 0:
                        showMapText( -1, 319 );
                        sequenceStep = 1;
                        break;

                    case 1:
                        showMapText( -1, 320 );

                        textSequence = -1;
                        break;
                }

                break;

            case 2:
                switch( sequenceStep )
                {
                    case 0:
                        showTextScreen( -1, 321 );

                        sequenceStep = 1;
                        break;

                    case 1:
                        showTextScreen( -1, 322 );

                        sequenceStep = 2;

                        break;

                    case 2:
                        textSequence = -1;
                        challengeIntroShown = true;
                        break;
                }

                break;
        }
	}

    
	private static void showRecipePanel( boolean shown )
    {
		// Restarts panelProgress and fadeProgress2 from zero; refillProgress keeps running.
		panelShown = shown;
		panelStart = timer.getElapsed();
        lastTickB = panelStart;
        
        if( dirtyTracking ) effectsChanged = true;
	}


	private static boolean isTimedBattle()
    {
		return gameMode == 4;
	}


	private static boolean isChallenge()
    {
		return gameMode == 3;
	}


	private static String getStationOpponentName()
    {
		return getString( 377 + stationOpponent );
	}


	private static void showTextScreen( int title, int id )
    {
        battleMessageId = -1;
        messageId = id;
        messageLocked = true;
        pendingCommand = 70;
	}


	private static void startPendingState()
    {
		// Sets gameOver directly, so the next setState does not call refreshSoftKeys again.
		if( pendingState )
        {
			pendingCommand = 69;
			pendingState = false;
			gameOver = true;
			refreshSoftKeys();
		}
	}


	private static void updateTimers()
    {
        // Shift binds looser than minus, so this is (elapsed - panelStart) * 1024 / 250: progress
        // reaches 1024 after 250 timer units, e.g. 125 units gives 512. A negative result snaps
        // the start 250 units back so the value reads as complete.
        panelProgress = (timer.getElapsed() - panelStart << 10) / 250;

        if( panelProgress < 0 )
        {
            panelStart = timer.getElapsed() - 250;
            panelProgress = 1024;
        }

        panelProgress = clamp( panelProgress, 0, 1024);

        refillProgress = (timer.getElapsed() - refillStart << 10) / 250;

        if( refillProgress < 0 )
        {
            refillStart = timer.getElapsed() - 250;
            refillProgress = 1024;
        }

        refillProgress = clamp( refillProgress, 0, 1024 );
        fadeProgress2 = (timer.getElapsed() - lastTickB << 10) / 250;

        if( fadeProgress2 < 0 )
        {
            lastTickB = timer.getElapsed() - 250;
            fadeProgress2 = 1024;
        }

        fadeProgress2 = clamp( fadeProgress2, 0, 1024 );
        // Moves elementAngle an eighth of the way towards elementTargetAngle on each call, e.g. a gap of 80
        // adds 10. A positive gap below 8 adds nothing, so an upward approach can stop up to 7
        // short.
        elementAngle += elementTargetAngle - elementAngle >> 3;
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
            if( pinnedPiece == -1 )
            {
                pinnedPiece = getTileSlot( cursorCol, cursorRow );
                effectLayers[pinnedPiece] = 0;

                if( dirtyTracking ) tileDirty[pinnedPiece] = true;
            }
        }
        else if( pinnedPiece != -1 )
        {
            effectLayers[pinnedPiece] = 1;

            if( dirtyTracking ) tileDirty[pinnedPiece] = true;

            pinnedPiece = -1;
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
                    slideDx = dx;
                    slideDy = dy;

                    if( isTimedBattle() ) restartIdleClock();

                    if( isChallenge() ) setState( 1, 0 );
                    else setState( 3, 0 );

                    selectMode = false;
                }

                actionsHeld = 0L;
                clearKeyBits();
            }

            if( isFireHeld() )
            {
                selectMode = !selectMode;
                actionsHeld = 0L;
                clearKeyBits();
            }
        }
        else
        {
            if( dx != 0 && dy == 0 || dy != 0 && dx == 0 )
            {
                if( dx != 0 ) cursorCol = clamp( cursorCol + dx, 0, 6 );
                if( dy != 0 ) cursorRow = clamp( cursorRow + dy, 0, 6 );

                actionsHeld = 0L;
                clearKeyBits();
            }

            if( isFireHeld() ) setState( 21, 0 );
        }

        int mc;

        // after a while without action, mark a random possible move as a hint
        if( lastActionTime + 10000 < gameTimer.getElapsed() && !flag && !isChallenge() && pinnedPiece == -1 && ( mc = AppTHQsusi.moveCount ) > 0 )
        {
            // Every 30th frame, one random move gets a cooldown of 10 unless it already has one.
            // randomBelow must return an index in 0..mc-1.
            if( !selectMode && frameTicks % 30 == 0 )
            {
                int rand = randomBelow( mc );
                int c;

                if( ( c = getTileSlot( moveCols[rand], moveRows[rand] ) ) != -1 )
                {
                    if( effectCounters[c] == 0 )
                    {
                        effectCounters[c] = 10;

                        if( dirtyTracking ) tileDirty[c] = true;
                    }
                }
            }
        }
    }


	private static void setState( int state, int duration )
    {
		// The previous state is kept in previousBattleState.
		previousBattleState = battleState;
		battleState = state;
		transitionEnd = timer.getElapsed() + duration;

		// Only the first state change since gameOver was cleared calls refreshSoftKeys. Later calls
		// just replace the state.
		if( !gameOver && !pendingState )
        {
			gameOver = true;
			refreshSoftKeys();
		}
	}


	private static String formatNumber( int n )
    {
		// Marker 0 in text 272 is replaced with the number. The shared textBuffer is overwritten
		// on every call, so the returned String must be taken before the next setText.
		setText( getString( 272 ) );
		replaceMarker( textBuffer, 0, String.valueOf( n ) );
        
		return textBuffer.toString();
	}


	private static void nextTurn( boolean switchTurn )
    {
		checkBattleEnd();
        
		if( switchTurn )
        {
			playersTurn = !playersTurn;
		}
        else if( !isTimedBattle() && !isChallenge() )
        {
			// The two checks run in this order. If both counters are negative, both are zeroed and
			// playersTurn ends up true.
			if( playersTurn && playerMoves < 0 )
            {
				playerMoves = 0;
				playersTurn = false;
			}
            
			if( !playersTurn && opponentMoves < 0 )
            {
				opponentMoves = 0;
				playersTurn = true;
			}
		}
        else
        {
			// In the timed battle and in a challenge the player always moves.
			playersTurn = true;
		}
        
		lastActionTime = gameTimer.getElapsed();
        
		if( playersTurn )
        {
			playerMoves += 1;
			setState( 8, 100 );
            
			return;
		}

		opponentMoves += 1;
		// opponentElementCount must not be zero. For example, 4 adds 128, while 1 adds 0 because 512 % 512
		// is 0.
		elementTargetAngle += 512 / opponentElementCount % 512;
		setState( 7, 100 );
	}


	private static void checkBattleEnd()
    {
		// Fires when either HP is at or below zero outside the timed battle and challenges. The
		// scoring block runs only once because battleOver is set afterwards. The message and screen change
		// below repeat on every call while the condition holds.
		if( !isTimedBattle() && !isChallenge() && ( playerHp <= 0 || opponentHp <= 0 ) )
        {
			if( !battleOver )
            {
				if( playerHp <= 0 )
                {
					battleWon = false;
				}
                else
                {
					battleWon = true;
					// Both values scale by 10% per level, e.g. goldReward 200 at goldLevel 3
					// gives 200 * 130 / 100 = 260. The levels are clamped to 0..10, so the factor
					// never exceeds 200%.
					goldEarned = ( goldReward * ( 100 + ( 10 * goldLevel ) ) ) / 100;
					xpEarned = ( xpReward * ( 100 + ( 10 * xpLevel ) ) ) / 100;
                    
					if( gameMode == 2 )
                    {
                        int l;
                        
						// After the loop, l is the first matching index, or recipeCount when none
						// matched. That becomes -1 below.
						for( l = 0; l < recipeCount; l++ )
                        {
							if( getRecipeLevel( l ) - 1 == battleOpponent && !isRecipeUnlocked( l ) )
                            {
								break;
							}
						}
                        
						wonRecipe = l >= recipeCount ? -1 : l;

                        for( l = 0; l < challengeCount; l++ )
                        {
							if( challengeOpponents[l] - 1 == battleOpponent && !isChallengeUnlocked( l ) )
                            {
								break;
							}
						}
                        
						wonChallenge = l >= challengeCount ? -1 : l;
                        
						if( wonRecipe >= 0 )
                        {
							unlockRecipe( wonRecipe, false );
						}
                        
						if( wonChallenge >= 0 )
                        {
							unlockChallenge( wonChallenge, false );
						}
					}
                    
					if( goldUnlocked )
                    {
						gold += goldEarned;
					}
                    
					experience += xpEarned;
					showHint = updateLevel();
					resultStep = 0;
					nextStepTime = timer.getElapsed() + 300;
                    
					if( !isGameActive )
                    {
						requestFlash( 3, 0 );
					}
				}
			}
            
			showMessage( getString( battleWon ? 242 : 243 ), 0, 3000, true );
			battleOver = true;
			queueBattleEnd();
		}
	}


	private static boolean hasNoMove()
    {
        buildPaths( true );
        
        // True when buildPaths finds no possible move.
        return !( moveCount > 0 );
    }

    
    // collects runs in the rows and columns from the start cell towards the move direction
    private static int countRuns( int startX, int startY, int dx, int dy )
    {
        runCount = 0;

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

        return runCount;
    }

    
    private static int countAllRuns()
    {
        runCount = 0;

        for( int i = 0; i < 7; i++ )
        {
            scanRow( i );
        }
        
        for( int i = 0; i < 7; i++ )
        {
            scanColumn( i );
        }
        
        return runCount;
    }

    
    private static void applyMatches()
    {
        if( runCount > 0 )
        {
            boolean bonusShown = false;

            for( int i = 0; i < runCount; i++ )
            {
                byte x = runX[i];
                byte y = runY[i];
                byte range = runLengths[i];
                // range and type both hold the run length, so the point value is based on the
                // length.
                byte type = runLengths[i];
                byte group = runTypes[i];

                int points = 0;
                
                if( group > 0 && group < 8 )
                {
                    addColour( group, type );
                }
                
                if( group == 5 )
                {
                    byte j = x;
                    byte k = y;
                    byte l = range;
                    boolean horizontal = runHorizontal[i];
                    
                    int extra = 0;

                    // Walks the run cell by cell and adds 4 for every tile of type 9. For example,
                    // length 4 with one such tile and a delay of 2 gives (4 + 4) * 2 = 16.
                    for( int m = 0; m < l; m++ )
                    {
                        if( getTileType( j, k ) == 9 )
                        {
                            extra += 4;
                        }
                        
                        if( horizontal ) j++;
                        else k++;
                    }

                    points = ( type + extra ) * getAttack( playersTurn );
                    
                    if( playersTurn )
                    {
                        opponentHp -= points;
                        requestFlash( 2, 18 );
                    }
                    else
                    {
                        playerHp -= points;
                        requestFlash( 1, 18 );
                    }

                    // Both values stay within 0..playerMaxHp and 0..opponentMaxHp, so damage never drives them
                    // negative.
                    playerHp = clamp( playerHp, 0, playerMaxHp );
                    opponentHp = clamp( opponentHp, 0, opponentMaxHp );
                }
                
                advanceLevelCounters( group, type, true );
                
                int cx = x;
                int cy = y;
                
                if( points > 0 )
                {
                    int px = cx;
                    int py = cy;

                    if( runHorizontal[i] )
                    {
                        // Offsets the popup to the middle cell of the run, e.g. length 5 moves it
                        // by (5 - 1) >> 1 = 2.
                        px += runLengths[i] - 1 >> 1;
                    }
                    else
                    {
                        py += runLengths[i] - 1 >> 1;
                    }
                    
                    int h1 = 0;
                    int h2 = 0;
                    
                    locateCell( px, py );
                    
                    int fx = cellScreenX;
                    int fy = cellScreenY;
                    int nx = fx;
                    int ny = fy;
                    
                    // Screen coordinates are passed scaled by 4096.
                    queueSimpleEvent( fx << 12, fy << 12, points );
                }
                
                for( int j = 0; j < runLengths[i]; j++ )
                {
                    int idx;
                    
                    if( ( idx = getTileSlot( cx, cy ) ) != -1 )
                    {
                        queueTimedEvent( group, effectX[idx], effectY[idx] );
                        
                        // The position advances only when a tile is found. After a -1 the
                        // remaining iterations test the same cell again.
                        if( runHorizontal[i] ) cx++;
                        else cy++;
                    }
                }
                
                // At most one long-run bonus per call: length 4 uses mode 0 and length 5 or more
                // uses mode 1. Mode 2 is used only when several runs matched and none was long.
                if( range > 3 && !bonusShown )
                {
                    showExtraMoves( range == 4 ? 0 : 1 );
                    bonusShown = true;
                }
                
                int start = i;

                if( runHorizontal[start] )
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
                clearedTiles += range;
            }
            
            if( runCount > 1 && !bonusShown )
            {
                showExtraMoves( 2 );
            }
            
            // Empties the match list so the same runs are not applied twice.
            runCount = 0;
        }
    }

    
	private static void showExtraMoves( int mode )
    {
        // Mode 1 adds 2 to the counter of the current side, and the other modes add 1. These are
        // the same counters nextTurn increments.
        int amount = 1;
        
		switch( mode )
        {
            case 0:
                showMessage( getString( 223 ), 0, 3000, false );
                showMessage( getString( 219 ), 1, 3000, false );
                
                break;

            case 1:
                showMessage( getString( 224 ), 0, 3000, false );
                showMessage( getString( 220 ), 1, 3000, false );
                
                amount = 2;
                
                break;

            case 2:
                showMessage( getString( 225 ), 0, 3000, false );
                showMessage( getString( 219 ), 1, 3000, false );
                
                break;
		}
        
		if( playersTurn )
        {
			playerMoves += amount;
		}
        else
        {
			opponentMoves += amount;
		}
	}


	private static void requestFlash( int id, int duration )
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
        
		flashRequest = id;
		flashTime = duration;
        
        if( dirtyTracking ) effectsChanged = true;
	}

    
    private static void advanceLevelCounters( int tileType, int amount, boolean allowLevelUp )
    {
        // Only the side selected by playersTurn advances these counters.
        if( !playersTurn ) return;

        if( tileType == 7 ) xpLevelCounter -= amount;
        if( tileType == 6 ) goldLevelCounter -= amount;

        if( allowLevelUp )
        {
            // The counter refills from levelThresholds and keeps the overshoot, e.g. -2 with
            // levelThresholds[3] = 10 gives 8. At rate 10 the counter stays at 0. levelThresholds needs
            // entries 0..9.
            if( xpLevelCounter < 1 )
            {
                xpLevel = clamp( xpLevel + 1, 0, 10 );

                if( xpLevel < 10 )
                {
                    xpLevelCounter = levelThresholds[xpLevel] + xpLevelCounter;
                }
                else
                {
                    xpLevelCounter = 0;
                }
            }

            if( goldLevelCounter < 1 )
            {
                goldLevel = clamp( goldLevel + 1, 0, 10 );

                if( goldLevel < 10 )
                {
                    goldLevelCounter = levelThresholds[goldLevel] + goldLevelCounter;
                }
                else
                {
                    goldLevelCounter = 0;
                }
            }
        }
    }

    
    private static int getAttack( boolean player )
    {
        // These states force both multipliers to 1, and the value persists after leaving them.
        if( gameMode == 5 || gameMode == 0 )
        {
            playerAttackFactor = 1;
            opponentAttackFactor = 1;
        }

        // The result is the row height for the page or level, times the matching multiplier.
        int attack = player ? attackForLevel( playerLevel ) : attackForLevel( opponentLevel );
        int factor = player ? playerAttackFactor : opponentAttackFactor;

        return attack * factor;
    }

    
	private static void queueBattleEnd()
    {
		if( gameMode == 4 )
        {
			timedWins = 0;
		}
        
		pendingCommand = 67;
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

    
    private static void addMatch( byte symbol, byte x, byte y, byte length, boolean horizontal )
    {
        // The match list holds at most 28 runs, and further runs are dropped. runTypes, runX,
        // runY, runLengths and runHorizontal must each have room for 28 entries.
        if( runCount < 28 )
        {
            runTypes[runCount] = symbol;
            runX[runCount] = x;
            runY[runCount] = y;
            runLengths[runCount] = length;
            runHorizontal[runCount] = horizontal;
            
            runCount++;
        }
    }


	/**
	 * Refills every type-8 cell with a random non-8 tile, avoiding runs of three and spawning
	 * effects. Returns true when at least one cell was refilled.
	 */
	private static boolean canPlaceAny() {
		int n;
		if ((n = processCells((byte) 8, (byte) 127, true, true, 8, true)) > 0) {
			return true;
		}
		return false;
	}


	private static void clearCells() {
		for (int y = 0; y < 7; ++y) {
			for (int x = 0; x < 7; ++x) {
				setTileType((byte) 0, x, y);
				setTileSlot((byte) (-1), x, y);
			}
		}
	}


	/**
	 * A selection at (0, 0) turns on both scoring and spawn effects for the refill of empty cells.
	 * force refills every cell with random tiles, never type 9 and without effects.
	 */
	private static void refillBoard(final boolean checkMatch, final boolean safeMode, final boolean force) {
		boolean fromAny = false;
		boolean toAny = false;
		if (slideDx == 0 && slideDy == 0) {
			fromAny = true;
			toAny = true;
		}
		if (force) {
			processCells((byte) 127, (byte) 127, true, true, 9, false);
			return;
		}
		if (checkMatch) {
			processCells((byte) 0, (byte) 127, true, fromAny, -1, toAny);
			return;
		}
		applyMove((byte) 127, (byte) 127, true, true);
	}


	private static void applyMove(final byte targetType, final byte newType, final boolean avoidMatches, final boolean scoreFlag) {
		processCells(targetType, newType, avoidMatches, scoreFlag, -1, false);
	}


	// Refills the cells holding targetType (127: every cell, 125: types below 5, 126: types 5 and up)
	// with newType (127: random, 125: random below 5, 126: random 5 and up); returns the number of cells filled.
	private static int processCells(final byte targetType, final byte newType, final boolean avoidMatches, final boolean scoreFlag, final int excludedType, final boolean spawnEffect) {
		int placed = 0;
		for (int y = 0; y < 7; ++y) {
			for (int x = 0; x < 7; ++x) {
				// With targetType 127 the type check is skipped, so every cell is taken. For 125
				// and 126 the type is replaced by the code itself when it falls in that range, so
				// the equality test below passes.
				int tile = (targetType == 127) ? 0 : getTileType(x, y);
				if (targetType == 125 && tile < 5) {
					tile = targetType;
				}
				if (targetType == 126 && tile >= 5) {
					tile = targetType;
				}
				if (targetType == 127 || tile == targetType) {
					if (spawnEffect) {
						int slot;
						// A cell that owns a slot spawns its effect at the slot's position. A cell
						// without one gets a type-8 effect at the cell's projected screen point,
						// converted to 12-bit fixed point.
						if ((slot = getTileSlot(x, y)) != -1) {
							queueTimedEvent(getTileType(x, y), effectX[slot], effectY[slot]);
						} else {
							locateCell(x, y);
							queueTimedEvent(8, cellScreenX << 12, cellScreenY << 12);
						}
					}
					// Frees the cell's slot before refilling so the slot is not left without a
					// tile.
					if (getTileType(x, y) != 0) {
						clearTile(x, y);
					}
					while (true) {
						byte chosen;
						if (avoidMatches) {
							// Re-rolls until the tile would not complete a run of three: two equal
							// tiles on one side, or one equal tile on each side. For example, if
							// the row reads A A _ and A is drawn, it is rolled again.
							do {
								if (newType == 127) {
									chosen = randomTile();
								} else if (newType == 125) {
									chosen = pickLowTile();
								} else if (newType == 126) {
									chosen = pickHighTile();
								} else {
									chosen = newType;
								}
								setTileType(chosen, x, y);
							} while ((hasMatchingRunX(x, y, 2, true) | hasMatchingRunY(x, y, 2, true) | hasMatchingRunX(x, y, 2, false) | hasMatchingRunY(x, y, 2, false))
									|| (hasMatchingRunX(x, y, 1, true) && hasMatchingRunX(x, y, 1, false))
									|| (hasMatchingRunY(x, y, 1, true) && hasMatchingRunY(x, y, 1, false)));
						} else if (newType == 127) {
							chosen = randomTile();
						} else if (newType == 125) {
							chosen = pickLowTile();
						} else if (newType == 126) {
							chosen = pickHighTile();
						} else {
							chosen = newType;
						}
						// Keeps drawing until the pick is not excludedType and is not type 6 while
						// goldUnlocked is false. A fixed newType equal to excludedType, or a fixed 6
						// while goldUnlocked is false, can never pass, so callers must not combine
						// them.
						boolean rejected = false;
						if (!goldUnlocked && chosen == 6) {
							rejected = true;
						}
						if ((chosen != excludedType || excludedType == -1) && !rejected) {
							++placed;
							placeTile(chosen, x, y, scoreFlag);
							break;
						}
					}
				}
			}
		}
		return placed;
	}


	/**
	 * Cumulative weights against a roll of 0..99. With weights 30, 30, 40, a roll of 45 passes 30
	 * but not 60, so the result is type 2. A roll at or above the total returns 127.
	 */
	private static byte randomTile() {
		final int roll = randomBelow(100);
		int sum = 0;
		for (int i = 0; i < tileWeights.length; ++i) {
			sum += tileWeights[i];
			if (roll < sum) {
				return (byte) (i + 1);
			}
		}
		return (byte) 127;
	}


	/**
	 * Loops until a type below 5 comes up, so at least one low type must have a nonzero weight.
	 */
	private static byte pickLowTile() {
		byte kind;
		while ((kind = randomTile()) >= 5) {}
		return kind;
	}


	/**
	 * 127 counts as high, so this also accepts the fallback when the weights sum below 100.
	 */
	private static byte pickHighTile() {
		byte kind;
		while ((kind = randomTile()) < 5) {}
		return kind;
	}


	/**
	 * Pushes each coordinate to the board edge (0 or 6) in the direction of a nonzero dx or dy
	 * before writing the cell.
	 */
	private static void setCellAtEdge(final int kind, int x, int y, final int dx, final int dy) {
		if (dx > 0) {
			x = 6;
		}
		if (dx < 0) {
			x = 0;
		}
		if (dy > 0) {
			y = 6;
		}
		if (dy < 0) {
			y = 0;
		}
		setCell(kind, x, y);
	}


	private static void backupBoard() {
		System.arraycopy(board, 0, boardBackup, 0, board.length);
	}


	private static void restoreBoard() {
		System.arraycopy(boardBackup, 0, board, 0, board.length);
	}


	/**
	 * Each cell is filled before the cells after it, so tiles pack toward the side opposite (dx,
	 * dy) in their original order. A row 0 A 0 B with dx = 1 becomes A 0 0 B, then A B 0 0.
	 */
	private static void shiftBoard(final int dx, final int dy) {
		if (dx == 0 && dy == 0) {
			return;
		}
		final boolean forwardX = dx >= 0;
		final boolean forwardY = dy >= 0;
		for (int y = forwardY ? 0 : 6; forwardY ? (y < 7) : (y >= 0); y += (forwardY ? 1 : -1)) {
			for (int x = forwardX ? 0 : 6; forwardX ? (x < 7) : (x >= 0); x += (forwardX ? 1 : -1)) {
				slideTile(x, y, dx, dy);
			}
		}
	}


	private static void shiftRow(final int y, final int dx) {
		final boolean forward = dx >= 0;
		for (int x = forward ? 0 : 6; forward ? (x < 7) : (x >= 0); x += (forward ? 1 : -1)) {
			slideTile(x, y, dx, 0);
		}
	}


	private static void shiftColumn(final int x, final int dy) {
		final boolean forward = dy >= 0;
		for (int y = forward ? 0 : 6; forward ? (y < 7) : (y >= 0); y += (forward ? 1 : -1)) {
			slideTile(x, y, 0, dy);
		}
	}


	// Moves the nearest tile found in direction (dx, dy) into the empty cell at (x, y).
	private static void slideTile(final int x, final int y, final int dx, final int dy) {
		if (getTileType(x, y) == 0) {
			boolean found = false;
			int x2 = x;
			int y2 = y;
			int type;
			do {
				x2 += dx;
				y2 += dy;
				if (x2 >= 0 && y2 >= 0 && x2 < 7 && y2 < 7) {
					if ((type = getTileType(x2, y2)) != 0) {
						found = true;
					}
				} else {
					// Leaving the board stops the search with nothing found.
					type = 127;
				}
			} while (type == 0);
			if (found) {
				final int temp = getCell(x, y);
				setCell(getCell(x2, y2), x, y);
				setCell(temp, x2, y2);
			}
		}
	}


	private static void placeTile(final byte kind, final int x, final int y, final boolean animate) {
		setTileType(kind, x, y);
		int slot;
		if ((slot = addTileSlot(kind, x, y, animate)) != -1) {
			setTileSlot((byte) slot, x, y);
			return;
		}
		setTileSlot((byte) (-1), x, y);
	}


	private static void clearTile(final int x, final int y) {
		int slot;
		if ((slot = getTileSlot(x, y)) != -1) {
			removeEffect(slot);
		}
		setTileType((byte) 0, x, y);
		setTileSlot((byte) (-1), x, y);
	}


	private static void resetTile(final int x, final int y) {
		setTileType((byte) 0, x, y);
		setTileSlot((byte) (-1), x, y);
	}


	private static void setCell(final int kind, final int x, final int y) {
		modified = true;
		board[7 * y + x] = kind;
	}


	private static int getCell(final int x, final int y) {
		return board[7 * y + x];
	}


	private static void setTileType(final byte kind, final int x, final int y) {
		modified = true;
		final int cell = 7 * y + x;
		// Only the low byte changes, so the slot index in the next byte is kept.
		board[cell] = board[cell] & ~0xff | kind & 0xff;
	}


	/**
	 * Unlike setTileType and setCell, this does not set modified. -1 is stored as 0xff and read
	 * back as -1 through the byte cast.
	 */
	private static void setTileSlot(final byte slot, final int x, final int y) {
		final int cell = 7 * y + x;
		board[cell] = board[cell] & ~0xff00 | (slot & 0xff) << 8;
	}


	private static int getTileType(final int x, final int y) {
		// The byte cast sign-extends, so the stored type fits -128..127.
		return (byte) board[7 * y + x];
	}


	private static int getSlotOf(final int value) {
		return (byte) (value >> 8);
	}


	private static int getTileSlot(final int x, final int y) {
		return (byte) (board[7 * y + x] >> 8);
	}


	private static int setBit(final int word, final int bit, final boolean on) {
		if (on) {
			return word | (1 << bit);
		}
		return word & ~(1 << bit);
	}


	private static boolean testBit(final int word, final int index) {
		// The unsigned shift makes bit 31 testable too.
		if (((word >>> index) & 0x1) == 0x1) {
			return true;
		}
		return false;
	}


	/**
	 * forward looks toward x = 0. Every one of the count cells next to (x, y) must match, and the
	 * run fails at the board edge.
	 */
	private static boolean hasMatchingRunX(final int x, final int y, final int count, final boolean forward) {
		final int startType = getTileType(x, y);
		for (int i = 0; i < count; ++i) {
			int nx;
			if ((nx = x + (forward ? (-1) : 1) * (i + 1)) < 0 || nx >= 7) {
				return false;
			}
			if (!tilesMatch(getTileType(nx, y), startType)) {
				return false;
			}
		}
		return true;
	}


	private static boolean hasMatchingRunY(final int x, final int y, final int count, final boolean forward) {
		final int startType = getTileType(x, y);
		for (int i = 0; i < count; ++i) {
			int ny;
			if ((ny = y + (forward ? (-1) : 1) * (i + 1)) < 0 || ny >= 7) {
				return false;
			}
			if (!tilesMatch(getTileType(x, ny), startType)) {
				return false;
			}
		}
		return true;
	}


	// Types 5 and 9 match each other; two type-8 tiles never match.
	private static boolean tilesMatch(final int a, final int b) {
		if (a == 0 || b == 0) {
			return false;
		}
		if ((a == 5 && b == 9) || (b == 5 && a == 9)) {
			return true;
		}
		if (a == 8 && b == 8) {
			return false;
		}
		return a == b;
	}


	private static byte toTileCode(final int code) {
		// 9 is coded as 5, the type it matches in tilesMatch.
		if (code == 9) {
			return 5;
		}
		return (byte) code;
	}


	private static void initLevel() {
		countdown = 5;
		mapPhase = -1;
		allReady = false;
		roundOver = false;
		textSequence = -1;
		setSlotModes(false, false, false);
		resetEffects();
		final int oldLeft = columnsLeft;
		columnsLeft = 0;
		selectedIndex = -1;
		final int oldTop = groundY;
		marginX = 960;
		marginY = 720;
		columnsWidth = columnWidth * worldColumnCount;
		columnsLeft = marginX;
		worldSixth = (worldWidth = columnsWidth + (marginX << 1)) / 6;
		worldQuarter = worldWidth / 4;
		worldHalf = worldWidth / 2;
		stepShort = 300;
		stepMedium = 600;
		stepLong = 1200;
		edgeInset = 22;
		groundAdjust = -13;
		// groundY = 171 - 13 - 3 = 155 and floorY = 155 + 76 = 231. With columnWidth 100 and
		// worldColumnCount 6, worldWidth = 600 + 1920 = 2520, leftLimit = 1010 and rightLimit = 1010 +
		// 500 + 62 = 1572.
		floorY = (groundY = 171 + groundAdjust - 3) + 76;
		startX = 240;
		final int baseY = (groundY - 98 - 24) << 12;
		panelRestY = baseY;
		targetYB = baseY;
		panelTargetY = baseY;
		rightLimit = (leftLimit = columnsLeft + (columnWidth >> 1)) + (worldColumnCount - 1) * columnWidth + 62;
		// groundY is still 0 on the first layout, so nothing is moved then.
		if (oldTop != 0) {
			// move the already placed objects along with the new layout (12-bit fixed point)
			final int shiftX = (columnsLeft - oldLeft) << 12;
			final int shiftY = (groundY - oldTop) << 12;
			offsetX += shiftX;
			offsetY += shiftY;
			for (int slot = 0; slot < 75; ++slot) {
				// An effectTypes value of -1 marks a free slot among the 75.
				if (effectTypes[slot] != -1) {
					effectX[slot] += shiftX;
					effectY[slot] += shiftY;
				}
			}
		}
		refreshSoftKeys();
		int columnX = columnsLeft + (columnWidth >> 1);
		for (int column = 0; column < worldColumnCount; ++column) {
			// columnStations holds the item index plus one; 0 means the column is empty.
			if (columnStations[column] > 0) {
				addEffect((byte) 5, columnX << 12, groundY << 12, columnStations[column] - 1, 1, column, 0, (byte) 1);
			}
			columnX += columnWidth;
		}
		// A resume point left of the first column counts as a fresh start. That start grants the
		// level bonus and enters phase 1 after 500 ms.
		if (resumeX < leftLimit) {
			resumeX = 0;
		}
		boolean clampPlayer = false;
		if (resumeX == 0) {
			pendingBonus = levelBonus;
			startTrack(0, true);
			setMapPhase(1, 500);
		} else {
			pendingBonus = 0;
			setMapPhase(0, 0);
			if (!isPlayerInBounds()) {
				clampPlayer = true;
			}
		}
		final int spawnX = resumeX == 0 ? startX : resumeX;
		playerSlot = addEffect((byte) 4, spawnX << 12, groundY << 12, 0, 0, 0, 0, (byte) 1);
		playerState = 1;
		startTrack(0, true);
		// A resumed player outside the columns is pulled back to the nearest limit.
		if (clampPlayer) {
			if (resumeX < leftLimit) {
				effectX[playerSlot] = leftLimit << 12;
			}
			if (resumeX > rightLimit) {
				effectX[playerSlot] = rightLimit << 12;
			}
		}
		// Puts the camera 160 px left of the player, in 12-bit fixed point.
		mapCameraTargetX = mapCameraX = effectX[playerSlot] - (160 << 12);
		panelTargetX = panelX = -(320 << 12);
		mapCameraY = 0;
		mapCameraTargetY = 0;
		velocityX = 0;
		velocityY = 0;
		viewLocked = false;
		setScrollRow(0);
	}


	private static void handleGameState() {
		if (allReady) {
			if (bonusRoundActive) {
				pendingCommand = 79;
				return;
			}
			startTrack(0, true);
			setMapPhase(4, 500);
			return;
		}
		showMapText(-1, 339);
	}


	private static void resetPlayState() {
		idleTimer = -3;
		++restarts;
		for (int i = 0; i < 64; ++i) {
			flagsFilled[i] = false;
		}
		resumeX = 0;
	}


	private static void resetIdleTimer() {
		idleTimer = timer.getElapsed();
	}


	private static void showMapText(final int title, final int id) {
		mapMessageId = -1;
		textId = id;
		pendingCommand = 70;
	}


	private static void unlockTutorialStep(final int step) {
		switch (step) {
			case 1:
				canMove = true;
				unlockRecipe(findIndexById(119), true);
				unlockRecipe(findIndexById(120), true);
				return;
			case 2:
				canJump = true;
				goldUnlocked = true;
				return;
			case 3:
				unlockChallenge(0, true);
				unlockChallenge(1, true);
				return;
			case 4:
				unlockRecipe(findIndexById(139), true);
				return;
			case 5:
				unlockRecipe(findIndexById(129), true);
				break;
			default:
				break;
		}
	}


	private static void setMapPhase(final int nextState, final int waitTime) {
		// mapPhaseStart lies waitTime ms ahead, which delays the phase.
		mapPhase = nextState;
		mapPhaseStart = timer.getElapsed() + waitTime;
		mapPhaseEntered = true;
	}


	private static void setScrollRow(final int row) {
		if (row != modeIndex) {
			modeIndex = row;
		}
	}


	private static void startTrack(final int track, final boolean loop) {
		currentTrack = track;
		trackPosition = 0;
		trackLoops = loop;
		holdFlag = true;
		trackNoteLeft = 0;
	}


	private static void advanceTrack() {
		byte[] a;
		int length;
		// frames each note is held
		int mult = 1;
		switch (currentTrack) {
			case 0: a = trackA; length = trackA.length; mult = 8; break;
			case 1: a = trackB; length = trackB.length; mult = 2; break;
			case 2: a = trackC; length = trackC.length; mult = 4; break;
			case 3: a = trackD; length = trackD.length; mult = 3; break;
			case 4: a = trackE; length = trackE.length; mult = 3; break;
			case 5: a = trackF; length = trackF.length; break;
			case 6: a = trackG; length = trackG.length; mult = 3; break;
			case 7: a = trackK; length = trackK.length; mult = 2; break;
			case 8: a = trackI; length = trackI.length; mult = 2; break;
			case 9: a = trackJ; length = trackJ.length; mult = 5; break;
			case 10: a = trackL; length = trackL.length; mult = 7; break;
			case 11: a = trackH; length = trackH.length; mult = 3; break;
			case 12: a = trackK; length = trackK.length; mult = 3; break;
			// currentTrack must be 0..12, or the array read below fails.
			default: a = null; length = 0; break;
		}
		// The note is read before the counter can advance, and startTrack leaves the counter at 0.
		// So with mult 8, note 0 lasts one call and each later note lasts 8 calls.
		--trackNoteLeft;
		currentNote = a[trackPosition];
		if (trackNoteLeft <= 0) {
			if (++trackPosition >= length) {
				if (trackLoops) {
					trackPosition = 0;
				} else {
					// A non-looping track stays on its last note and clears holdFlag.
					--trackPosition;
					holdFlag = false;
				}
			}
			trackNoteLeft = mult;
		}
	}


	private void resetSession() {
		introPlayed = false;
		messageTexts[0] = null;
		queueSound(2, 100, 0);
		startTrack(6, false);
	}


	private static void startIntro() {
		introPlayed = true;
		startTrack(10, true);
		idleTicks2 = 0;
	}


	private static void updateView() {
		// Once a one-shot track other than 6 has ended, the looping track 0 takes over.
		if (!holdFlag && currentTrack != 6) {
			startTrack(0, true);
		}
		if (currentTrack == 1) {
			startTrack(0, true);
		}
		if (stationSlot != -1) {
			mapCameraTargetX = effectX[stationSlot] - (160 << 12);
			switch (screenId) {
				case 7: {
					panelX = panelTargetX = -(320 << 12);
					break;
				}
				case 8: {
					if (screenId == 8) {
						// Five sixths of the span: with a span of 6000 ms this is 5000. Horizontal
						// panning starts once less than 5000 ms is left, and vertical panning
						// below 3000 ms. Both move at 240 px per second, with a 48 px vertical
						// base.
						final int twarpWait = screenEndTime - screenStartTime - (screenEndTime - screenStartTime) / 6;
						if (getTimeLeft() < twarpWait) {
							if (getTimeLeft() < (screenEndTime - screenStartTime) >> 1) {
								mapCameraTargetY = (48 + 240 * (((screenEndTime - screenStartTime) >> 1) - getTimeLeft()) / 1000) << 12;
							}
							panelTargetY = panelRestY - ((240 * (twarpWait - getTimeLeft()) / 1000) << 12);
							if (currentTrack == 6) {
								startTrack(11, true);
							}
						} else {
							panelTargetY = panelRestY;
						}
						bonusScroll += 48;
						++shakeCount;
						panelX = panelTargetX = -(320 << 12);
					}
					break;
				}
				case 104: {
					panelTargetX = panelX = 640 << 12;
					if (isNearTarget()) {
						pendingCommand = 76;
					}
					break;
				}
				case 106: {
					mapCameraTargetY = 48 << 12;
					panelTargetY = 48 << 12;
					if (isNearTarget()) {
						panelTargetX = 160 << 12;
					}
					break;
				}
				default: {
					shakeCount = 0;
					mapCameraTargetY = 0;
					panelTargetY = panelRestY;
					panelTargetX = -(320 << 12);
					break;
				}
			}
		}
		advanceTrack();
		updateCamera(screenId == 98 || screenId == 10);
	}


	// True once the camera is within four pixels (12-bit fixed point) of its target on both axes.
	private static boolean isNearTarget() {
		if (abs(mapCameraX - mapCameraTargetX) <= 16384 && abs(mapCameraY - mapCameraTargetY) <= 16384) {
			return true;
		}
		return false;
	}


	// ---- game state machine --------------------------------------------------------------
	private static void findStation() {
		allReady = true;
		stationOpponent = -1;
		stationSlot = -1;
		stationColumn = -1;
		for (int i = 0; i < 75; i++) {
			// -1 marks an unused slot. Only type 5 is handled.
			if (effectTypes[i] == -1) continue;
			switch (effectTypes[i]) {
				case 5: {
					// The entity faces the actor: -1 when the actor is to its left.
					effectArgY[i] = (effectX[playerSlot] < effectX[i]) ? -1 : 1;
					int cell = effectArgs[i];
					if (!stationsDone[cell]) allReady = false;
					int dx = (effectX[playerSlot] >> 12) - 40;
					int dwx = (effectX[i] >> 12) - 29;
					// This tests overlap between the actor's 81-px box, starting 40 px to its
					// left, and the entity's 58-px box, starting 29 px to its left. If several
					// overlap, the last one in the loop wins.
					if (dx + 81 > dwx && dx < dwx + 58) {
						boolean vis = stationsDone[cell];
						stationOpponent = effectArgX[i];
						stationSlot = i;
						stationColumn = cell;
						if (vis) setScrollRow(2); else setScrollRow(1);
					}
					break;
				}
			}
		}
	}


	private static void updateCamera(boolean freeze) {
		savedMapX = effectX[playerSlot] >> 12;
		int target = effectX[playerSlot];
		if (bonusRoundActive) {
			// After gameplay starts the actor is held 248 px from the left edge, and with freeze
			// it is centred at 160 px. Otherwise the previous target is kept.
			mapCameraTargetX = target - (248 << 12);
		} else if (freeze) {
			mapCameraTargetX = target - (160 << 12);
		}
		int max = worldWidth - 320;
		// The clamp keeps the 320-px view inside the world width.
		mapCameraTargetX = clamp(mapCameraTargetX, 0, max << 12);
		// Each call closes a quarter of the remaining gap (a third for panelX), which eases the
		// motion in 12-bit fixed point.
		mapCameraX += (mapCameraTargetX - mapCameraX) >> 2;
		mapCameraY += (mapCameraTargetY - mapCameraY) >> 2;
		panelY += (panelTargetY - panelY) >> 2;
		panelX += (panelTargetX - panelX) / 3;
	}


	private static void startSlide(int targetX) {
		startTrack(7, true);
		slideTargetX = targetX << 12;
	}


	private static boolean advanceSlide() {
		// The actor moves 4 px per call (16384) and snaps to slideTargetX, so it never overshoots and the
		// return value reports arrival.
		effectX[playerSlot] += 16384;
		if (effectX[playerSlot] >= slideTargetX) {
			effectX[playerSlot] = slideTargetX;
			return true;
		}
		return false;
	}


	private static void beginJump(boolean up) {
		startTrack(8, false);
		int y = up ? screenHeight2 : defaultRow2;
		jumpTargetY = y << 12;
		// The horizontal step is 8 px per tick (32768). The vertical start is -12 px per tick,
		// doubled to -24 px for a downward jump.
		jumpStepX = (24 << 12) / 3;
		jumpVelocityY = -(12 << 12);
		if (!up) jumpVelocityY <<= 1;
		moveDirection = 1;
		// 0 marks the upward jump, which lands 52 px below jumpTargetY and then bounces. 99 marks the
		// downward one, which ends on reaching jumpTargetY.
		jumpPhase = up ? 0 : 99;
		jumpStartTick = elapsedTicks;
	}


	private static boolean updateJump() {
		// Nothing moves while elapsedTicks - jumpStartTick is 0 to 4.
		if (elapsedTicks - jumpStartTick <= 4) return false;
		if (jumpPhase == 0 || jumpPhase == 99) {
			effectX[playerSlot] += jumpStepX;
			effectY[playerSlot] += jumpVelocityY;
			if (jumpVelocityY > 0) {
				int pad = (jumpPhase == 0) ? 52 << 12 : 0;
				if (effectY[playerSlot] > jumpTargetY + pad) {
					effectY[playerSlot] = jumpTargetY + pad;
					if (jumpPhase == 0) {
						jumpVelocityY /= 5;
						startTrack(12, true);
						addEffect((byte) 65, effectX[playerSlot], effectY[playerSlot], 0, 0, 0, 0, (byte) 0);
						addEffect((byte) 66, effectX[playerSlot], effectY[playerSlot], 0, 0, 0, 0, (byte) 0);
						jumpPhase = 1;
					} else {
						return true;
					}
				}
			}
			// Gravity is 3 px per tick in 12-bit fixed point ((24<<12)>>3 = 12288).
			jumpVelocityY += (24 << 12) >> 3;
		}
		// When the phase-0 landing sets jumpPhase to 1, this block runs in the same call, so the
		// bounce starts on the landing tick.
		if (jumpPhase == 1) {
			jumpStepX = fixedMul(jumpStepX, 3696);
			effectY[playerSlot] += jumpVelocityY;
			effectX[playerSlot] += jumpStepX;
			if (jumpVelocityY < 0 && effectY[playerSlot] < jumpTargetY) {
				effectY[playerSlot] = jumpTargetY;
				return true;
			}
			// Phase 1 keeps a fifth of the fall speed and takes 1.5 px per tick (6144) off it. The
			// motion reverses once that is used up, and it ends back at jumpTargetY.
			jumpVelocityY -= (24 << 12) >> 4;
		}
		return false;
	}


	private static void addLevelSprite(int v) {
		// levelSpriteCount must be below levelSprites.length before each call.
		levelSprites[levelSpriteCount] = v;
		levelSpriteCount++;
	}


	private static void encodeCell(byte[] out, int cell, byte bodyCell) {
		if (bodyCell > 0) {
			int found = -1;
			for (int i = 0; i < metaObjectCount; i++) {
				if (metaObjectIds[i] == bodyCell) { found = i; break; }
			}
			// The index is narrowed to a byte, so metaObjectCount must stay below 128 or indices
			// turn negative. When no match is found, out[cell] keeps its old value.
			byte bEmpty = (byte) found;
			if (bEmpty != -1) {
				out[cell] = bEmpty;
				int bRow = metaObjectSprites[bEmpty];
				boolean dup = false;
				// This linear scan keeps each row in levelSprites at most once.
				for (int i = 0; i < levelSpriteCount; i++) {
					if (levelSprites[i] == bRow) { dup = true; break; }
				}
				if (!dup) addLevelSprite(bRow);
			}
		} else {
			out[cell] = -1;
		}
	}


	private static void startBonusRound() {
		bonusRoundActive = true;
		moveDirection = -1;
		startTrack(3, true);
		setBonusState(1, 250);
		brightness = 0;
		// The line waits for a bite of its own; the last round's is gone.
		biteOn = false;
		catchIndex = -1;
		catchFrame = -1;
		linePeak = screenHeight2 - ((effectY[playerSlot] >> 12) - 52) + 24;
		lineRest = 12;
		lineLength = 12;
		lineSpeed = 0;
	}


	private static void endBonusRound() {
		bonusRoundActive = false;
		startTrack(0, true);
	}


	private static void pullLine() {
		setBonusState(4, 1000);
		catchTextId = -1;
		if (cheatCatches) biteOn = true;
		// Nothing is picked unless a bite is on, or one is coming while brightness is above
		// 512.
		if (!biteOn && (!biteComing || brightness <= 512)) {
			catchIndex = -1;
			catchResult = -99;
		} else {
			if (!cheatCatches) {
				// weighted pick: catchChances holds percentages
				int roll = randomBelow(100);
				int sum = 0;
				catchIndex = -1;
				// If the entries total no more than the roll, catchIndex stays -1 and the
				// catchGold lookup below throws.
				for (int i = 0; i < catchChances.length; i++) {
					sum += catchChances[i];
					if (roll < sum) {
						catchIndex = i;
						break;
					}
				}
			} else {
				// With a bonus armed, picks step through the entries in order and wrap to 0.
				cheatCatchIndex++;
				if (cheatCatchIndex >= catchChances.length) cheatCatchIndex = 0;
				catchIndex = cheatCatchIndex;
			}
			catchResult = catchGold[catchIndex];
			catchFrame = catchIndex;
		}
		brightness = 1024;
		// catchResult ends as a positive value, -1 for an item, -2 for a challenge or -99 for
		// nothing.
		if (catchResult > 0) {
			if (catchResult > bestCatch) bestCatch = catchResult;
		} else if (catchResult == 0) {
			int roll = randomBelow(1000);
			// Items and challenges split evenly: a roll below 500 out of 1000 goes to an item.
			if (roll < 500) {
				int i;
				// This redraws until an entry with level -99 turns up, so at least one must exist
				// or the loop never ends.
				do {
					i = randomBelow(recipeCount);
				} while (getRecipeLevel(i) != -99);
				if (isRecipeUnlocked(i) || countKnownRecipes(getRecipeType(i)) <= 0) {
					catchResult = -99;
					catchFrame++;
				} else {
					unlockRecipe(i, true);
					catchTextId = getRecipeNameId(i);
					catchResult = -1;
				}
			} else {
				int j;
				// This needs at least one challengeOpponents entry equal to -99, or the loop never ends.
				do {
					j = randomBelow(challengeCount);
				} while (challengeOpponents[j] != -99);
				if (isChallengeUnlocked(j) || currentWorld <= 3) {
					catchResult = -99;
					catchFrame++;
				} else {
					unlockChallenge(j, true);
					catchTextId = j + 347;
					catchResult = -2;
				}
			}
		}
		requestRedraw(false);
	}


	private static void setBonusState(int state, int duration) {
		bonusState = state;
		bonusStateEnd = gameTimer.getElapsed() + duration;
		bonusStateEntered = true;
	}


	private static void awaitBite() {
		flashesLeft = 1 + randomBelow(4);
		nextFlashTime = gameTimer.getElapsed() + randomBelow(5000);
		biteComing = true;
		biteOn = false;
	}


	// ---- main paint dispatcher -----------------------------------------------------------
	private static void drawFrame() {
		Graphics g = screenGraphics;
		// This is the view centre in world pixels: the camera's left edge plus half the 320-px
		// width.
		int screenLeft = (mapCameraX >> 12) + 160;
		int sw = marginX >> 1;
		int sw2 = marginX;
		if (screenLeft < sw2) {
			// Near the left end the value falls from 1024 at marginX/2 to 0 at marginX. For example,
			// marginX 200 and a centre at 150 give 1024 - (50<<10)/100 = 512. Between the two end
			// zones it is -1.
			shakeAmount = 1024 - clamp(((screenLeft - sw) << 10) / (sw2 - sw), 0, 1024);
		} else {
			int rightmost = worldWidth - marginX;
			sw2 = worldWidth - (marginX >> 1);
			if (screenLeft > rightmost) {
				// This mirrors the left side: 0 at worldWidth - marginX, rising to 1024 at marginX/2
				// from the right end.
				shakeAmount = clamp(((screenLeft - rightmost) << 10) / (sw2 - rightmost), 0, 1024);
			} else {
				shakeAmount = -1;
			}
		}
		if (dirtyTracking && frameTicks % 2 == 0) effectsChanged = true;
		boolean isCutscene = screenId == 8;
		boolean isWorldMap = screenId == 9;
		boolean skipWorld = false;
		if (isCutscene) {
			int col = getProgress();
			int c0 = bgColorA, c1 = bgColorB;
			if (col > 200 && col < 400) {
				// the world is painted instead
			} else {
				if (col < 1024) {
					// col>>2 turns the first 1024 of progress into a weight of 0..255.
					c0 = blendColor(0xffffff, c0, col >> 2);
					c1 = blendColor(0xffffff, c1, col >> 2);
				}
				if (getTimeLeft() < 2048) {
					// The last 2048 of remaining time maps to the same 0..255 weight through >>3.
					c0 = blendColor(0xffffff, c0, getTimeLeft() >> 3);
					c1 = blendColor(0xffffff, c1, getTimeLeft() >> 3);
				}
				fillRegion(c0);
				g.setColor(c1);
				if (idleTicks == 1 && !isPaused()) fxPhase += 512;
				// radius reaches from (160, 140) past the screen corner
				drawTriangles(g, 160, 140, isqrt(25600 + 19600) + 10, fxPhase, 20);
				skipWorld = true;
			}
		}
		hudY = mapCameraY >> 12;
		if (skipWorld) {
			paintEffects((byte) 1);
			drawRect(screenGraphics, 0, 0, 320, 240);
			return;
		}
		// This is true when the 320-px view overlaps the columns, from columnsLeft to 94 px past its
		// right edge.
		boolean overBoard = (mapCameraX >> 12) + 320 > columnsLeft && (mapCameraX >> 12) < columnsLeft + columnsWidth + 94;
		if (dirtyTracking) {
			if (effectsChanged) drawScene(backBufferGraphics, shakeAmount, skyTopColor, skyBottomColor, false);
			effectsChanged = false;
		}
		drawScene(screenGraphics, shakeAmount, skyTopColor, skyBottomColor, false);
		pushTransform(20971760L, 0, hudY);
		int cameraPos = viewOffset(2);
		// farObjectCount must be at least 2. Items are spaced so the first sits at marginX and the
		// last at marginX + worldQuarter.
		int step = worldQuarter / (farObjectCount - 1);
		int x = marginX - cameraPos;
		for (int i = 0; i < farObjectCount; i++) {
			byte sp = farObjects[i];
			if (sp != -1) drawItem(g, metaObjectSprites[sp], x, 126, 0);
			x += step;
		}
		popTransform();
		paintEffects((byte) 2);
		pushTransform(20971760L, 0, hudY);
		cameraPos = viewOffset(3);
		step = worldHalf / (nearObjectCount - 1);
		x = marginX - cameraPos;
		for (int i = 0; i < nearObjectCount; i++) {
			byte sp = nearObjects[i];
			if (sp != -1) drawItem(g, metaObjectSprites[sp], x, 141, 0);
			x += step;
		}
		popTransform();
		// The hook and line show while its round runs.
		if (isWorldMap && bonusRoundActive) {
			SceneRenderer.drawHookAndLine(screenGraphics, ((effectX[playerSlot] - mapCameraX) >> 12) + 64, (effectY[playerSlot] >> 12) + hudY);
		}
		if (overBoard) {
			drawColumnLayer(screenGraphics, 1);
			drawColumnLayer(screenGraphics, 0);
		} else {
			int cx = -viewOffset(0) - 6;
			int cy = 12 - hudY;
			int row = screenHeight2 - cy - 76;
			saveClip(g);
			clipRect(g, 0, 0, 320, screenHeight2 - cy - 18);
			drawItem(g, 58, cx + defaultRow, row, 0);
			drawItem(g, 58, cx + worldWidth - defaultRow + bonusX, row + bonusY, 0);
			restoreClip(g);
			if (screenId == 9) {
				// An event spawns every fifth frame while the far item is raised more than 57 px
				// and its top is still below the screen top.
				if (bonusY < -57 && row + bonusY > 0 && frameTicks % 5 == 0) {
					animTicks = frameTicks + 23063;
					int spawnX = worldWidth - defaultRow + bonusX + (nextRandom(141) - 70);
					int spawnY = row + bonusY + nextRandom(57) + 114;
					addEffect((byte) 70, spawnX << 12, spawnY << 12, 0, 0, 0, 0, (byte) 0);
				}
			} else {
				drawItem(g, 59, cx + defaultRow, row, 0);
				drawItem(g, 59, cx + worldWidth - defaultRow + bonusX, row, 0);
			}
			paintEffects((byte) 1);
		}
		if (overBoard) {
			drawColumnLayer(screenGraphics, 2);
		}
		paintEffects((byte) 0);
		if (stationOpponent != -1 && (abs(panelX - panelTargetX) > 16384 || screenId == 106)) {
			drawInfoPanel(screenGraphics, stationOpponent, panelX >> 12, (panelY >> 12) + 24);
		}
		drawScore();
		int screen = screenId;
		if (screen != 99) clearMessages();
		drawMessages();
		drawLabels(screenGraphics, -1);
	}


	static final void drawBadge(Graphics g, int x, int y, int w, boolean bool) {
		// (elapsed>>3) % 512 wraps the phase to 0..511.
		drawElements(g, x, y, w, (gameTimer.getElapsed() >> 3) % 512, 12, true, !bool);
	}


	static final int drawGradientCircles(Graphics g, int x, int y, int size, int step, int bgColor, int fgColor, int maxOuter) {
		int t = size;
		int result = 0;
		while (t > step) {
			// ratio runs from 0 at the outer circle toward maxOuter. For example, size 100, step
			// 20 and maxOuter 256 draw t = 100, 80, 60, 40 with ratios 0, 51, 102, 153. The method
			// returns the last colour, or 0 when size is at most step.
			int ratio = (size - t) * maxOuter / size;
			result = blendColor(fgColor, bgColor, ratio);
			g.setColor(result);
			fillOval(g, x - (t >> 1), y - (t >> 1), t, t);
			t -= step;
		}
		return result;
	}


	private static void showOverlay() {
		Control c = getActiveControl();
		c.active = true;
		c.paint(screenGraphics);
	}


	// LCG-style integer hash
	private static int hashInt(int v) {
		// + binds tighter than &, so the mask covers the whole product plus 11 and the result is
		// never negative. The multiply wraps on int overflow.
		return (v ^ 0xdeece66d) * -554899859 + 11 & 0x7fffffff;
	}


	// smooth value noise: cosine blend between hashed lattice values
	static final int noiseValue(int v, int bucketLog2, int step) {
		// base and hi hash the neighbouring lattice points v>>step and (v>>step)+1. Each is cut to
		// 0..255 and then shifted down by bucketLog2.
		int base = (hashInt(v >> step) & 0xff) >> bucketLog2;
		int hi = (hashInt((v >> step) + 1) & 0xff) >> bucketLog2;
		// The phase is the position inside one lattice cell, scaled to 0..255, so step must be at
		// most 8. For example, step 4 and v 0x35 give lattice point 3, fraction 5 and phase 80.
		int phase = (v & (1 << step) - 1) << 8 - step;
		return hi + ((cos(phase, 65536) + 65535) * (base - hi) >> 17);
	}


	private static void drawScene(Graphics g, int tint, int skyTop, int skyBottom, boolean widen) {
		if (widen) {
			// widen drops the band above hudY.
			hudY = 0;
		}
		if (hudY > 0) {
			int top = shakeAmount > 512 ? 0 : blendColor(skyTopColor, 0, 32);
			// The 48-px band ends at hudY, and anything above it gets a solid fill.
			drawGradient(g, top, skyTop, 0, hudY - 48, 320, 48, stepSize);
			if (hudY > 48) {
				g.setColor(top);
				fillRect(g, 0, 0, 320, hudY - 48);
			}
		}
		pushRegion(0, hudY, screenWidth, screenHeight);
		drawGradient(g, skyTop, skyBottom, 0, 0, 320, 126, stepSize);
		int gradTop = 7257539, gradBot = 5014935;
		if (tint > 0) {
			gradTop = blendColor(7257539, 5146250, tint >> 2);
			gradBot = blendColor(5014935, 3431014, tint >> 2);
		}
		drawGradient(g, gradTop, gradBot, 0, 126, 320, 114, stepSize);
		popTransform();
	}


	private static void drawBackdropRow(Graphics g, int row) {
		int tileOffset = -viewOffset(row);
		int extra = 0, cy = 0;
		int minType = 0, maxType = 0;
		switch (row) {
			case 4: cy = stepLong; minType = 0; maxType = 2; break;
			case 5: cy = stepMedium; extra = edgeInset; minType = 3; maxType = 5; break;
			case 6: cy = stepShort; extra = edgeInset << 1; minType = 6; maxType = 8; break;
			default: break;
		}
		animTicks = row * 216;
		for (int cx = 0; cx < 3; cx++) {
			// The three columns sit at thirds of cy, so cy 90 gives offsets 30, 60 and 90.
			int offset = cy / 3 * (cx + 1);
			int jitter = nextRandom(edgeInset);
			int x = marginX + offset + tileOffset;
			int row1 = jitter + extra + 7;
			int leftType = minType + nextRandom(maxType - minType);
			int rightType = minType + nextRandom(maxType - minType);
			drawItem(g, 50, x - 107, row1, leftType);
			drawItem(g, 50, x + 107, row1, rightType + 9);
		}
	}


	private static void drawColumnLayer(Graphics g, int row) {
		int startX = columnsLeft + ((columnWidth >> 1) - 1) - viewOffset(0);
		int baseY = 171 + hudY;
		int frame = -1;
		int y = 0;
		switch (row) {
			case 0: y = hudBaseY - 6; frame = 48; break;
			case 1: y = hudBaseY - 12; frame = backGroundSprite; break;
			case 2: y = hudBaseY; frame = frontGroundSprite; break;
			default: break;
		}
		if (row == 1) {
			int sx = startX;
			for (int i = 0; i < worldColumnCount; i++) {
				byte sp = backObjects[i];
				if (sp != -1) drawItem(g, metaObjectSprites[sp], sx, baseY + y, 0);
				sx += columnWidth;
			}
		}
		if (row == 0 && frame != -1) {
			animTicks = frame << 8;
			int piece = 0;
			// The loop stops 24 px past the right edge, and pieces at -25 or further left are
			// skipped.
			for (int sx = startX; sx < 344 && piece < worldColumnCount; sx += columnWidth, piece++) {
				// nextRandom is called before the visibility test, so piece k always takes the
				// k-th value whichever pieces are off-screen.
				int kind = nextRandom(4096) >> 10;
				// The end pieces use variants 0 and 1; inner pieces use kind + 2.
				if (sx > -25) {
					if (piece == 0) drawPanel(g, 49, sx, baseY + 29, 0, 96);
					else if (piece == worldColumnCount - 1) drawPanel(g, 49, sx, baseY + 29, 1, 96);
					else drawPanel(g, 49, sx, baseY + 29, kind + 2, 96);
				}
			}
		}
		if (frame != -1) {
			animTicks = frame << 8;
			int sx0 = 0;
			for (int sx = startX; sx < 344 && sx0 < worldColumnCount; sx += columnWidth, sx0++) {
				int kind = nextRandom(4096) >> 10;
				if (sx > -25) {
					if (sx0 == 0) {
						drawRegion(g, frame, sx, baseY, 0);
						if (row == 2 && goldUnlocked) drawSprite(g, 60, sx + 4, baseY + y);
					} else if (sx0 == worldColumnCount - 1) {
						drawRegion(g, frame, sx, baseY, 1);
					} else {
						drawRegion(g, frame, sx, baseY, kind + 2);
					}
				}
			}
		}
		if (row == 1) {
			drawItem(g, 61, startX + columnsWidth + (columnWidth >> 3), baseY, 0);
		}
		if (row == 0 || row == 2) {
			if (row == 2) paintEffects((byte) 1);
			int sx = startX;
			for (int i = 0; i < worldColumnCount; i++) {
				byte sp;
				switch (row) {
					case 0: sp = middleObjects[i]; break;
					case 2: sp = frontObjects[i]; break;
					default: sp = -1;
				}
				if (sp != -1) drawItem(g, metaObjectSprites[sp], sx, y + baseY, 0);
				sx += columnWidth;
			}
		}
	}


	static final boolean drawItem(Graphics g, int spriteId, int x, int y, int anchor) {
		if (spriteId == -1) {
			return false;
		} else {
            int width = getSpriteWidth(spriteId);
            // x is the sprite's centre. The sprite is drawn only if some part of it falls within
            // 0..320, so false also means it was culled.
            if (x + (width >> 1) > 0 && x - (width >> 1) < 320) {
				// These sprites ignore the given y and are drawn at 0.
				if (spriteId == 89 || spriteId == 152 || spriteId == 82 || spriteId == 103 || spriteId == 104 || spriteId == 105 || spriteId == 95 || spriteId == 144 || spriteId == 145 || spriteId == 164 || spriteId == 165 || spriteId == 166 || spriteId == 167) {
					y = 0;
				}

				int count;
				if (spriteId == 143) {
					// Sprites 143 and 153 are tiled upward from y in steps of 123 and 72 pixels,
					// ending at the first copy placed at or above the top. For example, y = 300
					// with sprite 143 draws at 300, 177 and 54.
					count = y / 123 + 1;
					for (int k = 0; k < count; ++k) {
                        drawRegion(g, spriteId, x, y, anchor);
						y -= 123;
					}
				} else if (spriteId == 153) {
					count = y / 72 + 1;
                    for (int k = 0; k < count; ++k) {
                        drawRegion(g, spriteId, x, y, anchor);
                        y -= 72;
                    }
				} else {
                    drawRegion(g, spriteId, x, y, anchor);
				}

				return true;
			} else {
				return false;
			}
		}
    }


    static final int viewOffset(int layer)
	{
		int offset = 0;
		// scale is scroll progress as a 12-bit fraction. mapCameraX with its low 12 bits cleared is
		// divided by worldWidth - 320. For example, mapCameraX = 480<<12 and worldWidth = 1280 give
		// 480*4096/960 = 2048, which is half way.
		int scale = (mapCameraX >> 12 << 12) / (worldWidth - 320);
		switch(layer)
		{
		case 0:
			offset = mapCameraX >> 12;
			break;
        case 1:
            // Each parallax layer moves its own span (width - 240 + 2*marginX) by that fraction.
            // With scale 2048, worldSixth 1000 and marginX 0 this gives (760*2048)>>12 = 380. Layers not
            // listed return 0.
            offset = (worldSixth - 240 + (marginX << 1)) * scale >> 12;
			break;
		case 2:
            offset = (worldQuarter - 240 + (marginX << 1)) * scale >> 12;
			break;
        case 3:
            offset = (worldHalf - 240 + (marginX << 1)) * scale >> 12;
			break;
        case 4:
            offset = (stepLong - 240 + (marginX << 1)) * scale >> 12;
			break;
        case 5:
            offset = (stepMedium - 240 + (marginX << 1)) * scale >> 12;
			break;
        case 6:
            offset = (stepShort - 240 + (marginX << 1)) * scale >> 12;
			break;
        }
	    return offset;
    }


    private static void drawPanel(Graphics g, int layer, int x, int y, int w, int h) {
        // animTicks is held at 655 while the strips are drawn and put back afterwards. repeatCount
        // is overwritten to keep the old value.
        repeatCount = animTicks;
        int step = clamp(6, 1, 99);
        int h2 = getSpriteHeight(49);
        animTicks = 655;
        int delta = gameTimer.getElapsed() >> 1;

        // Draws sprite 49 in horizontal strips, each shifted by a wobble offset.
        for(int i = 0; i < h2; i += step) {
            saveClip(g);
            // Each strip is 192 wide, centred on x, and step tall. The clip is restored for each
            // strip, so clips do not nest.
            clipRect(g, x - 96, y + i, 192, step);
            // Each strip gets a random phase plus half the elapsed time, so the wobble moves over
            // time.
            drawRegion(g, 49, x + sine(nextRandom(512) + delta, 2), y + (h2 >> 1), w);
            restoreClip(g);
        }
        animTicks = repeatCount;
    }


    /**
     * speed = 100 - flag, so flag 30 gives 70. opponentHp follows maxHp unless a saved battle was
     * loaded, and always in the timed battle.
     */
    private static void setOpponentHp(int flag, int maxHp) {
        speed = 100 - flag;
        opponentMaxHp = maxHp;
        if(!savedBattleLoaded || isTimedBattle()) {
            opponentHp = opponentMaxHp;
        }
    }


    // Insertion sort of the move indices by their scores.
    private static void sortIndices() {
        for(int i = 0; i < moveCount; ++i) {
            order[i] = i;
            sortKeys[i] = moveScores[i];
        }

        // The sort is ascending and stable, because the strict > keeps equal scores in the order
        // they were made. order[0] is the move whose rule matched earliest, and moves with no
        // match (127) come last. moveScores itself is not changed.
        for(int i = 1; i < moveCount; ++i) {
            int key = sortKeys[i];
            int idx = order[i];

            int j;
            for(j = i - 1; j >= 0 && sortKeys[j] > key; --j) {
                sortKeys[j + 1] = sortKeys[j];
                order[j + 1] = order[j];
            }

            sortKeys[j + 1] = key;
            order[j + 1] = idx;
        }
    }


    private static void buildPaths(boolean stopEarly) {
        // Nothing happens when the board is unchanged and only a quick check was asked for. A full
        // scan (stopEarly false) always runs.
        if(boardDirty || !stopEarly) {
            int moves = 0;
            moveCount = 0;
            // The board is saved once. Each trial shift below changes it, and restoreBoard puts it
            // back before the next direction, so no trial sees another's changes.
            backupBoard();
            for(int row = 0; row < 7; ++row) {
                for(int col = 0; col < 7; ++col) {
                    for(int d = 0; d < 4; ++d) {
                        int dx;
                        int dy;
                        switch(d) {
                        case 0:
                            dx = 1;
                            dy = 0;
                            break;
                        case 1:
                            dx = -1;
                            dy = 0;
                            break;
                        case 2:
                            dx = 0;
                            dy = 1;
                            break;
                        default:
                            dx = 0;
                            dy = -1;
                        }

                        curIndex = getCell(col, row);
                        resetTile(col, row);
                        if(dx != 0) {
                            shiftRow(row, dx);
                        }

                        if(dy != 0) {
                            shiftColumn(col, dy);
                        }

                        setCellAtEdge(curIndex, col, row, dx, dy);
                        int runs = countRuns(col, row, dx, dy);
                        if(runs > 0) {
                            int runLen = runs;
                            int moveDy = dy;
                            int moveDx = dx;
                            int moveRow = row;
                            int moveCol = col;

                            // One move entry is recorded per item in runLengths/runTypes, and all of them
                            // share this cell and direction.
                            for(int k = 0; k < runCount; ++k) {
                                // At most 50 moves are kept. Later runs still add to moves but
                                // record nothing.
                                if(moveCount >= 50) {
                                    break;
                                }

                                byte group = runTypes[k];
                                byte kind = runLengths[k];
                                // hasRun is 1 only when countRuns found more than one run.
                                int hasRun = runLen > 1 ? 1 : 0;
                                byte priority = 127;
                                byte kindValue = kind;
                                byte groupValue = group;

                                // The first rule that matches gives the move's priority; 127 if none does.
                                find_priority:
                                for(int step = 0; step < 9; ++step) {
                                    switch(step) {
                                        case 0:
                                            if(kindValue == 5) {
                                                priority = (byte) step;
                                                break find_priority;
                                            }
                                            break;
                                        case 1:
                                            if (kindValue == 4) {
                                                priority = (byte) step;
                                                break find_priority;
                                            }
                                            break;
                                        case 2:
                                            if (kindValue == 3 && hasRun != 0) {
                                                priority = (byte) step;
                                                break find_priority;
                                            }
                                            break;
                                        case 3:
                                            // checkAdjacent gets the group as its 1..7 column and
                                            // the kind as the amount. It asks whether this move
                                            // would complete a placed unit of type 0.
                                            if (kindValue == 3 && checkAdjacent(0, groupValue, kindValue)) {
                                                priority = (byte) step;
                                                break find_priority;
                                            }
                                            break;
                                        case 4:
                                            if (groupValue == 5 || groupValue == 9) {
                                                priority = (byte) step;
                                                break find_priority;
                                            }
                                            break;
                                        case 5:
                                            if (kindValue == 3 && checkAdjacent(2, groupValue, kindValue) && !checkAdjacent(1, groupValue, kindValue)) {
                                                priority = (byte) step;
                                                break find_priority;
                                            }
                                            break;
                                        case 6:
                                            if (kindValue == 3 && !checkAdjacent(1, groupValue, kindValue)) {
                                                priority = (byte) step;
                                                break find_priority;
                                            }
                                            break;
                                        case 7:
                                            if (groupValue == 7) {
                                                priority = (byte) step;
                                                break find_priority;
                                            }
                                            break;
                                        case 8:
                                            if (groupValue == 6) {
                                                priority = (byte) step;
                                                break find_priority;
                                            }
                                    }
                                }

                                moveCols[moveCount] = (byte) moveCol;
                                moveRows[moveCount] = (byte) moveRow;
                                moveDirX[moveCount] = (byte) moveDx;
                                moveDirY[moveCount] = (byte) moveDy;
                                moveScores[moveCount] = priority;
                                ++moveCount;
                            }

                            moves += runs;
                        }

                        restoreBoard();
                    }

                    // moves adds up over the whole board. With stopEarly the scan ends once more
                    // than one run has been found, checked after all four directions of a cell,
                    // and the move list is then partial.
                    if(stopEarly && moves > 1) {
                        boardDirty = false;
                        return;
                    }
                }
            }

            // Clearing this makes later quick checks skip the scan until the board is marked dirty
            // again.
            boardDirty = false;
        }
    }


    private static void unlockRecipe(int index, boolean known) {
        // The index is always unblocked. known is only ever set here and is never cleared.
        lockedRecipes = setBit(lockedRecipes, index, false);
        if(known) {
            knownRecipes = setBit(knownRecipes, index, true);
        }
    }


    private static void fillRecipeSlots(boolean force) {
        for(int i = 0; i < recipeSlotCount; ++i) {
            // slotRefilled ends true only for slots that get a new unit on this call.
            slotRefilled[i] = false;
            if(slotRecipes[i] == -1 || force) {
                // This retries until the index is known and no other slot holds it. It needs at
                // least recipeSlotCount known indices, or it never ends. With force, slots after i are
                // compared by the values they held before this call.
                do {
                    boolean retry = false;
                    // This picks an index in [0, recipeCount). For example, recipeCount 20 gives
                    // randomBelow(160) >> 3, which is 0..19.
                    slotRecipes[i] = randomBelow(recipeCount << 3) >> 3;
                    if(!testBit(knownRecipes, slotRecipes[i])) {
                        retry = true;
                    }

                    if(!retry) {
                        for(int j = 0; j < recipeSlotCount; ++j) {
                            if(j != i && slotRecipes[i] == slotRecipes[j]) {
                                retry = true;
                            }
                        }
                    }

                    if(!retry) {
                        break;
                    }
                } while(true);

                // A new unit starts with no progress in any of its seven columns.
                for(int col = 0; col < 7; ++col) {
                    slotColours[i][col] = 0;
                }

                slotRefilled[i] = true;
                refillStart = timer.getElapsed();
                if(dirtyTracking) {
                    effectsChanged = true;
                }
            }
        }
    }


    /**
     * Unlike fillRecipeSlots, this takes unitId as given, with no knownRecipes or duplicate check. extra
     * is not read.
     */
    private static void setFirstRecipe(int unitId, int extra) {
        slotRecipes[0] = unitId;
        for(int col = 0; col < 7; ++col) {
            slotColours[0][col] = 0;
        }

        slotRefilled[0] = true;
        refillStart = timer.getElapsed();
        if(dirtyTracking) {
            effectsChanged = true;
        }
    }


    /**
     * This is also true when recipeSlotCount is 0.
     */
    private static boolean allSlotsEmpty() {
        for(int i = 0; i < recipeSlotCount; ++i) {
            if(slotRecipes[i] != -1) {
                return false;
            }
        }

        return true;
    }


    private static boolean isRecipeUnlocked(int index) {
        if(!testBit(lockedRecipes, index)) {
            return true;
        }
        return false;
    }


    private static int countKnownRecipes(int id) {
        int count = 0;

        for(int i = 0; i < recipeCount; ++i) {
            // An id of -1 counts every known item.
            if(testBit(knownRecipes, i) && (getRecipeType(i) == id || id == -1)) {
                ++count;
            }
        }

        return count;
    }


    /**
     * This is true for zero or one known item of type recipeCategory.
     */
    private static boolean isUnique() {
        int count = countKnownRecipes(recipeCategory);
        return count <= 1;
    }


    private static String getRecipeName(int id) {
        return getString(recipeData[id * 16 + 1]);
    }


    private static int getRecipeNameId(int id) {
        return recipeData[id * 16 + 1];
    }


    /**
     * The listed codes are templates. Marker 0 takes valueA, and code 167 also fills marker 1 with
     * valueB. The string is built in the shared textBuffer, so the next setText overwrites it.
     * Other codes return the plain name.
     */
    private static String getDescription(int id) {
        int code = recipeData[id * 16 + 2];
        switch(code) {
            case 152:
                setText(getString(code));
                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                return textBuffer.toString();
            case 153:
                setText(getString(code));
                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                return textBuffer.toString();
            case 156:
                setText(getString(code));
                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                return textBuffer.toString();
            case 157:
                setText(getString(code));
                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                return textBuffer.toString();
            case 158:
                setText(getString(code));
                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                return textBuffer.toString();
            case 166:
                setText(getString(code));
                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                return textBuffer.toString();
            case 167:
                setText(getString(code));
                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                replaceMarker(textBuffer, 1, String.valueOf(getValueB(id)));
                return textBuffer.toString();
            default:
                return getString(code);
        }
    }


    private static int getRecipePrice(int id) {
        return recipeData[id * 16 + 14];
    }


    /**
     * This is the flags word without bit 0.
     */
    private static int getRecipeWorth(int id) {
        return recipeData[id * 16 + 14] >> 1;
    }


    /**
     * recipeData holds 16 ints per id. Index 0 is the type, 1 the name id, 2 the description code,
     * 3 and 5 command ids paired with values at 4 and 6, 7..13 the seven stat requirements, 14 the
     * flags and 15 the level. Here attr is 0..6.
     */
    private static int getRecipeNeed(int unit, int attr) {
        return recipeData[unit * 16 + 7 + attr];
    }


    private static int getRecipeType(int id) {
        return recipeData[id * 16];
    }


    private static int getValueA(int id) {
        return recipeData[id * 16 + 4];
    }


    private static int getValueB(int id) {
        return recipeData[id * 16 + 6];
    }


    private static int findIndexById(int id) {
        // The search runs three records past recipeCount, so recipeData must hold recipeCount + 3
        // records. The first match wins, and -1 means none.
        for(int i = 0; i < recipeCount + 3; ++i) {
            if(getRecipeNameId(i) == id) {
                return i;
            }
        }

        return -1;
    }


    private static int getRecipeLevel(int id) {
        return recipeData[id * 16 + 15];
    }


    /**
     * attr is 1-based (1..7). Only units that require that attribute (a positive stat) get the
     * delta, and empty slots (-1) are skipped.
     */
    private static void addColour(int attr, int delta) {
        for(int i = 0; i < recipeSlotCount; ++i) {
            if(slotRecipes[i] != -1) {
                int unit = slotRecipes[i];
                int check = getRecipeNeed(unit, attr - 1);
                if(check > 0) {
                    slotColours[i][attr - 1] += delta;
                }
            }
        }
    }


    /**
     * unit is a slot index into slotRecipes/slotColours, not a recipe id. A unit is satisfied
     * when every column reaches its requirement. A surplus is allowed, and a zero requirement is
     * always met.
     */
    private static boolean isRecipeReady(int unit) {
        int id = slotRecipes[unit];

        for(int col = 0; col < 7; ++col) {
            int need = getRecipeNeed(id, col);
            int have = slotColours[unit][col];
            if(need - have > 0) {
                return false;
            }
        }

        return true;
    }


    /**
     * row 1..7 selects progress column row-1, and any other value gives false. delta is added only
     * for the test and taken off again, so slotColours is unchanged on return.
     */
    private static boolean checkAdjacent(int type, int row, int delta) {
        if(row > 0 && row < 8) {
            for(int i = 0; i < recipeSlotCount; ++i) {
                if(slotRecipes[i] != -1) {
                    int unit = slotRecipes[i];
                    if(getRecipeType(unit) == type) {
                        slotColours[i][row - 1] += delta;
                        boolean satisfied = isRecipeReady(i);
                        slotColours[i][row - 1] -= delta;
                        if(satisfied) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }


    private static void showInfo(int id) {
        showMessage(getRecipeName(id), 0, 3000, true);

        // playersTurn picks one string of each pair, and some ids use the same pair the other way
        // round (120 and 140, for example). For an id not listed, textBuffer stays as it was and
        // that text is shown as line 1.
        switch(getRecipeNameId(id)) {
            case 119:
                if(playersTurn) {
                    setText(getString(181));
                } else {
                    setText(getString(180));
                }

                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                break;
            case 120:
            case 149:
                if(playersTurn) {
                    setText(getString(186));
                } else {
                    setText(getString(187));
                }

                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                break;
            case 121:
                if(playersTurn) {
                    setText(getString(182));
                } else {
                    setText(getString(183));
                }

                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                break;
            case 122:
                if(playersTurn) {
                    setText(getString(189));
                } else {
                    setText(getString(188));
                }
                break;
            case 123:
                if(playersTurn) {
                    setText(getString(190));
                } else {
                    setText(getString(191));
                }
                break;
            case 124:
                if(playersTurn) {
                    setText(getString(193));
                } else {
                    setText(getString(192));
                }
                break;
            case 125:
                if(playersTurn) {
                    setText(getString(182));
                } else {
                    setText(getString(183));
                }

                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                break;
            case 126:
                if(playersTurn) {
                    setText(getString(194));
                } else {
                    setText(getString(195));
                }
                break;
            case 127:
                if(playersTurn) {
                    setText(getString(197));
                } else {
                    setText(getString(196));
                }
                break;
            case 128:
                if(playersTurn) {
                    setText(getString(198));
                } else {
                    setText(getString(199));
                }
                break;
            case 129:
                setText(getString(206));
                break;
            case 130:
            case 151:
                setText(getString(207));
                break;
            case 131:
                setText(getString(208));
                break;
            case 132:
                setText(getString(204));
                break;
            case 133:
                setText(getString(209));
                break;
            case 134:
                setText(getString(210));
                break;
            case 135:
                setText(getString(205));
                break;
            case 136:
                setText(getString(211));
                break;
            case 137:
                setText(getString(212));
                break;
            case 138:
                setText(getString(213));
                break;
            case 139:
                if(playersTurn) {
                    setText(getString(200));
                } else {
                    setText(getString(201));
                }
                break;
            case 140:
                if(playersTurn) {
                    setText(getString(187));
                } else {
                    setText(getString(186));
                }

                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                break;
            case 141:
                if(playersTurn) {
                    setText(getString(184));
                } else {
                    setText(getString(185));
                }

                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                break;
            case 142:
                if(playersTurn) {
                    setText(getString(202));
                } else {
                    setText(getString(203));
                }

                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                replaceMarker(textBuffer, 1, String.valueOf(getValueB(id)));
                break;
            case 143:
                if(playersTurn) {
                    setText(getString(188));
                } else {
                    setText(getString(189));
                }
                break;
            case 144:
                if(playersTurn) {
                    setText(getString(187));
                } else {
                    setText(getString(186));
                }

                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                break;
            case 145:
                if(playersTurn) {
                    setText(getString(184));
                } else {
                    setText(getString(185));
                }

                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                break;
            case 146:
                if(playersTurn) {
                    setText(getString(196));
                } else {
                    setText(getString(197));
                }
                break;
            case 147:
                if(playersTurn) {
                    setText(getString(195));
                } else {
                    setText(getString(194));
                }
                break;
            case 148:
                if(playersTurn) {
                    setText(getString(199));
                } else {
                    setText(getString(198));
                }
                break;
            case 150:
                if(playersTurn) {
                    setText(getString(180));
                } else {
                    setText(getString(181));
                }

                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
        }

        showMessage(textBuffer.toString(), 1, 3000, true);
        selIndex = Palettes.recipeDarkColors[getRecipeType(id)];
        infoX = blendColor(selIndex, 0, 80);

        // Each time info is shown, the flash restarts at 270 with no decay yet.
        flashLevel = 270;
		flashDecay = 0;
        // Slots 3 and 5 hold command ids, with -1 meaning none. Each runs with its own value, from
        // slot 4 or 6.
        int a = recipeData[id * 16 + 3];
        if(a != -1) {
            applyEffect(a, getValueA(id));
        }

        a = recipeData[id * 16 + 5];
        if(a != -1) {
            applyEffect(a, getValueB(id));
        }
    }


   private static void applyEffect(int effect, int amount) {
      int oldPlayerHp = playerHp;
      int oldOpponentHp = opponentHp;
      switch (effect) {
         case 0:
            // Effects 0 and 1 act on the side that moves, effects 2 and 3 on the other side.
            if (playersTurn) {
               playerHp -= amount;
            } else {
               opponentHp -= amount;
            }
            break;
         case 1:
            if (playersTurn) {
               playerHp += amount;
            } else {
               opponentHp += amount;
            }
            break;
         case 2:
            if (playersTurn) {
               opponentHp -= amount;
            } else {
               playerHp -= amount;
            }
            break;
         case 3:
            if (playersTurn) {
               opponentHp += amount;
            } else {
               playerHp += amount;
            }
            break;
         case 4:
            if (playersTurn) {
               // When the subtraction goes negative, the overshoot is added to the other counter
               // (subtracting a negative), and this counter is left negative.
               if ((playerMoves -= amount) < 0) {
                  opponentMoves -= playerMoves;
               }
            } else if ((opponentMoves -= amount) < 0) {
               playerMoves -= opponentMoves;
            }
            break;
         case 5:
            if (playersTurn) {
               playerMoves += amount;
            } else {
               opponentMoves += amount;
            }
            break;
         case 7:
            heldButtons[0] = false;
            heldButtons[1] = false;
            if (playersTurn) {
               playerMoves++;
            } else {
               opponentMoves++;
            }

            setState(16, 0);
            break;
         case 8:
            heldButtons[0] = false; heldButtons[1] = false;
            if (playersTurn) {
               playerMoves++;
            } else {
               opponentMoves++;
            }
            break;
         case 9:
            if (playersTurn) {
               // amount is a 10-bit fixed-point factor: 1024 keeps the offset and 512 halves it
               // (300 * 512 >> 10 = 150).
               opponentHp = opponentHp * amount >> 10;
            } else {
               playerHp = playerHp * amount >> 10;
            }
            break;
         case 10:
            if (playersTurn) {
               playerHp = playerHp * amount >> 10;
            } else {
               opponentHp = opponentHp * amount >> 10;
            }
            break;
         case 11:
            // move halfway towards the limit
            if (playersTurn) {
               int distance = playerMaxHp - playerHp;
               playerHp += distance >> 1;
            } else {
               int distance = opponentMaxHp - opponentHp;
               opponentHp += distance >> 1;
            }
            break;
         case 12:
            if (playersTurn) {
               opponentMaxHp >>= 1;
            } else {
               playerMaxHp >>= 1;
            }
            break;
         case 13:
            if (playersTurn) {
               playerHp = playerMaxHp;
            } else {
               opponentHp = opponentMaxHp;
            }
            break;
         case 14:
            if (playersTurn) {
               opponentHp = 0;
            } else {
               playerHp = 0;
            }
            break;
         case 15:
            if (playersTurn) {
               playerAttackFactor <<= 1;
            } else {
               opponentAttackFactor <<= 1;
            }
            break;
         case 16:
            if (playersTurn) {
               opponentAttackFactor <<= 1;
            } else {
               playerAttackFactor <<= 1;
            }
            break;
         case 17:
            leftWeight = 3;
            rightWeight = 3;
            setState(17, 100);
            break;
         case 18:
            leftWeight = 1;
            rightWeight = 7;
            setState(17, 100);
            break;
         case 19:
            leftWeight = 7;
            rightWeight = 1;
            setState(17, 100);
            break;
         case 20:
            processCells((byte) 125, (byte) 126, true, true, -1, true);
            if (playersTurn) {
               playerMoves++;
            } else {
               opponentMoves++;
            }
            break;
         case 21:
            if (goldUnlocked) {
               processCells((byte) 6, (byte) 5, false, true, -1, true);
               if (playersTurn) {
                  playerMoves++;
               } else {
                  opponentMoves++;
               }

               setState(22, 400);
            }
            break;
         case 22:
            showRecipePanel(true);
            if (playersTurn) {
               playerMoves++;
            } else {
               opponentMoves++;
            }
            break;
         case 23:
            processCells((byte) 7, (byte) 5, false, true, -1, true);
            if (playersTurn) {
               playerMoves++;
            } else {
               opponentMoves++;
            }

            setState(22, 400);
            break;
         case 24:
            for (int slot = 1; slot < 8; slot++) {
               addColour(slot, 999);
            }

            setState(12, 100);
            break;
         default:
            break;
      }

      // This comparison runs before the clamp, so an effect that pushes an offset below zero still
      // notifies even if the clamp then leaves the offset unchanged. Only one edge is reported per
      // call, and X takes precedence over Y.
      if (playerHp < oldPlayerHp) {
         requestFlash(1, 18);
      } else if (opponentHp < oldOpponentHp) {
         requestFlash(2, 18);
      }

      // Both offsets are clamped to [0, max] after every effect, so effects may overshoot freely.
      // This also pulls an offset back inside when effect 12 halves its limit.
      playerHp = clamp(playerHp, 0, playerMaxHp);
      opponentHp = clamp(opponentHp, 0, opponentMaxHp);
   }


   /**
    * count must not exceed worldOpponentCounts.length; a count of 0 returns 0.
    */
   private static int opponentsBefore(int count) {
      int sum = 0;

      for (int index = 0; index < count; index++) {
         sum += worldOpponentCounts[index];
      }

      return sum;
   }


   private static void setScreenState(int state) {
      screenState = state;
   }


   /**
    * Level 1 gives 10 and level 5 gives 26.
    */
   private static int attackForLevel(int level) {
      return 10 + 4 * (level - 1);
   }


   /**
    * Level 1 has 200 HP and level 3 has 380, using the same formula as hpForLevel but for the
    * current level.
    */
   private static int currentLevelHp() {
      return 200 + (playerLevel - 1) * 90;
   }


   private static int hpForLevel(int level) {
      return 200 + (level - 1) * 90;
   }


   /**
    * This is one and a half times the level's requirement. Integer division drops the half, so a
    * requirement of 15 gives 22.
    */
   private static int xpRewardForLevel(int level) {
      return experienceForLevel(level) * 3 / 2;
   }


   /**
    * Eight units per level; level 5 gives 40.
    */
   private static int goldRewardForLevel(int level) {
      return level << 3;
   }


   private static int experienceForLevel(int level) {
      // 12-bit fixed point
      int factor = 40960 + 2048 * (level - 1);
      return fixedMul(level << 12, factor) >> 12;
   }


   /**
    * Gives the cumulative requirement to reach a level; level 0 or below gives 0. The cost grows
    * linearly with level, and updateLevel calls this once per loop pass.
    */
   private static int totalExperience(int level) {
      int sum = 0;

      for (int current = 1; current <= level; current++) {
         sum += experienceForLevel(current);
      }

      return sum;
   }


   /**
    * Several levels can be gained in one call, because the loop repeats until the cumulative
    * requirement for level + 1 exceeds experience. The cap is applied after the loop, so a call
    * that starts at 99 and crosses the next threshold returns false.
    */
   private static boolean updateLevel() {
      int oldLevel = playerLevel;
      int available;
      int needed;
      do {
         available = experience;
         if ((needed = totalExperience(playerLevel + 1)) <= available) {
            playerLevel++;
         }
      } while (needed <= available);

      if (playerLevel > 99) {
         playerLevel = 99;
      }

      return oldLevel != playerLevel;
   }


   private static void applyStepHint() {
      switch (currentStep) {
         case 3:
            hintLevel = 2;
            return;
         case 8:
            setHintStage(1);
            return;
         case 11:
            hintLevel = 4;
            return;
         case 17:
            hintLevel = 5;
            break;
         default:
            break;
      }
   }


   private static boolean isAtStart() {
      return remainingMoves == 0 && currentPosition == 0;
   }


   private static void updatePlay() {
      gameTimer.update();
      elapsedTicks++;
      // These are reset every frame before onCellEvent(0), so event counting and speed start fresh
      // each frame.
      eventCountB = 0;
      currentSpeed = baseSpeed;
      // This is 320 whole units in 12-bit fixed point, negated.
      scrollOffset = -(320 << 12);
      int oldScore = displayedScore;
      onCellEvent(0);
      // The phase switch is skipped until timer's elapsed time exceeds mapPhaseStart. Camera,
      // sprites and HUD below still update on every frame.
      if (timer.getElapsed() > mapPhaseStart) {
         switch (mapPhase) {
            case 0:
               if (mapPhaseEntered) {
                  effectY[playerSlot] = groundY << 12;
                  mapPhaseEntered = false;
               }

               if (!hintsSuppressed) {
                  // The intro text is shown once, and only on a frame with no effect, hint, queued
                  // hint or reward waiting.
                  if (introActive
                     && !introMessageShown
                     && pendingEffect == -1
                     && hintLevel == 0
                     && queuedHint == 0
                     && !rewardPending) {
                     showMessage(getString(268), 0, 3000, false);
                     showMessage(getString(269), 1, 3000, false);
                     introMessageShown = true;
                  }

                  if (pendingPopup != -1) {
                     showPendingPopup();
                  }

                  if (pendingEffect != -1) {
                     showMapText(-1, pendingEffect);
                     pendingEffect = -1;
                  }

                  // While hintLevel stays above zero, successive frames alternate between firing
                  // the hint effect and queuing action 75. Levels 1 to 5 map to effects 0, 2, 4, 6
                  // and 8; any other level fires nothing but is still marked shown.
                  if (hintLevel > 0) {
                     if (!hintShown) {
                        int hintEffect;
                        switch (hintLevel) {
                           case 1:
                              hintEffect = 0;
                              break;
                           case 2:
                              hintEffect = 2;
                              break;
                           case 3:
                              hintEffect = 4;
                              break;
                           case 4:
                              hintEffect = 6;
                              break;
                           case 5:
                              hintEffect = 8;
                              break;
                           default:
                              hintEffect = -1;
                              break;
                        }

                        if (hintEffect != -1) {
                           showMapText(-1, hintEffect);
                        }

                        hintShown = true;
                     } else {
                        hintShown = false;
                        pendingCommand = 75;
                     }
                  }

                  // A queued hint takes over only once no hint is active; queuedHint is not
                  // cleared here.
                  if (queuedHint > 0 && hintLevel == 0) {
                     hintLevel = queuedHint;
                     hintShown = false;
                  }

                  if (rewardPending) {
                     pendingCommand = 77;
                     rewardPending = false;
                  }
               }

               int input = getInputFlags(false);
               int direction = keyDeltaX(input);
               if (direction != 0) {
                  moveDirection = direction;
                  // The clamp receives only constants, so the factor is the same every frame. With
                  // a factor of 24 and direction 1, the step is 16384 / 19 = 862 (truncated) times
                  // 24 = 20688, just over 5 units in 12-bit fixed point. Dividing first drops the
                  // remainder, and truncation toward zero keeps direction -1 exactly opposite.
                  int step = (direction << 14) / 19 * clamp(24, 14, 999);
                  effectX[playerSlot] += step;
                  if (animationState != 1) {
                     setPlayerAnimation(1, true);
                  }
               } else if (animationState == 1 || !animationHeld) {
                  setPlayerAnimation(0, true);
               }

               // currentPosition keeps the unclamped whole-unit value for the rest of this frame,
               // even when the position is pulled back to leftLimit or rightLimit. The cell
               // computed below can therefore lie outside the track for one frame.
               if ((currentPosition = effectX[playerSlot] >> 12) < leftLimit) {
                  effectX[playerSlot] = leftLimit << 12;
                  if (animationState == 1) {
                     setPlayerAnimation(0, true);
                  }
               }

               if (currentPosition > rightLimit) {
                  effectX[playerSlot] = rightLimit << 12;
                  if (animationState == 1) {
                     setPlayerAnimation(0, true);
                  }
               }

               // columnWidth must be nonzero. Division truncates toward zero, so positions up to
               // columnWidth - 1 units left of columnsLeft also count as cell 0. Both events fire on
               // the same frame when lastCell is 0.
               if ((currentCell = (currentPosition - columnsLeft) / columnWidth) == 0) {
                  onCellEvent(3);
               }

               if (currentCell == lastCell) {
                  onCellEvent(4);
               }
               break;
            // Phases 1 to 3 form a return sequence: transition out, scroll to 70 units before
            // columnsLeft, transition back, show phaseMessageId's text, then resume play in phase
            // 0.
            case 1:
               if (mapPhaseEntered) {
                  if (remainingMoves == 0) {
                     stopMusic(0);
                     queueSound(1, 100, 1000);
                  }

                  startTransition(true);
                  mapPhaseEntered = false;
               }

               if (isTransitionDone()) {
                  setMapPhase(2, 0);
               }
               break;
            case 2:
               if (mapPhaseEntered) {
                  startScroll(columnsLeft - 70);
                  mapPhaseEntered = false;
               }

               if (isScrollDone()) {
                  setMapPhase(3, 0);
               }
               break;
            case 3:
               if (mapPhaseEntered) {
                  startTransition(false);
                  mapPhaseEntered = false;
               }

               if (isTransitionDone()) {
                  setPlayerAnimation(9, false);
                  showMessage(getString(phaseMessageId), 0, 3000, false);
                  setMapPhase(0, 0);
               }
               break;
            // Phases 4 to 7 form the finish sequence: transition out, scroll to 94 units before
            // the finish point, transition in, place the player at trackEnd - finishMargin, then
            // wait in phase 7.
            case 4:
               if (mapPhaseEntered) {
                  startTransition(true);
                  mapPhaseEntered = false;
               }

               if (isTransitionDone()) {
                  setMapPhase(5, 0);
               }
               break;
            case 5:
               scrollDirection = -2;
               if (mapPhaseEntered) {
                  startScroll(trackEnd - finishMargin - 94);
                  mapPhaseEntered = false;
               }

               if (isScrollDone()) {
                  setMapPhase(6, 0);
               }
               break;
            case 6:
               if (mapPhaseEntered) {
                  // Shift binds looser than minus, so this is (trackEnd - finishMargin) << 12.
                  finishPosition = trackEnd - finishMargin << 12;
                  startTransition(false);
                  mapPhaseEntered = false;
               }

               if (isTransitionDone()) {
                  effectX[playerSlot] = finishPosition;
                  setPlayerAnimation(9, false);
                  stopMusic(0);
                  queueSound(6, 100, 0);
                  setMapPhase(7, 0);
               }
               break;
            case 7:
               // After 1500 ms in phase 7, pendingCommand is set to 74 on every frame. updateView
               // runs on every phase-7 frame regardless.
               if (timer.getElapsed() - mapPhaseStart > 1500) {
                  pendingCommand = 74;
               }

               updateView();
               break;
            default:
               break;
         }
      }

      updatePlayerSprite();
      updateCamera(true);
      findStation();
      // The display is redrawn only when displayedScore differs from its value at the start of the
      // frame.
      if (oldScore != displayedScore) {
         requestRedraw(false);
      }
   }


   private void updateBonus() {
      gameTimer.update();
      elapsedTicks++;
      updatePlayerSprite();
      updateCamera(false);
      // Stage delays are measured on gameTimer, whereas updatePlay gates its phases on timer.
      if (gameTimer.getElapsed() > bonusStateEnd) {
         switch (bonusState) {
            case 1:
               // The clamp receives only constants, so the climb speed grows by the same amount
               // each frame until the peak.
               lineSpeed += clamp(3, 1, 99);
               if ((lineLength += lineSpeed) > linePeak) {
                  brightness = 1024;
                  lineLength = linePeak;
                  setPlayerAnimation(2, true);
                  // The target is 88 whole units ahead in the facing direction, in 12-bit fixed
                  // point.
                  startSlide((effectX[playerSlot] >> 12) + 88 * moveDirection);
                  addEffect((byte) 68, 0, 0, 0, 0, 0, 0, (byte) 0);
                  setBonusState(2, 250);
                  return;
               }
               break;
            case 2:
               // Starting from 1024, brightness reaches zero after 16 frames (16 * 64).
               if ((brightness -= 64) < 0) {
                  brightness = 0;
                  setBonusState(3, 250);
                  return;
               }
               break;
            case 3:
               if (bonusStateEntered) {
                  awaitBite();
                  requestRedraw(false);
                  bonusStateEntered = false;
               }

               if (biteComing) {
                  if ((brightness -= 128) < 0) {
                     brightness = 0;
                  }

                  if (gameTimer.getElapsed() > nextFlashTime) {
                     nextFlashTime = gameTimer.getElapsed() + randomBelow(5000);
                     // flashesLeft is decremented until it goes negative, so a starting count of n
                     // gives n + 1 flashes before the fade-in begins.
                     flashesLeft--;
                     brightness = 255;
                  }

                  if (flashesLeft < 0) {
                     biteComing = false;
                     biteOn = true;
                     // The fade-in lasts 250 ms plus a random extra, with brightness rising 200
                     // per frame up to 1024.
                     biteEndTime = gameTimer.getElapsed() + 250 + randomBelow(250);
                  }
               }

               if (biteOn) {
                  if (gameTimer.getElapsed() > biteEndTime) {
                     awaitBite();
                  } else if ((brightness += 200) > 1024) {
                     brightness = 1024;
                  }
               }
               // Stage 3 always returns here without calling setBonusState, so this method never moves
               // out of it.
               return;
            case 4:
               // This is true only on the first descent frame, while height still equals the peak
               // value set in stage 1.
               if (lineLength == linePeak) {
                  setPlayerAnimation(4, true);
               }

               // target is set once when the descent passes the midpoint
               boolean wasBelowMiddle = lineLength < linePeak + lineRest >> 1;
               lineLength -= 6;
               // + binds tighter than >>, so the midpoint is (peakHeight + landingHeight) / 2. The
               // XOR is true only on the frame the height crosses it.
               if (wasBelowMiddle ^ lineLength < linePeak + lineRest >> 1) {
                  startSlide((effectX[playerSlot] >> 12) + 88 * moveDirection);
               }

               if (lineLength < lineRest) {
                  lineLength = lineRest;
                  setBonusState(5, 250);
                  return;
               }
               break;
            case 5:
               // -99 marks no result: the result animation is skipped and stage 7 follows after
               // 250 ms. Otherwise the result animation plays through stage 6, reaching stage 7
               // after two 1000 ms waits.
               if (catchResult != -99) {
                  setPlayerAnimation(5, false);
                  setBonusState(6, 1000);
                  return;
               }

               setPlayerAnimation(2, true);
               setBonusState(7, 250);
               return;
            case 6:
               setBonusState(7, 1000);
               return;
            case 7:
               // Coins are added only once, on entering stage 7, and only for a positive result.
               if (bonusStateEntered) {
                  requestRedraw(false);
                  if (catchResult > 0) {
                     gold += catchResult;
                  }

                  bonusStateEntered = false;
               }
               break;
            default:
               break;
         }
      }
   }


   private static void updateIdle() {
      gameTimer.update();
      elapsedTicks++;
      updateView();
   }


   private static void restartTimer() {
      gameTimer.reset();
      tickCounter = 0;
      stopMusic(1000);
   }


   private static void buildChallengeList() {
      listCount = 0;
      int category = challengeCategory;
      // Owned mode lists the category's owned items, with the item index as the value. Shop mode
      // lists items neither locked nor owned, priced 50 + 25 * item (item 4 costs 150). The list
      // arrays must have room for every matching item.
      if (!forSale) {
         for (int item = 0; item < challengeCount; item++) {
            if (challengeCategories[item] == category && testBit(ownedChallenges, item)) {
               // The id is stored as a byte, so item indices above 127 read back negative.
               listIds[listCount] = (byte) item;
               listTextIds[listCount] = item + 347;
               listValues[listCount] = item;
               listCount++;
            }
         }
      } else {
         for (int item = 0; item < challengeCount; item++) {
            if (challengeCategories[item] == category
               && !testBit(lockedChallenges, item)
               && !testBit(ownedChallenges, item)) {
               listIds[listCount] = (byte) item;
               listTextIds[listCount] = item + 347;
               listValues[listCount] = 50 + item * 25;
               listCount++;
            }
         }
      }

      requestRedraw(false);
   }


   private static void clearPurchase() {
      purchaseMade = false;
   }


   private static void buildRecipeList() {
      listCount = 0;
      int category = recipeCategory;
      if (!forSale) {
         for (int upgrade = 0; upgrade < recipeCount; upgrade++) {
            if (getRecipeType(upgrade) == category && testBit(knownRecipes, upgrade)) {
               listIds[listCount] = (byte) upgrade;
               listTextIds[listCount] = getRecipeNameId(upgrade);
               listValues[listCount] = getRecipeWorth(upgrade);
               listCount++;
            }
         }
      } else {
         for (int upgrade = 0; upgrade < recipeCount; upgrade++) {
            if (getRecipeType(upgrade) == category && !testBit(lockedRecipes, upgrade) && !testBit(knownRecipes, upgrade)) {
               listIds[listCount] = (byte) upgrade;
               listTextIds[listCount] = getRecipeNameId(upgrade);
               listValues[listCount] = getRecipePrice(upgrade);
               listCount++;
            }
         }
      }

      requestRedraw(false);
   }


   private static void buyRecipe() {
      byte upgrade = listIds[listSelection];
      int price = getRecipePrice(upgrade);
      knownRecipes = setBit(knownRecipes, upgrade, true);
      // The price is deducted unconditionally. listSelection must point at an entry built by
      // buildRecipeList.
      gold -= price;
      purchaseMade = true;
   }


   private static boolean isBonusReady() {
      return bonusUnlocked && bonusActive;
   }


   private static boolean isResultScreen() {
      return screenState == 5;
   }


   private static void enterSubMenu() {
      menuState = 2;
   }


   private static boolean isInSubMenu() {
      return menuState == 2;
   }


   private static void drawTopCurtain() {
      Graphics graphics = screenGraphics;
      graphics.setColor(16772761);
      int inset = 0;

      // Each row is one pixel lower and one pixel narrower on each side, giving a stepped
      // triangle. A 176-pixel width yields 88 rows.
      for (int width = screenWidth - 1; width >= 0; width -= 2) {
         drawLine(graphics, inset, inset, inset + width, inset);
         inset++;
      }

      graphics.setColor(0);
      // Two black lines run from the top corners and meet at the bottom centre.
      drawLine(graphics, 0, 1, screenWidth / 2 - 1, screenHeight - 1);
      drawLine(graphics, screenWidth - 1, 1, screenWidth / 2, screenHeight - 1);
   }


   private static void drawBottomCurtain() {
      Graphics graphics = screenGraphics;
      graphics.setColor(16772761);
      int inset = 0;

      for (int width = screenWidth - 1; width >= 0; width -= 2) {
         // This is the same staircase as the top curtain, rising from two pixels above the bottom
         // edge.
         drawLine(graphics, inset, screenHeight - inset - 2, inset + width, screenHeight - inset - 2);
         inset++;
      }

      graphics.setColor(0);
      drawLine(graphics, 0, screenHeight - 1, screenWidth, screenHeight - 1);
   }


   private static void drawLevelBars(Graphics graphics, int x, int y, int width, int barHeight, int filledBars) {
      // The remainder of width / 4 is dropped, and bars are laid from the right, bar 4 first. With
      // width 30, bars sit at x + 21, 14, 7 and 0, each one pixel narrower than its 7-pixel slot.
      int barWidth = width / 4;
      int barX = x + barWidth * 3;

      for (int bar = 4; bar > 0; bar--) {
         // Bars numbered up to filledBars are lit and get a black base line. filledBars 0 leaves
         // all four unlit; 4 or more lights them all.
         graphics.setColor(bar <= filledBars ? 16777215 : 7618968);
         fillRect(graphics, barX, y, barWidth - 1, barHeight - 1);
         if (bar <= filledBars) {
            graphics.setColor(0);
            drawLine(graphics, barX, y + barHeight - 1, barX + barWidth - 2, y + barHeight - 1);
         }

         barX -= barWidth;
      }
   }


   private static void drawBox(int color, Graphics graphics, int x, int y, int width, int boxHeight, int inner) {
      graphics.setColor(color);
      drawRect(graphics, x, y, width - 1, boxHeight - 2);
      // Any nonzero inner fills the interior, inset by two pixels.
      if (inner != 0) {
         fillRect(graphics, x + 2, y + 2, width - 4, boxHeight - 5);
      }
   }


   private static int oscillate(int base, int target, int time, int period) {
      int phaseTime = clamp(time, 0, period);
      int angle = target - base;
      // period must be nonzero. For phaseTime in [0, period), the first argument runs from 0 to
      // 127.
      return base + sine((phaseTime << 7) / period, angle);
   }


    private static void drawTriangles(Graphics graphics, int x, int y,
        int radius, int angle, int phase) {
        for (int i1 = 0; i1 < 10; i1++) {
            final int dx1 = interpolatedCosine(angle, radius);
            final int dy1 = interpolatedSine(angle, radius);
            // Each triangle advances the angle by two steps of 6553, so the ten triangles cover
            // 131060 angle units in all.
            angle += 6553;
            final int dx2 = interpolatedCosine(angle, radius);
            final int dy2 = interpolatedSine(angle, radius);
            angle += 6553;
            fillTriangle(graphics, x, y,
                    x + dx1, y + dy1, x + dx2, y + dy2);
        }

    }


    // Linear interpolation between two table entries; the low 8 bits of the angle are the fraction.
    private static int interpolatedSine(final int angle, final int radius) {
        final int d1 = sine(angle >> 8, radius);
        // Precedence makes this (angle + 256) >> 8, the next table index, and multiplies before
        // shifting. For angle 0x1280 it reads entries 0x12 and 0x13 and returns the value halfway
        // between them, since the fraction is 0x80.
        return d1 + ((sine(angle + 256 >> 8, radius) - d1)
                    * (angle & 255) >> 8);
    }


    private static int interpolatedCosine(final int angle, final int radius) {
        // Shifts the angle by 32768, which is 128 table steps of 256.
        return interpolatedSine(angle + 32768, radius);
    }


    /**
     * Returns true once after drawElements set the flag and clears it; otherwise defers to
     * isRedrawPending.
     */
    private static boolean takePendingRedraw() {
        if (menuDrawn) {
            menuDrawn = false;
            return true;
        }

        return isRedrawPending();
    }


    private static void drawBorder(final Graphics graphics,
        final int x, final int y, final int width, final int height) {
        fillRect(graphics, 1, 1, width, height);
        drawHorizontalLine(graphics, 2, 0, width + 1 - 2);
        drawHorizontalLine(graphics, 2, height + 1, width + 1 - 2);
    }


    private static void drawTextBox(String text,
        final boolean flag, final boolean withLevel) {
        final Graphics screen = screenGraphics;
        final Control layer;
        if ((layer = getActiveControl()) != null) {
            final int lineH;
            if (withLevel) {
                lineH = layoutLines(278, 99999, Control.getText(), 0, 1);
            } else {
                // 99999 forces the full-height branches below whenever the text is not measured.
                lineH = 99999;
            }

            if (text != null) {
                pushTransform(85920317461L, 0, 0);
                fillRegion(0);
                drawWrappedText(screen, 0, 0, screenWidth,
                    screenHeight, text, 0, 0, 3, false);
                popTransform();
            }

            int y;
            // Centres a block of height lineH in a 139-pixel area; lineH 59 gives y = 40. Taller
            // blocks are clamped to 0.
            if ((y = 139 - lineH >> 1) < 0) {
                y = 0;
            }

            // Both branches leave one transform on the stack for the popTransform that follows.
            if (lineH < 139) {
                pushRegion(10, y + 49, 300, lineH + 24);
            } else {
                pushTransform(2814960240165027L, 0, 0);
            }

            screen.setColor(0);
            drawBorder(screen, 1, 1, screenWidth - 2, screenHeight - 2);
            popTransform();
            if (lineH < 139) {
                pushRegion(21, y + 61, 278, lineH);
            } else {
                pushTransform(5911236522147979L, 0, 0);
            }

            layer.active = flag;
            layer.draw(screen, 0, y);
            popTransform();
            pushTransform(42785064044462089L, 0, 0);
            if (Control.canScrollDown()) {
                drawTopCurtain();
            }

            popTransform();
            pushTransform(42784419799367689L, 0, 0);
            if (Control.canScrollUp()) {
                drawBottomCurtain();
            }

            popTransform();
        }
    }


    private static void showDialog(String text,
        final String title) {
        final Graphics screen = screenGraphics;
        final Control layer;
        if ((layer = getActiveControl()).isFullScreen()) {
            pushTransform(2814960240165027L, 0, 0);
            screen.setColor(0);
            drawBorder(screen, 1, 1, screenWidth - 2, screenHeight - 2);
            popTransform();
            if (text != null) {
                pushTransform(85920317461L, 0, 0);
                fillRegion(0);
                drawWrappedText(screen, 0, 0, screenWidth,
                    screenHeight, text, 0, 0, 3, false);
                popTransform();
            }

            pushTransform(5911236522147979L, 0, 0);
            layer.active = true;
            layer.drawFullScreen(screen);
            popTransform();
        } else {
            // Layers that are not full-screen are shown through drawTextBox without measuring the
            // text.
            drawTextBox(text, true, false);
        }

        if (title != null) {
            drawTitle(title);
        }
    }


    private static String describeElements(int opponent) {
        setText("");
        boolean first = true;
        for (int j = 0; j < 3; j++) {
            final byte value;
            // Entry value v names string 226 + v - 1. Positive entries are joined with an
            // apostrophe, and a row with none gives an empty string.
            if ((value = opponentElements[opponent][j]) > 0) {
                if (!first) {
                    textBuffer.append("'");
                }

                textBuffer.append(getString(226 + (value - 1)));
                first = false;
            }
        }

        // textBuffer is shared, so the text must be copied out before the next setText call.
        return textBuffer.toString();
    }


    private static String buildLabel() {
        setText(getString(88));
        replaceMarker(textBuffer, 0, getString(101));
        return textBuffer.toString();
    }


    private static String buildStats() {
        final int total = recipeCount,
            challenges = challengeCount;
        setText(getString(240));
        replaceMarker(textBuffer, 0, String.valueOf(playerLevel));
        replaceMarker(textBuffer, 1, String.valueOf(hpForLevel(playerLevel)));
        replaceMarker(textBuffer, 2, String.valueOf(getAttack(true)));
        replaceMarker(textBuffer, 3, String.valueOf(experience));
        // Marker 4 shows what remains to reach the next level, or "-" from level 99 on.
        if (playerLevel < 99) {
            replaceMarker(textBuffer, 4, String.valueOf(totalExperience(playerLevel + 1) - experience));
        } else {
            replaceMarker(textBuffer, 4, "-");
        }

        StringBuffer sb = textBuffer;
        int count = 0;

        // Counts the indices below recipeCount whose bit is clear in lockedRecipes; the loop below does
        // the same for challenges.
        for (int i = 0; i < recipeCount; i++) {
            if (!testBit(lockedRecipes, i)) {
                count++;
            }
        }

        replaceMarker(sb, 5, String.valueOf(count));
        replaceMarker(textBuffer, 8, String.valueOf(total));
        sb = textBuffer;
        count = 0;

        for (int i = 0; i < challengeCount; i++) {
            if (!testBit(lockedChallenges, i)) {
                count++;
            }
        }

        replaceMarker(sb, 6, String.valueOf(count));
        replaceMarker(textBuffer, 9, String.valueOf(challenges));
        replaceMarker(textBuffer, 7, String.valueOf(bestCatch));
        return textBuffer.toString();
    }


    private static void drawElements(Graphics graphics,
        int opponent, int x, int y, int angle, int radius,
        boolean plain, boolean highlight) {
        // Debug mode fixes the start angle at 70 and turns off the bobbing offset.
        if (dirtyTracking) {
            angle = 70;
        }

        int count = 0;

        for (int i1 = 0; i1 < 3; i1++) {
            if (opponentElements[opponent][i1] > 0) {
                count++;
            }
        }

        // Divides by the number of positive entries in the row; a row with none throws
        // ArithmeticException. Three sprites sit 170 angle units apart, two sit 256 apart.
        final int step = 512 / count;
        // A single sprite gets zero radius on both axes, so it sits exactly at (x, y).
        final int colBase = count == 1 ? 0 : radius;
        final int colY = count == 1 ? 0 : 29;

        for (int i1 = 0; i1 < 3; i1++) {
            byte value;
            if ((value = opponentElements[opponent][i1]) > 0) {
                final int cellX = cos(angle, colBase);
                final int cellY = sine(angle, colY);
                int offY = 0;
                if (!dirtyTracking) {
                    offY = sine((elapsedTicks << 4) + angle, 4);
                }

                int offX = 0;

                // On screen 8 the sprites wobble by up to 48 pixels, scaled by progress capped at
                // 1024; progress 512 halves the wobble to 24.
                if (screenId == 8 ? true : false) {
                    int scale = min(1024, getProgress());

                    offX = 0
                        + (cos(animTick * 5, 48) * scale >> 10);
                    offY += cos(animTick * 7, 48) * scale >> 10;
                }

                angle += step;
                elementX[i1] = x + cellY + offX;
                elementY[i1] = y + cellX + offY;
                elementOrder[i1] = i1;
                elementDepth[i1] = cellX;
            } else {
                elementOrder[i1] = i1;
                // Empty entries get depth -999 so the sort moves them to the front; the draw loop
                // skips them because their value is not positive.
                elementDepth[i1] = -999;
            }
        }

        // Insertion sort of the sprite order by depth, so nearer sprites are drawn last.
        final int[] keys = elementDepth;
        final int[] order = elementOrder;
        final int length = order.length;

        for (int i1 = 1; i1 < length; i1++) {
            final int ki = keys[i1];
            final int oi = order[i1];

            int j;
            // Strict comparison keeps the sort stable, so sprites at equal depth keep their index
            // order.
            for (j = i1 - 1; j >= 0 && keys[j] > ki; j--) {
                keys[j + 1] = keys[j];
                order[j + 1] = order[j];
            }

            keys[j + 1] = ki;
            order[j + 1] = oi;
        }

        // Without plain, the last sprite drawn, or the only one, gets flip mode 1 and all others
        // get 0.
        int remaining = count - 1;

        for (int m = 0; m < 3; m++) {
            int idx;
            byte value;

            if ((value = opponentElements[opponent][idx = order[m]])
                    > 0) {
                int frame;
                frame = (value - 1) % 14;

                if (!plain) {
                    drawRegion(graphics, frame
                         + 31, elementX[idx],
                            elementY[idx],
                            count != 1 && remaining != 0 ? 0 : 1);
                    remaining--;
                } else {
                    drawRegion(graphics, frame
                             + 31, elementX[idx],
                            elementY[idx],
                            highlight ? 1 : 0);
                }
            }
        }

        // Marks a pending redraw that the next takePendingRedraw call consumes.
        if (menuState == 0) {
            menuDrawn = true;
        }
    }


    private static void drawTitle(String text) {
        // The bar is 20 pixels tall at the top edge, and the text is centred in a box 6 pixels
        // wider than the text.
        int y = 20 - getFontHeight(1);
        int width = getTextWidth(1, text);
        Graphics graphics = screenGraphics;
        graphics.setColor(0);
        fillRect(screenGraphics, 0, y, width + 6, 20 - y);
        drawText(1, text, 3 + (width >> 1),
            y + (20 - y >> 1), 3);
    }


    private static int measureLabel(int index, String text) {
        if (text == null) {
            text = getRegisterLabel(index);
        }

        if (gameLinkName != null && text.equals(getString(72))) {
            text = gameLinkName;
        }

        if (freeContentName != null && text.equals(getString(73))) {
            text = freeContentName;
        }

        // Font 0 for the selected entry, font 1 otherwise.
        final int match;
        return getTextWidth((match = readRegister() == index ? 1 : 0) != 0 ? 0 : 1,
            text);
    }


    private static void drawScrollList(final int index, final int count,
        final int[] names, final int[] values, final boolean extra) {
        final boolean noValues = values == null ? true : false;
        pushTransform(2814960240165027L, 0, 0);
        final Graphics screen = screenGraphics;
        screen.setColor(0);
        drawBorder(screenGraphics, 1, 1, screenWidth - 2, screenHeight - 2);
        popTransform();
        // First keeps the selected index inside the window, then keeps the window from running
        // past the end. With count 5, 4 visible rows and index 4, scrollTop becomes 1; with count
        // 3 it is max(0, -1), which is 0.
        if (index < scrollTop) {
            scrollTop = index;
        }

        if (index >= scrollTop + visibleRows) {
            scrollTop = index - visibleRows + 1;
        }

        if (scrollTop + visibleRows > count) {
            scrollTop = max(0, count - visibleRows);
        }

        final int rows = min(visibleRows, count);
        final int rel = index - scrollTop;
        // The low 16 bits of the packed row region hold the row height.
        pushRegion(11, 61 + (rel
                * ((int) 7881561358204950L & 0xffff) + rowOffset), 298, 22);
        fillRegion(6184542);
        popTransform();
        pushTransform(5911236522147979L, 0, 0);

        for (int i1 = 0; i1 < rows; i1++) {
            final int itemRow = i1 + scrollTop;
            final Graphics gc = screenGraphics;
            final int selectedFlag = itemRow == index ? 1 : 0;
            pushTransform(7881561358204950L, 0,
                i1 * ((int) 7881561358204950L & 0xffff) + rowOffset);
            String label;

            if (names != null) {
                label = getString(names[itemRow]);
            } else {
                label = getRegisterLabel(itemRow);
            }

            int x = 0;
            // Labels are centred only when there is no value column.
            if (noValues) {
                final int w1;
                w1 = getTextWidth(1, label);
                x = screenWidth / 2 - w1 / 2;
            }

            final int itemValue;
            final int flags;
            // Only item value 40 gets flags, 0x20005000 with channelLevel[1]; its low 12 bits are
            // channelLevel[1] alone, so that becomes the sprite's flip mode. Every other value
            // gives 0 and takes the plain-text branch.
            if (((flags = (itemValue = getMenuAction(itemRow)) == 40 ? 0x20005000
                        | channelLevel[1] : 0) & 0xf0000000)
                    == 536870912) {
                final int spriteId = selectedFlag != 0 ? 12 : 11;
                final int left;
                final int textX;
                textX = (left = x - (getSpriteWidth(spriteId) / 2 + 2))
                        + drawText(1, label, left, screenHeight / 2, 6);
                final int top;
                drawRegion(screenGraphics, spriteId,
                    textX + 4,
                        (top = (screenHeight - getSpriteHeight(spriteId)) / 2),
                            flags & 4095);
                if (selectedFlag != 0) {
                    gc.setColor(16777215);
                    drawSpinner(gc, screenWidth
                            - (getSpriteWidth(spriteId) >> 1),
                                screenHeight >> 1, false);
                    drawSpinner(gc, getSpriteWidth(spriteId) >> 1, screenHeight >> 1, true);
                }
            } else if ((flags & 0xf0000000) == 268435456) {
                final int spriteId = selectedFlag != 0 ? 10 : 9;
                final int left = x - (getSpriteWidth(spriteId) / 2 + 2);
                drawRegion(screenGraphics, spriteId,
                    left, (screenHeight - getSpriteHeight(spriteId)) / 2 + 1,
                        flags & 1);
                drawText(1, label, left + (getSpriteWidth(spriteId) + 4),
                    screenHeight / 2, 6);
            } else {
                drawText(1, label, x, screenHeight / 2, 6);
                // values is indexed by row, so it must hold at least count entries.
                if (values != null) {
                    if (screenId == 86
                            || screenId == 16 && forSale) {
                        final String valueText = String.valueOf(values[itemRow]);
                        drawText(1, valueText, screenWidth, screenHeight >> 1, 10);
                        if (selectedFlag != 0) {
                            drawSprite(gc, 23,
                                screenWidth - getTextWidth(1, valueText) - 10,
                                    screenHeight >> 1);
                        }
                    }

                    if (screenId == 16 && !forSale) {
                        drawRegion(gc, 29, screenWidth - 12, screenHeight >> 1,
                            isChallengeBeaten(values[itemRow]) ? 0 : 1);
                    }
                }
            }

            popTransform();
        }

        popTransform();
        // Scroll indicators appear only when rows are hidden above or below the window.
        if (scrollTop > 0) {
            pushTransform(42784419799367689L, 0, 0);
            drawBottomCurtain();
            popTransform();
        }

        if (scrollTop < count - visibleRows) {
            pushTransform(42785064044462089L, 0, 0);
            drawTopCurtain();
            popTransform();
        }

    }


    private static void drawInfoPanel(Graphics graphics, int index, int x, int y) {
        final int lineH = getFontHeight(1) + 1;
        final int width = lineH << 3;
        final int height = lineH << 2;
        final int half = lineH >> 1;
        final int margin = clamp(3, 2, 99);
        int y2 = y + getFontHeight(3);

        // Pulls the panel up so its bottom stays at 220. For example, font height 15 gives lineH
        // 16 and a 128x64 panel; y2 = 180 becomes 156.
        if (y2 + height > 220) {
            y2 -= y2 + height - 220;
        }

        pushRegion(x - (width >> 1), y2, width, height);
        fillRegion(0);

        setText(getString(262));
        replaceMarker(textBuffer, 0, String.valueOf(opponentLevels[index]));
        drawText(1, textBuffer.toString(),
            margin, half, 20);

        setText(getString(264));
        replaceMarker(textBuffer, 0,
            String.valueOf(hpForLevel(opponentLevels[index])));
        drawText(1, textBuffer.toString(),
            margin, half + lineH, 20);

        setText(getString(263));
        replaceMarker(textBuffer, 0,
            String.valueOf(attackForLevel(opponentLevels[index])));
        drawText(1, textBuffer.toString(),
            screenWidth - margin, half, 24);

        setText(getString(265));
        // The timer is shown doubled; the speed on the right is shown multiplied by 8.
        replaceMarker(textBuffer, 0, String.valueOf(opponentTimes[index] << 1));
        drawText(1, textBuffer.toString(),
            screenWidth - margin, half + lineH, 24);

        drawRegion(graphics, 22,
            margin, half + (lineH << 1), 6);

        drawText(1, String.valueOf(xpRewardForLevel(opponentLevels[index])),
            margin + 14 + margin, half + (lineH << 1) + 8, 6);

        if (goldUnlocked) {
            byte speed;
            final String s = String.valueOf((speed = opponentLevels[index]) << 3);
            final int w1;
            w1 = getTextWidth(1, s);

            drawRegion(graphics, 22,
                screenWidth - margin - w1 - 14 - margin,
                    half + (lineH << 1), 5);

            drawText(1, s, screenWidth - margin,
                half + (lineH << 1) + 8, 10);
        }

        // Ends the panel region, so the cell description below is drawn in the caller's
        // coordinates above the panel.
        popTransform();
        final int y3 = y2 - (getFontHeight(3) - half);
        drawText(3, describeElements(index), x, y3, 17);
    }


    private static void drawLabels(Graphics graphics, int index) {
        String leftLabel;
        // On screen 4, while the register is below 1, the left label is fixed to name 48.
        if (screenId == 4 && readRegister()
                    < 1 ? true : false) {
            leftLabel = getString(48);
        } else {
            int id;
            // -128 means no entry: the left label falls back to slot 5 and the right to slot 3,
            // and it is omitted if the fallback is also -128.
            if ((id = softKeyActions[0]) == -128) {
                id = softKeyActions[5];
            }

            leftLabel = id == -128 ? null : getLabel(id);
        }

        int id;
        if ((id = softKeyActions[1]) == -128) {
            id = softKeyActions[3];
        }

        final String rightLabel = id == -128 ? null : getLabel(id);

        pushTransform(944913776659L, 0, 0);
        final int color = -1;
        if (color != -1) {
            pushTransform(944913776659L, 0, 0);
            fillRegion(color);
            popTransform();
        }

        popTransform();
        drawTag(graphics, 2, rightLabel, false);
        drawTag(graphics, 2, leftLabel, true);
    }


    private static void drawTag(final Graphics graphics, final int row,
        final String text, final boolean alignLeft) {
        if (text != null) {
            final int tagH = getFontHeight(2) + 2;
            final int tagW = getTextWidth(2, text) + 24;
            // Tags are vertically centred on y = 229 and inset 6 pixels from either side of a
            // 320-pixel width, with 24 pixels of padding around the text.
            final int y = 229 - (tagH >> 1);
            final int x;
            if (alignLeft) {
                x = 6;
            } else {
                x = 320 - tagW - 6;
            }

            pushRegion(x, y, tagW, tagH);
            final int kind;
            // Overlay mode draws a black tag with font 1; otherwise the tag is light with font 2.
            if (menuState != 0) {
                graphics.setColor(0);
                kind = 1;
            } else {
                graphics.setColor(16775386);
                kind = 2;
            }

            fillRect(graphics, 1, 0, screenWidth - 2, screenHeight);
            drawVerticalLine(graphics, 0, 1, screenHeight - 2);
            drawVerticalLine(graphics, screenWidth - 1, 1, screenHeight - 2);
            drawTextCentered(kind, text, 3);
            popTransform();
        }
    }


    static final void drawCaption(final Graphics graphics,
        String text,
        final int x,
        final int y,
        final int top,
        final int width) {
        final int textW = getTextWidth(1, text) + 24;
        final int pad = clamp(3, 1, 99);
        graphics.setColor(0);
        // The box is 24 pixels wider than the text, centred on width / 2, and pad pixels taller
        // than the wrapped text on both top and bottom.
        fillRect(graphics, 0 + (width >> 1) - (textW >> 1),
            top - pad, textW, layoutLines(width, 9999, text, 1, 1) + (pad << 1));
        drawWrappedText(graphics, 0, top, width, screenHeight - top,
            text, 1, 1, 17, true);
    }


    private static void drawScore() {
        // Same as goldUnlocked && (introPlayed || menuState != 0).
        if (goldUnlocked && (introPlayed && menuState == 0 || menuState != 0)) {
            final Graphics screen = screenGraphics;
            pushTransform(72057594041991184L, 0, 0);
            // The clamp is stored back into gold, so the value stays capped after drawing.
            if (gold > 99999) {
                gold = 99999;
            }

            final int textW = drawText(5,
                    String.valueOf(gold), screenWidth, screenHeight >> 1, 10);
            // The icon sits 10 pixels left of the right-aligned number.
            drawSprite(screen, 23, screenWidth - (textW + 10), screenHeight >> 1);
            popTransform();
        }
    }


    private static void showLoading(final String text) {
        if (takePendingRedraw()) {
            fillRegion(0);
        }

        pushRegion(12, 12, screenWidth - 24, screenHeight - 24);
        drawWrappedText(screenGraphics, 0, 0, screenWidth, screenHeight, text, 1, 1, 3);
        final int progress = getProgress();
        final int timeLeft = getTimeLeft();
        // Fade level for the loading screen: 1024 minus progress while progress is under 1024,
        // then 0 until timeLeft falls below 2023, then 2024 minus timeLeft (timeLeft 1500 gives
        // 524), and fully black below 1000.
        final int i = progress < 1024
            ? 1024 - progress
            : (timeLeft < 1000
                    ? 1024
                    : timeLeft < 2023
                        ? 2024 - timeLeft
                        : 0);
        drawFade(screenGraphics, i);
        popTransform();
    }


    // Darkens the current region; alpha runs from 0 (none) to 1024 (fully black).
    private static void drawFade(final Graphics graphics, int alpha) {
        // Anything above 1022 is drawn as an opaque black fill instead of a translucent one.
        if (alpha > 1022) {
            graphics.setColor(0);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            return;
        }
        if (alpha > 0) {
            // Keeps the top two bits of the 0..1022 fade level as the alpha byte of an ARGB black
            // for DirectGraphics; for example 512 gives 128, so 0x80000000 is half-transparent
            // black, and 1022 gives 255.
            alpha = alpha >> 2 << 24 | 0;

            int translateX = graphics.getTranslateX();
            int translateY = graphics.getTranslateY();
            // Translation is removed so the rectangle can be compared with the clip in device
            // coordinates; every exit path below restores it.
            graphics.translate(-translateX, -translateY);
            int left = translateX + 0;
            int top = translateY + 0;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int clipRight = clipWidth + clipX;
            int clipBottom = clipHeight + clipY;
            int right = left + screenWidth;
            int bottom = top + screenHeight;
            if (left >= clipRight || top >= clipBottom
                || right <= clipX
                || bottom
                    <= clipY) {
                graphics.translate(translateX, translateY);
                return;
            }

            if (left < clipX) {
                left = clipX;
            }

            if (top < clipY) {
                top = clipY;
            }

            if (right > clipRight) {
                right = clipRight;
            }

            if (bottom > clipBottom) {
                bottom = clipBottom;
            }

            final int dw2 = right - left;
            final int dh2 = bottom - top;
            if (dw2 > 0 && dh2 > 0) {
                // Two translucent triangles cover the clipped rectangle.
                setClip(graphics, 0, 0, 320, 240);
                DirectGraphics directGraphics;
                (directGraphics = DirectUtils.getDirectGraphics(graphics)).fillTriangle(left - 1, top, left + dw2, top, left + dw2, top + dh2, alpha);
                directGraphics.fillTriangle(left - 1, top, left + dw2, top + dh2, left - 1, top + dh2, alpha);
                setClip(graphics, clipX, clipY, clipWidth, clipHeight);
            }

            graphics.translate(translateX, translateY);
        }
    }


    /**
     * Draws a progress bar from fromValue to toValue percent, limited by the loaded progress,
     * and a percentage label unless the current screen is 1.
     * Param: graphics: The graphics that the progress meter will be drawn on
     * Param: fromValue: The left side of the meter's progression
     * Param: toValue: The right side of the meter's progression
     */
    private static void drawProgress(Graphics graphics, int fromValue, int toValue) {
		// Bar coordinates are on a 296-pixel scale. Example: 20..60 gives meterLength 296*40/100 =
		// 118 and fromPosition 20*296/100 = 59.
		int meterLength = 296 * (toValue - fromValue)/100;
		int fromPosition = fromValue*296/100;
		int counterValue = counters[1];
		int counterMax;
		// An empty counter (counters[0] == 0) counts as 1/1, i.e. complete, and avoids dividing by
		// zero.
		if((counterMax = counters[0]) == 0) {
            counterValue = 1;
            counterMax = 1;
        }
		// Fraction done in 10-bit fixed point, 1024 = all. 3 of 4 gives 768, and 296*768 >> 10 =
		// 222 pixels.
		int i3 = (counterValue << 10)/counterMax;
		pushTransform(3378575913254925L, 0, 0);
		fillRegion(0);
		drawBar(graphics, 0, 0, fromPosition, screenHeight);
        int meterWidth = (meterLength*i3 >> 10);

        // Never draw past the amount loaded so far.
        int meterProgress = getProgress();
        // getProgress() is on a 0..1000 scale, so 500 caps a 296 meter at 148.
        meterWidth = meterWidth>meterProgress*meterLength/1000?
            meterProgress*meterLength/1000:
            meterWidth;
		drawBar(graphics, fromPosition, 0, meterWidth, screenHeight);
		graphics.setColor(0);
		drawRect(graphics, 0, 0, fromPosition+meterWidth-1, screenHeight-1);

        if(screenId != 1) {
            // Percentage is taken against the full 296 width, then offset by fromValue. The <<10
            // keeps precision through the division: width 148 gives (151552/296 = 512)*100 >> 10 =
            // 50.
            int value = fromValue+(
                (meterWidth << 10)/296*100 >> 10
            );
            setText(String.valueOf(value));
            textBuffer.append("%");
            String s3 = textBuffer.toString();
            drawTextCentered(1, s3, Graphics.HCENTER | Graphics.VCENTER);
        }
		// Closes the pushTransform state opened at the start of this method.
		popTransform();
	}


    /** Fills a bar section with a darker band along the bottom of the screen. */
    private static void drawBar(Graphics graphics,
            int x, int y, int width, int height2)
	{
		int colorBack = 0xaa4b9a;
		graphics.setColor(colorBack);
		fillRect(graphics, x, 0, width, height2);
		colorBack = 0x781b68;
		graphics.setColor(colorBack);

        // The dark band is a third of the height, capped at 99 and anchored to the screen bottom.
        // 240 gives 80; 320 gives 106, capped to 99.
        int barHeight = height2 / 3;
        int bh2 = clamp(barHeight, 0, 99);
		fillRect(graphics, x,
                screenHeight-bh2, width, bh2);
	}


    /** Decodes an image with paletteColor patched into bytes 3..5 of the format header. */
    private static Image renderImage(byte[] format, byte[] data,
            int width, int height,
			byte[] result)
    {
        int color = AppTHQsusi.paletteColor;
        // Bytes 3..5 are put back after decoding, so the caller's format array is unchanged on
        // return. format needs at least 6 bytes.
        byte saved0 = format[3];
        byte saved1 = format[4];
        byte saved2 = format[5];
        // High, middle and low bytes of paletteColor; any bits above 24 are dropped.
        format[3] = (byte)(color >> 16);
        format[4] = (byte)(color >>  8);
        format[5] = (byte)(color);
        Image image = createIndexedImage(
                result, width, height, format, data, 0);
        format[3] = saved0;
        format[4] = saved1;
        format[5] = saved2;
        return image;
    }


    /**
     * Moves the selection by the vertical key direction and keeps it within 0..itemCount2-1.
     */
    private static void updateScroll() {
		
		int keyBits2;
		int direction;
		if ((direction = keyDeltaY(keyBits2 = getInputFlags(false)))!=0)
        {
			listSelection+=direction;
			// Any move resets actionsHeld and clears the key bits.
			actionsHeld = 0;
			clearKeyBits();
		}
		listSelection = clamp(listSelection, 0,
                listCount-1);
	}


    /**
     * Draws the selected label centred between two arrow sprites (sprite 30).
     * @param title optional title (null = none)
     */
    private static void drawChoice(String title)
    {
        Graphics graphics = screenGraphics;
        pushTransform(85920317461L, 0, 0);
        fillRegion(0);

        // listSelection must be a valid index into listTextIds; updateScroll keeps it within
        // 0..listCount-1.
        String s3       = getString(listTextIds[listSelection]);
        drawText(0, s3, screenWidth  >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        int width2     = getTextWidth(0, s3);
        // Arrows sit 18 px outside the text edges. Width 240 and text 100 give arrows at 120-50-18
        // = 52 and 120+50+18 = 188.
        drawRegion(graphics, 30, (screenWidth  >> 1) - (width2 >> 1) - 18, screenHeight >> 1, highlightColor);
        drawRegion(graphics, 30, (screenWidth>>1)+(width2>>1)+18, screenHeight>>1, highlightColor);
        // Pops the state from pushTransform above; the title is drawn after it, outside that state.
        popTransform();

        if (title != null)
            drawTitle(title);
    }


    /**
     * Same layout as drawChoice, but with the arrow sprite 28.
     * @param title optional title
     */
    private static void drawSmallChoice(String title)
    {
        Graphics graphics = screenGraphics;
        pushTransform(85920317461L, 0, 0);
        fillRegion(0);

        String s3       = getString(listTextIds[listSelection]);
        drawText(0, s3, screenWidth  >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        int width2     = getTextWidth(0, s3);
        // Sprite 28 is the only difference from drawChoice.
        drawRegion(graphics, 28, (screenWidth  >> 1) - (width2 >> 1) - 18, screenHeight >> 1, highlightColor);
        drawRegion(graphics, 28, (screenWidth>>1)+(width2>>1)+18, screenHeight>>1, highlightColor);
        popTransform();

        if (title != null)
            drawTitle(title);
    }



    /**
     * Draws a horizontally scrolling list of labels that keeps the selected one centred.
     * @param title  screen title (may be null)
     * @param isList  if true only the title is drawn
     */
    private static void drawList(String title, boolean isList)
    {
        if(takePendingRedraw())
        {
            drawCurrentScene();
            if(screenId == 33)
            {
                Graphics dg = screenGraphics;
                int trackIdx = opponentChoice + opponentsBefore(worldChoice);
                int sx = screenWidth >> 1;
                int sy = 89;
                // Clip is screenHeight/32 limited to 6..24; 320 gives 10.
                int clip = clamp(screenHeight >> 5, 6, 24);
                // Advances 6 per frame and wraps below 512, so it runs 0..510.
                int step = (frameTicks * 6) % 512;
                drawElements(dg, trackIdx, sx, sy, step, clip,
                        false, false);
                drawInfoPanel(dg, trackIdx,
                        screenWidth >> 1, 125);
            }
        }
        if(prevSelection != readRegister())
            prevSelection = readRegister();
        if(isList)
        {
            long patNeedSave = 85920317461L;
            pushTransform(patNeedSave, 0, 0);
            int zero = 0;
            fillRegion(zero);
            popTransform();
            drawTitle(title);
        }
        else
        {
            String s = title;
            long composite3 = 85920317461L;
            pushTransform(composite3, 0, 0);
            int zero = 0;
            fillRegion(zero);

            int regSize = getRegisterSize();
            int register = readRegister();

            int px = screenWidth >> 1;
            int selectedSum = 0;
            // Sums spacing plus width of every item before the selected one, then half the
            // selected width, giving the selected centre. Spacing 10 and widths 40, 60 with
            // register 1 give 10+40+30 = 80.
            for(int k = 0; k < register; k++)
            {
                selectedSum += itemSpacing;
                int w = measureLabel(k, null);
                selectedSum += w;
            }
            selectedSum += measureLabel(register, null) >> 1;
            selectedSum <<= 10;
            // Ease the scroll position toward the selected item (10-bit fixed point).
            scrollSmooth += (selectedSum - scrollSmooth) >> 2;
            // Screen centre minus the eased centre puts the selected item in the middle once the
            // easing settles.
            px -= scrollSmooth >> 10;

            for (int i1 = 0; i1 < regSize; i1++) {
                String curr = getRegisterLabel(i1);
                // Labels equal to strings 72 and 73 are shown as gameLinkName and freeContentName,
                // where the JAD names them.
                if (gameLinkName != null && (curr.equals(getString(72)))) {
                    curr = gameLinkName;
                }
                if (freeContentName != null && (curr.equals(getString(73)))) {
                    curr = freeContentName;
                }
                int liWidth = measureLabel(i1, curr);
                int a = px + liWidth;
                // Only items that overlap the screen horizontally are drawn.
                if (a > 0 && px < screenWidth) {
                    int c = readRegister();
                    int c2 = 0;
                    if (c == i1) {
                        c2 = 1;
                    }
                    int h = 0;
                    // The region is widened by one spacing and shifted left by half of it, and the
                    // text is inset by the same half.
                    pushRegion(px - (itemSpacing >> 1), 0, liWidth + itemSpacing, screenHeight);
                    int zeroX = itemSpacing >> 1;
                    int zeroY = 0;
                    int drawWidth = screenWidth;
                    int drawHeight = screenHeight;
                    int layoutMode = 6;
                    drawWrappedText(screenGraphics,
                            zeroX, zeroY, drawWidth, drawHeight, curr, h, (c2 != 0) ? 0x0 : 0x1, layoutMode, true);
                    popTransform();
                }
                selectedSum = itemSpacing;
                px += liWidth + selectedSum;
            }
            popTransform();

            if(s != null)
                drawTitle(s);
        }
    }


    /**
     * Redraws the menu when the selection changed or a redraw is pending:
     * the scene, the optional title and the scroll list.
     * @param title optional banner title
     */
    private static void drawMenuScreen(String title)
    {
        boolean changed = false;
        if(prevSelection != readRegister())
        {
            changed = true;
            prevSelection = readRegister();
        }
        // Nothing is drawn unless the selection changed or a redraw is pending.
        boolean pending = takePendingRedraw();
        if(changed || pending)
        {
            if(pending)
            {
                drawCurrentScene();
                if(title != null)
                {
                    long packed = 85920317461L;
                    pushTransform(packed, 0, 0);
                    int black = 0;
                    fillRegion(black);

                    String s5 = title;
                    drawWrappedText(
                            screenGraphics, 0, 0,
                            screenWidth, screenHeight, s5, 0, 0, 3, true);
                    popTransform();
                }
            }
            drawScrollList(
                    readRegister(), getRegisterSize(),
                    null, null, false);
        }
    }



    /**
     * Draws a small triangle of six vertical lines.
     * @param x  centre X
     * @param y  centre Y
     * @param expand  if true, grow outward; else shrink inward
     */
    private static void drawSpinner(Graphics graphics,
            int x, int y, boolean expand)
    {
        int xx = x - 3;
        int step = 0;
        if (!expand)
            step = 5;

        // Six lines from x-3 to x+2. Half-heights run 0..5 when expanding and 5..0 otherwise.
        for (int i = 0; i < 6; i++)
        {
            drawVerticalLine(graphics, xx, y - step, y + step);
            xx++;
            if(expand)  step++;
            else            step--;
        }
    }



    /** Draws the complete current scene (title screen or game board). */
    private static void drawCurrentScene()
    {
        // gameMode 0 draws the title screen, 5 the frame, any other value the board.
        if(gameMode == 0)
            drawTitleScreen();
        else if(gameMode == 5)
            drawFrame();
        else
            drawBoard();
    }


    /** Main title screen: sky background, title graphic, menu buttons. */
    private static void drawTitleScreen()
    {
        Graphics dg = screenGraphics;
        drawScene(dg, 0, 0x101d2f, 0x2b718b, true);
        SceneRenderer.drawStars(0x101d2f, 0x2b718b, 1024, -3, true);

        // A y position despite the name: screenHeight-95, e.g. 225 at 320.
        int centreX  = screenHeight - 38 - 57;
        int clipH    = screenHeight - 38;
        saveClip(dg);
        // Only sprite 0x3a is clipped to 320 (0x140) wide and screenHeight-38 tall; sprite 0x3b is
        // drawn after restoreClip, unclipped.
        clipRect(dg, 0, 0, 0x140, clipH);
        drawSprite(dg, 0x3a, screenWidth >> 1, centreX);
        restoreClip(dg);

        drawSprite(dg, 0x3b, screenWidth >> 1, centreX);
        menuDrawn = true;
        drawScore();


        // The bonus text appears only with bonusActive on screen 29.
        if(bonusActive && screenId == 29)
        {
            String bonusText    = getString(0x200);
            int bx = 1;
            int bx2 = screenWidth  >> 1;
            int by = 10;
            drawText(bx, bonusText, bx2, by, 0x3);
        }

        Graphics dg2     = screenGraphics;
        int oldStyle     = -1;
        drawLabels(dg2, oldStyle);
        return;
    }


    /** Redraws the title screen when a redraw is pending. */
    private static void refreshTitle()
    {
        boolean redraw;
        if ((redraw = takePendingRedraw()) )
            drawTitleScreen();
        return;
    }


    /**
     * Redraws the scene and a popup box when a redraw is pending.
     */
    private static void showPopup(
            String popupType, String title,
            boolean renderUI)
    {
        if(takePendingRedraw())
        {
            drawCurrentScene();
            drawTextBox(popupType, true, false);
        }
    }


    /**
     * Redraws the scene, a popup box and an optional title when a redraw is pending.
     */
    private static void showPopupWithNote(
            String popupType, String title)
    {
        if(takePendingRedraw())
        {
            drawCurrentScene();
            drawTextBox(popupType, true, true);
            if(title != null)
                drawTitle(title);
        }
    }



    /**
     * Redraws the scene and a popup box, no title.
     */
    private static void showPopupNoTitle(String popupType)
    {
        if (takePendingRedraw())
        {
            drawCurrentScene();
            drawTextBox(popupType, true, true);
        }
        return;
    }



    /**
     * Draws the optional banner box and a layer; the layer is drawn on every call, the rest only
     * when needsUpdate().
     */
    private static void drawResultScreen(String banner)
    {
        if(isRedrawPending())
            drawCurrentScene();

        String str1 = banner;
        Graphics dg = screenGraphics;
        if (isRedrawPending())
        {
            if(str1 != null)
            {
                int x2 = 0;

                // Box height is 4/3 of the font height and its bottom stays at 174. Font 15 gives
                // height 20 at y 154.
                int h2 = getFontHeight(1);
                h2 = 174 - (h2<<2)/3;
                final int w2 = getTextWidth(1,str1);
                final int y2 = h2;
                h2 = 174 - h2;
                int w2_ = w2 + 6;
                dg.setColor(0);
                fillRect(dg, x2, y2, w2_, h2);

                int h23 = y2 + (h2>>1);
                drawText(1, str1, (w2 >> 1) + 3, h23, 3);
            }
            pushTransform(747345281067L, 0, 0);
            int zero = 0;
            fillRegion(zero);
            popTransform();
        }
        pushTransform(9289447343587359L, 0, 0);
        getActiveControl().drawLayer(screenGraphics);
        popTransform();
    }



    /**
     * Draws a dialog box: text + border.
     * @param graphics  graphics
     * @param message  text to display
     */
    private static void drawDialog(Graphics graphics, String message)
    {
        long fillCommand = 85920317461L;
        pushTransform(fillCommand, 0, 0);
        int black = 0;
        fillRegion(black);
        drawWrappedText(
                graphics, 0, 0, screenWidth,
                screenHeight, message, 0, 0, 0x3, true);
        popTransform();

        fillCommand  = 2814960240165027L;
        pushTransform(fillCommand, 0, 0);
        black = 0x0;
        graphics.setColor(black);
        // Border is inset by 1 px on every side.
        drawBorder(graphics, 1, 1,
                screenWidth - 2, screenHeight - 2);
        popTransform();
    }



    /**
     * Draws the score summary step by step as resultStep advances,
     * or a plain popup when isSummary is false.
     */
    private static void drawScoreBoard(boolean isSummary)
    {
        Graphics graphics = screenGraphics;

        if(isSummary)
        {
            boolean dirty = takePendingRedraw();
            if(dirty)
            {
                drawCurrentScene();
                Graphics dg = screenGraphics;
                drawLabels(dg, -1);
            }

            // resultStep advances one step every 300 (0x12c) ticks.
            if(timer.getElapsed() > nextStepTime)
            {
                nextStepTime = timer.getElapsed() + 0x12c;
                resultStep++;
            }

            String scoreLabel = getString(0xf6);
            drawDialog(graphics, scoreLabel);
            pushTransform(5911236522147979L, 0, 0);

            // Fade the values in over 600 ticks.
            if(resultStep > 0)
            {
                // Step 1 shows the line at alpha 0. Steps 2..4 ramp alpha from 0 to 1024 over 600
                // ticks from rampStart, set on step 2. Step 5 and later use 1024. 300 ticks in
                // gives (300<<10)/600 = 512.
                int stateX = 0;
                if(resultStep >= 2)
                {
                    if(resultStep < 5)
                    {
                        if(resultStep == 2)
                            rampStart = timer.getElapsed();
                        stateX = timer.getElapsed() - rampStart;
                        stateX <<= 10;
                        final int delta = stateX / 600;
                        stateX = delta;
                        stateX = clamp(stateX, 0, 1024);
                    }
                    else
                    {
                        stateX = 1024;
                    }
                }
                else
                {
                    stateX = 0;
                }
                int stateY = 0;
                drawScoreLine(graphics, stateX, stateY, false);
            }

            if(resultStep > 5)
            {
                if(goldUnlocked)
                {
                    int i3 = 0;
                    if(resultStep >= 7)
                    {
                        // The second line restarts the same 600-tick ramp at step 7.
                        if(resultStep == 7)
                            rampStart = timer.getElapsed();
                        i3 = timer.getElapsed() - rampStart;
                        i3 <<= 10;
                        final int delta = i3 / 600;
                        i3 = delta;
                        i3 = clamp(i3, 0, 1024);
                    }
                    setText(String.valueOf(goldReward));
                    if(resultStep > 6)
                    {
                        textBuffer.append(" +");
                        String label2 = String.valueOf(goldLevel * 10);
                        textBuffer.append(label2);
                        textBuffer.append("% = ");
                        label2 = String.valueOf((goldEarned * i3) >> 10);
                        textBuffer.append(label2);
                    }
                    final String str2 = textBuffer.toString();
                    int w2 = getTextWidth(1, str2);
                    int v3 = (screenWidth>>1) - (w2>>1) - 10;

                    Graphics g = graphics;
                    int spriteIndex = 0xd;
                    int xx = v3;
                    int yy = 0x38;
                    int combo = 5;
                    drawRegion(
                            g, spriteIndex, xx, yy, combo);
                    int xx2 = 0x14 + xx;
                    int yy2 = 0x38;
                    combo = 0x6;
                    drawText(1, str2, xx2, yy2, combo);
                }
                else
                {
                    // Without the item line the sequence jumps to step 9, so the hint follows on
                    // the next step.
                    if(resultStep < 9)
                        resultStep = 9;
                }
            }

            // Hint line.
            if(resultStep > 9)
            {
                // The hint sits 48 px down plus two font heights when the item line is shown, one
                // otherwise.
                int hx = 0x30;
                if(goldUnlocked) hx += getFontHeight(1)<<1;
                else           hx += getFontHeight(1)<<0;

                if(showHint)
                {
                    String hintStr      = getString(0xf8);
                    int hintFlags  = 0x3;
                    int hintWidth  = 0x11;
                    int hintX      = 0;
                    boolean hintBold   = true;
                    drawWrappedText(
                            graphics, hintX, hx,
                            screenWidth, screenHeight,
                            hintStr, hintFlags, hintFlags, hintWidth, hintBold);
                }
            }

            popTransform();
        }
        else
        {
            // When isSummary is false this is only a popup with a null type.
            String p1_1 = null;
            showPopupNoTitle(p1_1);
        }
    }



    /**
     * Draws a score line: sprite + amount, optionally with the bonus percentage.
     * @param graphics  graphics
     * @param alpha  fade factor (0..1024)
     * @param y  y position above the line
     * @param forScore  if true show only xpEarned scaled by alpha
     */
    private static void drawScoreLine(Graphics graphics,
            int alpha, int y, boolean forScore)
    {
        int adjY = y + 0x18;
        if(forScore)
        {
            // Scales xpEarned by alpha/1024: 200 at alpha 512 shows 100.
            int valueXA = xpEarned * alpha;
            setText(String.valueOf(valueXA >> 10));
        }
        else
        {
            setText(String.valueOf(xpReward));
            // The bonus part appears only from step 2, when alpha starts to ramp.
            if(resultStep > 1)
            {
                textBuffer.append(" +");
                textBuffer.append(String.valueOf(xpLevel * 10));
                textBuffer.append("% = ");
                textBuffer.append(String.valueOf(
                        xpEarned * alpha >> 10));
            }
        }
        final String i_ = textBuffer.toString();
        int w2 = getTextWidth(1, i_);
        // The sprite sits 10 px left of where centred text would start; the text starts 20 px
        // after the sprite.
        int xPos = (screenWidth>>1) - (w2>>1) - 0xa;

        Graphics g2 = graphics;
        int spriteId5 = 0xd;
        int xPos2 = xPos;
        int xPos3 = adjY;
        int anchorFlags5 = 6;
        drawRegion(g2, spriteId5, xPos2, xPos3, anchorFlags5);
        xPos2 = 1;
        xPos3 = xPos + 0x14;
        anchorFlags5 = adjY;
        int textFlags5 = 6;
        drawText(xPos2, i_, xPos3, anchorFlags5, textFlags5);
        return ;
    }



    /**
     * Redraws the title screen if needed and shows a dialog with string 71.
     */
    private static void showHighScores(String title)
    {
        boolean str1   = takePendingRedraw();
        if(str1)
            drawTitleScreen();

        int highDetail = 71;
        String wHigh    = getString(highDetail);
        showDialog(title, wHigh);

        boolean continueLoading = Control.isReady();
        if(!continueLoading)
        {
            // Sets pendingCommand to 68 while Control is not ready.
            pendingCommand = 0x22 * 2;

        }
        return;
    }



    /**
     * Shows an empty dialog and the labels.
     */
    private static void resetView()
    {
        boolean continueLoading = Control.isReady();
        if (!continueLoading)
            pendingCommand = 0x22 * 2;
        continueLoading = takePendingRedraw();
        if ((continueLoading))
        {
            int color = 0;
            fillRegion(color);
        }
        showDialog(null, null);
        Graphics dg = screenGraphics;
        final int style = -1;
        drawLabels(dg, style);
        return;
    }



    /**
     * Draws the full progress bar when showBar is set.
     */
    private static void showOrSkip(String wMsg, boolean arg1)
    {
        // Always the full 0..100 range.
        drawScreenPart(wMsg, arg1, 0, 0x64);
        return;
    }


    /**
     * Draws the progress bar from fromPosition to toValue percent.
     */
    private static void drawScreenPart(String wMsg, boolean arg1,
            int fromPosition, int toValue)
    {
        boolean continueLoading = takePendingRedraw();
        if(continueLoading)
        {
            int color = 0;
            fillRegion(color);
        }
        if(arg1)
            drawProgress(
                screenGraphics, fromPosition, toValue);
    }


    /**
     * Draws the full progress bar when showBar is set.
     */
    private static void showIfNeeded(String wMsg, boolean showBar)
    {
        if(showBar)
            drawProgress(screenGraphics, 0, 100);
        return;
    }



    // =========================================================================
    // 3D projection helpers (10-bit fixed point)
    // =========================================================================

    /**
     * Sets the rotation matrix to identity.
     */
    private static void resetMatrix()
    {
        // Identity in 10-bit fixed point, 1024 = 1.0.
        rotM00 = 1024;
        rotM01 = 0;
        rotM02 = 0;
        rotM10 = 0;
        rotM11 = 1024;
        rotM12 = 0;
        rotM20 = 0;
        rotM21 = 0;
        rotM22 = 1024;
    }


    /**
     * Transforms a 3D world-space point (wx, wy, wz) into view space.
     */
    private static void transformVertex(int wx, int wy, int wz)
    {
        // Each output uses a column of the matrix, so this applies the transpose of rot. Each term
        // is shifted separately, and a coordinate up to about 2,097,152 in size times 1024 still
        // fits in an int.
        viewX = (rotM00 * wx >> 10)
              + (rotM10 * wy >> 10)
              + (rotM20 * wz >> 10);
        viewY = (rotM01 * wx >> 10)
              + (rotM11 * wy >> 10)
              + (rotM21 * wz >> 10);
        viewZ = (rotM02 * wx >> 10)
              + (rotM12 * wy >> 10)
              + (rotM22 * wz >> 10);
    }


    /**
     * Projects view-space point (viewX, viewY, viewZ) to screen coords.
     */
    private static void projectVertex()
    {
        // Depth is offset by 0x2d000 (184320, i.e. 180 in 10-bit units), so viewZ must stay above
        // -184320 or this divides by zero or flips. Example: viewX 92160 at viewZ 0 gives
        // 92160*1024/184320 = 512. The result is not offset to the screen centre here.
        projX = (viewX << 10) / (viewZ + 0x2d000);
        projY = (viewY << 10) / (viewZ + 0x2d000);
    }


    /**
     * Sets the vertex at pointIdx to world coordinates.
     */
    private static void setVertex(int pointIdx,
            int x, int y, int z)
    {
        vertX[pointIdx] = x;
        vertY[pointIdx] = y;
        vertZ[pointIdx] = z;
    }


    /**
     * Updates the camera target from the cursor, steps the camera angles toward
     * that target, rebuilds the rotation matrix and projects all vertices.
     */
    private static void updateCamera()
    {
        int ty = 0;
        int tx    = 0;
        if(!battleOver)
        {
            // Cursor column 0..6 maps to -512..512 in 10-bit units: (col<<10)/6 - 512, so col 3
            // gives 0 and col 6 gives 512.
            int scrollX_offset = cursorCol << 10;
            scrollX_offset /= 6;
            scrollX_offset = -512 + scrollX_offset;
            int scrollZ_offset = cursorRow << 10;
            scrollZ_offset /= 6;
            scrollZ_offset = -512 + scrollZ_offset;

            // Row offset -512..512 gives tx of -10..10. ty is row*15*col >> 18, e.g. 512*15*512 >>
            // 18 = 15, so it spans -15..15.
            tx = scrollZ_offset * 10;
            tx >>= 9;
            ty = scrollZ_offset * 15;
            ty = ty * scrollX_offset;
            ty >>= 9;
            ty >>= 9;
        }
        else
        {
            // In reversed mode ty grows by 12 from the previous target on every call, so the
            // camera keeps turning.
            tx    = 5;
            ty = boardTargetAngleZ + 12;
        }

        // Set camera target.
        boardTargetAngleX    = tx;
        boardTargetAngleZ = ty;

        // Step camera angles toward target.
        int i2 = boardAngleX - boardTargetAngleX;
        final int j2 = boardAngleZ - boardTargetAngleZ;
        // Each call moves half the remaining distance, at least 1 and at most 32 (0x20), then
        // snaps once within 1. A gap of 100 moves 32, 10 moves 5, 3 moves 1.
        if(abs(i2) > 1)
        {
            int sign = signum(i2);
            boardAngleX -= sign * clamp(abs(i2)>>1, 1, 0x20);
        }
        else boardAngleX = boardTargetAngleX;

        if(abs(j2) > 1)
        {
            int sign = signum(j2);
            boardAngleZ -= sign * clamp(abs(j2)>>1, 1, 0x20);
        }
        else boardAngleZ = boardTargetAngleZ;

        // Rotate about the X axis by -25 - boardAngleX.
        resetMatrix();
        int i_ = -25 - boardAngleX;
        int m00 = rotM00;
        int m01 = rotM01;
        int m02 = rotM02;
        int m10 = rotM10;
        int m11 = rotM11;
        int m12 = rotM12;
        int m20 = rotM20;
        int m21 = rotM21;
        int m22 = rotM22;
        int sinX = sine(i_, 1024);
        int cosX = cos(i_, 1024);
        resetMatrix();
        rotM11 = cosX;
        rotM12 = sinX;
        rotM21 = -sinX;
        rotM22 = cosX;

        // New matrix = rotation × previous matrix; three products are summed before the single
        // >>10, which stays within int for entries up to 1024.
        int m00u = rotM00 * m00;
        m00u += rotM01 * m10;
        m00u += rotM02 * m20;
        m00u >>= 10;
        int m01u = rotM00 * m01;
        m01u += rotM01 * m11;
        m01u += rotM02 * m21;
        m01u >>= 10;
        int m02u = rotM00 * m02;
        m02u += rotM01 * m12;
        m02u += rotM02 * m22;
        m02u >>= 10;
        int m10u = rotM10 * m00;
        m10u += rotM11 * m10;
        m10u += rotM12 * m20;
        m10u >>= 10;
        int m11u = rotM10 * m01;
        m11u += rotM11 * m11;
        m11u += rotM12 * m21;
        m11u >>= 10;
        int m12u = rotM10 * m02;
        m12u += rotM11 * m12;
        m12u += rotM12 * m22;
        m12u >>= 10;
        int m20u = rotM20 * m00;
        m20u += rotM21 * m10;
        m20u += rotM22 * m20;
        m20u >>= 10;
        int m21u = rotM20 * m01;
        m21u += rotM21 * m11;
        m21u += rotM22 * m21;
        m21u >>= 10;
        int m22u = rotM20 * m02;
        m22u += rotM21 * m12;
        m22u += rotM22 * m22;
        m22u >>= 10;

        rotM00 = m00u;
        rotM01 = m01u;
        rotM02 = m02u;
        rotM10 = m10u;
        rotM11 = m11u;
        rotM12 = m12u;
        rotM20 = m20u;
        rotM21 = m21u;
        rotM22 = m22u;

        // Rotate about the Z axis by boardAngleZ.
        i_    = boardAngleZ;
        m00 = rotM00;
        m01 = rotM01;
        m02 = rotM02;
        m10 = rotM10;
        m11 = rotM11;
        m12 = rotM12;
        m20 = rotM20;
        m21 = rotM21;
        m22 = rotM22;
        sinX = sine(i_, 1024);
        cosX = cos(i_, 1024);
        resetMatrix();
        rotM00 = cosX;
        rotM01 = sinX;
        rotM10 = -sinX;
        rotM11 = cosX;

        m00u = rotM00 * m00;
        m00u += rotM01 * m10;
        m00u += rotM02 * m20;
        m00u >>= 10;
        m01u = rotM00 * m01;
        m01u += rotM01 * m11;
        m01u += rotM02 * m21;
        m01u >>= 10;
        m02u = rotM00 * m02;
        m02u += rotM01 * m12;
        m02u += rotM02 * m22;
        m02u >>= 10;
        m10u = rotM10 * m00;
        m10u += rotM11 * m10;
        m10u += rotM12 * m20;
        m10u >>= 10;
        m11u = rotM10 * m01;
        m11u += rotM11 * m11;
        m11u += rotM12 * m21;
        m11u >>= 10;
        m12u = rotM10 * m02;
        m12u += rotM11 * m12;
        m12u += rotM12 * m22;
        m12u >>= 10;
        m20u = rotM20 * m00;
        m20u += rotM21 * m10;
        m20u += rotM22 * m20;
        m20u >>= 10;
        m21u = rotM20 * m01;
        m21u += rotM21 * m11;
        m21u += rotM22 * m21;
        m21u >>= 10;
        m22u = rotM20 * m02;
        m22u += rotM21 * m12;
        m22u += rotM22 * m22;
        m22u >>= 10;

        rotM00 = m00u;
        rotM01 = m01u;
        rotM02 = m02u;
        rotM10 = m10u;
        rotM11 = m11u;
        rotM12 = m12u;
        rotM20 = m20u;
        rotM21 = m21u;
        rotM22 = m22u;

        // Project all vertices to the screen.
        for(int k2 = 0; k2 < 61; k2++)
        {
            // vertX, vertY, vertZ, screenXs and screenYs must each hold at least 61 entries.
            int wx    = vertX[k2];
            int wy    = vertY[k2];
            int wz = vertZ[k2];
            transformVertex(wx, wy, wz);
            projectVertex();
            screenXs[k2] = projX;
            screenYs[k2] = projY;
        }
    }


	// Draws one side face of the board between two bottom corners and the corners above them.
	private static void drawSide(Graphics graphics, int corner, int nextCorner) {
		int lift = -clamp(1, 1, 99);
		// Projected coordinates carry two fraction bits, and >> 2 turns them into whole pixels.
		int x1 = screenXs[corner] >> 2;
		int y1 = screenYs[corner] >> 2;
		int x2 = screenXs[nextCorner] >> 2;
		int y2 = screenYs[nextCorner] >> 2;
		int x3 = screenXs[corner + 4] >> 2;
		int y3 = screenYs[corner + 4] >> 2;
		if (isOnLeftSide(x1, y1, x2, y2, x3, y3)) {
			int x4 = screenXs[nextCorner + 4] >> 2;
			int y4 = screenYs[nextCorner + 4] >> 2;
			fillQuad(graphics, boardOffsetX + x1, boardOffsetY + y1 + lift, boardOffsetX + x2, boardOffsetY + y2 + lift, boardOffsetX + x3, boardOffsetY + y3 + lift, boardOffsetX + x4, boardOffsetY + y4 + lift);
		}
	}


	/**
	 * The quad is split into triangles (1,2,3) and (2,4,3), so corners 1 and 4 must be diagonal.
	 * For the top face passed as 8,9,10,11, corners 8 and 11 are opposite.
	 */
	private static void fillQuad(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
		fillTriangle(graphics, x2, y2, x4, y4, x3, y3);
	}


	// Stores the screen position of a board cell in cellScreenX and cellScreenY.
	private static void locateCell(int column, int row) {
		// Cells start at projected index 12 on a 7x7 grid, row-major. For example, column 2, row 3
		// gives 12 + 23 = 35, and the last cell is 60.
		int index = 12 + (row * 7 + column);
		cellScreenX = boardOffsetX + (screenXs[index] >> 2);
		cellScreenY = boardOffsetY + (screenYs[index] >> 2);
	}


	private static void resetPieces() {
		for (int row = 0; row < 7; row++) {
			for (int column = 0; column < 7; column++) {
				int piece;
				if ((piece = getTileSlot(column, row)) != -1) {
					effectTypes[piece] = 2;
					effectArgX[piece] = 0;
					effectArgY[piece] = 0;
					// Each piece restarts with a negative height of at least 16384 plus a random
					// amount, so the pieces do not land together.
					effectCounters[piece] = -16384 - nextRandom(32768);
					if (dirtyTracking) {
						effectDirty[piece] = true;
					}
				}
				// Every cell is refreshed here, including empty ones.
				updateCell(column, row);
			}
		}
	}


	/**
	 * Without fromCell, the start is ten cells off the board along slideDx or slideDy, and slideDy
	 * overrides slideDx when both are set. With neither set, the start is cell (3,3). Positions are
	 * passed shifted << 12.
	 */
	private static int slideToCell(int duration, int column, int row, boolean fromCell) {
		int startX = 0;
		int startY = 0;
		if (!fromCell) {
			int fromColumn = 3;
			int fromRow = 3;
			if (slideDx != 0) {
				fromRow = row;
				if (slideDx > 0) {
					fromColumn = column + 10;
				}
				if (slideDx < 0) {
					fromColumn = column - 10;
				}
			}
			if (slideDy != 0) {
				fromColumn = column;
				if (slideDy > 0) {
					fromRow = row + 10;
				}
				if (slideDy < 0) {
					fromRow = row - 10;
				}
			}
			transformVertex(boardOriginX + fromColumn * cellWidth + (cellWidth >> 1), boardOriginY + fromRow * cellHeight + (cellHeight >> 1), boardOriginZ);
			projectVertex();
			startX = boardOffsetX + (projX >> 2);
			startY = boardOffsetY + (projY >> 2);
		}
		locateCell(column, row);
		if (fromCell) {
			startX = cellScreenX;
			startY = cellScreenY;
		}
		return addEffect((byte) 1, startX << 12, startY << 12, cellScreenX << 12, cellScreenY << 12, duration, 0, (byte) 1);
	}


	private static void drawGradient(Graphics graphics, int fromColor, int toColor, int x, int y, int width, int height, int bandHeight) {
		int steps = max(1, height / bandHeight);
		// Each band is one pixel taller than its spacing, which leaves no gaps from rounding. For
		// example, height 240 and bandHeight 16 give 15 steps and 16 bands spaced 15 apart, each
		// 17 high.
		int bandSize = height / steps + 1;
		for (int band = 0; band <= steps; band++) {
			int bandY = y + height * band / (steps + 1);
			int remaining = steps - band;
			// remaining + band always equals steps, which is at least 1. The weight runs from 0 on
			// the first band to 256 on the last.
			int color = blendColor(fromColor, toColor, (band << 8) / (remaining + band));
			graphics.setColor(color);
			fillRect(graphics, 0, bandY, 320, bandSize);
		}
	}


	private static void drawBoard() {
		Graphics g = screenGraphics;
		// From 129 to 319 the board eases down from 240 above its rest position. At 128 or below
		// it stays off screen.
		if (introProgress > 128 && introProgress < 320) {
			boardOffsetY = boardRestY - oscillate(240, 0, introProgress - 128, 192);
		} else if (introProgress <= 256) {
			boardOffsetY = -240;
		} else {
			boardOffsetY = boardRestY;
		}
		drawScene(g, 0, skyTopColor, skyBottomColor, true);
		drawBackdropRow(g, 4); drawBackdropRow(g, 5); drawBackdropRow(g, 6);
		// Pieces snap to their cells when no move is in progress or when snapCursor is set.
		// Otherwise, the selected piece keeps its animated position.
		int snapPieces = battleState != 0 && !snapCursor ? 0 : 1;
		int target = getTileSlot(targetCell % 7, targetCell / 7);
		for (int row = 0; row < 7; row++) {
			for (int column = 0; column < 7; column++) {
				int piece;
				if ((piece = getTileSlot(column, row)) != -1) {
					locateCell(column, row);
					effectArgX[piece] = cellScreenX << 12;
					effectArgY[piece] = cellScreenY << 12;
					if (snapPieces != 0 && (piece != pinnedPiece || snapCursor)) {
						effectX[piece] = effectArgX[piece];
						effectY[piece] = effectArgY[piece];
					}
					if (piece != pinnedPiece) {
						// During move phase 2 the targeted piece is hidden.
						if (piece == target && battleState == 2) {
							effectLayers[piece] = 0;
						} else {
							effectLayers[piece] = 1;
						}
					}
				}
			}
		}
		// drawOrder is ended by -1. Depth is the piece's screen y in pixels.
		for (int n = 0; n < 75 && drawQueue[n] != -1; n++) {
			drawDepths[n] = effectY[drawQueue[n]] >> 12;
		}
		// Insertion sort of the draw order by screen depth.
		for (int n = 1; n < 75; n++) {
			int depth = drawDepths[n];
			int piece = drawQueue[n];
			int m;
			for (m = n - 1; m >= 0 && drawDepths[m] > depth; m--) {
				drawDepths[m + 1] = drawDepths[m];
				drawQueue[m + 1] = drawQueue[m];
			}
			drawDepths[m + 1] = depth;
			drawQueue[m + 1] = piece;
		}
		Graphics graphics = screenGraphics;
		graphics.setColor(3287074);
		// The corner pairs walk the rectangle in one direction (0-1, 1-3, 3-2, 2-0). The clockwise
		// test in drawSide depends on this order.
		drawSide(graphics, 0, 1);
		drawSide(graphics, 2, 0);
		drawSide(graphics, 3, 2);
		drawSide(graphics, 1, 3);
		graphics.setColor(5127476);
		int x1 = boardOffsetX + (screenXs[0] >> 2);
		int y1 = boardOffsetY + (screenYs[0] >> 2);
		int x2 = boardOffsetX + (screenXs[1] >> 2);
		int y2 = boardOffsetY + (screenYs[1] >> 2);
		int x3 = boardOffsetX + (screenXs[2] >> 2);
		int y3 = boardOffsetY + (screenYs[2] >> 2);
		int x4 = boardOffsetX + (screenXs[3] >> 2);
		int y4 = boardOffsetY + (screenYs[3] >> 2);
		// This uses the opposite winding test to the sides, so the underside shows only when it
		// faces the viewer.
		if (!isOnLeftSide(x1, y1, x2, y2, x3, y3)) {
			fillQuad(graphics, x1, y1, x2, y2, x3, y3, x4, y4);
		}
		graphics.setColor(15720863);
		int topX1 = boardOffsetX + (screenXs[8] >> 2);
		int topY1 = boardOffsetY + (screenYs[8] >> 2);
		int topX2 = boardOffsetX + (screenXs[9] >> 2);
		int topY2 = boardOffsetY + (screenYs[9] >> 2);
		int topX3 = boardOffsetX + (screenXs[10] >> 2);
		int topY3 = boardOffsetY + (screenYs[10] >> 2);
		int topX4 = boardOffsetX + (screenXs[11] >> 2);
		int topY4 = boardOffsetY + (screenYs[11] >> 2);
		if (!isOnLeftSide(topX1, topY1, topX2, topY2, topX3, topY3)) {
			fillQuad(graphics, topX1, topY1, topX2, topY2, topX3, topY3, topX4, topY4);
		}
		cursorMoving = false;
		paintEffects((byte) 1);
		if (showXpCounter) {
			drawCounterPanel(g, String.valueOf(xpLevelCounter), 2, true);
		}
		if (showGoldCounter) {
			drawCounterPanel(g, String.valueOf(goldLevelCounter), 2, false);
		}
		drawCharacters(g);
		// While the panels are shown, the pointer is drawn under the cursor. While they hide, it
		// is drawn after the cursor, on top.
		if (!panelShown && showPointer) {
			drawSlots(g);
		}
		paintEffects((byte) 0);
		Graphics cursorGraphics = screenGraphics;
		int offsetX = 6;
		int stepX = 12;
		// The cursor sits exactly on a held piece. In phase 2, or phase 4 sub-phase 2, it rides
		// the target piece, bobbing with that piece's height. Otherwise it eases toward the cursor
		// cell.
		if (pinnedPiece != -1) {
			cursorTargetX = effectX[pinnedPiece] >> 12;
			cursorTargetY = effectY[pinnedPiece] >> 12;
			cursorDrawX = cursorTargetX;
			cursorDrawY = cursorTargetY;
		} else if (battleState != 2 && (battleState != 4 || previousBattleState != 2)) {
			locateCell(cursorCol, cursorRow);
			cursorTargetX = cellScreenX;
			cursorTargetY = cellScreenY;
		} else {
			int targetIndex = getTileSlot(targetCell % 7, targetCell / 7);
			int bounce = sine((1024 - (effectCounters[targetIndex] << 10) / 10) >> 2, 24);
			cursorTargetX = effectX[targetIndex] >> 12;
			cursorTargetY = (effectY[targetIndex] >> 12) - bounce;
			cursorDrawX = cursorTargetX;
			cursorDrawY = cursorTargetY;
		}
		if (snapCursor) {
			cursorDrawX = cursorTargetX;
			cursorDrawY = cursorTargetY;
		}
		int distanceX = cursorDrawX - cursorTargetX;
		int distanceY = cursorDrawY - cursorTargetY;
		if (abs(distanceX) > 1) {
			int direction = signum(distanceX);
			// Each frame the cursor closes half the gap, limited to 1-16 pixels, and snaps once
			// within 1 pixel. For example, gaps of 40, 10 and 3 move by 16, 5 and 1.
			cursorDrawX -= direction * clamp(abs(distanceX) >> 1, 1, 16);
			cursorMoving = true;
		} else {
			cursorDrawX = cursorTargetX;
		}
		if (abs(distanceY) > 1) {
			int direction = signum(distanceY);
			cursorDrawY -= direction * clamp(abs(distanceY) >> 1, 1, 16);
			cursorMoving = true;
		} else {
			cursorDrawY = cursorTargetY;
		}
		// Until the intro reaches 1024 the cursor never eases vertically.
		if (introProgress < 1024) {
			cursorDrawY = cursorTargetY;
		}
		int drawX = cursorDrawX;
		int drawY = cursorDrawY - 6;
		int frame = 0;
		// The mirrored cursor uses frames 2 and 3 with negated offsets, shifted right by 73.
		if (!cursorUnflipped) {
			frame = 2;
			stepX = -12;
			offsetX = -6;
			drawX += 73;
		}
		if (showSelection) {
			// The selection is centred on the cursor, clamped to the board and then pushed back
			// inside. For example, width 3 at column 6 gives left 5 and right 8, which shift to 4
			// and 7. Edges lie on cell corners, not cell centres.
			int left = clamp(cursorCol - (selectionWidth - 1 >> 1), 0, 7);
			int top = clamp(cursorRow - (selectionHeight - 1 >> 1), 0, 7);
			int right = left + selectionWidth;
			int bottom = top + selectionHeight;
			int overflowX = right - 7;
			int overflowY = bottom - 7;
			if (overflowX > 0) {
				right -= overflowX;
				left -= overflowX;
			}
			if (overflowY > 0) {
				bottom -= overflowY;
				top -= overflowY;
			}
			transformVertex(boardOriginX + left * cellWidth, boardOriginY + top * cellHeight, boardOriginZ);
			projectVertex();
			int topLeftX = boardOffsetX + (projX >> 2);
			int topLeftY = boardOffsetY + (projY >> 2);
			transformVertex(boardOriginX + right * cellWidth, boardOriginY + top * cellHeight, boardOriginZ);
			projectVertex();
			int topRightX = boardOffsetX + (projX >> 2);
			int topRightY = boardOffsetY + (projY >> 2);
			transformVertex(boardOriginX + right * cellWidth, boardOriginY + bottom * cellHeight, boardOriginZ);
			projectVertex();
			int bottomRightX = boardOffsetX + (projX >> 2);
			int bottomRightY = boardOffsetY + (projY >> 2);
			transformVertex(boardOriginX + left * cellWidth, boardOriginY + bottom * cellHeight, boardOriginZ);
			projectVertex();
			int bottomLeftX = boardOffsetX + (projX >> 2);
			int bottomLeftY = boardOffsetY + (projY >> 2);
			cursorGraphics.setColor(65280);
			drawLine(cursorGraphics, topLeftX, topLeftY, topRightX, topRightY);
			drawLine(cursorGraphics, topRightX, topRightY, bottomRightX, bottomRightY);
			drawLine(cursorGraphics, bottomRightX, bottomRightY, bottomLeftX, bottomLeftY);
			drawLine(cursorGraphics, topLeftX, topLeftY, bottomLeftX, bottomLeftY);
		}
		drawRegion(cursorGraphics, 24, drawX + offsetX, drawY + 12, frame + 0);
		drawRegion(cursorGraphics, 24, drawX + offsetX + stepX, drawY, frame + 1);
		if (panelShown && showPointer) {
			drawSlots(g);
		}
		drawMessages();
		drawLabels(g, -1);
		if (introProgress < 192) {
			// fade runs up to 1018, so cloudY grows from 0 to about 318. At 96, fade is 512 and
			// cloudY is 160. The white cover moves down and off the screen.
			int fade = (introProgress << 4) / 3;
			g.setColor(16777215);
			int cloudY = fade * 240 / 768;
			fillRect(g, 0, cloudY, 320, 240 - cloudY);
			fillOval(g, -20, cloudY - 80, 160, 160);
			fillOval(g, 128, cloudY - 40, 80, 80);
			fillOval(g, 200, cloudY - 40 - 20, 80, 80);
			fillOval(g, 266, cloudY - 40, 80, 80);
			cloudColor = 935844;
			// Five random puffs are redrawn every frame, so their edge flickers.
			for (int n = 5; n > 0; n--) {
				int size = randomBelow(40) + 10;
				fillOval(g, randomBelow(320 - size), randomBelow(160) + cloudY - 160 - 20, size, size);
			}
		}
		if (showPrompt) {
			int bannerHeight = getFontHeight(1) + 2;
			pushRegion(0, screenHeight - bannerHeight - (bannerHeight + 6), screenWidth, bannerHeight);
			fillRegion(0);
			// The prompt is visible for 4 frames out of every 8.
			if (frameTicks % 8 < 4) {
				drawText(1, getString(281), screenWidth >> 1, screenHeight >> 1, 3);
			}
			popTransform();
		}
	}


	private static void drawCharacters(Graphics graphics) {
		int barOffset = clamp(screenHeight / 20, 2, 24);
		if (showPlayer) {
			int barColor = 9494528;
			if (!dirtyTracking) {
				// The flash fades as its counter counts down each unfrozen frame. It is reset to 0
				// so it cannot keep going negative.
				if (--playerFlash > 0) {
					barColor = blendColor(barColor, 14688256, (sine(frameTicks << 5, 128) + 127) * playerFlash >> 5);
				} else {
					playerFlash = 0;
				}
			}
			int position;
			// The high half holds x + 2000 (85 here) and the low half holds y + 2000.
			int x = ((position = playerPosition()) >> 16) - 2000;
			int y = (position & 0xffff) - 2000;
			if (isGameActive) {
				drawCharacter(graphics, x, y, true);
			} else {
				drawElements(graphics, battleOpponent, x, y, elementAngle - 16, barOffset, false, false);
			}
			// The bar sits below the character, further down on taller screens.
			drawEnergyBar(graphics, x, y + (barOffset + 33), opponentHp, opponentMaxHp, playerEnergyCap, barColor);
		}
		if (showOpponent) {
			int barColor = 9494528;
			if (!dirtyTracking) {
				if (--opponentFlash > 0) {
					barColor = blendColor(barColor, 14688256, (sine(frameTicks << 5, 128) + 127) * opponentFlash >> 5);
				} else {
					opponentFlash = 0;
				}
			}
			int position;
			int x = ((position = opponentPosition()) >> 16) - 2000;
			int y = (position & 0xffff) - 2000;
			if (isGameActive) {
				int bobY = y;
				if (!dirtyTracking) {
					bobY += sine(((animTick << 4) + 255) % 512, 4);
				}
				drawRegion(graphics, 46, x, bobY, 0);
			} else {
				drawCharacter(graphics, x, y, false);
			}
			drawEnergyBar(graphics, x, y + (barOffset + 33), playerHp, playerMaxHp, opponentEnergyCap, barColor);
		}
	}


	private static void drawCharacter(Graphics graphics, int x, int y, boolean flipped) {
		int frameOffset = 0;
		if (!dirtyTracking) {
			y += sine((animTick << 4) % 512, 4);
		}
		if (flipped) {
			frameOffset = 4;
		}
		drawRegion(graphics, 26, x, y, characterFrame + frameOffset);
	}


	// Returns the packed position: (x << 16) | (y + 2000).
	private static int playerPosition() {
		int y = 54;
		// On a loss, after 500 the player drops 240 pixels over the next 1024 along a sine ease,
		// and is hidden after 1524.
		if (screenId == 23 && playerLost && getScreenTime() > 500) {
			if (getScreenTime() > 1524) {
				showPlayer = false;
			}
			y = 54 + (240 * (1024 - sine((min(1024, getScreenTime() - 500) >> 3) + 128, 1024)) >> 10);
		} else if (introProgress > 350 && introProgress < 750) {
			// This gives a decaying bounce. At 350, the amplitude is 300 plus a 96 offset, and
			// both reach 0 at 750.
			int amplitude = 240 * (850 - introProgress) * (750 - introProgress) / 160000;
			y = 54 + (sine(introProgress - 350 + 128, amplitude) + 24 * (750 - introProgress) / 100);
		} else if (introProgress <= 350) {
			y -= 240;
		}
		return 2085 << 16 | y + 2000;
	}


	// Returns the packed position: (x << 16) | (y + 2000).
	private static int opponentPosition() {
		int y = 162;
		if (screenId == 23 && !playerLost && getScreenTime() > 500) {
			if (getScreenTime() > 1524) {
				showOpponent = false;
			}
			y = 162 + (240 * (1024 - sine((min(1024, getScreenTime() - 500) >> 3) + 128, 1024)) >> 10);
		} else if (introProgress > 300 && introProgress < 700) {
			// At 300, the amplitude is 240 plus a 96 offset, and both reach 0 at 700.
			int amplitude = 240 * (700 - introProgress) * (700 - introProgress) / 160000;
			y = 162 + (sine(introProgress - 300 + 128, amplitude) + 24 * (700 - introProgress) / 100);
		} else if (introProgress <= 300) {
			y -= 240;
		}
		return 2070 << 16 | y + 2000;
	}


	private static void drawEnergyBar(Graphics graphics, int x, int y, int value, int maxValue, int cap, int color) {
		int lockedWidth = 0;
		int barWidth = 60;
		// Below the cap, the right part of the bar is locked in proportion. For example, a max of
		// 30 with a cap of 60 locks 30 pixels.
		if (maxValue < cap) {
			lockedWidth = 60 - maxValue * 60 / cap;
			barWidth = 60 - lockedWidth;
		}
		int height = getFontHeight(2) - 1;
		graphics.setColor(16775386);
		fillRect(graphics, x - 30, y - (height >> 1), 60, height);
		// A positive value fills at least 3 pixels, so the inner rectangle of fillWidth - 2 stays
		// visible. A positive value needs maxValue above 0.
		int fillWidth = value > 0 ? clamp(barWidth * value / maxValue, 3, 99999) : 0;
		graphics.setColor(color);
		fillRect(graphics, x - 30 + 1, y - (height >> 1) + 1, fillWidth - 2, height - 2);
		String text = String.valueOf(clamp(value, 0, 99999));
		int textRight;
		// The text's right edge follows the fill but stays between 12 and 58.
		if ((textRight = fillWidth + 3 + getTextWidth(2, text)) >= 60) {
			textRight = 58;
		}
		if (textRight < 12) {
			textRight = 12;
		}
		if (lockedWidth > 0) {
			graphics.setColor(15906230);
			fillRect(graphics, x + 30 - lockedWidth, y - (height >> 1), lockedWidth, height);
		}
		drawWrappedText(graphics, x - 30 + 1, y - (height >> 1), textRight - 1, height - 1, text, 2, 2, 10, true);
	}


	private static void drawCounterPanel(Graphics graphics, String s, int font, boolean upper) {
		// The panel is skipped only once it is fully slid out while hiding. panelSlide runs from 0
		// to 1024.
		if (panelProgress < 1024 && panelShown || !panelShown) {
			int arrowSize = clamp(6, 6, 999);
			int padding = clamp(6, 1, 999);
			int shadow = clamp(3, 2, 999);
			int height = 26 + getFontHeight(2) + shadow + (padding << 1);
			int width = 27;
			int textW;
			// The panel is at least 27 wide and grows to fit the text plus 7.
			if ((textW = getTextWidth(2, s) + 7) > 27) {
				width = textW;
			}
			int rightEdge = screenWidth - width;
			int x;
			// The panel stays just off the right edge until 768, then slides in over 128.
			if (introProgress < 1024) {
				if (introProgress > 768) {
					x = rightEdge + oscillate(width + 2, 0, introProgress - 768, 128);
				} else {
					x = rightEdge + (width + 2);
				}
			} else if (panelShown) {
				x = rightEdge + (width * panelProgress >> 10);
			} else {
				x = rightEdge + (width * (1024 - panelProgress) >> 10);
			}
			int centerY = baselineY - (50 + (clamp(3, 1, 999) << 1));
			int y;
			int arrowFrame;
			// The upper panel sits above centerY and the lower one below it, separated by half the
			// arrow size each.
			if (upper) {
				y = centerY - ((height >> 1) + (arrowSize >> 1));
				arrowFrame = 6;
			} else {
				y = centerY + ((height >> 1) + (arrowSize >> 1));
				arrowFrame = 5;
			}
			graphics.setColor(0);
			fillRect(graphics, x, y + height - 1 - shadow, width + 1, shadow);
			drawVerticalLine(graphics, x - 1, y + height - 1 - shadow, y + height - 3);
			int bodyHeight = height - shadow;
			graphics.setColor(16775386);
			fillRect(graphics, x, y, width, bodyHeight);
			drawVerticalLine(graphics, x - 1, y + 1, y + bodyHeight - 2);
			drawRegion(graphics, 13, x + (width >> 1), y + 13 + padding + 2, arrowFrame);
			drawRegion(graphics, 27, x + (width >> 1), y, upper ? xpLevel : goldLevel);
			drawString(2, graphics, s, x + (width >> 1), y + bodyHeight - getFontHeight(2) - (padding >> 1), 17);
		}
	}



    private static void drawSlots(Graphics graphics) {
        int baseY = baselineY;
        // keep the lowest slot inside the 220 pixel area
        int extra = baseY + 50 - 220;
        // Slots are 50 pixels tall, so a baseline of 200 would reach 250; this pulls it up by 30
        // to keep the bottom at 220.
        if (extra > 0) baseY -= extra;
        int spacing = clamp(3, 1, 999);
        // shift up by the slots that are not in use
        int gap = 3 - recipeSlotCount;
        if (gap > 0) baseY -= gap * (50 + spacing);

        baseY -= 12;

        // draw every slot, the focused one last
        for (int i = 0; i < recipeSlotCount; i++) {
            // This order ends on castSlot itself, so the focused slot is drawn over the others.
            // With recipeSlotCount 3 and focus 1 the order is 2, 0, 1. When recipeSlotCount is 0 the loop
            // never runs, so the modulo never divides by zero.
            int curent_col = (castSlot + i + 1) % recipeSlotCount;
            int cur_row = 50;

            // Column 0 sits lowest, and each higher column is one slot height plus spacing further
            // up.
            int cur_col_pos = baseY - (spacing + 50) * curent_col;

            // The focused slot gets the wide panel while panelShown is set or while panelProgress
            // is still below 1024. Otherwise it is drawn like any other slot.
            if (curent_col == castSlot && (panelShown || !panelShown && panelProgress < 1024)) {

                if (slotRecipes[curent_col] != -1) {

                    int offsetX = 0;

                    // panelProgress is a fraction where 1024 means one. With panelWidth 160 and
                    // progress 512 the panel sits 80 pixels off the left edge.
                    if (panelShown)
                        offsetX = ((-(panelWidth) * (1024 - panelProgress)) >> 10);
                    else
                        offsetX = ((-(panelWidth) * panelProgress) >> 10);

                    int yPos = cur_col_pos;
                    int width = clamp(6, 2, 99);

                    int w = panelWidth - width;
                    int t_height = getFontHeight(2);
                    t_height += 3;

                    int h = cur_row - t_height - 4;

                    String str = getDescription(slotRecipes[curent_col]);

                    int neededH = layoutLines(w, 9999, str, 2, 2);

                    // Text that does not fit makes the panel taller by the overflow plus 2. yPos
                    // moves up by half of that so the panel grows around its centre.
                    if (neededH > h) {
                        int dH = neededH - h;
                        dH += 2;
                        h += dH;
                        cur_row = 50 + dH;
                        yPos -= dH >> 1;
                    }

                    graphics.setColor(Palettes.recipeDarkColors[getRecipeType(slotRecipes[curent_col])]);
                    fillRect(graphics, 0 + offsetX, yPos + cur_row - 1 - 4, panelWidth, 4);

                    graphics.setColor(Palettes.recipeLightColors[getRecipeType(slotRecipes[curent_col])]);
                    fillRect(graphics, 0 + offsetX, yPos, panelWidth, cur_row - 4);

                    graphics.setColor(Palettes.recipeDarkColors[getRecipeType(slotRecipes[curent_col])]);
                    drawHorizontalLine(graphics, 0 + offsetX, yPos + 1, 0 + offsetX + panelWidth);
                    drawHorizontalLine(graphics, 0 + offsetX, yPos + cur_row - 4 - 2, 0 + offsetX + panelWidth);

                    drawString(2, graphics, getRecipeName(slotRecipes[curent_col]), 0 + offsetX + (panelWidth >> 1), yPos + 1, 17);

                    int t_width = getTextWidth(2, getRecipeName(slotRecipes[curent_col]));

                    graphics.setColor(Palettes.recipeDarkColors[getRecipeType(slotRecipes[curent_col])]);

                    int size = clamp(8, 2, 999);

                    if (size > 6) {
                        fillOval(graphics, 0 + offsetX + (panelWidth >> 1) - (t_width >> 1) - 7 - 7, yPos + 1 + (getFontHeight(2) >> 1) -
                                (7 >> 1), 7, 7);
                        fillOval(graphics, 0 + offsetX + (panelWidth >> 1) + (t_width >> 1) + 7, yPos + 1 + (getFontHeight(2) >> 1) -
                                (7 >> 1), 7, 7);
                    } else {
                        fillRect(graphics, 0 + offsetX + (panelWidth >> 1) - (t_width >> 1) - (size << 1),
                                yPos + 1 + (getFontHeight(2) >> 1) - (size >> 1), size, size);
                        fillRect(graphics, 0 + offsetX + (panelWidth >> 1) + (t_width >> 1) + size,
                                yPos + 1 + (getFontHeight(2) >> 1) - (size >> 1), size, size);
                    }

                    drawWrappedText(graphics, 0 + offsetX + width, yPos + t_height, w, h, str, 2, 2, 17, true);

                    // The slot tab is attached to the panel's right edge, so it moves along with
                    // the slide.
                    drawSlot(graphics, curent_col, 0 + offsetX + panelWidth, yPos, cur_row);
                }
            } else {
                drawSlot(graphics, curent_col, 0, cur_col_pos, cur_row);
            }
        }
    }


    private static void drawSlot(Graphics graphics, int curent_col, int x, int y, int h) {
        int gap = clamp(3, 1, 999);
        int size = loadingProgress;
        if (slotRecipes[curent_col] != -1) {

            // Until introProgress passes 768 the tab is pushed left by its full width plus 2. Between
            // 768 and 1024 that offset is scaled by oscillate.
            if (introProgress < 1024) {
                if (introProgress > 768) {
                    int dx = size + 2;
                    dx = oscillate(dx, 0, introProgress - 768, 128);
                    x -= dx;
                } else {
                    x -= size + 2;
                }
            } else {
                // Finished slots slide back in as refillProgress rises to 1024. changed is set for
                // as long as that slide lasts.
                if (slotRefilled[curent_col] && refillProgress < 1024) {
                    x -= (size * (1024 - refillProgress)) >> 10;
                    changed = true;
                }
            }

            graphics.setColor(Palettes.recipeDarkColors[getRecipeType(slotRecipes[curent_col])]);

            fillRect(graphics, x, y + h - 1 - 4, size, 4);
            drawVerticalLine(graphics, x + size, y + h - 1 - 4, y + h - 3);

            // The bottom 4 pixels are the darker strip drawn above. The lighter body takes only
            // the remaining height.
            h -= 4;

            graphics.setColor(Palettes.recipeLightColors[getRecipeType(slotRecipes[curent_col])]);

            fillRect(graphics, x, y, size, h);
            drawVerticalLine(graphics, x + size, y + 1, y + h - 2);

            graphics.setColor(Palettes.recipeDarkColors[getRecipeType(slotRecipes[curent_col])]);

            drawHorizontalLine(graphics, x, y + 1, x + size - 2);
            drawHorizontalLine(graphics, x, y + h - 2, x + size - 2);
            drawVerticalLine(graphics, x + size - 1, y + 2, y + h - 3);

            int statX = x + size;
            int statY = y;

            int t_offset = gap >> 1;
            statY -= t_offset;

            for (int j = 0; j < 7; j++) {
                int s;
                // Only stats above zero get an icon, so the icons stack without gaps.
                if ((s = getRecipeNeed(slotRecipes[curent_col], j)) > 0) {


                    int k = clamp(s - slotColours[curent_col][j], 0, 999);
                    int off = 0;
                    // When nothing remains, the frame moves to the type's own set of 7. For type 1
                    // and stat 2 that is frame 16.
                    if (k == 0)
                        off = 7 * (getRecipeType(slotRecipes[curent_col]) + 1);
                    drawRegion(graphics, 22, statX - getSpriteWidth(22), statY, off + j);
                    if (k > 0)
                        drawString(2, graphics,
                                String.valueOf(k), statX -
                                        (getSpriteWidth(22) + 2), statY + (getSpriteHeight(22) >> 1), 10);
                    // Icons overlap, each one two thirds of a sprite height below the last.
                    statY += (getSpriteHeight(22) << 1) / 3;
                }
            }
        }
    }


    private static void clearMessages() {
        for (int i = 0; i < 2; i++)
            messageTexts[i] = null;
    }


    private static void showMessage(String s, int ID, int duration, boolean flag) {
        // ID indexes the two message rows, so it must be 0 or 1. While reversed is set outside
        // state 5, new messages are dropped.
        if (gameMode != 5 && battleOver) return;

        messageTexts[ID] = s;
        messageStartTimes[ID] = gameTimer.getElapsed();
        messageDurations[ID] = duration;
        boolRows[ID] = flag;
    }


    private static void drawMessages() {
        if (gameMode != 5 &&  messageLocked) return;

        Graphics graphics = screenGraphics;
        int curTime = gameTimer.getElapsed();
        // drawMessage sets dirty again, so it stays true only if some message is still showing
        // this frame.
        messagesShowing = false;
        for (int i = 0; i < 2; i++) {
            if (messageTexts[i] != null) {
                if (messageStartTimes[i] + messageDurations[i] > curTime) {
                    switch (i) {
                        case 0:
                            drawMessage(graphics, messageTexts[i], 0, 3, curTime - messageStartTimes[i], messageDurations[i]);
                            break;
                        case 1:
                            drawMessage(graphics, messageTexts[i], 1, 1, curTime - messageStartTimes[i], messageDurations[i]);
                            break;
                    }
                } else {
                    // A message whose time has run out is cleared here, which frees its row.
                    messageTexts[i] = null;
                }
            }
        }

        if (gameMode != 5 && isChallenge() && idleTicks == 1 && challengeIntroShown) {
            int len = getFontHeight(3);

            int w2 = screenWidth;

            setText(getString(259));
            replaceMarker(textBuffer, 0, String.valueOf(challengeMoves));
            replaceMarker(textBuffer, 1, String.valueOf(challengeTargets[playedChallenge]));
            drawWrappedText(graphics, 0, 0, w2, len, textBuffer.toString(), 3, 3, 3, true);
        }
    }


    private static void drawMessage(Graphics graphics, String str, int layout, int color, int timeOff, int timeOn) {
        // time is the elapsed share of the duration, on a scale of 0 to 1024. Halfway through a
        // 1000 tick message it is 512. timeOn must not be 0, or the division throws.
        int time = clamp((timeOff << 10) / timeOn, 0, 1024);
        int dx = 0;

        // slide in at the start, slide out at the end
        if (time < 127)
            dx = screenWidth - sine(time, screenWidth);
        else if (time > (1024 - 128))
            dx = -sine(time - (1024 - 128), screenWidth);


        int w2 = (screenWidth * 5) / 6;
        int x = ((screenWidth - w2) >> 1);
        int y = screenHeight >> 1;

        if (gameMode == 5) {
            y = screenHeight / 3;
        }

        switch (layout) {
            case 0:
                // Layout 0 ends its text at the vertical centre, so its wrapped height is
                // subtracted from y.
                drawWrappedText(graphics, x + dx, y - layoutLines(w2, 9999, str, color, color), w2, screenHeight - y, str, color, color, 17, true);
                break;

            case 1:
                int width = getTextWidth(color, str);
                width += 12 + 12;
                // The box adds 12 pixels on each side of the text. Its width is capped at the wrap
                // width plus that padding.
                width = clamp(width, 0, w2 + 12 + 12);
                int t_height = layoutLines(w2, 9999, str, color, color);

                int diff = clamp(3, 1, 99);

                graphics.setColor(0x000000);

                // Layout 1 uses x - dx, so it slides the opposite way from layout 0.
                fillRect(graphics, x - dx + (w2 >> 1) - (width >> 1), y + 12 - diff
                        , width, t_height + (diff << 1));


                drawWrappedText(graphics, x - dx, y + 12, w2, screenHeight - y, str, color, color, 17, true);
                break;
        }
        if (boolRows[layout]) changed = true;
        messagesShowing = true;
    }


    private static void drawSparkles(Graphics graphics, int pos, int limit, int mod, int c, int t, int mod_c) {
        animTicks = (c + t);
        graphics.setColor(Palettes.tileColors[pos]);


        for (int i = 0; i < 10; i++) {
            // Angles fall between 304 and 463 and radii between 48 and 95. The radius is scaled by
            // mod, where 1024 leaves it unchanged, and y uses twice the radius.
            int angle = (nextRandom(160) + 256 + 48);
            int incline = (nextRandom(48) + 48);
            incline = (incline * mod) >> 10;

            int x = cos(angle, incline);
            int y = sine(angle, incline << 1);


            int radius = sine(limit >> 2, nextRandom(24));
            y -= radius;

            // A sprite is drawn only for particles where i & mod_c is nonzero, and only while
            // limit is at most 800. All others become 1 or 2 pixel dots whose size comes from bits
            // of the angle.
            if (!((i & mod_c) == 0 || limit > 800)) {
                drawRegion(graphics, pos + 15 - 1, c + x, t + y, 0);
            } else {
                fillRect(graphics, c + x, t + y, 1 + ((angle >> 2) & 1), 1 + ((angle >> 4) & 1));
            }
        }


    }


    private static void readGameLink() {
        String str;
        // Only the exact value "TRUE" turns the link on. The URL and name keys are looked up with
        // the current locale as a suffix.
        if ((str = ((MIDlet) instance).getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(str)) {
            gameLinkEnabled = true;
        } else {
            gameLinkEnabled = false;
            return;
        }
        String locale = currentLocale;
        str = ((MIDlet) instance).getAppProperty("GameUrl-" + locale);
        gameUrl = str;
        // If no name property exists, the earlier gameLinkName is kept.
        if ((str = ((MIDlet) instance).getAppProperty("GameLinkName-" + locale)) != null) {
            gameLinkName = unescapeUnicode(str);
        }
    }


    private static void readFreeContentLink() {
        String str;
        if ((str = ((MIDlet) instance).getAppProperty("FreeContentLink-Enabled")) != null && "TRUE".equals(str)) {
            freeContentEnabled = true;
        } else {
            freeContentEnabled = false;
            return;
        }
        String locale = currentLocale;
        str = ((MIDlet) instance).getAppProperty("FreeContentLink-Url-" + locale);
        freeContentUrl = str;
        if ((str = ((MIDlet) instance).getAppProperty("FreeContentLink-MenuItem-" + locale)) != null) {
            freeContentName = unescapeUnicode(str);
        }
    }


    private static void loadFreeContent() {
        try {
            // Any exception is ignored, so freeContentResult keeps its previous value.
            freeContentResult = openPlatformUrl(freeContentUrl);
        } catch (Exception e) {
        }
    }


    private static void tickGame() {
        showScreen();
    }


    private void startTitleMusic() {
        playTitleMusic();
    }


    // Handles at most one pending event per call; returns true once none are left.
    private boolean processPendingEvents() {
        // Bits are tested from the lowest up, so lower events are handled first when several are
        // pending.
        for (int event = 0; event < 32; event++) {
            int flag = 1 << event;
            boolean pending = (pendingEvents & flag) != 0;
            if (pending) {
                // The bit is cleared before the handler runs, so an event whose handler throws is
                // not retried.
                pendingEvents &= ~flag;
                counters[1] = counters[1] + 1;
            }
            if (!pending) {
                continue;
            } else {
                switch (flag) {
                    case 1:
                        saveRecord("gd");
                        break;
                    case 2:
                        // Each word is 4 bytes and each item 16 words; a 1024-byte resource gives
                        // 256 words, 16 items and a recipeCount of 13.
                        int recipeWords = readResourceSize("/recipedata") >> 2;
                        recipeCount = recipeWords / 16;
                        recipeData = new int[recipeWords];
                        for (int i = 0; i < recipeWords; i++) {
                            recipeData[i] = readInt(readBuffer, i << 2);
                        }
                        recipeCount -= 3;
                        break;
                    case 4:
                        readResourceSize("/demondata");
                        // Byte 0 is skipped; byte 1 holds the count and 5-byte records follow from
                        // byte 2 (three vector bytes, speed, timer), so 3 demons use bytes 2 to
                        // 16.
                        opponentCount = readBuffer[1];
                        opponentElements = new byte[opponentCount][3];
                        opponentLevels = new byte[opponentCount];
                        opponentTimes = new byte[opponentCount];
                        int offset3 = 2;
                        for (int i2 = 0; i2 < opponentCount; i2++) {
                            for (int j = 0; j < 3; j++) {
                                opponentElements[i2][j] = readBuffer[offset3++];
                            }
                            opponentLevels[i2] = readBuffer[offset3];
                            opponentTimes[i2] = readBuffer[offset3 + 1];
                            offset3 += 2;
                        }
                        elementX = new int[3];
                        elementY = new int[3];
                        elementOrder = new int[3];
                        elementDepth = new int[3];
                        break;
                    case 8:
                        int offset5 = 0;
                        // Each object is 8 bytes, an int X then an int Y; an 80-byte resource
                        // gives 10 objects.
                        metaObjectCount = (readResourceSize("/metaobjectdata") >> 2) >> 1;
                        metaObjectIds = new int[metaObjectCount];
                        metaObjectSprites = new int[metaObjectCount];
                        for (int i3 = 0; i3 < metaObjectCount; i3++) {
                            metaObjectIds[i3] = readInt(readBuffer, offset5);
                            metaObjectSprites[i3] = readInt(readBuffer, offset5 + 4);
                            offset5 += 8;
                        }
                        break;
                    case 16:
                        // levelIndex counts from 1, while the entries count from 0.
                        int level = levelIndex - 1;
                        tutorialBoardCount = 0;
                        int offset6 = 0;
                        // The entry is read as rows of 49 bytes; tutorialBoards has to hold at least that
                        // many rows of 49.
                        tutorialBoardCount = readResourceEntry("/tutorialdata", level, false) / 49;
                        for (int row = 0; row < tutorialBoardCount; row++) {
                            for (int col = 0; col < 49; col++) {
                                tutorialBoards[row][col] = readBuffer[offset6++];
                            }
                        }
                        break;
                    case 32:
                        int index = challengeIndex;
                        int offset8 = 0;
                        int dataSize = readResourceEntry("/challengedata", index, false);
                        // Only entry 0 is parsed; any other index consumes the event without
                        // loading anything.
                        if (index == 0) {
                            int blockSize = dataSize / 4;
                            challengeCount = blockSize;
                            challengeCategories = new byte[blockSize];
                            challengeTargets = new byte[challengeCount];
                            challengeBests = new byte[challengeCount];
                            challengePrices = new byte[challengeCount];
                            challengeOpponents = new byte[challengeCount];
                            // Each record is 4 bytes: category, target, price and opponent.
                            for (int i4 = 0; i4 < blockSize; i4++) {
                                challengeCategories[i4] = readBuffer[offset8++];
                                challengeTargets[i4] = readBuffer[offset8++];
                                challengePrices[i4] = readBuffer[offset8++];
                                challengeOpponents[i4] = readBuffer[offset8++];
                            }
                            break;
                        } else {
                            break;
                        }
                    case 64:
                        loadSaveRecord("gd");
                        break;
                    case 128:
                        saveRecord("susigf");
                        break;
                    case 256:
                        resetGameState();
                        saveRecord("gd");
                        break;
                    case 512:
                        loadSaveRecord("susigf");
                        break;
                    case 1024:
                        int level2 = currentWorld;
                        int offset12 = 0;
                        levelSpriteCount = 0;
                        // All 128 links are reset to -1 before the new level is read.
                        for (int i5 = 0; i5 < 128; i5++) {
                            levelSprites[i5] = -1;
                        }
                        readResourceEntry("/metaleveldata", level2, false);
                        metaEndIndex = level2 + 471;
                        // Layout: three mode bytes, five RGB triples from byte 3, then charSpacing
                        // at byte 18 and the column count at byte 19, with cell bytes from byte
                        // 20.
                        groundStyle = readBuffer[offset12++];
                        extraStyle = readBuffer[offset12++];
                        effectMode = readBuffer[offset12++];
                        for (int group = 0; group < 5; group++) {
                            // The colour bytes are masked with 255 so values above 127 stay
                            // positive.
                            int rgb = rgb(readBuffer[offset12++] & 255, readBuffer[offset12++] & 255, readBuffer[offset12++] & 255);
                            switch (group) {
                                case 0:
                                    skyTopColor = rgb;
                                    break;
                                case 1:
                                    skyBottomColor = rgb;
                                    break;
                                case 2:
                                    colorC = rgb;
                                    break;
                                case 3:
                                    colorD = rgb;
                                    break;
                                case 4:
                                    paletteColor = rgb;
                                    break;
                            }
                        }
                        charSpacing = readBuffer[offset12++];
                        // The count bytes are read signed; a stored value of 128 or more comes out
                        // negative and its loop reads nothing.
                        worldColumnCount = readBuffer[offset12++];
                        for (int i6 = 0; i6 < worldColumnCount; i6++) {
                            encodeCell(backObjects, i6, readBuffer[offset12++]);
                        }
                        for (int i7 = 0; i7 < worldColumnCount; i7++) {
                            encodeCell(middleObjects, i7, readBuffer[offset12++]);
                        }
                        for (int i8 = 0; i8 < worldColumnCount; i8++) {
                            encodeCell(frontObjects, i8, readBuffer[offset12++]);
                        }
                        // The fourth array is copied raw, not passed through encodeCell.
                        for (int i9 = 0; i9 < worldColumnCount; i9++) {
                            columnStations[i9] = readBuffer[offset12++];
                        }
                        nearObjectCount = readBuffer[offset12++];
                        for (int i10 = 0; i10 < nearObjectCount; i10++) {
                            encodeCell(nearObjects, i10, readBuffer[offset12++]);
                        }
                        columnCount = readBuffer[offset12++];
                        for (int i11 = 0; i11 < columnCount; i11++) {
                            encodeCell(columnIndex, i11, readBuffer[offset12++]);
                        }
                        farObjectCount = readBuffer[offset12++];
                        for (int i12 = 0; i12 < farObjectCount; i12++) {
                            encodeCell(farObjects, i12, readBuffer[offset12++]);
                        }
                        // A mode outside 0 to 3 leaves both values from the previous level.
                        switch (groundStyle) {
                            case 0:
                                frontGroundSprite = 69;
                                backGroundSprite = 70;
                                break;
                            case 1:
                                frontGroundSprite = 67;
                                backGroundSprite = 68;
                                break;
                            case 2:
                                frontGroundSprite = 74;
                                backGroundSprite = 75;
                                break;
                            case 3:
                                frontGroundSprite = 65;
                                backGroundSprite = 66;
                                break;
                        }
                        switch (extraStyle) {
                            case 1:
                                extraSprite = 71;
                                break;
                            case 2:
                                extraSprite = 72;
                                break;
                            case 3:
                                extraSprite = 73;
                                break;
                            default:
                                // -1 is still passed to addLevelSprite below.
                                extraSprite = -1;
                                break;
                        }
                        columnWidth = 48;
                        addLevelSprite(frontGroundSprite);
                        addLevelSprite(backGroundSprite);
                        addLevelSprite(extraSprite);
                        break;
                    case 2048:
                        resetGameState();
                        saveRecord("gd");
                        break;
                    case 4096:
                        changeLanguage(languageChoice);
                        readGameLink();
                        readFreeContentLink();
                        break;
                }
                if (pendingEvents == 0) {
                    return true;
                }
                return false;
            }
        }
        // Reached only when no bit was set at all.
        if (pendingEvents == 0) {
            return true;
        }
        return false;
    }


    /**
     * Same as loadScreen with no extra sound list.
     */
    private static boolean tryLoad(int id, int eventMask) {
        return loadScreen(id, eventMask, null);
    }


    // Loads resources for a screen step by step within the frame budget; returns true once everything is ready.
    private static boolean loadScreen(int id, int eventMask, int[] requiredSounds) {
        // eventArg is overwritten on every call, but its flags are queued only in the setup call
        // below; a mask passed while a load is already under way is not added to pendingEvents.
        eventArg = eventMask;
        int[] requiredSounds2 = requiredSounds;
        int id2 = id;
        boolean finishLoading = false;
        int i = 0;
        while (true) {
            if (i >= 1) {
                // While the fade effect is playing nothing loads; progress is shown as 0 of 1 and
                // the call returns false.
                break;
            } else if (players[0] != null && players[0].isPlaying(true)) {
                finishLoading = true;
                break;
            } else {
                i++;
            }
        }
        if (finishLoading) {
            counters[0] = 1;
            counters[1] = 0;
            return false;
        }
        long startTime = GameTimer.currentTime();
        // The first call of a load only records the start time, queues the events and drops cached
        // images, then returns; the real work starts on the next call.
        if (!loadStarted) {
            loadStartTime = startTime;
            // Only the low 24 bits are event flags; the top 8 bits of the mask are not queued.
            int waitMask = eventArg & 16777215;
            int messageCount = 0;
            if (waitMask != 0) {
                pendingEvents |= waitMask;
                int messageCount2 = 0;
                int bits = waitMask;
                // count the set bits
                while (bits != 0) {
                    // ~(-bits) equals bits - 1, so this clears the lowest set bit; for 0b1010 the
                    // loop runs twice, leaving 0b1000 and then 0.
                    bits &= ~(-bits);
                    messageCount2++;
                }
                messageCount = 0 + messageCount2;
            }
            // Bit 8 of the screen id keeps the cached images; without it they are all released.
            if ((id2 & 8) == 0) {
                decodedImage5 = null;
                cursorImage = null;
                bannerImage = null;
                decodedImage8 = null;
                decodedImage9 = null;
                decodedImage10 = null;
                iconImage = null;
                cursorImage2 = null;
                cursorImage3 = null;
                decodedImage22 = null;
                decodedImage12 = null;
                backdrop = null;
                decodedImage14 = null;
                decodedImage15 = null;
                decodedImage16 = null;
                decodedImage17 = null;
                decodedImage18 = null;
                decodedImage19 = null;
                decodedImage23 = null;
                decodedImage24 = null;
                decodedImage25 = null;
                decodedImage26 = null;
                decodedImage27 = null;
                decodedImage28 = null;
                decodedImage29 = null;
                decodedImage30 = null;
                decodedImage31 = null;
            }
            eventsDone = messageCount == 0;
            if (!eventsDone) {
                counters[0] = messageCount;
                counters[1] = 0;
            }
            loadStarted = true;
            return false;
        }
        // Same id, same sound list and no forced reload mean this is the same load, so it carries
        // on; anything else falls through and plans the load again.
        if (!forceReload && id2 == flagMask) {
            boolean sameSounds;
            if (requiredSounds2 != null && loadedSounds != null) {
                sameSounds = requiredSounds2.length == loadedSounds.length;
                for (int k = requiredSounds2.length - 1; sameSounds && k >= 0; k--) {
                    if (requiredSounds2[k] != loadedSounds[k]) {
                        sameSounds = false;
                    }
                }
            } else {
                // Two null lists count as equal; a null list against a non-null one never does.
                sameSounds = requiredSounds2 == null && loadedSounds == null;
            }
            if (sameSounds) {
                // Loading counts as finished only when frames, sounds, texts and queued events are
                // all done and at least 1000 time units have passed since the setup call, so the
                // loading screen never closes sooner; loadStarted and eventArg are then cleared so the
                // next call starts a fresh setup.
                if (textsLoaded && outfitsLoaded && soundsLoaded && eventsDone) {
                    if (startTime - loadStartTime >= 1000L) {
                        loadStarted = false;
                        eventArg = 0;
                        pendingCommand = 71;
                        return true;
                    }
                    return false;
                }
                // The stages run strictly in order (frames, audio, texts, events), one step at a
                // time, until the frame budget runs out; the do-while does at least one step even
                // with a zero budget.
                int budget = frameBudget;
                boolean working;
                do {
                    if (!outfitsLoaded) {
                        outfitsLoaded = finishOutfitLoad();
                        working = true;
                    } else if (!soundsLoaded) {
                        // The audio stream is opened once per load, and the read positions restart
                        // at zero with it.
                        if (loadStream == null) {
                            loadStream = new DataInputStream(instance.getClass().getResourceAsStream("/audio"));
                            streamOffset = 0;
                            loadIndex = 0;
                        }
                        soundsLoaded = loadNextTrack();
                        working = true;
                    } else if (!textsLoaded) {
                        openNameStream();
                        textsLoaded = readNextName();
                        working = true;
                    } else if (!eventsDone) {
                        eventsDone = instance.processPendingEvents();
                        working = true;
                    } else {
                        working = false;
                    }
                } while (working && GameTimer.currentTime() - startTime < budget);
                return false;
            }
        }
        forceReload = false;
        flagMask = id2;
        if (requiredSounds2 != null) {
            if (loadedSounds == null || loadedSounds.length != requiredSounds2.length) {
                loadedSounds = new int[requiredSounds2.length];
            }
            // The list is copied so later changes to the caller's array cannot affect the
            // comparison on the next call.
            System.arraycopy(requiredSounds2, 0, loadedSounds, 0, requiredSounds2.length);
        } else {
            loadedSounds = null;
        }
        // With no queued events the progress counters restart; otherwise the event count from
        // setup is kept and the totals below add to it.
        if (eventsDone) {
            counters[0] = 0;
            counters[1] = 0;
        }
        int needOutfits = 0;
        // frameTypes is reused as a mark array, so it is cleared before marking.
        for (int i2 = 0; i2 < imageCount; i2++) {
            frameTypes[i2] = 0;
        }
        for (int i3 = 0; i3 < 171; i3++) {
            boolean spriteAvailable = frameTables[i3] != null;
            boolean spriteNeeded = false;
            if (spriteAvailable) {
                // A table entry is needed when its glyph bits share a bit with the screen id, or
                // when its index is in the sound list; only entries with a table are checked.
                if ((readPackedValue(6, i3, 0) & flagMask) != 0) {
                    spriteNeeded = true;
                } else if (loadedSounds != null) {
                    for (int k = loadedSounds.length - 1; k >= 0; k--) {
                        if (loadedSounds[k] == i3) {
                            spriteNeeded = true;
                            break;
                        }
                    }
                }
            }
            if (spriteNeeded) {
                int count = getImageWordCount(i3);
                for (int j = 0; j < count; j++) {
                    // A frame shared by several needed entries is marked once, so it is counted
                    // and loaded once.
                    frameTypes[getImageWord(i3, j)] = 1;
                }
            }
        }
        // Unmarked frames are released; marked frames that are not loaded yet add to the count of
        // frames still to load.
        for (int i4 = 0; i4 < imageCount; i4++) {
            if (frameTypes[i4] == 0) {
                frames[i4] = null;
            } else if (frames[i4] == null) {
                needOutfits++;
            }
        }
        loadIndex = 0;
        unreadBlock = true;
        outfitsLoaded = needOutfits == 0;
        int soundsToLoad = 0;
        for (int i5 = 0; i5 < 27; i5++) {
            boolean soundNeeded = isTrackUsable(i5);
            if (soundNeeded) {
                soundsToLoad++;
            }
            if (!soundNeeded) {
                trackData[i5] = null;
                // Any effect still holding the track of a dropped slot is released, so no player
                // is left on data that is gone.
                for (int x = 0; x < 1; x++) {
                    if (!(players[x] == null || players[x].getTrack() == null)) {
                        TrackInfo track = players[x].getTrack();
                        if (track.resourceIndex == i5) {
                            players[x].releasePlayer();
                            players[x].track = null;
                        }
                    }
                }
            }
        }
        soundsLoaded = soundsToLoad == 0;
        int g3 = countMissingStrings();
        textsLoaded = g3 == 0;
        // The progress total adds frames, sounds and texts to the event count set during setup;
        // counters[1] counts handled events against it.
        counters[0] += needOutfits + soundsToLoad + g3;
        return false;
    }


    /**
     * Maps 1 to 5 onto 128 doubled each step (3 gives 512); any other flag gives -1.
     */
    private static int flagToSize(int flag) {
        int outfitIndex = -1;
        switch (flag) {
            case 1:
                outfitIndex = 128;
                break;
            case 2:
                outfitIndex = 256;
                break;
            case 3:
                outfitIndex = 512;
                break;
            case 4:
                outfitIndex = 1024;
                break;
            case 5:
                outfitIndex = 2048;
                break;
        }
        return outfitIndex;
    }


    /**
     * Loads the current screen again with event 4096 queued, which redoes the locale and both
     * links.
     */
    private static void enterSpecialScreenLoad() {
        loadScreen(flagMask, 4096, null);
    }


    /**
     * Loads the current screen again with no events queued.
     */
    private static void resetScreenLoad() {
        loadScreen(flagMask, 0, null);
    }


	// Drops the string index and closes an open string stream, before the index of another language is read.
	private static void closeLanguageData()
	{
		if (loadStream != null)
		{
			try
			{
				loadStream.close();
			}
			catch (Exception e) {}

			loadStream = null;
		}

		for (int i = 0; i < stringOffsets.length; i++)
			stringOffsets[i] = 0;
	}


	// Draws one line of text centred in the current area.
	static final void drawTextCentered(int fontIndex, String text, int anchor)
	{
		drawText(fontIndex, text, screenWidth >> 1, screenHeight >> 1, anchor);
	}

	// Seeded pseudo-random numbers (linear congruential). Effects reseed randomSeed (and the
	// world-map drawing animTicks) before drawing, so the same seed gives the same particles.
	static final void setRandomSeed(int seed) {
		randomSeed = seed;
	}


	// One step of the randomSeed sequence without using the value.
	static final void advanceRandom() {
		randomSeed = randomSeed * 1103515245 + 12345;
	}


	// 0..range-1 from the randomSeed sequence; 0 when range is not positive.
	static final int random(int range) {
		advanceRandom();
		return scaleRandom(randomSeed, range);
	}


	// Same generator on the animTicks seed used by the world-map and sparkle drawing.
	private static int nextRandom(int range) {
		animTicks = animTicks * 1103515245 + 12345;
		return scaleRandom(animTicks, range);
	}


	// Maps the top 31 bits of a seed onto 0..range-1 (the low LCG bits repeat too quickly).
	private static int scaleRandom(int seed, int range) {
		if (range <= 0)
			return 0;
		return (int) ((long) (seed >>> 1) * range >>> 31);
	}


	// Length of the vector (dx, dy), rounded down.
	static final int distance(int dx, int dy) {
		return isqrt(dx * dx + dy * dy);
	}


	// A rectangle packed as four signed 16-bit fields, x in the top bits, then y, width, height;
	// for example (0, 20, 320, 21) is 85920317461L.
	private static long packRect(int x, int y, int width, int height) {
		return (long) (x & 0xFFFF) << 48 | (long) (y & 0xFFFF) << 32 | (long) (width & 0xFFFF) << 16 | height & 0xFFFF;
	}


	private static int unpackWidth(long rect) {
		return (short) (rect >> 16);
	}


	// Layout areas. clipStack is a stack that paintScreen starts with the logical screen size
	// (320, 240). Each push adds {x, y, clip x<<16|y, clip w<<16|h, width, height} in logical
	// screen coordinates; the clip is the area cut to the enclosing one. Until the matching
	// popTransform, screenGraphics is translated to the area's top-left corner and clipped to it,
	// and screenWidth/screenHeight hold its size. The rectangle is packed as by packRect and moved
	// by (dx, dy).
	static final void pushTransform(long rect, int dx, int dy) {
		int x = (short) (rect >> 48) + dx;
		int y = (short) (rect >> 32) + dy;
		int width = (short) (rect >> 16);
		int height = (short) rect;
		int left = 0;
		int top = 0;
		int right = clipStack[0];
		int bottom = clipStack[1];
		if (stackTop >= 6) {
			left = clipStack[stackTop - 4] >> 16;
			top = clipStack[stackTop - 4] & 0xFFFF;
			right = left + (clipStack[stackTop - 3] >>> 16);
			bottom = top + (clipStack[stackTop - 3] & 0xFFFF);
		}
		left = max(left, x);
		top = max(top, y);
		right = max(left, min(right, x + width));
		bottom = max(top, min(bottom, y + height));
		clipStack[stackTop++] = x;
		clipStack[stackTop++] = y;
		clipStack[stackTop++] = left << 16 | top;
		clipStack[stackTop++] = right - left << 16 | bottom - top;
		clipStack[stackTop++] = screenWidth = width;
		clipStack[stackTop++] = screenHeight = height;
		applyArea();
	}


	// Returns to the enclosing layout area.
	static final void popTransform() {
		stackTop -= 6;
		screenWidth = clipStack[stackTop - 2];
		screenHeight = clipStack[stackTop - 1];
		applyArea();
	}


	// Translates and clips screenGraphics to the top layout area. originX and originY hold
	// the current translation (paintScreen resets them to 0 with the stack).
	private static void applyArea() {
		int x = 0;
		int y = 0;
		int clipXY = 0;
		int clipWH = clipStack[0] << 16 | clipStack[1];
		if (stackTop >= 6) {
			x = clipStack[stackTop - 6];
			y = clipStack[stackTop - 5];
			clipXY = clipStack[stackTop - 4];
			clipWH = clipStack[stackTop - 3];
		}
		Graphics g = screenGraphics;
		g.translate(x - originX, y - originY);
		originX = x;
		originY = y;
		g.setClip((clipXY >> 16) - x, (clipXY & 0xFFFF) - y, clipWH >>> 16, clipWH & 0xFFFF);
	}

	/*
	 * Screen-command interpreter. Data layout in /db (see resources.md 3.1):
	 *
	 * Table 1 - actions, one row per (screen, action); rows are scanned in order, first match wins.
	 *   col 0 (1 byte)  screen id; 255 = any screen (checked after the screen's own rows)
	 *   col 1 (2 bytes) action id (signed): -12..-1 keys, 64.. events (64 timeout, 65 any key...),
	 *                   others are soft-key/menu ids that are also label ids (lookupString)
	 *   col 2 (4 bytes) value: condition (bits 0-7) | command (bits 8-15) | argument (bits 16-31)
	 *   col 3 (1 byte)  binding: -1 none, 0..5 soft-key slot in softKeyActions (only while the
	 *                   condition holds), 6 = menu entry (label and value = action id)
	 * Table 2 - commands, row = command id 1..255 (row 0 unused; command 0 does nothing)
	 *   col 0 (1 byte)  operation (CMD_*), col 1 (4 bytes) parameter
	 * Argument of an action: 0 = nothing, n > 0 = open screen n, n < 0 = run command -n.
	 * Condition byte: bits 0-6 a flag (COND_*), bit 7 negates it; 0 = always.
	 */
	private static final int CMD_BACK = 2;		// back along backRoute
	private static final int CMD_LOAD = 3;		// loadScreen(p & 0xffff, p >>> 16, null), run each frame
	private static final int CMD_QUIT = 4;
	private static final int CMD_SCROLL = 7;	// text layer: p > 0 down, p < 0 up
	private static final int CMD_SELECT = 8;	// run the action of the current menu entry
	private static final int CMD_LINK = 9;		// p 0 = game link, 1 = free content link
	private static final int CMD_LANGUAGE_STEP = 10;	// setLanguage(languageIndex + p)
	private static final int CMD_LANGUAGE_SET = 11;	// changeLanguage(languageIndex)
	private static final int CMD_RESTORE_LANGUAGE = 13;	// the language saved in susila, if any
	private static final int CMD_CALL = 14;	// run game routine p (CALL_*)

	private static final int CALL_LANGUAGE_REGISTER = 1;	// the language list starts on the current one
	private static final int CALL_LINKS = 2;	// read the JAD's game and free content links
	private static final int CALL_TITLE_MUSIC = 3;
	private static final int CALL_MODE_MUSIC = 4;
	private static final int CALL_VOLUME = 5;	// left/right on the volume entry
	private static final int CALL_FORCE_RELOAD = 6;	// the next load reads everything again
	private static final int CALL_WORLDS = 7;	// the opponents per world, for the select screens
	private static final int CALL_BATTLE_SELECTED = 8;	// a battle against the opponent chosen on 33
	private static final int CALL_BATTLE_FRAME = 9;	// one battle step (screens 6, 11, 21, 23)
	private static final int CALL_BATTLE_OVER = 10;	// the loser falls on screen 23
	private static final int CALL_BATTLE_END = 11;	// the profile is saved, no battle to continue
	private static final int CALL_NO_MODE = 12;	// back on the menus, no game running
	private static final int CALL_STOP_MUSIC = 13;	// loadScreen waits while music plays
	private static final int CALL_NEW_GAME = 14;	// a fresh profile, saved; the old game's battle dropped
	private static final int CALL_WORLD = 15;	// the world map of world currentWorld, from its start
	private static final int CALL_WORLD_RETURN = 16;	// back on the map after a station's battle
	private static final int CALL_WORLD_WALK = 17;	// one frame of walking (screen 9)
	private static final int CALL_WORLD_VIEW = 18;	// one frame of the map's other screens
	private static final int CALL_STATION_BATTLE = 19;	// the battle of the station the player is at
	private static final int CALL_WORLD_DONE = 20;	// the next world opens
	private static final int CALL_STATION = 21;	// the station the player is at is chosen
	private static final int CALL_WORLD_CONTINUE = 22;	// the world map where the player left it
	private static final int CALL_OWN_LIST = 23;	// the lists show the player's own items
	private static final int CALL_SHOP_CHOICE = 24;	// the shop's recipes or challenges for sale
	private static final int CALL_LIST_ENTER = 25;	// a recipe or challenge list opens
	private static final int CALL_LIST_FRAME = 26;	// its category and row follow the keys
	private static final int CALL_BUY_RECIPE = 27;
	private static final int CALL_BUY_CHALLENGE = 28;
	private static final int CALL_CHALLENGE = 29;	// the chosen challenge is played
	private static final int CALL_TEXT_DONE = 30;	// back on the board from a text screen
	private static final int CALL_TIMED = 31;	// the next battle chosen is the timed one
	private static final int CALL_TUTORIAL_ENTRY = 32;	// /tutorialdata entry 0 is the one to load
	private static final int CALL_TUTORIAL = 33;	// the tutorial's boards, then its battle
	private static final int CALL_RESUME = 34;	// the battle loaded from susisusigf goes on
	private static final int CALL_DROP_BATTLE = 35;	// no battle in progress to continue
	private static final int CALL_SAVE_PROFILE = 36;
	private static final int CALL_BONUS = 37;	// the world's end: the hook and line round
	private static final int CALL_BONUS_KEY = 38;	// pull the line, or end the round

	// The battle chosen on the select screens is the timed variant (mode 4).
	private static boolean timedBattle;

	private static final int COND_LANGUAGE = 1;
	private static final int COND_SAVED_GAME = 2;
	private static final int COND_GAME_LINK = 7;
	private static final int COND_FREE_CONTENT = 8;
	private static final int COND_UNLOCKED = 10;	// the battle won a recipe or a challenge
	private static final int COND_AT_STATION = 11;	// the player stands at a station not yet done
	private static final int COND_QUEST = 12;	// the battle is a station's
	private static final int COND_OWN_ITEMS = 13;	// the list shows the player's items, not empty
	private static final int COND_SHOP_ITEMS = 14;	// the list shows items for sale, not empty
	private static final int COND_AFFORD = 15;	// in the shop, the gold pays for the item on screen
	private static final int COND_CHALLENGE = 16;	// the battle is a challenge
	private static final int COND_MESSAGE = 17;	// a battle text waits (showTextScreen)
	private static final int COND_CAN_SAVE = 18;	// the battle waits for the player's move
	private static final int COND_BONUS = 19;	// the hook and line round runs


	private static void applyCommand(int cmd) {
		if (cmd == 0)
			return;
		int p = readPackedValue(2, cmd, 1);
		switch (readPackedValue(2, cmd, 0)) {
			case CMD_BACK: {
				int back = backRoute[screenId];
				if (back != 0)
					openPage(back, true);
				break;
			}
			case CMD_LOAD:
				loadScreen(p & 0xffff, p >>> 16, null);
				break;
			case CMD_QUIT:
				instance.destroyApp(true);
				instance.notifyDestroyed();
				break;
			case CMD_SCROLL:
				if (Control.scrollCurrent(p))
					refreshSoftKeys();
				break;
			case CMD_SELECT:
				if (menuSize > 0)
					handleAction(getMenuAction(listIndices[screenId]));
				break;
			case CMD_LINK:
				if (p == 0) {
					try {
						resultType = openPlatformUrl(gameUrl);
					} catch (Exception e) {
					}
				} else {
					loadFreeContent();
				}
				break;
			case CMD_LANGUAGE_STEP:
				setLanguage(languageIndex + p);
				requestRedraw(false);
				break;
			case CMD_LANGUAGE_SET:
				instance.changeLanguage(languageIndex);
				break;
			case CMD_CALL:
				callRoutine(p);
				break;
			case CMD_RESTORE_LANGUAGE:
				languageIndex = -1;
				loadSaveRecord("la");
				if (languageIndex >= 0) {
					setLanguage(languageIndex);
				} else {
					// First run: the picker starts on the phone's language, nothing chosen yet.
					detectLanguage();
					currentLocale = null;
					if (languageIndex < 0)
						languageIndex = 0;
				}
				break;
		}
	}


	private static void callRoutine(int routine) {
		switch (routine) {
			case CALL_LANGUAGE_REGISTER:
				instance.selectCurrentLanguage();
				break;
			case CALL_LINKS:
				readGameLink();
				readFreeContentLink();
				break;
			case CALL_TITLE_MUSIC:
				instance.startTitleMusic();
				break;
			case CALL_MODE_MUSIC:
				playModeMusic();
				break;
			case CALL_VOLUME:
				handleMenuSelect();
				break;
			case CALL_FORCE_RELOAD:
				forceReload = true;
				break;
			case CALL_WORLDS:
				countWorldOpponents();
				break;
			case CALL_BATTLE_SELECTED:
				// A battle from the select screens: free (1) or timed (4).
				gameMode = timedBattle ? 4 : 1;
				startBattle(opponentsBefore(worldChoice) + opponentChoice);
				break;
			case CALL_BATTLE_FRAME:
				battleFrame();
				break;
			case CALL_BATTLE_OVER:
				playerLost = !battleWon;
				break;
			case CALL_BATTLE_END:
				saveRecord("gd");
				dropSavedBattle();
				break;
			case CALL_RESUME:
				// The saved battle names its opponent (stationOpponent) and, for a station, its cell.
				gameMode = stationColumn >= 0 ? 2 : 1;
				stationRow = stationOpponent;
				startBattle(stationOpponent);
				break;
			case CALL_DROP_BATTLE:
				dropSavedBattle();
				break;
			case CALL_SAVE_PROFILE:
				saveRecord("gd");
				break;
			case CALL_BONUS:
				startBonusRound();
				refreshSoftKeys();
				break;
			case CALL_BONUS_KEY:
				// While the line waits for a bite, fire pulls it; once the result shows, the
				// round ends (handleGameState: slot 79).
				if (bonusState == 3)
					pullLine();
				else if (bonusState == 7)
					handleGameState();
				break;
			case CALL_NO_MODE:
				gameMode = idleTicks = 0;
				timedBattle = false;
				tutorialStep = -1;
				break;
			case CALL_TIMED:
				timedBattle = true;
				break;
			case CALL_TUTORIAL_ENTRY:
				levelIndex = 1;
				break;
			case CALL_TUTORIAL:
				// The intro: from here on the gold counter shows, once the tutorial unlocks gold.
				startIntro();
				gameMode = 1;
				startBattle(0);
				tutorialStep = 0;
				tutorialSolved = false;
				layOutTutorialBoard(0);
				startTextSequence(1);
				break;
			case CALL_STOP_MUSIC:
				stopMusic(500);
				break;
			case CALL_NEW_GAME:
				resetGameState();
				saveRecord("gd");
				dropSavedBattle();
				break;
			case CALL_WORLD:
				enterWorld(0);
				break;
			case CALL_WORLD_RETURN:
				// A won battle marks its station done.
				if (battleWon)
					stationsDone[stationColumn] = true;
				saveRecord("gd");
				enterWorld(savedMapX);
				break;
			case CALL_WORLD_WALK: {
				boolean atStation = checkCondition(COND_AT_STATION);
				// The camera comes back down to the ground (the arrival, screen 8, raised it).
				mapCameraTargetY = 0;
				if (bonusRoundActive)
					instance.updateBonus();
				else
					updatePlay();
				offsetYB = hudY;
				// The station's soft key comes and goes with the station under the player.
				if (checkCondition(COND_AT_STATION) != atStation)
					refreshSoftKeys();
				requestRedraw(false);
				break;
			}
			case CALL_WORLD_VIEW:
				updateIdle();
				offsetYB = hudY;
				requestRedraw(false);
				break;
			case CALL_STATION:
				savedMapX = effectX[playerSlot] >> 12;
				stationRow = stationOpponent;
				break;
			case CALL_STATION_BATTLE:
				gameMode = 2;
				startBattle(stationRow);
				break;
			case CALL_WORLD_CONTINUE:
				enterWorld(savedMapX);
				break;
			case CALL_TEXT_DONE:
				messageLocked = false;
				advanceTextSequence();
				break;
			case CALL_OWN_LIST:
				forSale = false;
				break;
			case CALL_SHOP_CHOICE:
				forSale = true;
				openPage(shopChoice == 0 ? 86 : 16, false);
				break;
			case CALL_LIST_ENTER:
				listSelection = 0;
				rebuildList();
				break;
			case CALL_LIST_FRAME:
				updateScroll();
				if (readRegister() != listCategory) {
					listSelection = 0;
					rebuildList();
				}
				break;
			case CALL_BUY_RECIPE:
				buyRecipe();
				saveRecord("gd");
				break;
			case CALL_BUY_CHALLENGE: {
				gold -= shopPrice();
				unlockChallenge(listIds[listSelection], true);
				saveRecord("gd");
				break;
			}
			case CALL_CHALLENGE: {
				int item = listIds[listSelection];
				gameMode = 3;
				startBattle((challengeOpponents[item] > 0 ? challengeOpponents[item] - 1 : item) % opponentCount);
				playedChallenge = item;
				challengeMoves = 0;
				idleTicks = 1;
				// The first challenge explains itself (texts 321, 322); then its goal line shows.
				if (!challengeIntroShown)
					startTextSequence(2);
				break;
			}
			case CALL_WORLD_DONE:
				endBonusRound();
				if (currentWorld < countWorldOpponents() - 1)
					currentWorld++;
				// Leaving the map (save_profile) saves the next world's start.
				savedMapX = 0;
				break;
		}
	}


	// worldOpponentCounts[w] = the opponents of world w: its stations, the non-zero bytes of the raw
	// column list of its /metaleveldata entry (after the 20-byte head and three lists of N).
	// Returns the number of worlds.
	private static int countWorldOpponents() {
		int w = 0;
		for (; w < 15 && readResourceEntry("/metaleveldata", w, false) != 0; w++) {
			int n = readBuffer[19];
			worldOpponentCounts[w] = 0;
			for (int i = 0; i < n; i++) {
				if (readBuffer[20 + 3 * n + i] != 0)
					worldOpponentCounts[w]++;
			}
		}
		return w;
	}


	private static void dropSavedBattle() {
		try {
			RecordStore.deleteRecordStore("susisusigf");
		} catch (Exception e) {
		}
		savedBattleLoaded = false;
	}


	// The category shown by the list of screen 16 (challenges) or 86 (recipes).
	private static int listCategory;

	// Fills the list of the current screen for its category (the register).
	private static void rebuildList() {
		listCategory = readRegister();
		if (screenId == 16)
			buildChallengeList();
		else
			buildRecipeList();
		listSelection = max(0, min(listSelection, listCount - 1));
		refreshSoftKeys();
	}


	// The price of the item on screen: a challenge (19) or a recipe.
	private static int shopPrice() {
		int item = listIds[listSelection];
		return screenId == 19 ? 50 + 25 * item : getRecipePrice(item);
	}


	// The world map of the loaded /metaleveldata entry (currentWorld), the player at x (whole
	// units; 0 = the start, with the walk-in). Screen 8 shows the world's arrival first.
	private static void enterWorld(int x) {
		gameMode = 5;
		lastCell = worldColumnCount;
		phaseMessageId = metaEndIndex;
		screenHeightB = screenHeight2 = defaultRow = 240;
		bgColorA = skyBottomColor;
		bgColorB = colorC;
		// The arrival (screen 8) singles out no station.
		selectedEffect = -1;
		resumeX = x;
		prepareGame();
		initLevel();
		trackEnd = worldWidth;
		finishMargin = startX;
		playModeMusic();
		openPage(x == 0 ? 8 : 9, false);
	}


	// Walking animation of the player (sprite 47): four frames, four ticks each, per animation
	// id, facing the last direction walked; a one-shot animation is released after one cycle.
	private static void updatePlayerSprite() {
		if (moveDirection != 0)
			facing = moveDirection;
		if (animId != animationState) {
			animId = animationState;
			animTickB = 0;
		}
		if (++animTickB >= 16) {
			animTickB = 0;
			animationHeld = false;
		}
		animFrame = (animId * 4 + (animTickB >> 2)) % 33;
	}


	// ---- battle --------------------------------------------------------------------------------
	// The turn state is battleState (setState): BATTLE_START before the first move, while the prompt
	// shows; 21 the first move is asked for; 8 / 7 the player's / the opponent's turn begins; 0 the
	// player chooses a slide; 3 (1 in a challenge) the player's slide; 2 the opponent shows its
	// slide, 4 makes it; BATTLE_SETTLE the runs are cleared and the board refills until none is
	// left, then a completed recipe is cast and the turn passes (nextTurn); 12 and 22 (set
	// by recipe effects) settle too; 16 rebuilds the board, 17 after reweighting the tiles.
	private static final int BATTLE_START = -1;
	private static final int BATTLE_SETTLE = 5;

	// The battle was continued from susisusigf and waits for its first move.
	private static boolean resumedBattle;
	// The battle could be left and saved when its soft keys were last set.
	private static boolean canLeave;

	/** Sets up a battle against opponent k of /demondata and shows its intro (screen 6). */
	private static void startBattle(int k) {
		// locked: the battle was loaded from susisusigf and goes on where it was saved.
		boolean resume = savedBattleLoaded;
		startGame();
		battleOpponent = k;
		opponentLevel = opponentLevels[k];
		opponentElementCount = 0;
		for (int i = 0; i < 3; i++) {
			if (opponentElements[k][i] > 0)
				opponentElementCount++;
		}
		setOpponentHp(0, hpForLevel(opponentLevel));
		playerMaxHp = hpForLevel(playerLevel);
		if (!resume)
			playerHp = playerMaxHp;
		playerEnergyCap = opponentMaxHp;
		opponentEnergyCap = playerMaxHp;
		goldReward = goldRewardForLevel(opponentLevel);
		xpReward = xpRewardForLevel(opponentLevel);
		playerAttackFactor = opponentAttackFactor = 1;
		if (!resume) {
			xpLevel = goldLevel = 0;
			xpLevelCounter = goldLevelCounter = levelThresholds[0];
			playerMoves = opponentMoves = 0;
			playersTurn = false;
			recipeSlotCount = min(3, countKnownRecipes(-1));
			for (int i = 0; i < 3; i++)
				slotRecipes[i] = -1;
			// The saved battle (susisusigf) names its opponent and station.
			if (gameMode != 2) {
				stationOpponent = k;
				stationColumn = -1;
			}
		}
		battleOver = battleWon = messageLocked = gameOver = pendingState = false;
		selectMode = panelShown = isGameActive = false;
		pinnedPiece = wonRecipe = wonChallenge = -1;
		cursorCol = cursorRow = 3;
		targetCell = 24;
		slideDx = slideDy = 0;
		runCount = moveCount = flashRequest = 0;
		elementAngle = elementTargetAngle = introProgress = 0;
		messageTexts[0] = messageTexts[1] = null;
		fillRecipeSlots(false);
		setSlotModes(false, false, false);
		buildBoardView();
		updateCamera();
		for (int i = 0; i < 49; i++) {
			int type = (byte) board[i];
			// The cells' slots were freed with the last battle: pieces are placed anew.
			board[i] = -1 << 8;
			if (resume && type > 0)
				placeTile((byte) type, i % 7, i / 7, true);
		}
		if (!resume)
			processCells((byte) 127, (byte) 127, true, true, -1, false);
		savedBattleLoaded = false;
		resumedBattle = resume;
		showPlayer = showOpponent = showPointer = showXpCounter = true;
		showGoldCounter = goldUnlocked;
		showSelection = false;
		showPrompt = true;
		previousBattleState = battleState = BATTLE_START;
		lastActionTime = gameTimer.getElapsed();
		openPage(6, false);
	}


	// The board's 61 points in 1/1024 units around the origin: the rim's four corners (top left,
	// top right, bottom left, bottom right), the same four 8 units below, the play area's corners,
	// then the 49 cell centres row by row. Cells are 18 units square.
	private static void buildBoardView() {
		cellWidth = cellHeight = 18 << 10;
		boardOriginX = boardOriginY = -(7 * cellWidth) / 2;
		boardOriginZ = 0;
		boardOffsetX = 190;
		boardOffsetY = boardRestY = 120;
		baselineY = 176;
		int rim = cellWidth >> 2;
		int left = boardOriginX, top = boardOriginY, right = left + 7 * cellWidth, bottom = top + 7 * cellHeight;
		for (int i = 0; i < 4; i++) {
			int x = (i & 1) == 0 ? left - rim : right + rim;
			int y = (i & 2) == 0 ? top - rim : bottom + rim;
			setVertex(i, x, y, boardOriginZ);
			setVertex(i + 4, x, y, boardOriginZ + (8 << 10));
			setVertex(i + 8, (i & 1) == 0 ? left : right, (i & 2) == 0 ? top : bottom, boardOriginZ - 1);
		}
		for (int row = 0; row < 7; row++) {
			for (int column = 0; column < 7; column++) {
				setVertex(12 + row * 7 + column, left + column * cellWidth + (cellWidth >> 1),
						top + row * cellHeight + (cellHeight >> 1), boardOriginZ);
			}
		}
	}


	/** The per-frame command of the battle screens. */
	private static void battleFrame() {
		gameTimer.update();
		animTick++;
		updateTimers();
		updateCamera();
		if (screenId != 6 && introProgress < 1024)
			introProgress = 1024;
		// requestFlash's request: the bar of the side that was hit flashes.
		if (flashRequest == 1)
			opponentFlash = flashTime;
		else if (flashRequest == 2)
			playerFlash = flashTime;
		flashRequest = 0;
		cursorUnflipped = playersTurn;
		if (screenId == 21 && !battleOver) {
			if (battleState == BATTLE_START) {
				handleInput(true);
			} else if (battleState == 0) {
				if (isChallenge() && opponentHp <= 0) {
					endChallenge();
				} else if (isTimedBattle() && opponentHp <= 0) {
					// The timed battle goes on against a stronger opponent.
					timedWins++;
					setOpponentHp(0, hpForLevel(++opponentLevel));
				} else if (isTimedBattle() && isTimedOut()) {
					endTimedBattle();
				} else {
					handleInput(false);
				}
			} else if (timer.getElapsed() >= transitionEnd) {
				stepBattle();
			}
		}
		// The soft key that leaves (and saves) the battle shows while the player may move.
		if (checkCondition(COND_CAN_SAVE) != canLeave) {
			canLeave = !canLeave;
			refreshSoftKeys();
		}
		// Set again while a recipe's tab slides in (drawSlot); the move timer waits for it.
		changed = false;
		requestRedraw(false);
	}


	// The tutorial's board (an index into tutorialBoards, the boards of /tutorialdata), or -1; whether
	// the last move on it made a run.
	private static int tutorialStep = -1;
	private static boolean tutorialSolved;

	// After each move of the tutorial the player moves again: a solved board unlocks its step
	// (unlockTutorialStep 1-5) and the next board is laid out, an unsolved one is laid out again.
	// After the last board the tutorial's battle proper begins.
	private static void nextTutorialBoard() {
		if (tutorialSolved) {
			tutorialSolved = false;
			unlockTutorialStep(++tutorialStep);
			recipeSlotCount = min(3, countKnownRecipes(-1));
			fillRecipeSlots(false);
			// The attack board explains itself (texts 321, 322).
			if (tutorialStep == 1) {
				startTextSequence(2);
				advanceTextSequence();
			}
		}
		if (tutorialStep < tutorialBoardCount) {
			layOutTutorialBoard(tutorialStep);
			setState(8, 250);
		} else {
			while (tutorialStep < 5)
				unlockTutorialStep(++tutorialStep);
			tutorialStep = -1;
			processCells((byte) 127, (byte) 127, true, true, -1, true);
			nextTurn(false);
		}
	}


	// A challenge (mode 3) ends when its opponent is beaten: the fewest moves are its best, and
	// meeting the target the first time earns its reward.
	private static void endChallenge() {
		int item = playedChallenge;
		boolean wasReady = isChallengeBeaten(item);
		if (challengeBests[item] == -1 || challengeMoves < challengeBests[item])
			challengeBests[item] = (byte) min(challengeMoves, 127);
		xpEarned = isChallengeBeaten(item) && !wasReady ? getChallengeReward(item) : 0;
		if (xpEarned > 0) {
			experience += xpEarned;
			showHint = updateLevel();
		}
		finishBattle(isChallengeBeaten(item));
	}


	// The timed battle (mode 4) ends when no move comes for 15 seconds: each opponent beaten
	// before that pays its gold and XP.
	private static void endTimedBattle() {
		goldEarned = goldReward * timedWins;
		xpEarned = xpReward * timedWins;
		if (goldUnlocked)
			gold += goldEarned;
		experience += xpEarned;
		showHint = updateLevel();
		finishBattle(timedWins > 0);
	}


	// Won or lost: the text shows, the result screen follows (slot 67).
	private static void finishBattle(boolean won) {
		battleWon = won;
		resultStep = 0;
		nextStepTime = timer.getElapsed() + 300;
		showMessage(getString(won ? 242 : 243), 0, 3000, true);
		battleOver = true;
		queueBattleEnd();
	}


	private static void stepBattle() {
		switch (battleState) {
			case 21:
				showPrompt = false;
				if (resumedBattle) {
					// A battle is saved on the player's turn, which goes on.
					resumedBattle = false;
					setState(8, 100);
					break;
				}
				// The first move: nextTurn hands it to the player.
				playersTurn = false;
				if (isTimedBattle())
					restartIdleClock();
				nextTurn(true);
				break;
			case 8:
				buildPaths(false);
				if (moveCount == 0) {
					setState(16, 0);
				} else {
					lastActionTime = gameTimer.getElapsed();
					setState(0, 0);
				}
				break;
			case 7: {
				buildPaths(false);
				if (moveCount == 0) {
					setState(16, 0);
					break;
				}
				sortIndices();
				int move = order[0];
				cursorCol = moveCols[move];
				cursorRow = moveRows[move];
				slideDx = moveDirX[move];
				slideDy = moveDirY[move];
				targetCell = cursorRow * 7 + cursorCol;
				effectCounters[getTileSlot(cursorCol, cursorRow)] = 10;
				setState(2, 700);
				break;
			}
			case 2:
				backupBoard();
				setState(4, 0);
				break;
			case 1:
				// A challenge counts the player's moves.
				challengeMoves++;
				// fall through
			case 3:
			case 4:
				slideLine();
				setState(BATTLE_SETTLE, 250);
				break;
			case 17:
				reweightTiles();
				// fall through
			case 16:
				slideDx = slideDy = 0;
				processCells((byte) 127, (byte) 127, true, true, -1, true);
				setState(BATTLE_SETTLE, 250);
				break;
			default:
				if (countAllRuns() > 0) {
					tutorialSolved = true;
					applyMatches();
					shiftBoard(slideDx, slideDy);
					refillBoard(true, false, false);
					setState(BATTLE_SETTLE, 250);
				} else if (tutorialStep >= 0) {
					nextTutorialBoard();
				} else if (!castRecipe()) {
					// The mover spends two moves; each extra move showExtraMoves gave keeps the turn.
					if (playersTurn)
						playerMoves -= 2;
					else
						opponentMoves -= 2;
					nextTurn(false);
				} else if (battleState == BATTLE_SETTLE || battleState == 12 || battleState == 22) {
					setState(BATTLE_SETTLE, 250);
				}
				break;
		}
	}


	// The tile at the cursor is lifted, its row (or column) closes the gap in the slide's
	// direction and the tile goes back in at that end.
	private static void slideLine() {
		int cell = getCell(cursorCol, cursorRow);
		resetTile(cursorCol, cursorRow);
		if (slideDx != 0)
			shiftRow(cursorRow, slideDx);
		else
			shiftColumn(cursorCol, slideDy);
		setCellAtEdge(cell, cursorCol, cursorRow, slideDx, slideDy);
	}


	// Casts the first completed recipe for the side whose turn it is; true if one was cast.
	private static boolean castRecipe() {
		for (int i = 0; i < recipeSlotCount; i++) {
			if (slotRecipes[i] != -1 && isRecipeReady(i)) {
				castSlot = i;
				showInfo(slotRecipes[i]);
				slotRecipes[i] = -1;
				fillRecipeSlots(false);
				return true;
			}
		}
		return false;
	}


	// Effects 17-19 share the colour tiles (types 1-4) and the others (5-7) in the ratio
	// leftWeight : rightWeight, keeping each group's own proportions.
	private static void reweightTiles() {
		int low = 0, high = 0;
		for (int i = 0; i < 7; i++) {
			if (i < 4)
				low += tileWeights[i];
			else
				high += tileWeights[i];
		}
		int total = low + high;
		int newLow = total * leftWeight / (leftWeight + rightWeight);
		int sum = 0;
		for (int i = 0; i < 7; i++) {
			tileWeights[i] = (byte) (i < 4 ? tileWeights[i] * newLow / max(1, low) : tileWeights[i] * (total - newLow) / max(1, high));
			sum += tileWeights[i];
		}
		tileWeights[0] += total - sum;
	}


	/** Runs an action's argument; true when it did something. */
	private static boolean handleCommand(int arg) {
		if (arg > 0) {
			openPage(arg, false);
		} else if (arg < 0) {
			applyCommand(-arg);
		} else {
			return false;
		}
		return true;
	}


	private static boolean checkCondition(int cond) {
		boolean result;
		switch (cond & 0x7f) {
			case 0:
				result = true;
				break;
			case COND_LANGUAGE:
				result = currentLocale != null;
				break;
			case COND_SAVED_GAME:
				result = hasSaveData();
				break;
			case COND_GAME_LINK:
				result = gameLinkEnabled;
				break;
			case COND_FREE_CONTENT:
				result = freeContentEnabled;
				break;
			case COND_UNLOCKED:
				result = wonRecipe >= 0 || wonChallenge >= 0;
				break;
			case COND_AT_STATION:
				// findStation finds the station under the player (stationOpponent) and its row.
				result = stationOpponent != -1 && modeIndex == 1;
				break;
			case COND_QUEST:
				result = gameMode == 2;
				break;
			case COND_OWN_ITEMS:
				result = !forSale && listCount > 0;
				break;
			case COND_SHOP_ITEMS:
				result = forSale && listCount > 0;
				break;
			case COND_AFFORD:
				result = forSale && gold >= shopPrice();
				break;
			case COND_CHALLENGE:
				result = gameMode == 3;
				break;
			case COND_MESSAGE:
				result = messageLocked;
				break;
			case COND_BONUS:
				result = bonusRoundActive;
				break;
			case COND_CAN_SAVE:
				result = battleState == 0 && playersTurn && !battleOver && tutorialStep < 0 && (gameMode == 1 || gameMode == 2);
				break;
			default:
				result = false;
				break;
		}
		return (cond & 0x80) != 0 ? !result : result;
	}


	/**
	 * Value (table 1 col 2) of the first row for action act whose condition holds, the current
	 * screen's rows before those for any screen; else the value of a failing row, or 0 if none.
	 */
	private static int findActionValue(int act) {
		int rows = rowCounts[1] & 0xffff;
		int failed = 0;
		for (int pass = 0; pass < 2; pass++) {
			for (int r = 0; r < rows; r++) {
				if (readPackedValue(1, r, 1) != act
						|| (readPackedValue(1, r, 0) & 0xff) != (pass == 0 ? screenId : 255))
					continue;
				int value = readPackedValue(1, r, 2);
				if (checkCondition(value & 0xff))
					return value;
				failed = value;
			}
		}
		return failed;
	}


	/** Fills the soft keys (softKeyActions) and menu entries of the current screen from table 1. */
	private static void loadSoftKeysAndMenu() {
		clearSoftKeysAndMenu();
		int rows = rowCounts[1] & 0xffff;
		int count = 0;
		for (int pass = 0; pass < 2; pass++) {
			for (int r = 0; r < rows; r++) {
				int screen = readPackedValue(1, r, 0) & 0xff;
				// The screen's own rows go first, then the rows for any screen.
				if (screen != (pass == 0 ? screenId : 255))
					continue;
				int key = readPackedValue(1, r, 3);
				if (key < 0 || !checkCondition(readPackedValue(1, r, 2) & 0xff))
					continue;
				int act = readPackedValue(1, r, 1);
				if (key < 6) {
					if (softKeyActions[key] == -128)
						softKeyActions[key] = act;
				} else if (pass == 0 && count < menuActions.length) {
					menuActions[count++] = act;
				}
			}
		}
		menuSize = count;
	}


	/** Clears the soft keys and menu entries. */
	private static void clearSoftKeysAndMenu() {
		if (softKeyActions == null) {
			softKeyActions = new int[6];
			menuActions = new int[16];
		}
		for (int i = 0; i < softKeyActions.length; i++)
			softKeyActions[i] = -128;
		menuSize = 0;
	}


	private static Item createItem() {
		return new Item(controls == null ? null : getActiveControl());
	}


	/** Soft keys depend on conditions: re-read them and redraw. */
	private static void refreshSoftKeys() {
		loadSoftKeysAndMenu();
		requestRedraw(false);
	}


	private static int getMapped(int table, int row) {
		return readPackedValue(table, row, 0);
	}


	/** Column col of the current station's row in table 11 (col 0 = getMapped). */
	private static int getStationSetting(int col) {
		return readPackedValue(11, stationRow, col);
	}


	/** Elapsed time clamped to 0..span. */
	private static int scaleProgress(int elapsed, int span) {
		if (elapsed < 0)
			return 0;
		return elapsed > span ? span : elapsed;
	}


	private static boolean hasSaveData() {
		try {
			RecordStore store = RecordStore.openRecordStore("susisusigf", false);
			boolean found = store.getNumRecords() > 0;
			store.closeRecordStore();
			return found;
		} catch (Exception e) {
			return false;
		}
	}


	/** True while this frame is a full redraw. */
	private static boolean isRedrawPending() {
		return fullRedraw;
	}


	/** Music jingle on channel 1 (event type 2). */
	private static void queueSound(int id, int volume, int fadeMs) {
		queueEvent(2, id, volume, fadeMs);
	}


	static final void onHide() {
		synchronized (lock) {
			pauseGame();
		}
	}


	static final void onShow() {
		synchronized (lock) {
			requestRedraw(true);
		}
		canvas.repaint();
	}


	// Set once the canvas reported a size change (a device that can rotate).
	private static boolean sizeNotified;


	static final void setSizeChanged(boolean changed) {
		if (changed) {
			sizeNotified = true;
			requestRedraw(true);
		}
	}


	/** Rotated to portrait: cover the game with the "rotate your display" text (labels[4]). */
	private static void drawRotateHint(Graphics g, int width, int height) {
		if (!sizeNotified || height <= width)
			return;
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		g.setFont(font);
		String text = getText(4);
		int y = 4;
		int start = 0;
		while (start < text.length()) {
			int end = start;
			int next = text.indexOf(' ', end + 1);
			// Take words while the line still fits.
			while (next != -1 && font.substringWidth(text, start, next - start) <= width - 8) {
				end = next;
				next = text.indexOf(' ', end + 1);
			}
			if (next == -1 && font.substringWidth(text, start, text.length() - start) <= width - 8)
				end = text.length();
			if (end == start)
				end = next == -1 ? text.length() : next;
			g.drawSubstring(text, start, end - start, width >> 1, y, Graphics.TOP | Graphics.HCENTER);
			y += font.getHeight();
			start = end + 1;
		}
	}


	/** No stored record: start from defaults. */
	private static void runCommand(String name) {
		if (name.equals("gd")) {
			resetGameState();
		} else if (name.equals("susigf")) {
			savedBattleLoaded = false;
		}
	}


	private static int openPlatformUrl(String url) throws Exception {
		if (url == null)
			return 0;
		// 1: the MIDlet must exit before the request is served.
		return instance.platformRequest(url) ? 1 : 0;
	}


	private static void clearAllSlots() {
		slotBits = new byte[117][8];
	}


	/** Releases every audio player (on exit). */
	private static void showScreen() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null)
				players[i].releasePlayer();
		}
	}

	// Fades out every track on channel 1 over fadeMs (id 63 matches any track).
	static final void stopMusic(int fadeMs)
	{
		queueEvent(5, 63, 0, fadeMs);
	}


	// Milliseconds since the current screen opened (openPage stores the start in screenStartTime).
	static final int getScreenTime()
	{
		return timer.getElapsed() - screenStartTime;
	}


	// Takes a free one of the 75 slots for an effect and returns its index, or -1 when all are used.
	// Positions are 12-bit fixed point; argX is the length of a code-31 effect.
	private static int addEffect(byte type, int x, int y, int argX, int argY, int arg, int counter, byte layer)
	{
		int slot = -1;
		for (int i = 0; i < 75; i++) {
			if (effectTypes[i] == -1) {
				slot = i;
				break;
			}
		}
		if (slot == -1) return -1;

		effectTypes[slot] = type;
		effectX[slot] = x;
		effectY[slot] = y;
		effectArgX[slot] = argX;
		effectArgY[slot] = argY;
		effectArgs[slot] = arg;
		effectCounters[slot] = counter;
		effectLayers[slot] = layer;
		effectStartTimes[slot] = gameTimer.getElapsed();
		effectDirty[slot] = true;
		// removeEffect drops this count again for codes of 30 and up.
		if (type >= 30) activeEffectCount++;
		if (dirtyTracking) effectsChanged = true;

		if (sortedQueue) {
			// The draw queue is kept sorted by y; freed entries (key 999999) sink to the end.
			for (int i = 0; i < 75; i++) {
				if (drawQueue[i] == -1) {
					drawQueue[i] = slot;
					drawDepths[i] = y;
					break;
				}
			}
			for (int i = 1; i < 75; i++) {
				int key = drawDepths[i];
				int id = drawQueue[i];
				int j;
				for (j = i - 1; j >= 0 && drawDepths[j] > key; j--) {
					drawDepths[j + 1] = drawDepths[j];
					drawQueue[j + 1] = drawQueue[j];
				}
				drawDepths[j + 1] = key;
				drawQueue[j + 1] = id;
			}
		}
		return slot;
	}


	// Damage pop-up: a code-3 slot shows -points rising for 1600 ms.
	private static void queueSimpleEvent(int x, int y, int points)
	{
		addEffect((byte) 3, x, y, points, 0, 0, 0, (byte) 0);
	}


	// Burst for a cleared tile of the given type. Attack tiles (5 and 9) send sparks to the side
	// that is hit: target two (the opponent) on the player's turn.
	private static void queueTimedEvent(int type, int x, int y)
	{
		int kind = type == 9 ? 5 : type;
		addEffect((byte) 31, x, y, 1000, kind, playersTurn ? 1 : 0, 0, (byte) 0);
	}


	// Slot drawn for a board tile: it glides to the cell's screen point, hopping on arrival when
	// animate is set. Returns the slot index, or -1.
	private static int addTileSlot(byte kind, int column, int row, boolean animate)
	{
		locateCell(column, row);
		int x = cellScreenX << 12;
		int y = cellScreenY << 12;
		return addEffect((byte) 1, x, y, x, y, kind, animate ? 10 : 0, (byte) 1);
	}


	// Puts the piece of a cell back on the cell's screen point.
	private static void updateCell(int column, int row)
	{
		int piece = getTileSlot(column, row);
		if (piece == -1) return;
		locateCell(column, row);
		effectX[piece] = cellScreenX << 12;
		effectY[piece] = cellScreenY << 12;
	}


	// Drawing modes of the effect slots: partial redraw of dirty slots, y-sorted draw queue, shadows.
	private static void setSlotModes(boolean trackDirty, boolean sortQueue, boolean shadows)
	{
		dirtyTracking = trackDirty;
		sortedQueue = sortQueue;
		shadowEnabled = shadows;
	}


	// Allocates the effect-slot arrays once, then frees every slot.
	private static void prepareGame()
	{
		if (effectTypes == null) {
			effectTypes = new byte[75];
			effectLayers = new byte[75];
			effectStartTimes = new int[75];
			effectX = new int[75];
			effectY = new int[75];
			effectArgX = new int[75];
			effectArgY = new int[75];
			effectArgs = new int[75];
			effectCounters = new int[75];
			effectDirty = new boolean[75];
			tileDirty = new boolean[75];
			drawQueue = new int[75];
			drawDepths = new int[75];
			for (int i = 0; i < 75; i++) effectTypes[i] = -1;
			activeEffectCount = 0;
		}
		clearDrawQueue();
		resetEffects();
	}


	// Queues a hint level; updatePlay takes it over once no hint is showing.
	private static void setHintStage(int stage)
	{
		queuedHint = stage;
	}


	// ---- world map walk, bonus mini-game, SceneRenderer state --------------------------

	// Written by SceneRenderer.drawHookAndLine: x of the line (where the cast's spray, effect 68, rises)
	// and of the swinging hook.
	static int lineX;
	static int hookX;
	// SceneRenderer.drawBackground: 0 none, 1 first splash done, 2 second splash done.
	static int effectStage;
	// SceneRenderer.drawBackground: vertical fade-out offset, 12-bit fixed point.
	static int fadeOffset;
	// The scale unit used throughout the scene code (24 px).
	static final int unitSize = 24;
	private static int transitionStart;
	private static int scrollTarget;
	// Last end cell (3 or 4) whose event fired; -1 once the player has left both ends.
	private static int cellEventLatch = -1;


	// Time in the current mini-game state (bonusState); negative while its start delay runs.
	static int bonusStateTime() {
		return gameTimer.getElapsed() - bonusStateEnd;
	}


	// Screen x of an object slot.
	static int getObjectX(int slot) {
		return (effectX[slot] - mapCameraX) >> 12;
	}


	// True when the resume point lies between the first and the last column.
	private static boolean isPlayerInBounds() {
		return resumeX >= leftLimit && resumeX <= rightLimit;
	}


	// Cell events of the walk: 0 every frame, 3 on the first cell, 4 on the last cell.
	// The end events act once per arrival.
	private static void onCellEvent(int event) {
		eventCountB++;
		switch (event) {
			case 0:
				if (currentCell != 0 && currentCell != lastCell) cellEventLatch = -1;
				break;
			case 4:
				if (cellEventLatch != 4) {
					cellEventLatch = 4;
					// all stations done: finish sequence (phase 4), else text 339
					handleGameState();
				}
				break;
			default:
				cellEventLatch = event;
				break;
		}
	}


	// Transitions last 500 ms of the game timer; out = towards black.
	private static void startTransition(boolean out) {
		transitionStart = timer.getElapsed();
	}


	private static boolean isTransitionDone() {
		return timer.getElapsed() - transitionStart >= 500;
	}


	// Moves the player to x (whole units) while the screen is black.
	private static void startScroll(int x) {
		scrollTarget = x << 12;
	}


	// Steps the player 16 units per call towards the scroll target; true on arrival.
	private static boolean isScrollDone() {
		int d = scrollTarget - effectX[playerSlot];
		if (abs(d) <= 16 << 12) {
			effectX[playerSlot] = scrollTarget;
			return true;
		}
		effectX[playerSlot] += d > 0 ? 16 << 12 : -(16 << 12);
		return false;
	}


	// Pushes a w x h drawing region at x, y of the enclosing area (ended by popTransform). The
	// packed rectangle holds only the size; the position goes in as the offset, so it may be
	// negative.
	private static void pushRegion(int x, int y, int w, int h) {
		if (stackTop >= 6) {
			x += clipStack[stackTop - 6];
			y += clipStack[stackTop - 5];
		}
		pushTransform(((long) (w & 0xffff) << 16) | (h & 0xffff), x, y);
	}


	// Fills the current region (screenWidth x screenHeight from its origin) with a colour.
	private static void fillRegion(int color) {
		screenGraphics.setColor(color);
		fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
	}


	// Shows text pendingPopup as a world-map text screen (slot 70), once.
	private static void showPendingPopup() {
		showMapText(-1, pendingPopup);
		pendingPopup = -1;
	}


	// Sets the player's animation. A looping one may be replaced at once; a one-shot stays held
	// until the sprite update clears animationHeld.
	private static void setPlayerAnimation(int id, boolean loop) {
		animationState = id;
		animationHeld = !loop;
	}

	// Splash (effect code 65) and ripple rings (effect code 66) where the drop or the hook meets the water; x is
	// 12-bit fixed point, the water line is fixed.
	static void spawnSplash(int x)
	{
		spawnSplash(x, 0);
	}

	static void spawnSplash(int x, int y)
	{
		addEffect((byte) 65, x, y, 0, 0, 0, 0, (byte) 0);
	}

	static void spawnRipple(int x, int y)
	{
		addEffect((byte) 66, x, y, 0, 0, 0, 0, (byte) 0);
	}

	// Base notes (12-bit fixed point MIDI notes) of the hook's swing tick, and the rise per pixel of distance.
	static int[] soundTable = { 72 << 12 };
	static int soundIndex;
	static int soundStep = 1;

	// A short tone at a fixed-point MIDI note, on the effects channel's terms: silent while music is off.
	static void playSound(int note)
	{
		if (!isChannelEnabled())
			return;
		try
		{
			javax.microedition.media.Manager.playTone(min(127, note >> 12), 40, 25 * getChannelLevel(1));
		}
		catch (Exception e) {}
	}
}
