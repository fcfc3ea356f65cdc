package oracle.rules.rl.engine.rete.jess;

/**
 * The depth strategy of the NRE engine applied to Rete activations: higher priority first, then
 * the most recent token, then the larger total time, then the rule defined first.
 */
class depth extends oracle.rules.rl.engine.nre.depth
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
