import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static GameScreen instance;
    public static PMMIDlet midlet = null;
    public static int keysHeld = 0;
    public static int keysPrevious = 0;
    public static int keysPressed = 0;
    public static int keysReleased = 0;
    public static boolean paused;
    public static long frameStart;
    public static long frameTime;
    private static boolean[] playerLoaded;
    private static boolean[] playerLooping;
    private static boolean[] playerPending;
    private static int[] playerVolumes;
    private static Player[] players;
    public static int playerCount;
    public static int currentPlayingIndex = -1;
    public static short[] resourceIds;
    public static int[] resourceOffsets;
    public static int[] resourceLengths;
    public static int resourceCount;
    public static int resourcePosition;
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
    public static int sparkTimer;
    public static short sparkOriginX;
    public static short sparkOriginY;
    public static Image overlayImage;
    public static int overlayX;
    public static int overlayY;
    public static int overlayWidth;
    public static int overlayHeight;
    public static Scene scene;
    public static Actor actor = null;
    public static final Object[] slots = new Object[5];
    public static int menuState;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int menuScroll;
    public static int menuTimer;
    public static int cursorX;
    public static int cursorY;
    public static int selectedItem = -1;
    public static int itemCount;
    public static int scrollOffset;
    public static int scrollLimit;
    public static int bonusScore;
    public static int viewWidth = 128;
    public static int viewOffset;
    public static short[] cosTable;
    public static short[] sinTable;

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
        if (readBytesById[0] != -119 && readBytesById[1] != 'P') {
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
        loadGameData();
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
                        loadTrackA(coins);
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
                        clearScreen();
                        return;
                    case 2:
                        updateState();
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
                        renderOverlay();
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
        } else if (pauseStart != -1) {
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
                drawCounter(26, 53 - gap, 9999);
            }
        }
        // The lower half is the same image turned 180 degrees.
        drawRotated(curtainData, 64, 53 - gap, scale, 0, 1);
        drawRotated(curtainData, 64, 53 + gap, scale, 180, 1);
    }

    public static final void initCurtain(int i) {
        configureEffect(1, i, 0, 76, 38, 0, 0);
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
        drawRotated(vortexLayer1, 64, 80, scale, 0, 1);
        // The second layer turns at half speed and the third at double speed.
        drawRotated(vortexLayer2, 64, 80, scale, (i >> 1) % 360, 1);
        drawRotated(vortexLayer3, 64, 80, scale, (i << 1) % 360, 1);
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
}
