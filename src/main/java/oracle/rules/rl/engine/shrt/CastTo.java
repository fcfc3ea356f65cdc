/*
 * The rule-language function castTo checks that argument 1 is an instance of the type named in
 * argument 2. It returns the object wrapped as a value or throws a class-cast exception.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/**
 * Implements (castTo obj, "type").
 */
class CastTo implements Userfunction, Serializable
{
	public String getName() { return "castTo" ; }

	public Value call( ValueVector args, RTCtx ctx )
		throws RLException
	{
		Value arg = args.get( 1 ).resolveValue( ctx ) ;
		Object obj = arg.javaObjectValue( ctx ) ;
		String type = args.get( 2 ).stringValue( ctx ) ;
	
		boolean tst = true ;

		// A null-valued argument is treated as a null object, whatever javaObjectValue returned.
		if ( arg.isNull() )
		{
			obj = null ;
		}

		// A null object skips the instance check, so the cast of null to any type succeeds.
		if ( obj != null )
		{
			tst = ReflectFunctions.instanceOf( obj, type, ctx ) ;
		}
		
	
		// Non-null strings are wrapped as StringValue, everything else as ObjectValue
		if ( tst )
		{
			// A StringValue is returned only when the object is non-null and the type is exactly
			// "java.lang.String"; every other case gives an ObjectValue.
			if ( obj == null || !  (type.equals("java.lang.String")) ) {
				return new ObjectValue( obj ) ;
			}
			else {
				return new StringValue( (String) obj); 
			}
		}
		else
		{				
			// When the instance check fails, the exception names the requested type.
			throw ctx.getExceptionFactory().createClassCastException( type ) ;
		}
	}
}
