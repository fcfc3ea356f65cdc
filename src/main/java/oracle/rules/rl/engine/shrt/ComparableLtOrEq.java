/*
 * A less-or-equal comparison for Comparable objects, passed to ObjectComparison with code 4.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

/**
 * Subclass of ObjectComparison implementing comparisons
 * based on Comparable.compareTo() <= 0.
 */
class ComparableLtOrEq extends ObjectComparison
{
	public ComparableLtOrEq()
	{
            super( 4 ) ;
	}

	/**
	 * True when a ranks below or level with b, for example when compareTo gives 0 or -2.
	 */
	protected boolean computeComparable( Comparable a, Object b )
            throws RLException
	{
            return a.compareTo( b ) <= 0 ;
	}
}
