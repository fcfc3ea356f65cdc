/*
 * Wraps one public Java method, found by reflection from its name and parameter types, as a
 * callable engine function. The constructor resolves the Method through init. Because the Method
 * is transient, getReturnType, getMethod and call run init again when it is null. call takes the
 * target object from argument 1 for instance methods and converts the remaining arguments to the
 * declared parameter types. It then invokes the method and converts the result back to a Value.
 * When the session had a logger at init time, it also prints each call that took longer than 1 ms.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import oracle.rules.rl.exceptions.RLException;

public class MethodFunction implements Userfunction, Serializable {

    private String    name;
    private Class     cl;
    private String    methodName;
    private Class []  argTypes;
    private boolean   isStatic;
    private boolean   loggingEnabled;
    private short     argsOffset;
    /**
     * Transient, so it is null after deserialization; every method that uses it first checks for
     * null and calls init.
     */
    private transient Method       method;


    public MethodFunction(String name, Class container, String methodName, Class[] argTypes, RT rt) throws RLException {
        this.name       = name;
        this.cl         = container;
        this.methodName = methodName;
        this.argTypes   = argTypes;

        init(rt);
    }
    
    private void init(RT rt) throws RLException {

        try {
            // getMethod finds only public methods, including inherited ones; if nothing matches,
            // the NoSuchMethodException is reported as an engine exception.
            method = cl.getMethod(methodName, argTypes);
            isStatic = Modifier.isStatic(method.getModifiers());
            // argsOffset is the position in the call's value vector of the first real argument. It
            // is 1 for static methods and 2 for instance methods, because position 1 then holds
            // the target object.
            if (isStatic) {
                argsOffset = 1;
            }
            else {
                argsOffset = 2;
            }
            // Whether to log is fixed here, so a logger added to the session later has no effect
            // until init runs again.
            loggingEnabled = (rt.getRLSession().getLogger() != null);

        } catch (NoSuchMethodException nsme) {
            throw rt.getExceptionFactory().createEngineException(
                "Method " + methodName + " does not exist in class " + cl.getName() + ".", nsme);
        } catch (SecurityException se) {
            throw rt.getExceptionFactory().createEngineException(
                "Unable to access method " + methodName + " in class " + cl.getName() + ".", se);
        }
    }

    public String getName()  {
        return name;
    }

    public Class getReturnType(RT rt) throws RLException  {
        if (method == null) {
            init(rt);
        }
        return method.getReturnType();
    }
    
    public Class getContainingClass() {
        return cl;
    }

    public String getMethodName() throws RLException {
        return methodName;
    }

    public Method getMethod(RT rt) throws RLException {
        if (method == null) {
            init(rt);
        }
        return method;
    }

    public boolean isStatic() {
        return isStatic;
    }

    public Value call(ValueVector vv, RTCtx context) throws RLException {

        RT rt = context.getRT();
        
        if (method == null) {
            init(rt);
        }

        Object c = null;
        
        // if instance method
        if (!isStatic) {
            
            Value v = vv.get(1).resolveValue(context);

            // A null target raises the engine's null-pointer exception, which names the method and
            // class, before any argument is converted.
            if (((ObjectValue)v).isNull()) {
                throw context.getExceptionFactory().createMethodAccessRLNPE(methodName, cl.getName());
            }
            
            c = v.javaObjectValue(context); 
        }
        
        long t0 = 0, total = 0;
        if (loggingEnabled)  {
            t0 = System.currentTimeMillis();
        }
        
        // method invocation
        Value retval = invokeMethod(c, vv, argsOffset, context);
        
        if (loggingEnabled) {
            total = System.currentTimeMillis() - t0;
            // A call is printed only when it took more than 1 ms and the system property
            // oracle.rules.profiler is unset or not "off", in any letter case.
            if (total > 1) {
                String profilerStatus = System.getProperty("oracle.rules.profiler");
                if (profilerStatus == null || ! profilerStatus.equalsIgnoreCase("off")) {
                    context.getRT().getOutputWriter().println(total + " ms - " + cl.getName() + "." + methodName);
                }
            }
        }
        
        return retval;
    }
        
    
    protected Value invokeMethod(Object c, ValueVector vv, int argsOffset, RTCtx context) throws RLException {

        // Example: a static call with a vector of size 3 gives 2 arguments, taken from positions 1
        // and 2. An instance call of the same size gives 1 argument, from position 2. With zero
        // arguments, the shared Types.s_noArgs array is used.
        int numArgs = vv.size() - argsOffset;
        Object [] args = (numArgs == 0? Types.s_noArgs : new Object [numArgs]);

        Object retval;
        
        try  {
            
            for (int i=0; i<numArgs; i++) {
                // Each value is resolved and converted using the declared parameter type at the
                // same position.
                args[i] = Types.valueToObject(argTypes[i], vv.get(i+argsOffset).resolveValue(context), context);              
            }
            
            // For a static method c is null, which Method.invoke ignores.
            retval = method.invoke(c, args);
            return (Types.objectToValue(method.getReturnType(), retval));
        } catch (IllegalArgumentException iae) {
            throw context.getExceptionFactory().createEngineException(
                "Argument conversion or method invocation failure for method " + methodName + " in class " + cl.getName() + ".", iae);
        } catch (InvocationTargetException ite) {
            // An exception thrown inside the invoked method is unwrapped and passed on as a
            // rule-language user exception.
            throw ReflectFunctions.userException(ite.getTargetException(), context);
        } catch (IllegalAccessException iae) {
            throw context.getExceptionFactory().createEngineException(getName() + ": Method, " + method + ", is not accessible", iae);
        }
    }
}
