package oracle.rules.rl.engine.shrt;

/**
 * Interface containing constants related to the "watch" log facility.
 */
public interface WatchConstants 
{
    /**
     * Channel indices for the watch facility, numbered 0 to 4.
     */
    final static int FACTS  = 0;
    final static int RULES = 1;
    final static int ACTIVATIONS = 2;
    final static int COMPILATIONS =  3;
    final static int FOCUS = 4;
}
