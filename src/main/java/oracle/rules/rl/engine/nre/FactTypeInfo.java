/*
 * Records, for one fact type, its class object (an RLClass or a Java Class), the property names
 * that tests read, and whether the type appears inside a not, exists or aggregate element.
 */
package oracle.rules.rl.engine.nre;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import oracle.rules.rl.RLClass;
import oracle.rules.rl.engine.shrt.PNV;

/**
 * Class that contains information about a fact type.
 */
public class FactTypeInfo implements Serializable
{
  private Object      factTypeClass;
  private ArrayList<String> propertiesTested;
  private boolean     inNot;
  private boolean     inExists;
  private boolean     inAggregate;

  FactTypeInfo(Object factTypeClass)
  {
    this.factTypeClass = factTypeClass;
  }

  public Object getFactTypeClass()
  {
    return factTypeClass;
  }

  public String getFactTypeName()
  {
    if (factTypeClass instanceof RLClass)
      return ((RLClass)factTypeClass).getName();
    // Anything that is not an RLClass is cast to Class.
    return ((Class)factTypeClass).getName();
  }

  void addTestedProperty(String property)
  {
    // The list is created on first use and keeps each name only once.
    if (propertiesTested == null)
      propertiesTested = new ArrayList<String>();

    if (!propertiesTested.contains(property))
      propertiesTested.add(property);
  }

  boolean propertiesNotTested(List<PNV> props)
  {
    // If no property has been tested yet, there can be no overlap.
    if (propertiesTested == null)
      return true;

    int psize = props.size();
    int csize = propertiesTested.size();
    // Returns false on the first name in props that is also tested; e.g. tested [age] with props
    // [name, age] gives false.
    for (int i=0; i < psize; i++)
    {
      String name = props.get(i).getName();
      for (int j=0; j < csize; j++)
      {
        if(name.equals(propertiesTested.get(j)))
          return false;
      }
    }
    
    return true;
  }

  boolean isInNot()
  {
    return inNot;
  }

  void setInNot(boolean inNot)
  {
    this.inNot = inNot;
  }

  boolean isInExists()
  {
    return inExists;
  }

  void setInExists(boolean inExists)
  {
    this.inExists = inExists;
  }

  boolean isInAggregate()
  {
    return inAggregate;
  }

  void setInAggregate(boolean inAggregate)
  {
    this.inAggregate = inAggregate;
  }

}
