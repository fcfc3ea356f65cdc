package oracle.rules.rl.engine.rete.jess;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.rules.rl.RLObject;
import oracle.rules.rl.engine.nre.FactComparator;
import oracle.rules.rl.engine.shrt.ClassRegister;
import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.LoadedClass;
import oracle.rules.rl.engine.shrt.PNV;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.exceptions.RLException;

/**
 * The working memory of the Rete engine: the facts, which it sends through the network as they
 * are asserted, modified and retracted, and the logical support of the facts asserted by rules
 * with logical conditions.
 * <p>
 * An assert adds the fact to the memories of the alpha nodes whose tests it passes, one by one in
 * reverse order of creation, each followed by the join with the tokens on its left. A retract
 * first takes the fact out of every alpha memory and then removes the tokens made with it, in
 * order of creation, so upstream tokens go first with everything made from them. A modify does
 * the retract, reads the changed object into the fact, and does the assert again, but only for the
 * rules that test one of the modified properties (like the NRE engine, other rules keep their
 * matches). Facts whose last logical support went are retracted once the network is at rest.
 * As with the NRE engine, an assert or a retract re-activates the matches of the rules aggregating
 * facts of its type, a modify those of the rules with facts of its type under a negated group or
 * an aggregate.
 */
class WorkingMemory extends oracle.rules.rl.engine.shrt.WorkingMemory implements Serializable
{
    /** The facts, keyed by themselves: equal template facts are one fact. */
    private Map<Fact, Fact> m_table = new HashMap<Fact, Fact>();
    /** The logically supported facts, with the tokens supporting them. */
    private Map<Fact, List<Token>> m_supports = new IdentityHashMap<Fact, List<Token>>();
    /** Facts that lost their last support, waiting to be retracted. */
    private List<Fact> m_factsToRetract = new ArrayList<Fact>();
    /** Facts being sent through the network. */
    private Map<Fact, Fact> m_pending = new IdentityHashMap<Fact, Fact>();
    /** During a modify, the supports removed, as token and fact, until it is known whether the match came back. */
    private List<Object[]> m_deferredSupport;

    WorkingMemory(Rete engine)
    {
        super(engine);
    }

    private Rete rete()
    {
        return (Rete) m_engine;
    }

    private NodeRoot root()
    {
        return (NodeRoot) rete().getCompiler().getRoot();
    }

    /**
     * Empties the memory and everything the network matched in this engine. The next fact gets
     * id 0 (the initial fact asserted by the reset).
     */
    public void reset() throws RLException
    {
        // The whole reset runs under the lock, so no assert or retract can interleave with the
        // clearing.
        synchronized (m_workingMemoryLock) {
            super.reset();
            m_table.clear();
            m_supports.clear();
            m_factsToRetract.clear();
            m_definstances.clear();
            m_aogInstances.clear();
            assertedJAXBElement = false;
            // Per-rule match data is cleared after the tables, while the lock is still held.
            for (HasLHS rule : root().getRules())
                rule.clearRuleData(rete());
        }
    }

    void setPendingFact(Fact f, boolean flag)
    {
        // An identity map used as a set, so an equal but distinct fact counts separately.
        if (flag)
            m_pending.put(f, f);
        else
            m_pending.remove(f);
    }

    public Iterator listFacts()
    {
        synchronized (m_workingMemoryLock) {
            // Only the construction of the iterator is under the lock. Iterating happens outside
            // it.
            return new SortedIterator(m_table);
        }
    }

    // asserting

    /**
     * Asserts a fact; a fact equal to one already in the memory is not asserted again and null
     * is returned.
     */
    Fact assertFact(Fact fact, Rete engine, Context ctx) throws RLException
    {
        synchronized (m_workingMemoryLock) {
            try {
                // For a duplicate there is no new id, no event and no network pass. Only the
                // stored fact's support changes, and it becomes unconditional when there is no
                // logical context.
                if (m_table.containsKey(fact)) {
                    addSupport(m_table.get(fact), ctx, false);
                    return null;
                }
                // The fact is in the table before it reaches the network, so a retract triggered
                // during propagation finds it.
                fact.setFactId(consumeFactId());
                m_table.put(fact, fact);
                addSupport(fact, ctx, true);
                assignTime(fact);
                if (!fact.isSpecial())
                    m_engine.broadcastEvent(RT.EVENT_FACT, fact, ctx);
                List<NodeAlpha> alphas = root().alphasFor(fact.getDeftemplate());
                // Matches are taken before the assert so that rematch can re-activate the ones
                // still alive afterwards.
                Map<HasLHS, Token[]> before = matchesOfRulesWith(alphas, true);
                sendAssert(fact, alphas);
                rematch(before);
                // Does nothing while another fact is pending, so only the outermost assert
                // retracts unsupported facts.
                processPendingFacts();
                return fact;
            } finally {
                // Activations are committed even when the assert throws.
                m_engine.commitActivations();
            }
        }
    }

    /**
     * Feeds the fact to the alpha nodes, in reverse order of creation.
     */
    private void sendAssert(Fact fact, List<NodeAlpha> alphas) throws RLException
    {
        setPendingFact(fact, true);
        try {
            // The pending flag covers the whole pass and is cleared in finally, even on an
            // exception.
            for (int i = alphas.size() - 1; i >= 0; i--)
                alphas.get(i).assertFact(fact, rete());
        } finally {
            setPendingFact(fact, false);
        }
    }

    /**
     * Takes the fact out of the alpha nodes, then removes the tokens made with it.
     */
    private void sendRetract(Fact fact, List<NodeAlpha> alphas) throws RLException
    {
        setPendingFact(fact, true);
        try {
            // Two passes: every alpha memory loses the fact before any join retracts. No join sees
            // the fact still held in a sibling alpha memory.
            List<NodeAlpha> holding = new ArrayList<NodeAlpha>();
            for (NodeAlpha a : alphas) {
                // Only the joins of alpha nodes that actually held the fact are told to retract
                // it.
                if (a.removeFact(fact, rete()))
                    holding.add(a);
            }
            for (NodeAlpha a : holding)
                a.m_join.rightRetract(fact, rete());
        } finally {
            setPendingFact(fact, false);
        }
    }

    /**
     * Feeds the facts in the memory to alpha nodes of a rule just added, in order of fact id.
     */
    void updateNodes(Rete engine, Set nodes) throws RLException
    {
        synchronized (m_workingMemoryLock) {
            try {
                // A sorted copy, so the table is not iterated while the network runs.
                Fact[] facts = m_table.keySet().toArray(new Fact[m_table.size()]);
                Arrays.sort(facts, new FactComparator());
                for (Fact f : facts) {
                    List<NodeAlpha> alphas = root().alphasFor(f.getDeftemplate());
                    // The list returned by alphasFor is changed in place, keeping only the given
                    // nodes.
                    alphas.retainAll(nodes);
                    sendAssert(f, alphas);
                }
                processPendingFacts();
            } finally {
                m_engine.commitActivations();
            }
        }
    }

    /**
     * Asserts an object, as a JavaFact or an RLFact. Asserting an object again is taken as a
     * modify of all its properties, unless the object reports its changes itself.
     */
    public Value assertObject(Object object, RTCtx cx) throws RLException
    {
        Context ctx = (Context) cx;
        synchronized (m_workingMemoryLock) {
            Fact fact = (Fact) m_definstances.get(object);
            if (fact != null) {
                addSupport(fact, ctx, false);
                // An object with a change notifier reports its own changes, so asserting it again
                // only updates its support.
                if (!fact.hasChangeNotifier())
                    reassertObject(object, fact, ctx);
                return Funcall.NULL;
            }
            String className = getClassName(object);
            Method changeListener = null;
            if (object instanceof RLObject) {
                fact = new RLFact("main::" + className, ctx, (RLObject) object);
            } else {
                ClassRegister classRegister = m_engine.getClassRegister();
                LoadedClass loadedClass = classRegister.getLoadedClass(className, m_engine);
                // An object is rejected when its Class differs from the registered one despite the
                // same name, for example one from another class loader.
                if (loadedClass.getJavaClass() != object.getClass()) {
                    throw m_engine.getExceptionFactory().createEngineException("Object to assert of type: "
                        + object.getClass() + " was loaded with uncompatible class loader: "
                        + object.getClass().getClassLoader());
                }
                // The check and autoFactclass run as one step for every thread locking the same
                // register.
                synchronized (classRegister) {
                    if (!loadedClass.isFactClassed())
                        classRegister.autoFactclass(m_engine, loadedClass, ctx);
                }
                changeListener = getAPCL(className, object);
                fact = new JavaFact("main::" + className, ctx, object, changeListener != null);
            }
            // registered first, so that anything the assert triggers finds the object as a fact
            m_definstances.put(object, fact);
            assertFact(fact, rete(), ctx);
            // The listener is registered only after the assert has finished.
            if (changeListener != null)
                registerChangeListener(object, changeListener);
        }
        return Funcall.NULL;
    }

    // retracting

    Object retract(Fact fact, Rete engine) throws RLException
    {
        synchronized (m_workingMemoryLock) {
            // The fact is looked up by equality, and the stored instance is what gets retracted
            // and returned. The result is null if there is none.
            Fact stored = m_table.get(fact);
            if (stored != null)
                lockedRetract(stored);
            return stored;
        }
    }

    protected void lockedRetract(oracle.rules.rl.engine.shrt.Fact fact) throws RLException
    {
        try {
            // Uses the engine's global context, not the caller's.
            retractFromNetwork((Fact) fact, (Context) m_engine.getGlobalContext());
            processPendingFacts();
        } finally {
            m_engine.commitActivations();
        }
    }

    private void retractFromNetwork(Fact fact, Context ctx) throws RLException
    {
        // A fact no longer in the table is ignored, so retracting it a second time does nothing.
        if (m_table.remove(fact) == null)
            return;
        // The support entry goes first, so supports lost while tokens are removed do not queue the
        // fact again.
        m_supports.remove(fact);
        if (!fact.isSpecial())
            m_engine.broadcastEvent(RT.EVENT_REMOVED | RT.EVENT_FACT, fact, ctx);
        assignTime(fact);
        List<NodeAlpha> alphas = root().alphasFor(fact.getDeftemplate());
        Map<HasLHS, Token[]> before = matchesOfRulesWith(alphas, true);
        sendRetract(fact, alphas);
        rematch(before);
    }

    // modifying

    /**
     * The fact's object changed: the rules testing a modified property (all rules for a null
     * list) see the fact retracted with its old values and asserted with the new ones; the logical
     * support of matches that come back is kept.
     */
    protected void completeModify(oracle.rules.rl.engine.shrt.Fact modifiedFact, Object object,
                                  List<PNV> propertiesModified, RTCtx cx) throws RLException
    {
        Fact fact = (Fact) modifiedFact;
        Context ctx = (Context) cx;
        try {
            assignTime(fact);
            List<NodeAlpha> alphas = root().alphasFor(fact.getDeftemplate());
            if (propertiesModified != null) {
                // as with the NRE engine, the alternatives of an "or" count as one rule
                List<HasLHS> affected = new ArrayList<HasLHS>();
                for (NodeAlpha a : alphas) {
                    // A rule is affected if any of its alpha nodes tests a modified property. All
                    // its alpha nodes are then kept, including those that do not test one.
                    if (!affected.contains(primaryOf(a.m_rule)) && a.testsAny(propertiesModified))
                        affected.add(primaryOf(a.m_rule));
                }
                for (Iterator<NodeAlpha> i = alphas.iterator(); i.hasNext();) {
                    if (!affected.contains(primaryOf(i.next().m_rule)))
                        i.remove();
                }
            }
            // With false, rules with the fact under a negated group are included as well as
            // accumulates.
            Map<HasLHS, Token[]> before = matchesOfRulesWith(alphas, false);
            // From here on, removeLogicalSupportFrom records lost supports instead of dropping
            // them. A match that comes back after the assert can then keep its support.
            m_deferredSupport = new ArrayList<Object[]>();
            try {
                sendRetract(fact, alphas);
                // The slots are read between retract and assert, so the network removes the old
                // values and adds the new ones.
                refreshSlots(fact, ctx);
                // announced with its new values, as the trace records the fact's slots
                m_engine.broadcastEvent(1073741840, fact, ctx);
                sendAssert(fact, alphas);
                rematch(before);
            } finally {
                // The field is cleared before the loop, so removeLogicalSupportFrom applies at
                // once instead of deferring again.
                List<Object[]> deferred = m_deferredSupport;
                m_deferredSupport = null;
                for (Object[] d : deferred)
                    moveOrRemoveSupport((Token) d[0], (Fact) d[1]);
            }
            // Runs after m_deferredSupport is null; before that, processPendingFacts would return
            // without retracting.
            processPendingFacts();
        } finally {
            m_engine.commitActivations();
        }
    }

    private static HasLHS primaryOf(HasLHS rule)
    {
        // The alternatives of a Defrule map to its primary; any other rule maps to itself.
        return rule instanceof Defrule ? ((Defrule) rule).getPrimary() : rule;
    }

    /**
     * The current full matches of the rules having one of the alpha nodes inside an accumulate
     * (or, when not only accumulates, inside a negated group too).
     */
    private Map<HasLHS, Token[]> matchesOfRulesWith(List<NodeAlpha> alphas, boolean onlyAccumulates)
    {
        Map<HasLHS, Token[]> matches = new IdentityHashMap<HasLHS, Token[]>();
        for (NodeAlpha a : alphas) {
            // Each rule is recorded once, from its first qualifying alpha node.
            if ((onlyAccumulates ? a.m_inAccumulate : a.m_inGroup) && !matches.containsKey(a.m_rule))
                matches.put(a.m_rule, a.m_rule.currentMatches(rete()));
        }
        return matches;
    }

    /**
     * Like the NRE engine, which evaluates such rules again, the matches that went through a
     * change of the facts under a negated group (on a modify) or an accumulate (on an assert, a
     * retract or a modify) of their rule and are still there are activated again.
     */
    private void rematch(Map<HasLHS, Token[]> before) throws RLException
    {
        for (Map.Entry<HasLHS, Token[]> e : before.entrySet()) {
            for (Token t : e.getValue()) {
                // Tokens removed during the change are skipped.
                if (!t.m_dead)
                    e.getKey().rematch(t, rete());
            }
        }
    }

    /**
     * Reads the referenced property slots of a fact over an object again.
     */
    private void refreshSlots(Fact fact, Context ctx) throws RLException
    {
        Deftemplate deft = fact.getDeftemplate();
        // Slot 0 is never read back here.
        for (int i = 1; i < deft.getNSlots(); i++) {
            if (deft.isSlotReferenced(i))
                fact.set(readSlot(fact, i, ctx), i);
        }
    }

    private Value readSlot(Fact fact, int index, Context ctx) throws RLException
    {
        Object object = ((ObjectFact) fact).getObject();
        // Any ObjectFact that is not a JavaFact is taken to be an RLFact; the cast fails
        // otherwise.
        if (fact instanceof JavaFact)
            return ((JavaFact) fact).getSlotValueFromObject(index, object, ctx);
        return ((RLFact) fact).getSlotValueFromRLObject(index, (RLObject) object, ctx);
    }

    /**
     * Slots newly referenced by a rule about to be added are read into the facts of those
     * templates and of the templates derived from them.
     */
    void updateShadowing(Map<Deftemplate, List<Integer>> shadowing) throws RLException
    {
        synchronized (m_workingMemoryLock) {
            Context ctx = (Context) m_engine.getGlobalContext();
            for (Fact f : m_table.keySet()) {
                if (!(f instanceof ObjectFact))
                    continue;
                for (Map.Entry<Deftemplate, List<Integer>> e : shadowing.entrySet()) {
                    // isA also covers facts of templates derived from the given one.
                    if (f.getDeftemplate().isA(e.getKey())) {
                        for (Integer index : e.getValue())
                            f.set(readSlot(f, index.intValue(), ctx), index.intValue());
                    }
                }
            }
        }
    }

    protected OGInfo getOGInfo(RTCtx cx)
    {
        return ((Context) cx).getOGInfo();
    }

    protected void setOGInfo(RTCtx cx, OGInfo ogInfo)
    {
        ((Context) cx).setOGInfo(ogInfo);
    }

    // logical support

    /**
     * A fact asserted by the actions of a rule with logical conditions depends on the rule's
     * match at its logical node. Asserting a fact without such support makes it unconditional; a
     * fact already there unconditionally gets no support.
     */
    private void addSupport(Fact fact, Context ctx, boolean isNew)
    {
        // A null context is treated like having no logical node.
        LogicalNode node = ctx == null ? null : ctx.getLogicalSupportNode();
        if (node == null || ctx.getToken() == null) {
            // An assert outside a logical context makes an existing fact unconditional by dropping
            // its supports.
            if (!isNew)
                m_supports.remove(fact);
            return;
        }
        List<Token> tokens = m_supports.get(fact);
        if (tokens == null) {
            // An existing fact without a support entry is unconditional and stays that way:
            // logical support never downgrades it.
            if (!isNew)
                return;
            m_supports.put(fact, tokens = new ArrayList<Token>(2));
        }
        // Support is held by the ancestor of the logical node's size. Matches differing only after
        // that node share it; for example, a 5-fact token at a 3-fact node gives its 3-fact
        // ancestor.
        Token t = ctx.getToken().getAncestor(node.getTokenSize());
        if (!tokens.contains(t))
            tokens.add(t);
        node.dependsOn(fact, t, rete());
    }

    /**
     * The token no longer supports the fact; a fact left without support is retracted once the
     * network is at rest.
     */
    void removeLogicalSupportFrom(Token token, Fact fact)
    {
        // During a modify the loss is only recorded; completeModify decides afterwards.
        if (m_deferredSupport != null) {
            m_deferredSupport.add(new Object[] { token, fact });
            return;
        }
        List<Token> tokens = m_supports.get(fact);
        // An unconditional fact, or one already without support, is left alone.
        if (tokens == null)
            return;
        tokens.remove(token);
        if (tokens.isEmpty()) {
            m_supports.remove(fact);
            // The retract is queued rather than done here, because the network may be
            // mid-propagation.
            m_factsToRetract.add(fact);
        }
    }

    /**
     * After a modify: the support of a match that came back moves to the new token.
     */
    private void moveOrRemoveSupport(Token old, Fact fact)
    {
        List<Token> tokens = m_supports.get(fact);
        // The token must have m_node set, which happens when a node emits it.
        Token now = old.m_node.findSameToken(old, rete());
        // Null tokens means the fact no longer has a support entry. removeLogicalSupportFrom then
        // returns without effect.
        if (now != null && tokens != null) {
            tokens.remove(old);
            if (!tokens.contains(now))
                tokens.add(now);
            old.m_node.dependsOn(fact, now, rete());
        } else {
            removeLogicalSupportFrom(old, fact);
        }
    }

    /**
     * Retracts the facts that lost their support, unless the network is still busy with a fact.
     */
    private void processPendingFacts() throws RLException
    {
        // Nested calls return at once. Only a call with no fact pending and no modify in progress
        // retracts.
        if (!m_pending.isEmpty() || m_deferredSupport != null)
            return;
        Context ctx = (Context) m_engine.getGlobalContext();
        // Retracting can queue further facts, so the loop repeats on a copy until nothing is
        // queued.
        while (!m_factsToRetract.isEmpty()) {
            List<Fact> facts = new ArrayList<Fact>(m_factsToRetract);
            m_factsToRetract.clear();
            for (Fact f : facts) {
                if (f instanceof ObjectFact) {
                    Object object = ((ObjectFact) f).getObject();
                    // The object leaves the definstance map before the fact is retracted from the
                    // network.
                    undefinstanceNoRetract(object);
                    m_engine.broadcastEvent(-2147483616, object, ctx);
                }
                retractFromNetwork(f, ctx);
            }
        }
    }

    List getSupportingTokens(Fact f)
    {
        synchronized (m_workingMemoryLock) {
            List<Token> tokens = m_supports.get(f);
            // A copy, so the caller cannot change the supports. The empty list is immutable.
            return tokens == null ? Collections.EMPTY_LIST : new ArrayList<Token>(tokens);
        }
    }

    /**
     * The facts supported by a token holding the given fact.
     */
    List getSupportedFacts(Fact f)
    {
        synchronized (m_workingMemoryLock) {
            List<Fact> result = new ArrayList<Fact>();
            for (Map.Entry<Fact, List<Token>> e : m_supports.entrySet()) {
                // The labelled break adds each supported fact once, even when several of its
                // tokens hold the fact.
                search: for (Token t : e.getValue()) {
                    for (int i = 0; i < t.size(); i++) {
                        if (t.fact(i) == f) {
                            result.add(e.getKey());
                            break search;
                        }
                    }
                }
            }
            return result;
        }
    }

    // queries

    public Object getObject(int factId)
    {
        synchronized (m_workingMemoryLock) {
            // A linear scan that stops at the first match. Null is returned for an unknown id and
            // for a fact without an object.
            for (Fact f : m_table.keySet()) {
                if (f.getFactId() == factId)
                    return f instanceof ObjectFact ? ((ObjectFact) f).getObject() : null;
            }
            return null;
        }
    }
}
