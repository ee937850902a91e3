/**
 * One item of a frame: its kind and its box.
 */
public final class Channel {
   /**
    * Holds kind, x, y, width and height in that order; each getter reads a fixed index, so the
    * constructor's array order and the getters must stay matched.
    */
   private final int[] values;

   public Channel(int kind, int x, int y, int w, int h) {
      this.values = new int[] {kind, x, y, w, h};
   }

   public final int getKind() {
      return this.values[0];
   }

   public final int getX() {
      return this.values[1];
   }

   public final int getY() {
      return this.values[2];
   }

   public final int getWidth() {
      return this.values[3];
   }

   public final int getHeight() {
      return this.values[4];
   }
}
