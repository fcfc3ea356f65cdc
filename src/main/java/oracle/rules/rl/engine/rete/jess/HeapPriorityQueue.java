package oracle.rules.rl.engine.rete.jess;

import oracle.rules.rl.engine.shrt.Strategy;

/**
 * The activation queue of a ruleset, the NRE engine's queue applied to Rete activations.
 */
class HeapPriorityQueue extends oracle.rules.rl.engine.nre.HeapPriorityQueue
{
    HeapPriorityQueue(Strategy s)
    {
        super(s);
    }

    protected Object getRule(oracle.rules.rl.engine.shrt.Activation a)
    {
        // The cast assumes that every activation queued here is one of this package's Activations.
        return ((Activation) a).getRule();
    }
}
