package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/////////////////////////////////////////////////////////////////////////////
/**
 * Multimap implements a HashMap that can have multiple values associated with each key.
 */
public class Multimap implements Map, Serializable {
    /**
     * Each key maps either to a single object or to a List of objects.
     */
    private HashMap map;

    public Multimap() {
        super();
        map = new HashMap();
    }
    
    /**
     * Always returns 0.
     */
    public int size() {
        // size does not reflect the contents; use isEmpty or keySet instead.
        return 0;
    }

    public synchronized void clear() {
        map.clear();
    }

    public synchronized boolean isEmpty() {
        return map.isEmpty();
    }

    public synchronized boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public synchronized boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    public synchronized Collection values() {
        // values, entrySet and keySet return live views, outside this object's lock.
        return map.values();
    }

    public synchronized void putAll(Map t) {  map.putAll(t);  }

    public synchronized Set entrySet()  {
        return map.entrySet();
    }

    public synchronized Set keySet() {
        return  map.keySet();
    }

    /**
     * Return the object for key key, or null, if there was not map.
     * If there was one value, return it as a list. Modifying this list
     * will <b>not</b> modify the map. If multiple values, return a list
     * so that the list can be modified (or iterated through) normally.
     */
    public synchronized Object get(Object key) {
        Object obj = map.get(key);
        if (obj == null) {
            return null;
        }
        else if (obj instanceof List)  {
            // The stored list is returned itself, so changes to it change the map.
            return obj;
        }
        else  {
            // One object - return a list to the caller
            List list = new ArrayList();
            list.add(obj);
            return list;
        }
    }

    /**
     * Removes the key together with all values associated with it.
     */
    public synchronized Object remove(Object key) {
        return map.remove(key);
    }

    /**
     * If <code>key</code> is not already mapped, add this key/element to it.<br>
     * If <code>key</code> is already mapped<br>
     *   if mapped to a list change the list to include <code>o</code><br>
     *   if object, create a list and add both to it.
     */
    public synchronized Object put(Object key, Object o) {
        Object mapped_obj = map.get(key);
        if (mapped_obj == null) {
            // A stored List value is later treated as a multi-value list.
            return map.put(key, o);
        }
        else if (mapped_obj instanceof List)  {
            List list = (List)mapped_obj;
            list.add(o);
            // Returns the live list, unlike HashMap.put which returns the previous value.
            return list;
        }
        else  {
            List list = new ArrayList();
            list.add(mapped_obj);
            list.add(o);
            return map.put(key, list);
        }
    }

    /**
     * Remove a single key/value pair.
     */
    public synchronized boolean remove(Object key, Object o) {
        Object mapped_obj = map.get(key);
        if (mapped_obj == null) {
            return false;
        }
        else if ( mapped_obj.equals(o)) {
            // The case in which only one object was stored
            map.remove(key);
            return true;
        }
        else if (mapped_obj instanceof List) {
            List list = (List)mapped_obj;
            // If o not a member of this list, nothing to do
            boolean removed = list.remove(o);
            // Drops the key once its last value is gone, so get never returns an empty list.
            if (list.isEmpty()) {
                map.remove(key);
            }
            return removed;
        }
        else {
            return false;
        }
    }
}
