package oracle.rules.rl.aggregates;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import oracle.rules.rl.IncrementalAggregate;

/**
 * The collection aggregate: the values of the matching facts as a List, in the order they were
 * added; empty for the empty set. Each result is a new list.
 */
public class Collection implements IncrementalAggregate, Serializable {
    private List<Object> values = new ArrayList<Object>();

    public void initialize() {
        values.clear();
    }

    public void add(Object value) {
        values.add(value);
    }

    public void remove(Object value) {
        // List.remove removes only the first equal element. A value added twice stays in the list
        // once after one remove.
        values.remove(value);
    }

    public Object getResult() {
        // A copy, so a result already handed out does not change as facts come and go.
        return new ArrayList<Object>(values);
    }

    public boolean isValid() {
        return true;
    }
}
