/*
 * Pairs a fact tuple with the rule whose conditions it satisfies, taking its priority from the
 * rule and its ordering fields from the base class. Firing, duds, the auto-focus check and debug
 * printing all go to the rule together with this tuple. Equality and hashing depend only on the
 * rule and the tuple, so two activations with different priorities or sequence numbers still
 * compare equal.
 */
package oracle.rules.rl.engine.nre;

import java.io.PrintWriter;
import java.io.Serializable;

import oracle.rules.rl.engine.RLRule;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.exceptions.RLException;

/**
 * An activation created when the conditions for a rule instance become true.
 *
 */
public class Activation extends
    oracle.rules.rl.engine.shrt.Activation
    implements Serializable
{
  /** The current set of facts satisfying the rule. */
  private FactTuple tuple;
  private NRRule rule;

  public Activation(FactTuple tuple, RLRule rule) throws RLException
  {
    super(rule.getPriority());
    this.tuple = tuple;
    this.rule = (NRRule)rule;
  }

  Activation(Activation that)
  {
    // Copies the priority and index along with the tuple and rule, so the copy keeps its place in
    // the queue ordering.
    super(that.priority, that.index);
    this.tuple = that.tuple;
    this.rule = that.rule;
  }

  public Activation newInstance(
                  RT  rt,
                  oracle.rules.rl.engine.shrt.Activation original)
  {
    // The runtime argument is not used, and the original must be an instance of this class or the
    // cast fails.
    return new Activation((Activation)original);
  }

  /** Get the fact tuple. */
  public final FactTuple getFactTuple() { return tuple; }

  /** Get the rule. */
  public final NRRule getRule() { return rule; }

  public String getFullRuleName()
  {
    return rule.getRulesetName() + "." + rule.getName();
  }

  public String getRuleset() { return rule.getRulesetName(); }

  public void fire(
      RT    rt,
      RTCtx ctx)
      throws RLException
  {
    // The runtime and context must be NRE and NRECtx instances, because they are cast without a
    // check.
    rule.fire(tuple, (NRE)rt, (NRECtx)ctx);
  }

  public void dud(
      RT rt)
      throws RLException
  {
    rule.dud(tuple, (NRE)rt);
  }

  public boolean isAutoFocus()
      throws RLException
  {
    return rule.isAutoFocus();
  }

  void debugPrint(
    PrintWriter out,
    String      ruleSetName)
  {
    rule.debugPrint(tuple, m_seq, out, ruleSetName);
  }

  public boolean equals(Object that)
  {
    if (this == that)
      return true;
    if (!(that instanceof Activation))
      return false;
    Activation t = (Activation)that;
    // Rules are compared by identity, while tuples are compared by their own equals method.
    return rule == t.rule  &&  tuple.equals(t.tuple);
  }

  public int hashCode()
  {
    // Equal activations share the same rule object and therefore the same name, so this stays
    // consistent with equals.
    return rule.getName().hashCode() ^ tuple.hashCode();
  }

  public String toString()
  {
    StringBuilder s = new StringBuilder(100);
    s.append("[Activation: ");
    s.append(rule.getFullName());
    s.append(" ");
    s.append(tuple.factList());
    s.append(" ; time=");
    s.append(tuple.getTime());
    s.append(" ; priority=");
    s.append(getPriority());
    s.append("]");
    return s.toString();
  }
}
