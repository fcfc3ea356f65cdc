/*
 * Wraps one property of an RL class as a callable function that either reads or writes it, as
 * fixed by isGet. The constructor uses init to look up the RLProperty and its Java type once. call
 * takes the target object from argument 1 and, for a write, the new value from argument 2. It
 * converts between engine values and Java objects through Types using that cached type.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.RLClass;
import oracle.rules.rl.RLObject;
import oracle.rules.rl.RLProperty;
import oracle.rules.rl.exceptions.RLException;

/**
 * RLPropertyFunction: corresponds to an RL property. 
 */

public class RLPropertyFunction
    implements Userfunction, Serializable
{
    private String name;
    private RLClass rlc;
    private String propertyName;
    /**
     * True for a reading function, false for a writing one; it is set only in the constructor.
     */
    private boolean isGet;

    private RLProperty rlp;
    /**
     * The property's declared Java type, or RLObject.class when none is declared; every conversion
     * in call uses it.
     */
    private Class pt;

    public RLPropertyFunction(String name, RLClass rlc, String propertyName, 
                              boolean isGet, RT rt)
        throws RLException
    {
        this.name = name;
        this.rlc = rlc;
        this.propertyName = propertyName;
        this.isGet = isGet;
        init(rt);
    }

    private void init(RT rt) throws RLException
    {
        // A property that getProperty cannot find makes construction fail here rather than at call
        // time.
        rlp = rlc.getProperty(propertyName);
        pt = rlp.getType();
        if (pt == null)
            pt = RLObject.class;
    }

    public String getName() 
    {
        return this.name;
    }

    public String getPropertyName()
    {
        return this.propertyName;
    }

    public Class getPropertyType()
    {
        return this.pt;
    }

    public boolean isGet()
    {
        return this.isGet;
    }

    public RLClass getContainingClass()
    {
        return this.rlc;
    }

    public Value call(ValueVector args, RTCtx ctx) throws RLException
    {
        ctx.getRT();       
        Value v0 = args.get(1);
        v0 = v0.resolveValue(ctx);
        // A null target raises the engine's property-access null-pointer exception, which names
        // the property and class; a value that is not an ObjectValue fails the cast with
        // ClassCastException.
        if (((ObjectValue)v0).isNull())
            throw ctx.getExceptionFactory().
                createPropertyAccessRLNPE(propertyName, rlc.getName());
        RLObject obj = (RLObject)(v0.javaObjectValue(ctx));
        Value res = null;

        if (isGet)
        {
            // The raw property value is converted to an engine value according to pt.
            res = Types.objectToValue(pt, rlp.get(obj));
        }
        else // set
        {            
            Value v1 = args.get(2);
            v1 = v1.resolveValue(ctx);
            rlp.set(obj, Types.valueToObject(pt, v1, ctx));
            // A write returns the resolved value passed in, not a value read back from the
            // property.
            res = v1;
        }

        return res;
    }
}
