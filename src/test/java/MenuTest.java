/*
 * Walks the menus of one DCApe from its first screen to Exit, reading form labels, the cursor,
 * option values and screenshots. Method names start a_ to f_ and NAME_ASCENDING runs them in that
 * order, so a_ sees the notice (state 23) that start leaves and f_, which destroys the midlet,
 * comes last. Every test but a_ starts from the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   private static DCApe game;

   @BeforeClass
   public static void start() throws Exception {
      game = Emulator.start(null);
   }

   @Before
   public void backToTheMainMenu() {
      // Skipping the walk back while the notice shows keeps it for a_; backToMainMenu would
      // otherwise press left soft on it.
      if (game.state != 23) {
         Emulator.backToMainMenu(game);
      }
   }

   @Test
   public void a_theNoticeClosesOnKey5AndThePanelSplashLeadsToTheMainMenu() throws Exception {
      assertEquals(23, game.state);
      // Key 53 closes the notice into the panel splash (27), which moves on by itself to the main
      // menu within 100 ms.
      Emulator.press(game, 53, 66);
      assertEquals(27, game.state);
      Emulator.run(game, 100);
      assertEquals(0, game.state);
      String[] rows = Emulator.labels(game);
      assertEquals("Play", rows[2]);
      assertEquals("Options", rows[3]);
      assertEquals("High scores", rows[5]);
      assertEquals("Exit", rows[12]);
      // One up press landing on the last row, 12, is what the test reads as the cursor wrapping.
      Emulator.press(game, Emulator.UP, 50);
      assertEquals("the cursor wraps to Exit", 12, game.form.getIndex());
   }

   @Test
   public void b_soundIsTurnedOffAndOnInItsOptionAndKept() throws Exception {
      Emulator.choose(game, 3);
      assertEquals(2, game.state);
      Emulator.choose(game, 0);
      assertEquals(10, game.state);
      assertEquals("Sound", Emulator.labels(game)[1]);
      // Option values are 0 or 1; row 1 starts on, and choosing it turns sound off both in the
      // form and in Device.
      assertEquals(1, game.form.getOption(1));
      Emulator.choose(game, 1);
      assertEquals(0, game.form.getOption(1));
      assertEquals(0, Device.getSoundState());
      // Row 5 leaves the sound form and row 0 comes back in, so the form is built again from the
      // kept setting.
      Emulator.choose(game, 5);
      Emulator.choose(game, 0);
      assertEquals("the option shows the kept setting", 0, game.form.getOption(1));
      // Key -4 on the same row turns the option back to 1.
      Emulator.press(game, -4, 100);
      assertEquals(1, game.form.getOption(1));
      assertEquals(1, Device.getSoundState());
   }

   @Test
   public void c_highScoresHelpAndAboutAreTwoColumnsAndTextPages() throws Exception {
      Emulator.choose(game, 5);
      assertEquals(17, game.state);
      // The high score screen has no cursor, so getIndex gives -1.
      assertEquals(-1, game.form.getIndex());
      Emulator.press(game, Emulator.FIRE, 100);
      assertEquals(0, game.state);
      Emulator.choose(game, 8);
      assertEquals(7, game.state);
      int[] help = Emulator.screenshot(game);
      // At least 1000 pixels not white shows text was drawn on the white page.
      assertTrue("help text on white", Emulator.count(help, 0xFFFFFF) < help.length - 1000);
      Emulator.press(game, Emulator.LEFT_SOFT, 100);
      Emulator.choose(game, 11);
      assertEquals(8, game.state);
   }

   @Test
   public void d_lockedLevelsShowLockedAndDoNothingWithoutTheCodeProperty() throws Exception {
      // The code typed without the jad property leaves the levels locked.
      Emulator.keys(game, SecretCodeTest.CODE);
      Emulator.choose(game, 2);
      assertEquals(11, game.state);
      Emulator.choose(game, 1);
      assertEquals(19, game.state);
      assertEquals("Locked", Emulator.labels(game)[1]);
      Emulator.choose(game, 1);
      assertEquals(19, game.state);
      Emulator.choose(game, 0);
      assertEquals(20, game.state);
      String[] rows = Emulator.labels(game);
      assertEquals("Level 1", rows[0]);
      assertEquals("Locked", rows[1]);
      Emulator.choose(game, 1);
      assertEquals(20, game.state);
      // Two left soft presses go back from the level menu through the pack menu to the play menu
      // (11).
      Emulator.press(game, Emulator.LEFT_SOFT, 100);
      Emulator.press(game, Emulator.LEFT_SOFT, 100);
      assertEquals(11, game.state);
   }

   @Test
   public void e_aLevelPausesResumesRestartsAndQuits() throws Exception {
      Emulator.choose(game, 2);
      Emulator.choose(game, 1);
      Emulator.choose(game, 0);
      Emulator.choose(game, 0);
      assertEquals(30, game.state);
      Emulator.run(game, 300);
      Emulator.press(game, Emulator.LEFT_SOFT, 100);
      assertEquals(22, game.state);
      Emulator.run(game, 2000);
      // The pause popup (22) gives way after 2 s to the pause menu (37) without a key.
      assertEquals("the popup closes by itself", 37, game.state);
      assertArrayEquals(new String[] {"Resume", "Sound", "Restart", "Quit"}, Emulator.labels(game));
      Emulator.choose(game, 1);
      assertEquals(4, game.state);
      Emulator.choose(game, 5);
      assertEquals(37, game.state);
      Emulator.choose(game, 0);
      assertEquals(30, game.state);
      GameplayTest.startPlay(game);
      Emulator.run(game, 300);
      Emulator.press(game, Emulator.LEFT_SOFT, 100);
      // The screenshot paints the popup directly, so an exception in drawing it reaches the test
      // before key 5 closes it.
      Emulator.press(game, 53, 33);
      Emulator.screenshot(game);
      Emulator.run(game, 66);
      assertEquals("the popup closes on key 5", 37, game.state);
      Emulator.choose(game, 2);
      assertEquals(30, game.state);
      assertEquals("restarted on the objective card", 1, GameCore.gameState);
      // hideNotify then showNotify act as the interruption the message calls a phone call; the
      // level comes back paused.
      game.view.hideNotify();
      game.view.showNotify();
      Emulator.run(game, 100);
      assertEquals("a phone call pauses the level", 22, game.state);
      Emulator.run(game, 2000);
      Emulator.choose(game, 3);
      assertEquals("quitting goes to the level menu", 20, game.state);
   }

   @Test
   public void f_exitEndsTheMidlet() {
      // Row 12 is Exit.
      Emulator.choose(game, 12);
      assertTrue(game.destroyed);
   }
}
