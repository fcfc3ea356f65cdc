package oracle.rules.rl.engine.nre;

import oracle.rules.rl.xml.TypeType;

/**
 * The variable type used to hold aggregate results, with the tuple
 * index and Java type of the result.
 */
public class AggregateResultVariable
  extends oracle.rules.rl.engine.AggregateResultVariable
{
  private int index;
  private Class javaType;

  public AggregateResultVariable(
    String i_name,
    TypeType i_type,
    int i_index,
    Class i_javaType)
  { 
    // Index and Java type are stored alongside the name and declared type handed to the
    // superclass.
    super(i_name, i_type);
    index = i_index;
    javaType = i_javaType;
  }
  
  public int getIndex()
  {
    return index;
  }
  
  public Class javaType()
  { 
    return javaType;
  }
}
