package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

/**
 * Subclass of ObjectComparison implementing comparisons
 * based on Comparable.compareTo() < 0.
 */
class ComparableLt extends ObjectComparison
{
	public ComparableLt()
	{ 
            // This constructor passes code 3 to ObjectComparison for the less-than comparison.
            super( 3 ) ;
	}

	protected boolean computeComparable( Comparable a, Object b )
            throws RLException
	{
            return a.compareTo( b ) < 0 ;
	}
}
