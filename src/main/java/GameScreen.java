/*
 * Runs the whole game on one GameCanvas: start launches a thread whose run calls gameLoop, and
 * gameLoop drives a screen state machine through dispatchScreen with an enter phase (0), an update
 * phase (1) and a leave phase (2). Screens change only through queueScreen, and the switch happens
 * between loop passes. Nearly all state is static and shared by every screen. This includes key
 * bits latched by the canvas callbacks and endFrame, a resource reader that seeks entries by
 * CRC-16 name ids inside numbered .bfc packs, and sound slots served once per frame by
 * updateSounds. The room world of items, the figure's keyframe animation, Verlet bodies, the
 * camera and the scripts run by wykonaj is shared too. Each screen update draws through
 * targetGraphics and ends with renderFrame, which serves sounds, latches keys, draws any
 * transition, flushes and holds the frame to at least 40 ms.
 */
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
 * Implements Runnable so that start can run gameLoop on its own thread. The single instance is
 * also the lock that the key callbacks and endFrame share.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Set by the constructor. Static helpers reach the canvas through it for flushGraphics, the
     * key lock and getClass when opening packs.
     */
    public static GameScreen instance;

    /**
     * Set by start. run calls exitApp on it once gameLoop returns, and loadGameData reads the
     * version property and passes it to TextManager.
     */
    public static PMMIDlet midlet = null;

    // === Static key input system ===
    public static int keysHeld = 0;
    /**
     * keysHeld and keysPrevious are the latched key bits of this frame and of the previous one.
     * isHeld, isPressed and isReleased compare them against a bit mask.
     */
    public static int keysPrevious = 0;

    /**
     * pressedKeyBits collects the bits of keys pressed since the last endFrame and keeps them while
     * the key stays down. releasedKeyBits collects the bits of keys released in the same span, and
     * endFrame uses it as a clear mask.
     */
    public static int pressedKeyBits = 0;
    public static int releasedKeyBits = 0;

    // Key code tables; a code found in table n maps to key bit (1 << n)
    public static final short[][] keyCodeTables = {
        KeyTables.bit0, KeyTables.bit1, KeyTables.bit2, KeyTables.bit3, KeyTables.bit4, KeyTables.bit5,
        KeyTables.bit6, KeyTables.bit7, KeyTables.bit8, KeyTables.bit9, KeyTables.bit10
    };

    /**
     * graphics is the canvas's own Graphics, taken in run. targetGraphics is whichever Graphics
     * setTarget last chose, and every draw helper below uses that one.
     */
    public static Graphics graphics, targetGraphics;

    /**
     * Size of the current target. fillTriangle uses it to skip triangles that lie wholly beyond
     * one edge.
     */
    public static int targetWidth, targetHeight;

    /**
     * Set by hideNotify. While it is true, gameLoop only draws the pause shade and waits for key
     * bit 1 to be released.
     */
    public static boolean paused;

    /**
     * throttleFrame uses these to keep each frame at least 40 ms long.
     */
    public static long lastTime, currentTime;

    /**
     * Name of the record store that saveState and loadState use through saveData and loadSaveData.
     */
    public static String gameCode = "PMEAMM";

    /**
     * When false, tryPlay reports success without queueing anything, and stopAll, updateSounds and
     * isPlaying do nothing. initGameState turns it off at the end of loading, and menu effects
     * turn it on again.
     */
    public static boolean soundEnabled = true;

    private static int midiPlayerCount;
    private static int sampledPlayerCount;
    private static int soundSlots;
    /**
     * Slot whose player updateSounds last started, or -1. A play request for another slot first
     * stops and releases this one.
     */
    private static int playingSlot;
    /**
     * tryPlay ignores any request that comes less than 100 ms after the previous accepted one.
     */
    private static long lastPlayRequestTime;
    /**
     * Per-slot arrays sized by allocateSlots. They hold a pending play with its loop count, a
     * pending stop, a flag that delays the first start after loading by one pass, the sound type
     * code and the resource name.
     */
    private static int[] loopCounts;
    private static boolean[] playRequested;
    private static boolean[] stopRequested;
    private static boolean[] justLoaded;
    private static int[] counters;
    /**
     * Type code per slot. Codes 1 and 2 are MIDI and 6, 7 and 8 are wav, amr and mp3 samples. The
     * value 999 marks a slot with nothing assigned.
     */
    private static int[] soundTypes;
    private static String[] soundNames;
    /**
     * Count of created players. loadSound creates no new player while this is 1 or more, so at
     * most one player exists at any time.
     */
    private static int activePlayers;
    /**
     * A slot's player sits in players when sampled or in midiPlayers when MIDI, depending on its
     * type. isLoaded checks both arrays.
     */
    private static Player[] players;
    private static Player[] midiPlayers;
    /**
     * The single open resource stream. Every read helper consumes from it and advances
     * packPosition by what it reads.
     */
    public static DataInputStream inputStream = null;
    /**
     * Size of the entry last found by seekResource. readBytes and readShortArray read exactly this
     * many bytes.
     */
    public static int currentEntrySize;
    /**
     * When set, each seek and sound load first calls tick, which advances the loading animation
     * during long loads.
     */
    public static boolean tickWhileLoading = false;
    /**
     * Byte offset within the open pack. seekResource skips forward from it when the next entry
     * lies at or after it in the same pack.
     */
    public static int packPosition = -1;
    /**
     * Number of the open .bfc pack, or -1 when the stream is closed or was opened by
     * loadResourceIndex.
     */
    public static int openPackId = -1;
    /**
     * Index tables read from head.bfc by loadResourceIndex, one row per resource. Each row holds
     * the id, an extra byte, a 24-bit offset, a pack number and a 24-bit size.
     */
    public static short[] resourceIds;
    public static byte[] byteTableA;
    public static int[] entryOffsets;
    public static byte[] entryPacks;
    public static int[] entrySizes;
    public static int entryCount;
    private static int crcPoly = 4129;
    /**
     * Lookup table for crc16. buildCrcTable fills it from crcPoly before any name is hashed.
     */
    private static int[] crcTable = new int[256];
    /**
     * Page the cursor was last placed on. setMenuPage moves the cursor only when the page differs
     * from this one.
     */
    public static int lastMenuPage;
    public static int menuPage;
    public static int selectedEntry;
    /**
     * Menu tables filled by loadMenuTable, indexed by page and then entry. Each command int holds
     * the effect in bits 16-23, the target in bits 8-15 and a value in bits 0-7, which
     * applyEffects decodes with mirrorSignedByte.
     */
    public static int[][][] entryCommands;
    /**
     * For each page, [0] is the command list run when the menu screen enters it and [1] the list
     * run when it leaves.
     */
    public static int[][][] pageCommands;
    public static int[][] entryTextIds;
    public static boolean[][] entryEnabled;
    public static byte[][] entryLeftLabels;
    public static byte[][] entryRightLabels;
    /**
     * Page that the right soft key returns to. pollMenuCommands packs it into a jump command.
     */
    public static int[] pageBackTargets;
    public static int[] pageTitleIds;
    /**
     * A hidden page makes drawSingleTextPage draw nothing.
     */
    public static boolean[] pageHidden;
    /**
     * Soft-key labels to draw this frame, or -1 for none. The poll methods set them, and
     * drawPendingImages clears them after drawing.
     */
    private static int leftSoftLabel;
    private static int rightSoftLabel;
    /**
     * Three label images and their sizes, filled by setImage after resetImages.
     */
    public static int[] softLabelWidths;
    public static int[] softLabelHeights;
    public static Image[] softLabelImages;
    /**
     * Header template, read once by wrapImageBytes. Its bytes 0-28, 29-41, 42-45, 46-49 and 52-63
     * are copied into every rebuilt image.
     */
    private static byte[] pngTemplate;
    /**
     * Palette of the image being rebuilt, filled by readPalette. It holds the flags byte, the
     * entry count, the checksum written after the palette bytes, and the RGB bytes themselves.
     */
    private static int paletteFlags;
    private static int paletteEntries;
    private static int paletteCrc;
    private static byte[] paletteBytes;
    /**
     * 48-bit generator state shared by nextRandom8 and nextRandom16. drawScreenNoise saves it and
     * puts it back around its own seeded draws.
     */
    public static long randomState;
    /**
     * True at start, so the first gameLoop pass performs a switch. queueScreen sets it and
     * gameLoop clears it.
     */
    public static boolean screenChangePending = true;
    public static int previousScreen;
    /**
     * -2 before the first switch. dispatchScreen ignores negative ids, so leaving -2 does nothing,
     * and -1 ends gameLoop.
     */
    public static int currentScreen = -2;
    public static int queuedScreen;
    public static int queuedScreenArg;
    public static boolean secondOptionOn = false;
    /**
     * State of the game clock read by getElapsedMillis. timeBase is the wall time of elapsed 0,
     * pauseStart is the frozen reading while paused (-1 while running), and lastElapsed is the
     * previous reading used to detect jumps.
     */
    private static long timeBase;
    private static long pauseStart;
    private static long lastElapsed;
    /**
     * Vector art, end flag and accumulated time in ms of the curtain drawn by updateCurtain.
     */
    public static byte[] curtainData;
    public static boolean curtainDone;
    public static int curtainTime;
    /**
     * Time base of the emitter particles. advanceEffectClock moves it forward by the elapsed ticks
     * each room frame.
     */
    public static int effectClock = 10000;
    /**
     * Four emitters with ten particles each. particleStart holds the effectClock time each
     * particle began and particleOffsetX its horizontal offset from the emitter.
     */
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
    /**
     * Three vector layers. drawVortex draws them at a scale that grows with progress, each turned
     * at its own rate.
     */
    public static byte[] vortexLayer1;
    public static byte[] vortexLayer2;
    public static byte[] vortexLayer3;
    /**
     * Colour fade state. updateFade moves fadeLevel between 0 and fadeMax over fadeDuration ms,
     * and setFadedColor blends drawn colours toward fadeRed, fadeGreen and fadeBlue by
     * fadeLevel/65535 when fadeEnabled is also set.
     */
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
    /**
     * 96 spark slots with positions in hundredths of a pixel and velocities in hundredths per
     * second. A slot whose sparkLife is 0 or less is free for spawnSparks.
     */
    public static int[] sparkX;
    public static int[] sparkY;
    public static short[] sparkVelX;
    public static short[] sparkVelY;
    public static short[] sparkLife;
    /**
     * Spark colours, picked by slot index modulo the table length.
     */
    public static int[] colorPalette = {16777215, 16711680, 65280, 255, 16776960, 14276889, 15132922, 9205843};
    public static int sparkTimer;
    public static short sparkClock;
    public static short sparkCheckedClock;
    /**
     * A 28x28 corner image that drawPanel mirrors into all four corners.
     */
    public static Image panelCornerImage;
    /**
     * Characters the message screen shows so far. textClosing makes the count run back down.
     */
    public static int revealedChars;
    public static boolean textClosing;
    /**
     * The item tables are parallel, with 34 entries each. Every index with a non-zero group
     * here has a non-null list in dialogIds, and every index with 0 has null there.
     */
    public static final int[] roomMessageGroups = {6, 7, 0, 0, 0, 0, 8, 0, 0, 10, 0, 0, 0, 0, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 19, 20, 21, 22};
    /**
     * Indexed by the current room, then by the low byte of the message screen's argument. Each
     * value is a text id inside that room's text group from roomMessageGroups.
     */
    public static final int[][] dialogIds = {{57, 58, 59},
            {60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84}, null,
            null, null, null, {85, 86, 87}, null, null, {96}, null, null, null, null, null, null,
            {102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116}, null, null, null, null, null,
            null, null, null, null, null, null, null, null, {137, 138, 139, 140, 141, 142}, {143, 144, 145, 146, 147},
            {148, 149, 150, 151, 152, 153, 154, 155, 156}, {157, 158, 159, 160, 161, 162, 163}};
    public static byte[] introSpinArt;
    public static byte[] introMask;
    /**
     * Wall time at which the current intro caption started, or -1 to start the first caption at
     * once.
     */
    public static long captionStartTime;
    /**
     * Set by updateTimer to the elapsed ms times 65. With 40 ms it is 2600, so one moveCursor call
     * moves the cursor half of that, 1300 world units, which is below the 2544 cap.
     */
    public static int cursorFrameSpeed;
    public static final int[] introCaptionIds = {184, 185, 186, 187, 188, 189, 190, 191, 192, 193, 194};
    /**
     * Game-clock time of the previous updateTimer call.
     */
    public static long frameStartTime;
    public static int introCaptionIndex;
    /**
     * Milliseconds between the last two updateTimer calls. Every room system advances by this
     * amount each frame.
     */
    public static int elapsedTicks;
    /**
     * Set when the menu is opened from a room. Menu effects that leave play check it before
     * unloading that room.
     */
    public static boolean roomSuspended;
    /**
     * Set from moveCursor's result while a snap move runs. pollKeys then ignores direction keys
     * until they are all released.
     */
    public static boolean cursorMoveLocked;
    /**
     * When promptCameraTarget is 0 or more, the room screen shows the prompt images instead of the
     * cursor. The four scripts run on left, right, down and soft key 1, and a value of 0 or less
     * means none.
     */
    public static int promptCameraTarget = -1;
    public static int promptLeftScript;
    public static int promptRightScript;
    public static int promptDownScript;
    public static int promptSoftKeyScript;
    /**
     * Frame counter of the splash screen. Stages change at 1, 100 and 140, and once it passes 210
     * the menu follows.
     */
    public static int splashFrame;
    public static byte[] splashArtFront;
    public static byte[] splashArtBack;
    public static Image logoImage;
    public static boolean splashRedrawPending = false;
    /**
     * Page the menu screen shows. enterMenuScreen sets it and updateMenuScreen draws it each
     * frame.
     */
    public static int menuScreenPage;
    public static int menuBgDrawCount;
    /**
     * True while a room is in play. Page 6 enables its resume entries from it, and the map and
     * splash screens clear it.
     */
    public static boolean gameRunning;
    /**
     * Asks the menu and intro drawers to clear and repaint the whole screen on their next frame.
     */
    public static boolean redrawNeeded;
    /**
     * Text object reused for menu lookups so that drawing allocates no new text each frame. It is
     * created once.
     */
    public static GameText menuTextBuffer;
    /**
     * The more-games menu is built once by initMoreGames. moreGamesReady mirrors whether it has
     * content and enables entry 6 of page 6.
     */
    public static MoreGamesMenu moreGamesScreen = null;
    public static final Object[] moreGamesImages = new Object[5];
    public static boolean moreGamesFirstCall = true;
    public static boolean moreGamesReady = false;
    /**
     * Set by the more-games menu's onClose. From then on, forwardKeyToMoreGames and
     * updateMoreGames do nothing.
     */
    public static boolean overlayActive = false;
    /**
     * Extra neighbour ids that region 1 accepts in findUnlockedNeighbour. Only the first three
     * entries are consulted.
     */
    public static final byte[] region1Links = {11, 24, 8, 16, 30, 31, 32, 33};
    /**
     * While true, direction keys on the map do not change the region. releaseResources clears it.
     */
    public static boolean mapLoaded;
    /**
     * regionMap has 4 bytes per region: the type, then three allowed neighbour ids. regionLayout
     * has 6: board x and y, then the left, right, up and down neighbour ids. Both are read on
     * demand and dropped when the map is left.
     */
    public static byte[] regionMap;
    public static byte[] regionLayout;
    /**
     * Marker images. Marker 0 is the full marker for regions with walls, 1 the small marker for
     * wall-less types, and 2 the mark of the current region.
     */
    public static Image[] regionMarkers;
    /**
     * Region whose name regionTitle holds. -1 forces drawRegionTitle to load the name again.
     */
    public static int titleRegion;
    public static GameText regionTitle;
    /**
     * mapScrollX eases toward mapScrollTarget in drawBoard. mapScrollY is reset to 0 every frame.
     */
    public static int mapScrollTarget;
    public static int mapScrollX;
    public static int mapScrollY;
    /**
     * This table is indexed by the same item numbers as roomMessageGroups and has 34 entries too.
     */
    public static final int[] animIndices = {29, 30, 0, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 0,
            46, 0, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 56, 56, 56};
    /**
     * Colour table indexed by the script operands of opcodes 15, 61 and 62.
     */
    public static final int[] scriptColors = {16711935, 16711680, 255, 65280, 0, 16777215, 10503693, 12648430};
    /**
     * The running script, the index of its next instruction, and the item it was started for (-1
     * for none). Opcodes 6, 20 and 23 read scriptItem.
     */
    public static short[] currentScript;
    public static int scriptPos;
    public static int scriptItem;
    /**
     * Wait conditions of a script. wykonaj sets them and carries on to the next yield, and
     * runFrame resumes the script only after all of them have cleared.
     */
    public static boolean waitForFigureAnim;
    public static int waitAnimItem;
    /**
     * Script-clock time at which a timed wait ends, or 0 for none.
     */
    public static long deadline;
    public static boolean waitForSelectKey;
    public static boolean scriptWaiting;
    public static boolean waitForCamera;
    /**
     * Ten script variables. Many opcodes read an operand of 100 or more as variable operand - 100
     * instead of a literal, so 103 means scriptVars[3].
     */
    public static int[] scriptVars;
    /**
     * Set by opcode 22. runFrame steps the bodies only while it is on.
     */
    public static boolean physicsRunning;
    /**
     * Set when a script leaves the room by itself. runFrame then returns at once, and
     * enterScriptScreen does not resume the script.
     */
    public static boolean scriptExited;
    /**
     * Controls whether stepEntities clamps bodies to the bound box. Opcode 38 sets it and
     * resetState turns it back on.
     */
    public static boolean boundsEnabled;
    /**
     * Three prompt images, loaded once. Images 0 and 1 alternate every 500 ms, and image 2 is
     * drawn below them when a down script exists.
     */
    public static Image[] promptImages;
    /**
     * Set by opcode 39. leaveScriptScreen saves once when the script screen is left.
     */
    public static boolean saveRequested;
    /**
     * entryScript is played when a room finishes loading. nextScript, set by opcode 12, is played
     * when the script screen returns to the room.
     */
    public static boolean scriptsLoaded;
    public static short[][] scripts;
    public static int entryScript;
    public static int nextScript;
    /**
     * Previous result of opcode 52, which never gives the same value twice in a row.
     */
    public static int lastRandomPick = 0;
    /**
     * startTime is the game-clock origin of the script clock that elapsedTime reads.
     * scriptClockPausedAt is the time the clock was frozen, or -1.
     */
    public static long startTime;
    public static long scriptClockPausedAt;
    /**
     * Group and id of the text the panel screen shows, set by menu effect 0.
     */
    public static int panelTextGroup;
    public static int panelTextId;
    public static int screenBeforeTransition;
    public static int transitionScreen;
    public static int transitionScreenArg;
    public static long transitionStartMs;
    public static int transitionDuration;
    public static int transitionStyle;
    public static boolean transitionIdle = true;
    public static int transitionProgressBase;
    public static byte[] logoData;
    /**
     * World position of the figure. toScreenX and toScreenY turn these fixed-point units into room
     * pixels using roomScale.
     */
    public static int figureX;
    public static int figureY;
    public static int figureZ;
    /**
     * Language slot stored in the save record. It is -1 until one is chosen or loaded.
     */
    public static int savedLanguage = -1;
    public static int storyLatches;
    /**
     * Projected position of the figure. The camera follows it when camFollow is -1.
     */
    public static int figureFocusX;
    public static int figureFocusY;
    /**
     * Point the figure walks toward. stepFigureWalk closes the gap each frame.
     */
    public static int figureGoalX;
    public static int figureGoalY;
    public static int figureGoalZ;
    /**
     * Room-pixel position at which the figure's parts are drawn.
     */
    public static int figureScreenX;
    public static int figureScreenY;
    /**
     * Extra 16.16 scale on the figure, set by opcode 47 in tenths.
     */
    public static int figureZoom = 65536;
    /**
     * Facing, 1 or -1. It mirrors part drawing and flips the x offsets when bodies are placed.
     */
    public static int direction = 1;
    /**
     * Item the figure carries, or -1. It is drawn on the hand parts 6 and 7 and is skipped by item
     * picking and item drawing.
     */
    public static int carriedItem;
    public static byte previousRoom;
    /**
     * State of the carried item when it was picked up. Together with carriedStateFlags it restores
     * the item's flags when it is put down.
     */
    public static int carriedState;
    /**
     * 0 means the figure is animated by keyframes, and 1 means it follows the ragdoll bodies.
     */
    public static int figureMode;
    /**
     * Time into the current figure animation. updateFigure samples it and then adds the frame's
     * ticks.
     */
    public static int animPlayTime;
    public static boolean figureIdle;
    public static int figureIdleTicks;
    /**
     * 16.16 scale of the figure's parts. It combines roomScale, a depth factor and figureZoom.
     */
    public static int figureScale;
    public static int savedFigureScreenX;
    public static int savedFigureScreenY;
    public static int savedDirection;
    public static int savedFigureScale;
    public static int savedPhase;
    public static int savedAnimFrame;
    /**
     * The current animation. The figure and, while they are posed, the overlay tracks all share
     * these fields.
     */
    public static int currentAnim;
    public static int previousAnim;
    public static int animFrame;
    public static boolean animPlaying;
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
    /**
     * Up to 12 parts per pose, each [id, part type, x, y, angle]. updateAnim fills it and
     * drawPoses reads it.
     */
    public static int[][] poseBuffer;
    /**
     * Scratch row that interpolatePose fills before copying it into poseBuffer.
     */
    public static int[] tweenPose;
    public static int poseCount;
    /**
     * Copy of the shared animation state. backupAnimState saves it before a track is posed and
     * restoreAnimState puts it back.
     */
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
    /**
     * partData holds the decoded vector parts. animHeaders, animKeyTable, animFrameTimes and
     * animDetailTable hold up to 63 animations, loaded by id.
     */
    public static byte[][] rawPartBytes;
    public static short[][] partData;
    public static short[][] animHeaders;
    public static short[][][] animKeyTable;
    public static short[][] animFrameTimes;
    public static int[][][][] animDetailTable;
    /**
     * True while buildRagdoll's first pass places bodies afresh. In the second pass placeBody only
     * sets the previous positions, which gives each body a starting velocity.
     */
    public static boolean placingBodies = true;
    /**
     * Rooms in which overlay track A or B is active. setEnteredRoom searches them.
     */
    public static final byte[] trackARooms = {16, 31, 32, 33, 6, 9, 28};
    public static final byte[] trackBRooms = {16, 30, 31, 32, 33};
    public static boolean roomHasTracks;
    public static boolean roomHasTrackA;
    public static boolean roomHasTrackB;
    /**
     * Facing and current time of each overlay track. Opcodes 41 and 46 set the facing.
     */
    public static int trackADirection;
    public static int trackATime;
    public static boolean trackADefaultStarted;
    public static boolean trackBDefaultStarted;
    public static int trackBDirection;
    public static int trackBTime;
    /**
     * Room size in pixels, taken from the layout resource.
     */
    public static int roomWidth;
    /**
     * Cached figure scales for the depth each track was last posed at.
     */
    public static int trackAScale;
    public static int roomScale;
    public static int trackBScale;
    public static int trackAScaleDepth;
    public static byte carriedStateFlags;
    public static boolean trackAKeepLoaded;
    public static boolean trackBKeepLoaded;
    public static int trackBScaleDepth;
    /**
     * Ticks each overlay track advances per frame, set from elapsedTicks.
     */
    public static int overlayTimeStep;
    /**
     * Track A keeps its own copy of every shared animation field, so copyTrackAToShared can swap
     * it in for one pose.
     */
    public static int trackAAnim;
    public static short[] trackAHeader;
    public static short[][] trackAKeys;
    public static int[][][] trackAPoses;
    public static short[] trackATimes;
    public static int trackAPrevAnim;
    public static boolean trackALooping;
    public static int trackAMode;
    public static int trackALoopType;
    public static int trackALength;
    public static boolean trackARunning;
    public static int trackAKeyCount;
    public static int[][] trackAJoints;
    public static int trackALastKey;
    public static int trackAPoseCount;
    /**
     * Track B keeps its own copy of the shared animation fields, used in the same way as track A.
     */
    public static int trackBAnim;
    public static short[] trackBHeader;
    public static short[][] trackBKeys;
    public static int[][][] trackBPoses;
    public static short[] trackBTimes;
    public static int trackBPrevAnim;
    public static boolean trackBLooping;
    public static int trackBMode;
    public static int trackBLoopType;
    public static int trackBLength;
    public static boolean trackBRunning;
    public static int trackBKeyCount;
    public static int[][] trackBJoints;
    /**
     * Background records of the room: the shared records first, then the room's own.
     * drawRoomSprites reads them.
     */
    public static short[] roomData;
    public static int trackBLastKey;
    public static int trackBPoseCount;
    public static int roomHeight;
    public static int roomScaleInt;
    /**
     * Links between bodies, in parallel arrays: end bodies, kind, rest length, stiffness, enabled
     * flag and colour.
     */
    public static int[] linkLength;
    public static int carriedItemScreenX;
    public static int carriedItemScreenY;
    public static int linkCount;
    public static int[] linkStiffness;
    public static int[] linkFrom;
    public static int[] linkColor;
    public static int[] linkTo;
    public static int[] linkType;
    /**
     * Minimum x, y, z, then maximum x, y, z of the room in world units, set by resetViewport.
     */
    public static int[] cameraBounds;
    public static boolean[] linkEnabled;
    /**
     * Added to y of every body with flag 1 on each 70 ms step. It is -416 by default, so such
     * bodies fall toward smaller y.
     */
    public static int gravityPerStep;
    /**
     * Box that applyBounds keeps the bodies inside. Opcode 45 and resetState change it.
     */
    public static int boundMinX = 0;
    public static int boundMinY = 0;
    public static int boundMinZ = 0;
    public static int boundMaxX = 262144;
    public static int boundMaxY = 65536;
    public static int boundMaxZ = 65536;
    /**
     * Game-clock time of the last physics step, or -1 to restart the timing.
     */
    public static long lastPhysicsTime;
    /**
     * Physics bodies in parallel arrays. prevX, prevY and prevZ carry velocity for the Verlet
     * step, and entityLink is item + 1 for a body that follows an item.
     */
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
    /**
     * Slot that resumeMusic keeps playing, or -1 for none.
     */
    public static int musicIndex = -1;
    public static int screenWidth = 128;
    public static int screenHeight = 160;
    /**
     * Pixel offset subtracted when the room background and sprites are drawn. syncScroll copies it
     * from viewX and viewY.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Camera position and the goal it eases toward, in world units.
     */
    public static int camPosX;
    public static int camPosY;
    public static int camGoalX;
    public static int camGoalY;
    public static int backupPoseCount;
    /**
     * Top-left corner of the screen in room pixels, derived from the camera by updateScreenOffset.
     */
    public static int viewX;
    /**
     * What followCamera tracks: -3, -2, -1 or an item index.
     */
    public static int camFollow;
    /**
     * Box that clampCamera keeps the camera inside.
     */
    public static int camMinX;
    public static int camMinY;
    public static int camMaxX;
    public static int camMaxY;
    /**
     * Projection centre used by project: half of the room's maximum x and y.
     */
    public static int centerX;
    public static int centerY;
    public static int viewY;
    /**
     * Output of project, read right after each call.
     */
    public static int projectedX;
    /**
     * Largest viewY, set by initCamera to roomHeight - 160.
     */
    public static int maxViewY;
    /**
     * Two clip rectangles in room pixels. The secondary clip covers the figure, and the primary
     * clip covers one item.
     */
    public static boolean secondaryClipOn = false;
    public static int primaryClipItem;
    public static int primaryClipX;
    public static int primaryClipY;
    public static int primaryClipW;
    public static int primaryClipH;
    public static boolean primaryClipOn = false;
    public static int secondaryClipX;
    public static int secondaryClipY;
    public static int secondaryClipW;
    public static int secondaryClipH;
    /**
     * Cursor position in world units and in room pixels. updateCursorScreen keeps the pixel
     * position in step.
     */
    public static int cursorWorldX;
    public static int cursorWorldY;
    public static int cursorScreenX;
    public static int cursorScreenY;
    /**
     * area is the room rectangle the cursor may cover. limit is that rectangle shrunk by the
     * current cursor frame's extent.
     */
    public static int areaLeft;
    public static int areaTop;
    public static int areaRight;
    public static int areaBottom;
    public static int limitLeft;
    public static int limitTop;
    public static int limitRight;
    public static int limitBottom;
    /**
     * Animation rows of the two cursor frames (0 normal, 1 over a selectable item) with cached
     * offsets and sizes.
     */
    public static short[] cursorFrames = {13, 12};
    public static int cursorFrame;
    public static int cursorFrameIndex;
    public static short[] cursorOffsetX = {0, 0};
    public static short[] cursorOffsetY = {0, 0};
    public static short[] cursorWidth = {0, 0};
    public static short[] cursorHeight = {0, 0};
    /**
     * A snap move in progress: the target, a fixed step per axis, and the side of the target on
     * which the move began.
     */
    public static boolean cursorMoving;
    public static int moveTargetX;
    public static int moveTargetY;
    public static int moveStepX;
    public static int moveStepY;
    public static boolean movePositiveX;
    public static boolean movePositiveY;
    /**
     * Item under the cursor, or -1. updateHover sets it.
     */
    public static int hoveredIndex;
    public static int languageCount;
    /**
     * Depth the cached figureScale was computed for. -1 forces a recompute.
     */
    public static int figureScaleZ = -1;
    public static final String[] fontDataFiles = {"fnt_standard.rff", "fnt_about.rff"};
    public static final String[] fontImageFiles = {"fnt_standard.pim", "fnt_about.pim"};
    public static final String[] fontPaletteFiles = {"fnt_standard.ppl", "fnt_about.ppl"};
    public static Image[] fontImages;
    public static Object[] fonts;
    /**
     * True when no language was saved and more than one exists, so the language list must be shown
     * first.
     */
    public static boolean languageChoicePending;
    public static GameText versionText;

    /**
     * Pairs of (text key, text id). mapId resolves menu titles and entry texts through them.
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

    /**
     * Items indexed by item id. The state arrays hold four slots per item at (id << 2) + state, so
     * item 5 in state 2 uses slot 22.
     */
    public static int itemCount;
    public static byte[] itemState;
    public static byte[] previousState;
    public static int[] itemX;
    public static int[] itemY;
    public static int[] itemScreenX;
    public static int[] itemZ;
    public static int[] itemScreenY;
    public static int[] objectPrevZ;
    public static int[] objectProjX;
    public static int[] objectProjY;
    public static short[] cosTable;
    /**
     * Flags per state slot. Bit 1 lets select activate the item and bit 2 makes it drawn, with
     * picking then using itemShiftX and itemShiftY. Bit 8 makes it hoverable, bit 4 or 8 makes it
     * a snap target, and 0x10 sets its draw depth to 65536.
     */
    public static byte[] stateFlags;
    /**
     * Per slot: an animation row below 253, 253 for a hot spot with no image, and 254 or 255 for
     * overlay track A or B drawn at the item. -1 draws nothing.
     */
    public static short[] stateSprite;
    public static short[] sinTable;
    public static short[] stateOffsetX;
    public static short[] stateOffsetY;
    /**
     * Extra pixels around an item that still count as near in findNearestIndex.
     */
    public static byte[] itemPadding;
    /**
     * Screen centre of the item that findNearestIndex last chose. snapCursor moves the cursor
     * there.
     */
    public static int snapX;
    public static int snapY;
    /**
     * Item last snapped to. findNearestIndex skips it until the cursor leaves it.
     */
    public static int selectedUnit;
    /**
     * Draw order of the items, sorted by itemDrawDepth with the largest first. sortKeys is the
     * scratch copy the sort works on.
     */
    public static int[] itemDrawDepth;
    public static int[] drawOrder;
    public static int[] sortKeys;
    /**
     * Position in drawOrder where the far pass stopped, so the near pass resumes there.
     */
    public static int nearItemsStart;
    public static short[] stateWidth;
    public static boolean unitsReused;
    public static short[] stateHeight;
    /**
     * Script id each state runs when it is activated.
     */
    public static short[] stateScript;
    /**
     * Per-slot counters. stateFrame picks which frame of the row drawSpriteAt shows.
     */
    public static short[] stateTimer;
    public static byte[] stateFrame;
    /**
     * Item motion tracks from IA<room>.bin, in script units that are multiplied by 8 when used.
     */
    public static short[][] trackX;
    public static short[][] trackY;
    public static short[][] trackZ;
    public static short[][] trackTimes;
    /**
     * Five slots of running item motions: target item (-1 for the figure), track, time and current
     * key (-1 for a free slot).
     */
    public static byte[] animTarget;
    public static byte[] animTrack;
    public static int[] animTime;
    public static byte[] animKey;
    public static short[] unitTypes;
    /**
     * State of the loading screen. A restart is pending, the backdrop is due on the next tick, and
     * the tick time is recorded.
     */
    public static boolean loadingRestartPending;
    public static boolean loadingBackdropPending;
    public static long lastLoadingTick;
    public static GameText loadingCaption = null;
    public static short[] lastProgress;
    public static GameText defaultLoadingCaption;
    public static int loadingBoxIndex;
    /**
     * Five frames of the loading animation as drawCommands lists. Each frame after the second adds
     * one more quad.
     */
    public static final byte[][] loadingBoxFrames = {{2, 0, -88, -1, -88, 3, -40, 4, 40, 4, 40, 24, -40, 24},
            {4, 0, -88, -1, -88, 3, -40, 4, 40, 4, 40, 24, -40, 24, 0, 85, 85, 85, 3, -36, 4, -21, 4, -21, 23, -36, 23},
            {5, 0, -88, -1, -88, 3, -40, 4, 40, 4, 40, 24, -40, 24, 0, 85, 85, 85, 3, -36, 4, -21, 4, -21, 23, -36, 23,
            3, -17, 4, -2, 4, -2, 23, -17, 23},
            {6, 0, -88, -1, -88, 3, -40, 4, 40, 4, 40, 24, -40, 24, 0, 85, 85, 85, 3, -36, 4, -21, 4, -21, 23, -36, 23,
            3, -17, 4, -2, 4, -2, 23, -17, 23, 3, 2, 4, 17, 4, 17, 23, 2, 23},
            {7, 0, -88, -1, -88, 3, -40, 4, 40, 4, 40, 24, -40, 24, 0, 85, 85, 85, 3, -36, 4, -21, 4, -21, 23, -36, 23,
            3, -17, 4, -2, 4, -2, 23, -17, 23, 3, 2, 4, 17, 4, 17, 23, 2, 23, 3, 21, 4, 36, 4, 36, 23, 21, 23}};
    public static final byte[] loadingBackdropArt = {19, 0, 85, 85, 85, 3, -45, 25, -34, 25, -34, 45, -45, 45, 3, -60, 41,
            -40, 41, -40, 52, -60, 52, 1, -40, 46, 6, 1, -40, -46, 6, 1, 39, -46, 6, 1, 40, 46, 6, 3, -60, -52, -40, -52,
            -40, -41, -60, -41, 3, 40, -52, 60, -52, 60, -41, 40, -41, 3, 40, 41, 60, 41, 60, 52, 40, 52, 3, -45, -48,
            -34, -48, -34, -28, -45, -28, 3, 33, -47, 44, -47, 44, -27, 33, -27, 3, 34, 27, 45, 27, 45, 47, 34, 47, 3,
            -50, -33, 50, -33, 50, 32, -50, 32, 0, -88, -1, -88, 3, -45, -30, 45, -30, 45, 29, -45, 29, 0, -39, -1, -39,
            1, 30, -15, 9, 1, 24, -2, 3};
    /**
     * Set by requestFullRedraw. updatePausedScreen draws the shade once and clears it.
     */
    public static boolean pauseShadePending = false;
    public static Image shapeImage;
    public static int projectedY;
    public static int shapeY;
    public static GameText titleSprite;
    public static short[] lastSegment;
    /**
     * Bit n marks region n as reachable on the map. It is the second int of the save record.
     */
    public static int unlockedRoomBits;
    /**
     * Key sequence that checkCombo watches, and the position reached in it.
     */
    public static int[] comboKeys;
    public static int comboKeyPos;
    /**
     * Region the map starts on when it is entered with a negative argument. It is saved.
     */
    public static byte defaultState;
    /**
     * Room that continuing resumes, or -1 when there is none.
     */
    public static byte resumeRoom;
    public static byte currentRoom;
    public static byte posingTrack;
    public static byte difficulty;
    /**
     * Bit n marks region n as completed. It is the first int of the save record.
     */
    public static int completedRoomBits;
    public static int dlgTextLength;
    /**
     * Frame images indexed by frame number. frameOffsets holds two signed offset bytes per frame.
     */
    public static Image[] frameImages;
    public static byte[] frameOffsets;
    /**
     * Offsets of the frame each item last showed. Picking uses them for drawn items.
     */
    public static byte[] itemShiftX;
    public static byte[] itemShiftY;
    /**
     * Sprite sheet rows. Index 5 onward are frame numbers.
     */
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

    // Set by applyRoomExit: the map enters the exit target's room at once.
    public static boolean directEntry;
    // Values recorded by script opcodes 31 and 43; [2] is the exit target that applyRoomExit reads.
    public static byte[] modeParams = new byte[8];
    // Why the menu was left last: 0 into play, 1 to the title, 2 to the map.
    public static int menuExitReason;
    // The text box of startDialog/drawTextBlock and the text group it loaded (-1 none).
    public static GameText dlgText;
    /**
     * Line layout of dlgText, whose [0] is the line count.
     */
    public static short[] dlgLayout;
    /**
     * Font, box width and box height of the prepared text.
     */
    public static int dlgFont, dlgW, dlgH;
    public static int dlgGroup = -1;

    static {
        // The combo is the key bits 8, 16, 8, 16 and then 2. checkCombo compares each new press
        // with comboKeys[comboKeyPos].
        comboKeys = new int[]{8, 16, 8, 16, 2};
        comboKeyPos = 0;
        creditsShown = false;
        creditsTime = 0L;
    }

    public GameScreen() throws IOException {
        // super(false) keeps key events coming to keyPressed and keyReleased. Full-screen mode is
        // requested, and drawing still assumes screenWidth by screenHeight.
        super(false);
        setFullScreenMode(true);
        instance = this;
    }

    /**
     * The platform calls this when the canvas leaves the display. The game pauses, all sound stops
     * at once, and the next frames repaint fully.
     */
    public final void hideNotify() {
        pressedKeyBits = 0;
        // pressedKeyBits is cleared so keys held while the canvas was hidden do not come back as
        // held after the next endFrame.
        paused = true;
        // stopAll only marks slots. updateSounds right after performs the stops while the canvas
        // is hidden.
        stopAll();
        updateSounds();
        requestFullRedraw();
    }

    public final void showNotify() {
    }

    /**
     * The game loop runs on a new thread at normal priority. The caller's thread returns at once.
     */
    public final void start(PMMIDlet owner) {
        midlet = owner;
        Thread thread = new Thread(this);
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    public final void run() {
        graphics = getGraphics();
        // The screen target must be selected before setClip, because setClip acts on targetGraphics.
        setTarget(null);
        setClip(0, 0, screenWidth, screenHeight);
        gameLoop();
        // gameLoop returning is what ends the application. Nothing after it restarts the
        // loop.
        midlet.exitApp();
    }

    /**
     * Called during long loads when tickWhileLoading is set. It may draw a loading frame and
     * flush.
     */
    public static final void tick() {
        pollFrame();
    }

    public static final void endFrame() {
        sleep(5L);
        keysPrevious = keysHeld;
        // Latch order matters. keysHeld takes everything pressed since the last frame, including
        // keys already released, so a press and release inside one frame still shows as held for
        // one frame. Only after that are the released bits cleared. Example: bit 4 pressed and
        // released within a frame gives pressedKeyBits=4 and releasedKeyBits=4; here keysHeld=4 and
        // pressedKeyBits=0, and on the next call keysHeld=0, so isReleased(4) fires.
        // The key callbacks hold the canvas's lock while they set bits, so none is lost here.
        synchronized (instance) {
            keysHeld = pressedKeyBits;
            pressedKeyBits &= ~releasedKeyBits;
            releasedKeyBits = 0;
        }
    }

    // Maps a key code to its bit in the key state; unknown codes map to 0x100000
    private static int keyMask(int key) {
        // The tables are searched in order, so a code listed in two tables maps to the lower bit.
        // 0x100000 lies above every table bit (at most 1 << 10) and above the soft-key bits, so
        // unknown keys never match a game key test.
        for (int row = 0; row < keyCodeTables.length; row++) {
            for (int col = 0; col < keyCodeTables[row].length; col++) {
                if (key == keyCodeTables[row][col]) {
                    return 1 << row;
                }
            }
        }
        return 0x100000;
    }

    public final synchronized void keyPressed(int key) {
        forwardKeyToMoreGames(key);
        // forwardKeyToMoreGames runs before the bit is recorded. The super call follows, so the GameCanvas key
        // state also stays current.
        pressedKeyBits |= keyMask(key);
        super.keyPressed(key);
        if (key == -6) {
            // For -6 and -7 the bits are also put into releasedKeyBits, so endFrame clears them after
            // one frame even if the key is still down. They act as single-frame presses, not held
            // keys.
            releasedKeyBits |= 1;
            // 0x800 for -6 and 0x1000 for -7 are the bits that pollSoftKeys reads as the left and
            // right soft keys.
            releasedKeyBits |= 0x800;
            pressedKeyBits |= 0x800;
        }
        if (key == -7) {
            releasedKeyBits |= 4;
            releasedKeyBits |= 0x1000;
            pressedKeyBits |= 0x1000;
        }
    }

    public final synchronized void keyReleased(int key) {
        // A release only marks the bit for clearing. The bit stays in pressedKeyBits until endFrame,
        // so the press is never lost before the frame sees it.
        releasedKeyBits |= keyMask(key);
        super.keyReleased(key);
    }

    /**
     * A mask may combine several keys, and any one of them held counts. For example, 648 covers
     * three key bits.
     */
    public static final boolean isHeld(int key) {
        return (keysHeld & key) > 0;
    }

    /**
     * True on the first frame any bit of the mask is held after a frame in which none of them was.
     */
    public static final boolean isPressed(int key) {
        return (keysHeld & key) > 0 && (keysPrevious & key) == 0;
    }

    /**
     * True on the frame after the last held bit of the mask was let go.
     */
    public static final boolean isReleased(int key) {
        return (keysPrevious & key) > 0 && (keysHeld & key) == 0;
    }

    /**
     * Drops both latched states and the pending callback bits, so a key still held must be pressed
     * again before it registers.
     */
    public static final void clearKeys() {
        keysHeld = 0;
        keysPrevious = 0;
        pressedKeyBits = 0;
        releasedKeyBits = 0;
    }

    public static final void setTarget(Image image) {
        // Null selects the screen, whose size is fixed at 128x160 and not queried from the canvas.
        // Every draw helper below goes through targetGraphics, so this must run after graphics is set,
        // or targetGraphics stays null.
        if (image == null) {
            targetGraphics = graphics;
            targetWidth = screenWidth;
            targetHeight = screenHeight;
        } else {
            targetGraphics = image.getGraphics();
            targetWidth = image.getWidth();
            targetHeight = image.getHeight();
        }
    }

    public static final void setColor(int color) {
        targetGraphics.setColor(color);
    }

    public static final void setColorRgb(int red, int green, int blue) {
        targetGraphics.setColor(red, green, blue);
    }

    public static final int getColor() {
        return targetGraphics.getColor();
    }

    public static final void setDisplayColor(int color) {
        // The host, MicroEmulator, has no getDisplayColor (it prints an error and answers -1); its
        // display shows every colour, so the colour is set as given.
        targetGraphics.setColor(color);
    }

    public static final void fillRect(int x, int y, int width, int height) {
        targetGraphics.fillRect(x, y, width, height);
    }

    public static final void drawImage(Image image, int x, int y, int anchor) {
        targetGraphics.drawImage(image, x, y, anchor);
    }

    public static final void drawLine(int x1, int y1, int x2, int y2) {
        targetGraphics.drawLine(x1, y1, x2, y2);
    }

    public static final void fillRoundRect(int x, int y, int width, int height, int cornerW, int cornerH) {
        targetGraphics.fillRoundRect(x, y, width, height, cornerW, cornerH);
    }

    public static final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        targetGraphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    /**
     * Only triangles with all three corners beyond the same edge are skipped. Everything else goes
     * to Graphics, which clips.
     */
    public static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        if ((x1 < 0 && x2 < 0 && x3 < 0)
                || (y1 < 0 && y2 < 0 && y3 < 0)
                || (x1 > targetWidth && x2 > targetWidth && x3 > targetWidth)
                || (y1 > targetHeight && y2 > targetHeight && y3 > targetHeight)) {
            return;
        }
        targetGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Acts on the current target. A clip set on one target does not carry over when setTarget
     * selects another.
     */
    public static final void setClip(int x, int y, int width, int height) {
        targetGraphics.setClip(x, y, width, height);
    }

    public static final void flushFrame() {
        instance.flushGraphics();
    }

    /**
     * Order of a frame's end: sounds requested this frame are served, soft-key labels are drawn,
     * and keys are latched for the next frame. The game clock and music then advance and any
     * transition is drawn over the frame, and finally the buffer is shown and the frame is held to
     * 40 ms.
     */
    public static final void renderFrame() {
        updateSounds();
        drawPendingImages();
        endFrame();
        postFrameUpdate();
        flushFrame();
        throttleFrame();
    }

    /**
     * An interruption or other exception only ends the sleep early.
     */
    public static final void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    public static final void collectGarbage() {
        System.gc();
    }

    /**
     * After a collection it yields up to ten times and stops early once free memory reads lower
     * than it did before the collection.
     */
    public static final void collectGarbageAndYield() {
        long freeBefore = Runtime.getRuntime().freeMemory();
        System.gc();
        for (int i = 0; i < 10; i++) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < freeBefore) {
                return;
            }
        }

    }

    /**
     * If 15 ms passed since lastTime, it sleeps 25 ms. lastTime is read again after the sleep, so
     * the next frame is measured from now.
     */
    public static final void throttleFrame() {
        currentTime = timeMillis();
        if (currentTime - lastTime < 40L) {
            sleep(40L - (currentTime - lastTime));
        }
        lastTime = timeMillis();
    }

    public static final void saveData(byte data[]) {
        saveRecord(data, gameCode);
    }

    public static final void saveRecord(byte data[], String storeName) {
        RecordStore recordstore = null;
        try {
            // Only record 1 is used. The first save adds it and later saves overwrite it. Errors
            // are dropped silently, and the store is closed.
            if ((recordstore = RecordStore.openRecordStore(storeName, true)) != null) {
                if (recordstore.getNumRecords() == 0) {
                    recordstore.addRecord(data, 0, data.length);
                } else {
                    recordstore.setRecord(1, data, 0, data.length);
                }
                recordstore.closeRecordStore();
            }
        } catch (Exception _ex) {
            try {
                // If opening failed, recordstore is null and this close throws, and the inner
                // catch absorbs that.
                recordstore.closeRecordStore();
            } catch (Exception _ex2) {
            }
        }
    }

    public static final byte[] loadSaveData() {
        return loadRecord(gameCode);
    }

    public static final byte[] loadRecord(String storeName) {
        byte data[] = null;
        RecordStore recordstore = null;
        try {
            // The store is created if absent, so a first run finds it empty, getRecord throws, the
            // store is closed and null is returned.
            if ((recordstore = RecordStore.openRecordStore(storeName, true)) != null) {
                data = recordstore.getRecord(1);
                recordstore.closeRecordStore();
            }
        } catch (Exception _ex) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception _ex2) {
            }
        }
        return data;
    }

    public static final void saveState() {
        // Record layout, 19 bytes: four little-endian ints (completed regions, unlocked regions,
        // story latches, language), then previousRoom, defaultState and resumeRoom. loadState
        // reads them in the same order.
        byte data[] = new byte[19];
        int i = 0;
        data[i++] = (byte) (completedRoomBits & 0xff);
        data[i++] = (byte) (completedRoomBits >> 8 & 0xff);
        data[i++] = (byte) (completedRoomBits >> 16 & 0xff);
        data[i++] = (byte) (completedRoomBits >> 24 & 0xff);
        data[i++] = (byte) (unlockedRoomBits & 0xff);
        data[i++] = (byte) (unlockedRoomBits >> 8 & 0xff);
        data[i++] = (byte) (unlockedRoomBits >> 16 & 0xff);
        data[i++] = (byte) (unlockedRoomBits >> 24 & 0xff);
        data[i++] = (byte) (storyLatches & 0xff);
        data[i++] = (byte) (storyLatches >> 8 & 0xff);
        data[i++] = (byte) (storyLatches >> 16 & 0xff);
        data[i++] = (byte) (storyLatches >> 24 & 0xff);
        data[i++] = (byte) (savedLanguage & 0xff);
        data[i++] = (byte) (savedLanguage >> 8 & 0xff);
        data[i++] = (byte) (savedLanguage >> 16 & 0xff);
        data[i++] = (byte) (savedLanguage >> 24 & 0xff);
        data[i++] = previousRoom;
        data[i++] = defaultState;
        data[i++] = resumeRoom;
        saveData(data);
    }

    /**
     * A record shorter than 19 bytes throws an index error and the method returns false. Any field
     * read before the error keeps its new value.
     */
    public static final boolean loadState() {
        byte data[];
        if ((data = loadSaveData()) == null) {
            return false;
        }
        int i = 0;
        try {
            // The masks undo sign extension. Without them, a negative byte shifted by 8 would fill
            // the high bits with ones.
            completedRoomBits = data[i++] & 0xff | data[i++] << 8 & 0xff00 | data[i++] << 16 & 0xff0000 | data[i++] << 24 & 0xff000000;
            unlockedRoomBits = data[i++] & 0xff | data[i++] << 8 & 0xff00 | data[i++] << 16 & 0xff0000 | data[i++] << 24 & 0xff000000;
            storyLatches = data[i++] & 0xff | data[i++] << 8 & 0xff00 | data[i++] << 16 & 0xff0000 | data[i++] << 24 & 0xff000000;
            savedLanguage = data[i++] & 0xff | data[i++] << 8 & 0xff00 | data[i++] << 16 & 0xff0000 | data[i++] << 24 & 0xff000000;
            previousRoom = data[i++];
            defaultState = data[i++];
            resumeRoom = data[i++];
        } catch (Exception _ex) {
            return false;
        }
        return true;
    }

    /**
     * Every slot starts with nothing assigned: type 999, loop count 1, no requests and no players.
     */
    public static final void allocateSlots(int count) {
        soundSlots = count;
        playRequested = new boolean[count];
        stopRequested = new boolean[count];
        justLoaded = new boolean[count];
        counters = new int[count];
        loopCounts = new int[count];
        soundTypes = new int[count];
        playingSlot = -1;
        players = new Player[count];
        midiPlayers = new Player[count];
        midiPlayerCount = 0;
        sampledPlayerCount = 0;
        soundNames = new String[count];
        for (int j = 0; j < soundSlots; j++) {
            playRequested[j] = false;
            stopRequested[j] = false;
            justLoaded[j] = false;
            counters[j] = 5;
            loopCounts[j] = 1;
            soundTypes[j] = 999;
            players[j] = null;
            midiPlayers[j] = null;
        }

    }

    /**
     * Records the name and type but creates no player. updateSounds loads the slot when a play is
     * requested. It returns -3 for a slot out of range, -2 when already loaded, -1 without a name,
     * and -4 when queued.
     */
    public static final int queueSound(int slot, String soundName, int soundType, int i) {
        if (slot >= soundSlots) {
            return -3;
        }
        if (isLoaded(slot)) {
            return -2;
        }
        if (soundName == null) {
            return -1;
        }
        if (tickWhileLoading) {
            tick();
        }
        soundTypes[slot] = soundType;
        if (!soundName.equals(soundNames[slot])) {
            soundNames[slot] = soundName;
        }
        return -4;
    }

    /**
     * Makes the same checks as queueSound, then creates and realizes a player at once, unless
     * another player is alive. In that case it only records the slot and returns -4.
     */
    public static final int loadSound(int slot, String soundName, int soundType, int i) {
        if (slot >= soundSlots) {
            return -3;
        }
        if (isLoaded(slot)) {
            return -2;
        }
        if (soundName == null) {
            return -1;
        }
        if (tickWhileLoading) {
            tick();
        }
        soundTypes[slot] = soundType;
        if (!soundName.equals(soundNames[slot])) {
            soundNames[slot] = soundName;
        }
        // Any String's class works for getResourceAsStream, and the leading slash looks the name
        // up from the archive root.
        String s1 = "";
        if (activePlayers >= 1) {
            return -4;
        }
        Player player = null;
        try {
            InputStream soundStream = null;
            // Types 6 (wav), 7 (amr) and 8 (mp3) go into players, while 2 (sp-midi) and 1 (midi)
            // go into midiPlayers.
            if (soundType == 6) {
                soundStream = s1.getClass().getResourceAsStream("/" + soundName + ".wav");
                players[slot] = Manager.createPlayer(soundStream, "audio/x-wav");
                player = players[slot];
            }
            if (soundType == 7) {
                soundStream = s1.getClass().getResourceAsStream("/" + soundName + ".amr");
                players[slot] = Manager.createPlayer(soundStream, "audio/amr");
                player = players[slot];
            }
            if (soundType == 8) {
                soundStream = s1.getClass().getResourceAsStream("/" + soundName + ".mp3");
                players[slot] = Manager.createPlayer(soundStream, "audio/mp3");
                player = players[slot];
            }
            if (soundType == 2) {
                soundStream = s1.getClass().getResourceAsStream("/" + soundName + ".mid");
                midiPlayers[slot] = Manager.createPlayer(soundStream, "audio/sp-midi");
                player = midiPlayers[slot];
            }
            if (soundType == 1) {
                soundStream = s1.getClass().getResourceAsStream("/" + soundName + ".mid");
                midiPlayers[slot] = Manager.createPlayer(soundStream, "audio/midi");
                player = midiPlayers[slot];
            }
            // An unknown type leaves player null, so this call throws. The catch then finds no
            // player to clean up and returns -1.
            player.realize();
            // Polls every 30 ms until the player reports REALIZED.
            for (; player.getState() != Player.REALIZED; sleep(30L)) {
            }
            // justLoaded delays the first start by one updateSounds pass.
            activePlayers++;
            justLoaded[slot] = true;
            if (soundType == 1 || soundType == 2) {
                return 0;
            }
            if (soundType == 6 || soundType == 7 || soundType == 8) {
                return 0;
            } else {
                return -2;
            }
        } catch (Exception _ex) {
            // A failure after the player was created closes it and empties the slot, so isLoaded
            // is false again.
            if (player != null) {
                player.close();
                players[slot] = null;
                midiPlayers[slot] = null;
                soundTypes[slot] = 999;
                soundNames[slot] = "";
            }
        }
        return -1;
    }

    /**
     * Closes the slot's player, polls until it reports CLOSED, and frees the slot so isLoaded
     * becomes false.
     */
    public static final void releaseSound(int slot) {
        Player player = null;
        if (players[slot] != null) {
            player = players[slot];
            sampledPlayerCount--;
        }
        if (midiPlayers[slot] != null) {
            player = midiPlayers[slot];
            midiPlayerCount--;
        }
        if (player != null) {
            player.close();
            for (; player.getState() != Player.CLOSED; sleep(30L)) {
            }
            midiPlayers[slot] = players[slot] = null;
            activePlayers--;
        }
    }

    public static final boolean isLoaded(int slot) {
        if (players[slot] != null) {
            return true;
        }
        return midiPlayers[slot] != null;
    }

    public static final boolean isPlaying(int slot, int soundType) {
        if (!soundEnabled) {
            return false;
        }
        boolean playing = false;
        // A pending request counts as playing. A sampled type (6, 7, 8) checks the sampled player
        // and a MIDI type (1, 2) the MIDI player. With -1 both are checked and the MIDI state wins.
        if ((soundType == soundTypes[slot] || soundType == -1) && playRequested[slot]) {
            return true;
        }
        if ((soundType == 6 || soundType == 7 || soundType == 8 || soundType == -1) && players[slot] != null) {
            playing = players[slot].getState() == Player.STARTED;
        }
        if ((soundType == 1 || soundType == 2 || soundType == -1) && midiPlayers[slot] != null) {
            playing = midiPlayers[slot].getState() == Player.STARTED;
        }
        return playing;
    }

    /**
     * Returns true when the request was taken, or when sound is off. It returns false when
     * throttled, when the slot already plays, or, for sampled sounds, while any slot plays. The
     * player starts later, in updateSounds.
     */
    public static final boolean tryPlay(int slot, int loopCount) {
        if (!soundEnabled) {
            return true;
        }
        // If two calls come 60 ms apart, the second returns false, and it does not move the
        // timestamp.
        if (timeMillis() - lastPlayRequestTime < 100L) {
            return false;
        }
        lastPlayRequestTime = timeMillis();
        if (isPlaying(slot, -1)) {
            return false;
        }
        int playingCount = 0;
        if (soundTypes[slot] == 6 || soundTypes[slot] == 7 || soundTypes[slot] == 8) {
            for (int i1 = 0; i1 < soundSlots; i1++) {
                if (isPlaying(i1, soundTypes[i1])) {
                    playingCount++;
                }
            }

            if (playingCount >= 1) {
                return false;
            }
        }
        playRequested[slot] = true;
        loopCounts[slot] = loopCount;
        return true;
    }

    /**
     * Only marks slots. The players stop at the next updateSounds.
     */
    public static final void stopAll() {
        if (!soundEnabled) {
            return;
        }
        for (int i = 0; i < soundSlots; i++) {
            stopRequested[i] = true;
        }

    }

    /**
     * The MIDI player is used if the slot has one. Exceptions from stop or setMediaTime are
     * ignored, and the media time is rewound to 0 so a later start plays from the beginning.
     */
    private static void stopSound(int slot, boolean onlyIfStarted) {
        Player player = null;
        if (midiPlayers[slot] != null) {
            player = midiPlayers[slot];
        } else {
            player = players[slot];
        }
        try {
            if (player != null) {
                try {
                    if (onlyIfStarted) {
                        // With onlyIfStarted set the player is stopped only if STARTED. Either way it
                        // is rewound to the start.
                        if (player.getState() == Player.STARTED) {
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

    /**
     * Serves requests slot by slot. A pending stop goes first. A pending play then stops and
     * releases the other slots so only one sound plays, the slot is loaded if needed, and the
     * player starts one pass after loading.
     */
    public static final void updateSounds() {
        if (!soundEnabled) {
            return;
        }
        if (playRequested == null) {
            return;
        }
        for (int i = 0; i < soundSlots; i++) {
            if (stopRequested[i]) {
                stopRequested[i] = false;
                stopSound(i, false);
                // A slot of type 0 keeps its player. Any other type is released after stopping and
                // is loaded again the next time it plays.
                if (soundTypes[i] != 0) {
                    releaseSound(i);
                }
                if (playingSlot == i) {
                    playingSlot = -1;
                }
            }
            if (playRequested[i]) {
                // With a known playing slot, only that one is stopped. Otherwise all other slots
                // are stopped and released, and the loop below waits in 5 ms sleeps until none of
                // them reports playing.
                if (playingSlot != -1) {
                    if (i != playingSlot) {
                        stopSound(playingSlot, false);
                        playRequested[playingSlot] = false;
                        if (soundTypes[playingSlot] != 0) {
                            releaseSound(playingSlot);
                        }
                        playingSlot = -1;
                    }
                } else {
                    for (int j = 0; j < soundSlots; j++) {
                        if (j != i) {
                            stopSound(j, false);
                            if (soundTypes[j] != 0) {
                                releaseSound(j);
                            }
                            playRequested[j] = false;
                        }
                    }

                    // Each pass rescans the slots from the start. othersPlaying stays true only if
                    // some slot other than i still plays.
                    boolean othersPlaying = true;
                    while (othersPlaying) {
                        for (int k3 = 0; k3 < soundSlots; k3++) {
                            if (k3 != i && isPlaying(k3, -1)) {
                                othersPlaying = true;
                                break;
                            }
                            othersPlaying = false;
                        }

                        sleep(5L);
                    }
                }
            }
            // MicroEmulator closes a MIDI player at its end (a phone keeps it PREFETCHED) and a
            // closed one cannot start again, so a request lets it go and the slot loads anew.
            if (playRequested[i] && midiPlayers[i] != null && midiPlayers[i].getState() == Player.CLOSED) {
                releaseSound(i);
            }
            // A slot with a play request but no player is loaded now. An unloaded slot without a
            // request is skipped.
            if (!isLoaded(i)) {
                if (soundTypes[i] != 0 && playRequested[i]) {
                    boolean wasTicking = tickWhileLoading;
                    // tickWhileLoading is cleared so loadSound does not call tick() from inside this
                    // update.
                    tickWhileLoading = false;
                    // When loadSound creates no player, the request is still consumed further down
                    // and nothing starts.
                    loadSound(i, soundNames[i], soundTypes[i], 0);
                    tickWhileLoading = wasTicking;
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
            // A slot just loaded by loadSound has justLoaded set, so its start is deferred to the
            // next update pass.
            if (justLoaded[i]) {
                justLoaded[i] = false;
            } else if (playRequested[i]) {
                playRequested[i] = false;
                try {
                    if (player != null && player.getState() != Player.STARTED) {
                        // A loop count of -1 repeats without end, as resumeMusic asks, and 1 plays
                        // once.
                        player.setLoopCount(loopCounts[i]);
                        player.start();
                        playingSlot = i;
                    }
                } catch (MediaException _ex) {
                }
            }
        }

    }

    /**
     * Linear search over the index. It returns -1 when the id is absent.
     */
    public static final int findResource(short id) {
        for (int i = 0; i < entryCount; i++) {
            if (resourceIds[i] == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Reads head.bfc: an unsigned 16-bit count, then 10 bytes per entry. A read error leaves the
     * tables partly filled and is ignored. The stream stays open with openPackId -1, so the next
     * seek reopens a pack.
     */
    public static final void loadResourceIndex() {
        openPackId = -1;
        packPosition = 0;
        buildCrcTable();
        try {
            String s = "/head.bfc";
            inputStream = new DataInputStream(s.getClass().getResourceAsStream(s));
            int count;
            resourceIds = new short[count = entryCount = inputStream.readUnsignedShort()];
            byteTableA = new byte[count];
            entryOffsets = new int[count];
            entryPacks = new byte[count];
            entrySizes = new int[count];
            for (int j = 0; j < count; j++) {
                resourceIds[j] = (short) inputStream.readUnsignedShort();
                byteTableA[j] = inputStream.readByte();
                entryOffsets[j] = inputStream.readUnsignedByte() << 16 | inputStream.readUnsignedByte() << 8 | inputStream.readUnsignedByte();
                entryPacks[j] = (byte) inputStream.readUnsignedByte();
                entrySizes[j] = currentEntrySize = inputStream.readUnsignedByte() << 16 | inputStream.readUnsignedByte() << 8 | inputStream.readUnsignedByte();
            }

        } catch (Exception _ex) {
        }
    }

    /**
     * Table-driven CRC-16 shifted most significant bit first. Entry i is the register after
     * passing byte i through eight steps with crcPoly.
     */
    public static final void buildCrcTable() {
        for (int i = 0; i < 256; i++) {
            int crc = 0;
            int shifted = i << 8;
            for (int l = 0; l < 8; l++) {
                crc = ((crc ^ shifted) & 0x8000) != 0 ? crc << 1 ^ crcPoly : crc << 1;
                shifted <<= 1;
                crc &= 0xffff;
            }

            crcTable[i] = crc;
        }

    }

    // CRC-16 over each char of the string, high byte first.
    public static final short crc16(String name) {
        // Starts from 0xFFFF, and each char feeds its high and then its low byte. The result is
        // cast to short, so ids above 32767 come out negative, which is why many literal resource
        // ids in this class are negative.
        int crc = 65535;
        for (int j = 0; j < name.length(); j++) {
            char ch;
            byte highByte = (byte) ((ch = name.charAt(j)) >> 8);
            crc = (crcTable[0xff & (crc >> 8 ^ highByte)] ^ crc << 8) & 0xffff;
            byte lowByte = (byte) (ch & 0xff);
            crc = (crcTable[0xff & (crc >> 8 ^ lowByte)] ^ crc << 8) & 0xffff;
        }

        return (short) (crc & 0xffff);
    }

    /**
     * Reads a whole entry found by the CRC-16 of its name, or returns null when the name is
     * absent.
     */
    public static final byte[] readBytesByName(String name) {
        return readBytes(crc16(name));
    }

    public static final byte[] readBytes(short id) {
        if (!seekResource(id)) {
            return null;
        }
        return readBytesInto(new byte[currentEntrySize], 0, currentEntrySize);
    }

    public static final byte[] readBytesByKey(String name) {
        return readBytesById(crc16(name));
    }

    public static final byte[] readBytesById(short id) {
        return readBytes(id);
    }

    public static final short[] readShortArrayByName(String name) {
        return readShortArray(crc16(name));
    }

    /**
     * Reads size/2 big-endian shorts. With an odd size, the last byte is left unread.
     */
    public static final short[] readShortArray(short id) {
        if (!seekResource(id)) {
            return null;
        }
        short values[] = new short[currentEntrySize / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = readShort();
        }

        return values;
    }

    /**
     * Tries the packed index under the name's CRC first. Otherwise it opens a loose file of that
     * name from the archive root. Either way, reads then continue from inputStream.
     */
    public static final boolean openResource(String name) {
        if (seekResource(crc16(name))) {
            return true;
        }
        try {
            InputStream fileStream = null;
            if ((fileStream = name.getClass().getResourceAsStream("/" + name)) == null) {
                return false;
            }
            // The open pack is closed, so the next seek reopens it rather than skipping in this
            // file.
            if (inputStream != null) {
                closeResource();
            }
            inputStream = new DataInputStream(fileStream);
            return true;
        } catch (Exception _ex) {
            return false;
        }
    }

    /**
     * Positions inputStream at the start of an entry. It skips forward in the open pack when the
     * entry lies at or after the current position, and otherwise reopens the entry's pack and
     * skips from its start. Streams cannot go back, so an earlier entry always costs a reopen.
     */
    public static final boolean seekResource(short id) {
        if (tickWhileLoading) {
            tick();
        }
        int entry;
        if ((entry = findResource(id)) != -1) {
            // The entry size is left in currentEntrySize, which readBytes and readShortArray use as
            // the length to read.
            currentEntrySize = entrySizes[entry];
            if (openPackId == entryPacks[entry] && packPosition <= entryOffsets[entry]) {
                skipBytes(entryOffsets[entry] - packPosition);
            } else {
                try {
                    if (inputStream != null) {
                        closeResource();
                    }
                    // The pack number from the index becomes the file name, so pack 3 is read from
                    // /3.bfc.
                    inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/" + entryPacks[entry] + ".bfc"));
                    skipBytes(entryOffsets[entry]);
                    openPackId = entryPacks[entry];
                    packPosition = entryOffsets[entry];
                } catch (Exception _ex) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * packPosition advances by the full count before skipping. skip may move fewer bytes than
     * asked, so the loop repeats until the count is used up.
     */
    public static final void skipBytes(int count) {
        packPosition += count;
        try {
            for (; count > 0; count = (int) (count - inputStream.skip(count))) {
            }
        } catch (Exception _ex) {
        }
    }

    public static final byte[] readBytesInto(byte buffer[], int offset, int length) {
        // The position advances by the full request up front. read can return fewer bytes than
        // asked, so the loop repeats until all j bytes are in. An early end of the stream gives
        // null.
        packPosition += length;
        int bytesRead = 0;
        try {
            while (length > 0) {
                if ((bytesRead = inputStream.read(buffer, offset, length)) < 0) {
                    return null;
                }
                length -= bytesRead;
                offset += bytesRead;
            }
        } catch (Exception _ex) {
            return null;
        }
        return buffer;
    }

    public static final short readShort() {
        // Every read helper must advance packPosition by the bytes it consumes, or later forward
        // skips land at the wrong offset. On failure -1 is returned, which cannot be told apart
        // from stored data equal to -1.
        packPosition += 2;
        try {
            return inputStream.readShort();
        } catch (Exception _ex) {
        }
        return -1;
    }

    /**
     * Same rule as readShort: packPosition advances first, and -1 comes back on a read error.
     */
    public static final int readUByte() {
        packPosition++;
        try {
            return inputStream.readUnsignedByte();
        } catch (Exception _ex) {
        }
        return -1;
    }

    public static final byte readByte() {
        packPosition++;
        try {
            return inputStream.readByte();
        } catch (Exception _ex) {
        }
        return -1;
    }

    public static final int readInt() {
        packPosition += 4;
        try {
            return inputStream.readInt();
        } catch (Exception _ex) {
        }
        return -1;
    }

    /**
     * inputStream is cleared even when close fails. openPackId is reset only when close succeeds.
     */
    public static final void closeResource() {
        try {
            inputStream.close();
            openPackId = -1;
        } catch (Exception _ex) {
        }
        inputStream = null;
    }

    /**
     * 16.16 product computed in a long, so no intermediate overflow occurs. 98304 (1.5) times
     * 131072 (2.0) gives 196608 (3.0). The shift rounds toward negative infinity.
     */
    public static final int mulFixed(int x, int y) {
        return (int) (((long) x * y) >> 16);
    }

    /**
     * 16.16 quotient. Division by zero returns Integer.MAX_VALUE instead of throwing.
     * divFixed(65536, 131072) gives 32768, that is 1/2.
     */
    public static final int divFixed(int x, int y) {
        if (y == 0) {
            return Integer.MAX_VALUE;
        }
        return (int) (((long) x << 16) / y);
    }

    public static final int vectorLength(int dx, int dy, int dz, int guess) {
        // Each square is shifted back by 16 so the sum stays in 16.16. guess is only a starting value
        // for the root, not a component.
        long sumSq = ((long) dx * dx >> 16)
                + ((long) dy * dy >> 16)
                + ((long) dz * dz >> 16);
        return (int) sqrtFixed(sumSq, guess);
    }

    /**
     * Five steps toward the 16.16 root from guess. Each step removes (guess² - value)/(4·guess),
     * which is half of a Newton step. A guess of 0 would divide by zero, so that case uses isqrt.
     */
    public static final long sqrtFixed(long value, long guess) {
        if (guess == 0) {
            return isqrt(value);
        }
        for (int i = 0; i < 5; i++) {
            guess -= ((guess * guess >> 16) - value << 16) / (guess << 2);
        }
        return guess;
    }

    // Integer square root found digit by digit in base 100, scaled by 256.
    public static final long isqrt(long value) {
        // The first loop finds the largest power of 100 not above value. For 65536 this is 10000,
        // so the root is built from three base-100 digits.
        long place = 0L;
        long nextPlace = 1L;
        for (long quotient = value; quotient > 0L; quotient = value / nextPlace) {
            place = nextPlace;
            nextPlace *= 100L;
        }
        long root = 0L;
        for (; place > 0L; place /= 100L) {
            long prefix = value / place;
            long start;
            // Takes the largest next digit whose square stays within the prefix. For 65536 the
            // prefixes 6, 655 and 65536 give roots 2, 25 and 256. Shifting by 8 then gives 65536,
            // the 16.16 root of 1.0, because sqrt(v/65536)·65536 equals sqrt(v)·256.
            for (long candidate = start = 10L * root; candidate < start + 10L && candidate * candidate <= prefix; candidate += 1L) {
                root = candidate;
            }
        }
        return root << 8;
    }

    public static final int enabledEntryIndex(int ordinal) {
        // Returns the index of the i-th set flag, counting from zero, in the current page, or -1
        // if there are fewer. Example: flags {F,T,F,T} with i=1 give 3.
        int size = entryEnabled[menuPage].length;
        int enabledSeen = 0;
        for (int i1 = 0; i1 < size; i1++) {
            if (entryEnabled[menuPage][i1]) {
                if (enabledSeen >= ordinal) {
                    return i1;
                }
                enabledSeen++;
            }
        }

        return -1;
    }

    public static final int countEnabledBefore(int end) {
        // Counts set flags before index i, the inverse of enabledEntryIndex. With the flags above,
        // countEnabledBefore(3) is 1.
        int count = 0;
        for (int k = 0; k < end; k++) {
            if (entryEnabled[menuPage][k]) {
                count++;
            }
        }

        return count;
    }

    public static final void setEntryEnabled(int page, int entry, boolean enabled) {
        entryEnabled[page][entry] = enabled;
    }

    public static final int[] getPageEnterCommands(int page) {
        return pageCommands[page][0];
    }

    public static final int[] getPageLeaveCommands(int page) {
        return pageCommands[page][1];
    }

    /**
     * One call per menu frame. New presses of bit 64 move to the next enabled entry and bit 32 to
     * the previous one, and then the command list to run is returned, or null.
     */
    public static final int[] pollMenuCommands() {
        if ((keysHeld & 64) > 0 && (keysPrevious & 64) == 0) {
            int startEntry = selectedEntry;
            do {
                // The cursor does not wrap. Past either end it falls back to where it started.
                selectedEntry++;
                if (selectedEntry >= entryTextIds[menuPage].length) {
                    selectedEntry = startEntry;
                }
            } while (!entryEnabled[menuPage][selectedEntry]);
        }
        if ((keysHeld & 32) > 0 && (keysPrevious & 32) == 0) {
            int startEntry = selectedEntry;
            do {
                selectedEntry--;
                if (selectedEntry < 0) {
                    selectedEntry = startEntry;
                }
            } while (!entryEnabled[menuPage][selectedEntry]);
        }
        byte leftLabel = entryLeftLabels[menuPage][selectedEntry];
        byte rightLabel = entryRightLabels[menuPage][selectedEntry];
        // The left soft key or fire chooses the entry's own commands, and the right soft key goes
        // back.
        int pressedLabel = pollSoftKeysOrFire(leftLabel, rightLabel, true);
        if (pressedLabel == leftLabel && pressedLabel != -1) {
            return entryCommands[menuPage][selectedEntry];
        }
        if (pressedLabel == rightLabel && pressedLabel != -1) {
            // pageBackTargets is packed into bits 8-15 above the 65536 base, so counter 3 gives 66304.
            return new int[]{65536 + (pageBackTargets[menuPage] << 8)};
        }
        // Bits 16 and 8 adjust an entry that holds an effect-2 command. The command comes back
        // with its low byte set to 1 or 255, which mirrorSignedByte turns into 1 and -1, the
        // switch-off and switch-on values of handleCommand.
        if ((keysHeld & 16) > 0 && (keysPrevious & 16) == 0) {
            for (int i = 0; i < entryCommands[menuPage][selectedEntry].length; i++) {
                if ((entryCommands[menuPage][selectedEntry][i] & 16711680) == 131072) {
                    return new int[]{(entryCommands[menuPage][selectedEntry][i] & 16776960) + 1};
                }
            }
        }
        if ((keysHeld & 8) > 0 && (keysPrevious & 8) == 0) {
            for (int i = 0; i < entryCommands[menuPage][selectedEntry].length; i++) {
                if ((entryCommands[menuPage][selectedEntry][i] & 16711680) == 131072) {
                    return new int[]{(entryCommands[menuPage][selectedEntry][i] & 16776960) + 255};
                }
            }
        }
        return null;
    }

    public static final boolean isPageHidden() {
        return pageHidden[menuPage];
    }

    /**
     * Position of the cursor among the enabled entries, the row that drawItemList highlights.
     */
    public static final int cursorRow() {
        return countEnabledBefore(selectedEntry);
    }

    /**
     * An ordinal at or past the enabled count sets selectedEntry to -1.
     */
    public static final void setCursor(int ordinal) {
        selectedEntry = enabledEntryIndex(ordinal);
    }

    public static final int countEnabledEntries() {
        return countEnabledBefore(entryTextIds[menuPage].length);
    }

    public static final int[] getEntryCommands(int ordinal) {
        int index = enabledEntryIndex(ordinal);
        return entryCommands[menuPage][index];
    }

    public static final int extractRed(int i) {
        return (16711680 & i) >> 16;
    }

    public static final int extractGreen(int i) {
        return (65280 & i) >> 8;
    }

    /**
     * Maps the low byte: 0..127 stay as they are and 128..255 become 126 down to -1. So 255 gives
     * -1 and 254 gives 0.
     */
    public static final int mirrorSignedByte(int i) {
        int i2 = i & 255;
        return i2 > 127 ? 254 - i2 : i2;
    }

    /**
     * Reads a page-count byte, then each page in turn. The fields are read strictly in sequence,
     * so their order must match the resource exactly.
     */
    public static final void loadMenuTable(short resource) {
        seekResource(resource);
        int pageCount = readUByte();
        entryCommands = new int[pageCount][][];
        pageCommands = new int[pageCount][][];
        entryTextIds = new int[pageCount][];
        entryLeftLabels = new byte[pageCount][];
        entryRightLabels = new byte[pageCount][];
        pageBackTargets = new int[pageCount];
        pageTitleIds = new int[pageCount];
        pageHidden = new boolean[pageCount];
        entryEnabled = new boolean[pageCount][];
        for (int page = 0; page < pageCount; page++) {
            loadMenuPage(page);
        }
    }

    /**
     * Page layout: entry count, hidden flag, back page, title id (an int), a spare byte, the enter
     * and leave command lists, then for each entry a text id, left and right label bytes and a
     * command list. Every entry starts enabled.
     */
    private static void loadMenuPage(int page) {
        int count = readUByte();
        entryCommands[page] = new int[count][];
        entryTextIds[page] = new int[count];
        entryLeftLabels[page] = new byte[count];
        entryRightLabels[page] = new byte[count];
        entryEnabled[page] = new boolean[count];
        pageHidden[page] = readUByte() == 1;
        pageBackTargets[page] = readUByte();
        pageTitleIds[page] = readInt();
        // unused byte in the page header
        readUByte();
        pageCommands[page] = new int[2][];
        pageCommands[page][0] = readIntArray();
        pageCommands[page][1] = readIntArray();
        for (int i = 0; i < count; i++) {
            entryTextIds[page][i] = readInt();
            entryLeftLabels[page][i] = readByte();
            entryRightLabels[page][i] = readByte();
            entryCommands[page][i] = readIntArray();
            entryEnabled[page][i] = true;
        }
    }

    /**
     * A length byte, then that many big-endian ints.
     */
    private static int[] readIntArray() {
        int length = readUByte();
        int[] values = new int[length];
        for (int i = 0; i < length; i++) {
            values[i] = readInt();
        }
        return values;
    }

    /**
     * Records the labels to draw this frame and reports which soft key was newly pressed. Passing
     * -1 as a label hides that side and can still be returned as -1.
     */
    public static final int pollSoftKeys(int leftLabel, int rightLabel) {
        leftSoftLabel = leftLabel;
        rightSoftLabel = rightLabel;
        // Bit 2048 takes precedence over 4096 when both are newly pressed. The chosen values stay
        // in leftSoftLabel and rightSoftLabel for drawPendingImages.
        if ((keysHeld & 2048) > 0 && (keysPrevious & 2048) == 0) {
            return leftSoftLabel;
        }
        if ((keysHeld & 4096) <= 0 || (keysPrevious & 4096) != 0) {
            return -1;
        }
        return rightSoftLabel;
    }

    /**
     * Like pollSoftKeys, except that a new press of bit 1 also picks the left label when
     * fireSelectsLeft is set and that label is not negative.
     */
    public static final int pollSoftKeysOrFire(int leftLabel, int rightLabel, boolean fireSelectsLeft) {
        leftSoftLabel = leftLabel;
        rightSoftLabel = rightLabel;
        if ((keysHeld & 2048) > 0 && (keysPrevious & 2048) == 0) {
            return leftSoftLabel;
        }
        if ((keysHeld & 4096) > 0 && (keysPrevious & 4096) == 0) {
            return rightSoftLabel;
        }
        if (fireSelectsLeft && leftSoftLabel >= 0 && (keysHeld & 1) > 0 && (keysPrevious & 1) == 0) {
            return leftSoftLabel;
        }
        return -1;
    }

    /**
     * Draws the labels one pixel in from the bottom-left and bottom-right corners and then clears
     * them. A screen must poll again every frame to keep them visible.
     */
    public static final void drawPendingImages() {
        if (softLabelImages != null) {
            if (leftSoftLabel > -1) {
                drawImage(softLabelImages[leftSoftLabel], 1, 159 - softLabelHeights[leftSoftLabel], 0);
                leftSoftLabel = -1;
            }
            if (rightSoftLabel > -1) {
                drawImage(softLabelImages[rightSoftLabel], 127 - softLabelWidths[rightSoftLabel], 159 - softLabelHeights[rightSoftLabel], 0);
                rightSoftLabel = -1;
            }
        }
    }

    public static final void resetImages() {
        clearImages();
        softLabelImages = new Image[3];
        softLabelWidths = new int[3];
        softLabelHeights = new int[3];
        leftSoftLabel = -1;
        rightSoftLabel = -1;
    }

    /**
     * Ignored before resetImages or for an index outside 0..2.
     */
    public static final void setImage(int i, Image image) {
        if (softLabelImages == null) {
            return;
        }
        if (i < 0 || i >= softLabelImages.length) {
            return;
        }
        softLabelImages[i] = image;
        softLabelWidths[i] = image.getWidth();
        softLabelHeights[i] = image.getHeight();
    }

    public static final void clearImages() {
        softLabelImages = null;
        softLabelWidths = null;
        softLabelHeights = null;
    }

    // Rebuilds a PNG stream from packed image data, the stored header template and the palette read by readPalette.
    public static final byte[] wrapImageBytes(byte[] packed, short paletteId) {
        if (pngTemplate == null) {
            pngTemplate = readBytes((short) -8473);
        }
        readPalette(paletteId);
        // Bits 0 and 1 of the first packed byte must both be set. Other packed formats give null.
        if ((packed[0] & 3) != 3) {
            return null;
        }
        int dataLength = packed.length - 18;
        // The result holds the 33-byte signature and header chunk, a palette chunk of paletteEntries*3
        // bytes plus 12 of framing, an optional 13-byte block when bit 0 of paletteFlags is set, an
        // image-data chunk of dataLength+4 bytes plus 12 of framing, and a 12-byte end chunk.
        byte[] png = new byte[33 + (12 + paletteEntries * 3) + 13 * (paletteFlags & 1) + (12 + dataLength + 4) + 12];
        System.arraycopy(pngTemplate, 0, png, 0, 29);
        // Packed bytes 2-9 fill fixed positions 18-19, 22-23 and 29-32 of the copied header. The
        // rest of the header comes from the template.
        png[18] = packed[2];
        png[19] = packed[3];
        png[22] = packed[4];
        png[23] = packed[5];
        png[29] = packed[6];
        png[30] = packed[7];
        png[31] = packed[8];
        png[32] = packed[9];
        // Palette length is three bytes per entry, so paletteEntries 16 gives 48.
        System.arraycopy(intToBytes(paletteEntries * 3), 0, png, 33, 4);
        png[37] = pngTemplate[42];
        png[38] = pngTemplate[43];
        png[39] = pngTemplate[44];
        png[40] = pngTemplate[45];
        System.arraycopy(paletteBytes, 0, png, 41, paletteBytes.length);
        int pos = 41 + paletteBytes.length;
        System.arraycopy(intToBytes(paletteCrc), 0, png, pos, 4);
        pos += 4;
        if ((paletteFlags & 1) == 1) {
            System.arraycopy(pngTemplate, 29, png, pos, 13);
            pos += 13;
        }
        System.arraycopy(intToBytes(dataLength + 4), 0, png, pos, 4);
        System.arraycopy(pngTemplate, 46, png, pos + 4, 4);
        System.arraycopy(packed, 18, png, pos + 8, dataLength);
        int tail = pos + (dataLength + 8);
        // Packed bytes 14-17 and then 10-13 follow the image data, and the template's last 12
        // bytes end the stream.
        System.arraycopy(packed, 14, png, tail, 4);
        System.arraycopy(packed, 10, png, tail + 4, 4);
        System.arraycopy(pngTemplate, 52, png, tail + 8, 12);
        // paletteBytes is consumed here, so each call relies on the readPalette call at its start.
        paletteBytes = null;
        return png;
    }

    /**
     * Big-endian, as the chunk lengths and checksums need, so 48 gives 0, 0, 0, 48.
     */
    public static final byte[] intToBytes(int value) {
        return new byte[]{(byte) ((value >> 24) & 255), (byte) ((value >> 16) & 255), (byte) ((value >> 8) & 255), (byte) (value & 255)};
    }

    /**
     * Palette resource: a flags byte, the entry count minus one as a byte, a 4-byte checksum, then
     * three bytes per entry. A stored 15 gives 16 entries and 48 bytes.
     */
    public static final void readPalette(short paletteId) {
        seekResource(paletteId);
        paletteFlags = readByte();
        paletteEntries = readUByte() + 1;
        paletteCrc = readInt();
        paletteBytes = new byte[(paletteEntries * 3)];
        readBytesInto(paletteBytes, 0, paletteBytes.length);
    }

    public static final Image loadImagePair(String imageName, String paletteName) {
        return loadImageWithKey(crc16(imageName), crc16(paletteName));
    }

    public static final Image loadImageWithKey(short imageId, short paletteId) {
        return decodeImage(imageId, paletteId);
    }

    /**
     * paletteId is used only when the stored data is not already a complete image.
     */
    public static final Image decodeImage(short imageId, int paletteId) {
        byte[] data = readBytesById(imageId);
        if (data == null) {
            return null;
        }
        // not a plain PNG: rebuild it
        if (data[0] != -119 || data[1] != 'P') {
            data = wrapImageBytes(data, (short) paletteId);
        }
        return Image.createImage(data, 0, data.length);
    }

    public static final void setSeed(int seed) {
        randomState = seed;
    }

    public static final int nextRandom8() {
        // This is a 48-bit linear congruential step with the multiplier and increment of
        // java.util.Random. randomState is the generator state here, so setSeed replaces it.
        randomState = ((randomState * 25214903917L) + 11) & 281474976710655L;
        // Returns the top 8 of the 48 bits, 0..255. nextRandom16 returns the top 16, 0..65535.
        // Both results are never negative.
        return (int) (randomState >>> 40);
    }

    public static final int nextRandom16() {
        randomState = ((randomState * 25214903917L) + 11) & 281474976710655L;
        return (int) (randomState >>> 32);
    }

    /**
     * Runs until a switch lands on screen -1. Each pass does exactly one of three things: pause
     * handling, a screen switch, or one update of the current screen.
     */
    public static final void gameLoop() {
        startGame();
        paused = false;
        do {
            // While paused, only the shade, the soft labels and the keys are handled, and
            // releasing key bit 1 resumes play.
            if (paused) {
                updatePausedScreen();
                drawPendingImages();
                flushFrame();
                endFrame();
                if (isReleased(1)) {
                    paused = false;
                }
            } else if (screenChangePending) {
                // A queued change leaves the old screen and records its id in previousScreen. It
                // then enters the screen whose id is held in queuedScreen, passing queuedScreenArg,
                // and clears keys so the triggering press is not seen again.
                dispatchScreen(currentScreen, 2);
                previousScreen = currentScreen;
                screenChangePending = false;
                currentScreen = queuedScreen;
                dispatchScreen(currentScreen, 0);
                clearKeys();
            } else {
                dispatchScreen(currentScreen, 1);
            }
        } while (currentScreen != -1);
        // On exit all sound is stopped before run asks the MIDlet to exit.
        stopAll();
        updateSounds();
    }

    /**
     * queuedScreen holds the id of the next screen and queuedScreenArg the value its entry step
     * receives. The switch happens on the next loop pass.
     */
    public static final void queueScreen(int screen, int arg) {
        queuedScreen = screen;
        queuedScreenArg = arg;
        screenChangePending = true;
    }

    // phase 0 enters a screen, 1 updates it, 2 leaves it
    public static final void dispatchScreen(int screen, int phase) {
        // Screen ids: 0 room, 1 transition, 2 splash, 3 menu, 4 panel, 5 map, 6 script, 7 message,
        // 8 more games, 9 intro. Enter steps read queuedScreenArg, and the room screen has no
        // leave step.
        if (screen < 0) {
            return;
        }
        switch (screen) {
            case 0:
                switch (phase) {
                    case 0:
                        enterRoomScreen(queuedScreenArg);
                        return;
                    case 1:
                        updateRoomScreen();
                        return;
                    default:
                        return;
                }
            case 1:
                switch (phase) {
                    case 0:
                        prepareTransition(queuedScreenArg);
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
                switch (phase) {
                    case 0:
                        enterSplash(queuedScreenArg);
                        return;
                    case 1:
                        updateSplash();
                        return;
                    case 2:
                        leaveSplash();
                        return;
                    default:
                        return;
                }
            case 3:
                switch (phase) {
                    case 0:
                        enterMenuScreen(queuedScreenArg);
                        return;
                    case 1:
                        updateMenuScreen();
                        return;
                    case 2:
                        leaveMenuScreen();
                        return;
                    default:
                        return;
                }
            case 4:
                switch (phase) {
                    case 0:
                        showPanel(queuedScreenArg);
                        return;
                    case 1:
                        updatePanelScreen();
                        return;
                    case 2:
                        leavePanelScreen();
                        return;
                    default:
                        return;
                }
            case 5:
                switch (phase) {
                    case 0:
                        enterMapScreen(queuedScreenArg);
                        return;
                    case 1:
                        updateMapScreen();
                        return;
                    case 2:
                        releaseResources();
                        return;
                    default:
                        return;
                }
            case 6:
                switch (phase) {
                    case 0:
                        enterScriptScreen(queuedScreenArg);
                        return;
                    case 1:
                        runFrame();
                        return;
                    case 2:
                        leaveScriptScreen();
                        return;
                    default:
                        return;
                }
            case 7:
                switch (phase) {
                    case 0:
                        showMessage(queuedScreenArg);
                        return;
                    case 1:
                        updateMessageScreen();
                        return;
                    case 2:
                        leaveMessageScreen();
                        return;
                    default:
                        return;
                }
            case 8:
                switch (phase) {
                    case 0:
                        enterMoreGames(queuedScreenArg);
                        return;
                    case 1:
                        updateMoreGames();
                        return;
                    case 2:
                        leaveMoreGames();
                        return;
                    default:
                        return;
                }
            case 9:
                switch (phase) {
                    case 0:
                        enterIntro(queuedScreenArg);
                        return;
                    case 1:
                        drawIntro();
                        return;
                    case 2:
                        leaveIntro();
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

    /**
     * Restarts the game clock so that getElapsedMillis reads elapsed from now on, unpaused.
     */
    public static final void setTimeBase(long elapsed) {
        timeBase = timeMillis() - elapsed;
        pauseStart = -1;
        lastElapsed = elapsed;
    }

    /**
     * Freezes the clock at its current reading. Unfreezing shifts timeBase so the clock continues
     * from that reading and the paused time is skipped. Repeating a call in the same direction
     * does nothing.
     */
    public static final void setTimePaused(boolean pause) {
        if (pause && pauseStart == -1) {
            pauseStart = getElapsedMillis();
        } else if (!pause && pauseStart != -1) {
            timeBase = timeMillis() - pauseStart;
            lastElapsed = pauseStart;
            pauseStart = -1;
        }
    }

    public static final long getElapsedMillis() {
        if (pauseStart != -1) {
            return pauseStart;
        }
        long elapsed = timeMillis() - timeBase;
        // a jump of more than a second is dropped from the game clock
        if (elapsed - 1000 > lastElapsed) {
            timeBase += elapsed - lastElapsed;
            elapsed = timeMillis() - timeBase;
        }
        // lastElapsed keeps the last reading as the reference for the next jump test.
        lastElapsed = elapsed;
        return elapsed;
    }

    /**
     * Pointer input is ignored by all three callbacks.
     */
    public final void pointerPressed(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    /**
     * The curtain runs for 4 s of accumulated time. From 0 to 400 ms the art grows from nothing to
     * full scale, and from 400 to 1000 the two halves part to a 19-pixel gap. From 1000 to 3000
     * the gap stays open with the dialog text inside, from 3000 to 3600 it closes, and from 3600
     * to 4000 the art shrinks away.
     */
    public static final void updateCurtain(int elapsedMs) {
        if (curtainDone) {
            return;
        }
        curtainTime += elapsedMs;
        if (curtainTime > 4000) {
            curtainDone = true;
        }
        int scale = 91000;
        int gap = 0;
        if (curtainTime > 3600) {
            // At 3800 ms the scale is 200 * 91000 / 400 = 45500, half size.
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
        // The gap is cleared to black, and the upper and lower art are drawn at its edges, the
        // lower one turned 180 degrees. The text appears only while the gap is fully open.
        if (gap > 0) {
            setColor(0);
            fillRect(26, 53 - gap, 76, gap + gap);
            if (gap == 19) {
                drawTextBlock(26, 53 - gap, 9999);
            }
        }
        drawCommands(curtainData, 64, 53 - gap, scale, 0, 1);
        drawCommands(curtainData, 64, 53 + gap, scale, 180, 1);
    }

    /**
     * Prepares curtain text curtainTextId from group 1 in a 76x38 box and restarts the timer. The
     * art is read once and kept.
     */
    public static final void initCurtain(int curtainTextId) {
        startDialog(1, curtainTextId, 0, 76, 38, 0, 0);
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

    /**
     * Particle starts are spread at random over one life so the column looks continuous, except
     * particle 0, which starts now. Offsets fall in -spread..spread-1.
     */
    public static final void setEmitter(int index, int x, int y, int height, int spread, int color, int life) {
        if (emitterActive == null) {
            initEmitters();
        }
        // magenta switches the emitter off
        if (color == 16711935) {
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
            particleStart[index][i] = effectClock + nextRandom16() % life;
            particleOffsetX[index][i] = nextRandom8() % (spread << 1) - spread;
        }
        particleStart[index][0] = effectClock;
        emitterDone[index] = false;
        emitterActive[index] = true;
    }

    public static final void advanceEffectClock(int clockStep) {
        effectClock += clockStep;
    }

    /**
     * Draws each particle as a disc that rises from the emitter base over its life, swaying by the
     * cosine table and largest at half height. An active emitter gives an expired particle a new
     * start, and an emitter is skipped once a frame finds none of its particles within its life.
     */
    public static final void drawEmitters(int offsetX, int offsetY) {
        for (int e = 0; e < 4; e++) {
            if (!emitterDone[e]) {
                setColor(emitterColor[e]);
                int baseX = emitterX[e] - offsetX;
                int baseY = emitterY[e] - offsetY;
                emitterDone[e] = true;
                int length = particleOffsetX[e].length;
                for (int p = 0; p < length; p++) {
                    int age;
                    if ((age = effectClock - particleStart[e][p]) > emitterLife[e]) {
                        if (emitterActive[e]) {
                            particleStart[e][p] = effectClock - nextRandom8();
                            particleOffsetX[e][p] = nextRandom8() % (emitterSpread[e] << 1) - emitterSpread[e];
                        }
                    } else if (age >= 0) {
                        emitterDone[e] = false;
                        // With height 40, life 1000 and age 250, the particle is 10 up with radius
                        // 10 >> 2 = 2. At age 750 it is 30 up, the rise folds to 10, and the
                        // radius is again 2. The cosine index runs from 110 to 250 degrees over
                        // the life.
                        int rise = emitterHeight[e] * age / emitterLife[e];
                        int py = baseY - rise;
                        int px = baseX + (particleOffsetX[e][p] * cosTable[110 + 140 * age / emitterLife[e]] >> 10);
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

    /**
     * The scale grows with progress up to 400, holds until 800, and then grows by 15 units per
     * progress unit. Layer 2 turns at half the progress rate and layer 3 at twice it, in degrees.
     */
    public static final void drawVortex(int vortexProgress) {
        int scaleUnits = vortexProgress;
        if (vortexProgress > 400) {
            scaleUnits = 400;
        }
        if (vortexProgress > 800) {
            scaleUnits += (vortexProgress - 800) * 15;
        }
        int scale = scaleUnits * 640;
        drawCommands(vortexLayer1, 64, 80, scale, 0, 1);
        drawCommands(vortexLayer2, 64, 80, scale, (vortexProgress >> 1) % 360, 1);
        drawCommands(vortexLayer3, 64, 80, scale, (vortexProgress << 1) % 360, 1);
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

    /**
     * Advances by fadeStep ms, capped at fadeDuration. When fading in, fadeLevel rises from 0 to
     * fadeMax and stays there. When fading out, it falls to 0 and the fade ends. With fadeMax
     * 65535, duration 1000 and 250 elapsed, the level is 16383 in and 49151 out.
     */
    public static final void updateFade(int fadeStep) {
        if (fadeActive) {
            fadeElapsed += fadeStep;
            if (fadeElapsed > fadeDuration) {
                fadeElapsed = fadeDuration;
            }
            if (fadeOut) {
                int remaining = fadeDuration - fadeElapsed;
                fadeLevel = fadeMax * remaining / fadeDuration;
                if (remaining == 0) {
                    fadeActive = false;
                }
                return;
            }
            fadeLevel = fadeMax * fadeElapsed / fadeDuration;
        }
    }

    /**
     * A fade-out keeps the previous target colour, so it returns from whatever colour the last
     * fade-in used.
     */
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

    /**
     * Blends each channel toward the fade colour by fadeLevel/65535. A red of 0 toward 255 at
     * level 32768 gives 127.
     */
    public static final void setFadedColor(int r, int g, int b) {
        if (fadeActive && fadeEnabled) {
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
        sparkClock = 0;
        sparkCheckedClock = 0;
    }

    /**
     * Fills free slots with sparks at (x, y), each flying at a random angle and a speed up to 599,
     * living 700 ms. It returns after the 17th spark, so one burst never takes all 96 slots.
     */
    public static final void spawnSparks(int x, int y) {
        int spawned = 0;
        for (int i = 0; i < 96; i++) {
            if (sparkLife[i] <= 0) {
                sparkX[i] = x * 100;
                sparkY[i] = y * 100;
                int speed = nextRandom16() % 600;
                int angle = nextRandom16() % 360;
                sparkVelX[i] = (short) (cosTable[angle] * speed * 25 >> 10);
                sparkVelY[i] = (short) (sinTable[angle] * speed * 25 >> 10);
                sparkLife[i] = 700;
                if (++spawned > 16) {
                    return;
                }
            }
        }
    }

    /**
     * Built only on the first call. Later calls only re-sync entry 6 of page 6 with the stored
     * readiness.
     */
    public static final boolean initMoreGames() {
        if (moreGamesFirstCall) {
            moreGamesFirstCall = false;
            moreGamesScreen = new MoreGamesMenu(128, 160) {

                public final Image loadImage(final String name) {
                    // tickWhileLoading is cleared for the load and restored afterwards whether or not an
                    // image is found.
                    final boolean old = tickWhileLoading;
                    tickWhileLoading = false;
                    Image img = loadImagePair(name.toLowerCase() + ".pim", name.toLowerCase() + ".ppl");
                    if (img == null) {
                        // retry with the first two characters of the text appended to the name
                        final GameText text = TextManager.readText(TextManager.getLanguage(), 0, null);
                        final GameText suffix = text.substring(0, 2);
                        img = loadImagePair(name.toLowerCase() + suffix + ".pim", name.toLowerCase() + suffix + ".ppl");
                    }
                    tickWhileLoading = old;
                    return img;
                }

                // Closing the menu ends the game, because currentScreen -1 stops gameLoop after
                // the current pass.
                public final void onClose() {
                    overlayActive = true;
                    currentScreen = -1;
                    sleep(500L);
                }
            };
            // All five menu slots share fonts[0], so it must be loaded first.
            selectFont(0);
            for (int i = 0; i < 5; ++i) {
                moreGamesImages[i] = fonts[0];
            }
            moreGamesScreen.images = moreGamesImages;
            moreGamesScreen.load(readBytesByName("moregames"));
            moreGamesReady = moreGamesScreen.isActive();
        }
        setEntryEnabled(6, 6, moreGamesReady);
        return moreGamesReady;
    }

    /**
     * Text group 23 stays loaded while the screen is up. An inactive menu sends the player
     * straight back to menu page 6.
     */
    public static final void enterMoreGames(int moreGamesEntryArg) {
        TextManager.loadGroup(23);
        if (!moreGamesScreen.isActive()) {
            changeScene(3, 6, true, 1);
            return;
        }
        moreGamesScreen.update();
    }

    public static final void leaveMoreGames() {
        TextManager.unloadGroup(23);
    }

    /**
     * Entering the combo on the map unlocks every region and sets latch 21.
     */
    public static final void updateMapScreen() {
        if (checkCombo()) {
            unlockAllRooms();
            setLatched(21, true);
        }
        drawBoard();
        drawRegionTitle();
        handleInput();
        renderFrame();
    }

    /**
     * Directions 1 to 4 come from new presses of bits 8, 16, 32 and 64. The right soft key (label
     * 0) returns to menu page 6, and the left soft key or fire (label 1) enters the room of the
     * current region.
     */
    public static final void handleInput() {
        int mapDirection = 0;
        if (isPressed(8)) {
            mapDirection = 1;
        } else if (isPressed(16)) {
            mapDirection = 2;
        } else if (isPressed(32)) {
            mapDirection = 3;
        } else if (isPressed(64)) {
            mapDirection = 4;
        }
        if (mapDirection != 0 && !mapLoaded) {
            currentRoom = findUnlockedNeighbour(mapDirection);
        }
        switch (pollSoftKeysOrFire(1, 0, true)) {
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
     * completedRoomBits or unlockedRoomBits. Otherwise the current region is returned unchanged.
     */
    public static final byte findUnlockedNeighbour(final int direction) {
        final byte[] tab = regionMap;
        // regionMap holds 4 bytes per region and regionLayout holds 6, so region 3 starts at
        // regionMap[12] and regionLayout[18].
        final int typeOff = currentRoom << 2;
        final int dataOff = currentRoom * 6;
        final int neighborIdx = direction == 1 ? 2 : (direction == 2 ? 3 : (direction == 3 ? 4 : 5));
        final int neighborType = regionLayout[dataOff + neighborIdx] & 255;
        boolean valid = false;
        // Region 1 accepts its own first allowed id and the first three region1Links, instead of
        // its other two allowed ids.
        if (currentRoom != 1) {
            if (neighborType == tab[typeOff + 1] || neighborType == tab[typeOff + 2] || neighborType == tab[typeOff + 3]) {
                valid = true;
            }
        } else {
            valid = neighborType == tab[typeOff + 1] || neighborType == region1Links[0] || neighborType == region1Links[1] || neighborType == region1Links[2];
        }
        if (valid) {
            if ((completedRoomBits & (1 << neighborType)) > 0 || (unlockedRoomBits & (1 << neighborType)) > 0) {
                return (byte) neighborType;
            }
        }
        return currentRoom;
    }

    public static final void drawBoard() {
        final byte[] tab = regionMap;
        final Image[] markerImages = regionMarkers;
        final byte[] pos = regionLayout;
        // mapScrollX eases a quarter of the gap toward mapScrollTarget each frame, clamped to 0..128. With
        // mapScrollTarget 100 and mapScrollX 20 it becomes 40, then 55. A positive gap under 4 shifts to 0,
        // so it stops 1 to 3 short.
        if (mapScrollTarget - mapScrollX != 0) {
            final int diff = mapScrollTarget - mapScrollX;
            mapScrollX += diff >> 2;
            if (mapScrollX < 0) {
                mapScrollX = 0;
            }
            if (mapScrollX > 128) {
                mapScrollX = 128;
            }
        }
        mapScrollY = 0;
        clearView();
        int i = 0;
        int j = 0;
        // 30 regions in all: i steps through 4-byte regionMap records and j through 6-byte regionLayout
        // records in lockstep.
        for (; i < 120; i += 4, j += 6) {
         final byte type = tab[i + 0];
         final int cx = pos[j + 0] & 255;
         final int cy = pos[j + 1] & 255;
         // A region at (0, 0) or of type -1 is not shown on the board.
         if ((cx == 0 && cy == 0) || type == -1) {
                continue;
          }
         // Types 22 and 7 appear only with latches 11 and 12 both set, and type 27 only with
         // latches 13 and 14.
         if ((type == 22 || type == 7) && (!isLatched(11) || !isLatched(12))) {
            continue;
         }
            if (type == 27 && (!isLatched(13) || !isLatched(14))) {
                continue;
            }
            // These are the same types that enterMapScreen remaps to another region, so they never get
            // wall marks.
            final boolean wallsAllowed = !(type == 14 || type == 28 || type == 22 || type == 7 || type == 27);
            final boolean regionDone = (completedRoomBits & (1 << type)) > 0;
            final boolean regionReached = (unlockedRoomBits & (1 << type)) > 0;
            boolean drawWalls = false;
            Image regionMarker = null;
            Image hereMarker = null;
            int ox1 = 0;
            int ox2 = 0;
            int oy1 = 0;
            int oy2 = 0;
            // Current region: full marker plus the here mark, with walls if allowed. Completed:
            // full marker with walls. Only unlocked: full marker when walls are allowed, else the
            // small one. Locked: only wall-less types show, with the small marker.
            if (currentRoom == type) {
                regionMarker = markerImages[0];
                ox1 = 11;
                oy1 = 8;
                hereMarker = markerImages[2];
                ox2 = 4;
                oy2 = 6;
                drawWalls = wallsAllowed;
                regionMarker.getWidth();
                regionMarker.getHeight();
            } else {
                if (regionDone) {
                    regionMarker = markerImages[0];
                    ox1 = 11;
                    oy1 = 8;
                    drawWalls = wallsAllowed;
                } else if (regionReached) {
                    if (wallsAllowed) {
                        regionMarker = markerImages[0];
                        ox1 = 11;
                        oy1 = 8;
                    } else {
                        regionMarker = markerImages[1];
                        ox1 = 7;
                        oy1 = 4;
                    }
                    drawWalls = wallsAllowed;
                } else if (!wallsAllowed) {
                    regionMarker = markerImages[1];
                    ox1 = 7;
                    oy1 = 4;
                }
            }
            if (regionMarker == null) {
                continue;
            }
            // Board positions are offset by (37, 52) and scrolled horizontally by mapScrollX.
            final int bx = cx + 37 - mapScrollX;
            final int by = cy + 52 - mapScrollY;
            drawImage(regionMarker, bx - ox1, by - oy1, 0);
            if (hereMarker != null) {
                drawImage(hereMarker, bx - ox2, by - oy2, 0);
                // mapScrollTarget is set to cx + 37. Once mapScrollX catches up, bx = 64, which centres the
                // current region on the 128-pixel screen.
                mapScrollTarget = bx - 64 + mapScrollX;
            }
            if (drawWalls) {
                // Wall bars are drawn above the marker for bit 4, below for 8, right for 2 and
                // left for 1.
                byte wallBits = getWallMask(type);
                setColorRgb(255, 255, 255);
                if ((wallBits & 4) > 0) {
                    fillRect(bx - 3, by - 11, 7, 3);
                }
                if ((wallBits & 8) > 0) {
                    fillRect(bx - 3, by + 9, 7, 3);
                }
                if ((wallBits & 2) > 0) {
                    fillRect(bx + 11, by - 3, 4, 7);
                }
                if ((wallBits & 1) > 0) {
                    fillRect(bx - 15, by - 3, 4, 7);
                }
            }
        }
    }

    // One bit per neighbour slot (1, 2, 4, 8) that holds a different region
    public static final byte getWallMask(final byte type) {
        // Slot 2 is left, 3 right, 4 up and 5 down. A neighbour of -1, or equal to the region's
        // first allowed id in regionMap byte 1, gives no wall.
        final int typeOff = type << 2;
        final int dataOff = type * 6;
        byte wallMaskBits = 0;
        final byte leftNeighbour = regionLayout[dataOff + 2];
        final byte rightNeighbour = regionLayout[dataOff + 3];
        final byte upNeighbour = regionLayout[dataOff + 4];
        final byte downNeighbour = regionLayout[dataOff + 5];
        final byte tt = regionMap[typeOff + 1];
        if (leftNeighbour != -1 && leftNeighbour != tt) {
            wallMaskBits |= 1;
        }
        if (rightNeighbour != -1 && rightNeighbour != tt) {
            wallMaskBits |= 2;
        }
        if (upNeighbour != -1 && upNeighbour != tt) {
            wallMaskBits |= 4;
        }
        if (downNeighbour != -1 && downNeighbour != tt) {
            wallMaskBits |= 8;
        }
        return wallMaskBits;
    }

    /**
     * Region names use text ids from animIndices, indexed by the region.
     */
    public static final void drawRegionTitle() {
        // The title text is cached per region and reloaded only when currentRoom changes.
        if (titleRegion != currentRoom) {
            regionTitle = TextManager.getText(animIndices[currentRoom], regionTitle);
            titleRegion = currentRoom;
        }
        if (regionTitle != null) {
            TextManager.drawText(regionTitle, 64, 4, 1);
        }
    }

    public static final void clearView() {
        setColor(0);
        fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * A negative flags value starts on defaultState, flags without bit 2 resume resumeRoom, and
     * bit 2 applies the room exit first. Leaving room 16 goes straight to the intro. A direct exit
     * enters the target room with a transition that depends on whether it crosses 30.
     */
    public static final void enterMapScreen(final int flags) {
        gameRunning = false;
        collectGarbage();
        loadRmap();
        // Only when the title is already cached for this region is it reloaded here. A mismatch is
        // left for drawRegionTitle.
        if (titleRegion == currentRoom) {
            regionTitle = TextManager.getText(animIndices[currentRoom], null);
        }
        if (flags >= 0) {
            if ((flags & 2) > 0) {
                applyRoomExit(flags);
                if (previousRoom == 16) {
                    currentRoom = 1;
                    changeScene(9, 0, true, 1);
                    return;
                } else if (isDirectEntry()) {
                    int entryTransitionStyle = 6;
                    if (previousRoom < 30 && currentRoom >= 30) {
                        entryTransitionStyle = 8;
                    }
                    if (previousRoom >= 30 && currentRoom < 30) {
                        entryTransitionStyle = -1;
                    }
                    changeScene(0, -1, true, entryTransitionStyle);
                    // -1 never matches an currentRoom, so drawRegionTitle reloads the title on the
                    // next frame.
                    titleRegion = -1;
                    return;
                }
            } else {
                currentRoom = resumeRoom;
            }
        } else {
            currentRoom = defaultState;
        }
        // Rooms 16 and 30 to 33 show on the map as region 1. Five other types show as the region
        // named by byte 1 of their own regionMap record, so type 14 reads regionMap[57].
        if (currentRoom == 16 || currentRoom == 30 || currentRoom == 31 || currentRoom == 32 || currentRoom == 33) {
            currentRoom = 1;
        }
        if (currentRoom == 14) {
            currentRoom = regionMap[57];
        } else if (currentRoom == 28) {
            currentRoom = regionMap[113];
        } else if (currentRoom == 22) {
            currentRoom = regionMap[89];
        } else if (currentRoom == 7) {
            currentRoom = regionMap[29];
        } else if (currentRoom == 27) {
            currentRoom = regionMap[109];
        }
        loadRegionLayout();
        selectFont(0);
        restartMenuMusic();
    }

    public static final void releaseResources() {
        mapLoaded = false;
        // Clearing these makes loadRmap and loadRegionLayout read them again on next use.
        regionMap = null;
        regionLayout = null;
        regionMarkers = null;
        collectGarbage();
        setMusic(-1);
    }

    /**
     * Read once. releaseResources clears it to force a fresh read.
     */
    public static final void loadRmap() {
        if (regionMap != null) {
            return;
        }
        regionMap = readBytesByKey("rmap.bin");
    }

    public static final void loadRegionLayout() {
        if (regionLayout != null) {
            return;
        }
        regionLayout = readBytesById((short) 14646);
        regionMarkers = new Image[3];
        regionMarkers[0] = loadImageWithKey((short) 9183, (short) -4596);
        regionMarkers[1] = loadImageWithKey((short) -14084, (short) 1327);
        regionMarkers[2] = loadImageWithKey((short) -6728, (short) 10347);
    }

    public static final void runFrame() {
        final long now = elapsedTime();
        if (scriptWaiting) {
            // The script resumes only when every wait has ended: no hint, no deadline, no bonus,
            // and waitAnimItem back at -2. This check runs before the waits are updated below, so a
            // wait that ends this frame releases the script on the next one. followCamera is
            // called only when everything else is clear and waitForCamera is set.
            if (!waitForSelectKey && deadline == 0L && !waitForFigureAnim && waitAnimItem < -1 && (!waitForCamera || followCamera())) {
                scriptWaiting = false;
                waitForCamera = false;
            }
            if (deadline != 0L && deadline < now) {
                deadline = 0L;
            }
            if (waitForSelectKey && isPressed(1)) {
                waitForSelectKey = false;
            }
            if (waitForFigureAnim && (!animPlaying || figureIdle)) {
                waitForFigureAnim = false;
            }
            // waitAnimItem -2 means nothing to wait for, so -1 is still a slot being waited on.
            if (waitAnimItem >= -1 && !isAnimating(waitAnimItem)) {
                waitAnimItem = -2;
            }
        }
        if (!scriptWaiting) {
            // wykonaj runs instructions until a yield or an exit and returns the position to
            // resume from.
            scriptPos = wykonaj(currentScript, scriptPos);
        }
        if (scriptExited) {
            return;
        }
        // A position at or past the script's end returns to the room screen. The 10000 from opcode
        // 10 does this for any script shorter than that.
        if (scriptPos >= currentScript.length && !scriptWaiting) {
            queueScreen(0, 0);
            return;
        }
        if (physicsRunning) {
            stepEntities();
        }
        updateAndDrawRoom();
        // Rooms from 30 upward get screen noise and black bars over the top 16 and bottom 16 rows.
        if (currentRoom >= 30) {
            drawScreenNoise();
            setColor(0);
            fillRect(0, 0, 128, 16);
            fillRect(0, 144, 128, 17);
        }
        // The right soft key (label 0) suspends the room and goes to menu page 6 through the
        // default bar transition (style 1).
        if (0 == pollSoftKeys(-1, 0)) {
            roomSuspended = true;
            startTransition(3, 6, 1);
        }
        renderFrame();
    }

    /**
     * Rooms from 30 upward switch the music to slot 0 if another slot is set.
     */
    public static final void enterScriptScreen(int scriptEntryArg) {
        if (currentRoom >= 30) {
            if (musicIndex != 0) {
                setMusic(0);
            }
        }
        // scriptClockPausedAt is -1 when no pause is pending. The time since it was stamped is added to
        // startTime, so elapsedTime() skips the pause.
        if (scriptClockPausedAt != -1L) {
            startTime += getElapsedMillis() - scriptClockPausedAt;
            scriptClockPausedAt = -1L;
            updateTimer();
        }
        // A script that ended by changing the scene (scriptExited) is not resumed either.
        if (currentScript == null || scriptExited) {
            queueScreen(0, 0);
            return;
        }
    }

    /**
     * The script clock is frozen when the screen is left and thawed by enterScriptScreen, so timed
     * waits do not run out while another screen is up. Returning to the room clears the script
     * state and starts any script queued by opcode 12.
     */
    public static final void leaveScriptScreen() {
        scriptClockPausedAt = getElapsedMillis();
        if (saveRequested) {
            saveRequested = false;
            saveState();
        }
        if (queuedScreen == 0) {
            resetState();
            if (nextScript >= 0) {
                playScript(nextScript, -1);
                nextScript = -1;
            }
        }
    }

    /**
     * Clears every wait, restarts the script clock, and restores the default bound box and clips.
     * Because scriptClockPausedAt equals startTime, enterScriptScreen adds the time until the
     * screen is entered, so the script clock starts at zero there.
     */
    public static final void resetState() {
        currentScript = null;
        physicsRunning = false;
        scriptWaiting = false;
        waitForFigureAnim = false;
        waitForSelectKey = false;
        deadline = 0L;
        waitAnimItem = -2;
        scriptExited = false;
        boundsEnabled = true;
        saveRequested = false;
        startTime = getElapsedMillis();
        scriptClockPausedAt = startTime;
        // Values are 16.16 fixed point: 65536 is 1.0, and the initial boundMaxX of 262144 is 4.0.
        boundMaxX = divFixed(roomWidth << 16, roomScale);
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
     * scripts is reallocated on every call. The scripts load only once, until unloadScript, with
     * scriptsLoaded marking them as loaded. Each script is a short length followed by that many
     * shorts.
     */
    public static final void loadScript(final int archiveId, final int count) {
        scriptVars = new int[10];
        if (!scriptsLoaded && scripts == null) {
            scripts = new short[count][];
            // Scripts come from a packed entry or loose file named Script<archiveId>.bin, read
            // through openResource.
            openResource("Script" + archiveId + ".bin");
            for (int i = 0; i < count; ++i) {
                scripts[i] = new short[readShort()];
                for (int j = 0; j < scripts[i].length; ++j) {
                    scripts[i][j] = readShort();
                }
            }
            scriptsLoaded = true;
        }
    }

    public static final void unloadScript() {
        if (scriptsLoaded) {
            scripts = null;
            scriptsLoaded = false;
            entryScript = -1;
        }
        scriptVars = null;
    }

    /**
     * -1 means no script. Otherwise the script screen takes over at the next loop pass.
     */
    public static final void playScript(final int scriptId, final int subjectItem) {
        if (scriptId == -1) {
            return;
        }
        startScript(scripts[scriptId], subjectItem);
    }

    public static final void startScript(final short[] scriptData, final int subjectItem) {
        // resetState clears currentScript, so the new script must be assigned after it.
        resetState();
        currentScript = scriptData;
        scriptItem = subjectItem;
        scriptPos = 0;
        queueScreen(6, 0);
    }

    /**
     * Interprets a script from position i. Each case reads its operands after the opcode and moves
     * i past them. Waits set their flag and execution carries on until opcode 0 yields for the
     * frame. Exits return at once. Coordinates are in script units, multiplied by 8 into world
     * units.
     */
    public final static int wykonaj(short[] script, int i) {
        nextInstruction: while (i < script.length) {
            switch (script[i]) {
                // Yield: the next frame resumes just after this opcode.
                case 0:
                    return i + 1;
                case 1: {
                    // Sets an item's state. Opcode 1 takes the item and the new state.
                    int stateItem = script[i + 1];
                    int newState = script[i + 2];
                    if (stateItem >= 100) {
                        stateItem = scriptVars[stateItem - 100];
                    }
                    setItemState(stateItem, (byte) newState);
                    i += 3;
                    continue nextInstruction;
                }
                case 2:
                    // Waits for the figure animation to end. Like every wait, it takes effect at
                    // the next yield.
                    scriptWaiting = true;
                    waitForFigureAnim = true;
                    i++;
                    continue nextInstruction;
                case 3:
                    scriptWaiting = true;
                    // Timed wait with the operand in hundredths of a second, so 50 waits 500 ms of
                    // script time.
                    deadline = elapsedTime() + (script[i + 1] * 10);
                    i += 2;
                    continue nextInstruction;
                case 4: {
                    // Plays figure animation operand from its start, after leaving ragdoll mode if
                    // needed.
                    setFigureMode(0);
                    startTweenAt(script[i + 1]);
                    i += 2;
                    continue nextInstruction;
                }
                case 5: {
                    int value = script[i + 1];
                    if (value >= 100) {
                        value = scriptVars[value - 100];
                    }
                    // Sets what the camera follows, as listed in followCamera.
                    setCameraTarget(value);
                    i += 2;
                    continue nextInstruction;
                }
                case 6: {
                    // Move camera to X Y Z
                    setFigureMode(0);
                    // Walks the figure. Mode 0 targets the script item's x and z plus offsets with
                    // y 0, and mode 1 targets an absolute point in script units.
                    switch (script[i + 1]) {
                        case 0:
                            moveFigureTo((itemX[scriptItem] + script[i + 2]), 0, (itemZ[scriptItem] + script[i + 4]));
                            break;
                        case 1:
                            moveFigureTo((script[i + 2] << 3), (script[i + 3] << 3), (script[i + 4] << 3));
                            break;
                    }
                    i += 5;
                    continue nextInstruction;
                }
                case 7: {
                    int compareWith = script[i + 3];
                    if (compareWith >= 100) {
                        compareWith = scriptVars[compareWith - 100];
                    }
                    // Conditional opcodes jump when the test fails. The last operand counts
                    // forward from the end of this instruction.
                    if (!(compareValues(scriptVars[script[i + 1]], script[i + 2], compareWith))) {
                        i += script[i + 4];
                    }
                    i += 5;
                    continue nextInstruction;
                }
                case 8: {
                    // Assigns a literal or another variable's value to a variable.
                    int assignValue = script[i + 2];
                    if (assignValue >= 100) {
                        assignValue = scriptVars[assignValue - 100];
                    }
                    scriptVars[script[i + 1]] = assignValue;
                    i += 3;
                    continue nextInstruction;
                }
                case 9: {
                    // Faces the figure toward an x in script units. The facing becomes 1 when the
                    // point lies at smaller x, as in moveFigureTo.
                    if (figureX > script[i + 1] << 3) {
                        direction = 1;
                    } else {
                        direction = -1;
                    }
                    i += 2;
                    continue nextInstruction;
                }
                case 10:
                    scriptWaiting = false;
                    // Clears scriptWaiting and returns 10000 instead of a script position.
                    return 10000;
                case 11: {
                    int animItem = script[i + 1];
                    if (animItem >= 100) {
                        animItem = scriptVars[animItem - 100];
                    }
                    // Starts motion track script[i + 2] on an item, replacing any track that item
                    // already runs.
                    addAnimation(animItem, script[i + 2]);
                    i += 3;
                    continue nextInstruction;
                }
                case 12:
                    // Queues a script to start when the script screen next returns to the room.
                    nextScript = script[i + 1];
                    i += 2;
                    continue nextInstruction;

                case 13: {
                    int movedItem = script[i + 1];
                    if (movedItem >= 100) {
                        movedItem = scriptVars[movedItem - 100];
                    }
                    // Move indexed sprite to X Y Z
                    setItemPosition(movedItem, script[i + 2] << 3, script[i + 3] << 3,
                            script[i + 4] << 3);
                    i += 5;
                    continue nextInstruction;
                }
                case 14: {
                    if (soundEnabled) {
                        // Jingle ids are mapped to sound slots by playJingle.
                        playJingle(script[i + 1]);
                    }
                    i += 2;
                    continue nextInstruction;
                }
                case 15: {
                    // Link colour:
                    // Object slots for scripts start at 31, so script object 0 is
                    // linkColor[31]. The second operand indexes scriptColors and must lie in
                    // 0..7.
                    linkColor[31 + script[i + 1]] = scriptColors[script[i + 2]];
                    i += 3;
                    continue nextInstruction;
                }
                case 16: {
                    // Compare active sprite with
                    int carriedOperand = script[i + 2];
                    if (carriedOperand >= 100) {
                        carriedOperand = scriptVars[carriedOperand - 100];
                    }
                    // Tests carriedItem against a literal or a variable.
                    if (!compareValues(carriedItem, script[i + 1], carriedOperand)) {
                        i += script[i + 3];
                    }
                    i += 4;
                    continue nextInstruction;
                }
                case 17: {
                    int index = script[i + 1];
                    if (index >= 100) {
                        index = scriptVars[index - 100];
                    }
                    // Tests an item's state against a literal. Only the item may come from a
                    // variable.
                    if (!(compareValues(itemState[index], script[i + 2], script[i + 3]))) {
                        i += script[i + 4];
                    }
                    i += 5;
                    continue nextInstruction;
                }
                case 18: {
                    int index = script[i + 2];
                    if (index >= 100) {
                        index = scriptVars[index - 100];
                    }
                    // Creates body 15 + operand at an item's position, linked to it. A positive
                    // mass gives an active body with flags 3 (gravity and collisions). Otherwise
                    // the body has mass 100, flags 10 (fixed and collidable) and stays inactive.
                    if (script[i + 4] > 0) {
                        setEntity(0xf + script[i + 1], itemX[index], itemY[index], itemZ[index], (script[i + 3] * 200), script[i + 4],
                                3, index + 1, true);
                    } else {
                        setEntity(0xf + script[i + 1], itemX[index], itemY[index], itemZ[index], (script[i + 3] * 200), 100, 10,
                                index + 1, false);
                    }
                    i += 5;
                    continue nextInstruction;
                }
                case 19: {
                    int waitedItem = script[i + 1];
                    if (waitedItem >= 100) {
                        waitedItem = scriptVars[waitedItem - 100];
                    }
                    // Waits until the item's motion track ends.
                    waitAnimItem = waitedItem;
                    scriptWaiting = true;
                    i += 2;
                    continue nextInstruction;
                }
                case 20:
                    if (carriedItem >= 0) {
                        // Drops the carried item 7680 units behind the camera's facing direction
                        // and 1280 above figureZ. It then restores the tile that was cleared when the
                        // item was picked up.
                        setItemPosition(carriedItem, figureX - direction * 7680, figureY,
                                figureZ + 1280);
                        // Each item owns 4 tile slots, so item 5 in state 2 uses stateFlags[22].
                        stateFlags[(carriedItem << 2) + carriedState] = carriedStateFlags;
                        carriedItem = -1;
                    }
                    i++;
                    continue nextInstruction;
                case 21:
                    // Links bodies 15 + a and 15 + b as link 31 + n of the given kind, with the
                    // rest length measured from their current positions.
                    if ((15 + script[i + 3]) >= 0 && (15 + script[i + 4]) >= 0) {
                        setLink(31 + script[i + 1], 15 + script[i + 3], 15 + script[i + 4], script[i + 2], -1, 65000, false, true);
                    }
                    i += 5;
                    continue nextInstruction;
                case 22:
                    // lastPhysicsTime -1 makes the next step start its timing afresh.
                    physicsRunning = script[i + 1] == 1;
                    lastPhysicsTime = -1;
                    i += 2;
                    continue nextInstruction;
                case 23: {
                    if (carriedItem >= 0) {
                        // Before a new pick-up, the item already carried is returned to the bonus
                        // item's position and its tile restored, so at most one tile is ever held
                        // in carriedStateFlags.
                        copyItemPosition(carriedItem, scriptItem);
                        stateFlags[(carriedItem << 2) + carriedState] = carriedStateFlags;
                    }
                    carriedItem = script[i + 1];
                    // item jest w zmiennej
                    if (carriedItem >= 100) {
                        carriedItem = scriptVars[carriedItem - 100];
                    }
                    if (carriedItem == -1) {
                        carriedItem = scriptItem;
                    }
                    carriedState = itemState[carriedItem];
                    int stateSlot = (carriedItem << 2) + carriedState;
                    carriedStateFlags = stateFlags[stateSlot];
                    // The tile slot stays zero while the item is carried; opcodes 20 and 23 write
                    // carriedStateFlags back.
                    stateFlags[stateSlot] = 0;
                    i += 2;
                    continue nextInstruction;
                }
                case 24:
                    // Clips the figure to a world rectangle given as left, top, right and bottom
                    // in script units.
                    setSecondaryClip((script[i + 1] << 3), (script[i + 2] << 3),
                            (script[i + 3] << 3), (script[i + 4] << 3));
                    i += 5;
                    continue nextInstruction;
                case 25:
                    // Opens the message screen with message index operand through the panel-zoom
                    // transition (style 4).
                    startTransition(7, script[i + 1], 4);
                    i += 2;
                    continue nextInstruction;
                case 26:
                    scriptVars[script[i + 1]]++;
                    i += 2;
                    continue nextInstruction;
                case 27: {
                    int index = script[i + 1];
                    if (index >= 100) {
                        index = scriptVars[index - 100];
                    }
                    // Axis 0 is x, 1 is y and any other value is z. The compared value is in
                    // script units.
                    int axisCode = script[i + 3];
                    int axisValue;
                    if (axisCode == 0) {
                        axisValue = itemX[index];
                    } else if (axisCode == 1) {
                        axisValue = itemY[index];
                    } else {
                        axisValue = itemZ[index];
                    }
                    if (!(compareValues(axisValue, script[i + 2], script[i + 4] << 3))) {
                        i += script[i + 5];
                    }
                    i += 6;
                    continue nextInstruction;
                }
                case 28:
                    // Places the figure at once, without walking or clamping.
                    placeFigure(script[i + 1] << 3, script[i + 2] << 3, script[i + 3] << 3);
                    i += 4;
                    continue nextInstruction;
                case 29:
                    // Move cursor to X Y
                    setCursorPosition(script[i + 1] << 3, script[i + 2] << 3);
                    i += 3;
                    continue nextInstruction;
                case 30:
                    // Turns link 31 + operand on or off.
                    linkEnabled[31 + script[i + 1]] = script[i + 2] == 1;
                    i += 3;
                    continue nextInstruction;
                case 31:
                    // Leaves for the map with flag 2, recording the exit target (0 for none). It
                    // unloads the room and returns past one operand.
                    setModeParam(2, (byte) (i + 1 < script.length ? script[i + 1] : 0));
                    if (currentRoom >= 30) {
                        changeScene(5, 2, true, 7);
                    } else {
                        changeScene(5, 2, true, 6);
                    }
                    scriptExited = true;
                    leaveRoom(true);
                    return i + 2;
                case 32:
                    // Switches the figure to a ragdoll built from animation operand, or from the
                    // current pose when the operand is negative.
                    buildRagdoll(script[i + 1]);
                    setFigureMode(1);
                    i += 2;
                    continue nextInstruction;
                case 33: {
                    // Sets the rest length of a script link in script units.
                    linkLength[31 + script[i + 1]] = (script[i + 2] << 3);
                    i += 3;
                    continue nextInstruction;
                }
                case 34:
                    // Compares figureX with an item's x.
                    if (!(compareValues(figureX, script[i + 1], itemX[script[i + 2]]))) {
                        i += script[i + 3];
                    }
                    i += 4;
                    continue nextInstruction;
                case 35:
                    // Starts 4000 ms of random spark bursts, or stops them.
                    if (script[i + 1] == 1) {
                        sparkTimer = 4000;
                    } else {
                        sparkTimer = -1;
                    }
                    i += 2;
                    continue nextInstruction;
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
                    continue nextInstruction;
                case 37:
                    // Turns body 15 + operand on or off.
                    entityActive[15 + script[i + 1]] = script[i + 2] == 1;
                    i += 3;
                    continue nextInstruction;
                case 38:
                    // Turns clamping of bodies to the bound box on or off.
                    boundsEnabled = script[i + 1] == 1;
                    i += 2;
                    continue nextInstruction;
                case 39:
                    // Sets or clears a story latch and asks for a save when the script screen is
                    // left.
                    setLatched(script[i + 1], script[i + 2] == 1);
                    saveRequested = true;
                    i += 3;
                    continue nextInstruction;
                case 40:
                    // Switches overlay track A (40) or B (42) to an animation from its start.
                    selectTrack(script[i + 1], true);
                    i += 2;
                    continue nextInstruction;
                case 41:
                    trackADirection = script[i + 1];
                    i += 2;
                    continue nextInstruction;
                case 42:
                    selectTrack(script[i + 1], false);
                    i += 2;
                    continue nextInstruction;
                case 43:
                    // Goes to the room screen with argument -1, which loads the current room
                    // again, with no unload first.
                    setModeParam(5, (byte) 0);
                    leaveRoom(false);
                    changeScene(0, -1, true, 1);
                    scriptExited = true;
                    i++;
                    continue nextInstruction;
                case 44:
                    clearSecondaryClip();
                    i++;
                    continue nextInstruction;
                case 45:
                    // Sets the bound box in script units.
                    boundMinX = (script[i + 1] << 3);
                    boundMaxX = (script[i + 2] << 3);
                    boundMinY = (script[i + 3] << 3);
                    boundMaxY = (script[i + 4] << 3);
                    i += 5;
                    continue nextInstruction;
                case 46:
                    trackBDirection = script[i + 1];
                    i += 2;
                    continue nextInstruction;

                case 47: {
                    // Zoom in tenths, so 15 gives (15 << 16) / 10 = 98304, that is 1.5.
                    setFigureZoom(((script[i + 1] << 16) / 10));
                    i += 2;
                    continue nextInstruction;
                }
                case 48: {
                    int mode = script[i + 1];
                    if (mode >= 100) {
                        mode = scriptVars[mode - 100];
                    }
                    // Sets up the prompt. While it is active, the room screen shows the prompt
                    // images and runs these scripts on key presses.
                    promptCameraTarget = mode;
                    promptLeftScript = script[i + 2];
                    promptRightScript = script[i + 3];
                    promptDownScript = script[i + 4];
                    promptSoftKeyScript = script[i + 5];
                    i += 6;
                    continue nextInstruction;
                }
                case 49:
                    // Moves the camera at once to a point in script units.
                    setCameraPosition(script[i + 1] << 3, script[i + 2] << 3);
                    i += 3;
                    continue nextInstruction;
                case 50:
                    int clipModeArg = script[i + 1];
                    if (clipModeArg >= 100) {
                        clipModeArg = scriptVars[clipModeArg - 100];
                    }
                    // Clips one item, given by literal or variable, to a world rectangle.
                    setPrimaryClip(clipModeArg, script[i + 2] << 3, script[i + 3] << 3, script[i + 4]
                            << 3, script[i + 5] << 3);
                    i += 6;
                    continue nextInstruction;
                case 51:
                    // Jumps unless the story latch is set.
                    if (!(isLatched(script[i + 1]))) {
                        i += script[i + 2];
                    }
                    i += 3;
                    continue nextInstruction;
                case 52: {
                    // random value in [s, e) other than the previous one, stored in a script variable
                    short s = script[i + 1];
                    short e = script[i + 2];
                    int v;
                    do {
                        v = nextRandom16() % (e - s) + s;
                    } while (v == lastRandomPick);
                    // lastRandomPick is shared by every script, so the rule against repeating
                    // holds across them.
                    lastRandomPick = v;
                    scriptVars[script[i + 3]] = v;
                    i += 4;
                    continue nextInstruction;
                }
                case 53:
                    // -1 flips the sign of gravity. Any other operand sets gravity to -(operand /
                    // 16), so 6656 gives the default -416.
                    if (script[i + 1] == -1) {
                        gravityPerStep = -gravityPerStep;
                    } else {
                        gravityPerStep = -(script[i + 1] >> 4);
                    }
                    i += 2;
                    continue nextInstruction;
                case 55:
                    if (soundEnabled) {
                        playSound(-1);
                    }
                    i++;
                    continue nextInstruction;
                case 57: {
                    linkStiffness[31 + script[i + 1]] = (script[i + 2] & 0x0000ffff);
                    i += 3;
                    continue nextInstruction;
                }
                case 59: {
                    clearPrimaryClip();
                    i++;
                    continue nextInstruction;
                }
                case 60: {
                    if (soundEnabled) {
                        playSound(script[i + 1]);
                    }
                    i += 2;
                    continue nextInstruction;
                }
                case 61: {
                    // Fades toward a script colour with strength operand (up to 65535) over
                    // operand hundredths of a second.
                    int fadeColor = scriptColors[script[i + 1]];
                    startFade(fadeColor, (script[i + 2] & 0x0000ffff), script[i + 3] * 10);
                    i += 4;
                    continue nextInstruction;
                }
                case 62: {
                    // The size is converted with toScreenX, and a third of it is passed as the
                    // second size.
                    int size = toScreenX(script[i + 4] << 3);
                    setEmitter(script[i + 1], toScreenX(script[i + 2] << 3), toScreenY(script[i + 3]
                            << 3), size, size / 3, scriptColors[script[i + 5]], script[i + 6] * 10);
                    i += 7;
                    continue nextInstruction;
                }
                case 63:

                    // Ignored, with two operands skipped.
                    i += 3;
                    continue nextInstruction;
                default:
                    continue nextInstruction;
            }
        }
        return i;
    }

    /**
     * Ops: 0 equal, 1 not equal, 2 greater, 3 less. Any other op is false, so the conditional
     * opcodes jump.
     */
    public final static boolean compareValues(int lhs, int compareOp, int rhs) {
        switch (compareOp) {
            case 0:
                return lhs == rhs ? true : false;

            case 1:
                return lhs != rhs ? true : false;

            case 2:
                return lhs > rhs ? true : false;

            case 3:
                return lhs < rhs ? true : false;
        }
        return false;
    }

    /**
     * Only sound 20 maps to a music track (0). Every other value, including -1, sends -1 to
     * setMusic.
     */
    public final static void playSound(int soundId) {
        int musicTrack = -1;
        switch (soundId) {
            case 20:
                musicTrack = 0;
                break;

            default:
                break;
        }
        if (musicTrack != -1) {
            setMusic(musicTrack);
        } else {
            setMusic(-1);
        }
    }

    /**
     * Maps jingle ids 1, 7, 21 and 26 to sound slots 2, 4, 3 and 5, and other ids do nothing. The
     * game clock is frozen while the request is made and served, so the time updateSounds spends
     * is not added to it.
     */
    public final static void playJingle(int jingleId) {
        int jingleTrack = -1;
        switch (jingleId) {

            case 1:
                jingleTrack = 2;
                break;

            case 7:
                jingleTrack = 4;

                break;

            case 21:
                jingleTrack = 3;
                break;

            case 26:
                jingleTrack = 5;
            default:
                break;
        }
        if (jingleTrack != -1) {
            setTimePaused(true);
            tryPlay(jingleTrack, 0x1);
            updateSounds();
            setTimePaused(false);
        }
    }

    public final static void setEntryScript(int entryScriptId) {
        entryScript = entryScriptId;
    }

    /**
     * Plays the entry script of the room, which queues the script screen, and loads the prompt
     * images once.
     */
    public final static void startEntryScriptLoadPrompt() {
        if (entryScript != -1) {
            playScript(entryScript, -1);
        }

        if (promptImages == null) {
            promptImages = new Image[3];

            promptImages[0] = loadImageWithKey((short) -2596, (short) 14351);
            promptImages[1] = loadImageWithKey((short) -19275, (short) 31078);
            promptImages[2] = loadImageWithKey((short) 25111, (short) -20540);
        }
    }

    /**
     * The right soft key (label 2) returns to menu page 6.
     */
    public final static void updatePanelScreen() {
        drawBackground();
        drawTextBlock(10, 10, 9999);

        if (2 == pollSoftKeys(-1, 2)) {
            queueScreen(3, 6);
        }
        renderFrame();

    }

    /**
     * Prepares the panel text in font 1 at 108x140 from the group and id that menu effect 0 set.
     */
    public final static void showPanel(int panelEntryArg) {
        collectGarbage();
        startDialog(panelTextGroup, panelTextId, 1, 108, 140, 0x787878, 0xA8FFA8);
        curtainDone = true;
    }

    public final static void leavePanelScreen() {
        unloadFont(1);
        releaseDialog();
        collectGarbage();
    }

    public final static void drawBackground() {
        setColor(0x9FD7FF);
        fillRect(0, 0, screenWidth, screenHeight);

        setColor(0xA8FFA8);
        fillRoundRect(5, 5, 118, 150, 10, 10);

    }

    /**
     * The transition screen draws nothing itself. postFrameUpdate draws the effect over the last
     * frame left in the buffer.
     */
    public final static void redrawScene() {
        renderFrame();
    }

    /**
     * Drives a running transition. transitionIdle true means no transition is active:
     * prepareTransition clears it, and progress past 2000 sets it again.
     */
    public final static void drawTransitionEffect() {
        if (transitionIdle) {
            return;
        }
        if (transitionStartMs == -1) {
            transitionStartMs = timeMillis();
        }
        int time = (int) (timeMillis() - transitionStartMs);
        // Progress runs 0..1000 for the first half (transitionProgressBase 0) and 1000..2000 after
        // finishTransition sets transitionProgressBase to 1000. With transitionDuration 250 and 125 ms elapsed, the
        // first half is at 500. transitionDuration must not be 0.
        int progress = transitionProgressBase + ((1000 * time) / transitionDuration);

        // At the midpoint the target screen is queued. Its switch runs finishTransition as the
        // leave step of screen 1, which starts the second half.
        if (transitionProgressBase == 0 && progress > 1000) {
            progress = 1000;
            queueScreen(transitionScreen, transitionScreenArg);

            // Style 3 closes like style 1 and then opens with 250 ms bars.
            if (transitionStyle == 3) {
                transitionStyle = 1;
                transitionDuration = 250;
            }
        }
        if (progress > 2000) {
            transitionIdle = true;
            return;
        }
        // Style 4 zooms the panel only while closing and style 5 only while opening, with nothing
        // drawn in their other half. Style 6 is the shutter, 7 the vortex both ways, and 8 bars in
        // and vortex out. Any other style draws bars both ways.
        switch (transitionStyle) {
            case 4:
                if (progress <= 1000) {
                    drawPanelZoom(progress);
                    return;
                }
                break;
            case 5:
                if (progress >= 1000) {
                    drawPanelZoom(progress);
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

    /**
     * transitionIdle stays true until prepareTransition runs as the enter step of screen 1, so no
     * effect is drawn before then.
     */
    public final static void startTransition(int targetScreen, int targetScreenArg, int effectStyle) {
        // The current screen is saved before queueScreen(1, 0) is called, so finishTransition can
        // restore it.
        screenBeforeTransition = currentScreen;
        transitionScreen = targetScreen;
        transitionScreenArg = targetScreenArg;
        transitionStyle = effectStyle;

        queueScreen(1, 0);

        transitionIdle = true;
    }

    /**
     * Sets up a transition: progress restarts from 0 and the duration in ms depends on
     * transitionStyle. The defaults are 250; states 4 and 5 use 500, state 6 uses 600 and state 7 uses
     * 2500.
     */
    public final static void prepareTransition(int transitionEntryArg) {
        transitionProgressBase = 0; //współczynnik animowania transition
        transitionIdle = false;
        transitionStartMs = -1;
        transitionDuration = 250; //czas transition
        switch (transitionStyle) {
            case 4:
                loadPanelCorner();
                transitionDuration = 500;

                // From room 30 upward the zoom lasts 1 ms, which reaches its end at once.
                if (currentRoom >= 30) {
                    transitionDuration = 1;
                    return;
                }
                break;

            case 5:
                loadPanelCorner();
                transitionDuration = 500;

                if (currentRoom >= 30) {
                    transitionDuration = 1;
                }

                // Style 5 backdates the start by a full duration, so the first half is over at
                // once and only the opening plays.
                transitionStartMs = timeMillis() - transitionDuration;
                break;

            case 6:
                transitionDuration = 600;
                break;

            case 7:
            {
                loadVortex();
                transitionDuration = 2500;
            }
            break;

            case 8:
            {
                loadVortex();
                transitionDuration = 250;
            }
            break;
        }
    }

    /**
     * Runs as the leave step of screen 1 at the midpoint. The second half is timed afresh from
     * 1000. Putting currentScreen back makes gameLoop record the screen before the transition as
     * previousScreen.
     */
    public final static void finishTransition() {
        transitionProgressBase = 1000;
        transitionStartMs = -1;
        transitionScreenArg = 0;
        currentScreen = screenBeforeTransition; //pierwotna wartosc stana

        switch (transitionStyle) {
            // Style 7 opens with 250 ms bars instead of the vortex.
            case 7:
                transitionDuration = 250;
                transitionStyle = 1;
                break;

            case 8: {
                // State 8 opens ten times slower than the default (2500 ms against 250 ms).
                transitionDuration = 2500;
            }
            break;
        }
    }

    /**
     * Bars grow from the top and bottom as progress nears 1000 and shrink afterwards. At 1000 each
     * bar is 81 pixels high, covering the 160-pixel screen.
     */
    public final static void drawFadeBars(int progress) {
        if (progress > 1000) {
            progress = 2000 - progress;
        }
        int barH = 1 + ((progress * 160) / 2000);
        int savedColor = getColor();

        setColor(0);
        setClip(0, 0, screenWidth, screenHeight);

        fillRect(0, 0, 128, barH);
        fillRect(0, 160 - barH, 128, barH);

        setColor(savedColor);
    }

    /**
     * Grows the panel from nothing to the full 128x160 by progress 1000. The fold makes it shrink
     * again in the second half.
     */
    public final static void drawPanelZoom(int progress) {
        if (progress > 1000) {
            progress = 2000 - progress; // single effect only
        }
        int zoomPanelW = (progress * 128) / 1000;
        int zoomPanelH = (progress * 160) / 1000;
        drawPanel(zoomPanelW, zoomPanelH);
    }

    /**
     * Black borders close in around a centred window with a 2:3 aspect until progress 600. At 300
     * the window is 89 wide and 133 tall. Past 600, a skewed frame made of a rectangle and two
     * triangles is drawn inside the window.
     */
    public final static void drawFadeShutter(int progress) {
        if (progress > 1000) {
            progress = 2000 - progress; // single effect only
        }
        int opening = Math.min(600, progress);
        int shutterInnerW = (128 * (1000 - opening)) / 1000;
        int shutterInnerH = (shutterInnerW * 3) / 2;
        int shutterSide = (128 - shutterInnerW) / 2;
        int shutterTop = (160 - shutterInnerH) / 2;

        setColor(0);

        //lewa i prawa krawedz
        fillRect(0, 0, shutterSide, 160);
        fillRect(128 - shutterSide, 0, shutterSide, 160);

        //gorna dolna krawedz
        fillRect(shutterSide, 0, 1 + shutterInnerW, shutterTop);
        fillRect(shutterSide, (160 - shutterTop), 1 + shutterInnerW, shutterTop);
        if (progress > 600)
        {
            int frameWidth = (1000 - progress) / 4;
            int frameHeight = ((100 - (frameWidth / 10)) * shutterInnerH) / 100;

            int startY = (shutterInnerH - frameHeight) / 2;
            int x = shutterSide + ((shutterInnerH * frameWidth) / 100);
            int y = shutterTop + startY;

            fillRect(x, y, shutterInnerW, frameHeight + 1);

            fillTriangle(x, y, shutterSide + shutterInnerW, shutterTop, shutterSide + shutterInnerW, y);
            fillTriangle(x, y + frameHeight, shutterSide + shutterInnerW, shutterTop + shutterInnerH, shutterSide + shutterInnerW, y + frameHeight);
        }
    }

    /**
     * Draws the logo art at (74, 120 + offset) with a scale that grows by 640 per step.
     */
    public final static void drawLogo(int logoScaleStep, int logoOffsetY) {
        if (logoData == null) {
            logoData = readBytesById((short) 5309);
        }
        drawCommands(logoData, 74, 120 + logoOffsetY, 72000 + (logoScaleStep * 640), 0, 1);
    }

    /**
     * A transition is used only when it is asked for and the style is not -1. Otherwise the switch
     * happens on the next loop pass.
     */
    public final static void changeScene(int sceneScreen, int sceneArg, boolean useTransition, int sceneStyle) {
        if (useTransition && sceneStyle != -1) {
            startTransition(sceneScreen, sceneArg, sceneStyle);
        } else {
            queueScreen(sceneScreen, sceneArg);
        }
    }

    /**
     * Advances and draws the figure. Keyframe mode samples the animation before adding ticks, so
     * the pose drawn belongs to the time at the start of the frame.
     */
    public final static void updateFigure(int ticks) {
        switch (figureMode) {
            case 0:
                updateAnim(animPlayTime);
                animPlayTime += ticks;

                if (animPlayTime < 0) {
                    // A negative time wraps by one length only for looping animations.
                    animPlayTime += animLooping ? animLength : 0;
                }

                if (figureIdle) {
                    // Kills accumulate only while figureIdle is set.
                    figureIdleTicks += ticks;
                }
                stepFigureWalk(ticks);
                break;

            case 1:
                syncFigureToRagdoll();
                break;
        }

        if (secondaryClipOn) {
            applySecondaryClip(true);
        }

        // Fading applies only to the figure's own colours. Other drawing uses setColorRgb
        // directly.
        setFadeEnabled(true);
        switch (figureMode) {
            case 0:
                drawPoses();
                break;

            case 1:
                drawRagdollParts();
                break;
        }

        setFadeEnabled(false);
        if (secondaryClipOn) {
            applySecondaryClip(false);
        }
    }

    // Moves the camera at once, without clamping the target to the bounds.
    public static final void placeFigure(int x, int y, int z) { boolean saved = secondaryClipOn; figureX = x; figureY = y; figureZ = z; secondaryClipOn = true; moveFigureTo(x, y, z); projectFigure(); secondaryClipOn = saved; }
    public static final void moveFigureTo(int x, int y, int z) {
        figureGoalX = x; figureGoalY = y; figureGoalZ = z;
        int[] bounds = cameraBounds;
        // Bounds are laid out as min x, y, z followed by max x, y, z. Clamping is skipped while
        // secondaryClipOn is set.
        if (!secondaryClipOn) {
            if (figureGoalX < bounds[0]) figureGoalX = bounds[0];
            else if (figureGoalX > bounds[3]) figureGoalX = bounds[3];
            if (figureGoalY < bounds[1]) figureGoalY = bounds[1];
            else if (figureGoalY > bounds[4]) figureGoalY = bounds[4];
            if (figureGoalZ < bounds[2]) figureGoalZ = bounds[2];
            else if (figureGoalZ > bounds[5]) figureGoalZ = bounds[5];
        }
        // A tween only starts when the target differs from the current position, so placeFigure,
        // which sets figureX first, never starts one.
        if (figureGoalX != figureX || figureGoalY != figureY || figureGoalZ != figureZ) {
            if (figureGoalX > figureX) direction = -1; else if (figureGoalX < figureX) direction = 1;
            // Walking uses animation 3 from its start. stepFigureWalk returns to idle on arrival.
            startTween(3, 0, 0);
        }
    }
    /**
     * Moves each axis toward the goal at 20.48 units per tick, and on arrival puts the figure back
     * into its idle animation.
     */
    public static final void stepFigureWalk(int steps) {
        if (figureGoalX == figureX && figureGoalY == figureY && figureGoalZ == figureZ) return;
        figureX = stepToward(steps, figureX, figureGoalX);
        figureY = stepToward(steps, figureY, figureGoalY);
        figureZ = stepToward(steps, figureZ, figureGoalZ);
        projectFigure();
        if (figureGoalX == figureX && figureGoalY == figureY && figureGoalZ == figureZ) resetTween();
    }
    /**
     * 40 ticks give a step of 819. A gap of 500 then snaps to the goal, and a gap of -2000 moves
     * by -819.
     */
    public static final int stepToward(int steps, int from, int to) {
        int diff = to - from, step = steps * 20972 >> 10;
        if (Math.abs(diff) < step) return to;
        return diff < 0 ? from - step : from + step;
    }
    /**
     * The depth factor is 1 - 0.3·z with 65536 as 1.0, so z 65536 gives 0.7 of roomScale.
     */
    public static final void projectFigure() {
        project(figureX, figureY, figureZ);
        figureFocusX = projectedX; figureFocusY = projectedY;
        figureScreenX = toScreenX(projectedX); figureScreenY = toScreenY(projectedY);
        // Scale shrinks with depth; recomputed only when the depth changes.
        if (figureScaleZ != figureZ) {
            figureScale = mulFixed(roomScale, 65536 + mulFixed(figureZ, -19661));
            figureScale = mulFixed(figureScale, figureZoom); figureScaleZ = figureZ;
        }
    }
    /**
     * Recomputes scale directly, because the depth cache in projectFigure would skip the
     * update when figureZ is unchanged.
     */
    public static final void setFigureZoom(int zoom) { figureZoom = zoom; figureScale = mulFixed(roomScale, 65536 + mulFixed(figureZ, -19661)); figureScale = mulFixed(figureScale, figureZoom); }
    /**
     * Leaving ragdoll mode places the figure at body 14 and faces it by comparing body 14 with
     * body 13.
     */
    public static final void setFigureMode(int newFigureMode) {
        if (figureMode == 1 && newFigureMode == 0) {
            if (entityX[14] > entityX[13]) direction = 1; else direction = -1;
            placeFigure(entityX[14], entityY[14], entityZ[14]);
        }
        figureMode = newFigureMode;
    }
    public static final void startTween(int tweenAnim, int tweenMode, int tweenStartTime) { setAnim(tweenAnim, tweenMode); animPlayTime = tweenStartTime; figureIdleTicks = 0; figureIdle = false; }
    public static final void startTweenAt(int tweenAnimId) { setAnim(tweenAnimId, 0); animPlayTime = 0; figureIdleTicks = 0; figureIdle = false; }
    /**
     * Only the first reset after a start clears figureIdleTicks. Later resets keep it.
     */
    public static final void resetTween() { if (!figureIdle) { setAnim(0,0); animPlayTime=0; figureIdleTicks=0; figureIdle=true; return; } setAnim(0,0); animPlayTime=0; }
    /**
     * Loads the parts and animations for the room and resets facing, zoom and the carried item.
     * figureScaleZ -1 forces a fresh scale.
     */
    public static final void resetFigure() { loadAllResources(); allocPoseBuffers(); direction = 1; figureScaleZ = -1; figureZoom = 65536; carriedItem = -1; figureIdle = false; }
    public static final void releaseAll() { releaseAnimData(); unloadResources(); }
    /**
     * Must be paired with restoreFigureState. These fields hold the saved camera state until
     * restored.
     */
    public static final void saveFigureState() { savedFigureScreenX = figureScreenX; savedFigureScreenY = figureScreenY; savedDirection = direction; savedFigureScale = figureScale; savedPhase = animPlayTime; savedAnimFrame = animFrame; }
    public static final void restoreFigureState() { figureScreenX = savedFigureScreenX; figureScreenY = savedFigureScreenY; direction = savedDirection; figureScale = savedFigureScale; animPlayTime = savedPhase; animFrame = savedAnimFrame; }
    public static final void setAnim(int anim, int mode) {
        // previousAnim keeps the previous animation id.
        previousAnim = currentAnim; currentAnim = anim; animMode = mode;
        currentAnimHeader = animHeaders[anim]; currentKeyframes = animKeyTable[anim]; currentKeyframeData = animDetailTable[anim]; currentFrameTimes = animFrameTimes[anim];
        animLoopType = currentAnimHeader[0]; animLooping = currentAnimHeader[1] == 1; animLength = currentAnimHeader[2]; animKeyCount = currentAnimHeader[3]; animLastKey = animKeyCount - 1; animPlaying = true;
    }
    /**
     * Mode -2 means a non-looping animation reached its end. The figure returns to idle, and a
     * posed track restarts its default animation. Mode -1 only stops. Mode 0 samples the animation
     * at frame.
     */
    public static final void updateAnim(int frame) {
        switch(animMode){case -2:
                animFrame=0; animPlaying=false;
                if(!roomHasTracks){resetTween();break;}
                // posingTrack picks the follow-up. Any value other than 0..2 leaves the finished
                // animation as it is.
                switch(posingTrack){case 0:resetTween();break;case 1:startDefaultTrackA();break;case 2:startDefaultTrackB();break;}
                break;
            case -1:animPlaying=false;break;
            case 0:{
                animFrame=frame; int segment,curFrame;
                if(animLooping){
                    // A looping time outside 0..length is reduced modulo the length.
                    if(animFrame<0||animFrame>=animLength)animFrame%=animLength;
                }else{
                    // A non-looping animation holds its first key before the first key time, and
                    // its last key from the last key time on, after which it switches to mode -2.
                    if(animFrame<currentFrameTimes[0]){copyPose(0);break;}
                    if(animFrame>=currentFrameTimes[animLastKey]){copyPose(animLastKey);animPlaying=false;animMode=-2;break;}
                }
                // The scan finds the last key whose time is at or before the frame.
                short[] frameTimes=currentFrameTimes;curFrame=animFrame;segment=0;
                while(segment!=animLastKey&&frameTimes[nextKeyIndex(segment)]<=curFrame)segment=nextKeyIndex(segment);
                // Loop type 2 steps between keys without blending.
                if(animLoopType==2)copyPose(segment);
                else{
                    int nextIndex=nextKeyIndex(segment),t,span;
                    short startTime=frameTimes[segment],endTime=frameTimes[nextIndex];
                    // After the last key of a looping animation, the blend runs to key 0 across
                    // the wrap, with span = length - last time + first time.
                    if(segment!=animLastKey)span=endTime-startTime;
                    else span=(animLength-frameTimes[animLastKey])+frameTimes[0];
                    // Blend factor in 1/1024 steps.
                    t=((curFrame-startTime)<<10)/span;interpolatePose(t,segment,nextIndex);
                }
                break;
            }
        }
    }
    /**
     * Blends each part of key a with the part of the same id in key b by t/1024: positions
     * linearly, angles the short way round. Angles 350 and 10 with t 512 give 0.
     */
    public static final void interpolatePose(int t, int a, int b) {
        poseCount = currentKeyframes[a][2];
        for (int p = 0; p < poseCount; p++) {
            int[] row = currentKeyframeData[a][p];
            int j = 0, from, to, diff, angle, toAngle, id;
            tweenPose[0] = id = row[0]; tweenPose[1] = row[1];
            while (currentKeyframeData[b][j][0] != id) j++;
            // Key b must hold every part id of key a, since the search above has no other stop.
            int[] next = currentKeyframeData[b][j];
            // k 2 and 3 are x and y. k 4 is the angle, handled below.
            for (int k = 2; k < 5; k++)
                if (k != 4) { from = row[k]; to = next[k]; diff = to - from; tweenPose[k] = from + (diff * t >> 10); }
            // Rotate along the shorter way round.
            angle = row[4]; toAngle = next[4]; diff = toAngle - angle;
            if (diff > 180) diff -= 360; else if (diff < -180) diff += 360;
            int newAngle = angle + (diff * t >> 10);
            if (newAngle >= 360) newAngle -= 360; else if (newAngle < 0) newAngle += 360;
            tweenPose[4] = newAngle;
            System.arraycopy(tweenPose, 0, poseBuffer[p], 0, 5);
        }
    }
    /**
     * Copies a key's parts as they are, used outside the blended range.
     */
    public static final void copyPose(int segment) {
        poseCount = currentKeyframes[segment][2];
        for (int i = poseCount; --i >= 0; )
            System.arraycopy(currentKeyframeData[segment][i], 0, poseBuffer[i], 0, 5);
    }
    public static final void allocPoseBuffers() { poseBuffer=new int[12][5]; tweenPose=new int[5]; }
    public static final void releaseAnimData() { currentAnimHeader=null;currentKeyframes=null;currentKeyframeData=null;currentFrameTimes=null;poseBuffer=null;tweenPose=null;releaseBackup(); }
    public static final int nextKeyIndex(int i) { if(i==animLastKey)return 0;return i+1; }
    public static final void backupAnimState() { backupPrevAnim=previousAnim;backupAnim=currentAnim;backupMode=animMode;backupHeader=currentAnimHeader;backupKeyTable=currentKeyframes;backupKeyData=currentKeyframeData;backupFrameTimes=currentFrameTimes;backupAnimLoopType=animLoopType;backupLooping=animLooping;backupLength=animLength;backupKeyCount=animKeyCount;backupLastKey=animLastKey;backupRunning=animPlaying;backupPoses=poseBuffer;backupPoseCount=poseCount; }
    public static final void restoreAnimState() { previousAnim=backupPrevAnim;currentAnim=backupAnim;animMode=backupMode;currentAnimHeader=backupHeader;currentKeyframes=backupKeyTable;currentKeyframeData=backupKeyData;currentFrameTimes=backupFrameTimes;animLoopType=backupAnimLoopType;animLooping=backupLooping;animLength=backupLength;animKeyCount=backupKeyCount;animLastKey=backupLastKey;animPlaying=backupRunning;poseBuffer=backupPoses;poseCount=backupPoseCount; }
    public static final void releaseBackup() { backupHeader=null;backupFrameTimes=null;backupKeyTable=null;backupPoses=null;backupKeyData=null; }
    public static final void loadAllResources() {loadPartData();loadAnimList();}
    public static final void unloadResources() {clearPartData();clearAnimTables();}
    public static final void loadPartData() { decodePartData(); }
    public static final void clearPartData() { partData=null; }
    /**
     * Rooms with tracks need 20 parts and others 8. Byte values become shorts: coordinates are
     * multiplied by 126 for parts 14 to 19 and by 84 for the others, and colour bytes are kept
     * unsigned. Position 0 of each part is skipped.
     */
    public static final void decodePartData() {
        int count;byte[] raw;short[] out;int pos,len,scale;
        if(roomHasTracks)count=20;else count=8;
        if(partData==null){
            rawPartBytes=new byte[count][];for(int i=0;i<count;i++)rawPartBytes[i]=readBytesByName("part"+i+".bin");
            partData=new short[count][];
            for(int i=0;i<count;i++){
                raw=rawPartBytes[i];out=partData[i]=new short[raw.length];
                if(i>=14&&i<=19)scale=126;else scale=84;
                pos=1;len=raw.length;
                // Opcode 0 holds a color; the others hold coordinates scaled by the part size.
                while(pos<len){
                    out[pos]=(short)(raw[pos]&0xff);
                    switch(raw[pos]){
                        case 0:for(int k=1;k<4;k++)out[pos+k]=(short)(raw[pos+k]&0xff);pos+=4;break;
                        case 1:for(int k=1;k<4;k++)out[pos+k]=(short)(raw[pos+k]*scale);pos+=4;break;
                        case 2:for(int k=1;k<7;k++)out[pos+k]=(short)(raw[pos+k]*scale);pos+=7;break;
                        case 3:for(int k=1;k<9;k++)out[pos+k]=(short)(raw[pos+k]*scale);pos+=9;break;
                        case 4:for(int k=1;k<5;k++)out[pos+k]=(short)(raw[pos+k]*scale);pos+=5;break;
                        case 5:pos+=4;break;
                    }
                }
            }
            rawPartBytes=null;
        }
    }
    /**
     * Loads the idle animation 0 and walk animation 3, each id listed in AnimList<room>.bin, and
     * the default tracks 39 and 41 when the room uses them.
     */
    public static final void loadAnimList() {
        allocAnimTables();byte[] list;
        if((list=readBytesByName("AnimList"+currentRoom+".bin"))==null)return;
        loadAnim(0);loadAnim(3);
        for(byte id:list)loadAnim(id);
        if(roomHasTracks){if(roomHasTrackA)loadAnim(39);if(roomHasTrackB)loadAnim(41);}
    }
    public static final void allocAnimTables() { if(animDetailTable==null){animDetailTable=new int[63][][][];animHeaders=new short[63][4];animKeyTable=new short[63][][];animFrameTimes=new short[63][];} }
    public static final void clearAnimTables() { animFrameTimes=null;animKeyTable=null;animHeaders=null;animDetailTable=null; }
    /**
     * Skips ids outside 0..62 and ids already loaded, which have a length above 0. Layout: four
     * header shorts, then for each key its time, a second value kept in the key table, a part
     * count, and five shorts per part.
     */
    public static final void loadAnim(int i) {
        if(i<0||i>=63)return;if(animHeaders[i][2]>0)return;short[] data;
        if((data=readShortArrayByName("anim"+i+".bin"))==null)return;
        for(int k=0;k<4;k++)animHeaders[i][k]=data[k];
        short count=animHeaders[i][3];animKeyTable[i]=new short[count][3];animDetailTable[i]=new int[count][][];animFrameTimes[i]=new short[count];
        int p=4;
        for(int n=0;n<count;n++){
            short keyTime;short keyPartCount;
            animKeyTable[i][n][0]=keyTime=data[p+0];animFrameTimes[i][n]=keyTime;
            animKeyTable[i][n][1]=data[p+1];
            animKeyTable[i][n][2]=keyPartCount=data[p+2];
            animDetailTable[i][n]=new int[keyPartCount][5];p+=3;
            for(int f=0;f<keyPartCount;f++){
                for(int c=5;--c>=0;)animDetailTable[i][n][f][c]=data[p+c];
                p+=5;
            }
        }
    }
    public static final void drawPoses() {
        int dx=figureScreenX-viewX,dy=figureScreenY-viewY;
        for(int idx=0;idx<poseCount;idx++){int[] row;drawPart((row=poseBuffer[idx])[1],dx,dy,row[2],row[3],row[4],direction);}
    }
    /**
     * Parts use the same opcodes as drawCommands but with shorts in 16.16 units. Each point is
     * rotated by rot, offset, mirrored by flip and scaled by toScreen.
     */
    public static final void drawPart(int type, int baseX, int baseY, int offX, int offY, int rot, int flip) {
        short[] data;short sz,x,y,x1,y1,x2,y2,x3,y3,x4,y4;int pos,len,size;
        // Parts 6 and 7 are drawn as the active sprite.
        if(type==6||type==7){if(carriedItem>=0)drawSpriteAbs(carriedItem,baseX+toScreen(offX)*flip,baseY+toScreen(offY));return;}
        data=partData[type];pos=1;len=data.length;
        while(pos<len){
            switch(data[pos]){
                // Opcode 5 is a 4-entry record that draws nothing.
                default:pos+=4;break;
                case 0:
                    int r0=data[pos+1]&0xff,g0=data[pos+2]&0xff,b0=data[pos+3]&0xff;
                    // Outside screens 0 and 6 the part colour is set as it is. In the room and
                    // script screens it goes through setFadedColor.
                    if(currentScreen!=0&&currentScreen!=6)setColorRgb(data[pos+1],data[pos+2],data[pos+3]);else setFadedColor(r0,g0,b0);pos+=4;break;
                case 1:
                    x=data[pos+1];y=data[pos+2];
                    // Discs are at least 3 pixels across.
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
    public static final int toScreen(int v) { return (int)((long)figureScale*v>>16)>>16; }
    /**
     * In the second pass the placed position is reflected about the body (prev = 2·current - new),
     * so the next Verlet step moves the body toward the second pose.
     */
    public static final void placeBody(int bodyIndex, int x, int y, int bodyRadius, int bodyMass, int bodyFlags) {
        if(placingBodies){setEntity(bodyIndex,figureX+direction*x,figureY-y,figureZ,bodyRadius,bodyMass,bodyFlags,0,true);return;}
        prevX[bodyIndex]=figureX+direction*x;prevY[bodyIndex]=figureY-y;
        prevX[bodyIndex]=entityX[bodyIndex]-(prevX[bodyIndex]-entityX[bodyIndex]);prevY[bodyIndex]=entityY[bodyIndex]-(prevY[bodyIndex]-entityY[bodyIndex]);
    }

    /**
     * Places 15 bodies from the pose's parts, with the part type choosing the bodies and their
     * radius, mass and flags. It then joins them with 14 distance links.
     */
    public static final void buildRagdoll(int poseAnim) {
        placingBodies = true;
        // poseAnim >= 0 draws both passes of animDetailTable[poseAnim]; a negative one draws poseBuffer
        // in one pass.
        for (int passIndex = 0; passIndex < 2; passIndex++) {
            int[][] detailData = poseBuffer;
            if (poseAnim >= 0) {
                detailData = animDetailTable[poseAnim][passIndex];
            } else if (passIndex == 1) {
                continue;
            }
            for (int detailIndex = 0; detailIndex < detailData.length; detailIndex++) {
                int[] detail = detailData[detailIndex];
                switch (detail[0]) {
                    case 0:
                        placeBody(13, detail[2], detail[3], 3224, 5, 7);
                        break;
                    case 1:
                        placeBody(14, detail[2], detail[3], 460, 5, 7);
                        // The second body sits along the part's angle: 1957 units from the first
                        // for part 1, 2763 for parts 4 and 5, 3799 for parts 8 and 9.
                        placeBody(12, detail[2] + (1957 * sinDegrees(detail[4] - 90) >> 10), detail[3] - (1957 * cosDegrees(detail[4] - 90) >> 10), 575, 4, 7);
                        break;
                    case 2:
                        placeBody(9, detail[2], detail[3], 921, 5, 7);
                        break;
                    case 3:
                        placeBody(6, detail[2], detail[3], 921, 5, 7);
                        break;
                    case 4:
                        placeBody(10, detail[2], detail[3], 345, 5, 5);
                        placeBody(11, detail[2] + (2763 * sinDegrees(detail[4] - 90) >> 10), detail[3] - (2763 * cosDegrees(detail[4] - 90) >> 10), 345, 6, 5);
                        break;
                    case 5:
                        placeBody(7, detail[2], detail[3], 345, 5, 5);
                        placeBody(8, detail[2] + (2763 * sinDegrees(detail[4] - 90) >> 10), detail[3] - (2763 * cosDegrees(detail[4] - 90) >> 10), 345, 6, 5);
                        break;
                    case 6:
                        placeBody(1, detail[2], detail[3], 921, 5, 7);
                        break;
                    case 7:
                        placeBody(0, detail[2], detail[3], 921, 5, 7);
                        break;
                    case 8:
                        placeBody(4, detail[2], detail[3], 345, 5, 5);
                        placeBody(5, detail[2] + (3799 * sinDegrees(detail[4] - 90) >> 10), detail[3] - (3799 * cosDegrees(detail[4] - 90) >> 10), 345, 6, 5);
                        break;
                    case 9:
                        placeBody(2, detail[2], detail[3], 345, 5, 5);
                        placeBody(3, detail[2] + (3799 * sinDegrees(detail[4] - 90) >> 10), detail[3] - (3799 * cosDegrees(detail[4] - 90) >> 10), 345, 6, 5);
                        break;
                }
            }
            // placingBodies is true only during the first pass and is false on return.
            placingBodies = false;
        }
        // Links 0 to 13 are kind 2 and invisible, with fixed rest lengths and stiffness 1.0 or
        // 65000.
        setLink(0, 3, 2, 2, 3454, 65536, false, true);
        setLink(1, 2, 0, 2, 3454, 65536, false, true);
        setLink(2, 5, 4, 2, 3454, 65536, false, true);
        setLink(3, 4, 1, 2, 3454, 65536, false, true);
        setLink(4, 12, 13, 2, 4375, 65000, false, true);
        setLink(5, 9, 10, 2, 3454, 65536, false, true);
        setLink(6, 10, 11, 2, 2993, 65536, false, true);
        setLink(7, 6, 7, 2, 3454, 65536, false, true);
        setLink(8, 7, 8, 2, 2993, 65536, false, true);
        setLink(9, 0, 14, 2, 3684, 65000, false, true);
        setLink(10, 14, 1, 2, 3684, 65000, false, true);
        setLink(11, 14, 9, 2, 2763, 65000, false, true);
        setLink(12, 14, 6, 2, 2763, 65000, false, true);
        setLink(13, 14, 12, 2, 1957, 65000, false, true);
    }

    public static final void syncFigureToRagdoll() {
        figureFocusX = entityX[14];
        figureFocusY = entityY[14];
    }

    /**
     * Draws each limb part at one body, turned toward another.
     */
    public static final void drawRagdollParts() {
        drawPartBetween(4, 1, 4, -90);
        drawPartBetween(4, 0, 2, -90);
        drawPartBetween(5, 4, 5, -90);
        drawPartBetween(5, 2, 3, -90);
        drawPartBetween(1, 14, 12, 90);
        drawPartBetween(0, 13, 12, -90);
        drawPartBetween(2, 9, 10, -90);
        drawPartBetween(2, 6, 7, -90);
        drawPartBetween(3, 10, 11, -90);
        drawPartBetween(3, 7, 8, -90);
        drawPartBetween(6, 8, 7, 0);
    }

    /**
     * Draws a part at body from, turned to point at body to, with the offset added to the angle.
     */
    public static final void drawPartBetween(int partKind, int from, int to, int offset) {
        project(entityX[from], entityY[from], entityZ[from]);
        int startX = toScreenX(projectedX) - viewX;
        int startY = toScreenY(projectedY) - viewY;
        if (direction == -1) {
            offset += 180;
        }
        // For facing 1 the angle becomes 180 minus the angle, wrapped into 0..359, so 30 gives 150
        // and 200 gives 340.
        int angle = (angleBetweenPoints(from, to) + offset + 360) % 360;
        if (direction == 1) {
            if (angle <= 180) {
                angle = 180 - angle;
            } else {
                angle = 180 + (360 - angle);
            }
        }
        drawPart(partKind, startX, startY, 0, 0, angle, direction);
    }

    public static final void setOverlayTimeStep(int stepTicks) {
        overlayTimeStep = stepTicks;
    }

    /**
     * Advances overlay track A (254) or B (255) and poses it at the given anchor;
     * off-screen anchors only advance the timer.
     */
    public static final void updateTrackOverlay(int track, int anchor) {
        int x = itemScreenX[anchor];
        int y = itemScreenY[anchor];
        int anchorDepth = itemZ[anchor];
        // Anchors up to 23 pixels beyond either edge of the 128-pixel screen still count as
        // visible. For example, x - viewX = -20 is posed.
        boolean offscreen = !(x - viewX + 23 > 0 && x - viewX - 23 < 128);
        if (track == 254) {
            if (offscreen) {
                // Off screen the timer still advances by the step set through setOverlayTimeStep,
                // keeping the animation in phase. A negative timer wraps by the track's own length
                // only when the track loops.
                trackATime += overlayTimeStep;
                if (trackATime < 0) {
                    trackATime += trackALooping ? trackALength : 0;
                }
                return;
            }
            // The scale factor is cached per layer as roomScale * (1 - 0.3 * scale), where
            // -19661 is -0.3 with 65536 as 1.0. Scale 32768 gives a factor of 55706.
            if (trackAScaleDepth != anchorDepth) {
                trackAScale = mulFixed(roomScale, 65536 + mulFixed(anchorDepth, -19661));
                trackAScaleDepth = anchorDepth;
            }
            // Order matters. Camera and animation state are saved, then track A is copied into the
            // shared slots that updateAnim works on. copySharedToTrackA copies the result back before
            // restoreSharedState restores the saved state.
            saveSharedState();
            copyTrackAToShared();
            figureScreenX = x;
            figureScreenY = y;
            direction = trackADirection;
            figureScale = trackAScale;
            // posingTrack tells the shared code which track is being posed (1 for A, 2 for B) and
            // goes back to 0 afterwards.
            posingTrack = 1;
            updateAnim(trackATime);
            trackATime += overlayTimeStep;
            if (trackATime < 0) {
                // animLength holds the track's length here, because the track is still swapped in.
                trackATime += trackALooping ? animLength : 0;
            }
            drawPoses();
            copySharedToTrackA();
            restoreSharedState();
            posingTrack = 0;
            // trackAKeepLoaded lasts only for the first posed frame after startDefaultTrackA.
            trackAKeepLoaded = false;
            return;
        }
        // Same sequence as track A, using the B fields, copyTrackBToShared/copySharedToTrackB and posingTrack 2.
        if (track == 255) {
            if (offscreen) {
                trackBTime += overlayTimeStep;
                if (trackBTime < 0) {
                    trackBTime += trackBLooping ? trackBLength : 0;
                }
                return;
            }
            if (trackBScaleDepth != anchorDepth) {
                trackBScale = mulFixed(roomScale, 65536 + mulFixed(anchorDepth, -19661));
                trackBScaleDepth = anchorDepth;
            }
            saveSharedState();
            copyTrackBToShared();
            figureScreenX = x;
            figureScreenY = y;
            direction = trackBDirection;
            figureScale = trackBScale;
            posingTrack = 2;
            updateAnim(trackBTime);
            trackBTime += overlayTimeStep;
            if (trackBTime < 0) {
                trackBTime += trackBLooping ? animLength : 0;
            }
            drawPoses();
            copySharedToTrackB();
            restoreSharedState();
            posingTrack = 0;
            trackBKeepLoaded = false;
        }
    }

    /**
     * Switches a track to an animation from time 0. A later reach of its end may start its default
     * again.
     */
    public static final void selectTrack(int track, boolean isTrackA) {
        if (isTrackA) {
            loadTrackA(track);
            trackATime = 0;
            trackADefaultStarted = false;
            return;
        }
        loadTrackB(track);
        trackBTime = 0;
        trackBDefaultStarted = false;
    }

    /**
     * Header layout: [0] ends up in animLoopType, [1] == 1 marks a looping track, [2] ends up in
     * animLength and [3] in animKeyCount. The last key index is count - 1. The previous track id
     * is kept in trackAPrevAnim.
     */
    public static final void loadTrackA(int track) {
        trackAPrevAnim = trackAAnim;
        trackAAnim = track;
        trackAMode = 0;
        trackAHeader = animHeaders[track];
        trackAKeys = animKeyTable[track];
        trackAPoses = animDetailTable[track];
        trackATimes = animFrameTimes[track];
        trackALoopType = trackAHeader[0];
        trackALooping = trackAHeader[1] == 1;
        trackALength = trackAHeader[2];
        trackAKeyCount = trackAHeader[3];
        trackALastKey = trackAKeyCount - 1;
        trackARunning = true;
    }

    /**
     * Same header layout as loadTrackA; the previous track id is kept in trackBPrevAnim.
     */
    public static final void loadTrackB(int track) {
        trackBPrevAnim = trackBAnim;
        trackBAnim = track;
        trackBMode = 0;
        trackBHeader = animHeaders[track];
        trackBKeys = animKeyTable[track];
        trackBPoses = animDetailTable[track];
        trackBTimes = animFrameTimes[track];
        trackBLoopType = trackBHeader[0];
        trackBLooping = trackBHeader[1] == 1;
        trackBLength = trackBHeader[2];
        trackBKeyCount = trackBHeader[3];
        trackBLastKey = trackBKeyCount - 1;
        trackBRunning = true;
    }

    public static final void startDefaultTrackA() {
        // Runs only until trackADefaultStarted is cleared by initTrackOverlays or selectTrack. trackAKeepLoaded makes the
        // next copySharedToTrackA keep track 39.
        if (!trackADefaultStarted) {
            loadTrackA(39);
            trackATime = 0;
            trackAKeepLoaded = true;
            trackADefaultStarted = true;
        }
    }

    public static final void startDefaultTrackB() {
        // Runs only until trackBDefaultStarted is cleared; trackBKeepLoaded makes the next copySharedToTrackB keep
        // track 41.
        if (!trackBDefaultStarted) {
            loadTrackB(41);
            trackBTime = 0;
            trackBKeepLoaded = true;
            trackBDefaultStarted = true;
        }
    }

    /**
     * Copies track A into the shared current-animation fields; copySharedToTrackA must copy back with
     * the same pairing.
     */
    public static final void copyTrackAToShared() {
        previousAnim = trackAPrevAnim;
        currentAnim = trackAAnim;
        animMode = trackAMode;
        currentAnimHeader = trackAHeader;
        currentKeyframes = trackAKeys;
        currentKeyframeData = trackAPoses;
        currentFrameTimes = trackATimes;
        animLoopType = trackALoopType;
        animLooping = trackALooping;
        animLength = trackALength;
        animKeyCount = trackAKeyCount;
        animLastKey = trackALastKey;
        animPlaying = trackARunning;
        poseCount = trackAPoseCount;
        poseBuffer = trackAJoints;
    }

    public static final void copySharedToTrackA() {
        // While trackAKeepLoaded is set, the track fields are not overwritten from the shared slots, so
        // what loadTrackA just wrote survives. The previous-track id, pose count and joints are
        // always copied back.
        if (!trackAKeepLoaded) {
            trackAAnim = currentAnim;
            trackAMode = animMode;
            trackAHeader = currentAnimHeader;
            trackAKeys = currentKeyframes;
            trackAPoses = currentKeyframeData;
            trackATimes = currentFrameTimes;
            trackALoopType = animLoopType;
            trackALooping = animLooping;
            trackALength = animLength;
            trackAKeyCount = animKeyCount;
            trackALastKey = animLastKey;
            trackARunning = animPlaying;
        }
        trackAPrevAnim = previousAnim;
        trackAPoseCount = poseCount;
        trackAJoints = poseBuffer;
    }

    /**
     * Same pairing as copyTrackAToShared, for the B fields.
     */
    public static final void copyTrackBToShared() {
        previousAnim = trackBPrevAnim;
        currentAnim = trackBAnim;
        animMode = trackBMode;
        currentAnimHeader = trackBHeader;
        currentKeyframes = trackBKeys;
        currentKeyframeData = trackBPoses;
        currentFrameTimes = trackBTimes;
        animLoopType = trackBLoopType;
        animLooping = trackBLooping;
        animLength = trackBLength;
        animKeyCount = trackBKeyCount;
        animLastKey = trackBLastKey;
        animPlaying = trackBRunning;
        poseCount = trackBPoseCount;
        poseBuffer = trackBJoints;
    }

    public static final void copySharedToTrackB() {
        // trackBKeepLoaded plays the role of trackAKeepLoaded for track B.
        if (!trackBKeepLoaded) {
            trackBAnim = currentAnim;
            trackBMode = animMode;
            trackBHeader = currentAnimHeader;
            trackBKeys = currentKeyframes;
            trackBPoses = currentKeyframeData;
            trackBTimes = currentFrameTimes;
            trackBLoopType = animLoopType;
            trackBLooping = animLooping;
            trackBLength = animLength;
            trackBKeyCount = animKeyCount;
            trackBLastKey = animLastKey;
            trackBRunning = animPlaying;
        }
        trackBPrevAnim = previousAnim;
        trackBPoseCount = poseCount;
        trackBJoints = poseBuffer;
    }

    public static final void saveSharedState() {
        saveFigureState();
        backupAnimState();
    }

    public static final void restoreSharedState() {
        restoreFigureState();
        restoreAnimState();
    }

    /**
     * Types 16, 31, 32 and 33 appear in both tables and enable both tracks. roomHasTracks records
     * whether either is enabled, and releaseTrackOverlays checks it.
     */
    public static final void setEnteredRoom(byte roomId) {
        posingTrack = 0;
        roomHasTrackB = false;
        roomHasTrackA = false;
        int idx = trackARooms.length;
        while (--idx >= 0) {
            if (roomId == trackARooms[idx]) {
                roomHasTrackA = true;
                break;
            }
        }
        int idx2 = trackBRooms.length;
        while (--idx2 >= 0) {
            if (roomId == trackBRooms[idx2]) {
                roomHasTrackB = true;
                break;
            }
        }
        roomHasTracks = roomHasTrackA || roomHasTrackB;
        // The room being entered is the one a later "continue" resumes.
        resumeRoom = roomId;
    }

    /**
     * Each active track gets fresh joint buffers, a scale cached for depth 32768, its default
     * animation and facing 1.
     */
    public static final void initTrackOverlays() {
        int defaultTrackScale = mulFixed(roomScale, 65536 + mulFixed(32768, -19661));
        if (roomHasTrackA) {
            trackAJoints = new int[12][5];
            trackAKeepLoaded = false;
            trackADefaultStarted = false;
            trackAScaleDepth = 0;
            trackAScale = defaultTrackScale;
            startDefaultTrackA();
            trackADirection = 1;
        }
        if (roomHasTrackB) {
            trackBJoints = new int[12][5];
            trackBKeepLoaded = false;
            trackBDefaultStarted = false;
            trackBScaleDepth = 0;
            trackBScale = defaultTrackScale;
            startDefaultTrackB();
            trackBDirection = 1;
        }
    }

    public static final void releaseTrackOverlays() {
        posingTrack = 0;
        if (roomHasTracks) {
            roomHasTrackB = false;
            roomHasTrackA = false;
            trackAPoses = trackBPoses = null;
            trackAJoints = trackBJoints = null;
            trackAKeys = trackBKeys = null;
            trackBTimes = null;
            trackBHeader = null;
            trackATimes = null;
            trackAHeader = null;
        }
    }

    public static final void drawRoomBackground() {
        syncScroll();
    }

    /**
     * The room spans 0..width and 0..height in world units, and z spans 0..65536.
     */
    public static final void resetViewport() {
        if (cameraBounds == null) {
            cameraBounds = new int[6];
        }
        cameraBounds[0] = 0;
        cameraBounds[1] = 0;
        cameraBounds[2] = 0;
        cameraBounds[3] = divFixed(roomWidth << 16, roomScale);
        cameraBounds[4] = divFixed(roomHeight << 16, roomScale);
        cameraBounds[5] = 65536;
    }

    public static final void loadRoomLayout(int index) {
        short[] raw = readShortArrayByName("roombg" + index + ".bin");
        roomWidth = raw[0];
        roomHeight = raw[1];
        roomScaleInt = raw[2];
        // Room scale with 65536 as 1.0; roomScaleInt 2 gives 131072.
        roomScale = roomScaleInt << 16;
        // Only the first call builds roomData. loadRoom calls clearRoom before each new layout.
        if (roomData == null) {
            short[] sharedRecords = readShortArray((short) 4003);
            int sharedLength = sharedRecords.length;
            // The merged size is the shared records plus the room's shorts after its 3-short
            // header.
            roomData = new short[sharedLength + raw.length - 3];
            for (int k = 0; k < sharedLength; k++) {
                roomData[k] = sharedRecords[k];
            }
            // negative coordinates are offsets from the far edge of the room
            int[] limits = {roomHeight, roomWidth};
            int i;
            // Records are three shorts (type, x, y), except -2 records, which have five.
            for (i = 0; i < sharedLength; i += 3) {
                if (roomData[i] == -2) {
                    // A -2 record is five shorts (type, x, y, width, height). j & 1 picks
                    // roomWidth for x and width and roomHeight for y and height, so x = -10 in
                    // a room 240 wide becomes 230.
                    for (int j = 1; j < 5; j++) {
                        if (roomData[i + j] < 0) {
                            roomData[i + j] += limits[j & 1];
                        }
                    }
                    i += 2;
                } else if (roomData[i] >= 0) {
                    for (int j = 1; j < 3; j++) {
                        if (roomData[i + j] < 0) {
                            roomData[i + j] += limits[j & 1];
                        }
                    }
                }
            }
            // The room's own records follow the shared ones unchanged, starting at i.
            for (int k = 3; k < raw.length; k++) {
                roomData[i++] = raw[k];
            }
        }
        resetViewport();
    }

    /**
     * Loads one image per distinct frame type in the room records, starting from the second
     * record. Types already loaded are skipped.
     */
    public static final void loadItemImages() {
        collectGarbageAndYield();
        int dataLen = roomData.length;
        for (int i = 3; i < dataLen; i += 3) {
            short type = roomData[i + 0];
            if (type == -2) {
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
                // A -1 record sets the colour from two shorts: the first shifted left by 8 plus
                // the second.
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
                i += 3;
            } else {
                iw = data[i + 3];
                ih = data[i + 4];
                i += 5;
            }
            // Skip records lying wholly outside the screen once the scroll offset (scrollX,
            // scrollY) is subtracted.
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

    public static final void allocateLinks(int n) {
        // linkCount is the link count that drawLinks and updateLinks iterate.
        linkCount = n;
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
    public static final void setLink(int linkIndex, int bodyA, int bodyB, int linkKind, int length, int stiffness, boolean linkVisible, boolean linkActive) {
        linkFrom[linkIndex] = bodyA;
        linkTo[linkIndex] = bodyB;
        linkType[linkIndex] = linkKind;
        if (length < 0) {
            length = vectorLength(entityX[bodyB] - entityX[bodyA], entityY[bodyB] - entityY[bodyA], entityZ[bodyB] - entityZ[bodyA], 16384);
        }
        linkLength[linkIndex] = length;
        linkStiffness[linkIndex] = stiffness;
        // linkActive, not active, decides whether updateLinks and drawLinks use the link at all.
        linkEnabled[linkIndex] = linkActive;
        linkColor[linkIndex] = linkVisible ? 0 : 0xff00ff;
    }

    /**
     * Draws enabled visible links between projected bodies. The colour 0xc0ffee draws a lightning
     * bolt instead of a line.
     */
    public static final void drawLinks() {
        for (int i = 0; i < linkCount; i++) {
            if (linkColor[i] != 0xFF00FF && linkEnabled[i]) {
                int ra = linkFrom[i];
                int rb = linkTo[i];
                project(entityX[ra], entityY[ra], entityZ[ra]);
                int x1 = toScreenX(projectedX) - viewX;
                int y1 = toScreenY(projectedY) - viewY;
                project(entityX[rb], entityY[rb], entityZ[rb]);
                int x2 = toScreenX(projectedX) - viewX;
                int y2 = toScreenY(projectedY) - viewY;
                // entityLink holds group + 1, with 0 for none. Bodies in the active sprite's group
                // are drawn at (carriedItemScreenX, carriedItemScreenY) instead of their projected position.
                if (carriedItem >= 0) {
                    if (entityLink[ra] - 1 == carriedItem) {
                        x1 = carriedItemScreenX;
                        y1 = carriedItemScreenY;
                    }
                    if (entityLink[rb] - 1 == carriedItem) {
                        x2 = carriedItemScreenX;
                        y2 = carriedItemScreenY;
                    }
                }
                if (linkColor[i] == 0xc0ffee) {
                    drawLightning(x1, y1, x2, y2);
                } else {
                    setColor(linkColor[i]);
                    drawLine(x1, y1, x2, y2);
                }
            }
        }
    }

    /**
     * Kind 0 moves the second body halfway to the first in x, and kind 1 copies y. Other kinds run
     * applyConstraint, where kind 3 only pushes apart and kind 4 only pulls together.
     */
    public static final void updateLinks() {
        for (int i = 0; i < linkCount; i++) {
            if (linkEnabled[i]) {
                switch (linkType[i]) {
                    case 0:
                        entityX[linkTo[i]] += entityX[linkFrom[i]] - entityX[linkTo[i]] >> 1;
                        break;
                    case 1:
                        entityY[linkTo[i]] = entityY[linkFrom[i]];
                        break;
                    default:
                        applyConstraint(linkFrom[i], linkTo[i], linkLength[i], linkStiffness[i], linkType[i], false);
                        break;
                }
            }
        }
    }

    /**
     * Moves two bodies in x and y toward desiredLen, while z only counts toward the current
     * length. Each body moves in proportion to its own weight in entityInvMass. Inactive bodies and
     * those with flag 8 stay put.
     */
    public static final void applyConstraint(int ia, int ib, int desiredLen, int stiffness, int type, boolean explosionMode) {
        int dx = entityX[ib] - entityX[ia];
        int dy = entityY[ib] - entityY[ia];
        int dz = entityZ[ib] - entityZ[ia];
        int curLen = vectorLength(dx, dy, dz, desiredLen);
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
        if ((tot = mulFixed(curLen, wA + wB)) == 0) {
            tot = 1;
        }
        // diff is (curLen - desired) / (curLen·(wA + wB)), so each body moves by its weight's
        // share of the gap. Two equal bodies 10 apart with a rest length of 8 and stiffness 65536
        // move 1 each.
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

    public static final void initPhysics(int extraBodies, int extraLinks) {
        // 15 bodies and 31 links are reserved for the fixed figure, which uses body 14 and links 0
        // to 13 in buildRagdoll. The counts passed in are added after these.
        allocateEntities(15 + extraBodies);
        allocateLinks(31 + extraLinks);
        lastPhysicsTime = -1L;
        boundMaxX = divFixed(roomWidth << 16, roomScale);
        gravityPerStep = -416;
    }

    // Runs the physics in fixed 70 ms steps
    public static final void stepEntities() {
        long now;
        if ((now = getElapsedMillis()) - lastPhysicsTime < 70L) {
            return;
        }
        // At most one step runs per call. The first call, or a lag over 280 ms, resets the timing
        // instead of catching up.
        if (lastPhysicsTime == -1L || now - lastPhysicsTime > 280L) {
            lastPhysicsTime = now;
        }
        lastPhysicsTime += 70L;
        // Step order: integrate, satisfy links, resolve collisions, clamp to bounds, then copy
        // linked bodies back to their items.
        applyForces();
        updateLinks();
        checkEntityCollisions();
        if (boundsEnabled) {
            applyBounds(boundMinX, boundMinY, boundMinZ, boundMaxX, boundMaxY, boundMaxZ);
        }
        boolean moved = false;
        for (int n = 0; n < entityCount; n++) {
            if (entityActive[n] && entityLink[n] > 0) {
                int target = entityLink[n] - 1;
                itemX[target] = entityX[n];
                itemY[target] = entityY[n];
                itemZ[target] = entityZ[n];
                moved = true;
            }
        }
        // Objects are re-projected only if some linked entity wrote back a position, and
        // refreshItemProjections never resorts.
        if (moved) {
            refreshItemProjections();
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

    /**
     * prev equals the position, so the body starts at rest. entityInvMass is 262144 / mass in
     * 16.16, so mass 5 gives 52428, about 0.8.
     */
    public static final void setEntity(int index, int x, int y, int z, int radius, int mass, int flags, int link,
            boolean active) {
        entityX[index] = x;
        entityY[index] = y;
        entityZ[index] = z;
        prevX[index] = x;
        prevY[index] = y;
        prevZ[index] = z;
        entityRadius[index] = radius;
        entityFlags[index] = flags;
        entityActive[index] = active;
        entityLink[index] = (byte) link;
        entityInvMass[index] = divFixed(65536, mass << 14);
    }

    // Verlet step: velocity is the difference to the previous position
    public static final void applyForces() {
        for (int n = 0; n < entityCount; n++) {
            if (entityActive[n]) {
                // A linked body first jumps to its item, so items moved by scripts drag their
                // bodies along in x and y.
                if (entityLink[n] > 0) {
                    int target = entityLink[n] - 1;
                    entityX[n] = itemX[target];
                    entityY[n] = itemY[target];
                }
                int oldX = entityX[n];
                int oldY = entityY[n];
                entityX[n] += entityX[n] - prevX[n];
                entityY[n] += entityY[n] - prevY[n];
                // Flag bit 1 adds gravityPerStep to Y every step, so it acts as a constant
                // acceleration. Z is never integrated here.
                if ((entityFlags[n] & 1) > 0) {
                    entityY[n] += gravityPerStep;
                }
                prevX[n] = oldX;
                prevY[n] = oldY;
            }
        }
    }

    /**
     * Tests the radius boxes of each active body against every later body with flag 2, and pushes
     * overlapping pairs apart to the sum of their radii.
     */
    public static final void checkEntityCollisions() {
        for (int n = 0; n < entityCount; n++) {
            if (entityActive[n]) {
                for (int other = n + 1; other < entityCount; other++) {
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

    /**
     * Keeps each active body's whole radius inside the box. When the box is too small, the max
     * side wins because it is checked last.
     */
    public static final void applyBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int n = 0; n < entityCount; n++) {
            if (entityActive[n]) {
                int radius = entityRadius[n];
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

    /**
     * Slot 0 is only queued. The first loadSound creates slot 2's player, and the later ones find
     * a player alive and only record name and type, loading when played.
     */
    public static final void loadSounds() {
        allocateSlots(6);
        queueSound(0, "theme_menu", 1, 6750);
        loadSound(2, "won", 1, 536);
        loadSound(4, "heavyDoorUnlock", 1, 288);
        loadSound(3, "hornLow", 1, 158);
        loadSound(5, "click", 1, 196);
        loadSound(1, "pling", 1, 251);
    }

    /**
     * -1 stops everything at once. Any other value only records the slot, and resumeMusic starts
     * it at the end of the frame.
     */
    public static final void setMusic(int index) {
        if (index == -1) {
            stopAll();
            updateSounds();
        }
        musicIndex = index;
    }

    /**
     * Each frame, restarts the music slot if it has stopped, looping without end. stopAll first
     * clears whatever else is playing.
     */
    public static final void resumeMusic() {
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

    /**
     * Plays slot 1 once, as the sound-on confirmation.
     */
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
        // -3 keeps the current goal, -2 follows the cursor, -1 follows figureFocusX and figureFocusY,
        // and any other value is an object index.
        switch (camFollow) {
            case -3:
                break;
            case -2:
                camGoalX = cursorWorldX;
                camGoalY = cursorWorldY;
                break;
            case -1:
                camGoalX = figureFocusX;
                camGoalY = figureFocusY;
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
        int scale = roomScale;
        // Subtracting 64 and 80 (half of the 128 by 160 screen) puts the camera point at the
        // screen centre. Y is flipped around roomHeight because world Y grows upward.
        viewX = (mulFixed(scale, camPosX) >> 16) - 64;
        viewY = roomHeight - (mulFixed(scale, camPosY) >> 16) - 80;
        // maxViewY is roomHeight - 160, so the bottom screen row never goes below roomHeight.
        if (viewY > maxViewY) {
            viewY = maxViewY;
        }
    }

    public static final int toScreenX(int x) {
        // roomScale scales world units to pixels, and the shift drops the fraction. toWorldX and
        // toWorldY undo this up to rounding.
        return mulFixed(roomScale, x) >> 16;
    }

    public static final int toScreenY(int y) {
        return roomHeight - (mulFixed(roomScale, y) >> 16);
    }

    public static final int toWorldX(int x) {
        return divFixed(x << 16, roomScale);
    }

    public static final int toWorldY(int y) {
        return divFixed((roomHeight - y) << 16, roomScale);
    }

    /**
     * X and y are clamped separately to the camera box.
     */
    public static final void clampCamera() {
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

    /**
     * The camera box is the room shrunk by 26624 units in x and 32768 in y on each side.
     */
    public static final void initCamera() {
        setCameraPosition(0, 0);
        setCameraTarget(-2);
        setCameraBounds(cameraBounds[0] + 26624, cameraBounds[1] + 32768, cameraBounds[3] - 26624,
                cameraBounds[4] - 32768);
        maxViewY = roomHeight - 160;
        initProjectionCenter();
    }

    public static final void initProjectionCenter() {
        centerX = cameraBounds[3] >> 1;
        centerY = cameraBounds[4] >> 1;
    }

    // Perspective projection of a point around the center, scaled by depth
    public static final void project(int x, int y, int z) {
        // Depth pulls points toward the centre. At z 65536, x offsets shrink by about 0.26, and y
        // offsets by 0.58 below the centre or 0.45 above it.
        int dx = x - centerX;
        int dy = y - centerY;
        int factorX = mulFixed(z, -17171);
        int factorY = dy <= 0 ? mulFixed(z, -38142) : mulFixed(z, -29492);
        projectedX = dx + mulFixed(dx, factorX) + centerX;
        projectedY = dy + mulFixed(dy, factorY) + centerY;
    }

    public static final void setSecondaryClip(int left, int top, int right, int bottom) {
        secondaryClipX = toScreenX(left);
        secondaryClipY = toScreenY(top);
        // Width and height are lengths, so they use the pure scale of toScreenX. toScreenY would
        // add roomHeight and flip the sign. top is above bottom in world Y, so top - bottom is
        // positive.
        secondaryClipW = toScreenX(right - left);
        secondaryClipH = toScreenX(top - bottom);
        secondaryClipOn = true;
    }

    public static final void clearSecondaryClip() {
        secondaryClipOn = false;
    }

    /**
     * The clip is kept in room pixels and shifted by the view each time it is applied.
     */
    public static final void applySecondaryClip(boolean enabled) {
        if (enabled) {
            setClip(secondaryClipX - viewX, secondaryClipY - viewY, secondaryClipW, secondaryClipH);
            return;
        }
        setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Applies only while item clipItem is drawn.
     */
    public static final void setPrimaryClip(int clipItem, int left, int top, int right, int bottom) {
        primaryClipX = toScreenX(left);
        primaryClipY = toScreenY(top);
        primaryClipW = toScreenX(right - left);
        primaryClipH = toScreenX(top - bottom);
        primaryClipOn = true;
        primaryClipItem = clipItem;
    }

    public static final void clearPrimaryClip() {
        primaryClipOn = false;
    }

    public static final void applyPrimaryClip(boolean enabled) {
        if (enabled) {
            setClip(primaryClipX - viewX, primaryClipY - viewY, primaryClipW, primaryClipH);
            return;
        }
        setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void updateCursorMove() {
        if (cursorMoving) {
            stepMovement();
        }
    }

    public static final void drawCursor() {
        drawSprite(cursorFrame, cursorScreenX, cursorScreenY);
    }

    /**
     * Caches each cursor frame's offsets and size from the sheet, then selects the normal frame so
     * the limits match it.
     */
    public static final void initCursor() {
        for (int n = 0; n < cursorFrames.length; n++) {
            short frame = animations[cursorFrames[n]][5];
            cursorOffsetX[n] = frameOffsets[frame << 1];
            cursorOffsetY[n] = frameOffsets[(frame << 1) + 1];
            cursorWidth[n] = (short) frameImages[frame].getWidth();
            cursorHeight[n] = (short) frameImages[frame].getHeight();
        }
        setCursorFrame(0);
    }

    /**
     * The limits shrink the area by the frame's extent converted to world units, so the whole
     * cursor image stays inside the area.
     */
    public static final void setCursorFrame(int index) {
        cursorFrameIndex = index;
        cursorFrame = cursorFrames[index];
        short offsetX = cursorOffsetX[index];
        short offsetY = cursorOffsetY[index];
        int right = cursorWidth[index] - offsetX;
        int bottom = cursorHeight[index] + offsetY;
        setCursorLimits(areaLeft + divFixed(offsetX << 16, roomScale), areaTop + divFixed(bottom << 16, roomScale),
                areaRight - divFixed(right << 16, roomScale), areaBottom - divFixed(offsetY << 16, roomScale));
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
        // Returns true only while a snap move runs, which pollKeys keeps as cursorMoveLocked.
        // Otherwise it steps, clamps, starts a snap toward a nearby item and refreshes the hover.
        if (cursorMoving) {
            return true;
        }
        boolean moved = false;
        if (dirX != 0) {
            int step;
            // Each press moves half of cursorFrameSpeed, capped at 2544 world units per call in either
            // direction.
            if ((step = mulFixed(dirX > 0 ? 32768 : -32768, cursorFrameSpeed)) > 2544) {
                step = 2544;
            } else if (step < -2544) {
                step = -2544;
            }
            cursorWorldX += step;
            moved = true;
        }
        if (dirY != 0) {
            int step;
            if ((step = mulFixed(dirY > 0 ? 32768 : -32768, cursorFrameSpeed)) > 2544) {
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
        hoveredIndex = findHovered();
        if (hoveredIndex != -1) {
            setCursorFrame(1);
        } else {
            setCursorFrame(0);
        }
        return hoveredIndex;
    }

    /**
     * Starts a move to the nearest item's centre with a fixed step of half the first distance, so
     * it arrives in about two steps.
     */
    public static final void snapCursor() {
        if (findNearestIndex() != -1) {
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
            cursorMoving = false;
            if (isActivatable(hoveredIndex)) {
                return true;
            }
        }
        return false;
    }

    public static final void resetPick() {
        cursorMoving = false;
        hoveredIndex = -1;
        setCursorArea(cameraBounds[0], cameraBounds[1], cameraBounds[3], cameraBounds[4]);
    }

    public static final void loadGameData() {
        TextManager.setMidlet(GameScreen.midlet);
        TextManager.setGraphics(GameScreen.targetGraphics);
        GameScreen.languageCount = TextManager.parseHeader(readBytesByName("hdr"));
        // Flags of both groups are cleared for every slot from languageCount up to 4.
        for (int n = GameScreen.languageCount; n < 5; n++) {
            setEntryEnabled(0, n, false);
            setEntryEnabled(1, n, false);
        }
        defaultLoadingCaption = new GameText();
        fontImages = new Image[2];
        fonts = new Object[2];
        selectFont(0);
        languageChoicePending = false;
        int startLanguage;
        // The saved index must be chosen after font 0 is selected and defaultLoadingCaption exists, since
        // setLanguage uses both.
        if ((startLanguage = TextManager.loadSavedIndex(savedLanguage)) < 0) {
            // A negative result encodes a fallback index as -1 - index, so -1 gives 0 and -3 gives
            // 2.
            startLanguage = (byte) (-1 - startLanguage);
            // languageChoicePending must be set before setLanguage, which reads it to decide whether
            // to set the fallback text.
            if (GameScreen.languageCount > 1) {
                languageChoicePending = true;
            }
        }
        setLanguage(startLanguage);
        TextManager.loadGroup(1);
        TextManager.loadGroup(5);
        versionText = new GameText(GameScreen.midlet.getAppProperty("MIDlet-Version"));
    }

    public static final void setLanguage(int newLanguage) {
        TextManager.selectLanguage(newLanguage);
        savedLanguage = newLanguage;
        if (!languageChoicePending) {
            TextManager.readText(newLanguage, 2, defaultLoadingCaption);
        }
        setLoadingCaption(null);
        refreshTexts();
    }

    public static final void selectFont(int index) {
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

    public static final GameText getPageTitle(GameText text) {
        // An offset of -1 means the page has no text, and null is returned.
        if (pageTitleIds[menuPage] == -1) {
            return null;
        }
        return TextManager.getText(mapId(pageTitleIds[menuPage]), text);
    }

    public static final GameText getText(int key, GameText text) {
        int index;
        // A negative lookup or an index past this page's row returns null.
        if ((index = enabledEntryIndex(key)) >= 0 && index < entryTextIds[menuPage].length) {
            return TextManager.getText(mapId(entryTextIds[menuPage][index]), text);
        }
        return null;
    }

    public static final void setMenuPage(int page) {
        menuPage = page;
        // lastMenuPage remembers the page last shown, so the cursor is placed only when the page
        // changes: on the current language in the language lists 0 and 1, else on the first
        // enabled entry.
        if (lastMenuPage != menuPage) {
            if (page != 0 && page != 1) {
                setCursor(0);
            } else {
                setCursor(TextManager.getLanguage());
            }
            lastMenuPage = menuPage;
        }
    }

    /**
     * Linear search over the key and id pairs. An unknown key maps to text 0.
     */
    public static final int mapId(int id) {
        for (int n = 0; n < idMap.length; n += 2) {
            if (idMap[n] == id) {
                return idMap[n + 1];
            }
        }
        return 0;
    }

    public static final void updateOverlayTimeStep(int frameTicks) {
        if (roomHasTracks) {
            setOverlayTimeStep(frameTicks);
        }
    }

    /**
     * Projects an item and caches its projected and screen positions and its draw depth. A change
     * of depth re-sorts the draw order only when resort is set.
     */
    public static final void updateItemProjection(int index, boolean resort) {
        project(itemX[index], itemY[index], itemZ[index]);
        objectProjX[index] = projectedX;
        objectProjY[index] = projectedY;
        itemScreenX[index] = toScreenX(projectedX);
        itemScreenY[index] = toScreenY(projectedY);
        if ((stateFlags[(index << 2) + itemState[index]] & 0x10) == 0) {
            itemDrawDepth[index] = itemZ[index];
        } else {
            itemDrawDepth[index] = 65536;
        }
        if (objectPrevZ[index] != itemZ[index]) {
            if (resort) {
                resetSortOrder();
            }
            objectPrevZ[index] = itemZ[index];
        }
    }

    /**
     * Does not re-sort. loadRoom calls resetSortOrder itself afterwards.
     */
    public static final void refreshItemProjections() {
        int n = GameScreen.itemCount;
        while (--n >= 0) {
            updateItemProjection(n, false);
        }
    }

    // Returns the nearest selectable object under the cursor, or -1
    public static final int findHovered() {
        // Scans items from the last one down and tests the cursor against each hoverable state's
        // box. The smallest itemZ wins, and on equal depth the higher item index wins.
        int bestDepth = 65536000;
        int best = -1;
        int n = GameScreen.itemCount;
        int base = GameScreen.itemCount - 1 << 2;
        while (--n >= 0) {
            int slot = base + itemState[n];
            byte flags;
            // Flag 8 marks a selectable state. The object held in carriedItem is never returned.
            if (((flags = stateFlags[slot]) & 8) != 0 && carriedItem != n) {
                short image;
                int left;
                int top;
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
                    // Code 253 centres the box on the item, while 254 and 255 stand the box on the
                    // item's point.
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
                        && (depth = itemZ[n]) < bestDepth) {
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
        // This starts above any expected depth, so the first hit always wins; a lower itemZ
        // counts as nearer.
        int bestZ = 65536000;
        int i = itemCount;
        int slotBase = (itemCount - 1) << 2;
        while (--i >= 0) {
            int stateSlot = slotBase + itemState[i];
            byte flags;
            if (((flags = stateFlags[stateSlot]) & 12) == 0) {
                slotBase -= 4;
            } else if (carriedItem == i) {
                slotBase -= 4;
            } else {
                int cx = 0,
                cy = 0;
                int spriteCode;
                if ((spriteCode = stateSprite[stateSlot]) < 253) {
                    if ((flags & 2) != 0) {
                        cx += itemShiftX[i];
                        cy += itemShiftY[i];
                    } else {
                        cx += getFrameOffsetX(spriteCode, 0);
                        cy += getFrameOffsetY(spriteCode, 0);
                    }
                } else if (spriteCode == 253) {
                    cx += -stateWidth[stateSlot] >> 1;
                    cy += -stateHeight[stateSlot] >> 1;
                } else if (spriteCode == 254 || spriteCode == 255) {
                    cx += -stateWidth[stateSlot] >> 1;
                    cy += -stateHeight[stateSlot];
                }
                int pad = itemPadding[i] + 4;
                int halfW = stateWidth[stateSlot] >> 1;
                int halfH = stateHeight[stateSlot] >> 1;
                cx += halfW + itemScreenX[i] + stateOffsetX[stateSlot];
                cy += halfH + itemScreenY[i] + stateOffsetY[stateSlot];
                if (i != selectedUnit) {
                    int itemDepth;
                    if (Math.abs(cursorScreenX - cx) < halfW + pad
                            && Math.abs(cursorScreenY - cy) < halfH + pad) {
                        itemDepth = itemZ[i];
                        if (itemDepth < bestZ) {
                            bestZ = itemDepth;
                            best = i;
                            snapX = cx;
                            snapY = cy;
                        }
                    }
                } else if (Math.abs(cursorScreenX - cx) > halfW + pad
                        || Math.abs(cursorScreenY - cy) > halfH + pad) {
                    selectedUnit = -1;
                }
                slotBase -= 4;
            }
        }
        if (best == selectedUnit) {
            best = -1;
        }
        // Remembering the pick makes the next call skip this item until the pointer leaves it;
        // snapX and snapY then hold the centre of the returned item.
        if (best != -1) {
            selectedUnit = best;
        }
        return best;
    }

    public static final boolean isActivatable(int id) {
        if (id < 0) {
            return false;
        }
        if ((stateFlags[(id << 2) + itemState[id]] & 1) != 0) {
            return true;
        }
        return false;
    }

    public static final int getStateScript(int id) {
        if (id < 0) {
            return -1;
        }
        return stateScript[(id << 2) + itemState[id]];
    }

    /**
     * The counters of the state being left are reset, not those of the new state.
     */
    public static final void setItemState(int id, byte newState) {
        previousState[id] = itemState[id];
        resetStateCounters(id, itemState[id], newState);
        itemState[id] = newState;
    }

    public static final void resetStateCounters(int id, byte oldState,
            byte enteredState) {
        int p = (id << 2) + oldState;
        lastProgress[p] = -1;
        lastSegment[p] = 0;
        stateTimer[p] = 0;
        stateFrame[p] = 0;
    }

    public static final void drawFarItems() {
        drawItemsByDepth(true);
    }

    public static final void drawNearItems() {
        drawItemsByDepth(false);
    }

    // With all set, draws from the front of the order and stops at the first item behind the camera depth;
    // otherwise continues from where the last call stopped.
    public static final void drawItemsByDepth(boolean farPass) {
        // With farPass set, nearItemsStart starts at itemCount, so a pass that never stops leaves
        // nothing for the later unsorted call; with farPass clear, drawing resumes at the saved
        // nearItemsStart.
        if (farPass) {
            nearItemsStart = itemCount;
        }
        int i = farPass ? 0 : nearItemsStart;
        int baseZ = figureZ;
        while (i < itemCount) {
            int id = drawOrder[i];
            // drawOrder is sorted by itemDrawDepth in descending order, so everything after the
            // first item below figureZ is also below it and is left for the unsorted pass.
            if (farPass && itemDrawDepth[id] < baseZ) {
                nearItemsStart = i;
                return;
            }
            if ((stateFlags[(id << 2) + itemState[id]] & 2) != 0
                && id != carriedItem && id != -1) {
                if (primaryClipOn && primaryClipItem == id) {
                    applyPrimaryClip(true);
                }
                drawSpriteAt(id);
                if (primaryClipOn && primaryClipItem == id) {
                    applyPrimaryClip(false);
                }
            }
            ++i;
        }
    }

    public static final void resetSortOrder() {
        int n = itemCount;
        while (--n >= 0) {
            // The keys are copied so the sort never reorders itemDrawDepth itself; drawOrder starts
            // as the identity and ends as item indices, highest alpha first.
            sortKeys[n] = itemDrawDepth[n];
            drawOrder[n] = n;
        }
        sortDescending(itemCount, sortKeys, drawOrder);
    }

    // Bubble sort of keys into descending order, moving the companion values along when given.
    public static final void sortDescending(int count, int[] keys, int[] values) {
        for (int i = 0; i < count; i++) {
            for (int k = count - 1; k > i; k--) {
                if (keys[k] >= keys[k - 1]) {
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

    /**
     * Also moves every body linked to the item, keeping physics in step with scripted moves.
     */
    public static final void setItemPosition(int id, int x, int y, int z) {
        itemX[id] = x;
        itemY[id] = y;
        itemZ[id] = z;
        updateItemProjection(id, true);
        for (int n = 0; n < entityCount; n++) {
            if (entityLink[n] - 1 == id) {
                entityX[n] = x;
                entityY[n] = y;
                entityZ[n] = z;
            }
        }
    }

    public static final void copyItemPosition(int id, int source) {
        setItemPosition(id, itemX[source], itemY[source], itemZ[source]);
    }

    // Each item has four state slots; the arrays are kept and reused when already allocated.
    public static final void allocateUnits(int count) {
        itemCount = count;
        if (itemState == null) {
            int slots = count << 2;
            itemState = new byte[count];
            previousState = new byte[count];
            stateFlags = new byte[slots];
            itemX = new int[count];
            itemY = new int[count];
            itemZ = new int[count];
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
            itemDrawDepth = new int[count];
            sortKeys = new int[count];
            stateScript = new short[slots];
            stateTimer = new short[slots];
            lastProgress = new short[slots];
            lastSegment = new short[slots];
            stateFrame = new byte[slots];
            int length = stateSprite.length;
            while (--length >= 0) {
                stateSprite[length] = -1;
            }
            unitsReused = false;
        } else {
            // This makes loadStateBoxes keep the state boxes already loaded.
            unitsReused = true;
        }
        selectedUnit = -1;
        // Every item's cached depth is invalidated, so its first projection with resort set
        // re-sorts.
        int i = count;
        while (--i >= 0) {
            objectPrevZ[i] = -1;
        }
        int length = lastProgress.length;
        while (--length >= 0) {
            lastProgress[length] = -1;
            lastSegment[length] = 0;
            stateTimer[length] = 0;
            stateFrame[length] = 0;
        }
    }

    /**
     * Nulling itemState makes the next allocateUnits allocate everything afresh.
     */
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
        stateScript = null;
        stateTimer = null;
        lastProgress = null;
        lastSegment = null;
        itemX = null;
        itemY = null;
        itemZ = null;
        objectPrevZ = null;
        objectProjX = null;
        objectProjY = null;
        itemScreenX = null;
        itemScreenY = null;
        drawOrder = null;
        itemDrawDepth = null;
        sortKeys = null;
    }

    // The resource starts with a table of 16-bit little-endian offsets, one per unit type.
    public static final void loadAllStateBoxes(short[] types) {
        byte[] data = readBytesById((short) 13581);
        int length = types.length;
        while (--length >= 0) {
            short type = types[length];
            int low = data[type << 1] & 0xff;
            int high = data[(type << 1) + 1] & 0xff;
            loadStateBoxes(length, data, high << 8 | low);
        }
    }

    // Reads up to four state boxes of five bytes each, scaled by 727/1000; missing slots copy the first.
    public static final void loadStateBoxes(int id, byte[] data, int offset) {
        if (!unitsReused) {
            byte count = data[offset + 0];
            itemPadding[id] = data[offset + 1];
            int n = 0;
            int base = id << 2;
            int pos = offset + 2;
            while (n < count) {
                stateSprite[base + n] = (short) (data[pos + 0] & 0xff);
                // A stored width of 40 becomes 727 * 40 / 1000 = 29.
                stateOffsetX[base + n] = (short) (727 * data[pos + 1] / 1000);
                stateOffsetY[base + n] = (short) (727 * data[pos + 2] / 1000);
                stateWidth[base + n] = (short) (727 * data[pos + 3] / 1000);
                stateHeight[base + n] = (short) (727 * data[pos + 4] / 1000);
                n++;
                pos += 5;
            }
            if (count < 4) {
                for (int slot = count; slot < 4; slot++) {
                    stateSprite[base + slot] = stateSprite[base + 0];
                    stateOffsetX[base + slot] = stateOffsetX[base + 0];
                    stateOffsetY[base + slot] = stateOffsetY[base + 0];
                    stateWidth[base + slot] = stateWidth[base + 0];
                    stateHeight[base + slot] = stateHeight[base + 0];
                }
            }
        }
        itemState[id] = 0;
        previousState[id] = -1;
    }

    /**
     * Reuses the slot already driving this item, or else the first free one. The track restarts at
     * time 0.
     */
    public static final void addAnimation(int id,
            int trackIndex) {
        int idx = -1;
        for (int x = 0; x < 5; ++x) {
            if (animTarget[x] == id) {
                idx = x;
            }
        }
        for (int x = 0; x < 5 && idx == -1; ++x) {
            if (animKey[x] < 0) {
                idx = x;
            }
        }
        animTarget[idx] = (byte) id;
        animTrack[idx] = (byte) trackIndex;
        animTime[idx] = 0;
        animKey[idx] = 0;
    }

    // A target of -1 moves the camera instead of an item; a first key time of -1 makes the track loop.
    public static final void advanceAnimations(int delta) {
        for (int x = 0; x < 5; ++x) {
            if (animKey[x] < 0) {
                continue;
            }
            byte trackIndex = animTrack[x];
            int lastKey = trackTimes[trackIndex].length - 1;
            animTime[x] += delta;
            // Keys are crossed until the time lies before the next key. Reaching the last key
            // either loops to the start, when the first time is -1, or ends the slot and puts the
            // target on the last key.
            while (animTime[x] >= trackTimes[trackIndex][animKey[x] + 1]) {
                ++animKey[x];
                if (animKey[x] >= lastKey) {
                    if (trackTimes[trackIndex][0] == -1) {
                        animKey[x] = 0;
                        animTime[x] = 0;
                    } else {
                        animKey[x] = -1;
                        if (animTarget[x] == -1) {
                            placeFigure(trackX[trackIndex][lastKey] << 3, trackY[trackIndex][lastKey] << 3, trackZ[trackIndex][lastKey] << 3);
                        } else {
                            setItemPosition(animTarget[x], trackX[trackIndex][lastKey] << 3, trackY[trackIndex][lastKey] << 3, trackZ[trackIndex][lastKey] << 3);
                        }
                    }
                    break;
                }
            }
            if (animKey[x] == -1) {
                continue;
            }
            // Position inside a segment is linear. With keys at 0 and 1000 ms and x 10 and 20, 250
            // ms gives 80 + 250 * 80 / 1000 = 100 world units.
            int segmentLength = trackTimes[trackIndex][animKey[x] + 1] - trackTimes[trackIndex][animKey[x]];
            int segmentTime = animTime[x] - trackTimes[trackIndex][animKey[x]];
            byte currentKey = animKey[x];
            int posX;
            int posY;
            int posZ;
            if (animTarget[x] == -1) {
                posX = interpolate(segmentTime, segmentLength, trackX[trackIndex][currentKey] << 3, trackX[trackIndex][currentKey + 1] << 3);
                posY = interpolate(segmentTime, segmentLength, trackY[trackIndex][currentKey] << 3, trackY[trackIndex][currentKey + 1] << 3);
                posZ = interpolate(segmentTime, segmentLength, trackZ[trackIndex][currentKey] << 3, trackZ[trackIndex][currentKey + 1] << 3);
                placeFigure(posX, posY, posZ);
            } else {
                posX = interpolate(segmentTime, segmentLength, trackX[trackIndex][currentKey] << 3, trackX[trackIndex][currentKey + 1] << 3);
                posY = interpolate(segmentTime, segmentLength, trackY[trackIndex][currentKey] << 3, trackY[trackIndex][currentKey + 1] << 3);
                posZ = interpolate(segmentTime, segmentLength, trackZ[trackIndex][currentKey] << 3, trackZ[trackIndex][currentKey + 1] << 3);
                setItemPosition(animTarget[x], posX, posY, posZ);
            }
            for (int y = 0; y < entityCount; ++y) {
                if (animTarget[x] >= 0 && entityLink[y] - 1 == animTarget[x]) {
                    int idx = entityLink[y] - 1;
                    entityX[y] = itemX[idx];
                    entityY[y] = itemY[idx];
                    entityZ[y] = itemZ[idx];
                }
            }
        }
    }

    public static final int interpolate(int current,
            int total, int start, int destination) {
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
        // Tracks are read once, until releaseAnimations clears them.
        if (trackTimes == null) {
            trackTimes = new short[trackCount][];
            trackX = new short[trackCount][];
            trackY = new short[trackCount][];
            trackZ = new short[trackCount][];
            short[] data = readShortArrayByName("IA" + room + ".bin");
            int pos = 0;
            for (int track = 0; track < trackCount; track++) {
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

        setEnteredRoom(room);

        clearRoom();

        {
            short[] levelData;

            if ((levelData = readShortArrayByName("room" + room + ".bin")) == null) {
                return;
            }

            // The header holds the layout at [0], the value passed to loadScript at [1], the track
            // count at [2], the unit count at [3], and the two initPhysics values at [4] and [5].
            loadRoomLayout(levelData[0]);

            // The steps depend on each other. The camera needs cameraBounds from the layout, the
            // unit arrays exist before scripts and state boxes, the sprite sheet sizes frameImages
            // from roomData before frame images load, and projections come before the first sort.
            resetPick();

            initCamera();

            initSparks();
            stopFade();
            initEmitters();

            curtainDone = true;

            promptCameraTarget = -1;
            nextScript = -1;
            loadAnimations(room, levelData[2]);
            initPhysics(levelData[4], levelData[5]);

            short count = levelData[3];
            allocateUnits(count);

            short[] unitIds = unitTypes = new short[count];

            for (int x = 0, y = 0, z = 6; x < count; ++x, y
                    += 4, z += 12) {
                // Unit record: type, x, y and z in script units, four state scripts and four state
                // flag bytes.
                unitIds[x] = levelData[z + 0];
                itemX[x] = levelData[z + 1] << 3;
                itemY[x] = levelData[z + 2] << 3;
                itemZ[x] = levelData[z + 3] << 3;
                objectPrevZ[x] = -1;
                stateScript[y + 0] = levelData[z + 4];
                stateScript[y + 1] = levelData[z + 5];
                stateScript[y + 2] = levelData[z + 6];
                stateScript[y + 3] = levelData[z + 7];
                stateFlags[y + 0] = (byte) levelData[z + 8];
                stateFlags[y + 1] = (byte) levelData[z + 9];
                stateFlags[y + 2] = (byte) levelData[z + 10];
                stateFlags[y + 3] = (byte) levelData[z + 11];
            }

            loadScript(room, levelData[1]);

            collectGarbage();

            loadAllStateBoxes(unitTypes);

            // unitTypes is needed only for the state boxes and is dropped right after.
            unitTypes = null;
            collectGarbageAndYield();

            loadSpriteSheet(true);

            loadFrameTable();

            collectGarbage();

            refreshItemProjections();

            resetSortOrder();

            loadItemImages();

            resetFigure();
            setFigureMode(0);
            resetTween();
            initTrackOverlays();
            initCurtain(0);

        }

    }

    /**
     * Frees the room's resources so the next loadRoom starts clean. roomData stays until
     * loadRoom's clearRoom.
     */
    public static final void unloadRoom() {

        releasePanelCorner();
        unloadScript();
        releaseTrackOverlays();

        releaseAll();

        releaseSpriteSheet(true);

        releaseArrays();

        releaseAnimations();

        releaseItemImages();
    }

    public static final void resetFrameTimer() {
        loadingRestartPending = true;
        lastLoadingTick = 0L;
    }

    // Advances the loading animation at most every 200 ms; the background is drawn on the tick after a restart.
    public static final void tickLoadingScreen() {

        long nowMs = timeMillis();

        // A set loadingRestartPending forces a tick regardless of the 200 ms wait.
        if (!(loadingRestartPending || nowMs - lastLoadingTick >= 200L)) {
            return;
        }

        lastLoadingTick = nowMs;

        // A forced tick only arms loadingBackdropPending and draws nothing; the next tick clears the screen
        // before drawing the frame.
        if (loadingRestartPending) {

            loadingRestartPending = false;
            loadingBackdropPending = true;

        } else {

            if (loadingBackdropPending) {
                loadingBackdropPending = false;
                drawLoadingBackdrop();
            }
            drawLoadingBoxes();

            flushFrame();

        }
    }

    public static final void drawLoadingBackdrop() {
        setColor(0);
        fillRect(0, 0, screenWidth, screenHeight);
        drawCommands(loadingBackdropArt, 64, 80, 74472, 0, 1);
        if (((loadingCaption != null) && (fonts[0] != null))) {
            TextManager.drawLayout(loadingCaption, loadingLayout, 1, loadingLayout[0], 64, 65, 3);
        }
    }

    /**
     * The frame index cycles 0 to 4, one frame per tick.
     */
    public static final void drawLoadingBoxes() {
        if ((loadingBoxFrames != null) && (loadingBoxFrames[loadingBoxIndex] != null)) {
            drawCommands(loadingBoxFrames[loadingBoxIndex], 64, 80, 74472, 0, 1);
        }

        loadingBoxIndex++;
        if (loadingBoxIndex >= 5) {
            loadingBoxIndex = 0;
        }
    }

    public static final void setLoadingCaption(GameText newCaption) {
        if (newCaption == null) {
            newCaption = defaultLoadingCaption;
        }
        loadingCaption = newCaption;
        loadingLayout = TextManager.buildLayout(loadingCaption, null, 94, (short) 124);
    }

    public static final void startGame() {

        // A pending restart makes the first tick arm the backdrop. loadState runs before
        // initGameState because loadGameData picks the language from the saved value.
        loadingRestartPending = true;
        lastLoadingTick = -10000L;

        tickWhileLoading = true;
        tickLoadingScreen();

        loadState();
        initGameState();

        queueScreen(3, 0);

    }

    public static final void postFrameUpdate() {
        getElapsedMillis();
        resumeMusic();
        drawTransitionEffect();
        // This forces the next tickLoadingScreen to run and re-arm the background redraw.
        loadingRestartPending = true;
    }

    public static final void initGameState() {

        // Zero slots give updateSounds empty arrays until loadSounds allocates six. Sound ends
        // disabled until menu effect 11 or 2 turns it on.
        allocateSlots(0);
        setTimeBase(0L);

        tickLoadingScreen();

        {
            loadResourceIndex();

            resetFrameTimer();
            initTrig();
            loadMenuTable((short) 4123);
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

    public static final void requestFullRedraw() {
        // The next updatePausedScreen draws the shade once.
        pauseShadePending = true;
        loadingRestartPending = true;
        redrawNeeded = true;
        splashRedrawPending = true;
    }

    // Draws a checkerboard shade over the middle of the screen and black bars above and below it.
    public static final void updatePausedScreen() {

        if (pauseShadePending) {
            pauseShadePending = false;

            setColor(0);
            int pixelStep = 0;
            for (int y = 13; y < 147; y++) {
                pixelStep = y & 0x1;
                for (int x = pixelStep; x < 128; x += 2) {
                    drawLine(x, y, x, y);
                }
            }

            fillRect(0, 0, 128, 13);
            fillRect(0, 147, 128, 13);

            // Shows left label 1 while paused.
            pollSoftKeys(1, -1);

            return;
        }

        // After the shade is drawn, each paused pass sleeps 500 ms.
        sleep(500L);
    }

    public static final void pollFrame() {
        tickLoadingScreen();
    }

    /**
     * While sparkTimer runs, a burst may spawn every 50 units of sparkClock, with a chance that
     * falls as the timer runs down. Live sparks move, slow by 5 % per frame, fade from their
     * palette colour toward white and shrink.
     */
    public static final void updateParticles(int dt) {
        if (sparkTimer <= 0)
            return;
        // sparkCheckedClock trails sparkClock in steps of 50, so a burst is considered at most once
        // per 50 units of elapsed time, whatever dt is.
        if (sparkClock > sparkCheckedClock) {
            while (sparkCheckedClock < sparkClock)
                sparkCheckedClock += 50;
            // At sparkTimer 4000 a burst needs nextRandom8 below 50, about one chance in five. At
            // 800 it needs a value below 10.
            if (nextRandom8() * 80 < sparkTimer)
                spawnSparks(32 + nextRandom16() % 64, 40 + nextRandom16() % 80);
        }
        sparkClock += dt;
        sparkTimer -= dt;
        if (sparkTimer <= 0)
            sparkClock = sparkCheckedClock = 0;
        for (int i = 0; i < 96; i++) {
            sparkLife[i] -= dt;
            if (sparkLife[i] >= 0) {
                sparkX[i] += sparkVelX[i] * dt / 1000;
                sparkY[i] += sparkVelY[i] * dt / 1000;
                sparkVelX[i] = (short) ((sparkVelX[i] * 95) / 100);
                sparkVelY[i] = (short) ((sparkVelY[i] * 95) / 100);
                setColor(blendColor(colorPalette[i % colorPalette.length], sparkLife[i] / 20, 35));
                int particleCenterX = sparkX[i] / 100;
                int particleCenterY = sparkY[i] / 100;
                // A new spark with life 700 has radius 1 + 10 * 128 / 176 = 8.
                int particleRadius = 1 + (sparkLife[i] >> 6) * 128 / 176;
                fillArc(particleCenterX, particleCenterY, particleRadius + particleRadius, particleRadius + particleRadius, 0,
                        360);
            }
        }
    }

    /**
     * Each channel moves from white toward the given color: amount 0 gives white and amount equal
     * to fullAmount gives the color itself. For example, 0xFF0000 with amount 7 and size 35
     * gives green and blue of 255 - 7 * 255 / 35 = 204, so 0xFFCCCC. The & 255 keeps each channel
     * in a byte, so an amount above fullAmount wraps instead of clamping.
     */
    public static final int blendColor(int color, int amount, int fullAmount) {
        return ((255 - amount * (255 - (color >> 16 & 255)) / fullAmount & 255) << 16)
                + ((255 - amount * (255 - (color >> 8 & 255)) / fullAmount & 255) << 8)
                + (255 - amount * (255 - (color & 255)) / fullAmount & 255);
    }

    /**
     * Seeded by the time in 128 ms steps, so the same noise stays on screen for 128 ms.
     */
    public static final void drawScreenNoise() {
        long savedRandomState = randomState;
        int noiseSeed = (int) (timeMillis() >> 7);
        setSeed(noiseSeed);
        setColor(13421772);
        // Counts are random values minus an offset and may be zero or negative, which draws
        // nothing. Lines range from -5 to 2, dots from -2 to 1, streaks from -3 to 4.
        int lineCount = (nextRandom16() >> 4 & 7) - 5;
        for (int i = 0; i < lineCount;) {
            int x = nextRandom16() % 128;
            drawLine(x, 0, x, 160);
            i++;
        }
        int dotCount = (nextRandom8() & 3) - 2;
        for (int i = 0; i < dotCount;) {
            fillArc(nextRandom16() % 128, nextRandom16() % 160, 5, 5, 0, 360);
            i++;
        }
        int streakCount = (nextRandom8() & 7) - 3;
        for (int i = 0; i < streakCount;) {
            int x1 = nextRandom16() % 128;
            int y1 = nextRandom16() % 160;
            drawLine(x1, y1, x1 + nextRandom8() % 10, y1 + nextRandom8() % 10);
            i++;
        }
        // randomState is put back to its value from before the seeded draws.
        randomState = savedRandomState;
    }

    /**
     * Two passes, grey and then bluish, each a seven-segment zigzag from the first point to the
     * second with up to 5 pixels of jitter at each joint. The last joint is exactly the end point.
     */
    public static final void drawLightning(int x1, int y1, int x2, int y2) {
        int stepX = (x2 - x1) / 7;
        int stepY = (y2 - y1) / 7;
        for (int i = 0; i < 2;) {
            int segEndX = x1;
            int segEndY = y1;
            // Java's % keeps the sign of the random value, so the brightness, and the jitter below, are
            // only bounded as shown when it is non-negative.
            int boltBrightness = 111 + nextRandom8() % (255 - 115);
            if (i == 0)
                setColorRgb(boltBrightness, boltBrightness, boltBrightness);
            else
                setColorRgb(boltBrightness, boltBrightness, 255);
            for (int pointNumber = 1; pointNumber <= 7;) {
                int segStartX = segEndX;
                int segStartY = segEndY;
                segEndX = x1 + pointNumber * stepX + nextRandom8() % 10 - 5;
                segEndY = y1 + pointNumber * stepY + nextRandom8() % 10 - 5;
                if (pointNumber == 7) {
                    segEndX = x2;
                    segEndY = y2;
                }
                drawLine(segStartX, segStartY, segEndX, segEndY);
                pointNumber++;
            }
            i++;
        }
    }

    public static final void updateMessageScreen() {
        drawPanel(128, 160);
        // Text appears one character per frame up to dlgTextLength.
        if (revealedChars > 0) {
            drawTextBlock(14, 14, revealedChars);
        }
        if (currentRoom >= 30)
            drawScreenNoise();
        // fadeLevel climbs each frame up to dlgTextLength; once the key is pressed it falls
        // back, and the transition starts when it reaches zero.
        if (!textClosing && 1 == pollSoftKeysOrFire(1, -1, true))
            textClosing = true;
        if (textClosing) {
            if (revealedChars <= 0)
                startTransition(previousScreen, 0, 5);
            revealedChars--;
        } else if (revealedChars < dlgTextLength)
            revealedChars++;
        renderFrame();
    }

    /**
     * Fills a centred dark box, then draws the corner image four times, each clipped to its own
     * quarter around (64, 80).
     */
    public static final void drawPanel(int panelWidth, int panelHeight) {
        setColor(789516);
        int panelLeft = (128 - panelWidth) / 2;
        int panelTop = (160 - panelHeight) / 2;
        setClip(0, 0, screenWidth, screenHeight);
        fillRect(panelLeft, panelTop, panelWidth, panelHeight);
        int leftEdgeX = 3 + panelLeft;
        int topEdgeY = 3 + panelTop;
        setClip(leftEdgeX, topEdgeY, 64 - leftEdgeX, 80 - topEdgeY);
        drawImage(panelCornerImage, leftEdgeX, topEdgeY, 0);
        int rightEdgeX = 97 - panelLeft;
        int seamY = 80;
        setClip(64, topEdgeY, rightEdgeX - 64 + 28, seamY - topEdgeY);
        // drawRegion transforms 2, 1 and 3 are mirror, mirror rotated 180 and rotated 180, which
        // give the other three corners from one image.
        targetGraphics.drawRegion(panelCornerImage, 0, 0, 28, 28, 2, rightEdgeX, topEdgeY, 0);

        int bottomPanelTopY = 129 - panelTop;
        setClip(leftEdgeX, seamY, 64 - leftEdgeX, bottomPanelTopY - seamY + 28);
        targetGraphics.drawRegion(panelCornerImage, 0, 0, 28, 28, 1, leftEdgeX, bottomPanelTopY, 0);
        setClip(64, seamY, rightEdgeX - 64 + 28, bottomPanelTopY - seamY + 28);
        targetGraphics.drawRegion(panelCornerImage, 0, 0, 28, 28, 3, rightEdgeX, bottomPanelTopY, 0);
        setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void loadPanelCorner() {
        if (panelCornerImage == null)
            panelCornerImage = loadImageWithKey((short) -9313, (short) 5708);
    }

    public static final void releasePanelCorner() {
        panelCornerImage = null;
    }

    /**
     * Shows a message of the current room, with its text group from roomMessageGroups, at 100x132.
     */
    public static final void showMessage(int index) {
        textClosing = false;
        revealedChars = 0;
        startDialog(roomMessageGroups[currentRoom], dialogIds[currentRoom][index & 255], 0, 100, 132, 16777215, 0);
    }

    public static final void leaveMessageScreen() {
        releaseDialog();
    }

    /**
     * Each caption shows for 4.5 s, and its text appears after the first second. Two copies of the
     * spinning art turn at different speeds in opposite directions behind a mask.
     */
    public static final void drawIntro() {
        int captionElapsed = (int) (timeMillis() - captionStartTime);
        if (captionStartTime == -1L || captionElapsed > 4500) {
            captionElapsed = 0;
            captionStartTime = timeMillis();
            if (introCaptionIndex < introCaptionIds.length)
                startDialog(24, introCaptionIds[introCaptionIndex], 0, 115, 160, 0, 16777215);
            // introCaptionIndex keeps counting past the last caption; that is what lets the prompt below
            // stay up.
            introCaptionIndex++;
        }
        int topColor = 49151;
        int bottomColor = 11075409;
        setColor(topColor);
        fillRect(0, 0, 128, 80);
        setColor(bottomColor);
        fillRect(0, 80, 128, 80);
        int firstTurnShift = 5;
        int secondTurnShift = 6;

        int firstTurnAngle = (int) ((timeMillis() >> firstTurnShift) % 360L);
        drawCommands(introSpinArt, 0, 0, 77451, firstTurnAngle, 1);
        int secondTurnAngle = (int) ((timeMillis() >> secondTurnShift) % 360L);
        drawCommands(introSpinArt, 0, 0, 77451, 359 - secondTurnAngle, -1);
        drawCommands(introMask, 64, 0, 78196, 0, 1);
        if (captionElapsed > 1000 || introCaptionIndex >= introCaptionIds.length)
            drawTextBlock(6, 0, 9999);
        // The left soft key or fire goes to menu page 4.
        if (1 == pollSoftKeysOrFire(1, -1, true)) {
            redrawNeeded = true;
            queueScreen(3, 4);
        }
        renderFrame();
    }

    public static final void enterIntro(int introEntryArg) {
        introSpinArt = readBytesById((short) 14270);
        introMask = readBytesById((short) 14802);
        introCaptionIndex = 0;
        // Resetting introCaptionIndex and the sentinel restarts the caption sequence from the first
        // caption.
        captionStartTime = -1L;
        startMenuMusic();
        selectFont(0);
    }

    public static final void leaveIntro() {
        TextManager.unloadGroup(24);
        introMask = null;
        introSpinArt = null;
        setMusic(-1);
    }

    public static final void updateRoomScreen() {
        if (promptCameraTarget >= 0) {

            resetPick();
            updateAndDrawRoom();
            int promptY = 26;
            if (promptDownScript != 0)
                promptY = 133;
            Image promptImage;
            // Prompt images 0 and 1 alternate every 500 ms.
            drawImage(promptImage = promptImages[(int) (timeMillis() / 500L & 1L)], (128 - promptImage.getWidth()) >> 1,
                    promptY, 0);
            if (promptDownScript != 0) {
                int belowY = promptY + promptImage.getHeight();
                // Image 2 is drawn 2 pixels below the bottom cursor, and only when promptDownScript is
                // non-zero.
                drawImage(promptImage = promptImages[2], (128 - promptImage.getWidth()) >> 1,
                        belowY + 2, 0);
            }
            handlePromptInput();
        } else {
            updateAndDrawRoom();
            handleRoomInput();
        }
        renderFrame();
    }

    /**
     * Frame order: time, cursor move, motion tracks, camera, background, far items, fade, figure,
     * near items, emitters, links, sparks, curtain. Items with a smaller depth than the figure are
     * drawn over it.
     */
    public static final void updateAndDrawRoom() {
        updateTimer();

        updateCursorMove();
        advanceAnimations(elapsedTicks);
        updateOverlayTimeStep(elapsedTicks);
        followCamera();
        drawRoomBackground();

        drawFarItems();

        updateFade(elapsedTicks);
        updateFigure(elapsedTicks);
        drawNearItems();
        advanceEffectClock(elapsedTicks);
        drawEmitters(viewX, viewY);
        drawLinks();
        updateParticles(elapsedTicks);
        updateCurtain(elapsedTicks);
    }

    /**
     * Soft key 1 runs the soft-key script. Key bits 8, 16 and 64 run the left, right and down
     * scripts.
     */
    public static final void handlePromptInput() {
        setCameraTarget(promptCameraTarget);

        int menuResult = pollSoftKeys(1, 0);

        if (isPressed(8) && promptLeftScript > 0)
            playScript(promptLeftScript, -1);

        if (isPressed(16) && promptRightScript > 0)
            playScript(promptRightScript, -1);

        if (isPressed(64) && promptDownScript > 0)
            playScript(promptDownScript, -1);

        // Result 1 plays the promptSoftKeyScript script; result 0 leaves the menu.
        if (1 == menuResult && promptSoftKeyScript > 0)
            playScript(promptSoftKeyScript, -1);

        if (0 == menuResult) {
            roomSuspended = true;
            changeScene(3, 6, false, 0);
        }
    }

    public static final void handleRoomInput() {
        setCameraTarget(-2);

        int leftLabel = -1;

        drawCursor();
        pollKeys();

        // cursorFrameIndex 1 forces the menu result to 1.
        if (cursorFrameIndex == 1)
            leftLabel = 1;

        // The combo in a room sets latch 21 and runs a one-opcode script, 31, which leaves for the
        // map with no exit target.
        if (checkCombo()) {
            setLatched(21, true);
            startScript(new short[] { 31 }, 0);
        }

        if (0 == pollSoftKeys(leftLabel, 0)) {
            roomSuspended = true;
            changeScene(3, 6, false, 0);
        }
    }

    public static final void enterRoomScreen(int roomEntryArg) {
        gameRunning = true;

        // With previousScreen 6 and an ordinary start, only the cursor is reset and the flags below are
        // left as they were.
        if (previousScreen == 6 && roomEntryArg != -1) {
            moveCursor(0, 0);
            return;
        }

        // -1 loads the room with its name as the loading caption, then plays the entry script,
        // which queues the script screen.
        if (roomEntryArg == -1) {
            setEnteredRoom(currentRoom);
            setLoadingCaption(TextManager.getText(animIndices[currentRoom], null));
            loadCurrentRoom();
            setLoadingCaption(null);
            startEntryScriptLoadPrompt();
        }

        roomSuspended = false;
        syncTimer();
        cursorMoveLocked = false;
    }

    public static final void leaveRoom(boolean unload) {
        if (unload)
            unloadCurrentRoom();
        roomSuspended = false;
    }

    public static final void pollKeys() {
        // cursorMoveLocked is cleared on the frame where the last of the keys in mask 2040 is released,
        // not while they are held.
        if (cursorMoveLocked && (keysPrevious & 2040) > 0 && (keysHeld & 2040) == 0)
            cursorMoveLocked = false;

        int h = 0;
        int v = 0;

        // Masks 648 and 1296 give left and right, and 416 and 1600 give up and down. Left and up
        // win when both are held.
        if (isHeld(648))
            h = -1;
        else if (isHeld(1296))
            h = 1;
        if (isHeld(416))
            v = 1;
        else if (isHeld(1600))
            v = -1;

        if ((h != 0 || v != 0) && !cursorMoveLocked)
            cursorMoveLocked = moveCursor(h, v);

        if (isPressed(1)) {
            if (activateHovered()) {
                playScript(getStateScript(hoveredIndex), hoveredIndex);
            }
        }
    }

    /**
     * 40 ms since the last call gives elapsedTicks 40 and cursorFrameSpeed 2600.
     */
    public static final void updateTimer() {
        long ticks;
        elapsedTicks = (int) ((ticks = getElapsedMillis()) - frameStartTime);
        cursorFrameSpeed = mulFixed(elapsedTicks << 16, 65);
        frameStartTime = ticks;
    }

    public static final void syncTimer() {
        frameStartTime = getElapsedMillis();
    }

    public static final void loadCurrentRoom() {
        collectGarbage();
        loadRoom(currentRoom);
        collectGarbage();
    }

    public static final void unloadCurrentRoom() {
        unloadRoom();
        collectGarbage();
    }

    public static final void updateSplash() {

        // After splashRedrawPending, everything the current stage should already show is redrawn in a
        // single frame.
        if (splashRedrawPending) {
            if (splashFrame >= 140) {
                drawSplashBackdrop();
                drawLogoImage();
            } else if (splashFrame > 100) {
                drawSplashBackdrop();
            } else if (splashFrame > 1) {
                drawSplashArt();
            }
            splashRedrawPending = false;
        }
        if (splashFrame == 1)
            drawSplashArt();
        else if (splashFrame == 100)
            drawSplashBackdrop();
        else if (splashFrame == 140)
            drawLogoImage();

        // Between 101 and 139 a release skips ahead to the logo stage (139, so the step below
        // lands on 140 and the next call draws the logo); past 140 it jumps past 210, so the
        // screen switches at once.
        if (isReleased(1)) {
            if (splashFrame > 100 && splashFrame < 140) {
                splashFrame = 139;
            } else if (splashFrame > 140) {
                splashFrame = 211;
            }
        }

        if (splashFrame > 210) {
            queueScreen(3, 4);
        }
        splashFrame++;
        renderFrame();
        if (splashFrame > 1) {
            startMenuMusic();
        }
    }

    public static final void drawSplashArt() {
        setColor(5592405);
        setClip(0, 0, screenWidth, screenHeight);
        fillRect(0, 0, screenWidth, screenHeight);
        setColor(16777215);
        drawCommands(splashArtBack, 64, 80, 29789, 0, 1);
        setColorRgb(159, 215, 255);
        drawCommands(splashArtFront, 64, 80, 29789, 0, 1);
    }

    public static final void drawSplashBackdrop() {
        setColor(5592405);
        setClip(0, 0, screenWidth, screenHeight);
        fillRect(0, 0, screenWidth, screenHeight);
        drawMenuBackground(0);
    }

    public static final void drawLogoImage() {
        drawImage(logoImage, 4, 69, 0);
    }

    public static final void enterSplash(int splashEntryArg) {
        gameRunning = false;
        unloadScript();
        splashArtFront = readBytesById((short) 17550);
        splashArtBack = readBytesById((short) -748);
        setLogoLoaded(true);
        initTrig();
        splashFrame = 0;
        logoData = readBytesById((short) 5309);
        unloadScript();
        pollSoftKeys(-1, -1);
    }

    public static final void leaveSplash() {
        setLogoLoaded(false);
        splashArtFront = null;
        splashArtBack = null;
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

    /**
     * Pages 3 and 4 show a single line and other pages list their entries. The frame's commands
     * run after it is shown, and a changed page re-enters the menu screen on that page.
     */
    public static final void updateMenuScreen() {
        setMenuPage(menuScreenPage);
        if (menuScreenPage == 4 || menuScreenPage == 3)
            drawSingleTextPage(menuScreenPage);
        else
            drawItemList(menuScreenPage);

        renderFrame();

        int nextPage;
        if ((nextPage = applyEffects(menuScreenPage, pollMenuCommands())) != menuScreenPage)
            queueScreen(3, nextPage);
    }

    public static final void enterMenuScreen(int entryPage) {
        // Page -1 or 255 ends the game.
        if (entryPage == -1 || entryPage == 255) {
            queueScreen(-1, 0);
            return;
        }
        boolean needsLogo = true;
        setEntryEnabled(7, 0, languageCount > 1);
        if (menuTextBuffer == null)
            menuTextBuffer = new GameText();
        // Page 0, the language list, is shown only while a language choice is pending. Otherwise
        // page 3 takes its place.
        if (!languageChoicePending && entryPage == 0) {
            entryPage = 3;
        }

        if (entryPage >= 0) {
            menuScreenPage = entryPage;
            switch (entryPage) {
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
                    // Page 6 entries: 0 and 1 need a running game (1 also needs latch 21), and 2
                    // needs no running game and latch 21.
                    setEntryEnabled(6, 0, gameRunning);
                    setEntryEnabled(6, 1, gameRunning && isLatched(21));
                    setEntryEnabled(6, 2, !gameRunning && isLatched(21));
                    setEntryScript(0);
                    setMusic(-1);
                    if (previousScreen == 0 || previousScreen == 5 || previousScreen == 6)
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
        // The result is discarded here; updateMenuScreen is where a changed screen leads to a state
        // switch.
        applyEffects(menuScreenPage, getPageEnterCommands(menuScreenPage));
        // The soft-key labels of the page left are not drawn over the new one, which clears the
        // screen only once.
        pollSoftKeys(-1, -1);
        redrawNeeded = true;
    }

    public static final void leaveMenuScreen() {
        boolean releaseLogo = true;
        // On these screens the logo is released only when queuedScreen is 0, 1 or 6; any other value
        // keeps it.
        if (menuScreenPage == 6 || menuScreenPage == 7 || menuScreenPage == 9 || menuScreenPage == 8 || menuScreenPage == 5) {
            if (queuedScreen != 0 && queuedScreen != 1 && queuedScreen != 6)
                releaseLogo = false;
            else {
                if (queuedScreen == 1 && (transitionScreen == 0 || transitionScreen == 6))
                    setMenuExitReason(0);
                TextManager.unloadGroup(2);
            }
        } else if (menuScreenPage == 4)
            tickWhileLoading = true;
        else if (queuedScreen == 2)
            tickWhileLoading = true;
        if (releaseLogo)
            setLogoLoaded(false);
        applyEffects(menuScreenPage, getPageLeaveCommands(menuScreenPage));
        redrawNeeded = true;
    }

    /**
     * Shows one line, the entry under the cursor, on a black strip above the logo. Page 3 is drawn
     * centred with no backdrop.
     */
    public static final void drawSingleTextPage(int textPage) {
        if (isPageHidden())
            return;
        int selectedRow = cursorRow();
        int textY;
        if (textPage != 3)
            textY = 149 - TextManager.fontHeight() / 2;
        else
            textY = 80;
        if (redrawNeeded) {
            redrawNeeded = false;
            setColor(5592405);
            fillRect(0, 0, screenWidth, screenHeight);
            if (textPage != 3)
                drawMenuBackground(0);
        }
        if (textPage != 3) {
            setColor(0);
            int stripWidth;
            stripWidth = TextManager.textWidth(getText(selectedRow, menuTextBuffer));
            int textHeight = TextManager.fontHeight();
            // Subtraction binds tighter than the shift, so this is (128 - stripWidth) / 2.
            int stripX = 128 - stripWidth >> 1;
            int stripHeight = textHeight << 1;
            fillRect(stripX, textY - textHeight, stripWidth + 1, stripHeight);
            drawLogoImage();
        }
        GameText toDraw = getText(selectedRow, menuTextBuffer);
        // Page 4's line blinks on bit 512 of the clock, showing about half of every 1.024 s.
        if (textPage != 4 || (timeMillis() & 512L) > 0L) {
            TextManager.drawText(toDraw, 64, textY, 64 | 1);
        }
    }

    public static final void drawMenuBackground(int logoOffsetY) {
        menuBgDrawCount++;
        drawLogo(0, logoOffsetY);
    }

    /**
     * Commands run in order and each may change the page; a null list leaves it unchanged.
     */
    public static final int applyEffects(int commandPage, int[] effects) {
        if (effects == null) {
            return commandPage;
        }
        int i = 0;
        int effect = -1;

        do {
            // Page 255 stops the list.
            if (i >= effects.length || commandPage == 255) {
                break;
            }

            effect = extractRed(effects[i]);
            int cmdTarget = extractGreen(effects[i]);
            int cmdValue = mirrorSignedByte(effects[i]);
            commandPage = handleCommand(commandPage, effect, cmdTarget, cmdValue);
            i++;
        } while (true);

        return commandPage;
    }

    public static final int handleCommand(int commandPage, int effect, int cmdTarget, int cmdValue) {
        // Effect 1 jumps to page cmdTarget and returns it directly.
        if (effect == 1) {
            // Jumping to page 4 from a suspended room records reason 1 and unloads the room.
            switch (cmdTarget) {
                case 4:
                    if (roomSuspended) {
                        setMenuExitReason(1);
                        leaveRoom(true);
                    }
                    break;
            }

            return cmdTarget;
        }

        if(effect == 2) {
            switch(cmdTarget) {
                                
                case 0:
                    // cmdValue 0 toggles, 1 switches off only if on, and -1 switches on only if off.
                    if(cmdValue == 0 || cmdValue == 1 && soundEnabled || cmdValue == -1 && !soundEnabled) {
                        soundEnabled = !soundEnabled;
                    }                                        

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
                    // Same cmdValue rules as above; state is saved only when the flag actually
                    // changes.
                    if(cmdValue == 0 || cmdValue == 1 && secondOptionOn || cmdValue == -1 && !secondOptionOn) {
                        secondOptionOn = !secondOptionOn;
                        saveState();
                    }                    
                    break;
            }
        }

        if(effect == 0) {
            
            switch(cmdTarget) {
                case 0:
                                    
                    // Shows the panel screen with this page as its argument. Values 8 and 7 choose
                    // its text.
                    queueScreen(4, commandPage);
                    
                    if(cmdValue == 8) {
                        panelTextGroup = 3;
                        panelTextId = 27;
                    }
                    
                    if(cmdValue == 7) {
                        panelTextGroup = 4;
                        panelTextId = 28;
                    }                    
                    break;
                                    
                case 1:
                    // Opens the script screen through a transition, resuming the current script.
                    changeScene(6, 0, true, 1);
                    break;
                                    
                // Starts play. Without a resume room or latch 21 it enters a room directly, room 0
                // for a new game. Otherwise it goes to the map, unloading a suspended room when
                // value 5 asks for it.
                case 2:
                    setMusic(-1);
                    setLatched(20, false);
                                    
                    if (hasNoResumeRoom() || !isLatched(21)) {
                        currentRoom = hasNoResumeRoom() ? 0 : resumeRoom;
                        changeScene(0, -1, true, 3);
                        break;
                    }
                    
                    int mapTransitionStyle = 0;
                    
                    if(cmdValue == 5 && roomSuspended) {
                        setMenuExitReason(2);
                        leaveRoom(true);
                    }
                    
                    if(commandPage == 4) {
                        mapTransitionStyle = 3;
                    } else {
                        mapTransitionStyle = 1;
                    }
                    
                    changeScene(5, 0, true, mapTransitionStyle);
                    
                    break;
                                    
                case 3:
                    // Shows the splash screen at once.
                    changeScene(2, 0, false, -1);
                    break;

                case 4:
                    // Ends the game.
                    queueScreen(-1, 0);
                    break;

                case 7:
                    // Resets progress and saves it at once.
                    resetProgress();
                    saveState();
                    break;

                case 11:
                    // Turns sound on without confirmation.
                    soundEnabled = true;
                    break;

                case 12:
                    // The slot is stored only when it changes or on the first run; languageChoicePending is
                    // cleared either way.
                    if(cmdValue != TextManager.getLanguage() || languageChoicePending) {
                        languageChoicePending = false;
                        setLanguage(cmdValue);
                        saveState();
                    }
                    
                    languageChoicePending = false;
                    break;

                case 13:
                    changeScene(8, 0, true, 1);
                    break;
            }
        }
        
        return commandPage;
    }

    /**
     * Stops updating once the overlay has closed. When the menu stops running, it goes back to
     * page 6.
     */
    public static final void updateMoreGames() {
        if (!overlayActive)
            moreGamesScreen.update();
        if (!overlayActive)
            moreGamesScreen.paint(targetGraphics);

        if (!overlayActive && !moreGamesScreen.running)
            changeScene(3, 6, true, 1);
        if (!overlayActive)
            renderFrame();
    }

    /**
     * Runs on the key callback thread under the canvas lock. It only forwards keys while the
     * more-games screen is current and open.
     */
    public static final void forwardKeyToMoreGames(int keyCode) {
        if (currentScreen != 8 || paused || overlayActive)
            return;
        if (moreGamesScreen.handleKey(keyCode) == 1) {

            moreGamesReady = moreGamesScreen.isReady();
            setEntryEnabled(6, 6, moreGamesReady);
        }

    }

    // ---- Story latches: bit n of storyLatches, the third int of the save record
    public static final boolean isLatched(int n) {
        return (storyLatches >>> n & 1) != 0;
    }

    public static final void setLatched(int n, boolean on) {
        if (on) {
            storyLatches |= 1 << n;
        } else {
            storyLatches &= ~(1 << n);
        }
    }

    /**
     * No room to resume: a new game starts in room 0.
     */
    public static final boolean hasNoResumeRoom() {
        return resumeRoom < 0;
    }

    /**
     * Forgets the progress (regions, latches, resume room); the language and options stay.
     */
    public static final void resetProgress() {
        completedRoomBits = 0;
        unlockedRoomBits = 0;
        storyLatches = 0;
        resumeRoom = -1;
        previousRoom = 0;
        defaultState = 0;
    }

    public static final void setMenuExitReason(int reason) {
        menuExitReason = reason;
    }

    public static final void setModeParam(int index, byte value) {
        modeParams[index] = value;
    }

    /**
     * Map entry with flag 2: the room just left (currentRoom) is marked done, and an exit target
     * recorded by script opcode 31 (modeParams[2]) becomes the room entered at once.
     */
    public static final void applyRoomExit(int flags) {
        byte target = modeParams[2];
        modeParams[2] = 0;
        previousRoom = currentRoom;
        if (currentRoom >= 0 && currentRoom < 30) {
            completedRoomBits |= 1 << currentRoom;
        }
        directEntry = target > 0;
        if (directEntry) {
            currentRoom = target;
            if (target < 30) {
                unlockedRoomBits |= 1 << target;
            }
        }
    }

    public static final boolean isDirectEntry() {
        return directEntry;
    }

    /**
     * Map cheat: every region reachable.
     */
    public static final void unlockAllRooms() {
        unlockedRoomBits = -1;
    }

    /**
     * True once the keys of comboKeys were pressed in order; any other key starts over.
     */
    public static final boolean checkCombo() {
        int pressed = keysHeld & ~keysPrevious;
        if (pressed == 0) {
            return false;
        }
        if (pressed == comboKeys[comboKeyPos]) {
            if (++comboKeyPos == comboKeys.length) {
                comboKeyPos = 0;
                return true;
            }
        } else {
            // A wrong key that is itself the first of the combo counts as its first step.
            comboKeyPos = pressed == comboKeys[0] ? 1 : 0;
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

    /**
     * Builds sine from the quarter table by symmetry, and cosine as sine shifted by 90 degrees, so
     * cos(0) = sin(90) = 1024.
     */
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

    /**
     * Any integer angle, negative ones too, maps into 0..359, so -90 gives 270.
     */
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
            // Stops at the first angle whose tangent reaches ay/ax, then takes whichever of it and
            // the angle before lies closer. dx 1 and dy 1 give 45.
            long cross = ax * sinTable[a] - ay * cosTable[a];
            if (cross >= 0) {
                best = (a > 0 && -(ax * sinTable[a - 1] - ay * cosTable[a - 1]) < cross) ? a - 1 : a;
                break;
            }
        }
        int t = dx >= 0 ? (dy >= 0 ? best : 360 - best) : (dy >= 0 ? 180 - best : 180 + best);
        // The quadrant is chosen by the signs of dx and dy. Then 90 times the facing is added and
        // the result wrapped into 0..359.
        return (t + 90 * direction + 720) % 360;
    }

    /**
     * Draws a vector command list: u8 count, then per command an opcode and signed byte operands
     * (0 colour r,g,b; 1 disc x,y,r; 2 triangle; 3 quad; 4 line; 5 three ignored bytes). Data
     * (x,y) lands at (cx,cy) turned by angle degrees, scaled by scale/65536 and mirrored by flip.
     */
    public static final void drawCommands(byte[] shape, int cx, int cy, int scale, int angle, int flip) {
        if (shape == null || shape.length < 1 || scale <= 0) {
            return;
        }
        initTrig();
        int cosA = cosDegrees(angle), sinA = sinDegrees(angle);
        int commandCount = shape[0] & 0xFF, pos = 1;
        int[] px = new int[4], py = new int[4];
        for (int k = 0; k < commandCount && pos < shape.length; k++) {
            int op = shape[pos], points;
            switch (op) {
                case 0:
                    setColorRgb(shape[pos + 1] & 0xFF, shape[pos + 2] & 0xFF, shape[pos + 3] & 0xFF);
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
                    // An unknown opcode ends the list.
                    return;
            }
            for (int p = 0; p < points; p++) {
                int x = shape[pos + 1 + 2 * p], y = shape[pos + 2 + 2 * p];
                // A table value (1024) times scale (65536) is shifted back by 26. So x 10 at angle
                // 0 and scale 65536 lands 10 pixels right of cx.
                px[p] = cx + flip * (int) (((long) (x * cosA - y * sinA) * scale) >> 26);
                py[p] = cy + (int) (((long) (x * sinA + y * cosA) * scale) >> 26);
            }
            switch (op) {
                case 1:
                    // The disc diameter is twice the radius operand, scaled, so radius 6 at scale
                    // 65536 gives 12.
                    int size = (int) (((long) (shape[pos + 3] << 1) * scale) >> 16);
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
        // Sheet layout: frame count, two offset shorts per frame (kept as bytes), animation count,
        // then each row as a length followed by its shorts.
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
                // State slot 0 of each item supplies the item's starting offsets.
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

    /**
     * Both release methods clear frameImages. Only releaseItemImages clears the item shift arrays.
     */
    public static final void releaseSpriteSheet(boolean room) {
        animations = null;
        frameOffsets = null;
        frameImages = null;
    }

    public static final void releaseItemImages() {
        frameImages = null;
        itemShiftX = null;
        itemShiftY = null;
    }

    /**
     * Frame n of row anim sits at index 5 + n.
     */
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
        carriedItemScreenX = x;
        carriedItemScreenY = y;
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
        // stateFrame picks which frame of the row is shown. Its offsets are stored as the item's
        // current shift for picking.
        int f = animations[code][5 + stateFrame[slot]];
        itemShiftX[id] = frameOffsets[f << 1];
        itemShiftY[id] = frameOffsets[(f << 1) + 1];
        drawImage(frameImages[f], itemScreenX[id] - scrollX + itemShiftX[id], itemScreenY[id] - scrollY + itemShiftY[id], 0);
    }

    /**
     * After a language change: the cached region title and the menu screen are made again.
     */
    public static final void refreshTexts() {
        titleRegion = -1;
        regionTitle = null;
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
        // The layout is built in the dialog's font, then the previous font is restored, so the
        // caller's font is unchanged.
        Object old = TextManager.getFont();
        selectFont(font);
        dlgLayout = TextManager.buildLayout(dlgText, dlgLayout, width, (short) '|');
        TextManager.setFont(old);
        dlgFont = font;
        dlgW = width;
        dlgH = height;
        dlgTextLength = dlgText.length();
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
        // A text taller than the box starts at the box top and is clipped.
        int height = dlgLayout[0] * TextManager.fontHeight();
        if (height <= dlgH) {
            y += (dlgH - height) >> 1;
        }
        TextManager.drawLayout(dlgText, dlgLayout, 1, dlgLayout[0], x + (dlgW >> 1), y, 1 | 16, maxChars);
        setClip(0, 0, screenWidth, screenHeight);
        TextManager.setFont(old);
    }

    public static final void releaseDialog() {
        dlgText = null;
        dlgLayout = null;
        dlgTextLength = 0;
        if (dlgGroup >= 0) {
            TextManager.unloadGroup(dlgGroup);
            dlgGroup = -1;
        }
    }

    /**
     * A menu page: the title, then the enabled entries, the one under the cursor marked; the
     * list scrolls to keep the cursor in view above the soft keys.
     */
    public static final void drawItemList(int listPage) {
        // While a transition opens (transitionIdle false) its bars shrink, so the page is redrawn
        // under them every frame.
        if (redrawNeeded || !transitionIdle) {
            redrawNeeded = false;
            setColor(5592405);
            fillRect(0, 0, screenWidth, screenHeight);
            drawMenuBackground(0);
        }
        int lineHeight = TextManager.fontHeight(), y = 4 + lineHeight;
        GameText title = getPageTitle(menuTextBuffer);
        if (title != null) {
            setColor(0);
            fillRect(0, y - lineHeight, 128, lineHeight + 2);
            TextManager.drawText(title, 64, y, 64 | 1);
            y += lineHeight + 6;
        }
        int count = countEnabledEntries(), selectedRow = cursorRow();
        // Rows fit above y 140, and the visible window is centred on the cursor and clamped to the
        // list. With 10 entries, 5 rows and the cursor on 8, the first row shown is 5.
        int rowHeight = lineHeight + 4, rows = Math.max(1, (140 - y) / rowHeight);
        int first = Math.max(0, Math.min(selectedRow - rows / 2, count - rows));
        for (int i = first; i < count && i < first + rows; i++, y += rowHeight) {
            setColor(i == selectedRow ? 0x787878 : 0);
            fillRect(0, y - lineHeight - 1, 128, rowHeight);
            // The language pages name each language as hdr does; their entries carry no text key.
            TextManager.drawText(listPage < 2 ? TextManager.readText(i, 1, menuTextBuffer) : getText(i, menuTextBuffer), 64, y, 64 | 1);
        }
    }
}
