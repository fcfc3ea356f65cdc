/*
 * Build-time state for one rule while its conditions are processed: a stack of open CEs, the
 * pattern being built, accumulated tests and a logical count. Nesting follows the push and pop
 * calls. seInAggregateNotExists reads the whole stack to flag fact types used under an aggregate,
 * a not or an exists.
 */
package oracle.rules.rl.engine.nre;

import java.util.Iterator;
import java.util.Stack;

import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.FuncallValue;

class RuleContext {

  private NRRule rule;

  /**
   * The top is the innermost open CE. currentCE and popCE throw EmptyStackException when the stack
   * is empty.
   */
  private Stack<CE> ces;
  private RLPattern currentPattern;
  private Funcall tests;

  private int logicalCount;


  RuleContext(NRRule rule) {
    this.rule = rule;

    ces = new Stack<CE>();
  }


  NRRule getRule() {
    return rule;
  }


  void pushCE(CE ce) {
    ces.push(ce);
  }


  CE currentCE() {
    return ces.peek();
  }


  CE popCE() {
    return ces.pop();
  }


  int ceCount() {
    return ces.size();
  }


  RLPattern getCurrentPattern() {
    return currentPattern;
  }


  void setCurrentPattern(RLPattern currentPattern) {
    this.currentPattern = currentPattern;
  }


  Funcall getTests() {
    return tests;
  }


  void setTests(Funcall tests) {
    this.tests = tests;
  }


  /**
   * The first call stores its Funcall directly, and later calls add theirs to it as boolean
   * arguments. Example: addTests(a) then addTests(b) leaves tests as a with b appended.
   */
  void addTests(Funcall call) {
    if (tests == null) {
      tests = call;
    }
    else {
      tests.add(new FuncallValue(call, boolean.class));
    }
  }


  void setLogicalCount(int logicalCount) {
    this.logicalCount = logicalCount;
  }


  int getLogicalCount() {
    return logicalCount;
  }


  /**
   * Marks m as being in an aggregate, a not or an exists when any enclosing CE on the stack is
   * one.
   */
  void seInAggregateNotExists(FactTypeInfo m) {
    // Every stack entry is checked, not only the top, so any enclosing level counts. Flags are
    // only ever set to true here.
    Iterator<CE> cit = ces.iterator();
    while (cit.hasNext()) {
      CE ce = cit.next();
      if (ce instanceof AggregateCE) {
        m.setInAggregate(true);
      }
      else if (ce instanceof NotCE) {
        m.setInNot(true);
      }
      else if (ce instanceof ExistsCE) {
        m.setInExists(true);
      }
    }
  }
}
