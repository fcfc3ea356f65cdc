package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/**
 * A {@link Value} represents the object values in <em>SHRT</em> scripts including function parameters,
 * return values, and element values in compound values like lists and arrays.
 * <p>
 * The accessor methods of this base class throw a type error; subclasses override the
 * accessors that fit their type.
 */
public abstract class Value implements Serializable
{

  /**
   * Get the java Object value that corresponds to this <code>Value</code>.
   * Throws a type error if the value doesn't represent a Java object.
   * @param rtctx the runtime context
   * @return an Object representation of the value
   * @throws RLException
   */
  public Object javaObjectValue(RTCtx rtctx) throws RLException
  {
    throw typeError("javaObjectValue", "a Java object", rtctx);
  }

  /**
   * Gets the nested function call associated with this value.
   * Throws a type error if the value doesn't represent a <code>Funcall</code>.
   * @param rtctx the runtime context
   * @return a function call (<code>Funcall</code>)
   * @throws RLException
   */
  public Funcall funcallValue(RTCtx rtctx) throws RLException
  {
    throw typeError("funcallValue", "a function call", rtctx);
  }

  /**
   * Gets this value as a fact.
   * Throws a type error if the value doesn't represent a <code>Fact</code>.
   * @param rtctx the runtime context
   * @return a fact (<code>Fact</code>)
   * @throws RLException
   */
  public Fact factValue(RTCtx rtctx) throws RLException
  {
    throw typeError("factValue", "a fact", rtctx);
  }

  /**
   * Gets this value as a list.
   * Throws a type error if the value doesn't represent a <code>ValueVector</code>.
   * @param rtctx the runtime context
   * @return a list (<code>ValueVector</code>)
   * @throws RLException
   */
  public ValueVector listValue(RTCtx rtctx) throws RLException
  {
    throw typeError("listValue", "a list", rtctx);
  }

  /**
   * Gets this value as a <code>double</code>, converting from the actual value if necessary.
   * Throws a type error if the value doesn't represent a number.
   * @param rtctx the runtime context
   * @return a double value
   * @throws RLException
   */
  public double numericValue(RTCtx rtctx) throws RLException
  {
    throw typeError("numericValue", "a number", rtctx);
  }

  /**
   * Gets this value as an <code>int</code>.
   * Throws a type error if the value doesn't represent an integer.
   * @param rtctx the runtime context
   * @return an int value
   * @throws RLException
   */
  public int intValue(RTCtx rtctx) throws RLException
  {
    throw typeError("intValue", "an integer", rtctx);
  }

  /**
   * Gets this value as a <code>long</code>.
   * Throws a type error if the value doesn't represent a long.
   * @param rtctx the runtime context
   * @return a long value
   * @throws RLException
   */
  public long longValue(RTCtx rtctx) throws RLException
  {
    throw typeError("longValue", "a long", rtctx);
  }

  /**
   * Gets this value as a <code>short</code>.
   * Throws a type error if the value doesn't represent a short.
   * @param rtctx the runtime context
   * @return a short value
   * @throws RLException
   */
  public short shortValue(RTCtx rtctx) throws RLException
  {
    throw typeError("shortValue", "a short", rtctx);
  }

  /**
   * Gets this value as a <code>byte</code>.
   * Throws a type error if the value doesn't represent a byte.
   * @param rtctx the runtime context
   * @return a byte value
   * @throws RLException
   */
  public byte byteValue(RTCtx rtctx) throws RLException
  {
    throw typeError("byteValue", "a byte", rtctx);
  }

  /**
   * Gets this value as a <code>char</code>.
   * Throws a type error if the value doesn't represent a char.
   * @param rtctx the runtime context
   * @return a char value
   * @throws RLException
   */
  public char charValue(RTCtx rtctx) throws RLException
  {
    throw typeError("charValue", "a char", rtctx);
  }

  /**
   * Gets this value as a <code>double</code>.
   * Throws a type error if the value doesn't represent a double.
   * @param rtctx the runtime context
   * @return a double value
   * @throws RLException
   */
  public double doubleValue(RTCtx rtctx) throws RLException
  {
    throw typeError("doubleValue", "a double", rtctx);
  }

  /**
   * Gets this value as a <code>float</code>.
   * Throws a type error if the value doesn't represent a float.
   * @param rtctx the runtime context
   * @return a float value
   * @throws RLException
   */
  public float floatValue(RTCtx rtctx) throws RLException
  {
    throw typeError("floatValue", "a float", rtctx);
  }

  /**
   * Gets a <code>String</code> from an atom; the same as symbolValue.
   * @see #symbolValue(RTCtx)
   * @param rtctx the runtime context
   * @return a <code>String</code> corresponding to the atom's value
   * @throws RLException
   */
  public final String atomValue(RTCtx rtctx) throws RLException
  {
    return symbolValue(rtctx);
  }

  /**
   * Gets a <code>String</code> from a symbol; by default the string value.
   * @param rtctx the runtime context
   * @return a <code>String</code> corresponding to the symbol's value
   * @throws RLException
   */
  public String symbolValue(RTCtx rtctx) throws RLException
  {
    return stringValue(rtctx);
  }

  /**
   * Gets the name of a <em>SHRT</em> variable.
   * Throws a type error if the value doesn't correspond to a variable reference.
   * @param rtctx the runtime context
   * @return a <code>String</code> corresponding to the variable's name
   * @throws RLException
   */
  public String variableValue(RTCtx rtctx) throws RLException
  {
    throw typeError("variableValue", "a variable", rtctx);
  }

  /**
   * Gets a <code>String</code> from a <em>SHRT</em> string.
   * Throws a type error if the value doesn't correspond to a string.
   * @see #symbolValue(RTCtx)
   * @param rtctx the runtime context
   * @return a <code>String</code> corresponding to the string's value
   * @throws RLException
   */
  public String stringValue(RTCtx rtctx) throws RLException
  {
    throw typeError("stringValue", "a string", rtctx);
  }

  /**
   * Gets a {@link Userfunction Userfunction} from a function name or a lambda value.
   * @param rtctx the runtime context
   * @return a <code>Userfunction</code> corresponding to this value
   * @throws RLException
   */
  public Userfunction functionValue(RTCtx rtctx) throws RLException
  {
    // The value is resolved first, so a variable holding a function name or a lambda also works.
    Value resolved = this.resolveValue(rtctx);
    Userfunction r;

    if (resolved.isLexeme(rtctx))
    {
      String name = resolved.symbolValue(rtctx);

      r = rtctx.getRT().findUserfunction(name);
      if (r == null)
        throw rtctx.getExceptionFactory().createEngineException("functionValue: No such function: " + name);
    }
    else
    {
      if (resolved.type() == Types.LAMBDA)
      {
        // A lambda's Java object is the Userfunction itself; the null context is passed through as
        // given.
        r = (Userfunction) resolved.javaObjectValue(null);
      }
      else
      {
        throw resolved.typeError("functionValue", "a function", rtctx);
      }
    }

    return r;
  }

  protected RLException typeError(String mname, String kind, RTCtx rtctx)
  {
    // The message names the method, this value's text, its type and the expected kind. For
    // example: "intValue: 'x' is a symbol, not an integer".
    return rtctx.getExceptionFactory().createEngineException(mname + ": '" + toString() + "' is " + getTypeName(type()) + ", not " + kind);
  }

  private static String getTypeName(int type)
  {
    String ret;

    // Composite codes such as LEXEME and NUMBER appear only if a subclass reports them. Any other
    // combination is "undefined".
    switch (type)
    {
      case Types.NONE:
        ret = "no type";
        break;
      case Types.ATOM:
        ret = "a symbol";
        break;
      case Types.INTEGER:
        ret = "an integer";
        break;
      case Types.FACT:
        ret = "a fact";
        break;
      case Types.DOUBLE:
        ret = "a double";
        break;
      case Types.FUNCALL:
        ret = "a function call";
        break;
      case Types.STRING:
        ret = "a string";
        break;
      case Types.VARIABLE:
        ret = "a variable";
        break;
      case Types.LIST:
        ret = "a list";
        break;
      case Types.JAVA_OBJECT:
        ret = "an object";
        break;
      case Types.LEXEME:
        ret = "lexeme";
        break;
      case Types.BINDING:
        ret = "a pattern binding";
        break;
      case Types.SLOT:
        ret = "a slot";
        break;
      case Types.LONG:
        ret = "a long";
        break;
      case Types.LAMBDA:
        ret = "lambda";
        break;
      case Types.BYTE:
        ret = "a byte";
        break;
      case Types.SHORT:
        ret = "a short";
        break;
      case Types.FLOAT:
        ret = "a float";
        break;
      case Types.CHAR:
        ret = "a char";
        break;
      case Types.ARRAY:
        ret = "an array";
        break;
      case Types.NUMBER:
        ret = "a number";
        break;
      default:
        ret = "undefined";
        break;
    }

    return ret;
  }

  /**
   * Gets the type constant for this value, as defined in <code>Types</code>.
   * @return the value type
   */
  public abstract int type();

  /**
   * Gets the Java class type of this value.
   * @param rtctx the runtime context
   * @return a <code>Class</code> corresponding to the value.
   * @throws RLException
   */
  public abstract Class javaType(RTCtx rtctx) throws RLException;

  /**
   * Equality test against another <code>Value</code>; the <code>equalsStar</code>
   * method uses numeric value equality.
   * @param value a Value to compare to this value
   * @return true if the values are equal
   * @see #equalsStar
   */
  public abstract boolean equals(Value value);

  /**
   * Equality test that compares numeric values by their numeric value.
   * @param value a Value to compare to this value
   * @return true if both values are numeric and numerically equal, or otherwise equal
   */
  public boolean equalsStar(Value value)
  {
    // Numeric values compare by their double values, so an integer 1 equals a double 1.0. Any
    // RLException while testing means "not equal" rather than an error.
    if (this == value)
    {
      return true;
    }

    try
    {
      // A null context is passed, so this relies on isNumeric and numericValue not needing one for
      // numeric subclasses.
      if (isNumeric(null) && value.isNumeric(null))
        return numericValue(null) == value.numericValue(null);
      else
        return equals(value);
    }
    catch (RLException e)
    { // not comparable
      return false;
    }
  }

  /**
   * Java equality test; delegates to <code>equals(Value)</code> for <code>Value</code> objects.
   * @param obj comparison object
   * @return true if obj is an equal <code>Value</code>
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }

    // Anything that is not a Value is never equal; a Value is compared through the type-specific
    // equals.
    if (obj instanceof Value)
    {
      return equals((Value) obj);
    }
    else
      return false;
  }

  /**
   * Gets a <code>String</code> representation of the object value,
   * with surrounding parentheses where appropriate; by default <code>toString()</code>.
   * @return <code>String</code> representing the object value
   */
  public String toStringWithParens()
  {
    return toString();
  }

  /**
   * A <code>String</code> representation of this Value
   * @return a <code>String</code> representation of the object's value.
   */
  @Override
  public abstract String toString();

  /**
   * @return the hash code
   */
  @Override
  public abstract int hashCode();

  /**
   * Resolves the value of this <code>Value</code>; by default simply returns 'this'.
   * @param rtctx the runtime context
   * @return the resolved value
   * @throws RLException
   */
  public Value resolveValue(RTCtx rtctx) throws RLException
  {
    return this;
  }

  /*
   * Value type tests
   */

  /**
   * @param rtctx run time context
   * @return true if this value is numeric; false by default
   * @throws RLException
   */
  public boolean isNumeric(RTCtx rtctx) throws RLException
  {
    return false;
  }

  /**
   * @param rtctx run time context
   * @return true if this value is a lexeme; false by default
   * @throws RLException
   */
  public boolean isLexeme(RTCtx rtctx) throws RLException
  {
    return false;
  }

  /**
   * @return true if this value represents null, false by default
   */
  public boolean isNull()
  {
    return false;
  }

  /**
   * @return true if constant value, i.e., not subject to resolution; false by default
   */
  public boolean isLiteral()
  {
    return false;
  }
}
