package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Keeps one shared <code>SymbolValue</code> per symbol name and one shared
 * <code>StringValue</code> per string.
 */
public class ValueFactory implements Serializable
{
  /**
   * The maps are per factory instance despite the s_ prefix, so interning is unique only within
   * one factory.
   */
  private final HashMap<String, SymbolValue> s_symbols;
  private final HashMap<String, StringValue> s_strings;

  public ValueFactory()
  {
    s_symbols = new HashMap<String, SymbolValue>();
    s_strings = new HashMap<String, StringValue>();

    // Ensure that keywords in shrt syntax are initialized
    // ahead of any other symbols.

    final SymbolValue[] keywords = { Funcall.s_else, Funcall.s_then, Funcall.s_do };

    // The keyword symbols are registered first so lookups of those names return the shared Funcall
    // instances. This lets identity comparisons against them hold.
    for (int i = 0; i < keywords.length; ++i)
    {
      s_symbols.put(keywords[i].symbolValue(null), keywords[i]);
    }
  }

  /**
   * Returns the single symbol Value for the given name, creating it on first use.
   * Access to the symbol table is synchronized.
   *
   * @param symbol
   * @return SymbolValue
   */
  public SymbolValue getSymbolValue(String symbol)
  {
    SymbolValue sval;

    // Ensure only one symbol with the same name is defined.

    synchronized (s_symbols)
    {
      // The lookup and insert happen under one lock, so concurrent callers never create two values
      // for the same name.
      sval = s_symbols.get(symbol);

      if (sval == null)
      {
        sval = new SymbolValue(symbol);
        s_symbols.put(symbol, sval);
      }
    }

    return sval;
  }

  /**
   * Returns the single string Value for the given string, creating it on first use.
   * Access to the string table is synchronized.
   *
   * @param string
   * @return StringValue
   */
  public StringValue getStringValue(String string)
  {
    StringValue sval;

    // Ensure only one string with the same name is defined.

    synchronized (s_strings)
    {
      // Strings are interned separately from symbols, so the same text can have both a SymbolValue
      // and a StringValue.
      sval = s_strings.get(string);

      if (sval == null)
      {
        sval = new StringValue(string);
        s_strings.put(string, sval);
      }
    }

    return sval;
  }
}
