/*
 * Gathers what is known about one expression while it is translated, then turns it into a runtime
 * Value. Callers set a literal, or a jessVar name with its Java type, or one or more funcalls.
 * exprValue takes the first of these that is present, in that order. The type given to setType
 * steers literal conversion toward char, float or null. The target class, property and field,
 * along with the mod flags, describe what the expression modifies, and fragments keep an ordered
 * list of Values.
 */
package oracle.rules.rl.engine;

import java.util.ArrayList;
import java.util.List;

import oracle.rules.rl.common.VariableSymbol;
import oracle.rules.rl.engine.shrt.BooleanValue;
import oracle.rules.rl.engine.shrt.CharValue;
import oracle.rules.rl.engine.shrt.DoubleValue;
import oracle.rules.rl.engine.shrt.FloatValue;
import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.FuncallValue;
import oracle.rules.rl.engine.shrt.IntValue;
import oracle.rules.rl.engine.shrt.LongValue;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.engine.shrt.ValueFactory;
import oracle.rules.rl.engine.shrt.Variable;
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.xml.LiteralType;
import oracle.rules.rl.xml.Primitive;
import oracle.rules.rl.xml.TypeType;

/**
 * Expression Context
 */
public class ExprCtx {

  protected VariableSymbol symbol;
  protected boolean beanPropertyMod = false;
  protected boolean arrayMod = false;
  protected String targetClass;
  protected String targetProperty;
  protected String targetField;

  //how to handle a funcall
  protected boolean isPrimary = false;
  protected boolean isInvocation = false;

  protected TypeType type;

  protected LiteralType literalType;
  protected String jessVar;
  protected Class varJavaType;

  protected Funcall call;
  protected Class callJavaType;

  protected List fragments = new ArrayList();

  protected String javaClass;

  protected ValueFactory valueFactory;

  /**
   * The value factory is taken from rt once, at construction. literalValue uses it to build string
   * literals.
   */
  public ExprCtx(RT rt) {
    this.valueFactory = rt.getValueFactory();
  }

  public VariableSymbol getSymbol() {
      return symbol;
  }

  public void setSymbol(VariableSymbol symbol) {
      this.symbol = symbol;
  }

  /**
   * A property modification is shown by a non-null targetProperty, not by a flag of its own,
   * unlike beanPropertyMod.
   */
  public boolean isPropertyMod() {
      return (targetProperty != null);
  }

  public boolean isBeanPropertyMod() {
      return beanPropertyMod;
  }

  public void setBeanPropertyMod(boolean beanPropertyMod) {
      this.beanPropertyMod = beanPropertyMod;
  }

  /**
   * As with properties, a field modification is shown only by a non-null targetField.
   */
  public boolean isFieldMod() {
      return (targetField != null);
  }

  public boolean isArrayMod() {
      return arrayMod;
  }

  public void setArrayMod(boolean arrayMod) {
      this.arrayMod = arrayMod;
  }

  public String getTargetClass() {
      return targetClass;
  }

  public void setTargetClass(String targetClass) {
      this.targetClass = targetClass;
  }

  public String getTargetProperty() {
      return targetProperty;
  }

  public void setTargetProperty(String targetProperty) {
      this.targetProperty = targetProperty;
  }

  public String getTargetField() {
      return targetField;
  }

  public void setTargetField(String targetField) {
      this.targetField = targetField;
  }

  public boolean isPrimary() {
      return isPrimary;
  }

  public void setPrimary(boolean isPrimary) {
      this.isPrimary = isPrimary;
  }

  public boolean isInvocation() {
      return isInvocation;
  }

  public void setInvocation(boolean isInvocation) {
      this.isInvocation = isInvocation;
  }

  public TypeType getType() {
      return type;
  }

  public void setType(TypeType type) {
      this.type = type;
  }

  public void setLiteralType(LiteralType literalType) {
    this.literalType = literalType;
  }

  /**
   * A context becomes a literal as soon as setLiteralType gives it a non-null literal type.
   */
  public boolean isLiteral() {
    return literalType != null;
  }

  public String getJessVar() {
      return jessVar;
  }

  /**
   * The name and its Java type are set together, so exprValue can build a Variable that carries
   * both.
   */
  public void setJessVar(String jessVar, Class javaType) {
      this.jessVar = jessVar;
      this.varJavaType = javaType;
  }

  /**
   * A literal wins over a variable, and a variable wins over a funcall. If none was set, a
   * FuncallValue is still built, with a null call and a null type.
   */
  public Value exprValue() throws RLException {
    if (literalType != null) {
      return literalValue();
    } else if (jessVar != null) {
      return new Variable(jessVar, varJavaType);
    } else {
      return new FuncallValue(call, callJavaType);
    }
  }

  /**
   * Tests the literal's kinds in the order int, string, double, long, boolean, and uses the first
   * one present. The declared primitive refines numbers: an int literal 65 with primitive CHAR
   * becomes CharValue(65) instead of IntValue(65), and a double with primitive FLOAT becomes a
   * FloatValue. If no kind is present, a NULL primitive or any class name yields Funcall.NULL, and
   * anything else fails.
   */
  public Value literalValue() throws RLException {
    //primitive type or null string
    Object typeObject = null;
    Primitive primitive = null;
    String className = null;
    // When no type was set, primitive and className stay null, so only the plain IntValue and
    // DoubleValue branches and the final exception can apply.
    if (type != null) {
      primitive = type.getPrimitive();
      className = type.getClassName();
    }

    LiteralType.Int int_;
    if ((int_ = literalType.getInt()) != null) {
      int value = int_.getValue();
      if (primitive == Primitive.CHAR)
        return new CharValue(value);
      else 
        return new IntValue(value);

    } else {
      //perhaps String
      String string;
      if ((string = literalType.getString()) != null) {
        return valueFactory.getStringValue(string);
      } else {
        LiteralType.Double double_;
        if ((double_ = literalType.getDouble()) != null) {
          double value = double_.getValue();
          if (primitive == Primitive.FLOAT)
            return new FloatValue(value);
          else 
            return new DoubleValue(value);

        } else {
          LiteralType.Long long_;
          if ((long_ = literalType.getLong()) != null) {
            return new LongValue(long_.getValue());

          } else {
            LiteralType.Boolean boolean_;
            if ((boolean_ = literalType.getBoolean()) != null) {
              return BooleanValue.valueOf(boolean_.isValue());
              
            } else if ((primitive != null) && (primitive == Primitive.NULL)) {
              //null
              return Funcall.NULL;
            } else if (className != null) {
              //null string
              return Funcall.NULL;
            } else {
              // This is an unchecked RuntimeException, so it escapes outside the declared
              // RLException.
              throw new RuntimeException("Unhandled literal");
            }
          }
        }
      }
    }
  }

  // Java Expression:
  public void setJavaClass(String javaClass) {
    this.javaClass = javaClass;
  }

  public String getJavaClass() {
    return javaClass;
  }


  /**
   * The first funcall becomes the root call and keeps its Java type. Each later call is wrapped in
   * a FuncallValue and added to the root through add, so the order of the calls fixes the order of
   * what the root holds.
   */
  public void addFuncall(Funcall call, Class javaType) throws RLException {
    if (this.call == null) {
      this.call = call;
      this.callJavaType = javaType;
    } else {
      this.call.add (new FuncallValue(call, javaType));
    }
  }

  public Funcall getFuncall() {
    return this.call;
  }


  // Misc
  public void addFragment(Value fragment) {
    // Fragments keep insertion order. getFragment indexes that order and throws
    // IndexOutOfBoundsException for an index outside 0 to fragmentCount()-1.
    fragments.add(fragment);
  }

  public int fragmentCount() {
    return fragments.size();
  }

  public Value getFragment(int index) {
    return (Value)fragments.get(index);
  }

}
