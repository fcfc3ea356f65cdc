/*
 * Type-checks rule-language expression trees held in XML binding objects. It resolves names
 * against a Scope, sets a TypeType on each node and inserts cast nodes where a conversion needs
 * one. expr dispatches on whichever operator slot of an ExprType is set and recurses into the
 * operands; most operators first collect operand types, pick one common type, then convert every
 * operand to it. Increments, compound assignments, fact paths and getter or setter calls are
 * rewritten into simpler nodes before being checked. In a rule condition, patterns and aggregates
 * declare local variables, and FoldInfo numbering lets boolean tests in an && chain be moved next
 * to the pattern they use. The shared state is the xf field, repointed at each node's position,
 * the isAggregate and patternsSeen flags, and scope push/pop pairs that must stay balanced.
 */
package oracle.rules.rl.analyze;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import oracle.rules.rl.common.ClassSymbol;
import oracle.rules.rl.common.FunctionSymbol;
import oracle.rules.rl.common.QNameHelper;
import oracle.rules.rl.common.VariableSymbol;
import oracle.rules.rl.exceptions.ContextException;
import oracle.rules.rl.exceptions.ExceptionFactory;
import oracle.rules.rl.exceptions.InvocationException;
import oracle.rules.rl.exceptions.MultipleDefinitionException;
import oracle.rules.rl.exceptions.TypeCheckException;
import oracle.rules.rl.exceptions.UndefinedException;
import oracle.rules.rl.xml.AggregateFunctionType;
import oracle.rules.rl.xml.AggregateSpecType;
import oracle.rules.rl.xml.AggregateType;
import oracle.rules.rl.xml.Arguments;
import oracle.rules.rl.xml.AssignOp;
import oracle.rules.rl.xml.AssignType;
import oracle.rules.rl.xml.AssociationType;
import oracle.rules.rl.xml.BinPlusOp;
import oracle.rules.rl.xml.BinaryOp;
import oracle.rules.rl.xml.ClassDefType;
import oracle.rules.rl.xml.CompareOp;
import oracle.rules.rl.xml.CompareType;
import oracle.rules.rl.xml.ExprType;
import oracle.rules.rl.xml.FactClassType;
import oracle.rules.rl.xml.FactPathType;
import oracle.rules.rl.xml.FunctionType;
import oracle.rules.rl.xml.GlobalDclType;
import oracle.rules.rl.xml.IncrDecrOp;
import oracle.rules.rl.xml.IncrDecrType;
import oracle.rules.rl.xml.InstanceOfType;
import oracle.rules.rl.xml.LiteralType;
import oracle.rules.rl.xml.NewType;
import oracle.rules.rl.xml.ParameterType;
import oracle.rules.rl.xml.PatternType;
import oracle.rules.rl.xml.PrimaryExprType;
import oracle.rules.rl.xml.Primitive;
import oracle.rules.rl.xml.RLFactory;
import oracle.rules.rl.xml.ReferencesType;
import oracle.rules.rl.xml.ReversesType;
import oracle.rules.rl.xml.ShadowType;
import oracle.rules.rl.xml.TernaryOp;
import oracle.rules.rl.xml.TypeType;
import oracle.rules.rl.xml.UnaryOp;
import oracle.rules.rl.xml.VarType;

/**
 * One instance checks expressions for one Scope. isCondition, fixed at construction, chooses
 * condition rules (patterns, exists and aggregates allowed; assignment, ++/-- and non-final
 * variables refused) or action rules (the reverse).
 */
class Expr {

  private Scope scope;
  /**
   * Fixed for the instance's lifetime. expr, and, primary and the pattern and aggregate checks all
   * branch on it.
   */
  private boolean isCondition;
  /**
   * True while aggregate() checks its pattern and function. It makes pattern() count patterns and
   * makes and() refuse to move a test that references no pattern.
   */
  private boolean isAggregate;
  /**
   * Reset to 0 by each aggregate(). A second pattern inside one aggregate raises an aggregate
   * pattern count error.
   */
  private int patternsSeen;
  private RLFactory factory;
  private TypeHelper typer;
  /**
   * Told about every fact class a pattern, aggregate, assert or retract uses (container.fact), and
   * about names that fail to resolve (setNeedDef).
   */
  private RulesetAnalyzer container;
  /**
   * Empty argument list, used to look up a no-argument constructor when new sets attributes
   * instead of passing arguments.
   */
  private static TypeType[] NO_ARGS = new TypeType[0];
  /**
   * Member lookup falls back to this class's members when the prefix class has no member of that
   * name.
   */
  private static final String OBJECT_NAME = Object.class.getName();
  /**
   * Repeatedly replaced by a child factory holding the line and column of the node being checked,
   * so errors point at that node. It is not restored when a check returns.
   */
  private ExceptionFactory xf;
  private static final boolean DEBUG = false;

  /**
   * Per-primary record of the lowest pattern or aggregate number the primary references: -2 means
   * none yet, -1 means one from another fold level. It also holds the shadow type of the first
   * shadowed attribute reached and the number of suffixes that follow that attribute.
   */
  private class PatternRef {
    private int lowPattern = -2;
    ShadowType shadowType;
    int derefCount;
    boolean hasPattern() { return lowPattern != -2; }
    void updateLow() { if (isCondition) scope.getFoldInfo(true).updateLow(lowPattern); }
    /**
     * In a condition, the current fold level's FoldInfo is told the pattern number, or -1 when the
     * pattern belongs to a different FoldInfo. Only the smallest number is kept: references to
     * patterns 3 and then 1 leave lowPattern at 1.
     */
    void updateHigh(Pattern pattern) {
      int pnum;
      if (isCondition) {
        FoldInfo foldInfo = scope.getFoldInfo(true);
        pnum = foldInfo == pattern.foldInfo ? pattern.patternNum : -1;
        foldInfo.updateHigh(pnum);
      } else pnum = pattern.patternNum;
      if (! hasPattern() || pnum < lowPattern) lowPattern = pnum;
    }
    /**
     * Same as the pattern overload. Aggregates share the numbering field, so a reference to either
     * kind lowers the same minimum.
     */
    void updateHigh(Aggregate aggr) {
      int anum;
      if (isCondition) {
        FoldInfo foldInfo = scope.getFoldInfo(true);
        anum = foldInfo == aggr.foldInfo ? aggr.aggregateNum : -1;
        foldInfo.updateHigh(anum);
      } else anum = aggr.aggregateNum;
      if (! hasPattern() || anum < lowPattern) lowPattern = anum;
    }
  }

  /**
   * xf is wrapped in a new factory, so the per-node reassignments of this.xf never change the
   * caller's factory object.
   */
  Expr(Scope scope, boolean isCondition, RulesetAnalyzer container, ExceptionFactory xf) {
    this.scope = scope;
    this.factory = this.scope.getFactory();
    this.isCondition = isCondition;
    typer = new TypeHelper(this.scope);
    this.container = container;
    this.xf = new ExceptionFactory(xf);
  }

  /**
   * Treats null and empty lists as unset and any other non-null value as set. The bindings leave
   * unused alternatives null or empty, so this picks out the slot that is in use.
   */
  private static boolean isSet(Object obj) {
    if (obj == null) return false;
    if (obj instanceof List) return ! ((List)obj).isEmpty();
    return true;
  }

  /**
   * Returns the first operand type, in operand order, that is the given primitive, or null when
   * none is.
   */
  private static TypeType getType(TypeType[] types, Primitive ptype) {
    for (int i = 0; i < types.length; i++)
      if (TypeFactory.isA(types[i],ptype)) return types[i];
    return null;
  }

  private static TypeType getBoolean(TypeType[] types) {
    return getType(types,Primitive.BOOLEAN);
  }

  private static TypeType getResultset(TypeType[] types) {
    return getType(types,Primitive.RESULTSET);
  }

  /**
   * First string-typed operand, used for comparisons and concatenation. Null when there is none.
   */
  private static TypeType getString(TypeType[] types) {
    for (int i = 0; i < types.length; i++)
      if (TypeFactory.isString(types[i])) return types[i];
    return null;
  }

  /**
   * Keeps the first object type, then returns it as soon as a later object type is totally
   * comparable to it. With fewer than two object operands, or none comparable, the result is null.
   */
  private TypeType getComparable(TypeType[] types) {
    TypeType type = null;
    for (int i = 0; i < types.length; i++) {
      if (TypeFactory.isObject(types[i])) {
        if (type == null) type = types[i];
        else {
          if (typer.isTotallyComparableTo(types[i],type)) return type;
        }
      }
    }
    return null;
  }

  /**
   * Walks the numeric operands and replaces the candidate only when the later type is assignable
   * from it. The candidate therefore moves toward the wider type: int then long yields long. Null
   * when no operand is numeric.
   */
  private TypeType getNumeric(TypeType[] types) {
    TypeType type = null;
    for (int i = 0; i < types.length; i++)
      if (TypeFactory.isNumeric(types[i]) &&
          (type == null || typer.isAssignableFrom(types[i], type))) type = types[i];
    return type;
  }

  /**
   * Same walk for object types: a later type that is assignable from the current one (a supertype)
   * replaces it.
   */
  private TypeType getObject(TypeType[] types) {
    TypeType type = null;
    for (int i = 0; i < types.length; i++)
      if (TypeFactory.isObject(types[i]) &&
          (type == null || typer.isAssignableFrom(types[i], type))) type = types[i];
    return type;
  }

  /**
   * Among types TypeFactory.isNull accepts, keeps the first, but a later type that
   * TypeHelper.isNull accepts replaces it.
   */
  private TypeType getNull(TypeType[] types) {
    TypeType type = null;
    for (int i = 0; i < types.length; i++)
      if (TypeFactory.isNull(types[i])) {
        if (type == null || TypeHelper.isNull(types[i])) type = types[i];
      }
    return type;
  }

  /**
   * Top-level entry: no pattern reference is tracked for the expression as a whole.
   */
  ExprType expr(ExprType expr) throws TypeCheckException {
    return expr(expr,null);
  }

  /**
   * Checks one node and returns the node that should stand in its place. That may be the same
   * node, the literal inside a folded cast or negation, or a re-checked rewrite. Callers must
   * store the returned node back into the parent. The first set slot, in the order below, decides
   * the branch.
   */
  private ExprType expr(ExprType expr, PatternRef pref) throws TypeCheckException {
    TypeType type = null;
    // This node's position goes into both the local and the field, so errors from nested helpers
    // report at least this position.
    ExceptionFactory xf = this.xf = new ExceptionFactory(this.xf,expr.getLine(),expr.getColumn());
    // A fact path is replaced by an && of patterns and join tests, which the And branch below then
    // checks.
    if (isSet(expr.getFactPath())) {
      expr = processFactPath(expr);
    }
    if (isSet(expr.getPrimary()))
      type = primary(expr.getPrimary(),false,pref);
    else if (isSet(expr.getCast())) {
      // cast returns a node rather than a type, because a cast of a literal is folded into the
      // literal node, which replaces the whole expression.
      expr = cast(expr,pref,xf);
    } else if (isSet(expr.getAdd())) {
      type = add(expr,xf);
    } else if (isSet(expr.getAnd())) {
      type = and(expr.getAnd(),xf);
    } else if (isSet(expr.getOr())) {
      // Nested || nodes are merged into one operand list. In a condition each operand is checked
      // in its own scope, so variables bound in one alternative are not visible in another.
      flattenOr(expr.getOr());
      BinPlusOp op = expr.getOr();
      TypeType[] types = binPlusOp(op, isCondition);
      // A fact set wins over boolean, so a || mixing a pattern and a test has type resultset, and
      // the boolean operands are wrapped when converted.
      type = getResultset(types);
      if (type == null) type = getBoolean(types);
      if (type == null) throw xf.createBooleanOrFactSetOperationException("||");
      binPlusOp(op,type);
    } else if (isSet(expr.getAssign())) {
      if (isCondition) throw xf.createInConditionContextException("=");
      type = assign(expr.getAssign(), xf);
    } else if (isSet(expr.getCompare())) {
      type = compare(expr.getCompare(),xf);
    } else if (isSet(expr.getConditional())) {
      type = conditional(expr.getConditional(),pref);
    } else if (isSet(expr.getDiv())) {
      // Division uses the widest numeric operand type, and each operand is converted to it.
      BinaryOp op = expr.getDiv();
      type = getNumeric(binaryOp(op));
      if (type == null) throw xf.createNumericOperationException("/");
      binaryOp(op,type);
    } else if (isSet(expr.getMult())) {
      BinPlusOp op = expr.getMult();
      type = getNumeric(binPlusOp(op,false));
      if (type == null) throw xf.createNumericOperationException("*");
      binPlusOp(op,type);
    } else if (isSet(expr.getExists())) {
      // exists is checked in its own scope, so the patterns under it bind nothing visible after
      // it.
      if (! isCondition) throw xf.createNotInConditionContextException("exists");
      scope.push();
      try {
        // if exists returns a boolean, wrap it into TypeType resultset
        // to acknowledge the existence of the facts
        type = unaryOp(expr.getExists());
        if (TypeFactory.isBoolean(type)) {
          type = factory.createTypeType();
          type.setPrimitive(Primitive.RESULTSET);
        }
        if (! TypeFactory.isResultset(type))
          throw xf.createExistsOperationException();
        unaryOp(expr.getExists(),type);
      } finally { scope.pop(); }
    } else if (isSet(expr.getIncrDecr())) {
      // ++ and -- are rewritten as x += 1 or x -= 1. Prefix forms are that assignment, whose value
      // is the new value. Postfix forms undo the step on the result: x++ becomes (x += 1) - 1, so
      // with x at 5 the expression yields 5 and leaves x at 6. x-- becomes (x -= 1) + 1.
      if (isCondition) throw xf.createInConditionContextException("++, --");
      // Transform to assign
      AssignType assign = incrDecr2Assign(expr.getIncrDecr());
      IncrDecrOp op = expr.getIncrDecr().getOp();
      // Clearing the slot keeps the recursive expr call below from taking this branch again.
      expr.setIncrDecr(null);
      if (op == IncrDecrOp.PRE_INCR || op == IncrDecrOp.PRE_DECR) {
        expr.setAssign(assign);
      } else {
        // This is the literal 1 node built by incrDecr2Assign. It becomes the second operand of
        // the outer subtraction or addition, and is also the operand assign() pairs with the
        // target.
        ExprType target = assign.getSource();
        ExprType newExpr = factory.createExprType();
        newExpr.setLine(expr.getLine());
        newExpr.setColumn(expr.getColumn());
        newExpr.setAssign(assign);
        if (op == IncrDecrOp.POST_INCR) {
          BinaryOp sub = factory.createBinaryOp();
          sub.getOperand().add(newExpr);
          sub.getOperand().add(target);
          expr.setSub(sub);
        } else {
          BinPlusOp add = factory.createBinPlusOp();
          add.getOperand().add(newExpr);
          add.getOperand().add(target);
          expr.setAdd(add);
        }
      }
      // Re-dispatches on the rewritten node, which now has its assign, sub or add slot set.
      expr = expr(expr);
    } else if (isSet(expr.getInstanceOf())) {
      // Both the tested expression and the named type must be object types. The result is boolean.
      InstanceOfType instanceOf = expr.getInstanceOf();
      ExprType instanceExpr = expr(instanceOf.getInstance());
      instanceOf.setInstance(instanceExpr);
      type(instanceOf.getType());
      boolean instance = TypeFactory.isObject(instanceOf.getType())
        && TypeFactory.isObject(instanceExpr.getType());
      if (! instance)
        throw xf.createInstanceofOperationException();
      type = typer.booleanType();
    } else if (isSet(expr.getNeg())) {
      type = unaryOp(expr.getNeg());
      if (! TypeFactory.isNumeric(type)) throw xf.createNumericOperationException("-");
      // When the operand is a bare literal, the negation is folded into it and the Neg wrapper is
      // dropped. For int or smaller the type is recomputed from the negated value, because a
      // literal's type follows its value.
      LiteralType lt = unaryLiteral(expr.getNeg());
      if (lt != null) {
        if (TypeFactory.isIntOrLess(type)) {
          int neg = -lt.getInt().getValue();
          lt.getInt().setValue(neg);
          type = typer.intType(neg);
        } else if (TypeFactory.isLong(type)) {
          lt.getLong().setValue(-lt.getLong().getValue());
        } else {
          lt.getDouble().setValue(-lt.getDouble().getValue());
        }
        expr = unaryLiteral(expr.getNeg(),type);
      } else {
        unaryOp(expr.getNeg(),type);
      }
    } else if (isSet(expr.getNot())) {
      // In a condition, ! gets its own scope, so patterns under the negation bind no variables
      // outside it.
      if (isCondition) scope.push();
      try {
        type = unaryOp(expr.getNot());
        if (! (TypeFactory.isResultset(type) ||
               TypeFactory.isBoolean(type)))
          throw xf.createBooleanOrFactSetOperationException("!");
        unaryOp(expr.getNot(),type);
      } finally {
        if (isCondition) scope.pop();
      }
    } else if (isSet(expr.getPattern())) {
      type = pattern(expr.getPattern(),xf);
    } else if (isSet(expr.getAggregate())) {
      type = aggregate(expr.getAggregate(),xf);
    } else if (isSet(expr.getPow())) {
      type = getNumeric(binaryOp(expr.getPow()));
      if (type == null) throw xf.createNumericOperationException("**");
      binaryOp(expr.getPow(), type);
    } else if (isSet(expr.getRem())) {
      // The widest numeric type is checked first, then narrowed to integral types, so 7 % 2.0 is
      // refused.
      type = getNumeric(binaryOp(expr.getRem()));
      // integral operands only (the engines have a long remainder); a float or double is refused
      if (type == null || !(TypeFactory.isIntOrLess(type) || TypeFactory.isLong(type))) throw xf.createIntOperationException("%");
      binaryOp(expr.getRem(),type);
    } else if (isSet(expr.getSub())) {
      type = getNumeric(binaryOp(expr.getSub()));
      if (type == null) throw xf.createNumericOperationException("-");
      binaryOp(expr.getSub(),type);
    }
    // Branches that replace expr (cast, ++/--) or fold a literal have already typed the returned
    // node, so type stays null there.
    if (type != null) expr.setType(type);
    return expr;
  }

  /**
   * If any operand is a string, + is concatenation and the result is that string type; the
   * operands are not converted. Operands before the first string are evaluated left to right as
   * numbers. When there are at least two of them, they are moved into a nested numeric add that
   * becomes operand 0: 1 + 2 + "a" becomes (1 + 2) + "a", giving "3a". A single leading operand is
   * left alone.
   */
  private TypeType add(ExprType expr, ExceptionFactory xf) throws TypeCheckException {
    BinPlusOp op = expr.getAdd();
    TypeType[] types = binPlusOp(op,false);
    TypeType type;
    for (int i = 0; i < types.length; i++) {
      if (TypeFactory.isString(types[i])) {
        type = types[i];
        if (i > 1) {
          // Reduce earlier subexpressions to single opereand of add
          // for type checking at runtime typecheck of add needs
          // to match front to back
          TypeType[] pretypes = new TypeType[i];
          BinPlusOp pre = factory.createBinPlusOp();
          ExprType pexpr = factory.createExprType();
          pexpr.setAdd(pre);
          pexpr.setLine(expr.getLine());
          pexpr.setColumn(expr.getColumn());
          // Removes the first i operands in order into the nested add. pretypes is filled from the
          // end, but each type lands at the index of its operand.
          while (i-- > 0) {
            pre.getOperand().add(op.getOperand().remove(0));
            pretypes[i] = types[i];
          }
          TypeType ptype = getNumeric(pretypes);
          if (ptype == null) throw xf.createAddOperationException();
          op.getOperand().add(0,pexpr);
          binPlusOp(pre,ptype);
          pexpr.setType(ptype);
        }
        return type;
      }
    }
    // Without a string this is numeric addition at the widest numeric operand type.
    type = getNumeric(types);
    if (type == null) throw xf.createAddOperationException();
    binPlusOp(op,type);
    return type;
  }

  private static void debug(String text) {
    System.out.println(text);
  }

  /**
   * Outside a condition every operand must be boolean. In a condition, operands are fact sets
   * (patterns, aggregates, exists) or boolean tests, and one fact set makes the whole && a fact
   * set. A test placed after a fact set is moved to sit right after the highest-numbered pattern
   * of this fold that it references, or in front of the first recorded pattern when it references
   * none. The pattern it follows has its fold count raised.
   */
  private TypeType and(BinPlusOp op, ExceptionFactory xf) throws TypeCheckException {
    TypeType type = null;
    flattenAnd(op);
    if (isCondition) {
      List operand = op.getOperand();
      // prevPatPos maps a pattern number from foldInfo.getCurrentNum() to that pattern's current
      // index in the operand list. It is sized by operand count, because a fold cannot have more
      // patterns than operands.
      int[] prevPatPos = new int[operand.size()];
      FoldInfo foldInfo = scope.getFoldInfo(false);
      for (int i = 0; i < operand.size(); i++) {
        ExprType sub = expr((ExprType)operand.get(i));
        TypeType ctype = sub.getType();
        operand.set(i,sub);
        if (TypeFactory.isResultset(ctype)) {
          type = ctype;
          if (sub.getPattern() != null || sub.getAggregate() != null) {
            prevPatPos[foldInfo.getCurrentNum()] = i;
          }
          foldInfo.nextPos();
        } else if (TypeFactory.isBoolean(ctype)) {
          if (type == null) type = ctype;
          else if (TypeFactory.isResultset(type)) {
            // The test references no pattern of this fold, so it goes before the first recorded
            // pattern, and every recorded pattern index shifts up by one.
            if (foldInfo.getHighNum() < 0) {
              if (isAggregate) throw xf.createAggregateExpressionException();
              operand.remove(i);
              operand.add(prevPatPos[0],sub);
              for (int j = 0; j <= foldInfo.getCurrentNum(); j++) {
                prevPatPos[j] += 1;
              }
            } else {
              int pos = prevPatPos[foldInfo.getHighNum()];
              // The test is placed after its pattern and any tests already folded into it: pattern
              // at 2 with one folded test at 3 gives fold count 2, so the new test goes to 4.
              // Patterns numbered above it shift by one. After removing at i and inserting
              // earlier, index i+1 still holds the next unchecked operand.
              if (i > prevPatPos[foldInfo.getHighNum()] + 1) {
                operand.remove(i);
                operand.add(pos + incrFoldCount((ExprType)operand.get(pos)), sub);
                for (int j = foldInfo.getHighNum() + 1; j <= foldInfo.getCurrentNum(); j++) {
                  prevPatPos[j] += 1;
                }
              } else {
                // Already directly after its pattern, so only the fold count grows.
                incrFoldCount((ExprType)operand.get(pos));
              }
            }
            foldInfo.nextPos();
          }
        } else {
          throw xf.createBooleanOrFactSetOperationException("&&");
        }
      }
    } else
      type = getBoolean(binPlusOp(op,false));
    if (type == null) throw xf.createBooleanOrFactSetOperationException("&&");
    // Second pass: every operand is converted to the && type, so in a condition each boolean test
    // is wrapped in a cast to resultset.
    binPlusOp(op,type);
    return type;
  }

  /**
   * Raises and returns the fold count of a pattern or aggregate node. For any other node it
   * returns 0 and changes nothing. and() adds the result to the pattern's index to find the insert
   * position.
   */
  private static int incrFoldCount(ExprType expr) {
    int count;
    PatternType pat = expr.getPattern();
    if (pat != null) {
      pat.setFoldCount(count = pat.getFoldCount() + 1);
    } else {
      AggregateType aggr = expr.getAggregate();
      if (aggr != null) {
        aggr.setFoldCount(count = aggr.getFoldCount() + 1);
      } else {
        count = 0;
      }
    }
    return count;
  }

  /**
   * First pass of a unary operator: checks the operand, stores the checked node back and returns
   * its type.
   */
  private TypeType unaryOp(UnaryOp op) throws TypeCheckException {
    ExprType expr = expr(op.getOperand());
    op.setOperand(expr);
    return expr.getType();
  }

  /**
   * Non-null only when the operand is directly a literal primary. A parenthesised literal, held as
   * a nested expression, is not folded.
   */
  private LiteralType unaryLiteral(UnaryOp op) {
    ExprType expr = op.getOperand();
    if (expr.getPrimary() != null && expr.getPrimary().getLiteral() != null) {
      return expr.getPrimary().getLiteral();
    }
    return null;
  }

  /**
   * After folding, gives the literal both the final type and the returned node, so the caller
   * drops the unary wrapper.
   */
  private ExprType unaryLiteral(UnaryOp op, TypeType type) {
    ExprType expr = op.getOperand();
    expr.getPrimary().setType(type);
    expr.setType(type);
    return expr;
  }

  /**
   * Second pass: converts the operand to the chosen type, possibly wrapping it in a cast node.
   */
  private void unaryOp(UnaryOp op, TypeType type) throws TypeCheckException {
    ExprType expr = convert(op.getOperand(),type,false);
    op.setOperand(expr);
  }

  private TypeType[] binaryOp(BinaryOp op) throws TypeCheckException {
    return operands(op.getOperand(),false);
  }

  private void binaryOp(BinaryOp op, TypeType type) throws TypeCheckException {
    operands(op.getOperand(),type);
  }

  private TypeType[] binPlusOp(BinPlusOp op, boolean pushed) throws TypeCheckException {
    return operands(op.getOperand(),pushed);
  }

  private void binPlusOp(BinPlusOp op, TypeType type) throws TypeCheckException {
    operands(op.getOperand(),type);
  }

  /**
   * First pass over a list of operands, storing each checked node back. With pushed set, each
   * operand gets its own scope, as the operands of || in a condition do.
   */
  private TypeType[] operands(List operands, boolean pushed) throws TypeCheckException {
    TypeType[] types = new TypeType[operands.size()];
    for (int i = 0; i < operands.size(); i++) {
      if (pushed) scope.push();
      try {
        ExprType expr = expr((ExprType)operands.get(i));
        operands.set(i,expr);
        types[i] = expr.getType();
      } finally {
        if (pushed) scope.pop();
      }
    }
    return types;
  }

  /**
   * All operands share one PatternRef, so a pattern referenced in any branch of ?: lowers the same
   * minimum.
   */
  private TypeType[] operands(List operands, PatternRef pref) throws TypeCheckException {
    TypeType[] types = new TypeType[operands.size()];
    for (int i = 0; i < operands.size(); i++) {
      ExprType expr = expr((ExprType)operands.get(i),pref);
      operands.set(i,expr);
      types[i] = expr.getType();
    }
    return types;
  }

  /**
   * Second pass: converts every operand to the common type with comparison rules (assign false),
   * storing any wrapping cast node.
   */
  private void operands(List operands, TypeType type) throws TypeCheckException {
    for (int i = 0; i < operands.size(); i++) {
      ExprType expr = convert((ExprType)operands.get(i),type,false);
      operands.set(i,expr);
    }
  }

  /**
   * An unchecked node (type null) is checked first. An already checked one only moves xf to its
   * position. A cast node is added only when the type check below asks for one.
   */
  ExprType convert(ExprType expr, TypeType ptype, boolean assign) throws TypeCheckException {
    if (expr.getType() == null) {
      expr = expr(expr);
    } else {
      xf = new ExceptionFactory(xf,expr.getLine(),expr.getColumn());
    }
    TypeType ctype = expr.getType();
    if (convert(ctype,ptype,assign)) {
      expr = castTo(expr,ptype);
    }
    return expr;
  }

  /**
   * Equal types need no wrapper, and a null-typed node is simply retyped. Any other difference
   * gets a new widening (non-narrow) Cast node, whose position is xf's current position.
   */
  private ExprType castTo(ExprType expr, TypeType target) {
    TypeType ctype = expr.getType();
    if (typer.equals(ctype,target)) {
      return expr;
    }
    if (TypeHelper.isNull(ctype)) {
      expr.setType(target);
      return expr;
    }
    ExprType.Cast cast = factory.createExprTypeCast();
    ExprType sub = factory.createExprType();
    sub.setType(target);
    sub.setLine(xf.getLine());
    sub.setColumn(xf.getColumn());
    sub.setCast(cast);
    cast.setOperand(expr);
    cast.setNarrow(false);
    return sub;
  }

  /**
   * Used for pattern attribute values, where no cast node can be inserted. A conversion that would
   * need one, such as from the null type, is reported as an error.
   */
  private void convert(PrimaryExprType expr, TypeType ptype, boolean assign)
  throws TypeCheckException {
    if (convert(expr.getType(),ptype,assign))
      throw xf.createConversionException(TypeFactory.name(expr.getType()),TypeFactory.name(ptype));
  }

  /**
   * Throws unless the target is assignable from the source (assign) or comparable to it
   * (otherwise). Returns true only when a cast node is required: the target is a resultset and the
   * source is not, or the source has the null type. For other cases the node stays as it is.
   */
  private boolean convert(TypeType ctype, TypeType ptype, boolean assign)
  throws TypeCheckException {
    if ((assign && ! typer.isAssignableFrom(ptype,ctype)) ||
        (! assign && ! typer.isComparableTo(ptype,ctype))) {
      throw xf.createConversionException(TypeFactory.name(ctype),TypeFactory.name(ptype));
    }
    return (TypeHelper.isResultset(ptype) && ! TypeHelper.isResultset(ctype)) ||
      TypeHelper.isNull(ctype);
  }

  /**
   * Unlike convert, this requires assignability and always passes through castTo, so any type
   * difference gets an explicit widening cast. Used for function and constructor arguments and
   * attribute initialisers.
   */
  ExprType convertExact(ExprType expr, TypeType ptype) throws TypeCheckException {
    if (expr.getType() == null) {
      expr = expr(expr);
    } else {
      xf = new ExceptionFactory(xf,expr.getLine(),expr.getColumn());
    }
    TypeType ctype = expr.getType();
    if (! typer.isAssignableFrom(ptype,ctype))
      throw xf.createConversionException(TypeFactory.name(ctype),TypeFactory.name(ptype));
    return castTo(expr,ptype);
  }

  /**
   * Compound assignment is rewritten first: x -= 2 becomes x = x - 2. The same target primary node
   * serves as the first operand of the new source and as the target. The op is then reset to NONE,
   * so checking the node again does not rewrite it twice.
   */
  TypeType assign(AssignType assign, ExceptionFactory xf) throws TypeCheckException {
    AssignOp op = assign.getOp();
    if (op != AssignOp.NONE) {
      ExprType subExpr = factory.createExprType();
      subExpr.setLine(assign.getTarget().getLine());
      subExpr.setColumn(assign.getTarget().getColumn());
      BinPlusOp addOp = null;
      BinaryOp binOp = null;
      if (op == AssignOp.ADD) {
        addOp = factory.createBinPlusOp();
        subExpr.setAdd(addOp);
      } else if (op == AssignOp.DIV) {
        binOp = factory.createBinaryOp();
        subExpr.setDiv(binOp);
      } else if (op == AssignOp.MULT) {
        addOp = factory.createBinPlusOp();
        subExpr.setMult(addOp);
      } else if (op == AssignOp.REM) {
        binOp = factory.createBinaryOp();
        subExpr.setRem(binOp);
      } else if (op == AssignOp.SUB) {
        binOp = factory.createBinaryOp();
        subExpr.setSub(binOp);
      }
      ExprType source = factory.createExprType();
      source.setPrimary(assign.getTarget());
      source.setLine(assign.getTarget().getLine());
      source.setColumn(assign.getTarget().getColumn());
      List operands = binOp != null ? binOp.getOperand() : addOp.getOperand();
      operands.add(source);
      operands.add(assign.getSource());
      assign.setSource(subExpr);
      assign.setOp(AssignOp.NONE);
    }
    // The source is checked before the target. The target must end writable: primary clears
    // readonly only for a subscript or a non-final variable or attribute.
    ExprType expr = expr(assign.getSource());
    assign.setSource(expr);
    TypeType target = primary(assign.getTarget(),false,null);
    if (assign.getTarget().isReadonly()) throw xf.createAssignmentException();
    // The source is converted with assignment rules to the target's type, and the target's type is
    // the value of the assignment.
    assign.setSource(convert(assign.getSource(),target,true));
    return target;
  }

  /**
   * Checks the head of a primary (parenthesised expression, literal, new or name), then walks its
   * suffixes left to right. readonly starts true and is cleared only by a subscript or a writable
   * variable or attribute, so it tells assign whether the chain can be a target. pushScope carries
   * the static-access flag into qname and memberType; a name that resolves to a class sets it for
   * the first member.
   */
  TypeType primary(PrimaryExprType expr, boolean nonNull, PatternRef ref) throws TypeCheckException {
    TypeType type = null;
    ExceptionFactory xf = this.xf = new ExceptionFactory(this.xf,expr.getLine(),expr.getColumn());
    ListIterator<PrimaryExprType.Suffix> iter = expr.getSuffix().listIterator();
    BooleanHolder pushScope = new BooleanHolder();
    pushScope.value = nonNull;
    BooleanHolder finalHolder = new BooleanHolder();
    finalHolder.value = true;
    // A fresh reference when the caller tracks none, so suffix walking can always record shadow
    // and dereference data.
    if (ref == null) ref = new PatternRef();
    expr.setReadonly(true);
    if (isSet(expr.getExpr())) {
      ExprType subExpr = expr(expr.getExpr(),ref);
      expr.setExpr(subExpr);
      type = subExpr.getType();
      // A parenthesised expression counts as a fact when anything inside it referenced a pattern
      // or aggregate.
      expr.setFact(ref.hasPattern());
    } else if (isSet(expr.getLiteral())) {
      // String literals take the string type. Other literals keep the type set when they were
      // built or folded.
      if (isSet(expr.getLiteral().getString())) type = typer.stringType();
      else type = expr.getType();
    } else if (isSet(expr.getNew())) {
      type = checkNew(expr);
    } else if (isSet(expr.getQname())) {
      type = qname(expr,iter,pushScope,ref,finalHolder);
    }
    // In a condition, every variable a name resolves to must be final. qnameVariable clears
    // finalHolder for locals and non-final globals.
    if (isCondition && ! finalHolder.value)
      throw xf.createInConditionContextException("non-final variable");
    while (iter.hasNext()) {
      PrimaryExprType.Suffix suffix = iter.next();
      // Counts the suffixes that follow the first shadowed attribute reached.
      if (ref.shadowType != null) ref.derefCount += 1;
      if (isSet(suffix.getArgs())) {
        // qname and memberType consume a call suffix together with the name before it, so a call
        // suffix met here is reported as an internal type-check error.
        throw xf.createInternalTypeCheckException(TypeHelper.name(type));
      } else if (isSet(suffix.getMember())) {
        PrimaryExprType.Suffix.Member member = suffix.getMember();
        TypeType ptype = type;
        type = memberType(type,member,iter,expr,pushScope.value,ref);
        member.setPrefixType(ptype);
      } else if (isSet(suffix.getSubscript())) {
        // The prefix must be an array and the index int or smaller. The result is the element
        // type, and an array element is writable.
        if (! type.isArray()) throw xf.createSubscriptTargetException();
        PrimaryExprType.Suffix.Subscript subscript = suffix.getSubscript();
        ExprType index = expr(subscript.getIndex());
        subscript.setIndex(index);
        if (! TypeFactory.isIntOrLess(index.getType()))
          throw xf.createSubscriptTypeException();
        subscript.setPrefixType(type);
        expr.setReadonly(false);
        type = typer.arrayBaseType(type);
      }
      // Only the first suffix after a class name is a static access; later ones are instance
      // accesses.
      pushScope.value = false;
    }
    expr.setType(type);
    return type;
  }

  /**
   * Arrays: the length is converted to int and each initialiser to the element type. For a class,
   * an argument list is allowed only when empty for classes with a definition; a Java class needs
   * a constructor matching the argument types whose type equals the class. Attribute-style
   * creation needs a no-argument constructor for Java classes and public or same-ruleset,
   * non-final attributes.
   */
  private TypeType checkNew(PrimaryExprType expr) throws TypeCheckException {
    ExceptionFactory xf = this.xf;
    NewType newType = expr.getNew();
    TypeType type = newType.getType();
    type(type);
    if (type.isArray()) {
      TypeType subtype = typer.arrayBaseType(type);
      NewType.Array array = newType.getArray();
      ExprType dimExpr = array.getLength();
      List initExprs = array.getElement();
      if (dimExpr != null) array.setLength(convert(dimExpr,typer.intType(),true));
      for (int i = 0; i < initExprs.size(); i++) {
        ExprType initExpr = (ExprType)initExprs.get(i);
        initExpr = expr(initExpr);
        initExpr = convert(initExpr,subtype,true);
        initExprs.set(i,initExpr);
      }
    } else {
      QNameHelper helper = new QNameHelper(type.getClassName());
      ClassSymbol symbol = scope.getClass(helper,true,xf);
      type.setClassName(helper.getQName());
      ClassDefType classDef = symbol.getClassDef();
      Arguments args;
      NewType.Attributes attrs;
      if (isSet(args = newType.getArgs())) {
        if (classDef != null) {
          if (isSet(args.getArg())) {
            throw xf.createConstructorException(type.getClassName());
          }
        } else {
          type.setJavaClass(true);
          // Arguments are checked first, and their types then select the constructor overload.
          TypeType[] argTypes = argTypes(args,new ArrayList<PatternRef>());
          ClassType cttype = ClassSymbolHelper.getClassType(symbol);
          ClassType.Member constructor =
            cttype.member(cttype.name(),argTypes,typer,false,xf);
          if (constructor == null || ! typer.equals(type,constructor.getType())) {
            throw xf.createConstructorException(type.getClassName());
          }
          // Records the class and the matched formal types on the argument list, then converts
          // each argument exactly to its formal type.
          setJavaMethod(args,type.getClassName(),constructor);
          arguments(argTypes,args);
        }
      } else if (isSet(attrs = newType.getAttributes())) {
        if (classDef == null) {
          ClassType cttype = ClassSymbolHelper.getClassType(symbol);
          TypeType ctype = null;
          try {
            ClassType.Member writer =
              cttype.member(cttype.name(),NO_ARGS,typer,false,xf);
            if (writer != null) ctype = writer.getType();
          } catch (InvocationException xc) {
          }
          if (ctype == null || ! typer.equals(type,ctype)) {
            throw xf.createConstructorException(type.getClassName());
          }
        }
        for (NewType.Attributes.AttributeValue av : attrs.getAttributeValue()) {
          ClassDefType.Attribute attr = typer.attributeType(symbol,av.getAttribute(),xf);
          if (attr == null)
            throw xf.createMemberException(type.getClassName(),av.getAttribute());
          if (attr.isPublic() || scope.hasRuleset(symbol.getRuleset())) {
            // Attribute values are assigned at creation, so final attributes are refused just as
            // in an assignment.
            if (attr.isFinal()) throw xf.createAssignmentException();
            av.setAttribute(attr.getName());
            // The attribute name is replaced by the resolved one, and the value is checked and
            // then converted exactly to the attribute type.
            av.setExpr(convertExact(expr(av.getExpr()),attr.getType()));
          } else {
            throw xf.createPublicMemberException(type.getClassName(),av.getAttribute());
          }
        }
      }
    }
    return type;
  }

  /**
   * The target type comes from the node's own type slot. A widening cast of a literal converts the
   * stored value and returns the literal in place of the cast: (long) 3 stores a long 3, and
   * (double) 3 stores a double 3.0. A narrowing cast, which is a downcast or any numeric pair, is
   * kept and marked narrow. Anything else is a conversion error.
   */
  private ExprType cast(ExprType expr, PatternRef ref, ExceptionFactory xf)
  throws TypeCheckException {
    ExprType.Cast cast = expr.getCast();
    ExprType sub = expr(cast.getOperand(),ref);
    cast.setOperand(sub);
    TypeType ctype = sub.getType();
    LiteralType lt = unaryLiteral(cast);
    TypeType ptype = expr.getType();
    type(ptype);
    if (typer.isAssignableFrom(ptype,ctype)) {
      if (lt != null) {
        if (TypeHelper.isDouble(ptype) || TypeHelper.isFloat(ptype)) {
          if (lt.getLong() != null) {
            LiteralType.Double dblVal = factory.createLiteralTypeDouble();
            // A long is rounded to float directly, not through a double.
            dblVal.setValue(TypeHelper.isFloat(ptype) ? (float) lt.getLong().getValue() : (double) lt.getLong().getValue());
            lt.setDouble(dblVal);
            lt.setLong(null);
          } else if (lt.getInt() != null) {
            LiteralType.Double dblVal = factory.createLiteralTypeDouble();
            dblVal.setValue(lt.getInt().getValue());
            lt.setDouble(dblVal);
            lt.setInt(null);
          }
        } else if (TypeHelper.isLong(ptype) && lt.getInt() != null) {
          LiteralType.Long longVal = factory.createLiteralTypeLong();
          longVal.setValue(lt.getInt().getValue());
          lt.setLong(longVal);
          lt.setInt(null);
        }
        expr = unaryLiteral(cast,ptype);
      }
    } else if (typer.isAssignableFrom(ctype,ptype) ||
               (TypeFactory.isNumeric(ctype) && TypeFactory.isNumeric(ptype))) {
      cast.setNarrow(true);
    } else {
      throw xf.createConversionException(TypeFactory.name(ctype),TypeFactory.name(ptype));
    }
    return expr;
  }

  /**
   * Consumes the next suffix only when it is a call's argument list. Otherwise it steps back and
   * returns null, leaving the iterator where it was.
   */
  private Arguments getArgs(ListIterator<PrimaryExprType.Suffix> suffixIter) {
    if (! suffixIter.hasNext()) return null;
    PrimaryExprType.Suffix suffix = suffixIter.next();
    if (! isSet(suffix.getArgs())) {
      suffixIter.previous();
      return null;
    }
    return suffix.getArgs();
  }

  /**
   * Peeks at the next suffix without moving the iterator.
   */
  private boolean isArgs(ListIterator<PrimaryExprType.Suffix> suffixIter) {
    if (! suffixIter.hasNext()) return false;
    PrimaryExprType.Suffix suffix = suffixIter.next();
    suffixIter.previous();
    return isSet(suffix.getArgs());
  }

  /**
   * The matched member fills the formal type list of the new JavaMethod record attached to the
   * call's arguments.
   */
  private void setJavaMethod(Arguments args, String className, ClassType.Member method) {
    Arguments.JavaMethod jm = factory.createArgumentsJavaMethod();
    jm.setClassName(className);
    method.setArgList(jm.getFormalTypes());
    args.setJavaMethod(jm);
  }

  /**
   * For rule-language functions: the argument count must equal the parameter count, and each
   * argument is converted exactly to its parameter type.
   */
  private void arguments(FunctionSymbol.Signature sign, Arguments args)
  throws TypeCheckException {
    List params = sign.getParameters();
    List argList = args.getArg();
    if (params.size() != argList.size()) throw xf.createArgCountInvocationException();
    for (int i = 0; i < params.size(); i++) {
      ParameterType param = (ParameterType)params.get(i);
      ExprType arg = (ExprType)argList.get(i);
      arg = convertExact(arg,param.getType());
      argList.set(i,arg);
    }
  }

  /**
   * The parameter types were used to match these same arguments, so there is one for each
   * argument.
   */
  private void arguments(TypeType[] params, Arguments args)
  throws TypeCheckException {
    List argList = args.getArg();
    for (int i = 0; i < argList.size(); i++) {
      ExprType arg = (ExprType)argList.get(i);
      arg = convertExact(arg,params[i]);
      argList.set(i,arg);
    }
  }

  /**
   * The comparison type is tried in this order: widest numeric. Then, for == and != only: boolean,
   * then the most general object type, replaced by a comparable one when found, then the null
   * type. Then string, then a comparable object type. "a" < "b" picks string; x == null with Foo x
   * picks Foo. All operands are converted to the chosen type and the result is boolean.
   */
  private TypeType compare(CompareType compare, ExceptionFactory xf) throws TypeCheckException {
    CompareOp op = compare.getOp();
    TypeType[] types = binaryOp(compare);
    TypeType type = getNumeric(types);
    if (type == null) {
      boolean equality = false;
      if (op == CompareOp.EQ || op == CompareOp.NEQ) {
        type = getBoolean(types);
        if (type == null) {
          TypeType objectType = getObject(types);
          if (objectType != null) {
            type = objectType;
            TypeType comparableType = getComparable(types);
            if (comparableType != null) type = comparableType;
          } else {
            type = getNull(types);
          }
        }
        equality = true;
      }
      if (type == null) type = getString(types);
      if (type == null) type = getComparable(types);
      if (type == null) {
        String opText = "unknown";
        if (op == CompareOp.EQ) opText = "==";
        else if (op == CompareOp.NEQ) opText = "!=";
        else if (op == CompareOp.LT) opText = "<";
        else if (op == CompareOp.LE) opText = "<=";
        else if (op == CompareOp.GT) opText = ">";
        else if (op == CompareOp.GE) opText = ">=";
        if (equality) throw xf.createEqualityOperationException(opText);
        else throw xf.createInequalityOperationException(opText);
      }
    }
    binaryOp(compare,type);
    return typer.booleanType();
  }

  /**
   * Only allowed in conditions, and only once inside an aggregate. The class is resolved and
   * canonicalised, Java classes must be public, and the class is registered as a fact. A variable
   * is declared that is bound to a Pattern numbered in the current fold; its name is the explicit
   * one or the name derived from the class.
   */
  private TypeType pattern(PatternType patternType, ExceptionFactory xf)
  throws TypeCheckException {
    if (isAggregate) {
      if (++patternsSeen > 1) throw xf.createAggregatePatternCountException();
    }
    if (! isCondition) throw xf.createNotInConditionContextException("fact");
    QNameHelper helper = new QNameHelper(patternType.getClassName());
    ClassSymbol symbol = scope.getClass(helper,true,xf);
    patternType.setClassName(helper.getQName());
    if (symbol.getClassDef() == null)
      verifyJavaClassIsPublic(ClassSymbolHelper.getClassType(symbol), helper.getQName());
    container.fact(helper.getQName(),symbol);
    patternType.setJavaClass(symbol.getClassDef() == null);
    String varName = var(patternType);
    Pattern pat = new Pattern(patternType,scope.getFoldInfo(false));
    try {
      scope.addLocalDcl(varName,pat,xf);
    } catch (MultipleDefinitionException xm) {
      // If explicit variable then overlapping is not allowed
      if (isSet(patternType.getVar())) throw xm;
    }
    scope.getRulegroupHelper().pattern(pat,typer,xf);
    // Each attribute either binds a variable, registered against the same Pattern and typed with
    // the attribute type, or constrains the attribute with a value.
    for (PatternType.Attribute attrType : patternType.getAttribute()) {
      ClassDefType.Attribute attr = typer.attributeType(symbol,attrType.getName(),xf);
      if (attr == null)
        throw xf.createMemberException(symbol.getName(),attrType.getName());
      attrType.setName(attr.getName());
      if (attrType.getVar() != null) {
        VarType var = attrType.getVar();
        scope.addLocalDcl(var.getName(),pat,
          new ExceptionFactory(xf,var.getLine(),var.getColumn()));
        var.setType(attr.getType());
      } else {
        PrimaryExprType value = attrType.getValue();
        // The value is checked, then limited to a plain name or literal (no parenthesised
        // expression, new or call), then must be comparable to the attribute type without a cast
        // node.
        primary(value,false,null);
        patternExpr(value);
        convert(value,attr.getType(),false);
      }
    }
    TypeType resultset = factory.createTypeType();
    resultset.setPrimitive(Primitive.RESULTSET);
    return resultset;
  }

  /**
   * Builtin aggregates map to implementation classes in the rule library's aggregates package.
   */
  private void setBuiltinAggrClass(AggregateFunctionType signature, String className) {
    signature.setClassName("oracle.rules.rl.aggregates." + className);
  }

  /**
   * Looked up on first use and cached. The cached type also serves as the result type of
   * BigInteger averages and sums.
   */
  TypeType bigIntegerType;
  TypeType bigDecimalType;
  /**
   * True for BigInteger and for any type it is assignable from, such as subclasses.
   */
  private boolean isBigInteger(TypeType type) {
    if (bigIntegerType == null) {
      bigIntegerType = typer.objectType("java.math.BigInteger");
    }
    return typer.isAssignableFrom(bigIntegerType,type);
  }
  private boolean isBigDecimal(TypeType type) {
    if (bigDecimalType == null) {
      bigDecimalType = typer.objectType("java.math.BigDecimal");
    }
    return typer.isAssignableFrom(bigDecimalType,type);
  }

  /**
   * Checks an aggregate in a nested scope. Its pattern is checked first, then the function
   * expression, which can use the pattern's variables. Only the first spec is examined. The
   * function name chooses a builtin class and result type; any other name is a custom class that
   * must implement IncrementalAggregate. After the scope is popped, the result variable is
   * declared in the enclosing scope.
   */
  private TypeType aggregate(AggregateType signature, ExceptionFactory xf)
  throws TypeCheckException {
    if (! isCondition) throw xf.createNotInConditionContextException("fact");
    isAggregate = true;
    scope.push();
    patternsSeen = 0;
    ExprType pattern = signature.getPattern();
    pattern = expr(pattern);
    signature.setPattern(pattern);
    TypeType resultset = factory.createTypeType();
    resultset.setPrimitive(Primitive.RESULTSET);
    AggregateSpecType specType = signature.getSpecs().get(0);
    AggregateFunctionType function = specType.getFunction();
    boolean custom = false;
    TypeType type = null;
    ExprType expr = function.getExpression();
    if (expr != null) expr = expr(expr);
    String varName = var(specType);
    String className = function.getClassName();
    VarType var = specType.getVar();
    // count ignores its expression and always yields long.
    if (className.equals("count")) {
      setBuiltinAggrClass(function,"Count");
      type = typer.longType();
    } else if (className.equals("average")) {
      Primitive ptype = expr.getType().getPrimitive();
      if (ptype != null) {
        // Integral primitives average through a long accumulator and floating ones through a
        // double one. Both yield double. Other primitives such as boolean are refused.
        if (ptype == Primitive.LONG || ptype == Primitive.INT ||
            ptype == Primitive.SHORT || ptype == Primitive.CHAR ||
            ptype == Primitive.BYTE || ptype == Primitive.NON_NEGATIVE_BYTE ||
            ptype == Primitive.NON_NEGATIVE_SHORT) {
          setBuiltinAggrClass(function,"AvgLong");
        } else if (ptype == Primitive.DOUBLE || ptype == Primitive.FLOAT) {
          setBuiltinAggrClass(function,"AvgDouble");
        } else {
          throw xf.createArgTypeInvocationException();
        }
        type = typer.doubleType();
      } else {
        // Non-primitive averages are allowed only for BigInteger or BigDecimal values and keep
        // that type.
        TypeType etype = expr.getType();
        if (isBigInteger(etype)) {
          setBuiltinAggrClass(function,"AvgBigInteger");
          type = bigIntegerType;
        } else if (isBigDecimal(etype)) {
          setBuiltinAggrClass(function,"AvgBigDecimal");
          type = bigDecimalType;
        } else {
          throw xf.createArgTypeInvocationException();
        }
      }
    } else if (className.equals("sum")) {
      Primitive ptype = expr.getType().getPrimitive();
      if (ptype != null) {
        // Integral sums yield long and floating sums yield double. BigInteger and BigDecimal sums
        // keep their own type.
        if (ptype == Primitive.LONG || ptype == Primitive.INT ||
            ptype == Primitive.SHORT || ptype == Primitive.CHAR ||
            ptype == Primitive.BYTE || ptype == Primitive.NON_NEGATIVE_BYTE ||
            ptype == Primitive.NON_NEGATIVE_SHORT) {
          setBuiltinAggrClass(function,"SumLong");
          type = typer.longType();
        } else if (ptype == Primitive.DOUBLE || ptype == Primitive.FLOAT) {
          setBuiltinAggrClass(function,"SumDouble");
          type = typer.doubleType();
        } else {
          throw xf.createArgTypeInvocationException();
        }
      } else {
        TypeType etype = expr.getType();
        if (isBigInteger(etype)) {
          setBuiltinAggrClass(function,"SumBigInteger");
          type = bigIntegerType;
        } else if (isBigDecimal(etype)) {
          setBuiltinAggrClass(function,"SumBigDecimal");
          type = bigDecimalType;
        } else {
          throw xf.createArgTypeInvocationException();
        }
      }
    } else if (className.equals("minimum")) {
      setBuiltinAggrClass(function,"Min");
      // Min and max keep the expression's type. An object type must implement Comparable; any
      // primitive is accepted.
      if (expr.getType().getPrimitive() == null) {
        if (! TypeHelper.implementsComparable(expr.getType().getClassName())) {
          throw xf.createArgTypeInvocationException();
        }
      }
      type = expr.getType();
    } else if (className.equals("maximum")) {
      setBuiltinAggrClass(function,"Max");
      if (expr.getType().getPrimitive() == null) {
        if (! TypeHelper.implementsComparable(expr.getType().getClassName())) {
          throw xf.createArgTypeInvocationException();
        }
      }
      type = expr.getType();
    } else if (className.equals("collection")) {
      setBuiltinAggrClass(function,"Collection");
      type = typer.objectType("java.util.List");
    } else {
      custom = true;
      // A custom aggregate gets the Object type unless it declares a getResult whose return type
      // is more specific than Object.
      type = typer.objectType();
    }
    // Builtin names now hold the full library class name, so builtin and custom aggregates are
    // resolved, checked for public visibility and registered as facts the same way.
    QNameHelper nameHelper = new QNameHelper(function.getClassName());
    ClassSymbol symbol = scope.getClass(nameHelper,true,xf);
    function.setClassName(nameHelper.getQName());
    className = function.getClassName();
    if (symbol.getClassDef() == null)
      verifyJavaClassIsPublic(ClassSymbolHelper.getClassType(symbol), className);
    container.fact(nameHelper.getQName(),symbol);
    function.setJavaClass(symbol.getClassDef() == null);
    if (custom) {
      Class aggrClass = null;
      try {
        aggrClass = Class.forName(className,true,Thread.currentThread().getContextClassLoader());
      } catch (ClassNotFoundException xc) {
        throw xf.createUndefinedException(className);
      }
      if (! TypeHelper.implementsInterface(aggrClass,"oracle.rules.rl.IncrementalAggregate"))
        throw xf.createAggregateImplementationException(className);
      Method[] methods = aggrClass.getMethods();
      // Every getResult method with a non-Object return overrides the type, so when several exist
      // the last in getMethods order wins. Wrapper returns map to their primitive types; other
      // classes become object types resolved through type().
      for (int i = 0; i < methods.length; i++) {
        if (methods[i].getName().equals("getResult") &&
            methods[i].getReturnType() != Object.class) {
          Class result = methods[i].getReturnType();
          if (result == Integer.class) type = typer.intType();
          else if (result == Long.class) type = typer.longType();
          else if (result == Short.class) type = typer.shortType();
          else if (result == Byte.class) type = typer.byteType();
          else if (result == Double.class) type = typer.doubleType();
          else if (result == Float.class) type = typer.floatType();
          else {
            type = typer.create();
            type.setClassName(result.getName());
            type(type);
          }
        }
      }
    }
    var.setType(type);
    // The result variable's type is set first. The pop comes before the declaration below, so the
    // variable lands in the enclosing scope, not in the aggregate's own.
    scope.pop();
    PatternType patternType = factory.createPatternType();
    patternType.setClassName(className);
    patternType.setJavaClass(symbol.getClassDef() == null);
    patternType.setVar(varName);
    // A synthetic pattern of the aggregate class represents the aggregate to the rule group
    // helper, just as a real pattern does.
    Aggregate aggr = new Aggregate(signature,patternType,scope.getFoldInfo(false));
    try {
      scope.addLocalDcl(varName,aggr,xf);
    } catch (MultipleDefinitionException xm) {
      // If explicit variable then overlapping is not allowed
      if (isSet(specType.getVar())) throw xm;
    }
    scope.getRulegroupHelper().pattern(aggr.aggrPattern,typer,xf);
    isAggregate = false;
    return resultset;
  }

  /**
   * A pattern attribute value may not be a parenthesised expression, a new expression or contain a
   * call suffix.
   */
  private void patternExpr(PrimaryExprType expr) throws ContextException {
    xf = new ExceptionFactory(xf,expr.getLine(),expr.getColumn());
    if (isSet(expr.getExpr())) {
      throw xf.createExprInPatternContextException();
    } else if (isSet(expr.getNew())) {
      throw xf.createNewInPatternContextException();
    } else if (isSet(expr.getSuffix())) {
      for (PrimaryExprType.Suffix suffix : expr.getSuffix()) {
        if (isSet(suffix.getArgs()))
          throw xf.createCallInPatternContextException();
      }
    }
  }

  /**
   * The explicit variable if there is one, otherwise the name QNameHelper extracts from the
   * pattern's class name.
   */
  private String var(PatternType pattern) {
    if (pattern.getVar() != null) return pattern.getVar();
    String qname = pattern.getClassName();
    QNameHelper helper = new QNameHelper(qname);
    return helper.getName();
  }

  /**
   * The explicit result variable's name, otherwise the name QNameHelper extracts from the
   * aggregate function's class name.
   */
  private String var(AggregateSpecType spec) {
    if (spec.getVar() != null) return spec.getVar().getName();
    String qname = spec.getFunction().getClassName();
    QNameHelper helper = new QNameHelper(qname);
    return helper.getName();
   }

  /**
   * Builds target += 1 for increments and target -= 1 for decrements, using a literal 1 typed as a
   * non-negative byte and positioned at xf's current line and column.
   */
  AssignType incrDecr2Assign(IncrDecrType incrDecr) throws TypeCheckException {
    PrimaryExprType target = incrDecr.getOperand();
    LiteralType.Int intVal = factory.createLiteralTypeInt();
    intVal.setValue(1);
    LiteralType literal = factory.createLiteralType();
    literal.setInt(intVal);
    PrimaryExprType expr1 = factory.createPrimaryExprType();
    expr1.setLiteral(literal);
    expr1.setType(typer.nonNegativeByteType());
    expr1.setLine(xf.getLine());
    expr1.setColumn(xf.getColumn());
    ExprType source = factory.createExprType();
    source.setPrimary(expr1);
    source.setLine(xf.getLine());
    source.setColumn(xf.getColumn());
    IncrDecrOp op = incrDecr.getOp();
    // Transform to assign
    AssignType assign = factory.createAssignType();
    assign.setOp((op == IncrDecrOp.PRE_INCR || op == IncrDecrOp.POST_INCR)
      ? AssignOp.ADD : AssignOp.SUB);
    assign.setSource(source);
    assign.setTarget(target);
    return assign;
  }

  /**
   * Operands share one PatternRef. The result type is the widest numeric branch type, else the
   * most general object type, else the then-branch type. The condition is converted to boolean,
   * and each branch is converted and then cast exactly to the result type: with usual widening, c
   * ? 1 : 2.5 is double, with the 1 wrapped in a cast.
   */
  private TypeType conditional(TernaryOp ternary, PatternRef pref) throws TypeCheckException {
    List operands = ternary.getOperand();
    TypeType[] types = operands(operands,pref);
    TypeType[] argTypes = new TypeType[]{ types[1], types[2] };
    TypeType rtype = getNumeric(argTypes);
    if (rtype == null) rtype = getObject(argTypes);
    if (rtype == null) rtype = argTypes[0];
    operands.set(0,convert((ExprType)operands.get(0),typer.booleanType(),false));
    for (int i = 1; i < 3; i++)
      operands.set(i,castTo(convert((ExprType)operands.get(i),rtype,false),rtype));
    return rtype;
  }

  /**
   * Null when there is no argument list, which callers read as field access rather than a call.
   * Each argument is checked with its own PatternRef.
   */
  private TypeType[] argTypes(Arguments args, List<PatternRef> prefList) throws TypeCheckException {
    TypeType[] argTypes = null;
    if (args != null) {
      List args2 = args.getArg();
      argTypes = new TypeType[args.getArg().size()];
      for (int i = 0; i < args2.size(); i++) {
        PatternRef pref = new PatternRef();
        ExprType arg = (ExprType)args2.get(i);
        arg = expr(arg,pref);
        args2.set(i,arg);
        argTypes[i] = arg.getType();
      }
    }
    return argTypes;
  }

  /**
   * Looks up a member on the prefix class, then on Object. Attributes are considered only for
   * instance field access; Java methods and fields only for Java classes. A Java no-argument
   * getter tied to an attribute becomes that attribute's access. A one-argument setter tied to an
   * attribute turns the whole primary into an assignment, so p.setAge(3) becomes (p.age = 3) with
   * type void.
   */
  private TypeType memberType(TypeType prefixType, PrimaryExprType.Suffix.Member member,
                              ListIterator<PrimaryExprType.Suffix> suffixIter,
                              PrimaryExprType expr, boolean nonNull, PatternRef ref)
  throws TypeCheckException {
    TypeType type = null;
    Arguments args = getArgs(suffixIter);
    String name = member.getName();
    if (args != null) expr.setReadonly(true);
    member.setJavaMember(false);
    // Array length is an int that cannot be assigned.
    if (prefixType.isArray() && args == null && name.equals("length")) {
      type = typer.intType();
      expr.setReadonly(true);
    } else if (isSet(prefixType.getClassName())) {
      String[] classNames = new String[] { prefixType.getClassName(), OBJECT_NAME };
      for (int i = 0; i < classNames.length; i++) {
        QNameHelper helper = new QNameHelper(classNames[i]);
        ClassSymbol symbol = scope.getClass(helper,true,xf);
        // Static access and calls skip attributes, which are only read through an instance.
        if (nonNull || args != null) ;
        else {
          ClassDefType.Attribute attr = typer.attributeType(symbol,name,xf);
          if (attr != null) {
            member.setName(attr.getName());
            type = attr.getType();
            type(type);
            // Keeps the first shadow type met along the chain.
            if (ref.shadowType == null) ref.shadowType = attr.getShadow();
            expr.setReadonly(attr.isFinal());
          }
        }
        if (type == null && symbol.getClassDef() == null) {
          ClassType classType = ClassSymbolHelper.getClassType(symbol);
          TypeType[] argTypes = argTypes(args,new ArrayList<PatternRef>());
          ClassType.Member method = classType.member(name,argTypes,typer,nonNull,xf);
          if (method != null) {
            type = method.getType();
          }
          if (type != null && argTypes != null) {
            ClassDefType.Attribute gets = null;
            ClassDefType.Attribute sets = null;
            if (argTypes.length == 0) gets = method.gets();
            if (argTypes.length == 1) sets = method.sets();
            if (gets != null || sets != null) {
              // Removes the call suffix that getArgs just returned, so the access reads as a plain
              // attribute.
              suffixIter.remove();
              if (gets != null) {
                member.setName(gets.getName());
                expr.setFact(true);
                // Looked up again as attribute access, now without arguments.
                return memberType(prefixType,member,suffixIter,expr,nonNull,ref);
              }
              member.setName(sets.getName());
              int col = expr.getColumn();
              int lin = expr.getLine();
              PrimaryExprType operand = factory.createPrimaryExprType();
              operand.setColumn(col);
              operand.setExpr(expr.getExpr());
              operand.setLine(lin);
              operand.setLiteral(expr.getLiteral());
              operand.setNew(expr.getNew());
              operand.setQname(expr.getQname());
              // Moves every earlier suffix, ending with this renamed member, into the new target
              // in its original order. Suffixes after the call stay on expr.
              while (suffixIter.hasPrevious()) {
                operand.getSuffix().add(0,suffixIter.previous());
                suffixIter.remove();
              }
              AssignType assign = factory.createAssignType();
              assign.setOp(AssignOp.NONE);
              assign.setTarget(operand);
              assign.setSource(args.getArg().get(0));
              ExprType newExpr = factory.createExprType();
              newExpr.setAssign(assign);
              newExpr.setColumn(col);
              newExpr.setLine(lin);
              expr.setLiteral(null);
              expr.setNew(null);
              expr.setQname(null);
              expr.setType(null);
              expr.setExpr(newExpr);
              expr.setReadonly(false);
              expr.setFact(false);
              // Re-checks expr, whose parenthesised-expression slot now holds the assignment.
              // Setter calls therefore get the assignment checks, including the final-attribute
              // rule.
              primary(expr,false,ref);
              return typer.voidType();
            }
          }
          if (type != null) {
            member.setJavaMember(true);
            if (args != null) {
              setJavaMethod(args,classNames[i],method);
              arguments(argTypes,args);
            } else {
              // A Java field can be assigned unless it is final; a method result stays read-only.
              expr.setReadonly(method.isFinal());
            }
          }
        }
        // The first class that yields a type ends the search, so Object is searched only when the
        // prefix class has no such member.
        if (type != null) break;
      }
    }
    if (type == null) {
      // Member not found
      if (nonNull)
        throw xf.createStaticMemberException(TypeHelper.name(prefixType),name);
      else
        throw xf.createMemberException(TypeHelper.name(prefixType),name);
    }
    return type;
  }

  /**
   * Splices nested && operand lists in place without advancing, so deeper nesting flattens too: a
   * && (b && (c && d)) becomes a, b, c, d.
   */
  private void flattenAnd(BinPlusOp and) {
    for (int i = 0; i < and.getOperand().size(); ) {
      ExprType sub = and.getOperand().get(i);
      if (isSet(sub.getAnd())) {
        and.getOperand().remove(i);
        and.getOperand().addAll(i,sub.getAnd().getOperand());
      } else i++;
    }
  }

  /**
   * Same flattening for ||.
   */
  private void flattenOr(BinPlusOp or) {
    for (int i = 0; i < or.getOperand().size(); ) {
      ExprType sub = or.getOperand().get(i);
      if (isSet(sub.getOr())) {
        or.getOperand().remove(i);
        or.getOperand().addAll(i,sub.getOr().getOperand());
      } else i++;
    }
  }

  /**
   * Mutable boolean used as an output parameter between primary, qname and qnameVariable.
   */
  private static class BooleanHolder { boolean value; }

  /**
   * When a call follows, the full name is first tried as a rule-language function, choosing the
   * overload by argument types. Otherwise the dotted name grows one token at a time, trying a
   * variable and then a class. A class counts only as an object type and switches to static
   * access. Once a prefix resolves, the rest become member suffixes: variable p with name
   * p.address.city becomes qname p with suffixes address and city.
   */
  private TypeType qname(PrimaryExprType expr,
    ListIterator<PrimaryExprType.Suffix> suffixIter, BooleanHolder dynamic,
    PatternRef ref, BooleanHolder finalHolder) throws TypeCheckException {
    String name = expr.getQname();
    ArrayList<PatternRef> prefList = new ArrayList<PatternRef>();
    Arguments args;
    QNameHelper helper = new QNameHelper(name,true);
    FunctionSymbol.Signature sign;
    if ((args = getArgs(suffixIter)) != null &&
        (sign = scope.getFunction(helper,argTypes(args,prefList),xf)) != null) {
      expr.setQname(helper.getSignatureName());
      arguments(sign,args);
      // A one-argument assert or retract of an object also canonicalises that argument's class and
      // registers it as a fact class.
      if (helper.getRuleset().equals("main") &&
          (helper.getName().equals("assert") ||
           helper.getName().equals("retract")) &&
          args.getArg().size() == 1) {
        ExprType arg = args.getArg().get(0);
        if (TypeHelper.isObject(arg.getType())) {
          QNameHelper classHelper = new QNameHelper(arg.getType().getClassName());
          ClassSymbol symbol = scope.getClass(classHelper,true,xf);
          arg.getType().setClassName(classHelper.getQName());
          arg.getType().setJavaClass(symbol.getClassDef() == null);
          container.fact(classHelper.getQName(),symbol);
        }
      }
      return sign.getReturns();
    }
    // The argument list consumed by getArgs is put back, so it is seen with the member it belongs
    // to.
    if (args != null) suffixIter.previous();
    QNameHelper qualified = new QNameHelper("");
    TypeType type = null;
    for (StringTokenizer tok = new StringTokenizer(name,"."); tok.hasMoreTokens(); ) {
      qualified.add(tok.nextToken());
      if (! dynamic.value) type = qnameVariable(qualified,expr,ref,finalHolder);
      if (type != null) expr.setQname(qualified.getQName());
      else {
        type = qnameType(qualified.getQName());
        if (type != null) {
          if (! dynamic.value) {
            if (TypeHelper.isObject(type)) dynamic.value = true;
            else type = null;
          }
          if (type != null) expr.setQname(type.getClassName());
        }
      }
      if (type == null && dynamic.value) {
        type = qnameVariable(qualified,expr,ref,finalHolder);
        expr.setQname(qualified.getQName());
      }
      if (type != null) {
        // A resolved full name followed directly by a call does not stop here; it ends as
        // undefined below, because a variable or class cannot be called.
        if (tok.hasMoreTokens() || ! isArgs(suffixIter)) {
          int i = 0;
          while (tok.hasMoreTokens()) {
            PrimaryExprType.Suffix suffix = factory.createPrimaryExprTypeSuffix();
            PrimaryExprType.Suffix.Member member = factory.createPrimaryExprTypeSuffixMember();
            member.setName(tok.nextToken());
            suffix.setMember(member);
            suffixIter.add(suffix);
            i++;
          }
          while (i-- > 0) suffixIter.previous();
          break;
        }
      }
    }
    // Records whether a function (call) or a global (plain name) definition is needed, then
    // reports the name as undefined.
    if (type == null || isArgs(suffixIter)) {
      container.setNeedDef((args != null ? FunctionType.class : GlobalDclType.class),name);
      throw new ExceptionFactory(xf,expr.getLine(),expr.getColumn()).createUndefinedException(name);
    }
    return type;
  }

  /**
   * Returns the class-reference type of a class name, or null when no class of that name is
   * defined.
   */
  private TypeType qnameType(String name) throws TypeCheckException {
    try {
      ClassSymbol symbol = scope.getClass(new QNameHelper(name),false,xf);
      return typer.classRef(symbol);
    } catch (UndefinedException xu) {
      return null;
    }
  }

  /**
   * Returns null when the scope has no variable of that name. A Pattern gives the class type for
   * its own variable or an attribute variable's type, and lowers ref. An Aggregate gives a copy of
   * its result variable's type. A bare TypeType is a local variable: writable and not final. A
   * VariableSymbol is a global, read-only exactly when final.
   */
  private TypeType qnameVariable(QNameHelper helper, PrimaryExprType expr, PatternRef ref,
                                 BooleanHolder normalHolder)
  throws TypeCheckException {
    String name = helper.getQName();
    Object item = scope.getVariable(helper);
    if (item == null) return null;
    TypeType type = null;
    if (item instanceof Pattern) {
      expr.setFact(true);
      Pattern pattern = (Pattern)item;
      ref.updateHigh(pattern);
      PatternType patternType = pattern.patternType;
      String varName = var(patternType);
      QNameHelper helper2 = new QNameHelper(patternType.getClassName());
      ClassSymbol symbol = scope.getClass(helper2,true,xf);
      patternType.setClassName(helper2.getQName());
      patternType.setJavaClass(symbol.getClassDef() == null);
      if (varName.equals(name)) {
        type = typer.classRef(symbol);
      } else if (isSet(patternType.getAttribute())) {
        for (PatternType.Attribute attr : patternType.getAttribute()) {
          if (isSet(attr.getVar())) {
            VarType var = attr.getVar();
            if (var.getName().equals(name)) {
              type = var.getType();
              ClassDefType.Attribute attr2 = typer.attributeType(symbol,attr.getName(),
                new ExceptionFactory(xf,var.getLine(),var.getColumn()));
              // A bound attribute variable carries the attribute's shadow type into the reference.
              ref.shadowType = attr2.getShadow();
              break;
            }
          }
        }
        if (type == null) {
          throw xf.createMemberException(symbol.getName(),name);
        }
      }
      if (type == null) throw xf.createUndefinedException(name);
    } else if (item instanceof Aggregate) {
      Aggregate aggr = (Aggregate)item;
      ref.updateHigh(aggr);
      for (AggregateSpecType spec : aggr.aggregateType.getSpecs()) {
        String functionName = spec.getFunction().getClassName();
        String varName = var(spec);
        if (varName.equals(name)) {
          type = factory.createTypeType();
          TypeType argType = spec.getVar().getType();
          type.setPrimitive(argType.getPrimitive());
          type.setClassName(argType.getClassName());
          type.setJavaClass(argType.isJavaClass());
        }
        if (type == null) throw xf.createUndefinedException(name);
      }
    } else if (item instanceof TypeType) {
      type = (TypeType)item;
      expr.setFact(false);
      expr.setReadonly(false);
      normalHolder.value = false;
    } else if (item instanceof VariableSymbol) {
      VariableSymbol var = (VariableSymbol)item;
      type = var.getType();
      expr.setReadonly(var.isFinal());
      // Only final globals may be used in conditions, as primary checks after qname.
      normalHolder.value = expr.isReadonly();
      expr.setFact(false);
    } else {
      throw xf.createInternalTypeCheckException(item.getClass().getName());
    }
    return type;
  }

  /**
   * Canonicalises a class name in place and records whether it is a Java class. For a
   * rule-language class it also canonicalises the extends name. Java classes must be public.
   */
  void type(TypeType type) throws TypeCheckException {
    if (isSet(type.getClassName())) {
      QNameHelper helper = new QNameHelper(type.getClassName());
      ClassSymbol symbol = scope.getClass(helper,false,xf);
      type.setClassName(helper.getQName());
      ClassDefType classDef = symbol.getClassDef();
      if (classDef != null) {
        type.setJavaClass(false);
        String baseClassName = classDef.getExtends();
        if (isSet(baseClassName)) {
          helper = new QNameHelper(baseClassName);
          symbol = scope.getClass(helper,false,xf);
          classDef.setExtends(helper.getQName());
        }
      } else {
        type.setJavaClass(true);
        verifyJavaClassIsPublic(ClassSymbolHelper.getClassType(symbol), helper.getQName());
      }
    }
  }

  private void verifyJavaClassIsPublic(ClassType javaClass, String name)
      throws TypeCheckException {
    // Checks the Java class's own modifiers through reflection.
    if (!Modifier.isPublic(javaClass.javaClass().getModifiers())) {
      throw xf.createVisibilityException(name);
    }
  }

  /**
   * Validates an association declaration. A references clause needs an existing target class and a
   * using attribute on the owning class. A reverses clause needs an existing class that declares
   * the named association. Both class names are canonicalised in place.
   */
  void association(String className, AssociationType assoc) throws TypeCheckException {
    ExceptionFactory xf = new ExceptionFactory(this.xf,assoc.getLine(),assoc.getColumn());
    TypeType refType,revType;
    ReferencesType refs = assoc.getReferences();
    if (isSet(refs)) {
      String qname = refs.getClassName();
      if (null == (refType = qnameType(qname))) {
        throw xf.createUndefinedException(qname);
      }
      refs.setClassName(refType.getClassName());
      QNameHelper helper = new QNameHelper(className);
      ClassSymbol symbol = scope.getClass(helper,true,xf);
      ClassDefType.Attribute attr = typer.attributeType(symbol,refs.getUsing(),xf);
      if (null == attr) {
        throw xf.createMemberException(className,refs.getUsing());
      }
      refs.setUsing(attr.getName());
    }
    ReversesType revs = assoc.getReverses();
    if (isSet(revs)) {
      String qname = revs.getClassName();
      if (null == (revType = qnameType(qname))) {
        throw xf.createUndefinedException(qname);
      }
      revs.setClassName(revType.getClassName());
      String assocName = revs.getAssociationName();
      QNameHelper helper = new QNameHelper(qname);
      ClassSymbol symbol = scope.getClass(helper,true,xf);
      if (null == getAssociation(symbol,assocName)) {
        throw xf.createUndefinedException(assocName);
      }
    }
  }

  /**
   * Rewrites a fact path into an && expression. The first step is either a class, which gets a new
   * pattern with the bound or derived variable and an optional filter, or an earlier pattern
   * variable, which is reused without adding an operand. Each further step joins the previous
   * pattern to a new one through an association or an attribute.
   */
  private ExprType processFactPath(ExprType expr) throws TypeCheckException {
    FactPathType factPathType = expr.getFactPath();
    ExceptionFactory xf = new ExceptionFactory(this.xf, expr.getLine(),expr.getColumn());
    ExprType rootExpr = this.factory.createExprType();
    BinPlusOp and = factory.createBinPlusOp();
    rootExpr.setAnd(and);
    rootExpr.setLine(expr.getLine());
    rootExpr.setColumn(expr.getColumn());
    List operand = and.getOperand();
    FactPathType.FirstStep firstStep = factPathType.getFirstStep();
    String varOrClassName = firstStep.getVarOrClassName();
    QNameHelper helper = new QNameHelper(varOrClassName);
    ExprType booleanExp = firstStep.getBooleanExp();
    TypeType type = null;
    type = qnameType(helper.getQName());
    PatternType pattType;
    if (null != type) {
      ExprType pattExp = this.factory.createExprType();
      operand.add(pattExp);
      pattType = this.factory.createPatternType();
      pattExp.setPattern(pattType);
      pattType.setClassName(type.getClassName());
      String varName = firstStep.getBindVar();
      if (null == varName || varName.equals("")) {
        varName = var(pattType);
      }
      pattType.setVar(varName);

      if (null != booleanExp) {
        // When the filter names an association, an exists clause holding the whole filter is added
        // instead. Otherwise the filter itself becomes an operand.
        boolean worked = processBooleanExpression(booleanExp,
                                                  booleanExp,
                                                  pattType,
                                                  operand,
                                                  xf);
        if (! worked)
          operand.add(booleanExp);

      }
    } else {
      Object object = scope.getVariable(helper);
      if (null == object) {
        throw xf.createUndefinedException(helper.getQName());
      } else {
        // It refers to an earlier pattern
        Pattern pattern = (Pattern)object;
        pattType = pattern.patternType;
        QNameHelper helper2 = new QNameHelper(pattType.getClassName());
        ClassSymbol symbol = scope.getClass(helper2, true, this.xf);
        pattType.setClassName(helper2.getQName());
      }
    }
    Iterator nextSteps = factPathType.getNextStep().iterator();
    PatternType prevPattType = pattType;
    while (nextSteps.hasNext()) {
      FactPathType.NextStep nextStep = (FactPathType.NextStep)nextSteps.next();
      prevPattType = processNextStep(nextStep,prevPattType,operand,xf);
    }
    return rootExpr;
  }

  /**
   * Builds an unchecked primary of a name, optionally followed by one member suffix. Types are
   * filled in when the enclosing && is checked.
   */
  private ExprType createMemberRefExp(String varOrClassName, String memberName) {
    ExprType exp = this.factory.createExprType();
    PrimaryExprType prim = this.factory.createPrimaryExprType();
    exp.setPrimary(prim);
    prim.setQname(varOrClassName);
    if (null != memberName) {
      PrimaryExprType.Suffix suf = this.factory.createPrimaryExprTypeSuffix();
      prim.getSuffix().add(suf);
      PrimaryExprType.Suffix.Member mem = this.factory.createPrimaryExprTypeSuffixMember();
      suf.setMember(mem);
      mem.setName(memberName);
    }
    return exp;
  }

  /**
   * Builds an unchecked name1.member1 == name2.member2 comparison. A null member leaves that side
   * a bare name.
   */
  private ExprType createEqualityExpression(String varName1, String memberName1,
                                            String varName2, String memberName2)
    throws TypeCheckException {
    ExprType rootExpr = this.factory.createExprType();

    CompareType comp = this.factory.createCompareType();
    rootExpr.setCompare(comp);
    comp.setOp(CompareOp.EQ);
    List oprnds = comp.getOperand();
    oprnds.add(createMemberRefExp(varName1, memberName1));
    oprnds.add(createMemberRefExp(varName2, memberName2));
    return rootExpr;
  }

  /**
   * An association name on the previous pattern's class wins. Otherwise the step must be an
   * attribute: a pattern of the attribute's class is added and joined by prev.attribute == newVar.
   * For a step address on pattern c, that adds an Address pattern and c.address == its variable.
   */
  private PatternType processNextStep(FactPathType.NextStep nextStep,
                                      PatternType prevPattType,
                                      List operand,
                                      ExceptionFactory xf) throws TypeCheckException {
    PatternType nextPattType = null;
    String prevClassName = prevPattType.getClassName();
    String prevVariable = prevPattType.getVar();
    String assoOrProp = nextStep.getAssoOrPropName();
    ExprType booleanExp = nextStep.getBooleanExp();
    QNameHelper helper = new QNameHelper(prevClassName);
    ClassSymbol symbol = scope.getClass(helper,true,this.xf);
    prevPattType.setClassName(helper.getQName());
    AssociationType assoc = getAssociation(symbol, assoOrProp);
    if (null != assoc) {
      nextPattType =
        processAssociation(nextStep.getBindVar(),assoc, prevPattType, operand, xf);

      if (null != booleanExp) {
        boolean worked = processBooleanExpression(booleanExp, booleanExp,
                                                  nextPattType, operand, xf);
        if (! worked)
          operand.add(booleanExp);
      }
    } else {
      ClassDefType.Attribute attr = typer.attributeType(symbol, assoOrProp, this.xf);
      if (null == attr) {
        throw xf.createUndefinedException(assoOrProp);
      } else {
        String col2 = attr.getName();
        ExprType pattExp = this.factory.createExprType();
        operand.add(pattExp);
        PatternType pattType = this.factory.createPatternType();
        pattExp.setPattern(pattType);
        pattType.setClassName(attr.getType().getClassName());
        String varName = nextStep.getBindVar();
        if (null == varName || varName.equals("")) {
          varName = var(pattType);
        }
        pattType.setVar(varName);
        nextPattType = pattType;
        operand.add(createEqualityExpression(prevVariable, assoOrProp, varName, null));
      }
    }
    return nextPattType;
  }

  /**
   * The target class of an association: the references class when present, otherwise the reverses
   * class.
   */
  private TypeType getAssociationType(AssociationType assoc) throws TypeCheckException {
    ReferencesType ref = assoc.getReferences();
    ReversesType rev = assoc.getReverses();
    String typeName = null;
    if (null != ref) {
      typeName = ref.getClassName();
    } else {
      typeName = rev.getClassName();
    }
    return qnameType(typeName);
  }

  /**
   * Searches the class definition's associations, or the fact class's associations for Java
   * classes, and returns the first with a matching name. Returns null for a null name or when none
   * matches.
   */
  private AssociationType getAssociation(ClassSymbol symbol, String assoName) {
    if (null == assoName) return null;
    Iterator assocs = null;
    if (null != symbol.getClassDef()) {
      assocs = symbol.getClassDef().getAssociation().iterator();
    } else {
      FactClassType factClass = symbol.getFactClassType();
      if (null != factClass) {
        assocs = factClass.getAssociation().iterator();
      }
    }
    AssociationType assoc  = null;
    boolean found = false;
    if (null != assocs) {
      while (assocs.hasNext() && ! found) {
        assoc = (AssociationType)assocs.next();
        if (assoc.getName().equals(assoName)) {
          found = true;
        } else {
          assoc = null;
        }
      }
    }
    return assoc;
  }

  /**
   * Adds a pattern for the associated class. For a forward reference the previous pattern owns the
   * link. For a reverse association, the named association on the other class must be a forward
   * reference, and it is joined with the roles swapped: the new pattern as owner, the previous one
   * as element.
   */
  private PatternType processAssociation(String bindVar, AssociationType assoc,
                                            PatternType prevPattType, List operand,
                                            ExceptionFactory xf)
      throws TypeCheckException {
    String prevClassName = prevPattType.getClassName();
    String prevVariable = prevPattType.getVar();
    TypeType type = getAssociationType(assoc);
    ReferencesType references = assoc.getReferences();
    ReversesType reverses = assoc.getReverses();
    ExprType pattExp = this.factory.createExprType();
    operand.add(pattExp);
    PatternType pattType = this.factory.createPatternType();
    pattExp.setPattern(pattType);
    String javaClassName = type.getClassName();
    pattType.setClassName(javaClassName);
    String varName = null;

    if (null == bindVar || bindVar.equals("")) {
      varName = var(pattType);
    } else {
      varName = bindVar;
    }

    pattType.setVar(varName);
    PatternType nextPattType = pattType;

    if (isSet(references)) {
      association(prevClassName, prevVariable,
                     references, varName, operand);
    } else {
      String assocName = reverses.getAssociationName();
      QNameHelper helper2 = new QNameHelper(type.getClassName());
      ClassSymbol symbol = scope.getClass(helper2,true,this.xf);
      type.setClassName(helper2.getQName());
      AssociationType assoc2 = getAssociation(symbol, assocName);
      if (!isSet(assoc2.getReferences())) {
        throw this.xf.createNotForwardReferenceException(symbol.getName(), assocName);
      }
      association(javaClassName, varName, assoc2.getReferences(),
                     prevVariable, operand);
    }
    return nextPattType;
  }

  /**
   * When the using attribute is a Java collection, the link goes through an XLink fact:
   * exists(XLink x && x.element == element && x.parent == owner). Otherwise a plain owner.using ==
   * element test is added.
   */
  private void association(String ownerName, String ownerVariable,
                           ReferencesType refs, String elementVariable, List exprs)
  throws TypeCheckException {
    String col = refs.getUsing();
    QNameHelper helper = new QNameHelper(ownerName);
    ClassSymbol symbol = scope.getClass(helper,true,xf);
    ClassDefType.Attribute attr = typer.attributeType(symbol,col,xf);
    String attName = attr.getType().getClassName();

    if (attr.getType().isJavaClass() && isCollection(attName)) {
      // Java collection: link owner and element through an XLink fact
      ExprType existsExp = factory.createExprType();
      exprs.add(existsExp);
      UnaryOp existsOp = factory.createUnaryOp();
      existsExp.setExists(existsOp);
      ExprType andExp = factory.createExprType();
      existsOp.setOperand(andExp);
      BinPlusOp andOp = factory.createBinPlusOp();
      andExp.setAnd(andOp);
      List andOperands = andOp.getOperand();

      ExprType xlinkExp = factory.createExprType();
      andOperands.add(xlinkExp);
      PatternType xlinkPatt = factory.createPatternType();
      xlinkExp.setPattern(xlinkPatt);
      xlinkPatt.setJavaClass(true);
      xlinkPatt.setClassName("oracle.rules.rl.XLink");
      String xname = var(xlinkPatt);
      xlinkPatt.setVar(xname);

      ExprType elementExp = createEqualityExpression(xname, "element",
                                                         elementVariable, null);
      andOperands.add(elementExp);
      ExprType parentExp = createEqualityExpression(xname, "parent",
                                                         ownerVariable, null);
      andOperands.add(parentExp);
    } else {
      ExprType eqExp = createEqualityExpression(ownerVariable, col,
                                                    elementVariable, null);
      exprs.add(eqExp);
    }
  }

  /**
   * Loads both classes through the context class loader. A class that cannot be loaded, or any
   * other failure, counts as not a collection.
   */
  private boolean isCollection(String attName) {
    boolean result = false;
    try {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      Class coll = Class.forName("java.util.Collection", true, cl);
      Class attClass = Class.forName(attName, true, cl);
      if (coll.isAssignableFrom(attClass)) {
        result = true;
      }
    } catch (Throwable t) {
      result = false;
    }
    return result;
  }

  /**
   * Walks a step filter through &&, ||, !, instanceof and comparisons down to its primaries. A
   * primary that names an association appends exists(association pattern && whole filter). Returns
   * true when any such clause was added, so the caller does not also append the filter. Any other
   * expression form is refused.
   */
  private boolean processBooleanExpression(ExprType fullBooleanExp,
                                        ExprType booleanExp,
                                        PatternType pattType, List operand,
                                        ExceptionFactory xf) throws TypeCheckException {
    boolean modified = false;
    if (isSet(booleanExp.getAnd()) || isSet(booleanExp.getOr())) {
      // If it is an "and", "or" loop
      BinPlusOp op = null;
      if (isSet(booleanExp.getAnd())) {
        op = booleanExp.getAnd();
        // Flattening changes the filter in place, and the filter is also the tree later
        // type-checked.
        flattenAnd(op);
      } else {
        op = booleanExp.getOr();
        flattenOr(op);
      }
      List operands = op.getOperand();
      int length = operands.size();
      for (int i = 0; i < length; i++) {
        ExprType subExpr = (ExprType) operands.get(i);
        boolean subModified = processBooleanExpression(fullBooleanExp,
                                                       subExpr, pattType,
                                                       operand, xf);
        if (subModified) {
          modified = true;
        }
      }
    } else if (isSet(booleanExp.getNot())) {
      UnaryOp unaryOp = booleanExp.getNot();
      ExprType subExpr = unaryOp.getOperand();
      modified = processBooleanExpression(fullBooleanExp,
                                          subExpr, pattType,
                                          operand, xf);
    } else if (isSet(booleanExp.getInstanceOf())) {
      InstanceOfType instance = booleanExp.getInstanceOf();
      ExprType subExpr = instance.getInstance();
      modified = processExpression(fullBooleanExp, subExpr, pattType,
                                   operand, xf);
    } else if (isSet(booleanExp.getCompare())) {
      CompareType comp = booleanExp.getCompare();
      List operands = comp.getOperand();
      ExprType thisOne = (ExprType)operands.get(0);
      ExprType thatOne = (ExprType)operands.get(1);
      boolean modified1=false, modified2=false;
      modified1 = processExpression(fullBooleanExp, thisOne, pattType,
                                   operand, xf);
      modified2 = processExpression(fullBooleanExp, thatOne, pattType,
                                   operand, xf);
      if (modified1 || modified2) {
        modified = true;
      }
    } else if (isSet(booleanExp.getPrimary())) {
      PrimaryExprType primExp = booleanExp.getPrimary();
      if (isSet(primExp.getLiteral()) && isSet(primExp.getLiteral().getBoolean())) {
        modified = false;
      }
    } else {
      throw xf.createInvalidBooleanExprException();
    }
    return modified;
  }

  /**
   * Walks arithmetic operands down to primaries. A negation's single operand is put in a
   * one-element list so the same loop handles it.
   */
  private boolean processExpression(ExprType fullBooleanExp,
                                    ExprType expr,
                                    PatternType pattType,
                                    List operand,
                                    ExceptionFactory xf)
      throws TypeCheckException {
    boolean modified = false;
    List subExps = null;
    // A parenthesised expression is walked as its inner expression.
    if (isSet(expr.getPrimary())) {
      PrimaryExprType primExp = expr.getPrimary();
      if (isSet(primExp.getExpr())) {
        // Have a nested expression
        modified = processExpression(fullBooleanExp, primExp.getExpr(), pattType,
                                     operand, xf);
      } else
        modified = processPrimaryExpression(fullBooleanExp, primExp, pattType,
                                            operand, xf);
    } else {
      if (isSet(expr.getAdd())) {
        subExps = expr.getAdd().getOperand();
      } else if (isSet(expr.getSub())) {
        subExps = expr.getSub().getOperand();
      } else if (isSet(expr.getNeg())) {
        UnaryOp unary = expr.getNeg();
        subExps = new ArrayList(1);
        subExps.add(unary.getOperand());
      }  else if (isSet(expr.getMult())) {
        subExps = expr.getMult().getOperand();
      } else if (isSet(expr.getDiv())) {
        subExps = expr.getDiv().getOperand();
      } else if (isSet(expr.getRem())) {
        subExps = expr.getRem().getOperand();
      } else if (isSet(expr.getPow())) {
        subExps = expr.getPow().getOperand();
      } else {
        throw xf.createInvalidBooleanExprException();
      }
      for (int i = 0; i < subExps.size(); i++) {
        boolean subModified = processExpression(fullBooleanExp,
                                                (ExprType)subExps.get(i),
                                                pattType, operand, xf);
        if (subModified) {
          modified = true;
        }
      }
    }
    return modified;
  }

  /**
   * Canonicalises the pattern's class. refAssociation may already have rewritten the primary in
   * place. Each primary that names an association adds its own exists clause holding the full
   * filter.
   */
  private boolean processPrimaryExpression(ExprType fullBooleanExp,
                                           PrimaryExprType primExp,
                                           PatternType pattType, List operand,
                                           ExceptionFactory xf) throws TypeCheckException {
    String prevJavaClassName = pattType.getClassName() ;
    QNameHelper helper = new QNameHelper(prevJavaClassName);
    ClassSymbol symbol = scope.getClass(helper,true,this.xf);
    pattType.setClassName(helper.getQName());
    AssociationType refAssoc = refAssociation(primExp, pattType, operand, xf) ;
    boolean modified = false;
    if (null != refAssoc) {
      // Should check if it already has the exists.  If it does have it, then don't modify.

      // exists(association pattern && full boolean expression)
      ExprType exp2 = this.factory.createExprType();
      operand.add(exp2);
      UnaryOp unaryOp = this.factory.createUnaryOp();
      exp2.setExists(unaryOp);
      ExprType andExp = this.factory.createExprType();
      unaryOp.setOperand(andExp);
      BinPlusOp binPlusOp = this.factory.createBinPlusOp();
      andExp.setAnd(binPlusOp);

      List newOperand = binPlusOp.getOperand();

      // The association pattern's variable takes the association's name, so that name in the
      // filter resolves to this pattern when the clause is checked.
      processAssociation(refAssoc.getName(), refAssoc,
                         pattType, newOperand, xf);
      newOperand.add(fullBooleanExp);
      modified = true;
    }
    return modified;
  }

  /**
   * Takes the first part of the name: the part QNameHelper reports as ruleset when present, else
   * the name itself. An attribute of the pattern's class is rewritten as a member of the pattern
   * variable, so total on pattern o becomes o.total. An association is returned for the caller to
   * join. A call over an association, like sum(orders.amount), becomes an aggregate whose result
   * variable replaces the call.
   */
  private AssociationType refAssociation(PrimaryExprType primExp, PatternType pattType, List operand,
      ExceptionFactory xf) throws TypeCheckException {
    AssociationType refAssoc = null;
    String prevJavaClassName = pattType.getClassName();
    String prevVariable = pattType.getVar();
    if (isSet(primExp.getQname())) {
      String varName = primExp.getQname();
      String assoName = null;
      QNameHelper helper = new QNameHelper(varName);
      if (helper.getRuleset() != null) {
        assoName = helper.getRuleset();
      } else {
        assoName = helper.getName();
      }
      QNameHelper helper2 = new QNameHelper(prevJavaClassName);
      ClassSymbol symbol = scope.getClass(helper2, true, this.xf);
      ClassDefType.Attribute attr = typer.attributeType(symbol, assoName, this.xf);

      if (null != attr) {
        // Translate into prevVariable.xxx.
        primExp.setQname(prevVariable);
        PrimaryExprType.Suffix suffix2 = this.factory.createPrimaryExprTypeSuffix();
        primExp.getSuffix().add(suffix2);
        PrimaryExprType.Suffix.Member suffixMember2 =
          this.factory.createPrimaryExprTypeSuffixMember();
        suffix2.setMember(suffixMember2);
        suffixMember2.setName(assoName);
      } else {
        refAssoc = getAssociation(symbol, assoName) ;
        if (null == refAssoc && isAggFunction(primExp)) {
          // Aggregate function over an association
          Arguments args = getArgs(primExp.getSuffix().listIterator());
          // The single argument must be a plain name: an association or association.attribute.
          if (args.getArg().size() != 1) throw xf.createWrongArgumentException();
          ExprType argument = args.getArg().get(0);
          if (!isSet(argument.getPrimary())) throw xf.createWrongArgumentException();
          String fullArg = argument.getPrimary().getQname();
          if (null == fullArg) {
            throw xf.createWrongArgumentException();
          }
          QNameHelper helperArg = new QNameHelper(fullArg);
          String attrArg = helperArg.getRuleset();
          if (attrArg != null && attrArg.contains(".")) throw xf.createWrongArgumentException();
          String argAssoName;
          if (attrArg == null) {
            argAssoName = helperArg.getName();
          } else {
            argAssoName = attrArg;
          }
          AssociationType argAssoc = getAssociation(symbol, argAssoName);
          if (null == argAssoc) {
            throw xf.createUndefinedException(argAssoName);
          }
          ExprType aggregate = factory.createExprType();
          operand.add(aggregate);
          AggregateType aggregateType = factory.createAggregateType();
          aggregate.setAggregate(aggregateType);
          ExprType patternExpr = factory.createExprType();
          PatternType patternType = factory.createPatternType();
          patternExpr.setPattern(patternType);

          // The aggregate's pattern ranges over the association's target class, with its derived
          // variable.
          TypeType refType = getAssociationType(argAssoc);
          patternType.setClassName(refType.getClassName());
          String varRef = var(patternType);
          patternType.setVar(varRef);
          aggregateType.setPattern(patternExpr);
          AggregateSpecType aggregateSpec = factory.createAggregateSpecType();
          aggregateType.getSpecs().add(aggregateSpec);
          AggregateFunctionType aggregateFunction = factory.createAggregateFunctionType();
          aggregateSpec.setFunction(aggregateFunction);
          // The called name becomes the function name, which aggregate() later matches against the
          // builtin names or resolves as a custom class.
          aggregateFunction.setClassName(varName);
          if (attrArg != null) {
            ExprType arg = factory.createExprType();
            aggregateFunction.setExpression(arg);
            PrimaryExprType refArg = factory.createPrimaryExprType();
            arg.setPrimary(refArg);
            // With association.attribute, the aggregated expression is that attribute of the new
            // pattern's variable.
            refArg.setQname(varRef + "." + helperArg.getName());
          }
          String agg = var(aggregateSpec);
          VarType vtype = factory.createVarType();
          aggregateSpec.setVar(vtype);
          // Placeholder type; aggregate() replaces it with the result type.
          vtype.setType(factory.createTypeType());
          vtype.setName(agg);
          // The call is replaced by a plain reference to the aggregate's result variable.
          primExp.setQname(agg);
          primExp.getSuffix().clear();
        }
      }
    }
    return refAssoc;
  }

  /**
   * True when the primary is a name whose first suffix is a call's argument list.
   */
  private boolean isAggFunction(PrimaryExprType primExp) {
    if (!isSet(primExp.getQname())) return false;
    if (!isSet(primExp.getSuffix())) return false;
    if (getArgs(primExp.getSuffix().listIterator()) == null) return false;
    return true;
  }
}
