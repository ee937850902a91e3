import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts DCApe in MicroEmulator (headless) and then drives its engine frame by frame from the
 * test, in place of the game thread, so that runs are repeatable.
 */
final class Emulator {
   static DCApe start(String jad) throws Exception {
      Headless.main(jad == null
         ? new String[] {"--appclassloader", "system", "--rms", "memory", "DCApe"}
         : new String[] {"--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad, "DCApe"});
      DCApe midlet = (DCApe) MIDletBridge.getCurrentMIDlet();
      midlet.running = false;
      midlet.thread.join();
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

   static int[] screenshot(DCApe midlet) {
      Image image = Image.createImage(midlet.view.getWidth(), midlet.view.getHeight());
      MIDletBridge.getMIDletAccess().getDisplayAccess().paint(image.getGraphics());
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
