package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.EngineException;
import oracle.rules.rl.exceptions.RLException;

class Equals extends AbstractComparison
{
  public Equals()
  {
    super(1);
  }


  protected boolean computeNumeric(Value operand1, Value operand2)
	throws RLException
  {
    // operand1 is not checked here, only operand2.
    if (!operand2.isNumeric(null))
	{
	    throw new EngineException(
	  "Op =: Not a number: " +
	  operand2.toString(), null, null, null, 0, 0);
	}

    // 65536: long, 32: double, 1048576: float
    if (operand1.type() == Types.DOUBLE || operand2.type() == Types.DOUBLE) {
        // A double operand forces double comparison, ahead of a long one, so 5 does not equal 5.7.
        return operand1.numericValue(null) == operand2.numericValue(null);
    }
    else if (operand1.type() == Types.FLOAT || operand2.type() == Types.FLOAT) {
        // A float with an int or long compares as float, as in Java.
        return operand1.floatValue(null) == operand2.floatValue(null);
    }
    else if (operand1.type() == Types.LONG || operand2.type() == Types.LONG) {
	// If either side is a long, both compare as longs.
	return operand1.longValue(null) == operand2.longValue(null);
    }
    else {
	// All other numeric pairs, such as two fact ids, compare as ints.
	return operand1.intValue(null) == operand2.intValue(null);
    }
  }

}
