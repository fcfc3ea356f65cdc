/*
 * Holds what analysis knows about one class: its direct supers, its inherited fact-class chain,
 * its final flag and its hidden and exposed property sets. initialize reads the extends lists,
 * finality and property sets of the referenced super symbols, so those symbols must be initialized
 * first. It merges the supers' fact-class chains and records a conflicting pair when neither chain
 * contains the other, then calls setFactClass if asked to. setFactClass rejects conflicting
 * inheritance, repeat calls and forbidden names, then adds every transitive super to the Symbols'
 * forbidden-fact set.
 */
package oracle.rules.rl.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.rules.rl.RLClass;
import oracle.rules.rl.analyze.ClassType;
import oracle.rules.rl.exceptions.ExceptionFactory;
import oracle.rules.rl.exceptions.FactClassException;
import oracle.rules.rl.exceptions.MultipleInheritanceException;
import oracle.rules.rl.xml.ClassDefType;
import oracle.rules.rl.xml.FactClassType;

/**
 * A symbol to define a class.
 */
public class ClassSymbol extends Symbol {
  private ClassDefType classDef;
  private RLClass rlClass;
  private ClassType classType;
  private FactClassType factClassType;

  /**
   * Stays null until setProperties is called, because nothing here gives it a default.
   */
  private Map properties;
  /**
   * Both sets are created lazily as synchronized sets, and initialize fills them with the union of
   * the supers' sets.
   */
  private Set hiddenProperties;
  private Set exposedProperties;

  private boolean finalClass;
  private boolean factClass;
  /**
   * Stays null unless two supers have incompatible fact chains. It then holds the heads of the two
   * chains, ours first, and once set it ends the loop in initialize and makes setFactClass throw.
   */
  private String[] multipleInheritance;
  /**
   * Ordered fact-class chain from the nearest ancestor outward, usually ending in
   * java.lang.Object. It is empty when no super has been merged in.
   */
  private List factClassExtends;
  /**
   * Full names of the direct supers, kept in the order initialize received them.
   */
  private ArrayList supers;

  public ClassSymbol(String fullName, ClassDefType classDef, RLClass rlClass) {
    super(fullName);

    this.factClassExtends = new ArrayList();
    this.supers = new ArrayList();

    this.classDef = classDef;
    this.rlClass = rlClass;
  }

  public ClassSymbol(String fullName) {
    super(fullName);

    this.factClassExtends = new ArrayList();
    this.supers = new ArrayList();
  }

  public ClassDefType getClassDef() {
    return classDef;
  }

  public ClassType getClassType() {
    return classType;
  }

  public void setClassType(ClassType classType) {
    this.classType = classType;
  }

  public FactClassType getFactClassType() {
    return factClassType;
  }

  public void setFactClassType(FactClassType fct) {
    factClassType = fct;
  }

  public RLClass getRLClass() {
    return rlClass;
  }

  public synchronized Map getProperties() {
    return this.properties;
  }

  public synchronized void setProperties(Map properties) {
    this.properties = properties;
  }

  public synchronized  Set getHiddenProperties() {
    if (this.hiddenProperties == null) {
        this.hiddenProperties = Collections.synchronizedSet(new HashSet());
    }
    return this.hiddenProperties;
  }

  public synchronized Set getExposedProperties() {
    if (this.exposedProperties == null) {
        this.exposedProperties = Collections.synchronizedSet(new HashSet());
    }
    return this.exposedProperties;
  }

  public synchronized boolean isFinal() {
    return this.finalClass;
  }

  public synchronized void setFactClass(Symbols symbols,
                                        Symbols loadingSymbols,
                                        ExceptionFactory exceptions)
        throws FactClassException, MultipleInheritanceException
  {
      // A name forbidden in either table blocks fact status; loadingSymbols is checked as a second
      // table.
      boolean isForbiddenFact = (symbols != null &&
          symbols.getForbiddenFacts().contains(this.getFullName()));
      boolean isLoadingForbiddenFact = (loadingSymbols != null &&
          loadingSymbols.getForbiddenFacts().contains(this.getFullName()));

      String fullName = this.getFullName();

      // This check comes before the fact checks, so conflicting inheritance is reported ahead of
      // any other fact-class error.
      if (multipleInheritance != null) {
          throw exceptions.createMultipleInheritanceException(fullName,
                  multipleInheritance[0], multipleInheritance[1]);
      }

      if( factClass || isForbiddenFact || isLoadingForbiddenFact ) {
              throw exceptions.createFactClassException(fullName);
      }

      this.factClass = true;

      // With no symbols table, the class becomes a fact but no supers are forbidden.
      if( symbols == null ) {
          return;
      }

      // The whole walk holds the table's lock, so the check-then-add steps in addForbiddenFacts do
      // not interleave with another class doing the same.
      synchronized(symbols) {
            // Now add to list of forbidden facts those that are forbidden
            // because they are a super class of this factclass.
          for (Iterator iter = supers.iterator(); iter.hasNext(); ) {
          addForbiddenFacts((String)iter.next(), symbols, loadingSymbols);
        }
      }
  }

  /**
   * Adds the specified fact and, recursively, all of its supers to the
   * forbidden facts of the given symbols, unless the fact is already
   * forbidden.
   */
  private static void addForbiddenFacts(String fact,
          Symbols symbols,
          Symbols loadingSymbols) {

      Set forbiddenSet = symbols.getForbiddenFacts();

      boolean isForbidden = (forbiddenSet.contains(fact));
      boolean isLoadingForbidden = (loadingSymbols != null &&
          loadingSymbols.getForbiddenFacts().contains(fact));

      // Stopping at an already-forbidden name ends the recursion and avoids revisiting shared
      // ancestors. A name forbidden only in loadingSymbols is not copied into symbols.
      if( isForbidden || isLoadingForbidden) {
              return;
      }

      // process fact
      forbiddenSet.add(fact);
      // The primary table is searched first, then loadingSymbols.
      ClassSymbol superSymbol = symbols.getClass(fact);
      if (superSymbol == null && loadingSymbols != null) {
        superSymbol = loadingSymbols.getClass(fact);
      }

      // process the supers of this fact
      for (Iterator iter = superSymbol.supers.iterator(); iter.hasNext(); ) {
              addForbiddenFacts((String)iter.next(), symbols, loadingSymbols);
      }
  }

  public synchronized boolean isFactClass() {
    return this.factClass;
  }

  public synchronized String getExtends() {
    // Only java.lang.Object itself has no superclass.
    if( this.getRuleset().equals("java.lang") &&
        this.getName().equals("Object"))   {
      return null; // aka we are java.lang.Object
    }
    if( this.factClassExtends.size() == 0 )    {
         return "java.lang.Object";
    }
    // The head of the chain is the nearest fact-class ancestor.
    return (String) this.factClassExtends.get(0);
  }

  public synchronized void initialize(boolean factClass,
          boolean finalClass,
          List referencedClasses,
          Symbols symbols,
          Symbols loadingSymbols,
          ExceptionFactory exceptions)
        throws MultipleInheritanceException, FactClassException {

    this.finalClass = finalClass;
    // The loop stops as soon as a conflict is recorded, so later supers are neither listed nor
    // merged.
    for (Iterator iter = referencedClasses.iterator();
        this.multipleInheritance == null && iter.hasNext(); ) {
      ClassSymbol superSymbol = (ClassSymbol) iter.next();
      this.supers.add(superSymbol.getFullName());

      if (superSymbol.multipleInheritance != null) {
        this.multipleInheritance = superSymbol.multipleInheritance;
      } else {
        List theirFactClassExtends = superSymbol.getExtendsList();
        // Each super's chain is adopted when it contains ours, and kept as ours when ours contains
        // it. Trace: ours is empty, B gives [B, Object], which we adopt. C gives [C, B, Object],
        // which we also adopt. D gives [D, Object]: neither chain contains the other, so the
        // conflict becomes {C, D}.
        if (theirFactClassExtends.containsAll(this.factClassExtends)) {
          this.factClassExtends = theirFactClassExtends;
        }
        else if (!this.factClassExtends.containsAll(theirFactClassExtends)) {
          this.multipleInheritance = new String[] {
                (String) this.factClassExtends.get(0),
                (String) theirFactClassExtends.get(0)};
        }

        // Finality is inherited from any super that was merged without a conflict.
        if (superSymbol.isFinal()) {
          this.finalClass = true;
        }
      }

      // Property sets are merged even from a super that brought a conflict.
      getHiddenProperties().addAll(superSymbol.getHiddenProperties());
      getExposedProperties().addAll(superSymbol.getExposedProperties());
    }
    if (factClass) {
      setFactClass(symbols, loadingSymbols, exceptions);
    }
  }

  private List getExtendsList() {
    // Works on a copy so the super's own list is not changed. For example, a fact class A with an
    // empty chain gives [A, java.lang.Object].
    List forward = new ArrayList(this.factClassExtends);

    if (this.isFactClass()) {
      forward.add(0, this.getFullName());
     }

    int extendsSize = forward.size();
    if (extendsSize == 0
          || !((String) forward.get(extendsSize - 1)).equals("java.lang.Object")) {
          forward.add("java.lang.Object");
    }
    return forward;
  }

  public synchronized String[] getSupers() {
    // Returns a new array, so callers cannot change the internal list through it.
    return (String[]) supers.toArray(new String[supers.size()]);
  }
}
