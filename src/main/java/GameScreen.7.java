import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

    public static GameScreen instance;
    public static PMMIDlet midlet = null;
    public static int frameCount = 0;
    public static Graphics graphics2;
    public static String gameCode = "PMEAMM";
    public static boolean soundEnabled = true;
    private static boolean[] columnFlags;
    private static Player[] players;
    public static int selectedIndex = -1;
    public static int selectedIndex2 = -1;
    public static int frameIndex2;
    public static int cursorX2;
    public static int[][][] tileMap;
    public static int[][] levelTable;
    private static long lastUpdate;
    private static long pauseEnd;
    public static int timeLimit = 10000;
    public static int[] colTable;
    public static int activeScreen;
    public static int cameraX;
    public static int cameraY;
    public static int cellSize;
    public static int pendingTrack;
    public static int bonusIndex;
    public static int loadSlot;
    public static long deadline;
    public static int comboCount;
    public static int attackPower;
    public static int cursorY;
    public static int friction2;
    public static int bounce;
    public static int drag;
    public static int direction = 1;
    public static int activeSprite;
    public static int ammo;
    public static int kills;
    public static int currentAnim;
    public static int flashTimer;
    public static int animMode;
    public static boolean alternateFlag;
    public static short[] currentAnimHeader;
    public static short[][] currentKeyframes;
    public static int[][][] currentKeyframeData;
    public static short[] currentFrameTimes;
    public static boolean animLooping;
    public static int animLoopType;
    public static int animLength;
    public static int animKeyCount;
    public static int animLastKey;
    public static int poseCount;
    public static int[][] activeJoints;
    public static int backupPrevAnim;
    public static int backupAnim;
    public static int backupMode;
    public static int backupAnimLoopType;
    public static int backupLength;
    public static int backupKeyCount;
    public static int backupLastKey;
    public static int backupPoseCount;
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
    public static int bonusTimer;
    public static int bonusMax;
    public static boolean tipShown;
    public static boolean debugMode;
    public static int selectedLevel;
    public static int bonusPoints;
    public static int bonusPoints2;
    public static int bossHealth;
    public static int ammoCount;
    public static int menuOffset;
    public static int enemyCount;
    public static byte fillByte;
    public static boolean pausedMenu;
    public static boolean confirmDialog;
    public static int powerUpTimer;
    public static int comboMultiplier;
    public static int shakeAmount;
    public static short[] trackAHeader;
    public static short[][] trackAKeys;
    public static int[][][] trackAPoses;
    public static short[] trackATimes;
    public static int boardHeight;
    public static boolean spriteLoaded;
    public static int fuelLevel;
    public static int shieldTime;
    public static int gravityScale;
    public static boolean spriteFlip;
    public static int jumpForce;
    public static int[][] trackAJoints;
    public static int animTick;
    public static int animSpeed;
    public static int animLoops;
    public static short[] trackBHeader;
    public static short[][] trackBKeys;
    public static int[][][] trackBPoses;
    public static short[] trackBTimes;
    public static int bonusTimer2;
    public static boolean cameraLocked;
    public static int ammoCount2;
    public static int cameraTargetY;
    public static int bannerStep;
    public static boolean spriteFlip2;
    public static int bulletSpeed;
    public static int[][] trackBJoints;
    public static short[] roomData;
    public static int hitboxScale;
    public static int groundLevel;
    public static int airTime;
    public static int cameraIndex;
    public static int[] cameraBounds;
    public static int bgOffset;
    public static int clipY2;
    public static int healthPoints;
    public static int[] linkFrom;
    public static int[] linkTo;
    public static int[] linkType;
    public static int[] linkLength;
    public static int[] linkStiffness;
    public static int[] linkColor;
    public static boolean[] linkEnabled;
    public static int chestCount;
    public static int clipW = 262144;
    public static long lastFrameTime;
    public static int[] entityX;
    public static int[] entityY;
    public static int[] entityZ;
    public static int[] entityFlags;
    public static int[] entityScale;
    public static byte[] bodyGroup;
    public static boolean[] entityActive;
    public static int screenWidth = 128;
    public static int screenHeight = 160;
    public static int cursorX;
    public static int cursorY2;
    public static int cameraX2;
    public static int barX;
    public static int pointerX;
    public static int pointerY;
    public static int[] entityLayer;
    public static int[] anchorX;
    public static int[] anchorY;
    public static Image[] images;

    public static final void drawMap(int mode) {
        drawingEnabled = true;
        // mode >= 0 draws both passes of animDetailTable[mode]; a negative mode draws activeJoints
        // in one pass.
        for (int passIndex = 0; passIndex < 2; passIndex++) {
            int[][] detailData = activeJoints;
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
        projectToScreen(entityX[from], entityY[from], entityZ[from]);
        int startX = getScreenX(pointerX) - cameraX2;
        int startY = getScreenY(pointerY) - barX;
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
        int x = anchorX[anchor];
        int y = anchorY[anchor];
        int scale = entityLayer[anchor];
        // Anchors up to 23 pixels beyond either edge of the 128-pixel screen still count as
        // visible. For example, x - cameraX2 = -20 is posed.
        boolean offscreen = !(x - cameraX2 + 23 > 0 && x - cameraX2 - 23 < 128);
        if (track == 254) {
            if (offscreen) {
                // Off screen the timer still advances by the step set through setPixelDelta,
                // keeping the animation in phase. A negative timer wraps by animLength only when
                // the track loops.
                bonusTimer += enemyCount;
                if (bonusTimer < 0) {
                    bonusTimer += spriteLoaded ? animLength : 0;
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
            applyPose(bonusTimer);
            bonusTimer += enemyCount;
            if (bonusTimer < 0) {
                bonusTimer += spriteLoaded ? animLength : 0;
            }
            updateBodies();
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
                    bonusMax += cameraLocked ? animLength : 0;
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
            applyPose(bonusMax);
            bonusMax += enemyCount;
            if (bonusMax < 0) {
                bonusMax += cameraLocked ? animLength : 0;
            }
            updateBodies();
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
        activeJoints = trackAJoints;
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
        trackAJoints = activeJoints;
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
        activeJoints = trackBJoints;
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
        trackBJoints = activeJoints;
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
        snapCursorToTarget();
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

    public static final void loadRoom(int index) {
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
            } else if (type != -1 && images[type] == null) {
                images[type] = loadImage("itbin_" + type + ".pim", "itbin_" + type + ".ppl");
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
            int sx = data[i + 1] - cursorX;
            int sy = data[i + 2] - cursorY2;
            int iw;
            int ih;
            if (type >= 0) {
                img = images[type];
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
                projectToScreen(entityX[ra], entityY[ra], entityZ[ra]);
                int x1 = getScreenX(pointerX) - cameraX2;
                int y1 = getScreenY(pointerY) - barX;
                projectToScreen(entityX[rb], entityY[rb], entityZ[rb]);
                int x2 = getScreenX(pointerX) - cameraX2;
                int y2 = getScreenY(pointerY) - barX;
                // bodyGroup holds group + 1, with 0 for none. Bodies in the active sprite's group
                // are drawn at (bgOffset, clipY2) instead of their projected position.
                if (activeSprite >= 0) {
                    if (bodyGroup[ra] - 1 == activeSprite) {
                        x1 = bgOffset;
                        y1 = clipY2;
                    }
                    if (bodyGroup[rb] - 1 == activeSprite) {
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
        int wA = entityScale[ia];
        int wB = entityScale[ib];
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
        lastFrameTime = -1L;
        // Same value as cameraBounds[3]: room width divided by the room scale.
        clipW = divFixed(hitboxScale << 16, cameraIndex);
        chestCount = -416;
    }
}
