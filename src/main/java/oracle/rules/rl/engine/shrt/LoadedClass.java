/*
 * Wraps a Java Class with engine data: the LoadedClass of its superclass, a map of property
 * descriptors keyed by name, whether the class is Comparable, and flags for fact-class status and
 * use in conditions. Comparability is computed once in the constructor by walking the class, its
 * superclasses and all their interfaces. The descriptor map is set after construction, so
 * getPropertyDescriptor and setProperties need setPropertyDescriptorMap to have run first.
 * setProperties trims the map down to a chosen set of property names.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

///////////////////////////////////////////////////////////////////////////////////////////////
///
///   An instance of the LoadedClass class represents a loaded Java class.
///
public class LoadedClass implements Serializable  {

    private Class               cl;
    private LoadedClass         superClass;
    /**
     * Transient, so it is not serialized and is null after deserialization until
     * setPropertyDescriptorMap is called again.
     */
    private transient Map<String, LocalPD> pdMap;
    private boolean             comparable;
    private boolean             factClassed;
    private boolean             autoFactClassed;
    private boolean             usedInCondition;
    
    
    ///////////////////////////////////////////////////////////////////////////////////////////
    LoadedClass(Class cl)  {
        this.cl = cl;
        // Computed only here and there is no setter, so the flag keeps the value it had when the
        // wrapper was built.
        comparable = implementsComparable(cl);
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////
    public Class getJavaClass()  {
        return cl;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////
    public LoadedClass getSuperClass() {
        return superClass;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////
    public void setSuperClass(LoadedClass superClass) {
        this.superClass = superClass;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////
    void setPropertyDescriptorMap(Map<String, LocalPD> pdMap) {
        this.pdMap = pdMap;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////
    public Map<String, LocalPD> getPropertyDescriptorMap() {
        return pdMap;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////
    public LocalPD getPropertyDescriptor(String key) {
        // With no map set, this throws NullPointerException.
        return pdMap.get(key);
    }
        
    ///////////////////////////////////////////////////////////////////////////////////////////
    public boolean isComparable()  {
        return comparable;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    public boolean isUsedIncondition() { return usedInCondition;}
    ///////////////////////////////////////////////////////////////////////////////////////////
    public void setUsedIncondition(boolean usedInCondition) { 
        this.usedInCondition = usedInCondition;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    public boolean isFactClassed() { return factClassed;}
    public void setFactClassed(boolean factClassed) { 
        this.factClassed = factClassed;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    public boolean isAutoFactClassed() { return autoFactClassed;}
    public void setAutoFactClassed(boolean autoFactClassed) { 
        this.autoFactClassed = autoFactClassed;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////
    public void setProperties(Set set) {
        // Keys to drop are collected first and removed in a second loop, because removing entries
        // from a standard Java map while iterating its key set breaks that iteration. Example:
        // keys {a, b, c} with set {a, c} give list [b], and the map becomes {a, c}; an empty set
        // removes every entry.
        List list = new ArrayList();
        for (Iterator it = pdMap.keySet().iterator(); it.hasNext();) {
            String key = (String)it.next();
            if (! set.contains(key))
                list.add(key);
        }
        for (Iterator it = list.iterator(); it.hasNext();)
            pdMap.remove((String)it.next());
    }    
    
    ///////////////////////////////////////////////////////////////////////////////////////////
    private boolean implementsComparable(Class c) {
        // For each class up the superclass chain, each directly implemented interface is checked
        // recursively, so Comparable is found even through a superinterface. Example: Integer
        // implements Comparable, so the check returns true on the first pass.
        while (c != null && c.getName() != null)  {
            if (c == Comparable.class)  {
                return true;
            }
            else  {
                Class [] interfaces = c.getInterfaces();
                for (int i=0; i<interfaces.length; i++)  {
                    if (implementsComparable(interfaces[i]))  {
                        return true;
                    }
                }
            }
            // A class climbs through Object and then reaches null. An interface's superclass is
            // null, so a recursive call on an interface examines only that interface and its
            // superinterfaces.
            c = c.getSuperclass();
        }
        
        return false;
    }
}
