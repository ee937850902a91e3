/*
 * Loads a frame-based animation from a binary resource and draws the frame that covers a given
 * time. The constructor reads, in this order, a header, per-frame slot bytes, durations, an
 * optional block holding pivot, box and six keyframe tracks, and then the frame payloads, so the
 * parse order must match the resource layout exactly. Frames can share one loaded Frame object,
 * and draw picks a frame by searching the cumulative start times built while parsing.
 */
import javax.microedition.lcdui.Graphics;

public final class Animation {
   private int originX;
   private int originY;
   private int extentX;
   private int extentY;
   private Frame[] frames;
   private int[] durations;
   private int[] frameStarts;
   private byte[] frameIndices;
   private int totalLength = Integer.MAX_VALUE;
   private boolean looping;
   private KeyframeTrack[] layers;
   private int pivotX;
   private int pivotY;
   private int boxWidth;
   private int boxHeight;

   /**
    * A resourceId of -1 builds one placeholder frame that lasts forever and has no layers. When
    * initConfig is false, Config.prepare() runs before the data is read, and initConfig is also
    * passed on to each Frame.load.
    */
   public Animation(int resourceId, boolean initConfig) {
      if (resourceId == -1) {
         this.frames = new Frame[1];
         this.frames[0] = new Frame(true);
         this.frameIndices = new byte[]{0};
         this.durations = new int[]{Integer.MAX_VALUE};
         this.frameStarts = new int[1];
      } else {
         if (!initConfig) {
            Config.prepare();
         }

         byte[] data = Device.readData(resourceId);
         // header bit 0 clear: geometry stored as single bytes; bit 1 clear: durations as single bytes
         boolean byteFields = (data[0] & 1) == 0;
         boolean oneByteTimes = (data[0] & 2) == 0;
         int frameCount = data[1] & 255;
         this.durations = new int[frameCount];
         this.frameStarts = new int[frameCount];
         this.frames = new Frame[frameCount];
         this.frameIndices = new byte[frameCount];
         this.looping = data[2] == 1;
         // Byte 3 is skipped and the geometry starts at byte 4, so per-frame data begins at 8 in
         // byte mode or at 12 in 16-bit mode.
         int pos = 8;
         if (byteFields) {
            this.originX = data[4];
            this.originY = data[5];
            this.extentX = data[6] & 255;
            this.extentY = data[7] & 255;
         } else {
            // Wide values are big-endian with a signed high byte: the bytes 0xFF, 0xF6 give -10.
            this.originX = (data[4] << 8) | (data[5] & 255);
            this.originY = (data[6] << 8) | (data[7] & 255);
            this.extentX = (data[8] << 8) | (data[9] & 255);
            this.extentY = (data[10] << 8) | (data[11] & 255);
            pos = 12;
         }

         for (int fi = 0; fi < frameCount; fi++) {
            // 255 marks a frame that has its own payload, loaded further on; any other value names
            // the slot whose Frame this one reuses.
            this.frameIndices[fi] = data[pos++];
            if ((this.frameIndices[fi] & 255) == 255) {
               this.frames[fi] = new Frame(false);
            }
         }

         boolean hasOpenEnded = false;
         int accum = 0;

         for (int fj = 0; fj < frameCount; fj++) {
            int duration;
            if (oneByteTimes) {
               duration = data[pos++] & 255;
            } else {
               duration = ((data[pos++] & 255) << 8) | (data[pos++] & 255);
            }

            // a zero duration means the frame lasts forever
            if (duration == 0) {
               duration = Integer.MAX_VALUE;
               hasOpenEnded = true;
            }

            this.durations[fj] = duration;
            // Start times are a running sum. Durations 3, 5, 0 give starts 0, 3, 8, and the zero
            // makes the last frame endless, so totalLength stays Integer.MAX_VALUE; durations 3, 5
            // alone give totalLength 8.
            this.frameStarts[fj] = accum;
            accum += duration;
         }

         if (!hasOpenEnded) {
            this.totalLength = this.frameStarts[frameCount - 1] + this.durations[frameCount - 1];
         }

         // Pivot and box keep the origin and extent unless the next byte is 1. Each track's load
         // returns the position just after its data, and layers stays null when this block is
         // absent.
         this.pivotX = this.originX;
         this.pivotY = this.originY;
         this.boxWidth = this.extentX;
         this.boxHeight = this.extentY;
         if (data[pos++] == 1) {
            if (byteFields) {
               this.pivotX = data[pos++];
               this.pivotY = data[pos++];
               this.boxWidth = data[pos++] & 255;
               this.boxHeight = data[pos++] & 255;
            } else {
               this.pivotX = (data[pos++] << 8) | (data[pos++] & 255);
               this.pivotY = (data[pos++] << 8) | (data[pos++] & 255);
               this.boxWidth = (data[pos++] << 8) | (data[pos++] & 255);
               this.boxHeight = (data[pos++] << 8) | (data[pos++] & 255);
            }

            this.layers = new KeyframeTrack[6];

            for (int li = 0; li < 6; li++) {
               this.layers[li] = new KeyframeTrack(li, this.totalLength);
               pos = this.layers[li].load(data, pos, byteFields);
            }
         }

         for (int fk = 0; fk < frameCount; fk++) {
            if ((this.frameIndices[fk] & 255) == 255) {
               pos = this.frames[fk].load(data, pos, byteFields, initConfig);
            }
         }

         // frames not marked 255 reuse the frame at the given index
         for (int fl = 0; fl < frameCount; fl++) {
            // The slot must name a frame marked 255, because aliases are resolved in a single
            // ascending pass.
            int slot = this.frameIndices[fl] & 255;
            if (slot != 255) {
               this.frames[fl] = this.frames[slot];
            }
         }
      }
   }

   public final int getPivotX() {
      return this.pivotX;
   }

   public final int getPivotY() {
      return this.pivotY;
   }

   public final int getBoxWidth() {
      return this.boxWidth;
   }

   public final int getBoxHeight() {
      return this.boxHeight;
   }

   public final int getFrameCount() {
      return this.frames.length;
   }

   public final boolean isLooping() {
      return this.looping;
   }

   public final int getTotalLength() {
      return this.totalLength;
   }

   public final int getFrameStart(int index) {
      return this.frameStarts[index];
   }

   public final int getFrameDuration(int index) {
      return this.durations[index];
   }

   /**
    * Scans backward for the latest start at or before time, so with starts 0, 3, 8 a time of 5
    * draws frame 1. Time is not wrapped here for looping, and it must be at least 0.
    */
   public final void draw(Graphics graphics, int x, int y, int time) {
      int length = this.durations.length;
      int frameIndex;
      while (true) {
         if (--length < 0) {
            frameIndex = -1;
            break;
         }

         if (time >= this.frameStarts[length]) {
            frameIndex = length;
            break;
         }
      }

      this.frames[frameIndex].draw(graphics, x - this.originX, y - this.originY);
   }

   public final Frame getFrame(int index) {
      return this.frames[index];
   }

   /**
    * Needs the optional block, because layers is null without it.
    */
   public final int getLayerValue(int layer, int time, boolean z) {
      return this.layers[layer].valueAt(time, z);
   }

   /**
    * False when layers was never created; otherwise true if any of the six tracks has an entry.
    */
   public final boolean hasActiveLayers() {
      if (this.layers != null) {
         int layer = 6;

         while (--layer >= 0) {
            if (this.layers[layer].size() > 0) {
               return true;
            }
         }
      }

      return false;
   }
}
