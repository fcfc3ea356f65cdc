package oracle.rules.rl.engine.nre;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import oracle.rules.rl.exceptions.RLException;

/**
 *  NRE-specific test CE.
 *  This is a beta memory (non-terminal) node.
 */
class TestCE extends CE {

    private boolean referencesPattern, matched;

    /**
     *  Constructor for Test CEs.
     */
    TestCE(NRRule rule) {
        super(rule);
    }

    /*
     * Return true if a partial or full match was made, false otherwise.
     */
    boolean matched() {
        return matched;
    }

    /*
     * Return true if this test references any pattern variables.
     */
    boolean referencesPattern() {
        return referencesPattern;
    }

    /*
     * Mark this test as referencing pattern variables.
     */
    void setReferencesPattern(boolean flag) {
        referencesPattern = flag;
    }

    /*
     * Evaluate the <code>beta</code> memory List of partial matched tuples.
     * Returns the new list of partial or fully matched tuples.
     */
    List<FactTuple> evaluate(NRECtx ctx, List<FactTuple> input) throws RLException {

        // A fresh list is built so the input beta memory is left untouched; an empty input yields
        // an empty list.
        List<FactTuple> betaList = new ArrayList<FactTuple>();
        int betaListSize = input.size();
        for (int bi = 0; bi < betaListSize; bi++) {
            FactTuple ft = input.get(bi);
            // The context's current tuple must be set before the tests run because they read their
            // bindings from it.
            ctx.setFactTuple(ft);
            evaluateTuples(ctx, ft, rule.getSignature(), sigStart, sigEnd, betaList);
        }

        // Clears the tuple so that no later evaluation sees a stale binding.
        ctx.setFactTuple(null);
        return betaList;
    }

    /*
     * Evaluate the tests against the tuple and keep a copy
     * of it if they pass.
     */
    void evaluateTuples(NRECtx ctx, FactTuple ft,
                        List<RLPattern> sig, int from, int to,
                        List<FactTuple> betaList) throws RLException {

        // A test CE covers no signature patterns, so its range is always empty and only the tests
        // decide the outcome.
        if (from >= to) {
            // The tuple is cloned so the new beta memory does not share the tuple object with the
            // input list.
            if (evaluateTests(ctx))
                betaList.add((FactTuple) ft.clone());
        }
        else {
            // TestCE has no patterns.
            throw new RuntimeException();
        }
    }

    /*
     * Evaluate the <code>beta</code> memory List of full matched tuples
     * to find any tuples with patterns that were reevaluated
     * and now no longer match.
     * Returns the new List of full matches.
     */
    List<FactTuple> reevaluate(
            Fact fact, BitSet bset,
            NRECtx ctx, List<FactTuple> input,
            SpecialCaseTuples spTuples) throws RLException {

        // Unlike evaluate, the current tuple stays set in the context when this returns.
        List<FactTuple> betaList = new ArrayList<FactTuple>();
        int betaListSize = input.size();
        for (int bi = 0; bi < betaListSize; bi++) {
            FactTuple ft = input.get(bi);
            ctx.setFactTuple(ft);

            reevaluateTuples(fact, bset, ctx, ft, rule.getSignature(), sigStart, sigEnd, betaList);
        }
        return betaList;
    }

    /*
     * Fully reevaluate the tuple.
     */
    void reevaluateTuples(
            Fact fact, BitSet bset,
            NRECtx ctx, FactTuple ft,
            List<RLPattern> sig, int from, int to,
            List<FactTuple> betaList) throws RLException {

        reevaluateTuple(fact, bset, ctx, ft, sig, from, to, betaList);
    }

    /*
     * Reevaluate the tests against the tuple. A tuple that still
     * matches is kept; otherwise its activations are removed.
     */
    void reevaluateTuple(
            Fact fact, BitSet bset,
            NRECtx ctx, FactTuple ft,
            List<RLPattern> sig, int from, int to,
            List<FactTuple> betaList) throws RLException {

        NRE nre = (NRE) ctx.getRT();

        if (from >= to) {
            if (evaluateTests(ctx)) {
                // Keeping only passing tuples, and removing activations for the rest, keeps memory
                // and agenda consistent.
                betaList.add((FactTuple) ft.clone());           // memory list in sync with activ/deactiv.
            }
            else {
                // A range reaching the end of the signature means the tuple is a full match with a
                // single activation; otherwise the partial tuple may underlie many activations.
                if (from >= rule.signature.size()) {
                    rule.removeActivationForFactTuple(ft, nre);
                }
                else {
                    rule.removeActivationsForPartialTuple(ft, nre);
                }
            }
        }
        else {
            // TestCE has no patterns.
            throw new RuntimeException();
        }
    }

    public Object clone() throws CloneNotSupportedException {
        TestCE que = (TestCE) super.clone();
        // Copies both flags explicitly so the clone keeps the matched state and the
        // pattern-reference marking.
        que.referencesPattern = referencesPattern;
        que.matched = matched;
        return que;
    }

    void completeClone(NRE nre) {}

    CE canonicalize(NRE nre) throws CloneNotSupportedException {
        // Test CEs carry no per-pattern state, so the node serves as its own canonical form.
        return this;
    }
}
