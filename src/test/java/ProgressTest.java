import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProgressTest {
   private static DCApe game;

   @BeforeClass
   public static void start() throws Exception {
      game = Emulator.toMainMenu(null);
   }

   @Before
   public void freshProgress() {
      Emulator.backToMainMenu(game);
      GameCore.resetProgress();
   }

   @Test
   public void aCampaignRunsEpisodesUntilTheTimeIsUpAndItsScoreIsKept() throws Exception {
      Emulator.choose(game, 2);
      Emulator.choose(game, 0);
      assertEquals(30, game.state);
      assertTrue(GameCore.campaignMode);
      assertEquals(1, GameCore.episode);
      assertEquals(60000, GameCore.timeLeft);
      assertEquals(25, Bot.play(game, 200000));
      assertTrue("episodes were cleared", GameCore.episode > 1);
      int score = GameCore.score;
      assertTrue(score > 0);
      assertEquals(score, GameCore.highScores[0]);
      Emulator.choose(game, 2);
      assertEquals(17, game.state);
      Emulator.press(game, Emulator.LEFT_SOFT, 100);
      Emulator.choose(game, 2);
      assertEquals("the play menu offers to go on with the campaign", "Continue campaign", Emulator.labels(game)[0]);
   }

   @Test
   public void highScoresStayInOrderAndKeepFive() {
      System.arraycopy(new int[] {500, 300, 200, 100, 50}, 0, GameCore.highScores, 0, 5);
      Emulator.choose(game, 2);
      Emulator.choose(game, 0);
      GameplayTest.startPlay(game);
      GameCore.score = 250;
      GameCore.timeLeft = 50;
      Emulator.run(game, 100);
      assertArrayEquals(new int[] {500, 300, 250, 200, 100}, GameCore.highScores);
   }

   @Test
   public void winningOpensTheNextLevelAndTheProgressIsReadBackOnStart() {
      assertTrue(GameCore.isLevelLocked(1));
      GameplayTest.startLevel(game, 0, 0);
      assertEquals(24, Bot.play(game, 120000));
      assertTrue(GameCore.levelDone[1]);
      Arrays.fill(GameCore.levelDone, false);
      GameCore.loadProgress();
      assertTrue("level 2 is open after a restart", GameCore.levelDone[1]);
      assertFalse(GameCore.levelDone[2]);
      Emulator.choose(game, 2);
      Emulator.choose(game, 3);
      Emulator.choose(game, 4);
      assertEquals(2, game.state);
      assertFalse("reset progress locks it again", GameCore.levelDone[1]);
      GameCore.loadProgress();
      assertFalse(GameCore.levelDone[1]);
   }

   @Test
   public void theLastLevelOfAPackOpensTheNextPack() throws Exception {
      assertEquals(13, GameCore.packLevelKey(1, 3));
      for (int i = 0; i < 10; i++) {
         GameCore.levelDone[i] = true;
      }
      GameplayTest.startLevel(game, 0, 9);
      assertEquals(24, Bot.play(game, 150000));
      assertEquals(1, GameCore.unlockedLevels);
      assertEquals(0, GameCore.bestTime);
      Emulator.choose(game, 0);
      assertEquals("continue goes to the pack menu", 19, game.state);
      assertEquals(1, game.form.getIndex());
      assertEquals("Pack 2", Emulator.labels(game)[1]);
      assertFalse(GameCore.isLevelLocked(1));
   }
}
