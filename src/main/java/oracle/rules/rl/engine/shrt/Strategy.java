package oracle.rules.rl.engine.shrt;

/**
 * Defines the interface that is implemented to provide Activation (conflict resolution) strategies.
 * <p>
 * Defined strategies:
 *      <li> Depth
 *      <li> Breadth
 *      <li> Complexity
 *      <li> Simplicity
 *      <li> Recency
 *      <li> Random
 * <p>
 */

public interface Strategy {

    /**
     * Compares its two Activation arguments for order. Returns a negative integer,
     * zero, or a positive integer as the first argument is less
     * than, equal to, or greater than the second.
     * @param lhs   The left hand side Activation object
     * @param rhs   The right hand side Activation object
     * @return The order of lhs wrt rhs.
     */
    public int compare(Activation lhs, Activation rhs);

    /**
     * Gets the name of the strategy.
     * @return The strategy name.
     */
    String getName();
}
