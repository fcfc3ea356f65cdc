package oracle.rules.rl.engine.shrt;

/**
 * The Userpackage interface allows assemblies of custom functions to be added to the engine. 
 * The <code>add</code> method defined by this interface is called when a package is 
 * installed.  Packages are containers for Userfunctions.
 */
public interface Userpackage
{
  /**
   * Called when the Userpackage is installed in the engine; adds the package's functions.
   * @param rt the engine to initialize
   */
  public void add(RT rt);
}
