package oracle.rules.rl.extensions;

import oracle.rules.rl.ObjectFilter;
import oracle.rules.rl.RLClass;
import oracle.rules.rl.RLObject;
import oracle.rules.rl.RuleSession;
import oracle.rules.rl.exceptions.ExceptionFactory;
import oracle.rules.rl.exceptions.UndefinedException;

/**
 * Accepts objects of one class, resolved once at construction as a rule-language class or else as
 * a Java class. Exactly one of the two fields is set.
 */
public class ClassFilter implements ObjectFilter
{

	/**
	 * The Java Class represented by this filter
	 */
	Class javaClass;

	/**
	 *  The RLClass represented by this filter 
	 */
	RLClass rlClass;

	/**
	 * constructor for ClassFilter
	 * @param className the fully-qualified name of the class
	 * @param session the session calling this constructor
	 * @throws UndefinedException if the class cannot be found
	 *
	 */ 
	public ClassFilter(String className, RuleSession session) throws oracle.rules.rl.exceptions.UndefinedException
	{
		// A rule-language class of the same name wins over a Java class.
		try
		{
			rlClass = RLClass.forName(className, session);
		}
		catch(oracle.rules.rl.exceptions.UndefinedException ue)
		{
			try
			{
				// Loaded through the thread's context class loader and initialized, so static
				// initializers run here. Failure to find it is reported as UndefinedException.
				javaClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader() );
			}
			catch (ClassNotFoundException e)
			{
				// The exception is localized to the session and carries no source position.
				ExceptionFactory factory = new ExceptionFactory(session.getLocale(), "main", 0, 0);
				throw factory.createUndefinedException(className);
			}
		}
	}

    /**
     * @param object An object
     * @return true if object is accepted by the ObjectFilter.
     */
    public boolean accept(Object object)
    {
    	// null is an instance of no class and is never accepted
    	if(javaClass != null)
    		return javaClass.isInstance(object);
    	else
    	{
    		// Only RLObjects can belong to an RLClass. Other objects, and null, are rejected.
    		if(object instanceof RLObject)
    			return rlClass.isInstance((RLObject)object);
    		else
    			return false;
    	}
    }

    /**
     * This filter keeps no state, so there is nothing to reset.
     */
    public void reset()
    {
    }
}
