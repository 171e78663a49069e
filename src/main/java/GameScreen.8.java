import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All fields and methods are static, so every GameScreen shares one game state.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static GameScreen instance;
    public static PMMIDlet midlet = null;
    public static int mainState = 0;
    public static int frameCount = 0;
    public static Graphics graphics2;
    public static boolean paused;
    public static boolean enableSounds = true;
    private static long startTime2;
    private static int[] keyValues;
    private static boolean[] keyDown;
    private static boolean[] keyPressed;
    private static int[] keyTimes;
    private static int[] keyRepeat;
    public static boolean loading2 = false;
    public static int selectedIndex = -1;
    public static int selectedIndex2 = -1;
    public static int frameIndex2;
    private static int[] crcTable = new int[256];
    public static int cursorX2;
    public static int currentLayer;
    public static int[][][] tileMap;
    public static int[][] levelTable;
    public static int[] levelOffsets;
    public static int timeLimit = 10000;
    public static int[] enemyY;
    public static int[] colTable;
    public static int[] enemySpeed;
    public static int[] enemyFrame;
    public static int[] enemyType;
    public static byte[] enemyData;
    public static byte[] itemData;
    public static boolean bossActive;
    public static long frameStartTime;
    public static int friction;
    public static int cameraY;
    public static boolean rankShown;
    public static Image[] cursorImages;
    public static int comboCount;
    public static int comboTimer;
    public static int hintTimer = 0;
    public static int fadeAlpha;
    public static int lastSoftKey;
    public static int dialogState;
    public static int attackPower;
    public static int cursorY;
    public static int activeSprite;
    public static boolean autoRepeat;
    public static int bonusPoints;
    public static int bossHealth;
    public static int ammoCount;
    public static int menuOffset;
    public static int enemyCount;
    public static int powerUpTimer;
    public static int comboMultiplier;
    public static int shakeAmount;
    public static int boardHeight;
    public static int fuelLevel;
    public static int shieldTime;
    public static int gravityScale;
    public static int jumpForce;
    public static int animTick;
    public static int animSpeed;
    public static int animLoops;
    public static int bonusTimer2;
    public static int ammoCount2;
    public static int cameraTargetY;
    public static int bannerStep;
    public static int bulletSpeed;
    public static int hitboxScale;
    public static int groundLevel;
    public static int airTime;
    public static int cameraIndex;
    public static int[] cameraBounds;
    public static int bgOffset;
    public static int clipY2;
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
    public static int[] entityZ;
    public static int[] entityRadius;
    public static int[] prevX;
    public static int[] prevY;
    public static int[] prevZ;
    public static int[] entityFlags;
    public static int[] entityInvMass;
    public static byte[] entityLink;
    public static boolean[] entityActive;
    public static int musicIndex = -1;
    public static int scrollX;
    public static int scrollY;
    public static int camX;
    public static int camY;
    public static int camGoalX;
    public static int camGoalY;
    public static int viewX;
    public static int viewY;
    public static int camFollow;
    public static int camMinX;
    public static int camMinY;
    public static int camMaxX;
    public static int camMaxY;
    public static int centerX;
    public static int centerY;
    public static int projectedX;
    public static int projectedY;
    public static int maxViewY;
    public static boolean primaryClipOn = false;
    public static int primaryClipMode;
    public static int primaryClipX;
    public static int primaryClipY;
    public static int primaryClipW;
    public static int primaryClipH;
    public static boolean secondaryClipOn = false;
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
    public static int savedIndex = -1;
    public static final String[] fontDataFiles = {"fnt_standard.rff", "fnt_about.rff"};
    public static final String[] fontImageFiles = {"fnt_standard.pim", "fnt_about.pim"};
    public static final String[] fontPaletteFiles = {"fnt_standard.ppl", "fnt_about.ppl"};
    public static Image[] fontImages;
    public static Object[] fonts;
    public static boolean selectionPending;
    public static Sprite versionText;
    // Pairs of (id, mapped value)
    public static final int[] idMap = {65560, 7, 65555, 10, 65568, 11, 65564, 12, 65550, 13, 65554, 14, 65547, 15, 65544,
            16, 65542, 17, 65548, 18, 65562, 19, 65565, 20, 65545, 21, 65553, 24, 65563, 25, 65558, 6, 65549, 26};
    public static int objectCount;
    public static byte[] objectState;
    public static int[] objectX;
    public static int[] objectY;
    public static int[] objectZ;
    public static int[] objectPrevZ;
    public static int[] objectProjX;
    public static int[] objectProjY;
    public static int[] objectScreenX;
    public static int[] objectScreenY;
    public static short[] stateImage;
    public static byte[] stateFlags;
    public static short[] stateOffsetX;
    public static short[] stateOffsetY;
    public static int snapX;
    public static int snapY;
    public static int[] objectDepth;
    public static Sprite emptyText;
    public static Image[] frameImages;
    public static byte[] frameOffsets;
    public static short[][] animations;

    // Runs the physics in fixed 70 ms steps
    public static final void stepEntities() {
        long now;
        // Each call runs at most one 70 ms step. If the clock is 100 ms past the last step, one
        // step runs and the other 30 ms carry into the next call.
        if ((now = currentTime()) - lastPhysicsTime < 70L) {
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
                objectX[target] = entityX[n];
                objectY[target] = entityY[n];
                objectZ[target] = entityZ[n];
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
                    entityX[n] = objectX[target];
                    entityY[n] = objectY[target];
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
        initSounds(6);
        loadMusic(0, "theme_menu", 1, 6750);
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
            stopPlayer();
            closePlayer();
        }
        musicIndex = index;
    }

    public static final void resumeMusic() {
        // Music restarts only while not paused and not already playing, so this can be called
        // every frame.
        if (musicIndex > -1 && !paused && !isPlaying(musicIndex, -1)) {
            stopPlayer();
            closePlayer();
            play(musicIndex, -1);
        }
    }

    public static final void startMenuMusic() {
        setMusic(0);
    }

    public static final void restartMenuMusic() {
        setMusic(0);
    }

    public static final void playPling() {
        play(1, 1);
    }

    public static final void syncScroll() {
        scrollX = viewX;
        scrollY = viewY;
        refreshView();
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
        // Shifting by 2 takes a quarter of the gap: a gap of 400 moves the camera 100 this frame.
        if (camGoalX - camX != 0) {
            camX += camGoalX - camX >> 2;
            moved = true;
        }
        if (camGoalY - camY != 0) {
            camY += camGoalY - camY >> 2;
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
        viewX = (mulFixed(scale, camX) >> 16) - 64;
        viewY = groundLevel - (mulFixed(scale, camY) >> 16) - 80;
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
        if (camX < camMinX) {
            camX = camMinX;
        } else if (camX > camMaxX) {
            camX = camMaxX;
        }
        if (camY < camMinY) {
            camY = camMinY;
            return;
        }
        if (camY > camMaxY) {
            camY = camMaxY;
        }
    }

    public static final void setCameraPosition(int x, int y) {
        camX = x;
        camY = y;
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
        if (findSnapTarget() != -1) {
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
            if (activateObject(hoveredIndex)) {
                return true;
            }
        }
        return false;
    }

    public static final void resetCursor() {
        cursorMoving = false;
        hoveredIndex = -1;
        // The cursor area uses the full, uninset cameraBounds, unlike the camera bounds.
        setCursorArea(cameraBounds[0], cameraBounds[1], cameraBounds[3], cameraBounds[4]);
    }

    public static final void loadGameData() {
        Display.setMidlet(GameScreen.midlet);
        Display.setGraphics(GameScreen.graphics2);
        GameScreen.headerCount = Display.parseHeader(loadResource("hdr"));
        // Flags of both groups are cleared for every slot from headerCount up to 4.
        for (int n = GameScreen.headerCount; n < 5; n++) {
            setFlag(0, n, false);
            setFlag(1, n, false);
        }
        emptyText = new Sprite();
        fontImages = new Image[2];
        fonts = new Object[2];
        selectFont(0);
        selectionPending = false;
        int index;
        // The saved index must be chosen after font 0 is selected and emptyText exists, since
        // setSavedIndex uses both.
        if ((index = Display.loadSavedIndex(savedIndex)) < 0) {
            // A negative result encodes the index as -1 - index: -1 gives 0 and -3 gives 2.
            index = (byte) (-1 - index);
            // selectionPending must be set before setSavedIndex, which reads it to decide whether
            // to set the fallback text.
            if (GameScreen.headerCount > 1) {
                selectionPending = true;
            }
        }
        setSavedIndex(index);
        Display.loadGroup(1);
        Display.loadGroup(5);
        versionText = new Sprite(GameScreen.midlet.getAppProperty("MIDlet-Version"));
    }

    public static final void setSavedIndex(int index) {
        Display.selectEntry(index);
        savedIndex = index;
        if (!selectionPending) {
            Display.setFallback(index, 2, emptyText);
        }
        setCaption(null);
        refreshTexts();
    }

    public static final void selectFont(int index) {
        // Fonts load on first use. unloadFont clears both arrays, so the next selectFont loads the
        // font again.
        if (fonts[index] == null) {
            loadFont(index);
        }
        Display.setFont(fonts[index]);
    }

    public static final void loadFont(int index) {
        if (fonts[index] == null) {
            fontImages[index] = loadImage(fontImageFiles[index], fontPaletteFiles[index]);
            fonts[index] = Display.createFont(fontImages[index], loadResource(fontDataFiles[index]));
        }
    }

    public static final void unloadFont(int index) {
        fontImages[index] = null;
        fonts[index] = null;
    }

    public static final Sprite getLevelText(Sprite text) {
        // An offset of -1 means the layer has no text, and null is returned.
        if (levelOffsets[currentLayer] == -1) {
            return null;
        }
        return Display.getText(mapId(levelOffsets[currentLayer]), text);
    }

    public static final Sprite getText(int key, Sprite text) {
        int index;
        // A negative lookup or an index past this layer's row returns null.
        if ((index = lookupIndex(key)) >= 0 && index < levelTable[currentLayer].length) {
            return Display.getText(mapId(levelTable[currentLayer][index]), text);
        }
        return null;
    }

    public static final void setLevel(int level) {
        currentLayer = level;
        // cursorX2 remembers the layer whose volume was last set, so the volume only changes when
        // the layer changes. Layers 0 and 1 play at the stored volume, and all others are muted.
        if (cursorX2 != currentLayer) {
            if (level != 0 && level != 1) {
                setVolume(0);
            } else {
                setVolume(Display.getVolume());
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
            handleAction(action);
        }
    }

    public static final void updateEntity(int index, boolean resort) {
        project(objectX[index], objectY[index], objectZ[index]);
        objectProjX[index] = projectedX;
        objectProjY[index] = projectedY;
        objectScreenX[index] = toScreenX(projectedX);
        objectScreenY[index] = toScreenY(projectedY);
        // Flag 0x10 pins the draw depth at 65536 whatever the object's Z.
        if ((stateFlags[(index << 2) + objectState[index]] & 0x10) == 0) {
            objectDepth[index] = objectZ[index];
        } else {
            objectDepth[index] = 65536;
        }
        // objectPrevZ is updated even when resort is false, so a later call won't see this Z
        // change again.
        if (objectPrevZ[index] != objectZ[index]) {
            if (resort) {
                resetSortOrder();
            }
            objectPrevZ[index] = objectZ[index];
        }
    }

    public static final void refreshAllEntities() {
        int n = GameScreen.objectCount;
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
        int n = GameScreen.objectCount;
        int base = GameScreen.objectCount - 1 << 2;
        while (--n >= 0) {
            // base is the first of the four state slots for object n, so the slot is indexed by (n
            // << 2) + state. The loop walks from the last object down.
            int slot = base + objectState[n];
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
                if ((image = stateImage[slot]) < 253) {
                    if ((flags & 2) != 0) {
                        left = objectOffsetX[n];
                        top = objectOffsetY[n];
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
                int midX = halfWidth + left + objectScreenX[n] + stateOffsetX[slot];
                int midY = halfHeight + top + objectScreenY[n] + stateOffsetY[slot];
                int depth;
                if (cursorScreenX > midX - halfWidth && cursorScreenX < midX + halfWidth
                        && cursorScreenY > midY - halfHeight && cursorScreenY < midY + halfHeight
                        && (depth = objectZ[n]) < bestDepth) {
                    best = n;
                    bestDepth = depth;
                }
            }
            base -= 4;
        }
        return best;
    }
}
