package oracle.rules.rl.analyze;

import java.beans.Introspector;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.rules.rl.common.ClassSymbol;
import oracle.rules.rl.exceptions.ExceptionFactory;
import oracle.rules.rl.exceptions.TypeCheckException;
import oracle.rules.rl.xml.ClassDefType;
import oracle.rules.rl.xml.Primitive;
import oracle.rules.rl.xml.TypeType;

/**
 * The Java class behind a class symbol, and the public members of that class as the analyzer
 * resolves them: fields, methods and constructors, with their types in RL terms.
 */
public class ClassType implements Serializable {
  private Class javaClass;
  /** The symbol whose properties tell which methods are property getters and setters. */
  private ClassSymbol symbol;

  /**
   * Made only through ClassSymbolHelper, which ties the ClassType to its symbol.
   */
  ClassType(Class javaClass, ClassSymbol symbol) {
    this.javaClass = javaClass;
    this.symbol = symbol;
  }

  ClassSymbol symbol() {
    return symbol;
  }

  public Class javaClass() {
    return javaClass;
  }

  /**
   * The name under which member finds the constructors.
   */
  public String name() {
    // This is the binary name, so a nested class is called a.B$C here, and only that name finds
    // its constructors.
    return javaClass.getName();
  }

  /**
   * Resolves a public member. With argTypes null it is the field of that name; otherwise the
   * method of that name, or the constructor when name is name(), whose parameters accept the
   * arguments, the most specific one if several do.
   *
   * @param isStatic true to consider static members only
   * @return the member, or null if the class has no member of that name
   * @throws TypeCheckException if members of that name exist but none accepts the arguments
   */
  public Member member(String name, TypeType[] argTypes, TypeHelper typer, boolean isStatic,
                       ExceptionFactory xf) throws TypeCheckException {
    // A null argTypes asks for a field. An empty array asks for a no-argument method or
    // constructor.
    if (argTypes == null) {
      return field(name, typer, isStatic, xf);
    }
    List<Member> candidates = new ArrayList<Member>();
    boolean named = false;
    boolean counted = false;
    if (name.equals(name())) {
      // Static lookups, interfaces and abstract classes have no usable constructor. The result is
      // null, as if no member existed.
      if (isStatic || javaClass.isInterface() || Modifier.isAbstract(javaClass.getModifiers())) {
        return null;
      }
      // Only public constructors are listed.
      for (Constructor k : javaClass.getConstructors()) {
        named = true;
        if (k.getParameterTypes().length == argTypes.length) {
          counted = true;
          candidate(candidates, k.getParameterTypes(), javaClass, null, argTypes, typer, xf);
        }
      }
    } else {
      for (Method m : javaClass.getMethods()) {
        // Bridge methods are skipped so that a generic override is not seen twice with its erased
        // parameter types.
        if (!m.getName().equals(name) || m.isBridge()
            || (isStatic && !Modifier.isStatic(m.getModifiers()))) {
          continue;
        }
        named = true;
        if (m.getParameterTypes().length == argTypes.length) {
          counted = true;
          candidate(candidates, m.getParameterTypes(), m.getReturnType(), m, argTypes, typer, xf);
        }
      }
    }
    // Three outcomes are kept apart. No member of the name gives null. None with the argument
    // count throws one error. None that accepts the argument types throws another.
    if (!named) {
      return null;
    }
    if (!counted) {
      throw xf.createArgCountInvocationException();
    }
    if (candidates.isEmpty()) {
      throw xf.createArgTypeInvocationException();
    }
    // As in Java, a char parameter takes a char argument only: an int constant such as 5 is
    // typed as a narrow type that RL lets convert to char, so without this String.valueOf(5)
    // would be valueOf(char). A char parameter takes such a constant only when no member
    // remains otherwise.
    List<Member> strict = new ArrayList<Member>();
    for (Member c : candidates) {
      if (javaApplicable(c.params, argTypes)) {
        strict.add(c);
      }
    }
    // The char rule narrows the candidates only when it leaves at least one.
    if (!strict.isEmpty()) {
      candidates = strict;
    }
    // The most specific member: none of the others has parameters that all its own accept.
    for (Member c : candidates) {
      // A candidate fails when some other one is strictly more specific. With f(Object) and
      // f(String) and a String argument, f(Object) accepts f(String)'s parameters but not the
      // reverse, so f(String) wins.
      boolean specific = true;
      for (Member d : candidates) {
        if (d != c && accepts(c.params, d.params, typer) && !accepts(d.params, c.params, typer)) {
          specific = false;
          break;
        }
      }
      if (specific) {
        return c;
      }
    }
    // This is reached only if every candidate has a strictly more specific one; the first is then
    // taken. getMethods gives no set order.
    return candidates.get(0);
  }

  private Member field(String name, TypeHelper typer, boolean isStatic, ExceptionFactory xf)
      throws TypeCheckException {
    Field f;
    try {
      // getField also finds inherited public fields.
      f = javaClass.getField(name);
    } catch (NoSuchFieldException x) {
      return null;
    }
    if (isStatic && !Modifier.isStatic(f.getModifiers())) {
      return null;
    }
    TypeType type = typer.java2rl(f.getType(), xf);
    if (type == null) {
      return null;
    }
    // A field takes no parameters and is never a property getter or setter.
    return new Member(type, new TypeType[0], Modifier.isFinal(f.getModifiers()), null, null);
  }

  /**
   * Adds a member to the candidates if its parameters accept the arguments. Members whose
   * types have no RL form (nested arrays) are left out.
   */
  private void candidate(List<Member> candidates, Class[] paramClasses, Class result,
                         Method method, TypeType[] argTypes, TypeHelper typer, ExceptionFactory xf)
      throws TypeCheckException {
    TypeType[] params = new TypeType[paramClasses.length];
    for (int i = 0; i < params.length; i++) {
      params[i] = typer.java2rl(paramClasses[i], xf);
      // One parameter type with no RL form drops the whole member.
      if (params[i] == null) {
        return;
      }
    }
    TypeType type = typer.java2rl(result, xf);
    if (type == null || !accepts(params, argTypes, typer)) {
      return;
    }
    ClassDefType.Attribute gets = null;
    ClassDefType.Attribute sets = null;
    // Only instance methods are matched to properties.
    if (method != null && !Modifier.isStatic(method.getModifiers())) {
      String name = method.getName();
      if (params.length == 0 && result != void.class) {
        if (name.startsWith("get") && name.length() > 3) {
          gets = property(name.substring(3));
        } else if (name.startsWith("is") && name.length() > 2 && result == boolean.class) {
          gets = property(name.substring(2));
        }
      } else if (params.length == 1 && result == void.class && name.startsWith("set")
                 && name.length() > 3) {
        sets = property(name.substring(3));
        // The setter of a final (read-only) property is not recorded as its setter.
        if (sets != null && sets.isFinal()) {
          sets = null;
        }
      }
    }
    candidates.add(new Member(type, params, false, gets, sets));
  }

  /**
   * Returns the visible property of the symbol named after a getter or setter, or null.
   */
  private ClassDefType.Attribute property(String suffix) {
    Map properties = symbol.getProperties();
    if (properties == null) {
      return null;
    }
    // decapitalize keeps a leading run of capitals: getName looks up "name", getURL looks up
    // "URL".
    return (ClassDefType.Attribute) properties.get(Introspector.decapitalize(suffix));
  }

  private static boolean javaApplicable(TypeType[] params, TypeType[] args) {
    for (int i = 0; i < params.length; i++) {
      // Indexes line up, because only members with as many parameters as arguments get here.
      if (TypeFactory.isChar(params[i]) && !isCharType(args[i])) {
        return false;
      }
    }
    return true;
  }

  private static boolean isCharType(TypeType type) {
    Primitive p = type.getPrimitive();
    // These are the types RL gives to char literals and to int constants that fit in a char.
    return !type.isArray() && (p == Primitive.CHAR || p == Primitive.UNSIGNED_SHORT
        || p == Primitive.CHAR_NON_NEGATIVE_BYTE || p == Primitive.CHAR_NON_NEGATIVE_SHORT);
  }

  private static boolean accepts(TypeType[] params, TypeType[] args, TypeHelper typer) {
    for (int i = 0; i < params.length; i++) {
      if (!typer.isInvocationAssignableFrom(params[i], args[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * A resolved member: its type (the field type, the method result or the constructed class),
   * and for a method that reads or writes a visible property, that property.
   */
  public static class Member {
    private TypeType type;
    private TypeType[] params;
    private boolean isFinal;
    private ClassDefType.Attribute gets;
    private ClassDefType.Attribute sets;

    Member(TypeType type, TypeType[] params, boolean isFinal, ClassDefType.Attribute gets,
           ClassDefType.Attribute sets) {
      this.type = type;
      this.params = params;
      this.isFinal = isFinal;
      this.gets = gets;
      this.sets = sets;
    }

    public TypeType getType() {
      return type;
    }

    /**
     * True for a final field.
     */
    public boolean isFinal() {
      return isFinal;
    }

    /**
     * The property this method is the getter of, or null.
     */
    public ClassDefType.Attribute gets() {
      return gets;
    }

    /**
     * The property this method is the setter of, or null.
     */
    public ClassDefType.Attribute sets() {
      return sets;
    }

    /**
     * Adds the parameter types of the method or constructor to the list, in order.
     */
    public void setArgList(List<TypeType> argList) {
      for (TypeType p : params) {
        argList.add(p);
      }
    }
  }
}
