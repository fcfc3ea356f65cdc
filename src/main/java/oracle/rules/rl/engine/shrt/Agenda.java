/*
 * Schedules rule activations: each ruleset name owns a RulesetAgenda queue, and a focus stack of
 * ruleset names decides which queue runs. Activations are staged by addActivation and
 * removeActivation and reach the queues only in commitActivations, all under the activation
 * semaphore, which is also the monitor for threads waiting for work and for halt. The run methods
 * put "main" at the bottom of the focus stack, fill in implicit dates, then hand off to the
 * subclass's doRun; runUntilHalt repeats runs and waits until halted. Where this class holds both
 * locks, it takes the semaphore first and the focus stack second.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import oracle.rules.rl.exceptions.ExceptionFactory;
import oracle.rules.rl.exceptions.RLException;

public abstract class Agenda
    implements Serializable
{

    /**
     * Zone for the implicit dates, read from TimeZone.getDefault() once when the class loads, in
     * the static block below.
     */
    static TimeZone defaultTZ;
    /**
     * Built with new String so it is a distinct object rather than a shared interned literal. It
     * guards the ruleset map, the staged maps and waiters, and is the wait/notify monitor.
     */
    protected final Object m_activationSemaphore;
    /**
     * Threads that started waiting since the last notifyAll; commitActivations and halt notify
     * only when it is above zero, and reset it to zero.
     */
    private int waiters;
    /**
     * Volatile so run loops and waiting threads see a halt without holding a lock.
     */
    protected volatile boolean m_halt;
    private HashMap<String,RulesetAgenda> m_rulesetAgendas = new HashMap<String,RulesetAgenda>();
    protected Strategy m_strategy;
    /**
     * Ruleset names with the top at the end of the list and the bottom at index 0; guarded by
     * synchronizing on the stack itself.
     */
    protected final FocusStack<String> m_focusStack = new FocusStack<String>();
    protected volatile Activation m_thisActivation;
    /**
     * Transient, so a deserialized agenda has no run thread until one is assigned.
     */
    protected transient volatile Thread m_runThread;
    protected ExceptionFactory m_xf;

    public Agenda(ExceptionFactory xf)
    {
        m_activationSemaphore = new String("ACTIVATION LOCK");
        waiters = 0;
        m_halt = false;
        m_xf = xf;
    }

    /**
     * Copies the strategy reference, creates one empty RulesetAgenda per ruleset name of the
     * source, and copies the focus stack in the same bottom-to-top order. The source's queued and
     * staged activations are not carried over.
     */
    public Agenda(Agenda from, ExceptionFactory xf)
        throws RLException
    {
        this(xf);
        m_strategy = from.m_strategy;
        synchronized(from.m_activationSemaphore)
        {
            String toAgenda;
            for(Iterator i = from.m_rulesetAgendas.keySet().iterator(); i.hasNext(); createRulesetAgenda(toAgenda))
                toAgenda = (String)i.next();

        }
        synchronized(from.m_focusStack)
        {
            String item;
            for(Iterator i = from.m_focusStack.iterator(); i.hasNext(); m_focusStack.add(item))
                item = (String)i.next();

        }
    }

    public void reset(RT rt)
        throws RLException
    {
        synchronized(m_activationSemaphore)
        {
            // Each ruleset queue is reset under the semaphore, and the focus stack is cleared
            // afterwards; staged adds and removes and the halt flag are left as they are.
            for(Iterator i = m_rulesetAgendas.values().iterator(); i.hasNext(); ((RulesetAgenda)i.next()).reset());
        }
        synchronized(m_focusStack)
        {
            m_focusStack.clear();
        }
    }

    public boolean activationsExist()
    {
        // Only committed activations count, so staged additions are not seen until
        // commitActivations runs; no lock is taken here.
        for(Iterator i = m_rulesetAgendas.values().iterator(); i.hasNext();)
            if(((RulesetAgenda)i.next()).getQueue().size() > 0)
                return true;

        return false;
    }

    public Object getActivationSemaphore()
    {
        return m_activationSemaphore;
    }

    protected HeapPriorityQueue getQueue(String ruleset)
        throws RLException
    {
        // For an unknown ruleset name HashMap.get returns null, so this throws
        // NullPointerException; listActivations verifies the name first.
        return m_rulesetAgendas.get(ruleset).getQueue();
    }

    public Iterator listActivations(RT rt, String ruleset)
        throws RLException
    {
        synchronized(m_activationSemaphore)
        {
            rt.verifyRuleset(ruleset);
            Iterator iterator1 = getQueue(ruleset).iterator(rt);
            return iterator1;
        }
    }

    /**
     * Stages the activation for the next commit; staging the same activation twice leaves one
     * entry, since it is its own map key.
     */
    void addActivation(Activation item)
    {
        synchronized(m_activationSemaphore)
        {
            m_toAdd.put(item, item);
        }
    }

    void removeActivation(Activation item)
    {
        synchronized(m_activationSemaphore)
        {
            // An index of -1 means it was never pushed, so dropping it from the pending adds is
            // enough; otherwise the removal is staged.
            if(item.getIndex() == -1)
                m_toAdd.remove(item);
            else
                m_toRemove.put(item, item);
        }
    }

    /**
     * Applies staged removals before staged additions, and skips a removal whose activation's
     * index is -1 by then. An added activation whose rule is auto-focus puts its ruleset on top of
     * the focus stack unless it is already there, without calling verifyRuleset.
     */
    public void commitActivations(RT rt)
        throws RLException
    {
        synchronized(m_activationSemaphore)
        {
            if(m_toAdd.size() != 0 || m_toRemove.size() != 0)
            {
                try
                {
                    for(Iterator i = m_toRemove.values().iterator(); i.hasNext();)
                    {
                        Activation a = (Activation)i.next();
                        if(a.getIndex() > -1)
                            getQueue(a.getRuleset()).remove(a);
                    }

                    for(Iterator i = m_toAdd.values().iterator(); i.hasNext();)
                    {
                        Activation item = (Activation)i.next();
                        getQueue(item.getRuleset()).push(item);
                        if(item.isAutoFocus())
                            synchronized(m_focusStack)
                            {
                                if(m_focusStack.isEmpty() || !m_focusStack.peek().equals(item.getRuleset()))
                                    _pushRuleset(item.getRuleset(), rt);
                            }
                    }

                }
                finally
                {
                    // Runs even when a queue operation throws. Waiters are woken only if something
                    // was staged for adding, and both staging maps are emptied, so staged changes
                    // are dropped after a failure.
                    if(m_toAdd.size() > 0 && waiters > 0)
                    {
                        waiters = 0;
                        m_activationSemaphore.notifyAll();
                    }
                    m_toAdd.clear();
                    m_toRemove.clear();
                }
            }
        }
    }

    /**
     * Blocks while the queue of the ruleset in focus is empty, rechecking after each wake-up
     * because the focus or the queue may have changed; halt breaks the loop. An interrupt, or an
     * RLException such as an empty focus stack from getFocus, ends the wait with a plain return.
     */
    void waitForActivations(RT rt)
    {
        try
        {
            synchronized(m_activationSemaphore)
            {
                while(getQueue(getFocus()).isEmpty())
                {
                    waiters++;
                    m_activationSemaphore.wait();
                    if(m_halt)
                        break;
                }
            }
        }
        catch(InterruptedException e)
        {
            return;
        }
        catch(RLException e)
        {
            return;
        }
        return;
    }

    Strategy getStrategy()
    {
        return m_strategy;
    }

    /**
     * Replaces the strategy and lets each ruleset agenda confirm it; the finally block commits
     * activations even if a confirmation throws. Returns the name of the previous strategy.
     */
    String setStrategy(Strategy strategy, RT rt)
        throws RLException
    {
        synchronized(m_activationSemaphore)
        {
            String oldStrategy = m_strategy.getName();
            m_strategy = strategy;
            try
            {
                RulesetAgenda rulesetAgenda;
                for(Iterator rulesets = m_rulesetAgendas.values().iterator(); rulesets.hasNext(); rulesetAgenda.confirmStrategy(rt, strategy))
                    rulesetAgenda = (RulesetAgenda)rulesets.next();

            }
            finally
            {
                rt.commitActivations();
            }
            return oldStrategy;
        }
    }

    void halt()
    {
        // The flag is set before the lock is taken, so loops that read it without the lock stop
        // too; waiting threads are then woken to see it.
        m_halt = true;
        synchronized(m_activationSemaphore)
        {
            if(waiters > 0)
            {
                waiters = 0;
                m_activationSemaphore.notifyAll();
            }
        }
    }

    public boolean isHalted()
    {
        return m_halt;
    }

    /**
     * Makes sure "main" is at the bottom of the focus stack and broadcasts a focus event only when
     * it is added. Bottom to top, [] becomes [main] and [a] becomes [main, a], while [main, a] is
     * left alone.
     */
    private void addMAIN(RT rt, RTCtx ctx)
    {
        synchronized(m_focusStack)
        {
            if(m_focusStack.isEmpty() || !m_focusStack.peekLast().equals("main"))
            {
                m_focusStack.addLast("main");
                rt.broadcastEvent(RT.EVENT_FOCUS, "main", ctx);
            }
        }
    }

    /**
     * Fills in only the dates that were not set explicitly; when both are implicit they receive
     * the same GregorianCalendar object, taken now in defaultTZ.
     */
    private void implicitDates(RT rt)
        throws RLException
    {
        CurrentDate currentDate = rt.getCurrentDate();
        if(!rt.isExplicitEffectiveDate() || !currentDate.isExplicit())
        {
            GregorianCalendar now = new GregorianCalendar(defaultTZ);
            if(!currentDate.isExplicit())
            {
                rt.internalSetCurrentDate(now);
            }
            if(!rt.isExplicitEffectiveDate())
                rt.internalSetEffectiveDate(now);
        }
    }

    int runUntilHalt(RT rt, RTCtx ctx)
        throws RLException
    {
        addMAIN(rt, ctx);
        return runUntilHalt(null, rt, ctx);
    }

    synchronized int run(RT rt, RTCtx ctx)
        throws RLException
    {
        addMAIN(rt, ctx);
        return run(null, rt, ctx);
    }

    /**
     * Pushes the given ruleset if any, then remembers the bottom of the focus stack as the
     * starting ruleset. Each round fires until nothing fires or halt is set, then, under the
     * semaphore, puts the starting ruleset back and waits for activations, with the lock released
     * while waiting. Returns the total fired over all rounds.
     */
    int runUntilHalt(String ruleset, RT rt, RTCtx ctx)
        throws RLException
    {
        String startingRuleset = null;
        synchronized(m_focusStack)
        {
            if(ruleset != null)
                checkAndPushRuleset(ruleset, rt);
            if(!m_focusStack.isEmpty())
                startingRuleset = m_focusStack.peekLast();
        }
        int totalFired = 0;
        do
        {
            totalFired += run(null, rt, ctx);
            synchronized(m_activationSemaphore)
            {
                if(m_halt)
                    break;
                synchronized(m_focusStack)
                {
                    // An empty stack gets the ruleset pushed with a focus event; otherwise addLast
                    // inserts it at the bottom, fires no event, and does so even if it is already
                    // there.
                    if(startingRuleset != null)
                        if(m_focusStack.isEmpty())
                            _pushRuleset(startingRuleset, rt);
                        else
                            m_focusStack.addLast(startingRuleset);
                }
                waitForActivations(rt);
            }
        } while(!m_halt);
        return totalFired;
    }

    /**
     * Pushes the ruleset if one is given, then calls doRun with no limit again and again until a
     * pass fires nothing or halt is set. Passes firing 3, 2 and 0 return 5.
     */
    synchronized int run(String ruleset, RT rt, RTCtx ctx)
        throws RLException
    {
        implicitDates(rt);
        if(ruleset != null)
            pushRuleset(ruleset, rt);
        int totalFired = 0;
        int fired;
        do
        {
            fired = doRun(Integer.MAX_VALUE, null, false, rt, ctx);
            totalFired += fired;
        } while(!m_halt && fired > 0);
        return totalFired;
    }

    /**
     * The limited variants add "main", then make a single doRun call with the limit. Unlike
     * run(ruleset, ...), they pass the ruleset to doRun instead of pushing it, and they do not
     * repeat.
     */
    synchronized int run(int limit, RT rt, RTCtx ctx)
        throws RLException
    {
        addMAIN(rt, ctx);
        return run(limit, null, false, rt, ctx);
    }

    synchronized int run(int limit, String ruleset, RT rt, RTCtx ctx)
        throws RLException
    {
        addMAIN(rt, ctx);
        return run(limit, ruleset, false, rt, ctx);
    }

    synchronized int run(int limit, boolean returnOnUnknown, RT rt, RTCtx ctx)
        throws RLException
    {
        addMAIN(rt, ctx);
        return run(limit, null, returnOnUnknown, rt, ctx);
    }

    /**
     * Adds no "main" of its own; it only fills in implicit dates before one doRun call.
     */
    synchronized int run(int limit, String ruleset, boolean returnOnUnknown, RT rt, RTCtx ctx)
        throws RLException
    {
        implicitDates(rt);
        return doRun(limit, ruleset, returnOnUnknown, rt, ctx);
    }

    public abstract int doRun(int limit, String ruleset, boolean returnOnUnknown, RT rt, RTCtx ctx)
        throws RLException;

    /**
     * Returns a copy with the top first; bottom-to-top [main, a, b] gives [b, a, main].
     */
    ArrayList<String> listFocusStack()
    {
        synchronized(m_focusStack)
        {
            ArrayList<String> fs = new ArrayList<String>(m_focusStack.size());
            for(int i = m_focusStack.size() - 1; i >= 0; i--)
                fs.add(m_focusStack.get(i));

            return fs;
        }
    }

    void clearRulesetStack(RT rt)
    {
        synchronized(m_focusStack)
        {
            // Pops the top first and broadcasts a removal focus event for each ruleset.
            for(; !m_focusStack.isEmpty(); popRuleset(rt));
        }
    }

    /**
     * Returns the top without popping it; an empty stack throws the exception factory's
     * empty-stack exception.
     */
    String getFocus()
        throws RLException
    {
        String s;
        synchronized(m_focusStack)
        {
            if(m_focusStack.isEmpty())
                throw m_xf.createEmptyStackRuntimeException();
            s = m_focusStack.peek();
        }
        return s;
    }

    /**
     * When a ruleset is given and it is not on top, nothing is popped and that name is returned;
     * otherwise the top is popped and its name returned. With top "a", argument "b" returns "b"
     * and leaves the stack unchanged, while null or "a" pops and returns "a".
     */
    protected String popRuleset(RT rt, String ruleset)
        throws RLException
    {
        synchronized(m_focusStack)
        {
            if(m_focusStack.isEmpty())
                throw m_xf.createEmptyStackRuntimeException();
            if(ruleset != null && !ruleset.equals(m_focusStack.peek()))
                return ruleset;
            return popRuleset(rt);
        }
    }

    /**
     * The caller must hold the focus-stack lock and know the stack is non-empty, because
     * FocusStack.pop on an empty list throws IndexOutOfBoundsException.
     */
    private String popRuleset(RT rt)
    {
        String rs = m_focusStack.pop();
        rt.broadcastEvent(RT.EVENT_REMOVED | RT.EVENT_FOCUS, rs, rt.getGlobalContext());
        return rs;
    }

    public void pushRuleset(String ruleset, RT rt)
        throws RLException
    {
        synchronized(m_focusStack)
        {
            checkAndPushRuleset(ruleset, rt);
        }
    }

    /**
     * Takes no lock itself, so callers hold the focus-stack lock. It skips only when the ruleset
     * is already on top, so a name can appear again further down, and it verifies the name before
     * pushing.
     */
    void checkAndPushRuleset(String ruleset, RT rt)
        throws RLException
    {
        if(m_focusStack.isEmpty() || !m_focusStack.peek().equals(ruleset))
        {
            rt.verifyRuleset(ruleset);
            _pushRuleset(ruleset, rt);
        }
    }

    /**
     * Pushes without verifying the name and without locking; the callers in this class hold the
     * focus-stack lock.
     */
    public void _pushRuleset(String ruleset, RT rt)
    {
        RTCtx ctx = rt.getGlobalContext();
        m_focusStack.push(ruleset);
        rt.broadcastEvent(RT.EVENT_FOCUS, ruleset, ctx);
    }

    void createRulesetAgenda(String ruleset)
        throws RLException
    {
        synchronized(m_activationSemaphore)
        {
            // A duplicate name is rejected, so the existing agenda is kept.
            if(m_rulesetAgendas.get(ruleset) != null)
                throw m_xf.createEngineException("RulesetAgenda already created for " + ruleset);
            // The new queue is built from the strategy that is current at creation time.
            RulesetAgenda agenda = new RulesetAgenda(ruleset, newQueue(m_strategy));
            m_rulesetAgendas.put(ruleset, agenda);
        }
    }

    public Activation getThisActivation()
    {
        return m_thisActivation;
    }

    public Thread getRunThread()
    {
        return m_runThread;
    }

    public abstract void removeActivationsOfRule(Object obj, RT rt)
        throws RLException;

    public abstract HeapPriorityQueue newQueue(Strategy strategy);

    /**
     * Activations staged for the next commitActivations, each mapped to itself; touched only under
     * the activation semaphore.
     */
    private HashMap m_toAdd = new HashMap();
    private HashMap m_toRemove = new HashMap();

    static 
    {
        defaultTZ = TimeZone.getDefault();
    }


    /**
     * ArrayList used as a stack whose top is the last element; peekLast and addLast work on index
     * 0, the bottom. peek and pop on an empty stack throw IndexOutOfBoundsException.
     */
    public static class FocusStack<T> extends ArrayList<T>
    {

        public FocusStack()
        {
        }

        public void push(T item)
        {
            add(item);
        }

        public T pop()
        {
            return remove(size() - 1);
        }

        public T peek()
        {
            return get(size() - 1);
        }

        public T peekLast()
        {
            return get(0);
        }

        public void addLast(T item)
        {
            add(0, item);
        }
    }

}
