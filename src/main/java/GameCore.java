/*
 * Runs a rope-swinging level game: it parses a text level into a tile map and pooled entities,
 * simulates the ape in fixed 33 ms steps, and reports wins and failures to the caller through
 * tick's return value. reloadLevel clears all static level state, parses the file, builds the
 * objective card and hangs the ape below the exit anchor; tick then runs step, which drives a
 * game-state machine (card, play, failed, reached, knock-back) and a player-state machine (flying,
 * hanging, reaching, stunned, standing). The public update and collision methods are per-entity
 * hooks that work on the same static fields. Progress (opened levels, five high scores, unlock
 * bits) lives in one record of the "progress" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game itself: the level, the ape, its objectives, the special levels, the campaign and the
 * saved progress. Positions and velocities are fixed point with 8 fractional bits in world pixels;
 * one simulation step is 33 ms.
 */
public final class GameCore {
   /**
    * Length of one simulation step in ms; tick runs as many whole steps as the accumulated time
    * covers, and every ms timer below moves by this amount per step.
    */
   private static final int STEP = 33;
   /**
    * Added to the vertical speed each flying or swinging step, in 8.8 fixed point per step:
    * 140/256 is about 0.55 px per step per step.
    */
   private static final int GRAVITY = 140;
   /**
    * Horizontal speed added on each swing step while the swing's energy is below four fifths of
    * the rope's full height, so a hanging ape swings higher by itself.
    */
   private static final int PUMP = 40;
   /**
    * Fixed speed of a reach toward a targeted anchor: 2300/256 is about 9 px per step.
    */
   private static final int REACH_SPEED = 2300;
   /**
    * Upward speed of a jump from standing, and of the bounce off a struck wall boss: about 18.75
    * px per step.
    */
   private static final int JUMP_SPEED = 4800;
   /**
    * Upward speed given by the launcher platform.
    */
   private static final int LAUNCH_SPEED = 5500;
   /**
    * Landing while falling faster than this (about 19.5 px per step) stuns the ape (player state
    * 3) instead of standing it up (state 4).
    */
   private static final int HARD_LANDING = 5000;

   public static Scene screen;
   /**
    * Zero means no time limit; play counts trialPlayed up only during live play, and reloadLevel
    * resets neither field, so the limit spans all levels played.
    */
   private static int trialLength;
   private static int trialPlayed;
   /**
    * Set by tick when a result arrives: true only for a win on a level that is not the last of its
    * pack (levelIndex % 10 == 9).
    */
   public boolean levelCleared;

   // Progress, kept in the record store
   public static boolean[] levelDone = new boolean[21];
   /**
    * Kept in descending order by addHighScore.
    */
   public static int[] highScores = new int[5];
   /**
    * A bit set; each bit is tested and set on its own and saved with the levels.
    */
   private static int unlockFlags;
   public static int currentPack;
   public static int selectedLevel;
   /**
    * Picks the resource /res/level<levelIndex>.txt, and levelIndex % 10 picks the level name text
    * on the card.
    */
   public static int levelIndex;

   // Level
   public static int mapWidth;
   /**
    * Row-major, mapWidth bytes per row; '.' is stored as 0 and a digit as its value.
    */
   public static byte[] tileMap = new byte[0];
   /**
    * World size from the tile count as tiles * 12 * 128 / 45; for example 30 tiles give 360 << 7 =
    * 46080, / 45 = 1024 px.
    */
   public static int pixelWidth;
   public static int pixelHeight;
   public static int startX;
   public static int startY;
   /**
    * Bit 1 asks for every enemy killed, bit 2 for every collectable banked; campaign mode forces
    * 1.
    */
   public static int objectiveFlags;
   /**
    * Seconds; 90 unless the level file has a time line.
    */
   private static int levelTime;

   // Game and player state
   public static int gameState;
   /**
    * ms since the last setGameState; stateTimer is ms since the last setPlayerState.
    */
   public static int stateTime;
   public static int stateTimer;
   public static int totalTime;
   /**
    * ms not yet spent on a whole step, carried to the next tick.
    */
   public static int tickAccumulator;
   /**
    * After each tick, the leftover ms below one step.
    */
   public static int velocityShake;
   /**
    * 0 flying, 1 hanging from playerObject, 2 reaching for targetObject, 3 stunned after a hard
    * landing, 4 standing.
    */
   public static int playerState;
   public static int playerX;
   public static int playerY;
   public static int prevPlayerX;
   public static int prevPlayerY;
   public static int velocityX;
   public static int velocityY;
   public static int heading;
   /**
    * Five limbs of six ints each: slots 0 and 1 the eased position, slots 4 and 5 the offset from
    * the body, all fixed point.
    */
   public static int[] partPositions = new int[30];
   /**
    * The anchor last held; knock-back slides the ape back to it.
    */
   public static Entity playerObject;
   /**
    * While reaching, the anchor being reached; while flying, the nearest anchor ahead within 175,
    * or null.
    */
   public static Entity targetObject;
   /**
    * The type 1 entity carrying flag 4096; the ape starts below it, banks collectables on it and,
    * outside the campaign, ends the level by hanging on it.
    */
   public static Entity exitObject;
   /**
    * True while flying with an anchor ahead in range.
    */
   public static boolean resetTarget;
   /**
    * id of the entity handleCollision handled last, so touching the same entity over several steps
    * counts once; -1 after a load.
    */
   public static int playerDir = -1;
   /**
    * World pixels, kept between 40 and 90 by hang.
    */
   private static int ropeLength;
   /**
    * Start point of the knock-back slide, fixed point.
    */
   private static int knockX;
   private static int knockY;
   /**
    * Set by onKey and consumed by the next step, so a press between ticks is not lost.
    */
   private static boolean firePressed;
   private static boolean pausePending;
   /**
    * 300 ms after each load, handed out once by takeResetDelay.
    */
   private static int resetDelay;
   /**
    * 0 while nothing is decided, 2 for a win, 3 for a confirmed failure; any non-zero value stops
    * tick's step loop.
    */
   private static int result;

   // Objectives
   public static int enemyCount;
   /**
    * Kills so far; campaign episodes end once this reaches targetKills.
    */
   public static int killedEnemies;
   public static int collectableCount;
   /**
    * Collectables carried (at most 4) and not yet banked; pickupCount totals those banked on the
    * exit anchor.
    */
   public static int collectedCount;
   public static int pickupCount;

   // Overlay text and the objective card
   public static int overlayMode;
   public static int overlayElapsed;
   /**
    * Pixels past the left edge at which scrolling ends; -1 keeps it scrolling.
    */
   public static int overlayTarget;
   public static String overlayText;
   public static int scrollOffset;
   /**
    * The objective card; in the campaign fail reuses it as the game-over card.
    */
   public static Form menu;
   public static int menuX;
   public static int menuY;
   public static boolean showHint;

   // Flags read by the screens
   public static boolean backdropPainted;
   public static boolean musicEnabled;
   public static boolean needsRedraw;
   public static boolean needsSave;

   // Campaign
   public static boolean campaignMode;
   /**
    * Campaign episode, from 1; it scales the score per kill and per episode and the kill target.
    */
   public static int episode;
   public static int score;
   public static int targetKills;
   public static int timeLimit;
   public static int timeLeft;
   /**
    * 0 when off; nextEpisode sets it to 1 and play then adds each step's ms.
    */
   public static int bonusTimer;
   public static String titleText;
   public static String subtitleText;
   public static String footerText;

   // Platform
   public static boolean hasPlatform;
   /**
    * ms driving the launcher's slide.
    */
   public static int platformTimer;
   /**
    * -1 when the launcher is ready; a launch sets 1000 and updatePlatform counts it down.
    */
   public static int platformCooldown;
   /**
    * Direction of the last non-zero horizontal speed, used for jumps and launches.
    */
   public static boolean playerForward;

   // Wall boss
   public static boolean bossActive;
   /**
    * See updateBoss for the phases; 5 means beaten, as objectivesMet requires.
    */
   public static int bossPhase;
   /**
    * Counts updateBoss calls, not ms; phaseDuration is in the same unit.
    */
   public static int phaseTimer;
   public static int phaseDuration;
   public static boolean bossDirection;
   /**
    * Hits left, from 6; each hit in phase 2 removes one.
    */
   public static int bossHealth;
   /**
    * Hit n (0 to 5) sets bits n and n + 6.
    */
   public static int bossShotMask;

   // Ring arena
   public static Entity arenaObject;
   /**
    * Advanced 16 per updateRingSprites call; the anchors use it >> 4 and the crate >> 3.
    */
   public static int orbitAngle;
   public static Entity[] playerObjects;

   // Boss mode
   public static boolean bossMode;
   /**
    * The boss base from the level's boss line, in world pixels.
    */
   public static int baseX;
   public static int baseY;
   /**
    * ms to the next alarm; aimMissed is 0 only in its last 750 ms.
    */
   public static int nextAlarm;
   /**
    * Each change of alarmCount restarts ringTimer at 300 ms once per change, tracked through
    * alarmsSeen.
    */
   public static int alarmCount;
   private static int alarmsSeen;
   public static int ringTimer;
   public static int bossHitPoints;
   public static int aimMissed;
   public static int guardDelay;

   // Guards
   public static Entity guardA;
   public static Entity guardB;
   public static boolean hasGuards;

   /**
    * Prepares the configuration and the screen before any level is loaded.
    */
   public GameCore() {
      Config.prepare();
      GameView.initScreen();
   }

   /**
    * The level's message is drawn over the closed iris, so it takes the bright highlight style.
    */
   public static final void setScreen(Scene scene, Scene left, Scene right, Scene font) {
      // Of the four scenes only right is stored.
      screen = right;
   }

   /**
    * While the panel is unpaid and ms is positive, play ends as failed after ms of play in all.
    */
   public final void setListener(GameListener listener, boolean paid, int ms) {
      // A paid panel or a non-positive ms leaves trialLength at 0 or below, which play treats as
      // no limit; the listener is not stored.
      trialLength = paid ? 0 : ms;
   }

   /**
    * Index into levelDone; pack 1 level 3 gives 13.
    */
   public static final int packLevelKey(int pack, int level) {
      return pack * 10 + level;
   }

   /**
    * Defaults come first, so a missing, empty or unreadable store leaves default progress; a read
    * that fails midway keeps the values read before the failure. Record 1 holds 20 booleans, 5
    * ints and the unlock int, in the order saveProgress writes them.
    */
   public static final void loadProgress() {
      defaultProgress();
      try {
         // The true argument creates the store when absent.
         RecordStore store = RecordStore.openRecordStore("progress", true);
         if (store.getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            for (int i = 0; i < 20; i++) {
               levelDone[i] = in.readBoolean();
            }
            for (int i = 0; i < 5; i++) {
               highScores[i] = in.readInt();
            }
            unlockFlags = in.readInt();
         }
         store.closeRecordStore();
      } catch (Exception ex) {
      }
   }

   private static void defaultProgress() {
      for (int i = 0; i < levelDone.length; i++) {
         // Only level 0 starts open; all 21 entries are cleared.
         levelDone[i] = i == 0;
      }
      for (int i = 0; i < 5; i++) {
         highScores[i] = 0;
      }
      unlockFlags = 0;
   }

   /**
    * Writes the layout loadProgress reads; any failure is ignored and the progress stays only in
    * memory.
    */
   private static void saveProgress() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         for (int i = 0; i < 20; i++) {
            out.writeBoolean(levelDone[i]);
         }
         for (int i = 0; i < 5; i++) {
            out.writeInt(highScores[i]);
         }
         out.writeInt(unlockFlags);
         byte[] data = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore("progress", true);
         // The first save adds the record, which takes id 1 in a new store, the id later saves and
         // loads use.
         if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception ex) {
      }
   }

   /**
    * Clears progress in memory and on the store at once.
    */
   public static final void resetProgress() {
      defaultProgress();
      saveProgress();
   }

   /**
    * Opens every level.
    */
   public static final void openAllLevels() {
      // Opens the 20 entries that are saved; the change is saved at once.
      for (int i = 0; i < 20; i++) {
         levelDone[i] = true;
      }
      saveProgress();
   }

   /**
    * The newest open level of the current pack, or 10 once the next pack is open too.
    */
   public static final int findUnlockedLevel() {
      // Tests the entry after each level; in pack 0 with levels 0 to 3 open, levelDone[1], [2] and
      // [3] pass and [4] stops the loop, giving 3. In pack 1 level 9 tests entry 20.
      int level = 0;
      while (level < 10 && levelDone[packLevelKey(currentPack, level) + 1]) {
         level++;
      }
      return level;
   }

   /**
    * The newest pack whose first level is open.
    */
   public static final int findNewestPack() {
      // The loop bound caps the answer at 1.
      int pack = 0;
      while (pack < 1 && levelDone[packLevelKey(pack + 1, 0)]) {
         pack++;
      }
      return pack;
   }

   /**
    * A pack is open when its first level is.
    */
   public static final boolean isPackLocked(int pack) {
      return !levelDone[packLevelKey(pack, 0)];
   }

   public static final boolean hasUnlockFlag(int flag) {
      return (unlockFlags & flag) != 0;
   }

   public static final void setUnlockFlag(int flag) {
      // Saved at once, so an unlock survives a restart.
      unlockFlags |= flag;
      saveProgress();
   }

   /**
    * Puts score into the five high scores, highest first.
    */
   private static void addHighScore(int value) {
      // Example: with 50, 40, 30, 20, 10 and value 35, the loop stops at i = 2, shifts 30 and 20
      // down one, drops 10 and gives 50, 40, 35, 30, 20. A value equal to an entry goes below it,
      // a value not above any entry is dropped, and progress is saved either way.
      for (int i = 0; i < 5; i++) {
         if (value > highScores[i]) {
            System.arraycopy(highScores, i, highScores, i + 1, 4 - i);
            highScores[i] = value;
            break;
         }
      }
      saveProgress();
   }

   /**
    * First episode: 60 s and five kills; the caller loads the level.
    */
   public static final void newGame() {
      score = 0;
      episode = 1;
      timeLimit = 60000;
      timeLeft = timeLimit;
      bonusTimer = 0;
      targetKills = 5;
      levelIndex = 0;
   }

   public static final void startCampaign() {
      newGame();
      reloadLevel();
   }

   /**
    * Moving to episode 2 adds 200 points, sets the target to 7 kills, adds 15 s capped at
    * timeLimit and loads level 1; the level cycles through 0 to 9. bonusTimer is set after
    * reloadLevel, which leaves it and timeLeft alone in the campaign.
    */
   private static void nextEpisode() {
      episode++;
      score += 100 * episode;
      targetKills = 3 + 2 * episode;
      timeLeft = Math.min(timeLimit, timeLeft + 15000);
      levelIndex = (episode - 1) % 10;
      reloadLevel();
      bonusTimer = 1;
   }

   public static final void resetGameState() {
      reloadLevel();
   }

   /**
    * Returns the delay once; later calls give 0 until the next load.
    */
   public static final int takeResetDelay() {
      int delay = resetDelay;
      resetDelay = 0;
      return delay;
   }

   /**
    * Loads level levelIndex from /res/level<levelIndex>.txt and every sprite it draws with.
    */
   public static final void reloadLevel() {
      // Everything the parser counts or links is cleared first, since readLevel and addEntity only
      // add to those fields. The card is built after parsing because it shows the counts. The
      // level must contain an exit anchor, since the ape is placed from exitObject.
      GameView.initScreen();
      EntityPool.resetPool();
      objectiveFlags = enemyCount = killedEnemies = collectableCount = collectedCount = pickupCount = 0;
      exitObject = playerObject = targetObject = arenaObject = guardA = guardB = null;
      playerDir = -1;
      playerObjects = null;
      hasPlatform = bossActive = bossMode = hasGuards = false;
      platformTimer = 0;
      platformCooldown = -1;
      bossPhase = phaseTimer = bossShotMask = orbitAngle = alarmCount = alarmsSeen = ringTimer = guardDelay = 0;
      bossHealth = 6;
      phaseDuration = 120;
      nextAlarm = 4000;
      overlayMode = 0;
      levelTime = 90;
      readLevel(new String(readLevelFile()));
      bossHitPoints = guardDelay;
      if (!campaignMode) {
         // Outside the campaign the clock is the level's time; in the campaign timeLeft carries
         // over between episodes.
         timeLimit = timeLeft = levelTime * 1000;
      } else {
         objectiveFlags = 1;
      }
      titleText = Device.getText(58);
      subtitleText = Device.getText(56);
      footerText = Device.getText(57);
      // Sprites for states 0 to 22, 23 in all.
      for (int step = 0; step <= 22; step++) {
         GameView.loadStateSprites(step);
      }
      buildCard();
      needsRedraw = false;
      firePressed = pausePending = false;
      result = 0;
      resetDelay = 300;
      AudioManager.getInstance().muted = false;
      velocityX = velocityY = 0;
      playerX = prevPlayerX = exitObject.x;
      // 60 << 8 puts the ape 60 px below the anchor, so hang measures a rope of 60, inside its 40
      // to 90 range.
      playerY = prevPlayerY = exitObject.y + (60 << 8);
      hang(exitObject);
      // All five limbs start at the body so they do not ease in from the previous level's places.
      for (int i = 0; i < 30; i += 6) {
         partPositions[i] = playerX;
         partPositions[i + 1] = playerY;
      }
      // Screen pixels are world pixels * 45 / 128; a world x of 256 px gives 11520 >> 7 = 90.
      GameView.setCameraCenter((playerX >> 8) * 45 >> 7, (playerY >> 8) * 45 >> 7, GameView.screenWidth >> 1, GameView.screenHeight >> 1);
      GameView.resetLevel();
      // Later campaign episodes start in live play; every other load first shows the card.
      setGameState(campaignMode && episode > 1 ? 0 : 1);
   }

   private static byte[] readLevelFile() {
      try {
         return Device.readResource("/res/level" + levelIndex + ".txt");
      } catch (IOException ex) {
         // A missing level becomes an unchecked exception naming the index.
         throw new RuntimeException("level " + levelIndex);
      }
   }

   /**
    * One statement a line: size W H (tiles), row TILES, time SECONDS, goal BITS, boss X Y,
    * mark X Y W H, and e TYPE KIND X Y W H RADIUS FLAGS for each entity (world pixels).
    */
   private static void readLevel(String text) {
      // Lines without a space are skipped, so every keyword needs at least one argument; size must
      // come before the row lines, which write into the map it allocates. Unknown keywords are
      // ignored.
      int row = 0;
      int start = 0;
      while (start < text.length()) {
         int end = text.indexOf('\n', start);
         if (end < 0) {
            end = text.length();
         }
         String line = text.substring(start, end).trim();
         start = end + 1;
         int space = line.indexOf(' ');
         if (line.length() == 0 || line.charAt(0) == '#' || space < 0) {
            continue;
         }
         String word = line.substring(0, space);
         String rest = line.substring(space + 1).trim();
         if (word.equals("row")) {
            for (int i = 0; i < rest.length() && i < mapWidth; i++) {
               // Characters past mapWidth are ignored; any character other than '.' is stored as
               // its code minus '0'.
               tileMap[row * mapWidth + i] = (byte) (rest.charAt(i) == '.' ? 0 : rest.charAt(i) - '0');
            }
            row++;
            continue;
         }
         // Parsed for every keyword but row; a non-numeric argument throws NumberFormatException
         // out of readLevel.
         int[] v = numbers(rest);
         if (word.equals("size")) {
            mapWidth = v[0];
            tileMap = new byte[v[0] * v[1]];
            pixelWidth = (v[0] * 12 << 7) / 45;
            pixelHeight = (v[1] * 12 << 7) / 45;
         } else if (word.equals("time")) {
            levelTime = v[0];
         } else if (word.equals("goal")) {
            objectiveFlags = v[0];
         } else if (word.equals("boss")) {
            bossMode = true;
            baseX = v[0];
            baseY = v[1];
            guardA = EntityPool.spawn((byte) 68, v[0], v[1]);
            guardA.setFlag(8, true);
         } else if (word.equals("mark")) {
            // The rectangle is given in world pixels and passed on in fixed point.
            EntityPool.markInRect(v[0] << 8, v[1] << 8, v[2] << 8, v[3] << 8);
         } else if (word.equals("e")) {
            addEntity(v);
         }
      }
   }

   private static int[] numbers(String s) {
      // Splits on single spaces: repeated spaces give empty pieces that are skipped, missing
      // values stay 0 and values past the eighth are ignored; "3 4" gives 3, 4 and six zeros.
      int[] v = new int[8];
      int n = 0;
      int start = 0;
      while (start < s.length() && n < 8) {
         int end = s.indexOf(' ', start);
         if (end < 0) {
            end = s.length();
         }
         if (end > start) {
            v[n++] = Integer.parseInt(s.substring(start, end));
         }
         start = end + 1;
      }
      return v;
   }

   private static void addEntity(int[] v) {
      // The layout is type, kind, x, y, width, height, radius, flags; radius also becomes size,
      // and the flags are added to those spawn set.
      Entity e = EntityPool.spawn((byte) v[0], v[2], v[3]);
      e.kind = (byte) v[1];
      e.width = v[4];
      e.height = v[5];
      e.radius = v[6];
      e.size = v[6];
      e.flags |= v[7];
      switch (v[0]) {
         case 1:
            // Only a type 1 entity with flag 4096 is the exit; if several carry it, the last one
            // read wins.
            if (e.isFlagSet(4096)) {
               exitObject = e;
               startX = v[2];
               startY = v[3];
            }
            break;
         case 36:
            collectableCount++;
            break;
         case 65:
            hasPlatform = true;
            break;
         case 66:
            bossActive = true;
            break;
         case 67:
            arenaObject = e;
            // The arena brings four anchors of type 1, kind 2, flag 1024, placed on the ring at
            // once; that call also advances orbitAngle by 16.
            playerObjects = new Entity[4];
            for (int k = 0; k < 4; k++) {
               playerObjects[k] = EntityPool.spawn((byte) 1, v[2], v[3]);
               playerObjects[k].kind = 2;
               playerObjects[k].setFlag(1024, true);
            }
            updateRingSprites(e);
            break;
         case 70:
            hasGuards = true;
            // Kind 3 becomes guardA, any other kind guardB.
            if (e.kind == 3) {
               guardA = e;
            } else {
               guardB = e;
            }
            break;
         case 100:
         case 101:
         case 102:
         case 103:
         case 104:
            // Types 100 to 104 are enemies; handleCollision counts their kills.
            enemyCount++;
            break;
         default:
            break;
      }
   }

   /**
    * The objective card shown before play starts, and at the end of a campaign.
    */
   private static void buildCard() {
      // Width and height of the card's box in screen pixels.
      menuX = GameView.screenWidth * 3 / 4;
      menuY = GameView.screenHeight / 3;
      menu = new Form();
      menu.setLayout(0, 4, 2);
      if (campaignMode) {
         // The campaign card shows the episode and the kill target; other levels show their name
         // and one entry for each active objective.
         menu.append(Device.getText(55) + " " + episode, null, 0);
         menu.addEntry(0, -1, Device.getText(50) + ": " + targetKills, null, -1);
      } else {
         // Level names use text ids 39 to 48.
         menu.append(Device.getText(39 + levelIndex % 10), null, 0);
         if ((objectiveFlags & 1) != 0) {
            menu.addEntry(0, -1, Device.getText(50) + ": " + enemyCount, null, -1);
         }
         if ((objectiveFlags & 2) != 0) {
            menu.addEntry(1, -1, Device.getText(51) + ": " + collectableCount, null, -1);
         }
         if (bossMode) {
            menu.addEntry(2, -1, Device.getText(52) + ": " + guardDelay, null, -1);
         }
         if (bossActive) {
            menu.addEntry(2, -1, Device.getText(53), null, -1);
         }
      }
      // Row 3 closes every card.
      menu.addEntry(3, -1, Device.getText(54), null, -1);
      // Cursor on the first entry, with no row selected.
      menu.setCursor(1, 0);
      menu.select(-1);
      menu.setBounds(0, 0, menuX, menuY);
   }

   public static final void releaseResources() {
      GameView.release();
      EntityPool.clear();
      menu = null;
      needsRedraw = true;
   }

   /**
    * The bottom of the level in world pixels.
    */
   public static final int computeHorizon() {
      return pixelHeight;
   }

   public static final void onKey(int key, int type) {
      // Type 3 asks for a pause, which tick honours; type 0 with number key 5 is fire, taken by
      // the next step.
      if (type == 3) {
         pausePending = true;
      } else if (type == 0 && Device.getKeyCode(key) == Canvas.KEY_NUM5) {
         firePressed = true;
      }
   }

   /**
    * A row of the pause menu was chosen; resuming drops the keys pressed while paused.
    */
   public static final void onMenuAction(int row) {
      // Clears both requests so neither acts once play resumes.
      pausePending = false;
      firePressed = false;
   }

   /**
    * Shows text id in the sliding box; a box already showing is replaced only when replace is set.
    */
   public static final void showOverlay(int id, boolean replace, int target) {
      // Mode 0 means no box is showing.
      if (overlayMode != 0 && !replace) {
         return;
      }
      overlayText = Device.getText(id);
      overlayMode = 1;
      overlayElapsed = 0;
      overlayTarget = target;
      // The box starts just past the right edge of the screen.
      scrollOffset = GameView.screenWidth;
   }

   private static void updateOverlay() {
      // Example: after 750 ms the box starts scrolling; with a 240 px wide screen and target 100,
      // scrollOffset must fall below -100, which takes 114 steps of 3 px, about 3.8 s, before the
      // 512 ms hold.
      overlayElapsed += STEP;
      if (overlayMode == 1 && overlayElapsed >= 750) {
         overlayMode = 2;
      } else if (overlayMode == 2) {
         scrollOffset -= 3;
         if (overlayTarget != -1 && scrollOffset < -overlayTarget) {
            overlayMode = 3;
            overlayElapsed = 0;
         }
      } else if (overlayMode == 3 && overlayElapsed >= 512) {
         overlayMode = 0;
      }
   }

   /**
    * Runs the simulation for ms. Returns 1 to pause, 2 once when the level is won, 3 once when
    * a failed level or campaign is confirmed, else 0.
    */
   public final int tick(int ms) {
      // Pausing is honoured only on the card and in live play; otherwise the request waits.
      if (pausePending && (gameState == 0 || gameState == 1)) {
         pausePending = false;
         return 1;
      }
      tickAccumulator += ms;
      // Example: 100 ms with nothing carried runs three steps (99 ms) and keeps 1 ms; a result
      // ends the loop so no step runs after it in the same call.
      while (tickAccumulator >= STEP && result == 0) {
         tickAccumulator -= STEP;
         step();
      }
      velocityShake = tickAccumulator;
      int r = result;
      if (r != 0) {
         result = 0;
         // State 4 has no case in step, so the game stays still until the caller acts on the
         // returned result.
         setGameState(4);
         this.levelCleared = r == 2 && levelIndex % 10 != 9;
      }
      return r;
   }

   private static void setGameState(int state) {
      gameState = state;
      stateTime = 0;
      showHint = false;
   }

   private static void setPlayerState(int state) {
      playerState = state;
      stateTimer = 0;
   }

   /**
    * Fire is taken once per step, so one press acts on at most one step. Entities move only during
    * live play after the intro, or during a knock-back.
    */
   private static void step() {
      totalTime += STEP;
      stateTime += STEP;
      stateTimer += STEP;
      boolean fire = firePressed;
      firePressed = false;
      prevPlayerX = playerX;
      prevPlayerY = playerY;
      updateOverlay();
      switch (gameState) {
         case 1:
            // The card ignores fire for its first 1024 ms; starting play also asks the pool to
            // collect what is visible.
            if (fire && stateTime >= 1024) {
               setGameState(0);
               EntityPool.collectVisible();
            }
            break;
         case 0:
            play(fire);
            break;
         case 2:
            // The failure screen needs 1.5 s before fire confirms it.
            if (fire && stateTime > 1500) {
               result = 3;
            }
            break;
         case 3:
            // Reaching the goal waits 1 s in state 3 and 1.5 s in state 5 before the win is
            // recorded.
            if (stateTime >= 1000) {
               setGameState(5);
            }
            break;
         case 5:
            if (stateTime >= 1500) {
               win();
            }
            break;
         case 6:
            knockBack();
            break;
         default:
            break;
      }
      if (gameState == 0 && !GameView.introActive || gameState == 6) {
         EntityPool.update(STEP);
         updateGuards();
      }
      updateParts();
      GameView.tick(STEP);
   }

   /**
    * Clocks run only in live play after the intro. Each check of gameState follows a call that can
    * end play, such as a knock-back or a guard touch, so nothing more is done in a step once play
    * is over.
    */
   private static void play(boolean fire) {
      if (GameView.introActive) {
         return;
      }
      timeLeft -= STEP;
      trialPlayed += STEP;
      if (bonusTimer > 0) {
         bonusTimer += STEP;
      }
      if (bossMode) {
         nextAlarm -= STEP;
         // aimMissed falls to 0 in the last 750 ms before the alarm.
         aimMissed = nextAlarm < 750 ? 0 : 1;
         if (alarmCount != alarmsSeen) {
            alarmsSeen = alarmCount;
            ringTimer = 300;
         }
         ringTimer -= STEP;
      }
      movePlayer(fire);
      if (gameState != 0) {
         return;
      }
      // A 24 by 24 px box centred on the body, in world pixels.
      EntityPool.interact((playerX >> 8) - 12, (playerY >> 8) - 12, 24, 24);
      if (gameState != 0) {
         return;
      }
      // Banking: hanging on the exit while carrying 3 adds 150 points and takes 3 from the
      // collectables still needed.
      if (playerState == 1 && playerObject == exitObject && collectedCount > 0) {
         pickupCount += collectedCount;
         collectableCount -= collectedCount;
         score += 50 * collectedCount;
         collectedCount = 0;
      }
      // The campaign kill target is checked before the clock, so reaching it on the last ms still
      // advances.
      if (campaignMode && killedEnemies >= targetKills) {
         nextEpisode();
      } else if (timeLeft <= 0 || trialLength > 0 && trialPlayed >= trialLength) {
         fail();
      } else if (!campaignMode && playerState == 1 && playerObject == exitObject && objectivesMet()) {
         setGameState(3);
      }
   }

   /**
    * Each clause passes when its objective is off for this level.
    */
   private static boolean objectivesMet() {
      return ((objectiveFlags & 1) == 0 || killedEnemies >= enemyCount)
         && ((objectiveFlags & 2) == 0 || collectableCount == 0)
         && (!bossMode || EntityPool.allDone())
         && (!bossActive || bossPhase == 5);
   }

   /**
    * In the campaign the score is recorded and the card turns into the game-over card showing it;
    * in any mode the ape lets go and the failure screen waits for fire.
    */
   private static void fail() {
      if (campaignMode) {
         addHighScore(score);
         menu.close();
         menu.setLayout(0, 1, 2);
         menu.append(Device.getText(60), null, 0);
         menu.addEntry(0, -1, Device.getText(59) + ": " + score, null, -1);
         menu.setBounds(0, 0, menuX, menuY);
      }
      EntityPool.releaseHooks(0);
      setPlayerState(0);
      setGameState(2);
   }

   private static void win() {
      // Opens the next level; index 19 has no next entry among the 20 saved.
      int next = levelIndex + 1;
      if (next < 20) {
         levelDone[next] = true;
      }
      saveProgress();
      // Stops tick's step loop and is returned once.
      result = 2;
   }

   /**
    * Rope length is the present distance clamped to 40..90 px: 120 px gives 90 and 20 px gives 40.
    * Grabbing an anchor with flag 8192 marks it with 16384 and recomputes bossHitPoints from the
    * marked count.
    */
   private static void hang(Entity anchor) {
      playerObject = anchor;
      targetObject = null;
      int dx = playerX - anchor.x;
      int dy = playerY - anchor.y;
      // The squares are taken in double so fixed-point distances cannot overflow int; >> 8 turns
      // the result into pixels.
      int d = (int) Math.sqrt((double) dx * dx + (double) dy * dy) >> 8;
      ropeLength = Math.max(40, Math.min(90, d));
      if (anchor.isFlagSet(8192)) {
         anchor.setFlag(16384, true);
         bossHitPoints = guardDelay - countPlanted();
      }
      setPlayerState(1);
   }

   /**
    * Counts pooled entities carrying flag 16384.
    */
   private static int countPlanted() {
      int n = 0;
      Entity[] pool = EntityPool.getPool();
      for (int i = 0; i < EntityPool.getCount(); i++) {
         if (pool[i].isFlagSet(16384)) {
            n++;
         }
      }
      return n;
   }

   private static void movePlayer(boolean fire) {
      // Fire while hanging lets go and flies on in the same step; fire while standing jumps and
      // also flies at once. A stun lasts 1000 ms before standing.
      switch (playerState) {
         case 1:
            if (fire) {
               setPlayerState(0);
               break;
            }
            swing();
            return;
         case 2:
            reach();
            return;
         case 3:
            if (stateTimer >= 1000) {
               setPlayerState(4);
            }
            return;
         case 4:
            if (fire) {
               velocityY = -JUMP_SPEED;
               velocityX = playerForward ? 512 : -512;
               setPlayerState(0);
               break;
            }
            velocityX = velocityY = 0;
            // A standing ape with no ground in the 44 by 10 px box under its feet falls.
            if (EntityPool.checkBarrier((playerX >> 8) - 22, (playerY >> 8) + 3, 44, 10) < 0) {
               setPlayerState(0);
            }
            return;
         default:
            // Fire in the air flies on if no anchor can be grabbed.
            if (fire && grab()) {
               return;
            }
            break;
      }
      fly();
   }

   /**
    * Grabs an anchor within reach at once, or reaches for the nearest one ahead.
    */
   private static boolean grab() {
      // An anchor in the 60 by 60 px box round the body is held at once without a reach.
      Entity anchor = EntityPool.findOverlapping((playerX >> 8) - 30, (playerY >> 8) - 30, 60, 60);
      if (anchor != null) {
         hang(anchor);
         return true;
      }
      anchor = EntityPool.findTarget(playerX, playerY, velocityX, velocityY, 175);
      if (anchor != null) {
         targetObject = anchor;
         setPlayerState(2);
         return true;
      }
      return false;
   }

   /**
    * Gravity first, then the move. The side walls clamp and bounce at half speed, so 1000 into the
    * right wall becomes -500; the ceiling stops upward speed. A landing counts only while moving
    * down, and lifts the ape by the reported overlap.
    */
   private static void fly() {
      velocityY += GRAVITY;
      playerX += velocityX;
      playerY += velocityY;
      if (velocityX != 0) {
         playerForward = velocityX > 0;
      }
      // Subtraction binds before the shift, so the bound is (pixelWidth - 12) << 8.
      if (playerX < 12 << 8 || playerX > pixelWidth - 12 << 8) {
         playerX = Math.max(12 << 8, Math.min(pixelWidth - 12 << 8, playerX));
         velocityX = -velocityX / 2;
      }
      if (playerY < 12 << 8) {
         playerY = 12 << 8;
         velocityY = 0;
      }
      int sink = EntityPool.checkBarrier((playerX >> 8) - 22, (playerY >> 8) + 2, 44, 10);
      if (sink >= 0 && velocityY >= 0) {
         playerY -= sink << 8;
         setPlayerState(velocityY > HARD_LANDING ? 3 : 4);
         velocityX = velocityY = 0;
      }
      targetObject = EntityPool.findTarget(playerX, playerY, velocityX, velocityY, 175);
      resetTarget = targetObject != null;
      // Heading is four times the atan2Approx value.
      heading = MathUtil.atan2Approx(velocityY, velocityX) << 2;
   }

   /**
    * A pendulum around playerObject; it pumps itself up to a swing of about 80 degrees.
    */
   private static void swing() {
      // A step moves freely, then pulls the new point back onto the rope's circle; the speed is
      // recomputed from that corrected move, so it stays along the swing.
      int ax = playerObject.x;
      int ay = playerObject.y;
      velocityY += GRAVITY;
      int below = playerY - ay;
      // Energy is half the squared speed plus gravity times height above the lowest point, in long
      // to avoid overflow; at rest at the bottom it is 0, so pumping starts. Pumping needs the ape
      // below the anchor and stops near four fifths of the rope's full height.
      long energy = ((long) velocityX * velocityX + (long) velocityY * velocityY >> 1) + (long) GRAVITY * ((ropeLength << 8) - below);
      if (below > 0 && energy < (long) GRAVITY * (ropeLength << 8) * 4 / 5) {
         velocityX += velocityX < 0 ? -PUMP : PUMP;
      }
      int nx = playerX + velocityX;
      int ny = playerY + velocityY;
      int dx = nx - ax;
      int dy = ny - ay;
      // At least 1 so a point landing on the anchor cannot divide by zero.
      int d = Math.max(1, (int) Math.sqrt((double) dx * dx + (double) dy * dy));
      // With a 60 px rope and the free point 75 px away, both offsets are scaled by 60/75.
      nx = ax + (int) ((long) dx * (ropeLength << 8) / d);
      ny = ay + (int) ((long) dy * (ropeLength << 8) / d);
      velocityX = nx - playerX;
      velocityY = ny - playerY;
      playerX = nx;
      playerY = ny;
      // Heading points from the ape toward the anchor.
      heading = MathUtil.atan2Approx(ay - ny, ax - nx) << 2;
   }

   /**
    * Flies straight at REACH_SPEED; within 60 px it hangs instead of moving that step, so the rope
    * is then at least 40 px.
    */
   private static void reach() {
      int dx = targetObject.x - playerX;
      int dy = targetObject.y - playerY;
      int d = Math.max(1, (int) Math.sqrt((double) dx * dx + (double) dy * dy));
      velocityX = (int) ((long) dx * REACH_SPEED / d);
      velocityY = (int) ((long) dy * REACH_SPEED / d);
      heading = MathUtil.atan2Approx(dy, dx) << 2;
      if (d < 60 << 8) {
         hang(targetObject);
         return;
      }
      playerX += velocityX;
      playerY += velocityY;
   }

   /**
    * Hazards send the ape back to the anchor it last held.
    */
   private static void startKnockBack() {
      // The slide starts from here with no speed, a stun and a shake, and the pool places group 2
      // at the ape.
      knockX = playerX;
      knockY = playerY;
      velocityX = velocityY = 0;
      GameView.shakeTimer = 300;
      setPlayerState(3);
      setGameState(6);
      EntityPool.placeGroup(2, playerX >> 8, playerY >> 8);
   }

   /**
    * A linear slide over 500 ms to 40 px below the last held anchor; at 250 ms the ape is halfway,
    * and at 500 it hangs there again.
    */
   private static void knockBack() {
      int t = Math.min(stateTime, 500);
      playerX = knockX + (int) ((long) (playerObject.x - knockX) * t / 500);
      playerY = knockY + (int) ((long) (playerObject.y + (40 << 8) - knockY) * t / 500);
      if (t >= 500) {
         setGameState(0);
         hang(playerObject);
      }
   }

   /**
    * Part 0 is the gripping hand, parts 1 to 4 the other limbs, each hanging from its joint.
    */
   private static void updateParts() {
      // Offsets in pixels: x 0, -8 and +8 for parts 0 to 2, -6 and +6 for parts 3 and 4; y -6 for
      // parts 0 to 2 and +10 for 3 and 4. Each target also sits 12 px lower and trails by twice
      // the horizontal speed, and each step moves a part halfway to it. The hand grips the anchor
      // while hanging and points halfway to it while reaching.
      for (int i = 0; i < 30; i += 6) {
         int part = i / 6;
         partPositions[i + 4] = (part == 0 ? 0 : part < 3 ? (part * 2 - 3) * 2048 : (part * 2 - 7) * 1536);
         partPositions[i + 5] = part < 3 ? -1536 : 2560;
         int tx = playerX + partPositions[i + 4] - velocityX * 2;
         int ty = playerY + partPositions[i + 5] + 3072;
         if (part == 0 && playerState == 1) {
            tx = playerObject.x;
            ty = playerObject.y;
         } else if (part == 0 && playerState == 2) {
            tx = playerX + (targetObject.x - playerX) / 2;
            ty = playerY + (targetObject.y - playerY) / 2;
         }
         partPositions[i] += tx - partPositions[i] >> 1;
         partPositions[i + 1] += ty - partPositions[i + 1] >> 1;
      }
   }

   public static final void handleCollision(Entity e) {
      // Only live play counts, and not the same entity twice in a row.
      if (gameState != 0 || playerDir == e.id) {
         return;
      }
      playerDir = e.id;
      switch (e.type) {
         case 100:
         case 101:
         case 102:
         case 103:
         case 104:
            e.setFlag(8, true);
            killedEnemies++;
            GameView.shakeTimer = 300;
            AudioManager.getInstance().play(262145);
            if (campaignMode) {
               // In the campaign each kill scores 10 per episode and a new enemy is spawned, so
               // the target can always be met.
               score += 10 * episode;
               EntityPool.spawnEnemy();
            }
            break;
         case 36:
            // A fifth collectable is left where it is.
            if (collectedCount < 4) {
               e.setFlag(8, true);
               collectedCount++;
            }
            break;
         case 9:
         case 69:
            startKnockBack();
            break;
         case 65:
            // Once launched, the launcher ignores touches until its 1000 ms cooldown has run out.
            if (platformCooldown < 0) {
               platformCooldown = 1000;
               velocityY = -LAUNCH_SPEED;
               velocityX = playerForward ? 600 : -600;
               setPlayerState(0);
            }
            break;
         case 66:
            if (bossPhase == 0) {
               startKnockBack();
            } else if (bossPhase == 2) {
               // With 6 health the hit is 0 and bits 0 and 6 are set; with 1 left the hit is 5,
               // bits 5 and 11, and the wall falls. The ape bounces back and up.
               int hit = 6 - bossHealth;
               bossShotMask |= 1 << hit | 1 << hit + 6;
               bossHealth--;
               setBossPhase(bossHealth == 0 ? 4 : 3, phaseDuration);
               GameView.shakeTimer = 300;
               velocityX = -velocityX;
               velocityY = -JUMP_SPEED;
               setPlayerState(0);
            }
            break;
         case 70:
            // Touching a guard fails the level.
            fail();
            break;
         default:
            break;
      }
   }

   /**
    * The launcher slides to and fro; once its cooldown has run out a touch throws the ape up.
    */
   public static final void updatePlatform(Entity e) {
      platformTimer += STEP;
      if (platformCooldown >= 0) {
         platformCooldown -= STEP;
      }
      // The offset swings between -60 and +60 px and the sum with originX is shifted into fixed
      // point, since + binds before <<. platformTimer >> 4 moves the angle one unit per 16 ms.
      e.x = e.originX + (MathUtil.sinAt(platformTimer >> 4) * 60 >> 12) << 8;
   }

   /**
    * Phase 0: the top walks along the floor and hurts; 1: it sinks; 2: the wall stands and can
    * be hit; 3: the wall shakes from a hit; 4: it falls; 5: it is gone.
    */
   public static final void updateBoss(Entity e) {
      // The cycle runs 120 calls walking, 20 sinking and 150 standing, then walks again. A hit
      // shakes for 15 calls and stands again for 150; the last hit falls for 30 calls and then
      // stays gone.
      phaseTimer++;
      switch (bossPhase) {
         case 0:
            e.height = 24;
            // The top walks 2 px per call and turns at 10 px from the left and 42 px from the
            // right.
            e.x += bossDirection ? 512 : -512;
            if (e.x >> 8 < 10 || (e.x >> 8) > pixelWidth - 42) {
               bossDirection = !bossDirection;
            }
            if (phaseTimer >= phaseDuration) {
               setBossPhase(1, 20);
            }
            break;
         case 1:
            if (phaseTimer >= phaseDuration) {
               setBossPhase(2, 150);
            }
            break;
         case 2:
            e.height = 120;
            if (phaseTimer >= phaseDuration) {
               setBossPhase(0, 120);
            }
            break;
         case 3:
            if (phaseTimer >= 15) {
               setBossPhase(2, 150);
            }
            break;
         case 4:
            if (phaseTimer >= 30) {
               setBossPhase(5, 0);
               e.setFlag(8, true);
            }
            break;
         default:
            break;
      }
      // Keeps the bottom on the floor: 24 px tall while walking, 120 while standing; minus binds
      // before the shift.
      e.y = pixelHeight - e.height << 8;
   }

   private static void setBossPhase(int phase, int duration) {
      bossPhase = phase;
      phaseTimer = 0;
      phaseDuration = duration;
   }

   /**
    * Turns the arena's four anchors and its crate round the arena centre; the crate knocks the
    * ape back.
    */
   public static final void updateRingSprites(Entity e) {
      // The centre is the entity's corner plus half its size, width << 7 being half the width in
      // fixed point. The four anchors sit 256 angle units apart and turn one unit per call one
      // way; the crate, 128 units on, turns two units per call the other way. A crate within 20 px
      // of the ape during live play knocks it back.
      orbitAngle += 16;
      int cx = e.x + (e.width << 7);
      int cy = e.y + (e.height << 7);
      for (int k = 0; k < 4; k++) {
         int angle = -(orbitAngle >> 4) + k * 256;
         playerObjects[k].x = cx + MathUtil.cosAt(angle) * e.size / 16;
         playerObjects[k].y = cy + MathUtil.sinAt(angle) * e.size / 16;
      }
      int angle = (orbitAngle >> 3) + 128;
      int crateX = cx + MathUtil.cosAt(angle) * e.size / 16;
      int crateY = cy + MathUtil.sinAt(angle) * e.size / 16;
      if (gameState == 0 && MathUtil.approxMagnitude(crateX - playerX >> 8, crateY - playerY >> 8) < 20) {
         startKnockBack();
      }
   }

   /**
    * The ground line of the arena, in world pixels, for a screen column.
    */
   public static final int getPathY(int progress, int worldX) {
      // 40 px above the level bottom plus a sine wave of up to 16 px taken at progress.
      return pixelHeight - 40 + (MathUtil.sinAt(progress) * 16 >> 12);
   }

   public static final int phaseProgress(int worldX) {
      // Four units per pixel plus one per 16 ms of play, masked to 0..1023; the + binds before the
      // &.
      return (worldX << 2) + (totalTime >> 4) & 1023;
   }

   /**
    * Debris thrown by the boss base: x and y in scaled pixels, vx and vy its speed upward.
    */
   public static final void spawnAtArea(int x, int y, int vx, int vy) {
      // Scaled pixels go back to world pixels as * 128 / 45, the reverse of the camera scale: 90
      // gives 256. The speed is kept as an offset of the origin from the start point; when spawn
      // gives null nothing is set.
      Entity e = EntityPool.spawn((byte) 69, (x << 7) / 45, (y << 7) / 45);
      if (e != null) {
         e.kind = 1;
         e.width = e.height = 16;
         e.radius = 8;
         e.originX = e.x - (vx << 8);
         e.originY = e.y + (vy << 8);
      }
   }

   /**
    * The guards climb up and down their posts.
    */
   private static void updateGuards() {
      if (hasGuards) {
         // Each guard bobs up to 80 px about its origin, half a turn out of step with the other;
         // the angle moves one unit per 8 ms of totalTime.
         guardA.y = guardA.originY + (MathUtil.sinAt(totalTime >> 3) * 80 >> 12) << 8;
         guardB.y = guardB.originY + (MathUtil.sinAt((totalTime >> 3) + 512) * 80 >> 12) << 8;
      }
   }

   /**
    * Drawing is left to the view, which reads the state kept here.
    */
   public static final void render(Graphics graphics, int state) {
      GameView.render(graphics, state);
   }
}
