package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

/**
 * Subclass of ObjectComparison implementing comparisons
 * based on Comparable.compareTo() > 0.
 */
class ComparableGt extends ObjectComparison
{
	public ComparableGt()
	{
            // This constructor passes code 5 to ObjectComparison for the greater-than comparison.
            super( 5 ) ;
	}

	protected boolean computeComparable( Comparable a, Object b )
            throws RLException
	{
            return a.compareTo( b ) > 0 ;
	}
}
