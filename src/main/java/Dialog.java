/*
 * Plays one Animation at a time, by a clock that only animate advances. isClosed, playTime and
 * animate all compare that clock with the sequence's duration times its number of plays. getItems
 * and draw both use playTime, which holds a finished play on its last frame. A duration of
 * Integer.MAX_VALUE makes the sequence neither wrap nor end.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Plays one of several Animation sequences. A sequence runs for a number of plays (0 = without
 * end); a finished play holds its last frame. A selection below 0, or a finished play, is closed.
 */
public final class Dialog {
   private Animation[] sequences;
   private int sequence;
   private int plays;
   private int time;

   public Dialog(Animation[] sequences, boolean repeat) {
      this.sequences = sequences;
      // repeat gives 0 plays, which means without end; otherwise the sequence plays once.
      this.plays = repeat ? 0 : 1;
   }

   /**
    * keep leaves the clock running, so the new sequence picks up at the same time instead of from
    * its start.
    */
   public final void setSequence(int index, int plays, boolean keep) {
      this.sequence = index;
      this.plays = plays;
      if (!keep) {
         this.time = 0;
      }
   }

   public final int getSelection() {
      return this.sequence;
   }

   public final void setSelection(int index) {
      this.setSequence(index, this.plays, false);
   }

   public final boolean isClosed() {
      // With a duration of 500 ms and 2 plays, the dialog is closed once time reaches 1000.
      return this.sequence < 0 || this.plays > 0 && this.time >= this.getDuration() * this.plays;
   }

   public final void setFrame(int frame) {
      Animation animation = this.sequences[this.sequence];
      // The frame number is clamped into the sequence's range, and the clock jumps to that frame's
      // start.
      this.time = animation.getFrameStart(Math.max(0, Math.min(frame, animation.getFrameCount() - 1)));
   }

   public final void animate(int ms) {
      int duration = this.getDuration();
      this.time += ms;
      if (duration == Integer.MAX_VALUE || this.time < duration) {
         return;
      }
      if (this.plays == 0) {
         // A sequence without end wraps: with a duration of 500 ms, time 620 becomes 120. Counted
         // plays are clamped to their total instead.
         this.time %= duration;
      } else if (this.time > duration * this.plays) {
         this.time = duration * this.plays;
      }
   }

   public final int getDuration() {
      return this.sequences[this.sequence].getTotalLength();
   }

   public final int getFrameCount() {
      return this.sequences[this.sequence].getFrameCount();
   }

   public final int getWidth() {
      return this.sequences[this.sequence].getBoxWidth();
   }

   public final int getHeight() {
      return this.sequences[this.sequence].getBoxHeight();
   }

   private int playTime() {
      int duration = this.getDuration();
      // At or past the end it returns duration - 1, which keeps the last frame on screen.
      return this.time >= duration && duration != Integer.MAX_VALUE ? duration - 1 : this.time;
   }

   public final Channel[] getItems() {
      Animation animation = this.sequences[this.sequence];
      int frame = animation.getFrameCount();
      // Walks back from the last frame to the first whose start is at or before playTime; the loop
      // stops at frame 0 regardless.
      while (--frame > 0 && animation.getFrameStart(frame) > this.playTime()) {
      }
      return animation.getFrame(frame).getItems();
   }

   public final Channel getLayer(int index) {
      Channel[] items = this.getItems();
      return index < items.length ? items[index] : null;
   }

   public final void draw(Graphics graphics, int x, int y) {
      if (this.sequence >= 0) {
         this.sequences[this.sequence].draw(graphics, x, y, this.playTime());
      }
   }

   public final void release() {
      this.sequences = null;
   }
}
