package oracle.rules.rl.engine.rete.jess;

import java.io.Serializable;

import oracle.rules.rl.engine.RLRule;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.engine.shrt.Strategy;
import oracle.rules.rl.exceptions.ExceptionFactory;
import oracle.rules.rl.exceptions.RLException;

/**
 * The agenda manages activations that are eligible for firing.
 *
 */
class Agenda extends oracle.rules.rl.engine.shrt.Agenda implements Serializable {   
    Agenda (ExceptionFactory xf) {
        super(xf);
        // Default strategy for new modules is depth
        m_strategy = new depth();
    }

	Agenda (oracle.rules.rl.engine.shrt.Agenda a, ExceptionFactory xf) throws RLException {
		super(a, xf);  
	}

    /**
     * Get the next Activation off the list of pending activations.
     */
    Activation getNextActivation (Rete rete) throws RLException {
        // Takes the activation semaphore before the focus stack; code that takes both locks in the
        // other order could deadlock with this method.
        synchronized (m_activationSemaphore) {
            synchronized (m_focusStack) {
                String ruleset;
                Activation a = null;
                Context topContext = (Context) rete.getGlobalContext();

                // Pops from the top ruleset's queue, and when that queue is empty removes the
                // ruleset and tries the next one down. Null is returned only once the focus stack
                // is empty.
                while (!m_focusStack.isEmpty()) {
                    a = (Activation) ((HeapPriorityQueue) getQueue(m_focusStack.peek())).pop();

                    if (a != null) {
                        return a;
                    } 

                    ruleset = m_focusStack.pop();
                    String above = m_focusStack.isEmpty() ? "" : m_focusStack.peek();
                    // A ruleset pushed twice in a row raises one event, when its last copy leaves
                    // the stack.
                    if (!ruleset.equals (above)) {
                        // ruleset popped off the focus stack
                        rete.broadcastEvent (-2146435072, ruleset, topContext);
                    }
                }
            }
        }

        return null;
    }

	/** 
	 * Run the RETE network.  Pushes the given ruleSet onto the focus stack so that
	 *  the ruleSet will be run before any rulesets pushed before this run() was
	 *  called.
	 *  @param  limit  the maximum number of rules to fire.  After 'limit' rules have been
	 *                 fired, the Agenda will return.  Use Integer.MAX_VALUE to run the
	 *                 the engine until the agenda is empty.
	 *  @param  ruleSet the ruleSet to focus on.  Only rules in that ruleSet will fire.
	 */  
	public synchronized int doRun(int limit, String ruleSet, boolean throwOnLimitReached, RT rt, RTCtx ctx) throws RLException {
		 
		// Pushed before the loop, so this ruleset's activations are taken before those of rulesets
		// pushed earlier.
		if (ruleSet != null) {
			pushRuleset(ruleSet,rt);
		}
		
		Activation a;
		int rulesfired = 0;
		Rete rete = (Rete) rt;
		Context c = (Context) ctx;
        // Cleared on every run, so a halt left over from an earlier run does not stop this one.
        m_halt = false;
		try {
			
			// A limit of zero or less fires nothing.
			while (!m_halt && rulesfired < limit) {   
				
				a = getNextActivation(rete);
					
				if (a == null) {
					break;
				}

				// Check if ruleset and rule is in effect
				if (!a.getRule().isEffective(rete.internalGetEffectiveDate())) {
					// Activations of rules not in effect are dropped without counting toward the
					// limit or getting a sequence number.
					a.dud(rete);
					rete.broadcastEvent(RT.EVENT_REMOVED | RT.EVENT_ACTIVATION, a, c);
				} else {
					rulesfired++;
					// Sequence numbers restart at 1 on each run.
					a.setSequenceNumber(rulesfired);

					rete.broadcastEvent(
						RT.EVENT_FIRE,
						a,
						c);

					m_thisActivation = a;
					m_runThread = Thread.currentThread();

				// Fire this activation
				 
					a.fire(rete, c);
				
					// Check for mutual exclusion
                    mutexGroupCheck(a, rete);    
					 
				} 
				m_thisActivation = null;
				m_runThread = null;
           
			}
			
		} finally {
			m_thisActivation = null;
			m_runThread = null;
			// Check for step limit reached
			if (rulesfired >= limit && throwOnLimitReached) {
				throw m_xf.createStepLimitReachedException(limit); 
			}
			
		}
		return rulesfired;

	}
    
    public void removeActivationsOfRule (Object obj, RT rete) throws RLException
    {
        synchronized (m_activationSemaphore) {
            Defrule r = (Defrule) obj;
            // Follows the getNext chain, clearing each linked rule's activations from its own
            // ruleset queue.
            while (r != null) {
                ((HeapPriorityQueue) getQueue(r.getRuleset())).removeActivationsOfRule (r, (Rete) rete);
                r = (Defrule) r.getNext();
            }
        }
    }
    
    private void mutexGroupCheck(Activation a, Rete rete) throws RLException {
		RLRule r = (RLRule) a.getRule().getRLRule();
		
		if (r.excludesOtherRules()) {
			r.mutuallyExclude(a, rete);
			// Commits only for rules that exclude others, right after firing and before the next
			// activation is taken.
			commitActivations(rete);
		}
	}
    
    public oracle.rules.rl.engine.shrt.HeapPriorityQueue newQueue(Strategy s) {
        return new HeapPriorityQueue(s);
	}
}
