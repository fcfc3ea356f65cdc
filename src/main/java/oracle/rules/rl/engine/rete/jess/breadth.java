package oracle.rules.rl.engine.rete.jess;

/**
 * The breadth strategy of the NRE engine applied to Rete activations: higher priority first, then
 * the oldest token, then the smaller total time, then the rule defined first.
 */
class breadth extends oracle.rules.rl.engine.nre.breadth
{
    /**
     * Each accessor casts to the Rete Activation, so this strategy accepts only Rete activations;
     * any other kind throws ClassCastException.
     */
    protected int getTime(oracle.rules.rl.engine.shrt.Activation a)
    {
        return ((Activation) a).getToken().getTime();
    }

    protected int getTotalTime(oracle.rules.rl.engine.shrt.Activation a)
    {
        return ((Activation) a).getToken().getTotalTime();
    }

    protected int getRuleNumber(oracle.rules.rl.engine.shrt.Activation a)
    {
        return ((Activation) a).getRule().getRuleNumber();
    }
}
