/*
 * Checks that each rule inside a mutex rulegroup has the same patterns as that group's first rule.
 * Callers bracket groups with enterGroup/leaveGroup and each rule with enterRule/leaveRule, and
 * report every pattern in between. The first rule's patterns become a template. Every later rule
 * must give the same number of patterns, each assignable to the template pattern at its position.
 */
package oracle.rules.rl.analyze;

import java.util.ArrayList;
import java.util.List;

import oracle.rules.rl.exceptions.ExceptionFactory;
import oracle.rules.rl.exceptions.TypeCheckException;
import oracle.rules.rl.xml.RuleType;
import oracle.rules.rl.xml.RulegroupType;

class RulegroupHelper {
	/**
	 * Stack of open rulegroups; leaveGroup pops it to tell when the tracked mutex group closes.
	 */
	private List<RulegroupType> rulegroupStack = new ArrayList<RulegroupType>();
	private List<Pattern> mutexgroupPatterns = new ArrayList<Pattern>();
	private RuleType rule;
	private int patternsChecked;
	
	/**
	 * Only the outermost mutex group is tracked; a mutex group nested inside it leaves this
	 * unchanged.
	 */
	private RulegroupType mutexGroup;
	/**
	 * True until the group's first rule ends, while its patterns fill mutexgroupPatterns.
	 */
	private boolean initializingPatterns;
	
	void enterGroup(RulegroupType rulegroup, ExceptionFactory ef) throws TypeCheckException {
		push(rulegroup);
		if  (mutexGroup == null && rulegroup.isMutex()) {
			mutexGroup = rulegroup;
			initializingPatterns = true;
		}
	}
	
	void leaveGroup() {
		RulegroupType curGroup = pop();
		if (curGroup == mutexGroup) {
			mutexGroup = null;
			initializingPatterns = false;
			mutexgroupPatterns.clear();
		}
	}
	
	void enterRule(RuleType rule, ExceptionFactory ef) throws TypeCheckException {
		this.rule = rule;		
		patternsChecked = 0;
	}
	
	void leaveRule(ExceptionFactory ef) throws TypeCheckException {
		if (mutexGroup != null) {
			// The first rule only defines the template, so no count check applies to it.
			if (initializingPatterns) {
				initializingPatterns = false;
			} else {
				// Too few patterns fail here: with template A,B, a rule giving only A leaves
				// patternsChecked at 1, not 2.
				if (mutexgroupPatterns.size() != patternsChecked) {
					throw ef.createRulegroupPatternCountException(rule.getQname(), mutexGroup.getQname(), mutexgroupPatterns.size());					
				}				
			}
		}
		rule = null;
	}
	
	void pattern(Pattern pattern, TypeHelper typeHelper, ExceptionFactory ef) throws TypeCheckException {
		if (mutexGroup != null) {
			if (initializingPatterns) {
				mutexgroupPatterns.add(pattern);
			} else {
				// Too many patterns fail here, before indexing past the template.
				if (patternsChecked >= mutexgroupPatterns.size()) {
					throw ef.createRulegroupPatternCountException(rule.getQname(), mutexGroup.getQname(), mutexgroupPatterns.size());					
				}
				Pattern checkPattern = mutexgroupPatterns.get(patternsChecked);
				boolean isAssignable = false;
				try {
					isAssignable = typeHelper.isAssignableFrom(checkPattern.patternType, pattern.patternType);
				} catch (TypeCheckException ex) {
				}
				if (!isAssignable) {
					throw ef.createRulegroupInvalidPatternException(rule.getQname(), mutexGroup.getQname(), pattern.patternType.getClassName(), checkPattern.patternType.getClassName());
				}
				patternsChecked++;									
			}
		}
	}
	
	
	private void push(RulegroupType rulegroup) {
		rulegroupStack.add(rulegroup);
	}
	
	private RulegroupType pop() {
		return rulegroupStack.remove(rulegroupStack.size() - 1);
	}
	
	private RulegroupType peek() {
		return rulegroupStack.get(rulegroupStack.size() - 1);
	}
	
	private boolean isStackEmpty() {
		return rulegroupStack.size() == 0;
	}
	
}
