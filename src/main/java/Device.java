import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The handset: screen size, keys, resources, texts, app properties and sound.
 */
public final class Device {
   private static MIDlet midlet;
   private static Canvas canvas;
   private static String[] texts;
   private static int audioMode = 3;
   private static Player music;

   public Device(MIDlet midlet, Canvas canvas) {
      Device.midlet = midlet;
      Device.canvas = canvas;
   }

   public static final int getWidth() {
      return canvas.getWidth();
   }

   public static final int getHeight() {
      return canvas.getHeight();
   }

   /**
    * The band at the bottom of the screen kept for the soft key labels.
    */
   public static final int getBarHeight() {
      return getFontHeight();
   }

   public static final int getFontHeight() {
      return Font.getDefaultFont().getHeight();
   }

   /**
    * Digits keep their code; the game keys give the digit that stands for them (fire is 5).
    */
   public static final int getKeyCode(int key) {
      if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
         return key;
      }
      switch (canvas.getGameAction(key)) {
         case Canvas.UP:
            return Canvas.KEY_NUM2;
         case Canvas.DOWN:
            return Canvas.KEY_NUM8;
         case Canvas.LEFT:
            return Canvas.KEY_NUM4;
         case Canvas.RIGHT:
            return Canvas.KEY_NUM6;
         case Canvas.FIRE:
            return Canvas.KEY_NUM5;
         default:
            return key;
      }
   }

   /**
    * The soft key's index, 0 left and 1 right, or -1 for any other key.
    */
   public static final int getKeyAction(int key) {
      return key == -6 ? 0 : key == -7 ? 1 : -1;
   }

   public static final String getProperty(int n) {
      return midlet.getAppProperty("DCApe-" + n);
   }

   public static final GameListener createListener() {
      return new GameListener();
   }

   public static final byte[] readData(int id) {
      try {
         return readResource("/res/" + id + ".bin");
      } catch (IOException ex) {
         return null;
      }
   }

   /**
    * Line id of /res/text.txt, or null past its end.
    */
   public static final String getText(int id) {
      if (texts == null) {
         Vector lines = new Vector();
         try {
            String all = new String(readResource("/res/text.txt"), "UTF-8");
            int start = 0;
            for (int end; (end = all.indexOf('\n', start)) >= 0; start = end + 1) {
               lines.addElement(all.substring(start, end));
            }
            lines.addElement(all.substring(start));
         } catch (IOException ex) {
         }
         texts = new String[lines.size()];
         lines.copyInto(texts);
      }
      return id >= 0 && id < texts.length ? texts[id] : null;
   }

   static final byte[] readResource(String name) throws IOException {
      InputStream in = Device.class.getResourceAsStream(name);
      if (in == null) {
         throw new IOException(name);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int b; (b = in.read()) >= 0; ) {
         out.write(b);
      }
      in.close();
      return out.toByteArray();
   }

   /**
    * Plays sound id (/res/id.wav) loops times, -1 for ever, while sound is on. A looped sound is
    * the music and replaces the one before.
    */
   public static final void playSound(int id, int loops) {
      if (loops < 0) {
         stopMusic();
      }
      if (audioMode == 0) {
         return;
      }
      try {
         Player player = Manager.createPlayer(Device.class.getResourceAsStream("/res/" + id + ".wav"), "audio/x-wav");
         player.setLoopCount(loops);
         player.start();
         if (loops < 0) {
            music = player;
         }
      } catch (Exception ex) {
      }
   }

   public static final void stopMusic() {
      if (music != null) {
         try {
            music.close();
         } catch (Exception ex) {
         }
         music = null;
      }
   }

   public static final int getSoundState() {
      return audioMode == 0 ? 0 : 1;
   }

   public static final void setAudioMode(int mode) {
      audioMode = mode;
      if (mode == 0) {
         stopMusic();
      }
   }
}
