/*
 * Supplies the text of the rule language's error and tracer messages as a ListResourceBundle.
 * String key constants name the entries of one static key/value table, and getContents hands that
 * table to the standard bundle lookup. Most error patterns are MessageFormat strings whose
 * arguments 0 to 4 form a shared location trailer (leading text, line, column, a file-present flag
 * and the file name), while arguments from 5 upward carry values specific to each message. The
 * WHERE_ index constants name those trailer slots, so an argument array laid out with them lines
 * up with every pattern that carries the trailer.
 */
package oracle.rules.rl.exceptions;

import java.util.ListResourceBundle;

/**
 * Keys are stable message ids, and the table maps each one to its English pattern. A localized
 * bundle found by the usual ResourceBundle name lookup would need the same keys to override these
 * texts, because lookup falls back to this class for any key it lacks.
 */
public class Messages extends ListResourceBundle {
 /**
  * The pattern reports {5} as the item whose type check failed, quoted, ahead of the standard
  * location trailer.
  */
 static final String K_INTERNALT  = "RUL-00000";
 /**
  * Carries no message-specific argument, so only slots 0 to 4 are read when it is formatted; extra
  * arguments are ignored by MessageFormat.
  */
 static final String K_ASSIGN     = "RUL-00001";
 static final String K_ADD_OP     = "RUL-00002";
 /**
  * Shared by several operators: slot 5 holds the operator symbol, so one key covers each of them
  * instead of one key per operator.
  */
 static final String K_BOOL_OP    = "RUL-00003";
 static final String K_NUM_OP     = "RUL-00004";
 static final String K_INT_OP     = "RUL-00005";
 static final String K_EQ_OP      = "RUL-00006";
 static final String K_INEQ_OP    = "RUL-00007";
 static final String K_EXISTS_OP  = "RUL-00008";
 static final String K_INSTOF_OP  = "RUL-00009";
 /**
  * Slot 5 is the source type and slot 6 the target type, so swapping them in the argument array
  * reverses the wording of the message.
  */
 static final String K_CONVERT    = "RUL-00010";
 static final String K_ARGCOUNT   = "RUL-00011";
 static final String K_ARGTYPE    = "RUL-00012";
 static final String K_NESTARRAY  = "RUL-00013";
 /**
  * Slot 5 is formatted as a locale integer, so in an English locale a count of 1234 prints as
  * "1,234" rather than "1234".
  */
 static final String K_LOG_CNT    = "RUL-00014";
 static final String K_IN_COND    = "RUL-00015";
 static final String K_OUT_COND   = "RUL-00016";
 static final String K_PAT_EXPR   = "RUL-00017";
 static final String K_PAT_NEW    = "RUL-00018";
 static final String K_PAT_CALL   = "RUL-00019";
 static final String K_UNDEF      = "RUL-00020";
 static final String K_VISIBLE    = "RUL-00021";
 static final String K_FACTCLASS  = "RUL-00022";
 static final String K_FACTCLWRP  = "RUL-00023";
 /**
  * Uses three specific slots: 5 is the fact class, and 6 and 7 are the two types it was asked to
  * extend.
  */
 static final String K_MULTINHRT  = "RUL-00024";
 /**
  * Same condition as the previous key but with no names in the text, for cases where the class
  * names are not passed.
  */
 static final String K_MULTINWRP  = "RUL-00025";
 static final String K_JAVA       = "RUL-00026";
 /**
  * Ids 28 and 29 are not assigned; the next group resumes at 30.
  */
 static final String K_MULTIPLE   = "RUL-00027";

 /**
  * The three member keys share a layout: slot 5 is the class name and slot 6 the member name; they
  * differ only in whether the member must be static or public.
  */
 static final String K_MEMBER     = "RUL-00030";
 static final String K_SMEMBER    = "RUL-00031";
 static final String K_PMEMBER    = "RUL-00032";
 static final String K_FQNAME     = "RUL-00033";
 static final String K_BADACT     = "RUL-00034";

 /**
  * Slot 5 is the token that was found and slot 6 the expected token, inserted as text without
  * quotes.
  */
 static final String K_PARSE1     = "RUL-00040";
 /**
  * The pattern embeds a newline before slot 6, so the list of expected tokens starts on its own
  * line and the location trailer follows directly after the list.
  */
 static final String K_PARSE2     = "RUL-00041";
 static final String K_XMLPARSE   = "RUL-00042";
 static final String K_HIDEPROP   = "RUL-00043";
 /**
  * Argument order is reversed relative to the wording: slot 5 is the final class being extended
  * and slot 6 the class that extends it.
  */
 static final String K_FINAL      = "RUL-00044";
 static final String K_HIDE       = "RUL-00045";
 static final String K_EXPOSE     = "RUL-00046";


 /**
  * Takes no specific argument; the getter that failed is not named in the text, only located
  * through the trailer.
  */
 static final String K_GETPROP    = "RUL-00050";
 static final String K_DEFPROP    = "RUL-00051";
 static final String K_NULLPTR    = "RUL-00052";

 /**
  * Ids 53 and 54 bracket this block: 53 is unassigned and this key starts at 54.
  */
 static final String K_RSS_EMPTY  = "RUL-00054";
 /**
  * Slot 5 is the ruleset name that is already on the stack.
  */
 static final String K_RSS_DUP    = "RUL-00055";
 static final String K_RS_UNDEF   = "RUL-00056";
 static final String K_PKG_UNDEF  = "RUL-00057";

 /**
  * Slot 5 is the xpath test type and slot 6 the type it could not be converted to.
  */
 static final String K_XP_TYPE    = "RUL-00058";
 static final String K_XP_RELOP   = "RUL-00059";
 static final String K_XP_CONST   = "RUL-00060";
 /**
  * The slash here is literal text inside the pattern; MessageFormat treats only braces and single
  * quotes specially.
  */
 static final String K_XP_SLASH   = "RUL-00061";
 static final String K_XP_BEGIN   = "RUL-00062";
 static final String K_XP_SYNTAX  = "RUL-00063";
 static final String K_XP_PROP    = "RUL-00064";
 /**
  * Slot 5 is the property name; the text states it must be public in a class that supports xpath.
  */
 static final String K_XP_PUBPRP  = "RUL-00065";

 /**
  * Id 66 is not assigned; the XML identifier keys start at 67.
  */
 static final String K_XID_NONE   = "RUL-00067";
 static final String K_XID_ATTR   = "RUL-00068";
 static final String K_XID_SLASH  = "RUL-00069";

 /**
  * Slot 5 uses integer number format, so large indexes get locale grouping separators and a
  * fraction, if passed, is rounded.
  */
 static final String K_AR_INDEX   = "RUL-00070";
 static final String K_AR_NEG     = "RUL-00071";
 static final String K_AR_STORE   = "RUL-00072";
 /**
  * Slot 5 is the type of the object being stored and slot 6 the array type, unlike the previous
  * key which has no arguments.
  */
 static final String K_AR_STOR2   = "RUL-00073";
 static final String K_AR_NOT     = "RUL-00074";
 static final String K_AR_TARG    = "RUL-00075";
 static final String K_AR_ITYPE   = "RUL-00076";
 /**
  * Slot 5 is the rejected value; the pattern states the rule property logical must be greater than
  * 0.
  */
 static final String K_NPOS_LOG   = "RUL-00077";

 /**
  * Slot 5 is the class that does not support cloning.
  */
 static final String K_CLONE      = "RUL-00080";
 static final String K_CAST       = "RUL-00081";
 /**
  * Slot 5 is the rejected argument and slot 6 the target it was passed to.
  */
 static final String K_BADARG     = "RUL-00082";

 static final String K_RLXJAVA    = "RUL-00083";
 static final String K_CTOR    = "RUL-00084";
 /**
  * Slot 5 is what was to be included and slot 6 the reason, which is inserted inside quotes after
  * "because".
  */
 static final String K_INCLUDE = "RUL-00085";
 static final String K_FCNRET  = "RUL-00086";
 static final String K_RETURN  = "RUL-00087";
 static final String K_CATCH   = "RUL-00088";
 /**
  * The whole detail comes from slot 5 after a fixed "error: " prefix, so the caller supplies the
  * entire description.
  */
 static final String K_ARITH   = "RUL-00089";
 /**
  * Slot 5 holds the error detail, placed after the colon and before the location trailer.
  */
 static final String K_INTERNALE = "RUL-00090"; // RL detected an internal error

 /**
  * Slot 5 names the aggregate and slot 6 the type it was required to implement.
  */
 static final String K_AGG      = "RUL-00091";
 static final String K_WRONG_ARG     = "RUL-00092";
 static final String K_BOOLEAN      = "RUL-00093";

 /**
  * Slot 6 is the association and slot 5 the type that defines it, again in reverse order of
  * appearance in the text.
  */
 static final String K_FORWARD = "RUL-00094";
 /**
  * This pattern has no location trailer and no placeholders, so any argument array is ignored and
  * the text is printed as written.
  */
 static final String K_PEER_VIOL   = "RUL-00095";

 /**
  * Slot 7 is the required pattern count, inserted with default MessageFormat handling, while slots
  * 5 and 6 name the rule and its group.
  */
 static final String K_RGPATCNT    = "RUL-00096";
 /**
  * Uses slots 5 to 8, the highest index in the table, so its argument array needs at least nine
  * elements for every slot to be filled; a missing slot prints as its placeholder in braces.
  */
 static final String K_RGINVPAT    = "RUL-00097";
 static final String K_RGLOOPMM    = "RUL-00098";

 /**
  * Takes only the trailer arguments; the pattern states that the aggregate held more than one
  * pattern.
  */
 static final String K_AGGPATCNT   = "RUL-00099";
 static final String K_AGGEXPR     = "RUL-00100";
  // Illegal call at runtime to run, step, or runUntilHalt.
 static final String K_RUNRECURS   = "RUL-00101";
 // Multiple results from getFactByType
 public static final String K_MULTRES      = "RUL-00102";

 /**
  * These five keys describe null dereferences by kind: method call, property, field, array and
  * relative comparison. The first three use slot 5 for the member and slot 6 for the class.
  */
 static final String K_MARLNPE = "RUL-00103";
 static final String K_PARLNPE = "RUL-00104";
 static final String K_FARLNPE = "RUL-00105";
 static final String K_AARLNPE = "RUL-00106";
 /**
  * Slot 5 is the comparison operator; the text does not say which of the two operands was null.
  */
 static final String K_CORLNPE = "RUL-00107";

 /**
  * Like the peer key above, this pattern has no trailer, so it carries no location.
  */
 static final String K_FRZ_VIOL = "RUL-00108";
/** STEPLIMIT - Indicates that the limit on the number of rules fired was reached.
 * 1 argument:   int - the limit
 */
 public static final String K_STEPLIMIT = "RUL-00109";

  //--- Tracer output ---
 static final String K_WATCH_ACT  = "RUL-00500";
 /**
  * Tracer keys sit at 500 and above, apart from the error ids, and their patterns are used as
  * plain labels or counts rather than error texts with a trailer.
  */
 static final String K_WATCH_FOC  = "RUL-00501";
 static final String K_WATCH_RSS  = "RUL-00502";
 static final String K_WATCH_FIR  = "RUL-00503";
 /**
  * Slot 0 here is a count, not trailer leading text. A choice picks the noun: 0 gives "0
  * activations.", 1 gives "1 activation." and 3 gives "3 activations."
  */
 static final String K_SHOW_ACT   = "RUL-00504";
 /**
  * Same choice as the activation total: 1 prints "1 fact." and any other count prints "facts.". A
  * negative count falls into the first choice and also prints "facts.".
  */
 static final String K_SHOW_FCT   = "RUL-00505";




  // ------------------------------------------------------------
  // Location trailer
  // Args:
  //   0 leading text
  // Optional positions
  //   1 line number
  //   2 column number
  //   3 > 0 => file name follows
  //   4 file name
  static final String WHERE         = "{0}" // Leading blank
                                    + "{1,choice,0#|0<at line {1,number,integer}}"
                                    + "{2,choice,0#|0< column {2,number,integer}}"
                                    + "{1,choice,0#|0< }" // blank
                                    + "{3,choice,0#|0<in {4}}";
  /**
   * Trailer slot for the leading text, inserted first and with no condition. The WHERE pattern
   * above matches the trailer text that each entry repeats inline, so editing WHERE alone leaves
   * the table entries as they are.
   */
  static final int  WHERE_EOL       = 0;
  /**
   * Trailer slot for the line number. A value of 0 or less selects the empty choice, which drops
   * both "at line" and the single blank written before the file name.
   */
  static final int  WHERE_LINENO    = 1;
  /**
   * Trailer slot for the column number. It is tested on its own, so a column above 0 with a line
   * of 0 still prints " column N" without "at line".
   */
  static final int  WHERE_COLNO     = 2;
  /**
   * Trailer flag slot: a value above 0 adds "in" followed by slot 4, while 0 or a negative value
   * leaves the file name out even when slot 4 is set.
   */
  static final int  WHERE_SRC_AVAIL = 3;
  /**
   * Trailer slot for the file or source name, read only when the flag in slot 3 is above 0.
   */
  static final int  WHERE_SRC       = 4;
  /**
   * Count of trailer slots, which is also the index of the first message-specific argument; for
   * example a single-symbol message puts its symbol at index 5 in an array of length 6.
   */
  static final int  WHERE_ARGS      = 5;

  /**
   * The first entry is required to enable ojdl logging standard message ids.
   */
  private static final Object[][] contents = {
      {"oracle.core.ojdl.logging.MessageIdKeyResourceBundle", ""},

      {K_INTERNALT, "An internal error occurred during type checking \"{5}\".{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_ASSIGN,    "An invalid assignment target was encountered.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_ADD_OP,      "The operator \"+\" accepts only numeric and String operands.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_BOOL_OP,     "The operator \"{5}\" accepts only boolean and fact set operands.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_NUM_OP,      "The operator \"{5}\" accepts only numeric operands.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_INT_OP,      "The operator \"{5}\" accepts only integer operands.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_EQ_OP,       "The operator \"{5}\" accepts only String, numeric, boolean, or Object operands.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_INEQ_OP,     "The operator \"{5}\" accepts only numeric, String, or Comparable operands.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_EXISTS_OP,   "The exists operator accepts only fact set operands.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_INSTOF_OP,   "The instanceof operator accepts only Object operands.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_CONVERT,   "Unable to convert from type \"{5}\" to type \"{6}\".{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_ARGCOUNT,  "Incorrect number of arguments encountered in function or method invocation.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_ARGTYPE,   "Incorrect argument type encountered in function or method invocation.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_NESTARRAY, "Nested arrays are not supported.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_LOG_CNT,   "This rule has only {5,number,integer} logical support expressions.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_IN_COND,   "Cannot use \"{5}\" in a rule condition.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_OUT_COND,  "Cannot use \"{5}\" outside a rule condition.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      { K_PAT_EXPR,   "A fact pattern cannot contain an expression.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      { K_PAT_NEW,    "A fact pattern cannot contain the \"new\" operator.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      { K_PAT_CALL,   "A fact pattern cannot contain a function or method call.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_UNDEF,     "The symbol \"{5}\" is undefined.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_VISIBLE,   "The symbol \"{5}\" is not public.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_FACTCLASS, "The fact class for \"{5}\" should be declared earlier in rule session.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_FACTCLWRP, "The fact class should be declared earlier.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_MULTINHRT, "The fact class \"{5}\" cannot extend both \"{6}\" and \"{7}\".{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_MULTINWRP, "Fact class multiple inheritance is not supported.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_JAVA,      "An exception was thrown in an invoked Java method.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_MULTIPLE,  "The symbol \"{5}\" is defined more than once.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},

      // Name resolution related
      {K_MEMBER,    "The class \"{5}\" has no member named \"{6}\".{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_SMEMBER,   "The class \"{5}\" has no static member named \"{6}\".{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_PMEMBER,   "The class \"{5}\" has no public member named \"{6}\".{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      { K_FQNAME,  "A fully qualified package or class name is required.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      { K_BADACT,  "An invalid action was encountered.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},

      // Compiler
      {K_PARSE1,    "Encountered \"{5}\" when expecting {6}.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_PARSE2,    "Encountered \"{5}\" when expecting one of:\n {6}{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_XMLPARSE,  "The XML identifier \"{5}\" is invalid.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
 {K_HIDEPROP,                  "Cannot use both \"property\" and \"hide property\".{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
 {K_FINAL,                     "The class \"{6}\" cannot extend final class \"{5}\".{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
 {K_HIDE,                      "Cannot hide exposed property \"{5}\".{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
 {K_EXPOSE,                    "Cannot expose hidden property \"{5}\".{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},

      {K_GETPROP,   "An error was encountered in a property getter when asserting fact.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_DEFPROP,   "An error was encountered when defining property \"{5}\".{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_NULLPTR,   "A null object cannot be dereferenced.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},

      {K_RSS_EMPTY, "The ruleset stack is empty.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_RSS_DUP,   "The ruleset \"{5}\" is already on the ruleset stack.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_RS_UNDEF,  "The ruleset \"{5}\" is undefined.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_PKG_UNDEF, "The package \"{5}\" is undefined.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},

      // Xpath
      {K_XP_TYPE,            "Cannot convert xpath test type \"{5}\" to \"{6}\".{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_XP_RELOP,           "The xpath test operator \"{5}\" is not supported.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_XP_CONST,           "The xpath test constant \"{5}\" is not supported.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_XP_SLASH,           "The xpath \"/\" is not supported.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_XP_BEGIN,           "An xpath cannot begin with \"{5}\".{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_XP_SYNTAX,          "Invalid xpath syntax \"{5}\" was encountered.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
 {K_XP_PROP,                   "The property \"{5}\" is undefined.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
 {K_XP_PUBPRP,                 "The property \"{5}\" must be public in a class that supports xpath.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},

      {K_XID_NONE,  "An XML identifier is missing.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_XID_ATTR,  "Encountered an unexpected \"@\" in an XML name.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_XID_SLASH, "Encountered an unexpected \"/\" in an XML name.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},

      // Arrays
      {K_AR_INDEX,  "The array index \"{5,number,integer}\" is out of bounds.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_AR_NEG,      "An array size cannot be negative.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_AR_STORE,  "Encountered an array element type mismatch.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_AR_STOR2,  "Cannot store an object of type \"{5}\" in array of type \"{6}\".{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_AR_NOT,      "The RL object is not an array.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_AR_TARG,     "A subscript must be applied to an array.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_AR_ITYPE,    "A subscript must be an integer type.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      // Logical count
      {K_NPOS_LOG,    "An invalid value of \"{5}\" is assigned to the rule property logical.  The value must be greater than 0.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},

      {K_CLONE,     "The class \"{5}\" does not support cloning.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_CAST,      "Cannot cast to class \"{5}\".{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_BADARG,    "An invalid argument \"{5}\" was passed to \"{6}\".{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_RLXJAVA,  "The RL class \"{5}\" cannot extend a Java class.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_CTOR,   "Cannot find a constructor for class \"{5}\".{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_INCLUDE, "Cannot include \"{5}\" because \"{6}\".{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_FCNRET, "The function was missing a return statement.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_RETURN, "A \"return\" must only be used in a function or a rule action.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_CATCH,   "A \"catch\" or \"finally\" must be specified.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_ARITH, "error: {5}{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_INTERNALE,            "An internal error was encountered: {5}{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      { K_AGG,              "The aggregate {5} was not an implementation of {6}.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_WRONG_ARG,     "The argument of aggregate function in the fact path is wrong. The argument should be association name or property of an association.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      {K_BOOLEAN,     "An invalid boolean expression encountered in fact path.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      { K_FORWARD,    "The association \"{6}\" defined in \"{5}\" is reverse association, but it is corresponding to a forward reference.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},

      // Peered RS
      {K_PEER_VIOL, "Invocation of the executeRuleset method on a RuleSession obtained from a pool using peer RuleSessions is not allowed."},

      // Rule groups
      {K_RGPATCNT,   "Rule \"{5}\" defined in rule group \"{6}\" must contain exactly {7} patterns.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      { K_RGINVPAT,    "Rule \"{5}\" defined in rule group \"{6}\" has a fact clause of type \"{7}\" when type \"{8}\" is required.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      { K_RGLOOPMM,      "The loop property of \"{5}\" did not match the loop property of the group it was a member of.  All members of a rule group must have the same loop property value.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},

      // Aggregate pattern
      { K_AGGPATCNT,      "The aggregate contained more than one pattern.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      { K_AGGEXPR,        "The aggregate pattern contained an expression that could not be folded into the pattern.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},

      { K_RUNRECURS,      "The RL function run, step or runUntilHalt was invoked from a rule action.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
      { K_MULTRES,     "The RL function getFactByType found more than one instance of the fact type, {5}.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
 // Null pointer exception keys
 {K_MARLNPE,   "Attempted to invoke method \"{5}\" in class \"{6}\" on a null object reference.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
 {K_PARLNPE,   "Attempted to access property \"{5}\" in class \"{6}\" with a null object reference.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
 {K_FARLNPE,   "Attempted to access field \"{5}\" in class \"{6}\" with a null object reference.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
 {K_AARLNPE,   "Attempted to access an array with a null array object reference.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
 {K_CORLNPE,   "A relative comparison, \"{5}\", was attempted between two objects and one of the objects was null.{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}"},
 { K_FRZ_VIOL,       "Invocation of the executeRuleset method on a frozen RuleSession is not allowed."},
 { K_STEPLIMIT,      "The limit on the number of rules fired was reached.  The limit was {5,number,integer}."
                      + "{0}{1,choice,0#|0<at line {1,number,integer}}{2,choice,0#|0< column {2,number,integer}}{1,choice,0#|0< }{3,choice,0#|0<in {4}}" },

      // Tracer output (not exceptions)
      { K_WATCH_ACT,   "Activation"},
      { K_WATCH_FOC,   "Focus"},
      { K_WATCH_RSS,   "Ruleset stack"},
      { K_WATCH_FIR,   "Fire"},
      { K_SHOW_ACT,    "For a total of {0,number,integer} {0,choice,0#activations.|1#activation.|1<activations.}"},
      { K_SHOW_FCT,    "For a total of {0,number,integer} {0,choice,0#facts.|1#fact.|1<facts.}"}
    };
  //--------------------------------------------------------

  @Override
  public Object[][]
  getContents () {
    // Returns the shared static table itself, not a copy. ListResourceBundle reads it when it
    // first builds its lookup map, and it rejects a null key or value there. Every key string in
    // the table is distinct, so each id maps to exactly one pattern. A literal single quote added
    // to any pattern must be doubled, or MessageFormat treats it as the start of quoted text.
    return contents;
  }
}
