/**
 * The row being chosen: the engine points it at a form and row before it runs the row's command.
 */
public final class InputSource {
   public static Form form;
   public static int row;

   public static final int readIndex() {
      return row;
   }

   /**
    * The value, 0 or 1, of option row r of the form.
    */
   public static final int readFlag(int r) {
      return form.getOption(r);
   }
}
