import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static GameScreen instance;
    public static PMMIDlet midlet = null;
    public static int frameCounter = 0;
    public static int frameCount = 0;
    public static final short[][] dataTables = {Tables.table0, Tables.table1, Tables.table2, Tables.table3, Tables.table4,
            Tables.table5, Tables.table6, Tables.table7, Tables.table8, Tables.table9, Tables.table10};
    public static boolean soundEnabled = true;
    private static int[] scratchValues;
    private static boolean[] scratchFlags;
    private static int[] scratchStarts;
    private static int[] scratchEnds;
    public static DataInputStream dataStream = null;
    public static boolean loading2 = false;
    public static int selectedIndex = -1;
    public static byte[] buffer;
    private static int[] lookupTable = new int[256];
    private static byte[] byteCache;
    public static int currentScreen = -2;
    public static int lives;
    public static boolean activeFlag;
    public static int maxValue = 10000;
    public static int[][] grid;
    public static byte[] levelBytes;
    public static boolean enabledFlag;
    public static boolean comboFlag;
    public static int tempX;
    public static int tempY;
    public static int tempZ;
    public static short[] shortBuffer;
    public static byte[] latchBytes;
    public static boolean gameOver2;
    public static int currentLayer;
    public static boolean gameRunning;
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
    public static final int[] animIndices = {29, 30, 0, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 0, 46, 0,
            47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 56, 56, 56};
    public static short[] itemIds;
    public static int scriptPos;
    public static int bonusIndex;
    public static boolean bonusActive;
    public static int loadSlot;
    public static long deadline;
    public static boolean hintFlag;
    public static boolean runningFlag;
    public static boolean extraFlag;
    public static int[] intsT;
    public static boolean loopAnim;
    public static boolean endFlag;
    public static boolean rankShown;
    public static boolean pauseRequested;
    public static boolean cheatEnabled;
    public static short[][] scripts;
    public static int comboCount;
    public static int comboTimer;
    public static int idleTicks = 0;
    public static long startTime;
    public static long lastRecord;
    public static int areaX;
    public static int areaY;
    public static int offsetX;
    public static int offsetY;
    public static int targetX;
    public static int targetY;
    public static int markerIndex;
    public static boolean bonusFlag;
    public static boolean alternateFlag;
    public static short[][][] shortTables;
    public static int[][][][] intTables;
    public static int stepCount;
    public static int stepLimit;
    public static int phase;
    public static int phaseTimer;
    public static int hitboxScale;
    public static int cameraIndex;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipW = 262144;
    public static int cameraScale = 65536;
    public static int lastEvent = -1;
    public static int inputMask;
    public static Object[] imagesC;
    public static byte defaultLevelType;
    public static byte defaultState;
    public static byte animSetId;
    public static byte savedLevelType;
    public static int pickupCount;
    public static int heldBits;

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
            ensureImageLoaded(0);
            for (int i = 0; i < 5; ++i) {
                moreGamesImages[i] = imagesC[0];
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
        switch (selectOption(1, 0, true)) {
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
            fontB = TextManager.loadText(animIndices[animSetId], fontB);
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
            fontB = TextManager.loadText(animIndices[animSetId], null);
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
        ensureImageLoaded(0);
        returnToMenu();
    }

    public static final void releaseResources() {
        mapLoaded = false;
        // Clearing these makes loadRmap and loadImages read them again on next use.
        colorTable = null;
        dataD = null;
        imagesB = null;
        collectGarbage();
        setPendingScreen(-1);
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
        imagesB[0] = loadImageAt((short) 9183, (short) -4596);
        imagesB[1] = loadImageAt((short) -14084, (short) 1327);
        imagesB[2] = loadImageAt((short) -6728, (short) 10347);
    }

    public static final void runFrame() {
        final long now = elapsedTime();
        if (runningFlag) {
            // The script resumes only when every wait has ended: no hint, no deadline, no bonus,
            // and loadSlot back at -2. This check runs before the waits are updated below, so a
            // wait that ends this frame releases the script on the next one. updateViewScroll is
            // called only when everything else is clear and extraFlag is set.
            if (!hintFlag && deadline == 0L && !bonusActive && loadSlot < -1 && (!extraFlag || updateViewScroll())) {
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
            scriptPos = runScript(itemIds, scriptPos);
        }
        if (endFlag) {
            return;
        }
        if (scriptPos >= itemIds.length && !runningFlag) {
            setScene(0, 0);
            return;
        }
        if (loopAnim) {
            resetLoop();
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
        if (0 == cellAt(-1, 0)) {
            gameOver2 = true;
            startTransition(3, 6, 1);
        }
        renderFrame();
    }

    public static final void checkPause(int en) {
        if (animSetId >= 30) {
            if (lastEvent != 0) {
                setPendingScreen(0);
            }
        }
        // lastRecord is -1 when no pause is pending. The time since it was stamped is added to
        // startTime, so elapsedTime skips the pause.
        if (lastRecord != -1L) {
            startTime += getTimer() - lastRecord;
            lastRecord = -1L;
            updateTimer();
        }
        if (itemIds == null) {
            setScene(0, 0);
            return;
        }
    }

    public static final void onResume() {
        lastRecord = getTimer();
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
        startTime = getTimer();
        lastRecord = startTime;
        // Values are 16.16 fixed point: 65536 is 1.0, and the initial clipW of 262144 is 4.0.
        clipW = divFixed(hitboxScale << 16, cameraIndex);
        clipX = 0;
        cameraScale = 65536;
        clipY = 0;
        clearMenuClip();
        clearDialogClip();
    }

    public static final long elapsedTime() {
        return getTimer() - startTime;
    }

    /**
     * intsT is reallocated on every call. The scripts load only once, until unloadScript, with
     * cheatEnabled marking them as loaded. Each script is a short length followed by that many
     * shorts.
     */
    public static final void loadScript(final int archiveId, final int count) {
        intsT = new int[10];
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
        intsT = null;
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
        setScene(6, 0);
    }

}
