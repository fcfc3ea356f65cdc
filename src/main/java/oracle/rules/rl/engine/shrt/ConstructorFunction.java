/*
 * Wraps one public Java constructor, found by reflection from a class and its parameter types, as
 * a callable rule-language function. The constructor is looked up when the object is built, and
 * looked up again on demand whenever the transient field is empty, as it is after deserialization.
 * A call converts the arguments to the declared parameter types, invokes the constructor and wraps
 * the new object. Each reflection failure is mapped to an engine exception.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import oracle.rules.rl.exceptions.RLException;

/**
 * Class to bind constructors to JavaFunction calls
 */
public class ConstructorFunction implements Userfunction, Serializable
{
	/**
	 * Fails at once with an engine exception if the class has no matching public constructor.
	 */
	public ConstructorFunction(String name, Class cl, Class[] argTypes, RT rt) 
        throws RLException
	{
		this.name = name;
		this.cl = cl ;
		this.argTypes = argTypes;
		init(rt);
	}

	private void init(RT rt) throws RLException
	{
		try {
			// getConstructor only finds public constructors whose parameter list matches argTypes
			// exactly.
			constructor = cl.getConstructor(argTypes);
		}
		catch (NoSuchMethodException nsme)
		{ 
			throw rt.getExceptionFactory().createEngineException( 
			"Constructor does not exist for class " + cl.getName() + ".",
			nsme);
		}
                catch (SecurityException ex)
		{ 
			throw rt.getExceptionFactory().createEngineException( 
			"Unable to access constructor for class " + cl.getName() + ".",
			ex);
		}
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @return the actual Class in which this constructor is defined.
	 */
	public Class getContainingClass()
	{
		return cl;
	}
	
	
	/**
	 * @return the actual Constructor bound to this function.
	 */
	public Constructor getConstructor(RT rt) throws RLException
	{
		// The constructor field is transient, so it is null after deserialization and is found
		// again here.
		if ( constructor == null ){
			init(rt);
		}
		
		return constructor;
	}


	// Function call interface
	public Value call(ValueVector args, RTCtx ctx) throws RLException
	{
		RT rt = ctx.getRT();
		// Same lazy lookup as getConstructor, using the runtime taken from the calling context.
		if ( constructor == null) {
			init(rt);
		}
		return invokeConstructor(args, ctx);
	}
	
	/**
	 * Invoke the constructor.
	 */
	protected Value invokeConstructor(ValueVector args, RTCtx ctx) throws RLException
	{
    	// Slot 0 of args is not passed to the constructor; with four entries, three arguments are
    	// converted, each args[i+1] to argTypes[i].
    	int nargs = args.size() - 1;
		// The shared empty array avoids an allocation for no-argument constructors.
		Object[] javaArgs = (nargs == 0 ? Types.s_noArgs : new Object[nargs]);
		Object rc;
		try {
			for (int i = 0; i < nargs; i++) {
				Value arg = args.get(i + 1).resolveValue(ctx);
				javaArgs[i] = Types.valueToObject(argTypes[i], arg, ctx);
			}
			rc = constructor.newInstance(javaArgs);
			
			// A newly built String is returned as a StringValue rather than an ObjectValue.
			if ( cl == String.class ){
				return new StringValue(rc.toString());
			}
			
			return new ObjectValue(rc);
		}
		catch(IllegalArgumentException e)
		{
			throw ctx.getExceptionFactory().createEngineException(
			"Argument conversion or constructor invocation failure for " + cl.getName() + ".",
			e);
		}
		catch(InvocationTargetException e){
		
			// An exception thrown inside the constructor itself is unwrapped and reported as a
			// user exception.
			throw ReflectFunctions.userException(e.getTargetException(), ctx);
		}
		catch(IllegalAccessException e){
		
			throw ctx.getExceptionFactory().createEngineException(
			"Class or constructor is not accessible for " + cl.getName(),	
			e);
		}
		catch(InstantiationException e)
		{
			String message;
		
			// InstantiationException here is reported as the class being an interface or abstract,
			// and the message says which.
			if ( cl.isInterface() ) {
				message = "Interface ";
			}else {
				message = "Abstract class ";
			}
			
			message += cl.getName();
			
			throw ctx.getExceptionFactory().createEngineException(
			message + " cannot be instantiated",
			e);
		}		
	}

	private String name;
	private Class argTypes[];
	private Class cl;
  	/**
  	 * Transient because Constructor is not serializable; init rebuilds it when needed.
  	 */
  	private transient Constructor constructor;
}
