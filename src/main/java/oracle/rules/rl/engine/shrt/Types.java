/*
 * Defines the integer codes for evaluation contexts and value types, and converts between engine
 * values and Java objects in both directions. valueToObject resolves a value and converts it to a
 * requested Java class. It widens numbers freely and narrows them only when they fit, and throws
 * IllegalArgumentException otherwise. objectToValue wraps a Java result in the matching Value
 * subclass.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.RLObject;
import oracle.rules.rl.exceptions.RLException;

/**
 * Container for constants relating to evaluation contexts and resolved types,
 * and for conversions between values and Java objects.
 */
public class Types implements Serializable
{
  private Types()
  {
  }

  public final static Object[] s_noArgs  = new Object[0];
  public final static Class[]  s_noTypes = new Class[0];

  /*
   * Evaluation contexts
   */
  public final static int PATTERN      = -1;
  public final static int LOCAL        = -2;
  public final static int GLOBAL       = -3;
  public final static int ACCUM_RESULT = -4;

  /*
   * Resolved types
   */
  public final static int ANY         = 0xffffffff;
  /**
   * ANY has every bit set, which as an int is -1, the same number as PATTERN; NONE has no bits.
   */
  public final static int NONE        = 0x00;

  /**
   * Each basic type is a single bit, so sets of types combine with | and are tested with &; ATOM
   * and SYMBOL share bit 0x01 and so are one type.
   */
  public final static int ATOM        = 0x01;
  public final static int SYMBOL      = 0x01;
  public final static int STRING      = 0x02;
  public final static int INTEGER     = 0x04;
  public final static int VARIABLE    = 0x08;
  public final static int FACT        = 0x10;
  public final static int DOUBLE      = 0x20;
  public final static int FUNCALL     = 0x40;
  public final static int LIST        = 0x200;
  public final static int JAVA_OBJECT = 0x800;
  /**
   * LEXEME is 0x01 | 0x02 = 0x03, so testing it with & matches either a symbol or a string.
   */
  public final static int LEXEME      = ATOM | STRING;
  public final static int BINDING     = 0x1000;
  public final static int SLOT        = 0x4000;
  public final static int LONG        = 0x10000;
  public final static int LAMBDA      = 0x20000;
  public final static int BYTE        = 0x40000;
  public final static int SHORT       = 0x80000;
  public final static int FLOAT       = 0x100000;
  public final static int CHAR        = 0x200000;
  public final static int ARRAY       = 0x400000;
  /**
   * NUMBER is 0x3D0024, the union of the seven numeric bits; BOOLEAN lies outside it.
   */
  public final static int NUMBER      = INTEGER | DOUBLE | LONG | BYTE | SHORT | FLOAT | CHAR;
  public final static int BOOLEAN     = 0x800000;

  /**
   * Uses exactTypes true, so no number is ever converted to String through this overload.
   */
  public static Object valueToObject(Class<?> type, Value elt, RTCtx rtctx) throws IllegalArgumentException, RLException
  {
    return valueToObject(type, elt, rtctx, true);
  }

  /**
   * Resolves elt first, then chooses a branch by exact equality with the resolved type code. A
   * combined code such as LEXEME or NUMBER matches no case and reaches the default, which throws
   * without a message.
   */
  public static Object valueToObject(Class<?> type, Value elt, RTCtx rtctx, boolean exactTypes) throws IllegalArgumentException, RLException
  {
    Object o;

    elt = elt.resolveValue(rtctx);
    switch (elt.type())
    {
      case Types.SYMBOL:
      case Types.STRING:
        String s = elt.stringValue(rtctx);
        // A null symbol or string maps to Java null only for void or reference targets; a
        // primitive target goes on to the checks below.
        if ((type == void.class || !type.isPrimitive()) && elt.isNull())
        {
          o = null;
        }
        else if (type.isAssignableFrom(String.class))
        {
          // Any target that String is assignable to, such as String or Object, receives the text
          // unchanged.
          o = s;
        }
        else if (type == char.class)
        {
          // Only a one-character text converts to char, so "x" gives 'x' and "xy" throws.
          if (s.length() == 1)
          {
            o = Character.valueOf(s.charAt(0));
          }
          else
          {
            throw new IllegalArgumentException("Can't convert '" + elt + "' to required type " + type.getName());
          }
        }
        else
          throw new IllegalArgumentException("Can't convert '" + elt + "' to required type " + type.getName());
        break;
      case Types.INTEGER:
      case Types.CHAR:
      case Types.BYTE:
      case Types.SHORT:
        // The four small integral codes are read as an int. Short, char and byte targets also
        // require the value to fit, so 300 converts to short but not to byte, which falls through
        // to the throw below.
        int i = elt.intValue(rtctx);
        if ((type == long.class) || (type == Long.class))
        {
          o = Long.valueOf(i);
        }
        else if ((type == int.class) || (type == Integer.class) || (type == Object.class))
        {
          o = Integer.valueOf(i);
        }
        else if (((type == short.class) || (type == Short.class)) && fitsInShort(i))
        {
          o = Short.valueOf((short)i);
        }
        else if ((type == float.class) || (type == Float.class))
        {
          o = Float.valueOf((float)i);
        }
        else if ((type == double.class) || (type == Double.class))
        {
          o = Double.valueOf((double)i);
        }
        else if (((type == char.class) || (type == Character.class)) && fitsInChar(i))
        {
          o = Character.valueOf((char)i);
        }
        else if (((type == byte.class) || (type == Byte.class)) && fitsInByte(i))
        {
          o = Byte.valueOf((byte)i);
        }
        else if (!exactTypes && (type == String.class))
          o = String.valueOf(i);
        else
          throw new IllegalArgumentException("Can't convert '" + elt + "' to required type " + type.getName());
        break;
      case Types.LONG:
        long l = elt.longValue(rtctx);
        // A long widens to float or double, and narrows to int, short, char or byte only when it
        // fits the target range.
        if ((type == long.class) || (type == Long.class) || (type == Object.class))
        {
          o = Long.valueOf(l);
        }
        else if ((type == float.class) || (type == Float.class))
        {
          o = Float.valueOf((float)l);
        }
        else if ((type == double.class) || (type == Double.class))
        {
          o = Double.valueOf((double)l);
        }
        else if (((type == int.class) || (type == Integer.class)) && fitsInInt(l))
        {
          // A long such as 3000000000 fails fitsInInt and, with no other branch matching, throws.
          o = Integer.valueOf((int)l);
        }
        else if (((type == short.class) || (type == Short.class)) && fitsInShort(l))
        {
          o = Short.valueOf((short)l);
        }
        else if (((type == char.class) || (type == Character.class)) && fitsInChar(l))
        {
          o = Character.valueOf((char)l);
        }
        else if (((type == byte.class) || (type == Byte.class)) && fitsInByte(l))
        {
          o = Byte.valueOf((byte)l);
        }
        else if (!exactTypes && (type == String.class))
          o = String.valueOf(l);
        else
          throw new IllegalArgumentException("Can't convert '" + elt + "' to required type " + type.getName());
        break;
      case Types.DOUBLE:
        // A double converts only to double, Double or Object, or to String when exactTypes is
        // false; float and integral targets throw.
        double d = elt.doubleValue(rtctx);
        if ((type == double.class) || (type == Double.class) || (type == Object.class))
        {
          o = new Double(d);
        }
        else if (!exactTypes && (type == String.class))
          o = String.valueOf(d);
        else
          throw new IllegalArgumentException("Can't convert '" + elt + "' to required type " + type.getName());
        break;
      case Types.FLOAT:
        // The value is read through doubleValue, and both the float and the double branches narrow
        // it to float, so each target receives the float-precision number.
        double f = elt.doubleValue(rtctx);
        if ((type == float.class) || (type == Float.class) || (type == Object.class))
        {
          o = new Float(f);
        }
        else if (((type == double.class) || (type == Double.class)))
        {
          o = new Double((float)f);
        }
        else if (!exactTypes && (type == String.class))
          o = String.valueOf(f);
        else
          throw new IllegalArgumentException("Can't convert '" + elt + "' to required type " + type.getName());
        break;
      case Types.JAVA_OBJECT:
      case Types.FACT:
      case Types.ARRAY:
        // A null object maps to Java null even for a primitive target. Otherwise the object must
        // be an instance of the target, and a primitive class never passes isInstance.
        if (elt.isNull())
        {
          o = null;
        }
        else if (type.isInstance(elt.javaObjectValue(rtctx)))
        {
          o = elt.javaObjectValue(rtctx);
        }
        else
          throw new IllegalArgumentException("Can't convert '" + elt + "' to required type " + type.getName());
        break;
      case Types.BOOLEAN:
        // The target type is not checked here, so a boolean value always yields a Boolean.
        o = Boolean.valueOf(((BooleanValue)elt).booleanValue(rtctx));
        break;
      default:
        throw new IllegalArgumentException();
    }
    return o;
  }

  /**
   * The range checks take long, so int arguments widen into them; fitsInChar accepts 0 to 65535,
   * so negative numbers never convert to char.
   */
  private static boolean fitsInByte(long i)
  {
    return ((i >= Byte.MIN_VALUE) && (i <= Byte.MAX_VALUE));
  }

  private static boolean fitsInShort(long i)
  {
    return ((i >= Short.MIN_VALUE) && (i <= Short.MAX_VALUE));
  }

  private static boolean fitsInChar(long i)
  {
    return ((i >= Character.MIN_VALUE) && (i <= Character.MAX_VALUE));
  }

  private static boolean fitsInInt(long i)
  {
    return ((i >= Integer.MIN_VALUE) && (i <= Integer.MAX_VALUE));
  }

  /**
   * Checks, in order, for null, a boxed Void type, an existing Value, text, arrays and the
   * primitive kinds; anything else becomes an ObjectValue. Because the runtime class is also
   * tested, a String declared as Object still becomes a StringValue.
   */
  public static Value objectToValue(Class<?> type, Object obj) throws RLException
  {
    Class<?> cls = (obj == null) ? void.class : obj.getClass();

    if (obj == null)
    {
      return Funcall.NULL;
    }

    if (type == Void.class)
    {
      return Funcall.NULL;
    }

    if (obj instanceof Value)
    {
      return ((Value)obj);
    }

    if ((type == String.class) || (cls == String.class))

    {
      return new StringValue(obj.toString());
    }

    // Arrays, whether known from the declared type or from an RLObject whose RL class is an array,
    // stay wrapped objects.
    if (type.isArray() || ((obj instanceof RLObject) && ((RLObject)obj).getRLClass().isArray()))
    {
      return new ObjectValue(obj);
    }

    // Each primitive branch needs the declared type to be the primitive class and the object to be
    // its boxed class. A declared type of Integer.class matches none and ends as ObjectValue.
    if ((type == boolean.class) && ((cls == boolean.class) || (cls == Boolean.class)))
    {
      return ((Boolean)obj).booleanValue() ? BooleanValue.TRUE : BooleanValue.FALSE;
    }

    if ((type == byte.class) && ((cls == byte.class) || (cls == Byte.class)))
    {
      return new ByteValue(((Number)obj).byteValue());
    }
    if ((type == short.class) && ((cls == short.class) || (cls == Short.class)))
    {
      return new ShortValue(((Number)obj).shortValue());
    }
    if ((type == int.class) && ((cls == int.class) || (cls == Integer.class)))
    {
      return new IntValue(((Number)obj).intValue());
    }
    if ((type == long.class) && ((cls == long.class) || (cls == Long.class)))
    {
      return new LongValue(((Long)obj).longValue());
    }

    if ((type == double.class) && ((cls == double.class) || (cls == Double.class)))
    {
      return new DoubleValue(((Number)obj).doubleValue());
    }
    if ((type == float.class) && ((cls == float.class) || (cls == Float.class)))
    {
      return new FloatValue(((Number)obj).floatValue());
    }
    if ((type == char.class) && ((cls == char.class) || (cls == Character.class)))
    {
      return new CharValue(((Character)obj).charValue());
    }

    return new ObjectValue(obj);
  }
}
