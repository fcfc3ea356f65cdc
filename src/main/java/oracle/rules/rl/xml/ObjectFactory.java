package oracle.rules.rl.xml;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the oracle.rules.rl.xml package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 */
public class ObjectFactory
{

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package: oracle.rules.rl.xml
	 */
	public ObjectFactory()
	{
	}

	/**
	 * Create an instance of {@link PrimaryExprType }
	 */
	public PrimaryExprType createPrimaryExprType()
	{
		// Each factory method returns a new default instance with no fields set. Required schema
		// content stays null or false until it is populated.
		return new PrimaryExprType();
	}

	/**
	 * Create an instance of {@link PrimaryExprType.Suffix }
	 */
	public PrimaryExprType.Suffix createPrimaryExprTypeSuffix()
	{
		// Suffix is a nested type of PrimaryExprType, so its factory name joins the outer and
		// inner names.
		return new PrimaryExprType.Suffix();
	}

	/**
	 * Create an instance of {@link NewType }
	 */
	public NewType createNewType()
	{
		return new NewType();
	}

	/**
	 * Create an instance of {@link NewType.Attributes }
	 */
	public NewType.Attributes createNewTypeAttributes()
	{
		// Nested types get their own factory methods because the binding framework locates them by
		// these names. Renaming a method can break unmarshalling that relies on reflection.
		return new NewType.Attributes();
	}

	/**
	 * Create an instance of {@link TryType }
	 */
	public TryType createTryType()
	{
		return new TryType();
	}

	/**
	 * Create an instance of {@link LiteralType }
	 */
	public LiteralType createLiteralType()
	{
		return new LiteralType();
	}

	/**
	 * Create an instance of {@link FactPathType }
	 */
	public FactPathType createFactPathType()
	{
		return new FactPathType();
	}

	/**
	 * Create an instance of {@link Arguments }
	 */
	public Arguments createArguments()
	{
		return new Arguments();
	}

	/**
	 * Create an instance of {@link PatternType }
	 */
	public PatternType createPatternType()
	{
		return new PatternType();
	}

	/**
	 * Create an instance of {@link ModifyType }
	 */
	public ModifyType createModifyType()
	{
		// Used, like every create method, by a JAXB context built over this package. The class
		// must keep a public no-argument constructor for that to work.
		return new ModifyType();
	}

	/**
	 * Create an instance of {@link ModifyType.Attributes }
	 */
	public ModifyType.Attributes createModifyTypeAttributes()
	{
		return new ModifyType.Attributes();
	}

	/**
	 * Create an instance of {@link ExprType }
	 */
	public ExprType createExprType()
	{
		return new ExprType();
	}

	/**
	 * Create an instance of {@link ClassDefType }
	 */
	public ClassDefType createClassDefType()
	{
		return new ClassDefType();
	}

	/**
	 * Create an instance of {@link RulesetType }
	 */
	public RulesetType createRulesetType()
	{
		return new RulesetType();
	}

	/**
	 * Create an instance of {@link RuleType }
	 */
	public RuleType createRuleType()
	{
		return new RuleType();
	}

	/**
	 * Create an instance of {@link ActionType }
	 */
	public ActionType createActionType()
	{
		return new ActionType();
	}

	/**
	 * Create an instance of {@link ActionBlockType }
	 */
	public ActionBlockType createActionBlockType()
	{
		return new ActionBlockType();
	}

	/**
	 * Create an instance of {@link ImportType }
	 */
	public ImportType createImportType()
	{
		return new ImportType();
	}

	/**
	 * Create an instance of {@link RulegroupType }
	 */
	public RulegroupType createRulegroupType()
	{
		return new RulegroupType();
	}

	/**
	 * Create an instance of {@link GlobalDclType }
	 */
	public GlobalDclType createGlobalDclType()
	{
		return new GlobalDclType();
	}

	/**
	 * Create an instance of {@link FunctionType }
	 */
	public FunctionType createFunctionType()
	{
		return new FunctionType();
	}

	/**
	 * Create an instance of {@link IncludeType }
	 */
	public IncludeType createIncludeType()
	{
		return new IncludeType();
	}

	/**
	 * Create an instance of {@link UnaryOp }
	 */
	public UnaryOp createUnaryOp()
	{
		return new UnaryOp();
	}

	/**
	 * Create an instance of {@link AggregateSpecType }
	 */
	public AggregateSpecType createAggregateSpecType()
	{
		return new AggregateSpecType();
	}

	/**
	 * Create an instance of {@link TernaryOp }
	 */
	public TernaryOp createTernaryOp()
	{
		return new TernaryOp();
	}

	/**
	 * Create an instance of {@link OptValue }
	 */
	public OptValue createOptValue()
	{
		return new OptValue();
	}

	/**
	 * Create an instance of {@link TypeType }
	 */
	public TypeType createTypeType()
	{
		return new TypeType();
	}

	/**
	 * Create an instance of {@link ReversesType }
	 */
	public ReversesType createReversesType()
	{
		return new ReversesType();
	}

	/**
	 * Create an instance of {@link CompareType }
	 */
	public CompareType createCompareType()
	{
		return new CompareType();
	}

	/**
	 * Create an instance of {@link AssociationType }
	 */
	public AssociationType createAssociationType()
	{
		return new AssociationType();
	}

	/**
	 * Create an instance of {@link ParameterType }
	 */
	public ParameterType createParameterType()
	{
		return new ParameterType();
	}

	/**
	 * Create an instance of {@link VariableDclType }
	 */
	public VariableDclType createVariableDclType()
	{
		return new VariableDclType();
	}

	/**
	 * Create an instance of {@link VarType }
	 */
	public VarType createVarType()
	{
		return new VarType();
	}

	/**
	 * Create an instance of {@link ReferencesType }
	 */
	public ReferencesType createReferencesType()
	{
		return new ReferencesType();
	}

	/**
	 * Create an instance of {@link AggregateFunctionType }
	 */
	public AggregateFunctionType createAggregateFunctionType()
	{
		return new AggregateFunctionType();
	}

	/**
	 * Create an instance of {@link NameListType }
	 */
	public NameListType createNameListType()
	{
		return new NameListType();
	}

	/**
	 * Create an instance of {@link FactClassType }
	 */
	public FactClassType createFactClassType()
	{
		return new FactClassType();
	}

	/**
	 * Create an instance of {@link ForType }
	 */
	public ForType createForType()
	{
		return new ForType();
	}

	/**
	 * Create an instance of {@link ForUpdateType }
	 */
	public ForUpdateType createForUpdateType()
	{
		return new ForUpdateType();
	}

	/**
	 * Create an instance of {@link ExprBlockType }
	 */
	public ExprBlockType createExprBlockType()
	{
		return new ExprBlockType();
	}

	/**
	 * Create an instance of {@link InstanceOfType }
	 */
	public InstanceOfType createInstanceOfType()
	{
		return new InstanceOfType();
	}

	/**
	 * Create an instance of {@link BinaryOp }
	 */
	public BinaryOp createBinaryOp()
	{
		return new BinaryOp();
	}

	/**
	 * Create an instance of {@link IfType }
	 */
	public IfType createIfType()
	{
		return new IfType();
	}

	/**
	 * Create an instance of {@link AggregateType }
	 */
	public AggregateType createAggregateType()
	{
		return new AggregateType();
	}

	/**
	 * Create an instance of {@link BinPlusOp }
	 */
	public BinPlusOp createBinPlusOp()
	{
		return new BinPlusOp();
	}

	/**
	 * Create an instance of {@link IncrDecrType }
	 */
	public IncrDecrType createIncrDecrType()
	{
		return new IncrDecrType();
	}

	/**
	 * Create an instance of {@link AssignType }
	 */
	public AssignType createAssignType()
	{
		return new AssignType();
	}

	/**
	 * Create an instance of {@link RulePropertyType }
	 */
	public RulePropertyType createRulePropertyType()
	{
		return new RulePropertyType();
	}

	/**
	 * Create an instance of {@link PrimaryExprType.Suffix.Subscript }
	 */
	public PrimaryExprType.Suffix.Subscript createPrimaryExprTypeSuffixSubscript()
	{
		// Names of doubly nested types chain every enclosing class. For example,
		// PrimaryExprType.Suffix.Subscript becomes createPrimaryExprTypeSuffixSubscript.
		return new PrimaryExprType.Suffix.Subscript();
	}

	/**
	 * Create an instance of {@link PrimaryExprType.Suffix.Member }
	 */
	public PrimaryExprType.Suffix.Member createPrimaryExprTypeSuffixMember()
	{
		return new PrimaryExprType.Suffix.Member();
	}

	/**
	 * Create an instance of {@link NewType.Array }
	 */
	public NewType.Array createNewTypeArray()
	{
		return new NewType.Array();
	}

	/**
	 * Create an instance of {@link NewType.Attributes.AttributeValue }
	 */
	public NewType.Attributes.AttributeValue createNewTypeAttributesAttributeValue()
	{
		return new NewType.Attributes.AttributeValue();
	}

	/**
	 * Create an instance of {@link TryType.Catch }
	 */
	public TryType.Catch createTryTypeCatch()
	{
		return new TryType.Catch();
	}

	/**
	 * Create an instance of {@link DocumentableType.Documentation }
	 */
	public DocumentableType.Documentation createDocumentableTypeDocumentation()
	{
		return new DocumentableType.Documentation();
	}

	/**
	 * Create an instance of {@link LiteralType.Long }
	 */
	public LiteralType.Long createLiteralTypeLong()
	{
		// LiteralType.Long, Int, Double and Boolean are nested classes. Inside LiteralType their
		// simple names hide the java.lang types of the same name.
		return new LiteralType.Long();
	}

	/**
	 * Create an instance of {@link LiteralType.Int }
	 */
	public LiteralType.Int createLiteralTypeInt()
	{
		return new LiteralType.Int();
	}

	/**
	 * Create an instance of {@link LiteralType.Double }
	 */
	public LiteralType.Double createLiteralTypeDouble()
	{
		return new LiteralType.Double();
	}

	/**
	 * Create an instance of {@link LiteralType.Boolean }
	 */
	public LiteralType.Boolean createLiteralTypeBoolean()
	{
		return new LiteralType.Boolean();
	}

	/**
	 * Create an instance of {@link FactPathType.FirstStep }
	 */
	public FactPathType.FirstStep createFactPathTypeFirstStep()
	{
		return new FactPathType.FirstStep();
	}

	/**
	 * Create an instance of {@link FactPathType.NextStep }
	 */
	public FactPathType.NextStep createFactPathTypeNextStep()
	{
		return new FactPathType.NextStep();
	}

	/**
	 * Create an instance of {@link Arguments.JavaMethod }
	 */
	public Arguments.JavaMethod createArgumentsJavaMethod()
	{
		return new Arguments.JavaMethod();
	}

	/**
	 * Create an instance of {@link PatternType.Attribute }
	 */
	public PatternType.Attribute createPatternTypeAttribute()
	{
		return new PatternType.Attribute();
	}

	/**
	 * Create an instance of {@link ModifyType.Attributes.AttributeValue }
	 */
	public ModifyType.Attributes.AttributeValue createModifyTypeAttributesAttributeValue()
	{
		return new ModifyType.Attributes.AttributeValue();
	}

	/**
	 * Create an instance of {@link ExprType.Cast }
	 */
	public ExprType.Cast createExprTypeCast()
	{
		return new ExprType.Cast();
	}

	/**
	 * Create an instance of {@link ClassDefType.Attribute }
	 */
	public ClassDefType.Attribute createClassDefTypeAttribute()
	{
		// The factory declares no state, so one instance can be shared freely. Each call still
		// returns a distinct new object.
		return new ClassDefType.Attribute();
	}

}
