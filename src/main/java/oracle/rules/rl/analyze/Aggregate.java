package oracle.rules.rl.analyze;

import java.io.Serializable;

import oracle.rules.rl.xml.AggregateType;
import oracle.rules.rl.xml.PatternType;

/**
 * An aggregate of a rule condition, as bound to its result variable in the local scope. It
 * takes a number in the enclosing fold like a pattern does: aggrPattern is the pattern of the
 * aggregate function class that stands for the aggregate there.
 */
class Aggregate implements Serializable {
  final AggregateType aggregateType;
  final Pattern aggrPattern;
  final FoldInfo foldInfo;
  final int aggregateNum;

  Aggregate(AggregateType aggregateType, PatternType patternType, FoldInfo foldInfo) {
    this.aggregateType = aggregateType;
    // The Pattern must be made first: making it takes the next number in the fold.
    this.aggrPattern = new Pattern(patternType, foldInfo);
    this.foldInfo = foldInfo;
    // This reuses the pattern's number, so the patterns and aggregates of one fold share a single
    // numbering.
    this.aggregateNum = aggrPattern.patternNum;
  }
}
