/*
 * Groups reflection-related intrinsic functions together with the static helpers they share. add
 * builds each intrinsic and hands it with the caller's map to addFunction. instanceOf tests type
 * membership for both RL objects and Java objects, including array types written with a [] suffix.
 * The two property setters read name/value pairs from argument position 2, one for a Java bean
 * found through the class register and one for an RLObject. userException gives a thrown cause
 * back as an RLException.
 */
package oracle.rules.rl.engine.shrt;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import oracle.rules.rl.RLClass;
import oracle.rules.rl.RLObject;
import oracle.rules.rl.RLProperty;
import oracle.rules.rl.common.ClassSymbol;
import oracle.rules.rl.exceptions.RLException;

/**
 * ReflectFunctions: a set of functions for doing 
 * proxy-based introspection and reflection.
 */
public class ReflectFunctions extends IntrinsicPackageImpl
{
    public ReflectFunctions()
    {
    }
    
    /**
     * Each call creates new function instances; how name clashes in the map are handled rests with
     * addFunction.
     */
    public void add(Map<String, Userfunction> ht)
    {
        addFunction(new UnDefinstance()        , ht);
        addFunction(new InstanceOf()           , ht);
        addFunction(new CastTo()               , ht);
        addFunction(new AssertObject()         , ht);
        addFunction(new ModifyObject()         , ht);
        addFunction(new TreatAsModified()      , ht);
        addFunction(new ObjectToId()           , ht);
        addFunction(new IdToObject()           , ht);
        addFunction(new RLPropValNew()         , ht);
        addFunction(new NewRLObject()          , ht);
    }

    public static boolean instanceOf(Object entity, String type,
                                     RTCtx ctx)
        throws RLException
    {
        Class boClass = entity.getClass();
        RLClass rlClass = null;
        
        boolean isArrayType;
        // A trailing [] marks an array type and is removed, so "Foo[]" becomes "Foo" and the
        // entity must then also be an array.
        if (type.endsWith("[]"))
        {
            isArrayType = true;
            type = type.substring(0, type.length() - 2);
        }
        else
            isArrayType = false;

        boolean isArrayEntity;
        if (entity instanceof RLObject)
        {
            rlClass = ((RLObject)entity).getRLClass();
            isArrayEntity = rlClass.isArray();
        }
        else
            isArrayEntity = boClass.isArray();

        // Being an array must agree on both sides: an array entity never matches a non-array type,
        // and the reverse holds too.
        if (isArrayType ^ isArrayEntity)
            return false;

        if (isArrayType)
        {
            if (entity instanceof RLObject)
                rlClass = rlClass.getComponentType();
            else
            {
                boClass = boClass.getComponentType();
                // Arrays of primitives match only on the exact primitive name, so an int[] entity
                // matches "int[]" but not "Integer[]" or "Object[]".
                if (boClass.isPrimitive())
                    // rules say that entity is instance of type only if type 
                    // qualified (unboxed) by []
                    return type.equals(boClass.getName()); 
            }
        }

        RLClass sym = null;
        // The name, with any [] removed, is first looked up as an RL class among the runtime's
        // symbols.
        ClassSymbol clsym = 
            ctx.getRT().getRLSymbols().getClass(type); 
        if (clsym != null)
            sym = clsym.getRLClass();

        //rules say that if type is unknown, do boxed comparison,
        //regardless of entity type.
        if (sym == null)
        {
            // With no RL class of that name, the name is resolved as a Java class and tested
            // against the entity's Java class, even for RL objects; for an RL array that is the
            // class of the array object itself.
            Class cls = ctx.getRT().findClass(type);
            return cls.isAssignableFrom(boClass);
        }

        if (entity instanceof RLObject)
        {
            return sym.isAssignableFrom(rlClass);
        }
        else
        {
            // A known RL class never matches a plain Java object.
            return false;
        }
    }

    public static RLException userException(Throwable nested, RTCtx ctx)
    {
        // An RLException is returned as it is; any other Throwable is wrapped as the engine's Java
        // exception.
        if (nested instanceof RLException)
            return (RLException)nested;
        else
            return ctx.getExceptionFactory().createJavaException(nested);
    }

    static void setBeanProperties(String fName, Class c, Object p, 
                                  ValueVector args, RTCtx ctx) 
        throws RLException
    {
        /*
        property approach is as follows:
        0. get the class object
        1. get a handle on its property descriptors.
        2. loop the rest of the args
        3. compare the property name
        4. get its setter
        5. get its type, pull off the value, invoke setter.
        */
        Method setter = null;
        try
        {
            RT rt = ctx.getRT();
            // Property descriptors come from the class register's loaded-class entry for c, keyed
            // by property name.
            Map pd = rt.getClassRegister().getLoadedClass(c.getName(), rt).
                getPropertyDescriptorMap();
            // One array is reused for every setter, since each setter takes a single argument.
            Object[] jargs = new Object[1]; //all setters have 1 arg

            // Arguments from position 2 come in name/value pairs, so "age", 30, "name", "x" sets
            // age and then name.
            for (int i = 2, n = args.size(); i < n; i+=2)
            {
                String propertyName = args.get(i).stringValue(ctx);
                Value value = args.get(i+1).resolveValue(ctx);
                LocalPD propDecl = null;
                // An unknown property name raises an engine exception that names it, and nothing
                // is set for that pair.
                if  ((propDecl = (LocalPD)pd.get(propertyName)) == null)
                {
                    throw ctx.getExceptionFactory().
                        createEngineException(fName + ": No such property: " + propertyName);
                }
                
                setter = propDecl.getWriteMethod();

                // A property with no write method is reported as read-only.
                if (setter == null)
                {
                    throw ctx.getExceptionFactory().
                        createEngineException(fName + ": Read-only property: " + 
                                propertyName);
                }
                // The value is converted to the setter's first parameter type before the call.
                jargs[0] = Types.valueToObject(
                        setter.getParameterTypes()[0], value, ctx);
                setter.invoke(p, jargs);        
            }
        }
        catch (InvocationTargetException e)
        {
            throw userException(e.getTargetException(), ctx);
        }
        catch (IllegalAccessException e)
        {
            throw ctx.getExceptionFactory().
                createEngineException(fName + ": Method is not accessible", e);
        }
        catch (IllegalArgumentException e)
        {
            // A setter that rejects the converted argument is reported with the setter method in
            // the message.
            throw ctx.getExceptionFactory().
                createEngineException(fName + ": Invalid argument to " + setter, 
                        e);
        }
    }

    /**
     * Name/value pairs from index 2 on are set on an RL object; a property with no declared type
     * holds an RLObject.
     */
    static void setRLProperties(String fName, RLClass rlc, RLObject p, 
                                ValueVector args, RTCtx ctx) 
        throws RLException
    {
        RLProperty prop;
        String propertyName;
        Class pctx;
        Value value;

        // As in setBeanProperties, names sit at even offsets from position 2 and each value
        // follows its name.
        for (int i = 2, n = args.size(); i < n; i+=2)
        {
            propertyName = args.get(i).stringValue(ctx);
            prop = rlc.getProperty(propertyName);
            pctx = prop.getType();
            value = args.get(i+1).resolveValue(ctx);
            if (pctx == null)
                pctx = RLObject.class;

            // Pairs are applied in order, so a property named twice keeps the later value.
            prop.set(p, Types.valueToObject(pctx, value, ctx));
        }
    }
}
