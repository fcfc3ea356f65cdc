/*
 * Builds and caches the TypeType descriptors used by the rule analyzer. These cover primitive
 * kinds, Java class types, RL object types and their array forms, and each one is created through
 * the RLFactory given to the constructor. Common types are made on first request, and later
 * requests return that same instance, so a change to a returned cached TypeType would be seen by
 * every other caller. Array types are built by copying the element type and then setting the array
 * flag. Static predicates classify a type by its primitive kind, and name/toString render it as
 * text.
 */
package oracle.rules.rl.analyze;

import java.io.Serializable;

import oracle.rules.rl.RLObject;
import oracle.rules.rl.common.ClassSymbol;
import oracle.rules.rl.common.TypeTypeCache;
import oracle.rules.rl.xml.Primitive;
import oracle.rules.rl.xml.RLFactory;
import oracle.rules.rl.xml.TypeType;

/**
 * This class acts as a cache for commonly used TypeType instances and also
 * provides utility methods for TypeType checking.
 */
public class TypeFactory implements Serializable {

  /**
   * Every TypeType this class produces comes from this factory, including copies and class
   * references.
   */
  RLFactory factory;

  public TypeFactory(RLFactory factory) {
    this.factory = factory;
  }

  /**
   * Returns a fresh, uncached TypeType with none of its fields set by this class.
   */
  TypeType create() {
    return factory.createTypeType();
  }

  // a set of commonly used TypeTypes
  private TypeType BOOLEAN_TYPE            = null;
  private TypeType DOUBLE_TYPE             = null;
  private TypeType FLOAT_TYPE              = null;
  private TypeType LONG_TYPE               = null;
  private TypeType INT_TYPE                = null;
  private TypeType SHORT_TYPE              = null;
  private TypeType BYTE_TYPE               = null;
  private TypeType CHAR_TYPE               = null;
  private TypeType UNSIGNED_SHORT_TYPE     = null;
  private TypeType NON_NEGATIVE_BYTE_TYPE          = null;
  private TypeType NON_NEGATIVE_SHORT_TYPE        = null;
  private TypeType CHAR_NON_NEGATIVE_BYTE_TYPE     = null;
  private TypeType CHAR_NON_NEGATIVE_SHORT_TYPE   = null;
  private TypeType NULL_TYPE               = null;
  private TypeType VOID_TYPE               = null;
  private TypeType STRING_TYPE             = null;
  private TypeType OBJECT_TYPE             = null;
  private TypeType RL_OBJECT_TYPE          = null;

  /**
   * Array caches are filled by copying the matching element type, so the cached element type
   * itself keeps its array flag false.
   */
  private TypeType STRING_ARRAY_TYPE       = null;
  private TypeType BOOLEAN_ARRAY_TYPE      = null;
  private TypeType DOUBLE_ARRAY_TYPE       = null;
  private TypeType FLOAT_ARRAY_TYPE        = null;
  private TypeType LONG_ARRAY_TYPE         = null;
  private TypeType INT_ARRAY_TYPE          = null;
  private TypeType SHORT_ARRAY_TYPE        = null;
  private TypeType BYTE_ARRAY_TYPE         = null;
  private TypeType CHAR_ARRAY_TYPE         = null;
  private TypeType OBJECT_ARRAY_TYPE       = null;


  /**
   * Each cached accessor below follows the same pattern: build the type with primitiveType on the
   * first call, store it, and return the stored instance afterwards.
   */
  public TypeType booleanType() {
    if (BOOLEAN_TYPE == null)
      BOOLEAN_TYPE = primitiveType(Primitive.BOOLEAN);
    return BOOLEAN_TYPE;
  }

  public TypeType doubleType() {
    if (DOUBLE_TYPE == null)
      DOUBLE_TYPE = primitiveType(Primitive.DOUBLE);
    return DOUBLE_TYPE;
  }

  public TypeType floatType() {
    if (FLOAT_TYPE == null)
      FLOAT_TYPE = primitiveType(Primitive.FLOAT);
    return FLOAT_TYPE;
  }

  public TypeType longType() {
    if (LONG_TYPE == null)
      LONG_TYPE = primitiveType(Primitive.LONG);
    return LONG_TYPE;
  }

  public TypeType intType() {
    if (INT_TYPE == null)
      INT_TYPE = primitiveType(Primitive.INT);
    return INT_TYPE;
  }
  
  /**
   * Picks the narrowest type that can hold the literal, testing the non-negative range before the
   * signed one at each width. For example, 100 gives nonNegativeByte, -5 gives byte, 200 gives
   * nonNegativeShort, -200 gives short, 40000 gives unsignedShort, and 70000 or -40000 falls
   * through to int.
   */
  public TypeType intType(int i) {
    if (i>=0 && i<=0x7F)
      return nonNegativeByteType();
    if (i>=-128 && i<=127)
      return byteType();
    if (i>=0 && i<=0x7FFF)
      return nonNegativeShortType();
    if (i>=-32768 && i<=32767)
      return shortType();
    if (i>=0 && i<=0xFFFF)
      return unsignedShortType();
    return intType();
  }

  /**
   * Char counterpart of intType(int). For example, 65 gives charNonNegativeByte, 0x1000 gives
   * charNonNegativeShort, and 0x8000 or any negative value falls back to plain char.
   */
  public TypeType charType(int i) {
    if (i>=0 && i<=0x7F)
      return charNonNegativeByteType();
    if (i>=0 && i<=0x7FFF)
      return charNonNegativeShortType();
    return charType();
  }

  public TypeType shortType() {
    if (SHORT_TYPE == null)
      SHORT_TYPE = primitiveType(Primitive.SHORT);
    return SHORT_TYPE;
  }

  public TypeType unsignedShortType() {
    if (UNSIGNED_SHORT_TYPE == null)
      UNSIGNED_SHORT_TYPE = primitiveType(Primitive.UNSIGNED_SHORT);
    return UNSIGNED_SHORT_TYPE;
  }

  public TypeType byteType() {
    if (BYTE_TYPE == null)
      BYTE_TYPE = primitiveType(Primitive.BYTE);
    return BYTE_TYPE;
  }

  public TypeType nonNegativeByteType() {
    if (NON_NEGATIVE_BYTE_TYPE == null)
      NON_NEGATIVE_BYTE_TYPE = primitiveType(Primitive.NON_NEGATIVE_BYTE);
    return NON_NEGATIVE_BYTE_TYPE;
  }

  public TypeType nonNegativeShortType() {
    if (NON_NEGATIVE_SHORT_TYPE == null)
      NON_NEGATIVE_SHORT_TYPE = primitiveType(Primitive.NON_NEGATIVE_SHORT);
    return NON_NEGATIVE_SHORT_TYPE;
  }

  public TypeType charNonNegativeByteType() {
    if (CHAR_NON_NEGATIVE_BYTE_TYPE == null)
      CHAR_NON_NEGATIVE_BYTE_TYPE = primitiveType(Primitive.CHAR_NON_NEGATIVE_BYTE);
    return CHAR_NON_NEGATIVE_BYTE_TYPE;
  }

  public TypeType charNonNegativeShortType() {
    if (CHAR_NON_NEGATIVE_SHORT_TYPE == null)
      CHAR_NON_NEGATIVE_SHORT_TYPE = primitiveType(Primitive.CHAR_NON_NEGATIVE_SHORT);
    return CHAR_NON_NEGATIVE_SHORT_TYPE;
  }

  public TypeType charType() {
    if (CHAR_TYPE == null)
      CHAR_TYPE = primitiveType(Primitive.CHAR);
    return CHAR_TYPE;
  }

  public TypeType nullType() {
    if (NULL_TYPE == null)
      NULL_TYPE = primitiveType(Primitive.NULL);
    return NULL_TYPE;
  }

  public TypeType voidType() {
    if (VOID_TYPE == null)
      VOID_TYPE = primitiveType(Primitive.VOID);
    return VOID_TYPE;
  }

  /**
   * Unlike the primitive accessors, this one goes through objectType, so the cached instance has a
   * class name, the Java class flag set to true and no primitive.
   */
  public TypeType stringType() {
    if (STRING_TYPE == null)
      STRING_TYPE = objectType("java.lang.String");
    return STRING_TYPE;
  }

  public TypeType objectType() {
    if (OBJECT_TYPE == null)
      OBJECT_TYPE = objectType("java.lang.Object");
    return OBJECT_TYPE;
  }

  public TypeType rlObjectType() {
    if (RL_OBJECT_TYPE == null)
      RL_OBJECT_TYPE = objectType("oracle.rules.rl.RLObject");
    return RL_OBJECT_TYPE;
  }

  /**
   * Not cached: each call creates a new TypeType named after the object's RL class. The Java class
   * flag is false and the primitive is left unset, so isObject treats the result as an object
   * type.
   */
  public TypeType rlObjectType(RLObject rlObject) {
    TypeType type = factory.createTypeType();
    type.setArray(false);
    type.setJavaClass(false);
    type.setClassName(rlObject.getRLClass().getName());
    return type;
  }

  /**
   * Creates a new instance on every call, and none of these results is cached. stringType,
   * objectType() and rlObjectType() call this once and keep what it returns.
   */
  public TypeType objectType(String className) {
    TypeType type = factory.createTypeType();
    type.setArray(false);
    type.setJavaClass(true);
    type.setClassName(className);
    return type;
  }

  /**
   * The copy matters here: setting the array flag directly on longType() would turn the shared
   * cached long type into an array for every caller.
   */
  public TypeType longArrayType() {
    if (LONG_ARRAY_TYPE == null) {
      LONG_ARRAY_TYPE = copy(longType());
      LONG_ARRAY_TYPE.setArray(true);
    }
    return LONG_ARRAY_TYPE;
  }

  public TypeType intArrayType() {
    if (INT_ARRAY_TYPE == null) {
      INT_ARRAY_TYPE = copy(intType());
      INT_ARRAY_TYPE.setArray(true);
    }
    return INT_ARRAY_TYPE;
  }

  public TypeType charArrayType() {
    if (CHAR_ARRAY_TYPE == null) {
      CHAR_ARRAY_TYPE = copy(charType());
      CHAR_ARRAY_TYPE.setArray(true);
    }
    return CHAR_ARRAY_TYPE;
  }

  public TypeType shortArrayType() {
    if (SHORT_ARRAY_TYPE == null) {
      SHORT_ARRAY_TYPE = copy(shortType());
      SHORT_ARRAY_TYPE.setArray(true);
    }
    return SHORT_ARRAY_TYPE;
  }

  public TypeType byteArrayType() {
    if (BYTE_ARRAY_TYPE == null) {
      BYTE_ARRAY_TYPE = copy(byteType());
      BYTE_ARRAY_TYPE.setArray(true);
    }
    return BYTE_ARRAY_TYPE;
  }

  public TypeType doubleArrayType() {
    if (DOUBLE_ARRAY_TYPE == null) {
      DOUBLE_ARRAY_TYPE = copy(doubleType());
      DOUBLE_ARRAY_TYPE.setArray(true);
    }
    return DOUBLE_ARRAY_TYPE;
  }

  public TypeType floatArrayType() {
    if (FLOAT_ARRAY_TYPE == null) {
      FLOAT_ARRAY_TYPE = copy(floatType());
      FLOAT_ARRAY_TYPE.setArray(true);
    }
    return FLOAT_ARRAY_TYPE;
  }

  public TypeType booleanArrayType() {
    if (BOOLEAN_ARRAY_TYPE == null) {
      BOOLEAN_ARRAY_TYPE = copy(booleanType());
      BOOLEAN_ARRAY_TYPE.setArray(true);
    }
    return BOOLEAN_ARRAY_TYPE;
  }

  public TypeType objectArrayType() {
    if (OBJECT_ARRAY_TYPE == null) {
      OBJECT_ARRAY_TYPE = copy(objectType());
      OBJECT_ARRAY_TYPE.setArray(true);
    }
    return OBJECT_ARRAY_TYPE;
  }

  public TypeType stringArrayType() {
    if (STRING_ARRAY_TYPE == null) {
      STRING_ARRAY_TYPE = copy(stringType());
      STRING_ARRAY_TYPE.setArray(true);
    }
    return STRING_ARRAY_TYPE;
  }

  /**
   * Uncached as well: builds a fresh Java class type and marks it as an array, so "java.util.Date"
   * yields a type named java.util.Date with the array flag set.
   */
  public TypeType objectArrayType(String className) {
    TypeType t = objectType(className);
    t.setArray(true);
    return t;
  }

  /**
   * For an array type, returns a copy with the array flag cleared, so the caller's instance is
   * left unchanged. A non-array type is returned as the very same instance. Because the array flag
   * is a single boolean, an int[] type maps to int.
   */
  TypeType arrayBaseType(TypeType type)
  {
    if (type.isArray())
    {
      type = copy(type);
      type.setArray(false);
    }
    return type;
  }

  /**
   * Copies primitive, class name, Java class flag and array flag into a new instance, so later
   * setters on the copy do not affect the source.
   */
  TypeType copy(TypeType type)
  {
    TypeType other = factory.createTypeType();
    other.setPrimitive(type.getPrimitive());
    other.setClassName(type.getClassName());
    other.setJavaClass(type.isJavaClass());
    other.setArray(type.isArray());
    return other;
  }

  /**
   * Equality is delegated to TypeTypeCache rather than to object identity, so distinct instances
   * such as two results of objectType("java.lang.String") can still compare equal there.
   */
  public boolean equals(TypeType a, TypeType b) {
    return TypeTypeCache.equals(a, b);
  }

  /**
   * Arrays never match, so an int[] type is not reported as int. A class type, whose primitive is
   * null, also fails, even when prim is itself null.
   */
  static boolean isA(TypeType type, Primitive prim)
  {
    Primitive primitive = type.getPrimitive();
    return !type.isArray() && primitive != null && primitive == prim;
  }

  static boolean isInt(TypeType t) {
    return isA(t, Primitive.INT);
  }

  static boolean isLong(TypeType t) {
    return isA(t, Primitive.LONG);
  }

  static boolean isShort(TypeType t) {
    return isA(t, Primitive.SHORT);
  }

  static boolean isByte(TypeType t) {
    return isA(t, Primitive.BYTE);
  }

  /**
   * The char variant of each width also counts, so a type from charType(0x1000) satisfies
   * isNonNegativeShort.
   */
  static boolean isNonNegativeShort(TypeType t) {
    return isA(t, Primitive.NON_NEGATIVE_SHORT) || isA(t, Primitive.CHAR_NON_NEGATIVE_SHORT);
  }

  static boolean isNonNegativeByte(TypeType t) {
    return isA(t, Primitive.NON_NEGATIVE_BYTE) || isA(t, Primitive.CHAR_NON_NEGATIVE_BYTE);
  }

  /**
   * UNSIGNED_SHORT is grouped with CHAR here. This means intType(40000) yields a type that isChar
   * accepts.
   */
  static boolean isChar(TypeType t) {
    return isA(t, Primitive.CHAR) || isA(t, Primitive.UNSIGNED_SHORT);
  }

  static boolean isDouble(TypeType t) {
    return isA(t, Primitive.DOUBLE);
  }

  static boolean isFloat(TypeType t) {
    return isA(t, Primitive.FLOAT);
  }

  static boolean isBoolean(TypeType t) {
    return isA(t, Primitive.BOOLEAN);
  }

  static boolean isResultset(TypeType t) {
    return isA(t, Primitive.RESULTSET);
  }

  static boolean isNull(TypeType t) {
    return isA(t, Primitive.NULL);
  }

  static boolean isVoid(TypeType t) {
    return isA(t, Primitive.VOID);
  }

  /**
   * Accepts every integer-like and floating primitive kind. It rejects BOOLEAN, NULL, VOID,
   * RESULTSET, any array, and any class type, including wrappers named by class.
   */
  static boolean isNumeric(TypeType type) {
    Primitive primitive = type.getPrimitive();
    return !type.isArray() && primitive != null &&
                                          (primitive == Primitive.INT ||
                                           primitive == Primitive.LONG ||
                                           primitive == Primitive.SHORT ||
                                           primitive == Primitive.BYTE ||
                                           primitive == Primitive.CHAR ||
                                           primitive == Primitive.UNSIGNED_SHORT ||
                                           primitive == Primitive.DOUBLE ||
                                           primitive == Primitive.FLOAT ||
                                           primitive == Primitive.NON_NEGATIVE_BYTE ||
                                           primitive == Primitive.NON_NEGATIVE_SHORT ||
                                           primitive == Primitive.CHAR_NON_NEGATIVE_BYTE ||
                                           primitive == Primitive.CHAR_NON_NEGATIVE_SHORT);
  }

  /**
   * This is the isNumeric set minus LONG, DOUBLE and FLOAT, that is, the kinds that fit in an int.
   */
  static boolean isIntOrLess(TypeType type) {
    Primitive primitive = type.getPrimitive();
    return !type.isArray() && primitive != null &&
                                          (primitive == Primitive.INT ||
                                           primitive == Primitive.SHORT ||
                                           primitive == Primitive.UNSIGNED_SHORT ||
                                           primitive == Primitive.BYTE ||
                                           primitive == Primitive.CHAR ||
                                           primitive == Primitive.NON_NEGATIVE_BYTE ||
                                           primitive == Primitive.NON_NEGATIVE_SHORT ||
                                           primitive == Primitive.CHAR_NON_NEGATIVE_BYTE ||
                                           primitive == Primitive.CHAR_NON_NEGATIVE_SHORT);
  }

  /**
   * Any array counts as an object, including primitive arrays such as intArrayType(), as does any
   * type with a class name.
   */
  static boolean isObject(TypeType type) {
    return type.isArray() || type.getClassName() != null;
  }

  /**
   * The array flag is not checked, so stringArrayType() also satisfies this test.
   */
  static boolean isString(TypeType type) {
    return type.getClassName() != null && 
           type.getClassName().equals("java.lang.String");
  }


////////////////////////////////////////////////////////////////////////////////
/////////////////// private methods ///////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////

  private TypeType primitiveType(Primitive primitive) {
    // Only the array flag and the primitive are set. The class name and Java class flag are left
    // at whatever createTypeType gives.
    TypeType t = factory.createTypeType();
    t.setArray(false);
    t.setPrimitive(primitive);
    return t;
  }

////////////////////////////////////////////////////////////////////////////////
/////////////////// auxiliary methods /////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////

  public static String name(TypeType type) {
    // The primitive takes precedence over the class name. Its value() string is used, and "[]" is
    // added for arrays, so stringArrayType() renders as java.lang.String[].
    String s = (type.getPrimitive() != null) ?
                          type.getPrimitive().value() :
                          type.getClassName();

    if (type.isArray())
      s = s + "[]";

    return s;
  }

  /**
   * Marks the reference as a Java class exactly when the symbol has no class definition. A symbol
   * that does carry a definition yields a non-Java class type under its full name.
   */
  TypeType classRef(ClassSymbol cls) {
    TypeType t = factory.createTypeType();
    t.setClassName(cls.getFullName());
    t.setJavaClass(cls.getClassDef() == null);
    t.setArray(false);
    return t;
  }

  /**
   * Produces the same text as name(TypeType) for any input: the primitive's value() if present,
   * otherwise the class name, followed by "[]" for arrays.
   */
  public static String toString(TypeType t) {
    String s;

    if (t.getPrimitive() != null) {
      s = t.getPrimitive().value();
    } else {
      s = t.getClassName();
    }

    if (t.isArray()) {
      s = s + "[]";
    }

    return s;
  }
}
