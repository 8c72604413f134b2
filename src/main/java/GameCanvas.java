/*
 * Runs the whole game shell on one canvas: its own thread calls update and then repaints, pacing
 * each frame to at least 83 ms, and both update and paint dispatch on the static screen number.
 * update reads the key bits kept by keyPressed and keyReleased through pollKey, consumeKey and
 * navigate. It changes screen mostly through setState, which lays text out into labels, picks a
 * background and restores the remembered menu choice. Play is handed to a GameBoard and the link
 * screens to a GameBase subclass, both sharing the static fields here. Assets come from
 * length-prefixed records in bundled files, and progress lives in one record-store record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Runnable because the constructor starts a thread on this object; run is the game loop that
 * drives update.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * Keeps the game loop alive: run sets it after loadSave, the exit screen clears it, and
	 * resumeGame does nothing until it is set.
	 */
	public static boolean running = false;
	/**
	 * Current screen number, read by both update and paint; setState assigns it after the screen's
	 * labels and background are prepared.
	 */
	public static byte screen = 0;
	/**
	 * 0 shows the help topic list; 1 to 3 show one topic, whose title badge is 15 plus this value.
	 */
	public static byte helpPage;
	/**
	 * Game mode: 0 plays levelTable rows, 1 the puzzle list, 2 the settings array; 3 is set on the
	 * link menu and 4 during the tutorial.
	 */
	static byte mode = 0;

	/**
	 * Loaded from record 14 on screen 1, replaced by record 13 at startup tick 12 and released at
	 * tick 15.
	 */
	static Image splash;
	/**
	 * Theme previews, loaded only when screen 30 is set up and dropped once a theme is chosen.
	 */
	static Image leftPanel;
	static Image rightPanel;
	/**
	 * Shared backdrop of the list screens, loaded lazily from record 6 and kept once loaded.
	 */
	static Image panelImage;
	/**
	 * Full-screen image drawn first by paint; loadScene rebuilds it and setState(21) clears it
	 * before play starts.
	 */
	static Image background;

	/**
	 * Sheets from file 1: digitSprite and iconSprite are read once by loadAssets, the others by
	 * loadSprites for the chosen deck.
	 */
	static SpriteSheet characterSprite;
	static Image tickImage;
	static SpriteSheet overlaySprite;
	static SpriteSheet digitSprite;
	static Image tabImage;
	static SpriteSheet themeSprite;
	static SpriteSheet itemSprite;
	static SpriteSheet iconSprite;
	/* =========================
	   Layout Constants
	   ========================= */

	static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	static final int fontHeight = smallFont.getHeight();
	/**
	 * Rows of small text that fit in 100 pixels; a 14-pixel font gives 7.
	 */
	static final int rowsPerPage = 100 / fontHeight;

	/* =========================
	   Timing Variables
	   ========================= */

	public static int tick = 0;
	/**
	 * Update counter for play and the tutorial, reset by setupGame and on entering the tutorial.
	 * At 83 ms per frame, 12 frames make about a second, which is why setState(19) shows frame /
	 * 12 as the time.
	 */
	public static int frame = 0;
	/**
	 * playMusic is only called with this set; screen 2 and the sound menu choose it.
	 */
	static boolean soundOn;
	/**
	 * While set, run skips update but still repaints; pauseGame sets it on most screens and
	 * resumeGame clears it.
	 */
	public static boolean paused;
	public static boolean resumeFlag;
	/**
	 * Set by resetSave and cleared by a complete loadSave or by setName; while set, the main menu
	 * skips entry 1 and its first entry opens the name form.
	 */
	static boolean firstRun;

	/**
	 * Tutorial state: subMode indexes the message in labels, and subPhase is 0 while that message
	 * waits for a confirm key, otherwise the number of the step being played.
	 */
	static byte subMode;
	static byte subPhase;
	/**
	 * Screen to go back to from screens reached from several places, such as help, sound, shop and
	 * themes.
	 */
	static byte returnScreen;

	/* =========================
	   UI State
	   ========================= */

	private GameBoard game;
	/**
	 * Name entry form, created on demand by openTextScreen and released by setName.
	 */
	private NicknameForm textScreen;
	/**
	 * Link screen object driven on screen 28; update drops it when its update returns -1.
	 */
	private GameBase subScreen;

	/**
	 * Ranking score computed by calcPrize when screen 29 is entered.
	 */
	public static int prize;
	public static int tier;
	public static int nextPrize;
	public static int cash;
	public static int cashBonus;

	/* =========================
	   Level Configuration Table
	   ========================= */

	public static final int[][] levelTable = {
		{6, 2, 0, 20, 0, 5000},
		{4, 2, 0, 20, 0, 6000},
		{2, 2, 0, 18, 0, 7000},
		{2, 3, 0, 18, 0, 8000},
		{3, 3, 4, 18, 0, 9000},
		{4, 3, 0, 16, 1, 10000},
		{4, 4, 0, 16, 1, 11000},
		{6, 4, 0, 16, 1, 12000},
		{6, 4, 0, 16, 1, 13000},
		{7, 4, 6, 16, 1, 14000},
		{8, 4, 0, 14, 2, 15000},
		{8, 4, 0, 14, 2, 16000},
		{8, 4, 0, 12, 2, 17000},
		{8, 4, 0, 12, 2, 18000},
		{9, 4, 8, 10, 2, 20000}
	};
	/**
	 * Mode 1 index per entry (20 entries, matching puzzleSolved). It picks which label names the
	 * entry's goal.
	 */
	public static final int[] puzzleGoals = {1, 3, 2, 1, 2, 1, 0, 1, 4, 2, 0, 2, 0, 1, 0, 0, 0, 1, 2, 1};

	/* =========================
	   Menu Layout Tables
	   ========================= */

	public static final int[][][] optionPositions = {
		{ {34, 99}, {70, 137} },
		{ {28, 76}, {68, 107}, {48, 141} },
		{ {66, 56}, {29, 82}, {66, 109}, {29, 137}, {66, 163} }
	};

	/* =========================
	   Misc Runtime Variables
	   ========================= */

	static int selected;
	/**
	 * Remembered selection per menu: 0 main, 1 play menu, 2 mode menu, 3 link menu, 4 screen 15, 5
	 * pause menu, 6 help topic. setState reads them back and clears the slots of deeper menus when
	 * a parent menu is entered.
	 */
	static int[] lastSelected = {0, 0, 0, 0, 0, 0, 0};
	/**
	 * Scroll positions of a list screen, or pages of a help topic; drawTextList divides by
	 * pageCount - 1.
	 */
	static int pageCount;


	/**
	 * Custom game values edited on screen 27, each stepped by settingSteps and wrapped between
	 * settingMins and settingMaxs; the last value moves 20, 25, 30 and then wraps to 5.
	 */
	public int[] settings = {2, 3, 0, 20};
	public static final int[] settingSteps = {1, 1, 1, 5};
	public static final int[] settingMins = {0, 2, 0, 5};
	public static final int[] settingMaxs = {10, 4, 12, 30};
	/**
	 * Four values on the results screen; entry 0 is seconds and is shown through formatTime.
	 */
	public int[] scores = new int[4];

	/**
	 * First eight labels of strings[35], copied at startup; prizeTier picks one as the ranking
	 * title.
	 */
	public static String[] savedNames = new String[8];
	/**
	 * Value column of the ranking screen, filled when screen 29 is entered.
	 */
	public static String[] resultLabels = new String[6];

	// Card definitions
	public static int[][][] cardData = {
		{
			{1, 5000, -14, 0, 0},
			{1, 5000, -14, 0, 0},
			{1, 5000, -14, 0, 0},
			{1, 20000, -20, 0, 1},
			{1, 20000, -2, 0, 2},
			{0, 50000, -19, 0, 3},
			{0, 50000, -1, 0, 4},
			{0, 50000, -3, 0, 5},
			{0, 80000, -12, 0, 6},
			{0, 80000, -7, 0, 7}
		},
		{
			{0, 5000, -2, 5, 0},
			{0, 5000, -2, 5, 0},
			{1, 30000, -1, 1, 1},
			{1, 30000, -1, 1, 1},
			{1, 30000, -1, 1, 1},
			{0, 50000, 0, 4, 2},
			{0, 50000, 0, 4, 2},
			{1, 70000, -2, 3, 1},
			{0, 80000, 1, 7, 0},
			{0, 80000, -6, 3, 4}
		}
	};

	/**
	 * Up to three shop captions: the first is shown with the money, the other two as column
	 * titles.
	 */
	public static String[] shopHeader = new String[3];
	public static int levelIndex;
	/**
	 * Highest unlocked level index. Winning the frontier level raises it up to 15, which marks the
	 * last level as cleared; setState(18) clamps it to 14 to stay inside levelTable.
	 */
	public static int maxLevel;
	/**
	 * Spent in the shop and credited each time the results screen is entered.
	 */
	public static int money;
	/**
	 * Chosen deck, 0 or 1; selects the cardData and cardStates rows, the sprite sheets, the theme
	 * colours and the play background.
	 */
	public static byte currentCard;
	/**
	 * Per deck and item: 0 not bought, 1 bought, 2 worn. The shop moves 0 to 2 on purchase and
	 * toggles between 1 and 2.
	 */
	public static byte[][] cardStates = new byte[2][10];
	public static int totalScore;
	public static int bestClears;
	public static int bestTime;
	public static int bestCombo;
	/**
	 * Two counters saved with progress and turned into the ranking score by calcPrize.
	 */
	public static int[] matchRecord = new int[2];
	public static String playerName;
	/**
	 * One flag per puzzle, set when that puzzle is won and shown as a tick on the puzzle list.
	 */
	public static boolean[] puzzleSolved = new boolean[20];
	/**
	 * Set when the results of the last level are confirmed; it adds the third entry to the mode
	 * menu.
	 */
	public static boolean customUnlocked;

	/**
	 * Outcome of the last game, chosen in update case 23 and used for the end music and banner.
	 */
	public static boolean won;
	/**
	 * Share of earned points paid as money in mode 2, set by computePayout.
	 */
	public static int payoutPercent;
	/* =========================
	   Assets / Resource IO
	   ========================= */

	static int loadedScene = -1;
	/**
	 * Fill colour behind the board in play scenes, set per deck by loadSprites.
	 */
	static int bgColor = 0;
	/**
	 * Single shared stream for resource reads; openStream closes any previous one, so two loads
	 * cannot be interleaved.
	 */
	public static InputStream dataStream = null;
	/* =========================
	   Sound
	   ========================= */

	static Player[] players = new Player[6];
	/**
	 * Track stopped by pauseMusic, or -1 when none waits to resume.
	 */
	static int pausedTrack = -1;
	/**
	 * Marks tracks stopped by pauseMusic so the next playMusic of that track builds a new player.
	 */
	static boolean[] trackStopped = {false, false, false, false, false, false};
	/**
	 * Clip loaded from file 3 at startup.
	 */
	static Sound sound;
	/* =========================
	   Text
	   ========================= */

	static String[] strings;
	/**
	 * Output of layoutText, read by every list and menu screen; labelCount tells how many entries
	 * are valid, and screens overwrite single entries after layout.
	 */
	static String[] labels = new String[150];
	static int labelCount;
	/* =========================
	   Input
	   ========================= */

	public static int keyBits = 0;
	/**
	 * Polls counted for a held repeating key; any key press and any one-shot consume reset it.
	 */
	public static int keyRepeat = 0;

	/**
	 * Shows this canvas and starts the game thread; run loads the save before its loop begins.
	 */
	public GameCanvas() {
		Display.getDisplay(MainMidlet.instance).setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * The platform calls showNotify and hideNotify when the canvas gains or loses the display.
	 */
	public final void showNotify() {
		this.resumeGame();
	}

	public final void hideNotify() {
		this.pauseGame();
	}

	/**
	 * Stops the playing track and remembers it, and clears held keys so nothing fires after the
	 * canvas returns.
	 */
	public final void pauseGame() {
		pauseMusic();
		// soundOn gates every playMusic call. It is parked in resumeFlag while hidden, so
		// nothing starts playing, and resumeGame puts it back.
		resumeFlag = soundOn;
		soundOn = false;
		keyBits = 0;
		// On a link screen in state 2 the sub-screen sends its challenge and paused stays clear,
		// so its update keeps running.
		if (screen == 28) {
			if (this.subScreen.state == 2) {
				this.subScreen.sendChallenge();
				return;
			}
		} else {
			paused = true;
			// During play the pause menu opens on its first entry, so showing the canvas again
			// does not resume play at once.
			if (screen == 23) {
				lastSelected[5] = 0;
				setState((byte) 24);
			}
		}
	}

	public final void resumeGame() {
		// running is false until the save has been loaded, so an early showNotify changes nothing.
		if (running) {
			paused = false;
			soundOn = resumeFlag;
			resumeMusic();
		}
	}

	public static final void showPromo() {
		PromoForm.show(MainMidlet.instance);
	}

	public final void run() {
		Thread.yield();
		loadSave();
		running = true;
		try {
			while (running) {
				// Each frame busy-yields until 83 ms have passed since it began, about 12 frames a
				// second; update and paint both count toward that time.
				long frameStart = System.currentTimeMillis();
				if (!paused) {
					this.update();
				}
				// Repainting goes on while paused, so the pause menu can draw its paused state.
				this.refresh();
				while (System.currentTimeMillis() - frameStart < 83L) {
					Thread.yield();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Reached when running is cleared or an exception ends the loop: music stops, progress is
		// saved and the midlet is destroyed.
		stopMusic();
		writeSave();
		MainMidlet.instance.destroyApp(true);
	}

	final void refresh() {
		// serviceRepaints blocks until the pending paint has run, so a paint does not overlap the
		// next update.
		this.repaint();
		this.serviceRepaints();
	}

	protected final void paint(Graphics graphics) {
		if ((screen == 23) || (screen == 11)) {
			this.game.shake(graphics);
		}
		graphics.setFont(smallFont);
		// 176 by 208 is the full screen; the drawing routines below assume these sizes.
		graphics.setClip(0, 0, 176, 208);
		if (background != null) {
			// Anchor 20 is TOP | LEFT.
			graphics.drawImage(background, 0, 0, 20);
		}
		switch (screen) {
			case 1:
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, 176, 208);
				// Anchor 3 centres the splash on the screen.
				graphics.drawImage(splash, 88, 104, 3);
				return;
			case 2:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 208);
				graphics.setColor(255, 255, 255);
				graphics.drawString(strings[25], 88, 104 - fontHeight / 2, 17);
				graphics.drawString(strings[29], 0, 208 - fontHeight, Graphics.BOTTOM | Graphics.LEFT);
				graphics.drawString(strings[30], 176, 208 - fontHeight, Graphics.BOTTOM | Graphics.RIGHT);
				// Two gradient lines meet at the centre above the soft-key captions: each of 16
				// steps is 5.5 pixels wide (176 / 32) and gray rises by 16 per step, from black at
				// the edges to 240 next to the centre.
				for (int step = 0; step < 16; ++step) {
					graphics.setColor(step * 16, step * 16, step * 16);
					graphics.drawLine((step * 176) / 32, 208 - fontHeight, ((step + 1) * 176) / 32, 208 - fontHeight);
					graphics.drawLine(176 - step * 176 / 32, 208 - fontHeight, 176 - (step + 1) * 176 / 32, 208 - fontHeight);
				}
				return;
			case 3:
				drawMainMenu(graphics);
				return;
			case 4:
				graphics.translate(0, -10);
				drawBadge(graphics, 15, false);
				graphics.translate(0, 10);
				drawOptions(graphics, 2);
				drawFooter(graphics, strings[27], strings[28]);
				return;
			case 5:
				drawTitle(graphics, strings[1]);
				return;
			case 6:
				drawHelp(graphics);
				return;
			case 7:
				drawAbout(graphics);
				return;
			case 8:
				drawBadge(graphics, 9, true);
				drawChoice(graphics);
				drawFooter(graphics, null, strings[28]);
				return;
			// Screen 9, and screens 31 and 32 after the board, break out to the drawTitle call
			// below with labels[0].
			case 9:
				break;
			case 10:
				drawTextList(graphics, 1);
				drawBadge(graphics, 12, false);
				drawFooter(graphics, null, strings[28]);
				return;
			case 11:
				drawTutorial(graphics);
				return;
			case 12:
				drawBadge(graphics, 8, true);
				if (!customUnlocked) {
					drawOptions(graphics, 0);
				} else {
					drawOptions(graphics, 1);
				}
				drawFooter(graphics, strings[27], strings[28]);
				return;
			case 13:
				drawShop(graphics);
				return;
			case 14:
				drawBluetoothMenu(graphics);
				return;
			case 15:
				drawBadge(graphics, 3, true);
				drawOptions(graphics, 1);
				drawFooter(graphics, strings[27], strings[28]);
				return;
			case 17:
				drawLevelInfo(graphics);
				drawFooter(graphics, strings[27], null);
				return;
			case 18:
				drawLevelSelect(graphics);
				return;
			case 19:
				drawResult(graphics);
				return;
			case 20:
				drawLevelInfo(graphics);
				drawSlider(graphics, 93, 196, tick * 2);
				return;
			case 23:
				this.game.paint(graphics);
				return;
			case 24:
				// Nothing is drawn on the pause menu while the game is paused.
				if (!paused) {
					this.game.paint(graphics);
					drawMenuBox(graphics);
					return;
				}
				return;
			case 25:
				this.game.paint(graphics);
				drawSpotlight(graphics, won);
				return;
			case 26:
				drawTitle(graphics, strings[5]);
				return;
			case 27:
				// panelImage is kept once loaded, so the list screens pay for the load only once.
				if (panelImage == null) {
					panelImage = loadImage((byte) 6);
				}
				graphics.drawImage(panelImage, 15, 26, 20);
				drawBadge(graphics, 13, false);
				drawValues(graphics, this.settings);
				return;
			case 28:
				this.subScreen.paint(graphics);
				return;
			case 29:
				drawRanking(graphics);
				return;
			case 30:
				drawThemes(graphics);
				drawFooter(graphics, strings[27], null);
				return;
			case 31:
			case 32:
				this.game.paint(graphics);
				break;
			case 33:
				drawTitle(graphics, strings[44]);
				return;
			case 34:
				drawWrappedText(graphics, 0, labels[0], 140, 17);
				drawFooter(graphics, strings[27], null);
				return;
			default:
				return;
		}
		drawTitle(graphics, labels[0]);
	}

	/**
	 * Draws one 9-pixel cell of the tickImage strip by shifting the image left under a clip. The
	 * cell number is row * 3 + 3 - column, so row 0, column 0 shows the fourth cell, 27 pixels in;
	 * the clip is reset to the full screen afterwards.
	 */
	public static final void drawCell(int x, int y, Graphics graphics, int row, int column) {
		if (tickImage == null) {
			tickImage = loadImage((byte) 11);
		}
		graphics.setClip(x, y, 9, 9);
		graphics.drawImage(tickImage, x - (row*3 + 3 - column)*9, y, 20);
		graphics.setClip(0, 0, 176, 208);
	}

	/**
	 * Draws a character of either deck wearing the items whose state is 2. cardData rows hold a
	 * layer, a price, a y offset, an x offset and a group: layer 0 items are drawn before the
	 * character and layer 1 after it. For a deck other than the current one its sheets are loaded
	 * for the call and the current deck's sheets reloaded at the end.
	 */
	public static final void drawCard(int x, int y, byte[] pose, byte deck, byte[] states, Graphics graphics) {
		if (deck != currentCard) {
			loadSprites(deck, false);
		}
		if (deck == 1) {
			x -= 2;
		}
		// Sprite entries run in reverse item order, so item 9 uses entry 0.
		for (int item = cardData[deck].length - 1; item >= 0; --item) {
			if (states[item] == 2) {
				if ((cardData[deck][item][0] == 0)) {
					itemSprite.drawEntry(x + (cardData[deck][item][3]), y + (cardData[deck][item][2]), true, false, cardData[deck].length - 1 - item, 1, graphics);
				}
			}
		}
		characterSprite.drawEntry(x, y, true, false, pose[0], pose[1], graphics);
		for (int item = cardData[deck].length - 1; item >= 0; --item) {
			if (states[item] == 2) {
				if ((cardData[deck][item][0] == 1)) {
					itemSprite.drawEntry(x + (cardData[deck][item][3]), y + (cardData[deck][item][2]), true, false, cardData[deck].length - 1 - item, 1, graphics);
				}
			}
		}
		if (deck != currentCard) {
			loadSprites(currentCard, false);
		}
	}

	/**
	 * Draws the current deck's character as the shop preview of one item. A preview whose state is
	 * 1 is not drawn and the worn outfit stays as it is; otherwise the preview is drawn and worn
	 * items of its group are hidden, showing the result of wearing it.
	 */
	public static final void drawCardSlots(int x, int y, int preview, Graphics graphics) {
		if (currentCard == 1) {
			x -= 2;
		}
		int item;
		for (item = cardData[currentCard].length - 1; item >= 0; --item) {
			if (cardData[currentCard][item][0] == 0) {
				if ((item != preview && cardStates[currentCard][item] == 2 && (cardStates[currentCard][preview] == 1 || (cardData[currentCard][item][4] != cardData[currentCard][preview][4])))
				|| (item == preview && cardStates[currentCard][item] != 1)) {
					itemSprite.drawEntry(x + cardData[currentCard][item][3], y + cardData[currentCard][item][2], true, false, cardData[currentCard].length - 1 - item, 1, graphics);
				}
			}
		}
		characterSprite.drawEntry(x, y, true, false, 0, 1, graphics);
		for (item = cardData[currentCard].length - 1; item >= 0; --item) {
			if (cardData[currentCard][item][0] == 1) {
				if ((item != preview && cardStates[currentCard][item] == 2 && (cardStates[currentCard][preview] == 1 || (cardData[currentCard][item][4] != cardData[currentCard][preview][4])))
				|| (item == preview && cardStates[currentCard][item] != 1)) {
					itemSprite.drawEntry(x + cardData[currentCard][item][3], y + cardData[currentCard][item][2], true, false, cardData[currentCard].length - 1 - item, 1, graphics);
				}
			}
		}
	}

	/**
	 * Three nested rounded rectangles inset by 0, 3 and 4 pixels, coloured by style; any other
	 * style leaves all three black.
	 */
	public static final void drawPanel(int style, Graphics graphics, int x, int y, int width, int height) {
		int outer = 0;
		int middle = 0;
		int inner = 0;
		switch(style) {
			case 0: {
				outer = 16167498;
				middle = 14939102;
				inner = 16448377;
			} break;
			case 1: {
				outer = 16750848;
				middle = 16777164;
				inner = 10079283;
			} break;
			case 2: {
				outer = 0x333333;
				middle = 0xFFFFFF;
				inner = 0x666666;
			} break;
			case 3: {
				outer = 16481835;
				middle = 16577234;
				inner = 16173894;
			} break;
			default: {} break;
		}
		graphics.setColor(outer);
		graphics.fillRoundRect(x, y, width, height, 16, 16);
		graphics.setColor(middle);
		graphics.fillRoundRect(3 + x, 3 + y, width - 6, height - 6, 10, 10);
		graphics.setColor(inner);
		graphics.fillRoundRect(4 + x, 4 + y, width - 8, height - 8, 8, 8);
	}

	/**
	 * Soft-key captions in the bottom corners; null hides that side.
	 */
	public static final void drawFooter(Graphics graphics, String left, String right) {
		if (left != null) {
			drawShadowText(graphics, left, 1, 207, 0xCC3399, 0xFFFFFF, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (right != null) {
			drawShadowText(graphics, right, 175, 207, 0xCC3399, 0xFFFFFF, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Cuts one 71 by 29 tile out of the tab sheet, whose tiles sit five per row on a 71 by 30
	 * grid. Badge 13 is column 3, row 2, so the sheet is drawn 213 pixels further left and 60
	 * pixels higher than badge 0; with the icon the tile is centred at 96 instead of 92.
	 */
	public static final void drawBadge(Graphics graphics, int badge, boolean withIcon) {
		if (withIcon) {
			iconSprite.drawEntry(96, 43, true, false, 5, 1, graphics);
		}
		if (tabImage == null) {
			tabImage = loadImage((byte) 21);
		}
		int centerX = 88 + (withIcon ? 8 : 4);
		int column = badge % 5;
		int row = badge / 5;
		graphics.setClip(centerX - 35, 14, 71, 29);
		graphics.drawImage(tabImage, centerX - 35 - column*71, 13 - row*30, 20);
		graphics.setClip(0, 0, 176, 208);
	}

	/**
	 * The shadow is drawn one pixel down and right first, then the text over it.
	 */
	public static final void drawShadowText(Graphics graphics, String text, int x, int y, int color, int shadowColor, int anchor) {
		graphics.setColor(shadowColor);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Message panel 120 pixels wide with both default soft-key captions.
	 */
	public static final void drawTitle(Graphics graphics, String text) {
		drawWrappedText(graphics, 0, text, 120, 17);
		drawFooter(graphics, strings[29], strings[30]);
	}

	/**
	 * Draws text in a panel centred on the screen, breaking lines character by character at the
	 * given width. The line count is estimated from the total width: 250 pixels of text at width
	 * 120 gives 2 full lines plus a remainder, so 3, and the panel is one line taller than that.
	 */
	public static final void drawWrappedText(Graphics graphics, int style, String text, int width, int anchor) {
		int lines = smallFont.substringWidth(text, 0, text.length()) / width;
		if (smallFont.substringWidth(text, 0, text.length()) % width > 0) {
			++lines;
		}
		drawPanel(style, graphics, (176 - width - 24) / 2, 104 - (lines + 1)*fontHeight / 2, width + 24, fontHeight*(lines + 1));
		graphics.setColor(0xCC3399);
		int start = 0;
		int length = 0;
		StringBuffer line = new StringBuffer();
		int x;
		// Only TOP | LEFT starts lines at the left margin; any other anchor centres them on x 88.
		switch (anchor) {
			case Graphics.TOP | Graphics.LEFT:
				x = (176 - width) / 2;
				break;
			default:
				x = 88;
				break;
		}
		int y = 104 - lines*fontHeight / 2;
		while (start + length < text.length()) {
			// A line is flushed when the next character would make it wider than width; that
			// character is then read again as the start of the next line.
			if (smallFont.substringWidth(text, start, length + 1) > width) {
				graphics.drawString(line.toString(), x, y, anchor);
				line.delete(0, line.length());
				start += length;
				length = 0;
				y += fontHeight;
			} else {
				line.append(text.charAt(start + length));
				++length;
			}
		}
		if (line.length() > 0) {
			graphics.drawString(line.toString(), x, y, anchor);
		}
	}

	/**
	 * Draws the first labelCount options at the slots of one optionPositions layout: layout 0
	 * holds two slots, 1 three and 2 five, so labelCount must not exceed the layout's slots. Each
	 * slot's x plus 41 is the option's centre.
	 */
	public static final void drawOptions(Graphics graphics, int layout) {
		for (int option = 0; option < labelCount; ++option) {
			if (selected != option) {
				iconSprite.drawEntry(optionPositions[layout][option][0] + 41, optionPositions[layout][option][1] + 13, true, false, option, 1, graphics);
				drawShadowText(graphics, labels[option], optionPositions[layout][option][0] + 41, optionPositions[layout][option][1], 6750105, 3486001, 33);
			} else {
				iconSprite.drawEntry(optionPositions[layout][option][0] + 41, optionPositions[layout][option][1] + 13, true, false, option, 1, graphics);
				// letters of the selected option bounce in a wave
				for (int letter = 0; letter < labels[option].length(); ++letter) {
					int offset;
					// Each letter lags the one before by one tick; (tick - letter) % 7 folds into
					// 0, 1, 2, 3, 2, 1, 0 pixels of drop, and letters not yet reached stay at 0.
					if (tick - letter >= 0) {
						offset = (tick - letter) % 7;
						if (offset > 3) {
							offset = 6 - offset;
						}
					} else {
						offset = 0;
					}
					// Letters sit 12 pixels apart around the centre: a 4-letter label puts them 24
					// and 12 pixels left of it, on it and 12 pixels right; anchor 36 is BOTTOM |
					// LEFT.
					drawShadowText(graphics, labels[option].substring(letter, letter + 1), optionPositions[layout][option][0] + 41 - (labels[option].length() - 2 * letter)*12 / 2, optionPositions[layout][option][1] + offset, 16776960, 3486001, 36);
				}
			}
		}
		// The tick advances with each paint of an option menu, which drives the wave.
		tick++;
	}

	/**
	 * Lists labels with their values between left and right arrows, highlighting the selected row;
	 * in mode 2 the payout line follows the rows.
	 */
	public static final void drawValues(Graphics graphics, int[] values) {
		int y = (208 - (values.length + 1)*fontHeight) / 2 + 8;
		for (int row = 0; row < labelCount; ++row) {
			if (selected == row) {
				graphics.setColor(35852);
			} else {
				graphics.setColor(0xCC3399);
			}
			graphics.drawString(labels[row], 44, y, 20);
			graphics.drawString(Integer.toString(values[row]), 126, y + 2, 17);
			if (selected == row) {
				graphics.setColor(10027059);
			} else {
				graphics.setColor(0, 151, 152);
			}
			graphics.fillTriangle(110, y + fontHeight / 2, 115, y + fontHeight / 2 - 4, 115, y + fontHeight / 2 + 4);
			graphics.fillTriangle(140, y + fontHeight / 2, 135, y + fontHeight / 2 - 4, 135,  y + fontHeight / 2 + 4);
			if (selected == row) {
				graphics.setColor(16737945);
			} else {
				graphics.setColor(0x33, 0xFE, 0xFF);
			}
			graphics.fillTriangle(112, y + fontHeight / 2, 114, y + fontHeight / 2 - 2, 114, y + fontHeight / 2 + 2);
			graphics.fillTriangle(138, y + fontHeight / 2, 136, y + fontHeight / 2 - 2, 136, y + fontHeight / 2 + 2);
			y += fontHeight + 3;
		}
		if (mode == 2) {
			graphics.setColor(16750848);
			graphics.drawString(strings[59] + " : " + payoutPercent + "%", 92, y, 17);
		}
		drawFooter(graphics, strings[27], strings[28]);
	}

	public static final void drawAbout(Graphics graphics) {
		drawTextList(graphics, 1);
		drawBadge(graphics, 4, false);
		drawFooter(graphics, null, strings[28]);
	}

	/**
	 * Shows up to rowsPerPage labels starting at selected * step, but never less than a full page:
	 * with 10 labels, 7 rows and step 1, selection 5 starts at row 3.
	 */
	public static final void drawTextList(Graphics graphics, int step) {
		int offset = selected * step;
		if (panelImage == null) {
			panelImage = loadImage((byte) 6);
		}
		graphics.drawImage(panelImage, 15, 26, 20);
		graphics.setColor(0xCC3399);
		int first = labelCount - offset > rowsPerPage ? offset : labelCount - rowsPerPage;
		int visible = labelCount > rowsPerPage ? rowsPerPage : labelCount;
		for (int row = 0; row < visible; ++row) {
			if (step == 1) {
				graphics.drawString(labels[first + row], 91, 66 + row * fontHeight, 17);
			} else {
				graphics.drawString(labels[first + row], 35, 66 + row * fontHeight, 20);
			}
		}
		// scroll indicator
		if (labelCount > rowsPerPage) {
			// The marker moves 96 pixels over pageCount - 1 steps; every caller leaves pageCount
			// above 1 whenever the list is longer than a page.
			graphics.setColor(0xFF0000);
			graphics.drawLine(162, 58, 162, 60 + selected*96 / (pageCount - 1));
			// The frame argument counts down from anchors[10].length / 4 to 1 as tick grows, then
			// starts again.
			iconSprite.drawEntry(162, 70 + selected*96 / (pageCount - 1), true, false, 10, iconSprite.anchors[10].length / 4 - tick % (iconSprite.anchors[10].length/4), graphics);
			tick++;
		}
	}

	/**
	 * Page 0 is the topic menu; a topic page scrolls by rowsPerPage - 1 rows per step.
	 */
	public static final void drawHelp(Graphics graphics) {
		switch (helpPage) {
			case 0:
				drawBadge(graphics, 1, true);
				drawOptions(graphics, 1);
				drawFooter(graphics, strings[27], strings[28]);
				return;
			default:
				drawTextList(graphics, rowsPerPage - 1);
				drawBadge(graphics, 15 + helpPage, false);
				drawFooter(graphics, null, strings[28]);
				return;
		}
	}

	/**
	 * One label and value per row, values right-aligned at x 137 (anchor 24 is TOP | RIGHT).
	 */
	public final void drawResult(Graphics graphics) {
		if (panelImage == null) {
			panelImage = loadImage((byte) 6);
		}
		graphics.drawImage(panelImage, 15, 26, 20);
		drawBadge(graphics, 14, false);
		int y = (208 - (labelCount + 2)*fontHeight) / 2 + 8;
		graphics.setColor(0xCC3399);
		for (int row = 0; row < labelCount; ++row) {
			y += fontHeight;
			graphics.drawString(labels[row], 47, y, 20);
			String value;
			if (row == 0) {
				value = formatTime(scores[row]);
			} else {
				value = Integer.toString(scores[row]);
			}
			graphics.drawString(value, 137, y, 24);
		}
		drawFooter(graphics, strings[27], null);
	}

	/**
	 * Draws the board, then either the current message while subPhase is 0 or a bouncing arrow for
	 * the step being played. Arrow positions are computed as 5 + column * 9 from GameBoard.column.
	 */
	public final void drawTutorial(Graphics graphics) {
		this.game.paint(graphics);
		if (subPhase == 0) {
			drawWrappedText(graphics, 0, labels[subMode], 72, 20);
			drawFooter(graphics, strings[38], strings[28]);
			return;
		}
		// The arrow shifts 0 to 3 pixels with frame.
		int bounce = frame % 4;
		switch (subMode) {
			case 2: {
				int x = 5 + (GameBoard.column + 3) * 9 + 5;
				graphics.setColor(0xFF, 0xFF, 0);
				graphics.fillTriangle(x + bounce + 4, 45, x + bounce, 42, x + bounce, 48);
				graphics.setColor(0xFF, 0, 0);
				graphics.fillTriangle(x + bounce + 2, 45, x + bounce + 1, 44, x + bounce + 1, 46);
				return;
			}
			case 3: {
				int x = 5 + (GameBoard.column * 9) - 5;
				graphics.setColor(0xFF, 0xFF, 0);
				graphics.fillTriangle(x - bounce - 4, 45, x - bounce, 42, x - bounce, 48);
				graphics.setColor(0xFF, 0, 0);
				graphics.fillTriangle(x - bounce - 2, 45, x - bounce - 1, 44, x - bounce - 1, 46);
				return;
			}
			case 4: {
				int x = 5 + (GameBoard.column * 9) + 13;
				graphics.setColor(0xFF, 0xFF, 0);
				graphics.fillTriangle(x, 32 - bounce - 4, x - 3, 32 - bounce, x + 3, 32 - bounce);
				graphics.setColor(0xFF, 0, 0);
				graphics.fillTriangle(x, 32 - bounce - 2, x - 1, 32 - bounce - 1, x + 1, 32 - bounce - 1);
				return;
			}
			case 6: {
				// Step 6 shows its arrow only until its first stage completes.
				if (tick < 1) {
					int x = 5 + (GameBoard.column * 9) + 13;
					graphics.setColor(0xFF, 0xFF, 0);
					graphics.fillTriangle(x, 59 + bounce + 4, x - 3, 59 + bounce, x + 3, 59 + bounce);
					graphics.setColor(0xFF, 0, 0);
					graphics.fillTriangle(x, 59 + bounce + 2, x - 1, 59 + bounce + 1, x + 1, 59 + bounce + 1);
				}
				break;
			}
			default:
				break;
		}
	}

	public final void drawLevelInfo(Graphics graphics) {
		if (panelImage == null) {
			panelImage = loadImage((byte) 6);
		}
		graphics.drawImage(panelImage, 15, 26, 20);
		int y = (208 - (labelCount + 1)*fontHeight) / 2 + 8;
		if (mode == 2) {
			drawBadge(graphics, 13, false);
			graphics.setColor(0xCC3399);
			for (int row = 0; row < labelCount; ++row) {
				graphics.drawString(labels[row], 44, y, 20);
				graphics.drawString(Integer.toString(this.settings[row]), 126, y + 2, 17);
				y += fontHeight + 3;
			}
			graphics.setColor(16750848);
			graphics.drawString(strings[59] + " : " + payoutPercent + "%", 92, y, 17);
			return;
		}
		// The level number is shown one-based.
		drawNumber(graphics, levelIndex + 1, 88, 39);
		digitSprite.drawEntry(88, 42, true, false, 16, 1, graphics);
		graphics.setColor(0xCC3399);
		graphics.drawString(labels[0], 96, y, 17);
		graphics.setColor(35852);
		for (int row = 1; row < labelCount; ++row) {
			y += 3*fontHeight / 2;
			graphics.drawString(labels[row], 93, y, 17);
		}
	}

	/**
	 * Shows the entry for selected: in level mode the row's target from levelTable column 5, plus
	 * labels[4] on every fifth level; in puzzle mode the goal label picked by puzzleGoals and a
	 * tick once solved.
	 */
	public static final void drawLevelSelect(Graphics graphics) {
		if (panelImage == null) {
			panelImage = loadImage((byte) 6);
		}
		graphics.drawImage(panelImage, 15, 26, 20);
		drawBadge(graphics, 19, false);
		int rows;
		if (mode == 1) {
			rows = 3;
		} else {
			// (selected + 1) % 5 == 0 picks levels 5, 10 and 15, as setState keeps the third info
			// line only when levelIndex % 5 is 4.
			rows = (selected + 1) % 5 == 0 ? 4 : 3;
		}
		int y = (208 - 4 * fontHeight) / 2 + 8;
		graphics.setColor(0xCC3399);
		graphics.drawString(labels[0] + (selected + 1) + labels[1], 92, y, 17);
		int bounce = tick % 4;
		graphics.setColor(0xFF0033);
		graphics.fillTriangle(62 - bounce, y + fontHeight / 2 - 1, 62 - bounce + 5, y + fontHeight / 2 - 4 - 1, 62 - bounce + 5, y + fontHeight / 2 + 4 - 1);
		graphics.fillTriangle(122 + bounce, y + fontHeight / 2 - 1, 122 + bounce - 5, y + fontHeight / 2 - 4 - 1, 122 + bounce - 5, y + fontHeight / 2 + 4 - 1);
		graphics.setColor(0, 153, 0);
		graphics.fillTriangle(62 - bounce + 2, y + fontHeight / 2 - 1, 62 - bounce + 4, y + fontHeight / 2 - 2 - 1, 62 - bounce + 4, y + fontHeight / 2 + 2 - 1);
		graphics.fillTriangle(122 + bounce - 2, y + fontHeight / 2 - 1, 122 + bounce - 4, y + fontHeight / 2 - 2 - 1, 122 + bounce - 4, y + fontHeight / 2 + 2 - 1);
		graphics.setColor(35852);
		y += 3*fontHeight / 2;
		graphics.drawString(labels[2], 92, y, 17);
		y += fontHeight + 2;
		if (mode == 1) {
			graphics.drawString(labels[puzzleGoals[selected] + 3], 92, y, 17);
			if (puzzleSolved[selected]) {
				iconSprite.drawEntry(128, 165, true, false, 12, 1, graphics);
			}
		} else {
			graphics.drawString(labels[3] + levelTable[selected][5], 92, y, 17);
			y += fontHeight + 2;
			if (rows == 4) {
				graphics.drawString(labels[4], 92, y, 17);
			}
		}
		drawFooter(graphics, strings[27], strings[28]);
	}

	/**
	 * Digit d is sprite entry d + 5; 12 draws entries 6 and 7 five pixels either side of x. One or
	 * two digits are laid out.
	 */
	public static final void drawNumber(Graphics graphics, int number, int x, int y) {
		int tens = number / 10;
		int ones = number % 10;
		if (tens > 0) {
			digitSprite.drawEntry(x - 5, y, true, false, tens + 5, 1, graphics);
			digitSprite.drawEntry(x + 5, y, true, false, ones + 5,1 , graphics);
		} else {
			digitSprite.drawEntry(x, y, true, false, ones + 5, 1, graphics);
		}
	}

	/**
	 * One label and value per row, values right-aligned at x 137.
	 */
	public static final void drawRanking(Graphics graphics) {
		if (panelImage == null) {
			panelImage = loadImage((byte) 6);
		}
		graphics.drawImage(panelImage, 15, 26, 20);
		drawBadge(graphics, 11, false);
		int y = (208 - (labelCount + 2) * fontHeight) / 2 + 8;
		for (int row = 0; row < labelCount; ++row) {
			y += fontHeight;
			graphics.setColor(0xCC3399);
			graphics.drawString(labels[row], 47, y, 20);
			graphics.drawString(resultLabels[row], 137, y, 24);
		}
		drawFooter(graphics, null, strings[28]);
	}

	/**
	 * The selected preview's yellow border blinks, shown for 4 paints out of every 8; the captions
	 * sit 36 pixels either side of the centre.
	 */
	public static final void drawThemes(Graphics graphics) {
		drawBadge(graphics, 7, true);
		int[] panelX = {12, 92};
		for (int panel = 0; panel < 2; ++panel) {
			graphics.setColor(10264738);
			graphics.fillRect(panelX[panel] + 2, 67, 73, 81);
			if (selected == panel) {
				if (tick++ % 8 < 4) {
					graphics.setColor(0xFFFF21);
					graphics.fillRect(panelX[panel] - 3, 61, 79, 87);
				}
				graphics.setColor(0xCC3399);
			} else {
				graphics.setColor(16777113);
			}
			graphics.fillRect(panelX[panel], 64, 73, 81);
		}
		graphics.drawImage(leftPanel, 18, 67, 20);
		graphics.drawImage(rightPanel, 98, 67, 20);
		for (int panel = 0; panel < labelCount; ++panel) {
			int color;
			if (panel == selected) {
				color = 0xFFFF00;
			} else {
				color = 6750105;
			}
			drawShadowText(graphics, labels[panel], 88 + (panel * 2 - 1)*3*12, 150, color, 3486001, 17);
		}
	}

	/**
	 * Shows the money, a four-row window of the current deck's items with prices, and the selected
	 * item previewed on the character.
	 */
	public static final void drawShop(Graphics graphics) {
		drawBadge(graphics, 0, true);
		int y = (208 - fontHeight * 4) / 2;
		drawShadowText(graphics, shopHeader[0] + " : " + money, 16, y - 3*fontHeight / 2, 0xFFFF00, 3486001, 20);
		drawPanel(0, graphics, 4, y - fontHeight / 2, 114, fontHeight * 8);
		drawShadowText(graphics, shopHeader[1], 28, y, 13434675, 0xFF6600, 20);
		drawShadowText(graphics, shopHeader[2], 76, y, 13434675, 0xFF6600, 20);
		y += fontHeight;
		graphics.setColor(0, 151, 152);
		graphics.fillTriangle(61, y + fontHeight / 2 - 4, 58, y + fontHeight / 2, 64, y + fontHeight / 2);
		graphics.fillTriangle(61, y + 11*fontHeight / 2 + 4, 58, y + 11*fontHeight / 2, 64, y + 11*fontHeight / 2);
		int first;
		// The selection stays on the bottom row once it passes row 3 and the window stops at the
		// list end: 10 items with selection 5 show items 2 to 5, selection 9 shows 6 to 9.
		if ((first = selected - 3) < 0) {
			first = 0;
		} else if (selected > labelCount - 4) {
			first = labelCount - 4;
		}
		for (int row = 0; row < 4; ++row) {
			y += fontHeight;
			if (row + first == selected) {
				iconSprite.drawEntry(13, y + 10, true, false, 11, 1, graphics);
			}
			int color;
			// Colour shows the state: worn, bought, too dear or affordable; bought items show "-"
			// instead of a price.
			if (cardStates[currentCard][row + first] == 2) {
				color = 3381759;
			} else if (cardStates[currentCard][row + first] == 1) {
				color = 16750848;
			} else if (money < cardData[currentCard][row + first][1]) {
				color = 0xCC3399;
			} else {
				color = 26163;
			}
			graphics.setColor(color);
			graphics.drawString(labels[row + first], 22, y, 20);
			if (cardStates[currentCard][row + first] > 0) {
				graphics.drawString("-", 106, y, 24);
			} else {
				graphics.drawString("" + cardData[currentCard][row + first][1], 106, y, 24);
			}
		}
		y = (208 - fontHeight * 4) / 2;
		drawPanel(1, graphics, 122, y - fontHeight / 2 + 42, 51, 45);
		graphics.setColor(16750848);
		graphics.fillRect(107, y - fontHeight / 2 + 6, 6, 6);
		graphics.setColor(0xFFFFCC);
		graphics.fillRect(133, y - fontHeight / 2 + 49, 6, 6);
		graphics.setColor(0x666666);
		graphics.fillRect(108, y - fontHeight / 2 + 7, 4, 4);
		graphics.fillRect(134, y - fontHeight / 2 + 50, 4, 4);
		iconSprite.drawEntry(122, y - fontHeight / 2 + 6 + 45, true, false, 15, 1, graphics);
		drawCardSlots(146, y - fontHeight / 2 + 42 + 36, selected, graphics);
		// The left caption names what confirm does for this item's state; with too little money
		// there is none.
		if (cardStates[currentCard][selected] == 1) {
			drawFooter(graphics, strings[41], strings[28]);
		} else if (cardStates[currentCard][selected] == 2) {
			drawFooter(graphics, strings[42], strings[28]);
		} else if (money >= cardData[currentCard][selected][1]) {
			drawFooter(graphics, strings[43], strings[28]);
		} else {
			drawFooter(graphics, null, strings[28]);
		}
	}

	/**
	 * Only the selected entry's caption is drawn, between two animated icons; the menu art comes
	 * from scene 3's background.
	 */
	public static final void drawMainMenu(Graphics graphics) {
		drawShadowText(graphics, labels[selected], 90, 203, 13434675, 0, 33);
		iconSprite.drawEntry(54, 206, false, false, 16, iconSprite.anchors[16].length/4 - tick % (iconSprite.anchors[16].length/4), graphics);
		iconSprite.drawEntry(126, 206, true, false, 16, iconSprite.anchors[16].length/4 - tick % (iconSprite.anchors[16].length/4), graphics);
		tick++;
	}

	/**
	 * While link use is allowed, shows the menu beside the player's character in its worn items;
	 * otherwise a notice in a panel.
	 */
	public static final void drawBluetoothMenu(Graphics graphics) {
		if (!GameBase.bluetoothDenied) {
			graphics.translate(0, -10);
			drawBadge(graphics, 10, false);
			graphics.translate(0, 10);
			drawPanel(1, graphics, 120, 40, 52, 45);
			drawCard(144, 76, GameBoard.characterPose, currentCard, cardStates[currentCard], graphics);
			drawFooter(graphics, strings[27], strings[28]);
			drawOptions(graphics, 1);
			return;
		}
		drawWrappedText(graphics, 0, strings[51], 120, 17);
		drawFooter(graphics, null, strings[28]);
	}

	/**
	 * The knob swings with a triangle wave of period 60 over phase: phase 0 puts it 45 pixels left
	 * of x, phase 30 45 pixels right. The track is drawn one pixel at a time from step 2 to 117.
	 */
	public static final void drawSlider(Graphics graphics, int x, int y, int phase) {
		int swing = phase % 60;
		if (swing > 30) {
			swing = 60 - swing;
		}
		int knobX = x - 45 + 3*swing;
		iconSprite.drawEntry(x - 60, y, true, false, 6, 1, graphics);
		iconSprite.drawEntry(x + 60, y, false, false, 6, 1, graphics);
		for (int step = 2; step < 118; ++step) {
			iconSprite.drawEntry(x - 60 + step, y, true, false, 7, 1, graphics);
		}
		iconSprite.drawEntry(knobX - 15, y - 1, true, false, 8, 1, graphics);
		iconSprite.drawEntry(knobX + 15, y - 1, false, false, 8, 1, graphics);
		for (int step = 2; step < 28; ++step) {
			iconSprite.drawEntry(knobX - 15 + step, y - 1, true, false, 9, 1, graphics);
		}
	}

	/**
	 * Shows labels[0] and the choice labels[1 + selected] between two bouncing arrows.
	 */
	public static final void drawChoice(Graphics graphics) {
		drawPanel(0, graphics, 6, 104 - 2 * fontHeight / 2, 164, 2 * fontHeight);
		graphics.setColor(0xCC3399);
		graphics.drawString(labels[0], 94, 104 - fontHeight / 2, 24);
		int y = 104 - fontHeight / 2;
		int bounce = tick++ % 4;
		graphics.drawString(labels[1 + selected], 118, y, 17);
		graphics.fillTriangle(94 - bounce, y + fontHeight / 2 - 1, 99 - bounce, y + fontHeight / 2 - 4 - 1, 99 - bounce, y + fontHeight / 2 + 4 - 1);
		graphics.fillTriangle(142 + bounce - 1, y + fontHeight / 2 - 1, 137 + bounce - 1, y + fontHeight / 2 - 4 - 1, 137 + bounce - 1, y + fontHeight / 2 + 4 - 1);
	}

	/**
	 * Pause menu panel sized to labelCount rows plus one row of margin, centred vertically.
	 */
	public static final void drawMenuBox(Graphics graphics) {
		int top = (208 - (labelCount + 1)*fontHeight) / 2;
		drawPanel(3, graphics, 52, top - 1, 72, (labelCount + 1)*fontHeight);
		int y = top + fontHeight / 2;
		for (int row = 0; row < labelCount; ++row) {
			if (row == selected) {
				graphics.setColor(0x66CC);
				graphics.drawString(labels[row], 64, y, 20);
			} else {
				graphics.setColor(0xCC3399);
				graphics.drawString(labels[row], 64, y, 20);
			}
			y += fontHeight;
		}
	}

	/**
	 * Animates the win or lose banner by tick: it falls 20 pixels per tick to 120 at tick 6, rises
	 * to 105 at tick 9, drops back to 120 at tick 12 and holds until tick 17; from tick 18 nothing
	 * is drawn. In mode 2 tick is forced to 18, so no banner appears.
	 */
	public static final void drawSpotlight(Graphics graphics, boolean win) {
		if (mode != 2) {
			if (tick < 18) {
				int sprite = win ? 0 : 1;
				int y;
				if (tick <= 6) {
					y = tick * 20;
				} else if (tick <= 9) {
					y = 150 - 5*tick;
				} else if (tick <= 12) {
					y = 60 + 5*tick;
				} else {
					y = 120;
				}
				digitSprite.drawEntry(88, y, true, false, 20 + sprite, 1, graphics);
				return;
			}
		} else {
			tick = 18;
		}
	}

	/**
	 * Advances the current screen by one frame; each case reads keys and calls setState to move
	 * on. Screens 0 and 1 leave the labelled block to run the startup sequence below; setState(1)
	 * resets tick to 0, so that same frame continues with tick 1.
	 */
	final void update() {
		startup: {
			switch (screen) {
				case 0:
					setState((byte) 1);
					break startup;
				case 1:
					break startup;
				case 2:
					// Actions 5, 10 and 19 are the confirm keys throughout, and 11 is back.
					switch (pollKey()) {
						case 5:
						case 10:
						case 19:
							soundOn = true;
							setState((byte) 3);
							playMusic(0);
							break;
						case 11:
							soundOn = false;
							setState((byte) 3);
							break;
						default:
							break;
					}
					return;
				case 3:
					// Both axes move through the seven entries; while firstRun, entry 1 is
					// skipped.
					if (navigate(0, 6, firstRun ? 1 : -1, 3, true)) {
						lastSelected[0] = selected;
						switch (selected) {
							case 0:
								setState((byte) 5);
								// On a first run the name form opens over the play menu instead of
								// the new-game prompt.
								if (firstRun) {
									openTextScreen();
									setState((byte) 4);
									break;
								}
								setState((byte) 5);
								break;
							case 1:
								setState((byte) 4);
								break;
							case 2:
								returnScreen = 3;
								setState((byte) 6);
								break;
							case 3:
								returnScreen = 3;
								setState((byte) 8);
								break;
							case 4:
								setState((byte) 7);
								break;
							case 5:
								setState((byte) 10);
								break;
							case 6:
								setState((byte) 9);
								break;
							default:
								break;
						}
						stopMusic();
						return;
					}
					return;
				case 4:
					if (navigate(0, 4, -1, 2, true)) {
						lastSelected[1] = selected;
						switch (selected) {
							case 0:
								setState((byte) 11);
								break;
							case 1:
								setState((byte) 12);
								break;
							case 2:
								setState((byte) 14);
								break;
							case 3:
								returnScreen = 4;
								setState((byte) 13);
								break;
							case 4:
								setState((byte) 15);
								break;
							default:
								break;
						}
						return;
					}
					if (consumeKey(11, false)) {
						setState((byte) 3);
						return;
					}
					return;
				case 5:
					switch (pollKey()) {
						case 5:
						case 10:
						case 19:
							// Confirm wipes progress, reloads the deck's sheets and theme, and
							// asks for a name.
							resetSave();
							loadSprites(currentCard, true);
							openTextScreen();
							setState((byte) 4);
							break;
						case 11:
							setState((byte) 3);
							break;
						default:
							break;
					}
					break;
				case 6:
					break;
				case 7:
				case 10:
					switch (pollKey()) {
						case 11:
							setState((byte) 3);
							break;
						case 15:
							// The list scrolls only when it is longer than a page.
							if (pageCount <= 1) {
								return;
							}
							if (selected > 0) {
								selected--;
							}
							break;
						case 18:
							if (pageCount <= 1) {
								return;
							}
							if (selected < pageCount - 1) {
								selected++;
							}
							break;
						default:
							break;
					}
					return;
				case 8:
					// Only the back key applies the choice: entry 0 turns sound on, entry 1 turns
					// it off and stops music, then the previous screen returns.
					navigate(0, 1, -1, 1, true);
					if (consumeKey(11, false)) {
						soundOn = selected == 0;
						if (!soundOn) {
							stopMusic();
						}
						setState(returnScreen);
						return;
					}
					return;
				case 9:
					if (consumeKey(10, false) || consumeKey(19, false) || consumeKey(5, false)) {
						// run sees running cleared after this frame, stops music, saves and exits.
						running = false;
					}
					if (consumeKey(11, false)) {
						setState((byte) 3);
						return;
					}
					return;
				case 11:
					updateTutorial();
					return;
				case 12:
					// The third entry exists only once customUnlocked is set.
					if (navigate(0, customUnlocked ? 2 : 1, -1, 2, true)) {
						lastSelected[2] = selected;
						switch (selected) {
							case 0:
								// With only the first level unlocked, level mode skips the list
								// and starts level 1.
								if (maxLevel > 0) {
									mode = 0;
									setState((byte) 18);
									break;
								}
								levelIndex = 0;
								mode = 0;
								setState((byte) 20);
								break;
							case 1:
								levelIndex = 0;
								mode = 1;
								setState((byte) 18);
								break;
							case 2:
								setState((byte) 27);
								break;
							default:
								break;
						}
						return;
					}
					if (pollKey() == 11) {
						// Leaving the mode menu releases the board, so the next setupGame builds a
						// fresh one.
						this.game = null;
						System.gc();
						setState((byte) 4);
						return;
					}
					return;
				case 13:
					// Confirm acts on the selected item: a bought item is worn and replaces worn
					// items of its group, a worn one is taken off, and an unbought one is bought
					// and worn if money allows. Each change is saved at once.
					if (navigate(0, cardData[currentCard].length - 1, -1, 2, true)) {
						if (cardStates[currentCard][selected] == 1) {
							cardStates[currentCard][selected] = 2;
							clearOthers(currentCard, selected);
							writeSave();
						} else if (cardStates[currentCard][selected] == 2) {
							cardStates[currentCard][selected] = 1;
							writeSave();
						} else if (money >= cardData[currentCard][selected][1]) {
							money -= cardData[currentCard][selected][1];
							cardStates[currentCard][selected] = 2;
							clearOthers(currentCard, selected);
							writeSave();
						}
					}
					if (pollKey() == 11) {
						setState(returnScreen);
						return;
					}
					return;
				case 14:
					// The item settings cannot be chosen while GameBase.bluetoothDenied. drawBluetoothMenu
					// shows strings[51] instead.
					if (!GameBase.bluetoothDenied && navigate(0, 2, -1, 2, true)) {
						lastSelected[3] = selected;
						switch (selected) {
							case 0:
								// Entry 0 edits the name; entries 1 and 2 open the two link
								// screens.
								openTextScreen();
								break;
							case 1:
								setState((byte) 28);
								this.subScreen = new ConnectScreen();
								break;
							case 2:
								this.subScreen = new ClientMatch();
								setState((byte) 28);
								break;
							default:
								break;
						}
						return;
					}
					if (pollKey() == 11) {
						setState((byte) 4);
						return;
					}
					return;
				case 15:
					if (navigate(0, 2, -1, 2, true)) {
						lastSelected[4] = selected;
						switch (selected) {
							case 0:
								setState((byte) 29);
								break;
							case 1:
								openTextScreen();
								break;
							case 2:
								returnScreen = 15;
								setState((byte) 30);
								break;
							default:
								break;
						}
						return;
					}
					if (consumeKey(11, false)) {
						setState((byte) 4);
						return;
					}
					return;
				case 17:
					// Reached from the pause menu; confirm returns to it.
					if (!consumeKey(10, false) && !consumeKey(19, false) && !consumeKey(5, false)) {
						return;
					}
					setState((byte) 24);
					return;
				case 18:
					tick++;
					// Level mode lists only levels up to maxLevel; puzzle mode lists all 20
					// puzzles.
					if (navigate(0, mode == 0 ? maxLevel : puzzleSolved.length - 1, -1, 1, true)) {
						levelIndex = selected;
						setState((byte) 20);
						return;
					}
					if (consumeKey(11, false)) {
						setState((byte) 12);
						return;
					}
					return;
				case 19:
					// In level mode a pending bonus is counted into scores[3] before confirm can
					// leave; confirm during the count moves the rest at once.
					if (mode == 0 && this.game.pendingBonus > 0) {
						if (consumeKey(10, false) || consumeKey(19, false) || consumeKey(5, false)) {
							this.scores[3] += this.game.pendingBonus;
							this.game.pendingBonus = 0;
							this.scores[1] = 0;
							return;
						}
						// The count starts after 24 frames, about two seconds.
						if (++tick <= 24) {
							return;
						}
						// count the bonus over into the score in steps of 200
						if (this.game.pendingBonus / 200 != 0) {
							// Each frame moves 200 into the score and lowers the shown bonus by
							// 200, also stepping its last two digits down by 11 modulo 100. A 650
							// bonus shows 439, 228, then 17, and the last 50 moves over in one
							// step, 650 in all.
							this.game.pendingBonus -= 200;
							this.scores[1] -= 200;
							int lastDigits;
							if ((lastDigits = this.scores[1] % 100 - 11) < 0) {
								lastDigits += 100;
							}
							this.scores[1] = this.scores[1] / 100 * 100 + lastDigits;
							this.scores[3] += 200;
							return;
						}
						if (this.game.pendingBonus % 200 != 0) {
							this.scores[3] += this.game.pendingBonus;
							this.game.pendingBonus = 0;
							this.scores[1] = 0;
							return;
						}
					}
					if (!consumeKey(10, false) && !consumeKey(19, false) && !consumeKey(5, false)) {
						return;
					}
					switch (mode) {
						case 0:
							// The first clear of level 1 leads to screen 33, which offers the shop
							// before level 2.
							if (maxLevel == 1 && levelIndex == maxLevel) {
								setState((byte) 33);
								break;
							}
							// maxLevel reaches 15 only by winning the last levelTable row;
							// confirming unlocks the custom mode.
							if (maxLevel == 15) {
								customUnlocked = true;
								setState((byte) 34);
								break;
							}
							// A frontier win already moved levelIndex in case 23; a replayed level
							// moves on here.
							if (levelIndex != maxLevel) {
								levelIndex++;
							}
							setState((byte) 20);
							break;
						case 2:
							setState((byte) 12);
							break;
						default:
							break;
					}
					stopMusic();
					return;
				case 20:
					// The intro music starts on the first frame, and after 16 frames the game
					// begins.
					if (tick == 0 && soundOn) {
						playMusic(1);
					}
					if (tick++ >= 15) {
						setState((byte) 21);
						return;
					}
					return;
				case 21:
					// setState(23) runs before setupGame, and the case falls into 23 so play
					// starts in the same frame.
					setState((byte) 23);
					setupGame();
					// fall through
				case 23:
					frame++;
					// canAdvance returns -1 to open the pause menu, 1 for a lost game and 2 for a
					// won one; any other value keeps playing.
					switch (this.game.canAdvance(pollKey())) {
						case -1:
							lastSelected[5] = 0;
							setState((byte) 24);
							break;
						case 1:
							won = false;
							this.game.clearBoard(false);
							setState((byte) 25);
							break;
						case 2:
							won = true;
							// Winning the highest unlocked level unlocks the next; winning index
							// 14 raises both values to 15.
							if (mode == 0 && levelIndex == maxLevel && levelIndex < 15) {
								levelIndex++;
								maxLevel = levelIndex;
							}
							this.game.clearBoard(true);
							setState((byte) 25);
							break;
						default:
							break;
					}
					return;
				case 24:
					if (navigate(0, 4, -1, 2, true)) {
						lastSelected[5] = selected;
						switch (selected) {
							case 0:
								setState((byte) 23);
								break;
							case 1:
								setState((byte) 17);
								break;
							case 2:
								returnScreen = 24;
								setState((byte) 6);
								break;
							case 3:
								returnScreen = 24;
								setState((byte) 8);
								break;
							case 4:
								setState((byte) 31);
								break;
							default:
								break;
						}
					}
					if (consumeKey(11, false)) {
						setState((byte) 23);
						return;
					}
					return;
				case 25:
					tick++;
					// The end screen waits for the board to report the end; a won puzzle is saved
					// and the list opens on the next puzzle, wrapping from the last to the first.
					if (this.game.checkEnd()) {
						if (!won) {
							if (mode == 2) {
								setState((byte) 19);
								return;
							}
							setState((byte) 26);
							return;
						}
						if (mode == 1) {
							puzzleSolved[levelIndex] = true;
							writeSave();
							levelIndex++;
							levelIndex %= puzzleSolved.length;
							setState((byte) 18);
							return;
						}
						setState((byte) 19);
						return;
					}
					return;
				case 26:
					// After a loss, confirm replays the same level from its intro and back leaves
					// to the matching list.
					if (consumeKey(10, false) || consumeKey(19, false) || consumeKey(5, false)) {
						setState((byte) 20);
					}
					if (consumeKey(11, false)) {
						if (mode == 0) {
							setState((byte) 12);
							return;
						}
						setState((byte) 18);
						return;
					}
					return;
				case 27:
					// Confirm starts a custom game; left and right step the selected value,
					// wrapping at the limits.
					if (navigate(0, settings.length - 1, -1, 2, true)) {
						setState((byte) 20);
						return;
					}
					// Actions 6 and 17 raise the value, 4 and 16 lower it.
					if (consumeKey(6, false) || consumeKey(17, false)) {
						if (settings[selected] < settingMaxs[selected]) {
							settings[selected] += settingSteps[selected];
						} else {
							settings[selected] = settingMins[selected];
						}
					}
					if (consumeKey(4, false) || consumeKey(16, false)) {
						if (settings[selected] > settingMins[selected]) {
							settings[selected] -= settingSteps[selected];
						} else {
							settings[selected] = settingMaxs[selected];
						}
					}
					if (consumeKey(11, false)) {
						setState((byte) 12);
					}
					// Recomputed every frame so the payout line follows each change.
					computePayout();
					return;
				case 28:
					tick++;
					// The sub-screen returns -1 when done; the link menu returns unless link use
					// was refused.
					switch (this.subScreen.update()) {
						case -1:
							this.subScreen = null;
							System.gc();
							if (GameBase.bluetoothDenied) {
								setState((byte) 4);
								break;
							}
							setState((byte) 14);
							break;
						default:
							break;
					}
					return;
				case 29:
					if (consumeKey(11, false)) {
						setState((byte) 15);
						return;
					}
					return;
				case 30:
					// Themes move horizontally only and do not wrap; confirm loads the deck's
					// sheets and theme colours and drops the two previews.
					if (navigate(0, 1, -1, 1, false)) {
						currentCard = (byte) selected;
						loadSprites(currentCard, true);
						rightPanel = null;
						leftPanel = null;
						System.gc();
						setState(returnScreen);
						return;
					}
					return;
				case 31:
					if (consumeKey(10, false) || consumeKey(19, false) || consumeKey(5, false)) {
						// Confirming quit goes to the results in mode 2 and to the mode menu
						// otherwise.
						if (mode == 2) {
							setState((byte) 19);
						} else {
							setState((byte) 12);
						}
						stopMusic();
					}
					if (consumeKey(11, false)) {
						setState((byte) 23);
						return;
					}
					return;
				case 32:
					if (consumeKey(10, false) || consumeKey(19, false) || consumeKey(5, false)) {
						setState((byte) 4);
					}
					if (consumeKey(11, false)) {
						// Back returns to the tutorial by assigning screen directly instead of
						// calling setState, so tick, selected and the tutorial step survive; only
						// the labels are laid out again.
						layoutText(strings[34], 1200);
						screen = 11;
					}
					return;
				case 33:
					if (consumeKey(10, false) || consumeKey(19, false) || consumeKey(5, false)) {
						// The shop then returns to the level intro.
						returnScreen = 20;
						setState((byte) 13);
					}
					if (consumeKey(11, false)) {
						setState((byte) 20);
						return;
					}
					return;
				case 34:
					if (!consumeKey(10, false) && !consumeKey(19, false) && !consumeKey(5, false)) {
						return;
					}
					setState((byte) 12);
					return;
				default:
					return;
			}
			// Cases that end in a plain break (screens 5 and 6) arrive here. On the help screen,
			// back only leaves from the topic list (helpPage 0).
			if (helpPage == 0 && consumeKey(11, false)) {
				setState(returnScreen);
				return;
			}
			updateHelp();
			return;
		}
		// startup sequence, one step per frame
		tick++;
		// Startup sequence: tick 1 loads strings and the ranking titles, 12 the second splash, 13
		// music and the clear sound, 15 the deck sheets and then the sound prompt. The first
		// splash stays up for 11 frames, the second for 3.
		switch (tick) {
			case 1:
				loadStrings();
				layoutText(strings[35], 176);
				for (int index = 0; index < savedNames.length; ++index) {
					savedNames[index] = labels[index];
				}
				break;
			case 12:
				splash = null;
				splash = loadImage((byte) 13);
				break;
			case 13:
				for (int track = 0; track < players.length; ++track) {
					loadTrack(track);
				}
				loadClearSound();
				break;
			case 15:
				splash = null;
				loadSprites(currentCard, true);
				returnScreen = 3;
				setState((byte) 2);
				// Returning players start the main menu on entry 1, new ones on entry 0.
				if (!firstRun) {
					lastSelected[0] = 1;
					break;
				}
				lastSelected[0] = 0;
				break;
			default:
				break;
		}
	}

	/**
	 * In mode 2 the payout grows with settings[1] squared, with settings[0] once settings[1] is
	 * above 2, and falls as settings[3] rises. The defaults {2, 3, 0, 20} give 40 + 10 + 20 = 70
	 * percent; other modes get 1.
	 */
	public final void computePayout() {
		if (mode == 2) {
			payoutPercent = (settings[1] - 1) * (settings[1] - 1) * 10 + (settings[1] - 2) * settings[0] * 5 + (6 - settings[3] / 5) * 10;
			return;
		}
		payoutPercent = 1;
	}

	/**
	 * Takes off every other worn item with the same group value in cardData column 4, keeping one
	 * worn item per group.
	 */
	public final void clearOthers(int deck, int item) {
		for (int other = 0; other < cardData[deck].length; ++other) {
			if (other != item && cardStates[deck][other] == 2 && cardData[deck][other][4] == cardData[deck][item][4]) {
				cardStates[deck][other] = 1;
			}
		}
	}

	/**
	 * Prepares a screen in two passes: first its labels, background and mode, then its menu
	 * selection. Screens not listed in the second pass start at entry 0 with tick reset.
	 */
	final void setState(byte state) {
		switch (state) {
			case 1:
				splash = loadImage((byte) 14);
				// loadAssets reads the digit and icon sheets the later screens draw with.
				loadAssets();
				break;
			case 3:
				layoutText(strings[0], 120);
				loadScene(3);
				break;
			case 4:
				loadScene(0);
				layoutText(strings[2], 120);
				break;
			case 5:
				loadScene(0);
				break;
			case 6:
				helpPage = 0;
				layoutText(strings[24], 120);
				loadScene(0);
				break;
			case 7:
				layoutText(strings[26], 126);
				// One scroll position per possible first row: 12 labels with 7 rows per page give
				// 6 positions.
				pageCount = labelCount - rowsPerPage + 1;
				loadScene(0);
				break;
			case 8:
				loadScene(0);
				layoutText(strings[48], 120);
				break;
			case 9:
				loadScene(0);
				layoutText(strings[23], 600);
				break;
			case 10:
				layoutText(strings[36], 120);
				pageCount = labelCount - rowsPerPage + 1;
				loadScene(0);
				break;
			case 11:
				loadScene(1);
				frame = 0;
				// Mode 4 makes setupGame configure the board with the same {20} as puzzles.
				mode = 4;
				subPhase = 0;
				subMode = 0;
				layoutText(strings[34], 1200);
				setupGame();
				break;
			case 12:
				layoutText(strings[3], 120);
				if (!customUnlocked) {
					// A labelCount of 2 hides the third entry until customUnlocked is set.
					labelCount = 2;
				}
				loadScene(0);
				break;
			case 13:
				layoutText(strings[17], 120);
				// strings[17] must split into at most three labels, because shopHeader holds three.
				// The labels are then replaced by the current deck's item names.
				for (int index = 0; index < labelCount; ++index) {
					shopHeader[index] = labels[index];
				}
				// Item names of the current deck are strings 18 and 19.
				layoutText(strings[currentCard + 18], 120);
				loadScene(0);
				break;
			case 14:
				mode = 3;
				layoutText(strings[8], 120);
				GameBoard.characterPose[0] = 0;
				GameBoard.characterPose[1] = 1;
				loadScene(0);
				break;
			case 15:
				layoutText(strings[20], 120);
				loadScene(0);
				break;
			case 17:
			case 20:
				switch (mode) {
					case 0:
						layoutText(strings[46], 120);
						// labels[1] gets the level's target from levelTable column 5 appended, and
						// the third line stays only for levels 5, 10 and 15.
						labels[1] = labels[1] + Integer.toString(levelTable[levelIndex][5]);
						if (levelIndex % 5 != 4) {
							labelCount = 2;
						}
						break;
					case 1:
						layoutText(strings[61], 120);
						// Puzzle info shows the goal label picked by puzzleGoals in place of
						// labels[1].
						labels[1] = labels[puzzleGoals[levelIndex] + 1];
						labelCount = 2;
						break;
					case 2:
						layoutText(strings[7], 120);
						break;
					default:
						break;
				}
				loadScene(0);
				break;
			case 18:
				// maxLevel 15 means every level is cleared; the list stops at the last row, index
				// 14.
				if (maxLevel >= 15) {
					maxLevel = 14;
				}
				if (mode == 0) {
					levelIndex = maxLevel;
					layoutText(strings[49], 600);
				} else {
					layoutText(strings[62], 600);
				}
				loadScene(0);
				break;
			case 19: {
				switch (mode) {
					case 0:
						layoutText(strings[6], 120);
						// frame / 12 turns update frames into seconds at 83 ms per frame.
						scores[0] = frame / 12;
						scores[1] = game.pendingBonus;
						scores[2] = game.clearedCount;
						scores[3] = game.score;
						break;
					case 2:
						layoutText(strings[14], 120);
						scores[0] = frame / 12;
						scores[1] = game.bonusTotal;
						scores[2] = game.clearedCount;
						scores[3] = game.combo;
						break;
					default:
						break;
				}
				// Money is credited here, on entering the results screen, from the score plus the
				// still pending bonus; in mode 2 it is scaled, so 1000 points at 70 percent pay
				// 700.
				int earned = game.score + game.pendingBonus;
				if (mode == 2) {
					earned = earned * payoutPercent / 100;
				}
				money += earned;
				writeSave();
				loadScene(0);
				break;
			}
			case 21:
				// The background is dropped before setupGame runs in the same frame.
				background = null;
				break;
			case 23:
				loadScene(1);
				break;
			case 24:
				loadScene(1);
				layoutText(strings[4], 120);
				break;
			case 25:
				if (soundOn) {
					if (won) {
						playMusic(2);
						break;
					}
					playMusic(3);
				}
				break;
			case 26:
				loadScene(0);
				break;
			case 27:
				mode = 2;
				computePayout();
				layoutText(strings[7], 120);
				loadScene(0);
				break;
			case 29:
				// Ranking rows: name, title, the two record counts with their unit labels, prize
				// and points to the next title. labels[5] and labels[6] then move up to name rows
				// 3 and 4, and five rows are shown.
				prize = calcPrize(matchRecord);
				layoutText(strings[21], 120);
				resultLabels[0] = playerName;
				// prizeTier gives 0–7, matching the eight savedNames.
				resultLabels[1] = savedNames[prizeTier(matchRecord)];
				resultLabels[2] = matchRecord[0] + labels[3] + matchRecord[1] + labels[4];
				resultLabels[3] = Integer.toString(prize);
				resultLabels[4] = Integer.toString(prizeToNext(prize));
				labels[3] = labels[5];
				labels[4] = labels[6];
				labelCount = 5;
				loadScene(0);
				break;
			case 30:
				leftPanel = loadImage((byte) 18);
				rightPanel = loadImage((byte) 19);
				layoutText(strings[22], 120);
				loadScene(0);
				break;
			case 31:
				layoutText(strings[47], 600);
				break;
			case 32:
				layoutText(strings[37], 600);
				break;
			case 34:
				layoutText(strings[45], 1200);
				break;
			default:
				break;
		}
		// restore the remembered menu selection
		switch (state) {
			case 3:
				// Entering a menu restores its choice and forgets the choices of the menus below
				// it.
				selected = lastSelected[0];
				lastSelected[1] = 0;
				break;
			case 4:
				selected = lastSelected[1];
				lastSelected[2] = 0;
				lastSelected[3] = 0;
				lastSelected[4] = 0;
				break;
			case 8:
				selected = soundOn ? 0 : 1;
				break;
			case 12:
				selected = lastSelected[2];
				break;
			case 14:
				selected = lastSelected[3];
				break;
			case 15:
				selected = lastSelected[4];
				break;
			case 18:
				if (mode == 0) {
					selected = maxLevel;
					break;
				}
				selected = levelIndex;
				break;
			case 23:
				lastSelected[5] = 0;
				break;
			case 24:
				selected = lastSelected[5];
				break;
			case 30:
				// The themes screen opens on the deck in use.
				selected = currentCard;
				break;
			case 32:
				break;
			default:
				selected = 0;
				// tick is a per-screen counter advanced by both drawing and update code; screens
				// in this branch start it at 0.
				tick = 0;
				break;
		}
		screen = state;
	}

	/**
	 * Builds the board once and reuses it; each game configures it, resets it and restarts the
	 * frame counter.
	 */
	public final void setupGame() {
		if (this.game == null) {
			this.game = new GameBoard(true, null);
		}
		if (mode == 0) {
			// levelTable holds one six-value row per level, 15 in all; column 5 is the target
			// shown on the level screens, and the whole row goes to GameBoard.configure.
			this.game.configure(levelTable[levelIndex]);
		} else if (mode == 2) {
			this.game.configure(this.settings);
		} else {
			this.game.configure(new int[]{20});
		}
		this.game.reset();
		frame = 0;
	}

	/**
	 * On the topic list, confirm lays out the chosen topic and counts its pages; on a topic page
	 * the vertical keys page through and back returns to the list with the topic still selected.
	 */
	public static final void updateHelp() {
		switch (helpPage) {
			case 0:
				if (navigate(0, 2, -1, 2, true)) {
					helpPage = (byte)(1 + selected);
					layoutText(strings[31 + selected], 108);
					// Pages advance by rowsPerPage - 1 rows, and a last page of one row is not
					// counted because drawTextList fills the final page from the end: 13 labels
					// with 7 rows give 2 pages, the second showing rows 6 to 12.
					pageCount = labelCount / (rowsPerPage - 1);
					if (labelCount % (rowsPerPage - 1) > 1) {
						++pageCount;
					}
					lastSelected[6] = selected;
					selected = 0;
					return;
				}
				break;
			default:
				navigate(0, pageCount - 1, -1, 2, false);
				if (consumeKey(11, false)) {
					helpPage = 0;
					selected = lastSelected[6];
					layoutText(strings[24], 120);
				}
				break;
		}
	}

	/**
	 * Plays the tutorial one frame at a time. Back asks to quit; while subPhase is 0 a confirm
	 * moves to the next message and makes its number the step to play, and after message 21 the
	 * play menu opens. Each step filters or replaces the key, -1 blocking input, and some steps
	 * press actions 15 and 18 themselves until a board state ends the step.
	 */
	public final void updateTutorial() {
		int key;
		if ((key = pollKey()) == 11) {
			setState((byte) 32);
			return;
		}
		++frame;
		switch (subPhase) {
			case 0:
				if (key != 10 && key != 19 && key != 5) {
					break;
				}
				if (subMode < 21) {
					++subMode;
					tick = 0;
					subPhase = subMode;
					return;
				}
				setState((byte) 4);
				break;
			case 1:
				key = -1;
				// Step 1 ignores input until the first rival's fastDrop is set.
				if (this.game.rivals[0].fastDrop) {
					subPhase = 0;
				}
				break;
			case 2:
				// Step 2 accepts only action 17 until the column reaches the middle of the board.
				if (GameBoard.column == Board.columns / 2) {
					subPhase = 0;
					break;
				}
				if (key != 17) {
					key = -1;
				}
				break;
			case 3:
				// Step 3 accepts only action 16 until the column reaches 1.
				if (GameBoard.column == 1) {
					subPhase = 0;
					break;
				}
				if (key != 16) {
					key = -1;
				}
				break;
			case 4:
				// Step 4 accepts only action 15 until the board reaches state 2.
				if (this.game.state == 2) {
					subPhase = 0;
					break;
				}
				if (key != 15) {
					key = -1;
				}
				break;
			case 5:
				// Step 5 waits for one press of action 19.
				if (tick == 1) {
					subPhase = 0;
					break;
				}
				if (key == 19) {
					tick++;
					break;
				}
				key = -1;
				break;
			case 6:
				// Step 6 uses tick as a stage counter: it lets action 18 through first, then
				// presses 15 and 18 itself for four rounds, and ends once the board is back in
				// state 0.
				switch (tick) {
					case 0:
						if (this.game.state == 0) {
							key = -1;
							tick++;
							break;
						}
						if (key != 18) {
							key = -1;
						}
						break;
					case 1:
					case 2:
					case 3:
					case 4:
						key = -1;
						if (this.game.state == 0 && this.game.rivals[0].fastDrop) {
							key = 15;
							break;
						}
						if (this.game.state == 2) {
							key = 18;
							tick++;
						}
						break;
					case 5:
						key = -1;
						if (this.game.state == 0) {
							subPhase = 0;
						}
						break;
					default:
						break;
				}
				break;
			case 8:
				// Step 8 presses 15 and then 18 itself, then waits for board states 4 and 5 in
				// turn.
				switch (tick) {
					case 0:
						if (this.game.state == 0 && this.game.rivals[0].fastDrop) {
							key = 15;
							tick++;
							break;
						}
						key = -1;
						break;
					case 1:
						if (this.game.state == 2) {
							key = 18;
							tick++;
							break;
						}
						key = -1;
						break;
					case 2:
						key = -1;
						if (this.game.state == 4) {
							tick++;
						}
						break;
					case 3:
						key = -1;
						if (this.game.state == 5) {
							subPhase = 0;
						}
						break;
					default:
						break;
				}
				break;
			case 9:
				// Steps 9 and 10 block input and only watch the board state.
				key = -1;
				if (tick == 0) {
					if (this.game.state == 4) {
						tick++;
					}
					break;
				}
				if (tick == 1 && this.game.state == 5) {
					subPhase = 0;
				}
				break;
			case 10:
				key = -1;
				if (this.game.state == 6) {
					subPhase = 0;
				}
				break;
			case 11:
				key = -1;
				if (this.game.state == 5) {
					// Step 11 pushes a full row of cell value 3 and sets a blocker near the bottom
					// middle once the board reaches state 5.
					byte[] row = new byte[Board.columns];
					for (int column = 0; column < Board.columns; ++column) {
						row[column] = 3;
					}
					this.game.well.pushRow(row);
					this.game.well.setBlockerCell(Board.rows - 2, Board.columns / 2);
					subPhase = 0;
				}
				break;
			case 12:
				switch (tick) {
					case 0:
						if (this.game.state == 0 && this.game.rivals[0].fastDrop) {
							key = 15;
							break;
						}
						if (this.game.state == 2) {
							key = 18;
							tick++;
							break;
						}
						key = -1;
						break;
					case 1:
						key = -1;
						if (this.game.state == 0) {
							subPhase = 0;
						}
						break;
					default:
						break;
				}
				break;
			case 16:
				key = -1;
				// Steps 16 and 17 switch a timer back on, set it 5 short of GameBoard.timeLimit,
				// then count state-2 frames until tick reaches 10.
				switch (tick) {
					case 0:
						if (this.game.state == 0) {
							this.game.noAutoLock = false;
							this.game.lockTimer = GameBoard.timeLimit - 5;
							tick++;
						}
						break;
					case 10:
						subPhase = 0;
						break;
					default:
						if (this.game.state == 2) {
							tick++;
						}
						break;
				}
				break;
			case 17:
				key = -1;
				switch (tick) {
					case 0:
						this.game.noWaitTimer = false;
						this.game.waitTimer = GameBoard.timeLimit - 5;
						tick++;
						break;
					case 10:
						subPhase = 0;
						break;
					default:
						key = -1;
						if (this.game.state == 2) {
							tick++;
						}
						break;
				}
				break;
			case 18:
				key = -1;
				// Step 18 waits 24 frames, then switches the fall timer back on 3 short of
				// GameBoard.fallInterval.
				if (++tick == 24) {
					subPhase = 0;
					this.game.noFallTimer = false;
					this.game.dropTimer = GameBoard.fallInterval - 3;
				}
				break;
			case 19:
				key = -1;
				// Step 19 counts frames outside state 5 and ends at the fifth.
				if (this.game.state != 5) {
					tick++;
				}
				if (tick == 5) {
					subPhase = 0;
				}
				break;
			default:
				// Steps 7, 13, 14, 15, 20 and 21 just let the board run for 6 frames.
				key = -1;
				if (++tick == 6) {
					subPhase = 0;
				}
				break;
		}
		// The board advances only while a step is playing, so it stays still behind each message.
		if (subPhase != 0) {
			this.game.canAdvance(key);
		}
	}

	/**
	 * 100 per unit of info[0] less 20 per unit of info[1], never below 0: 5 and 3 give 440.
	 */
	public static final int calcPrize(int[] info) {
		int value;
		if ((value = info[0] * 100 - info[1] * 20) < 0) {
			value = 0;
		}
		return value;
	}

	/**
	 * Thresholds double from 400 to 25600, giving tiers 0 to 7; 440 is tier 1.
	 */
	public static final int prizeTier(int[] info) {
		int value;
		if ((value = calcPrize(info)) < 400) {
			return 0;
		} else if (value < 800) {
			return 1;
		} else if (value < 1600) {
			return 2;
		} else if (value < 3200) {
			return 3;
		} else if (value < 6400) {
			return 4;
		} else if (value < 12800) {
			return 5;
		} else if (value < 25600) {
			return 6;
		} else {
			return 7;
		}
	}
	/**
	 * Distance to the next doubling threshold: 440 needs 360 more, and 25600 or more returns 0.
	 */
	public static final int prizeToNext(int value) {
		if (value < 400) {
			return 400 - value;
		} else if (value < 800) {
			return 800 - value;
		} else if (value < 1600) {
			return 1600 - value;
		} else if (value < 3200) {
			return 3200 - value;
		} else if (value < 6400) {
			return 6400 - value;
		} else if (value < 12800) {
			return 12800 - value;
		} else if (value < 25600) {
			return 25600 - value;
		} else {
			return 0;
		}
	}

	// Moves the selection with the direction keys (axes: bit 1 horizontal, bit 2 vertical); returns true on confirm.
	static final boolean navigate(int min, int max, int skip, int axes, boolean wrap) {
		// Confirm wins over movement. Actions 16 and 4, or 15 and 2, lower the selection and 17
		// and 6, or 18 and 8, raise it, each pair only on its enabled axis. The loop steps again
		// past skip: with entry 1 skipped, moving from 2 lands on 0, and with wrap moving down
		// from 0 lands on max.
		if (consumeKey(10, false) || consumeKey(5, false) || consumeKey(19, false)) {
			return true;
		} else if ((axes & 1) != 0 && consumeKey(16, false) || (axes & 1) != 0 && consumeKey(4, false)
				|| (axes & 2) != 0 && consumeKey(15, false) || (axes & 2) != 0 && consumeKey(2, false)) {
			do {
				if (selected != min) {
					--selected;
				} else if (wrap) {
					selected = max;
				}
			} while (selected == skip);
		} else if ((axes & 1) != 0 && consumeKey(17, false) || (axes & 1) != 0 && consumeKey(6, false)
				|| (axes & 2) != 0 && consumeKey(18, false) || (axes & 2) != 0 && consumeKey(8, false)) {
			do {
				if (selected != max) {
					++selected;
				} else if (wrap) {
					selected = min;
				}
			} while (selected == skip);
		}
		return false;
	}

	final void openTextScreen() {
		// The form is created once with the current name and replaces this canvas on the display
		// until setName is called.
		if (this.textScreen == null) {
			this.textScreen = new NicknameForm(this, playerName);
		}
		Display.getDisplay(MainMidlet.instance).setCurrent(this.textScreen);
	}

	/**
	 * Stores the entered name, shows this canvas again, saves, ends the first run and releases the
	 * form.
	 */
	final void setName(String name) {
		playerName = name;
		Display.getDisplay(MainMidlet.instance).setCurrent(this);
		writeSave();
		firstRun = false;
		this.textScreen = null;
		System.gc();
	}

	/**
	 * Reads the first two records of file 1 in order, the digit and icon sheets.
	 */
	public final void loadAssets() {
		openStream(1);
		digitSprite = new SpriteSheet((byte) 0);
		digitSprite.load(dataStream);
		iconSprite = new SpriteSheet((byte) 15);
		iconSprite.load(dataStream);
		closeStream();
	}

	/**
	 * Rebuilds the full-screen background for a scheme unless it is already loaded. Schemes 0 and
	 * 3 use a stored image; 1 and 2 paint the deck's board image over bgColor and add the overlay
	 * sheet, scheme 2 drawing the left half right-aligned at x 88 and the right half through
	 * SpriteSheet.drawImageRotated.
	 */
	static final void loadScene(int scheme) {
		if (loadedScene == scheme) {
			return;
		}
		background = null;
		System.gc();
		background = Image.createImage(176, 208);
		Graphics graphics = background.getGraphics();
		switch (scheme) {
			case 0: {
				background = loadImage((byte) 3);
			} break;
			case 1: {
				graphics.setColor(bgColor);
				graphics.fillRect(0, 0, 176, 208);
				graphics.drawImage(loadImage((byte) (4 + currentCard)), 3, 59, 20);
				overlaySprite.drawEntry(0, 0, true, false, 0, 1, graphics);
			} break;
			case 2: {
				graphics.setColor(bgColor);
				graphics.fillRect(0, 0, 176, 208);
				Image board = loadImage((byte) (4 + currentCard));
				graphics.setClip(0, 61, 88, 108);
				graphics.drawImage(board, 88, 61, 24);
				graphics.setClip(88, 61, 88, 108);
				SpriteSheet.drawImageRotated(graphics, board, 88, 61, 20, 1);
				overlaySprite.drawEntry(0, 0, true, false, 1, 1, graphics);
			} break;
			case 3: {
				background = loadImage((byte) 20);
			} break;
			default: {
				break;
			}
		}
		loadedScene = scheme;
		// The overlay's pixels are now part of background, so the sheet's image is released.
		if (overlaySprite != null) {
			overlaySprite.image = null;
		}
	}

	/**
	 * Reads the character and item sheets for a deck from file 1 and, with withTheme, sets the
	 * theme colours and radii GameBoard draws with and loads the overlay and theme sheets.
	 */
	public static final void loadSprites(int deck, boolean withTheme) {
		itemSprite = null;
		characterSprite = null;
		openStream(1);
		// Each load is expected to consume exactly one length-prefixed record. The two decks'
		// sheets sit in pairs, so deck 0 reads records 2, 4, 6 and 8 and deck 1 reads 3, 5, 7 and
		// 9. Every skipRecords(1) steps over the other deck's entry of a pair.
		skipRecords(2 + deck);
		characterSprite = new SpriteSheet((byte) (16 + deck));
		characterSprite.load(dataStream);
		skipRecords(1);
		itemSprite = new SpriteSheet((byte) (1 + deck));
		itemSprite.load(dataStream);
		if (withTheme) {
			switch (deck) {
				case 0: {
					bgColor = 0;
					GameBoard.needleColor = 0xFF0000;
					GameBoard.textColor = 0xFFFFFF;
					GameBoard.shadowColor = 0;
					GameBoard.radiusInner = 6;
					GameBoard.radiusOuter = 18;
				} break;
				case 1: {
					bgColor = 6684825;
					GameBoard.needleColor = 0xFFFF00;
					GameBoard.textColor = 0;
					GameBoard.shadowColor = 0xFFFF00;
					GameBoard.radiusInner = 2;
					GameBoard.radiusOuter = 16;
				} break;
				default: {
					break;
				}
			}
			themeSprite = null;
			overlaySprite = null;
			System.gc();
			skipRecords(1);
			overlaySprite = new SpriteSheet((byte) (7 + deck));
			overlaySprite.load(dataStream);
			skipRecords(1);
			themeSprite = new SpriteSheet((byte) (9 + deck));
			themeSprite.load(dataStream);
		}
		closeStream();
	}

	/**
	 * Opens the numbered .bin resource as the shared stream, closing any previous one first, and
	 * retries until no exception is thrown.
	 */
	public static final void openStream(int file) {
		while (true) {
			try {
				if (dataStream != null) {
					dataStream.close();
				}
				dataStream = "".getClass().getResourceAsStream("/f" + file + ".bin");
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
				Thread.yield();
			}
		}
	}

	public static final void closeStream() {
		try {
			if (dataStream != null) {
				dataStream.close();
				dataStream = null;
			}
		} catch (Exception ex) {}
	}

	/**
	 * Each record starts with a length read by SpriteSheet.readValue(dataStream, 3), and its body
	 * is skipped; an error is printed and ends the skipping.
	 */
	public static final void skipRecords(int count) {
		try {
			while (count > 0) {
				int size = SpriteSheet.readValue(dataStream, 3);
				dataStream.skip(size);
				--count;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads one length-prefixed record in full; null is returned when the length cannot be read.
	 */
	public static final byte[] readBytes() {
		byte[] data = null;
		try {
			int size = SpriteSheet.readValue(dataStream, 3);
			data = new byte[size];
			new DataInputStream(dataStream).readFully(data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}

	/**
	 * Each call reopens file 0 and skips index records first, so record 21 costs 21 skips; the
	 * record bytes are decoded as an image, or null is returned on failure.
	 */
	public static final Image loadImage(byte index) {
		try {
			openStream(0);
			skipRecords(index);
			byte[] data = readBytes();
			closeStream();
			return Image.createImage(data, 0, data.length);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Creates and prefetches the MIDI player of a track once; later calls keep the existing one.
	 */
	static final void loadTrack(int track) {
		try {
			if (players[track] == null) {
				// Tracks come from /0.mid to /5.mid. A failure leaves the slot null, and playMusic
				// swallows the resulting exception.
				players[track] = Manager.createPlayer("a".getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
				players[track].prefetch();
				players[track].setLoopCount(1);
			}
		} catch (Exception ex) {}
	}

	/**
	 * Builds the Sound from the first record of file 3.
	 */
	static final void loadClearSound() {
		try {
			openStream(3);
			sound = new Sound(readBytes(), 5);
			closeStream();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A track stopped by pauseMusic gets a new player before it plays, so it starts from its
	 * beginning.
	 */
	public static final void playMusic(int track) {
		try {
			if (trackStopped[track]) {
				players[track] = null;
				trackStopped[track] = false;
			}
			loadTrack(track);
			players[track].realize();
			players[track].setLoopCount(1);
			players[track].start();
		} catch (Exception ex) {}
	}

	public static final void stopMusic() {
		// Closes and drops every player currently started, so the next playMusic builds it again.
		for (int track = 0; track < players.length; ++track) {
			if (players[track] != null) {
				if (players[track].getState() == Player.STARTED) {
					try {
						players[track].close();
						players[track] = null;
					} catch (Exception ex) {}
				}
			}
		}
	}

	/**
	 * Stops only the first started track and remembers it for resumeMusic.
	 */
	public final void pauseMusic() {
		for (int track = 0; track < players.length; ++track) {
			if (players[track] != null) {
				if (players[track].getState() == Player.STARTED) {
					try {
						players[track].stop();
						pausedTrack = track;
						trackStopped[track] = true;
						return;
					} catch (Exception ex) {}
				}
			}
		}
	}

	/**
	 * Restarts the remembered player where it stopped; trackStopped stays set, so the next
	 * playMusic of that track builds a new player.
	 */
	public final void resumeMusic() {
		if (pausedTrack != -1) {
			try {
				players[pausedTrack].start();
				pausedTrack = -1;
			} catch (Exception ex) {}
		}
	}

	/**
	 * The strings resource holds an int count followed by that many strings; on an I/O error the
	 * whole resource is read again.
	 */
	public static final void loadStrings() {
		try {
			DataInputStream input = new DataInputStream("a".getClass().getResourceAsStream("/s.bin"));
			int count = input.readInt();
			strings = new String[count];
			for (int index = 0; index < count; ++index) {
				strings[index] = readString(input);
			}
			input.close();
		} catch (IOException ex) {
			loadStrings();
		}
	}

	/**
	 * An int length, then that many two-byte chars read with readChar.
	 */
	public static final String readString(DataInputStream input) throws IOException {
		int length = input.readInt();
		StringBuffer text = new StringBuffer();
		for (int index = 0; index < length; ++index) {
			text.append(input.readChar());
		}
		return text.toString();
	}

	// Splits text into labels at '`' marks and wherever a line would exceed the width.
	static final void layoutText(String text, int width) {
		labelCount = 0;
		int start = 0;
		int length = 0;
		StringBuffer line = new StringBuffer();
		while (start + length < text.length()) {
			// A '`' ends the current label even when it is empty, so "A``B" gives "A", "" and "B";
			// the mark itself is dropped.
			if (text.charAt(start + length) == '`') {
				labels[labelCount++] = line.toString();
				line.delete(0, line.length());
				start += ++length;
				length = 0;
				continue;
			}
			// A label is cut before the character that would make it wider than width, and that
			// character starts the next label.
			if (smallFont.substringWidth(text, start, length + 1) > width) {
				labels[labelCount++] = line.toString();
				line.delete(0, line.length());
				start += length;
				length = 0;
				continue;
			}
			line.append(text.charAt(start + length));
			++length;
		}
		// Text not ending in '`' still yields its last label.
		if (line.length() > 0) {
			labels[labelCount++] = line.toString();
		}
	}

	/**
	 * Reads the single save record in writeSave's field order: level, money, deck, 20 item states,
	 * six ints, the name, 20 puzzle flags and the unlock flag. If a read fails part way, the
	 * fields after it keep their earlier values.
	 */
	static final void loadSave() {
		byte[] record = readRecord("pkdiamond");
		if (record != null) {
			ByteArrayInputStream bytes = new ByteArrayInputStream(record);
			DataInputStream input = new DataInputStream(bytes);
			try {
				maxLevel = input.readByte();
				money = input.readInt();
				currentCard = input.readByte();
				for (int deck = 0; deck < 2; ++deck) {
					for (int item = 0; item < 10; ++item) {
						cardStates[deck][item] = input.readByte();
					}
				}
				totalScore = input.readInt();
				bestClears = input.readInt();
				bestTime = input.readInt();
				bestCombo = input.readInt();
				matchRecord[0] = input.readInt();
				matchRecord[1] = input.readInt();
				playerName = input.readUTF();
				for (int level = 0; level < puzzleSolved.length; ++level) {
					puzzleSolved[level] = input.readBoolean();
				}
				customUnlocked = input.readBoolean();
				firstRun = false;
			} catch (Exception ex) {
			} finally {
				try {
					bytes.close();
					input.close();
				} catch (Exception ex) {}
			}
		} else {
			// With no save yet, defaults are set and written at once.
			resetSave();
			writeSave();
		}
	}

	static final void resetSave() {
		// Puts every saved field back to its starting value and marks a first run.
		maxLevel = 0;
		money = 0;
		// A new save starts on deck 1, with bestTime set to -1.
		currentCard = 1;
		for (int deck = 0; deck < 2; ++deck) {
			for (int item = 0; item < 10; ++item) {
				cardStates[deck][item] = 0;
			}
		}
		totalScore = 0;
		bestClears = 0;
		bestTime = -1;
		bestCombo = 0;
		matchRecord[0] = 0;
		matchRecord[1] = 0;
		playerName = "";
		for (int level = 0; level < puzzleSolved.length; ++level) {
			puzzleSolved[level] = false;
		}
		customUnlocked = false;
		firstRun = true;
	}

	/**
	 * Writes the saved fields in loadSave's order, so a field added to one must go in the other at
	 * the same place; maxLevel and currentCard are written as single bytes.
	 */
	static final void writeSave() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		try {
			output.writeByte(maxLevel);
			output.writeInt(money);
			output.writeByte(currentCard);
			for (int deck = 0; deck < 2; ++deck) {
				for (int item = 0; item < 10; ++item) {
					output.writeByte(cardStates[deck][item]);
				}
			}
			output.writeInt(totalScore);
			output.writeInt(bestClears);
			output.writeInt(bestTime);
			output.writeInt(bestCombo);
			output.writeInt(matchRecord[0]);
			output.writeInt(matchRecord[1]);
			output.writeUTF(playerName);
			for (int level = 0; level < puzzleSolved.length; ++level) {
				output.writeBoolean(puzzleSolved[level]);
			}
			output.writeBoolean(customUnlocked);
		} catch (Exception ex) {
		}
		// The record is written even if writing a field failed, holding what was written before
		// the failure.
		writeRecord("pkdiamond", bytes.toByteArray());
		try {
			bytes.close();
			output.close();
		} catch (Exception ex) {}
	}

	/**
	 * Returns record 1 of the named store, or null when the store does not exist or cannot be
	 * read.
	 */
	public static final byte[] readRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] record = store.getRecord(1);
			store.closeRecordStore();
			return record;
		} catch (Exception ex) {
			return null;
		}
	}

	public static final void writeRecord(String name, byte[] data) {
		// Tries three times, closing the store after each failure; then the save is dropped. The
		// data always lives in record 1, the first ID the store hands out.
		for (int attempt = 0; attempt < 3; ++attempt) {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(name, true);
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
				store.closeRecordStore();
				return;
			} catch (Exception ex) {
				try {
					store.closeRecordStore();
				} catch (Exception closeEx) {}
			}
		}
	}

	/**
	 * Formats seconds as mm:ss with zero padding: 75 gives 01:15 and 605 gives 10:05; a negative
	 * value, such as the reset bestTime of -1, gives "-".
	 */
	public static final String formatTime(int seconds) {
		if (seconds < 0) {
			return "-";
		}
		StringBuffer text = new StringBuffer();
		int minutes = seconds / 60;
		int rest = seconds % 60;
		if (minutes < 10) {
			text.append(0);
		}
		text.append(minutes).append(":");
		if (rest < 10) {
			text.append(0);
		}
		text.append(rest);
		return text.toString();
	}

	// Keys are kept as bits in keyBits; repeating keys fire on the first and from the third poll on.
	public static final boolean consumeKey(int key, boolean repeat) {
		// A one-shot consume clears the bit, so each press is seen once; a repeating consume
		// leaves it set while held. keyRepeat is shared by all keys, so holding left fires on
		// polls 1, 3, 4 and onward.
		if ((keyBits & 1 << key) != 0) {
			if (!repeat) {
				keyBits &= ~(1 << key);
				keyRepeat = 0;
				return true;
			}
			++keyRepeat;
			if (keyRepeat == 1 || keyRepeat > 2) {
				return true;
			}
		}
		return false;
	}

	public static final int pollKey() {
		// Returns one action per frame in priority order, folding keypad digits onto the direction
		// and fire actions: 4 onto 16, 6 onto 17, 2 onto 15, 8 onto 18 and 5 onto 19. Only the
		// horizontal pair repeats while held.
		int action = -1;
		if (consumeKey(4, true) || consumeKey(16, true)) {
			action = 16;
		} else if (consumeKey(6, true) || consumeKey(17, true)) {
			action = 17;
		} else if (consumeKey(2, false) || consumeKey(15, false)) {
			action = 15;
		} else if (consumeKey(8, false) || consumeKey(18, false)) {
			action = 18;
		} else if (consumeKey(5, false) || consumeKey(19, false)) {
			action = 19;
		} else if (consumeKey(10, false)) {
			action = 10;
		} else if (consumeKey(11, false)) {
			action = 11;
		}
		return action;
	}

	protected final void keyPressed(int keyCode) {
		// An unmapped key gives -1, and 1 << -1 sets bit 31, which no consumer reads.
		keyBits |= 1 << this.keyToAction(keyCode);
		keyRepeat = 0;
	}

	protected final void keyReleased(int keyCode) {
		keyBits &= ~(1 << this.keyToAction(keyCode));
	}

	/**
	 * Number keys map to actions 0 to 9, pound and star to 13 and 14, and the negative device
	 * codes to 10, 11 and 15 to 19; anything else gives -1.
	 */
	private final int keyToAction(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return keyCode - KEY_NUM0;
		} else if (keyCode == -1) {
			return 15;
		} else if (keyCode == -3) {
			return 16;
		} else if (keyCode == -4) {
			return 17;
		} else if (keyCode == -2) {
			return 18;
		} else if (keyCode == -6) {
			return 10;
		} else if (-7 == keyCode) {
			return 11;
		} else if (keyCode == KEY_POUND) {
			return 13;
		} else if (keyCode == KEY_STAR) {
			return 14;
		} else if (keyCode == -5) {
			return 19;
		} else {
			return -1;
		}
	}
}
