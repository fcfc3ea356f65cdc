/*
 * Wraps a user-supplied IncrementalAggregate as the result fact of an incremental accumulate. The
 * constructor creates the aggregator reflectively and builds two reusable engine calls, one to its
 * add method and one to its remove method, each given the aggregator and the accumulate's
 * argument. add and remove then just execute those calls in a context, reinit resets the
 * aggregator, and getValue converts its current result into a typed Value.
 */
package oracle.rules.rl.engine.rete.jess;

import oracle.rules.rl.IncrementalAggregate;
import oracle.rules.rl.engine.shrt.BooleanValue;
import oracle.rules.rl.engine.shrt.ByteValue;
import oracle.rules.rl.engine.shrt.CharValue;
import oracle.rules.rl.engine.shrt.DoubleValue;
import oracle.rules.rl.engine.shrt.FloatValue;
import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.IntValue;
import oracle.rules.rl.engine.shrt.LongValue;
import oracle.rules.rl.engine.shrt.ObjectValue;
import oracle.rules.rl.engine.shrt.ShortValue;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.exceptions.EngineException;
import oracle.rules.rl.exceptions.RLException;

// This is used as the result of an IncrementalAccumulate operation.

class IncrementalAccumulateFact extends Fact
{
    /**
     * Created once per fact through the class's no-argument constructor; both calls below hold
     * this same instance, so reinit and every add or remove act on one shared state.
     */
    IncrementalAggregate aggregator;
    Funcall addCall;
    Funcall removeCall;
    int resultType;

    public IncrementalAccumulateFact(IncrementalAccumulate acc, Rete engine)
        throws RLException
    {
        super(Deftemplate.getAccumTemplate());
        initialize(acc, engine);
    }

    private void initialize(IncrementalAccumulate acc, Rete engine)
        throws RLException
    {
        Class aClass = acc.getAggregator();
        try {
            // Any failure in this try, including a class that is not an IncrementalAggregate, is
            // reported as an EngineException naming the class.
            aggregator = (IncrementalAggregate) aClass.newInstance();
        } catch (Exception e) {
            throw new EngineException("Invalid IncrementalAggregate implementation: "
                              + acc.getAggregator() + " : " + e, 
                                   null, null, null, 0, 0, null);
        }
        Class argType = acc.getArgumentType();
        Value argument = acc.getArgument();
        Class[] args = new Class[]{argType};
        addCall = new Funcall(engine.getMethodFunctionName(aClass.getName(), "add", args),
                              engine);
        // The aggregator instance is added before the argument Value, and removeCall gets the same
        // two arguments in the same order.
        addCall.add(new ObjectValue(aggregator));
        addCall.add(argument);
        removeCall = new Funcall(engine.getMethodFunctionName(aClass.getName(), "remove", args),
                                 engine);
        removeCall.add(new ObjectValue(aggregator));
        removeCall.add(argument);
        resultType = acc.getResultType();
        // Runs only after both calls are built; reinit repeats just this step to reset the
        // aggregator without rebuilding them.
        aggregator.initialize();
    }

    void reinit()
    {
        aggregator.initialize();
    }

    void add(Context context)
        throws RLException
    {
        addCall.execute(context);
    }

    void remove(Context context)
        throws RLException
    {
        removeCall.execute(context);
    }
    
    boolean isValid()
    {
        return aggregator.isValid();
    }

    Value getValue()
    {
        // Each listed resultType code picks one Value wrapper, and numeric codes go through
        // Number, so an Integer result of 7 under code 32 becomes a DoubleValue of 7.0; a code not
        // listed returns null.
        Object result = aggregator.getResult();
        // Result type codes: int, double, object, long, byte, short, float, char, boolean
        switch (resultType) {
            case 4:
                return new IntValue(((Number) result).intValue());
            case 1048576:
                return new FloatValue(((Number) result).floatValue());
            case 32:
                return new DoubleValue(((Number) result).doubleValue());
            case 65536:
                return new LongValue(((Number) result).longValue());
            case 262144:
                return new ByteValue(((Number) result).byteValue());
            case 524288:
                return new ShortValue(((Number) result).shortValue());
            case 2097152:
                // Accepts either a Character or a Number, the latter converted through its int
                // value.
                if (result instanceof Character)
                    return new CharValue(((Character) result).charValue());
                else
                    return new CharValue(((Number) result).intValue());
            case 2048:
                return new ObjectValue(result);
            case 8388608:
                return ((Boolean) result).booleanValue() ? BooleanValue.TRUE : BooleanValue.FALSE;
        }
        return null;
    }

    public boolean equals(Object o)
    {
        // Any two instances of this class are equal whatever their aggregator or state, and
        // hashCode returns the constant 0 to match.
        return o != null && o.getClass() == getClass();
    }
    
    public int hashCode()
    {
        return 0;
    }
}
