package oracle.rules.rl.engine.shrt;

import java.util.EventObject;

/**
 * An engine event as RT.broadcastEvent hands it to the listeners. The type is the event code
 * (1 rule defined, 2 rule fired, 4 activation, 16 fact, 4096 reset, 0x100000 focus, ...); the
 * top bit marks a removal and the next bit a modification. The object is what the event is
 * about (rule, activation, fact, ruleset name) and the context the one it happened in.
 */
public class JessEvent extends EventObject
{
  private final int m_type;
  private final Object m_object;
  /**
   * Transient, as EventObject's source is, so an event that was serialized comes back with a null
   * context; the type and the object are kept.
   */
  private final transient RTCtx m_context;

  public JessEvent(Object source, int type, Object object, RTCtx context)
  {
    super(source);
    m_type = type;
    m_object = object;
    m_context = context;
  }

  public int getType()
  {
    return m_type;
  }

  public Object getObject()
  {
    return m_object;
  }

  public RTCtx getContext()
  {
    return m_context;
  }
}
