/*
 * Holds one aggregation in progress: it creates an instance of the aggregator class named by an
 * AggregateCE, then builds two function calls that pass the CE's argument value to that
 * aggregator's add and remove methods. Callers set the current tuple on the context and call add
 * or remove. They then check isValid, and read the result either raw through getResult or as a
 * typed engine Value through getValue. reinit restarts accumulation on the same aggregator, so
 * AggregateCE can reuse a fact when it reevaluates.
 */
package oracle.rules.rl.engine.nre;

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

/**
 * A fact created as a result of an aggregation.  It wraps an
 * IncrementalAggregate to which matching values are added.
 *
 */
public class AggregateFact extends Fact
{
    private IncrementalAggregate aggregator;
    private Funcall addCall;
    private Funcall removeCall;
    private int resultType;

    public AggregateFact(
        NRECtx ctx,
        AggregateCE ce)
        throws RLException
    {
        super(AggregateFact.class.getName(), null, (NRE)ctx.getRT());
        setFactId(-3);
        initialize((NRE)ctx.getRT(), ce);
    }

    public boolean equals(Object obj)
    {
        // Any two aggregate facts compare equal whatever their contents, and hashCode returns a
        // constant to match.
        return obj != null  &&  obj.getClass() == getClass();
    }

    public int hashCode()
    {
        return 0;
    }

    protected void addFactProperties(NRECtx ctx, StringBuilder s)
    {
        // Agg Facts have no properties
    }

    private void initialize(
        NRE nre,
        AggregateCE ce)
        throws RLException
    {
        Class aggClazz = ce.getAggregatorClass();
        try
        {
            // Any exception here, such as a missing no-argument constructor or a class that is not
            // an IncrementalAggregate, is wrapped in an EngineException that names the class.
            aggregator = (IncrementalAggregate)aggClazz.newInstance();
        }
        catch (Exception e)
        {
            throw new EngineException(
                "Invalid IncrementalAggregate implementation: " +
                aggClazz + " : " + e,
                null, null, null, 0, 0, null);
        }

        Class argClazz = ce.getArgumentType();
        Value argument = ce.getArgument();

        Class []argTypes = new Class[] { argClazz };
        addCall =
            new Funcall(
                nre.getMethodFunctionName(
                    aggClazz.getName(),
                    "add",
                    argTypes),
                nre);
        // The aggregator instance comes first, as the receiver, and the argument value comes
        // second, so that it is resolved against the context each time the call executes.
        addCall.add(new ObjectValue(aggregator));
        addCall.add(argument);

        removeCall =
            new Funcall(
                nre.getMethodFunctionName(
                    aggClazz.getName(),
                    "remove",
                    argTypes),
                nre);
        removeCall.add(new ObjectValue(aggregator));
        removeCall.add(argument);

        resultType = ce.getResultType();

        // This runs only after both calls are built, so a failure while building the calls leaves
        // the aggregator uninitialized.
        aggregator.initialize();
    }

    void reinit()
    {
        // Clears the accumulated state but keeps the same aggregator and the same prebuilt calls.
        aggregator.initialize();
    }

    void add(NRECtx ctx)
        throws RLException
    {
        addCall.execute(ctx);
    }

    void remove(NRECtx ctx)
        throws RLException
    {
        removeCall.execute(ctx);
    }

    /**
     * Must be called after add and remove have been called and
     * before getValue is called.
     *
     * @return The validity status of the aggregation
     */
    boolean isValid()
    {
        return aggregator.isValid();
    }

    /**
     * Return the result of the aggregation.
     *
     * @return The result of the aggregation.
     */
    public Object getResult()
    {
        return aggregator.getResult();
    }

    Value getValue()
    {
        Object result = aggregator.getResult();
        
        // Each numeric case converts the result through Number, narrowing where needed; a result
        // type that matches no case returns null.
        switch (resultType)
        {
        case 32:
            return new DoubleValue(((Number)result).doubleValue());
        case 1048576:
            return new FloatValue(((Number)result).floatValue());
        case 4:
            return new IntValue(((Number)result).intValue());
        case 65536:
            return new LongValue(((Number)result).longValue());
        case 262144:
            return new ByteValue(((Number)result).byteValue());
        case 524288:
            return new ShortValue(((Number)result).shortValue());
        case 2097152:
            // A Character result is used as it is; any other result must be a Number and is
            // converted through its int value.
            if (result instanceof Character)
            {
                return new CharValue(((Character)result).charValue());
            }
            else
            {
                return new CharValue(((Number)result).intValue());
            }
        case 2048:
            return new ObjectValue(result);
        case 8388608:
            // The result must be a Boolean here, or the cast throws.
            return ((Boolean)result).booleanValue() ? BooleanValue.TRUE : BooleanValue.FALSE;
        }
        return null;
    }
}
