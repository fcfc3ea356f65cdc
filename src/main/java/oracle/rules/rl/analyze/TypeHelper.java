package oracle.rules.rl.analyze;

import java.lang.reflect.Array;
import java.util.List;

import oracle.rules.rl.common.ClassSymbol;
import oracle.rules.rl.common.QNameHelper;
import oracle.rules.rl.exceptions.ExceptionFactory;
import oracle.rules.rl.exceptions.MemberException;
import oracle.rules.rl.exceptions.TypeCheckException;
import oracle.rules.rl.xml.ClassDefType;
import oracle.rules.rl.xml.PatternType;
import oracle.rules.rl.xml.Primitive;
import oracle.rules.rl.xml.TypeType;

/**
 * Type checking helpers for RL types.
 */
public final class TypeHelper extends TypeFactory {

  private Scope scope;
  private ExceptionFactory xf;

  public TypeHelper(Scope scope) {
    super(scope.getFactory());

    this.scope = scope;
    // Messages from type-check failures use the rule session's locale.
    xf = new ExceptionFactory(this.scope.getRuleSession().getLocale());
  }

  /**
   * Helper for determining if an attribute is set.
   */
  static boolean isSet(Object obj) {
    if (obj == null) {
      return false;
    }
    // An empty list counts as unset, the same as null.
    if ((obj instanceof List) && ((List) obj).isEmpty()) {
      return false;
    }
    return true;
  }

  /**
   * Helper function for getting an attribute Type.
   */
  ClassDefType.Attribute attributeType(ClassSymbol sym, String nm, ExceptionFactory xf) throws MemberException {
    // null means there is no attribute of that name. Values in the property map are expected to be
    // attributes.
    ClassDefType.Attribute m = (ClassDefType.Attribute) sym.getProperties().get(nm);
    if (m == null) {
      return null;
    }
    // Non-public attributes are visible only when the owning ruleset is in this scope. Otherwise
    // an exception is thrown instead of returning null.
    if (m.isPublic() == false &&
        scope.hasRuleset(sym.getRuleset()) == false) {
      throw xf.createPublicMemberException(sym.getRuleset() + "." + sym.getName(), nm);
    }
    return m;
  }

  /**
   * Both types must be classes, and for Java classes they must share a class
   * that implements Comparable.
   **/
  public boolean isTotallyComparableTo(TypeType t1, TypeType t2) {
    if (t1 == null || t2 == null) {
      return false;
    }
    // Lookup failures are swallowed and reported as not comparable. Primitives have no class name
    // and also give false.
    try {
      String c1 = t1.getClassName();
      String c2 = t2.getClassName();
      if (c1 == null || c2 == null) {
        return false;
      }
      return _isComparableTo(t1, t2);
    } catch (TypeCheckException _x) {
    }
    return false;
  }

  /**
   * This is how test(a,b) is typed. Does a and b make sense?
   **/
  public boolean isComparableTo(TypeType t1, TypeType t2) {
    // Void can't be compared at all.
    if (isVoid(t1) || isVoid(t2)) {
      return false;
    }
    // null compares with everything but numbers and booleans.
    if (isNull(t2)) {
      return !isBoolean(t1) && !isNumeric(t1);
    } else if (isNull(t1)) {
      return !isBoolean(t2) && !isNumeric(t2);
    }

    // From here on both sides are arrays or neither is, so t1's flag speaks for both.
    boolean array = t1.isArray();
    if (t1.isArray() != t2.isArray()) {
      // An array and a non-array only compare when one side is Object.
      return equals(t1, objectType()) || equals(t2, objectType());
    } else if (array) {
      t1 = arrayBaseType(t1);
      t2 = arrayBaseType(t2);
    }
    // Null element type.
    if (isNull(t2)) {
      return true;
    }

    Primitive p1 = t1.getPrimitive();
    Primitive p2 = t2.getPrimitive();
    if (p1 != null && p2 != null) {
      // Mixed numeric primitives compare only outside arrays, so int with long is allowed but
      // int[] with long[] is not. A result set compares with a boolean in either order.
      return p1 == p2 || !array && (isNumeric(t1) && isNumeric(t2)
          || p1 == Primitive.RESULTSET && p2 == Primitive.BOOLEAN
          || p2 == Primitive.RESULTSET && p1 == Primitive.BOOLEAN);
    }

    String n1 = t1.getClassName();
    String n2 = t2.getClassName();
    if (n1 != null && n2 != null) {
      return true; // any two classes are considered comparable.
    }
    // A primitive against a class is never comparable.
    return false;
  }

  /**
   * Compares two types for assignability. Is t2 assignable to t1?
   **/
  public boolean isAssignableFrom(TypeType t1, TypeType t2) {
    return isAssignableFrom(t1, t2, false);
  }

  /**
   * Compares two types for assignability on actual, dynamic invocations. Is t2 assignable to t1?
   * Here the char subtypes are treated as plain char and the integer subtypes as int.
   **/
  public boolean isInvocationAssignableFrom(TypeType t1, TypeType t2) {
    return isAssignableFrom(t1, t2, true);
  }

  /**
   * isComparableTo runs first, so void and null mismatches are rejected here too; assignability
   * only narrows what comparison already allows.
   */
  private boolean isAssignableFrom(TypeType t1, TypeType t2, boolean dynamic) {
    try {
      if (!isComparableTo(t1, t2)) {
        return false;
      }

      // Null can always be assigned to anything but primitives.
      if (isNull(t2)) {
        return true;
      } else if (equals(t1, objectType()) && !isBoolean(t2) && !isNumeric(t2)) {
        // Everything but booleans and numbers is assignable to Object.
        return true;
      }

      if (t1.isArray() != t2.isArray()) {
        // An array and a non-array only mix when the target is Object.
        if (!equals(t1, objectType())) {
          return false;
        }
      } 
      boolean array = t1.isArray();
      if (array) {
        t1 = arrayBaseType(t1);
        t2 = arrayBaseType(t2);
      }
      // Null element type.
      if (isNull(t2)) {
        return true;
      }

      Primitive p1 = t1.getPrimitive();
      Primitive p2 = t2.getPrimitive();
      if (p1 != null && p2 != null) {
        // For invocations the char subtypes become char and the integer ones int, as Java passes
        // an integer literal as an int; otherwise the char subtypes become their non-negative
        // integer counterparts and uint16 becomes char.
        if (dynamic) {
          if (p1 == Primitive.CHAR_NON_NEGATIVE_SHORT) {
            p1 = Primitive.CHAR;
          } else if (p1 == Primitive.CHAR_NON_NEGATIVE_BYTE) {
            p1 = Primitive.CHAR;
          } else if (p1 == Primitive.UNSIGNED_SHORT || p1 == Primitive.NON_NEGATIVE_SHORT
              || p1 == Primitive.NON_NEGATIVE_BYTE) {
            p1 = Primitive.INT;
          }
          if (p2 == Primitive.CHAR_NON_NEGATIVE_SHORT) {
            p2 = Primitive.CHAR;
          } else if (p2 == Primitive.CHAR_NON_NEGATIVE_BYTE) {
            p2 = Primitive.CHAR;
          } else if (p2 == Primitive.UNSIGNED_SHORT || p2 == Primitive.NON_NEGATIVE_SHORT
              || p2 == Primitive.NON_NEGATIVE_BYTE) {
            p2 = Primitive.INT;
          }

        } else {

          if (p1 == Primitive.CHAR_NON_NEGATIVE_SHORT) {
            p1 = Primitive.NON_NEGATIVE_SHORT;
          } else if (p1 == Primitive.CHAR_NON_NEGATIVE_BYTE) {
            p1 = Primitive.NON_NEGATIVE_BYTE;
          } else if (p1 == Primitive.UNSIGNED_SHORT) {
            p1 = Primitive.CHAR;
          }
          if (p2 == Primitive.CHAR_NON_NEGATIVE_SHORT) {
            p2 = Primitive.NON_NEGATIVE_SHORT;
          } else if (p2 == Primitive.CHAR_NON_NEGATIVE_BYTE) {
            p2 = Primitive.NON_NEGATIVE_BYTE;
          } else if (p2 == Primitive.UNSIGNED_SHORT) {
            p2 = Primitive.CHAR;
          }
        }
        // The widening rules apply only to non-arrays. Arrays need identical element primitives,
        // so int[] is not assignable to long[] even though int is assignable to long.
        boolean retval = p1 == p2 ||

            // Primitive to primitive widening rules for assignment.  Booleans can assign to result sets.
            (!array && ((p1 == Primitive.DOUBLE && (p2 == Primitive.INT
            || p2 == Primitive.FLOAT
            || p2 == Primitive.SHORT
            || p2 == Primitive.LONG
            || p2 == Primitive.CHAR
            || p2 == Primitive.BYTE
            || p2 == Primitive.NON_NEGATIVE_BYTE
            || p2 == Primitive.NON_NEGATIVE_SHORT)) ||

            (p1 == Primitive.FLOAT && (p2 == Primitive.INT
            || p2 == Primitive.SHORT
            || p2 == Primitive.LONG
            || p2 == Primitive.CHAR
            || p2 == Primitive.BYTE
            || p2 == Primitive.NON_NEGATIVE_BYTE
            || p2 == Primitive.NON_NEGATIVE_SHORT)) ||

            (p1 == Primitive.LONG && (p2 == Primitive.INT
            || p2 == Primitive.SHORT
            || p2 == Primitive.CHAR
            || p2 == Primitive.BYTE
            || p2 == Primitive.NON_NEGATIVE_BYTE
            || p2 == Primitive.NON_NEGATIVE_SHORT)) ||

            (p1 == Primitive.INT && (p2 == Primitive.SHORT
            || p2 == Primitive.CHAR
            || p2 == Primitive.BYTE
            || p2 == Primitive.NON_NEGATIVE_BYTE
            || p2 == Primitive.NON_NEGATIVE_SHORT)) ||

            (p1 == Primitive.SHORT && (p2 == Primitive.BYTE 
              || p2 == Primitive.NON_NEGATIVE_BYTE 
              || p2 == Primitive.NON_NEGATIVE_SHORT)) ||

            (p1 == Primitive.CHAR && (p2 == Primitive.NON_NEGATIVE_BYTE 
              || p2 == Primitive.NON_NEGATIVE_SHORT)) ||

            (p1 == Primitive.NON_NEGATIVE_SHORT && p2 == Primitive.NON_NEGATIVE_BYTE) ||

            (p1 == Primitive.BYTE && p2 == Primitive.NON_NEGATIVE_BYTE) ||

            (p1 == Primitive.RESULTSET && p2 == Primitive.BOOLEAN)));

        return retval;
      } else {

        return _isAssignableFrom(t1, t2);
      }
    } catch (TypeCheckException tce) {}
    return false;
  }

  /**
   * Class assignability: walks up the superclasses of t2 until it reaches t1's class.
   * Java classes are checked with Class.isAssignableFrom.
   **/
  boolean _isAssignableFrom(TypeType t1, TypeType t2) throws TypeCheckException {
    String c1 = t1.getClassName();
    String c2 = t2.getClassName();
    QNameHelper qn1 = new QNameHelper(c1);
    ClassSymbol csuper1 = scope.getClass(qn1, false, xf);
    // This loop returns only on an identity match or once t2 reaches a Java class. An RL class
    // with no extends continues from the RL object type.
    while (true) {
      QNameHelper qn2 = new QNameHelper(c2);
      ClassSymbol sym2 = scope.getClass(qn2, false, xf);
      if (csuper1 == sym2) {
        return true;
      }
      if (t2.isJavaClass()) {
        if (t1.isJavaClass()) {
          Class k1 = ClassSymbolHelper.getClassType(csuper1).javaClass();
          Class k2 = ClassSymbolHelper.getClassType(sym2).javaClass();
          return k1.isAssignableFrom(k2);
        } else {
          return false;
        }
      }
      String ext = sym2.getClassDef().getExtends();
      if (ext == null) {
        t2 = rlObjectType();
        c2 = t2.getClassName();
      } else {
        c2 = ext;
        // The superclass name is set on t3, not on t2, so the type passed in is not altered here.
        TypeType t3 = copy(t2);
        t3.setClassName(c2);
        t3.setJavaClass(t2.isJavaClass());
        t2 = t3;
      }
    }
  }

  /**
   * This version does a pattern comparison of a pattern type.
   **/
  boolean isAssignableFrom(PatternType t1, PatternType t2) throws TypeCheckException {
    String c1 = t1.getClassName();
    String c2 = t2.getClassName();
    QNameHelper qn1 = new QNameHelper(c1);
    ClassSymbol csuper1 = scope.getClass(qn1, false, xf);
    while (true) {
      QNameHelper qn2 = new QNameHelper(c2);
      ClassSymbol sym2 = scope.getClass(qn2, false, xf);
      if (csuper1 == sym2) {
        return true;
      }
      if (t2.isJavaClass()) {
        if (t1.isJavaClass()) {
          Class k1 = ClassSymbolHelper.getClassType(csuper1).javaClass();
          Class k2 = ClassSymbolHelper.getClassType(sym2).javaClass();
          return k1.isAssignableFrom(k2);
        } else {
          return false;
        }
      }
      String ext = sym2.getClassDef().getExtends();
      if (ext == null) {
        c2 = rlObjectType().getClassName();
        t2 = factory.createPatternType();
        t2.setClassName(c2);
        // Marking the RL object type as a Java class makes the next pass stop at the Java-class
        // check.
        t2.setJavaClass(true);
      } else {
        c2 = ext;
        PatternType t3 = factory.createPatternType();
        t3.setClassName(c2);
        t3.setJavaClass(t2.isJavaClass());
        t2 = t3;
      }
    }
  }

  private boolean _isComparableTo(TypeType t1, TypeType t2) throws TypeCheckException {
    String c1 = t1.getClassName();
    String c2 = t2.getClassName();
    QNameHelper qn1 = new QNameHelper(c1);
    QNameHelper qn2 = new QNameHelper(c2);
    ClassSymbol csuper1 = scope.getClass(qn1, false, xf);
    ClassSymbol sym2 = scope.getClass(qn2, false, xf);
    // RL classes never count as totally comparable; only a pair of Java classes can succeed.
    if (t2.isJavaClass()) {
      if (!t1.isJavaClass()) {
        return false;
      }
      Class k1 = ClassSymbolHelper.getClassType(csuper1).javaClass();
      Class k2 = ClassSymbolHelper.getClassType(sym2).javaClass();
      // Every superclass of k1 is tried against every superclass of k2. Integer vs Integer meets
      // at Integer, which is Comparable, so the result is true. Integer vs Long meets only at
      // Number and Object, neither Comparable, so the result is false.
      while (k1 != null) {
        // you have to climb up each side.
        while (k2 != null) {
          // a common class that implements Comparable.
          if (k1.getName().equals(k2.getName())) {
            if (implementsComparable(k1)) {
              return true;
            }
          }
          k2 = k2.getSuperclass();
        }
        k2 = ClassSymbolHelper.getClassType(sym2).javaClass();
        k1 = k1.getSuperclass();
      }
    }
    return false;
  }

  /**
   * Answers whether a class implements the Comparable interface.
   **/
  static boolean implementsComparable(String c2) {
    Class k2 = null;
    try {
      // Loading with initialize set to true runs the class's static initializers. An unknown name
      // gives false, not an error.
      k2 = Class.forName(c2, true, Thread.currentThread().getContextClassLoader());
    } catch (ClassNotFoundException cce) {
      return false;
    }
    return implementsComparable(k2);
  }

  /**
   * Answers whether a class implements the Comparable interface.
   **/
  static boolean implementsComparable(Class k2) {
    // Both superclasses and every inherited interface are searched, so Comparable reached only
    // through a superinterface still counts.
    while (k2 != null && k2.getName() != null) {
      if (k2.getName().equals("java.lang.Comparable")) {
        return true;
      }
      Class[] interfaces = k2.getInterfaces();
      for (Class cc : interfaces) {
        if (implementsComparable(cc)) {
          return true;
        }
      }
      k2 = k2.getSuperclass();
    }
    return false;
  }

  /**
   * Answers whether a class implements a particular interface.
   **/
  static boolean implementsInterface(String c2, String inter) {
    Class k2 = null;
    try {
      k2 = Class.forName(c2, true, Thread.currentThread().getContextClassLoader());
    } catch (ClassNotFoundException cce) {
      return false;
    }
    return implementsInterface(k2, inter);
  }

  /**
   * Answers whether a class implements a particular interface.
   **/
  static boolean implementsInterface(Class k2, String inter) {
    while (k2 != null && k2.getName() != null) {
      if (k2.getName().equals(inter)) {
        return true;
      }
      Class[] interfaces = k2.getInterfaces();
      for (Class cc : interfaces) {
        if (implementsInterface(cc, inter)) {
          return true;
        }
      }
      k2 = k2.getSuperclass();
    }
    return false;
  }

  /**
   * Converts a java class into an RL class.
   *
   * @param c a Java class.
   * @param xf an exception factory
   * @return a TypeType or null if not representable
   */
  TypeType java2rl(Class c, ExceptionFactory xf) throws TypeCheckException {

    String nm = c.getName();
    // Only one array level is handled. Single-dimension arrays are converted via their component
    // type and then flagged as arrays.
    if (nm.startsWith("[[")) {
      // multi-dimensional arrays are not representable.
      return null;
    }
    TypeType result = create();
    Class arr = c.getComponentType();
    if (arr != null) {
      c = arr;
      nm = c.getName();
    }
    if (c.isPrimitive()) {
      if (c == boolean.class) {
        result = booleanType();
      } else if (c == long.class) {
        result = longType();
      } else if (c == int.class) {
        result = intType();
      } else if (c == short.class) {
        result = shortType();
      } else if (c == byte.class) {
        result = byteType();
      } else if (c == char.class) {
        result = charType();
      } else if (c == double.class) {
        result = doubleType();
      } else if (c == float.class) {
        result = floatType();
      } else if (c == void.class) {
        result = voidType();
      }

    } else {
      QNameHelper name = new QNameHelper(nm);
      ClassSymbol cs = scope.getClass(name, false, xf);
      result = classRef(cs);
    }
    // some of these might be null if we were unable to convert them.
    if (result != null) {
      // The array flag goes on a copy, not on the type produced above.
      if (arr != null) {
        result = copy(result);
        result.setArray(true);
      }
      // The result is interned in the rule session, so equal types convert to the same instance.
      result = internTypeType(result);
    }
    return result;
  }

  /**
   * Converts a list of java types into RL types.
   *
   * @param cls a list of java types
   * @param xf an exception factory
   */
  TypeType[] java2rl(Class[] cls, ExceptionFactory xf) throws TypeCheckException {
    TypeType[] types = new TypeType[cls.length];
    for (int i = 0; i < cls.length; i++) {
      types[i] = java2rl(cls[i], xf);
    }
    return types;
  }

  /**
   * Converts a type from RL to Java.
   */
  Object rl2java(TypeType r, ExceptionFactory xf) throws TypeCheckException {
    Object result = null;
    String nm = r.getClassName();
    if (nm == null) {
      Primitive p = r.getPrimitive();
      if (p == Primitive.BOOLEAN) {
        result = boolean.class;
      } else if (p == Primitive.CHAR ||
          p == Primitive.CHAR_NON_NEGATIVE_SHORT ||
          p == Primitive.CHAR_NON_NEGATIVE_BYTE ||
          p == Primitive.UNSIGNED_SHORT) {
        result = char.class;
      } else if (p == Primitive.LONG) {
        result = long.class;
      } else if (p == Primitive.INT) {
        result = int.class;
      } else if (p == Primitive.SHORT || p == Primitive.NON_NEGATIVE_SHORT) {
        result = short.class;
      } else if (p == Primitive.BYTE || p == Primitive.NON_NEGATIVE_BYTE) {
        result = byte.class;
      } else if (p == Primitive.DOUBLE) {
        result = double.class;
      } else if (p == Primitive.FLOAT) {
        result = float.class;
      } else if (p == Primitive.VOID) {
        result = void.class;
      }
    } else {
      QNameHelper name = new QNameHelper(nm);
      ClassSymbol cs = scope.getClass(name, false, xf);

      // store the qualified class name back on the type.
      r.setClassName(name.getQName());
      if (cs.getRLClass() != null) {
        result = cs.getRLClass();
      } else {
        result = cs.getClassType().javaClass();
      }
    }
    if (r.isArray()) {
      if (result instanceof Class) {
        // A zero-length instance is the way to get the array class, so int.class becomes
        // int[].class.
        return Array.newInstance((Class) result, 0).getClass();
      } else {
        return ((ClassSymbolHelper.RLClassHelper) result).makeArray();
      }
    }
    return result;
  }

  TypeType internTypeType(TypeType r) {
    return scope.getRuleSession().internTypeType(r);
  }
}
