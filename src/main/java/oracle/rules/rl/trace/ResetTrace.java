package oracle.rules.rl.trace;

/**
 * A reset of the engine. It carries only the common entry data.
 */
@SuppressWarnings("serial")
public class ResetTrace
    extends TraceEntry
{
}
