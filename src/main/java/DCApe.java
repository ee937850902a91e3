/*
 * Runs the game as a state machine on one thread: run enters state 23, then about every 33 ms
 * calls frame with the elapsed time, repaints and waits for the paint to finish. The canvas only
 * queues key events, and frame drains them on the game thread, hands them to GameScreen and input,
 * then turns GameScreen.update's result into a move. Every state change goes through go: it
 * resolves condition states, ends the app on QUIT, swaps resource groups while a loading
 * percentage is painted, and builds a Form from the state's STATES row. It stores that row, form
 * and state in info, form and state, which frame, input and paint then read.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: a full-screen canvas and one game thread that runs GameScreen's state engine.
 * States are forms (rows of menu entries), custom screens that GameScreen paints, or conditions
 * that GameScreen answers. Each state belongs to a resource group that is loaded on entry.
 */
public final class DCApe extends MIDlet implements Runnable {
   private static final int CUSTOM = 0;
   private static final int FORM = 1;
   private static final int CONDITION = 2;
   /**
    * A target id, not a row of STATES: go checks for it before any lookup, because find would
    * throw on it.
    */
   private static final int QUIT = -4;
   /**
    * Row flag bits, tested with & in choose and build; OPTION shares its value with FORM, but the
    * two are read from different columns.
    */
   private static final int OPTION = 1;
   private static final int TEXT = 2;

   /**
    * Per state: id, kind, group, next (or then), alternate (or else), back, title text, then
    * rows of five: row, text, command, target, flags (OPTION or TEXT). -1 is none.
    */
   private static final int[][] STATES = {
      {23, CUSTOM, 4, 27, -1, -1, -1},
      {27, CUSTOM, 3, 0, -1, -1, -1},
      {28, CUSTOM, 3, 0, -1, -1, -1},
      {29, CUSTOM, 3, 0, QUIT, -1, -1},
      {32, CUSTOM, 3, 0, -1, -1, -1},
      {33, CUSTOM, 3, 0, -1, -1, -1},
      {0, FORM, 0, -1, -1, -1, 1, 0, 0, -1, 28, 0, 2, 2, -1, 11, 0, 3, 3, -1, 2, 0, 5, 4, -1, 17, 0,
         8, 5, -1, 7, 0, 11, 6, -1, 8, 0, 12, 7, 5, 45, 0},
      {45, CONDITION, 0, 29, QUIT, -1, -1},
      {2, FORM, 0, -1, -1, 0, 3, 0, 8, -1, 10, 0, 4, 9, 29, -1, 0, 5, 10, -1, 0, 0},
      {10, FORM, 0, -1, -1, 2, 8, 1, 8, 28, -1, OPTION, 5, 10, -1, 2, 0},
      {17, FORM, 0, -1, -1, 0, 4, 0, 0, -1, -1, 0, 1, 0, -1, -1, 0, 2, 0, -1, -1, 0, 3, 0, -1, -1, 0,
         4, 0, -1, -1, 0},
      {7, FORM, 0, -1, -1, 0, 5, 0, 33, -1, -1, TEXT, 1, 34, -1, -1, TEXT},
      {8, FORM, 0, -1, -1, 0, 6, 0, 35, -1, -1, TEXT, 1, 36, -1, -1, TEXT},
      {11, FORM, 0, -1, -1, 0, 2, 0, 13, 4, 54, 0, 1, 14, 3, 52, 0},
      {54, CONDITION, 0, 30, 0, -1, -1},
      {52, CONDITION, 0, 19, 19, -1, -1},
      {19, FORM, 0, -1, -1, 11, 30, 0, 15, 6, 20, 0, 1, 16, 7, 20, 0},
      {20, FORM, 0, -1, -1, 19, 31, 0, 39, 12, 30, 0, 1, 40, 13, 30, 0, 2, 41, 14, 30, 0,
         3, 42, 15, 30, 0, 4, 43, 16, 30, 0, 5, 44, 17, 30, 0, 6, 45, 18, 30, 0, 7, 46, 19, 30, 0,
         8, 47, 20, 30, 0, 9, 48, 21, 30, 0},
      {30, CUSTOM, 2, -1, -1, -1, -1},
      {22, CUSTOM, 4, 37, -1, -1, -1},
      {37, FORM, 2, -1, -1, -1, 32, 0, 17, -1, 30, 0, 1, 8, -1, 4, 0, 2, 19, 27, 30, 0,
         3, 21, 46, 55, 0},
      {4, FORM, 1, -1, -1, 37, 8, 0, 8, 42, -1, OPTION, 5, 10, -1, 37, 0},
      {55, CONDITION, 2, 20, 0, -1, -1},
      {24, FORM, 2, -1, -1, -1, 22, 0, 23, -1, 61, 0, 1, 24, -1, -1, 0, 2, 25, -1, 48, 0},
      {61, CONDITION, 2, 20, 19, -1, -1},
      {48, CONDITION, 2, 32, 0, -1, -1},
      {25, FORM, 2, -1, -1, -1, 26, 0, 27, 37, 54, 0, 2, 4, -1, 17, 0, 3, 25, -1, 49, 0},
      {49, CONDITION, 2, 33, 0, -1, -1},
      {26, FORM, 2, -1, -1, -1, 28, 0, 29, 27, 30, 0, 2, 25, -1, 20, 0},
   };

   GameScreen screen;
   View view;
   Thread thread;
   /**
    * Cleared by destroyApp on the MIDlet's thread and read by the game loop, so it is volatile.
    */
   volatile boolean running;
   /**
    * Set once QUIT is reached, so frame stops handing events to input and stops changing state.
    */
   boolean destroyed;
   /**
    * Each element is {key, type}: type 0 is a press, 1 a release, 2 a repeat and 3 a soft-key
    * press. The canvas adds elements and only the game thread removes them.
    */
   private final Vector events = new Vector();
   /**
    * -1 until the first go, and paint draws nothing while it stays -1.
    */
   int state = -1;
   /**
    * -1 until the first group is loaded, which makes go skip deactivate on the first entry.
    */
   private int group = -1;
   /**
    * The STATES row of the current state: frame reads next [3] and alternate [4], input reads back
    * [5], and choose scans its row records.
    */
   private int[] info;
   /**
    * Null for custom and condition states, which sends paint to paintScene and makes input ignore
    * form navigation.
    */
   Form form;
   /**
    * A percentage from 0 to 100 while a group loads, otherwise -1; paint shows the loading screen
    * while it is 0 or more.
    */
   private int loading = -1;
   /**
    * Milliseconds left before queued keys are acted on again; frame subtracts each frame's time,
    * so it can go below zero.
    */
   private int inputLock;

   /**
    * The full-screen canvas: it paints the current state and queues key events for the thread.
    */
   final class View extends Canvas {
      View() {
         this.setFullScreenMode(true);
      }

      protected void paint(Graphics graphics) {
         DCApe.this.paint(graphics);
      }

      protected void keyPressed(int key) {
         // Soft keys (-6, -7) are tagged 3, so input treats them as accept or back, not as
         // navigation.
         DCApe.this.events.addElement(new int[] {key, Device.getKeyAction(key) >= 0 ? 3 : 0});
      }

      protected void keyReleased(int key) {
         DCApe.this.events.addElement(new int[] {key, 1});
      }

      protected void keyRepeated(int key) {
         DCApe.this.events.addElement(new int[] {key, 2});
      }

      protected void hideNotify() {
         if (DCApe.this.screen != null) {
            DCApe.this.screen.markPaused();
            DCApe.this.screen.setActive(false);
         }
      }

      protected void showNotify() {
         if (DCApe.this.screen != null) {
            DCApe.this.screen.setActive(true);
            DCApe.this.screen.setIgnoreInput();
         }
      }
   }

   protected void startApp() {
      // Only the first start builds the view, Device, GameScreen and thread; a start after
      // pauseApp just shows the view again.
      if (this.view == null) {
         this.view = new View();
         // Sets Device's static MIDlet and canvas, which getKeyCode and the other Device calls on
         // the game thread depend on.
         new Device(this, this.view);
         Display.getDisplay(this).setCurrent(this.view);
         try {
            this.screen = new GameScreen(this,
               new Scene(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0x000000, -1),
               new Scene(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0x303030, -1),
               new Scene(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xE05000, -1));
         } catch (IOException ex) {
            // startApp cannot throw a checked exception, so a failed load is rethrown unchecked
            // and the MIDlet does not start.
            throw new RuntimeException(ex.toString());
         }
         // Set before the thread starts, or run's loop would exit at once.
         this.running = true;
         this.thread = new Thread(this);
         this.thread.start();
      } else {
         Display.getDisplay(this).setCurrent(this.view);
      }
   }

   protected void pauseApp() {
      this.screen.markPaused();
      this.screen.setActive(false);
   }

   protected void destroyApp(boolean unconditional) {
      this.running = false;
   }

   public void run() {
      // Entering the first state loads its resource group on this thread before the loop begins.
      this.go(23);
      long last = System.currentTimeMillis();
      while (this.running) {
         long now = System.currentTimeMillis();
         // The step is capped at 100 ms, so a stall such as a pause advances the game by at most
         // one frame of 100; a gap of 250 ms gives 100.
         this.frame((int) Math.min(100, now - last));
         last = now;
         this.view.repaint();
         // Blocks until paint has run, so painting never overlaps the next frame's update.
         this.view.serviceRepaints();
         try {
            // Sleeps whatever is left of a 33 ms frame, at least 1 ms: work of 20 ms sleeps 13,
            // work of 40 ms sleeps 1.
            Thread.sleep(Math.max(1, 33 - (System.currentTimeMillis() - now)));
         } catch (InterruptedException ex) {
         }
      }
   }

   void frame(int ms) {
      // A result of 0 means this frame takes no input; -2 and -3 ask for the state's next or
      // alternate state, and a positive value names a target state.
      int result = this.screen.update(this.state, ms);
      this.inputLock -= ms;
      // The queue is emptied every frame even when events are dropped, so keys pressed during an
      // input lock are discarded rather than replayed later.
      while (!this.events.isEmpty()) {
         int[] event = (int[]) this.events.elementAt(0);
         this.events.removeElementAt(0);
         // destroyed is checked on each event because an earlier event may already have reached
         // QUIT.
         if (result != 0 && this.inputLock <= 0 && !this.destroyed) {
            this.input(event[0], event[1]);
         }
      }
      if (this.destroyed) {
         return;
      }
      // For example, custom state 29 gives next 0 on -2 and QUIT on -3.
      if (result == -2) {
         this.go(this.info[3]);
      } else if (result == -3) {
         this.go(this.info[4]);
      } else if (result > 0) {
         this.go(result);
      }
   }

   private void input(int key, int type) {
      int from = this.state;
      this.screen.onInputEvent(from, key, type);
      // GameScreen sees every event first. Form handling stops if the state has no form, if
      // GameScreen already moved to another state, or if the event is a key release.
      if (this.form == null || from != this.state || type == 1) {
         return;
      }
      int code = Device.getKeyCode(key);
      int row = this.form.getIndex();
      // A form that takes no choices, such as a text page, goes back on any soft key or on 5.
      if (!this.screen.isInteractive(from)) {
         if (type == 3 || code == Canvas.KEY_NUM5) {
            this.go(this.info[5]);
         }
      } else if (type == 3) {
         // One soft key accepts the highlighted row; if the other is pressed, it goes back only
         // when the state has a back target.
         if (this.screen.isAcceptButton(from, Device.getKeyAction(key))) {
            this.choose(row);
         } else if (this.info[5] != -1) {
            this.go(this.info[5]);
         }
      } else if (code == Canvas.KEY_NUM2 || code == Canvas.KEY_NUM8) {
         this.form.move(code == Canvas.KEY_NUM2 ? -1 : 1);
      } else if (code == Canvas.KEY_NUM5 || row >= 0 && this.form.isOption(row) && (code == Canvas.KEY_NUM4 || code == Canvas.KEY_NUM6)) {
         this.choose(row);
      }
   }

   private void choose(int row) {
      // A row below 0, or a locked entry (id -1), is ignored.
      if (row < 0 || this.form.getEntry(row) == -1) {
         return;
      }
      // Row records start at index 7, five ints each; for state 11, row 1 is found at index 12.
      // The scan has no end check, so the row must be listed in info.
      int at = 7;
      while (this.info[at] != row) {
         at += 5;
      }
      this.screen.onSelect(this.state, row);
      // The chosen form and row are stored in InputSource's static fields before the command and
      // the move run.
      InputSource.form = this.form;
      InputSource.row = row;
      if ((this.info[at + 4] & OPTION) != 0) {
         // Option rows have two values, so 1 - value flips between 0 and 1.
         this.form.setOption(row, 1 - this.form.getOption(row));
      }
      if (this.info[at + 2] != -1) {
         this.screen.onCommand(this.info[at + 2]);
      }
      if (this.info[at + 3] != -1) {
         this.go(this.info[at + 3]);
      }
   }

   /**
    * A linear search by id; an id missing from STATES throws IllegalArgumentException.
    */
   private static int[] find(int id) {
      for (int i = 0; i < STATES.length; i++) {
         if (STATES[i][0] == id) {
            return STATES[i];
         }
      }
      throw new IllegalArgumentException("state " + id);
   }

   /**
    * Enters state target: conditions are resolved, the target's group is loaded, its form built.
    */
   private void go(int target) {
      // via ends as the last condition passed through, so onEnter learns which condition led to
      // the new state.
      int via = this.state;
      int[] next;
      // Conditions can chain, and a true check takes column 3, a false one column 4. For example,
      // condition 45 leads to state 29 when true and to QUIT when false.
      while (target != QUIT && (next = find(target))[1] == CONDITION) {
         via = target;
         target = this.screen.checkCondition(target) ? next[3] : next[4];
      }
      if (target == QUIT) {
         this.running = false;
         this.destroyed = true;
         this.screen.setActive(false);
         this.notifyDestroyed();
         return;
      }
      next = find(target);
      // Called with the old state before any group or form changes.
      this.screen.onRelease(this.state, target);
      // A group change deactivates the old group, then loads the new one step by step. With 4
      // steps it paints 0, 25, 50 and 75, then 100.
      if (next[2] != this.group) {
         if (this.group >= 0) {
            this.screen.deactivate(this.group, next[2]);
         }
         this.group = next[2];
         int steps = this.screen.getLoadSteps(this.group);
         for (int step = 0; step < steps; step++) {
            this.showLoading(step * 100 / steps);
            this.screen.activate(this.group, step);
         }
         this.showLoading(100);
         // Resetting loading lets paint return to the state.
         this.loading = -1;
      }
      // The new form is built completely before info, form and state are replaced, so a repaint
      // during the build still shows the previous form.
      Form built = next[1] == FORM ? this.build(target, next) : null;
      this.info = next;
      this.form = built;
      this.state = target;
      this.screen.onEnter(via, target, built);
      // The new state's lock starts here, so keys pressed right after entry are dropped.
      this.inputLock = this.screen.getInputLock(target);
   }

   private void showLoading(int percent) {
      this.loading = percent;
      this.view.repaint();
      this.view.serviceRepaints();
   }

   private Form build(int id, int[] next) {
      Form built = new Form();
      // updateForm is called at stages 0, 1 and 2: before the layout, after the layout and after
      // all rows are filled.
      this.screen.updateForm(id, built, 0);
      int rows = 0;
      for (int at = 7; at < next.length; at += 5) {
         // The row count is the highest row number plus one; state 37 lists rows 0 to 3, so 4.
         rows = Math.max(rows, next[at] + 1);
      }
      this.screen.setLayout(built, 0, rows, 3);
      this.screen.updateForm(id, built, 1);
      // Column 6 is the title's text id, and -1 means no title.
      if (next[6] != -1) {
         this.screen.addLabel(built, Device.getText(next[6]), null, 0);
      }
      for (int at = 7; at < next.length; at += 5) {
         int row = next[at];
         String label = this.screen.getLabel(id, next[at + 1], row);
         if ((next[at + 4] & TEXT) != 0) {
            this.screen.addLabel(built, label, null, 1);
         } else if ((next[at + 4] & OPTION) != 0) {
            // An option row's two choices are texts 11 and 12, for values 0 and 1.
            this.screen.addOptionRow(id, built, row, label, null, new String[] {Device.getText(11), Device.getText(12)}, null, 0);
         } else {
            this.screen.addMenuRow(id, built, row, row, label, null, -1);
         }
      }
      this.screen.setPosition(built, 1, 0);
      // An interactive form starts on its first listed row; a form that takes no choices, or has
      // no rows (length 7), gets -1.
      this.screen.setIndex(built, this.screen.isInteractive(id) && next.length > 7 ? next[7] : -1);
      if (built.getIndex() < 0 && this.screen.isInteractive(id)) {
         // A cursor still below 0 moves to the first row that can be chosen.
         built.move(1);
      }
      this.screen.fillScreen(id, built);
      this.screen.updateForm(id, built, 2);
      return built;
   }

   private void paint(Graphics graphics) {
      // The loading screen takes priority over the form, and the form over the custom scene.
      if (this.loading >= 0) {
         this.screen.paintLoading(graphics, this.loading);
      } else if (this.form != null) {
         this.screen.paintForm(this.state, graphics, this.form);
      } else if (this.state >= 0) {
         this.screen.paintScene(this.state, graphics);
      }
   }
}
