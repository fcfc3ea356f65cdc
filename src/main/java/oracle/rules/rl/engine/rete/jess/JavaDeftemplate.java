package oracle.rules.rl.engine.rete.jess;

import oracle.rules.rl.exceptions.RLException;

/**
 * A JavaDeftemplate is a specialized deftemplate object that connects a deftemplate with a
 * particular Java class.
 */


public class JavaDeftemplate extends Deftemplate
{
    /**
     * Stays null until setJavaClass is called; the constructor does not set it.
     */
    private Class javaClass;
    
    public JavaDeftemplate(String name, String description, Deftemplate deftemplate, Rete engine)
        throws RLException
    {
        super(name, description, deftemplate, engine);
    }
    
    Class getJavaClass()
    {
        return javaClass;
    }
    
    void setJavaClass(Class javaClass)
    {
        this.javaClass = javaClass;
    }
    
}
