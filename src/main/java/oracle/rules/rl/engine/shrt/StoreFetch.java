package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/**
 * (store name value) keeps a value under a name in the runtime and returns the value stored
 * before; storing nil removes the name. (fetch name) returns the value, or nil if none is stored.
 */
class StoreFetch implements Userfunction, Serializable
{
  static final int STORE = 0;
  static final int FETCH = 1;

  /**
   * Indexed by STORE and FETCH.
   */
  static final String[] names = { "store", "fetch" };

  private int m_which;

  StoreFetch(int which)
  {
    m_which = which;
  }

  public String getName()
  {
    // m_which must be STORE or FETCH; any other value fails here with an index error.
    return names[m_which];
  }

  public Value call(ValueVector vv, RTCtx ctx) throws RLException
  {
    // Argument 1 is resolved in the calling context before it is read as a name, for both store
    // and fetch.
    String name = vv.get(1).resolveValue(ctx).stringValue(ctx);
    if (m_which == STORE)
      return ctx.getRT().store(name, vv.get(2).resolveValue(ctx));
    return ctx.getRT().fetch(name);
  }
}
