/*
 * Implements the rule function contains: it returns true when the collection in argument 1 holds
 * the value in argument 2, matched by identity or by equals. A null or empty collection gives
 * false without resolving argument 2.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.bind.JAXBElement;

import oracle.rules.rl.exceptions.RLException;

class Contains implements Userfunction, Serializable
{
  public String getName() 
  {
    return "contains";
  }

  public Value call(ValueVector args, RTCtx ctx)
       throws RLException
  {
    ctx.getRT();
    
    Value list = args.get(1).resolveValue(ctx);
    
    // Argument 1 must resolve to an ObjectValue holding a Collection; anything else fails with a
    // ClassCastException.
    ObjectValue arg1 = (ObjectValue) list; 
    
    if (arg1.isNull() )
    {
       return BooleanValue.FALSE;
    }
    
    Collection c = (Collection) arg1.javaObjectValue(ctx);

    if (c.isEmpty() ) 
    {
      return BooleanValue.FALSE;
    }
    
    Value member = args.get(2).resolveValue(ctx);
    
    Object search;
    // A null ObjectValue is searched for as Java null, so null elements are found by the identity
    // test.
    if ( member instanceof ObjectValue && ((ObjectValue)member).isNull() )
    {
       search = null; 
    }
    else 
    {
       search = member.javaObjectValue(ctx);
    }
    
    Iterator iter = c.iterator();

    while (iter.hasNext())
    {
      Object item = iter.next();

      // JAXBElement wrappers are compared by their content, so a list of wrapped values can match
      // a plain value.
      if (item instanceof JAXBElement)
      {
         item = ((JAXBElement)item).getValue();
      }

      // Try identity first, then equals.
       
      if ( item == search ) 
      {
        return BooleanValue.TRUE;
      }
      
      // We skip the special case null==null as this was checked already.
      if ( item != null && search != null && item.equals(search) ){
        return BooleanValue.TRUE;
      }       
    }

    return BooleanValue.FALSE;

  }
  
}
