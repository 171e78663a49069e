import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static GameScreen instance;
    public static int frameCounter = 0, frameCount = 0;
    public static String gameCode = "PMEAMM";
    private static boolean[] columnFlags;
    private static boolean[] cellFlags;
    public static int selectedIndex = -1, selectedIndex2 = -1;
    public static int frameIndex2;
    public static int[][][] tileMap;
    public static int[] segmentIndex2;
    public static int currentScreen = -2, timeLimit = 10000;
    public static int[] enemyX, colTable;
    public static short shortOffsetB;
    public static long introStartTime;
    public static int menuRow, cursor, menuHeight, lastCamX, activeScreen, lastCamZ, lastLevel;
    public static int camX, camY, camZ, activeIndex = -1, attackPower, cursorY;
    public static int menuState, accel, gravity, friction2, bounce;
    public static int drag, scaleFixed = 65536, direction = 1;
    public static int activeSprite, carriedLayer, cameraMode, ammo;
    public static boolean bonusFlag;
    public static int kills, deaths, rescues, bossHp, savedZoom, savedPhase, reloadTime;
    public static int currentAnim, flashTimer, animFrame, animMode;
    public static int animLoopType, animLength, animKeyCount, animLastKey, poseCount;
    public static boolean alternateFlag;
    public static short[] currentAnimHeader;
    public static short[][] currentKeyframes;
    public static int[][][] currentKeyframeData;
    public static short[] currentFrameTimes;
    public static boolean animLooping;
    public static int[][] poseBuffer;
    public static int[] tweenPose;
    public static int backupPrevAnim, backupAnim, backupMode;
    public static short[] backupHeader;
    public static short[][] backupKeyTable;
    public static int[][][] backupKeyData;
    public static short[] backupFrameTimes;
    public static int backupAnimLoopType;
    public static boolean backupLooping;
    public static int backupLength, backupKeyCount, backupLastKey;
    public static boolean backupRunning;
    public static int[][] backupPoses;
    public static int backupPoseCount;
    public static byte[][] rawPartBytes;
    public static short[][] partData;
    public static short[][] animHeaders;
    public static short[][][] animKeyTable;
    public static short[][] animFrameTimes;
    public static int[][][][] animDetailTable;
    public static boolean drawingEnabled = true, autoRepeat, hasSpecialA, hasSpecialB;
    public static byte fillByte;
    public static int bannerStep, cameraIndex;
    public static int[] cameraBounds;
    public static int[] entityX, entityY, entityZ, drawX, drawY;
    public static int cameraX2, barX, pointerX, pointerY;
    public static boolean buttonPressed = false;
    public static byte animSetId;

    // Moves the camera at once, without clamping the target to the bounds.
    public static final void snapCamera(int x, int y, int z) { boolean saved = buttonPressed; camX = x; camY = y; camZ = z; buttonPressed = true; setCameraTarget(x, y, z); updateCameraProjection(); buttonPressed = saved; }
    public static final void setCameraTarget(int x, int y, int z) {
        menuState = x; accel = y; gravity = z;
        int[] bounds = cameraBounds;
        // Bounds are laid out as min x, y, z followed by max x, y, z. Clamping is skipped while
        // buttonPressed is set.
        if (!buttonPressed) {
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
        projectToScreen(camX, camY, camZ);
        attackPower = pointerX; cursorY = pointerY;
        friction2 = getScreenX(pointerX); bounce = getScreenY(pointerY);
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
    public static final void resetCamera() { loadAllResources(); allocPoseBuffers(); direction = 1; activeIndex = 0; scaleFixed = 65536; activeSprite = -1; bonusFlag = false; }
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
                switch(fillByte){case 0:resetTween();break;case 1:playTrackA();break;case 2:playTrackB();break;}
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
            animKeyTable[i][n][1]=data[p+0];
            animKeyTable[i][n][2]=keyCount=data[p+2];
            animDetailTable[i][n]=new int[keyCount][5];p+=3;
            for(int f=0;f<keyCount;f++){
                for(int c=5;--c>=0;)animDetailTable[i][n][f][c]=data[p+c];
                p+=5;
            }
        }
    }
    public static final void drawPoses() {
        int dx=friction2-cameraX2,dy=bounce-barX;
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
                default:break;
                case 0:
                    int r0=data[pos+1]&0xff,g0=data[pos+2]&0xff,b0=data[pos+3]&0xff;
                    if(currentScreen!=0&&currentScreen!=6)setColorRgb(data[pos+1],data[pos+2],data[pos+3]);else setRawColor(r0,g0,b0);pos+=4;break;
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
        drawX[i]=camX+direction*x;drawY[i]=camY-y;
        // Mirrors the point about entity i. With entityX 100 and a computed x of 130, the result
        // is 70.
        drawX[i]=entityX[i]-(drawX[i]-entityX[i]);drawY[i]=entityY[i]-(drawY[i]-entityY[i]);
    }
}
