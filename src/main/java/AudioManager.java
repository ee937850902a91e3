import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sound effects. Muted when a level is left; stopPlayback ends an effect outside play.
 */
public final class AudioManager {
   private static AudioManager instance;
   private static Player effect;
   public boolean muted;

   public static final AudioManager getInstance() {
      if (instance == null) {
         instance = new AudioManager();
      }
      return instance;
   }

   /**
    * Plays sound id once, unless muted or sound is off.
    */
   public final void play(int id) {
      if (this.muted || Device.getSoundState() == 0) {
         return;
      }
      stopPlayback();
      try {
         effect = Manager.createPlayer(AudioManager.class.getResourceAsStream("/res/" + id + ".wav"), "audio/x-wav");
         effect.start();
      } catch (Exception ex) {
         effect = null;
      }
   }

   public final void stopAll() {
      stopPlayback();
      Device.stopMusic();
   }

   public static final void stopPlayback() {
      if (effect != null) {
         effect.close();
         effect = null;
      }
   }
}
