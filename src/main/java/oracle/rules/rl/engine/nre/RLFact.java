/*
 * Fact wrapping an RLObject that writes its properties for watch output as "(name : value, ...)".
 */
package oracle.rules.rl.engine.nre;

import oracle.rules.rl.RLObject;
import oracle.rules.rl.RLProperty;
import oracle.rules.rl.exceptions.RLException;

public class RLFact extends Fact {


  public RLFact(String id, NRECtx nreCtx, RLObject obj) throws RLException {
    super(id, obj, (NRE)nreCtx.getRT());
  }


  /**
   * Each value is formatted by addWatchString using the property's declared type. If reading a
   * property throws, the exception text replaces the remaining properties, and the closing
   * parenthesis is still appended.
   */
  protected void addFactProperties(NRECtx nreCtx, StringBuilder result) {
    result.append("(");
    RLObject obj = (RLObject)getObject();
    RLProperty[] props = obj.getRLClass().getProperties();
    // A comma goes before every property except the first.
    boolean first = true;

    try { 
      for (int i = 0; i < props.length; i++) {
        RLProperty prop = props[i];
        Object value = prop.get(obj);

        if (first) {
          first = false;
        } else {
          result.append(", ");
        }
        
        result.append(prop.getName());
        result.append(" : ");
        
        addWatchString(value, prop.getType(), result);
      }

    } catch (RLException e) {
      result.append(e.toString());
    }
 
    result.append(")");
  }


}
