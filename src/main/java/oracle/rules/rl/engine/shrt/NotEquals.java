package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.EngineException;
import oracle.rules.rl.exceptions.RLException;

///////////////////////////////////////////////////////////////////////////////////////////////
///
///   The built-in "!=" operator.
///
class NotEquals extends AbstractComparison {

    ///////////////////////////////////////////////////////////////////////////////////////////
    public NotEquals() {
        // Argument passed to the AbstractComparison constructor for this operator.
        super(2);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    protected boolean computeNumeric(Value v1, Value v2)
                                      throws RLException {
        // Only v2 is checked for being numeric here.
        if (!v2.isNumeric(null)) {
            throw new EngineException("Op !=: Not a number: " + v2.toString(), null, null, null, 0, 0);
        }
        else if (v1.type() == Types.DOUBLE || v2.type() == Types.DOUBLE)  {
            // A double side compares as double, ahead of a long side, so NaN != NaN is true.
            return (v1.numericValue(null) != v2.numericValue(null));
        }
        else if (v1.type() == Types.FLOAT || v2.type() == Types.FLOAT)  {
            // A float with an int or long compares as float, as in Java.
            return (v1.floatValue(null) != v2.floatValue(null));
        }
        else if (v1.type() == Types.LONG || v2.type() == Types.LONG)  {
            // Otherwise either side being long selects exact long comparison.
            return (v1.longValue(null) != v2.longValue(null));
        }
        else  {
            // Remaining types are compared as ints.
            return (v1.intValue(null) != v2.intValue(null));
        }
    }
}
