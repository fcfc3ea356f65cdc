package oracle.rules.rl.engine.nre;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBElement;

import oracle.rules.rl.RLArray;
import oracle.rules.rl.RLObject;
import oracle.rules.rl.engine.shrt.ArrayFunctions;
import oracle.rules.rl.engine.shrt.BooleanValue;
import oracle.rules.rl.engine.shrt.ByteValue;
import oracle.rules.rl.engine.shrt.CharValue;
import oracle.rules.rl.engine.shrt.DoubleValue;
import oracle.rules.rl.engine.shrt.FloatValue;
import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.IntValue;
import oracle.rules.rl.engine.shrt.LongValue;
import oracle.rules.rl.engine.shrt.ObjectComparison;
import oracle.rules.rl.engine.shrt.ObjectValue;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.engine.shrt.ReflectFunctions;
import oracle.rules.rl.engine.shrt.ShortValue;
import oracle.rules.rl.engine.shrt.StringValue;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.extensions.CurrentDate;

/**
 * The ByteCodeSupport class provides access to functionality required by compiled
 * RuleLanguage programs.
 */

public class ByteCodeSupport
{

  /**
   * Converts a boolean value to a BooleanValue instance.
   * @param value A primitive boolean value to convert.
   */
  public static Value toValue(boolean value)
  {
    // BooleanValue.valueOf is used rather than a constructor, in the same way as setBooleanVar.
    return BooleanValue.valueOf(value);
  }

  /**
   * Compare two Objects for equality, or for deep equality if they are arrays.
   *
   * @return <code>true</code> if obj1 and obj2 point to the same Object, if
   * they are equal, or if they are arrays and every element is equal to its
   * corresponding element.
   */
  public static boolean objectEquality(Object obj1, Object obj2)
  throws RLException
  {
    boolean result = obj1 == obj2;

    // This part runs only when the two references differ and both are non-null; if exactly one is
    // null the XOR is true and the result stays false.
    if( !result && !((obj1 == null) ^ (obj2 == null)) )
    {
      final Class<?> cls1  = obj1.getClass();
      // Both Java arrays and RL objects whose RL class is an array are compared element by
      // element.
      boolean isArray1 = cls1.isArray() ||
        obj1 instanceof RLObject
        && ((RLObject) obj1).getRLClass().isArray();

      if ( isArray1 )
      {
        result = ArrayFunctions.arrayEquals(obj1, obj2);
      }
      else
      {
        result = obj1.equals(obj2);
      }
    }

    return result;
  }

  /**
   * Compares two comparable objects for equality.
   *
   * @return <code>true</code> if o1.compareTo(o2) == 0.
   */
  public static boolean comparableEQ( Object o1, Object o2, NRECtx ctx )
    throws RLException
  {
    if ( o1 != null && o2 != null )
    {
      // An unchecked cast: an operand that does not implement Comparable, or that is of a type it
      // cannot compare with, throws a Java runtime exception rather than an RLException.
      return ((Comparable)o1).compareTo(o2) == 0;
    }

    // If either operand is null, the two are equal only when both are null.
    return o1 == o2;
  }

  /**
   * Compares two comparable objects for inequality.
   *
   * @return <code>true</code> if o1.compareTo(o2) != 0.
   */
  public static boolean comparableNE( Object o1, Object o2, NRECtx ctx)
    throws RLException
  {
    if ( o1 != null && o2 != null )
    {
      return ((Comparable)o1).compareTo(o2) != 0;
    }

    return o1 != o2;
  }

  /**
   * Compares two comparable objects for less than condition.
   *
   * @return <code>true</code> if o1.compareTo(o2) &lt; 0.
   * @throws RLException RLJavaNPE if o1 or o2 is null.
   */
  public static boolean comparableLT( Object o1, Object o2, NRECtx ctx )
    throws RLException
  {
    if ( o1 != null && o2 != null )
    {
      return ((Comparable)o1).compareTo(o2) < 0;
    }

    // Ordering comparisons have no meaning for null, so unlike EQ and NE they throw.
    throw ctx.getExceptionFactory().createComparableRLNPE(ObjectComparison.comparisonOps[3]);
  }

  /**
   * Compares two comparable objects for less than equal condition.
   *
   * @return <code>true</code> if o1.compareTo(o2) &lt;= 0.
   * @throws RLException RLJavaNPE if o1 or o2 is null.
   */
  public static boolean comparableLE( Object o1, Object o2, NRECtx ctx )
    throws RLException
  {
    if ( o1 != null && o2 != null )
    {
      return ((Comparable)o1).compareTo(o2) <= 0;
    }

    throw ctx.getExceptionFactory().createComparableRLNPE(ObjectComparison.comparisonOps[4]);
  }

  /**
   * Compares two comparable objects for greater than condition.
   *
   * @return <code>true</code> if o1.compareTo(o2) &gt; 0.
   * @throws RLException RLJavaNPE if o1 or o2 is null.
   */
  public static boolean comparableGT( Object o1, Object o2, NRECtx ctx )
    throws RLException
  {
    if ( o1 != null && o2 != null )
    {
      return ((Comparable)o1).compareTo(o2) > 0;
    }

    throw ctx.getExceptionFactory().createComparableRLNPE(ObjectComparison.comparisonOps[5]);
  }

  /**
   * Compares two comparable objects for greter than equal condition.
   *
   * @return <code>true</code> if o1.compareTo(o2) &gt;= 0.
   * @throws RLException RLJavaNPE if o1 or o2 is null.
   */
  public static boolean comparableGE( Object o1, Object o2, NRECtx ctx )
    throws RLException
  {
    if ( o1 != null && o2 != null )
    {
      return ((Comparable)o1).compareTo(o2) >= 0;
    }

    throw ctx.getExceptionFactory().createComparableRLNPE(ObjectComparison.comparisonOps[6]);
  }

  /**
   * Checks whether o is null, raising an exception if it is.
   * @throws RLException an instance of RLException.
   */
  public static void checkNull(Object o, NRECtx ctx) throws RLException
  {
    if ( o == null )
    {
      throw ctx.getExceptionFactory().createNullPointerException();
    }
  }

  /**
   * Checks whether o is null, raising an exception if it is.
   * @throws RLException an instance of RLException.
   */
  public static void checkPropertyAccess(Object obj, String typeName, String propName, NRECtx ctx)
  throws RLException
  {
    if ( obj == null )
    {
      throw ctx.getExceptionFactory().createPropertyAccessRLNPE(propName, typeName);
    }
  }

  /**
   * Checks whether o is null, raising an exception if it is.
   * @throws RLException an instance of RLException.
   */
  public static void checkMethodAccess(Object obj, String typeName, String methodDef, NRECtx ctx)
  throws RLException
  {
    if ( obj == null )
    {
      throw ctx.getExceptionFactory().createMethodAccessRLNPE(methodDef, typeName);
    }
  }

  /**
   * Checks whether o is null, raising an exception if it is.
   * @throws RLException an instance of RLException.
   */
  public static void checkFieldAccess(Object obj, String typeName, String fieldName, NRECtx ctx)
  throws RLException
  {
    if ( obj == null )
    {
      throw ctx.getExceptionFactory().createFieldAccessRLNPE(fieldName, typeName);
    }
  }

  /**
   * Checks whether o is null, raising an exception if it is.
   * @throws RLException an instance of RLException.
   */
  public static void checkArrayAccess(Object o, NRECtx ctx) throws RLException
  {
    if ( o == null )
    {
      throw ctx.getExceptionFactory().createArrayAccessRLNPE();
    }
  }

  /**
   * Creates a new RL array in the input context.
   * @param length the size of the RL array.
   * @param typeName the fully qualified type of the RL array elements.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   * @return the newly created RL array as an <code>RLObject</code>.
   */
  public static RLObject newRLArray(
    int     length,
    String  typeName,
    NRECtx  ctx)
  throws RLException
  {
    RT rt = ctx.getRT();
    return RLArray.newInstance(rt.getRLSymbols().getClass(typeName).getRLClass(), length);
  }

  /**
   * This method checks to see if the class of o is type-compatible
   * with type. If it is, then the method just returns. If it is
   * not, then a ClassCastException is thrown.
   *
   * @param o     The object to check;
   * @param type  The type to check against;
   * @throws RLException an instance of RLException.
   */
  public static void checkCast(Object o, String type, RTCtx ctx)
  throws RLException
  {
    boolean instanceOf = true;
    // A null value passes every cast check, in the same way as a Java cast.
    if ( o != null )
    {
      instanceOf = ReflectFunctions.instanceOf(o, type, ctx);
    }

    if ( !instanceOf )
    {
      throw ctx.getExceptionFactory().createClassCastException(type);
    }
  }

  /**
   * Asserts that an Object is an instance of a type.
   *
   * @return true if o is not null and is an instance of type;
   * @throws RLException an instance of RLException.
   */
  public static boolean instanceOf(
    Object        o,
    String        type,
    RTCtx         ctx)
  throws RLException
  {
    boolean result = false;

    if ( o != null )
    {
      result = ReflectFunctions.instanceOf(o, type, ctx);
    }

    return result;
  }

  /**
   * Execute fired rules in the input ruleset.
   *
   * @param rulesetName The name of the ruleset to be executed.
   * @param ctx The runtime context in which the Rete network is being executed.
   */
  public static int run(String rulesetName, RTCtx ctx)
    throws RLException
  {
    int result = 0;
    // The flag is set only after setFiringRules succeeds, so that a refused recursive run does not
    // clear the firing state of the run that is already in progress.
    boolean isFiringRules = false;

    RT rt = ctx.getRT();
    try
    {
      setFiringRules(rt);
      isFiringRules = true;
      result = rt.run(rulesetName, ctx);
    }
    finally
    {
      if ( isFiringRules )
        clearFiringRules(rt);
      isFiringRules = false;
    }

    return result;
  }

  /**
   * Execute fired rules.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static int run(RTCtx ctx)
    throws RLException
  {
    int result = 0;
    boolean isFiringRules = false;

    RT rt = ctx.getRT();
    try
    {
      setFiringRules(rt);
      isFiringRules = true;
      result = rt.run(ctx);
    }
    finally
    {
      if ( isFiringRules )
        clearFiringRules(rt);
      isFiringRules = false;
    }

    return result;
  }

  /**
   * Update the working memory with local propagation.
   *
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static int step(int steps, RTCtx ctx)
    throws RLException
  {
    int result = 0;
    boolean isFiringRules = false;

    RT rt = ctx.getRT();
    try
    {
      setFiringRules(rt);
      isFiringRules = true;
      result = rt.run(steps, ctx);
    }
    finally
    {
      if ( isFiringRules )
        clearFiringRules(rt);
      isFiringRules = false;
    }

    return result;
  }

  /**
   * Execute fired rules.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static int runUntilHalt(RTCtx ctx)
    throws RLException
  {
    int result = 0;
    boolean isFiringRules = false;

    RT rt = ctx.getRT();
    try
    {
      setFiringRules(rt);
      isFiringRules = true;
      result = rt.runUntilHalt(ctx);
    }
    finally
    {
      if ( isFiringRules )
        clearFiringRules(rt);
      isFiringRules = false;
    }

    return result;
  }

  /**
   * Update the working memory with local propagation.
   *
   * @param rulesetName The name of the ruleset to be executed.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static int step(int steps, String rulesetName, RTCtx ctx)
    throws RLException
  {
    int result = 0;
    boolean isFiringRules = false;

    RT rt = ctx.getRT();
    try
    {
      setFiringRules(rt);
      isFiringRules = true;
      result = rt.run(steps, rulesetName, ctx);
    }
    finally
    {
      if ( isFiringRules )
        clearFiringRules(rt);
      isFiringRules = false;
    }

    return result;
  }

  /**
   * Execute fired rules.
   *
   * @param rulesetName The name of the ruleset to be executed.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static int runUntilHalt(String rulesetName, RTCtx ctx)
    throws RLException
  {
    int result = 0;
    boolean isFiringRules = false;

    RT rt = ctx.getRT();
    try
    {
      setFiringRules(rt);
      isFiringRules = true;
      result = rt.runUntilHalt(rulesetName, ctx);
    }
    finally
    {
      if ( isFiringRules )
        clearFiringRules(rt);
      isFiringRules = false;
    }

    return result;
  }

  /**
   * Update the working memory with local propagation.
   *
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static int step(int steps, boolean resetModules, RTCtx ctx)
    throws RLException
  {
    int result = 0;
    boolean isFiringRules = false;

    RT rt = ctx.getRT();
    try
    {
      setFiringRules(rt);
      isFiringRules = true;
      result = rt.run(steps, resetModules, ctx);
    }
    finally
    {
      if ( isFiringRules )
        clearFiringRules(rt);
      isFiringRules = false;
    }

    return result;
  }

  /**
   * Update the working memory with local propagation.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static int step(int steps, String rulesetName, boolean resetModules, RTCtx ctx)
    throws RLException
  {
    int result = 0;
    boolean isFiringRules = false;

    RT rt = ctx.getRT();
    try
    {
      setFiringRules(rt);
      isFiringRules = true;
      result = rt.run(steps, rulesetName, resetModules, ctx);
    }
    finally
    {
      if ( isFiringRules )
        clearFiringRules(rt);
      isFiringRules = false;
    }

    return result;
  }

  private static void setFiringRules(RT rt)
    throws RLException
  {
    // Starting a nested run while rules are firing is refused unless the session has XPath support
    // turned on.
    if ( rt.isFiringRules() &&
         !rt.getRLSession().isSupportsXPathEnabled() )
    {

      throw rt.getExceptionFactory().createRecursiveRunException();
    }
    rt.setFiringRules(true);
  }

  private static void clearFiringRules(RT rt)
    throws RLException
  {
    rt.setFiringRules(false);
  }

  /**
   * Returns a list of all object of a given type.
   *
   * @param type The type of objects requested.
   * @param ctx The runtime context in which the Rete network is being executed.
   */
  public static List getFactsByType(String type, RTCtx ctx)
    throws RLException
  {
    NRE nre = (NRE) ctx.getRT();
    List<Object> objList = null;
    // A null list from working memory means the type has no fact list there, so matching objects
    // are collected through the session's class filter instead.
    List list = nre.getWorkingMemory().getFactList(type);

    if ( list != null )
    {
      objList = new ArrayList<Object>();
      for ( int i=0, n=list.size() ; i<n ; i++ )
      {
        Fact f = (Fact) list.get(i);
        objList.add(f.getObject());
      }
    }
    else
    {
      objList = nre.getObjectList(nre.getRLSession().getClassFilter(type));
    }

    return objList;
  }

  /**
   * Returns an unique object of a given type.
   *
   * @param type The type of objects requested.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static Object getFactByType(String type, RTCtx ctx)
    throws RLException
  {

    NRE nre = (NRE) ctx.getRT();
    Object result = null;
    List<Object> objList = null;
    List list = nre.getWorkingMemory().getFactList(type);
    int factListSize = 0;

    // Zero matches gives null, and more than one match throws, so callers can rely on getting at
    // most one object.
    if (list != null)
    {
      factListSize = list.size();
      switch (factListSize)
      {
      case 0:
        break;
      case 1:
        result = ((Fact) list.get(0)).getObject();
        break;
      default:
        throw ctx.getExceptionFactory().createMultipleResultException(type);
      }
    }
    else
    {
      objList = nre.getObjectList(nre.getRLSession().getClassFilter(type));
      int objListSize = objList.size();
      switch (objListSize)
      {
      case 0:
        break;
      case 1:
        result = objList.get(0);
        break;
      default:
        throw ctx.getExceptionFactory().createMultipleResultException(type);
      }
    }

    return result;
  }

  /**
   * Print a line to the output.
   *
   * @param b The byte that is printed.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static void println(byte b, RTCtx ctx)
  throws RLException
  {
    println(Byte.toString(b), ctx);
  }

  /**
   * Print a line to the output.
   *
   * @param s The short that is printed.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static void println(short s, RTCtx ctx)
  throws RLException
  {
    println(Short.toString(s), ctx);
  }

  /**
   * Print a line to the output.
   *
   * @param c The char that is printed.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static void println(char c, RTCtx ctx)
  throws RLException
  {
    println(Character.toString(c), ctx);
  }

  /**
   * Print a line to the output.
   *
   * @param i The integer that is printed.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static void println(int i, RTCtx ctx)
  throws RLException
  {
    println(Integer.toString(i), ctx);
  }

  /**
   * Print a line to the output.
   *
   * @param l The long value that is printed.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static void println(long l, RTCtx ctx)
  throws RLException
  {
    println(Long.toString(l), ctx);
  }

  /**
   * Print a line to the output.
   *
   * @param f The float value that is printed.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static void println(float f, RTCtx ctx)
  throws RLException
  {
    println(Float.toString(f), ctx);
  }

  /**
   * Print a line to the output.
   *
   * @param d The double value that is printed.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static void println(double d, RTCtx ctx)
  throws RLException
  {
    println(Double.toString(d), ctx);
  }

  /**
   * Print a line to the output.
   *
   * @param b The boolean that is printed.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static void println(boolean b, RTCtx ctx)
  throws RLException
  {
    println(Boolean.toString(b), ctx);
  }

  /**
   * Print a line to the output.
   *
   * @param o The object that will be printed.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static void println(Object o, RTCtx ctx)
  throws RLException
  {
    RT rt = ctx.getRT();
    PrintWriter out = rt.getOutputWriter();

    if ( o != null && o.getClass().isArray() )
    {
      if ( o.getClass() == char[].class )
      {
        // A char array is printed as its characters
        out.println((char[]) o);
      }
      else
      {
        out.println(ArrayFunctions.arrayToString(o));
      }
    }
    else
    {
      out.println(o);
    }

    // Flushed on every call so that output appears at once.
    out.flush();
  }

  /**
   * Returns the previous setting so the caller can put it back later.
   */
  public static boolean setRulesetsOnStackOnce(boolean onlyOnce, RTCtx ctx)
  throws RLException
  {
    boolean result = ctx.getRT().isRulesetsOnStackOnce();
    ctx.getRT().setRulesetsOnStackOnce(onlyOnce);
    return result;
  }
  
  public static boolean isRulesetsOnStackOnce(RTCtx ctx)
  throws RLException
  {
    return ctx.getRT().isRulesetsOnStackOnce();
  }
  
  /**
   * Gets the value of a boolean type variable.
   *
   * @param name The name of the variable.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static boolean getBooleanVar(String name, RTCtx ctx)
  throws RLException
  {
    // The cast throws ClassCastException if the variable holds a value of a different type.
    BooleanValue bv = (BooleanValue) ctx.getVariable(name);
    return bv.booleanValue(ctx);
  }

  /**
   * Gets the value of a byte type variable.
   *
   * @param name The name of the variable.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static byte getByteVar(String name, RTCtx ctx)
  throws RLException{
    ByteValue bv = (ByteValue) ctx.getVariable(name);
    return bv.byteValue(ctx);
  }

  /**
   * Gets the value of a short type variable.
   *
   * @param name The name of the variable.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static short getShortVar(String name, RTCtx ctx)
  throws RLException{
    ShortValue sv = (ShortValue) ctx.getVariable(name);
    return sv.shortValue(ctx);
  }

  /**
   * Gets the value of a char type variable.
   *
   * @param name The name of the variable.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static char getCharVar(String name, RTCtx ctx)
  throws RLException{
    CharValue cv = (CharValue) ctx.getVariable(name);
    return cv.charValue(ctx);
  }

  /**
   * Gets the value of an int type variable.
   *
   * @param name The name of the variable.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static int getIntVar(String name, RTCtx ctx)
  throws RLException{
    IntValue iv = (IntValue) ctx.getVariable(name);
    return iv.intValue(ctx);
  }

  /**
   * Gets the value of a long type variable.
   *
   * @param name The name of the variable.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static long getLongVar(String name, RTCtx ctx)
  throws RLException{
    LongValue lv = (LongValue) ctx.getVariable(name);
    return lv.longValue(ctx);
  }

  /**
   * Gets the value of a float type variable.
   *
   * @param name The name of the variable.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static float getFloatVar(String name, RTCtx ctx)
  throws RLException{
    FloatValue fv = (FloatValue) ctx.getVariable(name);
    return fv.floatValue(ctx);
  }

  /**
   * Gets the value of a double type variable.
   *
   * @param name The name of the variable.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static double getDoubleVar(String name, RTCtx ctx)
  throws RLException {
    DoubleValue dv = (DoubleValue) ctx.getVariable(name);
    return dv.doubleValue(ctx);
  }

  /**
   * Gets the value of an object type variable.
   *
   * @param name The name of the variable.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static Object getObjectVar(String name, RTCtx ctx)
  throws RLException{
    ObjectValue ov = (ObjectValue) ctx.getVariable(name);
    // An ObjectValue flagged as null is returned as Java null.
    return ov.isNull() ? null : ov.javaObjectValue(ctx);
  }

  /**
   * Sets boolean value to a variable.
   *
   * @param name The name of the variable.
   * @param b The new boolean value of the variable.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static void setBooleanVar(String name, boolean b, RTCtx ctx)
  throws RLException{
    ctx.setVariable(name, BooleanValue.valueOf(b));
  }

  /**
   * Sets byte value to a variable.
   *
   * @param name The name of the variable.
   * @param b The new byte value of the variable.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static void setByteVar(String name, byte b, RTCtx ctx)
  throws RLException{
    ctx.setVariable(name, new ByteValue(b));
  }

  /**
   * Sets short value to a variable.
   *
   * @param name The name of the variable.
   * @param s The new short value of the variable.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static void setShortVar(String name, short s, RTCtx ctx)
  throws RLException{
    ctx.setVariable(name, new ShortValue(s));
  }

  /**
   * Sets char value to a variable.
   *
   * @param name The name of the variable.
   * @param c The new char value of the variable.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static void setCharVar(String name, char c, RTCtx ctx)
  throws RLException{
    ctx.setVariable(name, new CharValue(c));
  }

  /**
   * Sets int value to a variable.
   *
   * @param name The name of the variable.
   * @param i The new int value of the variable.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static void setIntVar(String name, int i, RTCtx ctx)
  throws RLException{
    ctx.setVariable(name, new IntValue(i));
  }

  /**
   * Sets long value to a variable.
   *
   * @param name The name of the variable.
   * @param l The new long value of the variable.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static void setLongVar(String name, long l, RTCtx ctx)
  throws RLException{
    ctx.setVariable(name, new LongValue(l));
  }

  /**
   * Sets float value to a variable.
   *
   * @param name The name of the variable.
   * @param f The new float value of the variable.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static void setFloatVar(String name, float f, RTCtx ctx)
  throws RLException{
    ctx.setVariable(name, new FloatValue(f));
  }

  /**
   * Sets double value to a variable.
   *
   * @param name The name of the variable.
   * @param d The new double value of the variable.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static void setDoubleVar(String name, double d, RTCtx ctx)
  throws RLException{
    ctx.setVariable(name, new DoubleValue(d));
  }

  /**
   * Sets an object value to a variable.
   *
   * @param name The name of the variable.
   * @param o The new value of the variable.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static void setObjectVar(String name, Object o, RTCtx ctx)
  throws RLException{
    // Strings are stored as StringValue so that they keep string semantics in the runtime.
    if (o instanceof String)
    {
      ctx.setVariable(name, new StringValue((String) o));
    }
    else
    {
      ctx.setVariable(name, new ObjectValue(o));
    }
  }

  /**
   * Print the activations.
   *
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static void showAgenda(RTCtx ctx)
    throws RLException
  {
    RT rt = ctx.getRT();
    PrintWriter out = rt.getOutputWriter();
    Iterator i;
    String rulesetName;
    Activation activation;
    int count = 0;

    i = rt.listRulesets();
    while ( i.hasNext() )
    {
      rulesetName = (String) i.next();
      out.print(rulesetName);
      out.println(":");
      Iterator j = rt.listActivations(rulesetName);
      while( j.hasNext() )
      {
        activation = (Activation) j.next();
        out.println(activation);
        count++;
      }
    }

    out.println(rt.getMessageFactory().getShowActivationsMessage(count));
    out.flush();
  }

  /**
   * Print the facts.
   *
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException
   */
  public static void showFacts(RTCtx ctx)
    throws RLException
  {
    RT  rt = ctx.getRT();
    PrintWriter out = rt.getOutputWriter();
    Iterator  i;
    Fact      fact;
    int       count = 0;

    for ( i=rt.listFacts();
          i.hasNext(); )
    {
      fact = (Fact) i.next();
      out.print("f-");
      out.print(fact.getFactId());
      out.print("   ");
      out.println(fact.toString(ctx));
      count++;
    }

    out.println(rt.getMessageFactory().getShowFactsMessage(count));
    out.flush();
  }

  /**
   * Gets current ruleset stack.
   * Returns the current ruleset stack as an array of Strings.
   *
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static String[] getRulesetStack(RTCtx ctx)
    throws RLException
  {
    ArrayList rulesetStack = ctx.getRT().listFocusStack();
    return (String[]) rulesetStack.toArray(new String[rulesetStack.size()]);
  }

  /**
   * Sets the current ruleset stack with the elements of the input array arg.
   *
   * @param arg A list of ruleset names.
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   */
  public static void setRulesetStack(String[] arg, RTCtx ctx)
    throws RLException
  {
    RT rt = ctx.getRT();

    rt.clearRulesetStack();
    // Pushed in reverse order so that arg[0] ends up on top of the stack, matching the order
    // returned by getRulesetStack.
    for ( int i=arg.length-1 ; i>=0 ; i-- )
    {
      rt.pushRuleset(arg[i]);
    }
  }

  /**
   * Calls the engine function of the given name with an optional string argument, for the
   * built-ins whose code lives only in that function: get-strategy, set-strategy and undefrule.
   *
   * @return the function's result as a string.
   * @throws RLException an instance of RLException.
   */
  public static String callFunction(String name, String arg, RTCtx ctx)
    throws RLException
  {
    RT rt = ctx.getRT();
    Funcall fc = new Funcall(name, rt);
    if ( arg != null )
    {
      fc.add(rt.getValueFactory().getStringValue(arg));
    }
    return fc.execute(ctx).stringValue(ctx);
  }

  /**
   * Gets the current date of the runtime.
   *
   * @param ctx The runtime context in which the Rete network is being executed.
   * @throws RLException an instance of RLException.
   * @return the current date, or null if the runtime has none.
   */
  public static Calendar getCurrentDate(RTCtx ctx)
    throws RLException
  {
    RT rt = ctx.getRT();
    CurrentDate currentDate=rt.getCurrentDate();
    Calendar date=null;

    if(currentDate!=null)
    {
      date= currentDate.getDate();
    }
    return date;

  }

  /**
   * RuleLanguage 'in' operator implementation. However for the JAXB case, the JAXBElement wrapper
   * introduces problems for the equality check. To circumvent this, if the object is a JAXBElement,
   * then we change the object being compared to be the value of the JAXBElement.
   *
   * @param list the reference list
   * @param o the object we're testing for membership of the list, where list should be
   * viewed as a set, even though it is actually a list.
   * @return true is o in list, false otherwise.
   * @throws RLException
   */
  public static boolean rlContains(Collection list, Object o) throws RLException
  {
    boolean result = false;
    // A null collection contains nothing; a null value is contained when the collection holds a null.
    if (list != null)
    {
      int size = list.size();
      if (size != 0)
      {
        Iterator iterator = list.iterator();
        while (iterator.hasNext())
        {
          Object next = iterator.next();
          if (next instanceof JAXBElement)
          {
            // Elements wrapped in JAXBElement are unwrapped so that the comparison uses the value
            // inside them.
            next = ((JAXBElement)next).getValue();
          }
          if (next == o)
          {
            result = true;
            break;
          }
          else if (next != null && o != null && next.equals(o))
          {
            result = true;
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * Get the rule name for the rule that is firing. For the case where the rule is in a network module, the
   * fully-qualified name of the rule should be returned, e.g. "Network1.networkModule2.rule3". If the code
   * is not running in the context of a firing rule, then the method must return null..
   *
   * @param rtCtx runtime context
   * @return the (possibly fully qualified) name of the rule currently firing
   * @throws RLException If as a result of some operation a RuleLanguage exception should be thrown
   */
  public static String getFiringRuleName(RTCtx rtCtx) throws RLException
  {
    Activation activation = ( Activation) rtCtx.getRT().getThisActivation();
    return activation != null ? activation.getFullRuleName() : null;
  }

  /**
   * Determines whether or not the throwable e should be cast to a
   * RuleLanguage exception or wrapped in a JavaException instance.
   * Used for handling the throw immediate statement from the generated
   * code.
   *
   * @param t The Throwable thrown from generated code.
   * @param ctx The runtime context.
   */
  public static RLException userException(Throwable t, RTCtx ctx)
  {
    RLException rle;
    if ( t instanceof RLException )
    {
      rle = (RLException) t;
    }
    else
    {
      rle = ctx.getExceptionFactory().createJavaException(t);
    }

    return rle;
  }

  private static final String NEWLINE = System.getProperty("line.separator");
}
