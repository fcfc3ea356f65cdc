/*
 * Writes watch output for the NRE engine: each handler casts the event's object to an Activation
 * or NRRule and prints it to the given writer, with the activation and definition messages flushed
 * at once.
 */
package oracle.rules.rl.engine.nre;

import java.io.PrintWriter;

import oracle.rules.rl.engine.shrt.JessEvent;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.WatchListener;

/**
 * Implementation of the watch listener class in the NRE framework
 */
public class NREWatchListener extends WatchListener {
  /**
   * @see oracle.rules.rl.engine.shrt.WatchListener#printRuleFired(oracle.rules.rl.engine.shrt.JessEvent, oracle.rules.rl.engine.shrt.RT, java.io.PrintWriter)
   */
  @Override
  public void printRuleFired(JessEvent je, RT rt, PrintWriter stdout) {
    // The event object must be an Activation, or the cast throws ClassCastException.
    Activation activation = (Activation) je.getObject();
    // The activation prints itself, using the rule-fired message text from the engine's message
    // factory.
    activation.debugPrint(stdout, rt.getMessageFactory().getWatchRulesMessage());
  }

  /**
   * @see oracle.rules.rl.engine.shrt.WatchListener#printActivation(oracle.rules.rl.engine.shrt.JessEvent, oracle.rules.rl.engine.shrt.RT, java.io.PrintWriter)
   */
  @Override
  public void printActivation(JessEvent je, RT rt, PrintWriter stdout) {
    Activation activation = (Activation) je.getObject();

    stdout.print(activation.getFullRuleName());
    stdout.print(" :  ");
    // The line ends with the fact list of the activation's tuple, after the full rule name.
    stdout.println(activation.getFactTuple().factList());
    stdout.flush();
  }

  /**
   * @see oracle.rules.rl.engine.shrt.WatchListener#printRuleDef(oracle.rules.rl.engine.shrt.JessEvent, oracle.rules.rl.engine.shrt.RT, java.io.PrintWriter)
   */
  @Override
  public void printRuleDef(JessEvent je, RT rt, PrintWriter stdout) {
    // Here the event object must be an NRRule rather than an Activation.
    stdout.println("rule " + ((NRRule) je.getObject()).getFullName() + " defined");
    stdout.flush();
  }
}
