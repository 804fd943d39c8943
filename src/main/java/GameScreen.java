/*
 * Drives the game's screens from static state. init loads text, saved progress and the worlds, and
 * run then loops until screenState becomes 'q', updating either the open menu or the handler for
 * screenState, while paint draws the matching screen and lays overlays on top. Menus are read from
 * a packed resource as rows of text ids, and handleMenuItem turns a chosen id into the next menu
 * kind for openMenu. During play, run advances the world in fixed 62 ms steps, and paintWorld
 * eases a camera and redraws only the scrolled blocks of a wrapping tile buffer. Fixed-point
 * trigonometry with 15 fractional bits, word-wrapped text pages and a varint record format for
 * record store slots 2, 3 and 4 support these paths, and the methods share static fields instead
 * of passing state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Has no instance state; the single instance made in the static block only gives openResource a
 * class to load resources through.
 */
public final class GameScreen {
  /**
   * Loading progress from 0 to 41, advanced once per run iteration. Steps below 35 preload the
   * sprite image with that index, steps 35..40 create the Sound once, and reaching 41 opens menu
   * 'S'. paintLoading fills its bar to loadStep/41 of barWidth.
   */
  public static int loadStep = 0;
  private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Pixel height of the small monospace font. rowHeight adds 2 to it, and lineGap and lineStep add
   * 1, so a font 12 pixels high gives rows of 14 and line steps of 13.
   */
  private static final byte fontHeight;
  public static final int rowHeight;
  public static final int lineGap;
  /**
   * barX, barY and barWidth place the loading bar: centred, half the screen wide and 20 pixels
   * above the bottom.
   */
  private static final int barX;
  private static final int barY;
  private static final int barWidth;
  /**
   * Set when GameCanvas reports a pause. While it is set, run only repaints and paint covers the
   * screen with a band showing text 'M' 38. Action 10 clears it, and it is cleared at once in
   * state 'p' or when the text bundle is not loaded.
   */
  public static boolean transitioning;
  private static final Random random;
  private static String title;
  private static String subtitle;
  /**
   * When true, paintHud draws sprite 100 and the blinking sprite 77. It is set for missions 9 and
   * up, and by startGame when mission 9's first data byte equals 6.
   */
  public static boolean bonusActive;
  /**
   * Height of the clip band that paintHud uses for sprite 77. At 16 the sprite shows but is hidden
   * for 4 ticks out of every 16; at 0 the clip has no height, so nothing shows.
   */
  public static int blinkOffset;
  public static int blinkRate;
  private static final int panelHeight;
  /**
   * Rectangles here are {x, y, width, height}. titleRect is the dialog panel near the bottom, and
   * paintTextContent gives it a 6 pixel text inset instead of 4.
   */
  private static final int[] titleRect;
  private static final int listHeight;
  /**
   * Rebuilt and moved down by paintResultPanel and drawResultLabel on every paint, so its stored y
   * only holds during that paint.
   */
  private static int[] listRect;
  /**
   * Box for the speaker name above titleRect; its width is set each time paintHint measures the
   * name.
   */
  private static int[] hintRect;
  private static int[] messageRect;
  /**
   * Line starts for the dialog text. Four entries give three lines: [0] is the first character
   * shown and [3] the end of the page, so [3] equal to title.length() means the last page is
   * visible.
   */
  private static int[] dialogLines;
  /**
   * Number of help lines per screen; pageOffsets holds one more entry, for the end of the last
   * line.
   */
  private static final int maxRows;
  private static int[] pageOffsets;
  /**
   * Index of the current speaker's name text, or -1. paintTextBox draws a portrait for 0..6, and
   * paintDialog picks map markers for 7 and 10..14.
   */
  private static int speaker;
  /**
   * One-character state read by run and paint. The handled values are 'a', 'b', 'd', 'y', 'h',
   * 'i', 'l', 'o', 'p', 's', 'x' and 'z'. 'n' is the loading screen and menu backdrop, ' ' shows
   * the logo, and 'q' ends run's loop.
   */
  public static char screenState;
  /**
   * Kind of the open menu (its section tag in game_menu.bin), or ' ' when no menu is open. While
   * it is not ' ', run sends input to updateMenu and paint draws the menu over the screen for
   * screenState.
   */
  public static char currentKind;
  /**
   * Row 0 holds the heading text id, which also serves as the back action. Each later row holds an
   * action id that doubles as its label text id, followed by zero or more option text ids.
   */
  private static int[][] menuItems;
  /**
   * Maps a row index to its slot in scrollPositions; only rows with at least one option get a
   * slot, numbered in row order.
   */
  private static int[] menuRowSlots;
  /**
   * Selected row index, starting at 1 because row 0 is the heading. cursorTop is that row's
   * position in the visible window (1..7), so the window starts at cursorRow - cursorTop + 1.
   */
  private static int cursorRow;
  private static int cursorTop;
  /**
   * Chosen option for each option row, counted from 0 over the row's option ids. In menus 'G' and
   * 'M', slot 0 is the music switch, with 0 meaning on.
   */
  private static int[] scrollPositions;
  /**
   * Line starts of the wrapped menu heading, trimmed so that its length is the line count plus
   * one.
   */
  private static int[] titleLines;
  private static GameScreen instance;
  /**
   * Advances by the capped elapsedMillis on each iteration. In play, lastTime trails it in 62 ms
   * steps; in other states lastTime is set equal to it.
   */
  public static long currentTime;
  private static long lastTime;
  /**
   * tickCount counts play steps and drives the score flash, the marker arrow blink and the bonus
   * blink. frameCount counts loop iterations and drives the star animation.
   */
  public static int tickCount;
  public static int frameCount;
  /**
   * Milliseconds since the previous iteration, kept within 0..1000; camera easing and fading scale
   * with it.
   */
  public static int elapsedMillis;
  /**
   * Offset that centres a font line on a 20 pixel row; a font 12 pixels high gives 4.
   */
  private static final int iconOffset;
  /**
   * Sits a sixth of the screen width from the left, and iconRightX the same distance from the
   * right.
   */
  private static final int iconLeftX;
  private static final int iconRightX;
  /**
   * Total height of the area and area-record menus, used to centre them vertically.
   */
  private static final int panelTotalHeight;
  public static TextBundle textBundle;
  public static boolean textLoaded;
  /**
   * Line starts for the messages from showMessage and the one-line hint from paintHint. Its three
   * entries give two lines, and both writers overwrite it.
   */
  private static int[] messageLines;
  private static final int lineStep;
  /**
   * Text 'T' id for the result panel caption, taken from Missions.titleIndex when state 'a'
   * starts.
   */
  private static int resultTitleId;
  /**
   * Points counted so far by the results animation. It climbs to Missions.score and is zeroed by
   * saves and new games.
   */
  public static int countedPoints;
  /**
   * Score when the current mission started; the results screen adds Missions.score on top of it.
   */
  public static int baseScore;
  /**
   * Pickups collected and available in the current mission. They are stored as bytes and read with
   * & 0xFF, so values run 0..255.
   */
  public static byte pickupsCollected;
  public static byte pickupsAvailable;
  /**
   * Running total shown in the HUD. savedScore is the value resetScore rolls back to and the value
   * last banked by results.
   */
  public static int score;
  public static int savedScore;
  /**
   * -1 when idle, otherwise the frame (0..2) of the pickup flash drawn by paintScore.
   */
  private static int flashTimer;
  private static int lastFlashTick;
  /**
   * Horizontal space between the prefix sprite and the first digit, used in drawDigits and
   * numberWidth.
   */
  private static int digitSpacing;
  /**
   * Celebration letters are 14 pixels wide, with letterGap pixels between letters and rowGap
   * pixels between rows.
   */
  public static int letterGap;
  public static int rowGap;
  /**
   * For each celebration row, the number of letters plus one.
   */
  public static int[] rowLengths;
  /**
   * Working variables for paintCelebration's letter loop, reset at the start of every paint.
   */
  public static int rowIndex;
  public static int letterInRow;
  public static int letterX;
  public static int letterY;
  public static int bobDirection;
  public static int bobOffset;
  public static int letterCount;
  /**
   * Text shown by the celebration, with its first space removed.
   */
  public static String celebrationText;
  public static final int titleMargin;
  /**
   * Celebration frame counter, 0..24, shared with positionSprite. Values 0..11 move along the
   * upper row and 12..24 along the lower row.
   */
  public static int anim;
  /**
   * Thirteen slots, of which paintCelebration only creates and paints 0..11.
   */
  public static Sprite[] letters;
  /**
   * Reveal counter (0..20) for the result panels. Parts appear at 5, 10, 15 and 20, and the
   * counter is held near 11 while points are still counting.
   */
  private static int revealStep;
  private static final int labelSpacing;
  /**
   * Summary totals over missions 1..30, filled by setScreenState('o'); countedTotal climbs toward
   * totalPoints during paint.
   */
  private static int totalCollected;
  private static int countedTotal;
  private static int totalAvailable;
  private static int totalPoints;
  /**
   * 0, 1 or 2 picks the medal sprite; -1 draws medal 0 with an extra sprite over it.
   */
  private static int summaryMedal;
  private static String pageText;
  /**
   * Credit lines and their starting y values; labelScroll is added to every y.
   */
  private static String[] itemLabels;
  private static int[] itemY;
  private static int labelScroll;
  /**
   * Record 2 in memory, three bytes: the score divided by 10 as a big-endian 16-bit value, then
   * carLevel.
   */
  private static byte[] saveBytes;
  /**
   * Record 3 in memory: 32 rows of three bytes (rank, with 0 for unplayed; pickups collected;
   * pickups available), indexed by mission number.
   */
  private static byte[][] saveRecords;
  /**
   * Best record score before the last saveMissionRecord call.
   */
  private static int pendingScore;
  /**
   * Maps an area menu position to an area index and back. It only swaps 2 and 4, so applying it
   * twice returns the start value, which lets paintMenu recover item 29 + position.
   */
  private static final int[] cursorOrder;
  /**
   * Eight arrow positions around the screen centre, 3/10 of the width and height out, ordered like
   * direction8: 0 right, 2 up, 4 left, 6 down, with the odd indexes at the corners.
   */
  private static final int orbitX;
  private static final int orbitY;
  private static final int[] orbitXs;
  private static final int[] orbitYs;
  /**
   * Read only by fixSqrt, which interpolates between entries k and k + 1 for normalised values
   * from k + 4 up to k + 5.
   */
  private static int[] growthTable;
  private static short[] sineTable;
  private static short[] cosineTable;
  public static final int quarterTurn;
  public static final int eighthTurn;
  public static final int halfTurn;
  public static final int threeQuarterTurn;
  public static final int fullTurn;
  public static final int stepsPerDegree;
  /**
   * Wall-clock deadline set by startTimer; timerExpired reports it once and then clears
   * timerActive.
   */
  private static long timerEnd;
  private static boolean timerActive;
  /**
   * Bar heights in 15-bit fixed-point pixels; paintWorld moves fadeLevel toward targetFadeLevel.
   */
  private static int targetFadeLevel;
  private static int fadeLevel;
  private static final int[] fadeLevels;
  /**
   * Sprite image shown in state 's', or -1 for none.
   */
  private static int imageId;
  /**
   * State restored when the 's' overlay ends.
   */
  private static char returnScreenState;
  /**
   * Text 'D' id shown in state 's', or -1 when the overlay came from showImage.
   */
  private static int messageId;
  private static final int[] iconXs;
  private static final int[] iconYs;
  private static final int baseX;
  private static final int baseY;
  /**
   * Minimap size in pixels for each world index, used by toMapScale.
   */
  private static final int[] worldWidths;
  private static final int[] worldHeights;
  public static int blinkPhase;
  public static int blinkStep;
  /**
   * The player that the HUD tracks and resetCamera follows.
   */
  public static Player player;
  /**
   * Result of currentWorld().findObject near the player on each step, -1 when nothing was found;
   * it switches controller mode 3 on and off.
   */
  public static int worldFlag;
  /**
   * Back buffer size in blocks of 20x14 pixels: enough blocks to cover the screen plus one spare
   * in each direction.
   */
  private static final int tileCountX;
  private static final int bufferWidth;
  private static final int tileCountY;
  private static final int bufferHeight;
  /**
   * Ring buffer of tile blocks. World block b lands in column b mod tileCountX, and paintWorld
   * draws the buffer four times to cover the wrap.
   */
  private static Image backBuffer;
  private static Graphics backGraphics;
  /**
   * Three bit layers decoded from /t.bin, one bit per tile number. Layer 1 marks blocked tiles,
   * and layers 0 and 2 answer hasPrimaryFlag and hasSecondaryFlag.
   */
  private static byte[][] tileData;
  /**
   * Half the screen height and half the screen width in world units, where 32768 units span one
   * 20x14 pixel block.
   */
  private static final int tileSpaceY;
  private static final int tileSpaceX;
  /**
   * The view centres between viewA and viewB, or on viewA alone. The prev fields hold the targets
   * from before the last setCameraTargets call.
   */
  private static Player viewA;
  private static Player viewB;
  private static Player prevViewA;
  private static Player prevViewB;
  /**
   * Weight of the new targets per mille (0..1000), rising by the elapsed milliseconds.
   */
  private static int blendWeight;
  /**
   * Current and wanted offset of the camera from the blended target, in world units.
   */
  private static int offsetX;
  private static int offsetY;
  private static int targetOffsetX;
  private static int targetOffsetY;
  /**
   * Top-left corner of the view in world units, kept inside the world bounds.
   */
  private static int cameraX;
  private static int cameraY;
  /**
   * Last Player.heading seen; blendTimer counts the milliseconds since it changed and speeds up
   * offset easing.
   */
  private static int lastHeading;
  private static int blendTimer;
  /**
   * Block index of the view's top-left corner, used by the tile ring buffer.
   */
  private static int cameraTileX;
  private static int cameraTileY;
  /**
   * Player.speedLevels[2], the speed at which the camera lead reaches its maximum.
   */
  private static final int maxCameraStep;
  private static final int maxCameraSpeed;
  private static final int maxCameraRange;
  /**
   * One-shot flag: the next updateCamera jumps straight to the target offset instead of easing,
   * then clears the flag.
   */
  public static boolean skipCameraEase;
  private static World[] worlds;
  /**
   * worldIndex selects the current world; previousWorld is the one left last, which enterWorld
   * passes to World.enter.
   */
  public static int worldIndex;
  private static int previousWorld;
  /**
   * Track currently selected, or -1 for silence; resumeMusic plays tracks 4 and 5 once and the
   * others through Sound.play.
   */
  private static int musicState;
  private static Sound sound;
  private static String[] trackNames;
  private static boolean musicEnabled;
  /**
   * Shared empty sentinels. decode returns these exact arrays for zero counts, and callers compare
   * against them by reference.
   */
  private static byte[] emptyBytes;
  private static byte[][] emptyRecords;
  /**
   * Store opened by readRecord and writeRecord and closed again before either returns.
   */
  public static RecordStore recordStore;
  /**
   * Highest car level unlocked; isUnlocked and isNextUnlock compare a car's level with it.
   */
  private static int carLevel;
  /**
   * Area index 0..5 for the stats and area-record screens; the area menu cases and updateStats
   * also change it.
   */
  private static int menuSelection;
  /**
   * headerY centres eleven rows vertically, and footerY is nine rows below it.
   */
  private static final int headerY;
  private static final int footerY;
  
  static {
    // Every layout size below is derived from the font height, so it is computed first.
    fontHeight = (byte)GameScreen.font.getHeight();
    rowHeight = GameScreen.fontHeight + 2;
    lineGap = GameScreen.fontHeight + 1;
    barX = GameCanvas.screenWidth / 4;
    barY = GameCanvas.screenHeight - 20;
    barWidth = GameCanvas.screenWidth / 2;
    transitioning = false;
    // Seeded from the clock, so randomInt gives a different sequence on each run.
    random = new Random(System.currentTimeMillis());
    bonusActive = false;
    blinkOffset = 16;
    blinkRate = 6;
    // Three text lines plus 11 pixels of padding: a lineGap of 13 gives 39 - 1 + 12 = 50.
    panelHeight = GameScreen.lineGap * 3 - 1 + 12;
    // Inset 3 pixels from both sides, with its bottom edge 18 pixels above the bottom of the
    // screen.
    titleRect = new int[] { 3, GameCanvas.screenHeight - 11 - GameScreen.panelHeight - 7, GameCanvas.screenWidth - 6, GameScreen.panelHeight };
    listHeight = 10 * GameScreen.lineGap + 4 + 42 + 37;
    // Centred box three quarters of the screen wide and ten lines plus 83 pixels tall.
    GameScreen.listRect = new int[] { GameCanvas.screenWidth / 8, (GameCanvas.screenHeight - GameScreen.listHeight) / 2, GameCanvas.screenWidth * 3 / 4, GameScreen.listHeight };
    // One line plus 8 pixels tall, with its bottom edge 7 pixels above titleRect's top; its width
    // is set when painted.
    GameScreen.hintRect = new int[] { 3, GameScreen.titleRect[1] - GameScreen.lineGap + 1 - 7 - 8, 0, GameScreen.lineGap - 1 + 8 };
    GameScreen.messageRect = new int[] { 0, 0, 0, 0 };
    GameScreen.dialogLines = new int[4];
    // Help rows that fit above the bottom 21 pixels at fontHeight + 8 pixels per row: a 208 pixel
    // screen with a 12 pixel font gives 187 / 20 = 9.
    maxRows = (GameCanvas.screenHeight - 11 - 10) / (1 + GameScreen.fontHeight + 7);
    GameScreen.pageOffsets = new int[GameScreen.maxRows + 1];
    GameScreen.speaker = -1;
    GameScreen.screenState = ' ';
    GameScreen.currentKind = ' ';
    // Created here so openResource works before init runs, including the tile data load further
    // down this block.
    instance = new GameScreen();
    tickCount = 0;
    frameCount = 0;
    elapsedMillis = 0;
    iconOffset = (20 - GameScreen.fontHeight) / 2;
    iconLeftX = GameCanvas.screenWidth / 6;
    iconRightX = GameCanvas.screenWidth - GameScreen.iconLeftX;
    panelTotalHeight = GameScreen.rowHeight + 20 + 25 + 120;
    GameScreen.textLoaded = false;
    GameScreen.messageLines = new int[] { 0, 0, 0 };
    lineStep = 1 + GameScreen.fontHeight;
    GameScreen.countedPoints = 0;
    GameScreen.baseScore = 0;
    GameScreen.pickupsCollected = 0;
    GameScreen.pickupsAvailable = 0;
    GameScreen.score = 0;
    GameScreen.savedScore = 0;
    // -1 means no pickup flash is running.
    GameScreen.flashTimer = -1;
    GameScreen.digitSpacing = 20;
    GameScreen.letterGap = 2;
    GameScreen.rowGap = 7;
    // Default rows, replaced whenever setScreenState('b') runs.
    GameScreen.rowLengths = new int[] { 8, 10 };
    GameScreen.bobDirection = 1;
    GameScreen.bobOffset = 0;
    // positionSprite moves the letter sprites in steps of this, so 11 steps cross the screen
    // width.
    titleMargin = GameCanvas.screenWidth / 11;
    labelSpacing = GameScreen.lineGap * 3 / 2 + 14;
    pendingScore = 0;
    cursorOrder = new int[] { 0, 1, 4, 3, 2, 5 };
    orbitX = GameCanvas.screenWidth * 3 / 10;
    orbitY = GameCanvas.screenHeight * 3 / 10;
    orbitXs = new int[] { GameCanvas.centerX + GameScreen.orbitX, GameCanvas.centerX + GameScreen.orbitX, GameCanvas.centerX, GameCanvas.centerX - GameScreen.orbitX, GameCanvas.centerX - GameScreen.orbitX, GameCanvas.centerX - GameScreen.orbitX, GameCanvas.centerX, GameCanvas.centerX + GameScreen.orbitX };
    orbitYs = new int[] { GameCanvas.centerY, GameCanvas.centerY - GameScreen.orbitY, GameCanvas.centerY - GameScreen.orbitY, GameCanvas.centerY - GameScreen.orbitY, GameCanvas.centerY, GameCanvas.centerY + GameScreen.orbitY, GameCanvas.centerY + GameScreen.orbitY, GameCanvas.centerY + GameScreen.orbitY };
    GameScreen.growthTable = new int[] { 65536, 73271, 80264, 86695, 92681, 98304, 103621, 108679, 113511, 118146, 122606, 126909, 131072 };
    GameScreen.sineTable = new short[] { 0, 4276, 8480, 12539, 16383, 19947, 23169, 25995, 28377, 30272, 31650, 32486, 32767 };
    GameScreen.cosineTable = new short[] { 32767, 32486, 31650, 30272, 28377, 25995, 23169, 19947, 16383, 12539, 8480, 4276, 0 };
    final short[] easeTable = { 0, 558, 2194, 4798, 8191, 12143, 16383, 20623, 24575, 27968, 30572, 32208, 32767 };
    // The sine table covers a quarter turn in 13 entries, so 12 steps make a quarter turn. That
    // gives 6 for an eighth of a turn, 24 for a half turn, 36 for three quarters and 48 for a full
    // turn.
    quarterTurn = GameScreen.sineTable.length - 1;
    eighthTurn = GameScreen.quarterTurn / 2;
    halfTurn = GameScreen.quarterTurn * 2;
    threeQuarterTurn = GameScreen.quarterTurn * 3;
    fullTurn = GameScreen.quarterTurn * 4;
    // Steps per degree in 15-bit fixed point: (12 << 15) / 90 = 4369, about 0.133 steps.
    stepsPerDegree = (GameScreen.quarterTurn << 15) / 90;
    GameScreen.timerActive = false;
    targetFadeLevel = 0;
    fadeLevel = 0;
    // Target bar heights: none; a fifth of the screen height for each bar; and half the height
    // plus 62.5 pixels, so that the top and bottom bars meet.
    fadeLevels = new int[] { 0, (GameCanvas.screenHeight << 15) / 5, (GameCanvas.screenHeight << 14) + 2048000 };
    imageId = -1;
    iconXs = new int[8];
    iconYs = new int[8];
    // Needs quarterTurn and fullTurn assigned above, because sin and cos read them. Point i lies
    // on the rim of the 28x28 minimap at (2, screenHeight - 31), i eighths of a turn
    // counterclockwise from the right, matching direction8's numbering. (32768 + cos) / 2 maps cos
    // into 0..32767, and fixMul by 28 turns that into 0..27 pixels.
    for (int i = 0; i < 8; ++i) {
      GameScreen.iconXs[i] = fixMul((32768 + cos(GameScreen.eighthTurn * i)) / 2, 28) + 2;
      GameScreen.iconYs[i] = fixMul((32768 - sin(GameScreen.eighthTurn * i)) / 2, 28) - 31 + GameCanvas.screenHeight;
    }
    // The rim points at a quarter turn and at zero give the centre column and row. cos of a
    // quarter turn is 0, so (32768 + 0) / 2 = 16384, fixMul by 28 gives 14 and adding 2 gives 16;
    // the minimap centre is therefore (16, screenHeight - 17).
    baseX = GameScreen.iconXs[2];
    baseY = GameScreen.iconYs[0];
    worldWidths = new int[] { 70, 89, 70, 68 };
    worldHeights = new int[] { 63, 63, 63, 42 };
    blinkPhase = 0;
    blinkStep = 1;
    GameScreen.player = new Player((byte)0, (byte)0, 0);
    worldFlag = -1;
    // A 176 pixel wide screen needs 195 / 20 = 9 blocks, plus one spare, giving 10 blocks and a
    // bufferWidth of 200.
    tileCountX = (GameCanvas.screenWidth + 20 - 1) / 20 + 1;
    bufferWidth = GameScreen.tileCountX * 20;
    tileCountY = (GameCanvas.screenHeight + 14 - 1) / 14 + 1;
    bufferHeight = GameScreen.tileCountY * 14;
    GameScreen.backBuffer = Image.createImage(GameScreen.bufferWidth, GameScreen.bufferHeight);
    GameScreen.backGraphics = GameScreen.backBuffer.getGraphics();
    // Loaded once here; decode returns null on read errors.
    tileData = decode(openResource("/t.bin"));
    tileSpaceY = (GameCanvas.screenHeight << 14) / 14;
    tileSpaceX = (GameCanvas.screenWidth << 14) / 20;
    maxCameraStep = Player.speedLevels[2];
    // With these divisors, the camera lead at full speed is a quarter of the screen. shiftY =
    // screenHeight * step / (step * 14 >> 13) is about (screenHeight << 13) / 14, a quarter of the
    // screen height in world units, and shiftX works the same way with 20.
    maxCameraSpeed = GameScreen.maxCameraStep * 14 >> 13;
    maxCameraRange = GameScreen.maxCameraStep * 20 >> 13;
    skipCameraEase = false;
    worlds = new World[5];
    musicState = -1;
    // Track names passed to Sound, one for each music state 0..5.
    trackNames = new String[] { "0", "1", "2", "3", "4", "5" };
    musicEnabled = false;
    GameScreen.emptyBytes = new byte[0];
    GameScreen.emptyRecords = new byte[0][];
    // With a 208 pixel screen and rowHeight 14: (208 - 154) / 2 = 27, so footerY is 27 + 126 =
    // 153.
    headerY = (GameCanvas.screenHeight - 11 * GameScreen.rowHeight) / 2;
    footerY = GameScreen.headerY + 9 * GameScreen.rowHeight;
  }
  
  public static void updateBlinkOffset() {
    // The HUD's bonus band is 16 pixels tall while Player.hasBonus() is true and empty otherwise.
    GameScreen.blinkOffset = (Player.hasBonus() ? 16 : 0);
  }
  
  /**
   * Loads the title from group 'D' and an optional speaker name from group 'N', then wraps the
   * first page. needsConfirm selects state 'y', and timed closes the dialog after 5 seconds. The
   * key is reset so that the press which opened the dialog does not page it.
   */
  public static void showDialog(final int textIndex, final int nameIndex, final boolean needsConfirm, final boolean timed, final boolean stopPlayer) {
    if (GameScreen.player != null && stopPlayer) {
      GameScreen.player.stop();
    }
    GameScreen.title = getText('D', textIndex);
    GameScreen.subtitle = ((nameIndex == -1) ? null : getText('N', nameIndex));
    // An empty text falls back to entry 10 + nameIndex; with no speaker (nameIndex -1) that is
    // entry 9.
    if (GameScreen.title.equals("")) {
      GameScreen.title = getText('D', 10 + nameIndex);
    }
    GameScreen.speaker = nameIndex;
    // The wrap width leaves 4 pixels of padding on each side of the panel.
    scrollText(GameScreen.title, GameScreen.dialogLines, GameScreen.titleRect[2] - 8, 0);
    GameScreen.screenState = (needsConfirm ? 'y' : 'd');
    if (timed) {
      startTimer(5);
    }
    GameCanvas.resetKey();
  }
  
  /**
   * Runs once per iteration while a dialog shows. A timed dialog closes unconfirmed when its timer
   * expires; otherwise only the first frame of a key press is acted on.
   */
  private static void updateDialog() {
    if (timerExpired()) {
      closeDialog(false);
      return;
    }
    if (GameCanvas.keyHold != 1 || GameCanvas.keyAction == -1) {
      return;
    }
    // True once the page end reaches the end of the text, meaning the last page shows.
    final boolean atEnd = GameScreen.dialogLines[3] == GameScreen.title.length();
    final boolean confirmed = GameCanvas.keyAction == 10 || GameCanvas.keyAction == 5;
    final boolean back = GameCanvas.keyAction == 11;
    // Back closes a plain 'd' dialog at once; in a 'y' dialog, back only counts on the last page.
    if (GameScreen.screenState != 'y' && back) {
      closeDialog(false);
      return;
    }
    if (GameCanvas.keyAction == 2) {
      // Up goes back one page: the negative target makes scrollText look for the page that ends
      // where the current one starts.
      if (GameScreen.dialogLines[0] != 0) {
        scrollText(GameScreen.title, GameScreen.dialogLines, GameScreen.titleRect[2] - 8, -GameScreen.dialogLines[0]);
      }
      return;
    }
    // Down pages forward, and any key on the last page tries to close. A 'y' dialog closes only on
    // confirm (passed on as true) or on back (passed on as false).
    if (GameCanvas.keyAction == 8 || (GameCanvas.keyAction != -1 && atEnd)) {
      if (atEnd) {
        if (GameScreen.screenState != 'y' || confirmed || back) {
          closeDialog(confirmed);
        }
        return;
      }
      scrollText(GameScreen.title, GameScreen.dialogLines, GameScreen.titleRect[2] - 8, GameScreen.dialogLines[3]);
    }
  }
  
  /**
   * Stops the timer and returns to play before Missions.resume hears whether the dialog was
   * confirmed, then clears the key and any dialog markers.
   */
  private static void closeDialog(final boolean confirmed) {
    GameScreen.timerActive = false;
    GameScreen.screenState = 'p';
    Missions.resume(confirmed);
    GameCanvas.resetKey();
    Player.markers = null;
  }
  
  /**
   * Menus 'G' and 'M' show the music switch in option slot 0, so its position is set from
   * musicEnabled.
   */
  private static void syncMusicOption() {
    if (GameScreen.currentKind == 'G' || GameScreen.currentKind == 'M') {
      setMusicOption(GameScreen.scrollPositions, 0);
    }
  }
  
  /**
   * Applies the action for a chosen menu item id and returns the kind of menu to show next. ' '
   * closes all menus, and returning currentKind keeps the current menu, since selectMenuItem only
   * calls openMenu on a change.
   */
  private static char handleMenuItem(final int itemId) {
    // Ids 48..78 start mission id - 47 directly, with a fresh score: 55 starts mission 8, which
    // gets car level 2 because it is above 4 and at most 12.
    if (itemId > 47 && itemId <= 78) {
      GameScreen.score = 0;
      GameScreen.savedScore = 0;
      GameScreen.countedPoints = 0;
      // Missions are loaded empty and reset before enterWorld, and the chosen mission is triggered
      // last.
      Missions.load(null);
      Missions.reset();
      final short mission;
      if ((mission = (short)(itemId - 47)) <= 4) {
        GameScreen.carLevel = 1;
      }
      else if (mission <= 12) {
        GameScreen.carLevel = 2;
      }
      else {
        GameScreen.carLevel = 3;
      }
      GameScreen.worldIndex = 0;
      GameScreen.previousWorld = 0;
      enterWorld();
      // Mode 6 selects fade level 2 and, through bit 4, applies it at once.
      setFade(6);
      GameScreen.bonusActive = (mission >= 9);
      Missions.trigger(6, mission);
      return ' ';
    }
    switch (itemId) {
      case 7: {
        // With a saved game present, a new game first goes through menu 'Z'; item 46 there clears
        // the save and starts.
        if (hasSavedGame()) {
          return 'Z';
        }
        newGame();
        return ' ';
      }
      case 8: {
        continueGame();
        return ' ';
      }
      case 9: {
        return 'U';
      }
      case 10: {
        // Opens the stats screen on area 0 and closes the menu.
        GameScreen.menuSelection = 0;
        GameScreen.screenState = 'h';
        return ' ';
      }
      case 11: {
        // Steps the option on the cursor row before returning to menu 'M'.
        changeOption(1);
        return 'M';
      }
      case 14: {
        openHelp();
        return ' ';
      }
      case 15: {
        openCredits('z');
        return ' ';
      }
      case 16: {
        openCredits('x');
        return ' ';
      }
      case 17: {
        return 'R';
      }
      case 18: {
        // While Missions.state is not 6 and the current mission is not 0, starts a scene chosen by
        // mission (23 for missions 7 and 14, 34 for 31, and 22 otherwise) instead of returning to
        // the main menu.
        if (Missions.state != 6 && Missions.current != 0) {
          int sceneId;
          switch (Missions.current) {
            case 7:
            case 14: {
              sceneId = 23;
              break;
            }
            case 31: {
              sceneId = 34;
              break;
            }
            default: {
              sceneId = 22;
              break;
            }
          }
          Missions.startScene(sceneId);
          return ' ';
        }
        return 'M';
      }
      case 19:
      case 21: {
        Missions.startScene(21);
        return ' ';
      }
      case 20: {
        return 'G';
      }
      case 22: {
        return 'M';
      }
      case 23: {
        // 'q' makes run leave its loop and quit; the menu kind is returned unchanged.
        GameScreen.screenState = 'q';
        return GameScreen.currentKind;
      }
      case 24: {
        return ' ';
      }
      case 25: {
        // Empties record 3 on storage. In memory, only a played mark is kept: non-zero rank bytes
        // become 4, which rankScore scores as 0, and the pickup bytes become 0.
        writeRecord(GameScreen.emptyRecords, 3);
        for (int i = 0; i < GameScreen.saveRecords.length; ++i) {
          for (int j = 0; j < GameScreen.saveRecords[i].length; ++j) {
            GameScreen.saveRecords[i][j] = ((j == 0 && GameScreen.saveRecords[i][j] != 0) ? (byte)4 : (byte)0);
          }
        }
        return ' ';
      }
      case 26: {
        setMusicEnabled(false);
        return 'M';
      }
      case 27: {
        setMusicEnabled(true);
        return 'M';
      }
      case 28: {
        return 'M';
      }
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34: {
        // Area items 29..34 pick the area for menu 'X' through cursorOrder.
        GameScreen.menuSelection = GameScreen.cursorOrder[itemId - 29];
        return 'X';
      }
      case 36: {
        return 'G';
      }
      case 37: {
        return 'M';
      }
      case 38:
      case 39: {
        // Returns to play with music resumed.
        resumeMusic();
        GameScreen.screenState = 'p';
        return ' ';
      }
      case 40: {
        changeOption(1);
        return 'G';
      }
      case 43: {
        return 'Q';
      }
      case 44: {
        return 'V';
      }
      case 45: {
        return 'M';
      }
      case 46: {
        // Starts over after clearing the saved game.
        clearSave();
        newGame();
        return ' ';
      }
      case 47: {
        return 'U';
      }
      default: {
        return GameScreen.currentKind;
      }
    }
  }
  
  /**
   * Both backgrounds use the same fill colour; fillCursor uses a different one for the selected
   * row.
   */
  private static void fillListBackground(final Graphics graphics, final int x, final int y, final int width, final int height) {
    graphics.setColor(16777195);
    graphics.fillRect(x, y, width, height);
  }
  
  private static void fillTitleBackground(final Graphics graphics, final int x, final int y, final int width, final int height) {
    graphics.setColor(16777195);
    graphics.fillRect(x, y, width, height);
  }
  
  private static void fillCursor(final Graphics graphics, final int x, final int y, final int width, final int height) {
    graphics.setColor(16721960);
    graphics.fillRect(x, y, width, height);
  }
  
  /**
   * Order matters: text loads before anything calls getText, image 30 is fetched before the
   * loading screen draws it, and saveRecords is filled before any menu reads it.
   */
  public static void init() {
    GameCanvas.requestRepaint();
    loadText();
    GameCanvas.setLogoPath("/l1");
    GameCanvas.requestRepaint();
    final long logoStart = System.currentTimeMillis();
    // Busy-waits for two seconds so the logo stays up; nothing else runs on this thread meanwhile.
    while (System.currentTimeMillis() < logoStart + 2000L) {}
    Sprite.getImage(30);
    GameScreen.screenState = 'n';
    final byte[][] progress;
    // A store with no records gives null and a cleared slot gives emptyRecords. Either means no
    // progress, so three zero bytes are used instead.
    GameScreen.saveBytes = ((progress = readRecord(2)) != null && progress != GameScreen.emptyRecords) ? progress[0] : new byte[3];
    GameScreen.saveRecords = readRecord(3);
    // Any table that does not have exactly 32 rows is replaced, so every mission index 0..31 has a
    // three-byte row.
    if (GameScreen.saveRecords == null || GameScreen.saveRecords == GameScreen.emptyRecords || GameScreen.saveRecords.length != 32) {
      GameScreen.saveRecords = new byte[32][];
      for (int i = 0; i < 32; ++i) {
        GameScreen.saveRecords[i] = new byte[3];
      }
    }
    loadWorlds();
  }
  
  /**
   * Loops until screenState becomes 'q', then quits. Each iteration handles one of loading, the
   * pause overlay, menu input or the current state, then requests a repaint. Exceptions inside an
   * iteration are swallowed, so the loop continues after a failing update.
   */
  public static void run() {
    GameScreen.lastTime = System.currentTimeMillis();
    GameScreen.currentTime = GameScreen.lastTime;
    while (GameScreen.screenState != 'q') {
      try {
        // One loading step per iteration, then continue, so no game logic runs until loadStep
        // reaches 41.
        if (GameScreen.loadStep < 41) {
          if (GameScreen.loadStep < 35) {
            Sprite.getImage(GameScreen.loadStep);
          }
          else if (GameScreen.sound == null) {
            GameScreen.sound = new Sound(GameScreen.trackNames);
          }
          if (++GameScreen.loadStep == 41) {
            openMenu('S');
          }
          GameCanvas.requestRepaint();
          continue;
        }
        // A pause stops the music and switches to the overlay; the flag is cleared so this runs
        // once per pause.
        if (GameCanvas.paused) {
          pauseMusic();
          GameCanvas.paused = false;
          GameScreen.transitioning = true;
          Thread.yield();
        }
        if (GameScreen.transitioning) {
          // In play outside the game menu, the key state is replaced with action 11, the back
          // action, for the play handler to see, and the overlay ends at once.
          if (GameScreen.screenState == 'p') {
            if (GameScreen.currentKind != 'G') {
              GameCanvas.resetKey();
              GameCanvas.keyAction = 11;
            }
            GameScreen.transitioning = false;
          }
          else if (!GameScreen.textLoaded) {
            GameScreen.transitioning = false;
          }
          else {
            // Outside play, the overlay waits for action 10, which resumes the music.
            if (GameCanvas.keyAction == 10) {
              GameScreen.transitioning = false;
              resumeMusic();
              GameCanvas.resetKey();
            }
            Thread.yield();
          }
          GameCanvas.requestRepaint();
          continue;
        }
        // Elapsed time is clamped to 0..1000 ms. On a longer stall the clocks are moved forward so
        // that at most one second of work is owed.
        GameScreen.elapsedMillis = (int)(System.currentTimeMillis() - GameScreen.currentTime);
        if (GameScreen.elapsedMillis > 1000) {
          GameScreen.elapsedMillis = 1000;
          GameScreen.lastTime = System.currentTimeMillis();
          GameScreen.currentTime = GameScreen.lastTime - GameScreen.elapsedMillis;
        }
        if (GameScreen.elapsedMillis < 0) {
          GameScreen.elapsedMillis = 0;
        }
        GameScreen.currentTime += GameScreen.elapsedMillis;
        if (GameScreen.currentKind != ' ') {
          updateMenu();
        }
        else {
          // Back cancels a running mission, except during the world intro or while a fade is still
          // moving.
          if (Missions.isRunning() && GameCanvas.keyAction == 11 && GameScreen.screenState != 'l' && GameScreen.fadeLevel == GameScreen.targetFadeLevel) {
            Missions.cancel();
          }
          switch (GameScreen.screenState) {
            case 'a': {
              updateResults();
              break;
            }
            case 'b': {
              updateCelebration();
              break;
            }
            case 'd':
            case 'y': {
              updateDialog();
              break;
            }
            case 'h': {
              updateStats();
              break;
            }
            case 'i': {
              updateHelp();
              break;
            }
            case 'l': {
              // When the intro timer runs out, the new world is entered; a current mission whose
              // first data byte is 6 is then finished and scene 19 starts.
              if (timerExpired()) {
                enterWorld();
                if (Missions.current != -1 && Missions.data[Missions.current * Missions.stride] == 6) {
                  Missions.finish();
                  Missions.startScene(19);
                }
              }
              break;
            }
            case 'o': {
              updateSummary();
              break;
            }
            case 'p': {
              int steps;
              // Play advances in steps of 62 ms, at most three per iteration, each passing at most
              // 62 to updateGame and bumping keyHold and tickCount. With 100 ms owed, the steps
              // get 62 and 38 but lastTime moves by 124, so the next iteration starts 24 ms in
              // debt.
              for (steps = 0; GameScreen.lastTime < GameScreen.currentTime && steps < 3; ++steps) {
                if (GameCanvas.keyAction == 11 && GameCanvas.keyHold == 1 && !Missions.isRunning()) {
                  // Back opens the game menu when no mission is running, and stepping stops for
                  // this iteration.
                  openMenu('G');
                  break;
                }
                int delta;
                if ((delta = (int)(GameScreen.currentTime - GameScreen.lastTime)) > 62) {
                  delta = 62;
                }
                updateGame(delta);
                GameScreen.lastTime += 62L;
                ++GameCanvas.keyHold;
                ++GameScreen.tickCount;
              }
              // After three steps any remaining backlog is dropped, so slow frames do not pile up
              // work.
              if (steps == 3) {
                GameScreen.lastTime = GameScreen.currentTime;
              }
              break;
            }
            case 'x':
            case 'z': {
              updateCredits();
              break;
            }
            default: {
              break;
            }
          }
        }
        GameCanvas.requestRepaint();
        ++GameScreen.frameCount;
        // Outside active play, iterations are paced to about 124 ms plus the fixed 10 ms sleep,
        // and keyHold counts iterations instead of steps.
        if (GameScreen.screenState != 'p' || GameScreen.currentKind != ' ') {
          ++GameCanvas.keyHold;
          GameScreen.lastTime = GameScreen.currentTime;
          if (GameScreen.elapsedMillis < 124) {
            try {
              Thread.sleep(124 - GameScreen.elapsedMillis);
            }
            catch (Exception ex) {}
          }
        }
        Thread.sleep(10L);
      }
      catch (Exception ex2) {}
    }
    Main.quit();
    GameScreen.instance = null;
  }
  
  private static void clearScreen(final Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }
  
  /**
   * Draws the bar outline and fill until loading ends, then image 30 centred at the top. On
   * screens shorter than 208 pixels the image is raised by half the difference: a 176 pixel screen
   * draws it at y -16.
   */
  private static void paintLoading(final Graphics graphics) {
    clearScreen(graphics);
    graphics.setColor(13512503);
    if (GameScreen.loadStep != 41) {
      graphics.drawRect(GameScreen.barX - 2, GameScreen.barY - 2, GameScreen.barWidth + 4, 6);
      graphics.drawRect(GameScreen.barX, GameScreen.barY, GameScreen.barWidth, 2);
      graphics.fillRect(GameScreen.barX, GameScreen.barY, GameScreen.barWidth * GameScreen.loadStep / 41, 2);
    }
    int top = 0;
    if (GameCanvas.screenHeight < 208) {
      top = -(208 - GameCanvas.screenHeight) / 2;
    }
    graphics.drawImage(Sprite.getImage(30), GameCanvas.screenWidth / 2, top, Graphics.TOP | Graphics.HCENTER);
  }
  
  /**
   * Draws the screen for screenState, then overlays the mission warning, the open menu and the
   * pause band in that order, so the pause band ends up on top.
   */
  public static void paint(final Graphics graphics) {
    graphics.setFont(GameScreen.font);
    switch (GameScreen.screenState) {
      case ' ': {
        GameCanvas.drawLogo(graphics);
        break;
      }
      case 'a': {
        paintResults(graphics);
        break;
      }
      case 'b': {
        paintCelebration(graphics);
        break;
      }
      case 'd':
      case 'y': {
        paintDialog(graphics);
        break;
      }
      case 'h': {
        paintStats(graphics);
        break;
      }
      case 'i': {
        paintHelp(graphics);
        break;
      }
      case 'l': {
        // World intro: a black screen, image 3 centred, and two lines of group 'L' text for the
        // world below it.
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(Sprite.getImage(3), GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
        drawColoredText(graphics, getText('L', GameScreen.worldIndex), GameCanvas.centerX, GameCanvas.centerY + 40 + 1, Graphics.TOP | Graphics.HCENTER, 2);
        drawColoredText(graphics, getText('L', GameScreen.worldIndex + 10), GameCanvas.centerX, GameCanvas.centerY + 40 + GameScreen.font.getHeight(), Graphics.TOP | Graphics.HCENTER, 2);
        break;
      }
      case 'n': {
        paintLoading(graphics);
        break;
      }
      case 'o': {
        // Counts countedTotal up to totalPoints by 8 plus a quarter of what is left, so 400
        // remaining moves 108. revealStep is held near 11 until the count ends, then climbs to 20, revealing the
        // panel's later parts.
        final int step = 8 + (GameScreen.totalPoints - GameScreen.countedTotal) / 4;
        if (GameScreen.revealStep < 20) {
          ++GameScreen.revealStep;
        }
        if (GameScreen.revealStep > 10 && GameScreen.countedTotal < GameScreen.totalPoints) {
          if (GameScreen.countedTotal + step > GameScreen.totalPoints) {
            GameScreen.countedTotal = GameScreen.totalPoints;
          }
          else {
            GameScreen.countedTotal += step;
          }
          if (GameScreen.countedTotal != GameScreen.totalPoints) {
            --GameScreen.revealStep;
          }
        }
        paintResultPanel(graphics, getText('S', 9), "", true, GameScreen.totalCollected, GameScreen.totalAvailable, GameScreen.countedTotal, GameScreen.summaryMedal);
        break;
      }
      case 'p': {
        paintWorld(graphics);
        break;
      }
      case 's': {
        // The overlay's timer is checked here in paint. On expiry the previous state returns,
        // Missions.refresh runs, and nothing is drawn in this paint.
        if (timerExpired()) {
          GameScreen.screenState = GameScreen.returnScreenState;
          Missions.refresh();
          break;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (GameScreen.imageId != -1) {
          graphics.drawImage(Sprite.getImage(GameScreen.imageId), GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
          if (GameScreen.imageId == 32) {
            drawColoredText(graphics, getText('M', 47), GameCanvas.centerX, GameCanvas.screenHeight * 3 / 4, Graphics.TOP | Graphics.HCENTER, 2);
          }
        }
        // Message text from showMessage shows only while a mission is running.
        if (Missions.isRunning() && GameScreen.messageId != -1) {
          paintBox(graphics, GameScreen.messageRect, 1);
          drawLines(graphics, getText('D', GameScreen.messageId), GameScreen.messageLines, (GameScreen.messageRect[0] + GameScreen.messageRect[2]) / 2 + 4, GameScreen.messageRect[1], 1, Graphics.TOP | Graphics.HCENTER);
        }
        break;
      }
      case 'x':
      case 'z': {
        paintCredits(graphics);
        break;
      }
      default: {
        break;
      }
    }
    // Warning text 'C' 0 sits at the bottom right, drawn four times in black one pixel off on each
    // diagonal and then in red. It shows only when no fade is moving and the world intro is not
    // up.
    if (Missions.isRunning() && Missions.isWarning() && GameScreen.screenState != 'l' && GameScreen.fadeLevel == GameScreen.targetFadeLevel) {
      final String warning = getText('C', 0);
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      final int warningWidth = GameScreen.font.stringWidth(warning);
      final int x = GameCanvas.screenWidth - warningWidth - 4;
      final int y = GameCanvas.screenHeight - GameScreen.font.getHeight();
      graphics.setColor(0);
      graphics.drawString(warning, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(warning, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(warning, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(warning, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(255, 0, 0);
      graphics.drawString(warning, x, y, Graphics.TOP | Graphics.LEFT);
    }
    if (GameScreen.currentKind != ' ') {
      paintMenu(graphics);
    }
    // Pause band: a black strip across the middle holding text 'M' 38, black 22 pixel bars at the
    // top and bottom, and diagonal stripes between them.
    if (GameScreen.transitioning) {
      final int bandHeight = GameScreen.font.getHeight() + 4;
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      final int bandY = (GameCanvas.screenHeight - bandHeight) / 2;
      graphics.setColor(0);
      graphics.fillRect(0, bandY, GameCanvas.screenWidth, bandHeight);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, 22);
      graphics.fillRect(0, GameCanvas.screenHeight - 22, GameCanvas.screenWidth, 22);
      paintStripes(graphics, 0, 22, GameCanvas.screenWidth, GameCanvas.screenHeight - 22);
      graphics.setColor(251, 254, 163);
      graphics.drawString(getText('M', 38), GameCanvas.centerX, bandY + 2, Graphics.TOP | Graphics.HCENTER);
      paintSoftKeys(graphics, false);
    }
  }
  
  private static void paintStripes(final Graphics graphics, final int left, final int top, final int right, final int bottom) {
    final int shift = ((right + bottom - left - top) % 2 == 0) ? -1 : 0;
    graphics.setColor(0);
    for (int offset = 0; offset < Math.max(right - left, bottom - top) + 2; offset += 2) {
      graphics.drawLine(left, top + offset, left + offset, top);
      if (offset < Math.min(right - left, bottom - top)) {
        graphics.drawLine(right + shift, bottom - offset + 1, right - offset + shift, bottom + 1);
      }
    }
  }
  
  /**
   * Ends an 's' overlay early and restores the previous state without calling Missions.refresh,
   * unlike the timed end in paint.
   */
  public static void closeMessage() {
    if (GameScreen.screenState == 's') {
      GameScreen.timerActive = false;
      GameScreen.screenState = GameScreen.returnScreenState;
    }
  }
  
  /**
   * Runs the item and reopens a menu only when the kind changes; the key is reset either way so
   * the same press is not handled again.
   */
  private static void selectMenuItem(final int itemId) {
    final char next;
    if ((next = handleMenuItem(itemId)) != GameScreen.currentKind) {
      openMenu(next);
    }
    GameCanvas.resetKey();
  }
  
  /**
   * Reads game_menu.bin as a sequence of sections: a kind byte, a length number, then that many
   * bytes. Sections of another kind are skipped by their length, and reaching the end throws
   * IOException. The matching section's length is read and ignored, then come a row count and, for
   * each row, a count followed by that many numbers.
   */
  private static int[][] loadMenu(final char kind) throws IOException {
    final InputStream stream = openResource("game_menu.bin");
    int read;
    while ((char)(read = stream.read()) != kind) {
      if (read == -1) {
        stream.close();
        throw new IOException();
      }
      final int skip = readNumber(stream);
      for (int i = 0; i < skip; ++i) {
        stream.read();
      }
    }
    readNumber(stream);
    final int count;
    int[][] items = new int[count = readNumber(stream)][];
    for (int i = 0; i < count; ++i) {
      final int length = readNumber(stream);
      items[i] = new int[length];
      for (int j = 0; j < length; ++j) {
        items[i][j] = readNumber(stream);
      }
    }
    stream.close();
    // Menu 'M' drops item 16 after loading.
    if (kind == 'M') {
      items = removeItem(items, 16);
    }
    return items;
  }
  
  /**
   * Returns a copy without the rows whose first id is itemId. The result has one slot fewer, so
   * the id must appear exactly once.
   */
  private static int[][] removeItem(final int[][] items, final int itemId) {
    final int length;
    final int[][] result = new int[(length = items.length) - 1][];
    int next = 0;
    for (int i = 0; i < length; ++i) {
      if (items[i][0] != itemId) {
        result[next++] = items[i];
      }
    }
    return result;
  }
  
  // One byte below 128, otherwise a signed 15-bit value in two bytes.
  private static int readNumber(final InputStream stream) throws IOException {
    final int read;
    if ((read = stream.read()) == -1) {
      throw new IOException();
    }
    if (read < 128) {
      return read;
    }
    int value;
    // For example, bytes 0xC0 0x05 give 0x4005; bit 0x4000 is set, so the high bits are filled in
    // and the result is -16379.
    if ((value = ((read & 0x7F) << 8 | stream.read())) == -1) {
      throw new IOException();
    }
    if ((value & 0x4000) != 0) {
      value = 0xFFFF8000 | value;
    }
    return value;
  }
  
  /**
   * Wraps the heading into at most four lines, 14 pixels narrower than the screen, and trims the
   * unused entries.
   */
  private static void layoutMenuTitle() {
    final String heading = getText('M', GameScreen.menuItems[0][0]);
    GameScreen.titleLines = new int[5];
    scrollText(heading, GameScreen.titleLines, GameCanvas.screenWidth - 6 - 8, 0);
    GameScreen.titleLines = trimLines(GameScreen.titleLines);
  }
  
  /**
   * Counts the non-empty rows to size scrollPositions, but numbers slots only for rows with
   * options. It then puts the cursor on row 1, or on row 2 in the main menu when a saved game
   * exists, and resets every option to 0.
   */
  private static void resetMenuCursor() {
    int count = 0;
    for (int i = 1; i < GameScreen.menuItems.length; ++i) {
      if (GameScreen.menuItems[i].length > 0) {
        ++count;
      }
    }
    GameScreen.menuRowSlots = new int[GameScreen.menuItems.length];
    int slot = 0;
    for (int j = 1; j < GameScreen.menuItems.length; ++j) {
      if (GameScreen.menuItems[j].length > 1) {
        GameScreen.menuRowSlots[j] = slot++;
      }
    }
    GameScreen.cursorRow = 1;
    if (GameScreen.currentKind == 'M' && hasSavedGame()) {
      GameScreen.cursorRow = 2;
    }
    GameScreen.cursorTop = 1;
    GameScreen.scrollPositions = new int[count];
    for (int k = 0; k < count; ++k) {
      GameScreen.scrollPositions[k] = 0;
    }
  }
  
  /**
   * ' ' only closes menus. Other kinds are loaded and filtered, and only then does currentKind
   * change; if loading fails, the previous menu and kind stay. 'M' also starts track 0, 'G' pauses
   * music, and 'M', 'U' and 'X' put state 'n' behind the menu.
   */
  public static void openMenu(final char kind) {
    GameCanvas.resetKey();
    if (kind == ' ') {
      GameScreen.currentKind = kind;
      return;
    }
    if (kind == 'M') {
      playMusic(0);
      GameScreen.screenState = 'n';
    }
    try {
      setMenuItems(loadMenu(kind));
      switch (kind) {
        case 'G': {
          pauseMusic();
          filterGameMenu();
          break;
        }
        case 'M': {
          filterMainMenu();
          break;
        }
        case 'U': {
          GameScreen.screenState = 'n';
          filterAreaMenu();
          break;
        }
        case 'X': {
          GameScreen.screenState = 'n';
          buildAreaRecordMenu();
          break;
        }
        default: {
          break;
        }
      }
    }
    catch (IOException ex) {
      return;
    }
    // currentKind must be set before resetMenuCursor, which checks for 'M', and syncMusicOption
    // must come after it, because resetMenuCursor recreates scrollPositions.
    GameScreen.currentKind = kind;
    resetMenuCursor();
    layoutMenuTitle();
    syncMusicOption();
  }
  
  /**
   * Confirm (actions 5 and 10) acts only on the first frame of a press. Other keys act on odd hold
   * counts except 3, so a held key repeats on frames 1, 5, 7, 9 and so on.
   */
  private static void updateMenu() {
    final int key = GameCanvas.keyAction;
    final int hold = GameCanvas.keyHold;
    if ((key == 5 || key == 10) && hold != 1) {
      return;
    }
    if (hold % 2 != 1 || hold == 3) {
      return;
    }
    if (key == 5 || key == 10) {
      selectMenuItem(GameScreen.menuItems[GameScreen.cursorRow][0]);
    }
    // Back runs the heading id as an action, except in a one-row menu whose only item is the
    // heading itself.
    if (key == 11 && (GameScreen.menuItems.length > 2 || GameScreen.menuItems[1].length > 1 || GameScreen.menuItems[0][0] != GameScreen.menuItems[1][0])) {
      selectMenuItem(GameScreen.menuItems[0][0]);
    }
    // A one-row menu without options has nothing to move or change.
    if (GameScreen.menuItems.length == 2 && GameScreen.menuItems[1].length == 1) {
      return;
    }
    switch (key) {
      case 2: {
        --GameScreen.cursorRow;
        --GameScreen.cursorTop;
        if (GameScreen.cursorTop < 1) {
          GameScreen.cursorTop = 1;
        }
        // Moving up past row 1 wraps to the last row, with the cursor in the last visible slot, at
        // most 7.
        if (GameScreen.cursorRow < 1) {
          GameScreen.cursorRow = GameScreen.menuItems.length - 1;
          GameScreen.cursorTop = GameScreen.cursorRow;
          if (GameScreen.cursorTop > 7) {
            GameScreen.cursorTop = 7;
          }
        }
        // Item 35 marks a locked row that the cursor skips.
        if (GameScreen.menuItems[GameScreen.cursorRow][0] == 35) {
          // Calls itself with the same key and hold to move one more row past a row with id 35.
          updateMenu();
          return;
        }
        break;
      }
      case 4: {
        // Left steps the option back and returns; right steps it forward.
        changeOption(-1);
        return;
      }
      case 6: {
        changeOption(1);
        break;
      }
      case 8: {
        ++GameScreen.cursorRow;
        ++GameScreen.cursorTop;
        if (GameScreen.cursorTop > 7) {
          GameScreen.cursorTop = 7;
        }
        // Moving down past the last row wraps to row 1 at the top of the window.
        if (GameScreen.cursorRow >= GameScreen.menuItems.length) {
          GameScreen.cursorRow = 1;
          GameScreen.cursorTop = 1;
        }
        if (GameScreen.menuItems[GameScreen.cursorRow][0] == 35) {
          updateMenu();
          return;
        }
        break;
      }
      default: {
        break;
      }
    }
  }
  
  /**
   * Steps the cursor row's option and wraps it within 0..length - 2: on a row with two options,
   * position 1 stepped by +1 goes to 0. Slot 0 also switches music, turning it on at position 0.
   */
  private static void changeOption(final int delta) {
    if (GameScreen.menuItems[GameScreen.cursorRow].length <= 1) {
      return;
    }
    final int slot = GameScreen.menuRowSlots[GameScreen.cursorRow];
    GameScreen.scrollPositions[slot] += delta;
    final int last = GameScreen.menuItems[GameScreen.cursorRow].length - 2;
    if (GameScreen.scrollPositions[slot] < 0) {
      GameScreen.scrollPositions[slot] = last;
    }
    if (GameScreen.scrollPositions[slot] > last) {
      GameScreen.scrollPositions[slot] = 0;
    }
    if (slot == 0) {
      setMusicEnabled(GameScreen.scrollPositions[slot] == 0);
    }
  }
  
  /**
   * Picks a layout by menu kind: icons for 'U', records for 'X', a scrolling list for 'L' and 'M',
   * a bottom strip for 'S', 'R', 'Z' and 'H', a message box for a one-row menu without options,
   * and a framed list with a title box otherwise.
   */
  private static void paintMenu(final Graphics graphics) {
    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    if (GameScreen.currentKind == 'U') {
      clearScreen(graphics);
      final int top = (GameCanvas.screenHeight - GameScreen.panelTotalHeight) / 2;
      drawColoredText(graphics, getText('M', GameScreen.menuItems[0][0]), GameCanvas.centerX, top, Graphics.TOP | Graphics.HCENTER, 2);
      int y = top + (GameScreen.fontHeight + 20);
      for (int row = 1; row < GameScreen.menuItems.length; ++row) {
        final boolean selected = row == GameScreen.cursorRow;
        if (selected) {
          graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          graphics.setColor(706780);
          graphics.fillRect(GameScreen.iconLeftX - 2, y - 2, 24, 24);
        }
        // Area items 29..34 map to icon sprites 268..273.
        Sprite.draw(graphics, 268 + GameScreen.menuItems[row][0] - 29, GameScreen.iconLeftX, y, 0);
        drawColoredText(graphics, getText('M', GameScreen.menuItems[row][0]), GameCanvas.centerX + 15, y + GameScreen.iconOffset, Graphics.TOP | Graphics.HCENTER, selected ? 2 : 1);
        y += 25;
      }
      paintSoftKeys(graphics, true);
      return;
    }
    if (GameScreen.currentKind == 'X') {
      clearScreen(graphics);
      final int top = (GameCanvas.screenHeight - GameScreen.panelTotalHeight) / 2;
      // Applying cursorOrder again recovers the item id that was chosen in menu 'U'.
      final int areaItem = 29 + GameScreen.cursorOrder[GameScreen.menuSelection];
      Sprite.draw(graphics, 268 + areaItem - 29, GameScreen.iconLeftX - 10, top, 0);
      drawColoredText(graphics, getText('M', 28), GameCanvas.centerX, top, Graphics.TOP | Graphics.HCENTER, 2);
      int y = top + GameScreen.rowHeight;
      drawColoredText(graphics, getText('M', areaItem), GameCanvas.centerX, y, Graphics.TOP | Graphics.HCENTER, 2);
      y += 20;
      for (int row = 1; row < GameScreen.menuItems.length; ++row) {
        final boolean selected = row == GameScreen.cursorRow;
        drawColoredText(graphics, getText('M', GameScreen.menuItems[row][0]), GameScreen.iconLeftX - 10, y + GameScreen.iconOffset, Graphics.TOP | Graphics.LEFT, selected ? 2 : 1);
        // The right column shows each row's first option. buildAreaRecordMenu stores points there
        // as negative ids, which getText prints as numbers; locked rows hold -1, which prints as
        // "0".
        drawColoredText(graphics, getText('M', GameScreen.menuItems[row][GameScreen.scrollPositions[0] + 1]), GameScreen.iconRightX + 10, y + GameScreen.iconOffset, Graphics.TOP | Graphics.RIGHT, selected ? 2 : 1);
        y += 20;
      }
      paintSoftKeys(graphics, true);
      return;
    }
    if (GameScreen.currentKind == 'L' || GameScreen.currentKind == 'M') {
      // Starts near the bottom, with fixed corrections for screens shorter than 170 and 208
      // pixels.
      int y = GameCanvas.screenHeight - 10 - 10 + (110 - GameCanvas.centerY - ((GameCanvas.screenHeight < 170) ? (170 - GameCanvas.screenHeight) : 0)) * 5 / 4;
      if (GameCanvas.screenHeight < 208) {
        y -= (208 - GameCanvas.screenHeight) * 2 / 5;
      }
      // The arrow sprites above and below are drawn only when there are at least two items.
      if (GameScreen.menuItems.length > 2) {
        Sprite.draw(graphics, 201, GameCanvas.centerX, y, 0);
      }
      if (GameScreen.menuItems.length < 4) {
        y -= GameScreen.rowHeight / 2 * (4 - GameScreen.menuItems.length);
      }
      // Rows are drawn bottom-up. With more than three items, the rows before, at and after the
      // cursor show, wrapping around, and the middle one is selected: with 6 items and the cursor
      // on row 1, the rows shown top to bottom are 6, 1, 2. With three or fewer, all rows show in
      // order and the cursor row is highlighted.
      for (int row = (GameScreen.menuItems.length <= 4) ? (GameScreen.menuItems.length - 2) : 2; row >= 0; --row) {
        boolean selected = row == 1;
        if (GameScreen.menuItems.length <= 4) {
          selected = (row + 1 == GameScreen.cursorRow);
        }
        y -= GameScreen.rowHeight;
        int item = row + GameScreen.cursorRow - 1;
        if (GameScreen.menuItems.length <= 4) {
          item = row + 1;
        }
        if (item >= GameScreen.menuItems.length) {
          item -= GameScreen.menuItems.length - 1;
        }
        if (item == 0) {
          item = GameScreen.menuItems.length - 1;
        }
        // Rows with options show the label joined with the text of option scrollPositions[0].
        if (GameScreen.menuItems[item].length != 1) {
          drawColoredText(graphics, getText('M', GameScreen.menuItems[item][0]) + getText('M', GameScreen.menuItems[item][GameScreen.scrollPositions[0] + 1]), GameCanvas.centerX, y, Graphics.TOP | Graphics.HCENTER, selected ? 2 : 1);
        }
        else {
          drawColoredText(graphics, getText('M', GameScreen.menuItems[item][0]), GameCanvas.centerX, y, Graphics.TOP | Graphics.HCENTER, selected ? 2 : 1);
        }
      }
      if (GameScreen.menuItems.length < 4) {
        y -= GameScreen.rowHeight / 2 * (4 - GameScreen.menuItems.length);
      }
      if (GameScreen.menuItems.length > 2) {
        y += 2;
        Sprite.draw(graphics, 202, GameCanvas.centerX, y, 0);
      }
      paintSoftKeys(graphics, false);
      return;
    }
    if (GameScreen.currentKind == 'S' || GameScreen.currentKind == 'R' || GameScreen.currentKind == 'Z' || GameScreen.currentKind == 'H') {
      paintBottomMenu(graphics);
      return;
    }
    if (GameScreen.menuItems.length == 2 && GameScreen.menuItems[1].length == 1 && GameScreen.currentKind != 'U') {
      paintMessageBox(graphics);
      return;
    }
    // Each column is as wide as its widest text, plus 22 pixels of padding in total. The wider of
    // the title box and the list box sets the width of both.
    final String heading = getText('M', GameScreen.menuItems[0][0]);
    int labelWidth = 0;
    int valueWidth = 0;
    for (int row = 1; row < GameScreen.menuItems.length; ++row) {
      final int width;
      if ((width = stringWidth(getText('M', GameScreen.menuItems[row][0]))) > labelWidth) {
        labelWidth = width;
      }
      for (int column = 1; column < GameScreen.menuItems[row].length; ++column) {
        final int optionWidth;
        if ((optionWidth = stringWidth(getText('M', GameScreen.menuItems[row][column]))) > valueWidth) {
          valueWidth = optionWidth;
        }
      }
    }
    int titleWidth = getTextWidth(heading, GameScreen.titleLines) + 8;
    final int titleHeight = (GameScreen.titleLines.length - 1) * GameScreen.rowHeight + 8;
    int titleX = (GameCanvas.screenWidth - titleWidth) / 2;
    int visibleRows;
    // At most seven rows show, and cursorTop keeps the window around cursorRow.
    if ((visibleRows = GameScreen.menuItems.length - 1) > 7) {
      visibleRows = 7;
    }
    int boxWidth = labelWidth + valueWidth + 8 + 8 + 6;
    final int boxHeight = GameScreen.rowHeight * visibleRows + 8;
    int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
    // Over the loading backdrop, or in menu 'R', the box sits 17 pixels above the bottom;
    // otherwise the title and box are centred together.
    final int boxY = (GameScreen.screenState != 'n' && GameScreen.currentKind != 'R') ? ((GameCanvas.screenHeight - boxHeight + titleHeight) / 2) : (GameCanvas.screenHeight - 10 - boxHeight - 7);
    if (titleWidth > boxWidth) {
      boxWidth = titleWidth;
      boxX = titleX;
    }
    else {
      titleWidth = boxWidth;
      titleX = boxX;
    }
    final int titleY = boxY - titleHeight;
    // Visible slot row shows menu row firstRow + row.
    final int firstRow = GameScreen.cursorRow - GameScreen.cursorTop;
    final int cursorX = boxX + 4;
    final int cursorY = boxY + 4 + 1 + (GameScreen.cursorTop - 1) * GameScreen.rowHeight;
    final int cursorWidth = boxWidth - 8;
    final int cursorHeight = GameScreen.rowHeight;
    fillListBackground(graphics, boxX, boxY, boxWidth, boxHeight);
    fillTitleBackground(graphics, titleX, titleY, titleWidth, titleHeight);
    graphics.setColor(0);
    graphics.drawLine(boxX, boxY - 1, boxX + boxWidth - 1, boxY - 1);
    paintFrame(graphics, titleX, titleY, boxWidth, titleHeight + boxHeight);
    fillCursor(graphics, cursorX, cursorY - 1, cursorWidth, cursorHeight);
    paintMenuSoftKeys(graphics);
    drawLines(graphics, heading, GameScreen.titleLines, titleX + titleWidth / 2, titleY + 4, 1, Graphics.TOP | Graphics.HCENTER);
    int y = boxY + 4 + 1;
    for (int row = 1; row < visibleRows + 1; ++row) {
      drawText(graphics, getText('M', GameScreen.menuItems[row + firstRow][0]), boxX + 4, y, Graphics.TOP | Graphics.LEFT);
      if (GameScreen.menuItems[row + firstRow].length > 1) {
        final int option = GameScreen.scrollPositions[GameScreen.menuRowSlots[row + firstRow]];
        drawText(graphics, getText('M', GameScreen.menuItems[row + firstRow][option + 1]), boxWidth + boxX - 4, y, Graphics.TOP | Graphics.RIGHT);
      }
      y += GameScreen.rowHeight;
    }
  }
  
  /**
   * Tiles 10 pixel edge sprites around the rectangle, places the last edge piece flush with the
   * far end, then draws the four corner sprites and resets the clip.
   */
  private static void paintFrame(final Graphics graphics, final int x, final int y, final int width, final int height) {
    final int lastTabStop = width - 10 - 4;
    for (int i = 4; i < lastTabStop; i += 10) {
      Sprite.draw(graphics, 194, x + i, y + height, 0);
      Sprite.draw(graphics, 198, x + i, y, 0);
    }
    Sprite.draw(graphics, 198, x + lastTabStop, y, 0);
    Sprite.draw(graphics, 194, x + lastTabStop, y + height, 0);
    final int lastTabStop2 = height - 10;
    for (int j = 0; j < lastTabStop2; j += 10) {
      Sprite.draw(graphics, 192, x + width, y + j, 0);
      Sprite.draw(graphics, 196, x, y + j, 0);
    }
    Sprite.draw(graphics, 192, x + width, y + lastTabStop2, 0);
    Sprite.draw(graphics, 196, x, y + lastTabStop2, 0);
    Sprite.draw(graphics, 193, x + width, y + height, 0);
    Sprite.draw(graphics, 191, x + width, y, 0);
    Sprite.draw(graphics, 197, x, y, 0);
    Sprite.draw(graphics, 195, x, y + height, 0);
    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }
  
  /**
   * Draws a black strip 35 pixels tall at the bottom with a 1 pixel line above it, showing only
   * the heading.
   */
  private static void paintBottomMenu(final Graphics graphics) {
    final String heading = getText('M', GameScreen.menuItems[0][0]);
    graphics.setColor(16777215);
    graphics.fillRect(0, GameCanvas.screenHeight - 35 - 1, GameCanvas.screenWidth, 36);
    graphics.setColor(0);
    graphics.fillRect(0, GameCanvas.screenHeight - 35, GameCanvas.screenWidth, 35);
    drawColoredText(graphics, heading, GameCanvas.centerX, GameCanvas.screenHeight - 35 + 2, Graphics.TOP | Graphics.HCENTER, 2);
    paintMenuSoftKeys(graphics);
  }
  
  private static void paintMessageBox(final Graphics graphics) {
    final String heading;
    final int width = getTextWidth(heading = getText('M', GameScreen.menuItems[0][0]), GameScreen.titleLines) + 8;
    // One rowHeight per line, plus 1 pixel between lines and 8 pixels of padding. The box is
    // centred, or placed near the bottom over the loading backdrop or while quitting.
    final int height = (GameScreen.titleLines.length - 1) * GameScreen.rowHeight + (GameScreen.titleLines.length - 2) * 1 - 1 + 8;
    final int x = (GameCanvas.screenWidth - width) / 2;
    final int y = (GameScreen.screenState != 'n' && GameScreen.screenState != 'q') ? ((GameCanvas.screenHeight - height) / 2) : (GameCanvas.screenHeight - 10 - height - 7);
    fillTitleBackground(graphics, x, y, width, height);
    paintFrame(graphics, x, y, width, height);
    paintMenuSoftKeys(graphics);
    drawLines(graphics, heading, GameScreen.titleLines, x + 4, y + 4, 1, Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * Back shows except in menus 'M' and 'L' and in a one-row menu whose only item is the heading,
   * matching updateMenu's back rule.
   */
  private static void paintMenuSoftKeys(final Graphics graphics) {
    paintSoftKeys(graphics, GameScreen.currentKind != 'M' && GameScreen.currentKind != 'L' && (GameScreen.menuItems.length > 2 || GameScreen.menuItems[1].length > 1 || GameScreen.menuItems[1][0] != GameScreen.menuItems[0][0]));
  }
  
  /**
   * Sprite 206 is always drawn at the bottom left; sprite 207 is drawn at the bottom right only
   * when back applies.
   */
  private static void paintSoftKeys(final Graphics graphics, final boolean showBack) {
    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    Sprite.draw(graphics, 206, 0, GameCanvas.screenHeight, 0);
    if (showBack) {
      Sprite.draw(graphics, 207, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
    }
  }
  
  private static void setMenuItems(final int[][] menuItems) {
    GameScreen.menuItems = menuItems;
  }
  
  /**
   * Drops any previous bundle before loading, and textLoaded stays false if the load throws.
   */
  private static void loadText() {
    try {
      if (GameScreen.textBundle != null) {
        GameScreen.textBundle.table.clear();
        GameScreen.textBundle = null;
        System.gc();
      }
      GameScreen.textBundle = new TextBundle("/text.txt", false);
      GameScreen.textLoaded = true;
    }
    catch (Exception ex) {}
  }
  
  /**
   * Returns entry index of text group kind, or "" when the position is past the end of the group
   * or the entry is null.
   */
  public static String getText(final char kind, final int index) {
    if (index < 0) {
      // A negative index is printed as ~index: ~(-251) gives "250", which is how menus show
      // scores.
      return "" + ~index;
    }
    // Maps the global index onto the position inside the text group.
    int gap = 0;
    // 'L' indexes from 10 up are stored 6 positions earlier, so index 12 reads position 6.
    if (kind == 'L' && index >= 10) {
      gap += 6;
    }
    // For 'D', each threshold passed subtracts a fixed gap. Index 24 passes 10 and 24 for a gap of
    // 14 and reads position 10; index 150 collects a gap of 87 and reads position 63.
    if (kind == 'D') {
      if (index >= 10) {
        gap += 8;
      }
      if (index >= 24) {
        gap += 6;
      }
      if (index >= 40) {
        gap += 15;
      }
      if (index >= 60) {
        gap += 11;
      }
      if (index >= 80) {
        gap += 11;
      }
      if (index >= 100) {
        gap += 12;
      }
      if (index >= 106) {
        ++gap;
      }
      if (index >= 120) {
        gap += 12;
      }
      if (index >= 266) {
        ++gap;
      }
      if (index >= 288) {
        ++gap;
      }
      if (index >= 408) {
        ++gap;
      }
      if (index >= 548) {
        ++gap;
      }
      if (index >= 588) {
        ++gap;
      }
      // Each multiple of 20 from 140 to 620 that index has reached adds 11 more.
      for (int i = 140; i <= 620; i += 20) {
        if (index >= i) {
          gap += 11;
        }
      }
      if (index >= 606) {
        ++gap;
      }
      if (index >= 628) {
        ++gap;
      }
      if (index >= 644) {
        gap += 15;
      }
      if (index >= 647) {
        ++gap;
      }
      if (index >= 1000) {
        gap += 351;
      }
    }
    final int position = index - gap;
    final String[] texts = GameScreen.textBundle.get("" + kind);
    if (position >= texts.length) {
      return "";
    }
    final String text;
    if ((text = texts[position]) == null) {
      return "";
    }
    return text;
  }
  
  /**
   * Returns 0 when the group is missing or empty.
   */
  private static int getTextCount(final char kind) {
    final String[] texts;
    if ((texts = GameScreen.textBundle.get("" + kind)) != null && texts.length != 0) {
      return texts.length;
    }
    return 0;
  }
  
  /**
   * Clears the sign bit of a random int and takes it modulo max - min, so results fall in min..max
   * - 1; max must be greater than min.
   */
  public static int randomInt(final int min, final int max) {
    return ((GameScreen.random.nextInt() << 1) >>> 1) % (max - min) + min;
  }
  
  /**
   * Positions lines so the page starts at target or, for a negative target, ends at -target. It
   * restarts from 0 and advances one line at a time until that holds, so target must be a line
   * boundary reachable from the start; dialogLines[3] pages forward, and -dialogLines[0] finds the
   * previous page.
   */
  private static void scrollText(final String s, final int[] lines, final int width, final int target) {
    final int end = (target < 0) ? (lines.length - 1) : 0;
    final int offset = (target < 0) ? (-target) : target;
    lines[1] = 0;
    do {
      lines[0] = lines[1];
      wrapText(s, lines, width);
    } while (lines[end] != offset);
  }
  
  /**
   * Fills lines[1..] from lines[0], each entry the start of the next line. A line takes characters
   * until the width is reached, the text ends or a newline comes. On overflow the line breaks
   * after its last space, or mid-word if it has none; a newline ends the line and is skipped. Past
   * the end of the text, every entry equals s.length().
   */
  private static void wrapText(final String s, final int[] lines, final int width) {
    final int length = s.length();
    final int lineCount = lines.length;
    for (int i = 1; i != lineCount; ++i) {
      int end;
      int lineWidth;
      for (end = lines[i - 1], lineWidth = 0; lineWidth < width && end != length && s.charAt(end) != '\n'; lineWidth += GameScreen.font.charWidth(s.charAt(end)), ++end) {}
      // The text ended within the width, so this line ends at the end of the text.
      if (lineWidth < width && end == length) {
        lines[i] = end;
      }
      else {
        if (end == length || s.charAt(end) != '\n') {
          // Drops the character that pushed the line past the width.
          if (lineWidth > width) {
            --end;
          }
          lines[i] = end;
          final int start = lines[i - 1];
          boolean found = false;
          for (int pos = end; !found && pos != start; --pos) {
            if (s.charAt(pos - 1) == ' ') {
              lines[i] = pos;
              found = true;
            }
          }
          continue;
        }
        // The next line starts after the newline.
        lines[i] = end + 1;
      }
    }
  }
  
  /**
   * Cuts the array at the first entry that repeats the one before it, since repeats only occur
   * past the end of the text: {0, 2, 2, 2, 2} becomes {0, 2}. An array without repeats is returned
   * unchanged.
   */
  private static int[] trimLines(final int[] lines) {
    int count = 0;
    for (int i = 1; i < lines.length; ++i) {
      if (lines[i] == lines[i - 1]) {
        count = i;
        break;
      }
    }
    if (count == 0) {
      return lines;
    }
    final int[] trimmed = new int[count];
    for (int j = 0; j < trimmed.length; ++j) {
      trimmed[j] = lines[j];
    }
    return trimmed;
  }
  
  /**
   * Returns the widest line in pixels, not counting one leading space.
   */
  private static int getTextWidth(final String s, final int[] lines) {
    int max = 0;
    for (int i = 0; i < lines.length - 1; ++i) {
      if (lines[i] < s.length()) {
        int start = lines[i];
        if (s.charAt(start) == ' ') {
          ++start;
        }
        final int width;
        if ((width = stringWidth(s.substring(start, lines[i + 1]))) > max) {
          max = width;
        }
      }
    }
    return max;
  }
  
  /**
   * Markers are rebuilt from speaker on every paint; closeDialog clears them.
   */
  private static void paintDialog(final Graphics graphics) {
    paintTextBox(graphics, GameScreen.titleRect, Graphics.TOP | Graphics.LEFT, 1);
    Player.markers = null;
    switch (GameScreen.speaker) {
      case 7: {
        Player.markers = Missions.targets;
        return;
      }
      case 8: {
        // Speaker 8 sets the player's controller mode to 3 on each paint instead of choosing
        // markers.
        GameScreen.player.controller.mode = 3;
        return;
      }
      case 10: {
        Player.markers = Missions.task.getMarkers(1, 0);
        return;
      }
      case 11: {
        Player.markers = Missions.task.getMarkers(3, 0);
        return;
      }
      case 12: {
        Player.markers = Missions.task.getMarkers(1, 1);
        return;
      }
      case 13: {
        Player.markers = Missions.task.getMarkers(1, 2);
        return;
      }
      case 14: {
        Player.markers = Missions.task.getMarkers(1, 3);
        break;
      }
      default: {
        break;
      }
    }
  }
  
  /**
   * visible 0 draws nothing; any other value fills the rectangle and frames it.
   */
  private static void paintBox(final Graphics graphics, final int[] rect, final int visible) {
    if (visible == 0) {
      return;
    }
    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    graphics.setColor(16777195);
    graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
    paintFrame(graphics, rect[0], rect[1], rect[2], rect[3]);
  }
  
  /**
   * With visible non-zero, the world is painted first and speakers 0..6 add their portrait, so the
   * box shows over the game.
   */
  private static void paintTextBox(final Graphics graphics, final int[] rect, final int anchor, final int visible) {
    if (visible != 0) {
      paintWorld(graphics);
      switch (GameScreen.speaker) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6: {
          Sprite.drawPortrait(graphics, GameScreen.speaker);
          break;
        }
        default: {
          break;
        }
      }
    }
    paintTextContent(graphics, rect, anchor, visible);
  }
  
  /**
   * An anchor with Graphics.HCENTER moves x to the box centre. visible 0 draws the text
   * without a box. Sprite 199 marks more text below and 200 more text above.
   */
  private static void paintTextContent(final Graphics graphics, final int[] rect, final int anchor, final int visible) {
    if (GameScreen.subtitle != null) {
      paintHint(graphics, GameScreen.hintRect, GameScreen.subtitle, false);
    }
    int x = rect[0];
    if ((anchor & Graphics.HCENTER) != 0) {
      x += rect[2] / 2 - 4;
    }
    paintBox(graphics, rect, visible);
    // Text starts 6 pixels down in titleRect and 4 pixels down in other boxes; a true return means
    // the text continues past this page.
    if (drawLines(graphics, GameScreen.title, GameScreen.dialogLines, x + 4, rect[1] + ((rect == GameScreen.titleRect) ? 6 : 4), 1, anchor)) {
      Sprite.draw(graphics, 199, GameCanvas.centerX, rect[1] + rect[3], 0);
    }
    if (GameScreen.dialogLines[0] != 0) {
      Sprite.draw(graphics, 200, GameCanvas.centerX, rect[1], 0);
    }
    // The back soft key shows only once the last page of a 'y' dialog is visible; 'd' dialogs show
    // sprite 205 instead.
    if (GameScreen.dialogLines[3] >= GameScreen.title.length() && GameScreen.screenState == 'y') {
      paintSoftKeys(graphics, true);
    }
    if (GameScreen.screenState == 'd') {
      Sprite.draw(graphics, 205, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
    }
  }
  
  /**
   * Sets the end entries of messageLines to the full length so the name draws as one line, and
   * sizes the box to the text width plus 8 pixels, optionally centred.
   */
  private static void paintHint(final Graphics graphics, final int[] rect, final String s, final boolean centered) {
    GameScreen.messageLines[1] = s.length();
    GameScreen.messageLines[2] = s.length();
    rect[2] = stringWidth(s) + 8;
    if (centered) {
      rect[0] = (GameCanvas.screenWidth - rect[2]) / 2;
    }
    paintBox(graphics, rect, 1);
    drawLines(graphics, s, GameScreen.messageLines, rect[0] + 4, rect[1] + 4, 1, Graphics.TOP | Graphics.LEFT);
  }
  
  private static boolean drawLines(final Graphics graphics, final String s, final int[] lines, final int x, final int y, final int spacing, final int anchor) {
    return drawColoredLines(graphics, s, lines, x, y, spacing, anchor, 0);
  }
  
  /**
   * Draws the text between consecutive entries, skipping leading spaces and dropping a final space
   * or newline, with lines lineStep + spacing pixels apart. It stops early at a line that starts
   * at or past the end, or that holds only spaces, and returns true only if text remains after the
   * last entry.
   */
  private static boolean drawColoredLines(final Graphics graphics, final String s, final int[] lines, final int x, final int y, final int spacing, final int anchor, final int color) {
    for (int i = 0; i < lines.length - 1; ++i) {
      if (lines[i] >= s.length()) {
        return false;
      }
      int index;
      for (index = lines[i]; index != lines[i + 1] && s.charAt(index) == ' '; ++index) {}
      if (index == lines[i + 1]) {
        return false;
      }
      String line;
      final char last;
      if ((last = s.charAt(lines[i + 1] - 1)) != '\n' && last != ' ') {
        line = s.substring(index, lines[i + 1]);
      }
      else {
        line = s.substring(index, lines[i + 1] - 1);
      }
      drawColoredText(graphics, line, x, y + i * (GameScreen.lineStep + spacing), anchor, color);
    }
    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    if (lines[lines.length - 1] < s.length()) {
      return true;
    }
    return false;
  }
  
  private static int stringWidth(final String s) {
    return GameScreen.font.stringWidth(s);
  }
  
  private static void drawText(final Graphics graphics, final String s, final int x, final int y, final int anchor) {
    drawColoredText(graphics, s, x, y, anchor, 0);
  }
  
  /**
   * color indexes the table of four RGB triples; other values throw.
   */
  private static void drawColoredText(final Graphics graphics, final String s, final int x, final int y, final int anchor, final int color) {
    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    final int[][] colors = { { 0, 0, 0 }, { 55, 55, 55 }, { 251, 254, 163 }, { 219, 20, 4 } };
    graphics.setColor(colors[color][0], colors[color][1], colors[color][2]);
    graphics.drawString(s, x, y, anchor);
  }
  
  private static void drawNumber(final Graphics graphics, final int value, final int x, final int y, final int style) {
    drawDigits(graphics, "" + value, x, y, style);
  }
  
  /**
   * Draws whole, a '.', and fraction, centred. '.' is two character codes below '0', so in style 1
   * drawDigits shows it as sprite 105.
   */
  private static void drawDecimal(final Graphics graphics, final int whole, final int fraction, final int y) {
    final String text = whole + "." + fraction;
    drawDigits(graphics, text, (GameCanvas.screenWidth - numberWidth(text)) / 2, y, 1);
  }
  
  /**
   * For "250": 20 + 36 - 6 = 50 pixels.
   */
  private static int numberWidth(final String s) {
    return GameScreen.digitSpacing + s.length() * 12 - 6;
  }
  
  /**
   * Style 1 draws prefix sprite 94 and digit sprites from 107, 12 pixels apart. Other styles draw
   * prefix 190, lift the digits 10 pixels and use sprites from 118, 9 pixels apart. Each character
   * maps to its code minus '0'.
   */
  private static void drawDigits(final Graphics graphics, final String s, final int x, int y, final int style) {
    Sprite.draw(graphics, (style == 1) ? 94 : 190, x, y, 0);
    if (style != 1) {
      y -= 10;
    }
    int digitX = x + GameScreen.digitSpacing;
    for (int i = 0; i < s.length(); ++i) {
      Sprite.draw(graphics, ((style == 1) ? 107 : 118) + s.charAt(i) - 48, digitX, y, 0);
      digitX += ((style == 1) ? 12 : 9);
    }
  }
  
  /**
   * The flash advances one frame once more than one tick has passed since its last change, and
   * turns off after frame 2.
   */
  private static void paintScore(final Graphics graphics) {
    drawNumber(graphics, GameScreen.score, 0, 0, 0);
    if (GameScreen.flashTimer != -1) {
      Sprite.draw(graphics, 228 + GameScreen.flashTimer, 2, 2, 1);
      if (GameScreen.tickCount - GameScreen.lastFlashTick > 1) {
        GameScreen.lastFlashTick = GameScreen.tickCount;
        if (++GameScreen.flashTimer == 3) {
          GameScreen.flashTimer = -1;
        }
      }
    }
  }
  
  /**
   * Rolls the score back to the last saved value and restarts the pickup count. baseScore is
   * where paintResults starts counting.
   */
  public static void resetScore() {
    GameScreen.score = GameScreen.savedScore;
    GameScreen.pickupsCollected = 0;
    GameScreen.baseScore = GameScreen.score;
  }
  
  /**
   * Each pickup adds 10, and player.complete() is called when pickupsCollected reaches pickupsAvailable.
   */
  public static void addPickup() {
    GameScreen.score += 10;
    ++GameScreen.pickupsCollected;
    GameScreen.lastFlashTick = GameScreen.tickCount;
    GameScreen.flashTimer = 0;
    if (GameScreen.pickupsCollected == GameScreen.pickupsAvailable) {
      GameScreen.player.complete();
    }
  }
  
  /**
   * x runs right in steps of titleMargin for anim 0..11 on the upper row, then back left on the
   * lower row: anim 12 gives 10 margins and anim 20 gives 22 - 20 = 2 margins.
   */
  private static void positionSprite(final Sprite sprite) {
    if (GameScreen.anim <= 12) {
      sprite.x = GameScreen.anim * GameScreen.titleMargin;
    }
    if (GameScreen.anim >= 12) {
      sprite.x = GameScreen.anim * GameScreen.titleMargin - (GameScreen.anim - 12 + 1) * GameScreen.titleMargin * 2;
    }
    sprite.y = ((GameScreen.anim < 12) ? (GameCanvas.centerY - 20) : (GameCanvas.centerY + 20));
    sprite.update();
  }
  
  /**
   * Switches the state and stops the player, then prepares data for the new state; entering 'a'
   * saves the mission record before the results show.
   */
  public static void setScreenState(final char screenState) {
    GameScreen.screenState = screenState;
    if (GameScreen.player != null) {
      GameScreen.player.stop();
    }
    if (screenState == 'a') {
      // Rank is stored as Missions.rank + 1, and the menus and the summary treat a stored 0 as
      // unplayed.
      saveMissionRecord(Missions.current, (byte)(Missions.rank + 1), GameScreen.pickupsCollected, GameScreen.pickupsAvailable);
      GameScreen.resultTitleId = Missions.titleIndex(Missions.current);
      GameScreen.revealStep = 0;
      return;
    }
    if (screenState == 'b') {
      GameScreen.anim = 0;
      GameScreen.letters = new Sprite[13];
      GameScreen.letters[GameScreen.anim] = new Sprite(218, 4, 0);
      positionSprite(GameScreen.letters[GameScreen.anim]);
      GameScreen.letterCount = 0;
      GameScreen.celebrationText = getText('M', 46);
      // Splits the text at its first space into two centred rows. rowLengths holds each row's
      // letter count plus one, and the space is removed: "AB CDE" gives {3, 4} and "ABCDE".
      final int index;
      if ((index = GameScreen.celebrationText.indexOf(" ")) != -1) {
        GameScreen.rowLengths = new int[2];
        GameScreen.rowLengths[0] = index + 1;
        GameScreen.rowLengths[1] = GameScreen.celebrationText.length() - index;
        GameScreen.celebrationText = GameScreen.celebrationText.substring(0, index) + GameScreen.celebrationText.substring(index + 1, GameScreen.celebrationText.length());
      }
      else {
        GameScreen.rowLengths = new int[1];
        GameScreen.rowLengths[0] = GameScreen.celebrationText.length() + 1;
      }
      GameScreen.letterCount = GameScreen.celebrationText.length();
      return;
    }
    if (screenState == 'o') {
      // Entering the summary empties records 2 and 4, so no saved game remains to continue.
      writeRecord(GameScreen.emptyRecords, 2);
      writeRecord(GameScreen.emptyRecords, 4);
      GameScreen.revealStep = 0;
      GameScreen.totalCollected = 0;
      GameScreen.totalAvailable = 0;
      GameScreen.countedTotal = 0;
      GameScreen.totalPoints = 0;
      GameScreen.summaryMedal = 1;
      int balance = 0;
      // balance counts +1 for each mission with rank byte 1, nothing for 2, and -1 for anything
      // else, including unplayed missions. Over 15 gives summaryMedal 0, all 30 at rank 1 gives -1
      // and plays music 4, and under -15 gives 2; otherwise it is 1.
      for (int mission = 1; mission < 31; ++mission) {
        final byte[] record = GameScreen.saveRecords[mission];
        GameScreen.totalCollected += record[1] & 0xFF;
        GameScreen.totalAvailable += record[2] & 0xFF;
        final byte rank;
        if ((rank = record[0]) == 1) {
          ++balance;
        }
        else if (rank != 2) {
          --balance;
        }
        // Each mission's points are its rankScore times 10, computed with the stored available
        // count.
        GameScreen.totalPoints += rankScore(rank, record[2]) * 10;
      }
      if (balance > 15) {
        GameScreen.summaryMedal = 0;
        if (balance == 30) {
          --GameScreen.summaryMedal;
          playMusic(4);
          return;
        }
      }
      else if (balance < -15) {
        GameScreen.summaryMedal = 2;
      }
    }
  }
  
  /**
   * Joins all 'Y' texts, separated by blank lines, into one page text and lays out the first
   * screen.
   */
  private static void openHelp() {
    GameScreen.screenState = 'i';
    final int count = getTextCount('Y');
    final StringBuffer sb = new StringBuffer("");
    for (int i = 0; i < count; ++i) {
      sb.append(getText('Y', i));
      if (i != count - 1) {
        sb.append("\n\n");
      }
    }
    GameScreen.pageText = sb.toString();
    scrollText(GameScreen.pageText, GameScreen.pageOffsets, GameCanvas.screenWidth - 8, 0);
  }
  
  private static void paintHelp(final Graphics graphics) {
    clearScreen(graphics);
    // Lines are fontHeight + 8 pixels apart from y 5, and arrow sprites mark more text above or
    // below.
    drawColoredLines(graphics, GameScreen.pageText, GameScreen.pageOffsets, 4, 5, 7, Graphics.TOP | Graphics.LEFT, 2);
    if (GameScreen.pageOffsets[0] != 0) {
      Sprite.draw(graphics, 200, GameCanvas.centerX, 0, 0);
    }
    if (GameScreen.pageOffsets[GameScreen.pageOffsets.length - 1] != GameScreen.pageText.length()) {
      Sprite.draw(graphics, 199, GameCanvas.centerX, GameCanvas.screenHeight - 11, 0);
    }
    paintSoftKeys(graphics, false);
  }
  
  /**
   * On a fresh press, up goes back one screen and down goes forward unless the end already shows.
   * Confirm clears the text and opens the main menu.
   */
  private static void updateHelp() {
    if (GameCanvas.keyHold != 1 || GameCanvas.keyAction == -1) {
      return;
    }
    if (GameCanvas.keyAction != 10 && GameCanvas.keyAction != 5) {
      if (GameCanvas.keyAction == 2) {
        if (GameScreen.pageOffsets[0] != 0) {
          scrollText(GameScreen.pageText, GameScreen.pageOffsets, GameCanvas.screenWidth - 8, -GameScreen.pageOffsets[0]);
        }
      }
      else if (GameCanvas.keyAction == 8 && GameScreen.pageOffsets[GameScreen.maxRows] != GameScreen.pageText.length()) {
        scrollText(GameScreen.pageText, GameScreen.pageOffsets, GameCanvas.screenWidth - 8, GameScreen.pageOffsets[GameScreen.maxRows]);
      }
      return;
    }
    GameScreen.pageText = "";
    openMenu('M');
  }
  
  /**
   * Lines of the upper-case group ('Z' for 'z', 'X' for 'x') start just below the screen, lineGap
   * + 3 pixels apart; paintCredits scrolls them up.
   */
  private static void openCredits(final char state) {
    GameScreen.screenState = state;
    final char upper = Character.toUpperCase(state);
    final int count = getTextCount(upper);
    GameScreen.itemLabels = new String[count];
    GameScreen.itemY = new int[count];
    for (int i = 0; i < count; ++i) {
      GameScreen.itemLabels[i] = getText(upper, i);
      if (i == 0) {
        GameScreen.itemY[i] = GameCanvas.screenHeight;
      }
      else {
        GameScreen.itemY[i] = GameScreen.itemY[i - 1] + GameScreen.lineGap + 3;
      }
    }
    GameScreen.labelScroll = 0;
  }
  
  /**
   * Adds one sprite per frame for 24 frames, reusing slots 0..11 for the lower row, then shows the
   * prompt. Letters bob: even ones move by +bobOffset and odd ones by -bobOffset, with
   * bobOffset swinging between -2 and 2.
   */
  private static void paintCelebration(final Graphics graphics) {
    paintWorld(graphics);
    if (GameScreen.anim < 24) {
      ++GameScreen.anim;
      final int index = (GameScreen.anim < 12) ? GameScreen.anim : (GameScreen.anim - 12);
      if (GameScreen.letters[index] == null) {
        GameScreen.letters[index] = new Sprite(218, 4, 0);
      }
      positionSprite(GameScreen.letters[index]);
      for (int i = 0; i < 12; ++i) {
        if (GameScreen.letters[i] != null) {
          GameScreen.letters[i].paint(graphics, true);
        }
      }
    }
    else {
      final int centerX = GameCanvas.centerX;
      final int y = GameCanvas.screenHeight - GameScreen.lineGap;
      final String prompt = getText('C', 1);
      // After the letters have arrived, prompt 'C' 1 is drawn four times, one pixel off on each
      // diagonal, in colour 3, with the final copy in colour 0 on top.
      drawColoredText(graphics, prompt, centerX + 1, y - 1, Graphics.TOP | Graphics.HCENTER, 3);
      drawColoredText(graphics, prompt, centerX - 1, y - 1, Graphics.TOP | Graphics.HCENTER, 3);
      drawColoredText(graphics, prompt, centerX + 1, y + 1, Graphics.TOP | Graphics.HCENTER, 3);
      drawColoredText(graphics, prompt, centerX - 1, y + 1, Graphics.TOP | Graphics.HCENTER, 3);
      drawColoredText(graphics, prompt, centerX, y, Graphics.TOP | Graphics.HCENTER, 0);
    }
    GameScreen.bobOffset += GameScreen.bobDirection;
    if (GameScreen.bobOffset < -1 || GameScreen.bobOffset > 1) {
      GameScreen.bobDirection *= -1;
    }
    GameScreen.rowIndex = 0;
    GameScreen.letterInRow = 0;
    // Row width for n letters, where rowLengths holds n + 1, is n * 14 + (n - 1) * letterGap:
    // "AB" with a gap of 2 is 30 pixels.
    GameScreen.letterX = (GameCanvas.screenWidth - ((GameScreen.rowLengths[0] - 1) * 14 + (GameScreen.rowLengths[0] - 2) * GameScreen.letterGap)) / 2;
    GameScreen.letterY = (GameCanvas.screenHeight - (GameScreen.rowLengths.length * 14 + (GameScreen.rowLengths.length - 1) * GameScreen.rowGap)) / 2;
    for (int i = 0; i < GameScreen.letterCount; ++i, ++GameScreen.letterInRow) {
      // Moves to the next row after rowLengths[k] - 1 letters.
      if (GameScreen.rowIndex < GameScreen.rowLengths.length - 1 && GameScreen.letterInRow == GameScreen.rowLengths[GameScreen.rowIndex] - 1) {
        ++GameScreen.rowIndex;
        GameScreen.letterX = (GameCanvas.screenWidth - ((GameScreen.rowLengths[GameScreen.rowIndex] - 1) * 14 + (GameScreen.rowLengths[GameScreen.rowIndex] - 2) * GameScreen.letterGap)) / 2;
        GameScreen.letterY = GameScreen.letterY + 14 + GameScreen.rowGap;
        GameScreen.letterInRow = 0;
      }
      final int x = GameScreen.letterX;
      final int y = (i % 2 == 0) ? (GameScreen.letterY + GameScreen.bobOffset) : (GameScreen.letterY - GameScreen.bobOffset);
      drawOutlined(graphics, "" + GameScreen.celebrationText.charAt(i), x, y, Graphics.TOP | Graphics.LEFT);
      GameScreen.letterX = GameScreen.letterX + 14 + GameScreen.letterGap;
    }
  }
  
  /**
   * Counts countedPoints up to Missions.score by 8 plus a twentieth of what is left, moving score
   * alongside from baseScore. Medal 0 needs more than ten times the rank-2 score, medal 1 more
   * than ten times the rank-3 score, and otherwise the medal is 2.
   */
  private static void paintResults(final Graphics graphics) {
    final int step = 8 + (Missions.score - GameScreen.countedPoints) / 20;
    if (GameScreen.revealStep < 20) {
      ++GameScreen.revealStep;
    }
    if (GameScreen.revealStep > 10 && GameScreen.countedPoints < Missions.score) {
      // On the last step both counters are clamped, so score ends exactly at baseScore +
      // Missions.score.
      if (GameScreen.score + step > GameScreen.baseScore + Missions.score) {
        GameScreen.countedPoints = Missions.score;
        GameScreen.score = GameScreen.baseScore + Missions.score;
      }
      else {
        GameScreen.countedPoints += step;
        GameScreen.score += step;
      }
      if (GameScreen.countedPoints != Missions.score) {
        --GameScreen.revealStep;
      }
    }
    int medal = 2;
    if (GameScreen.countedPoints > getRankScore(3) * 10) {
      medal = 1;
    }
    if (GameScreen.countedPoints > getRankScore(2) * 10) {
      medal = 0;
    }
    paintWorld(graphics);
    paintMissionResult(graphics, Missions.current, GameScreen.pickupsCollected & 0xFF, GameScreen.pickupsAvailable & 0xFF, GameScreen.countedPoints, medal);
  }
  
  private static int drawResultLabel(final Graphics graphics, final int line, final int textIndex) {
    GameScreen.title = getText('S', textIndex);
    GameScreen.listRect[1] = (GameCanvas.screenHeight - GameScreen.listHeight) / 2 + GameScreen.lineGap * 3 + line * GameScreen.labelSpacing;
    if (line == 3) {
      GameScreen.listRect[1] += 23;
    }
    drawText(graphics, GameScreen.title, GameCanvas.centerX, GameScreen.listRect[1], Graphics.TOP | Graphics.HCENTER);
    return GameScreen.listRect[1] + 2 + 4;
  }
  
  /**
   * listRect is rebuilt on each call because drawResultLabel and the caption step move its y. The
   * parts appear as revealStep reaches 5, 10, 15 and 20. A medal of -1 draws medal 0 and, at the
   * last stage, sprite 235 over it.
   */
  private static void paintResultPanel(final Graphics graphics, final String heading, final String caption, final boolean fullScreen, final int collected, final int available, final int points, int medal) {
    if (fullScreen) {
      clearScreen(graphics);
    }
    GameScreen.subtitle = null;
    GameScreen.listRect[0] = GameCanvas.screenWidth / 8;
    GameScreen.listRect[1] = (GameCanvas.screenHeight - GameScreen.listHeight) / 2;
    GameScreen.listRect[2] = GameCanvas.screenWidth * 3 / 4;
    GameScreen.listRect[3] = GameScreen.listHeight;
    GameScreen.title = heading;
    scrollText(GameScreen.title, GameScreen.dialogLines, GameScreen.listRect[2] - 8, 0);
    paintTextContent(graphics, GameScreen.listRect, Graphics.TOP | Graphics.HCENTER, 2);
    GameScreen.title = caption;
    GameScreen.listRect[1] += GameScreen.lineGap;
    scrollText(GameScreen.title, GameScreen.dialogLines, GameScreen.listRect[2] - 8, 0);
    paintTextContent(graphics, GameScreen.listRect, Graphics.TOP | Graphics.HCENTER, 0);
    final int collectedY = drawResultLabel(graphics, 0, fullScreen ? 6 : 10);
    if (GameScreen.revealStep >= 5) {
      drawDecimal(graphics, collected, available, collectedY + 2);
    }
    final String pointsText = "" + points;
    final int pointsY = drawResultLabel(graphics, 1, fullScreen ? 7 : 11);
    if (GameScreen.revealStep >= 10) {
      drawDigits(graphics, pointsText, (GameCanvas.screenWidth - numberWidth(pointsText)) / 2, pointsY + 2, 1);
    }
    final int medalY = drawResultLabel(graphics, 2, fullScreen ? 8 : 12);
    final boolean noMedal = medal == -1;
    if (GameScreen.revealStep >= 15) {
      if (noMedal) {
        medal = 0;
      }
      Sprite.draw(graphics, 231 + medal, GameCanvas.centerX, medalY, 0);
    }
    final int totalY = drawResultLabel(graphics, 3, fullScreen ? 21 : 13);
    if (GameScreen.revealStep >= 20) {
      final int total = points + collected * 10;
      final String totalText;
      final int totalWidth = numberWidth(totalText = "" + total);
      final int totalX = (GameCanvas.screenWidth - totalWidth) / 2;
      drawDigits(graphics, totalText, totalX, totalY + 2, 1);
      // A total of exactly 90000 adds star sprites on both sides, cycling through 222..227 every
      // two frames.
      if (total == 90000) {
        final int star = 222 + GameScreen.frameCount / 2 % 6;
        Sprite.draw(graphics, star, totalX - 13, totalY + 2, 0);
        Sprite.draw(graphics, star, totalX + totalWidth + 13, totalY + 2, 0);
      }
      if (noMedal) {
        Sprite.draw(graphics, 235, GameCanvas.centerX, medalY + 2, 0);
      }
    }
    paintSoftKeys(graphics, false);
  }
  
  private static void drawOutlined(final Graphics graphics, final String s, final int x, final int y, final int anchor) {
    graphics.setColor(0);
    graphics.drawString(s, x + 1, y + 1, anchor);
    graphics.drawString(s, x + 1, y - 1, anchor);
    graphics.drawString(s, x - 1, y + 1, anchor);
    graphics.drawString(s, x - 1, y - 1, anchor);
    graphics.setColor(251, 254, 163);
    graphics.drawString(s, x, y, anchor);
  }
  
  /**
   * Reads the mission's area from Missions.data and finds the mission's place in that area's list,
   * so mission 12 in area 1 shows the area text plus "3/3". Mission -1 draws nothing.
   */
  private static void paintMissionResult(final Graphics graphics, final int mission, final int collected, final int available, final int points, final int medal) {
    if (mission == -1) {
      return;
    }
    final byte area = Missions.data[mission * Missions.stride + 1];
    int position = 0;
    final int[][] areaMissions = { { 1, 4, 6, 7, 15, 23, 27 }, { 2, 5, 12 }, { 9, 10, 16, 18 }, { 8, 11, 17, 20, 25 }, { 3, 14, 21, 22, 24, 29 }, { 13, 19, 26, 28, 30 } };
    final int[] missions = areaMissions[area];
    for (int i = 0; i < missions.length; ++i) {
      if (missions[i] == mission) {
        position = i + 1;
        break;
      }
    }
    paintResultPanel(graphics, getText('S', area) + " " + position + "/" + missions.length, getText('T', GameScreen.resultTitleId), false, collected, available, points, medal);
  }
  
  private static void paintCredits(final Graphics graphics) {
    clearScreen(graphics);
    if (GameScreen.itemY.length != 0) {
      // Scrolls up 4 pixels per paint while the last line is still on screen; once it leaves, the
      // main menu opens.
      if (GameScreen.itemY[GameScreen.itemY.length - 1] + GameScreen.lineGap + 3 + GameScreen.labelScroll > 0) {
        GameScreen.labelScroll -= 4;
        for (int i = 0; i < GameScreen.itemLabels.length; ++i) {
          drawColoredText(graphics, GameScreen.itemLabels[i], GameCanvas.screenWidth / 2, GameScreen.labelScroll + GameScreen.itemY[i], Graphics.TOP | Graphics.HCENTER, 2);
        }
      }
      else {
        GameScreen.itemLabels = null;
        openMenu('M');
        GameScreen.screenState = 'n';
      }
    }
    paintSoftKeys(graphics, false);
  }
  
  /**
   * Waits for all celebration frames and a fresh press. If Missions.state is 6 the results screen
   * follows; otherwise a scene picked by mission starts, and world 0 also switches to track 1.
   */
  private static void updateCelebration() {
    if (GameCanvas.keyHold != 1 || GameCanvas.keyAction == -1 || GameScreen.anim < 24) {
      return;
    }
    if (Missions.state == 6) {
      setScreenState('a');
      return;
    }
    int sceneId;
    switch (Missions.current) {
      case 7: {
        sceneId = 31;
        break;
      }
      case 14: {
        sceneId = 32;
        break;
      }
      case 24: {
        sceneId = 33;
        break;
      }
      case 27: {
        sceneId = 30;
        break;
      }
      default: {
        sceneId = 18;
        break;
      }
    }
    Missions.startScene(sceneId);
    if (GameScreen.worldIndex == 0) {
      playMusic(1);
    }
  }
  
  /**
   * Up adds 12 per iteration, more than cancelling the 4 pixel scroll per paint, so the lines move
   * down; down adds 8 to the upward scroll.
   */
  private static void updateCredits() {
    if (GameCanvas.keyHold == 1 && GameCanvas.keyAction == 10) {
      GameScreen.itemLabels = null;
      openMenu('M');
      GameScreen.screenState = 'n';
    }
    else if (GameCanvas.keyHold >= 1 && GameCanvas.keyAction == 2) {
      GameScreen.labelScroll += 12;
    }
    else if (GameCanvas.keyHold >= 1 && GameCanvas.keyAction == 8) {
      GameScreen.labelScroll -= 8;
    }
  }
  
  /**
   * Confirm on a fresh press moves on to the credits in state 'x'.
   */
  private static void updateSummary() {
    if (GameCanvas.keyHold != 1 || (GameCanvas.keyAction != 5 && GameCanvas.keyAction != 10)) {
      return;
    }
    GameCanvas.resetKey();
    openCredits('x');
  }
  
  /**
   * The first fresh press finishes the count at once. A later confirm returns to the main menu
   * when Missions.state is 6; otherwise it banks the points (score and savedScore take the total,
   * pickups reset, the mission ends), saves the game and resumes play.
   */
  private static void updateResults() {
    if (GameCanvas.keyHold != 1 || GameCanvas.keyAction == -1) {
      return;
    }
    if (GameScreen.countedPoints != Missions.score) {
      GameScreen.countedPoints = Missions.score;
      GameScreen.score = GameScreen.baseScore + Missions.score;
      GameScreen.revealStep = 20;
    }
    else if (GameCanvas.keyAction == 5 || GameCanvas.keyAction == 10) {
      if (Missions.state == 6) {
        openMenu('M');
      }
      else {
        GameScreen.score = GameScreen.baseScore + Missions.score;
        GameScreen.savedScore = GameScreen.score;
        GameScreen.baseScore = GameScreen.score;
        GameScreen.pickupsCollected = 0;
        GameScreen.pickupsAvailable = 0;
        Missions.current = -1;
        saveGame();
        GameScreen.screenState = 'p';
      }
    }
    GameCanvas.resetKey();
  }
  
  /**
   * Uses the current mission's pickupsAvailable.
   */
  public static int getRankScore(final int rank) {
    return rankScore(rank, GameScreen.pickupsAvailable & 0xFF);
  }
  
  /**
   * With 20 pickups, ranks 1, 2 and 3 give 280, 140 and 70, and any other rank gives 0.
   */
  private static int rankScore(final int rank, final int pickups) {
    final int base = 300 - pickups;
    switch (rank) {
      case 1: {
        return base;
      }
      case 2: {
        return base / 2;
      }
      case 3: {
        return base / 4;
      }
      default: {
        return 0;
      }
    }
  }
  
  /**
   * Keeps the better of the stored and the new result, each scored as rank score plus pickups
   * collected, and writes the whole table either way. Both sides are scored with the current
   * pickupsAvailable; pendingScore keeps the old best.
   */
  private static void saveMissionRecord(final int mission, final byte rank, final byte collected, final byte available) {
    try {
      final byte[] record = GameScreen.saveRecords[mission];
      GameScreen.pendingScore = getRankScore(record[0]) + (record[1] & 0xFF);
      if (getRankScore(rank) + (collected & 0xFF) > GameScreen.pendingScore) {
        record[0] = rank;
        record[1] = collected;
        record[2] = available;
      }
      writeRecord(GameScreen.saveRecords, 3);
    }
    catch (Exception ex) {}
  }
  
  /**
   * True when record 4 decodes to at least one row; clearSave writes an empty list, which decodes
   * to emptyRecords.
   */
  private static boolean hasSavedGame() {
    final byte[][] records;
    if ((records = readRecord(4)) != null && records != GameScreen.emptyRecords) {
      return true;
    }
    return false;
  }
  
  /**
   * Keeps item 43 only when a task exists, its first type is 5 and the mission is not 0; the array
   * is sized on the assumption that 43 occurs once.
   */
  private static void filterGameMenu() {
    int length = GameScreen.menuItems.length;
    final boolean canSkip = Missions.task != null && Missions.taskType(0) == 5 && Missions.current != 0;
    if (!canSkip) {
      --length;
    }
    final int[][] items = new int[length][];
    int next = 0;
    for (int i = 0; i < GameScreen.menuItems.length; ++i) {
      if (GameScreen.menuItems[i][0] != 43 || canSkip) {
        items[next++] = GameScreen.menuItems[i];
      }
    }
    setMenuItems(items);
  }
  
  /**
   * Hides item 9 when no mission has been played, and item 8 when there is no saved game.
   */
  private static void filterMainMenu() {
    decode(openResource("/ms.bin"));
    boolean hasRecords = false;
    final boolean hasSave = hasSavedGame();
    for (int i = 1; i < 31; ++i) {
      if (GameScreen.saveRecords[i][0] != 0) {
        hasRecords = true;
        break;
      }
    }
    int length = GameScreen.menuItems.length;
    if (!hasRecords) {
      --length;
    }
    if (!hasSave) {
      --length;
    }
    final int[][] items = new int[length][];
    int next = 0;
    for (int j = 0; j < GameScreen.menuItems.length; ++j) {
      if ((GameScreen.menuItems[j][0] != 9 || hasRecords) && (GameScreen.menuItems[j][0] != 8 || hasSave)) {
        items[next++] = GameScreen.menuItems[j];
      }
    }
    setMenuItems(items);
  }
  
  /**
   * Marks the row position of each area that has a played mission. An unvisited area's row is
   * replaced by the menu's last row, which is no longer shown on its own; a heading, six area rows
   * and that last row give 8 rows and 6 visited entries.
   */
  private static void filterAreaMenu() {
    final boolean[] visited = new boolean[GameScreen.menuItems.length - 2];
    for (int i = 1; i < 31; ++i) {
      if (GameScreen.saveRecords[i][0] != 0) {
        final int area = Missions.lookup((short)i, 1);
        if (!visited[GameScreen.cursorOrder[area]]) {
          visited[GameScreen.cursorOrder[area]] = true;
        }
      }
    }
    final int[][] items = new int[GameScreen.menuItems.length - 1][];
    items[0] = GameScreen.menuItems[0];
    for (int j = 1; j < GameScreen.menuItems.length - 1; ++j) {
      items[j] = GameScreen.menuItems[visited[j - 1] ? j : (GameScreen.menuItems.length - 1)];
    }
    setMenuItems(items);
  }
  
  /**
   * Builds one row per mission in the selected area. Unplayed missions get {35, -1}, which the
   * cursor skips; played ones reuse the menu row whose index equals the mission number, with its
   * option replaced by the points.
   */
  private static void buildAreaRecordMenu() {
    decode(openResource("/ms.bin"));
    int count = 0;
    for (int i = 1; i < 31; ++i) {
      if (Missions.lookup((short)i, 1) == GameScreen.menuSelection) {
        ++count;
      }
    }
    final int[][] items = new int[count + 1][];
    items[0] = GameScreen.menuItems[0];
    int next = 1;
    for (int mission = 1; mission < 31; ++mission) {
      final byte[] record = GameScreen.saveRecords[mission];
      if (Missions.lookup((short)mission, 1) == GameScreen.menuSelection) {
        if (record[0] == 0) {
          items[next] = new int[] { 35, -1 };
        }
        else {
          items[next] = GameScreen.menuItems[mission];
          // Points are rankScore plus pickups collected; the row shows them times 10.
          final int points = rankScore(record[0], record[2] & 0xFF) + (record[1] & 0xFF);
          // Negative values are shown as plain numbers by getText.
          items[next][1] = ~(points * 10);
        }
        ++next;
      }
    }
    setMenuItems(items);
  }
  
  /**
   * Loads missions from savedState, or from nothing for a new game, and clears the fade.
   * bonusActive is set when mission 9's first data byte is 6. World 0 is then entered, and only a
   * new game triggers the opening event.
   */
  private static void startGame(final byte[][] savedState) {
    GameScreen.targetFadeLevel = 0;
    GameScreen.fadeLevel = 0;
    Missions.load(savedState);
    Missions.reset();
    GameScreen.bonusActive = false;
    if (Missions.data[9 * Missions.stride] == 6) {
      GameScreen.bonusActive = true;
    }
    GameScreen.worldIndex = 0;
    GameScreen.previousWorld = 0;
    enterWorld();
    if (savedState == null) {
      Missions.trigger(-1, 0);
    }
  }
  
  private static void newGame() {
    GameScreen.score = 0;
    GameScreen.countedPoints = 0;
    GameScreen.carLevel = 1;
    startGame(null);
  }
  
  private static boolean continueGame() {
    // For example, bytes 1 and 44 give (256 + 44) * 10 = 3000. The method always returns true.
    GameScreen.score = (GameScreen.saveBytes[0] << 8 | (GameScreen.saveBytes[1] & 0xFF)) * 10;
    GameScreen.carLevel = GameScreen.saveBytes[2];
    GameScreen.savedScore = GameScreen.score;
    GameScreen.countedPoints = 0;
    startGame(readRecord(4));
    return true;
  }
  
  public static void clearSave() {
    writeRecord(GameScreen.emptyRecords, 4);
    writeRecord(GameScreen.emptyRecords, 2);
  }
  
  public static void saveGame() {
    GameScreen.countedPoints = 0;
    // Stores the score divided by 10 in two bytes, high byte first, followed by the car level,
    // then writes the mission state to record 4.
    final int score = GameScreen.score / 10;
    GameScreen.saveBytes = new byte[] { (byte)(score >> 8), (byte)(score & 0xFF), (byte)GameScreen.carLevel };
    writeRecord(new byte[][] { GameScreen.saveBytes }, 2);
    writeRecord(Missions.save(), 4);
  }
  
  public static boolean isAhead(final int angle, final int x, final int y) {
    if (dot(angle, x, y) > 0) {
      return true;
    }
    return false;
  }
  
  /**
   * Projects (x, y) onto the direction angle, with y growing downward: angle 0 gives about x, and
   * a quarter turn gives about -y.
   */
  public static int dot(final int angle, final int x, final int y) {
    return fixMul(cos(angle), x) + fixMul(-sin(angle), y);
  }
  
  public static int manhattan(final int x, final int y) {
    return ((x > 0) ? x : (-x)) + ((y > 0) ? y : (-y));
  }
  
  // Fixed-point values use 15 fractional bits.
  public static int fixMul(final int a, final int b) {
    return (int)((long)a * b >> 15);
  }
  
  /**
   * For example, fixDiv(1, 2) is 16384, which is 0.5.
   */
  public static int fixDiv(final int a, final int b) {
    return (int)(((long)a << 15) / b);
  }
  
  /**
   * Shifts the value by two bits at a time into 4.0..16.0 (131072 up to 524288), adjusting the
   * result's exponent by one bit per shift. It then interpolates between two growthTable entries
   * using the low 15 bits and shifts back: 32768 becomes 131072 with exponent -1 and reads entry
   * 0, 65536, giving 32768. Negative input throws.
   */
  private static int fixSqrt(final int value) {
    if (value == 0) {
      return 0;
    }
    if (value < 0) {
      throw new ArithmeticException();
    }
    int exponent = 0;
    int mantissa = value;
    while (mantissa < 131072) {
      mantissa <<= 2;
      --exponent;
    }
    while (mantissa >= 524288) {
      mantissa >>= 2;
      ++exponent;
    }
    final int index = mantissa >> 15;
    final int fraction = mantissa & 0x7FFF;
    final int low = GameScreen.growthTable[index - 4];
    final int high = GameScreen.growthTable[index - 3];
    final int result = fixMul(low, 32768 - fraction) + fixMul(high, fraction);
    if (exponent < 0) {
      return result >> -exponent;
    }
    return result << exponent;
  }
  
  public static int fixLength(final int x, final int y) {
    return fixSqrt(fixMul(x, x) + fixMul(y, y));
  }
  
  /**
   * Signed shortest turn from one angle to another, in -23..24: from 46 to 2 gives 4, and from 2
   * to 46 gives -4.
   */
  public static int angleDiff(final int from, final int to) {
    int diff;
    if ((diff = wrap(0, GameScreen.fullTurn, to - from)) > GameScreen.halfTurn) {
      diff -= GameScreen.fullTurn;
    }
    return diff;
  }
  
  /**
   * Folds the angle into the first quarter turn by symmetry: angle 18 lies in quarter 1 and reads
   * sineTable[24 - 18] = 23169.
   */
  public static short sin(final int angle) {
    final int wrapped;
    switch ((wrapped = wrap(0, GameScreen.fullTurn, angle)) / GameScreen.quarterTurn) {
      case 0: {
        return GameScreen.sineTable[wrapped];
      }
      case 1: {
        return GameScreen.sineTable[GameScreen.halfTurn - wrapped];
      }
      case 2: {
        return (short)(-GameScreen.sineTable[wrapped - GameScreen.halfTurn]);
      }
      default: {
        return (short)(-GameScreen.sineTable[GameScreen.fullTurn - wrapped]);
      }
    }
  }
  
  /**
   * Angle 30 lies in quarter 2 and returns -cosineTable[6] = -23169.
   */
  public static short cos(final int angle) {
    final int wrapped;
    switch ((wrapped = wrap(0, GameScreen.fullTurn, angle)) / GameScreen.quarterTurn) {
      case 0: {
        return GameScreen.cosineTable[wrapped];
      }
      case 1: {
        return (short)(-GameScreen.cosineTable[GameScreen.halfTurn - wrapped]);
      }
      case 2: {
        return (short)(-GameScreen.cosineTable[wrapped - GameScreen.halfTurn]);
      }
      default: {
        return GameScreen.cosineTable[GameScreen.fullTurn - wrapped];
      }
    }
  }
  
  /**
   * Maps value into min..min + range - 1: wrap(0, 48, -6) is 42, wrap(0, 48, 50) is 2, and values
   * at min or a multiple of range below it give min.
   */
  public static int wrap(final int min, final int range, final int value) {
    final int offset;
    if ((offset = value - min) > 0) {
      return offset % range + min;
    }
    if (offset % range == 0) {
      return min;
    }
    return offset % range + min + range;
  }
  
  /**
   * Missions are loaded empty before the five worlds are created.
   */
  private static void loadWorlds() {
    Missions.load(null);
    for (int i = 0; i < 5; ++i) {
      GameScreen.worlds[i] = World.create(i);
    }
  }
  
  /**
   * One play step: effects, then the world, then the object check near the player, which switches
   * controller mode between 0 and 3; then world exits, and finally missions.
   */
  private static void updateGame(final int delta) {
    Effects.update();
    currentWorld().update(delta);
    GameScreen.worldFlag = currentWorld().findObject(491520, GameScreen.player.getX(), GameScreen.player.getY());
    if (GameScreen.worldFlag == -1) {
      if (GameScreen.player.controller.mode == 3) {
        GameScreen.player.controller.mode = 0;
      }
    }
    else if (GameScreen.player.controller.mode == 0 && GameScreen.screenState == 'p') {
      GameScreen.player.controller.mode = 3;
    }
    final int tile;
    // Tiles from 512 up are exits to another world.
    if ((tile = tileAt(GameScreen.player.getX(), GameScreen.player.getY())) >= 512) {
      final int target;
      // For example, tile 515 has bit 0x200 cleared to give world 3, which also triggers mission
      // event 31.
      changeWorld(target = tile & ~0x200);
      if (target == 3) {
        Missions.trigger(-1, 31);
      }
    }
    Missions.update(currentWorld());
  }
  
  /**
   * Converts seconds into a wall-clock deadline.
   */
  private static void startTimer(final int seconds) {
    GameScreen.timerEnd = System.currentTimeMillis() + seconds * 1000;
    GameScreen.timerActive = true;
  }
  
  private static boolean timerExpired() {
    if (GameScreen.timerActive && System.currentTimeMillis() >= GameScreen.timerEnd) {
      GameScreen.timerActive = false;
      return true;
    }
    return false;
  }
  
  /**
   * Silences music (state -1), stops the player and shows the world intro for 3 seconds; run's 'l'
   * handler then calls enterWorld.
   */
  private static void showWorldIntro() {
    playMusic(-1);
    GameScreen.screenState = 'l';
    startTimer(3);
    GameScreen.player.stop();
    GameScreen.flashTimer = -1;
  }
  
  /**
   * The camera must be reset before redrawTiles, which reads cameraTileX and cameraTileY.
   */
  private static void enterWorld() {
    currentWorld().enter((byte)(0xFFFFFFDC | GameScreen.previousWorld));
    GameScreen.player.controller.reset();
    playMusic((Missions.current == 0) ? 2 : 1);
    Missions.setWorld(GameScreen.worldIndex);
    Missions.refresh();
    resetCamera();
    redrawTiles();
  }
  
  /**
   * Redraws every buffer slot. Slot i holds the block in cameraTileX..cameraTileX + tileCountX - 1
   * that equals i modulo tileCountX.
   */
  public static void redrawTiles() {
    for (int i = 0; i < GameScreen.tileCountX; ++i) {
      for (int j = 0; j < GameScreen.tileCountY; ++j) {
        drawTileBlock(i, j, wrap(GameScreen.cameraTileX, GameScreen.tileCountX, i), wrap(GameScreen.cameraTileY, GameScreen.tileCountY, j));
      }
    }
  }
  
  /**
   * 32768 world units are 20 pixels horizontally and 14 pixels vertically: a point 49152 units
   * right of the camera is at x 30.
   */
  public static int toScreenX(final int x) {
    return fixMul(20, x - GameScreen.cameraX);
  }
  
  public static int toScreenY(final int y) {
    return fixMul(14, y - GameScreen.cameraY);
  }
  
  /**
   * The low two bits pick the target bar height, and bit 4 jumps to it at once. Reaching the
   * target, here or later in paintWorld, calls Missions.refresh.
   */
  public static void setFade(final int mode) {
    GameScreen.targetFadeLevel = GameScreen.fadeLevels[mode & 0x3];
    if ((mode & 0x4) != 0) {
      GameScreen.fadeLevel = GameScreen.targetFadeLevel;
    }
    if (GameScreen.fadeLevel == GameScreen.targetFadeLevel) {
      Missions.refresh();
    }
  }
  
  /**
   * Remembers the current state and shows image imageId in state 's' until the timer ends or
   * closeMessage is called.
   */
  public static void showImage(final int imageId, final int seconds) {
    GameScreen.returnScreenState = GameScreen.screenState;
    GameScreen.screenState = 's';
    GameScreen.imageId = imageId;
    GameScreen.messageId = -1;
    startTimer(seconds);
  }
  
  /**
   * Wraps text 'D' textIndex into a box 6 pixels narrower than the screen and two lines tall,
   * placed by column and rowPercent. On a 208 pixel screen with lineGap 13, rowPercent 50 gives y
   * = 50 * 174 / 100 + 4 = 91.
   */
  public static void showMessage(final int column, final int rowPercent, final int textIndex, final int seconds) {
    GameScreen.returnScreenState = GameScreen.screenState;
    GameScreen.screenState = 's';
    GameScreen.messageId = textIndex;
    final String message = getText('D', textIndex);
    GameScreen.messageRect[2] = GameCanvas.screenWidth - 6;
    scrollText(message, GameScreen.messageLines, GameScreen.messageRect[2] - 8, 0);
    final int freeWidth = GameCanvas.screenWidth - 4 - GameScreen.messageRect[2];
    GameScreen.messageRect[0] = column * (freeWidth - 4) / 2 + 4;
    GameScreen.messageRect[3] = GameScreen.lineGap * 2;
    final int freeHeight = GameCanvas.screenHeight - 4 - GameScreen.messageRect[3];
    GameScreen.messageRect[1] = rowPercent * (freeHeight - 4) / 100 + 4;
    startTimer(seconds);
  }
  
  /**
   * The camera and buffer only scroll in play with no menu open, so dialogs and results show a
   * still view.
   */
  private static void paintWorld(final Graphics graphics) {
    if (GameScreen.currentKind == ' ' && GameScreen.screenState == 'p') {
      scrollTiles();
    }
    // The buffer offset is the camera's pixel position modulo the buffer size, negated; the four
    // copies cover the screen across the wrap.
    final int x = -wrap(0, GameScreen.bufferWidth, -toScreenX(0));
    final int y = -wrap(0, GameScreen.bufferHeight, -toScreenY(0));
    graphics.drawImage(GameScreen.backBuffer, x, y, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(GameScreen.backBuffer, GameScreen.bufferWidth + x, y, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(GameScreen.backBuffer, x, GameScreen.bufferHeight + y, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(GameScreen.backBuffer, GameScreen.bufferWidth + x, GameScreen.bufferHeight + y, Graphics.TOP | Graphics.LEFT);
    currentWorld().paint(graphics);
    // The HUD, the task and the score show only while there are no fade bars.
    if (GameScreen.fadeLevel == 0) {
      paintHud(graphics);
      if (Missions.task != null) {
        Missions.task.paint(graphics);
      }
      paintScore(graphics);
    }
    else {
      graphics.setColor(0);
      final int barHeight = GameScreen.fadeLevel >> 15;
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, barHeight);
      graphics.fillRect(0, GameCanvas.screenHeight - barHeight, GameCanvas.screenWidth, barHeight);
    }
    // Fades move 4096 units per millisecond, an eighth of a pixel, so a 124 ms frame moves the
    // bars 15.5 pixels.
    final int step = 4096 * GameScreen.elapsedMillis;
    if (GameScreen.fadeLevel < GameScreen.targetFadeLevel) {
      GameScreen.fadeLevel += step;
      if (GameScreen.fadeLevel >= GameScreen.targetFadeLevel) {
        GameScreen.fadeLevel = GameScreen.targetFadeLevel;
        Missions.refresh();
      }
    }
    else if (GameScreen.fadeLevel > GameScreen.targetFadeLevel) {
      GameScreen.fadeLevel -= step;
      if (GameScreen.fadeLevel <= GameScreen.targetFadeLevel) {
        GameScreen.fadeLevel = GameScreen.targetFadeLevel;
        Missions.refresh();
      }
    }
  }
  
  /**
   * Draws the minimap as a clipped 28 pixel square at (2, screenHeight - 31), with the map sprite
   * shifted so the player sits at (baseX, baseY). The player arrow is one of 8 sprites chosen by
   * angle: angle 18 gives 18 * 8 / 48 = 3.
   */
  private static void paintHud(final Graphics graphics) {
    final int mapX = toMapScale(GameScreen.player.getX(), true) >> 15;
    final int mapY = toMapScale(GameScreen.player.getY(), false) >> 15;
    graphics.setColor(7931912);
    graphics.setClip(2, GameCanvas.screenHeight - 31, 28, 28);
    graphics.fillRect(2, GameCanvas.screenHeight - 31, 28, 28);
    Sprite.draw(graphics, 264 + GameScreen.worldIndex, GameScreen.iconXs[2] - mapX, GameScreen.iconYs[0] - mapY, 2);
    Sprite.draw(graphics, 158 + GameScreen.player.getAngle() * 8 / GameScreen.fullTurn, GameScreen.iconXs[2], GameScreen.iconYs[0], 0);
    Sprite.draw(graphics, 87, 0, GameCanvas.screenHeight, 0);
    // blinkPhase bounces between 0 and 5, giving paintMarker blink frames 0..2.
    GameScreen.blinkPhase += GameScreen.blinkStep;
    if (GameScreen.blinkPhase == 5 || GameScreen.blinkPhase == 0) {
      GameScreen.blinkStep = -GameScreen.blinkStep;
    }
    Missions.paint(graphics, GameScreen.worldIndex);
    final int flags = GameScreen.player.getFlags();
    // Each of the low six player flag bits that is set shows sprite 95 plus the bit index.
    for (int i = 0; i < 6; ++i) {
      if ((flags & 1 << i) != 0) {
        Sprite.draw(graphics, 95 + i, 0, GameCanvas.screenHeight, 0);
      }
    }
    if (GameScreen.bonusActive) {
      Sprite.draw(graphics, 100, 0, GameCanvas.screenHeight, 0);
      if (GameScreen.blinkOffset != 16 || GameScreen.tickCount % 16 < 12) {
        graphics.setClip(0, GameCanvas.screenHeight - 16 + 14 - GameScreen.blinkOffset, GameCanvas.screenWidth, GameScreen.blinkOffset);
        Sprite.draw(graphics, 77, 0, GameCanvas.screenHeight, 2);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }
    }
    // Sprite 174 appears in play whenever no mission is running.
    if (!Missions.isRunning() && GameScreen.screenState == 'p') {
      Sprite.draw(graphics, 174, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
    }
  }
  
  /**
   * Converts world units into minimap pixels in 15-bit fixed point, so the world's extent spans
   * mapSize pixels: a world 70 tiles wide with map width 70 gives one pixel per tile.
   */
  private static int toMapScale(final int value, final boolean horizontal) {
    final int mapSize = horizontal ? GameScreen.worldWidths[GameScreen.worldIndex] : GameScreen.worldHeights[GameScreen.worldIndex];
    final World world = currentWorld();
    return value * mapSize * 2 / (horizontal ? world.width : world.height);
  }
  
  /**
   * Ignores negative coordinates. Draws the marker on the minimap relative to the player, moved to
   * the rim point for its direction when it is 14 or more pixels out. Kinds 0 and 1 share sprites
   * 143..145, each further kind uses the next three, and blinkPhase picks the frame.
   */
  public static void paintMarker(final Graphics graphics, final int x, final int y, final int kind) {
    if (x >= 0 && y >= 0) {
      int sprite = 143;
      final int dx = toMapScale(x - GameScreen.player.getX(), true);
      final int dy = toMapScale(y - GameScreen.player.getY(), false);
      if (kind > 0) {
        sprite = 143 + (kind - 1) * 3;
      }
      final int frame = GameScreen.blinkPhase / 2 + sprite;
      int mapX = (dx >> 15) + GameScreen.baseX;
      int mapY = (dy >> 15) + GameScreen.baseY;
      final int direction = direction8(dx, dy);
      if (fixLength(dx, dy) >= 458752) {
        mapX = GameScreen.iconXs[direction];
        mapY = GameScreen.iconYs[direction];
      }
      Sprite.draw(graphics, frame, mapX, mapY, 0);
      final int screenX = toScreenX(x);
      final int screenY = toScreenY(y);
      boolean showArrow = true;
      // The screen-edge arrow applies when there is no task, or when the task kind is not 3 or 5,
      // kind 0 only in mission 9, and the world is not 3. In mission 9 only the marker for the
      // current step's target gets one. It shows while the point is off screen, skipping one of
      // every four 8-tick spans.
      if (Missions.task == null || Missions.task != null && Missions.task.kind != 3 && Missions.task.kind != 5 && (Missions.task.kind != 0 || Missions.current == 9) && GameScreen.worldIndex != 3) {
        if (Missions.task != null && Missions.current == 9 && Missions.task.step < Missions.task.stepCount && kind != Missions.task.stepTargets[Missions.task.step]) {
          showArrow = false;
        }
        if (showArrow && (screenX < 0 || screenX >= GameCanvas.screenWidth || screenY < 0 || screenY >= GameCanvas.screenHeight) && GameScreen.tickCount / 8 % 4 != 0) {
          Sprite.draw(graphics, 166 + direction, GameScreen.orbitXs[direction], GameScreen.orbitYs[direction], 0);
        }
      }
    }
  }
  
  /**
   * Returns 0..7 counterclockwise from the right, with y growing downward. slope is 0 when |x|
   * exceeds about 2.414 times |y| (79108 / 32768), 2 when |y| exceeds that times |x|, and 1
   * otherwise: (10, -10) gives 1, (-10, 0) gives 4 and (0, 0) gives 7.
   */
  public static int direction8(int x, int y) {
    int quadrant = 2;
    if (x < 0) {
      x = -x;
      quadrant = 3;
    }
    if (y < 0) {
      y = -y;
      quadrant ^= 0x2;
    }
    int slope = 1;
    if (x > fixMul(y, 79108)) {
      slope = 0;
    }
    if (y > fixMul(x, 79108)) {
      slope = 2;
    }
    switch (quadrant) {
      case 0: {
        return slope;
      }
      case 1: {
        return 4 - slope;
      }
      case 3: {
        return 4 + slope;
      }
      default: {
        return (8 - slope) % 8;
      }
    }
  }
  
  /**
   * Moves the camera, then redraws only the slots whose block changed: moving from block 5 to
   * block 6 with 10 columns redraws slot 5, which now holds block 15, and leaves the others.
   */
  public static void scrollTiles() {
    final int oldTileX = GameScreen.cameraTileX;
    final int oldTileY = GameScreen.cameraTileY;
    updateCamera();
    final int oldStartX = wrap(oldTileX, GameScreen.tileCountX, 0);
    final int newStartX = wrap(GameScreen.cameraTileX, GameScreen.tileCountX, 0);
    final int oldStartY = wrap(oldTileY, GameScreen.tileCountY, 0);
    final int newStartY = wrap(GameScreen.cameraTileY, GameScreen.tileCountY, 0);
    final int oldEndX = oldTileX + GameScreen.tileCountX;
    final int oldEndY = oldTileY + GameScreen.tileCountY;
    final int newEndX = GameScreen.cameraTileX + GameScreen.tileCountX;
    final int newEndY = GameScreen.cameraTileY + GameScreen.tileCountY;
    for (int i = 0; i < GameScreen.tileCountX; ++i) {
      int oldX;
      if ((oldX = oldStartX + i) >= oldEndX) {
        oldX -= GameScreen.tileCountX;
      }
      int newX;
      if ((newX = newStartX + i) >= newEndX) {
        newX -= GameScreen.tileCountX;
      }
      for (int j = 0; j < GameScreen.tileCountY; ++j) {
        int oldY;
        if ((oldY = oldStartY + j) >= oldEndY) {
          oldY -= GameScreen.tileCountY;
        }
        int newY;
        if ((newY = newStartY + j) >= newEndY) {
          newY -= GameScreen.tileCountY;
        }
        if (newX != oldX || newY != oldY) {
          drawTileBlock(i, j, newX, newY);
        }
      }
    }
  }
  
  /**
   * Each block is 2x2 tiles of 10x7 pixels.
   */
  private static void drawTileBlock(final int column, final int row, final int tileX, final int tileY) {
    for (int i = 0; i < 2; ++i) {
      for (int j = 0; j < 2; ++j) {
        drawTile(column * 2 + i, row * 2 + j, currentWorld().getTile(tileX * 2 + i, tileY * 2 + j));
      }
    }
  }
  
  /**
   * Draws tile number tile from image 9, a sheet 16 tiles wide, by clipping to the cell and
   * offsetting the sheet: tile 35 comes from sheet column 3, row 2.
   */
  private static void drawTile(final int column, final int row, final int tile) {
    GameScreen.backGraphics.setClip(column * 10, row * 7, 10, 7);
    GameScreen.backGraphics.drawImage(Sprite.getImage(9), (column - tile % 16) * 10, (row - tile / 16) * 7, Graphics.TOP | Graphics.LEFT);
  }
  
  public static boolean isPassable(final int tileX, final int tileY) {
    return isPassableTile(currentWorld().getTile(tileX, tileY));
  }
  
  /**
   * Tile 511 is always blocked, exits from 512 up always pass, and other tiles are blocked when
   * their bit in layer 1 is set: tile 19 reads bit 3 of byte 2.
   */
  private static boolean isPassableTile(final int tile) {
    if (tile == 511) {
      return false;
    }
    if (tile >= 512) {
      return true;
    }
    if ((GameScreen.tileData[1][tile / 8] & 1 << tile % 8) == 0) {
      return true;
    }
    return false;
  }
  
  public static boolean hasPrimaryFlag(final int x, final int y) {
    return hasTileFlag(0, x, y);
  }
  
  public static boolean hasSecondaryFlag(final int x, final int y) {
    return hasTileFlag(2, x, y);
  }
  
  /**
   * Tiles 511 and up never carry flags.
   */
  private static boolean hasTileFlag(final int layer, final int x, final int y) {
    final int tile;
    if ((tile = tileAt(x, y)) >= 511) {
      return false;
    }
    if ((GameScreen.tileData[layer][tile / 8] & 1 << tile % 8) != 0) {
      return true;
    }
    return false;
  }
  
  /**
   * Each tile spans 16384 world units in both directions.
   */
  private static int tileAt(final int x, final int y) {
    return currentWorld().getTile(x >> 14, y >> 14);
  }
  
  /**
   * The old targets become the blend source and blendWeight restarts, so the camera glides over
   * 1000 ms. prevViewA holds the old primary target and prevViewB the old second one.
   */
  public static void setCameraTargets(final Player viewA, final Player viewB) {
    GameScreen.prevViewA = GameScreen.viewA;
    GameScreen.prevViewB = GameScreen.viewB;
    GameScreen.viewA = viewA;
    GameScreen.viewB = viewB;
    GameScreen.blendWeight = 0;
  }
  
  /**
   * Takes the midpoint of the targets and blends it per mille by blendWeight with the old targets.
   * Both values are divided by 1000 before weighting so the products stay in int range, losing up
   * to 999 units. prevViewA is read only while blendWeight is below 1000.
   */
  private static int blendedViewX() {
    int x = GameScreen.viewA.getViewX();
    if (GameScreen.viewB != null) {
      x = (x + GameScreen.viewB.getViewX()) / 2;
    }
    if (GameScreen.blendWeight == 1000) {
      return x;
    }
    int previous = GameScreen.prevViewA.getViewX();
    if (GameScreen.prevViewB != null) {
      previous = (previous + GameScreen.prevViewB.getViewX()) / 2;
    }
    return x / 1000 * GameScreen.blendWeight + previous / 1000 * (1000 - GameScreen.blendWeight);
  }
  
  private static int blendedViewY() {
    int y = GameScreen.viewA.getViewY();
    if (GameScreen.viewB != null) {
      y = (y + GameScreen.viewB.getViewY()) / 2;
    }
    if (GameScreen.blendWeight == 1000) {
      return y;
    }
    int previous = GameScreen.prevViewA.getViewY();
    if (GameScreen.prevViewB != null) {
      previous = (previous + GameScreen.prevViewB.getViewY()) / 2;
    }
    return y / 1000 * GameScreen.blendWeight + previous / 1000 * (1000 - GameScreen.blendWeight);
  }
  
  /**
   * Moves by rate (a 15-bit fraction) of the distance, with the distance clamped to plus or minus
   * 12288 units, three quarters of a tile: rate 1281 on 8000 units gives 312.
   */
  private static int ease(int distance, final int rate) {
    if (distance > 12288) {
      distance = 12288;
    }
    else if (distance < -12288) {
      distance = -12288;
    }
    return fixMul(distance, rate);
  }
  
  /**
   * Follows only the player, with blending complete and the offset jumped to its target, so the
   * view snaps into place.
   */
  public static void resetCamera() {
    setCameraTargets(GameScreen.player, null);
    GameScreen.blendWeight = 1000;
    setCameraOffset(0, 0);
    GameScreen.offsetX = GameScreen.targetOffsetX;
    GameScreen.offsetY = GameScreen.targetOffsetY;
    updateCameraPosition();
  }
  
  /**
   * Clamps the view inside the world: x to 0..world width minus a screen width, and y to 1..world
   * height minus a screen height. It then derives the block indexes.
   */
  private static void updateCameraPosition() {
    GameScreen.cameraX = blendedViewX() + GameScreen.offsetX;
    GameScreen.cameraY = blendedViewY() + GameScreen.offsetY;
    if (GameScreen.cameraX < 0) {
      GameScreen.cameraX = 0;
    }
    if (GameScreen.cameraY <= 0) {
      GameScreen.cameraY = 1;
    }
    final int maxX = (currentWorld().width << 14) - 2 * GameScreen.tileSpaceX - 1;
    if (GameScreen.cameraX > maxX) {
      GameScreen.cameraX = maxX;
    }
    final int maxY = (currentWorld().height << 14) - (GameCanvas.screenHeight << 15) / 14 - 1;
    if (GameScreen.cameraY > maxY) {
      GameScreen.cameraY = maxY;
    }
    GameScreen.cameraTileX = GameScreen.cameraX >> 15;
    GameScreen.cameraTileY = GameScreen.cameraY >> 15;
  }
  
  /**
   * The base offset centres the target by subtracting half a screen each way, and the shift leads
   * along the heading: 0 and 7 to the right, 1 and 2 up, 3 and 4 to the left, other values down. A
   * heading change restarts blendTimer, so easing starts slowly again.
   */
  private static void setCameraOffset(final int shiftX, final int shiftY) {
    final int heading;
    switch (heading = Player.heading) {
      case 0:
      case 7: {
        GameScreen.targetOffsetX = -GameScreen.tileSpaceX + shiftX;
        GameScreen.targetOffsetY = -GameScreen.tileSpaceY;
        break;
      }
      case 1:
      case 2: {
        GameScreen.targetOffsetX = -GameScreen.tileSpaceX;
        GameScreen.targetOffsetY = -GameScreen.tileSpaceY - shiftY;
        break;
      }
      case 3:
      case 4: {
        GameScreen.targetOffsetX = -GameScreen.tileSpaceX - shiftX;
        GameScreen.targetOffsetY = -GameScreen.tileSpaceY;
        break;
      }
      default: {
        GameScreen.targetOffsetX = -GameScreen.tileSpaceX;
        GameScreen.targetOffsetY = -GameScreen.tileSpaceY + shiftY;
        break;
      }
    }
    if (heading != GameScreen.lastHeading) {
      GameScreen.blendTimer = 0;
      GameScreen.lastHeading = heading;
    }
  }
  
  private static void updateCamera() {
    GameScreen.blendTimer += GameScreen.elapsedMillis;
    GameScreen.blendWeight += GameScreen.elapsedMillis;
    if (GameScreen.blendWeight > 1000) {
      GameScreen.blendWeight = 1000;
    }
    // Controller mode 7 or skipCameraEase remove the lead. Otherwise the lead grows with |speed|
    // up to maxCameraStep, where it is a quarter of the screen.
    if (GameScreen.player.controller.mode != 7 && !GameScreen.skipCameraEase) {
      int speed;
      if ((speed = GameScreen.player.speed) > GameScreen.maxCameraStep) {
        speed = GameScreen.maxCameraStep;
      }
      if (speed < -GameScreen.maxCameraStep) {
        speed = -GameScreen.maxCameraStep;
      }
      if (speed < 0) {
        speed = -speed;
      }
      final int shiftY = GameCanvas.screenHeight * speed / GameScreen.maxCameraSpeed;
      final int shiftX = GameCanvas.screenWidth * speed / GameScreen.maxCameraRange;
      setCameraOffset(shiftX, shiftY);
    }
    else {
      setCameraOffset(0, 0);
    }
    int rate;
    // The rate grows with the time since the heading changed: with 62 ms elapsed and blendTimer at
    // 62, it is 62 * 62 / 3 = 1281, about 4% per frame, reaching the 32768 cap after about 1.6 s.
    if ((rate = GameScreen.elapsedMillis * GameScreen.blendTimer / 3) > 32768) {
      rate = 32768;
    }
    if (GameScreen.skipCameraEase) {
      GameScreen.offsetX = GameScreen.targetOffsetX;
      GameScreen.offsetY = GameScreen.targetOffsetY;
    }
    else {
      GameScreen.offsetX += ease(GameScreen.targetOffsetX - GameScreen.offsetX, rate);
      GameScreen.offsetY += ease(GameScreen.targetOffsetY - GameScreen.offsetY, rate);
    }
    updateCameraPosition();
    GameScreen.skipCameraEase = false;
  }
  
  public static World currentWorld() {
    return GameScreen.worlds[GameScreen.worldIndex];
  }
  
  /**
   * Remembers the world being left, which enterWorld passes on, and shows the intro before the new
   * world is entered.
   */
  public static void changeWorld(final int worldIndex) {
    GameScreen.previousWorld = GameScreen.worldIndex;
    GameScreen.worldIndex = worldIndex;
    showWorldIntro();
  }
  
  public static int spawnX(final byte spawn, final int offset) {
    return tileCenter(currentWorld().spawnX(spawn)) - offset;
  }
  
  public static int spawnY(final byte spawn, final int offset) {
    return tileCenter(currentWorld().spawnY(spawn)) - offset;
  }
  
  /**
   * Centre of a tile in world units: tile 3 gives (98304 + 16384) >> 1 = 57344, which is 3 * 16384
   * + 8192.
   */
  private static int tileCenter(final int tile) {
    return (tile << 15) + 16384 >> 1;
  }
  
  private static void setMusicEnabled(final boolean musicEnabled) {
    GameScreen.musicEnabled = musicEnabled;
    if (GameScreen.musicEnabled) {
      resumeMusic();
      return;
    }
    pauseMusic();
  }
  
  private static void setMusicOption(final int[] options, final int index) {
    if (GameScreen.musicEnabled) {
      options[index] = 0;
      return;
    }
    options[index] = 1;
  }
  
  public static void stopMusic() {
    GameScreen.sound.stop();
  }
  
  /**
   * Acts only when the track changes: it stops playback, records the new state, then starts it if
   * music is enabled.
   */
  public static void playMusic(final int musicState) {
    if (musicState != GameScreen.musicState) {
      pauseMusic();
      GameScreen.musicState = musicState;
      resumeMusic();
    }
  }
  
  private static void resumeMusic() {
    // Tracks 4 and 5 go through playOnce and the others through play; nothing plays for -1 or
    // while music is off.
    if (GameScreen.musicEnabled && GameScreen.musicState != -1) {
      if (GameScreen.musicState != 4 && GameScreen.musicState != 5) {
        GameScreen.sound.play(GameScreen.musicState);
        return;
      }
      GameScreen.sound.playOnce(GameScreen.musicState);
    }
  }
  
  private static void pauseMusic() {
    GameScreen.sound.stop();
  }
  
  private static void closeRecordStore() {
    try {
      if (GameScreen.recordStore != null) {
        GameScreen.recordStore.closeRecordStore();
      }
    }
    catch (Exception ex) {}
    GameScreen.recordStore = null;
  }
  
  /**
   * Opens the store, creating it if missing. Returns null for an empty store or any failure, and
   * otherwise decodes record recordId.
   */
  private static byte[][] readRecord(final int recordId) {
    try {
      GameScreen.recordStore = RecordStore.openRecordStore("carshi", true);
      if (GameScreen.recordStore.getNumRecords() != 0) {
        final byte[] record = GameScreen.recordStore.getRecord(recordId);
        closeRecordStore();
        return decode(new ByteArrayInputStream(record));
      }
    }
    catch (Exception ex) {}
    closeRecordStore();
    return null;
  }
  
  /**
   * Adds empty records until recordId exists, since record store ids count from 1, then overwrites
   * it. Failures are ignored, and the store is closed either way.
   */
  private static void writeRecord(final byte[][] records, final int recordId) {
    try {
      final byte[] data = encode(records);
      GameScreen.recordStore = RecordStore.openRecordStore("carshi", true);
      while (GameScreen.recordStore.getNumRecords() < recordId) {
        GameScreen.recordStore.addRecord(GameScreen.emptyBytes, 0, 0);
      }
      GameScreen.recordStore.setRecord(recordId, data, 0, data.length);
    }
    catch (Exception ex) {}
    closeRecordStore();
  }
  
  /**
   * Layout: a varint row count, then for each row a varint length and its bytes. Null rows are
   * replaced with emptyBytes in the caller's array, and a null array encodes as a single 0.
   */
  private static byte[] encode(final byte[][] records) {
    if (records == null) {
      return new byte[] { 0 };
    }
    try {
      final ByteArrayOutputStream stream = new ByteArrayOutputStream();
      writeVarInt(stream, records.length);
      for (int i = 0; i < records.length; ++i) {
        if (records[i] == null) {
          records[i] = GameScreen.emptyBytes;
        }
        writeVarInt(stream, records[i].length);
        for (int j = 0; j < records[i].length; ++j) {
          stream.write(records[i][j]);
        }
      }
      final byte[] bytes = stream.toByteArray();
      stream.close();
      return bytes;
    }
    catch (IOException ex) {
      return null;
    }
  }
  
  /**
   * The inverse of encode: a count of 0 returns the shared emptyRecords, and an IOException
   * returns null.
   */
  public static byte[][] decode(final InputStream stream) {
    try {
      final int count;
      if ((count = readVarInt(stream)) == 0) {
        return GameScreen.emptyRecords;
      }
      final byte[][] records = new byte[count][];
      for (int i = 0; i < count; ++i) {
        records[i] = readBytes(stream);
      }
      stream.close();
      return records;
    }
    catch (IOException ex) {
      return null;
    }
  }
  
  /**
   * Keeps reading until length bytes have arrived.
   */
  private static byte[] readBytes(final InputStream stream) throws IOException {
    final int length;
    if ((length = readVarInt(stream)) == 0) {
      return GameScreen.emptyBytes;
    }
    final byte[] bytes = new byte[length];
    for (int read = 0; read < length; read += stream.read(bytes, read, length - read)) {}
    return bytes;
  }
  
  // Big-endian base-128 number; the high bit marks that more bytes follow.
  private static int readVarInt(final InputStream stream) throws IOException {
    int value = 0;
    int read = 128;
    while (read > 127) {
      read = stream.read();
      // For example, 0x82 0x2C reads 2 and then (2 << 7) | 44 = 300.
      value = value << 7 | (read & 0x7F);
    }
    return value;
  }
  
  private static void writeVarInt(final OutputStream stream, final int value) throws IOException {
    writeVarIntPart(stream, value, 0);
  }
  
  /**
   * Writes the higher 7-bit groups first with bit 128 set and the last group without it: 300
   * becomes 0x82 0x2C.
   */
  private static void writeVarIntPart(final OutputStream stream, final int value, final int flag) throws IOException {
    if (value > 127) {
      writeVarIntPart(stream, value >> 7, 128);
    }
    stream.write((value & 0x7F) | flag);
  }
  
  public static InputStream openResource(final String path) {
    return GameScreen.instance.getClass().getResourceAsStream(path);
  }
  
  /**
   * A car is usable when its level is at most carLevel; isNextUnlock matches exactly one level
   * above it.
   */
  public static boolean isUnlocked(final Sprite car) {
    if (car.getLevel() <= GameScreen.carLevel) {
      return true;
    }
    return false;
  }
  
  public static boolean isNextUnlock(final Sprite car) {
    if (car.getLevel() == GameScreen.carLevel + 1) {
      return true;
    }
    return false;
  }
  
  public static void unlockCar() {
    ++GameScreen.carLevel;
  }
  
  /**
   * On a fresh press, action 0 opens menu 'H', left and right cycle the area through 0..5 with
   * wrap, and confirm opens the main menu.
   */
  private static void updateStats() {
    if (GameCanvas.keyHold != 1) {
      return;
    }
    switch (GameCanvas.keyAction) {
      case 0: {
        openMenu('H');
        break;
      }
      case 4: {
        if (--GameScreen.menuSelection == -1) {
          GameScreen.menuSelection += 6;
          return;
        }
        break;
      }
      case 5:
      case 10: {
        openMenu('M');
        return;
      }
      case 6: {
        if (++GameScreen.menuSelection == 6) {
          GameScreen.menuSelection -= 6;
          return;
        }
        break;
      }
      default: {
        break;
      }
    }
  }
  
  /**
   * Lists each mission in the selected area by text 'M' 47 + mission, with points (rankScore +
   * collected) * 10. It then shows the area total and the grand total over missions 1..30, plus
   * arrow sprites at both sides.
   */
  private static void paintStats(final Graphics graphics) {
    clearScreen(graphics);
    final int top = GameScreen.headerY;
    graphics.setColor(16777215);
    drawColoredText(graphics, getText('S', 14), GameCanvas.centerX, top, Graphics.TOP | Graphics.HCENTER, 2);
    final int areaY = top + GameScreen.rowHeight;
    drawColoredText(graphics, getText('S', GameScreen.menuSelection), GameCanvas.centerX, areaY, Graphics.TOP | Graphics.HCENTER, 2);
    int y = areaY + GameScreen.rowHeight;
    int areaTotal = 0;
    int total = 0;
    for (int mission = 1; mission < 31; ++mission) {
      final byte[] record = GameScreen.saveRecords[mission];
      final int points = (rankScore(record[0], record[2]) + record[1]) * 10;
      total += points;
      if (Missions.lookup((short)mission, 1) == GameScreen.menuSelection) {
        areaTotal += points;
        drawColoredText(graphics, getText('M', 47 + mission), 13, y, Graphics.TOP | Graphics.LEFT, 2);
        drawColoredText(graphics, "" + points, GameCanvas.screenWidth - 13, y, Graphics.TOP | Graphics.RIGHT, 2);
        y += GameScreen.rowHeight;
      }
    }
    final int footer = GameScreen.footerY;
    drawColoredText(graphics, getText('S', GameScreen.menuSelection + 15), 13, footer, Graphics.TOP | Graphics.LEFT, 2);
    drawColoredText(graphics, "" + areaTotal, GameCanvas.screenWidth - 13, footer, Graphics.TOP | Graphics.RIGHT, 2);
    final int totalY = footer + GameScreen.rowHeight;
    drawColoredText(graphics, getText('S', 21), 13, totalY, Graphics.TOP | Graphics.LEFT, 2);
    drawColoredText(graphics, "" + total, GameCanvas.screenWidth - 13, totalY, Graphics.TOP | Graphics.RIGHT, 2);
    paintSoftKeys(graphics, false);
    final int hintY = totalY + 3 * GameScreen.rowHeight;
    drawColoredText(graphics, getText('S', 22), GameCanvas.centerX, hintY, Graphics.TOP | Graphics.HCENTER, 2);
    Sprite.draw(graphics, 203, 0, GameCanvas.centerY, 0);
    Sprite.draw(graphics, 204, GameCanvas.screenWidth, GameCanvas.centerY, 0);
  }
}
