package oracle.rules.rl.analyze;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.rules.rl.RLClass;
import oracle.rules.rl.RuleSession;
import oracle.rules.rl.common.ClassSymbol;
import oracle.rules.rl.common.QNameHelper;
import oracle.rules.rl.common.Symbols;
import oracle.rules.rl.exceptions.ExceptionFactory;
import oracle.rules.rl.exceptions.FactClassException;
import oracle.rules.rl.exceptions.MultipleInheritanceException;
import oracle.rules.rl.exceptions.TypeCheckException;
import oracle.rules.rl.exceptions.UndefinedException;
import oracle.rules.rl.xml.ClassDefType;
import oracle.rules.rl.xml.FactClassType;
import oracle.rules.rl.xml.NameListType;
import oracle.rules.rl.xml.RLFactory;
import oracle.rules.rl.xml.ShadowType;
import oracle.rules.rl.xml.TypeType;

/**
 * Builds and initializes the class symbols of the analyzer: the symbol of a Java class, backed
 * by a ClassType, and the symbol of a class defined in the rule language, backed by its
 * RLClass (an RLClassHelper). The properties of a symbol map each property name to its
 * attribute: the attributes of an RL class, inherited ones first, or the readable bean
 * properties of a Java class less the hidden ones.
 */
public final class ClassSymbolHelper {

  /**
   * Only static helpers; never instantiated.
   */
  private ClassSymbolHelper() {
  }

  /**
   * Creates the symbol of a Java class.
   *
   * @param name the qualified name of the class
   * @param clz the class, or null to load it by name
   * @throws UndefinedException if there is no such class
   */
  public static ClassSymbol create(String name, Class clz, ExceptionFactory ef)
      throws UndefinedException {
    // A null class means load it by name. Loading initializes it (second argument true), so static
    // initializers run here.
    if (clz == null) {
      try {
        // The context class loader is used so that classes of the application calling the engine
        // are found, and not just those of the engine's own loader.
        clz = Class.forName(name, true, Thread.currentThread().getContextClassLoader());
      } catch (ClassNotFoundException x) {
        throw ef.createUndefinedException(name);
      } catch (LinkageError x) {
        throw ef.createUndefinedException(name);
      }
    }
    ClassSymbol symbol = new ClassSymbol(name);
    symbol.setClassType(new ClassType(clz, symbol));
    return symbol;
  }

  /**
   * Creates the symbol of a class defined in the rule language, with its RLClass. The name of
   * the superclass is qualified in the definition.
   *
   * @param name the qualified name of the class
   * @throws TypeCheckException if the superclass is undefined, a Java class or final
   */
  public static ClassSymbol create(String name, ClassDefType cdt, Scope scope,
                                   ExceptionFactory ef) throws TypeCheckException {
    RLClass superclass = null;
    // Only RL classes may be extended. A superclass whose symbol has no class definition is a Java
    // class and is rejected, as is a final one.
    if (TypeHelper.isSet(cdt.getExtends())) {
      QNameHelper helper = new QNameHelper(cdt.getExtends());
      ClassSymbol sup = scope.getClass(helper, false, ef);
      if (sup.getClassDef() == null) {
        throw ef.createRLExtendsJavaException(name);
      }
      if (sup.isFinal()) {
        throw ef.createFinalClassException(sup.getFullName(), name);
      }
      // The definition keeps the qualified name from here on, so initialize and rlProperties
      // resolve the superclass without the imports that were in scope here.
      cdt.setExtends(helper.getQName());
      superclass = sup.getRLClass();
    }
    return new ClassSymbol(name, cdt,
        new RLClassHelper(name, superclass, scope.getRuleSession()));
  }

  /**
   * Returns the ClassType of a Java class symbol, made on first use for a symbol that has none
   * (such as one the engine made), or null for a class defined in the rule language.
   */
  public static ClassType getClassType(ClassSymbol symbol) {
    ClassType classType = symbol.getClassType();
    // An RL class has no Java class behind it, so nothing is loaded for it.
    if (symbol.getClassDef() != null) {
      return classType;
    }
    if (classType == null) {
      try {
        classType = new ClassType(Class.forName(symbol.getFullName(), true,
            Thread.currentThread().getContextClassLoader()), symbol);
      } catch (ClassNotFoundException x) {
        // An unloadable class gives null, and nothing is cached, so the next call tries again.
        // shadowType takes null as a mutable reference.
        return null;
      }
      symbol.setClassType(classType);
    } else if (classType.symbol() != symbol) {
      // A copy of a symbol gets a ClassType of its own, so getters and setters are found
      // among the properties of the copy.
      classType = new ClassType(classType.javaClass(), symbol);
      symbol.setClassType(classType);
    }
    return classType;
  }

  /**
   * Initializes the symbol of a class defined in the rule language: its superclass, its
   * properties and the properties of its RLClass. It is called once the symbol is declared, so
   * attributes may have the type of the class itself.
   */
  public static void initialize(ClassSymbol symbol, Scope scope, ExceptionFactory ef)
      throws TypeCheckException {
    ClassDefType cdt = symbol.getClassDef();
    // An RL class has at most one entry here: its superclass.
    List supers = new ArrayList();
    if (TypeHelper.isSet(cdt.getExtends())) {
      supers.add(scope.getClass(new QNameHelper(cdt.getExtends()), false, ef));
    }
    // An RL class is never a fact class; it is final only if its definition says so.
    initialize(symbol, false, cdt.isFinal(), supers, scope.getAnalyzerSymbols(),
        scope.getEngineSymbols(), ef);
    TypeHelper typer = new TypeHelper(scope);
    RLClassHelper rlClass = (RLClassHelper) symbol.getRLClass();
    // Attributes are declared on the RLClass in the order of the definition.
    for (ClassDefType.Attribute attr : cdt.getAttribute()) {
      TypeType type = attr.getType();
      if (type.getClassName() != null) {
        // The Java class of a symbol the engine made is loaded before rl2java asks for it.
        getClassType(scope.getClass(new QNameHelper(type.getClassName()), false, ef));
      }
      Object javaType = typer.rl2java(type, ef);
      // An attribute of an RL class, or an array of one, holds RL objects.
      rlClass.declareProperty(attr.getName(), javaType instanceof Class ? (Class) javaType : null);
    }
    // The superclass's properties are copied as they stand at this point, so they are expected to
    // be set before its subclasses are initialized.
    symbol.setProperties(rlProperties(symbol, scope, ef));
  }

  /**
   * Initializes the symbol of a Java class after it is declared: its superclass and interfaces,
   * which are declared too if they are not yet, and, given fact class info, its fact class
   * state.
   *
   * @param factClass the fact class info, or null if none
   */
  public static void initialize(ClassSymbol symbol, FactClassType factClass, Scope scope,
                                Symbols symbols, Symbols loadingSymbols, ExceptionFactory ef)
      throws TypeCheckException {
    // The superclass comes first, then the interfaces in their declared order. An interface or
    // Object has no superclass, so the list may hold interfaces only or nothing.
    Class clz = getClassType(symbol).javaClass();
    List supers = new ArrayList();
    if (clz.getSuperclass() != null) {
      supers.add(scope.getClass(new QNameHelper(clz.getSuperclass().getName()), false, ef));
    }
    Class[] interfaces = clz.getInterfaces();
    for (int i = 0; i < interfaces.length; i++) {
      supers.add(scope.getClass(new QNameHelper(interfaces[i].getName()), false, ef));
    }
    // Without fact class info the symbol is neither a fact class nor final.
    initialize(symbol, factClass != null, factClass != null && factClass.isFinal(), supers,
        symbols, loadingSymbols, ef);
    // The fact class info is recorded after initialize, so it is not set if initialize throws.
    if (factClass != null) {
      symbol.setFactClassType(factClass);
    }
  }

  private static void initialize(ClassSymbol symbol, boolean factClass, boolean finalClass,
                                 List supers, Symbols symbols, Symbols loadingSymbols,
                                 ExceptionFactory ef) throws TypeCheckException {
    try {
      // The symbol's own exceptions are rethrown as type-check exceptions, so callers handle one
      // kind.
      symbol.initialize(factClass, finalClass, supers, symbols, loadingSymbols, ef);
    } catch (FactClassException x) {
      throw ef.createTypeCheckFactClassException(x);
    } catch (MultipleInheritanceException x) {
      throw ef.createTypeCheckMultipleInheritanceException(x);
    }
  }

  /**
   * Sets the properties of a symbol. For a Java class these are its readable bean properties,
   * less the hidden ones; the fact class info, if any, may hide more of them ("hide property",
   * "*" for all) or expose a list of them ("property"), which then are the only properties.
   * A property hidden or exposed by a fact class is so in its subclasses too.
   *
   * @param factClass the fact class info, or null to use that of the symbol, if any
   * @throws TypeCheckException if the fact class hides an exposed property, exposes a hidden
   *     or unknown one, or does both
   */
  public static void setProperties(ClassSymbol symbol, FactClassType factClass, Scope scope,
                                   RLFactory factory, ExceptionFactory ef)
      throws TypeCheckException {
    // For an RL class the fact class argument plays no part.
    if (symbol.getClassDef() != null) {
      symbol.setProperties(rlProperties(symbol, scope, ef));
      return;
    }
    // Bean properties come in name order, and that is the order of the properties map built below.
    Map<String, PropertyDescriptor> beans = beanProperties(getClassType(symbol).javaClass(), ef);
    if (factClass == null) {
      factClass = symbol.getFactClassType();
    }
    // These are the symbol's own sets and they are changed in place. What is hidden or exposed
    // here stays so for later calls and, as the doc says, for subclasses.
    Set hidden = symbol.getHiddenProperties();
    Set exposed = symbol.getExposedProperties();
    Set<String> listed = null;
    NameListType names = factClass != null ? factClass.getProperty() : null;
    if (names != null) {
      // A single fact class may list properties to show or to hide, never both.
      if (!names.getName().isEmpty() && !names.getHide().isEmpty()) {
        throw ef.createHidePropertyException();
      }
      for (String name : names.getHide()) {
        // "*" hides every bean property not already exposed. Exposed ones are left alone without
        // an error, unlike a hidden name.
        if (name.equals("*")) {
          for (String bean : beans.keySet()) {
            if (!exposed.contains(bean)) {
              hidden.add(bean);
            }
          }
        } else {
          // Exposed comes from earlier calls, for example a superclass's fact class, since this
          // fact class cannot both list and hide.
          if (exposed.contains(name)) {
            throw ef.createHideException(name);
          }
          hidden.add(name);
        }
      }
      if (!names.getName().isEmpty()) {
        listed = new HashSet<String>();
        for (String name : names.getName()) {
          // "*" in the list stands for every bean property that is not hidden, so mixing it with
          // names adds nothing.
          if (name.equals("*")) {
            listed.addAll(beans.keySet());
            listed.removeAll(hidden);
          } else if (hidden.contains(name)) {
            throw ef.createExposeException(name);
          } else if (!beans.containsKey(name)) {
            throw ef.createMemberException(symbol.getFullName(), name);
          } else {
            listed.add(name);
          }
        }
        exposed.addAll(listed);
        // A final fact class keeps just these properties in its subclasses.
        if (factClass.isFinal()) {
          // For a final fact class, every bean property not listed is hidden for good. A
          // subclass's fact class then cannot expose it.
          for (String bean : beans.keySet()) {
            if (!listed.contains(bean)) {
              hidden.add(bean);
            }
          }
        }
      }
    }
    TypeHelper typer = new TypeHelper(scope);
    Map properties = new LinkedHashMap();
    for (Iterator<PropertyDescriptor> it = beans.values().iterator(); it.hasNext();) {
      PropertyDescriptor pd = it.next();
      String name = pd.getName();
      // With a list, only the listed names pass, even if they are not hidden.
      if (hidden.contains(name) || (listed != null && !listed.contains(name))) {
        continue;
      }
      TypeType type = typer.java2rl(pd.getPropertyType(), ef);
      // A property whose type has no RL form is dropped silently.
      if (type == null) {
        continue;
      }
      ClassDefType.Attribute attr = factory.createClassDefTypeAttribute();
      attr.setName(name);
      attr.setType(type);
      attr.setPublic(true);
      // Only a setter returning void writes a property.
      attr.setFinal(pd.getWriteMethod() == null
          || pd.getWriteMethod().getReturnType() != void.class);
      // How the value is kept when shadowed depends only on its RL type; see shadowType.
      attr.setShadow(shadowType(type, scope, ef));
      properties.put(name, attr);
    }
    symbol.setProperties(properties);
  }

  /**
   * The properties of a class defined in the rule language: those of its superclass, then its
   * own attributes.
   */
  private static Map rlProperties(ClassSymbol symbol, Scope scope, ExceptionFactory ef)
      throws TypeCheckException {
    // Linked order puts inherited properties first. An own attribute with an inherited name
    // replaces the value but keeps the inherited position.
    Map properties = new LinkedHashMap();
    ClassDefType cdt = symbol.getClassDef();
    if (TypeHelper.isSet(cdt.getExtends())) {
      ClassSymbol sup = scope.getClass(new QNameHelper(cdt.getExtends()), true, ef);
      properties.putAll(sup.getProperties());
    }
    for (ClassDefType.Attribute attr : cdt.getAttribute()) {
      properties.put(attr.getName(), attr);
    }
    return properties;
  }

  /**
   * The bean properties of a class that have a read method, by name in name order; those of
   * the superinterfaces of an interface included.
   */
  private static Map<String, PropertyDescriptor> beanProperties(Class clz, ExceptionFactory ef)
      throws TypeCheckException {
    // Putting by name means that a later descriptor of the same name replaces an earlier one.
    TreeMap<String, PropertyDescriptor> beans = new TreeMap<String, PropertyDescriptor>();
    addBeanProperties(clz, beans, ef);
    for (Iterator<PropertyDescriptor> it = beans.values().iterator(); it.hasNext();) {
      PropertyDescriptor pd = it.next();
      // Write-only properties have no read method. Indexed-only ones have a null property type.
      // Both are dropped.
      if (pd.getReadMethod() == null || pd.getPropertyType() == null) {
        it.remove();
      }
    }
    return beans;
  }

  private static void addBeanProperties(Class clz, Map<String, PropertyDescriptor> beans,
                                        ExceptionFactory ef) throws TypeCheckException {
    // Introspector follows superclasses but not the superinterfaces of an interface, so they are
    // added here first. The interface's own descriptors then replace inherited ones of the same
    // name.
    if (clz.isInterface()) {
      Class[] interfaces = clz.getInterfaces();
      for (int i = 0; i < interfaces.length; i++) {
        addBeanProperties(interfaces[i], beans, ef);
      }
    }
    BeanInfo info;
    try {
      info = Introspector.getBeanInfo(clz);
    } catch (IntrospectionException x) {
      // An introspection failure is reported as an internal type-check error naming the class.
      throw ef.createInternalTypeCheckException(clz.getName() + ": " + x.getMessage());
    }
    PropertyDescriptor[] pds = info.getPropertyDescriptors();
    for (int i = 0; i < pds.length; i++) {
      beans.put(pds[i].getName(), pds[i]);
    }
  }

  /**
   * Tells how a value of the given type is kept when it is shadowed: a primitive or an
   * immutable Java value by reference to it, an array or a Cloneable Java object as a clone,
   * anything else (such as an RL object) by reference to a mutable object.
   */
  public static ShadowType shadowType(TypeType type, Scope scope, ExceptionFactory ef)
      throws TypeCheckException {
    // Any array is cloned, whatever its element type.
    if (type.isArray()) {
      return ShadowType.CLONE;
    }
    // A type without a class name is primitive here, and a primitive value is never mutated
    // through a reference.
    if (type.getClassName() == null) {
      return ShadowType.REF_TO_IMMUTABLE;
    }
    ClassSymbol symbol = scope.getClass(new QNameHelper(type.getClassName()), false, ef);
    ClassType classType = getClassType(symbol);
    if (classType == null) {
      return ShadowType.REF_TO_MUTABLE;
    }
    Class clz = classType.javaClass();
    // These are exact class matches, so a subclass of BigInteger or BigDecimal falls through to
    // the checks below.
    if (clz == String.class || clz == Boolean.class || clz == Character.class
        || clz == Byte.class || clz == Short.class || clz == Integer.class
        || clz == Long.class || clz == Float.class || clz == Double.class
        || clz == BigInteger.class || clz == BigDecimal.class || clz.isEnum()) {
      return ShadowType.REF_TO_IMMUTABLE;
    }
    // A Cloneable class is copied rather than shared.
    if (Cloneable.class.isAssignableFrom(clz)) {
      return ShadowType.CLONE;
    }
    return ShadowType.REF_TO_MUTABLE;
  }

  /**
   * The RLClass of a class defined in the rule language.
   */
  public static class RLClassHelper extends RLClass {

    /**
     * Made only through create in this package.
     */
    RLClassHelper(String name, RLClass superclass, RuleSession session) {
      super(name, superclass, session);
    }

    /**
     * Opens the protected addProperty to this package. A null type is passed for attributes that
     * hold RL objects.
     */
    void declareProperty(String name, Class type) {
      addProperty(name, type);
    }

    /**
     * Returns the RLClass of arrays of this class.
     */
    public Object makeArray() {
      return getArrayClass();
    }
  }
}
