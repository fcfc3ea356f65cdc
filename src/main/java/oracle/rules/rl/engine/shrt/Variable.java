/*
 * Stands for a named variable whose value is fetched from the runtime context on every use. The
 * name is held by the ObjectValue superclass. Each typed accessor first calls resolveValue, which
 * asks the context for the value bound to that name, and then calls the same accessor on the
 * result. Only variableValue returns the name itself; stringValue returns the resolved value's
 * string.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.EngineException;
import oracle.rules.rl.exceptions.RLException;

/**
 * A named variable whose value is looked up in the runtime context.
 */
public class Variable extends ObjectValue
{
    /**
     * Declared type, returned by javaType whatever context is passed; it is not compared with the
     * resolved value here.
     */
    private Class javaType;
    /**
     * Stays false when the two-argument constructor is used.
     */
    private boolean isSlotVariable;

    public Variable(String name, Class javaType) throws RLException {
        super(name);
        this.javaType = javaType;
    }

    public Variable(String name, Class javaType, boolean isSlotVariable) throws RLException {
        super(name);
        this.javaType = javaType;
        this.isSlotVariable = isSlotVariable;
    }

    /**
     * Looks the name up on each call, so the result follows the context's current binding. A null
     * context throws an EngineException whose message carries the name as variableValue reports
     * it.
     */
    public Value resolveValue(RTCtx context) throws RLException {
        if(context == null)
            throw new EngineException("Variable.resolveValue: Null context for " + 
                                       variableValue(context), 
                                       null, null, null, 0, 0);
        return context.getVariable(variableValue(context));
    }

    public final Object javaObjectValue(RTCtx context) throws RLException {
        return resolveValue(context).javaObjectValue(context);
    }

    public final Fact factValue(RTCtx context) throws RLException {
        return resolveValue(context).factValue(context);
    }

    public final ValueVector listValue(RTCtx context) throws RLException {
        return resolveValue(context).listValue(context);
    }

    public final long longValue(RTCtx context) throws RLException {
        return resolveValue(context).longValue(context);
    }
    public final int intValue(RTCtx context) throws RLException {
        return resolveValue(context).intValue(context);
    }
    public final short shortValue(RTCtx context) throws RLException {
        return resolveValue(context).shortValue(context);
    }
    public final byte byteValue(RTCtx context) throws RLException {
        return resolveValue(context).byteValue(context);
    }

    public final char charValue(RTCtx context) throws RLException {
        return resolveValue(context).charValue(context);
    }

    public final double doubleValue(RTCtx context) throws RLException {
        return resolveValue(context).doubleValue(context);
    }
    public final float floatValue(RTCtx context) throws RLException {
        return resolveValue(context).floatValue(context);
    }

    public final double numericValue(RTCtx context) throws RLException {
        return resolveValue(context).numericValue(context);
    }

    public final String symbolValue(RTCtx context) throws RLException {
        return resolveValue(context).symbolValue(context);
    }

    /**
     * Goes to the superclass because this class overrides stringValue to resolve the variable. An
     * RLException from the superclass becomes null, so callers must allow for a null name.
     */
    public final String variableValue(RTCtx context) {
        try {
            return super.stringValue(context);
        } catch (RLException re) {
            return  null;
        }
    }

    /**
     * Gives the resolved value's string, not the variable name.
     */
    public final String stringValue(RTCtx context) throws RLException {
        return resolveValue(context).stringValue(context);
    }

    public int type() { return Types.VARIABLE; }

    public Class javaType(RTCtx ctx) throws RLException {
        return javaType;
    }

    public boolean isSlotVariable() { return isSlotVariable; }
}
