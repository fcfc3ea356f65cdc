package oracle.rules.rl.engine.rete.jess;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.rules.rl.RuleSession;
import oracle.rules.rl.common.Symbols;
import oracle.rules.rl.engine.EngineConfig;
import oracle.rules.rl.engine.rete.jess.factory.Factory;
import oracle.rules.rl.engine.rete.jess.factory.FactoryImpl;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.ValueVector;
import oracle.rules.rl.exceptions.ExceptionFactory;
import oracle.rules.rl.exceptions.MessageFactory;
import oracle.rules.rl.exceptions.RLException;

public class Rete extends RT implements Serializable {
   /**
    * Set to a new implementation of the Factory interface in order to
    * create a subclass layer for any of the nodes in Jess.
    */

   private static Factory s_factory = new FactoryImpl();

   private boolean m_passiveMode;

   private Map m_rules;

   private Map<String, Defmodule> m_modules;

   private ReteCompiler m_compiler;

   /***************************
    ** Construction
    **************************/

   /**
    * Construct a new Rete object.
    * 
    * @param session the RuleSession which created this Rete
    * @param symbols the Symbols instance to use for this Rete
    * @param config the engine configuration
    * @throws RLException if an initialization error occurs
    */

   public Rete(RuleSession session, Symbols symbols, EngineConfig config)
         throws RLException {
      super(session, symbols, config);

      // The global context must exist before addDefmodule below, because it broadcasts with it.
      m_globalContext = new Context(this);

      (new ReteFunctions()).add(m_depIntrinsics);
      (new ViewFunctions()).add(m_depIntrinsics);

      m_workingMemory = new WorkingMemory(this);
      m_agenda = new Agenda(m_xf);

      m_classRegister = new Defclasser();
      m_dtListener = new ReteTraceListener();
      m_watchListener = new ReteWatchListener();
      m_rules = new TreeMap();
      m_modules = new HashMap<String, Defmodule>();
      m_compiler = new ReteCompiler();

      // Handle any nominal initialization needed during parsing

      try {
         // The default module is registered before the standard templates are added.
         addDefmodule(new Defmodule());
         Deftemplate.addStandardTemplates(this);
      } catch (RLException re) {
         // this should never happen
         throw new RuntimeException(re);
      }
      this.completeInit();
      this.reset();
   }

   /**
    * Peer-engine constructor. Construct a new engine by sharing data with
    * an existing engine.
    * 
    * @param peer An existing engine to peer with
    * @param newSession A pointer to the new session using the engine
    * @param symbols A symbol table used to lookup built-in symbols
    */

   public Rete(Rete peer, RuleSession newSession, Symbols symbols)
         throws RLException {
      // Each peer gets its own context, working memory, listeners, locale-specific factories and
      // an agenda built from the peer's. Rules, compiler and modules come from the peer by
      // reference. Reset is left to completePeerInit.
      super(peer, newSession, symbols);

      m_globalContext = new Context(this);
      m_dtListener = new ReteTraceListener();
      m_watchListener = new ReteWatchListener();

      m_workingMemory = new WorkingMemory(this);
      m_xf = new ExceptionFactory(newSession.getLocale());
      m_msgf = new MessageFactory(newSession.getLocale());
      m_agenda = new Agenda(peer.m_agenda, m_xf);

      // Steal any initialized stuff from the peer:

      m_rules = peer.m_rules;
      m_compiler = peer.m_compiler;
      m_modules = peer.m_modules;
   }

   public void completePeerInit(RT peer) throws RLException {
      super.completePeerInit(peer);
      // all data is already initialized so just prime the pump...
      this.reset();
   }

   /**
    * Indicates whether the parameter fact is currently being processed by the
    * inference network.
    * 
    * @param f The pending fact
    * @param flag True if the parameter fact is pending, false otherwise
    */

   void setPendingFact(Fact f, boolean flag) {
      ((WorkingMemory) m_workingMemory).setPendingFact(f, flag);
   }

   /**
    * Pushes the initial fact.
    * 
    * @throws RLException if the assert fails
    */

   public void preResetGlobalsHook() throws RLException {
      assertFact(JessFact.getInitialFact(), (Context) m_globalContext);
   }

   /**
    * Assert a working memory element in this Rete.
    * 
    * @param fact An working memory element to add
    * @return The result of the assertion
    * @throws RLException If the assertion fails
    */

   public Fact assertFact(Fact fact, Context ctx) throws RLException {
      return ((WorkingMemory) m_workingMemory).assertFact(fact, this, ctx);
   }

   /**
    * Retract a working memory element from this Rete.
    * 
    * @param fact An working memory element to remove
    * @return The result of the retraction
    * @throws RLException If the retraction fails
    */

   public Fact retract(Fact fact) throws RLException {
      // A non-JessFact is treated as holding its Java object in slot 0, and that object is removed
      // instead.
      if (fact instanceof JessFact) {
         return (Fact) ((WorkingMemory) m_workingMemory).retract(fact, this);
      } else
         return (Fact) remove(fact.get(0).javaObjectValue(null));
   }

   public void updateShadowing(Map<Deftemplate, List<Integer>> shadowing)
         throws RLException {
      ((WorkingMemory) m_workingMemory).updateShadowing(shadowing);
   }

   /***************************
    ** Expression processing and data structures
    **************************/

   public final HasLHS findDefrule(String name) {
      // The map is a TreeMap shared with peer engines, so every access is guarded by the
      // compiler's monitor.
      synchronized (m_compiler) {
         return (HasLHS) m_rules.get(name);
      }
   }

   // having to do with Deftemplates

   public Deftemplate findDeftemplate(String name) throws RLException {
      // Special template names return before any module lookup.
      if (Deftemplate.isSpecialName(name)) {
         return Deftemplate.getSpecialTemplate(name);
      }
      String realName = name;
      int nsep = name.indexOf("::");
      if (nsep == -1) {
         realName = "main::" + name;
         nsep = realName.indexOf("::");
      }
      Defmodule mod = findModule(realName.substring(0, nsep));
      Deftemplate result = mod.getDeftemplate(name);
      if (result == null && !realName.equals(name)) {
         result = findModule("main").getDeftemplate(name);
      }
      return result;
   }

   /**
    * The engine must be shared with peers: the rules map, compiler and module map are shared by
    * reference, so a rule or module added through either engine is visible to both.
    */
   public Deftemplate createDeftemplate(String name) throws RLException {
      return findDeftemplate(name);
   }

   public Deftemplate addDeftemplate(Deftemplate deft) throws RLException {
      // The template is frozen before being added to the module named by its ruleset. An unknown
      // ruleset throws from findModule after the freeze.
      deft.freeze(this);
      return findModule(deft.getRuleset()).addDeftemplate(deft, this);
   }

   /**
    * Compiles the rule and every rule chained after it through getNext, then registers the chain
    * under the first rule's name. Any rule with that name is removed first. Locks are taken as
    * working-memory lock, then compiler, the same order removeDefrule meets when called from here.
    */
   public final HasLHS addDefrule(HasLHS a) throws RLException {
      // In passive mode the rule is returned without being compiled or registered.
      if (m_passiveMode)
         return a;
      synchronized (m_workingMemory.getWorkingMemoryLock()) {
         synchronized (m_compiler) {
            RLException re = null;
            removeDefrule(a.getName());
            HasLHS rule = a;
            try {
               while (rule != null) {
                  m_compiler.addRule(rule, this);
                  rule = rule.getNext();
               }
            } catch (RuleCompilerException rce) {
               // A compile failure undoes the partial network and rethrows, leaving the rule
               // unregistered and no event sent.
               a.remove(m_compiler.getRoot());
               throw rce;
            } catch (RLException rce) {
               // Any other RLException is held until after registration and the add event, so the
               // rule stays registered even though the caller sees the exception.
               re = rce;
            }
            m_rules.put(a.getName(), a);
            broadcastEvent(EVENT_DEFRULE, a, m_globalContext);
            if (re != null)
               throw re;
            else
               return a;
         }
      }
   }

   public void removeDefrule(String ruleOrQueryName) throws RLException {
      synchronized (m_compiler) {
         HasLHS existingDefrule = findDefrule(ruleOrQueryName);
         if (existingDefrule != null) {
            // Pending activations are committed before the rule's nodes and agenda entries are
            // removed.
            commitActivations();
            m_rules.remove(ruleOrQueryName);
            existingDefrule.remove(m_compiler.getRoot());
            if (existingDefrule instanceof Defrule) {
               m_agenda.removeActivationsOfRule((Defrule) existingDefrule, this);
               ((Defrule) existingDefrule).removeRuleData(this);
            }
            // Uses the add event code 1 with the sign bit set, which is 0x80000001.
            broadcastEvent(EVENT_REMOVED | EVENT_DEFRULE, existingDefrule,
                  m_globalContext);
         }
      }
   }

   public void addDefmodule(Defmodule mod) throws RLException {
      String name = mod.getName();
      synchronized (m_modules) {
         // A module name may be defined only once. The event is broadcast after the lock is
         // released.
         if (m_modules.get(name) != null) {
            throw m_xf
                  .createEngineException("Rete.addDefmodule: Attempt to redefine defmodule: "
                        + name);
         }
         m_modules.put(name, mod);
      }
      broadcastEvent(4194304, mod, m_globalContext);
   }

   public void addDefmodule(String name) throws RLException {
      addDefmodule(new Defmodule(name, ""));
   }

   public void addDefmodule(String name, String spec) throws RLException {
      addDefmodule(new Defmodule(name, spec));
   }

   /**
    * Never returns null; an unknown name throws.
    */
   public Defmodule findModule(String name) throws RLException {
      synchronized (m_modules) {
         Defmodule mod = m_modules.get(name);
         if (mod != null) {
            return mod;
         }
         throw m_xf.createUndefinedRulesetException(name);
      }
   }

   /**
    * Update a set of nodes as if facts were being asserted.
    * 
    * @param joinNodes The nodes to update
    * @throws RLException If the update fails
    */

   void updateNodes(Set joinNodes) throws RLException {
      ((WorkingMemory) m_workingMemory).updateNodes(this, joinNodes);
   }

   void removeActivationsOfRule(Defrule defrule) throws RLException {
      synchronized (m_compiler) {
         m_agenda.removeActivationsOfRule(defrule, this);
      }
   }

   private void writeObject(ObjectOutputStream o) throws IOException {
      // Working memory and activations are held still while the default fields are written.
      synchronized (m_workingMemory.getWorkingMemoryLock()) {
         synchronized (getActivationSemaphore()) {
            o.defaultWriteObject();
         }
      }
   }

   private void readObject(ObjectInputStream is) throws IOException,
         ClassNotFoundException {
      is.defaultReadObject();
      // Runs after the fields are restored, to finish setting up the engine.
      completeDeserialization();
   }

   Defclasser getDefclasser() {
      return (Defclasser) m_classRegister;
   }

   final ReteCompiler getCompiler() {
      return m_compiler;
   }

   /***************************
    ** Miscellaneous calculation
    **************************/

   public static Factory getFactory() {
      return s_factory;
   }

   /**
    * Set a Factory to use to create Jess nodes.
    * 
    * @param factory The new factory
    */

   public static void setFactory(Factory factory) {
      s_factory = factory;
   }

   public QueryResult runQueryStar(String name, ValueVector params)
         throws RLException {
      return runQueryStar(name, params, (Context) this.getGlobalContext());
   }

   public QueryResult runQueryStar(String name, ValueVector params, Context ctx)
         throws RLException {
      Iterator it = doRunQuery(name, params, ctx);
      return new QueryResult(it, ctx);
   }

   public Iterator runQuery(String name, ValueVector params) throws RLException {
      return runQuery(name, params, (Context) this.getGlobalContext());
   }

   public Iterator runQuery(String name, ValueVector params, Context ctx)
         throws RLException {
      return strippedQueryIterator(name, params, ctx);
   }

   /**
    * Yields each result row's token rather than the row; remove goes to the underlying iterator.
    */
   Iterator strippedQueryIterator(String name, ValueVector params, Context ctx)
         throws RLException {
      final Iterator iteratorOverQueryResultRows = doRunQuery(name, params, ctx);

      return new Iterator() {

         public void remove() {
            iteratorOverQueryResultRows.remove();
         }

         public boolean hasNext() {
            return iteratorOverQueryResultRows.hasNext();
         }

         public Object next() {
            return ((QueryResultRow) iteratorOverQueryResultRows.next())
                  .getToken();
         }
      };
   }

   /**
    * A query runs by asserting a trigger fact whose "__data" slot holds the parameters. The
    * results are collected, and the fact is retracted again. An unknown name, or one naming a
    * defrule rather than a defquery, is rejected. The parameter count must equal the query's
    * variable count.
    */
   private Iterator doRunQuery(String name, ValueVector params, Context ctx)
         throws RLException {
      HasLHS rule = findDefrule(name);
      if (rule instanceof Defquery) {
         Defquery query = (Defquery) rule;
         if (params.size() != query.getNVariables()) {
            throw m_xf
                  .createEngineException("runQuery: Wrong number of variables for query: "
                        + name);
         }
         Fact f = new JessFact(query.getQueryTriggerName(), this);
         f.setSlotValue("__data", new ListValue(params));
         Iterator it;
         synchronized (m_workingMemory.getWorkingMemoryLock()) {
            // Results are cleared before and after each run. Holding the query's monitor keeps
            // concurrent runs of the same query from mixing results.
            synchronized (query) {
               query.clearResults(this);
               assertFact(f, ctx);
               // A positive limit lets the engine fire up to that many rules, so other rules can
               // add facts the query matches.
               if (query.getMaxBackgroundRules() > 0) {
                  this.run(query.getMaxBackgroundRules(), getGlobalContext());
               }
               // The iterator is taken before the second clear, which leaves the query empty for
               // the next caller.
               it = query.getResults(this);
               query.clearResults(this);
               retract(f);
            }
         }
         return it;
      } else {
         throw m_xf.createEngineException("runQuery: No such query: " + name);
      }
   }

   public int countQueryResults(String name, ValueVector params)
         throws RLException {
      return countQueryResults(name, params, (Context) this.getGlobalContext());
   }

   /**
    * Follows the same assert, run, collect and retract protocol as doRunQuery, but returns only
    * the number of results.
    */
   public int countQueryResults(String name, ValueVector params, Context ctx)
         throws RLException {
      HasLHS rule = findDefrule(name);
      if (rule != null && rule instanceof Defquery) {
         Defquery query = (Defquery) rule;
         if (params.size() != query.getNVariables()) {
            throw m_xf
                  .createEngineException("countQueryResults: Wrong number of variables for query: "
                        + name);
         }
         Fact f = new JessFact(query.getQueryTriggerName(), this);
         f.setSlotValue("__data", new ListValue(params));
         int count;
         synchronized (m_workingMemory.getWorkingMemoryLock()) {
            synchronized (query) {
               query.clearResults(this);
               assertFact(f, ctx);
               if (query.getMaxBackgroundRules() > 0) {
                  this.run(query.getMaxBackgroundRules(), getGlobalContext());
               }
               count = query.countResults(this);
               query.clearResults(this);
               retract(f);
            }
         }
         return count;
      } else {

         throw m_xf.createEngineException("countQueryResults: No such query: "
               + name);
      }
   }

   void removeLogicalSupportFrom(Token oldToken, Fact newTopTokenFact) {
      ((WorkingMemory) m_workingMemory).removeLogicalSupportFrom(oldToken,
            newTopTokenFact);

   }

   /**
    * Get the Tokens supporting a given fact.
    * 
    * @param f A fact
    * @return A list of Tokens
    */

   public List getSupportingTokens(Fact f) {
      return ((WorkingMemory) m_workingMemory).getSupportingTokens(f);
   }

   /**
    * Get the facts supported by a given fact.
    * 
    * @param f A fact
    * @return A list of facts
    */

   public List getSupportedFacts(Fact f) {
      return ((WorkingMemory) m_workingMemory).getSupportedFacts(f);
   }

   /***************************
    ** Display
    **************************/

   public String toString() {
      return "[Rete]";
   }
}
