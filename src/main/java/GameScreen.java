import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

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

    private static int soundState;
    private static int currentSound;
    private static int nextSound;
    private static int soundLoopCount;
    private static long soundStartTime;
    private static int[] soundPriorities;
    private static boolean[] soundLoaded;
    private static boolean[] soundLooping;
    private static boolean[] soundPending;
    private static int[] soundDurations;
    private static int[] soundVolumes;
    private static String[] soundFiles;
    private static int soundCount;
    private static Player[] players;
    private static Player[] musicPlayers;
    public static DataInputStream resourceStream = null;
    public static int resourceOffset;
    public static boolean resourceOpen = false;
    public static int openPackIndex = -1;
    public static int openEntryIndex = -1;
    public static short[] entryIds;
    public static byte[] entryFlags;
    public static int[] entryOffsets;
    public static byte[] readBuffer;
    public static int[] entrySizes;
    public static int entryCount;
    /**
     * 4129 is 0x1021, the CRC-16-CCITT generator polynomial.
     */
    private static int crcPolynomial = 4129;
    /**
     * There is one precomputed entry for each possible byte value.
     */
    private static int[] crcTable = new int[256];
    public static int mapWidth;
    public static int mapHeight;
    public static int mapLayerCount;
    public static int[][][] tileLayers;
    public static int[][][] tileAttributes;
    public static int[][] tileAnimations;
    public static boolean[][] tileSolid;
    public static byte[][] collisionMap;
    public static byte[][] heightMap;
    public static int[] layerOffsetsX;
    public static int[] layerOffsetsY;
    public static boolean[] layerVisible;
    private static int scrollX;
    private static int scrollY;
    public static int[] layerSpeedX;
    public static int[] layerSpeedY;
    public static Image[] tileImages;
    private static byte[] tileData;
    private static int tileDataLength;
    private static int tileCols;
    private static int tileRows;
    private static byte[] tilePalette;
    public static long frameStartTime;
    public static boolean firstFrame = true;
    public static int gameState;
    public static int nextGameState = -2;
    public static int previousGameState;
    public static int stateTimer;
    public static boolean stateChanged = false;
    private static long pauseStartTime;
    private static long totalPauseTime;
    private static long elapsedTime;
    public static byte[] saveData;
    public static boolean saveDirty;
    public static int score;
    public static int highScore = 10000;
    public static boolean[] objectActive;
    public static boolean[] objectVisible;
    public static int[] objectX;
    public static int[] objectY;
    public static int[] objectType;
    public static int[] objectState;
    public static int[] objectTimer;
    public static int[] objectFrame;
    public static int[][] objectParams;
    public static int[][] objectBounds;
    public static byte[] objectFlags;
    public static byte[] objectDirections;
    public static byte[] objectLayers;
    public static boolean objectsLoaded;
    public static boolean objectsUpdated;
    public static boolean objectsSorted;
    public static int objectCount;
    public static int activeObjectCount;
    public static int playerIndex;
    public static int playerX;
    public static int playerY;
    public static int playerSpeedX;
    public static int playerSpeedY;
    public static int[] drawOrder;
    public static int[] drawDepth;
    public static short[] animFrames;
    public static short[] animDurations;
    public static short[] animOffsets;
    /**
     * The colors are 0xRRGGBB ints, the form Graphics.setColor(int) takes. For example, 16711680
     * is 0xFF0000.
     */
    public static int[] paletteColors = {16777215, 16711680, 65280, 255, 16776960, 14276889, 15132922, 9205843};
    public static int colorIndex;
    public static short animStart;
    public static short animEnd;
    public static Image backBuffer;
    public static int backBufferMode;
    public static boolean backBufferDirty;
    /**
     * The item tables are parallel, with 34 entries each. Every index with a non-zero sprite id
     * here has a non-null list in itemFrameLists, and every index with 0 has null there.
     */
    public static final int[] itemSpriteIds = {6, 7, 0, 0, 0, 0, 8, 0, 0, 10, 0, 0, 0, 0, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 19, 20, 21, 22};
    public static final int[][] itemFrameLists = {{57, 58, 59},
            {60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84}, null,
            null, null, null, {85, 86, 87}, null, null, {96}, null, null, null, null, null, null,
            {102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116}, null, null, null, null, null,
            null, null, null, null, null, null, null, null, {137, 138, 139, 140, 141, 142}, {143, 144, 145, 146, 147},
            {148, 149, 150, 151, 152, 153, 154, 155, 156}, {157, 158, 159, 160, 161, 162, 163}};
    public static byte[] levelData;
    public static byte[] levelFlags;
    public static long levelStartTime;
    public static int levelIndex;
    /**
     * There are 11 consecutive ids, one per entry of this table.
     */
    public static final int[] levelNameIds = {184, 185, 186, 187, 188, 189, 190, 191, 192, 193, 194};
    public static long levelTime;
    public static int levelCount;
    public static int unlockedLevels;
    public static boolean levelComplete;
    public static boolean levelFailed;
    public static int selectedLevel = -1;
    public static int menuIndex;
    public static int menuCount;
    public static int menuScroll;
    public static int menuX;
    public static int menuY;
    public static byte[] menuItems;
    public static byte[] menuFlags;
    public static Image menuImage;
    public static boolean menuOpen = false;
    public static int cursorX;
    public static int cursorY;
    public static boolean cursorVisible;
    public static boolean cursorMoved;
    public static SpriteSet cursorSprite;
    public static Scene currentScene = null;
    public static final Object[] cachedObjects = new Object[5];
    public static boolean firstRun2 = true;
    public static boolean moreGamesReady = false;
    public static boolean overlayActive = false;
    public static final byte[] bytesN = {11, 24, 8, 16, 30, 31, 32, 33};
    public static boolean dialogOpen;
    public static byte[] dialogText;
    public static byte[] dialogLines;
    public static Image[] dialogImages;
    public static int dialogIndex;
    public static SpriteSet dialogSprite;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    /**
     * This table is indexed by the same item numbers as itemSpriteIds and has 34 entries too.
     */
    public static final int[] itemTextIds = {29, 30, 0, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 0,
            46, 0, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 56, 56, 56};
    public static final int[] effectColors = {16711935, 16711680, 255, 65280, 0, 16777215, 10503693, 12648430};
    public static short[] textBuffer;
    public static int textX;
    public static int textY;
    public static boolean textVisible;
    public static int textSpeed;
    public static long textTimer;
    public static boolean textComplete;
    public static boolean textSkipped;
    public static boolean textWaiting;
    public static int[] textLineStarts;
    public static boolean hudVisible;
    public static boolean hudDirty;
    public static boolean hudFlash;
    public static Image[] hudImages;
    public static boolean hintVisible;
    public static boolean hintShown;
    public static short[][] hintTexts;
    public static int hintIndex;
    public static int hintTimer;
    public static int hintCount = 0;
    public static long timerStart;
    public static long timerEnd;
    public static int timerMinutes;
    public static int timerSeconds;
    public static int timerFrames;
    public static int cameraX;
    public static int cameraY;
    public static long cameraTime;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static boolean cameraFollow = true;
    public static int cameraSpeed;
    public static byte[] cameraPath;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTime;
    public static int shakeTarget = -1;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewCenterX;
    public static int viewCenterY;
    public static int zoom = 65536;
    public static int zoomStep = 1;
    public static int zoomTarget;
    public static byte zoomMode;
    public static int rotation;
    public static int rotationSpeed;
    public static int rotationTarget;
    public static boolean rotating;
    public static int motionX;
    public static int motionY;
    public static int motionZ;
    public static int motionSpeedX;
    public static int motionSpeedY;
    public static int motionSpeedZ;
    public static int motionSpin;
    public static int motionRadius;
    public static int motionState;
    public static int motionTimer;
    public static int motionOwner;
    public static boolean mainAnimActive;
    public static short[] mainFrameIds;
    public static short[][] mainSequences;
    public static int[][][] mainKeyframes;
    public static short[] mainDurations;
    public static boolean mainLooping;
    public static int mainX;
    public static int mainY;
    public static int mainFrame;
    public static int mainTimer;
    public static int mainSequence;
    public static int[][] mainPositions;
    public static int[] mainColors;
    public static int mainWidth;
    public static int mainHeight;
    public static int mainSpeed;
    public static short[] altFrameIds;
    public static short[][] altSequences;
    public static int[][][] altKeyframes;
    public static short[] altDurations;
    public static int altCount;
    public static boolean altLooping;
    public static int altX;
    public static int altY;
    public static int altFrame;
    public static boolean altPaused;
    public static int[][] altPositions;
    public static int altTimer;
    public static byte[][] modelFaces;
    public static short[][] modelVertices;
    public static short[][] modelNormals;
    public static short[][][] modelFrames;
    public static short[][] modelColors;
    public static int[][][][] modelTransforms;
    public static boolean modelsDirty = true;
    public static final byte[] blockingStates = {16, 31, 32, 33, 6, 9, 28};
    public static final byte[] overlayStates = {16, 30, 31, 32, 33};
    public static boolean sceneReady;
    public static boolean sceneLoading;
    public static boolean sceneFading;
    public static int fadeLevel;
    public static int fadeSpeed;
    public static boolean fadingIn;
    public static boolean fadingOut;
    public static int transitionType;
    public static int transitionTimer;
    public static int transitionLength;
    public static int transitionX;
    public static int transitionY;
    public static int transitionWidth;
    public static int transitionHeight;
    public static byte transitionStep;
    public static boolean transitionActive;
    public static boolean transitionDone;
    public static int nextScene;
    public static int sceneArg;
    public static int sceneResult;
    public static short[] topFrameIds;
    public static short[][] topSequences;
    public static int[][][] topKeyframes;
    public static short[] topDurations;
    public static int topCount;
    public static boolean topLooping;
    public static int topX;
    public static int topY;
    public static int topFrame;
    public static boolean topPaused;
    public static int topTimer;
    public static int[][] topPositions;
    public static int topWidth;
    public static int topHeight;
    public static int topSpeed;
    public static short[] backFrameIds;
    public static short[][] backSequences;
    public static int[][][] backKeyframes;
    public static short[] backDurations;
    public static int backCount;
    public static boolean backLooping;
    public static int backX;
    public static int backY;
    public static int backFrame;
    public static boolean backPaused;
    public static int backTimer;
    public static int[][] backPositions;
    public static short[] sortKeys;
    public static int sortCount;
    public static int visibleCount;
    public static int firstVisible;
    public static int lastVisible;
    public static int[] sortOrder;
    public static int projectionX;
    public static int projectionY;
    public static int projectionScale;
    public static int[] vertexX;
    public static int[] vertexY;
    public static int[] vertexZ;
    public static int[] screenX;
    public static int[] screenY;
    public static int[] screenZ;
    public static boolean[] vertexVisible;
    public static int vertexCount;
    public static int eyeX = 0;
    public static int eyeY = 0;
    public static int eyeZ = 0;
    public static int eyeDistance = 262144;
    public static int scaleX = 65536;
    public static int scaleY = 65536;
    public static long renderTime;
    public static int polygonCount;
    public static int[] polyX1;
    public static int[] polyY1;
    public static int[] polyX2;
    public static int[] polyY2;
    public static int[] polyX3;
    public static int[] polyY3;
    public static int[] polyDepth;
    public static int[] polyColor;
    public static int[] polyOrder;
    public static byte[] polyTypes;
    public static boolean[] polyVisible;
    public static int clipIndex = -1;
    /**
     * These defaults match the fixed 128x160 screen used by setTarget and run.
     */
    public static int clipWidth = 128;
    public static int clipHeight = 160;
    public static int clipLeft;
    public static int clipTop;
    public static int clipRight;
    public static int clipBottom;
    public static int lightX;
    public static int lightY;
    public static int lightZ;
    public static int lightLevel;
    public static int ambientLevel;
    public static int fogStart;
    public static int fogEnd;
    public static int fogColor;
    public static int horizonY;
    public static int skyColor;
    public static int groundColor;
    public static int lineColor;
    public static int outlineColor;
    public static int shadowColor;
    public static boolean shadowsEnabled = false;
    public static int shadowX;
    public static int shadowY;
    public static int shadowSize;
    public static int shadowAlpha;
    public static int shadowOffset;
    public static boolean reflectionsEnabled = false;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int panelColor;
    public static int panelBorder;
    public static int panelTimer;
    public static int panelState;
    public static int rectX;
    public static int rectY;
    public static int rectWidth;
    public static int rectHeight;
    public static int scrollPos;
    public static int scrollMax;
    public static int scrollStep;
    public static int scrollTimer;
    public static short[] arrowFrames = {13, 12};
    public static int arrowX;
    public static int arrowY;
    public static short[] arrowLeft = {0, 0};
    public static short[] arrowRight = {0, 0};
    public static short[] arrowUp = {0, 0};
    public static short[] arrowDown = {0, 0};
    public static boolean arrowsVisible;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static boolean popupVisible;
    public static boolean popupModal;
    public static int popupResult;
    public static int popupTimer;
    public static int popupSelection = -1;
    /**
     * The three font file tables run in parallel, one entry per font. A new font needs an entry in
     * all three.
     */
    public static final String[] fontFiles = {"fnt_standard.rff", "fnt_about.rff"};
    public static final String[] fontIndexFiles = {"fnt_standard.pim", "fnt_about.pim"};
    public static final String[] fontPaletteFiles = {"fnt_standard.ppl", "fnt_about.ppl"};
    public static Image[] fontImages;
    public static Object[] fontData;
    public static boolean fontsLoaded;
    public static SpriteSet fontSprite;

    /**
     * The entries come in pairs, so the array length is twice the number of mapped codes.
     */
    public static final int[] keyCodeMap = {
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

    public static int keyCodeCount;
    public static byte[] textBytes;
    public static byte[] textWidths;
    public static int[] lineStarts;
    public static int[] lineEnds;
    public static int[] lineWidths;
    public static int[] wordStarts;
    public static int[] wordEnds;
    public static int[] charX;
    public static int[] charY;
    public static int[] charColors;
    public static short[] glyphIds;
    public static byte[] glyphWidths;
    public static short[] glyphX;
    public static short[] glyphY;
    public static short[] glyphW;
    public static short[] glyphH;
    public static byte[] glyphOffsets;
    public static int lineCount;
    public static int lineHeight;
    public static int charSpacing;
    public static int[] stringIds;
    public static int[] stringOffsets;
    public static int[] stringLengths;
    public static int stringCount;
    public static short[] stringTable;
    public static boolean stringsLoaded;
    public static short[] iconIds;
    public static short[] iconX;
    public static short[] iconY;
    public static byte[] iconFlags;
    public static short[][] frameX;
    public static short[][] frameY;
    public static short[][] frameWidth;
    public static short[][] frameHeight;
    public static byte[] frameOffsetX;
    public static byte[] frameOffsetY;
    public static int[] frameColors;
    public static byte[] frameLengths;
    public static short[] frameIndex;
    public static boolean framesLoaded;
    public static boolean framesDirty;
    public static long loadTime;
    public static SpriteSet loadingSprite = null;
    public static short[] loadingFrames;
    public static SpriteSet logoSprite;
    public static int logoFrame;
    public static final byte[][] buttonShapes = {{2, 0, -88, -1, -88, 3, -40, 4, 40, 4, 40, 24, -40, 24},
            {4, 0, -88, -1, -88, 3, -40, 4, 40, 4, 40, 24, -40, 24, 0, 85, 85, 85, 3, -36, 4, -21, 4, -21, 23, -36, 23},
            {5, 0, -88, -1, -88, 3, -40, 4, 40, 4, 40, 24, -40, 24, 0, 85, 85, 85, 3, -36, 4, -21, 4, -21, 23, -36, 23,
            3, -17, 4, -2, 4, -2, 23, -17, 23},
            {6, 0, -88, -1, -88, 3, -40, 4, 40, 4, 40, 24, -40, 24, 0, 85, 85, 85, 3, -36, 4, -21, 4, -21, 23, -36, 23,
            3, -17, 4, -2, 4, -2, 23, -17, 23, 3, 2, 4, 17, 4, 17, 23, 2, 23},
            {7, 0, -88, -1, -88, 3, -40, 4, 40, 4, 40, 24, -40, 24, 0, 85, 85, 85, 3, -36, 4, -21, 4, -21, 23, -36, 23,
            3, -17, 4, -2, 4, -2, 23, -17, 23, 3, 2, 4, 17, 4, 17, 23, 2, 23, 3, 21, 4, 36, 4, 36, 23, 21, 23}};
    public static final byte[] controllerShape = {19, 0, 85, 85, 85, 3, -45, 25, -34, 25, -34, 45, -45, 45, 3, -60, 41,
            -40, 41, -40, 52, -60, 52, 1, -40, 46, 6, 1, -40, -46, 6, 1, 39, -46, 6, 1, 40, 46, 6, 3, -60, -52, -40, -52,
            -40, -41, -60, -41, 3, 40, -52, 60, -52, 60, -41, 40, -41, 3, 40, 41, 60, 41, 60, 52, 40, 52, 3, -45, -48,
            -34, -48, -34, -28, -45, -28, 3, 33, -47, 44, -47, 44, -27, 33, -27, 3, 34, 27, 45, 27, 45, 47, 34, 47, 3,
            -50, -33, 50, -33, 50, 32, -50, 32, 0, -88, -1, -88, 3, -45, -30, 45, -30, 45, 29, -45, 29, 0, -39, -1, -39,
            1, 30, -15, 9, 1, 24, -2, 3};
    public static boolean shapeCached = false;
    public static Image shapeImage;
    public static int shapeX;
    public static int shapeY;
    public static SpriteSet titleSprite;
    public static short[] titleFrames;
    public static int titleFrame;
    public static int[] blinkPattern;
    public static int blinkIndex;
    public static byte soundMode;
    public static byte musicMode;
    public static byte vibrationMode;
    public static byte languageIndex;
    public static byte difficulty;
    public static int optionIndex;
    public static int optionCount;
    public static Image[] optionImages;
    public static byte[] optionValues;
    public static byte[] optionMinimums;
    public static byte[] optionMaximums;
    public static short[][] optionLabels;
    public static short[] optionTextIds;
    public static short[] optionHelpIds;
    public static short[] optionIconIds;
    public static byte[] optionTypes;
    public static SpriteSet optionSprite;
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
        requestLoading();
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
        prepareScreen();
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
        keysHeld = frameCounter;
        frameCounter &= ~frameCount;
        frameCount = 0;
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

    public final void keyPressed(int key) {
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

    public final void keyReleased(int key) {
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
        // This sets the nearest color the device can show, not the exact value requested.
        graphics2.setColor(graphics2.getDisplayColor(color));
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
        currentScreen();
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
}
