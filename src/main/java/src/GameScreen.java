import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static GameScreen instance;
    public static PMMIDlet midlet = null;
    public static int keysHeld = 0;
    public static int keysPrevious = 0;
    public static int frameCounter = 0;
    public static int frameCount = 0;
    public static Graphics graphics2;
    public static boolean paused;
    public static boolean soundEnabled = true;
    private static long startTime2;
    private static int[] barHeights;
    private static boolean[] stateFlags;
    private static boolean[] columnFlags;
    private static boolean[] cellFlags;
    public static int frameCounter2;
    public static boolean loading2 = false;
    public static int selectedIndex2 = -1;
    public static byte[] byteBuffer;
    public static int[] intBuffer;
    public static int frameIndex2;
    private static int[] crcTable = new int[256];
    public static int cursorX2;
    public static int currentLayer;
    public static int cameraY2;
    public static int[][][] tileMap;
    public static boolean[] screenVisited;
    public static Image[] imagesA;
    private static byte[] tileData;
    private static byte[] objectData;
    public static long elapsedTime;
    public static boolean musicOn = true;
    public static int score;
    public static int currentScreen = -2;
    public static int lives;
    public static int coins;
    public static boolean exiting = false;
    public static byte[] levelData;
    public static int health;
    public static boolean[] enemyAlive;
    public static byte[] enemyData;
    public static byte[] itemData;
    public static byte[] levelScripts;
    public static boolean gameOver;
    public static int menuIndex;
    public static int colOffset;
    public static int cameraY3;
    public static int cameraZ;
    public static int score2;
    public static int lives2;
    public static int[] paletteA;
    public static int[] paletteB;
    public static short[] particleVelX;
    public static short[] particleVelY;
    public static short[] particleLife;
    public static int[] colorPalette = { 16777215, 16711680, 65280, 255, 16776960, 14276889, 15132922, 9205843 };
    public static int fadeTimer;
    public static short shortOffsetA;
    public static short shortOffsetB;
    public static Image hudImage;
    public static int fadeLevel;
    public static boolean fadeActive;
    public static final int[] animOffsets = { 6, 7, 0, 0, 0, 0, 8, 0, 0, 10, 0, 0, 0, 0, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 19, 20, 21, 22 };
    public static byte[] collisionMap2;
    public static byte[] introMask;
    public static long introStartTime;
    public static int hitCount;
    public static final int[] introFrames = { 184, 185, 186, 187, 188, 189, 190, 191, 192, 193, 194 };
    public static long frameStartTime;
    public static int elapsedTicks;
    public static int friction;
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
    public static boolean redrawNeeded;
    public static boolean gameRunning;
    public static Sprite fontA;
    public static LoaderScreen currentScene = null;
    public static final Object[] cachedObjects = new Object[5];
    public static boolean moreGamesReady = false;
    public static boolean overlayActive = false;
    public static boolean mapLoaded;
    public static int lastLevel;
    public static int cameraX;
    public static int cameraY;
    public static int cellSize;
    public static final int[] animIndices = { 29, 30, 0, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 0,
            46, 0, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 56, 56, 56 };
    public static int spawnIndex;
    public static int bonusIndex;
    public static int loadSlot;
    public static Image[] cursorImages;
    public static int comboTimer;
    public static int hintTimer = 0;
    public static int fadeAlpha;
    public static int lastSoftKey;
    public static int fadeTargetX;
    public static int dialogState;
    public static byte[] titleData;
    public static int camX;
    public static int camY;
    public static int camZ;
    public static int activeIndex = -1;
    public static byte carriedTile;
    public static int backupPoseCount;
    public static int bonusPoints2;
    public static int ammoCount;
    public static int shakeAmount;
    public static int fuelLevel;
    public static int ammoCount2;
    public static int cameraTargetY;
    public static int healthPoints;
    public static int chestCount;
    public static int clipW = 262144;
    public static int cameraX2;
    public static int barX;
    public static int barHeight;
    public static int bossSpawned;
    public static int blinkRate;
    public static int pickedIndex;
    public static int canvasLevel;
    public static boolean firstRun;
    public static byte animSetId;
    public static byte defaultLevelType;
    public static int creditsDisplayed;

    public static final void updateParticles(int dt) {
        if (fadeTimer <= 0)
            return;
        // shortOffsetB trails shortOffsetA in steps of 50, so a burst is considered at most once
        // per 50 units of elapsed time, whatever dt is.
        if (shortOffsetA > shortOffsetB) {
            while (shortOffsetB < shortOffsetA)
                shortOffsetB += 50;
            if (randomInt() * 80 < fadeTimer)
                spawnBurst(32 + randomPositive() % 64, 40 + randomPositive() % 80);
        }
        shortOffsetA += dt;
        fadeTimer -= dt;
        if (fadeTimer <= 0)
            shortOffsetA = shortOffsetB = 0;
        // All 96 slots are scanned every call; a slot with negative life is skipped but keeps its
        // stale position.
        for (int i = 0; i < 96; i++) {
            particleLife[i] -= dt;
            if (particleLife[i] >= 0) {
                // Positions are kept in hundredths of a pixel and velocities in hundredths per
                // second, hence the / 1000 on dt and the / 100 when drawing.
                paletteA[i] += particleVelX[i] * dt / 1000;
                paletteB[i] += particleVelY[i] * dt / 1000;
                // Damping is applied once per call, not per millisecond, so the slow-down depends
                // on frame rate.
                particleVelX[i] = (short) ((particleVelX[i] * 95) / 100);
                particleVelY[i] = (short) ((particleVelY[i] * 95) / 100);
                setColor(blendColor(colorPalette[i % colorPalette.length], particleLife[i] / 20, 35));
                int particleCenterX = paletteA[i] / 100;
                int particleCenterY = paletteB[i] / 100;
                // Radius grows with remaining life in steps of 64 ms, scaled by 128/176; for
                // example life 704 gives 1 + 11 * 128 / 176 = 9, drawn as an 18-pixel box.
                int particleRadius = 1 + (particleLife[i] >> 6) * 128 / 176;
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
        seedRandom(initialUpdate);
        setColor(13421772);
        // The mask gives 0..7, so the count runs from -5 to 2: at most two lines, and none for six
        // of the eight values.
        int rainRows = (randomPositive() >> 4 & 7) - 5;
        for (int i = 0; i < rainRows;) {
            int x = randomPositive() % 128;
            drawLine(x, 0, x, 160);
            i++;
        }
        // Runs from -2 to 1, so at most one flake is drawn.
        int snowParticles = (randomInt() & 3) - 2;
        for (int i = 0; i < snowParticles;) {
            fillArc(randomPositive() % 128, randomPositive() % 160, 5, 5, 0, 360);
            i++;
        }
        // Runs from -3 to 4 bolts.
        int thunderBolts = (randomInt() & 7) - 3;
        for (int i = 0; i < thunderBolts;) {
            int x1 = randomPositive() % 128;
            int y1 = randomPositive() % 160;
            drawLine(x1, y1, x1 + randomInt() % 10, y1 + randomInt() % 10);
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
            int dashLength = 111 + randomInt() % (255 - 115);
            if (i == 0)
                setColorRgb(dashLength, dashLength, dashLength);
            else
                setColorRgb(dashLength, dashLength, 255);
            for (int pointNumber = 1; pointNumber <= 7;) {
                int offsetPrevPointX = prevPointX;
                int offsetPrevPointY = prevPointY;
                prevPointX = x1 + pointNumber * ax + randomInt() % 10 - 5;
                prevPointY = y1 + pointNumber * ay + randomInt() % 10 - 5;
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
        if (fadeLevel > 0) {
            drawTextBlock(14, 14, fadeLevel);
        }
        if (animSetId >= 30)
            drawSparkles();
        // fadeLevel climbs each frame up to creditsDisplayed; once the key is pressed it falls
        // back, and the transition starts when it reaches zero.
        if (!fadeActive && 1 == isHeldOrTrigger(1, -1, true))
            fadeActive = true;
        if (fadeActive) {
            if (fadeLevel <= 0)
                startTransition(score, 0, 5);
            fadeLevel--;
        } else if (fadeLevel < creditsDisplayed)
            fadeLevel++;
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
            hudImage = loadImage((short) -9313, (short) 5708);
    }

    public static final void releaseIcon() {
        hudImage = null;
    }

    public static final void showMessage(int index) {
        fadeActive = false;
        fadeLevel = 0;
        // index is masked to its low byte, so it always selects one of 256 dialog entries.
        startDialog(animOffsets[animSetId], dialogIds[animSetId][index & 255], 0, 100, 132, 16777215, 0);
    }

    public static final void refreshTimer() {
        tickTimer();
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
        if (1 == isHeldOrTrigger(1, -1, true)) {
            redrawNeeded = true;
            switchState(3, 4);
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
        resetMenu2();
        ensureImageLoaded(0);
    }

    public static final void unloadAssets() {
        Display.release(24);
        introMask = null;
        collisionMap2 = null;
        setPendingScreen(-1);
    }

    public static final void drawHeader() {
        if (lastAction >= 0) {

            releaseSound();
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

        updateMovement();
        advanceAnimations(elapsedTicks);
        handleAutoRepeat(elapsedTicks);
        updateViewScroll();
        releaseBuffers();

        updateAllSorted();

        drawScrollList(elapsedTicks);
        updateGame(elapsedTicks);
        updateAllUnsorted();
        handleScroll(elapsedTicks);
        updateCamera(cameraX2, barX);
        drawLinks();
        updateParticles(elapsedTicks);
        updateOverlay(elapsedTicks);
    }

    public static final void handlePauseInput() {
        setViewMode(lastAction);

        int menuResult = processMenu(1, 0);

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
        setViewMode(-2);

        int menuResult = -1;

        applyCurrentFrame();
        pollKeys();

        // blinkRate 1 forces the menu result to 1.
        if (blinkRate == 1)
            menuResult = 1;

        if (checkCombo()) {
            setLatched(21, true);
            startPath(new short[] { 31 }, 0);
        }

        if (0 == processMenu(menuResult, 0)) {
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
            setPendingMode(animSetId);
            setRoomImage(Display.load(animIndices[animSetId], null));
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
            if (confirmPick()) {
                int i;
                playScript(getTileY(i = pickedIndex), i);
            }
        }
    }

    public static final void updateTimer() {
        long ticks;
        elapsedTicks = (int) ((ticks = getTimer()) - frameStartTime);
        // elapsedTicks is shifted into 16.16 fixed point before being scaled.
        friction = mulFixed(elapsedTicks << 16, 65);
        frameStartTime = ticks;
    }

    public static final void syncTimer() {
        // Moves the baseline to now, so the next frame's delta does not include time spent loading
        // or paused.
        frameStartTime = getTimer();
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

        // Between 101 and 139 a release skips ahead to the logo stage; past 140 it jumps past 210,
        // so the next call switches state.
        if (isReleased(1)) {
            if (lastCamX > 100 && lastCamX < 140) {
                lastCamX = 140;
            } else if (lastCamX > 140) {
                lastCamX = 211;
            }
        }

        if (lastCamX > 210) {
            switchState(3, 4);
        }
        lastCamX++;
        renderFrame();
        if (lastCamX > 1) {
            resetMenu2();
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
        titleData = readBytesById((short) 5309);
        unloadScript();
        processMenu(-1, -1);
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
                logoImage = loadImage((short) -23150, (short) 26689);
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
        if ((nextScreen = applyEffects(activeScreen, getLayerFirstArr())) != activeScreen)
            switchState(3, nextScreen);
    }

    public static final void changeScreen(int nextScreen) {
        // 255 acts like -1 and leaves the screen; applyEffects also stops on 255.
        if (nextScreen == -1 || nextScreen == 255) {
            switchState(-1, 0);
            return;
        }
        boolean needsLogo = true;
        setFlag(7, 0, canvasLevel > 1);
        if (fontA == null)
            fontA = new Sprite();
        // Screen 0 is only reachable on the first run; later requests go to screen 3.
        if (!firstRun && nextScreen == 0) {
            nextScreen = 3;
        }

        if (nextScreen >= 0) {
            activeScreen = nextScreen;
            switch (nextScreen) {
                case 0:
                    resetMenu(0);
                    needsLogo = false;
                    break;
                case 4:
                    resetMenu2();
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
                    loadScript(0);
                    setPendingScreen(-1);
                    if (score == 0 || score == 5 || score == 6)
                        resetMenu(0);
                    needsLogo = false;
                    break;
            }
        }
        if (needsLogo) {
            setLogoLoaded(true);
            initTrig();
        }
        Display.acquire(2);
        ensureImageLoaded(0);
        // The result is discarded here; updateScreen is where a changed screen leads to a state
        // switch.
        applyEffects(activeScreen, getLayerFirst(activeScreen));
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
                Display.release(2);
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
        if (isSuspended())
            return;
        int imageIndex = levelIndexFn();
        int spriteHeight;
        // Screen 3 centers its text vertically; the others place it near the bottom, half a font
        // height above 149.
        if (currentActivity != 3)
            spriteHeight = 149 - Display.fontHeight() / 2;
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
            spriteWidth = Display.textWidth(applyEffectsSprite(imageIndex, fontA));
            int textHeight = Display.fontHeight();
            // Subtraction binds tighter than the shift, so this is (128 - spriteWidth) / 2.
            int spriteX = 128 - spriteWidth >> 1;
            int spriteY = textHeight << 1;
            // The black strip is two font heights tall, starting one font height above the text
            // position.
            fillRect(spriteX, spriteHeight - textHeight, spriteWidth + 1, spriteY);
            drawLogo();
        }
        Sprite toDraw = applyEffectsSprite(imageIndex, fontA);
        // Screen 4 blinks its text, showing it for 512 ms and hiding it for 512 ms.
        if (currentActivity != 4 || (timeMillis() & 512L) > 0L) {
            Display.drawText(toDraw, 64, spriteHeight, 64 | 1);
        }
    }

    public static final void drawMenuBackground(int arg) {
        lastCamZ++;
        drawBackdrop(0, arg);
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

            effect = effectType(effects[i]);
            int aux1 = effectTarget(effects[i]);
            int aux2 = effectValue(effects[i]);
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
                        playIntro();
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
                                    
                    switchState(4, currentLayer);
                    
                    if(aux2 == 8) {
                        fadeAlpha = 3;
                        lastSoftKey = 27;
                    }
                    
                    if(aux2 == 7) {
                        fadeAlpha = 4;
                        lastSoftKey = 28;
                    }                    
                    break;
                                    
                case 1:
                    changeScene(6, 0, true, 1);
                    break;
                                    
                case 2:
                    setPendingScreen(-1);
                    setLatched(20, false);
                                    
                    // Without a latched game, or when idle, this starts level type 0 or the
                    // default instead of resuming.
                    if (isModeIdle() || !isLatched(21)) {
                        animSetId = (isModeIdle()) ? (byte) 0 : defaultLevelType;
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
                    switchState(-1, 0);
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
                    if(aux2 != Display.currentSlot() || firstRun) {
                        firstRun = false;
                        setSavedIndex(aux2);
                    }
                    
                    firstRun = false;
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
            currentScene.update();
        if (!overlayActive)
            currentScene.paint(graphics2);

        // When the scene stops running, control returns to screen 6.
        if (!overlayActive && !currentScene.running)
            changeScene(3, 6, true, 1);
        if (!overlayActive)
            renderFrame();
    }

    public static final void onEvent(int event) {
        // Keys reach the scene only on screen 8 while not paused and with no overlay.
        if (currentScreen != 8 || paused || overlayActive)
            return;
        if (currentScene.handleKey(event) == 1) {

            moreGamesReady = currentScene.isReady();
            setFlag(6, 6, moreGamesReady);
        }

    }

}
