/*
 * A not-equal comparison for Comparable objects, passed to ObjectComparison with code 2.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

/**
 * Subclass of ObjectComparison implementing comparisons
 * based on Comparable.compareTo() != 0.
 */
class ComparableNotEquals extends ObjectComparison
{
	public ComparableNotEquals()
	{
            super( 2 ) ;
	}

	/**
	 * True for any nonzero compareTo result, whether it is negative or positive.
	 */
	protected boolean computeComparable( Comparable a, Object b )
            throws RLException
	{
            return a.compareTo( b ) != 0 ;
	}
}
