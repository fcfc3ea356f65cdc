package oracle.rules.rl.engine.shrt;

import java.io.PrintWriter;

/**
 * Prints one item of a listing made by ModuleOperator.displayAll.
 */
public interface Displayer
{
  /**
   * Called once for each item that displayAll selects, before the count line is printed.
   */
  public void display(Modular item, PrintWriter pw, RTCtx ctx);
}
