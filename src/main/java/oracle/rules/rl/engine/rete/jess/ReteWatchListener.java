/*
 * Writes watch messages for engine events to the given writer. A fired rule uses the activation's
 * own debug output with the watch-rules message, an activation shows the rule's display name and
 * its token's facts, and a rule definition shows its compilation text.
 */
package oracle.rules.rl.engine.rete.jess;

import java.io.PrintWriter;

import oracle.rules.rl.engine.shrt.JessEvent;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.WatchListener;

/**
 * Jess implemenatation of the watch message callbacks.
 */
public class ReteWatchListener
  extends WatchListener
{
  public ReteWatchListener()
  {
  }
  
  public void printRuleFired(JessEvent ev, RT rt, PrintWriter w)
  {
    Activation act = (Activation)ev.getObject();
    act.debugPrint(w, rt.getMessageFactory().getWatchRulesMessage());
  }

  public void printActivation(JessEvent ev, RT rt, PrintWriter w)
  {
    Activation act = (Activation)ev.getObject();
    w.print(act.getRule().getDisplayName());
    w.print(" : ");
    w.println(act.getToken().factList());
    w.flush();
  }

  public void printRuleDef(JessEvent ev, RT rt, PrintWriter w)
  {
    w.println(((HasLHS)ev.getObject()).getCompilationTrace());
    w.flush();
  }
}
