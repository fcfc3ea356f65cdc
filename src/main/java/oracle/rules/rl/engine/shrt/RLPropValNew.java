/*
 * Implements rl-propval-new, which creates a Java object from a class name and then sets bean
 * properties on it. The class named by argument 1 is resolved through the runtime, and a public
 * constructor with no parameters, taken from getConstructors, is invoked. The remaining arguments
 * are name/value pairs from position 2 and are applied by ReflectFunctions.setBeanProperties. An
 * exception thrown inside the constructor is passed on through userException, while reflection
 * failures become engine exceptions.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import oracle.rules.rl.exceptions.RLException;

/**
 * Implements the rl-propval-new intrinsic function.
 */

class RLPropValNew implements Userfunction, Serializable
{
    public RLPropValNew()
    {
    }
    
    public String getName() { return "rl-propval-new"; }

    public Value call(ValueVector args, RTCtx ctx) throws RLException
    {
        Object result = null;
        Class boi = null;
        Constructor c = null;
        try
        {
            String className = args.get(1).stringValue(ctx);
            boi = ctx.getRT().findClass(className);
            
            //constructor must have zero arguments
            Object[] rest = Types.s_noArgs;
            
            Constructor[] cons = boi.getConstructors();
            
            // The loop does not stop at a match, but a Java class has at most one constructor with
            // no parameters, so at most one instance is built.
            for (int i = 0; i < cons.length; i++)
            {
                c = cons[i];
                if (0 == c.getParameterTypes().length)
                    result = c.newInstance(rest);
            }         
            
            // With no public no-argument constructor, result stays null; raising
            // NoSuchMethodException here sends it to the catch that reports the argument list.
            if (result == null)
                throw new NoSuchMethodException(boi.getName());
            
        }
        catch (InvocationTargetException e)
        {
            // The constructor's own exception is unwrapped, so an RLException it threw reaches the
            // rules unchanged.
            throw ReflectFunctions.userException(e.getTargetException(), ctx);
        }
        catch (NoSuchMethodException e)
        {
            throw ctx.getExceptionFactory().
                createEngineException(getName() + ": Constructor not found: " +
                        args.toStringWithParens(), e);
        }        
        catch (IllegalAccessException e)
        {
            throw ctx.getExceptionFactory().
                createEngineException(getName() + ": Class or constructor " +
                        "is not accessible", e);
        }
        catch (InstantiationException e)
        {
            throw ctx.getExceptionFactory().
                createEngineException(getName() + ": Class cannot be " +
                        "instantiated", e);
        }
        //now it's time to set up the property values
        //there will be pairs of arguments; the property name is first, followed
        //by its value
        ReflectFunctions.setBeanProperties(getName(), boi, result, args, ctx);
        return new ObjectValue(result);
    }
}
