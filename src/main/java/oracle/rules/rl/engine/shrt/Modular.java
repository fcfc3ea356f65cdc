package oracle.rules.rl.engine.shrt;

///////////////////////////////////////////////////////////////////////////////////////////////
///
///   Interface to a modular object.
///
public
interface Modular {

   /**
    * Get the ruleset in which this object resides.
    */
   public String getRuleset();

   /**
    * The name of this object.
    */
   public String getName();
}
