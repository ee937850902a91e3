import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts DCApe in MicroEmulator (headless) and then drives its engine frame by frame from the
 * test, in place of the game thread, so that runs are repeatable.
 */
final class Emulator {
   /** Starts the game and passes the notice and the panel splash to the main menu. */
   static DCApe toMainMenu(String jad) throws Exception {
      DCApe midlet = start(jad);
      press(midlet, 53, 300);
      return midlet;
   }

   static DCApe start(String jad) throws Exception {
      Headless.main(jad == null
         ? new String[] {"--appclassloader", "system", "--rms", "memory", "DCApe"}
         : new String[] {"--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad, "DCApe"});
      DCApe midlet = (DCApe) MIDletBridge.getCurrentMIDlet();
      // The canvas counts as shown once its showNotify, which comes on another thread, is through
      while (!midlet.view.isShown()) {
         Thread.sleep(5);
      }
      midlet.running = false;
      midlet.thread.join();
      // Takes the frame whose input showNotify ignores, if the game thread has not taken it
      midlet.frame(0);
      return midlet;
   }

   static void run(DCApe midlet, int ms) {
      for (int t = 0; t < ms; t += 33) {
         midlet.frame(33);
      }
   }

   /** Presses and releases key, then lets the engine run ms. */
   static void press(DCApe midlet, int key, int ms) {
      midlet.view.keyPressed(key);
      midlet.view.keyReleased(key);
      run(midlet, Math.max(ms, 33));
   }

   /** Presses each key in turn, 150 ms apart. */
   static void keys(DCApe midlet, int... keys) {
      for (int key : keys) {
         press(midlet, key, 150);
      }
   }

   static final int FIRE = -5;
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT_SOFT = -6;
   static final int RIGHT_SOFT = -7;

   /** Moves the cursor of the current form to row and chooses it. */
   static void choose(DCApe midlet, int row) {
      run(midlet, 150);
      for (int i = 0; i < 20 && midlet.form.getIndex() != row; i++) {
         press(midlet, midlet.form.getIndex() < row ? DOWN : UP, 50);
      }
      press(midlet, FIRE, 150);
   }

   /** Leaves whatever screen is showing for the main menu, as a player would. */
   static void backToMainMenu(DCApe midlet) {
      for (int i = 0; i < 10 && midlet.state != 0; i++) {
         if (midlet.state == 30 && GameCore.gameState == 2) {
            run(midlet, 1600);
            press(midlet, FIRE, 100);
         } else if (midlet.state == 30) {
            run(midlet, 300);
            press(midlet, LEFT_SOFT, 2500);
         } else if (midlet.state == 37 || midlet.state == 25) {
            choose(midlet, 3);
         } else if (midlet.state == 24 || midlet.state == 26) {
            choose(midlet, 2);
         } else {
            press(midlet, LEFT_SOFT, 200);
         }
      }
   }

   /** The labels of the current form's rows. */
   static String[] labels(DCApe midlet) throws Exception {
      return (String[]) formField(midlet, "labels");
   }

   /** The texts of the current form's column rows. */
   static String[][] columns(DCApe midlet) throws Exception {
      return (String[][]) formField(midlet, "columns");
   }

   private static Object formField(DCApe midlet, String name) throws Exception {
      java.lang.reflect.Field field = Form.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(midlet.form);
   }

   static int[] screenshot(DCApe midlet) {
      Image image = Image.createImage(midlet.view.getWidth(), midlet.view.getHeight());
      // Painted here rather than through MicroEmulator, which would swallow an exception
      midlet.view.paint(image.getGraphics());
      int[] pixels = new int[image.getWidth() * image.getHeight()];
      image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      return pixels;
   }

   static int count(int[] pixels, int rgb) {
      int n = 0;
      for (int p : pixels) {
         n += (p & 0xFFFFFF) == rgb ? 1 : 0;
      }
      return n;
   }
}
