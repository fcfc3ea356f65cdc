package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * An expression is either an operator with a list of operands or
 * an atomic value.
 */
@SuppressWarnings("serial")
public class ExprType
    implements Serializable
{

    /**
     * n-ary operators (or, and, add, mult) use BinPlusOp so that chains like a+b+c fit in one
     * node.
     */
    protected BinPlusOp or;
    protected BinPlusOp and;
    protected TernaryOp conditional;
    protected CompareType compare;
    protected InstanceOfType instanceOf;
    protected BinPlusOp add;
    /**
     * Non-associative operators (sub, div, rem, pow) use BinaryOp, where operand order is left
     * then right.
     */
    protected BinaryOp sub;
    protected BinPlusOp mult;
    protected BinaryOp div;
    protected BinaryOp rem;
    protected BinaryOp pow;
    /**
     * neg, not and exists take a single operand through UnaryOp.
     */
    protected UnaryOp neg;
    protected UnaryOp not;
    protected UnaryOp exists;
    protected AssignType assign;
    protected IncrDecrType incrDecr;
    protected PrimaryExprType primary;
    protected PatternType pattern;
    protected FactPathType factPath;
    protected AggregateType aggregate;
    protected Cast cast;
    /**
     * Holds a type as an expression, which is distinct from cast and instanceOf.
     */
    protected TypeType type;
    /**
     * Line and column default to 0 when no source position was recorded.
     */
    protected int line;
    protected int column;

    /**
     * Gets the value of the or property.
     * 
     * @return
     *     possible object is
     *     {@link BinPlusOp }
     *     
     */
    public BinPlusOp getOr() {
        return or;
    }

    /**
     * Sets the value of the or property.
     * 
     * @param value
     *     allowed object is
     *     {@link BinPlusOp }
     *     
     */
    public void setOr(BinPlusOp value) {
        this.or = value;
    }

    /**
     * Gets the value of the and property.
     * 
     * @return
     *     possible object is
     *     {@link BinPlusOp }
     *     
     */
    public BinPlusOp getAnd() {
        return and;
    }

    /**
     * Sets the value of the and property.
     * 
     * @param value
     *     allowed object is
     *     {@link BinPlusOp }
     *     
     */
    public void setAnd(BinPlusOp value) {
        this.and = value;
    }

    /**
     * Gets the value of the conditional property.
     * 
     * @return
     *     possible object is
     *     {@link TernaryOp }
     *     
     */
    public TernaryOp getConditional() {
        return conditional;
    }

    /**
     * Sets the value of the conditional property.
     * 
     * @param value
     *     allowed object is
     *     {@link TernaryOp }
     *     
     */
    public void setConditional(TernaryOp value) {
        this.conditional = value;
    }

    /**
     * Gets the value of the compare property.
     * 
     * @return
     *     possible object is
     *     {@link CompareType }
     *     
     */
    public CompareType getCompare() {
        return compare;
    }

    /**
     * Sets the value of the compare property.
     * 
     * @param value
     *     allowed object is
     *     {@link CompareType }
     *     
     */
    public void setCompare(CompareType value) {
        this.compare = value;
    }

    /**
     * Gets the value of the instanceOf property.
     * 
     * @return
     *     possible object is
     *     {@link InstanceOfType }
     *     
     */
    public InstanceOfType getInstanceOf() {
        return instanceOf;
    }

    /**
     * Sets the value of the instanceOf property.
     * 
     * @param value
     *     allowed object is
     *     {@link InstanceOfType }
     *     
     */
    public void setInstanceOf(InstanceOfType value) {
        this.instanceOf = value;
    }

    /**
     * Gets the value of the add property.
     * 
     * @return
     *     possible object is
     *     {@link BinPlusOp }
     *     
     */
    public BinPlusOp getAdd() {
        return add;
    }

    /**
     * Sets the value of the add property.
     * 
     * @param value
     *     allowed object is
     *     {@link BinPlusOp }
     *     
     */
    public void setAdd(BinPlusOp value) {
        this.add = value;
    }

    /**
     * Gets the value of the sub property.
     * 
     * @return
     *     possible object is
     *     {@link BinaryOp }
     *     
     */
    public BinaryOp getSub() {
        return sub;
    }

    /**
     * Sets the value of the sub property.
     * 
     * @param value
     *     allowed object is
     *     {@link BinaryOp }
     *     
     */
    public void setSub(BinaryOp value) {
        this.sub = value;
    }

    /**
     * Gets the value of the mult property.
     * 
     * @return
     *     possible object is
     *     {@link BinPlusOp }
     *     
     */
    public BinPlusOp getMult() {
        return mult;
    }

    /**
     * Sets the value of the mult property.
     * 
     * @param value
     *     allowed object is
     *     {@link BinPlusOp }
     *     
     */
    public void setMult(BinPlusOp value) {
        this.mult = value;
    }

    /**
     * Gets the value of the div property.
     * 
     * @return
     *     possible object is
     *     {@link BinaryOp }
     *     
     */
    public BinaryOp getDiv() {
        return div;
    }

    /**
     * Sets the value of the div property.
     * 
     * @param value
     *     allowed object is
     *     {@link BinaryOp }
     *     
     */
    public void setDiv(BinaryOp value) {
        this.div = value;
    }

    /**
     * Gets the value of the rem property.
     * 
     * @return
     *     possible object is
     *     {@link BinaryOp }
     *     
     */
    public BinaryOp getRem() {
        return rem;
    }

    /**
     * Sets the value of the rem property.
     * 
     * @param value
     *     allowed object is
     *     {@link BinaryOp }
     *     
     */
    public void setRem(BinaryOp value) {
        this.rem = value;
    }

    /**
     * Gets the value of the pow property.
     * 
     * @return
     *     possible object is
     *     {@link BinaryOp }
     *     
     */
    public BinaryOp getPow() {
        return pow;
    }

    /**
     * Sets the value of the pow property.
     * 
     * @param value
     *     allowed object is
     *     {@link BinaryOp }
     *     
     */
    public void setPow(BinaryOp value) {
        this.pow = value;
    }

    /**
     * Gets the value of the neg property.
     * 
     * @return
     *     possible object is
     *     {@link UnaryOp }
     *     
     */
    public UnaryOp getNeg() {
        return neg;
    }

    /**
     * Sets the value of the neg property.
     * 
     * @param value
     *     allowed object is
     *     {@link UnaryOp }
     *     
     */
    public void setNeg(UnaryOp value) {
        this.neg = value;
    }

    /**
     * Gets the value of the not property.
     * 
     * @return
     *     possible object is
     *     {@link UnaryOp }
     *     
     */
    public UnaryOp getNot() {
        return not;
    }

    /**
     * Sets the value of the not property.
     * 
     * @param value
     *     allowed object is
     *     {@link UnaryOp }
     *     
     */
    public void setNot(UnaryOp value) {
        this.not = value;
    }

    /**
     * Gets the value of the exists property.
     * 
     * @return
     *     possible object is
     *     {@link UnaryOp }
     *     
     */
    public UnaryOp getExists() {
        return exists;
    }

    /**
     * Sets the value of the exists property.
     * 
     * @param value
     *     allowed object is
     *     {@link UnaryOp }
     *     
     */
    public void setExists(UnaryOp value) {
        this.exists = value;
    }

    /**
     * Gets the value of the assign property.
     * 
     * @return
     *     possible object is
     *     {@link AssignType }
     *     
     */
    public AssignType getAssign() {
        return assign;
    }

    /**
     * Sets the value of the assign property.
     * 
     * @param value
     *     allowed object is
     *     {@link AssignType }
     *     
     */
    public void setAssign(AssignType value) {
        this.assign = value;
    }

    /**
     * Gets the value of the incrDecr property.
     * 
     * @return
     *     possible object is
     *     {@link IncrDecrType }
     *     
     */
    public IncrDecrType getIncrDecr() {
        return incrDecr;
    }

    /**
     * Sets the value of the incrDecr property.
     * 
     * @param value
     *     allowed object is
     *     {@link IncrDecrType }
     *     
     */
    public void setIncrDecr(IncrDecrType value) {
        this.incrDecr = value;
    }

    /**
     * Gets the value of the primary property.
     * 
     * @return
     *     possible object is
     *     {@link PrimaryExprType }
     *     
     */
    public PrimaryExprType getPrimary() {
        return primary;
    }

    /**
     * Sets the value of the primary property.
     * 
     * @param value
     *     allowed object is
     *     {@link PrimaryExprType }
     *     
     */
    public void setPrimary(PrimaryExprType value) {
        this.primary = value;
    }

    /**
     * Gets the value of the pattern property.
     * 
     * @return
     *     possible object is
     *     {@link PatternType }
     *     
     */
    public PatternType getPattern() {
        return pattern;
    }

    /**
     * Sets the value of the pattern property.
     * 
     * @param value
     *     allowed object is
     *     {@link PatternType }
     *     
     */
    public void setPattern(PatternType value) {
        this.pattern = value;
    }

    /**
     * Gets the value of the factPath property.
     * 
     * @return
     *     possible object is
     *     {@link FactPathType }
     *     
     */
    public FactPathType getFactPath() {
        return factPath;
    }

    /**
     * Sets the value of the factPath property.
     * 
     * @param value
     *     allowed object is
     *     {@link FactPathType }
     *     
     */
    public void setFactPath(FactPathType value) {
        this.factPath = value;
    }

    /**
     * Gets the value of the aggregate property.
     * 
     * @return
     *     possible object is
     *     {@link AggregateType }
     *     
     */
    public AggregateType getAggregate() {
        return aggregate;
    }

    /**
     * Sets the value of the aggregate property.
     * 
     * @param value
     *     allowed object is
     *     {@link AggregateType }
     *     
     */
    public void setAggregate(AggregateType value) {
        this.aggregate = value;
    }

    /**
     * Gets the value of the cast property.
     * 
     * @return
     *     possible object is
     *     {@link Cast }
     *     
     */
    public Cast getCast() {
        return cast;
    }

    /**
     * Sets the value of the cast property.
     * 
     * @param value
     *     allowed object is
     *     {@link Cast }
     *     
     */
    public void setCast(Cast value) {
        this.cast = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link TypeType }
     *     
     */
    public TypeType getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link TypeType }
     *     
     */
    public void setType(TypeType value) {
        this.type = value;
    }

    /**
     * Gets the value of the line property.
     * 
     */
    public int getLine() {
        return line;
    }

    /**
     * Sets the value of the line property.
     * 
     */
    public void setLine(int value) {
        this.line = value;
    }

    /**
     * Gets the value of the column property.
     * 
     */
    public int getColumn() {
        return column;
    }

    /**
     * Sets the value of the column property.
     * 
     */
    public void setColumn(int value) {
        this.column = value;
    }


    /**
     * A cast of a single operand.
     */
    public static class Cast
        extends UnaryOp
        implements Serializable
    {

        /**
         * Defaults to false, so a cast is treated as widening unless this is set.
         */
        protected boolean narrow;

        /**
         * Whether this is a narrowing cast.
         */
        public boolean isNarrow() {
            return narrow;
        }

        /**
         * Sets the value of the narrow property.
         */
        public void setNarrow(boolean value) {
            this.narrow = value;
        }
    }

}
