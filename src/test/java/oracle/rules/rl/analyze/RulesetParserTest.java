package oracle.rules.rl.analyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.List;
import java.util.Locale;

import oracle.rules.rl.exceptions.ExceptionFactory;
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.xml.ActionBlockType;
import oracle.rules.rl.xml.ActionType;
import oracle.rules.rl.xml.AggregateSpecType;
import oracle.rules.rl.xml.AggregateType;
import oracle.rules.rl.xml.AssignOp;
import oracle.rules.rl.xml.ClassDefType;
import oracle.rules.rl.xml.CompareOp;
import oracle.rules.rl.xml.ExprType;
import oracle.rules.rl.xml.FactClassType;
import oracle.rules.rl.xml.FactPathType;
import oracle.rules.rl.xml.ForType;
import oracle.rules.rl.xml.FunctionType;
import oracle.rules.rl.xml.GlobalDclType;
import oracle.rules.rl.xml.IfType;
import oracle.rules.rl.xml.ImportType;
import oracle.rules.rl.xml.IncludeType;
import oracle.rules.rl.xml.IncrDecrOp;
import oracle.rules.rl.xml.LiteralType;
import oracle.rules.rl.xml.ModifyType;
import oracle.rules.rl.xml.NewType;
import oracle.rules.rl.xml.PatternType;
import oracle.rules.rl.xml.PrimaryExprType;
import oracle.rules.rl.xml.Primitive;
import oracle.rules.rl.xml.RLFactory;
import oracle.rules.rl.xml.RuleType;
import oracle.rules.rl.xml.RulegroupType;
import oracle.rules.rl.xml.RulesetType;
import oracle.rules.rl.xml.TryType;
import oracle.rules.rl.xml.VariableDclType;

import org.junit.jupiter.api.Test;

/**
 * The parser turns each construct of the rule language into its parse-tree node, with the line
 * and column it starts at, and reports a syntax error with the token found, what was expected
 * and where.
 */
public class RulesetParserTest {

    private static final String TEXT = ""
        + "import java.util.*;\n"                                                       // 1
        + "import java.math.BigDecimal;\n"                                              // 2
        + "include \"file:other.rl\";\n"                                                // 3
        + "final int LIMIT = 10;\n"                                                     // 4
        + "fact class java.lang.Object { hide property *; }\n"                          // 5
        + "ruleset shop {\n"                                                            // 6
        + "  public class Order extends Base supports xpath {\n"                        // 7
        + "    public double total = 0.5;\n"                                            // 8
        + "    association lines references Line using items;\n"                        // 9
        + "  }\n"                                                                       // 10
        + "  fact class com.acme.Customer { property name, age; constant MAX; }\n"      // 11
        + "  function half(int x, String[] s) returns double {\n"                       // 12
        + "    for (int i = 0; i < x; i++) { if (i == 2) continue; else if (i > 5) break;"
        + " else x -= 1; }\n"                                                           // 13
        + "    try { throw new RuntimeException(\"x\"); } catch (Exception e) { x = 0; }"
        + " finally { x++; }\n"                                                         // 14
        + "    Object o = new int[] {1, 2}; o = new Order(total: 'c');"
        + " while (x > 1) synchronized (s) { x--; }\n"                                 // 15
        + "    return x instanceof Integer ? (double) -x : a + b * c - 3L;\n"           // 16
        + "  }\n"                                                                       // 17
        + "  rule r1 {\n"                                                               // 18
        + "    priority = -1;\n"                                                        // 19
        + "    if (fact Order(total: var t, id: null) o && o.total > 2.5f"
        + " && !(fact Line) && exists fact Customer) {\n"                               // 20
        + "      modify(o, total: t + 1);\n"                                            // 21
        + "      assert(new Line());\n"                                                 // 22
        + "    }\n"                                                                     // 23
        + "  }\n"                                                                       // 24
        + "  mutex rulegroup g {\n"                                                     // 25
        + "    rule r2 { if fact Customer[age > 18] c / orders o then { } }\n"          // 26
        + "    rule r3 { if aggregate fact Order o : sum(o.total) s && s > 10 { } }\n"  // 27
        + "  }\n"                                                                       // 28
        + "}\n"                                                                         // 29
        + "{ int k = 1; }\n"                                                            // 30
        + "println(LIMIT);\n";                                                          // 31

    private static RulesetType parse(String text) throws RLException {
        return RulesetParser.parse(new StringReader(text), new RLFactory(),
            new ExceptionFactory(Locale.ENGLISH, null, 0, 0));
    }

    @Test
    public void buildsTheTreeOfEveryKindOfItem() throws RLException {
        RulesetType top = parse(TEXT);
        assertNull(top.getQname());
        List<?> items = top.getRuleOrClassDefOrFunction();
        assertEquals(8, items.size());

        assertEquals("java.util", ((ImportType) items.get(0)).getJavaPkg());
        ImportType imp = (ImportType) items.get(1);
        assertEquals("java.math.BigDecimal", imp.getJavaClass());
        assertEquals(2, imp.getLine());
        assertEquals("file:other.rl", ((IncludeType) items.get(2)).getSource());

        GlobalDclType limit = (GlobalDclType) items.get(3);
        assertEquals("LIMIT", limit.getQname());
        assertTrue(limit.isFinal());
        assertEquals(Primitive.INT, limit.getType().getPrimitive());
        // an int literal is typed by the narrowest type that holds it
        assertEquals(Primitive.NON_NEGATIVE_BYTE, limit.getInit().getPrimary().getType().getPrimitive());
        assertEquals(10, limit.getInit().getPrimary().getLiteral().getInt().getValue());

        FactClassType object = (FactClassType) items.get(4);
        assertEquals("java.lang.Object", object.getClassName());
        assertEquals(List.of("*"), object.getProperty().getHide());
        assertEquals(5, object.getLine());

        RulesetType shop = (RulesetType) items.get(5);
        assertEquals("shop", shop.getQname());
        List<?> shopItems = shop.getRuleOrClassDefOrFunction();

        ClassDefType order = (ClassDefType) shopItems.get(0);
        assertEquals("Order", order.getQname());
        assertEquals("Base", order.getExtends());
        assertTrue(order.isPublic() && order.isXpath());
        ClassDefType.Attribute total = order.getAttribute().get(0);
        assertTrue(total.isPublic());
        assertEquals(0.5, total.getInit().getPrimary().getLiteral().getDouble().getValue());
        assertEquals("items", order.getAssociation().get(0).getReferences().getUsing());
        assertEquals(9, order.getAssociation().get(0).getLine());

        FactClassType customer = (FactClassType) shopItems.get(1);
        assertEquals(List.of("name", "age"), customer.getProperty().getName());
        assertEquals(List.of("MAX"), customer.getConstant().getName());

        FunctionType half = (FunctionType) shopItems.get(2);
        assertEquals("half", half.getQname());
        assertEquals("x", half.getParameter().get(0).getName());
        assertTrue(half.getParameter().get(1).getType().isArray());
        assertEquals(Primitive.DOUBLE, half.getReturns().getPrimitive());
        List<?> body = half.getBlock().getVariableDclOrActionOrBlock();

        ForType loop = ((ActionType) body.get(0)).getFor();
        assertEquals("i", loop.getVariable().getName());
        assertEquals(CompareOp.LT, loop.getWhile().getCompare().getOp());
        assertEquals(IncrDecrOp.POST_INCR, loop.getUpdate().getIncrDecr().getOp());
        IfType ifs = ((ActionType) loop.getBlock().getVariableDclOrActionOrBlock().get(0)).getIf();
        // continue and break are calls of the control functions of those names
        assertEquals("continue", firstAction(ifs.getIf().getBlock()).getPrimary().getQname());
        assertEquals("break", firstAction(ifs.getElseIf().getIf().getBlock()).getPrimary().getQname());
        assertEquals(AssignOp.SUB, firstAction(ifs.getElseIf().getElse()).getAssign().getOp());

        TryType tryAction = ((ActionType) body.get(1)).getTry();
        assertNotNull(firstAction(tryAction.getTry()).getThrow().getPrimary().getNew());
        assertEquals("e", tryAction.getCatch().get(0).getException().getName());
        assertNotNull(firstAction(tryAction.getFinally()).getIncrDecr());

        NewType array = ((VariableDclType) body.get(2)).getInit().getPrimary().getNew();
        assertTrue(array.getType().isArray());
        assertEquals(2, array.getArray().getElement().size());
        NewType.Attributes.AttributeValue c = ((ActionType) body.get(3)).getAssign().getSource()
            .getPrimary().getNew().getAttributes().getAttributeValue().get(0);
        assertEquals("total", c.getAttribute());
        assertEquals(Primitive.CHAR_NON_NEGATIVE_BYTE, c.getExpr().getPrimary().getType().getPrimitive());

        // x instanceof Integer ? (double) -x : a + b * c - 3L
        ActionType sync = firstAction(((ActionType) body.get(4)).getWhile().getBlock());
        assertEquals("s", sync.getSynchronized().getExpr().getPrimary().getQname());
        assertEquals(IncrDecrOp.POST_DECR, firstAction(sync.getSynchronized().getBlock())
            .getIncrDecr().getOp());

        List<ExprType> ternary = ((ActionType) body.get(5)).getReturn().getValue()
            .getConditional().getOperand();
        assertEquals("Integer", ternary.get(0).getInstanceOf().getType().getClassName());
        assertEquals(Primitive.DOUBLE, ternary.get(1).getType().getPrimitive());
        assertNotNull(ternary.get(1).getCast().getOperand().getNeg());
        List<ExprType> sub = ternary.get(2).getSub().getOperand();
        assertEquals("b", sub.get(0).getAdd().getOperand().get(1).getMult().getOperand().get(0)
            .getPrimary().getQname());
        assertNotNull(sub.get(1).getPrimary().getLiteral().getLong());
        assertEquals(16, ternary.get(2).getLine());
        assertEquals(49, ternary.get(2).getColumn());

        RuleType r1 = (RuleType) shopItems.get(3);
        assertEquals("r1", r1.getQname());
        assertEquals(18, r1.getLine());
        assertEquals(3, r1.getColumn());
        assertEquals("priority", r1.getRuleProperties().get(0).getName());
        assertNotNull(r1.getRuleProperties().get(0).getExpr().getNeg());
        List<ExprType> condition = r1.getIf().getAnd().getOperand();
        assertEquals(4, condition.size());
        PatternType pattern = condition.get(0).getPattern();
        assertEquals("Order", pattern.getClassName());
        assertEquals("o", pattern.getVar());
        assertEquals("t", pattern.getAttribute().get(0).getVar().getName());
        assertEquals(Primitive.NULL, pattern.getAttribute().get(1).getValue().getType().getPrimitive());
        PrimaryExprType greater = condition.get(1).getCompare().getOperand().get(1).getPrimary();
        assertEquals(Primitive.FLOAT, greater.getType().getPrimitive());
        assertEquals("Line", condition.get(2).getNot().getOperand().getPattern().getClassName());
        assertEquals("Customer", condition.get(3).getExists().getOperand().getPattern().getClassName());
        List<?> then = r1.getThen().getVariableDclOrActionOrBlock();
        ModifyType modify = ((ActionType) then.get(0)).getModify();
        assertEquals("o", modify.getTarget().getPrimary().getQname());
        assertEquals("total", modify.getAttributes().getAttributeValue().get(0).getAttribute());
        PrimaryExprType assertCall = ((ActionType) then.get(1)).getPrimary();
        assertEquals("assert", assertCall.getQname());
        assertEquals(1, assertCall.getSuffix().get(0).getArgs().getArg().size());

        RulegroupType group = (RulegroupType) shopItems.get(4);
        assertTrue(group.isMutex());
        FactPathType path = ((RuleType) group.getRuleOrRulegroup().get(0)).getIf().getFactPath();
        assertEquals("Customer", path.getFirstStep().getVarOrClassName());
        assertEquals("c", path.getFirstStep().getBindVar());
        assertNotNull(path.getFirstStep().getBooleanExp().getCompare());
        assertEquals("orders", path.getNextStep().get(0).getAssoOrPropName());
        assertEquals("o", path.getNextStep().get(0).getBindVar());
        List<ExprType> r3 = ((RuleType) group.getRuleOrRulegroup().get(1)).getIf().getAnd()
            .getOperand();
        AggregateType aggregate = r3.get(0).getAggregate();
        assertEquals("Order", aggregate.getPattern().getPattern().getClassName());
        AggregateSpecType spec = aggregate.getSpecs().get(0);
        assertEquals("sum", spec.getFunction().getClassName());
        assertEquals("o.total", spec.getFunction().getExpression().getPrimary().getQname());
        assertEquals("s", spec.getVar().getName());
        assertNotNull(r3.get(1).getCompare());

        VariableDclType k = (VariableDclType) ((ActionBlockType) items.get(6))
            .getVariableDclOrActionOrBlock().get(0);
        assertEquals("k", k.getName());
        assertEquals(30, k.getLine());
        assertEquals(3, k.getColumn());
        ActionType println = (ActionType) items.get(7);
        assertEquals("println", println.getPrimary().getQname());
        assertEquals(31, println.getLine());
    }

    private static ActionType firstAction(ActionBlockType block) {
        return (ActionType) block.getVariableDclOrActionOrBlock().get(0);
    }

    @Test
    public void reportsSyntaxErrorsWithFoundTokenAndPosition() {
        RLException one = assertThrows(RLException.class,
            () -> parse("rule r {\n  if fact A a {\n    x = ;\n  }\n}"));
        assertEquals("RUL-00040", one.getMsgID());
        assertTrue(one.getMessage().startsWith("Encountered \";\" when expecting <expression>."),
            one.getMessage());
        assertTrue(one.getMessage().contains("at line 3 column 9"), one.getMessage());

        RLException several = assertThrows(RLException.class, () -> parse("rule r {\n }"));
        assertEquals("RUL-00041", several.getMsgID());
        assertTrue(several.getMessage().contains("\"if\""), several.getMessage());
        assertTrue(several.getMessage().contains("at line 2 column 2"), several.getMessage());
    }
}
