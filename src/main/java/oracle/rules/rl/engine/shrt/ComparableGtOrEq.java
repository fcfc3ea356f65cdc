/*
 * A greater-or-equal comparison for Comparable objects, passed to ObjectComparison with code 6.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

/**
 * Subclass of ObjectComparison implementing comparisons
 * based on Comparable.compareTo() >= 0.
 */
class ComparableGtOrEq extends ObjectComparison
{
	public ComparableGtOrEq()
	{
            super( 6 ) ;
	}

	/**
	 * True when a ranks above or level with b, for example when compareTo gives 0 or 3.
	 */
	protected boolean computeComparable( Comparable a, Object b )
            throws RLException
	{
            return a.compareTo( b ) >= 0 ;
	}
}
