/*
 * Drives the emulated game through five special levels of set 1 and checks GameCore's static state
 * after fixed stretches of run time. One game instance is built and every level unlocked once for
 * the class, and each test first returns it to the main menu, so the tests share that instance but
 * start from the same screen. Most tests start a level, run it, move the ape next to an entity
 * found by type in EntityPool, run one short step and check the level's reaction.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpecialLevelsTest {
   private static DCApe game;

   @BeforeClass
   public static void start() throws Exception {
      game = Emulator.toMainMenu(null);
      GameCore.openAllLevels();
   }

   @Before
   public void backToTheMainMenu() {
      Emulator.backToMainMenu(game);
   }

   /**
    * Scans only the first getCount slots and returns the first entity of that type, or null;
    * callers use the result directly.
    */
   private static Entity first(int type) {
      for (int i = 0; i < EntityPool.getCount(); i++) {
         if (EntityPool.getPool()[i].type == type) {
            return EntityPool.getPool()[i];
         }
      }
      return null;
   }

   private static int count(int type) {
      int n = 0;
      for (int i = 0; i < EntityPool.getCount(); i++) {
         n += EntityPool.getPool()[i].type == type ? 1 : 0;
      }
      return n;
   }

   /** Lets go and puts the flying ape at x, y (world pixels). */
   private static void flyTo(int x, int y) {
      // Fire is released first, then position and velocity are written, so the next step starts
      // from rest at this spot.
      Emulator.press(game, Emulator.FIRE, 66);
      // Positions carry 8 fractional bits: x = 10 becomes 2560, matching the >> 8 the tests apply
      // to entity coordinates.
      GameCore.playerX = x << 8;
      GameCore.playerY = y << 8;
      GameCore.velocityX = GameCore.velocityY = 0;
   }

   @Test
   public void theLauncherSlidesThrowsTheApeUpAndCoolsDown() {
      GameplayTest.startLevel(game, 1, 0);
      assertTrue(GameCore.hasPlatform);
      GameplayTest.startPlay(game);
      Entity launcher = first(65);
      int x = launcher.x;
      Emulator.run(game, 500);
      assertTrue("it slides", launcher.x != x);
      flyTo((launcher.x >> 8) + 10, (launcher.y >> 8) + 4);
      Emulator.run(game, 33);
      assertEquals(0, GameCore.playerState);
      // The throw shows as a large negative velocityY.
      assertTrue("thrown up", GameCore.velocityY < -4000);
      assertTrue("cooling down", GameCore.platformCooldown > 0);
      // After a further 1100 the cooldown has counted past zero.
      Emulator.run(game, 1100);
      assertTrue(GameCore.platformCooldown < 0);
   }

   @Test
   public void theWallWalksSinksStandsAndTakesHits() {
      GameplayTest.startLevel(game, 1, 1);
      assertTrue(GameCore.bossActive);
      GameplayTest.startPlay(game);
      // The phase advances on time alone: 0 at start, 1 after 4000, 2 after a further 700.
      assertEquals(0, GameCore.bossPhase);
      Emulator.run(game, 4000);
      assertEquals(1, GameCore.bossPhase);
      Emulator.run(game, 700);
      assertEquals(2, GameCore.bossPhase);
      Entity wall = first(66);
      flyTo((wall.x >> 8) + 16, (wall.y >> 8) + 30);
      Emulator.run(game, 33);
      // Contact at this offset sets phase 3, health 5 and shot mask 65 (bits 0 and 6); 600 later
      // the phase is 2 again.
      assertEquals(3, GameCore.bossPhase);
      assertEquals(5, GameCore.bossHealth);
      assertEquals(1 | 64, GameCore.bossShotMask);
      Emulator.run(game, 600);
      assertEquals(2, GameCore.bossPhase);
   }

   @Test
   public void theArenaTurnsItsAnchorsAndItsCrateKnocksTheApeBack() {
      GameplayTest.startLevel(game, 1, 2);
      GameplayTest.startPlay(game);
      Entity anchor = GameCore.playerObjects[0];
      int angle = GameCore.orbitAngle;
      int y = anchor.y;
      Emulator.run(game, 1000);
      assertTrue(GameCore.orbitAngle > angle);
      assertTrue("the anchors turn", anchor.y != y);
      Entity arena = GameCore.arenaObject;
      // + binds tighter than >>: with orbitAngle 40 this is 56 >> 3 = 7, giving 135.
      int crate = (GameCore.orbitAngle + 16 >> 3) + 128;
      // Targets that angle on a circle of radius arena.size around the arena origin shifted 100
      // pixels each way; the trig products are shifted down 12 bits.
      flyTo((arena.x >> 8) + 100 + (MathUtil.cosAt(crate) * arena.size >> 12), (arena.y >> 8) + 100 + (MathUtil.sinAt(crate) * arena.size >> 12));
      Emulator.run(game, 33);
      assertEquals("knocked back", 6, GameCore.gameState);
      Emulator.run(game, 600);
      assertEquals(0, GameCore.gameState);
      assertEquals(1, GameCore.playerState);
   }

   @Test
   public void theBaseFiresDebrisAndChargesArePlantedOnMarkedAnchors() {
      GameplayTest.startLevel(game, 1, 3);
      assertTrue(GameCore.bossMode);
      assertEquals(3, GameCore.bossHitPoints);
      Emulator.run(game, 1100);
      Emulator.press(game, Emulator.FIRE, 100);
      assertTrue("the intro flies over the anchors to mark", GameView.introActive);
      GameplayTest.startPlay(game);
      // Steps of 33 for t = 0 to 4488, 137 steps, taking a screenshot each step so drawing runs
      // too.
      for (int t = 0; t < 4500; t += 33) {
         Emulator.run(game, 33);
         Emulator.screenshot(game);
      }
      assertTrue(GameCore.alarmCount >= 1);
      assertTrue("debris flies", count(69) >= 2);
      Entity marked = null;
      // Keeps the last entity with flag 8192, not the first; marked stays null if none is flagged.
      for (int i = 0; i < EntityPool.getCount(); i++) {
         if (EntityPool.getPool()[i].isFlagSet(8192)) {
            marked = EntityPool.getPool()[i];
         }
      }
      flyTo((marked.x >> 8) + 10, (marked.y >> 8) + 10);
      Emulator.press(game, Emulator.FIRE, 66);
      assertTrue("planted", marked.isFlagSet(16384));
      assertEquals(2, GameCore.bossHitPoints);
   }

   @Test
   public void theGuardsFireEndsTheLevelAgainAfterRetry() {
      GameplayTest.startLevel(game, 1, 4);
      assertTrue(GameCore.hasGuards);
      // Each pass sets flag 8 on guardB, presses fire and runs until gameState leaves 0 or 3000
      // pass, then dismisses the end screen and picks entry 0 in state 26 before the next
      // startPlay.
      for (int attempt = 0; attempt < 2; attempt++) {
         GameplayTest.startPlay(game);
         GameCore.guardB.setFlag(8, true);
         Emulator.press(game, Emulator.FIRE, 66);
         for (int t = 0; t < 3000 && GameCore.gameState == 0; t += 33) {
            Emulator.run(game, 33);
         }
         assertEquals("the same guard burns the ape each time", 2, GameCore.gameState);
         Emulator.run(game, 1600);
         Emulator.press(game, Emulator.FIRE, 100);
         assertEquals(26, game.state);
         Emulator.choose(game, 0);
      }
   }
}
