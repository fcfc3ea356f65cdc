package oracle.rules.rl;

import java.io.Serializable;
import java.util.Calendar;

import oracle.rules.rl.exceptions.RLException;

/**
 * A rule of a ruleset, as found through {@link Ruleset#getRules()}. The properties are read from
 * and written to the engine that runs the rule; a rule removed from its engine throws.
 */
public interface Rule extends Serializable {

    /**
     * Returns the name of the rule, without its ruleset.
     */
    String getName();

    /**
     * Returns the ruleset the rule belongs to.
     */
    Ruleset getRuleset();

    /**
     * Each getter and setter below acts on the engine that runs the rule. Each can throw
     * RLException, for example once the rule is removed.
     */
    int getPriority() throws RLException;

    boolean isAutoFocus() throws RLException;

    boolean isLoop() throws RLException;

    boolean isActive() throws RLException;

    /**
     * The change is made in the engine, not only in this object.
     */
    void setActive(boolean active) throws RLException;

    Calendar getEffectiveStartDate() throws RLException;

    void setEffectiveStartDate(Calendar startDate) throws RLException;

    Calendar getEffectiveEndDate() throws RLException;

    void setEffectiveEndDate(Calendar endDate) throws RLException;

    int getEffectiveDateForm() throws RLException;

    void setEffectiveDateForm(int effectiveDateForm) throws RLException;
}
