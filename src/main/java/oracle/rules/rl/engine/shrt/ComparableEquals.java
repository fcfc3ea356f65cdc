/*
 * An equality comparison for Comparable objects, passed to ObjectComparison with code 1.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

/**
 * Subclass of ObjectComparison implementing comparisons
 * based on Comparable.compareTo() == 0.
 */
class ComparableEquals extends ObjectComparison
{
	public ComparableEquals()
	{
            super( 1 ) ;
	}

	/**
	 * True only when a ranks level with b; any exception that compareTo throws passes on to the
	 * caller.
	 */
	protected boolean computeComparable( Comparable a, Object b )
            throws RLException
	{
            return a.compareTo( b ) == 0 ;
	}
}
