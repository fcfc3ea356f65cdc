package oracle.rules.rl.extensions;

/**
 * Makes the engine's <code>CurrentDate</code> function available
 * in the extensions package.
 */
public class CurrentDate extends oracle.rules.rl.engine.shrt.CurrentDate
{
}
