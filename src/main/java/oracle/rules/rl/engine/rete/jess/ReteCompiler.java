package oracle.rules.rl.engine.rete.jess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.rules.rl.engine.shrt.BooleanValue;
import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.FuncallValue;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.engine.shrt.Variable;
import oracle.rules.rl.exceptions.RLException;

/**
 * Compiles rules into the Rete network.
 * <p>
 * A rule's left-hand side is first brought into disjunctive form (HasLHS.setLHS, normalize): "or"
 * groups are multiplied out into alternatives, each compiled as its own rule; a negated group
 * containing alternatives becomes one negated group per alternative. Each alternative is a chain
 * of conditional elements, compiled from left to right, every element adding one position to the
 * tokens: a pattern becomes an alpha node (its template and the tests on the fact alone) and a
 * join node (the tests against earlier facts); a test conditional element a NodeTest; a negated
 * group a subnetwork plus a NodeNot; an accumulate a subnetwork plus a NodeAccumulate. The first
 * node of each rule matches the initial fact; the last feeds a NodeTerminal.
 * <p>
 * The first occurrence of a variable in a pattern binds it to that slot; later occurrences are
 * tests. Predicates are run in a context where the variables they use are set from the token.
 */
public class ReteCompiler implements Serializable
{
    /**
     * Shared by every rule this compiler adds; NodeRoot locks its own methods.
     */
    private NodeRoot m_root = new NodeRoot();
    /**
     * The next rule number. Numbers are never reused, even after a rule is removed.
     */
    private int m_ruleCount;
    /**
     * Sequence numbers of alpha nodes. NodeRoot.alphasFor sorts by them, so they must only grow.
     */
    private int m_alphaCount;

    public ReteCompiler()
    {
    }

    public Object getRoot()
    {
        return m_root;
    }

    /**
     * Where a variable's value is: the slot of the fact at a token position, or (slot -1) the
     * value of the accumulate fact there.
     */
    static class Binding implements Serializable
    {
        int m_pos;
        int m_slot;

        Binding(int pos, int slot)
        {
            m_pos = pos;
            m_slot = slot;
        }

        /**
         * The value, taken from the token, or from the fact when it stands at the position just
         * after the token.
         */
        Value valueIn(Token t, Fact f) throws RLException
        {
            // When the binding's position is the one just past the token, the value comes from the
            // fact being tested. Example: a token with positions 0 and 1 and a binding at position
            // 2 reads f. With no token, f is always read.
            Fact holder = (t == null || m_pos >= t.size()) ? f : t.fact(m_pos);
            // Slot -1 is only made for accumulate results, so the holder is then an
            // IncrementalAccumulateFact.
            if (m_slot < 0)
                return ((IncrementalAccumulateFact) holder).getValue();
            return holder.get(m_slot);
        }
    }

    /** Marks the end of the logical conditional elements in an alternative. */
    static class LogicalEnd implements Serializable
    {
    }

    /** A negated conjunction in an alternative. */
    static class NotElement implements Serializable
    {
        List<Object> m_elements;

        NotElement(List<Object> elements)
        {
            m_elements = elements;
        }
    }

    /** An accumulate over a conjunction in an alternative. */
    static class AccumulateElement implements Serializable
    {
        IncrementalAccumulate m_accumulate;
        List<Object> m_elements;

        AccumulateElement(IncrementalAccumulate accumulate, List<Object> elements)
        {
            m_accumulate = accumulate;
            m_elements = elements;
        }
    }

    /**
     * The alternatives of a conditional element, each a list of Patterns, NotElements,
     * AccumulateElements and LogicalEnds.
     */
    static List<List<Object>> normalize(ConditionalElementX ce) throws RLException
    {
        List<List<Object>> result = new ArrayList<List<Object>>();
        if (ce instanceof Pattern) {
            List<Object> alt = new ArrayList<Object>();
            alt.add(ce);
            result.add(alt);
            // A test conditional element is a Pattern too and takes this branch.
            return result;
        }
        if (ce instanceof IncrementalAccumulate) {
            IncrementalAccumulate acc = (IncrementalAccumulate) ce;
            if (acc.getGroup() == null)
                throw new RuleCompilerException("Accumulate without conditional elements");
            List<List<Object>> inner = normalize(acc.getGroup());
            // An accumulate must compile to a single chain, so its group must have exactly one
            // alternative.
            if (inner.size() != 1)
                throw new RuleCompilerException("'or' inside an aggregate is not supported");
            List<Object> alt = new ArrayList<Object>();
            alt.add(new AccumulateElement(acc, inner.get(0)));
            result.add(alt);
            return result;
        }
        // Any other element type fails this cast.
        Group g = (Group) ce;
        String name = g.getName();
        // The alternatives of all children, in order. An empty "or" gives no alternatives, so no
        // rule is compiled.
        if (name.equals("or")) {
            for (ConditionalElementX child : g.getConditionalElements())
                result.addAll(normalize(child));
            return result;
        }
        if (!name.equals("and") && !name.equals("not") && !name.equals("logical"))
            throw new RuleCompilerException("Unknown group: " + name);
        // Starts from one empty alternative, so an empty "and" gives one empty alternative.
        result.add(new ArrayList<Object>());
        for (ConditionalElementX child : g.getConditionalElements()) {
            List<List<Object>> childAlts = normalize(child);
            List<List<Object>> product = new ArrayList<List<Object>>();
            // Cross product, keeping child order. Example: children with 2 and 3 alternatives give
            // 6 alternatives.
            for (List<Object> a : result) {
                for (List<Object> b : childAlts) {
                    List<Object> ab = new ArrayList<Object>(a);
                    ab.addAll(b);
                    product.add(ab);
                }
            }
            result = product;
        }
        if (name.equals("logical")) {
            // The marker goes after the logical elements of each alternative.
            for (List<Object> alt : result)
                alt.add(new LogicalEnd());
        } else if (name.equals("not")) {
            // not(A or B) becomes "not A" followed by "not B": one alternative holding one
            // NotElement per alternative.
            List<Object> nots = new ArrayList<Object>();
            for (List<Object> alt : result) {
                // An empty negation is rejected.
                if (alt.isEmpty())
                    throw new RuleCompilerException("Empty 'not' conditional element");
                nots.add(new NotElement(alt));
            }
            result = new ArrayList<List<Object>>();
            result.add(nots);
        }
        return result;
    }

    /**
     * Builds the network of a rule (one alternative), adds it to the root, and feeds it the facts
     * already in the engine's working memory.
     */
    public void addRule(HasLHS rule, Rete engine) throws RLException
    {
        // Each alternative of a rule is added separately and gets its own number.
        rule.setRuleNumber(m_ruleCount++);
        rule.initCompilation(engine.reserveNodeData());
        Map<String, Binding> vars = new LinkedHashMap<String, Binding>();
        // The initial fact's alpha node has no tests and takes a sequence number like any other.
        NodeAlpha initial = new NodeAlpha(rule, Deftemplate.getInitialTemplate(), new TestBase[0],
                                          new HashSet<String>(), m_alphaCount++);
        // The first join has no parent and matches the initial fact, so every token of this rule
        // starts with it.
        NodeBeta last = compile(rule, rule.getConjunction(),
                                new NodeJoin(rule, null, initial, new TestBase[0]), vars, 0);
        last.addChild(new NodeTerminal(rule));
        rule.setLastNode(last);

        // Only variables bound outside negated groups and accumulates are recorded, plus
        // accumulate result names.
        rule.setVariables(vars.keySet().toArray(new String[vars.size()]),
                          vars.values().toArray(new Binding[vars.size()]));
        StringBuilder trace = rule.getCompilationTrace();
        // The trace is rebuilt from scratch each time the rule is compiled.
        trace.setLength(0);
        trace.append(rule.getDisplayName()).append(": ");
        for (Node n : rule.getNodes())
            trace.append(n.traceCode());

        // The rule is in the root before updateNodes feeds the working memory's facts to its alpha
        // nodes.
        m_root.addRule(rule);
        engine.updateNodes(new HashSet<NodeAlpha>(rule.getAlphaNodes()));
    }

    /**
     * Compiles the elements after the parent node. Inside a negated group the nesting flags have
     * bit 1 set, inside an accumulate bit 2.
     */
    private NodeBeta compile(HasLHS rule, List<Object> elements, NodeBeta parent,
                             Map<String, Binding> vars, int nesting) throws RLException
    {
        for (Object e : elements) {
            // The element's own position is the parent's token size.
            int pos = parent.m_tokenSize;
            if (e instanceof LogicalEnd) {
                // A rule allows one logical group. The node ending it becomes the logical node.
                if (rule.getLogicalNode() != null)
                    throw new RuleCompilerException("More than one logical conditional element");
                rule.setLogicalNode(parent);
            } else if (e instanceof Pattern) {
                Pattern p = (Pattern) e;
                if (p.isTestCE())
                    parent = new NodeTest(rule, parent, testCE(p, vars));
                else
                    parent = pattern(rule, p, parent, vars, pos, nesting);
            } else if (e instanceof NotElement) {
                // the subnetwork is attached to the parent before the group node
                NodeBeta end = compile(rule, ((NotElement) e).m_elements, parent,
                                       new LinkedHashMap<String, Binding>(vars), nesting | 1);
                // The group was compiled with a copy of vars, so its bindings are not visible
                // after it. The NodeNot shares that parent, and the subnetwork's end reaches it
                // through a NodeGroupEnd.
                NodeNot not = new NodeNot(rule, parent);
                end.addChild(new NodeGroupEnd(rule, not));
                parent = not;
            } else {
                AccumulateElement ae = (AccumulateElement) e;
                // Variables bound inside the accumulate are seen only by its argument.
                Map<String, Binding> inner = new LinkedHashMap<String, Binding>(vars);
                NodeBeta end = compile(rule, ae.m_elements, parent, inner, nesting | 2);
                List<String> names = new ArrayList<String>();
                List<Binding> bindings = new ArrayList<Binding>();
                // The argument's variables are looked up in the inner bindings.
                boundVariables(ae.m_accumulate.getArgument(), inner, names, bindings);
                NodeAccumulate acc = new NodeAccumulate(rule, parent, ae.m_accumulate,
                                                        names.toArray(new String[names.size()]),
                                                        bindings.toArray(new Binding[bindings.size()]));
                end.addChild(new NodeGroupEnd(rule, acc));
                // The result is bound at the accumulate's own position, with slot -1.
                if (ae.m_accumulate.getBoundName() != null)
                    vars.put(ae.m_accumulate.getBoundName(), new Binding(pos, -1));
                parent = acc;
            }
        }
        return parent;
    }

    private NodeBeta pattern(HasLHS rule, Pattern p, NodeBeta parent, Map<String, Binding> vars, int pos,
                             int nesting) throws RLException
    {
        Deftemplate deft = p.getDeftemplate();
        List<Test1> tests = p.getTests();
        // first pass: the variables this pattern binds
        Set<Test1> bindings = new HashSet<Test1>();
        // Only a positive test of a variable not yet bound binds it; a negated test never binds. A
        // later occurrence in the same pattern becomes a same-fact test.
        for (Test1 t : tests) {
            if (t.getValue() instanceof Variable && t.getTokenIndex() == 0 && t.getTest()) {
                String name = ((Variable) t.getValue()).variableValue(null);
                if (!vars.containsKey(name)) {
                    vars.put(name, new Binding(pos, deft.getSlotIndex(t.getSlotName())));
                    bindings.add(t);
                }
            }
        }
        // Alpha tests need only the fact; join tests also read the token.
        List<TestBase> alpha = new ArrayList<TestBase>();
        List<TestBase> join = new ArrayList<TestBase>();
        for (Test1 t : tests) {
            // A binding occurrence is not also a test.
            if (bindings.contains(t))
                continue;
            int slot = deft.getSlotIndex(t.getSlotName());
            Value v = t.getValue();
            if (v instanceof Variable) {
                String name = ((Variable) v).variableValue(null);
                Binding b = vars.get(name);
                // Not bound in the rule: compared with its value in the global context. Bound in
                // this pattern: compared within the fact. Bound to an earlier slot: a two-fact
                // join test. Bound to an accumulate result: a join test on that value.
                if (b == null)
                    alpha.add(new SlotTest(t.getTest(), slot, v, null));
                else if (b.m_pos == pos)
                    alpha.add(new SlotTest(t.getTest(), slot, null, b));
                else if (b.m_slot >= 0)
                    join.add(new Test2Simple(t.getTest(), b.m_pos, b.m_slot, slot));
                else
                    join.add(new SlotTest(t.getTest(), slot, null, b));
            } else if (v instanceof FuncallValue) {
                PredicateTest pt = predicate(t.getTest(), v, vars);
                // A predicate using variables from earlier positions goes to the join. One that
                // uses only this fact's variables, or none, is run in the alpha node.
                if (pt.needsToken(pos))
                    join.add(pt);
                else
                    alpha.add(pt);
            } else {
                alpha.add(new SlotTest(t.getTest(), slot, v, null));
            }
        }
        // The slots the pattern tests, with OBJECT left out.
        Set<String> tested = new HashSet<String>();
        for (Test1 t : tests) {
            if (!t.getSlotName().equals("OBJECT"))
                tested.add(t.getSlotName());
        }
        NodeAlpha a = new NodeAlpha(rule, deft, alpha.toArray(new TestBase[alpha.size()]), tested,
                                    m_alphaCount++);
        // Bit 1 of the nesting flags marks a negated group and bit 2 an accumulate; any bit set
        // counts as in a group.
        a.m_inGroup = nesting != 0;
        a.m_inAccumulate = (nesting & 2) != 0;
        return new NodeJoin(rule, parent, a, join.toArray(new TestBase[join.size()]));
    }

    private TestBase testCE(Pattern p, Map<String, Binding> vars) throws RLException
    {
        List<Test1> tests = p.getTests();
        // A test conditional element must be exactly one function call.
        if (tests.size() != 1 || !(tests.get(0).getValue() instanceof FuncallValue))
            throw new RuleCompilerException("A test conditional element needs one function call");
        return predicate(tests.get(0).getTest(), tests.get(0).getValue(), vars);
    }

    private PredicateTest predicate(boolean test, Value v, Map<String, Binding> vars) throws RLException
    {
        List<String> names = new ArrayList<String>();
        List<Binding> bindings = new ArrayList<Binding>();
        boundVariables(v, vars, names, bindings);
        return new PredicateTest(test, v, names.toArray(new String[names.size()]),
                                 bindings.toArray(new Binding[bindings.size()]));
    }

    /**
     * Adds the variables the value uses that are bound in vars, with their bindings.
     */
    private static void boundVariables(Value v, Map<String, Binding> vars, List<String> names,
                                       List<Binding> bindings) throws RLException
    {
        // In order of first use, each name once. Names not bound in the rule are left to the
        // context.
        Set<String> used = new LinkedHashSet<String>();
        collectVariables(v, used);
        for (String name : used) {
            if (vars.containsKey(name)) {
                names.add(name);
                bindings.add(vars.get(name));
            }
        }
    }

    private static void collectVariables(Value v, Set<String> names) throws RLException
    {
        if (v instanceof Variable) {
            names.add(((Variable) v).variableValue(null));
        } else if (v instanceof FuncallValue) {
            Funcall f = ((FuncallValue) v).funcallValue(null);
            // Element 0 is the function's name. Only arguments are searched, recursing into nested
            // calls.
            for (int i = 1; i < f.size(); i++)
                collectVariables(f.get(i), names);
        }
    }

    /**
     * A context, child of the engine's global context, with the given variables set from the
     * token and fact.
     */
    static Context bind(String[] names, Binding[] bindings, Token t, Fact f, Rete engine)
        throws RLException
    {
        // A fresh context for each call, so variable values never carry over between tests.
        Context c = new Context((Context) engine.getGlobalContext());
        for (int i = 0; i < names.length; i++)
            c.setVariable(names[i], bindings[i].valueIn(t, f));
        return c;
    }

    /**
     * A slot of the fact compared for equality (or inequality) with a literal, a global variable,
     * or a variable bound in the same pattern or to an accumulate result.
     */
    static class SlotTest implements TestBase
    {
        private boolean m_test;
        private int m_slot;
        private Value m_value;
        private Binding m_binding;

        SlotTest(boolean test, int slot, Value value, Binding binding)
        {
            m_test = test;
            m_slot = slot;
            m_value = value;
            m_binding = binding;
        }

        public boolean doTest(Token token, Fact fact, Rete engine) throws RLException
        {
            Value other;
            if (m_binding != null)
                other = m_binding.valueIn(token, fact);
            else
                other = m_value.resolveValue(engine.getGlobalContext());
            // With a false test flag, a match means failure.
            return fact.get(m_slot).equalsStar(other) == m_test;
        }
    }

    /**
     * A function call that must return true (or, with a false test flag, false), run with the
     * variables it uses set from the token and the fact. Errors count as a failed test when the
     * engine suppresses errors in rule conditions.
     */
    static class PredicateTest implements TestBase
    {
        private boolean m_test;
        private Value m_value;
        private String[] m_names;
        private Binding[] m_bindings;

        PredicateTest(boolean test, Value value, String[] names, Binding[] bindings)
        {
            m_test = test;
            m_value = value;
            m_names = names;
            m_bindings = bindings;
        }

        /**
         * True if a variable used is bound before the given position.
         */
        boolean needsToken(int pos)
        {
            for (Binding b : m_bindings) {
                // Variables bound at the current position come from the fact itself, so only
                // earlier positions need the token.
                if (b.m_pos < pos)
                    return true;
            }
            return false;
        }

        public boolean doTest(Token token, Fact fact, Rete engine) throws RLException
        {
            Value result;
            try {
                result = m_value.resolveValue(bind(m_names, m_bindings, token, fact, engine));
            } catch (RLException e) {
                // With errors suppressed, a failing call fails the test even when the flag is
                // false.
                if (engine.suppressErrors())
                    return false;
                throw e;
            }
            // A result that is not exactly the expected boolean fails the test.
            return result.equals(m_test ? BooleanValue.TRUE : BooleanValue.FALSE);
        }
    }
}
