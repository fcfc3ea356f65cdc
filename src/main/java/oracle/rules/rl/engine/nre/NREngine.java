/*
 * Compiles parsed rule-language trees into NRE runtime structures: condition elements (CEs) kept
 * on a stack in each rule's RuleContext, and Funcall trees carried by expression contexts.
 * interpret builds one rule while holding the working-memory lock. It starts from the rule's root
 * CE, whose test is an "and" Funcall, then walks the if part, the actions and the rule properties.
 * interpretExpr recurses by expression kind. For the pattern-forming kinds (and/or over patterns,
 * not, exists, pattern, aggregate, top-level resultset cast) it pushes and pops CEs and returns
 * null; for plain expressions it returns a context holding a Funcall. interpretPrimaryExpr and
 * interpretMember resolve names, literals, calls and suffix chains, and freeze can generate byte
 * code for the finished rulesets.
 */
package oracle.rules.rl.engine.nre;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import oracle.rules.rl.RLClass;
import oracle.rules.rl.RuleSession;
import oracle.rules.rl.common.ClassSymbol;
import oracle.rules.rl.common.FunctionSymbol;
import oracle.rules.rl.common.QNameHelper;
import oracle.rules.rl.common.VariableSymbol;
import oracle.rules.rl.engine.Builtins;
import oracle.rules.rl.engine.Cast;
import oracle.rules.rl.engine.Casts;
import oracle.rules.rl.engine.Engine;
import oracle.rules.rl.engine.EngineConfig;
import oracle.rules.rl.engine.ExprCtx;
import oracle.rules.rl.engine.Factory;
import oracle.rules.rl.engine.RLRule;
import oracle.rules.rl.engine.RLRulegroup;
import oracle.rules.rl.engine.shrt.BooleanValue;
import oracle.rules.rl.engine.shrt.FieldFunction;
import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.FuncallValue;
import oracle.rules.rl.engine.shrt.JavaPropertyFunction;
import oracle.rules.rl.engine.shrt.MethodFunction;
import oracle.rules.rl.engine.shrt.RLPropertyFunction;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.Types;
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.xml.ActionBlockType;
import oracle.rules.rl.xml.AggregateFunctionType;
import oracle.rules.rl.xml.AggregateSpecType;
import oracle.rules.rl.xml.AggregateType;
import oracle.rules.rl.xml.Arguments;
import oracle.rules.rl.xml.AssignType;
import oracle.rules.rl.xml.BinPlusOp;
import oracle.rules.rl.xml.BinaryOp;
import oracle.rules.rl.xml.ClassDefType;
import oracle.rules.rl.xml.CompareOp;
import oracle.rules.rl.xml.CompareType;
import oracle.rules.rl.xml.ExprType;
import oracle.rules.rl.xml.InstanceOfType;
import oracle.rules.rl.xml.LiteralType;
import oracle.rules.rl.xml.NewType;
import oracle.rules.rl.xml.PatternType;
import oracle.rules.rl.xml.PrimaryExprType;
import oracle.rules.rl.xml.Primitive;
import oracle.rules.rl.xml.RuleType;
import oracle.rules.rl.xml.TernaryOp;
import oracle.rules.rl.xml.TypeType;
import oracle.rules.rl.xml.UnaryOp;
import oracle.rules.rl.xml.VarType;

/**
 * Engine implementation backed by the NRE runtime.
 */
public class NREngine extends Engine {
  /** Whether byte code should be generated */
  protected boolean generateByteCode = true;

  /**
   * Constructs a new engine.
   *
   * @param session the session to which this engine belongs
   * @param cfg     configuration information
   * @param fact    RL factory
   */
  public NREngine(RuleSession session, EngineConfig cfg,
                      Factory fact) throws RLException {
    // Java runs the superclass constructor first, so the inherited symbols table already exists
    // when it is handed to the new NRE runtime. A ruleset named main is registered in that runtime
    // straight away.
    super(session, cfg, fact);
    runtime = new NRE(session, symbols, cfg);
    runtime.addRuleset("main");
    // The configured value is the default. A readable, non-null system property overrides it, and
    // Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1" turn
    // generation off.
    generateByteCode = cfg.getGenerateByteCode();
    try {
      final String s =
        System.getProperty("oracle.rules.rl.engine.nre.generateByteCode");
      if (s != null) {
        generateByteCode = Boolean.valueOf(s).booleanValue();
      }
    } catch (SecurityException e) {
      // ignored, keep the configured value
    }
  }

  @Override
  public NREngine newPeerInstance(RuleSession session)
    throws RLException {
    // Builds an engine for another session through the private constructor, whose runtime is
    // derived from this engine's NRE.
    return new NREngine(this, session);
  }

  private NREngine(NREngine base, RuleSession session) throws RLException {
    super(base, session);
    // The peer's runtime is built from the base engine's NRE together with the new session and the
    // symbols that the superclass constructor set up for the peer.
    runtime = new NRE((NRE)base.runtime, session, symbols);
  }

  @Override
  public Iterator getFactIds() {
    // Fact ids are produced by wrapping the runtime's fact listing in an IdIterator.
    return new IdIterator(runtime.listFacts());
  }

  @Override
  protected boolean isFunctionOptimized(String name) {
    // Both optimized-function hooks cast the runtime to NRE, which is the only runtime class these
    // constructors create.
    return ((NRE)runtime).isFunctionOptimized(name);
  }

  @Override
  protected Object callFunctionOptimized(String name,
                                             List args)
    throws RLException {
    return ((NRE)runtime).callFunctionOptimized(name, args);
  }

  @Override
  public void interpret(RuleType rule, oracle.rules.rl.engine.Context cx)
    throws RLException {
    // The generic context is cast to this package's Context, because the CE stack, the local
    // symbol frames and the LHS flag used below are reached through it.
    Context ctx = (Context)cx;
    NRE rt = (NRE)runtime;

    ctx.setLineAndColumn(rule.getLine(), rule.getColumn());

    String name = rule.getQname();
    String ruleset = getCurrentRuleset();
    // A non-bounded frame holds the rule's local variables. It is pushed before the lock is taken
    // and emptied by popAllFrames once the rule is complete.
    ctx.getLocalSymbols().pushFrame(false);
    NRRule r = null;
    // Holding the working-memory lock keeps rule construction, including removal of a same-named
    // rule, from interleaving with other code that locks the same object.
    synchronized (rt.getWorkingMemoryLock()) {
      try {
        ctx.pushExtraContext("Rule(" + name + ")");
        pushPatternContext(ctx, "none", rule.getLine());

        // The target ruleset is looked up by the engine's current ruleset name, and the new rule
        // joins the rulegroup that is current in the context.
        NRRuleset rs = (NRRuleset)rulesets.get(ruleset);
        RLRulegroup rg = ctx.currentRulegroup();

        // replace an existing rule of the same name
        r = (NRRule)rs.getRule(name);
        // Redefining a rule name first detaches the old rule from the runtime and clears it from
        // the ruleset, so only the new definition stays registered under that name.
        if (r != null) {
          r.removeRule(rt);
          rt.clearRule(ruleset, name);
        }

        // The rule is created through the factory, has its runtime data initialised, and is added
        // to the ruleset before any CE is built. This lets the catch block remove it again by name
        // if interpretation fails.
        r = (NRRule)factory.newRLRule(name, rs, rg);
        r.initRuleData(rt);
        rs.addRule(r, rg);
        RuleContext rc = new RuleContext(r);
        ctx.pushRuleContext(rc);

        CE ce = r.getCE();
        rc.pushCE(ce);
        // The root CE's test starts as an empty "and"; a non-null context returned for the if part
        // is appended to it as one more conjunct.
        ce.setTestFC(ctx.createFuncall("and", rt));

        // logical
        boolean later = false;
        ExprCtx logA = getRulePropertyValue(rule, "logical", ctx);
        // The "logical" property works as follows: a positive value is the number of leading
        // result-set operands the logical CE covers, -1 defers closing it until the whole if part
        // is done, and 0 (false) adds no logical CE.
        int logI = logA == null ? 0 : logA.literalValue().intValue(null);
        // Example: a value of 2 stores a logical count of 2; -1 sets later; any non-zero value
        // pushes a LogicalCE under the root CE, opens an AndCE inside it, and marks the runtime as
        // using logical support.
        if (logI != 0) {
          if (logI <= 0) {
            if (logI == -1) {
              later = true;
            }
          } else {
            rc.setLogicalCount(logI);
          }
          LogicalCE logCE = new LogicalCE(r, rt);
          ce.addCE(logCE);
          rc.pushCE(logCE);
          setupAndCE(rt, ctx, rc);
          rt.setUsingLogical();
        }

        // if
        ExprType c = rule.getIf();
        if (c != null) {
          // The LHS flag is on only while the if part is interpreted. interpretMember models field
          // access on pattern variables as slots only under it, and inLogical counts operands only
          // under it, so it must be cleared before the action block.
          ctx.setLHS(true);
          ExprCtx ecx = interpretExpr(c, ctx);
          if (ecx != null) {
            ce.addToTestFC(ecx.exprValue());
          }
          ctx.setLHS(false);
        }

        // Example: with logical 2 and an if part of two patterns joined by and, updateLogical
        // lowers the count 2→1→0, so only the current pattern is finished here and the loop below
        // closes the LogicalCE with the rest. With logical 1 on a single pattern, or with -1, the
        // count is 1 or later is set, so finishLogicalCE closes it now.
        if (!later && rc.getLogicalCount() != 1) {
          finishCurrentPattern(ctx);
        } else {
          finishLogicalCE(ctx);
          rc.setLogicalCount(0);
        }
        // Every CE still on the stack, the root included, is popped and finished innermost first.
        // After this no CE is open for the rule.
        while (rc.ceCount() > 0) {
          CE c0 = rc.popCE();
          c0.finish();
        }
        popPatternContext(ctx);
        ctx.setReferencePtLine(0); // ReferencePt no longer valid

        // then
        ArrayList v = new ArrayList();
        ActionBlockType acts = rule.getThen();
        if (acts != null) {
          interpretActionBlock(acts, v, ctx);
        }

        ExprCtx exprCtx;
        exprCtx = getRulePropertyValue(rule, "priority", ctx);
        if (exprCtx != null) {
          // Priority is evaluated as an expression against the runtime's global context, so it
          // need not be a literal. The boolean properties below read a literal, and any value
          // other than BooleanValue.TRUE sets them false.
          int propVal = exprCtx.exprValue().
                                             intValue(rt.getGlobalContext());
          r.setPriority(propVal);
        }

        exprCtx = getRulePropertyValue(rule, "autofocus", ctx);
        if (exprCtx != null) {
          Object propVal = exprCtx.literalValue();
          r.setAutoFocus(propVal.equals(BooleanValue.TRUE));
        }

        exprCtx = getRulePropertyValue(rule, "loop", ctx);
        if (exprCtx != null) {
          Object propVal = exprCtx.literalValue();
          r.setLoop(propVal.equals(BooleanValue.TRUE));
        }

        exprCtx = getRulePropertyValue(rule, "active", ctx);
        if (exprCtx != null) {
          Object propVal = exprCtx.literalValue();
          r.setActive(propVal.equals(BooleanValue.TRUE));
        }

        // The date form is applied before the dates because setEffectiveDateForm rejects a change
        // once either date is set. The start and end setters then check the dates against each
        // other unless the form is 3.
        exprCtx = getRulePropertyValue(rule, "effectiveDateForm", ctx);
        if (exprCtx != null) {
          int propVal = exprCtx.exprValue().
                                             intValue(rt.getGlobalContext());
          setEffectiveDateForm(r, propVal);
        }

        exprCtx = getRulePropertyValue(rule, "effectiveStartDate", ctx);
        if (exprCtx != null) {
          // The evaluated value is cast to Calendar. A ClassCastException from a value of another
          // type is wrapped as an engine exception by the catch below.
          Calendar propVal = (Calendar)exprCtx.exprValue().
                                               javaObjectValue(rt.getGlobalContext());
          setEffectiveStartDate(r, propVal);
        }

        exprCtx = getRulePropertyValue(rule, "effectiveEndDate", ctx);
        if (exprCtx != null) {
          Calendar propVal = (Calendar)exprCtx.exprValue().
                                               javaObjectValue(rt.getGlobalContext());
          setEffectiveEndDate(r, propVal);
        }

        // Actions are attached and the rule is completed before the EVENT_DEFRULE broadcast, so
        // listeners see a finished rule. An auto-focus rule also flags the runtime that one is
        // present.
        r.setActions(v);
        r.complete(rt);
        rt.broadcastEvent(RT.EVENT_DEFRULE, r, rt.getGlobalContext());
        if (r.isAutoFocus()) {
          rt.setAutoFocusRulePresent();
        }
        ctx.popExtraContext();
        ctx.popRuleContext();
        ctx.getLocalSymbols().popAllFrames();
      } catch (Exception e) {
        // On any failure the partly built rule is removed from the runtime and its ruleset. An
        // RLException is rethrown as it is, and any other exception is wrapped with its text as
        // the message.
        if (r != null) {
          r.removeRule(rt);
          rt.clearRule(ruleset, name);
        }
        if (e instanceof RLException) {
          throw (RLException)e;
        }
        throw ctx.getExceptionFactory().
          createEngineException(e.toString(), e);
      }
    }
    // After the lock is released, the new rule is evaluated at once when its ruleset has already
    // been evaluated or when it has auto-focus; otherwise it waits for the ruleset's evaluation.
    if (rt.isRulesetEvaluated(ruleset) || r.isAutoFocus()) {
      rt.evaluateRule(r);
    }
  }

  @Override
  public void finishCurrentPattern(oracle.rules.rl.engine.Context cx)
    throws RLException {
    RuleContext rc = ((Context)cx).currentRuleContext();
    // A null current pattern means no pattern is open. The resultset cast branch of interpretExpr
    // relies on this to tell a top-level cast from one inside a pattern.
    rc.setCurrentPattern(null);
  }

  AndCE setupAndCE(NRE rt, Context ctx, RuleContext rc)
    throws RLException {
    // Opens a new AndCE as a child of the current CE and pushes it. Its empty "and" test collects
    // the conjuncts that follow, which is how callers reopen a conjunction after closing a
    // compound CE.
    AndCE andCE = new AndCE(rc.getRule());
    CE cur = rc.currentCE();
    cur.addCE(andCE);
    rc.pushCE(andCE);
    andCE.setTestFC(ctx.createFuncall("and", rt));
    return andCE;
  }

  @Override
  public ExprCtx interpretExpr(ExprType expr, oracle.rules.rl.engine.Context cx)
    throws RLException {
    Context ctx = (Context)cx;
    NRE rt = (NRE)runtime;
    // A fresh context is created for each expression. The pattern-forming branches set it to null
    // so that callers add nothing to their test Funcall.
    NRExprCtx ecx = (NRExprCtx)factory.newExprCtx(runtime);
    TypeType type = expr.getType();
    ctx.setLineAndColumn(expr.getLine(), expr.getColumn());
    Primitive p = type.getPrimitive();
    if (p != null) {
      Primitive newP = null;
      // Narrow or unsigned primitive types are widened before use. For example NON_NEGATIVE_BYTE
      // becomes SHORT, UNSIGNED_SHORT becomes INT, and both char variants become CHAR, while the
      // array flag is kept. The widened type is interned and written back to the expression so
      // later passes see the same object.
      if (p == Primitive.CHAR_NON_NEGATIVE_BYTE ||
          p == Primitive.CHAR_NON_NEGATIVE_SHORT) {
        newP = Primitive.CHAR;
      } else if (p == Primitive.NON_NEGATIVE_BYTE) {
        newP = Primitive.SHORT;
      } else if (p == Primitive.NON_NEGATIVE_SHORT ||
                 p == Primitive.UNSIGNED_SHORT) {
        newP = Primitive.INT;
      }
      if (newP != null) {
        TypeType newType = new TypeType();
        newType.setPrimitive(newP);
        newType.setArray(type.isArray());
        // make sure that the type is interned
        type = rt.getRLSession().internTypeType(newType);
        // but also reset this one
        expr.setType(type);
      }
    }
    ecx.setType(type);

    Object and;
    if ((and = expr.getAnd()) != null) {
      // and
      List operands = ((BinPlusOp)and).getOperand();
      // check for compound CEs (non-recursively)
      boolean autopop = false;
      // Only the first operand decides the mode: if it forms a CE, every operand is interpreted as
      // part of a pattern conjunction, otherwise the whole and becomes a boolean "and" Funcall.
      if (isCE((ExprType)operands.get(0))) {
        RuleContext rc = ctx.currentRuleContext();
        finishCurrentPattern(ctx);

        // An AndCE already on top of a stack deeper than one is reused. Otherwise a new one is
        // opened and autopop records that it must be finished and popped after the operands.
        if (rc.ceCount() <= 1 || !(rc.currentCE() instanceof AndCE)) {
          setupAndCE(rt, ctx, rc);
          autopop = true;
        }

        // Whether to count operands against the logical count is decided once, before the first
        // operand, and then only updated by updateLogical.
        boolean updateLog = inLogical(ctx);
        for(Iterator added = operands.iterator(); added.hasNext(); ) {
          ExprType eX = (ExprType)added.next();
          if (updateLog) {
            // Once updateLogical returns false, the logical CE has been closed, and this operand
            // and those that follow are no longer counted.
            updateLog = updateLogical(eX, ctx);
          }
          ExprCtx eC = interpretExpr(eX, ctx);
          if (eC != null) {
            rc.currentCE().addToTestFC(eC.exprValue());
          }
        }
        // The check below requires the popped CE to be the AndCE opened here, so an operand that
        // leaves another CE on top makes interpretation fail rather than build a misnested rule.
        finishCurrentPattern(ctx);
        if (autopop) {
          rc.currentCE().finish();
          CE cur = rc.popCE();
          if (!(cur instanceof AndCE)) {
            throw ctx.getExceptionFactory().
            createEngineException("and CE mismatch: got: " + cur + "  " +
                                  ctx.currentRuleContext().ceCount() +
                                  " CEs left on stack");
          }
        }
        ecx = null;
      } else {
        // Each operand's value is appended in source order, so the runtime "and" receives its
        // operands in the order they were written.
        Funcall fc = ctx.createFuncall("and", rt);
        for(Iterator added = operands.iterator(); added.hasNext(); ) {
          ExprType eX = (ExprType)added.next();
          ExprCtx eC = interpretExpr(eX, ctx);
          fc.add(eC.exprValue());
        }
        ecx.addFuncall(fc, boolean.class);
      }

    } else if ((and = expr.getOr()) != null) {
      // or
      List operands = ((BinPlusOp)and).getOperand();
      // check for compound CEs (non-recursively)
      CE top = null;
      CE nextCE = null;

      RuleContext rc = null;
      if (!isCE((ExprType)operands.get(0))) {
        // When detectIsAnyOfCase returns a Funcall, that call stands for the whole or; only a null
        // result builds a plain "or" over every operand.
        Funcall fc = detectIsAnyOfCase(operands, ctx);
        if (fc == null) {
          // normal case
          Funcall tmp = ctx.createFuncall("or", rt);
          ecx.addFuncall(tmp, boolean.class);
          for(Iterator added = operands.iterator(); added.hasNext(); ) {
            ExprType eX = (ExprType)added.next();
            ExprCtx eC = interpretExpr(eX, ctx);
            tmp.add(eC.exprValue());
          }
        } else {
          // detected as isAnyOf, use the Funcall as the return value
          ecx.addFuncall(fc, boolean.class);
        }
      } else {
        // or-pattern
        rc = ctx.currentRuleContext();
        finishCurrentPattern(ctx);

        // An open AndCE that is not the root is finished and popped first, so the OrCE becomes its
        // sibling under the parent CE rather than its child.
        if (rc.currentCE() instanceof AndCE && rc.ceCount() > 1) {
          CE cur = rc.popCE();
          cur.finish();
        }

        CE rootCE = new OrCE(rc.getRule());
        rc.currentCE().addCE(rootCE);
        rc.pushCE(rootCE);

        // The alternatives are not counted against a logical count: an or is one operand of its
        // and, or the logical CE wraps it whole.
        for(Iterator opers = operands.iterator(); opers.hasNext(); ) {
          ExprType eX = (ExprType)opers.next();
          // Bounded frame: variables bound inside an alternative are dropped by popBoundedFrames
          // after it, so each alternative may bind the same name.
          ctx.getLocalSymbols().pushFrame(true);
          // Each alternative gets an AndCE top with a second AndCE nested in it, and the
          // alternative's tests go into the inner one.
          top = new AndCE(rc.getRule());
          rc.currentCE().addCE(top);
          rc.pushCE(top);
          top.setTestFC(ctx.createFuncall("and", rt));
          nextCE = new AndCE(rc.getRule());
          rc.currentCE().addCE(nextCE);
          rc.pushCE(nextCE);
          nextCE.setTestFC(ctx.createFuncall("and", rt));
          ExprCtx eC = interpretExpr(eX, ctx);
          if (eC != null) {
            rc.currentCE().addToTestFC(eC.exprValue());
          }
          // Pops until top itself has been popped and finished. Example: after a single-pattern
          // alternative the stack ends with OrCE, top, next, so next and then top are popped and
          // OrCE is current again for the next alternative.
          while (nextCE != top) {
            nextCE = rc.popCE();
            nextCE.finish();
          }
          ctx.getLocalSymbols().popBoundedFrames();
        }
        finishCurrentPattern(ctx);

        // This unwinds up to and including the OrCE. A fresh AndCE is then opened so that patterns
        // after the or join a new conjunction.
        while (nextCE != rootCE) {
          nextCE = rc.popCE();
          nextCE.finish();
        }
        setupAndCE(rt, ctx, rc);
        ecx = null;
      }

    } else if ((and = expr.getNot()) != null) {
      // not
      ExprType operand = ((UnaryOp)and).getOperand();
      CE notCE = null;
      Funcall fc = null;
      RuleContext rc = null;
      if (isCE(operand)) {
        // pattern-form of not
        rc = ctx.currentRuleContext();
        finishCurrentPattern(ctx);
        // As with or, an open non-root AndCE is closed first so the NotCE is added to that AndCE's
        // parent.
        if (rc.currentCE() instanceof AndCE && rc.ceCount() > 1) {
          CE cur = rc.popCE();
          cur.finish();
        }
        notCE = new NotCE(rc.getRule(), rt);
        rc.currentCE().addCE(notCE);
        rc.pushCE(notCE);
        notCE.setTestFC(ctx.createFuncall("and", rt));
        ctx.getLocalSymbols().pushFrame(true);
        // An exists directly inside not is unwrapped, so "not exists X" compiles to one NotCE
        // around X's pattern instead of a NotCE holding an ExistsCE.
        if (operand.getExists() != null) {
          operand = operand.getExists().getOperand();
        }
      } else {
        // not as distinct function
        fc = ctx.createFuncall("not", rt);
      }
      ExprCtx eC = interpretExpr(operand, ctx);
      if (notCE != null) {
        // The bounded frame is dropped before the CEs are unwound, so variables bound inside the
        // not are not visible to the rest of the rule.
        ctx.getLocalSymbols().popBoundedFrames();
        finishCurrentPattern(ctx);
        if (eC != null) {
          rc.currentCE().addToTestFC(eC.exprValue());
        }
        CE cur = null;
        // Pops up to and including the NotCE, finishing each CE on the way, then reopens an AndCE
        // for what follows.
        while (cur != notCE) {
          cur = rc.popCE();
          cur.finish();
        }
        setupAndCE(rt, ctx, rc);
        ecx = null;
      } else {
        // In the non-pattern form the operand's value becomes the single argument of a boolean
        // "not" Funcall.
        fc.add(eC.exprValue());
        ecx.addFuncall(fc, boolean.class);
      }

    } else if ((and = expr.getExists()) != null) {
      // exists
      UnaryOp not = (UnaryOp)and;
      RuleContext rc = ctx.currentRuleContext();
      finishCurrentPattern(ctx);

      // The exists branch follows the same steps as the pattern form of not, but with an ExistsCE
      // and no exists unwrapping. Its bounded frame is popped only after the new AndCE has been
      // opened.
      if (rc.currentCE() instanceof AndCE && rc.ceCount() > 1) {
        CE cur = rc.popCE();
        cur.finish();
      }

      CE existsCE = new ExistsCE(rc.getRule(), rt);
      rc.currentCE().addCE(existsCE);
      rc.pushCE(existsCE);
      existsCE.setTestFC(ctx.createFuncall("and", rt));
      ctx.getLocalSymbols().pushFrame(true);
      ExprCtx eC = interpretExpr(not.getOperand(), ctx);
      finishCurrentPattern(ctx);
      if (eC != null) {
        rc.currentCE().addToTestFC(eC.exprValue());
      }

      ecx = null;
      CE cur = null;
      while (cur != existsCE) {
        cur = rc.popCE();
        cur.finish();
      }
      setupAndCE(rt, ctx, rc);
      ctx.getLocalSymbols().popBoundedFrames();

    } else if ((and = expr.getPattern()) != null) {
      // pattern
      PatternType pat = (PatternType)and;
      // Any previous pattern is closed before this one opens, so slot tests below attach to this
      // pattern. The non-bounded frame keeps the pattern variable visible to later parts of the
      // rule.
      finishCurrentPattern(ctx);

      ctx.getLocalSymbols().pushFrame(false);
      String className = pat.getClassName();
      String varName = pat.getVar();

      ClassSymbol cl = ctx.lookupClass(className);
      // A class symbol without an RL class definition is treated as unknown to RL and is resolved
      // through the runtime as a Java class; one with a definition is loaded with RLClass.forName.
      boolean unknownClass = (cl.getClassDef() != null) ? false : true;
      RLPattern rlPat = new RLPattern(className, unknownClass);

      RuleContext rc = ctx.currentRuleContext();
      rc.setCurrentPattern(rlPat);
      NRRule r = rc.getRule();
      // The index returned by addToSignature is this pattern's position in the rule's signature
      // and is stored in its PatternBinding.
      int signature = r.addToSignature(rlPat);

      Object javaClass;
      if (cl.getClassDef() != null) {
        javaClass = RLClass.forName(className, rt.getRLSession());
      } else {
        javaClass = rt.findClass(className);
      }
      r.addFactType(className, javaClass);

      FactTypeInfo fti = r.getFactTypeInfo(className);
      // The fact type information is passed to the rule context, which records it against any
      // enclosing aggregate or not/exists CE.
      rc.seInAggregateNotExists(fti);

      PatternBinding binding;
      binding = new PatternBinding(className, signature, unknownClass);
      rlPat.setPatternBinding(binding);

      rt.addFactTypeToWorkingMemory(r, className, javaClass);

      // A pattern without an explicit variable is named after the unqualified part of its class
      // name as split by QNameHelper.
      if (varName == null) {
        QNameHelper qh = new QNameHelper(className);
        varName = qh.getName();
      }

      TypeType patType = new TypeType();
      patType.setClassName(className);
      patType.setJavaClass(pat.isJavaClass());
      PatternVariable vi = new PatternVariable(varName, patType);
      vi.setPattern(rlPat);
      vi.setRTName(toJessVarName(varName));

      addLocal(varName, vi, ctx);
      // The placeholder pattern context is replaced by one named after the pattern variable, so
      // later error context points at this pattern.
      popPatternContext(ctx);
      pushPatternContext(ctx, varName, expr.getLine());
      List attributes = pat.getAttribute();

      // Attribute equality tests collect in this "and", which is added to the current CE's test
      // only after all attributes are processed.
      Funcall lvl2 = ctx.createFuncall("and", rt);

      for(Iterator attz = attributes.iterator(); attz.hasNext(); ) {
        PatternType.Attribute att = (PatternType.Attribute)attz.next();
        String attName = att.getName();
        // Every attribute named in the pattern is recorded as a tested property of the fact type,
        // whether it is compared with a value or bound to a variable.
        fti.addTestedProperty(attName);
        RLPattern.Slot slot;
        slot = rlPat.getSlot(attName, ctx, runtime);
        slot.setBinding(ctx, (NRE)runtime);

        String var = null;
        PrimaryExprType rhs;
        VarType rhsVar;
        if ((rhs = att.getValue()) != null) {
          // A value attribute becomes an equality test between the slot binding and the
          // interpreted value, using the attribute's declared RL type to select the comparison.
          // The generated LHS name is stored as the slot's variable.
          var = ctx.generateLHSVarName();
          ExprCtx lc = interpretPrimaryExpr(rhs, ctx, false);
          // now do the test
          ClassDefType.Attribute rlAtt = (ClassDefType.Attribute)cl.getProperties().
            get(attName);
          Funcall fc = getOpCall(CompareOp.EQ.value(),
                                 rlAtt.getType(), ctx);
          fc.add(slot.getBinding());
          fc.add(lc.exprValue());
          lvl2.add(new FuncallValue(fc, boolean.class));
        } else if ((rhsVar = att.getVar()) != null) {
          // A variable attribute binds the slot. The SlotVariable is registered under its RL name,
          // while the slot itself records the runtime name from toJessVarName.
          var = rhsVar.getName();

          String rtName = toJessVarName(var);
          TypeType tt = rhsVar.getType();
          SlotVariable vi2 = new SlotVariable(var, tt, slot);
          vi2.setRTName(rtName);
          addLocal(var, vi2, ctx);
          var = rtName;
        } else {
          throw ctx.getExceptionFactory().
            createEngineException("Unexpected attribute setting");
        }

        slot.setVar(var);
      }
      if (lvl2.size() > 1) {
        // add the constraints associated with this pattern
        rc.currentCE().addToTestFC(new FuncallValue(lvl2, boolean.class));
      }
      ecx = null;

    } else if ((and = expr.getPrimary()) != null) {
      ecx = (NRExprCtx)interpretPrimaryExpr((PrimaryExprType)and, ctx, false);

    } else if ((and = expr.getCast()) != null) {
      // cast
      ExprType.Cast cast = (ExprType.Cast)and;
      ExprType operand = cast.getOperand();
      // When no cast is registered for the target type's key, or an object or array cast widens,
      // the operand's context is returned unchanged.
      String type2CastKey = Casts.getCastKey(type);
      // The operand is interpreted before the cast is looked up, so its patterns and bindings are
      // built in either case.
      NRExprCtx ecx2 = (NRExprCtx)interpretExpr(operand, ctx);
      Cast castI = Casts.getCast(type2CastKey);
      if (castI != null) {
        Funcall fc = castI.cast(ecx2, type, ctx, rt);
        Class jtype = rlTypeToJavaType(type);
        boolean resultSet = type2CastKey.equals("resultset");

        if (resultSet) {
          RuleContext rc = ctx.currentRuleContext();
          // A resultset cast with no open pattern becomes a standalone TestCE. The open AndCE is
          // closed, the test is added to the parent and finished at once, and a new AndCE is
          // opened; inside a pattern the cast is an ordinary Funcall instead.
          if (rc.getCurrentPattern() == null) {
            // this is a generating resultset cast at top-level.
            // Turn it into a TestCE filter
            if (ecx.getFuncall() != null) {
              throw ctx.getExceptionFactory().
                createEngineException("CAST: whoa, there are tests: " +
                                      ecx.getFuncall());
            }
            CE curCE = null;
            if (rc.currentCE() instanceof AndCE && rc.ceCount() > 1) {
              curCE = rc.popCE();
              curCE.finish();
            }
            CE te = new TestCE(rc.getRule());
            te.setTestFC(fc);
            ((TestCE)te).setReferencesPattern(ecx2.referencesPattern());
            rc.currentCE().addCE(te);
            te.finish();
            setupAndCE(rt, ctx, rc);
            ecx = null;
          } else {
            ecx.addFuncall(fc, jtype);
          }
        } else if (cast.isNarrow() || !type2CastKey.equals("Object")) {
          ecx.addFuncall(fc, jtype);
          ecx.setType(type);
        } else {
          // cast is redundant
          ecx = ecx2;
        }
      } else {
        // no cast needed
        ecx = ecx2;
      }

    } else if ((and = expr.getCompare()) != null) {
      // compare (not members, since they're special)
      CompareType rhs = (CompareType)and;
      CompareOp op = rhs.getOp();
      List operands = rhs.getOperand();
      ExprType sub1 = ((ExprType)operands.get(0));
      ExprType sub2 = ((ExprType)operands.get(1));
      // Both operands are interpreted left to right, and getCompareFuncall chooses the comparison
      // from their types.
      ecx.addFuncall(getCompareFuncall(op, interpretExpr(sub1, ctx),
                                       interpretExpr(sub2, ctx), ctx),
                     boolean.class);
    } else if ((and = expr.getAdd()) != null) {
      // add
      List operands = ((BinPlusOp)and).getOperand();
      // The operator Funcall is attached to ecx before processOperands appends the operands to the
      // same Funcall object, so the attached call ends up holding all of them.
      Funcall op = getOpCall("add", type, ctx);
      ecx.addFuncall(op, rlTypeToJavaType(type));
      processOperands(operands.iterator(), op, ctx);
    } else if ((and = expr.getSub()) != null) {
      // subtract
      List operands = ((BinaryOp)and).getOperand();
      // Subtraction and division are strictly binary: only the first two operands are read and
      // added in order.
      ExprType operand1 = (ExprType)operands.get(0);
      ExprType operand2 = (ExprType)operands.get(1);
      ExprCtx eC1 = interpretExpr(operand1, ctx);
      ExprCtx eC2 = interpretExpr(operand2, ctx);
      Funcall fc = getOpCall("sub", type, ctx);
      fc.add(eC1.exprValue());
      fc.add(eC2.exprValue());
      ecx.addFuncall(fc, rlTypeToJavaType(type));
    } else if ((and = expr.getNeg()) != null) {
      // negate
      UnaryOp neg = (UnaryOp)and;
      NRExprCtx eC1 = (NRExprCtx)interpretExpr(neg.getOperand(), ctx);
      Funcall fc = getOpCall("neg", type, ctx);
      fc.add(eC1.exprValue());
      ecx.addFuncall(fc, rlTypeToJavaType(type));
    } else if ((and = expr.getMult()) != null) {
      //  multiply
      List operands = ((BinPlusOp)and).getOperand();
      Funcall op = getOpCall("mult", type, ctx);
      ecx.addFuncall(op, rlTypeToJavaType(type));
      processOperands(operands.iterator(), op, ctx);
    } else if ((and = expr.getDiv()) != null) {
      // divide
      List operands = ((BinaryOp)and).getOperand();
      ExprType operand1 = (ExprType)operands.get(0);
      ExprType operand2 = (ExprType)operands.get(1);
      ExprCtx eC1 = interpretExpr(operand1, ctx);
      ExprCtx eC2 = interpretExpr(operand2, ctx);
      Funcall fc = getOpCall("div", type, ctx);
      fc.add(eC1.exprValue());
      fc.add(eC2.exprValue());
      ecx.addFuncall(fc, rlTypeToJavaType(type));
    } else if ((and = expr.getInstanceOf()) != null) {
      InstanceOfType tx = (InstanceOfType)and;
      ExprCtx eC = interpretExpr(tx.getInstance(), ctx);
      Funcall fc = ctx.createFuncall("instanceof", rt);
      fc.add(eC.exprValue());
      // The right side of instanceof is passed as a symbol value holding the type's name rather
      // than as an evaluated expression.
      fc.add(rt.getValueFactory().getSymbolValue(oracle.rules.rl.analyze.TypeFactory.name(tx.getType())));
      ecx.addFuncall(fc, boolean.class);
    } else if ((and = expr.getAssign()) != null) {
      // assign
      TypeType tt = ((AssignType)and).getTarget().getType();
      // The assignment's result is typed by its target's declared type, not by the type of the
      // whole expression.
      Funcall fc = interpretAssignment((AssignType)and, ecx, ctx);
      ecx.addFuncall(fc, rlTypeToJavaType(tt));
    } else if ((and = expr.getIncrDecr()) != null) {
      // incr/decr
      throw ctx.getExceptionFactory().
        createEngineException("Incr/Decr expression not implemented");
    } else if ((and = expr.getConditional()) != null) {
      // conditional

      java.util.List vals = ((TernaryOp)and).getOperand();
      // All three operands are interpreted in order, condition first, and become the arguments of
      // "conditional-expr".
      ExprCtx eC1 = interpretExpr((ExprType)vals.get(0), ctx);
      ExprCtx eC2 = interpretExpr((ExprType)vals.get(1), ctx);
      ExprCtx eC3 = interpretExpr((ExprType)vals.get(2), ctx);
      Funcall fc = ctx.createFuncall("conditional-expr", rt);
      fc.add(eC1.exprValue());
      fc.add(eC2.exprValue());
      fc.add(eC3.exprValue());
      ecx.addFuncall(fc, rlTypeToJavaType(type));
    } else if ((and = expr.getRem()) != null) {
      // remainder
      List operands = ((BinaryOp)and).getOperand();
      // Remainder and power pass their operands to processOperands in the same way as add and
      // mult.
      Funcall op = getOpCall("mod", type, ctx);
      ecx.addFuncall(op, rlTypeToJavaType(type));
      processOperands(operands.iterator(), op, ctx);
    } else if ((and = expr.getPow()) != null) {
      // power
      List operands = ((BinaryOp)and).getOperand();
      Funcall op = getOpCall("pow", type, ctx);
      ecx.addFuncall(op, rlTypeToJavaType(type));
      processOperands(operands.iterator(), op, ctx);
    } else if ((and = expr.getAggregate()) != null) {
      // aggregate
      AggregateType agg = (AggregateType)and;
      RuleContext rc = ctx.currentRuleContext();
      finishCurrentPattern(ctx);
      // The current CE is finished before a non-root AndCE is popped, unlike the other compound
      // forms, which pop first and then finish.
      rc.currentCE().finish();
      if (rc.currentCE() instanceof AndCE && rc.ceCount() > 1) {
        rc.popCE();
      }
      AggregateCE aggCE = new AggregateCE(rc.getRule(), rt);
      rc.currentCE().addCE(aggCE);
      rc.pushCE(aggCE);
      aggCE.setTestFC(ctx.createFuncall("and", rt));
      ctx.getLocalSymbols().pushFrame(true);
      try {
        List specs = agg.getSpecs();
        AggregateSpecType asp = (AggregateSpecType)specs.get(0);
        AggregateFunctionType aft = asp.getFunction();
        String name = aft.getClassName();
        // The accumulator type comes from the first public add method with one parameter that is a
        // concrete class other than Object. A type-variable parameter is not a Class and is
        // skipped. Example: add(Number) gives Number; a class with only add(Object) keeps Object.
        Class c = rt.findClass(name);
        Class accType = Object.class;

        // argument type is taken from a single-parameter add method
        Method[] methods = c.getMethods();
        for(int i=0; i<methods.length; i++) {
          Method cmeth = methods[i];
          if (cmeth.getName().equals("add")) {
            Type[] parms = cmeth.getGenericParameterTypes();
            if (parms.length == 1 &&
                parms[0] instanceof Class &&
                parms[0] != Object.class) {
              accType = (Class)parms[0];
              break;
            }
          }
        }
        // The aggregated pattern is interpreted inside the AggregateCE's bounded frame, and the
        // optional per-fact expression after it so that it can use the pattern's variables.
        interpretExpr(agg.getPattern(), ctx);
        ExprType expr2 = aft.getExpression();
        ExprCtx eCs = null;
        if (expr2 != null) {
          eCs = interpretExpr(expr2, ctx);
        }
        VarType vt = asp.getVar();
        String var = vt.getName();
        TypeType vtt = vt.getType();
        ctx.generateLHSVarName();
        Primitive vP = vtt.getPrimitive();
        int returnType;
        // A null or VOID result primitive maps to JAVA_OBJECT. Any other primitive is looked up in
        // primitiveToJessType, so a primitive missing from that map causes a NullPointerException,
        // which the catch below wraps.
        if (vP == null || vP == Primitive.VOID) {
          // non-primitive result, or the void type of a custom aggregate whose getResult returns
          // Object
          returnType = Types.JAVA_OBJECT;
        } else {
          Integer rtI = primitiveToJessType.get(vP);
          returnType = rtI.intValue();
        }
        finishCurrentPattern(ctx);
        // result pattern
        String className = AggregateFact.class.getName();
        NRRule r = rc.getRule();
        int sig = r.addToSignature(new RLPattern(className, true));
        r.addFactType(className, AggregateFact.class);
        r.getFactTypeInfo(className);

        new PatternBinding(className, sig, true);
        String jessName = toJessVarName(var);
        aggCE.setAggregator(c);
        aggCE.setArgumentType(accType);
        if (eCs == null) {
          aggCE.setArgument(Funcall.NULL);
        } else {
          aggCE.setArgument(eCs.exprValue());
        }
        aggCE.setResultType(returnType);
        aggCE.setResultIndex(sig);
        aggCE.finish();
        // After finishing, the AggregateCE must be the CE on top of the stack; anything else means
        // nested interpretation left CEs open.
        CE tmpCE = rc.popCE();
        if (!(tmpCE instanceof AggregateCE)) {
          throw new RuntimeException("Expected AggregateCE, got: " + tmpCE);
        }
        ecx = null;
        // The bounded frame is popped before the result variable is added, so variables bound
        // inside the aggregate disappear while the result variable stays visible to the rest of
        // the rule.
        ctx.getLocalSymbols().popBoundedFrames();
        AggregateResultVariable vi3 =
          new AggregateResultVariable(var, vtt,
                                      sig, rlTypeToJavaType(vtt));
        vi3.setRTName(jessName);
        addLocal(var, vi3, ctx);

        setupAndCE(rt, ctx, rc);
      } catch (Exception ex) {
        if (ex instanceof RLException) {
          throw (RLException)ex;
        }
        throw ctx.getExceptionFactory().
          createEngineException(ex.toString(), ex);
      }
    } else {
      throw ctx.getExceptionFactory().
        createEngineException("Unsupported operation expression: " + expr);
    }
    return ecx;
  }

  private boolean inLogical(Context ctx) {
    // Counting applies only while the if part is interpreted and some logical count remains; a
    // count of 0 or less turns it off.
    return ctx.isLHS() && ctx.currentRuleContext().getLogicalCount() > 0;
  }

  /**
   * Counts a result-set operand against the logical count before it is interpreted. As on the Rete
   * engine, the logical CE is closed at the first one past the count, so the tests after its last
   * pattern stay in it.
   */
  private boolean updateLogical(ExprType expr, Context ctx)
    throws RLException {
    RuleContext rc = ctx.currentRuleContext();
    // Only an uncast expression of RESULTSET type is counted. Example: with count 2 the first such
    // operand leaves 1, the second leaves 0, and a third closes the logical CE and returns false
    // before it is interpreted.
    if (expr.getCast() == null && expr.getType().getPrimitive() != null &&
        expr.getType().getPrimitive() == Primitive.RESULTSET) {
      int i = rc.getLogicalCount();
      if (i == 0) {
        finishLogicalCE(ctx);
        return false;
      }
      rc.setLogicalCount(i - 1);
    }
    return true;
  }

  private void finishLogicalCE(Context ctx)
    throws RLException {
    // Pops and finishes CEs until the LogicalCE itself is popped, then opens a new AndCE under the
    // now-current CE, so later patterns fall outside the logical CE.
    finishCurrentPattern(ctx);
    CE cur = null;
    while (!(cur instanceof LogicalCE)) {
      cur = ctx.currentRuleContext().popCE();
      cur.finish();
    }
    setupAndCE((NRE)runtime, ctx, ctx.currentRuleContext());
  }

  Funcall getCompareFuncall(CompareOp op,
                                ExprCtx eC1,
                                ExprCtx eC2, Context ctx)
    throws RLException {
    TypeType type = eC1.getType();
    Primitive p;
    // A literal null on the left takes its type from the right operand. For example, in null == x
    // the comparison is chosen for x's type.
    if ((p = type.getPrimitive()) != null && p == Primitive.NULL) {
      type = eC2.getType();
    }
    Funcall op1 = getOpCall(op.value(), type, ctx);
    op1.add(eC1.exprValue());
    op1.add(eC2.exprValue());
    return op1;
  }

  @Override
  public ExprCtx interpretPrimaryExpr(PrimaryExprType prim,
                                          oracle.rules.rl.engine.Context cx,
                                          boolean modifying)
    throws RLException {
    Context ctx = (Context)cx;
    NRE rt = (NRE)runtime;
    ExprCtx result = null;
    LiteralType literal;
    NewType newType;
    ExprType subExpr;
    TypeType type = prim.getType();
    VariableSymbol vi = null;
    ctx.setLineAndColumn(prim.getLine(), prim.getColumn());
    // The result context is created first; a parenthesised sub-expression replaces it with the
    // context returned by interpretExpr.
    result = factory.newExprCtx(runtime);
    List suffixes = prim.getSuffix();
    String qname = null;
    // A bare qname needs no work yet: whether it is a variable, a function or a class is resolved
    // below, depending on the suffixes.
    if ((qname = prim.getQname()) != null) {
      // just a qname
    } else if ((literal = prim.getLiteral()) != null) {
      result.setLiteralType(literal);
    } else if ((newType = prim.getNew()) != null) {
      interpret(newType, result, ctx);
    } else if ((subExpr = prim.getExpr()) != null) {
      result = interpretExpr(subExpr, ctx);
    } else {
      throw ctx.getExceptionFactory().
        createEngineException("Unhandled primary expression");
    }

    if (suffixes.size() == 0) {
      // no suffixes
      if (qname != null) {
        // Without suffixes a qname must name a variable, and an unknown name fails. A SlotVariable
        // also gets its slot binding and a SlotVariableRef; outside the if part it is recorded on
        // the rule as well.
        vi = ctx.lookupVariable(qname);
        if (vi != null) {
          result.setSymbol(vi);
          result.setJessVar(vi.getRTName(),
                                      rlTypeToJavaType(vi.getType()));
          if (vi instanceof SlotVariable) {
            SlotVariable svi = (SlotVariable)vi;
            svi.getSlot().setBinding(ctx, rt);
            SlotVariableRef svr = new SlotVariableRef(svi, ctx.isLHS());
            ((NRExprCtx)result).setSlotVariableRef(svr);
            if (!ctx.isLHS()) {
              ctx.currentRuleContext().getRule().addSlotVariable(svi);
            }
          }
        } else {
          throw ctx.getExceptionFactory().createEngineException("QName '" + qname + "' not found");
        }
      } else if (result.isLiteral()) {
        // normalize the literal type
        Primitive p = type.getPrimitive();
        if (p != null) {
          Primitive p2 = null;
          // Literal types are normalised: both char variants become CHAR, the listed types stay as
          // they are, and every other primitive becomes INT. For example, a SHORT or
          // NON_NEGATIVE_BYTE literal is typed INT here, while interpretExpr widens
          // NON_NEGATIVE_BYTE only to SHORT.
          if (p == Primitive.CHAR_NON_NEGATIVE_BYTE ||
              p == Primitive.CHAR_NON_NEGATIVE_SHORT) {
            p2 = Primitive.CHAR;
          } else if (p == Primitive.LONG || p == Primitive.INT ||
                     p == Primitive.CHAR || p == Primitive.FLOAT ||
                     p == Primitive.DOUBLE || p == Primitive.BOOLEAN ||
                     p == Primitive.NULL) {
            // no need to change
          } else {
            // byte, short, and non_negative conversions
            p2 = Primitive.INT;
          }
          if (p2 != null) {
            TypeType tt = new TypeType();
            tt.setPrimitive(p2);
            tt.setArray(type.isArray());
            // make sure that the type is interned
            type = rt.getRLSession().internTypeType(tt);
          }
        }
      }
      result.setType(type);
      result.setPrimary(true);
      return result;
    }
    PrimaryExprType.Suffix sfx = null;

    int i = 0;
    sfx = (PrimaryExprType.Suffix)suffixes.get(0);
    // When the first suffix is an argument list the qname is a function name. Builtins maps known
    // signature names to runtime functions; any other name must resolve through lookupFunction and
    // is called by its signature name.
    if (sfx.getArgs() != null) {
      // function/method invocation
      if (qname == null) {
        throw ctx.getExceptionFactory().
          createEngineException("Function, method, or assert expression without a qname");
      }
      QNameHelper qh = new QNameHelper(qname, true);
      String name = qh.getFunctionName();
      String trueQname = qh.getSignatureName();
      // a call followed by more suffixes has the type the next suffix is applied to
      TypeType callType = type;
      // When the call is followed by further suffixes, its result type is the prefix type of the
      // next member or subscript, not the type of the whole primary expression.
      if (suffixes.size() > 1) {
        PrimaryExprType.Suffix next = (PrimaryExprType.Suffix)suffixes.get(1);
        callType = next.getMember() != null ? next.getMember().getPrefixType()
          : next.getSubscript().getPrefixType();
      }
      result.setType(callType);
      String bname = Builtins.get(trueQname);
      if (bname != null) {
        result.addFuncall(ctx.createFuncall(bname, rt), rlTypeToJavaType(callType));
      } else {
        FunctionSymbol fs = ctx.lookupFunction(name);
        if (fs == null) {
          throw ctx.getExceptionFactory().
            createEngineException("Undefined function: " + trueQname);
        } else {
          result.addFuncall(ctx.createFuncall(trueQname, rt), rlTypeToJavaType(callType));
        }
      }
    } else {
      if (qname != null) {
        // variable or class name
        vi = ctx.lookupVariable(qname);
        if (vi != null) {
          result.setSymbol(vi);
          result.setJessVar(vi.getRTName(),
                            rlTypeToJavaType(vi.getType()));
          // Inside a nested modify, each resolved variable value is recorded as a modify target.
          if (ctx.isNestedModify()) {
            ctx.addNestedModifyTarget(result.exprValue());
          }
          if (vi instanceof SlotVariable) {
            ((SlotVariable)vi).getSlot().setBinding(ctx, rt);
          }
        } else {
          // A qname that is not a variable is treated as a class, and the context records it as a
          // Java class. interpretMember uses that to treat the following member as static.
          ctx.lookupClass(qname);
          result.setJavaClass(qname);
        }
      }
    }

    // Each suffix wraps the previous result in a new context, which becomes the prefix for the
    // next suffix. Only the last suffix may be a modification target.
    while (true) {
      ExprCtx ctx2 = factory.newExprCtx(runtime);
      Arguments args;
      PrimaryExprType.Suffix.Member member;
      PrimaryExprType.Suffix.Subscript subscript;
      if ((args = sfx.getArgs()) != null) {
        // method invocation or function-call
        Funcall fc = result.getFuncall();
        // An argument suffix fills in the Funcall that the previous step attached to the result:
        // the function call above or a method call built by interpretMember.
        interpretArguments(args, fc, ctx);
        ctx2.addFuncall(fc, rlTypeToJavaType(result.getType()));
        ctx2.setInvocation(true);
      } else {
        boolean last = (i+1) >= suffixes.size();
        if ((member = sfx.getMember()) != null) {
          interpretMember(member, result, ctx2, ctx,
                          modifying && last, suffixes, i, type);
        } else if ((subscript = sfx.getSubscript()) != null) {
          interpretSubscript(subscript, result,
                             ctx2, ctx, modifying && last);
        }
      }

      result = ctx2;

      i++;
      if (i >= suffixes.size()) {
        break;
      }
      sfx = (PrimaryExprType.Suffix)suffixes.get(i);
    }

    // Whatever the intermediate types were, the final context takes the type declared on the
    // primary expression.
    result.setType(type);
    result.setPrimary(true);
    return result;
  }

  @Override
  public void interpretMember(PrimaryExprType.Suffix.Member mem,
                               ExprCtx lhs,
                               ExprCtx result,
                               oracle.rules.rl.engine.Context cx,
                               boolean mod,
                               List suffixes, int i,
                               TypeType type)
    throws RLException {
    Context ctx = (Context)cx;
    NRE rt = (NRE)runtime;
    VariableSymbol vi = lhs.getSymbol();
    // member expression
    // either field or method call
    Funcall memfc = null;
    TypeType tt = mem.getPrefixType();
    Class jtype = null;
    String prop = null;
    Arguments invocation = null;
    RLPattern pat = null;
    if (vi != null && vi instanceof PatternVariable) {
      pat = ((PatternVariable)vi).getPattern();
    }
    prop = mem.getName();
    // The following suffix is checked, because a member followed by an argument list is a method
    // call whose arguments that next loop iteration adds.
    int j = i + 1;
    if (j < suffixes.size()) {
      PrimaryExprType.Suffix suff = (PrimaryExprType.Suffix)suffixes.get(j);
      invocation = suff.getArgs();
    }
    // On an array prefix only the length pseudo field exists; it becomes an "array-length" call of
    // int type.
    if (tt.isArray()) {
      // Pseudo member
      if (!prop.equals("length")) {
        throw ctx.getExceptionFactory().
          createEngineException("Unknown array pseudo field: " + prop);
      }
      memfc = ctx.createFuncall("array-length", rt);
      memfc.add(lhs.exprValue());
      jtype = int.class;
    } else {
      if (invocation != null) {
        // method invocation
        boolean staticMember = lhs.getJavaClass() != null;
        Arguments.JavaMethod mtd = invocation.getJavaMethod();
        String className = mtd.getClassName();
        Class[] formals = getJavaTypes(mtd.getFormalTypes());
        String calltarget;
        if (!staticMember) {
          calltarget = rt.getMethodFunctionName(className, prop,
                                                formals);
          memfc = ctx.createFuncall(calltarget, rt);
          memfc.add(lhs.exprValue());
        } else {
          // static method, no target object
          calltarget = rt.getMethodFunctionName(className, prop,
                                                formals);
          memfc = ctx.createFuncall(calltarget, rt);
        }
        MethodFunction mf = (MethodFunction)
          rt.findUserfunction(calltarget);
        // The return type reported by the MethodFunction is turned into an RL type. A primitive is
        // looked up by its Java name, for example int, while any other type is recorded as a Java
        // class name.
        jtype = mf.getReturnType(rt);
        TypeType retType = new TypeType();
        if (jtype.isPrimitive()) {
          retType.setPrimitive(Primitive.fromValue(jtype.getName()));
        } else {
          retType.setClassName(jtype.getName());
          retType.setJavaClass(true);
        }
        result.setType(retType);
      } else {
        String tname = tt.getClassName();
        String calltarget = null;
        boolean rlObj = !mem.isJavaMember();
        // On the if side, an RL member of a pattern variable becomes a slot of that pattern rather
        // than a getter call, and the property is recorded as tested for the pattern's fact type.
        if (ctx.isLHS() && pat != null && rlObj) {
            // non-var field access. Model with a Slot
            RLPattern.Slot s = pat.getSlot(prop, ctx, rt);
            s.setBinding(ctx, rt);
            ((NRExprCtx)result).setSlot(s);
            ((NRExprCtx)result).setReferencesPattern();
            FactTypeInfo bef = ctx.currentRuleContext().getRule().getFactTypeInfo(tname);
            bef.addTestedProperty(prop);
        } else if (rlObj) {
          // rl property getter
          if (mod) {
            result.setBeanPropertyMod(tt.isJavaClass());
            result.setTargetClass(tname);
            result.setTargetProperty(prop);
            result.addFragment(lhs.exprValue());
          } else {
            if (tt.isJavaClass()) {
              calltarget = rt.getJavaPropertyFunctionName(tname, prop, true);
            } else {
              calltarget = rt.getRLPropertyFunctionName(tname, prop, true);
            }
            memfc = ctx.createFuncall(calltarget, rt);
            if (tt.isJavaClass()) {
              JavaPropertyFunction pf = (JavaPropertyFunction)
                                         rt.findUserfunction(calltarget);
              jtype = pf.getPropertyType(rt);
            } else {
              RLPropertyFunction pf = (RLPropertyFunction)
                                         rt.findUserfunction(calltarget);
              jtype = pf.getPropertyType();
            }
            memfc.add(lhs.exprValue());
          }

        } else {
          // java field access
          boolean instanceField = lhs.getJavaClass() == null;
          if (mod) {
            result.setTargetClass(tname);
            result.setTargetField(prop);
            if (instanceField) {
              result.addFragment(lhs.exprValue());
            }
          } else {
            calltarget = rt.getFieldFunctionName(tname, prop, true);
            memfc = ctx.createFuncall(calltarget, rt);
            if (instanceField) {
              memfc.add(lhs.exprValue());
            }
            FieldFunction ff = (FieldFunction)
                                 rt.findUserfunction(calltarget);
            jtype = ff.getFieldType(rt);
          }
        }
      }
    }
    // A Funcall exists only for reads and method calls; slot and modification cases leave the
    // result context without one.
    if (memfc != null) {
      result.addFuncall(memfc, jtype);
      if (ctx.isNestedModify()) {
        ctx.addNestedModifyTarget(result.exprValue());
      }
    }
  }

  @Override
  public int getPriority(RLRule rule) {
    // The rule property accessors cast to NRRule and call its underscore methods directly, with no
    // checks.
    return ((NRRule)rule)._getPriority();
  }

  @Override
  public boolean isAutoFocus(RLRule rule) {
    return ((NRRule)rule)._isAutoFocus();
  }

  @Override
  public boolean isLoop(RLRule rule) {
    return ((NRRule)rule)._isLoop();
  }

  @Override
  public boolean isActive(RLRule rule) {
    return ((NRRule)rule)._isActive();
  }

  @Override
  public void setActive(RLRule rule, boolean flag)
    throws RLException {
    ((NRRule)rule)._setActive(flag);
  }

  @Override
  public Calendar getEffectiveStartDate(RLRule rule) {
    NRRule nreRule = (NRRule)rule;
    Calendar calendar = nreRule._getEffectiveStartDate();
    if (calendar != null) {
      // A clone is returned so that callers cannot change the stored start date through the
      // returned object.
      calendar = (Calendar)calendar.clone();
    }
    return calendar;
  }

  @Override
  public void setEffectiveStartDate(RLRule rule,
      Calendar effectiveStartDate)
    throws RLException {
    if (effectiveStartDate != null) {
      // The stored date is a clone of the argument. Unless the date form is 3, the start must be
      // strictly before an existing end date: equal dates give compareTo 0 and are rejected. A
      // null argument skips the check.
      Calendar startAsClone = (Calendar)effectiveStartDate.clone();

      // Check that startDate < endDate unless the date form is 3.
      if (rule.getEffectiveDateForm() != 3) {
        Calendar endDate = rule.getEffectiveEndDate();
        if (endDate != null) {
          if (startAsClone.compareTo(endDate) >= 0) {
            throw xf.createIllegalArgumentException(
                "startDate >= endDate", "setEffectiveStartDate");
          }
        }
      }
      effectiveStartDate = startAsClone;
    }
    ((NRRule)rule)._setEffectiveStartDate(effectiveStartDate);
  }

  @Override
  public Calendar getEffectiveEndDate(RLRule rule) {
    NRRule nreRule = (NRRule)rule;
    Calendar calendar = nreRule._getEffectiveEndDate();
    if (calendar != null) {
      calendar = (Calendar)calendar.clone();
    }
    return calendar;
  }

  @Override
  public void setEffectiveEndDate(RLRule rule, Calendar effectiveEndDate)
    throws RLException {
    if (effectiveEndDate != null) {
      // This mirrors the start-date setter: the end date is cloned and, unless the form is 3, must
      // come strictly after an existing start date.
      Calendar endAsClone = (Calendar)effectiveEndDate.clone();

      // Check that startDate < endDate unless the date form is 3.
      if (rule.getEffectiveDateForm() != 3) {
        Calendar startDate = rule.getEffectiveStartDate();
        if (startDate != null) {
          if (startDate.compareTo(endAsClone) >= 0) {
            throw xf.createIllegalArgumentException(
                "startDate >= endDate", "setEffectiveEndDate");
          }
        }
      }
      effectiveEndDate = endAsClone;
    }
    ((NRRule)rule)._setEffectiveEndDate(effectiveEndDate);
  }

  @Override
  public int getEffectiveDateForm(RLRule rule) {
    return ((NRRule)rule)._getEffectiveDateForm();
  }

  @Override
  public void setEffectiveDateForm(RLRule rule, int form)
    throws RLException {
    // Only forms 1, 2 and 3 are accepted; any other value is rejected with the number as the
    // message.
    switch (form) {
    case 1:
    case 2:
    case 3:
      break;
    default:
      throw xf.createIllegalArgumentException(Integer.toString(form),
                                              "setEffectiveDateForm");
    }

    Calendar startDate = rule.getEffectiveStartDate();
    Calendar endDate = rule.getEffectiveEndDate();
    // The form can change only while both dates are null. The exception names whichever dates are
    // set, joined by " && " when both are.
    if (startDate != null || endDate != null) {
      String propList = "";
      if (startDate != null) {
        propList += "getEffectiveStartDate() != null";
      }
      if (endDate != null) {
        if (propList.length() > 0) {
          propList += " && ";
        }
        propList += "getEffectiveEndDate() != null";
      }
      throw xf.createIllegalArgumentException(
          propList, "setEffectiveDateForm");
    }

    ((NRRule)rule)._setEffectiveDateForm(form);
  }
  /**
   * Both serialization hooks just perform default field serialization.
   */
  private void writeObject(ObjectOutputStream oos) throws IOException{
    oos.defaultWriteObject();
  }
  private void readObject(ObjectInputStream ois)
    throws IOException, ClassNotFoundException {
    ois.defaultReadObject();
  }

  @Override
  public void freeze() throws RLException {
    // Byte code is generated only when the flag is on, covering the runtime's user functions and
    // every ruleset this engine holds.
    if (generateByteCode) {
      ByteCodeGenerator.generateByteCode(
          (NRE)runtime, runtime.getUserFunctions(), rulesets.values());
    }
  }
}
