package oracle.rules.rl.analyze;

import java.io.Serializable;

import oracle.rules.rl.xml.PatternType;

/**
 * A fact pattern declared in a rule condition, as bound to its variable in the local scope:
 * the pattern, the fold it is declared in and its number in that fold.
 */
class Pattern implements Serializable {
  final PatternType patternType;
  final FoldInfo foldInfo;
  final int patternNum;

  Pattern(PatternType patternType, FoldInfo foldInfo) {
    this.patternType = patternType;
    this.foldInfo = foldInfo;
    // The number is taken when the Pattern is made, so Patterns must be made in declaration order
    // to match the fold's numbering.
    this.patternNum = foldInfo.newPatternNum();
  }
}
