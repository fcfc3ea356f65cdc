/*
 * Holds one ruleset's activation queue under a name. Changing the strategy empties the queue while
 * holding its lock, installs the new strategy and adds each activation back through the runtime,
 * so the heap is rebuilt in the new order.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.util.Iterator;

import oracle.rules.rl.exceptions.RLException;

class RulesetAgenda implements Serializable {

    private final HeapPriorityQueue m_queue;


    RulesetAgenda(String name, HeapPriorityQueue queue) {
        super();
        m_name = name;
        m_queue = queue;
    }

    String setStrategy(Strategy strategy, final RT rt) throws RLException {
        synchronized(m_queue) {
            Iterator i = m_queue.iterator(rt);
            m_queue.clear();
            String oldStrategy = m_queue.setStrategy(strategy).getName();
            while(i.hasNext()) {
                rt.addActivation((Activation)i.next());
            }
            return oldStrategy;
        }

    }

    HeapPriorityQueue getQueue() {
        return m_queue;
    }

    public String getName() {
        return m_name;
    }

    // empties the agenda
    void reset() {
        m_queue.clear();
    }


    void confirmStrategy(final RT rt, final Strategy strat) throws RLException {
        // The check compares object identity, so a distinct Strategy instance still causes a full
        // reorder even if it orders the same way.
        if (m_queue.getStrategy() != strat) setStrategy(strat, rt);
    }

    private String m_name;
}
