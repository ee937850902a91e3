/*
 * Draws one frame of the game world and its overlays with MIDP Graphics, and moves the camera that
 * everything is drawn against. loadStateSprites builds or frees the Dialog objects needed for each
 * numbered loading step, and initScreen caches the screen size. tick and updateCamera ease the
 * camera toward a follow target or fly it through the intro waypoints. render then paints the
 * frame layer by layer, reading most of its input from GameCore statics. World positions carry 8
 * fractional bits and are scaled by 45/128 before cameraX/cameraY are subtracted, so world 256
 * lands 90 pixels from the camera origin.
 */
import javax.microedition.lcdui.Graphics;

public final class GameView 
{
    /**
     * Scratch builder for the campaign subtitle. render appends to it, draws the result and
     * empties it again in the same frame, so it is empty between frames. initScreen creates it
     * only once.
     */
    private static StringBuffer textBuffer;

    /**
     * Index into palette for the sky gradient. It starts at -1, and render indexes palette with
     * it, so render needs it set to 0..5 first. Within this code only campaign mode (1) and boss
     * mode (5) set it; boss mode wins when both hold because it is checked second.
     */
    public static int paletteIndex = -1;

    /**
     * Six colors packed as 0xRRGGBB. The sky gradient in render blends toward the entry chosen by
     * paletteIndex, and renderScreen always uses entry 3 for its ground.
     */
    private static final int[] palette = {14803887, 14609028, 10740812, 10740812, 16448254, 14803887};

    /**
     * Optional list scanned by render for flagged entities of type 98 and 99. Null skips that pass
     * entirely, and release sets it back to null.
     */
    public static Entity[] entities;
    /**
     * Cached by initScreen from Device. Layout, culling and camera clamping read these, so they
     * must be set before the first tick or render.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Text fetched in loading step 21. textLines holds it wrapped to the device width minus one
     * pixel, and render prints those lines in state 2 after 1500 time units outside campaign mode.
     */
    private static String currentText;
    private static String[] textLines;

    private static Dialog enemySprite;
    private static Dialog pickupSprite;
    private static Dialog playerSprite;
    private static Dialog particleSprite;
    private static Dialog hudSprite;
    private static Dialog timeBarSprite;
    private static Dialog borderSprite;
    /**
     * Fill color for everything outside the world rectangle, used by renderWorldBounds before it
     * lays the edge tiles.
     */
    private static int borderColor = 7427110;
    private static Dialog scoreDigits;
    private static Dialog timerDigits;
    /**
     * Remaining shake time, counted down by tick in the same units as delta and floored at 0.
     * While it is positive renderGui bounces one HUD digit; shakeTick and flashTick rate-limit the
     * bounce and the score nudge to once per 50 units and rest at -1.
     */
    public static int shakeTimer;
    private static int shakeTick;
    private static int flashTick;
    private static Dialog bodySprite;
    /**
     * Screen position of the body's second part, recomputed on every renderPlayer call from the
     * body anchor, speed and heading.
     */
    private static int crosshairX;
    private static int crosshairY;
    private static Dialog tileMapSprite;
    private static Dialog enemyIcon;
    private static Dialog turretSprite;
    private static Dialog projectileSprite;
    private static Dialog indicatorSprite;
    private static Dialog smokeSprite;
    private static Dialog aimSprite;
    public static Dialog trackSprite;
    private static Dialog healthBarSprite;
    private static Dialog ammoBarSprite;
    private static Dialog crateSprite;
    private static Dialog mineSprite;
    private static Dialog flagSprite;
    private static Dialog wreckSprite;
    private static Dialog sparkSprite;
    private static Dialog pipeSprite;
    private static Dialog pipeTopSprite;
    private static Dialog wallBaseSprite;
    private static Dialog wallTopSprite;
    private static Dialog wallCapSprite;
    private static Dialog wallEndSprite;
    private static Dialog sparkBurst;
    private static Dialog smokeBurst;
    private static Dialog fireSprite;
    private static Dialog treadSprite;
    private static Dialog hullSprite;
    private static Dialog turretTopSprite;
    private static Dialog debrisSprite;
    /**
     * Camera goal with 8 fractional bits, set by setTarget and setCameraCenter. updateCamera eases
     * scrollX/scrollY toward it.
     */
    private static int targetX;
    private static int targetY;
    /**
     * Top-left of the view in scaled pixels; every draw subtracts it. It can be negative, down to
     * minus the padding, when the view shows space before the world.
     */
    public static int cameraX;
    private static int cameraY;
    /**
     * Current camera position with 8 fractional bits; cameraX/cameraY are these shifted right by 8
     * while following.
     */
    private static int scrollX;
    private static int scrollY;
    /**
     * While positive, updateCamera and renderWorldBounds add -1..1 random jitter. setRecoil sets
     * it and updateCamera counts it down by delta.
     */
    private static int recoilTimer;
    /**
     * True while the camera flies through the waypoints instead of following targetX/targetY.
     */
    public static boolean introActive;
    /**
     * Delay before the first intro segment, counted down by delta; the letterbox bars grow from 0
     * to 15 pixels during it.
     */
    private static int introTimer;
    /**
     * Time spent in the current waypoint segment. segmentEnd is that segment's travel time plus
     * its hold, and segmentIndex is the slot being flown to.
     */
    private static int segmentTime;
    private static int segmentEnd;
    private static int segmentIndex;
    /**
     * Scroll position saved by startIntro, with 8 fractional bits. The flight starts there, ends
     * there, and resetWaypoints restores the camera to it.
     */
    private static int startCamX;
    private static int startCamY;
    /**
     * Number of filled waypoint slots. An intro with zero waypoints never advances.
     */
    private static int waypointCount;
    /**
     * One bit per segment index, set once the camera has finished travelling to that waypoint;
     * startIntro clears it.
     */
    private static int visitedMask;
    /**
     * Up to 15 entities visited in insertion order. The first empty slot after them marks the
     * return flight to the start.
     */
    private static Entity[] waypoints = new Entity[15];
    private static int cycleLength = 64;

    /**
     * One entry per limb index 0-4. renderLimb keeps only the low 16 bits as the sequence number,
     * so 65539 selects sequence 3 and 65538 sequence 2, the same as the plain entries 3 and 2.
     */
    private static final int[] layerFlags = {4, 3, 65539, 2, 65538};

    static
    {
        System.currentTimeMillis();
    }

    /**
     * Must run before tick, render or updateCamera, since all of them lay out and clamp against
     * screenWidth/screenHeight. Calling it again refreshes the size but keeps the existing
     * textBuffer.
     */
    public static final void initScreen()
    {
        screenWidth = Device.getWidth();
        screenHeight = Device.getHeight();
        if (textBuffer == null)
            textBuffer = new StringBuffer();
    }
    
    /**
     * Picks the sky color from the current mode. When neither campaign nor boss mode is set,
     * paletteIndex keeps whatever value it already had.
     */
    public static final void updatePalette()
    {
        if (GameCore.campaignMode)
            paletteIndex = 1;
        if (GameCore.bossMode)
            paletteIndex = 5;
    }
    
    /**
     * Called with successive loading-step numbers; each case builds the Dialogs one part of the
     * game needs. Cases guarded by a null check keep an existing Dialog across calls, while
     * unguarded assignments replace the field with a new Dialog on every call. Steps with no case
     * (2, 4-6, 8, 10, 14-16 and above 22) do nothing. Mode-dependent steps 17-19 free their sets
     * when the mode is off, so the fields read null.
     */
    public static final void loadStateSprites(int state)
    {    	
        switch (state)
        {
            case 0:
                if (aimSprite == null)
                    aimSprite = createSprite(262164);
                break;

            case 1:
                // Same palette choice as updatePalette, repeated so that this loading step sets
                // the sky color on its own.
                if (GameCore.campaignMode)
                    paletteIndex = 1;
                if (GameCore.bossMode)
                    paletteIndex = 5;
                // releaseSprite always returns null, so the null check that follows always
                // rebuilds the tile Dialog and each visit to step 1 reloads its frames.
                tileMapSprite = releaseSprite(tileMapSprite);
                if (tileMapSprite == null)
                    tileMapSprite = createSprite(262156);
                if (pickupSprite == null)
                    pickupSprite = createSprite(262155);
                break;

            case 3:
                if (enemySprite == null)
                    enemySprite = createSprite(262186);
                break;

            case 7:
                // Built from five frame ids in one Dialog. renderPlayer draws it with sequences 0
                // and 1, and renderLimb with the sequences taken from layerFlags.
                if (bodySprite == null)
                    bodySprite = createSprite(new int[] {262191, 262170, 262204, 262204, 262203});
                if (enemyIcon == null)
                    enemyIcon = createSprite(262162);
                turretSprite = createSprite(262160);
                projectileSprite = createSprite(262176);
                break;

            case 9:
                particleSprite = createSprite(262172);
                hudSprite = createSprite(262161);
                timeBarSprite = createSprite(262202);
                break;

            case 11:
                if (scoreDigits == null)
                    scoreDigits = createSprite(262189);
                timerDigits = createSprite(262178);
                borderSprite = createSprite(262165);
                break;

            case 12:
                if (playerSprite == null)
                {
                    // tick animates this Dialog every frame without a null check, so step 12 must
                    // have run before the first tick. resetLevel reapplies the same sequence.
                    playerSprite = createSprite(262158);
                    playerSprite.setSequence(0, 1, false);
                }
                break;

            case 13:
                if (indicatorSprite == null)
                    indicatorSprite = createSprite(262168);
                break;

            case 17:
                // The arena set exists only while GameCore.arenaObject is set. renderEntities case
                // 67 and the flag drawing in case 1 use these Dialogs without null checks.
                if (GameCore.arenaObject != null)
                {
                    crateSprite = createSprite(new int[] {262157});
                    mineSprite = createSprite(new int[] {262182});
                    flagSprite = createSprite(new int[] {262190});
                    wreckSprite = createSprite(new int[] {262188});
                    sparkSprite = createSprite(new int[] {262192});
                }
                else 
                {
                    crateSprite = releaseSprite(crateSprite);
                    mineSprite = releaseSprite(mineSprite);
                    flagSprite = releaseSprite(flagSprite);
                    wreckSprite = releaseSprite(wreckSprite);
                    sparkSprite = releaseSprite(sparkSprite);
                }
                break;

            case 18:
                // Pipe sprites follow GameCore.hasPlatform and wall sprites follow
                // GameCore.bossActive; each set is built or freed as a whole so the fields match
                // the mode.
                if (GameCore.hasPlatform)
                {
                    pipeSprite = createSprite(new int[] {262163, 262180});
                    pipeTopSprite = createSprite(new int[] {262179, 262174});
                }
                else 
                {
                    pipeSprite = releaseSprite(pipeSprite);
                    pipeTopSprite = releaseSprite(pipeTopSprite);
                }

                if (GameCore.bossActive)
                {
                    wallBaseSprite = createSprite(262181);
                    wallTopSprite = createSprite(262183);
                    wallCapSprite = createSprite(262175);
                    wallEndSprite = createSprite(262166);
                }
                else 
                {
                    wallBaseSprite = releaseSprite(wallBaseSprite);
                    wallTopSprite = releaseSprite(wallTopSprite);
                    wallCapSprite = releaseSprite(wallCapSprite);
                    wallEndSprite = releaseSprite(wallEndSprite);
                }
                break;

            case 19:
                // The boss-mode set includes fireSprite. Outside boss mode every one of these is
                // freed.
                if (GameCore.bossMode)
                {
                    fireSprite = createSprite(262169);
                    sparkBurst = createSprite(262199);
                    smokeBurst = createSprite(262198);
                    turretTopSprite = createSprite(262167);
                    debrisSprite = createSprite(262187);
                    hullSprite = createSprite(262171);
                    treadSprite = createSprite(262184);
                }
                else 
                {
                    sparkBurst = releaseSprite(sparkBurst);
                    smokeBurst = releaseSprite(smokeBurst);
                    turretTopSprite = releaseSprite(turretTopSprite);
                    debrisSprite = releaseSprite(debrisSprite);
                    hullSprite = releaseSprite(hullSprite);
                    treadSprite = releaseSprite(treadSprite);
                    fireSprite = releaseSprite(fireSprite);
                    // fireSprite is rebuilt only when guards exist, and renderFlames skips drawing
                    // while it is null.
                    if (GameCore.hasGuards)
                        fireSprite = createSprite(262169);
                    else
                        fireSprite = releaseSprite(fireSprite);
                }
                break;

            case 20:
                // smokeSprite and trackSprite are kept once built; release frees both.
                if (smokeSprite == null)
                    smokeSprite = createSprite(262177);
                if (trackSprite == null)
                    trackSprite = createSprite(262173);
                break;

            case 21:
                // Text that is wider than the device width minus one pixel is wrapped by
                // Form.wrapText. Text that already fits becomes a one-element array, so render's
                // line loop works the same either way.
                currentText = Device.getText(76);
                if (GameCore.screen.stringWidth(currentText) > Device.getWidth() - 1)
                    textLines = Form.wrapText(currentText, GameCore.screen, Device.getWidth() - 1);
                else 
                {
                    textLines = new String[1];
                    textLines[0] = currentText; 
                }
                break;

            case 22:
                // The health bar is kept across calls, while the ammo bar Dialog is rebuilt on
                // each visit to step 22.
                if (healthBarSprite == null)
                    healthBarSprite = createSprite(262159);
                ammoBarSprite = createSprite(262185);
                break;

            default:
                break;
        }
    }

    /**
     * Wraps a single frame id in an array so that both overloads build through the same path.
     */
    private static Dialog createSprite(int frameId)
    {
        return createSprite(new int[] {frameId});
    }

    /**
     * Each sprite in this class is built here from the frames Config.loadFrames returns for the
     * given ids.
     */
    private static Dialog createSprite(int[] frameIds)
    {
        return new Dialog(Config.loadFrames(frameIds), true);
    }

    /**
     * Returns null so callers can free and clear a field in one assignment, as in x =
     * releaseSprite(x). A null argument is skipped.
     */
    private static Dialog releaseSprite(Dialog sprite)
    {
        if (sprite != null)
            sprite.release();
        return null;
    }

    /**
     * Clears the shake and drops the intro waypoints. updateCamera(0) then moves nothing, but it
     * recomputes cameraX/cameraY from scrollX/scrollY and applies the bounds clamp. playerSprite's
     * sequence is reset only if step 12 has loaded it.
     */
    public static final void resetLevel()
    {
        shakeTimer = 0;
        resetWaypoints();
        updateCamera(0);
        if (playerSprite != null)
            playerSprite.setSequence(0, 1, false);
    }
    
    /**
     * Advances view state by delta. It sets the follow target ahead of the player, counts down the
     * shake timers, animates playerSprite and moves the camera, in that order, so the camera eases
     * toward this frame's target.
     */
    public static final void tick(int delta)
    {
        // Look-ahead from velocity: >> 8 drops the fraction and << 2 multiplies by 4. A velocity
        // of 0x300 (3.0) gives 12 pixels ahead.
        int viewLookX = GameCore.velocityX >> 8 << 2;
        int viewLookY = GameCore.velocityY >> 8 << 2;
        
        // The look-ahead may use at most 3/8 of the screen on each axis. On a 240-pixel-wide
        // screen that is 90 pixels.
        int maxLookAway = screenWidth * 3 / 8;
        int maxLookAwayY = screenHeight * 3 / 8;
        // Clamp the look-away offsets
        if (viewLookX > maxLookAway) 
            viewLookX = maxLookAway;
        if (viewLookX < -maxLookAway) 
            viewLookX = -maxLookAway;
        if (viewLookY > maxLookAwayY) 
            viewLookY = maxLookAwayY;
        if (viewLookY < -maxLookAwayY) 
            viewLookY = -maxLookAwayY;

        // States 1 and 3 are skipped here because render's start-marker block may aim the camera
        // at the start position in those states instead.
        if (GameCore.gameState != 1 && GameCore.gameState != 3)
        {
            // With the arena object present, player flag 1024 set and playerState 1, the view
            // leads a further quarter screen to the right.
            if (GameCore.arenaObject != null && GameCore.playerObject.isFlagSet(1024) && GameCore.playerState == 1)
                viewLookX += screenWidth / 4;
            // The player's whole-pixel position plus look-ahead is scaled by 45/128 and centred.
            // For example, playerX >> 8 = 256 with no look-ahead gives 90, and setTarget then
            // subtracts half the screen width.
            setTarget(((GameCore.playerX >> 8) + viewLookX) * 45 >> 7,
                    ((GameCore.playerY >> 8) + viewLookY) * 45 >> 7,
                    screenWidth >> 1,
                    screenHeight >> 1);
        }
        
        // shakeTimer floors at 0. The tick timers floor at -1, which renderGui treats as ready to
        // bounce again.
        shakeTimer = Math.max(shakeTimer - delta, 0);
        shakeTick = Math.max(shakeTick - delta, -1);
        flashTick = Math.max(flashTick - delta, -1);

        // playerSprite must already exist from loading step 12, because there is no null check
        // here.
        playerSprite.animate(delta);
        updateCamera(delta);
    }

    /**
     * Draw order matters: background, boss layer, flag-2 entities, tiles, limb 0, world
     * border, remaining entities, start marker, player body, icons, guard flames, HUD, state
     * overlays, iris fade, then end-of-level text.
     */
    public static final void render(Graphics graphics, int keyCode)
    {
        // Starts from the full-screen clip so a clip left narrowed elsewhere does not crop this
        // frame.
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // While GameCore.needsRedraw is set, nothing is drawn this frame unless the boss is
        // active.
        if (GameCore.needsRedraw && !GameCore.bossActive)
            return;

        if (GameCore.guardA == null || GameCore.bossMode)
        {
            // Sky gradient that darkens toward the palette color with depth
            int top = 0, bottom;
            // paletteIndex must already be 0..5 here, set by updatePalette or loading step 1.
            int backgroundColor = palette[paletteIndex];
            // Scaled level height. It must be non-zero, because each channel blend below divides
            // by it.
            int pixelHeight = (GameCore.pixelHeight * 45) >> 7;

            // The blend positions are the visible vertical span of the level, with the top clamped
            // to 0 and the bottom clamped to the level height.
            int startY = cameraY < 0 ? 0 : cameraY;
            int endY = startY + screenHeight;
            if (endY > pixelHeight) endY = pixelHeight;

            int lr = (backgroundColor >> 16) & 0xFF;
            int lg = (backgroundColor >> 8) & 0xFF;
            int lb = backgroundColor & 0xFF;

            // Each channel blends linearly from 0xA2E1FB at the level top toward the palette color
            // at its bottom. For a palette red of 0x22 with startY halfway down, red becomes 0xA2
            // + (0x22 - 0xA2) / 2 = 0x62.
            int lr2 = 0xA2 + ((lr - 0xA2)) * startY / pixelHeight;
            int lg2 = 0xE1 + ((lg - 0xE1)) * startY / pixelHeight;
            int lb2 = 0xFB + ((lb - 0xFB)) * startY / pixelHeight;

            // The masks keep each channel in 0..255 before packing into 0xRRGGBB.
            top = (lr2 & 0xFF) << 16 | (lg2 & 0xFF) << 8 | (lb2 & 0xFF);

            lr2 = 0xA2 + ((lr - 0xA2)) * endY / pixelHeight;
            lg2 = 0xE1 + ((lg - 0xE1)) * endY / pixelHeight;
            lb2 = 0xFB + ((lb - 0xFB)) * endY / pixelHeight;

            bottom = (lr2 & 0xFF) << 16 | (lg2 & 0xFF) << 8 | (lb2 & 0xFF);

            // The whole screen gets a 5-pixel-banded gradient between the colors at the top and
            // bottom of the visible span, so the sky darkens as the camera moves down.
            fillGradient(graphics, 0, 0, screenWidth, 
                    screenHeight, top, bottom, 5);
        }
        else
        {
            graphics.setColor(0x1A1715);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }

        if (GameCore.guardA != null)
        {
            int centerX = screenWidth >> 1;
            int centerY = screenHeight >> 1;

            int horizonX, horizonY;

            if (GameCore.bossMode)
            {
                // In boss mode the anchor is the scaled, camera-relative base position. It jitters
                // by -1..1 on each axis while ringTimer runs.
                horizonX = (GameCore.baseX * 45 >> 7) - cameraX;
                horizonY = (GameCore.baseY * 45 >> 7) - cameraY;

                if (GameCore.ringTimer > 0)
                {
                    horizonX += (MathUtil.nextRandomScaled(3)) - 1;
                    horizonY += (MathUtil.nextRandomScaled(3)) - 1;
                }
            }
            else
            {
                int hw = centerX / 2;
                int hh = centerY / 2;

                int halfHw = GameCore.pixelWidth * 45 >> 7 >> 1;
                int halfHh = GameCore.pixelHeight * 45 >> 7 >> 1;

                int dx = ((GameCore.playerX >> 8) * 45 >> 7) - halfHw;
                int dy = ((GameCore.playerY >> 8) * 45 >> 7) - halfHh;

                horizonX = centerX - hw * dx / halfHw;
                horizonY = centerY - hh * dy / halfHh;
            }

            if (GameCore.bossMode)
            {
                if (hullSprite != null)
                    hullSprite.draw(graphics, horizonX, horizonY);

                if (treadSprite != null)
                    treadSprite.draw(graphics, horizonX, horizonY);

                // Track points 0 and 1 of hullSprite give the two turret offsets, values 1 and 2
                // being x and y. In the last 750 units before the next alarm each turret shakes
                // horizontally by -1..1.
                int turretOffX = hullSprite != null ? MathUtil.getTrackValue(hullSprite, 0, 1) : 0;
                int turretOffY = hullSprite != null ? MathUtil.getTrackValue(hullSprite, 0, 2) : 0;

                if (GameCore.nextAlarm < 750)
                    turretOffX += (MathUtil.nextRandomScaled(3)) - 1;

                if (turretTopSprite != null)
                    turretTopSprite.draw(graphics, horizonX + turretOffX, horizonY + turretOffY);

                turretOffX = hullSprite != null ? MathUtil.getTrackValue(hullSprite, 1, 1) : 0;
                turretOffY = hullSprite != null ? MathUtil.getTrackValue(hullSprite, 1, 2) : 0;

                if (GameCore.nextAlarm < 750)
                    turretOffX += (MathUtil.nextRandomScaled(3)) - 1;

                if (turretTopSprite != null)
                    turretTopSprite.draw(graphics, horizonX + turretOffX, horizonY + turretOffY);

                // Once the alarm countdown goes negative, bursts spawn from the two turret points
                // in turn (i & 1). The countdown then restarts at 2500 plus
                // nextRandomScaled(5000).
                if (GameCore.bossMode && hullSprite != null && GameCore.nextAlarm < 0)
                {
                    GameCore.alarmCount++;

                    // Every third alarm spawns 4 bursts instead of 2: with alarmCount 3 this is 2
                    // + (1 << 1) = 4.
                    int alarmBurstCount = 2 + ((GameCore.alarmCount % 3 == 0 ? 1 : 0) << 1);

                    for (int i = 0; i < alarmBurstCount; i++)
                    {
                        turretOffX = MathUtil.getTrackValue(hullSprite, i & 1, 1);
                        turretOffY = MathUtil.getTrackValue(hullSprite, i & 1, 2);

                        // cameraX/cameraY are added back so the spawn point is in scaled world
                        // space rather than screen space.
                        GameCore.spawnAtArea(horizonX + turretOffX + cameraX, 
                                horizonY + turretOffY + cameraY, 
                                -2 + MathUtil.nextRandom() % 4, 
                                5 + MathUtil.nextRandom() % 2);
                    }

                    GameCore.nextAlarm = 2500 + MathUtil.nextRandomScaled(5000);
                }

                int count = EntityPool.getCount();
                Entity[] list = EntityPool.getPool();

                // Type-1 entities with both flags 8192 and 16384 get the projectile Dialog drawn
                // over the boss scenery and behind the tiles.
                for (int i = 0; i < count; i++)
                {
                    if (list[i].type == 1 && list[i].isFlagSet(8192) && list[i].isFlagSet(16384))
                    {
                        int x = ((list[i].x >> 8) * 45 >> 7) - cameraX;
                        int y = ((list[i].y >> 8) * 45 >> 7) - cameraY;
                        projectileSprite.draw(graphics, x, y);
                    }
                }
            }
        }

        // Entities with flag 2 are drawn in this earlier pass, behind the tiles, and only while
        // EntityPool.dirty is set. The later pass draws the rest every frame.
        if (EntityPool.dirty)
            renderEntities(graphics, true);

        // Tile map, 12 pixels per tile
        int startCol = cameraX / 12;
        int startRow = cameraY / 12;
        // Two extra columns and rows cover the partial tiles at both edges when the camera is not
        // tile-aligned. For cameraX 30 the loop starts at column 2 with offsetX -6. A negative
        // camera truncates toward zero, giving a positive offset.
        int endCol = startCol + (screenWidth / 12) + 2;
        int endRow = startRow + (screenHeight / 12) + 2;
        int offsetX = startCol * 12 - cameraX;
        int oy = startRow * 12 - cameraY;
        int ox = 0;

        for (int row = startRow; row < endRow; row++)
        {
            int index = row * GameCore.mapWidth + startCol;

            for (int col = startCol; col < endCol; col++)
            {
                byte tile;
                // The bounds test drops indices outside the map. Tile 0 is empty and values 5-13
                // are not drawn by this loop; any other positive value selects frame tile - 1.
                if (index >= 0 && index < GameCore.tileMap.length && (tile = GameCore.tileMap[index]) > 0 && (tile < 5 || tile > 13))
                {
                    tileMapSprite.setFrame(tile - 1);
                    tileMapSprite.draw(graphics, ox + offsetX, oy);
                }

                ox += 12;
                index++;
            }

            oy += 12;
            ox = 0;
        }

        // With playerState 1, limb 0 goes below the border. Otherwise renderPlayer draws
        // it later.
        if (GameCore.playerState == 1)
            renderLimb(graphics, 0);

        // The world border is drawn outside campaign mode while objective bit 4 is clear. When
        // guards exist the side strips are left out here and drawn after the flames instead.
        if (!GameCore.campaignMode && (GameCore.objectiveFlags & 4) == 0)
        {
            boolean drawSides = true;

            if (GameCore.guardA != null)
                drawSides = false;

            // Right and bottom world edges in screen coordinates. The left and top edges are
            // passed as cameraX/cameraY, which are negative when the view shows space before the
            // world starts.
            int worldXEnd = (GameCore.pixelWidth * 45 >> 7) - cameraX;
            int worldYEnd = (GameCore.pixelHeight * 45 >> 7) - cameraY;

            renderWorldBounds(graphics, cameraX, cameraY, worldXEnd, worldYEnd, true, drawSides);
        }

        renderEntities(graphics, false);

        // The start marker and its decorations appear only in plain play: not boss-active, not
        // boss mode, not campaign, and objective bit 4 clear.
        if (!GameCore.bossActive && !GameCore.bossMode && !GameCore.campaignMode && (GameCore.objectiveFlags & 4) == 0)
        {
            int startX = GameCore.startX * 45 >> 7;
            int startY = GameCore.startY * 45 >> 7;
            int markerX = startX - cameraX;
            int markerY = startY - cameraY;

            // wx drives how far the pickup particles have spread. State 1 forces it to 10000,
            // which the clamp below turns into 500, so the particles sit at full spread.
            int wx = GameCore.stateTime;

            if (GameCore.gameState == 1)
                wx = 10000;

            boolean focused = false;
            int bobX = 0;
            int bobY = 0;

            // In states 3 and 1 the camera is steered to the start marker. A one-off recoil of 100
            // fires the first time, guarded by showHint so it does not repeat.
            if (GameCore.gameState == 3 || GameCore.gameState == 1)
            {
                setTarget(startX, startY, screenWidth >> 1, screenHeight >> 1);

                focused = true;
                if (wx > 0 && !GameCore.showHint) 
                {
                    setRecoil(100);
                    GameCore.showHint = true;
                }
            }

            trackSprite.setFrame(0);
            trackSprite.draw(graphics, markerX, markerY);

            if ((GameCore.gameState == 3 || GameCore.gameState == 1) && GameCore.pickupCount > 0 && wx > 0)
            {
                aimSprite.setFrame(0);

                int x = MathUtil.getTrackValue(aimSprite, 0, 1);
                int y = MathUtil.getTrackValue(aimSprite, 0, 2);

                // Particles fan out from the aim anchor to their track points over 500 time units.
                // At wx 250 a particle with anchor 0 and target 20 sits at 10.
                wx = Math.max(0, Math.min(wx, 500));

                for (int i = 0; i < GameCore.pickupCount; i++)
                {
                    particleSprite.setFrame(0);
                    // Each particle's animation is offset by 150 units per index, so the particles
                    // do not pulse in step.
                    particleSprite.animate((GameCore.totalTime + i * 150) % particleSprite.getDuration());

                    int tx = MathUtil.getTrackValue(aimSprite, i + 1, 1);
                    int ty = MathUtil.getTrackValue(aimSprite, i + 1, 2);

                    tx = x + (wx * (tx - x) / 500);
                    ty = y + (wx * (ty - y) / 500);

                    particleSprite.draw(graphics, markerX + tx, markerY + ty);
                }
            }

            aimSprite.setFrame(0);
            aimSprite.draw(graphics, markerX, markerY);

            // keyCode 41 suppresses the track's middle frames, 1 to frameCount - 2. They are also
            // skipped while focused, that is in states 1 and 3.
            if (keyCode != 41)
            {
                int frameCount = trackSprite.getFrameCount();
                for (int i = 1; i < frameCount - 1; i++)
                {
                    if (!focused)
                    {
                        trackSprite.setFrame(i);
                        trackSprite.draw(graphics, markerX, markerY);
                    }
                }
            }

            // The bob offsets come from sin and cos of game time, doubled and shifted right by 12,
            // so the markers move by at most about 2 pixels.
            if (GameCore.playerObject.isFlagSet(4096) && GameCore.playerState == 1)
            {
                bobX = MathUtil.sinAt(GameCore.totalTime >> 1) << 1 >> 12;
                bobY = MathUtil.cosAt(GameCore.totalTime >> 2) << 1 >> 12;
            }

            if ((GameCore.objectiveFlags & 2) != 0 && GameCore.collectableCount > 0)
            {
                // The ammo bar frame is collectableCount - 1, clamped to the last frame. Seven
                // collectables on a 5-frame Dialog show frame 4.
                int frameIndex = GameCore.collectableCount - 1;

                if (frameIndex >= ammoBarSprite.getFrameCount())
                    frameIndex = ammoBarSprite.getFrameCount() - 1;

                ammoBarSprite.setFrame(frameIndex);
                ammoBarSprite.draw(graphics, markerX + bobX, markerY + bobY);
            }

            // The health bar shows while objective bit 1 is set and fewer enemies have been killed
            // than exist.
            if ((GameCore.objectiveFlags & 1) != 0 && GameCore.enemyCount > GameCore.killedEnemies)
                healthBarSprite.draw(graphics, markerX + bobX, markerY + bobY);
        }

        // Draws the limbs, body and direction arrow on top of the world, with the arrow enabled.
        renderPlayer(graphics, true);

        // Only entries with flag 1 and type 99 draw here. Type 98 sets the Dialog to null and is
        // skipped, as is any entry with flag 8.
        if (entities != null)
        {
            for (int i = 0; i < entities.length; i++)
            {
                byte kind = entities[i].type;
                if (entities[i].isFlagSet(1))
                {
                    switch (kind)
                    {
                        case 98:
                        case 99:
                        {
                            Dialog iconSprite = enemySprite;
                            if (entities[i].type == 98)
                                iconSprite = null;
                            if (!entities[i].isFlagSet(8) && iconSprite != null)
                            {
                                // advance() is called first because the Entity.hit* statics read
                                // next are taken as this entity's bounds.
                                entities[i].advance();

                                int e = (Entity.hitX * 45 >> 7) - cameraX;
                                int e2 = (Entity.hitY * 45 >> 7) - cameraY;
                                int e3 = Entity.hitWidth * 45 >> 7;
                                int e4 = Entity.hitHeight * 45 >> 7;

                                if (inView(e, e2, e3, e4))
                                {
                                    int cx = e + (e3 >> 1);
                                    int cy = e2 + (e4 >> 1);
                                    // top is the last frame index and is used as a modulus, so
                                    // enemySprite needs at least two frames. Every frame jitters
                                    // during the first 250 units of age; after that, frames whose
                                    // (j * 11) % top is at or above the entity's phase keep
                                    // jittering, so a higher phase steadies more frames.
                                    int top = iconSprite.getFrameCount() - 1;

                                    for (int j = 0; j < top + 1; j++)
                                    {
                                        boolean jittering = false;

                                        if (entities[i].age < 250)
                                            jittering = true;

                                        if ((j * 11) % top >= entities[i].phase)
                                            jittering = true;

                                        iconSprite.setFrame(j);
                                        iconSprite.draw(graphics, cx + (jittering ? MathUtil.nextRandom() % 3 - 1 : 0), cy + (jittering ? MathUtil.nextRandom() % 3 - 1 : 0));
                                    }
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

        // Flames and the side strips of the border are drawn only when both guards exist, after
        // the entities so they cover them.
        if (GameCore.guardA != null && GameCore.guardB != null)
        {
            renderFlames(graphics, GameCore.guardA);
            renderFlames(graphics, GameCore.guardB);

            int xEnd = (GameCore.pixelWidth * 45 >> 7) - cameraX;
            int yEnd = (GameCore.pixelHeight * 45 >> 7) - cameraY;

            renderWorldBounds(graphics, cameraX, cameraY, xEnd, yEnd, false, true);
        }

        // State 0 draws the HUD beneath the overlays below; state 5 draws it inside the switch.
        int state = GameCore.gameState;
        if (state == 0)
            renderGui(graphics);

        switch (state)
        {
            case 0:
                // Letterbox bars during the intro flyover
                if (introActive)
                {
                    // The bars are 15 pixels tall. During the 500-unit intro delay they grow from
                    // 0, so introTimer 250 gives 15 - 7 = 8. In the last 512 units of the segment
                    // whose slot is empty they shrink back to 0.
                    int barHeight = 15;
                    if (introTimer > 0)
                        barHeight = 15 - introTimer * 15 / 500;
                    if (segmentTime > segmentEnd - 512 && waypoints[segmentIndex] == null)
                        barHeight -= (segmentTime - (segmentEnd - 512)) * barHeight / 512;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, barHeight);
                    graphics.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
                }

                if (GameCore.gameState == 0)
                {
                    if (GameCore.overlayMode != 0)
                    {
                        int lineHeight = graphics.getFont().getHeight();
                        // The overlay box is one text line plus 5 pixels of padding above and
                        // below. It sits one and a half boxes above the bottom font line and
                        // extends 30 pixels past each side of the screen.
                        int boxHeight = lineHeight + 5 + 5;
                        int boxY = screenHeight - Device.getFontHeight() - boxHeight - boxHeight / 2;
                        int borderSize = screenWidth + 30 + 30;
                        int boxX = 0;

                        // Mode 3 slides the box right with the square of elapsed time, a full
                        // width at 512 since 512 * 512 = 262144. Mode 1 grows it from zero to full
                        // width at 750 since 750 * 750 = 562500. Only mode 2 draws the text.
                        if (GameCore.overlayMode == 3)
                            boxX = borderSize * GameCore.overlayElapsed * GameCore.overlayElapsed / 262144;
                        else if (GameCore.overlayMode == 1)
                            borderSize = borderSize * GameCore.overlayElapsed * GameCore.overlayElapsed / 562500;

                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(boxX - 30, boxY, borderSize, boxHeight);
                        graphics.setColor(0);
                        graphics.drawRect(boxX - 30, boxY, borderSize, boxHeight);

                        int textX = boxX + GameCore.scrollOffset;

                        // -1 marks the text width as not yet measured. It is measured once with
                        // the current font and stored back into overlayTarget.
                        if (GameCore.overlayTarget == -1)
                            GameCore.overlayTarget = graphics.getFont().stringWidth(GameCore.overlayText);

                        if (GameCore.overlayMode == 2)
                        {
                            graphics.setColor(0);
                            graphics.drawString(GameCore.overlayText, textX, boxY + 5, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                // The campaign subtitle types itself in. alpha rises with stateTime to 800, holds,
                // and from 3428 falls linearly to 0 at 4000. (alpha << 10) / 800 turns it into the
                // 0..1024 fraction drawCenteredText expects.
                if (GameCore.campaignMode && GameCore.stateTime < 4000)
                {
                    int alpha = GameCore.stateTime;
                    if (alpha > 3428)
                        alpha = 800 - (alpha - 3428) * 800 / 572;

                    alpha = Math.min(800, alpha);

                    int textY = Math.min(screenHeight * 3 / 4, screenHeight - Device.getFontHeight());
                    textBuffer.append(GameCore.subtitleText).append(" ").append(GameCore.episode);
                    drawCenteredText(graphics, textBuffer.toString(), screenWidth >> 1, textY, (alpha << 10) / 800);
                    textBuffer.delete(0, textBuffer.length());
                }
                // The footer text is revealed over the first 500 units of bonusTimer and shown
                // while bonusTimer lies strictly between 0 and 1500.
                if (GameCore.campaignMode && GameCore.bonusTimer > 0 && GameCore.bonusTimer < 1500)
                {
                    int alpha = Math.min(GameCore.bonusTimer, 500);

                    if (alpha > 1000)
                        alpha = Math.min(GameCore.bonusTimer - 500, alpha);

                    int textY = screenHeight - Device.getFontHeight() - timeBarSprite.getHeight();
                    drawCenteredText(graphics, GameCore.footerText, screenWidth >> 1, textY, (alpha << 10) / 500);
                }
                break;
            case 1:
            {
                // The result box drops in from above. progress is capped at 1024, and the vertical
                // offset is scaled by (1024 - progress)^2, so it reaches 0 at progress 1024, when
                // the menu is drawn inside the box.
                int boxW = GameCore.menuX;
                int boxH = GameCore.menuY;
                int progress = GameCore.stateTime;

                if (progress > 1024)
                    progress = 1024;

                int centerY = Math.abs(MathUtil.sinAt(256 + (progress << 10) / 2 / 1024));
                int offsetY = (centerY * screenHeight >> 12) * (1024 - progress) * (1024 - progress) / (1024 << 10);

                drawBox(graphics, screenWidth >> 1, (screenHeight >> 1) - offsetY, boxW, boxH, 0xF7F7B2);

                if (progress >= 1024)
                    GameCore.menu.draw(graphics, screenWidth - GameCore.menuX >> 1, screenHeight - GameCore.menuY >> 1);
                break;
            }
            case 5:
                renderGui(graphics);
                break;

            default:
                break;
        }

        // Iris opening in 16.16 fixed point, with 0x10000 fully open. In state 0 it opens over the
        // first 750 units, so stateTime 375 gives 0x8000.
        int opacity = 0x10000;
        if (GameCore.gameState == 0 && (GameCore.objectiveFlags & 4) == 0)
            opacity = (Math.min(750, GameCore.stateTime) << 16) / 750;

        // In state 2 the iris closes over 1000 units with a pause. Between 800 and 1250, t wobbles
        // around 800 by sinAt * 50 >> 12. After 1250 it resumes less the 450-unit pause, reaching
        // 1000 (fully closed) at stateTime 1450.
        if (GameCore.gameState == 2)
        {
            int t = Math.min(1450, GameCore.stateTime);

            if (t > 800 && t < 1250)
                t = 800 + (MathUtil.sinAt(1024 * (GameCore.stateTime - 800) / 450) * 50 >> 12);
            else if (t > 1250)
                t -= 450;

            opacity = 0x10000 - (t << 16) / 1000;
        }

        if (GameCore.gameState == 5)
        {
            // State 5 types in the title over its first 300 units, then closes the iris between
            // 750 and 1500.
            drawCenteredText(graphics, GameCore.titleText, screenWidth >> 1, screenHeight >> 1, (Math.min(GameCore.stateTime, 300) << 10) / 300);
            opacity = 0x10000 - (Math.max(0, GameCore.stateTime - 750) << 16) / 750;
        }

        // Iris fade centered on the player
        if (opacity < 0x10000 && (!GameCore.campaignMode || GameCore.gameState == 2
                || (GameCore.gameState != 0 || GameCore.episode <= 1) && GameCore.gameState != 5))
        {
            // In campaign mode the iris is skipped for state 5 and for state 0 after the first
            // episode. Outside those cases it draws whenever opacity is below fully open.
            graphics.setColor(0);

            int localX = ((GameCore.playerX >> 8) * 45 >> 7) - cameraX;
            int localY = ((GameCore.playerY >> 8) * 45 >> 7) - cameraY;

            // The full radius is the magnitude of the offset to the farthest screen corner, so an
            // opening of 0x10000 leaves no corner black.
            int maxDistance = MathUtil.approxMagnitude(Math.max(localX, screenWidth - localX), Math.max(localY, screenHeight - localY));

            int radius = maxDistance * opacity >> 16;

            if (radius > 0)
            {
                int radiusSq = radius * radius;
                // For any radius above 0, scale is 64, so scaleSq is 4096 and the >> 12 cancels
                // it, leaving the plain test i * i <= radius^2 - k^2.
                int scale = (radius << 6) / radius;
                int scaleSq = scale * scale;

                // Rows wholly above and below the circle are filled with one rectangle each,
                // instead of row by row.
                int topHeight = localY - radius;
                int bottomHeight = screenHeight - (localY + radius);

                if (topHeight > 0)
                    graphics.fillRect(0, 0, screenWidth, topHeight);

                if (bottomHeight > 0)
                    graphics.fillRect(0, localY + radius, screenWidth, bottomHeight);

                // Only the upper half is scanned. For each row offset k, the inner loop finds the
                // largest i inside the circle and fills left and right of it on both mirrored
                // rows, localY + k and localY - k. With radius 5 and k = -3, limit is 16, so i = 4
                // is the first that passes.
                for (int k = -radius; k <= 0; k++)
                {
                    int limit = radiusSq - k * k;
                    for (int i = radius; i >= 0; i--)
                    {
                        if ((i * i * scaleSq) >> 12 <= limit)
                        {
                            int leftWidth = localX - i - 1;
                            int rightWidth = screenWidth - (localX + i);

                            if (leftWidth > 0)
                            {
                                graphics.fillRect(0, localY + k, leftWidth, 1);
                                graphics.fillRect(0, localY - k, leftWidth, 1);
                            }

                            if (rightWidth > 0)
                            {
                                graphics.fillRect(localX + i, localY + k, rightWidth, 1);
                                graphics.fillRect(localX + i, localY - k, rightWidth, 1);
                            }

                            break;
                        }
                    }
                }
            }
            else
                graphics.fillRect(0, 0, screenWidth, screenHeight);
        }

        // In state 2 the player is drawn again over the iris, without the arrow, so it stays
        // visible while the screen closes.
        if (GameCore.gameState == 2)
            renderPlayer(graphics, false);

        // After 1500 units of state 2, campaign mode shows the dropping menu box as in state 1 and
        // returns. Other modes print the wrapped end text centred, which needs textLines from
        // loading step 21.
        if (GameCore.gameState == 2 && GameCore.stateTime > 1500)
        {
            if (GameCore.campaignMode)
            {
                int boxW = GameCore.menuX;
                int boxH = GameCore.menuY;

                int progress = GameCore.stateTime - 1500;

                if (progress > 1024)
                    progress = 1024;

                int centerY = Math.abs(MathUtil.sinAt(256 + (progress << 10) / 2 / 1024));
                int offsetY = (centerY * screenHeight >> 12) * (1024 - progress) * (1024 - progress) / (1024 << 10);

                drawBox(graphics, screenWidth >> 1, (screenHeight >> 1) - offsetY, boxW, boxH, 0xF7F7B2);

                if (progress >= 1024)
                    GameCore.menu.draw(graphics, screenWidth - GameCore.menuX >> 1, screenHeight - GameCore.menuY >> 1);
                return;
            }

            int offsetY = 0;

            for (int i = 0; i < textLines.length; i++)
            {
                GameCore.screen.drawString(graphics, textLines[i], Device.getWidth() >> 1, (Device.getHeight() >> 1) + offsetY, Graphics.HCENTER | Graphics.BOTTOM);

                // Lines are spaced one pixel more than the font height.
                offsetY += GameCore.screen.getHeight() + 1;
            }
        }
    }

    /**
     * Draws the HUD: in campaign mode the time bar and score, then boss health, boss hit points,
     * or the killed/total counter. It uses scoreDigits, timerDigits and mode-specific Dialogs
     * without null checks, so steps 7, 9 and 11 and the matching mode steps must have loaded them.
     */
    private static final void renderGui(Graphics graphics)
    {
        scoreDigits.setFrame(0);
        int killed = GameCore.killedEnemies;
        int total = GameCore.enemyCount;
        int killedEnemyOffset = scoreDigits.getWidth();
        int healthBarOffsetY = scoreDigits.getHeight();

        int oyOffset = 0;
        int offsetY = 0;

        // A bounce is set up at most once per 50 units while shakeTimer runs. oyOffset = 4 -
        // shakeTimer / 102 picks which slot bounces: shakeTimer 300 gives 2, the separator.
        // offsetY is a non-negative sinAt bounce of up to 4 pixels. On other frames both offsets
        // stay 0.
        if (shakeTimer > 0 && shakeTick < 0)
        {
            shakeTick = 50;
            oyOffset = 4 - shakeTimer / 102;

            offsetY = MathUtil.sinAt((shakeTimer << 10) / 102 >> 1) << 2 >> 12;

            if (offsetY < 0)
                offsetY = -offsetY;
        }

        if (GameCore.campaignMode)
        {
            // Values 1-4 of time-bar track point 0 give the inner x, y, width and height. The fill
            // width follows timeLeft / timeLimit: width 100 with 30 of 120 left gives 25.
            // timeLimit is floored at 1 so the division never sees zero.
            int indX = MathUtil.getTrackValue(timeBarSprite, 0, 1);
            int indY = MathUtil.getTrackValue(timeBarSprite, 0, 2);
            int indW = MathUtil.getTrackValue(timeBarSprite, 0, 3);
            int indH = MathUtil.getTrackValue(timeBarSprite, 0, 4);

            int fillWidth = indW * GameCore.timeLeft / Math.max(1, GameCore.timeLimit);

            timeBarSprite.setFrame(0);
            timeBarSprite.draw(graphics, 0, screenHeight - Device.getFontHeight());

            int frame = 1;

            // Below a third of the limit the fill alternates to frame 2 for 256 of every 512
            // units.
            if (GameCore.timeLeft < GameCore.timeLimit / 3 && GameCore.totalTime % 512 > 256)
                frame = 2;

            timeBarSprite.setFrame(frame);

            // The fill frame is drawn through a clip the width of the remaining time. The
            // full-screen clip is restored straight after, so later drawing is not cut.
            graphics.setClip(indX, screenHeight - Device.getFontHeight() + indY, fillWidth, indH);

            timeBarSprite.draw(graphics, 0, screenHeight - Device.getFontHeight());

            graphics.setClip(0, 0, screenWidth, screenHeight);

            // This first drawDigits pass draws nothing and only measures the score. The score can
            // then be right-aligned one digit width from the screen edge.
            int scoreWidth = drawDigits(graphics, scoreDigits, GameCore.score, 0, 0, true);

            int scoreX = screenWidth - scoreDigits.getWidth() - scoreWidth;

            int scoreY = scoreDigits.getHeight();

            // During a shake the score shifts right by up to 4 pixels, at most once per 50 units
            // via flashTick.
            if (shakeTimer > 0 && flashTick < 0)
            {
                flashTick = 50;
                scoreX += Math.abs(MathUtil.sinAt((shakeTimer << 10 << 1) / 512) << 2 >> 12);
            }
            
            drawDigits(graphics, scoreDigits, GameCore.score, scoreX, scoreY, false);

            // In campaign mode the counter's total is the kill target instead of enemyCount.
            total = GameCore.targetKills;
        }
        
        // While the boss is active the counter shows half of bossHealth behind the wallEnd icon.
        // wallEndSprite exists only when step 18 ran with bossActive.
        if (GameCore.bossActive)
        {
            wallEndSprite.draw(graphics, killedEnemyOffset, healthBarOffsetY);
            drawNumber(graphics, timerDigits, GameCore.bossHealth >> 1, killedEnemyOffset + wallEndSprite.getWidth(), healthBarOffsetY, oyOffset == 0 ? offsetY : 0, oyOffset == 1 ? offsetY : 0);
            return;
        }

        if (GameCore.bossMode)
        {
            // The turret icon jitters by -1..1 while aimMissed is 0.
            if (GameCore.aimMissed == 0)
                killedEnemyOffset += (MathUtil.nextRandomScaled(3)) - 1;

            turretSprite.draw(graphics, killedEnemyOffset, healthBarOffsetY);

            killedEnemyOffset += turretSprite.getWidth();

            drawNumber(graphics, timerDigits, GameCore.bossHitPoints, killedEnemyOffset, healthBarOffsetY, oyOffset == 0 ? offsetY : 0, oyOffset == 1 ? offsetY : 0);
            return;
        }
    	
        // Default counter: killed, separator frame 10, then total. The bounce offsets go to
        // whichever of the five slots oyOffset names.
        killedEnemyOffset = drawNumber(graphics, scoreDigits, killed, killedEnemyOffset, healthBarOffsetY, oyOffset == 0 ? offsetY : 0, oyOffset == 1 ? offsetY : 0);

        scoreDigits.setFrame(10);
        scoreDigits.draw(graphics, killedEnemyOffset, healthBarOffsetY + (oyOffset == 2 ? offsetY : 0));

        // Moves past the separator by its track-3 width minus one pixel, so glyphs overlap by a
        // pixel.
        killedEnemyOffset += MathUtil.getTrackValue(scoreDigits, 0, 3) - 1;

        Dialog digits = scoreDigits;
        // The total switches to timerDigits while enemies remain to be killed, in campaign mode or
        // with objective bit 1.
        if ((GameCore.campaignMode || (GameCore.objectiveFlags & 1) != 0) && GameCore.killedEnemies < total)
            digits = timerDigits;

        drawNumber(graphics, digits, total, killedEnemyOffset, healthBarOffsetY, oyOffset == 3 ? offsetY : 0, oyOffset == 4 ? offsetY : 0);
    }

    /**
     * Draws a value as exactly two digits, capped at 99 and padded with a leading 0: 7 draws 0
     * then 7, and 123 draws 99. Each digit advances by its track-3 width minus one when the Dialog
     * has a layer 0, otherwise by its full width. offX shifts the first digit down and offY the
     * second. Returns the x just after the last digit.
     */
    private static int drawNumber(Graphics graphics, Dialog digits, int value, int x, int y, int offX, int offY)
    {
        if (value > 99)
            value = 99;
        int w = 0;

        if (value > 9)
        {
            int tens = value / 10;
            value %= 10;

            digits.setFrame(tens);
            digits.draw(graphics, x, y + offX);

            if (digits.getLayer(0) != null)
                w += MathUtil.getTrackValue(digits, 0, 3) - 1;
            else
                w += digits.getWidth();
        }
        else
        {
            digits.setFrame(0);
            digits.draw(graphics, x, y + offX);

            if (digits.getLayer(0) != null)
                w += MathUtil.getTrackValue(digits, 0, 3) - 1;
            else
                w += digits.getWidth();
        }

        digits.setFrame(value);
        digits.draw(graphics, x + w, y + offY);

        if (digits.getLayer(0) != null)
            w += MathUtil.getTrackValue(digits, 0, 3) - 1;
        else
            w += digits.getWidth();

        return x + w;
    }

    /**
     * Draws value without padding, most significant digit first, and returns the total width. m
     * becomes the first power of ten above value, so 345 gives m 1000 and div 100, producing 3, 4,
     * 5. Zero draws a single 0, and digits are clamped into 0..9. With doNotDrawFrame true it only
     * measures.
     */
    private static int drawDigits(Graphics graphics, Dialog digits, int value, int x, int y, boolean doNotDrawFrame)
    {
        int w = 0;

        int m = 10;

        while (m <= value)
            m *= 10;

        int div = m / 10;
        int digit;
        do
        {
            digit = value / div;
            digit = MathUtil.clampToRange(digit, 0, 9);

            digits.setFrame(digit);
            if (!doNotDrawFrame) digits.draw(graphics, x, y);

            if (digits.getLayer(0) != null)
            {
                w += MathUtil.getTrackValue(digits, 0, 3) - 1;
                x += MathUtil.getTrackValue(digits, 0, 3) - 1;
            }
            else
            {
                w += digits.getWidth();
                x += digits.getWidth();
            }

            value %= div;
        }
        while ((div /= 10) > 0);
        return w;
    }

    /**
     * Appends in order. A sixteenth waypoint and any after it are ignored until resetWaypoints
     * empties the list.
     */
    public static final void addWaypoint(final Entity geometryRef)
    {
        if (waypointCount < waypoints.length)
            waypoints[waypointCount++] = geometryRef;
    }

    /**
     * Starts the flyover from the current scroll position. introTimer 500 holds the camera still
     * before the first segment while the letterbox bars grow. Waypoints must be added before or
     * during the flight, because a first empty slot sends the camera straight back to the start.
     */
    public static final void startIntro(boolean resetTime)
    {
        GameCore.needsSave = true;

        introActive = true;
        segmentIndex = 0;
        visitedMask = 0;
        segmentTime = 0;
        startCamX = scrollX;
        startCamY = scrollY;
        introTimer = 500;
    }

    /**
     * Ends the flyover. It leaves segmentIndex at least at waypoints.length, clears every slot and
     * puts the camera back where startIntro saved it. updateCamera also calls it when the return
     * segment finishes.
     */
    public static final void resetWaypoints()
    {
        while (segmentIndex < waypoints.length)
            segmentIndex++;
        for (int i = 0; i < waypoints.length; i++)
            waypoints[i] = null;
        GameCore.needsSave = true;

        introActive = false;
        waypointCount = 0;
        cameraX = startCamX >> 8;
        cameraY = startCamY >> 8;
        introTimer = 0;
    }

    /**
     * The jitter lasts amount time units, counted down in updateCamera.
     */
    public static final void setRecoil(int amount)
    {
        recoilTimer = amount;
    }

    /**
     * Snaps instantly: camera, scroll and target all move to (x - centerX, y - centerY), so
     * updateCamera has nothing to ease until a new target is set. x 200 and centerX 120 give
     * cameraX 80 and scrollX 20480.
     */
    public static final void setCameraCenter(int x, int y, int centerX, int centerY)
    {
        cameraX = x - centerX;
        cameraY = y - centerY;
        scrollX = cameraX << 8;
        scrollY = cameraY << 8;
        targetX = scrollX;
        targetY = scrollY;
    }

    /**
     * Moves only the goal; updateCamera eases scrollX/scrollY toward it. Arguments are scaled
     * pixels and are stored with 8 fractional bits.
     */
    private static void setTarget(int x, int y, int width, int height)
    {
        targetX = (x - width) << 8;
        targetY = (y - height) << 8;
    }

    /**
     * Moves the camera for delta time units, then clamps it to the world and adds recoil jitter.
     * In intro mode it interpolates between waypoints; otherwise it eases toward the target at a
     * speed that grows with the gap.
     */
    public static final void updateCamera(int delta)
    {
        if (introActive)
        {
            // An intro with no waypoints never advances; the camera stays where it is, still
            // clamped below, until resetWaypoints runs.
            if (waypointCount != 0)
            {
                if (introTimer > 0)
                {
                    introTimer -= delta;
                }
                else
                {
                    int fromX, fromY;

                    // Each segment runs from the previous waypoint, or from the saved start for
                    // the first one, to the current waypoint, centred on screen. An empty slot
                    // after the last waypoint makes the final segment fly back to the start.
                    if (segmentIndex > 0)
                    {
                        Entity prev = waypoints[segmentIndex - 1];
                        fromX = ((prev.x >> 8) * 45 >> 7) - (screenWidth >> 1);
                        fromY = ((prev.y >> 8) * 45 >> 7) - (screenHeight >> 1);
                    }
                    else
                    {
                        fromX = startCamX >> 8;
                        fromY = startCamY >> 8;
                    }

                    Entity current = null;

                    if (segmentIndex < waypoints.length)
                        current = waypoints[segmentIndex];

                    int toX, toY;

                    if (current == null)
                    {
                        toX = startCamX >> 8;
                        toY = startCamY >> 8;
                    }
                    else
                    {
                        toX = ((current.x >> 8) * 45 >> 7) - (screenWidth >> 1);
                        toY = ((current.y >> 8) * 45 >> 7) - (screenHeight >> 1);
                    }

                    final int MIN_TRAVEL_DURATION = 350;
                    final int MAX_TRAVEL_DURATION = 1500;

                    // Travel time is twice the pixel distance, clamped to 350..1500, so a
                    // 300-pixel hop takes 600 units.
                    int distance = MathUtil.approxMagnitude(fromX - toX, fromY - toY) << 1;
                    distance = Math.min(distance, MAX_TRAVEL_DURATION);
                    distance = Math.max(distance, MIN_TRAVEL_DURATION);

                    // Travel time plus a hold at the waypoint
                    int hold = Math.max(distance, 1500) >> 1;
                    // distance never exceeds 1500, so hold is always 750. A 300-pixel hop
                    // therefore ends after 600 + 750 = 1350 units.
                    segmentEnd = distance + hold;

                    segmentTime += delta;

                    if (segmentTime < distance)
                    {
                        // The eased value is used as a fraction of 1024, applied with >> 10, so
                        // the camera reaches toX/toY when t is 1024.
                        int t = MathUtil.easeCurve(Math.min(segmentTime, distance), 0, distance);

                        cameraX = fromX + (((toX - fromX) * t) >> 10);
                        cameraY = fromY + (((toY - fromY) * t) >> 10);
                    }

                    if (segmentTime > distance && (visitedMask & (1 << segmentIndex)) == 0)
                        visitedMask |= (1 << segmentIndex);

                    // After the hold the next slot becomes current. Finishing the return segment
                    // (current null) ends the intro.
                    if (segmentTime > segmentEnd)
                    {
                        segmentIndex++;
                        segmentTime = 0;

                        if (current == null)
                            resetWaypoints();
                    }
                }
            }
        }
        else
        {
            // Follow mode: dx and dy are 1/16 of the remaining gap. Nothing moves once both are
            // below 16 after a further >> 4, that is within 256 fixed-point units (one pixel) of
            // the target.
            int dx = (targetX - scrollX) >> 4;
            int dy = (targetY - scrollY) >> 4;

            if (((dx >> 4) != 0) || ((dy >> 4) != 0))
            {
                int distance = MathUtil.approxMagnitude(dx >> 4, dy >> 4);

                if (distance == 0)
                    distance = 1;

                // nx and ny form a direction of length about 256, because the << 4 undoes the >> 4
                // taken for distance.
                int nx = (dx << 4) / distance;
                int ny = (dy << 4) / distance;

                // Speed grows with the gap: twice the distance in campaign mode, otherwise 2.75
                // times capped at 500, and doubled again in state 3. The camera therefore slows as
                // it closes in.
                int speed = distance * 40 / 20;

                if (!GameCore.campaignMode)
                    speed = Math.min(500, distance * 55 / 20);

                if (GameCore.gameState == 3)
                    speed <<= 1;

                nx *= speed;
                ny *= speed;

                nx >>= 10;
                ny >>= 10;

                scrollX += nx * delta;
                scrollY += ny * delta;

                // The overshoot test uses the dominant axis; once it passes the target, both axes
                // snap to the target.
                if (Math.abs(nx) > Math.abs(ny))
                {
                    if ((nx > 0 && scrollX >= targetX) || nx < 0 && scrollX <= targetX)
                    {
                        scrollX = targetX;
                        scrollY = targetY;
                    }
                }
                else if ((ny > 0 && scrollY >= targetY) || ny < 0 && scrollY <= targetY)
                {
                    scrollX = targetX;
                    scrollY = targetY;
                }
            }

            cameraX = scrollX >> 8;
            cameraY = scrollY >> 8;
        }

        // Bounds clamp: outside campaign mode and objective bit 4 the view may show 11 pixels
        // beyond each world edge. A scaled world narrower than the screen is centred instead:
        // width 200 with padding 11 on a 240 screen gives fullW 222 and cameraX -(18 >> 1) - 11 =
        // -20.
        final int CAMERA_PADDING = 11;
        int padding = CAMERA_PADDING;

        if (GameCore.campaignMode || (GameCore.objectiveFlags & 4) != 0)
            padding = 0;

        int fullW = (GameCore.pixelWidth * 45 >> 7) + padding + padding;

        if (fullW < screenWidth)
            cameraX = -((screenWidth - fullW) >> 1) - padding;
        else
        {
            if (cameraX < -padding)
                cameraX = -padding;

            if (cameraX > (GameCore.pixelWidth * 45 >> 7) + padding - screenWidth)
                cameraX = (GameCore.pixelWidth * 45 >> 7) + padding - screenWidth;
        }

        int fullH = (GameCore.pixelHeight * 45 >> 7) + padding + padding;

        if (fullH < screenHeight)
            cameraY = -((screenHeight - fullH) >> 1) - padding;
        else
        {
            if (cameraY < -padding)
                cameraY = -padding;

            if (cameraY > (GameCore.pixelHeight * 45 >> 7) + padding - screenHeight)
                cameraY = (GameCore.pixelHeight * 45 >> 7) + padding - screenHeight;
        }

        // Recoil jitter is added after the clamp, so it can move the view one pixel past the
        // bounds.
        if (recoilTimer > 0)
        {
            recoilTimer -= delta;
            cameraX += MathUtil.nextRandomScaled(3) - 1;
            cameraY += MathUtil.nextRandomScaled(3) - 1;
        }
    }

    /**
     * Draws pooled entities whose flag-2 state matches render: true draws only entities with flag
     * 2, false only those without it. Entities without flag 1 are skipped. Each case uses its
     * Dialog without a null check, so the matching loading step or mode must be active.
     */
    private static void renderEntities(Graphics graphics, boolean render)
    {
        int count = EntityPool.getCount();

        Entity[] list = EntityPool.getPool();

        for (int i = 0; i < count; i++)
        {
            if ((list[i].flags & 2) != 0 ^ render)
                continue;

            byte type = list[i].type;

            int px = ((list[i].x >> 8) * 45 >> 7) - cameraX;
            int py = ((list[i].y >> 8) * 45 >> 7) - cameraY;

            if (!list[i].isFlagSet(1))
                continue;

            switch (type)
            {
                // Type 1: exitObject also gets playerSprite. Flag 1024 draws only the flag Dialog,
                // and only for the player in state 1. Otherwise flag 8192 draws the turret and
                // anything else gets the enemy icon unless flag 32768 is set. Flags 8 and 64 hide
                // the entity.
                case 1:
                    if (!list[i].isFlagSet(8))
                    {
                        if (list[i] == GameCore.exitObject)
                            playerSprite.draw(graphics, px, py);

                        if (list[i].isFlagSet(1024))
                        {
                            if (list[i] == GameCore.playerObject && GameCore.playerState == 1)
                            {
                                flagSprite.setFrame(0);
                                flagSprite.draw(graphics, px, py);
                            }
                            break;
                        }

                        if (!list[i].isFlagSet(64))
                        {
                            if (list[i].isFlagSet(8192))
                            {
                                // The turret jitters by -1..1 while aimMissed is 0, unless flag
                                // 16384 is set.
                                if (GameCore.aimMissed == 0 && !list[i].isFlagSet(16384))
                                {
                                    px += (MathUtil.nextRandomScaled(3)) - 1;
                                    py += (MathUtil.nextRandomScaled(3)) - 1;
                                }

                                turretSprite.draw(graphics, px, py);
                                break;
                            }

                            if (!list[i].isFlagSet(32768))
                                enemyIcon.draw(graphics, px, py);
                        }
                    }
                    break;

                // The cell count uses the unscaled size at 32 units per cell, while cells are
                // placed 12 scaled pixels apart and centred at +6: a width of 96 gives 3 columns.
                // The first time the area is visible, overlay 64 is shown once, remembered by
                // unlock flag 65536.
                case 9:
                {
                    list[i].advance();

                    int x = (Entity.hitX * 45 >> 7) - cameraX;
                    int y = (Entity.hitY * 45 >> 7) - cameraY;
                    int w = Entity.hitWidth;
                    int h = Entity.hitHeight;

                    int crateNumX = w / 32;
                    int crateNumY = h / 32;

                    if (inView(x, y, w * 45 >> 7, h * 45 >> 7))
                    {
                        if (!GameCore.hasUnlockFlag(65536))
                        {
                            GameCore.showOverlay(64, false, -1);
                            GameCore.setUnlockFlag(65536);
                        }

                        for (int cx = 0; cx < crateNumX; cx++)
                        {
                            // cy restarts at the area's top for each column, so the inner loop
                            // fills the column downward.
                            int cy = (Entity.hitY * 45 >> 7) - cameraY;

                            for (int row = 0; row < crateNumY; row++)
                            {
                                if (inView(x, cy, 12, 12))
                                    smokeSprite.draw(graphics, x + 6, cy + 6);
                                cy += 12;
                            }

                            x += 12;
                        }
                    }
                    break;
                }

                case 36:
                    if (!list[i].isFlagSet(8))
                    {
                        list[i].advance();

                        int x = (Entity.hitX * 45 >> 7) - cameraX;
                        int y = (Entity.hitY * 45 >> 7) - cameraY;
                        int w = Entity.hitWidth * 45 >> 7;

                        // The particle animation is driven by total game time, so every type-36
                        // entity pulses in step, drawn at the top centre of its bounds.
                        particleSprite.setSequence(0, 0, false);
                        particleSprite.animate(GameCore.totalTime % particleSprite.getDuration());
                        particleSprite.draw(graphics, x + (w >> 1), y);
                    }
                    break;

                case 65:
                {
                    // Sequence 1 while the player moves forward. The frame steps every 100 units
                    // of platformTimer and wraps at the frame count.
                    int sequence = 0;

                    if (GameCore.playerForward)
                        sequence = 1;

                    pipeSprite.setSequence(sequence, 0, false);

                    int frame = GameCore.platformTimer / 100 % pipeSprite.getFrameCount();
                    pipeSprite.setFrame(frame);

                    // The pipe is drawn below the entity by its size plus 6, scaled by 45/128.
                    int drawY = py + ((list[i].size + 6) * 45 >> 7);

                    // phase records the current frame while platformCooldown is negative and value
                    // 5 of track point 0 is positive.
                    if (GameCore.platformCooldown < 0 && list[i].phase != frame && MathUtil.getTrackValue(pipeSprite, 0, 5) > 0)
                        list[i].phase = frame;

                    pipeSprite.draw(graphics, px, drawY);

                    // The top overlay is drawn only while platformCooldown is 0 or more, animated
                    // from the cooldown in the same 100-unit steps.
                    if (GameCore.platformCooldown >= 0)
                    {
                        pipeTopSprite.setSequence(sequence, 0, false);
                        pipeTopSprite.setFrame(GameCore.platformCooldown / 100 % pipeTopSprite.getFrameCount());
                        pipeTopSprite.draw(graphics, px, drawY);
                    }
                    break;
                }

                case 66:
                {
                    Entity boss = list[i];

                    // Boss phases 4 and 5 draw nothing, phases 0 and 1 draw the rising wall top,
                    // and all others draw the assembled body.
                    if (GameCore.bossPhase != 4 && GameCore.bossPhase != 5)
                    {
                        if (GameCore.bossPhase != 0 && GameCore.bossPhase != 1)
                        {
                            int bx = ((boss.x >> 8) * 45 >> 7) - cameraX;
                            int by = ((boss.y >> 8) * 45 >> 7) - cameraY;
                            int shiftX = 0;

                            if (GameCore.bossPhase == 3)
                            {
                                bx += (MathUtil.nextRandomScaled(5)) - 2;
                                by += (MathUtil.nextRandomScaled(2)) - 1;
                                shiftX = (MathUtil.nextRandomScaled(5)) - 2;
                            }

                            int bobY = 0 - Math.abs(MathUtil.sinAt(GameCore.phaseTimer << 5) * 13 >> 12);

                            wallBaseSprite.setFrame(0);
                            wallBaseSprite.draw(graphics, bx, by);

                            int part = 0;
                            // Caps come from bossShotMask: bits 0 onward use wallBaseSprite's
                            // track points while frame 0 is set, and bits from 6 onward those
                            // while frame 1 is set. The point count is value 5 of track point 0.
                            int parts = MathUtil.getTrackValue(wallBaseSprite, 0, 5);

                            for (int j = 0; j < parts; j++)
                            {
                                if ((GameCore.bossShotMask & 1 << part) != 0)
                                {
                                    wallCapSprite.setFrame(part);
                                    wallCapSprite.draw(graphics, bx + MathUtil.getTrackValue(wallBaseSprite, j, 1), by + MathUtil.getTrackValue(wallBaseSprite, j, 2));
                                }
                                part++;
                            }

                            // Flash frame 2 shows throughout phase 3, otherwise for 250 units per
                            // cycle of 1000 + 500 per bossHealth point; health 2 flashes during
                            // the first 250 of every 2000.
                            if (GameCore.bossPhase == 3 || GameCore.totalTime % (1000 + GameCore.bossHealth * 500) < 250)
                            {
                                wallBaseSprite.setFrame(2);
                                wallBaseSprite.draw(graphics, bx, by);
                            }

                            wallBaseSprite.setFrame(1);
                            part = 6;
                            parts = MathUtil.getTrackValue(wallBaseSprite, 0, 5);

                            for (int j = 0; j < parts; j++)
                            {
                                if ((GameCore.bossShotMask & 1 << part) != 0)
                                {
                                    wallCapSprite.setFrame(part);
                                    wallCapSprite.draw(graphics, bx + shiftX + MathUtil.getTrackValue(wallBaseSprite, j, 1), by + bobY + MathUtil.getTrackValue(wallBaseSprite, j, 2));
                                }
                                part++;
                            }

                            // Frame 1 is drawn last with the horizontal shake and the bob, so it
                            // covers the caps beneath it.
                            wallBaseSprite.draw(graphics, bx + shiftX, by + bobY);
                            break;
                        }

                        // rise pushes the wall top down by up to its height within 50 pixels of
                        // the left edge or of the right edge less 32, during the first 15 phase-0
                        // steps, and in step with phaseTimer / phaseDuration through phase 1. The
                        // largest rise applies; bossX 25 gives half the height.
                        int bossX = boss.x >> 8;
                        int rise = 0;
                        if (bossX < 50)
                            rise = Math.max(0, wallTopSprite.getHeight() * (50 - bossX) / 50);

                        if (GameCore.pixelWidth - bossX - 32 < 50)
                        {
                            int gap = GameCore.pixelWidth - bossX - 32;
                            rise = Math.max(rise, wallTopSprite.getHeight() * (50 - gap) / 50);
                        }

                        if (GameCore.bossPhase == 0 && GameCore.phaseTimer < 15)
                            rise = Math.max(rise, wallTopSprite.getHeight() * (15 - GameCore.phaseTimer) / 15);

                        if (GameCore.bossPhase == 1)
                        {
                            int dt = GameCore.phaseDuration;
                            // phaseDuration is floored at 1 so the ratio below never divides by
                            // zero.
                            if (dt < 1) dt = 1;
                            rise = Math.max(rise, GameCore.phaseTimer * wallTopSprite.getHeight() / dt);
                        }

                        // Frame 0 or 1 follows bossDirection.
                        wallTopSprite.setFrame(GameCore.bossDirection ? 0 : 1);
                        wallTopSprite.draw(graphics, ((boss.x >> 8) * 45 >> 7) - cameraX, ((boss.y >> 8) * 45 >> 7) + rise - cameraY);
                    }
                    break;
                }

                case 67:
                {
                    // Arena ground in three layers, each tiled with a one-pixel overlap and
                    // following GameCore.getPathY, plus the mine, player markers and an orbiting
                    // crate. Layer 2 also fills a solid color down to the bottom of the screen.
                    int spacing = screenWidth / 3;
                    int[] layerY = { -3, 5, 10 };

                    int arenaX = (GameCore.arenaObject.x >> 8) * 45 >> 7;

                    // Three parallax ground layers that dip near the arena object
                    for (int j = 0; j < 3; j++)
                    {
                        int shiftX = j == 1 ? 10 : 0;
                        int offsetY2 = layerY[j];
                        wreckSprite.setFrame(j);

                        int tileW = wreckSprite.getWidth();
                        // The tiles are aligned to world multiples of tileW - 1, and tileIndex
                        // counts tiles from world 0, so the decorations stay fixed to the world as
                        // the camera scrolls.
                        int tileX = -cameraX % (tileW - 1);
                        int tileIndex = cameraX / (tileW - 1);
                        int endX = screenWidth + tileW;

                        for (; tileX < endX; tileX += tileW - 1)
                        {
                            int worldX = tileX + cameraX;
                            int groundY = (GameCore.getPathY(GameCore.phaseProgress(worldX), worldX) * 45 >> 7) - cameraY;

                            int dx = worldX - arenaX;
                            if (dx < 0)
                                dx = -dx;
                            // The ground dips near the arena object: 8 pixels at dx 0, 4 pixels at
                            // half of spacing, and none from spacing onward.
                            if (dx < spacing)
                                groundY += ((spacing - dx) << 3) / spacing;

                            wreckSprite.draw(graphics, tileX - shiftX, groundY + offsetY2);

                            if (j == 2)
                            {
                                graphics.setColor(0x179C1F);
                                graphics.fillRect(tileX, groundY + layerY[j], tileW, screenHeight - groundY);
                            }

                            // Every fourth tile gets a spark on the layer chosen by tileIndex * 7
                            // % 3. The frame pair comes from tileIndex % 3, with the odd frame
                            // used left of the arena object.
                            if (tileIndex * 7 % 3 == j && tileIndex % 4 == 0)
                            {
                                int frame = tileIndex % 3 << 1;

                                if (worldX - arenaX < 0)
                                    frame++;

                                sparkSprite.setFrame(frame);
                                sparkSprite.draw(graphics, tileX - shiftX, groundY + offsetY2);
                            }

                            tileIndex++;
                        }
                    }

                    // advance() sets the Entity.hit* statics, which locate the mine at the centre
                    // of this entity's bounds.
                    list[i].advance();
                    int fx = ((Entity.hitX + (Entity.hitWidth >> 1)) * 45 >> 7) - cameraX;
                    int fy = ((Entity.hitY + (Entity.hitHeight >> 1)) * 45 >> 7) - cameraY;

                    mineSprite.draw(graphics, fx, fy);

                    // Each of up to 4 player objects gets flag frame 1 drawn pulled toward the
                    // mine by 1/16 of its offset. The current player in state 1 gets a second copy
                    // pulled by 1/8. Every other player also gets frame 0 at its own spot.
                    if (GameCore.playerObjects != null)
                    {
                        for (int k = 0; k < 4; k++)
                        {
                            Entity player = GameCore.playerObjects[k];
                            if (player == null || player.isFlagSet(8))
                                continue;

                            int dx = ((player.x >> 8) * 45 >> 7) - cameraX;
                            int dy = ((player.y >> 8) * 45 >> 7) - cameraY;

                            if (GameCore.playerState == 1 && GameCore.playerObject == player)
                            {
                                int lx = dx - fx >> 3;
                                int ly = dy - fy >> 3;

                                flagSprite.setFrame(1);
                                flagSprite.draw(graphics, dx - lx, dy - ly);
                            }

                            int lx = dx - fx >> 4;
                            int ly = dy - fy >> 4;

                            flagSprite.setFrame(1);
                            flagSprite.draw(graphics, dx - lx, dy - ly);

                            if (!player.isFlagSet(8) && (GameCore.playerState != 1 || GameCore.playerObject != player))
                            {
                                flagSprite.setFrame(0);
                                flagSprite.draw(graphics, dx, dy);
                            }
                        }
                    }

                    // The crate orbits the mine at the entity size scaled by 45/128, at orbitAngle
                    // / 8 plus 128 angle steps.
                    int radius = list[i].size * 45 >> 7;

                    int orbitX = fx + (MathUtil.cosAt((GameCore.orbitAngle >> 3) + 128) * radius >> 12);
                    int orbitY = fy + (MathUtil.sinAt((GameCore.orbitAngle >> 3) + 128) * radius >> 12);

                    crateSprite.draw(graphics, orbitX, orbitY);
                    break;
                }

                case 69:
                {
                    list[i].advance();
                    int x = (Entity.hitX * 45 >> 7) - cameraX;
                    int y = (Entity.hitY * 45 >> 7) - cameraY;
                    x += Entity.hitWidth * 45 >> 7 >> 1;
                    y += Entity.hitHeight * 45 >> 7 >> 1;

                    // sparkBurst is used when y has decreased since the previous position,
                    // smokeBurst otherwise.
                    Dialog sprite = smokeBurst;
                    if (list[i].prevY > list[i].y)
                        sprite = sparkBurst;
                    
                    sprite.draw(graphics, x, y);
                    break;
                }

                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                    // Pickup types 100-104 share one Dialog. They are drawn centred in their
                    // bounds when visible, with the frame advancing every 128 units of game time.
                    if (!list[i].isFlagSet(8))
                    {
                        list[i].advance();

                        int x = (Entity.hitX * 45 >> 7) - cameraX;
                        int y = (Entity.hitY * 45 >> 7) - cameraY;
                        int w = Entity.hitWidth * 45 >> 7;
                        int h = Entity.hitHeight * 45 >> 7;

                        if (inView(x, y, w, h))
                        {
                            pickupSprite.setFrame((GameCore.totalTime >> 7) % pickupSprite.getFrameCount());
                            pickupSprite.draw(graphics, x + (w >> 1), y + (h >> 1));
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Screen-rectangle overlap test; the caller passes scaled, camera-relative bounds.
     */
    private static boolean inView(int x, int y, int width, int height)
    {
        return MathUtil.rectsOverlap(x, y, width, height, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Loading screen: either a white fill or a gradient top half over a solid bottom, then a
     * progress bar half the screen wide and at least 8 pixels tall, filled to progress percent
     * inside a 2-pixel border. On a 240 screen the bar is 120 wide, and progress 50 fills (120 -
     * 4) * 50 / 100 = 58.
     */
    public static final void renderBackdrop(Graphics graphics, int progress, boolean lowQuality)
    {
        int screenW = Device.getWidth();
        int screenH = Device.getHeight();

        if (lowQuality)
        {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenW, screenH);
        }
        else
        {
            int top = 0xFFDD33;
            int bottom = 0xFF9933;

            int midY = screenH >> 1;

            fillGradient(graphics, 0, 0, screenWidth,
                    midY, top, bottom, 5);
            graphics.setColor(bottom);
            graphics.fillRect(0, midY, screenW, screenH - midY);
        }

        int boxW = screenW >> 1;
        int boxH = Math.max(screenH >> 6, 8);

        int boxX = screenW - boxW >> 1;
        int boxY = screenH - boxH >> 1;

        final int BORDER = 2;
        // Fill width proportional to progress
        int fillW = (boxW - BORDER * 2) * progress / 100;

        graphics.setColor(0x000000);
        graphics.drawRect(boxX, boxY, boxW - 1, boxH - 1);

        graphics.setColor(0x000000);
        graphics.fillRect(boxX + BORDER, boxY + BORDER, fillW, boxH - (BORDER * 2));
    }

    /**
     * Draws the five limbs, then the body, then the second part placed by heading and speed, and
     * optionally the direction arrow.
     */
    private static void renderPlayer(Graphics graphics, boolean showStatusUI)
    {
        int baseX = (GameCore.prevPlayerX >> 8) * 45 >> 7;
        int baseY = (GameCore.prevPlayerY >> 8) * 45 >> 7;

        // velocityShake acts as elapsed time against a 33-unit step: at 33 the body is drawn a
        // whole last move ahead, and at 0 it sits at the previous position. Outside state 0 the
        // lead is 0.
        int lead = GameCore.velocityShake;

        if (GameCore.gameState != 0)
            lead = 0;

        // Extrapolate from the previous position toward the current one
        int leadX = (GameCore.playerX - GameCore.prevPlayerX) * lead / 33 >> 8;
        int leadY = (GameCore.playerY - GameCore.prevPlayerY) * lead / 33 >> 8;

        // Limb 0 is drawn here unless render already drew it for playerState 1 outside state
        // 2.
        if (GameCore.playerState != 1 || GameCore.gameState == 2)
            renderLimb(graphics, 0);
        renderLimb(graphics, 1);
        renderLimb(graphics, 2);
        renderLimb(graphics, 3);
        renderLimb(graphics, 4);

        int bodyX = baseX + (leadX * 45 >> 7) - cameraX;
        int bodyY = baseY + (leadY * 45 >> 7) - cameraY;

        bodySprite.setSequence(0, 0, false);
        bodySprite.setFrame(0);
        bodySprite.draw(graphics, bodyX, bodyY);

        // The body's anchor point comes from track point 0 of the body Dialog, values 1 and 2.
        int anchorX = MathUtil.getTrackValue(bodySprite, 0, 1);
        int anchorY = MathUtil.getTrackValue(bodySprite, 0, 2);

        if (GameCore.playerState != 2 && GameCore.playerState != 3 && GameCore.playerState != 4)
        {
            // Speed is capped at 64000 and made odd with | 1, so it is never 0. The arm stretches
            // up to double length at full speed; half speed, 32000, adds half the anchor.
            int speed = Math.min(MathUtil.approxMagnitude(GameCore.velocityX, GameCore.velocityY), 64000) | 1;
            int armX = anchorX + anchorX * speed / 64000;
            int armY = anchorY + anchorY * speed / 64000;
            // Offsets the heading by 65536 before dropping its low 8 bits, then rotates the arm by
            // that angle.
            int angle = GameCore.heading + 65536 >> 8;

            // The rotated arm is halved in x, while y adds 1.5 times armY plus half the rotated
            // terms.
            crosshairX = (MathUtil.cosAt(angle) * armX >> 12) - (MathUtil.sinAt(angle) * armY >> 12) >> 1;
            crosshairY = armY + (armY >> 1) + (MathUtil.sinAt(angle) * armX >> 12 >> 1) + (MathUtil.cosAt(angle) * armY >> 12 >> 1);
        }
        else
        {
            crosshairX = anchorX;
            crosshairY = anchorY;
        }

        crosshairX += bodyX;
        crosshairY += bodyY;

        bodySprite.setSequence(1, 0, false);

        if (GameCore.playerState != 2 && GameCore.playerState != 3)
        {
            bodySprite.setFrame(0);
            bodySprite.draw(graphics, crosshairX, crosshairY);
        }
        else
        {
            bodySprite.setSequence(1, 0, false);

            // In playerState 3 the part bobs vertically by up to 2 pixels with game time.
            if (GameCore.playerState == 3)
                crosshairY += MathUtil.sinAt(GameCore.totalTime >> 1) << 1 >> 12;

            bodySprite.setFrame(0);
            bodySprite.draw(graphics, crosshairX, crosshairY);
        }

        if (showStatusUI)
        {
            int distance = 12;

            // For 512 units after stateTimer starts, the arrow's distance springs around 12 pixels
            // with an amplitude decaying from 7 to 0.
            if (GameCore.stateTimer < 512)
            {
                int amplitude = 7 - 7 * GameCore.stateTimer / 512;
                distance = 12 + (MathUtil.sinAt((GameCore.stateTimer << 10) / 512) * amplitude >> 12);
            }

            // The arrow shows in states 0 and 6 while resetTarget is set or playerState is 1 or 2.
            if ((GameCore.gameState == 0 || GameCore.gameState == 6)
                    && (GameCore.resetTarget || GameCore.playerState == 1 || GameCore.playerState == 2))
            {
                Dialog spr = indicatorSprite;
                int heading = GameCore.heading;

                // In plain play with playerState 0 the arrow follows the velocity, or points
                // toward targetObject when there is one. atan2Approx << 2 brings the angle into
                // heading's scale.
                if ((GameCore.objectiveFlags & 4) == 0 && GameCore.playerState == 0)
                {
                    int dirX = GameCore.velocityX;
                    int dirY = GameCore.velocityY;

                    if (GameCore.targetObject != null)
                    {
                        dirX = GameCore.targetObject.x - GameCore.playerX;
                        dirY = GameCore.targetObject.y - GameCore.playerY;
                    }

                    heading = MathUtil.atan2Approx(dirY, dirX) << 2;
                }

                int arrowX = bodyX + (MathUtil.cosAt(heading >> 8) * distance >> 12);
                int arrowY = bodyY + (MathUtil.sinAt(heading >> 8) * distance >> 12);

                // Keep the arrow on screen
                arrowX = Math.min(Math.max(arrowX, 10), screenWidth - 10);
                arrowY = Math.min(Math.max(arrowY, 10), screenHeight - 10);

                if (GameCore.playerState != 3 && !introActive && !GameCore.backdropPainted)
                {
                    // heading >> 8 & 0x3ff gives a 0..1023 angle, split into frameCount equal
                    // slices. With 8 frames, angle 300 selects frame 2. The clamp covers frame
                    // counts that do not divide 1024.
                    int dirIndex = 1024 / spr.getFrameCount();
                    int frame = (heading >> 8 & 0x3ff) / dirIndex;

                    if (frame >= spr.getFrameCount())
                        frame = spr.getFrameCount() - 1;

                    spr.setFrame(frame);
                    spr.draw(graphics, arrowX, arrowY);
                }
            }
        }
    }

    /**
     * Fills outside the world with borderColor and lines its edges with borderSprite frames: 7
     * left, 1 top, 3 right, 5 bottom, and corners 0, 2, 6 and 4. The edges arrive as screen
     * coordinates, so a negative left or top means the world starts inside the screen. Edge tiles
     * repeat every half sprite size, offset by the camera so they scroll with the world.
     */
    private static void renderWorldBounds(Graphics graphics, int leftEdge, int topEdge, int rightEdge, int bottomEdge, boolean drawTop, boolean drawSides)
    {
        graphics.setColor(borderColor);

        int iw = borderSprite.getWidth() >> 1;
        int ih = borderSprite.getHeight() >> 1;

        int localCamX = cameraX;
        int localCamY = cameraY;

        // The same recoil jitter as the camera, so the border tiles shake along with the view.
        if (recoilTimer > 0)
        {
            localCamX += (MathUtil.nextRandomScaled(3)) - 1;
            localCamY += (MathUtil.nextRandomScaled(3)) - 1;
        }

        if (drawSides && leftEdge < 0)
        {
            graphics.fillRect(0, 0, -leftEdge, screenHeight);
            borderSprite.setFrame(7);
            for (int i = -(localCamY % ih); i < screenHeight; i += ih)
                borderSprite.draw(graphics, -leftEdge, i);
        }

        if (drawTop && topEdge < 0)
        {
            graphics.fillRect(0, 0, screenWidth, -topEdge);
            borderSprite.setFrame(1);
            for (int j = -(localCamX % iw); j < screenWidth; j += iw)
                borderSprite.draw(graphics, j, -topEdge);

            if (leftEdge < 0)
            {
                borderSprite.setFrame(0);
                borderSprite.draw(graphics, -leftEdge, -topEdge);
            }
        }

        if (drawSides && rightEdge < screenWidth)
        {
            graphics.fillRect(rightEdge, 0, screenWidth - rightEdge, screenHeight);
            borderSprite.setFrame(3);
            for (int k = -(localCamY % ih); k < screenHeight; k += ih)
                borderSprite.draw(graphics, rightEdge, k);

            if (topEdge < 0)
            {
                borderSprite.setFrame(2);
                borderSprite.draw(graphics, rightEdge, -topEdge);
            }
        }

        if (bottomEdge < screenHeight)
        {
            graphics.fillRect(0, bottomEdge, screenWidth, screenHeight - bottomEdge);
            borderSprite.setFrame(5);
            for (int m = -(localCamX % iw); m < screenWidth; m += iw)
                borderSprite.draw(graphics, m, bottomEdge);

            if (leftEdge < 0)
            {
                borderSprite.setFrame(6);
                borderSprite.draw(graphics, -leftEdge, bottomEdge);
            }

            if (rightEdge < screenWidth)
            {
                borderSprite.setFrame(4);
                borderSprite.draw(graphics, rightEdge, bottomEdge);
            }
        }
    }

    /**
     * Draws limb index 0-4 from GameCore.partPositions, six ints per limb: 0-1 are the part and
     * 4-5 its attachment offset from the player. The frame is chosen by the angle between part and
     * attachment. Limb 0 is re-anchored 7 pixels (1792 with 8 fractional bits) back from the part
     * along that direction.
     */
    private static void renderLimb(Graphics graphics, int index)
    {      
        int lead = GameCore.velocityShake;

        if (GameCore.gameState != 0)
            lead = 0;

        int leadX = (GameCore.playerX - GameCore.prevPlayerX) * lead / 33;
        int leadY = (GameCore.playerY - GameCore.prevPlayerY) * lead / 33;

        int idx = index * 6;

        // Positions are fixed point with 8 fractional bits
        int partX = (GameCore.partPositions[idx] * 45 >> 7) - (cameraX << 8);
        int partY = (GameCore.partPositions[idx + 1] * 45 >> 7) - (cameraY << 8);

        int ox = ((GameCore.playerX + leadX + GameCore.partPositions[idx + 4]) * 45 >> 7) - (cameraX << 8);
        int oy = ((GameCore.playerY + leadY + GameCore.partPositions[idx + 5]) * 45 >> 7) - (cameraY << 8);

        // dx and dy are whole pixels from the attachment to the part.
        int dx = partX - ox >> 8;
        int dy = partY - oy >> 8;

        if (index == 0)
        {
            int length = MathUtil.approxMagnitude(dx, dy);

            // A zero length is raised to 1 so the division below never sees zero.
            if (length == 0)
                length = 1;

            ox = partX - dx * 1792 / length;
            oy = partY - dy * 1792 / length;
        }

        int angle = MathUtil.atan2Approx(dy, dx) >> 8;

        bodySprite.setSequence(layerFlags[index] & 0xFFFF, 0, false);
        // The frame is angle * frameCount / 256, applied to the sequence picked from layerFlags.
        int frameIndex = angle * bodySprite.getFrameCount() >> 8;
        bodySprite.setFrame(frameIndex);
        bodySprite.draw(graphics, ox >> 8, oy >> 8);

        // Limbs with index at least 5 - collectedCount also get the HUD Dialog on the part:
        // collectedCount 2 marks limbs 3 and 4. Limb 0 never gets it.
        if (index >= 1 && 5 - GameCore.collectedCount <= index)
            hudSprite.draw(graphics, partX >> 8, partY >> 8);
    }

    /**
     * x and y are the box centre. The box is filled with color, then outlined in black.
     */
    private static void drawBox(Graphics graphics, int x, int y, int w, int h, int color)
    {
        graphics.setColor(color);
        graphics.fillRect(x - (w >> 1), y - (h >> 1), w, h);
        graphics.setColor(0);
        graphics.drawRect(x - (w >> 1), y - (h >> 1), w, h);
    }

    /**
     * Background for the menu screens. The listed types get a plain white screen. Others get the
     * sky gradient over ground color palette[3], with a top bar animStep * 2 tall centred on y 0,
     * so animStep pixels show. Types 0, 65536, 24, 26 and 29 skip the bar unless they are 10, 11
     * or 18 or, with music off, 1, 2, 5, 14, 15 or 16.
     */
    public static final void renderScreen(Graphics graphics, int type, int animStep)
    {
        int w = screenWidth;
        int h = screenHeight;

        if (type == 7 || type == 8 || type == 27 || type == 28 || type == 33 || type == 32 || type == 34 || type == 24 || type == 31)
        {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, w, h);
            return;
        }

        // Sky
        int top = 0xA2E1FB;
        int bottom = palette[3];

        int midY = h >> 1;

        fillGradient(graphics, 0, 0, w,
                midY, top, bottom, 5);

        // Ground
        graphics.setColor(bottom);
        graphics.fillRect(0, midY, w, h - midY);

        if (type != 10 && type != 11 && type != 18
                && (GameCore.musicEnabled || type != 2 && type != 5 && type != 14 && type != 1 && type != 16 && type != 15))
        {
            if (type != 0 && type != 65536 && type != 24 && type != 26 && type != 29)
                drawBox(graphics, w >> 1, 0, w + 30 + 30, animStep << 1, 0xDCF7B7);
            return;
        }

        drawBox(graphics, w >> 1, 0, w + 30 + 30, animStep << 1, 0xDCF7B7);
    }

    /**
     * guardA draws a chain of frame 3 flames every 8 pixels from its centre to past the left edge,
     * with head frame 2. guardB draws frame 1 to past the right edge, with head frame 0. Each
     * flame bobs by up to 3 pixels, its phase advancing 32 angle steps per index.
     */
    private static void renderFlames(Graphics graphics, Entity guard)
    {
        // The flames draw only while fireSprite exists.
        if (fireSprite == null)
            return;

        guard.advance();

        int px = (Entity.hitX * 45 >> 7) - cameraX;
        int py = (Entity.hitY * 45 >> 7) - cameraY;

        int guardWidth = Entity.hitWidth * 45 >> 7;
        int guardHeight = Entity.hitHeight * 45 >> 7;

        int ox;
        int offsetY;
        if (guard == GameCore.guardA)
        {
            fireSprite.setFrame(3);

            ox = px + (guardWidth >> 1);

            for (int i = 0; ox > -8; i++, ox -= 8)
            {
                offsetY = (MathUtil.sinAt((GameCore.totalTime >> 2) + ((i << 10) >> 5)) * 3) >> 12;
                fireSprite.draw(graphics, ox, py + (guardHeight >> 1) + offsetY);
            }

            offsetY = (MathUtil.sinAt(GameCore.totalTime >> 2) * 3) >> 12;
            fireSprite.setFrame(2);
            fireSprite.draw(graphics, px + (guardWidth >> 1), py + (guardHeight >> 1) + offsetY);
        }
        else if (guard == GameCore.guardB)
        {
            int i = 0;

            fireSprite.setFrame(1);

            for (ox = px + (guardWidth >> 1); ox < screenWidth + 8; ox += 8, i++)
            {
                offsetY = (MathUtil.sinAt((GameCore.totalTime >> 2) + ((i << 10) >> 5)) * 3) >> 12;
                fireSprite.draw(graphics, ox, py + (guardHeight >> 1) + offsetY);
            }

            offsetY = (MathUtil.sinAt(GameCore.totalTime >> 2) * 3) >> 12;
            fireSprite.setFrame(0);
            fireSprite.draw(graphics, px + (guardWidth >> 1), py + (guardHeight >> 1) + offsetY);
        }
    }

    /**
     * alpha runs 0..1024 and reveals that share of the characters: 512 on a 10-character text
     * draws 5. x is centred on the full text's width, so the text does not move as it grows.
     */
    private static void drawCenteredText(Graphics graphics, String text, int x, int y, int alpha)
    {
        graphics.setColor(0);
        graphics.drawString(text.substring(0, text.length() * alpha / 1024), x - (GameCore.screen.stringWidth(text) >> 1), y, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Draws bands of step pixels from colorFrom at row 0 toward colorTo at row h - 1, and trims
     * the last band to fit. When the colors differ h must be above 1, since each channel divides
     * by h - 1. With h 10 and step 5, the second band starts at row 5 with 5/9 of the blend.
     */
    private static void fillGradient(Graphics graphics, int startX, int startY, int w, int h, 
            int colorFrom, int colorTo, int step)
    {
        if (colorFrom != colorTo)
        {
            int lr1 = (colorFrom >> 16) & 0xFF;
            int lg1 = (colorFrom >> 8) & 0xFF;
            int lb1 = colorFrom & 0xFF;

            int lr2 = (colorTo >> 16) & 0xFF;
            int lg2 = (colorTo >> 8) & 0xFF;
            int lb2 = colorTo & 0xFF;

            lr2 -= lr1;
            lg2 -= lg1;
            lb2 -= lb1;

            for (int i = 0; i < h; i += step)
            {
                if (i + step > h)
                    step = h - i;

                graphics.setColor(
                        lr1 + lr2 * i / (h - 1),
                        lg1 + lg2 * i / (h - 1),
                        lb1 + lb2 * i / (h - 1));
                graphics.fillRect(startX, startY + i, w, step);
            }
        }
        else
        {
            graphics.setColor(colorFrom);
            graphics.fillRect(startX, startY, w, h);
        }
    }

    /**
     * Frees the per-level sprites and text and clears entities. Fields not listed here, such as
     * turretSprite, timerDigits and the arena, pipe, wall and boss sets, keep their Dialogs. The
     * null-guarded sprites are rebuilt by the next loadStateSprites pass.
     */
    public static void release()
    {
        entities = null;
        tileMapSprite = releaseSprite(tileMapSprite);
        pickupSprite = releaseSprite(pickupSprite);
        enemySprite = releaseSprite(enemySprite);
        enemyIcon = releaseSprite(enemyIcon);
        bodySprite = releaseSprite(bodySprite);
        scoreDigits = releaseSprite(scoreDigits);
        playerSprite = releaseSprite(playerSprite);
        indicatorSprite = releaseSprite(indicatorSprite);
        smokeSprite = releaseSprite(smokeSprite);
        trackSprite = releaseSprite(trackSprite);
        healthBarSprite = releaseSprite(healthBarSprite);
        aimSprite = releaseSprite(aimSprite);
        currentText = null;
        textLines = null;
    }
}
