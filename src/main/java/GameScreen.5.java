import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    /* ===================== FIELDS ===================== */

    public static GameScreen instance;
    public static PMMIDlet midlet = null; // pointer do MIDleta

    public static int frameCounter = 0;
    public static int frameCount = 0;

    public static boolean soundEnabled = true;

    private static long startTime2;

    private static boolean[] rowFlags;
    private static boolean[] columnFlags;
    private static boolean[] cellFlags;
    private static int[] offsets;

    public static int selectedIndex = -1;

    public static int frameIndex2;

    public static int cursorX2;

    public static int currentLayer;

    private static byte[] tileData;

    private static byte[] objectData;

    public static int score;

    public static int currentScreen = 0xfffffffe;

    public static boolean dirty;

    public static int timeLimit = 0x2710;

    public static int[] colTable;

    public static int score2;

    public static int lives2;

    public static short[] particleVelY;

    public static int fadeTimer;

    public static int fadeLevel;

    public static byte[] collisionMap2;

    public static int hitCount;

    public static int elapsedTicks;

    public static int lastAction = -1;

    public static int menuCol;

    public static int menuRow;

    public static int cursor;

    public static int menuHeight;

    public static int menuWidth;

    public static int menuScroll;

    public static LoaderScreen currentScene = null;

    public static final Object[] cachedObjects = new Object[5];

    public static int mapIndex;

    public static final int[] colorTable2 = { 0xff00ff, 0xff0000, 0xff, 0xff00, 0, 0xffffff, 0xa0454d, 0xc0ffee };

    public static int bonusIndex;

    public static boolean bonusActive;

    public static int loadSlot;

    public static long deadline;

    public static boolean resetFlag;

    public static int[] scriptVars;

    public static boolean useFrameTimer;

    public static boolean runReset;

    public static boolean rankShown;

    public static Image[] cursorImages;

    public static boolean pauseRequested;

    public static int comboCount;

    public static int comboTimer;

    public static int hintTimer = 0;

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

    public static int activeIndex = -1;

    public static int attackPower;

    public static int cursorY;

    public static int menuState;

    public static int accel;

    public static int gravity;

    public static int direction = 1;

    public static int activeSprite;

    public static byte carriedTile;

    public static int carriedLayer;

    public static int cameraMode;

    public static int ammo;

    public static boolean bonusFlag;

    public static int kills;

    public static int animMode;

    public static boolean animLooping;

    public static int animLoopType;

    public static int animLength;

    public static int[][][][] poseData;

    public static int selectedLevel;

    public static int bonusPoints;

    public static int animLoops;

    public static int animStep;

    public static int[] objectOffsets;

    public static int[] objectValues;

    public static int[] objectColors;

    public static boolean[] objectEnabled;

    public static int chestCount;

    public static int clipX = 0;

    public static int clipY = 0;

    public static int clipW = 32768 << 3;

    public static int cameraScale = 0x10000;

    public static long lastFrameTime;

    public static boolean[] entityActive;

    public static int barHeight;

    public static boolean buttonPressed = false;

    public static final String fontFiles[] = { "fnt_standard.rff", "fnt_about.rff" };

    public static byte[] itemLayers;

    public static int[] itemX;
    public static int[] itemY;

    public static int[] entityLayer;

    public static byte[] itemTiles;

    public static byte animSetId;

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
                    playEffect(instrument, (byte) note);
                    i += 3;
                    continue torch;
                }
                case 2:
                    resetFlag = true;
                    bonusActive = true;
                    i++;
                    continue torch;
                case 3:
                    resetFlag = true;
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
                    setViewMode(value);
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
                            moveCameraTo((itemX[bonusIndex] + script[i + 2]), 0, (entityLayer[bonusIndex] + script[i + 4]));
                            break;
                        case 1:
                            // Script coordinates are in units of 8; an operand of 10 becomes 80.
                            moveCameraTo((script[i + 2] << 3), (script[i + 3] << 3), (script[i + 4] << 3));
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
                    resetFlag = false;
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
                    objectColors[st] = colorTable2[stt];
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
                    if (!(compareValues(itemLayers[index], script[i + 2], script[i + 3]))) {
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
                    resetFlag = true;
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
                        itemTiles[tile] = carriedTile;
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
                    useFrameTimer = script[i + 1] == 1;
                    lastFrameTime = -1;
                    i += 2;
                    continue torch;
                case 23: {
                    if (activeSprite >= 0) {
                        // Before a new pick-up, the item already carried is returned to the bonus
                        // item's position and its tile restored, so at most one tile is ever held
                        // in carriedTile.
                        copyItemPosition(activeSprite, bonusIndex);
                        int tile = (activeSprite << 2) + carriedLayer;
                        itemTiles[tile] = carriedTile;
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
                    carriedLayer = (int) itemLayers[activeSprite];
                    int tile = (activeSprite << 2) + carriedLayer;
                    carriedTile = itemTiles[tile];
                    // The tile slot stays zero while the item is carried; opcodes 20 and 23 write
                    // carriedTile back.
                    itemTiles[tile] = (byte) 0;
                    i += 2;
                    continue torch;
                }
                case 24:
                    setMenuClip((script[i + 1] << 3), (script[i + 2] << 3),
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
                    objectEnabled[entity] = enable;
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
                    runReset = true;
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
                    objectOffsets[idz] = (script[i + 2] << 3);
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
                        fadeTimer = 4000;
                    } else {
                        fadeTimer = -1;
                    }
                    i += 2;
                    continue torch;
                case 36:
                    // Set stage 3, 4 or 5
                    if (script[i + 1] == 3) {
                        setStage(3);
                    } else if (script[i + 1] == 4) {
                        setStage(4);
                    } else if (script[i + 1] == 5) {
                        setStage(5);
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
                    runReset = true;
                    i++;
                    continue torch;
                case 44:
                    clearMenuClip();
                    i++;
                    continue torch;
                case 45:
                    clipX = (script[i + 1] << 3);
                    clipW = (script[i + 2] << 3);
                    clipY = (script[i + 3] << 3);
                    cameraScale = (script[i + 4] << 3);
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
                    setViewPosition(script[i + 1] << 3, script[i + 2] << 3);
                    i += 3;
                    continue torch;
                case 50:
                    int paramdc = script[i + 1];
                    if (paramdc >= 100) {
                        paramdc = scriptVars[paramdc - 100];
                    }
                    setItemClip(paramdc, script[i + 2] << 3, script[i + 3] << 3, script[i + 4]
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
                        v = randomValue() % (e - s) + s;
                    } while (v == hintTimer);
                    hintTimer = v;
                    scriptVars[script[i + 3]] = v;
                    i += 4;
                    continue torch;
                }
                case 53:
                    if (script[i + 1] == 65535) {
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
                    objectValues[va] = (script[i + 2] & 0x0000ffff);
                    i += 3;
                    continue torch;
                }
                case 59: {
                    clearDialogClip();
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
                    flashScreen(co, (script[i + 2] & 0x0000ffff), script[i + 3] * 10);
                    i += 4;
                    continue torch;
                }
                case 62: {
                    // The size is converted with getScreenX, and a third of it is passed as the
                    // second size.
                    int size = getScreenX(script[i + 4] << 3);
                    int colanim = script[i + 5];

                    spawnEffect(script[i + 1], getScreenX(script[i + 2] << 3), getScreenY(script[i + 3]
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
            setPendingScreen(j);
        } else {
            setPendingScreen(-1);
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
            setBusy(true);
            tryPlay(j, 0x1);
            updateSounds();
            setBusy(false);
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

            cursorImages[0] = loadImage((short) -2596, (short) 14351);
            cursorImages[1] = loadImage((short) -19275, (short) 31078);
            cursorImages[2] = loadImage((short) 25111, (short) -20540);
        }
    }

    public final static void showIntroScreen() {
        drawBackground();
        setViewPosition(10, 10, 9999);

        if (2 == pickIndex(-1, 2)) {
            setScene(3, 6);
        }
        renderFrame();

    }

    public final static void showPanel(int param) {
        collectGarbage();
        drawBox(panelX, panelY, 1, 108, 140, 0x787878, 0xA8FFA8);
        dirty = true;
    }

    public final static void resetMenu() {
        flushFrameStub(1);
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
            setScene(fadeTargetX, dartCount);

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
                drawFadeOut(progress);
                return;
            case 8:
                if (progress <= 1000) {
                    drawFadeBars(progress);
                } else {
                    drawFadeOut(2000 - progress); //powrót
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

        setScene(1, 0);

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
                prepareFadeFrame();
                jumpCount = 500;

                if (animSetId >= 30) {
                    // A 1 ms duration makes progress jump to its end on the first update.
                    jumpCount = 1;
                    return;
                }
                break;

            case 5:
                prepareFadeFrame();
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
                jumpCount = 2500;
            }
            break;

            case 8:
            {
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
                // State 8 opens four times slower than the default (2500 ms against 250 ms).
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
            setScene(paramA, paramB);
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

        if (buttonPressed) {
            drawMenuClip(true);
        }

        // The draw pass flag is set only while poses or angles are drawn. The menu clip, when the
        // button is pressed, is applied around it and released after it.
        setDrawPass(true);
        switch (cameraMode) {
            case 0:
                drawPoses();
                break;

            case 1:
                setupAngles();
                break;
        }

        setDrawPass(false);
        if (buttonPressed) {
            drawMenuClip(false);
        }
    }

}
