package oracle.rules.rl.engine.rete;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import oracle.rules.rl.RuleSession;
import oracle.rules.rl.common.ClassSymbol;
import oracle.rules.rl.common.FunctionSymbol;
import oracle.rules.rl.common.QNameHelper;
import oracle.rules.rl.common.VariableSymbol;
import oracle.rules.rl.engine.AggregateResultVariable;
import oracle.rules.rl.engine.Builtins;
import oracle.rules.rl.engine.Cast;
import oracle.rules.rl.engine.Casts;
import oracle.rules.rl.engine.Context;
import oracle.rules.rl.engine.EngineConfig;
import oracle.rules.rl.engine.ExprCtx;
import oracle.rules.rl.engine.RLRulegroup;
import oracle.rules.rl.engine.RLRuleset;
import oracle.rules.rl.engine.rete.jess.ConditionalElementX;
import oracle.rules.rl.engine.rete.jess.Defmodule;
import oracle.rules.rl.engine.rete.jess.Defrule;
import oracle.rules.rl.engine.rete.jess.Deftemplate;
import oracle.rules.rl.engine.rete.jess.Group;
import oracle.rules.rl.engine.rete.jess.IncrementalAccumulate;
import oracle.rules.rl.engine.rete.jess.Pattern;
import oracle.rules.rl.engine.rete.jess.PrettyPrinter;
import oracle.rules.rl.engine.rete.jess.Rete;
import oracle.rules.rl.engine.rete.jess.Test1;
import oracle.rules.rl.engine.shrt.BooleanValue;
import oracle.rules.rl.engine.shrt.FieldFunction;
import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.FuncallValue;
import oracle.rules.rl.engine.shrt.JavaPropertyFunction;
import oracle.rules.rl.engine.shrt.MethodFunction;
import oracle.rules.rl.engine.shrt.RLPropertyFunction;
import oracle.rules.rl.engine.shrt.Variable;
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
import oracle.rules.rl.xml.IncrDecrType;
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
 * An RL Engine implemented by using Jess.
 */
public class ReteEngine extends oracle.rules.rl.engine.Engine implements Serializable
{
    public ReteEngine(RuleSession session, EngineConfig config, oracle.rules.rl.engine.Factory factory) throws RLException
    {
        super(session, config, factory);
        // create the Rete network
        runtime = new Rete(session, symbols, config);

        // create the main ruleset
        runtime.addRuleset("main");
    }

    
    public oracle.rules.rl.engine.Engine newPeerInstance(RuleSession session) throws RLException
    {
        return new ReteEngine(this, session);
    }

    
    private ReteEngine(final ReteEngine baseEngine, RuleSession peerSession) throws RLException
    {
        super(baseEngine, peerSession);
        runtime = new Rete((Rete)(baseEngine.runtime), peerSession, symbols);
    }

    
    public void interpret(RuleType r, Context ctxx) throws RLException
    {
    	ReteContext ctx = (ReteContext) ctxx;
        
    	ctx.setLineAndColumn(r.getLine(), r.getColumn());
    	
        final String name = r.getQname();
        final String ruleset = getCurrentRuleset(); 
        ctx.getLocalSymbols().pushFrame(false);
        Group lhs;
                
        try
        {
            ctx.pushExtraContext("Rule(" + name + ")");

            // create an initial fact that represents an initial pattern, so
            // we don't have to worry about patterns not rooted in initial-fact.
            pushPatternContext(ctx, "initial-fact", r.getLine());

            lhs = new Group("and");
            ctx.pushGroup(lhs);

            // check for logical property
            Group logicalGroup = null;
            boolean unboundedLogical = false;
            
            ExprCtx valueCtx = getRulePropertyValue(r, "logical", ctx);
            if (valueCtx != null)
            {
                // The logical property counts result-set CEs to wrap: a positive value covers that
                // many, -1 wraps the whole lhs, and 0 or other values add no logical group.
                int logicalCount = valueCtx.literalValue().intValue(null);
                if (logicalCount > 0)
                {
                    ctx.setLogicalCount(logicalCount);
                    logicalGroup = new Group("logical");
                    ctx.pushGroup(logicalGroup);
                }
                else if (logicalCount == -1)
                {
                    unboundedLogical = true;
                    logicalGroup = new Group("logical");
                    ctx.pushGroup(logicalGroup);
                }
            }

            // compile the lhs
            ExprType ifstmt = r.getIf();
            if (ifstmt != null)
            {
                ctx.setLHS(true);
                interpretExpr(ifstmt, ctx);
                ctx.setLHS(false);
            }

            // finish the logical CE, if necessary
            if (unboundedLogical || ctx.getLogicalCount() == 1)
            {
                finishCurrentPattern(ctx);
                Group lastGroup = ctx.popGroup();
                if (lastGroup != logicalGroup)
                    throw ctx.getExceptionFactory().createEngineException("Unexpected group: " + lastGroup + " and " + ctx.groupCount() + " groups left on the stack");
                ctx.currentGroup().add(lastGroup);
                ctx.setLogicalCount(0);
            }

            // The final pattern is flushed before the lhs group is popped; the lhs must be exactly
            // the group pushed at the start.
            finishCurrentPattern(ctx);
            Group lastGroup = ctx.popGroup();
            if (lastGroup != lhs)
                throw ctx.getExceptionFactory().createEngineException("Unexpected group: " + lastGroup + " and " + ctx.groupCount() + " groups left on the stack");            
            // This pops the initial-fact pattern context, which has to come off before actions are
            // interpreted.
            popPatternContext(ctx);

            // reset the reference line before interpreting the actions
            ctx.setReferencePtLine(0);
            // interpret actions
            final java.util.List actions = new ArrayList();
            ActionBlockType actionBlock = r.getThen();
            if (actionBlock != null)
                interpretActionBlock(actionBlock, actions, ctx);

            // now we can create the Defrule
            RLRuleset ruleSet = rulesets.get(ruleset);
            RLRulegroup rulegroup = ctx.currentRulegroup();
                 
            final ReteRLRule rlRule = (ReteRLRule)factory.newRLRule(name, ruleSet, rulegroup); 

            // Rules are named "ruleset::name" in the Rete module namespace.
            final Defrule defrule = new Defrule(ruleset + "::" + name, "", (Rete) runtime, rlRule);

            defrule.setLHS(lhs, (Rete) runtime);
            rlRule.setDefrule(defrule);

            // handle priority
            valueCtx = getRulePropertyValue(r, "priority", ctx);
            if (valueCtx != null)
                defrule.setSalience(valueCtx.exprValue(), (Rete) runtime);

            // handle autofocus
            valueCtx = getRulePropertyValue(r, "autofocus", ctx);
            if (valueCtx != null)
                defrule.setAutoFocus(valueCtx.literalValue().equals(BooleanValue.TRUE));

            // handle loop
            valueCtx = getRulePropertyValue(r, "loop", ctx);
            if (valueCtx != null)
                defrule.setNoLoop(!(valueCtx.literalValue().equals(BooleanValue.TRUE)));

            // handle active
            valueCtx = getRulePropertyValue(r, "active", ctx);
            if (valueCtx != null)
                defrule.setActive(valueCtx.literalValue().equals(BooleanValue.TRUE), (Rete) runtime);
            
            // set effectiveDateForm
            valueCtx = getRulePropertyValue(r, "effectiveDateForm", ctx);
            // The date form is set before the start and end dates, since setEffectiveDateForm
            // throws if either date is already set, and the date setters check order according to
            // the form.
            if (valueCtx != null)
            {
                setEffectiveDateForm(rlRule, valueCtx.exprValue().intValue(
                    ((Rete)runtime).getGlobalContext()));
            }
            
            // set effectiveStartDate
            valueCtx = getRulePropertyValue(r, "effectiveStartDate", ctx);
            if (valueCtx != null)
            {
                setEffectiveStartDate(rlRule, (Calendar)valueCtx.exprValue().javaObjectValue(
                    ((Rete)runtime).getGlobalContext()));
            }
            
            // set effectiveEndDate
            valueCtx = getRulePropertyValue(r, "effectiveEndDate", ctx);
            if (valueCtx != null)
            {
                setEffectiveEndDate(rlRule, (Calendar)valueCtx.exprValue().javaObjectValue(
                    ((Rete)runtime).getGlobalContext()));
            }
            
            // add action calls
            Iterator i = actions.iterator();
            while (i.hasNext())
                defrule.addAction((Funcall) i.next());

            if (dumpJessCode)
                writeOutput(new PrettyPrinter(defrule).toString(), ctx);

            // Update shadow facts here, before adding the rule
            if (ctx.getNewSlotRefMap().size() > 0)
            {
                ((Rete)runtime).updateShadowing(ctx.getNewSlotRefMap());
                ctx.getNewSlotRefMap().clear();
            }

            ((Rete) runtime).addDefrule(defrule);
            ruleSet.addRule(rlRule, rulegroup);

            ctx.popExtraContext();

            // finally, discard all local symbols
            ctx.getLocalSymbols().popAllFrames();
        }
        catch (Exception ex)
        {
            // Non-RL exceptions are wrapped, so callers only ever see RLException.
            if (ex instanceof RLException)
                throw (RLException) ex;
            else
                throw ctx.getExceptionFactory().createEngineException(ex.toString(), ex);
        }
    }

    
    public void finishCurrentPattern(Context ctxx) throws RLException
    {
    	ReteContext ctx = (ReteContext) ctxx;
        // Flushes the open pattern, then its pending test CEs, into the current group in that
        // order, and resets both. It is safe to call with no open pattern.
        RLPattern pattern = ctx.getCurrentPattern();
        if (pattern != null)
            ctx.currentGroup().add(pattern.getJessPattern());
        
        for (Iterator i = ctx.getTestCEs().iterator(); i.hasNext();)
            ctx.currentGroup().add((ConditionalElementX) i.next());

        ctx.getTestCEs().clear();
        ctx.setCurrentPattern(null);
    }

    
    public oracle.rules.rl.engine.ExprCtx interpretExpr(ExprType expr, Context ctxx) throws RLException
    {
    	ReteContext ctx = (ReteContext) ctxx;
        
    	Funcall funcall = null;
        ExprCtx exprCtx = factory.newExprCtx(runtime);

        TypeType type = expr.getType();

        // remember whether this expression is to be folded into the current
        // fold slot, and clear the request for nested expressions.
        boolean foldThisExpression = ctx.haveExpressionToFold();
        if (foldThisExpression)
            ctx.setHaveExpressionToFold(false);
        
        ctx.setLineAndColumn(expr.getLine(), expr.getColumn());
        
        // comprehend the type, and then narrow it to match one of the
        // primitive types supported by the engine.  Some of the primitive
        // types, like NON_NEGATIVE_BYTE, are only used internally.
        Primitive primitive = type.getPrimitive();
        if (primitive != null)
        {
            Primitive newPrimitive = null;
            
            // Internal-only primitive types are widened to engine types: char variants become
            // CHAR, non-negative byte becomes SHORT, and non-negative or unsigned short becomes
            // INT. The interned type is written back into the expression.
            if (primitive == Primitive.CHAR_NON_NEGATIVE_BYTE || primitive == Primitive.CHAR_NON_NEGATIVE_SHORT)
                newPrimitive = Primitive.CHAR;
            else if (primitive == Primitive.NON_NEGATIVE_BYTE)
                newPrimitive = Primitive.SHORT;
            else if (primitive == Primitive.NON_NEGATIVE_SHORT || primitive == Primitive.UNSIGNED_SHORT)
                newPrimitive = Primitive.INT;
   
            if (newPrimitive != null)
            {
                primitive = newPrimitive;
                TypeType t = new TypeType();
                t.setPrimitive(primitive);
                t.setArray(type.isArray());
                type = runtime.getRLSession().internTypeType(t);
                expr.setType(type);
            }
        }

        exprCtx.setType(type);

        if (expr.getAnd() != null)
        {
            // in rete mode, the and CE is work for the condition element part
            // of the generated defrule while there is no extra function to
            // gernerate for the action part.
            
            // the relationship is captured in ctx.groups, via pushGroup.
            BinPlusOp and = expr.getAnd();
            List args = and.getOperand();
            Group group = null;

            // we check for CE-ness by looking at the first argument.  If it is a CE, we 
            // generate an and CE in accordance with Rete's (and [condition-elements]).
            // Otherwise, we generate a boolean function.
            boolean generatedAnd = false;
            // CE-ness is decided by the first operand only, so a mix of CE and non-CE operands is
            // treated by the first one's kind.
            ExprType firstArg = (ExprType) args.get(0);
            if (isCE(firstArg))
            {
                generatedAnd = true;
                finishCurrentPattern(ctx);
                group = new Group("and");
                ctx.pushGroup(group);
            }
            else
            {
                // handle the case of it being a boolean function
                funcall = ctx.createFuncall("and", runtime);
                exprCtx.addFuncall(funcall, boolean.class);
            }

            // go through all the operands of AND.
            interpretLogicalOpOperands(args.iterator(), funcall, ctx);

            if (generatedAnd)
            {
                // L:    If  (and (operand op ...) ...)
                // R-O:  "(" "and" (operand op ...) ")"
                // Next: finish the last CE in the local group, (operand op ...)
                // Then: prepare for the next generation.
                finishCurrentPattern(ctx);

                // tidy it up
                Group g = ctx.popGroup();
                if (!g.getName().equals("and"))
                    throw ctx.getExceptionFactory().createEngineException("and CE mismatch: got: " + g + "  " + ctx.groupCount() + " CEs left on stack");

                // An and group with no patterns is dropped, not added as an empty CE.
                if (g.getPatternCount() > 0)
                    ctx.currentGroup().add(g);
            }
        }
        else if (expr.getOr() != null)
        {
            // in rete mode, the or CE is work for the condition element part
            // of the generated defrule while there is no extra function to
            // gernerate for the action part.
            
            // the relationship is captured in ctx.groups, via pushGroup.
            BinPlusOp or = expr.getOr();
            List args = or.getOperand();
            Group group = null;
            
            // we check for CE-ness by looking at the first argument.  If it is a CE,
            // we generate an or CE in accordance with Rete's (or [condition-elements]).
            // Otherwise, we generate a boolean function.
            boolean generatedOr = false;
            ExprType firstArg = (ExprType) args.get(0);
            if (isCE(firstArg))
            {
                generatedOr = true;
                finishCurrentPattern(ctx);
                group = new Group("or");
                ctx.pushGroup(group);
                // go through all the operands of OR. They are not counted against a logical
                // count: an or is one operand of its and, or the logical group wraps it whole.
                // A bounded frame scopes the variables bound inside each branch, so each branch
                // may bind the same name; popBoundedFrames discards them after the branch.
                int logicalCount = ctx.getLogicalCount();
                ctx.setLogicalCount(0);
                for (Iterator i = args.iterator(); i.hasNext(); )
                {
                    ctx.getLocalSymbols().pushFrame(true);
                    interpretExpr((ExprType) i.next(), ctx);
                    ctx.getLocalSymbols().popBoundedFrames();
                }
                ctx.setLogicalCount(logicalCount);
            }
            else
            {
                // handle the case of it being a boolean function.
                funcall = detectIsAnyOfCase(args, ctx);
                
                if (funcall == null)
                {
                    funcall = ctx.createFuncall("or", runtime);
                    exprCtx.addFuncall(funcall, boolean.class);
                    
                    // go through all the operands of OR.
                    interpretLogicalOpOperands(args.iterator(), funcall, ctx);
                }
                else
                {
                    exprCtx.addFuncall(funcall, boolean.class);
                }
            }

            if (generatedOr)
            {
                // L:    If (or (operand op ...) ...)
                // R-O:  "(" "or" (operand op ...) ")"
                // Next: finish the last CE in the local group, (operand op ...)
                // Then: prepare for the next generation.
                finishCurrentPattern(ctx);
                Group g = ctx.popGroup();

                // tidy it up
                if (g.getPatternCount() > 0)
                    ctx.currentGroup().add(g);
            }
            else if (foldThisExpression && ctx.getFoldSlot() != null)
                foldExpression(exprCtx, false, ctx);
        }
        else if (expr.getNot() != null)
        {
            // in rete mode, the not CE is work for the condition element part
            // of the generated defrule while there is no extra function to
            // gernerate for the action part.
            
            // prepare the work for condition element part
            UnaryOp not = expr.getNot();
            ExprType operand = not.getOperand();
            
            Group group = null;
            boolean generatedNot = false;
            if (isCE(operand))
            {
                generatedNot = true;
                finishCurrentPattern(ctx);
                group = new Group("not");
                ctx.pushGroup(group);
                ctx.getLocalSymbols().pushFrame(true);
            }
            else
            {
                funcall = ctx.createFuncall("not", runtime);
                exprCtx.addFuncall(funcall, boolean.class);
            }

            ExprCtx operand_ = interpretExpr(operand, ctx);

            if (generatedNot)
            {
                // L:    If  (not (operand  ... ))
                // R-O:  "(" "not" (operand ... ) ")"
                // Next: finish the last CE in the local group, operand
                // Then: prepare for the next generation.
                ctx.getLocalSymbols().popBoundedFrames();
                finishCurrentPattern(ctx);
                Group lastGroup = ctx.popGroup();

                // tidy it up
                if (lastGroup.getPatternCount() > 0)
                    ctx.currentGroup().add(lastGroup);
            }
            else
            {
                // "(" "not" expr ")"
                funcall.add(operand_.exprValue());
                if (foldThisExpression && ctx.getFoldSlot() != null)
                    foldExpression(exprCtx, true, ctx);
            }
        }
        else if (expr.getExists() != null)
        {
            // L:    If (exists (pattern))
            // R-O:  (not (not (pattern)))
            // Next: finish the last non-negated not CE in the local group,
            //       and make up for the extra not.
            // Then: prepare for the next generation.
            UnaryOp exists = expr.getExists();
            
            // exists is built as (not (not pattern)); both groups must pop back in order, inner
            // first, or compilation fails.
            finishCurrentPattern(ctx);
            Group g1 = new Group("not");
            Group innerG = new Group("not");
            ctx.pushGroup(g1);
            ctx.pushGroup(innerG);
            ctx.getLocalSymbols().pushFrame(true);

            interpretExpr(exists.getOperand(), ctx);
            
            finishCurrentPattern(ctx);
            Group lastGroup = ctx.popGroup();
            if (lastGroup != innerG)
                throw ctx.getExceptionFactory().createEngineException("inner CE mismatch");
            lastGroup = ctx.popGroup();
            if (lastGroup != g1)
                throw ctx.getExceptionFactory().createEngineException("outer CE mismatch");

            // now put the expression in
            g1.add(innerG);

            // add the outer not CE to the enclosing group
            ctx.currentGroup().add(g1);
            ctx.getLocalSymbols().popBoundedFrames();
        }
        else if (expr.getPattern() != null)
        {
            PatternType pattern = expr.getPattern();

            // Patterns are invoked from a lot of different contexts.
            // They can occur in a boolean expression, like a rule condition.
            // They can be invoked with in/coll, or with "pattern".  They
            // can occur inside of functions.
            // In this case, we treat the pattern just like it is in a condition,
            // which is a little weird.  Assume that it is just as legtimate to
            // say:  pattern foo=bar in a function as it is to say: pattern foo=bar; 
            // in a rule.
            // Patterns at the function level:
            // "(" NAME= LABEL (PAT_VAR.PAT_ATTR=VAL )+ ")"
            // R-O:  "(" LABEL...  ")"
            // Next: finish the last pattern, and then generate the new one.  
            // Then: prepare ctx.groups for the next PAT
            finishCurrentPattern(ctx);
            // This frame holds the pattern variable; the pattern context pushed earlier is popped
            // and pushed again under the variable's name.
            ctx.getLocalSymbols().pushFrame(false);

            // now we're ready to generate part of the code.
            String cname = pattern.getClassName();
            // Object graphs assert links only once a rule matches XLink.
            if (cname.equals("oracle.rules.rl.XLink"))
                runtime.setMatchXLink(true);
            // and the current date is kept as a fact once a rule matches it
            else if (cname.equals("oracle.rules.rl.extensions.CurrentDate"))
                runtime.setMatchCurrentDate(true);
            
            ClassSymbol classSymbol = ctx.lookupClass(cname);

            // determine the "name" of the pattern variable.  This is done here,
            // since it must be added to the local scope.
            String varName = pattern.getVar();
            // If no variable name is given, the unqualified class name is used as the pattern
            // variable's name.
            if (varName == null)
                varName = new QNameHelper(cname).getName();
            
            TypeType objectType = new TypeType();
            objectType.setClassName(cname);
            objectType.setJavaClass(pattern.isJavaClass());
            
            PatternVariable var = new PatternVariable(varName, objectType);
            String rtvar = toJessVarName(varName);
            var.setRTName(rtvar);
            addLocal(varName, var, ctx);

            // pop this pattern context frame, now that we have pushed the
            // var name the first time
            popPatternContext(ctx);
            
            // now setup the pattern we'll use for this pattern.
            pushPatternContext(ctx, varName, expr.getLine());
            RLPattern p = new RLPattern(cname, ctx, (Rete) runtime);
            ctx.setCurrentPattern(p);
            
            // The OBJECT slot is bound to the pattern variable, so the variable refers to the
            // matched fact object.
            RLPattern.Slot FacObject = p.getSlot("OBJECT", ctx, (Rete) runtime);
            FacObject.setVar(rtvar);

            Iterator i = pattern.getAttribute().iterator();
            while (i.hasNext())
            {
                PatternType.Attribute pAttr = (PatternType.Attribute) i.next();

                // first, prepare the attribute name and slot
                String attrName = pAttr.getName();
                RLPattern.Slot slot = p.getSlot(attrName, ctx, (Rete) runtime);
                
                PrimaryExprType constExpr;
                
                if ((constExpr = pAttr.getValue()) != null)
                {
                    // from the semantics of pattern properties, we know we have a constant here.
                    // now we need to find out something about the target attribute type. 
                    // [slot = constExpr]
                    
                    // empty var to refer to a final copy of fact object 
                    slot.setVar(ctx.generateLHSVarName());
                    
                    ExprCtx exprcttx = interpretPrimaryExpr(constExpr, ctx, false);
                    ClassDefType.Attribute attr = (ClassDefType.Attribute) classSymbol.getProperties().get(attrName);

                    // see if we can come up with a more optimal fold
                    if (!foldEQNEDirectly(CompareOp.EQ, slot, attr.getType(), exprcttx, ctx))
                    {
                        ExprCtx lexp = factory.newExprCtx(runtime);
                        lexp.setJessVar(slot.getVar(), slot.javaType());
                        lexp.setType(attr.getType());
 
                        Funcall compareFuncall = getCompareFuncall(
                            CompareOp.EQ, lexp, exprcttx, ctx);
                        slot.addPredicateConstraint(false, new FuncallValue(compareFuncall,
                            boolean.class), 1);
                    }
                }
                else if ((pAttr.getVar()) != null)
                {
                    // (SLOT VAR [type])
                    // Generate "(" SLOT   VAR ")"
                    // Next:  VAR
                    VarType vt = pAttr.getVar();
                    String vn = vt.getName();
                    String rtvn = toJessVarName(vn);
                    TypeType varType = vt.getType();
                    SlotVariable slotvar = new SlotVariable(vn, varType);
                    slotvar.setRTName(rtvn);
                    slotvar.setSlot(slot);
                    slot.setVar(rtvn);
                    addLocal(vn, slotvar, ctx);
                }
                else
                {
                    // Each attribute must carry either a constant value or a variable binding.
                    throw ctx.getExceptionFactory().createEngineException("Unexpected attribute setting");
                }
            }
            var.setPattern(p);
        }
        else if ((expr.getPrimary() != null))
        {
            // case (primaryExpr)
            // Generate "(" primary ")"
            // Next: primary
            PrimaryExprType primaryExpr = expr.getPrimary();
            exprCtx = interpretPrimaryExpr(primaryExpr, ctx, false);

            if (foldThisExpression && ctx.getFoldSlot() != null)
                foldExpression(exprCtx, false, ctx);
        }
        else if ((expr.getCast() != null))
        {
            ExprType.Cast cast = expr.getCast();
            ExprType operand = cast.getOperand();

            String key = Casts.getCastKey(type);

            // check for casting to ResultSet: if so, folding is not appropriate
            // unless we are already in the midst of folding.  Otherwise, this
            // cast indicates an intent to translate the results into data.
            if (ctx.folding() && key.equals("resultset") )
            {
                // we are inside folding now
                ctx.setHaveExpressionToFold(true);
                ctx.setFoldSlot(null);
            }
            
            ExprCtx operandExprCtx = interpretExpr(operand, ctx);

            // if the operand folded, the folded operation already produces the right result
            if (ctx.isFolded())
            {
                ctx.setFolded(false);
            }
            else
            {
                Cast impl = Casts.getCast(key);
                
                if (impl != null)
                {
                    funcall = impl.cast(operandExprCtx, type, ctx, runtime);

                    // A resultset cast becomes a test CE (a Test1 on the test template) queued for
                    // the current group, not a value.
                    if (key.equals("resultset"))
                    {
                        Pattern p = new Pattern(Deftemplate.getTestTemplate());
                        Test1 t = new Test1(true, "__data", new FuncallValue(funcall, boolean.class));
                        p.addTest(t);
                        ctx.getTestCEs().add(p);
                    }
                    else if (cast.isNarrow() || !key.equals("Object"))
                    {
                        // a narrowing or primitive widening cast takes the result of the cast call
                        exprCtx.addFuncall(funcall, rlTypeToJavaType(type));
                        exprCtx.setType(type);
                    }
                    else
                    {
                        // no real cast required, just make the current
                        // exprCtx look like the results of the operand
                        exprCtx = operandExprCtx;
                    }
                }
                else
                {
                    exprCtx = operandExprCtx;
                }
            }
        }
        else if (expr.getCompare() != null)
        {
            CompareType compare = expr.getCompare();
            CompareOp operator = compare.getOp();
            List args = compare.getOperand();
            ExprType expr0 = (ExprType) args.get(0);
            ExprType expr1 = (ExprType) args.get(1);
            ExprCtx exprCtx0 = interpretExpr(expr0, ctx);
            ExprCtx exprCtx1 = interpretExpr(expr1, ctx);

            if (foldThisExpression && ctx.getFoldSlot() != null)
                foldCompare(exprCtx, operator, exprCtx0, exprCtx1, ctx);
            else
            {
                funcall = getCompareFuncall(operator, exprCtx0, exprCtx1, ctx);
                exprCtx.addFuncall(funcall, boolean.class);
            }
        }
        else if (expr.getAdd() != null)
        {
            BinPlusOp add = expr.getAdd();
            List args = add.getOperand();

            Funcall f = getOpCall("add", type, ctx);
            exprCtx.addFuncall(f, rlTypeToJavaType(type));
            processOperands(args.iterator(), f, ctx);
        }
        else if (expr.getSub() != null)
        {
            BinaryOp sub = expr.getSub();
            List args = sub.getOperand();
            ExprType expr1 = (ExprType) args.get(0);
            ExprType expr2 = (ExprType) args.get(1);
            ExprCtx exprCtx1 = interpretExpr(expr1, ctx);
            ExprCtx exprCtx2 = interpretExpr(expr2, ctx);

            Funcall f = getOpCall("sub", type, ctx);
            f.add(exprCtx1.exprValue());
            f.add(exprCtx2.exprValue());
            exprCtx.addFuncall(f, rlTypeToJavaType(type));
        }
        else if (expr.getNeg() != null)
        {
            UnaryOp neg = expr.getNeg();
            ExprType operand = neg.getOperand();
            ExprCtx exprCtx1 = interpretExpr(operand, ctx);

            Funcall f = getOpCall("neg", type, ctx);
            f.add(exprCtx1.exprValue());
            exprCtx.addFuncall(f, rlTypeToJavaType(type));
        }
        else if (expr.getMult() != null)
        {
            BinPlusOp mult = expr.getMult();
            List args = mult.getOperand();

            Funcall f = getOpCall("mult", type, ctx);
            exprCtx.addFuncall(f, rlTypeToJavaType(type));
            processOperands(args.iterator(), f, ctx);
        }
        else if (expr.getDiv() != null)
        {
            BinaryOp div = expr.getDiv();
            List args = div.getOperand();
            ExprType expr1 = (ExprType) args.get(0);
            ExprType expr2 = (ExprType) args.get(1);
            ExprCtx exprCtx1 = interpretExpr(expr1, ctx);
            ExprCtx exprCtx2 = interpretExpr(expr2, ctx);

            Funcall f = getOpCall("div", type, ctx);
            f.add(exprCtx1.exprValue());
            f.add(exprCtx2.exprValue());
            exprCtx.addFuncall(f, rlTypeToJavaType(type));
        }
        else if (expr.getInstanceOf() != null)
        {
            InstanceOfType ioType = expr.getInstanceOf();

            ExprCtx exprCtx2 = interpretExpr(ioType.getInstance(), ctx);

            TypeType targetType = ioType.getType();

            Funcall funcall_ = ctx.createFuncall("instanceof", runtime);
            funcall_.add(exprCtx2.exprValue());
            funcall_.add(runtime.getValueFactory().getSymbolValue(oracle.rules.rl.analyze.TypeFactory.name(targetType)));
            exprCtx.addFuncall(funcall_, boolean.class);

            if (foldThisExpression && ctx.getFoldSlot() != null)
                foldExpression(exprCtx, false, ctx);
        }
        else if (expr.getAssign() != null)
        {
            // first, interpret the rhs
            AssignType assignment = expr.getAssign();

            // handle the assignment
            exprCtx.addFuncall(interpretAssignment(assignment, exprCtx, ctx), void.class);
        }
        else if (expr.getIncrDecr() != null)
        {
            // increment and decrement expressions are not supported by this engine
            IncrDecrType incrDecr = expr.getIncrDecr();
            // Increment and decrement are rejected for every input.
            throw ctx.getExceptionFactory().createEngineException("Incr/Decr expression not implemented");
        }
        else if (expr.getConditional() != null)
        {
            TernaryOp conditional = expr.getConditional();
            List args = conditional.getOperand();
            ExprType expr0 = (ExprType) args.get(0);
            ExprType expr1 = (ExprType) args.get(1);
            ExprType expr2 = (ExprType) args.get(2);
            ExprCtx exprCtx0 = interpretExpr(expr0, ctx);
            ExprCtx exprCtx1 = interpretExpr(expr1, ctx);
            ExprCtx exprCtx2 = interpretExpr(expr2, ctx);

            // The conditional is emitted as (if cond then a else b).
            funcall = ctx.createFuncall("if", runtime);
            funcall.add(exprCtx0.exprValue());
            funcall.add(runtime.getValueFactory().getSymbolValue("then"));
            funcall.add(exprCtx1.exprValue());
            funcall.add(runtime.getValueFactory().getSymbolValue("else"));
            funcall.add(exprCtx2.exprValue());

            exprCtx.addFuncall(funcall, rlTypeToJavaType(type));

            if (foldThisExpression && ctx.getFoldSlot() != null)
                foldExpression(exprCtx, false, ctx);
        }
        else if (expr.getRem() != null)
        {
            BinaryOp rem = expr.getRem();
            List args = rem.getOperand();

            Funcall f = getOpCall("mod", type, ctx);
            exprCtx.addFuncall(f, rlTypeToJavaType(type));
            processOperands(args.iterator(), f, ctx);
        }
        else if (expr.getPow() != null)
        {
            BinaryOp pow = expr.getPow();
            List args = pow.getOperand();

            Funcall f = getOpCall("pow", type, ctx);
            exprCtx.addFuncall(f, rlTypeToJavaType(type));
            processOperands(args.iterator(), f, ctx);
        }
        else if (expr.getAggregate() != null)
        {
            // The aggregate is built as an accumulate CE over its own and CE,
            // and its result is bound as a local variable of the enclosing LHS.

            ctx.getLocalSymbols().pushFrame(true);
            try
            {
                finishCurrentPattern(ctx);
                AggregateType aggregate = expr.getAggregate();

                // only the first spec is handled
                AggregateSpecType spec = aggregate.getSpecs().get(0);

                // first, load the aggregator
                AggregateFunctionType aggregateFunction = spec.getFunction();
                String aggregatorName = aggregateFunction.getClassName();

                // find the aggregator's class wrapper, if any
                Class aggregator = runtime.findClass(aggregatorName);

                // now look for the type of the add method's argument.  The jess
                // aggregation function uses this to guess the value of this
                // field.
                Class<?> argType = Object.class;
                // The first public add method with one concrete non-Object parameter decides the
                // argument type; otherwise Object is used.
                Method ms[] = aggregator.getMethods();
                for (int z = 0; z < ms.length; ++z)
                {
                    Method mt = ms[z];
                    if (mt.getName().equals("add"))
                    {
                        Type gargTypes[] = mt.getGenericParameterTypes();
                        if (gargTypes.length == 1 && gargTypes[0] instanceof Class<?> && gargTypes[0] != Object.class)
                        {
                            argType = (Class) gargTypes[0];
                            break;
                        }
                    }
                }
                Group g = new Group("and");
                ctx.pushGroup(g);

                // now, process the pattern - no variables should appear in it
                // that weren't defined previously.
                interpretExpr(aggregate.getPattern(), ctx);
                ExprType aggExprX = aggregateFunction.getExpression();
                ExprCtx aggExprCtx = null;
                if (aggExprX != null)
                    aggExprCtx = interpretExpr(aggExprX, ctx);

                VarType aggResultVar = spec.getVar();

                String aggResultName = aggResultVar.getName();
                TypeType aggResultType = aggResultVar.getType();
                // This generates a fresh LHS variable name whose result is not kept.
                ctx.generateLHSVarName();

                // map the aggregate type to one that will work in Jess
                // allow for type being a fold from resultset conversion
                Primitive prim = aggResultType.getPrimitive();
                // With no primitive (or the void type of a custom aggregate whose getResult returns
                // Object), the result type code is 2048; otherwise it is looked up in
                // primitiveToJessType, which must contain that primitive.
                int resultType = prim == null || prim == Primitive.VOID ? 2048
                    : primitiveToJessType.get(prim).intValue();

                // finish the and CE.  we are moving out of the pattern now -
                // in the collect, we are folding the results.  the var is
                // still active however.
                finishCurrentPattern(ctx);
                IncrementalAccumulate acc = new IncrementalAccumulate();
                acc.setAggregator(aggregator);
                acc.setArgumentType(argType);
                // With no expression, a null argument is passed, so each matched token itself is
                // aggregated.
                if (aggExprCtx == null)
                {
                    // there's no expression to evaluate - just pass in the
                    // token (typically a fact, this implies that the user
                    // wants the count function as a shortcut for collect
                    acc.setArgument(Funcall.NULL);
                }
                else
                    acc.setArgument(aggExprCtx.exprValue());
                acc.add(g);
                acc.setBoundName(aggResultName);
                acc.setResultType(resultType);

                // finally, clean up - remove the pattern scope
                ctx.getLocalSymbols().popBoundedFrames();

                // The result variable is added after the bounded frames are popped, so it stays
                // visible in the enclosing LHS.
                AggregateResultVariable aggResultVar_ = new AggregateResultVariable(aggResultName, aggResultType);
                aggResultVar_.setRTName(aggResultName);
                addLocal(aggResultName, aggResultVar_, ctx);

                // pop the group from the stack
                Group onStack = ctx.popGroup();
                if (onStack != g)
                    throw ctx.getExceptionFactory().createEngineException("aggregate CE mismatch");
                ctx.currentGroup().add(acc);
            }
            catch (Exception ex)
            {
                if (ex instanceof RLException)
                    throw (RLException) ex;
                else
                    throw ctx.getExceptionFactory().createEngineException(ex.toString(), ex);
            }
        }
        else
        {
            throw ctx.getExceptionFactory().createEngineException("Unsupported operation expression: " + expr);
        }
        return exprCtx;
    }

    private void interpretLogicalOpOperands(Iterator args_, Funcall funcall, Context ctxx) throws RLException
    {
    	ReteContext ctx = (ReteContext) ctxx;

        ExprType arg;
        ExprCtx exprCtx_;
        // inLogical is fixed once on entry; the logical count then counts down over result-set
        // operands until the logical group is closed.
        boolean inLogical = ctx.getLogicalCount() > 0;

        while (args_.hasNext())
        {
            arg = (ExprType) args_.next();

            // if we are logical and this argument is a recordset, 
            // prepare ctx in accordance with the spec for logical CEs
            if (funcall == null && inLogical 
                && arg.getCast() == null  /* logical(query) is always a CE */
                && arg.getType().getPrimitive() != null
                && arg.getType().getPrimitive() == Primitive.RESULTSET)
            {
                int logicalCount = ctx.getLogicalCount();
                if (logicalCount > 0)
                {
                    // Each result-set operand uses up one unit of the logical count. Example:
                    // logical=2 gives counts 2->1->0, and the group is closed below when the loop
                    // ends.
                    logicalCount--;
                    ctx.setLogicalCount(logicalCount);
                }
                else
                {
                    // The count was already 0, so the logical group is closed before this operand,
                    // leaving the operand outside the logical CE.
                    finishLogicalCE(ctx);
                    inLogical = false;
                }
            }
            
            exprCtx_ = interpretExpr(arg, ctx);

            if (funcall != null)
                funcall.add(exprCtx_.exprValue());
        }

        // if we reached the end of the arguments and the
        // logical count is zero, but we haven't had 
        // finishLogicalCE called, then complete the group
        if (inLogical && ctx.getLogicalCount() == 0)
        {
            finishLogicalCE(ctx);
        }
    }

    private void finishLogicalCE(Context ctxx) throws RLException
    {
    	ReteContext ctx = (ReteContext) ctxx;

        // Pop up to and including the logical group
        finishCurrentPattern(ctx);

        Group group;
        // Groups are popped and each is added to the group below it until the logical group itself
        // has been moved into its parent. A missing logical group would pop until the stack runs
        // out.
        do 
        {
            group = ctx.popGroup();
            ctx.currentGroup().add(group);
        } while (!group.getName().equals("logical"));
        
        // A fresh "and" group receives the remaining non-logical CEs; the closing code in
        // interpret pops it as the rule's lhs level.
        ctx.pushGroup(new Group("and"));
    }
    
    void foldCompare(ExprCtx exprCtx, CompareOp operator, ExprCtx exprCtx0, ExprCtx exprCtx1, Context ctxx) throws RLException
    {
    	ReteContext ctx = (ReteContext) ctxx;

        // The fold slot is taken and cleared at once, so nested expressions cannot fold into the
        // same slot twice.
        boolean foldedDirectly = false;
        RLPattern.Slot slot = ctx.getFoldSlot();
        ctx.setFoldSlot(null);
        
        // handle (SLOT EXPR) and (EXPR SLOT)
        if ((operator == CompareOp.EQ) || (operator == CompareOp.NEQ))
        {
            ExprCtx varExprCtx = null, valExprCtx = null;

            // The operand that is the slot itself supplies the type; the other operand is the
            // value tested against the slot.
            if (((ReteExprCtx)exprCtx0).getSlot() == slot)
            {
                varExprCtx = exprCtx1;
                valExprCtx = exprCtx0;
            }
            else if (((ReteExprCtx)exprCtx1).getSlot() == slot)
            {
                varExprCtx = exprCtx0;
                valExprCtx = exprCtx1;
            }
            
            if (varExprCtx != null)
                foldedDirectly = foldEQNEDirectly(operator, slot, valExprCtx.getType(), varExprCtx, ctx);
        }

        // otherwise handle the case of a compare
        if (!foldedDirectly)
        {
            Funcall compareFuncall = getCompareFuncall(operator, exprCtx0, exprCtx1, ctx);
            slot.addPredicateConstraint(false, new FuncallValue(compareFuncall, boolean.class), 1);
        }

        // The folded flag tells an enclosing cast in interpretExpr that no cast call is needed on
        // the result.
        ctx.setFolded(true);
    }

    boolean foldEQNEDirectly(CompareOp operator, RLPattern.Slot slot, TypeType exprType, ExprCtx varExprCtx, Context ctxx) throws RLException
    {
    	ReteContext ctx = (ReteContext) ctxx;

        boolean foldedDirectly = false;

        // a String compared against the pattern object itself is folded as
        // a call to String.equals
        String javaClass = varExprCtx.getType().getClassName();
        // Only a String compared against the pattern's own OBJECT slot takes this path; it becomes
        // a predicate calling String.equals on the slot variable, so it is always folded, whatever
        // the operator, and NEQ negates the predicate.
        if (javaClass != null && slot.getName().equals("OBJECT") && javaClass.equals("java.lang.String"))
        {
            Funcall f = ctx.createFuncall(runtime.getMethodFunctionName("java.lang.String", "equals", new Class[]{Object.class}), runtime);
            f.add(new Variable(slot.getVar(), slot.javaType()));
            f.add(varExprCtx.exprValue());
            slot.addPredicateConstraint(operator == CompareOp.NEQ, 
                                          new FuncallValue(f, boolean.class), 1);
            foldedDirectly = true;
        }
        // since Jess magically compares in an odd way for LISPLists against variables,
        // if the object in the other bin is absolutely known to be a
        // non-list literal, we can do it safely.
        else if (varExprCtx.isLiteral())
        {
            // The other side is something that we can fold easily.
            // addLiteralConstraint is the way to do it.
            Primitive primitive = exprType.getPrimitive();
            
            // determine if we can do an EQ or NEQ operation against the literal, otherwise do not.
            // Primitive EQ and NEQ  is valid for cases where:
            // the literal is known to be a string,
            // OR if both are known to be 
            // the same primitive java type and the type is one of the following:
            // integer, long, double, float, character, boolean.
            // In these cases, we will do a direct variable comparison of the
            // slot to the literal value.
            
            Primitive otherexprPrimitiveType = varExprCtx.getType().getPrimitive(); //is null if (1)
            // A literal is folded as a direct slot test only when both sides are known to compare
            // by value: the other side is a String, or both sides share one of the listed
            // primitive types. Any other literal falls through with foldedDirectly still false,
            // and the caller then builds a compare function instead.
            if (
                    //1)
                    //one side is a java String class (such as in "zing" or the result of the split
                    //function).  first side is a string if its primitive type is null AND its classname is
                    //java/lang/String.
                    (otherexprPrimitiveType == null && javaClass != null && javaClass.equals("java.lang.String"))
     
                    ||
                    
                    //2) both sides are of a primitive type that can be directly compared
                    (primitive != null 
                            && primitive == otherexprPrimitiveType 
                            && (primitive == Primitive.INT 
                                || primitive == Primitive.LONG 
                                || primitive == Primitive.DOUBLE 
                                || primitive == Primitive.FLOAT 
                                || primitive == Primitive.CHAR 
                                || primitive == Primitive.BOOLEAN 
                                )
                    )
                
               
                           
               )
                
            {
                // The first argument of addLiteralConstraint is the negation flag, so NEQ becomes
                // a negated literal test on the slot.
                boolean negated = (operator == CompareOp.NEQ);
                slot.addLiteralConstraint(negated, varExprCtx.exprValue(), 1);
                foldedDirectly = true;
            }
        }
        else
        {
            if (varExprCtx.getJessVar() != null)
            {
                // look at safety of a constraint against something on the other side
                // if folding is going to succeed
                
                // if it is an aggregate, we do not want constraints placed against
                // the results, 
                if (!(varExprCtx.getSymbol() instanceof AggregateResultVariable))
                {
                    // if the object on the other side is a Java object implementing
                    // java.lang.Comparable ("Any class with a natural ordering should implement
                    // java.lang.Comparable"), then we will only do direct variable constraints
                    // if that class' documentation proclaims:
                    // "    Note: this class has a natural ordering that is inconsistent with equals.
                    //"     equals(Object) and compareTo(Object) are said to be consistent if and
                    // only if x.equals(y) and (x.compareTo(y)==0 have identical Boolean values for all x and y."
                    
                    // find out if the other side references an object of type java.lang.Comparable 
                    TypeType otherExprType = varExprCtx.getType();

                    // A variable constraint is used only when the other side is not a Java class,
                    // or does not implement Comparable, or its class is listed in
                    // comparableConsistentEquals. Other Comparable classes fall back to a compare
                    // function.
                    if(!otherExprType.isJavaClass() || !implementsComparable(otherExprType) ||   
                            (javaClass != null && comparableConsistentEquals.contains(javaClass))
                            
                    )
                    {
                        // we can put a constraint against this variable.
                        boolean negated = (operator == CompareOp.NEQ);
                        slot.addVariableConstraint(negated, varExprCtx.getJessVar(), 1);
                        foldedDirectly = true;
                    }
                }
            }
            else
            {
                // function return values are folded only for equality
                if (operator == CompareOp.EQ)
                {
                    slot.addReturnValueConstraint((FuncallValue)varExprCtx.exprValue(), 1, ctx, (Rete)runtime);
                    foldedDirectly = true;
                }
            }
        }

        return foldedDirectly;
    }

    private Funcall getCompareFuncall(CompareOp operator, ExprCtx exprCtx0, ExprCtx exprCtx1, Context ctxx) throws RLException
    {
    	ReteContext ctx = (ReteContext) ctxx;

        TypeType type = exprCtx0.getType();
        Primitive primitive = type.getPrimitive();
        
        // To handle various cases like NULL etc..
        if ((primitive != null) && (primitive == Primitive.NULL))
            type = exprCtx1.getType();

        Funcall f = getOpCall(operator.value(), type, ctx);
        f.add(exprCtx0.exprValue());
        f.add(exprCtx1.exprValue());
        return f;
    }
    
    private void foldExpression(ExprCtx exprCtx, boolean negate, Context ctxx) throws RLException
    {
    	ReteContext ctx = (ReteContext) ctxx;

        // The slot is cleared before the constraint is added; every fold path consumes the fold
        // slot exactly once.
        RLPattern.Slot slot = ctx.getFoldSlot();
        ctx.setFoldSlot(null);
        
        if (exprCtx.getJessVar() != null)
        {
            // if the argument of this is a fold slot and the value is a
            // boolean, and this expression has not changed the
            // folding slot yet, fold it directly as TRUE
            if (exprCtx.getType().getPrimitive() == Primitive.BOOLEAN && 
                slot == ((ReteExprCtx) exprCtx).getSlot())
            {
                // [boolexpr]
                slot.addLiteralConstraint(false, BooleanValue.TRUE, 1);
            }
            else
                slot.addVariableConstraint(negate, exprCtx.getJessVar(), 1);
        }
        else
            slot.addPredicateConstraint(false, (FuncallValue) exprCtx.exprValue(), 1);
        ctx.setFolded(true);
    }
    
    public oracle.rules.rl.engine.ExprCtx interpretPrimaryExpr(PrimaryExprType expr, Context ctxx, boolean nested) throws RLException
    {
    	ReteContext ctx = (ReteContext) ctxx;

        ReteExprCtx exprCtx = null;
        Funcall funcall = null;

        TypeType type = expr.getType();

        ctx.setLineAndColumn(expr.getLine(), expr.getColumn());
        exprCtx = (ReteExprCtx) factory.newExprCtx(runtime);

        List suffices = expr.getSuffix();

        String qname = expr.getQname();
        if (qname == null)
        {
            LiteralType literal;
            NewType new_;
            ExprType expr_;
            // With no qname, the primary is a literal, a constructor, or a parenthesised
            // expression, in that order.
            if ((literal = expr.getLiteral()) != null)
                exprCtx.setLiteralType(literal);
            else if ((new_ = expr.getNew()) != null)
            {
                // [constructor spec]
                interpret(new_, exprCtx, ctx);
            }
            else
            {
                // "(" expr ")"
                if ((expr_ = expr.getExpr()) != null)
                    exprCtx = (ReteExprCtx) interpretExpr(expr_, ctx);
                else
                    throw ctx.getExceptionFactory().createEngineException("Unhandled primary expression");
            }
        }

        if (suffices.size() == 0)
        {
            if (qname != null)
            {
                VariableSymbol sym = ctx.lookupVariable(qname);
                if (sym != null)
                {
                    exprCtx.setSymbol(sym);
                    exprCtx.setJessVar(sym.getRTName(), rlTypeToJavaType(sym.getType()));

                    if (ctx.folding())
                    {
                        RLPattern.Slot slot = null;
                        if (sym instanceof SlotVariable)
                            slot = ((SlotVariable) sym).getSlot();
                        else if (sym instanceof PatternVariable)
                            slot = ((PatternVariable)sym).getPattern().getSlot("OBJECT", ctx, (Rete) runtime);

                        if (slot != null && ctx.getCurrentPattern() != null &&
                            ctx.getCurrentPattern() == slot.getPattern())
                        {
                            // we say that the fold slot is either null or the most recently generated slot.
                            RLPattern.Slot currentFoldSlot = ctx.getFoldSlot();
                            // The fold slot moves only to a slot with a higher index, i.e. the
                            // most recently generated slot of the current pattern.
                            if (currentFoldSlot == null ||
                                (currentFoldSlot.getIndex() < slot.getIndex()))
                            {
                                ctx.setFoldSlot(slot);
                                exprCtx.setSlot(slot);
                                ctx.setFolded(false);
                            }
                        }
                    }

                }
                else
                    throw ctx.getExceptionFactory().createEngineException("QName '" + qname + "' not found");
            }
            else if (exprCtx.isLiteral())
            {
                // there are too darned many types of literals for RL.  we'll need
                // to recast the types
                Primitive primitive = type.getPrimitive();
                if (primitive != null)
                {
                    Primitive newPrimitive = null;
        
                    // We treat characters as value bearing integral types, since Jess does.
        
                    // single char strings and chars come in as CHAR; long, int, char,
                    // float, double, boolean and null are kept; everything else is INT.
                    
                    // map char to the value bearing char in Jess.
                    if (primitive == Primitive.CHAR_NON_NEGATIVE_BYTE || primitive == Primitive.CHAR_NON_NEGATIVE_SHORT)
                        newPrimitive = Primitive.CHAR;
                    
                    else if (primitive == Primitive.LONG || primitive == Primitive.INT || primitive == Primitive.CHAR || 
                            primitive == Primitive.FLOAT || primitive == Primitive.DOUBLE || 
                            primitive == Primitive.BOOLEAN || primitive == Primitive.NULL)
                    {
                        // don't widen these and don't lose the null pointer type
                        newPrimitive = null;
                    }
                    
                    else
                        newPrimitive = Primitive.INT;
       
                    // change it in the literal value itself.
                    if (newPrimitive != null)
                    {
                        primitive = newPrimitive;
                        TypeType t = new TypeType();
                        t.setPrimitive(primitive);
                        t.setArray(type.isArray());
                        type = runtime.getRLSession().internTypeType(t);
                        expr.setType(type);
                    }
                }
            }

            exprCtx.setType(type);
            exprCtx.setPrimary(true);
            return exprCtx;
        }

        int index = 0;
        PrimaryExprType.Suffix suffix = (PrimaryExprType.Suffix) suffices.get(index);
        Arguments args;

        if ((args = suffix.getArgs()) != null)
        {
            // a function call, so the object will provide an exprValue.
            if (qname == null)
                throw ctx.getExceptionFactory().createEngineException("Function, method, or assert expression without a qname");

            QNameHelper qnh = new QNameHelper(qname, true);
            String functionName = qnh.getFunctionName();
            String signature = qnh.getSignatureName();
            
            exprCtx.setType(type);
            
            // Builtin functions have precedence over user functions
            String builtin = Builtins.get(signature);
            if (builtin != null)
            {
                funcall = ctx.createFuncall(builtin, runtime);
                exprCtx.addFuncall(funcall, rlTypeToJavaType(type));
            }
            else
            {                
                // find the function symbol for this function
                FunctionSymbol fs = ctx.lookupFunction(functionName);
                if (fs == null)
                    throw ctx.getExceptionFactory().createEngineException("Undefined function: " + functionName);
    
                // a user function is called by its signature name
                funcall = ctx.createFuncall(signature, runtime);
                exprCtx.addFuncall(funcall, rlTypeToJavaType(type));
            }
        }
        else if (qname != null)
        {
            VariableSymbol vs = ctx.lookupVariable(qname);
            if (vs != null)
            {
                // local variable symbol
                exprCtx.setSymbol(vs);
                exprCtx.setJessVar(vs.getRTName(), rlTypeToJavaType(vs.getType()));

                // In a nested modify, each variable reference is recorded as a target.
                if (ctx.isNestedModify() )
                {
                    //add this to the pool for lowering
                    ctx.addNestedModifyTarget(exprCtx.exprValue());
                }
                
                RLPattern.Slot slot = null;
                if (vs instanceof SlotVariable)
                    slot = ((SlotVariable) vs).getSlot();
                else if (vs instanceof PatternVariable)
                    slot = ((PatternVariable)vs).getPattern().getSlot("OBJECT", ctx, (Rete) runtime);

                if (slot != null && ctx.getCurrentPattern() != null &&
                    ctx.getCurrentPattern() == slot.getPattern())
                {
                    // we say that the fold slot is either null or the most recently generated slot.
                    RLPattern.Slot currentFoldSlot = ctx.getFoldSlot();
                    if (currentFoldSlot == null ||
                        (currentFoldSlot.getIndex() < slot.getIndex()))
                    {
                        ctx.setFoldSlot(slot);
                        exprCtx.setSlot(slot);
                        ctx.setFolded(false);
                    }
                }
            }
            else
            {
                // not a variable, so the qname must refer to a class
                ctx.lookupClass(qname);
                exprCtx.setJavaClass(qname);
            }
        }

        int lastIndex = suffices.size();
        index = 0;
        ExprCtx lastExprCtx = exprCtx;
        while (index < lastIndex)
        {
            suffix = (PrimaryExprType.Suffix) suffices.get(index);
            exprCtx = (ReteExprCtx) factory.newExprCtx(runtime);

            // first check to see if we have a function.  if so, the method name
            // will be supplied, since we don't have this context when we're going through
            // the symbol resolution in method invocation.
            if ((args = suffix.getArgs()) != null)
            {
                // An argument suffix fills in the funcall made by the previous member or function
                // suffix.
                funcall = lastExprCtx.getFuncall();

                interpretArguments(args, funcall, ctx);
                exprCtx.addFuncall(funcall, rlTypeToJavaType(lastExprCtx.getType()));
                exprCtx.setInvocation(true);
            }
            else
            {
                // a member suffix may be a field, a method (followed by arguments)
                // or an RL property; a subscript indexes an array.
                boolean last = index + 1 >= lastIndex;
                PrimaryExprType.Suffix.Member m;
                PrimaryExprType.Suffix.Subscript s;
                if ((m = suffix.getMember()) != null)
                    interpretMember(m, lastExprCtx, exprCtx, ctx, nested && last, 
                                    suffices, index, type);
                else if ((s = suffix.getSubscript()) != null)
                    interpretSubscript(s, lastExprCtx, exprCtx, ctx, nested && last);
            }

            lastExprCtx = exprCtx;
            index++;
        }
        lastExprCtx.setType(type);
        lastExprCtx.setPrimary(true);
        return lastExprCtx;
    }

    
    protected boolean addRulesetIfNecessary(String name, Context ctxx) throws RLException
    {
        boolean retval = super.addRulesetIfNecessary(name, ctxx);

        if (retval)
        {
            // also have to add defmodule
            addDefmodule(name, ctxx);
        }

        return retval;
    }

    private void addDefmodule(String name, Context ctxx) throws RLException
    {
    	ReteContext ctx = (ReteContext) ctxx;

        Defmodule defmod = new Defmodule(name, "");
        if (dumpJessCode)
            writeOutput(new PrettyPrinter(defmod).toString(), ctx);
        ((Rete) runtime).addDefmodule(defmod);
    }

    public int getPriority(oracle.rules.rl.engine.RLRule rlRule)
    {
        return ((ReteRLRule)rlRule).getDefrule().getSalience((Rete) runtime);
    }

    public boolean isAutoFocus(oracle.rules.rl.engine.RLRule rlRule)
    {
        return ((ReteRLRule)rlRule).getDefrule().getAutoFocus();
    }

    public boolean isLoop(oracle.rules.rl.engine.RLRule rlRule)
    {
        return !((ReteRLRule)rlRule).getDefrule().isNoLoop();
    }

    public boolean isActive(oracle.rules.rl.engine.RLRule rlRule)
    {
        return ((ReteRLRule)rlRule).getDefrule().isActive();
    }

    public void setActive(oracle.rules.rl.engine.RLRule rlRule, boolean active) throws RLException
    {
        ((ReteRLRule)rlRule).getDefrule().setActive(active, (Rete) runtime);
    }

    public java.util.Calendar getEffectiveStartDate(oracle.rules.rl.engine.RLRule rlRule)
    {
        // A clone is returned so callers cannot change the rule's stored date.
        Calendar c = ((ReteRLRule)rlRule).getDefrule().getEffectiveStartDate();
        if (c != null)
            c = (Calendar)c.clone();
        return c;
    }

    public void setEffectiveStartDate(oracle.rules.rl.engine.RLRule rlRule, final java.util.Calendar cc) throws RLException
    {
        Defrule defrule = ((ReteRLRule) rlRule).getDefrule();
        Calendar c = null;
        
        // A null start date clears the date. Under forms other than 3, a non-null start date must
        // be strictly before any end date already set.
        If: {
            if (cc != null)
            {
                c = (Calendar)cc.clone();
            
                if (defrule.getEffectiveDateForm() != 3)
                {
                    Calendar endDate = defrule.getEffectiveEndDate();
                    if (endDate == null)
                        break If;
                    if (c.compareTo(endDate) >= 0)
                        throw xf.createIllegalArgumentException("startDate >= endDate", 
                                                                "setEffectiveStartDate");
                }
            }
        }
        
        defrule.setEffectiveStartDate(c, (Rete) runtime);
    }

    public java.util.Calendar getEffectiveEndDate(oracle.rules.rl.engine.RLRule rlRule)
    {
        Calendar c = ((ReteRLRule)rlRule).getDefrule().getEffectiveEndDate();
        if (c != null)
            c = (Calendar)c.clone();
        return c;
    }

    public void setEffectiveEndDate(oracle.rules.rl.engine.RLRule rlRule, final java.util.Calendar cc) throws RLException
    {
        Defrule defrule = ((ReteRLRule) rlRule).getDefrule();
        Calendar c = null;
        
        // A null end date clears the date. Under forms other than 3, a non-null end date must be
        // strictly after any start date already set.
        If: {
            if (cc != null)
            {
                c = (Calendar)cc.clone();
            
                if (defrule.getEffectiveDateForm() != 3)
                {
                    Calendar startDate = defrule.getEffectiveStartDate();
                    if (startDate == null)
                        break If;
                    if (startDate.compareTo(c) >= 0)
                        throw xf.createIllegalArgumentException("startDate >= endDate", 
                                                                "setEffectiveEndDate");
                }
            }
        }
        
        defrule.setEffectiveEndDate(c, (Rete) runtime);
    }

    public int getEffectiveDateForm(oracle.rules.rl.engine.RLRule rlRule)
    {
        return ((ReteRLRule) rlRule).getDefrule().getEffectiveDateForm();
    }

    public void setEffectiveDateForm(oracle.rules.rl.engine.RLRule rlRule, int form) throws RLException
    {
        // Only forms 1, 2 and 3 are accepted. The form can change only while neither date is set;
        // the message lists whichever dates are set.
        if (form != 1 && 
            form != 2 && 
            form != 3)
            throw xf.createIllegalArgumentException(Integer.toString(form), "setEffectiveDateForm");

        Defrule defrule = ((ReteRLRule) rlRule).getDefrule();
        if (defrule.getEffectiveStartDate() != null || defrule.getEffectiveEndDate() != null)
        {
            String state = "";
            if (defrule.getEffectiveStartDate() != null)
                state += "getEffectiveStartDate() != null";
            if (defrule.getEffectiveEndDate() != null)
            {
                if (state.length() > 0)
                    state += " && ";
                state += "getEffectiveEndDate() != null";
            }

            throw xf.createIllegalArgumentException(state, "setEffectiveDateForm");
        }
        
        defrule.setEffectiveDateForm(form, (Rete) runtime);
    }

    /**
     * Writes this engine using default serialization.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        ois.defaultReadObject();
    }

    public void interpretMember(PrimaryExprType.Suffix.Member member, ExprCtx lastExprCtx, ExprCtx exprCtx, Context ctxx, 
                                boolean func, List suffices, int index, TypeType lhsType) throws RLException
    {
    	ReteContext ctx = (ReteContext) ctxx;

        Funcall funcall = null;
        Class cls = null;

        VariableSymbol var = lastExprCtx.getSymbol();
        
        // get the type of the input
        TypeType ptype = member.getPrefixType();

        Arguments args = null;
        
        RLPattern pattern = null;
        
        if (var != null && var instanceof PatternVariable)
            pattern = ((PatternVariable) var).getPattern();
        
        String mname = member.getName();

        // now look ahead to see if we are actually a function
        int nextIndex = index + 1;
        // Members are looked at one suffix ahead: if the next suffix is an argument list, this
        // member is a method call.
        if (nextIndex < suffices.size())
            args = ((PrimaryExprType.Suffix) suffices.get(nextIndex)).getArgs();

        if (ptype.isArray())
        {
            // array pseudo-field: length
            if (!mname.equals("length"))
                throw ctx.getExceptionFactory().createEngineException("Unknown array pseudo field: " + mname);

            // On arrays, length is the only member allowed.
            funcall = ctx.createFuncall("array-length", runtime);
            funcall.add(lastExprCtx.exprValue());
            cls = int.class;
        }
        else if (args != null)
        {
            boolean isStatic = lastExprCtx.getJavaClass() != null;
            Arguments.JavaMethod jmeth = args.getJavaMethod();
            String cname = jmeth.getClassName();
            Class[] types = getJavaTypes(jmeth.getFormalTypes());
            String fname;
            
            if (isStatic)
            {
                // static call
                fname = runtime.getMethodFunctionName(cname, mname, types);
                funcall = ctx.createFuncall(fname, runtime);
            }
            else
            {
                // non-static
                fname = runtime.getMethodFunctionName(cname, mname, types);
                funcall = ctx.createFuncall(fname, runtime);
                funcall.add(lastExprCtx.exprValue());
            }
            // The method's return type gives the result type: a Java primitive maps to an RL
            // primitive, anything else to a Java class type.
            cls = ((MethodFunction)runtime.findUserfunction(fname)).getReturnType(runtime);

            TypeType type = new TypeType();
            if (cls.isPrimitive())
                type.setPrimitive(Primitive.fromValue(cls.getName()));
            else
            {
                type.setClassName(cls.getName());
                type.setJavaClass(true);
            }
            
            exprCtx.setType(type);
        }
        else
        {
            String cname = ptype.getClassName();
            boolean rlproperty = !member.isJavaMember();
            // An RL property of a pattern variable in the LHS becomes a slot variable on that
            // pattern, and may become the fold slot.
            if (ctx.isLHS() && pattern != null && rlproperty)
            {
                // Something of the form Foo.Property, and it will be 
                // used in a pattern matching context.   If it *is* a
                // pattern matching context, then the var can be
                // added to the new pattern.
                // Note that the generated variable should only be
                // considered active while the current pattern is being
                // generated.
                RLPattern.Slot slot = pattern.getSlot(mname, ctx, (Rete) runtime);
                String jessv = slot.getVar();
                if (jessv == null)
                {
                    jessv = ctx.generateLHSVarName();
                    slot.setVar(jessv);
                }

                exprCtx.setJessVar(jessv, slot.javaType());

                // this might lead to a fold.  is this in terms of the current pattern
                if (ctx.folding() && slot.getPattern() == ctx.getCurrentPattern())
                {
                    RLPattern.Slot currentFoldSlot = ctx.getFoldSlot();
                    if (currentFoldSlot == null ||
                        (currentFoldSlot.getIndex() < slot.getIndex()))
                    {
                        ctx.setFoldSlot(slot);
                        ((ReteExprCtx) exprCtx).setSlot(slot);
                        ctx.setFolded(false);
                    }
                }
            }
            else if (rlproperty)
            {
                // an RL property
                if (func)
                {
                    exprCtx.setBeanPropertyMod(ptype.isJavaClass());
                    exprCtx.setTargetClass(cname);
                    exprCtx.setTargetProperty(mname);
                    exprCtx.addFragment(lastExprCtx.exprValue());
                }
                else 
                {
                    String fname;
                    
                    // look up the property accessor function
                    if (ptype.isJavaClass())
                        fname = runtime.getJavaPropertyFunctionName(cname, mname, true);
                    else
                        fname = runtime.getRLPropertyFunctionName(cname, mname, true);
                    
                    funcall = ctx.createFuncall(fname, runtime);
                    if (ptype.isJavaClass())
                        cls = ((JavaPropertyFunction)runtime.findUserfunction(fname)).getPropertyType(runtime);
                    else
                        cls = ((RLPropertyFunction)runtime.findUserfunction(fname)).getPropertyType();
                    funcall.add(lastExprCtx.exprValue());
                }
            }
            else
            {
                // a Java field?  call the appropriate function.  then we have to look up
                // the cname which contains the field to find its type.  we should almost
                // perform lookup just to make sure that it is valid.
                boolean isInstance = lastExprCtx.getJavaClass() == null;
                   
                if (func)
                {
                    exprCtx.setTargetClass(cname);
                    exprCtx.setTargetField(mname);

                    if (isInstance)
                        exprCtx.addFragment(lastExprCtx.exprValue());
                }
                else 
                {
                    String fname;
                    
                    fname = runtime.getFieldFunctionName(cname, mname, true);
                    funcall = ctx.createFuncall(fname, runtime);
                    if (isInstance)
                        funcall.add(lastExprCtx.exprValue());
                        
                    cls = ((FieldFunction)runtime.findUserfunction(fname)).getFieldType(runtime);
                }
            }
        }
        if (funcall != null)
        {
            exprCtx.addFuncall(funcall, cls);
            if (ctx.isNestedModify())
            {
                //add this to the pool for making variable setting easier
                ctx.addNestedModifyTarget(exprCtx.exprValue());  
            }
        }
    }

  
}
