/*
 * Plays real levels in MicroEmulator through Emulator and Bot, on one DCApe shared by every test
 * and sent back to the main menu before each, so GameCore's static progress and state carry over
 * from test to test unless a test resets them. startLevel walks the menus to a level and startPlay
 * gets past its objective card and flyover. The tests then check winning and unlocking, the time
 * limit, the rope physics and a fall to the floor, reading and setting GameCore fields directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameplayTest {
   private static DCApe game;

   @BeforeClass
   public static void start() throws Exception {
      game = Emulator.toMainMenu(null);
   }

   @Before
   public void backToTheMainMenu() {
      Emulator.backToMainMenu(game);
   }

   /** Main menu, Play, Levels, the pack, then the level. */
   static void startLevel(DCApe game, int pack, int level) {
      // Play, Levels, pack and level are chosen in turn; the level index checked is pack * 10 +
      // level, so pack 1 level 9 is index 19.
      Emulator.choose(game, 2);
      Emulator.choose(game, 1);
      Emulator.choose(game, pack);
      Emulator.choose(game, level);
      assertEquals(30, game.state);
      assertEquals(pack * 10 + level, GameCore.levelIndex);
   }

   /** Closes the objective card and waits for the intro flyover to end; returns its largest cameraX. */
   static int startPlay(DCApe game) {
      // The card runs 1100 ms before fire closes it; the loop then runs at most 200 frames of 33
      // ms, about 6.6 s, while the flyover lasts, keeping the farthest camera position.
      Emulator.run(game, 1100);
      Emulator.press(game, Emulator.FIRE, 100);
      int farthest = GameView.cameraX;
      for (int i = 0; i < 200 && GameView.introActive; i++) {
         Emulator.run(game, 33);
         farthest = Math.max(farthest, GameView.cameraX);
      }
      assertEquals(0, GameCore.gameState);
      return farthest;
   }

   @Test
   public void levelsOneAndTwoArePlayedToAWinThatOpensTheNextLevel() {
      // Progress is reset so level 2 starts locked whatever earlier tests opened.
      GameCore.resetProgress();
      startLevel(game, 0, 0);
      assertEquals(24, Bot.play(game, 120000));
      assertEquals(2, GameCore.killedEnemies);
      // levelDone is cleared in memory before loadProgress, so the check below passes only if the
      // win was written to the record store.
      Arrays.fill(GameCore.levelDone, false);
      GameCore.loadProgress();
      assertTrue("level 2 is open, read back from the record store", GameCore.levelDone[1]);
      assertFalse(GameCore.levelDone[2]);
      Emulator.choose(game, 0);
      assertEquals("continue goes to the level menu", 20, game.state);
      Emulator.choose(game, 1);
      assertEquals(2, GameCore.collectableCount);
      // 700 * 45 >> 7 is 31500 / 128 = 246, so the camera must reach past 246 minus the screen
      // width.
      assertTrue("the flyover shows the far fruit", startPlay(game) > (700 * 45 >> 7) - GameView.screenWidth);
      // With every enemy counted as killed, only the fruit still out can keep the level from being
      // won at home.
      GameCore.killedEnemies = GameCore.enemyCount;
      Emulator.run(game, 500);
      assertEquals("not won at home while the fruit is out", 0, GameCore.gameState);
      assertEquals(24, Bot.play(game, 120000));
      assertEquals("the fruit was brought home", 2, GameCore.pickupCount);
      // From the win screen (state 24) row 2 goes to the main menu; Options then row 4 resets
      // progress.
      Emulator.choose(game, 2);
      assertEquals(0, game.state);
      Emulator.choose(game, 3);
      Emulator.choose(game, 4);
      assertEquals(2, game.state);
      assertFalse("reset progress locks it again", GameCore.levelDone[1]);
      GameCore.loadProgress();
      assertFalse(GameCore.levelDone[1]);
   }

   @Test
   public void runningOutOfTimeFailsTheLevelAndRetryRestartsIt() {
      startLevel(game, 0, 0);
      startPlay(game);
      // With 100 ms left, running 200 ms makes the timer run out, which sets gameState 2.
      GameCore.timeLeft = 100;
      Emulator.run(game, 200);
      assertEquals(2, GameCore.gameState);
      Emulator.run(game, 1600);
      int[] screen = Emulator.screenshot(game);
      // More than half the pixels black counts as the closing iris having covered the screen.
      assertTrue("the iris has closed", Emulator.count(screen, 0) > screen.length / 2);
      Emulator.press(game, Emulator.FIRE, 100);
      assertEquals(26, game.state);
      Emulator.choose(game, 0);
      assertEquals(30, game.state);
      assertEquals(1, GameCore.gameState);
      // Retry restarts on the objective card (gameState 1) with the level's full 90000 ms.
      assertEquals(90000, GameCore.timeLeft);
   }

   @Test
   public void theApeHangsSwingsLetsGoGrabsAndReaches() throws Exception {
      startLevel(game, 0, 0);
      startPlay(game);
      java.lang.reflect.Field cameraY = GameView.class.getDeclaredField("cameraY");
      cameraY.setAccessible(true);
      // cameraY is private, so it is read by reflection; the level height is scaled by 45/128 like
      // the other level sizes, and rounding lets the two margins differ by 1.
      int above = -cameraY.getInt(null);
      int below = GameView.screenHeight - (GameCore.pixelHeight * 45 >> 7) - above;
      assertTrue("a level lower than the screen is centred", Math.abs(above - below) <= 1);
      Entity home = GameCore.exitObject;
      assertEquals(1, GameCore.playerState);
      assertSame(home, GameCore.playerObject);
      Emulator.run(game, 3000);
      assertTrue("the swing pumps itself up", Math.abs(GameCore.velocityX) > 300);
      int dx = GameCore.playerX - home.x;
      int dy = GameCore.playerY - home.y;
      // Positions are in 1/256 px, so the distance is divided by 256 and must stay within 2 px of
      // 60.
      assertTrue("the rope keeps its length", Math.abs(Math.sqrt((double) dx * dx + (double) dy * dy) / 256 - 60) < 2);
      // Waits for the moment Bot.wantsFire also lets go at: moving right faster than 700 and
      // upward.
      while (GameCore.velocityX < 700 || GameCore.velocityY >= 0) {
         Emulator.run(game, 33);
      }
      int vx = GameCore.velocityX;
      Emulator.press(game, Emulator.FIRE, 66);
      assertEquals("fire lets go", 0, GameCore.playerState);
      assertTrue("and the ape flies on", Math.abs(GameCore.velocityX - vx) < 300);
      Emulator.run(game, 200);
      assertTrue("an anchor lies ahead", GameCore.resetTarget);
      Emulator.press(game, Emulator.FIRE, 66);
      assertEquals("fire reaches for it", 2, GameCore.playerState);
      Entity target = GameCore.targetObject;
      assertNotSame(home, target);
      Emulator.run(game, 1000);
      assertEquals(1, GameCore.playerState);
      assertSame(target, GameCore.playerObject);
      Emulator.press(game, Emulator.FIRE, 66);
      assertEquals(0, GameCore.playerState);
      // 20 px right of and 20 px below home is about 28.3 px away, inside the 30 px grab distance.
      GameCore.playerX = home.x + (20 << 8);
      GameCore.playerY = home.y + (20 << 8);
      Emulator.press(game, Emulator.FIRE, 66);
      assertEquals("fire grabs an anchor within 30 px at once", 1, GameCore.playerState);
      assertSame(home, GameCore.playerObject);
   }

   @Test
   public void withNothingInReachTheApeFallsAndLandsOnTheFloor() {
      GameCore.openAllLevels();
      startLevel(game, 0, 5);
      startPlay(game);
      // Fire at once lets go of the start anchor; in this level nothing is close enough to reach.
      Emulator.press(game, Emulator.FIRE, 66);
      assertEquals(0, GameCore.playerState);
      Emulator.run(game, 1500);
      assertEquals("a long fall stuns", 3, GameCore.playerState);
      Emulator.run(game, 1100);
      assertEquals(4, GameCore.playerState);
      // pixelHeight - 12 is where the ape rests on the floor.
      assertEquals(GameCore.pixelHeight - 12, GameCore.playerY >> 8);
      Emulator.press(game, Emulator.FIRE, 66);
      assertEquals("fire jumps", 0, GameCore.playerState);
      assertTrue(GameCore.velocityY < 0);
   }
}
