/*
 * Runs a MIDP full-screen game shell. The constructor starts one background thread that loops in
 * frames of about 100 ms. Each frame moves through splash, staged loading, language switching,
 * menus or play, handles the keys queued by keyPressed and keyReleased, and then calls repaint.
 * Menus are a tree of nodes read from the "mu" parameter array into parallel static arrays:
 * dispatchKey and handleAction turn mapped key codes into node moves and setting changes, and
 * paintMenu draws the current node from the same arrays. Settings and engine progress are kept in
 * the newest record of a record store, written by saveGame and read by loadGame. Most state is
 * static and shared with GameEngine and TextRenderer, so the menu data must be built in loading
 * step 0 before any menu key or menu paint code runs.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores this object in the static instance field, which loadImages uses to find
 * resources; every field except pendingShow is static.
 */
public final class GameCanvas extends FullCanvas
{
	/**
	 * Set on each shown frame by the main loop and by showNotify, and cleared by resetInput, so
	 * the hide reset runs once per hide rather than on every 500 ms poll while hidden.
	 */
	public boolean pendingShow;

	/**
	 * Set by the constructor and used for application properties, the display, resources and
	 * shutdown.
	 */
	public static BPGameMIDlet midlet;

	public static final byte STATE_MENU = 0;	//menu
	public static final byte STATE_PLAYING = 1;	//game in progress

	//loading game
	public static final byte STATE_SPLASH = 2;	//splash screens
	public static final byte STATE_LOADING_SECOND = 3;	//loading data

	/**
	 * Entered from the options language menu (action 105); the loop then passes introFrame to
	 * runLanguageSwitchStep once per frame.
	 */
	public static final byte STATE_LANGUAGE_SWITCH = 4;

	//exiting game
	public static final byte STATE_EXIT = -1;	//midlet exited

//
// VIBRATIONS
//
	public static final int VIBRATION_TIME = 300;

//
// VOLUME
//

	private static final byte VOLUME_STEP = 20;
	/**
	 * Upper end of the volume range 0..MAX_VOLUME; startTrack sets the player level to VOLUME_STEP
	 * times volume, so 5 gives 100 and 3 gives 60.
	 */
	public static byte MAX_VOLUME = 5;
	/**
	 * Zero plays the music silently; saved and restored as a byte by saveGame and loadGame.
	 */
	public static byte volume = 0;

	/**
	 * Persisted setting; vibrate does nothing while it is false.
	 */
	public static boolean vibrationEnabled = true;

	//text to give info about working midlet
	public static StringBuffer loadingDots = new StringBuffer();

	/**
	 * Counted up only by updateScroll, so it advances once per menu frame; drawItem shows the text
	 * cursor while bit 2 of it is set.
	 */
	public static long frameCounter = 0;
	//invalidates canvas to fully repaint
	public static boolean repaintNeeded = true;
	/**
	 * Recomputed by mapKeyCode on every mapped key: true in the menu state when the current node
	 * has type 4, which changes how number keys and the confirm soft key are mapped.
	 */
	public static boolean inTextInput = false;

	/**
	 * Indexes into images read from the menu data: cursorImage marks the selected list row, and
	 * selectImage is drawn over disabled rows.
	 */
	public static short cursorImage;
	public static short selectImage;
	/**
	 * Pixels that a scrolling page moves per frame while up or down is held; updateScroll raises
	 * it by one per frame up to 16, and clearScroll resets it.
	 */
	public static short scrollSpeed = 0;
	public static boolean scrollUp = false;
	public static boolean scrollDown = false;
	/**
	 * Frames left before the next held-key move. dispatchKey sets it to 1 so that the first move
	 * comes on the next frame, and list moves reload it with 4.
	 */
	public static int scrollDelay = 0;
	/**
	 * Text ids shown after a label for the off, on and maximum values of the volume, vibration and
	 * hints rows.
	 */
	public static short onTextId;
	public static short offTextId;
	public static short maxTextId;

//
//layout info
//
	public static short groupCount;
	/**
	 * Decoration groups: for group g, entries 0..groupSizes[g]-1 give an image index, a screen
	 * position and an anchor, and each node names its group in nodeGroup.
	 */
	public static short[] groupSizes;
	public static short[][]	itemImages;
	public static short[][] itemX;
	public static short[][] itemY;
	public static short[][] itemAnchors;

	public static short blockCount;
	/**
	 * Text area per bounds index, in screen pixels rounded down to even values; nodes refer to an
	 * entry through nodeBoundsIndex.
	 */
	public static short[] hitX;
	public static short[] hitY;
	public static short[] hitWidth;
	public static short[] hitHeight;
	/**
	 * Graphics anchor flags for text in the area; bit 1 (VCENTER) centres short page content
	 * vertically, and bit 0 (HCENTER) enables the overlay on disabled rows.
	 */
	public static short[] hitFlags;
	/**
	 * Doubled when loaded, so the data stores half the pixel spacing.
	 */
	public static short[] lineSpacing; // vertical spacing for paragraphs

	public static short iconCount;
	/**
	 * Soft-key icon image indexes per icon set, or -1 for no icon; nodeIconIndex picks the set for
	 * each node.
	 */
	public static short[] leftIconIds;
	public static short[] rightIconIds;

//
//game data
//
	public static short nodeCount; // number of menu nodes
	/**
	 * Node shown by the menu; all per-node arrays are read at this index.
	 */
	public static short currentNode;
	/**
	 * Horizontal marquee offset for text wider than its area; updateScroll lowers it by
	 * textVelocity each frame, and the paint code wraps it around.
	 */
	public static short textOffset;
	public static short textVelocity;

	/**
	 * Special node ids read from the menu data; key handling and loading compare currentNode or
	 * item actions against them.
	 */
	public static short firstRunLanguageNode;
	public static short optionsLanguageNode;

	public static short startNode;
	public static short menuNode; // node id for Main menu
	public static short pauseMenuNode;
	public static short moreGamesNode;
	public static short exitNode; // node id for exit screen
	/**
	 * Node type selects behaviour: 0 is a list moved item by item, while 1 to 6 and 100 are pages
	 * that scroll as a whole. Type 4 is name entry, type 3 draws two columns from engine tables,
	 * and types 5 and 6 show a more-games image and link.
	 */
	public static short[] nodeType;
	public static short[] nodeStyle; // background style
	public static short[] nodeGroup;
	public static short[] nodeBoundsIndex; // bounds structure index per node
	public static short[] nodeIconIndex; // index for icons structure
	/**
	 * Vertical offset added to the top of the text area: zero or negative when the content is
	 * taller than the area, positive when short content is centred.
	 */
	public static short[] nodeScroll; // current scroll y
	public static short[] nodeContentHeight; // height of content of menu used for scrolling
	public static short[] nodeSelected; // selected item
	/**
	 * Node entered by the back key; entering a node from the main or pause menu with a select key
	 * overwrites the entered node's value with that menu.
	 */
	public static short[] nodeTarget; // node to return to
	public static short[] nodeItemCount;
	/**
	 * Per item, a text id, or 10000 plus a font index for a row drawn in that font with content
	 * supplied by code.
	 */
	public static short[][] itemIds;
	/**
	 * Per item, 0 to 99 enters that node, larger values name commands handled in handleAction and
	 * handleSpecialAction, and -1 does nothing.
	 */
	public static short[][] itemActions;
	/**
	 * Filled in by updateEnabledItems from engine progress; selection moves skip disabled rows,
	 * and drawItem draws them on its own.
	 */
	public static boolean[][] itemEnabled;
	/**
	 * Player name kept in the save record and copied into the engine score line after name entry;
	 * the initial value is the default used until a save exists.
	 */
	public static StringBuffer saveText = new StringBuffer("GERALT");
//
//text input
//
	public static final String[] keyLetterGroups = {
		"1@.", // 1
		"ABC2",
		"DEF3",
		"GHI4",
		"JKL5",
		"MNO6",
		"PQRS7",
		"TUV8",
		"WXYZ9",
		"0", // 0
		"@*._-",
		"@*._-"
	};
	/**
	 * Raw key codes whose position is the key index into keyLetterGroups and digitLabels. A
	 * repeated press of the same key steps through that key's letter string and wraps; star and
	 * pound share one symbol set.
	 */
	public static final int[] keyDigitCodes = {
		Canvas.KEY_NUM1,
		Canvas.KEY_NUM2,
		Canvas.KEY_NUM3,
		Canvas.KEY_NUM4,
		Canvas.KEY_NUM5,
		Canvas.KEY_NUM6,
		Canvas.KEY_NUM7,
		Canvas.KEY_NUM8,
		Canvas.KEY_NUM9,
		Canvas.KEY_NUM0,
		Canvas.KEY_STAR, // OTHER
		Canvas.KEY_POUND
	};
	/**
	 * Character that replaces the current letter when a key is held for eight frames during text
	 * entry.
	 */
	public static final String[] digitLabels = {
		"1", // 0
		"2",
		"3",
		"4",
		"5",
		"6",
		"7",
		"8",
		"9",
		"0",
		"+", // OTHER
		" "
	};
	/**
	 * Longest allowed typed name; no letter is inserted once the cursor or the text length reaches
	 * it.
	 */
	public static int maxTextLength = 0;
	/**
	 * Mapped code of the key held during text entry, or -1000 when none; set on press in
	 * processKeyPress and reset on release.
	 */
	public static int pendingKey = -1000;
	/**
	 * Frames that the current key has been down during text entry, reset to 0 on release; a held
	 * letter key turns into its digit when this reaches 8.
	 */
	public static int letterIndex = 0;
	/**
	 * Idle frames since the last text-entry key was released; at exactly 8 the multi-tap sequence
	 * ends, so the next press of the same key starts a new letter.
	 */
	public static int keyHoldCount = 1000;
	/**
	 * Key that started the current multi-tap sequence, or 0 when none.
	 */
	public static int lastKey = 0;
	public static StringBuffer textInput = new StringBuffer("");
	/**
	 * Insertion point in textInput, from 0 to its length.
	 */
	public static int cursorPos = 0;
	/**
	 * During multi-tap this holds the position of the shown letter within the key's letter string;
	 * cursor moves and new letters reset it to 0.
	 */
	public static int cursorBlink = 0;
	public static char currentLetter;


	/**
	 * Clears the lowest bit of both coordinates so that images land on even pixels; for example
	 * (37, 50) becomes (36, 50), and -3 becomes -4.
	 */
	public static void drawImageAligned(Image img, int x, int y, int anchor, Graphics g) {
		// align the coordinates
		int ax = x & 0xFFFFFFFE;
		int ay = y & 0xFFFFFFFE;
		// draw the image
		g.drawImage(img, ax, ay, anchor);
	}

	/**
	 * Marks the canvas as exited, which stops the loop calling repaint. It then drops the
	 * references to all layout, menu, image and link arrays and asks the engine to release its
	 * data before requesting garbage collection. Nothing that reads these arrays may run
	 * afterwards.
	 */
	public static void releaseResources()
	{
		state = GameCanvas.STATE_EXIT;

		if (itemImages != null)
		{
			// Inner arrays are cleared first so that they become unreachable even if another
			// reference to the outer array remains.
			for (int i = 0; i < itemImages.length; ++i)
			{
				itemImages[i] = null;
			}
			itemImages = null;
		}
		if (itemX != null)
		{
			for (int i = 0; i < itemX.length; ++i)
			{
				itemX[i] = null;
			}
			itemX = null;
		}
		if (itemY != null)
		{
			for (int i = 0; i < itemY.length; ++i)
			{
				itemY[i] = null;
			}
			itemY = null;
		}
		if (itemAnchors != null)
		{
			for (int i = 0; i < itemAnchors.length; ++i)
			{
				itemAnchors[i] = null;
			}
			itemAnchors = null;
		}
		hitX = null;
		hitY = null;
		hitWidth = null;
		hitHeight = null;
		hitFlags = null;
		lineSpacing = null;
		leftIconIds = null;
		rightIconIds = null;
		nodeType = null;
		nodeStyle = null;
		nodeGroup = null;
		nodeBoundsIndex = null;
		nodeIconIndex = null;
		nodeScroll = null;
		nodeContentHeight = null;
		nodeSelected = null;
		nodeTarget = null;
		nodeItemCount = null;
		if (itemIds != null)
		{
			for (int i = 0; i < itemIds.length; ++i)
			{
				itemIds[i] = null;
			}
			itemIds = null;
		}
		if (itemActions != null)
		{
			for (int i = 0; i < itemActions.length; ++i)
			{
				itemActions[i] = null;
			}
			itemActions = null;
		}
		saveText = null;
		textInput = null;

		if (splashImages != null)
		{
			for (int i = 0; i < splashImages.length; ++i)
			{
				splashImages[i] = null;
			}
			splashImages = null;
		}
		if (images != null)
		{
			for (int i = 0; i < images.length; ++i)
			{
				images[i] = null;
			}
			images = null;
		}
		if (moreGameImages != null)
		{
			for (int i = 0; i < moreGameImages.length; ++i)
			{
				moreGameImages[i] = null;
			}
			moreGameImages = null;
		}
		if (wapLinks != null)
		{
			for (int i = 0; i < wapLinks.length; ++i)
			{
				wapLinks[i] = null;
			}
			wapLinks = null;
		}
		// GameEngine.releaseAll is static, so this check only tells whether an engine was ever
		// created.
		if (gameEngine != null)
		{
			GameEngine.releaseAll();
			gameEngine = null;
		}

		System.gc();
	}

	/**
	 * Clearing running lets the main loop finish its current frame and then destroy the midlet;
	 * setting EXIT stops that last frame from requesting a repaint.
	 */
	private static void stopGame()
	{
		running = false;
		state = GameCanvas.STATE_EXIT;
	}

	/**
	 * Holds one of the STATE_ constants; written by the main loop, by the key handlers and by the
	 * notify callbacks.
	 */
	public static int state = GameCanvas.STATE_SPLASH;
	/**
	 * False after a hide; the first key press afterwards restarts the music and sets it again.
	 */
	public static boolean musicResumed = true;
	public static Thread mainThread = null;
	public static GameEngine gameEngine = null;
	/**
	 * Step counter shared by loading and language switching; the loop passes it to the step
	 * function and then increments it.
	 */
	public static int introFrame = 0;
	/**
	 * Current splash step, advanced when the time since lastStepTime passes the step's delay.
	 */
	public static int introStep = 0;
	public static long lastStepTime = 0;

	public static Image[] splashImages;
	public static SpriteAnimation splashAnimation;
	public static boolean hasSplashAnimation = false;
	/**
	 * Splash step at which the animation plays frame by frame; loadSplash sets it to 0 when only
	 * the animation exists.
	 */
	public static byte splashHoldStep = 3;
	public static int splashAnimFrame = 0;
	public static int splashAnimFrames = 0;
	/**
	 * Extra pixels added to the width that paintProgressBar reveals.
	 */
	public static int loadingOffset = 0;
	/**
	 * Total splash steps, one per splash image plus one for the animation; reaching it ends the
	 * splash.
	 */
	public static int splashSteps = 0;

	/**
	 * Menu images from /e0.bgs, indexed by the menu data for decorations, the cursor and the
	 * soft-key icons.
	 */
	public static Image[] images;
	/**
	 * -1 until a language is chosen or read from the save; selects the text set that TextRenderer
	 * loads.
	 */
	public static int languageIndex = -1;
	/**
	 * One image per link page from /mg; its length sets linkCount, and linkIndex indexes it.
	 */
	public static Image[] moreGameImages;
	public static boolean moreGamesEnabled = true;
	/**
	 * Up to five links from the WAP-1 to WAP-5 application properties, uppercased; a null entry
	 * makes select do nothing on link pages.
	 */
	public static String[] wapLinks;
	/**
	 * Set by action 113 just before the game stops.
	 */
	public static boolean openLinkOnExit = false;
	public static int linkIndex = 0;
	public static int linkCount = 0;
	public static String versionText;
	public static String appName;
	public static String vendorName;
	public static boolean running = true;
	/**
	 * Raw code of the last queued press; the loop maps it again when it processes both the press
	 * and the release.
	 */
	public static int pressedKey = 0;
	/**
	 * keyPressed queues one press at a time: while this is true, further presses are dropped until
	 * the loop handles the queued one.
	 */
	public static boolean keyPending = false;
	public static boolean keyReleasePending = false;
	public static Random random = new Random();
	public static Player[] musicPlayers;
	/**
	 * Last volume control obtained; startTrack fetches it again for the track that it starts.
	 */
	public static VolumeControl volumeControl;

	/**
	 * Builds display strings from application properties, loads the splash, creates the engine and
	 * starts the main thread. instance must be assigned before loadSplash because loadImages finds
	 * resources through it.
	 */
	public GameCanvas(BPGameMIDlet midlet)
	{
		setFullScreenMode(true);

		// Builds ": ", the version and a trailing space, which is drawn after the version label on
		// type 2 pages.
		versionText = new StringBuffer().append(": ")
										.append( midlet.getAppProperty( "MIDlet-Version" ) )
										.append( " " )
										.toString();

		appName = new StringBuffer().append("").append( midlet.getAppProperty( "MIDlet-Name" ) ).toString();
		appName = appName.toUpperCase();
		vendorName = new StringBuffer().append("").append( midlet.getAppProperty( "MIDlet-Vendor" ) ).toString();
		vendorName = vendorName.toUpperCase();

		GameCanvas.midlet = midlet;
		instance = this;

		// With neither splash images nor an animation, the splash is skipped and loading starts on
		// the first frame.
		boolean splashAvailable = loadSplash();
		state = splashAvailable ? GameCanvas.STATE_SPLASH
											: GameCanvas.STATE_LOADING_SECOND;
		gameEngine = new GameEngine(GameCanvas.midlet);

		// Each pass is one frame of about 100 ms: it sleeps for the rest of the frame, advances
		// the current state and requests a repaint. While the canvas is hidden it polls every 500
		// ms instead.
		mainThread = new Thread() {
			private long lastFrameTime;

			public final void run() {
				// Backdating by 100 ms makes the first frame run after the minimum sleep.
				lastFrameTime = System.currentTimeMillis() - 100;
				pendingShow = true;
				GameCanvas.lastStepTime = System.currentTimeMillis();
				long passed = 0;
				while (GameCanvas.running) {
					// resetInput clears pendingShow, so it runs once per hide; the next shown
					// frame sets pendingShow again.
					if (!isShown()) {
						if (pendingShow) {
							resetInput();
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException ignored) {
						}
						continue;
					}
					passed = System.currentTimeMillis() - lastFrameTime;
					try {
						// Sleeps only for the rest of the 100 ms frame, with at least 1 ms; for
						// example, 30 ms since the last wake gives a 70 ms sleep.
						long sleepDelay = 100 - passed;
						if (sleepDelay <= 1) {
							sleepDelay = 1;
						}
						Thread.sleep(sleepDelay);
					} catch (InterruptedException ignored) {
					}
					lastFrameTime = System.currentTimeMillis();
					pendingShow = true;
					// During loading, one step runs per frame and any queued press or release is
					// dropped. Step 0 can switch to the menu for the first-run language choice,
					// which pauses loading until action 104 returns here with introFrame kept.
					if (GameCanvas.state == GameCanvas.STATE_LOADING_SECOND) {
						runLoadingStep(GameCanvas.introFrame);
						GameCanvas.introFrame++;
						// runLoadingStep runs one loading step per frame. Frames 8 to 15 feed engine
						// load steps 0 to 7, and then the menu starts.
						if (GameCanvas.introFrame > 15) {
							GameCanvas.state = GameCanvas.STATE_MENU;
						}
						keyPending = false;
						keyReleasePending = false;
					} else if (GameCanvas.state == GameCanvas.STATE_LANGUAGE_SWITCH) {
						runLanguageSwitchStep(GameCanvas.introFrame);
						GameCanvas.introFrame++;
						// The language switch runs runLanguageSwitchStep steps 1 to 5 over frames 1 to 5.
						// The language switch screen ends after frame 7.
						if (GameCanvas.introFrame > 7) {
							GameCanvas.state = GameCanvas.STATE_MENU;
							restartMusic();
						}
						keyPending = false;
						keyReleasePending = false;
					} else if (GameCanvas.state == GameCanvas.STATE_SPLASH) {
						// The last splash step lasts 4500 ms and the others 1500 ms; on the
						// animation step, one animation frame advances every 100 ms.
						int stepDelay = GameCanvas.introStep == GameCanvas.splashSteps - 1
								? 4500 : 1500;
						if (GameCanvas.introStep == GameCanvas.splashHoldStep
								&& GameCanvas.hasSplashAnimation) {
							stepDelay = 100;
						}
						if (System.currentTimeMillis() - GameCanvas.lastStepTime > stepDelay) {
							if (GameCanvas.introStep == GameCanvas.splashHoldStep
									&& GameCanvas.hasSplashAnimation) {
								GameCanvas.splashAnimFrame++;
								GameCanvas.lastStepTime = System.currentTimeMillis();
								if (GameCanvas.splashAnimFrame == GameCanvas.splashAnimFrames) {
									GameCanvas.introStep++;
									GameCanvas.lastStepTime = System.currentTimeMillis();
								}
							} else {
								GameCanvas.introStep++;
								GameCanvas.lastStepTime = System.currentTimeMillis();
								// Steps 1 and 4 are jumped over when reached by timing, because
								// paint shows images 1 and 4 together with images 0 and 3. Step 4
								// is still shown when it follows the animation step, since that
								// path does not skip.
								if (GameCanvas.introStep == 1 || GameCanvas.introStep == 4) {
									GameCanvas.introStep++;
									GameCanvas.lastStepTime = System.currentTimeMillis();
								}
							}
						}
						// Leaving the splash frees its images before the loading steps allocate
						// menu data.
						if (GameCanvas.introStep >= GameCanvas.splashSteps) {
							GameCanvas.state = GameCanvas.STATE_LOADING_SECOND;
							GameCanvas.releaseSplash();
							keyPending = false;
							keyReleasePending = false;
						}
					} else if (GameCanvas.state == GameCanvas.STATE_MENU
							|| GameCanvas.state == GameCanvas.STATE_PLAYING) {
						// After a hide, the first key press restarts the music, unless the volume
						// is 0 or the current node is 1 or 2.
						if (keyPending) {
							if (!GameCanvas.musicResumed) {
								if (GameCanvas.volume > 0
										&& GameCanvas.currentNode != 1
										&& GameCanvas.currentNode != 2) {
									restartMusic();
								}
								GameCanvas.musicResumed = true;
							}
							processKeyPress();
							keyPending = false;
						}
						// update runs every frame even without input. The release is handled after
						// it, so a press and a release queued in the same frame still act for one
						// update.
						update();
						if (keyReleasePending) {
							processKeyRelease();
							keyReleasePending = false;
						}
					}
					if (GameCanvas.state != GameCanvas.STATE_EXIT) {
						repaint();
					}
				}
				// Reached only after stopGame clears running; the thread then destroys the midlet
				// and tells the platform it has ended.
				GameCanvas.midlet.destroyApp(true);
				GameCanvas.midlet.notifyDestroyed();
			}
		};
		mainThread.start();
	}

	/**
	 * Runs when the canvas becomes hidden. It stops vibration with a 0 ms vibrate, sends a game to
	 * the pause menu when the engine's lastState is 0 or a non-busy 1, clears scrolling and queued
	 * keys, and stops music except during the splash. musicResumed is cleared so that the loop
	 * restarts music on the next key press.
	 */
	public final void resetInput() {
		if (!pendingShow) {
			return;
		}
		if (state != STATE_SPLASH && pendingShow) {
			midlet.display.vibrate(0);
		}
		pendingShow = false;
		if (state == STATE_PLAYING
				&& (GameEngine.lastState == 0
				|| (GameEngine.lastState == 1 && !GameEngine.busy))) {
			state = STATE_MENU;
			currentNode = pauseMenuNode;
			nodeSelected[currentNode] = 0;
			nodeScroll[currentNode] = 0;
		}
		repaintNeeded = true;
		scrollUp = false;
		scrollDown = false;
		scrollSpeed = 0;
		pressedKey = 0;
		scrollDelay = 1;
		if (state != STATE_SPLASH) {
			stopMusic();
		}
		keyReleased(pressedKey);
		if (pressedKey != 0) {
			processKeyRelease();
		}
		musicResumed = false;
		// If no press is queued, this leaves pressedKey at -100, which mapKeyCode returns
		// unchanged; clearing keyPending afterwards drops the press either way.
		keyPressed(-100);
		keyPending = false;
		keyReleasePending = false;
	}

  public final void hideNotify()
  {
  }

  /**
   * Clears input and scrolling and forces a full menu redraw when the canvas is shown. Like
   * resetInput, it sends an interrupted game to the pause menu, but it leaves the music alone, and
   * it sets pendingShow so that the next hide triggers resetInput.
   */
  public final void showNotify()
  {
    pendingShow = true;
    repaintNeeded = true;
    scrollUp = false;
    scrollDown = false;
    scrollSpeed = 0;
    pressedKey = 0;
    scrollDelay = 1;
    keyPending = false;
    keyReleasePending = false;
    if ((state == STATE_PLAYING) && ((GameEngine.lastState == 0) || ((GameEngine.lastState == 1) && (!GameEngine.busy))))
    {
      state = STATE_MENU;
      currentNode = pauseMenuNode;
      nodeSelected[currentNode] = 0;
      nodeScroll[currentNode] = 0;
    }
  }

  /**
   * Menu frames run scrolling, marquee and text-entry timing, game frames go to the engine, and
   * other states do nothing here.
   */
  public final void update()
  {
    if (state == STATE_MENU)
    {
      updateScroll();
      return;
    }
    if (state == STATE_PLAYING)
    {
      GameEngine.updateGame();
    }
  }

  /**
   * Called on the platform's event thread; it only records the code and keeps the first press
   * until the loop handles it, so key handling and drawing run on the one main thread.
   */
  public final void keyPressed(int keyCode)
  {
    if (!keyPending)
    {
      pressedKey = keyCode;
      keyPending = true;
    }
  }

  /**
   * Only flags the release; the loop maps pressedKey again to learn the key, so a release applies
   * to the last queued press whatever key was released.
   */
  public final void keyReleased(int keyCode)
  {
	  if (!keyReleasePending)
	  {
		  keyReleasePending = true;
	  }
  }

  /**
   * Maps the raw code once. Menu presses go to dispatchKey and, during text entry, are also kept
   * in pendingKey for multi-tap; game presses go to the engine.
   */
  public final void processKeyPress()
  {
    // Mapowanie klawiszy.
    int keyCode = mapKeyCode(pressedKey);
    if (state == STATE_MENU)
    {
      if (inTextInput)
      {
        repaintNeeded = true;
        pendingKey = keyCode;
      }
      dispatchKey(keyCode);
      return;
    }

    if (state == STATE_PLAYING)
    {
      GameEngine.handleKey(keyCode);
    }
  }

  /**
   * Ends held-key effects: in the menu it stops the multi-tap repeat and the scrolling, and in a
   * game it tells the engine. mapKeyCode recomputes inTextInput here as well.
   */
  public static void processKeyRelease()
  {
	  int keyCode = mapKeyCode(pressedKey);
	  if (state == STATE_MENU)
	  {
		  if (inTextInput)
		  {
			  pendingKey = -1000;
		  }

		  clearScroll();
		  return;
	  }
	  if (state == STATE_PLAYING)
	  {
		  GameEngine.releaseKey(keyCode);
	  }
  }

  /**
   * Turns a mapped menu key into an action. Select keys and left/right use the selected item's
   * action, or -1 when the node has no items, and back uses the node's back target. Up and down
   * only arm scrolling, which updateScroll carries out on later frames.
   */
  private void dispatchKey(int keyCode)
  {
    if ((keyCode == 299) || (keyCode == 304)) {
      handleAction(nodeItemCount[currentNode] == 0 ? -1 : itemActions[currentNode][nodeSelected[currentNode]], keyCode);
    }
    else if (keyCode == 305) {
      handleAction(nodeTarget[currentNode], keyCode);
    }
    else if (keyCode == 302)
    {
      handleAction(nodeItemCount[currentNode] == 0 ? -1 : itemActions[currentNode][nodeSelected[currentNode]], keyCode);
    }
    else if (keyCode == 303)
    {
      handleAction(nodeItemCount[currentNode] == 0 ? -1 : itemActions[currentNode][nodeSelected[currentNode]], keyCode);
    }
    else
    {
	    if ( keyCode == 300 )
	    {
		    scrollUp = true;
		    scrollDown = false;
	    }
	    else
	    {
		    if ( keyCode != 301 )
			    return;

		    scrollDown = true;
		    scrollUp = false;
	    }

	    // A delay of 1 puts the first move in the next frame's update, because the update in this
	    // frame only counts it down to 0.
	    scrollDelay = 1;
    }
  }

  /**
   * Called on every menu key release, so held scrolling stops at once.
   */
  private static void clearScroll()
  {
    scrollUp = false;
    scrollDown = false;
    scrollSpeed = 0;
    scrollDelay = 1;
  }

  /**
   * Switches the menu to a node and resets the marquee; pages restart at the top, and
   * scrollToSelection then fits the scroll to the node's content.
   */
  private static void enterNode(short node)
  {
    // Clearing pressedKey makes the matching release map key 0, which matches no menu code.
    pressedKey = 0;
    currentNode = node;
    textOffset = 0;
    textVelocity = 0;
    if (node == menuNode)
    {
      GameEngine.setState(-1);
    }

    if (isScrollingPage(currentNode))
    {
      nodeScroll[currentNode] = 0;
    }
    scrollToSelection();
    repaintNeeded = true;
  }

  /**
   * Applies an action for a mapped key after handleSpecialAction has handled it. Select and back
   * keys run navigation and commands, while left and right change settings, move the text cursor
   * or page through links. oldLinkIndex holds the wrapped index used when link paging passes
   * either end.
   */
  private void handleAction(short action, int keyCode)
  {
    int oldLinkIndex;
    repaintNeeded = true;
    if (handleSpecialAction(action, keyCode))
    {
      return;
    }
    if (keyCode == 299 || keyCode == 304 || keyCode == 305) {
      if (action >= 0 && action < 100) {
        // Records the menu that the new node was entered from, so that its back action returns
        // there.
        if (keyCode != 305 && (currentNode == menuNode || currentNode == pauseMenuNode)) {
          nodeTarget[action] = currentNode;
        }
        // On link pages (types 5 and 6), select does nothing when the current link is missing;
        // back still navigates.
        if (wapLinks[linkIndex] != null || keyCode == 305) {
        } else {
          if (nodeType[currentNode] == 5) {
            return;
          } else if (nodeType[currentNode] == 6) {
            return;
          }
        }
        enterNode(action);
        return;
      } else if (action == 100) {
        // Action 100 jumps the selection to the last item, and action 101 to the first.
        nodeSelected[currentNode] = (short) (nodeItemCount[currentNode] - 1);
        textOffset = 0;
        textVelocity = 0;
        scrollToSelection();
        return;
      } else if (action == 101) {
        nodeSelected[currentNode] = 0;
        textOffset = 0;
        textVelocity = 0;
        scrollToSelection();
        return;
      } else if (action == 110) {
        // Action 110: select turns sound on, at MAX_VOLUME if it was 0, and back mutes; both then
        // go to the main menu and save.
        if (keyCode == 299 || keyCode == 304) {
          volume = (volume == 0 ? MAX_VOLUME : volume);
          restartMusic();
          enterNode(menuNode);
        } else if (keyCode == 305) {
          volume = 0;
          stopMusic();
          enterNode(menuNode);
        }
        saveGame();
        return;
      } else if (action == 107) {
        // Action 107 stops the game when already on the exit node or when more games are off;
        // otherwise it shows the exit node with a random link index from 0 to linkCount-1.
        if (currentNode == exitNode || !moreGamesEnabled) {
          stopGame();
          return;
        } else {
          enterNode(exitNode);
          stopMusic();
          // Math.abs is needed because nextInt can be negative, which makes the remainder
          // negative; for example, -7 % 5 is -2, which becomes 2.
          linkIndex = Math.abs(random.nextInt() % linkCount);
          return;
        }
      } else if (action == 113 && wapLinks[linkIndex] != null) {
        openLinkOnExit = true;
        stopGame();
        return;
      } else if (action == 106) {
        // Action 106 saves unless it was left with the back key, then returns to the node's back
        // target.
        if (keyCode != 305) {
          saveGame();
        }
        enterNode(nodeTarget[currentNode]);
        return;
      } else if (action == 102) {
        // Volume steps upward and wraps to 0; with MAX_VOLUME 5 the order is 3, 4, 5, 0, 1.
        // restartMusic then starts the track again at the new level.
        volume = (byte) (volume == MAX_VOLUME ? 0 : volume + 1);
        stopMusic();
        restartMusic();
        textOffset = 0;
        textVelocity = 0;
        saveGame();
        return;
      } else if (action == 103) {
        // The vibration that follows only happens when the toggle turned it on, so it serves as
        // feedback.
        vibrationEnabled = !vibrationEnabled;
        vibrate();
        textOffset = 0;
        textVelocity = 0;
        saveGame();
        return;
      } else if (inTextInput && keyCode == 305) {
        deleteChar();
        return;
      }
      return;
    } else if (keyCode == 303) {
      if (action == 102) {
        volume = (byte) (volume == MAX_VOLUME ? 0 : volume + 1);
        stopMusic();
        restartMusic();
        textOffset = 0;
        textVelocity = 0;
        saveGame();
        pressedKey = 0;
        return;
      } else if (action == 103) {
        vibrationEnabled = !vibrationEnabled;
        vibrate();
        textOffset = 0;
        textVelocity = 0;
        saveGame();
        return;
      } else if (inTextInput) {
        moveCursorRight();
        return;
      } else if (nodeType[currentNode] != 5) {
        return;
      }
      textOffset = 0;
      textVelocity = 0;
      linkIndex++;
      if (linkIndex < linkCount) {
        return;
      }
      oldLinkIndex = 0;
    } else if (keyCode == 302) {
      if (action == 102) {
        volume = (byte) (volume == 0 ? MAX_VOLUME : volume - 1);
        stopMusic();
        restartMusic();
        textOffset = 0;
        textVelocity = 0;
        saveGame();
        pressedKey = 0;
        return;
      } else if (action == 103) {
        vibrationEnabled = !vibrationEnabled;
        vibrate();
        textOffset = 0;
        textVelocity = 0;
        saveGame();
        return;
      } else if (inTextInput) {
        moveCursorLeft();
        return;
      } else if (nodeType[currentNode] != 5) {
        return;
      }
      textOffset = 0;
      textVelocity = 0;
      linkIndex--;
      if (linkIndex >= 0) {
        return;
      }
      oldLinkIndex = linkCount - 1;
    } else {
      return;
    }
    // Reached only when link paging passed an end.
    linkIndex = oldLinkIndex;
  }

  /**
   * Runs every menu frame. The marquee velocity grows by one per frame up to 2 px, so textOffset
   * falls by 0, 1, 2, 2 and so on after a reset. A held key moves pages by scrollSpeed pixels per
   * frame, accelerating up to 16, and moves lists by one item every fourth frame.
   */
  private static void updateScroll()
  {
    frameCounter++;
    textOffset = (short)(textOffset - textVelocity);
    textVelocity = (short)(textVelocity + 1);
    if (textVelocity > 2)
    {
      textVelocity = 2;
    }

    if (inTextInput)
    {
      // Multi-tap timing runs before navigation so that a held letter key keeps counting frames.
      processTextKey();
      repaintNeeded = true;
    }

    if (isScrollingPage(currentNode))
    {
      if (scrollUp)
      {
        if (scrollDelay <= 0)
        {
          moveSelectionUp();
        }
      }
      else if ((scrollDown) && (scrollDelay <= 0))
      {
        moveSelectionDown();
      }
      // On pages the delay only holds back the first move; once it is below zero, the page moves
      // every frame while the key is held.
      scrollDelay--;
      scrollSpeed = (short)(scrollSpeed + 1);
      if (scrollSpeed > 16)
      {
        scrollSpeed = 16;
      }
    }
    else
    {
      if (scrollUp)
      {
        if (scrollDelay <= 0)
        {
          moveSelectionUp();
          textOffset = 0;
          textVelocity = 0;
          scrollDelay = 4;
        }
      }
      else if ((scrollDown) && (scrollDelay <= 0))
      {
        moveSelectionDown();
        textOffset = 0;
        textVelocity = 0;
        scrollDelay = 4;
      }
      scrollDelay--;
    }
  }

  /**
   * On lists, steps to the previous enabled item, wrapping from the first to the last; when the
   * selection is 0 the array expression reads nodeItemCount, giving count-1. On pages, held up
   * adds scrollSpeed to the scroll, moving the content down, and scrollToSelection clamps it.
   */
  private static void moveSelectionUp()
  {
    if (!isScrollingPage(currentNode)) {
      do
      {
        nodeSelected[currentNode] = (short)(((nodeSelected[currentNode] == 0 ? nodeItemCount : nodeSelected)[currentNode] - 1));
      }
      while (!itemEnabled[currentNode][nodeSelected[currentNode]]);
    }
    else
    {
      nodeScroll[currentNode] = (short)(nodeScroll[currentNode] + scrollSpeed);
    }
    scrollToSelection();
    repaintNeeded = true;
  }

  /**
   * On lists, steps to the next enabled item, wrapping from the last to 0; on pages, held down
   * subtracts scrollSpeed from the scroll before scrollToSelection clamps it.
   */
  private static void moveSelectionDown()
  {
    if (!isScrollingPage(currentNode)) {
      do
      {
        nodeSelected[currentNode] = (short)((nodeSelected[currentNode] == nodeItemCount[currentNode] - 1 ? 0 : (short)(nodeSelected[currentNode] + 1)));
      }
      while (!itemEnabled[currentNode][nodeSelected[currentNode]]);
    }
    else
    {
      nodeScroll[currentNode] = (short)(nodeScroll[currentNode] - scrollSpeed);
    }
    scrollToSelection();
    repaintNeeded = true;
  }

  /**
   * Moves the text cursor one place left, staying within 0..length.
   */
  private static void moveCursorLeft() {
    if (cursorPos > 0) {
      cursorPos--;
      cursorBlink = 0;
    }
  }

  private static void moveCursorRight() {
    if (cursorPos < textInput.length()) {
      cursorPos++;
      cursorBlink = 0;
    }
  }

  /**
   * Deletes the character before the cursor; at position 0 it deletes the first character instead,
   * so repeated presses can still empty the text.
   */
  private static void deleteChar() {
    if (cursorPos != 0) {
      cursorPos--;
      cursorBlink = 0;
      textInput.deleteCharAt(cursorPos);
    } else if (textInput.length() > 0) {
      cursorBlink = 0;
      textInput.deleteCharAt(cursorPos);
    }
  }

  /**
   * Runs each menu frame during text entry with the held key's index in keyDigitCodes, -1 for no
   * key or an unlisted key, or -2 for the clear key. A new key inserts the first letter of its
   * string at the cursor. Pressing the same key again before eight idle frames replaces that
   * letter with the next one, and holding a key for eight frames turns it into the key's digit.
   * For example, three quick presses of the ABC key give A, then B, then C in one place.
   */
  private static void updateLetterInput(int keyIndex) {
    // Holding the clear key counts frames in letterIndex; past 8, the whole text is erased and the
    // cursor returns to 0.
    if (keyIndex == -2) {
      if (pendingKey != lastKey)
      {
        letterIndex = 0;
        lastKey = pendingKey;
      }
      else
      {
        letterIndex++;
      }
      if (letterIndex > 8)
      {
        letterIndex = 0;
        cursorPos = 0;
        cursorBlink = 0;
        while (textInput.length() > 0)
        {
          textInput.deleteCharAt(0);
        }
      }
      return;
    }

    // pendingKey is -1000 after a release, so this branch runs only while a listed key is down.
    if ((keyIndex != -1) && (pendingKey != -1000))
    {
      if (pendingKey != lastKey)
      {
        // letterIndex is 0 only on the first frame of a press, so a held key inserts one letter
        // rather than one per frame.
        if (letterIndex == 0)
        {
          cursorBlink = 0;
          currentLetter = keyLetterGroups[keyIndex].charAt(cursorBlink);
          if ((cursorPos < maxTextLength) && (textInput.length() < maxTextLength))
          {
            if (cursorPos == textInput.length())
            {
              textInput.append(currentLetter);
            }
            else
            {
              textInput.insert(cursorPos, currentLetter);
            }
            cursorPos++;
          }
        }
        lastKey = pendingKey;
      }
      else
      {
        // A repeat press edits the letter just before the cursor, so one must exist.
        if (cursorPos <= 0)
        {
          return;
        }
        if (letterIndex == 0)
        {
          // Cycles with wrap-around; for "PQRS7" the position runs 0 to 4 and back to 0.
          cursorBlink = (cursorBlink + 1) % keyLetterGroups[keyIndex].length();
          currentLetter = keyLetterGroups[keyIndex].charAt(cursorBlink);
        }
        else if (letterIndex == 8)
        {
          // After eight held frames the letter becomes the key's digit, for example "2" for the
          // ABC key.
          cursorBlink = 0;
          currentLetter = digitLabels[keyIndex].charAt(cursorBlink);
        }
        if (cursorPos - 1 < textInput.length())
        {
          textInput.setCharAt(cursorPos - 1, currentLetter);
        }
      }

      keyHoldCount = 0;
      letterIndex++;
    }
    else
    {
      // Counts idle frames after a release; at exactly 8 the sequence ends, so the next press of
      // the same key starts a new letter.
      keyHoldCount++;
      letterIndex = 0;
      if (keyHoldCount == 8)
      {
        cursorBlink = 0;
        lastKey = 0;
      }
    }
  }

  /**
   * Finds the held key's index and routes it: letter keys and unlisted keys go to multi-tap, the
   * clear code 305 goes to the clear-hold counter, and the other navigation codes set keyHoldCount
   * past 8, the count at which an idle sequence ends.
   */
  private static void processTextKey()
  {
    int keyIndex = -1;
    for (int i = 0; i < keyDigitCodes.length; i++)
    {
      if (keyDigitCodes[i] == pendingKey)
      {
        keyIndex = i;
        break;
      }
    }
    if ((pendingKey != 299) &&
            (pendingKey != 304) &&
            (pendingKey != 305) &&
            (pendingKey != 302) &&
            (pendingKey != 303))
    {
      updateLetterInput(keyIndex);
      return;
    }
    if (pendingKey == 305)
    {
      updateLetterInput(-2);
      return;
    }
    keyHoldCount = 9;
  }

  /**
   * Step 0 reads the save, sets up the texts in the saved language (or language 0) and builds the
   * menu. Step 4 creates the music players, and steps 8 and up run engine stage step-8. Every
   * other step does nothing and only moves the progress bar.
   */
  public static void runLoadingStep(int step)
  {
    if (step == 0)
    {
      loadGame();
      TextRenderer.init(midlet, false);
      int language = 0;
      if (languageIndex != -1) {
        language = languageIndex;
      }
      TextRenderer.loadLanguage(midlet, language);
      loadMenuData();
    }
    else
    {
      if (step == 1)
      {
      }
      else if (step == 2)
      {
      }
      else if (step == 3)
      {
      }
      else if (step == 4)
      {
        loadMusic();
      }
      else if (step == 5)
      {
      }
      else if (step == 6)
      {
      }
      else if (step >= 8)
      {
        GameEngine.runStage(step - 8);
      }
    }
  }

  /**
   * Reads the menu definition as one flat short array from parameter set "mu", advancing pos in a
   * fixed order: image and text ids, decoration groups, text areas, soft-key icon sets, special
   * node ids, then nodes with their items. A change to the data layout must keep this order.
   * Afterwards it adds the language items, loads the links, removes unusable items, measures page
   * content and sets which items are enabled.
   */
  private static void loadMenuData()
  {
    int pos = 0;
    int x1 = 0;
    int x2 = 0;
    int y1 = 0;

    // wczytywanie grafiki
    GameCanvas.images = SpriteAnimation.loadImages(GameCanvas.midlet, "/e0.bgs", 0, null);

    GameEngine.buildImages();
    short[] data = GameEngine.loadParameters(midlet, "mu");

    cursorImage = data[pos++];
    selectImage = data[pos++];
    onTextId = data[pos++];
    offTextId = data[pos++];
    maxTextId = data[pos++];
    groupCount = data[pos++];

    groupSizes = new short[groupCount];
    itemImages = new short[groupCount][];
    itemX = new short[groupCount][];
    itemY = new short[groupCount][];
    itemAnchors = new short[groupCount][];
    for (int i = 0; i < groupCount; i++)
    {
      groupSizes[i] = data[pos++];
      itemImages[i] = new short[groupSizes[i]];
      itemX[i] = new short[groupSizes[i]];
      itemY[i] = new short[groupSizes[i]];
      itemAnchors[i] = new short[groupSizes[i]];

      for (int j = 0; j < groupSizes[i]; j++)
      {
        itemImages[i][j] = data[pos++];
        short tmp_x = data[pos++];
        // Positions are given in 1/128 of the 352 x 416 screen plus an offset that is doubled; x
        // 64 with offset 5 gives 64*352>>7 = 176, plus 10, so 186.
        int tmp_w = 200 * data[pos++] / 100;
        itemX[i][j] = ((short)((tmp_x * 352 >> 7) + tmp_w));
        short tmp_y = data[pos++];
        int tmp_h = 200 * data[pos++] / 100;
        itemY[i][j] = ((short)((tmp_y * 416 >> 7) + tmp_h));
        itemAnchors[i][j] = data[pos++];
      }
    }

    // wczytywanie obszarów tekstu
    blockCount = data[pos++];

    hitX = new short[blockCount];
    hitY = new short[blockCount];
    hitWidth = new short[blockCount];
    hitHeight = new short[blockCount];
    hitFlags = new short[blockCount];
    lineSpacing = new short[blockCount];
    for (int i = 0; i < blockCount; i++)
    {
      short tmp_x = data[pos++];
      int tmp_w = 200 * data[pos++] / 100;
      hitX[i] = ((short)((tmp_x * 352 >> 7) + tmp_w));
      short tmp_y = data[pos++];
      int tmp_h = 200 * data[pos++] / 100;
      hitY[i] = ((short)((tmp_y * 416 >> 7) + tmp_h));
      int tmp_wi = data[pos++];
      tmp_w = 200 * data[pos++] / 100;
      // The third and fourth pairs give the right and bottom edges in the same units, which become
      // width and height by subtracting the left and top.
      tmp_wi = (tmp_wi * 352 >> 7) + tmp_w - hitX[i];
      hitWidth[i] = ((short)tmp_wi);
      tmp_y = data[pos++];
      tmp_h = 200 * data[pos++] / 100;
      tmp_y = (short)((tmp_y * 416 >> 7) + tmp_h - hitY[i]);
      hitHeight[i] = ((short)tmp_y);
      hitFlags[i] = data[pos++];
      lineSpacing[i] = data[pos++];
      lineSpacing[i] = (short)(lineSpacing[i] * 2);
      // All four values are rounded down to even numbers.
      hitX[i] = ((short)(hitX[i] & 0xFFFFFFFE));
      hitY[i] = ((short)(hitY[i] & 0xFFFFFFFE));
      hitWidth[i] = ((short)(hitWidth[i] & 0xFFFFFFFE));
      hitHeight[i] = ((short)(hitHeight[i] & 0xFFFFFFFE));
    }

    // wczytywanie konfiguracji ikon
    iconCount = data[pos++];
    leftIconIds = new short[iconCount];
    rightIconIds = new short[iconCount];
    for (int i = 0; i < iconCount; i++)
    {
      leftIconIds[i] = data[pos++];
      rightIconIds[i] = data[pos++];
    }

    // Wstepne ustalanie podstawowych ID węzłów.
    menuNode = data[pos++];
    // Each special id indexes the node arrays that are read next.
    pauseMenuNode = data[pos++];
    startNode = data[pos++];
    firstRunLanguageNode = data[pos++];
    optionsLanguageNode = data[pos++];
    moreGamesNode = data[pos++];
    exitNode = data[pos++];

    // Wczytywanie danych menu.
    nodeCount = data[pos++];
    nodeType = new short[nodeCount];
    nodeStyle = new short[nodeCount];
    nodeGroup = new short[nodeCount];
    nodeBoundsIndex = new short[nodeCount];
    nodeIconIndex = new short[nodeCount];
    nodeScroll = new short[nodeCount];
    nodeSelected = new short[nodeCount];
    nodeContentHeight = new short[nodeCount];
    nodeTarget = new short[nodeCount];
    nodeItemCount = new short[nodeCount];
    itemIds = new short[nodeCount][];
    itemActions = new short[nodeCount][];
    itemEnabled = new boolean[nodeCount][];
    // Each node record is type, back target, style, group, bounds index, icon set and item count,
    // followed by one id/action pair per item.
    for (int i = 0; i < nodeCount; i++)
    {
      nodeScroll[i] = 0;
      nodeSelected[i] = 0;
      nodeContentHeight[i] = 0;
      nodeType[i] = data[pos++];
      nodeTarget[i] = data[pos++];
      nodeStyle[i] = data[pos++];
      nodeGroup[i] = data[pos++];
      nodeBoundsIndex[i] = data[pos++];
      nodeIconIndex[i] = data[pos++];
      nodeItemCount[i] = data[pos++];

      itemIds[i] = new short[nodeItemCount[i]];
      itemActions[i] = new short[nodeItemCount[i]];
      itemEnabled[i] = new boolean[nodeItemCount[i]];
      for (int j = 0; j < nodeItemCount[i]; j++)
      {
        itemIds[i][j] = data[pos++];
        itemActions[i][j] = data[pos++];

        // Every item starts enabled; updateEnabledItems corrects this at the end.
        itemEnabled[i][j] = true;
      }
    }

    // addLanguageMenuItems may replace this start node with the first-run language choice.
    currentNode = startNode;

    addLanguageMenuItems();
    loadLinks();
    if (!moreGamesEnabled) {
      // Actions 0 to 99 enter that node, so removing actions equal to moreGamesNode drops the list
      // entries that lead to the more-games page.
      removeActionsFor(moreGamesNode);
    }
    initSpecialNodes();

    // Item id 169 is removed from every node when only one language exists, and item id 171 when
    // more games are off.
    if (TextRenderer.languageCount() == 1) {
      removeItemById((short) 169);
    }
    if (!moreGamesEnabled)
    {
      removeItemById((short) 171);
    }

    // Layout runs after all removals because it measures the final item lists.
    layoutNodes();
    updateEnabledItems();
  }

  /**
   * On list nodes only, deletes each item whose action matches by shifting the later ids and
   * actions down one place and lowering the count; the arrays keep their length.
   */
  private static void removeActionsFor(short action)
  {
    for (int i = 0; i < nodeCount; ++i)
    {
      if (nodeType[i] != 0)
        continue;
      for (int j = 0; j < nodeItemCount[i]; ++j)
      {
        if (itemActions[i][j] != action) {
          continue;
        }
        for (int k = j; k < nodeItemCount[i] - 1; ++k)
        {
          itemIds[i][k] = itemIds[i][(k + 1)];
          itemActions[i][k] = itemActions[i][(k + 1)];
        }
        nodeItemCount[i] = ((short)(nodeItemCount[i] - 1));
      }
    }
  }

  /**
   * Same shifting removal, matched by item id, on nodes of every type.
   */
  private static void removeItemById(short id)
  {
    for (int i = 0; i < nodeCount; ++i)
    {
      for (int j = 0; j < nodeItemCount[i]; ++j)
      {
        if (itemIds[i][j] != id) {
          continue;
        }
        for (int k = j; k < nodeItemCount[i] - 1; ++k)
        {
          itemIds[i][k] = itemIds[i][(k + 1)];
          itemActions[i][k] = itemActions[i][(k + 1)];
        }
        nodeItemCount[i] = ((short)(nodeItemCount[i] - 1));
      }
    }
  }

  /**
   * Fills the first-run and options language nodes with one item per language, using ids 1000
   * upward, action 104 on the first-run node and action 105 in options. With one language, the
   * entry to the options node is removed and language 0 is fixed. With several languages and none
   * saved, the menu opens on the first-run choice, which also puts the loop into the menu state
   * during loading step 0.
   */
  private static void addLanguageMenuItems()
  {
    short i = (short)TextRenderer.languageCount();
    nodeItemCount[firstRunLanguageNode] = i;
    itemIds[firstRunLanguageNode] = new short[i];
    itemActions[firstRunLanguageNode] = new short[i];
    itemEnabled[firstRunLanguageNode] = new boolean[i];

    for (int j = 0; j < i; ++j)
    {
      itemIds[firstRunLanguageNode][j] = ((short)(1000 + j));
      itemActions[firstRunLanguageNode][j] = 104;
      itemEnabled[firstRunLanguageNode][j] = true;
    }

    nodeItemCount[optionsLanguageNode] = i;
    itemIds[optionsLanguageNode] = new short[i];
    itemActions[optionsLanguageNode] = new short[i];
    itemEnabled[optionsLanguageNode] = new boolean[i];
    for (int j = 0; j < i; ++j)
    {
      itemIds[optionsLanguageNode][j] = ((short)(1000 + j));
      itemActions[optionsLanguageNode][j] = 105;
      itemEnabled[optionsLanguageNode][j] = true;
    }

    if (TextRenderer.languageCount() == 1) {
      removeActionsFor(optionsLanguageNode);
      languageIndex = 0;
    }
    else if ((languageIndex == -1) && (TextRenderer.languageCount() > 1)) {
      state = STATE_MENU;
      enterNode(firstRunLanguageNode);
    }
  }

  /**
   * Reads WAP-1 to WAP-5 from the application properties, uppercased, and loads the link images;
   * when /mg fails to load, more games are turned off and linkCount stays 0.
   */
  private static void loadLinks()
  {
    linkCount = 0;
    wapLinks = new String[5];
    String[][] moreGameLinks = new String[5][10];
    for (int i = 0; i < 5; ++i) {
      wapLinks[i] = midlet.getAppProperty(new StringBuffer().append("WAP-").append(i + 1).toString());
      moreGameLinks[i][0] = midlet.getAppProperty(new StringBuffer().append("MoreGames-").append(i + 1).toString());
      if (wapLinks[i] != null) {
        wapLinks[i] = wapLinks[i].toUpperCase();
      }
      if (moreGameLinks[i][0] == null)
        continue;
      moreGameLinks[i][0] = moreGameLinks[i][0].toUpperCase();
    }

    moreGameImages = loadImages(instance, "/mg");
    if (moreGameImages == null)
    {
      moreGamesEnabled = false;
      return;
    }

    linkCount = moreGameImages.length;
  }

  /**
   * Wraps texts to their area widths and totals each node's content height. Texts 0 to 4 are
   * wrapped to the more-games page width, and page items to their own area. Each item then adds
   * its wrapped text height, or for a font row the height of font 0 (id 10000) or font 1 (any
   * other font row) plus the line spacing.
   */
  private static void layoutNodes()
  {
    int bi = nodeBoundsIndex[moreGamesNode];

    for (int i = 0; i < 5; i++)
    {
		TextRenderer.wrapText(i, hitWidth[bi], true);
    }

    for (int i = 0; i < nodeCount; i++)
    {
      if (!isScrollingPage(i)) continue;
      bi = nodeBoundsIndex[i];

      for (int j = 0; j < nodeItemCount[i]; j++)
      {
        // Font rows have no text to wrap.
        if (itemIds[i][j] >= 10000) continue;
        TextRenderer.wrapText(itemIds[i][j], hitWidth[bi], true);
      }
    }

    for (int i = 0; i < nodeCount; ++i)
    {
      nodeContentHeight[i] = 0;
      bi = nodeBoundsIndex[i];

      for (int j = 0; j < nodeItemCount[i]; j++)
      {
        if (itemIds[i][j] < 10000)
        {
          nodeContentHeight[i] = ((short)(nodeContentHeight[i] + TextRenderer.textHeight(itemIds[i][j], lineSpacing[bi])));
        }
        else
        {
          nodeContentHeight[i] = ((short)(nodeContentHeight[i] + (TextRenderer.fontHeights[((itemIds[i][j] - 10000 == 0 ? 0 : 1))] + lineSpacing[bi])));
        }
      }
    }
  }

  /**
   * Switches to the pause menu with the first item selected and the scroll reset, and starts the
   * looping menu track.
   */
  public static void returnToMenu() {
    state = STATE_MENU;
    currentNode = pauseMenuNode;
    nodeSelected[currentNode] = 0;
    nodeScroll[currentNode] = 0;
    repaintNeeded = true;
    playTrack(0);
  }

  /**
   * True when the chosen index differs from the current language, so choosing the active language
   * does not reload anything.
   */
  private static boolean isOtherLanguage(int chosenLanguage)
  {
    if (languageIndex == chosenLanguage) {
      return false;
    }
    return true;
  }

  /**
   * Reads an image pack: an int count, then for each image an int byte length and that many bytes
   * decoded with Image.createImage; a length of 0 or less leaves a null entry. Any failure, such
   * as a missing resource, short data or a bad image, returns null for the whole pack after
   * closing the streams.
   */
  private static final Image[] loadImages(GameCanvas gcanvas, String path) {
    InputStream inputStream = null;
    DataInputStream inputData = null;
    Image[] tmp_images = null;
    try {
      inputStream = gcanvas.getClass().getResourceAsStream(path);
      inputData = new DataInputStream(inputStream);
      int i = 0;
      int j = 0;
      int len = inputData.readInt();

      tmp_images = new Image[len];
      for (i = 0; i < len; i++) {
        int channelLen = inputData.readInt();
        if (channelLen > 0) {
          byte[] channelData = new byte[channelLen];
          for (j = 0; j < channelLen; j++) {
            channelData[j] = inputData.readByte();
          }
          tmp_images[i] = Image.createImage(channelData, 0, channelData.length);
        } else {
          tmp_images[i] = null;
        }
      }
      inputData.close();
      inputData = null;
      inputStream = null;
    }
    catch (Exception ex) {
      System.out.println(new StringBuffer()
              .append("loadImages Exception: B\u0142\u0105d pliku o nazwie:  ").append(path)
              .toString());
      tmp_images = null;
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception e) {
        }
      }
      if (inputData != null)
        try {
          inputData.close();
        } catch (Exception e) {
        }
    }
    return tmp_images;
  }

  /**
   * Loads the splash images from /s and the animation from s.ani and s.bgs, and returns false only
   * when neither exists. splashSteps counts the images plus one animation step, so 5 images and an
   * animation give 6; with only the animation, it plays at step 0.
   */
  private static boolean loadSplash() {
    splashImages = loadImages(instance, "/s");

    splashAnimation = new SpriteAnimation(midlet, "s.ani", "s.bgs", null, true, 352, 416);
    if (splashAnimation.images == null) {
      hasSplashAnimation = false;
      splashAnimation.release();
      splashAnimation = null;
    } else {
      hasSplashAnimation = true;
      splashAnimFrames = (splashAnimation.frameParts[0].length);
      if (splashImages == null)
      {
        splashHoldStep = 0;
      }
    }
    if ((splashImages == null) && (!hasSplashAnimation)) {
      return false;
    }
    if (splashImages != null) splashSteps = splashImages.length;
    if (hasSplashAnimation) splashSteps += 1;
    return true;
  }

  /**
   * Called when the splash ends so that its images and animation can be collected before the menu
   * data is loaded.
   */
  public static void releaseSplash() {
    if (splashImages != null) {
      for (int i = 0; i < splashImages.length; ++i) {
        splashImages[i] = null;
      }
      splashImages = null;
    }

    if (splashAnimation != null) {
      splashAnimation.release();
      splashAnimation = null;
    }
    System.gc();
  }

  /**
   * Draws the current node in layers: background, decoration group, scroll bar, then either a link
   * page (image, wrapped description, link text) or the item rows, and finally the soft-key icons
   * and extra sprite frames. Rows start at the top of the text area plus nodeScroll and advance by
   * each row's height. While text wider than its area scrolls by textOffset, repaintNeeded stays
   * set so the marquee keeps moving.
   */
  private static void paintMenu(Graphics g)
  {
    g.setClip(0, 0, 352, 416);
    short nodeTypeIndex = nodeType[currentNode];
    short groupIndex = nodeGroup[currentNode];

    // Page types 3, 5 and 6 fit their scroll again on every paint.
    if ((nodeType[currentNode] == 3) || (nodeType[currentNode] == 5) || (nodeType[currentNode] == 6))
    {
      scrollToSelection();
    }
    short style = nodeStyle[currentNode];

    // The engine scene is drawn behind the menu when the engine's lastState is not -1 and the node
    // has decorations, or when the style is 2; style 0 is plain black, and style 1 is the engine
    // backdrop.
    if (((GameEngine.lastState != -1) && (groupSizes[groupIndex] > 0)) || (style == 2))
    {
      GameEngine.paint(g);
    }
    else
    {
      if (style == 0)
      {
        g.setColor(0);
        g.fillRect(0, 0, 352, 416);
      }
      else
      {
        if (style == 1)
        {
          GameEngine.drawBackdrop(g);
        }
      }
    }

    for (int i = 0; i < groupSizes[groupIndex]; i++)
    {
      if (!isPaused())
      {
        short imageIdx = itemImages[groupIndex][i];
        short x = itemX[groupIndex][i];
        short y = itemY[groupIndex][i];
        g.drawImage(images[imageIdx], x, y, itemAnchors[groupIndex][i]);
      }
    }
    short attrIdx = nodeBoundsIndex[currentNode];
    short itemCount = nodeItemCount[currentNode];
    short anchor = hitFlags[attrIdx];
    // Rows are anchored at the horizontal centre of the text area, and drawY starts at its top
    // shifted by the node's scroll.
    int drawX = hitX[attrIdx] + (hitWidth[attrIdx] >> 1);
    int drawY = nodeScroll[currentNode] + hitY[attrIdx];
    int clipX = hitX[attrIdx];
    int clipY = hitY[attrIdx];
    int clipW = hitWidth[attrIdx];
    int clipH = hitHeight[attrIdx];
    short totalContentHeight = nodeContentHeight[currentNode];

    // draw scroll bar
    if ((nodeTypeIndex != 0) && (totalContentHeight > clipH))
    {
      // The track is 10 px wide near the right edge and the thumb 6 px wide. The thumb height is
      // clipH*clipH/total, so a 200 px area over 400 px of content gives 100 px, and the thumb
      // moves down by -scroll*clipH/total.
      int windowLen = 6;
      int barLen = Math.max(1, windowLen);
      int barCol = Math.max(barLen + 2, barLen + 4);
      g.setColor(255, 255, 255);
      g.fillRect(352 - barCol - 2, clipY, barCol, clipH);
      g.setColor(0);
      int barHeight = clipH * clipH / totalContentHeight;
      int barStartPos = barCol - barLen;
      int offset = barStartPos / 2;
      g.fillRect(352 - barLen - offset - 2, clipY + 2 - nodeScroll[currentNode] * clipH / totalContentHeight, barLen, barHeight - 2);
    }

    if ((nodeTypeIndex == 5) || (nodeTypeIndex == 6))
    {
      // The link image is framed by a grey rectangle 2 px outside it and drawn top-centred (anchor
      // 17), and the text starts 5 px below it.
      if (moreGameImages[linkIndex] != null)
      {
        g.setClip(clipX, clipY - 2, clipW, clipH + 4);
        g.setColor(148, 146, 148);
        int tmp_w = moreGameImages[linkIndex].getWidth();
        g.drawRect(clipX + (clipW >> 1) - (tmp_w >> 1) - 2, drawY - 2, tmp_w + 3, moreGameImages[linkIndex].getHeight() + 3);
        // Draw link image centered.
        g.drawImage(moreGameImages[linkIndex], clipX + (clipW >> 1), drawY, 17);
        drawY += moreGameImages[linkIndex].getHeight() + 5;
        g.setClip(0, 0, 352, 416);
      }
      if (wapLinks[linkIndex] != null)
      {
        // Item 0's wrapped text is drawn line by line with a colon added to its last line; lines
        // outside the area are skipped but still take their space.
        if (itemIds[currentNode].length > 0)
        {
          int j = TextRenderer.lines[(itemIds[currentNode][0])].length;

          for (int i = 0; i < j - 1; i++)
          {
            int tmp_w = TextRenderer.lineHeight(itemIds[currentNode][0]) + lineSpacing[attrIdx];
            if ((drawY >= clipY) && (drawY + tmp_w < clipY + clipH + lineSpacing[attrIdx]))
            {
              TextRenderer.drawTextLine(itemIds[currentNode][0], i, clipX + (clipW >> 1), drawY, g, anchor);
            }
            drawY += tmp_w;
          }
          int tmp_h = TextRenderer.lineHeight(itemIds[currentNode][0]) + lineSpacing[attrIdx];
          if ((drawY >= clipY) && (drawY + tmp_h < clipY + clipH + lineSpacing[attrIdx]))
          {
            TextRenderer.drawTextWithSuffix(itemIds[currentNode][0], j - 1, ":", clipX + (clipW >> 1), drawY, TextRenderer.textFonts[itemIds[currentNode][0]], 0, g, anchor);
          }
          drawY += tmp_h;
        }
        byte h = TextRenderer.fontHeights[1];
        if ((drawY >= clipY) && (drawY + h < clipY + clipH + lineSpacing[attrIdx]))
        {
          int tmp_w = TextRenderer.stringWidth(wapLinks[linkIndex], 1, -2);
          // A link wider than the area is drawn twice, a quarter of the area width apart, so the
          // marquee loops without a gap; once the first copy has fully passed, textOffset moves
          // forward by one width plus the gap.
          if (tmp_w > clipW)
          {
            g.setClip(clipX, clipY, clipW, clipH);
            TextRenderer.drawString(wapLinks[linkIndex], clipX + textOffset, drawY, 1, -2, g, 0);
            TextRenderer.drawString(wapLinks[linkIndex], clipX + textOffset + tmp_w + (clipW >> 2), drawY, 1, -2, g, 0);
            g.setClip(0, 0, 352, 416);
          }
          else
          {
            TextRenderer.drawString(wapLinks[linkIndex], drawX, drawY, 1, -2, g, anchor);
          }

          if (tmp_w > clipW)
          {
            repaintNeeded = true;
            if (textOffset + tmp_w + (clipW >> 2) < 0)
            {
              textOffset = ((short)(textOffset + tmp_w + (clipW >> 2)));
              textVelocity = 0;
            }
          }
        }
      }
    } else {
      for (int i = 0; i < itemCount; i++)
      {
        int tmp_h = 0;
        if (itemIds[currentNode][i] >= 10000)
        {
          // Font rows take their height from the font, and text rows from the wrapped text.
          tmp_h = TextRenderer.fontHeights[(itemIds[currentNode][i] - 10000)] + lineSpacing[attrIdx];
        }
        else {
          tmp_h = TextRenderer.textHeight(itemIds[currentNode][i], lineSpacing[attrIdx]);
        }
        if ((i == nodeSelected[currentNode]) && (nodeTypeIndex == 0))
        {
          // The cursor image is centred vertically on the row; the sum is formed before the shift,
          // so the result is (textH - h) / 2, and a 20 px row with a 10 px image gives 5.
          g.drawImage(images[cursorImage], drawX, drawY + (-images[cursorImage].getHeight() + TextRenderer.textHeight(itemIds[currentNode][i], lineSpacing[attrIdx]) >> 1), anchor);
        }
        int itemW = 0;

        // A row is drawn when it fits in the area, or on any page type; drawItem returning true
        // means it has already drawn the row.
        if (((((drawY >= clipY) && (drawY + tmp_h < clipY + clipH + lineSpacing[attrIdx]))) || (nodeTypeIndex != 0)) && !drawItem(i, drawX, drawY, clipX, clipY, clipW, clipH, tmp_h, g))
        {
          // On type 2 pages, rows 0, 1 and 4 show the application name, the version text and a
          // fixed string instead of their stored text.
          if ((nodeTypeIndex == 2) && ((i == 0) || (i == 1) || (i == 4)))
          {
            if ((drawY >= clipY) && (drawY + tmp_h < clipY + clipH))
            {
              if (i == 0)
              {
                TextRenderer.drawString(appName, drawX, drawY, itemIds[currentNode][i] - 10000, -1, g, 1);
              }
              else if (i == 1)
              {
                TextRenderer.drawTextWithSuffix(itemIds[currentNode][i], 0, versionText, drawX, drawY, TextRenderer.textFonts[itemIds[currentNode][i]], -1, g, anchor);
              }
              else if (i == 4)
              {
                TextRenderer.drawString("NORTHWIND", drawX, drawY, itemIds[currentNode][i] - 10000, -1, g, 1);
              }
            }
          }
          else if (itemIds[currentNode][i] < 10000)
          {
            if (itemActions[currentNode][i] == 102) // Volume.
            {
              // The volume row shows its label followed by the off text at 0, the number below the
              // maximum, or the max text at MAX_VOLUME.
              if (volume == 0) {
                itemW = TextRenderer.textWidth(itemIds[currentNode][i], 0) + TextRenderer.stringWidth(": ", TextRenderer.textFonts[itemIds[currentNode][i]], 0) + TextRenderer.textWidth(offTextId, 0);
                // Rows too wide for the area are clipped and drawn left-aligned (anchor 4) from
                // the area's left edge, shifted by textOffset only when selected.
                if (itemW > clipW)
                {
                  g.setClip(clipX, clipY, clipW, clipH);
                  TextRenderer.drawLabelValue(itemIds[currentNode][i], 0, ": ", offTextId, 0, clipX + (i == nodeSelected[currentNode] ? textOffset : 0), drawY, TextRenderer.textFonts[itemIds[currentNode][i]], lineSpacing[attrIdx], g, 4);
                  g.setClip(0, 0, 352, 416);
                }
                else
                {
                  TextRenderer.drawLabelValue(itemIds[currentNode][i], 0, ": ", offTextId, 0, drawX, drawY, TextRenderer.textFonts[itemIds[currentNode][i]], lineSpacing[attrIdx], g, anchor);
                }
              }
              else if (volume < MAX_VOLUME) {
                itemW = TextRenderer.textWidth(itemIds[currentNode][i], 0) + TextRenderer.stringWidth(new StringBuffer().append(": ").append(volume).toString(), TextRenderer.textFonts[itemIds[currentNode][i]], 0);
                if (itemW > clipW)
                {
                  g.setClip(clipX, clipY, clipW, clipH);
                  TextRenderer.drawTextWithSuffix(itemIds[currentNode][i], 0, new StringBuffer().append(": ").append(volume).toString(), clipX + (i == nodeSelected[currentNode] ? textOffset : 0), drawY, TextRenderer.textFonts[itemIds[currentNode][i]], lineSpacing[attrIdx], g, 4);
                  g.setClip(0, 0, 352, 416);
                }
                else
                {
                  TextRenderer.drawTextWithSuffix(itemIds[currentNode][i], 0, new StringBuffer().append(": ").append(volume).toString(), drawX, drawY, TextRenderer.textFonts[itemIds[currentNode][i]], lineSpacing[attrIdx], g, anchor);
                }
              }
              else {
                itemW = TextRenderer.textWidth(itemIds[currentNode][i], 0) + TextRenderer.stringWidth(": ", TextRenderer.textFonts[itemIds[currentNode][i]], 0) + TextRenderer.textWidth(maxTextId, 0);
                if (itemW > clipW)
                {
                  g.setClip(clipX, clipY, clipW, clipH);
                  TextRenderer.drawLabelValue(itemIds[currentNode][i], 0, ": ", maxTextId, 0, clipX + (i == nodeSelected[currentNode] ? textOffset : 0), drawY, TextRenderer.textFonts[itemIds[currentNode][i]], lineSpacing[attrIdx], g, 4);
                  g.setClip(0, 0, 352, 416);
                }
                else
                {
                  TextRenderer.drawLabelValue(itemIds[currentNode][i], 0, ": ", maxTextId, 0, drawX, drawY, TextRenderer.textFonts[itemIds[currentNode][i]], lineSpacing[attrIdx], g, anchor);
                }
              }
            }
            else if (itemActions[currentNode][i] == 103) {
              itemW = TextRenderer.textWidth(itemIds[currentNode][i], 0) + TextRenderer.stringWidth(": ", TextRenderer.textFonts[itemIds[currentNode][i]], 0) + TextRenderer.textWidth(vibrationEnabled ? onTextId : offTextId, 0);
              if (itemW > clipW)
              {
                g.setClip(clipX, clipY, clipW, clipH);
                TextRenderer.drawLabelValue(itemIds[currentNode][i], 0, ": ", vibrationEnabled ? onTextId : offTextId, 0, clipX + (i == nodeSelected[currentNode] ? textOffset : 0), drawY, TextRenderer.textFonts[itemIds[currentNode][i]], lineSpacing[attrIdx], g, 4);
                g.setClip(0, 0, 352, 416);
              }
              else
              {
                TextRenderer.drawLabelValue(itemIds[currentNode][i], 0, ": ", vibrationEnabled ? onTextId : offTextId, 0, drawX, drawY, TextRenderer.textFonts[itemIds[currentNode][i]], lineSpacing[attrIdx], g, anchor);
              }
            }
            else if (nodeTypeIndex == 0) {
              itemW = TextRenderer.textWidth(itemIds[currentNode][i], 0);
              if (itemW > clipW)
              {
                g.setClip(clipX, clipY, clipW, clipH);
                TextRenderer.drawTextBlock(itemIds[currentNode][i], i == nodeSelected[currentNode] ? textOffset : 0, drawY - clipY, clipX, clipY, clipH, g, 4, lineSpacing[attrIdx]);
                g.setClip(0, 0, 352, 416);
              }
              else {
                TextRenderer.drawTextBlock(itemIds[currentNode][i], drawX - clipX, drawY - clipY, clipX, clipY, clipH, g, anchor, lineSpacing[attrIdx]);
              }
            } else {
              TextRenderer.drawTextBlock(itemIds[currentNode][i], drawX - clipX, drawY - clipY, clipX, clipY, clipH, g, anchor, lineSpacing[attrIdx]);
            }
          }
        }
        // The selected list row's marquee restarts at the right edge of the area once the text has
        // fully left on the left.
        if ((i == nodeSelected[currentNode]) && (nodeTypeIndex == 0) && (itemW > clipW))
        {
          repaintNeeded = true;
          if (textOffset + itemW < 0)
          {
            textOffset = (short) clipW;
            textVelocity = 0;
          }
        }

        drawY += tmp_h;
      }
    }
    int iconIdx = nodeIconIndex[currentNode];

    // The left soft-key icon is hidden on link pages without a link, where the select key does
    // nothing.
    if ((leftIconIds[iconIdx] != -1) && (((nodeType[currentNode] != 5) && (nodeType[currentNode] != 6)) || (wapLinks[linkIndex] != null)))
    {
      g.drawImage(images[leftIconIds[iconIdx]], 0, 416 - images[leftIconIds[iconIdx]].getHeight(), 0);
    }

    if (rightIconIds[iconIdx] != -1)
    {
      g.drawImage(images[rightIconIds[iconIdx]], 352 - images[rightIconIds[iconIdx]].getWidth(), 416 - images[rightIconIds[iconIdx]].getHeight(), 0);
    }

    // Frames 12 and 13 of engine animation 6 are drawn near the bottom when a list overflows its
    // area, and frame 10 on type 5 link pages with more than one link.
    if ((nodeType[currentNode] == 0) && (totalContentHeight > clipH) && (GameEngine.animations != null) && (GameEngine.animations[6] != null))
    {
      GameEngine.drawSpriteFrame(GameEngine.animations[6], 12, 0, 156, 436, 2, g);
      GameEngine.drawSpriteFrame(GameEngine.animations[6], 13, 0, 196, 436, 2, g);
    }

    if ((nodeType[currentNode] == 5) && (linkCount > 1))
    {
      GameEngine.drawSpriteFrame(GameEngine.animations[6], 10, 0, 176, 416, 2, g);
    }
  }

  /**
   * Keeps nodeScroll in range for the current node. A list taller than its area centres the
   * selected row: with 20 px rows in a 100 px area (5 visible), row 7 gives -140 + 40 = -100,
   * which is then clamped between 0 and visibleRows*rowHeight - total. Link pages work out their
   * content height first. Short pages are centred when the area's anchor has VCENTER and start at
   * 0 otherwise, and tall pages are clamped between clipH - total and 0.
   */
  private static void scrollToSelection()
  {
    short nodeTypeIndex = nodeType[currentNode];
    short attrIdx = nodeBoundsIndex[currentNode];
    short anchor = hitFlags[attrIdx];
    short clipH = hitHeight[attrIdx];
    short totalContentHeight = nodeContentHeight[currentNode];

    if (nodeTypeIndex == 0)
    {
      if (totalContentHeight >= clipH)
      {
        short selected = nodeSelected[currentNode];
        // Uses the first row's height for every row, so the centring assumes that all rows have
        // equal height.
        int itemH = TextRenderer.textHeight(itemIds[currentNode][0], lineSpacing[attrIdx]);
        int visibleItems = clipH / itemH;
        // keep the selected item in the middle of the visible area
        nodeScroll[currentNode] = 0;
        nodeScroll[currentNode] -= selected * itemH;
        nodeScroll[currentNode] += itemH * (visibleItems >> 1);
        if (nodeScroll[currentNode] > 0)
        {
          nodeScroll[currentNode] = 0;
        }
        else if (nodeScroll[currentNode] < itemH * visibleItems - totalContentHeight)
        {
          nodeScroll[currentNode] = (short)(itemH * visibleItems - totalContentHeight);
        }
        return;
      }
      nodeScroll[currentNode] = 0;
    }
    else if ((nodeTypeIndex == 5) || (nodeTypeIndex == 6))
    {
      // A link page's height is the image plus a 5 px gap, plus the description and one line of
      // font 1 when a link exists.
      totalContentHeight = 0;

      if (moreGameImages[linkIndex] != null)
      {
        totalContentHeight = (short)(moreGameImages[linkIndex].getHeight() + 5);
      }

      if (wapLinks[linkIndex] != null)
      {
        if (itemIds[currentNode].length > 0)
        {
          totalContentHeight += TextRenderer.textHeight(itemIds[currentNode][0], lineSpacing[attrIdx]);
        }
        totalContentHeight += TextRenderer.fontHeights[1];
      }

      nodeContentHeight[currentNode] = totalContentHeight;

      if (totalContentHeight < clipH)
      {
        if ((anchor & 0x2) > 0)
        {
          nodeScroll[currentNode] = ((short)(clipH - totalContentHeight >> 1));
        }
        else
        {
          nodeScroll[currentNode] = 0;
        }
      }
      else
      {
        if (nodeScroll[currentNode] > 0)
        {
          nodeScroll[currentNode] = 0;
        }
        else if (nodeScroll[currentNode] < clipH - totalContentHeight)
        {
          nodeScroll[currentNode] = ((short)(clipH - totalContentHeight));
        }
      }
    }
    else if (totalContentHeight < clipH)
    {
      if ((anchor & 0x2) > 0)
      {
        nodeScroll[currentNode] = ((short)(clipH - totalContentHeight >> 1));
      }
      else
      {
        nodeScroll[currentNode] = 0;
      }
    }
    else
    {
      if (nodeScroll[currentNode] > 0)
      {
        nodeScroll[currentNode] = 0;
      }
      else
      {
        if (nodeScroll[currentNode] >= clipH - totalContentHeight) return;
        nodeScroll[currentNode] = ((short)(clipH - totalContentHeight));
      }
    }
  }

  /**
   * Chooses what to draw from the state. Only the menu state draws conditionally: it redraws when
   * repaintNeeded is set and otherwise returns without drawing. The other states set repaintNeeded
   * so that the menu is fully drawn when it is reached.
   */
  public final void paint(Graphics g) {
		if (state != STATE_MENU) {
			repaintNeeded = true;
		}

		if (state == STATE_SPLASH) {
			// On the animation step, the current animation frame is drawn at the screen centre on
			// black.
			if (introStep == splashHoldStep && hasSplashAnimation) {
				g.setColor(0);
				g.fillRect(0, 0, 352, 416);
				g.setColor(255);
				GameEngine.drawSpriteFrame(splashAnimation, 0, splashAnimFrame, 352 >> 1, 416 >> 1, 2, g);
				return;
			}
			if (splashImages != null) {
				// Steps 3 and 4 use a red background. Steps 0 and 1 show image 0 centred with
				// image 1 near the bottom, and steps 3 and 4 do the same with images 3 and 4.
				if (introStep == 3 || introStep == 4) {
					g.setColor(237, 27, 45);
				} else {
					g.setColor(0);
				}
				g.fillRect(0, 0, 352, 416);
				g.setColor(255);
				if (introStep <= 1) {
					if (splashImages[0] != null) {
						g.drawImage(splashImages[0], 352 >> 1, 416 >> 1, 3);
						if (splashImages[1] != null) {
							g.drawImage(splashImages[1], 352 >> 1, 416 - 5 - splashImages[1].getHeight(), 3);
						}
						return;
					}
				} else if (introStep == 3 || introStep == 4) {
					if (splashImages[3] != null) {
						g.drawImage(splashImages[3], 352 >> 1, 416 >> 1, 3);
						if (splashImages[4] != null) {
							g.drawImage(splashImages[4], 352 >> 1, 416 - 5 - splashImages[4].getHeight(), 3);
						}
						return;
					}
				} else {
					int frame = introStep;
					if (hasSplashAnimation) {
						// With the animation in the sequence, the image index after the hold step
						// is one less than the step, since the animation step has no image.
						frame = introStep > splashHoldStep ? introStep - 1 : introStep;
					}
					if (splashImages[frame] != null) {
						g.drawImage(splashImages[frame], 352 >> 1, 416 >> 1, 3);
					}
					return;
				}
			}
			return;
		}

		if (state == STATE_LOADING_SECOND) {
			g.setColor(0);
			g.fillRect(0, 0, 352, 416);
			// The bar shows introFrame - 1 of 14 steps, so nothing appears until introFrame
			// reaches 2, and a value of 14 fills it.
			paintProgressBar(g, introFrame - 1, 14);
			if (introFrame >= 1) {
				g.setClip(0, 0, 352, 416);
				int padding = 0;
				int borderWidth = 0;
				int lineCount = TextRenderer.lines[73].length;
				int i = 0;
				// Text 73's lines are stacked above the bottom edge, each one line height plus 4
				// px above the next, and the last line carries the animated dots.
				while (i < lineCount - 1) {
					TextRenderer.drawTextLine(73, i,
							(352 - TextRenderer.textWidth(73, i)) / 2,
							416 - (lineCount - i - 1) * 4 - (1 + lineCount - i) * TextRenderer.lineHeight(73),
							g, 0);
					i++;
				}
				int textX = (352 - TextRenderer.textWidth(73, i)) / 2;
				int textY = 416 - 2 * TextRenderer.lineHeight(73);
				TextRenderer.drawTextWithSuffix(73, i, loadingDots.toString(), textX, textY, 0, 0, g, 0);
				// One dot is added per paint, and when there are six, delete(0, 10) empties the
				// buffer, since StringBuffer.delete stops at the end, so 0 to 5 dots are shown.
				loadingDots.append(".");
				if (loadingDots.length() == 6) {
					loadingDots.delete(0, 10);
				}
			}
			return;
		}

		if (state == STATE_LANGUAGE_SWITCH) {
			paintLanguageSwitch(g);
			return;
		}

		if (state == STATE_MENU) {
			if (repaintNeeded) {
				repaintNeeded = false;
				paintMenu(g);
			}
			return;
		}

		if (state == STATE_PLAYING) {
			GameEngine.paint(g);
		}
	}

  /**
   * Fills the 264 x 12 bar at (44, 208) with black, then clips to reveal a grey gradient from the
   * left up to loadingOffset + 264*progress/max pixels; 7 of 14 shows 132 px, the left half.
   * Progress of 0 or less draws nothing.
   */
  public static void paintProgressBar( Graphics g, int progress, int maxProgress )
  {
    if( progress <= 0 )
      return;

    g.setColor( 0x000000 );
    g.fillRect( 44, 208, 264, 12 );
    g.setClip( 44, 208, loadingOffset + ( 264 * progress ) / maxProgress, 12 );

    // gradient from the middle towards both ends
    for( int x1 = 0; x1 < 132; x1++ )
    {
      // The grey level falls linearly from 194 at the centre column x = 176 to 1 at the ends, and
      // both halves are drawn in one loop.
      int line_hk = ( 194 * ( 132 - x1 ) ) / 132;
      g.setColor( line_hk, line_hk, line_hk );
      g.fillRect( 176 - x1 - 1, 208, 1, 12 );
      g.fillRect( 176 + x1, 208, 1, 12 );
    }

    g.setClip( 0, 0, 352, 416 );
  }

  /**
   * Turns raw key codes into menu codes and, as a side effect, recomputes inTextInput, so every
   * path that maps a key also updates the text-entry flag. Soft keys are compared by absolute
   * value and game keys by their negative codes. Number keys 2, 4, 5, 6 and 8 act as directions
   * except while typing, and unmatched codes are returned unchanged so that digits reach the
   * multi-tap code.
   */
  private static int mapKeyCode(int keyCode)
  {
    inTextInput = state == STATE_MENU && ((nodeType[currentNode] == 4));
    int absKey = Math.abs(keyCode);
    if (absKey == keyMenu) { // left soft key
      return 304;
    }
    if ((absKey == keyBack)
            || ((inTextInput) && (absKey == keyConfirm))) { // right soft key, clear key while typing
      return 305;
    }
    if (absKey == keyConfirm) {
      return 306;
    }
    if ((keyCode == -5) || ((keyCode == Canvas.KEY_NUM5) && (!inTextInput))) { // fire
      return 299;
    }
    if ((keyCode == -1) || ((keyCode == Canvas.KEY_NUM2) && (!inTextInput))) { // up
      return 300;
    }
    if ((keyCode == -2) || ((keyCode == Canvas.KEY_NUM8) && (!inTextInput))) { // down
      return 301;
    }
    if ((keyCode == -3) || ((keyCode == Canvas.KEY_NUM4) && (!inTextInput))) { // left
      return 302;
    }
    if ((keyCode == -4) || ((keyCode == Canvas.KEY_NUM6) && (!inTextInput))) { // right
      return 303;
    }
    return keyCode;
  }

  /**
   * Writes vibration, volume, language and name, followed by the engine state, into one record,
   * deletes the newest existing record and adds the new one. Failures are ignored. The enabled
   * items are refreshed afterwards because the engine progress may have changed.
   */
  public static void saveGame() {
    ByteArrayOutputStream saveBuf = new ByteArrayOutputStream();
    DataOutputStream saveStream = new DataOutputStream(saveBuf);
    RecordStore saveRS = null;
    try {
      saveStream.writeBoolean(vibrationEnabled);
      saveStream.writeByte(volume);
      saveStream.writeInt(languageIndex);
      saveStream.writeUTF(saveText.toString());
      GameEngine.saveState(saveStream);
      saveRS = RecordStore.openRecordStore("Witcher", true);
      if (saveRS.getNumRecords() != 0) {
        // Record ids are not reused, so the new record receives the next id and loadGame finds it
        // at getNextRecordID - 1.
        saveRS.deleteRecord(saveRS.getNextRecordID() - 1);
      }
      byte[] bytes = saveBuf.toByteArray();
      saveRS.addRecord(bytes, 0, bytes.length);
      saveRS.closeRecordStore();
      saveStream.close();
      saveBuf.close();
    } catch (Exception e) {
      if (saveRS != null) {
        try {
          saveRS.closeRecordStore();
        } catch (Exception e2) {
        }
      }
    }
    updateEnabledItems();
  }

  /**
   * Reads the newest record; with no record, every field keeps its default. When the record cannot
   * be fetched, bytes stays null and the second try fails at once. A read error partway through
   * leaves the fields from that point on unchanged.
   */
  private static void loadGame()
  {
    RecordStore saveRS = null;
    byte[] bytes = null;
    ByteArrayInputStream memoryStream = null;
    DataInputStream stream = null;
    try
    {
      saveRS = RecordStore.openRecordStore( "Witcher", true );

      if( saveRS.getNumRecords() == 0 )
      {
        saveRS.closeRecordStore();
        return;
      }
      bytes = saveRS.getRecord( saveRS.getNextRecordID() - 1 );
      saveRS.closeRecordStore();
    }
    catch( Exception e )
    {
    }

    try
    {
      memoryStream = new ByteArrayInputStream( bytes );
      stream = new DataInputStream( memoryStream );
      // The field order must match saveGame exactly: vibration, volume, languageIndex, name, then
      // engine data.
      vibrationEnabled = stream.readBoolean();
      volume = stream.readByte();
      languageIndex = stream.readInt();
      saveText = new StringBuffer( stream.readUTF() );
      GameEngine.loadState( stream );
    }
    catch( Exception e )
    {
    }
  }

  /**
   * Creates, realizes and prefetches a MIDI player for each of /0.mid to /4.mid at volume 80; a
   * failure skips the rest of that track's setup while the other tracks still load.
   */
  private static void loadMusic() {
    musicPlayers = new Player[5];
    for (int i = 0; i < 5; i++) {
      try {
        InputStream stream = midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(i).append(".mid").toString());
        musicPlayers[i] = Manager.createPlayer(stream, "audio/midi");
        musicPlayers[i].realize();
        musicPlayers[i].prefetch();
        volumeControl = (VolumeControl) ((Controllable) musicPlayers[i]).getControl("VolumeControl");
        if (volumeControl != null) {
          volumeControl.setLevel(80);
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Only track 0 loops.
   */
  public static void playTrack(int index) {
    startTrack(index, index == 0);
  }

  /**
   * Stops every player, then starts one track at VOLUME_STEP * volume, so volume 0 plays silently;
   * any error, such as a missing player or volume control, is swallowed.
   */
  public static void startTrack(int index, boolean loop) {
    stopMusic();
    try {
      if (loop) {
        // A loop count of 255 plays the track 255 times in a row.
        musicPlayers[index].setLoopCount(255);
      }
      volumeControl = (VolumeControl) ((Controllable) musicPlayers[index]).getControl("VolumeControl");
      volumeControl.setLevel(VOLUME_STEP * volume);
      musicPlayers[index].start();
    } catch (Exception e) {
    }
  }

  /**
   * Stops each player and rewinds it, since setMediaTime with a negative time sets the position to
   * zero; an error on one slot does not stop the others.
   */
  public static void stopMusic() {
    if (musicPlayers == null) return;
    for (int i = 0; i < 5; i++) {
      try {
        musicPlayers[i].stop();
        musicPlayers[i].setMediaTime(-1L);
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Vibrates for VIBRATION_TIME ms when enabled and ignores failures.
   */
  public static void vibrate() {
    if (vibrationEnabled) {
      try {
        midlet.display.vibrate(VIBRATION_TIME);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Spreads a language change over frames so that the switch screen keeps animating: load the
   * texts, re-wrap and re-measure the menus, reload the engine texts, save, then return to the
   * node's back target.
   */
  public static void runLanguageSwitchStep(int action) {
    if (action == 0) return;
    if (action == 1) {
      TextRenderer.loadLanguage(midlet, languageIndex);
    } else if (action == 2) {
      layoutNodes();
    } else if (action == 3) {
      GameEngine.reloadTexts();
    } else if (action == 4) {
      saveGame();
    } else if (action == 5) {
      enterNode(nodeTarget[currentNode]);
    }
  }

  /**
   * Wraps texts 73 and 74 to 316 px and rebuilds nodes 8 and 18 with GameEngine.slotCount + 2
   * rows: text 164 first, then font-0 rows (id 10000). The rows of node 8 have no action, and
   * those of node 18 enter node 12.
   */
  private static void initSpecialNodes()
  {
    TextRenderer.wrapText(73, 316, true);
    TextRenderer.wrapText(74, 316, true);
    nodeItemCount[8] = ((short)(GameEngine.slotCount + 2));
    itemIds[8] = new short[GameEngine.slotCount + 2];
    itemActions[8] = new short[GameEngine.slotCount + 2];
    nodeItemCount[18] = ((short)(GameEngine.slotCount + 2));
    itemIds[18] = new short[GameEngine.slotCount + 2];
    itemActions[18] = new short[GameEngine.slotCount + 2];
    itemIds[8][0] = 164;
    itemActions[8][0] = -1;
    nodeIconIndex[8] = 2;
    itemIds[18][0] = 164;
    itemActions[18][0] = 12;
    for (int i = 1; i < GameEngine.slotCount + 2; ++i) {
      itemIds[8][i] = 10000;
      itemActions[8][i] = -1;
      itemIds[18][i] = 10000;
      itemActions[18][i] = 12;
    }
  }

  /**
   * Types 1 to 6 and 100 scroll as pages; type 0 and any other type are lists moved item by item.
   */
  private static boolean isScrollingPage(int nodeId) {
    if ((nodeType[nodeId] != 1) && (nodeType[nodeId] != 2) && (nodeType[nodeId] != 100) && (nodeType[nodeId] != 4) && (nodeType[nodeId] != 5) && (nodeType[nodeId] != 6) && (nodeType[nodeId] != 3))
    {
      return false;
    }
    return true;
  }

  /**
   * On list nodes, enables rows from engine progress: action 109 needs lastStage in 0..11, action
   * 13 needs lastLevel of 0 or more, and an action 150 row at index k needs k <= lastLevel, so
   * lastLevel 2 enables those rows at indexes 0 to 2. When the node has any such row, the
   * selection then moves forward, wrapping, to the first enabled row.
   */
  private static void updateEnabledItems()
  {
    int j = 0;
    for (int i = 0; i < nodeCount; ++i)
    {
      j = 0;

      if (nodeType[i] != 0) continue;
      for (int k = 0; k < nodeItemCount[i]; ++k)
      {
        if (itemActions[i][k] == 109)
        {
          itemEnabled[i][k] = (GameEngine.lastStage >= 0) && (GameEngine.lastStage <= 11);

          j = 1; }
        else if (itemActions[i][k] == 13)
        {
          itemEnabled[i][k] = GameEngine.lastLevel >= 0;

          j = 1; }
        else if (itemActions[i][k] == 150)
        {
          itemEnabled[i][k] = k <= GameEngine.lastLevel;

          j = 1;
        }
      }
      int k;
      if (j != 0) {
        // At most count + 1 steps, so a list with no enabled row stops after one full pass.
        for (k = nodeItemCount[i]; k >= 0; --k) {
          if (itemEnabled[i][nodeSelected[i]]) break;
          nodeSelected[i] = ((short)(nodeSelected[i] == nodeItemCount[i] - 1 ? 0 : (short)(nodeSelected[i] + 1)));
        }
      }
    }
  }

  /**
   * Handles the commands that change the top-level state before handleAction runs. It returns true
   * only when name entry is confirmed with empty text, which stops handleAction. Action 106 also
   * goes on to handleAction, which saves and goes back.
   */
  private static boolean handleSpecialAction(short action, int keyCode)
  {
    if ((keyCode == 299) || (keyCode == 304))
    {
      if (action == 108) {
        state = STATE_PLAYING;
        GameEngine.arenaMode = false;
        GameEngine.startNewGame(); } else if (action == 109)
      {
        state = STATE_PLAYING;
        GameEngine.arenaMode = false;
        GameEngine.startLevel(0, true); } else if (action == 111)
      {
        state = STATE_PLAYING;
        restartMusic();
      } else if (action == 150)
      {
        state = STATE_PLAYING;
        GameEngine.arenaMode = false;
        // Action 150 starts the level equal to the selected row index.
        GameEngine.startLevel(0 + nodeSelected[currentNode], false); } else if (action == 151)
      {
        // The arena starts only when lastLevel is 100; otherwise node 21 is shown.
        if (GameEngine.lastLevel == 100) {
          state = STATE_PLAYING;
          GameEngine.startArena();
        } else {
          enterNode((short)21);
        }
      }
      else if (action == 104) {
        // First-run language choice: the texts are reloaded only for a different language, then
        // loading resumes in the loading state with introFrame kept, so it continues after step 0.
        if (isOtherLanguage(nodeSelected[currentNode])) {
          languageIndex = nodeSelected[currentNode];
          TextRenderer.loadLanguage(midlet, languageIndex);
          layoutNodes();
          GameEngine.reloadTexts();
          saveGame();
        }
        state = STATE_LOADING_SECOND;
        enterNode(startNode);
      } else if (action == 105)
      {
        if (isOtherLanguage(nodeSelected[currentNode])) {
          // Copies text 73 in the current language before switching, so the switch screen can show
          // it while the new texts load; introFrame restarts at 0 for the switch steps.
          creditFont = 0;
          int lineCount = TextRenderer.lines[73].length;
          creditLines = null;
          creditLines = new StringBuffer[lineCount];
          for (int i = 0; i < lineCount; ++i) {
            creditLines[i] = new StringBuffer(TextRenderer.getLine(73, i));
          }

          languageIndex = nodeSelected[currentNode];
          state = STATE_LANGUAGE_SWITCH;
          introFrame = 0;
          stopMusic();
        }
      } else if (action == 106)
      {
        GameEngine.initHighScores();
      }
      else if (nodeType[currentNode] == 4) {
        if (textInput.length() == 0) {
          return true;
        }
        saveText.delete(0, 100);
        saveText.append(textInput.toString());
        GameEngine.messageLines[GameEngine.rankIndex].delete(0, 100);
        GameEngine.messageLines[GameEngine.rankIndex].append(saveText.toString());
        saveGame();
      }
    }
    else if (keyCode == 305)
    {
      if (action == 111) {
        state = STATE_PLAYING;
        restartMusic();
      }
    }

    // The hints setting toggles on select, left or right.
    if ((action == 152) && ((keyCode == 299) || (keyCode == 304) || (keyCode == 302) || (keyCode == 303)))
    {
      GameEngine.hintsEnabled = (!GameEngine.hintsEnabled);
      textOffset = 0;
      textVelocity = 0;
      saveGame();
    }

    return false;
  }

  /**
   * In the menu (except on type 6 pages) and during a language switch, the looping track 0 plays;
   * during a game the engine picks its own music.
   */
  public static void restartMusic() {
    if (((state == STATE_MENU) && (nodeType[currentNode] != 6)) || (state == STATE_LANGUAGE_SWITCH)) {
      playTrack(0);
    } else if (state == STATE_PLAYING)
      GameEngine.playLevelMusic();
  }

  /**
   * Draws rows that need special handling and returns true when paintMenu must not draw the row
   * itself, which happens for disabled list rows and the hints row. The other cases draw extra
   * content and return false: icons on type 100 pages, the score and the typed name on type 4
   * pages, and two-column rows on type 3 pages.
   */
  private static boolean drawItem(int i, int drawX, int drawY, int clipX, int clipY, int clipW, int clipH, int tmp_h, Graphics g)
  {
    int attrIdx = nodeBoundsIndex[currentNode];
    short anchor = hitFlags[attrIdx];
    if (nodeType[currentNode] == 0)
    {
      if (!itemEnabled[currentNode][i])
      {
        int itemW = TextRenderer.textWidth(itemIds[currentNode][i], 0);
        if (itemW > clipW)
        {
          g.setClip(clipX, clipY, clipW, clipH);
          TextRenderer.drawTextBlock(itemIds[currentNode][i], i == nodeSelected[currentNode] ? textOffset : 0, drawY - clipY, clipX, clipY, clipH, g, 4, lineSpacing[attrIdx]);
          g.setClip(0, 0, 352, 416);
        }
        else
        {
          TextRenderer.drawTextBlock(itemIds[currentNode][i], drawX - clipX, drawY - clipY, clipX, clipY, clipH, g, anchor, lineSpacing[attrIdx]);
        }

        if ((i == nodeSelected[currentNode]) && (itemW > clipW))
        {
          repaintNeeded = true;
          if (textOffset + itemW < 0)
          {
            textOffset = ((short)clipW);
            textVelocity = 0;
          }
        }
        // With an HCENTER anchor, selectImage is drawn over the disabled row, centred vertically
        // like the cursor.
        if ((anchor & 0x1) == 1) {
          g.drawImage(images[selectImage], drawX, drawY + (-images[selectImage].getHeight() + TextRenderer.textHeight(itemIds[currentNode][i], lineSpacing[attrIdx]) >> 1), anchor);
        }

        return true;
      }
      if (itemActions[currentNode][i] == 152)
      {
        int tmp_w = TextRenderer.textWidth(itemIds[currentNode][i], 0) + TextRenderer.stringWidth(": ", TextRenderer.textFonts[itemIds[currentNode][i]], 0) + TextRenderer.textWidth(GameEngine.hintsEnabled ? onTextId : offTextId, 0);

        if (tmp_w > clipW)
        {
          g.setClip(clipX, clipY, clipW, clipH);
          TextRenderer.drawLabelValue(itemIds[currentNode][i], 0, ": ", GameEngine.hintsEnabled ? onTextId : offTextId, 0, clipX + (i == nodeSelected[currentNode] ? textOffset : 0), drawY, TextRenderer.textFonts[itemIds[currentNode][i]], lineSpacing[attrIdx], g, 4);
          g.setClip(0, 0, 352, 416);
        }
        else
        {
          TextRenderer.drawLabelValue(itemIds[currentNode][i], 0, ": ", GameEngine.hintsEnabled ? onTextId : offTextId, 0, drawX, drawY, TextRenderer.textFonts[itemIds[currentNode][i]], lineSpacing[attrIdx], g, anchor);
        }

        if ((i == nodeSelected[currentNode]) && (tmp_w > clipW))
        {
          repaintNeeded = true;
          if (textOffset + tmp_w < 0)
          {
            textOffset = ((short)clipW);
            textVelocity = 0;
          }
        }

        return true;
      }
    } else if (nodeType[currentNode] == 100) {
      g.setClip(clipX, clipY, clipW, clipH);
      if ((i >= 1) && (i <= 4)) {
        // Rows 1 to 4 show images 5 to 8 of engine animation 6, bottom-centred (anchor 33) just
        // above the row's top.
        g.drawImage(GameEngine.animations[6].images[5 + (i - 1)], drawX, drawY - 2, 33);
      }

      g.setClip(0, 0, 352, 416);
    } else if (nodeType[currentNode] == 4) {
      short lineSpacingValue = lineSpacing[nodeBoundsIndex[currentNode]];

      if ((drawY >= clipY) && (drawY + tmp_h - lineSpacingValue < clipY + clipH))
      {
        if (i == 1)
        {
          // Row 1 shows the score and row 3 the typed name, both in the row's font (id minus
          // 10000).
          String str_sign = new StringBuffer().append("").append(GameEngine.score).toString();
          TextRenderer.drawString(str_sign, drawX, drawY, itemIds[currentNode][i] - 10000, 0, g, 1); }
        else if (i == 3)
        {
          TextRenderer.drawString(textInput.toString(), drawX, drawY, itemIds[currentNode][i] - 10000, 0, g, 1);

          // blinking cursor
          if ((frameCounter & 0x4) != 0) {
            int tmp_w = 0;
            int textW = 0;
            textW = TextRenderer.stringWidth(textInput.toString(), itemIds[currentNode][i] - 10000, 0);
            // The text is centred, so the cursor x is the prefix width minus half the full width;
            // text 60 px wide with a 20 px prefix puts the cursor 10 px left of centre.
            tmp_w = TextRenderer.stringWidth(textInput.toString().substring(0, cursorPos), itemIds[currentNode][i] - 10000, 0) - textW / 2;
            byte textH = TextRenderer.fontHeights[0];
            g.setColor(255, 0, 0);
            g.drawLine(drawX + tmp_w, drawY, drawX + tmp_w, drawY + textH);
          }
        }
      }
    }
    else if ((nodeType[currentNode] == 3) && (i > 1) && (drawY >= clipY) && (drawY + tmp_h < clipY + clipH))
    {
      // Row i from index 2 shows entry i-2: the message line left-aligned (anchor 4) and its table
      // value right-aligned (anchor 8) at the area's right edge.
      TextRenderer.drawString(GameEngine.messageLines[(i - 2)].toString(), clipX, drawY, itemIds[currentNode][i] - 10000, 0, g, 4);

      TextRenderer.drawString(new StringBuffer().append("").append(GameEngine.scoreTable[(i - 2)]).toString(), clipX + clipW, drawY, itemIds[currentNode][i] - 10000, 0, g, 8);
    }

    return false;
  }

  private static boolean isPaused()
  {
    return false;
  }

  /**
   * Draws the switch screen: the progress bar over 7 frames and the copied lines of text 73 in
   * creditFont, stacked above the bottom edge like the loading screen, with the same cycling dots
   * on the last line.
   */
  private static void paintLanguageSwitch(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 352, 416);
    paintProgressBar(g, introFrame, 7);

    g.setClip(0, 0, 352, 416);
    if (creditLines != null)
    {
      int i = 0;
      int j = 0;
      int offset = 0;
      int tmp_h = creditLines.length;

      for (i = 0; i < tmp_h - 1; i++)
      {
        TextRenderer.drawString(creditLines[i].toString(), 176, 416 - (tmp_h - i - 1) * 4 - (1 + tmp_h - i) * TextRenderer.fontHeights[creditFont], creditFont, 0, g, 1);
      }

      offset = (352 - TextRenderer.stringWidth(creditLines[(tmp_h - 1)].toString(), creditFont, 0)) / 2;

      TextRenderer.drawString(new StringBuffer().append(creditLines[(tmp_h - 1)].toString()).append(loadingDots.toString()).toString(), offset, 416 - 2 * TextRenderer.fontHeights[creditFont], creditFont, 0, g, 0);

      loadingDots.append(".");

      if (loadingDots.length() == 6) {
        loadingDots.delete(0, 10);
      }
    }
  }

  public static GameCanvas instance;
  public static StringBuffer[] creditLines;
  public static byte creditFont;

  /**
   * Soft keys are stored as absolute values, and mapKeyCode compares Math.abs of the raw code, so
   * both signs of 6, 7 and 8 match.
   */
  public static final int keyMenu = Math.abs(-6);
  public static final int keyBack = Math.abs(-7);
  public static final int keyConfirm = Math.abs(-8);

}
