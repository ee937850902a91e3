/*
 * Lays out and paints a menu screen. Rows live in parallel arrays indexed by row number, and a
 * null label marks an unused row that is never drawn or selected. setLayout must run before rows
 * are added, because it sizes the arrays and so discards earlier rows. setBounds must run after
 * the title and body text are added, since it works out the title band and wraps the paragraphs
 * into lines. paint draws the title, then the wrapped lines, then the rows, with the whole block
 * centred vertically below the title band.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen of rows: menu entries (entry id -1 is locked), option rows, column rows and text. The
 * title band on top is offset pixels high. Mode 1 draws the form as a framed box.
 */
public final class Form {
   /**
    * Fields take these defaults when a Form is constructed, so init must run before any Form is
    * created.
    */
   private static Scene defaultTitle;
   private static Scene defaultNormal;
   private static Scene defaultSelected;

   public int offset;
   private Scene titleFont = defaultTitle;
   private Scene normalFont = defaultNormal;
   private Scene selectedFont = defaultSelected;
   private int mode;
   private int spacing;
   /**
    * Empty until setLayout, so move and paint have no rows to work on.
    */
   private String[] labels = new String[0];
   private int[] entries;
   private String[][] options;
   /**
    * For option rows, the index of the shown choice in options[row].
    */
   private int[] values;
   private int[][] columnWidths;
   private String[][] columns;
   private String title;
   private Vector text = new Vector();
   private Vector lines = new Vector();
   private boolean centred;
   /**
    * -1 means no row is highlighted.
    */
   private int cursor = -1;
   private boolean enabled;
   private int x;
   private int y;
   private int width;
   private int height;

   public static final void init(Scene title, Scene normal, Scene selected) {
      defaultTitle = title;
      defaultNormal = normal;
      defaultSelected = selected;
   }

   /**
    * Splits s at spaces into lines no wider than width in the given font.
    */
   public static final String[] wrapText(String s, Scene font, int width) {
      Vector lines = new Vector();
      String line = "";
      int start = 0;
      // The test uses <= so the text after the last space is still read. "a b" yields "a b", or
      // "a" and "b" if it is too wide. Empty text gives one empty line.
      while (start <= s.length()) {
         int end = s.indexOf(' ', start);
         if (end < 0) {
            end = s.length();
         }
         String word = s.substring(start, end);
         String joined = line.length() == 0 ? word : line + " " + word;
         // The check on line length keeps a word wider than width on a line of its own, rather
         // than dropping it or leaving an empty line.
         if (line.length() > 0 && font.stringWidth(joined) > width) {
            lines.addElement(line);
            joined = word;
         }
         line = joined;
         start = end + 1;
      }
      lines.addElement(line);
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * Starts the form: mode (0 plain, 1 framed box), the number of rows and the pixels between
    * rows.
    */
   public final void setLayout(int mode, int rows, int spacing) {
      this.mode = mode;
      this.spacing = spacing;
      this.labels = new String[rows];
      this.entries = new int[rows];
      this.options = new String[rows][];
      this.values = new int[rows];
      this.columnWidths = new int[rows][];
      this.columns = new String[rows][];
   }

   public final void addEntry(int row, int id, String label, Image[] icons, int icon) {
      this.labels[row] = label;
      this.entries[row] = id;
   }

   public final void addOption(int row, String label, Image[] icons, String[] optionLabels, Image[] optionIcons, int value) {
      // An option row's entry id is its own row number, which is never -1, so option rows can
      // always be chosen.
      this.addEntry(row, row, label, icons, -1);
      this.options[row] = optionLabels;
      this.values[row] = value;
   }

   /**
    * A row of columns that cannot be chosen; widths are percentages of the form's width.
    */
   public final void setColumns(int row, int[] widths, int[] offsets, String[] values) {
      // The entry id -1 makes column rows locked, so they cannot be chosen.
      this.addEntry(row, -1, "", null, -1);
      this.columnWidths[row] = widths;
      this.columns[row] = values;
   }

   /**
    * Adds text: place 0 is the title, any other place a paragraph of the body.
    */
   public final void append(String s, Image image, int place) {
      if (place == 0) {
         this.title = s;
      } else if (s != null) {
         this.text.addElement(s);
      }
   }

   /**
    * align 1 centres the rows; first is the row the cursor starts from.
    */
   public final void setCursor(int align, int first) {
      this.centred = align == 1;
      this.cursor = first;
   }

   /**
    * Moves the cursor to row; a row the form lacks leaves no row highlighted.
    */
   public final void select(int row) {
      // A row that is out of range or unset gives -1 rather than an error.
      this.cursor = row >= 0 && row < this.labels.length && this.labels[row] != null ? row : -1;
   }

   public final void setValue(int row) {
      // A row past the end is clamped to the last row.
      this.select(Math.min(row, this.labels.length - 1));
   }

   /**
    * Lets the cursor rest on locked rows.
    */
   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public final void setBounds(int x, int y, int w, int h) {
      this.x = x;
      this.y = y;
      this.width = w;
      this.height = h;
      // The title band is the title font's height plus spacing above and below; a 16-pixel font
      // with spacing 3 gives 22, and no title gives 0.
      this.offset = this.title == null ? 0 : this.titleFont.getHeight() + 2 * this.spacing;
      this.lines.removeAllElements();
      for (int i = 0; i < this.text.size(); i++) {
         // Wrapping to width - 8 matches the 4-pixel margins on each side that paint uses.
         String[] wrapped = wrapText((String) this.text.elementAt(i), this.normalFont, this.width - 8);
         for (int j = 0; j < wrapped.length; j++) {
            this.lines.addElement(wrapped[j]);
         }
      }
   }

   public final void setLabelFonts(Scene title, Scene normal, Scene selected) {
      if (title != null) {
         this.titleFont = title;
      }
      if (normal != null) {
         this.normalFont = normal;
      }
      if (selected != null) {
         this.selectedFont = selected;
      }
   }

   public final void setOption(int row, int value) {
      this.values[row] = value;
   }

   public final int getOption(int row) {
      return this.values[row];
   }

   public final int getIndex() {
      return this.cursor;
   }

   public final int getEntry(int row) {
      return this.entries[row];
   }

   public final boolean isOption(int row) {
      return this.options[row] != null;
   }

   /**
    * Moves the cursor by step (1 down, -1 up) to the next row that can be chosen, wrapping round.
    */
   public final void move(int step) {
      int row = this.cursor;
      for (int i = 0; i < this.labels.length; i++) {
         // Adding the length keeps the modulus non-negative: with 4 rows, cursor 0 and step -1 go
         // to row 3, and cursor -1 with step 1 goes to row 0.
         row = (row + step + this.labels.length) % this.labels.length;
         // A row can be chosen if its entry is not -1, or, when enabled, if it is a locked row
         // without columns. Each row is tried once, and if none qualifies the cursor stays where
         // it is.
         if (this.labels[row] != null && (this.entries[row] != -1 || this.enabled && this.columns[row] == null)) {
            this.cursor = row;
            return;
         }
      }
   }

   /**
    * Paints the form with its top-left corner moved to x, y.
    */
   public final void draw(Graphics graphics, int x, int y) {
      this.x = x;
      this.y = y;
      this.paint(graphics);
   }

   public final void paint(Graphics graphics) {
      if (this.mode == 1) {
         graphics.setColor(0xFFFFFF);
         graphics.fillRect(this.x, this.y, this.width, this.height);
         graphics.setColor(0);
         graphics.drawRect(this.x, this.y, this.width - 1, this.height - 1);
      }
      int centre = this.x + (this.width >> 1);
      if (this.title != null) {
         this.titleFont.drawString(graphics, this.title, centre, this.y + this.spacing, Graphics.TOP | Graphics.HCENTER);
      }
      int lineHeight = this.normalFont.getHeight() + this.spacing;
      int rows = 0;
      for (int i = 0; i < this.labels.length; i++) {
         rows += this.labels[i] != null ? 1 : 0;
      }
      Vector lines = this.lines;
      int top = this.y + this.offset;
      // The block is centred below the title band but starts at least spacing pixels down. Height
      // 200, offset 22, 4 rows, no body lines and a line height of 19 give (200 - 22 - 76) >> 1 =
      // 51.
      int rowY = top + Math.max(this.spacing, (this.height - this.offset - (rows + lines.size()) * lineHeight) >> 1);
      for (int i = 0; i < lines.size(); i++, rowY += lineHeight) {
         this.normalFont.drawString(graphics, (String) lines.elementAt(i), this.x + 4, rowY, Graphics.TOP | Graphics.LEFT);
      }
      for (int i = 0; i < this.labels.length; i++) {
         if (this.labels[i] == null) {
            continue;
         }
         Scene font = this.normalFont;
         if (i == this.cursor) {
            font = this.selectedFont;
            graphics.setColor(0xF7F7B2);
            // The highlight band is drawn before the text, so the selected label stays visible on
            // top of it.
            graphics.fillRect(this.x + 4, rowY - 1, this.width - 8, lineHeight);
         }
         if (this.columns[i] != null) {
            int left = this.x + 4;
            for (int c = 0; c < this.columns[i].length; c++) {
               font.drawString(graphics, this.columns[i][c], left, rowY, Graphics.TOP | Graphics.LEFT);
               // Each column is a percentage of the inner width: a width of 168 leaves 160, so 25%
               // moves the next column 40 pixels right.
               left += (this.width - 8) * this.columnWidths[i][c] / 100;
            }
         } else {
            // An option row shows its label followed by ": " and the current choice.
            String label = this.options[i] == null ? this.labels[i] : this.labels[i] + ": " + this.options[i][this.values[i]];
            if (this.centred) {
               font.drawString(graphics, label, centre, rowY, Graphics.TOP | Graphics.HCENTER);
            } else {
               font.drawString(graphics, label, this.x + 4, rowY, Graphics.TOP | Graphics.LEFT);
            }
         }
         rowY += lineHeight;
      }
   }

   public final void close() {
      // Replacing labels with an empty array removes every row, so paint draws none and move finds
      // nothing.
      this.labels = new String[0];
      this.text.removeAllElements();
      this.lines.removeAllElements();
      this.title = null;
   }
}
