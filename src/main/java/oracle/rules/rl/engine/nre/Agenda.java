package oracle.rules.rl.engine.nre;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.rules.rl.RuleSession;
import oracle.rules.rl.engine.RLRule;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.engine.shrt.Strategy;
import oracle.rules.rl.exceptions.ExceptionFactory;
import oracle.rules.rl.exceptions.RLException;

/**
 * The agenda that contains a queue of pending rule activations.
 *
 */
class Agenda extends oracle.rules.rl.engine.shrt.Agenda
    implements Serializable
{
  /**
   * Names of all rulesets that have been evaluated.  A ruleset that is not
   * in this set is evaluated with NRE.evaluateRuleset() as soon as it
   * becomes the current focus while running.
   */
  private Set<String> evaluatedRulesets = new HashSet<String>();

  /**
   * True if the stack was modified either by a new activation of an autofocus
   * rule, or by a ruleset being pushed onto or popped from the stack.
   */
  private AtomicBoolean rulesetStackModified = new AtomicBoolean();

  Agenda(ExceptionFactory xf)
  {
    super(xf);
    // Every agenda built here uses the depth strategy.
    m_strategy = new depth();
  }

  Agenda(
    oracle.rules.rl.engine.shrt.Agenda copy,
    ExceptionFactory xf)
    throws RLException
  {
    super(copy, xf);
  }

  /**
   * Resets the agenda and every ruleset that has been evaluated, then
   * forgets which rulesets were evaluated.
   */
  public void reset(RT rlSession) throws RLException
  {
    super.reset(rlSession);
    RuleSession s = rlSession.getRLSession();
    // Rulesets are reset under the agenda lock, so the set does not change while it is walked.
    synchronized(this)
    {
      for (Iterator<String> r = evaluatedRulesets.iterator(); r.hasNext();)
        ((NRRuleset)s.getRuleset(r.next())).reset((NRE)rlSession);
      evaluatedRulesets.clear();
    }
  }

  /**
   * Pops rulesets from the focus stack and marks the stack as modified.
   */
  protected String popRuleset(RT rlSession, String stopRuleset)
    throws RLException
  {
    String result = super.popRuleset(rlSession, stopRuleset);
    // Set after the pop, so the run loop re-reads the top of the stack on its next pass.
    rulesetStackModified.set(true);
    return result;
  }

  /**
   * Puts the given ruleset on the focus stack and marks the stack as
   * modified.
   */
  public void pushRuleset(String ruleset, RT rlSession)
    throws RLException
  {
    super.pushRuleset(ruleset, rlSession);
    // Set after the push, so a running loop switches to the new top ruleset.
    rulesetStackModified.set(true);
  }

  /**
   * Indicates that an auto-focus rule has been activated.
   */
  void autoFocusRuleActivated()
  {
    rulesetStackModified.set(true);
  }

  /**
   * Returns true if the given ruleset has already been evaluated and added
   * to the Rete.  This method is not synchronized.
   */
  boolean isRulesetEvaluated(String ruleset)
  {
    // Unsynchronized read; the result may be stale if another thread is running the agenda.
    return evaluatedRulesets.contains(ruleset);
  }

  /**
   * Fires noninteractively up to maxSteps rules.
   *
   * <p>If runRuleset is non-null, it is pushed on to the focus
   * stack before firing starts.
   *
   * @param maxSteps maximum steps before giving up
   * @param runRuleset name of ruleset to push before firing, or null
   * @param throwOnLimit true if a step limit reached exception is thrown
   * when maxSteps rules have been fired
   * @param rlSession the underlying RL Rule session
   * @param ctx the execution context
   * @return the number of rules fired
   */
  public int doRun(
      int    maxSteps,
      String runRuleset,
      boolean throwOnLimit,
      RT     rlSession,
      RTCtx       ctx)
  throws RLException
  {
    NRE rt = (NRE)rlSession;
    NRECtx nrCtx = (NRECtx)ctx;
    // Marks the session as inferencing before anything is pushed or fired.
    rt.setInferencing();

    int nSteps = 0;

    if (runRuleset != null)
      pushRuleset(runRuleset, rt);

    // Cleared before the loop so an earlier halt does not stop this run.
    m_halt = false;

    // The current ruleset is taken from the top of the focus stack whenever
    // the stack has been modified.  It is evaluated if needed, and its
    // activations are fired until its queue is empty, at which point it is
    // popped.  Since activations of an AutoFocus rule may be created or a
    // ruleset may be pushed at any time, rulesetStackModified is checked often.
    try
    {
      RTCtx globalContext  = rt.getGlobalContext();
      String curRuleset = null;
      // Forced true so the first pass reads the top of the focus stack.
      rulesetStackModified.set(true);
      outer:
      for (;;)
      {
        // Picks up the current ruleset from the focus stack after it was modified.
        if (rulesetStackModified.get() == true)
        {
          synchronized(m_focusStack)
          {
            if (m_focusStack.isEmpty())
            {
              // An empty focus stack ends the run normally.
              break;
            }
            curRuleset = m_focusStack.peek();
            rulesetStackModified.set(false);
          }
        }

        // The current ruleset should now be preprocessed and added to the Rete if it is not there yet.
        if (!evaluatedRulesets.contains(curRuleset))
        {
          // Evaluation happens before the set is updated, so if it throws, the ruleset is tried
          // again on the next run.
          rt.evaluateRuleset(curRuleset);
          evaluatedRulesets.add(curRuleset);
        }
        // Fires the rules of the current ruleset until it hits empty.
        while (!m_halt && nSteps < maxSteps)
        {
          Activation a = null;
          synchronized(m_activationSemaphore)
          {
            // Popping the queue and the focus stack is done under the
            // focus stack lock as well.
            synchronized(m_focusStack)
            {
              // An action may have cleared the stack, which ends the run.
              if (m_focusStack.isEmpty())
                break outer;
              // A null pop means the current ruleset has no pending activations.
              a = (Activation)((HeapPriorityQueue)getQueue(curRuleset)).pop();
              if (a == null)
              {
                String ruleset = m_focusStack.pop();
                rulesetStackModified.set(true);
                rt.broadcastEvent(RT.EVENT_REMOVED | RT.EVENT_FOCUS, ruleset, globalContext);
                // Restarts the outer loop to pick the new top ruleset, or to stop if the stack is
                // now empty.
                continue outer;
              }
            }
          }
          // Fired outside the locks.
          nSteps = fireActivation(a, nSteps, rt, nrCtx);
          // An action or autofocus activation changed the stack, so the current ruleset is picked
          // again.
          if (rulesetStackModified.get() == true)
            continue outer;
        }
        // Reached only on halt or when the step limit is hit.
        break;
      }
    }
    finally
    {
      m_thisActivation = null;
      m_runThread = null;
      m_runThread = null;

      // Thrown from finally, so it replaces any exception from firing; it applies only if the
      // limit was really reached.
      if (nSteps >= maxSteps  &&  throwOnLimit)
        throw m_xf.createStepLimitReachedException(maxSteps);
    }
    return nSteps;
  }

  int fireActivation(
    Activation a,
    int        nSteps,
    NRE        rt,
    NRECtx     ctx)
    throws RLException
  {
    // Inactive or not-yet-effective rules are dudded and do not count as a step.
    if (a.getRule().isActive() &&
        a.getRule().isEffective(rt.internalGetEffectiveDate()))
    {
      nSteps++;
      // Sequence numbers start at 1 and equal the step count within this run.
      a.setSequenceNumber(nSteps);
      rt.broadcastEvent(RT.EVENT_FIRE, a, ctx);
      m_thisActivation = a;
      m_runThread = Thread.currentThread();
      a.fire(rt, ctx);
      // Runs after firing so that a mutex rule removes its rivals' activations.
      mutexGroupCheck(a, rt);
      m_thisActivation = null;
      m_runThread = null;
    }
    else
    {
      a.dud(rt);
      rt.broadcastEvent(RT.EVENT_REMOVED | RT.EVENT_ACTIVATION, a, ctx);
    }
    return nSteps;
  }

  private void mutexGroupCheck(Activation a, NRE nre)
      throws RLException
  {
    RLRule rule;
    if ((rule = a.getRule()).excludesOtherRules())
    {
      ((NRRule)rule).mutuallyExclude(a, nre);
      // Commits whatever the exclusion changed.
      commitActivations(nre);
    }
  }

  public void removeActivationsOfRule(Object arg, RT rtArg)
      throws RLException
  {
    NRRule rule = (NRRule)arg;
    NRE nre = (NRE)rtArg;
    // Holds the activation lock so removal cannot interleave with a pop in doRun.
    synchronized(m_activationSemaphore)
    {
      ((HeapPriorityQueue)getQueue(rule.getRuleset().getName())).
        removeActivationsOfRule(rule, nre);
    }
  }

  @Override
  public oracle.rules.rl.engine.shrt.HeapPriorityQueue newQueue(Strategy strategy)
  {
    return new HeapPriorityQueue(strategy);
  }
}
