package oracle.rules.rl.engine.shrt;

/**
 * Renders the space-separated text of a list, such as the values of a function call, as a
 * parenthesized list: "bind x 1" becomes "(bind x 1)".
 */
public class ListRenderer
{
  private final String m_body;

  public ListRenderer(String body)
  {
    m_body = body;
  }

  public String toString()
  {
    // The body is neither escaped nor trimmed; it is wrapped exactly as given.
    return "(" + m_body + ")";
  }
}
