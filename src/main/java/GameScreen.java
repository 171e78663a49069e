import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The canvas runs its own loop thread. All game state is static, and all drawing goes through
 * static helpers aimed at the current target.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    public static GameScreen instance;

    public static PMMIDlet midlet = null;

    // === Static key input system ===
    public static int keysHeld = 0;
    /**
     * keysPrevious is the keysHeld snapshot from the frame before. Comparing the two gives the
     * one-frame press and release edges.
     */
    public static int keysPrevious = 0;

    /**
     * frameCounter collects the bits of keys pressed since the last endFrame and keeps them while
     * the key stays down. frameCount collects the bits of keys released in the same span, and
     * endFrame uses it as a clear mask.
     */
    public static int frameCounter = 0;
    public static int frameCount = 0;

    // Key code tables; a code found in table n maps to key bit (1 << n)
    public static final short[][] dataTables = {
        KeyTables.bit0, KeyTables.bit1, KeyTables.bit2, KeyTables.bit3, KeyTables.bit4, KeyTables.bit5,
        KeyTables.bit6, KeyTables.bit7, KeyTables.bit8, KeyTables.bit9, KeyTables.bit10
    };

    public static Graphics graphics, graphics2;

    public static int targetWidth, targetHeight;

    public static boolean paused;

    public static long lastTime, currentTime;

    public static String gameCode = "PMEAMM";

    public static boolean soundEnabled = true;

    private static int midiPlayerCount;
    private static int sampledPlayerCount;
    private static int soundSlots;
    private static int playingSlot;
    private static long startTime2;
    private static int[] barHeights;
    private static boolean[] flagsF;
    private static boolean[] columnFlags;
    private static boolean[] cellFlags;
    private static int[] counters;
    private static int[] offsets;
    private static String[] soundNames;
    private static int activePlayers;
    private static Player[] players;
    private static Player[] midiPlayers;
    public static DataInputStream inputStream = null;
    public static int frameCounter2;
    public static boolean loading2 = false;
    public static int selectedIndex = -1;
    public static int selectedIndex2 = -1;
    public static short[] resourceIds;
    public static byte[] byteTableA;
    public static int[] intTableA;
    public static byte[] byteBuffer;
    public static int[] intBuffer;
    public static int frameIndex2;
    /**
     * 4129 is 0x1021, the CRC-16-CCITT generator polynomial.
     */
    private static int crcPoly = 4129;
    /**
     * There is one precomputed entry for each possible byte value.
     */
    private static int[] crcTable = new int[256];
    public static int cursorX2;
    public static int currentLayer;
    public static int cameraY2;
    public static int[][][] tileMap;
    public static int[][][] layerData;
    public static int[][] levelTable;
    public static boolean[][] flags;
    public static byte[][] flagBytes;
    public static byte[][] mapDataB;
    public static int[] counters2;
    public static int[] levelOffsets;
    public static boolean[] screenVisited;
    private static int tempF;
    private static int tempG;
    public static int[] spriteFrames;
    public static int[] segmentIndex2;
    public static Image[] imagesA;
    private static byte[] tileData;
    private static int tempH;
    private static int tempI;
    private static int tempJ;
    private static byte[] objectData;
    public static long elapsedTime;
    public static boolean sentTrackVolume = true;
    public static int score;
    public static int currentScreen = -2;
    public static int lives;
    public static int coins;
    public static boolean exiting = false;
    private static long timeBase;
    private static long pauseStart;
    private static long pauseTotal;
    public static byte[] curtainData;
    public static boolean curtainDone;
    public static int curtainTime;
    public static int effectClock = 10000;
    public static boolean[] emitterActive;
    public static boolean[] emitterDone;
    public static int[] emitterX;
    public static int[] emitterY;
    public static int[] emitterColor;
    public static int[] emitterHeight;
    public static int[] emitterSpread;
    public static int[] emitterLife;
    public static int[][] particleOffsetX;
    public static int[][] particleStart;
    public static byte[] vortexLayer1;
    public static byte[] vortexLayer2;
    public static byte[] vortexLayer3;
    public static boolean fadeActive;
    public static boolean fadeEnabled;
    public static boolean fadeOut;
    public static int fadeRed;
    public static int fadeGreen;
    public static int fadeBlue;
    public static int fadeLevel;
    public static int fadeDuration;
    public static int fadeElapsed;
    public static int fadeMax;
    public static int[] sparkX;
    public static int[] sparkY;
    public static short[] sparkVelX;
    public static short[] sparkVelY;
    public static short[] sparkLife;
    /**
     * The colors are 0xRRGGBB ints, the form Graphics.setColor(int) takes. For example, 16711680
     * is 0xFF0000.
     */
    public static int[] colorPalette = {16777215, 16711680, 65280, 255, 16776960, 14276889, 15132922, 9205843};
    public static int sparkTimer;
    public static short sparkOriginX;
    public static short sparkOriginY;
    public static Image hudImage;
    public static int textLevel;
    public static boolean textClosing;
    /**
     * The item tables are parallel, with 34 entries each. Every index with a non-zero sprite id
     * here has a non-null list in itemFrameLists, and every index with 0 has null there.
     */
    public static final int[] animOffsets = {6, 7, 0, 0, 0, 0, 8, 0, 0, 10, 0, 0, 0, 0, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 19, 20, 21, 22};
    public static final int[][] dialogIds = {{57, 58, 59},
            {60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84}, null,
            null, null, null, {85, 86, 87}, null, null, {96}, null, null, null, null, null, null,
            {102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116}, null, null, null, null, null,
            null, null, null, null, null, null, null, null, {137, 138, 139, 140, 141, 142}, {143, 144, 145, 146, 147},
            {148, 149, 150, 151, 152, 153, 154, 155, 156}, {157, 158, 159, 160, 161, 162, 163}};
    public static byte[] collisionMap2;
    public static byte[] introMask;
    public static long introStartTime;
    public static int friction;
    /**
     * There are 11 consecutive ids, one per entry of this table.
     */
    public static final int[] introFrames = {184, 185, 186, 187, 188, 189, 190, 191, 192, 193, 194};
    public static long frameStartTime;
    public static int hitCount;
    public static int elapsedTicks;
    public static boolean gameOver2;
    public static boolean helpVisible;
    public static int lastAction = -1;
    public static int menuCol;
    public static int menuRow;
    public static int cursor;
    public static int menuHeight;
    public static int lastCamX;
    public static byte[] iconsA;
    public static byte[] iconsB;
    public static Image logoImage;
    public static boolean saveLoaded = false;
    public static int activeScreen;
    public static int lastCamZ;
    public static boolean gameRunning;
    public static boolean redrawNeeded;
    public static GameText fontA;
    public static MoreGamesMenu moreGamesScreen = null;
    public static final Object[] moreGamesImages = new Object[5];
    public static boolean firstRun2 = true;
    public static boolean moreGamesReady = false;
    public static boolean overlayActive = false;
    public static final byte[] animTypes = {11, 24, 8, 16, 30, 31, 32, 33};
    public static boolean mapLoaded;
    public static byte[] colorTable;
    public static byte[] dataD;
    public static Image[] imagesB;
    public static int lastLevel;
    public static GameText fontB;
    public static int cameraX;
    public static int cameraY;
    public static int cellSize;
    /**
     * This table is indexed by the same item numbers as itemSpriteIds and has 34 entries too.
     */
    public static final int[] animIndices = {29, 30, 0, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 0,
            46, 0, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 56, 56, 56};
    public static final int[] colorTable2 = {16711935, 16711680, 255, 65280, 0, 16777215, 10503693, 12648430};
    public static short[] itemIds;
    public static int scriptPos;
    public static int bonusIndex;
    public static boolean bonusActive;
    public static int loadSlot;
    public static long deadline;
    public static boolean hintFlag;
    public static boolean runningFlag;
    public static boolean extraFlag;
    public static int[] scriptVars;
    public static boolean loopAnim;
    public static boolean endFlag;
    public static boolean rankShown;
    public static Image[] cursorImages;
    public static boolean pauseRequested;
    public static boolean cheatEnabled;
    public static short[][] scripts;
    public static int comboCount;
    public static int comboTimer;
    public static int hintTimer = 0;
    public static long startTime;
    public static long lastRecord;
    public static int panelX;
    public static int panelY;
    public static int savedState;
    public static int fadeTargetX;
    public static int dartCount;
    public static long gameClock;
    public static int jumpCount;
    public static int dialogState;
    public static boolean musicEnabled = true;
    public static int fallSpeed;
    public static byte[] logoData;
    public static int camX;
    public static int camY;
    public static int camZ;
    public static int savedIndex = -1;
    public static int charCount;
    public static int attackPower;
    public static int cursorY;
    public static int menuState;
    public static int accel;
    public static int gravity;
    public static int friction2;
    public static int bounce;
    public static int scaleFixed = 65536;
    public static int direction = 1;
    public static int activeSprite;
    public static byte defaultLevelType;
    public static int carriedLayer;
    public static int cameraMode;
    public static int ammo;
    public static boolean bonusFlag;
    public static int kills;
    public static int drag;
    public static int deaths;
    public static int rescues;
    public static int bossHp;
    public static int savedZoom;
    public static int savedPhase;
    public static int reloadTime;
    public static int currentAnim;
    public static int flashTimer;
    public static int animFrame;
    public static boolean alternateFlag;
    public static short[] currentAnimHeader;
    public static short[][] currentKeyframes;
    public static int[][][] currentKeyframeData;
    public static short[] currentFrameTimes;
    public static boolean animLooping;
    public static int animMode;
    public static int animLength;
    public static int animLoopType;
    public static int animKeyCount;
    public static int animLastKey;
    public static int[][] poseBuffer;
    public static int[] tweenPose;
    public static int poseCount;
    public static int backupPrevAnim;
    public static int backupAnim;
    public static short[] backupHeader;
    public static short[][] backupKeyTable;
    public static int[][][] backupKeyData;
    public static short[] backupFrameTimes;
    public static int backupMode;
    public static boolean backupLooping;
    public static int backupAnimLoopType;
    public static int backupLength;
    public static int backupKeyCount;
    public static boolean backupRunning;
    public static int[][] backupPoses;
    public static int backupLastKey;
    public static byte[][] rawPartBytes;
    public static short[][] partData;
    public static short[][] animHeaders;
    public static short[][][] animKeyTable;
    public static short[][] animFrameTimes;
    public static int[][][][] animDetailTable;
    public static boolean drawingEnabled = true;
    public static final byte[] trackATileTypes = {16, 31, 32, 33, 6, 9, 28};
    public static final byte[] trackBTileTypes = {16, 30, 31, 32, 33};
    public static boolean autoRepeat;
    public static boolean hasSpecialA;
    public static boolean hasSpecialB;
    public static int selectedLevel;
    public static int bonusTimer;
    public static boolean tipShown;
    public static boolean debugMode;
    public static int bonusPoints;
    public static int bonusMax;
    public static int hitboxScale;
    public static int bonusPoints2;
    public static int cameraIndex;
    public static int bossHealth;
    public static int ammoCount;
    public static byte carriedTile;
    public static boolean pausedMenu;
    public static boolean confirmDialog;
    public static int menuOffset;
    public static int enemyCount;
    public static int powerUpTimer;
    public static short[] trackAHeader;
    public static short[][] trackAKeys;
    public static int[][][] trackAPoses;
    public static short[] trackATimes;
    public static int comboMultiplier;
    public static boolean spriteLoaded;
    public static int shakeAmount;
    public static int boardHeight;
    public static int fuelLevel;
    public static boolean spriteFlip;
    public static int shieldTime;
    public static int[][] trackAJoints;
    public static int gravityScale;
    public static int jumpForce;
    public static int animTick;
    public static short[] trackBHeader;
    public static short[][] trackBKeys;
    public static int[][][] trackBPoses;
    public static short[] trackBTimes;
    public static int animSpeed;
    public static boolean cameraLocked;
    public static int animLoops;
    public static int bonusTimer2;
    public static int ammoCount2;
    public static boolean spriteFlip2;
    public static int cameraTargetY;
    public static int[][] trackBJoints;
    public static short[] roomData;
    public static int bannerStep;
    public static int bulletSpeed;
    public static int groundLevel;
    public static int airTime;
    public static int[] linkLength;
    public static int bgOffset;
    public static int clipY2;
    public static int healthPoints;
    public static int[] linkStiffness;
    public static int[] linkFrom;
    public static int[] linkColor;
    public static int[] linkTo;
    public static int[] linkType;
    public static int[] cameraBounds;
    public static boolean[] linkEnabled;
    public static int chestCount;
    public static int boundMinX = 0;
    public static int boundMinY = 0;
    public static int boundMinZ = 0;
    public static int boundMaxX = 262144;
    public static int boundMaxY = 65536;
    public static int boundMaxZ = 65536;
    public static long lastPhysicsTime;
    public static int entityCount;
    public static int[] entityX;
    public static int[] entityY;
    public static int[] entityRadius;
    public static int[] entityFlags;
    public static int[] entityInvMass;
    public static int[] entityZ;
    public static int[] prevZ;
    public static int[] prevX;
    public static int[] prevY;
    public static byte[] entityLink;
    public static boolean[] entityActive;
    public static int musicIndex = -1;
    /**
     * These defaults match the fixed 128x160 screen used by setTarget and run.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 160;
    public static int scrollX;
    public static int scrollY;
    public static int camPosX;
    public static int camPosY;
    public static int camGoalX;
    public static int camGoalY;
    public static int backupPoseCount;
    public static int viewX;
    public static int camFollow;
    public static int camMinX;
    public static int camMinY;
    public static int camMaxX;
    public static int camMaxY;
    public static int centerX;
    public static int centerY;
    public static int viewY;
    public static int projectedX;
    public static int maxViewY;
    public static boolean secondaryClipOn = false;
    public static int primaryClipMode;
    public static int primaryClipX;
    public static int primaryClipY;
    public static int primaryClipW;
    public static int primaryClipH;
    public static boolean primaryClipOn = false;
    public static int secondaryClipX;
    public static int secondaryClipY;
    public static int secondaryClipW;
    public static int secondaryClipH;
    public static int cursorWorldX;
    public static int cursorWorldY;
    public static int cursorScreenX;
    public static int cursorScreenY;
    public static int areaLeft;
    public static int areaTop;
    public static int areaRight;
    public static int areaBottom;
    public static int limitLeft;
    public static int limitTop;
    public static int limitRight;
    public static int limitBottom;
    public static short[] cursorFrames = {13, 12};
    public static int cursorFrame;
    public static int cursorFrameIndex;
    public static short[] cursorOffsetX = {0, 0};
    public static short[] cursorOffsetY = {0, 0};
    public static short[] cursorWidth = {0, 0};
    public static short[] cursorHeight = {0, 0};
    public static boolean cursorMoving;
    public static int moveTargetX;
    public static int moveTargetY;
    public static int moveStepX;
    public static int moveStepY;
    public static boolean movePositiveX;
    public static boolean movePositiveY;
    public static int hoveredIndex;
    public static int headerCount;
    public static int activeIndex = -1;
    /**
     * The three font file tables run in parallel, one entry per font. A new font needs an entry in
     * all three.
     */
    public static final String[] fontDataFiles = {"fnt_standard.rff", "fnt_about.rff"};
    public static final String[] fontImageFiles = {"fnt_standard.pim", "fnt_about.pim"};
    public static final String[] fontPaletteFiles = {"fnt_standard.ppl", "fnt_about.ppl"};
    public static Image[] fontImages;
    public static Object[] fonts;
    public static boolean selectionPending;
    public static GameText versionText;

    /**
     * The entries come in pairs, so the array length is twice the number of mapped codes.
     */
    public static final int[] idMap = {
        65560, 7,
        65555, 10,
        65568, 11,
        65564, 12,
        65550, 13,
        65554, 14,
        65547, 15,
        65544, 16,
        65542, 17,
        65548, 18,
        65562, 19,
        65565, 20,
        65545, 21,
        65553, 24,
        65563, 25,
        65558, 6,
        65549, 26
    };

    public static int itemCount;
    public static byte[] itemState;
    public static byte[] previousState;
    public static int[] itemX;
    public static int[] itemY;
    public static int[] itemScreenX;
    public static int[] entityLayer;
    public static int[] itemScreenY;
    public static int[] objectPrevZ;
    public static int[] objectProjX;
    public static int[] objectProjY;
    public static short[] cosTable;
    public static byte[] stateFlags;
    public static short[] stateSprite;
    public static short[] sinTable;
    public static short[] stateOffsetX;
    public static short[] stateOffsetY;
    public static byte[] itemPadding;
    public static int snapX;
    public static int snapY;
    public static int selectedUnit;
    public static int[] entityAlpha;
    public static int[] drawOrder;
    public static int[] sortKeys;
    public static int cursorCount;
    public static short[] stateWidth;
    public static boolean unitsReused;
    public static short[] stateHeight;
    public static short[] stateTileY;
    public static short[] stateTimer;
    public static byte[] stateFrame;
    public static short[][] trackX;
    public static short[][] trackY;
    public static short[][] trackZ;
    public static short[][] trackTimes;
    public static byte[] animTarget;
    public static byte[] animTrack;
    public static int[] animTime;
    public static byte[] animKey;
    public static short[] unitTypes;
    public static boolean loadingDone;
    public static boolean exitRequested;
    public static long lastFrameTime2;
    public static GameText fontMain = null;
    public static short[] lastProgress;
    public static GameText emptyText;
    public static int frameIndex;
    public static final byte[][] spriteTemplates = {{2, 0, -88, -1, -88, 3, -40, 4, 40, 4, 40, 24, -40, 24},
            {4, 0, -88, -1, -88, 3, -40, 4, 40, 4, 40, 24, -40, 24, 0, 85, 85, 85, 3, -36, 4, -21, 4, -21, 23, -36, 23},
            {5, 0, -88, -1, -88, 3, -40, 4, 40, 4, 40, 24, -40, 24, 0, 85, 85, 85, 3, -36, 4, -21, 4, -21, 23, -36, 23,
            3, -17, 4, -2, 4, -2, 23, -17, 23},
            {6, 0, -88, -1, -88, 3, -40, 4, 40, 4, 40, 24, -40, 24, 0, 85, 85, 85, 3, -36, 4, -21, 4, -21, 23, -36, 23,
            3, -17, 4, -2, 4, -2, 23, -17, 23, 3, 2, 4, 17, 4, 17, 23, 2, 23},
            {7, 0, -88, -1, -88, 3, -40, 4, 40, 4, 40, 24, -40, 24, 0, 85, 85, 85, 3, -36, 4, -21, 4, -21, 23, -36, 23,
            3, -17, 4, -2, 4, -2, 23, -17, 23, 3, 2, 4, 17, 4, 17, 23, 2, 23, 3, 21, 4, 36, 4, 36, 23, 21, 23}};
    public static final byte[] spriteData = {19, 0, 85, 85, 85, 3, -45, 25, -34, 25, -34, 45, -45, 45, 3, -60, 41,
            -40, 41, -40, 52, -60, 52, 1, -40, 46, 6, 1, -40, -46, 6, 1, 39, -46, 6, 1, 40, 46, 6, 3, -60, -52, -40, -52,
            -40, -41, -60, -41, 3, 40, -52, 60, -52, 60, -41, 40, -41, 3, 40, 41, 60, 41, 60, 52, 40, 52, 3, -45, -48,
            -34, -48, -34, -28, -45, -28, 3, 33, -47, 44, -47, 44, -27, 33, -27, 3, 34, 27, 45, 27, 45, 47, 34, 47, 3,
            -50, -33, 50, -33, 50, 32, -50, 32, 0, -88, -1, -88, 3, -45, -30, 45, -30, 45, 29, -45, 29, 0, -39, -1, -39,
            1, 30, -15, 9, 1, 24, -2, 3};
    public static boolean loading = false;
    public static Image shapeImage;
    public static int projectedY;
    public static int shapeY;
    public static GameText titleSprite;
    public static short[] lastSegment;
    public static int heldBits;
    public static int[] blinkPattern;
    public static int blinkIndex;
    public static byte defaultState;
    public static byte savedLevelType;
    public static byte animSetId;
    public static byte fillByte;
    public static byte difficulty;
    public static int pickupCount;
    public static int creditsDisplayed;
    public static Image[] frameImages;
    public static byte[] frameOffsets;
    public static byte[] itemShiftX;
    public static byte[] itemShiftY;
    public static short[][] animations;
    public static short[] loadingLayout;
    public static short[] optionHelpIds;
    public static short[] optionIconIds;
    public static byte[] optionTypes;
    public static GameText optionSprite;
    public static short[] optionFrames;
    public static int creditsX;
    public static int creditsY;
    public static int creditsScroll;
    public static int creditsSpeed;
    public static int creditsLine;
    public static int creditsCount;
    public static int creditsTimer;
    public static int creditsHeight;
    public static int creditsWidth;
    public static int creditsColor;
    public static int creditsState;
    public static boolean creditsShown;
    public static long creditsTime;
    public static short[] creditsLines;
    public static short[] creditsColors;
    public static int creditsIndex;

    // Set by cycleMode: the map enters the exit target's room at once.
    public static boolean directEntry;
    // Values recorded by script opcodes 31 and 43; [2] is the exit target that cycleMode reads.
    public static byte[] modeParams = new byte[8];
    // Why the menu was left last: 0 into play, 1 to the title, 2 to the map.
    public static int menuExitReason;
    // The text box of startDialog/drawTextBlock and the text group it loaded (-1 none).
    public static GameText dlgText;
    public static short[] dlgLayout;
    public static int dlgFont, dlgW, dlgH;
    public static int dlgGroup = -1;

    static {
        short[] frameIds = {114, 118, 122, 126};
        int[] fillColors = {4934475, 4934475, 4934475, 4934475};
        blinkPattern = new int[]{8, 16, 8, 16, 2};
        blinkIndex = 0;
        creditsShown = false;
        creditsTime = 0L;
    }

    public GameScreen() throws IOException {
        // Passing false keeps keyPressed and keyReleased callbacks coming, and the key system here
        // depends on them.
        super(false);
        setFullScreenMode(true);
        // The static helpers reach the canvas through this field. flushFrame fails if it is called
        // before a GameScreen has been constructed.
        instance = this;
    }

    public final void hideNotify() {
        frameCounter = 0;
        // frameCounter is cleared so keys held while the canvas was hidden do not come back as
        // held after the next endFrame.
        paused = true;
        stopAll();
        updateSounds();
        beginLoading();
    }

    public final void showNotify() {
    }

    public final void start(PMMIDlet owner) {
        midlet = owner;
        // The game loop runs on its own thread so the platform's event and lifecycle calls are not
        // blocked while a frame runs.
        Thread thread = new Thread(this);
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    public final void run() {
        graphics = getGraphics();
        // The screen target must be selected before setClip, because setClip acts on graphics2.
        GameScreen.setTarget((Image) null);
        GameScreen.setClip(0, 0, 128, 160);
        gameLoop();
        // prepareScreen returning is what ends the application. Nothing after it restarts the
        // loop.
        midlet.exitApp();
    }

    public static final void tick() {
        pollFrame();
    }

    public static final void endFrame() {
        // The short sleep runs before the latch so the event thread can deliver pending key
        // callbacks into this frame.
        sleep(5L);
        keysPrevious = keysHeld;
        // Latch order matters. keysHeld takes everything pressed since the last frame, including
        // keys already released, so a press and release inside one frame still shows as held for
        // one frame. Only after that are the released bits cleared. Example: bit 4 pressed and
        // released within a frame gives frameCounter=4 and frameCount=4; here keysHeld=4 and
        // frameCounter=0, and on the next call keysHeld=0, so isReleased(4) fires.
        // The key callbacks hold the canvas's lock while they set bits, so none is lost here.
        synchronized (instance) {
            keysHeld = frameCounter;
            frameCounter &= ~frameCount;
            frameCount = 0;
        }
    }

    // Maps a key code to its bit in the key state; unknown codes map to 0x100000
    private static int keyMask(int key) {
        for (int row = 0; row < dataTables.length; row++) {
            for (int col = 0; col < dataTables[row].length; col++) {
                if (key == dataTables[row][col]) {
                    return 1 << row;
                }
            }
        }
        return 0x100000;
    }

    public final synchronized void keyPressed(int key) {
        onEvent(key);
        // onEvent runs before the bit is recorded. The super call follows, so the GameCanvas key
        // state also stays current.
        frameCounter |= keyMask(key);
        super.keyPressed(key);
        if (key == -6) {
            // For -6 and -7 the bits are also put into frameCount, so endFrame clears them after
            // one frame even if the key is still down. They act as single-frame presses, not held
            // keys.
            frameCount |= 1;
            // 0x800 and 0x1000 are bits 11 and 12. These lie above the 11 table bits (0 to 10) and
            // below the 0x100000 fallback, so they cannot collide with a table-mapped key.
            frameCount |= 0x800;
            frameCounter |= 0x800;
        }
        if (key == -7) {
            frameCount |= 4;
            frameCount |= 0x1000;
            frameCounter |= 0x1000;
        }
    }

    public final synchronized void keyReleased(int key) {
        // A release only marks the bit for clearing. The bit stays in frameCounter until endFrame,
        // so the press is never lost before the frame sees it.
        frameCount |= keyMask(key);
        super.keyReleased(key);
    }

    public static final boolean isHeld(int key) {
        // Every bit this class sets is below bit 31, so a non-zero AND is always positive. With a
        // multi-bit mask this is true if any of those keys is held.
        return (keysHeld & key) > 0;
    }

    public static final boolean isPressed(int key) {
        // This is true for exactly one frame per press. With a multi-bit mask, none of the keys
        // may have been held in the previous frame.
        return (keysHeld & key) > 0 && (keysPrevious & key) == 0;
    }

    public static final boolean isReleased(int key) {
        return (keysPrevious & key) > 0 && (keysHeld & key) == 0;
    }

    /**
     * All four words are cleared together. Clearing only keysHeld would let the next endFrame
     * restore the pending bits, or produce a spurious release edge.
     */
    public static final void clearKeys() {
        keysHeld = 0;
        keysPrevious = 0;
        frameCounter = 0;
        frameCount = 0;
    }

    public static final void setTarget(Image image) {
        // Null selects the screen, whose size is fixed at 128x160 and not queried from the canvas.
        // Every draw helper below goes through graphics2, so this must run after graphics is set,
        // or graphics2 stays null.
        if (image == null) {
            graphics2 = graphics;
            targetWidth = 128;
            targetHeight = 160;
        } else {
            graphics2 = image.getGraphics();
            targetWidth = image.getWidth();
            targetHeight = image.getHeight();
        }
    }

    public static final void setColor(int color) {
        graphics2.setColor(color);
    }

    public static final void setColorRgb(int red, int green, int blue) {
        graphics2.setColor(red, green, blue);
    }

    public static final int getColor() {
        return graphics2.getColor();
    }

    public static final void setDisplayColor(int color) {
        // The host, MicroEmulator, has no getDisplayColor (it prints an error and answers -1); its
        // display shows every colour, so the colour is set as given.
        graphics2.setColor(color);
    }

    public static final void fillRect(int x, int y, int width, int height) {
        graphics2.fillRect(x, y, width, height);
    }

    public static final void drawImage(Image image, int x, int y, int anchor) {
        graphics2.drawImage(image, x, y, anchor);
    }

    public static final void drawLine(int x1, int y1, int x2, int y2) {
        graphics2.drawLine(x1, y1, x2, y2);
    }

    public static final void fillRoundRect(int x, int y, int width, int height, int cornerW, int cornerH) {
        graphics2.fillRoundRect(x, y, width, height, cornerW, cornerH);
    }

    public static final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics2.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // The triangle is skipped only when all three vertices lie beyond the same edge of the
        // target. For example, (-5,10),(-1,20),(-3,40) is skipped, but (-5,10),(3,20),(-3,40)
        // still reaches the platform, which clips it. The tests use the width and height set by
        // setTarget.
        if ((x1 < 0 && x2 < 0 && x3 < 0)
                || (y1 < 0 && y2 < 0 && y3 < 0)
                || (x1 > targetWidth && x2 > targetWidth && x3 > targetWidth)
                || (y1 > targetHeight && y2 > targetHeight && y3 > targetHeight)) {
            return;
        }
        graphics2.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public static final void setClip(int x, int y, int width, int height) {
        graphics2.setClip(x, y, width, height);
    }

    public static final void flushFrame() {
        instance.flushGraphics();
    }

    /**
     * Keys are latched by endFrame only after currentScreen, so the screen code works with the
     * state latched at the end of the previous frame. flushFrame comes after all drawing so the
     * whole frame is shown at once.
     */
    public static final void renderFrame() {
        updateSounds();
        drawPendingImages();
        endFrame();
        resumeGame();
        flushFrame();
        throttleFrame();
    }

    public static final void sleep(long millis) {
        // An interrupt only ends the sleep early. The exception is dropped and the frame goes on.
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    public static final void collectGarbage() {
        // This is only a request; the VM may not collect anything.
        System.gc();
    }

    public static final void collectGarbage2() {
        long l = Runtime.getRuntime().freeMemory();
        System.gc();
        // Yields up to ten times after the collection and stops early once free memory is below
        // the reading taken before it.
        for (int i = 0; i < 10; i++) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < l) {
                return;
            }
        }

    }

    public static final void throttleFrame() {
        currentTime = timeMillis();
        // Holds frames to at least 40 ms, about 25 per second. Example: 15 ms elapsed sleeps 25
        // ms.
        if (currentTime - lastTime < 40L) {
            sleep(40L - (currentTime - lastTime));
        }
        lastTime = timeMillis();
    }

    public static final void saveData(byte abyte0[]) {
        saveRecord(abyte0, gameCode);
    }

    public static final void saveRecord(byte abyte0[], String s) {
        RecordStore recordstore = null;
        try {
            // Only record 1 is used. The first save adds it and later saves overwrite it. Errors
            // are dropped silently, and the store is closed.
            if ((recordstore = RecordStore.openRecordStore(s, true)) != null) {
                if (recordstore.getNumRecords() == 0) {
                    recordstore.addRecord(abyte0, 0, abyte0.length);
                } else {
                    recordstore.setRecord(1, abyte0, 0, abyte0.length);
                }
                recordstore.closeRecordStore();
            }
        } catch (Exception _ex) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception _ex2) {
            }
        }
    }

    public static final byte[] loadSaveData() {
        return loadRecord(gameCode);
    }

    public static final byte[] loadRecord(String s) {
        byte abyte0[] = null;
        RecordStore recordstore = null;
        try {
            // The store is created if absent, so a first run finds it empty, getRecord throws, the
            // store is closed and null is returned.
            if ((recordstore = RecordStore.openRecordStore(s, true)) != null) {
                abyte0 = recordstore.getRecord(1);
                recordstore.closeRecordStore();
            }
        } catch (Exception _ex) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception _ex2) {
            }
        }
        return abyte0;
    }

    public static final void saveState() {
        // 19 bytes: four little-endian ints, then three single bytes. loadState reads them in the
        // same order.
        byte abyte0[] = new byte[19];
        int i = 0;
        abyte0[i++] = (byte) (pickupCount & 0xff);
        abyte0[i++] = (byte) (pickupCount >> 8 & 0xff);
        abyte0[i++] = (byte) (pickupCount >> 16 & 0xff);
        abyte0[i++] = (byte) (pickupCount >> 24 & 0xff);
        abyte0[i++] = (byte) (heldBits & 0xff);
        abyte0[i++] = (byte) (heldBits >> 8 & 0xff);
        abyte0[i++] = (byte) (heldBits >> 16 & 0xff);
        abyte0[i++] = (byte) (heldBits >> 24 & 0xff);
        abyte0[i++] = (byte) (charCount & 0xff);
        abyte0[i++] = (byte) (charCount >> 8 & 0xff);
        abyte0[i++] = (byte) (charCount >> 16 & 0xff);
        abyte0[i++] = (byte) (charCount >> 24 & 0xff);
        abyte0[i++] = (byte) (savedIndex & 0xff);
        abyte0[i++] = (byte) (savedIndex >> 8 & 0xff);
        abyte0[i++] = (byte) (savedIndex >> 16 & 0xff);
        abyte0[i++] = (byte) (savedIndex >> 24 & 0xff);
        abyte0[i++] = defaultLevelType;
        abyte0[i++] = defaultState;
        abyte0[i++] = savedLevelType;
        saveData(abyte0);
    }

    public static final boolean loadState() {
        byte abyte0[];
        if ((abyte0 = loadSaveData()) == null) {
            return false;
        }
        int i = 0;
        try {
            // Fields are little-endian. Masking each shifted byte undoes sign extension, e.g.
            // bytes 0x34, 0x12, 0, 0 give 0x1234. A record shorter than 19 bytes returns false,
            // but the fields read before the short end stay overwritten.
            pickupCount = abyte0[i++] & 0xff | abyte0[i++] << 8 & 0xff00 | abyte0[i++] << 16 & 0xff0000 | abyte0[i++] << 24 & 0xff000000;
            heldBits = abyte0[i++] & 0xff | abyte0[i++] << 8 & 0xff00 | abyte0[i++] << 16 & 0xff0000 | abyte0[i++] << 24 & 0xff000000;
            charCount = abyte0[i++] & 0xff | abyte0[i++] << 8 & 0xff00 | abyte0[i++] << 16 & 0xff0000 | abyte0[i++] << 24 & 0xff000000;
            savedIndex = abyte0[i++] & 0xff | abyte0[i++] << 8 & 0xff00 | abyte0[i++] << 16 & 0xff0000 | abyte0[i++] << 24 & 0xff000000;
            defaultLevelType = abyte0[i++];
            defaultState = abyte0[i++];
            savedLevelType = abyte0[i++];
        } catch (Exception _ex) {
            return false;
        }
        return true;
    }

    public static final void allocateSlots(int i) {
        soundSlots = i;
        flagsF = new boolean[i];
        columnFlags = new boolean[i];
        cellFlags = new boolean[i];
        counters = new int[i];
        barHeights = new int[i];
        offsets = new int[i];
        playingSlot = -1;
        players = new Player[i];
        midiPlayers = new Player[i];
        midiPlayerCount = 0;
        sampledPlayerCount = 0;
        soundNames = new String[i];
        for (int j = 0; j < soundSlots; j++) {
            flagsF[j] = false;
            columnFlags[j] = false;
            cellFlags[j] = false;
            // Type 999 marks a slot with no sound, and loop count 1 plays once.
            counters[j] = 5;
            barHeights[j] = 1;
            offsets[j] = 999;
            players[j] = null;
            midiPlayers[j] = null;
        }

    }

    public static final int queueSound(int sound, String sound_name, int sound_type, int i) {
        // Codes: -2 already loaded, -3 slot out of range, -1 null name, -4 name and type recorded
        // without loading.
        if (sound >= soundSlots) {
            return -3;
        }
        if (isLoaded(sound)) {
            return -2;
        }
        if (sound_name == null) {
            return -1;
        }
        if (loading2) {
            tick();
        }
        offsets[sound] = sound_type;
        if (!sound_name.equals(soundNames[sound])) {
            soundNames[sound] = sound_name;
        }
        return -4;
    }

    public static final int loadSound(int sound, String sound_name, int sound_type, int i) {
        if (sound >= soundSlots) {
            return -3;
        }
        if (isLoaded(sound)) {
            return -2;
        }
        if (sound_name == null) {
            return -1;
        }
        if (loading2) {
            tick();
        }
        offsets[sound] = sound_type;
        if (!sound_name.equals(soundNames[sound])) {
            soundNames[sound] = sound_name;
        }
        String s1 = "";
        // Only one player may exist at a time, so a second load only records the name and type and
        // returns -4.
        if (activePlayers >= 1) {
            return -4;
        }
        Player player = null;
        try {
            InputStream inputstream = null;
            // Types: 6 wav, 7 amr, 8 mp3, 2 sp-midi, 1 midi. Any other type leaves player null,
            // ends in the catch and returns -1.
            if (sound_type == 6) {
                inputstream = s1.getClass().getResourceAsStream("/" + sound_name + ".wav");
                players[sound] = Manager.createPlayer(inputstream, "audio/x-wav");
                player = players[sound];
            }
            if (sound_type == 7) {
                inputstream = s1.getClass().getResourceAsStream("/" + sound_name + ".amr");
                players[sound] = Manager.createPlayer(inputstream, "audio/amr");
                player = players[sound];
            }
            if (sound_type == 8) {
                inputstream = s1.getClass().getResourceAsStream("/" + sound_name + ".mp3");
                players[sound] = Manager.createPlayer(inputstream, "audio/mp3");
                player = players[sound];
            }
            if (sound_type == 2) {
                inputstream = s1.getClass().getResourceAsStream("/" + sound_name + ".mid");
                midiPlayers[sound] = Manager.createPlayer(inputstream, "audio/sp-midi");
                player = midiPlayers[sound];
            }
            if (sound_type == 1) {
                inputstream = s1.getClass().getResourceAsStream("/" + sound_name + ".mid");
                midiPlayers[sound] = Manager.createPlayer(inputstream, "audio/midi");
                player = midiPlayers[sound];
            }
            player.realize();
            // Waits in 30 ms steps for the REALIZED state (200).
            for (; player.getState() != 200; sleep(30L)) {
            }
            activePlayers++;
            cellFlags[sound] = true;
            int j = 0;
            if (sound_type == 1 || sound_type == 2) {
                if (midiPlayerCount < 1) {
                    return 0;
                }
                return 0;
            }
            if (sound_type == 6 || sound_type == 7 || sound_type == 8) {
                if (sampledPlayerCount < 1) {
                    return 0;
                }
                return 0;
            } else {
                return -2;
            }
        } catch (Exception _ex) {
            // A failed load resets the slot to type 999 with an empty name.
            if (player != null) {
                player.close();
                players[sound] = null;
                midiPlayers[sound] = null;
                offsets[sound] = 999;
                soundNames[sound] = "";
            }
        }
        return -1;
    }

    public static final void releaseSound(int i) {
        Player player = null;
        if (players[i] != null) {
            player = players[i];
            sampledPlayerCount--;
        }
        if (midiPlayers[i] != null) {
            player = midiPlayers[i];
            midiPlayerCount--;
        }
        if (player != null) {
            player.close();
            // Waits for the CLOSED state (0) before freeing the slot so another sound can load.
            for (; player.getState() != 0; sleep(30L)) {
            }
            midiPlayers[i] = players[i] = null;
            activePlayers--;
        }
    }

    public static final boolean isLoaded(int i) {
        if (players[i] != null) {
            return true;
        }
        return midiPlayers[i] != null;
    }

    public static final boolean isPlaying(int i, int sound_type) {
        if (!soundEnabled) {
            return false;
        }
        boolean flag = false;
        // A pending request counts as playing. A sampled type (6, 7, 8) checks the sampled player
        // and a MIDI type (1, 2) the MIDI player. With -1 both are checked and the MIDI state wins.
        if ((sound_type == offsets[i] || sound_type == -1) && flagsF[i]) {
            return true;
        }
        if ((sound_type == 6 || sound_type == 7 || sound_type == 8 || sound_type == -1) && players[i] != null) {
            flag = players[i].getState() == 400;
        }
        if ((sound_type == 1 || sound_type == 2 || sound_type == -1) && midiPlayers[i] != null) {
            flag = midiPlayers[i].getState() == 400;
        }
        return flag;
    }

    public static final boolean tryPlay(int i, int j) {
        if (!soundEnabled) {
            // With sound off, the request reports success so callers go on as if it played.
            return true;
        }
        long l;
        // The 100 ms gap is shared by all slots, not kept per slot.
        if ((l = timeMillis() - startTime2) < 100L) {
            return false;
        }
        startTime2 = timeMillis();
        if (isPlaying(i, -1)) {
            return false;
        }
        int k = 0;
        // A sampled sound (type 6, 7 or 8) is refused while any slot reports playing.
        if (offsets[i] == 6 || offsets[i] == 7 || offsets[i] == 8) {
            for (int i1 = 0; i1 < soundSlots; i1++) {
                if (isPlaying(i1, offsets[i1])) {
                    k++;
                }
            }

            if (k >= 1) {
                return false;
            }
        }
        // Only the request is recorded here; updateSounds starts the player.
        flagsF[i] = true;
        barHeights[i] = j;
        return true;
    }

    public static final void stopAll() {
        if (!soundEnabled) {
            return;
        }
        for (int i = 0; i < soundSlots; i++) {
            // Only marks the slots; updateSounds stops and releases them.
            columnFlags[i] = true;
        }

    }

    private static void stopSound(int i, boolean flag) {
        Player player = null;
        if (midiPlayers[i] != null) {
            player = midiPlayers[i];
        } else {
            player = players[i];
        }
        try {
            if (player != null) {
                try {
                    if (flag) {
                        // With flag set the player is stopped only if STARTED (400). Either way it
                        // is rewound to the start.
                        if (player.getState() == 400) {
                            player.stop();
                            player.setMediaTime(0L);
                        }
                    } else {
                        player.stop();
                        player.setMediaTime(0L);
                    }
                } catch (IllegalStateException _ex) {
                }
            }
        } catch (MediaException _ex) {
        }
    }

    public static final void updateSounds() {
        if (!soundEnabled) {
            return;
        }
        if (flagsF == null) {
            return;
        }
        for (int i = 0; i < soundSlots; i++) {
            if (columnFlags[i]) {
                columnFlags[i] = false;
                stopSound(i, false);
                // A slot whose type is 0 keeps its player after being stopped, while all other
                // types release it.
                if (offsets[i] != 0) {
                    releaseSound(i);
                }
                if (playingSlot == i) {
                    playingSlot = -1;
                }
            }
            // Only one slot plays at a time. A new request stops the current slot, or every other
            // slot, and waits in 5 ms steps until none of them reports playing.
            if (flagsF[i]) {
                if (playingSlot != -1) {
                    if (i != playingSlot) {
                        stopSound(playingSlot, false);
                        flagsF[playingSlot] = false;
                        if (offsets[playingSlot] != 0) {
                            releaseSound(playingSlot);
                        }
                        playingSlot = -1;
                    }
                } else {
                    for (int j = 0; j < soundSlots; j++) {
                        if (j != i) {
                            stopSound(j, false);
                            if (offsets[j] != 0) {
                                releaseSound(j);
                            }
                            flagsF[j] = false;
                        }
                    }

                    boolean flag1 = true;
                    while (flag1) {
                        for (int k3 = 0; k3 < soundSlots; k3++) {
                            if (k3 != i && isPlaying(k3, -1)) {
                                flag1 = true;
                                break;
                            }
                            flag1 = false;
                        }

                        sleep(5L);
                    }
                }
            }
            // MicroEmulator closes a MIDI player at its end (a phone keeps it PREFETCHED) and a
            // closed one cannot start again, so a request lets it go and the slot loads anew.
            if (flagsF[i] && midiPlayers[i] != null && midiPlayers[i].getState() == Player.CLOSED) {
                releaseSound(i);
            }
            if (!isLoaded(i)) {
                if (offsets[i] != 0 && flagsF[i]) {
                    boolean flag2 = loading2;
                    // loading2 is cleared so loadSound does not call tick() from inside this
                    // update.
                    loading2 = false;
                    loadSound(i, soundNames[i], offsets[i], 0);
                    loading2 = flag2;
                } else {
                    continue;
                }
            }
            Player player = null;
            if (midiPlayers[i] != null) {
                player = midiPlayers[i];
            } else {
                player = players[i];
            }
            // A slot just loaded by loadSound has cellFlags set, so its start is deferred to the
            // next update pass.
            if (cellFlags[i]) {
                cellFlags[i] = false;
            } else if (flagsF[i]) {
                flagsF[i] = false;
                try {
                    if (player != null && player.getState() != 400) {
                        // The loop count comes from tryPlay's second argument.
                        player.setLoopCount(barHeights[i]);
                        player.start();
                        playingSlot = i;
                    }
                } catch (MediaException _ex) {
                }
            }
        }

    }

    public static final int findResource(short w) {
        for (int i = 0; i < frameIndex2; i++) {
            if (resourceIds[i] == w) {
                return i;
            }
        }

        return -1;
    }

    public static final void loadResourceIndex() {
        // Pack -1 and position 0 make the first seek always open a pack file rather than skip
        // within head.bfc.
        selectedIndex2 = -1;
        selectedIndex = 0;
        buildCrcTable();
        try {
            String s = "/head.bfc";
            inputStream = new DataInputStream(s.getClass().getResourceAsStream(s));
            int i;
            // Index layout: an unsigned 16-bit count, then 10 bytes per entry. These are a 2-byte
            // name hash, one byte kept in byteTableA, a 3-byte big-endian offset, a 1-byte pack
            // number and a 3-byte size. A read error keeps whatever entries were filled.
            resourceIds = new short[i = frameIndex2 = inputStream.readUnsignedShort()];
            byteTableA = new byte[i];
            intTableA = new int[i];
            byteBuffer = new byte[i];
            intBuffer = new int[i];
            for (int j = 0; j < i; j++) {
                resourceIds[j] = (short) inputStream.readUnsignedShort();
                byteTableA[j] = inputStream.readByte();
                intTableA[j] = inputStream.readUnsignedByte() << 16 | inputStream.readUnsignedByte() << 8 | inputStream.readUnsignedByte();
                byteBuffer[j] = (byte) inputStream.readUnsignedByte();
                intBuffer[j] = frameCounter2 = inputStream.readUnsignedByte() << 16 | inputStream.readUnsignedByte() << 8 | inputStream.readUnsignedByte();
            }

        } catch (Exception _ex) {
        }
    }

    public static final void buildCrcTable() {
        for (int i = 0; i < 256; i++) {
            int j = 0;
            int k = i << 8;
            for (int l = 0; l < 8; l++) {
                // MSB-first table for polynomial 0x1021. It must be built before crc16 is used,
                // which loadResourceIndex does.
                j = ((j ^ k) & 0x8000) != 0 ? j << 1 ^ crcPoly : j << 1;
                k <<= 1;
                j &= 0xffff;
            }

            crcTable[i] = j;
        }

    }

    // CRC-16 over each char of the string, high byte first.
    public static final short crc16(String s) {
        int i = 65535;
        for (int j = 0; j < s.length(); j++) {
            char ch;
            byte temp1 = (byte) ((ch = s.charAt(j)) >> 8);
            // The register starts at 0xFFFF and is masked to 16 bits after each step. Two names
            // with the same hash resolve to the same index entry.
            i = (crcTable[0xff & (i >> 8 ^ temp1)] ^ i << 8) & 0xffff;
            byte temp2 = (byte) (ch & 0xff);
            i = (crcTable[0xff & (i >> 8 ^ temp2)] ^ i << 8) & 0xffff;
        }

        return (short) (i & 0xffff);
    }

    public static final byte[] readBytesByName(String s) {
        return readBytes(crc16(s));
    }

    public static final byte[] readBytes(short w) {
        byte[] abyte0;
        if (!seekResource(w)) {
            return null;
        }
        return readBytesInto(abyte0 = new byte[frameCounter2], 0, frameCounter2);
    }

    public static final byte[] readBytesByKey(String s) {
        return readBytesById(crc16(s));
    }

    public static final byte[] readBytesById(short w) {
        return readBytes(w);
    }

    public static final short[] readShortArrayByName(String s) {
        return readShortArray(crc16(s));
    }

    public static final short[] readShortArray(short w) {
        if (!seekResource(w)) {
            return null;
        }
        short aword0[] = new short[frameCounter2 / 2];
        for (int i = 0; i < aword0.length; i++) {
            aword0[i] = readShort();
        }

        return aword0;
    }

    public static final boolean openResource(String s) {
        short word0 = crc16(s);
        boolean flag = seekResource(word0);
        if (flag) {
            return true;
        }
        try {
            InputStream inputstream = null;
            // When the name's hash is not in the index, a loose file of that exact name on the
            // class path is opened instead, and reading starts at its first byte.
            if ((inputstream = s.getClass().getResourceAsStream("/" + s)) == null) {
                return false;
            }
            // The open pack is closed, so the next seek reopens it rather than skipping in this
            // file.
            if (inputStream != null) {
                closeResource();
            }
            inputStream = new DataInputStream(inputstream);
            return true;
        } catch (Exception _ex) {
            return false;
        }
    }

    public static final boolean seekResource(short w) {
        if (loading2) {
            tick();
        }
        int i;
        if ((i = findResource(w)) != -1) {
            // The entry size is left in frameCounter2, which readBytes and readShortArray use as
            // the length to read.
            frameCounter2 = intBuffer[i];
            // The pack stream only moves forward. It is reused when the entry lies in the open
            // pack at or after the current position, and otherwise the pack is reopened and
            // skipped from its start. Example: at 100 in pack 3, an entry at 250 in pack 3 skips
            // 150 bytes, and one at 40 reopens the pack.
            if (selectedIndex2 == byteBuffer[i] && selectedIndex <= intTableA[i]) {
                skipBytes(intTableA[i] - selectedIndex);
            } else {
                try {
                    if (inputStream != null) {
                        closeResource();
                    }
                    inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/" + byteBuffer[i] + ".bfc"));
                    skipBytes(intTableA[i]);
                    selectedIndex2 = byteBuffer[i];
                    selectedIndex = intTableA[i];
                } catch (Exception _ex) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public static final void skipBytes(int i) {
        selectedIndex += i;
        try {
            // skip may move fewer bytes than asked, so it is called again for the remainder.
            for (; i > 0; i = (int) (i - inputStream.skip(i))) {
            }
        } catch (Exception _ex) {
        }
    }

    public static final byte[] readBytesInto(byte abyte0[], int i, int j) {
        // The position advances by the full request up front. read can return fewer bytes than
        // asked, so the loop repeats until all j bytes are in. An early end of the stream gives
        // null.
        selectedIndex += j;
        int k = 0;
        try {
            while (j > 0) {
                if ((k = inputStream.read(abyte0, i, j)) < 0) {
                    return null;
                }
                j -= k;
                i += k;
            }
        } catch (Exception _ex) {
            return null;
        }
        return abyte0;
    }

    public static final short readShort() {
        // Every read helper must advance selectedIndex by the bytes it consumes, or later forward
        // skips land at the wrong offset. On failure -1 is returned, which cannot be told apart
        // from stored data equal to -1.
        selectedIndex += 2;
        try {
            return inputStream.readShort();
        } catch (Exception _ex) {
        }
        return -1;
    }

    public static final int readUByte() {
        selectedIndex++;
        try {
            return inputStream.readUnsignedByte();
        } catch (Exception _ex) {
        }
        return -1;
    }

    public static final byte readByte() {
        selectedIndex++;
        try {
            return inputStream.readByte();
        } catch (Exception _ex) {
        }
        return -1;
    }

    public static final int readInt() {
        selectedIndex += 4;
        try {
            return inputStream.readInt();
        } catch (Exception _ex) {
        }
        return -1;
    }

    public static final void closeResource() {
        try {
            inputStream.close();
            // Clearing the pack number forces the next seek to reopen a file.
            selectedIndex2 = -1;
        } catch (Exception _ex) {
        }
        inputStream = null;
    }

    public static final int mulFixed(int x, int y) {
        // 16.16 fixed point. Example: 1.5 (0x18000) times 2.0 (0x20000) gives 3.0 (0x30000).
        return (int) (((long) x * (long) y) >> 16);
    }

    public static final int divFixed(int x, int y) {
        // Division by zero returns Integer.MAX_VALUE whatever the sign of x.
        if (y == 0) {
            return 0x7fffffff;
        }
        return (int) ((((long) x << 16) / (long) y));
    }

    public static final int vectorLength(int a1, int m1, int a2, int m2) {
        // Each square is shifted back by 16 so the sum stays in 16.16. m2 is only a starting guess
        // for the root, not a component.
        long sumSq = ((long) a1 * (long) a1 >> 16)
                + ((long) m1 * (long) m1 >> 16)
                + ((long) a2 * (long) a2 >> 16);
        return (int) sqrtFixed(sumSq, m2);
    }

    public static final long sqrtFixed(long a, long initial) {
        // A zero guess falls back to the exact digit search, which also keeps the first division
        // from dividing by zero.
        if (initial == 0) {
            return isqrt(a);
        }
        for (int i = 0; i < 5; i++) {
            // Each pass subtracts (x*x - a) / (4x) in 16.16 units and runs exactly five times, so
            // the result depends on how close the starting guess is.
            initial -= ((initial * initial >> 16) - a << 16) / (initial << 2);
        }
        return initial;
    }

    // Integer square root found digit by digit in base 100, scaled by 256.
    public static final long isqrt(long a) {
        long l1 = 0L;
        long l3 = 1L;
        // Finds the largest power of 100 not above a, so that the next loop fixes one decimal
        // digit of the root per pass. A value of zero or below skips both loops and yields 0.
        for (long l2 = a; l2 > 0L; l2 = a / l3) {
            l1 = l3;
            l3 *= 100L;
        }
        long l4 = 0L;
        for (; l1 > 0L; l1 /= 100L) {
            long l5 = a / l1;
            long start;
            for (long l6 = start = 10L * l4; l6 < start + 10L && l6 * l6 <= l5; l6 += 1L) {
                l4 = l6;
            }
        }
        // The shift makes the result 16.16 fixed point, since the root of a value scaled by 65536
        // is scaled by 256. Example: 4.0 is 262144, whose integer root is 512, and 512 << 8 =
        // 131072, which is 2.0.
        return l4 << 8;
    }

    public static final int findFlagIndex(int i) {
        // Returns the index of the i-th set flag, counting from zero, in the current layer, or -1
        // if there are fewer. Example: flags {F,T,F,T} with i=1 give 3.
        int j = flags[currentLayer].length;
        int l = 0;
        for (int i1 = 0; i1 < j; i1++) {
            if (flags[currentLayer][i1]) {
                if (l >= i) {
                    return i1;
                }
                l++;
            }
        }

        return -1;
    }

    public static final int countFlags(int i) {
        // Counts set flags before index i, the inverse of findFlagIndex. With the flags above,
        // countFlags(3) is 1.
        int j = 0;
        for (int k = 0; k < i; k++) {
            if (flags[currentLayer][k]) {
                j++;
            }
        }

        return j;
    }

    public static final void setFlag(int layer, int x, boolean flag) {
        flags[layer][x] = flag;
    }

    public static final int[] getLayerFirst(int i) {
        return layerData[i][0];
    }

    public static final int[] getLayerSecond(int i) {
        return layerData[i][1];
    }

    public static final int[] currentTileFrame() {
        // Keys are edge-triggered: a bit counts only when it is held now and absent from
        // keysPrevious. Bit 64 steps forward to the next entry whose flag is set; running past the
        // end returns to the starting entry.
        if ((keysHeld & 64) > 0 && (keysPrevious & 64) == 0) {
            int baseIndex = cameraY2;
            do {
                cameraY2++;
                if (cameraY2 >= levelTable[currentLayer].length) {
                    cameraY2 = baseIndex;
                }
            } while (!flags[currentLayer][cameraY2]);
        }
        // Bit 32 steps back the same way; going below 0 returns to the starting entry.
        if ((keysHeld & 32) > 0 && (keysPrevious & 32) == 0) {
            int baseIndex = cameraY2;
            do {
                cameraY2--;
                if (cameraY2 < 0) {
                    cameraY2 = baseIndex;
                }
            } while (!flags[currentLayer][cameraY2]);
        }
        byte targetA = flagBytes[currentLayer][cameraY2];
        byte targetB = mapDataB[currentLayer][cameraY2];
        int val = resolveFlag(targetA, targetB, true);
        // When both bytes are equal and match, this first branch wins.
        if (val == targetA && val != -1) {
            return tileMap[currentLayer][cameraY2];
        }
        if (val == targetB && val != -1) {
            // counters2 is packed into bits 8-15 above the 65536 base, so counter 3 gives 66304.
            return new int[]{65536 + (counters2[currentLayer] << 8)};
        }
        if ((keysHeld & 16) > 0 && (keysPrevious & 16) == 0) {
            for (int i = 0; i < tileMap[currentLayer][cameraY2].length; i++) {
                // This finds the first entry with 2 in bits 16-23 and returns it with its low byte
                // replaced by 1, so 0x020305 gives 0x020301.
                if ((tileMap[currentLayer][cameraY2][i] & 16711680) == 131072) {
                    return new int[]{(tileMap[currentLayer][cameraY2][i] & 16776960) + 1};
                }
            }
        }
        if ((keysHeld & 8) > 0 && (keysPrevious & 8) == 0) {
            for (int i = 0; i < tileMap[currentLayer][cameraY2].length; i++) {
                // This is the same search, but the low byte becomes 255, so 0x020305 gives
                // 0x0203FF.
                if ((tileMap[currentLayer][cameraY2][i] & 16711680) == 131072) {
                    return new int[]{(tileMap[currentLayer][cameraY2][i] & 16776960) + 255};
                }
            }
        }
        return null;
    }

    public static final boolean isScreenVisited() {
        return screenVisited[currentLayer];
    }

    public static final int countFlagsAtCursor() {
        return countFlags(cameraY2);
    }

    public static final void setCursor(int c) {
        cameraY2 = findFlagIndex(c);
    }

    public static final int countAllFlags() {
        return countFlags(levelTable[currentLayer].length);
    }

    public static final int[] getTileValues(int i) {
        int index = findFlagIndex(i);
        return tileMap[currentLayer][index];
    }

    public static final int extractRed(int i) {
        return (16711680 & i) >> 16;
    }

    public static final int extractGreen(int i) {
        return (65280 & i) >> 8;
    }

    public static final int mirrorSignedByte(int i) {
        int i2 = i & 255;
        // Values above 127 fold back around 127: 130 gives 124 and 200 gives 54.
        return i2 > 127 ? 254 - i2 : i2;
    }

    public static final void loadLevelTable(short resource) {
        seekResource(resource);
        int worldCount = readUByte();
        tileMap = new int[worldCount][][];
        layerData = new int[worldCount][][];
        levelTable = new int[worldCount][];
        flagBytes = new byte[worldCount][];
        mapDataB = new byte[worldCount][];
        counters2 = new int[worldCount];
        levelOffsets = new int[worldCount];
        screenVisited = new boolean[worldCount];
        flags = new boolean[worldCount][];
        for (int world = 0; world < worldCount; world++) {
            loadLevelEntry(world);
        }
    }

    /**
     * Reads must stay in this order to match the stored layout. First come the count, the visited
     * byte (1 means true), the counter, an int offset, a skipped byte and two int arrays. Then
     * each entry has an int, two signed bytes and an int array.
     */
    private static void loadLevelEntry(int layer) {
        int count = readUByte();
        tileMap[layer] = new int[count][];
        levelTable[layer] = new int[count];
        flagBytes[layer] = new byte[count];
        mapDataB[layer] = new byte[count];
        flags[layer] = new boolean[count];
        screenVisited[layer] = readUByte() == 1;
        counters2[layer] = readUByte();
        levelOffsets[layer] = readInt();
        // unused byte in the layer header
        readUByte();
        layerData[layer] = new int[2][];
        layerData[layer][0] = readIntArray();
        layerData[layer][1] = readIntArray();
        for (int i = 0; i < count; i++) {
            levelTable[layer][i] = readInt();
            flagBytes[layer][i] = readByte();
            mapDataB[layer][i] = readByte();
            tileMap[layer][i] = readIntArray();
            // Every entry starts enabled.
            flags[layer][i] = true;
        }
    }

    private static int[] readIntArray() {
        // The length is one unsigned byte, so an array holds at most 255 values; 0 yields an empty
        // array.
        int length = readUByte();
        int[] iArr = new int[length];
        for (int i = 0; i < length; i++) {
            iArr[i] = readInt();
        }
        return iArr;
    }

    public static final int checkFlagPair(int i, int i2) {
        tempF = i;
        tempG = i2;
        // Bit 2048 takes precedence over 4096 when both are newly pressed. The chosen values stay
        // in tempF and tempG for drawPendingImages.
        if ((keysHeld & 2048) > 0 && (keysPrevious & 2048) == 0) {
            return tempF;
        }
        if ((keysHeld & 4096) <= 0 || (keysPrevious & 4096) != 0) {
            return -1;
        }
        return tempG;
    }

    public static final int resolveFlag(int i, int i2, boolean z) {
        tempF = i;
        tempG = i2;
        if ((keysHeld & 2048) > 0 && (keysPrevious & 2048) == 0) {
            return tempF;
        }
        if ((keysHeld & 4096) > 0 && (keysPrevious & 4096) == 0) {
            return tempG;
        }
        // With z set, bit 1 also picks the first value, but only when that value is not negative.
        if (z && tempF >= 0 && (keysHeld & 1) > 0 && (keysPrevious & 1) == 0) {
            return tempF;
        }
        return -1;
    }

    public static final void drawPendingImages() {
        if (imagesA != null) {
            // Indices must be below 3 after resetImages. Each image is drawn once: the left one at
            // x 1 and the right one ending at x 127, both with bottoms at y 159.
            if (tempF > -1) {
                drawImage(imagesA[tempF], 1, 159 - segmentIndex2[tempF], 0);
                tempF = -1;
            }
            if (tempG > -1) {
                drawImage(imagesA[tempG], 127 - spriteFrames[tempG], 159 - segmentIndex2[tempG], 0);
                tempG = -1;
            }
        }
    }

    public static final void resetImages() {
        clearImages();
        imagesA = new Image[3];
        spriteFrames = new int[3];
        segmentIndex2 = new int[3];
        tempF = -1;
        tempG = -1;
    }

    public static final void setImage(int i, Image image) {
        if (imagesA == null) {
            return;
        }
        // Out-of-range indices are ignored. The image must be non-null, since its size is read.
        if (i < 0 || i >= imagesA.length) {
            return;
        }
        imagesA[i] = image;
        spriteFrames[i] = image.getWidth();
        segmentIndex2[i] = image.getHeight();
    }

    public static final void clearImages() {
        imagesA = null;
        spriteFrames = null;
        segmentIndex2 = null;
    }

    // Rebuilds a PNG stream from packed image data, the stored header template and the palette read by readHeader.
    public static final byte[] wrapImageBytes(byte[] bArr, short s) {
        // The template is read once and kept for later calls.
        if (tileData == null) {
            tileData = readBytes((short) -8473);
        }
        readHeader(s);
        // Packed input must have both low bits of byte 0 set; anything else yields null.
        if ((bArr[0] & 3) != 3) {
            return null;
        }
        int dataLength = bArr.length - 18;
        // The result holds the 33-byte signature and header chunk, a palette chunk of tempI*3
        // bytes plus 12 of framing, an optional 13-byte block when bit 0 of tempH is set, an
        // image-data chunk of dataLength+4 bytes plus 12 of framing, and a 12-byte end chunk.
        byte[] bArr2 = new byte[33 + (12 + tempI * 3) + 13 * (tempH & 1) + (12 + dataLength + 4) + 12];
        System.arraycopy(tileData, 0, bArr2, 0, 29);
        // Packed bytes 2-5 supply the low two bytes of width and height, and bytes 6-9 the header
        // chunk CRC, overwriting the template values.
        bArr2[18] = bArr[2];
        bArr2[19] = bArr[3];
        bArr2[22] = bArr[4];
        bArr2[23] = bArr[5];
        bArr2[29] = bArr[6];
        bArr2[30] = bArr[7];
        bArr2[31] = bArr[8];
        bArr2[32] = bArr[9];
        // Palette length is three bytes per entry, so tempI 16 gives 48.
        System.arraycopy(intToBytes(tempI * 3), 0, bArr2, 33, 4);
        bArr2[37] = tileData[42];
        bArr2[38] = tileData[43];
        bArr2[39] = tileData[44];
        bArr2[40] = tileData[45];
        System.arraycopy(objectData, 0, bArr2, 41, objectData.length);
        int pos = 41 + objectData.length;
        System.arraycopy(intToBytes(tempJ), 0, bArr2, pos, 4);
        pos += 4;
        if ((tempH & 1) == 1) {
            System.arraycopy(tileData, 29, bArr2, pos, 13);
            pos += 13;
        }
        // The image-data length counts the dataLength body bytes plus the four packed bytes 14-17,
        // which are written after the body; packed bytes 10-13 then follow as that chunk's CRC.
        System.arraycopy(intToBytes(dataLength + 4), 0, bArr2, pos, 4);
        System.arraycopy(tileData, 46, bArr2, pos + 4, 4);
        System.arraycopy(bArr, 18, bArr2, pos + 8, dataLength);
        int tail = pos + (dataLength + 8);
        System.arraycopy(bArr, 14, bArr2, tail, 4);
        System.arraycopy(bArr, 10, bArr2, tail + 4, 4);
        System.arraycopy(tileData, 52, bArr2, tail + 8, 12);
        // objectData is consumed here, so each call relies on the readHeader call at its start.
        objectData = null;
        return bArr2;
    }

    public static final byte[] intToBytes(int i) {
        return new byte[]{(byte) ((i >> 24) & 255), (byte) ((i >> 16) & 255), (byte) ((i >> 8) & 255), (byte) (i & 255)};
    }

    public static final void readHeader(short s) {
        seekResource(s);
        tempH = readByte();
        // The stored count is one less than the palette size: 0 means 1 entry, and 255 means 256
        // entries or 768 bytes.
        tempI = readUByte() + 1;
        tempJ = readInt();
        objectData = new byte[(tempI * 3)];
        readBytesInto(objectData, 0, objectData.length);
    }

    public static final Image loadImagePair(String str, String str2) {
        return loadImageWithKey(crc16(str), crc16(str2));
    }

    public static final Image loadImageWithKey(short s, short s2) {
        return decodeImage(s, (int) s2);
    }

    public static final Image decodeImage(short s, int i) {
        byte[] readBytesById = readBytesById(s);
        if (readBytesById == null) {
            return null;
        }
        // not a plain PNG: rebuild it
        if (readBytesById[0] != -119 || readBytesById[1] != 'P') {
            readBytesById = wrapImageBytes(readBytesById, (short) i);
        }
        return Image.createImage(readBytesById, 0, readBytesById.length);
    }

    public static final void setSeed(int seed) {
        elapsedTime = seed;
    }

    public static final int nextRandom24() {
        // This is a 48-bit linear congruential step with the multiplier and increment of
        // java.util.Random. elapsedTime is the generator state here, so setSeed replaces it.
        elapsedTime = ((elapsedTime * 25214903917L) + 11) & 281474976710655L;
        // Only the top 8 of the 48 bits survive the shift, so results run from 0 to 255.
        return (int) (elapsedTime >>> 40);
    }

    public static final int nextRandom32() {
        elapsedTime = ((elapsedTime * 25214903917L) + 11) & 281474976710655L;
        // This keeps the top 16 bits, giving 0 to 65535. The result is never negative, so the %
        // results that use it are not either.
        return (int) (elapsedTime >>> 32);
    }

    public static final void gameLoop() {
        startGame();
        paused = false;
        do {
            if (paused) {
                updateLoading();
                drawPendingImages();
                flushFrame();
                endFrame();
                // While paused, only the pending images are drawn; releasing key bit 1 resumes.
                if (isReleased(1)) {
                    paused = false;
                }
            } else if (sentTrackVolume) {
                // A queued change leaves the old screen and records its id in score. It then
                // enters the screen whose id is held in lives, passing coins, and clears keys so
                // the triggering press is not seen again.
                dispatchScreen(currentScreen, 2);
                score = currentScreen;
                sentTrackVolume = false;
                currentScreen = lives;
                dispatchScreen(currentScreen, 0);
                clearKeys();
            } else {
                dispatchScreen(currentScreen, 1);
            }
        } while (currentScreen != -1);
        stopAll();
        updateSounds();
    }

    /**
     * lives holds the id of the next screen and coins the value its entry step receives. The
     * switch happens on the next loop pass.
     */
    public static final void queueScreen(int lives, int coins) {
        GameScreen.lives = lives;
        GameScreen.coins = coins;
        sentTrackVolume = true;
    }

    // phase 0 enters a screen, 1 updates it, 2 leaves it
    public static final void dispatchScreen(int i, int i2) {
        // Negative ids, such as the starting -2, do nothing, so the first switch runs no leave
        // step.
        if (i < 0) {
            return;
        }
        switch (i) {
            case 0:
                switch (i2) {
                    case 0:
                        startGame(coins);
                        return;
                    case 1:
                        drawHeader();
                        return;
                    default:
                        return;
                }
            case 1:
                switch (i2) {
                    case 0:
                        prepareTransition(coins);
                        return;
                    case 1:
                        redrawScene();
                        return;
                    case 2:
                        finishTransition();
                        return;
                    default:
                        return;
                }
            case 2:
                switch (i2) {
                    case 0:
                        initGame(coins);
                        return;
                    case 1:
                        updateTransition();
                        return;
                    case 2:
                        disposeGame();
                        return;
                    default:
                        return;
                }
            case 3:
                switch (i2) {
                    case 0:
                        changeScreen(coins);
                        return;
                    case 1:
                        updateScreen();
                        return;
                    case 2:
                        updateSoundState();
                        return;
                    default:
                        return;
                }
            case 4:
                switch (i2) {
                    case 0:
                        showPanel(coins);
                        return;
                    case 1:
                        showIntroScreen();
                        return;
                    case 2:
                        resetMenu();
                        return;
                    default:
                        return;
                }
            case 5:
                switch (i2) {
                    case 0:
                        resetLevel(coins);
                        return;
                    case 1:
                        updateGame();
                        return;
                    case 2:
                        releaseResources();
                        return;
                    default:
                        return;
                }
            case 6:
                switch (i2) {
                    case 0:
                        checkPause(coins);
                        return;
                    case 1:
                        runFrame();
                        return;
                    case 2:
                        onResume();
                        return;
                    default:
                        return;
                }
            case 7:
                switch (i2) {
                    case 0:
                        showMessage(coins);
                        return;
                    case 1:
                        renderFrame2();
                        return;
                    case 2:
                        refreshTimer();
                        return;
                    default:
                        return;
                }
            case 8:
                switch (i2) {
                    case 0:
                        updateMenu(coins);
                        return;
                    case 1:
                        updateCurrentScene();
                        return;
                    case 2:
                        endScreen();
                        return;
                    default:
                        return;
                }
            case 9:
                switch (i2) {
                    case 0:
                        loadLevel(coins);
                        return;
                    case 1:
                        drawIntro();
                        return;
                    case 2:
                        unloadAssets();
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    public static final long timeMillis() {
        return System.currentTimeMillis();
    }

    public static final void setTimeBase(long elapsed) {
        // The clock reads elapsed at this moment and counts on from there.
        timeBase = timeMillis() - elapsed;
        pauseStart = -1;
        pauseTotal = elapsed;
    }

    public static final void setTimePaused(boolean z) {
        if (z && pauseStart == -1) {
            // The reading freezes at this value until the clock resumes.
            pauseStart = getElapsedMillis();
        } else if (!z && pauseStart != -1) {
            // Rebasing makes the clock continue from the frozen value, so the paused span never
            // counts.
            timeBase = timeMillis() - pauseStart;
            pauseTotal = pauseStart;
            pauseStart = -1;
        }
    }

    public static final long getElapsedMillis() {
        if (pauseStart != -1) {
            return pauseStart;
        }
        long timeMillis = timeMillis() - timeBase;
        // a jump of more than a second is dropped from the game clock
        if (timeMillis - 1000 > pauseTotal) {
            timeBase += timeMillis - pauseTotal;
            timeMillis = timeMillis() - timeBase;
        }
        // pauseTotal keeps the last reading as the reference for the next jump test.
        pauseTotal = timeMillis;
        return timeMillis;
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public static final void updateCurtain(int i) {
        if (curtainDone) {
            return;
        }
        curtainTime += i;
        // Over time the halves grow to full scale from 0 to 400, part to a gap of 19 from 400 to
        // 1000, and hold open with the counter shown until 3000. They then close by 3600 and
        // shrink by 4000. For example, 700 gives a gap of 9.
        if (curtainTime > 4000) {
            curtainDone = true;
        }
        int scale = 91000;
        int gap = 0;
        if (curtainTime > 3600) {
            scale = (4000 - curtainTime) * scale / 400;
        } else if (curtainTime > 3000) {
            gap = (3600 - curtainTime) * 19 / 600;
        } else if (curtainTime > 1000) {
            gap = 19;
        } else if (curtainTime > 400) {
            gap = (curtainTime - 400) * 19 / 600;
        } else {
            scale = curtainTime * scale / 400;
        }
        if (gap > 0) {
            setColor(0);
            fillRect(26, 53 - gap, 76, gap + gap);
            if (gap == 19) {
                drawTextBlock(26, 53 - gap, 9999);
            }
        }
        // The lower half is the same image turned 180 degrees.
        drawCommands(curtainData, 64, 53 - gap, scale, 0, 1);
        drawCommands(curtainData, 64, 53 + gap, scale, 180, 1);
    }

    public static final void initCurtain(int i) {
        startDialog(1, i, 0, 76, 38, 0, 0);
        if (curtainData == null) {
            curtainData = readBytesById((short) -26215);
        }
        curtainDone = false;
        curtainTime = 0;
    }

    public static final void initEmitters() {
        emitterActive = new boolean[4];
        emitterDone = new boolean[4];
        emitterX = new int[4];
        emitterY = new int[4];
        emitterColor = new int[4];
        emitterHeight = new int[4];
        emitterSpread = new int[4];
        emitterLife = new int[4];
        particleOffsetX = new int[4][10];
        particleStart = new int[4][10];
    }

    public static final void setEmitter(int index, int x, int y, int height, int spread, int color, int life) {
        if (emitterActive == null) {
            initEmitters();
        }
        // magenta switches the emitter off
        if (color == 16711935) {
            // Only respawning stops here. Live particles finish, and the emitter then reports
            // done.
            emitterActive[index] = false;
            return;
        }
        emitterX[index] = x;
        emitterY[index] = y;
        emitterColor[index] = color;
        emitterSpread[index] = spread;
        emitterHeight[index] = height;
        emitterLife[index] = life;
        int length = particleStart[index].length;
        for (int i = 0; i < length; i++) {
            // Starts are spread over one lifetime so particles do not rise in step. life and
            // spread must be above zero, or % throws ArithmeticException.
            particleStart[index][i] = effectClock + nextRandom32() % life;
            particleOffsetX[index][i] = nextRandom24() % (spread << 1) - spread;
        }
        // Particle 0 starts at once. drawEmitters marks an emitter done when no particle has an
        // age of 0 or more, so with only future starts it would stop before any particle appeared.
        particleStart[index][0] = effectClock;
        emitterDone[index] = false;
        emitterActive[index] = true;
    }

    public static final void advanceEffectClock(int i) {
        effectClock += i;
    }

    public static final void drawEmitters(int offsetX, int offsetY) {
        for (int e = 0; e < 4; e++) {
            if (!emitterDone[e]) {
                setColor(emitterColor[e]);
                int baseX = emitterX[e] - offsetX;
                int baseY = emitterY[e] - offsetY;
                // This stays true only if no particle is alive this frame, which stops drawing
                // until setEmitter is called again.
                emitterDone[e] = true;
                int length = particleOffsetX[e].length;
                for (int p = 0; p < length; p++) {
                    int age;
                    if ((age = effectClock - particleStart[e][p]) > emitterLife[e]) {
                        if (emitterActive[e]) {
                            // A respawned particle starts 0 to 255 clock units in the past, so it
                            // is visible at once.
                            particleStart[e][p] = effectClock - nextRandom24();
                            particleOffsetX[e][p] = nextRandom24() % (emitterSpread[e] << 1) - emitterSpread[e];
                        }
                    } else if (age >= 0) {
                        emitterDone[e] = false;
                        int rise = emitterHeight[e] * age / emitterLife[e];
                        int py = baseY - rise;
                        // cosTable entries are scaled by 1024. The index sweeps from 110 to 250
                        // over the lifetime, bending the horizontal offset as the particle rises.
                        int px = baseX + (particleOffsetX[e][p] * cosTable[110 + 140 * age / emitterLife[e]] >> 10);
                        // The radius is taken from the rise mirrored at half height, so particles
                        // grow and then shrink. With height 40 the rise peaks at 20, giving radius
                        // 5.
                        if (rise > emitterHeight[e] >> 1) {
                            rise = emitterHeight[e] - rise;
                        }
                        int radius = rise >> 2;
                        fillArc(px - radius, py - radius, radius + radius, radius + radius, 0, 360);
                    }
                }
            }
        }
    }

    public static final void drawVortex(int i) {
        int i1 = i;
        if (i > 400) {
            i1 = 400;
        }
        // The scale grows with i up to 400, holds from 400 to 800, then grows 15 times faster: i
        // of 1000 gives 3400 and a scale of 2176000.
        if (i > 800) {
            i1 += (i - 800) * 15;
        }
        int scale = i1 * 640;
        drawCommands(vortexLayer1, 64, 80, scale, 0, 1);
        // The second layer turns at half speed and the third at double speed.
        drawCommands(vortexLayer2, 64, 80, scale, (i >> 1) % 360, 1);
        drawCommands(vortexLayer3, 64, 80, scale, (i << 1) % 360, 1);
    }

    public static final void loadVortex() {
        vortexLayer1 = readBytesById((short) 32511);
        vortexLayer2 = readBytesById((short) -28774);
        vortexLayer3 = readBytesById((short) 26607);
    }

    public static final void stopFade() {
        fadeActive = false;
    }

    public static final void setFadeEnabled(boolean fadeEnabled) {
        GameScreen.fadeEnabled = fadeEnabled;
    }

    public static final void updateFade(int i) {
        if (fadeActive) {
            fadeElapsed += i;
            if (fadeElapsed > fadeDuration) {
                fadeElapsed = fadeDuration;
            }
            // A fade-out runs fadeMax down to 0, keeps the previous fade colour, and ends itself.
            if (fadeOut) {
                int remaining = fadeDuration - fadeElapsed;
                fadeLevel = fadeMax * remaining / fadeDuration;
                if (remaining == 0) {
                    fadeActive = false;
                }
                return;
            }
            // A fade-in stays active at fadeMax until stopFade. fadeDuration must be above zero.
            fadeLevel = fadeMax * fadeElapsed / fadeDuration;
        }
    }

    public static final void startFade(int color, int fadeMax, int fadeDuration) {
        fadeActive = true;
        // magenta fades back out of the current colour
        fadeOut = color == 16711935;
        if (!fadeOut) {
            fadeRed = color >> 16 & 0xff;
            fadeGreen = color >> 8 & 0xff;
            fadeBlue = color & 0xff;
        }
        GameScreen.fadeMax = fadeMax;
        GameScreen.fadeDuration = fadeDuration;
        fadeElapsed = 0;
    }

    public static final void setFadedColor(int r, int g, int b) {
        if (fadeActive && fadeEnabled) {
            // A fadeLevel of 65535 gives the pure fade colour; r 0, fadeRed 255 and level 32767
            // give 127.
            setColorRgb(r + (fadeRed - r) * fadeLevel / 65535, g + (fadeGreen - g) * fadeLevel / 65535, b + (fadeBlue - b) * fadeLevel / 65535);
            return;
        }
        setColorRgb(r, g, b);
    }

    public static final void initSparks() {
        sparkX = new int[96];
        sparkY = new int[96];
        sparkVelX = new short[96];
        sparkVelY = new short[96];
        sparkLife = new short[96];
        sparkTimer = 0;
        sparkOriginX = 0;
        sparkOriginY = 0;
    }

    public static final void spawnSparks(int x, int y) {
        int spawned = 0;
        for (int i = 0; i < 96; i++) {
            if (sparkLife[i] <= 0) {
                // Positions are kept in hundredths of a pixel.
                sparkX[i] = x * 100;
                sparkY[i] = y * 100;
                int speed = nextRandom32() % 600;
                int angle = nextRandom32() % 360;
                // With cos 1024 and speed 599 the velocity is 14975, which fits in a short.
                sparkVelX[i] = (short) (cosTable[angle] * speed * 25 >> 10);
                sparkVelY[i] = (short) (sinTable[angle] * speed * 25 >> 10);
                sparkLife[i] = 700;
                // Spawning stops after the 17th free slot; slots with life at or below zero are
                // reused.
                if (++spawned > 16) {
                    return;
                }
            }
        }
    }

    /**
     * The menu is built only on the first call. Later calls just report the stored readiness into
     * flag 6.
     */
    public static final boolean initMoreGames() {
        if (firstRun2) {
            firstRun2 = false;
            moreGamesScreen = new MoreGamesMenu(128, 160) {

                public final Image loadImage(final String name) {
                    // loading2 is cleared for the load and restored afterwards whether or not an
                    // image is found.
                    final boolean old = loading2;
                    loading2 = false;
                    Image img = loadImagePair(name.toLowerCase() + ".pim", name.toLowerCase() + ".ppl");
                    if (img == null) {
                        // retry with the first two characters of the text appended to the name
                        final GameText text = TextManager.readText(TextManager.getLanguage(), 0, null);
                        final GameText suffix = text.substring(0, 2);
                        img = loadImagePair(name.toLowerCase() + suffix + ".pim", name.toLowerCase() + suffix + ".ppl");
                    }
                    loading2 = old;
                    return img;
                }

                public final void onClose() {
                    overlayActive = true;
                    currentScreen = -1;
                    sleep(500L);
                }
            };
            // All five menu slots share imagesC[0], so it must be loaded first.
            selectFont(0);
            for (int i = 0; i < 5; ++i) {
                moreGamesImages[i] = fonts[0];
            }
            moreGamesScreen.images = moreGamesImages;
            moreGamesScreen.load(readBytesByName("moregames"));
            moreGamesReady = moreGamesScreen.isActive();
        }
        setFlag(6, 6, moreGamesReady);
        return moreGamesReady;
    }

    public static final void updateMenu(int dt) {
        TextManager.loadGroup(23);
        if (!moreGamesScreen.isActive()) {
            changeScene(3, 6, true, 1);
            return;
        }
        moreGamesScreen.update();
    }

    public static final void endScreen() {
        TextManager.unloadGroup(23);
    }

    public static final void updateGame() {
        if (checkCombo()) {
            setAllInputs();
            setLatched(21, true);
        }
        drawBoard();
        updateOverlay();
        handleInput();
        renderFrame();
    }

    public static final void handleInput() {
        int s = 0;
        if (isPressed(8)) {
            s = 1;
        } else if (isPressed(16)) {
            s = 2;
        } else if (isPressed(32)) {
            s = 3;
        } else if (isPressed(64)) {
            s = 4;
        }
        // Direction keys are ignored while mapLoaded is set.
        if (s != 0 && !mapLoaded) {
            animSetId = chooseAnimalType(s);
        }
        switch (resolveFlag(1, 0, true)) {
        case 0:
            changeScene(3, 6, true, 1);
            return;

        case 1:
            changeScene(0, -1, true, 1);
            return;
        }
    }

    /**
     * Each direction 1 to 4 reads neighbour slot 2 to 5 of the current region's 6-byte record. The
     * move is taken only if that neighbour matches an allowed entry and its bit is set in
     * pickupCount or heldBits. Otherwise the current region is returned unchanged.
     */
    public static final byte chooseAnimalType(final int direction) {
        final byte[] tab = colorTable;
        // colorTable holds 4 bytes per region and dataD holds 6, so region 3 starts at
        // colorTable[12] and dataD[18].
        final int typeOff = animSetId << 2;
        final int dataOff = animSetId * 6;
        final int neighborIdx = direction == 1 ? 2 : (direction == 2 ? 3 : (direction == 3 ? 4 : 5));
        final int neighborType = dataD[dataOff + neighborIdx] & 255;
        boolean valid = false;
        if (animSetId != 1) {
            if (neighborType == tab[typeOff + 1] || neighborType == tab[typeOff + 2] || neighborType == tab[typeOff + 3]) {
                valid = true;
            }
        } else {
            valid = neighborType == tab[typeOff + 1] || neighborType == animTypes[0] || neighborType == animTypes[1] || neighborType == animTypes[2];
        }
        if (valid) {
            if ((pickupCount & (1 << neighborType)) > 0 || (heldBits & (1 << neighborType)) > 0) {
                return (byte) neighborType;
            }
        }
        return animSetId;
    }

    public static final void drawBoard() {
        final byte[] tab = colorTable;
        final Image[] gxLS = imagesB;
        final byte[] pos = dataD;
        // cameraY eases a quarter of the gap toward cameraX each frame, clamped to 0..128. With
        // cameraX 100 and cameraY 20 it becomes 40, then 55. A positive gap under 4 shifts to 0,
        // so it stops 1 to 3 short.
        if (cameraX - cameraY != 0) {
            final int diff = cameraX - cameraY;
            cameraY += diff >> 2;
            if (cameraY < 0) {
                cameraY = 0;
            }
            if (cameraY > 128) {
                cameraY = 128;
            }
        }
        cellSize = 0;
        clearView();
        int i = 0;
        int j = 0;
        // 30 regions in all: i steps through 4-byte colorTable records and j through 6-byte dataD
        // records in lockstep.
        for (; i < 120; i += 4, j += 6) {
         final byte type = tab[i + 0];
         final int cx = pos[j + 0] & 255;
         final int cy = pos[j + 1] & 255;
         // A position of (0, 0) or a type of -1 marks an unused slot.
         if ((cx == 0 && cy == 0) || type == -1) {
                continue;
          }
         // These regions appear only while both of their latches are set.
         if ((type == 22 || type == 7) && (!isLatched(11) || !isLatched(12))) {
            continue;
         }
            if (type == 27 && (!isLatched(13) || !isLatched(14))) {
                continue;
            }
            // These are the same types that resetLevel remaps to another region, so they never get
            // wall marks.
            final boolean flag = !(type == 14 || type == 28 || type == 22 || type == 7 || type == 27);
            final boolean isSolid = (pickupCount & (1 << type)) > 0;
            final boolean isPlatform = (heldBits & (1 << type)) > 0;
            boolean flag2 = false;
            Image spr = null;
            Image spr1 = null;
            int ox1 = 0;
            int ox2 = 0;
            int oy1 = 0;
            int oy2 = 0;
            if (animSetId == type) {
                spr = gxLS[0];
                ox1 = 11;
                oy1 = 8;
                spr1 = gxLS[2];
                ox2 = 4;
                oy2 = 6;
                flag2 = flag;
                spr.getWidth();
                spr.getHeight();
            } else {
                if (isSolid) {
                    spr = gxLS[0];
                    ox1 = 11;
                    oy1 = 8;
                    flag2 = flag;
                } else if (isPlatform) {
                    if (flag) {
                        spr = gxLS[0];
                        ox1 = 11;
                        oy1 = 8;
                    } else {
                        spr = gxLS[1];
                        ox1 = 7;
                        oy1 = 4;
                    }
                    flag2 = flag;
                } else if (!flag) {
                    spr = gxLS[1];
                    ox1 = 7;
                    oy1 = 4;
                }
            }
            if (spr == null) {
                continue;
            }
            final int bx = cx + 37 - cameraY;
            final int by = cy + 52 - cellSize;
            drawImage(spr, bx - ox1, by - oy1, 0);
            if (spr1 != null) {
                drawImage(spr1, bx - ox2, by - oy2, 0);
                // cameraX is set to cx + 37. Once cameraY catches up, bx = 64, which centres the
                // current region on the 128-pixel screen.
                cameraX = bx - 64 + cameraY;
            }
            if (flag2) {
                byte f1 = 0;
                f1 = getWallMask(type);
                setColorRgb(255, 255, 255);
                // Bit 4 draws above, 8 below, 2 right and 1 left. So neighbour slots 2, 3, 4, 5
                // (directions 1 to 4) are left, right, up and down.
                if ((f1 & 4) > 0) {
                    fillRect(bx - 3, by - 11, 7, 3);
                }
                if ((f1 & 8) > 0) {
                    fillRect(bx - 3, by + 9, 7, 3);
                }
                if ((f1 & 2) > 0) {
                    fillRect(bx + 11, by - 3, 4, 7);
                }
                if ((f1 & 1) > 0) {
                    fillRect(bx - 15, by - 3, 4, 7);
                }
            }
        }
    }

    // One bit per neighbour slot (1, 2, 4, 8) that holds a different region
    public static final byte getWallMask(final byte type) {
        final int typeOff = type << 2;
        final int dataOff = type * 6;
        byte f1 = 0;
        final byte tA = dataD[dataOff + 2];
        final byte tB = dataD[dataOff + 3];
        final byte tC = dataD[dataOff + 4];
        final byte tD = dataD[dataOff + 5];
        final byte tt = colorTable[typeOff + 1];
        // -1 means the slot has no neighbour and draws no wall.
        if (tA != -1 && tA != tt) {
            f1 |= (byte) 1;
        }
        if (tB != -1 && tB != tt) {
            f1 |= (byte) 2;
        }
        if (tC != -1 && tC != tt) {
            f1 |= (byte) 4;
        }
        if (tD != -1 && tD != tt) {
            f1 |= (byte) 8;
        }
        return f1;
    }

    public static final void updateOverlay() {
        // The title text is cached per region and reloaded only when animSetId changes.
        if (lastLevel != animSetId) {
            fontB = TextManager.getText(animIndices[animSetId], fontB);
            lastLevel = animSetId;
        }
        if (fontB != null) {
            TextManager.drawText(fontB, 64, 4, 1);
        }
    }

    public static final void clearView() {
        setColor(0);
        fillRect(0, 0, 128, 160);
    }

    public static final void resetLevel(final int flags) {
        gameRunning = false;
        collectGarbage();
        loadRmap();
        // Only when the title is already cached for this region is it reloaded here. A mismatch is
        // left for updateOverlay.
        if (lastLevel == animSetId) {
            fontB = TextManager.getText(animIndices[animSetId], null);
        }
        if (flags >= 0) {
            if ((flags & 2) > 0) {
                cycleMode(flags);
                if (defaultLevelType == 16) {
                    animSetId = 1;
                    changeScene(9, 0, true, 1);
                    return;
                } else if (isEnabled()) {
                    int fastFade = 6;
                    // The fade defaults to 6. It is 8 when the level type is under 30 and the
                    // region is 30 or above, and -1 in the reverse case.
                    if (defaultLevelType < 30 && animSetId >= 30) {
                        fastFade = 8;
                    }
                    if (defaultLevelType >= 30 && animSetId < 30) {
                        fastFade = -1;
                    }
                    changeScene(0, -1, true, fastFade);
                    // -1 never matches an animSetId, so updateOverlay reloads the title on the
                    // next frame.
                    lastLevel = -1;
                    return;
                }
            } else {
                animSetId = savedLevelType;
            }
        } else {
            animSetId = defaultState;
        }
        // These ids all collapse to region 1 before the remap below.
        if (animSetId == 16 || animSetId == 30 || animSetId == 31 || animSetId == 32 || animSetId == 33) {
            animSetId = 1;
        }
        if (animSetId == 14) {
            // Each index is the type's own record plus 1, e.g. 14 * 4 + 1 = 57 and 28 * 4 + 1 =
            // 113. So these types resolve to the group entry stored in their record.
            animSetId = colorTable[57];
        } else if (animSetId == 28) {
            animSetId = colorTable[113];
        } else if (animSetId == 22) {
            animSetId = colorTable[89];
        } else if (animSetId == 7) {
            animSetId = colorTable[29];
        } else if (animSetId == 27) {
            animSetId = colorTable[109];
        }
        loadImages();
        selectFont(0);
        restartMenuMusic();
    }

    public static final void releaseResources() {
        mapLoaded = false;
        // Clearing these makes loadRmap and loadImages read them again on next use.
        colorTable = null;
        dataD = null;
        imagesB = null;
        collectGarbage();
        setMusic(-1);
    }

    public static final void loadRmap() {
        if (colorTable != null) {
            return;
        }
        colorTable = readBytesByKey("rmap.bin");
    }

    public static final void loadImages() {
        if (dataD != null) {
            return;
        }
        dataD = readBytesById((short) 14646);
        imagesB = new Image[3];
        imagesB[0] = loadImageWithKey((short) 9183, (short) -4596);
        imagesB[1] = loadImageWithKey((short) -14084, (short) 1327);
        imagesB[2] = loadImageWithKey((short) -6728, (short) 10347);
    }

    public static final void runFrame() {
        final long now = elapsedTime();
        if (runningFlag) {
            // The script resumes only when every wait has ended: no hint, no deadline, no bonus,
            // and loadSlot back at -2. This check runs before the waits are updated below, so a
            // wait that ends this frame releases the script on the next one. updateViewScroll is
            // called only when everything else is clear and extraFlag is set.
            if (!hintFlag && deadline == 0L && !bonusActive && loadSlot < -1 && (!extraFlag || followCamera())) {
                runningFlag = false;
                extraFlag = false;
            }
            if (deadline != 0L && deadline < now) {
                deadline = 0L;
            }
            if (hintFlag && isPressed(1)) {
                hintFlag = false;
            }
            if (bonusActive && (!alternateFlag || bonusFlag)) {
                bonusActive = false;
            }
            // loadSlot -2 means nothing to wait for, so -1 is still a slot being waited on.
            if (loadSlot >= -1 && !isAnimating(loadSlot)) {
                loadSlot = -2;
            }
        }
        if (!runningFlag) {
            scriptPos = wykonaj(itemIds, scriptPos);
        }
        if (endFlag) {
            return;
        }
        if (scriptPos >= itemIds.length && !runningFlag) {
            queueScreen(0, 0);
            return;
        }
        if (loopAnim) {
            stepEntities();
        }
        drawHud();
        // Regions 30 and above get black bars over the top 16 and bottom 17 rows. Together they
        // reach the full 160-pixel height.
        if (animSetId >= 30) {
            drawSparkles();
            setColor(0);
            fillRect(0, 0, 128, 16);
            fillRect(0, 144, 128, 17);
        }
        if (0 == checkFlagPair(-1, 0)) {
            gameOver2 = true;
            startTransition(3, 6, 1);
        }
        renderFrame();
    }

    public static final void checkPause(int en) {
        if (animSetId >= 30) {
            if (musicIndex != 0) {
                setMusic(0);
            }
        }
        // lastRecord is -1 when no pause is pending. The time since it was stamped is added to
        // startTime, so elapsedTime skips the pause.
        if (lastRecord != -1L) {
            startTime += getElapsedMillis() - lastRecord;
            lastRecord = -1L;
            updateTimer();
        }
        // A script that ended by changing the scene (endFlag) is not resumed either.
        if (itemIds == null || endFlag) {
            queueScreen(0, 0);
            return;
        }
    }

    public static final void onResume() {
        lastRecord = getElapsedMillis();
        if (pauseRequested) {
            pauseRequested = false;
            saveState();
        }
        if (lives == 0) {
            resetState();
            if (comboTimer >= 0) {
                playScript(comboTimer, -1);
                comboTimer = -1;
            }
        }
    }

    public static final void resetState() {
        itemIds = null;
        loopAnim = false;
        runningFlag = false;
        bonusActive = false;
        hintFlag = false;
        deadline = 0L;
        loadSlot = -2;
        endFlag = false;
        rankShown = true;
        pauseRequested = false;
        startTime = getElapsedMillis();
        lastRecord = startTime;
        // Values are 16.16 fixed point: 65536 is 1.0, and the initial clipW of 262144 is 4.0.
        boundMaxX = divFixed(hitboxScale << 16, cameraIndex);
        boundMinX = 0;
        boundMaxY = 65536;
        boundMinY = 0;
        clearSecondaryClip();
        clearPrimaryClip();
    }

    public static final long elapsedTime() {
        return getElapsedMillis() - startTime;
    }

    /**
     * intsT is reallocated on every call. The scripts load only once, until unloadScript, with
     * cheatEnabled marking them as loaded. Each script is a short length followed by that many
     * shorts.
     */
    public static final void loadScript(final int archiveId, final int count) {
        scriptVars = new int[10];
        if (!cheatEnabled && scripts == null) {
            scripts = new short[count][];
            openResource("Script" + archiveId + ".bin");
            for (int i = 0; i < count; ++i) {
                scripts[i] = new short[readShort()];
                for (int j = 0; j < scripts[i].length; ++j) {
                    scripts[i][j] = readShort();
                }
            }
            cheatEnabled = true;
        }
    }

    public static final void unloadScript() {
        if (cheatEnabled) {
            scripts = (short[][]) null;
            cheatEnabled = false;
            comboCount = -1;
        }
        scriptVars = null;
    }

    public static final void playScript(final int scriptId, final int loopTo) {
        // -1 means no script.
        if (scriptId == -1) {
            return;
        }
        final boolean old = loading2;
        loading2 = false;
        loading2 = old;
        startPath(scripts[scriptId], loopTo);
    }

    public static final void startPath(final short[] ptrl, final int loopTo) {
        // resetState clears itemIds, so the new script must be assigned after it.
        resetState();
        itemIds = ptrl;
        bonusIndex = loopTo;
        scriptPos = 0;
        queueScreen(6, 0);
    }

    /**
     * Runs a bytecode script from index i until opcode 0, 10 or 31, or until i reaches the end.
     * Each case consumes its opcode plus a fixed number of operands. An operand of 100 or more,
     * where the case checks for it, is read indirectly as scriptVars[value - 100]; for example,
     * 103 reads scriptVars[3].
     */
    public final static int wykonaj(short[] script, int i) {
        torch: while (i < script.length) {
            switch (script[i]) {
                case 0:
                    // Returns the index just past this opcode so the caller can resume the script
                    // from there.
                    return i + 1;
                case 1: {
                    int instrument = script[i + 1];
                    int note = script[i + 2];
                    if (instrument >= 100) {
                        instrument = scriptVars[instrument - 100];
                    }
                    setTile(instrument, (byte) note);
                    i += 3;
                    continue torch;
                }
                case 2:
                    runningFlag = true;
                    bonusActive = true;
                    i++;
                    continue torch;
                case 3:
                    runningFlag = true;
                    // The operand is scaled by 10, so an operand of 50 sets the deadline 500 time
                    // units after elapsedTime().
                    deadline = elapsedTime() + (script[i + 1] * 10);
                    i += 2;
                    continue torch;
                case 4: {
                    setAutoFollow(0);
                    startTweenAt(script[i + 1]);
                    i += 2;
                    continue torch;
                }
                case 5: {
                    int value = script[i + 1];
                    if (value >= 100) {
                        value = scriptVars[value - 100];
                    }
                    setCameraTarget(value);
                    i += 2;
                    continue torch;
                }
                case 6: {
                    // Move camera to X Y Z
                    setAutoFollow(0);
                    switch (script[i + 1]) {
                        case 0:
                            // Mode 0 positions relative to the bonus item, with unscaled offsets,
                            // Y fixed at 0 and operand i + 3 unread. Any mode other than 0 or 1
                            // moves nothing but still consumes all 5 slots.
                            setCameraTarget((itemX[bonusIndex] + script[i + 2]), 0, (entityLayer[bonusIndex] + script[i + 4]));
                            break;
                        case 1:
                            // Script coordinates are in units of 8; an operand of 10 becomes 80.
                            setCameraTarget((script[i + 2] << 3), (script[i + 3] << 3), (script[i + 4] << 3));
                            break;
                    }
                    i += 5;
                    continue torch;
                }
                case 7: {
                    int compareWith = script[i + 3];
                    if (compareWith >= 100) {
                        compareWith = scriptVars[compareWith - 100];
                    }
                    // Conditional jump: when the test fails, the offset is added on top of the
                    // instruction length, so it counts from the start of the next instruction.
                    if (!(compareValues(scriptVars[script[i + 1]], script[i + 2], compareWith))) {
                        i += script[i + 4];
                    }
                    i += 5;
                    continue torch;
                }
                case 8: {
                    int value0x07 = script[i + 2];
                    if (value0x07 >= 100) {
                        value0x07 = scriptVars[value0x07 - 100];
                    }
                    scriptVars[script[i + 1]] = value0x07;
                    i += 3;
                    continue torch;
                }
                case 9: {
                    // Faces 1 when the camera is right of the given X, otherwise -1, including
                    // when the two are equal.
                    if (camX > script[i + 1] << 3) {
                        direction = 1;
                    } else {
                        direction = -1;
                    }
                    i += 2;
                    continue torch;
                }
                case 10:
                    runningFlag = false;
                    // Clears resetFlag and returns 10000 instead of a script position.
                    return 10000;
                case 11: {
                    int value0x0a = script[i + 1];
                    if (value0x0a >= 100) {
                        value0x0a = scriptVars[value0x0a - 100];
                    }
                    addAnimation(value0x0a, script[i + 2]);
                    i += 3;
                    continue torch;
                }
                case 12:
                    comboTimer = script[i + 1];
                    i += 2;
                    continue torch;

                case 13: {
                    int value0x05 = script[i + 1];
                    if (value0x05 >= 100) {
                        value0x05 = scriptVars[value0x05 - 100];
                    }
                    // Move indexed sprite to X Y Z
                    setItemPosition(value0x05, script[i + 2] << 3, script[i + 3] << 3,
                            script[i + 4] << 3);
                    i += 5;
                    continue torch;
                }
                case 14: {
                    short playOrSt = script[i + 1];
                    if (soundEnabled) {
                        playJingle(playOrSt);
                    }
                    i += 2;
                    continue torch;
                }
                case 15: {
                    // Set palette B:
                    short stt = script[i + 2];
                    int st = 31 + script[i + 1];
                    // Object slots for scripts start at 31, so script object 0 is
                    // objectColors[31]. The second operand indexes colorTable2 and must lie in
                    // 0..7.
                    linkColor[st] = colorTable2[stt];
                    i += 3;
                    continue torch;
                }
                case 16: {
                    // Compare active sprite with
                    int sp = script[i + 2];
                    if (sp >= 100) {
                        sp = scriptVars[sp - 100];
                    }
                    if (!compareValues(activeSprite, script[i + 1], sp)) {
                        i += script[i + 3];
                    }
                    i += 4;
                    continue torch;
                }
                case 17: {
                    int index = script[i + 1];
                    if (index >= 100) {
                        index = scriptVars[index - 100];
                    }
                    if (!(compareValues(itemState[index], script[i + 2], script[i + 3]))) {
                        i += script[i + 4];
                    }
                    i += 5;
                    continue torch;
                }
                case 18: {
                    int index = script[i + 2];
                    if (index >= 100) {
                        index = scriptVars[index - 100];
                    }
                    if (script[i + 4] > 0) {
                        // A positive operand i + 4 is passed through with 3 and true. Zero or a
                        // negative value falls back to 100, 10 and false. The item index is passed
                        // shifted up by one.
                        setEntity(0xf + script[i + 1], itemX[index], itemY[index], entityLayer[index], (script[i + 3] * 200), script[i + 4],
                                3, index + 1, true);
                    } else {
                        setEntity(0xf + script[i + 1], itemX[index], itemY[index], entityLayer[index], (script[i + 3] * 200), 100, 10,
                                index + 1, false);
                    }
                    i += 5;
                    continue torch;
                }
                case 19: {
                    int i1 = script[i + 1];
                    if (i1 >= 100) {
                        i1 = scriptVars[i1 - 100];
                    }
                    loadSlot = i1;
                    runningFlag = true;
                    i += 2;
                    continue torch;
                }
                case 20:
                    if (activeSprite >= 0) {
                        // Drops the carried item 7680 units behind the camera's facing direction
                        // and 1280 above camZ. It then restores the tile that was cleared when the
                        // item was picked up.
                        setItemPosition(activeSprite, camX - direction * 7680, camY,
                                camZ + 1280);
                        // Each item owns 4 tile slots, so item 5 on layer 2 uses itemTiles[22].
                        int tile = (activeSprite << 2) + carriedLayer;
                        stateFlags[tile] = carriedTile;
                        activeSprite = -1;
                    }
                    i++;
                    continue torch;
                case 21:
                    if ((15 + script[i + 3]) >= 0 && (15 + script[i + 4]) >= 0) {
                        setObject(31 + script[i + 1], 15 + script[i + 3], 15 + script[i + 4], script[i + 2], -1, 65000, false, true);
                    }
                    i += 5;
                    continue torch;
                case 22:
                    loopAnim = script[i + 1] == 1;
                    lastPhysicsTime = -1;
                    i += 2;
                    continue torch;
                case 23: {
                    if (activeSprite >= 0) {
                        // Before a new pick-up, the item already carried is returned to the bonus
                        // item's position and its tile restored, so at most one tile is ever held
                        // in carriedTile.
                        copyItemPosition(activeSprite, bonusIndex);
                        int tile = (activeSprite << 2) + carriedLayer;
                        stateFlags[tile] = carriedTile;
                    }
                    activeSprite = script[i + 1];
                    // item jest w zmiennej
                    if (activeSprite >= 100) {
                        activeSprite = scriptVars[activeSprite - 100];
                    }
                    if (activeSprite == -1) {
                        // An operand of -1 means "pick up the current bonus item".
                        activeSprite = bonusIndex;
                    }
                    carriedLayer = (int) itemState[activeSprite];
                    int tile = (activeSprite << 2) + carriedLayer;
                    carriedTile = stateFlags[tile];
                    // The tile slot stays zero while the item is carried; opcodes 20 and 23 write
                    // carriedTile back.
                    stateFlags[tile] = (byte) 0;
                    i += 2;
                    continue torch;
                }
                case 24:
                    setSecondaryClip((script[i + 1] << 3), (script[i + 2] << 3),
                            (script[i + 3] << 3), (script[i + 4] << 3));
                    i += 5;
                    continue torch;
                case 25:
                    startTransition(7, script[i + 1], 4);
                    i += 2;
                    continue torch;
                case 26:
                    scriptVars[script[i + 1]]++;
                    i += 2;
                    continue torch;
                case 27: {
                    int index = script[i + 1];
                    if (index >= 100) {
                        index = scriptVars[index - 100];
                    }
                    int co = script[i + 3];
                    int coVal;
                    if (co == 0) {
                        coVal = itemX[index];
                    } else if (co == 1) {
                        coVal = itemY[index];
                    } else {
                        coVal = entityLayer[index];
                    }
                    if (!(compareValues(coVal, script[i + 2], script[i + 4] << 3))) {
                        i += script[i + 5];
                    }
                    i += 6;
                    continue torch;
                }
                case 28:
                    snapCamera(script[i + 1] << 3, script[i + 2] << 3, script[i + 3] << 3);
                    i += 4;
                    continue torch;
                case 29:
                    // Move cursor to X Y
                    setCursorPosition(script[i + 1] << 3, script[i + 2] << 3);
                    i += 3;
                    continue torch;
                case 30:
                    boolean enable = script[i + 2] == 1;
                    int entity = 31 + script[i + 1];
                    linkEnabled[entity] = enable;
                    i += 3;
                    continue torch;
                case 31:
                    // The operand read is guarded against the end of the script, falling back to
                    // 0.
                    setModeParam(2, (byte) (i + 1 < script.length ? script[i + 1] : 0));
                    if (animSetId >= 30) {
                        // Both transition styles are non-negative, so changeScene always goes
                        // through startTransition here.
                        changeScene(5, 2, true, 7);
                    } else {
                        changeScene(5, 2, true, 6);
                    }
                    endFlag = true;
                    setPaused(true);
                    // Returns instead of continuing, so the script stops after this opcode and the
                    // caller resumes at i + 2.
                    return i + 2;
                case 32:
                    drawMap(script[i + 1]);
                    setAutoFollow(1);
                    i += 2;
                    continue torch;
                case 33: {
                    int idz = 31 + script[i + 1];
                    linkLength[idz] = (script[i + 2] << 3);
                    i += 3;
                    continue torch;
                }
                case 34:
                    if (!(compareValues(camX, script[i + 1], itemX[script[i + 2]]))) {
                        i += script[i + 3];
                    }
                    i += 4;
                    continue torch;
                case 35:
                    if (script[i + 1] == 1) {
                        sparkTimer = 4000;
                    } else {
                        sparkTimer = -1;
                    }
                    i += 2;
                    continue torch;
                case 36:
                    // Set stage 3, 4 or 5
                    if (script[i + 1] == 3) {
                        initCurtain(3);
                    } else if (script[i + 1] == 4) {
                        initCurtain(4);
                    } else if (script[i + 1] == 5) {
                        initCurtain(5);
                    }
                    i += 2;
                    continue torch;
                case 37:
                    entityActive[15 + script[i + 1]] = script[i + 2] == 1;
                    i += 3;
                    continue torch;
                case 38:
                    rankShown = script[i + 1] == 1;
                    i += 2;
                    continue torch;
                case 39:
                    setLatched(script[i + 1], script[i + 2] == 1);
                    pauseRequested = true;
                    i += 3;
                    continue torch;
                case 40:
                    selectTrack(script[i + 1], true);
                    i += 2;
                    continue torch;
                case 41:
                    selectedLevel = script[i + 1];
                    i += 2;
                    continue torch;
                case 42:
                    selectTrack(script[i + 1], false);
                    i += 2;
                    continue torch;
                case 43:
                    setModeParam(5, (byte) 0);
                    setPaused(false);
                    changeScene(0, -1, true, 1);
                    endFlag = true;
                    i++;
                    continue torch;
                case 44:
                    clearSecondaryClip();
                    i++;
                    continue torch;
                case 45:
                    boundMinX = (script[i + 1] << 3);
                    boundMaxX = (script[i + 2] << 3);
                    boundMinY = (script[i + 3] << 3);
                    boundMaxY = (script[i + 4] << 3);
                    i += 5;
                    continue torch;
                case 46:
                    bonusPoints = script[i + 1];
                    i += 2;
                    continue torch;

                case 47: {
                    // Converts tenths to 16.16 fixed point: an operand of 15 gives 983040 / 10 =
                    // 98304, which is 1.5 * 65536.
                    setZoom(((script[i + 1] << 16) / 10));
                    i += 2;
                    continue torch;
                }
                case 48: {
                    int mode = script[i + 1];
                    if (mode >= 100) {
                        mode = scriptVars[mode - 100];
                    }
                    lastAction = mode;
                    menuCol = script[i + 2];
                    menuRow = script[i + 3];
                    cursor = script[i + 4];
                    menuHeight = script[i + 5];
                    i += 6;
                    continue torch;
                }
                case 49:
                    setCameraPosition(script[i + 1] << 3, script[i + 2] << 3);
                    i += 3;
                    continue torch;
                case 50:
                    int paramdc = script[i + 1];
                    if (paramdc >= 100) {
                        paramdc = scriptVars[paramdc - 100];
                    }
                    setPrimaryClip(paramdc, script[i + 2] << 3, script[i + 3] << 3, script[i + 4]
                            << 3, script[i + 5] << 3);
                    i += 6;
                    continue torch;
                case 51:
                    if (!(isLatched(script[i + 1]))) {
                        i += script[i + 2];
                    }
                    i += 3;
                    continue torch;
                case 52: {
                    // random value in [s, e) other than the previous one, stored in a script variable
                    short s = script[i + 1];
                    short e = script[i + 2];
                    int v;
                    do {
                        // Draws from [s, e), for example 2, 3 or 4 for s = 2 and e = 5. It draws
                        // again until the value differs from the one the previous call chose.
                        v = nextRandom32() % (e - s) + s;
                    } while (v == hintTimer);
                    hintTimer = v;
                    scriptVars[script[i + 3]] = v;
                    i += 4;
                    continue torch;
                }
                case 53:
                    if (script[i + 1] == -1) {
                        chestCount = -chestCount;
                    } else {
                        chestCount = -(script[i + 1] >> 4);
                    }
                    i += 2;
                    continue torch;
                case 55:
                    if (soundEnabled) {
                        playSound(-1);
                    }
                    i++;
                    continue torch;
                case 57: {
                    int va = 31 + script[i + 1];
                    // The mask reads the operand as unsigned 16-bit, so -1 becomes 65535.
                    linkStiffness[va] = (script[i + 2] & 0x0000ffff);
                    i += 3;
                    continue torch;
                }
                case 59: {
                    clearPrimaryClip();
                    i++;
                    continue torch;
                }
                case 60: {
                    short lwe = script[i + 1];
                    if (soundEnabled) {
                        playSound(lwe);
                    }
                    i += 2;
                    continue torch;
                }
                case 61: {
                    int co = script[i + 1];
                    co = colorTable2[co];
                    // Also masked to unsigned 16-bit; the duration operand is scaled by 10.
                    startFade(co, (script[i + 2] & 0x0000ffff), script[i + 3] * 10);
                    i += 4;
                    continue torch;
                }
                case 62: {
                    // The size is converted with getScreenX, and a third of it is passed as the
                    // second size.
                    int size = toScreenX(script[i + 4] << 3);
                    int colanim = script[i + 5];

                    setEmitter(script[i + 1], toScreenX(script[i + 2] << 3), toScreenY(script[i + 3]
                            << 3), size, size / 3, colorTable2[colanim], script[i + 6] * 10);
                    i += 7;
                    continue torch;
                }
                case 63:

                    // Opcode 63 only skips its two operands.
                    i += 3;
                    continue torch;
                default:
                    continue torch;
            }
        }
        return i;
    }

    /**
     * Operator codes: 0 equal, 1 not equal, 2 greater, 3 less. Any other code returns false, which
     * makes conditional opcodes take their jump.
     */
    public final static boolean compareValues(int i, int j, int i0) {
        switch (j) {
            case 0:
                return i == i0 ? true : false;

            case 1:
                return i != i0 ? true : false;

            case 2:
                return i > i0 ? true : false;

            case 3:
                return i < i0 ? true : false;
        }
        return false;
    }

    /**
     * Only sound 20 maps to a screen (0). Every other value, including -1, sends -1 to
     * setPendingScreen.
     */
    public final static void playSound(int i) {
        int j = -1;
        switch (i) {
            case 20:
                j = 0;
                break;

            default:
                break;
        }
        if (j != -1) {
            setMusic(j);
        } else {
            setMusic(-1);
        }
    }

    /**
     * Maps jingle ids 1, 7, 21 and 26 to tracks 2, 4, 3 and 5; other ids play nothing. Case 26
     * falls into default, which only breaks.
     */
    public final static void playJingle(int i) {
        int j = -1;
        switch (i) {

            case 1:
                j = 2;
                break;

            case 7:
                j = 4;

                break;

            case 21:
                j = 3;
                break;

            case 26:
                j = 5;
            default:
                break;
        }
        if (j != -1) {
            // The busy flag brackets the play and update so it is set only while they run.
            setTimePaused(true);
            tryPlay(j, 0x1);
            updateSounds();
            setTimePaused(false);
        }
    }

    public final static void setComboCount(int i) {
        comboCount = i;
    }

    public final static void loadImages2() {
        if (comboCount != -1) {
            playScript(comboCount, -1);
        }

        // Images are loaded once; later calls reuse the array while it is non-null.
        if (cursorImages == null) {
            cursorImages = new Image[3];

            cursorImages[0] = loadImageWithKey((short) -2596, (short) 14351);
            cursorImages[1] = loadImageWithKey((short) -19275, (short) 31078);
            cursorImages[2] = loadImageWithKey((short) 25111, (short) -20540);
        }
    }

    public final static void showIntroScreen() {
        drawBackground();
        drawTextBlock(10, 10, 9999);

        if (2 == checkFlagPair(-1, 2)) {
            queueScreen(3, 6);
        }
        renderFrame();

    }

    public final static void showPanel(int param) {
        collectGarbage();
        startDialog(panelX, panelY, 1, 108, 140, 0x787878, 0xA8FFA8);
        curtainDone = true;
    }

    public final static void resetMenu() {
        unloadFont(1);
        releaseDialog();
        collectGarbage();
    }

    public final static void drawBackground() {
        setColor(0x9FD7FF);
        // Fills the whole 128 x 160 screen, then insets a rounded panel 5 pixels on each side (118
        // = 128 - 10, 150 = 160 - 10).
        fillRect(0, 0, 128, 160);

        setColor(0xA8FFA8);
        fillRoundRect(5, 5, 118, 150, 10, 10);

    }

    public final static void redrawScene() {
        renderFrame();
    }

    /**
     * Drives a running transition. musicEnabled true means no transition is active:
     * prepareTransition clears it, and progress past 2000 sets it again.
     */
    public final static void updateTransition2() {
        if (musicEnabled) {
            return;
        }
        // -1 marks "not started"; the first frame stamps the start time.
        if (gameClock == -1) {
            gameClock = timeMillis();
        }
        int time = (int) (timeMillis() - gameClock);
        // Progress runs 0..1000 for the first half (fallSpeed 0) and 1000..2000 after
        // finishTransition sets fallSpeed to 1000. With jumpCount 250 and 125 ms elapsed, the
        // first half is at 500. jumpCount must not be 0.
        int progress = fallSpeed + ((1000 * time) / jumpCount);

        // At the midpoint of the first half the target scene is set, and progress is clamped so
        // the effect draws fully closed.
        if (fallSpeed == 0 && progress > 1000) {
            progress = 1000;
            queueScreen(fadeTargetX, dartCount);

            if (dialogState == 3) {
                dialogState = 1;
                jumpCount = 250;
            }
        }
        if (progress > 2000) {
            musicEnabled = true;
            return;
        }
        switch (dialogState) {
            case 4:
                if (progress <= 1000) {
                    drawFadeIn(progress);
                    return;
                }
                break;
            case 5:
                if (progress >= 1000) {
                    drawFadeIn(progress);
                    return;
                }
                break;
            case 6:
                drawFadeShutter(progress);
                return;
            case 7:
                drawVortex(progress);
                return;
            case 8:
                if (progress <= 1000) {
                    drawFadeBars(progress);
                } else {
                    drawVortex(2000 - progress); //powrót
                }
                return;

            default:
                // black bars
                drawFadeBars(progress);
                break;
        }
    }

    public final static void startTransition(int index, int lib, int animationIndex) {
        // The current screen is saved before setScene(1, 0) is called, so finishTransition can
        // restore it.
        savedState = currentScreen;
        fadeTargetX = index;
        dartCount = lib;
        if (dialogState == 3) {
            dialogState = 1;
        }
        dialogState = animationIndex;

        queueScreen(1, 0);

        musicEnabled = true;
    }

    /**
     * Sets up a transition: progress restarts from 0 and the duration in ms depends on
     * dialogState. The defaults are 250; states 4 and 5 use 500, state 6 uses 600 and state 7 uses
     * 2500.
     */
    public final static void prepareTransition(int index) {
        fallSpeed = 0; //współczynnik animowania transition
        musicEnabled = false;
        gameClock = -1;
        jumpCount = 250; //czas transition
        switch (dialogState) {
            case 4:
                loadIcon();
                jumpCount = 500;

                if (animSetId >= 30) {
                    // A 1 ms duration makes progress jump to its end on the first update.
                    jumpCount = 1;
                    return;
                }
                break;

            case 5:
                loadIcon();
                jumpCount = 500;

                if (animSetId >= 30) {
                    jumpCount = 1;
                }

                // Backdating the clock by the full duration makes state 5 start at progress 1000,
                // skipping the first half.
                gameClock = timeMillis() - jumpCount;
                break;

            case 6:
                jumpCount = 600;
                break;

            case 7:
            {
                loadVortex();
                jumpCount = 2500;
            }
            break;

            case 8:
            {
                loadVortex();
                jumpCount = 250;
            }
            break;
        }
    }

    /**
     * Starts the second half: progress now runs from 1000 toward 2000, ending the transition when
     * it passes 2000.
     */
    public final static void finishTransition() {
        fallSpeed = 1000;
        gameClock = -1;
        dartCount = 0;
        currentScreen = savedState; //pierwotna wartosc stana

        switch (dialogState) {
            case 7:
                jumpCount = 250;
                dialogState = 1;
                break;

            case 8: {
                // State 8 opens ten times slower than the default (2500 ms against 250 ms).
                jumpCount = 2500;
            }
            break;
        }
    }

    /**
     * Progress past 1000 is mirrored, so the bars close and then reopen.
     */
    public final static void drawFadeBars(int progress) {
        if (progress > 1000) {
            progress = 2000 - progress;
        }
        // At progress 1000 each bar is 81 px high, covering the 160 px screen; at 500 each is 41
        // px.
        int barH = 1 + ((progress * 160) / 2000);
        int savedColor = getColor();

        setColor(0);
        setClip(0, 0, 128, 160);

        fillRect(0, 0, 128, barH);
        fillRect(0, 160 - barH, 128, barH);

        // The caller's colour is restored so drawing after the effect is unchanged.
        setColor(savedColor);
    }

    public final static void drawFadeIn(int progress) {
        if (progress > 1000) {
            progress = 2000 - progress; // single effect only
        }
        // Scales progress to the 128 x 160 screen; 500 gives 64 and 80.
        int setStyle = (progress * 128) / 1000;
        int w = (progress * 160) / 1000;
        drawPanel(setStyle, w);
    }

    public final static void drawFadeShutter(int progress) {
        if (progress > 1000) {
            progress = 2000 - progress; // single effect only
        }
        // The opening is capped at 600, so the outer frame stops shrinking there. At 600, main =
        // 51, frame = 76, border = 38 and left = 42.
        int opening = Math.min(600, progress);
        int main = (128 * (1000 - opening)) / 1000;
        int frame = (main * 3) / 2;
        int border = (128 - main) / 2;
        int left = (160 - frame) / 2;

        setColor(0);

        //lewa i prawa krawedz
        fillRect(0, 0, border, 160);
        fillRect(128 - border, 0, border, 160);

        //gorna dolna krawedz
        fillRect(border, 0, 1 + main, left);
        fillRect(border, (160 - left), 1 + main, left);
        if (progress > 600)
        {
            // Beyond 600 the remaining 400 units close the inner shutter. frameWidth falls from
            // 100 to 0; at progress 800 it is 50 and frameHeight = 95 * 76 / 100 = 72.
            int frameWidth = (1000 - progress) / 4;
            int frameHeight = ((100 - (frameWidth / 10)) * frame) / 100;

            int startY = (frame - frameHeight) / 2;
            int x = border + ((frame * frameWidth) / 100);
            int y = left + startY;

            fillRect(x, y, main, frameHeight + 1);

            fillTriangle(x, y, border + main, left, border + main, y);
            fillTriangle(x, y + frameHeight, border + main, left + frame, border + main, y + frameHeight);
        }
    }

    public final static void drawLogo(int sequenceCounter, int alpha) {
        // Logo bytes are read once and kept in logoData.
        if (logoData == null) {
            logoData = readBytesById((short) 5309);
        }
        // Each sequence step moves the drawing by 640 from a base of 72000.
        drawCommands(logoData, 74, 120 + alpha, 72000 + (sequenceCounter * 640), 0, 1);
    }

    public final static void changeScene(int paramA, int paramB, boolean parD, int parE) {
        // A transition is used only when requested and a style other than -1 is given; otherwise
        // the scene switches at once.
        if (parD && parE != -1) {
            startTransition(paramA, paramB, parE);
        } else {
            queueScreen(paramA, paramB);
        }
    }

    public final static void updateGame(int ticks) {
        switch (cameraMode) {
            case 0:
                // The animation is updated with the position from before this frame's ticks are
                // added.
                updateAnim(ammo);
                ammo += ticks;

                if (ammo < 0) {
                    // A negative position wraps once by animLength when looping. A non-looping
                    // animation stays negative.
                    ammo += animLooping ? animLength : 0;
                }

                if (bonusFlag) {
                    // Kills accumulate only while bonusFlag is set.
                    kills += ticks;
                }
                stepCamera(ticks);
                break;

            case 1:
                resetCursor();
                break;
        }

        if (secondaryClipOn) {
            applySecondaryClip(true);
        }

        // The draw pass flag is set only while poses or angles are drawn. The menu clip, when the
        // button is pressed, is applied around it and released after it.
        setFadeEnabled(true);
        switch (cameraMode) {
            case 0:
                drawPoses();
                break;

            case 1:
                setupAngles();
                break;
        }

        setFadeEnabled(false);
        if (secondaryClipOn) {
            applySecondaryClip(false);
        }
    }

    // Moves the camera at once, without clamping the target to the bounds.
    public static final void snapCamera(int x, int y, int z) { boolean saved = secondaryClipOn; camX = x; camY = y; camZ = z; secondaryClipOn = true; setCameraTarget(x, y, z); updateCameraProjection(); secondaryClipOn = saved; }
    public static final void setCameraTarget(int x, int y, int z) {
        menuState = x; accel = y; gravity = z;
        int[] bounds = cameraBounds;
        // Bounds are laid out as min x, y, z followed by max x, y, z. Clamping is skipped while
        // buttonPressed is set.
        if (!secondaryClipOn) {
            if (menuState < bounds[0]) menuState = bounds[0];
            else if (menuState > bounds[3]) menuState = bounds[3];
            if (accel < bounds[1]) accel = bounds[1];
            else if (accel > bounds[4]) accel = bounds[4];
            if (gravity < bounds[2]) gravity = bounds[2];
            else if (gravity > bounds[5]) gravity = bounds[5];
        }
        // A tween only starts when the target differs from the current position, so snapCamera,
        // which sets camX first, never starts one.
        if (menuState != camX || accel != camY || gravity != camZ) {
            // Direction is set opposite to the movement and is left unchanged on an axis tie.
            if (menuState > camX) direction = -1; else if (menuState < camX) direction = 1;
            startTween(3, 0, 0);
        }
    }
    public static final void stepCamera(int steps) {
        // Returns early at rest, so no projection work happens.
        if (menuState == camX && accel == camY && gravity == camZ) return;
        camX = stepToward(steps, camX, menuState);
        camY = stepToward(steps, camY, accel);
        camZ = stepToward(steps, camZ, gravity);
        updateCameraProjection();
        // The tween ends only when all three axes have arrived.
        if (menuState == camX && accel == camY && gravity == camZ) resetTween();
    }
    public static final int stepToward(int steps, int from, int to) {
        // About 20.48 units per step in 1/1024 units. For example, 1 step moves 20 units and 2
        // steps move 40.
        int diff = to - from, step = steps * 20972 >> 10;
        // Snaps onto the target once it is closer than one step, so the camera never passes it.
        if (Math.abs(diff) < step) return to;
        return diff < 0 ? from - step : from + step;
    }
    public static final void updateCameraProjection() {
        project(camX, camY, camZ);
        attackPower = projectedX; cursorY = projectedY;
        friction2 = toScreenX(projectedX); bounce = toScreenY(projectedY);
        // Scale shrinks with depth; recomputed only when the depth changes.
        if (activeIndex != camZ) {
            drag = mulFixed(cameraIndex, 65536 + mulFixed(camZ, -19661));
            drag = mulFixed(drag, scaleFixed); activeIndex = camZ;
        }
    }
    /**
     * Recomputes scale directly, because the depth cache in updateCameraProjection would skip the
     * update when camZ is unchanged.
     */
    public static final void setZoom(int zoom) { scaleFixed = zoom; drag = mulFixed(cameraIndex, 65536 + mulFixed(camZ, -19661)); drag = mulFixed(drag, scaleFixed); }
    public static final void setAutoFollow(int follow) {
        if (cameraMode == 1 && follow == 0) {
            // Leaving follow mode faces away from entity 13 and jumps onto entity 14 without
            // clamping.
            if (entityX[14] > entityX[13]) direction = 1; else direction = -1;
            snapCamera(entityX[14], entityY[14], entityZ[14]);
        }
        cameraMode = follow;
    }
    public static final void startTween(int x, int y, int ammoCount) { setAnim(x, y); ammo = ammoCount; kills = 0; bonusFlag = false; }
    public static final void startTweenAt(int x) { setAnim(x, 0); ammo = 0; kills = 0; bonusFlag = false; }
    /**
     * Only the first reset after a start clears kills. Later resets keep it.
     */
    public static final void resetTween() { if (!bonusFlag) { setAnim(0,0); ammo=0; kills=0; bonusFlag=true; return; } setAnim(0,0); ammo=0; }
    public static final void resetCamera() { loadAllResources(); allocPoseBuffers(); direction = 1; activeIndex = -1; scaleFixed = 65536; activeSprite = -1; bonusFlag = false; }
    public static final void releaseAll() { releaseAnimData(); unloadResources(); }
    /**
     * Must be paired with restoreCameraState. These fields hold the saved camera state until
     * restored.
     */
    public static final void saveCameraState() { deaths = friction2; rescues = bounce; bossHp = direction; savedZoom = drag; savedPhase = ammo; reloadTime = animFrame; }
    public static final void restoreCameraState() { friction2 = deaths; bounce = rescues; direction = bossHp; drag = savedZoom; ammo = savedPhase; animFrame = reloadTime; }
    public static final void setAnim(int anim, int mode) {
        // flashTimer keeps the previous animation id.
        flashTimer = currentAnim; currentAnim = anim; animMode = mode;
        currentAnimHeader = animHeaders[anim]; currentKeyframes = animKeyTable[anim]; currentKeyframeData = animDetailTable[anim]; currentFrameTimes = animFrameTimes[anim];
        // Header layout is loop type, a looping flag (1), length, and key count. A key count of 0
        // makes animLastKey -1.
        animLoopType = currentAnimHeader[0]; animLooping = currentAnimHeader[1] == 1; animLength = currentAnimHeader[2]; animKeyCount = currentAnimHeader[3]; animLastKey = animKeyCount - 1; alternateFlag = true;
    }
    public static final void updateAnim(int frame) {
        // Modes are -2 finished, -1 stopped and 0 playing.
        switch(animMode){case -2:
                animFrame=0; alternateFlag=false;
                if(!autoRepeat){resetTween();break;}
                // fillByte picks the follow-up. Any value other than 0..2 leaves the finished
                // animation as it is.
                switch(fillByte){case 0:resetTween();break;case 1:startDefaultTrackA();break;case 2:startDefaultTrackB();break;}
                break;
            case -1:alternateFlag=false;break;
            case 0:{
                animFrame=frame; int segment,curFrame;
                if(animLooping){
                    // Frames wrap into range, for example 250 becomes 50 with length 100.
                    // animLength must be nonzero here.
                    if(animFrame<0||animFrame>=animLength)animFrame%=animLength;
                }else{
                    // Before the first key, the first pose is held.
                    if(animFrame<currentFrameTimes[0]){copyPose(0);break;}
                    // Holds the last pose and marks the animation finished, so the next call runs
                    // the -2 branch.
                    if(animFrame>=currentFrameTimes[animLastKey]){copyPose(animLastKey);alternateFlag=false;animMode=-2;break;}
                }
                short[] frameTimes=currentFrameTimes;curFrame=animFrame;segment=0;
                while(segment!=animLastKey&&frameTimes[nextKeyIndex(segment)]<=curFrame)segment=nextKeyIndex(segment);
                // Loop type 2 steps from key to key without blending.
                if(animLoopType==2)copyPose(segment);
                else{
                    int nextIndex=nextKeyIndex(segment),t,span;
                    short startTime=frameTimes[segment],endTime=frameTimes[nextIndex];
                    if(segment!=animLastKey)span=(int)endTime-(int)startTime;
                    else span=(animLength-frameTimes[animLastKey])+frameTimes[0];
                    // Blend factor in 1/1024 steps.
                    t=((curFrame-startTime)<<10)/span;interpolatePose(t,segment,nextIndex);
                }
                break;
            }
        }
    }
    public static final void interpolatePose(int t, int a, int b) {
        // poseBuffer has 12 rows, so a key may hold at most 12 parts.
        poseCount = currentKeyframes[a][2];
        for (int p = 0; p < poseCount; p++) {
            int[] row = currentKeyframeData[a][p];
            int j = 0, from, to, diff, angle, toAngle, id;
            tweenPose[0] = id = row[0]; tweenPose[1] = row[1];
            while (currentKeyframeData[b][j][0] != id) j++;
            int[] next = currentKeyframeData[b][j];
            for (int k = 2; k < 5; k++)
                if (k != 4) { from = row[k]; to = next[k]; diff = to - from; tweenPose[k] = from + (diff * t >> 10); }
            // Rotate along the shorter way round.
            angle = row[4]; toAngle = next[4]; diff = toAngle - angle;
            // With 350 to 10, diff -340 becomes +20, so at t = 512 the angle reaches 360 and wraps
            // to 0.
            if (diff > 180) diff -= 360; else if (diff < -180) diff += 360;
            int newAngle = angle + (diff * t >> 10);
            if (newAngle >= 360) newAngle -= 360; else if (newAngle < 0) newAngle += 360;
            tweenPose[4] = newAngle;
            System.arraycopy(tweenPose, 0, poseBuffer[p], 0, 5);
        }
    }
    public static final void copyPose(int segment) {
        poseCount = currentKeyframes[segment][2];
        for (int i = poseCount; --i >= 0; )
            System.arraycopy(currentKeyframeData[segment][i], 0, poseBuffer[i], 0, 5);
    }
    public static final void allocPoseBuffers() { poseBuffer=new int[12][5]; tweenPose=new int[5]; }
    public static final void releaseAnimData() { currentAnimHeader=null;currentKeyframes=(short[][])null;currentKeyframeData=(int[][][])null;currentFrameTimes=null;poseBuffer=(int[][])null;tweenPose=null;releaseBackup(); }
    public static final int nextKeyIndex(int i) { if(i==animLastKey)return 0;return i+1; }
    /**
     * Stores references, not copies. Later writes into poseBuffer also change the backed-up poses.
     */
    public static final void backupAnimState() { backupPrevAnim=flashTimer;backupAnim=currentAnim;backupMode=animMode;backupHeader=currentAnimHeader;backupKeyTable=currentKeyframes;backupKeyData=currentKeyframeData;backupFrameTimes=currentFrameTimes;backupAnimLoopType=animLoopType;backupLooping=animLooping;backupLength=animLength;backupKeyCount=animKeyCount;backupLastKey=animLastKey;backupRunning=alternateFlag;backupPoses=poseBuffer;backupPoseCount=poseCount; }
    public static final void restoreAnimState() { flashTimer=backupPrevAnim;currentAnim=backupAnim;animMode=backupMode;currentAnimHeader=backupHeader;currentKeyframes=backupKeyTable;currentKeyframeData=backupKeyData;currentFrameTimes=backupFrameTimes;animLoopType=backupAnimLoopType;animLooping=backupLooping;animLength=backupLength;animKeyCount=backupKeyCount;animLastKey=backupLastKey;alternateFlag=backupRunning;poseBuffer=backupPoses;poseCount=backupPoseCount; }
    public static final void releaseBackup() { backupHeader=null;backupFrameTimes=null;backupKeyTable=(short[][])null;backupPoses=(int[][])null;backupKeyData=(int[][][])null; }
    public static final void loadAllResources() {loadPartData();loadAnimList();}
    public static final void unloadResources() {clearPartData();clearAnimTables();}
    public static final void loadPartData() { decodePartData(); }
    public static final void clearPartData() { partData=(short[][])null; }
    public static final void decodePartData() {
        int count;byte[] raw;short[] out;int pos,len,scale;
        // Decoding happens only while partData is null, so clearPartData forces a reload.
        if(autoRepeat)count=20;else count=8;
        if(partData==null){
            rawPartBytes=new byte[count][];for(int i=0;i<count;i++)rawPartBytes[i]=readBytesByName("part"+i+".bin");
            partData=new short[count][];
            for(int i=0;i<count;i++){
                raw=rawPartBytes[i];out=partData[i]=new short[raw.length];
                // Parts 14 to 19 use scale 126, and all others use 84.
                if(i>=8&&i<=13)scale=84;else if(i>=14&&i<=19)scale=126;else scale=84;
                // Entry 0 is skipped, and out[0] stays 0.
                pos=1;len=raw.length;
                // Opcode 0 holds a color; the others hold coordinates scaled by the part size.
                while(pos<len){
                    out[pos]=(short)(raw[pos]&0xff);
                    switch(raw[pos]){
                        case 0:for(int k=1;k<4;k++)out[pos+k]=(short)(raw[pos+k]&0xff);pos+=4;break;
                        // Raw bytes are signed, so coordinates span -128..127 times the scale. At
                        // scale 126 that is at most 16128, which still fits a short.
                        case 1:for(int k=1;k<4;k++)out[pos+k]=(short)(raw[pos+k]*scale);pos+=4;break;
                        case 2:for(int k=1;k<7;k++)out[pos+k]=(short)(raw[pos+k]*scale);pos+=7;break;
                        case 3:for(int k=1;k<9;k++)out[pos+k]=(short)(raw[pos+k]*scale);pos+=9;break;
                        case 4:for(int k=1;k<5;k++)out[pos+k]=(short)(raw[pos+k]*scale);pos+=5;break;
                        case 5:pos+=4;break;
                    }
                }
            }
            // Raw bytes are kept only until decoding ends.
            rawPartBytes=(byte[][])null;
        }
    }
    public static final void loadAnimList() {
        allocAnimTables();byte[] list;
        // Without a list file, the tables exist but no animation is loaded.
        if((list=readBytesByName("AnimList"+animSetId+".bin"))==null)return;
        loadAnim(0);loadAnim(3);
        for(byte id:list)loadAnim(id);
        if(autoRepeat){if(hasSpecialA)loadAnim(39);if(hasSpecialB)loadAnim(41);}
    }
    public static final void allocAnimTables() { if(animDetailTable==null){animDetailTable=new int[63][][][];animHeaders=new short[63][4];animKeyTable=new short[63][][];animFrameTimes=new short[63][];} }
    public static final void clearAnimTables() { animFrameTimes=(short[][])null;animKeyTable=(short[][][])null;animHeaders=(short[][])null;animDetailTable=(int[][][][])null; }
    public static final void loadAnim(int i) {
        // Ids outside 0..62 are ignored. A positive length means the animation is already loaded.
        if(i<0||i>=63)return;if(animHeaders[i][2]>0)return;short[] data;
        if((data=readShortArrayByName("anim"+i+".bin"))==null)return;
        for(int k=0;k<4;k++)animHeaders[i][k]=data[k];
        // Each key is 3 shorts followed by 5 shorts per part.
        short count=animHeaders[i][3];animKeyTable[i]=new short[count][3];animDetailTable[i]=new int[count][][];animFrameTimes[i]=new short[count];
        int p=4;
        for(int n=0;n<count;n++){
            short animId;short keyCount;
            // The key time is kept in both the key table and the frame-time table.
            animKeyTable[i][n][0]=animId=data[p+0];animFrameTimes[i][n]=animId;
            animKeyTable[i][n][1]=data[p+1];
            animKeyTable[i][n][2]=keyCount=data[p+2];
            animDetailTable[i][n]=new int[keyCount][5];p+=3;
            for(int f=0;f<keyCount;f++){
                for(int c=5;--c>=0;)animDetailTable[i][n][f][c]=data[p+c];
                p+=5;
            }
        }
    }
    public static final void drawPoses() {
        int dx=friction2-viewX,dy=bounce-viewY;
        for(int idx=0;idx<poseCount;idx++){int[] row;drawPart((row=poseBuffer[idx])[1],dx,dy,row[2],row[3],row[4],direction);}
    }
    public static final void drawPart(int type, int baseX, int baseY, int offX, int offY, int rot, int flip) {
        short[] data;short sz,x,y,x1,y1,x2,y2,x3,y3,x4,y4;int pos,len,size;
        if(type==0&&flip==-1)type=0;
        // Parts 6 and 7 are drawn as the active sprite.
        if(type==6||type==7){if(activeSprite>=0)drawSpriteAbs(activeSprite,baseX+toScreen(offX)*flip,baseY+toScreen(offY));return;}
        data=partData[type];pos=1;len=data.length;
        while(pos<len){
            switch(data[pos]){
                // Opcode 5 is a 4-entry record that draws nothing.
                default:pos+=4;break;
                case 0:
                    int r0=data[pos+1]&0xff,g0=data[pos+2]&0xff,b0=data[pos+3]&0xff;
                    if(currentScreen!=0&&currentScreen!=6)setColorRgb(data[pos+1],data[pos+2],data[pos+3]);else setFadedColor(r0,g0,b0);pos+=4;break;
                case 1:
                    x=data[pos+1];y=data[pos+2];
                    // The stored value is a radius, so the diameter is twice it. Circles are never
                    // drawn smaller than 3 pixels.
                    if((size=toScreen((sz=data[pos+3])<<1))<3)size=3;
                    fillArc(baseX+toScreen(flip*(rotateX(x,y,rot)+offX)-sz),baseY+toScreen(rotateY(x,y,rot)+offY-sz),size,size,0,360);pos+=4;break;
                case 2:
                    x1=data[pos+1];y1=data[pos+2];x2=data[pos+3];y2=data[pos+4];x3=data[pos+5];y3=data[pos+6];
                    fillTriangle(baseX+toScreen(flip*(rotateX(x1,y1,rot)+offX)),baseY+toScreen(rotateY(x1,y1,rot)+offY),baseX+toScreen(flip*(rotateX(x2,y2,rot)+offX)),baseY+toScreen(rotateY(x2,y2,rot)+offY),baseX+toScreen(flip*(rotateX(x3,y3,rot)+offX)),baseY+toScreen(rotateY(x3,y3,rot)+offY));pos+=7;break;
                case 3:
                    x1=data[pos+1];y1=data[pos+2];x2=data[pos+3];y2=data[pos+4];x3=data[pos+5];y3=data[pos+6];x4=data[pos+7];y4=data[pos+8];
                    // Unrotated quads are drawn as a plain rectangle.
                    if(rot==0){int w=x3-x1,lx=x1+offX;if(flip<0)lx=-x3-offX;fillRect(baseX+toScreen(lx),baseY+toScreen(y1+offY),toScreen(w)+1,toScreen(y3-y1)+1);}
                    else{fillTriangle(baseX+toScreen(flip*(rotateX(x1,y1,rot)+offX)),baseY+toScreen(rotateY(x1,y1,rot)+offY),baseX+toScreen(flip*(rotateX(x2,y2,rot)+offX)),baseY+toScreen(rotateY(x2,y2,rot)+offY),baseX+toScreen(flip*(rotateX(x3,y3,rot)+offX)),baseY+toScreen(rotateY(x3,y3,rot)+offY));fillTriangle(baseX+toScreen(flip*(rotateX(x1,y1,rot)+offX)),baseY+toScreen(rotateY(x1,y1,rot)+offY),baseX+toScreen(flip*(rotateX(x3,y3,rot)+offX)),baseY+toScreen(rotateY(x3,y3,rot)+offY),baseX+toScreen(flip*(rotateX(x4,y4,rot)+offX)),baseY+toScreen(rotateY(x4,y4,rot)+offY));}pos+=9;break;
                case 4:
                    x1=data[pos+1];y1=data[pos+2];x2=data[pos+3];y2=data[pos+4];
                    drawLine(baseX+toScreen(flip*(rotateX(x1,y1,rot)+offX)),baseY+toScreen(rotateY(x1,y1,rot)+offY),baseX+toScreen(flip*(rotateX(x2,y2,rot)+offX)),baseY+toScreen(rotateY(x2,y2,rot)+offY));pos+=5;break;
            }
        }
    }
    // Applies the current 16.16 fixed-point scale to a 16.16 value and returns whole pixels.
    public static final int toScreen(int v) { return (int)((long)drag*v>>16)>>16; }
    public static final void queueDraw(int i, int x, int y, int w, int h, int s) {
        if(drawingEnabled){setEntity(i,camX+direction*x,camY-y,camZ,w,h,s,0,true);return;}
        prevX[i]=camX+direction*x;prevY[i]=camY-y;
        // Mirrors the point about entity i. With entityX 100 and a computed x of 130, the result
        // is 70.
        prevX[i]=entityX[i]-(prevX[i]-entityX[i]);prevY[i]=entityY[i]-(prevY[i]-entityY[i]);
    }

    public static final void drawMap(int mode) {
        drawingEnabled = true;
        // mode >= 0 draws both passes of animDetailTable[mode]; a negative mode draws activeJoints
        // in one pass.
        for (int passIndex = 0; passIndex < 2; passIndex++) {
            int[][] detailData = poseBuffer;
            if (mode >= 0) {
                detailData = animDetailTable[mode][passIndex];
            } else if (passIndex == 1) {
                continue;
            }
            // detail[0] selects the part kind, [2] and [3] give its position and [4] its angle in
            // degrees. Two-part kinds place the second part along angle - 90 at a fixed distance;
            // 1957 and 2763 reappear as link lengths below.
            for (int detailIndex = 0; detailIndex < detailData.length; detailIndex++) {
                int[] detail = detailData[detailIndex];
                switch (detail[0]) {
                    case 0:
                        queueDraw(13, detail[2], detail[3], 3224, 5, 7);
                        break;
                    case 1:
                        queueDraw(14, detail[2], detail[3], 460, 5, 7);
                        queueDraw(12, detail[2] + (1957 * sinDegrees(detail[4] - 90) >> 10), detail[3] - (1957 * cosDegrees(detail[4] - 90) >> 10), 575, 4, 7);
                        break;
                    case 2:
                        queueDraw(9, detail[2], detail[3], 921, 5, 7);
                        break;
                    case 3:
                        queueDraw(6, detail[2], detail[3], 921, 5, 7);
                        break;
                    case 4:
                        queueDraw(10, detail[2], detail[3], 345, 5, 5);
                        queueDraw(11, detail[2] + (2763 * sinDegrees(detail[4] - 90) >> 10), detail[3] - (2763 * cosDegrees(detail[4] - 90) >> 10), 345, 6, 5);
                        break;
                    case 5:
                        queueDraw(7, detail[2], detail[3], 345, 5, 5);
                        queueDraw(8, detail[2] + (2763 * sinDegrees(detail[4] - 90) >> 10), detail[3] - (2763 * cosDegrees(detail[4] - 90) >> 10), 345, 6, 5);
                        break;
                    case 6:
                        queueDraw(1, detail[2], detail[3], 921, 5, 7);
                        break;
                    case 7:
                        queueDraw(0, detail[2], detail[3], 921, 5, 7);
                        break;
                    case 8:
                        queueDraw(4, detail[2], detail[3], 345, 5, 5);
                        queueDraw(5, detail[2] + (3799 * sinDegrees(detail[4] - 90) >> 10), detail[3] - (3799 * cosDegrees(detail[4] - 90) >> 10), 345, 6, 5);
                        break;
                    case 9:
                        queueDraw(2, detail[2], detail[3], 345, 5, 5);
                        queueDraw(3, detail[2] + (3799 * sinDegrees(detail[4] - 90) >> 10), detail[3] - (3799 * cosDegrees(detail[4] - 90) >> 10), 345, 6, 5);
                        break;
                }
            }
            // drawingEnabled is true only during the first pass and is false on return.
            drawingEnabled = false;
        }
        // Links 0 to 13 are general constraints (type 2). active false gives them colour 0xFF00FF,
        // so updateLinks simulates them but drawLinks skips them.
        setObject(0, 3, 2, 2, 3454, 65536, false, true);
        setObject(1, 2, 0, 2, 3454, 65536, false, true);
        setObject(2, 5, 4, 2, 3454, 65536, false, true);
        setObject(3, 4, 1, 2, 3454, 65536, false, true);
        setObject(4, 12, 13, 2, 4375, 65000, false, true);
        setObject(5, 9, 10, 2, 3454, 65536, false, true);
        setObject(6, 10, 11, 2, 2993, 65536, false, true);
        setObject(7, 6, 7, 2, 3454, 65536, false, true);
        setObject(8, 7, 8, 2, 2993, 65536, false, true);
        setObject(9, 0, 14, 2, 3684, 65000, false, true);
        setObject(10, 14, 1, 2, 3684, 65000, false, true);
        setObject(11, 14, 9, 2, 2763, 65000, false, true);
        setObject(12, 14, 6, 2, 2763, 65000, false, true);
        setObject(13, 14, 12, 2, 1957, 65000, false, true);
    }

    public static final void resetCursor() {
        // Body 14 is the one that links 9 to 13 attach to.
        attackPower = entityX[14];
        cursorY = entityY[14];
    }

    public static final void setupAngles() {
        drawAngledItem(4, 1, 4, -90);
        drawAngledItem(4, 0, 2, -90);
        drawAngledItem(5, 4, 5, -90);
        drawAngledItem(5, 2, 3, -90);
        drawAngledItem(1, 14, 12, 90);
        drawAngledItem(0, 13, 12, -90);
        drawAngledItem(2, 9, 10, -90);
        drawAngledItem(2, 6, 7, -90);
        drawAngledItem(3, 10, 11, -90);
        drawAngledItem(3, 7, 8, -90);
        drawAngledItem(6, 8, 7, 0);
    }

    public static final void drawAngledItem(int sprite, int from, int to, int offset) {
        project(entityX[from], entityY[from], entityZ[from]);
        int startX = toScreenX(projectedX) - viewX;
        int startY = toScreenY(projectedY) - viewY;
        if (direction == -1) {
            offset += 180;
        }
        // Adding 360 before the modulo keeps the result in 0..359 as long as the sum stays above
        // -360.
        int angle = (angleBetweenPoints(from, to) + offset + 360) % 360;
        // Facing right mirrors the angle to (180 - angle) mod 360, so 30 becomes 150 and 270 stays
        // 270.
        if (direction == 1) {
            if (angle <= 180) {
                angle = 180 - angle;
            } else {
                angle = 180 + (360 - angle);
            }
        }
        drawPart(sprite, startX, startY, 0, 0, angle, direction);
    }

    public static final void setPixelDelta(int v) {
        enemyCount = v;
    }

    /**
     * Advances overlay track A (254) or B (255) and poses it at the given anchor;
     * off-screen anchors only advance the timer.
     */
    public static final void updateTrackOverlay(int track, int anchor) {
        int x = itemScreenX[anchor];
        int y = itemScreenY[anchor];
        int scale = entityLayer[anchor];
        // Anchors up to 23 pixels beyond either edge of the 128-pixel screen still count as
        // visible. For example, x - cameraX2 = -20 is posed.
        boolean offscreen = !(x - viewX + 23 > 0 && x - viewX - 23 < 128);
        if (track == 254) {
            if (offscreen) {
                // Off screen the timer still advances by the step set through setPixelDelta,
                // keeping the animation in phase. A negative timer wraps by the track's own length
                // only when the track loops.
                bonusTimer += enemyCount;
                if (bonusTimer < 0) {
                    bonusTimer += spriteLoaded ? fuelLevel : 0;
                }
                return;
            }
            // The scale factor is cached per layer as cameraIndex * (1 - 0.3 * scale), where
            // -19661 is -0.3 with 65536 as 1.0. Scale 32768 gives a factor of 55706.
            if (ammoCount != scale) {
                bonusPoints2 = mulFixed(cameraIndex, 65536 + mulFixed(scale, -19661));
                ammoCount = scale;
            }
            // Order matters. Camera and animation state are saved, then track A is copied into the
            // shared slots that applyPose works on. restoreStateA copies the result back before
            // resetStateB restores the saved state.
            resetStateA();
            saveStateA();
            friction2 = x;
            bounce = y;
            direction = selectedLevel;
            drag = bonusPoints2;
            // fillByte tells the shared code which track is being posed (1 for A, 2 for B) and
            // goes back to 0 afterwards.
            fillByte = 1;
            updateAnim(bonusTimer);
            bonusTimer += enemyCount;
            if (bonusTimer < 0) {
                bonusTimer += spriteLoaded ? animLength : 0;
            }
            drawPoses();
            restoreStateA();
            resetStateB();
            fillByte = 0;
            // pausedMenu lasts only for the first posed frame after startDefaultTrackA.
            pausedMenu = false;
            return;
        }
        // Same sequence as track A, using the B fields, saveStateB/restoreStateB and fillByte 2.
        if (track == 255) {
            if (offscreen) {
                bonusMax += enemyCount;
                if (bonusMax < 0) {
                    bonusMax += cameraLocked ? ammoCount2 : 0;
                }
                return;
            }
            if (menuOffset != scale) {
                bossHealth = mulFixed(cameraIndex, 65536 + mulFixed(scale, -19661));
                menuOffset = scale;
            }
            resetStateA();
            saveStateB();
            friction2 = x;
            bounce = y;
            direction = bonusPoints;
            drag = bossHealth;
            fillByte = 2;
            updateAnim(bonusMax);
            bonusMax += enemyCount;
            if (bonusMax < 0) {
                bonusMax += cameraLocked ? animLength : 0;
            }
            drawPoses();
            restoreStateB();
            resetStateB();
            fillByte = 0;
            confirmDialog = false;
        }
    }

    public static final void selectTrack(int track, boolean useAlt) {
        if (useAlt) {
            loadTrackA(track);
            bonusTimer = 0;
            tipShown = false;
            return;
        }
        loadTrackB(track);
        bonusMax = 0;
        debugMode = false;
    }

    /**
     * Header layout: [0] ends up in animLoopType, [1] == 1 marks a looping track, [2] ends up in
     * animLength and [3] in animKeyCount. The last key index is count - 1. The previous track id
     * is kept in comboMultiplier.
     */
    public static final void loadTrackA(int track) {
        comboMultiplier = powerUpTimer;
        powerUpTimer = track;
        shakeAmount = 0;
        trackAHeader = animHeaders[track];
        trackAKeys = animKeyTable[track];
        trackAPoses = animDetailTable[track];
        trackATimes = animFrameTimes[track];
        boardHeight = trackAHeader[0];
        spriteLoaded = trackAHeader[1] == 1;
        fuelLevel = trackAHeader[2];
        shieldTime = trackAHeader[3];
        gravityScale = shieldTime - 1;
        spriteFlip = true;
    }

    /**
     * Same header layout as loadTrackA; the previous track id is kept in animSpeed.
     */
    public static final void loadTrackB(int track) {
        animSpeed = animTick;
        animTick = track;
        animLoops = 0;
        trackBHeader = animHeaders[track];
        trackBKeys = animKeyTable[track];
        trackBPoses = animDetailTable[track];
        trackBTimes = animFrameTimes[track];
        bonusTimer2 = trackBHeader[0];
        cameraLocked = trackBHeader[1] == 1;
        ammoCount2 = trackBHeader[2];
        cameraTargetY = trackBHeader[3];
        bannerStep = cameraTargetY - 1;
        spriteFlip2 = true;
    }

    public static final void startDefaultTrackA() {
        // Runs only until tipShown is cleared by initLayers or selectTrack. pausedMenu makes the
        // next restoreStateA keep track 39.
        if (!tipShown) {
            loadTrackA(39);
            bonusTimer = 0;
            pausedMenu = true;
            tipShown = true;
        }
    }

    public static final void startDefaultTrackB() {
        // Runs only until debugMode is cleared; confirmDialog makes the next restoreStateB keep
        // track 41.
        if (!debugMode) {
            loadTrackB(41);
            bonusMax = 0;
            confirmDialog = true;
            debugMode = true;
        }
    }

    /**
     * Copies track A into the shared current-animation fields; restoreStateA must copy back with
     * the same pairing.
     */
    public static final void saveStateA() {
        flashTimer = comboMultiplier;
        currentAnim = powerUpTimer;
        animMode = shakeAmount;
        currentAnimHeader = trackAHeader;
        currentKeyframes = trackAKeys;
        currentKeyframeData = trackAPoses;
        currentFrameTimes = trackATimes;
        animLoopType = boardHeight;
        animLooping = spriteLoaded;
        animLength = fuelLevel;
        animKeyCount = shieldTime;
        animLastKey = gravityScale;
        alternateFlag = spriteFlip;
        poseCount = jumpForce;
        poseBuffer = trackAJoints;
    }

    public static final void restoreStateA() {
        // While pausedMenu is set, the track fields are not overwritten from the shared slots, so
        // what loadTrackA just wrote survives. The previous-track id, pose count and joints are
        // always copied back.
        if (!pausedMenu) {
            powerUpTimer = currentAnim;
            shakeAmount = animMode;
            trackAHeader = currentAnimHeader;
            trackAKeys = currentKeyframes;
            trackAPoses = currentKeyframeData;
            trackATimes = currentFrameTimes;
            boardHeight = animLoopType;
            spriteLoaded = animLooping;
            fuelLevel = animLength;
            shieldTime = animKeyCount;
            gravityScale = animLastKey;
            spriteFlip = alternateFlag;
        }
        comboMultiplier = flashTimer;
        jumpForce = poseCount;
        trackAJoints = poseBuffer;
    }

    /**
     * Same pairing as saveStateA, for the B fields.
     */
    public static final void saveStateB() {
        flashTimer = animSpeed;
        currentAnim = animTick;
        animMode = animLoops;
        currentAnimHeader = trackBHeader;
        currentKeyframes = trackBKeys;
        currentKeyframeData = trackBPoses;
        currentFrameTimes = trackBTimes;
        animLoopType = bonusTimer2;
        animLooping = cameraLocked;
        animLength = ammoCount2;
        animKeyCount = cameraTargetY;
        animLastKey = bannerStep;
        alternateFlag = spriteFlip2;
        poseCount = bulletSpeed;
        poseBuffer = trackBJoints;
    }

    public static final void restoreStateB() {
        // confirmDialog plays the role of pausedMenu for track B.
        if (!confirmDialog) {
            animTick = currentAnim;
            animLoops = animMode;
            trackBHeader = currentAnimHeader;
            trackBKeys = currentKeyframes;
            trackBPoses = currentKeyframeData;
            trackBTimes = currentFrameTimes;
            bonusTimer2 = animLoopType;
            cameraLocked = animLooping;
            ammoCount2 = animLength;
            cameraTargetY = animKeyCount;
            bannerStep = animLastKey;
            spriteFlip2 = alternateFlag;
        }
        animSpeed = flashTimer;
        bulletSpeed = poseCount;
        trackBJoints = poseBuffer;
    }

    public static final void resetStateA() {
        saveCameraState();
        backupAnimState();
    }

    public static final void resetStateB() {
        restoreCameraState();
        restoreAnimState();
    }

    /**
     * Types 16, 31, 32 and 33 appear in both tables and enable both tracks. autoRepeat records
     * whether either is enabled, and releaseLayers checks it.
     */
    public static final void setTileType(byte tileType) {
        fillByte = 0;
        hasSpecialB = false;
        hasSpecialA = false;
        int idx = trackATileTypes.length;
        while (--idx >= 0) {
            if (tileType == trackATileTypes[idx]) {
                hasSpecialA = true;
                break;
            }
        }
        int idx2 = trackBTileTypes.length;
        while (--idx2 >= 0) {
            if (tileType == trackBTileTypes[idx2]) {
                hasSpecialB = true;
                break;
            }
        }
        autoRepeat = hasSpecialA || hasSpecialB;
        // The room being entered is the one a later "continue" resumes.
        savedLevelType = tileType;
    }

    public static final void initLayers() {
        // Same scale formula as updateTrackOverlay, evaluated at layer 0.5 (32768).
        int matchVal = mulFixed(cameraIndex, 65536 + mulFixed(32768, -19661));
        if (hasSpecialA) {
            // The track needs 12 joint rows of 5 ints before its first pose.
            trackAJoints = new int[12][5];
            pausedMenu = false;
            // Cleared first so that startDefaultTrackA below actually loads its track.
            tipShown = false;
            ammoCount = 0;
            bonusPoints2 = matchVal;
            startDefaultTrackA();
            selectedLevel = 1;
        }
        if (hasSpecialB) {
            trackBJoints = new int[12][5];
            confirmDialog = false;
            debugMode = false;
            menuOffset = 0;
            bossHealth = matchVal;
            startDefaultTrackB();
            bonusPoints = 1;
        }
    }

    public static final void releaseLayers() {
        fillByte = 0;
        if (autoRepeat) {
            hasSpecialB = false;
            hasSpecialA = false;
            trackAJoints = (int[][]) null;
            trackBJoints = (int[][]) null;
            trackAPoses = trackBPoses = (int[][][]) null;
            trackAJoints = trackBJoints = (int[][]) null;
            trackAKeys = trackBKeys = (short[][]) null;
            trackBTimes = null;
            trackBHeader = null;
            trackATimes = null;
            trackAHeader = null;
        }
    }

    public static final void releaseBuffers() {
        syncScroll();
    }

    public static final void resetViewport() {
        if (cameraBounds == null) {
            cameraBounds = new int[6];
        }
        // [3] and [4] are room width and height divided by the room scale, and [5] is 1.0.
        cameraBounds[0] = 0;
        cameraBounds[1] = 0;
        cameraBounds[2] = 0;
        cameraBounds[3] = divFixed(hitboxScale << 16, cameraIndex);
        cameraBounds[4] = divFixed(groundLevel << 16, cameraIndex);
        cameraBounds[5] = 65536;
    }

    public static final void loadRoomLayout(int index) {
        short[] raw = readShortArrayByName("roombg" + index + ".bin");
        hitboxScale = raw[0];
        groundLevel = raw[1];
        airTime = raw[2];
        // Room scale with 65536 as 1.0; airTime 2 gives 131072.
        cameraIndex = airTime << 16;
        // The merged table is built only once, so clearRoom must run before another room's records
        // can be merged in.
        if (roomData == null) {
            short[] bindata = readShortArray((short) 4003);
            int srcLen = bindata.length;
            roomData = new short[srcLen + raw.length - 3];
            for (int k = 0; k < srcLen; k++) {
                roomData[k] = bindata[k];
            }
            // negative coordinates are offsets from the far edge of the room
            int[] limits = {groundLevel, hitboxScale};
            int i;
            for (i = 0; i < srcLen; i += 3) {
                if (roomData[i] == -2) {
                    // A -2 record is five shorts (type, x, y, width, height). j & 1 picks
                    // hitboxScale for x and width and groundLevel for y and height, so x = -10 in
                    // a room 240 wide becomes 230.
                    for (int j = 1; j < 5; j++) {
                        if (roomData[i + j] < 0) {
                            roomData[i + j] += limits[j & 1];
                        }
                    }
                    // Together with the loop step of 3, this skips a five-short record. Colour
                    // records (-1) and image records stay three shorts and are not adjusted for
                    // -1.
                    i += 2;
                } else if (roomData[i] >= 0) {
                    for (int j = 1; j < 3; j++) {
                        if (roomData[i + j] < 0) {
                            roomData[i + j] += limits[j & 1];
                        }
                    }
                }
            }
            // After the scan i points past the shared records, so the room's own records (raw from
            // index 3 on) are appended after them.
            for (int k = 3; k < raw.length; k++) {
                roomData[i++] = raw[k];
            }
        }
        resetViewport();
    }

    public static final void loadItemImages() {
        collectGarbage2();
        int dataLen = roomData.length;
        for (int i = 3; i < dataLen; i += 3) {
            short type = roomData[i + 0];
            if (type == -2) {
                // A -2 record is five shorts, so with the step of 3 this lands on the next record.
                i += 2;
            } else if (type != -1 && frameImages[type] == null) {
                frameImages[type] = loadImagePair("itbin_" + type + ".pim", "itbin_" + type + ".ppl");
            }
        }
        collectGarbage();
    }

    public static final void clearRoom() {
        roomData = null;
    }

    /**
     * Draws the room background: colour records (-1), images (>= 0) and filled rectangles.
     */
    public static final void drawRoomSprites() {
        short[] data = roomData;
        int i = 0;
        int dataLen = data.length;
        while (i < dataLen) {
            short type = data[i + 0];
            if (type == -1) {
                // data[i + 1] holds the top two colour bytes and data[i + 2] the low byte, so
                // 0x12AB and 0xCD give 0x12ABCD. The colour stays set for the rectangles that
                // follow.
                setDisplayColor((data[i + 1] << 8) + data[i + 2]);
                i += 3;
                continue;
            }
            Image img = null;
            int sx = data[i + 1] - scrollX;
            int sy = data[i + 2] - scrollY;
            int iw;
            int ih;
            if (type >= 0) {
                img = frameImages[type];
                iw = img.getWidth();
                ih = img.getHeight();
                // The index moves on before the culling test, so the continue below cannot stall
                // the loop.
                i += 3;
            } else {
                iw = data[i + 3];
                ih = data[i + 4];
                i += 5;
            }
            // Skip records lying wholly outside the screen once the scroll offset (cursorX,
            // cursorY2) is subtracted.
            if (sx <= -iw || sx >= screenWidth || sy <= -ih || sy >= screenHeight) {
                continue;
            }
            if (type >= 0) {
                drawImage(img, sx, sy, 0);
            } else {
                fillRect(sx, sy, iw, ih);
            }
        }
    }

    public static final void allocateObjects(int n) {
        // healthPoints is the link count that drawLinks and updateLinks iterate.
        healthPoints = n;
        linkFrom = new int[n];
        linkTo = new int[n];
        linkType = new int[n];
        linkLength = new int[n];
        linkStiffness = new int[n];
        linkEnabled = new boolean[n];
        linkColor = new int[n];
    }

    /**
     * Configures one link between two bodies; a negative length is computed
     * from the bodies' current separation.
     */
    public static final void setObject(int idx, int bodyA, int bodyB, int flags, int length, int stiffness, boolean active, boolean autoLength) {
        linkFrom[idx] = bodyA;
        linkTo[idx] = bodyB;
        linkType[idx] = flags;
        // A negative length means the bodies' current distance is used.
        if (length < 0) {
            length = vectorLength(entityX[bodyB] - entityX[bodyA], entityY[bodyB] - entityY[bodyA], entityZ[bodyB] - entityZ[bodyA], 16384);
        }
        linkLength[idx] = length;
        linkStiffness[idx] = stiffness;
        // autoLength, not active, decides whether updateLinks and drawLinks use the link at all.
        linkEnabled[idx] = autoLength;
        // 0xFF00FF marks a link that drawLinks never draws.
        linkColor[idx] = active ? 0 : 0xff00ff;
    }

    public static final void drawLinks() {
        for (int i = 0; i < healthPoints; i++) {
            if (linkColor[i] != 0xFF00FF && linkEnabled[i]) {
                int ra = linkFrom[i];
                int rb = linkTo[i];
                project(entityX[ra], entityY[ra], entityZ[ra]);
                int x1 = toScreenX(projectedX) - viewX;
                int y1 = toScreenY(projectedY) - viewY;
                project(entityX[rb], entityY[rb], entityZ[rb]);
                int x2 = toScreenX(projectedX) - viewX;
                int y2 = toScreenY(projectedY) - viewY;
                // bodyGroup holds group + 1, with 0 for none. Bodies in the active sprite's group
                // are drawn at (bgOffset, clipY2) instead of their projected position.
                if (activeSprite >= 0) {
                    if (entityLink[ra] - 1 == activeSprite) {
                        x1 = bgOffset;
                        y1 = clipY2;
                    }
                    if (entityLink[rb] - 1 == activeSprite) {
                        x2 = bgOffset;
                        y2 = clipY2;
                    }
                }
                // 0xC0FFEE is a marker colour drawn as lightning instead of a line.
                if (linkColor[i] == 0xc0ffee) {
                    drawLightning(x1, y1, x2, y2);
                } else {
                    setColor(linkColor[i]);
                    drawLine(x1, y1, x2, y2);
                }
            }
        }
    }

    public static final void updateLinks() {
        for (int i = 0; i < healthPoints; i++) {
            if (linkEnabled[i]) {
                switch (linkType[i]) {
                    case 0:
                        // The shift applies to the whole difference, so the target moves halfway
                        // toward the source in x: 100 and 60 give 80.
                        entityX[linkTo[i]] += entityX[linkFrom[i]] - entityX[linkTo[i]] >> 1;
                        break;
                    case 1:
                        entityY[linkTo[i]] = entityY[linkFrom[i]];
                        break;
                    // Types 3 and 4 are one-sided and are handled inside applyConstraint.
                    default:
                        applyConstraint(linkFrom[i], linkTo[i], linkLength[i], linkStiffness[i], linkType[i], false);
                        break;
                }
            }
        }
    }

    /**
     * Moves two bodies in x and y toward desiredLen, while z only counts toward the current
     * length. Each body moves in proportion to its own weight in entityScale. Inactive bodies and
     * those with flag 8 stay put.
     */
    public static final void applyConstraint(int ia, int ib, int desiredLen, int stiffness, int type, boolean explosionMode) {
        int dx = entityX[ib] - entityX[ia];
        int dy = entityY[ib] - entityY[ia];
        int dz = entityZ[ib] - entityZ[ia];
        int curLen = vectorLength(dx, dy, dz, desiredLen);
        // Type 4 only pulls bodies together and type 3 only pushes them apart.
        if (type == 4) {
            if (curLen < desiredLen) {
                return;
            }
        }
        if (type == 3) {
            if (curLen > desiredLen) {
                return;
            }
        }
        int wA = entityInvMass[ia];
        int wB = entityInvMass[ib];
        int tot;
        // Avoids dividing by zero when the length or both weights are 0.
        if ((tot = mulFixed(curLen, wA + wB)) == 0) {
            tot = 1;
        }
        // With 65536 as 1.0: desired 1.0, current 2.0 along x, weights 0.5 each and stiffness 1.0
        // give tot 2.0, diff 0.5 and fx 1.0. Each body then moves 0.5, restoring length 1.0.
        int diff = divFixed(curLen - desiredLen, tot);
        int fx = mulFixed(stiffness, mulFixed(dx, diff));
        int fy = mulFixed(stiffness, mulFixed(dy, diff));
        if (entityActive[ia]) {
            if ((entityFlags[ia] & 8) == 0) {
                entityX[ia] += mulFixed(fx, wA);
                entityY[ia] += mulFixed(fy, wA);
            }
        }
        if (entityActive[ib]) {
            if ((entityFlags[ib] & 8) == 0) {
                entityX[ib] -= mulFixed(fx, wB);
                entityY[ib] -= mulFixed(fy, wB);
            }
        }
    }

    public static final void initGame(int enemyCount, int doodadCount) {
        // 15 bodies and 31 links are reserved for the fixed figure, which uses body 14 and links 0
        // to 13 in drawMap. The counts passed in are added after these.
        allocateEntities(15 + enemyCount);
        allocateObjects(31 + doodadCount);
        lastPhysicsTime = -1L;
        // Same value as cameraBounds[3]: room width divided by the room scale.
        boundMaxX = divFixed(hitboxScale << 16, cameraIndex);
        chestCount = -416;
    }

    // Runs the physics in fixed 70 ms steps
    public static final void stepEntities() {
        long now;
        // Each call runs at most one 70 ms step. If the clock is 100 ms past the last step, one
        // step runs and the other 30 ms carry into the next call.
        if ((now = getElapsedMillis()) - lastPhysicsTime < 70L) {
            return;
        }
        // On the first call (-1), or when more than four steps (280 ms) behind, the clock restarts
        // from now so no backlog of steps piles up.
        if (lastPhysicsTime == -1L || now - lastPhysicsTime > 280L) {
            lastPhysicsTime = now;
        }
        lastPhysicsTime += 70L;
        applyForces();
        updateLinks();
        checkEntityCollisions();
        if (rankShown) {
            applyBounds(boundMinX, boundMinY, boundMinZ, boundMaxX, boundMaxY, boundMaxZ);
        }
        boolean moved = false;
        for (int n = 0; n < entityCount; n++) {
            // entityLink holds an object index plus one, so 0 means unlinked. Only X, Y and Z of
            // linked objects are written back here.
            if (entityActive[n] && entityLink[n] > 0) {
                int target = entityLink[n] - 1;
                itemX[target] = entityX[n];
                itemY[target] = entityY[n];
                entityLayer[target] = entityZ[n];
                moved = true;
            }
        }
        // Objects are re-projected only if some linked entity wrote back a position, and
        // refreshAllEntities never resorts.
        if (moved) {
            refreshAllEntities();
        }
    }

    public static final void allocateEntities(int count) {
        entityCount = count;
        entityX = new int[count];
        entityY = new int[count];
        entityZ = new int[count];
        entityRadius = new int[count];
        prevX = new int[count];
        prevY = new int[count];
        prevZ = new int[count];
        entityFlags = new int[count];
        entityInvMass = new int[count];
        entityLink = new byte[count];
        entityActive = new boolean[count];
    }

    public static final void setEntity(int index, int x, int y, int z, int radius, int mass, int flags, int link,
            boolean active) {
        entityX[index] = x;
        entityY[index] = y;
        entityZ[index] = z;
        // Previous position equals the current one, so the entity starts with zero velocity.
        prevX[index] = x;
        prevY[index] = y;
        prevZ[index] = z;
        entityRadius[index] = radius;
        entityFlags[index] = flags;
        entityActive[index] = active;
        // The cast keeps only links up to 127. Larger values turn negative and are then treated as
        // unlinked.
        entityLink[index] = (byte) link;
        // mass is shifted left by 14, so a mass of 4 gives 1.0 in 16.16 and an inverse mass of
        // 1.0.
        entityInvMass[index] = divFixed(65536, mass << 14);
    }

    // Verlet step: velocity is the difference to the previous position
    public static final void applyForces() {
        for (int n = 0; n < entityCount; n++) {
            if (entityActive[n]) {
                // A linked entity first takes its object's X and Y, so the object's own movement
                // since the last step becomes velocity through prevX and prevY.
                if (entityLink[n] > 0) {
                    int target = entityLink[n] - 1;
                    entityX[n] = itemX[target];
                    entityY[n] = itemY[target];
                }
                int oldX = entityX[n];
                int oldY = entityY[n];
                entityX[n] += entityX[n] - prevX[n];
                entityY[n] += entityY[n] - prevY[n];
                // Flag bit 1 adds chestCount to Y every step, so it acts as a constant
                // acceleration. Z is never integrated here.
                if ((entityFlags[n] & 1) > 0) {
                    entityY[n] += chestCount;
                }
                prevX[n] = oldX;
                prevY[n] = oldY;
            }
        }
    }

    public static final void checkEntityCollisions() {
        for (int n = 0; n < entityCount; n++) {
            if (entityActive[n]) {
                for (int other = n + 1; other < entityCount; other++) {
                    // Only the later entity of a pair needs flag 2, and its active state is not
                    // checked. The test is a box overlap in X and Y that uses the radius as a
                    // half-size. Z is ignored, and touching edges do not count.
                    if ((entityFlags[other] & 2) > 0
                            && entityX[n] - entityRadius[n] < entityX[other] + entityRadius[other]
                            && entityX[n] + entityRadius[n] > entityX[other] - entityRadius[other]
                            && entityY[n] - entityRadius[n] < entityY[other] + entityRadius[other]
                            && entityY[n] + entityRadius[n] > entityY[other] - entityRadius[other]) {
                        applyConstraint(n, other, entityRadius[n] + entityRadius[other], 65000, 3, true);
                    }
                }
            }
        }
    }

    public static final void applyBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int n = 0; n < entityCount; n++) {
            if (entityActive[n]) {
                int radius = entityRadius[n];
                // The minimum is applied before the maximum, so an entity wider than the range
                // ends up against the maximum.
                if (entityX[n] - radius < minX) {
                    entityX[n] = minX + radius;
                }
                if (entityX[n] + radius > maxX) {
                    entityX[n] = maxX - radius;
                }
                if (entityY[n] - radius < minY) {
                    entityY[n] = minY + radius;
                }
                if (entityY[n] + radius > maxY) {
                    entityY[n] = maxY - radius;
                }
                if (entityZ[n] - radius < minZ) {
                    entityZ[n] = minZ + radius;
                }
                if (entityZ[n] + radius > maxZ) {
                    entityZ[n] = maxZ - radius;
                }
            }
        }
    }

    public static final void loadSounds() {
        allocateSlots(6);
        queueSound(0, "theme_menu", 1, 6750);
        loadSound(2, "won", 1, 536);
        loadSound(4, "heavyDoorUnlock", 1, 288);
        loadSound(3, "hornLow", 1, 158);
        loadSound(5, "click", 1, 196);
        loadSound(1, "pling", 1, 251);
    }

    public static final void setMusic(int index) {
        // Only -1 stops playback at once. Any other index is just recorded, and resumeMusic starts
        // it later.
        if (index == -1) {
            stopAll();
            updateSounds();
        }
        musicIndex = index;
    }

    public static final void resumeMusic() {
        // Music restarts only while not paused and not already playing, so this can be called
        // every frame.
        if (musicIndex > -1 && !paused && !isPlaying(musicIndex, -1)) {
            stopAll();
            updateSounds();
            tryPlay(musicIndex, -1);
        }
    }

    public static final void startMenuMusic() {
        setMusic(0);
    }

    public static final void restartMenuMusic() {
        setMusic(0);
    }

    public static final void playPling() {
        tryPlay(1, 1);
    }

    public static final void syncScroll() {
        scrollX = viewX;
        scrollY = viewY;
        drawRoomSprites();
    }

    // Moves the camera a quarter of the way to its goal; true once it stands still
    public static final boolean followCamera() {
        boolean moved = false;
        // -3 keeps the current goal, -2 follows the cursor, -1 follows attackPower and cursorY,
        // and any other value is an object index.
        switch (camFollow) {
            case -3:
                break;
            case -2:
                camGoalX = cursorWorldX;
                camGoalY = cursorWorldY;
                break;
            case -1:
                camGoalX = attackPower;
                camGoalY = cursorY;
                break;
            default:
                camGoalX = objectProjX[camFollow];
                camGoalY = objectProjY[camFollow];
                break;
        }
        // Shifting by 2 takes a quarter of the gap: a gap of 400 moves the camera 100 this frame,
        // and a gap whose quarter is 0 (1 to 3) is closed at once.
        if (camGoalX - camPosX != 0) {
            camPosX += camGoalX - camPosX >> 2 != 0 ? camGoalX - camPosX >> 2 : camGoalX - camPosX;
            moved = true;
        }
        if (camGoalY - camPosY != 0) {
            camPosY += camGoalY - camPosY >> 2 != 0 ? camGoalY - camPosY >> 2 : camGoalY - camPosY;
            moved = true;
        }
        if (moved) {
            clampCamera();
            updateScreenOffset();
        }
        return !moved;
    }

    public static final void updateScreenOffset() {
        int scale = cameraIndex;
        // Subtracting 64 and 80 (half of the 128 by 160 screen) puts the camera point at the
        // screen centre. Y is flipped around groundLevel because world Y grows upward.
        viewX = (mulFixed(scale, camPosX) >> 16) - 64;
        viewY = groundLevel - (mulFixed(scale, camPosY) >> 16) - 80;
        // maxViewY is groundLevel - 160, so the bottom screen row never goes below groundLevel.
        if (viewY > maxViewY) {
            viewY = maxViewY;
        }
    }

    public static final int toScreenX(int x) {
        // cameraIndex scales world units to pixels, and the shift drops the fraction. toWorldX and
        // toWorldY undo this up to rounding.
        return mulFixed(cameraIndex, x) >> 16;
    }

    public static final int toScreenY(int y) {
        return groundLevel - (mulFixed(cameraIndex, y) >> 16);
    }

    public static final int toWorldX(int x) {
        return divFixed(x << 16, cameraIndex);
    }

    public static final int toWorldY(int y) {
        return divFixed((groundLevel - y) << 16, cameraIndex);
    }

    public static final void clampCamera() {
        // Minimum checks come first, so if a minimum exceeds its maximum, the minimum wins.
        if (camPosX < camMinX) {
            camPosX = camMinX;
        } else if (camPosX > camMaxX) {
            camPosX = camMaxX;
        }
        if (camPosY < camMinY) {
            camPosY = camMinY;
            return;
        }
        if (camPosY > camMaxY) {
            camPosY = camMaxY;
        }
    }

    public static final void setCameraPosition(int x, int y) {
        camPosX = x;
        camPosY = y;
        camGoalX = x;
        camGoalY = y;
        clampCamera();
        updateScreenOffset();
    }

    public static final void setCameraTarget(int target) {
        camFollow = target;
    }

    public static final void setCameraBounds(int minX, int minY, int maxX, int maxY) {
        camMinX = minX;
        camMinY = minY;
        camMaxX = maxX;
        camMaxY = maxY;
    }

    public static final void initCamera() {
        setCameraPosition(0, 0);
        setCameraTarget(-2);
        // The bounds are inset by 26624 in X and 32768 in Y. Entries 0 and 1 are the minima, and 3
        // and 4 the maxima.
        setCameraBounds(cameraBounds[0] + 26624, cameraBounds[1] + 32768, cameraBounds[3] - 26624,
                cameraBounds[4] - 32768);
        maxViewY = groundLevel - 160;
        initProjectionCenter();
    }

    public static final void initProjectionCenter() {
        // The projection centre is half of the maxima in cameraBounds, ignoring the minima.
        centerX = cameraBounds[3] >> 1;
        centerY = cameraBounds[4] >> 1;
    }

    // Perspective projection of a point around the center, scaled by depth
    public static final void project(int x, int y, int z) {
        int dx = x - centerX;
        int dy = y - centerY;
        // The factors are negative, so a larger z pulls a point toward the centre. With z at
        // 65536, dx 10000 becomes about 7380. Points above the centre (dy <= 0) are pulled harder
        // than points below it.
        int factorX = mulFixed(z, -17171);
        int factorY = dy <= 0 ? mulFixed(z, -38142) : mulFixed(z, -29492);
        projectedX = dx + mulFixed(dx, factorX) + centerX;
        projectedY = dy + mulFixed(dy, factorY) + centerY;
    }

    public static final void setSecondaryClip(int left, int top, int right, int bottom) {
        secondaryClipX = toScreenX(left);
        secondaryClipY = toScreenY(top);
        // Width and height are lengths, so they use the pure scale of toScreenX. toScreenY would
        // add groundLevel and flip the sign. top is above bottom in world Y, so top - bottom is
        // positive.
        secondaryClipW = toScreenX(right - left);
        secondaryClipH = toScreenX(top - bottom);
        secondaryClipOn = true;
    }

    public static final void clearSecondaryClip() {
        secondaryClipOn = false;
    }

    public static final void applySecondaryClip(boolean enabled) {
        if (enabled) {
            // The stored rectangle is in screen space and is shifted by the current view each time
            // it is applied.
            setClip(secondaryClipX - viewX, secondaryClipY - viewY, secondaryClipW, secondaryClipH);
            return;
        }
        setClip(0, 0, 128, 160);
    }

    public static final void setPrimaryClip(int mode, int left, int top, int right, int bottom) {
        primaryClipX = toScreenX(left);
        primaryClipY = toScreenY(top);
        // Like the secondary clip, sizes are scaled as lengths with toScreenX.
        primaryClipW = toScreenX(right - left);
        primaryClipH = toScreenX(top - bottom);
        primaryClipOn = true;
        primaryClipMode = mode;
    }

    public static final void clearPrimaryClip() {
        primaryClipOn = false;
    }

    public static final void applyPrimaryClip(boolean enabled) {
        if (enabled) {
            setClip(primaryClipX - viewX, primaryClipY - viewY, primaryClipW, primaryClipH);
            return;
        }
        setClip(0, 0, 128, 160);
    }

    public static final void updateCursorMove() {
        if (cursorMoving) {
            stepMovement();
        }
    }

    public static final void drawCursor() {
        drawSprite(cursorFrame, cursorScreenX, cursorScreenY);
    }

    public static final void initCursor() {
        for (int n = 0; n < cursorFrames.length; n++) {
            // Entry 5 of an animation row gives the frame, and frameOffsets holds an (x, y) pair
            // per frame. This needs animations, frameImages and frameOffsets loaded first.
            short frame = animations[cursorFrames[n]][5];
            cursorOffsetX[n] = (short) frameOffsets[frame << 1];
            cursorOffsetY[n] = (short) frameOffsets[(frame << 1) + 1];
            cursorWidth[n] = (short) frameImages[frame].getWidth();
            cursorHeight[n] = (short) frameImages[frame].getHeight();
        }
        setCursorFrame(0);
    }

    public static final void setCursorFrame(int index) {
        cursorFrameIndex = index;
        cursorFrame = cursorFrames[index];
        short offsetX = cursorOffsetX[index];
        short offsetY = cursorOffsetY[index];
        int right = cursorWidth[index] - offsetX;
        int bottom = cursorHeight[index] + offsetY;
        // The limits shrink the area by the sprite's extent converted to world units, so the whole
        // sprite stays inside. They are recomputed on every frame change because the two cursor
        // frames differ in size.
        setCursorLimits(areaLeft + divFixed(offsetX << 16, cameraIndex), areaTop + divFixed(bottom << 16, cameraIndex),
                areaRight - divFixed(right << 16, cameraIndex), areaBottom - divFixed(offsetY << 16, cameraIndex));
    }

    public static final void setCursorPosition(int x, int y) {
        cursorWorldX = x;
        cursorWorldY = y;
        updateCursorScreen();
    }

    public static final void updateCursorScreen() {
        cursorScreenX = toScreenX(cursorWorldX);
        cursorScreenY = toScreenY(cursorWorldY);
    }

    // Moves the cursor toward its target, stopping once it would pass it
    public static final void stepMovement() {
        int dx = moveTargetX - cursorWorldX;
        int dy = moveTargetY - cursorWorldY;
        if (dx == 0 && dy == 0) {
            cursorMoving = false;
        } else if (movePositiveX == dx >= 0 && movePositiveY == dy >= 0) {
            cursorWorldX += moveStepX;
            cursorWorldY += moveStepY;
            int newDx = moveTargetX - cursorWorldX;
            int newDy = moveTargetY - cursorWorldY;
            // The step overshot, so the cursor lands exactly on the target. A distance of 10 moves
            // 5, then 5, and stops on the following call.
            if (movePositiveX != newDx >= 0 || movePositiveY != newDy >= 0) {
                cursorWorldX = moveTargetX;
                cursorWorldY = moveTargetY;
                cursorMoving = false;
            }
        } else {
            cursorWorldX = moveTargetX;
            cursorWorldY = moveTargetY;
            cursorMoving = false;
        }
        updateCursorScreen();
        updateHover();
    }

    public static final void setCursorArea(int left, int top, int right, int bottom) {
        areaLeft = left;
        areaTop = top;
        areaRight = right;
        areaBottom = bottom;
        setCursorLimits(left, top, right, bottom);
    }

    public static final void setCursorLimits(int left, int top, int right, int bottom) {
        limitLeft = left;
        limitTop = top;
        limitRight = right;
        limitBottom = bottom;
    }

    public static final void clampCursor() {
        if (cursorWorldX < limitLeft) {
            cursorWorldX = limitLeft;
        } else if (cursorWorldX > limitRight) {
            cursorWorldX = limitRight;
        }
        if (cursorWorldY < limitTop) {
            cursorWorldY = limitTop;
            return;
        }
        if (cursorWorldY > limitBottom) {
            cursorWorldY = limitBottom;
        }
    }

    public static final boolean moveCursor(int dirX, int dirY) {
        // While a snap glide runs, input is ignored and true is returned. Otherwise the result is
        // always false.
        if (cursorMoving) {
            return true;
        }
        boolean moved = false;
        if (dirX != 0) {
            int step;
            // Each press moves half of friction, capped at 2544 world units per call in either
            // direction.
            if ((step = mulFixed(dirX > 0 ? 32768 : -32768, friction)) > 2544) {
                step = 2544;
            } else if (step < -2544) {
                step = -2544;
            }
            cursorWorldX += step;
            moved = true;
        }
        if (dirY != 0) {
            int step;
            if ((step = mulFixed(dirY > 0 ? 32768 : -32768, friction)) > 2544) {
                step = 2544;
            } else if (step < -2544) {
                step = -2544;
            }
            cursorWorldY += step;
            moved = true;
        }
        if (moved) {
            clampCursor();
            updateCursorScreen();
        }
        if (!cursorMoving) {
            snapCursor();
        }
        if (!cursorMoving) {
            updateHover();
        }
        return false;
    }

    public static final int updateHover() {
        // Cursor frame 1 is shown while something is hovered, and frame 0 otherwise.
        int found = hoveredIndex = findHovered();
        if (hoveredIndex != -1) {
            setCursorFrame(1);
        } else {
            setCursorFrame(0);
        }
        return found;
    }

    public static final void snapCursor() {
        if (findNearestIndex() != -1) {
            // snapX and snapY are screen coordinates here and are converted back to world units.
            // The step is half the distance, so the glide halves the remaining gap each frame.
            moveTargetX = toWorldX(snapX);
            moveTargetY = toWorldY(snapY);
            int dx = moveTargetX - cursorWorldX;
            int dy = moveTargetY - cursorWorldY;
            movePositiveX = dx >= 0;
            movePositiveY = dy >= 0;
            moveStepX = dx >> 1;
            moveStepY = dy >> 1;
            cursorMoving = true;
        }
    }

    public static final boolean activateHovered() {
        if (hoveredIndex >= 0) {
            // The snap glide is stopped before activation, so the cursor stays where it was when
            // the object was chosen.
            cursorMoving = false;
            if (isActive(hoveredIndex)) {
                return true;
            }
        }
        return false;
    }

    public static final void resetPick() {
        cursorMoving = false;
        hoveredIndex = -1;
        // The cursor area uses the full, uninset cameraBounds, unlike the camera bounds.
        setCursorArea(cameraBounds[0], cameraBounds[1], cameraBounds[3], cameraBounds[4]);
    }

    public static final void loadGameData() {
        TextManager.setMidlet(GameScreen.midlet);
        TextManager.setGraphics(GameScreen.graphics2);
        GameScreen.headerCount = TextManager.parseHeader(readBytesByName("hdr"));
        // Flags of both groups are cleared for every slot from headerCount up to 4.
        for (int n = GameScreen.headerCount; n < 5; n++) {
            setFlag(0, n, false);
            setFlag(1, n, false);
        }
        emptyText = new GameText();
        fontImages = new Image[2];
        fonts = new Object[2];
        selectFont(0);
        selectionPending = false;
        int index;
        // The saved index must be chosen after font 0 is selected and emptyText exists, since
        // setSavedIndex uses both.
        if ((index = TextManager.loadSavedIndex(savedIndex)) < 0) {
            // A negative result encodes the index as -1 - index: -1 gives 0 and -3 gives 2.
            index = (byte) (-1 - index);
            // selectionPending must be set before setSavedIndex, which reads it to decide whether
            // to set the fallback text.
            if (GameScreen.headerCount > 1) {
                selectionPending = true;
            }
        }
        setSavedIndex(index);
        TextManager.loadGroup(1);
        TextManager.loadGroup(5);
        versionText = new GameText(GameScreen.midlet.getAppProperty("MIDlet-Version"));
    }

    public static final void setSavedIndex(int index) {
        TextManager.selectLanguage(index);
        savedIndex = index;
        if (!selectionPending) {
            TextManager.readText(index, 2, emptyText);
        }
        setRoomImage(null);
        refreshTexts();
    }

    public static final void selectFont(int index) {
        // Fonts load on first use. unloadFont clears both arrays, so the next selectFont loads the
        // font again.
        if (fonts[index] == null) {
            loadFont(index);
        }
        TextManager.setFont(fonts[index]);
    }

    public static final void loadFont(int index) {
        if (fonts[index] == null) {
            fontImages[index] = loadImagePair(fontImageFiles[index], fontPaletteFiles[index]);
            fonts[index] = TextManager.createFont(fontImages[index], readBytesByName(fontDataFiles[index]));
        }
    }

    public static final void unloadFont(int index) {
        fontImages[index] = null;
        fonts[index] = null;
    }

    public static final GameText getLevelText(GameText text) {
        // An offset of -1 means the layer has no text, and null is returned.
        if (levelOffsets[currentLayer] == -1) {
            return null;
        }
        return TextManager.getText(mapId(levelOffsets[currentLayer]), text);
    }

    public static final GameText getText(int key, GameText text) {
        int index;
        // A negative lookup or an index past this layer's row returns null.
        if ((index = findFlagIndex(key)) >= 0 && index < levelTable[currentLayer].length) {
            return TextManager.getText(mapId(levelTable[currentLayer][index]), text);
        }
        return null;
    }

    public static final void setLevel(int level) {
        currentLayer = level;
        // cursorX2 remembers the layer last shown, so the cursor is placed only when the layer
        // changes: on the current language in the language lists 0 and 1, else on the first
        // enabled entry.
        if (cursorX2 != currentLayer) {
            if (level != 0 && level != 1) {
                setCursor(0);
            } else {
                setCursor(TextManager.getLanguage());
            }
            cursorX2 = currentLayer;
        }
    }

    public static final int mapId(int id) {
        // The array is scanned in pairs and the first match wins. Unknown ids map to 0.
        for (int n = 0; n < idMap.length; n += 2) {
            if (idMap[n] == id) {
                return idMap[n + 1];
            }
        }
        return 0;
    }

    public static final void handleActionIfEnabled(int action) {
        if (autoRepeat) {
            setPixelDelta(action);
        }
    }

    public static final void updateEntity(int index, boolean resort) {
        project(itemX[index], itemY[index], entityLayer[index]);
        objectProjX[index] = projectedX;
        objectProjY[index] = projectedY;
        itemScreenX[index] = toScreenX(projectedX);
        itemScreenY[index] = toScreenY(projectedY);
        // Flag 0x10 pins the draw depth at 65536 whatever the object's Z.
        if ((stateFlags[(index << 2) + itemState[index]] & 0x10) == 0) {
            entityAlpha[index] = entityLayer[index];
        } else {
            entityAlpha[index] = 65536;
        }
        // objectPrevZ is updated even when resort is false, so a later call won't see this Z
        // change again.
        if (objectPrevZ[index] != entityLayer[index]) {
            if (resort) {
                resetSortOrder();
            }
            objectPrevZ[index] = entityLayer[index];
        }
    }

    public static final void refreshAllEntities() {
        int n = GameScreen.itemCount;
        while (--n >= 0) {
            updateEntity(n, false);
        }
    }

    // Returns the nearest selectable object under the cursor, or -1
    public static final int findHovered() {
        int bestDepth = 65536000;
        int best = -1;
        int spareX = 0;
        int spareY = 0;
        int n = GameScreen.itemCount;
        int base = GameScreen.itemCount - 1 << 2;
        while (--n >= 0) {
            // base is the first of the four state slots for object n, so the slot is indexed by (n
            // << 2) + state. The loop walks from the last object down.
            int slot = base + itemState[n];
            byte flags;
            // Flag 8 marks a selectable state. The object held in activeSprite is never returned.
            if (((flags = stateFlags[slot]) & 8) != 0 && activeSprite != n) {
                int extraX = 0;
                int extraY = 0;
                short image;
                int left;
                int top;
                // Image ids below 253 are sprites whose anchor comes from the object (flag 2) or
                // from the animation frame. 253 is a box centred on the object, and above 253 a
                // box standing on its bottom edge.
                if ((image = stateSprite[slot]) < 253) {
                    if ((flags & 2) != 0) {
                        left = itemShiftX[n];
                        top = itemShiftY[n];
                    } else {
                        short frame = animations[image][5];
                        left = frameOffsets[frame << 1];
                        top = frameOffsets[(frame << 1) + 1];
                    }
                } else {
                    left = -stateWidth[slot] >> 1;
                    if (image > 253) {
                        top = -stateHeight[slot];
                    } else {
                        top = -stateHeight[slot] >> 1;
                    }
                }
                int halfWidth = stateWidth[slot] >> 1;
                int halfHeight = stateHeight[slot] >> 1;
                int midX = halfWidth + left + itemScreenX[n] + stateOffsetX[slot];
                int midY = halfHeight + top + itemScreenY[n] + stateOffsetY[slot];
                int depth;
                if (cursorScreenX > midX - halfWidth && cursorScreenX < midX + halfWidth
                        && cursorScreenY > midY - halfHeight && cursorScreenY < midY + halfHeight
                        && (depth = entityLayer[n]) < bestDepth) {
                    best = n;
                    bestDepth = depth;
                }
            }
            base -= 4;
        }
        return best;
    }

    // Picks the nearest item (lowest depth) under the pointer, skipping the one picked last time.
    public static final int findNearestIndex() {
        int best = -1;
        // This starts above any expected depth, so the first hit always wins; a lower entityLayer
        // counts as nearer.
        int bestZ = 65536000;
        int i = itemCount;
        // Each item owns four consecutive state slots, so off is the first slot of item i and ip
        // selects its current state; every path must lower off by 4.
        int off = (itemCount - 1) << 2;
        while (--i >= 0) {
            int ip = off + itemState[i];
            byte flags;
            if (((flags = stateFlags[ip]) & 12) == 0) {
                off -= 4;
            } else if (activeSprite == i) {
                off -= 4;
            } else {
                int cx = 0,
                cy = 0;
                int st;
                // Codes below 253 use the frame's own offset; 253 centres the box on the anchor,
                // while 254 and 255 put the anchor at the bottom centre of the box.
                if ((st = stateSprite[ip]) < 253) {
                    if ((flags & 2) != 0) {
                        cx += itemShiftX[i];
                        cy += itemShiftY[i];
                    } else {
                        cx += getFrameOffsetX(st, 0);
                        cy += getFrameOffsetY(st, 0);
                    }
                } else if (st == 253) {
                    cx += -stateWidth[ip] >> 1;
                    cy += -stateHeight[ip] >> 1;
                } else if (st == 254 || st == 255) {
                    cx += -stateWidth[ip] >> 1;
                    cy += -stateHeight[ip];
                }
                // The hit box is half the size plus the padding plus 4 each way; with a width of
                // 20 and padding 2, the pointer must be within 15 of the centre.
                int pad = itemPadding[i] + 4;
                int halfW = stateWidth[ip] >> 1;
                int halfH = stateHeight[ip] >> 1;
                cx += halfW + itemScreenX[i] + stateOffsetX[ip];
                cy += halfH + itemScreenY[i] + stateOffsetY[ip];
                // The picked item is never a candidate itself; it loses its selection only once
                // the pointer is strictly outside its padded box, so the same item is not returned
                // twice in a row while the pointer stays on it.
                if (i != selectedUnit) {
                    int dist;
                    if (Math.abs(cursorScreenX - cx) < halfW + pad
                            && Math.abs(cursorScreenY - cy) < halfH + pad) {
                        dist = entityLayer[i];
                        if (dist < bestZ) {
                            bestZ = dist;
                            best = i;
                            snapX = cx;
                            snapY = cy;
                        }
                    }
                } else if (Math.abs(cursorScreenX - cx) > halfW + pad
                        || Math.abs(cursorScreenY - cy) > halfH + pad) {
                    selectedUnit = -1;
                }
                off -= 4;
            }
        }
        if (best == selectedUnit) {
            best = -1;
        }
        // Remembering the pick makes the next call skip this item until the pointer leaves it;
        // spriteOffsetX and spriteOffsetY then hold the centre of the returned item.
        if (best != -1) {
            selectedUnit = best;
        }
        return best;
    }

    public static final boolean isActive(int id) {
        if (id < 0) {
            return false;
        }
        // This tests bit 1 of the current state's flags; negative ids give false.
        if ((stateFlags[(id << 2) + itemState[id]] & 1) != 0) {
            return true;
        }
        return false;
    }

    public static final int getTileY(int id) {
        if (id < 0) {
            return -1;
        }
        // Negative ids give -1.
        return stateTileY[(id << 2) + itemState[id]];
    }

    public static final void setTile(int id, byte type) {
        previousState[id] = itemState[id];
        // This resets the counters of the state being left, not the one being entered, and then
        // switches.
        resetTile(id, itemState[id], type);
        itemState[id] = type;
    }

    public static final void resetTile(int id, byte counter,
            byte cycle) {
        int p = (id << 2) + counter;
        // The slot index is id * 4 + counter, so item 2 in state 1 uses slot 9.
        lastProgress[p] = -1;
        lastSegment[p] = 0;
        stateTimer[p] = 0;
        stateFrame[p] = 0;
    }

    public static final void updateAllSorted() {
        updateSorted(true);
    }

    public static final void updateAllUnsorted() {
        updateSorted(false);
    }

    // With all set, draws from the front of the order and stops at the first item behind the camera depth;
    // otherwise continues from where the last call stopped.
    public static final void updateSorted(boolean all) {
        // With all set, cursorCount starts at itemCount, so a pass that never stops leaves nothing
        // for the later unsorted call; with all clear, drawing resumes at the saved cursorCount.
        cursorCount = all ? itemCount : cursorCount;
        int start;
        int i = start = all ? 0 : cursorCount;
        int baseZ = camZ;
        while (i < itemCount) {
            int id = drawOrder[i];
            // drawOrder is sorted by entityAlpha in descending order, so everything after the
            // first item below camZ is also below it and is left for the unsorted pass.
            if (all && entityAlpha[id] < baseZ) {
                cursorCount = i;
                return;
            }
            if ((stateFlags[(id << 2) + itemState[id]] & 2) != 0
                && id != activeSprite && id != -1) {
                // The dialog clip is set only around the focused item and is restored right after
                // it, so other items draw without it.
                if (primaryClipOn && primaryClipMode == id) {
                    applyPrimaryClip(true);
                }
                drawSpriteAt(id);
                if (primaryClipOn && primaryClipMode == id) {
                    applyPrimaryClip(false);
                }
            }
            ++i;
        }
    }

    public static final void resetSortOrder() {
        int n = itemCount;
        while (--n >= 0) {
            // The keys are copied so the sort never reorders entityAlpha itself; drawOrder starts
            // as the identity and ends as item indices, highest alpha first.
            sortKeys[n] = entityAlpha[n];
            drawOrder[n] = n;
        }
        sortDescending(itemCount, sortKeys, drawOrder);
    }

    // Bubble sort of keys into descending order, moving the companion values along when given.
    public static final void sortDescending(int count, int[] keys, int[] values) {
        for (int i = 0; i < count; i++) {
            for (int k = count - 1; k > i; k--) {
                boolean swap = false;
                // The >= also swaps equal keys, so ties do not keep their index order; the cost
                // grows with the square of count.
                if (keys[k] >= keys[k - 1]) {
                    swap = true;
                }
                if (swap) {
                    int key = keys[k];
                    keys[k] = keys[k - 1];
                    keys[k - 1] = key;
                    if (values != null) {
                        int value = values[k];
                        values[k] = values[k - 1];
                        values[k - 1] = value;
                    }
                }
            }
        }
    }

    public static final void setItemPosition(int id, int x, int y, int z) {
        itemX[id] = x;
        itemY[id] = y;
        entityLayer[id] = z;
        updateEntity(id, true);
        // Entities refer to items by index plus one, so 0 binds no item; every bound entity
        // follows the item's new position.
        for (int n = 0; n < entityCount; n++) {
            if (entityLink[n] - 1 == id) {
                entityX[n] = x;
                entityY[n] = y;
                entityZ[n] = z;
            }
        }
    }

    public static final void copyItemPosition(int id, int source) {
        setItemPosition(id, itemX[source], itemY[source], entityLayer[source]);
    }

    // Each item has four state slots; the arrays are kept and reused when already allocated.
    public static final void allocateUnits(int count) {
        itemCount = count;
        // The arrays are sized only on the first call and reused on later ones, so count must not
        // exceed the first count unless releaseArrays ran in between.
        if (itemState == null) {
            int slots = count << 2;
            itemState = new byte[count];
            previousState = new byte[count];
            stateFlags = new byte[slots];
            itemX = new int[count];
            itemY = new int[count];
            entityLayer = new int[count];
            objectPrevZ = new int[count];
            objectProjX = new int[count];
            objectProjY = new int[count];
            itemScreenX = new int[count];
            itemScreenY = new int[count];
            stateSprite = new short[slots];
            stateOffsetX = new short[slots];
            stateOffsetY = new short[slots];
            stateWidth = new short[slots];
            stateHeight = new short[slots];
            itemPadding = new byte[count];
            drawOrder = new int[count];
            entityAlpha = new int[count];
            sortKeys = new int[count];
            stateTileY = new short[slots];
            stateTimer = new short[slots];
            lastProgress = new short[slots];
            lastSegment = new short[slots];
            stateFrame = new byte[slots];
            int length = stateSprite.length;
            // Only fresh arrays get -1 sprite codes; reused arrays keep their codes.
            while (--length >= 0) {
                stateSprite[length] = -1;
            }
            unitsReused = false;
        } else {
            // This makes loadTile keep the state boxes already loaded.
            unitsReused = true;
        }
        selectedUnit = -1;
        int i = count;
        while (--i >= 0) {
            objectPrevZ[i] = -1;
        }
        // Animation counters of every slot are reset on each call, whether the arrays were reused
        // or not.
        int length = lastProgress.length;
        while (--length >= 0) {
            lastProgress[length] = -1;
            lastSegment[length] = 0;
            stateTimer[length] = 0;
            stateFrame[length] = 0;
        }
    }

    public static final void releaseArrays() {
        itemState = null;
        previousState = null;
        stateFlags = null;
        itemPadding = null;
        stateFrame = null;
        stateSprite = null;
        stateOffsetX = null;
        stateOffsetY = null;
        stateWidth = null;
        stateHeight = null;
        stateTileY = null;
        stateTimer = null;
        lastProgress = null;
        lastSegment = null;
        itemX = null;
        itemY = null;
        entityLayer = null;
        objectPrevZ = null;
        objectProjX = null;
        objectProjY = null;
        itemScreenX = null;
        itemScreenY = null;
        drawOrder = null;
        entityAlpha = null;
        sortKeys = null;
    }

    // The resource starts with a table of 16-bit little-endian offsets, one per unit type.
    public static final void loadTileData(short[] types) {
        byte[] data = readBytesById((short) 13581);
        int length = types.length;
        while (--length >= 0) {
            short type = types[length];
            // Each type has two bytes, low byte first: bytes 0x34 then 0x12 give offset 0x1234.
            int low = data[type << 1] & 0xff;
            int high = data[(type << 1) + 1] & 0xff;
            loadTile(length, data, high << 8 | low);
        }
    }

    // Reads up to four state boxes of five bytes each, scaled by 727/1000; missing slots copy the first.
    public static final void loadTile(int id, byte[] data, int offset) {
        // With reused arrays, the boxes from the earlier load stay; only the state is reset below.
        if (!unitsReused) {
            byte count = data[offset + 0];
            itemPadding[id] = data[offset + 1];
            int n = 0;
            int base = id << 2;
            int pos = offset + 2;
            while (n < count) {
                // The sprite code is read unsigned, from 0 to 255, so the special codes 253 to 255
                // can occur.
                stateSprite[base + n] = (short) (data[pos + 0] & 0xff);
                // These are signed bytes scaled by 727/1000 and truncated toward zero: 100 gives
                // 72, -10 gives -7, and the maximum of 127 gives 92.
                stateOffsetX[base + n] = (short) (727 * data[pos + 1] / 1000);
                stateOffsetY[base + n] = (short) (727 * data[pos + 2] / 1000);
                stateWidth[base + n] = (short) (727 * data[pos + 3] / 1000);
                stateHeight[base + n] = (short) (727 * data[pos + 4] / 1000);
                n++;
                pos += 5;
            }
            // Slots past count repeat slot 0, so switching to an undefined state keeps the first
            // box.
            if (count < 4) {
                int first = id << 2;
                for (int slot = count; slot < 4; slot++) {
                    stateSprite[first + slot] = stateSprite[first + 0];
                    stateOffsetX[first + slot] = stateOffsetX[first + 0];
                    stateOffsetY[first + slot] = stateOffsetY[first + 0];
                    stateWidth[first + slot] = stateWidth[first + 0];
                    stateHeight[first + slot] = stateHeight[first + 0];
                }
            }
        }
        // A previousState of -1 marks that there is no earlier state.
        itemState[id] = 0;
        previousState[id] = -1;
    }

    public static final void addAnimation(int id,
            int type) {
        int idx = -1;
        for (int x = 0; x < 5; ++x) {
            // There is no break, so the last slot bound to id wins, finished or not; slots that
            // were never used hold target 0, so item 0 matches them.
            if (animTarget[x] == id) {
                idx = x;
            }
        }
        for (int x = 0; x < 5 && idx == -1; ++x) {
            if (animKey[x] < 0) {
                idx = x;
            }
        }
        // If all five slots are running for other targets, idx stays -1 and this store throws
        // ArrayIndexOutOfBoundsException.
        animTarget[idx] = (byte) id;
        animTrack[idx] = (byte) type;
        animTime[idx] = 0;
        animKey[idx] = 0;
    }

    // A target of -1 moves the camera instead of an item; a first key time of -1 makes the track loop.
    public static final void advanceAnimations(int delta) {
        for (int x = 0; x < 5; ++x) {
            if (animKey[x] < 0) {
                continue;
            }
            byte id = animTrack[x];
            int len = trackTimes[id].length - 1;
            animTime[x] += delta;
            // One call can pass several keys when delta is large; positions are stored as shorts
            // and scaled by 8, so 12 becomes 96.
            while (animTime[x] >= trackTimes[id][animKey[x] + 1]) {
                byte[] array = animKey;
                int n = x;
                ++array[n];
                if (animKey[x] >= len) {
                    // A looping track restarts at key 0 with its time reset, dropping any
                    // overshoot past the last key; a track that does not loop snaps to its last
                    // key and frees its slot.
                    if (trackTimes[id][0] == -1) {
                        animKey[x] = 0;
                        animTime[x] = 0;
                    } else {
                        animKey[x] = -1;
                        if (animTarget[x] == -1) {
                            snapCamera(trackX[id][len] << 3, trackY[id][len] << 3, trackZ[id][len] << 3);
                        } else {
                            setItemPosition(animTarget[x], trackX[id][len] << 3, trackY[id][len] << 3, trackZ[id][len] << 3);
                        }
                    }
                    break;
                }
            }
            if (animKey[x] == -1) {
                continue;
            }
            // dt is the length of the current segment and scl is the time into it, both in the
            // units of delta.
            int dt = trackTimes[id][animKey[x] + 1] - trackTimes[id][animKey[x]];
            int scl = animTime[x] - trackTimes[id][animKey[x]];
            byte fx = animKey[x];
            int dx;
            int dy;
            int dz;
            if (animTarget[x] == -1) {
                dx = interpolate(scl, dt, trackX[id][fx] << 3, trackX[id][fx + 1] << 3);
                dy = interpolate(scl, dt, trackY[id][fx] << 3, trackY[id][fx + 1] << 3);
                dz = interpolate(scl, dt, trackZ[id][fx] << 3, trackZ[id][fx + 1] << 3);
                snapCamera(dx, dy, dz);
            } else {
                dx = interpolate(scl, dt, trackX[id][fx] << 3, trackX[id][fx + 1] << 3);
                dy = interpolate(scl, dt, trackY[id][fx] << 3, trackY[id][fx + 1] << 3);
                dz = interpolate(scl, dt, trackZ[id][fx] << 3, trackZ[id][fx + 1] << 3);
                setItemPosition(animTarget[x], dx, dy, dz);
            }
            for (int y = 0; y < entityCount; ++y) {
                if (animTarget[x] >= 0 && entityLink[y] - 1 == animTarget[x]) {
                    int idx = entityLink[y] - 1;
                    entityX[y] = itemX[idx];
                    entityY[y] = itemY[idx];
                    entityZ[y] = entityLayer[idx];
                }
            }
        }
    }

    public static final int interpolate(int current,
            int total, int start, int destination) {
        // This is an integer linear blend, truncated toward zero: interpolate(25, 100, 0, 80) is
        // 20. current times the distance must fit in an int, and total must not be 0.
        return start + current * (destination - start) / total;
    }

    public static final boolean isAnimating(int id) {
        for (int x = 0; x < 5; ++x) {
            if (animTarget[x] == id && animKey[x] >= 0) {
                return true;
            }
        }
        return false;
    }

    // Each track holds a key count, then x, y, z and time for every key.
    public static final void loadAnimations(int room, int trackCount) {
        animTarget = new byte[5];
        animTrack = new byte[5];
        animTime = new int[5];
        animKey = new byte[5];
        int n = 5;
        while (--n >= 0) {
            animKey[n] = -1;
        }
        if (trackCount == 0) {
            return;
        }
        // Tracks are read only while trackTimes is null, so they stay loaded until
        // releaseAnimations; the slot state above is reset on every call, even with no tracks.
        if (trackTimes == null) {
            trackTimes = new short[trackCount][];
            trackX = new short[trackCount][];
            trackY = new short[trackCount][];
            trackZ = new short[trackCount][];
            short[] data = readShortArrayByName("IA" + room + ".bin");
            int pos = 0;
            for (int track = 0; track < trackCount; track++) {
                // Each track takes 1 + 4 * keys shorts, so a track of 3 keys uses 13.
                short keys = data[pos++];
                trackTimes[track] = new short[keys];
                trackX[track] = new short[keys];
                trackY[track] = new short[keys];
                trackZ[track] = new short[keys];
                for (int key = 0; key < keys; key++) {
                    trackX[track][key] = data[pos++];
                    trackY[track][key] = data[pos++];
                    trackZ[track][key] = data[pos++];
                    trackTimes[track][key] = data[pos++];
                }
            }
        }
    }

    public static final void releaseAnimations() {
        animTarget = null;
        animTrack = null;
        animTime = null;
        animKey = null;
        trackTimes = null;
        trackX = null;
        trackY = null;
        trackZ = null;
    }

    // Room data: six header values, then twelve values per unit.
    public static final void loadRoom(byte room) {

        setTileType(room);

        clearRoom();

        {
            short[] levelData;

            // If the room file is missing, this returns after the room has already been cleared
            // and the pending mode set.
            if ((levelData = readShortArrayByName("room" + room + ".bin")) == null) {
                return;
            }

            // The header holds the layout at [0], the value passed to loadScript at [1], the track
            // count at [2], the unit count at [3], and the two initGame values at [4] and [5].
            short layoutId = levelData[0];
            loadRoomLayout(layoutId);

            resetPick();

            initCamera();

            initSparks();
            stopFade();
            initEmitters();

            curtainDone = true;

            lastAction = -1;
            comboTimer = -1;
            loadAnimations(room, levelData[2]);
            initGame(levelData[4], levelData[5]);

            short count = levelData[3];
            // The arrays must exist before the unit loop fills them.
            allocateUnits(count);

            short[] unitIds = unitTypes = new short[count];

            // Unit x starts at short 6 + 12x (unit 2 at 30) and owns state slots 4x to 4x+3. Its
            // fields are type, x, y and z (each scaled by 8), then four tile values and four flag
            // bytes.
            for (int x = 0, y = 0, z = 6; x < count; ++x, y
                    += 4, z += 12) {
                unitIds[x] = levelData[z + 0];
                itemX[x] = levelData[z + 1] << 3;
                itemY[x] = levelData[z + 2] << 3;
                entityLayer[x] = levelData[z + 3] << 3;
                objectPrevZ[x] = -1;
                stateTileY[y + 0] = levelData[z + 4];
                stateTileY[y + 1] = levelData[z + 5];
                stateTileY[y + 2] = levelData[z + 6];
                stateTileY[y + 3] = levelData[z + 7];
                stateFlags[y + 0] = (byte) levelData[z + 8];
                stateFlags[y + 1] = (byte) levelData[z + 9];
                stateFlags[y + 2] = (byte) levelData[z + 10];
                stateFlags[y + 3] = (byte) levelData[z + 11];
            }

            loadScript(room, levelData[1]);

            collectGarbage();

            // This needs the unit types read above and the arrays from allocateUnits; unitTypes is
            // dropped right after.
            loadTileData(unitTypes);

            unitTypes = null;
            collectGarbage2();

            loadSpriteSheet(true);

            loadFrameTable();

            collectGarbage();

            refreshAllEntities();

            resetSortOrder();

            loadItemImages();

            resetCamera();
            setAutoFollow(0);
            resetTween();
            initLayers();
            initCurtain(0);

        }

    }

    public static final void unloadRoom() {

        releaseIcon();
        unloadScript();
        releaseLayers();

        releaseAll();

        releaseAssets(true);

        releaseArrays();

        releaseAnimations();

        releaseItemImages();
    }

    public static final void resetFrameTimer() {
        loadingDone = true;
        lastFrameTime2 = 0L;
    }

    // Advances the loading animation at most every 200 ms; the background is drawn on the tick after a restart.
    public static final void tickFrame() {

        long currentTime = timeMillis();

        // A set loadingDone forces a tick regardless of the 200 ms wait.
        if (!(loadingDone || currentTime - lastFrameTime2 >= 200L)) {
            return;
        }

        lastFrameTime2 = currentTime;

        // A forced tick only arms exitRequested and draws nothing; the next tick clears the screen
        // before drawing the frame.
        if (loadingDone) {

            loadingDone = false;
            exitRequested = true;

        } else {

            if (exitRequested) {
                exitRequested = false;
                drawBackground2();
            }
            drawFrameImage();

            flushFrame();

        }
    }

    public static final void drawBackground2() {
        setColor(0);
        fillRect(0, 0, 128, 160);
        drawCommands(spriteData, 64, 80, 74472, 0, 1);
        // The layout text is drawn only when both the image and the first cached resource exist.
        if (((fontMain != null) && (fonts[0] != null))) {
            TextManager.drawLayout(fontMain, loadingLayout, 1, loadingLayout[0], 64, 65, 3);
        }
    }

    public static final void drawFrameImage() {
        if ((spriteTemplates != null) && (spriteTemplates[frameIndex] != null)) {
            drawCommands(spriteTemplates[frameIndex], 64, 80, 74472, 0, 1);
        }

        // The index advances even when a template is missing, so the cycle of five keeps its pace.
        frameIndex++;
        if (frameIndex >= 5) {
            frameIndex = 0;
        }
    }

    public static final void setRoomImage(GameText image) {
        if (image == null) {
            image = emptyText;
        }
        fontMain = image;
        loadingLayout = TextManager.buildLayout(fontMain, null, 94, (short) 124);
    }

    public static final void startGame() {

        loadingDone = true;
        lastFrameTime2 = -10000L;

        loading2 = true;
        tickFrame();

        loadState();
        initGameState();

        queueScreen(3, 0);

    }

    public static final void resumeGame() {
        getElapsedMillis();
        resumeMusic();
        updateTransition2();
        // This forces the next tickFrame to run and re-arm the background redraw.
        loadingDone = true;
    }

    public static final void initGameState() {

        allocateSlots(0);
        setTimeBase(0L);

        tickFrame();

        {
            loadResourceIndex();

            resetFrameTimer();
            initTrig();
            loadLevelTable((short) 4123);
            loadGameData();
            loadSounds();
            resetImages();
            setImage(1, loadImageWithKey((short) 20104, (short) -31909));
            setImage(0, loadImageWithKey((short) -20987, (short) 25558));
            setImage(2, loadImageWithKey((short) 15515, (short) -3768));
            initMoreGames();

        }

        soundEnabled = false;
    }

    public static final void beginLoading() {
        // The next updateLoading draws the shade once.
        loading = true;
        loadingDone = true;
        redrawNeeded = true;
        saveLoaded = true;
    }

    // Draws a checkerboard shade over the middle of the screen and black bars above and below it.
    public static final void updateLoading() {

        if (loading) {
            loading = false;

            setColor(0);
            int pixelStep = 0;
            // Rows 13 to 146 get every other pixel, shifted by one on odd rows, which gives a
            // checkerboard; the two bars of 13 rows cover rows 0 to 12 and 147 to 159 of the
            // 160-pixel height.
            for (int y = 13; y < 147; y++) {
                pixelStep = y & 0x1;
                for (int x = pixelStep; x < 128; x += 2) {
                    drawLine(x, y, x, y);
                }
            }

            fillRect(0, 0, 128, 13);
            fillRect(0, 147, 128, 13);

            checkFlagPair(1, -1);

            return;
        }

        // With no loading draw pending, the call only sleeps for 500 ms.
        sleep(500L);
    }

    public static final void pollFrame() {
        tickFrame();
    }

    public static final void updateParticles(int dt) {
        if (sparkTimer <= 0)
            return;
        // shortOffsetB trails shortOffsetA in steps of 50, so a burst is considered at most once
        // per 50 units of elapsed time, whatever dt is.
        if (sparkOriginX > sparkOriginY) {
            while (sparkOriginY < sparkOriginX)
                sparkOriginY += 50;
            if (nextRandom24() * 80 < sparkTimer)
                spawnSparks(32 + nextRandom32() % 64, 40 + nextRandom32() % 80);
        }
        sparkOriginX += dt;
        sparkTimer -= dt;
        if (sparkTimer <= 0)
            sparkOriginX = sparkOriginY = 0;
        // All 96 slots are scanned every call; a slot with negative life is skipped but keeps its
        // stale position.
        for (int i = 0; i < 96; i++) {
            sparkLife[i] -= dt;
            if (sparkLife[i] >= 0) {
                // Positions are kept in hundredths of a pixel and velocities in hundredths per
                // second, hence the / 1000 on dt and the / 100 when drawing.
                sparkX[i] += sparkVelX[i] * dt / 1000;
                sparkY[i] += sparkVelY[i] * dt / 1000;
                // Damping is applied once per call, not per millisecond, so the slow-down depends
                // on frame rate.
                sparkVelX[i] = (short) ((sparkVelX[i] * 95) / 100);
                sparkVelY[i] = (short) ((sparkVelY[i] * 95) / 100);
                setColor(blendColor(colorPalette[i % colorPalette.length], sparkLife[i] / 20, 35));
                int particleCenterX = sparkX[i] / 100;
                int particleCenterY = sparkY[i] / 100;
                // Radius grows with remaining life in steps of 64 ms, scaled by 128/176; for
                // example life 704 gives 1 + 11 * 128 / 176 = 9, drawn as an 18-pixel box.
                int particleRadius = 1 + (sparkLife[i] >> 6) * 128 / 176;
                fillArc(particleCenterX, particleCenterY, particleRadius + particleRadius, particleRadius + particleRadius, 0,
                        360);
            }
        }
    }

    /**
     * Each channel moves from white toward the given color: amount 0 gives white and amount equal
     * to particleSize gives the color itself. For example, 0xFF0000 with amount 7 and size 35
     * gives green and blue of 255 - 7 * 255 / 35 = 204, so 0xFFCCCC. The & 255 keeps each channel
     * in a byte, so an amount above particleSize wraps instead of clamping.
     */
    public static final int blendColor(int color, int amount, int particleSize) {
        return ((255 - amount * (255 - (color >> 16 & 255)) / particleSize & 255) << 16)
                + ((255 - amount * (255 - (color >> 8 & 255)) / particleSize & 255) << 8)
                + (255 - amount * (255 - (color & 255)) / particleSize & 255);
    }

    public static final void drawSparkles() {
        long time = elapsedTime;
        int initialUpdate = (int) (timeMillis() >> 7);
        // The seed changes only every 128 ms, so consecutive frames in the same window draw the
        // same weather and it flickers at that rate.
        setSeed(initialUpdate);
        setColor(13421772);
        // The mask gives 0..7, so the count runs from -5 to 2: at most two lines, and none for six
        // of the eight values.
        int rainRows = (nextRandom32() >> 4 & 7) - 5;
        for (int i = 0; i < rainRows;) {
            int x = nextRandom32() % 128;
            drawLine(x, 0, x, 160);
            i++;
        }
        // Runs from -2 to 1, so at most one flake is drawn.
        int snowParticles = (nextRandom24() & 3) - 2;
        for (int i = 0; i < snowParticles;) {
            fillArc(nextRandom32() % 128, nextRandom32() % 160, 5, 5, 0, 360);
            i++;
        }
        // Runs from -3 to 4 bolts.
        int thunderBolts = (nextRandom24() & 7) - 3;
        for (int i = 0; i < thunderBolts;) {
            int x1 = nextRandom32() % 128;
            int y1 = nextRandom32() % 160;
            drawLine(x1, y1, x1 + nextRandom24() % 10, y1 + nextRandom24() % 10);
            i++;
        }
        // elapsedTime is put back to its value from before the seeded draws.
        elapsedTime = time;
    }

    public static final void drawLightning(int x1, int y1, int x2, int y2) {
        // Integer division can leave the last step short, so the seventh point is pinned to the
        // end point below.
        int ax = (x2 - x1) / 7;
        int ay = (y2 - y1) / 7;
        // Two passes over independently jittered paths: grey first, then a bluish copy on top.
        for (int i = 0; i < 2;) {
            int prevPointX = x1;
            int prevPointY = y1;
            // Java's % keeps the sign of randomInt, so the brightness, and the jitter below, are
            // only bounded as shown when randomInt is non-negative.
            int dashLength = 111 + nextRandom24() % (255 - 115);
            if (i == 0)
                setColorRgb(dashLength, dashLength, dashLength);
            else
                setColorRgb(dashLength, dashLength, 255);
            for (int pointNumber = 1; pointNumber <= 7;) {
                int offsetPrevPointX = prevPointX;
                int offsetPrevPointY = prevPointY;
                prevPointX = x1 + pointNumber * ax + nextRandom24() % 10 - 5;
                prevPointY = y1 + pointNumber * ay + nextRandom24() % 10 - 5;
                if (pointNumber == 7) {
                    prevPointX = x2;
                    prevPointY = y2;
                }
                drawLine(offsetPrevPointX, offsetPrevPointY, prevPointX, prevPointY);
                pointNumber++;
            }
            i++;
        }
    }

    public static final void renderFrame2() {
        drawPanel(128, 160);
        if (textLevel > 0) {
            drawTextBlock(14, 14, textLevel);
        }
        if (animSetId >= 30)
            drawSparkles();
        // fadeLevel climbs each frame up to creditsDisplayed; once the key is pressed it falls
        // back, and the transition starts when it reaches zero.
        if (!textClosing && 1 == resolveFlag(1, -1, true))
            textClosing = true;
        if (textClosing) {
            if (textLevel <= 0)
                startTransition(score, 0, 5);
            textLevel--;
        } else if (textLevel < creditsDisplayed)
            textLevel++;
        renderFrame();
    }

    public static final void drawPanel(int panelWidth, int panelHeight) {
        setColor(789516);
        // The panel is centered on the 128x160 screen. With a full-screen panel the corner pieces
        // sit 3 pixels in from every edge: left at 3, right at 97 to 125, bottom at 129 to 157.
        int panelX = (128 - panelWidth) / 2;
        int panelY = (160 - panelHeight) / 2;
        setClip(0, 0, 128, 160);
        fillRect(panelX, panelY, panelWidth, panelHeight);
        int leftEdgeX = 3 + panelX;
        int topEdgeY = 3 + panelY;
        // Each clip stops at the screen center (64, 80) so the four 28x28 corner pieces never
        // overlap each other.
        setClip(leftEdgeX, topEdgeY, 64 - leftEdgeX, 80 - topEdgeY);
        drawImage(hudImage, leftEdgeX, topEdgeY, 0);
        int rightEdgeX = 97 - panelX;
        int seamY = 80;
        setClip(64, topEdgeY, rightEdgeX - 64 + 28, seamY - topEdgeY);
        // Transform 2 mirrors the corner for the top right; 1 and 3 below give the two bottom
        // corners from the same region.
        graphics2.drawRegion(hudImage, 0, 0, 28, 28, 2, rightEdgeX, topEdgeY, 0);

        int bottomPanelTopY = 129 - panelY;
        setClip(leftEdgeX, seamY, 64 - leftEdgeX, bottomPanelTopY - seamY + 28);
        graphics2.drawRegion(hudImage, 0, 0, 28, 28, 1, leftEdgeX, bottomPanelTopY, 0);
        setClip(64, seamY, rightEdgeX - 64 + 28, bottomPanelTopY - seamY + 28);
        graphics2.drawRegion(hudImage, 0, 0, 28, 28, 3, rightEdgeX, bottomPanelTopY, 0);
        setClip(0, 0, 128, 160);
    }

    public static final void loadIcon() {
        if (hudImage == null)
            hudImage = loadImageWithKey((short) -9313, (short) 5708);
    }

    public static final void releaseIcon() {
        hudImage = null;
    }

    public static final void showMessage(int index) {
        textClosing = false;
        textLevel = 0;
        // index is masked to its low byte, so it always selects one of 256 dialog entries.
        startDialog(animOffsets[animSetId], dialogIds[animSetId][index & 255], 0, 100, 132, 16777215, 0);
    }

    public static final void refreshTimer() {
        releaseDialog();
    }

    public static final void drawIntro() {
        int deltaTime = (int) (timeMillis() - introStartTime);
        // -1 is the start sentinel, so the first caption is shown on the very first frame; after
        // that a new caption every 4500 ms.
        if (introStartTime == -1L || deltaTime > 4500) {
            deltaTime = 0;
            introStartTime = timeMillis();
            if (hitCount < introFrames.length)
                startDialog(24, introFrames[hitCount], 0, 115, 160, 0, 16777215);
            // hitCount keeps counting past the last caption; that is what lets the prompt below
            // stay up.
            hitCount++;
        }
        int topColor = 49151;
        int bottomColor = 11075409;
        setColor(topColor);
        fillRect(0, 0, 128, 80);
        setColor(bottomColor);
        fillRect(0, 80, 128, 80);
        int introAnimationSpeed = 5;
        int introBackgroundSpeed = 6;

        // The two layers turn in opposite directions: one degree per 32 ms for the first, one per
        // 64 ms for the second.
        int introAnimationTimer = (int) ((timeMillis() >> introAnimationSpeed) % 360L);
        drawCommands(collisionMap2, 0, 0, 77451, introAnimationTimer, 1);
        int introBackgroundTimer = (int) ((timeMillis() >> introBackgroundSpeed) % 360L);
        drawCommands(collisionMap2, 0, 0, 77451, 359 - introBackgroundTimer, -1);
        drawCommands(introMask, 64, 0, 78196, 0, 1);
        // The prompt shows 1000 ms into each caption, and permanently once all captions have been
        // shown.
        if (deltaTime > 1000 || hitCount >= introFrames.length)
            drawTextBlock(6, 0, 9999);
        if (1 == resolveFlag(1, -1, true)) {
            redrawNeeded = true;
            queueScreen(3, 4);
        }
        renderFrame();
    }

    public static final void loadLevel(int screenNumber) {
        collisionMap2 = readBytesById((short) 14270);
        introMask = readBytesById((short) 14802);
        hitCount = 0;
        // Resetting hitCount and the sentinel restarts the caption sequence from the first
        // caption.
        introStartTime = -1L;
        startMenuMusic();
        selectFont(0);
    }

    public static final void unloadAssets() {
        TextManager.unloadGroup(24);
        introMask = null;
        collisionMap2 = null;
        setMusic(-1);
    }

    public static final void drawHeader() {
        if (lastAction >= 0) {

            resetPick();
            drawHud();
            int cursorY = 26;
            if (cursor != 0)
                cursorY = 133;
            int cursorYOffset = cursorY;
            Image cursorSprite;
            // The cursor alternates between images 0 and 1 every 500 ms and is centered
            // horizontally.
            drawImage(cursorSprite = cursorImages[(int) (timeMillis() / 500L & 1L)], (128 - cursorSprite.getWidth()) >> 1,
                    cursorYOffset, 0);
            if (cursor != 0) {
                int belowY = cursorYOffset + cursorSprite.getHeight();
                // Image 2 is drawn 2 pixels below the bottom cursor, and only when cursor is
                // non-zero.
                drawImage(cursorSprite = cursorImages[2], (128 - cursorSprite.getWidth()) >> 1,
                        belowY + 2, 0);
            }
            handlePauseInput();
        } else {
            drawHud();
            handleMenuInput();
        }
        renderFrame();
    }

    public static final void drawHud() {
        // Must run first: every later step uses the elapsedTicks measured here.
        updateTimer();

        updateCursorMove();
        advanceAnimations(elapsedTicks);
        handleActionIfEnabled(elapsedTicks);
        followCamera();
        releaseBuffers();

        updateAllSorted();

        updateFade(elapsedTicks);
        updateGame(elapsedTicks);
        updateAllUnsorted();
        advanceEffectClock(elapsedTicks);
        drawEmitters(viewX, viewY);
        drawLinks();
        updateParticles(elapsedTicks);
        updateCurtain(elapsedTicks);
    }

    public static final void handlePauseInput() {
        setCameraTarget(lastAction);

        int menuResult = checkFlagPair(1, 0);

        if (isPressed(8) && menuCol > 0)
            playScript(menuCol, -1);

        if (isPressed(16) && menuRow > 0)
            playScript(menuRow, -1);

        if (isPressed(64) && cursor > 0)
            playScript(cursor, -1);

        // Result 1 plays the menuHeight script; result 0 leaves the menu.
        if (1 == menuResult && menuHeight > 0)
            playScript(menuHeight, -1);

        if (0 == menuResult) {
            gameOver2 = true;
            changeScene(3, 6, false, 0);
        }
    }

    public static final void handleMenuInput() {
        setCameraTarget(-2);

        int menuResult = -1;

        drawCursor();
        pollKeys();

        // blinkRate 1 forces the menu result to 1.
        if (cursorFrameIndex == 1)
            menuResult = 1;

        if (checkCombo()) {
            setLatched(21, true);
            startPath(new short[] { 31 }, 0);
        }

        if (0 == checkFlagPair(menuResult, 0)) {
            gameOver2 = true;
            changeScene(3, 6, false, 0);
        }
    }

    public static final void startGame(int easeQuad) {
        gameRunning = true;

        // With score 6 and an ordinary start, only the cursor is reset and the flags below are
        // left as they were.
        if (score == 6 && easeQuad != -1) {
            moveCursor(0, 0);
            return;
        }

        if (easeQuad == -1) {
            setTileType(animSetId);
            setRoomImage(TextManager.getText(animIndices[animSetId], null));
            reloadSprites();
            setRoomImage(null);
            loadImages2();
        }

        gameOver2 = false;
        // Loading above can take long; the timer is resynced after it so the first frame does not
        // see a huge delta.
        syncTimer();
        helpVisible = false;
    }

    public static final void setPaused(boolean status) {
        if (status)
            pauseGame();
        gameOver2 = false;
    }

    public static final void pollKeys() {
        // helpVisible is cleared on the frame where the last of the keys in mask 2040 is released,
        // not while they are held.
        if (helpVisible && (keysPrevious & 2040) > 0 && (keysHeld & 2040) == 0)
            helpVisible = false;

        int h = 0;
        int v = 0;

        // When opposite directions are held together, the first test wins.
        if (isHeld(648))
            h = -1;
        else if (isHeld(1296))
            h = 1;
        if (isHeld(416))
            v = 1;
        else if (isHeld(1600))
            v = -1;

        if ((h != 0 || v != 0) && !helpVisible)
            helpVisible = moveCursor(h, v);

        if (isPressed(1)) {
            if (activateHovered()) {
                int i;
                playScript(getTileY(i = hoveredIndex), i);
            }
        }
    }

    public static final void updateTimer() {
        long ticks;
        elapsedTicks = (int) ((ticks = getElapsedMillis()) - frameStartTime);
        // elapsedTicks is shifted into 16.16 fixed point before being scaled.
        friction = mulFixed(elapsedTicks << 16, 65);
        frameStartTime = ticks;
    }

    public static final void syncTimer() {
        // Moves the baseline to now, so the next frame's delta does not include time spent loading
        // or paused.
        frameStartTime = getElapsedMillis();
    }

    public static final void reloadSprites() {
        // Collected before loading to free the old room, and after to drop loading temporaries.
        collectGarbage();
        loadRoom(animSetId);
        collectGarbage();
    }

    public static final void pauseGame() {
        unloadRoom();
        collectGarbage();
    }

    public static final void updateTransition() {

        // After saveLoaded, everything the current stage should already show is redrawn in a
        // single frame.
        if (saveLoaded) {
            if (lastCamX >= 140) {
                drawFadeMid();
                drawLogo();
            } else if (lastCamX > 100) {
                drawFadeMid();
            } else if (lastCamX > 1) {
                drawFadeIn();
            }
            saveLoaded = false;
        }
        if (lastCamX == 1)
            drawFadeIn();
        else if (lastCamX == 100)
            drawFadeMid();
        else if (lastCamX == 140)
            drawLogo();

        // Between 101 and 139 a release skips ahead to the logo stage (139, so the step below
        // lands on 140 and the next call draws the logo); past 140 it jumps past 210, so the
        // screen switches at once.
        if (isReleased(1)) {
            if (lastCamX > 100 && lastCamX < 140) {
                lastCamX = 139;
            } else if (lastCamX > 140) {
                lastCamX = 211;
            }
        }

        if (lastCamX > 210) {
            queueScreen(3, 4);
        }
        lastCamX++;
        renderFrame();
        if (lastCamX > 1) {
            startMenuMusic();
        }
    }

    public static final void drawFadeIn() {
        setColor(5592405);
        setClip(0, 0, 128, 160);
        fillRect(0, 0, 128, 160);
        int TempW = 0;
        setColor(16777215);
        drawCommands(iconsB, 64, 80, 29789, TempW, 1);
        setColorRgb(159, 215, 255);
        drawCommands(iconsA, 64, 80, 29789, TempW, 1);
    }

    public static final void drawFadeMid() {
        setColor(5592405);
        setClip(0, 0, 128, 160);
        fillRect(0, 0, 128, 160);
        drawMenuBackground(0);
    }

    public static final void drawLogo() {
        drawImage(logoImage, 4, 69, 0);
    }

    public static final void initGame(int arg) {
        gameRunning = false;
        unloadScript();
        iconsA = readBytesById((short) 17550);
        iconsB = readBytesById((short) -748);
        setLogoLoaded(true);
        initTrig();
        // Restarts the splash sequence from frame 0.
        lastCamX = 0;
        logoData = readBytesById((short) 5309);
        unloadScript();
        checkFlagPair(-1, -1);
    }

    public static final void disposeGame() {
        setLogoLoaded(false);
        iconsA = null;
        iconsB = null;
        collectGarbage();
    }

    public static final void setLogoLoaded(boolean loadLogo) {
        if (loadLogo) {
            if (logoImage == null) {
                logoImage = loadImageWithKey((short) -23150, (short) 26689);
            }
        } else {
            logoImage = null;
        }
    }

    public static final void updateScreen() {
        setLevel(activeScreen);
        if (activeScreen == 4 || activeScreen == 3)
            drawScreen(activeScreen);
        else
            drawItemList(activeScreen);

        renderFrame();

        int nextScreen;
        // The state is switched only when the screen's effects chose a different screen.
        if ((nextScreen = applyEffects(activeScreen, currentTileFrame())) != activeScreen)
            queueScreen(3, nextScreen);
    }

    public static final void changeScreen(int nextScreen) {
        // 255 acts like -1 and leaves the screen; applyEffects also stops on 255.
        if (nextScreen == -1 || nextScreen == 255) {
            queueScreen(-1, 0);
            return;
        }
        boolean needsLogo = true;
        setFlag(7, 0, headerCount > 1);
        if (fontA == null)
            fontA = new GameText();
        // Screen 0 is only reachable on the first run; later requests go to screen 3.
        if (!selectionPending && nextScreen == 0) {
            nextScreen = 3;
        }

        if (nextScreen >= 0) {
            activeScreen = nextScreen;
            switch (nextScreen) {
                case 0:
                    setCursor(0);
                    needsLogo = false;
                    break;
                case 4:
                    startMenuMusic();
                    break;
                case 5:
                case 8:
                    unloadScript();
                    needsLogo = false;
                    break;
                case 6:
                    setFlag(6, 0, gameRunning);
                    setFlag(6, 1, gameRunning && isLatched(21));
                    setFlag(6, 2, !gameRunning && isLatched(21));
                    setComboCount(0);
                    setMusic(-1);
                    if (score == 0 || score == 5 || score == 6)
                        setCursor(0);
                    needsLogo = false;
                    break;
            }
        }
        if (needsLogo) {
            setLogoLoaded(true);
            initTrig();
        }
        TextManager.loadGroup(2);
        selectFont(0);
        // The result is discarded here; updateScreen is where a changed screen leads to a state
        // switch.
        applyEffects(activeScreen, getLayerFirst(activeScreen));
        // The soft-key labels of the page left are not drawn over the new one, which clears the
        // screen only once.
        checkFlagPair(-1, -1);
        redrawNeeded = true;
    }

    public static final void updateSoundState() {
        boolean releaseLogo = true;
        // On these screens the logo is released only when lives is 0, 1 or 6; any other value
        // keeps it.
        if (activeScreen == 6 || activeScreen == 7 || activeScreen == 9 || activeScreen == 8 || activeScreen == 5) {
            if (lives != 0 && lives != 1 && lives != 6)
                releaseLogo = false;
            else {
                if (lives == 1 && (fadeTargetX == 0 || fadeTargetX == 6))
                    exitMenu(0);
                TextManager.unloadGroup(2);
            }
        } else if (activeScreen == 4)
            loading2 = true;
        else if (lives == 2)
            loading2 = true;
        if (releaseLogo)
            setLogoLoaded(false);
        applyEffects(activeScreen, getLayerSecond(activeScreen));
        redrawNeeded = true;
    }

    public static final void drawScreen(int currentActivity) {
        if (isScreenVisited())
            return;
        int imageIndex = countFlagsAtCursor();
        int spriteHeight;
        // Screen 3 centers its text vertically; the others place it near the bottom, half a font
        // height above 149.
        if (currentActivity != 3)
            spriteHeight = 149 - TextManager.fontHeight() / 2;
        else
            spriteHeight = 80;
        // The background is cleared only once per redrawNeeded, not every frame.
        if (redrawNeeded) {
            redrawNeeded = false;
            setColor(5592405);
            fillRect(0, 0, 128, 160);
            if (currentActivity != 3)
                drawMenuBackground(0);
        }
        if (currentActivity != 3) {
            setColor(0);
            int spriteWidth;
            spriteWidth = TextManager.textWidth(getText(imageIndex, fontA));
            int textHeight = TextManager.fontHeight();
            // Subtraction binds tighter than the shift, so this is (128 - spriteWidth) / 2.
            int spriteX = 128 - spriteWidth >> 1;
            int spriteY = textHeight << 1;
            // The black strip is two font heights tall, starting one font height above the text
            // position.
            fillRect(spriteX, spriteHeight - textHeight, spriteWidth + 1, spriteY);
            drawLogo();
        }
        GameText toDraw = getText(imageIndex, fontA);
        // Screen 4 blinks its text, showing it for 512 ms and hiding it for 512 ms.
        if (currentActivity != 4 || (timeMillis() & 512L) > 0L) {
            TextManager.drawText(toDraw, 64, spriteHeight, 64 | 1);
        }
    }

    public static final void drawMenuBackground(int arg) {
        lastCamZ++;
        drawLogo(0, arg);
    }

    /**
     * Commands run in order and each may change the layer; a null list leaves it unchanged.
     */
    public static final int applyEffects(int currentLayer, int[] effects) {
        if (effects == null) {
            return currentLayer;
        }
        int i = 0;
        int effect = -1;

        do {
            if (i >= effects.length || currentLayer == 255) {
                break;
            }

            effect = extractRed(effects[i]);
            int aux1 = extractGreen(effects[i]);
            int aux2 = mirrorSignedByte(effects[i]);
            currentLayer = handleCommand(currentLayer, effect, aux1, aux2);
            i++;
        } while (true);

        return currentLayer;
    }

    public static final int handleCommand(int currentLayer, int effect, int aux1, int aux2) {
        // Effect 1 jumps to layer aux1 and returns it directly.
        if (effect == 1) {
            switch (aux1) {
                case 4:
                    if (gameOver2) {
                        exitMenu(1);
                        setPaused(true);
                    }
                    break;
            }

            return aux1;
        }

        if(effect == 2) {
            switch(aux1) {
                                
                case 0:
                    // aux2 0 toggles, 1 switches off only if on, and -1 switches on only if off.
                    if(aux2 == 0 || aux2 == 1 && soundEnabled || aux2 == -1 && !soundEnabled) {
                        soundEnabled = !soundEnabled;
                    }                                        

                    // soundEnabled is true while stopAll and updateSounds run and is left false
                    // only after them.
                    if (!soundEnabled) {
                        soundEnabled = true;
                        stopAll();
                        updateSounds();
                        soundEnabled = false;
                    } else {
                        playPling();
                    }

                    break;

                case 1:
                    // Same aux2 rules as above; state is saved only when the flag actually
                    // changes.
                    if(aux2 == 0 || aux2 == 1 && exiting || aux2 == -1 && !exiting) {
                        exiting = !exiting;
                        saveState();
                    }                    
                    break;
            }
        }

        if(effect == 0) {
            
            switch(aux1) {
                case 0:
                                    
                    queueScreen(4, currentLayer);
                    
                    if(aux2 == 8) {
                        panelX = 3;
                        panelY = 27;
                    }
                    
                    if(aux2 == 7) {
                        panelX = 4;
                        panelY = 28;
                    }                    
                    break;
                                    
                case 1:
                    changeScene(6, 0, true, 1);
                    break;
                                    
                case 2:
                    setMusic(-1);
                    setLatched(20, false);
                                    
                    // Without a latched game, or when idle, this starts level type 0 or the
                    // default instead of resuming.
                    if (isModeIdle() || !isLatched(21)) {
                        animSetId = (isModeIdle()) ? (byte) 0 : savedLevelType;
                        changeScene(0, -1, true, 3);
                        break;
                    }
                    
                    int i = 0;
                    
                    if(aux2 == 5 && gameOver2) {
                        exitMenu(2);
                        setPaused(true);
                    }
                    
                    if(currentLayer == 4) {
                        i = 3;
                    } else {
                        i = 1;
                    }
                    
                    changeScene(5, 0, true, i);
                    
                    break;
                                    
                case 3:
                    changeScene(2, 0, false, -1);
                    break;

                case 4:
                    queueScreen(-1, 0);
                    break;

                case 7:
                    resetInput();
                    saveState();
                    break;

                case 11:
                    soundEnabled = true;
                    break;

                case 12:
                    // The slot is stored only when it changes or on the first run; firstRun is
                    // cleared either way.
                    if(aux2 != TextManager.getLanguage() || selectionPending) {
                        selectionPending = false;
                        setSavedIndex(aux2);
                        saveState();
                    }
                    
                    selectionPending = false;
                    break;

                case 13:
                    changeScene(8, 0, true, 1);
                    break;
            }
        }
        
        return currentLayer;
    }

    public static final void updateCurrentScene() {
        // Each step checks overlayActive separately, so an overlay set part-way through stops the
        // remaining steps of this frame.
        if (!overlayActive)
            moreGamesScreen.update();
        if (!overlayActive)
            moreGamesScreen.paint(graphics2);

        // When the scene stops running, control returns to screen 6.
        if (!overlayActive && !moreGamesScreen.running)
            changeScene(3, 6, true, 1);
        if (!overlayActive)
            renderFrame();
    }

    public static final void onEvent(int event) {
        // Keys reach the scene only on screen 8 while not paused and with no overlay.
        if (currentScreen != 8 || paused || overlayActive)
            return;
        if (moreGamesScreen.handleKey(event) == 1) {

            moreGamesReady = moreGamesScreen.isReady();
            setFlag(6, 6, moreGamesReady);
        }

    }

    // ---- Story latches: bit n of charCount, the third int of the save record
    public static final boolean isLatched(int n) {
        return (charCount >>> n & 1) != 0;
    }

    public static final void setLatched(int n, boolean on) {
        if (on) {
            charCount |= 1 << n;
        } else {
            charCount &= ~(1 << n);
        }
    }

    /**
     * No room to resume: a new game starts in room 0.
     */
    public static final boolean isModeIdle() {
        return savedLevelType < 0;
    }

    /**
     * Forgets the progress (regions, latches, resume room); the language and options stay.
     */
    public static final void resetInput() {
        pickupCount = 0;
        heldBits = 0;
        charCount = 0;
        savedLevelType = -1;
        defaultLevelType = 0;
        defaultState = 0;
    }

    public static final void exitMenu(int reason) {
        menuExitReason = reason;
    }

    public static final void setModeParam(int index, byte value) {
        modeParams[index] = value;
    }

    /**
     * Map entry with flag 2: the room just left (animSetId) is marked done, and an exit target
     * recorded by script opcode 31 (modeParams[2]) becomes the room entered at once.
     */
    public static final void cycleMode(int flags) {
        byte target = modeParams[2];
        modeParams[2] = 0;
        defaultLevelType = animSetId;
        if (animSetId >= 0 && animSetId < 30) {
            pickupCount |= 1 << animSetId;
        }
        directEntry = target > 0;
        if (directEntry) {
            animSetId = target;
            if (target < 30) {
                heldBits |= 1 << target;
            }
        }
    }

    public static final boolean isEnabled() {
        return directEntry;
    }

    /**
     * Map cheat: every region reachable.
     */
    public static final void setAllInputs() {
        heldBits = -1;
    }

    /**
     * True once the keys of blinkPattern were pressed in order; any other key starts over.
     */
    public static final boolean checkCombo() {
        int pressed = keysHeld & ~keysPrevious;
        if (pressed == 0) {
            return false;
        }
        if (pressed == blinkPattern[blinkIndex]) {
            if (++blinkIndex == blinkPattern.length) {
                blinkIndex = 0;
                return true;
            }
        } else {
            blinkIndex = pressed == blinkPattern[0] ? 1 : 0;
        }
        return false;
    }

    // ---- Trigonometry: tables scaled by 1024, whole degrees 0..359
    // round(1024 * sin(d)) for d = 0..90
    private static final short[] SINQ = {0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265,
            282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602,
            616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859,
            868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002,
            1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};

    public static final void initTrig() {
        if (cosTable != null) {
            return;
        }
        sinTable = new short[360];
        cosTable = new short[360];
        for (int a = 0; a < 360; a++) {
            sinTable[a] = (short) (a <= 90 ? SINQ[a] : a <= 180 ? SINQ[180 - a] : a <= 270 ? -SINQ[a - 180] : -SINQ[360 - a]);
        }
        for (int a = 0; a < 360; a++) {
            cosTable[a] = sinTable[(a + 90) % 360];
        }
    }

    public static final int sinDegrees(int deg) {
        return sinTable[(deg % 360 + 360) % 360];
    }

    public static final int cosDegrees(int deg) {
        return cosTable[(deg % 360 + 360) % 360];
    }

    // A positive angle turns clockwise on the y-down screen.
    public static final int rotateX(short x, short y, int deg) {
        return (x * cosDegrees(deg) - y * sinDegrees(deg)) >> 10;
    }

    public static final int rotateY(short x, short y, int deg) {
        return (x * sinDegrees(deg) + y * cosDegrees(deg)) >> 10;
    }

    /**
     * Direction from body `from` to body `to` (world y up) in degrees, turned by 90 toward the
     * facing. The first-quadrant angle is found by searching the tables.
     */
    public static final int angleBetweenPoints(int from, int to) {
        long dx = entityX[to] - entityX[from], dy = entityY[to] - entityY[from];
        long ax = Math.abs(dx), ay = Math.abs(dy);
        int best = 90;
        for (int a = 0; a <= 90; a++) {
            long cross = ax * sinTable[a] - ay * cosTable[a];
            if (cross >= 0) {
                best = (a > 0 && -(ax * sinTable[a - 1] - ay * cosTable[a - 1]) < cross) ? a - 1 : a;
                break;
            }
        }
        int t = dx >= 0 ? (dy >= 0 ? best : 360 - best) : (dy >= 0 ? 180 - best : 180 + best);
        return (t + 90 * direction + 720) % 360;
    }

    /**
     * Draws a vector command list: u8 count, then per command an opcode and signed byte operands
     * (0 colour r,g,b; 1 disc x,y,r; 2 triangle; 3 quad; 4 line; 5 three ignored bytes). Data
     * (x,y) lands at (cx,cy) turned by angle degrees, scaled by scale/65536 and mirrored by flip.
     */
    public static final void drawCommands(byte[] d, int cx, int cy, int scale, int angle, int flip) {
        if (d == null || d.length < 1 || scale <= 0) {
            return;
        }
        initTrig();
        int c = cosDegrees(angle), s = sinDegrees(angle);
        int n = d[0] & 0xFF, pos = 1;
        int[] px = new int[4], py = new int[4];
        for (int k = 0; k < n && pos < d.length; k++) {
            int op = d[pos], points;
            switch (op) {
                case 0:
                    setColorRgb(d[pos + 1] & 0xFF, d[pos + 2] & 0xFF, d[pos + 3] & 0xFF);
                    pos += 4;
                    continue;
                case 1: points = 1; break;
                case 2: points = 3; break;
                case 3: points = 4; break;
                case 4: points = 2; break;
                case 5:
                    pos += 4;
                    continue;
                default:
                    return;
            }
            for (int p = 0; p < points; p++) {
                int x = d[pos + 1 + 2 * p], y = d[pos + 2 + 2 * p];
                px[p] = cx + flip * (int) (((long) (x * c - y * s) * scale) >> 26);
                py[p] = cy + (int) (((long) (x * s + y * c) * scale) >> 26);
            }
            switch (op) {
                case 1:
                    int size = (int) (((long) (d[pos + 3] << 1) * scale) >> 16);
                    if (size > 0) {
                        fillArc(px[0] - (size >> 1), py[0] - (size >> 1), size, size, 0, 360);
                    }
                    pos += 4;
                    break;
                case 2:
                    fillTriangle(px[0], py[0], px[1], py[1], px[2], py[2]);
                    pos += 7;
                    break;
                case 3:
                    fillTriangle(px[0], py[0], px[1], py[1], px[2], py[2]);
                    fillTriangle(px[0], py[0], px[2], py[2], px[3], py[3]);
                    pos += 9;
                    break;
                default:
                    drawLine(px[0], py[0], px[1], py[1]);
                    pos += 5;
                    break;
            }
        }
    }

    // ---- Sprite sheet (sprites.bin, docs/FORMATS.md): frame offsets, animation rows, itbin_<f> frame images
    public static final void loadSpriteSheet(boolean room) {
        short[] sheet = readShortArrayByName("sprites.bin");
        int frames = sheet[0], pos = 1;
        frameOffsets = new byte[frames << 1];
        for (int f = 0; f < frames << 1; f++) {
            frameOffsets[f] = (byte) sheet[pos++];
        }
        animations = new short[sheet[pos++]][];
        for (int a = 0; a < animations.length; a++) {
            short[] row = animations[a] = new short[sheet[pos++]];
            for (int k = 0; k < row.length; k++) {
                row[k] = sheet[pos++];
            }
        }
        // Frame images and the image records of the room share the itbin_<n> numbering.
        int size = frames;
        for (int i = 3; i < roomData.length; i += 3) {
            if (roomData[i] == -2) {
                i += 2;
            } else if (roomData[i] >= size) {
                size = roomData[i] + 1;
            }
        }
        frameImages = new Image[size];
    }

    /**
     * Loads the frame images of every unit state drawn from the sheet and of the cursor, sets
     * each unit's first-frame offset, then sets up the cursor.
     */
    public static final void loadFrameTable() {
        itemShiftX = new byte[itemCount];
        itemShiftY = new byte[itemCount];
        for (int s = 0; s < itemCount << 2; s++) {
            if (stateSprite[s] >= 0 && stateSprite[s] < 253) {
                short[] row = animations[stateSprite[s]];
                for (int k = 5; k < row.length; k++) {
                    loadFrameImage(row[k]);
                }
                if ((s & 3) == 0) {
                    itemShiftX[s >> 2] = (byte) getFrameOffsetX(stateSprite[s], 0);
                    itemShiftY[s >> 2] = (byte) getFrameOffsetY(stateSprite[s], 0);
                }
            }
        }
        for (int n = 0; n < cursorFrames.length; n++) {
            loadFrameImage(animations[cursorFrames[n]][5]);
        }
        initCursor();
    }

    private static void loadFrameImage(int f) {
        if (frameImages[f] == null) {
            frameImages[f] = loadImagePair("itbin_" + f + ".pim", "itbin_" + f + ".ppl");
        }
    }

    public static final void releaseAssets(boolean room) {
        animations = null;
        frameOffsets = null;
        frameImages = null;
    }

    public static final void releaseItemImages() {
        frameImages = null;
        itemShiftX = null;
        itemShiftY = null;
    }

    public static final int getFrameOffsetX(int anim, int n) {
        return frameOffsets[animations[anim][5 + n] << 1];
    }

    public static final int getFrameOffsetY(int anim, int n) {
        return frameOffsets[(animations[anim][5 + n] << 1) + 1];
    }

    /**
     * Draws the first frame of an animation row at a room pixel position.
     */
    public static final void drawSprite(int anim, int x, int y) {
        int f = animations[anim][5];
        drawImage(frameImages[f], x + frameOffsets[f << 1] - scrollX, y + frameOffsets[(f << 1) + 1] - scrollY, 0);
    }

    /**
     * Draws the carried item at a screen position; links bound to it end there too.
     */
    public static final void drawSpriteAbs(int item, int x, int y) {
        bgOffset = x;
        clipY2 = y;
        int code = stateSprite[(item << 2) + itemState[item]];
        if (code >= 0 && code < 253) {
            int f = animations[code][5];
            drawImage(frameImages[f], x + frameOffsets[f << 1], y + frameOffsets[(f << 1) + 1], 0);
        }
    }

    /**
     * Draws a unit in its current state: a sheet frame, nothing for a plain hot spot (253), or
     * the figure track drawn on the unit's spot (254, 255).
     */
    public static final void drawSpriteAt(int id) {
        int slot = (id << 2) + itemState[id];
        int code = stateSprite[slot];
        if (code < 0 || code == 253) {
            return;
        }
        if (code > 253) {
            updateTrackOverlay(code, id);
            return;
        }
        int f = animations[code][5 + stateFrame[slot]];
        itemShiftX[id] = frameOffsets[f << 1];
        itemShiftY[id] = frameOffsets[(f << 1) + 1];
        drawImage(frameImages[f], itemScreenX[id] - scrollX + itemShiftX[id], itemScreenY[id] - scrollY + itemShiftY[id], 0);
    }

    /**
     * After a language change: the cached region title and the menu screen are made again.
     */
    public static final void refreshTexts() {
        lastLevel = -1;
        fontB = null;
        redrawNeeded = true;
    }

    /**
     * Prepares a text box: the text `textId` of group `group` wrapped to `width` in font `font`.
     * A group the dialog had to load is freed again by the next dialog or releaseDialog. The two
     * colours are the text colour and its edge; the bitmap fonts keep their own colours.
     */
    public static final void startDialog(int group, int textId, int font, int width, int height, int textColor, int edgeColor) {
        if (dlgGroup >= 0 && dlgGroup != group) {
            TextManager.unloadGroup(dlgGroup);
            dlgGroup = -1;
        }
        if (!TextManager.isGroupLoaded(group)) {
            TextManager.loadGroup(group);
            dlgGroup = group;
        }
        dlgText = TextManager.getText(textId, dlgText);
        Object old = TextManager.getFont();
        selectFont(font);
        dlgLayout = TextManager.buildLayout(dlgText, dlgLayout, width, (short) '|');
        TextManager.setFont(old);
        dlgFont = font;
        dlgW = width;
        dlgH = height;
        creditsDisplayed = dlgText.length();
    }

    /**
     * Draws the prepared text in its box at (x, y), lines centred, the block centred when it
     * fits; at most maxChars characters show (9999: all).
     */
    public static final void drawTextBlock(int x, int y, int maxChars) {
        if (dlgText == null) {
            return;
        }
        Object old = TextManager.getFont();
        selectFont(dlgFont);
        setClip(x, y, dlgW, dlgH);
        int height = dlgLayout[0] * TextManager.fontHeight();
        if (height <= dlgH) {
            y += (dlgH - height) >> 1;
        }
        TextManager.drawLayout(dlgText, dlgLayout, 1, dlgLayout[0], x + (dlgW >> 1), y, 1 | 16, maxChars);
        setClip(0, 0, 128, 160);
        TextManager.setFont(old);
    }

    public static final void releaseDialog() {
        dlgText = null;
        dlgLayout = null;
        creditsDisplayed = 0;
        if (dlgGroup >= 0) {
            TextManager.unloadGroup(dlgGroup);
            dlgGroup = -1;
        }
    }

    /**
     * A menu page: the title, then the enabled entries, the one under the cursor marked; the
     * list scrolls to keep the cursor in view above the soft keys.
     */
    public static final void drawItemList(int layer) {
        // While a transition opens (musicEnabled false) its bars shrink, so the page is redrawn
        // under them every frame.
        if (redrawNeeded || !musicEnabled) {
            redrawNeeded = false;
            setColor(5592405);
            fillRect(0, 0, 128, 160);
            drawMenuBackground(0);
        }
        int lineHeight = TextManager.fontHeight(), y = 4 + lineHeight;
        GameText title = getLevelText(fontA);
        if (title != null) {
            setColor(0);
            fillRect(0, y - lineHeight, 128, lineHeight + 2);
            TextManager.drawText(title, 64, y, 64 | 1);
            y += lineHeight + 6;
        }
        int count = countAllFlags(), cursor = countFlagsAtCursor();
        int rowHeight = lineHeight + 4, rows = Math.max(1, (140 - y) / rowHeight);
        int first = Math.max(0, Math.min(cursor - rows / 2, count - rows));
        for (int i = first; i < count && i < first + rows; i++, y += rowHeight) {
            setColor(i == cursor ? 0x787878 : 0);
            fillRect(0, y - lineHeight - 1, 128, rowHeight);
            // The language pages name each language as hdr does; their entries carry no text key.
            TextManager.drawText(layer < 2 ? TextManager.readText(i, 1, fontA) : getText(i, fontA), 64, y, 64 | 1);
        }
    }
}
