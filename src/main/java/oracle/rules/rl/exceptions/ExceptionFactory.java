package oracle.rules.rl.exceptions;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * Makes the rule-language exceptions. A factory stands for a position in RL text: the locale
 * of the messages, the source (ruleset or file name, may be null), line and column (0 if
 * unknown). Each create method makes the exception its name says, with the Messages key of that
 * error and the values its pattern takes; the location trailer of the message is filled from the
 * factory. Factories are immutable: a new position is a new factory. RuleSession serializes its
 * factory, so it is Serializable.
 */
public class ExceptionFactory implements Serializable
{
  /** Interface every aggregate implementation must implement (see Messages.K_AGG). */
  private static final String INCREMENTAL_AGGREGATE = "oracle.rules.rl.IncrementalAggregate";

  private final Locale m_locale;
  private final String m_source;
  private final int m_line;
  private final int m_column;

  public ExceptionFactory(Locale locale)
  {
    this(locale, null, 0, 0);
  }

  public ExceptionFactory(Locale locale, String source, int line, int column)
  {
    // A null locale is replaced by the JVM default read now, so later changes to the default do
    // not affect this factory.
    m_locale = locale != null ? locale : Locale.getDefault();
    m_source = source;
    m_line = line;
    m_column = column;
  }

  public ExceptionFactory(ExceptionFactory xf)
  {
    this(xf.m_locale, xf.m_source, xf.m_line, xf.m_column);
  }

  /**
   * Same locale and source as xf, at another position.
   */
  public ExceptionFactory(ExceptionFactory xf, int line, int column)
  {
    // Keeps the source, so positions within one ruleset or file share its name.
    this(xf.m_locale, xf.m_source, line, column);
  }

  /**
   * Same locale as xf, in another source at another position.
   */
  public ExceptionFactory(ExceptionFactory xf, String source, int line, int column)
  {
    // Only the locale carries over.
    this(xf.m_locale, source, line, column);
  }

  public int getLine()
  {
    return m_line;
  }

  public int getColumn()
  {
    return m_column;
  }

  public String getSource()
  {
    return m_source;
  }

  /** The message arguments: location trailer of this factory, then the given values. */
  private Object[] args(Object... details)
  {
    return RLException.where(m_line, m_column, m_source, details);
  }

  private RLException rl(String key, Object... details)
  {
    // Every helper passes the factory locale, so one factory's messages all render in one
    // language.
    return new RLException(key, args(details), m_locale);
  }

  private RLException rl(Throwable cause, String key, Object... details)
  {
    return new RLException(key, args(details), m_locale, cause);
  }

  private TypeCheckException tc(String key, Object... details)
  {
    return new TypeCheckException(key, args(details), m_locale);
  }

  private TypeCheckException tc(Throwable cause, String key, Object... details)
  {
    return new TypeCheckException(key, args(details), m_locale, cause);
  }

  private ContextException context(String key, Object... details)
  {
    return new ContextException(key, args(details), m_locale);
  }

  private MemberException member(String key, String className, String member)
  {
    // The class name always comes before the member in the pattern values.
    return new MemberException(key, args(className, member), m_locale);
  }

  /** The message of a throwable, or its class name when it has none. */
  private static String text(Throwable t)
  {
    return t.getMessage() != null ? t.getMessage() : t.toString();
  }

  // ---------------------------------------------------------------- engine errors

  /** Internal error of the engine with the given text. */
  public EngineException createEngineException(String msg)
  {
    return createEngineException(msg, null);
  }

  /** Internal error of the engine with the given text, caused by t. */
  public EngineException createEngineException(String msg, Throwable t)
  {
    // Unlike the public EngineException constructor, this fills the trailer with the factory's
    // source, line and column.
    return new EngineException(Messages.K_INTERNALE, args(msg), m_locale, t);
  }

  // ---------------------------------------------------------------- parse errors

  /** Syntax error: found a token where the one item expected was required. */
  public RLException createParseException(String found, String expected)
  {
    return rl(Messages.K_PARSE1, found, expected);
  }

  /**
   * Syntax error: found a token where one of several items was expected. The expected items
   * are listed one per line, and the location follows on a line of its own.
   */
  public RLException createParseException(String found, List<String> expected)
  {
    // Items are joined with a line break and one space, so ["a", "b"] gives "a\n b", each item
    // after the first on its own indented line.
    Object[] args = args(found, String.join("\n ", expected));
    // Only a non-empty WHERE_EOL slot is replaced by a line break, so a message whose slot is
    // empty gains no extra line.
    if (!"".equals(args[Messages.WHERE_EOL]))
    {
      args[Messages.WHERE_EOL] = "\n";
    }
    return new RLException(Messages.K_PARSE2, args, m_locale);
  }

  // ---------------------------------------------------------------- type checking

  public TypeCheckException createInternalTypeCheckException(String subject)
  {
    return tc(Messages.K_INTERNALT, subject);
  }

  public TypeCheckException createAssignmentException()
  {
    return tc(Messages.K_ASSIGN);
  }

  public TypeCheckException createAddOperationException()
  {
    return tc(Messages.K_ADD_OP);
  }

  public TypeCheckException createBooleanOrFactSetOperationException(String op)
  {
    return tc(Messages.K_BOOL_OP, op);
  }

  public TypeCheckException createNumericOperationException(String op)
  {
    return tc(Messages.K_NUM_OP, op);
  }

  public TypeCheckException createIntOperationException(String op)
  {
    return tc(Messages.K_INT_OP, op);
  }

  public TypeCheckException createEqualityOperationException(String op)
  {
    return tc(Messages.K_EQ_OP, op);
  }

  public TypeCheckException createInequalityOperationException(String op)
  {
    return tc(Messages.K_INEQ_OP, op);
  }

  public TypeCheckException createExistsOperationException()
  {
    return tc(Messages.K_EXISTS_OP);
  }

  public TypeCheckException createInstanceofOperationException()
  {
    return tc(Messages.K_INSTOF_OP);
  }

  public TypeCheckException createConversionException(String from, String to)
  {
    return tc(Messages.K_CONVERT, from, to);
  }

  public InvocationException createArgCountInvocationException()
  {
    // Argument-count errors carry only the location trailer, no detail values.
    return new InvocationException(Messages.K_ARGCOUNT, args(), m_locale);
  }

  public InvocationException createArgTypeInvocationException()
  {
    return new InvocationException(Messages.K_ARGTYPE, args(), m_locale);
  }

  /** The logical property asks for a count the rule does not have. */
  public TypeCheckException createLogicalOutOfBoundsException(int count)
  {
    // Counts are boxed so they fill an Object pattern slot.
    return tc(Messages.K_LOG_CNT, Integer.valueOf(count));
  }

  /** The logical property was given a value that is not positive. */
  public TypeCheckException createInvalidLogicalException(int value)
  {
    return tc(Messages.K_NPOS_LOG, Integer.valueOf(value));
  }

  public ContextException createInConditionContextException(String construct)
  {
    return context(Messages.K_IN_COND, construct);
  }

  public ContextException createNotInConditionContextException(String construct)
  {
    return context(Messages.K_OUT_COND, construct);
  }

  public ContextException createExprInPatternContextException()
  {
    return context(Messages.K_PAT_EXPR);
  }

  public ContextException createNewInPatternContextException()
  {
    return context(Messages.K_PAT_NEW);
  }

  public ContextException createCallInPatternContextException()
  {
    return context(Messages.K_PAT_CALL);
  }

  public ContextException createNoReturnInFunctionContextException()
  {
    return context(Messages.K_FCNRET);
  }

  public ContextException createReturnContextException()
  {
    return context(Messages.K_RETURN);
  }

  public ContextException createCatchOrFinallyContextException()
  {
    return context(Messages.K_CATCH);
  }

  public UndefinedException createUndefinedException(String symbol)
  {
    return new UndefinedException(Messages.K_UNDEF, args(symbol), m_locale);
  }

  public TypeCheckException createRLExtendsJavaException(String rlClass)
  {
    return tc(Messages.K_RLXJAVA, rlClass);
  }

  public TypeCheckException createFinalClassException(String finalClass, String subClass)
  {
    return tc(Messages.K_FINAL, finalClass, subClass);
  }

  public TypeCheckException createHidePropertyException()
  {
    return tc(Messages.K_HIDEPROP);
  }

  public TypeCheckException createHideException(String property)
  {
    return tc(Messages.K_HIDE, property);
  }

  public TypeCheckException createExposeException(String property)
  {
    return tc(Messages.K_EXPOSE, property);
  }

  public TypeCheckException createVisibilityException(String symbol)
  {
    return tc(Messages.K_VISIBLE, symbol);
  }

  public MultipleDefinitionException createMultipleDefinitionException(String symbol)
  {
    return new MultipleDefinitionException(Messages.K_MULTIPLE, args(symbol), m_locale);
  }

  public FactClassException createFactClassException(String className)
  {
    return new FactClassException(Messages.K_FACTCLASS, args(className), m_locale);
  }

  public MultipleInheritanceException createMultipleInheritanceException(String className,
                                                                         String super1,
                                                                         String super2)
  {
    return new MultipleInheritanceException(Messages.K_MULTINHRT,
                                            args(className, super1, super2), m_locale);
  }

  public TypeCheckException createTypeCheckFactClassException(FactClassException fce)
  {
    // The FactClassException becomes the cause. The wrapping message has no details, so its text
    // is reached through getCause.
    return tc(fce, Messages.K_FACTCLWRP);
  }

  public TypeCheckException createTypeCheckMultipleInheritanceException(
    MultipleInheritanceException mie)
  {
    return tc(mie, Messages.K_MULTINWRP);
  }

  public MemberException createMemberException(String className, String member)
  {
    return member(Messages.K_MEMBER, className, member);
  }

  public MemberException createStaticMemberException(String className, String member)
  {
    return member(Messages.K_SMEMBER, className, member);
  }

  public MemberException createPublicMemberException(String className, String member)
  {
    return member(Messages.K_PMEMBER, className, member);
  }

  public TypeCheckException createFQNameTypeCheckException()
  {
    return tc(Messages.K_FQNAME);
  }

  public TypeCheckException createInvalidActionException()
  {
    return tc(Messages.K_BADACT);
  }

  public TypeCheckException createSubscriptTargetException()
  {
    return tc(Messages.K_AR_TARG);
  }

  public TypeCheckException createSubscriptTypeException()
  {
    return tc(Messages.K_AR_ITYPE);
  }

  public TypeCheckException createConstructorException(String className)
  {
    return tc(Messages.K_CTOR, className);
  }

  /** An included source could not be read; e is why. */
  public RLException createIncludeException(String source, Exception e)
  {
    // The cause is kept, and its text also goes into the message. That text falls back to the
    // class name when the exception has no message.
    return rl(e, Messages.K_INCLUDE, source, text(e));
  }

  /** An aggregate class that does not implement IncrementalAggregate. */
  public TypeCheckException createAggregateImplementationException(String aggregate)
  {
    // The required interface name is passed as a value, so the message names what the aggregate
    // class must implement.
    return tc(Messages.K_AGG, aggregate, INCREMENTAL_AGGREGATE);
  }

  public TypeCheckException createWrongArgumentException()
  {
    return tc(Messages.K_WRONG_ARG);
  }

  public TypeCheckException createInvalidBooleanExprException()
  {
    return tc(Messages.K_BOOLEAN);
  }

  /** The association assocName of className is a reverse association used as a forward one. */
  public TypeCheckException createNotForwardReferenceException(String className,
                                                               String assocName)
  {
    return tc(Messages.K_FORWARD, className, assocName);
  }

  public TypeCheckException createRulegroupPatternCountException(String rule, String group,
                                                                 int count)
  {
    return tc(Messages.K_RGPATCNT, rule, group, Integer.valueOf(count));
  }

  /** Rule of a rule group has a pattern of type found where type required is needed. */
  public TypeCheckException createRulegroupInvalidPatternException(String rule, String group,
                                                                   String found,
                                                                   String required)
  {
    return tc(Messages.K_RGINVPAT, rule, group, found, required);
  }

  public TypeCheckException createAggregatePatternCountException()
  {
    return tc(Messages.K_AGGPATCNT);
  }

  public TypeCheckException createAggregateExpressionException()
  {
    return tc(Messages.K_AGGEXPR);
  }

  // ---------------------------------------------------------------- xpath

  public TypeCheckException createXPathTypeException(String testType, String propertyType)
  {
    return tc(Messages.K_XP_TYPE, testType, propertyType);
  }

  public TypeCheckException createXPathRelOpException(String op)
  {
    return tc(Messages.K_XP_RELOP, op);
  }

  public TypeCheckException createXPathConstantException(String constant)
  {
    return tc(Messages.K_XP_CONST, constant);
  }

  public TypeCheckException createXPathSlashException()
  {
    return tc(Messages.K_XP_SLASH);
  }

  public TypeCheckException createXPathBeginException(String begin)
  {
    return tc(Messages.K_XP_BEGIN, begin);
  }

  public TypeCheckException createXPathSyntaxException(String text)
  {
    return tc(Messages.K_XP_SYNTAX, text);
  }

  public TypeCheckException createXPathPropertyException(String property)
  {
    return tc(Messages.K_XP_PROP, property);
  }

  public TypeCheckException createXPathPublicPropertyException(String property)
  {
    return tc(Messages.K_XP_PUBPRP, property);
  }

  // ---------------------------------------------------------------- run time

  public RLException createNullPointerException()
  {
    return rl(Messages.K_NULLPTR);
  }

  public RLException createMethodAccessRLNPE(String method, String className)
  {
    return rl(Messages.K_MARLNPE, method, className);
  }

  public RLException createPropertyAccessRLNPE(String property, String className)
  {
    return rl(Messages.K_PARLNPE, property, className);
  }

  public RLException createFieldAccessRLNPE(String field, String className)
  {
    return rl(Messages.K_FARLNPE, field, className);
  }

  public RLException createArrayAccessRLNPE()
  {
    return rl(Messages.K_AARLNPE);
  }

  /** A relative comparison op with a null operand. */
  public RLException createComparableRLNPE(String op)
  {
    return rl(Messages.K_CORLNPE, op);
  }

  public RLException createArrayIndexOutOfBoundsException(int index)
  {
    return rl(Messages.K_AR_INDEX, Integer.valueOf(index));
  }

  public RLException createNegativeArraySizeException()
  {
    return rl(Messages.K_AR_NEG);
  }

  public RLException createArrayStoreException()
  {
    return rl(Messages.K_AR_STORE);
  }

  public RLException createNotArrayException(IllegalArgumentException iae)
  {
    // The IllegalArgumentException is kept only as the cause; the message has no detail values.
    return rl(iae, Messages.K_AR_NOT);
  }

  public RLException createClassCastException(String className)
  {
    return rl(Messages.K_CAST, className);
  }

  /** An invalid argument value passed to function. */
  public RLException createIllegalArgumentException(String value, String function)
  {
    return rl(Messages.K_BADARG, value, function);
  }

  public RLException createArithmeticException(ArithmeticException ae)
  {
    // The arithmetic error's own text goes into the message, for example "/ by zero" for an
    // integer division by zero.
    return rl(ae, Messages.K_ARITH, text(ae));
  }

  /** A Java exception thrown in invoked Java code (or by the RL throw); t is the cause. */
  public RLException createJavaException(Throwable t)
  {
    // The Java exception is the cause and adds no detail values, so callers read it through
    // getCause.
    return rl(t, Messages.K_JAVA);
  }

  public RLException createRuntimeFactClassException(FactClassException fce)
  {
    return rl(fce, Messages.K_FACTCLWRP);
  }

  public RLException createRuntimeMultipleInheritanceException(MultipleInheritanceException mie)
  {
    return rl(mie, Messages.K_MULTINWRP);
  }

  public RLException createEmptyStackRuntimeException()
  {
    return rl(Messages.K_RSS_EMPTY);
  }

  public RLException createUndefinedRulesetException(String ruleset)
  {
    return rl(Messages.K_RS_UNDEF, ruleset);
  }

  /** run, step or runUntilHalt called from a rule action. */
  public RLException createRecursiveRunException()
  {
    return rl(Messages.K_RUNRECURS);
  }

  /** getFactByType found more than one fact of the type. */
  public RLException createMultipleResultException(String type)
  {
    return rl(Messages.K_MULTRES, type);
  }

  public RLException createStepLimitReachedException(int limit)
  {
    // The limit is boxed for the pattern, so the message shows the step count that was reached.
    return rl(Messages.K_STEPLIMIT, Integer.valueOf(limit));
  }

  /** executeRuleset on a session from a pool of peer sessions. */
  public RLException createPeerViolationException()
  {
    return rl(Messages.K_PEER_VIOL);
  }

  /** executeRuleset on a frozen session. */
  public RLException createFreezeViolationException()
  {
    return rl(Messages.K_FRZ_VIOL);
  }
}
