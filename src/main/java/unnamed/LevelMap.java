/*
 * A static level-select map runs in three phases: it loads assets, builds lock and status data for
 * each node, and steps a state machine that draws either a four-node overview or a row of levels
 * for one world. init queues assets and enters state 1. From then on, each updateState call loads
 * one asset until updateScene lays out the camera, builds the nodes through initNodes and enters
 * the state held in cycleStage. paint, through drawMap, reads the camera, stateTimer and
 * frameCount that updateState advances. updateState in turn reads hoverNode and touchedArrow,
 * which the previous paint wrote. currentWorld 0 means the overview, and 1 to 4 picks
 * Backdrop.worldLevels[currentWorld-1], read as pairs of word id and flags.
 */
package unnamed;

public class LevelMap 
{
    /**
     * The current camera plus the two ends of an eased pan: advanceCamera moves cameraX/Y from
     * startCamera to targetCamera over 16 ticks with easeMode, and setCameraTarget fills in the
     * ends.
     */
    static int 		cameraX,
                	cameraY,
                	selectedNode,
			startCameraX,startCameraY,
			targetCameraX,targetCameraY,
			easeMode,
                        markerY;
    /**
     * animFrame cycles 0..11 and animTick 0..4, both stepped on every second updateState call.
     */
    static int 		animFrames=12,animTickMax=5,animFrame=0,animTick=0;
    /**
     * Word ids for the labels of the four overview nodes. In a world view the entry for that world
     * is used, at index currentWorld-1.
     */
    static int[]	nodeIconIds={89,90,91,92};
    static int[]	dirOffsets={0, 1, 2, 3, 4, 5, 6, -5, -4, -3, -2, -1};
    /**
     * titleBytes is the intro title encoded in font 3. statusBytes is encoded by initNodes from
     * word 433 in the overview or word 434 in a world.
     */
    static byte[]	titleBytes,statusBytes;
    /**
     * Both tables are copied from GameCanvas when the class initialises, and sprites are indexed
     * by fixed ids throughout.
     */
    static BitmapFont	fonts[] = GameCanvas.fontTable;
    static PageCache	sprites[] = GameCanvas.spriteTable;
    
    /**
     * Set at the start of every paint. Every draw helper below uses it, so they only work while a
     * paint is running.
     */
    static GraphicsCanvas canvas;
    
    static GameCanvas	game;
	
    /**
     * currentLabel holds the wrapped name lines shown in the overview. previousLabel holds the
     * selected level's name in a world, or the message text in the intro. nodeStatuses holds
     * two-int entries whose element 1 is the status drawn for a node.
     */
    static MixedList	currentLabel,previousLabel,nodeStatuses;
    /**
     * cycleStage is the state that updateScene enters once loading ends: 2 on a fresh start, 8
     * when coming back, 9 for the intro, 10 otherwise. fromX/fromY and targetX/targetY are the
     * ends of the player's slide in a world.
     */
    static int		cycleStage,blinkTimer,currentWorld,markerHalfHeight,markerOffset,markerWidth,targetX,targetY,fromX,fromY;
    /**
     * While true, updateState does nothing but wait for the dialog to be dismissed.
     */
    static boolean	dialogOpen;
    /**
     * Loading progress, turned into a 0..256 fraction as (loadedCount<<8)/loadTotal.
     */
    static int		loadedCount,loadTotal;
    /**
     * Ticks since the world's nodes began dropping in. drawNodes uses it to stagger each node's
     * fall.
     */
    static int 		dropTicks;
    /**
     * State values used here: 1 loading, 2 and 8 camera pans in, 3 interactive, 6 and 7 pans out,
     * 9 intro, 10 pending dialogs, 11 animated status changes.
     */
    static int 		previousNode,targetNode,state,transition;
    /**
     * Overview nodes at or past firstLockedIndex are locked, and 99 locks none. unlockedCount
     * counts the first 100 level scores that are at least 2.
     */
    static int		scrollOffset,firstLockedIndex=1,unlockedCount,screenHeight,screenWidth;
    
    
/**
 * Clearing the status list makes initNodes allocate a new one on its next run.
 */
static void dispose() {
    nodeStatuses=null;
    GameCanvas.resetSlots();
}

    /**
     * mode 0 starts fresh on overview node 0, mode 1 comes back with a pan from the left
     * (cycleStage 8), and any other mode uses cycleStage 10. The rest of the method scans every
     * world to work out an achievement tier, saves it if it went up, queues the assets to load and
     * enters loading state 1.
     */
    static void init(int mode) {
        Backdrop.clearQueue();
        int[] data;
        
        // Fresh start: the camera is centred on node 0 at once, and cycleStage 2 later slides it
        // in from one screen width to the right.
        if(mode==0) {
            currentWorld = 0;
            selectedNode = 0;
            centerOnNode();
            scrollOffset = 0;
            transition = 0;
            cycleStage = 2;
        }
        else if(mode==1) {
            cycleStage = 8;
            // stateTimer is set here, but setState(1) at the end leaves it as is, and updateScene
            // later zeroes it.
            stateTimer = 16;
        }
        else
            cycleStage = 10;
        
        // In the demo, overview nodes from 1 on start out locked. Otherwise 99 locks none unless
        // the scan below lowers it.
        firstLockedIndex = GameCanvas.showDemoButton ? 1 : 99;

        // In the demo all four worlds share the one demo level table.
        if(GameCanvas.showDemoButton)
            Backdrop.worldLevels = new int[][] { MapTables.demoLevels, MapTables.demoLevels, MapTables.demoLevels, MapTables.demoLevels };

        // hundred needs every counted level to score 4, half needs at least 2, and exists is
        // cleared by a missed level flagged 0x10000 or by a low score on an unflagged one.
        boolean hundred = true;
        boolean half = true;
        boolean exists = true;

        for(int world=0;world<4;world++) 
        {
            data = Backdrop.worldLevels[world];
            for(int i=0;i<data.length;i+=2) 
            {
                int flags = data[i + 1];
                // A level flagged 0x10000 with score 0 locks overview nodes from world+1 on. For
                // example, such a level in world index 1 sets firstLockedIndex to 2, so nodes 2
                // and 3 become locked.
                if ((flags & 0x10000) != 0) {
                    if (GameCanvas.levelScores[flags & 0xFF] < 1) {
                        if (world + 1 < firstLockedIndex) {
                            firstLockedIndex = world + 1;
                        }
                        exists = false;
                    }
                } else if ((flags & 0x1060000) == 0) {
                    if (GameCanvas.levelScores[flags & 0xFF] < 2) {
                        exists = half = false;
                    }
                    if (GameCanvas.levelScores[flags & 0xFF] < 4) {
                        hundred = false;
                    }
                } else if ((flags & 0x800000) == 0) {
                    if (GameCanvas.levelScores[flags & 0xFF] < 2) {
                        half = false;
                    }
                    if (GameCanvas.levelScores[flags & 0xFF] < 4) {
                        hundred = false;
                    }
                }
            }
        }
        // Tiers are checked from highest down: 3, then 2, then 1, then 0.
        int achieved = hundred ? 3 :
                half ? 2 :
                exists ? 1 : 0;
        // In the demo any tier above 1 becomes 4.
        if (GameCanvas.showDemoButton && achieved > 1) {
            achieved = 4;
        }
        // Outside the demo a saved tier of 4 or more is reset to 0, so the comparison below starts
        // from the non-demo range.
        if (!GameCanvas.showDemoButton && GameCanvas.saveInts[3] >= 4) {
            GameCanvas.saveInts[3] = 0;
        }
        System.out.println("}");
        // The game is saved only when the tier rises above the saved one.
        boolean isNew = achieved > GameCanvas.saveInts[3];
        if (isNew) {
            GameCanvas.saveInts[3] = achieved;
            GameCanvas.saveGameData();
        }
        
        // A pending intro or a newly raised tier loads the intro assets and makes updateScene run
        // the intro (cycleStage 9). Otherwise the common, default and current-world assets are
        // queued, in that order.
        if (GameCanvas.introPending || isNew) 
        {
            GameCanvas.introPending = false;
            queueAssets(MapTables.introAssets);
            cycleStage = 9;
        }
        else {
            queueAssets(MapTables.commonAssets);
            Backdrop.queueDefaults();
            queueAssets(MapTables.worldAssets[currentWorld]);
        }
        
        // From here updateState loads one queued asset per tick in state 1.
        Backdrop.prepareLoad(); 
        loadTotal  = Backdrop.getLoadCount();
        loadedCount = 0;
        GameCanvas.loadProgress = 0;
        setState(1);
        transitionStep = 0; 
        // lastSelectButton and lastMenuButton are reset after the slots are cleared. updateState
        // then activates a slot on its first tick only if a button is wanted.
        game.setButtons(-1, -1, -1);
        GameCanvas.resetSlots();
        lastSelectButton = -1; lastMenuButton = -1;
        unlockedCount = 0;
        for(int i=0;i<100;i++)
            if(GameCanvas.levelScores[i]>=2)unlockedCount++;
        SpriteEffects.clear();
        // With nothing to load, the scene is built at once instead of waiting for state 1 to
        // finish.
        if(loadTotal==0)updateScene();
    }
    /**
     * The frame is drawn as far below bottom as top sits above it. For example, top 100 and bottom
     * 130 draw at 160. back adds flag 512 to the fixed flag 1024.
     */
    private static void drawShadow(int sprite,int x,int top,int frame,int bottom,boolean back) {
        sprites[sprite].getFrameHeightAt(frame);
        sprites[sprite].drawPageAt(canvas, x, top + ((bottom-top)<<1), frame, 1024 | (back ? 512 : 0));
    }
    /**
     * The walk frame switches between 0 and 1 every two frameCount ticks. dir 0 uses frames 2 and
     * 3, or frame 4 when head is set. A positive dir mirrors the sprite with flag 512, and a
     * negative dir draws it unmirrored.
     */
    static void drawPlayer(int x,int y,int dir,boolean head) {
        int frame = (frameCount >> 1) & 1;
        boolean mirrorX=false;
        if (dir==0) {
            frame+=2;
            if(head) { frame=4; }
        }
        else if (dir>=1)
            mirrorX=true;
        sprites[108].drawPageAt(canvas, x, y, frame, mirrorX ? 512 : 0);
    }
    /**
     * Picks the same frame as drawPlayer and draws it through drawShadow, with back set for the
     * same positive dirs that drawPlayer mirrors.
     */
    static void drawPlayerShadow(int x,int top,int dir,boolean head,int bottom) {
        int frame = (frameCount >> 1) & 1;
        if (dir==0) {
            frame+=2;
            if(head) { frame=4; }
        }
        drawShadow(191,x,top,frame,bottom,dir>=1);
    }
    /**
     * State 1 draws only the backdrop and, if anything is queued, a progress bar. Every other
     * state draws the map, and state 9 also draws the intro script on top.
     */
    static void paint(GraphicsCanvas g) 
    {
        canvas=g;
        Backdrop.paintBackground();
        if(state==1) {
            if(loadTotal!=0) {
                Backdrop.paintProgress((loadedCount<<8)/loadTotal);
            }
        }
        else {
            drawMap();
            if(state==9)
                runIntroScript();
        }
    }
    static void setGame(GameCanvas g) { game = g; }
    
    
    /**
     * The parameters are in the order up, down, left, right. Arrows bob through an 8-step offset
     * table driven by frameCount. The side arrows sit 40 px below mid-screen, and the up and down
     * arrows are centred on centerX.
     */
    private static void drawArrows(boolean up,boolean down,boolean left,boolean right) 
    {
        // Each hit box is a square twice buttonMargin wide, starting at the arrow's edge.
        int buttonMargin = sprites[8].getHeight()/2;
        int bobPhase = frameCount & 7;
        int bobOffsets[] = {0,1,2,1,0,-1,-2,-1};
        int bob = bobOffsets[bobPhase];
        int tappedArrow=0;
        int arrowX = centerX;
        int arrowY = (screenHeight >> 1) + 40;
        // Each tap stores the same mask that updateState tests against keysCurrent, so a tapped
        // arrow acts like the matching key. Only one value survives, because a later branch
        // overwrites an earlier one, and a frame with no tap leaves 0.
        if(left) {
            sprites[8].drawPageAt(canvas, buttonMargin + bob, arrowY, 2, 0);
            int bx=0,by=arrowY-buttonMargin;
            if (GameCanvas.hitTestAndConsume(bx, by, buttonMargin * 2 + bx, buttonMargin * 2 + by)) {
                tappedArrow = 0x10001;
            }
        }
        if (right) {
            sprites[8].drawPageAt(canvas, screenWidth - buttonMargin - bob, arrowY, 3, 0);
            int bx = screenWidth - (buttonMargin * 2),by=arrowY-buttonMargin;
            if (GameCanvas.hitTestAndConsume(bx, by, buttonMargin * 2 + bx, buttonMargin * 2 + by)) {
                tappedArrow = 0x40002;
            }
        }
        if(up) {
            sprites[8].drawPageAt(canvas,arrowX,(screenHeight >> 2) + buttonMargin + bob,0,0);
            int bx=arrowX-buttonMargin,by=screenHeight>>2;
            if (GameCanvas.hitTestAndConsume(bx, by, buttonMargin * 2 + bx, buttonMargin * 2 + by)) {
                tappedArrow = 0x4004;
            }
        }
        if(down){
            sprites[8].drawPageAt(canvas,arrowX,screenHeight - buttonMargin - bob - 31, 1, 0);
            int bx=arrowX-buttonMargin,by=screenHeight-((buttonMargin*2)+31);
            if (GameCanvas.hitTestAndConsume(bx, by, buttonMargin * 2 + bx, buttonMargin * 2 + by)) {
                tappedArrow = 0x100008;
            }
        }
        if (tappedArrow != 0) {
            GameCanvas.logValue("touched arrow", tappedArrow);
        }
        // Written on every paint, so updateState sees the tap from the most recent frame only.
        touchedArrow = tappedArrow;
    }
    
    
/**
 * Enqueues every key in array order.
 */
private static void queueAssets(int[] keys) {
    int i = 0;
    while (i < keys.length) {
        Backdrop.enqueue(keys[i]);
        i++;
    }
}
    
    /**
     * Puts the selected node's offset at the horizontal centre and 8 px above three quarters of
     * the height. For example, width 240 and an x offset of 40 give cameraX 80. Start and target
     * are set equal, so no pan is left pending.
     */
    static void centerOnNode() {
        startCameraX=cameraX=(screenWidth/2)-MapTables.nodeOffsets[selectedNode*2];
        startCameraY=cameraY=((screenHeight*3)/4)-8-MapTables.nodeOffsets[(selectedNode*2)+1];
        targetCameraX = cameraX;
        targetCameraY = cameraY;
    }
    /**
     * The overview shows the selected node's name. A world shows its own name, at index
     * currentWorld-1, plus the name of the selected level taken from the even entry of its pair.
     * Both are wrapped to screenWidth-2.
     */
    static void loadNodeLabels() {
        int labelIndex = currentWorld==0 ? selectedNode : currentWorld-1;
        currentLabel=new MixedList(2);
        MenuScreen.wrapText(GameCanvas.getWord(nodeIconIds[labelIndex]), screenWidth-2, currentLabel, 3);
        if (currentWorld>0) {
            previousLabel = new MixedList(2);
            MenuScreen.wrapText(GameCanvas.getWord(Backdrop.worldLevels[currentWorld-1][selectedNode<<1]), screenWidth-2, previousLabel, 0);
        }
    }
    
    /**
     * Sets the camera to its base position and measures the marker sprite for this view.
     * markerOffset is 3/16 of its half height. For example, a height of 128 gives half 64,
     * markerOffset 12 and markerY 44. cameraY is raised by markerOffset, and in the overview
     * centerOnNode then replaces both coordinates.
     */
    static void initMapLayout()
    {
        cameraY = ((screenHeight*3)/4)-8;
        cameraX=screenWidth/2;

        int markerSprite = getMarkerSprite();
        // A marker sprite that is not loaded leaves markerWidth, markerHalfHeight and markerOffset
        // at their earlier values.
        if (sprites[markerSprite] != null) {
            markerWidth = sprites[markerSprite].getWidth();
            markerHalfHeight = sprites[markerSprite].getHeight()>>1;
            markerOffset = (markerHalfHeight*3)>>4;
            markerY = markerOffset;
            markerY <<=1;
            markerY += 20;

            cameraY -= markerOffset;
        }
        if (currentWorld == 0) {
            centerOnNode();
        }
    }
    
    static void setState(int newState) {
        GameCanvas.logValue("set state : ",newState);
        // Only these states move the camera on entry. States 7 and 6 pan two screen widths right
        // or left, and state 2 pans to targetNode.
        switch(newState) {
            case 7:
                setCameraTarget(screenWidth<<1,cameraY,2); break;
            case 6:
                setCameraTarget(-(screenWidth<<1),cameraY,2); break;
            case 2:
                setCameraTarget(screenWidth/2-MapTables.nodeOffsets[targetNode<<1],(((screenHeight*3)/4)-8-MapTables.nodeOffsets[(targetNode*2)+1]),3);
                break;
            case 8:
                setCameraTarget(centerX,cameraY,3);
                // setCameraTarget has just zeroed stateTimer. Raising it to 12 leaves an overview
                // pan only four advanceCamera ticks.
                stateTimer=12;
                break;
            case 3:
                // Entering state 3 in a world reselects the current level, which reloads its
                // labels and places the player without a slide.
                if(currentWorld!=0)
                    selectNode(selectedNode);
                break;
        }
        state=newState;
    }
    
    /**
     * Plays a timeline on effectTick 1..190: a white flash, 25 sparks and a vibration at 40; a
     * column of sprites after 40; a band growing down from the top after 75; then at 140 it marks
     * effectsDone, loads the effect resources and draws the band receding below. effectTick only
     * advances while this is called.
     */
    private static void drawUnlockEffect(int x,int top,int halfHeight) {
        if(effectTick>0) {
            if(!effectsDone) {
                if (effectTick == fadeStart)
                {
                    canvas.setColor(0xFFFFFF);
                    canvas.fillRect(0, 0, screenWidth, screenHeight);

                    for (int i = 0; i < 25; i++) 
                    {
                        SpriteEffects.spawnSprite(24,SpriteEffects.randomRange(-10,10) << 7,(SpriteEffects.randomRange(-10,10) - halfHeight) << 7,0,0);
                    }

                    GameCanvas.vibrateIfEnabled(800);
                }
                if (effectTick>fadeStart) 
                {
                    canvas.setClip(0,0,screenWidth,screenHeight);
                    int i=0,dist=top-halfHeight;
                    // Stacks copies of sprite 182 upward from top-halfHeight until off screen.
                    // Each copy overlaps the one below by 8 px and uses a frame offset by its
                    // position.
                    while(dist>0){
                        sprites[182].drawPageAt(canvas, x, dist, (frameCount+i)%5, 0);
                        dist-=(sprites[182].getHeight()-8);i++;
                    }
                }
                if (effectTick > fadeOutStart) 
                {
                    // The band grows 8 px per tick. At effectTick 80 it covers the top 40 px.
                    int filled = (effectTick - fadeOutStart) * 8;
                    canvas.setColorRgb(4, 6, 89);
                    canvas.fillRect(0, 0, screenWidth, filled);

                    boolean pass = ((frameCount >> 1) & 1) == 0;
                    for (int i = 0; i < screenWidth; i += sprites[181].getWidth()) 
                    {
                        int mirror = pass ? 512 : 0;
                        pass = !pass;
                        sprites[181].drawPage(canvas, i, filled, mirror);
                    }

                }
                if(effectTick==endStart) {
                    effectsDone=true;
                    for(int i=0;i<MapTables.effectResources.length;i++) {
                        Backdrop.loadNow(MapTables.effectResources[i]);
                    }
                }
            }
            // This still runs after effectsDone is set. At effectTick 150, filled is 80, so the
            // fill covers from y 80 to the bottom and shrinks as the tick rises.
            if (effectTick>endStart) 
            {
                int filled = (effectTick-endStart)*8;
                canvas.setColorRgb(4,6,89);
                canvas.fillRect(0,filled,screenWidth,screenHeight-filled);

                boolean pass = ((frameCount>>1) & 1) == 0;
                for(int i=0;i<screenWidth;i+=sprites[181].getWidth()){
                    int mirror = (pass) ? 512 : 0;
                    pass = !pass;
                    sprites[181].drawPage(canvas,i,filled,mirror | 0x400 | 0x20);
                }
            }
            effectTick++;
            // Back to 0 after tick 190, which ends the effect and re-enables input in updateState.
            if (effectTick>effectEnd) { effectTick=0; }
        }
    }
    
    /**
     * Called once when loading ends. The intro path skips building nodes, and every other path
     * builds them and places the camera off screen on the side the pan in will come from.
     */
    static void updateScene() 
    {
        initMapLayout();
        if(cycleStage == 9)
        {
            beginLevelStart();
        }
        else
        {
            initNodes();
            
            stateTimer=0;
            // State 2 pans in from one screen width to the right and state 8 from one to the left.
            if(cycleStage==2)cameraX=centerX+screenWidth;
            else if(cycleStage==8)cameraX=centerX-screenWidth;
            // On a plain return to a world whose selected level is not status 0, the selection
            // moves forward to the next level that is status 0 or has bit 1 set and bit 2 clear.
            if(cycleStage==10&&currentWorld!=0&&nodeStatus[selectedNode]!=0) {
                for(int i=selectedNode;i<nodeStatus.length;i++)
                    if(nodeStatus[i]==0||((nodeStatus[i]&1)!=0&&(nodeStatus[i]&2)==0)) {
                        selectNode(i);break;
                    }
            }
        }
        if(cycleStage==2||cycleStage==8)
            GameCanvas.playMusic(1, true);	
        // Enters the chosen state, which also sets up its camera target through setState.
        setState(cycleStage);
        GameCanvas.drawMode = 8;
    }
    
    /**
     * Moves the selection to node, which wraps: -1 becomes nodeCount-1 and nodeCount becomes 0. In
     * the overview it eases the camera to the node. In a world it sets up the player's 12-tick
     * slide between the two level positions.
     */
    static void selectNode(int node) 
    {
                // Ignored while the unlock effect is running.
                if(effectTick > 0 && !effectsDone)return;
		moveDir = node - selectedNode;
		if(moveDir<0) moveDir = -1;
		else if(moveDir>0) { moveDir = 1; }
		else if(currentWorld == 0) {stateTimer = 16; return; }
		 
		previousNode = selectedNode;
		targetNode = node;
                if(targetNode < 0) targetNode=nodeCount-1;
                if(targetNode>=nodeCount) targetNode=0;
		selectedNode = targetNode;
		loadNodeLabels();
		if (currentWorld == 0) 
		{
                        setCameraTarget(screenWidth / 2 - MapTables.nodeOffsets[targetNode << 1], screenHeight * 3 / 4 - 8 - MapTables.nodeOffsets[(targetNode << 1) + 1], 4);
                        
                        // The first selection of overview node 3 starts the unlock effect, unless
                        // the intro already ran.
                        if(!effectsDone && effectTick==0 && node==3 && !skipIntro)
                            effectTick=1;
		}
		else 
		{
			int positions[] = computeNodePositions();
			fromX=positions[previousNode<<1];fromY=positions[(previousNode<<1)+1];
			targetX=positions[targetNode<<1];targetY=positions[(targetNode<<1)+1];
			// stateTimer counts the slide: 0 starts it, and 12 or more means the player already
			// stands on the target.
			if(moveDir!=0) 
				stateTimer = 0;
			else
				stateTimer = 12;
			// Wrapping between the last level and the first skips the slide, so the player appears
			// at once instead of crossing the whole row.
			if((previousNode==nodeCount-1&&targetNode==0)||(targetNode==nodeCount-1&&previousNode==0)) {
				fromX=targetX;fromY=targetY;stateTimer=12;
			}
		}
    }
    
    /**
     * effectsDone marks that the unlock effect reached its end, and effectTick 0 means no effect
     * is running. The four thresholds are the ticks in drawUnlockEffect where each phase begins.
     */
    static boolean effectsDone;
    static int effectTick;
    static int fadeStart=40,fadeOutStart=75,endStart=140,effectEnd=190;
    static int nodeCount,moveDir,transitionStep, stepLength;
    /**
     * savedStatuses[0] is for the overview and 1..4 for the worlds. Each holds the node statuses
     * as last shown, which are compared with nodeStatus to find the changes to animate.
     */
    static int nodeWeights[],nodeStatus[],savedStatuses[][] = new int[5][];
    static boolean nodeLocked[],newLevelOpen,newIslandOpen,warningC;
    
    /**
     * stateTimer counts camera-pan ticks in the overview (done at 16) and slide ticks in a world
     * (done at 12). stepTicks and stepLength time the current intro segment.
     */
    static int prevWeight,nextWeight,stateTimer, stepTicks;
    
    static int pendingDirection;

    /**
     * Index in nodeStatuses of this view's first entry.
     */
    static int statusOffset;
    
    /**
     * The arrow mask tapped during the last paint, or 0 for none.
     */
    static int touchedArrow=-1;
    
    /**
     * The buttons whose slots were last set up, so slots are only changed when the wanted button
     * differs.
     */
    static int lastSelectButton=-1,lastMenuButton=-1;
    
    /**
     * Frame counter of the intro script. Its segments change at 30, 230, 260, 360 and 460.
     */
    static int scriptStep;
        
    /**
     * Node index times 8 plus a phase 0..7 while status changes are animated.
     */
    static int changeStep;
    
    /**
     * Incremented once per updateState. Its low bits drive the walk, bob and blink cycles.
     */
    static int frameCount;
    
    /**
     * Set at intro step 360. From then on the unlock effect and the overview sparks are not drawn.
     */
    static boolean skipIntro=false;
    
    /**
     * Node tapped during the last drawNodes, or -1.
     */
    static int hoverNode = -1;
    static int centerX;
    static int centerY;
    
    /**
     * Rotates through 1..4 and supplies the intro tier when the saved tier is 0.
     */
    static int introVariant=1;
    
    /**
     * -1 means nothing is queued. When it equals the selection, the next state-3 tick treats it as
     * a select press.
     */
    static int queuedNode = -1;

    /**
     * Sets up the intro: it picks a message by tier and aims the camera a third of the screen
     * above overview node 3, whose coordinates are nodeOffsets[6] and [7]. Tier 0 borrows the
     * rotating introVariant, tier 1 uses message 429, and tiers 2..4 use 430..432.
     */
    static void beginLevelStart() 
    {
        blinkTimer=scriptStep=0;

        titleBytes = fonts[3].encodeString(GameCanvas.getWord(72));
        GameCanvas.keysPressed = 0;

        int tier = GameCanvas.saveInts[3];
        if(tier==0) {
            tier=introVariant;
            introVariant++;
            if(introVariant>4) {
                introVariant = 1;
            }
        }
        int msgId = 429;
        if(tier==2) { msgId = 430; }
        if(tier==3) { msgId = 431; }
        if(tier==4) msgId = 432;

        stepTicks = 0;
        stepLength = 30;
        setCameraTarget(screenWidth / 2 - MapTables.nodeOffsets[6], screenHeight * 3 / 4 - 8 - MapTables.nodeOffsets[7] - (screenHeight / 3), 4);
        cameraX = targetCameraX;
            
        // Jumping scriptStep to 459 skips the animated segments, so a higher tier goes almost
        // straight to the message at step 461.
        if(tier>1) {
            scriptStep = 459;
            effectsDone=false;
        }
        previousLabel=new MixedList(2);
        MenuScreen.wrapText(GameCanvas.getWord(msgId), screenWidth*15/16, previousLabel, 0);
        GameCanvas.playMusic(13, false);
            
    }

    /**
     * Counts down and wraps to 23, which gives the 24-step phase that the intro title's wave uses.
     */
    static void tickBlink() {
        if(--blinkTimer<0)
            blinkTimer=23;
    }
    
    /**
     * In the overview the name is drawn in font 3 from the top, and a single line is pushed down
     * by half a line. In a world, overviewLineHeight is 0, so the level name in font 0 starts at
     * the top.
     */
    static void drawNodeLabels() {
        int overviewLineHeight,top;
	if(currentWorld==0) {
            if(currentLabel==null)
                return;
            overviewLineHeight = fonts[3].getHeight();
            top = currentLabel.size() < 2 ? overviewLineHeight / 2 : 0;
            for (int i=0;i<currentLabel.size();i++) {
                fonts[3].drawOffsetBytes(canvas,currentLabel.getBytes(i),centerX, top, 17,null,0,0);
                top+=overviewLineHeight;
            }
	}
	else {
            overviewLineHeight = 0;
            top = overviewLineHeight;
        }
	 
	if (currentWorld>0&&previousLabel!=null) {
            int lineHeight = fonts[0].getHeight();
            top+=overviewLineHeight;
            for (int i=0;i<previousLabel.size();i++) {
                fonts[0].drawOffsetBytes(canvas,previousLabel.getBytes(i),centerX, top, 17,null,0,0);
                top += lineHeight;
            }
	}
    }
    
    /**
     * In a world it reports done at once and leaves the camera where it is. In the overview it
     * adds one tick and eases both coordinates with easeMode. It reports done once stateTimer
     * reaches 16, without setting the camera for that tick.
     */
    private static boolean advanceCamera() {
        if(currentWorld != 0) { return true; }
        stateTimer++;
        if(stateTimer >= 16) return true;
        cameraX = SpriteEffects.easeInterpolate(startCameraX, targetCameraX, stateTimer, 16, easeMode);
        cameraY = SpriteEffects.easeInterpolate(startCameraY, targetCameraY, stateTimer, 16, easeMode);
        return false;
    }

    
    /**
     * Runs one tick of the map logic for the current state, then advances particles and animation
     * counters and updates the select and menu button slots.
     */
    static void updateState() 
    {
            int menuButton,selectButton;
            if(dialogOpen)
            {
                // Mask 0x20210 serves as the confirm or dismiss key set here and below.
                boolean dismiss = (GameCanvas.keysPressed & 0x20210) != 0;
                if(GameCanvas.consumeSlotTap(0))
                    dismiss=true;
                if(dismiss)
                {
                        dialogOpen = false;
                        MenuScreen.clearPanel();

                        GameCanvas.keysPressed = 0;
                        GameCanvas.clearSlot(0);
                }
                // Returning here freezes everything, including frameCount and the button slots,
                // until the dialog closes.
                return;
            }
            menuButton = selectButton = -1;
            
            switch(state) 
            {
                case 2:
                   if(advanceCamera()) 
                           setState(10);
                    break;
                case 3:
                {
                    if (currentWorld != 0) {
                        cameraX = centerX;
                    }

                    // The menu key or slot 5 goes back: from the overview it pans out (state 7),
                    // and from a world it reloads the overview centred on that world's node. It is
                    // blocked while the unlock effect runs.
                    boolean menu = (GameCanvas.keysPressed & 0x400) != 0;
                    if (GameCanvas.consumeSlotTap(5))
                        menu = true;
                    
                    if(effectTick>0)menu=false;
                    if(menu) {
                        if(currentWorld == 0) {
                            stateTimer = 0;
                            setState(7); return;
                        }
                        else {
                            selectedNode = currentWorld-1;
                            currentWorld = 0;
                            centerOnNode();
                            init(2);
                            stateTimer = 16; return;
                        }
                    }
                    // The select button is offered only for an unlocked node.
                    selectButton=!nodeLocked[selectedNode] ? 1 : -1;
                    boolean select = ((GameCanvas.keysPressed & 0x20210) != 0);
                    if (queuedNode == selectedNode) 
                    {
                            queuedNode = -1;
                            select = true;
                    }

                    if (GameCanvas.consumeSlotTap(2))
                        select = true;
                    
                    if(effectTick>0) {select=false;selectButton=menuButton=-1;}
                    else menuButton=3;
                    if(select) {
                        // A locked node opens a panel unless unlockAll is set. The demo overview
                        // shows message 71 instead of 70, and slot 0 below the panel acts as its
                        // dismiss button.
                        if (nodeLocked[selectedNode] && !GameCanvas.unlockAll) {
                            int messageId = 70;
                            if (GameCanvas.showDemoButton && currentWorld == 0) { messageId = 71; }
                            MenuScreen.showPanel(messageId,10);
                            dialogOpen = true;
                            int slotY = MenuScreen.panelY + MenuScreen.panelHeight;
                            GameCanvas.clearSlot(0);
                            GameCanvas.activateSlot(0, centerX - 36, slotY);
                            return;
                        }
                        // Entering a world selects its first level and restarts the drop-in. A
                        // world with an intro level plays it once, since the table entry is zeroed
                        // before the level starts.
                        if (currentWorld == 0) 
                        {
                            currentWorld = selectedNode+1;
                            selectedNode = 0;
                            dropTicks = 0;
                            Backdrop.horizonY = (screenHeight >> 1) - (screenHeight >> 2);
                            
                            int introLevel = MapTables.worldIntros[currentWorld - 1];
                            if (introLevel > 0) 
                            {
                                MapTables.worldIntros[currentWorld - 1] = 0;
                                Level.start(introLevel);
                                game.switchState(4);
                                return;
                            }
                            init(2);
                        } 
                        else {
                            // A level starts with the flags from the odd entry of its pair, then
                            // the camera pans out (state 6) before play begins.
                            Level.start(Backdrop.worldLevels[currentWorld-1][(selectedNode<<1)+1]);
                            stateTimer = 0;
                            setState(6);
                        }
                        return;
                    }

                    if(currentWorld!=0) {
                        // Input is read only once the slide has finished. Both masks and the tap
                        // are cleared after reading, so each press moves one level.
                        if (stateTimer >= 12) {

                            if (((GameCanvas.keysCurrent | touchedArrow) & 0x10001) != 0) {
                                if (selectedNode > 0) {
                                    selectNode(selectedNode - 1);
                                }
                            }
                            else if (((GameCanvas.keysCurrent | touchedArrow) & 0x40002) != 0) {
                                if (selectedNode < nodeCount - 1)
                                    selectNode(selectedNode + 1);
                            }
                            else if (hoverNode != -1) {
                                selectNode(hoverNode);
                            }
                            GameCanvas.keysCurrent = 0;
                            touchedArrow = 0;

                        }
                    } else {
                        // Each arrow leads to a fixed node: left to 0, right to 1, down to 2, up
                        // to 3, the same mapping drawMap uses for drawArrows. This works only when
                        // no effect or pan is running.
                        if(effectTick == 0 && moveDir == 0) {
                            if (((GameCanvas.keysCurrent | touchedArrow) & 0x10001) != 0) {
                                selectNode(0);
                            }
                            else if (((GameCanvas.keysCurrent | touchedArrow) & 0x40002) != 0 && (!nodeLocked[1] || GameCanvas.unlockAll)) {
                                selectNode(1);
                            } else if (((GameCanvas.keysCurrent | touchedArrow) & 0x100008) != 0 && (!nodeLocked[2] || GameCanvas.unlockAll)) {
                                selectNode(2);
                            } else if (((GameCanvas.keysCurrent | touchedArrow) & 0x4004) != 0 && (!nodeLocked[3] || GameCanvas.unlockAll)) {
                                selectNode(3);
                            }
                        }
                    }
                              
		    // Switches the selection straight to queuedNode. Unlike selectNode, it sets no camera
		    // target and no slide.
		    if(queuedNode>=0&&queuedNode != selectedNode) {
                        moveDir = pendingDirection;
                        previousNode = selectedNode;
                        targetNode = queuedNode;
                        prevWeight = nodeWeights[previousNode];
                        nextWeight = nodeWeights[targetNode];

                        selectedNode = targetNode;
			loadNodeLabels();
			queuedNode = -1;
		    }

                        // In the overview, moveDir follows the pan direction so the player faces
                        // it, and becomes 0 when the pan ends.
                        if (currentWorld == 0) 
                        {
                                if (advanceCamera()) {
                                        moveDir = 0;
                                }
                                else {
                                        if (cameraX > targetCameraX)
                                                moveDir = 1;
                                        else
                                                moveDir = -1;
                                }
                        } else 
                        {
                                moveDir = 0;
                        }
                    } break;
                case 9:
                {
                    // Select is offered, and accepted, only from intro step 360 on. scriptStep is
                    // advanced by paint.
                    selectButton = (scriptStep < 360) ? -1 : 4;
                    tickBlink();

                    boolean nextPage = ((GameCanvas.keysPressed & 0x20210) != 0);
		    if(GameCanvas.consumeSlotTap(2))
                        nextPage=true;
                    if(scriptStep < 360) nextPage = false;
                    // Leaving the intro reloads the overview centred on the node of
                    // currentWorld-1. That index is clamped to 0, so the overview case lands on
                    // node 0.
                    if(nextPage) {
                            GameCanvas.keysPressed = 0;
                            selectedNode = currentWorld-1;
                            if(selectedNode<0)selectedNode=0;
                            
                            currentWorld = 0;
                            centerOnNode();
                            GameCanvas.playMusic(1,true);
                            init(2);
                            return;
                    }
                } break;
                case 6: {
                    // Once the pan out ends, the level chosen in state 3 starts and the game
                    // switches to state 4.
                    if(advanceCamera()) {
                        Backdrop.startLevel(currentWorld, selectedNode);
                        game.switchState(4);
                    }
                    
                    }  break;
                case 7: {
                    if(advanceCamera()) {
                        game.switchState(2); 
                        return;
                    } break;
                }
                case 8: {
                    if(advanceCamera()) {
                        setState(10);
                    }  break;
                }
                // Loads one asset per tick. On the last one it closes the stream and calls
                // updateScene, which replaces state 1.
                case 1:
                    Backdrop.loadNext();
                    loadedCount++;
                    
                    if(loadedCount>=loadTotal) {
                        GameCore.keepAlive=false;
                        GameCore.closeStream();
                        Backdrop.finishLoading();
                        updateScene();
                    }
                    if(loadTotal!=0) {
                        GameCanvas.loadProgress = (loadedCount<<8)/loadTotal;
                    }
                    GameCanvas.logValue("Loaded: ",loadedCount);
                    break;
                case 10:
                    // At most one pending dialog opens per tick, in the order newLevelOpen,
                    // newIslandOpen, warningC. Only then are status changes animated.
                    if(newLevelOpen){
                            newLevelOpen = false;
                            MenuScreen.showPanel(422,10);
                            dialogOpen = true;
                            int y = MenuScreen.panelY + MenuScreen.panelHeight;
                                GameCanvas.clearSlot(0);
                                GameCanvas.activateSlot(0, centerX - 36, y);
                    }
                    else if(newIslandOpen){
                            newIslandOpen = false;
                            MenuScreen.showPanel(423,10);
                            dialogOpen = true;
                            int y = MenuScreen.panelY + MenuScreen.panelHeight;
                                GameCanvas.clearSlot(0);
                                GameCanvas.activateSlot(0, centerX - 36, y);
                    }
                    else if(warningC) {
                            warningC = false;
                            MenuScreen.showPanel(432,10);
                            dialogOpen = true;
                            int y = MenuScreen.panelY + MenuScreen.panelHeight;
                                GameCanvas.clearSlot(0);
                                GameCanvas.activateSlot(0, centerX - 36, y);
                    }
                    else if(hasStatusChanges()) {
                        setState(11);
                        applyStatusChange();
                    }
                    else {
                        setState(3);
                    }
                    break;
                case 11:
                    applyStatusChange();
                    break;
            }
            SpriteEffects.update();

            // Odd frame counts only, so both animation counters move every second tick.
            if((++frameCount & 1) != 0){
                if(++animTick>=animTickMax)
                    animTick=0;
                if(++animFrame>=animFrames) {
                    animFrame = 0;
                }
            }
            // Slots are only changed when the wanted button differs. Button 4 sits bottom right
            // and button 1 bottom centre.
            if(selectButton != lastSelectButton)
            {
                if(selectButton == 4) 
                    GameCanvas.activateSlot(2, screenWidth - 72 - 4, screenHeight - 42 - 4);
                else if(selectButton == 1)
                    GameCanvas.activateSlot(2, centerX - 36, screenHeight - 42 - 4);
                else
                    GameCanvas.clearSlot(2);
                lastSelectButton = selectButton;
            }
            if(menuButton != lastMenuButton)
            {

                if(menuButton == -1)
                    GameCanvas.clearSlot(5);
                else
                    GameCanvas.activateSlot(5, screenWidth - 72 - 4, screenHeight - 42 - 4);

                lastMenuButton = menuButton;
            }
    }

    /**
     * Rebuilds nodeLocked and nodeStatus for the current view. Status 0 is open, 1 comes from flag
     * 0x80000, +2 marks locked, and a score s>0 replaces it with 3+s (4..7). It also fills
     * nodeStatuses and raises the new-level and new-island dialog flags.
     */
    static void initNodes() {
        GameCore.log(6, "Init Map");
        if(nodeStatuses==null)
            nodeStatuses=new MixedList(1);
        // The list is cleared on every build, so the overview gets offset 0. A world adds a second
        // run of entries after the first nodeCount ones.
        nodeStatuses.clear();
        
        int rawNodeData[] = null;
	if(currentWorld==0){
            nodeCount = 4;
        }
	else {
            rawNodeData = Backdrop.worldLevels[currentWorld-1];
            nodeCount = rawNodeData.length/2;
        }
        
        nodeLocked = new boolean[nodeCount];
	nodeStatus = new int[nodeCount];
	
        newLevelOpen = newIslandOpen = false;

        // Overview nodes lock from firstLockedIndex on, which init computed.
        if(currentWorld==0) {
            for(int i=0;i<nodeCount;i++) {
                nodeLocked[i] = (i >= firstLockedIndex &  !GameCanvas.unlockAll);
            }
        }
	 
	int flags;
	 
	for(int i=0;i<nodeCount;i++) 
        {
            int entry[]=new int[2];
            if (currentWorld == 0) {
                    if(nodeLocked[i]) {
                        nodeStatus[i]=2;
                    }
                    else {
                        nodeStatus[i]=0;
                    }
            }
            // One entry per node is added for every view. A world adds another set below, and
            // statusOffset points at that set.
            nodeStatuses.addInts(entry);
	}
        
	if(currentWorld==0) statusOffset=0;
	else statusOffset=nodeStatuses.size();

	moveDir = 0;
        
	targetNode = selectedNode;
        
	loadNodeLabels();
        
	if(currentWorld==0)
            statusBytes = fonts[0].encodeString(GameCanvas.getWord(433));
	else 
            statusBytes = fonts[0].encodeString(GameCanvas.getWord(434));

	if(rawNodeData != null)
        {
            // unlock1 holds while every level without bits 0x70000 scores at least 2. unlock2
            // becomes true once any level not flagged 0x10000 scores 4. lastLvl is the first level
            // flagged 0x10000 that has score 0.
            boolean unlock1 = true;
            boolean unlock2 = false;
            int lastLvl = 99;

            for(int i=0;i<nodeCount;i++)
            {
                flags = rawNodeData[(i<<1)+1];
                int score = GameCanvas.levelScores[flags&255];
                if ((flags & 0x10000)!=0) {
                    if(score==0&&i<lastLvl)
                        lastLvl = i;
                }
                else
                {
                    if(score==4)
                        unlock2 = true;
                    if((flags &0x70000)==0) {
                        if(score<2) {
                            unlock1 = false;
                        }
                    }
                }
            }

            for(int i=0;i<nodeCount;i++)
            {
                int entry[]=new int[2];
                flags = rawNodeData[(i<<1)+1];
                int score = GameCanvas.levelScores[flags&255];
                if((flags & 0x80000)!=0) {
                    nodeStatus[i]=1;
                }
                boolean isLocked;
                // 0x40000 levels need unlock1 and 0x20000 levels need unlock2. Every other level
                // is locked only when it lies past lastLvl. For example, with lastLvl 2, levels 3
                // and up are locked but level 2 is not.
                if((flags & 0x40000)!=0)
                    isLocked=!unlock1;
                else if((flags & 0x20000)!=0)
                    isLocked=!unlock2;
                else
                    isLocked=(i>lastLvl);
                if(isLocked)
                {
                    nodeLocked[i]=true;
                    nodeStatus[i]+=2;
                }
                else {
                    if(savedStatuses[currentWorld]!=null){
                    int savedStatus = savedStatuses[currentWorld][i];
                    // newLevelOpen is raised when a node that is now unlocked was saved as 2 or 3 at
                    // the last visit.
                    newLevelOpen = newLevelOpen | (savedStatus==2 || savedStatus==3);
                }
                }
                // A scored level always shows its score status, which replaces any lock or flag
                // status set above.
                if(score>0)
                    nodeStatus[i]=4+score-1;
                nodeStatuses.addInts(entry);
            }

            // newIslandOpen is raised when the first overview node saved as 2 now falls below
            // firstLockedIndex.
            if(newLevelOpen&&savedStatuses[0]!=null)
            {
                lastLvl=99;
                for(int i=0;i<4;i++)
                {
                    if(savedStatuses[0][i]==2&&i<lastLvl)
                        lastLvl=i;
                }
                if(firstLockedIndex>lastLvl)
                    newIslandOpen=true;
            }

        }
	 
        // On the first visit the current statuses become the saved ones, so nothing animates.
        if(savedStatuses[currentWorld]==null) 
        {
            savedStatuses[currentWorld]=new int[nodeCount];
            for(int i=0;i<nodeCount;i++) {
                    savedStatuses[currentWorld][i] = nodeStatus[i];
            }
        }
        // Entries start out showing the saved statuses, and applyStatusChange later switches them
        // to the new ones.
        for(int i=0;i<nodeCount;i++) {
            nodeStatuses.getInts(statusOffset+i)[1]=savedStatuses[currentWorld][i];
        }
    }
    
    /**
     * Draws a world's level nodes, with the player on the selected one, and records which node was
     * tapped. Each pass picks the remaining node with the smallest y, so nodes are drawn from top
     * to bottom and lower ones overlap higher ones.
     */
    static void drawNodes() 
    {
	dropTicks++;
	stateTimer++;
        Backdrop.horizonY = (screenHeight>>1) - (screenHeight>>2);
        
	int data[] = Backdrop.worldLevels[currentWorld-1];
	int nodePositions[] =computeNodePositions();
	int nodeOrder=0;
        boolean skipNode[]=new boolean[data.length>>1];
	
	int playerX = screenWidth>>1;
	// The player's y eases between the slide ends and subtracts a sine-scaled lift whose input
	// stops growing at tick 12.
	int playerY = SpriteEffects.easeInterpolate(fromY,targetY,stateTimer,12, 4) - SpriteEffects.sineScale(Math.min(stateTimer, 12), 24, 15);
	
	hoverNode=-1;

        while(nodeOrder < data.length >> 1)
        {
            int id=0;
            int minY=Integer.MAX_VALUE;
            int minX=0;
            
            for(int node=0;node<skipNode.length<<1;node+=2)
            {
                if(skipNode[node>>1])continue;
                
                // Each node falls in from -screenHeight over 12 ticks, lagging 2 ticks per index
                // because node steps by 2. For example, node index 3 starts its fall at dropTicks
                // 6.
                int y = SpriteEffects.easeInterpolate(-screenHeight,nodePositions[node+1],dropTicks-node,12,2);
                // Positions are shifted by the eased slide x so the player's position stays at the
                // screen centre.
                int px = nodePositions[node] - SpriteEffects.easeInterpolate(fromX,targetX,stateTimer, 12, 4) + (screenWidth>>1);
                // raise nodes that sit near the screen edges
                int edgeBand = screenWidth >> 2;
                if(px < edgeBand)
                    y -= (edgeBand - px);
                else if(px>(screenWidth - edgeBand))
                    y -= (px-(screenWidth - edgeBand));

                if(y<minY)
                {minY=y;minX=px;id=node;}
            }
            int nodeIndex=id>>1;
            skipNode[id>>1]=true;
            nodeOrder++;

            int posX=minX,posY=minY;
	     
            // Nodes fully off screen are skipped, but they stay marked so the loop still ends.
            if(posX <= -sprites[173].getWidth() || posX >= screenWidth+sprites[173].getWidth())
                continue;

            boolean hit = GameCanvas.hitTestAndConsume(posX - (sprites[173].getWidth() >> 1), posY - (sprites[173].getHeight() >> 1), (sprites[173].getWidth() >> 1) + posX, (sprites[173].getHeight() >> 1) + posY);
            
            if(hit)
            hoverNode = nodeIndex;
            
            // The base frame comes from the flags, in priority 0x10000, 0x20000, 0x80000 or
            // 0x40000, then 0x1000000. Otherwise it is 0.
            int nodeFrame=0;
            int flags = data[id+1];
            if((flags &0x10000)!=0)
            {
                    nodeFrame=2;
            }
            else if((flags &0x20000)!=0)
            {
                    nodeFrame=3;
            }
            else if (((flags &0x80000)!=0)||((flags &0x40000)!=0))
            {
                    nodeFrame=1;
            }
            else if((flags &0x1000000)!=0)
            {
                nodeFrame=4;
            }
            
            int bounce = 0;
            if(nodeIndex == selectedNode && stateTimer >= 12) {
                bounce = SpriteEffects.sineScale(frameCount, 24, 3);
            }
            int status = nodeStatus[nodeIndex];
            int overlayRise = 0;
            
            int changingNode = (changeStep>>3);

            if(nodeIndex == selectedNode) {
                // On the selected node the overlay rises 4 px per tick after tick 12, capped at
                // the height of player frame 4 minus 10.
                overlayRise = Math.max(0, (stateTimer * 4) - 48);
                overlayRise = Math.min(overlayRise, sprites[108].getFrameHeightAt(4) - 10);
            }

            if(state == 11 || state == 10)
            {
                // While changes animate, a node after the one changing keeps its saved status. The
                // changing node shows its saved status on even phases when that status had the
                // lock bit, and the new one otherwise.
                status = (changingNode == nodeIndex && (changeStep&1)==0 && (savedStatuses[currentWorld][changingNode]&2)!=0) ? savedStatuses[currentWorld][changingNode] : (changingNode < nodeIndex) ? savedStatuses[currentWorld][nodeIndex] : status;
                overlayRise = 0;
            }

            int overlayFrame = 0;

            // Status 0 and 1 have no overlay. Statuses 4..7 use frames 1, 4, 3 and 2, and statuses
            // 2 and 3 use frame 0.
            if(status==0||status==1) { overlayFrame = -1; }

            if (status== 4) { overlayFrame = 1; }
            if (status== 5) { overlayFrame = 4; }
            if(status== 6) { overlayFrame = 3; }
            if(status == 7) { overlayFrame = 2; }


            int nodeY = posY+bounce+sprites[173].getHeight()-sprites[173].getHeight()/6;
            drawShadow(190,posX,posY+bounce,nodeFrame, nodeY, false);
            
            sprites[173].drawPageAt(canvas,posX,posY+bounce,nodeFrame,0);

            // The player is drawn on the selected node only once it has dropped below mid-screen.
            // Its direction is 0 after the slide, and the head frame is used when the node has an
            // overlay.
            if (nodeIndex == selectedNode && posY > screenHeight >> 1)
            {
                int dir = targetX - fromX;
                if(stateTimer>12) dir = 0;
                drawPlayerShadow(playerX, playerY + bounce, dir, overlayFrame != -1, nodeY);
                drawPlayer(playerX, playerY + bounce, dir, overlayFrame != -1);
            }

            if (overlayFrame != -1) {
                drawShadow(189,posX,posY-overlayRise+bounce, overlayFrame, nodeY,false);
                sprites[172].drawPageAt(canvas, posX, posY - overlayRise + bounce, overlayFrame, 0);
            }
            
	}
 }
	 
    /**
     * Sets changeStep to phase 0 of the first node whose status differs from the saved one.
     */
    static boolean hasStatusChanges() {
        for(int i=0;i<nodeCount;i++) {
            if(savedStatuses[currentWorld][i]!= nodeStatus[i]) {
                changeStep=i*8;
                return true;
            }
        }
        return false;
    }
	
    /**
     * Each node takes 8 ticks: even phases show the old status and odd phases the new one, and
     * phase 4 plays a sound picked by whether the old status was 2 or 3. At phase 7 the new status
     * is saved and the animation jumps to the next differing node, or back to state 3 if none is
     * left. For example, node 2 covers changeStep 16..23.
     */
    static void applyStatusChange() {
	int i=changeStep>>3,phase=changeStep&7;
        nodeStatuses.getInts(statusOffset+i)[1]=((phase&1)==0) ? savedStatuses[currentWorld][i] : nodeStatus[i];
	if(phase==4) {
            if(savedStatuses[currentWorld][i]==2||savedStatuses[currentWorld][i]==3)
                GameCanvas.playSfx(16);
            else
                GameCanvas.playSfx(28);
        }
	if(phase==7) {
            savedStatuses[currentWorld][i]=nodeStatus[i];
            i++;
            for(;i<nodeCount;i++) {
                if(savedStatuses[currentWorld][i]!= nodeStatus[i]) {
                    changeStep=i*8;return;
                }
            }
            setState(3);
	}
	changeStep++;
    }
    
    /**
     * Runs one intro frame per paint. Cases set up each segment, the if-chain below draws it, and
     * scriptStep and stepTicks advance at the end.
     */
    private static void runIntroScript()
    {
        switch(scriptStep) 
        {
            case 30:
                stepTicks = 0;
                stepLength = 200;
                break;
            case 230:
                stepTicks = 0;
                stepLength = 30;
                cameraX = targetCameraX;
                // The camera is eased from where it is now down to node 3's level. The segment at
                // 360 reverses this move.
                startCameraY = cameraY;
                targetCameraY = ((screenHeight * 3) / 4) - 8 - MapTables.nodeOffsets[7];
                break;
            case 260:
                stepTicks = 0;
                stepLength = 100;
                break;
            case 360:
                stepTicks = 0;
                effectsDone=false;
                stepLength = 100;
                skipIntro = true;
                for(int i=0;i<MapTables.introResources.length;i++)
                {
                    Backdrop.loadNow(MapTables.introResources[i]);
                }
                break;
            case 460:
                stepTicks = 0;
                stepLength = 1;
                setCameraTarget(screenWidth / 2 - MapTables.nodeOffsets[6], screenHeight * 3 / 4 - 8 - MapTables.nodeOffsets[7], 4);
                cameraX = targetCameraX;
                break;
        }
        // Steps 0..29 ease the camera toward the target set by beginLevelStart. stepLength starts
        // at 30 there.
        if(scriptStep < 30)
        {
            currentWorld = 0;
            cameraY = SpriteEffects.easeInterpolate(startCameraY, targetCameraY, stepTicks, stepLength, 4);
        }
        else if(scriptStep < 230)
        {
            int x = SpriteEffects.easeInterpolate(-sprites[195].getWidth(), screenWidth + sprites[195].getWidth() + sprites[196].getWidth(), stepTicks, stepLength, 1);
            // After the first quarter of the segment, x gains 2 px per extra tick. For example,
            // with stepLength 200 the quarter is 50, and tick 80 adds 60 px.
            int quarter = stepLength >> 2, pastQuarter = stepTicks - quarter;
            if(pastQuarter > 0)x += pastQuarter * 2;
            int y = cameraY + SpriteEffects.sineScale(stepTicks,60,10);
            sprites[195].drawPage(canvas, x, y, 0);
            sprites[196].drawPageAt(canvas, x, y, scriptStep % 2, 8);
            if(stepTicks > quarter)
            {
                sprites[205].drawPageAt(canvas,x,y,0,0);
            }
        }
        else if(scriptStep < 260)
        {
            cameraY = SpriteEffects.easeInterpolate(startCameraY, targetCameraY, stepTicks, stepLength, 1);
        }
        else if(scriptStep < 360)
        {
            // Sprite 197 drops from above the screen to the camera line, cycling through 4 frames
            // every two steps.
            int y = SpriteEffects.easeInterpolate(-sprites[197].getHeight(), cameraY, stepTicks, stepLength, 2);
            sprites[197].drawPageAt(canvas, cameraX, y - markerOffset - sprites[197].getHeight(), (scriptStep >> 1) % 4, 0);
        }
        else if(scriptStep <460)
        {
            // The first 10 steps of this segment are a white flash.
            if(scriptStep < 370)
            {
                canvas.setColor(0xFFFFFF);
                canvas.fillRect(0,0,screenWidth,screenHeight);
            }
            cameraY = SpriteEffects.easeInterpolate(targetCameraY, startCameraY, stepTicks, stepLength, 1);
        }
        
        if(scriptStep<360)
            SpriteEffects.spawnSprite(28,SpriteEffects.randomInt(screenWidth >> 4) << 7,-markerOffset << 8,0,0);
        fonts[3].drawOffsetBytes(canvas,titleBytes,centerX, 16, 17, MenuScreen.waveTable, blinkTimer, 24);
        // The message is shown only after step 460, centred in the space below the title and above
        // the bottom 31 px.
        if(scriptStep > 460) 
        {
            int lineHeight = fonts[0].getHeight(), totalHeight = previousLabel.size() * lineHeight;
            int top = (screenHeight - 31 - (fonts[3].getHeight() + 16) - totalHeight) >> 1;
            top += (fonts[3].getHeight() + 16);
            for(int i=0;i<previousLabel.size();i++) 
            {
                fonts[0].drawOffsetBytes(canvas,previousLabel.getBytes(i),centerX, top, 17,null,0,0);
                top+=lineHeight;
            }
        }
        scriptStep++;
        stepTicks++;
    }
    
    
/**
 * Gives the marker sprite id for each view. World 1, and any value not listed, uses 167.
 */
private static int getMarkerSprite() {
    int sprite = 167;
    if (currentWorld == 3) {
        sprite = 170;
    } else if (currentWorld == 2) {
        sprite = 168;
    } else if (currentWorld == 4) {
        sprite = 169;
    } else if (currentWorld == 0) {
        sprite = 166;
    }
    return sprite;
}
     /**
      * Starts a new pan from wherever the camera is now, restarting stateTimer at 0.
      */
     static void setCameraTarget(int x,int y,int mode) {
        startCameraX=cameraX;startCameraY=cameraY;
        stateTimer=0;
        
        targetCameraX=x;targetCameraY=y;easeMode=mode;
   }
    
    
    /**
     * The overview draws the marker, player, unlock effect, particles, label and the arrows for
     * open neighbours. A world draws its marker, and in states 3 and 11 the nodes, particles,
     * label and left and right arrows. An open dialog is drawn on top of both.
     */
    static void drawMap()
    {
        MenuScreen.animate();
        
        if(currentWorld==0)
        {
            // Nothing in the overview is drawn until its marker sprite is loaded.
            if(sprites[166]==null) return;
            int overviewX = cameraX, overviewY = cameraY + markerOffset;
            
            // The horizon follows cameraY/6 below mid-screen but never drops below the marker
            // line.
            Backdrop.horizonY = (screenHeight >> 1) + (cameraY / 6);
            if(Backdrop.horizonY > overviewY)Backdrop.horizonY = overviewY;
            
            int halfHeight = sprites[166].getHeight() >> 1, halfWidth = sprites[166].getWidth() >> 1;
            // Before the flash at tick 40, the marker shakes by up to 2 px across and 5 px down
            // and up, and sparks spawn.
            if(effectTick>0&&effectTick < fadeStart &&stateTimer>=12 && !skipIntro) {
                overviewX += SpriteEffects.randomRange(-2,2);
                overviewY += SpriteEffects.randomRange(-5,5);
                SpriteEffects.spawnSprite(28,SpriteEffects.randomInt(screenWidth >> 4) << 7,-markerOffset << 8,0,0);
            }
            sprites[166].drawPage(canvas,overviewX,overviewY,3);
            
            // The player is drawn only in state 3, and faces forward once the camera reaches its
            // target.
            if(state==3) {
                int dir=moveDir;
                if(cameraX==targetCameraX)dir=0;
                drawPlayer(centerX,(screenHeight>>2)*3,dir,false);
            }
            
            if (stateTimer >= 12 && !skipIntro)
                drawUnlockEffect(overviewX,overviewY,halfHeight);

            if(!skipIntro) {
                canvas.setClip(0,0,screenWidth,screenHeight);
                SpriteEffects.render(canvas, -cameraX, -cameraY);
            }
            
            if(effectsDone) {
                if(SpriteEffects.randomInt(75) == 1 && effectTick == 0) {
                    // Spawn positions are passed shifted left by 7. screenWidth<<6 therefore
                    // places the sprite at half the screen width in those units.
                    SpriteEffects.spawnSprite(26,screenWidth << 6,halfHeight+markerOffset+SpriteEffects.randomInt(screenHeight >> 3) << 7,0,0);
                }
            } else if(effectTick == 0) {
                if(skipIntro)
                {
                    if(SpriteEffects.randomInt(8) == 1) {
                        SpriteEffects.spawnSprite(SpriteEffects.randomRange(11,14),SpriteEffects.randomInt(screenWidth) << 7,(-cameraY << 7) + (SpriteEffects.randomRange(0,screenHeight / 3) << 7),0,0);
                    }
                }
                else
                {

                if(SpriteEffects.randomInt(50) == 1 && effectTick == 0) {
                    SpriteEffects.spawnSprite(23,SpriteEffects.randomInt(halfWidth) << 7,halfHeight+markerOffset+SpriteEffects.randomInt(screenHeight >> 3) << 7,0,0);
                }

                if(SpriteEffects.randomInt(30) == 1) {
                    SpriteEffects.spawnSprite(28,SpriteEffects.randomInt(screenWidth >> 4) << 7,-markerOffset << 8,0,0);
                }
                }
            }
            
            if(effectTick==0&&(state==3||state==11))
            {
                drawNodeLabels();
            }
            
            if (effectTick == 0) 
            {
                    if (state == 3 || state == 11)
                    {
                            boolean unlocked3=true;
                            boolean unlocked2=true;
                            boolean unlocked0=true;
                            boolean unlocked1 = true;

                            // An arrow is hidden for the selected node and for locked nodes,
                            // except node 0, which has no lock check. In state 11, nodes whose
                            // saved status still has the lock bit also hide their arrows.
                            if(selectedNode==3||nodeLocked[3]) unlocked3=false;
                            if(selectedNode==2||nodeLocked[2]) unlocked2=false;
                            if(selectedNode==0) unlocked0=false;
                            if(selectedNode==1||nodeLocked[1]) unlocked1=false;

                            if(state==11){
                                    if((savedStatuses[0][1]&2)!=0) unlocked1 = false;
                                    if((savedStatuses[0][2]&2)!=0) unlocked2 = false;
                                    if((savedStatuses[0][3]&2)!=0) unlocked3 = false;
                            }
                            // The arguments follow the up, down, left, right order, so node 3 is
                            // up, node 2 down, node 0 left and node 1 right.
                            drawArrows(unlocked3,unlocked2,unlocked0,unlocked1);
			}
            }
        }
        else
        {   
            int markerSprite = getMarkerSprite();
            if (sprites[markerSprite] != null)
                sprites[markerSprite].drawPage(canvas,screenWidth>>1,cameraY+markerOffset-markerHalfHeight,3);
            
            if(state==3||state==11) {
			
                drawNodes();
				
                SpriteEffects.render(canvas,cameraX,cameraY);

                if(state==3||state==11) {
                    drawNodeLabels();
                }
				
                // Left is offered unless the first level is selected, and right unless the last
                // is.
                drawArrows(false,false,selectedNode>0,selectedNode<nodeCount-1);
            }
        }
		 
        if(dialogOpen)MenuScreen.paintPanel();
     }
    
    /**
     * Lays out one x,y pair per level. x starts at one node sprite width and steps screenWidth/5
     * in 8.8 fixed point, and y is the same for every node. For example, width 240 and sprite
     * width 32 give x values 32, 80, 128, and so on.
     */
    private static int[] computeNodePositions() 
    {
        int i;
        int positions[] = new int[Backdrop.worldLevels[currentWorld - 1].length];
        int step = (screenWidth << 8) / 5;

        int x = sprites[173].getWidth() << 8;

        for (i = 0; i < positions.length; i+=2) 
        {
            positions[i] = x >> 8;
            positions[i + 1] = screenHeight - 46 - sprites[173].getHeight();
            x += step;
        }

        return positions;
    }

}
