package oracle.rules.rl.engine.rete.jess;

import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.exceptions.RLException;

/**
 * Interface for an accelerator that can transform a parsed Funcall into a more efficient form.
 */
public interface Accelerator {

	/** 
	 * speed up this Funcall.
	 *  @param  f    The Funcall to speed up.
	 *  @param  rete A Rete object
	 *  @return An optimized Test that does the same work as this Funcall, 
	 *          or null if no improvement can be found.
	 */
	public TestBase speedup (Funcall f, Rete rete) throws RLException;
}
