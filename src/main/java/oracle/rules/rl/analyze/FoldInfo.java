package oracle.rules.rl.analyze;

import java.io.Serializable;

/**
 * Numbering of the patterns and aggregates of one fold, i.e. one local scope of a rule
 * condition (the condition itself, a branch of ||, the operand of ! or exists, the pattern of an
 * aggregate). Patterns and aggregates are numbered 0, 1, ... in the order they are declared in
 * the fold. While the operands of an && are checked, the high and low marks record the highest
 * and lowest numbers the current operand refers to, -1 when it refers to none of this fold;
 * nextPos clears them before the next operand. Folds nest through previous, innermost first.
 */
class FoldInfo implements Serializable {

  /** The enclosing fold, or null. */
  FoldInfo previous;

  /** Number of the last pattern or aggregate declared in this fold, -1 before the first. */
  private int currentNum = -1;
  /**
   * -1 means that the current operand refers to no pattern of this fold.
   */
  private int highNum = -1;
  private int lowNum = -1;

  /**
   * Gives the next number to a pattern or aggregate declared in this fold.
   */
  int newPatternNum() {
    // The first call gives 0.
    return ++currentNum;
  }

  boolean hasPatterns() {
    return currentNum >= 0;
  }

  int getCurrentNum() {
    return currentNum;
  }

  int getHighNum() {
    return highNum;
  }

  /**
   * Records a reference to the pattern of the given number; -1 stands for a pattern outside
   * this fold and leaves the mark as it is.
   */
  void updateHigh(int num) {
    if (num > highNum) {
      highNum = num;
    }
  }

  void updateLow(int num) {
    // Negative numbers never lower the mark. The first non-negative number sets it.
    if (num >= 0 && (lowNum < 0 || num < lowNum)) {
      lowNum = num;
    }
  }

  /**
   * Moves on to the next operand: clears the marks.
   */
  void nextPos() {
    // Both marks are cleared; currentNum is kept, so numbering goes on across operands.
    highNum = -1;
    lowNum = -1;
  }
}
