/*
 * Registers the core intrinsic functions into the name-to-function map. These are Bind, And, Or
 * and Not; Watch and Unwatch for six category strings; eleven HaltEtc variants and two StoreFetch
 * variants, each chosen by an index; and Progn.
 */
package oracle.rules.rl.engine.shrt;

import java.util.Map;

class CoreFunctions extends IntrinsicPackageImpl
{
  public void add(Map<String,Userfunction> map)
  {
    addFunction(new Bind(), map);
    addFunction(new And(), map);
    addFunction(new Or(), map);
    addFunction(new Not(), map);

    addFunction(new Watch("Rules"), map);
    addFunction(new Watch("Facts"), map);
    addFunction(new Watch("Activations"), map);
    addFunction(new Watch("Compilations"), map);
    addFunction(new Watch("Focus"), map);
    addFunction(new Watch("All"), map);
    
    addFunction(new Unwatch("Rules"), map);
    addFunction(new Unwatch("Facts"), map);
    addFunction(new Unwatch("Activations"), map);
    addFunction(new Unwatch("Compilations"), map);
    addFunction(new Unwatch("Focus"), map);
    addFunction(new Unwatch("All"), map);
    
    // HaltEtc is built once for each index from 0 to 10, one object per variant; another variant
    // needs another index added here.
    addFunction(new HaltEtc(0), map);
    addFunction(new HaltEtc(1), map);
    addFunction(new HaltEtc(2), map);
    addFunction(new HaltEtc(3), map);
    addFunction(new HaltEtc(4), map);
    addFunction(new HaltEtc(5), map);
    addFunction(new HaltEtc(6), map);
    addFunction(new HaltEtc(7), map);
    addFunction(new HaltEtc(8), map);
    addFunction(new HaltEtc(9), map);
    addFunction(new HaltEtc(10), map);

    // StoreFetch indexes 0 and 1 give two separate function objects.
    addFunction(new StoreFetch(0), map);
    addFunction(new StoreFetch(1), map);

    addFunction( new Progn(), map ); 
  }

}
