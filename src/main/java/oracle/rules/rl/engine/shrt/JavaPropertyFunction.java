/*
 * Exposes one JavaBean property of a class as a callable RL function that either reads or writes
 * it, as chosen by the get flag at construction. The constructor resolves the reader or writer
 * Method at once through the RT's class register. Because the method field is transient, every
 * public entry point repeats init whenever it finds method null. call resolves the target from
 * argument 1, rejects null, then dispatches to getProperty or setProperty, which convert values
 * between RL and Java through Types and map reflection failures to engine or user exceptions.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import oracle.rules.rl.exceptions.RLException;

/**
 * A function that implements the get or set of a JavaBean property.
 *
 */
public class JavaPropertyFunction implements Userfunction, Serializable {

    public JavaPropertyFunction(String funcName, Class c,
                                String propertyName, boolean get, RT rt)
            throws RLException {
        this.name = funcName;
        this.cl = c;
        this.propertyName = propertyName;
        this.isGet = get;
        this.init(rt);
    }

    private void init(RT rt)
            throws RLException {
        // The property is looked up by its exact name in the descriptor map of the class as loaded
        // by the RT; an unknown name gives null and is reported below.
        LocalPD info = 
                rt.getClassRegister().getLoadedClass(this.cl.getName(), rt)
                        .getPropertyDescriptorMap().get(this.propertyName);

        if (info == null) {
            throw rt.getExceptionFactory().createEngineException(
                    "Class " + cl.getName() + ": no such property: " + propertyName);
        }

        // A read-only property has no write method and a write-only one no read method, so the
        // wrong direction leaves method null and fails the next check.
        this.method = this.isGet ? info.getReadMethod() : info.getWriteMethod();

        if (this.method == null) {
            throw rt.getExceptionFactory().createEngineException(
                    "Class " + cl.getName() + " property: " + propertyName +
                            " no " + ((isGet) ? "getter" : "setter") + " method." );
        }

    }

    public String getName() {
        return this.name;
    }

    public String getPropertyName() {
        return this.propertyName;
    }

    public Class getPropertyType(RT rt) throws RLException {
        if (this.method == null) {
            this.init(rt);
        }
        if (this.isGet) {
            return this.method.getReturnType();
        }
        // For a setter the property type is the type of its single parameter.
        return this.method.getParameterTypes()[0];
    }

    public Method getMethod(RT rt) throws RLException {
        if (this.method == null) {
            this.init(rt);
        }
        return this.method;
    }

    public boolean isGet() {
        return this.isGet;
    }

    public Class getContainingClass() {
        return this.cl;
    }

    public Value call(ValueVector vv, RTCtx ctx)
            throws RLException {

        RT rt = ctx.getRT();

        if (this.method == null) {
            this.init(rt);
        }

        /* When you try to do a get on a property of a null we throw
         * an RLNullPointerException.
         *
         * */

        Object objectToModify = null;
        Value tempPop = vv.get(1).resolveValue(ctx);
        // Argument 1 must be an ObjectValue; a null target is reported as a property-access null
        // pointer error naming the property and class.
        if (((ObjectValue) tempPop).isNull()) {
            throw ctx.getExceptionFactory().createPropertyAccessRLNPE(this.propertyName, this.cl.getName());
        }
        objectToModify = tempPop.javaObjectValue(ctx);

        if (this.isGet) {
            // getters convert their results from Java to RL
            return getProperty(objectToModify, vv, ctx);
        }
        return setProperty(objectToModify, vv, ctx);

    }

    private Value getProperty(Object objectToModify, ValueVector vv, RTCtx ctx)
            throws RLException {

        Value result;

        try {
            // The getter takes no arguments, and its result is converted to an RL value by
            // Types.objectToValue using the declared return type.
            result = Types.objectToValue(this.method.getReturnType(),
                    this.method.invoke(objectToModify, Types.s_noArgs));
        } catch (IllegalArgumentException e) {
            throw ctx.getExceptionFactory().createEngineException(
                    "Argument conversion or method invocation failure for method " +
                            this.method + ".", e);
        } catch (InvocationTargetException e) {
            // An exception thrown inside the getter is unwrapped from the reflection wrapper and
            // rethrown as a user exception.
            Throwable t = e.getTargetException();
            throw ReflectFunctions.userException(t, ctx);
        } catch (IllegalAccessException e) {
            throw ctx.getExceptionFactory().createEngineException(
                    getName() + ": Method, " + this.method + ", is not " +
                            "accessible", e);
        }
        return result;
    }

    private Value setProperty(Object objectToModify, ValueVector vv, RTCtx ctx)
            throws RLException {

        Value result;

        /** The setXXX methods need to be preceded by a valueToObject conversion of any arguments passed in.
         * */
        try {
            Object[] args = new Object[1];
            Value arg = vv.get(2).resolveValue(ctx);
            // The RL argument is converted to the setter's declared parameter type before
            // invocation.
            args[0] = Types.valueToObject(this.method.getParameterTypes()[0], arg, ctx);
            this.method.invoke(objectToModify, args);
            // The setter's own return value is discarded; the call yields the RL argument that was
            // assigned.
            result = arg;
        } catch (IllegalArgumentException e) {
            throw ctx.getExceptionFactory().createEngineException(
                    "Argument conversion or method invocation failure for method " +
                            this.method + ".", e);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            throw ReflectFunctions.userException(t, ctx);
        } catch (IllegalAccessException e) {
            throw ctx.getExceptionFactory().createEngineException(
                    getName() + ": Method, " + this.method + ", is not " +
                            "accessible", e);
        }
        return result;
    }

    /**
     * Name under which the function is registered, kept apart from the property name.
     */
    private String name;
    private Class cl;
    private String propertyName;
    private boolean isGet;
    /**
     * Method is not serializable, so after deserialization this is null until init runs again on
     * first use.
     */
    private transient Method method;

}
