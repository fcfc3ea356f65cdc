package oracle.rules.rl.exceptions;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Localized texts of the watch and agenda output (the tracer entries of {@link Messages}), for
 * one locale. Kept by the engine, so it is Serializable.
 */
public class MessageFactory implements Serializable
{
  private final Locale m_locale;

  public MessageFactory(Locale locale)
  {
    // A null locale falls back to the default at construction, so later default changes do not
    // affect this factory.
    m_locale = locale != null ? locale : Locale.getDefault();
  }

  /**
   * @return the pattern of a Messages key in the given locale
   */
  static String pattern(String key, Locale locale)
  {
    // A key missing from the bundle throws MissingResourceException; ResourceBundle caches
    // bundles, so the lookup per call stays cheap.
    return ResourceBundle.getBundle(Messages.class.getName(), locale).getString(key);
  }

  private String format(String key, int count)
  {
    // The count is argument 0 of the pattern, formatted for m_locale. A new MessageFormat per call
    // is needed because MessageFormat is not thread safe.
    return new MessageFormat(pattern(key, m_locale), m_locale).format(
      new Object[] { Integer.valueOf(count) });
  }

  /** @return the title of an activation line, "Activation" */
  public String getWatchActivationMessage()
  {
    return pattern(Messages.K_WATCH_ACT, m_locale);
  }

  /** @return the title of a focus line, "Focus" */
  public String getWatchFocusMessage()
  {
    return pattern(Messages.K_WATCH_FOC, m_locale);
  }

  /** @return the label of the ruleset stack in a focus line, "Ruleset stack" */
  public String getRulesetStackMessage()
  {
    return pattern(Messages.K_WATCH_RSS, m_locale);
  }

  /** @return the title of a rule-fired line, "Fire" */
  public String getWatchRulesMessage()
  {
    return pattern(Messages.K_WATCH_FIR, m_locale);
  }

  /** @return the closing line of an agenda listing, e.g. "For a total of 2 activations." */
  public String getShowActivationsMessage(int count)
  {
    return format(Messages.K_SHOW_ACT, count);
  }

  /** @return the closing line of a fact listing, e.g. "For a total of 1 fact." */
  public String getShowFactsMessage(int count)
  {
    return format(Messages.K_SHOW_FCT, count);
  }
}
