import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the publisher's panel and upsell SDK, which is not part of this game. It always
 * answers unpaid: the state is never 4, there is no title, every flag is false, and the panel
 * closes as soon as it is asked for input.
 */
public final class GameListener {
   public final int getState() {
      return 0;
   }

   public final String getTitle() {
      return null;
   }

   public final boolean flag(int n) {
      return false;
   }

   public final int handleInput(int ms) {
      return 1;
   }

   public final void paint(Graphics graphics) {
   }

   public final void handleKey(int key, int type) {
   }

   public final void confirm() {
   }
}
